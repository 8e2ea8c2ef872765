/*
 * Sizes the resistors around an op-amp stage (R1 to R4 and an output resistor Ro) for a target
 * gain, output resistance Rout and feedback resistor Rfb. calculate reads and checks the inputs,
 * computeTable derives ideal values, and computeResponse snaps them to the given series, so
 * calculate must run before computeTable. getPrimaryItems, getSecondaryItems and findNode then
 * report the snapped values with the derived gain, output and input resistance and bandwidth,
 * filling the parts named by schematicParts. getNodes, analyze and solve form a tuning path:
 * analyze sweeps Ro and R2 into rows, and solve applies the chosen Ro and R2.
 */
package app.circuit.amp;

import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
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
import calc2.TuneOption;
import calc2.UnitFormatter;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

final class InvertingAmp extends CircuitComponent implements Network, Serializable {
  /**
   * Ideal values are the unrounded results of computeTable or solve, and actual values are the
   * same resistors snapped to the series; -1 marks a value not yet computed.
   */
  private double r1Ideal = -1D;
  private double r2Ideal = -1D;
  private double r3Ideal = -1D;
  private double r4Ideal = -1D;
  private double roIdeal = -1D;
  private double r1Actual = -1D;
  private double r2Actual = -1D;
  private double r3Actual = -1D;
  private double r4Actual = -1D;
  private double roActual = -1D;
  private double gain = 0D;
  /**
   * The initial rout and freq match the defaults registered in the constructor ("50" and "100k").
   */
  private double rout = 50D;
  private double ro = 0D;
  private double rfb = 0D;
  private double freq = 100.0e3;

  InvertingAmp(int index) {
    super(DriverType.InvActTermDriver, index);
    final AbstractMap ctx = getContext();
    ctx.put("Gain", new Message(3, R.string.AmpInGain, "0.5", 0.001, 1.0e6));
    // The default -6.021 dB is 20·log10(0.5), matching the Gain default of 0.5, and restoreState
    // keeps the two fields in step.
    ctx.put("GainDb", new Message(3, R.string.AmpInGainDb, "-6.021", -60.0, 120.0));
    ctx.put("Rout", new Message(3, R.string.DrvInRout, "50", 0.001, 1.0e3));
    // The Ro field defaults to the Auto text; calculate then reads Ro as 0.0, which makes
    // computeTable pick 0.3·Rout and getNodes offer tuning.
    ctx.put("Ro", new Message(3, R.string.DrvInRo,
        TheApp.getStringById(R.string.WzdInAuto), 0.0, 1.0e3));
    ctx.put("Rfb", new Message(3, R.string.DrvInRfb, "6000", 1.0, 100.0e3));
    ctx.put("Freq", new Message(3, R.string.AmpInFreq, "100k", 1.0, 10.0e6));
  }

  /**
   * With R1 23210, R2 7150, R3 21500, R4 19140, Ro 15.4 and Rout 50, this gives 7150 / (23210 *
   * (0.616 + 0.00038)) ≈ 0.50.
   */
  private double loopGain() {
    return r2Actual / (r1Actual * ((roActual + roActual) / rout + roActual / (r3Actual + r4Actual)));
  }

  /**
   * Using the javadoc values, 7150·40640 / (23210·19155.4 − 7150·21500) ≈ 290.6e6 / 290.9e6 ≈
   * 0.999. Callers halve this to ≈ 0.4995. The result is negative when R1·(Ro+R4) < R2·R3, which
   * callers report as having no solution.
   */
  private double gainWithFeedback() {
    return (r2Actual * (r4Actual + r3Actual)) / (r1Actual * (roActual + r4Actual) - r2Actual * r3Actual);
  }

