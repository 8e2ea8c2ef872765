/*
 * Sizes and reports a differential-in, differential-out stage from a requested gain. calculate
 * stores gain and frequency. computeTable fixes R1, derives RG and calls computeResponse, which
 * rounds both to the series given; the report methods then read the rounded values for the
 * achieved gain. RG counts only while its rounded value is positive: otherwise findNode and the
 * primary items drop it and the gain falls back to 1. computeTable marks RG -1 for a requested
 * gain of 1 or less, and since all resistor fields start at -1, calls must go calculate,
 * computeTable, then the report methods.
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
 * Differential-in, differential-out amplifier: two non-inverting op-amps, each with feedback
 * resistor R1, share the gain resistor RG between their inverting inputs. The differential gain
 * is 1 + 2 R1 / RG and the common-mode gain is 1. A gain of 1 leaves RG out (-1).
 */
final class DifferentialInOutAmplifier extends CircuitComponent implements Serializable {
    /**
     * gain is the requested value; it sizes RG and sets the GBW figure, while the shown gain comes
     * from the rounded resistors.
     */
    private double gain = 10.0, frequency = 100000.0;
    /**
     * Min fields hold ideal values and Max fields the series-rounded ones; -1 means not yet
     * computed or, for rgMin, no RG.
     */
    private double r1Min = -1, rgMin = -1;
    private double r1Max = -1, rgMax = -1;

    DifferentialInOutAmplifier(int id) {
        super(AmplifierType.DiffInDiffOutAmplifier, id);
        AbstractMap context = getContext();
        // The lower limits 1 and 0 dB are the same ratio, and gain 1 is the case that leaves RG
        // out.
        context.put("Gain", new Message(3, R.string.AmpInGain, "10", 1, 1000000));
        context.put("GainDb", new Message(3, R.string.AmpInGainDb, "20", 0, 120));
        context.put("Freq", new Message(3, R.string.AmpInFreq, "100k", 1, 1e12));
    }

    static ArrayList createComponents() {
        ArrayList list = new ArrayList();
        list.add(new Component(200.0f, 225.0f, SchematicElement.OPAMP_MIRRORED, "U1", 40.0f, 10.0f, 100.0f, 10.0f));
        list.add(new Component(200.0f, -75.0f, SchematicElement.OPAMP, "U2", 40.0f, -125.0f, 100.0f, -125.0f));
        // Both feedback resistors share the name R1, so one findNode entry gives the value for
        // both.
        list.add(new Component(225.0f, 75.0f, SchematicElement.RESISTOR, "R1", 0.0f, 20.0f, 0.0f, -35.0f));
        list.add(new Component(225.0f, -25.0f, SchematicElement.RESISTOR, "R1", 0.0f, 20.0f, 0.0f, -35.0f));
        list.add(new Component(125.0f, 50.0f, SchematicElement.RESISTOR_VERTICAL, "RG", 20.0f, -40.0f, 20.0f, -60.0f));
        list.add(new Polyline(new float[]{0.0f, 150.0f}, new float[]{200.0f, 200.0f}));
        list.add(new Polyline(new float[]{0.0f, 150.0f}, new float[]{-150.0f, -150.0f}));
        list.add(new Polyline(new float[]{150.0f, 125.0f, 125.0f}, new float[]{150.0f, 150.0f, 75.0f}));
        list.add(new Polyline(new float[]{150.0f, 125.0f, 125.0f}, new float[]{-100.0f, -100.0f, 25.0f}));
        list.add(new Polyline(new float[]{125.0f, 200.0f}, new float[]{75.0f, 75.0f}));
        list.add(new Polyline(new float[]{125.0f, 200.0f}, new float[]{-25.0f, -25.0f}));
        list.add(new Polyline(new float[]{300.0f, 350.0f, 350.0f, 450.0f}, new float[]{75.0f, 75.0f, 175.0f, 175.0f}));
        list.add(new Polyline(new float[]{300.0f, 350.0f, 350.0f, 450.0f}, new float[]{-25.0f, -25.0f, -125.0f, -125.0f}));
        list.add(new Junction(125.0f, 75.0f));
        list.add(new Junction(125.0f, -25.0f));
        list.add(new Junction(350.0f, 175.0f));
        list.add(new Junction(350.0f, -125.0f));
        return list;
    }

