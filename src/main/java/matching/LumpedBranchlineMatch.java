/*
 * Designs a lumped branchline coupler that splits input power between two outputs in a chosen
 * ratio. calculate reads the frequency, the port impedance and the ratio. computeTable turns these
 * into one corner capacitor value and two inductor values, and computeResponse rounds them to
 * value series. The reports show the rounded parts and each output's share of input power.
 * restoreState keeps the ratio R and its dB form D consistent as either is edited.
 */
package matching;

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
import calc2.Solver;
import calc2.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lumped branchline coupler.
 */
final class LumpedBranchlineMatch extends CircuitComponent {

    LumpedBranchlineMatch(int calcMode) {
        super(LumpedNetworkType.LumpedBranchlineCoupler, calcMode);
        // R and D describe one ratio in two forms; calculate reads only R, and restoreState copies
        // each edit across.
        AbstractMap inputs = getContext();
        inputs.put("Freq", new Message(3, R.string.ImpMatchInFreqMHz, "1000", 0.000001, 1e6));
        inputs.put("Z", new Message(3, R.string.ImpMatchInZ, "50", 1., 10000.));
        inputs.put("R", new Message(3, R.string.ImpMatchInRatio, "1", 0.001, 1000.));
        inputs.put("D", new Message(3, R.string.ImpMatchInRatioDb, "0", -60., 60.));
    }

    public static ArrayList createLayout() {

        // Builds a new list on each call. The four corner capacitors share the name C, the two
        // horizontal inductors L1 and the two vertical ones L2, so one value labels each group.
        // The Z element with its ground terminates the port wired to (125, 0), and the 0 dB text
        // marks the input as the reference for V2 and V3.
        ArrayList obj = new ArrayList();
        obj.add(new Component(25, -25, SchematicElement.IMPEDANCE, "Z", 20, -20, 20, -45));
        obj.add(new Component(125, 225, SchematicElement.CAPACITOR_VERTICAL, "C", 10, 0, 10, -45));
        obj.add(new Component(125, -50, SchematicElement.CAPACITOR_VERTICAL, "C", 10, 0, 10, -45));
        obj.add(new Component(275, 225, SchematicElement.CAPACITOR_VERTICAL, "C", 10, 0, 10, -45));
        obj.add(new Component(275, -50, SchematicElement.CAPACITOR_VERTICAL, "C", 10, 0, 10, -45));
        obj.add(new Component(150, 150, SchematicElement.INDUCTOR, "L1", -5, -25, 25, -25));
        obj.add(new Component(150, 0, SchematicElement.INDUCTOR, "L1", -5, 20, 25, 20));
        obj.add(new Component(125, 125, SchematicElement.INDUCTOR_VERTICAL, "L2", 20, -40, 20, -65));
        obj.add(new Component(275, 125, SchematicElement.INDUCTOR_VERTICAL, "L2", 20, -40, 20, -65));
        obj.add(new Component(25, -100, SchematicElement.GROUND));
        obj.add(new Component(125, 250, SchematicElement.GROUND_UP));
        obj.add(new Component(125, -100, SchematicElement.GROUND));
        obj.add(new Component(275, 250, SchematicElement.GROUND_UP));
        obj.add(new Component(275, -100, SchematicElement.GROUND));
        obj.add(new Polyline(new float[] { 0, 125, 125 }, new float[] { 150, 150, 175 }));
        obj.add(new Polyline(new float[] { 25, 125, 125 }, new float[] { 0, 0, -25 }));
        obj.add(new Polyline(new float[] { 275, 275, 400 }, new float[] { 175, 150, 150 }));
        obj.add(new Polyline(new float[] { 275, 275, 400 }, new float[] { -25, 0, 0 }));
        obj.add(new Junction(125, 0));
        obj.add(new Junction(125, 150));
        obj.add(new Junction(275, 0));
        obj.add(new Junction(275, 150));
        obj.add(new TextLabel(0, 160, UnitFormatter.formatDb(0)));
        obj.add(new TextLabel("V2", 400, 125, 1));
        obj.add(new TextLabel("V3", 400, 10, 1));
        return obj;
    }

    private double computeOutput1Power() {
        // The share of input power reaching V2 is r²/(1 + r²), written as 1/(1/r² + 1), and
        // halving ratioToDb20 expresses it in power dB. For r = 1 the share is 1/2.
        return 0.5 * UnitFormatter.ratioToDb20(1.0 / ((1.0 / (ratio * ratio)) + 1.0));
    }

    private double computeOutput2Power() {
        // The share reaching V3 is 1/(1 + r²), and with V2's share it sums to 1. So r = 2 gives
        // 4/5 at V2 and 1/5 at V3.
        return 0.5 * UnitFormatter.ratioToDb20(1.0 / ((ratio * ratio) + 1.0));
    }

    @Override
    public final ComponentValue findNode(String component, boolean copy) {

        // L1 serves the through inductors, L2 the shunt ones and C all four capacitors; other
        // names give null.
        switch (component) {
            case "L1":
                return new ComponentValue(this, component, 7, nominalInductance1, inductance1);

            case "L2":
                return new ComponentValue(this, component, 7, nominalInductance2, inductance2);

            case "C":
                return new ComponentValue(this, component, 4, nominalCapacitance, capacitance);

            default:
                return null;
        }
    }

