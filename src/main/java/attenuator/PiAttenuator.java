/*
 * Designs a resistive pi attenuator, single-ended or balanced, that matches given source and load
 * impedances at a chosen attenuation. calculate stores the inputs, computeTable derives nominal
 * R1, R2 and R3 from them, and computeResponse rounds those into r1..r3. The result methods then
 * analyse the rounded network between the same source and load impedances to report attenuation,
 * gain and both port impedances. They show a no-solution message instead when R2 did not come out
 * positive, and restoreState keeps the ratio and dB attenuation fields in line.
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
import calc2.Solver;
import calc2.UnitFormatter;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

/*
 * Pi attenuator: two shunt resistors R1 and R3, and series resistor R2.
 */

final class PiAttenuator extends CircuitComponent implements Serializable {

    /**
     * Connection choice shown in the Conn field. Each constant resolves its label from a string
     * resource when the enum is initialised, and toString returns it so the choice list displays
     * that text.
     */
    private enum ConnectionMode {
        SingleEnded(R.string.AttInSE),
        Balanced(R.string.AttInBal);

        private final String label;

        //------------------------------- construction---------------------------------------------
        ConnectionMode(int labelId) {
            this.label = TheApp.getStringById(labelId);
        }

        @Override //------------------------------ convert to String---------------------------------------
        public final String toString() { return label; }

    }

    // -------------------------------------- shapes-----------------------------------------------------
    private static ArrayList balancedShapes() {
        // Balanced layout has an R2 in each leg, at y = 150 and y = -150, with the R1 and R3
        // shunts spanning between the legs. Component names and the Zi, Zo, A and G labels must
        // match the ids produced by findNode and getPrimaryItems.
        ArrayList shapes = new ArrayList();
        shapes.add(new Component(100, 25, SchematicElement.RESISTOR_VERTICAL, "R1", 20, -40, 20, -70));
        shapes.add(new Component(150, 150, SchematicElement.RESISTOR, "R2", -25, 20, 15, 20));
        shapes.add(new Component(150, -150, SchematicElement.RESISTOR, "R2", -25, -35, 15, -35));
        shapes.add(new Component(275, 25, SchematicElement.RESISTOR_VERTICAL, "R3", 20, -40, 20, -70));

        shapes.add(new Polyline(new float[]{0, 100 + 25}, new float[]{150, 150}));
        shapes.add(new Polyline(new float[]{0, 100 + 25}, new float[]{-150, -150}));
        shapes.add(new Polyline(new float[]{225, 450}, new float[]{150, 150}));
        shapes.add(new Polyline(new float[]{225, 450}, new float[]{-150, -150}));
        shapes.add(new Polyline(new float[]{100, 100}, new float[]{50, 150}));
        shapes.add(new Polyline(new float[]{100, 100}, new float[]{-150, -50}));
        shapes.add(new Polyline(new float[]{275, 275}, new float[]{50, 150}));
        shapes.add(new Polyline(new float[]{275, 275}, new float[]{-150, -50}));

        shapes.add(new Junction(100, -150));
        shapes.add(new Junction(100, 150));
        shapes.add(new Junction(275, -150));
        shapes.add(new Junction(275, 150));

        shapes.add(new TextLabel("A", 100 - 25, -150 - 75));
        shapes.add(new TextLabel("G", 100 - 25, -150 - 100));
        shapes.add(new TextLabel("Zi", 0, 0));
        shapes.add(new TextLabel("Zo", 450, 0, 1));

        return shapes;
    }
    static ArrayList singleEndedShapes() {
        // Single-ended layout: a signal line at y = 150 with R2 in series, and R1 and R3 shunting
        // down to a common return line at y = 0. The labels use the same ids as the balanced
        // layout, so getPrimaryItems serves both.
        ArrayList shapes = new ArrayList();
        shapes.add(new Component(100, 75, SchematicElement.RESISTOR_VERTICAL, "R1", 20, -40, 20, -70));
        shapes.add(new Component(150, 150, SchematicElement.RESISTOR, "R2", -25, 20, 15, 20));
        shapes.add(new Component(275, 75, SchematicElement.RESISTOR_VERTICAL, "R3", 20, -40, 20, -70));

        shapes.add(new Polyline(new float[]{0, 100 + 25}, new float[]{150, 150}));
        shapes.add(new Polyline(new float[]{225, 450}, new float[]{150, 150}));
        shapes.add(new Polyline(new float[]{100, 100}, new float[]{100, 150}));
        shapes.add(new Polyline(new float[]{275, 275}, new float[]{100, 150}));
        shapes.add(new Polyline(new float[]{0, 450}, new float[]{0, 0}));

        shapes.add(new Junction(100, 0));
        shapes.add(new Junction(100, 150));
        shapes.add(new Junction(275, 0));
        shapes.add(new Junction(275, 150));

        shapes.add(new TextLabel("A", 100 - 25, -50));
        shapes.add(new TextLabel("G", 100 - 25, -75));
        shapes.add(new TextLabel("Zi", 0, 60));
        shapes.add(new TextLabel("Zo", 450, 60, 1));

        return shapes;
    }
    // -----------------------------------------------------------------------------------------------

