/*
 * Sizes a full-bridge DC/DC converter with a centre-tapped transformer, two output diodes and an
 * output inductor from eight entered values, then supplies the results to tables, a schematic,
 * waveform views and small-signal plots. calculate stores the entries. computeTable derives the
 * turns ratio and the magnetizing, shunt and output inductances, then calls solve. solve runs
 * checkDutyFeasible at the highest and then the lowest input voltage, folds each point into
 * worst-case maxima and sizes the capacitors. checkDutyFeasible writes one shared set of
 * operating-point fields, so evaluate reruns it before building any waveform. calculate must run
 * before computeTable, and both before the reporting methods give meaningful numbers.
 */
package caldatia;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.UnitFormatter;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import numeric.Complex;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Holds inputs, design values, per-point results and worst-case results in mutable instance
 * fields, so one instance holds one design at a time. evaluate rewrites the per-point fields that
 * the waveform builders read, while the listing and schematic methods read only design values and
 * maxima.
 */
final class PhaseShiftConverter extends CircuitComponent implements Analysis, Evaluator
{
    /**
     * Localized names of the primary winding and the two secondary windings, resolved once when
     * the class loads. getOptions offers these exact strings and evaluate matches them with
     * equals, so both sides see the same text.
     */
    private static final String LBL_TR_PRIMARY;
    private static final String LBL_TR_SEC1;
    private static final String LBL_TR_SEC2;
    /**
     * Both secondary labels come from one format resource and differ only in the argument "1" or
     * "2".
     */
    static
    {
        LBL_TR_PRIMARY = TheApp.getStringById(R.string.LblTrPr);
        LBL_TR_SEC1 = TheApp.formatString(R.string.LblTrSec1, "1");
        LBL_TR_SEC2 = TheApp.formatString(R.string.LblTrSec1, "2");
    }

    /**
     * Operating-point results for one input voltage and load, written together by
     * checkDutyFeasible. A feasible point overwrites each of them, and an infeasible one sets
     * every one except halfPeriod to zero. The waveform builders read them directly, and solve and
     * updateMaxima read them between calls, so they reflect whichever call ran last.
     */
    private double inputPower;
    private double diodeLoss;
    /**
     * Set on both branches of checkDutyFeasible, unlike its neighbours, so it stays at 1/(2·fsw)
     * even after a failed point: 5 µs at 100 kHz.
     */
    private double halfPeriod;
    /**
     * Twice the transfer fraction of a half-period, since each half-period has one transfer
     * interval. It is 0.797 at 420 V with the defaults, equal to computeDutyRatio at the same
     * input.
     */
    private double effectiveDuty;
    private double freewheelTime;
    private double inputCapCurrentStart;
    private double inputCapCurrentEnd;
    private double inputCurrentAvg;
    private double inputCapRmsCurrent;
    private double primaryCurrentStart;
    private double primaryCurrentPeak;
    private double switchRmsCurrent;
    /**
     * Both leg averages add the transfer-interval charge; the left one subtracts the freewheel
     * charge and the right one adds it, so the two sum to the transfer charge. Q1 and Q3 report
     * the left value, Q2 and Q4 the right one.
     */
    private double leftLegAvgCurrent;
    private double rightLegAvgCurrent;
    private double primaryCurrentEnd;
    private double primaryRmsCurrent;
    private double inductorCurrentMin;
    private double inductorCurrentMax;
    private double inductorRmsCurrent;
    private double inductorAvgCurrent;
    /**
     * Peak-to-peak output-inductor ripple. solve copies it into rippleAtMaxInput or
     * rippleAtMinInput right after each corner, because the next call replaces it.
     */
    private double rippleCurrent;
    private double diodeRmsCurrent;
    private double diodeAvgCurrent;
    private double magnetizingCurrent;
    private double magnetizingPercent;
    private double outputCapCurrentMin;
    private double outputCapCurrentMax;
    private double outputCapRmsCurrent;
    /**
     * Entered values in SI units, stored by calculate, which must run before computeTable and the
     * reporting methods. They start at zero, and many formulas below divide by outputCurrent,
     * switchFrequency or the input voltages.
     */
    private double inputVoltageMin = 0.0;
    private double inputVoltageMax = 0.0;
    private double outputVoltage = 0.0;
    private double outputCurrent = 0.0;
    private double switchFrequency = 0.0;
    private double switchCapacitance = 0.0;
    private double maxRippleRatio = 0.0;
    private double maxDutyCycle = 0.0;
    /**
     * Fixed by calculate rather than taken from an entry. It enters the turns ratio, the duty, the
     * inductor voltage and the diode loss.
     */
    private double diodeDrop = 0.0;
    /**
     * Peak-to-peak ripple allowances from which solve sizes Cin and Cout.
     */
    private double inputRipple = 0.0;
    private double outputRipple = 0.0;
    /**
     * Set by computeTable after solve. findNode returns it for both Vu and Zc, and getPrimaryItems
     * evaluates the output capacitor at this frequency.
     */
    private double crossoverFrequency = 0.0;
    /**
     * True only after solve finds both input corners feasible. getPrimaryItems and
     * getSecondaryItems test it; findNode and the waveform methods do not.
     */
    private boolean solved = false;
    /**
     * Design values from computeTable. Each Nominal copy equals its partner right after
     * computeTable, and findNode and getPrimaryItems pass both to ComponentValue.
     */
    private double turnsRatioNominal = 0.0;
    private double turnsRatio = 0.0;
    private double primaryInductanceNominal = 0.0;
    private double primaryInductance = 0.0;
    private double outputInductanceNominal = 0.0;
    private double outputInductance = 0.0;
    private double shuntInductance = 0.0;
    /**
     * Set by solve only when both corners are feasible. A failed solve leaves the values of the
     * previous successful run in place, or zero on a new instance.
     */
    private double inputCapacitance = 0.0;
    private double outputCapacitance = 0.0;
    private double outputEsr = 0.0;
    /**
     * Worst-case values over the two input corners. solve resets them to zero, and updateMaxima
     * raises each one with Math.max after every feasible corner.
     */
    private double maxMagnetizingCurrent = 0.0;
    private double maxMagnetizingPercent = 0.0;
    private double maxPrimaryRmsCurrent = 0.0;
    private double maxInductorRmsCurrent = 0.0;
    /**
     * Ripple at each corner in amperes and as a percentage of outputCurrent. With the defaults
     * this is 10.0 A (20 %) at 420 V and 4.70 A (9.4 %) at 370 V.
     */
    private double rippleAtMinInput = 0.0;
    private double ripplePercentAtMinInput = 0.0;
    private double rippleAtMaxInput = 0.0;
    private double ripplePercentAtMaxInput = 0.0;
    private double maxSwitchRmsCurrent = 0.0;
    private double maxPrimaryPeakCurrent = 0.0;
    /**
     * Rise from primaryCurrentStart to the peak at whichever corner set maxPrimaryPeakCurrent.
     * With the defaults it is 2.487 − 1.267 = 1.22 A, from the 420 V corner.
     */
    private double primaryRippleAtPeak = 0.0;
    private double maxDiodeAvgCurrent = 0.0;
    private double maxDiodeRmsCurrent = 0.0;
    private double maxInductorPeakCurrent = 0.0;
    private double maxDiodeLoss = 0.0;
    private double maxInputCapRmsCurrent = 0.0;
    private double maxOutputCapRmsCurrent = 0.0;
    /**
     * Input power, which is output power plus the conduction loss of both diodes, at each corner.
     * getPrimaryItems divides each by its own voltage to show the input-current range.
     */
    private double inputPowerAtMinInput = 0.0;
    private double inputPowerAtMaxInput = 0.0;

    /**
     * Registers the eight entries under the keys that calculate reads back, so the two lists must
     * match. The default texts give the worked case used in the comments below: 370–420 V in, 12 V
     * at 50 A out, 100 (kHz), 100 (pF), 20 (%) ripple and 90 (%) duty.
     */
    PhaseShiftConverter(int id) {
        super(ConverterTopology.PhaseShiftedFullBridgeBasic, id);
        AbstractMap map = this.getContext();
        map.put("Vinmin", new Message(3, R.string.PwrInVinMin, "370", 0.1D, 10000.0D));
        map.put("Vinmax", new Message(3, R.string.PwrInVinMax, "420", 0.1D, 10000.0D));
        map.put("Vout", new Message(3, R.string.PwrInVout, "12", 0.1D, 10000.0D));
        map.put("Iout", new Message(3, R.string.PwrInIout, "50", 1.0E-3D, 500.0D));
        map.put("Fsw", new Message(3, R.string.PwrConvInFswK, "100", 10.0D, 10000.0D));
        map.put("C", new Message(3, R.string.PwrConvInSwOutCapP, "100", 1.0D, 10000.0D));
        map.put("dImax", new Message(3, R.string.PwrConvInMaxDInd, "20", 1.0D, 200.0D));
        map.put("DC", new Message(3, R.string.PwrConvInDCmax, "90", 1.0D, 99.99D));
    }

    /**
     * 12 V · 50 A = 600 W with the defaults. The diode drop is left out here but is included in
     * inputPower.
     */
    private double outputPower() {
        return this.outputVoltage * this.outputCurrent;
    }

    /**
     * The result is a time in seconds: the part of each half-period left after the transfer
     * interval. At D = 0.797 and 100 kHz it is 0.203/200 kHz ≈ 1.02 µs, the same as freewheelTime
     * from checkDutyFeasible at 420 V.
     */
    private double rampSlope(double duty) {
        double frequency = this.switchFrequency;
        return (1.0 - duty) / (frequency + frequency);
    }

    /**
     * Reflects the magnetizing inductance into one secondary half through n²: 1.971 mH / 26.64² ≈
     * 2.78 µH. getPrimaryItems shows it as 2× this value, one for each half.
     */
    private double secondaryInductance() {
        double primary = this.primaryInductance;
        double ratio = this.turnsRatio;
        return primary / (ratio * ratio);
    }

    // Breakpoints of one switching period, with a small offset on both sides of every edge.
    private double[] timePoints() {
        // Returns fifteen times running from 0 to 1.5 periods plus freewheelTime, placed 1 ns
        // either side of each edge so a plotted step draws as a near-vertical segment. Every
        // voltage and current array built below has fifteen entries matched to these by index. At
        // 420 V and 100 kHz the edges fall near 1.016, 5, 6.016, 10, 11.016 and 15 µs. The method
        // reads halfPeriod and freewheelTime, so checkDutyFeasible must run first. When
        // freewheelTime is 0 the third point, −1 ns, comes before the second.
        double half = this.halfPeriod;
        double freewheel = this.freewheelTime;
        double period = half + half;
        double halfPlusFreewheel = half + freewheel;
        double periodPlusFreewheel = period + freewheel;
        double threeHalves = period + half;
        return new double[]{0.0D, 1.0E-9D, freewheel - 1.0E-9D, freewheel + 1.0E-9D, half - 1.0E-9D, half + 1.0E-9D,
                halfPlusFreewheel - 1.0E-9D, halfPlusFreewheel + 1.0E-9D, period - 1.0E-9D, period + 1.0E-9D,
                periodPlusFreewheel - 1.0E-9D, periodPlusFreewheel + 1.0E-9D, threeHalves - 1.0E-9D, threeHalves + 1.0E-9D,
                threeHalves + freewheel - 1.0E-9D};
    }