    @Override
    public final ArrayList getPrimaryItems(boolean extended) {
        ArrayList obj = new ArrayList();
        // Z is an input, not a rounded part, so it is reported as both nominal and actual. V2 and
        // V3 carry preformatted dB text under the layout's label names.
        obj.add(new ComponentValue(this, "Z", 1, impedance, impedance));
        obj.add(new ComponentValue(this, "C", 4, nominalCapacitance, capacitance));
        obj.add(new ComponentValue(this, "L1", 7, nominalInductance1, inductance1));
        obj.add(new ComponentValue(this, "L2", 7, nominalInductance2, inductance2));
        String v2 = UnitFormatter.formatDb(computeOutput1Power());
        obj.add(new ComponentValue(this, "V2", -49, v2));
        String v3 = UnitFormatter.formatDb(computeOutput2Power());
        obj.add(new ComponentValue(this, "V3", -49, v3));
        return obj;
    }

    @Override
    public final float[][] getCurve() {
        // A constant array built anew on each call, independent of every input.
        return new float[][] { { 1 }, { 1 }, { 1, 1 } };
    }

    @Override
    public final ArrayList getSecondaryItems(boolean extended) {
        // Localized rows repeating both output shares in dB.
        ArrayList obj = new ArrayList();
        obj.add(new InfoRow(TheApp.getStringById(R.string.ImpLumpO1toI), UnitFormatter.formatDb(computeOutput1Power())));
        obj.add(new InfoRow(TheApp.getStringById(R.string.ImpLumpO2toI), UnitFormatter.formatDb(computeOutput2Power())));
        return obj;
    }

    @Override
    public final ArrayList getDisplayItems(boolean extended) {

        return createLayout();
    }

    @Override
    public final void computeTable(double[] F1, double[] F2, double[] FN) {

        // With the output ratio r = V2/V3 the shunt arms have the impedance r·Z and the through
        // arms Z/sqrt(1 + 1/r²); each arm becomes L = Za/ω with C = 1/(Za·ω) at both ends, so
        // every corner capacitor takes one of each. For Z = 50 Ω at 1 GHz and r = 1: L2 = Z/ω ≈
        // 7.958 nH, L1 = Z/(√2·ω) ≈ 5.627 nH and C = (1 + √2)/(ω·Z) ≈ 7.685 pF.
        double omega = 2.0 * Math.PI * maxFrequency;
        // For r = 2 the through arm is Z/sqrt(1.25) ≈ 44.72 Ω and the shunt arm 100 Ω.
        double through = impedance / Math.sqrt(1.0 + 1.0 / (ratio * ratio));
        double shunt = ratio * impedance;
        // Each corner joins one through arm and one shunt arm, so its capacitor takes the end
        // capacitance of both.
        nominalCapacitance = 1.0 / (through * omega) + 1.0 / (shunt * omega);
        nominalInductance1 = through / omega;
        nominalInductance2 = shunt / omega;
        computeResponse(F1, F2, FN);
    }

    @Override
    public final void computeResponse(double[] F1, double[] F2, double[] FN) {
        // Only the nominal fields are read, so computeTable must have set them. Both inductors
        // round with the FN series and the capacitors with F2.
        capacitance = Solver.roundToSeries(nominalCapacitance, F2);
        inductance1 = Solver.roundToSeries(nominalInductance1, FN);
        inductance2 = Solver.roundToSeries(nominalInductance2, FN);
    }

    /**
     * Exact values from computeTable, before rounding.
     */
    private double nominalInductance1, nominalInductance2, nominalCapacitance;
    /**
     * Rounded values shown in the reports.
     */
    private double inductance1, inductance2, capacitance;
    /**
     * Inputs from calculate; maxFrequency is in Hz and ratio is V2/V3.
     */
    private double maxFrequency, impedance, ratio;

    @Override
    public final void restoreState(HashMap ctx, Object name, Object value) {
        // keep the ratio and its value in dB in step
        if (name.equals("R")) {
            // An R that parses to a positive number fills D. Zero, a negative number or unparsable
            // text clears D, because no dB form exists for them. Names other than R and D leave
            // ctx unchanged.
            try {
                double ratio2 = UnitFormatter.parseValue(value.toString());
                if (ratio2 > 0) {
                    ctx.put("D", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(ratio2)));
                    return;
                }
            }
            catch (NumberFormatException e) {
                // not a number
            }
            ctx.put("D", "");
            return;
        }
        if (name.equals("D")) {
            try {
                // A dB value of any sign maps to a ratio, so there is no sign test here; only text
                // that does not parse clears R.
                double ratio2 = UnitFormatter.dbToRatio(UnitFormatter.parseValue(value.toString()));
                ctx.put("R", UnitFormatter.formatNumber(ratio2));
                return;
            }
            catch (NumberFormatException e) {
                // not a number
                ctx.put("R", "");
                return;
            }
        }
    }

    @Override
    public final void calculate(DataMap setup) throws AnalysisException {

        // The frequency is entered in MHz.
        maxFrequency = setup.getDouble("Freq") * 1e6;
        impedance = setup.getDouble("Z");
        // D matters only once restoreState has turned it into R.
        ratio = setup.getDouble("R");
    }
}
