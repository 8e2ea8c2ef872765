/*
 * Sizes a resistive voltage-divider attenuator, in which a source resistance Rout and a series
 * resistor R1 drive a shunt resistor R2 that may be loaded by Rin, so that the ratio V_in/V_out
 * meets a target. calculate stores the target, Rout, the load and a 1 V input. computeTable then
 * fixes R2, derives R1 through evaluate, and computeResponse rounds both into the effective
 * values. solve instead takes R1 and R2 directly as typed. Every reported figure (ratio, gain,
 * impedances, voltages, currents, powers) is recomputed from the effective values on each call, so
 * calculate has to run before computeTable. A load of -1 means no load, and an R2 of -1 means R2
 * has not been set yet.
 */
package attenuator;

import schematic.Component;
import schematic.Junction;
import schematic.SchematicElement;
import schematic.Polyline;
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

/**
 * Serves as both the transfer function that the tuner evaluates and the network whose values are
 * shown on the schematic and in the info rows.
 */
final class ResDividerAttenuator extends CircuitComponent implements TransferFunction, Network, Serializable {

    /**
     * Target ratio V_in/V_out (not dB), copied from the "Att" input by calculate; at least 1 by
     * the input's range.
     */
    private double attTarget = 0;
    private double rOut = 0;
    /**
     * Load resistance; -1 (any input <= 0 becomes -1) means no load, and every formula then drops
     * the parallel term.
     */
    private double rIn = 0;
    /**
     * Input amplitude, set to 1 V by calculate, so the voltages, currents and powers shown are per
     * volt of input.
     */
    private double vIn = 0;

    /**
     * Ideal values from computeTable, or as typed in solve; -1 until one of them runs.
     */
    private double r1Nominal = -1;
    private double r2Nominal = -1;

    /**
     * Values actually used in every calculation: rounded by computeResponse, or equal to the
     * nominal ones after solve.
     */
    private double r1Effective = -1;
    private double r2Effective = -1;

    ResDividerAttenuator(int id) {
        super(AttenuatorType.ResDivider, id);
        AbstractMap context = getContext();
        // The Att and AttDb defaults describe the same ratio, since 20·log10(2) ≈ 6.021 dB, and
        // restoreState keeps the two fields in step.
        context.put("Att", new Message(3, R.string.AttInAtt, "5/2.5", 1, 10000));
        context.put("AttDb", new Message(3, R.string.AttInAttDb, "6.021", 0, 80));
        context.put("Out", new Message(3, R.string.ResDivInRout, "0", 0, 10000));
        // No default for the load, so calculate falls back to -1 (no load) unless a value is
        // entered.
        context.put("In", new Message(3, R.string.ResDivInRin, "", 0.001, 1e9));
    }

    // total divider ratio V_in/V_out.
    private double dividerRatio() {
        // Example with no load: Rout = 0, R1 = 500, R2 = 500 gives 500/500 + 1 = 2. With Rin = 500
        // as well, R2 || Rin = 250 and the ratio is 3.
        double rSeries = rOut + r1Effective;
        double ratio;
        if (rIn <= 0) {
            // R2 is still at its -1 sentinel, so 0 is returned in place of a ratio.
            if (r2Effective < 0) {
                return 0;
            }
            ratio = rSeries / r2Effective;
        }
        else if (r2Effective < 0) {
            ratio = rSeries / rIn;
        }
        else {
            double rParallel = (rIn * r2Effective) / (rIn + r2Effective);
            ratio = rSeries / rParallel;
        }
        return ratio + 1;
    }