    /**
     * Formats the duty, the freewheel time and the full period 1/fsw from the fields
     * checkDutyFeasible left. At 420 V these are 79.7 %, 1.02 µs and 10 µs.
     */
    private String waveformCaption() {
        return TheApp.formatString(R.string.WavDCPhasePeriod3, UnitFormatter.formatPercent(this.effectiveDuty * 100.0),
                UnitFormatter.formatSeconds(this.freewheelTime), UnitFormatter.formatSeconds(1.0 / this.switchFrequency));
    }

    /**
     * When settings.active is set, fills result with a second-order response of the output filter.
     * Each entry is the numerator gain·(1 + jω/ωz), with ωz = 1/(Cout·ESR), passed to divide with
     * ωn² − ω² and ω·2ζωn. When it is not set, each entry is 1 + 0j. result is filled in place and
     * needs at least frequencies.length slots.
     */
    @Override
    public final Complex[] computeResponse(Settings settings, double[] frequencies, Complex[] result) {
        if(settings.active) {
            double vinMin = this.inputVoltageMin;
            double cout = this.outputCapacitance;
            double esr = this.outputEsr;
            // The load includes the diode drop: 12.5/50 = 0.25 Ω with the defaults. getYValues
            // uses Vout/Iout instead.
            double loadResistance = (this.outputVoltage + this.diodeDrop) / this.outputCurrent;
            // After solve, outputEsr = 1/(2π·fsw·Cout), so this reduces to 2π·fsw, about 628
            // krad/s at 100 kHz.
            double zeroFrequency = 1.0 / (cout * esr);
            // The shunt inductance enters as a resistance 4·fsw·Lsh, reflected through n² and
            // added to the load: 4·100 kHz·10.0 µH/709.7 ≈ 5.6 mΩ on top of 0.25 Ω.
            double shuntTerm = this.switchFrequency * 4.0 * this.shuntInductance;
            double ratio = this.turnsRatio;
            double effectiveResistance = 0.0 + loadResistance + shuntTerm / (ratio * ratio);
            double totalResistance = esr + loadResistance;
            // gain divides by this term, so settings.factor enters inversely.
            double modulatorTerm = ratio * settings.factor * totalResistance;
            double inductance = this.outputInductance;
            double naturalFrequency = Math.sqrt(effectiveResistance / (inductance * totalResistance * cout));
            double inductiveRoot = Math.sqrt(inductance / cout);
            double gain = vinMin * loadResistance / (modulatorTerm * inductance * cout);
            double capacitiveRoot = Math.sqrt(cout / inductance);
            double resistanceProduct = totalResistance * effectiveResistance;
            // With the default design, √(L/C) ≈ 0.156, √(C/L) ≈ 6.41 and the resistance product ≈
            // 0.0717. That gives ζ ≈ (0.156 + 6.41·0.0092)/(2·0.268) ≈ 0.40, with ωn ≈ 1.17·10⁵
            // rad/s.
            double dampingFactor = (inductiveRoot + capacitiveRoot * (resistanceProduct - loadResistance * loadResistance)) / (Math.sqrt(resistanceProduct) * 2.0);
            double naturalSquared = naturalFrequency * naturalFrequency;
            // Coefficient of jω in the denominator, 2ζωn ≈ 9.4·10⁴ rad/s with the defaults.
            double bandwidth = naturalFrequency * (dampingFactor + dampingFactor);

            for(int i = 0; i < frequencies.length; ++i) {
                // Converts hertz to rad/s so that ω matches zeroFrequency and naturalFrequency,
                // which are both in rad/s.
                double omega = frequencies[i] * 6.283185307179586;
                result[i] = (new Complex(gain, gain * omega / zeroFrequency)).divide(naturalSquared - omega * omega, omega * bandwidth);
            }

            return result;
        } else {
            for(int i = 0; i < frequencies.length; ++i) {
                result[i] = new Complex(1.0, 0.0);
            }

            return result;
        }
    }

