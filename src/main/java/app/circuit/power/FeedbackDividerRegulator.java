/*
 * Sizes the two-resistor feedback divider of an adjustable regulator whose output is Vfb × (1 + R2
 * / R1) + Iadj × R2. calculate reads the target output, feedback voltage and adjust current into
 * shared fields. computeTable fixes R1 at 240 Ω and derives R2 through evaluate, and
 * computeResponse then rounds both into r1 and r2; solve instead takes both resistances as typed.
 * The result and display methods only read these fields, and until computeTable or solve runs, r1,
 * r2 and their nominals stay at −1. Dissipation and heat figures use a fixed 0.1 A load and
 * transformerRatio.
 */
package app.circuit.power;

import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.Rectangle;
import schematic.SchematicElement;
import schematic.TextLabel;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.InfoRow;
import calc2.Message;
import calc2.Network;
import calc2.DataMap;
import calc2.ResistanceUnit;
import calc2.Solver;
import calc2.TuneOption;
import calc2.TransferFunction;
import calc2.UnitFormatter;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

final class FeedbackDividerRegulator extends CircuitComponent implements TransferFunction, Network, Serializable {
    /**
     * io is the load current in amperes used for the RL, P and T rows; transformerRatio multiplies
     * dissipated watts into the value shown in Celsius.
     */
    private double vout = 0.0, vfb = 0.0, ibias = 0.0, vin = 0.0, io = 0.1, transformerRatio = 90.0;
    /**
     * Unrounded resistances, set by computeTable or by values typed into solve.
     */
    private double r1Nominal = -1, r2Nominal = -1;

    /**
     * Values every formula uses; computeResponse rounds them from the nominals, while solve copies
     * the typed nominals unchanged.
     */
    private double r1 = -1, r2 = -1;

    /**
     * Registers the three inputs under the keys calculate reads; Ib is later scaled from µA to
     * amperes.
     */
    FeedbackDividerRegulator(int start) {
        super(PowerTopology.FeedbackResistorDividerFloatingRegulator, start);
        AbstractMap context = getContext();
        context.put("Out", new Message(3, R.string.DCDCInVo, "3.3", 0.01, 10000));
        context.put("FB", new Message(3, R.string.DCDCInVfb, "1.25", 0.001, 500));
        context.put("Ib", new Message(3, R.string.DCDCInIadj, "50", -1000, 1000));
    }

    @Override
    public final void calculate(DataMap dataMap) throws AnalysisException {
        vout = dataMap.getDouble("Out");
        vfb = dataMap.getDouble("FB");
        // Iadj is entered in µA.
        ibias = dataMap.getDouble("Ib") * 1e-6;
        // Input is 2 V above the target output, giving 5.3 V for 3.3 V; it feeds only the Vi
        // and dissipation rows.
        vin = vout + 2.0;
    }

    /**
     * Static drawing: U1 with its Vin, Vout and Adj pins, R1 above R2 in the column at x = 300
     * with ground below, and text anchors named like the Out, Ib, I, W and Vfb keys that
     * getPrimaryItems fills.
     */
    static ArrayList buildSchematicShapes() {
        final ArrayList list = new ArrayList<>();
        list.add(new Component(50, 175, new SchematicElement[]{
                new Polyline(SchematicElement.WIRE, 3, new float[]{-50, 0}, new float[]{125, 125}),
                new Polyline(SchematicElement.WIRE, 3, new float[]{100, 150}, new float[]{125, 125}),
                new Polyline(SchematicElement.WIRE, 3, new float[]{100, 150}, new float[]{25, 25}),
                new Rectangle(SchematicElement.FRAME, SchematicElement.FILL, 3, 0, 0, 100, 150),
                new TextLabel(10, 125, "Vin", 8), new TextLabel(90, 125, "Vout", 9), new TextLabel(90, 25, "Adj", 9),
        }, "U1", 20, -20, "Vout = Vref \u00d7 (1 + R2 / R1) + Iadj \u00d7 R2", 0, -135));
        list.add(new Component(300, 275, SchematicElement.RESISTOR_VERTICAL, "R1", 20, -25, 20, -45));
        list.add(new Component(300, 175, SchematicElement.RESISTOR_VERTICAL, "R2", 20, -25, 20, -45));
        list.add(new Component(300, 100, SchematicElement.GROUND));
        list.add(new Polyline(new float[]{0, 425}, new float[]{100, 100}));
        list.add(new Polyline(new float[]{200, 425}, new float[]{300, 300}));
        list.add(new Polyline(new float[]{200, 300}, new float[]{200, 200}));
        list.add(new Junction(300, 100));
        list.add(new Junction(300, 200));
        list.add(new Junction(300, 300));
        list.add(new TextLabel("Out", 320, 310));
        list.add(new TextLabel("Ib", 175, 175));
        list.add(new TextLabel("I", 275, 275, 1));
        list.add(new TextLabel("W", 275, 250, 1));
        list.add(new TextLabel("Vfb", 275, 225, 1));
        return list;
    }

