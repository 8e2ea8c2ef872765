/*
 * Sizes and reports a non-inverting stage whose phase error is compensated by a matched second
 * op-amp stage. calculate stores the requested gain and frequency. computeTable derives the ideal
 * R1 and R2 from that gain and hands off to computeResponse, which rounds both to the series
 * passed in. The report methods read the rounded pair to show the achieved gain and the two phase
 * errors, while the op-amp GBW comes from the requested gain and frequency. The resistor fields
 * start at -1, so calls must go calculate, computeTable, then the report methods.
 */
package amplifier2;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Solver;
import calc2.UnitFormatter;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Non-inverting amplifier with active phase-error compensation: U2, a second amplifier of the
 * same gain (matched R1/R2 pair), sits in the feedback path of U1. With two matched op-amps of
 * gain-bandwidth GBW the phase error at f falls from about atan(G f / GBW) to about
 * (G f / GBW)^3 radians.
 */
final class ActivePhaseErrorCompensationAmplifier extends CircuitComponent implements Serializable {
    /**
     * The defaults match the constructor's "10" and "100k" fields. gain is the requested value and
     * feeds only the R2 sizing and the GBW figure; the shown gain is recomputed from the rounded
     * resistors.
     */
    private double gain = 10.0, frequency = 100000.0;
    /**
     * Min fields hold the ideal values from computeTable, and Max fields the same values rounded
     * to the series; -1 marks a value not yet computed.
     */
    private double r1Min = -1, r2Min = -1;
    private double r1Max = -1, r2Max = -1;

    ActivePhaseErrorCompensationAmplifier(int id) {
        super(AmplifierType.ActivePhaseErrorCompensation, id);
        AbstractMap context = getContext();
        // Gain and GainDb are two views of one setting, kept in step by restoreState; their lower
        // limits are the same ratio, since 20 log10(1.01) ≈ 0.0864 dB.
        context.put("Gain", new Message(3, R.string.AmpInGain, "10", 1.01, 1000000));
        context.put("GainDb", new Message(3, R.string.AmpInGainDb, "20", 0.0864, 120));
        context.put("Freq", new Message(3, R.string.AmpInFreq, "100k", 1, 1e12));
    }

    static ArrayList createComponents() {
        ArrayList list = new ArrayList();
        // U2 amplifies the output by the same gain G, and U1's R2/R1 divides U2's output back by G.
        list.add(new Component(200.0f, 175.0f, SchematicElement.OPAMP_MIRRORED, "U1", 40.0f, 10.0f, 100.0f, 10.0f));
        list.add(new Component(450.0f, 0.0f, SchematicElement.OPAMP_ALT, "U2", -40.0f, 10.0f, -100.0f, 10.0f));
        list.add(new Component(75.0f, 25.0f, SchematicElement.RESISTOR_VERTICAL, "R1", 20.0f, -40.0f, 20.0f, -60.0f));
        list.add(new Component(150.0f, 50.0f, SchematicElement.RESISTOR, "R2", 0.0f, -35.0f, 0.0f, -55.0f));
        // U2's pair reuses the names R1 and R2, so one findNode entry and one value cover both
        // matched pairs.
        list.add(new Component(600.0f, -100.0f, SchematicElement.RESISTOR_VERTICAL, "R1", 20.0f, -40.0f, 20.0f, -60.0f));
        list.add(new Component(375.0f, -150.0f, SchematicElement.RESISTOR, "R2", 0.0f, 20.0f, 0.0f, -35.0f));
        list.add(new Component(75.0f, -50.0f, SchematicElement.GROUND));
        list.add(new Component(600.0f, -175.0f, SchematicElement.GROUND));
        list.add(new Polyline(new float[]{0.0f, 150.0f}, new float[]{150.0f, 150.0f}));
        list.add(new Polyline(new float[]{150.0f, 75.0f, 75.0f}, new float[]{100.0f, 100.0f, 50.0f}));
        list.add(new Polyline(new float[]{75.0f, 125.0f}, new float[]{50.0f, 50.0f}));
        list.add(new Polyline(new float[]{225.0f, 300.0f, 300.0f, 350.0f}, new float[]{50.0f, 50.0f, -150.0f, -150.0f}));
        list.add(new Polyline(new float[]{350.0f, 650.0f}, new float[]{125.0f, 125.0f}));
        list.add(new Polyline(new float[]{550.0f, 550.0f, 500.0f}, new float[]{125.0f, -25.0f, -25.0f}));
        list.add(new Polyline(new float[]{500.0f, 600.0f}, new float[]{-75.0f, -75.0f}));
        list.add(new Polyline(new float[]{450.0f, 525.0f, 525.0f}, new float[]{-150.0f, -150.0f, -75.0f}));
        list.add(new Junction(75.0f, 50.0f));
        list.add(new Junction(300.0f, -50.0f));
        list.add(new Junction(550.0f, 125.0f));
        list.add(new Junction(525.0f, -75.0f));
        return list;
    }

    private double getGain() {
        // This is the achieved gain from the rounded pair, not the requested one: gain 10 gives R1
        // = 1k and R2 = 9k, or exactly 10 if both stay put, but if rounding moves R2 to a
        // neighbouring series value the shown gain moves with it.
        return 1.0 + r2Max / r1Max;
    }

    /**
     * The same gain-bandwidth rule as the other amplifiers: 100 times gain times frequency.
     */
    private double getGainBandwidth() {
        return product(gain, frequency, 100.0);
    }