    private double getDiffGain() {
        // The rgMax > 0 test covers the no-RG case, so the gain shows as exactly 1 instead of
        // dividing by a non-positive value. With R1 = 10k and gain 10, RG = 2.222k gives 1 +
        // 20k/2.222k = 10 before rounding.
        return (rgMax > 0) ? 1.0 + 2.0 * r1Max / rgMax : 1.0;
    }

    private double getGainBandwidth() {
        // Uses the requested gain, not getDiffGain, so rounding RG does not change the GBW shown.
        return product(gain, frequency, 100.0);
    }

    private String describeGain(int id) {
        double g = getDiffGain();
        return TheApp.formatString(id, UnitFormatter.formatNumber(g), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(g)));
    }

    private ComponentValue opAmp(String node, boolean isGbw) {
        // One entry serves both op-amps; the GBW row is added only when isGbw is false, the same
        // gate used in getSecondaryItems.
        ComponentValue result = new ComponentValue(this, node, 47, TheApp.getStringById(R.string.LblOA));
        if (!isGbw) {
            result.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(getGainBandwidth()));
        }
        return result;
    }

    @Override
    public final ComponentValue findNode(String node, boolean isGbw) {
        switch (node) {
            case "R1":
                return new ComponentValue(this, node, 1, r1Min, r1Max);
            case "RG":
                // Without a positive RG, asking for RG gives the same null as an unknown name.
                return (rgMax > 0) ? new ComponentValue(this, node, 1, rgMin, rgMax) : null;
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
        // RG is left out of the list, rather than shown as -1, when its rounded value is not
        // positive.
        if (rgMax > 0) {
            result.add(new ComponentValue(this, "RG", 1, rgMin, rgMax));
        }
        result.add(opAmp("U1", isGbw));
        result.add(opAmp("U2", isGbw));
        // Its name matches the "G" TextLabel that getDisplayItems adds.
        result.add(new ComponentValue(this, "G", -49, describeGain(R.string.AmpSchGain2)));
        return result;
    }

    @Override
    public final ArrayList getSecondaryItems(boolean isGbw) {
        ArrayList result = new ArrayList();
        result.add(new InfoRow(TheApp.getStringById(R.string.SchGain), describeGain(R.string.SchGain2)));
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
     * R1 is fixed at 10k; RG = 2 R1 / (gain - 1) gives the requested differential gain.
     */
    @Override
    public final void computeTable(double[] w, double[] vs, double[] irange) {
        r1Min = 10000.0;
        // Gain 10 gives RG = 20k/9 ≈ 2.222k. Gain 1 would need an infinite RG and lower gains a
        // negative one, so -1 stands for leaving it out.
        rgMin = (gain > 1.0) ? 2.0 * r1Min / (gain - 1.0) : -1;
        computeResponse(w, vs, irange);
    }

    @Override
    public final void computeResponse(double[] w, double[] vs, double[] irange) {
        // Re-rounds the stored ideal values against w without recomputing them; an rgMin of -1
        // goes through roundToSeries as well, and the rgMax > 0 tests decide what follows.
        r1Max = Solver.roundToSeries(r1Min, w);
        rgMax = Solver.roundToSeries(rgMin, w);
    }

    @Override
    public final void calculate(DataMap dm) throws AnalysisException {
        // Freq is optional and falls back to 100 kHz; GainDb is not read, since restoreState keeps
        // it in step with Gain.
        gain = dm.getDouble("Gain");
        frequency = dm.getDoubleOr("Freq", 100000.0);
    }

    @Override
    public final void restoreState(HashMap store, Object key, Object mValue) {
        // Keeps Gain and GainDb in step.
        if (key.equals("Gain")) {
            String s = "";
            try {
                double value = UnitFormatter.parseValue(mValue.toString());
                if (value > 0.0) {
                    s = UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(value));
                }
            } catch (NumberFormatException ignore) {
            }
            store.put("GainDb", s);
        } else if (key.equals("GainDb")) {
            String s = "";
            try {
                s = UnitFormatter.formatNumber(UnitFormatter.dbToRatio(UnitFormatter.parseValue(mValue.toString())));
            } catch (NumberFormatException ignore) {
            }
            store.put("Gain", s);
        }
    }
}