    /**
     * Current through R1 with Vfb across it, e.g. 1.25 V / 240 Ω ≈ 5.2 mA.
     */
    private double computeFeedbackCurrent() {
        return vfb / r1;
    }

    /**
     * Headroom times load current; after calculate this is 2 V × 0.1 A = 0.2 W.
     */
    private double computeDissipation() {
        return (vin - vout) * io;
    }

    /**
     * e.g. 0.2 W × 90 = 18, which getPrimaryItems shows with formatCelsius.
     */
    private double computeHeat(double disspwr) {
        return disspwr * transformerRatio;
    }

    /**
     * Uses the rounded resistors, e.g. 1.25 V, 240 Ω, 390 Ω and 50 µA give 3.28125 + 0.0195 =
     * 3.30075 V.
     */
    private double computeOutputVoltage() {
        return vfb + r2 * vfb / r1 + ibias * r2;
    }

    @Override
    public final void solve(int fieldId, String[] data, double[] freq, double[] cTolerance, double[] lTolerance) throws AnalysisException {
        // Only the Vout tuning field is handled: data[0] is R1 and data[1] is R2, and both go into
        // r1 and r2 unrounded.
        if (fieldId == R.string.TuneLblVout) {
            try {
                r1Nominal = UnitFormatter.parseValue(data[0]);
                r1 = r1Nominal;
                r2Nominal = UnitFormatter.parseValue(data[1]);
                r2 = r2Nominal;
            } catch (NumberFormatException ex) {
                // Parse failures surface as AnalysisException carrying the parser's message.
                throw new AnalysisException(ex.getMessage());
            }
        }
    }

    @Override
    public final ComponentValue findNode(String key, boolean allowTextEdit) {
        // Keys that are not listed, including the display-only rows, return null; RL is derived as
        // vout / io, e.g. 3.3 V / 0.1 A = 33 Ω.
        switch (key) {
            case "R1":
                return new ComponentValue(this, key, 1, r1Nominal, r1);
            case "R2":
                return new ComponentValue(this, key, 1, r2Nominal, r2);
            case "Io":
                return new ComponentValue(this, key, -12, io, io);
            case "Vi":
                return new ComponentValue(this, key, -11, vin, vin);
            case "RL":
                return new ComponentValue(this, key, 1, vout / io, vout / io);
            case "TR":
                return new ComponentValue(this, key, -17, transformerRatio, transformerRatio);
        }
        return null;
    }

    @Override
    public final ArrayList getPrimaryItems(boolean finalResult) {
        final ArrayList list = new ArrayList<>();
        list.add(new ComponentValue(this, "R1", 1, r1Nominal, r1));
        list.add(new ComponentValue(this, "R2", 1, r2Nominal, r2));
        // Out is recomputed from the rounded resistors, not copied from the target, so rounding
        // error shows here.
        final double vo = computeOutputVoltage();
        list.add(new ComponentValue(this, "Out", -49, UnitFormatter.formatVolts(vo)));
        list.add(new ComponentValue(this, "Vfb", -49, UnitFormatter.formatVolts(vfb)));
        list.add(new ComponentValue(this, "Ib", -49, UnitFormatter.formatAmps(ibias)));
        final double iFb = computeFeedbackCurrent();
        list.add(new ComponentValue(this, "I", -49, UnitFormatter.formatAmps(iFb)));
        // W is the feedback current times the computed output voltage.
        list.add(new ComponentValue(this, "W", -49, UnitFormatter.formatWatts(iFb * vo)));
        list.add(new ComponentValue(this, "Vi", -49, TheApp.formatString(R.string.DCDCSchInVi1, UnitFormatter.formatVolts(vin))));
        list.add(new ComponentValue(this, "Io", -49, TheApp.formatString(R.string.DCDCSchInIo1, UnitFormatter.formatAmps(io))));
        list.add(new ComponentValue(this, "RL", -49, TheApp.formatString(R.string.DCDCSchInLoad1, UnitFormatter.formatResistance(vout / io))));
        list.add(new ComponentValue(this, "TR", -49, TheApp.formatString(R.string.DCDCSchInTR1, UnitFormatter.formatNumber(transformerRatio))));
        double pwr = computeDissipation();
        list.add(new ComponentValue(this, "P", -49, TheApp.formatString(R.string.DCDCSchPwr1, UnitFormatter.formatWatts(pwr))));
        list.add(new ComponentValue(this, "T", -49, TheApp.formatString(R.string.DCDCSchHeat1, UnitFormatter.formatCelsius(computeHeat(pwr)))));
        return list;
    }

