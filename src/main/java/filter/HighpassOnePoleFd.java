package filter;

import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Network;
import calc2.ResistanceUnit;
import calc2.SchematicPart;
import calc2.TuneOption;
import calc2.UnitFormatter;

import numeric.Complex;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

import static calc2.UnitFormatter.formatDb;
import static calc2.UnitFormatter.formatHertz;
import static calc2.UnitFormatter.formatNumber;
import static calc2.UnitFormatter.formatResistance;
import static calc2.UnitFormatter.parseValue;
import static calc2.UnitFormatter.ratioToDb20;
import static calc2.Solver.roundToSeries;

/**
 * One-pole high-pass filter with fully differential amplifier (see {@link HighpassFilterKind#HighpassOnePoleFD}).
 */
final class HighpassOnePoleFd extends FilterBase implements Network, Serializable {

  /** Input capacitors C1. */
  private double c1Nominal = -1;
  /**
   * Nominal is the exact computed value and Solved is the value after roundToSeries rounding, which every
   * readout and plot uses. All six fields start at -1 and are set by solve or computeTable.
   */
  private double c1Solved = -1;

  /** Input resistors R1. */
  private double r1Nominal = -1;
  private double r1Solved = -1;

  /** Feedback resistors R2. */
  private double r2Nominal = -1;
  private double r2Solved = -1;

  /**
   * Registers the gain, gain in dB and corner-frequency inputs, each with its default text and two
   * limits.
   */
  HighpassOnePoleFd(int resources) {
    super(FilterTopology.HighpassOnePoleFD, resources);
    AbstractMap context = getContext();
    context.put("Gain", new Message(3, R.string.FltInGain, "1", 1e-3, 1e3));
    context.put("GainDb", new Message(3, R.string.FltInGainDb, "0", -60, 60));
    context.put("Freq", new Message(3, R.string.FltInCornerFreq, "1000", 1, 1e9));
  }

  /** Builds the schematic for this filter shape. */
  static ArrayList buildSchematic() {
    ArrayList out = new ArrayList();
    // The upper and lower halves mirror each other about y = 0 and share designators, so findNode
    // and getPrimaryItems give each pair one value.
    out.add(new Component(275, 50, SchematicElement.DIFF_AMP, "U1", 40, -15, 40, -105)); // U1 diff amp
    out.add(new Component(75, 150, SchematicElement.CAPACITOR, "C1", 0, 25, -20, -40)); // C1
    out.add(new Component(75, -150, SchematicElement.CAPACITOR, "C1", 0, 25, -20, -40)); // C1
    out.add(new Component(150, 150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35)); // R1
    out.add(new Component(150, -150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35)); // R1
    out.add(new Component(300, 150, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35)); // R2
    out.add(new Component(300, -150, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35)); // R2

    // Input wires
    out.add(new Polyline(new float[] {0, 50}, new float[] {150, 150}));
    out.add(new Polyline(new float[] {0, 50}, new float[] {-150, -150}));
    // Amplifier input and output wires
    out.add(new Polyline(new float[] {225, 225, 275}, new float[] {25, 150, 150}));
    out.add(new Polyline(new float[] {225, 225, 275}, new float[] {-25, -150, -150}));
    out.add(new Polyline(new float[] {375, 375, 425}, new float[] {25, 150, 150}));
    out.add(new Polyline(new float[] {375, 375, 425}, new float[] {-25, -150, -150}));
    out.add(new Junction(225, 150)); // Node
    out.add(new Junction(225, -150)); // Node
    out.add(new Junction(375, 150)); // Node
    out.add(new Junction(375, -150)); // Node

    // G and F are filled by the getPrimaryItems entries with the same names.
    out.add(new TextLabel("G", 100, -225)); // Text label
    out.add(new TextLabel("F", 100, -250)); // Text label
    return out;
  }

  /**
   * Minimum gain-bandwidth product required of U1.
   */
  private double minGbw() {
    // Must match the U1 row built in getPrimaryItems.
    return scaledGain(getNaturalFrequency(), getQFactor(), 0.5);
  }

  // Nominal filter parameters

