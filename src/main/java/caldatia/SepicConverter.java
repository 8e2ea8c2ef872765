/*
 * Sizes a single-output SEPIC around a part from the boost_caldatia_sw.txt list and reports the
 * result as schematic values and info rows. calculate looks the part up and reads the inputs,
 * computeTable then derives the duty cycles, switching frequency, inductor and capacitor ranges
 * and ripple, calling computeResponse to round them to the given series. findNode, getPrimaryItems
 * and getSecondaryItems only read what those two left in the shared fields, so they give -1 or
 * zero values until both have run in that order. getDisplayItems draws the circuit, with a
 * coupling label when the inductors are coupled.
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
 * Single-output SEPIC converter on a switching regulator IC: L1 from the input to the switch,
 * the coupling capacitor Cdc from the switch node to L2 and D1, and Cout at the output. The
 * dual-output variant is SepicDualConverter.
 */
final class SepicConverter extends ConverterModel {
    /**
     * The -1 values stay until computeTable replaces them.
     */
    private boolean coupled = true;
    /**
     * This class never assigns couplingCoeff, so 0.99 is the k used for every coupled leakage,
     * ripple and info-row value.
     */
    private double couplingCoeff = 0.99;
    /**
     * computeTable overwrites this with dampingFactor() before the first dutyCycle call, so 0.5
     * only holds before sizing.
     */
    private double diodeVf = 0.5;
    private double l1Min = -1, l1Max = -1, l1Inductance = -1;
    private double l2Inductance = -1;
    private double cdcMin = -1, cdcCapacitance = -1;
    /**
     * The off-state switch voltage, Vinmax + Vout + Vd; it stays 0 until computeTable, so the
     * switch-voltage caution in getSecondaryItems cannot fire before sizing.
     */
    private double switchVoltage = 0;

    SepicConverter(int n) {
        super(ConverterTopology.CaldatiaConv, n);
        // Each entry is keyed by the name calculate and readIcInputs read back; the numeric inputs
        // carry their allowed range, such as 0.1 to 10000 V for the voltages.
        AbstractMap map = getContext();
        // icNames[0] is the default, so an empty part list throws here.
        String[] icNames = RegulatorSpec.filterParts("boost_caldatia_sw.txt", true, false, 0, 0, 0, 0, 0);
        map.put("IC", new Message(5, R.string.PwrInIC, icNames[0], icNames));
        // The coupling choice defaults to Coupled; calculate compares the stored value by identity
        // with CouplingMode.Uncoupled.
        map.put("L", new Message(5, R.string.PwrConvInCaldatiaL, CouplingMode.Coupled, CouplingMode.values()));
        map.put("Vinmin", new Message(3, R.string.PwrInVinMin, "8", 0.1, 10000.0));
        map.put("Vinmax", new Message(3, R.string.PwrInVinMax, "10", 0.1, 10000.0));
        map.put("Vout", new Message(3, R.string.PwrInVout, "5", 0.1, 10000.0));
        // Iout and Fsw start as the localized "max" and "auto" strings rather than numbers, so the
        // reader of these inputs must accept that text.
        map.put("Iout", new Message(3, R.string.PwrInIout, TheApp.getStringById(R.string.WzdInMax), 0.001, 100.0));
        map.put("Fsw", new Message(3, R.string.PwrConvInFswK, TheApp.getStringById(R.string.WzdInAuto), 10.0, 10000.0));
        map.put("dImin", new Message(3, R.string.PwrConvInDImin, "6", 1.0, 100.0));
        map.put("dImax", new Message(3, R.string.PwrConvInDImax, "33", 1.0, 100.0));
    }

