/*
 * Sizes the parts of a converter with a positive output Vo and a negative output NVo, built around
 * a switching regulator IC, and lays them out on a fixed schematic. The constructor registers the
 * input fields. calculate() looks up the chosen IC and reads the inputs. computeTable() then works
 * out the inductance, capacitor, resistor and frequency targets and calls computeResponse() to
 * snap them to standard series. findNode, getPrimaryItems and getSecondaryItems only format these
 * fields, so they give meaningful values only after calculate and computeTable have run in that
 * order. All of these methods share the inherited ConverterModel fields plus the six declared
 * here.
 */
package caldatia;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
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

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Adds six fields to the inherited model state. The last five start at -1 and stay there until
 * computeTable runs, so the display methods format -1 if they are called earlier.
 */
final class BuckDualConvTopology extends ConverterModel {
    /**
     * Fixed at 0.5 and never reassigned here. It is D1's forward voltage in the rows and in
     * computeNegativeVout.
     */
    private double forwardVoltage = 0.5;
    /**
     * Lower bound for the inductance, reached with the dImax-side factor at the highest input.
     * inductorB is the upper bound, and both are shown in the L label.
     */
    private double inductorA = -1;
    private double inductorB = -1;
    /**
     * Despite its name, this holds the raw Cdc capacitance target in farads. computeResponse snaps
     * it into capacitorRipple, and both appear in the Cdc row.
     */
    private double lowInductance = -1;
    /**
     * Set twice: first to the clamped midpoint in computeTable, then re-rounded and re-clamped in
     * computeResponse. The ripple and peak current use the first value.
     */
    private double inductance = -1;
    private double capacitorRipple = -1;

    BuckDualConvTopology(int mode) {
        super(ConverterTopology.BuckDualConv, mode);
        AbstractMap ctx = getContext();
        String[] partsA = RegulatorSpec.filterParts("buck_sw.txt", true, false, 0, 0, 0, 0, 0);
        String[] partsB = RegulatorSpec.filterParts("buck_zeta_sw.txt", true, false, 0, 0, 0, 0, 0);
        // Parts from buck_sw.txt come first, then those from buck_zeta_sw.txt. both[0] becomes the
        // default choice, so at least one part must exist across the two lists.
        String[] both = new String[partsA.length + partsB.length];
        System.arraycopy(partsA, 0, both, 0, partsA.length);
        System.arraycopy(partsB, 0, both, partsA.length, partsB.length);
        ctx.put("IC", new Message(5, R.string.PwrInIC, both[0], both));
        // Each numeric field gets a default and a range; for example, the input voltage defaults
        // to 12 V min and 18 V max, within 0.1 to 10000.
        ctx.put("Vinmin", new Message(3, R.string.PwrInVinMin, "12", 0.1, 10000.0));
        ctx.put("Vinmax", new Message(3, R.string.PwrInVinMax, "18", 0.1, 10000.0));
        ctx.put("Vout", new Message(3, R.string.PwrInVoutD, "5", 0.1, 10000.0));
        // Iout and Fsw default to localized text (max, auto) rather than a number. readIcInputs in
        // calculate is what turns these entries into values.
        ctx.put("Iout", new Message(3, R.string.PwrInIout, TheApp.getStringById(R.string.WzdInMax), 0.001, 100.0));
        ctx.put("Fsw", new Message(3, R.string.PwrConvInFswK, TheApp.getStringById(R.string.WzdInAuto), 10.0, 10000.0));
        // The ripple limits are entered as percentages from 1 to 100, with defaults of 6 and 33.
        ctx.put("dImin", new Message(3, R.string.PwrConvInDImin, "6", 1.0, 100.0));
        ctx.put("dImax", new Message(3, R.string.PwrConvInDImax, "33", 1.0, 100.0));
    }

    private double computeOutputRipple() {
        // This is a twelfth of the switching frequency in inductorDcr. The result is stored in
        // loadResistance, which is formatted as hertz.
        return inductorDcr / 12.0;
    }

