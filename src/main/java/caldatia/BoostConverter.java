/*
 * Sizes a boost converter's inductor and capacitors from user inputs, then reports part ratings,
 * schematic labels, per-part switching waveforms and small-signal loop responses. calculate copies
 * the inputs into design fields. computeTable then derives L, Cout, its ESR, the crossover target
 * and Cin, and runs computeOperatingPoint at both input-voltage corners to keep the worst-case
 * currents. getPrimaryItems, getSecondaryItems and findNode read only those design fields, so
 * calculate and computeTable must run first. evaluate rewrites the operating-point fields for one
 * vin and load, and the waveform builders lay them onto a shared 21-instant grid spanning three
 * periods. computeResponse picks a voltage-mode or current-mode transfer function from
 * params.active.
 */
package caldatia;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.Message;
import calc2.InfoRow;
import calc2.UnitFormatter;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import schematic.Component;
import schematic.Junction;
import schematic.SchematicElement;
import schematic.TextLabel;
import schematic.Polyline;
import numeric.Complex;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Boost converter calculation. The operating-point fields (tOn through coutCurrentRms) are written
 * by computeOperatingPoint and read by every waveform builder, so they always describe the last
 * vin and load passed to evaluate().
 */
final class BoostConverter extends CircuitComponent implements Analysis, Evaluator {
    /**
     * Times within one switching period, in seconds: on time, diode conduction, and an idle gap
     * with zero current that only discontinuous mode has. They sum to 1/fsw, and
     * computeOperatingPoint sets tIdle to exactly zero in continuous mode.
     */
    private double tOn;
    private double tOff;
    private double tIdle;
    /**
     * Input power at the current operating point, counted as output power vout·load plus the
     * diode's forward loss diodeDrop·dAvg.
     */
    private double totalPower;
    /**
     * Input-capacitor current extremes, taken as the average input current minus the inductor
     * current, so the minimum goes negative at the inductor peak.
     */
    private double cinCurrentMin;
    private double cinCurrentMax;
    private double cinCurrentRms;
    private double inductorCurrentMin;
    private double inductorCurrentPeak;
    private double switchCurrentRms;
    private double switchCurrentAvg;
    private double inductorCurrentRms;
    private double inductorCurrentAvg;
    private double diodeCurrentRms;
    private double diodeCurrentAvg;
    /**
     * Output-capacitor current at three instants: during the on time (minus the load, since the
     * diode is off), at diode turn-on (inductor peak minus load) and at the end of diode
     * conduction.
     */
    private double coutCurrentOn;
    private double coutCurrentValley;
    private double coutCurrentPeak;
    private double coutCurrentRms;
    /**
     * Design fields start at zero and are filled by calculate and computeTable. Most formulas
     * below divide by fsw, inductance, cout or vin, so evaluating them before both have run gives
     * Infinity or NaN.
     */
    private double vinMin = 0.0;
    private double vinMax = 0.0;
    private double vout = 0.0;
    private double iout = 0.0;
    private double fsw = 0.0;
    private double rippleRatio = 0.0;
    private double diodeDrop = 0.0;
    /**
     * Allowed ripple voltages, 1 % of vinMin and of vout; they size Cin and Cout.
     */
    private double inputRipple = 0.0;
    private double outputRipple = 0.0;
    private double crossoverFreq = 0.0;
    /**
     * computeTable sets both of these to the same computed value. findNode and getPrimaryItems
     * pass both to ComponentValue, while every formula here reads only inductance.
     */
    private double nominalInductance = 0.0;
    private double inductance = 0.0;
    private double cin = 0.0;
    private double cout = 0.0;
    private double coutEsr = 0.0;
    /**
     * Worst-case ratings over the vinMin and vinMax corners, filled by computeTable's loop;
     * evaluate does not write any of them.
     */
    private double inductorRms = 0.0;
    /**
     * Peak-to-peak inductor ripple, in amps and as a percentage of the average inductor current,
     * with one pair per input corner.
     */
    private double rippleCurrentMin = 0.0;
    private double ripplePercentMin = 0.0;
    private double rippleCurrentMax = 0.0;
    private double ripplePercentMax = 0.0;
    private double switchRms = 0.0;
    private double peakCurrent = 0.0;
    /**
     * Inductor ripple at whichever corner gave the larger switch RMS current.
     */
    private double switchRipple = 0.0;
    private double diodeAvg = 0.0;
    private double diodeRms = 0.0;
    private double diodePower = 0.0;
    private double cinRippleCurrent = 0.0;
    private double coutRippleCurrent = 0.0;
    /**
     * Input power at each corner; currentModeTransfer and getYValues divide inputPowerMin by
     * vinMin to get the average input current.
     */
    private double inputPowerMin = 0.0;
    private double inputPowerMax = 0.0;

    /**
     * Registers the six inputs under the keys calculate reads. Each Message has a string resource,
     * a default text ("4", "6", "15", "1", "600", "25") and two numbers. calculate converts Fsw
     * from kHz and dImax from percent.
     */
    BoostConverter(int id) {
        super(ConverterTopology.BoostBasic, id);
        AbstractMap inputs = getContext();
        inputs.put("Vinmin", new Message(3, R.string.PwrInVinMin, "4", 0.1, 10000.0));
        inputs.put("Vinmax", new Message(3, R.string.PwrInVinMax, "6", 0.1, 10000.0));
        inputs.put("Vout", new Message(3, R.string.PwrInVout, "15", 1.0, 10000.0));
        inputs.put("Iout", new Message(3, R.string.PwrInIout, "1", 0.001, 500.0));
        inputs.put("Fsw", new Message(3, R.string.PwrConvInFswK, "600", 10.0, 10000.0));
        inputs.put("dImax", new Message(3, R.string.PwrConvInMaxDInd, "25", 1.0, 200.0));
    }