  /**
   * Builds a fixed layout that does not depend on state. The part names U1, R1 to R4 and Ro, and
   * the labels G, Rout, R1R2 and R3R4, are the names findNode and getPrimaryItems fill with
   * values.
   */
  static ArrayList schematicParts() {
    final ArrayList result = new ArrayList();
    result.add(new Component(200.0f, 125.0f, SchematicElement.OPAMP, "U1", 40.0f, -10.0f, 40.0f, -100.0f));
    result.add(new Component(75.0f, 150.0f, SchematicElement.RESISTOR, "R1", 0.0f, 20.0f, 0.0f, -35.0f));
    result.add(new Component(275.0f, 150.0f, SchematicElement.RESISTOR, "R2", 0.0f, 20.0f, 0.0f, -35.0f));
    result.add(new Component(375.0f, 150.0f, SchematicElement.RESISTOR, "Ro", 0.0f, 20.0f, 0.0f, -35.0f));
    result.add(new Component(75.0f, 0.0f, SchematicElement.RESISTOR, "R3", 0.0f, 20.0f, 0.0f, -35.0f));
    result.add(new Component(375.0f, 0.0f, SchematicElement.RESISTOR, "R4", 0.0f, 20.0f, 0.0f, -35.0f));
    result.add(new Component(50.0f, 0.0f, SchematicElement.GROUND));
    result.add(new Polyline(new float[]{0.0f, 50.0f}, new float[]{150.0f, 150.0f}));
    result.add(new Polyline(new float[]{150.0f, 150.0f, 250.0f}, new float[]{100.0f, 150.0f, 150.0f}));
    result.add(new Polyline(new float[]{150.0f, 150.0f, 350.0f}, new float[]{50.0f, 0.0f, 0.0f}));
    result.add(new Polyline(new float[]{350.0f, 350.0f}, new float[]{75.0f, 150.0f}));
    result.add(new Polyline(new float[]{450.0f, 450.0f, 500.0f}, new float[]{0.0f, 150.0f, 150.0f}));
    result.add(new Junction(150.0f, 150.0f));
    result.add(new Junction(150.0f, 0.0f));
    result.add(new Junction(350.0f, 150.0f));
    result.add(new Junction(450.0f, 150.0f));
    result.add(new TextLabel("G", 75.0f, -75.0f));
    result.add(new TextLabel("Rout", 75.0f, -100.0f));
    result.add(new TextLabel("R1R2", 0.0f, 80.0f));
    result.add(new TextLabel("R3R4", 0.0f, 55.0f));
    return result;
  }

  private double openLoopBandwidth() {
    // product is inherited, and here it combines the target gain, the frequency and a constant
    // 200.
    return product(gain, freq, 200.0);
  }

  private double parallelR1R2() {
    // Plain two-resistor parallel value; for example, 23210·7150/30360 ≈ 5466 ohms.
    return (r1Actual * r2Actual) / (r1Actual + r2Actual);
  }

