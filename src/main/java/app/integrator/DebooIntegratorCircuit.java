/*
 * Sizes a Deboo integrator stage from a target integration time and draws it. calculate stores the
 * time read from the "Time" field, and computeTable derives nominal R1 to R4 and C1 from it.
 * computeResponse then rounds each nominal to the supplied component series, and the display and
 * info methods compute the time, crossover frequency and op-amp bandwidth from those rounded
 * values. restoreState keeps the time and frequency fields linked through f = 1/(2πt). getNodes,
 * solve and analyze drive a tuning table that lists R1 and C1 pairs whose product approaches twice
 * the target time.
 */
package app.integrator;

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

final class DebooIntegratorCircuit extends CircuitComponent implements Network, Serializable {
    /**
     * Each Nominal field holds the exact computed value and each Value field its series-rounded
     * counterpart. -1 marks a part not yet sized, and targetTime stays 0 until calculate runs.
     */
    private double
            targetTime = 0,
            c1Nominal = -1, r1Nominal = -1, r2Nominal = -1, r3Nominal = -1, r4Nominal = -1,
            c1Value = -1, r1Value = -1, r2Value = -1, r3Value = -1, r4Value = -1;

    DebooIntegratorCircuit(int colorsIndex) {
        super(OpAmpTopology.DebooIntegrator, colorsIndex);

        // The Time and Freq entries describe one quantity, and their numeric pairs correspond
        // through f = 1/(2πt). So 1e-3 s maps to about 160 Hz, 1e3 s to about 1.6e-4 Hz, and the
        // default 1.59 s to the 0.1 Hz default.
        final AbstractMap context = getContext();
        context.put("Time", new Message(3, R.string.IntInTime, "1.59", 1e-3, 1e3));
        context.put("Freq", new Message(3, R.string.IntInCrossFreq, "0.1", 1.6e-4, 160));
    }
    /**
     * Builds the fixed drawing: parts placed at canvas coordinates with their label offsets, wires
     * as polylines, junction dots where wires meet, and a text label "I", the same name
     * getPrimaryItems uses for its time and frequency entry.
     */
    static ArrayList createComponents() {
        final ArrayList<Object> shapes = new ArrayList<>(30);
        shapes.add(new Component(275, 125, SchematicElement.OPAMP_MIRRORED,
                "U1", 40f, -10f, 0f, -225f));
        shapes.add(new Component(75, 150, SchematicElement.RESISTOR,
                "R1", 0f, 20f, 0f, -35f));
        shapes.add(new Component(350, 150, SchematicElement.RESISTOR,
                "R2", 0f, 20f, 0f, -35f));
        shapes.add(new Component(225, -25, SchematicElement.RESISTOR_VERTICAL,
                "R3", 20f, -20f, 20f, -40f));
        shapes.add(new Component(350, 0, SchematicElement.RESISTOR,
                "R4", 0f, -35f, 0f, -55f));
        shapes.add(new Component(150, -50, SchematicElement.CAPACITOR_VERTICAL,
                "C1", -60f, -20f, -30f, -40f, 1));
        shapes.add(new Component(150, -100, SchematicElement.GROUND));
        shapes.add(new Component(225, -100, SchematicElement.GROUND));

        shapes.add(new Polyline(new float[] {0f, 50f}, new float[] {150f, 150f}));
        shapes.add(new Polyline(new float[] {150f, 150f, 325f}, new float[] {-25f, 150f, 150f}));
        shapes.add(new Polyline(new float[] {225f, 225f}, new float[] {100f, 150f}));
        shapes.add(new Polyline(new float[] {225f, 225f, 325f}, new float[] {50f, 0f, 0f}));
        shapes.add(new Polyline(new float[] {425f, 425f, 475f}, new float[] {0f, 150f, 150f}));

        shapes.add(new Junction(150, 150));
        shapes.add(new Junction(225, 0));
        shapes.add(new Junction(225, 150));
        shapes.add(new Junction(425, 75));
        shapes.add(new Junction(425, 150));
        shapes.add(new TextLabel("I", 75, -175));
        return shapes;
    }