    //------------------------------------current mode data--------------------------------------------
    private double inputImpedance = 0;
    /**
     * inputImpedance and outputImpedance serve both as the design targets in computeTable and as
     * the source and load that computeRatio and the impedance methods connect to the rounded
     * network.
     */
    private double outputImpedance = 0;
    /**
     * The required ratio of source EMF to load voltage, which computeRatio reproduces for the
     * rounded parts; 6 corresponds to 15.56 dB.
     */
    private double attenuation = 0;     // absolute number
    private ConnectionMode connection = ConnectionMode.SingleEnded;

    // ----------------------------- component values -------------------------------------------
    private double nominalR1 = -1;
    /**
     * Nominal values are the exact design results and r1..r3 their rounded counterparts. A shunt
     * at -1 is left out, and nominalR2 > 0 is what isSolved tests.
     */
    private double nominalR2 = -1;
    private double nominalR3 = -1;
    private double r1 = -1;
    private double r2 = -1;
    private double r3 = -1;

    private double computeRatio()        { // ratio = Vin/Vout
        // Works back from the load: the load in parallel with R3, plus the series resistance (2·R2
        // when balanced), gives d. R1 across d gives the load on the source, and the result is
        // source EMF over load voltage; any shunt that is not positive is skipped. With the
        // unrounded defaults zout is 46.25, d is 138.75 and b is 120, so the result is 1/(0.5 ×
        // 46.25/138.75) = 6.
        double zout = this.outputImpedance;
        if (r3 > 0) {
            zout = zout * r3 / (zout + r3);
        }
        double c = r2;
        switch (connection) {
            case Balanced:
                c += r2;
                break;
        }
        double d = zout + c;
        double b = r1;
        if (b > 0) {
            b = d * r1 / (r1 + d);
        }
        else {
            b = d;
        }
        double zin = b / (b + inputImpedance);              // divider at the input
        return 1/(zin*zout/d);
    }

    private double computeInputImpedance() {
        // Resistance the source sees: the load in parallel with R3, plus the series resistance,
        // all in parallel with R1, skipping any shunt that is not positive. The unrounded defaults
        // give 120 Ω, matching the requested input impedance.
        double zout = this.outputImpedance;

        if (r3 > 0) {
            zout = zout * r3 / (zout + r3);
        }

        double b = zout + r2;
        switch (connection) {
            case Balanced:
                b += r2;
                break;
        }

        if (r1 > 0) {
            b = b * r1 / (r1 + b);
        }

        return b;
    }
    private double computeOutputImpedance() {
        // Mirror of computeInputImpedance from the load side, with the source impedance in
        // parallel with R1. The unrounded defaults give 120||888 = 105.7, plus 92.5, in parallel
        // with 120.65, about 75 Ω.
        double zin = this.inputImpedance;

        if (r1 > 0) {
            zin = zin * r1 / (zin + r1);
        }

        double b = zin + r2;
        switch (connection) {
            case Balanced:
                b += r2;
                break;
        }

        if (r3 > 0) {
            b = b * r3 / (r3 + b);
        }

        return b;
    }

    /**
     * Constructor for an attenuator component, pi version.
    */
    PiAttenuator(int sharedId) {
        // Input fields: Att is a ratio from 2 to 10000 and AttDb the same range in dB (about 6.02
        // to 80), defaulting to 6 and 15.56. In and Out are the source and load impedances from 1
        // to 10000 Ω, defaulting to 120 and 75. Conn offers the ConnectionMode values, starting at
        // the current connection.
        super(AttenuatorType.PIRaltatec, sharedId);

        AbstractMap ctx = getContext();

        // ---------------- input fields
        ctx.put("Att", new Message(3, R.string.AttInAtt, "6",
                2d, 10000.0));
        ctx.put("AttDb", new Message(3, R.string.AttInAttDb, "15.56",
                20 * Math.log10(2d), 80d));

        ctx.put("In", new Message(3, R.string.AttInZin, "120",
                1d, 10000.0));
        ctx.put("Out", new Message(3, R.string.AttInZout, "75",
                1d, 10000.0));
        ctx.put("Conn", new Message(5, R.string.AttInConn, connection,
                ConnectionMode.values()));
    }