    /**
     * Schematic with separate inductors L1 and L2. The names match findNode and getPrimaryItems.
     */
    static ArrayList buildUncoupledSchematic() {
        // A new list is built on every call, so callers such as getDisplayItems can append to it
        // without changing later results.
        ArrayList items = new ArrayList();
        items.add(new Component(200, 50, SchematicElement.IC, "U1", 50, 160, 150, -100));
        items.add(new Component(150, 175, SchematicElement.RESISTOR_VERTICAL, "Ren1", -70, -25, -20, -50, 1));
        items.add(new Component(150, 75, SchematicElement.RESISTOR_VERTICAL, "Ren2", -70, -25, -20, -50, 1));
        items.add(new Component(600, 175, SchematicElement.RESISTOR_VERTICAL, "Rfb1", 20, -25, 20, -50));
        items.add(new Component(600, 75, SchematicElement.RESISTOR_VERTICAL, "Rfb2", 20, -25, 20, -50));
        items.add(new Component(450, 75, SchematicElement.RESISTOR_VERTICAL, "Rt", 20, -25, 20, -50));
        items.add(new Component(50, 275, SchematicElement.CAPACITOR_VERTICAL, "Cin", -40, 0, 10, 0));
        items.add(new Component(400, 300, SchematicElement.CAPACITOR, "Cdc", -10, 30, -10, -45));
        items.add(new Component(650, 275, SchematicElement.CAPACITOR_VERTICAL, "Cout", 10, 0, 10, -40));
        items.add(new Component(250, 300, SchematicElement.INDUCTOR, "L1", 0, 30, 30, 30));
        items.add(new Component(500, 275, SchematicElement.INDUCTOR_VERTICAL, "L2", -30, -100, 0, -100));
        items.add(new Component(550, 300, SchematicElement.DIODE, "D1", 0, -40, 10, 45, 2));
        items.add(new Component(50, 225, SchematicElement.GROUND));
        items.add(new Component(300, 0, SchematicElement.GROUND));
        items.add(new Component(500, 150, SchematicElement.GROUND));
        items.add(new Component(650, 225, SchematicElement.GROUND));
        // Each Polyline takes the x coordinates then the y coordinates of its vertices, so this
        // wire runs from (0, 300) to (225, 300) and up to (225, 250).
        items.add(new Polyline(new float[] {0, 225, 225}, new float[] {300, 300, 250}));
        items.add(new Polyline(new float[] {600, 600, 750}, new float[] {200, 300, 300}));
        items.add(new Polyline(new float[] {450, 525}, new float[] {300, 300}));
        items.add(new Polyline(new float[] {150, 150}, new float[] {200, 300}));
        items.add(new Polyline(new float[] {375, 375}, new float[] {250, 300}));
        items.add(new Polyline(new float[] {450, 475, 475, 600}, new float[] {150, 150, 100, 100}));
        items.add(new Polyline(new float[] {150, 600}, new float[] {0, 0}));
        items.add(new Junction(50, 300));
        items.add(new Junction(150, 300));
        items.add(new Junction(150, 100));
        items.add(new Junction(375, 300));
        items.add(new Junction(500, 300));
        items.add(new Junction(600, 300));
        items.add(new Junction(650, 300));
        items.add(new Junction(600, 100));
        items.add(new Junction(300, 0));
        items.add(new Junction(450, 0));
        // These label names are the keys findNode and getPrimaryItems answer, so renaming one here
        // needs the same change there.
        items.add(new TextLabel("Vi", 10, 310));
        items.add(new TextLabel("Vo", 650, 330));
        items.add(new TextLabel("Io", 650, 310));
        items.add(new TextLabel("Ien", 130, 100, 9));
        items.add(new TextLabel("Ifb", 620, 100, 8));
        items.add(new TextLabel("Ven", 100, -75));
        items.add(new TextLabel("Fsw", 350, -75));
        items.add(new TextLabel("Ip", 100, -125));
        items.add(new TextLabel("Ir", 350, -125));
        items.add(new TextLabel("Vu", 750, -25, 1));
        return items;
    }

    /**
     * D = (Vo + Vd) / (Vin − Vsw + Vo + Vd), with the part's switch drop Vsw. With Vo = 5 V, Vd =
     * 0.5 V, Vin = 8 V and Vsw = 0.42 V this is 5.5 / 13.08 ≈ 0.42.
     */
    private double dutyCycle(double vin) {
        // Uses diodeVf and params.switchLoss, so params must be set by calculate and diodeVf by
        // computeTable before this gives a sizing result.
        double e = tuneVout + diodeVf;
        return e / (vin - params.switchLoss + e);
    }

