/*
 * Designs a ladder attenuator with equal dB steps. calculate reads the step, the stage count and
 * an optional input resistance and allocates the per-stage ratio array. computeTable derives
 * nominal R1, R2 and R3, and computeResponse rounds them and recomputes the cumulative tap ratios
 * from the rounded parts. The display and result methods read that shared state, so they are only
 * meaningful after calculate and computeTable have run. When no input resistance is given,
 * getNodes offers a step tuning: analyze reports its candidates row by row and solve turns a
 * chosen row back into R1, R2 and R3.
 */
package attenuator;

import schematic.Component;
import schematic.Polyline;
import schematic.Junction;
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

final class LogAttenuatorLadder extends CircuitComponent
    implements Network, Serializable {
    /**
     * Bounds of the ratio-step field, taken from the same 0.001 dB and 100 dB limits as the
     * dB-step field so that both fields accept the same range.
     */
    private static final double minRatio = UnitFormatter.dbToRatio(1/1000.0);
    private static final double maxRatio = UnitFormatter.dbToRatio(100);

    /**
     * Set by calculate: the step as a voltage ratio (1.5 dB gives about 1.1885), the number of
     * stages, and the requested input resistance, where 0 means none was given.
     */
    private double stepRatio = 0;
    private int stageCount = 0;
    private double inputImpedance = 0;
    /**
     * Resistance reported as Rout and combined with the ladder impedances for the Ro and Ro i
     * outputs.
     */
    private double outputImpedance = 0;

    //-------------------------------------------Schematic ------------------------------------------
    // -----------------------------------------------------------------------------------------------
    static ArrayList ladderShapes() {
        // Fixed three-stage drawing: three R1 verticals at x = 125 between the taps at y = 0, 100,
        // 200 and 300, two R2 shunts and R3 at the bottom, and a ground rail at x = 25; unlike
        // getDisplayItems it does not depend on stageCount.
        ArrayList shapes = new ArrayList();

        shapes.add(new Component(125, 275, SchematicElement.RESISTOR_VERTICAL, "R1", 20, -20, 20, -40));
        shapes.add(new Component(125, 175, SchematicElement.RESISTOR_VERTICAL, "R1", 20, -20, 20, -40));
        shapes.add(new Component(125, 75, SchematicElement.RESISTOR_VERTICAL, "R1", 20, -20, 20, -40));
        shapes.add(new Component(50, 200, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
        shapes.add(new Component(50, 100, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
        shapes.add(new Component(50, 0, SchematicElement.RESISTOR, "R3", 0, 20, 0, -35));
        shapes.add(new Component(25, 0, SchematicElement.GROUND) );

        shapes.add(new Polyline(new float[]{0, 300}, new float[]{300, 300}));
        shapes.add(new Polyline(new float[]{25, 25}, new float[]{0, 200}));
        shapes.add(new Polyline(new float[]{125, 300}, new float[]{200, 200}));
        shapes.add(new Polyline(new float[]{125, 300}, new float[]{100, 100}));
        shapes.add(new Polyline(new float[]{125, 300}, new float[]{0, 0}));
        shapes.add(new Junction(25, 100));
        shapes.add(new Junction(25, 0));
        shapes.add(new Junction(125, 300));
        shapes.add(new Junction(125, 200));
        shapes.add(new Junction(125, 100));
        shapes.add(new Junction(125, 0));

        return shapes;
    }

    /**
     * Nominal values are the exact design results, and r1..r3 hold them after rounding by
     * computeResponse; all start at -1 before any computation.
     */
    private double nominalR1 = -1;
    private double nominalR2 = -1;
    private double nominalR3 = -1;
    private double r1 = -1;
    private double r2 = -1;
    private double r3 = -1;

    /**
     * After computeStageRatios, index 0 holds the overall top-to-bottom ratio and the last index
     * holds the ratio across the top R1 alone; the length equals stageCount.
     */
    private double[] stageRatios = null;    // cumulative voltage ratio per stage

    //------------------------------------- local functions and widgets-----------------------------------
    private void computeStageRatios() {
        // The first pass works upward from the bottom. The lowest divider is R3 over R1 + R3, and
        // each higher tap sees R2 in parallel with everything below it (b), so its own ratio is
        // (b||R2)/((b||R2) + R1). With exact nominal values b||R2 equals R3, so every entry is
        // 1/stepRatio, e.g. 1180/1402.4 = 0.8414 for a 1.5 dB step. This needs stageCount of at
        // least 1 and an array of that length, as calculate allocates.
        double U1 = r3;
        double U2 = r1;

        double b = U1 + U2;
        stageRatios[0] = U1 / b;
        for (int i = 1; i < stageCount; i++) {
            U1 = b*r2/(b+r2);
            U2 = r1;
            b = U1 + U2;
            stageRatios[i] = U1 / b;
        }
        // The second pass turns the per-stage ratios into products taken from the top down, so
        // entry i becomes the voltage at tap i over the top voltage; three stages of 0.8414 give
        // 0.8414, 0.7079 and 0.5957 at indices 2, 1 and 0.
        double ratio = 1;
        for (int i = stageCount - 1; i >= 0; i--) {
            ratio *= stageRatios[i];
            stageRatios[i] = ratio;
        }
    }
    /**
     * Folds the ladder from the bottom: stageCount − 1 times (R1 + b)||R2, then adds the top R1.
     * With one stage the result is R1 + R3. With the default values and three stages it is about
     * 1401.6 Ω.
     */
    private double computeInputImpedance() {
        double b = r3;
        for (int i = stageCount; i-- > 1; ) {
            double nom = (r1+b) * r2;
            double denom = (r1+b) + r2;
            b = nom / denom;
        }
        b += r1;
        return b;
    }
    /**
     * Takes the stageCount-th root of the overall ratio, which is the geometric mean per-stage
     * ratio, and negates its dB value so the step reads positive: 0.5957 over three stages gives
     * 0.8414, or 1.5 dB.
     */
    private double computeStepDb() {
        return -UnitFormatter.ratioToDb20(Math.pow(stageRatios[0], 1.0/stageCount));
    }

    /**
     * Constructor for a multi-stage ladder attenuator.
    */
    LogAttenuatorLadder(int sharedId) {
        // Registers the input fields: S is the step in dB (0.001 to 100, default 1.5), R is the
        // same step as a ratio, N is the stage count (1 to 128, default 3), and Rin is an optional
        // input resistance from 1 Ω to 100 MΩ, empty by default.
        super(AttenuatorType.ResLogAttLadder, sharedId);

        AbstractMap ctx = getContext();

        // ---------------- input fields
        ctx.put("S", new Message(3, R.string.LogAttInStepDb, "1.5",
                1/1000.0, 100d));
        ctx.put("R", new Message(3, R.string.LogAttInStepTimes, "1.189",
                minRatio, maxRatio));
        ctx.put("N", new Message(2, R.string.LogAttInCount, "3",
                1.0, 128.0));
        ctx.put("Rin", new Message(3, R.string.LogAttInRin, "",
                1.0, 100e6));
    }

    // ------------ Network implementation
    // takes R3 and R1 from the results and derives R2 from them.
    @Override
    public final void solve(int type, String[] results, double[] freq, double[] r, double[] x) throws AnalysisException {

        // Only the step tuning is handled; any other tuning id leaves the values untouched.
        if (type != R.string.TuneLblAttStep) return;
        try {
            // Columns are as analyze builds them: results[0] is the R3 value and results[1] the
            // second column, read here as R1. Both are stored as nominal and actual without
            // rounding. R2 is recomputed from them with the same rule as computeTable and then
            // rounded, so (R1 + R3)||R2 equals R3 before rounding.
            double u = UnitFormatter.parseValue(results[0]);
            double v = UnitFormatter.parseValue(results[1]);
            r1 = v;
            nominalR1 = v;
            r3 = u;
            nominalR3 = u;
            r2 = Solver.roundToSeries(nominalR2 = u * (u / v + 1.0), freq);
        }
        catch (NumberFormatException exc) {
            // A value that cannot be parsed is reported as an analysis error carrying the parser's
            // message.
            throw new AnalysisException(exc.getMessage());
        }
    }

    // -------------- CircuitComponent implementation
    @Override //-------------------------------------------- findNode ------------------------------------------
    public final /*override*/ ComponentValue findNode(String nodeId, boolean qualified) {
        // R1, R2 and R3 give both the nominal and the rounded value, Rout reports outputImpedance
        // for both, and any other id gives null.
        switch (nodeId) {
            case "R1":
                return new ComponentValue(this, nodeId, 1, nominalR1, r1);
            case "R2":
                return new ComponentValue(this, nodeId, 1, nominalR2, r2);
            case "R3":
                return new ComponentValue(this, nodeId, 1, nominalR3, r3);
            case "Rout":
                double z = outputImpedance;
                return new ComponentValue(this, nodeId, 1, z, z);
        }
        return null;
    }

    @Override //-------------------------- convert internal values to a string array-----------------------
    public final /*override*/ ArrayList getPrimaryItems(boolean qualified) {

        ArrayList res = new ArrayList();
        res.add(new ComponentValue(this, "R1", 1, nominalR1, r1));
        res.add(new ComponentValue(this, "R2", 1, nominalR2, r2));
        res.add(new ComponentValue(this, "R3", 1, nominalR3, r3));

        // Rin is recomputed from the rounded parts on each call rather than cached.
        double z = computeInputImpedance();
        String s1 = TheApp.formatString(R.string.LogAttSchRin, UnitFormatter.formatResistance(z));
        res.add(new ComponentValue(this, "Rin", -49, s1) );

        s1 = UnitFormatter.formatResistanceCompact(this.outputImpedance);
        res.add(new ComponentValue(this, "Rout", -49, s1));

        // The step label K is only added to the unqualified list.
        if (!qualified) {
            s1 = TheApp.formatString(R.string.LogAttSchStep, UnitFormatter.formatDb(computeStepDb()));
            res.add(new ComponentValue(this, "K", -49, s1));
        }

        // Ro is the ladder's input resistance in parallel with Rout, as seen at the top node.
        z = z*this.outputImpedance/(z + this.outputImpedance);
        s1 = UnitFormatter.formatResistance(z);
        res.add(new ComponentValue(this, "Ro", -49, s1));

        // Walks down from the top. z starts as Rout plus the top R1, and each tap reports z in
        // parallel with R3, with R3 standing for the ladder below the tap, as (R1 + R3)||R2 = R3
        // gives. z then moves one tap down as R1 plus z||R2. A i pairs with stageRatios[stageCount
        // − i], so A1 is the tap just below the top R1 and A stageCount is the bottom tap with the
        // overall ratio. With Rout = 0 and the defaults, Ro1 is 222.4||1180 ≈ 187.1 Ω and the next
        // z is about 438.3 Ω.
        z = this.outputImpedance + r1;
        for (int i = 1; i <= stageCount; i++) {
            s1 = "A" + i;
            String s2 = UnitFormatter.formatDb(UnitFormatter.ratioToDb20(stageRatios[stageCount-i]));
            res.add(new ComponentValue(this, s1, -49, s2));

            s1 = "Ro" + i;
            s2 = UnitFormatter.formatResistance(z*r3/(r3+z));
            res.add(new ComponentValue(this, s1, -49, s2));
            z = r1 + z*r2/(z+r2);
        }

        return res;
    }

    @Override
    public final /*override*/ float[][] getCurve(){
        // Returns a constant array that does not depend on the inputs or the results.
        return new float[][] {
            {1, 1},
            {1, 1.25f},
        };
    }

    @Override //-------------------------- convert internal values to a string array-----------------------
    public final /*override*/ ArrayList getSecondaryItems(boolean calculated) {

        ArrayList res = new ArrayList();
        // The step row is only shown when calculated is false; the input-resistance row is always
        // present and, as in getPrimaryItems, is recomputed from the rounded parts.
        if (!calculated) {
            res.add(new InfoRow(TheApp.getStringById(R.string.LogAttStep), UnitFormatter.formatDb(computeStepDb()) ));
        }
        double z = computeInputImpedance();
        res.add(new InfoRow(TheApp.getStringById(R.string.LogAttRin), UnitFormatter.formatResistance(z) ));
        return res;
    }

    @Override // ----------------------------- getDisplayItems-------------------------------------
    public final /*override*/ ArrayList getDisplayItems(boolean calculated) {

        // Rows sit 100 units apart: R3 at y = 0, one R1/R2 pair for each stage above the first,
        // then the top R1 and Rout. The top tap is labelled 0 dB. The A i and Ro i labels must
        // match the names from getPrimaryItems.
        final float R2InputX = 50;

        ArrayList shapes = new ArrayList();

        shapes.add(new Component(R2InputX, 0, SchematicElement.RESISTOR, "R3", 0, 20, 0, -35));
        shapes.add(new Component(25, 0, SchematicElement.GROUND) );

        float downRunX = 125;
        float leftRunX = 25;
        float res = 0;
        float amp = 100;


        float maxStageX = R2InputX;

        // one R1/R2 pair for each stage above the first
        for (int i = stageCount; i > 1; i--) {
            // Runs stageCount − 1 times; afterwards amp is 100·stageCount, the y of the top node
            // where Rout and the top R1 are drawn.
            shapes.add(new Component(downRunX, amp - 25, SchematicElement.RESISTOR_VERTICAL, "R1", 20, -20, 20, -40));
            shapes.add(new Component(maxStageX, amp, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
            amp += 100;
        }
        shapes.add(new Component(leftRunX, amp, SchematicElement.RESISTOR, "Rout", 0, 20, 0, -35));
        shapes.add(new Component(downRunX, amp - 25, SchematicElement.RESISTOR_VERTICAL, "R1", 20, -20, 20, -40));

        // The ground rail on the left runs from the bottom up to the highest tap, at
        // 100·(stageCount − 1).
        shapes.add(new Polyline(new float[]{leftRunX, leftRunX}, new float[]{0, amp - 100}));
        // Tap i is drawn at y = 100·(stageCount − i), so i counts down as y rises. The bottom tap
        // is therefore A stageCount, matching the overall ratio in getPrimaryItems. The highest
        // tap ends the ground rail and gets no junction on it.
        for (int i = stageCount; i > 0; i--) {
            shapes.add(new Polyline(new float[]{downRunX, maxStageX * 6}, new float[]{res, res}));
            if (i > 1) shapes.add(new Junction(leftRunX, res));
            shapes.add(new Junction(downRunX, res));
            shapes.add(new TextLabel("A" + i, maxStageX * 4, res + 10) );
            shapes.add(new TextLabel("Ro" + i, maxStageX * 4, res - 25) );
            res += 100;
        }
        // The top node carries the 0 dB label because every A i is measured against it.
        shapes.add(new Polyline(new float[]{maxStageX*2, maxStageX*6}, new float[]{res, res}));
        shapes.add(new Junction(downRunX, res));
        shapes.add(new TextLabel(maxStageX*4, res+10, UnitFormatter.formatDb(0.0)));
        shapes.add(new TextLabel("Ro", maxStageX*4, res-25));
        shapes.add(new TextLabel("K", 25, -75) );
        shapes.add(new TextLabel("Rin", maxStageX + 35, res + 35) );

        return shapes;
    }

    //----------------------------------------------- component values -----------------------------------------
    @Override //------------------ component values from the inputs
    public final /*override*/ void computeTable(double[] freq, double[] r, double[] x) {

        // R3 is 1180 Ω, or Rin / step when an input resistance is given, since every stage then
        // presents R1 + R3. R1 makes R3/(R1 + R3) one step, and R2 makes (R1 + R3)||R2 equal R3.
        // The default 1.5 dB step gives R1 = 222.4 and R2 = 7441. computeStageRatios needs the
        // array allocated by calculate, so calculate must run first.
        nominalR3 = inputImpedance > 0 ? inputImpedance / stepRatio : 1180;
        nominalR1 = (stepRatio - 1) * nominalR3;
        // Same rule as in solve; with exact values each stage ratio R3/(R1 + R3) comes out as
        // 1/stepRatio.
        nominalR2 = nominalR3 * (nominalR3 / nominalR1 + 1.0);

        computeResponse(freq, r, x);
    }

    @Override
    public /*override*/ void computeResponse(double[] freq, double[] r, double[] x) {
        // Each nominal value is rounded with Solver.roundToSeries using freq, and the tap ratios
        // are rebuilt from the rounded parts so the A i outputs show what those parts give;
        // stageRatios must already be allocated by calculate.
        r1 = Solver.roundToSeries(nominalR1, freq);
        r2 = Solver.roundToSeries(nominalR2, freq);
        r3 = Solver.roundToSeries(nominalR3, freq);
        computeStageRatios();
    }

    @Override //-----------------------------------------------solve------------------------------------------
    public final void calculate(DataMap mapIn) throws AnalysisException {

        // Only the dB field S is read; R is kept in line with it by restoreState. Rin defaults to
        // 0, which selects the fixed 1180 Ω R3 in computeTable and enables the tuning in getNodes.
        // A new ratio array of stageCount entries replaces the old one and holds zeros until
        // computeTable runs.
        stepRatio = UnitFormatter.dbToRatio(mapIn.getDouble("S"));
        stageCount = mapIn.getInt("N");
        inputImpedance = mapIn.getDoubleOr("Rin", 0.0);
        stageRatios = new double[stageCount];
    }

    @Override //------------------------------------------------ restoreState -----------------------------------------
    public final /*override*/ void restoreState(HashMap mapIn, Object key, Object value) {
        // Keeps S and R consistent: a positive ratio R writes its dB value to S (1.189 gives about
        // 1.50), while zero, negative or unparseable input blanks S.
        if (key.equals("R")) {
            try {
                double nominal = UnitFormatter.parseValue(value.toString());
                if (nominal > 0) {
                    mapIn.put("S", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(nominal)));
                }
                else {
                    mapIn.put("S", "");
                }
            }
            catch (NumberFormatException exc) {
                mapIn.put("S", "");
            }
        }
        else {
            if (key.equals("S")) {
                // S is converted without a sign check, so a negative dB value yields a ratio below
                // 1; only unparseable text blanks R, and any other key is ignored.
                try {
                    double less = UnitFormatter.parseValue(value.toString());
                    mapIn.put("R", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(less)));
                }
                catch (NumberFormatException exc) {
                    mapIn.put("R", "");
                }
            }
        }
    }
    @Override //---------------------------- getNodes -------------------------------------
    public final /*override*/ TuneOption[] getNodes() {
        // Tuning is only offered when no input resistance was given, because otherwise
        // computeTable fixes R3 from Rin; null means no options.
        if (inputImpedance > 0) return null;
        int modeId = R.string.TuneLblAttStep;
        String s0 = TheApp.getStringById(modeId);
        String err = TheApp.formatString(R.string.TuneTgtAttStep1, UnitFormatter.formatDb(UnitFormatter.ratioToDb20(stepRatio)));

        // The single option targets the current step in dB and starts from the rounded R3. Its
        // result columns are R3, R1 and the deviation, the same order that analyze writes and
        // solve reads.
        TuneOption opt = new TuneOption(modeId, s0, err, "R3", UnitFormatter.formatResistance(r3),
            ResistanceUnit.values(), new String[] {"R3", "R1", TheApp.getStringById(R.string.TuneHdrDev)} );
        return new TuneOption[] { opt };
    }

    @Override //---------------------------- listener.onResult ---------------------------------------
    // to deliver results
    public final /*override*/ void analyze(int id, double power, double[] freq, double[] r, double[] x, Network.Listener listener) {

        // Only the step tuning is analysed.
        if (id != R.string.TuneLblAttStep) return;

        // The two-element buffers receive the bracketing values from Solver.findBracket, and the
        // inner loops walk the returned count down. Each R3 therefore yields every pairing of an
        // R1 candidate with an R2 candidate.
        double[] r3Buff = new double[2];
        double[] r1Buff = new double[2];
        Solver.FreqIterator fi = Solver.iterate(power, freq);

        do {
            // These locals shadow the fields, so the analysis never changes the component's
            // values. Here r2 holds the ideal R1, (stepRatio − 1)·R3, and r1 below holds an R2
            // candidate.
            double r3 = fi.current();
            double r2 = stepRatio * r3 - r3;

            int iCt = Solver.findBracket(r2, freq, r3Buff);
            do {
                double r3Act = r3Buff[--iCt];

                // The R2 target is derived from the chosen R1 candidate, not the ideal one, using
                // the same rule as computeTable.
                int jCt = Solver.findBracket(r3 * (r3 / r3Act + 1.0), freq, r1Buff);
                do {
                    double r1 = r1Buff[--jCt];

                    // rt is R1 + R3, the bottom stage, and top is what a stage above sees below
                    // it. The error compares an upper stage ratio times the step with the inverse
                    // bottom ratio over the step; both are 1 for exact parts. For example, R3 =
                    // 1180, R1 = 222.4 and R2 = 7441 give top = 1180 and zero error.
                    double rt = r3 + r3Act;
                    double top = rt * r1 / (rt + r1);
                    double stateErr = (top / (top + r3Act) * stepRatio - rt / r3 / stepRatio) * 100.0;
                    // The second column holds the chosen candidate, which solve reads back as R1;
                    // the last column is the deviation in percent.
                    listener.onResult(new String[]{UnitFormatter.formatResistance(r3), UnitFormatter.formatResistance(r3Act), UnitFormatter.formatSignedPercent(stateErr)});
                } while (jCt > 0);
            } while (iCt > 0);
        } while (fi.advance() && listener.isDone());
    }
}
