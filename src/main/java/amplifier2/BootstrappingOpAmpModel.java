/*
 * Sizes the parts of an amplifier whose op amp runs from a lower supply, ±Vs2, that an R5/R6
 * divider derives from the main rails ±Vs, and it reports the chosen values and draws the
 * schematic. calculate copies the inputs registered in the constructor and derives the input step.
 * computeTable then searches standard values for R1 to R6 and C1, while computeResponse only
 * rounds the stored nominals. The item builders and findNode read the shared nominal and actual
 * fields, so they reflect whichever of those two methods ran last. The schematic parts and the
 * display labels use the same string ids, such as R5 or Pole, that the value items carry.
 */
package amplifier2;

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

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Amplifier model whose output stage runs from a higher rail than its op amp, with two
 * transistors and diodes.
 */
final class BootstrappingOpAmpModel extends CircuitComponent
{
    BootstrappingOpAmpModel(int index)
    {
        super(AmplifierType.BootstrappingOpAmp, index);
        // Each entry registers one input under the key that calculate and restoreState read, with
        // its default text; Gain and GainDb default to a matching pair, 10 and 20.
        AbstractMap ctx = getContext();
        ctx.put("Gain", new Message(3, R.string.AmpInGain, "10", 1.0, 1e6));
        ctx.put("GainDb", new Message(3, R.string.AmpInGainDb, "20", 0.0, 120.0));
        ctx.put("Pwr", new Message(3, R.string.AmpInPowerV, "60", 10.0, 1000.0));
        ctx.put("PwrOA", new Message(3, R.string.AmpInOpAmpV, "15", 2.0, 60.0));
        ctx.put("Vcm", new Message(3, R.string.AmpInVcm, "13.5", 1.0, 1000.0));
        ctx.put("Pass", new Message(3, R.string.AmpInPass, "10k", 1.0, 1e7));
    }

    @Override
    public final void calculate(DataMap data) throws AnalysisException
    {
        gain = data.getDouble("Gain");
        powerVoltage = data.getDouble("Pwr");
        opAmpVoltage = data.getDouble("PwrOA");
        commonModeVoltage = data.getDouble("Vcm");
        // Pass falls back to 10000 when it is absent, while the other four inputs are read with
        // getDouble.
        passResistance = data.getDoubleOr("Pass", 10000.0);
        // The main rail plus one diode drop must exceed the op amp rail, or the sizing stops here;
        // the defaults give 60.7 against 15.
        if (powerVoltage + diodeForwardVoltage <= opAmpVoltage)
            throw new AnalysisException(TheApp.getStringById(R.string.AmpExVpwrTooLow));
        // The input step is the rail over the target gain, 60 / 10 = 6 V with defaults; it feeds
        // the Step label and slewRate.
        stepSize = powerVoltage / gain;
    }

    @Override
    public final float[][] getCurve()
    {
        // Returns a fixed array of ones on every call and reads no state.
        return new float[][] { { 1, 1 }, { 1, 1 }, { 1, 1 } };
    }

