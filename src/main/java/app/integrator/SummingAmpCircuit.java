/*
 * Works out resistor values for an op-amp adder-subtractor with any number of inverting inputs
 * (R1.n) and non-inverting inputs (R2.n), feedback resistor R3 and optional resistors R4 and R5 to
 * ground. calculate parses the gain lists and the input impedance and allocates the resistor
 * arrays. computeTable then sets nominal values and calls computeResponse to round them. The
 * display methods read the rounded values and the array lengths, so they need that order of calls.
 * Gains are held as linear ratios whatever unit was entered, and are reported per branch along
 * with the resistance each op-amp input sees and a gain-bandwidth figure.
 */
package app.integrator;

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
import java.util.Iterator;

final class SummingAmpCircuit extends CircuitComponent implements Serializable {

    /**
     * Unit the gains were typed in and are shown in; calculate replaces this default with the
     * chosen input.
     */
    private GainUnit unit = GainUnit.VV;
    /**
     * Value of the Imp input; computeTable multiplies it by the noise gain to get R3.
     */
    private double limit = -1.0;
    /**
     * Linear gain ratios parsed by calculate; the length of posGains fixes the number of R2
     * resistors and the length of negGains fixes the number of R1 resistors.
     */
    private double[] posGains = null;
    private double[] negGains = null;
    /**
     * Frequency input, passed into the gain-bandwidth figure from closedLoopNegGain.
     */
    private double frequency = 100000.0;
    /**
     * Nominal fields hold the ideal computed resistances, and the Actual fields below hold them
     * after Solver.roundToSeries; every gain and resistance shown is computed from the Actual set.
     */
    private double[] r1Nominal = null;
    private double[] r2Nominal = null;
    /**
     * -1 until computeTable runs; for R4 and R5, -1 also marks the resistor as absent.
     */
    private double r3Nominal = -1.0;
    private double r4Nominal = -1.0;
    private double r5Nominal = -1.0;
    private double[] r1Actual = null;
    private double[] r2Actual = null;
    private double r3Actual = -1.0;
    private double r4Actual = -1.0;
    private double r5Actual = -1.0;

    /**
     * Registers the five inputs under the keys that calculate reads later, with dB as the default
     * unit, 1000 for Imp, 0 3 6 9 for both gain lists and 100k for the frequency; count goes
     * unchanged to the superclass.
     */
    SummingAmpCircuit(int count) {
        super(OpAmpTopology.AdderSubtractor, count);
        AbstractMap map = getContext();
        map.put("Unit", new Message(5, R.string.AmpInGainUnit, GainUnit.dB, GainUnit.values()));
        map.put("Imp", new Message(3, R.string.MathAddSubInImpIn, "1000", 1.0, 100000000.0));
        map.put("NegG", new Message(1, R.string.MathAddSubInNegG, "0 3 6 9"));
        map.put("PosG", new Message(1, R.string.MathAddSubInPosG, "0 3 6 9"));
        map.put("Freq", new Message(3, R.string.AmpInFreq, "100k", 1.0, 1E12));
    }

    // Gain of one non-inverting input: the amplifier's non-inverting gain times
    // the divider that this input's resistor forms with the other inputs and R5.
    private double branchGain(double parallelResistance, int index) {
        // Non-inverting gain of the amplifier, 1 + R3/Rn, where the caller passes Rn as R4 in
        // parallel with all R1 branches; R3 is not part of that parallel value.
        double transfer = r3Actual / parallelResistance + 1.0;
        double inputConductance = 0.0;
        if (r5Actual > 0.0) {
            inputConductance = 1.0 / r5Actual;
        }
        // The caller's index is skipped, so only the other positive inputs and R5 load this one.
        for (int i = 0; i < r2Actual.length; ++i) {
            if (i != index) {
                inputConductance += 1.0 / r2Actual[i];
            }
        }
        // With zero conductance this double division yields positive infinity instead of throwing,
        // and that is what makes the divider below come out as exactly 1.
        double parallelInputResistance = 1.0 / inputConductance;
        // This input's resistor works against all other positive inputs and R5 in parallel,
        // forming a plain voltage divider; a single input without R5 sees none (divider 1).
        double divider = 1.0 / (1.0 + r2Actual[index] / parallelInputResistance);
        // Example with 0, 3, 6, 9 dB on both sides: R1.n = R2.n = 8250, 5841, 4135, 2927 and R5 =
        // 8250 give Rn = 1141.8, so the transfer is 8.225; for R2.1 the other inputs plus R5 also
        // come to 1141.8, so divider = 1/(1 + 8250/1141.8) = 0.1216 and the gain is 8.225 × 0.1216
        // = 1.00, the requested 0 dB.
        return transfer * divider;
    }

