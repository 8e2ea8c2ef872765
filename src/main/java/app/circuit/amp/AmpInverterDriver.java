/*
 * Models a two-op-amp driver whose eight resistors form two matched sets (R1, R3, R5, R7 and R2,
 * R4, R6, R8), so the whole design reduces to one ratio, R2/R1. calculate reads the requested gain
 * and frequency from the data map. computeTable then picks R2 from a fixed R1 and half the gain,
 * and computeResponse rounds every nominal to the tolerance series. solve instead sets both sets
 * directly from two typed tuning values. The adjusted values are shared state, read by the gain,
 * input-resistance and bandwidth helpers that feed findNode, getPrimaryItems and
 * getSecondaryItems. Until one of those computations runs, every resistor holds the -1
 * placeholder.
 */
package app.circuit.amp;

import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.AnalysisException;
import calc2.InfoRow;
import calc2.Message;
import calc2.Network;
import calc2.UnitFormatter;
import calc2.ResistanceUnit;
import calc2.Solver;
import calc2.TuneOption;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

/** Inverter and follower driver with differential output and bias, built from two op amps and R1-R8. */
@SuppressWarnings("serial")
final class AmpInverterDriver extends CircuitComponent implements Network, Serializable {

  // nominal values of R1-R8 (components), R3=R1;R5=R1;R7=R1, R4=R2;R6=R2;R8=R2
  private double r1Nominal = -1, r2Nominal = -1, r3Nominal = -1, r4Nominal = -1, r5Nominal = -1, r6Nominal = -1, r7Nominal = -1, r8Nominal = -1;
  // values of R1-R8 as adjusted by computeResponse
  private double r1Adjusted = -1, r2Adjusted = -1, r3Adjusted = -1, r4Adjusted = -1, r5Adjusted = -1, r6Adjusted = -1, r7Adjusted = -1, r8Adjusted = -1;
  
  /**
   * gainValue is set only by calculate and stays 0 until then; freq starts at the same 100000 that
   * calculate falls back to when "Freq" is absent.
   */
  private double gainValue = 0, freq = 100000;
  
  /**
   * Gain and GainDb both start at unity (1 and 0 dB), so they agree before restoreState ever syncs
   * them.
   */
  AmpInverterDriver(int index) {
    super(DriverType.InverterFollowerDiffOutWithBiasDriver, index);

    AbstractMap evars = getContext();
    evars.put("Gain", new Message(3, R.string.AmpInGain, "1", 1e-3, 1e6));
    evars.put("GainDb", new Message(3, R.string.AmpInGainDb, "0", -60.0, 120.0));
    evars.put("Freq", new Message(3, R.string.AmpInFreq, "100k", 1.0, 1e9));
  }
  
  /**
   * With matched sets each half equals R2/R1, so the total is twice that ratio.
   */
  private double totalGain() { return followerGain() + invertingGain(); }
  private double invertingGain() { return r2Adjusted / r1Adjusted; }
  /**
   * The first factor, 1 + R8/R7, is multiplied by the divider R6/(R5+R6). With R5=R7=R1 and
   * R6=R8=R2 this becomes (R1+R2)/R1 * R2/(R1+R2) = R2/R1. For example, R1 11800 and R2 5900 give
   * 1.5 * 5900/17700 = 0.5.
   */
  private double followerGain() { return (1 + r8Adjusted / r7Adjusted) * r6Adjusted / (r5Adjusted + r6Adjusted); }

