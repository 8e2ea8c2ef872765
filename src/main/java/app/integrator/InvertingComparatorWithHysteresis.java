/*
 * Designs a comparator's threshold network, in which one node is fed by R1 from MaxVref, R2 from
 * MinVref and, when present, R3 from the output, and reports the thresholds the chosen parts give.
 * The constructor registers the inputs in the context. calculate then copies them into fields and
 * rejects bad orderings, and computeTable derives nominal resistor values and hands them to
 * computeResponse for rounding. getPrimaryItems, getSecondaryItems and getDisplayItems read the
 * rounded fields to fill the schematic and the results. When both thresholds are equal, R3 is left
 * out and getNodes, solve, evaluate, getDeviation and analyze let the user tune the R2/R1 pair
 * instead.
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
import calc2.Network;
import calc2.ResistanceUnit;
import calc2.Solver;
import calc2.TransferFunction;
import calc2.TuneOption;
import calc2.UnitFormatter;

import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;

final class InvertingComparatorWithHysteresis extends CircuitComponent implements TransferFunction, Network {
    /**
     * Rounded values that every threshold and output formula reads. computeResponse sets all four,
     * and solve also sets R1 and R2; a value of -1 for R3 or R4 marks that part as absent.
     */
    private double r1;
    private double r2;
    private double r3;
    private double r4;
    /**
     * Unrounded values from computeTable (or typed in through solve), listed next to the rounded
     * ones in each ComponentValue.
     */
    private double nominalR1;
    private double nominalR2;
    private double nominalR3;
    private double nominalR4;
    private double rload = -1.0; // negative means absent
    /**
     * Copied from the context by calculate; computeTable and every formula below depend on
     * calculate having run first.
     */
    private double minVth;
    private double maxVth;
    private double minVref;
    private double maxVref;
    private double minVout;
    private double maxVout;
    private double vload;
    private OutputType outputType = OutputType.PushPull;

    /**
     * Each input goes in under the same key that calculate reads back. The defaults are ±1 V
     * thresholds, ±5 V references and a ±4.5 V output swing, which give the R1 = R2 = 10.7k, R3 =
     * 18.73k example in computeTable.
     */
    InvertingComparatorWithHysteresis(int id) {
        super(OpAmpTopology.InvCompWithHyst, id);

        final AbstractMap context = this.getContext();
        context.put("Out", new Message(5, R.string.InvCompInOut, outputType, OutputType.values()));
        context.put("MinVth", new Message(3, R.string.InvCompInMinVth, "-1", -1000.0, 1000.0));
        context.put("MaxVth", new Message(3, R.string.InvCompInMaxVth, "1", -1000.0, 1000.0));
        context.put("MinVref", new Message(3, R.string.InvCompInMinVref, "-5", -1000.0, 1000.0));
        context.put("MaxVref", new Message(3, R.string.InvCompInMaxVref, "5", -1000.0, 1000.0));
        context.put("MinVout", new Message(3, R.string.InvCompInMinVout, "-4.5", -1000.0, 1000.0));
        context.put("MaxVout", new Message(3, R.string.InvCompInMaxVout, "4.5", -1000.0, 1000.0));
    }

    /**
     * Each label is looked up once, when the enum is initialised, and toString returns it, so a
     * list built from OutputType.values() shows the localised text.
     */
    private enum OutputType {
        PushPull(R.string.LblOutPushPull),
        OpenDrain(R.string.LblOutOpenCollDrain);

        private final String label;

        OutputType(int labelId) {
            this.label = TheApp.getStringById(labelId);
        }

        @Override
        public final String toString() {
            return this.label;
        }
    }

    /**
     * Every element is placed at fixed schematic coordinates. R1 and R2 hang from the node at (50,
     * 100)–(50, 200), and R3 runs to the output line at x = 275.
     */
    static ArrayList buildPushPullLayout() {
        final ArrayList list = new ArrayList();

        // components
        list.add(new Component(125, 225, SchematicElement.OPAMP, "U1", 40, -10, 80, -10));
        list.add(new Component(50, 275, SchematicElement.RESISTOR_VERTICAL, "R1", 20, -20, 20, -40));
        list.add(new Component(50, 75, SchematicElement.RESISTOR_VERTICAL, "R2", 20, -20, 20, -40));
        list.add(new Component(200, 100, SchematicElement.RESISTOR, "R3", 0, 20, 0, -35));

        // reference sources
        list.add(new Component(50, 300, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN, "MaxVref", -40, 50, -20, 30));
        list.add(new Component(50, 0, SchematicElement.TERMINAL, SchematicElement.LEAD_UP, "MinVref", -35, -65, -20, -45));

        // wires
        list.add(new Polyline(new float[]{0, 75}, new float[]{150, 150}));
        list.add(new Polyline(new float[]{75, 50, 50, 175}, new float[]{200, 200, 100, 100}));
        list.add(new Polyline(new float[]{275, 275}, new float[]{100, 175}));
        list.add(new Polyline(new float[]{275, 375}, new float[]{150, 150}));

        list.add(new Junction(50, 200));
        list.add(new Junction(50, 100));
        list.add(new Junction(275, 150));

        // These label names match the names getPrimaryItems attaches formatted text to (MaxVo,
        // MinVo, Ir1, Ir2, MinVth, MaxVth).
        list.add(new TextLabel("MaxVo", 285, 160));
        list.add(new TextLabel("MinVo", 285, 125));
        list.add(new TextLabel("Ir1", 60, 300));
        list.add(new TextLabel("Ir2", 60, -10));
        list.add(new TextLabel("MinVth", 100, -100));
        list.add(new TextLabel("MaxVth", 100, -125));

        return list;
    }

    /**
     * Same drawing as the push-pull one, plus R4 and Rload on the output column, a MaxVout
     * terminal below and a Vload terminal above.
     */
    private static ArrayList buildOpenDrainLayout() {
        final ArrayList list = new ArrayList();

        // components
        list.add(new Component(125, 225, SchematicElement.OPAMP, "U1", 40, -10, 80, -10));
        list.add(new Component(50, 275, SchematicElement.RESISTOR_VERTICAL, "R1", 20, -20, 20, -40));
        list.add(new Component(50, 75, SchematicElement.RESISTOR_VERTICAL, "R2", 20, -20, 20, -40));
        list.add(new Component(200, 100, SchematicElement.RESISTOR, "R3", 0, 20, 0, -35));
        list.add(new Component(275, 275, SchematicElement.RESISTOR_VERTICAL, "R4", 20, -20, 20, -40));
        list.add(new Component(275, 75, SchematicElement.RESISTOR_VERTICAL, "Rload", 20, -20, 20, -40));

        // reference sources
        list.add(new Component(50, 300, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN, "MaxVref", -40, 50, -20, 30));
        list.add(new Component(50, 0, SchematicElement.TERMINAL, SchematicElement.LEAD_UP, "MinVref", -35, -65, -20, -45));

        // output sources
        list.add(new Component(275, 300, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN, "MaxVout", -40, 50, -20, 30));
        list.add(new Component(275, 0, SchematicElement.TERMINAL, SchematicElement.LEAD_UP, "Vload", -25, -45, -20, -65));

        // wires
        list.add(new Polyline(new float[]{0, 75}, new float[]{150, 150}));
        list.add(new Polyline(new float[]{75, 50, 50, 175}, new float[]{200, 200, 100, 100}));
        // The output wire runs down to y = 200 here, not 175, so that it reaches R4 below the
        // extra junctions at 175 and 100.
        list.add(new Polyline(new float[]{275, 275}, new float[]{100, 200}));
        list.add(new Polyline(new float[]{275, 375}, new float[]{150, 150}));

        list.add(new Junction(50, 200));
        list.add(new Junction(50, 100));
        list.add(new Junction(275, 175));
        list.add(new Junction(275, 150));
        list.add(new Junction(275, 100));

        list.add(new TextLabel("MaxVo", 285, 160));
        list.add(new TextLabel("MinVo", 285, 125));
        list.add(new TextLabel("Ir1", 60, 300));
        list.add(new TextLabel("Ir2", 60, -10));
        list.add(new TextLabel("MinVth", 100, -100));
        list.add(new TextLabel("MaxVth", 100, -125));

        return list;
    }

    /**
     * Returns the high output level shown as MaxVo. Push-pull gives MaxVout directly; open-drain
     * depends on which of Rload and R3 are present.
     */
    private double computeOutputVoltage() {
        switch (this.outputType) {
            case PushPull:
                return this.maxVout;

            case OpenDrain:
                // computeTable always resets rload to -1, so after a table run this branch is the
                // one taken and MaxVo equals MaxVout.
                if (this.rload < 0)
                    return this.maxVout; // Rload is ignored

                if (this.r3 < 0) // R3 absent
                    return (this.maxVout * this.rload + this.minVout * this.r4) / (this.rload + this.r4);

                final double vs = this.maxVref;
                // The locals rename fields (rs is R4, vi is MinVout, vr is MinVref, vs is MaxVref,
                // rl is Rload), so map them back before editing c0–c4.
                final double rs = this.r4, r3 = this.r3, r2 = this.r2, r1 = this.r1, vo = this.maxVout, vr = this.minVref, vi = this.minVout, rl = this.rload;

                final double c0 = vr * rs + vo * (r3 + r2);
                final double c2 = (vs * rs + vo * r3) * r2 + c0 * r1;
                final double c3 = c2 * rl + vi * rs * (r2 * r3 + (r3 + r2) * r1);
                final double c4 = ((rs + r3) * r2 + (rs + r3 + r2) * r1) * rl + (rs * ((r2 + r1) * r3 + r1 * r2));

                return c3 / c4;
        }
        return 0;
    }

    /**
     * Returns the upper threshold, the node voltage while the output is high.
     */
    private double computeMaxVth() {
        // The locals swap names: rs holds field r2 and r2 holds field r1. c0/c1 is then the plain
        // R1–R2 divider, (MaxVref·R2 + MinVref·R1)/(R1 + R2).
        double vs = this.maxVref;
        double rs = this.r2;
        double vr = this.minVref;
        double r2 = this.r1;

        final double c0 = vs * rs + vr * r2;
        final double c1 = rs + r2;

        if (this.r3 < 0)
            return c0 / c1;

        switch (this.outputType) {
            case PushPull: {
                if (this.r3 < 0)
                    return c0 / c1; // R3 ignored

                double vo = this.maxVout;
                double r3 = this.r3;
                double r1 = this.r1;
                double r2_ = this.r2;

                // This is the node equation with R3 to MaxVout. With the defaults (R1 = R2 =
                // 10700, R3 = 18725), c0 = 0, nc = 4.5·10700² ≈ 515.2e6 and dc ≈ 400.7e6 +
                // 114.5e6, giving 1.0 V, which is the requested MaxVth.
                final double nc = c0 * r3 + vo * r1 * r2_;
                final double dc = r3 * c1 + r1 * r2_;
                return nc / dc;
            }
            case OpenDrain: {
                // Here R4 and R3 act in series to MaxVout, so this is the push-pull formula with
                // R3 replaced by R3 + R4. A zero Rload also counts as absent here.
                if (this.rload <= 0) { // Rload treated as absent
                    double r4 = this.r4;
                    double r3 = this.r3;
                    double vl = this.r1 * this.r2 * this.maxVout + (r4 + r3) * (vr * this.r1 + vs * this.r2);
                    double s = c1 * (r4 + r3) + this.r1 * this.r2;
                    return vl / s;
                }

                double r4 = this.r4;
                double r3 = this.r3;
                double rp = this.r1 * this.r2;

                // With a positive Rload, Vload also enters the result through R4, weighted by R4
                // against Rload in both numerator and denominator.
                final double nc = ((r4 + r3) * c0 + rp * this.maxVout) * this.rload + (c0 * r3 + rp * this.vload) * r4;
                final double dc = ((r4 + r3) * c1 + rp) * this.rload + (c1 * r3 + rp) * r4;
                return nc / dc;
            }
        }
        return 0;
    }

    /**
     * Returns the lower threshold, with R3 going to MinVout for both output types, so R4 and Rload
     * never affect it. The locals rename fields: r1 is R3 and r2 is R1. With the defaults, nc =
     * −4.5·10700² and dc is as in computeMaxVth, giving −1.0 V.
     */
    private double computeMinVth() {
        final double vs = this.maxVref;
        final double rs = this.r2;
        final double vr = this.minVref;

        final double r1 = this.r3;
        final double r2 = this.r1;

        final double c0 = vs * rs + vr * r2;

        if (r1 < 0)
            return c0 / (rs + r2);

        final double nc = c0 * r1 + this.minVout * r2 * rs;
        final double dc = rs * r1 + r2 * (r1 + rs);
        return nc / dc;
    }

    /**
     * Rounded R1 and R2 must both be non-negative; otherwise the displays show the no-solution
     * text instead of thresholds and currents.
     */
    private boolean hasSolution() {
        return this.r1 >= 0 && this.r2 >= 0;
    }

    @Override
    public final void solve(int parameterizedId, String[] parameterizedName, double[] conductanceMatrix, double[] inputVector, double[] voltageVector) throws AnalysisException {
        // Only the threshold tuning option is handled. Index 0 is R2 and index 1 is R1, matching
        // the column names from getNodes. Both the nominal and the used value are set without
        // rounding, and a parse failure becomes an AnalysisException.
        if (parameterizedId == R.string.TuneLblTh) {
            try {
                this.r2 = this.nominalR2 = UnitFormatter.parseValue(parameterizedName[0]);
                this.r1 = this.nominalR1 = UnitFormatter.parseValue(parameterizedName[1]);
            } catch (NumberFormatException ex) {
                throw new AnalysisException(ex.getMessage());
            }
        }
    }

    @Override
    public final ComponentValue findNode(String nodeRef, boolean withU) {
        // Resolves a schematic part name to its current value, returning null for names it does
        // not know. Rload and Vload have no separate nominal, so the same field fills both slots.
        switch (nodeRef) {
            case "R1":
                return new ComponentValue(this, nodeRef, 1, this.nominalR1, this.r1);
            case "R2":
                return new ComponentValue(this, nodeRef, 1, this.nominalR2, this.r2);
            case "R3":
                return new ComponentValue(this, nodeRef, 1, this.nominalR3, this.r3);
            case "R4":
                return new ComponentValue(this, nodeRef, 1, this.nominalR4, this.r4);
            case "Rload":
                return new ComponentValue(this, nodeRef, 1, this.rload, this.rload);
            case "Vload":
                return new ComponentValue(this, nodeRef, -11, this.vload, this.vload);
        }
        return null;
    }

    @Override
    public final ArrayList getPrimaryItems(boolean withVoltages) {
        // Builds the texts placed on the schematic. R4 and Rload are listed only for open-drain,
        // and the U1 entry carries the output type as an extra row.
        final ArrayList list = new ArrayList<ComponentValue>();
        list.add(new ComponentValue(this, "R1", 1, this.nominalR1, this.r1));
        list.add(new ComponentValue(this, "R2", 1, this.nominalR2, this.r2));
        list.add(new ComponentValue(this, "R3", 1, this.nominalR3, this.r3));
        ComponentValue tmp;
        String s;
        switch (this.outputType) {
            case PushPull:
                s = TheApp.getStringById(R.string.LblCmp);
                tmp = new ComponentValue(this, "U1", 47, s);
                s = TheApp.getStringById(R.string.ICOutType);
                list.add(tmp.addRow(s, TheApp.getStringById(R.string.LblOutPushPull)));
                break;
            case OpenDrain:
                list.add(new ComponentValue(this, "R4", 1, this.nominalR4, this.r4));
                list.add(new ComponentValue(this, "Rload", 1, this.rload, this.rload));

                s = TheApp.getStringById(R.string.LblCmp);
                tmp = new ComponentValue(this, "U1", 47, s);
                s = TheApp.getStringById(R.string.ICOutType);
                list.add(tmp.addRow(s, TheApp.getStringById(R.string.LblOutOpenCollDrain)));
                break;
        }
        list.add(new ComponentValue(this, "MinVref", -49, UnitFormatter.formatVolts(this.minVref)));
        list.add(new ComponentValue(this, "MaxVref", -49, UnitFormatter.formatVolts(this.maxVref)));
        list.add(new ComponentValue(this, "MaxVout", -49, UnitFormatter.formatVolts(this.maxVout)));
        list.add(new ComponentValue(this, "MinVo", -49, UnitFormatter.formatVolts(this.minVout)));
        // MaxVo is derived through computeOutputVoltage rather than copied from MaxVout, so for
        // open-drain it reflects the pull-up network.
        list.add(new ComponentValue(this, "MaxVo", -49, UnitFormatter.formatVolts(this.computeOutputVoltage())));
        list.add(new ComponentValue(this, "Vload", -49, UnitFormatter.formatVolts(this.vload)));
        if (hasSolution()) {
            double th1 = this.computeMaxVth();
            double th2 = this.computeMinVth();
            s = TheApp.formatString(R.string.InvCompSchMinVth1, UnitFormatter.formatVolts(th2));
            list.add(new ComponentValue(this, "MinVth", -49, s));
            s = TheApp.formatString(R.string.InvCompSchMaxVth1, UnitFormatter.formatVolts(th1));
            list.add(new ComponentValue(this, "MaxVth", -49, s));
            // Currents at the lower then the upper threshold. With the defaults, Ir1 = (5 +
            // 1)/10700 ≈ 0.561 mA and (5 − 1)/10700 ≈ 0.374 mA, and Ir2 gives the same two values
            // in the reverse order.
            s = TheApp.formatString(R.string.InvCompSchCurrent2, UnitFormatter.formatAmps((this.maxVref - th2) / this.r1), UnitFormatter.formatAmps((this.maxVref - th1) / this.r1));
            list.add(new ComponentValue(this, "Ir1", -49, s));
            s = TheApp.formatString(R.string.InvCompSchCurrent2, UnitFormatter.formatAmps((th2 - this.minVref) / this.r2), UnitFormatter.formatAmps((th1 - this.minVref) / this.r2));
            list.add(new ComponentValue(this, "Ir2", -49, s));
        } else {
            // Without a solution the threshold labels still show, carrying the no-solution text,
            // while the current labels are left empty.
            s = TheApp.getStringById(R.string.SchNoSolution);
            s = TheApp.formatString(R.string.InvCompSchMinVth1, s);
            list.add(new ComponentValue(this, "MinVth", -49, s));
            s = TheApp.getStringById(R.string.SchNoSolution);
            s = TheApp.formatString(R.string.InvCompSchMaxVth1, s);
            list.add(new ComponentValue(this, "MaxVth", -49, s));
            list.add(new ComponentValue(this, "Ir1", -49, ""));
            list.add(new ComponentValue(this, "Ir2", -49, ""));
        }
        return list;
    }

    @Override
    public final float[][] getCurve() {
        return new float[][]{new float[]{1}, new float[]{1, 1}, new float[]{1, 1}, new float[]{1, 1}};
    }

    @Override
    public final ArrayList getSecondaryItems(boolean includeLoad) {
        // Results table: the lower threshold first, then the upper, each recomputed from the
        // rounded resistors.
        final ArrayList list = new ArrayList<InfoRow>();
        if (hasSolution()) {
            list.add(new InfoRow(TheApp.getStringById(R.string.InvCompMinVth), UnitFormatter.formatVolts(this.computeMinVth())));
            list.add(new InfoRow(TheApp.getStringById(R.string.InvCompMaxVth), UnitFormatter.formatVolts(this.computeMaxVth())));
        } else {
            String no = TheApp.getStringById(R.string.SchNoSolution);
            list.add(new InfoRow(TheApp.getStringById(R.string.InvCompMinVth), no));
            list.add(new InfoRow(TheApp.getStringById(R.string.InvCompMaxVth), no));
        }
        return list;
    }

    @Override
    public final ArrayList getDisplayItems(boolean dark) {
        // Only open-drain gets the extended drawing; any other output type falls back to the
        // push-pull layout.
        switch (this.outputType) {
            case OpenDrain:
                return buildOpenDrainLayout();
        }
        return buildPushPullLayout();
    }

    @Override
    public final void computeTable(double[] conductanceMatrix, double[] inputVector, double[] voltageVector) {
        // The node of R1 (to MaxVref), R2 (to MinVref) and R3 (to the output) sits at MaxVth with
        // the output high and at MinVth with it low. With s = 1/R1 + 1/R2 = 1/5350 this gives the
        // R3 conductance g3 and the R1 one g1. The open-drain output is pulled high through R4 =
        // R3/10, which adds to R3 in the high state. The defaults give R1 = R2 = 10.7k and R3 =
        // 18.73k; equal thresholds leave R3 out (-1, absent). Rload is -1, which means absent.
        final double x = (outputType == OutputType.OpenDrain) ? 0.1 : 0.0;
        final double s = 1.0 / 5350.0;
        // The (1 + x) factor scales the high-side swing for the extra R4. For the open-drain
        // defaults: g3 = 2s/(3.5/1.1 + 3.5) ≈ 0.2993·s, so R3 ≈ 17.87k and R4 ≈ 1.79k. Then g1 ≈
        // 0.5048·s, giving R1 ≈ 10.60k and R2 ≈ 10.80k.
        final double g3 = s * (maxVth - minVth) / ((maxVout - maxVth) / (1.0 + x) + (minVth - minVout));
        final double g1 = ((minVth * (s + g3) - g3 * minVout) - s * minVref) / (maxVref - minVref);
        nominalR1 = 1.0 / g1;
        nominalR2 = 1.0 / (s - g1);
        nominalR3 = g3 > 0 ? 1.0 / g3 : -1;
        // Push-pull has no R4 (-1). For open-drain with equal thresholds, R4 falls back to 1/s =
        // 5350 Ω.
        nominalR4 = x > 0 ? (g3 > 0 ? x / g3 : 1.0 / s) : -1;
        rload = -1; // treated as absent
        // Rounding must follow, because every displayed threshold is computed from the rounded
        // r1–r4, not from the nominal values.
        computeResponse(conductanceMatrix, inputVector, voltageVector);
    }

    @Override
    public final void computeResponse(double[] conductanceMatrix, double[] inputVector, double[] voltageVector) {
        // Each nominal value, including the -1 markers, is passed with the conductanceMatrix array
        // to Solver.roundToSeries, and its result replaces the working value.
        r1 = Solver.roundToSeries(this.nominalR1, conductanceMatrix);
        r2 = Solver.roundToSeries(this.nominalR2, conductanceMatrix);
        r3 = Solver.roundToSeries(this.nominalR3, conductanceMatrix);
        r4 = Solver.roundToSeries(this.nominalR4, conductanceMatrix);
    }

    @Override
    public final void calculate(DataMap context) throws AnalysisException {
        // The keys match the ones registered in the constructor. The checks that follow stop at
        // the first violated ordering and name both offending inputs in the message.
        this.outputType = (OutputType) context.getObject("Out");
        this.minVth = context.getDouble("MinVth");
        this.maxVth = context.getDouble("MaxVth");
        this.minVref = context.getDouble("MinVref");
        this.maxVref = context.getDouble("MaxVref");
        this.minVout = context.getDouble("MinVout");
        this.maxVout = context.getDouble("MaxVout");

        String min;
        String mex;

        // Equal thresholds are allowed; computeTable then gets g3 = 0 and leaves R3 out.
        if (this.minVth > this.maxVth) {
            min = TheApp.getStringById(R.string.InvCompInMinVth);
            mex = TheApp.getStringById(R.string.InvCompInMaxVth);
            min = TheApp.formatString(R.string.SchExMustGreater2, mex, min);
            throw new AnalysisException(min);
        }

        if (this.minVref >= this.maxVref) {
            min = TheApp.getStringById(R.string.InvCompInMinVref);
            mex = TheApp.getStringById(R.string.InvCompInMaxVref);
            min = TheApp.formatString(R.string.SchExMustGreater2, mex, min);
            throw new AnalysisException(min);
        }

        // The thresholds must lie strictly inside the reference range; this also keeps the divisor
        // in evaluate positive.
        if (this.minVth <= this.minVref) {
            min = TheApp.getStringById(R.string.InvCompInMinVref);
            mex = TheApp.getStringById(R.string.InvCompInMinVth);
            min = TheApp.formatString(R.string.SchExMustGreater2, mex, min);
            throw new AnalysisException(min);
        }

        if (this.maxVth >= this.maxVref) {
            min = TheApp.getStringById(R.string.InvCompInMaxVth);
            mex = TheApp.getStringById(R.string.InvCompInMaxVref);
            min = TheApp.formatString(R.string.SchExMustGreater2, mex, min);
            throw new AnalysisException(min);
        }

        if (this.minVout >= this.maxVout) {
            min = TheApp.getStringById(R.string.InvCompInMinVout);
            mex = TheApp.getStringById(R.string.InvCompInMaxVout);
            min = TheApp.formatString(R.string.SchExMustGreater2, mex, min);
            throw new AnalysisException(min);
        }
    }

    @Override
    public final double evaluate(double x) {
        // Gives the R1 that puts the R1–R2 divider at MinVth for a given R2, from R1 = R2·(MaxVref
        // − V)/(V − MinVref). With ±5 V references and V = 1, R2 = 10k gives R1 ≈ 6.67k.
        return x * (this.maxVref - this.minVth) / (this.minVth - this.minVref);
    }

    @Override
    public final double getDeviation(double r1, double r2) {
        // Relative error of the divider against MinVth, or the raw divider voltage when MinVth is
        // 0. With ±5 V, r1 = 6.8k and r2 = 10k, y ≈ 0.952 V, so for MinVth = 1 the deviation is
        // about −0.048.
        double y = (this.maxVref * r2 + this.minVref * r1) / (r2 + r1);
        return this.minVth != 0 ? (y - this.minVth) / this.minVth : y;
    }

    @Override
    public final TuneOption[] getNodes() {
        // Tuning is offered only without hysteresis, when R3 is absent and the divider alone sets
        // the threshold.
        if (this.minVth != this.maxVth)
            return null;

        String name = TheApp.getStringById(R.string.TuneLblTh);
        String text = TheApp.formatString(R.string.TuneTgtVth1, UnitFormatter.formatVolts(this.maxVth));
        String nominal = UnitFormatter.formatResistance(this.r2);
        ResistanceUnit[] u = ResistanceUnit.values();
        // The column order R2, R1 must match the indices that solve reads from its name array.
        String[] names = new String[]{"R2", "R1", TheApp.getStringById(R.string.TuneHdrDev)};

        return new TuneOption[]{
                new TuneOption(R.string.TuneLblTh, name, text, "R2", nominal, u, names)
        };
    }

    @Override
    public final void analyze(int id, double value, double[] cmatrix, double[] ivector, double[] vvector, Network.Listener listener) {
        if (id == R.string.TuneLblTh) {
            // For the threshold option, the chosen value and ten times that value are passed to
            // addTransferRows with the resistance formatter; for example, 1k is passed as 1k and
            // 10k.
            addTransferRows(listener, this, value, value * 10.0, UnitFormatter::formatResistance, cmatrix);
        }
    }
}
