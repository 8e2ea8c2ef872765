/*
 * Designs a compensator with an integrator, two zeros and two poles, built around an optocoupler
 * and a shunt regulator, and reports its parts, corner frequencies and response. calculate reads
 * and checks the inputs. computeTable turns them into ideal part values in the Low fields, then
 * calls computeResponse, which rounds each one into the matching High field. The frequency helpers
 * and fillPoints read only the High fields and the CTR, so they show the rounded design and give
 * meaningful results only after computeTable. restoreState keeps the linear and dB gain inputs in
 * step, and makes a phase boost and the four entered frequencies exclusive.
 */
package circuit.compensation;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.CircuitComponent;
import calc2.CircuitSupport;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.AnalysisException;
import calc2.SimulationResult;
import calc2.Solver;
import calc2.UnitFormatter;
import numeric.Complex;
import schematic.ArrowLine;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

final class ShuntCompensator
extends CircuitComponent
implements SimulationResult {
  /**
   * Holds input F, the frequency at which computeTable centres the boost and at which the
   * non-detailed summaries evaluate the response.
   */
  private double inputVoltageMax = 0.0;
  /**
   * Phase boost in degrees from input P; zero or less means the four entered frequencies are used
   * instead.
   */
  private double phaseBoost = 0.0;
  /**
   * Linear gain target, converted from input GainDb in calculate; -10 dB gives about 0.3162.
   */
  private double gainBoost = 0.0;
  /**
   * Holds input C, the optocoupler CTR shown on U1; it scales the mid-band factor CTR·Rp/Rd.
   */
  private double ctrCapacitance = 0.0;
  /**
   * Entered corner frequencies, used only when no phase boost is given; 0 means unset.
   */
  private double zero1Freq = 0.0;
  private double zero2Freq = 0.0;
  private double pole1Freq = 0.0;
  private double pole2Freq = 0.0;
  /**
   * Each part has a Low field holding the value computeTable derives and a High field holding that
   * value rounded by computeResponse; -1 marks a part not yet designed, while Rfb1 and Rp start at
   * their fixed 10 kΩ.
   */
  private double cpLow = -1.0;
  private double cpHigh = -1.0;
  private double czLow = -1.0;
  private double czHigh = -1.0;
  private double cpzLow = -1.0;
  private double cpzHigh = -1.0;
  private double rfb1Low = 10000.0;
  private double rfb1High = 10000.0;
  private double rzLow = -1.0;
  private double rzHigh = -1.0;
  private double rpzLow = -1.0;
  private double rpzHigh = -1.0;
  private double rpLow = 10000.0;
  private double rpHigh = 10000.0;
  private double rdLow = -1.0;
  private double rdHigh = -1.0;

  /**
   * Registers the inputs shown to the user, each with a label, a default text and two numeric
   * bounds. Gain and GainDb describe the same value (0.3162 is about -10 dB) and are synced by
   * restoreState; the four corner inputs default to the auto text.
   */
  ShuntCompensator(int n) {
    super(CompensatorType.CompensationShuntNoFastLaneTypeIII, n);
    AbstractMap map = this.getContext();
    map.put("C", new Message(3, R.string.CtrInCTR, "0.3", 0.01, 100.0));
    map.put("F", new Message(3, R.string.CtrInFreqBoost, "1000", 1.0, 1.0E6));
    map.put("GainDb", new Message(3, R.string.CtrInGainBoostDb, "-10", -60.0, 120.0));
    map.put("Gain", new Message(3, R.string.CtrInGainBoost, "0.3162", 0.001, 1.0E6));
    map.put("P", new Message(3, R.string.CtrInPhaseBoost, "130", 1.0, 179.0));
    map.put("Z1", new Message(3, R.string.CtrInFreqZero1, TheApp.getStringById(R.string.WzdInAuto), 0.1, 1.0E6));
    map.put("Z2", new Message(3, R.string.CtrInFreqZero2, TheApp.getStringById(R.string.WzdInAuto), 0.1, 1.0E6));
    map.put("P1", new Message(3, R.string.CtrInFreqPole1, TheApp.getStringById(R.string.WzdInAuto), 1.0, 5.0E6));
    map.put("P2", new Message(3, R.string.CtrInFreqPole2, TheApp.getStringById(R.string.WzdInAuto), 1.0, 5.0E6));
  }

  /**
   * Builds the fixed circuit drawing, which is the same on every call and reads no field, so
   * getDisplayItems can take a fresh list and append to it. Part labels match the names findNode
   * answers to.
   */
  static ArrayList createSchematic() {
    ArrayList list = new ArrayList();
    SchematicElement[] optoSymbol = SchematicElement.OPTOCOUPLER_LONG_LEADS;
    String ctrLabel = TheApp.getStringById(R.string.ICCTR);
    Component.ComponentLabel[] labels = new Component.ComponentLabel[]{new Component.ComponentLabel(ctrLabel, 40.0f, -65.0f, 2)};
    list.add(new Component(225.0f, 125.0f, optoSymbol, "U1", 40.0f, 35.0f, 100.0f, -165.0f, labels));
    SchematicElement[] symbol = SchematicElement.SHUNT_REGULATOR;
    list.add(new Component(225.0f, -25.0f, symbol, "U2", 30.0f, 0.0f, 30.0f, -20.0f));
    symbol = SchematicElement.RESISTOR_VERTICAL;
    list.add(new Component(25.0f, 250.0f, symbol, "Rfb1", 20.0f, -40.0f, 20.0f, -60.0f));
    symbol = SchematicElement.RESISTOR;
    list.add(new Component(50.0f, 275.0f, symbol, "Rpz", 0.0f, 20.0f, 0.0f, -35.0f));
    symbol = SchematicElement.RESISTOR_VERTICAL;
    list.add(new Component(25.0f, 0.0f, symbol, "", 20.0f, -50.0f, 20.0f, -70.0f));
    symbol = SchematicElement.RESISTOR_VERTICAL;
    list.add(new Component(150.0f, 225.0f, symbol, "", 20.0f, -20.0f, 20.0f, -40.0f));
    symbol = SchematicElement.RESISTOR_VERTICAL;
    list.add(new Component(150.0f, 125.0f, symbol, "Rz", -50.0f, -40.0f, -20.0f, -60.0f, 1));
    symbol = SchematicElement.RESISTOR_VERTICAL;
    list.add(new Component(225.0f, 250.0f, symbol, "Rd", 20.0f, -20.0f, 20.0f, -40.0f));
    symbol = SchematicElement.RESISTOR_VERTICAL;
    list.add(new Component(325.0f, 250.0f, symbol, "Rp", 20.0f, -20.0f, 20.0f, -40.0f));
    symbol = SchematicElement.CAPACITOR;
    list.add(new Component(50.0f, 150.0f, symbol, "Cpz", 25.0f, 10.0f, -10.0f, -40.0f));
    symbol = SchematicElement.CAPACITOR_VERTICAL;
    list.add(new Component(150.0f, 25.0f, symbol, "Cz", -35.0f, -40.0f, -40.0f, -75.0f));
    symbol = SchematicElement.CAPACITOR_VERTICAL;
    list.add(new Component(375.0f, 75.0f, symbol, "Cp", 10.0f, 0.0f, 10.0f, -40.0f));
    symbol = SchematicElement.TERMINAL;
    SchematicElement[] style = SchematicElement.LEAD_DOWN;
    list.add(new Component(25.0f, 275.0f, symbol, style, "Vout", -20.0f, 30.0f, 0.0f, 0.0f));
    symbol = SchematicElement.TERMINAL;
    style = SchematicElement.LEAD_DOWN;
    list.add(new Component(225.0f, 275.0f, symbol, style, "Vled", -20.0f, 30.0f, 0.0f, 0.0f));
    symbol = SchematicElement.TERMINAL;
    style = SchematicElement.LEAD_DOWN;
    list.add(new Component(325.0f, 275.0f, symbol, style, "Vcc", -20.0f, 30.0f, 0.0f, 0.0f));
    symbol = SchematicElement.GROUND;
    list.add(new Component(25.0f, -75.0f, symbol));
    symbol = SchematicElement.GROUND;
    list.add(new Component(225.0f, -75.0f, symbol));
    symbol = SchematicElement.GROUND;
    list.add(new Component(325.0f, 25.0f, symbol));
    symbol = SchematicElement.GROUND;
    list.add(new Component(375.0f, 25.0f, symbol));
    float[] xs = new float[]{25.0f, 25.0f, 75.0f, 75.0f, 175.0f};
    float[] ys = new float[]{175.0f, 25.0f, 25.0f, -25.0f, -25.0f};
    list.add(new Polyline(xs, ys));
    xs = new float[]{100.0f, 125.0f, 125.0f};
    ys = new float[]{150.0f, 150.0f, 275.0f};
    list.add(new Polyline(xs, ys));
    xs = new float[]{150.0f, 175.0f, 175.0f, 225.0f};
    ys = new float[]{150.0f, 150.0f, 25.0f, 25.0f};
    list.add(new Polyline(xs, ys));
    xs = new float[]{150.0f, 150.0f, 225.0f};
    ys = new float[]{250.0f, 275.0f, 275.0f};
    list.add(new Polyline(xs, ys));
    xs = new float[]{325.0f, 475.0f};
    ys = new float[]{175.0f, 175.0f};
    list.add(new Polyline(xs, ys));
    xs = new float[]{375.0f, 375.0f};
    ys = new float[]{100.0f, 175.0f};
    list.add(new Polyline(xs, ys));
    list.add(new Junction(25.0f, 25.0f));
    list.add(new Junction(25.0f, 150.0f));
    list.add(new Junction(25.0f, 275.0f));
    list.add(new Junction(150.0f, -25.0f));
    list.add(new Junction(150.0f, 150.0f));
    list.add(new Junction(225.0f, 25.0f));
    list.add(new Junction(225.0f, 275.0f));
    list.add(new Junction(325.0f, 175.0f));
    list.add(new Junction(375.0f, 175.0f));
    String errorLabel = TheApp.getStringById(R.string.CtrCompVerr);
    list.add(new TextLabel(475.0f, 185.0f, errorLabel, 1));
    return list;
  }

  /**
   * Crossing frequency of the integrator term, 1/(2π·Rfb1·Cz) scaled by CTR·Rp/Rd; since
   * computeTable sets Rd to CTR·Rp, that factor is 1 before rounding.
   */
  private double boostPoleFrequency() {
    return this.ctrCapacitance * this.rpHigh / (this.rfb1High * 6.283185307179586 * this.rdHigh * this.czHigh);
  }

  /**
   * Pole set by Rp and Cp, from the rounded values.
   */
  private double poleFrequency1() {
    return 1.0 / (this.rpHigh * 6.283185307179586 * this.cpHigh);
  }

  /**
   * Pole set by Rpz and Cpz alone.
   */
  private double poleFrequency2() {
    return 1.0 / (this.cpzHigh * 6.283185307179586 * this.rpzHigh);
  }

  /**
   * Zero set by Rz and Cz, from the rounded values.
   */
  private double zeroFrequency1() {
    return 1.0 / (this.rzHigh * 6.283185307179586 * this.czHigh);
  }

  /**
   * Because Cpz is shared with poleFrequency2, this zero sits below that pole whenever both
   * resistors are positive.
   */
  private double zeroFrequency2() {
    return 1.0 / (this.cpzHigh * 6.283185307179586 * (this.rfb1High + this.rpzHigh));
  }

  /**
   * Measures phase relative to the +90° that fillPoints gives at low frequency: a positive angle
   * loses 90° and any other angle gains 270°. For example +90° reads 0°, +150° reads 60° and -150°
   * reads 120°, so a boost past 90° stays positive rather than wrapping.
   */
  private static double phaseDegrees(Complex complex) {
    double d = complex.phaseDegrees();
    if (d > 0.0) {
      return d - 90.0;
    }
    return d + 270.0;
  }

  /**
   * Zero or negative boost selects the entered-frequency mode in calculate and computeTable.
   */
  private boolean isPhaseUnset() {
    return this.phaseBoost <= 0.0;
  }

  /**
   * Evaluates −H(jω) with H(s) = gain·(1+sτz1)(1+sτz2) / (sτRfb·(1+sτp1)(1+sτp2)) at each
   * frequency in hertz. It writes into results, which must be at least as long as frequencies, and
   * returns that array; n is not read. The numerator is written already multiplied by −j and the
   * denominator by +j, which is where the sign flip comes from; at low frequency the result tends
   * to +j·gain/(ωτRfb), a phase of +90°.
   */
  @Override
  public final Complex[] fillPoints(int n, double[] frequencies, Complex[] results) {
    // Coefficients of the transfer function numerator and denominator
    double gain = this.ctrCapacitance * this.rpHigh / this.rdHigh;
    double tauZ1 = this.rzHigh * this.czHigh;
    double tauZ2 = this.cpzHigh * (this.rfb1High + this.rpzHigh);
    double tauRfb = this.rfb1High * this.czHigh;
    double tauP1 = this.rpHigh * this.cpHigh;
    double tauP2 = this.cpzHigh * this.rpzHigh;
    // These products are the expanded coefficients of (1+sτz1)(1+sτz2)·gain and
    // sτRfb·(1+sτp1)(1+sτp2), in the rotated form used below.
    double numFirst = (tauZ1 + tauZ2) * gain;
    double numSecond = tauZ1 * gain * tauZ2;
    double denSecond = -tauRfb * (tauP1 + tauP2);
    double denThird = tauP1 * tauRfb * tauP2;
    int count = frequencies.length;
    for (int i = 0; i < count; ++i) {
      // Converts hertz to rad/s; a frequency of 0 makes the whole denominator zero.
      double omega = frequencies[i] * 6.283185307179586;
      double omega2 = omega * omega;
      results[i] = new Complex(omega * numFirst, omega2 * numSecond - gain).divide((omega2 * denThird - tauRfb) * omega, omega2 * denSecond);
    }
    return results;
  }

  /**
   * The four corners in the order getLabels names them; n is not read.
   */
  @Override
  public final double[] getValues(int n) {
    return new double[]{this.zeroFrequency1(), this.zeroFrequency2(), this.poleFrequency1(), this.poleFrequency2()};
  }

  /**
   * Looks up a part or frequency by its drawing name. Resistors (kind 1) and capacitors (kind 4)
   * are always found, with their computed and rounded values. U1 and the fz/fp frequencies carry
   * one value as both bounds and are found only when detailed is true. Any other name, or those
   * names without detail, gives null.
   */
  @Override
  public final ComponentValue findNode(String name, boolean detailed) {
    switch (name) {
      case "Cp": {
        return new ComponentValue(this, name, 4, this.cpLow, this.cpHigh);
      }
      case "Cz": {
        return new ComponentValue(this, name, 4, this.czLow, this.czHigh);
      }
      case "Rd": {
        return new ComponentValue(this, name, 1, this.rdLow, this.rdHigh);
      }
      case "Rp": {
        return new ComponentValue(this, name, 1, this.rpLow, this.rpHigh);
      }
      case "Rz": {
        return new ComponentValue(this, name, 1, this.rzLow, this.rzHigh);
      }
      case "Cpz": {
        return new ComponentValue(this, name, 4, this.cpzLow, this.cpzHigh);
      }
      case "Rpz": {
        return new ComponentValue(this, name, 1, this.rpzLow, this.rpzHigh);
      }
      case "Rfb1": {
        return new ComponentValue(this, name, 1, this.rfb1Low, this.rfb1High);
      }
    }
    if (detailed) {
      switch (name) {
        case "U1": {
          return new ComponentValue(this, name, -35, this.ctrCapacitance, this.ctrCapacitance);
        }
        case "fp0": {
          double freq = this.boostPoleFrequency();
          return new ComponentValue(this, name, -18, freq, freq);
        }
        case "fp1": {
          double freq = this.poleFrequency1();
          return new ComponentValue(this, name, -18, freq, freq);
        }
        case "fp2": {
          double freq = this.poleFrequency2();
          return new ComponentValue(this, name, -18, freq, freq);
        }
        case "fz1": {
          double freq = this.zeroFrequency1();
          return new ComponentValue(this, name, -18, freq, freq);
        }
        case "fz2": {
          double freq = this.zeroFrequency2();
          return new ComponentValue(this, name, -18, freq, freq);
        }
      }
    }
    return null;
  }

  /**
   * Builds the labelled values placed on the drawing; the keys zf, pf, cf, pf0, A and P match the
   * keyed text labels that getDisplayItems adds.
   */
  @Override
  public final ArrayList getPrimaryItems(boolean detailed) {
    ArrayList arrayList = new ArrayList();
    arrayList.add(new ComponentValue(this, "Rfb1", 1, this.rfb1Low, this.rfb1High));
    arrayList.add(new ComponentValue(this, "Rpz", 1, this.rpzLow, this.rpzHigh));
    arrayList.add(new ComponentValue(this, "Rz", 1, this.rzLow, this.rzHigh));
    arrayList.add(new ComponentValue(this, "Rd", 1, this.rdLow, this.rdHigh));
    arrayList.add(new ComponentValue(this, "Rp", 1, this.rpLow, this.rpHigh));
    arrayList.add(new ComponentValue(this, "Cz", 4, this.czLow, this.czHigh));
    arrayList.add(new ComponentValue(this, "Cpz", 4, this.cpzLow, this.cpzHigh));
    arrayList.add(new ComponentValue(this, "Cp", 4, this.cpLow, this.cpHigh));
    String text = TheApp.getStringById(R.string.LblOpto);
    arrayList.add(new ComponentValue(this, "U1", 47, text).addRow(TheApp.getStringById(R.string.ICCTR), UnitFormatter.formatNumber(this.ctrCapacitance)));
    arrayList.add(new ComponentValue(this, "U2", 47, "TL431"));
    // Arithmetic means of each pair: with fz1 = fz2 = 200 Hz and fp1 = fp2 = 5 kHz, zeroMid is 200
    // Hz and poleMid is 5 kHz.
    double zeroMid = (this.zeroFrequency1() + this.zeroFrequency2()) * 0.5;
    double poleMid = (this.poleFrequency1() + this.poleFrequency2()) * 0.5;
    text = UnitFormatter.formatHertz(zeroMid);
    arrayList.add(new ComponentValue(this, "zf", -49, text));
    text = UnitFormatter.formatHertz(poleMid);
    arrayList.add(new ComponentValue(this, "pf", -49, text));
    // Without detail the response is read at the entered frequency F; with detail it is read at
    // the geometric mean of the two midpoints, for example √(200·5000) = 1 kHz.
    double boostFreq = this.inputVoltageMax;
    if (detailed) {
      boostFreq = Math.sqrt(zeroMid * poleMid);
      String boostText = TheApp.formatString(R.string.CtrCompSchFboost1, UnitFormatter.formatHertz(boostFreq));
      arrayList.add(new ComponentValue(this, "cf", -49, boostText));
      String poleText = UnitFormatter.formatHertz(this.boostPoleFrequency());
      arrayList.add(new ComponentValue(this, "pf0", -49, poleText));
    }
    // A single-point call to fillPoints gives the gain and the boost phase reported below.
    Complex[] responses = this.fillPoints(0, new double[]{boostFreq}, new Complex[1]);
    Complex response = responses[0];
    double gain = response.magnitude();
    String resultText = TheApp.formatString(R.string.CtrCompSchA2, UnitFormatter.formatNumber(gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)));
    arrayList.add(new ComponentValue(this, "A", -49, resultText));
    resultText = TheApp.formatString(R.string.CtrCompSchPhase1, UnitFormatter.formatDegrees(ShuntCompensator.phaseDegrees(response)));
    arrayList.add(new ComponentValue(this, "P", -49, resultText));
    return arrayList;
  }

  /**
   * Returns the same fixed rows on every call: eight rows of ones, the third holding two entries.
   * No field affects them.
   */
  @Override
  public final float[][] getCurve() {
    return new float[][]{{1.0f}, {1.0f}, {1.0f, 1.0f}, {1.0f}, {1.0f}, {1.0f}, {1.0f}, {1.0f}};
  }

  /**
   * Lists fp0 and the four corner frequencies as label/value rows, then the gain and phase at the
   * boost frequency, choosing that frequency the same way as getPrimaryItems.
   */
  @Override
  public final ArrayList getSecondaryItems(boolean detailed) {
    ArrayList arrayList = new ArrayList();
    String fp0Label = TheApp.getStringById(R.string.CtrCompFp0);
    String value = UnitFormatter.formatHertz(this.boostPoleFrequency());
    arrayList.add(new InfoRow(fp0Label, value));
    double zero1 = this.zeroFrequency1();
    double zero2 = this.zeroFrequency2();
    double pole1 = this.poleFrequency1();
    double pole2 = this.poleFrequency2();
    String fz1Label = TheApp.getStringById(R.string.CtrCompFz1);
    value = UnitFormatter.formatHertz(zero1);
    arrayList.add(new InfoRow(fz1Label, value));
    String fz2Label = TheApp.getStringById(R.string.CtrCompFz2);
    value = UnitFormatter.formatHertz(zero2);
    arrayList.add(new InfoRow(fz2Label, value));
    String fp1Label = TheApp.getStringById(R.string.CtrCompFp1);
    value = UnitFormatter.formatHertz(pole1);
    arrayList.add(new InfoRow(fp1Label, value));
    String fp2Label = TheApp.getStringById(R.string.CtrCompFp2);
    value = UnitFormatter.formatHertz(pole2);
    arrayList.add(new InfoRow(fp2Label, value));
    double boostFreq = this.inputVoltageMax;
    if (detailed) {
      // √((z1+z2)(p1+p2))/2 equals √(zeroMid·poleMid) from getPrimaryItems: with z1 = z2 = 100 and
      // p1 = p2 = 10000, both give 1000.
      boostFreq = Math.sqrt((zero1 + zero2) * (pole1 + pole2)) * 0.5;
      value = TheApp.getStringById(R.string.CtrFboost);
      String boostText = UnitFormatter.formatHertz(boostFreq);
      arrayList.add(new InfoRow(value, boostText));
    }
    Complex[] responses = this.fillPoints(0, new double[]{boostFreq}, new Complex[1]);
    Complex response = responses[0];
    double gain = response.magnitude();
    String gainLabel = TheApp.getStringById(R.string.CtrGainBoost);
    String gainText = TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)));
    arrayList.add(new InfoRow(gainLabel, gainText));
    double phase = ShuntCompensator.phaseDegrees(response);
    String phaseLabel = TheApp.getStringById(R.string.CtrCompPhaseBoost);
    String phaseText = UnitFormatter.formatDegrees(phase);
    arrayList.add(new InfoRow(phaseLabel, phaseText));
    return arrayList;
  }

  /**
   * Starts from a fresh schematic and adds a sketch below it: axes, two response curves, dashed
   * guides at the corner positions and double arrows marking the boost.
   */
  @Override
  public final ArrayList getDisplayItems(boolean detailed) {
    ArrayList arrayList = ShuntCompensator.createSchematic();
    arrayList.add(new ArrowLine(SchematicElement.AXIS, new float[]{25.0f, 25.0f, 475.0f}, new float[]{575.0f, 400.0f, 400.0f}).setArrows(2, 2));
    arrayList.add(new Polyline(SchematicElement.CURVE, new float[]{25.0f, 175.0f, 200.0f, 300.0f, 325.0f, 425.0f}, new float[]{575.0f, 500.0f, 500.0f, 550.0f, 550.0f, 500.0f}));
    arrayList.add(new Polyline(SchematicElement.CURVE, new float[]{25.0f, 150.0f, 225.0f, 275.0f, 350.0f, 425.0f}, new float[]{425.0f, 425.0f, 487.0f, 487.0f, 425.0f, 425.0f}));
    // The sloped guide is drawn only in detailed mode, alongside the fp0 label.
    if (detailed) {
      arrayList.add(new Polyline(SchematicElement.DASHED, 0.1f, new float[]{175.0f, 375.0f}, new float[]{500.0f, 400.0f}));
    }
    arrayList.add(new Polyline(SchematicElement.DASHED, 0.1f, new float[]{175.0f, 175.0f}, new float[]{400.0f, 500.0f}));
    arrayList.add(new Polyline(SchematicElement.DASHED, 0.1f, new float[]{200.0f, 200.0f}, new float[]{400.0f, 500.0f}));
    arrayList.add(new Polyline(SchematicElement.DASHED, 0.1f, new float[]{300.0f, 300.0f}, new float[]{400.0f, 550.0f}));
    arrayList.add(new Polyline(SchematicElement.DASHED, 0.1f, new float[]{325.0f, 325.0f}, new float[]{400.0f, 550.0f}));
    arrayList.add(new Polyline(SchematicElement.DASHED, 0.1f, new float[]{225.0f, 275.0f}, new float[]{425.0f, 425.0f}));
    arrayList.add(new ArrowLine(SchematicElement.AXIS, 0.1f, new float[]{250.0f, 250.0f}, new float[]{400.0f, 525.0f}).setArrows(2, 2));
    arrayList.add(new ArrowLine(SchematicElement.AXIS, 0.1f, new float[]{250.0f, 250.0f}, new float[]{425.0f, 487.0f}).setArrows(2, 2));
    // In detailed mode the corner labels are keyed with the names findNode answers only when
    // detailed, and pf0 and cf match items that getPrimaryItems adds only when detailed. Otherwise
    // plain text names the corners and the parts beside them.
    if (detailed) {
      arrayList.add(new TextLabel("fz1", 175.0f, 410.0f, ">fz1", 2));
      arrayList.add(new TextLabel("fz2", 200.0f, 435.0f, ">fz2", 2));
      arrayList.add(new TextLabel("fp1", 300.0f, 435.0f, ">fp1", 2));
      arrayList.add(new TextLabel("fp2", 325.0f, 410.0f, ">fp2", 2));
      arrayList.add(new TextLabel("fp0", 375.0f, 405.0f, ">fp0", 2));
      arrayList.add(new TextLabel("pf0", 375.0f, 435.0f, 2));
      arrayList.add(new TextLabel("cf", 200.0f, 560.0f));
    } else {
      arrayList.add(new TextLabel(175.0f, 410.0f, "fz1", 2));
      arrayList.add(new TextLabel(200.0f, 435.0f, "fz2", 2));
      arrayList.add(new TextLabel(175.0f, 480.0f, "Rfb1 Cz", 1));
      arrayList.add(new TextLabel(200.0f, 535.0f, "[Rd+Rpz] Cpz", 2));
      arrayList.add(new TextLabel(300.0f, 435.0f, "fp1", 2));
      arrayList.add(new TextLabel(325.0f, 410.0f, "fp2", 2));
      arrayList.add(new TextLabel(300.0f, 515.0f, "Rpz Cpz", 2));
      arrayList.add(new TextLabel(325.0f, 560.0f, "Rp Cp", 2));
      arrayList.add(new TextLabel(250.0f, 560.0f, "fboost", 2));
    }
    // These keyed labels are filled from the items of the same name produced by getPrimaryItems.
    arrayList.add(new TextLabel("zf", 187.0f, 375.0f, 2));
    arrayList.add(new TextLabel("pf", 318.0f, 375.0f, 2));
    arrayList.add(new TextLabel("A", 250.0f, 350.0f, 2));
    arrayList.add(new TextLabel("P", 250.0f, 325.0f, 2));
    return arrayList;
  }

  /**
   * Equals |fp1 + fz2|/2, half the sum of those two corners, since the square root undoes the
   * square: fp1 = 10 kHz and fz2 = 100 Hz give 5050 Hz.
   */
  @Override
  public final double getScale() {
    return Math.sqrt((this.poleFrequency1() + this.zeroFrequency2()) * (this.poleFrequency1() + this.zeroFrequency2())) * 0.5;
  }

  @Override
  public String[] getNames() {
    return CircuitSupport.getNames(this);
  }

  /**
   * Derives ideal part values from the fields set by calculate, so it must follow a successful
   * calculate; it then rounds them by calling computeResponse.
   */
  @Override
  public final void computeTable(double[] resistorSeries, double[] capacitorSeries, double[] extraSeries) {
    // The boost puts both zeros at f/√k and both poles at f·√k, k = tan²(45° + boost/4), or the
    // four are the ones entered; f is held in inputVoltageMax.
    double f = this.inputVoltageMax;
    // Worked example: a 130° boost gives tan(77.5°) ≈ 4.51, so at f = 1 kHz both zeros land near
    // 222 Hz and both poles near 4.51 kHz. Each zero–pole pair then adds atan(k) − atan(1/k) =
    // 65°, half the boost.
    double k = Math.tan(Math.toRadians(45.0 + this.phaseBoost / 4.0));
    double fz1 = this.isPhaseUnset() ? this.zero1Freq : f / k;
    double fz2 = this.isPhaseUnset() ? this.zero2Freq : f / k;
    double fp1 = this.isPhaseUnset() ? this.pole1Freq : f * k;
    double fp2 = this.isPhaseUnset() ? this.pole2Freq : f * k;
    // Rd makes CTR·Rp/Rd = 1, Cz gives the asked gain at f, Rz sets fz1 and Cp fp1; Rpz and Cpz
    // place fz2 and fp2, whose ratio is (Rfb1 + Rpz)/Rpz.
    this.rfb1Low = 10000.0;
    // Rfb1 and Rp are fixed at 10 kΩ; the other parts are scaled from them.
    this.rpLow = 10000.0;
    // With a CTR of 0.3 this gives Rd = 3 kΩ.
    this.rdLow = this.ctrCapacitance * this.rpLow;
    // Each hypot(1, f/fx) is |1 + jf/fx|, so this solves the magnitude of H at f for Cz. In the
    // example the corner factors reduce to k² ≈ 20.35, and a -10 dB target (0.3162) gives Cz ≈
    // 20.35/(2π·1000·10⁴·0.3162) ≈ 1.02 µF.
    this.czLow = Math.hypot(1.0, f / fz1) * Math.hypot(1.0, f / fz2)
        / (6.283185307179586 * f * this.rfb1Low * this.gainBoost * Math.hypot(1.0, f / fp1) * Math.hypot(1.0, f / fp2));
    // Example: Rz ≈ 1/(2π·222·1.02 µF) ≈ 700 Ω, and Cp ≈ 1/(2π·4511·10 kΩ) ≈ 3.5 nF.
    this.rzLow = 1.0 / (6.283185307179586 * fz1 * this.czLow);
    this.cpLow = 1.0 / (6.283185307179586 * fp1 * this.rpLow);
    // Needs fp2 > fz2: equal values divide by zero, and a lower fp2 makes Rpz negative. calculate
    // rejects that case in entered mode, and a boost between 0° and 180° makes k > 1. Example: a
    // ratio of 20.35 gives Rpz ≈ 10 kΩ/19.35 ≈ 517 Ω and then Cpz ≈ 68 nF.
    this.rpzLow = this.rfb1Low / (fp2 / fz2 - 1.0);
    this.cpzLow = 1.0 / (6.283185307179586 * fp2 * this.rpzLow);
    this.computeResponse(resistorSeries, capacitorSeries, extraSeries);
  }

  @Override
  public int getCount() {
    return CircuitSupport.getCount(this);
  }

  /**
   * Snaps each computed Low value to the supplied series and stores it in High. Resistors use the
   * first array, capacitors the second, and the third is not read. It reads only Low fields, so
   * calling it again re-rounds the last design to other series without redesigning it.
   */
  @Override
  public final void computeResponse(double[] resistorSeries, double[] capacitorSeries, double[] extraSeries) {
    // Map the computed values onto the selected standard series
    this.rfb1High = Solver.roundToSeries(this.rfb1Low, resistorSeries);
    this.rzHigh = Solver.roundToSeries(this.rzLow, resistorSeries);
    this.rpzHigh = Solver.roundToSeries(this.rpzLow, resistorSeries);
    this.rdHigh = Solver.roundToSeries(this.rdLow, resistorSeries);
    this.rpHigh = Solver.roundToSeries(this.rpLow, resistorSeries);
    this.czHigh = Solver.roundToSeries(this.czLow, capacitorSeries);
    this.cpzHigh = Solver.roundToSeries(this.cpzLow, capacitorSeries);
    this.cpHigh = Solver.roundToSeries(this.cpLow, capacitorSeries);
  }

  /**
   * Column names for getValues, in the same order.
   */
  @Override
  public final String[] getLabels(int n) {
    return new String[]{"Fz1", "Fz2", "Fp1", "Fp2"};
  }

  /**
   * Reads the inputs into fields and rejects designs computeTable could not build. The Gain input
   * is not read here; GainDb is the source, and restoreState keeps it in step with Gain.
   */
  @Override
  public final void calculate(DataMap dataMap) throws AnalysisException {
    this.ctrCapacitance = dataMap.getDouble("C");
    this.inputVoltageMax = dataMap.getDouble("F");
    this.gainBoost = UnitFormatter.dbToRatio(dataMap.getDouble("GainDb"));
    // Optional inputs fall back to 0.0, which the checks below treat as unset.
    this.phaseBoost = dataMap.getDoubleOr("P", 0.0);
    this.zero1Freq = dataMap.getDoubleOr("Z1", 0.0);
    this.zero2Freq = dataMap.getDoubleOr("Z2", 0.0);
    this.pole1Freq = dataMap.getDoubleOr("P1", 0.0);
    this.pole2Freq = dataMap.getDoubleOr("P2", 0.0);
    // With no boost, all four frequencies must be positive.
    if (this.phaseBoost <= 0.0 && (this.zero1Freq <= 0.0 || this.zero2Freq <= 0.0 || this.pole1Freq <= 0.0 || this.pole2Freq <= 0.0)) {
      String message = TheApp.getStringById(R.string.CtrExNoPhaseNoFr);
      throw new AnalysisException(message);
    }
    // In entered mode fz2 must lie below fp2, since computeTable divides by fp2/fz2 − 1 to get
    // Rpz; fz1 and fp1 are not compared.
    if (this.isPhaseUnset() && this.zero2Freq >= this.pole2Freq) {
      String message = TheApp.formatString(R.string.SchExMustLessThan3, TheApp.getStringById(R.string.CtrCompFz2), TheApp.getStringById(R.string.CtrCompFp2), UnitFormatter.formatHertz(this.pole2Freq));
      throw new AnalysisException(message);
    }
  }

  /**
   * Keeps paired inputs consistent when one key changes. A linear Gain rewrites GainDb and vice
   * versa, and choosing a phase boost or any corner frequency resets the other mode to the auto
   * text. Other keys leave values unchanged.
   */
  @Override
  public final void restoreState(HashMap values, Object key, Object value) {
    // Example: Gain 0.3162 writes about -10 dB. A zero, negative or unparsable gain clears GainDb,
    // because the decibel form needs a positive ratio.
    if (key.equals("Gain")) {
      try {
        double gain = UnitFormatter.parseValue(value.toString());
        if (gain > 0.0) {
          values.put("GainDb", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(gain)));
        } else {
          values.put("GainDb", "");
        }
      }
      catch (NumberFormatException numberFormatException) {
        values.put("GainDb", "");
      }
    } else {
      if (key.equals("GainDb")) {
        try {
          // Any parsable dB value has a positive ratio, so only a parse failure clears Gain.
          double gainDb = UnitFormatter.parseValue(value.toString());
          values.put("Gain", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(gainDb)));
        }
        catch (NumberFormatException numberFormatException) {
          values.put("Gain", "");
        }
        return;
      }
      // A boost overrides the entered corners, so all four go back to auto.
      if (key.equals("P")) {
        values.put("Z1", TheApp.getStringById(R.string.WzdInAuto));
        values.put("Z2", TheApp.getStringById(R.string.WzdInAuto));
        values.put("P1", TheApp.getStringById(R.string.WzdInAuto));
        values.put("P2", TheApp.getStringById(R.string.WzdInAuto));
      } else {
        if (!(key.equals("Z1") || key.equals("Z2") || key.equals("P1") || key.equals("P2"))) return;
        values.put("P", TheApp.getStringById(R.string.WzdInAuto));
        return;
      }
    }
  }

  @Override
  public boolean isSelected(int n) {
    return CircuitSupport.isSelected(this, n);
  }
}