    /**
     * Non-inverting gain set by the rounded R4 over R3; with both at 100 kΩ this is 1 + 1 = 2. A
     * zero R3 makes the double division yield infinity or NaN, which then spreads into every
     * derived value.
     */
    private double gainFactor() {
        return (1 + r4Value / r3Value);
    }
    /**
     * The integration time is R1·C1 divided by the gain. With the default values, 1.18 MΩ · 2.7 µF =
     * 3.186 s, and 3.186 / 2 = 1.593 s, close to the 1.59 s target.
     */
    private double timeConstant() {
        return r1Value * c1Value / gainFactor();
    }
    /**
     * Passes the stage gain and 1/(π·τ) to product with the factor 1000; for the default τ of
     * 1.593 s that second argument is about 0.2 Hz.
     */
    private double computeGainBandwidth() {
        return product(gainFactor(), 1.0 / (timeConstant() * Math.PI), 1000.0);
    }

    @Override
    public final void solve(int cmdResId, String[] args, double[] resistorSeries, double[] capacitorSeries,
                            double[] inductorSeries) throws AnalysisException {
        // Only the time tuning command is handled, and other ids leave the parts unchanged. The
        // picked resistance goes to both R1 and R2, nominal and rounded alike, and the picked
        // capacitance to C1, so a table choice replaces the series-rounded values directly.
        if (cmdResId == R.string.TuneLblTime) {
            try {
                r1Nominal = r1Value = r2Nominal = r2Value = UnitFormatter.parseValue(args[0]);
                c1Nominal = c1Value = UnitFormatter.parseValue(args[1]);
            }
            catch (NumberFormatException e) {
                throw new AnalysisException(e.getMessage());
            }
        }
    }
    @Override
    public final ComponentValue findNode(String name, boolean isOptimizing) {
        // Looks up one part by its schematic label, and any other name returns null. Here the U1
        // entry carries the minimum gain-bandwidth row whether or not it is optimizing.
        switch (name) {
            case "R1": return new ComponentValue(this, name, 1, r1Nominal, r1Value);
            case "R2": return new ComponentValue(this, name, 1, r2Nominal, r2Value);
            case "R3": return new ComponentValue(this, name, 1, r3Nominal, r3Value);
            case "R4": return new ComponentValue(this, name, 1, r4Nominal, r4Value);
            case "C1": return new ComponentValue(this, name, 4, c1Nominal, c1Value);
            case "U1":
                return new ComponentValue(this, name, 47, TheApp.getStringById(R.string.LblFetOA))
                        .addRow(TheApp.getStringById(R.string.ICMinGBW),
                                UnitFormatter.formatHertz(computeGainBandwidth()));
        }
        return null;
    }
    @Override
    public final ArrayList getPrimaryItems(boolean isOptimizing) {
        final ArrayList<ComponentValue> values = new ArrayList<>();
        values.add(new ComponentValue(this, "C1", 4, c1Nominal, c1Value));
        values.add(new ComponentValue(this, "R1", 1, r1Nominal, r1Value));
        values.add(new ComponentValue(this, "R2", 1, r2Nominal, r2Value));
        values.add(new ComponentValue(this, "R3", 1, r3Nominal, r3Value));
        values.add(new ComponentValue(this, "R4", 1, r4Nominal, r4Value));
        values.add(new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblFetOA))
                .addRow(TheApp.getStringById(R.string.ICMinGBW),
                        UnitFormatter.formatHertz(computeGainBandwidth())));
        // The time and frequency shown on the schematic come from rounded parts, so they can
        // differ slightly from the target; the default 1.593 s gives about 0.0999 Hz.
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
        // R3 = R4 give the stage gain 2, so R1·C1 = 2·time with R1 = R2 = 1.18 MΩ: 1.59 s gives
        // C1 = 2.7 µF. See timeConstant for the resulting 1.593 s.
        r1Nominal = r2Nominal = 1.18e6;
        c1Nominal = 2 * targetTime / r1Nominal;
        r3Nominal = r4Nominal = 100e3;
        // Rounds the new nominals at once, so the value fields read by every display method match
        // them.
        computeResponse(resistorSeries, capacitorSeries, inductorSeries);
    }
    @Override
    public final void computeResponse(double[] resistorSeries, double[] capacitorSeries, double[] inductorSeries) {
        // Each part is rounded on its own, so the rounded R1·C1 product can drift from
        // 2·targetTime. Until computeTable has run, the nominals being rounded are still -1.
        c1Value = Solver.roundToSeries(c1Nominal, capacitorSeries);
        r1Value = Solver.roundToSeries(r1Nominal, resistorSeries);
        r2Value = Solver.roundToSeries(r2Nominal, resistorSeries);
        r3Value = Solver.roundToSeries(r3Nominal, resistorSeries);
        r4Value = Solver.roundToSeries(r4Nominal, resistorSeries);
    }
    @Override
    public final void calculate(DataMap dataMap) throws AnalysisException {
        // Only the time is read; the frequency field is kept in step by restoreState and plays no
        // part in sizing.
        targetTime = dataMap.getDouble("Time");
    }
    @Override
    public final void restoreState(HashMap context, Object key, Object value) {
        // Editing one field rewrites the other, so a time t gives f = 1/(2πt) and 1.59 s becomes
        // about 0.1 Hz. Zero, negative or unparseable input blanks the linked field instead.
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
            // Inverse conversion t = 1/(2πf), so 0.1 Hz gives about 1.59 s, with the same blanking
            // on bad input.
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
    @Override
    public final TuneOption[] getNodes() {
        // A single tuning option: the time target, starting from the rounded R1. Its columns R1,
        // C1 and deviation match the three strings analyze reports for each row.
        final TuneOption[] options = new TuneOption[1];
        options[0] = new TuneOption(R.string.TuneLblTime,
                TheApp.getStringById(R.string.TuneLblTime),
                TheApp.formatString(R.string.TuneTgtTime1, UnitFormatter.formatSeconds(targetTime)),
                "R1", UnitFormatter.formatResistance(r1Value), ResistanceUnit.values(),
                new String[] {"R1", "C1",
                        TheApp.getStringById(R.string.TuneHdrDev)});
        return options;
    }
    @Override
    public final void analyze(int cmdResId, double startValue, double[] resistorSeries, double[] capacitorSeries,
                              double[] inductorSeries, Listener listener) {
        if (cmdResId == R.string.TuneLblTime) {
            // target product R1 * C1 = 2 * t
            final double timeConstant = 2 * targetTime;
            double[] values = new double[2];
            // Walks resistor series values starting at startValue. For each one, findBracket puts
            // candidate capacitances around the ideal τ/R into values and returns how many there
            // are, and these are reported from the last index down.
            final Solver.FreqIterator iterator = Solver.iterate(startValue, resistorSeries);
            do {
                final double resistance = iterator.next();
                int count = Solver.findBracket(timeConstant / resistance, capacitorSeries, values);
                do {
                    // The predecrement indexes from count−1 down to 0, so findBracket has to
                    // return at least one candidate.
                    final double capacitance = values[--count];
                    // Percent error of the pair's product against 2·t. For 1.18 MΩ and 2.7 µF with
                    // t = 1.59 s, 3.186 / 3.18 − 1 gives about +0.19 %.
                    final double deviation = 100 * (capacitance * resistance / timeConstant - 1);
                    listener.onResult(new String[] {
                            UnitFormatter.formatResistance(resistance),
                            UnitFormatter.formatFaradsCompact(capacitance),
                            UnitFormatter.formatSignedPercent(deviation)
                    });
                }
                while (count > 0);
            }
            while (iterator.hasNext() && listener.isDone());
        }
    }
}
