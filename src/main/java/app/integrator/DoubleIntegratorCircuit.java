/*
 * Sizes a two-capacitor integrator from a target integration time and draws it. calculate reads
 * the time, computeTable derives nominal R1, R2, C1 and C2, and computeResponse rounds them to the
 * supplied series. The display methods then report time, crossover frequency and op-amp bandwidth
 * from the rounded parts. The integration time is R1·C2 at unity gain, and restoreState links the
 * time and frequency inputs through f = 1/(2πt).
 */
package app.integrator;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Solver;
import calc2.UnitFormatter;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

final class DoubleIntegratorCircuit extends CircuitComponent implements Serializable {
    /**
     * Each Nominal field holds the computed value and each Value field its series-rounded
     * counterpart; -1 marks a part not yet sized and targetTime stays 0 until calculate runs.
     */
    private double
            targetTime = 0,
            c1Nominal = -1, c2Nominal = -1, r1Nominal = -1, r2Nominal = -1,
            c1Value = -1, c2Value = -1, r1Value = -1, r2Value = -1;

    DoubleIntegratorCircuit(int colorsIndex) {
        super(OpAmpTopology.DoubleIntegrator, colorsIndex);

        // The default 1.59 s and 0.1 Hz describe one value through f = 1/(2πt), and the two
        // numeric pairs correspond the same way.
        final AbstractMap context = getContext();
        context.put("Time", new Message(3, R.string.IntInTime, "1.59", 1e-3, 1e3));
        context.put("Freq", new Message(3, R.string.IntInCrossFreq, "0.1", 1.6e-4, 160));
    }
    /**
     * R1 and C2 are each drawn twice under one label, so both copies show the single value sized
     * for that name.
     */
    static ArrayList createComponents() {
        final ArrayList<Object> shapes = new ArrayList<>(30);
        shapes.add(new Component(300, 0, SchematicElement.OPAMP,
                "U1", 40f, -10f, 0f, -125f));
        shapes.add(new Component(75, 150, SchematicElement.RESISTOR,
                "R1", 0f, 20f, 0f, -35f));
        shapes.add(new Component(175, 150, SchematicElement.RESISTOR,
                "R1", 0f, 20f, 0f, -35f));
        shapes.add(new Component(350, 125, SchematicElement.RESISTOR_VERTICAL,
                "R2", 20f, -40f, 20f, -60f));
        shapes.add(new Component(325, 200, SchematicElement.RESISTOR,
                "R3*", 0f, 20f, 0f, -35f));
        shapes.add(new Component(150, 100, SchematicElement.CAPACITOR_VERTICAL,
                "C1", 10f, -40f, 10f, -60f));
        shapes.add(new Component(275, 150, SchematicElement.CAPACITOR,
                "C2", 30f, 10f, 20f, -40f, 2));
        shapes.add(new Component(400, 150, SchematicElement.CAPACITOR,
                "C2", -30f, 10f, 5f, -40f, 2));
        shapes.add(new Component(150, -75, SchematicElement.GROUND));
        shapes.add(new Component(150, 50, SchematicElement.GROUND));
        shapes.add(new Component(350, 50, SchematicElement.GROUND));

        shapes.add(new Polyline(new float[] {0f, 50f}, new float[] {150f, 150f}));
        shapes.add(new Polyline(new float[] {150f, 150f}, new float[] {125f, 150f}));
        shapes.add(new Polyline(new float[] {250f, 250f}, new float[] {-25f, 150f}));
        shapes.add(new Polyline(new float[] {325f, 375f}, new float[] {150f, 150f}));
        shapes.add(new Polyline(new float[] {450f, 450f, 500f}, new float[] {-50f, 150f, 150f}));
        shapes.add(new Polyline(new float[] {150f, 250f}, new float[] {-75f, -75f}));
        shapes.add(new Polyline(new float[] {250f, 250f, 300f}, new float[] {150f, 200f, 200f}));
        shapes.add(new Polyline(new float[] {400f, 450f, 450f}, new float[] {200f, 200f, 150f}));

        shapes.add(new Junction(150, 150));
        shapes.add(new Junction(250, 150));
        shapes.add(new Junction(350, 150));
        shapes.add(new Junction(450, 150));
        shapes.add(new TextLabel(150, -65, TheApp.getStringById(R.string.SchVref)));
        shapes.add(new TextLabel("I", 25, -150));
        return shapes;
    }

    /**
     * Passes unity gain and 1/(π·τ) to product with the factor 1000; for the 1.596 s default time
     * that argument is about 0.2 Hz.
     */
    private double computeGainBandwidth() {
        return product(1.0, 1.0 / (timeConstant() * Math.PI), 1000.0);
    }
    private double timeConstant() {
        // With the default values, 133 kΩ · 12 µF = 1.596 s; with the nominal 11.95 µF it is about
        // 1.589 s.
        return r1Value * c2Value;
    }