    /**
     * Creates the display items for the schematic.
     */
    static ArrayList buildLayout() {
        // Coordinates put the signal line at y = 150 and ground at y = 0. Rout and R1 sit in
        // series on the signal line, R2 and Rin are vertical shunts at x = 300 and x = 425, and
        // the label ids match the item names used by getPrimaryItems.
        ArrayList layout = new ArrayList();
        // Resistors.
        layout.add(new Component(100, 150, SchematicElement.RESISTOR, "Rout", 0, 40, 0, 20));
        layout.add(new Component(200, 150, SchematicElement.RESISTOR, "R1", 0, 40, 0, 20));
        layout.add(new Component(300, 75, SchematicElement.RESISTOR_VERTICAL, "R2", 20, -5, 20, -25));
        layout.add(new Component(425, 75, SchematicElement.RESISTOR_VERTICAL, "Rin", 20, -5, 20, -25));
        // Input and output lines.
        layout.add(new Polyline(new float[]{0, 75}, new float[]{150, 150}));
        layout.add(new Polyline(new float[]{275, 525}, new float[]{150, 150}));
        layout.add(new Polyline(new float[]{300, 300}, new float[]{100, 150}));
        layout.add(new Polyline(new float[]{425, 425}, new float[]{100, 150}));
        // Ground line and junctions.
        layout.add(new Polyline(new float[]{0, 525}, new float[]{0, 0}));
        layout.add(new Junction(300, 0));
        layout.add(new Junction(300, 150));
        layout.add(new Junction(425, 0));
        layout.add(new Junction(425, 150));
        // Labels.
        layout.add(new TextLabel("RoU", 100, 115));
        layout.add(new TextLabel("RoI", 100, 95));
        layout.add(new TextLabel("RoW", 100, 75));
        layout.add(new TextLabel("R1U", 200, 115));
        layout.add(new TextLabel("R1I", 200, 95));
        layout.add(new TextLabel("R1W", 200, 75));
        layout.add(new TextLabel("R2I", 320, 30));
        layout.add(new TextLabel("R2W", 320, 10));
        layout.add(new TextLabel("RiI", 445, 30));
        layout.add(new TextLabel("RiW", 445, 10));
        layout.add(new TextLabel("Vi", 0, 160));
        layout.add(new TextLabel("Vo", 525, 160, 1));
        layout.add(new TextLabel("A", 100, -50));
        layout.add(new TextLabel("G", 100, -75));
        layout.add(new TextLabel("Zi", 0, 50));
        return layout;
    }

    // R2 current at the input voltage amplitude vin.
    private double currentThroughR2(double attenuation) {
        // The output voltage divided by R2.
        return scaleByInput(attenuation) / r2Effective;
    }

    // Rin current at the input voltage amplitude vin.
    private double currentThroughRin(double attenuation) {
        // Without a load no current is drawn, so 0 is returned instead of dividing by the -1
        // sentinel.
        if (rIn > 0) {
            return scaleByInput(attenuation) / rIn;
        }
        return 0;
    }

    // Rout current at the input voltage amplitude vin.
    private double currentThroughRout(double attenuation) {
        // The voltage left over after the output, (1 - gain)·vIn, falls across Rout + R1 in
        // series, so one current flows through both. Example: gain 0.5, Rout = 0, R1 = 500 gives
        // 0.5/500 = 1 mA.
        return (vIn - attenuation * vIn) / (rOut + r1Effective);
    }

    // Input impedance Z_in.
    private double inputImpedance() {
        if (rIn <= 0) {
            return r1Effective + r2Effective;
        }
        // Rout is not included. Example: R1 = 500, R2 = 500 and Rin = 500 give 500 + 250 = 750 Ω.
        return r1Effective + (rIn * r2Effective) / (rIn + r2Effective);
    }

    // Output impedance Z_out.
    private double outputImpedance() {
        if (r2Effective < 0) {
            return r1Effective + rOut;
        }
        double z = rOut + r1Effective;
        // Rout + R1 in parallel with R2; the load is not included. Example: Rout = 0, R1 = 500, R2
        // = 500 gives 250 Ω.
        return (z * r2Effective) / (z + r2Effective);
    }

    // R1 voltage at the input voltage amplitude vin.
    private double voltageAcrossR1(double attenuation) {
        // The series voltage (1 - gain)·vIn is shared between Rout and R1 in proportion to their
        // resistance; voltageAcrossRout is the matching share for Rout.
        return ((vIn - attenuation * vIn) * r1Effective) / (rOut + r1Effective);
    }

    // V_Rout voltage at the input voltage amplitude vin.
    private double voltageAcrossRout(double attenuation) {
        return ((vIn - attenuation * vIn) * rOut) / (rOut + r1Effective);
    }

    // R2 voltage at the input voltage amplitude vin.
    private double voltageAcrossR2(double attenuation) {
        return scaleByInput(attenuation);
    }