    /**
     * Inductor voltage is vin during the on time and vin - vout - diodeDrop while the diode
     * conducts, for example 6 - 15 - 0.5 = -9.5 V at vinMax. In discontinuous mode both voltage
     * and current stay at zero through the idle gap. Entries line up index by index with
     * timePoints().
     */
    private WaveformSummary inductorWaveform(double vin) {
        double offVoltage = vin - vout - diodeDrop;
        double[] voltages;
        double[] currents;
        double min = inductorCurrentMin;
        double peak = inductorCurrentPeak;
        if (isContinuous()) {
            // Since tIdle is zero here, the idle-edge entries fall on the next period's start and
            // only repeat the off-state values.
            voltages = new double[]{vin, vin, vin, offVoltage, offVoltage, offVoltage, offVoltage, vin, vin,
                    offVoltage, offVoltage, offVoltage, offVoltage, vin, vin, offVoltage, offVoltage, offVoltage,
                    offVoltage, vin, vin};
            currents = new double[]{min, min, peak, peak, min, min, min, min, peak, peak, min, min, min, min, peak,
                    peak, min, min, min, min, peak};
        } else {
            voltages = new double[]{vin, vin, vin, offVoltage, offVoltage, 0.0, 0.0, vin, vin, offVoltage,
                    offVoltage, 0.0, 0.0, vin, vin, offVoltage, offVoltage, 0.0, 0.0, vin, vin};
            currents = new double[]{0.0, 0.0, peak, peak, 0.0, 0.0, 0.0, 0.0, peak, peak, 0.0, 0.0, 0.0, 0.0, peak,
                    peak, 0.0, 0.0, 0.0, 0.0, peak};
        }
        return new WaveformSummary(timePoints(), voltages, currents, waveformDescription(),
                WaveformSummary.voltageSummary("L1", offVoltage, vin),
                WaveformSummary.currentSummary("L1", inductorCurrentMin, inductorCurrentPeak, inductorCurrentRms,
                        inductorCurrentAvg));
    }

    /**
     * Switch voltage is zero while on and vout + diodeDrop while off, because the conducting diode
     * ties the drain to the output. In discontinuous mode it settles back to vin once the diode
     * stops. Current ramps from the valley to the peak during the on time and drops to zero at
     * turn-off.
     */
    private WaveformSummary switchWaveform(double vin) {
        double sw = switchVoltage();
        double[] voltages;
        double[] currents;
        double min = inductorCurrentMin;
        double peak = inductorCurrentPeak;
        if (isContinuous()) {
            voltages = new double[]{0.0, 0.0, 0.0, sw, sw, sw, sw, 0.0, 0.0, sw, sw, sw, sw, 0.0, 0.0, sw, sw, sw,
                    sw, 0.0, 0.0};
            currents = new double[]{min, min, peak, 0.0, 0.0, 0.0, 0.0, min, peak, 0.0, 0.0, 0.0, 0.0, min, peak,
                    0.0, 0.0, 0.0, 0.0, min, peak};
        } else {
            voltages = new double[]{0.0, 0.0, 0.0, sw, sw, vin, vin, 0.0, 0.0, sw, sw, vin, vin, 0.0, 0.0, sw, sw,
                    vin, vin, 0.0, 0.0};
            currents = new double[]{0.0, 0.0, peak, 0.0, 0.0, 0.0, 0.0, 0.0, peak, 0.0, 0.0, 0.0, 0.0, 0.0, peak,
                    0.0, 0.0, 0.0, 0.0, 0.0, peak};
        }
        return new WaveformSummary(timePoints(), voltages, currents, waveformDescription(),
                WaveformSummary.voltageSummary("Q1", 0.0, sw),
                WaveformSummary.currentSummary("Q1", inductorCurrentMin, inductorCurrentPeak, switchCurrentRms,
                        switchCurrentAvg));
    }

    // No idle interval means continuous conduction
    private boolean isContinuous() {
        return tIdle <= 0.0;
    }

    /**
     * Derives every current of one switching period for a given input voltage and load and stores
     * them in the operating-point fields. The branch depends only on whether the ripple would
     * drive the inductor valley below zero.
     */
    private void computeOperatingPoint(double vin, double load) {
        // The inductor carries the whole input current, so its average is the load scaled by the
        // conversion ratio: 1 A·15.5/6 = 2.583 A at vinMax.
        double avgCurrent = averageInductorCurrent(vin, load);
        // Peak-to-peak ripple vin·D/(fsw·L) with D expanded: 9.5·6/(600 kHz·9.49 µH·15.5) = 0.646
        // A at vinMax and 0.521 A at vinMin.
        double ripple = (vout + diodeDrop - vin) * vin / (fsw * inductance * (vout + diodeDrop));
        double cinMin;
        double coutPeak;
        double lAvg;
        double dRms;
        double cinRms;
        double cinMax;
        double lPeak;
        double coutRms;
        double lMin;
        double swRms;
        double dAvg;
        double swAvg;
        double lRms;
        double coutOn;
        double coutValley;
        // The valley avg - ripple/2 stays at or above zero only while ripple ≤ 2·avg. With the
        // default L at 6 V, that fails below a load of about 0.125 A, and the discontinuous branch
        // takes over.
        if (ripple <= avgCurrent + avgCurrent) {
            // continuous conduction: the inductor current stays above zero
            double duty = dutyCycle(vin);
            double offDuty = 1.0 - duty;
            double halfRipple = ripple * 0.5;
            lMin = avgCurrent - halfRipple;
            lPeak = halfRipple + avgCurrent;
            lAvg = (lMin + lPeak) * 0.5;
            // lAvg comes out equal to avgCurrent. Switch and diode carry the same ramp for
            // fractions duty and 1 - duty of the period, so their averages and RMS values are
            // duty-weighted. The inductor conducts all period, so it takes the unweighted mean
            // square.
            swAvg = lAvg * duty;
            double rampSquare = ConverterModel.meanSquareRamp(lMin, lPeak);
            swRms = Math.sqrt(duty * rampSquare);
            dAvg = lAvg * offDuty;
            dRms = Math.sqrt(offDuty * rampSquare);
            lRms = Math.sqrt(rampSquare);
            // Cin current is the steady input current minus the inductor ramp, about +0.323 A down
            // to -0.323 A at vinMax. The duty and offDuty terms use the same ramp and together
            // cover one full period.
            cinMax = avgCurrent - lMin;
            cinMin = avgCurrent - lPeak;
            cinRms = Math.sqrt(ConverterModel.meanSquareRamp(cinMin, cinMax) * duty
                    + ConverterModel.meanSquareRamp(cinMin, cinMax) * offDuty);
            // While the switch is on, Cout alone feeds the load. Once the diode turns on, Cout
            // receives the inductor current minus the load.
            coutOn = -load;
            coutPeak = lPeak - load;
            coutValley = lMin - load;
            coutRms = Math.sqrt(duty * coutOn * coutOn + ConverterModel.meanSquareRamp(coutValley, coutPeak) * offDuty);
            // timePoints and waveformDescription read these stored times.
            tOn = duty / fsw;
            tOff = offDuty / fsw;
            tIdle = 0.0;
        } else {
            // discontinuous conduction: the inductor current falls to zero before the next cycle
            double onTime = Math.sqrt(2.0 * load * inductance * (vout + diodeDrop - vin) / (fsw * vin * vin));
            // Volt-second balance simplifies this to vin·tOn/(vout + diodeDrop - vin): 0.408 µs in
            // that example. That leaves an idle gap of about 0.613 µs in the 1.667 µs period.
            double offTime = (vout + diodeDrop) * onTime / (vout + diodeDrop - vin) - onTime;
            double idleTime = 1.0 / fsw - onTime - offTime;
            double onDuty = onTime * fsw;
            double offDuty = offTime * fsw;
            double idleDuty = fsw * idleTime;
            lPeak = vin * onTime / inductance;
            double halfPeak = 0.5 * lPeak;
            swAvg = halfPeak * onDuty;
            // Each conduction interval carries a triangle between zero and lPeak, so its average
            // is half the peak times its share of the period. For the inductor that share is on
            // plus off: 0.204 A·0.632 ≈ 0.129 A, which matches the input average 0.05·15.5/6.
            double triangleSquare = ConverterModel.triangleMeanSquare(lPeak);
            swRms = Math.sqrt(onDuty * triangleSquare);
            dAvg = halfPeak * offDuty;
            dRms = Math.sqrt(offDuty * triangleSquare);
            double conductingDuty = onDuty + offDuty;
            lAvg = halfPeak * conductingDuty;
            lRms = Math.sqrt(conductingDuty * triangleSquare);
            // During the idle gap the inductor carries nothing and Cin supplies the whole input
            // average. That gives the idleDuty·avg² term and sets cinMax to avgCurrent.
            cinMin = avgCurrent - lPeak;
            cinRms = Math.sqrt(ConverterModel.meanSquareRamp(cinMin, avgCurrent) * onDuty
                    + ConverterModel.meanSquareRamp(cinMin, avgCurrent) * offDuty + idleDuty * avgCurrent * avgCurrent);
            // Cout supplies the full load through both the on time and the idle gap.
            coutValley = -load;
            coutPeak = lPeak - load;
            coutRms = Math.sqrt((onDuty + idleDuty) * coutValley * coutValley
                    + offDuty * ConverterModel.meanSquareRamp(coutValley, coutPeak));
            tOn = onTime;
            tOff = offTime;
            tIdle = idleTime;
            coutOn = coutValley;
            cinMax = avgCurrent;
            lMin = 0.0;
        }
        // In continuous mode dAvg equals the load current, so at the defaults totalPower is 15 W +
        // 0.5 W = 15.5 W at either corner.
        totalPower = vout * load + diodeDrop * dAvg;
        cinCurrentMin = cinMin;
        cinCurrentMax = cinMax;
        cinCurrentRms = cinRms;
        inductorCurrentMin = lMin;
        inductorCurrentPeak = lPeak;
        switchCurrentRms = swRms;
        switchCurrentAvg = swAvg;
        inductorCurrentRms = lRms;
        inductorCurrentAvg = lAvg;
        diodeCurrentRms = dRms;
        diodeCurrentAvg = dAvg;
        coutCurrentOn = coutOn;
        coutCurrentValley = coutValley;
        coutCurrentPeak = coutPeak;
        coutCurrentRms = coutRms;
    }