    @Override
    public final void computeTable(double[] foArr, double[] trArr, double[] ccArr)
    {
        // R1 = R4 = 100k. The divider R1 / (R1 + R2) brings Pwr - PwrOA down to Vcm, so R2 = R1 *
        // ((Pwr - PwrOA) / Vcm - 1), left out (-1) when that is not positive. R3 then gives the
        // Gain, R2 (R3 + R4) / (R2 R3 - R1 R4), or 1 + R4/R3 without R2, and C1 puts the pole at
        // Pass. R5 carries five times the base current (the load current over beta + 1), and R6
        // makes the divider give +Vs2 = Vcm under that load. The defaults give R2 = 232k, R3 = 59k
        // and C1 = 42.88 pF.
        r1Nominal = 100000.0;
        r1Actual  = Solver.roundToSeries(r1Nominal, foArr);
        // With defaults k = 45 / 13.5 - 1, about 2.333, so R2 nominal is about 233.3k before
        // rounding.
        double k = (powerVoltage - opAmpVoltage) / commonModeVoltage - 1.0;
        r2Nominal = k > 0.0 ? r1Nominal * k : -1.0;
        r4Nominal = 100000.0;
        r4Actual  = Solver.roundToSeries(r4Nominal, foArr);
        // The standard values next to R2 and to its R3 are tried; the pair nearest the Gain wins.
        double[] b2 = new double[2], b3 = new double[2];
        double best = Double.MAX_VALUE, r2 = -1.0, r3 = -1.0, r3n = -1.0;
        // The count that findBracket returns sets how many slots of b2 the loop reads, visiting
        // them from the last to the first. If it returns zero, r2 and r3 stay -1.
        for (int i = Solver.findBracket(r2Nominal, foArr, b2); --i >= 0; ) {
            r2Actual = b2[i];
            // Solving G (R2 R3 - R1 R4) = R2 (R3 + R4) for R3 gives R4 (R2 + G R1) / (R2 (G - 1));
            // with 232k, G = 10 and R1 = R4 = 100k that is about 59.0k. A Gain of exactly 1 makes
            // gain - 1 zero, and the double division yields infinity.
            r3Nominal = r2Actual > 0.0 ? r4Actual * (r2Actual + gain * r1Actual) / (r2Actual * (gain - 1.0)) : r4Actual / (gain - 1.0);
            for (int j = Solver.findBracket(r3Nominal, foArr, b3); --j >= 0; ) {
                r3Actual = b3[j];
                // The error is relative to the target: 232k with 59k gives about 10.002, an error
                // near 0.0002. The strict comparison keeps the first pair found when two pairs
                // tie.
                double err = Math.abs(closedLoopGain() / gain - 1.0);
                if (err < best) {
                    best = err;
                    r2 = r2Actual;
                    r3 = r3Actual;
                    r3n = r3Nominal;
                }
            }
        }
        // The winning pair replaces what the last iteration left in the fields, and r3Nominal goes
        // back to the nominal computed for the winning R2.
        r2Actual  = r2;
        r3Actual  = r3;
        r3Nominal = r3n;
        // C1 is derived from the rounded R1 to R4, so the pole fits the resistors actually chosen;
        // without R2 the second term drops out.
        c1Nominal = (1.0 / r1Actual - (r2Actual > 0.0 ? r4Actual / (r3Actual * r2Actual) : 0.0)) / (2.0 * Math.PI * passResistance);
        // R5 current is 5 * 0.03 / 51, about 2.94 mA, using the fixed load current and beta.
        double i5 = 5.0 * loadCurrent / (transistorBeta + 1.0);
        // zb models the loaded +Vs2 node as a resistance, PwrOA over the base current: 15 * 51 /
        // 0.03 = 25500 ohms.
        double zb = opAmpVoltage * (transistorBeta + 1.0) / loadCurrent;
        // z is the resistance below R5 that drops Vcm at that current, about 4590 ohms with
        // defaults.
        double z = commonModeVoltage / i5;
        // R5 takes what is left of the rail after one diode drop and Vcm: 45.8 V over 2.94 mA,
        // about 15.6k.
        r5Nominal = (powerVoltage - diodeForwardVoltage - commonModeVoltage) / i5;
        // R6 in parallel with zb must equal z, which gives about 5.6k; the result stays positive
        // only while z is below zb.
        r6Nominal = z * zb / (zb - z);
        c1Actual  = Solver.roundToSeries(c1Nominal, trArr);
        r5Actual  = Solver.roundToSeries(r5Nominal, foArr);
        r6Actual  = Solver.roundToSeries(r6Nominal, foArr);
    }

    @Override
    public final void computeResponse(double[] foArr, double[] trArr, double[] ccArr)
    {
        // This overwrites the actuals set by computeTable, each with the standard value nearest
        // its nominal. C1 is matched against trArr and the resistors against foArr.
        c1Actual = Solver.roundToSeries(c1Nominal, trArr);
        r1Actual = Solver.roundToSeries(r1Nominal, foArr);
        // R2 and R3 are rounded one by one here, so they may differ from the pair that the gain
        // search in computeTable picks.
        r2Actual = Solver.roundToSeries(r2Nominal, foArr);
        r3Actual = Solver.roundToSeries(r3Nominal, foArr);
        r4Actual = Solver.roundToSeries(r4Nominal, foArr);
        r5Actual = Solver.roundToSeries(r5Nominal, foArr);
        r6Actual = Solver.roundToSeries(r6Nominal, foArr);
    }

