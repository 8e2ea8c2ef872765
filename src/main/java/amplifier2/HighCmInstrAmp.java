/*
 * Models a high common-mode instrumentation amplifier built from two op-amps and seven resistors.
 * calculate reads the requested gain and frequency. computeTable picks an R1/R2 pair for that
 * gain, derives R3 and R4, and then computeResponse rounds all seven nominals to the chosen
 * series. The value, label and info methods read those rounded values back. Tuning runs through
 * getNodes, analyze and solve, where solve writes the resistor groups straight from user input.
 * Resistor fields start at -1 until computeTable or solve fills them, so computeGain reads 1
 * before that.
 */
package amplifier2;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Network;
import calc2.SchematicPart;
import calc2.ResistanceUnit;
import calc2.Solver;
import calc2.TuneOption;
import calc2.UnitFormatter;

import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

final class HighCmInstrAmp extends CircuitComponent implements Network, Serializable {
    /**
     * Nominal fields hold the exact computed resistances; the Value fields hold them rounded by
     * computeResponse or as typed into solve.
     */
    private double r1Nominal = -1, r2Nominal = -1, r3Nominal = -1, r4Nominal = -1;
    private double r5Nominal = -1, r6Nominal = -1, r7Nominal = -1;
    private double r1Value = -1, r2Value = -1, r3Value = -1, r4Value = -1;
    private double r5Value = -1, r6Value = -1, r7Value = -1;
    /**
     * Set by calculate and read by computeTable, computeGbw, getNodes and analyze.
     */
    public double targetGain = 0;
    /**
     * Overwritten from Freq in calculate, where 1e5 is also the fallback.
     */
    private double openLoopGain = 1e5;
    /**
     * Never changed in the shown code, so Vi reads 1 and Vo equals the built gain.
     */
    private double inputVoltage = 1;

    HighCmInstrAmp(int designIndex) {
        super(AmplifierType.HighCMInstrAmpl, designIndex);
        AbstractMap ctx = getContext();
        // Gain default 1/100 and GainDb default -40 describe the same ratio, and restoreState
        // keeps the two entries in step.
        ctx.put("Gain", new Message(3, R.string.AmpInGain, "1/100", 1.0e-5, 1.0e3));
        ctx.put("GainDb", new Message(3, R.string.AmpInGainDb, "-40", -100, 60));
        ctx.put("Freq", new Message(3, R.string.AmpInFreq, "100k", 1, 1e12));
    }

    private double computeGain() {
        // With R6 = R1 and R5 = R7 = R2, as computeTable and solve set them, this becomes (R1·R2 +
        // R2·R1)·R2 / (2·R1·R2·R1) = R2/R1. For example, R1 = 100k and R2 = 1k give 0.01. It uses
        // the rounded values, so it reports the gain actually built.
        return (r1Value * r5Value + r2Value * r6Value) * r7Value / (2 * r1Value * r5Value * r6Value);
    }