    /**
     * Cdc resonates with L1 + L2 (uncoupled) or with the leakage 2·L1·(1 − k) (coupled); above
     * this frequency the loop must not cross.
     */
    private double resonanceFrequency() {
        // With a coupling of 1 the leakage is zero and the method returns Double.MAX_VALUE, which
        // leaves the crossover limit to the other terms.
        double l = coupled ? 2 * l1Inductance * (1 - couplingCoeff) : l1Inductance + l2Inductance;
        return l > 0 ? 1 / (Math.sqrt(cdcCapacitance * l) * 2 * Math.PI) : Double.MAX_VALUE;
    }

    /**
     * Right-half-plane zero at Vinmin: (1 − D)²·Vo / (2π·D·L·Io), with L = L1 (uncoupled) or
     * L1/2 (coupled, both windings carry the ripple).
     */
    private double rhpZeroFrequency() {
        // targetVout is the value passed as the lowest input voltage here, giving the largest duty
        // cycle and so the lowest zero; effectiveVin() supplies the output current.
        double d = dutyCycle(targetVout);
        double l = coupled ? l1Inductance / 2 : l1Inductance;
        return (1 - d) * (1 - d) * tuneVout / (2 * Math.PI * d * l * effectiveVin());
    }

    private double coutEsr() {
        // The reactance 1 / (2π·f·C) of the chosen Cout at the switching frequency held in
        // inductorDcr; for 100 kHz and 47 µF that is about 34 mΩ.
        return 1 / (inductorDcr * 2 * Math.PI * tuneVoutHigh);
    }

    @Override
    public final ComponentValue findNode(String name, boolean flag) {
        // Unknown names, including the plain text labels, give null; "Vu" and "Zc" both report the
        // crossover frequency held in loadResistance.
        switch (name) {
            case "Cin": return new ComponentValue(this, name, 4, gainScale, rFromTuning);
            case "Cout": return new ComponentValue(this, name, 4, rEsrCap, tuneVoutHigh);
            case "Cdc": return new ComponentValue(this, name, 4, cdcMin, cdcCapacitance);
            case "L1": return new ComponentValue(this, name, 7, l1Inductance, l1Inductance);
            case "L2": return new ComponentValue(this, name, 7, l2Inductance, l2Inductance);
            case "U1": return new ComponentValue(this, name, 47, params.partNumber, icNotes);
            case "Ren1": return new ComponentValue(this, name, 1, rOffset, dutyCurrent);
            case "Ren2": return new ComponentValue(this, name, 1, rLoadSetting, loadRes);
            case "Rfb1": return new ComponentValue(this, name, 1, rsMax, tuneVoutLow);
            case "Rfb2": return new ComponentValue(this, name, 1, exponentV, tuneVoutTarget);
            case "Rt": return new ComponentValue(this, name, 1, rOut, rSpan);
            case "D1": return new ComponentValue(this, name, -11, diodeVf, diodeVf);
            case "K": return new ComponentValue(this, name, -39, couplingCoeff, couplingCoeff);
            case "Vu":
            case "Zc":
                return new ComponentValue(this, name, TheApp.getStringById(R.string.PwrLblFc), -18, loadResistance, loadResistance);
            default: return null;
        }
    }