  // Formats the gain and its dB value for the schematic label.
  private String gainSummary(boolean withFeedback) {
    // Both this method and getSecondaryItems halve gainWithFeedback. getPrimaryItems passes
    // defaultsOnly as withFeedback.
    final double g = withFeedback ? 0.5 * gainWithFeedback() : loopGain();
    // A negative gain comes from a negative denominator in gainWithFeedback, so the label shows
    // no-solution text instead of a number.
    if (g < 0.0) {
      return TheApp.getStringById(R.string.SchNoSolution);
    }
    return TheApp.formatString(R.string.DrvSchGain2, UnitFormatter.formatNumber(g), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(g)));
  }

  private double parallelR3R4() {
    // For example, 21500·19140/40640 ≈ 10126 ohms.
    return (r3Actual * r4Actual) / (r3Actual + r4Actual);
  }

  /**
   * Example with R1 23210, R2 7150, R3 21500, R4 19140: 23210 - 7150*21500/19155.4 ≈ 15185 ohms.
   */
  private double minInputResistance() {
    return r1Actual - (r2Actual * r3Actual) / (roActual + r4Actual);
  }

  private double outputResistance() {
    // With the javadoc values, d = 1 − 1.30806/1.89023 + 0.00038 ≈ 0.3084, so the result is
    // 15.4/0.3084 ≈ 49.9 ohms, close to the Rout target of 50. When d ≤ 0, Ro itself is returned,
    // which avoids a division by zero or a negative result.
    final double d = 1.0 - (1.0 + r2Actual / r1Actual) / (1.0 + r4Actual / r3Actual) + roActual / (r3Actual + r4Actual);
    if (d <= 0.0) {
      return roActual;
    }
    return roActual / d;
  }

  @Override
  public final void solve(int param, String[] roots, double[] decade, double[] decade2, double[] toleranceBase) throws AnalysisException {
    // Only the gain and output-impedance tuning option offered by getNodes is handled; any other
    // id leaves the state unchanged.
    if (param == R.string.TuneLblGainOutImp) {
      try {
        roIdeal = roActual = UnitFormatter.parseValue(roots[0]);
        r2Ideal = r2Actual = UnitFormatter.parseValue(roots[1]);
        // R1 comes from the gain target: with Ro 15.4, Rout 50, gain 0.5 and R2 7150 it is
        // 7150/(0.616·0.5) ≈ 23214, and R3 is set equal to it.
        r1Ideal = r2Actual / ((2.0 * roActual / rout) * gain);
        r3Ideal = r1Ideal;
        r1Actual = Solver.roundToSeries(r1Ideal, decade);
        r3Actual = r1Actual;
        // R4 is computed from the already snapped R1, so it matches the resistor that is actually
        // placed. With the numbers above and R1 = 23210, R4 ≈ (1.30806/0.692 − 1)·23210 ≈ 20663.
        // Ro must stay below Rout to keep the denominator positive.
        r4Ideal = ((1.0 + r2Actual / r1Actual) / (1.0 - roActual / rout) - 1.0) * r1Actual;
        r4Actual = Solver.roundToSeries(r4Ideal, decade);
      } catch (NumberFormatException e) {
        // A malformed row value is turned into AnalysisException, so callers only need to handle
        // that one type.
        throw new AnalysisException(e.getMessage());
      }
    }
  }

  @Override
  public final ComponentValue findNode(String name, boolean defaultsOnly) {
    ComponentValue result = null;
    switch (name) {
      case "R1":
        result = new ComponentValue(this, name, 1, r1Ideal, r1Actual);
        break;
      case "R2":
        result = new ComponentValue(this, name, 1, r2Ideal, r2Actual);
        break;
      case "R3":
        result = new ComponentValue(this, name, 1, r3Ideal, r3Actual);
        break;
      case "R4":
        result = new ComponentValue(this, name, 1, r4Ideal, r4Actual);
        break;
      case "Ro":
        result = new ComponentValue(this, name, 1, roIdeal, roActual);
        break;
      case "U1": {
        result = new ComponentValue(this, name, 47, TheApp.getStringById(R.string.LblOA));
        if (!defaultsOnly) {
          result.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(openLoopBandwidth()));
        }
        break;
      }
    }
    return result;
  }

  @Override
  public final ArrayList getPrimaryItems(boolean defaultsOnly) {
    final ArrayList parts = new ArrayList();
    parts.add(new ComponentValue(this, "R1", 1, r1Ideal, r1Actual));
    parts.add(new ComponentValue(this, "R2", 1, r2Ideal, r2Actual));
    parts.add(new ComponentValue(this, "R3", 1, r3Ideal, r3Actual));
    parts.add(new ComponentValue(this, "R4", 1, r4Ideal, r4Actual));
    parts.add(new ComponentValue(this, "Ro", 1, roIdeal, roActual));
    final String power = TheApp.getStringById(R.string.LblOA);
    final ComponentValue part = new ComponentValue(this, "U1", 47, power);
    // The bandwidth row is added only when defaultsOnly is false, as in findNode.
    if (!defaultsOnly) {
      part.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(openLoopBandwidth()));
    }
    parts.add(part);
    final String text1 = gainSummary(defaultsOnly);
    parts.add(new ComponentValue(this, "G", -49, text1));
    final String text2 = TheApp.formatString(R.string.DrvSchRout1, UnitFormatter.formatResistance(outputResistance()));
    parts.add(new ComponentValue(this, "Rout", -49, text2));
    final String text3 = "R1 || R2 = " + UnitFormatter.formatResistance(parallelR1R2());
    parts.add(new ComponentValue(this, "R1R2", -49, text3));
    final String text4 = "R3 || R4 = " + UnitFormatter.formatResistance(parallelR3R4());
    parts.add(new ComponentValue(this, "R3R4", -49, text4));
    return parts;
  }

  @Override
  public final float[][] getCurve() {
    // Returns the same constant arrays on every call, whatever the circuit values are.
    final float[][] ret = new float[4][];
    ret[0] = new float[]{1.0f, 1.0f};
    ret[1] = new float[]{1.0f, 1.0f};
    ret[2] = new float[]{1.0f};
    ret[3] = new float[]{1.0f};
    return ret;
  }

  @Override
  public final ArrayList getSecondaryItems(boolean defaultsOnly) {
    // The capacity of 4 matches the largest branch, which adds four rows.
    final ArrayList result = new ArrayList(4);
    double g;
    // The defaultsOnly branch uses half the feedback gain and returns an empty list when that gain
    // is negative. The other branch uses loopGain with no sign check and adds a bandwidth row.
    if (defaultsOnly) {
      g = 0.5 * gainWithFeedback();
      if (g < 0.0) {
        return result;
      }
      final String title = TheApp.getStringById(R.string.SchGain);
      final String info = TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(g), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(g)));
      result.add(new InfoRow(title, info));
      final String title2 = TheApp.getStringById(R.string.DrvRout);
      final String info2 = UnitFormatter.formatResistance(outputResistance());
      result.add(new InfoRow(title2, info2));
      final String title3 = TheApp.getStringById(R.string.DrvRinMin);
      final String info3 = UnitFormatter.formatOhms(minInputResistance());
      result.add(new InfoRow(title3, info3));
    } else {
      g = loopGain();
      final String title4 = TheApp.getStringById(R.string.SchGain);
      final String info4 = TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(g), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(g)));
      result.add(new InfoRow(title4, info4));
      final String title5 = TheApp.getStringById(R.string.DrvRout);
      final String info5 = UnitFormatter.formatResistance(outputResistance());
      result.add(new InfoRow(title5, info5));
      final String title6 = TheApp.getStringById(R.string.DrvRinMin);
      final String info6 = UnitFormatter.formatOhms(minInputResistance());
      result.add(new InfoRow(title6, info6));
      final String title7 = TheApp.getStringById(R.string.AmpGBW);
      final String info7 = UnitFormatter.formatHertz(openLoopBandwidth());
      result.add(new InfoRow(title7, info7));
    }
    return result;
  }

  @Override
  public final ArrayList getDisplayItems(boolean defaultsOnly) {
    return schematicParts();
  }

  @Override
  public final void computeTable(double[] decade, double[] values, double[] decade2) {
    // Ro is the entered one, or 0.3 * Rout when it is Auto; R2 is Rfb. R1 (= R3) sets the gain
    // and R4 the output resistance, from the snapped values as in solve.
    roIdeal = ro > 0.0 ? ro : 0.3 * rout;
    // For example, with Auto Ro and Rout 50, roIdeal is 15 and R2 is the entered Rfb, 6000 by
    // default, before rounding.
    r2Ideal = rfb;
    final double roSnapped = Solver.roundToSeries(roIdeal, decade);
    r1Ideal = Solver.roundToSeries(r2Ideal, decade) / ((2.0 * roSnapped / rout) * gain);
    r3Ideal = r1Ideal;
    final double r1Snapped = Solver.roundToSeries(r1Ideal, decade);
    r4Ideal = ((1.0 + Solver.roundToSeries(r2Ideal, decade) / r1Snapped) / (1.0 - roSnapped / rout) - 1.0) * r1Snapped;
    // computeResponse must come last so that every actual value, including R2 and Ro, is snapped
    // from the ideals set here.
    computeResponse(decade, values, decade2);
  }

  @Override
  public final void computeResponse(double[] decade, double[] values, double[] decade2) {
    // This overwrites any actual values set by solve, so a tuned result holds only until the next
    // call.
    r1Actual = Solver.roundToSeries(r1Ideal, decade);
    r2Actual = Solver.roundToSeries(r2Ideal, decade);
    r3Actual = Solver.roundToSeries(r3Ideal, decade);
    r4Actual = Solver.roundToSeries(r4Ideal, decade);
    roActual = Solver.roundToSeries(roIdeal, decade);
  }

  @Override
  public final void calculate(DataMap nameToValue) throws AnalysisException {
    // gain and rout are stored before the Ro check, so they stay updated even when the method
    // throws.
    gain = nameToValue.getDouble("Gain");
    rout = nameToValue.getDouble("Rout");
    ro = nameToValue.getDoubleOr("Ro", 0.0);
    // Rejecting Ro ≥ Rout keeps the term 1 − Ro/Rout used for R4 positive.
    if (ro >= rout) {
      final String text = TheApp.formatString(R.string.DrvExRoMustLessThan1, UnitFormatter.formatResistance(rout));
      throw new AnalysisException(text);
    }
    rfb = nameToValue.getDouble("Rfb");
    freq = nameToValue.getDoubleOr("Freq", 100.0e3);
  }

  @Override
  public final void restoreState(HashMap original, Object editedKey, Object editedValue) {
    // editedKey must not be null. Keys other than Gain and GainDb are ignored.
    if (editedKey.equals("Gain")) {
      try {
        final double g = UnitFormatter.parseValue(editedValue.toString());
        // A gain of zero or below has no dB value, so it falls through to clearing GainDb, as an
        // unparsable value does. For example, Gain 0.5 gives a GainDb of -6.021.
        if (g > 0.0) {
          original.put("GainDb", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(g)));
          return;
        }
      }
      catch (NumberFormatException e) {
      }
      original.put("GainDb", "");
      return;
    }
    if (editedKey.equals("GainDb")) {
      try {
        final double gdb = UnitFormatter.parseValue(editedValue.toString());
        // Any parsable dB value converts to a positive ratio, so only parse failures clear Gain.
        original.put("Gain", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(gdb)));
      }
      catch (NumberFormatException e) {
        original.put("Gain", "");
      }
    }
  }

  @Override
  public final TuneOption[] getNodes() {
    // Tuning is offered only when Ro is Auto (read as 0). An entered Ro returns null, meaning no
    // options.
    if (ro > 0.0) {
      return null;
    }
    final String ttl = TheApp.getStringById(R.string.TuneLblGainOutImp);
    final String text = TheApp.formatString(R.string.TuneTgtGainRout3, UnitFormatter.formatNumber(gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)), UnitFormatter.formatResistance(rout));
    final String def = UnitFormatter.formatResistance(roActual);
    final ResistanceUnit[] units = ResistanceUnit.values();
    // These four headers name the four columns of each row that analyze sends: Ro, R2, gain and
    // output resistance.
    final String[] nodes = new String[4];
    nodes[0] = "Ro";
    nodes[1] = "R2";
    nodes[2] = TheApp.getStringById(R.string.TuneHdrGain);
    nodes[3] = TheApp.getStringById(R.string.TuneHdrRo);
    return new TuneOption[]{new TuneOption(R.string.TuneLblGainOutImp, ttl, text, "Ro", def, units, nodes)};
  }

  // Sweeps Ro and R2, derives R1 (= R3) and R4 for each pair and reports the resulting gain and output resistance.
  @Override
  public final void analyze(int id, double center, double[] decade, double[] decade2, double[] decade3, Network.Listener out) {
    if (id != R.string.TuneLblGainOutImp) {
      return;
    }
    final double[] r1s = new double[2];
    // Within each Ro step, R2 runs from 0.8·Rfb up to the first series value at or above 1.2·Rfb,
    // because the inner loop checks its condition after each pass.
    final Solver.FreqIterator rfbIt = Solver.iterate(rfb * 0.8, decade);
    final double end = rfb * 1.2;
    // This caps Ro at twice the centre value and at 0.9·Rout, keeping 1 − Ro/Rout ≥ 0.1. For
    // example, with centre 15 and Rout 50, Ro goes up to 30.
    final double maxRo = Math.min(center + center, rout * 0.9);
    Solver.FreqIterator it3 = Solver.iterate(center, decade);
    for (double ro = it3.next(); ro <= maxRo && out.isDone(); ro = it3.next()) {
      final double roRatio = ro / rout;
      double r2;
      do {
        r2 = rfbIt.next();
        // R1 is the series value nearest its ideal, as solve rounds it, so r1s holds that one
        // value and the row applies as it shows.
        int i = Solver.findBracket(Solver.roundToSeries(r2 / ((roRatio + roRatio) * gain), decade), decade, r1s);
        // Visits the filled r1s entries from index i−1 down to 0, running at least once.
        do {
          i--;
          final double r1 = r1s[i];
          final double ratio = r2 / r1 + 1.0;
          // R4 uses the same formula as solve, with R3 = R1.
          final double r4 = Solver.roundToSeries((ratio / (1.0 - roRatio) - 1.0) * r1, decade);
          final double roTerm = (ro + ro) / rout;
          final double divTerm = ro / (r1 + r4);
          // The gain column is the loopGain expression and the last column is the outputResistance
          // expression, both with R3 = R1. The output-resistance column has no fallback for a
          // non-positive denominator.
          final String[] res = {
              UnitFormatter.formatResistance(ro), UnitFormatter.formatResistance(r2),
              UnitFormatter.formatNumber(r2 / ((roTerm + divTerm) * r1)),
              UnitFormatter.formatResistance(ro / (1.0 - ratio / (r4 / r1 + 1.0) + divTerm))
          };
          out.onResult(res);
        } while (i > 0);
      } while (r2 < end);
      // Restarts the R2 sweep for the next Ro value.
      rfbIt.reset();
    }
  }
}