    /* Creates the schematic diagram */
    static ArrayList createSchematic() {
        // The ids R1..R7, U1, U2, G, Vi and Vo drawn here are the ones findNode and
        // getPrimaryItems supply values for.
        ArrayList sch = new ArrayList();
        // Op-amps
        sch.add(new Component(200, 125, SchematicElement.OPAMP, "U1", 40, -10, 40, -100));
        sch.add(new Component(250, -25, SchematicElement.OPAMP_MIRRORED, "U2", 40, -10, 40, -100));
        // Resistors
        sch.add(new Component(75, 150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
        sch.add(new Component(275, 150, SchematicElement.RESISTOR, "R2", -15, 20, 20, 20));
        sch.add(new Component(75, 50, SchematicElement.RESISTOR, "R3", 0, 20, 0, -35));
        sch.add(new Component(125, -50, SchematicElement.RESISTOR, "R4", -15, 20, 20, 20));
        sch.add(new Component(75, -100, SchematicElement.RESISTOR, "R5", 85, 10, 85, -25));
        sch.add(new Component(75, -150, SchematicElement.RESISTOR, "R6", -15, -35, 20, -35));
        sch.add(new Component(325, -150, SchematicElement.RESISTOR, "R7", -15, -35, 20, -35));
        // Connections nodes
        sch.add(new Component(50, 50, SchematicElement.TERMINAL));
        sch.add(new Component(100, -50, SchematicElement.TERMINAL));
        sch.add(new Polyline(new float[] {0, 50}, new float[] {150, 150}));
        sch.add(new Polyline(new float[] {0, 50}, new float[] {-150, -150}));
        sch.add(new Polyline(new float[] {400, 400, 450}, new float[] {-150, 150, 150}));
        sch.add(new Polyline(new float[] {50, 50, 350, 350}, new float[] {-100, 0, 0, 150}));
        sch.add(new Polyline(new float[] {150, 150, 250}, new float[] {100, 150, 150}));
        sch.add(new Polyline(new float[] {200, 150, 150, 300}, new float[] {-100, -100, -150, -150}));
        // Connections junctions
        sch.add(new Junction(150, -150));
        sch.add(new Junction(150, -100));
        sch.add(new Junction(150, 150));
        sch.add(new Junction(350, 75));
        sch.add(new Junction(400, -75));
        // Labels
        sch.add(new TextLabel("G", 75, -225));
        sch.add(new TextLabel("Vi", 0, 10));
        sch.add(new TextLabel("Vo", 450, 160, 1));
        return sch;
    }

    private double computeGbw() {
        // Passes the target gain, the frequency held in openLoopGain, and 100 to the inherited
        // product helper; the result is shown as the op-amp minimum GBW.
        return product(targetGain, openLoopGain, 100);
    }

    private String buildGainLabel() {
        // Shows the built gain both as a ratio and in decibels, so 0.01 appears alongside -40 dB.
        double gain = computeGain();
        return TheApp.formatString(R.string.AmpSchGain2,
                UnitFormatter.formatNumber(gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)));
    }

    @Override
    public final void solve(int option, String[] newData, double[] results, double[] elementFlags, double[] currentMeasured) throws AnalysisException {
        // Only the gain tuning option is handled; any other option leaves every field unchanged.
        if (option == R.string.TuneLblGain) {
            try {
                double r1, r2;
                // Both entries are parsed before any field is written, so a bad second entry
                // throws without leaving R1 updated and R2 stale.
                r1 = UnitFormatter.parseValue(newData[0]);
                r2 = UnitFormatter.parseValue(newData[1]);
                // newData[0] sets the R1,R6 pair and newData[1] sets the R2,R5,R7 group, keeping
                // the equalities that reduce computeGain to R2/R1. Nominal and rounded fields get
                // the same number, while R3 and R4 keep their earlier values.
                r1Nominal = r1;
                r6Nominal = r1Nominal;
                r1Value = r1;
                r6Value = r1;
                r2Nominal = r2;
                r5Nominal = r2Nominal;
                r7Nominal = r2Nominal;
                r2Value = r2;
                r5Value = r2;
                r7Value = r2;
            }
            catch(NumberFormatException e) {
                // Wraps the parse failure so callers handle only AnalysisException.
                throw new AnalysisException(e.getMessage());
            }
        }
    }

    @Override
    public final ComponentValue findNode(String id, boolean forExport) {
        ComponentValue result = null;
        // Any id not listed below leaves result null.
        switch(id) {
            case "R1":
                result = new ComponentValue(this, id, 1, r1Nominal, r1Value);
                break;
            case "R2":
                result = new ComponentValue(this, id, 1, r2Nominal, r2Value);
                break;
            case "R3":
                result = new ComponentValue(this, id, 1, r3Nominal, r3Value);
                break;
            case "R4":
                result = new ComponentValue(this, id, 1, r4Nominal, r4Value);
                break;
            case "R5":
                result = new ComponentValue(this, id, 1, r5Nominal, r5Value);
                break;
            case "R6":
                result = new ComponentValue(this, id, 1, r6Nominal, r6Value);
                break;
            case "R7":
                result = new ComponentValue(this, id, 1, r7Nominal, r7Value);
                break;
            case "U1": case "U2":
                String title = TheApp.getStringById(R.string.LblOA);
                // Op-amps carry a title instead of a resistance, and the GBW row is left out of
                // exports.
                result = new ComponentValue(this, id, 47, title);
                if (!forExport)
                    result.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(computeGbw()));
                break;
            case "Vi":
                // Nominal and actual are equal because the input is a fixed value.
                result = new ComponentValue(this, id, -11, inputVoltage, inputVoltage);
                break;
            case "Vo":
                // With inputVoltage at 1, a built gain of 0.01 gives Vo = 0.01.
                double vout = inputVoltage * computeGain();
                result = new ComponentValue(this, id, -11, vout, vout);
                break;
        }
        return result;
    }

