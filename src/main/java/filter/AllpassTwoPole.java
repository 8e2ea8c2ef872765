package filter;

import schematic.SchematicElement;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.TextLabel;

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Solver;
import calc2.UnitFormatter;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import numeric.Complex;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Second-order stage built around one op amp, R1–R4 and C1–C2. Some member names do not match
 * their content: getNaturalFrequency returns a gain, getQFactor returns a frequency, the field
 * delay holds a frequency, and timeConstant holds a delay.
 */
final class AllpassTwoPole extends FilterBase implements Serializable {

    // --- Nominal component values (set in computeTable) -----------------

    /**
     * Nominal R1 resistance value [Ω]
     */
    private double r1Nominal = -1.0;

    /**
     * Nominal R2 resistance value [Ω]
     */
    private double r2Nominal = -1.0;

    /**
     * Nominal R3 resistance value [Ω]
     */
    private double r3Nominal = -1.0;

    /**
     * Nominal R4 resistance value [Ω]
     */
    private double r4Nominal = -1.0;

    /**
     * Nominal C1 capacitance value [F]
     */
    private double c1Nominal = -1.0;

    /**
     * Nominal C2 capacitance value [F]
     */
    private double c2Nominal = -1.0;

    // --- Internal component values (written in computeTable and computeResponse)

    /**
     * Internal C1 capacitance value [F]
     */
    private double c1 = -1.0;

    /**
     * Internal C2 capacitance value [F]
     */
    private double c2 = -1.0;

    /**
     * Internal R1 resistance value [Ω]
     */
    private double r1 = -1.0;

    /**
     * Internal R2 resistance value [Ω]
     */
    private double r2 = -1.0;

    /**
     * Internal R3 resistance value [Ω]
     */
    private double r3 = -1.0;

    /**
     * Internal R4 resistance value [Ω]
     */
    private double r4 = -1.0;

    // --- Fixture values -------------------------------------------------

    /**
     * Frequency at which the delay is reported [Hz]
     */
    private double delay = 0.0;

    /**
     * Delay [s]
     */
    private double timeConstant = 0.0;

    /**
     * Input bounds are 1 Hz to 1E09 Hz and 0.001 to 1E06 for D.
     */
    public AllpassTwoPole(int index) {
        super(AllpassType.AllpassTwoPoleNonInv, index);
        AbstractMap map = getContext();
        map.put("Freq", new Message(3, R.string.FltInCornerFreq, "1000", 1.0, 1E09));
        map.put("D", new Message(3, R.string.FltInDelayU, "17.5", 0.001, 1E06));
    }

    /**
     * List of schematic components
     */
    static ArrayList createComponents() {
        final ArrayList v = new ArrayList();
        v.add(new Component(325F, 175F, SchematicElement.OPAMP, "U1", (50F), (-10F),
                TheApp.getStringById(R.string.LblOA), (50F), (-100F)));
        v.add(new Component(75F, 150F, SchematicElement.RESISTOR, "R1", 0F, (40F),
                0F, 20F));
        v.add(new Component(275F, 225F, SchematicElement.RESISTOR_VERTICAL, "R2", (20F), (-10F),
                20F, -30F));
        v.add(new Component(75F, 100F, SchematicElement.RESISTOR, "R3", 0F,
                -35F, 0F, -55F));
        v.add(new Component(275F, 75F, SchematicElement.RESISTOR_VERTICAL, "R4", 20F, -20F, 20F, -40F));
        v.add(new Component(150F, 225F, SchematicElement.CAPACITOR_VERTICAL, "C1", 25F, 0F, 25F, -20F));
        v.add(new Component(200F, 150F, SchematicElement.CAPACITOR, "C2", 0F, 25F, 15F, -40F, 2));
        v.add(new Component(275F, 0F, SchematicElement.GROUND));
        v.add(new Polyline(new float[]{0F, 50F, 50F}, new float[]{150F, 150F, 100F}));
        v.add(new Polyline(new float[]{150F, 175F}, new float[]{150F, 150F}));
        v.add(new Polyline(new float[]{150F, 150F}, new float[]{175F, 150F}));
        v.add(new Polyline(new float[]{250F, 275F}, new float[]{150F, 150F}));
        v.add(new Polyline(new float[]{150F, 475F, 475F}, new float[]{250F, 250F, 125F}));
        v.add(new Polyline(new float[]{150F, 275F}, new float[]{100F, 100F}));
        v.add(new Polyline(new float[]{475F, 525F}, new float[]{150F, 150F}));
        // Each junction sits on a point shared by wires or component pins. Moving a polyline means
        // moving its junction as well.
        v.add(new Junction((50F), 150F));
        v.add(new Junction((150F), 150F));
        v.add(new Junction((275F), 100F));
        v.add(new Junction((275F), 150F));
        v.add(new Junction((275F), 250F));
        v.add(new Junction((475F), 150F));
        // These label texts match the "G", "F" and "D" designators of the rows built in
        // getPrimaryItems.
        v.add(new TextLabel("G", 100F, -75F));
        v.add(new TextLabel("F", 100F, -100F));
        v.add(new TextLabel("D", 100F, -125F));
        return v;
    }