    /**
     * The crossover target is the lower of fsw/12 and a sixth of the right-half-plane zero. At the
     * defaults min(50 kHz, 17.3 kHz/6) = 2.89 kHz, so the RHP zero sets it.
     */
    private double crossoverFrequency(double rhpz) {
        return Math.min(fsw / 12.0, rhpz / 6.0);
    }

    private double averageInductorCurrent(double vin, double load) {
        return load * (vout + diodeDrop) / vin;
    }

    /**
     * Reactance of Cin at fsw, shown in Cin's ESR row; with the default 3.36 µF it is about 0.079
     * Ω.
     */
    private double cinImpedance() {
        return 1.0 / (fsw * 6.283185307179586 * cin);
    }

    /**
     * The names given here (Q1, D1, L1, Cin, Cout, ESRcout) are the keys that findNode and
     * waveform switch on.
     */
    static ArrayList baseSchematic() {
        ArrayList list = new ArrayList<>();
        list.add(new Component(325.0F, 175.0F, SchematicElement.NMOS, "Q1", 35.0F, 30.0F, 35.0F, 10.0F));
        Component.ComponentLabel[] diodeLabels = {
                new Component.ComponentLabel(TheApp.getStringById(R.string.ICVfrw), 12.0F, -60.0F, 2),
                new Component.ComponentLabel(TheApp.getStringById(R.string.ICPwrDissipation), 12.0F, -80.0F, 2)};
        list.add(new Component(450.0F, 300.0F, SchematicElement.DIODE, "D1", 0.0F, 25.0F, 10.0F, -40.0F, 2, diodeLabels));
        Component.ComponentLabel[] cinLabels = {
                new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10.0F, -40.0F),
                new Component.ComponentLabel(TheApp.getStringById(R.string.ICEsr), 10.0F, -60.0F)};
        list.add(new Component(50.0F, 275.0F, SchematicElement.CAPACITOR_VERTICAL, "Cin", -40.0F, 0.0F, 10.0F, 0.0F, cinLabels));
        Component.ComponentLabel[] coutLabels = {
                new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10.0F, -40.0F),
                new Component.ComponentLabel(TheApp.getStringById(R.string.ICEsr), 10.0F, -60.0F)};
        list.add(new Component(625.0F, 275.0F, SchematicElement.CAPACITOR_VERTICAL, "Cout", -55.0F, 0.0F, 10.0F, 0.0F, coutLabels));
        list.add(new Component(625.0F, 200.0F, SchematicElement.RESISTOR_VERTICAL, "ESRcout", 20.0F, -20.0F, 20.0F, -40.0F));
        Component.ComponentLabel[] inductorLabels = {
                new Component.ComponentLabel(TheApp.getStringById(R.string.ICIrms), 0.0F, -30.0F),
                new Component.ComponentLabel(TheApp.getStringById(R.string.ICIpeak), 0.0F, -50.0F)};
        list.add(new Component(200.0F, 300.0F, SchematicElement.INDUCTOR, "L1", 0.0F, 20.0F, 30.0F, 20.0F, inductorLabels));
        list.add(new Component(50.0F, 225.0F, SchematicElement.GROUND));
        list.add(new Component(350.0F, 150.0F, SchematicElement.GROUND));
        list.add(new Component(625.0F, 125.0F, SchematicElement.GROUND));
        list.add(new Polyline(new float[]{0.0F, 175.0F}, new float[]{300.0F, 300.0F}));
        list.add(new Polyline(new float[]{325.0F, 425.0F}, new float[]{300.0F, 300.0F}));
        list.add(new Polyline(new float[]{350.0F, 350.0F}, new float[]{250.0F, 300.0F}));
        list.add(new Polyline(new float[]{500.0F, 725.0F}, new float[]{300.0F, 300.0F}));
        // The three junction dots sit on the y = 300 wires at the x positions of Cin, the switch
        // leg and Cout, where those branches meet them.
        list.add(new Junction(50.0F, 300.0F));
        list.add(new Junction(350.0F, 300.0F));
        list.add(new Junction(625.0F, 300.0F));
        return list;
    }

    /**
     * Reactance of Cout at fsw; 8.244 µF gives about 0.032 Ω. computeTable stores it as
     * coutEsr, which puts the ESR zero 1/(2π·C·ESR) exactly at fsw.
     */
    private double outputEsr() {
        return 1.0 / (fsw * 6.283185307179586 * cout);
    }

    /**
     * Current-mode control-to-output response at vinMin and full load. It is a quadratic numerator
     * times the ESR zero, over a cubic denominator, evaluated at s = jω for each frequency in Hz.
     * params.maxValue is used as the sense gain and params.minValue enters through
     * compensationRamp. result is filled in place and needs at least freqs.length slots.
     */
    private Complex[] currentModeTransfer(double[] freqs, Complex[] result, Settings params) {
        double vin = vinMin;
        double duty = dutyCycle(vin);
        double l = inductance;
        double onSlope = vin / (params.maxValue * l);
        // esrZero is in rad/s. Because computeTable sets coutEsr to Cout's reactance at fsw, it
        // equals 2π·fsw, about 3.77e6 rad/s at the defaults.
        double esrZero = 1.0 / (cout * coutEsr);
        double loadResistance = vout / iout;
        double negInputCurrent = -(inputPowerMin / vinMin);
        double negSwitchVoltage = -(vout + diodeDrop);
        double offDuty = 1.0 - duty;
        double rampFactor = compensationRamp(params) * offDuty / onSlope + 0.5 - duty;
        double samplingTerm = 1.0 / (l * Math.PI * Math.PI * fsw * fsw);
        double modulatorGain = rampFactor / (fsw * l);
        double feedForward = negInputCurrent / negSwitchVoltage;
        double gainDuty = modulatorGain * duty;
        double forwardTerm = feedForward - gainDuty;
        double reverseTerm = gainDuty - offDuty * duty / (fsw * 2.0 * l);
        double crossTerm = (reverseTerm - feedForward) * duty;
        double gain = params.maxValue;
        double negSense = -gain;
        double negSenseDuty = -gain * duty;
        // num0 reduces to gain·(1 - duty).
        double num0 = negSenseDuty - negSense;
        double num1 = negSenseDuty * modulatorGain * l + negSense * forwardTerm * l;
        double num2 = negSenseDuty * samplingTerm * l;
        // den0 through den3 are the s⁰ to s³ coefficients. getYValues rebuilds den0 and den1 from
        // the same expressions, so any change here must be made there too.
        double den0 = crossTerm + modulatorGain - reverseTerm + forwardTerm + 1.0 / loadResistance;
        double c = cout;
        double den1 = c + samplingTerm + modulatorGain * crossTerm * l + modulatorGain * l / loadResistance
                + forwardTerm * reverseTerm * l;
        double den2 = modulatorGain * c * l + crossTerm * samplingTerm * l + samplingTerm * l / loadResistance;
        double den3 = c * samplingTerm * l;
        int length = freqs.length;
        for (int i = 0; i < length; i++) {
            double w = freqs[i] * 6.283185307179586;
            double w2 = w * w;
            // With s = jω, s² = -ω² and s³ = -jω³. That is why the even terms take -w2 and the
            // cubic term enters the imaginary part as -w·w2·den3.
            result[i] = new Complex(num0 - w2 * num2, w * num1).multiply(1.0, w / esrZero)
                    .divide(den0 - w2 * den2, w * den1 - w * w2 * den3);
        }
        return result;
    }

    /**
     * Boost duty including the diode drop: (15.5 - 4)/15.5 = 0.742 at vinMin and 0.613 at vinMax.
     * A vin above vout + diodeDrop makes it negative.
     */
    private double dutyCycle(double vin) {
        return (vout + diodeDrop - vin) / (vout + diodeDrop);
    }

    /**
     * getTitle prints this value formatted as volts, and currentModeTransfer and getYValues divide
     * it by onSlope in rampFactor.
     */
    private double compensationRamp(Settings params) {
        return params.minValue * vout / (inductance * params.maxValue);
    }

    /**
     * Right-half-plane zero in Hz at vinMin and full load, vin(1 - D)/(2π·L·iout):
     * 4·0.258/(2π·9.49 µH·1 A) ≈ 17.3 kHz.
     */
    private double rhpzFrequency() {
        double vin = vinMin;
        return vin * (1.0 - dutyCycle(vin)) / (inductance * 6.283185307179586 * iout);
    }

    /**
     * Load resistance at the edge of continuous conduction at vinMax: 2·600 kHz·9.49
     * µH/(0.613·0.387²) ≈ 124 Ω, or vout/124 Ω ≈ 0.121 A. getSecondaryItems shows both. A duty of
     * zero divides by zero.
     */
    private double criticalLoad() {
        double duty = dutyCycle(vinMax);
        double numerator = fsw * 2.0 * inductance;
        double offDuty = 1.0 - duty;
        return numerator / (duty * offDuty * offDuty);
    }

    private double outputPower() {
        return vout * iout;
    }

    /**
     * Off-state switch voltage and reverse rating for Q1 and D1: 15.5 V at the defaults.
     */
    private double switchVoltage() {
        return vout + diodeDrop;
    }

    // Sample instants over three switching periods, with a point just before and after each edge
    private double[] timePoints() {
        double on = tOn;
        double off = tOff;
        double idle = tIdle;
        double onOff = on + off;
        double period = idle + onOff;
        double twoPeriods = period + period;
        double secondOnEnd = period + on;
        double secondOffEnd = secondOnEnd + off;
        double thirdOnEnd = twoPeriods + on;
        double thirdOffEnd = thirdOnEnd + off;
        double threePeriods = twoPeriods + period;
        // Each edge (end of on, end of off, end of period) gets a pair of points 1 ns either side,
        // and every builder's arrays follow this order. In continuous mode onOff equals period, so
        // the off-end and period-end pairs fall on the same instants. The last point stops 1 ns
        // before the end of the fourth on time.
        return new double[]{0.0, 1e-09, on - 1e-09, on + 1e-09, onOff - 1e-09, onOff + 1e-09, period - 1e-09,
                period + 1e-09, secondOnEnd - 1e-09, secondOnEnd + 1e-09, secondOffEnd - 1e-09, secondOffEnd + 1e-09,
                twoPeriods - 1e-09, twoPeriods + 1e-09, thirdOnEnd - 1e-09, thirdOnEnd + 1e-09, thirdOffEnd - 1e-09,
                thirdOffEnd + 1e-09, threePeriods - 1e-09, threePeriods + 1e-09, threePeriods + on - 1e-09};
    }

    /**
     * The duty shown is tOn·fsw, so in discontinuous mode it reports the actual on fraction rather
     * than dutyCycle.
     */
    private String waveformDescription() {
        return TheApp.formatString(R.string.WavDCOnOffZeroPeriod5, UnitFormatter.formatPercent(tOn * fsw * 100.0),
                UnitFormatter.formatSeconds(tOn), UnitFormatter.formatSeconds(tOff), UnitFormatter.formatSeconds(tIdle), UnitFormatter.formatSeconds(1.0 / fsw));
    }

    /**
     * Voltage-mode control-to-output response at vinMin and full load: dcGain·(1 + s/esrZero)(1 +
     * s·rhpzCoefficient)/(1 + s·damping + s²·resonance), evaluated at s = jω. negOffDuty is
     * negative, which puts the zero in the right half plane at vin(1 - D)/(L·iout) rad/s. That is
     * the same point rhpzFrequency gives in Hz.
     */
    private Complex[] voltageModeTransfer(double[] freqs, Complex[] result, Settings params) {
        double vin = vinMin;
        double negOffDuty = dutyCycle(vin) - 1.0;
        double offDutySquare = negOffDuty * negOffDuty;
        // vin/(1 - D)² is about 4/0.0666 ≈ 60 at the defaults, then divided by params.factor,
        // which getTitle prints as volts in this mode.
        double dcGain = vin / (params.factor * offDutySquare);
        double c = cout;
        double esrZero = 1.0 / (coutEsr * c);
        double load = iout;
        double l = inductance;
        double rhpzCoefficient = load * l / (vin * negOffDuty);
        // dampingCoefficient equals L/(R(1 - D)²) with R = vout/iout. resonanceCoefficient places
        // the double pole at (1 - D)/√(LC), which getYValues returns in Hz.
        double dampingCoefficient = load * l / (vout * negOffDuty * negOffDuty);
        double resonanceCoefficient = l * c / offDutySquare;
        int length = freqs.length;
        for (int i = 0; i < length; i++) {
            double w = freqs[i] * 6.283185307179586;
            result[i] = new Complex(dcGain, dcGain * w / esrZero).multiply(1.0, rhpzCoefficient * w)
                    .divide(1.0 - w * w * resonanceCoefficient, w * dampingCoefficient);
        }
        return result;
    }

    /**
     * Cin's voltage is drawn flat at vin. Its current ramps from cinCurrentMax down to
     * cinCurrentMin over the on time, back up over the off time, then holds cinCurrentMax through
     * any idle gap. The average passed is zero, as for any capacitor in steady state.
     */
    private WaveformSummary cinWaveform(double vin) {
        double[] voltages = {vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin,
                vin, vin, vin, vin};
        double max = cinCurrentMax;
        double min = cinCurrentMin;
        double[] currents = {max, max, min, min, max, max, max, max, min, min, max, max, max, max, min, min, max,
                max, max, max, min};
        return new WaveformSummary(timePoints(), voltages, currents, waveformDescription(),
                WaveformSummary.voltageSummary("Cin", vin, vin),
                WaveformSummary.currentSummary("Cin", cinCurrentMin, cinCurrentMax, cinCurrentRms, 0.0));
    }

    /**
     * Cout's current holds coutCurrentOn for the on time, jumps to coutCurrentPeak when the diode
     * starts, then ramps to coutCurrentValley and stays there through any idle gap. In
     * discontinuous mode valley and on values are both -load.
     */
    private WaveformSummary coutWaveform() {
        double v = vout;
        double[] voltages = {v, v, v, v, v, v, v, v, v, v, v, v, v, v, v, v, v, v, v, v, v};
        double on = coutCurrentOn;
        double peak = coutCurrentPeak;
        double valley = coutCurrentValley;
        double[] currents = {on, on, on, peak, valley, valley, valley, on, on, peak, valley, valley, valley, on, on,
                peak, valley, valley, valley, on, on};
        return new WaveformSummary(timePoints(), voltages, currents, waveformDescription(),
                WaveformSummary.voltageSummary("Cout", vout, vout),
                WaveformSummary.currentSummary("Cout", coutCurrentOn, coutCurrentPeak, coutCurrentRms, 0.0));
    }

    /**
     * Diode voltage is -vout while the switch grounds its anode, diodeDrop while conducting, and
     * vin - vout in the idle gap. Current jumps to the inductor peak at turn-on and ramps to the
     * valley, which is zero in discontinuous mode.
     */
    private WaveformSummary diodeWaveform(double vin) {
        double reverse = -vout;
        double idleVoltage = vin - vout;
        double vf = diodeDrop;
        double peak = inductorCurrentPeak;
        double min = inductorCurrentMin;
        double[] voltages;
        double[] currents;
        if (isContinuous()) {
            voltages = new double[]{reverse, reverse, reverse, vf, vf, vf, vf, reverse, reverse, vf, vf, vf, vf,
                    reverse, reverse, vf, vf, vf, vf, reverse, reverse};
            currents = new double[]{0.0, 0.0, 0.0, peak, min, min, min, 0.0, 0.0, peak, min, min, min, 0.0, 0.0,
                    peak, min, min, min, 0.0, 0.0};
        } else {
            voltages = new double[]{reverse, reverse, reverse, vf, vf, idleVoltage, idleVoltage, reverse, reverse,
                    vf, vf, idleVoltage, idleVoltage, reverse, reverse, vf, vf, idleVoltage, idleVoltage, reverse,
                    reverse};
            currents = new double[]{0.0, 0.0, 0.0, peak, 0.0, 0.0, 0.0, 0.0, 0.0, peak, 0.0, 0.0, 0.0, 0.0, 0.0,
                    peak, 0.0, 0.0, 0.0, 0.0, 0.0};
        }
        return new WaveformSummary(timePoints(), voltages, currents, waveformDescription(),
                WaveformSummary.voltageSummary("D1", reverse, diodeDrop),
                WaveformSummary.currentSummary("D1", inductorCurrentMin, inductorCurrentPeak, diodeCurrentRms,
                        diodeCurrentAvg));
    }

    /**
     * The same params.active flag chooses the mode in getTitle and getYValues, so the title, pole
     * and response describe one control scheme.
     */
    @Override
    public final Complex[] computeResponse(Settings params, double[] freqs, Complex[] result) {
        if (params.active) {
            return voltageModeTransfer(freqs, result, params);
        }
        return currentModeTransfer(freqs, result, params);
    }

    /**
     * One name, matching the single value getYValues returns.
     */
    @Override
    public final String[] getNames(Settings params) {
        return new String[]{"Fp"};
    }

    @Override
    public final double getGain() {
        return iout;
    }

    /**
     * Returns the computeTable result for a schematic or label name. Vu and Zc both report the
     * crossover frequency, and unlisted names return null.
     */
    @Override
    public final ComponentValue findNode(String name, boolean detailed) {
        switch (name) {
            case "ESRcout":
                return new ComponentValue(this, name, 1, coutEsr, coutEsr);
            case "D1":
                return new ComponentValue(this, name, -11, diodeDrop, diodeDrop);
            case "L1":
                return new ComponentValue(this, name, 8, nominalInductance, inductance);
            case "Q1":
                return new ComponentValue(this, name, -48, TheApp.getStringById(R.string.LblFETn))
                        .addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(switchVoltage()))
                        .addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(switchRms))
                        .addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(peakCurrent))
                        .addRow(TheApp.getStringById(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmps(switchRipple));
            case "Ri":
                return new ComponentValue(this, name, TheApp.getStringById(R.string.PwrLblRippleV), -11, inputRipple,
                        inputRipple);
            case "Ro":
                return new ComponentValue(this, name, TheApp.getStringById(R.string.PwrLblRippleV), -11, outputRipple,
                        outputRipple);
            case "Vu":
            case "Zc":
                return new ComponentValue(this, name, TheApp.getStringById(R.string.PwrLblFc), -18, crossoverFreq,
                        crossoverFreq);
            case "Cin":
                return new ComponentValue(this, name, 5, cin, cin);
            case "Cout":
                return new ComponentValue(this, name, 5, cout, cout);
            default:
                return null;
        }
    }

    /**
     * Builds part rows and schematic labels from design fields only, so it shows computeTable's
     * worst-case corners even after evaluate moves the operating point. The Q1 and D1 strings give
     * voltage, current and peak; the peak is 4.14 A from vinMin at the defaults.
     */
    @Override
    public final ArrayList getPrimaryItems(boolean detailed) {
        ArrayList list = new ArrayList<>();
        String q1Rating = UnitFormatter.formatVolts(vout + diodeDrop) + "/" + UnitFormatter.formatAmps(switchRms) + "/"
                + UnitFormatter.formatAmps(peakCurrent);
        list.add(new ComponentValue(this, "Q1", 46, q1Rating)
                .addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(switchVoltage()))
                .addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(switchRms))
                .addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(peakCurrent))
                .addRow(TheApp.getStringById(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmps(switchRipple)));
        String d1Rating = UnitFormatter.formatVolts(vout + diodeDrop) + "/" + UnitFormatter.formatAmps(diodeAvg) + "/"
                + UnitFormatter.formatAmps(peakCurrent);
        list.add(new ComponentValue(this, "D1", 43, d1Rating)
                .addRow(TheApp.getStringById(R.string.ICVfrw), UnitFormatter.formatVolts(diodeDrop))
                .addRow(TheApp.getStringById(R.string.ICVrev), UnitFormatter.formatVolts(vout + diodeDrop))
                .addRow(TheApp.getStringById(R.string.ICIavg), UnitFormatter.formatAmps(diodeAvg))
                .addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(diodeRms))
                .addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(peakCurrent))
                .addRow(TheApp.getStringById(R.string.ICPwrDissipation), UnitFormatter.formatWatts(diodePower)));
        list.add(new ComponentValue(this, "Cin", 5, cin, cin)
                .addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(vinMax + inputRipple * 0.5))
                .addRow(TheApp.getStringById(R.string.ICRippleCurrent), UnitFormatter.formatAmps(cinRippleCurrent))
                .addRow(TheApp.getStringById(R.string.ICEsr), UnitFormatter.formatResistance(cinImpedance())));
        list.add(new ComponentValue(this, "Cout", 5, cout, cout)
                .addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(vout + outputRipple * 0.5))
                .addRow(TheApp.getStringById(R.string.ICRippleCurrent), UnitFormatter.formatAmps(coutRippleCurrent))
                .addRow(TheApp.getStringById(R.string.ICEsr), UnitFormatter.formatResistance(coutEsr)));
        list.add(new ComponentValue(this, "L1", 8, nominalInductance, inductance)
                .addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(inductorRms))
                .addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(peakCurrent)));
        String inputVoltages = UnitFormatter.formatVolts(vinMin) + "\u2026" + UnitFormatter.formatVolts(vinMax);
        list.add(new ComponentValue(this, "Vi", -49, inputVoltages));
        // Input current per corner is that corner's input power over its voltage: 15.5 W/4 V =
        // 3.875 A and 15.5 W/6 V = 2.583 A.
        String inputCurrents = UnitFormatter.formatAmps(inputPowerMin / vinMin) + "\u2026"
                + UnitFormatter.formatAmps(inputPowerMax / vinMax);
        list.add(new ComponentValue(this, "Ii", -49, inputCurrents));
        String inputPowers = UnitFormatter.formatWatts(inputPowerMin) + "\u2026" + UnitFormatter.formatWatts(inputPowerMax);
        list.add(new ComponentValue(this, "Pi", -49, inputPowers));
        String inputRippleText = TheApp.formatString(R.string.PwrConvSchInVripple1, UnitFormatter.formatVolts(inputRipple));
        list.add(new ComponentValue(this, "Ri", -49, inputRippleText));
        String outputVoltageText = UnitFormatter.formatVolts(vout);
        list.add(new ComponentValue(this, "Vo", -49, outputVoltageText));
        String outputCurrentText = UnitFormatter.formatAmps(iout);
        list.add(new ComponentValue(this, "Io", -49, outputCurrentText));
        String outputPowerText = UnitFormatter.formatWatts(outputPower());
        list.add(new ComponentValue(this, "Po", -49, outputPowerText));
        String outputRippleText = TheApp.formatString(R.string.PwrConvSchInVripple1,
                UnitFormatter.formatVolts(outputRipple));
        list.add(new ComponentValue(this, "Ro", -49, outputRippleText));
        double fc = crossoverFreq;
        String fcText = UnitFormatter.formatHertz(fc);
        String impedanceText = String.format("%s @ %s",
                UnitFormatter.formatOhms(ConverterModel.impedanceMagnitude(fc, cout, coutEsr)), fcText);
        list.add(new ComponentValue(this, "Zc", -49, impedanceText));
        String deviationText = TheApp.formatString(R.string.PwrConvSchVu3,
                UnitFormatter.formatVolts(ConverterModel.capacitorRmsCurrent(fc, iout, cout, coutEsr)),
                UnitFormatter.formatAmps(iout), fcText);
        list.add(new ComponentValue(this, "Vu", -49, deviationText));
        String frequencyText = TheApp.formatString(R.string.PwrConvSchF1, UnitFormatter.formatHertz(fsw));
        list.add(new ComponentValue(this, "Fsw", -49, frequencyText));
        String periodText = TheApp.formatString(R.string.PwrConvSchT1, UnitFormatter.formatSeconds(1.0 / fsw));
        list.add(new ComponentValue(this, "T", -49, periodText));
        // The minimum duty comes from the highest input: 61.3 % at 6 V, with on and off times of
        // 1.02 µs and 0.645 µs. The maximum, 74.2 %, is at 4 V.
        double dutyMin = dutyCycle(vinMax);
        String dutyMinText = TheApp.formatString(R.string.PwrConvSchDCmin3, UnitFormatter.formatPercent(dutyMin * 100.0),
                UnitFormatter.formatSeconds(dutyMin / fsw), UnitFormatter.formatSeconds((1.0 - dutyMin) / fsw));
        list.add(new ComponentValue(this, "Dmin", -49, dutyMinText));
        double dutyMax = dutyCycle(vinMin);
        String dutyMaxText = TheApp.formatString(R.string.PwrConvSchDCmax3, UnitFormatter.formatPercent(100.0 * dutyMax),
                UnitFormatter.formatSeconds(dutyMax / fsw), UnitFormatter.formatSeconds((1.0 - dutyMax) / fsw));
        list.add(new ComponentValue(this, "Dmax", -49, dutyMaxText));
        // Ripple at vinMin and vinMax, about 0.521 A (13.4 %) and 0.646 A (25 %) at the defaults.
        String rippleText = TheApp.formatString(R.string.PwrConvSchIripple4, UnitFormatter.formatAmps(rippleCurrentMin),
                UnitFormatter.formatAmps(rippleCurrentMax), UnitFormatter.formatPercent(ripplePercentMin),
                UnitFormatter.formatPercent(ripplePercentMax));
        list.add(new ComponentValue(this, "Ir", -49, rippleText));
        return list;
    }

    @Override
    public final float[][] getCurve() {
        return new float[][]{{1.0F, 1.0F}, {1.0F, 1.0F}, {1.0F, 1.0F}};
    }

    /**
     * Duty range, critical load as resistance and current, and the RHP zero at vinMin, all
     * computed from design fields. The mode row is a fixed string resource.
     */
    @Override
    public final ArrayList getSecondaryItems(boolean detailed) {
        ArrayList list = new ArrayList<>();
        list.add(new InfoRow(TheApp.getStringById(R.string.PwrConvMode), TheApp.getStringById(R.string.PwrConvCCM)));
        String dutyText = TheApp.formatString(R.string.PwrConvDutyParam2, UnitFormatter.formatNumber(dutyCycle(vinMax)),
                UnitFormatter.formatNumber(dutyCycle(vinMin)));
        list.add(new InfoRow(TheApp.getStringById(R.string.PwrConvDuty), dutyText));
        double minLoad = criticalLoad();
        String minLoadText = UnitFormatter.formatResistance(minLoad) + " / " + UnitFormatter.formatAmps(vout / minLoad);
        list.add(new InfoRow(TheApp.getStringById(R.string.PwrConvMinLoad), minLoadText));
        String rhpzText = UnitFormatter.formatHertz(rhpzFrequency());
        list.add(new InfoRow(TheApp.getStringById(R.string.PwrConvMinRHPZ), rhpzText));
        return list;
    }

    /**
     * Adds sweep curves, dashed lines and text labels to the base schematic. The label names Vi
     * through Ir are the same keys getPrimaryItems adds rows for.
     */
    @Override
    public final ArrayList getDisplayItems(boolean detailed) {
        ArrayList list = baseSchematic();
        ConverterModel.addSweepCurveC(list, 200.0F, 350.0F);
        ConverterModel.addSweepCurveD(list, 425.0F, 350.0F);
        ConverterModel.addSweepCurveH(list, 300.0F, 75.0F);
        list.add(new Polyline(SchematicElement.DASHED, new float[]{675.0F, 725.0F}, new float[]{15.0F, 15.0F}));
        list.add(new Polyline(SchematicElement.DASHED, new float[]{675.0F, 725.0F}, new float[]{-10.0F, -10.0F}));
        ConverterModel.addSweepCurveC(list, 600.0F, -10.0F);
        list.add(new TextLabel("Vi", 0.0F, 350.0F));
        list.add(new TextLabel("Ii", 0.0F, 330.0F));
        list.add(new TextLabel("Pi", 0.0F, 310.0F));
        list.add(new TextLabel("Ri", 0.0F, 150.0F));
        list.add(new TextLabel("Vo", 625.0F, 350.0F));
        list.add(new TextLabel("Io", 625.0F, 330.0F));
        list.add(new TextLabel("Po", 625.0F, 310.0F));
        list.add(new TextLabel("Zc", 610.0F, 125.0F, 1));
        list.add(new TextLabel("Vu", 725.0F, 50.0F, 1));
        list.add(new TextLabel("Ro", 725.0F, 25.0F, 1));
        list.add(new TextLabel("Fsw", 50.0F, 100.0F));
        list.add(new TextLabel("T", 50.0F, 75.0F));
        list.add(new TextLabel("Dmin", 50.0F, 25.0F));
        list.add(new TextLabel("Dmax", 50.0F, 0.0F));
        list.add(new TextLabel("Ir", 50.0F, -25.0F));
        return list;
    }

    @Override
    public final void computeTable(double[] inductors, double[] capacitors, double[] resistors) {
        // Relies on fsw, vinMin and iout from readInputs. coutEsr must be set after cout, and
        // crossoverFreq after inductance, because rhpzFrequency reads it.
        // L gives the dImax ripple of the average inductor current at vinMax: 6*0.613/(0.25*2.583
        // A*600 kHz) = 9.49 µH.
        inductance = vinMax * dutyCycle(vinMax) / (rippleRatio * averageInductorCurrent(vinMax, iout) * fsw);
        nominalInductance = inductance;
        // Cout holds the load through the longest on time: 1*0.742/(600 kHz*0.15 V) = 8.244 µF.
        cout = iout * dutyCycle(vinMin) / (fsw * outputRipple);
        coutEsr = outputEsr();
        crossoverFreq = crossoverFrequency(rhpzFrequency());
        // Ratings are the worse of the two input corners; vinMin is solved last.
        switchRms = 0.0;
        peakCurrent = 0.0;
        inductorRms = 0.0;
        diodeRms = 0.0;
        diodeAvg = 0.0;
        cinRippleCurrent = 0.0;
        coutRippleCurrent = 0.0;
        // vinMax runs first, so it seeds every maximum and sets switchRipple whenever its switch
        // RMS is above zero. vinMin replaces switchRipple only with a strictly larger switch RMS.
        for (double vin : new double[]{vinMax, vinMin}) {
            computeOperatingPoint(vin, iout);
            double ripple = inductorCurrentPeak - inductorCurrentMin;
            // lAvg equals the average inductor current in both branches. That gives 0.646/2.583 =
            // 25 % at vinMax, the dImax target L was sized for.
            double percent = ripple * 100.0 / inductorCurrentAvg;
            // Exact equality holds because vin comes from these same fields. If vinMin equals
            // vinMax, both blocks run on each pass.
            if (vin == vinMin) {
                rippleCurrentMin = ripple;
                ripplePercentMin = percent;
                inputPowerMin = totalPower;
            }
            if (vin == vinMax) {
                rippleCurrentMax = ripple;
                ripplePercentMax = percent;
                inputPowerMax = totalPower;
            }
            if (switchRms < switchCurrentRms) {
                switchRms = switchCurrentRms;
                switchRipple = ripple;
            }
            peakCurrent = Math.max(peakCurrent, inductorCurrentPeak);
            inductorRms = Math.max(inductorRms, inductorCurrentRms);
            diodeRms = Math.max(diodeRms, diodeCurrentRms);
            diodeAvg = Math.max(diodeAvg, diodeCurrentAvg);
            cinRippleCurrent = Math.max(cinRippleCurrent, cinCurrentRms);
            coutRippleCurrent = Math.max(coutRippleCurrent, coutCurrentRms);
        }
        // Diode loss uses the larger average current of the two corners with the fixed drop: 0.5
        // V·1 A = 0.5 W at the defaults.
        diodePower = diodeDrop * diodeAvg;
        // Cin takes the inductor ripple: ΔI/(8*fsw*ΔVin).
        cin = Math.max(rippleCurrentMin, rippleCurrentMax) / (8.0 * fsw * inputRipple);
    }

    @Override
    public final void computeResponse(double[] inductors, double[] capacitors, double[] resistors) {}

    /**
     * The five part names evaluate builds waveforms for.
     */
    @Override
    public final String[] getOptions() {
        return new String[]{"Q1", "D1", "L1", "Cout", "Cin"};
    }

    /**
     * Copies the inputs and sets fixed constants; nothing is sized until computeTable runs. At the
     * defaults the ripple targets are 0.04 V on the input and 0.15 V on the output.
     */
    @Override
    public final void calculate(DataMap context) throws AnalysisException {
        vinMin = context.getDouble("Vinmin");
        vinMax = context.getDouble("Vinmax");
        vout = context.getDouble("Vout");
        iout = context.getDouble("Iout");
        // dImax is a percentage; Fsw is in kHz.
        rippleRatio = context.getDouble("dImax") / 100.0;
        fsw = context.getDouble("Fsw") * 1000.0;
        // diodeDrop is a fixed 0.5 V, added to vout in the duty, ripple, timing and voltage-rating
        // formulas.
        diodeDrop = 0.5;
        inputRipple = vinMin * 0.01;
        outputRipple = vout * 0.01;
    }

    @Override
    public final double getScore() {
        return vinMin;
    }

    @Override
    public final WaveformSummary evaluate(String name, double vin, double load) {
        // The operating point is recomputed for this vin and load first; unknown names get an
        // empty WaveformSummary.
        computeOperatingPoint(vin, load);
        // Each builder reads the fields just written, so the waveform and its summary describe
        // only this vin and load. The design fields computeTable filled stay as they were.
        switch (name) {
            case "D1":
                return diodeWaveform(vin);
            case "L1":
                return inductorWaveform(vin);
            case "Q1":
                return switchWaveform(vin);
            case "Cin":
                return cinWaveform(vin);
            case "Cout":
                return coutWaveform();
            default:
                return new WaveformSummary();
        }
    }

    /**
     * Voltage mode prints params.factor as volts. Current mode prints params.maxValue as amps,
     * params.minValue as a percentage and the resulting compensationRamp.
     */
    @Override
    public final String getTitle(Settings params) {
        if (params.active) {
            return TheApp.formatString(R.string.PwrLblVMDescr4, TheApp.getStringById(R.string.PwrLblCCM),
                    UnitFormatter.formatVolts(vinMin), UnitFormatter.formatAmps(iout), UnitFormatter.formatVolts(params.factor));
        }
        return TheApp.formatString(R.string.PwrLblCMDescr6, TheApp.getStringById(R.string.PwrLblCCM),
                UnitFormatter.formatVolts(vinMin), UnitFormatter.formatAmps(iout), UnitFormatter.formatAmps(params.maxValue),
                UnitFormatter.formatPercent(params.minValue * 100.0), UnitFormatter.formatVolts(compensationRamp(params)));
    }

    /**
     * ESR zero and RHP zero in Hz. The first equals fsw itself (600 kHz) because of how
     * computeTable sets coutEsr; the second is about 17.3 kHz.
     */
    @Override
    public final double[] getXValues(Settings params) {
        return new double[]{1.0 / (cout * 6.283185307179586 * coutEsr), rhpzFrequency()};
    }

    /**
     * One pole frequency in Hz for the chosen mode. Voltage mode returns the LC double pole (1 -
     * D)/(2π√(LC)), about 4.64 kHz at the defaults. Current mode returns den0/(2π·den1), built
     * from currentModeTransfer's two lowest denominator coefficients.
     */
    @Override
    public final double[] getYValues(Settings params) {
        double vin = vinMin;
        double duty = dutyCycle(vin);
        if (params.active) {
            return new double[]{(1.0 - duty) / (Math.sqrt(cout * inductance) * 6.283185307179586)};
        }
        double l = inductance;
        double onSlope = vin / (params.maxValue * l);
        double loadResistance = vout / iout;
        double negInputCurrent = -(inputPowerMin / vinMin);
        double negSwitchVoltage = -(vout + diodeDrop);
        double offDuty = 1.0 - duty;
        double rampFactor = compensationRamp(params) * offDuty / onSlope + 0.5 - duty;
        double modulatorGain = rampFactor / (fsw * l);
        double feedForward = negInputCurrent / negSwitchVoltage;
        double gainDuty = modulatorGain * duty;
        double forwardTerm = feedForward - gainDuty;
        double reverseTerm = gainDuty - offDuty * duty / (fsw * 2.0 * l);
        double crossTerm = duty * (reverseTerm - feedForward);
        return new double[]{(crossTerm + modulatorGain - reverseTerm + forwardTerm + 1.0 / loadResistance) / ((cout
                + 1.0 / (l * Math.PI * Math.PI * fsw * fsw) + crossTerm * modulatorGain * l
                + modulatorGain * l / loadResistance + forwardTerm * reverseTerm * l) * 6.283185307179586)};
    }

    /**
     * Two labels, in the same order as the two frequencies getXValues returns.
     */
    @Override
    public final String[] getUnits(Settings params) {
        return new String[]{"Fz.esr", "Frhpz"};
    }

    @Override
    public final double getLoad() {
        return vinMax;
    }

    /**
     * One hundredth of iout, for example 0.01 for the default 1 A.
     */
    @Override
    public final double getPower() {
        return iout * 0.01;
    }
}