    @Override
    public final ArrayList getPrimaryItems(boolean forExport) {
        ArrayList values = new ArrayList();
        // Resistors come first in R1..R7 order, then the two op-amps, then the schematic labels.
        values.add(new ComponentValue(this, "R1", 1, r1Nominal, r1Value));
        values.add(new ComponentValue(this, "R2", 1, r2Nominal, r2Value));
        values.add(new ComponentValue(this, "R3", 1, r3Nominal, r3Value));
        values.add(new ComponentValue(this, "R4", 1, r4Nominal, r4Value));
        values.add(new ComponentValue(this, "R5", 1, r5Nominal, r5Value));
        values.add(new ComponentValue(this, "R6", 1, r6Nominal, r6Value));
        values.add(new ComponentValue(this, "R7", 1, r7Nominal, r7Value));
        // op-amp details
        String title = TheApp.getStringById(R.string.LblOA);
        ComponentValue r = new ComponentValue(this, "U1", 47, title);
        if (!forExport)
            r.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(computeGbw()));
        values.add(r);
        r = new ComponentValue(this, "U2", 47, TheApp.getStringById(R.string.LblOA));
        if (!forExport)
            r.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(computeGbw()));
        values.add(r);
        // label
        values.add(new ComponentValue(this, "G", -49, buildGainLabel()));
        values.add(new ComponentValue(this, "Vi", -49, UnitFormatter.formatVolts(inputVoltage)));
        values.add(new ComponentValue(this, "Vo", -49, UnitFormatter.formatVolts(computeGain() * inputVoltage)));
        return values;
    }

    @Override
    public final float[][] getCurve() {
        // Returns the same fixed arrays whatever the component's state.
        return new float[][] {{1, 1}, {1}};
    }

    @Override
    public final ArrayList getSecondaryItems(boolean forExport) {
        ArrayList info = new ArrayList();
        // The gain row is always present; the GBW row is added only outside exports.
        double gain = computeGain();
        String a = TheApp.getStringById(R.string.SchGain);
        String b = TheApp.formatString(R.string.SchGain2,
                UnitFormatter.formatNumber(gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)));
        info.add(new InfoRow(a, b));
        if (!forExport) {
            a = TheApp.getStringById(R.string.AmpGBW);
            b = UnitFormatter.formatHertz(computeGbw());
            info.add(new InfoRow(a, b));
        }
        return info;
    }

    @Override
    public final ArrayList getDisplayItems(boolean forExport) {
        // Builds a new list on every call, so callers can change it freely.
        return createSchematic();
    }

    @Override
    public final void computeTable(double currents[], double input[], double output[]) {
        // R6 = R1 and R5 = R7 = R2, so the gain is R2/R1: the pair is the one closest to the gain
        // with R1 from 100k up. R3 = R1 || R2 and R4 = R1 || R2/2 balance the input resistances;
        // gain 0.01 gives R1 = 100k, R2 = 1k, R3 = 990.1 and R4 = 497.5.
        SchematicPart s = (SchematicPart) findRatioCandidates(targetGain, 1e5, currents).get(0);
        // Only the first candidate is used: its base value becomes R1 and its exact value becomes
        // R2.
        r1Nominal = s.baseValue;
        r6Nominal = r1Nominal;
        r2Nominal = s.exactValue;
        r5Nominal = r2Nominal;
        r7Nominal = r2Nominal;
        r3Nominal = r1Nominal * r2Nominal / (r1Nominal + r2Nominal);
        r4Nominal = r1Nominal * r2Nominal / (2 * r1Nominal + r2Nominal);
        // Must run after every nominal is set, because computeResponse rounds from them.
        computeResponse(currents, input, output);
    }

    @Override
    public final void computeResponse(double currents[], double input[], double output[]) {
        // Each nominal is rounded on its own against the series passed in currents, so the built
        // gain R2/R1 can differ slightly from targetGain; computeGain reports the rounded result.
        r1Value = Solver.roundToSeries(r1Nominal, currents);
        r2Value = Solver.roundToSeries(r2Nominal, currents);
        r3Value = Solver.roundToSeries(r3Nominal, currents);
        r4Value = Solver.roundToSeries(r4Nominal, currents);
        r5Value = Solver.roundToSeries(r5Nominal, currents);
        r6Value = Solver.roundToSeries(r6Nominal, currents);
        r7Value = Solver.roundToSeries(r7Nominal, currents);
    }

    @Override
    public final void calculate(DataMap dm) throws AnalysisException {
        // openLoopGain holds the frequency that the GBW figure multiplies.
        targetGain = dm.getDouble("Gain");
        // GainDb is not read here; restoreState mirrors it into Gain.
        openLoopGain = dm.getDoubleOr("Freq", 1e5);
    }

    @Override
    public final void restoreState(HashMap rs, Object key, Object value) {
        // Keeps Gain and GainDb mirrored when one is restored; for example, a gain of 0.01 writes
        // -40 to GainDb. A zero, negative or unreadable gain clears GainDb, because its decibel
        // value is undefined.
        if (key.equals("Gain")) {
            try {
                double val = UnitFormatter.parseValue(value.toString());
                if (val > 0)
                    rs.put("GainDb", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(val)));
                else
                    rs.put("GainDb", "");
            }
            catch(NumberFormatException e) {
                rs.put("GainDb", "");
            }
        } else if (key.equals("GainDb")) {
            try {
                double val = UnitFormatter.parseValue(value.toString());
                // -40 dB converts back to a gain of 0.01, and unreadable text clears Gain. Keys
                // other than Gain and GainDb are ignored.
                rs.put("Gain", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(val)));
            }
            catch(NumberFormatException e) {
                rs.put("Gain", "");
            }
        }
    }

    @Override
    public final TuneOption[] getNodes() {
        // Offers a single tuning option, whose code is the one solve and analyze check.
        String listHeader = TheApp.getStringById(R.string.TuneLblGain);
        String targetLabel = TheApp.formatString(R.string.TuneTgtGain2,
                UnitFormatter.formatNumber(targetGain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(targetGain)));
        // The measured field shows the rounded R1, which also stands for R6.
        String measured = UnitFormatter.formatResistance(r1Value);
        ResistanceUnit[] units = ResistanceUnit.values();
        // The node names R1,R6 and R2,R7 follow the order in which solve reads newData[0] and
        // newData[1].
        String[] nodes = new String[] {"R1,R6", "R2,R7", TheApp.getStringById(R.string.TuneHdrDev)};
        TuneOption option = new TuneOption(R.string.TuneLblGain, listHeader, targetLabel, "R1,R6", measured, units, nodes);
        return new TuneOption[] {option};
    }

    @Override
    public final void analyze(int optionCode, double factor, double results[], double elementFlags[], double[] measuredCurrents, Network.Listener listener) {
        // Only the gain option produces rows; the target gain, factor, ten times factor and the
        // resistance formatter are passed to the inherited addRatioRows.
        if (optionCode == R.string.TuneLblGain)
            addRatioRows(listener, targetGain, factor, 10 * factor, UnitFormatter::formatResistance, results);
    }
}
