/*
 * Sizes and describes an active full-wave rectifier built from two op-amps, two diodes and five
 * resistors. calculate stores the target gain and frequency. computeTable sets R1 to 100k and R2
 * to gain times R1, and computeResponse rounds both to a standard series; R2 through R5 all take
 * that one rounded R2 value. The list, lookup and info methods then read the rounded pair,
 * reporting r2 / r1 as the achieved gain and R1 as the input resistance. solve replaces both
 * resistors with values typed in while tuning, and restoreState keeps the linear and decibel gain
 * fields in step.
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
import calc2.TuneOption;
import calc2.UnitFormatter;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

// Active full-wave rectifier (precision rectifier)
final class FullWaveRectifier extends CircuitComponent implements Network {

    /**
     * All four resistances start at -1 until computeTable or solve fills them. The Initial pair
     * holds the unrounded targets, and r1 and r2 hold the rounded values shown to the user. gain
     * stays 0 until calculate runs.
     */
    private double r1Initial = (-1), r2Initial = (-1), r1 = (-1), r2 = (-1), gain = 0;
    /**
     * calculate replaces this with the Freq input, or with 1k when that input is absent; only
     * gainBandwidth reads it.
     */
    private double frequency = 100e+3;

    /**
     * Achieved gain from the rounded values, so it can differ slightly from the requested gain;
     * while both are still -1 it yields 1.
     */
    private double gainRatio() { return r2 / r1; }

    FullWaveRectifier(int categoryId){
        super(OpAmpTopology.ActiveFullWaveRectifier, categoryId);
        // Registers the three input fields, each with default text and an allowed range. The
        // linear limits 1e-3 to 1e+6 match the dB limits, since 20·log10(1e-3) = -60 and
        // 20·log10(1e+6) = 120.
        AbstractMap<Object, Object> ctx = getContext();
        ctx.put("Gain", new Message(3, R.string.AmpInGain, "1", 1e-3, 1e+6));
        ctx.put("GainDb", new Message(3, R.string.AmpInGainDb, "0", -60D, 120D));
        ctx.put("Freq", new Message(3, R.string.AmpInFreq, "1k", 1e+0, 1e+6));
    }

    // Resistor labels in the schematic
    private static final String DevR1 = "R1", DevR2 = "R2", DevR3 = "R3",
            DevR4 = "R4", DevR5 = "R5";

    /**
     * Builds the fixed drawing: op-amps U1 and U2, resistors R1 to R5, diodes D1 and D2, ground,
     * wires and junction dots. It also adds an input sketch that swings both ways around the axis
     * at y 210 and an output sketch whose humps all lie on one side of it. The TextLabel G shares
     * its name with the G entry that getPrimaryItems fills from gainLabel.
     */
    static ArrayList buildComponents() {
        ArrayList<Object> items = new ArrayList<>();
        items.add(new Component(225f, 125f, SchematicElement.OPAMP, "U1", 40f, -10f, 40f, -100f));
        items.add(new Component(525f, 75f, SchematicElement.OPAMP, "U2", 40f, -10f, 40f, -100f));
        items.add(new Component(75f, 150f, SchematicElement.RESISTOR, DevR1, 0f, 20f, 0f, -35f));
        items.add(new Component(300f, 150f, SchematicElement.RESISTOR, DevR2, -20f, 20f, 20f, 20f));
        items.add(new Component(300f, 0f, SchematicElement.RESISTOR, DevR3, -20f, -35f, 20f, -35f));
        items.add(new Component(400f, 150f, SchematicElement.RESISTOR, DevR4, 0f, 20f, 40f, 20f));
        items.add(new Component(600f, 150f, SchematicElement.RESISTOR, DevR5, 0f, 20f, 0f, -35f));
        items.add(new Component(375f, 125f, SchematicElement.DIODE_VERTICAL_REVERSED, "D1", 30f, -20f, 30f, -40f));
        items.add(new Component(375f, 50f, SchematicElement.DIODE_VERTICAL_REVERSED, "D2", 30f, -20f, 30f, -40f));
        items.add(new Component(175f, 50f, SchematicElement.GROUND));
        items.add(new Polyline(new float[]{0, 50}, new float[]{150, 150}));
        items.add(new Polyline(new float[]{300, 150, 150, 275}, new float[]{0, 0, 150, 150}));
        items.add(new Polyline(new float[]{150, 175}, new float[]{100, 100}));
        items.add(new Polyline(new float[]{475, 475, 575}, new float[]{50, 150, 150}));
        items.add(new Polyline(new float[]{375, 475}, new float[]{0, 0}));
        items.add(new Polyline(new float[]{675, 675, 725}, new float[]{25, 150, 150}));
        items.add(new Junction(150f, 100f));
        items.add(new Junction(150f, 150f));
        items.add(new Junction(375f, 150f));
        items.add(new Junction(375f, 75f));
        items.add(new Junction(375f, 0f));
        items.add(new Junction(475f, 150f));
        items.add(new Junction(675f, 150f));
        items.add(new Polyline(SchematicElement.AXIS, new float[]{0, 125}, new float[]{210, 210}));
        items.add(new Polyline(SchematicElement.CURVE, new float[]{25, 35, 55, 75, 95, 105}, new float[]{210, 230, 190, 230, 190, 210}));
        items.add(new Polyline(SchematicElement.AXIS, new float[]{600, 725}, new float[]{210, 210}));
        items.add(new Polyline(SchematicElement.CURVE, new float[]{625, 635, 645, 655, 665, 675, 685, 695, 705}, new float[]{210, 230, 210, 230, 210, 230, 210, 230, 210}));
        items.add(new TextLabel("G", 75f, -60f));
        return items;
    }

    // Minimum op-amp gain-bandwidth product for the target gain and frequency
    private double gainBandwidth(){ return product(gain, frequency, 100d); }

    /**
     * Formats the achieved ratio together with its 20·log10 decibel value; for example, R1 = 100k
     * and R2 = 220k give 2.2 and about 6.85 dB.
     */
    private String gainLabel(){
        double gainValue = gainRatio();
        return TheApp.formatString(R.string.AmpSchGain2, UnitFormatter.formatNumber(gainValue), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gainValue)));
    }

    /**
     * Only the gain tune label is handled. values[0] becomes R1 and values[1] becomes R2, and each
     * is written to both the target and the rounded field, so no series rounding applies. If
     * values[1] fails to parse, R1 has already been overwritten when the AnalysisException is
     * thrown. The remaining arrays are not read.
     */
    @Override
    public final void solve(int tuneLabel, String[] values, double[] r, double[] frequency, double[] power) throws AnalysisException {
        if (tuneLabel == R.string.TuneLblGain){
            try {
                r1Initial = r1 = UnitFormatter.parseValue(values[0]);
                r2Initial = r2 = UnitFormatter.parseValue(values[1]);
            }
            catch (NumberFormatException e){
                throw new AnalysisException(e.getMessage());
            }
        }
    }

    @Override
    public final ComponentValue findNode(final String name, boolean forCalc){
        // R2 to R5 resolve to the same r2 pair, so any of them returns identical values; D1, D2, G
        // and unknown names fall through to null.
        switch(name) {
            case DevR1: return new ComponentValue(this, name, 1, r1Initial, r1);
            case DevR2:
            case DevR3:
            case DevR4:
            case DevR5: return new ComponentValue(this, name, 1, r2Initial, r2);
            case "U1":
            case "U2":
                ComponentValue v = new ComponentValue(this, name, 47, TheApp.getStringById(R.string.LblOA));
                // The minimum gain-bandwidth row is added only for display, not when forCalc is
                // set.
                if (!forCalc)
                    v.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
                return v;
        }
        return null;
    }

    @Override
    public final ArrayList getPrimaryItems(boolean forCalc) {
        // Entries follow the drawing: R1, the four resistors that share the R2 value, both diodes,
        // both op-amps, and finally the G gain label.
        ArrayList<Object> listOfItems = new ArrayList<>();
        listOfItems.add(new ComponentValue(this, DevR1, 1, r1Initial, r1));
        listOfItems.add(new ComponentValue(this, DevR2, 1, r2Initial, r2));
        listOfItems.add(new ComponentValue(this, DevR3, 1, r2Initial, r2));
        listOfItems.add(new ComponentValue(this, DevR4, 1, r2Initial, r2));
        listOfItems.add(new ComponentValue(this, DevR5, 1, r2Initial, r2));
        listOfItems.add(new ComponentValue(this, "D1", 43, "").addRow("", TheApp.getStringById(R.string.ICDiodeSmallSignalFast)));
        listOfItems.add(new ComponentValue(this, "D2", 43, "").addRow("", TheApp.getStringById(R.string.ICDiodeSmallSignalFast)));
        ComponentValue v = new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA));
        if (!forCalc)
            v.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
        listOfItems.add(v);
        v = new ComponentValue(this, "U2", 47, TheApp.getStringById(R.string.LblOA));
        if (!forCalc)
            v.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
        listOfItems.add(v);
        listOfItems.add(new ComponentValue(this, "G", -49, gainLabel()));
        return listOfItems;
    }

    @Override
    public final float[][] getCurve(){
        return new float[][]{
                {1, 1},
                {1}};
    }

    @Override
    public final ArrayList getSecondaryItems(boolean forCalc) {
        ArrayList<Object> rows = new ArrayList<>();
        // The gain row uses the rounded ratio, and the input-resistance row reports R1 alone.
        double gainValue = gainRatio();
        rows.add(new InfoRow(TheApp.getStringById(R.string.SchGain), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(gainValue), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gainValue)))));
        rows.add(new InfoRow(TheApp.getStringById(R.string.AmpRin), UnitFormatter.formatOhms(r1)));
        if (!forCalc)
            rows.add(new InfoRow(TheApp.getStringById(R.string.AmpGBW), UnitFormatter.formatHertz(gainBandwidth())));
        return rows;
    }

    /**
     * Each call builds a fresh list from buildComponents.
     */
    @Override
    public final ArrayList getDisplayItems(boolean forCalc){ return buildComponents(); }

    @Override
    public final void computeTable(double[] gain, double[] capacitance, double[] voltage){
        // R1 = 100k and R2 = R4 = R5 = gain * R1, so R2/R1 is the gain of both half-cycles before
        // rounding.
        r1Initial = 1e+5;
        // Reads the field this.gain because the array parameter of the same name shadows it. If
        // calculate has not run yet, gain is 0 and R2 targets 0 ohms. For example, gain 2.5 gives
        // 250k before rounding.
        r2Initial = this.gain * r1Initial;
        // Rounding happens only in computeResponse, so the array arguments are passed on
        // unchanged.
        computeResponse(gain, capacitance, voltage);
    }

    @Override
    public final void computeResponse(double[] gain, double[] capacitance, double[] voltage){
        // Each target is rounded separately by Solver.roundToSeries with the array argument, so r2
        // / r1 may drift from the requested gain.
        r1 = Solver.roundToSeries(r1Initial, gain);
        r2 = Solver.roundToSeries(r2Initial, gain);
    }

    @Override
    public final void calculate(DataMap input) throws AnalysisException {
        // Gain has no fallback here, while Freq falls back to 1k. Nothing derived is recomputed
        // until computeTable is called.
        gain = input.getDouble("Gain");
        frequency = input.getDoubleOr("Freq", 1e+3);
    }

    @Override
    public final void restoreState(HashMap controls, Object tag, Object control){
        // When Gain is edited, a positive value writes its decibel equivalent to GainDb (10 gives
        // 20). Zero, negative or unparsable text clears GainDb. The local gain shadows the field,
        // which stays unchanged.
        if (tag.equals("Gain")) {
            try {
                double gain = UnitFormatter.parseValue(control.toString());
                if (gain > 0d)
                    controls.put("GainDb", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(gain)));
                else
                    throw new NumberFormatException();
            }
            catch (NumberFormatException e){
                controls.put("GainDb", "");
            }
        }
        else if (tag.equals("GainDb")){
            // Any parsable dB value converts to a ratio; for example, 6 dB gives about 1.995.
            // Unparsable text clears Gain, and other tags are ignored.
            try {
                double db = UnitFormatter.parseValue(control.toString());
                controls.put("Gain", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(db)));
            }
            catch (NumberFormatException e){
                controls.put("Gain", "");
            }
        }
    }

    @Override
    public final TuneOption[] getNodes(){
        // Offers a single tuning choice, for gain. Its text shows the target gain as a ratio and
        // in dB, and R1 is the named device with its current rounded value. The entry columns are
        // R1, R2 and a device header.
        return new TuneOption[] { new TuneOption(R.string.TuneLblGain,
                TheApp.getStringById(R.string.TuneLblGain),
                TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatNumber(gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain))),
                DevR1,
                UnitFormatter.formatResistance(r1),
                ResistanceUnit.values(),
                new String[]{ DevR1, DevR2, TheApp.getStringById(R.string.TuneHdrDev) } )};
    }

    @Override
    public final void analyze(int tuneLabel, double inputResistance, double[] output, double[] phase, double[] frequency, Listener listener){
        if (tuneLabel == R.string.TuneLblGain){
            // For the gain tune label, passes the target ratio, the chosen input resistance, ten
            // times that resistance and the resistance formatter to addRatioRows. Other labels add
            // nothing.
            addRatioRows(listener, gain, inputResistance, 10D * inputResistance, UnitFormatter::formatResistance, output);
        }
    }
}
