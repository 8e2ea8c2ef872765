/*
 * Designs and analyzes a two-pole lowpass in which series R1 and L1 feed C1 in parallel with R2.
 * Its transfer is g/(1 + a1·s + a2·s²), with g = R2/(R1 + R2), a1 = (L1 + C1·R1·R2)/(R1 + R2) and
 * a2 = g·L1·C1. calculate stores the target gain, prewarped corner, Q and High L/Low L choice.
 * computeTable, solve and applyValue turn these targets into ideal nominal part values, and
 * computeResponse snaps them to the resistor, capacitor and inductor series. The readouts, curves
 * and tuning scans are computed from the snapped values.
 */
package filter;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.CapacitanceUnit;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InductanceUnit;
import calc2.InfoRow;
import calc2.Message;
import calc2.Network;
import calc2.ResistanceUnit;
import calc2.Solver;
import calc2.TuneOption;
import calc2.TransferFunction;
import calc2.UnitFormatter;

import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import numeric.Complex;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

// Two-pole RLC lowpass stage built from R1, L1, C1 and R2.
final class LowpassRlcFilter extends FilterBase implements Network, Serializable, TransferFunction {
  /**
   * Index 0 is the High L choice and the default of the L input; calculate sets useUpperRoot only
   * when the selected L object equals this label.
   */
  private final String[] bandLabels = { TheApp.getStringById(R.string.FltInStrategyRLCHighL),
      TheApp.getStringById(R.string.FltInStrategyRLCLowL) };
  private double cornerFreq = 0.0;
  private double qFactor = 0.0;
  /**
   * Holds the target divider gain g = R2/(R1 + R2) read from Gain, or 0 when no gain was typed; 0
   * makes getNodes return null and lets computeTable choose g itself.
   */
  private double damping = 0.0;
  private double prewarpScale = 0.0;
  /**
   * True for High L: solve and analyze then use 1 + root in the L1 formula, which gives the larger
   * L1 for a given R1 + R2, and computeTable gives the smaller R1 + R2 for a given L1.
   */
  private boolean useUpperRoot = false;
  /**
   * Nominal values are the ideal results of the design formulas before snapping; -1 marks a part
   * not yet designed.
   */
  private double c1Nominal = -1.0;
  private double r1Nominal = -1.0;
  private double r2Nominal = -1.0;
  private double l1Nominal = -1.0;
  /**
   * Snapped values, set by computeResponse or by solve case 1; the gain, Q, frequency and response
   * methods read these.
   */
  private double c1 = -1.0;
  private double r1 = -1.0;
  private double r2 = -1.0;
  private double l1 = -1.0;

  /**
   * Registers the input entries; calculate reads back Gain, Freq, Q and L, and L starts on the
   * High L label.
   */
  LowpassRlcFilter(int index) {
    super(LowpassTopology.LowpassTwoPoleRLC, index);
    AbstractMap map = this.getContext();
    map.put("Gain", new Message(3, R.string.FltInGain, "", 0.001, 1.0));
    map.put("GainDb", new Message(3, R.string.FltInGainDb, "", -60.0, 60.0));
    map.put("Freq", new Message(3, R.string.FltInCornerFreq, "150000", 1.0, 1.0E9));
    map.put("Q", new Message(3, R.string.FltInQ, "0.7071", 0.5, 50.0));
    map.put("L", new Message(5, R.string.FltInStrategyRLC, this.bandLabels[0], this.bandLabels));
  }