    /**
     * Fixed schematic with two inverting and two non-inverting inputs and R3, but without R4, R5
     * or text labels.
     */
    static ArrayList buildLayoutOne() {
        ArrayList list = new ArrayList();
        list.add(new Component(200.0F, 50.0F, SchematicElement.OPAMP, "U1", 40.0F, -10.0F, 40.0F, -100.0F));
        list.add(new Component(75.0F, 150.0F, SchematicElement.RESISTOR, "R1.1", 0.0F, 20.0F, 0.0F, -35.0F));
        list.add(new Component(75.0F, 225.0F, SchematicElement.RESISTOR, "R1.2", 0.0F, 20.0F, 0.0F, -35.0F));
        list.add(new Component(75.0F, -150.0F, SchematicElement.RESISTOR, "R2.1", 0.0F, 20.0F, 0.0F, -35.0F));
        list.add(new Component(75.0F, -225.0F, SchematicElement.RESISTOR, "R2.2", 0.0F, 20.0F, 0.0F, -35.0F));
        list.add(new Component(275.0F, 150.0F, SchematicElement.RESISTOR, "R3", 0.0F, 20.0F, 0.0F, -35.0F));
        list.add(new Polyline(new float[]{0.0F, 50.0F}, new float[]{150.0F, 150.0F}));
        list.add(new Polyline(new float[]{0.0F, 50.0F}, new float[]{225.0F, 225.0F}));
        list.add(new Polyline(new float[]{0.0F, 50.0F}, new float[]{-150.0F, -150.0F}));
        list.add(new Polyline(new float[]{0.0F, 50.0F}, new float[]{-225.0F, -225.0F}));
        list.add(new Polyline(new float[]{150.0F, 150.0F}, new float[]{225.0F, 150.0F}));
        list.add(new Polyline(new float[]{150.0F, 150.0F}, new float[]{-225.0F, -25.0F}));
        list.add(new Polyline(new float[]{150.0F, 150.0F, 250.0F}, new float[]{25.0F, 150.0F, 150.0F}));
        list.add(new Polyline(new float[]{350.0F, 350.0F, 400.0F}, new float[]{0.0F, 150.0F, 150.0F}));
        list.add(new Junction(150.0F, -150.0F));
        list.add(new Junction(150.0F, 150.0F));
        list.add(new Junction(350.0F, 150.0F));
        return list;
    }