    @Override
    public final ArrayList getPrimaryItems(boolean flag) {
        ArrayList items = new ArrayList();
        // The Cin voltage rating is 1.2 times outputCurrent (Vinmax), and its ripple rating is the
        // triangular ripple capEsr over √12, the RMS of a triangle wave, with a 1.3 margin.
        items.add(new ComponentValue(this, "Cin", 5, gainScale, rFromTuning)
                .addRow(TheApp.getStringById(R.string.ICVoltRating), UnitFormatter.formatVolts(UnitFormatter.ceilSignificant(outputCurrent * 1.2, 2)))
                .addRow(TheApp.getStringById(R.string.ICRippleCurrent), UnitFormatter.formatAmps(UnitFormatter.ceilSignificant(capEsr * 1.3 / Math.sqrt(12), 2))));
        // Cout ripple rating scales feedbackSlope by √(Vout/Vinmin) with a 1.3 margin; the ESR row
        // is the Cout reactance from coutEsr, not a measured value.
        items.add(new ComponentValue(this, "Cout", 5, rEsrCap, tuneVoutHigh)
                .addRow(TheApp.getStringById(R.string.ICVoltRating), UnitFormatter.formatVolts(UnitFormatter.ceilSignificant(tuneVout * 1.2, 2)))
                .addRow(TheApp.getStringById(R.string.ICRippleCurrent), UnitFormatter.formatAmps(UnitFormatter.ceilSignificant(1.3 * feedbackSlope * Math.sqrt(tuneVout / targetVout), 2)))
                .addRow(TheApp.getStringById(R.string.ICEsr), UnitFormatter.formatResistance(coutEsr())));
        // Cdc sees Vin and carries the larger of the input and output currents.
        items.add(new ComponentValue(this, "Cdc", 5, cdcMin, cdcCapacitance)
                .addRow(TheApp.getStringById(R.string.ICVoltRating), UnitFormatter.formatVolts(UnitFormatter.ceilSignificant(outputCurrent * 1.2, 2)))
                .addRow(TheApp.getStringById(R.string.ICRippleCurrent), UnitFormatter.formatAmps(UnitFormatter.ceilSignificant(1.3 * feedbackSlope * Math.sqrt((tuneVout + diodeVf) / targetVout), 2))));
        items.add(new ComponentValue(this, "L1", 7, l1Inductance, l1Inductance)
                .addRow(TheApp.getStringById(R.string.ICImax), UnitFormatter.formatAmps(feedbackOffset)));
        items.add(new ComponentValue(this, "L2", 7, l2Inductance, l2Inductance)
                .addRow(TheApp.getStringById(R.string.ICImax), UnitFormatter.formatAmps(feedbackOffset)));
        // K only appears in the list for the coupled build; findNode still answers "K" either way.
        if (coupled) {
            items.add(new ComponentValue(this, "K", -49, TheApp.formatString(R.string.PwrConvSchInCoupling1, UnitFormatter.formatNumber(couplingCoeff))));
        }
        items.add(new ComponentValue(this, "Ren1", 1, rOffset, dutyCurrent));
        items.add(new ComponentValue(this, "Ren2", 1, rLoadSetting, loadRes));
        items.add(new ComponentValue(this, "Rfb1", 1, rsMax, tuneVoutLow));
        items.add(new ComponentValue(this, "Rfb2", 1, exponentV, tuneVoutTarget));
        items.add(new ComponentValue(this, "Rt", 1, rOut, rSpan));
        // The diode blocks the switch node voltage and carries the output current on average.
        ArrayList diodeNotes = new ArrayList(3);
        diodeNotes.add(new String[] {TheApp.getStringById(R.string.ICVfrw), UnitFormatter.formatVolts(diodeVf)});
        diodeNotes.add(new String[] {TheApp.getStringById(R.string.ICVrev), UnitFormatter.formatVolts(UnitFormatter.ceilSignificant(switchVoltage * 1.2, 2))});
        diodeNotes.add(new String[] {TheApp.getStringById(R.string.ICIavg), UnitFormatter.formatAmps(UnitFormatter.ceilSignificant(feedbackSlope * 1.3, 2))});
        items.add(new ComponentValue(this, "D1", 43, UnitFormatter.formatVolts(UnitFormatter.ceilSignificant(switchVoltage * 1.2, 2)), diodeNotes));
        items.add(new ComponentValue(this, "U1", 47, params.partNumber, icNotes));
        items.add(new ComponentValue(this, "Vi", -49, UnitFormatter.formatVolts(targetVout) + "…" + UnitFormatter.formatVolts(outputCurrent)));
        items.add(new ComponentValue(this, "Vo", -49, UnitFormatter.formatVolts(vinAtLoad())));
        // effectiveVin() supplies the output current here, and the same value feeds the Io label
        // and the Vu ripple text.
        double iout = effectiveVin();
        items.add(new ComponentValue(this, "Io", -49, UnitFormatter.formatAmps(iout)));
        items.add(new ComponentValue(this, "Ien", -49, UnitFormatter.formatAmps(inputCurrentRatio())));
        items.add(new ComponentValue(this, "Ifb", -49, UnitFormatter.formatAmps(tolerance())));
        items.add(new ComponentValue(this, "Ven", -49, TheApp.formatString(R.string.PwrConvSchVen2,
                UnitFormatter.formatVolts(scaledRatioB()), UnitFormatter.formatVolts(scaledSpanRatio()))));
        items.add(new ComponentValue(this, "Fsw", -49, TheApp.formatString(R.string.PwrConvSchF1, UnitFormatter.formatHertz(inductorDcr))));
        items.add(new ComponentValue(this, "Ip", -49, TheApp.formatString(R.string.PwrConvSchLcurr1, UnitFormatter.formatAmps(feedbackOffset))));
        items.add(new ComponentValue(this, "Ir", -49, TheApp.formatString(R.string.PwrConvSchIripple1, UnitFormatter.formatAmps(capEsr))));
        items.add(new ComponentValue(this, "Vu", -49, TheApp.formatString(R.string.PwrConvSchVu3,
                UnitFormatter.formatVolts(capacitorRmsCurrent(loadResistance, iout, tuneVoutHigh, coutEsr())),
                UnitFormatter.formatAmps(iout), UnitFormatter.formatHertz(loadResistance))));
        return items;
    }

