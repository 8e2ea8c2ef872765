/*
 * Designs a second-order op-amp stage (U1, C1, C2, R1–R4) whose first-order numerator term is
 * sized to be the negative of the denominator's, and reports its values, delay and response.
 * calculate stores the wanted frequency and delay. computeTable finds a time constant by a
 * fixed-point search, derives the parts and calls computeResponse, which rounds each designed (v)
 * field into the working field that every formula reads. getScale, C1R3C2R4 and numerator supply
 * the coefficients shared by the delay readouts, getTransfer, getNoise and getMagnitude, while the
 * list builders and findNode turn the results into rows and a schematic.
 */
package filter;

import schematic.Component;
import schematic.SchematicElement;
import schematic.Junction;
import schematic.Polyline;
import schematic.TextLabel;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Solver;
import calc2.UnitFormatter;

import numeric.Complex;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

final class AllpassTwoPoleInvFilter extends FilterBase implements Serializable {

    /**
     * freq is the frequency in hertz where the delay is read and matched, and tolerance is that
     * delay in seconds; both are set only by calculate.
     */
    private double freq = 0.0;
    private double tolerance = 0.0;
    /**
     * Fields ending in v hold the values computeTable designs; the plain fields below hold the
     * same values after Solver.roundToSeries, and every formula reads the rounded copy.
     */
    private double R1v = -1.0;
    private double R2v = -1.0;
    private double R3v = -1.0;
    private double R4v = -1.0;
    private double C1v = -1.0;
    private double C2v = -1.0;
    /**
     * Working values start at -1.0, so before computeResponse runs R2/R1 gives 1 and the product
     * of four negatives gives 1, which makes getQFactor 1/(2π) ≈ 0.159.
     */
    private double R1 = -1.0;
    private double R2 = -1.0;
    private double R3 = -1.0;
    private double R4 = -1.0;
    private double C1 = -1.0;
    private double C2 = -1.0;
    /**
     * Both keys must match the ones calculate reads; the default "17.5" for D is in µs, because
     * calculate scales it by 1e-6.
     */
    public AllpassTwoPoleInvFilter(final int n) {
        super(AllpassType.AllpassTwoPoleInv, n);
        AbstractMap<String, Message> map = getContext();
        map.put("Freq", new Message(3, R.string.FltInCornerFreq, "1000", 1.0, 1e9));
        map.put("D", new Message(3, R.string.FltInDelayU, "17.5", 0.001, 1e6));
    }
    /**
     * The text labels G, F and D use the same refs as the text rows that getPrimaryItems adds.
     */
    static ArrayList createComponents() {
        // Builds a new list on each call, with parts, grounds, wires, junctions and labels at
        // fixed drawing coordinates; the refs U1, C1, C2 and R1–R4 are the keys findNode answers
        // to.
        ArrayList<Object> com = new ArrayList<>();
        com.add(new Component(325, 225, SchematicElement.OPAMP, "U1", 50, -100, TheApp.getStringById(R.string.LblOA), 50, -125));
        com.add(new Component(175, 150, SchematicElement.CAPACITOR, "C1", 0, 50, 10, 30, 2));
        com.add(new Component(225, 100, SchematicElement.CAPACITOR_VERTICAL, "C2", -40, 0, -10, -40, 1));
        com.add(new Component(75, 250, SchematicElement.RESISTOR, "R1", 0, -35, 0, -55));
        com.add(new Component(400, 250, SchematicElement.RESISTOR, "R2", 0, -35, 0, -55));
        com.add(new Component(75, 150, SchematicElement.RESISTOR, "R3", 0, -35, 0, -55));
        com.add(new Component(275, 125, SchematicElement.RESISTOR_VERTICAL, "R4", 20, -30, 20, -50));
        com.add(new Component(225, 50, SchematicElement.GROUND));
        com.add(new Component(275, 50, SchematicElement.GROUND));
        // A polyline takes its x values and then its y values, read pairwise: this one runs from
        // (0,150) to (50,150) to (50,250), and the junction at (50,150) sits on it.
        com.add(new Polyline(new float[]{0, 50, 50}, new float[]{150, 150, 250}));
        com.add(new Polyline(new float[]{225, 225, 275}, new float[]{125, 150, 150}));
        com.add(new Polyline(new float[]{ 150, 375 }, new float[]{ 250, 250 }));
        com.add(new Polyline(new float[]{ 275, 275 }, new float[]{ 200, 250 }));
        com.add(new Polyline(new float[]{475, 475, 525}, new float[]{250, 150, 150}));
        com.add(new Junction(50, 150));
        com.add(new Junction(225, 150));
        com.add(new Junction(275, 150));
        com.add(new Junction(275, 250));
        com.add(new Junction(475, 175));
        com.add(new TextLabel("G", 100, -25));
        com.add(new TextLabel("F", 100, -50));
        com.add(new TextLabel("D", 100, -75));
        return com;
    }
    /**
     * Passes scaledGain the same three inputs that getPrimaryItems and getSecondaryItems use, so
     * the U1 row from findNode shows the same figure as those lists.
     */
    private double minGainBandwidth() {
        return scaledGain(getNaturalFrequency(), getQFactor(), qFactor());
    }