  /**
   * Returns RC time constant.
   */
  private double timeConstant() {
    // Uses the rounded values, so results reflect the parts actually chosen rather than the
    // target.
    return r1Solved * c1Solved;
  }

  @Override
  final double getQFactor() {
    // Returns the corner frequency 1/(2π·R1·C1). For example, 10 kΩ and 15.9 nF give about 1000
    // Hz.
    return 1 / (2 * Math.PI * timeConstant());
  }

  @Override
  final double getNaturalFrequency() {
    // Returns the gain magnitude R2/R1. For example, 20 kΩ over 10 kΩ gives 2.
    return r2Solved / r1Solved;
  }

  // UI interface

  @Override
  public final ArrayList getDisplayItems(boolean labels) {
    return buildSchematic();
  }

  @Override
  public final ComponentValue findNode(String refdes, boolean avg) {
    switch (refdes) {
    case "C1": // Capacitor
      return new ComponentValue(this, refdes, 4, c1Nominal, c1Solved);
    case "R1": // Resistor
      return new ComponentValue(this, refdes, 1, r1Nominal, r1Solved);
    case "R2": // Resistor
      return new ComponentValue(this, refdes, 1, r2Nominal, r2Solved);
    case "U1": // Fully differential amplifier
      return
          new ComponentValue(this, refdes, 47, TheApp.getStringById(R.string.LblFDA))
          .addRow(TheApp.getStringById(R.string.ICMinGBW), formatHertz(minGbw()));
    default:
      // Unknown designators, including the G and F labels, give null.
      return null;
    }
  }