  /**
   * A new list is built on every call: two op amps, eight resistors, three grounds, wires and
   * junction dots, plus text labels whose names G, G2 and Rin match the last three items added in
   * getPrimaryItems.
   */
  static ArrayList buildSchematicElements() {
    ArrayList polylines = new ArrayList<>();

    polylines.add(new Component(250f, 125f, SchematicElement.OPAMP, "U1", 90, -35, 90, -75));
    polylines.add(new Component(250f, -100f, SchematicElement.OPAMP_MIRRORED, "U2", 90, -75, 90, -35));

    polylines.add(new Component(125f, 150f, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
    polylines.add(new Component(325f, 150f, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
    polylines.add(new Component(125f, 0f, SchematicElement.RESISTOR, "R3", 0, 20, 0, -35));
    polylines.add(new Component(300f, 0f, SchematicElement.RESISTOR, "R4", 0, 20, 0, -35));
    polylines.add(new Component(125f, -75f, SchematicElement.RESISTOR, "R5", 0, 20, 0, -35));
    polylines.add(new Component(300f, -75f, SchematicElement.RESISTOR, "R6", 0, 20, 0, -35));
    polylines.add(new Component(125f, -225f, SchematicElement.RESISTOR, "R7", 0, 20, 0, -35));
    polylines.add(new Component(325f, -225f, SchematicElement.RESISTOR, "R8", 0, 20, 0, -35));

    polylines.add(new Component(100f, 0f, SchematicElement.GROUND));
    polylines.add(new Component(100f, -225f, SchematicElement.GROUND));
    polylines.add(new Component(400f, -75f, SchematicElement.GROUND));

    polylines.add(new Polyline(new float[]{0f, 100f}, new float[]{150f, 150f}));
    polylines.add(new Polyline(new float[]{50f, 50f, 100f}, new float[]{150f, -75, -75}));
    polylines.add(new Polyline(new float[]{200f, 200f, 300f}, new float[]{100f, 150f, 150f}));
    polylines.add(new Polyline(new float[]{200f, 200f, 300f}, new float[]{-175f, -225f, -225f}));
    polylines.add(new Polyline(new float[]{200f, 200f, 275f}, new float[]{50f, 0f, 0f}));
    polylines.add(new Polyline(new float[]{200f, 200f, 275f}, new float[]{-125f, -75, -75}));
    polylines.add(new Polyline(new float[]{400f, 400f, 450f}, new float[]{75f, 150f, 150f}));
    polylines.add(new Polyline(new float[]{400f, 400f, 450f}, new float[]{-225f, -150f, -150f}));
    polylines.add(new Polyline(new float[]{375f, 375f, 400f}, new float[]{0, -75, -75}));
    
    polylines.add(new Junction(50f, 150f));
    polylines.add(new Junction(200f, 150f));
    polylines.add(new Junction(200f, 0));
    polylines.add(new Junction(200f, -225f));
    polylines.add(new Junction(400f, 150f));
    polylines.add(new Junction(200f, -75));
    polylines.add(new Junction(375f, -75));
    polylines.add(new Junction(400f, -150));

    polylines.add(new TextLabel(390f, -50f, TheApp.getStringById(R.string.SchVref)));
    polylines.add(new TextLabel("G", 50f, -300f));
    polylines.add(new TextLabel("G2", 50f, -325f));
    polylines.add(new TextLabel("Rin", 50f, -350f));

    return polylines;
  }

  /**
   * Passes the requested gainValue (not the rounded totalGain), the frequency and a fixed factor
   * of 50 to the inherited product; the result is shown as the minimum GBW for U1 and U2.
   */
  private double gainBandwidth() { return product(gainValue, freq, 50.0); }

  /**
   * Formats both halves into one two-placeholder string, the follower half first and the inverting
   * half second.
   */
  private String describeInvertingGain() {
    double t1 = followerGain();
    double t2 = invertingGain();
    return TheApp.formatString(R.string.DrvSchGainNI2, UnitFormatter.formatNumber(t1), UnitFormatter.formatNumber(t2));
  }
  
  /**
   * Shows the rounded total gain both as a plain ratio and in decibels through ratioToDb20.
   */
  private String describeTotalGain() {
    double t1 = totalGain();
    return TheApp.formatString(R.string.DrvSchGain2, UnitFormatter.formatNumber(t1), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(t1)));
  }
  
  private String describeInputResistance() {
    return TheApp.formatString(R.string.DrvSchRin1, UnitFormatter.formatResistance(inputResistance()));
  }
  
  // R1 in parallel with the series R5 + R6
  private double inputResistance() {
    // Example: R1 = 11800 and R5 + R6 = 17700 give 11800 * 17700 / 29500 = 7080.
    return r1Adjusted * (r5Adjusted + r6Adjusted) / (r1Adjusted + (r5Adjusted + r6Adjusted));
  }

  @Override
  public final void solve(int id, final String[] tuneValues, final double[] tuneCC,
                            final double[] tuneEE, double[] tuneCEsat) throws AnalysisException {
    // Only the gain tuning id offered by getNodes is handled; any other id returns without
    // changing state. tuneValues[0] and [1] are read in the same R1, R2 order as the column
    // headers built in getNodes.
    if (id == R.string.TuneLblGain) {

      try {
        r1Nominal = UnitFormatter.parseValue(tuneValues[0]);
        r2Nominal = UnitFormatter.parseValue(tuneValues[1]);

        // Copying keeps the matched-set rule, so the follower and inverting halves stay equal.
        r3Nominal = r1Nominal;
        r5Nominal = r1Nominal;
        r7Nominal = r1Nominal;
        r4Nominal = r2Nominal;
        r6Nominal = r2Nominal;
        r8Nominal = r2Nominal;

        // Adjusted values are set straight from the typed values, without the series rounding that
        // computeResponse applies.
        r1Adjusted = r1Nominal;
        r2Adjusted = r2Nominal;
        r3Adjusted = r3Nominal;
        r4Adjusted = r4Nominal;
        r5Adjusted = r5Nominal;
        r6Adjusted = r6Nominal;
        r7Adjusted = r7Nominal;
        r8Adjusted = r8Nominal;

      } catch (NumberFormatException ix) {
        // A parse failure surfaces as AnalysisException; if only the R2 text fails, r1Nominal has
        // already been replaced while the rest keep their earlier values.
        throw new AnalysisException(ix.getMessage());
      }
    }
  }

  @Override
  public final ComponentValue findNode(String ref, boolean small) {

    // ref must not be null, since a switch on a null String throws NullPointerException; unknown
    // names return null.
    switch (ref) {
      case "R1":
        return new ComponentValue(this, ref, 1, r1Nominal, r1Adjusted);

      case "R2":
        return new ComponentValue(this, ref, 1, r2Nominal, r2Adjusted);

      case "R3":
        return new ComponentValue(this, ref, 1, r3Nominal, r3Adjusted);

      case "R4":
        return new ComponentValue(this, ref, 1, r4Nominal, r4Adjusted);

      case "R5":
        return new ComponentValue(this, ref, 1, r5Nominal, r5Adjusted);

      case "R6":
        return new ComponentValue(this, ref, 1, r6Nominal, r6Adjusted);

      case "R7":
        return new ComponentValue(this, ref, 1, r7Nominal, r7Adjusted);

      case "R8":
        return new ComponentValue(this, ref, 1, r8Nominal, r8Adjusted);

      case "U1":
      case "U2":

        // U1 and U2 share one branch and so report the same gain-bandwidth row, which is left out
        // when small is set.
        ComponentValue cv = new ComponentValue(this, ref, 47, TheApp.getStringById(R.string.LblOA));
        if (!small) cv.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
        return cv;

      default:
        return null;
    }
  }  
  
  @Override
  public final ArrayList<ComponentValue> getPrimaryItems(boolean small) {

    // Items are built fresh on each call in R1..R8, U1, U2 order, followed by three text-only
    // entries keyed G, G2 and Rin.
    ArrayList<ComponentValue> list = new ArrayList<>();

    list.add(new ComponentValue(this, "R1", 1, r1Nominal, r1Adjusted));
    list.add(new ComponentValue(this, "R2", 1, r2Nominal, r2Adjusted));
    list.add(new ComponentValue(this, "R3", 1, r3Nominal, r3Adjusted));
    list.add(new ComponentValue(this, "R4", 1, r4Nominal, r4Adjusted));
    list.add(new ComponentValue(this, "R5", 1, r5Nominal, r5Adjusted));
    list.add(new ComponentValue(this, "R6", 1, r6Nominal, r6Adjusted));
    list.add(new ComponentValue(this, "R7", 1, r7Nominal, r7Adjusted));
    list.add(new ComponentValue(this, "R8", 1, r8Nominal, r8Adjusted));

    ComponentValue u1 = new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA));
    if (!small) u1.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
    list.add(u1);

    ComponentValue u2 = new ComponentValue(this, "U2", 47, TheApp.getStringById(R.string.LblOA));
    if (!small) u2.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
    list.add(u2);

    list.add(new ComponentValue(this, "G", -49, describeTotalGain()));
    list.add(new ComponentValue(this, "G2", -49, describeInvertingGain()));
    list.add(new ComponentValue(this, "Rin", -49, describeInputResistance()));

    return list;
  }

  /**
   * Returns a fixed array that does not depend on any resistor value.
   */
  @Override
  public final float[][] getCurve() { return new float[][] {{1, 1}, {1}}; }  
  
  @Override
  public final ArrayList<InfoRow> getSecondaryItems(boolean small) {
    ArrayList<InfoRow> items = new ArrayList<>();
    // Reports the total gain as ratio and dB, then the input resistance, and adds the
    // gain-bandwidth figure only when small is not set.
    double s = totalGain();
    items.add(new InfoRow(TheApp.getStringById(R.string.SchGain), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(s), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(s)))));
    items.add(new InfoRow(TheApp.getStringById(R.string.DrvRinMin), UnitFormatter.formatResistance(inputResistance())));
    if (!small) items.add(new InfoRow(TheApp.getStringById(R.string.AmpGBW), UnitFormatter.formatHertz(gainBandwidth())));
    return items;
  }

  @Override
  public final ArrayList getDisplayItems(boolean small) {
    // Delegates to the static builder, so the drawing never reflects computed values.
    return buildSchematicElements();
  }  
  
  @Override
  public final void computeTable(double[] tolValues, double[] ccValues, double[] eeValues) {
    // The total gain is 2*R2/R1, so R2/R1 is half the gain: gain 1 gives 5900 with R1 = 11800.
    r1Nominal = 11800; r3Nominal = r1Nominal; r5Nominal = r1Nominal; r7Nominal = r1Nominal;
    // gainValue comes from calculate, which must run first. For example, gain 4 gives R2 = 0.5 * 4
    // * 11800 = 23600 before computeResponse rounds all eight resistors.
    r2Nominal = 0.5 * gainValue * r1Nominal; r4Nominal = r2Nominal; r6Nominal = r2Nominal; r8Nominal = r2Nominal;
    computeResponse(tolValues, ccValues, eeValues);
  }  
  
  @Override
  public final void computeResponse(double[] tolValues, double[] ccValues, double[] eeValues) {
    // Each resistor is rounded separately from its own nominal, so the gains shown afterwards come
    // from the rounded values rather than from gainValue.
    r1Adjusted = Solver.roundToSeries(r1Nominal, tolValues);
    r2Adjusted = Solver.roundToSeries(r2Nominal, tolValues);
    r3Adjusted = Solver.roundToSeries(r3Nominal, tolValues);
    r4Adjusted = Solver.roundToSeries(r4Nominal, tolValues);
    r5Adjusted = Solver.roundToSeries(r5Nominal, tolValues);
    r6Adjusted = Solver.roundToSeries(r6Nominal, tolValues);
    r7Adjusted = Solver.roundToSeries(r7Nominal, tolValues);
    r8Adjusted = Solver.roundToSeries(r8Nominal, tolValues);
  }

  @Override
  public final void calculate(final DataMap dm) throws AnalysisException {

    // Only Gain is read; restoreState keeps GainDb consistent with it.
    gainValue = dm.getDouble("Gain");
    freq = dm.getDoubleOr("Freq", 100000);        
  }
  
  // keeps "Gain" and "GainDb" in step when one of them is edited
  @Override
  public final void restoreState(HashMap map, Object key, Object value) {
    if (key.equals("Gain")) {
      try {
        double g = UnitFormatter.parseValue(value.toString());
        // Only positive gains have a decibel form; zero, negative or unparsable text clears GainDb
        // instead, so "0" leaves GainDb empty.
        if (g > 0) {
          map.put("GainDb", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(g)));
          return;
        }
      } catch (NumberFormatException nfx) {/*do nothing*/}
      map.put("GainDb", "");
    } else if (key.equals("GainDb")) {
      try {
        // Any parsable dB value converts, including negative values that give a gain below 1;
        // unparsable text clears Gain.
        map.put("Gain", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(UnitFormatter.parseValue(value.toString()))));
      } catch (NumberFormatException nfx) {
        map.put("Gain", "");
      }
    }
  }
  
  @Override
  public final TuneOption[] getNodes() {
    final String g1 = TheApp.getStringById(R.string.TuneLblGain);
    // The target text shows the full requested gain, while analyze works on half of it, the R2/R1
    // ratio.
    final String ng1 = TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatNumber(gainValue), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gainValue)));
    // The starting value shown is the current rounded R1, offered in every resistance unit, with
    // headers for R1, R2 and a deviation column.
    final String r2v = UnitFormatter.formatResistance(r1Adjusted);
    final ResistanceUnit[] u2a = ResistanceUnit.values();
    final String[] tt2a = {"R1", "R2",  TheApp.getStringById(R.string.TuneHdrDev)};
    return new TuneOption[]{new TuneOption(R.string.TuneLblGain, g1, ng1, "R1", r2v, u2a, tt2a)};
  }

  @Override
  public final void analyze(int nId, double tpd, double[] tolValues, double[] ccValues,
      double[] eeValues, Listener listener) {
    
    if (nId == R.string.TuneLblGain) {
      // Rows target R2/R1 = gainValue / 2, the ratio that makes the total gain equal gainValue
      // with matched sets; tpd and ten times tpd are passed to the inherited addRatioRows together
      // with the resistance formatter.
      addRatioRows(listener, gainValue*0.5, tpd, tpd*10.0, UnitFormatter::formatResistance, tolValues);
    }
  }
}
