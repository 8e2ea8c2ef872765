/*
 * Sizes and reports a driver that turns a single-ended input into a differential output, with the
 * gain set by R1 and R2. calculate stores the requested gain and frequency. computeTable derives
 * nominal resistor values from the gain, and computeResponse rounds each one to the series passed
 * in nfs. The UI reads the rounded values back through findNode, getPrimaryItems and
 * getSecondaryItems. The resistor fields start at -1, so these reports make sense only after
 * calculate and computeTable have run. solve and analyze let the user tune the gain by choosing R1
 * and R2 directly.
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

//single-ended in, differential out driver
final class SingleEndedDiffAmp extends CircuitComponent implements Network, Serializable {
    /**
     * Ideal resistances in ohms; R5 keeps -1 when the gain needs no R5.
     */
    private double r1Nominal = -1, r2Nominal = -1, r3Nominal = -1, r4Nominal = -1, r5Nominal = -1;
    /**
     * Values after rounding to the chosen series; the achieved gain and Rin are computed from
     * these, not from the nominal ones.
     */
    private double r1Actual = -1, r2Actual = -1, r3Actual = -1, r4Actual = -1, r5Actual = -1;
    /**
     * Requested gain as a plain ratio, set by calculate; it is 0 until then.
     */
    private double gain = 0;
    /**
     * Operating frequency in hertz, matching the "100k" default of the Freq input and the fallback
     * in calculate.
     */
    private double frequency = 100e3D;

    /**
     * Registers the three user inputs under the keys that calculate and restoreState read, each
     * with a default and an allowed range; Gain and GainDb describe the same value, 2 and about
     * 6.021 dB.
     */
    SingleEndedDiffAmp(int i) {
        super(DriverType.SingleEndedToDiffOutDriver, i);
        AbstractMap context = getContext();
        context.put("Gain", new Message(3, R.string.AmpInGain, "2", 1e-3D, 1e6D));
        context.put("GainDb", new Message(3, R.string.AmpInGainDb, "6.021", -60, 120));
        context.put("Freq", new Message(3, R.string.AmpInFreq, "100k", 1, 1e9D));
    }

    /**
     * Gain actually reached with the rounded parts; R1 = 1k and R2 = 2k give 2·2000/1000 = 4.
     */
    private double computeGain() {
        return 2 * r2Actual / r1Actual;
    }

    /**
     * Builds the fixed drawing: two op-amps, the resistors, ground, wires, junction dots and text
     * labels, all at fixed drawing coordinates; the labels G and Rin share names with items that
     * getPrimaryItems adds.
     */
    static ArrayList buildSchematic() {
        ArrayList list = new ArrayList();

        list.add(new Component(200, 175, SchematicElement.OPAMP, "U1", 80, -30, 70, -90));
        list.add(new Component(200, -100, SchematicElement.OPAMP_MIRRORED, "U2", 80, -30, 70, -90));

        list.add(new Component(75, 150, SchematicElement.RESISTOR, "R1", 0, 40, 0, 20));
        list.add(new Component(300, 200, SchematicElement.RESISTOR, "R2", -10, 20, 20, 20));
        list.add(new Component(175, 50, SchematicElement.RESISTOR, "R3", 60, 5, 90, 5));
        // Four resistors carry the label R3, so all of them show the one R3 value.
        list.add(new Component(250, 25, SchematicElement.RESISTOR, "R3", -10, -30, 20, -30));

        list.add(new Component(250, -50, SchematicElement.RESISTOR, "R3", -10, 20, 20, 20));
        list.add(new Component(175, -75, SchematicElement.RESISTOR, "R3", 60, -25, 90, -25));
        list.add(new Component(75, -175, SchematicElement.RESISTOR, "R4", 0, 20, 0, -35));
        list.add(new Component(75, 25, SchematicElement.RESISTOR_VERTICAL, "R5", 20, -20, 20, -40));

        list.add(new Component(50, -175, SchematicElement.GROUND));

        // Each Polyline is a wire given by two coordinate arrays of equal length, one point per
        // index.
        list.add(new Polyline(new float[]{0, 50}, new float[]{150, 150}));
        list.add(new Polyline(new float[]{150, 150, 225}, new float[]{100, 25, 25}));

        list.add(new Polyline(new float[]{250, 350}, new float[]{50, 50}));
        list.add(new Polyline(new float[]{325, 375}, new float[]{25, 25}));
        list.add(new Polyline(new float[]{250, 375}, new float[]{-75, -75}));

        list.add(new Polyline(new float[]{150, 150, 225}, new float[]{-125, -50, -50}));

        list.add(new Polyline(new float[]{150, 150, 275}, new float[]{150, 200, 200}));
        list.add(new Polyline(new float[]{375, 375}, new float[]{200, -150}));
        list.add(new Polyline(new float[]{325, 350, 350, 450}, new float[]{-50, -50, 150, 150}));
        list.add(new Polyline(new float[]{350, 450}, new float[]{-150, -150}));

        list.add(new Polyline(new float[]{75, 75, 125}, new float[]{50, 100, 100}));
        list.add(new Polyline(new float[]{75, 75, 125}, new float[]{-50, -125, -125}));

        list.add(new Junction(150, 150));
        list.add(new Junction(150, 50));
        list.add(new Junction(150, -75));

        list.add(new Junction(350, 125));
        list.add(new Junction(350, 50));
        list.add(new Junction(375, 25));
        list.add(new Junction(375, -75));
        list.add(new Junction(375, -150));


        list.add(new TextLabel(10, -150, TheApp.getStringById(R.string.SchVref)));
        list.add(new TextLabel("G", 75, -250));
        list.add(new TextLabel("Rin", 75, -275));

        return list;
    }

    /**
     * Minimum gain-bandwidth for the op-amps, derived by the shared product helper from the
     * requested gain (not the rounded one), the frequency and a factor of 100.
     */
    private double gainBandwidth() {
        return CircuitComponent.product(gain, frequency, 100);
    }

    /**
     * Caption showing the achieved gain both as a ratio and in decibels.
     */
    private String gainLabel() {
        double gain_ = computeGain();
        return TheApp.formatString(R.string.DrvSchGain2, UnitFormatter.formatNumber(gain_),
                UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain_)));
    }

    /**
     * Input resistance is taken as R1 alone.
     */
    private double inputResistance() {
        return r1Actual;
    }

    @Override
    public final void solve(int resId, String[] vals, double[] nfs, double[] rs,
                            double[] pw) throws AnalysisException {
        // Only the gain tuning option is handled; any other id leaves the state unchanged.
        switch (resId) {
            case R.string.TuneLblGain:
                try {
                    // Nominal and actual both take the user's values as typed, so R1 and R2 are
                    // not rounded to the series here.
                    r1Nominal = r1Actual = UnitFormatter.parseValue(vals[0]);
                    r2Nominal = r2Actual = UnitFormatter.parseValue(vals[1]);
                    // R5 is cleared first so that a gain of 2 or less leaves it unused; above 2 it
                    // is rebuilt from the new R2/R1 ratio, e.g. R3 = 1k, R1 = 1k and R2 = 3k give
                    // R5 = 1000/(3 − 1) = 500.
                    r5Nominal = -1;
                    //R5 is only used for gains above 2
                    if (gain > 2)
                        r5Nominal = r3Nominal / ((r2Actual / r1Actual) - 1);
                    r5Actual = Solver.roundToSeries(r5Nominal, nfs);
                } catch (NumberFormatException e) {
                    // A value that does not parse is reported as an analysis error carrying the
                    // parser's message.
                    throw new AnalysisException(e.getMessage());
                }
                break;
        }
    }

    @Override
    public final ComponentValue findNode(String nodeName, boolean isRunning) {
        switch (nodeName) {

            case "R1":
                return new ComponentValue(this, nodeName, 0x1, r1Nominal, r1Actual);
            case "R2":
                return new ComponentValue(this, nodeName, 0x1, r2Nominal, r2Actual);
            case "R3":
                return new ComponentValue(this, nodeName, 0x1, r3Nominal, r3Actual);
            case "R4":
                return new ComponentValue(this, nodeName, 0x1, r4Nominal, r4Actual);
            case "R5":
                // An unused R5, where r5Actual is not positive, is shown as infinite resistance
                // rather than -1.
                return r5Actual > 0 ? new ComponentValue(this, nodeName, 0x1, r5Nominal, r5Actual) :
                        new ComponentValue(this, nodeName, 0x1, Double.POSITIVE_INFINITY,
                                Double.POSITIVE_INFINITY);

            case "U1":
            case "U2":
                final ComponentValue opamp = new ComponentValue(this, nodeName, 47,
                        TheApp.getStringById(R.string.LblOA));

                // The minimum gain-bandwidth row is added only when not running.
                if (!isRunning) {
                    opamp.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
                }
                return opamp;
        }
        return null;
    }

    @Override
    public final ArrayList getPrimaryItems(boolean isRunning) {
        ArrayList values = new ArrayList();

        values.add(new ComponentValue(this, "R1", 0x1, r1Nominal, r1Actual));
        values.add(new ComponentValue(this, "R2", 0x1, r2Nominal, r2Actual));
        values.add(new ComponentValue(this, "R3", 0x1, r3Nominal, r3Actual));
        values.add(new ComponentValue(this, "R4", 0x1, r4Nominal, r4Actual));
        // Here R5 is listed with its raw values, which are -1 when it is unused.
        values.add(new ComponentValue(this, "R5", 0x1, r5Nominal, r5Actual));

        final ComponentValue opamp1 = new ComponentValue(this, "U1", 47,
                TheApp.getStringById(R.string.LblOA));
        if (!isRunning) {
            opamp1.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
        }
        values.add(opamp1);

        final ComponentValue opamp2 = new ComponentValue(this, "U2", 47,
                TheApp.getStringById(R.string.LblOA));
        if (!isRunning) {
            opamp2.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
        }
        values.add(opamp2);


        // The gain caption uses the rounded resistors; the Rin caption uses R1.
        values.add(new ComponentValue(this, "G", -49, gainLabel()));
        values.add(new ComponentValue(this, "Rin", -49,
                TheApp.formatString(R.string.DrvSchRin1, UnitFormatter.formatResistance(inputResistance()))));
        return values;
    }

    @Override
    public final float[][] getCurve() {
        return new float[][]{{1, 1}, {1}};
    }

    //gain and Rin==R1
    @Override
    public final ArrayList getSecondaryItems(boolean isRunning) {
        final ArrayList list = new ArrayList();
        final double g = computeGain();
        list.add(new InfoRow(TheApp.getStringById(R.string.SchGain),
                TheApp.formatString(R.string.SchGain2,
                        UnitFormatter.formatNumber(g),
                        UnitFormatter.formatDb(UnitFormatter.ratioToDb20(g)))));

        list.add(new InfoRow(TheApp.getStringById(R.string.DrvRinMin),
                UnitFormatter.formatResistance(inputResistance())));

        // Gain-bandwidth is listed only when not running, as in findNode and getPrimaryItems.
        if (!isRunning) {
            list.add(new InfoRow(TheApp.getStringById(R.string.AmpGBW),
                    UnitFormatter.formatHertz(gainBandwidth())));
        }
        return list;
    }

    @Override
    public final ArrayList getDisplayItems(boolean isRunning) {
        return buildSchematic();
    }

    @Override
    public final void computeTable(double[] nfs, double[] rs, double[] pw) {
        // The gain is 2·R2/R1, so R2 = gain/2·R1: the default gain 2 gives R1 = R2 = 1k. R5 is
        // used only above gain 2, R5 = R3/(R2/R1 − 1) as in solve.
        r3Nominal = r1Nominal = 1e3D;
        r2Nominal = gain * 0.5D * r1Nominal;
        r5Nominal = gain > 2 ? r3Nominal / (r2Nominal / r1Nominal - 1) : -1;
        r4Nominal = 0.5e3D;
        // Rounding follows at once, so after computeTable the actual values are the new nominal
        // ones snapped to the series.
        computeResponse(nfs, rs, pw);
    }

    @Override
    public final void computeResponse(double[] nfs, double[] rs, double[] pw) {
        // Each nominal value is snapped to the series given in nfs; rs and pw are not used here.
        r1Actual = Solver.roundToSeries(r1Nominal, nfs);
        r2Actual = Solver.roundToSeries(r2Nominal, nfs);
        r3Actual = Solver.roundToSeries(r3Nominal, nfs);
        r4Actual = Solver.roundToSeries(r4Nominal, nfs);
        r5Actual = Solver.roundToSeries(r5Nominal, nfs);
    }

    @Override
    public final void calculate(DataMap data) throws AnalysisException {
        // Gain has no fallback, while Freq defaults to 100 kHz when absent.
        gain = data.getDouble("Gain");
        frequency = data.getDoubleOr("Freq", 100e3D);
    }

    @Override
    public final void restoreState(HashMap hashMap, Object key, Object newVal) {
        // Keeps Gain and GainDb in step: editing one rewrites the other in the same map.
        if (key.equals("Gain")) {
            double d = -1;
            try {
                d = UnitFormatter.parseValue(newVal.toString());
            } catch (NumberFormatException e) {
            }
            // Only a positive ratio has a decibel value; zero, negative or unparseable input
            // clears GainDb.
            if (d > 0) {
                hashMap.put("GainDb", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(d)));
            } else {
                hashMap.put("GainDb", "");
            }
        } else if (key.equals("GainDb")) {
            try {
                // Any dB value converts to a ratio; text that fails to parse clears Gain.
                hashMap.put("Gain",
                        UnitFormatter.formatNumber(UnitFormatter.dbToRatio(UnitFormatter.parseValue(newVal.toString()))));
            } catch (NumberFormatException e) {
                hashMap.put("Gain", "");
            }

        }
    }

    @Override
    public final TuneOption[] getNodes() {
        // The target text shows the requested gain as a ratio and in dB.
        final String desc = TheApp.getStringById(R.string.TuneLblGain);
        final String tgt = TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatNumber(gain),
                UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)));

        // A single tune option: the user starts from the current R1 and sees columns for R1, R2
        // and the deviation.
        return new TuneOption[]{
                new TuneOption(R.string.TuneLblGain, desc, tgt, "R1", UnitFormatter.formatResistance(r1Actual),
                        ResistanceUnit.values(), new String[]{"R1", "R2",
                        TheApp.getStringById(R.string.TuneHdrDev)})
        };
    }

    @Override
    public final void analyze(int resId, double initVal, double[] nfs, double[] rs, double[] pw,
                        Listener listener) {
        switch (resId) {
            case R.string.TuneLblGain:
                // Rows pair R1 values from initVal up to ten times initVal with R2 at the ratio
                // gain/2, since gain = 2·R2/R1; a gain of 4 gives R2 = 2·R1.
                CircuitComponent.addRatioRows(listener, gain * 0.5D, initVal, initVal * 10D, UnitFormatter::formatResistance, nfs);
                break;
        }
    }

}