    /**
     * Base schematic for getDisplayItems: U1, the first input of each kind (R1.1 at y 150, R2.1 at
     * y -150), feedback R3, R4 and R5 each with a ground symbol, and labels that carry the same
     * names as the RP, RN, PG1 and NG1 rows of getPrimaryItems.
     */
    private static ArrayList buildLayoutTwo() {
        ArrayList list = new ArrayList();
        list.add(new Component(250.0F, 50.0F, SchematicElement.OPAMP, "U1", 40.0F, -10.0F, 40.0F, -100.0F));
        list.add(new Component(75.0F, 150.0F, SchematicElement.RESISTOR, "R1.1", 0.0F, 20.0F, 0.0F, -35.0F));
        list.add(new Component(75.0F, -150.0F, SchematicElement.RESISTOR, "R2.1", 0.0F, 20.0F, 0.0F, -35.0F));
        list.add(new Component(325.0F, 150.0F, SchematicElement.RESISTOR, "R3", 0.0F, -35.0F, 0.0F, -55.0F));
        list.add(new Component(75.0F, 25.0F, SchematicElement.RESISTOR, "R4", 0.0F, 40.0F, 0.0F, 20.0F));
        list.add(new Component(75.0F, -25.0F, SchematicElement.RESISTOR, "R5", 0.0F, -35.0F, 0.0F, -55.0F));
        list.add(new Component(50.0F, -25.0F, SchematicElement.GROUND));
        list.add(new Component(50.0F, 25.0F, SchematicElement.GROUND));
        list.add(new Polyline(new float[]{0.0F, 50.0F}, new float[]{150.0F, 150.0F}));
        list.add(new Polyline(new float[]{0.0F, 50.0F}, new float[]{-150.0F, -150.0F}));
        list.add(new Polyline(new float[]{200.0F, 150.0F, 150.0F, 300.0F}, new float[]{25.0F, 25.0F, 150.0F, 150.0F}));
        list.add(new Polyline(new float[]{150.0F, 150.0F, 200.0F}, new float[]{-150.0F, -25.0F, -25.0F}));
        list.add(new Polyline(new float[]{400.0F, 400.0F, 450.0F}, new float[]{0.0F, 150.0F, 150.0F}));
        list.add(new Junction(150.0F, -25.0F));
        list.add(new Junction(150.0F, 25.0F));
        list.add(new Junction(150.0F, 150.0F));
        list.add(new Junction(400.0F, 150.0F));
        list.add(new TextLabel("RP", 160.0F, -75.0F));
        list.add(new TextLabel("RN", 160.0F, 60.0F));
        list.add(new TextLabel("PG1", 160.0F, -150.0F));
        list.add(new TextLabel("NG1", 160.0F, 175.0F));
        return list;
    }

    /**
     * One extra inverting input drawn around y 0 for the caller to shift: resistor R1.n, its input
     * wire, and a vertical wire running 75 units back toward the previous row.
     */
    private static ArrayList buildNegStage(int stageIndex) {
        String text = Integer.toString(stageIndex);
        ArrayList list = new ArrayList();
        list.add(new Component(75.0F, 0.0F, SchematicElement.RESISTOR, "R1." + text, 0.0F, 20.0F, 0.0F, -35.0F));
        list.add(new Polyline(new float[]{0.0F, 50.0F}, new float[]{0.0F, 0.0F}));
        list.add(new Polyline(new float[]{150.0F, 150.0F}, new float[]{0.0F, -75.0F}));
        // Stage 2 ends its wire on (150, 150), where buildLayoutTwo already has a junction; each
        // later stage ends on the previous stage's row, which has none, so it adds one.
        if (stageIndex > 2) {
            list.add(new Junction(150.0F, -75.0F));
        }

        list.add(new TextLabel("NG" + text, 160.0F, 0.0F));
        return list;
    }

    /**
     * Mirror of buildNegStage for one extra non-inverting input R2.n, with its joining wire
     * running 75 units the other way.
     */
    private static ArrayList buildPosStage(int stageIndex) {
        String text = Integer.toString(stageIndex);
        ArrayList list = new ArrayList();
        list.add(new Component(75.0F, 0.0F, SchematicElement.RESISTOR, "R2." + text, 0.0F, 20.0F, 0.0F, -35.0F));
        list.add(new Polyline(new float[]{0.0F, 50.0F}, new float[]{0.0F, 0.0F}));
        list.add(new Polyline(new float[]{150.0F, 150.0F}, new float[]{0.0F, 75.0F}));
        // Always added: stage 2 ends at (150, -150), a point the base layout has no junction for,
        // and each later stage ends on the row before it.
        list.add(new Junction(150.0F, 75.0F));
        list.add(new TextLabel("PG" + text, 160.0F, 0.0F));
        return list;
    }

    private double closedLoopNegGain() {
        double sum = 0.0;
        double sumPos = 0.0;
        // The noise gain, max(1 + sum of inverting gains, sum of non-inverting gains), goes into
        // the result, not the largest single gain.
        for (double gain : negGains) {
            sum += gain;
        }
        for (double gain : posGains) {
            sumPos += gain;
        }

        // The noise gain, the frequency and 100 are passed to CircuitComponent.product, and the
        // result is shown in hertz as a gain-bandwidth row; for 0 3 6 9 dB on both sides the first
        // argument is max(1 + 7.226, 7.226) = 8.226.
        return CircuitComponent.product(Math.max(1.0 + sum, sumPos), this.frequency, 100.0);
    }