    /**
     * Equals R3C1 + R4(C1 + C2). With the example parts (R3 = R4 = 40.2, C1 = C2 = 75 nF), each
     * term is 3.015e-6, so the sum is 9.045e-6.
     */
    private double getScale() {
        return R3 * C1 + C1 * R4 + C2 * R4;
    }
    /**
     * Ratio √(R3R4C1C2) / getScale(). With the example parts this is 3.015e-6 / 9.045e-6 = 1/3.
     */
    private double qFactor() {
        return Math.sqrt(C1R3C2R4()) / getScale();
    }
    /**
     * Product of the four parts that set the s² term. With the example parts it is 3.015e-6
     * squared, about 9.09e-12. Any zero part makes it zero and getQFactor infinite.
     */
    private double C1R3C2R4() {
        return C1 * R3 * C2 * R4;
    }
    /**
     * The C1R1R4/R2 term can push this below zero. With the example parts: 6.03e-6 − 1.5075e-5 =
     * −9.045e-6, exactly −getScale(). An R2 of zero gives an infinite term, not an exception.
     */
    private double numerator() {
        return R3 * C1 + C2 * R4 - C1 * R1 * R4 / R2;
    }
    @Override
    public final double[] frequencyResponse(final double[] f) {
        // The coefficients do not depend on frequency, so they are set once. Each h[i] divides the
        // complex R1 − ω²d + jωn by the pair 1 − ω²g and ω·db and keeps the magnitude. An empty f
        // returns an empty array.
        double d = R1 * C1R3C2R4();
        double n = R1 * getScale();
        double db = C1 * R1 + C1 * R3 + C2 * R4;
        double g = R4 * C1 * C2 * (R1 + R3);
        final int len = f.length;
        double[] h = new double[len];
        for (int i = 0; i < len; i++) {
            // angular frequency and its square
            double w = f[i] * 6.283185307179586;
            double w2 = w * w;
            h[i] = new Complex(R1 - w2 * d, w * n)
                    .divide(1.0 - w2 * g, w * db).magnitude();
        }
        return h;
    }
    @Override
    public ComponentValue findNode(final String ref, boolean checkOnly) {
        // Only the seven part and op-amp refs resolve. Any other ref, including the label refs G,
        // F and D, gives null. Each call builds a new value from the current designed and rounded
        // fields.
        return switch (ref) {
            case "C1" -> new ComponentValue(this, ref, 4, C1v, C1);
            case "C2" -> new ComponentValue(this, ref, 4, C2v, C2);
            case "R1" -> new ComponentValue(this, ref, 1, R1v, R1);
            case "R2" -> new ComponentValue(this, ref, 1, R2v, R2);
            case "R3" -> new ComponentValue(this, ref, 1, R3v, R3);
            case "R4" -> new ComponentValue(this, ref, 1, R4v, R4);
            case "U1" -> new ComponentValue(this, ref, 47, TheApp.getStringById(R.string.LblOA))
                    .addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(minGainBandwidth()));
            default -> null;
        };
    }
    @Override
    public final ArrayList getPrimaryItems(boolean html) {
        // Rows come in a fixed order: six parts, then U1, then the text rows whose refs G, F and D
        // match the labels createComponents places. w0 holds R2/R1, and q is a frequency in hertz,
        // which is why the phase row formats it with formatHertz.
        ArrayList<ComponentValue> items = new ArrayList<>();
        items.add(new ComponentValue(this, "C1", 4, C1v, C1));
        items.add(new ComponentValue(this, "C2", 4, C2v, C2));
        items.add(new ComponentValue(this, "R1", 1, R1v, R1));
        items.add(new ComponentValue(this, "R2", 1, R2v, R2));
        items.add(new ComponentValue(this, "R3", 1, R3v, R3));
        items.add(new ComponentValue(this, "R4", 1, R4v, R4));
        double w0 = getNaturalFrequency();
        double q = getQFactor();
        double qs = qFactor();
        String gbpr = UnitFormatter.formatHertz(scaledGain(w0, q, qs));
        items.add(new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA))
                .addRow(TheApp.getStringById(R.string.ICMinGBW), gbpr));
        String gain = formatGainInfo(w0);
        items.add(new ComponentValue(this, "G", -49, gain));
        String phase = TheApp.formatString(R.string.FltSchAllpassFreq2,
                UnitFormatter.formatHertz(q),
                UnitFormatter.formatDegrees(0.0));
        items.add(new ComponentValue(this, "F", -49, phase));
        // Element 0 of this one-point evaluation at freq is read as the delay, the same quantity
        // computeTable drives to tolerance; the negated degreesFromTurns value of it is shown
        // beside it.
        double[] groupDelay = cubicMagnitudeSquared(new double[]{freq}, numerator(), C1R3C2R4(), getScale());
        String delay = TheApp.formatString(R.string.FltSchDelay3,
                UnitFormatter.formatSeconds(groupDelay[0]),
                UnitFormatter.formatDegrees(-degreesFromTurns(freq, groupDelay[0])),
                UnitFormatter.formatHertz(freq));
        items.add(new ComponentValue(this, "D", -49, delay));
        return items;
    }
    @Override
    public final ArrayList getSecondaryItems(boolean html) {
        ArrayList<InfoRow> result = new ArrayList<>();
        // getNaturalFrequency() is the ratio R2/R1 and is shown as the gain. The example parts give
        // 2000/10000 = 0.2, about −14 dB.
        double gain = getNaturalFrequency();
        // q is listed as the 0° frequency and qs as Q; with the example parts these are about 52.8
        // kHz and 1/3.
        double q = getQFactor();
        double qs = qFactor();

        String gainLabel = TheApp.getStringById(R.string.SchGain);
        String gainText = TheApp.formatString(R.string.SchGain2,
                UnitFormatter.formatNumber(gain),
                UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)));
        result.add(new InfoRow(gainLabel, gainText));

        String freqLabel = TheApp.formatString(R.string.FltFreq1, UnitFormatter.formatDegrees(0.0));
        String freqText = UnitFormatter.formatHertz(q);
        result.add(new InfoRow(freqLabel, freqText));

        // This is the same evaluation as the D row in getPrimaryItems, so both lists show the same
        // delay.
        double[] groupDelay = cubicMagnitudeSquared(new double[]{freq}, numerator(), C1R3C2R4(), getScale());
        String delayLabel = TheApp.formatString(R.string.FltDelay1, UnitFormatter.formatHertz(freq));
        String delayText = String.format("%s / %s",
                UnitFormatter.formatSeconds(groupDelay[0]),
                UnitFormatter.formatDegrees(-degreesFromTurns(freq, groupDelay[0])));
        result.add(new InfoRow(delayLabel, delayText));

        String qLabel = TheApp.getStringById(R.string.FltQ);
        String qText = UnitFormatter.formatNumber(qs);
        result.add(new InfoRow(qLabel, qText));

        String gbwLabel = TheApp.getStringById(R.string.FltGBW);
        // The inputs match minGainBandwidth, so this value equals the op-amp's minimum
        // gain-bandwidth row.
        String gbwText = UnitFormatter.formatHertz(scaledGain(gain, q, qs));
        result.add(new InfoRow(gbwLabel, gbwText));

        return result;
    }
    @Override
    final double getNaturalFrequency() {
        // Uses plain double division: an R1 of zero gives infinity, or NaN if R2 is also zero,
        // rather than an exception. Callers here use the result as the stage's gain, and
        // getTransfer and getNoise pass it negated.
        return R2 / R1;
    }
    @Override
    public final ArrayList getDisplayItems(boolean html) {
        // createComponents builds a new list on every call, so changing the returned list does not
        // affect later calls.
        return createComponents();
    }

    @Override
    final double getQFactor() {
        // Returns 1/(2π·√(R3R4C1C2)) in hertz. The example parts give a root of 3.015e-6, so the
        // result is about 52.8 kHz.
        return 1.0 / (2.0 * Math.PI * Math.sqrt(C1R3C2R4()));
    }
    @Override
    public final void computeTable(double[] R, double[] L, double[] C) {
        // C1 = C2 and R3 = R4 give the denominator 1 + a·s + a²/9·s² (Q = 1/3) with a = 3·R3·C1.
        // a starts at half the delay and is scaled until the delay at freq is the one asked for.
        // C1 is the series value near a/120.7; R2 = R1/5 turns the numerator's sign. 17.5 µs at
        // 1 kHz give C1 = C2 = 75 nF, R3 = R4 = 38.9, R1 = 10 k and R2 = 2 k.
        double a = tolerance / 2.0;
        // Thirty fixed passes, each multiplying a by target delay over the delay a gives, so a
        // short delay makes the ratio exceed 1 and a grows. The arguments are what numerator(),
        // C1R3C2R4() and getScale() return once R3 = R4 = b, C1 = C2 = C and R2 = R1/5: getScale
        // is 3bC = a, the product is (bC)² = a²/9, and numerator is 2bC − 5bC = −a.
        for (int i = 0; i < 30; ++i)
            a *= tolerance / cubicMagnitudeSquared(new double[]{freq}, -a, a * a / 9.0, a)[0];
        // The delay formulas see R1 only through R1/R2 in numerator(), so the 10 k choice sets the
        // level but not the delay.
        R1v = 10000.0;
        R2v = R1v / 5.0;
        // C1 is rounded before R3 is derived from it, so 3·R3·C1 still equals a; this is why R3
        // lands on an odd value such as 38.9.
        C1v = C2v = Solver.roundToSeries(a / 120.7, L);
        R3v = R4v = a / (3.0 * C1v);
        // Without this call the rounded fields keep the previous design, and every readout would
        // still show it.
        computeResponse(R, L, C);
    }
    @Override
    public final void computeResponse(double[] R, double[] L, double[] C) {
        // Capacitors are matched against L and resistors against R, the same tables computeTable
        // receives. The v fields stay unrounded, so ComponentValue is given both the designed and
        // the rounded value.
        C1 = Solver.roundToSeries(C1v, L);
        C2 = Solver.roundToSeries(C2v, L);

        R1 = Solver.roundToSeries(R1v, R);
        R2 = Solver.roundToSeries(R2v, R);
        R3 = Solver.roundToSeries(R3v, R);
        R4 = Solver.roundToSeries(R4v, R);
    }
    @Override
    public void calculate(DataMap map) throws AnalysisException {
        // tolerance holds the delay wanted at freq, entered in µs.
        freq = map.getDouble("Freq");
        // Only stores the inputs; no part changes until computeTable runs. The default 17.5
        // becomes 1.75e-5 s.
        tolerance = map.getDouble("D") * 1e-6;
    }
    @Override
    public final Complex[] getTransfer(int i, final double[] frequencies) {
        // getTransfer, getNoise and getMagnitude take the same numerator, product and scale, so
        // changing any helper changes all three views together; this method and getNoise also pass
        // −R2/R1.
        return complexHighpassSamples2(frequencies, -getNaturalFrequency(), numerator(), C1R3C2R4(), getScale());
    }
    @Override
    public final ScalableValue[] getNoise(int i, double fl, double fh, int n) {
        // Uses the same coefficient set and negated ratio as getTransfer.
        return dampedSineSamples(fl, fh, n, -getNaturalFrequency(), numerator(), C1R3C2R4(), getScale());
    }
    @Override
    public final double[] getMagnitude(int i, double[] freq) {
        // The freq parameter hides the field, so the caller's frequencies are used, not the design
        // frequency; R2/R1 does not enter here.
        return cubicMagnitudeSquared(freq, numerator(), C1R3C2R4(), getScale());
    }
}