    @Override
    public final float[][] getCurve() {
        // A fixed shape that does not depend on any sizing result.
        return new float[][] {{1}, {1}, {1, 1}, {1}, {1, 1}};
    }

    @Override
    public final ArrayList getSecondaryItems(boolean flag) {
        ArrayList res = new ArrayList();
        // Warns when the part's rated switch voltage leaves less than a 20 % margin over
        // switchVoltage, and shows the remaining headroom.
        if (params.vSwitch <= switchVoltage * 1.2) {
            res.add(new InfoRow(TheApp.getStringById(R.string.PwrConvCaution), TheApp.formatString(R.string.PwrConvMsgSwitchVoltTooLow3,
                    UnitFormatter.formatVolts(params.vSwitch), UnitFormatter.formatVolts(switchVoltage), UnitFormatter.formatVolts(params.vSwitch - switchVoltage))));
        }
        res.add(new InfoRow(TheApp.getStringById(R.string.PwrConvMode), TheApp.getStringById(R.string.PwrConvCCM)));
        // A part without an efficiency figure (zero or negative) falls back to 87 %, which also
        // drives the self-heating estimate below.
        final double efficiency = params.efficiency > 0 ? params.efficiency : 0.87;
        res.add(new InfoRow(TheApp.getStringById(R.string.PwrConvEfficiency), UnitFormatter.formatPercent(efficiency * 100)));
        if (coupled) {
            res.add(new InfoRow(TheApp.getStringById(R.string.PwrConvLcoupl), UnitFormatter.formatNumber(couplingCoeff)));
        }
        res.add(new InfoRow(TheApp.getStringById(R.string.PwrConvFsw), UnitFormatter.formatHertz(inductorDcr)));
        // The first duty cycle is at outputCurrent (Vinmax, the smaller D) and the second at
        // targetVout (Vinmin, the larger D).
        res.add(new InfoRow(TheApp.getStringById(R.string.PwrConvDuty), TheApp.formatString(R.string.PwrConvDutyParam2,
                UnitFormatter.formatNumber(dutyCycle(outputCurrent)), UnitFormatter.formatNumber(dutyCycle(targetVout)))));
        double vo = vinAtLoad();
        res.add(new InfoRow(TheApp.getStringById(R.string.PwrVout), TheApp.formatString(R.string.SchVal2,
                UnitFormatter.formatVolts(vo), UnitFormatter.formatPercent((vo - tuneVout) / tuneVout * 100))));
        double iout = effectiveVin();
        res.add(new InfoRow(TheApp.getStringById(R.string.PwrIout), UnitFormatter.formatAmps(iout)));
        res.add(new InfoRow(TheApp.getStringById(R.string.PwrConvILpeak), UnitFormatter.formatAmps(feedbackOffset)));
        res.add(new InfoRow(TheApp.getStringById(R.string.PwrConvILrating), UnitFormatter.formatAmps(feedbackOffset * 1.3)));
        res.add(new InfoRow(TheApp.getStringById(R.string.PwrConvIripple), UnitFormatter.formatAmps(capEsr)));
        res.add(new InfoRow(TheApp.getStringById(R.string.PwrConvMinRHPZ), UnitFormatter.formatHertz(rhpZeroFrequency())));
        if (params.thermalR > 0) {
            // Loss Pout·(1 − η)/η less the diode loss, never reported below 5 degrees.
            double loss = tuneVout * iout * (1 - efficiency) / efficiency;
            res.add(new InfoRow(TheApp.getStringById(R.string.PwrConvSelfHeating),
                    UnitFormatter.formatCelsius(Math.max(5, params.thermalR * (loss - diodeVf * iout)))));
        }
        return res;
    }