    private double scaleByInput(double attenuation) {
        return attenuation * vIn;
    }

    /**
     * Only the attenuation tuning action is handled. args[0] is R2 and args[1] is R1, and both are
     * stored without rounding, so the effective values equal the typed ones.
     */
    @Override public final void solve(int actionCode, String[] args, double[] minArgs, double[] maxArgs, double[] fixedArgs)
            throws AnalysisException {
        if (actionCode == R.string.TuneLblAtt) {
            try {
                // Parse R2; a negative value is rejected.
                double r2 = UnitFormatter.parseValue(args[0]);
                if (r2 < 0) {
                    throw new AnalysisException(TheApp.formatString(R.string.SchExInvalidVal2, "R2",
                            UnitFormatter.formatResistance(r2)));
                }
                // R2 is stored before R1 is parsed, so an error in R1 leaves the new R2 in place.
                r2Nominal = r2;
                r2Effective = r2;
                // Parse R1; a negative value is rejected.
                double r1 = UnitFormatter.parseValue(args[1]);
                if (r1 < 0) {
                    throw new AnalysisException(TheApp.formatString(R.string.SchExInvalidVal2, "R1",
                            UnitFormatter.formatResistance(r1)));
                }
                r1Nominal = r1;
                r1Effective = r1;
            }
            catch (NumberFormatException e) {
                throw new AnalysisException(e.getMessage());
            }
        }
    }

    /**
     * Gives R1 and R2 as nominal and effective pairs, and Vi and Vo as equal pairs. Any other id
     * returns null.
     */
    @Override public final ComponentValue findNode(String id, boolean simulation) {
        switch (id) {
            case "R2":
                return new ComponentValue(this, id, 1, r2Nominal, r2Effective);
            case "R1":
                return new ComponentValue(this, id, 1, r1Nominal, r1Effective);
            case "Vi":
                return new ComponentValue(this, id, -11, vIn, vIn);
            case "Vo":
                // vIn / ratio is the output voltage. Example: 1 V with a ratio of 2 gives 0.5 V.
                return new ComponentValue(this, id, -11, vIn / dividerRatio(),
                                          vIn / dividerRatio());
        }
        return null;
    }

