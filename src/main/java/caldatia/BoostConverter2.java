/*
 * Models a boost converter: it offers an IC choice and design entries, looks up the chosen part,
 * sizes the inductor, capacitors and derived ratings, and lays out the values on a fixed
 * schematic. The constructor fills the input map; calculate loads params and reads the entries;
 * computeTable derives inductance limits, ripple, current capability and capacitor values, then
 * calls computeResponse to snap resistors, capacitors and inductor to series tables. The item
 * getters only read the fields these steps leave behind, so they are meaningful after calculate
 * and computeTable have run. The names on findNode, the item lists and buildSchematic's labels
 * must match for values to land on the drawing.
 */
package caldatia;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.Message;
import calc2.Solver;
import calc2.InfoRow;
import calc2.UnitFormatter;

import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Implements general boost model.
 */
final class BoostConverter2 extends ConverterModel {

    /**
     * Selects the discontinuous-mode branches in the getters; the assignments in this class set it
     * to false.
     */
    private boolean dcm = false;
    // Allowed range of inductance.
    private double minInductance = -1, maxInductance = -1;
    // Actual selected inductance for this design.
    private double inductance = -1;

    /**
     * Registers each user entry under the key that calculate and the inherited input readers look
     * up.
     */
    BoostConverter2(int topologyId) {
        super(ConverterTopology.BoostConv, topologyId);
        AbstractMap d = getContext();

        // Add IC choice as first item.
        String[] a = RegulatorSpec.filterParts("boost_sw.txt", true, false, 0.0, 0.0, 0.0, 0.0, 0.0);
        String[] b = RegulatorSpec.filterParts("boost_caldatia_sw.txt", true, false, 0.0, 0.0, 0.0, 0.0, 0.0);
        // Parts from the first list come first, so c[0], the default selection, is its first
        // entry; if both lists are empty, c[0] throws ArrayIndexOutOfBoundsException.
        String[] c = new String[a.length + b.length];

        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        // The "IC" key must match the data.getObject("IC") lookup in calculate.
        d.put("IC", new Message(5, R.string.PwrInIC, c[0], c));

        d.put("Vinmin", new Message(3, R.string.PwrInVinMin, "4.5", 0.1, 10000.0));
        d.put("Vinmax", new Message(3, R.string.PwrInVinMax, "5.5", 0.1, 10000.0));
        d.put("Vout", new Message(3, R.string.PwrInVout, "12", 0.1, 10000.0));
        // Iout and Fsw default to localized words rather than numbers, so an untouched field
        // carries that text instead of a value.
        d.put("Iout", new Message(3, R.string.PwrInIout, TheApp.getStringById(R.string.WzdInMax), 0.001, 100.));
        d.put("Fsw", new Message(3, R.string.PwrConvInFswK, TheApp.getStringById(R.string.WzdInAuto),
                10., 10000.));
        d.put("dImin", new Message(3, R.string.PwrConvInDImin, "6", 1., 100.));
        d.put("dImax", new Message(3, R.string.PwrConvInDImax, "33", 1., 100.));
    }

    /**
     * Picks the lesser of a fraction of the switching frequency and a fraction of the
     * right-half-plane zero; computeTable stores it in loadResistance, which getPrimaryItems uses
     * as the frequency for Zc. For example, 1 MHz and an RHPZ of 300 kHz give min(83,333, 50,000)
     * = 50 kHz.
     */
    private double maxCurrentRipple(double minInductance) {
        // The first term is the frequency over 12. At the default 1 MHz that is about
        // 83,333.
        return Math.min(inductorDcr / 12, minInductance / 6);
    }

    /**
     * capEsr holds the peak-to-peak inductor ripple from computeTable, and dividing by √12 gives
     * the RMS of a triangle wave, with a 1.3 margin; 0.6 A becomes 1.3 × 0.6 / 3.464 ≈ 0.225
     * before ceilSignificant.
     */
    private double inputRippleRms() {
        return UnitFormatter.ceilSignificant(1.3 * capEsr / Math.sqrt(12), 2);
    }