    /**
     * Scales 1.3 times the rail current by the square root of (Vout + Vd) over the lowest input.
     * With 1.229 A, Vout 5 V, Vd 0.5 V and 12 V, this gives 1.598 × 0.677 ≈ 1.08 A before rounding
     * up to two significant digits.
     */
    private double computeCdcRipple() {
        return UnitFormatter.ceilSignificant(feedbackSlope * 1.3 * Math.sqrt((tuneVout + dampingFactor()) / targetVout), 2);
    }

    /**
     * Cdc must stand the highest input plus Vout plus the D2 drop, with 20 % margin. For 18 + 5 +
     * 0.5, that is 28.2 V before rounding.
     */
    private double computeCdcVoltage() {
        return UnitFormatter.ceilSignificant((tuneVout + outputCurrent + dampingFactor()) * 1.2, 2);
    }

    /**
     * Takes the larger of two input ripple terms of the form I·√(D(1−D)), with D = Vout/Vin. One
     * uses feedbackSlope at the highest input and the other uses vinNominal at the lowest. For 5 V
     * out, √(5·13)/18 ≈ 0.448 and √(5·7)/12 ≈ 0.493.
     */
    private double computeCinRipple() {
        double esr = feedbackSlope * Math.sqrt(tuneVout * (outputCurrent - tuneVout)) / outputCurrent;
        double cap = vinNominal * Math.sqrt(tuneVout * (targetVout - tuneVout)) / targetVout;
        // Example: the terms 1.229 × 0.448 ≈ 0.551 and 1.245 × 0.493 ≈ 0.614 give 0.614 × 2.6 ≈
        // 1.60 A. If Vout exceeds an input, the square root is NaN, and Math.max passes the NaN
        // through.
        return UnitFormatter.ceilSignificant(Math.max(esr, cap) * 2.6, 2);
    }

    /**
     * Reactance 1/(2πfC) of the snapped Cin at the switching frequency held in inductorDcr. For
     * example, 500 kHz and 10 µF give about 0.032 Ω.
     */
    private double computeCinEsr() {
        return 1 / (inductorDcr * 2 * Math.PI * rFromTuning);
    }