    // Resistance seen from the inverting input.
    private double negParallelR() {
        // Starts from R3 because the feedback resistor also ends on the inverting input; the Rn
        // that branchGain receives leaves R3 out.
        double conductance = 1.0 / this.r3Actual;
        // R4 counts only when it is positive, since -1 marks it absent.
        if (r4Actual > 0.0) {
            conductance += 1.0 / r4Actual;
        }

        for (int i = r1Actual.length; --i >= 0; ) {
            conductance += 1.0 / r1Actual[i];
        }

        return 1.0 / conductance;
    }

    /**
     * Formats one non-inverting gain as a ratio and in dB through SchGain2; parallelR must be the
     * R4 and R1 parallel resistance that getPrimaryItems builds.
     */
    private String posBranchText(double parallelR, int index) {
        double gain = branchGain(parallelR, index);
        String ratio = UnitFormatter.formatNumber(gain);
        double db = UnitFormatter.ratioToDb20(gain);
        String dbStr = UnitFormatter.formatDb(db);
        return TheApp.formatString(R.string.SchGain2, ratio, dbStr);
    }

    private String negBranchText(int index) {
        // An inverting input's gain is just R3 over its own resistor, e.g. 8250 / 5841 = 1.412,
        // about 3 dB; the other inputs do not enter it.
        double gain = r3Actual / r1Actual[index];
        String ratio = UnitFormatter.formatNumber(gain);
        double db = UnitFormatter.ratioToDb20(gain);
        String dbStr = UnitFormatter.formatDb(db);
        return TheApp.formatString(R.string.SchGain2, ratio, dbStr);
    }

    // Resistance seen from the non-inverting input.
    private double posParallelR() {
        // Stays zero without R5, so only the R2 branches set the result.
        double conductance = 0.0;
        if (r5Actual > 0.0) {
            conductance = 1.0 / r5Actual;
        }

        for (int i = r2Actual.length; --i >= 0; ) {
            conductance += 1.0 / r2Actual[i];
        }

        return 1.0 / conductance;
    }