    /**
     * 1/(2πfC) using inductorDcr as the switching frequency and rFromTuning, the snapped Cin
     * value; 1 MHz and 10 µF give about 0.0159 Ω, shown as Cin's ESR row.
     */
    private double capacitorReactance() {
        return 1. / (2 * Math.PI * inductorDcr * rFromTuning);
    }

    /**
     * Element coordinates are fixed; each TextLabel name matches a ComponentValue name in
     * getPrimaryItems so the computed text can be placed at that label.
     */
    static ArrayList buildSchematic() {
        ArrayList a = new ArrayList();
        a.add(new Component(200, 50, SchematicElement.IC, "U1", 50, 160, 150, -100));
        a.add(new Component(150, 175, SchematicElement.RESISTOR_VERTICAL, "Ren1", -70, -25, -20, -50, 1));
        a.add(new Component(150, 75, SchematicElement.RESISTOR_VERTICAL, "Ren2", -70, -25, -20, -50, 1));
        a.add(new Component(575, 175, SchematicElement.RESISTOR_VERTICAL, "Rfb1", 20, -25, 20, -50));
        a.add(new Component(575, 75, SchematicElement.RESISTOR_VERTICAL, "Rfb2", 20, -25, 20, -50));
        a.add(new Component(450, 75, SchematicElement.RESISTOR_VERTICAL, "Rt", 20, -25, 20, -50));
        a.add(new Component(50, 275, SchematicElement.CAPACITOR_VERTICAL, "Cin", -40, 0, 10, 0,
                new Component.ComponentLabel[]{
                new Component.ComponentLabel(TheApp.getStringById(R.string.ICVoltRating), 10, -40),
                new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10, -60)}));
        // Cout's three labels line up with the voltage, ripple and ESR rows that getPrimaryItems
        // adds for Cout.
        a.add(new Component(650, 275, SchematicElement.CAPACITOR_VERTICAL, "Cout", -55, 0, 10, 0,
                new Component.ComponentLabel[]{
                new Component.ComponentLabel(TheApp.getStringById(R.string.ICVoltRating), 25, -20),
                new Component.ComponentLabel(TheApp.getStringById(R.string.ICEsr), 10, -40),
                new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10, -60)}));
        a.add(new Component(250, 300, SchematicElement.INDUCTOR, "L1", 0, 30, 30, 30));
        a.add(new Component(525, 300, SchematicElement.DIODE, "D1", 0, -40, -30, 30,
                new Component.ComponentLabel[]{
                new Component.ComponentLabel(TheApp.getStringById(R.string.ICVfrw), 40, -60, 1)}
        ));
        a.add(new Component(50, 225, SchematicElement.GROUND));
        a.add(new Component(300, 0, SchematicElement.GROUND));
        a.add(new Component(650, 225, SchematicElement.GROUND));
        // Each Polyline takes its x coordinates first and y coordinates second, so both arrays
        // must have the same length.
        a.add(new Polyline(new float[]{0, 225, 225}, new float[]{300, 300, 250}));
        a.add(new Polyline(new float[]{575, 575, 750}, new float[]{200, 300, 300}));
        a.add(new Polyline(new float[]{150, 150}, new float[]{200, 300}));
        a.add(new Polyline(new float[]{375, 375, 500}, new float[]{250, 300, 300}));
        a.add(new Polyline(new float[]{450, 500, 500, 575}, new float[]{150, 150, 100, 100}));
        a.add(new Polyline(new float[]{150, 575}, new float[]{0, 0}));
        a.add(new Junction(50, 300));
        a.add(new Junction(150, 300));
        a.add(new Junction(150, 100));
        a.add(new Junction(225, 300));
        a.add(new Junction(375, 300));
        a.add(new Junction(575, 300));
        a.add(new Junction(650, 300));
        a.add(new Junction(575, 100));
        a.add(new Junction(300, 0));
        a.add(new Junction(450, 0));
        // Zc and Vu only receive values in CCM, since getPrimaryItems adds them inside its !dcm
        // block.
        a.add(new TextLabel("Vi", 10, 310));
        a.add(new TextLabel("Vo", 650, 330));
        a.add(new TextLabel("Io", 650, 310));
        a.add(new TextLabel("Ien", 130, 100, 9));
        a.add(new TextLabel("Ifb", 595, 100, 8));
        a.add(new TextLabel("Ven", 100, -75));
        a.add(new TextLabel("Fsw", 350, -75));
        a.add(new TextLabel("L", 100, -100));
        a.add(new TextLabel("Ip", 100, -125));
        a.add(new TextLabel("Ir", 350, -125));
        a.add(new TextLabel("Zc", 750, -75, 1));
        a.add(new TextLabel("Vu", 750, -100, 1));
        return a;
    }

    /**
     * feedbackSlope is the output current available at the high input end, scaled by √((tuneVout −
     * targetVout)/targetVout) with a 1.3 margin; 1 A, 12 V and 4.5 V give 1.3 × 1.291 ≈ 1.68 A. If
     * targetVout exceeds tuneVout the root is of a negative number and yields NaN.
     */
    private double outputRippleRms() {
        return UnitFormatter.ceilSignificant(
                1.3 * feedbackSlope * Math.sqrt((tuneVout - targetVout) / targetVout), 2);
    }

    /**
     * Same 1/(2πfC) form as capacitorReactance but with tuneVoutHigh, the snapped Cout value; it
     * feeds both Cout's ESR row and the Zc impedance.
     */
    private double outputReactance() {
        return 1. / (2 * Math.PI * inductorDcr * tuneVoutHigh);
    }

    /**
     * In CCM this is feedbackSlope with a 1.3 margin, so 1 A gives 1.3 A before ceilSignificant.
     */
    private double diodeRmsCurrent() {
        return UnitFormatter.ceilSignificant(dcm ? 1.3 * efficiencyGuess * params.iSwitch
                : 1.3 * feedbackSlope, 2);
    }

    /**
     * Output plus dampingFactor(), the drop shown as the diode's forward voltage, with 20 %
     * margin: 12 V + 0.5 V gives 15 V before ceilSignificant.
     */
    private double maxOutputVoltage() {
        return UnitFormatter.ceilSignificant(1.2 * (tuneVout + dampingFactor()), 2);
    }

    // Duty cycle at the given input voltage.
    private double dutyCycle(double vin) {
        // Adding dampingFactor() makes the switch see the output plus the diode drop, so the duty
        // cycle covers the rectifier loss.
        double vout = tuneVout + dampingFactor();
        // The denominator must stay positive, so tuneVout plus the diode drop has to exceed
        // params.switchLoss. For example, (12.5 − 4.5) / (12.5 − 0.2) ≈ 0.65.
        return (vout - vin) / (vout - params.switchLoss);
    }

    // Lowest right-half-plane zero frequency, at minimum input voltage.
    private double minRhpzInductance() {
        // targetVout takes the place of the input voltage here, matching the low-end terms in
        // computeTable.
        double vin = targetVout;
        double a = vin * (1 - dutyCycle(vin));
        // Vin·(1 − D)/(2π·L·I) with effectiveVin() as the load current; 4.5 V, D = 0.65, 4.7 µH
        // and 1 A give 1.575 / 2.95e-5 ≈ 53 kHz. It reads the inductance field as it stands, so
        // computeTable calls it only after computeResponse has snapped L.
        return a / (2 * Math.PI * inductance * effectiveVin());
    }

    /**
     * For each part, the two values pair a computed figure with its series-rounded copy made in
     * computeResponse (e.g. rOut and rSpan for Rt); L1 passes inductance twice because that field
     * itself is overwritten with the rounded value.
     */
    @Override
    public final ComponentValue findNode(String name, boolean calculating) {
        switch(name) {
        case "U1":
            return new ComponentValue(this, name, 47, params.partNumber, icNotes);
        case "Cin":
            return new ComponentValue(this, name, 4, gainScale, rFromTuning);
        case "Cout":
            return new ComponentValue(this, name, 4, rEsrCap, tuneVoutHigh);
        case "Ren1":
            return new ComponentValue(this, name, 1, rOffset, dutyCurrent);
        case "Ren2":
            return new ComponentValue(this, name, 1, rLoadSetting, loadRes);
        case "L1":
            return new ComponentValue(this, name, 7, inductance, inductance);
        case "Rfb1":
            return new ComponentValue(this, name, 1, rsMax, tuneVoutLow);
        case "Rfb2":
            return new ComponentValue(this, name, 1, exponentV, tuneVoutTarget);
        case "Rt":
            return new ComponentValue(this, name, 1, rOut, rSpan);
        case "Vu":
        // Vu and Zc share one entry built from loadResistance, the crossover frequency.
        case "Zc":
            return new ComponentValue(this, name, TheApp.getStringById(R.string.PwrLblFc),
                    -18, loadResistance, loadResistance);
        case "D1":
            return new ComponentValue(this, name, -11, params.vd, params.vd);
        }
        // Names with no case, including the text-only labels such as "Vi", yield null.
        return null;
    }

    /**
     * Reads fields set by computeTable, so it must run after it.
     */
    @Override
    public final ArrayList getPrimaryItems(boolean simple) {
        ArrayList a = new ArrayList();
        // Cin's voltage rating is 1.2 × outputCurrent, the value computeTable uses as the higher
        // input voltage; 5.5 gives 6.6 before ceilSignificant.
        a.add(new ComponentValue(this, "Cin", 5,
                gainScale, rFromTuning).addRow(
                TheApp.getStringById(R.string.ICVoltRating),
                UnitFormatter.formatVolts(UnitFormatter.ceilSignificant(1.2 * outputCurrent, 2))
        ).addRow(
                TheApp.getStringById(R.string.ICRippleCurrent),
                UnitFormatter.formatAmps(inputRippleRms())
        ).addRow(
                TheApp.getStringById(R.string.ICEsr),
                UnitFormatter.formatResistance(capacitorReactance())));
        a.add(new ComponentValue(this, "Cout", 5,
                rEsrCap, tuneVoutHigh).addRow(
                TheApp.getStringById(R.string.ICVoltRating),
                UnitFormatter.formatVolts(UnitFormatter.ceilSignificant(1.2 * tuneVout, 2))
        ).addRow(
                TheApp.getStringById(R.string.ICRippleCurrent),
                UnitFormatter.formatAmps(outputRippleRms())
        ).addRow(
                TheApp.getStringById(R.string.ICEsr),
                UnitFormatter.formatResistance(outputReactance())));
        // The current rating row uses feedbackOffset, the peak inductor current from computeTable.
        a.add(new ComponentValue(this, "L1", 7,
                inductance, inductance).addRow(
                TheApp.getStringById(R.string.ICImax),
                UnitFormatter.formatAmps(feedbackOffset)
        ));
        a.add(new ComponentValue(this, "Ren1", 1,
                rOffset, dutyCurrent));
        a.add(new ComponentValue(this, "Ren2", 1,
                rLoadSetting, loadRes));
        a.add(new ComponentValue(this, "Rfb1", 1,
                rsMax, tuneVoutLow));
        a.add(new ComponentValue(this, "Rfb2", 1,
                exponentV, tuneVoutTarget));
        a.add(new ComponentValue(this, "Rt", 1,
                rOut, rSpan));
        String vMax = UnitFormatter.formatVolts(maxOutputVoltage());
        String iMax = UnitFormatter.formatAmps(diodeRmsCurrent());
        // The summary "vMax/iMax" reuses the same strings as the reverse-voltage and current rows,
        // so summary and rows always agree.
        a.add(new ComponentValue(this, "D1", 43,
                vMax + "/" + iMax)
             .addRow(TheApp.getStringById(R.string.ICVfrw), UnitFormatter.formatVolts(dampingFactor()))
             .addRow(TheApp.getStringById(R.string.ICVrev), vMax)
             .addRow(TheApp.getStringById(R.string.ICIavg), iMax)
             .addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(feedbackOffset)));
        a.add(new ComponentValue(this, "U1", 47, params.partNumber, icNotes));
        // Shows the input range from targetVout to outputCurrent, the two ends used throughout the
        // duty and ripple calculations.
        String vo1 = UnitFormatter.formatVolts(targetVout) + "…" + UnitFormatter.formatVolts(outputCurrent);
        a.add(new ComponentValue(this, "Vi", -49, vo1));
        String vo2 = UnitFormatter.formatVolts(vinAtLoad());
        a.add(new ComponentValue(this, "Vo", -49, vo2));
        String ien = UnitFormatter.formatAmps(inputCurrentRatio());
        a.add(new ComponentValue(this, "Ien", -49, ien));
        String ifb = UnitFormatter.formatAmps(tolerance());
        a.add(new ComponentValue(this, "Ifb", -49, ifb));
        String ven = TheApp.formatString(R.string.PwrConvSchVen2,
                UnitFormatter.formatVolts(scaledRatioB()),
                UnitFormatter.formatVolts(scaledSpanRatio()));
        a.add(new ComponentValue(this, "Ven", -49, ven));
        String f1 = TheApp.formatString(R.string.PwrConvSchF1, UnitFormatter.formatHertz(inductorDcr));
        a.add(new ComponentValue(this, "Fsw", -49, f1));
        String l = TheApp.formatString(R.string.PwrConvSchL2,
                UnitFormatter.formatHenrys(minInductance),
                UnitFormatter.formatHenrys(maxInductance));
        a.add(new ComponentValue(this, "L", -49, l));
        // effectiveVin() is shown in amps as Io and reused as the current argument for
        // capacitorRmsCurrent and the Vu text.
        double vin = effectiveVin();
        String io =  UnitFormatter.formatAmps(vin);
        a.add(new ComponentValue(this, "Io", -49, io));
        String ip = TheApp.formatString(R.string.PwrConvSchLcurr1, UnitFormatter.formatAmps(feedbackOffset));
        a.add(new ComponentValue(this, "Ip", -49, ip));
        // Ripple, output impedance and the Vu figure are only added in CCM.
        if (!dcm) {
            String ir = TheApp.formatString(R.string.PwrConvSchIripple1, UnitFormatter.formatAmps(capEsr));
            a.add(new ComponentValue(this, "Ir", -49, ir));
            // f is the crossover frequency from maxCurrentRipple; the impedance pairs the snapped
            // Cout with its computed ESR at that frequency.
            double f = loadResistance;
            String fs = UnitFormatter.formatHertz(f);
            double esr = outputReactance();
            double z = ConverterModel.impedanceMagnitude(f, tuneVoutHigh, esr);
            String zpr = String.format("%s @ %s", UnitFormatter.formatOhms(z), fs);
            a.add(new ComponentValue(this, "Zc", -49, zpr));
            String vp = TheApp.formatString(R.string.PwrConvSchVu3, UnitFormatter.formatVolts(
                    capacitorRmsCurrent(f, vin, tuneVoutHigh, esr)), UnitFormatter.formatAmps(vin), fs);
            a.add(new ComponentValue(this, "Vu", -49, vp));
        }
        return a;
    }

    @Override
    public final float[][] getCurve() {
        // A constant jagged array of ones with row lengths 1, 2, 2, 1, 2, independent of the
        // design state.
        return new float[][] {{1},
                {1, 1},
                {1, 1},
                {1},
                {1, 1},
        };
    }

    @Override
    public final ArrayList getSecondaryItems(boolean simple) {
        ArrayList a = new ArrayList();
        a.add(new InfoRow(TheApp.getStringById(R.string.PwrConvMode),
                TheApp.getStringById(dcm ? R.string.PwrConvDCM : R.string.PwrConvCCM)));
        // DCM uses a fixed estimate; CCM takes the IC's own figure when it has one.
        double efficiency;
        if (!dcm) {
            efficiency = params.efficiency;
            // The negated test also sends NaN, zero and negative values to the 0.87 default, which
            // a plain "<= 0" check would let NaN through.
            if (!(efficiency > 0.0)) {
                efficiency = 0.87;
            }
        } else {
            efficiency = 0.7;
        }
        a.add(new InfoRow(TheApp.getStringById(R.string.PwrConvEfficiency),
                UnitFormatter.formatPercent(efficiency * 100.0)));
        a.add(new InfoRow(TheApp.getStringById(R.string.PwrConvFsw),
                UnitFormatter.formatHertz(inductorDcr)));
        // Duty is listed at outputCurrent first, then targetVout; with 12.5 V and a 0.2 V switch
        // loss that gives 0.569 and 0.650.
        a.add(new InfoRow(TheApp.getStringById(R.string.PwrConvDuty),
                TheApp.formatString(R.string.PwrConvDutyParam2,
                        UnitFormatter.formatNumber(dutyCycle(outputCurrent)),
                        UnitFormatter.formatNumber(dutyCycle(targetVout)))));
        double vout = vinAtLoad();
        // Deviation of the achieved output from tuneVout in percent: 12.1 V against 12 V gives
        // about 0.83 %.
        a.add(new InfoRow(TheApp.getStringById(R.string.PwrVout),
                TheApp.formatString(R.string.SchVal2, UnitFormatter.formatVolts(vout),
                        UnitFormatter.formatPercent((vout - tuneVout) / tuneVout * 100.0))));
        double iout = effectiveVin();
        a.add(new InfoRow(TheApp.getStringById(R.string.PwrIout),
                UnitFormatter.formatAmps(iout)));
        // The positive test guards the tuneVout / slopeNegative division; with 88.9 Ω and 12 V the
        // row shows 0.135 A.
        if (slopeNegative > 0.0 && !dcm) {
            a.add(new InfoRow(TheApp.getStringById(R.string.PwrConvMinLoad),
                    UnitFormatter.formatResistance(slopeNegative) + " / "
                            + UnitFormatter.formatAmps(tuneVout / slopeNegative)));
        }
        a.add(new InfoRow(TheApp.getStringById(R.string.PwrConvILpeak),
                UnitFormatter.formatAmps(feedbackOffset)));
        // The rating is the peak current with a 30 % margin.
        a.add(new InfoRow(TheApp.getStringById(R.string.PwrConvILrating),
                UnitFormatter.formatAmps(feedbackOffset * 1.3)));
        if (!dcm) {
            a.add(new InfoRow(TheApp.getStringById(R.string.PwrConvIripple),
                    UnitFormatter.formatAmps(capEsr)));
            a.add(new InfoRow(TheApp.getStringById(R.string.PwrConvMinRHPZ),
                    UnitFormatter.formatHertz(minRhpzInductance())));
        }
        if (params.thermalR > 0.0) {
            // Total loss is Pout·(1 − η)/η and the diode part Vd·Iout·(1 − D); with 1 A, 12 V, η
            // 0.87, 0.5 V and D 0.65 that is 1.793 W and 0.175 W. The remaining 1.582 W times a
            // thermal resistance of 40 gives a 63.3 °C rise; the result never goes below 5.
            double loss = iout * tuneVout * (1.0 - efficiency) / efficiency;
            double duty = dutyCycle(targetVout);
            double diodeLoss = dampingFactor() * iout * (1.0 - duty);
            double rise = Math.max(5.0, params.thermalR * (loss - diodeLoss - 0.02 * loss));
            a.add(new InfoRow(TheApp.getStringById(R.string.PwrConvSelfHeating),
                    UnitFormatter.formatCelsius(rise)));
        }
        return a;
    }

    @Override
    public final ArrayList getDisplayItems(boolean simple) {
        // A new list is built on each call, so callers may change it freely.
        return buildSchematic();
    }

    @Override
    public final void computeTable(double[] in, double[] out, double[] sw) {
        solveStage(in);
        solveTuningResistors(in);
        updateOutputRes(in);
        // The frequency follows the snapped Rt.
        inductorDcr = solveRtop(rSpan);
        double f = inductorDcr;
        double eff = params.efficiency > 0.0 ? params.efficiency : 0.87;
        // The ripple current reference is the switch limit, or the input current the Iout entry
        // needs at the lowest input when that is lower.
        double iRef = vinOverride > 0.0 ? Math.min(params.iSwitch, vinOverride / (eff * (1 - dutyCycle(targetVout)))) : params.iSwitch;
        // On-time volt-seconds (Vin − loss)·D/f per unit inductance at both input ends.
        double vsLow = (targetVout - params.switchLoss) * dutyCycle(targetVout) / f;
        double vsHigh = (outputCurrent - params.switchLoss) * dutyCycle(outputCurrent) / f;
        // dImax at the worse end gives the lowest inductance, dImin at the other the highest.
        minInductance = Math.max(vsLow, vsHigh) / (efficiencyGuess * iRef);
        // Bounding the maximum by the minimum keeps the range non-empty when the dImin-based
        // figure comes out smaller.
        maxInductance = Math.max(minInductance, Math.min(vsLow, vsHigh) / (rippleLimit * iRef));
        // The midpoint is rounded to the sw series and then clamped back into the range, so the
        // clamp can leave a value off the series.
        inductance = Math.max(Math.min(Solver.roundToSeries((minInductance + maxInductance) * 0.5, sw), maxInductance), minInductance);
        // Stores the worst-case peak-to-peak ripple; 3.02e-6 over 4.7 µH is about 0.64 A.
        capEsr = Math.max(vsLow, vsHigh) / inductance;
        // Output current left under the switch limit: eff·(Isw − ripple/2)·(1 − D) at each end.
        vinNominal = eff * (params.iSwitch - vsLow / inductance / 2) * (1 - dutyCycle(targetVout));
        feedbackSlope = eff * (params.iSwitch - vsHigh / inductance / 2) * (1 - dutyCycle(outputCurrent));
        // The current limit plus the rise during the off-time delay at the highest input.
        feedbackOffset = params.iSwitch + outputCurrent * params.offTime / inductance;
        // Critical load 2·L·f/(D·(1 − D)²), the smaller of both input ends.
        double dLow = dutyCycle(targetVout), dHigh = dutyCycle(outputCurrent);
        // The larger D·(1 − D)² gives the smaller resistance; at 4.7 µH and 1 MHz, D 0.569 gives
        // 0.1057 and 9.4 / 0.1057 ≈ 88.9 Ω.
        slopeNegative = 2 * inductance * f / Math.max(dLow * (1 - dLow) * (1 - dLow), dHigh * (1 - dHigh) * (1 - dHigh));
        // Cin takes the inductor ripple at 1 % of the lowest input; Cout holds the load through
        // the longest on time with 1 % output ripple.
        gainScale = capEsr / (8 * f * 0.01 * targetVout);
        rEsrCap = effectiveVin() * dLow / (f * 0.01 * tuneVout);
        // Must follow the capacitor values above, since computeResponse rounds gainScale and
        // rEsrCap into rFromTuning and tuneVoutHigh.
        computeResponse(in, out, sw);
        // Runs after computeResponse so the RHPZ uses the snapped inductance.
        loadResistance = maxCurrentRipple(minRhpzInductance());
    }

    @Override
    public final void computeResponse(double[] in, double[] out, double[] sw) {
        rSpan = Solver.roundToSeries(rOut, in);
        dutyCurrent = Solver.roundToSeries(rOffset, in);
        loadRes = Solver.roundToSeries(rLoadSetting, in);
        tuneVoutLow = Solver.roundToSeries(rsMax, in);
        tuneVoutTarget = Solver.roundToSeries(exponentV, in);
        // Rounds again and clamps with min before max, so the result lands inside the range that
        // computeTable keeps non-empty.
        inductance = Solver.roundToSeries(inductance, sw);
        // Clamp values at limits.
        inductance = Math.min(inductance, maxInductance);
        inductance = Math.max(inductance, minInductance);

        // Capacitors are rounded against the out table, resistors against in and the inductor
        // against sw.
        rFromTuning = Solver.roundToSeries(gainScale, out);
        tuneVoutHigh = Solver.roundToSeries(rEsrCap, out);
    }

    @Override
    public final void calculate(DataMap data) throws AnalysisException {
        String partNumber = (String) data.getObject("IC");
        // firstWord takes only the first word of the list entry, and the first list is searched
        // before the second, so a part in both resolves to the first.
        params = RegulatorSpec.findPart("boost_sw.txt", RegulatorSpec.firstWord(partNumber));
        if (params == null) {
            params = RegulatorSpec.findPart("boost_caldatia_sw.txt", RegulatorSpec.firstWord(partNumber));
            if (params == null)
                throw new AnalysisException(
                        TheApp.formatString(R.string.PwrExUnknownIc1, partNumber));
        }
        // dutyCycle is handed over as a callback, so the inherited reader can evaluate duty with
        // this model's formula.
        readIcInputs(data, this::dutyCycle);
        // Each calculation restarts in CCM before the spec notes are parsed.
        dcm = false;
        parseIcNotes(params.specString);
    }
}