  /**
   * Builds the schematic drawing: the four named parts, two grounds, input and output wires,
   * junction dots at the C1 and R2 nodes, and the value labels.
   */
  static ArrayList createSchematic() {
    ArrayList list = new ArrayList();
    list.add(new Component(75.0F, 150.0F, SchematicElement.RESISTOR, "R1", 0.0F, 20.0F, 0.0F, -35.0F));
    list.add(new Component(400.0F, 125.0F, SchematicElement.RESISTOR_VERTICAL, "R2", 20.0F, -30.0F, 20.0F, -50.0F));
    list.add(new Component(175.0F, 150.0F, SchematicElement.INDUCTOR, "L1", 0.0F, 20.0F, 0.0F, -30.0F));
    list.add(new Component(300.0F, 100.0F, SchematicElement.CAPACITOR_VERTICAL, "C1", 10.0F, 0.0F, 10.0F, -40.0F));
    list.add(new Component(300.0F, 50.0F, SchematicElement.GROUND));
    list.add(new Component(400.0F, 50.0F, SchematicElement.GROUND));
    list.add(new Polyline((new float[]{0.0F, 50.0F}), (new float[]{150.0F, 150.0F})));
    list.add(new Polyline((new float[]{300.0F, 300.0F, 500.0F}), (new float[]{125.0F, 150.0F, 150.0F})));
    list.add(new Junction(300.0F, 150.0F));
    list.add(new Junction(400.0F, 150.0F));
    // These names must match the "G", "F", "Q" and "F3" entries that getPrimaryItems produces.
    list.add(new TextLabel("G", 100.0F, -25.0F));
    list.add(new TextLabel("F", 100.0F, -50.0F));
    list.add(new TextLabel("Q", 100.0F, -75.0F));
    list.add(new TextLabel("F3", 100.0F, -100.0F));
    return list;
  }

  /**
   * Q of 1 + a1·s + a2·s² is √a2 / a1. Example: L1 = 22 mH, C1 = 100 pF and R1 = R2 = 10 kΩ give
   * a2 = 1.1e-12 s², a1 = 1.6e-6 s and Q ≈ 0.656.
   */
  private double qualityFactor() {
    return Math.sqrt(this.lcProduct()) / this.dampingTerm();
  }

  /**
   * Coefficient a1 of s, found by writing the output as R2 / ((R1 + sL1)(1 + sR2C1) + R2) and
   * dividing through by R1 + R2.
   */
  private double dampingTerm() {
    double inductance = this.l1;
    double capacitance = this.c1;
    double resistance1 = this.r1;
    double resistance2 = this.r2;
    return (inductance + capacitance * resistance1 * resistance2) / (resistance1 + resistance2);
  }

  // L1 * C1 scaled by the R2 / (R1 + R2) divider.
  private double lcProduct() {
    // Coefficient a2 of s²; the natural angular frequency is 1/√a2, which getQFactor turns into
    // Hz.
    double product = this.l1 * this.c1;
    double resistance2 = this.r2;
    return product * resistance2 / (this.r1 + resistance2);
  }

  /**
   * index is the tuning option number from getNodes, and first, second and third are the resistor,
   * capacitor and inductor series, in the order computeResponse takes them. Case 1 keeps the typed
   * R2 (values[0]) and R1 (values[1]) unsnapped and redesigns L1 and C1 from the target gain, Q
   * and corner. Cases 2 to 5 pass one typed part to applyValue. Parse failures become
   * AnalysisException.
   */
  @Override
  public final void solve(int index, String[] values, double[] first, double[] second, double[] third) throws AnalysisException {
    try {
      switch (index) {
        case 1:
          this.r2 = this.r2Nominal = UnitFormatter.parseValue(values[0]);
          double r1Value = UnitFormatter.parseValue(values[1]);
          this.r1Nominal = r1Value;
          this.r1 = r1Value;
          // calculate multiplied cornerFreq by prewarpScale, and the scaled value is used here as
          // in the design and the other tuning paths.
          double omega = this.cornerFreq * 6.283185307179586;
          double total = r1Value + this.r2Nominal;
          double q = this.qFactor;
          // The root is real only while (1 − damping)·4q² ≤ 1; calculate refuses any other gain
          // with the no-solution error.
          double root = Math.sqrt(1.0 - (1.0 - this.damping) * 4.0 * q * q);
          // Once C1 = 1/(g·L1·ω²), the Q target reduces to L1² − L1·(R1 + R2)/(ωQ) + (1 − g)(R1 +
          // R2)²/ω² = 0, whose two roots this expression gives. Example: Q 0.7071 and g 0.6 give
          // root ≈ 0.447, so High L uses 1.447 and Low L uses 0.553.
          this.l1Nominal = total / (2.0 * omega * q) * (this.useUpperRoot ? root + 1.0 : 1.0 - root);
          // Places the natural frequency of a2 = g·L1·C1 at ω.
          this.c1Nominal = 1.0 / (this.damping * this.l1Nominal * omega * omega);
          // Only C1 and L1 are snapped here; R1 and R2 keep their typed values.
          this.c1 = Solver.roundToSeries(this.c1Nominal, second);
          this.l1 = Solver.roundToSeries(this.l1Nominal, third);
          return;
        case 2:
          this.applyValue("L1", UnitFormatter.parseValue(values[0]), first, second, third);
          return;
        case 3:
          this.applyValue("C1", UnitFormatter.parseValue(values[0]), first, second, third);
          return;
        case 4:
          this.applyValue("R1", UnitFormatter.parseValue(values[0]), first, second, third);
          return;
        case 5:
          this.applyValue("R2", UnitFormatter.parseValue(values[0]), first, second, third);
          return;
        default:
          return;
      }
    } catch (NumberFormatException e) {
      throw new AnalysisException(e.getMessage());
    }
  }

