/*
 * Sizes a two-op-amp chained amplifier from a target gain, a signal frequency and an optional
 * minimum first-stage gain, then reports the part values, stage gains and per-amplifier
 * gain-bandwidth figures. calculate stores the inputs, and computeTable must run after it because
 * it reads gain and minGainU1. computeTable sets the base values and rounds each one through
 * computeResponse before updating Rs. The report methods only read the rounded fields, so before
 * computeTable they see the -1 initial values. solve can later replace R2 and R4 from the gain
 * tune option, and restoreState keeps each gain field in step with its dB twin.
 */
package app.circuit.amp;

import schematic.Component;
import schematic.SchematicElement;
import schematic.Polyline;
import schematic.Junction;
import schematic.TextLabel;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Network;
import calc2.ResistanceUnit;
import calc2.Solver;
import calc2.TransferFunction;
import calc2.TuneOption;
import calc2.UnitFormatter;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

/** chained amplifier with two op amps */
final class CompositeAmpCircuit extends CircuitComponent implements TransferFunction, Network, Serializable
{
  /** base value of R1* */
  private double r1Min = -1;
  /** base value of R2 */
  private double r2Min = -1;
  /** base value of R3* */
  private double r3Min = -1;
  /** base value of R4 */
  private double r4Min = -1;
  /** base value of R5 */
  private double r5Min = -1;
  /** base value of R6 */
  private double r6Min = -1;
  /** base value of R7 */
  private double r7Min = -1;
  /** (R1* + R2 || R4) || R3*, reported as Rs */
  private double rsEffective = 0;
  /** scaled value of R1* */
  private double r1Max = -1;
  /** scaled value of R2 */
  private double r2Max = -1;
  /** scaled value of R3* */
  private double r3Max = -1;
  /** scaled value of R4 */
  private double r4Max = -1;
  /** scaled value of R5 */
  private double r5Max = -1;
  /** scaled value of R6 */
  private double r6Max = -1;
  /** scaled value of R7 */
  private double r7Max = -1;
  /** target gain */
  private double gain = 0;
  /** signal frequency */
  private double freq = 100e3;
  /** minimum gain of first op amp */
  private double minGainU1 = 0;

  /**
   * Registers the input fields. The dB bounds match the ratio bounds: 20·log10(2) ≈ 6.0206 and
   * 20·log10(1e6) = 120. The default 13.98 dB is 20·log10(5), which matches the Gain default of 5.
   */
  CompositeAmpCircuit(int id)
  {
    super(DriverType.CompositeCurrentBoostedLineDriver, id);
    AbstractMap context = this.getContext();
    context.put("Gain", new Message(3, R.string.AmpInGain, "5", 2, 1e6));
    context.put("GainDb", new Message(3, R.string.AmpInGainDb, "13.98", 6.0206, 120));
    context.put("Freq", new Message(3, R.string.AmpInFreq, "20k", 1, 1e12));
    context.put("GU1", new Message(3, R.string.DrvInMinGainU1, "", 2, 1e6));
    context.put("GU1Db", new Message(3, R.string.AmpInGainDb, "", 6.0206, 120));
  }

  /** @return 1 + R4/R2, or 1 without R2 */
  private double feedbackGain()
  {
    // An R2 of zero or less would divide by zero, so the overall gain falls back to unity.
    if (this.r2Max <= 0)
      return 1;
    else
    {
      return this.r4Max / this.r2Max + 1;
    }
  }

  /** @return gain of first op amp */
  private double stage1Gain()
  {
    // When R1* is not positive or R3* is negative, stage 1 is given whatever share of the target
    // gain stage 2 leaves. For a gain of 5 and a stage 2 gain of about 2.24, that share is also
    // about 2.24.
    if (this.r1Max > 0 && this.r3Max >= 0)
      return this.r3Max / this.r1Max + 1;   // 1 + R3/R1
    else
      return gain / stage2Gain();
  }

  /** @return gain of second stage */
  private double stage2Gain()
  {
    // With no positive R6, stage 2 counts as a follower so stage1Gain never divides by zero.
    if (this.r6Max > 0)
      return this.r7Max / this.r6Max + 1;   // 1 + R7/R6
    else
      return 1;
  }

