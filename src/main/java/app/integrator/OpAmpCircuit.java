/*
 * Sizes and reports an op-amp stage that maps a requested input voltage range onto a requested
 * output range. In Differential mode the input and a reference voltage reach opposite op-amp
 * inputs; in Common mode both are combined through resistors into one node. calculate copies the
 * ranges, frequency and mode from the DataMap into fields. computeTable then picks nominal R1–R4
 * from the slope size and sign, passes them through Solver.roundToSeries and solves for vref with
 * the rounded values. The result methods and getDisplayItems read those fields, and each layout's
 * text labels use the same names as the result rows.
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
import calc2.Solver;
import calc2.UnitFormatter;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

final class OpAmpCircuit extends CircuitComponent implements Serializable {
    private InputMode inputMode;
    /**
     * Requested range ends; the min/max names only mean the first and second end, so voutMin may
     * exceed voutMax, which is how a falling transfer is requested.
     */
    private double vinMin, vinMax, voutMin, voutMax;
    /**
     * Read from "Freq" and used only by gbwValue; the array parameters named freq in computeTable
     * and computeResponse shadow this field.
     */
    private double freq;
    /**
     * Nominal values chosen by computeTable; -1 until the first run.
     */
    private double r1Nominal;
    private double r2Nominal;
    private double r3Nominal;
    private double r4Nominal;
    /**
     * Working values returned by Solver.roundToSeries for the nominals; every formula below uses
     * these rather than the nominals. For R3 and R4, a value of zero or below marks a resistor the
     * chosen design leaves out, as the r3 > 0 and r4 > 0 tests show.
     */
    private double r1;
    private double r2;
    private double r3;
    private double r4;
    /**
     * Solved by updateVref after rounding; the Vref row shows it as both nominal and actual value.
     */
    private double vref;

    OpAmpCircuit(int nodes) {
        super(OpAmpTopology.RangeConverter, nodes);

        inputMode = InputMode.Differential;
        freq = vinMin = vinMax = voutMin = voutMax = 0.0;
        r1Nominal = r2Nominal = r3Nominal = r4Nominal = -1.0;
        r1 = r2 = r3 = r4 = -1.0;
        vref = 0.0;

        // Registers each input under the key calculate reads back; each numeric Message carries a
        // resource, default text and lower and upper limits. With the default output ends 3.3 then
        // 0, a fresh instance starts in the negative-slope case.
        AbstractMap map = getContext();
        // Passes the current mode and all enum values; InputMode.toString supplies their localized
        // labels.
        map.put("Sch", new Message(5, R.string.MathRangeInSch, inputMode, InputMode.values()));
        map.put("Vimin", new Message(3, R.string.MathRangeInVinMin, "2.5", -600.0, 600.0));
        map.put("Vimax", new Message(3, R.string.MathRangeInVinMax, "3", -600.0, 600.0));
        map.put("Vomin", new Message(3, R.string.MathRangeInVoutMin, "3.3", -50.0, 50.0));
        map.put("Vomax", new Message(3, R.string.MathRangeInVoutMax, "0", -50.0, 50.0));
        map.put("Freq", new Message(3, R.string.AmpInFreq, "100k", 1.0, 1.0E12));
    }

    /**
     * Static drawing usable without an instance: the positive-slope differential layout.
     */
    static ArrayList sampleLayout() {
        return layoutDiffB();
    }

    @Override
    public final void calculate(DataMap map) throws AnalysisException {
        // Only copies inputs; resistor values and vref stay unchanged until computeTable runs.
        vinMin = map.getDouble("Vimin");
        vinMax = map.getDouble("Vimax");
        voutMin = map.getDouble("Vomin");
        voutMax = map.getDouble("Vomax");
        // Falls back to 1e5 when "Freq" is absent, the same value as the "100k" default text.
        freq = map.getDoubleOr("Freq", 1.0E5);

        // The cast relies on the "Sch" entry holding an InputMode, as registered in the
        // constructor.
        inputMode = (InputMode) map.getObject("Sch");
    }

    @Override
    public final float[][] getCurve() {
        return new float[][]{{1.0F}, {1.0F, 1.0F}, {1.0F, 1.0F}, {1.0F}};
    }

    @Override
    public final ComponentValue findNode(String lbl, boolean detailed) {
        ComponentValue v;
        String text;
        // Builds the row for one label the same way getPrimaryItems does; any label other than
        // R1–R4, Vref and U1 yields null.
        switch (lbl) {
            case "R1":
                v = new ComponentValue(this, lbl, 1, r1Nominal, r1);
                break;
            case "R2":
                v = new ComponentValue(this, lbl, 1, r2Nominal, r2);
                break;
            case "R3":
                v = new ComponentValue(this, lbl, 1, r3Nominal, r3);
                break;
            case "R4":
                v = new ComponentValue(this, lbl, 1, r4Nominal, r4);
                break;
            case "Vref":
                // Vref has no rounded counterpart, so the computed value fills both slots.
                v = new ComponentValue(this, lbl, -11, vref, vref);
                break;
            case "U1":
                text = TheApp.getStringById(R.string.LblOA);
                v = new ComponentValue(this, lbl, 47, text);
                // The minimum gain-bandwidth row is attached only in the non-detailed view.
                if (!detailed) {
                    boolean pos = isPositiveSlope();
                    v.addRow(TheApp.getStringById(R.string.ICMinGBW),
                            UnitFormatter.formatHertz(gbwValue(pos)));
                }
                break;
            default:
                v = null;
        }
        return v;
    }

    @Override
    public final ArrayList getPrimaryItems(boolean detailed) {
        // Each row name added below matches a TextLabel in the layout getDisplayItems returns for
        // the same mode and slope: Iref only for negative slopes, Rin only for the positive
        // differential case, R1R2 and R3R4 not in the negative common case. Change both together.
        boolean pos = isPositiveSlope();

        ArrayList l = new ArrayList();
        l.add(new ComponentValue(this, "R1", 1, r1Nominal, r1));
        l.add(new ComponentValue(this, "R2", 1, r2Nominal, r2));
        l.add(new ComponentValue(this, "R3", 1, r3Nominal, r3));
        l.add(new ComponentValue(this, "R4", 1, r4Nominal, r4));
        l.add(new ComponentValue(this, "Vref", -11, vref, vref));
        String text = TheApp.getStringById(R.string.LblOA);
        ComponentValue v = new ComponentValue(this, "U1", 47, text);
        if (!detailed)
            v.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gbwValue(pos)));
        l.add(v);

        text = gainText(pos);
        l.add(new ComponentValue(this, "Gain", -49, text));

        // Vimin and Vimax echo the requested inputs, while the Vomin and Vomax rows below are
        // recomputed from the rounded resistors and vref, so they show the output actually
        // reached.
        text = UnitFormatter.formatVolts(vinMin);
        l.add(new ComponentValue(this, "Vimin", -49, text));
        text = UnitFormatter.formatVolts(vinMax);
        l.add(new ComponentValue(this, "Vimax", -49, text));

        switch (inputMode) {
            case Differential:
                text = UnitFormatter.formatAmps(inputCurrent(vinMin));
                l.add(new ComponentValue(this, "Imin", -49, text));
                text = UnitFormatter.formatAmps(inputCurrent(vinMax));
                l.add(new ComponentValue(this, "Imax", -49, text));
                text = UnitFormatter.formatVolts(pos ? diffVoutHigh(vinMin) : diffVoutLow(vinMin));
                l.add(new ComponentValue(this, "Vomin", -49, text));
                text = UnitFormatter.formatVolts(pos ? diffVoutHigh(vinMax) : diffVoutLow(vinMax));
                l.add(new ComponentValue(this, "Vomax", -49, text));
                if (!pos) {
                    text = UnitFormatter.formatAmps(diffIref());
                    l.add(new ComponentValue(this, "Iref", -49, text));
                }
                // R1 || R2 assumes both resistors are set; when R4 is not positive the R3R4 row
                // falls back to R3 alone.
                text = "R1 || R2 = " + UnitFormatter.formatResistanceCompact(r1 * r2 / (r1 + r2));
                l.add(new ComponentValue(this, "R1R2", -49, text));
                text = "R3 || R4 = " + UnitFormatter.formatResistanceCompact(r4 > 0.0 ? (r3 * r4) / (r3 + r4) : r3);
                l.add(new ComponentValue(this, "R3R4", -49, text));
                if (pos) {
                    text = TheApp.formatString(R.string.AmpSchRin1, UnitFormatter.formatOhms(inputResistance()));
                    l.add(new ComponentValue(this, "Rin", -49, text));
                }
                break;
            case Common:
                // For a negative slope the summing node is at 0 V, so the current is vin / r1; for
                // a positive slope it is the current along the R1–R2 string between vin and vref.
                text = UnitFormatter.formatAmps(pos ? commonIin(vinMin) : vinMin / r1);
                l.add(new ComponentValue(this, "Imin", -49, text));
                text = UnitFormatter.formatAmps(pos ? commonIin(vinMax) : vinMax / r1);
                l.add(new ComponentValue(this, "Imax", -49, text));
                text = UnitFormatter.formatVolts(pos ? commonVout(vinMin) : commonVoutLow(vinMin));
                l.add(new ComponentValue(this, "Vomin", -49, text));
                text = UnitFormatter.formatVolts(pos ? commonVout(vinMax) : commonVoutLow(vinMax));
                l.add(new ComponentValue(this, "Vomax", -49, text));
                if (!pos) {
                    text = UnitFormatter.formatAmps(commonIref());
                    l.add(new ComponentValue(this, "Iref", -49, text));
                }
                if (pos) {
                    text = "R1 || R2 = " + UnitFormatter.formatResistanceCompact(r1 * r2 / (r1 + r2));
                    l.add(new ComponentValue(this, "R1R2", -49, text));
                    // Mirror of the differential fallback: when R3 is not positive the row shows
                    // R4.
                    text = "R3 || R4 = " + UnitFormatter.formatResistanceCompact(r3 > 0.0 ? (r3 * r4) / (r3 + r4) : r4);
                    l.add(new ComponentValue(this, "R3R4", -49, text));
                }
                break;
            default:
                break;
        }

        return l;
    }

    @Override
    public final ArrayList getSecondaryItems(boolean detailed) {
        ArrayList l = new ArrayList();
        String text;
        // Summary rows: the achieved output ends, vref, stage gain as a ratio and in dB, and
        // gain-bandwidth only when not detailed.
        boolean pos = isPositiveSlope();
        // No default branch is needed, since InputMode has only these two constants.
        switch (inputMode) {
            case Differential:
                text = UnitFormatter.formatVolts(pos ? diffVoutHigh(vinMin) : diffVoutLow(vinMin));
                l.add(new InfoRow(TheApp.getStringById(R.string.MathRangeVoutMin), text));
                text = UnitFormatter.formatVolts(pos ? diffVoutHigh(vinMax) : diffVoutLow(vinMax));
                l.add(new InfoRow(TheApp.getStringById(R.string.MathRangeVoutMax), text));
                break;
            case Common:
                text = UnitFormatter.formatVolts(pos ? commonVout(vinMin) : commonVoutLow(vinMin));
                l.add(new InfoRow(TheApp.getStringById(R.string.MathRangeVoutMin), text));
                text = UnitFormatter.formatVolts(pos ? commonVout(vinMax) : commonVoutLow(vinMax));
                l.add(new InfoRow(TheApp.getStringById(R.string.MathRangeVoutMax), text));
                break;
        }

        text = UnitFormatter.formatVolts(vref);
        l.add(new InfoRow(TheApp.getStringById(R.string.MathRangeVref), text));

        double g = stageGain(pos);
        text = TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(g), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(g)));
        l.add(new InfoRow(TheApp.getStringById(R.string.SchGain), text));

        if (!detailed) {
            text = UnitFormatter.formatHertz(gbwValue(pos));
            l.add(new InfoRow(TheApp.getStringById(R.string.AmpGBW), text));
        }

        return l;
    }

    @Override
    public final void computeTable(double[] freq, double[] omega_re, double[] omega_im) {
        // m is the size of the slope Vout/Vin. r3 = 0 and r4 = -1 make every "r3 > 0 && r4 > 0"
        // test false, so the formulas take their single-resistor form and noninvertingGain
        // returns 1. The default 2.5..3 V to 3.3..0 V gives m = 6.6 and R2 = 6.6 * R1 = 106.9k.
        double m = Math.abs((voutMax - voutMin) / (vinMax - vinMin));
        boolean pos = isPositiveSlope();
        // Reset before branching so a branch that doesn't set R3 or R4 never keeps values from a
        // previous mode or slope.
        r3Nominal = r3 = 0.0;
        r4Nominal = r4 = -1.0;

        // R1 is fixed at 16.2k and every other resistor is scaled from it.
        r1Nominal = 16200.0;
        switch (inputMode) {
            // For m = 0.5 and a rising slope, the follower branch gives R2 = 16.2k * 0.5 / 0.5 =
            // 16.2k, a 1/2 divider.
            case Common:
                if (!pos) {
                    // -R2/R1 is the slope; vref enters through R3, R4 = R1 || R2 || R3.
                    r2Nominal = m * r1Nominal;
                    r3Nominal = r1Nominal;
                    // With m = 6.6: R2 = 106.92k, R3 = 16.2k, R4 = 1 / (2/16200 + 1/106920) ≈
                    // 7.53k.
                    r4Nominal = 1.0 / (2.0 / r1Nominal + 1.0 / r2Nominal);
                } else if (m >= 1.0) {
                    // R2/(R1 + R2) = 1/2 and 1 + R4/R3 = 2m.
                    r2Nominal = r3Nominal = r1Nominal;
                    // For m = 6.6, R4 = 12.2 * 16.2k = 197.64k, a gain of 13.2 on the 1/2 divider.
                    // m = 1 lands here with R4 = R3; in the branch below, 1 - m would be zero.
                    r4Nominal = (2.0 * m - 1.0) * r3Nominal;
                } else {
                    // R2/(R1 + R2) = m with a follower.
                    r2Nominal = r1Nominal * m / (1.0 - m);
                }
                break;
            default:
                if (!pos) {
                    r2Nominal = m * r1Nominal;
                } else if (m > 1.0) {
                    // 1 + R2/R1 = m.
                    r2Nominal = (m - 1.0) * r1Nominal;
                } else {
                    // Gain 2 after the R3/R4 divider R4/(R3 + R4) = m/2.
                    r2Nominal = r4Nominal = r1Nominal;
                    // For m = 0.5: R3 = 3 * 16.2k = 48.6k, divider 16.2k / 64.8k = 0.25, times 2
                    // gives 0.5. m = 1 falls here because m > 1 is strict, giving R3 = R4 and unit
                    // gain; the branch above would make R2 zero.
                    r3Nominal = r4Nominal * (2.0 / m - 1.0);
                }
                break;
        }

        // Rounding must precede updateVref, which solves for vref with the rounded r1..r4 so the
        // middle of the input range still lands on the middle of the output range.
        computeResponse(freq, omega_re, omega_im);
        updateVref();
    }

    @Override
    public final void computeResponse(double[] freq, double[] omega_re, double[] omega_im) {
        // Here freq is the array parameter, not the field. Calling this alone replaces r1..r4 but
        // leaves vref as it was.
        r1 = Solver.roundToSeries(r1Nominal, freq);
        r2 = Solver.roundToSeries(r2Nominal, freq);
        r3 = Solver.roundToSeries(r3Nominal, freq);
        r4 = Solver.roundToSeries(r4Nominal, freq);
    }

    @Override
    public final ArrayList getDisplayItems(boolean detailed) {
        boolean pos = isPositiveSlope();
        // Positive slopes get the B drawings and negative slopes the A drawings; only
        // layoutCommonB uses the mirrored op-amp symbol.
        switch (inputMode) {
            case Common:
                return pos ? OpAmpCircuit.layoutCommonB() : OpAmpCircuit.layoutCommonA();
            default:
                return pos ? OpAmpCircuit.layoutDiffB() : OpAmpCircuit.layoutDiffA();
        }
    }

    private boolean isPositiveSlope() {
        // True when both ranges run the same way; 2.5..3 V in to 3.3..0 V out gives 0.5 * -3.3 <
        // 0, so false. Equal ends on either side give zero, which counts as not positive.
        return (voutMax - voutMin) * (vinMax - vinMin) > 0.0;
    }

    private double baseGain() {
        return r2 / r1;
    }

    private double invertingGain() {
        return r2 / r1 + 1.0;
    }

    private double noninvertingGain() {
        // 1 + R4/R3, or 1 when R3 is not positive.
        return r3 <= 0.0 ? 1.0 : r4 / r3 + 1.0;
    }

    private double inputResistance() {
        // Series R3 + R4; without R4 the result is infinity, so inputCurrent yields 0.
        return r4 > 0.0 ? r3 + r4 : Double.POSITIVE_INFINITY;
    }

    private double parallelRes() {
        // R2 divided by R1 || R3; gbwValue uses it for the negative common stage, whose summing
        // node is fed by both R1 and R3. With R1 = R3 = 16.2k and R2 = 106.92k this is 106.92k /
        // 8.1k = 13.2.
        return r2 / (r1 * r3 / (r1 + r3));
    }

    private double stageGain(boolean pos) {
        // The magnitude R2/R1 for negative slopes, and the gain on the noninverting side for
        // positive ones.
        switch (inputMode) {
            case Common:
                return pos ? noninvertingGain() : baseGain();
            default:
                return pos ? invertingGain() : baseGain();
        }
    }

    private String gainText(boolean pos) {
        double g = stageGain(pos);

        return TheApp.formatString(R.string.AmpSchGain2, UnitFormatter.formatNumber(g),
                UnitFormatter.formatDb(UnitFormatter.ratioToDb20(g)));
    }

    private double gbwValue(boolean pos) {
        double g;
        // Matches stageGain except in the negative common case, which uses parallelRes instead of
        // R2/R1. The result is CircuitComponent.product applied to that gain, the freq field and
        // 100.
        switch (inputMode) {
            case Common:
                g = pos ? noninvertingGain() : parallelRes();
                break;
            default:
                g = pos ? invertingGain() : baseGain();
                break;
        }

        return CircuitComponent.product(g, freq, 100.0);
    }

    private double midVin() {
        // Centre of the input range, 2.75 V for the defaults; updateVref maps it onto midVout.
        return 0.5 * (vinMax + vinMin);
    }

    private double midVout() {
        return 0.5 * (voutMax + voutMin);
    }

    private double commonVout(double vin) {
        // vin and vref meet through R1 and R2, weighted r2/(r1+r2) and r1/(r1+r2), and are
        // amplified by noninvertingGain. With R1 = R2 = R3 and R4 = (2m - 1) * R3 this reduces to
        // m * (vin + vref).
        return ((vin - vref) * r2 / (r1 + r2) + vref) * noninvertingGain();
    }

    private double commonVoutLow(double vin) {
        // Summing inverter with vin through R1 and vref through R3; with R2/R1 = 6.6 and R3 = R1
        // the output is -6.6 * (vin + vref).
        return -(vin * r2 / r1 + vref * r2 / r3);
    }

    private double commonIin(double vin) {
        // Current along the R1–R2 string, positive when vin is above vref.
        return (vin - vref) / (r1 + r2);
    }

    private double commonIref() {
        // Current from vref through R3 into the 0 V summing node.
        return vref / r3;
    }

    private double diffVoutHigh(double vin) {
        // vin reaches the noninverting side through the R4/(R3+R4) divider and gets 1 + R2/R1,
        // while vref on R1 gets -R2/R1. Without the divider and with R2/R1 = 2, the output is 3 *
        // vin - 2 * vref.
        if (r3 > 0.0 && r4 > 0.0) {
            return ((r2 + r1) * r4 * vin - r2 * (r4 + r3) * vref) / (r1 * (r4 + r3));
        } else {
            double g = r2 / r1;
            return (1.0 + g) * vin - g * vref;
        }
    }

    private double diffVoutLow(double vin) {
        double g = r2 / r1;
        // Roles swapped from diffVoutHigh: vref, divided by R3/R4 when both exist, gets 1 + R2/R1,
        // and vin through R1 gets -R2/R1.
        return (r3 > 0.0 && r4 > 0.0) ? vref * (g + 1.0) * (r4 / (r3 + r4)) - g * vin : vref * (g + 1.0) - g * vin;
    }

    private double inputCurrent(double vin) {
        // With a positive slope the input drives the noninverting side through R3/R4.
        if (isPositiveSlope()) {
            return vin / inputResistance();
        }
        // For a negative slope, vin drives R1 against the inverting node, which sits at vp, the
        // voltage the vref divider puts on the noninverting input.
        double vp = r3 > 0.0 && r4 > 0.0 ? vref * (r4 / (r3 + r4)) : vref;
        return (vin - vp) / r1;
    }

    private double diffIref() {
        // Current through the R3–R4 divider from vref, or zero when the divider is absent.
        return r3 > 0.0 && r4 > 0.0 ? vref / (r3 + r4) : 0.0;
    }

    /**
     * Reference voltage that maps the middle of the input range onto the middle of the output range.
     */
    private void updateVref() {
        boolean pos = isPositiveSlope();
        // The output is linear in vref, so its value at vref = 0 and its step for vref = 1 give
        // the vref that puts the middle input on the middle output, with the mode's and slope's
        // own formula. For the default inverting case this is vinMid + (voutMid - vinMid) * r1 /
        // (r1 + r2).
        vref = 0.0;
        double v0 = voutAt(pos, midVin());
        // The output helpers read the vref field, which is why it is overwritten before each call.
        // If R2/R1 were exactly 6.6 with the default ranges: v0 = -18.15 V, step 7.6, so vref =
        // (1.65 + 18.15) / 7.6 ≈ 2.605 V.
        vref = 1.0;
        vref = (midVout() - v0) / (voutAt(pos, midVin()) - v0);
    }

    private double voutAt(boolean pos, double vin) {
        // The same mode and slope choice the result rows make.
        if (inputMode == InputMode.Common) {
            return pos ? commonVout(vin) : commonVoutLow(vin);
        }
        return pos ? diffVoutHigh(vin) : diffVoutLow(vin);
    }

    private static ArrayList layoutCommonB() {

        // Wires attach to a resistor drawn at x at x - 25 and x + 75, so R1 (input) and R2 (Vref)
        // meet on the vertical wire at x = 225. R3's left end is grounded, and R4 ends on the
        // output column at x = 425.
        ArrayList a = new ArrayList();

        a.add(new Component(275.0F, 50.0F, SchematicElement.OPAMP_MIRRORED, "U1", 40.0F, -10.0F, 40.0F, -100.0F));

        a.add(new Component(150.0F, 150.0F, SchematicElement.RESISTOR, "R1", 0.0F, 20.0F, 0.0F, -35.0F));
        a.add(new Component(150.0F, 25.0F, SchematicElement.RESISTOR, "R2", 0.0F, 20.0F, 0.0F, -35.0F));
        a.add(new Component(150.0F, -100.0F, SchematicElement.RESISTOR, "R3", 0.0F, 20.0F, 0.0F, -35.0F));
        a.add(new Component(350.0F, -100.0F, SchematicElement.RESISTOR, "R4", 0.0F, 20.0F, 0.0F, -35.0F));

        a.add(new Component(25.0F, -25.0F, SchematicElement.VOLTAGE_SOURCE, "Vref", 10.0F, 20.0F, 10.0F, -35.0F));
        a.add(new Component(25.0F, -50.0F, SchematicElement.GROUND));

        a.add(new Component(125.0F, -100.0F, SchematicElement.GROUND_LEFT));

        a.add(new Polyline(new float[]{0.0F, 125.0F}, new float[]{150.0F, 150.0F}));
        a.add(new Polyline(new float[]{25.0F, 25.0F, 125.0F}, new float[]{0.0F, 25.0F, 25.0F}));
        a.add(new Polyline(new float[]{225.0F, 225.0F}, new float[]{25.0F, 150.0F}));
        a.add(new Polyline(new float[]{225.0F, 225.0F, 325.0F}, new float[]{-25.0F, -100.0F, -100.0F}));
        a.add(new Polyline(new float[]{425.0F, 425.0F, 525.0F}, new float[]{-100.0F, 150.0F, 150.0F}));

        a.add(new Junction(225.0F, -100.0F));
        a.add(new Junction(225.0F, 25.0F));
        a.add(new Junction(425.0F, 0.0F));

        a.add(new TextLabel("Vimin", 10.0F, 125.0F));
        a.add(new TextLabel("Vimax", 10.0F, 160.0F));
        a.add(new TextLabel("Vomin", 435.0F, 125.0F));
        a.add(new TextLabel("Vomax", 435.0F, 160.0F));
        a.add(new TextLabel("Imin", 50.0F, 75.0F));
        a.add(new TextLabel("Imax", 50.0F, 100.0F));
        a.add(new TextLabel("R1R2", 235.0F, 100.0F));
        a.add(new TextLabel("R3R4", 235.0F, 75.0F));
        a.add(new TextLabel("Gain", 150.0F, -175.0F));


        return a;
    }

    private static ArrayList layoutCommonA() {

        ArrayList a = new ArrayList();

        // The input drives R1 and Vref drives R3 into the node at x = 225, R2 returns to the
        // output wire starting at 325, and the vertical R4 runs to the ground at (225, -125).
        a.add(new Component(275.0F, 50.0F, SchematicElement.OPAMP, "U1", 40.0F, -10.0F, 40.0F, -100.0F));

        a.add(new Component(150.0F, 150.0F, SchematicElement.RESISTOR, "R1", 0.0F, 20.0F, 0.0F, -35.0F));
        a.add(new Component(250.0F, 150.0F, SchematicElement.RESISTOR, "R2", 0.0F, 20.0F, 0.0F, -35.0F));
        a.add(new Component(150.0F, 25.0F, SchematicElement.RESISTOR, "R3", 0.0F, 20.0F, 0.0F, -35.0F));
        a.add(new Component(225.0F, -50.0F, SchematicElement.RESISTOR_VERTICAL, "R4", 20.0F, -20.0F, 20.0F, -40.0F));

        a.add(new Component(25.0F, -25.0F, SchematicElement.VOLTAGE_SOURCE, "Vref", 10.0F, 20.0F, 10.0F, -35.0F));
        a.add(new Component(25.0F, -50.0F, SchematicElement.GROUND));

        a.add(new Component(225.0F, -125.0F, SchematicElement.GROUND));

        a.add(new Polyline(new float[]{0.0F, 125.0F}, new float[]{150.0F, 150.0F}));
        a.add(new Polyline(new float[]{25.0F, 25.0F, 125.0F}, new float[]{0.0F, 25.0F, 25.0F}));
        a.add(new Polyline(new float[]{225.0F, 225.0F}, new float[]{25.0F, 150.0F}));
        a.add(new Polyline(new float[]{325.0F, 525.0F}, new float[]{150.0F, 150.0F}));
        a.add(new Polyline(new float[]{425.0F, 425.0F}, new float[]{0.0F, 150.0F}));

        a.add(new Junction(225.0F, 25.0F));
        a.add(new Junction(225.0F, 150.0F));
        a.add(new Junction(425.0F, 150.0F));

        a.add(new TextLabel("Vimin", 10.0F, 125.0F));
        a.add(new TextLabel("Vimax", 10.0F, 160.0F));
        a.add(new TextLabel("Vomin", 435.0F, 125.0F));
        a.add(new TextLabel("Vomax", 435.0F, 160.0F));
        a.add(new TextLabel("Imin", 50.0F, 75.0F));
        a.add(new TextLabel("Imax", 50.0F, 100.0F));
        a.add(new TextLabel("Iref", 35.0F, 35.0F));
        a.add(new TextLabel("Gain", 150.0F, -200.0F));

        return a;
    }

    private static ArrayList layoutDiffB() {
        ArrayList a = new ArrayList();

        // Vref is wired into R1 and the input line at y = -150 into R3, with R4 grounded at x =
        // 425, matching diffVoutHigh; the input labels sit beside that lower wire.
        a.add(new Component(275.0F, 50.0F, SchematicElement.OPAMP, "U1", 40.0F, -10.0F, 40.0F, -100.0F));

        a.add(new Component(150.0F, 150.0F, SchematicElement.RESISTOR, "R1", 0.0F, 20.0F, 0.0F, -35.0F));
        a.add(new Component(250.0F, 150.0F, SchematicElement.RESISTOR, "R2", 0.0F, 20.0F, 0.0F, -35.0F));
        a.add(new Component(150.0F, -150.0F, SchematicElement.RESISTOR, "R3", 0.0F, 20.0F, 0.0F, -35.0F));
        a.add(new Component(250.0F, -150.0F, SchematicElement.RESISTOR, "R4", 0.0F, 20.0F, 0.0F, -35.0F));

        a.add(new Component(25.0F, 50.0F, SchematicElement.VOLTAGE_SOURCE, "Vref", 10.0F, 20.0F, 10.0F, -35.0F));
        a.add(new Component(25.0F, 25.0F, SchematicElement.GROUND));
        a.add(new Component(425.0F, -150.0F, SchematicElement.GROUND));

        a.add(new Polyline(new float[]{25.0F, 25.0F, 125.0F}, new float[]{75.0F, 150.0F, 150.0F}));
        a.add(new Polyline(new float[]{0.0F, 125.0F}, new float[]{-150.0F, -150.0F}));
        a.add(new Polyline(new float[]{225.0F, 225.0F}, new float[]{25.0F, 150.0F}));
        a.add(new Polyline(new float[]{225.0F, 225.0F}, new float[]{-25.0F, -150.0F}));
        a.add(new Polyline(new float[]{325.0F, 525.0F}, new float[]{150.0F, 150.0F}));
        a.add(new Polyline(new float[]{325.0F, 425.0F}, new float[]{-150.0F, -150.0F}));
        a.add(new Polyline(new float[]{425.0F, 425.0F}, new float[]{0.0F, 150.0F}));

        a.add(new Junction(225.0F, 150.0F));
        a.add(new Junction(225.0F, -150.0F));
        a.add(new Junction(425.0F, 150.0F));

        a.add(new TextLabel("Vimin", 10.0F, -175.0F));
        a.add(new TextLabel("Vimax", 10.0F, -140.0F));
        a.add(new TextLabel("Vomin", 435.0F, 125.0F));
        a.add(new TextLabel("Vomax", 435.0F, 160.0F));
        a.add(new TextLabel("Imin", 35.0F, 125.0F));
        a.add(new TextLabel("Imax", 35.0F, 160.0F));
        a.add(new TextLabel("R1R2", 235.0F, 75.0F));
        a.add(new TextLabel("R3R4", 235.0F, -90.0F));
        a.add(new TextLabel("Gain", 150.0F, -225.0F));
        a.add(new TextLabel("Rin", 150.0F, -250.0F));

        return a;
    }

    private static ArrayList layoutDiffA() {

        ArrayList a = new ArrayList();

        // The parts of layoutDiffB with the sources swapped: the input drives R1 at y = 150 and
        // Vref feeds R3, matching diffVoutLow; Iref replaces the Rin label.
        a.add(new Component(275.0F, 50.0F, SchematicElement.OPAMP, "U1", 40.0F, -10.0F, 40.0F, -100.0F));

        a.add(new Component(150.0F, 150.0F, SchematicElement.RESISTOR, "R1", 0.0F, 20.0F, 0.0F, -35.0F));
        a.add(new Component(250.0F, 150.0F, SchematicElement.RESISTOR, "R2", 0.0F, 20.0F, 0.0F, -35.0F));
        a.add(new Component(150.0F, -150.0F, SchematicElement.RESISTOR, "R3", 0.0F, 20.0F, 0.0F, -35.0F));
        a.add(new Component(250.0F, -150.0F, SchematicElement.RESISTOR, "R4", 0.0F, 20.0F, 0.0F, -35.0F));

        a.add(new Component(25.0F, -200.0F, SchematicElement.VOLTAGE_SOURCE, "Vref", 10.0F, 20.0F, 10.0F, -35.0F));
        a.add(new Component(25.0F, -225.0F, SchematicElement.GROUND));
        a.add(new Component(425.0F, -150.0F, SchematicElement.GROUND));

        a.add(new Polyline(new float[]{0.0F, 125.0F}, new float[]{150.0F, 150.0F}));
        a.add(new Polyline(new float[]{25.0F, 25.0F, 125.0F}, new float[]{-175.0F, -150.0F, -150.0F}));
        a.add(new Polyline(new float[]{225.0F, 225.0F}, new float[]{25.0F, 150.0F}));
        a.add(new Polyline(new float[]{225.0F, 225.0F}, new float[]{-25.0F, -150.0F}));
        a.add(new Polyline(new float[]{325.0F, 525.0F}, new float[]{150.0F, 150.0F}));
        a.add(new Polyline(new float[]{325.0F, 425.0F}, new float[]{-150.0F, -150.0F}));
        a.add(new Polyline(new float[]{425.0F, 425.0F}, new float[]{0.0F, 150.0F}));

        a.add(new Junction(225.0F, 150.0F));
        a.add(new Junction(225.0F, -150.0F));
        a.add(new Junction(425.0F, 150.0F));

        a.add(new TextLabel("Vimin", 10.0F, 125.0F));
        a.add(new TextLabel("Vimax", 10.0F, 160.0F));
        a.add(new TextLabel("Vomin", 435.0F, 125.0F));
        a.add(new TextLabel("Vomax", 435.0F, 160.0F));
        a.add(new TextLabel("Imin", 50.0F, 75.0F));
        a.add(new TextLabel("Imax", 50.0F, 100.0F));
        a.add(new TextLabel("Iref", 35.0F, -140.0F));
        a.add(new TextLabel("R1R2", 235.0F, 75.0F));
        a.add(new TextLabel("R3R4", 235.0F, -90.0F));
        a.add(new TextLabel("Gain", 150.0F, -225.0F));

        return a;
    }

    /**
     * Each label is looked up through TheApp once, when the enum class is initialized, and
     * toString returns it, so the "Sch" prompt shows localized text.
     */
    private enum InputMode {
        Differential(R.string.MathRangeInSchDiff), Common(R.string.MathRangeInSchCommon);

        private final String label;

        InputMode(int id) {
            label = TheApp.getStringById(id);
        }

        @Override
        public final String toString() {
            return label;
        }
    }
}
