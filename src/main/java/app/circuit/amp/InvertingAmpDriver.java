/*
 * Sizes a differential-output driver built from an inverting stage (U1 with R1–R3) and a
 * non-inverting stage (U2 with R4–R6), each carrying half of a requested gain. calculate reads the
 * target gain and bandwidth. computeTable derives nominal resistor values from them, and
 * computeResponse rounds each value to the series in fixed. The reporting methods read the rounded
 * values, so those steps must run first for the reports to show computed values. getNodes offers
 * per-stage tuning only above a gain of 2, backed by solve and analyze, and restoreState keeps the
 * Gain and GainDb entries consistent with each other.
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
import calc2.TransferFunction;
import calc2.TuneOption;

import static calc2.Solver.roundToSeries;
import static calc2.UnitFormatter.dbToRatio;
import static calc2.UnitFormatter.formatDb;
import static calc2.UnitFormatter.formatHertz;
import static calc2.UnitFormatter.formatNumber;
import static calc2.UnitFormatter.formatResistance;
import static calc2.UnitFormatter.parseValue;
import static calc2.UnitFormatter.ratioToDb20;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every resistor is held as a nominal value and an actual value; the gain, input-resistance and
 * tuning outputs are all computed from the actual ones.
 */
final class InvertingAmpDriver extends CircuitComponent implements TransferFunction, Network, Serializable {
    /**
     * These stay at -1 until computeTable or solve sets them; for R5, computeTable also uses -1 to
     * mark the follower form.
     */
    private double r1Nominal = -1;
    private double r2Nominal = -1;
    private double r3Nominal = -1;
    private double r4Nominal = -1;
    private double r5Nominal = -1;
    private double r6Nominal = -1;
    /**
     * These hold the values rounded by computeResponse or, after solve, the user's picks taken
     * unrounded.
     */
    private double r1Actual = -1;
    private double r2Actual = -1;
    private double r3Actual = -1;
    private double r4Actual = -1;
    private double r5Actual = -1;
    private double r6Actual = -1;
    /**
     * Target gain set by calculate; while it is still 0, getNodes returns null.
     */
    private double gain = 0;
    /**
     * Matches the "100k" default of the Freq entry and the fallback used in calculate.
     */
    private double bandwidth = 100e3;

    InvertingAmpDriver(int index) {
        super(DriverType.InverterFollowerDiffOutDriver, index);
        // The Gain and GainDb entries use matching numbers: "2" and 2.0 against "6.021" and 6.0206
        // (20·log10 2), and 1e6 against 120 (20·log10 1e6).
        AbstractMap v = getContext();
        v.put("Gain", new Message(3, R.string.AmpInGain, "2", 2.0, 1e6));
        v.put("GainDb", new Message(3, R.string.AmpInGainDb, "6.021", 6.0206, 120.0));
        v.put("Freq", new Message(3, R.string.AmpInFreq, "100k", 1.0, 1e9));
    }
    /**
     * Sum of the two stage gains; for example, R2/R1 = 50k/10k and R6/R5 = 40k/10k give 5 + 5 =
     * 10.
     */
    private double totalGain() {
        return nonInvertingGain() + invertingGain();
    }
    private double invertingGain() {
        return r2Actual / r1Actual;
    }
    /**
     * A non-positive R5 means there is no R5–R6 divider, so this stage counts as unity gain.
     */
    private double nonInvertingGain() {
        return r5Actual > 0 ? 1 + r6Actual / r5Actual : 1;
    }

