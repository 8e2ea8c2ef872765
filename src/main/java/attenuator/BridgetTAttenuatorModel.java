/*
 * Designs a bridged-T resistor attenuator for a chosen voltage ratio and impedance, either
 * single-ended or balanced. calculate copies the Att, Z and Conn inputs into fields, and
 * computeTable turns them into nominal R1–R3 and hands off to computeResponse, which rounds them
 * against a value table. The report methods then recompute the voltage ratio, gain and input
 * impedance from the rounded resistors, so they show what the built pad achieves. Until
 * computeTable has run, all six resistor fields hold -1. restoreState keeps the Att and AttDb text
 * fields in step with each other.
 */
package attenuator;

import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.AnalysisException;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Solver;
import calc2.UnitFormatter;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The three resistor nominals follow the attenuation and impedance entered. The voltage ratio and
 * input impedance are derived from them, together with zInput and the connection mode.
 */
final class BridgetTAttenuatorModel extends CircuitComponent implements Serializable {

    /**
     * The mode picks both the formula branch in the ratio and impedance methods and the drawing
     * returned by getDisplayItems. Its labels are the choices offered by the Conn input.
     */
    private enum ConnectionMode {
        SingleEnded(R.string.AttInSE),
        Balanced(R.string.AttInBal);
        private final String label;

        ConnectionMode(final int resource) {
            label = TheApp.getStringById(resource);
        }

        @Override
        public final String toString() {
            return label;
        }
    }

    /**
     * The nominal values are the exact results of computeTable. The actual values are their
     * rounded counterparts, which every derived figure uses. zInput and attenuation are filled by
     * calculate.
     */
    private double
            r1Nominal,
            r2Nominal,
            r3Nominal,
            r1Actual,
            r2Actual,
            r3Actual,
            zInput,
            attenuation;
    private ConnectionMode connection;
    // R2 is open at Att 2: a resistor this large keeps the formulas at their straight-through
    // limits (Att 2, Z) instead of infinity over infinity.
    private static final double OPEN = 1e290;

    BridgetTAttenuatorModel(final int i) {
        super(AttenuatorType.BridgetTRaltatec, i);
        zInput = 0.0;
        attenuation = 0.0;
        connection = ConnectionMode.SingleEnded;
        r1Nominal = -1;
        r2Nominal = -1;
        r3Nominal = -1;
        r1Actual = -1;
        r2Actual = -1;
        r3Actual = -1;
        AbstractMap context = getContext();
        // The default texts agree with each other: 20·log10(4) is 12.04. The two numbers given for
        // AttDb are the Att numbers 2 and 10000 in decibels, about 6.02 and 80.
        context.put("Att", new Message(3, R.string.AttInAtt, "4", 2.0, 10000.0));
        context.put("AttDb", new Message(3, R.string.AttInAttDb, "12.04", 20 * Math.log10(2.0), 80.0));
        context.put("Z", new Message(3, R.string.AttInZinZout, "120", 1.0, 10000.0));
        // The current mode is stored as the value, which is why calculate can cast the Conn entry
        // back to ConnectionMode.
        context.put("Conn", new Message(5, R.string.AttInConn, connection, ConnectionMode.values()));
    }

    // Attenuation as input-to-output voltage ratio
    private double getVoltageRatio() {
        double r1, r2, r3, twoR1;
        switch (connection) {
            case SingleEnded:
                {
                    r1 = r1Actual;
                    twoR1 = r1 + r1;
                    // The clamp matters at Att 2, where computeTable makes the nominal R2
                    // infinite.
                    r2 = Math.min(r2Actual, OPEN);
                    double twoR2 = r2 + r2;
                    r3 = r3Actual;
                    // Worked case with Z and all three resistors at 120: the numerator is
                    // 5,184,000 + 17,280,000 + 5,184,000 = 27,648,000 and the denominator is
                    // 57,600 × 120 = 6,912,000, giving the designed ratio of 4.
                    return ((r3 + twoR1) * zInput * zInput + ((twoR2 + twoR1) * r3 + (r1 + twoR2) * twoR1) * zInput
                            + (twoR2 + r1) * r1 * r3)
                            / ((r3 * r2 + twoR1 * r2 + r1 * r1) * zInput);
                }
            case Balanced:
                r1 = r1Actual;
                twoR1 = r1 + r1;
                r2 = Math.min(r2Actual, OPEN);
                r3 = r3Actual;
                // Here R1 and R3 are the per-leg halves. With Z 120, R1 and R3 at 60 and R2 at
                // 120, the numerator is 2,592,000 + 11,232,000 = 13,824,000 over 3,456,000, again
                // a ratio of 4.
                return ((twoR1 + r3) * zInput * zInput
                        + ((r2 * r3 + (r1 + r2 + r3) * twoR1) * zInput + (r1 + r2) * twoR1 * r3) * 2.0)
                        / ((r3 * r2 + twoR1 * (r1 + r2)) * zInput);
            default:
                return 0.0;
        }
    }