    /** Phase error in degrees of a plain non-inverting stage with the same op-amp. */
    private double getPlainPhaseError() {
        // The ratio x = G f / GBW drives both error figures; with x = 0.01 the plain error is
        // atan(0.01) ≈ 0.573 degrees.
        return Math.toDegrees(Math.atan(getGain() * frequency / getGainBandwidth()));
    }

    /** Phase error in degrees with the active compensation. */
    private double getCompensatedPhaseError() {
        // The cube is taken in radians and only then converted, so x = 0.01 gives 1e-6 rad ≈
        // 5.7e-5 degrees, about four orders of magnitude below the plain figure.
        return Math.toDegrees(Math.pow(getGain() * frequency / getGainBandwidth(), 3));
    }

    private String describeGain(int id) {
        double g = getGain();
        return TheApp.formatString(id, UnitFormatter.formatNumber(g), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(g)));
    }

    private ComponentValue opAmp(String node, boolean isGbw) {
        // One entry shape serves both op-amps; the minimum GBW row is added only when isGbw is
        // false, the same gate getSecondaryItems uses for its GBW row.
        ComponentValue result = new ComponentValue(this, node, 47, TheApp.getStringById(R.string.LblOA));
        if (!isGbw) {
            result.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(getGainBandwidth()));
        }
        return result;
    }

    @Override
    public final ComponentValue findNode(String node, boolean isGbw) {
        // U1 and U2 share one GBW figure, and any other name, including G, returns null.
        switch (node) {
            case "R1":
                return new ComponentValue(this, node, 1, r1Min, r1Max);
            case "R2":
                return new ComponentValue(this, node, 1, r2Min, r2Max);
            case "U1":
            case "U2":
                return opAmp(node, isGbw);
        }
        return null;
    }

    @Override
    public final ArrayList getPrimaryItems(boolean isGbw) {
        ArrayList result = new ArrayList();
        result.add(new ComponentValue(this, "R1", 1, r1Min, r1Max));
        result.add(new ComponentValue(this, "R2", 1, r2Min, r2Max));
        result.add(opAmp("U1", isGbw));
        result.add(opAmp("U2", isGbw));
        // Its name matches the "G" TextLabel that getDisplayItems adds to the schematic.
        result.add(new ComponentValue(this, "G", -49, describeGain(R.string.AmpSchGain2)));
        return result;
    }

    @Override
    public final ArrayList getSecondaryItems(boolean isGbw) {
        ArrayList result = new ArrayList();
        result.add(new InfoRow(TheApp.getStringById(R.string.SchGain), describeGain(R.string.SchGain2)));
        // Both errors are negated so they read as lag; the compensated value is the first argument
        // of the SchVal2 pair and the plain one the second.
        result.add(new InfoRow(TheApp.getStringById(R.string.ChartLblPhase),
                TheApp.formatString(R.string.SchVal2, UnitFormatter.formatDegrees(-getCompensatedPhaseError()),
                        UnitFormatter.formatDegrees(-getPlainPhaseError()))));
        if (!isGbw) {
            result.add(new InfoRow(TheApp.getStringById(R.string.AmpGBW), UnitFormatter.formatHertz(getGainBandwidth())));
        }
        return result;
    }

    @Override
    public final ArrayList getDisplayItems(boolean isGbw) {
        ArrayList result = createComponents();
        result.add(new TextLabel("G", 75.0f, -225.0f));
        return result;
    }

    @Override
    public final float[][] getCurve() {
        return new float[][]{{1, 1}, {1}};
    }

    /**
     * R1 is fixed at 1k and R2 = (gain - 1) R1; U2's pair is the same.
     */
    @Override
    public final void computeTable(double[] w, double[] vs, double[] irange) {
        r1Min = 1000.0;
        // Gain 10 gives R2 = 9k, and the lowest allowed gain of 1.01 gives R2 = 10 ohms.
        r2Min = (gain - 1.0) * r1Min;
        // Rounding is left to computeResponse, so the ideal Min values stay available as the first
        // value of each ComponentValue pair.
        computeResponse(w, vs, irange);
    }

    @Override
    public final void computeResponse(double[] w, double[] vs, double[] irange) {
        // Rounds from the Min fields without recomputing them, so calling it alone re-rounds the
        // last computed values against a new series w.
        r1Max = Solver.roundToSeries(r1Min, w);
        r2Max = Solver.roundToSeries(r2Min, w);
    }

    @Override
    public final void calculate(DataMap dm) throws AnalysisException {
        gain = dm.getDouble("Gain");
        // Only Gain is read; GainDb follows it through restoreState. Freq is optional and falls
        // back to the same 100 kHz as the field default.
        frequency = dm.getDoubleOr("Freq", 100000.0);
    }

    @Override
    public final void restoreState(HashMap store, Object key, Object mValue) {
        // Keeps Gain and GainDb in step.
        if (key.equals("Gain")) {
            // Editing Gain rewrites GainDb and vice versa, e.g. Gain 10 writes GainDb 20; keys
            // other than these two are left alone.
            String s = "";
            try {
                double value = UnitFormatter.parseValue(mValue.toString());
                // A zero or negative ratio has no dB value, so GainDb is cleared to an empty
                // string, as it is on a parse failure.
                if (value > 0.0) {
                    s = UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(value));
                }
            } catch (NumberFormatException ignore) {
            }
            store.put("GainDb", s);
        } else if (key.equals("GainDb")) {
            String s = "";
            try {
                // Only a parse failure leaves Gain empty here; unlike the Gain branch, there is no
                // positivity check.
                s = UnitFormatter.formatNumber(UnitFormatter.dbToRatio(UnitFormatter.parseValue(mValue.toString())));
            } catch (NumberFormatException ignore) {
            }
            store.put("Gain", s);
        }
    }
}
