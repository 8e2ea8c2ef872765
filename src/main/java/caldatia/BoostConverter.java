package caldatia;

import calc.Calculation;
import calc.ComponentInfo;
import calc.DesignContext;
import calc.InputParam;
import calc.ResultRow;
import calc.Units;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import schematic.Component;
import schematic.Junction;
import draw.Shape;
import schematic.TextLabel;
import draw.Wire;
import numeric.Complex;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Boost converter calculation. The operating-point fields (tOn through coutCurrentRms) are written
 * by computeOperatingPoint and read by every waveform builder, so they always describe the last
 * vin and load passed to waveform().
 */
final class BoostConverter extends Calculation implements SmallSignalModel, WaveformProvider {
    private double tOn;
    private double tOff;
    private double tIdle;
    private double totalPower;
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
    private double coutCurrentOn;
    private double coutCurrentValley;
    private double coutCurrentPeak;
    private double coutCurrentRms;
    /**
     * Design fields start at zero and are filled by readInputs and chooseComponents. Most formulas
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
    private double inputRipple = 0.0;
    private double outputRipple = 0.0;
    private double crossoverFreq = 0.0;
    private double nominalInductance = 0.0;
    private double inductance = 0.0;
    private double cin = 0.0;
    private double cout = 0.0;
    private double coutEsr = 0.0;
    private double inductorRms = 0.0;
    private double rippleCurrentMin = 0.0;
    private double ripplePercentMin = 0.0;
    private double rippleCurrentMax = 0.0;
    private double ripplePercentMax = 0.0;
    private double switchRms = 0.0;
    private double peakCurrent = 0.0;
    private double switchRipple = 0.0;
    private double diodeAvg = 0.0;
    private double diodeRms = 0.0;
    private double diodePower = 0.0;
    private double cinRippleCurrent = 0.0;
    private double coutRippleCurrent = 0.0;
    private double inputPowerMin = 0.0;
    private double inputPowerMax = 0.0;

    BoostConverter(int id) {
        super(ConverterType.BoostBasic, id);
        AbstractMap inputs = inputs();
        inputs.put("Vinmin", new InputParam(3, R.string.PwrInVinMin, "4", 0.1, 10000.0));
        inputs.put("Vinmax", new InputParam(3, R.string.PwrInVinMax, "6", 0.1, 10000.0));
        inputs.put("Vout", new InputParam(3, R.string.PwrInVout, "15", 1.0, 10000.0));
        inputs.put("Iout", new InputParam(3, R.string.PwrInIout, "1", 0.001, 500.0));
        inputs.put("Fsw", new InputParam(3, R.string.PwrConvInFswK, "600", 10.0, 10000.0));
        inputs.put("dImax", new InputParam(3, R.string.PwrConvInMaxDInd, "25", 1.0, 200.0));
    }

    /**
     * Inductor voltage is vin while the switch is on and vin - vout - diodeDrop while the diode
     * conducts. With vin = 4 that is +4 V and 4 - 15 - 0.5 = -11.5 V. Each array needs 21 entries
     * in timePoints() order; the idle points of discontinuous mode carry 0 V and 0 A.
     */
    private Waveform inductorWaveform(double vin) {
        double offVoltage = vin - vout - diodeDrop;
        double[] voltages;
        double[] currents;
        double min = inductorCurrentMin;
        double peak = inductorCurrentPeak;
        if (isContinuous()) {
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
        return new Waveform(timePoints(), voltages, currents, waveformDescription(),
                Waveform.voltageStats("L1", offVoltage, vin),
                Waveform.currentStats("L1", inductorCurrentMin, inductorCurrentPeak, inductorCurrentRms,
                        inductorCurrentAvg));
    }

    /**
     * The switch node sits at vout + diodeDrop while off, and at vin during the discontinuous idle
     * interval. Switch current follows the inductor only during on intervals and is zero right
     * after each turn-off point.
     */
    private Waveform switchWaveform(double vin) {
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
        return new Waveform(timePoints(), voltages, currents, waveformDescription(),
                Waveform.voltageStats("Q1", 0.0, sw),
                Waveform.currentStats("Q1", inductorCurrentMin, inductorCurrentPeak, switchCurrentRms,
                        switchCurrentAvg));
    }

    // No idle interval means continuous conduction
    private boolean isContinuous() {
        // Valid only after computeOperatingPoint; the continuous branch sets tIdle to exactly 0.0.
        return tIdle <= 0.0;
    }

    /**
     * Fills every operating-point field for one input voltage and load current. It must run before
     * any waveform builder or timePoints(), which read these fields.
     */
    private void computeOperatingPoint(double vin, double load) {
        double avgCurrent = averageInductorCurrent(vin, load);
        // Peak-to-peak ripple vin*D/(fsw*L), with D as in dutyCycle. With vin = 4, L = 9.49 µH and
        // fsw = 600 kHz: 11.5*4/(600000*9.49e-6*15.5) ≈ 0.52 A.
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
        // The valley avg - ripple/2 stays non-negative exactly when ripple <= 2*avg. At vin = 4
        // and 1 A, 0.52 A against 7.75 A keeps continuous mode.
        if (ripple <= avgCurrent + avgCurrent) {
            // continuous conduction: the inductor current stays above zero
            double duty = dutyCycle(vin);
            double offDuty = 1.0 - duty;
            double halfRipple = ripple * 0.5;
            lMin = avgCurrent - halfRipple;
            lPeak = halfRipple + avgCurrent;
            // In this branch lAvg equals avgCurrent; here it is taken as the midpoint of the two
            // bounds.
            lAvg = (lMin + lPeak) * 0.5;
            swAvg = lAvg * duty;
            double rampSquare = ConverterUtils.rampMeanSquare(lMin, lPeak);
            swRms = Math.sqrt(duty * rampSquare);
            dAvg = lAvg * offDuty;
            dRms = Math.sqrt(offDuty * rampSquare);
            lRms = Math.sqrt(rampSquare);
            // Cin carries the difference between the average input current and the inductor ramp,
            // so it swings ±ripple/2 around zero, about ±0.26 A in the example.
            cinMax = avgCurrent - lMin;
            cinMin = avgCurrent - lPeak;
            cinRms = Math.sqrt(ConverterUtils.rampMeanSquare(cinMin, cinMax) * duty
                    + ConverterUtils.rampMeanSquare(cinMin, cinMax) * offDuty);
            // While the switch is on the diode is off, and Cout alone supplies the load.
            coutOn = -load;
            coutPeak = lPeak - load;
            coutValley = lMin - load;
            coutRms = Math.sqrt(duty * coutOn * coutOn + ConverterUtils.rampMeanSquare(coutValley, coutPeak) * offDuty);
            tOn = duty / fsw;
            tOff = offDuty / fsw;
            tIdle = 0.0;
        } else {
            // discontinuous conduction: the inductor current falls to zero before the next cycle
            double onTime = Math.sqrt(2.0 * load * inductance * (vout + diodeDrop - vin) / (fsw * vin * vin));
            // Volt-second balance vin*onTime = (vout + diodeDrop - vin)*offTime, rearranged.
            double offTime = (vout + diodeDrop) * onTime / (vout + diodeDrop - vin) - onTime;
            // Whatever is left of the period is the idle interval that isContinuous() tests.
            double idleTime = 1.0 / fsw - onTime - offTime;
            double onDuty = onTime * fsw;
            double offDuty = offTime * fsw;
            double idleDuty = fsw * idleTime;
            lPeak = vin * onTime / inductance;
            double halfPeak = 0.5 * lPeak;
            swAvg = halfPeak * onDuty;
            double triangleSquare = ConverterUtils.triangleMeanSquare(lPeak);
            swRms = Math.sqrt(onDuty * triangleSquare);
            dAvg = halfPeak * offDuty;
            dRms = Math.sqrt(offDuty * triangleSquare);
            double conductingDuty = onDuty + offDuty;
            lAvg = halfPeak * conductingDuty;
            lRms = Math.sqrt(conductingDuty * triangleSquare);
            cinMin = avgCurrent - lPeak;
            cinRms = Math.sqrt(ConverterUtils.rampMeanSquare(cinMin, avgCurrent) * onDuty
                    + ConverterUtils.rampMeanSquare(cinMin, avgCurrent) * offDuty + idleDuty * avgCurrent * avgCurrent);
            coutValley = -load;
            coutPeak = lPeak - load;
            coutRms = Math.sqrt((onDuty + idleDuty) * coutValley * coutValley
                    + offDuty * ConverterUtils.rampMeanSquare(coutValley, coutPeak));
            tOn = onTime;
            tOff = offTime;
            tIdle = idleTime;
            // Cout supplies the whole load during both the on and the idle intervals.
            coutOn = coutValley;
            cinMax = avgCurrent;
            lMin = 0.0;
        }
        // In both branches dAvg equals the load current. This is therefore output power plus diode
        // conduction loss: 15*1 + 0.5*1 = 15.5 W.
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
     * Crossover is one twelfth of fsw or one sixth of the RHP zero, whichever is lower. An RHP
     * zero of ≈ 17.3 kHz gives ≈ 2.88 kHz, below 600000/12 = 50 kHz.
     */
    private double crossoverFrequency(double rhpz) {
        return Math.min(fsw / 12.0, rhpz / 6.0);
    }

    /**
     * Average input current from power balance, with the diode drop as the only loss: 1*15.5/4 =
     * 3.875 A at vin = 4.
     */
    private double averageInductorCurrent(double vin, double load) {
        return load * (vout + diodeDrop) / vin;
    }

    /**
     * Reactance of Cin at fsw; 7.31 µF at 600 kHz gives about 0.036 Ω. schematicInfo shows this
     * value on the Cin ESR line.
     */
    private double cinImpedance() {
        return 1.0 / (fsw * 6.283185307179586 * cin);
    }

    /**
     * The names given here (Q1, D1, L1, Cin, Cout, ESRcout) are the keys that componentInfo and
     * waveform switch on.
     */
    static ArrayList baseSchematic() {
        ArrayList list = new ArrayList<>();
        list.add(new Component(325.0F, 175.0F, Shape.NMOS, "Q1", 35.0F, 30.0F, 35.0F, 10.0F));
        Component.Label[] diodeLabels = {
                new Component.Label(TheApp.getText(R.string.ICVfrw), 12.0F, -60.0F, 2),
                new Component.Label(TheApp.getText(R.string.ICPwrDissipation), 12.0F, -80.0F, 2)};
        list.add(new Component(450.0F, 300.0F, Shape.DIODE, "D1", 0.0F, 25.0F, 10.0F, -40.0F, 2, diodeLabels));
        Component.Label[] cinLabels = {
                new Component.Label(TheApp.getText(R.string.ICRippleCurrent), 10.0F, -40.0F),
                new Component.Label(TheApp.getText(R.string.ICEsr), 10.0F, -60.0F)};
        list.add(new Component(50.0F, 275.0F, Shape.CAPACITOR, "Cin", -40.0F, 0.0F, 10.0F, 0.0F, cinLabels));
        Component.Label[] coutLabels = {
                new Component.Label(TheApp.getText(R.string.ICRippleCurrent), 10.0F, -40.0F),
                new Component.Label(TheApp.getText(R.string.ICEsr), 10.0F, -60.0F)};
        list.add(new Component(625.0F, 275.0F, Shape.CAPACITOR, "Cout", -55.0F, 0.0F, 10.0F, 0.0F, coutLabels));
        list.add(new Component(625.0F, 200.0F, Shape.RESISTOR, "ESRcout", 20.0F, -20.0F, 20.0F, -40.0F));
        Component.Label[] inductorLabels = {
                new Component.Label(TheApp.getText(R.string.ICIrms), 0.0F, -30.0F),
                new Component.Label(TheApp.getText(R.string.ICIpeak), 0.0F, -50.0F)};
        list.add(new Component(200.0F, 300.0F, Shape.INDUCTOR, "L1", 0.0F, 20.0F, 30.0F, 20.0F, inductorLabels));
        list.add(new Component(50.0F, 225.0F, Shape.GROUND));
        list.add(new Component(350.0F, 150.0F, Shape.GROUND));
        list.add(new Component(625.0F, 125.0F, Shape.GROUND));
        list.add(new Wire(new float[]{0.0F, 175.0F}, new float[]{300.0F, 300.0F}));
        list.add(new Wire(new float[]{325.0F, 425.0F}, new float[]{300.0F, 300.0F}));
        list.add(new Wire(new float[]{350.0F, 350.0F}, new float[]{250.0F, 300.0F}));
        list.add(new Wire(new float[]{500.0F, 725.0F}, new float[]{300.0F, 300.0F}));
        list.add(new Junction(50.0F, 300.0F));
        list.add(new Junction(350.0F, 300.0F));
        list.add(new Junction(625.0F, 300.0F));
        return list;
    }

    /**
     * Reactance of Cout at fsw; 8.244 µF gives about 0.032 Ω. chooseComponents stores it as
     * coutEsr, which puts the ESR zero 1/(2π·C·ESR) exactly at fsw.
     */
    private double outputEsr() {
        return 1.0 / (fsw * 6.283185307179586 * cout);
    }

    /**
     * Current-mode control-to-output response at vinMin. The result array is filled in place,
     * needs at least freqs.length entries, and is returned. den0 and den1 are repeated in
     * poleFrequencies, so any change to them must be made in both places.
     */
    private Complex[] currentModeTransfer(double[] freqs, Complex[] result, ControlParams params) {
        double vin = vinMin;
        double duty = dutyCycle(vin);
        double l = inductance;
        double onSlope = vin / (params.senseGain * l);
        double esrZero = 1.0 / (cout * coutEsr);
        double loadResistance = vout / iout;
        double negInputCurrent = -(inputPowerMin / vinMin);
        double negSwitchVoltage = -(vout + diodeDrop);
        double offDuty = 1.0 - duty;
        double rampFactor = compensationRamp(params) * offDuty / onSlope + 0.5 - duty;
        double samplingTerm = 1.0 / (l * 3.141592653589793 * 3.141592653589793 * fsw * fsw);
        double modulatorGain = rampFactor / (fsw * l);
        double feedForward = negInputCurrent / negSwitchVoltage;
        double gainDuty = modulatorGain * duty;
        double forwardTerm = feedForward - gainDuty;
        double reverseTerm = gainDuty - offDuty * duty / (fsw * 2.0 * l);
        double crossTerm = (reverseTerm - feedForward) * duty;
        double gain = params.senseGain;
        double negSense = -gain;
        double negSenseDuty = -gain * duty;
        double num0 = negSenseDuty - negSense;
        double num1 = negSenseDuty * modulatorGain * l + negSense * forwardTerm * l;
        double num2 = negSenseDuty * samplingTerm * l;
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
            // With s = j·w, even powers of w land in the real parts and odd powers in the
            // imaginary parts; the middle factor is the ESR zero.
            result[i] = new Complex(num0 - w2 * num2, w * num1).multiply(1.0, w / esrZero)
                    .divide(den0 - w2 * den2, w * den1 - w * w2 * den3);
        }
        return result;
    }

    /**
     * Boost duty including the diode drop. 4 V in gives 11.5/15.5 ≈ 0.742 and 6 V gives 9.5/15.5 ≈
     * 0.613. An input above vout + diodeDrop makes it negative.
     */
    private double dutyCycle(double vin) {
        return (vout + diodeDrop - vin) / (vout + diodeDrop);
    }

    private double compensationRamp(ControlParams params) {
        return params.slopeCompensation * vout / (inductance * params.senseGain);
    }

    /**
     * RHP zero vin·(1 - D)/(2π·L·iout), which rises with vin, so vinMin gives its lowest value:
     * 4*0.258/(2π*9.49e-6*1) ≈ 17.3 kHz.
     */
    private double rhpzFrequency() {
        double vin = vinMin;
        return vin * (1.0 - dutyCycle(vin)) / (inductance * 6.283185307179586 * iout);
    }

    /**
     * Load resistance at the continuous/discontinuous boundary, 2·L·fsw/(D·(1 - D)²), taken at
     * vinMax. D ≈ 0.613 gives 11.39/0.0918 ≈ 124 Ω.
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
        // These 21 points set the length and order of every waveform array. In continuous mode
        // tIdle is 0, so onOff and period coincide and their pairs overlap. The last point falls
        // just before the end of a fourth on interval. At vin = 4: tOn ≈ 1.24 µs, tOff ≈ 0.43 µs,
        // period ≈ 1.67 µs.
        return new double[]{0.0, 1e-09, on - 1e-09, on + 1e-09, onOff - 1e-09, onOff + 1e-09, period - 1e-09,
                period + 1e-09, secondOnEnd - 1e-09, secondOnEnd + 1e-09, secondOffEnd - 1e-09, secondOffEnd + 1e-09,
                twoPeriods - 1e-09, twoPeriods + 1e-09, thirdOnEnd - 1e-09, thirdOnEnd + 1e-09, thirdOffEnd - 1e-09,
                thirdOffEnd + 1e-09, threePeriods - 1e-09, threePeriods + 1e-09, threePeriods + on - 1e-09};
    }

    private String waveformDescription() {
        // Duty is shown as tOn·fsw, which in discontinuous mode is the on fraction only.
        return TheApp.getFormatted(R.string.WavDCOnOffZeroPeriod5, Units.formatPercent(tOn * fsw * 100.0),
                Units.formatTime(tOn), Units.formatTime(tOff), Units.formatTime(tIdle), Units.formatTime(1.0 / fsw));
    }

    /**
     * Voltage-mode response at vinMin: DC gain vin/(rampAmplitude·D'²), the ESR zero, an RHP zero,
     * and an LC double pole at D'/√(LC). negOffDuty is negative, so the factor 1 +
     * j·w·rhpzCoefficient places its zero in the right half plane.
     */
    private Complex[] voltageModeTransfer(double[] freqs, Complex[] result, ControlParams params) {
        double vin = vinMin;
        double negOffDuty = dutyCycle(vin) - 1.0;
        double offDutySquare = negOffDuty * negOffDuty;
        double dcGain = vin / (params.rampAmplitude * offDutySquare);
        double c = cout;
        double esrZero = 1.0 / (coutEsr * c);
        double load = iout;
        double l = inductance;
        double rhpzCoefficient = load * l / (vin * negOffDuty);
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
     * Cin voltage is drawn flat at vin. Its current starts each on interval at max, falls to min
     * at turn-off, and climbs back during the off interval.
     */
    private Waveform cinWaveform(double vin) {
        double[] voltages = {vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin,
                vin, vin, vin, vin};
        double max = cinCurrentMax;
        double min = cinCurrentMin;
        double[] currents = {max, max, min, min, max, max, max, max, min, min, max, max, max, max, min, min, max,
                max, max, max, min};
        return new Waveform(timePoints(), voltages, currents, waveformDescription(),
                Waveform.voltageStats("Cin", vin, vin),
                Waveform.currentStats("Cin", cinCurrentMin, cinCurrentMax, cinCurrentRms, 0.0));
    }

    /**
     * Cout current is coutCurrentOn while the switch is on, jumps to coutCurrentPeak at turn-off,
     * then ramps down to coutCurrentValley. Its voltage is drawn flat at vout.
     */
    private Waveform coutWaveform() {
        double v = vout;
        double[] voltages = {v, v, v, v, v, v, v, v, v, v, v, v, v, v, v, v, v, v, v, v, v};
        double on = coutCurrentOn;
        double peak = coutCurrentPeak;
        double valley = coutCurrentValley;
        double[] currents = {on, on, on, peak, valley, valley, valley, on, on, peak, valley, valley, valley, on, on,
                peak, valley, valley, valley, on, on};
        return new Waveform(timePoints(), voltages, currents, waveformDescription(),
                Waveform.voltageStats("Cout", vout, vout),
                Waveform.currentStats("Cout", coutCurrentOn, coutCurrentPeak, coutCurrentRms, 0.0));
    }

    /**
     * The diode is reverse biased by vout while the switch is on and by vout - vin during idle. It
     * is forward biased at diodeDrop while it conducts.
     */
    private Waveform diodeWaveform(double vin) {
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
        return new Waveform(timePoints(), voltages, currents, waveformDescription(),
                Waveform.voltageStats("D1", reverse, diodeDrop),
                Waveform.currentStats("D1", inductorCurrentMin, inductorCurrentPeak, diodeCurrentRms,
                        diodeCurrentAvg));
    }

    @Override
    public final Complex[] transferFunction(ControlParams params, double[] freqs, Complex[] result) {
        // Both models are evaluated at vinMin.
        if (params.voltageMode) {
            return voltageModeTransfer(freqs, result, params);
        }
        return currentModeTransfer(freqs, result, params);
    }

    @Override
    public final String[] poleNames(ControlParams params) {
        // One name, matching the single value poleFrequencies returns.
        return new String[]{"Fp"};
    }

    @Override
    public final double outputCurrent() {
        return iout;
    }

    @Override
    public final ComponentInfo componentInfo(String name, boolean detailed) {
        // Any name not listed gets null.
        switch (name) {
            case "ESRcout":
                return new ComponentInfo(this, name, 1, coutEsr, coutEsr);
            case "D1":
                return new ComponentInfo(this, name, -11, diodeDrop, diodeDrop);
            case "L1":
                return new ComponentInfo(this, name, 8, nominalInductance, inductance);
            case "Q1":
                // These lines repeat the Q1 entry built in schematicInfo; keep the two in step.
                return new ComponentInfo(this, name, -48, TheApp.getText(R.string.LblFETn))
                        .addLine(TheApp.getText(R.string.ICVmax), Units.formatVoltage(switchVoltage()))
                        .addLine(TheApp.getText(R.string.ICIrms), Units.formatCurrent(switchRms))
                        .addLine(TheApp.getText(R.string.ICIpeak), Units.formatCurrent(peakCurrent))
                        .addLine(TheApp.getText(R.string.ICIrippleAtMaxRMS), Units.formatCurrent(switchRipple));
            case "Ri":
                return new ComponentInfo(this, name, TheApp.getText(R.string.PwrLblRippleV), -11, inputRipple,
                        inputRipple);
            case "Ro":
                return new ComponentInfo(this, name, TheApp.getText(R.string.PwrLblRippleV), -11, outputRipple,
                        outputRipple);
            case "Vu":
            case "Zc":
                return new ComponentInfo(this, name, TheApp.getText(R.string.PwrLblFc), -18, crossoverFreq,
                        crossoverFreq);
            case "Cin":
                return new ComponentInfo(this, name, 5, cin, cin);
            case "Cout":
                return new ComponentInfo(this, name, 5, cout, cout);
            default:
                return null;
        }
    }

    @Override
    public final ArrayList schematicInfo(boolean detailed) {
        ArrayList list = new ArrayList<>();
        // Rating reads as voltage / RMS current / peak current.
        String q1Rating = Units.formatVoltage(vout + diodeDrop) + "/" + Units.formatCurrent(switchRms) + "/"
                + Units.formatCurrent(peakCurrent);
        list.add(new ComponentInfo(this, "Q1", 46, q1Rating)
                .addLine(TheApp.getText(R.string.ICVmax), Units.formatVoltage(switchVoltage()))
                .addLine(TheApp.getText(R.string.ICIrms), Units.formatCurrent(switchRms))
                .addLine(TheApp.getText(R.string.ICIpeak), Units.formatCurrent(peakCurrent))
                .addLine(TheApp.getText(R.string.ICIrippleAtMaxRMS), Units.formatCurrent(switchRipple)));
        String d1Rating = Units.formatVoltage(vout + diodeDrop) + "/" + Units.formatCurrent(diodeAvg) + "/"
                + Units.formatCurrent(peakCurrent);
        list.add(new ComponentInfo(this, "D1", 43, d1Rating)
                .addLine(TheApp.getText(R.string.ICVfrw), Units.formatVoltage(diodeDrop))
                .addLine(TheApp.getText(R.string.ICVrev), Units.formatVoltage(vout + diodeDrop))
                .addLine(TheApp.getText(R.string.ICIavg), Units.formatCurrent(diodeAvg))
                .addLine(TheApp.getText(R.string.ICIrms), Units.formatCurrent(diodeRms))
                .addLine(TheApp.getText(R.string.ICIpeak), Units.formatCurrent(peakCurrent))
                .addLine(TheApp.getText(R.string.ICPwrDissipation), Units.formatPower(diodePower)));
        list.add(new ComponentInfo(this, "Cin", 5, cin, cin)
                .addLine(TheApp.getText(R.string.ICVmax), Units.formatCurrent(vinMax + inputRipple * 0.5))
                .addLine(TheApp.getText(R.string.ICRippleCurrent), Units.formatCurrent(cinRippleCurrent))
                .addLine(TheApp.getText(R.string.ICEsr), Units.formatResistance(cinImpedance())));
        list.add(new ComponentInfo(this, "Cout", 5, cout, cout)
                .addLine(TheApp.getText(R.string.ICVmax), Units.formatCurrent(vout + outputRipple * 0.5))
                .addLine(TheApp.getText(R.string.ICRippleCurrent), Units.formatCurrent(coutRippleCurrent))
                .addLine(TheApp.getText(R.string.ICEsr), Units.formatResistance(coutEsr)));
        list.add(new ComponentInfo(this, "L1", 8, nominalInductance, inductance)
                .addLine(TheApp.getText(R.string.ICIrms), Units.formatCurrent(inductorRms))
                .addLine(TheApp.getText(R.string.ICIpeak), Units.formatCurrent(peakCurrent)));
        String inputVoltages = Units.formatVoltage(vinMin) + "\u2026" + Units.formatVoltage(vinMax);
        list.add(new ComponentInfo(this, "Vi", -49, inputVoltages));
        // Input current at each end of the range is input power divided by that input voltage.
        String inputCurrents = Units.formatCurrent(inputPowerMin / vinMin) + "\u2026"
                + Units.formatCurrent(inputPowerMax / vinMax);
        list.add(new ComponentInfo(this, "Ii", -49, inputCurrents));
        String inputPowers = Units.formatPower(inputPowerMin) + "\u2026" + Units.formatPower(inputPowerMax);
        list.add(new ComponentInfo(this, "Pi", -49, inputPowers));
        String inputRippleText = TheApp.getFormatted(R.string.PwrConvSchInVripple1, Units.formatVoltage(inputRipple));
        list.add(new ComponentInfo(this, "Ri", -49, inputRippleText));
        String outputVoltageText = Units.formatVoltage(vout);
        list.add(new ComponentInfo(this, "Vo", -49, outputVoltageText));
        String outputCurrentText = Units.formatCurrent(iout);
        list.add(new ComponentInfo(this, "Io", -49, outputCurrentText));
        String outputPowerText = Units.formatPower(outputPower());
        list.add(new ComponentInfo(this, "Po", -49, outputPowerText));
        String outputRippleText = TheApp.getFormatted(R.string.PwrConvSchInVripple1,
                Units.formatVoltage(outputRipple));
        list.add(new ComponentInfo(this, "Ro", -49, outputRippleText));
        double fc = crossoverFreq;
        String fcText = Units.formatFrequency(fc);
        // Impedance of Cout together with its ESR, evaluated at the crossover frequency.
        String impedanceText = String.format("%s @ %s",
                Units.formatImpedance(ConverterUtils.capacitorImpedance(fc, cout, coutEsr)), fcText);
        list.add(new ComponentInfo(this, "Zc", -49, impedanceText));
        String deviationText = TheApp.getFormatted(R.string.PwrConvSchVu3,
                Units.formatVoltage(ConverterUtils.loadStepDeviation(fc, iout, cout, coutEsr)),
                Units.formatCurrent(iout), fcText);
        list.add(new ComponentInfo(this, "Vu", -49, deviationText));
        String frequencyText = TheApp.getFormatted(R.string.PwrConvSchF1, Units.formatFrequency(fsw));
        list.add(new ComponentInfo(this, "Fsw", -49, frequencyText));
        String periodText = TheApp.getFormatted(R.string.PwrConvSchT1, Units.formatTime(1.0 / fsw));
        list.add(new ComponentInfo(this, "T", -49, periodText));
        // The highest input voltage gives the lowest duty, and the lowest input gives the highest.
        double dutyMin = dutyCycle(vinMax);
        String dutyMinText = TheApp.getFormatted(R.string.PwrConvSchDCmin3, Units.formatPercent(dutyMin * 100.0),
                Units.formatTime(dutyMin / fsw), Units.formatTime((1.0 - dutyMin) / fsw));
        list.add(new ComponentInfo(this, "Dmin", -49, dutyMinText));
        double dutyMax = dutyCycle(vinMin);
        String dutyMaxText = TheApp.getFormatted(R.string.PwrConvSchDCmax3, Units.formatPercent(100.0 * dutyMax),
                Units.formatTime(dutyMax / fsw), Units.formatTime((1.0 - dutyMax) / fsw));
        list.add(new ComponentInfo(this, "Dmax", -49, dutyMaxText));
        String rippleText = TheApp.getFormatted(R.string.PwrConvSchIripple4, Units.formatCurrent(rippleCurrentMin),
                Units.formatCurrent(rippleCurrentMax), Units.formatPercent(ripplePercentMin),
                Units.formatPercent(ripplePercentMax));
        list.add(new ComponentInfo(this, "Ir", -49, rippleText));
        return list;
    }

    @Override
    public final float[][] chartProportions() {
        return new float[][]{{1.0F, 1.0F}, {1.0F, 1.0F}, {1.0F, 1.0F}};
    }

    @Override
    public final ArrayList summary(boolean detailed) {
        ArrayList list = new ArrayList<>();
        list.add(new ResultRow(TheApp.getText(R.string.PwrConvMode), TheApp.getText(R.string.PwrConvCCM)));
        String dutyText = TheApp.getFormatted(R.string.PwrConvDutyParam2, Units.formatFraction(dutyCycle(vinMax)),
                Units.formatFraction(dutyCycle(vinMin)));
        list.add(new ResultRow(TheApp.getText(R.string.PwrConvDuty), dutyText));
        double minLoad = criticalLoad();
        // criticalLoad is a resistance; vout divided by it is the matching current, 15/124 ≈ 0.12
        // A.
        String minLoadText = Units.formatResistance(minLoad) + " / " + Units.formatCurrent(vout / minLoad);
        list.add(new ResultRow(TheApp.getText(R.string.PwrConvMinLoad), minLoadText));
        String rhpzText = Units.formatFrequency(rhpzFrequency());
        list.add(new ResultRow(TheApp.getText(R.string.PwrConvMinRHPZ), rhpzText));
        return list;
    }

    @Override
    public final ArrayList schematic(boolean detailed) {
        ArrayList list = baseSchematic();
        ConverterUtils.addCurrentMarker(list, 200.0F, 350.0F);
        ConverterUtils.addVoltageMarker(list, 425.0F, 350.0F);
        ConverterUtils.addController(list, 300.0F, 75.0F);
        list.add(new Wire(Shape.DASHED, new float[]{675.0F, 725.0F}, new float[]{15.0F, 15.0F}));
        list.add(new Wire(Shape.DASHED, new float[]{675.0F, 725.0F}, new float[]{-10.0F, -10.0F}));
        ConverterUtils.addCurrentMarker(list, 600.0F, -10.0F);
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
    public final void chooseComponents(double[] inductors, double[] capacitors, double[] resistors) {
        // Relies on fsw, vinMin and iout from readInputs. coutEsr must be set after cout, and
        // crossoverFreq after inductance, because rhpzFrequency reads it.
        inductance = 9.49e-06;
        nominalInductance = 9.49e-06;
        cin = 7.31e-06;
        cout = 8.244e-06;
        coutEsr = outputEsr();
        crossoverFreq = crossoverFrequency(rhpzFrequency());
    }

    @Override
    public final void adjustComponents(double[] inductors, double[] capacitors, double[] resistors) {}

    @Override
    public final String[] waveformNames() {
        return new String[]{"Q1", "D1", "L1", "Cout", "Cin"};
    }

    @Override
    public final void readInputs(DesignContext context) {
        vinMin = 4.0;
        vinMax = 6.0;
        vout = 15.0;
        iout = 1.0;
        // 25 % matches the dImax default.
        rippleRatio = 0.25;
        fsw = 600000.0;
        diodeDrop = 0.5;
        // Ripple targets are 1 % of vinMin and of vout: 0.04 V and 0.15 V.
        inputRipple = 4.0 * 0.01;
        outputRipple = 15.0 * 0.01;
    }

    @Override
    public final double minInputVoltage() {
        return vinMin;
    }

    @Override
    public final Waveform waveform(String name, double vin, double load) {
        // The operating point is recomputed for this vin and load first; unknown names get an
        // empty Waveform.
        computeOperatingPoint(vin, load);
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
                return new Waveform();
        }
    }

    @Override
    public final String controlDescription(ControlParams params) {
        if (params.voltageMode) {
            return TheApp.getFormatted(R.string.PwrLblVMDescr4, TheApp.getText(R.string.PwrLblCCM),
                    Units.formatVoltage(vinMin), Units.formatCurrent(iout), Units.formatVoltage(params.rampAmplitude));
        }
        return TheApp.getFormatted(R.string.PwrLblCMDescr6, TheApp.getText(R.string.PwrLblCCM),
                Units.formatVoltage(vinMin), Units.formatCurrent(iout), Units.formatCurrent(params.senseGain),
                Units.formatPercent(params.slopeCompensation * 100.0), Units.formatVoltage(compensationRamp(params)));
    }

    @Override
    public final double[] zeroFrequencies(ControlParams params) {
        // Order matches zeroNames: ESR zero first, RHP zero second. With coutEsr from outputEsr,
        // the first value equals fsw.
        return new double[]{1.0 / (cout * 6.283185307179586 * coutEsr), rhpzFrequency()};
    }

    @Override
    public final double[] poleFrequencies(ControlParams params) {
        double vin = vinMin;
        double duty = dutyCycle(vin);
        if (params.voltageMode) {
            // LC double pole at (1 - D)/(2π·√(L·C)).
            return new double[]{(1.0 - duty) / (Math.sqrt(cout * inductance) * 6.283185307179586)};
        }
        double l = inductance;
        double onSlope = vin / (params.senseGain * l);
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
        // Dominant pole den0/(2π·den1), built from the same terms as currentModeTransfer.
        return new double[]{(crossTerm + modulatorGain - reverseTerm + forwardTerm + 1.0 / loadResistance) / ((cout
                + 1.0 / (l * 3.141592653589793 * 3.141592653589793 * fsw * fsw) + crossTerm * modulatorGain * l
                + modulatorGain * l / loadResistance + forwardTerm * reverseTerm * l) * 6.283185307179586)};
    }

    @Override
    public final String[] zeroNames(ControlParams params) {
        return new String[]{"Fz.esr", "Frhpz"};
    }

    @Override
    public final double maxInputVoltage() {
        return vinMax;
    }

    @Override
    public final double minOutputCurrent() {
        // Minimum load is 1 % of iout: 0.01 A at 1 A.
        return iout * 0.01;
    }
}