    /**
     * Draws the balanced pad as the single-ended signal rail mirrored to negative y, each leg with
     * its own R1 pair and R3 bridge, and one vertical R2 joining the two tees. The R1, R2 and R3
     * names match those findNode answers to. The A, G and Z labels match the computed items of
     * getPrimaryItems.
     */
    private static ArrayList balancedLayout() {
        ArrayList arrayList = new ArrayList<>();
        arrayList.add(new Component(75.0F, 150.0F, SchematicElement.RESISTOR, "R1", 0.0F, 20.0F, 0.0F, -35.0F));
        arrayList.add(new Component(75.0F, -150.0F, SchematicElement.RESISTOR, "R1", 0.0F, 40.0F, 0.0F, 20.0F));
        arrayList.add(new Component(275.0F, 150.0F, SchematicElement.RESISTOR, "R1", 0.0F, 20.0F, 0.0F, -35.0F));
        arrayList.add(new Component(275.0F, -150.0F, SchematicElement.RESISTOR, "R1", 0.0F, 40.0F, 0.0F, 20.0F));
        arrayList.add(new Component(250.0F, 25.0F, SchematicElement.RESISTOR_VERTICAL, "R2", 20.0F, -40.0F, 20.0F, -65.0F));
        arrayList.add(new Component(175.0F, 200.0F, SchematicElement.RESISTOR, "R3", -25.0F, 20.0F, 10.0F, 20.0F));
        arrayList.add(new Component(175.0F, -200.0F, SchematicElement.RESISTOR, "R3", -25.0F, -35.0F, 10.0F, -35.0F));
        arrayList.add(new Polyline(new float[]{0.0F, 50.0F, 50.0F, 150.0F}, new float[]{150.0F, 150.0F, 200.0F, 200.0F}));
        arrayList.add(new Polyline(new float[]{250.0F, 350.0F, 350.0F, 450.0F}, new float[]{200.0F, 200.0F, 150.0F, 150.0F}));
        arrayList.add(new Polyline(new float[]{150.0F, 250.0F, 250.0F}, new float[]{150.0F, 150.0F, 50.0F}));
        arrayList.add(new Polyline(new float[]{0.0F, 50.0F, 50.0F, 150.0F}, new float[]{-150.0F, -150.0F, -200.0F, -200.0F}));
        arrayList.add(new Polyline(new float[]{250.0F, 350.0F, 350.0F, 450.0F}, new float[]{-200.0F, -200.0F, -150.0F, -150.0F}));
        arrayList.add(new Polyline(new float[]{150.0F, 250.0F, 250.0F}, new float[]{-150.0F, -150.0F, -50.0F}));
        arrayList.add(new Junction(50.0F, 150.0F));
        arrayList.add(new Junction(50.0F, -150.0F));
        arrayList.add(new Junction(250.0F, 150.0F));
        arrayList.add(new Junction(250.0F, -150.0F));
        arrayList.add(new Junction(350.0F, 150.0F));
        arrayList.add(new Junction(350.0F, -150.0F));
        arrayList.add(new TextLabel("A", 75.0F, -275.0F));
        arrayList.add(new TextLabel("G", 75.0F, -300.0F));
        arrayList.add(new TextLabel("Z", 0.0F, 0.0F));
        arrayList.add(new TextLabel("Z", 450.0F, 0.0F, 1));
        return arrayList;
    }