    /**
     * Product of resistances and capacitances [s²]
     * R1·C1·R2·C2
     *
     * @return Product of resistances and capacitances
     */
    private double productRc() {
        return r1 * r2 * c1 * c2;
    }

    private double gainBandwidth() {
        // This must pass the same arguments in the same order as getPrimaryItems and
        // getSecondaryItems, so the U1 row matches both lists.
        return scaledGain(getNaturalFrequency(), getQFactor(), qFactor());
    }

    private double aPlusB() {
        return r1 * (c1 + c2);
    }

    private double qFactor() {
        // With C1 = C2 this reduces to sqrt(R2/R1)/2. For the default parts that is sqrt(365/274)/2
        // ≈ 0.577.
        return Math.sqrt(productRc()) / aPlusB();
    }

    /**
     * Linear coefficient [s]
     * R1*(C1 + C2) − C2*R2*R3/R4
     *
     * @return Linear coefficient
     */
    private double linearCoefficient() {
        // For the default parts this is 8.768e-6 − 1.760e-5 ≈ −8.83e-6 s. Its magnitude is within
        // about 1% of aPlusB().
        return r1 * (c1 + c2) - c2 * r2 * r3 / r4;
    }

    @Override
    public final double[] frequencyResponse(double[] frequency) {
        // The numerator is scaled by (R3 + R4) and the denominator by (R3 + R1). At zero frequency
        // the result therefore equals R3 + R4, which is 364.9 for the default parts.
        final double a2 = (r3 + r4) * productRc();
        final double a1 = (r3 + r4) * aPlusB();
        final double b2 = (r3 + r1) * r2 * c1 * c2;
        final double b1 = (r3 + r1) * (c1 + c2);
        final double[] admittance = new double[frequency.length];
        for (int i = 0; i < admittance.length; ++i) {
            double w = 2.0 * Math.PI * frequency[i];
            admittance[i] = (new Complex(r3 + r4 - w * w * a2, w * a1))
                    .divide(1 - w * w * b2, w * b1).magnitude();
        }
        return admittance;
    }

    @Override
    public ComponentValue findNode(String designator, boolean convert) {
        // An unknown designator returns null. Keep these cases in step with getPrimaryItems.
        switch (designator) {
            case "C1":
                return new ComponentValue(this, designator, 4,
                        c1Nominal, c1);
            case "C2":
                return new ComponentValue(this, designator, 4,
                        c2Nominal, c2);
            case "R1":
                return new ComponentValue(this, designator, 1,
                        r1Nominal, r1);
            case "R2":
                return new ComponentValue(this, designator, 1,
                        r2Nominal, r2);
            case "R3":
                return new ComponentValue(this, designator, 1,
                        r3Nominal, r3);
            case "R4":
                return new ComponentValue(this, designator, 1,
                        r4Nominal, r4);
            case "U1":
                return new ComponentValue(this, designator,
                        47,
                        TheApp.getStringById(R.string.LblOA))
                        .addRow(TheApp.getStringById(R.string.ICMinGBW),
                                UnitFormatter.formatHertz(gainBandwidth()));
            default:
                return null;
        }
    }