    @Override
    public final ArrayList getDisplayItems(boolean flag) {
        ArrayList items = buildUncoupledSchematic();
        // The coupled inductors are drawn as the same two windings with the coupling factor shown.
        if (coupled) {
            // Only a K label is added; the windings keep the uncoupled drawing.
            items.add(new TextLabel("K", 350, -100));
        }
        return items;
    }

    /**
     * Sizes the converter for the operating point read by calculate (at the defaults Vin 8…10 V,
     * Vout 5 V, ripple 6…33 % of the inductor current), Vd 0.5 V and the part's switch current
     * limit. The series come in the order resistors, capacitors, inductors.
     */
    @Override
    public final void computeTable(double[] resistors, double[] capacitors, double[] inductors) {
        // dutyCycle reads diodeVf, so this must come before the two duty-cycle calls.
        diodeVf = dampingFactor();
        double dMax = dutyCycle(targetVout);
        double dMin = dutyCycle(outputCurrent);
        // The part runs at the frequency its rounded Rt sets.
        updateOutputRes(resistors);
        // inductorDcr holds the switching frequency from here on, and every L, C and ripple
        // formula below divides by it, so it must be set before them.
        inductorDcr = solveRtop(rSpan);
        // The switch sees Vin + Vo + Vd while off.
        switchVoltage = outputCurrent + tuneVout + diodeVf;
        // Output current limits at Vinmin and Vinmax: the switch carries Iin + Iout = Io / (1 − D)
        // at its limit, less half the ripple.
        double iLim = params.iSwitch;
        // efficiencyGuess is the same fraction that sets l1Min below; with a 3 A limit, 0.33 and
        // dMax 0.42 this gives 3·0.835·0.58 ≈ 1.45 A at Vinmin.
        vinNominal = iLim * (1 - efficiencyGuess / 2) * (1 - dMax);
        feedbackSlope = iLim * (1 - efficiencyGuess / 2) * (1 - dMin);
        double iout = effectiveVin();
        // The switch current at Vinmin, Io / (1 − Dmax), sizes both the inductors and Cin.
        double iSum = iout / (1 - dMax);
        // Each inductor sees Vin during the on time: L = Vin·D / (ΔI·f); the range covers the ripple
        // from dImax (smallest L) to dImin (largest L).
        l1Min = targetVout * dMax / (iSum * efficiencyGuess * inductorDcr);
        l1Max = targetVout * dMax / (iSum * rippleLimit * inductorDcr);
        // The geometric mean sits between the two limits; 10 µH and 55 µH give about 23.5 µH, and
        // computeResponse clamps the rounded value back into the range.
        l1Inductance = l2Inductance = Math.sqrt(l1Min * l1Max);
        if (coupled) {
            // Coupled windings share the ripple, so each needs half the inductance.
            l1Min /= 2;
            l1Max /= 2;
            l1Inductance = l2Inductance = l1Inductance / 2;
        }
        // Cdc for 5 % ripple of Vin: C = Io·D / (0.05·Vin·f); Cin and Cout for 1 % ripple.
        cdcMin = iout * dMax / (0.05 * targetVout * inductorDcr);
        // gainScale holds the minimum Cin, ΔI / (8·f·ΔV) for 1 % of Vinmin, and rEsrCap the
        // minimum Cout.
        gainScale = iSum * efficiencyGuess / (8 * inductorDcr * 0.01 * targetVout);
        rEsrCap = iout * dMax / (0.01 * tuneVout * inductorDcr);
        // The minimum load keeps the converter in continuous conduction.
        slopeNegative = 2 * l1Inductance * inductorDcr / (1 - dMin) / (1 - dMin);
        solveStage(resistors);
        solveTuningResistors(resistors);
        // Rounding has to come before the ripple and crossover lines, which read the chosen
        // l1Inductance and cdcCapacitance.
        computeResponse(resistors, capacitors, inductors);
        // Ripple of the chosen L1 at Vinmax, ΔI = Vin·D / (L1·f), or Vin·D / (2·L1·f) for the
        // coupled windings that share it; the peak adds half of it to the switch current.
        capEsr = outputCurrent * dMin / ((coupled ? 2 : 1) * l1Inductance * inductorDcr);
        feedbackOffset = iSum + capEsr / 2;
        // Crossover below fsw/12 and a sixth of the lower of the RHP zero and the Cdc resonance.
        loadResistance = Math.min(inductorDcr / 12, Math.min(rhpZeroFrequency(), resonanceFrequency()) / 6);
    }