    /**
     * Package-private because AttenuatorType.getComponents also uses it as the type's drawing. The
     * signal rail sits at y 150 with the R3 bridge at y 200. R2 runs from the tee to the common
     * line drawn along y 0.
     */
    static ArrayList singleEndedLayout() {
        ArrayList arrayList = new ArrayList<>();
        arrayList.add(new Component(75.0F, 150.0F, SchematicElement.RESISTOR, "R1", 0.0F, 20.0F, 0.0F, -35.0F));
        arrayList.add(new Component(275.0F, 150.0F, SchematicElement.RESISTOR, "R1", 0.0F, 20.0F, 0.0F, -35.0F));
        arrayList.add(new Component(250.0F, 75.0F, SchematicElement.RESISTOR_VERTICAL, "R2", 20.0F, -40.0F, 20.0F, -65.0F));
        arrayList.add(new Component(175.0F, 200.0F, SchematicElement.RESISTOR, "R3", -25.0F, 20.0F, 10.0F, 20.0F));
        arrayList.add(new Polyline(new float[]{0.0F, 50.0F, 50.0F, 150.0F}, new float[]{150.0F, 150.0F, 200.0F, 200.0F}));
        arrayList.add(new Polyline(new float[]{250.0F, 350.0F, 350.0F, 450.0F}, new float[]{200.0F, 200.0F, 150.0F, 150.0F}));
        arrayList.add(new Polyline(new float[]{150.0F, 250.0F, 250.0F}, new float[]{150.0F, 150.0F, 100.0F}));
        arrayList.add(new Polyline(new float[]{0.0F, 450.0F}, new float[]{0.0F, 0.0F}));
        arrayList.add(new Junction(50.0F, 150.0F));
        arrayList.add(new Junction(250.0F, 150.0F));
        arrayList.add(new Junction(250.0F, 0.0F));
        arrayList.add(new Junction(350.0F, 150.0F));
        arrayList.add(new TextLabel("A", 75.0F, -50.0F));
        arrayList.add(new TextLabel("G", 75.0F, -75.0F));
        arrayList.add(new TextLabel("Z", 0.0F, 50.0F));
        arrayList.add(new TextLabel("Z", 450.0F, 50.0F, 1));
        return arrayList;
    }

    private double getInputImpedance() {
        switch (connection) {
            case SingleEnded:
                {
                    double r1 = r1Actual;
                    double r2 = Math.min(r2Actual, OPEN);
                    double sum = r1 + r2;
                    double r3 = r3Actual;
                    // With Z and all three resistors at 120, this gives 13,824,000 over 115,200,
                    // exactly 120, so a matched pad shows its design impedance.
                    return ((sum * r3 + (sum + r2) * r1) * zInput + (sum + r2) * r1 * r3)
                            / ((2.0 * r1 + r3) * zInput + sum * (r3 + r1) + r1 * r2);
                }
            case Balanced:
                {
                    double r1 = r1Actual;
                    double twoR1 = r1 + r1;
                    double r2 = Math.min(r2Actual, OPEN);
                    double r3 = r3Actual;
                    // Balanced worked case with Z 120, R1 and R3 at 60 and R2 at 120: 6,912,000
                    // over 57,600 is 120 again.
                    return (((r2 + twoR1) * r3 + (r1 + r2) * twoR1) * zInput + (r1 + r2) * 2.0 * twoR1 * r3)
                            / ((r3 + twoR1) * zInput + (r2 + twoR1) * r3 + twoR1 * (r1 + r2));
                }
            default:
                return 0.0;
        }
    }

    /**
     * Answers for the three resistor names drawn in both layouts, giving the nominal and the
     * rounded value; any other name gives null.
     */
    @Override
    public final ComponentValue findNode(final String name, final boolean b) {
        switch (name) {
            case "R1":
                return new ComponentValue(this, name, 1, r1Nominal, r1Actual);
            case "R2":
                return new ComponentValue(this, name, 1, r2Nominal, r2Actual);
            case "R3":
                return new ComponentValue(this, name, 1, r3Nominal, r3Actual);
            default:
                return null;
        }
    }

    @Override
    public final float[][] getCurve() {
        // Returns fixed arrays that do not depend on the resistor values or the mode.
        return new float[][]{{1.0f, 1.0f}, {1.0f}, {1.0f}};
    }

    @Override
    public final ArrayList getPrimaryItems(final boolean hideSymbol) {
        ArrayList arrayList = new ArrayList();
        arrayList.add(new ComponentValue(this, "R1", 2, r1Nominal, r1Actual));
        arrayList.add(new ComponentValue(this, "R2", 2, r2Nominal, r2Actual));
        arrayList.add(new ComponentValue(this, "R3", 2, r3Nominal, r3Actual));
        // Z, A and G are computed from the rounded resistors at each call rather than from the
        // inputs. They can therefore differ from the requested values when rounding moves a
        // resistor.
        arrayList.add(new ComponentValue(this, "Z", -49, UnitFormatter.formatResistanceCompact(getInputImpedance())));
        double attR = getVoltageRatio();
        double attDb = UnitFormatter.ratioToDb20(attR);
        arrayList.add(new ComponentValue(this, "A",
                -49, TheApp.formatString(R.string.AttSchAtt2, UnitFormatter.formatNumber(attR),
                        UnitFormatter.formatDb(attDb))));
        // Gain is the reciprocal of the attenuation ratio, so a ratio of 4 shows a gain of 0.25.
        double ampR = 1.0 / attR;
        double ampDb = UnitFormatter.ratioToDb20(ampR);
        arrayList.add(new ComponentValue(this, "G",
                -49, TheApp.formatString(R.string.AmpSchGain2, UnitFormatter.formatNumber(ampR),
                        UnitFormatter.formatDb(ampDb))));
        return arrayList;
    }