    @Override
    public final ArrayList getSecondaryItems(boolean altMode)
    {
        ArrayList items = new ArrayList();
        // This local gain is the one the actual resistors achieve; it hides the target field of
        // the same name.
        double gain = closedLoopGain();
        items.add(new InfoRow(
            TheApp.getStringById(R.string.SchGain),
            TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(gain),
            UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)))));
        // The noise gain and zero rows appear only when R2 is in use, because both formulas
        // include R2.
        if (r2Actual > 0.0) {
            double noiseGain = noiseGain();
            items.add(new InfoRow(
                TheApp.getStringById(R.string.AmpNoiseGain),
                TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(noiseGain),
                UnitFormatter.formatDb(UnitFormatter.ratioToDb20(noiseGain)))));
        }
        items.add(new InfoRow(TheApp.getStringById(R.string.AmpPwrTransistor),
                                      UnitFormatter.formatWatts(transistorPower())));
        items.add(new InfoRow(TheApp.getStringById(R.string.AmpPoleFr),
                                      UnitFormatter.formatHertz(poleFrequency())));
        if (r2Actual > 0.0)
            items.add(new InfoRow(TheApp.getStringById(R.string.AmpZeroFr),
                                          UnitFormatter.formatHertz(zeroFrequency())));
        // GBW is left out in altMode, while the slew rate row follows in both modes.
        if (!altMode)
            items.add(new InfoRow(TheApp.getStringById(R.string.AmpGBW),
                                          UnitFormatter.formatHertz(gainBandwidth())));
        items.add(new InfoRow(TheApp.getStringById(R.string.AmpSR),
                                      UnitFormatter.formatMicrovolts(slewRate())));
        return items;
    }

    @Override
    public final ComponentValue findNode(String nodeId, boolean altMode)
    {
        // The ids match those in buildSchematicParts and getPrimaryItems, and an unknown id
        // returns null. The number after the id goes to ComponentValue unchanged, 1 for every
        // resistor and 4 for C1.
        switch (nodeId) {
        case "R1":
            return new ComponentValue(this, nodeId, 1, r1Nominal, r1Actual);
        case "R2":
            return new ComponentValue(this, nodeId, 1, r2Nominal, r2Actual);
        case "R3":
            return new ComponentValue(this, nodeId, 1, r3Nominal, r3Actual);
        case "R4":
            return new ComponentValue(this, nodeId, 1, r4Nominal, r4Actual);
        case "R5":
            return new ComponentValue(this, nodeId, 1, r5Nominal, r5Actual);
        case "R6":
            return new ComponentValue(this, nodeId, 1, r6Nominal, r6Actual);
        case "C1":
            return new ComponentValue(this, nodeId, 4, c1Nominal, c1Actual);
        // U1 carries the same rows as in getPrimaryItems, so a change to one list belongs in the
        // other as well.
        case "U1": {
            String opa = TheApp.getStringById(R.string.LblOA);
            return new ComponentValue(this, nodeId, 47, opa)
                .addRow(TheApp.getStringById(R.string.ICVpwr), UnitFormatter.formatVolts(opAmpVoltage))
                .addRow(TheApp.getStringById(R.string.ICVcm), UnitFormatter.formatVolts(commonModeVoltage))
                .addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()))
                .addRow(TheApp.getStringById(R.string.ICMinSR), UnitFormatter.formatMicrovolts(slewRate()))
                .addRow(TheApp.getStringById(R.string.ICMaxOutCurrent), UnitFormatter.formatAmps(loadCurrent));
        }
        case "Ipwr":
            return new ComponentValue(this, nodeId, -12, loadCurrent, loadCurrent);
        // D1 and D2 share one answer, as do Q1 and Q2, because the model keeps a single forward
        // voltage and a single beta.
        case "D1":
        case "D2":
            return new ComponentValue(this, nodeId, -11, diodeForwardVoltage, diodeForwardVoltage);
        case "Q1":
        case "Q2":
            return new ComponentValue(this, nodeId, -34, transistorBeta, transistorBeta);
        case "Step":
            return new ComponentValue(this, nodeId, -11, stepSize, stepSize);
        default:
            return null;
        }
    }

    @Override
    public final ArrayList getPrimaryItems(boolean altMode)
    {
        ArrayList items = new ArrayList();
        //*** resistors
        items.add(new ComponentValue(this, "R1", 1, r1Nominal, r1Actual));
        items.add(new ComponentValue(this, "R2", 1, r2Nominal, r2Actual));
        items.add(new ComponentValue(this, "R3", 1, r3Nominal, r3Actual));
        items.add(new ComponentValue(this, "R4", 1, r4Nominal, r4Actual));
        items.add(new ComponentValue(this, "R5", 1, r5Nominal, r5Actual));
        items.add(new ComponentValue(this, "R6", 1, r6Nominal, r6Actual));
        //*** capacitors
        String vRating = UnitFormatter.formatVolts(UnitFormatter.ceilSignificant(powerVoltage * 1.3, 2));
        // vRating, shared by all four capacitors, is 1.3 times the rail rounded up to two
        // significant digits: 60 * 1.3 = 78 V with defaults.
        items.add(new ComponentValue(this, "C1", 4, c1Nominal, c1Actual)
                    .addRow(TheApp.getStringById(R.string.ICVoltRating), vRating));
        // C2, C3 and C4 have fixed values of 1 uF, 1 uF and 100 nF, with nominal equal to actual.
        items.add(new ComponentValue(this, "C2", 4, 1e-6, 1e-6)
                    .addRow(TheApp.getStringById(R.string.ICVoltRating), vRating));
        items.add(new ComponentValue(this, "C3", 4, 1e-6, 1e-6)
                    .addRow(TheApp.getStringById(R.string.ICVoltRating), vRating));
        items.add(new ComponentValue(this, "C4", 4, 1e-7, 1e-7)
                    .addRow(TheApp.getStringById(R.string.ICVoltRating), vRating));
        //*** diodes
        String dsInfo = UnitFormatter.formatVolts(diodeForwardVoltage);
        items.add(new ComponentValue(this, "D1", 43, dsInfo)
                    .addRow(TheApp.getStringById(R.string.ICVfrw), UnitFormatter.formatVolts(diodeForwardVoltage)));
        items.add(new ComponentValue(this, "D2", 43, dsInfo)
                    .addRow(TheApp.getStringById(R.string.ICVfrw), UnitFormatter.formatVolts(diodeForwardVoltage)));
        //*** transistors
        String bsInfo = "h21e " + UnitFormatter.formatNumber(transistorBeta);
        // Both transistors show the same beta and the same dissipation from transistorPower.
        items.add(new ComponentValue(this, "Q1", 45, bsInfo)
                    .addRow(TheApp.getStringById(R.string.ICh21e), UnitFormatter.formatNumber(transistorBeta))
                    .addRow(TheApp.getStringById(R.string.ICPwrDissipation), UnitFormatter.formatWatts(transistorPower())));
        items.add(new ComponentValue(this, "Q2", 45, bsInfo)
                    .addRow(TheApp.getStringById(R.string.ICh21e), UnitFormatter.formatNumber(transistorBeta))
                    .addRow(TheApp.getStringById(R.string.ICPwrDissipation), UnitFormatter.formatWatts(transistorPower())));
        //*** op amp
        String opa = TheApp.getStringById(R.string.LblOA);
        items.add(new ComponentValue(this, "U1", 47, opa)
                    .addRow(TheApp.getStringById(R.string.ICVpwr), UnitFormatter.formatVolts(opAmpVoltage))
                    .addRow(TheApp.getStringById(R.string.ICVcm), UnitFormatter.formatVolts(commonModeVoltage))
                    .addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()))
                    .addRow(TheApp.getStringById(R.string.ICMinSR), UnitFormatter.formatMicrovolts(slewRate()))
                    .addRow(TheApp.getStringById(R.string.ICMaxOutCurrent), UnitFormatter.formatAmps(loadCurrent)));
        //*** labels
        double auxPwr = auxSupplyVoltage();
        // ±Vs2 show the divider voltage that auxSupplyVoltage gets from the actual R5 and R6, not
        // the Vcm input, so rounding shows up here.
        items.add(new ComponentValue(this, "+Vs", -49, UnitFormatter.formatSignedVolts(powerVoltage)));
        items.add(new ComponentValue(this, "\u2212Vs", -49, UnitFormatter.formatSignedVolts(-powerVoltage)));
        items.add(new ComponentValue(this, "+Vs2", -49, UnitFormatter.formatSignedVolts(auxPwr)));
        items.add(new ComponentValue(this, "\u2212Vs2", -49, UnitFormatter.formatSignedVolts(-auxPwr)));
        items.add(new ComponentValue(this, "Ipwr", -49, UnitFormatter.formatAmps(loadCurrent)));
        // The bias current runs through R5 and R6 in series from the rail less one diode drop:
        // 59.3 / 21020, about 2.82 mA with defaults.
        double ib = (powerVoltage - diodeForwardVoltage) / (r5Actual + r6Actual);
        items.add(new ComponentValue(this, "Ib", -49, UnitFormatter.formatAmps(ib)));
        items.add(new ComponentValue(this, "G", -49, gainLabel()));
        items.add(new ComponentValue(this, "Pole", -49,
                TheApp.formatString(R.string.AmpSchPole1, UnitFormatter.formatHertz(poleFrequency()))));
        if (r2Actual > 0.0)
            items.add(new ComponentValue(this, "Zero", -49,
                TheApp.formatString(R.string.AmpSchZero1, UnitFormatter.formatHertz(zeroFrequency()))));
        items.add(new ComponentValue(this, "Step", -49,
                TheApp.formatString(R.string.AmpSchInStep1, UnitFormatter.formatVolts(stepSize))));
        items.add(new ComponentValue(this, "SR", -49,
                TheApp.formatString(R.string.AmpSchSR1, UnitFormatter.formatMicrovolts(slewRate()))));
        return items;
    }

    /**
     * Static, so the layout needs no instance. The positive-rail half sits at positive y and is
     * mirrored at negative y. R5, R6 and Ipwr are drawn twice under the same ids, so both copies
     * show one value.
     */
    public static ArrayList buildSchematicParts()
    {
        ArrayList items = new ArrayList();
        items.add(new Polyline(SchematicElement.WIRE, new float[] { 275f, 275f }, new float[] { 25f, 50f }));
        items.add(new Polyline(SchematicElement.WIRE, new float[] { 275f, 275f }, new float[] { -25f, -50f }));
        //*** components
        items.add(new Component(225f, 50f, SchematicElement.OPAMP, "U1", 70f, -25f, 70f, -85f));
        // Q1 and Q2 carry an extra dissipation label beside the usual id and value labels.
        items.add(new Component(300f, 225f, SchematicElement.NPN_MIRRORED, "Q1", -50f, -5f, 10f, 10f,
                new Component.ComponentLabel[] {
                    new Component.ComponentLabel(TheApp.getStringById(R.string.ICPwrDissipation), -65f, -5f, 1) }));
        items.add(new Component(300f, -225f, SchematicElement.PNP_MIRRORED, "Q2", -50f, -5f, 10f, 10f,
                new Component.ComponentLabel[] {
                    new Component.ComponentLabel(TheApp.getStringById(R.string.ICPwrDissipation), -65f, -5f, 1) }));
        items.add(new Component(275f, 100f, SchematicElement.CURRENT_ARROW, "Ipwr", -75f, -10f, -20f, -40f, 1));
        items.add(new Component(275f, -100f, SchematicElement.CURRENT_ARROW, "Ipwr", -75f, -5f, -20f, 25f, 1));
        items.add(new Component(450f, 50f, SchematicElement.DIODE_VERTICAL, "D1", 20f, -10f, 20f, -30f));
        items.add(new Component(450f, -25f, SchematicElement.DIODE_VERTICAL, "D2", 20f, -10f, 20f, -30f));
        items.add(new Component(75f, 25f, SchematicElement.CAPACITOR, "C1", 0f, 25f, -10f, -40f));
        items.add(new Component(225f, 275f, SchematicElement.CAPACITOR, "C2", -30f, 10f,
                UnitFormatter.formatFarads(1e-6), -35f, -25f));
        items.add(new Component(225f, -275f, SchematicElement.CAPACITOR, "C3", -30f, 10f,
                UnitFormatter.formatFarads(1e-6), -35f, -25f));
        items.add(new Component(400f, 200f, SchematicElement.CAPACITOR_VERTICAL, "C4", -50f, 0f,
                UnitFormatter.formatFarads(1e-7), -70f, -40f));
        items.add(new Component(75f, 150f, SchematicElement.RESISTOR, "R1", 0f, 20f, 0f, -35f));
        items.add(new Component(175f, 150f, SchematicElement.RESISTOR, "R2", 0f, 20f, 0f, -35f));
        items.add(new Component(75f, -150f, SchematicElement.RESISTOR, "R3", 0f, 20f, 0f, -35f));
        items.add(new Component(175f, -150f, SchematicElement.RESISTOR, "R4", 0f, 20f, 0f, -35f));
        items.add(new Component(325f, 275f, SchematicElement.RESISTOR, "R5", 0f, 20f, 40f, 20f));
        items.add(new Component(325f, -275f, SchematicElement.RESISTOR, "R5", 0f, -35f, 40f, -35f));
        items.add(new Component(450f, 150f, SchematicElement.RESISTOR_VERTICAL, "R6", 20f, -20f, 20f, -40f));
        items.add(new Component(450f, -200f, SchematicElement.RESISTOR_VERTICAL, "R6", 20f, -20f, 20f, -40f));
        //*** grounds
        items.add(new Component(50f, 25f, SchematicElement.GROUND));
        items.add(new Component(50f, -150f, SchematicElement.GROUND));
        items.add(new Component(200f, 275f, SchematicElement.GROUND));
        items.add(new Component(200f, -275f, SchematicElement.GROUND));
        //*** supply terminals
        items.add(new Component(275f, 275f, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN,
                "+Vs", -20f, 50f, 0f, 30f, 2));
        items.add(new Component(275f, -275f, SchematicElement.TERMINAL, SchematicElement.LEAD_UP,
                "\u2212Vs", -20f, -70f, 0f, -50f, 2));
        items.add(new Component(325f, 50f, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN,
                "+Vs2", -20f, 30f, 0f, 75f, 2));
        items.add(new Component(325f, -50f, SchematicElement.TERMINAL, SchematicElement.LEAD_UP,
                "\u2212Vs2", -20f, -50f, 0f, -90f, 2));
        //*** wires
        items.add(new Polyline(new float[] { 0f, 50f }, new float[] { 150f, 150f }));
        items.add(new Polyline(new float[] { 150f, 150f, 200f }, new float[] { 150f, 25f, 25f }));
        items.add(new Polyline(new float[] { 125f, 150f }, new float[] { 25f, 25f }));
        items.add(new Polyline(new float[] { 150f, 150f, 200f }, new float[] { -150f, -25f, -25f }));
        items.add(new Polyline(new float[] { 250f, 375f, 375f, 250f }, new float[] { 150f, 150f, -150f, -150f }));
        items.add(new Polyline(new float[] { 375f, 575f }, new float[] { 0f, 0f }));
        items.add(new Polyline(new float[] { 325f, 400f, 400f, 450f, 450f }, new float[] { 225f, 225f, 275f, 275f, 175f }));
        items.add(new Polyline(new float[] { 400f, 400f, 450f }, new float[] { 150f, -275f, -275f }));
        items.add(new Polyline(new float[] { 450f, 450f }, new float[] { -75f, -175f }));
        items.add(new Polyline(new float[] { 275f, 275f }, new float[] { 175f, 150f }));
        items.add(new Polyline(new float[] { 275f, 275f }, new float[] { -175f, -150f }));
        items.add(new Polyline(new float[] { 275f, 325f }, new float[] { 50f, 50f }));
        items.add(new Polyline(new float[] { 275f, 325f }, new float[] { -50f, -50f }));
        items.add(new Polyline(new float[] { 275f, 300f }, new float[] { 275f, 275f }));
        items.add(new Polyline(new float[] { 275f, 300f }, new float[] { -275f, -275f }));
        items.add(new Polyline(new float[] { 325f, 400f }, new float[] { -225f, -225f }));
        //*** junctions
        items.add(new Junction(150f, 150f));
        items.add(new Junction(150f, -150f));
        items.add(new Junction(150f, 25f));
        items.add(new Junction(275f, 275f));
        items.add(new Junction(275f, 50f));
        items.add(new Junction(275f, -50f));
        items.add(new Junction(275f, -275f));
        items.add(new Junction(375f, 0f));
        items.add(new Junction(400f, 225f));
        items.add(new Junction(400f, 275f));
        items.add(new Junction(400f, -225f));
        items.add(new Junction(400f, -275f));
        items.add(new Junction(450f, 0f));
        return items;
    }

    @Override
    public final ArrayList getDisplayItems(boolean altMode)
    {
        // The shared schematic gets text labels whose names match the label items of
        // getPrimaryItems: G, Pole, Zero and Ib, and then SR and Step inside a frame.
        ArrayList items = buildSchematicParts();
        //*** labels
        items.add(new TextLabel("G", 125f, -375f));
        items.add(new TextLabel("Pole", 125f, -400f));
        items.add(new TextLabel("Zero", 125f, -425f));
        items.add(new TextLabel("Ib", 460f, 75f));
        // Ib is labelled on both halves, next to each R5/R6 chain.
        items.add(new TextLabel("Ib", 460f, -100f));
        //*** output box
        float[] px, py;
        // The frame spans x 90 to 470 and y 360 to 425, which encloses SR at y 375 and Step at y
        // 400.
        px = new float[] { 90f, 90f, 470f, 470f, 90f };
        py = new float[] { 360f, 425f, 425f, 360f, 360f };
        items.add(new Polyline(SchematicElement.FRAME, 0.1f, px, py));
        //*** common
        items.add(new TextLabel("SR", 100f, 375f));
        items.add(new TextLabel("Step", 100f, 400f));
        return items;
    }

    @Override
    public final void restoreState(HashMap dataMap, Object key, Object value)
    {
        // Keeps Gain and GainDb consistent: editing one rewrites the other in dataMap, and other
        // keys are ignored.
        if (key.equals("Gain")) {
            try {
                double val = UnitFormatter.parseValue(value.toString());
                // A ratio that is zero or negative has no decibel value, so GainDb is blanked;
                // text that fails to parse blanks it too.
                if (val > 0)
                    dataMap.put("GainDb", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(val)));
                else
                    dataMap.put("GainDb", "");
            } catch (NumberFormatException ex) {
                dataMap.put("GainDb", "");
            }
        }
        else if (key.equals("GainDb")) {
            try {
                double db = UnitFormatter.parseValue(value.toString());
                // Any parsed dB value maps to a ratio, so only a parse failure blanks Gain.
                dataMap.put("Gain", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(db)));
            } catch (NumberFormatException ex) {
                dataMap.put("Gain", "");
            }
        }
    }