  /** builds schematic layout */
  static ArrayList buildLayout()
  {
    // The names given to components must match the refs that findNode and getPrimaryItems answer
    // for. The G, G1 and G2 labels line up with the summary rows of the same refs.
    ArrayList result = new ArrayList();
    // op amps
    result.add(new Component(200, 175, SchematicElement.OPAMP_MIRRORED, "U1", 40, -10, 40, -100));
    result.add(new Component(500, 125, SchematicElement.OPAMP, "U2", 40, -10, 40, -100));
    // resistors
    result.add(new Component(75, 150, SchematicElement.RESISTOR, "Rs", 0, 20, 0, -35));
    result.add(new Component(150, 25, SchematicElement.RESISTOR_VERTICAL, "R1*", 20, -20, 20, -40));
    result.add(new Component(150, -75, SchematicElement.RESISTOR_VERTICAL, "R2", 20, -20, 20, -40));
    result.add(new Component(275, 50, SchematicElement.RESISTOR, "R3*", 0, -35, 0, -55));
    result.add(new Component(275, -50, SchematicElement.RESISTOR, "R4", 0, 20, 0, -35));
    result.add(new Component(375, 50, SchematicElement.RESISTOR, "R5", 0, 20, 0, -35));
    result.add(new Component(375, 150, SchematicElement.RESISTOR, "R6", 0, 20, 0, -35));
    result.add(new Component(575, 150, SchematicElement.RESISTOR, "R7", 0, 20, 0, -35));
    result.add(new Component(150, -150, SchematicElement.GROUND));
    result.add(new Component(350, 150, SchematicElement.TERMINAL));
    // wires
    result.add(new Polyline(new float[] {0, 50}, new float[] {150, 150}));
    result.add(new Polyline(new float[] {150, 150, 250}, new float[] {100, 50, 50}));
    result.add(new Polyline(new float[] {350, 350}, new float[] {50, 125}));
    result.add(new Polyline(new float[] {150, 250}, new float[] {-50, -50}));
    result.add(new Polyline(new float[] {450, 450, 550}, new float[] {100, 150, 150}));
    result.add(new Polyline(new float[] {350, 650, 650, 700}, new float[] {-50, -50, 150, 150}));
    // junctions
    result.add(new Junction(150, 50));
    result.add(new Junction(150, -50));
    result.add(new Junction(350, 50));
    result.add(new Junction(450, 150));
    result.add(new Junction(650, 75));
    result.add(new Junction(650, 150));
    // labels
    result.add(new TextLabel("G", 275, -125));
    result.add(new TextLabel("G1", 275, -150));
    result.add(new TextLabel("G2", 275, -175));
    return result;
  }

  /** @return minimum gain-bandwidth for stage 1 */
  private double stage1Gbw()
  {
    // The stage 1 gain, the signal frequency and the factor 100 are handed to the inherited
    // product helper.
    return product(this.stage1Gain(), this.freq, 100);
  }

  /** @return minimum gain-bandwidth for stage 2 */
  private double stage2Gbw()
  {
    return product(this.stage2Gain(), this.freq, 100);
  }

  /** recomputes rsEffective = (R1* + R2 || R4) || R3*, leaving out R2 and R3* where absent */
  private void updateRsEffective()
  {
    // All inputs are the rounded values. R4 stands alone when R2 is absent (zero or less). R3* is
    // skipped when it is negative. Example: R2 2550, R4 10200 and R1* 0 give R2||R4 =
    // 2550·10200/12750 = 2040, so Rs is 2040 when R3* is absent.
    double rsub = this.r4Max;
    if (this.r2Max > 0)
      rsub = this.r2Max * this.r4Max / (this.r2Max + this.r4Max);
    rsub += this.r1Max;
    if (this.r3Max >= 0)
      rsub = rsub * this.r3Max / (rsub + this.r3Max);
    this.rsEffective = rsub;
  }