    /**
     * Maps a schematic name to its value object. L1, T1 and TR receive their Nominal field and its
     * partner, other single-value parts receive the same field twice, the four switches receive a
     * text entry with stress rows, and any other name returns null.
     */
    @Override
    public final ComponentValue findNode(String name, boolean flag) {
        switch(name) {
            case "ESRcout":
                return new ComponentValue(this, name, 1, this.outputEsr, this.outputEsr);
            case "D1":
            case "D2":
                return new ComponentValue(this, name, -11, this.diodeDrop, this.diodeDrop);
            case "L1":
                return new ComponentValue(this, name, 8, this.outputInductanceNominal, this.outputInductance);
            case "Q1":
            case "Q2":
            case "Q3":
            case "Q4":
                // All four switches share one set of rows, because updateMaxima keeps a single set
                // of switch maxima.
                return (new ComponentValue(this, name, -48, TheApp.getStringById(R.string.LblFETn)))
                        .addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(this.switchMaxVoltage()))
                        .addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(this.maxSwitchRmsCurrent))
                        .addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(this.maxPrimaryPeakCurrent))
                        .addRow(TheApp.getStringById(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmps(this.primaryRippleAtPeak));
            case "Ri":
                return new ComponentValue(this, name, -11, this.inputRipple, this.inputRipple);
            case "T1":
                return new ComponentValue(this, name, 8, this.primaryInductanceNominal, this.primaryInductance);
            case "Ro":
                return new ComponentValue(this, name, -11, this.outputRipple, this.outputRipple);
            case "TR":
                return new ComponentValue(this, name, -40, this.turnsRatioNominal, this.turnsRatio);
            case "Vu":
            case "Zc":
                return new ComponentValue(this, name, TheApp.getStringById(R.string.PwrLblFc), -18, this.crossoverFrequency, this.crossoverFrequency);
            case "Cin":
                return new ComponentValue(this, name, 5, this.inputCapacitance, this.inputCapacitance);
            case "Cout":
                return new ComponentValue(this, name, 5, this.outputCapacitance, this.outputCapacitance);
            default:
                return null;
        }
    }

    /**
     * Builds the result list for the schematic. While solved is false it holds a single "Ir" entry
     * with a no-solution text; otherwise it has one entry per part and annotation, ending with
     * "Im". Everything comes from design values and maxima, so a later evaluate call does not
     * change what this returns.
     */
    @Override
    public final ArrayList getPrimaryItems(boolean flag) {
        ArrayList list = new ArrayList();
        ComponentValue last;
        if(!this.solved) {
            last = new ComponentValue(this, "Ir", -49, TheApp.getStringById(R.string.SchNoSolution));
        } else {
            // Switch stress is the maximum input voltage, 420 V with the defaults, shown next to
            // the RMS and peak maxima.
            double switchVoltage = this.switchMaxVoltage();
            String q1Text = UnitFormatter.formatVolts(switchVoltage) + "/" + UnitFormatter.formatAmps(this.maxSwitchRmsCurrent) + "/" + UnitFormatter.formatAmps(this.maxPrimaryPeakCurrent);
            // The four switch entries differ only in name. Their text is voltage/RMS/peak, so the
            // peak part reads 2.49 A with the defaults.
            list.add((new ComponentValue(this, "Q1", 46, q1Text)).addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(switchVoltage)).addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(this.maxSwitchRmsCurrent)).addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(this.maxPrimaryPeakCurrent)).addRow(TheApp.getStringById(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmps(this.primaryRippleAtPeak)));
            String q2Text = UnitFormatter.formatVolts(switchVoltage) + "/" + UnitFormatter.formatAmps(this.maxSwitchRmsCurrent) + "/" + UnitFormatter.formatAmps(this.maxPrimaryPeakCurrent);
            list.add((new ComponentValue(this, "Q2", 46, q2Text)).addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(switchVoltage)).addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(this.maxSwitchRmsCurrent)).addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(this.maxPrimaryPeakCurrent)).addRow(TheApp.getStringById(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmps(this.primaryRippleAtPeak)));
            String q3Text = UnitFormatter.formatVolts(switchVoltage) + "/" + UnitFormatter.formatAmps(this.maxSwitchRmsCurrent) + "/" + UnitFormatter.formatAmps(this.maxPrimaryPeakCurrent);
            list.add((new ComponentValue(this, "Q3", 46, q3Text)).addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(switchVoltage)).addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(this.maxSwitchRmsCurrent)).addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(this.maxPrimaryPeakCurrent)).addRow(TheApp.getStringById(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmps(this.primaryRippleAtPeak)));
            String q4Text = UnitFormatter.formatVolts(switchVoltage) + "/" + UnitFormatter.formatAmps(this.maxSwitchRmsCurrent) + "/" + UnitFormatter.formatAmps(this.maxPrimaryPeakCurrent);
            list.add((new ComponentValue(this, "Q4", 46, q4Text)).addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(switchVoltage)).addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(this.maxSwitchRmsCurrent)).addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(this.maxPrimaryPeakCurrent)).addRow(TheApp.getStringById(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmps(this.primaryRippleAtPeak)));
            // Each diode must block twice the reflected maximum input, 2·420/26.64 ≈ 31.5 V.
            double reverseVoltage = this.diodeReverseVoltage();
            // Diode text is reverse voltage / average / peak, with the peak taken from the output
            // inductor's maximum: 31.5 V / 25 A / 55 A with the defaults.
            String d1Text = UnitFormatter.formatVolts(reverseVoltage) + "/" + UnitFormatter.formatAmps(this.maxDiodeAvgCurrent) + "/" + UnitFormatter.formatAmps(this.maxInductorPeakCurrent);
            list.add((new ComponentValue(this, "D1", 43, d1Text)).addRow(TheApp.getStringById(R.string.ICVfrw), UnitFormatter.formatVolts(this.diodeDrop)).addRow(TheApp.getStringById(R.string.ICVrev), UnitFormatter.formatVolts(reverseVoltage)).addRow(TheApp.getStringById(R.string.ICIavg), UnitFormatter.formatAmps(this.maxDiodeAvgCurrent)).addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(this.maxDiodeRmsCurrent)).addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(this.maxInductorPeakCurrent)).addRow(TheApp.getStringById(R.string.ICPwrDissipation), UnitFormatter.formatWatts(this.maxDiodeLoss)));
            String d2Text = UnitFormatter.formatVolts(reverseVoltage) + "/" + UnitFormatter.formatAmps(this.maxDiodeAvgCurrent) + "/" + UnitFormatter.formatAmps(this.maxInductorPeakCurrent);
            list.add((new ComponentValue(this, "D2", 43, d2Text)).addRow(TheApp.getStringById(R.string.ICVfrw), UnitFormatter.formatVolts(this.diodeDrop)).addRow(TheApp.getStringById(R.string.ICVrev), UnitFormatter.formatVolts(reverseVoltage)).addRow(TheApp.getStringById(R.string.ICIavg), UnitFormatter.formatAmps(this.maxDiodeAvgCurrent)).addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(this.maxDiodeRmsCurrent)).addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(this.maxInductorPeakCurrent)).addRow(TheApp.getStringById(R.string.ICPwrDissipation), UnitFormatter.formatWatts(this.maxDiodeLoss)));
            // Cin's voltage row adds half the ripple to the maximum input, 420 + 1.85 = 421.85 V.
            // Its ESR row is the reactance target, about 0.67 Ω for 2.37 µF.
            list.add((new ComponentValue(this, "Cin", 5, this.inputCapacitance, this.inputCapacitance)).addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(this.inputVoltageMax + this.inputRipple * 0.5)).addRow(TheApp.getStringById(R.string.ICRippleCurrent), UnitFormatter.formatAmps(this.maxInputCapRmsCurrent)).addRow(TheApp.getStringById(R.string.ICEsr), UnitFormatter.formatResistance(this.inputEsrTarget())));
            // Cout's voltage row is Vout plus half its ripple, 12.06 V, and the ESR row is the
            // value solve chose.
            list.add((new ComponentValue(this, "Cout", 5, this.outputCapacitance, this.outputCapacitance)).addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(this.outputVoltage + this.outputRipple * 0.5)).addRow(TheApp.getStringById(R.string.ICRippleCurrent), UnitFormatter.formatAmps(this.maxOutputCapRmsCurrent)).addRow(TheApp.getStringById(R.string.ICEsr), UnitFormatter.formatResistance(this.outputEsr)));
            // Both secondary halves share one ratio, so the same text appears twice in the T1
            // ratio row.
            String ratioText = UnitFormatter.formatNumber(this.turnsRatio) + ":1";
            list.add((new ComponentValue(this, "T1", 8, this.primaryInductanceNominal, this.primaryInductance)).addRow(TheApp.getStringById(R.string.ICLratios), ratioText + ", " + ratioText).addRow(TheApp.getStringById(R.string.ICLwp), UnitFormatter.formatHenrysCompact(this.primaryInductance)).addRow(TheApp.getStringById(R.string.ICIrmsWp), UnitFormatter.formatAmps(this.maxPrimaryRmsCurrent)).addRow(TheApp.getStringById(R.string.ICIpeakWp), UnitFormatter.formatAmps(this.maxPrimaryPeakCurrent)).addRow(TheApp.getStringById(R.string.ICLws), "2\u00d7 " + UnitFormatter.formatHenrysCompact(this.secondaryInductance())).addRow(TheApp.getStringById(R.string.ICIrmsWs), UnitFormatter.formatAmps(this.maxDiodeRmsCurrent)).addRow(TheApp.getStringById(R.string.ICIpeakWs), UnitFormatter.formatAmps(this.maxInductorPeakCurrent)));
            String turnsText = TheApp.formatString(R.string.PwrConvSchInTurnRatio1, UnitFormatter.formatNumber(this.turnsRatio));
            list.add(new ComponentValue(this, "TR", -49, turnsText));
            // The shunt inductor carries the primary current, so its rows reuse the primary RMS
            // and peak maxima.
            list.add((new ComponentValue(this, "Lsh", 7, this.shuntInductance, this.shuntInductance)).addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(this.maxPrimaryRmsCurrent)).addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(this.maxPrimaryPeakCurrent)));
            list.add((new ComponentValue(this, "L1", 8, this.outputInductanceNominal, this.outputInductance)).addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(this.maxInductorRmsCurrent)).addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(this.maxInductorPeakCurrent)));
            String inputVoltageText = UnitFormatter.formatVolts(this.inputVoltageMin) + "\u2026" + UnitFormatter.formatVolts(this.inputVoltageMax);
            list.add(new ComponentValue(this, "Vi", -49, inputVoltageText));
            // Input current is the power at each corner divided by that corner's voltage: 625
            // W/370 V ≈ 1.69 A, then 625 W/420 V ≈ 1.49 A. The range therefore reads from high to
            // low.
            String inputCurrentText = UnitFormatter.formatAmps(this.inputPowerAtMinInput / this.inputVoltageMin) + "\u2026" + UnitFormatter.formatAmps(this.inputPowerAtMaxInput / this.inputVoltageMax);
            list.add(new ComponentValue(this, "Ii", -49, inputCurrentText));
            String inputPowerText = UnitFormatter.formatWatts(this.inputPowerAtMinInput) + "\u2026" + UnitFormatter.formatWatts(this.inputPowerAtMaxInput);
            list.add(new ComponentValue(this, "Pi", -49, inputPowerText));
            String inputRippleText = TheApp.formatString(R.string.PwrConvSchInVripple1, UnitFormatter.formatVolts(this.inputRipple));
            list.add(new ComponentValue(this, "Ri", -49, inputRippleText));
            String outputVoltageText = UnitFormatter.formatVolts(this.outputVoltage);
            list.add(new ComponentValue(this, "Vo", -49, outputVoltageText));
            String outputCurrentText = UnitFormatter.formatAmps(this.outputCurrent);
            list.add(new ComponentValue(this, "Io", -49, outputCurrentText));
            String outputPowerText = UnitFormatter.formatWatts(this.outputPower());
            list.add(new ComponentValue(this, "Po", -49, outputPowerText));
            String outputRippleText = TheApp.formatString(R.string.PwrConvSchInVripple1, UnitFormatter.formatVolts(this.outputRipple));
            list.add(new ComponentValue(this, "Ro", -49, outputRippleText));
            double frequency = this.crossoverFrequency;
            String frequencyText = UnitFormatter.formatHertz(frequency);
            // ConverterModel computes both values from crossoverFrequency, Cout and its ESR. The
            // second value also takes outputCurrent and is formatted as a voltage.
            String impedanceText = String.format("%s @ %s", UnitFormatter.formatOhms(ConverterModel.impedanceMagnitude(frequency, this.outputCapacitance, this.outputEsr)), frequencyText);
            list.add(new ComponentValue(this, "Zc", -49, impedanceText));
            String deviationText = TheApp.formatString(R.string.PwrConvSchVu3, UnitFormatter.formatVolts(ConverterModel.capacitorRmsCurrent(frequency, this.outputCurrent, this.outputCapacitance, this.outputEsr)), UnitFormatter.formatAmps(this.outputCurrent), frequencyText);
            list.add(new ComponentValue(this, "Vu", -49, deviationText));
            String switchFrequencyText = TheApp.formatString(R.string.PwrConvSchF1, UnitFormatter.formatHertz(this.switchFrequency));
            list.add(new ComponentValue(this, "Fsw", -49, switchFrequencyText));
            String periodText = TheApp.formatString(R.string.PwrConvSchT1, UnitFormatter.formatSeconds(1.0 / this.switchFrequency));
            list.add(new ComponentValue(this, "T", -49, periodText));
            // Minimum duty comes from the maximum input and maximum duty from the minimum input:
            // 0.797 and 0.905 with the defaults. The third value in each text is rampSlope, 1.02
            // µs and 0.48 µs.
            double minDuty = this.computeDutyRatio(this.inputVoltageMax);
            String minDutyText = TheApp.formatString(R.string.PwrConvSchPSDCmin3, UnitFormatter.formatPercent(minDuty * 100.0), UnitFormatter.formatSeconds(this.halfPeriodTime()), UnitFormatter.formatSeconds(this.rampSlope(minDuty)));
            list.add(new ComponentValue(this, "Dmin", -49, minDutyText));
            double maxDuty = this.computeDutyRatio(this.inputVoltageMin);
            String maxDutyText = TheApp.formatString(R.string.PwrConvSchPSDCmax3, UnitFormatter.formatPercent(100.0 * maxDuty), UnitFormatter.formatSeconds(this.halfPeriodTime()), UnitFormatter.formatSeconds(this.rampSlope(maxDuty)));
            list.add(new ComponentValue(this, "Dmax", -49, maxDutyText));
            // Ripple in amperes at both corners, then as percentages: 10.0 A and 4.70 A, 20 % and
            // 9.4 %.
            String rippleText = TheApp.formatString(R.string.PwrConvSchIripple4, UnitFormatter.formatAmps(this.rippleAtMinInput), UnitFormatter.formatAmps(this.rippleAtMaxInput), UnitFormatter.formatPercent(this.ripplePercentAtMinInput), UnitFormatter.formatPercent(this.ripplePercentAtMaxInput));
            list.add(new ComponentValue(this, "Ir", -49, rippleText));
            String magnetizingText = TheApp.formatString(R.string.PwrConvSchMaxImag2, UnitFormatter.formatAmps(this.maxMagnetizingCurrent), UnitFormatter.formatPercent(this.maxMagnetizingPercent));
            last = new ComponentValue(this, "Im", -49, magnetizingText);
        }

        // Both branches add exactly one final entry here, so the list is never empty.
        list.add(last);
        return list;
    }

    /**
     * Returns four constant {1, 1} pairs whatever the design; no field is read.
     */
    @Override
    public final float[][] getCurve() {
        return new float[][]{{1.0F, 1.0F}, {1.0F, 1.0F}, {1.0F, 1.0F}, {1.0F, 1.0F}};
    }

    /**
     * Adds the duty range and the minimum load only when solved is true; otherwise the list is
     * empty. The duty pair is computed at the maximum input first, then the minimum: 0.797 and
     * 0.905 by default.
     */
    @Override
    public final ArrayList getSecondaryItems(boolean flag) {
        ArrayList list = new ArrayList();
        if(this.solved) {
            list.add(new InfoRow(TheApp.getStringById(R.string.PwrConvDuty), TheApp.formatString(R.string.PwrConvDutyParam2, UnitFormatter.formatNumber(this.computeDutyRatio(this.inputVoltageMax)), UnitFormatter.formatNumber(this.computeDutyRatio(this.inputVoltageMin)))));
            // The minimum load is shown as a resistance and as Vout over it: about 2.38 Ω and 5.04
            // A with the defaults.
            double minLoad = this.computeMinLoad();
            String minLoadText = UnitFormatter.formatResistance(minLoad) + " / " + UnitFormatter.formatAmps(this.outputVoltage / minLoad);
            list.add(new InfoRow(TheApp.getStringById(R.string.PwrConvMinLoad), minLoadText));
        }

        return list;
    }

    /**
     * Starts from baseSchematic and adds six small waveform sketches beside the parts, output
     * wires with a sweep curve, a frame around the turns-ratio label and text anchors. The anchor
     * texts repeat the names getPrimaryItems uses for its annotation entries. Nothing here reads
     * the design values.
     */
    @Override
    public final ArrayList getDisplayItems(boolean flag) {
        ArrayList list = baseSchematic();
        addBipolarWave(list, 150.0F, 385.0F);
        addUpperRampWave(list, 350.0F, 385.0F);
        addBipolarRampWave(list, 50.0F, 0.0F);
        addLowerRampWave(list, 450.0F, 0.0F);
        addUpperPulseWave(list, 550.0F, 250.0F);
        addLowerPulseWave(list, 550.0F, 25.0F);
        list.add(new Polyline(SchematicElement.WIRE, new float[]{800.0F, 850.0F}, new float[]{-160.0F, -160.0F}));
        list.add(new Polyline(SchematicElement.WIRE, new float[]{800.0F, 850.0F}, new float[]{-185.0F, -185.0F}));
        ConverterModel.addSweepCurveH(list, 725.0F, -185.0F);
        list.add(new Polyline(SchematicElement.FRAME, 0.1F, new float[]{465.0F, 465.0F, 645.0F, 645.0F, 465.0F}, new float[]{-60.0F, -20.0F, -20.0F, -60.0F, -60.0F}));
        list.add(new TextLabel("TR", 475.0F, -50.0F));
        list.add(new TextLabel("Vi", 0.0F, 350.0F));
        list.add(new TextLabel("Ii", 0.0F, 330.0F));
        list.add(new TextLabel("Pi", 0.0F, 310.0F));
        list.add(new TextLabel("Ri", 0.0F, 150.0F));
        list.add(new TextLabel("Vo", 750.0F, 200.0F));
        list.add(new TextLabel("Io", 750.0F, 180.0F));
        list.add(new TextLabel("Po", 750.0F, 160.0F));
        list.add(new TextLabel("Vu", 850.0F, -100.0F, 1));
        list.add(new TextLabel("Zc", 850.0F, -125.0F, 1));
        list.add(new TextLabel("Ro", 850.0F, -150.0F, 1));
        list.add(new TextLabel("Fsw", 0.0F, 100.0F));
        list.add(new TextLabel("T", 0.0F, 75.0F));
        list.add(new TextLabel("Dmin", 0.0F, -150.0F));
        list.add(new TextLabel("Dmax", 0.0F, -175.0F));
        list.add(new TextLabel("Ir", 0.0F, -200.0F));
        list.add(new TextLabel("Im", 0.0F, -225.0F));
        return list;
    }

    /**
     * Returns one name chosen by settings.active, the same flag that switches computeResponse and
     * getYValues between their two models.
     */
    @Override
    public final String[] getNames(Settings settings) {
        return settings.active?new String[]{"Fdp"}:new String[]{"Fp"};
    }

    /**
     * Returns one entry whatever the settings, just as getXValues returns one value.
     */
    @Override
    public final String[] getUnits(Settings settings) {
        return new String[]{"Fz.esr"};
    }

    /**
     * Recomputes the operating point for the given input voltage and current before dispatching,
     * because every waveform builder reads the fields checkDutyFeasible writes. An infeasible
     * point zeroes those fields, so the builders then draw zero currents. An unknown name yields
     * an empty WaveformSummary. The call replaces the 370 V point that solve left, but the stored
     * maxima do not depend on it.
     */
    @Override
    public final WaveformSummary evaluate(String name, double inputVoltage, double current) {
        this.checkDutyFeasible(inputVoltage, current);
        switch(name) {
            case "D1":
                return this.diodeOneWaveform(inputVoltage);
            case "D2":
                return this.diodeTwoWaveform(inputVoltage);
            case "L1":
                return this.inductorWaveform(inputVoltage);
            case "Q1":
                return this.q1Waveform(inputVoltage);
            case "Q2":
                return this.q2Waveform(inputVoltage);
            case "Q3":
                return this.q3Waveform(inputVoltage);
            case "Q4":
                return this.q4Waveform(inputVoltage);
            case "Cin":
                return this.inputCapWaveform(inputVoltage);
            case "Cout":
                return this.outputCapWaveform();
            default:
                // The winding labels are runtime strings, so they cannot be switch cases and are
                // tested here with equals.
                if(LBL_TR_PRIMARY.equals(name)) {
                    return this.primaryWaveform(inputVoltage);
                }
                if(LBL_TR_SEC1.equals(name)) {
                    return this.secondaryOneWaveform(inputVoltage);
                }
                if(LBL_TR_SEC2.equals(name)) {
                    return this.secondaryTwoWaveform(inputVoltage);
                }
                return new WaveformSummary();
        }
    }

    /**
     * Returns the output capacitor's ESR zero in hertz. Because solve sets outputEsr to
     * 1/(2π·fsw·Cout), the product cancels and the value equals switchFrequency, 100 kHz by
     * default, whatever Cout is.
     */
    @Override
    public final double[] getXValues(Settings settings) {
        return new double[]{1.0 / (this.outputCapacitance * 6.283185307179586 * this.outputEsr)};
    }

    /**
     * When settings.active is set, returns the filter's natural frequency in hertz. It uses
     * computeResponse's expression but with the load Vout/Iout, without the diode drop, and gives
     * about 18.7 kHz with the defaults.
     */
    @Override
    public final double[] getYValues(Settings settings) {
        if(settings.active) {
            double loadResistance = this.outputVoltage / this.outputCurrent;
            double shuntTerm = this.switchFrequency * 4.0 * this.shuntInductance;
            double ratio = this.turnsRatio;
            return new double[]{Math.sqrt((0.0 + loadResistance + shuntTerm / (ratio * ratio)) / ((loadResistance + this.outputEsr) * this.outputInductance * this.outputCapacitance)) / 6.283185307179586};
        }
        // Otherwise returns one pole frequency. settings.maxValue scales the inductor slope,
        // slopeCompensationVoltage adds a ramp, and an extra capacitance 1/(L·π²·(2·fsw)²) is
        // added to Cout.
        double vinMin = this.inputVoltageMin;
        double senseCurrent = settings.maxValue;
        double ratio = this.turnsRatio;
        // Output-inductor current slope during transfer at the minimum input, divided by
        // settings.maxValue and the turns ratio.
        double inductorSlope = (vinMin / ratio - this.outputVoltage - this.diodeDrop) / (senseCurrent * ratio * this.outputInductance);
        double duty = this.computeDutyRatio(vinMin);
        double loadResistance = this.outputVoltage / this.outputCurrent;
        double doubleFrequency = this.switchFrequency * 2.0;
        double samplingCapacitance = 1.0 / (this.outputInductance * Math.PI * Math.PI * doubleFrequency * doubleFrequency);
        // Combines the compensation ramp relative to that slope with 0.5 − D. D is taken at the
        // minimum input, 0.905 by default, so 0.5 − D is negative there.
        double slopeFactor = (1.0 - duty) * this.slopeCompensationVoltage(settings) / inductorSlope + 0.5 - duty;
        double inductance = this.outputInductance;
        double currentGain = slopeFactor / (doubleFrequency * inductance);
        // Evaluates (currentGain·R + 1)/(2π·((Cout + extra)·R + currentGain·L)) with R =
        // Vout/Iout.
        return new double[]{1.0 / (((this.outputCapacitance + samplingCapacitance) * loadResistance + currentGain * inductance) * 6.283185307179586 / (currentGain * loadResistance + 1.0))};
    }

    /**
     * Depends only on outputCurrent: 50 A gives 17.5.
     */
    @Override
    public final double getPower() {
        return this.outputCurrent * 0.35;
    }

    /**
     * Together with getScore and getLoad, returns a stored input unchanged: the output current,
     * the minimum input voltage and the maximum input voltage.
     */
    @Override
    public final double getGain() {
        return this.outputCurrent;
    }

    @Override
    public final double getScore() {
        return this.inputVoltageMin;
    }

    @Override
    public final double getLoad() {
        return this.inputVoltageMax;
    }

    /**
     * When settings.active is set, formats the operating conditions together with settings.factor.
     * Otherwise it prefixes a separate line and adds settings.maxValue, settings.minValue as a
     * percentage and the slope-compensation voltage, the same inputs getYValues uses.
     */
    @Override
    public final String getTitle(Settings settings) {
        if(settings.active) {
            return TheApp.formatString(R.string.PwrLblVMDescr4, TheApp.getStringById(R.string.PwrLblCCM), UnitFormatter.formatVolts(this.inputVoltageMin), UnitFormatter.formatAmps(this.outputCurrent), UnitFormatter.formatVolts(settings.factor));
        } else {
            return TheApp.getStringById(R.string.PwrLblNI) + "\n" + TheApp.formatString(R.string.PwrLblCMDescr6, TheApp.getStringById(R.string.PwrLblCCM), UnitFormatter.formatVolts(this.inputVoltageMin), UnitFormatter.formatAmps(this.outputCurrent), UnitFormatter.formatAmps(settings.maxValue), UnitFormatter.formatPercent(settings.minValue * 100.0), UnitFormatter.formatVolts(this.slopeCompensationVoltage(settings)));
        }
    }

    /**
     * Lists twelve names, each one handled by evaluate: four switches, two diodes, the inductor,
     * three winding labels and both capacitors.
     */
    @Override
    public final String[] getOptions() {
        return new String[]{"Q1", "Q2", "Q3", "Q4", "D1", "D2", "L1", LBL_TR_PRIMARY, LBL_TR_SEC1, LBL_TR_SEC2, "Cout", "Cin"};
    }

    /**
     * Stores the entries only. No derived value changes until computeTable runs, and it reads
     * every field set here.
     */
    @Override
    public final void calculate(DataMap data) throws AnalysisException {
        // The entries are scaled: Fsw "100" becomes 1.0E5, C "100" (pF) becomes 1.0E-10, "20"
        // becomes 0.2, and "90" becomes 0.9.
        this.inputVoltageMin = data.getDouble("Vinmin");
        this.inputVoltageMax = data.getDouble("Vinmax");
        this.outputVoltage = data.getDouble("Vout");
        this.outputCurrent = data.getDouble("Iout");
        this.switchCapacitance = data.getDouble("C") * 1.0E-12D;
        this.maxRippleRatio = data.getDouble("dImax") * 0.01D;
        this.maxDutyCycle = data.getDouble("DC") * 0.01D;
        this.switchFrequency = data.getDouble("Fsw") * 1000.0D;
        this.diodeDrop = 0.5D;
        // Each ripple allowance is 1 % of the voltage it belongs to: 3.7 V from the minimum input
        // of 370 V, and 0.12 V from 12 V out.
        this.inputRipple = this.inputVoltageMin * 0.01D;
        this.outputRipple = this.outputVoltage * 0.01D;
    }

    @Override
    public final void computeResponse(double[] values, double[] minimums, double[] maximums) {
    }

    @Override
    public final void computeTable(double[] values, double[] minimums, double[] maximums) {
        // Ratio and inductances are set before solve, which reads them. The arrays are not read.
        // Crossover comes after solve and depends only on switchFrequency.
        // Np/Ns reaches the DC maximum duty at the lowest input: 370·0.9/12.5 = 26.64.
        this.turnsRatio = this.inputVoltageMin * this.maxDutyCycle / (this.outputVoltage + this.diodeDrop);
        // With the defaults the ratio is 26.64, so n² = 709.7 wherever the code divides by
        // ratio·ratio.
        this.turnsRatioNominal = this.turnsRatio;
        // The magnetizing ripple over the longest transfer, vinMin·D/(2f·Lm), is D/2 of the reflected
        // load: Lm = vinMin·n/(f·Iout) = 370·26.64/(100 kHz·50 A) = 1.971 mH.
        this.primaryInductance = this.inputVoltageMin * this.turnsRatio / (this.switchFrequency * this.outputCurrent);
        this.primaryInductanceNominal = this.primaryInductance;
        // For zero-voltage switching the shunt inductance stores the energy of both switch
        // capacitances at vinMax with the reflected load current: 2·C·Vin²/(Iout/n)².
        double primaryCurrent = this.outputCurrent / this.turnsRatio;
        // With the defaults the reflected current is 50/26.64 ≈ 1.877 A, so Lsh = 2·100
        // pF·420²/1.877² ≈ 10.0 µH.
        this.shuntInductance = 2.0D * this.switchCapacitance * this.inputVoltageMax * this.inputVoltageMax / (primaryCurrent * primaryCurrent);
        // The output inductor runs at 2·fsw; its ripple is dImax of the load at vinMax.
        this.outputInductance = (this.outputVoltage + this.diodeDrop) * (1.0D - this.computeDutyRatio(this.inputVoltageMax)) / (this.maxRippleRatio * this.outputCurrent * 2.0D * this.switchFrequency);
        // At the maximum input computeDutyRatio gives 0.797, so L1 = 12.5·0.203/(0.2·50·2·100 kHz)
        // ≈ 1.27 µH. That call reads shuntInductance and primaryInductance, so this assignment
        // must come after both.
        this.outputInductanceNominal = this.outputInductance;
        // solve needs all four design values. A failed solve leaves solved false and the capacitor
        // values as they were.
        this.solve();
        this.crossoverFrequency = this.defaultCrossoverFrequency();
    }

    /**
     * Draws the input voltage flat. The current stays at the input average during freewheel and,
     * during each transfer, ramps from capStart to capEnd, the average minus the primary current.
     * At 420 V that is from 0.221 A down to −0.999 A.
     */
    private WaveformSummary inputCapWaveform(double inputVoltage) {
        double[] voltages = new double[]{inputVoltage, inputVoltage, inputVoltage, inputVoltage, inputVoltage, inputVoltage, inputVoltage, inputVoltage, inputVoltage, inputVoltage, inputVoltage, inputVoltage, inputVoltage, inputVoltage, inputVoltage};
        double average = this.inputCurrentAvg;
        double start = this.inputCapCurrentStart;
        double end = this.inputCapCurrentEnd;
        double[] currents = new double[]{average, average, average, start, end, average, average, start, end, average, average, start, end, average, average};
        return new WaveformSummary(this.timePoints(), voltages, currents, this.waveformCaption(), WaveformSummary.voltageSummary("Cin", inputVoltage, inputVoltage), WaveformSummary.currentSummary("Cin", this.inputCapCurrentEnd, this.inputCurrentAvg, this.inputCapRmsCurrent, 0.0D));
    }

    /**
     * Takes no voltage, so it draws the inductor ripple from the last checkDutyFeasible call. The
     * capacitor current swings between Iout − valley and Iout − peak: +5 A and −5 A at 420 V.
     */
    private WaveformSummary outputCapWaveform() {
        double vout = this.outputVoltage;
        double[] voltages = new double[]{vout, vout, vout, vout, vout, vout, vout, vout, vout, vout, vout, vout, vout, vout, vout};
        double max = this.outputCapCurrentMax;
        double min = this.outputCapCurrentMin;
        double[] currents = new double[]{max, max, min, min, max, max, min, min, max, max, min, min, max, max, min};
        return new WaveformSummary(this.timePoints(), voltages, currents, this.waveformCaption(), WaveformSummary.voltageSummary("Cout", this.outputVoltage, this.outputVoltage), WaveformSummary.currentSummary("Cout", this.outputCapCurrentMin, this.outputCapCurrentMax, this.outputCapRmsCurrent, 0.0D));
    }

    /**
     * D1 conducts the inductor current from the start of one transfer interval to the end of the
     * freewheel interval after it, rising from valley to peak and falling back. It is off for the
     * next pair of intervals, where it blocks 0.5 − 2·417.9/26.64 ≈ −30.9 V at 420 V.
     */
    private WaveformSummary diodeOneWaveform(double inputVoltage) {
        double primary = this.primaryInductance;
        double transformerVoltage = inputVoltage * primary / (primary + this.shuntInductance);
        double drop = this.diodeDrop;
        double reverse = drop - (transformerVoltage + transformerVoltage) / this.turnsRatio;
        double[] voltages = new double[]{drop, drop, drop, drop, drop, drop, drop, reverse, reverse, drop, drop, drop, drop, drop, drop};
        double min = this.inductorCurrentMin;
        double max = this.inductorCurrentMax;
        double[] currents = new double[]{0.0D, 0.0D, 0.0D, min, max, max, min, 0.0D, 0.0D, 0.0D, 0.0D, min, max, max, min};
        return new WaveformSummary(this.timePoints(), voltages, currents, this.waveformCaption(), WaveformSummary.voltageSummary("D1", reverse, this.diodeDrop), WaveformSummary.currentSummary("D1", this.inductorCurrentMin, this.inductorCurrentMax, this.diodeRmsCurrent, this.diodeAvgCurrent));
    }

    /**
     * Mirror of D1 shifted by half a period. At every time point exactly one of the two diode
     * current arrays holds the inductor current, and this diode blocks during the transfer
     * intervals D1 conducts in.
     */
    private WaveformSummary diodeTwoWaveform(double inputVoltage) {
        double primary = this.primaryInductance;
        double transformerVoltage = inputVoltage * primary / (primary + this.shuntInductance);
        double drop = this.diodeDrop;
        double reverse = drop - (transformerVoltage + transformerVoltage) / this.turnsRatio;
        double[] voltages = new double[]{drop, drop, drop, reverse, reverse, drop, drop, drop, drop, drop, drop, reverse, reverse, drop, drop};
        double max = this.inductorCurrentMax;
        double min = this.inductorCurrentMin;
        double[] currents = new double[]{max, max, min, 0.0D, 0.0D, 0.0D, 0.0D, min, max, max, min, 0.0D, 0.0D, 0.0D, 0.0D};
        return new WaveformSummary(this.timePoints(), voltages, currents, this.waveformCaption(), WaveformSummary.voltageSummary("D2", reverse, this.diodeDrop), WaveformSummary.currentSummary("D2", this.inductorCurrentMin, this.inductorCurrentMax, this.diodeRmsCurrent, this.diodeAvgCurrent));
    }

    /**
     * Inductor voltage alternates between −(Vout + drop) in freewheel and the reflected
     * transformer voltage minus that in transfer: −12.5 V and 15.69 − 12.5 ≈ 3.19 V at 420 V. The
     * current rises in transfer and falls in freewheel, twice per period.
     */
    private WaveformSummary inductorWaveform(double inputVoltage) {
        double freewheel = -(this.outputVoltage + this.diodeDrop);
        double primary = this.primaryInductance;
        double transfer = inputVoltage * primary / (primary + this.shuntInductance) / this.turnsRatio + freewheel;
        double[] voltages = new double[]{freewheel, freewheel, freewheel, transfer, transfer, freewheel, freewheel, transfer, transfer, freewheel, freewheel, transfer, transfer, freewheel, freewheel};
        double max = this.inductorCurrentMax;
        double min = this.inductorCurrentMin;
        double[] currents = new double[]{max, max, min, min, max, max, min, min, max, max, min, min, max, max, min};
        return new WaveformSummary(this.timePoints(), voltages, currents, this.waveformCaption(), WaveformSummary.voltageSummary("L1", freewheel, transfer), WaveformSummary.currentSummary("L1", this.inductorCurrentMin, this.inductorCurrentMax, this.inductorRmsCurrent, this.inductorAvgCurrent));
    }

    /**
     * Q1 and Q3 are complementary: each shows Vin while off and 0 while on, for half a period at a
     * time. Q1 is on from half-period to full period and carries −peak to −end in freewheel, then
     * start to peak in transfer.
     */
    private WaveformSummary q1Waveform(double inputVoltage) {
        double[] voltages = new double[]{inputVoltage, inputVoltage, inputVoltage, inputVoltage, inputVoltage, 0.0D, 0.0D, 0.0D, 0.0D, inputVoltage, inputVoltage, inputVoltage, inputVoltage, 0.0D, 0.0D};
        double peak = this.primaryCurrentPeak;
        double[] currents = new double[]{0.0D, 0.0D, 0.0D, 0.0D, 0.0D, -peak, -this.primaryCurrentEnd, this.primaryCurrentStart, peak, 0.0D, 0.0D, 0.0D, 0.0D, -peak, -this.primaryCurrentEnd};
        return new WaveformSummary(this.timePoints(), voltages, currents, this.waveformCaption(), WaveformSummary.voltageSummary("Q1", 0.0D, inputVoltage), WaveformSummary.currentSummary("Q1", this.primaryCurrentStart, this.primaryCurrentPeak, this.switchRmsCurrent, this.leftLegAvgCurrent));
    }

    /**
     * Q2 is on from the start of a transfer interval to the end of the freewheel interval after
     * it, carrying positive current start → peak → end. Q4 is its complement.
     */
    private WaveformSummary q2Waveform(double inputVoltage) {
        double[] voltages = new double[]{inputVoltage, inputVoltage, inputVoltage, 0.0D, 0.0D, 0.0D, 0.0D, inputVoltage, inputVoltage, inputVoltage, inputVoltage, 0.0D, 0.0D, 0.0D, 0.0D};
        double start = this.primaryCurrentStart;
        double peak = this.primaryCurrentPeak;
        double end = this.primaryCurrentEnd;
        double[] currents = new double[]{0.0D, 0.0D, 0.0D, start, peak, peak, end, 0.0D, 0.0D, 0.0D, 0.0D, start, peak, peak, end};
        return new WaveformSummary(this.timePoints(), voltages, currents, this.waveformCaption(), WaveformSummary.voltageSummary("Q2", 0.0D, inputVoltage), WaveformSummary.currentSummary("Q2", this.primaryCurrentStart, this.primaryCurrentPeak, this.switchRmsCurrent, this.rightLegAvgCurrent));
    }

    /**
     * Complement of Q1: on while Q1 is off, with the same current shape shifted by half a period.
     */
    private WaveformSummary q3Waveform(double inputVoltage) {
        double[] voltages = new double[]{0.0D, 0.0D, 0.0D, 0.0D, 0.0D, inputVoltage, inputVoltage, inputVoltage, inputVoltage, 0.0D, 0.0D, 0.0D, 0.0D, inputVoltage, inputVoltage};
        double peak = this.primaryCurrentPeak;
        double end = this.primaryCurrentEnd;
        double start = this.primaryCurrentStart;
        double[] currents = new double[]{0.0D, -peak, -end, start, peak, 0.0D, 0.0D, 0.0D, 0.0D, -peak, -end, start, peak, 0.0D, 0.0D};
        return new WaveformSummary(this.timePoints(), voltages, currents, this.waveformCaption(), WaveformSummary.voltageSummary("Q3", 0.0D, inputVoltage), WaveformSummary.currentSummary("Q3", this.primaryCurrentStart, this.primaryCurrentPeak, this.switchRmsCurrent, this.leftLegAvgCurrent));
    }

    /**
     * Complement of Q2, with the same current shape shifted by half a period.
     */
    private WaveformSummary q4Waveform(double inputVoltage) {
        double[] voltages = new double[]{0.0D, 0.0D, 0.0D, inputVoltage, inputVoltage, inputVoltage, inputVoltage, 0.0D, 0.0D, 0.0D, 0.0D, inputVoltage, inputVoltage, inputVoltage, inputVoltage};
        double peak = this.primaryCurrentPeak;
        double end = this.primaryCurrentEnd;
        double[] currents = new double[]{peak, peak, end, 0.0D, 0.0D, 0.0D, 0.0D, this.primaryCurrentStart, peak, peak, end, 0.0D, 0.0D, 0.0D, 0.0D};
        return new WaveformSummary(this.timePoints(), voltages, currents, this.waveformCaption(), WaveformSummary.voltageSummary("Q4", 0.0D, inputVoltage), WaveformSummary.currentSummary("Q4", this.primaryCurrentStart, this.primaryCurrentPeak, this.switchRmsCurrent, this.rightLegAvgCurrent));
    }

    /**
     * The primary sees the transformer share of Vin during transfer, ±417.9 V at 420 V, and zero
     * during freewheel. Its current changes sign each half-period, so the array is symmetric about
     * zero and the summary passes 0 as the average.
     */
    private WaveformSummary primaryWaveform(double inputVoltage) {
        double primary = this.primaryInductance;
        double positive = inputVoltage * primary / (primary + this.shuntInductance);
        double negative = -positive;
        double[] voltages = new double[]{0.0D, 0.0D, 0.0D, positive, positive, 0.0D, 0.0D, negative, negative, 0.0D, 0.0D, positive, positive, 0.0D, 0.0D};
        double peak = this.primaryCurrentPeak;
        double end = this.primaryCurrentEnd;
        double start = this.primaryCurrentStart;
        double[] currents = new double[]{-peak, -peak, -end, start, peak, peak, end, -start, -peak, -peak, -end, start, peak, peak, end};
        String label = TheApp.getStringById(R.string.LblTrPrShort);
        return new WaveformSummary(this.timePoints(), voltages, currents, this.waveformCaption(), WaveformSummary.voltageSummary(label, negative, positive), WaveformSummary.currentSummary(label, this.primaryCurrentStart, this.primaryCurrentPeak, this.primaryRmsCurrent, 0.0D));
    }

    /**
     * Secondary voltage is the primary voltage divided by n, ±15.69 V at 420 V. The current array
     * equals D1's.
     */
    private WaveformSummary secondaryOneWaveform(double inputVoltage) {
        double primary = this.primaryInductance;
        double positive = inputVoltage * primary / (primary + this.shuntInductance) / this.turnsRatio;
        double negative = -positive;
        double[] voltages = new double[]{negative, 0.0D, 0.0D, positive, positive, 0.0D, 0.0D, negative, negative, 0.0D, 0.0D, positive, positive, 0.0D, 0.0D};
        double min = this.inductorCurrentMin;
        double max = this.inductorCurrentMax;
        double[] currents = new double[]{0.0D, 0.0D, 0.0D, min, max, max, min, 0.0D, 0.0D, 0.0D, 0.0D, min, max, max, min};
        String label = TheApp.formatString(R.string.LblTrSecShort1, "1");
        return new WaveformSummary(this.timePoints(), voltages, currents, this.waveformCaption(), WaveformSummary.voltageSummary(label, negative, positive), WaveformSummary.currentSummary(label, this.inductorCurrentMin, this.inductorCurrentMax, this.diodeRmsCurrent, this.diodeAvgCurrent));
    }

    /**
     * The voltage array is the negative of secondary one's, and the current array equals D2's.
     */
    private WaveformSummary secondaryTwoWaveform(double inputVoltage) {
        double primary = this.primaryInductance;
        double positive = inputVoltage * primary / (primary + this.shuntInductance) / this.turnsRatio;
        double negative = -positive;
        double[] voltages = new double[]{positive, 0.0D, 0.0D, negative, negative, 0.0D, 0.0D, positive, positive, 0.0D, 0.0D, negative, negative, 0.0D, 0.0D};
        double max = this.inductorCurrentMax;
        double min = this.inductorCurrentMin;
        double[] currents = new double[]{max, max, min, 0.0D, 0.0D, 0.0D, 0.0D, min, max, max, min, 0.0D, 0.0D, 0.0D, 0.0D};
        String label = TheApp.formatString(R.string.LblTrSecShort1, "2");
        return new WaveformSummary(this.timePoints(), voltages, currents, this.waveformCaption(), WaveformSummary.voltageSummary(label, negative, positive), WaveformSummary.currentSummary(label, this.inductorCurrentMin, this.inductorCurrentMax, this.diodeRmsCurrent, this.diodeAvgCurrent));
    }

    /**
     * Builds the fixed schematic without reading instance state. It places four switches, each
     * with an unnamed diode drawn 50 right and 25 up, plus the rectifier diodes, L1, the shunt
     * inductor, both capacitors with Cout's ESR resistor, the centre-tapped transformer, grounds,
     * terminals, wires and junction dots. Each named part here also appears in findNode or
     * getPrimaryItems.
     */
    static ArrayList baseSchematic() {
        ArrayList list = new ArrayList();
        SchematicElement[] element = SchematicElement.NMOS;
        list.add(new Component(200.0F, 225.0F, element, "Q1", -35.0F, 50.0F, -35.0F, 110.0F));
        SchematicElement[] dot = SchematicElement.DIODE_VERTICAL;
        list.add(new Component(250.0F, 250.0F, dot, "", -30.0F, 5.0F, 10.0F, 25.0F));
        element = SchematicElement.NMOS;
        list.add(new Component(375.0F, 225.0F, element, "Q2", -35.0F, 50.0F, -25.0F, 85.0F, 2));
        dot = SchematicElement.DIODE_VERTICAL;
        list.add(new Component(425.0F, 250.0F, dot, "", -30.0F, 5.0F, 10.0F, 25.0F));
        element = SchematicElement.NMOS;
        list.add(new Component(200.0F, 0.0F, element, "Q3", -35.0F, -25.0F, -35.0F, -90.0F));
        dot = SchematicElement.DIODE_VERTICAL;
        list.add(new Component(250.0F, 25.0F, dot, "", -30.0F, 5.0F, 10.0F, 25.0F));
        element = SchematicElement.NMOS;
        list.add(new Component(375.0F, 0.0F, element, "Q4", -35.0F, -25.0F, -25.0F, -115.0F, 2));
        dot = SchematicElement.DIODE_VERTICAL;
        list.add(new Component(425.0F, 25.0F, dot, "", -30.0F, 5.0F, 10.0F, 25.0F));
        element = SchematicElement.DIODE;
        String text = TheApp.getStringById(R.string.ICVfrw);
        Component.ComponentLabel[] labels = new Component.ComponentLabel[]{new Component.ComponentLabel(text, 40.0F, 5.0F)};
        list.add(new Component(550.0F, 200.0F, element, "D1", -30.0F, 5.0F, 20.0F, 25.0F, 2, labels));
        element = SchematicElement.DIODE;
        text = TheApp.getStringById(R.string.ICVfrw);
        labels = new Component.ComponentLabel[]{new Component.ComponentLabel(text, 40.0F, -25.0F)};
        list.add(new Component(550.0F, 100.0F, element, "D2", -30.0F, -25.0F, 20.0F, -45.0F, 2, labels));
        element = SchematicElement.INDUCTOR;
        text = TheApp.getStringById(R.string.ICIrms);
        Component.ComponentLabel first = new Component.ComponentLabel(text, 0.0F, -30.0F);
        text = TheApp.getStringById(R.string.ICIpeak);
        labels = new Component.ComponentLabel[]{first, new Component.ComponentLabel(text, 0.0F, -50.0F)};
        list.add(new Component(625.0F, 150.0F, element, "L1", 0.0F, 25.0F, 30.0F, 25.0F, labels));
        element = SchematicElement.INDUCTOR;
        list.add(new Component(250.0F, 100.0F, element, "Lsh", 0.0F, 25.0F, 25.0F, -25.0F));
        element = SchematicElement.CAPACITOR_VERTICAL;
        text = TheApp.getStringById(R.string.ICRippleCurrent);
        first = new Component.ComponentLabel(text, 10.0F, -40.0F);
        text = TheApp.getStringById(R.string.ICEsr);
        labels = new Component.ComponentLabel[]{first, new Component.ComponentLabel(text, 10.0F, -60.0F)};
        list.add(new Component(50.0F, 275.0F, element, "Cin", -40.0F, 0.0F, 10.0F, 0.0F, labels));
        element = SchematicElement.CAPACITOR_VERTICAL;
        text = TheApp.getStringById(R.string.ICRippleCurrent);
        first = new Component.ComponentLabel(text, 10.0F, -40.0F);
        text = TheApp.getStringById(R.string.ICEsr);
        labels = new Component.ComponentLabel[]{first, new Component.ComponentLabel(text, 10.0F, -60.0F)};
        list.add(new Component(750.0F, 125.0F, element, "Cout", -50.0F, 0.0F, 10.0F, 0.0F, labels));
        element = SchematicElement.RESISTOR_VERTICAL;
        list.add(new Component(750.0F, 50.0F, element, "ESRcout", 20.0F, -20.0F, 20.0F, -40.0F));
        element = SchematicElement.TRANSFORMER_CENTRE_TAP;
        text = TheApp.getStringById(R.string.ICIrmsWp);
        first = new Component.ComponentLabel(text, -60.0F, -50.0F, 1);
        text = TheApp.getStringById(R.string.ICIpeakWp);
        labels = new Component.ComponentLabel[]{first, new Component.ComponentLabel(text, -60.0F, -70.0F, 1)};
        list.add(new Component(450.0F, 200.0F, element, "T1", -40.0F, -30.0F, -60.0F, -30.0F, 1, labels));
        element = SchematicElement.GROUND;
        list.add(new Component(50.0F, 225.0F, element));
        element = SchematicElement.GROUND;
        list.add(new Component(225.0F, -25.0F, element));
        element = SchematicElement.GROUND;
        list.add(new Component(400.0F, -25.0F, element));
        element = SchematicElement.TERMINAL;
        list.add(new Component(525.0F, 150.0F, element));
        element = SchematicElement.TERMINAL;
        list.add(new Component(750.0F, -25.0F, element));
        // Each Polyline takes x and y arrays of equal length. The first runs along the top rail at
        // y = 300 from x = 0 to the right leg at x = 425.
        float[] xs = new float[]{0.0F, 425.0F, 425.0F};
        list.add(new Polyline(xs, new float[]{300.0F, 300.0F, 275.0F}));
        xs = new float[]{250.0F, 250.0F, 225.0F, 225.0F, 250.0F};
        list.add(new Polyline(xs, new float[]{50.0F, 75.0F, 75.0F, 200.0F, 200.0F}));
        xs = new float[]{250.0F, 250.0F};
        list.add(new Polyline(xs, new float[]{275.0F, 300.0F}));
        xs = new float[]{375.0F, 425.0F};
        list.add(new Polyline(xs, new float[]{100.0F, 100.0F}));
        xs = new float[]{225.0F, 250.0F};
        list.add(new Polyline(xs, new float[]{-25.0F, -25.0F}));
        xs = new float[]{425.0F, 425.0F, 400.0F, 400.0F, 425.0F};
        list.add(new Polyline(xs, new float[]{50.0F, 75.0F, 75.0F, 200.0F, 200.0F}));
        xs = new float[]{400.0F, 425.0F};
        list.add(new Polyline(xs, new float[]{-25.0F, -25.0F}));
        xs = new float[]{600.0F, 600.0F};
        list.add(new Polyline(xs, new float[]{100.0F, 200.0F}));
        xs = new float[]{750.0F, 850.0F};
        list.add(new Polyline(xs, new float[]{150.0F, 150.0F}));
        // Junction dots sit on the rails and leg nodes, including x = 225 and x = 400 for the two
        // legs and the output node at x = 750, y = 150.
        list.add(new Junction(50.0F, 300.0F));
        list.add(new Junction(225.0F, -25.0F));
        list.add(new Junction(225.0F, 75.0F));
        list.add(new Junction(225.0F, 100.0F));
        list.add(new Junction(225.0F, 200.0F));
        list.add(new Junction(225.0F, 300.0F));
        list.add(new Junction(250.0F, 300.0F));
        list.add(new Junction(400.0F, -25.0F));
        list.add(new Junction(400.0F, 75.0F));
        list.add(new Junction(400.0F, 200.0F));
        list.add(new Junction(400.0F, 300.0F));
        list.add(new Junction(425.0F, 200.0F));
        list.add(new Junction(600.0F, 150.0F));
        list.add(new Junction(750.0F, 150.0F));
        return list;
    }

    /**
     * Capacitive reactance of Cin at fsw: 1/(2π·100 kHz·2.37 µF) ≈ 0.67 Ω. Only getPrimaryItems
     * uses it, as the Cin ESR row.
     */
    private double inputEsrTarget() {
        return 1.0 / (this.switchFrequency * 6.283185307179586 * this.inputCapacitance);
    }

    /**
     * Same formula for Cout: 1/(2π·100 kHz·52.1 µF) ≈ 30.6 mΩ. solve stores it as outputEsr, which
     * puts the ESR zero exactly at fsw.
     */
    private double outputEsrTarget() {
        return 1.0 / (this.switchFrequency * 6.283185307179586 * this.outputCapacitance);
    }

    /**
     * fsw/12, 8.33 kHz at 100 kHz.
     */
    private double defaultCrossoverFrequency() {
        return this.switchFrequency / 12.0;
    }

    /**
     * Duty that holds Vout + drop at the output: n·(Vout + drop)/Vin, scaled by (Lm + Lsh)/Lm
     * because the shunt inductance takes part of Vin. With the defaults that factor is 1.0051,
     * giving 0.797 at 420 V and 0.905 at 370 V, just above the 0.9 entered for DC.
     */
    private double computeDutyRatio(double inputVoltage) {
        double ratio = this.turnsRatio;
        double primary = this.primaryInductance;
        return ratio * (this.shuntInductance + primary) * (this.outputVoltage + this.diodeDrop) / (inputVoltage * primary);
    }

    /**
     * Ramp voltage from settings.minValue and Vout, divided by settings.maxValue, the turns ratio
     * and the output inductance. getYValues and getTitle both use it.
     */
    private double slopeCompensationVoltage(Settings settings) {
        return settings.minValue * this.outputVoltage / (settings.maxValue * this.turnsRatio * this.outputInductance);
    }

    /**
     * The non-conducting half of the centre-tapped secondary adds to the conducting half, so the
     * blocking voltage is twice the reflected input: 2·420/26.64 ≈ 31.5 V.
     */
    private double diodeReverseVoltage() {
        double vinMax = this.inputVoltageMax;
        return (vinMax + vinMax) / this.turnsRatio;
    }

    /**
     * Each switch blocks the full input rail, so the maximum input is returned unchanged.
     */
    private double switchMaxVoltage() {
        return this.inputVoltageMax;
    }

    /**
     * Input current from power balance with two diode drops added to Vout: 13·50/370 ≈ 1.76 A.
     * solve sizes Cin from it at the minimum input; checkDutyFeasible computes its own average
     * with a single drop.
     */
    private double averageInputCurrent(double inputVoltage, double current) {
        double vout = this.outputVoltage;
        double drop = this.diodeDrop;
        return (vout + drop + drop) * current / inputVoltage;
    }

    /**
     * Half of one switching period, 5 µs at 100 kHz, the same value checkDutyFeasible stores in
     * halfPeriod.
     */
    private double halfPeriodTime() {
        return 0.5 / this.switchFrequency;
    }

    /**
     * With the defaults: 4·100 kHz·12·(1.269 µH + 10.0 µH/709.7)·420 / (12.5·(420 − 333)) ≈ 2.38
     * Ω. The denominator is zero when Vinmax equals n·(Vout + drop) and negative below it.
     */
    private double computeMinLoad() {
        double vinMax = this.inputVoltageMax;
        double frequencyTerm = this.switchFrequency * 4.0;
        double vout = this.outputVoltage;
        double inductance = this.outputInductance;
        double shunt = this.shuntInductance;
        double ratio = this.turnsRatio;
        double drop = this.diodeDrop;
        return frequencyTerm * vout * (inductance + shunt / (ratio * ratio)) * vinMax / ((vout + drop) * (vinMax - (vout + drop) * ratio));
    }

    // Computes the operating point for the given input voltage and load current; returns false when there is no solution.
    private boolean checkDutyFeasible(double inputVoltage, double current) {
        // Worked case for the comments below: 420 V and 50 A with the defaults. The half-period is
        // 1/(2·100 kHz) = 5 µs.
        double frequency = this.switchFrequency;
        double halfPeriod = 1.0 / (frequency + frequency);
        double ratio = this.turnsRatio;
        double drop = this.diodeDrop;
        // Secondary voltage after one diode drop: 420/26.64 − 0.5 ≈ 15.27 V.
        double secondaryVoltage = inputVoltage / ratio - drop;
        double vout = this.outputVoltage;
        double inductance = this.outputInductance;
        double shunt = this.shuntInductance;
        // Compares a ripple estimate that includes the reflected shunt inductance with 2·current:
        // about 10.1 A against 100 A, so it passes. The left side does not depend on current, so a
        // low enough current makes this test fail.
        boolean rippleOk = (secondaryVoltage - vout) * halfPeriod * (vout + drop) / ((inductance + shunt / (ratio * ratio)) * (secondaryVoltage + drop)) <= current + current;
        double primary = this.primaryInductance;
        // Lm and Lsh divide Vin, so the transformer sees 420·Lm/(Lm + Lsh) ≈ 417.9 V.
        double transformerVoltage = inputVoltage * primary / (primary + shunt);
        // Transfer time that keeps the output at Vout + drop: 5 µs·26.64·12.5/417.9 ≈ 3.984 µs.
        // That leaves 1.016 µs of freewheel.
        double transferTime = halfPeriod * ratio * (vout + drop) / transformerVoltage;
        double freewheelTime = halfPeriod - transferTime;
        // Stored before the feasibility branch, so it is set whichever way the branch goes.
        this.halfPeriod = halfPeriod;
        // Inductor ripple over one transfer: (417.9/26.64 − 12.5)·3.984 µs/1.269 µH ≈ 10.0 A. This
        // is the 20 % of 50 A that computeTable designed for at the maximum input.
        double ripple = (transformerVoltage / ratio - drop - vout) * transferTime / inductance;
        // A negative ripple means the reflected voltage is below Vout + drop, so that point is
        // rejected as well as any point that fails rippleOk.
        if(rippleOk && !(ripple < 0.0)) {
            double transferDuty = transferTime * frequency;
            double halfRipple = ripple * 0.5;
            // Peak and valley straddle the load current: 55 A and 45 A.
            double peak = current + halfRipple;
            double valley = current - halfRipple;
            double sum = peak + valley;
            double freewheelDuty = freewheelTime * frequency;
            // Each diode averages half the inductor current: (55 + 45)/4 = 25 A.
            double diodeAverage = sum * 0.25;
            // Magnetizing swing over one transfer: 420·3.984 µs/1.981 mH ≈ 0.845 A.
            // Vin·transferTime is the same at every input, so the swing is also 0.845 A at 370 V.
            double magnetizing = inputVoltage * transferTime / (primary + shunt);
            double halfMagnetizing = magnetizing * 0.5;
            double inductorAverage = sum * 0.5;
            // Primary peak is the reflected inductor peak plus half the magnetizing swing:
            // 55/26.64 + 0.423 ≈ 2.487 A. The start is the reflected valley minus that half: 1.689
            // − 0.423 ≈ 1.267 A.
            double primaryPeak = peak / ratio + halfMagnetizing;
            // During freewheel the primary current falls by the reflected half-ripple,
            // 10/(2·26.64) ≈ 0.188 A, ending near 2.299 A.
            double primaryEnd = primaryPeak - ripple / (ratio * 2.0);
            // A diode carries the inductor ramp for half the time, hence the 0.5 inside the root.
            double diodeRms = Math.sqrt(ConverterModel.meanSquareRamp(valley, peak) * 0.5);
            double primaryStart = valley / this.turnsRatio - halfMagnetizing;
            // Weights the transfer ramp (start → peak) and the freewheel ramp (peak → end) by
            // their fractions of the period, then doubles the sum for the two halves of the
            // period.
            double primaryRms = Math.sqrt((ConverterModel.meanSquareRamp(primaryStart, primaryPeak) * transferDuty + ConverterModel.meanSquareRamp(primaryEnd, primaryPeak) * freewheelDuty) * 2.0);
            // Endpoint sums are twice the mean current, so these charges are doubled; the 0.5 in
            // the leg averages removes that factor.
            double transferCharge = (primaryStart + primaryPeak) * transferDuty;
            double freewheelCharge = (primaryPeak + primaryEnd) * freewheelDuty;
            double leftLegAverage = (transferCharge - freewheelCharge) * 0.5;
            double transferSquare = ConverterModel.meanSquareRamp(primaryStart, primaryPeak) * transferDuty;
            double rightLegAverage = (transferCharge + freewheelCharge) * 0.5;
            // One switch sees each ramp once per period, so there is no doubling here; the
            // freewheel ramp is entered with negated endpoints.
            double switchRms = Math.sqrt(transferSquare + ConverterModel.meanSquareRamp(-primaryPeak, -primaryEnd) * freewheelDuty);
            double inductorRms = Math.sqrt(ConverterModel.meanSquareRamp(valley, peak));
            // Average input current by power balance with one diode drop: 12.5·50/420 ≈ 1.488 A.
            double inputAverage = (this.outputVoltage + this.diodeDrop) * current / inputVoltage;
            // During transfer the input capacitor supplies the average input current minus the
            // primary current: 1.488 − 2.487 = −0.999 A at the end and 1.488 − 1.267 = 0.221 A at
            // the start. In freewheel it carries the average alone.
            double capEnd = inputAverage - primaryPeak;
            double capStart = inputAverage - primaryStart;
            double inputCapRms = Math.sqrt((ConverterModel.meanSquareRamp(capEnd, capStart) * transferDuty + freewheelDuty * inputAverage * inputAverage) * 2.0);
            // The output capacitor takes the inductor current minus the load, −5 A to +5 A. Its
            // RMS uses the triangle-wave form 5/√3 ≈ 2.887 A.
            double outputCapMin = current - peak;
            double outputCapMax = current - valley;
            double outputCapRms = outputCapMax / Math.sqrt(3.0);
            double diodeVoltage = this.diodeDrop;
            // Both diodes together lose 2·0.5 V·25 A = 25 W, so the input power is 600 + 25 = 625
            // W. Only the diode loss is added.
            double loss = 2.0 * diodeVoltage * diodeAverage;
            double outputVoltage = this.outputVoltage;
            double power = outputVoltage * current + loss;
            // Two transfers per period give 0.797, equal to computeDutyRatio at this input.
            double duty = transferDuty + transferDuty;
            // Magnetizing swing as a percentage of the mean primary current during transfer, (Vout
            // + drop)·I/(Vin·D): 100·0.845/(625/(420·0.797)) ≈ 45 %.
            double percent = 100.0 * magnetizing / ((outputVoltage + diodeVoltage) * current / (inputVoltage * duty));
            // Results are written only after every value is computed, so the fields change
            // together.
            this.effectiveDuty = duty;
            this.freewheelTime = freewheelTime;
            this.inputCapCurrentStart = capStart;
            this.inputCapCurrentEnd = capEnd;
            this.inputCurrentAvg = inputAverage;
            this.inputCapRmsCurrent = inputCapRms;
            this.primaryCurrentStart = primaryStart;
            this.primaryCurrentPeak = primaryPeak;
            this.switchRmsCurrent = switchRms;
            this.leftLegAvgCurrent = leftLegAverage;
            this.rightLegAvgCurrent = rightLegAverage;
            this.primaryCurrentEnd = primaryEnd;
            this.primaryRmsCurrent = primaryRms;
            this.inductorCurrentMin = valley;
            this.inductorCurrentMax = peak;
            this.diodeRmsCurrent = diodeRms;
            this.diodeAvgCurrent = diodeAverage;
            this.inductorRmsCurrent = inductorRms;
            this.inductorAvgCurrent = inductorAverage;
            this.rippleCurrent = ripple;
            this.outputCapCurrentMin = outputCapMin;
            this.outputCapCurrentMax = outputCapMax;
            this.outputCapRmsCurrent = outputCapRms;
            this.magnetizingCurrent = magnetizing;
            this.magnetizingPercent = percent;
            this.inputPower = power;
            this.diodeLoss = loss;
            return true;
        } else {
            // An infeasible point zeroes every result except halfPeriod. Waveforms drawn
            // afterwards show zero currents and a zero duty in the caption.
            this.freewheelTime = 0.0;
            this.effectiveDuty = 0.0;
            this.inputCapRmsCurrent = 0.0;
            this.inputCurrentAvg = 0.0;
            this.inputCapCurrentEnd = 0.0;
            this.inputCapCurrentStart = 0.0;
            this.primaryRmsCurrent = 0.0;
            this.primaryCurrentEnd = 0.0;
            this.rightLegAvgCurrent = 0.0;
            this.leftLegAvgCurrent = 0.0;
            this.switchRmsCurrent = 0.0;
            this.primaryCurrentPeak = 0.0;
            this.primaryCurrentStart = 0.0;
            this.diodeAvgCurrent = 0.0;
            this.diodeRmsCurrent = 0.0;
            this.inductorCurrentMax = 0.0;
            this.inductorCurrentMin = 0.0;
            this.rippleCurrent = 0.0;
            this.inductorAvgCurrent = 0.0;
            this.inductorRmsCurrent = 0.0;
            this.outputCapRmsCurrent = 0.0;
            this.outputCapCurrentMax = 0.0;
            this.outputCapCurrentMin = 0.0;
            this.magnetizingPercent = 0.0;
            this.magnetizingCurrent = 0.0;
            this.diodeLoss = 0.0;
            this.inputPower = 0.0;
            return false;
        }
    }

    /**
     * Folds the current operating point into the worst-case fields, and solve calls it after each
     * feasible corner. rippleCurrent and inputPower are left out here because solve stores them
     * per corner.
     */
    private void updateMaxima() {
        this.maxMagnetizingCurrent = Math.max(this.maxMagnetizingCurrent, this.magnetizingCurrent);
        this.maxMagnetizingPercent = Math.max(this.maxMagnetizingPercent, this.magnetizingPercent);
        this.maxInductorRmsCurrent = Math.max(this.maxInductorRmsCurrent, this.inductorRmsCurrent);
        this.maxSwitchRmsCurrent = Math.max(this.maxSwitchRmsCurrent, this.switchRmsCurrent);
        this.maxPrimaryRmsCurrent = Math.max(this.maxPrimaryRmsCurrent, this.primaryRmsCurrent);
        double peak = this.primaryCurrentPeak;
        // The peak and the ripple at that peak move together, and only on a strictly larger peak.
        // At 420 V the peak is 2.487 A, above 2.387 A at 370 V, so the 420 V ripple of 1.22 A is
        // the one kept.
        if(this.maxPrimaryPeakCurrent < peak) {
            this.maxPrimaryPeakCurrent = peak;
            this.primaryRippleAtPeak = peak - this.primaryCurrentStart;
        }

        this.maxDiodeAvgCurrent = Math.max(this.maxDiodeAvgCurrent, this.diodeAvgCurrent);
        this.maxDiodeRmsCurrent = Math.max(this.maxDiodeRmsCurrent, this.diodeRmsCurrent);
        this.maxInductorPeakCurrent = Math.max(this.maxInductorPeakCurrent, this.inductorCurrentMax);
        this.maxDiodeLoss = Math.max(this.maxDiodeLoss, this.diodeLoss);
        this.maxInputCapRmsCurrent = Math.max(this.maxInputCapRmsCurrent, this.inputCapRmsCurrent);
        this.maxOutputCapRmsCurrent = Math.max(this.maxOutputCapRmsCurrent, this.outputCapRmsCurrent);
    }

    /**
     * Resets every worst-case field and solved, then evaluates the maximum input first and the
     * minimum input second. The second corner runs only if the first passed, and solved becomes
     * true only when both pass. After a success the operating-point fields hold the 370 V point.
     */
    private void solve() {
        this.maxMagnetizingCurrent = 0.0D;
        this.maxMagnetizingPercent = 0.0D;
        this.maxPrimaryRmsCurrent = 0.0D;
        this.maxInductorRmsCurrent = 0.0D;
        this.rippleAtMinInput = 0.0D;
        this.ripplePercentAtMinInput = 0.0D;
        this.rippleAtMaxInput = 0.0D;
        this.ripplePercentAtMaxInput = 0.0D;
        this.maxSwitchRmsCurrent = 0.0D;
        this.maxPrimaryPeakCurrent = 0.0D;
        this.primaryRippleAtPeak = 0.0D;
        this.maxDiodeAvgCurrent = 0.0D;
        this.maxDiodeRmsCurrent = 0.0D;
        this.maxInductorPeakCurrent = 0.0D;
        this.maxDiodeLoss = 0.0D;
        this.maxInputCapRmsCurrent = 0.0D;
        this.maxOutputCapRmsCurrent = 0.0D;
        this.inputPowerAtMinInput = 0.0D;
        this.inputPowerAtMaxInput = 0.0D;
        this.solved = false;
        if(this.checkDutyFeasible(this.inputVoltageMax, this.outputCurrent)) {
            // Saved at once because the next checkDutyFeasible call overwrites rippleCurrent: 10.0
            // A, 20 % of 50 A.
            this.ripplePercentAtMaxInput = (this.rippleAtMaxInput = this.rippleCurrent) * 100.0 / this.outputCurrent;
            this.inputPowerAtMaxInput = this.inputPower;
            this.updateMaxima();
            if(this.checkDutyFeasible(this.inputVoltageMin, this.outputCurrent)) {
                this.ripplePercentAtMinInput = (this.rippleAtMinInput = this.rippleCurrent) * 100.0 / this.outputCurrent;
                this.inputPowerAtMinInput = this.inputPower;
                this.updateMaxima();
                // Cin = I/(2·ΔV·fsw), with the input current taken at the minimum input:
                // 1.757/(2·3.7 V·100 kHz) ≈ 2.37 µF.
                double inputCurrent = this.averageInputCurrent(this.inputVoltageMin, this.outputCurrent);
                double rippleSpan = this.inputRipple * 2.0;
                double frequency = this.switchFrequency;
                this.inputCapacitance = inputCurrent / (rippleSpan * frequency);
                // 16·fsw equals 8·f with f = 2·fsw, so this is ΔI/(8·f·ΔV), using the larger
                // ripple from the maximum input: 10.0/(16·100 kHz·0.12 V) ≈ 52.1 µF.
                this.outputCapacitance = this.rippleAtMaxInput / (frequency * 16.0 * this.outputRipple);
                // The ESR is set from the new Cout, so the ESR zero lands exactly at fsw.
                this.outputEsr = this.outputEsrTarget();
                this.solved = true;
            }
        }
    }

    /**
     * Draws two pulses 50 units apart across a 100-unit width. Each jumps from the baseline to y +
     * 20 at x + 10, peaks at y + 25 at x + 25, returns to y + 20 at x + 35 and drops back.
     */
    private static void addUpperPulseWave(ArrayList list, float x, float y) {
        float x1 = x + 10.0F;
        float x2 = x + 35.0F;
        float x3 = x + 60.0F;
        float x4 = x + 85.0F;
        float low = y + 20.0F;
        float high = y + 25.0F;
        list.add(new Polyline(SchematicElement.WIRE, 3.0F,
                new float[]{x, x1, x1, x + 25.0F, x2, x2, x3, x3, x + 75.0F, x4, x4, x + 100.0F},
                new float[]{y, y, low, high, low, y, y, low, high, low, y, y}));
    }

    /**
     * Complement of the upper pulse sketch. It starts high at y + 25, slopes to y + 20, sits on
     * the baseline from x + 10 to x + 35, climbs back to y + 25 by x + 50, then repeats.
     */
    private static void addLowerPulseWave(ArrayList list, float x, float y) {
        float x1 = x + 10.0F;
        float x2 = x + 35.0F;
        float x3 = x + 60.0F;
        float x4 = x + 85.0F;
        float top = y + 25.0F;
        float edge = y + 20.0F;
        list.add(new Polyline(SchematicElement.WIRE, 3.0F, new float[]{x, x1, x1, x2, x2, x + 50.0F, x3, x3, x4, x4, x + 100.0F},
                new float[]{top, edge, y, y, edge, top, edge, y, y, edge, top}));
    }

    /**
     * Three-level sketch: flat zero, a step down to y − 25 at x + 25 ramping to y − 12.5 by x +
     * 35, then a jump to y + 12.5 ramping to y + 25 by x + 50, then back to zero. The pattern
     * repeats from x + 50.
     */
    private static void addBipolarWave(ArrayList list, float x, float y) {
        float x1 = x + 25.0F;
        float x2 = x + 35.0F;
        float x3 = x + 50.0F;
        float x4 = x + 75.0F;
        float x5 = x + 85.0F;
        float x6 = x + 100.0F;
        float bottom = y - 25.0F;
        float lowerStep = y - 12.5F;
        float upperStep = y + 12.5F;
        float top = y + 25.0F;
        list.add(new Polyline(SchematicElement.WIRE, 3.0F, new float[]{x, x1, x1, x2, x2, x3, x3, x4, x4, x5, x5, x6, x6},
                new float[]{y, y, bottom, lowerStep, upperStep, top, y, y, bottom, lowerStep, upperStep, top, y}));
    }

    /**
     * Steps up to y + 12.5 at x + 10, ramps to y + 25 at x + 25, falls to y + 17.5 at x + 35 and
     * drops to zero, with a second copy from x + 60. The heights are ordered start < end < peak,
     * the same order as the primary start, end and peak currents in the worked case.
     */
    private static void addUpperRampWave(ArrayList list, float x, float y) {
        float x1 = x + 10.0F;
        float x2 = x + 35.0F;
        float x3 = x + 60.0F;
        float x4 = x + 85.0F;
        float start = y + 12.5F;
        float top = y + 25.0F;
        float end = y + 17.5F;
        list.add(new Polyline(SchematicElement.WIRE, 3.0F,
                new float[]{x, x1, x1, x + 25.0F, x2, x2, x3, x3, x + 75.0F, x4, x4, x + 100.0F},
                new float[]{y, y, start, top, end, y, y, start, top, end, y, y}));
    }

    /**
     * From the baseline it drops at x to y − 25, ramps to y − 12.5 by x + 10, jumps to y + 12.5
     * and ramps to y + 25 by x + 25. It then returns to zero until x + 50 and repeats once.
     */
    private static void addBipolarRampWave(ArrayList list, float x, float y) {
        float x1 = x + 10.0F;
        float x2 = x + 25.0F;
        float x3 = x + 50.0F;
        float x4 = x + 60.0F;
        float x5 = x + 75.0F;
        float bottom = y - 25.0F;
        float lowerStep = y - 12.5F;
        float upperStep = y + 12.5F;
        float top = y + 25.0F;
        list.add(new Polyline(SchematicElement.WIRE, 3.0F, new float[]{x, x, x1, x1, x2, x2, x3, x3, x4, x4, x5, x5, x + 100.0F},
                new float[]{y, bottom, lowerStep, upperStep, top, y, y, bottom, lowerStep, upperStep, top, y, y}));
    }

    /**
     * Mirror of the upper ramp sketch: it falls from y + 25 to y + 17.5 by x + 10, sits on the
     * baseline until x + 35, steps to y + 12.5 and ramps back to y + 25 by x + 50, then repeats.
     */
    private static void addLowerRampWave(ArrayList list, float x, float y) {
        float x1 = x + 10.0F;
        float x2 = x + 35.0F;
        float x3 = x + 60.0F;
        float x4 = x + 85.0F;
        float top = y + 25.0F;
        float start = y + 17.5F;
        float end = y + 12.5F;
        list.add(new Polyline(SchematicElement.WIRE, 3.0F, new float[]{x, x1, x1, x2, x2, x + 50.0F, x3, x3, x4, x4, x + 100.0F},
                new float[]{top, start, y, y, end, top, start, y, y, end, top}));
    }
}