    @Override
    public final ArrayList getSecondaryItems(final boolean b) {
        // Gives the same three figures as getPrimaryItems, recomputed here, with the impedance in
        // the full resistance format instead of the compact one.
        ArrayList<InfoRow> arrayList = new ArrayList<>();
        double attR = getVoltageRatio();
        double attDb = UnitFormatter.ratioToDb20(attR);
        arrayList.add(new InfoRow(TheApp.getStringById(R.string.AttAtt),
                TheApp.formatString(R.string.SchVal2, UnitFormatter.formatNumber(attR),
                        UnitFormatter.formatDb(attDb))));
        double gain = 1.0 / attR;
        double gainDb = UnitFormatter.ratioToDb20(gain);
        arrayList.add(new InfoRow(TheApp.getStringById(R.string.SchGain),
                TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(gain),
                        UnitFormatter.formatDb(gainDb))));
        arrayList.add(new InfoRow(TheApp.getStringById(R.string.AttZinZout),
                UnitFormatter.formatResistance(getInputImpedance())));
        return arrayList;
    }

    @Override
    public final ArrayList getDisplayItems(final boolean b) {
        // Any mode other than Balanced, including the default SingleEnded, gets the single-ended
        // drawing.
        switch (connection) {
            case Balanced:
                return balancedLayout();
            default:
                return singleEndedLayout();
        }
    }

    /**
     * Attenuation is source EMF over load voltage, as in PiAttenuator, so the pad itself divides by
     * k = Att/2: R1 = Z, bridge R3 = Z(k-1) and shunt R2 = Z/(k-1). The defaults, Att 4 at 120 Ω,
     * give 120 for all three. Balanced splits each series resistor between the legs. They must be
     * assigned before computeResponse, which derives the actual values from them.
     */
    @Override
    public final void computeTable(final double[] first, final double[] second, final double[] third) {
        final double k = attenuation / 2;
        r1Nominal = zInput;
        // At Att 2, k - 1 is zero, so R2 becomes positive infinity and R3 becomes zero. The
        // formulas clamp the rounded R2 against OPEN.
        r2Nominal = zInput / (k - 1);
        r3Nominal = zInput * (k - 1);
        // Balanced halves R1 and R3 so that each leg carries half, while the single R2 across the
        // legs keeps its full value. For the defaults that gives 60, 120 and 60.
        if (connection == ConnectionMode.Balanced) {
            r1Nominal /= 2;
            r3Nominal /= 2;
        }
        // Called last so the actual values always follow the nominals just set.
        computeResponse(first, second, third);
    }

    @Override
    public final void computeResponse(final double[] first, final double[] second, final double[] third) {
        // Each actual value is its nominal rounded by Solver.roundToSeries against the first table
        // passed in.
        r1Actual = Solver.roundToSeries(r1Nominal, first);
        r2Actual = Solver.roundToSeries(r2Nominal, first);
        r3Actual = Solver.roundToSeries(r3Nominal, first);
    }

    @Override
    public final void calculate(final DataMap context) throws AnalysisException {
        // Only the inputs are stored here; the resistors keep their previous values until
        // computeTable runs.
        attenuation = context.getDouble("Att");
        zInput = context.getDouble("Z");
        connection = (ConnectionMode) context.getObject("Conn");
    }

    @Override
    public final void restoreState(final HashMap fields, final Object key, final Object value) {
        // An Att entry fills AttDb with its value in decibels, so 4 becomes 12.04. A value that
        // fails to parse or is not above zero blanks AttDb instead.
        if (key.equals("Att")) {
            double db;
            try {
                db = UnitFormatter.parseValue(value.toString());
                if (db > 0.0) {
                    fields.put("AttDb", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(db)));
                    return;
                }
            }
            catch (NumberFormatException ex) {
            }
            fields.put("AttDb", "");
            return;
        }
        // An AttDb entry fills Att with the matching ratio, so 12.04 gives about 4. A negative or
        // unparsable entry blanks Att, and other keys change nothing.
        if (key.equals("AttDb")) {
            double db;
            try {
                db = UnitFormatter.parseValue(value.toString());
                if (db >= 0.0) {
                    fields.put("Att", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(db)));
                    return;
                }
            }
            catch (NumberFormatException ex) {
            }
            fields.put("Att", "");
        }
    }

}