    /**
     * Looks up one schematic element by name. In small mode R3, R4, R5, U1, R1.n and R2.n resolve,
     * with n mapped to array index n - 1 (R1.2 reads index 1); a non-numeric suffix or an index
     * past the array ends in null. Otherwise only U1 resolves, and it gets the gain-bandwidth row.
     */
    @Override
    public final ComponentValue findNode(String name, boolean small) {
        byte type;
        String text;
        if (small) {
            switch (name) {
                case "R3":
                    return new ComponentValue(this, name, 1, this.r3Nominal, this.r3Actual);
                case "R4":
                    return new ComponentValue(this, name, 1, this.r4Nominal, this.r4Actual);
                case "R5":
                    return new ComponentValue(this, name, 1, this.r5Nominal, this.r5Actual);
                case "U1":
                    return new ComponentValue(this, name, 47, TheApp.getStringById(R.string.LblOA));
                default:
                    if (name.startsWith("R1.")) {
                        try {
                            text = name.substring(3);
                            int index = Integer.parseInt(text) - 1;
                            if (index < this.r1Nominal.length) {
                                return new ComponentValue(this, name, 1, this.r1Nominal[index], this.r1Actual[index]);
                            }
                        } catch (NumberFormatException ignored) {}
                    }

                    if (name.startsWith("R2.")) {
                        try {
                            text = name.substring(3);
                            int index = Integer.parseInt(text) - 1;
                            if (index < this.r2Nominal.length) {
                                return new ComponentValue(this, name, 1, this.r2Nominal[index], this.r2Actual[index]);
                            }
                        } catch (NumberFormatException ignored) {}
                    }

                    return null;
            }
        } else {
            if (name.equals("U1")) {
                type = 47;
                text = TheApp.getStringById(R.string.LblOA);
                ComponentValue result = new ComponentValue(this, name, type, text);
                return result.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(this.closedLoopNegGain()));
            } else {
                return null;
            }
        }
    }

    /**
     * Each constant reads its label from the app resources once, when the enum is initialized, and
     * toString returns it, so the unit shows by that label in the secondary row titles.
     */
    private enum GainUnit {
        VV(R.string.LblVV),
        dB(R.string.LblDb);

        private final String label;

        GainUnit(int resId) {
            this.label = TheApp.getStringById(resId);
        }

        @Override
        public final String toString() {
            return label;
        }
    }

    /**
     * Lists R3, R4, R5, then each R1.n with its NGn gain text, each R2.n with its PGn gain text,
     * then U1, RP and RN; U1 gets the gain-bandwidth row only when small is false.
     */
    @Override
    public final ArrayList getPrimaryItems(boolean small) {
        ArrayList list = new ArrayList();
        list.add(new ComponentValue(this, "R3", 1, this.r3Nominal, this.r3Actual));
        list.add(new ComponentValue(this, "R4", 1, this.r4Nominal, this.r4Actual));
        list.add(new ComponentValue(this, "R5", 1, this.r5Nominal, this.r5Actual));
        // Adds up conductances of R4 and the R1 branches, then inverts the sum once after the
        // loop.
        double parallelR = 0.0;
        if (this.r4Actual > 0.0) {
            parallelR = 1.0 / this.r4Actual;
        }

        for (int i = 0; i < this.r1Nominal.length; ++i) {
            String text = Integer.toString(i + 1);
            list.add(new ComponentValue(this, "R1." + text, 1, this.r1Nominal[i], this.r1Actual[i]));
            list.add(new ComponentValue(this, "NG" + text, -49, this.negBranchText(i)));
            parallelR += 1.0 / this.r1Actual[i];
        }

        // This is the Rn that branchGain needs; with the example values 1/0.0008758 = 1141.8.
        parallelR = 1.0 / parallelR;

        for (int i = 0; i < this.r2Nominal.length; ++i) {
            String text = Integer.toString(i + 1);
            list.add(new ComponentValue(this, "R2." + text, 1, this.r2Nominal[i], this.r2Actual[i]));
            list.add(new ComponentValue(this, "PG" + text, -49, this.posBranchText(parallelR, i)));
        }

        ComponentValue opAmpValues = new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA));
        if (!small) {
            opAmpValues.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(this.closedLoopNegGain()));
        }

        list.add(opAmpValues);
        list.add(new ComponentValue(this, "RP", -49, UnitFormatter.formatResistance(this.posParallelR())));
        list.add(new ComponentValue(this, "RN", -49, UnitFormatter.formatResistance(this.negParallelR())));
        return list;
    }

    /**
     * Builds one text row of all inverting gains and one of all non-inverting gains, each in the
     * chosen unit and separated by spaces; the gain-bandwidth row follows unless compact.
     */
    @Override
    public final ArrayList getSecondaryItems(boolean compact) {
        ArrayList list = new ArrayList();
        StringBuilder builder = new StringBuilder();
        // Conductance is gathered in the same loop that formats the inverting gains, so the
        // positive row below can reuse it.
        double conductance = (this.r4Actual > 0.0) ? 1.0 / this.r4Actual : 0.0;
        for (double r : this.r1Actual) {
            conductance += 1.0 / r;
            double gain = r3Actual / r;
            double displayGain = gain;
            switch (this.unit) {
                case dB:
                    displayGain = UnitFormatter.ratioToDb20(gain);
                    break;
                default:
                    break;
            }

            builder.append(UnitFormatter.formatNumber(displayGain)).append(" ");
        }

        // substring drops the single trailing space left by the loop; the builder is then cleared
        // for the second row.
        list.add(new InfoRow(TheApp.getStringById(R.string.MathAddSubNegG) + ", " + this.unit, builder.substring(0, builder.length() - 1)));
        builder.setLength(0);

        // The R1 branches and R4 form this resistance, as in getPrimaryItems.
        double parallelR = 1.0 / conductance;

        // posGains and r2Actual get the same length in calculate, so every i is a valid branchGain
        // index.
        for (int i = 0; i < this.posGains.length; ++i) {
            double gain = this.branchGain(parallelR, i);
            switch (this.unit) {
                case dB:
                    gain = UnitFormatter.ratioToDb20(gain);
                    break;
                default: break;
            }

            builder.append(UnitFormatter.formatNumber(gain)).append(" ");
        }

        list.add(new InfoRow(TheApp.getStringById(R.string.MathAddSubPosG) + ", " + this.unit, builder.substring(0, builder.length() - 1)));
        if (!compact) {
            list.add(new InfoRow(TheApp.getStringById(R.string.AmpGBW), UnitFormatter.formatHertz(this.closedLoopNegGain())));
        }

        return list;
    }

    /**
     * Starts from buildLayoutTwo and adds one stage for each input beyond the first. With three
     * inverting inputs, stages 2 and 3 go at offsets 225 and 300, and non-inverting stages go at
     * -225, -300 and so on.
     */
    @Override
    public final ArrayList getDisplayItems(boolean compact) {
        ArrayList list = buildLayoutTwo();

        float yOffset;
        ArrayList stage;
        Iterator iterator;

        // Extra input stages beyond the first are stacked outward from the base layout.
        yOffset = 225.0F;
        for (int i = 1; i < r1Nominal.length; ++i) {
            stage = buildNegStage(i + 1);

            iterator = stage.iterator();
            while (iterator.hasNext()) {
                SchematicElement element = (SchematicElement)iterator.next();
                // Each element is moved in place before being added; the stage list is built fresh
                // on each call, so nothing else is shifted.
                element.translate(0.0F, yOffset);
                list.add(element);
            }
            yOffset += 75.0F;
        }

        yOffset = -225.0F;
        for (int i = 1; i < r2Nominal.length; ++i) {
            stage = buildPosStage(i + 1);

            iterator = stage.iterator();
            while (iterator.hasNext()) {
                SchematicElement element = (SchematicElement)iterator.next();
                element.translate(0.0F, yOffset);
                list.add(element);
            }
            yOffset -= 75.0F;
        }

        return list;
    }

    // Sizes the resistors from the gains and the input-side impedance Imp.
    @Override
    public final void computeTable(double[] frequencies, double[] magnitudes, double[] phases) {
        // With noise gain NG = max(1 + sum of inverting gains, sum of non-inverting gains), R3 =
        // Imp·NG makes both inputs of the op amp see Imp, R1 = R3/gain and R2 = R3/gain. R4 or R5
        // makes up the difference between the two sides: 0, 3, 6 and 9 dB on both give NG = 8.226,
        // R3 = 8226, R1 = R2 = 8250, 5841, 4135, 2927 with R3 = 8250, R5 = R3 and no R4.
        double sumNeg = 0.0, sumPos = 0.0;
        for (double gain : this.negGains) {
            sumNeg += gain;
        }
        for (double gain : this.posGains) {
            sumPos += gain;
        }
        // R3 is rounded at once so that R1 and R2 come from the value actually used;
        // computeResponse rounds it again from the same nominal.
        this.r3Nominal = this.limit * Math.max(1.0 + sumNeg, sumPos);
        this.r3Actual = Solver.roundToSeries(this.r3Nominal, frequencies);
        // negGains and r1Nominal share a length, both set in calculate.
        for (int i = 0; i < this.r1Nominal.length; ++i) {
            this.r1Nominal[i] = this.r3Actual / this.negGains[i];
        }
        for (int i = 0; i < this.r2Nominal.length; ++i) {
            this.r2Nominal[i] = this.r3Actual / this.posGains[i];
        }
        // -1 marks R4 or R5 as absent, so no term of it enters the sums.
        this.r4Nominal = (sumPos > 1.0 + sumNeg) ? this.r3Actual / (sumPos - 1.0 - sumNeg) : -1.0;
        // When sumPos equals 1 + sumNeg both stay -1; otherwise exactly one is set, R4 when the
        // positive side is larger and R5 when it is smaller.
        this.r5Nominal = (sumPos < 1.0 + sumNeg) ? this.r3Actual / (1.0 + sumNeg - sumPos) : -1.0;
        // Rounds every nominal value, so all Actual fields are set before any display method reads
        // them.
        computeResponse(frequencies, magnitudes, phases);
    }

    /**
     * Copies each nominal value into its Actual field through Solver.roundToSeries, passing
     * frequencies along as given; it writes nothing into magnitudes or phases.
     */
    @Override
    public final void computeResponse(double[] frequencies, double[] magnitudes, double[] phases) {
        int index = 0;
        while (index < this.r1Actual.length) {
            this.r1Actual[index] = Solver.roundToSeries(this.r1Nominal[index], frequencies);
            ++index;
        }

        index = 0;
        while (index < this.r2Actual.length) {
            this.r2Actual[index] = Solver.roundToSeries(this.r2Nominal[index], frequencies);
            ++index;
        }

        this.r3Actual = Solver.roundToSeries(this.r3Nominal, frequencies);
        this.r4Actual = Solver.roundToSeries(this.r4Nominal, frequencies);
        this.r5Actual = Solver.roundToSeries(this.r5Nominal, frequencies);
    }

    /**
     * Reads the inputs registered by the constructor, parses both gain lists into linear ratios,
     * and sizes the four resistor arrays to match, since computeTable relies on those lengths; any
     * bad entry stops the whole parse with an AnalysisException.
     */
    @Override
    public final void calculate(DataMap dataMap) throws AnalysisException {
        this.frequency = dataMap.getDoubleOr("Freq", 100000.0);
        // The gain lists are separated by spaces or line breaks, in the chosen unit; Imp is the
        // resistance each op-amp input sees.
        this.unit = (GainUnit) dataMap.getObject("Unit");
        this.limit = dataMap.getDouble("Imp");
        // The limits apply to the linear ratio after any dB conversion, so each entry gets the
        // same check whichever unit is chosen.
        double maxGain = 1000000.0;
        double minGain = 0.001;
        // Splitting on runs of whitespace gives one entry per gain: 0 3 6 9 becomes four.
        String[] ratioStrings = dataMap.getText("NegG", "").split("\\s+");

        this.negGains = new double[ratioStrings.length];

        int i = 0;
        double gain;

        for (i = 0; i < this.negGains.length; ++i) {
            try {
                gain = UnitFormatter.parseValue(ratioStrings[i]);
                switch (this.unit) {
                    case dB:
                        gain = UnitFormatter.dbToRatio(gain);
                        break;
                    default:
                        break;
                }

                // A gain outside the range is reported using the entry as typed, not the converted
                // ratio.
                if (gain < minGain || gain > maxGain) {
                    String message = TheApp.formatString(R.string.SwNonInvExIncorrectGain1, ratioStrings[i]);
                    throw new AnalysisException(message);
                }

                this.negGains[i] = gain;
            } catch (NumberFormatException error) {
                String message = error.getMessage();
                throw new AnalysisException(message);
            }
        }

        ratioStrings = dataMap.getText("PosG", "").split("\\s+");
        this.posGains = new double[ratioStrings.length];
        for (i = 0; i < this.posGains.length; ++i) {
            try {
                gain = UnitFormatter.parseValue(ratioStrings[i]);
                switch (this.unit) {
                    case dB:
                        gain = UnitFormatter.dbToRatio(gain);
                        break;
                    default:
                        break;
                }

                if (gain < minGain || gain > maxGain) {
                    String message = TheApp.formatString(R.string.SwNonInvExIncorrectGain1, ratioStrings[i]);
                    throw new AnalysisException(message);
                }

                this.posGains[i] = gain;
            } catch (NumberFormatException error) {
                String message = error.getMessage();
                throw new AnalysisException(message);
            }
        }

        // These arrays are sized here but filled only by computeTable and computeResponse; until
        // then they hold zeros.
        this.r1Nominal = new double[this.negGains.length];
        this.r1Actual = new double[this.negGains.length];
        this.r2Nominal = new double[this.posGains.length];
        this.r2Actual = new double[this.posGains.length];
    }

}