    @Override
    public final ComponentValue findNode(String name, boolean isOptimizing) {
        // Unknown names return null. The U1 bandwidth row is added only outside optimization,
        // matching getPrimaryItems.
        switch (name) {
            case "C1": return new ComponentValue(this, name, 4, c1Nominal, c1Value);
            case "C2": return new ComponentValue(this, name, 4, c2Nominal, c2Value);
            case "R1": return new ComponentValue(this, name, 1, r1Nominal, r1Value);
            case "R2": return new ComponentValue(this, name, 1, r2Nominal, r2Value);
            case "U1": {
                final ComponentValue val = new ComponentValue(this, name,
                        47, TheApp.getStringById(R.string.LblFetOA));
                if (!isOptimizing)
                    val.addRow(TheApp.getStringById(R.string.ICMinGBW),
                            UnitFormatter.formatHertz(computeGainBandwidth()));
                return val;
            }
        }
        return null;
    }
    @Override
    public ArrayList getPrimaryItems(boolean isOptimizing) {
        final ArrayList<ComponentValue> values = new ArrayList<>();
        values.add(new ComponentValue(this, "C1", 4, c1Nominal, c1Value));
        values.add(new ComponentValue(this, "C2", 4, c2Nominal, c2Value));
        values.add(new ComponentValue(this, "R1", 1, r1Nominal, r1Value));
        values.add(new ComponentValue(this, "R2", 1, r2Nominal, r2Value));
        final ComponentValue opAmp = new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblFetOA));
        if (!isOptimizing)
            opAmp.addRow(TheApp.getStringById(R.string.ICMinGBW),
                    UnitFormatter.formatHertz(computeGainBandwidth()));
        values.add(opAmp);
        // Text for the schematic "I" entry, where the rounded 1.596 s gives about 0.0997 Hz.
        final double timeConstant = timeConstant();
        final String label = TheApp.formatString(R.string.IntSchTimeFreq2,
                UnitFormatter.formatSeconds(timeConstant),
                UnitFormatter.formatHertz(1.0 / (timeConstant * (2 * Math.PI))));
        values.add(new ComponentValue(this, "I", -49, label));
        return values;
    }
    @Override
    public final ArrayList getSecondaryItems(boolean isOptimizing) {
        final ArrayList<InfoRow> items = new ArrayList<>(3);
        final double timeConstant = timeConstant();
        items.add(new InfoRow(TheApp.getStringById(R.string.IntTime),
                UnitFormatter.formatSeconds(timeConstant)));
        items.add(new InfoRow(TheApp.getStringById(R.string.IntCrossFreq),
                UnitFormatter.formatHertz(1.0 / (timeConstant * (2 * Math.PI)))));
        // The amplifier bandwidth row is left out while optimizing.
        if (!isOptimizing)
            items.add(new InfoRow(TheApp.getStringById(R.string.AmpGBW),
                    UnitFormatter.formatHertz(computeGainBandwidth())));
        return items;
    }
    @Override
    public final ArrayList getDisplayItems(boolean isOptimizing) {
        return createComponents();
    }
    @Override
    public final void computeTable(double[] resistorSeries, double[] capacitorSeries, double[] inductorSeries) {
        // C2 = time/R1 with R1 = 133 kΩ, R2 is half of R1 and C1 twice C2: 1.59 s gives 66.5 kΩ,
        // 23.91 and 11.95 µF.
        r1Nominal = 133e3;
        r2Nominal = r1Nominal / 2;
        c2Nominal = targetTime / r1Nominal;
        // C1 is derived from the nominal C2, not the rounded one. After rounding, the 2:1 ratio of
        // C1 to C2 and the 1:2 ratio of R2 to R1 hold only as closely as the series allow.
        c1Nominal = 2 * c2Nominal;
        computeResponse(resistorSeries, capacitorSeries, inductorSeries);
    }
    @Override
    public final void computeResponse(double[] resistorSeries, double[] capacitorSeries, double[] inductorSeries) {
        // Rounds each nominal on its own. timeConstant reads only R1 and C2, so the rounding of C1
        // and R2 never changes the reported time.
        c1Value = Solver.roundToSeries(c1Nominal, capacitorSeries);
        c2Value = Solver.roundToSeries(c2Nominal, capacitorSeries);
        r1Value = Solver.roundToSeries(r1Nominal, resistorSeries);
        r2Value = Solver.roundToSeries(r2Nominal, resistorSeries);
    }
    @Override
    public final void calculate(DataMap dataMap) throws AnalysisException {
        // Only Time is read; Freq is an alternate entry kept in step by restoreState.
        targetTime = dataMap.getDouble("Time");
    }
    @Override
    public final void restoreState(HashMap context, Object key, Object value) {
        // A time t gives f = 1/(2πt), so 1.59 s becomes about 0.1 Hz, and zero, negative or
        // unparseable input blanks the linked field.
        if (key.equals("Time")) {
            try {
                final double timeConstant = UnitFormatter.parseValue(value.toString());
                if (timeConstant > 0) {
                    context.put("Freq", UnitFormatter.formatHertz(1.0 / (timeConstant * (2 * Math.PI))));
                    return;
                }
            }
            catch (NumberFormatException ex) {
                // invalid input clears the linked field below
            }
            context.put("Freq", "");
        }
        else if (key.equals("Freq")) {
            try {
                final double frequency = UnitFormatter.parseValue(value.toString());
                if (frequency > 0) {
                    context.put("Time", UnitFormatter.formatSeconds(1.0 / (frequency * (2 * Math.PI))));
                    return;
                }
            }
            catch (NumberFormatException ex) {
                // invalid input clears the linked field below
            }
            context.put("Time", "");
        }
    }
}