    @Override
    public final void computeResponse(double[] resistors, double[] capacitors, double[] inductors) {
        // Each computed resistor is rounded to the given series and kept in a separate field, so
        // the unrounded targets stay available for later calls.
        rSpan = Solver.roundToSeries(rOut, resistors);
        dutyCurrent = Solver.roundToSeries(rOffset, resistors);
        loadRes = Solver.roundToSeries(rLoadSetting, resistors);
        tuneVoutLow = Solver.roundToSeries(rsMax, resistors);
        tuneVoutTarget = Solver.roundToSeries(exponentV, resistors);
        // Rounding may leave the range, so the result is clamped, with l1Min taking precedence if
        // the limits cross; L2 always copies L1.
        l1Inductance = Math.max(Math.min(Solver.roundToSeries(l1Inductance, inductors), l1Max), l1Min);
        l2Inductance = l1Inductance;
        // The previous choice is kept when it already exceeds the new minimum; on the first call
        // cdcCapacitance is -1, so cdcMin is used.
        rFromTuning = Solver.roundToSeries(Math.max(rFromTuning, gainScale), capacitors);
        tuneVoutHigh = Solver.roundToSeries(Math.max(tuneVoutHigh, rEsrCap), capacitors);
        cdcCapacitance = Solver.roundToSeries(Math.max(cdcCapacitance, cdcMin), capacitors);
    }

    @Override
    public final void calculate(DataMap map) throws AnalysisException {
        final String icName = (String) map.getObject("IC");
        // The part is matched by the first word of the selected name, and an unknown part stops
        // the analysis before any input is read.
        params = RegulatorSpec.findPart("boost_caldatia_sw.txt", RegulatorSpec.firstWord(icName));
        if (params == null) {
            throw new AnalysisException(TheApp.formatString(R.string.PwrExUnknownIc1, icName));
        }
        // params must be set first, as the dutyCycle handed over here reads params.switchLoss.
        readIcInputs(map, this::dutyCycle);
        // Any value other than Uncoupled, including a missing one, selects the coupled design.
        coupled = map.getObject("L") != CouplingMode.Uncoupled;
        parseIcNotes(params.specString);
    }

    /**
     * Labels are resolved once, when the enum class is initialized.
     */
    private enum CouplingMode {
        Coupled(R.string.PwrConvInCaldatiaCoupled),
        Uncoupled(R.string.PwrConvInCaldatiaUncoupled);

        private final String label;

        CouplingMode(int resId) {
            // The label is read once here, and toString returns it so the list input shows the
            // localized text.
            label = TheApp.getStringById(resId);
        }

        @Override
        public final String toString() {
            return label;
        }
    }
}