    @Override
    public final ArrayList getPrimaryItems(boolean dynamic) {
        final ArrayList nodes = new ArrayList();
        // Capacitors
        nodes.add(new ComponentValue(this, "C1",
                4,
                c1Nominal, c1));
        nodes.add(new ComponentValue(this, "C2",
                4,
                c2Nominal, c2));
        // Resistors
        nodes.add(new ComponentValue(this, "R1",
                1,
                r1Nominal, r1));
        nodes.add(new ComponentValue(this, "R2",
                1,
                r2Nominal, r2));
        nodes.add(new ComponentValue(this, "R3",
                1,
                r3Nominal, r3));
        nodes.add(new ComponentValue(this, "R4",
                1,
                r4Nominal, r4));
        // Op amp
        final double order = getNaturalFrequency();
        // order holds the gain and qFactor holds the −180° frequency. scaledGain receives them in
        // that order, followed by the Q.
        final double qFactor = getQFactor();
        final double gBw = scaledGain(order, qFactor, qFactor());
        nodes.add(new ComponentValue(this, "U1", 47,
                TheApp.getStringById(R.string.LblOA))
                .addRow(TheApp.getStringById(R.string.ICMinGBW),
                        UnitFormatter.formatHertz(gBw))
        );
        // Gain
        final String gain = formatGainInfo(order);
        nodes.add(new ComponentValue(this, "G", -49,
                gain));
        // Frequency
        final String frequency = TheApp.formatString(R.string.FltSchAllpassFreq2,
                UnitFormatter.formatHertz(qFactor),
                UnitFormatter.formatDegrees(-180.0));
        nodes.add(new ComponentValue(this, "F", -49,
                frequency));
        // Delay
        final double d = cubicMagnitudeSquared(new double[]{this.delay},
                linearCoefficient(), productRc(), aPlusB())[0];
        // d is the delay evaluated at the frequency held in this.delay. Before calculate runs,
        // that frequency is 0.0. The phase is shown negated.
        final String delay = TheApp.formatString(R.string.FltSchDelay3,
                UnitFormatter.formatSeconds(d),
                UnitFormatter.formatDegrees(-degreesFromTurns(
                        this.delay, d)),
                UnitFormatter.formatHertz(this.delay));
        nodes.add(new ComponentValue(this, "D", -49,
                delay));
        return nodes;
    }

