/*
 * Designs a two-op-amp stage with five resistors and two capacitors whose first-order numerator
 * term is sized to be the negative of the denominator's, reports it, and supports retuning its
 * gain. calculate stores gain, frequency and delay. computeTable sizes the parts by a fixed-point
 * search on a time constant, sets R5 from the gain and calls computeResponse, which rounds the
 * designed (v) fields into the working fields the formulas read. getNodes, solve and analyze
 * provide the Network gain tuning through R3 and R5. The coefficient helpers feed the delay
 * readouts, getTransfer, getNoise and getMagnitude.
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
import calc2.Network;
import calc2.ResistanceUnit;
import calc2.Solver;
import calc2.TuneOption;
import calc2.UnitFormatter;

import numeric.Complex;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

final class AllpassTwoPoleMultipleFeedbackFilter
        extends FilterBase
        implements Network, Serializable
{

    /**
     * gain is the wanted R5/R3 ratio; freq and tolerance are the frequency in hertz and the delay
     * in seconds that the design matches.
     */
    private double freq = 0.0;
    private double gain = 0.0;
    private double tolerance = 0.0;
    /**
     * Designed values live in the v fields. The plain fields hold them rounded to a series, except
     * R3 and R5, which solve writes exactly as parsed.
     */
    private double R1v = -1.0;
    private double R2v = -1.0;
    private double R3v = -1.0;
    private double R4v = -1.0;
    private double R5v = -1.0;
    private double C1v = -1.0;
    private double C2v = -1.0;
    /**
     * Working fields start at -1.0, so before any design R5/R3 is 1 and R1R2C1C2 is 1, which makes
     * getQFactor 1/(2π) ≈ 0.159.
     */
    private double R1 = -1.0;
    private double R2 = -1.0;
    private double R3 = -1.0;
    private double R4 = -1.0;
    private double R5 = -1.0;
    private double C1 = -1.0;
    private double C2 = -1.0;
    /**
     * The three keys must match the ones calculate reads. Gain defaults to 1, and D's default of
     * 17.5 is in µs.
     */
    public AllpassTwoPoleMultipleFeedbackFilter(final int n) {
        super(AllpassType.AllpassTwoPoleMultipleFeedback, n);
        AbstractMap<String, Message> map = getContext();
        map.put("Gain", new Message(3, R.string.FltInGain, "1", 0.001, 1e3));
        map.put("Freq", new Message(3, R.string.FltInCornerFreq, "1000", 1.0, 1e9));
        map.put("D", new Message(3, R.string.FltInDelayU, "17.5", 0.001, 1e6));
    }
    /**
     * The text labels G, F and D use the same refs as the text rows that getPrimaryItems adds.
     */
    static ArrayList createComponents() {
        // Builds a new list on each call with two op-amps, the seven parts, grounds, wires,
        // junctions and labels; the refs U1, U2, C1, C2 and R1–R5 are the keys findNode resolves.
        ArrayList<Object> com = new ArrayList<>();
        com.add(new Component(325, 175, SchematicElement.OPAMP, "U1", 50, -10, TheApp.getStringById(R.string.LblOA), 50, -100));
        com.add(new Component(625, 200, SchematicElement.OPAMP, "U2", 50, -10, TheApp.getStringById(R.string.LblOA), 50, -100));
        com.add(new Component(75, 150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
        com.add(new Component(275, 225, SchematicElement.RESISTOR_VERTICAL, "R2", 20, -10, 20, -30));
        com.add(new Component(500, 275, SchematicElement.RESISTOR, "R3", 0, 20, 0, -35));
        com.add(new Component(500, 175, SchematicElement.RESISTOR, "R4", 0, 20, 0, -35));
        com.add(new Component(600, 275, SchematicElement.RESISTOR, "R5", 0, 20, 0, -35));
        com.add(new Component(150, 225, SchematicElement.CAPACITOR_VERTICAL, "C1", 25, -10, 25, -30));
        com.add(new Component(200, 150, SchematicElement.CAPACITOR, "C2", 0, -40, 15, -60, 2));
        com.add(new Component(275, 100, SchematicElement.GROUND));
        com.add(new Component(575, 125, SchematicElement.GROUND));
        // Polylines list x values and then y values, read pairwise: this one runs (0,150),
        // (50,150), (50,275), (475,275).
        com.add(new Polyline(new float[]{0, 50, 50, 475}, new float[]{150, 150, 275, 275}));
        com.add(new Polyline(new float[]{150, 175}, new float[]{150, 150}));
        com.add(new Polyline(new float[]{150, 150}, new float[]{175, 150}));
        com.add(new Polyline(new float[]{250, 275}, new float[]{150, 150}));
        com.add(new Polyline(new float[]{150, 475, 475}, new float[]{250, 250, 125}));
        com.add(new Polyline(new float[]{575, 575}, new float[]{175, 275}));
        com.add(new Polyline(new float[]{675, 775, 775, 825 }, new float[]{275, 275, 150, 150}));
        com.add(new Junction(50, 150));
        com.add(new Junction(150, 150));
        com.add(new Junction(275, 250));
        com.add(new Junction(275, 150));
        com.add(new Junction(475, 175));
        com.add(new Junction(575, 175));
        com.add(new Junction(575, 275));
        com.add(new Junction(775, 150));
        com.add(new TextLabel("G", 200, 25));
        com.add(new TextLabel("F", 200, 0));
        com.add(new TextLabel("D", 200, -25));
        return com;
    }
    /**
     * Equals R1(C1 + C2). With the default parts: 365 · 24 nF = 8.76e-6.
     */
    private double getScale() {
        return R1 * (C1 + C2);
    }
    /**
     * Passes scaledGain the same three inputs that the item lists use, so the U1 and U2 rows from
     * findNode match them.
     */
    private double minGainBandwidth() {
        return scaledGain(getNaturalFrequency(), getQFactor(), qFactor());
    }
    /**
     * Ratio √(R1R2C1C2) / getScale(). With the default parts: 5.059e-6 / 8.76e-6 ≈ 0.58.
     */
    private double qFactor() {
        return Math.sqrt(C1R3C2R4()) / getScale();
    }
    /**
     * Returns R1·R2·C1·C2. R3, R4 and R5 do not enter, so getQFactor and qFactor depend only on
     * R1, R2, C1 and C2, and gain tuning leaves them unchanged. With the default parts the product
     * is about 2.56e-11.
     */
    private double C1R3C2R4() {
        return R1 * R2 * C1 * C2;
    }
    /**
     * Depends on R3 and R4 only through R3/R4. It goes negative once C2R2R3/R4 exceeds R1(C1 +
     * C2). The default parts with R3/R4 = 3: 8.76e-6 − 1.7532e-5 ≈ −8.77e-6, close to −getScale(). An
     * R4 of zero gives an infinite term.
     */
    private double numerator() {
        return R1 * (C1 + C2) - C2 * R2 * R3 / R4;
    }
    @Override
    public final void solve(int n, String[] params, double[] resistors, double[] inductors, double[] capacitors) throws AnalysisException {
        // Acts only on the gain option; any other n leaves every field untouched. params[0]
        // becomes R3 and params[1] becomes R5, the order getNodes lists them, with no series
        // rounding. With fewer than two params an ArrayIndexOutOfBoundsException escapes, because
        // only NumberFormatException is converted. For R3 = 10.2 k, R4v is about 3.4 k before
        // rounding.
        if (n == R.string.TuneLblGain) {
            try {
                R3 = R3v = UnitFormatter.parseValue(params[0]);
                R5 = R5v = UnitFormatter.parseValue(params[1]);
                // R4 follows R3 at roughly a third of its value
                R4v = R3v * 0.33333333334340653;
                // A third keeps R3/R4 at the designed 3. numerator() therefore stays
                // put while R5/R3 alone sets the gain.
                R4 = Solver.roundToSeries(R4v, resistors);
            } catch (final NumberFormatException e) {
                // Fields assigned before the failure keep their new values; a bad params[1], for
                // example, leaves R3 and R3v already changed.
                throw new AnalysisException(e.getMessage());
            }
        }
    }
    @Override
    public final double[] frequencyResponse(final double[] f) {
        // The coefficients do not depend on frequency and are set once; R4 and R5 do not enter.
        // Each h[i] divides the complex R3 − ω²k + jωm by the pair 1 − ω²j and lω and keeps the
        // magnitude. An empty f returns an empty array.
        double k = C1R3C2R4() * R3;
        double m = getScale() * R3;
        double l = (R3 + R1) * (C1 + C2);
        double j = (R1 + R3) * R2 * C1 * C2;
        final int len = f.length;
        double[] h = new double[len];
        for (int i = 0; i < len; i++) {
            // angular frequency and its square
            double w = f[i] * 6.283185307179586;
            double w2 = w * w;
            h[i] = new Complex(R3 - w2 * k, w * m)
                    .divide(1.0 - w2 * j, l * w).magnitude();
        }
        return h;
    }
    @Override
    public ComponentValue findNode(final String ref, boolean checkOnly) {
        // U1 and U2 share one case and report the same minimum gain-bandwidth. Any other ref,
        // including G, F and D, gives null.
        return switch (ref) {
            case "C1" -> new ComponentValue(this, ref, 4, C1v, C1);
            case "C2" -> new ComponentValue(this, ref, 4, C2v, C2);
            case "R1" -> new ComponentValue(this, ref, 1, R1v, R1);
            case "R2" -> new ComponentValue(this, ref, 1, R2v, R2);
            case "R3" -> new ComponentValue(this, ref, 1, R3v, R3);
            case "R4" -> new ComponentValue(this, ref, 1, R4v, R4);
            case "R5" -> new ComponentValue(this, ref, 1, R5v, R5);
            case "U1", "U2" -> new ComponentValue(this, ref, 47, TheApp.getStringById(R.string.LblOA))
                    .addRow(TheApp.getStringById(R.string.ICMinGBW),
                            UnitFormatter.formatHertz(minGainBandwidth()));
            default -> null;
        };
    }
    @Override
    public final ArrayList getPrimaryItems(boolean html) {
        // Rows come in a fixed order: seven parts, then U1 and U2 with one shared gain-bandwidth
        // string, then text rows G, F and D matching the labels createComponents places. w0 holds
        // R5/R3, and q is a frequency in hertz.
        ArrayList<ComponentValue> items = new ArrayList<>();
        items.add(new ComponentValue(this, "C1", 4, C1v, C1));
        items.add(new ComponentValue(this, "C2", 4, C2v, C2));
        items.add(new ComponentValue(this, "R1", 1, R1v, R1));
        items.add(new ComponentValue(this, "R2", 1, R2v, R2));
        items.add(new ComponentValue(this, "R3", 1, R3v, R3));
        items.add(new ComponentValue(this, "R4", 1, R4v, R4));
        items.add(new ComponentValue(this, "R5", 1, R5v, R5));
        double w0 = getNaturalFrequency();
        double q = getQFactor();
        double qs = qFactor();
        String gbpr = UnitFormatter.formatHertz(scaledGain(w0, q, qs));
        items.add(new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA))
                .addRow(TheApp.getStringById(R.string.ICMinGBW), gbpr));
        items.add(new ComponentValue(this, "U2", 47, TheApp.getStringById(R.string.LblOA))
                .addRow(TheApp.getStringById(R.string.ICMinGBW), gbpr));
        String gain = formatGainInfo(w0);
        items.add(new ComponentValue(this, "G", -49, gain));
        String phase = TheApp.formatString(R.string.FltSchAllpassFreq2,
                UnitFormatter.formatHertz(q),
                UnitFormatter.formatDegrees(0.0));
        items.add(new ComponentValue(this, "F", -49, phase));
        // Element 0 of this one-point evaluation at freq is read as the delay, the quantity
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
        // Gain is R5/R3, which is 1 (0 dB) at the default gain. getQFactor() is a frequency in
        // hertz.
        double gain = getNaturalFrequency();
        // With the default parts q is about 31.5 kHz and qs about 0.58; gain tuning moves neither,
        // since neither depends on R3, R4 or R5.
        double q = getQFactor();
        double qs = qFactor();

        String gainLabel = TheApp.getStringById(R.string.SchGain);
        String gainText = TheApp.formatString(R.string.SchGain2,
                UnitFormatter.formatNumber(gain),
                UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)));
        result.add(new InfoRow(gainLabel, gainText));

        String freqLabel = TheApp.formatString(R.string.FltFreq1, UnitFormatter.formatDegrees(0.0));
        String freqText = UnitFormatter.formatHertz(getQFactor());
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
        // The inputs match minGainBandwidth, so this value equals the U1 and U2 rows.
        String gbwText = UnitFormatter.formatHertz(scaledGain(gain, q, qs));
        result.add(new InfoRow(gbwLabel, gbwText));

        return result;
    }
    @Override
    final double getNaturalFrequency() {
        // Uses plain double division: an R3 of zero gives infinity, or NaN when R5 is also zero.
        // solve changes both resistors, so a tuned pair shows its own ratio; R3 = 10 k with R5 =
        // 20 k gives 2, about 6 dB.
        return R5 / R3;
    }
    @Override
    public final ArrayList getDisplayItems(boolean html) {
        return createComponents();
    }
    @Override
    final double getQFactor() {
        // Returns 1/(2π·√(R1R2C1C2)) in hertz. The default parts give a root of 5.059e-6, so the
        // result is about 31.5 kHz.
        return 1.0 / (2.0 * Math.PI * Math.sqrt(C1R3C2R4()));
    }
    @Override
    public final void computeTable(double[] R, double[] L, double[] C) {
        // Q = 1/√3, the flattest delay: with a = R1(C1 + C2) the denominator is 1 + a·s + a²/3·s².
        // a starts at half the delay and is scaled until the delay at freq is the one asked for.
        // C1 = C2 is the series value near a/730, R1 = a/(2·C1), R2 = 4/3·R1, R3/R4 = 3 turns
        // the numerator's sign and R5 = gain·R3. 17.5 µs at 1 kHz give C1 = 12 nF, R1 = 365,
        // R2 = 486.7, R3 = R5 = 10.2 k and R4 = 3.4 k.
        double a = tolerance / 2.0;
        // Thirty fixed passes, each multiplying a by target delay over the delay a gives, so a
        // short delay makes a grow. The arguments are what numerator(), C1R3C2R4() and getScale()
        // return once C1 = C2 = C, R2 = 4/3·R1 and R3/R4 = 3: getScale is 2R1C = a, the product is
        // 4/3·R1²C² = a²/3, and numerator is 2R1C − 4R1C = −a.
        for (int i = 0; i < 30; ++i)
            a *= tolerance / cubicMagnitudeSquared(new double[]{freq}, -a, a * a / 3.0, a)[0];
        // C1 is rounded first and R1 is derived from it, so 2·R1·C1 still equals a after rounding.
        C1v = C2v = Solver.roundToSeries(a / 730.0, L);
        R1v = a / (2.0 * C1v);
        R2v = 4.0 / 3.0 * R1v;
        // The delay formulas see R3 only through R3/R4, so this fixed value does not change the
        // delay. R5 = gain·R3 then makes R5/R3 the requested gain, which is 10.2 k for both at the
        // default gain of 1.
        R3v = 10200.0;
        R4v = R3v / 3.0;
        R5v = gain * R3v;
        // Without this call the rounded fields, which every readout uses, would keep the previous
        // design.
        computeResponse(R, L, C);
    }
    @Override
    public final void computeResponse(double[] R, double[] L, double[] C) {
        // Replaces the working values, including any R3, R4 and R5 that solve set, with rounded
        // designed values. solve also writes R3v, R4v and R5v, so a later call keeps the tuned
        // values apart from rounding.
        C1 = Solver.roundToSeries(C1v, L);
        C2 = Solver.roundToSeries(C2v, L);

        R1 = Solver.roundToSeries(R1v, R);
        R2 = Solver.roundToSeries(R2v, R);
        R3 = Solver.roundToSeries(R3v, R);
        R4 = Solver.roundToSeries(R4v, R);
        R5 = Solver.roundToSeries(R5v, R);
    }
    @Override
    public void calculate(DataMap map) throws AnalysisException {
        // tolerance holds the delay wanted at freq, entered in µs.
        gain = map.getDouble("Gain");
        freq = map.getDouble("Freq");
        tolerance = map.getDouble("D") * 1e-6;
    }
    @Override
    public final TuneOption[] getNodes() {
        // Offers a single gain option. Its target shows the stored gain as a ratio and in dB (1
        // and 0 at the default), its start value is the current rounded R3, and it lists R3, R5
        // and a deviation header as designators. Its id is the one solve and analyze check.
        String desired = TheApp.getStringById(R.string.TuneLblGain);
        String target = TheApp.formatString(R.string.TuneTgtGain2,
                UnitFormatter.formatNumber(gain),
                UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(gain)));
        String initial = UnitFormatter.formatResistance(R3);
        ResistanceUnit[] units = ResistanceUnit.values();
        String[] desg = {"R3", "R5", TheApp.getStringById(R.string.TuneHdrDev)};
        return new TuneOption[]{new TuneOption(R.string.TuneLblGain, desired, target, "R3", initial, units, desg)};
    }
    @Override
    public final void analyze(int n, double upm, double[] resistors, double[] inductors, double[] capacitors, Listener listener) {
        // Only the gain option adds rows: addRatioRows gets the wanted gain, upm and ten times
        // upm, the resistance formatter and the resistor series. Any other n adds nothing.
        if (n == R.string.TuneLblGain) {
            addRatioRows(listener, gain, upm, upm * 10, UnitFormatter::formatResistance, resistors);
        }
    }
    @Override
    public final Complex[] getTransfer(int i, final double[] frequencies) {
        // This method and getNoise share the numerator, product and scale with getMagnitude, and
        // also take −R5/R3, the gain ratio that getMagnitude does not use.
        return complexHighpassSamples2(frequencies, -getNaturalFrequency(), numerator(), C1R3C2R4(), getScale());
    }
    @Override
    public final ScalableValue[] getNoise(int i, double fl, double fh, int n) {
        // Uses the same coefficient set and negated gain ratio as getTransfer.
        return dampedSineSamples(fl, fh, n, -getNaturalFrequency(), numerator(), C1R3C2R4(), getScale());
    }
    @Override
    public final double[] getMagnitude(int i, double[] freq) {
        // The freq parameter hides the field, so the caller's frequencies are used, not the design
        // frequency.
        return cubicMagnitudeSquared(freq, numerator(), C1R3C2R4(), getScale());
    }
}