    @Override //-------------------------------------------- findNode ------------------------------------------
    public final /*override*/ ComponentValue findNode(String nodeId, boolean qualified) {
        // R1 and R3 are returned only when qualified is set or the rounded shunt is present. An
        // omitted shunt and any unknown id give null, while R2 is always returned.
        switch (nodeId) {
            case "R1":
                if (qualified || r1 > 0) return new ComponentValue(this, nodeId, 1, nominalR1, r1);
                break;
            case "R2":
                return new ComponentValue(this, nodeId, 1, nominalR2, r2);
            case "R3":
                if (qualified || r3 > 0) return new ComponentValue(this, nodeId, 1, nominalR3, r3);
                break;
        }
        return null;
    }

    @Override //-------------------------- convert internal values to a string array-----------------------
    public final /*override*/ ArrayList getPrimaryItems(boolean qualified) {

        ArrayList res = new ArrayList();
        res.add(new ComponentValue(this, "R1", 2, nominalR1, r1));
        res.add(new ComponentValue(this, "R2", 2, nominalR2, r2));
        res.add(new ComponentValue(this, "R3", 2, nominalR3, r3));

        // Solved results show both impedances, the attenuation as a number and in dB, and the gain
        // as its inverse. Unsolved ones show blank impedances, infinite attenuation and zero gain
        // at minus infinity dB, so the same ids are always present for the schematic labels.
        if (isSolved()) {
            String z = UnitFormatter.formatResistanceCompact(computeInputImpedance());
            res.add(new ComponentValue(this, "Zi", -49, z) );
            z = UnitFormatter.formatResistanceCompact(computeOutputImpedance());
            res.add(new ComponentValue(this, "Zo", -49, z));
            double ratio = computeRatio();
            z = TheApp.formatString(R.string.AttSchAtt2, UnitFormatter.formatNumber(ratio), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(ratio)));
            res.add(new ComponentValue(this, "A", -49, z));
            ratio = 1/ratio;
            z = TheApp.formatString(R.string.AmpSchGain2, UnitFormatter.formatNumber(ratio), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(ratio)));
            res.add(new ComponentValue(this, "G", -49, z));
        }
        else {
            res.add(new ComponentValue(this, "Zi", -49, "") );
            res.add(new ComponentValue(this, "Zo", -49, ""));
            String z = TheApp.formatString(R.string.AttSchAtt2, "\u221E" , "\u221E");
            res.add(new ComponentValue(this, "A", -49, z));
            z = TheApp.formatString(R.string.AmpSchGain2, "0", "\u2212\u221E");
            res.add(new ComponentValue(this, "G", -49, z));
        }
        return res;
    }

    @Override
    public final /*override*/ float[][] getCurve(){
        return new float[][] {
            {1, 1},
            {1, 1},
            {1},
        };
    }

    /**
     * Solved means computeTable produced a positive series resistance. A loss of 1 or less gives
     * zero or negative R2, e.g. Att 2 with 120 Ω in and 75 Ω out (L = 0.625); a NaN value also
     * counts as unsolved.
     */
    private boolean isSolved() { return nominalR2 > 0; }

    @Override //-------------------------- convert internal values to a string array-----------------------
    public final /*override*/ ArrayList getSecondaryItems(boolean calculated) {

        ArrayList res = new ArrayList();
        // The same ratio is shown as attenuation and, inverted, as gain, followed by the port
        // impedances of the rounded network; without a solution a single row carries the
        // no-solution text.
        if (isSolved()) {
            double ratio = computeRatio();
            res.add(new InfoRow(TheApp.getStringById(R.string.AttAtt),
                    TheApp.formatString(R.string.SchVal2, UnitFormatter.formatNumber(ratio), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(ratio)))));
            ratio = 1/ratio;
            res.add(new InfoRow(TheApp.getStringById(R.string.SchGain),
                    TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(ratio), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(ratio)))));
            res.add(new InfoRow(TheApp.getStringById(R.string.AttZin), UnitFormatter.formatResistance(computeInputImpedance())));
            res.add(new InfoRow(TheApp.getStringById(R.string.AttZout), UnitFormatter.formatResistance(computeOutputImpedance())));
        }
        else {
            res.add(new InfoRow("", TheApp.getStringById(R.string.SchNoSolution) ));
        }
        return res;
    }

    // ----------------------------- getDisplayItems-------------------------------------
    @Override //-------------------------- return program choice---------------------
    public final /*override*/ ArrayList getDisplayItems(boolean calculated) {

        // Each call builds a new shape list for the current connection; only Balanced selects the
        // two-leg layout.
        switch (connection) {
            case Balanced:
                return balancedShapes();
            default:
                return singleEndedShapes();
        }
    }

    //----------------------------------------------- component values -----------------------------------------
    @Override //------------------ component values from the inputs
    public final /*override*/ void computeTable(double[] freq, double[] r, double[] x) {
        // Nominals must be set before computeResponse, which derives r1..r3 from them. The
        // attenuation is source EMF over load voltage, so with both ends matched the input to
        // output voltage ratio is half of it and the power loss is L = (att/2)^2 * Zout / Zin.
        // The defaults 6×, 120 Ω and 75 Ω give L = 5.625, R1 = 888, R2 = 92.5, R3 = 120.6522.
        double k = attenuation / 2;
        double loss = k * k * outputImpedance / inputImpedance;
        // Series resistance from the loss and the geometric mean of the two impedances: for the
        // defaults, 4.625/2 × √(9000/5.625) = 2.3125 × 40 = 92.5.
        nominalR2 = (loss - 1) / 2 * Math.sqrt(inputImpedance * outputImpedance / loss);
        // Each shunt's conductance is (L + 1)/(Z·(L − 1)) at its own port minus the series
        // conductance. R1 and R3 use the full series value, so the balanced halving below must
        // stay after these lines.
        nominalR1 = 1 / ((loss + 1) / (inputImpedance * (loss - 1)) - 1 / nominalR2);
        nominalR3 = 1 / ((loss + 1) / (outputImpedance * (loss - 1)) - 1 / nominalR2);
        // A shunt that would have to be negative (or infinite) is left out, as computeRatio reads -1.
        if (!(nominalR1 > 0) || Double.isInfinite(nominalR1)) nominalR1 = -1;
        if (!(nominalR3 > 0) || Double.isInfinite(nominalR3)) nominalR3 = -1;
        // Balanced has one R2 in each leg, each carrying half of the series resistance.
        if (connection == ConnectionMode.Balanced) nominalR2 /= 2;

        computeResponse(freq, r, x);
    }

    @Override
    public final void computeResponse(double[] freq, double[] r, double[] x) {
        // Rounds each nominal value with Solver.roundToSeries using freq. The analysis methods
        // read only these rounded values, so every displayed figure reflects the rounded parts,
        // and they skip a shunt whose value is not positive.
        r1 = Solver.roundToSeries(nominalR1, freq);
        r2 = Solver.roundToSeries(nominalR2, freq);
        r3 = Solver.roundToSeries(nominalR3, freq);
    }

    //-----------------------------------------------solve------------------------------------------
    @Override
    public final void calculate(DataMap mapIn) throws AnalysisException {

        // Only the ratio field Att is read; AttDb is kept in line with it by restoreState. The
        // connection must be set before computeTable, which halves R2 for Balanced.
        attenuation = mapIn.getDouble("Att");
        inputImpedance = mapIn.getDouble("In");
        outputImpedance = mapIn.getDouble("Out");
        connection = (ConnectionMode) mapIn.getObject("Conn");
    }


    //------------------------------------------------ restoreState -----------------------------------------
    @Override
    public final /*override*/ void restoreState(HashMap mapIn, Object key, Object value) {
        // A positive Att writes its dB value to AttDb (6 gives about 15.56); zero, negative or
        // unparseable text blanks AttDb.
        if (key.equals("Att")) {
            try {
                double att = UnitFormatter.parseValue(value.toString());
                if (att > 0) {
                    mapIn.put("AttDb", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(att)));
                }
                else {
                    mapIn.put("AttDb", "");
                }
            }
            catch (NumberFormatException exc) {
                mapIn.put("AttDb", "");
            }
        }
        else {
            // AttDb converts back only when it is zero or more, so 15.56 gives about 6 and a
            // negative value blanks Att; any other key is ignored.
            if (key.equals("AttDb")) {
                try {
                    double attDb = UnitFormatter.parseValue(value.toString());
                    if (attDb >= 0) {
                        mapIn.put("Att", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(attDb)));
                    }
                    else {
                        mapIn.put("Att", "");
                    }
                }
                catch (NumberFormatException exc) {
                    mapIn.put("Att", "");
                }
            }
        }
    }

}