// -----------------------------------------------------------------------------

    private double gain = 0.0;
    /**
     * Inputs copied by calculate; the field gain is the target, unlike the achieved value from
     * closedLoopGain.
     */
    private double powerVoltage = 0.0;
    private double opAmpVoltage = 0.0;
    private double commonModeVoltage = 0.0;
    private double passResistance = 0.0;
    /**
     * No input sets the diode drop, beta and load current, and nothing in this class assigns them,
     * so these values hold throughout.
     */
    private double diodeForwardVoltage = 0.7;
    private double transistorBeta = 50.0;
    private double loadCurrent = 0.03;
    private double stepSize = 0.0;
    /**
     * -1 marks a value not yet computed. For R2 it also marks the divider as left out, which the
     * gain, pole and item code test for.
     */
    private double r1Nominal = -1.0;
    private double r2Nominal = -1.0;
    private double r3Nominal = -1.0;
    private double r4Nominal = -1.0;
    private double r5Nominal = -1.0;
    private double r6Nominal = -1.0;
    private double c1Nominal = -1.0;
    private double r1Actual = -1.0;
    private double r2Actual = -1.0;
    private double r3Actual = -1.0;
    private double r4Actual = -1.0;
    private double r5Actual = -1.0;
    private double r6Actual = -1.0;
    private double c1Actual = -1.0;

    /**
     * Works from the actual values. Without R2 it is 1 + R4/R3, for example 1 + 100k/11.1k = 10.
     * With R2, a divider term is subtracted in the denominator: 232k, 59k and 100k give 3.6888e10
     * / 3.688e9, about 10.002. The result is positive only while R2 R3 exceeds R1 R4.
     */
    private double closedLoopGain()
    {
        if (r2Actual < 0.0)
            return (1.0 + r4Actual / r3Actual);
        return (r2Actual * (r3Actual + r4Actual)) /
               ((r2Actual * r3Actual) - (r1Actual * r4Actual));
    }

    /**
     * Shares the denominator of closedLoopGain, so the two differ by the factor (R2 + R1) / R2:
     * about 14.31 against 10.0 with defaults.
     */
    private double noiseGain()
    {
        return (r4Actual + r3Actual) * (r2Actual + r1Actual) /
               ((r3Actual * r2Actual) - (r4Actual * r1Actual));
    }

    private double gainBandwidth()
    {
        // Built from the target gain and Pass with a factor of 100 through product, so it does not
        // change with the chosen resistors.
        return product(gain, passResistance, 100.0);
    }

    private String gainLabel()
    {
        // Same achieved gain as the Gain row of getSecondaryItems, formatted with the schematic
        // string.
        double gain = closedLoopGain();
        return TheApp.formatString(R.string.AmpSchGain2, UnitFormatter.formatNumber(gain),
                                   UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)));
    }

    private double poleFrequency()
    {
        // This inverts the C1 formula of computeTable: with R2 the second term lowers the pole,
        // and the unrounded default 42.88 pF gives exactly Pass, 10 kHz.
        double fLo = 1.0 / (r1Actual * 2.0 * Math.PI * c1Actual);
        if (r2Actual > 0.0)
            fLo -= r4Actual / (c1Actual * 2.0 * Math.PI * r3Actual * r2Actual);
        return fLo;
    }

    private double zeroFrequency()
    {
        // Called only when R2 is in use. With defaults and 42.88 pF it is (1e-5 + 4.31e-6) /
        // 42.88e-12 / 2π, about 53 kHz.
        double fHi = (1.0 / (r1Actual * c1Actual) +
                      1.0 / (c1Actual * r2Actual)) / (2.0 * Math.PI);
        return fHi;
    }

    private double auxSupplyVoltage()
    {
        double vs;
        // Same load model as computeTable, but with the rounded R5 and R6, so the result is the
        // +Vs2 the chosen parts give rather than the Vcm target.
        double ib = loadCurrent / (transistorBeta + 1.0);
        double zb = opAmpVoltage / ib;
        double z = (zb * r6Actual) / (zb + r6Actual);
        // The divider is R5 over R6 in parallel with zb. With defaults, z is about 4605 ohms and
        // vs = 59.3 * 4605/(4605+15400), about 13.65 V.
        vs = (powerVoltage - diodeForwardVoltage) * z / (z + r5Actual);
        return vs;
    }

    private double transistorPower()
    {
        // Load current times twice the gap between the rails, less one diode drop: 0.03 * (2 * 45
        // - 0.7), about 2.68 W with defaults. Q1 and Q2 both show this figure.
        double pwr = loadCurrent *
                     (2.0 * (powerVoltage - opAmpVoltage) - diodeForwardVoltage);
        return pwr;
    }

    private double slewRate()
    {
        // Step over the R1 C1 time constant: 6 / (100k * 42.88 pF), about 1.4e6 V/s with defaults
        // before C1 is rounded.
        return stepSize / (r1Actual * c1Actual);
    }
}