    @Override
    public final ArrayList getSecondaryItems(boolean finalResult) {
        final ArrayList list = new ArrayList<>();
        double vo = computeOutputVoltage();
        // Final results list Vfb and Vout; intermediate ones show Vout with its signed deviation
        // from the target, e.g. 3.30075 / 3.3 − 1 → +0.023 %.
        if (finalResult) {
            list.add(new InfoRow(TheApp.getStringById(R.string.DCDCVfb), UnitFormatter.formatVolts(vfb)));
            list.add(new InfoRow(TheApp.getStringById(R.string.PwrVout), UnitFormatter.formatVolts(vo)));
        } else {
            list.add(new InfoRow(TheApp.getStringById(R.string.PwrVout), TheApp.formatString(R.string.SchVal2, UnitFormatter.formatVolts(vo), UnitFormatter.formatSignedPercent((vo / vout - 1) * 100))));
        }
        return list;
    }

    @Override
    public final ArrayList getDisplayItems(boolean finalResult) {
        final ArrayList<SchematicElement> any = buildSchematicShapes();
        // Adds a thin frame below the circuit that holds the anchors for the Vi, Io, RL, TR, P and
        // T rows of getPrimaryItems.
        any.add(new Polyline(SchematicElement.FRAME, 0.1f, new float[]{10, 10, 420, 420, 10}, new float[]{340, 500, 500, 340, 340}));
        any.add(new TextLabel("Vi", 20, 475));
        any.add(new TextLabel("Io", 40, 450));
        any.add(new TextLabel("RL", 40, 425));
        any.add(new TextLabel("TR", 20, 400));
        any.add(new TextLabel("P", 40, 375));
        any.add(new TextLabel("T", 40, 350));
        return any;
    }

    @Override
    public final void computeTable(double[] logscale, double[] cTolerance, double[] lTolerance) {
        // R1 sets the current from Vout to Adj (Vref / 240 Ω ≈ 5 mA), and R2 follows from evaluate
        // for the series value that R1 gets.
        r1Nominal = 240;
        r2Nominal = evaluate(Solver.roundToSeries(r1Nominal, logscale));
        // The logscale passed in here is also the resistor tolerance computeResponse rounds with.
        computeResponse(logscale, cTolerance, lTolerance);
    }

    @Override
    public final void computeResponse(double[] rTolerance, double[] cTolerance, double[] lTolerance) {
        // Only resistors exist here, so the capacitor and inductor tolerances are ignored.
        r1 = Solver.roundToSeries(r1Nominal, rTolerance);
        r2 = Solver.roundToSeries(r2Nominal, rTolerance);
    }

    /**
     * Solves Vout = Vfb + R2 × Vfb / R1 + Iadj × R2 for R2 with R1 = ratio, giving R2 = R1 (Vout −
     * Vfb) / (R1 × Iadj + Vfb); for 240 Ω, 3.3 V, 1.25 V and 50 µA that is 240 × 2.05 / 1.262 ≈
     * 389.9 Ω. A negative Iadj that cancels Vfb yields NaN.
     */
    @Override
    public final double evaluate(double ratio) {
        final double denominator = ratio * ibias + vfb;
        if (denominator != 0) {
            return ratio * (vout - vfb) / denominator;
        }
        return Double.NaN;
    }

    @Override
    public final TuneOption[] getNodes() {
        // With a positive denominator in evaluate, vout ≤ vfb would give R2 ≤ 0.
        if (vout <= vfb) {
            // no solutions
            return null;
        }
        // One option keyed by TuneLblVout, with table columns R1, R2 and deviation; solve and
        // analyze respond to the same id.
        return new TuneOption[]{new TuneOption(R.string.TuneLblVout, TheApp.getStringById(R.string.TuneLblVout),
                TheApp.formatString(R.string.TuneTgtVout1, UnitFormatter.formatVolts(vout)), "R1",
                UnitFormatter.formatResistance(r1), ResistanceUnit.values(), new String[]{"R1", "R2", TheApp.getStringById(R.string.TuneHdrDev)})};
    }

    @Override
    public final void analyze(int fieldId, double base, double[] rTolerance, double[] cTolerance, double[] lTolerance, Listener listener) {
        // Rows cover R1 values from base to ten times base, formatted as resistances, with this
        // object as the transfer function.
        if (fieldId == R.string.TuneLblVout) {
            addTransferRows(listener, this, base, base * 10, UnitFormatter::formatResistance, rTolerance);
        }
    }

    /**
     * Taking ratio as R2 and scale as R1, the numerator over scale equals computeOutputVoltage's
     * expression minus vout, so the result is Vo / vout − 1; for 390 Ω and 240 Ω: (487.5 − 2.0305
     * × 240) / 792 ≈ 0.000227.
     */
    @Override
    public final double getDeviation(double ratio, double scale) {
        final double offset = ratio * ibias + vfb;
        return (vfb * ratio + (offset - vout) * scale) / (scale * vout);
    }
}