    /**
     * Static and stateless: it builds a new list of parts, wires, junctions and labels at fixed
     * grid coordinates on each call. The string ids are the ids that findNode and getPrimaryItems
     * use.
     */
    static ArrayList buildSchematic() {
        ArrayList r = new ArrayList();
        r.add(new Component(200, 50, SchematicElement.IC, "U1", 50, 160, 150, -100));
        r.add(new Component(150, 175, SchematicElement.RESISTOR_VERTICAL, "Ren1", -70, -25, -20, -50, 1));
        r.add(new Component(150, 75, SchematicElement.RESISTOR_VERTICAL, "Ren2", -70, -25, -20, -50, 1));
        r.add(new Component(550, 175, SchematicElement.RESISTOR_VERTICAL, "Rfb1", 20, -25, 20, -50));
        r.add(new Component(550, 75, SchematicElement.RESISTOR_VERTICAL, "Rfb2", 20, -25, 20, -50));
        r.add(new Component(450, 75, SchematicElement.RESISTOR_VERTICAL, "Rt", 20, -25, 20, -50));
        r.add(new Component(50, 275, SchematicElement.CAPACITOR_VERTICAL, "Cin", -40, 0, 10, 0, new Component.ComponentLabel[]{new Component.ComponentLabel(TheApp.getStringById(R.string.ICVoltRating), 10, -40), new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10, -60)}));
        r.add(new Component(375, 350, SchematicElement.CAPACITOR_VERTICAL, "Cdc", -60, 0, -10, -40, 1, new Component.ComponentLabel[]{new Component.ComponentLabel(TheApp.getStringById(R.string.ICVoltRating), -10, -60, 1), new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), -10, -80, 1)}));
        // Two parts share the id Cout. This lower one sits on the NVo rail (label at y 530), and
        // the one below it sits on the Vo rail (label at y 330).
        r.add(new Component(675, 475, SchematicElement.CAPACITOR_VERTICAL, "Cout", -55, 0, 10, 0, new Component.ComponentLabel[]{new Component.ComponentLabel(TheApp.getStringById(R.string.ICVoltRating), 25, -20), new Component.ComponentLabel(TheApp.getStringById(R.string.ICEsr), 10, -40), new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10, -60)}));
        r.add(new Component(675, 275, SchematicElement.CAPACITOR_VERTICAL, "Cout", -55, 0, 10, 0, new Component.ComponentLabel[]{new Component.ComponentLabel(TheApp.getStringById(R.string.ICVoltRating), 25, -20), new Component.ComponentLabel(TheApp.getStringById(R.string.ICEsr), 10, -40), new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10, -60)}));
        r.add(new Component(450, 325, SchematicElement.INDUCTOR_SHORT_UP, "L1", 25, 70, 25, -25));
        r.add(new Component(450, 450, SchematicElement.DIODE_VERTICAL, "D1", 20, 10, 20, -10, new Component.ComponentLabel[]{new Component.ComponentLabel(TheApp.getStringById(R.string.ICVfrw), 60, 10)}));
        r.add(new Component(450, 275, SchematicElement.DIODE_VERTICAL, "D2", 20, -40, 105, -40, new Component.ComponentLabel[]{new Component.ComponentLabel(TheApp.getStringById(R.string.ICVfrw), 105, -60)}));
        r.add(new Component(50, 225, SchematicElement.GROUND));
        r.add(new Component(300, 0, SchematicElement.GROUND));
        r.add(new Component(450, 225, SchematicElement.GROUND));
        r.add(new Component(675, 425, SchematicElement.GROUND));
        r.add(new Component(675, 225, SchematicElement.GROUND));
        r.add(new Polyline(new float[]{0, 225, 225}, new float[]{300, 300, 250}));
        r.add(new Polyline(new float[]{550, 550, 775}, new float[]{200, 300, 300}));
        r.add(new Polyline(new float[]{450, 450, 775}, new float[]{475, 500, 500}));
        r.add(new Polyline(new float[]{550, 550, 675}, new float[]{400, 425, 425}));
        r.add(new Polyline(new float[]{150, 150}, new float[]{200, 300}));
        r.add(new Polyline(new float[]{375, 375, 450}, new float[]{250, 300, 300}));
        r.add(new Polyline(new float[]{375, 375, 450}, new float[]{375, 400, 400}));
        r.add(new Polyline(new float[]{450, 500, 500, 550}, new float[]{150, 150, 100, 100}));
        r.add(new Polyline(new float[]{150, 550}, new float[]{0, 0}));
        r.add(new Junction(50, 300));
        r.add(new Junction(150, 300));
        r.add(new Junction(150, 100));
        r.add(new Junction(375, 300));
        r.add(new Junction(450, 400));
        r.add(new Junction(450, 300));
        r.add(new Junction(550, 300));
        r.add(new Junction(550, 100));
        r.add(new Junction(675, 500));
        r.add(new Junction(675, 425));
        r.add(new Junction(675, 300));
        r.add(new Junction(300, 0));
        r.add(new Junction(450, 0));
        // The label ids match the kind −49 rows built in getPrimaryItems. Io appears once per
        // rail.
        r.add(new TextLabel("Vi", 10, 310));
        r.add(new TextLabel("Vo", 675, 330));
        r.add(new TextLabel("NVo", 675, 530));
        r.add(new TextLabel("Io", 675, 510));
        r.add(new TextLabel("Io", 675, 310));
        r.add(new TextLabel("Ien", 130, 100, 9));
        r.add(new TextLabel("Ifb", 570, 100, 8));
        r.add(new TextLabel("Ven", 100, -75));
        r.add(new TextLabel("Fsw", 350, -75));
        r.add(new TextLabel("L", 100, -100));
        r.add(new TextLabel("Ip", 100, -125));
        r.add(new TextLabel("Ir", 350, -125));
        r.add(new TextLabel("Zc", 775, -75, 1));
        r.add(new TextLabel("Vu", 775, -100, 1));
        return r;
    }

    /**
     * Cout ripple rating is 1.3 times the per-rail current; 1.229 A gives 1.598 A before rounding.
     */
    private double computeCoutRipple() {
        return UnitFormatter.ceilSignificant(feedbackSlope * 1.3, 2);
    }

    private double computeCoutEsr() {
        // Same reactance form as computeCinEsr, using the snapped tuneVoutHigh; 684 kHz and
        // 0.9818 µF give about 0.237 Ω.
        return 1 / (inductorDcr * 2 * Math.PI * tuneVoutHigh);
    }

    /**
     * The diode carries the current during the off fraction at the highest input. 1.598 A × (1 −
     * 0.302) ≈ 1.115 A before rounding.
     */
    private double computeD1Current() {
        return UnitFormatter.ceilSignificant(feedbackSlope * 1.3 * (1 - computeDuty(outputCurrent)), 2);
    }

    /**
     * The diode reverse rating is the highest input plus 20 %, so 18 V gives 21.6 V.
     */
    private double computeReverseVoltage() {
        return UnitFormatter.ceilSignificant(outputCurrent * 1.2, 2);
    }

    /**
     * Duty cycle with the diode drop (the D2 forward voltage in the rows) and the switch loss.
     * With Vout 5 V, drop 0.5 V and loss 0.3 V: 5.5/12.2 ≈ 0.451 at 12 V and 5.5/18.2 ≈ 0.302 at
     * 18 V.
     */
    private double computeDuty(double vin) {
        double damping = dampingFactor();
        return (damping + tuneVout) / (vin - params.switchLoss + damping);
    }

    /**
     * The negative rail is the positive output minus both diode drops, so 0.5 − 0.5 − 5 gives −5
     * V.
     */
    private double computeNegativeVout() {
        return forwardVoltage - dampingFactor() - vinAtLoad();
    }

    @Override
    public final ComponentValue findNode(String id, boolean showResult) {
        switch (id) {
            case "U1":
                return new ComponentValue(this, id, 47, this.params.partNumber, icNotes);
            case "Cin":
                // gainScale is the raw Cin target from computeTable; rFromTuning is its snapped
                // value. The resistor cases pair in the same way (rOffset with dutyCurrent, rOut
                // with rSpan, and so on).
                return new ComponentValue(this, id, 4, this.gainScale, this.rFromTuning);
            case "Cout":
                return new ComponentValue(this, id, 4, this.rEsrCap, this.tuneVoutHigh);
            case "L1":
                return new ComponentValue(this, id, 7, this.inductance, this.inductance);
            case "Ren1":
                return new ComponentValue(this, id, 1, this.rOffset, this.dutyCurrent);
            case "Ren2":
                return new ComponentValue(this, id, 1, this.rLoadSetting, this.loadRes);
            case "Rfb1":
                return new ComponentValue(this, id, 1, this.rsMax, this.tuneVoutLow);
            case "Rfb2":
                return new ComponentValue(this, id, 1, this.exponentV, this.tuneVoutTarget);
            case "Rt":
                return new ComponentValue(this, id, 1, this.rOut, this.rSpan);
            case "D1":
                // Diodes pass the same forward voltage twice, since nothing is snapped for them.
                return new ComponentValue(this, id, -11, this.forwardVoltage, this.forwardVoltage);
            case "D2":
                return new ComponentValue(this, id, -11, this.params.vd, this.params.vd);
            case "Vu":
            case "Zc":
                // Vu and Zc share one row keyed by their own id, with the frequency held in
                // loadResistance.
                return new ComponentValue(this, id, TheApp.getStringById(R.string.PwrLblFc), -18, this.loadResistance, this.loadResistance);
            default:
                return null;
        }
    }

    @Override
    public final ArrayList getPrimaryItems(boolean showResult) {
        ArrayList r = new ArrayList();
        // The Cin voltage rating is the highest input plus 20 %, the same figure as
        // computeReverseVoltage.
        r.add((new ComponentValue(this, "Cin", 5, this.gainScale, this.rFromTuning)).addRow(TheApp.getStringById(R.string.ICVoltRating), UnitFormatter.formatVolts(UnitFormatter.ceilSignificant(this.outputCurrent * 1.2, 2))).addRow(TheApp.getStringById(R.string.ICRippleCurrent), UnitFormatter.formatAmps(computeCinRipple())).addRow(TheApp.getStringById(R.string.ICEsr), UnitFormatter.formatResistance(computeCinEsr())));
        // The Cout voltage rating is Vout plus 20 %; the ESR shown is the snapped capacitor's
        // reactance, not a measured ESR.
        r.add((new ComponentValue(this, "Cout", 5, this.rEsrCap, this.tuneVoutHigh)).addRow(TheApp.getStringById(R.string.ICVoltRating), UnitFormatter.formatVolts(UnitFormatter.ceilSignificant(this.tuneVout * 1.2, 2))).addRow(TheApp.getStringById(R.string.ICRippleCurrent), UnitFormatter.formatAmps(computeCoutRipple())).addRow(TheApp.getStringById(R.string.ICEsr), UnitFormatter.formatResistance(computeCoutEsr())));
        r.add((new ComponentValue(this, "Cdc", 5, this.lowInductance, this.capacitorRipple)).addRow(TheApp.getStringById(R.string.ICVoltRating), UnitFormatter.formatVolts(computeCdcVoltage())).addRow(TheApp.getStringById(R.string.ICRippleCurrent), UnitFormatter.formatAmps(computeCdcRipple())));
        // The inductor current rating shown is feedbackOffset, the peak from computeTable.
        r.add((new ComponentValue(this, "L1", 7, this.inductance, this.inductance)).addRow(TheApp.getStringById(R.string.ICImax), UnitFormatter.formatAmps(this.feedbackOffset)));
        r.add(new ComponentValue(this, "Ren1", 1, this.rOffset, this.dutyCurrent));
        r.add(new ComponentValue(this, "Ren2", 1, this.rLoadSetting, this.loadRes));
        r.add(new ComponentValue(this, "Rfb1", 1, this.rsMax, this.tuneVoutLow));
        r.add(new ComponentValue(this, "Rfb2", 1, this.exponentV, this.tuneVoutTarget));
        r.add(new ComponentValue(this, "Rt", 1, this.rOut, this.rSpan));
        String iAvg = UnitFormatter.formatAmps(computeD1Current());
        String vRev = UnitFormatter.formatVolts(computeReverseVoltage());
        // D1 and D2 share one reverse-voltage/average-current string, so both diodes get the same
        // ratings.
        String param = vRev + "/" + iAvg;
        r.add((new ComponentValue(this, "D1", 43, param)).addRow(TheApp.getStringById(R.string.ICVfrw), UnitFormatter.formatVolts(this.forwardVoltage)).addRow(TheApp.getStringById(R.string.ICVrev), vRev).addRow(TheApp.getStringById(R.string.ICIavg), iAvg).addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(this.feedbackOffset)));
        // D2 reports dampingFactor() as its forward voltage and has no peak current row.
        r.add((new ComponentValue(this, "D2", 43, param)).addRow(TheApp.getStringById(R.string.ICVfrw), UnitFormatter.formatVolts(dampingFactor())).addRow(TheApp.getStringById(R.string.ICVrev), vRev).addRow(TheApp.getStringById(R.string.ICIavg), iAvg));
        r.add(new ComponentValue(this, "U1", 47, this.params.partNumber, icNotes));
        // Shows the input range from the lowest (targetVout) to the highest (outputCurrent) input.
        r.add(new ComponentValue(this, "Vi", -49, UnitFormatter.formatVolts(this.targetVout) + "…" + UnitFormatter.formatVolts(this.outputCurrent)));
        r.add(new ComponentValue(this, "Vo", -49, UnitFormatter.formatSignedVolts(vinAtLoad())));
        r.add(new ComponentValue(this, "NVo", -49, UnitFormatter.formatSignedVolts(computeNegativeVout())));
        r.add(new ComponentValue(this, "Ien", -49, UnitFormatter.formatAmps(inputCurrentRatio())));
        r.add(new ComponentValue(this, "Ifb", -49, UnitFormatter.formatAmps(tolerance())));
        String format = TheApp.formatString(R.string.PwrConvSchVen2, UnitFormatter.formatVolts(scaledRatioB()), UnitFormatter.formatVolts(scaledSpanRatio()));
        r.add(new ComponentValue(this, "Ven", -49, format));
        String format1 = TheApp.formatString(R.string.PwrConvSchF1, UnitFormatter.formatHertz(this.inductorDcr));
        r.add(new ComponentValue(this, "Fsw", -49, format1));
        String format2 = TheApp.formatString(R.string.PwrConvSchL2, UnitFormatter.formatHenrys(this.inductorA), UnitFormatter.formatHenrys(this.inductorB));
        r.add(new ComponentValue(this, "L", -49, format2));
        // Despite its name, effectiveVin() is formatted as a current here. It is reused below for
        // the Vu ripple figure.
        double outputCurrentLocal = effectiveVin();
        String format3 = UnitFormatter.formatAmps(outputCurrentLocal);
        r.add(new ComponentValue(this, "Io", -49, format3));
        String format4 = TheApp.formatString(R.string.PwrConvSchLcurr1, UnitFormatter.formatAmps(this.feedbackOffset));
        r.add(new ComponentValue(this, "Ip", -49, format4));
        String format5 = TheApp.formatString(R.string.PwrConvSchIripple1, UnitFormatter.formatAmps(this.capEsr));
        r.add(new ComponentValue(this, "Ir", -49, format5));
        double resistance = this.loadResistance;
        String format6 = UnitFormatter.formatHertz(resistance);
        double res = computeCoutEsr();
        // loadResistance is passed here as the frequency, since it is formatted with formatHertz,
        // together with the snapped tuneVoutHigh and its reactance.
        double imp = ConverterModel.impedanceMagnitude(resistance, tuneVoutHigh, res);
        String format7 = String.format("%s @ %s", UnitFormatter.formatOhms(imp), format6);
        r.add(new ComponentValue(this, "Zc", -49, format7));
        // capacitorRmsCurrent takes the same frequency, capacitance and reactance as Zc plus the
        // load current, and its result is formatted as volts in the Vu text.
        double rms = ConverterModel.capacitorRmsCurrent(resistance, outputCurrentLocal, tuneVoutHigh, res);
        String format8 = TheApp.formatString(R.string.PwrConvSchVu3, UnitFormatter.formatVolts(rms), UnitFormatter.formatAmps(outputCurrentLocal), format6);
        r.add(new ComponentValue(this, "Vu", -49, format8));
        return r;
    }

    @Override
    public final float[][] getCurve() {
        return new float[][]{{1}, {1, 1}, {1, 1}, {1}, {1, 1}};
    }

    @Override
    public final ArrayList getSecondaryItems(boolean showResult) {
        ArrayList r = new ArrayList();
        String title = TheApp.getStringById(R.string.PwrConvMode);
        // The mode row always reads CCM; nothing here checks the load against the boundary.
        String value = TheApp.getStringById(R.string.PwrConvCCM);
        r.add(new InfoRow(title, value));
        double eff = this.params.efficiency;
        // Falls back to 87 % when efficiency is zero, negative or NaN. The negated comparison is
        // what catches NaN.
        if (!(eff > 0)) eff = 0.87;
        title = TheApp.getStringById(R.string.PwrConvEfficiency);
        value = UnitFormatter.formatPercent(eff * 100);
        r.add(new InfoRow(title, value));
        title = TheApp.getStringById(R.string.PwrConvFsw);
        value = UnitFormatter.formatHertz(this.inductorDcr);
        r.add(new InfoRow(title, value));
        title = TheApp.getStringById(R.string.PwrConvDuty);
        // The first duty is at the highest input and the second at the lowest, so about 0.30 and
        // 0.45 in the running example.
        value = TheApp.formatString(R.string.PwrConvDutyParam2, UnitFormatter.formatNumber(computeDuty(this.outputCurrent)), UnitFormatter.formatNumber(computeDuty(this.targetVout)));
        r.add(new InfoRow(title, value));
        double vout = vinAtLoad();
        title = TheApp.getStringById(R.string.PwrVout);
        String vstr = UnitFormatter.formatVolts(vout);
        // Percent deviation of the achieved output from the target: 5.05 V against 5 V gives 1 %.
        double d = (vout - this.tuneVout) / this.tuneVout * 100;
        value = TheApp.formatString(R.string.SchVal2, vstr, UnitFormatter.formatPercent(d));
        r.add(new InfoRow(title, value));
        double outputCurrentLocal = effectiveVin();
        title = TheApp.getStringById(R.string.PwrIout);
        value = UnitFormatter.formatAmps(outputCurrentLocal);
        r.add(new InfoRow(title, value));
        // Shown only for a positive boundary resistance. With 0.8 A ripple, R = 5/(0.8/4) = 25 Ω
        // and the current is 0.2 A.
        if (this.slopeNegative > 0) {
            title = TheApp.getStringById(R.string.PwrConvMinLoad);
            value = UnitFormatter.formatResistance(this.slopeNegative) + " / " + UnitFormatter.formatAmps(this.tuneVout / this.slopeNegative);
            r.add(new InfoRow(title, value));
        }
        title = TheApp.getStringById(R.string.PwrConvILpeak);
        value = UnitFormatter.formatAmps(this.feedbackOffset);
        r.add(new InfoRow(title, value));
        title = TheApp.getStringById(R.string.PwrConvILrating);
        // The inductor saturation rating is 30 % above the peak current.
        value = UnitFormatter.formatAmps(this.feedbackOffset * 1.3);
        r.add(new InfoRow(title, value));
        title = TheApp.getStringById(R.string.PwrConvIripple);
        value = UnitFormatter.formatAmps(this.capEsr);
        r.add(new InfoRow(title, value));
        // Estimates the temperature rise only when the part lists a positive thermal resistance.
        // It uses eff after the 87 % fallback.
        if (this.params.thermalR > 0) {
            double pOut = outputCurrentLocal * this.tuneVout;
            // Total loss from output power and efficiency: 2 A at 5 V with 0.87 gives 10 ×
            // 0.13/0.87 ≈ 1.49 W.
            double pTotal = pOut * (1 - eff) / eff;
            double duty = computeDuty(this.targetVout);
            double pInd = (dampingFactor() + 0.5) * outputCurrentLocal * (1 - duty);
            double pSw = 0.04 * pTotal;
            // The rise is thermal resistance times the loss left after the diode-drop term and 4 %
            // switching share. For example, 1.49 − 1.10 − 0.06 ≈ 0.34 W at 40 °C/W gives 13.4 °C;
            // any result below 5 °C is floored at 5.
            double tRise = Math.max(5, this.params.thermalR * (pTotal - pInd - pSw));
            title = TheApp.getStringById(R.string.PwrConvSelfHeating);
            value = UnitFormatter.formatCelsius(tRise);
            r.add(new InfoRow(title, value));
        }
        return r;
    }

    @Override
    public final ArrayList getDisplayItems(boolean showResult) {
        return buildSchematic();
    }

    @Override
    public final void computeTable(double[] trace, double[] r2, double[] r3) {
        // Design targets from the inputs. computeResponse must run after these because it snaps
        // these raw values, and it replaces inductance with its snapped value.
        solveStage(trace);
        solveTuningResistors(trace);
        updateOutputRes(trace);
        // The frequency follows the snapped Rt.
        inductorDcr = solveRtop(rSpan);
        double f = inductorDcr;
        // The ripple current reference is the switch limit, or twice the Iout entry (both rails)
        // when that is lower.
        double iRef = vinOverride > 0 ? Math.min(params.iSwitch, 2 * vinOverride) : params.iSwitch;
        // Volt-seconds (Vin − loss − Vout)·D/f per unit inductance, largest at the highest input.
        double vsHigh = (outputCurrent - params.switchLoss - tuneVout) * computeDuty(outputCurrent) / f;
        double vsLow = (targetVout - params.switchLoss - tuneVout) * computeDuty(targetVout) / f;
        // dImax at the highest input gives the lowest inductance, dImin at the lowest the highest.
        inductorA = vsHigh / (efficiencyGuess * iRef);
        // With 0.06 as the factor: 6.04e-6/0.18 ≈ 33.6 µH. Taking the max keeps B at or above A,
        // so the clamp below never inverts.
        inductorB = Math.max(inductorA, vsLow / (rippleLimit * iRef));
        // The midpoint (about 20.7 µH here) is rounded to the r3 series, then capped at B and
        // floored at A.
        inductance = Math.max(Math.min(Solver.roundToSeries((inductorA + inductorB) * 0.5, r3), inductorB), inductorA);
        // Ripple at the highest input; each rail gets half the current left under the switch
        // limit, scaled by efficiency.
        capEsr = vsHigh / inductance;
        double eff = params.efficiency > 0 ? params.efficiency : 0.87;
        // 0.87 × (3 − 0.175)/2 ≈ 1.23 A per rail at the highest input; vinNominal is the same
        // figure using the lowest-input ripple.
        feedbackSlope = eff * (params.iSwitch - capEsr / 2) / 2;
        vinNominal = eff * (params.iSwitch - vsLow / inductance / 2) / 2;
        // The current limit plus the rise during the off-time delay at the highest input.
        feedbackOffset = params.iSwitch + (outputCurrent - tuneVout) * params.offTime / inductance;
        // Each rail's share of the ripple boundary current, ripple/4.
        slopeNegative = tuneVout / (capEsr / 4);
        // Cin for 1 % input ripple at the lowest input, Cout for 1 % output ripple, and Cdc
        // carrying the negative rail through the on time with 20 % of Vout ripple.
        double d = computeDuty(targetVout);
        // 1 A load, D 0.451, 12 V, 500 kHz: 2 × 0.451 × 0.549/(5e5 × 0.12) ≈ 8.3 µF.
        gainScale = 2 * effectiveVin() * d * (1 - d) / (f * 0.01 * targetVout);
        // 0.35 A ripple and 5 V: 0.35/(8 × 5e5 × 0.05) ≈ 1.75 µF.
        rEsrCap = capEsr / (8 * f * 0.01 * tuneVout);
        // 1 A and D 0.451 at 5 V: 0.451/(5e5 × 1) ≈ 0.90 µF.
        lowInductance = effectiveVin() * d / (f * 0.2 * tuneVout);
        computeResponse(trace, r2, r3);
        // Reads only inductorDcr, the snapped frequency set above.
        loadResistance = computeOutputRipple();
    }

    @Override
    public final void computeResponse(double[] trace, double[] r2, double[] r3) {
        // Resistor targets snap to the series in trace, the inductance to r3; the capacitors
        // below snap to r2.
        rSpan = Solver.roundToSeries(rOut, trace);
        dutyCurrent = Solver.roundToSeries(rOffset, trace);
        loadRes = Solver.roundToSeries(rLoadSetting, trace);
        tuneVoutLow = Solver.roundToSeries(rsMax, trace);
        tuneVoutTarget = Solver.roundToSeries(exponentV, trace);
        // Standard inductance kept within [inductorA, inductorB]
        inductance = Math.min(Solver.roundToSeries(inductance, r3), inductorB);
        inductance = Math.max(inductance, inductorA);
        // Cin, Cout and Cdc targets snap to the r2 series; Cdc's snapped value lands in
        // capacitorRipple.
        rFromTuning = Solver.roundToSeries(gainScale, r2);
        tuneVoutHigh = Solver.roundToSeries(rEsrCap, r2);
        capacitorRipple = Solver.roundToSeries(lowInductance, r2);
    }

    @Override
    public final void calculate(DataMap input) throws AnalysisException {
        String icSpec = (String) input.getObject("IC");
        // Matches on the first word of the selected entry, searching buck_sw.txt before
        // buck_zeta_sw.txt, the same order as the constructor's combined list.
        params = RegulatorSpec.findPart("buck_sw.txt", RegulatorSpec.firstWord(icSpec));
        if (params == null) {
            params = RegulatorSpec.findPart("buck_zeta_sw.txt", RegulatorSpec.firstWord(icSpec));
        }
        // An IC found in neither list stops the analysis with a message naming the entry.
        if (params == null) throw new AnalysisException(TheApp.formatString(R.string.PwrExUnknownIc1, icSpec));

        // Passes computeDuty as a callback, so the duty formula above (with its diode drop and
        // switch loss) is applied during input reading.
        readIcInputs(input, this::computeDuty);

        parseIcNotes(params.specString);
    }
}