  @Override
  public final ArrayList getPrimaryItems(boolean nominal) {
    ArrayList out = new ArrayList();
    out.add(new ComponentValue(this, "C1", 4, c1Nominal, c1Solved)); // C1
    out.add(new ComponentValue(this, "R1", 1, r1Nominal, r1Solved)); // R1
    out.add(new ComponentValue(this, "R2", 1, r2Nominal, r2Solved)); // R2
    // U1 diff amp
    double gain = getNaturalFrequency();
    double corner = getQFactor();
    out.add(new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblFDA))
        .addRow(TheApp.getStringById(R.string.ICMinGBW), formatHertz(scaledGain(gain, corner, 0.5))));
    out.add(new ComponentValue(this, "G", -49, formatGainInfo(gain))); // Text label
    out.add(new ComponentValue(this, "F", -49, formatCutoffFreq(corner))); // Text label
    return out;
  }

  @Override
  public final float[][] getCurve() {
    return new float[][] {
        {1, 1},
        {1}
    };
  }

  @Override
  public final ArrayList getSecondaryItems(boolean details) {
    ArrayList out = new ArrayList();
    double nat = getNaturalFrequency();
    double q = getQFactor();
    out.add(new InfoRow(
        TheApp.getStringById(R.string.SchGain),
        TheApp.formatString(R.string.SchGain2, formatNumber(nat), formatDb(ratioToDb20(nat)))
    ));
    out.add(new InfoRow(TheApp.getStringById(R.string.FltCutoffFreq), formatHertz(q)));
    out.add(new InfoRow(TheApp.getStringById(R.string.FltGBW), formatHertz(scaledGain(nat, q, 0.5))));
    return out;
  }

  // Nominal calculation

  @Override
  public final void calculate(DataMap data) throws AnalysisException {
    // getNodes, analyze, solve and computeTable read these fields. They stay 0 until this runs,
    // and solve and computeTable divide by frequency.
    gain = data.getDouble("Gain");
    frequency = data.getDouble("Freq");
  }
  private double gain = 0;
  private double frequency = 0;

  // Tuning

  @Override
  public final TuneOption[] getNodes() {
    String desc = TheApp.getStringById(R.string.TuneLblGain);
    String target = TheApp.formatString(R.string.TuneTgtGain2, formatNumber(gain), formatDb(ratioToDb20(gain)));
    String current = formatResistance(r1Solved);
    ResistanceUnit[] units = ResistanceUnit.values();
    String[] columns = {"R1", "R2", TheApp.getStringById(R.string.TuneHdrDev)}; // R1 R2 Deviation
    return new TuneOption[] {
        new TuneOption(R.string.TuneLblGain, desc, target, "R1", current, units, columns)
    };
  }

  @Override
  public final void analyze(
      int id, double value, double[] tol, double[] noise, double[] sample, Network.Listener out) {
    if (id == R.string.TuneLblGain) {
      addRatioRows(out, gain, value, 10 * value, UnitFormatter::formatResistance, tol); // R1 R2 (Deviation)
    }
  }

  @Override
  public final void solve(int id, String[] val, double[] tol, double[] noise, double[] sample)
      throws AnalysisException {
    if (id == R.string.TuneLblGain) {
      try {
        // R1 R2
        r1Nominal = r1Solved = parseValue(val[0]);
        r2Nominal = r2Solved = parseValue(val[1]);
        // Compute capacitor needed to achieve target F with actual R1
        c1Nominal = 1 / (2 * Math.PI * frequency * r1Nominal);
        c1Solved = roundToSeries(c1Nominal, noise);
      } catch (NumberFormatException error) {
        throw new AnalysisException(error.getMessage());
      }
    }
  }

  // Standard value selection

  @Override
  public final void computeTable(double[] list, double[] sensitivity, double[] sample) {
    double f = frequency;
    if (list == null) {
      // Nominal baseline (no candidate list).
      c1Nominal = defaultStep(f); // C1 default step
      r1Nominal = 1 / (2 * Math.PI * f * c1Nominal);
      r2Nominal = gain * r1Nominal;
      c1Solved = roundToSeries(c1Nominal, sensitivity);
      r1Solved = r1Nominal;
      r2Solved = r2Nominal;
    } else {
      // R1 R2 candidate search: the RC time constant carries the frequency; R2/R1
      // carries the gain.
      double tauTarget = 1 / (2 * Math.PI * f);
      double bestError = Double.MAX_VALUE;
      for (SchematicPart part : (ArrayList<SchematicPart>) findRatioCandidates(gain, 1e3, list)) {
        double rLower = part.baseValue;
        // Solve C1 so R1*C1 == tauTarget with this R1.
        double c1 = tauTarget / rLower;
        double c1Eff = roundToSeries(c1, sensitivity);
        // The resistors come from the candidate as given, so the error comes only from rounding
        // C1. Strict < keeps the first of equal candidates, and an empty candidate list leaves
        // every field unchanged.
        double err = Math.abs(rLower * c1Eff - tauTarget);
        if (err < bestError) {
          bestError = err;
          c1Nominal = c1;
          c1Solved = c1Eff;
          r1Nominal = rLower;
          r1Solved = rLower;
          r2Nominal = part.exactValue;
          r2Solved = part.seriesValue;
        }
      }
    }
  }

  @Override
  public final void computeResponse(double[] list, double[] sensitivity, double[] sample) {
    // C1 is rounded against sensitivity and the resistors against list, the same roles
    // computeTable gives them.
    c1Solved = roundToSeries(c1Nominal, sensitivity);
    r1Solved = roundToSeries(r1Nominal, list);
    r2Solved = roundToSeries(r2Nominal, list);
  }

  // Computational

  @Override
  public final double[] getMagnitude(int id, double[] frequency) {
    return firstOrderSamples(frequency, timeConstant());
  }

  @Override
  public final double[] frequencyResponse(double[] freq) {
    double tau = timeConstant();
    // Uses half of C1, where the inverting stage uses all of C1.
    double halfCtau = c1Solved / 2;
    double[] out = new double[freq.length];
    for (int i = 0; i < out.length; i++) {
      double w = 2 * Math.PI * freq[i];
      Complex c = new Complex(1, w * tau) // R1*C1
          .divide(0, w * halfCtau); // C1/2
      out[i] = c.magnitude();
    }
    return out;
  }

  @Override
  public final Complex[] getTransfer(int id, double[] frequency) {
    // The gain is negated to carry the inverting sign.
    return integratorComplexSamples(frequency, -getNaturalFrequency(), timeConstant());
  }

  @Override
  public final ScalableValue[] getNoise(int id, double minFreq, double maxFreq, int count) {
    double tau = timeConstant();
    return expDecaySamples(minFreq, maxFreq, count, -getNaturalFrequency(), tau);
  }
}