    // Op amps, resistors, grounds, wires, junctions and result labels of the schematic
    static ArrayList createSchematicElements() {
        ArrayList elements = new ArrayList<>();
        // U1 and its resistors R1–R3 sit at positive y, and U2 with R4–R6 at negative y; the input
        // wire at y = 150 branches at x = 50 down to R4.
        elements.add(new Component(250.0F, 125.0F, SchematicElement.OPAMP, "U1", 20.0F, -115.0F, 70.0F, -115.0F));
        elements.add(new Component(250.0F, -25.0F, SchematicElement.OPAMP_MIRRORED, "U2", 20.0F, 0.0F, 70.0F, 0.0F));
        elements.add(new Component(125.0F, 150.0F, SchematicElement.RESISTOR, "R1", 0.0F, 20.0F, 0.0F, -35.0F));
        elements.add(new Component(325.0F, 150.0F, SchematicElement.RESISTOR, "R2", 0.0F, 20.0F, 0.0F, -35.0F));
        elements.add(new Component(125.0F, 50.0F, SchematicElement.RESISTOR, "R3", 0.0F, 20.0F, 0.0F, -35.0F));
        elements.add(new Component(125.0F, -50.0F, SchematicElement.RESISTOR, "R4", 0.0F, 20.0F, 0.0F, -35.0F));
        elements.add(new Component(125.0F, -150.0F, SchematicElement.RESISTOR, "R5", 0.0F, 20.0F, 0.0F, -35.0F));
        elements.add(new Component(325.0F, -150.0F, SchematicElement.RESISTOR, "R6", 0.0F, 20.0F, 0.0F, -35.0F));
        elements.add(new Component(100.0F, 50.0F, SchematicElement.GROUND));
        elements.add(new Component(100.0F, -150.0F, SchematicElement.GROUND));
        elements.add(new Polyline(new float[]{0.0F, 100.0F}, new float[]{150.0F, 150.0F}));
        elements.add(new Polyline(new float[]{50.0F, 50.0F, 100.0F}, new float[]{150.0F, -50.0F, -50.0F}));
        elements.add(new Polyline(new float[]{200.0F, 200.0F, 300.0F}, new float[]{100.0F, 150.0F, 150.0F}));
        elements.add(new Polyline(new float[]{200.0F, 200.0F, 300.0F}, new float[]{-100.0F, -150.0F, -150.0F}));
        elements.add(new Polyline(new float[]{400.0F, 400.0F, 450.0F}, new float[]{75.0F, 150.0F, 150.0F}));
        elements.add(new Polyline(new float[]{400.0F, 400.0F, 450.0F}, new float[]{-75.0F, -150.0F, -150.0F}));
        elements.add(new Junction(50.0F, 150.0F));
        elements.add(new Junction(200.0F, 150.0F));
        elements.add(new Junction(200.0F, -150.0F));
        elements.add(new Junction(400.0F, 150.0F));
        elements.add(new Junction(400.0F, -150.0F));
        // These labels share the names G, G2 and Rin with the text rows added at the end of
        // getPrimaryItems.
        elements.add(new TextLabel("G", 50.0F, -225.0F));
        elements.add(new TextLabel("G2", 50.0F, -250.0F));
        elements.add(new TextLabel("Rin", 50.0F, -275.0F));
        return elements;
    }