  /**
   * For each frequency in Hz, returns the magnitude of R1 + jωL1 + R2/(1 + jωR2C1), the impedance
   * the source sees.
   */
  @Override
  public final double[] frequencyResponse(double[] freqx) {
    double sum = this.r1 + this.r2;
    double damp = this.dampingTerm();
    double lc = this.lcProduct();
    double linear = damp * sum;
    double quadratic = lc * sum;
    double numerator = this.c1 * this.r2;
    int count = freqx.length;
    double[] result = new double[count];

    for (int i = 0; i < count; i++) {
      double omega = freqx[i] * 6.283185307179586;
      // The first complex value is (R1 + jωL1)(1 + jωR2C1) + R2, written out with sum, linear and
      // quadratic; dividing by 1 + jωR2C1 leaves the series branch plus R2 in parallel with C1.
      result[i] = new Complex(sum - quadratic * omega * omega, linear * omega).divide(1.0, numerator * omega).magnitude();
    }

    return result;
  }

  /**
   * Maps a part name to its nominal and snapped values, with the same kind codes as
   * getPrimaryItems; any other name gives null.
   */
  @Override
  public final ComponentValue findNode(String name, boolean edit) {
    switch (name) {
      case "C1":
        return new ComponentValue(this, name, 4, this.c1Nominal, this.c1);
      case "L1":
        return new ComponentValue(this, name, 7, this.l1Nominal, this.l1);
      case "R1":
        return new ComponentValue(this, name, 1, this.r1Nominal, this.r1);
      case "R2":
        return new ComponentValue(this, name, 1, this.r2Nominal, this.r2);
      default:
        return null;
    }
  }

  /**
   * After the four parts come the readouts G, F, Q and F3, all from the snapped parts. G is
   * getNaturalFrequency, which returns R2/(R1 + R2), and F is getQFactor, which returns the
   * natural frequency in Hz; F3 is formed from F and Q.
   */
  @Override
  public final ArrayList getPrimaryItems(boolean view) {
    ArrayList list = new ArrayList();
    list.add(new ComponentValue(this, "C1", 4, this.c1Nominal, this.c1));
    list.add(new ComponentValue(this, "R1", 1, this.r1Nominal, this.r1));
    list.add(new ComponentValue(this, "R2", 1, this.r2Nominal, this.r2));
    list.add(new ComponentValue(this, "L1", 7, this.l1Nominal, this.l1));
    double gain = this.getNaturalFrequency();
    list.add(new ComponentValue(this, "G", -49, this.formatGainInfo(gain)));
    double freq = this.getQFactor();
    list.add(new ComponentValue(this, "F", -49, this.formatCutoffFreq(freq)));
    double q = this.qualityFactor();
    list.add(new ComponentValue(this, "Q", -49, this.formatQ(q)));
    list.add(new ComponentValue(this, "F3", -49, this.formatUpperFreq3dB(freq, q)));
    return list;
  }

  /**
   * Returns fixed arrays that do not depend on the part values.
   */
  @Override
  public final float[][] getCurve() {
    return new float[][] { { 1.0F, 1.0F }, { 1.0F }, { 1.0F }, { 1.0F } };
  }