    /**
     * Each item name matches a TextLabel in buildLayout. Voltages and currents use gain = 1/ratio,
     * and each power is the product of that element's voltage and current.
     */
    @Override public final ArrayList getPrimaryItems(boolean simulation) {
        ArrayList items = new ArrayList();
        items.add(new ComponentValue(this, "R1", 1, r1Nominal, r1Effective));
        items.add(new ComponentValue(this, "R2", 1, r2Nominal, r2Effective));
        items.add(new ComponentValue(this, "Rout", -49,
                                     UnitFormatter.formatResistanceCompact(rOut)));
        // When there is no load, Rin is shown as infinity instead of the -1 sentinel.
        items.add(new ComponentValue(this, "Rin", -49,
                                     rIn <= 0 ? "\u221e" : UnitFormatter.formatResistanceCompact(rIn)));
        // The same ratio is shown as a plain number and in dB through ratioToDb20. Its reciprocal
        // is the gain, so the gain in dB is the negative of the ratio in dB.
        double divider = dividerRatio();
        items.add(new ComponentValue(this, "A", -49,
                                     TheApp.formatString(R.string.AttSchAtt2, UnitFormatter.formatNumber(divider),
                                                         UnitFormatter.formatDb(UnitFormatter.ratioToDb20(
                                                                 divider)))));
        double gain = 1 / divider;
        items.add(new ComponentValue(this, "G", -49,
                                     TheApp.formatString(R.string.AmpSchGain2, UnitFormatter.formatNumber(gain),
                                                         UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)))));
        items.add(new ComponentValue(this, "Zi", -49,
                                     TheApp.formatString(R.string.ResDivSchZin1,
                                                         UnitFormatter.formatOhms(inputImpedance()))));
        items.add(new ComponentValue(this, "Vi", -49, UnitFormatter.formatVolts(vIn)));
        items.add(new ComponentValue(this, "Vo", -49,
                                     UnitFormatter.formatVolts(scaleByInput(gain))));
        // These three rows describe Rout: its share of the series voltage, the series current, and
        // their product.
        double voltageR1 = voltageAcrossRout(gain);
        double currentR1 = currentThroughRout(gain);
        items.add(new ComponentValue(this, "RoU", -49, UnitFormatter.formatVolts(voltageR1)));
        items.add(new ComponentValue(this, "RoI", -49, UnitFormatter.formatAmps(currentR1)));
        items.add(new ComponentValue(this, "RoW", -49,
                                     UnitFormatter.formatWatts(voltageR1 * currentR1)));
        double voltageR2 = voltageAcrossR1(gain);
        items.add(new ComponentValue(this, "R1U", -49, UnitFormatter.formatVolts(voltageR2)));
        // R1 carries the same series current as Rout, so currentR1 is reused here.
        items.add(new ComponentValue(this, "R1I", -49, UnitFormatter.formatAmps(currentR1)));
        items.add(new ComponentValue(this, "R1W", -49,
                                     UnitFormatter.formatWatts(voltageR2 * currentR1)));
        double gain2R2 = voltageAcrossR2(gain);
        // R2 and Rin both sit across the output, so each power uses the R2 voltage gain2R2.
        double currentR2 = currentThroughR2(gain);
        items.add(new ComponentValue(this, "R2I", -49, UnitFormatter.formatAmps(currentR2)));
        items.add(new ComponentValue(this, "R2W", -49,
                                     UnitFormatter.formatWatts(currentR2 * gain2R2)));
        double currentRi = currentThroughRin(gain);
        items.add(new ComponentValue(this, "RiI", -49, UnitFormatter.formatAmps(currentRi)));
        items.add(new ComponentValue(this, "RiW", -49,
                                     UnitFormatter.formatWatts(gain2R2 * currentRi)));
        return items;
    }

    /**
     * Returns three fixed arrays of ones that do not depend on any field.
     */
    @Override public final float[][] getCurve() {
        final float[] Vin = {1, 1};
        final float[] Vout = {1};
        final float[] Att = {1};
        return new float[][]{Vin, Vout, Att};
    }

    /**
     * These rows repeat the ratio and gain from getPrimaryItems and add the output impedance,
     * which is computed only here.
     */
    @Override public final ArrayList getSecondaryItems(boolean simulation) {
        ArrayList items = new ArrayList();
        double divider = dividerRatio();
        items.add(new InfoRow(TheApp.getStringById(R.string.AttAtt),
                              TheApp.formatString(R.string.SchVal2, UnitFormatter.formatNumber(divider),
                                                  UnitFormatter.formatDb(UnitFormatter.ratioToDb20(divider)))));
        double gain = 1 / divider;
        items.add(new InfoRow(TheApp.getStringById(R.string.SchGain),
                              TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(gain),
                                                  UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)))));
        items.add(new InfoRow(TheApp.getStringById(R.string.AttZin),
                              UnitFormatter.formatOhms(inputImpedance())));
        items.add(new InfoRow(TheApp.getStringById(R.string.AttZout),
                              UnitFormatter.formatResistance(outputImpedance())));
        return items;
    }

    @Override public final ArrayList getDisplayItems(boolean simulation) {
        return buildLayout();
    }

    @Override public final void computeTable(double[] minArgs, double[] maxArgs, double[] fixedArgs) {
        // R2 starts at 500 Ω, and R1 follows from the attenuation, Rout and the load (evaluate);
        // the default attenuation 2 with no source resistance and no load gives R1 = 500 Ω.
        r2Nominal = 5e2;
        // evaluate reads attTarget, rOut and rIn, so calculate must already have run. Example:
        // target 2, Rout = 50, no load gives R1 = 500 - 50 = 450 Ω.
        r1Nominal = evaluate(r2Nominal);
        computeResponse(minArgs, maxArgs, fixedArgs);
    }

    @Override public final void computeResponse(double[] minArgs, double[] maxArgs, double[] fixedArgs) {
        // Rounding uses the series selected through minArgs. Results are computed from these
        // rounded values, not from the nominal ones.
        r1Effective = Solver.roundToSeries(r1Nominal, minArgs);
        r2Effective = Solver.roundToSeries(r2Nominal, minArgs);
    }

    @Override public final void calculate(DataMap input) throws AnalysisException {
        attTarget = input.getDouble("Att");
        double out = input.getDouble("Out");
        // The load defaults to -1 when absent, and any value <= 0 is folded to -1 below.
        double in = input.getDoubleOr("In", -1);
        if (in <= 0) {
            in = -1;
        }

        // check if attenuation is possible at all.
        double divider = (in + out) / in;
        // With R1 = 0 and no R2, the smallest ratio the circuit can give is (Rin + Rout)/Rin. If
        // that already reaches the target, no R2 can meet it. Example: Rout = 50, Rin = 50 gives
        // 2, so a target of 2 is rejected. Without a load this check is skipped.
        if ((in > 0) && (divider >= attTarget)) {
            throw new AnalysisException(
                    TheApp.formatString(R.string.ResDivExAtt1, UnitFormatter.formatNumber(divider)));
        }
        // The inputs are stored only after the check passes, so a rejected input leaves the
        // earlier values in place.
        rOut = out;
        rIn = in;
        vIn = 1;
    }

    @Override public final void restoreState(HashMap state, Object key, Object value) {
        // Editing one of the two attenuation fields rewrites the other: Att 2 sets AttDb to 6.021.
        // An entry that will not parse, or is out of range, clears the partner field. Other keys
        // are left alone.
        if (key.equals("Att")) {
            try {
                double att = UnitFormatter.parseValue(value.toString());
                if (att > 0) {
                    state.put("AttDb", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(att)));
                    return;
                }
            }
            catch (NumberFormatException ignored) {
            }
            state.put("AttDb", "");
        }
        else if (key.equals("AttDb")) {
            try {
                double attDb = UnitFormatter.parseValue(value.toString());
                // 0 dB is accepted and maps to a ratio of 1. A negative dB value clears Att.
                if (attDb >= 0) {
                    state.put("Att", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(attDb)));
                    return;
                }
            }
            catch (NumberFormatException ignored) {
            }
            state.put("Att", "");
        }
    }

    @Override public final double evaluate(double arg) {
        // Solves ratio = (Rout + R1)/R2 + 1 for R1, given R2 as arg. With a load, R2 || Rin takes
        // the place of R2.
        if (rIn <= 0) {
            return (attTarget - 1) * arg - rOut;
        }
        return (attTarget - 1) * (arg * rIn / (arg + rIn)) - rOut;
    }

    @Override public final double getDeviation(double arg1, double arg2) {
        if (rIn <= 0) {
            // Relative error of the ratio reached by R1 = arg1 and R2 = arg2. Example: target 2,
            // Rout = 0, R1 = 510, R2 = 500 gives (1.02 + 1 - 2)/2 = 0.01.
            return ((rOut + arg1) / arg2 + 1 - attTarget) / attTarget;
        }
        return ((rOut + arg1) / (arg2 * rIn / (arg2 + rIn)) + 1 - attTarget) / attTarget;
    }

    /**
     * Offers a single tuning option: the target shown as a ratio and in dB, the current effective
     * R2 as the start point, every resistance unit, and result columns R2, R1 and deviation.
     */
    @Override public final TuneOption[] getNodes() {
        String label = TheApp.getStringById(R.string.TuneLblAtt);
        String targetDescription = TheApp.formatString(R.string.TuneTgtAtt2,
                                                       UnitFormatter.formatNumber(attTarget),
                                                       UnitFormatter.formatDb(UnitFormatter.ratioToDb20(attTarget)));
        String curvePoint = UnitFormatter.formatResistance(r2Effective);
        ResistanceUnit[] units = ResistanceUnit.values();
        String[] actions = {"R2", "R1", TheApp.getStringById(R.string.TuneHdrDev)};
        return new TuneOption[]{new TuneOption(R.string.TuneLblAtt, label,
                                               targetDescription, "R2", curvePoint, units, actions)};
    }

    @Override public final void analyze(int actionCode, double tuningResult, double[] minArgs, double[] maxArgs,
                                        double[] fixedArgs, Listener listener) {
        if (actionCode == R.string.TuneLblAtt) {
            // The range passed runs from the tuned value up to ten times that value, with each
            // entry formatted as a resistance.
            addTransferRows(listener, this, tuningResult, tuningResult * 10, UnitFormatter::formatResistance, minArgs);
        }
    }
}