    /**
     * Passes the target gain, the bandwidth and a factor of 50 to product; the result appears on
     * each op amp and among the secondary items.
     */
    private double minGbw() {
        return product(gain, bandwidth, 50.0);
    }
    private String formatNonInvGainLabel() {
        double ni = nonInvertingGain(), inv = invertingGain();
        return TheApp.formatString(R.string.DrvSchGainNI2, formatNumber(ni), formatNumber(inv));
    }
    private String formatGainLabel() {
        double g = totalGain();
        return TheApp.formatString(R.string.DrvSchGain2, formatNumber(g), formatDb(ratioToDb20(g)));
    }
    /**
     * Returns R1 alone, not a combination with any other resistor.
     */
    private double getInputResistance() {
        return r1Actual;
    }
    /**
     * For each tuning option, s holds the two resistor entries chosen by the user. An entry that
     * fails to parse becomes an AnalysisException, and an unknown id changes nothing.
     */
    @Override public final void solve(int id, String[] s, double[] fixed, double[] min, double[] max) throws AnalysisException {
        switch (id) {
            case R.string.TuneLblGainInv: try {
                // The user's picks are used as they are; only the bias resistor derived from them
                // is rounded.
                r1Actual = r1Nominal = parseValue(s[0]);
                r2Actual = r2Nominal = parseValue(s[1]);
                // R3 = R1 ∥ R2; for example, 10k and 50k give 8333.3 before rounding.
                r3Nominal = r1Nominal * r2Nominal / (r1Nominal + r2Nominal);
                r3Actual = roundToSeries(r3Nominal, fixed);
                break;
            } catch (NumberFormatException e) { throw new AnalysisException(e.getMessage()); }
            case R.string.TuneLblGainNonInv: try {
                r5Actual = r5Nominal = parseValue(s[0]);
                r6Actual = r6Nominal = parseValue(s[1]);
                // R4 = R5 ∥ R6; for example, 10k and 40k give 8k.
                r4Nominal = r5Nominal * r6Nominal / (r5Nominal + r6Nominal);
                r4Actual = roundToSeries(r4Nominal, fixed);
                break;
            } catch (NumberFormatException e) { throw new AnalysisException(e.getMessage()); }
            default: break;
        }
    }
    /**
     * Unknown labels return null. U1 and U2 share one entry shape and add the minimum GBW row only
     * when brief is false.
     */
    @Override public final ComponentValue findNode(String label, boolean brief) {
        switch (label) {
            case "R1": return new ComponentValue(this, label, 1, r1Nominal, r1Actual);
            case "R2": return new ComponentValue(this, label, 1, r2Nominal, r2Actual);
            case "R3": return new ComponentValue(this, label, 1, r3Nominal, r3Actual);
            case "R4": return new ComponentValue(this, label, 1, r4Nominal, r4Actual);
            case "R5": return new ComponentValue(this, label, 1, r5Nominal, r5Actual);
            case "R6": return new ComponentValue(this, label, 1, r6Nominal, r6Actual);
            case "U1":
            case "U2": ComponentValue cv = new ComponentValue(this, label, 47, TheApp.getStringById(R.string.LblOA));
                if (!brief) cv.addRow(TheApp.getStringById(R.string.ICMinGBW), formatHertz(minGbw()));
                return cv;
            default: return null;
        }
    }
    /**
     * Builds the same entries that findNode gives for each part, followed by the three gain and
     * input-resistance text rows.
     */
    @Override public final ArrayList getPrimaryItems(boolean brief) {
        ArrayList<ComponentValue> values = new ArrayList<>();
        values.add(new ComponentValue(this, "R1", 1, r1Nominal, r1Actual));
        values.add(new ComponentValue(this, "R2", 1, r2Nominal, r2Actual));
        values.add(new ComponentValue(this, "R3", 1, r3Nominal, r3Actual));
        values.add(new ComponentValue(this, "R4", 1, r4Nominal, r4Actual));
        values.add(new ComponentValue(this, "R5", 1, r5Nominal, r5Actual));
        values.add(new ComponentValue(this, "R6", 1, r6Nominal, r6Actual));
        ComponentValue u1 = new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA));
        if (!brief)
            u1.addRow(TheApp.getStringById(R.string.ICMinGBW), formatHertz(minGbw()));
        values.add(u1);
        ComponentValue u2 = new ComponentValue(this, "U2", 47, TheApp.getStringById(R.string.LblOA));
        if (!brief)
            u2.addRow(TheApp.getStringById(R.string.ICMinGBW), formatHertz(minGbw()));
        values.add(u2);
        values.add(new ComponentValue(this, "G", -49, formatGainLabel()));
        values.add(new ComponentValue(this, "G2", -49, formatNonInvGainLabel()));
        values.add(new ComponentValue(this, "Rin", -49, TheApp.formatString(R.string.DrvSchRin1, formatResistance(getInputResistance()))));
        return values;
    }
    @Override public final float[][] getCurve() {
        return new float[][] { {1, 1}, {1} };
    }
    @Override public final ArrayList getSecondaryItems(boolean brief) {
        ArrayList<InfoRow> info = new ArrayList<>();
        // This local shadows the field: it is the gain reached with the rounded resistors, not the
        // target.
        double gain = totalGain();
        info.add(new InfoRow(TheApp.getStringById(R.string.SchGain), TheApp.formatString(R.string.SchGain2, formatNumber(gain), formatDb(ratioToDb20(gain)))));
        info.add(new InfoRow(TheApp.getStringById(R.string.DrvRinMin), formatResistance(getInputResistance())));
        if (!brief)
            info.add(new InfoRow(TheApp.getStringById(R.string.AmpGBW), formatHertz(minGbw())));
        return info;
    }
    @Override public final ArrayList getDisplayItems(boolean brief) {
        return createSchematicElements();
    }
    @Override public final void computeTable(double[] fixed, double[] min, double[] max) {
        // Each side gives half the gain: R2/R1 = gain/2 on the inverting side, 1 + R6/R5 = gain/2
        // on the follower side, with R3 = R1‖R2 and R4 = R5‖R6 for bias balance.
        r1Nominal = 10000.0;
        // With gain 10: R2 = 0.5 × 10 × 10k = 50k, and R3 = 10k ∥ 50k = 8333.3.
        r2Nominal = 0.5 * gain * r1Nominal;
        r3Nominal = r1Nominal * r2Nominal / (r1Nominal + r2Nominal);
        // At gain 2 R5 = −1 selects the follower form, with R4 and R6 zero, as with R1 = R2 = 10k.
        r4Nominal = 0.0;
        r5Nominal = -1.0;
        r6Nominal = 0.0;
        // Above 2, for example at gain 10: R6 = (5 − 1) × 10k = 40k via evaluate, and R4 = 10k ∥
        // 40k = 8k, giving 1 + 4 = 5 on this side.
        if (gain > 2) {
            r5Nominal = 10000.0;
            r6Nominal = evaluate(r5Nominal);
            r4Nominal = r5Nominal * r6Nominal / (r5Nominal + r6Nominal);
        }
        // Rounds all six nominal values so that the reporting methods see series values.
        computeResponse(fixed, min, max);
    }
    @Override public final void computeResponse(double[] fixed, double[] min, double[] max) {
        // Each nominal value is rounded with the same series table, fixed.
        r1Actual = roundToSeries(r1Nominal, fixed);
        r2Actual = roundToSeries(r2Nominal, fixed);
        r3Actual = roundToSeries(r3Nominal, fixed);
        r4Actual = roundToSeries(r4Nominal, fixed);
        r5Actual = roundToSeries(r5Nominal, fixed);
        r6Actual = roundToSeries(r6Nominal, fixed);
    }
    @Override public final void calculate(DataMap dataMap) throws AnalysisException {
        // Only Gain is read here; restoreState keeps GainDb in step with it. A missing Freq falls
        // back to 100 kHz.
        gain = dataMap.getDouble("Gain");
        bandwidth = dataMap.getDoubleOr("Freq", 100e3);
    }
    /**
     * Called with the key that changed. A Gain entry rewrites GainDb as 20·log10 of the gain (2
     * gives about 6.021). A GainDb entry rewrites Gain through dbToRatio. Other keys leave state
     * untouched.
     */
    @Override public final void restoreState(HashMap state, Object key0, Object value) {
        if (key0.equals("Gain")) {
            try {
                double gain = parseValue(value.toString());
                // A zero, negative or unparsable gain has no dB value, so GainDb is set to an
                // empty string instead.
                if (gain > 0) {
                    state.put("GainDb", formatNumber(ratioToDb20(gain)));
                    return;
                }
            }
            catch (NumberFormatException ignore) {}
            state.put("GainDb", "");
        }
        else if (key0.equals("GainDb")) {
            try {
                double gain = parseValue(value.toString());
                state.put("Gain", formatNumber(dbToRatio(gain)));
            }
            catch (NumberFormatException ignore) { state.put("Gain", ""); }
        }
    }
    /**
     * Returns the R6 that makes 1 + R6/R5 equal gain/2 for R5 = f; with gain 10 and f = 10k it
     * returns 40k.
     */
    @Override public final double evaluate(double f) {
        return (0.5 * gain - 1.0) * f;
    }
    /**
     * The result is zero when ideal/actual equals gain/2 − 1. With gain 10 and actual 10k, ideal
     * 40k gives (8 + 2 − 10)/10 = 0, and ideal 45k gives 0.1.
     */
    @Override public final double getDeviation(double ideal, double actual) {
        return ((ideal + ideal) / actual + 2.0 - gain) / gain;
    }
    @Override public final TuneOption[] getNodes() {
        // At gain 2 or less, computeTable leaves R5 at -1 with no divider to tune, so no options
        // are offered.
        if (gain <= 2)
            return null;
        // Each option's id matches a case in solve and analyze. Each lists two resistor columns
        // plus a deviation column, and takes the current rounded R1 or R5 as its starting value.
        return new TuneOption[] {
                new TuneOption(R.string.TuneLblGainInv, TheApp.getStringById(R.string.TuneLblGainInv),
                        TheApp.formatString(R.string.TuneTgtGain2, formatNumber(gain), formatDb(ratioToDb20(gain))),
                        "R1", formatResistance(r1Actual), ResistanceUnit.values(), new String[]{ "R1", "R2", TheApp.getStringById(R.string.TuneHdrDev) }),
                new TuneOption(R.string.TuneLblGainNonInv, TheApp.getStringById(R.string.TuneLblGainNonInv),
                        TheApp.formatString(R.string.TuneTgtGain2, formatNumber(gain), formatDb(ratioToDb20(gain))),
                        "R5", formatResistance(r5Actual), ResistanceUnit.values(), new String[]{ "R5", "R6", TheApp.getStringById(R.string.TuneHdrDev) })
        };
    }
    @Override public final void analyze(int id, double evaluation, double[] fixed, double[] min, double[] max, Listener lsnr) {
        switch (id) {
            case R.string.TuneLblGainInv:
                // On the inverting side the wanted R2/R1 ratio is gain/2, passed along with
                // evaluation and ten times evaluation.
                addRatioRows(lsnr, 0.5 * gain, evaluation, 10 * evaluation, x -> formatResistance(x), fixed);
                break;
            case R.string.TuneLblGainNonInv:
                // The follower side passes this driver itself as the TransferFunction instead of a
                // fixed ratio, since its ratio is gain/2 − 1 as computed by evaluate.
                addTransferRows(lsnr, this, evaluation, 10 * evaluation, x -> formatResistance(x), fixed);
                break;
            default: break;
        }
    }
}