    @Override
    public final ArrayList getSecondaryItems(boolean dynamic) {
        final ArrayList items = new ArrayList();
        final double order = getNaturalFrequency();
        final double qFactor = getQFactor();
        final double q = qFactor();
        items.add(new InfoRow(TheApp.getStringById(R.string.SchGain),
                TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(order),
                        UnitFormatter.formatDb(UnitFormatter.ratioToDb20(order)))));
        items.add(new InfoRow(TheApp.formatString(R.string.FltFreq1,
                UnitFormatter.formatDegrees(-180.0)),
                UnitFormatter.formatHertz(qFactor)));
        // This uses the same delay evaluation as getPrimaryItems, so both lists show the same
        // figures.
        double d = cubicMagnitudeSquared(new double[]{this.delay},
                linearCoefficient(), productRc(), aPlusB())[0];
        items.add(new InfoRow(TheApp.formatString(R.string.FltDelay1,
                UnitFormatter.formatHertz(this.delay)),
                String.format("%s / %s",
                        UnitFormatter.formatSeconds(d),
                        UnitFormatter.formatDegrees(-degreesFromTurns(
                                this.delay, d)))));
        items.add(new InfoRow(TheApp.getStringById(R.string.FltQ),
                UnitFormatter.formatNumber(q)));
        items.add(new InfoRow(TheApp.getStringById(R.string.FltGBW),
                UnitFormatter.formatHertz(scaledGain(order, qFactor, q))));
        return items;
    }

    /**
     * Passband gain R4 / (R3 + R4)
     *
     * @return Gain
     */
    @Override
    final double getNaturalFrequency() {
        // With the default parts this is 90.9 / 364.9 ≈ 0.249. The nominals give 91.26 / 365.06 ≈
        // 0.250.
        return r4 / (r3 + r4);
    }

    @Override
    public final ArrayList getDisplayItems(boolean dynamic) {
        return createComponents();
    }

    /**
     * Frequency of the -180° phase shift, 1 / (2π·sqrt(R1·R2·C1·C2)) [Hz]
     *
     * @return Frequency
     */
    @Override
    final double getQFactor() {
        // With the default parts sqrt(R1·R2·C1·C2) ≈ 5.06e-6 s, which gives about 31.5 kHz.
        return 1.0 / (2.0 * Math.PI * Math.sqrt(productRc()));
    }

    @Override
    public final void computeTable(double[] resistance, double[] capacitance, double[] inductance) {
        // Q = 1/sqrt(3), the flattest delay: with a = R1*(C1 + C2) the denominator is
        // 1 + a*s + a²/3*s². a starts at half the delay and is scaled until the delay at the
        // reporting frequency is the one asked for. C1 = C2 is the series value near a/547.6,
        // R1 = a/(2*C1), R2 = 4/3*R1, and R3 = R1 = 3*R4 turn the numerator's sign. 17.5 µs at
        // 1 kHz give C1 = 16 nF, R1 = R3 = 273.8, R2 = 365 and R4 = 91.26.
        double a = timeConstant / 2.0;
        for (int i = 0; i < 30; ++i)
            a *= timeConstant / cubicMagnitudeSquared(new double[]{delay}, -a, a * a / 3.0, a)[0];
        c1Nominal = c2Nominal = Solver.roundToSeries(a / 547.6, capacitance);
        r1Nominal = r3Nominal = a / (2.0 * c1Nominal);
        r2Nominal = 4.0 / 3.0 * r1Nominal;
        r4Nominal = r3Nominal / 3.0;
        computeResponse(resistance, capacitance, inductance);
    }

    @Override
    public final void computeResponse(double[] resistance, double[] capacitance, double[] inductance) {
        // Every nominal starts at −1 and is only set by computeTable. That method must run first,
        // or Solver receives −1.
        c1 = Solver.roundToSeries(c1Nominal, capacitance);
        c2 = Solver.roundToSeries(c2Nominal, capacitance);
        r1 = Solver.roundToSeries(r1Nominal, resistance);
        r2 = Solver.roundToSeries(r2Nominal, resistance);
        r3 = Solver.roundToSeries(r3Nominal, resistance);
        r4 = Solver.roundToSeries(r4Nominal, resistance);
    }

    /**
     * Read the reporting frequency and delay
     *
     * @param data Input data
     */
    @Override
    public void calculate(DataMap data) throws AnalysisException {
        // The reporting frequency, and the delay D there, entered in µs.
        this.delay = data.getDouble("Freq");
        this.timeConstant = data.getDouble("D") * 1e-6;
    }

    /**
     * Calculate the transfer function at the given frequencies.
     *
     * @param count Index passed by the caller
     * @param f     Array of frequencies
     * @return Transfer function
     */
    @Override
    public final Complex[] getTransfer(int count, double[] f) {
        final double order = getNaturalFrequency();
        final double selectivity = productRc();
        final double cutoffMin = aPlusB();
        // The argument order is gain, linear coefficient, R1·R2·C1·C2, then R1·(C1 + C2). getNoise
        // and getMagnitude use the same order, except that getMagnitude leaves out the gain.
        return complexHighpassSamples2(f, order, linearCoefficient(), selectivity, cutoffMin);
    }

    @Override
    public final ScalableValue[] getNoise(int index, double fLow, double fHigh, int fPoints) {
        final double order = getNaturalFrequency();
        final double selectivity = productRc();
        final double cutoffMin = aPlusB();
        return dampedSineSamples(fLow, fHigh, fPoints, order, linearCoefficient(), selectivity, cutoffMin);
    }

    /**
     * Calculate the delay at the given frequencies.
     *
     * @param index     Index passed by the caller
     * @param frequency Frequencies
     * @return Delay of samples
     */
    @Override
    public final double[] getMagnitude(int index, double[] frequency) {
        final double selectivity = productRc();
        final double cutoffMin = aPlusB();
        return cubicMagnitudeSquared(frequency, linearCoefficient(), selectivity, cutoffMin);
    }
}
