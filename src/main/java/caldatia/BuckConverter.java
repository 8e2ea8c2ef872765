/*
 * Sizes a buck converter around a switching regulator IC picked from two part lists, then reports
 * the design as schematic values and summary rows. The constructor registers the entry fields.
 * calculate resolves the IC parameters and reads the entries. computeTable derives the divider and
 * timing resistors, the inductor window, ripple, peak current and both capacitors, and ends by
 * calling computeResponse to snap parts to the supplied value series. getPrimaryItems,
 * getSecondaryItems and findNode read back the inherited fields those steps fill, so calculate and
 * computeTable must run before them, and buildSchematic draws a fixed diagram whose element names
 * are the keys those reports use.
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
import schematic.SchematicElement;
import schematic.Polyline;
import schematic.Junction;
import schematic.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;

final class BuckConverter extends ConverterModel {
    /**
     * Lower inductance bound; stays −1 until computeTable sets it.
     */
    private double minInductance = -1.0;
    /**
     * Upper inductance bound, never below minInductance once computeTable has run.
     */
    private double maxInductance = -1.0;
    /**
     * Chosen inductance: the midpoint of the window, snapped to the series and clamped into
     * [minInductance, maxInductance].
     */
    private double inductance = -1.0;

    BuckConverter(int icIndex) {
        super(ConverterTopology.BuckConv, icIndex);
        AbstractMap fields = getContext();
        // Parts from both lists are offered together, buck parts first; at least one entry is
        // needed overall because all[0] is the default selection.
        String[] buckParts = RegulatorSpec.filterParts("buck_sw.txt", true, false, 0, 0, 0, 0, 0);
        String[] buckZetaParts = RegulatorSpec.filterParts("buck_zeta_sw.txt", true, false, 0, 0, 0, 0, 0);
        String[] all = new String[buckParts.length + buckZetaParts.length];
        System.arraycopy(buckParts, 0, all, 0, buckParts.length);
        System.arraycopy(buckZetaParts, 0, all, buckParts.length, buckZetaParts.length);
        fields.put("IC", new Message(5, R.string.PwrInIC, all[0], all));
        fields.put("Vinmin", new Message(3, R.string.PwrInVinMin, "12", 0.1, 10000.0));
        fields.put("Vinmax", new Message(3, R.string.PwrInVinMax, "18", 0.1, 10000.0));
        fields.put("Vout", new Message(3, R.string.PwrInVout, "5", 0.1, 10000.0));
        // The default is the localized "max" text rather than a number; computeTable then falls
        // back to the switch limit as its ripple reference.
        fields.put("Iout", new Message(3, R.string.PwrInIout, TheApp.getStringById(R.string.WzdInMax), 0.001, 100.0));
        // The default is the localized "auto" text rather than a number.
        fields.put("Fsw", new Message(3, R.string.PwrConvInFswK, TheApp.getStringById(R.string.WzdInAuto), 10.0, 10000.0));
        fields.put("dImin", new Message(3, R.string.PwrConvInDImin, "6", 1.0, 100.0));
        fields.put("dImax", new Message(3, R.string.PwrConvInDImax, "33", 1.0, 100.0));
    }

    /**
     * A twelfth of the switching frequency held in inductorDcr, e.g. 600 kHz gives 50 kHz.
     */
    private double computeK() {
        return this.inductorDcr / 12.0;
    }

    /**
     * RMS input-capacitor current, evaluated at each input end with the output current available
     * there: sqrt(Vout·(Vin−Vout))/Vin equals sqrt(D·(1−D)) with D = Vout/Vin. The larger result
     * gets a 30 % margin before two-significant-digit rounding. Example: 2 A at 12 V and Vout 5
     * gives 2·5.92/12 ≈ 0.99 A, and ×1.3 ≈ 1.28 A.
     */
    private double inputRippleCurrent() {
        double a = this.feedbackSlope * Math.sqrt(this.tuneVout * (this.outputCurrent - this.tuneVout)) / this.outputCurrent;
        double b = this.vinNominal * Math.sqrt(this.tuneVout * (this.targetVout - this.tuneVout)) / this.targetVout;
        return UnitFormatter.ceilSignificant(Math.max(a, b) * 1.3, 2);
    }

    /**
     * Reactance 1/(2πfC) of the snapped Cin at the switching frequency, e.g. 10 µF at 500 kHz
     * gives about 0.032 Ω.
     */
    private double inputCapReactance() {
        return 1.0 / (this.inductorDcr * 6.283185307179586 * this.rFromTuning);
    }

    /**
     * Fixed coordinates; each component and text label name here must match a key emitted by
     * getPrimaryItems and handled by findNode, or that element gets no value.
     */
    static ArrayList buildSchematic() {
        ArrayList list = new ArrayList();
        list.add(new Component(200.0f, 50.0f, SchematicElement.IC, "U1", 50.0f, 160.0f, 150.0f, -100.0f));
        list.add(new Component(150.0f, 175.0f, SchematicElement.RESISTOR_VERTICAL, "Ren1", -70.0f, -25.0f, -20.0f, -50.0f, 1));
        list.add(new Component(150.0f, 75.0f, SchematicElement.RESISTOR_VERTICAL, "Ren2", -70.0f, -25.0f, -20.0f, -50.0f, 1));
        list.add(new Component(600.0f, 175.0f, SchematicElement.RESISTOR_VERTICAL, "Rfb1", 20.0f, -25.0f, 20.0f, -50.0f));
        list.add(new Component(600.0f, 75.0f, SchematicElement.RESISTOR_VERTICAL, "Rfb2", 20.0f, -25.0f, 20.0f, -50.0f));
        list.add(new Component(450.0f, 75.0f, SchematicElement.RESISTOR_VERTICAL, "Rt", 20.0f, -25.0f, 20.0f, -50.0f));
        String string = TheApp.getStringById(R.string.ICVoltRating);
        Component.ComponentLabel vLabel = new Component.ComponentLabel(string, 10.0f, -40.0f);
        String string2 = TheApp.getStringById(R.string.ICRippleCurrent);
        // The label texts reuse the same string resources as the rows getPrimaryItems adds to the
        // Cin and Cout entries.
        list.add(new Component(50.0f, 275.0f, SchematicElement.CAPACITOR_VERTICAL, "Cin", -40.0f, 0.0f, 10.0f, 0.0f,
                new Component.ComponentLabel[]{vLabel, new Component.ComponentLabel(string2, 10.0f, -60.0f)}));
        String string3 = TheApp.getStringById(R.string.ICVoltRating);
        Component.ComponentLabel vLabel2 = new Component.ComponentLabel(string3, 25.0f, -20.0f);
        String string4 = TheApp.getStringById(R.string.ICEsr);
        Component.ComponentLabel erLabel = new Component.ComponentLabel(string4, 10.0f, -40.0f);
        String string5 = TheApp.getStringById(R.string.ICRippleCurrent);
        list.add(new Component(675.0f, 275.0f, SchematicElement.CAPACITOR_VERTICAL, "Cout", -55.0f, 0.0f, 10.0f, 0.0f,
                new Component.ComponentLabel[]{vLabel2, erLabel, new Component.ComponentLabel(string5, 10.0f, -60.0f)}));
        list.add(new Component(475.0f, 300.0f, SchematicElement.INDUCTOR, "L1", 0.0f, 30.0f, 30.0f, 30.0f));
        String string6 = TheApp.getStringById(R.string.ICVfrw);
        list.add(new Component(450.0f, 275.0f, SchematicElement.DIODE_VERTICAL, "D1", 20.0f, -20.0f, 20.0f, -40.0f,
                new Component.ComponentLabel[]{new Component.ComponentLabel(string6, 20.0f, -60.0f)}));
        // Ground symbols for Cin, U1, D1 and Cout.
        list.add(new Component(50.0f, 225.0f, SchematicElement.GROUND));
        list.add(new Component(300.0f, 0.0f, SchematicElement.GROUND));
        list.add(new Component(450.0f, 225.0f, SchematicElement.GROUND));
        list.add(new Component(675.0f, 225.0f, SchematicElement.GROUND));
        // Wires, given as parallel x and y coordinate arrays.
        list.add(new Polyline(new float[]{0.0f, 225.0f, 225.0f}, new float[]{300.0f, 300.0f, 250.0f}));
        list.add(new Polyline(new float[]{600.0f, 600.0f, 775.0f}, new float[]{200.0f, 300.0f, 300.0f}));
        list.add(new Polyline(new float[]{150.0f, 150.0f}, new float[]{200.0f, 300.0f}));
        list.add(new Polyline(new float[]{375.0f, 375.0f, 450.0f}, new float[]{250.0f, 300.0f, 300.0f}));
        list.add(new Polyline(new float[]{450.0f, 500.0f, 500.0f, 600.0f}, new float[]{150.0f, 150.0f, 100.0f, 100.0f}));
        list.add(new Polyline(new float[]{150.0f, 600.0f}, new float[]{0.0f, 0.0f}));
        // Junction dots sit where wires meet a component lead.
        list.add(new Junction(50.0f, 300.0f));
        list.add(new Junction(150.0f, 300.0f));
        list.add(new Junction(150.0f, 100.0f));
        list.add(new Junction(450.0f, 300.0f));
        list.add(new Junction(600.0f, 300.0f));
        list.add(new Junction(600.0f, 100.0f));
        list.add(new Junction(675.0f, 300.0f));
        list.add(new Junction(300.0f, 0.0f));
        list.add(new Junction(450.0f, 0.0f));
        list.add(new TextLabel("Vi", 10.0f, 310.0f));
        list.add(new TextLabel("Vo", 675.0f, 330.0f));
        list.add(new TextLabel("Io", 675.0f, 310.0f));
        list.add(new TextLabel("Ien", 130.0f, 100.0f, 9));
        list.add(new TextLabel("Ifb", 620.0f, 100.0f, 8));
        list.add(new TextLabel("Ven", 100.0f, -75.0f));
        list.add(new TextLabel("Fsw", 350.0f, -75.0f));
        list.add(new TextLabel("L", 100.0f, -100.0f));
        list.add(new TextLabel("Ip", 100.0f, -125.0f));
        list.add(new TextLabel("Ir", 350.0f, -125.0f));
        list.add(new TextLabel("Zc", 775.0f, -75.0f, 1));
        list.add(new TextLabel("Vu", 775.0f, -100.0f, 1));
        return list;
    }

    /**
     * RMS of the triangular inductor ripple held in capEsr, p-p/(2√3), with 30 % margin. Example:
     * 0.38 A p-p gives 0.38·1.3/3.46 ≈ 0.14 A.
     */
    private double outputRippleCurrent() {
        return UnitFormatter.ceilSignificant((this.capEsr * 1.3) / (Math.sqrt(3.0) * 2.0), 2);
    }

    /**
     * Same reactance formula as the input side, using the snapped Cout.
     */
    private double outputCapReactance() {
        return 1.0 / (this.inductorDcr * 6.283185307179586 * this.tuneVoutHigh);
    }

    /**
     * Diode average current: the output current available at the highest input times the off
     * fraction (1−D), plus 30 %. Example: 2.4 A with D = 0.3 gives 2.4·1.3·0.7 ≈ 2.2 A.
     */
    private double diodeAverageCurrent() {
        return UnitFormatter.ceilSignificant(this.feedbackSlope * 1.3 * (1.0 - dutyCycle(this.outputCurrent)), 2);
    }

    /**
     * Reverse-voltage rating: the highest input plus 20 %, e.g. 18 V gives 21.6 V, shown as 22 V.
     */
    private double diodeReverseVoltage() {
        return UnitFormatter.ceilSignificant(this.outputCurrent * 1.2, 2);
    }

    // Duty cycle at the given input voltage, accounting for the diode drop and the part's switch loss.
    private double dutyCycle(double v) {
        // dampingFactor is the value shown as the diode forward voltage. Example: Vout 5, drop
        // 0.5, Vin 12, switch loss 0.3 gives 5.5/12.2 ≈ 0.45.
        double fc = dampingFactor();
        return (this.tuneVout + fc) / (v - this.params.switchLoss + fc);
    }

    /**
     * Answers a single schematic element by name, giving the ideal and the snapped value for
     * parts, or the part number and notes for U1; unknown names return null.
     */
    @Override
    public final ComponentValue findNode(String s, boolean details) {
        double dv;
        switch (s) {
            case "Cin":
                dv = this.gainScale;
                return new ComponentValue(this, s, 4, dv, this.rFromTuning);
            case "Cout":
                dv = this.rEsrCap;
                return new ComponentValue(this, s, 4, dv, this.tuneVoutHigh);
            case "Ren1":
                dv = this.rOffset;
                return new ComponentValue(this, s, 1, dv, this.dutyCurrent);
            case "Ren2":
                dv = this.rLoadSetting;
                return new ComponentValue(this, s, 1, dv, this.loadRes);
            case "Zc":
            case "Vu":
                // Both impedance labels report the frequency stored in loadResistance.
                String name = TheApp.getStringById(R.string.PwrLblFc);
                double k = this.loadResistance;
                return new ComponentValue(this, s, name, -18, k, k);
            case "Rfb1":
                dv = this.rsMax;
                return new ComponentValue(this, s, 1, dv, this.tuneVoutLow);
            case "Rfb2":
                dv = this.exponentV;
                return new ComponentValue(this, s, 1, dv, this.tuneVoutTarget);
            case "Rt":
                dv = this.rOut;
                return new ComponentValue(this, s, 1, dv, this.rSpan);
            case "L1":
                dv = this.inductance;
                return new ComponentValue(this, s, 7, dv, dv);
            case "D1":
                dv = this.params.vd;
                return new ComponentValue(this, s, -11, dv, dv);
            case "U1":
                String id = this.params.partNumber;
                ArrayList notes = this.icNotes;
                return new ComponentValue(this, s, 47, id, notes);
            default:
                return null;
        }
    }

    /**
     * Builds every part and text-label value for the schematic in one list; the names match
     * buildSchematic, and the formulas reuse the helper methods above.
     */
    @Override
    public final ArrayList getPrimaryItems(boolean details) {
        ArrayList result = new ArrayList();
        double dv = this.gainScale;
        // The Cin voltage rating is the highest input plus 20 %.
        ComponentValue cinVal = new ComponentValue(this, "Cin", 5, dv, this.rFromTuning)
                .addRow(TheApp.getStringById(R.string.ICVoltRating), UnitFormatter.formatVolts(UnitFormatter.ceilSignificant(this.outputCurrent * 1.2, 2)))
                .addRow(TheApp.getStringById(R.string.ICRippleCurrent), UnitFormatter.formatAmps(inputRippleCurrent()))
                .addRow(TheApp.getStringById(R.string.ICEsr), UnitFormatter.formatResistance(inputCapReactance()));
        result.add(cinVal);
        dv = this.rEsrCap;
        // The Cout voltage rating is Vout plus 20 %.
        ComponentValue coutVal = new ComponentValue(this, "Cout", 5, dv, this.tuneVoutHigh)
                .addRow(TheApp.getStringById(R.string.ICVoltRating), UnitFormatter.formatVolts(UnitFormatter.ceilSignificant(this.tuneVout * 1.2, 2)))
                .addRow(TheApp.getStringById(R.string.ICRippleCurrent), UnitFormatter.formatAmps(outputRippleCurrent()))
                .addRow(TheApp.getStringById(R.string.ICEsr), UnitFormatter.formatResistance(outputCapReactance()));
        result.add(coutVal);
        dv = this.inductance;
        // The inductor current rating row uses the peak current from computeTable.
        ComponentValue lVal = new ComponentValue(this, "L1", 7, dv, dv)
                .addRow(TheApp.getStringById(R.string.ICImax), UnitFormatter.formatAmps(this.feedbackOffset));
        result.add(lVal);
        ComponentValue ren1Val = new ComponentValue(this, "Ren1", 1, this.rOffset, this.dutyCurrent);
        result.add(ren1Val);
        ComponentValue ren2Val = new ComponentValue(this, "Ren2", 1, this.rLoadSetting, this.loadRes);
        result.add(ren2Val);
        ComponentValue rfb1Val = new ComponentValue(this, "Rfb1", 1, this.rsMax, this.tuneVoutLow);
        result.add(rfb1Val);
        ComponentValue rfb2Val = new ComponentValue(this, "Rfb2", 1, this.exponentV, this.tuneVoutTarget);
        result.add(rfb2Val);
        ComponentValue rtVal = new ComponentValue(this, "Rt", 1, this.rOut, this.rSpan);
        result.add(rtVal);
        String vMax = UnitFormatter.formatVolts(diodeReverseVoltage());
        String iAvg = UnitFormatter.formatAmps(diodeAverageCurrent());
        // The D1 summary reads "reverse voltage/average current".
        String label = vMax + "/" + iAvg;
        ComponentValue d1Val = new ComponentValue(this, "D1", 43, label)
                .addRow(TheApp.getStringById(R.string.ICVfrw), UnitFormatter.formatVolts(dampingFactor()))
                .addRow(TheApp.getStringById(R.string.ICVrev), vMax)
                .addRow(TheApp.getStringById(R.string.ICIavg), iAvg)
                .addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(this.feedbackOffset));
        result.add(d1Val);
        String icId = this.params.partNumber;
        ArrayList notes = this.icNotes;
        ComponentValue icVal = new ComponentValue(this, "U1", 47, icId, notes);
        result.add(icVal);
        // Input range, lowest to highest.
        String viText = UnitFormatter.formatVolts(this.targetVout) + "…" + UnitFormatter.formatVolts(this.outputCurrent);
        result.add(new ComponentValue(this, "Vi", -49, viText));
        result.add(new ComponentValue(this, "Vo", -49, UnitFormatter.formatVolts(vinAtLoad())));
        result.add(new ComponentValue(this, "Ien", -49, UnitFormatter.formatAmps(inputCurrentRatio())));
        result.add(new ComponentValue(this, "Ifb", -49, UnitFormatter.formatAmps(tolerance())));
        String venText = TheApp.formatString(R.string.PwrConvSchVen2, UnitFormatter.formatVolts(scaledRatioB()), UnitFormatter.formatVolts(scaledSpanRatio()));
        result.add(new ComponentValue(this, "Ven", -49, venText));
        String fswText = TheApp.formatString(R.string.PwrConvSchF1, UnitFormatter.formatHertz(this.inductorDcr));
        result.add(new ComponentValue(this, "Fsw", -49, fswText));
        String lText = TheApp.formatString(R.string.PwrConvSchL2, UnitFormatter.formatHenrys(this.minInductance), UnitFormatter.formatHenrys(this.maxInductance));
        result.add(new ComponentValue(this, "L", -49, lText));
        double iOut = effectiveVin();
        result.add(new ComponentValue(this, "Io", -49, UnitFormatter.formatAmps(iOut)));
        result.add(new ComponentValue(this, "Ip", -49, TheApp.formatString(R.string.PwrConvSchLcurr1, UnitFormatter.formatAmps(this.feedbackOffset))));
        result.add(new ComponentValue(this, "Ir", -49, TheApp.formatString(R.string.PwrConvSchIripple1, UnitFormatter.formatAmps(this.capEsr))));
        String freqTxt = UnitFormatter.formatHertz(this.loadResistance);
        double rni = outputCapReactance();
        // Cout's impedance, built from its capacitance and its reactance at the switching
        // frequency, is labelled with the frequency in loadResistance.
        String zcText = String.format("%s @ %s", UnitFormatter.formatOhms(ConverterModel.impedanceMagnitude(this.loadResistance, this.tuneVoutHigh, rni)), freqTxt);
        result.add(new ComponentValue(this, "Zc", -49, zcText));
        double iRms = ConverterModel.capacitorRmsCurrent(this.loadResistance, iOut, this.tuneVoutHigh, rni);
        String vuText = TheApp.formatString(R.string.PwrConvSchVu3, UnitFormatter.formatVolts(iRms), UnitFormatter.formatAmps(iOut), freqTxt);
        result.add(new ComponentValue(this, "Vu", -49, vuText));
        return result;
    }

    /**
     * Constant arrays of ones in five rows of one or two entries, whatever the design.
     */
    @Override
    public final float[][] getCurve() {
        return new float[][]{{1.0f}, {1.0f, 1.0f}, {1.0f, 1.0f}, {1.0f}, {1.0f, 1.0f}};
    }

    /**
     * Summary rows for conduction mode, efficiency, frequency, duty range, output, current,
     * minimum load, inductor currents, ripple and self-heating.
     */
    @Override
    public final ArrayList getSecondaryItems(boolean details) {
        ArrayList result = new ArrayList();
        result.add(new InfoRow(TheApp.getStringById(R.string.PwrConvMode), TheApp.getStringById(R.string.PwrConvCCM)));
        double eff = this.params.efficiency;
        // A missing, zero, negative or NaN efficiency falls back to 0.87; the negated test also
        // catches NaN.
        if (!(eff > 0.0)) {
            eff = 0.87;
        }
        result.add(new InfoRow(TheApp.getStringById(R.string.PwrConvEfficiency), UnitFormatter.formatPercent(eff * 100.0)));
        result.add(new InfoRow(TheApp.getStringById(R.string.PwrConvFsw), UnitFormatter.formatHertz(this.inductorDcr)));
        String duty = TheApp.formatString(R.string.PwrConvDutyParam2,
                UnitFormatter.formatNumber(dutyCycle(this.outputCurrent)),
                UnitFormatter.formatNumber(dutyCycle(this.targetVout)));
        result.add(new InfoRow(TheApp.getStringById(R.string.PwrConvDuty), duty));
        double vLoad = vinAtLoad();
        // Output deviation in percent, e.g. 5.06 V against 5 V gives 1.2 %.
        String vText = TheApp.formatString(R.string.SchVal2, UnitFormatter.formatVolts(vLoad), UnitFormatter.formatPercent((vLoad - this.tuneVout) / this.tuneVout * 100.0));
        result.add(new InfoRow(TheApp.getStringById(R.string.PwrVout), vText));
        double iOut = effectiveVin();
        result.add(new InfoRow(TheApp.getStringById(R.string.PwrIout), UnitFormatter.formatAmps(iOut)));
        // Shown only when computeTable produced a positive value. Example: 0.38 A ripple gives
        // 5/0.19 ≈ 26 Ω and 0.19 A.
        if (this.slopeNegative > 0.0) {
            String riText = TheApp.getStringById(R.string.PwrConvMinLoad);
            String riVal = UnitFormatter.formatResistance(this.slopeNegative) + " / " + UnitFormatter.formatAmps(this.tuneVout / this.slopeNegative);
            result.add(new InfoRow(riText, riVal));
        }
        result.add(new InfoRow(TheApp.getStringById(R.string.PwrConvILpeak), UnitFormatter.formatAmps(this.feedbackOffset)));
        // Inductor rating is the peak current plus 30 %.
        result.add(new InfoRow(TheApp.getStringById(R.string.PwrConvILrating), UnitFormatter.formatAmps(this.feedbackOffset * 1.3)));
        result.add(new InfoRow(TheApp.getStringById(R.string.PwrConvIripple), UnitFormatter.formatAmps(this.capEsr)));
        if (this.params.thermalR > 0.0) {
            // pOut here is total loss. The diode's share Vd·I·(1−D) at the lowest input and 2 %
            // are subtracted before multiplying by thermal resistance, with a 5 °C floor. Example:
            // 2 A, 5 V, η 0.87 gives 1.49 W; minus 0.55 W and 0.03 W leaves 0.91 W, which at 40
            // °C/W is about 37 °C.
            double pOut = iOut * this.tuneVout * (1.0 - eff) / eff;
            double dCcm = dutyCycle(this.targetVout);
            double esr = dampingFactor();
            double tempRise = Math.max(5.0, this.params.thermalR * (pOut - esr * iOut * (1.0 - dCcm) - 0.02 * pOut));
            result.add(new InfoRow(TheApp.getStringById(R.string.PwrConvSelfHeating), UnitFormatter.formatCelsius(tempRise)));
        }
        return result;
    }

    @Override
    public final ArrayList getDisplayItems(boolean details) {
        // Returns a newly built list on each call.
        return buildSchematic();
    }

    // Designs the dividers, the timing resistor and the inductor range before sampling the
    // component series.
    @Override
    public final void computeTable(double[] s, double[] t, double[] v) {
        solveStage(s);
        solveTuningResistors(s);
        updateOutputRes(s);
        // The frequency follows the snapped Rt.
        this.inductorDcr = solveRtop(this.rSpan);
        double f = this.inductorDcr;
        // The ripple current reference is the switch limit, or the Iout entry when it is lower.
        double iRef = this.vinOverride > 0.0 ? Math.min(this.params.iSwitch, this.vinOverride) : this.params.iSwitch;
        // Volt-seconds (Vin − loss − Vout)·D/f per unit inductance, largest at the highest input.
        double vsHigh = (this.outputCurrent - this.params.switchLoss - this.tuneVout) * dutyCycle(this.outputCurrent) / f;
        double vsLow = (this.targetVout - this.params.switchLoss - this.tuneVout) * dutyCycle(this.targetVout) / f;
        // dImax of the reference at the highest input gives the lowest inductance, dImin at the
        // lowest input the highest.
        this.minInductance = vsHigh / (this.efficiencyGuess * iRef);
        // Taking the max keeps the window from inverting, so the clamps below stay well defined.
        this.maxInductance = Math.max(this.minInductance, vsLow / (this.rippleLimit * iRef));
        this.inductance = Solver.roundToSeries((this.minInductance + this.maxInductance) * 0.5, v);
        // If series rounding falls outside the window, the bound itself is kept, which need not be
        // a series value.
        this.inductance = Math.max(Math.min(this.inductance, this.maxInductance), this.minInductance);
        // Peak-to-peak ripple at the highest input, and the output current left under the switch
        // limit at each input end, scaled by efficiency as in the other IC designs.
        this.capEsr = vsHigh / this.inductance;
        double eff = this.params.efficiency > 0.0 ? this.params.efficiency : 0.87;
        // Example: 0.87·(3 − 0.19) ≈ 2.4 A at the highest input.
        this.feedbackSlope = eff * (this.params.iSwitch - this.capEsr / 2.0);
        this.vinNominal = eff * (this.params.iSwitch - vsLow / this.inductance / 2.0);
        // The current limit plus the rise during the off-time delay at the highest input.
        this.feedbackOffset = this.params.iSwitch + (this.outputCurrent - this.tuneVout) * this.params.offTime / this.inductance;
        // Below half the ripple the inductor current stops: Vout/(ripple/2).
        this.slopeNegative = this.tuneVout / (this.capEsr / 2.0);
        // Cin for 1 % input ripple at the lowest input, Cout for 1 % output ripple.
        double d = dutyCycle(this.targetVout);
        // Cin = I·D(1−D)/(f·ΔV) with ΔV = 1 % of the lowest input. Example: 2·0.248/(5e5·0.12) ≈
        // 8.3 µF. Cout = ripple/(8·f·ΔV) with ΔV = 1 % of Vout: 0.38/(8·5e5·0.05) ≈ 1.9 µF.
        this.gainScale = effectiveVin() * d * (1.0 - d) / (f * 0.01 * this.targetVout);
        this.rEsrCap = this.capEsr / (8.0 * f * 0.01 * this.tuneVout);
        // This runs after the design values because it samples rOut, rOffset, rLoadSetting, rsMax,
        // exponentV, gainScale and rEsrCap. loadResistance is set afterwards and is not used by
        // computeResponse.
        computeResponse(s, t, v);
        // A twelfth of the switching frequency, which later code formats as the impedance
        // frequency in hertz.
        this.loadResistance = computeK();
    }

    /**
     * Resistors and the inductor go to their series value, while the capacitors use
     * roundUpToSeries. The inductor clamp needs the bounds from computeTable: while both are still
     * −1, the inductance becomes −1.
     */
    @Override
    public final void computeResponse(double[] s, double[] t, double[] v) {
        // Resistors are taken from s, the inductor from v, and the two capacitors from t.
        this.rSpan = Solver.roundToSeries(this.rOut, s);
        this.dutyCurrent = Solver.roundToSeries(this.rOffset, s);
        this.loadRes = Solver.roundToSeries(this.rLoadSetting, s);
        this.tuneVoutLow = Solver.roundToSeries(this.rsMax, s);
        this.tuneVoutTarget = Solver.roundToSeries(this.exponentV, s);
        this.inductance = Solver.roundToSeries(this.inductance, v);
        this.inductance = Math.min(this.inductance, this.maxInductance);
        this.inductance = Math.max(this.inductance, this.minInductance);
        this.rFromTuning = Solver.roundUpToSeries(this.gainScale, t);
        this.tuneVoutHigh = Solver.roundUpToSeries(this.rEsrCap, t);
    }

    /**
     * Resolves the part, reads the entries and parses the part's notes; the lookup must come first
     * because dutyCycle, passed to readIcInputs, reads params.switchLoss.
     */
    @Override
    public final void calculate(DataMap map) throws AnalysisException {
        String icName = (String) map.getObject("IC");
        // The IC may come from either the buck or the buck/zeta part list.
        boolean found = (this.params = RegulatorSpec.findPart("buck_sw.txt", RegulatorSpec.firstWord(icName))) != null;
        if (!found) {
            this.params = RegulatorSpec.findPart("buck_zeta_sw.txt", RegulatorSpec.firstWord(icName));
        }
        // Unknown in both lists is rejected with a message naming the entry.
        if (!found && this.params == null) {
            throw new AnalysisException(TheApp.formatString(R.string.PwrExUnknownIc1, icName));
        }
        readIcInputs(map, this::dutyCycle);
        // Fills icNotes, which the U1 entries report.
        parseIcNotes(this.params.specString);
    }
}