  /**
   * Rows are built from the snapped parts in a fixed order: gain as a ratio and in dB, natural
   * frequency, −3 dB frequency as halfPowerFactor(q) times that frequency, and Q, followed by the
   * rows that depend on Q.
   */
  @Override
  public final ArrayList getSecondaryItems(boolean view) {
    ArrayList list = new ArrayList();
    double gain = this.getNaturalFrequency();
    String label = TheApp.getStringById(R.string.SchGain);
    String value = TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(gain),
        UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)));
    list.add(new InfoRow(label, value));
    double freq = this.getQFactor();
    label = TheApp.getStringById(R.string.FltCutoffFreq);
    value = UnitFormatter.formatHertz(freq);
    list.add(new InfoRow(label, value));
    double q = this.qualityFactor();
    label = TheApp.getStringById(R.string.FltFreq3dB);
    value = UnitFormatter.formatHertz(FilterBase.halfPowerFactor(q) * freq);
    list.add(new InfoRow(label, value));
    label = TheApp.getStringById(R.string.FltQ);
    value = UnitFormatter.formatNumber(q);
    list.add(new InfoRow(label, value));
    // The overshoot row appears only for Q above 0.5. The beta, peak-gain and peak-frequency rows
    // also require Q above INV_SQRT2.
    if (q > 0.5) {
      if (q > FilterBase.INV_SQRT2) {
        double beta = FilterBase.dampingToQ(q);
        label = TheApp.getStringById(R.string.FltBeta);
        value = TheApp.formatString(R.string.SchVal2, UnitFormatter.formatNumber(beta),
            UnitFormatter.formatDb(UnitFormatter.ratioToDb20(beta)));
        list.add(new InfoRow(label, value));
        // Peak gain is the passband gain times beta, so a gain of 0.5 with beta 1.2 shows 0.6.
        double peakGain = beta * gain;
        label = TheApp.getStringById(R.string.FltGainBeta);
        value = TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(peakGain),
            UnitFormatter.formatDb(UnitFormatter.ratioToDb20(peakGain)));
        list.add(new InfoRow(label, value));
        label = TheApp.getStringById(R.string.FltPeakFreq);
        value = UnitFormatter.formatHertz(freq * FilterBase.qFromPeak(q));
        list.add(new InfoRow(label, value));
      }

      // Overshoot comes last, after the peak rows when those appear.
      label = TheApp.getStringById(R.string.FltOvershoot);
      value = UnitFormatter.formatPercent(FilterBase.peakFrequencyGain(q));
      list.add(new InfoRow(label, value));
    }

    return list;
  }

  /**
   * Returns the DC gain R2/(R1 + R2) of the snapped resistors, used as the passband gain G.
   * Example: R1 = 12.4 kΩ and R2 = 13 kΩ give 0.512.
   */
  @Override
  final double getNaturalFrequency() {
    double resistance2 = this.r2;
    return resistance2 / (this.r1 + resistance2);
  }

  /**
   * Builds a new drawing on each call.
   */
  @Override
  public final ArrayList getDisplayItems(boolean view) {
    return createSchematic();
  }

  /**
   * Returns 1/(2π√a2), the natural frequency in Hz. Example: a2 = 1.1e-12 s² gives about 151.7
   * kHz.
   */
  @Override
  final double getQFactor() {
    return 1.0 / (Math.sqrt(this.lcProduct()) * 6.283185307179586);
  }

  @Override
  public void computeTable(double[] resistances, double[] capacitances, double[] inductances) {
    // C1 is the series value at or below 1/(ω·10 kΩ). With a gain g, L1·C1·g = 1/ω². Without
    // one, L1 is the largest (High L) or smallest (Low L) series value that keeps g = 1/(ω²·L1·C1)
    // between 1 - 1/(4Q²) and 1. R1 + R2 then follows from the L1 formula of solve and is split
    // as g : 1 - g. 150 kHz and Q 0.7071 give C1 = 100 pF, L1 = 22 mH, R1 = 12.4 kΩ, R2 = 13 kΩ.
    double omega = this.cornerFreq * 6.283185307179586;
    // Choosing C1 this way keeps 1/(ωC1) at or above 10 kΩ.
    this.c1Nominal = Solver.nearestSeriesValueBelow(1.0 / (omega * 1.0E4), capacitances);
    // Equals g·L1 for the wanted frequency, since g·L1·C1 = 1/ω².
    double lcTarget = 1.0 / (omega * omega * this.c1Nominal);
    double gain = this.damping;
    if (gain > 0.0) {
      this.l1Nominal = lcTarget / gain;
    } else {
      // For Q of 0.5 or below, the bound 1 − 1/(4Q²) is 0 or less, so the 0.001 floor keeps
      // lcTarget / gainMin positive and finite; Q 0.7071 gives a bound of 0.5.
      double gainMin = Math.max(1.0 - 1.0 / (4.0 * this.qFactor * this.qFactor), 1.0E-3);
      this.l1Nominal = this.useUpperRoot ? Solver.nearestSeriesValueBelow(lcTarget / gainMin, inductances)
          : Solver.roundUpToSeries(lcTarget, inductances);
      // g comes from the chosen series L1, so g·L1·C1 = 1/ω² holds exactly for the nominal values;
      // damping stays 0, so no tuning is offered afterwards.
      gain = lcTarget / this.l1Nominal;
    }
    double root = Math.sqrt(1.0 - (1.0 - gain) * 4.0 * this.qFactor * this.qFactor);
    double total = this.l1Nominal * 2.0 * omega * this.qFactor / (this.useUpperRoot ? root + 1.0 : 1.0 - root);
    this.r2Nominal = gain * total;
    this.r1Nominal = total - this.r2Nominal;
    // Ends by snapping all four nominal values.
    this.computeResponse(resistances, capacitances, inductances);
  }

  /**
   * Snaps each nominal value into the field the readouts use: val1 is the resistor series for R1
   * and R2, cap is the series for C1 and ind is the series for L1.
   */
  @Override
  public final void computeResponse(double[] val1, double[] cap, double[] ind) {
    this.c1 = Solver.roundToSeries(this.c1Nominal, cap);
    this.r1 = Solver.roundToSeries(this.r1Nominal, val1);
    this.r2 = Solver.roundToSeries(this.r2Nominal, val1);
    this.l1 = Solver.roundToSeries(this.l1Nominal, ind);
  }

  /**
   * The design and tuning methods read the fields set here.
   */
  @Override
  public final void calculate(DataMap ctx) throws AnalysisException {
    // An empty gain gives 0: the design then picks the divider itself and offers no tuning.
    this.damping = ctx.getDoubleOr("Gain", 0.0);
    this.cornerFreq = ctx.getDouble("Freq");
    this.qFactor = ctx.getDouble("Q");
    // The scale must be read before cornerFreq is multiplied, because solve and analyze work from
    // the scaled value.
    this.prewarpScale = FreqScale.factor(this.qFactor);
    this.cornerFreq *= this.prewarpScale;
    // Any other selection, including a missing one, selects Low L.
    this.useUpperRoot = this.bandLabels[0].equals(ctx.getObject("L"));
    // A typed gain below 1 - 1/(4Q²) leaves the Q equation of solve without a real root, and the
    // Low L root needs a gain below 1 (at 1, R1 + R2 is infinite).
    if (this.damping > 0.0 && ((1.0 - this.damping) * 4.0 * this.qFactor * this.qFactor > 1.0
        || !this.useUpperRoot && this.damping >= 1.0)) {
      // Example: Q 0.7071 accepts gains from 0.5 upward, and Low L also refuses gains of 1 and
      // above; Q 2 needs a gain of at least 0.9375.
      throw new AnalysisException(TheApp.getStringById(R.string.SchNoSolution));
    }
  }

  /**
   * Given R2 as u, returns the R1 that sets R2/(R1 + R2) to the target g, which is u·(1 − g)/g.
   * Example: g 0.6 and R2 = 12 kΩ give R1 = 8 kΩ.
   */
  @Override
  public final double evaluate(double u) {
    return u / this.damping - u;
  }

  /**
   * Relative error of the divider val2/(val1 + val2) against g, with val1 in the place of R1.
   * Example: g 0.5, val1 = 10 kΩ and val2 = 12 kΩ give (0.5455 − 0.5)/0.5 ≈ +0.091.
   */
  @Override
  public double getDeviation(double val1, double val2) {
    double target = this.damping;
    return (val2 / (val1 + val2) - target) / target;
  }

  /**
   * Offers five options numbered 1 to 5, the numbers solve and analyze switch on: the gain set by
   * R2 and R1, then Q and corner tuned by L1, C1, R1 or R2, each starting from that part's snapped
   * value. Without a target gain it returns null, because every option depends on g.
   */
  @Override
  public final TuneOption[] getNodes() {
    if (this.damping <= 0.0) {
      return null;
    }
    String target = TheApp.formatString(R.string.TuneTgtQF3db2, UnitFormatter.formatNumber(this.qFactor),
        UnitFormatter.formatHertz(this.cornerFreq));
    String gainLabel = TheApp.getStringById(R.string.TuneLblGain);
    String gainTarget = TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatNumber(this.damping),
        UnitFormatter.formatDb(UnitFormatter.ratioToDb20(this.damping)));
    String r2Text = UnitFormatter.formatResistance(this.r2);
    ResistanceUnit[] gainUnits = ResistanceUnit.values();
    String[] gainHeaders = new String[]{"R2", "R1", TheApp.getStringById(R.string.TuneHdrDev)};
    TuneOption gainOption = new TuneOption(1, gainLabel, gainTarget, "R2", r2Text, gainUnits, gainHeaders);
    String label = TheApp.getStringById(R.string.TuneLblQF);
    String l1Text = UnitFormatter.formatHenrysCompact(this.l1);
    InductanceUnit[] inductanceUnits = InductanceUnit.values();
    String[] l1Headers = new String[]{"L1", TheApp.getStringById(R.string.TuneHdrQ), TheApp.getStringById(R.string.TuneHdrF3db)};
    TuneOption l1Option = new TuneOption(2, label, target, "L1", l1Text, inductanceUnits, l1Headers);
    label = TheApp.getStringById(R.string.TuneLblQF);
    String c1Text = UnitFormatter.formatFaradsCompact(this.c1);
    CapacitanceUnit[] capacitanceUnits = CapacitanceUnit.values();
    String[] c1Headers = new String[]{"C1", TheApp.getStringById(R.string.TuneHdrQ), TheApp.getStringById(R.string.TuneHdrF3db)};
    TuneOption c1Option = new TuneOption(3, label, target, "C1", c1Text, capacitanceUnits, c1Headers);
    label = TheApp.getStringById(R.string.TuneLblQF);
    String r1Text = UnitFormatter.formatResistance(this.r1);
    ResistanceUnit[] r1Units = ResistanceUnit.values();
    String[] r1Headers = new String[]{"R1", TheApp.getStringById(R.string.TuneHdrQ), TheApp.getStringById(R.string.TuneHdrF3db)};
    TuneOption r1Option = new TuneOption(4, label, target, "R1", r1Text, r1Units, r1Headers);
    label = TheApp.getStringById(R.string.TuneLblQF);
    r2Text = UnitFormatter.formatResistance(this.r2);
    ResistanceUnit[] r2Units = ResistanceUnit.values();
    String[] r2Headers = new String[]{"R2", TheApp.getStringById(R.string.TuneHdrQ), TheApp.getStringById(R.string.TuneHdrF3db)};
    return new TuneOption[]{gainOption, l1Option, c1Option, r1Option,
        new TuneOption(5, label, target, "R2", r2Text, r2Units, r2Headers)};
  }

  /**
   * Index 1 leaves the scan from start to 10·start over the resistor series to
   * CircuitComponent.addTransferRows, with this object as the transfer function. Indexes 2 to 5
   * step through one series from start, derive and snap the other parts by the formulas of
   * applyValue, and report the Q and −3 dB frequency that the snapped set really gives.
   */
  @Override
  public final void analyze(int index, double start, double[] resistances, double[] capacitances, double[] inductances, Network.Listener lis) {
    if (index != 1) {
      double root = Math.sqrt(1.0 - (1.0 - this.damping) * 4.0 * this.qFactor * this.qFactor);
      // 1 + root for High L and 1 − root for Low L, the factor from the L1 formula of solve.
      double rootFactor = (!this.useUpperRoot ? -root : root) + 1.0;
      double omega = this.cornerFreq * 6.283185307179586;
      // The L1·C1 product that puts the natural frequency at ω for gain g.
      double lcTarget = 1.0 / (this.damping * omega * omega);
      if (index == 2) {
        // R1 + R2 per henry of L1, inverted from L1 = (R1 + R2)·rootFactor/(2ωQ).
        double ohmsPerHenry = omega * 2.0 * this.qFactor / rootFactor;
        Solver.FreqIterator values = Solver.iterate(start, inductances);
        // The condition is tested after each row, so at least one row is reported; scanning goes
        // on only while the series has values and lis.isDone() returns true.
        do {
          double inductance = values.next();
          double total = inductance * ohmsPerHenry;
          // The total is split 1 − g : g before each resistor is snapped on its own.
          double r1Value = Solver.roundToSeries(total - this.damping * total, resistances);
          double r2Value = Solver.roundToSeries(this.damping * total, resistances);
          double c1Value = Solver.roundToSeries(lcTarget / inductance, capacitances);
          // Gain, Q and frequency are recomputed from the snapped values, not taken from the
          // targets.
          double gain = r2Value / (r1Value + r2Value);
          // The same Q as qualityFactor, written as ω0 / (1/(R2·C1) + R1/L1) with ω0 =
          // 1/√(g·L1·C1).
          double q = Math.sqrt(1.0 / (gain * inductance * c1Value)) / (1.0 / (r2Value * c1Value) + r1Value / inductance);
          double freq = 1.0 / (Math.sqrt(gain * c1Value * inductance) * 6.283185307179586);
          lis.onResult(new String[] { UnitFormatter.formatHenrysCompact(inductance), UnitFormatter.formatNumber(q),
              UnitFormatter.formatHertz(freq * FilterBase.halfPowerFactor(q)) });
        } while (values.hasNext() && lis.isDone());
        return;
      }

      if (index == 3) {
        double ohmsPerHenry = omega * 2.0 * this.qFactor / rootFactor;
        Solver.FreqIterator values = Solver.iterate(start, capacitances);
        do {
          double capacitance = values.next();
          // C1 leads here: L1 is snapped from lcTarget / C1 first, and the resistors then follow
          // from L1.
          double inductance = Solver.roundToSeries(lcTarget / capacitance, inductances);
          double total = inductance * ohmsPerHenry;
          double r1Value = Solver.roundToSeries(total - this.damping * total, resistances);
          double r2Value = Solver.roundToSeries(this.damping * total, resistances);
          double gain = r2Value / (r1Value + r2Value);
          double q = Math.sqrt(1.0 / (gain * inductance * capacitance)) / (1.0 / (r2Value * capacitance) + r1Value / inductance);
          double freq = 1.0 / (Math.sqrt(gain * capacitance * inductance) * 6.283185307179586);
          lis.onResult(new String[] { UnitFormatter.formatFaradsCompact(capacitance), UnitFormatter.formatNumber(q),
              UnitFormatter.formatHertz(freq * FilterBase.halfPowerFactor(q)) });
        } while (values.hasNext() && lis.isDone());
        return;
      }

      if (index == 4) {
        // The reciprocal: henries of L1 per ohm of R1 + R2.
        double henrysPerOhm = rootFactor / (omega * 2.0 * this.qFactor);
        Solver.FreqIterator values = Solver.iterate(start, resistances);
        do {
          double r1Value = values.next();
          double gainTarget = this.damping;
          // The R2 that keeps R2/(R1 + R2) at g for this R1. Example: g 0.6 and R1 = 8 kΩ ask for
          // 12 kΩ before snapping.
          double r2Value = Solver.roundToSeries(gainTarget * r1Value / (1.0 - gainTarget), resistances);
          double total = r1Value + r2Value;
          double inductance = Solver.roundToSeries(henrysPerOhm * total, inductances);
          double capacitance = Solver.roundToSeries(lcTarget / inductance, capacitances);
          double gain = r2Value / total;
          double q = Math.sqrt(1.0 / (gain * inductance * capacitance)) / (1.0 / (r2Value * capacitance) + r1Value / inductance);
          double freq = 1.0 / (Math.sqrt(gain * capacitance * inductance) * 6.283185307179586);
          lis.onResult(new String[] { UnitFormatter.formatResistance(r1Value), UnitFormatter.formatNumber(q),
              UnitFormatter.formatHertz(freq * FilterBase.halfPowerFactor(q)) });
        } while (values.hasNext() && lis.isDone());
        return;
      }

      if (index == 5) {
        double henrysPerOhm = rootFactor / (omega * 2.0 * this.qFactor);
        Solver.FreqIterator values = Solver.iterate(start, resistances);
        do {
          double r2Value = values.next();
          // R1 from the same divider as evaluate; g 0.5 makes R1 equal to R2 before snapping.
          double r1Value = Solver.roundToSeries(r2Value / this.damping - r2Value, resistances);
          double total = r1Value + r2Value;
          double inductance = Solver.roundToSeries(henrysPerOhm * total, inductances);
          double capacitance = Solver.roundToSeries(lcTarget / inductance, capacitances);
          double gain = r2Value / total;
          double q = Math.sqrt(1.0 / (gain * inductance * capacitance)) / (1.0 / (r2Value * capacitance) + r1Value / inductance);
          double freq = 1.0 / (Math.sqrt(gain * capacitance * inductance) * 6.283185307179586);
          lis.onResult(new String[] { UnitFormatter.formatResistance(r2Value), UnitFormatter.formatNumber(q),
              UnitFormatter.formatHertz(freq * FilterBase.halfPowerFactor(q)) });
        } while (values.hasNext() && lis.isDone());
        return;
      }
      return;
    }
    CircuitComponent.addTransferRows(lis, this, start, start * 10.0, UnitFormatter::formatResistance, resistances);
  }

  /**
   * Passes the snapped gain, a2 and a1 to a shared FilterBase helper.
   */
  @Override
  public final Complex[] getTransfer(int channel, double[] start) {
    double gain = this.getNaturalFrequency();
    double damp = this.dampingTerm();
    return FilterBase.shiftedComplexSamples(start, gain, this.lcProduct(), damp);
  }

  public final void applyValue(String name, double value, double[] first, double[] second, double[] third) {
    // The chosen row of analyze: the named part takes the value, the others follow from the same
    // formulas, and all are snapped.
    double root = Math.sqrt(1.0 - (1.0 - this.damping) * 4.0 * this.qFactor * this.qFactor);
    // Same R1 + R2 per henry as in analyze. Example: High L, Q 0.7071, g 0.6 and a scaled corner
    // of 150 kHz give about 921 kΩ per henry, so 22 mH means R1 + R2 ≈ 20.3 kΩ.
    double ohmsPerHenry = this.cornerFreq * 6.283185307179586 * 2.0 * this.qFactor / ((!this.useUpperRoot ? -root : root) + 1.0);
    double lcTarget = 1.0 / (this.damping * Math.pow(this.cornerFreq * 6.283185307179586, 2.0));
    if (name.equals("R1") || name.equals("R2")) {
      // The typed resistor is kept and the other one is snapped from g, before L1 and C1 follow
      // from their sum.
      this.r1Nominal = name.equals("R1") ? value : Solver.roundToSeries(value / this.damping - value, first);
      this.r2Nominal = name.equals("R2") ? value : Solver.roundToSeries(this.damping * value / (1.0 - this.damping), first);
      this.l1Nominal = Solver.roundToSeries((this.r1Nominal + this.r2Nominal) / ohmsPerHenry, third);
      this.c1Nominal = lcTarget / this.l1Nominal;
    } else {
      // value is C1 when name is C1 and L1 otherwise; lcTarget / value gives the partner part.
      this.c1Nominal = name.equals("C1") ? value : lcTarget / value;
      this.l1Nominal = name.equals("L1") ? value : Solver.roundToSeries(lcTarget / value, third);
      // R1 + R2 = L1·ohmsPerHenry, split g : 1 − g between R2 and R1.
      this.r2Nominal = this.damping * this.l1Nominal * ohmsPerHenry;
      this.r1Nominal = this.l1Nominal * ohmsPerHenry - this.r2Nominal;
    }
    // Snaps all four nominal values into the readout fields.
    this.computeResponse(first, second, third);
  }

  /**
   * Hands the sweep settings to the step helper along with the same gain, a2 and a1.
   */
  @Override
  public final ScalableValue[] getNoise(int channel, double freq, double minFreq, int segCount) {
    double gain = this.getNaturalFrequency();
    double damp = this.dampingTerm();
    return FilterBase.criticalHighStepSamples(freq, minFreq, segCount, gain, this.lcProduct(), damp);
  }

  /**
   * These magnitudes depend on a2 and a1 only; no gain is passed.
   */
  @Override
  public final double[] getMagnitude(int channel, double[] start) {
    double damp = this.dampingTerm();
    return FilterBase.sinePhaseMagnitudes(start, this.lcProduct(), damp);
  }
}