  /** applies the R2 and R4 values chosen for the gain tune option */
  @Override
  public final void solve(int target, String[] headtail, double[] vector, double[] exbuf, double[] curve) throws AnalysisException
  {
    // Other targets are ignored.
    if (target == R.string.TuneLblGain)
      try
      {
        // R2 comes from headtail[0] and R4 from headtail[1]. Each is written to both its base and
        // scaled field, so feedbackGain and the reports see the typed value without series
        // rounding. Rs is then recomputed because it depends on both.
        this.r2Min = this.r2Max = UnitFormatter.parseValue(headtail[0]);
        this.r4Min = this.r4Max = UnitFormatter.parseValue(headtail[1]);
        this.updateRsEffective();
      }
      catch (NumberFormatException e)
      {
        // A parse failure is rethrown as the analysis error type, keeping only its message.
        throw new AnalysisException(e.getMessage());
      }
  }

  ////////////
  // Calculator output
  ////////////

  /** @return calculated value of the named part, or null for an unknown name */
  @Override
  public final ComponentValue findNode(String ref, boolean dissipation)
  { switch (ref)
    {
      case "R1*" -> {return new ComponentValue(this, ref, 1, this.r1Min, this.r1Max);}
      case "R2" -> {return new ComponentValue(this, ref, 1, this.r2Min, this.r2Max);}
      case "R3*" -> {return new ComponentValue(this, ref, 1, this.r3Min, this.r3Max);}
      case "R4" -> {return new ComponentValue(this, ref, 1, this.r4Min, this.r4Max);}
      case "R5" -> {return new ComponentValue(this, ref, 1, this.r5Min, this.r5Max);}
      case "R6" -> {return new ComponentValue(this, ref, 1, this.r6Min, this.r6Max);}
      case "R7" -> {return new ComponentValue(this, ref, 1, this.r7Min, this.r7Max);}
      case "Rs" -> {return new ComponentValue(this, ref, 1, this.rsEffective, this.rsEffective);}
      case "U1" ->
      {
        // The gain-bandwidth row is left out when dissipation figures are asked for.
        ComponentValue value = new ComponentValue(this, ref, 47, TheApp.getStringById(R.string.LblOA));
        if (!dissipation)
          value.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(this.stage1Gbw()));
        return value;
      }
      case "U2" ->
      {
        ComponentValue value = new ComponentValue(this, ref, 47, TheApp.getStringById(R.string.LblOA));
        if (!dissipation)
          value.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(this.stage2Gbw()));
        return value;
      }
      default -> {return null;}
    }
  }

  /** @return list of components and their calculated values */
  @Override
  public final ArrayList getPrimaryItems(boolean detailed)
  {
    // The rows run in a fixed order: resistors, Rs, U1 and U2, then the G, G1 and G2 summaries.
    ArrayList result = new ArrayList();
    result.add(new ComponentValue(this, "R1*", 1, this.r1Min, this.r1Max));
    result.add(new ComponentValue(this, "R2", 1, this.r2Min, this.r2Max));
    result.add(new ComponentValue(this, "R3*", 1, this.r3Min, this.r3Max));
    result.add(new ComponentValue(this, "R4", 1, this.r4Min, this.r4Max));
    result.add(new ComponentValue(this, "R5", 1, this.r5Min, this.r5Max));
    result.add(new ComponentValue(this, "R6", 1, this.r6Min, this.r6Max));
    result.add(new ComponentValue(this, "R7", 1, this.r7Min, this.r7Max));
    result.add(new ComponentValue(this, "Rs", 1, this.rsEffective, this.rsEffective));
    // g1 and g2 are each computed once and reused for both the gain-bandwidth row and the summary
    // text. The values are the same ones stage1Gbw and stage2Gbw give.
    double g1 = this.stage1Gain();
    ComponentValue u1 = new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA));
    if (!detailed)
      u1.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(product(g1, this.freq, 100)));
    result.add(u1);
    double g2 = this.stage2Gain();
    ComponentValue u2 = new ComponentValue(this, "U2", 47, TheApp.getStringById(R.string.LblOA));
    if (!detailed)
      u2.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(product(g2, this.freq, 100)));
    result.add(u2);
    // summary rows
    double gt = this.feedbackGain();
    double gdb = UnitFormatter.ratioToDb20(gt);
    String str = TheApp.formatString(R.string.AmpSchGain2, UnitFormatter.formatNumber(gt), UnitFormatter.formatDb(gdb));
    result.add(new ComponentValue(this, "G", -49, str));
    gdb = UnitFormatter.ratioToDb20(g1);
    str = TheApp.formatString(R.string.DrvSchGainFirst2, UnitFormatter.formatNumber(g1), UnitFormatter.formatDb(gdb));
    result.add(new ComponentValue(this, "G1", -49, str));
    gdb = UnitFormatter.ratioToDb20(g2);
    str = TheApp.formatString(R.string.DrvSchGainSecond2, UnitFormatter.formatNumber(g2), UnitFormatter.formatDb(gdb));
    result.add(new ComponentValue(this, "G2", -49, str));
    return result;
  }

  @Override
  public final float[][] getCurve()
  {
    // A fixed set of arrays is returned, whatever the part values.
    return new float[][] {{1, 1}, {1}, {1, 1}};
  }

  // display strings

  /** @return secondary calculated parameters */
  @Override
  public final ArrayList getSecondaryItems(boolean advanced)
  {
    ArrayList result = new ArrayList();
    // The gain line uses the same 1 + R4/R2 ratio as the G summary row.
    double ft = this.feedbackGain();
    String gain = TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(ft), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(ft)));
    result.add(new InfoRow(TheApp.getStringById(R.string.SchGain), gain));
    if (!advanced)
    {
      String gbw = UnitFormatter.formatHertz(product(this.stage1Gain(), this.freq, 100));
      result.add(new InfoRow("U1 " + TheApp.getStringById(R.string.AmpGBW), gbw));
      gbw = UnitFormatter.formatHertz(product(this.stage2Gain(), this.freq, 100));
      result.add(new InfoRow("U2 " + TheApp.getStringById(R.string.AmpGBW), gbw));
    }
    return(result);
  }

  /** @return graphical schematic items for display */
  @Override
  public final ArrayList getDisplayItems(boolean advanced)
  {
    return(buildLayout());
  }

  /** @return the gain tune option, or null for a target gain of 1 or less */
  @Override
  public final TuneOption[] getNodes()
  {
    // For a target of 1 or less, evaluate would make R4 = (gain - 1)·R2 zero or negative, so no
    // gain option is offered.
    if (this.gain <= 1)
      return null;
    String lbl = TheApp.getStringById(R.string.TuneLblGain);
    String tgt = TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatNumber(this.gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(this.gain)));
    // The current rounded R2 is shown as the starting value of the option.
    String str = UnitFormatter.formatResistance(this.r2Max);
    String[] choices = new String[] {"R2", "R4", TheApp.getStringById(R.string.TuneHdrDev)};
    TuneOption[] result = new TuneOption[1];
    result[0] = new TuneOption(R.string.TuneLblGain, lbl, tgt, "R2", str, ResistanceUnit.values(), choices);
    return result;
  }

  /** sets default part values */
  @Override
  public final void computeTable(double[] vector, double[] buf1, double[] buf2)
  {
    // R1* is set to 0 and R3* to -1. Unless rounding changes these, stage1Gain takes its fallback
    // branch and updateRsEffective leaves R3* out.
    this.r1Max = 0;
    this.r1Min = 0;
    this.r3Max = -1;
    this.r3Min = -1;
    // R4 = (gain - 1)·R2 gives 1 + R4/R2 = gain: R2 = 2550 and R4 = 10200 for the default 5.
    // Stage 2 takes √gain (about 2.24 with R6 = 8250 and R7 = 10200), or gain/GU1 when a minimum
    // stage 1 gain is given; R5 = R6 || R7.
    this.r2Min = 2550;
    // With the default gain of 5, this gives 4·2550 = 10200.
    this.r4Min = this.evaluate(this.r2Min);
    this.r6Min = 8250;
    // Example with GU1 = 2 and a gain of 5: R7 = (2.5 - 1)·8250 = 12375. With no GU1 the split is
    // √5 - 1 ≈ 1.236, so R7 is about 10198 before rounding.
    this.r7Min = ((this.minGainU1 > 0 ? this.gain / this.minGainU1 : Math.sqrt(this.gain)) - 1) * this.r6Min;
    // With the unrounded default R7 of about 10198, R5 is 8250·10198/18448, about 4560.
    this.r5Min = this.r6Min * this.r7Min / (this.r6Min + this.r7Min);
    // Rounding must come before Rs is computed, because updateRsEffective reads only the scaled
    // values.
    this.computeResponse(vector, buf1, buf2);
    this.updateRsEffective();
  }

  /** derives the scaled resistor values from the base values */
  @Override
  public final void computeResponse(double[] vector, double[] reference, double[] curve)
  {
    // Every scaled value is the base value rounded with the first array. Running this again after
    // solve rounds the R2 and R4 that solve stored unrounded.
    this.r1Max = Solver.roundToSeries(this.r1Min, vector);
    this.r2Max = Solver.roundToSeries(this.r2Min, vector);
    this.r3Max = Solver.roundToSeries(this.r3Min, vector);
    this.r4Max = Solver.roundToSeries(this.r4Min, vector);
    this.r5Max = Solver.roundToSeries(this.r5Min, vector);
    this.r6Max = Solver.roundToSeries(this.r6Min, vector);
    this.r7Max = Solver.roundToSeries(this.r7Min, vector);
  }

  @Override
  public final void calculate(DataMap input) throws AnalysisException
  {
    // Gain must be present. A missing Freq falls back to 100e3 and a missing GU1 to 0, and 0 makes
    // computeTable split the gain by square root.
    this.gain = input.getDouble("Gain");
    this.freq = input.getDoubleOr("Freq", 100e3);
    this.minGainU1 = input.getDoubleOr("GU1", 0);
  }

  @Override
  public final void restoreState(HashMap context, Object bundlekey, Object value)
  {
    // update dB equivalents
    if (bundlekey.equals("Gain"))
    {
      // A positive gain sets GainDb and returns early, which skips the blanking below. A gain of
      // zero or less, or text that does not parse, leaves GainDb empty. For example, 5 gives about
      // 13.98.
      try
      {
        double gain = UnitFormatter.parseValue(value.toString());
        if (gain > 0)
        {
          context.put("GainDb", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(gain)));
          return;
        }
      }
      catch (NumberFormatException ignored) {}
      context.put("GainDb", "");
    }
    else if (bundlekey.equals("GainDb"))
      try
      {
        // A dB entry is turned back into a ratio, so 6.0206 gives about 2. Text that does not
        // parse clears Gain.
        context.put("Gain", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(UnitFormatter.parseValue(value.toString()))));
      }
      catch (NumberFormatException ex) { context.put("Gain", ""); }
    else if (bundlekey.equals("GU1"))
    {
      // This follows the same rule as the Gain branch, applied to the minimum first-stage gain and
      // its dB twin. Keys other than the four gain fields are ignored.
      try
      {
        double gain = UnitFormatter.parseValue(value.toString());
        if (gain > 0)
        {
          context.put("GU1Db", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(gain)));
          return;
        }
      }
      catch (NumberFormatException ignored) {}
      context.put("GU1Db", "");
    }
    else if (bundlekey.equals("GU1Db"))
      try
      {
        context.put("GU1", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(UnitFormatter.parseValue(value.toString()))));
      }
      catch (NumberFormatException ex) { context.put("GU1", ""); }
  }

  @Override
  public final double evaluate(double input)
  {
    // R4 is sized from R2 so that 1 + R4/R2 equals the target gain.
    return (this.gain - 1) * input;
  }

  @Override
  public final double getDeviation(double measured, double ideal)
  {
    // When measured / ideal is the R4/R2 ratio, adding 1 gives the achieved gain, and dividing by
    // the target and subtracting 1 gives the relative error. For example, 10000/2550 ≈ 3.922,
    // giving 4.922/5 - 1 ≈ -1.6%.
    return (measured / ideal + 1) / this.gain - 1;
  }

  @Override
  public final void analyze(int target, double value, double[] vector, double[] buf1, double[] buf2, Network.Listener callback)
  {
    // For the gain option, the inherited helper is given a span from value to ten times value,
    // formatted as resistances. Other targets add no rows.
    if (target == R.string.TuneLblGain)
      addTransferRows(callback, this, value, value * 10, UnitFormatter::formatResistance, vector);
  }
}
