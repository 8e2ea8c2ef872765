/*
 * Sizes a forward converter with two primary switches, reset diodes D3 and D4, forward diode D1,
 * freewheel diode D2 and output inductor L1. It reports the converter's stresses, waveforms and
 * small-signal response. calculate copies the entries the constructor registers into SI fields,
 * and computeTable derives the turns ratio and inductances. computeWorstCase then solves the
 * operating point at both input extremes, keeps the larger stresses and sizes Cin and Cout.
 * solveOperatingPoint writes shared per-point fields that updateMaxima and every waveform builder
 * read, so it must run first. The item methods format the results, and computeResponse returns a
 * voltage-mode or current-mode response.
 */
package caldatia;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import numeric.Complex;
import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.UnitFormatter;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;

final class ForwardConverterModel
extends CircuitComponent
implements Analysis, Evaluator {
    /**
     * Both labels are resolved once, when the class loads. getOptions offers them as component
     * ids, and evaluate compares against them in its default branch, so these two strings must
     * match exactly.
     */
    private static final String primaryTransformerLabel = TheApp.getStringById(R.string.LblTrPr);
    private static final String secondaryTransformerLabel = TheApp.getStringById(R.string.LblTrSec);
    /**
     * These inputs are written only by calculate, already scaled to volts, amps, hertz and
     * fractions. computeTable and every later method depend on them.
     */
    private double minInputVoltage = 0.0;
    private double maxInputVoltage = 0.0;
    private double outputVoltage = 0.0;
    private double outputCurrent = 0.0;
    private double switchingFrequency = 0.0;
    private double loadStepLow = 0.0;
    private double loadStepHigh = 0.0;
    /**
     * Holds the maximum duty as a fraction, so the default entry 45 becomes 0.45. computeTable
     * uses it to fix the turns ratio at the lowest input.
     */
    private double dutyLimit = 0.0;
    private double diodeForwardDrop = 0.0;
    /**
     * Allowed input and output ripple voltages, set in calculate to 1 % of Vinmin and Vout. The
     * defaults give 0.2 V and 0.12 V. They size Cin and Cout and also set the Vmax rows.
     */
    private double rippleRatioIn = 0.0;
    private double rippleRatioOut = 0.0;
    /**
     * Holds a frequency in hertz, not an impedance: computeTable sets it to fsw / 12.
     * getPrimaryItems then uses it as the frequency for the Zc and Vu rows.
     */
    private double characteristicImpedance = 0.0;
    private double efficiencyFactor = 0.0;
    /**
     * Primary-to-secondary turns ratio Np/Ns, set in computeTable. Every secondary voltage is vin
     * / turnsRatio, so zero here would make most results infinite.
     */
    private double turnsRatio = 0.0;
    /**
     * inductanceB is the magnetizing inductance referred to the primary. inductanceA is a copy of
     * it that findNode and getPrimaryItems pass as the first value for T1.
     */
    private double inductanceA = 0.0;
    private double inductanceB = 0.0;
    /**
     * Output inductance. inductanceL2 is the one the calculations use, and inductanceL1 is a copy
     * passed alongside it for L1.
     */
    private double inductanceL1 = 0.0;
    private double inductanceL2 = 0.0;
    /**
     * Capacitor sizes and the Cout ESR, written at the end of computeWorstCase. The small-signal
     * methods, getXValues and getYValues divide by these, so they need computeTable to have run
     * first.
     */
    private double cinCapacitance = 0.0;
    private double coutCapacitance = 0.0;
    private double esrCout = 0.0;
    /**
     * Worst-case figures, zeroed at the start of computeWorstCase and raised by updateMaxima after
     * each operating point. Several names do not match what updateMaxima stores in them:
     * peakD1Loss gets the magnetizing peak, peakD2Loss gets the magnetizing percentage, and
     * rmsPrimaryCurrent gets the L1 RMS current.
     */
    private double peakD1Loss = 0.0;
    private double peakD2Loss = 0.0;
    private double peakTransformerLoss = 0.0;
    private double rmsPrimaryCurrent = 0.0;
    private double rmsSecondaryCurrent = 0.0;
    private double inductorRippleCurrent = 0.0;
    private double inductorPeakCurrent = 0.0;
    private double maxRippleCurrent = 0.0;
    private double maxRmsCurrent = 0.0;
    private double maxPeakCurrent = 0.0;
    private double rippleAtMaxRms = 0.0;
    private double avgCurrentQ1 = 0.0;
    private double rmsCurrentQ1 = 0.0;
    private double peakCurrentQ1 = 0.0;
    private double avgCurrentD2 = 0.0;
    private double rmsCurrentD2 = 0.0;
    private double peakCurrentD2 = 0.0;
    private double avgCurrentD3 = 0.0;
    private double rmsCurrentD3 = 0.0;
    private double peakCurrentD3 = 0.0;
    private double dissipationQ1 = 0.0;
    private double dissipationD3 = 0.0;
    private double dissipationD2 = 0.0;
    private double rippleCinCurrent = 0.0;
    private double rippleCoutCurrent = 0.0;
    /**
     * Despite the "current" name, both hold input power in watts. inputCurrentSum is the power at
     * Vinmin and inputPowerSum the power at Vinmax. getPrimaryItems divides each by its input
     * voltage to obtain the Ii range.
     */
    private double inputCurrentSum = 0.0;
    private double inputPowerSum = 0.0;
    /**
     * Per-operating-point results that each solveOperatingPoint call overwrites. They are valid
     * only for the most recent vin and load.
     */
    private double inputPower;
    private double powerTermA;
    private double powerTermB;
    private double powerTermC;
    /**
     * These hold times in seconds, not duties. dutyMin is the on time, dutyMax the off (freewheel)
     * time and residualDuty the idle time, which is zero in continuous conduction.
     */
    private double dutyMin;
    private double dutyMax;
    private double residualDuty;
    /**
     * Input-capacitor current levels, each equal to the average input current minus the
     * instantaneous primary draw. They hold the on-start (diodeCurrentG), on-end (currentH),
     * reset-start (currentI) and after-reset (currentJ) values.
     */
    private double diodeCurrentG;
    private double currentH;
    private double currentI;
    private double currentJ;
    private double rmsCurrentK;
    /**
     * rippleL and rippleM are the primary switch current at the start and end of the on time. Both
     * are reflected from L1 through the turns ratio, and rippleM also includes the magnetizing
     * peak.
     */
    private double rippleL;
    private double rippleM;
    private double rmsN;
    private double avgO;
    /**
     * voltageP is the L1 RMS current, and voltageU and voltageV are the L1 valley and peak
     * currents. ripplePeak holds the load current, which is L1's average.
     */
    private double voltageP;
    private double ripplePeak;
    /**
     * Peak-to-peak L1 ripple current at the last solved point.
     */
    private double rippleCurrentL1;
    private double peakS;
    private double peakT;
    private double voltageU;
    private double voltageV;
    private double rmsW;
    private double rmsX;
    /**
     * sampleY is the magnetizing peak current, which is also the peak in the reset diodes. sampleZ
     * is the reset diodes' RMS current.
     */
    private double sampleY;
    private double sampleZ;
    private double ccmLossA;
    private double ccmLossB;
    private double ccmLossC;
    private double ccmLossD;
    /**
     * Magnetizing peak as a percentage of the reflected load current, not a converter efficiency.
     */
    private double efficiency;
    /**
     * Output-capacitor current at the L1 valley and peak, each equal to the inductor current minus
     * the load. sqrtLossH is the capacitor's RMS current.
     */
    private double minCurrentF;
    private double maxCurrentG;
    private double sqrtLossH;

    /**
     * Registers the design inputs in the context map under the keys calculate reads. Each entry
     * passes a resource label and a default string; for example, Iout defaults to 5 A and Fsw to
     * 200 kHz.
     */
    ForwardConverterModel(int inputVoltageMapId) {
        super(ConverterTopology.ForwardTwoSwBasic, inputVoltageMapId);
        AbstractMap inputMap = this.getContext();
        // calculate reads these entries; the Fsw entry is in kHz.
        inputMap.put("Vinmin", new Message(3, R.string.PwrInVinMin, "20", 0.1, 10000.0));
        inputMap.put("Vinmax", new Message(3, R.string.PwrInVinMax, "36", 0.1, 10000.0));
        inputMap.put("Vout", new Message(3, R.string.PwrInVout, "12", 0.1, 10000.0));
        inputMap.put("Iout", new Message(3, R.string.PwrInIout, "5", 1.0E-3, 500.0));
        inputMap.put("Fsw", new Message(3, R.string.PwrConvInFswK, "200", 10.0, 10000.0));
        inputMap.put("DC", new Message(3, R.string.PwrConvInDCmax, "45", 1.0, 49.99));
        inputMap.put("dImag", new Message(3, R.string.PwrConvInImag, "10", 0.01, 50.0));
        inputMap.put("dImax", new Message(3, R.string.PwrConvInMaxDInd, "20", 1.0, 200.0));
    }

    /**
     * Voltage-mode response: a DC gain, times one ESR zero, divided by the L1–Cout second-order
     * pole pair damped by the load resistance Vout / Iout. The gain is Vinmin divided by
     * turnsRatio and by settings.factor. It needs computeTable to have run, because it reads
     * turnsRatio, inductanceL2, Cout and its ESR.
     */
    private Complex[] computeCcmSmallSignal(double[] freq, Complex[] ret, Settings settings) {
        double secCoupling = this.turnsRatio * settings.factor;
        double numerator = this.minInputVoltage / secCoupling;
        double resistiveTerm = this.outputCurrent * this.inductanceL2 / this.outputVoltage;
        double inductorCapTerm = this.inductanceL2 * this.coutCapacitance;
        // Zero frequency in rad/s. computeWorstCase sets esrCout to 1 / (2π·fsw·Cout), so z0
        // always works out to 2π·fsw, which is about 1.257e6 rad/s at 200 kHz.
        double z0 = 1.0 / (this.esrCout * this.coutCapacitance);
        for (int i = 0; i < freq.length; ++i) {
            // Frequencies arrive in hertz and are converted to angular frequency.
            double omega = 6.283185307179586 * freq[i];
            Complex likelihood = new Complex(numerator, numerator * omega / z0);
            // The two divide arguments are 1 − ω²·L·C and ω·L·Iout/Vout. With the defaults,
            // L·Iout/Vout = 46.875 µH × 5 / 12 ≈ 19.5 µs.
            ret[i] = likelihood.divide(1.0 - omega * omega * inductorCapTerm, omega * resistiveTerm);
        }
        return ret;
    }

    /**
     * Input-capacitor waveform: a flat voltage at vin and a current that steps through the four
     * levels solveOperatingPoint stored. The 27 current values line up one-to-one with
     * buildSampleTimes.
     */
    private WaveformSummary buildCinModel(double vin) {
        double[] sampleTimes = this.buildSampleTimes();
        double[] vinWaveform = new double[]{vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin};
        // Per period: the on-start level, then ramping to the on-end level before the switch
        // opens. It jumps to the reset level just after, settles to the after-reset level by the
        // end of the shorter interval, and holds there until the next period.
        double[] iCinWaveform = new double[]{this.diodeCurrentG, this.diodeCurrentG, this.currentH, this.currentI, this.currentJ, this.currentJ, this.currentJ, this.currentJ, this.currentJ, this.diodeCurrentG, this.currentH, this.currentI, this.currentJ, this.currentJ, this.currentJ, this.currentJ, this.currentJ, this.diodeCurrentG, this.currentH, this.currentI, this.currentJ, this.currentJ, this.currentJ, this.currentJ, this.currentJ, this.diodeCurrentG, this.currentH};
        String key = "Cin";
        return new WaveformSummary(sampleTimes, vinWaveform, iCinWaveform, this.buildWaveformLabel(), WaveformSummary.voltageSummary(key, vin, vin), WaveformSummary.currentSummary(key, this.currentH, this.currentI, this.rmsCurrentK, 0.0));
    }

    /**
     * Output-capacitor waveform at the output voltage. The current rises to its peak during the on
     * time, falls linearly over the off time, and sits at the valley through any idle time.
     */
    private WaveformSummary buildCoutModel() {
        double dMin = this.dutyMin;
        double dMax = this.dutyMax;
        // Orders the on and off times so that dMin is the shorter and dMax the longer. The
        // intermediate sample i1 then always uses the ratio short/long.
        if (!(dMin <= dMax)) {
            dMax = this.dutyMin;
            dMin = this.dutyMax;
        }
        double coutRipple = this.maxCurrentG - this.minCurrentF;
        // Value of the falling ramp at the end of the shorter interval. At 36 V with the defaults,
        // this is 0.5 − 1.25 µs × 1.0 A / 3.75 µs ≈ 0.167 A.
        double i1 = this.maxCurrentG - dMin * coutRipple / dMax;
        double[] sampleTimes = this.buildSampleTimes();
        double[] voutWaveform = new double[]{this.outputVoltage, this.outputVoltage, this.outputVoltage, this.outputVoltage, this.outputVoltage, this.outputVoltage, this.outputVoltage, this.outputVoltage, this.outputVoltage, this.outputVoltage, this.outputVoltage, this.outputVoltage, this.outputVoltage, this.outputVoltage, this.outputVoltage, this.outputVoltage, this.outputVoltage, this.outputVoltage, this.outputVoltage, this.outputVoltage, this.outputVoltage, this.outputVoltage, this.outputVoltage, this.outputVoltage, this.outputVoltage, this.outputVoltage, this.outputVoltage};
        double[] iCoutWaveform = new double[]{this.minCurrentF, this.minCurrentF, this.maxCurrentG, this.maxCurrentG, i1, i1, this.minCurrentF, this.minCurrentF, this.minCurrentF, this.minCurrentF, this.maxCurrentG, this.maxCurrentG, i1, i1, this.minCurrentF, this.minCurrentF, this.minCurrentF, this.minCurrentF, this.maxCurrentG, this.maxCurrentG, i1, i1, this.minCurrentF, this.minCurrentF, this.minCurrentF, this.minCurrentF, this.maxCurrentG};
        String key = "Cout";
        return new WaveformSummary(sampleTimes, voutWaveform, iCoutWaveform, this.buildWaveformLabel(), WaveformSummary.voltageSummary(key, this.outputVoltage, this.outputVoltage), WaveformSummary.currentSummary(key, this.minCurrentF, this.maxCurrentG, this.sqrtLossH, 0.0));
    }

    /**
     * Shared waveform for reset diodes D3 and D4. They block the full input during the on time,
     * conduct at the forward drop during reset, and then block half the input.
     */
    private WaveformSummary buildDiodeModel(String name, double vin) {
        double[] sampleTimes = this.buildSampleTimes();
        double vReverse = -vin;
        // The −vin/2 samples after reset split the input between the two reset diodes once the
        // winding voltage has collapsed.
        double[] vDiode = new double[]{vReverse, vReverse, vReverse, this.diodeForwardDrop, this.diodeForwardDrop, vReverse * 0.5, vReverse * 0.5, vReverse * 0.5, vReverse * 0.5, vReverse, vReverse, this.diodeForwardDrop, this.diodeForwardDrop, vReverse * 0.5, vReverse * 0.5, vReverse * 0.5, vReverse * 0.5, vReverse, vReverse, this.diodeForwardDrop, this.diodeForwardDrop, vReverse * 0.5, vReverse * 0.5, vReverse * 0.5, vReverse * 0.5, vReverse, vReverse};
        // Current appears only at the reset-start sample as the magnetizing peak. It is zero again
        // at the reset-end sample, giving a triangle of height sampleY.
        double[] iDiode = new double[]{0.0, 0.0, 0.0, this.sampleY, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.sampleY, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.sampleY, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
        return new WaveformSummary(sampleTimes, vDiode, iDiode, this.buildWaveformLabel(), WaveformSummary.voltageSummary(name, vReverse, this.diodeForwardDrop), WaveformSummary.currentSummary(name, 0.0, this.sampleY, this.sampleZ, this.ccmLossA));
    }

    /**
     * Forward-diode (D1) waveform. It uses the L1 valley and peak currents during the on time and
     * zero elsewhere, with the reflected reset voltage as its reverse stress.
     */
    private WaveformSummary buildD1Model(double vin) {
        double[] sampleTimes = this.buildSampleTimes();
        double turnsAndDrop = vin + this.diodeForwardDrop + this.diodeForwardDrop;
        // Reverse voltage during reset: the primary reset voltage vin + 2·Vd is reflected to the
        // secondary. At 36 V this gives 0.5 − 37 / 0.72 ≈ −50.9 V.
        double vD1Reverse = this.diodeForwardDrop - turnsAndDrop / this.turnsRatio;
        double vReverse = -this.outputVoltage;
        // In discontinuous mode, samples 7 and 8 of each period (the idle interval) show −Vout,
        // and the current starts each pulse at zero instead of at the valley.
        double[] vD1 = this.isCcm() ? new double[]{this.diodeForwardDrop, this.diodeForwardDrop, this.diodeForwardDrop, vD1Reverse, vD1Reverse, this.diodeForwardDrop, this.diodeForwardDrop, this.diodeForwardDrop, this.diodeForwardDrop, this.diodeForwardDrop, this.diodeForwardDrop, vD1Reverse, vD1Reverse, this.diodeForwardDrop, this.diodeForwardDrop, this.diodeForwardDrop, this.diodeForwardDrop, this.diodeForwardDrop, this.diodeForwardDrop, vD1Reverse, vD1Reverse, this.diodeForwardDrop, this.diodeForwardDrop, this.diodeForwardDrop, this.diodeForwardDrop, this.diodeForwardDrop, this.diodeForwardDrop} : new double[]{this.diodeForwardDrop, this.diodeForwardDrop, this.diodeForwardDrop, vD1Reverse, vD1Reverse, this.diodeForwardDrop, this.diodeForwardDrop, vReverse, vReverse, this.diodeForwardDrop, this.diodeForwardDrop, vD1Reverse, vD1Reverse, this.diodeForwardDrop, this.diodeForwardDrop, vReverse, vReverse, this.diodeForwardDrop, this.diodeForwardDrop, vD1Reverse, vD1Reverse, this.diodeForwardDrop, this.diodeForwardDrop, vReverse, vReverse, this.diodeForwardDrop, this.diodeForwardDrop};
        double[] iD1 = this.isCcm() ? new double[]{this.voltageU, this.voltageU, this.voltageV, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.voltageU, this.voltageV, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.voltageU, this.voltageV, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.voltageU, this.voltageV} : new double[]{0.0, 0.0, this.voltageV, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.voltageV, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.voltageV, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.voltageV};
        String key = "D1";
        return new WaveformSummary(sampleTimes, vD1, iD1, this.buildWaveformLabel(), WaveformSummary.voltageSummary(key, vD1Reverse, this.diodeForwardDrop), WaveformSummary.currentSummary(key, this.voltageU, this.voltageV, this.rmsW, this.rmsX));
    }

    /**
     * Freewheel-diode (D2) waveform. It blocks the reflected input while the switch is on, then
     * carries the L1 current falling from peak to valley over the off time.
     */
    private WaveformSummary buildD2Model(double vin) {
        double dMax = this.dutyMin;
        double dMin = this.dutyMax;
        // This swap leaves dMin as the shorter and dMax as the longer of the on and off times, the
        // same ordering buildCoutModel uses.
        if (dMax <= dMin) {
            double swap = dMin;
            dMin = dMax;
            dMax = swap;
        }
        // L1 current at the end of the shorter interval on the falling ramp. At 36 V this is 5.5 −
        // 1.0 / 3.75 µs × 1.25 µs ≈ 5.17 A.
        double switchOffCurrent = this.voltageV - (this.voltageV - this.voltageU) / dMax * dMin;
        double vReverse = -this.outputVoltage;
        // Reverse voltage while the secondary drives forward: 0.5 − 36 / 0.72 = −49.5 V at 36 V.
        double vD2Reverse = this.diodeForwardDrop - vin / this.turnsRatio;
        boolean ccm = this.isCcm();
        double[] sampleTimes = this.buildSampleTimes();
        double[] vD2 = ccm ? new double[]{vD2Reverse, vD2Reverse, vD2Reverse, this.diodeForwardDrop, this.diodeForwardDrop, this.diodeForwardDrop, this.diodeForwardDrop, this.diodeForwardDrop, this.diodeForwardDrop, vD2Reverse, vD2Reverse, this.diodeForwardDrop, this.diodeForwardDrop, this.diodeForwardDrop, this.diodeForwardDrop, this.diodeForwardDrop, this.diodeForwardDrop, vD2Reverse, vD2Reverse, this.diodeForwardDrop, this.diodeForwardDrop, this.diodeForwardDrop, this.diodeForwardDrop, this.diodeForwardDrop, this.diodeForwardDrop, vD2Reverse, vD2Reverse} : new double[]{vD2Reverse, vD2Reverse, vD2Reverse, this.diodeForwardDrop, this.diodeForwardDrop, this.diodeForwardDrop, this.diodeForwardDrop, vReverse, vReverse, vD2Reverse, vD2Reverse, this.diodeForwardDrop, this.diodeForwardDrop, this.diodeForwardDrop, this.diodeForwardDrop, vReverse, vReverse, vD2Reverse, vD2Reverse, this.diodeForwardDrop, this.diodeForwardDrop, this.diodeForwardDrop, this.diodeForwardDrop, vReverse, vReverse, vD2Reverse, vD2Reverse};
        double[] iD2 = new double[]{0.0, 0.0, 0.0, this.voltageV, switchOffCurrent, switchOffCurrent, this.voltageU, 0.0, 0.0, 0.0, 0.0, this.voltageV, switchOffCurrent, switchOffCurrent, this.voltageU, 0.0, 0.0, 0.0, 0.0, this.voltageV, switchOffCurrent, switchOffCurrent, this.voltageU, 0.0, 0.0, 0.0, 0.0};
        String key = "D2";
        return new WaveformSummary(sampleTimes, vD2, iD2, this.buildWaveformLabel(), WaveformSummary.voltageSummary(key, vD2Reverse, this.diodeForwardDrop), WaveformSummary.currentSummary(key, this.voltageU, this.voltageV, this.ccmLossB, this.ccmLossC));
    }

    /**
     * Primary winding waveform. It shows vin during the on time, −(vin + 2·Vd) during reset and
     * zero afterwards, with current that includes the magnetizing part.
     */
    private WaveformSummary buildTr1Model(double vin) {
        double[] sampleTimes = this.buildSampleTimes();
        double vReverse = -(vin + this.diodeForwardDrop + this.diodeForwardDrop);
        double dMin;
        double dMax;
        if (this.dutyMin <= this.dutyMax) {
            dMin = this.dutyMin;
            dMax = this.dutyMax;
        } else {
            dMax = this.dutyMin;
            dMin = this.dutyMax;
        }
        // A nonzero residual only when the on time exceeds the off time. It is the magnetizing
        // peak scaled by (1 − off/on), the point the reset ramp reaches at the end of the off
        // interval; otherwise the reset ends at zero.
        double resetCurrent = this.dutyMin > this.dutyMax ? this.ccmLossD - dMin * this.ccmLossD / dMax : 0.0;
        double[] vTr1 = new double[]{vin, vin, vin, vReverse, vReverse, 0.0, 0.0, 0.0, 0.0, vin, vin, vReverse, vReverse, 0.0, 0.0, 0.0, 0.0, vin, vin, vReverse, vReverse, 0.0, 0.0, 0.0, 0.0, vin, vin};
        boolean ccm = this.isCcm();
        double[] iTr1;
        // At the switch-off sample the winding current drops from the primary peak to the
        // magnetizing peak (ccmLossD). The load part moves to D2, while the magnetizing part keeps
        // flowing through the reset path.
        if (ccm) {
            iTr1 = new double[]{this.rippleL, this.rippleL, this.rippleM, this.ccmLossD, resetCurrent, resetCurrent, 0.0, 0.0, 0.0, this.rippleL, this.rippleM, this.ccmLossD, resetCurrent, resetCurrent, 0.0, 0.0, 0.0, this.rippleL, this.rippleM, this.ccmLossD, resetCurrent, resetCurrent, 0.0, 0.0, 0.0, this.rippleL, this.rippleM};
        } else {
            iTr1 = new double[]{0.0, 0.0, this.rippleM, this.ccmLossD, resetCurrent, resetCurrent, 0.0, 0.0, 0.0, 0.0, this.rippleM, this.ccmLossD, resetCurrent, resetCurrent, 0.0, 0.0, 0.0, 0.0, this.rippleM, this.ccmLossD, resetCurrent, resetCurrent, 0.0, 0.0, 0.0, 0.0, this.rippleM};
        }
        String key = TheApp.getStringById(R.string.LblTrPrShort);
        return new WaveformSummary(sampleTimes, vTr1, iTr1, this.buildWaveformLabel(), WaveformSummary.voltageSummary(key, vReverse, vin), WaveformSummary.currentSummary(key, this.rippleL, this.rippleM, this.peakS, this.peakT));
    }

    /**
     * Secondary winding waveform: the primary voltages divided by turnsRatio, and the same current
     * samples as D1, since the winding and D1 conduct together.
     */
    private WaveformSummary buildTr2Model(double vin) {
        double[] sampleTimes = this.buildSampleTimes();
        double vTr2Primary = vin / this.turnsRatio;
        double vReverse = -(vin + this.diodeForwardDrop + this.diodeForwardDrop) / this.turnsRatio;
        double[] vTr2 = new double[]{vTr2Primary, vTr2Primary, vTr2Primary, vReverse, vReverse, 0.0, 0.0, 0.0, 0.0, vTr2Primary, vTr2Primary, vReverse, vReverse, 0.0, 0.0, 0.0, 0.0, vTr2Primary, vTr2Primary, vReverse, vReverse, 0.0, 0.0, 0.0, 0.0, vTr2Primary, vTr2Primary};
        boolean ccm = this.isCcm();
        double[] iTr2;
        if (ccm) {
            iTr2 = new double[]{this.voltageU, this.voltageU, this.voltageV, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.voltageU, this.voltageV, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.voltageU, this.voltageV, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.voltageU, this.voltageV};
        } else {
            iTr2 = new double[]{0.0, 0.0, this.voltageV, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.voltageV, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.voltageV, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.voltageV};
        }
        String key = TheApp.getStringById(R.string.LblTrSecShort);
        return new WaveformSummary(sampleTimes, vTr2, iTr2, this.buildWaveformLabel(), WaveformSummary.voltageSummary(key, vReverse, vTr2Primary), WaveformSummary.currentSummary(key, this.voltageU, this.voltageV, this.rmsW, this.rmsX));
    }

    /**
     * Output-inductor waveform. The voltage is the rectified secondary minus the output during the
     * on time and −(Vout + Vd) while freewheeling. The current ramps between valley and peak.
     */
    private WaveformSummary buildL1Model(double vin) {
        double vL1Off = -(this.outputVoltage + this.diodeForwardDrop);
        // Rearranges to vin/turnsRatio − Vout − Vd. At 36 V this is 50 − 12.5 = 37.5 V.
        double vL1Primary = vin / this.turnsRatio + vL1Off;
        double dMax = this.dutyMin;
        double dMin = this.dutyMax;
        if (dMax <= dMin) {
            double swap = dMin;
            dMin = dMax;
            dMax = swap;
        }
        double switchOffCurrent = this.voltageV - (this.voltageV - this.voltageU) / dMax * dMin;
        boolean ccm = this.isCcm();
        double[] sampleTimes = this.buildSampleTimes();
        double[] vL1 = ccm ? new double[]{vL1Primary, vL1Primary, vL1Primary, vL1Off, vL1Off, vL1Off, vL1Off, vL1Off, vL1Off, vL1Primary, vL1Primary, vL1Off, vL1Off, vL1Off, vL1Off, vL1Off, vL1Off, vL1Primary, vL1Primary, vL1Off, vL1Off, vL1Off, vL1Off, vL1Off, vL1Off, vL1Primary, vL1Primary} : new double[]{vL1Primary, vL1Primary, vL1Primary, vL1Off, vL1Off, vL1Off, vL1Off, 0.0, 0.0, vL1Primary, vL1Primary, vL1Off, vL1Off, vL1Off, vL1Off, 0.0, 0.0, vL1Primary, vL1Primary, vL1Off, vL1Off, vL1Off, vL1Off, 0.0, 0.0, vL1Primary, vL1Primary};
        double[] iL1 = ccm ? new double[]{this.voltageU, this.voltageU, this.voltageV, this.voltageV, switchOffCurrent, switchOffCurrent, this.voltageU, this.voltageU, this.voltageU, this.voltageU, this.voltageV, this.voltageV, switchOffCurrent, switchOffCurrent, this.voltageU, this.voltageU, this.voltageU, this.voltageU, this.voltageV, this.voltageV, switchOffCurrent, switchOffCurrent, this.voltageU, this.voltageU, this.voltageU, this.voltageU, this.voltageV} : new double[]{0.0, 0.0, this.voltageV, this.voltageV, switchOffCurrent, switchOffCurrent, 0.0, 0.0, 0.0, 0.0, this.voltageV, this.voltageV, switchOffCurrent, switchOffCurrent, 0.0, 0.0, 0.0, 0.0, this.voltageV, this.voltageV, switchOffCurrent, switchOffCurrent, 0.0, 0.0, 0.0, 0.0, this.voltageV};
        String key = "L1";
        return new WaveformSummary(sampleTimes, vL1, iL1, this.buildWaveformLabel(), WaveformSummary.voltageSummary(key, vL1Off, vL1Primary), WaveformSummary.currentSummary(key, this.voltageU, this.voltageV, this.voltageP, this.ripplePeak));
    }

    /**
     * Waveform for either primary switch, since both carry the same current. The voltage is zero
     * when on, vin + Vd during reset, and half the input afterwards.
     */
    private WaveformSummary buildQModel(String name, double vin) {
        double[] sampleTimes = this.buildSampleTimes();
        // During reset the switch blocks the input plus one reset-diode drop. Once reset ends, the
        // two series switches share the input equally, giving 36.5 V and then 18 V at 36 V.
        double vQReverse = vin + this.diodeForwardDrop;
        double vQHi = 0.5 * vin;
        double[] vQ = new double[]{0.0, 0.0, 0.0, vQReverse, vQReverse, vQHi, vQHi, vQHi, vQHi, 0.0, 0.0, vQReverse, vQReverse, vQHi, vQHi, vQHi, vQHi, 0.0, 0.0, vQReverse, vQReverse, vQHi, vQHi, vQHi, vQHi, 0.0, 0.0};
        boolean ccm = this.isCcm();
        double[] iQ;
        if (ccm) {
            iQ = new double[]{this.rippleL, this.rippleL, this.rippleM, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.rippleL, this.rippleM, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.rippleL, this.rippleM, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.rippleL, this.rippleM};
        } else {
            iQ = new double[]{0.0, 0.0, this.rippleM, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.rippleM, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.rippleM, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.rippleM};
        }
        return new WaveformSummary(sampleTimes, vQ, iQ, this.buildWaveformLabel(), WaveformSummary.voltageSummary(name, 0.0, vQReverse), WaveformSummary.currentSummary(name, this.rippleL, this.rippleM, this.rmsN, this.avgO));
    }

    /**
     * solveOperatingPoint sets the idle time to exactly 0.0 in continuous conduction, so this test
     * reads the mode of the last solved point.
     */
    private boolean isCcm() {
        return this.residualDuty <= 0.0;
    }

    /**
     * Folds the last solved point into the running worst-case fields. Each field keeps the larger
     * of its old value and the new one, so the fields must be zeroed before the first call, as
     * computeWorstCase does.
     */
    private void updateMaxima() {
        this.peakD1Loss = Math.max(this.peakD1Loss, this.ccmLossD);
        this.peakD2Loss = Math.max(this.peakD2Loss, this.efficiency);
        this.rmsPrimaryCurrent = Math.max(this.rmsPrimaryCurrent, this.voltageP);
        this.peakTransformerLoss = Math.max(this.peakTransformerLoss, this.peakS);
        this.maxRmsCurrent = Math.max(this.maxRmsCurrent, this.rmsN);
        // The ripple shown with the peak switch current is taken from the same point as that peak.
        // The strict comparison keeps the earlier point on a tie. With the defaults, Vinmax wins:
        // 8.333 − 6.25 ≈ 2.08 A.
        if (this.maxPeakCurrent < this.rippleM) {
            this.maxPeakCurrent = this.rippleM;
            this.rippleAtMaxRms = this.rippleM - this.rippleL;
        }
        // The "Q1" fields collect secondary-winding (D1) averages, RMS and the L1 peak.
        // getPrimaryItems shows them in the D1 row and the T1 secondary rows.
        this.avgCurrentQ1 = Math.max(this.avgCurrentQ1, this.rmsX);
        this.rmsCurrentQ1 = Math.max(this.rmsCurrentQ1, this.rmsW);
        this.peakCurrentQ1 = Math.max(this.peakCurrentQ1, this.voltageV);
        this.avgCurrentD2 = Math.max(this.avgCurrentD2, this.ccmLossC);
        this.rmsCurrentD2 = Math.max(this.rmsCurrentD2, this.ccmLossB);
        this.peakCurrentD2 = Math.max(this.peakCurrentD2, this.voltageV);
        this.avgCurrentD3 = Math.max(this.avgCurrentD3, this.ccmLossA);
        this.rmsCurrentD3 = Math.max(this.rmsCurrentD3, this.sampleZ);
        this.peakCurrentD3 = Math.max(this.peakCurrentD3, this.sampleY);
        // Each dissipation is the diode drop times that diode's average current, as computed by
        // solveOperatingPoint.
        this.dissipationQ1 = Math.max(this.dissipationQ1, this.powerTermA);
        this.dissipationD3 = Math.max(this.dissipationD3, this.powerTermC);
        this.dissipationD2 = Math.max(this.dissipationD2, this.powerTermB);
        this.rippleCinCurrent = Math.max(this.rippleCinCurrent, this.rmsCurrentK);
        this.rippleCoutCurrent = Math.max(this.rippleCoutCurrent, this.sqrtLossH);
    }

    // Adds a two-pulse drive waveform symbol at the given position.
    private static void addPulseSymbol(ArrayList list, float x, float y) {
        // The polyline traces two sawtooth pulses 25 units tall: a vertical rise at x + 15 and x +
        // 65, a slope back to the baseline over 15 units, and a tail out to x + 100.
        float firstEdge = 15.0f + x;
        float secondEdge = 65.0f + x;
        float top = 25.0f + y;
        list.add(new Polyline(SchematicElement.CURVE, 3.0f, new float[]{x, firstEdge, firstEdge, 30.0f + x, secondEdge, secondEdge, 80.0f + x, 100.0f + x}, new float[]{y, y, top, y, y, top, y, y}));
    }

    // Evaluates both input voltage extremes at full load and sizes the capacitors.
    private void computeWorstCase() {
        // Zeroing is required because updateMaxima only ever raises these values, and the results
        // from a previous computeTable call would otherwise persist.
        this.peakD1Loss = 0.0;
        this.peakD2Loss = 0.0;
        this.rmsPrimaryCurrent = 0.0;
        this.rmsSecondaryCurrent = 0.0;
        this.inductorRippleCurrent = 0.0;
        this.inductorPeakCurrent = 0.0;
        this.maxRippleCurrent = 0.0;
        this.peakTransformerLoss = 0.0;
        this.maxRmsCurrent = 0.0;
        this.maxPeakCurrent = 0.0;
        this.rippleAtMaxRms = 0.0;
        this.avgCurrentQ1 = 0.0;
        this.rmsCurrentQ1 = 0.0;
        this.peakCurrentQ1 = 0.0;
        this.avgCurrentD2 = 0.0;
        this.rmsCurrentD2 = 0.0;
        this.peakCurrentD2 = 0.0;
        this.avgCurrentD3 = 0.0;
        this.rmsCurrentD3 = 0.0;
        this.peakCurrentD3 = 0.0;
        this.dissipationQ1 = 0.0;
        this.dissipationD2 = 0.0;
        this.dissipationD3 = 0.0;
        this.rippleCinCurrent = 0.0;
        this.rippleCoutCurrent = 0.0;
        this.inputCurrentSum = 0.0;
        this.inputPowerSum = 0.0;
        // The Vinmax point gives the shortest on time and the largest L1 ripple. That ripple is
        // recorded here before the Vinmin point overwrites rippleCurrentL1.
        this.solveOperatingPoint(this.maxInputVoltage, this.outputCurrent);
        // Stores the ripple in amps and as a percentage of the load. The defaults give 1.0 A and
        // 20 %.
        this.maxRippleCurrent = (this.inductorPeakCurrent = this.rippleCurrentL1) * 100.0 / this.outputCurrent;
        this.inputPowerSum = this.inputPower;
        this.updateMaxima();
        this.solveOperatingPoint(this.minInputVoltage, this.outputCurrent);
        // Input power at Vinmin; getPrimaryItems shows it first in the Pi range and divides it by
        // Vinmin for Ii.
        this.inputCurrentSum = this.inputPower;
        // Ripple at Vinmin, about 0.733 A, or 14.7 % of 5 A with the defaults.
        this.inductorRippleCurrent = (this.rmsSecondaryCurrent = this.rippleCurrentL1) * 100.0 / this.outputCurrent;
        this.updateMaxima();
        // Cin comes from the peak primary current, the allowed input ripple and fsw. With the
        // defaults: 8.333 A / (2 × 0.2 V × 200 kHz) ≈ 104 µF.
        double peakCurrent = this.maxPeakCurrent;
        double rippleSpan = this.rippleRatioIn * 2.0;
        double fsw = this.switchingFrequency;
        this.cinCapacitance = peakCurrent / (rippleSpan * fsw);
        // Cout comes from the larger Vinmax ripple. With the defaults: 1.0 A / (200 kHz × 8 × 0.12
        // V) ≈ 5.21 µF.
        this.coutCapacitance = this.inductorPeakCurrent / (fsw * 8.0 * this.rippleRatioOut);
        // Must come after Cout is sized. It sets the ESR equal to Cout's reactance at fsw, about
        // 0.153 Ω with the defaults.
        this.esrCout = this.coutReactance();
    }

    /**
     * Solves one steady-state switching cycle for the given input voltage and load current. It
     * chooses continuous or discontinuous conduction, then derives each part's currents, the
     * capacitor RMS currents and the input power. All of these go into the shared per-point
     * fields.
     */
    private void solveOperatingPoint(double vin, double loadCurrent) {
        double secondaryVoltage = vin / this.turnsRatio;
        double diodeDrop = this.diodeForwardDrop;
        // rectifiedVoltage is the secondary voltage after the forward drop, 50 − 0.5 = 49.5 V at
        // 36 V input with the defaults.
        double rectifiedVoltage = secondaryVoltage - diodeDrop;
        double vout = this.outputVoltage;
        double inductance = this.inductanceL2;
        double fsw = this.switchingFrequency;
        // Continuous conduction while the inductor ripple stays within twice the load current
        boolean ccm = (rectifiedVoltage - vout) * (vout + diodeDrop) / (inductance * fsw * (rectifiedVoltage + diodeDrop)) <= loadCurrent + loadCurrent;
        double onTime;
        double offTime;
        double idleTime;
        // At 36 V with the defaults, the left side of the test is 37.5 × 12.5 / (46.875 µH × 200
        // kHz × 50) = 1.0 A. That is within the 10 A limit, so the point is continuous; the limit
        // is crossed below 0.5 A of load.
        if (ccm) {
            // Continuous on time is (Vout + Vd) / (fsw · vin/turnsRatio). This gives 1.25 µs (duty
            // 0.25) at 36 V and 2.25 µs (duty 0.45) at 20 V.
            onTime = (vout + diodeDrop) / (fsw * (rectifiedVoltage + diodeDrop));
            // The off time is the on time scaled by the volt-second balance on L1. This gives 3.75
            // µs at 36 V, so on + off fills the 5 µs period.
            offTime = (rectifiedVoltage + diodeDrop) / (vout + diodeDrop) * onTime - onTime;
            idleTime = 0.0;
        } else {
            // In discontinuous mode the on time comes from the charge the load needs per cycle.
            // The off time uses the same balance, and the remainder of the period becomes idle
            // time.
            onTime = Math.sqrt(2.0 * loadCurrent * inductance * ((vout + diodeDrop) / (fsw * (rectifiedVoltage - vout) * (diodeDrop + rectifiedVoltage))));
            offTime = (rectifiedVoltage + diodeDrop) / (vout + diodeDrop) * onTime - onTime;
            // When the on time is the longer, the period is charged two on times (switch
            // conduction plus reset) instead of on plus off. This matches how buildSampleTimes
            // lays out the edges.
            if (onTime < offTime) {
                idleTime = 1.0 / fsw - onTime - offTime;
            } else {
                idleTime = 1.0 / fsw - onTime - onTime;
            }
        }
        double onDuty = onTime * fsw;
        double offDuty = offTime * fsw;
        double idleDuty = idleTime * fsw;
        double voltSeconds = vin * onTime;
        // Magnetizing peak is the volt-seconds over the primary inductance: 36 V × 1.25 µs / 64.8
        // µH ≈ 0.694 A. The volt-seconds are the same at 20 V, so the value is too.
        double magnetizingPeak = voltSeconds / this.inductanceB;
        double onFraction = fsw * onTime;
        double inductorRipple = (rectifiedVoltage - vout) * onTime / inductance;
        double inductorPeak;
        double primaryValley;
        double inductorValley;
        // Continuous mode centres the ripple on the load (4.5 A to 5.5 A at 36 V). Discontinuous
        // mode starts from zero, so the valley values are set to 0.
        if (ccm) {
            double halfRipple = inductorRipple * 0.5;
            inductorPeak = loadCurrent + halfRipple;
            inductorValley = loadCurrent - halfRipple;
            primaryValley = inductorValley / this.turnsRatio;
        } else {
            inductorPeak = (rectifiedVoltage - vout) * onTime / inductance;
            inductorValley = 0.0;
            primaryValley = 0.0;
        }
        // Primary peak is the reflected L1 peak plus the magnetizing peak: 5.5 / 0.72 + 0.694 ≈
        // 8.33 A at 36 V. The primary valley carries no magnetizing part.
        double primaryPeak = inductorPeak / this.turnsRatio + magnetizingPeak;
        double halfOnDuty = onDuty * 0.5;
        double primaryAverage = halfOnDuty * (primaryValley + primaryPeak);
        // Switch RMS uses only the reflected load ramp over the on duty. The winding RMS two lines
        // below also adds the magnetizing triangle.
        double switchRms = Math.sqrt(ConverterModel.meanSquareRamp(primaryValley, primaryPeak) * onDuty);
        double magnetizingTerm = onFraction * magnetizingPeak;
        double windingMeanSquare = ConverterModel.meanSquareRamp(primaryValley, primaryPeak) * onDuty + magnetizingTerm * magnetizingPeak / 3.0;
        double windingAverage = primaryAverage + magnetizingTerm * 0.5;
        double windingRms = Math.sqrt(windingMeanSquare);
        // Reset current is a triangle from the magnetizing peak, weighted by the off duty, which
        // the reset diodes carry.
        double resetRms = Math.sqrt(ConverterModel.triangleMeanSquare(magnetizingPeak) * offDuty);
        double resetAverage = magnetizingPeak * 0.5 * offDuty;
        double inductorSum = inductorValley + inductorPeak;
        double secondaryMeanSquare = ConverterModel.meanSquareRamp(inductorValley, inductorPeak) * onDuty;
        double secondaryAverage = halfOnDuty * inductorSum;
        double secondaryRms = Math.sqrt(secondaryMeanSquare);
        double freewheelMeanSquare = ConverterModel.meanSquareRamp(inductorValley, inductorPeak) * offDuty;
        double freewheelAverage = 0.5 * offDuty * inductorSum;
        double freewheelRms = Math.sqrt(freewheelMeanSquare);
        double conductionDuty = onDuty + offDuty;
        double inductorRms = Math.sqrt(ConverterModel.meanSquareRamp(inductorValley, inductorPeak) * conductionDuty);
        // Each input-capacitor level is the average primary draw minus the reset current returned
        // to the input, minus the instantaneous draw. At 36 V this gives about 1.56 A after reset
        // and −4.69 A to −6.77 A during the on time.
        double cinCurrentOff = primaryAverage - resetAverage;
        double cinCurrentReset = cinCurrentOff + magnetizingPeak;
        double cinCurrentStart = primaryAverage - primaryValley - resetAverage;
        double cinCurrentEnd = primaryAverage - primaryPeak - resetAverage;
        // Output-capacitor current is the L1 current minus the load: ±0.5 A at 36 V.
        double coutCurrentLow = inductorValley - loadCurrent;
        double coutCurrentHigh = inductorPeak - loadCurrent;
        double cinRms;
        double coutMeanSquare;
        if (ccm) {
            // The Cin RMS current adds three pieces: the on-time ramp, the reset ramp lasting one
            // on duty, and the rest of the off duty at the after-reset level. The last weight,
            // offDuty − onFraction, is non-negative only while the on time is not longer than the
            // off time.
            cinRms = Math.sqrt(onDuty * ConverterModel.meanSquareRamp(cinCurrentEnd, cinCurrentStart) + ConverterModel.meanSquareRamp(cinCurrentOff, cinCurrentReset) * onFraction + (offDuty - onFraction) * cinCurrentOff * cinCurrentOff);
            coutMeanSquare = conductionDuty * ConverterModel.meanSquareRamp(coutCurrentLow, coutCurrentHigh);
        } else {
            double cinActiveMeanSquare = onDuty * ConverterModel.meanSquareRamp(cinCurrentEnd, cinCurrentStart) + ConverterModel.meanSquareRamp(cinCurrentOff, cinCurrentReset) * onFraction;
            // In discontinuous mode the idle interval adds a flat segment to each RMS sum. Its
            // weight depends on which of the on and off times is longer, matching the idle-time
            // branch above.
            if (onTime > offTime) {
                cinRms = Math.sqrt(cinActiveMeanSquare + idleDuty * cinCurrentOff * cinCurrentOff);
                coutMeanSquare = conductionDuty * ConverterModel.meanSquareRamp(coutCurrentLow, coutCurrentHigh) + (onFraction - offDuty + idleDuty) * coutCurrentLow * coutCurrentLow;
            } else {
                cinRms = Math.sqrt(cinActiveMeanSquare + (offDuty - onFraction + idleDuty) * cinCurrentOff * cinCurrentOff);
                coutMeanSquare = conductionDuty * ConverterModel.meanSquareRamp(coutCurrentLow, coutCurrentHigh) + idleDuty * coutCurrentLow * coutCurrentLow;
            }
        }
        double coutRms = Math.sqrt(coutMeanSquare);
        // From here on, only field writes follow. Every waveform builder, updateMaxima and the
        // worst-case bookkeeping read these instead of the locals.
        this.dutyMin = onTime;
        this.dutyMax = offTime;
        this.residualDuty = idleTime;
        this.currentH = cinCurrentEnd;
        this.currentI = cinCurrentReset;
        this.rmsCurrentK = cinRms;
        this.diodeCurrentG = cinCurrentStart;
        this.currentJ = cinCurrentOff;
        this.rippleL = primaryValley;
        this.rippleM = primaryPeak;
        this.rmsN = switchRms;
        this.avgO = primaryAverage;
        this.peakS = windingRms;
        this.peakT = windingAverage;
        this.voltageU = inductorValley;
        this.voltageV = inductorPeak;
        this.rmsW = secondaryRms;
        this.rmsX = secondaryAverage;
        this.ccmLossB = freewheelRms;
        this.ccmLossC = freewheelAverage;
        this.sampleY = magnetizingPeak;
        this.sampleZ = resetRms;
        this.ccmLossA = resetAverage;
        this.voltageP = inductorRms;
        this.ripplePeak = loadCurrent;
        this.rippleCurrentL1 = inductorRipple;
        this.minCurrentF = coutCurrentLow;
        this.maxCurrentG = coutCurrentHigh;
        this.sqrtLossH = coutRms;
        this.ccmLossD = magnetizingPeak;
        // Divides the magnetizing peak by the reflected load current (Vout + Vd)·I /
        // (vin·ton·fsw). At 36 V: 0.694 / (62.5 / 9) ≈ 10 %, which reproduces the dImag input.
        this.efficiency = 100.0 * magnetizingPeak / ((this.outputVoltage + this.diodeForwardDrop) * loadCurrent / (voltSeconds * this.switchingFrequency));
        // Diode conduction losses: drop times average current for D1, D2 and the reset diodes.
        this.powerTermA = this.diodeForwardDrop * secondaryAverage;
        this.powerTermB = this.diodeForwardDrop * freewheelAverage;
        this.powerTermC = this.diodeForwardDrop * resetAverage;
        // powerTermC is added twice, once each for D3 and D4. At 36 V: 60 + 0.625 + 1.875 + 2 ×
        // 0.130 ≈ 62.76 W.
        this.inputPower = this.outputVoltage * loadCurrent + this.powerTermA + this.powerTermB + this.powerTermC + this.powerTermC;
    }

    private double ripplePeriodFraction() {
        // One twelfth of the switching frequency, about 16.7 kHz at 200 kHz. computeTable stores
        // it as the evaluation frequency for the Zc and Vu rows.
        return this.switchingFrequency / 12.0;
    }

    private double cinReactance() {
        // Reactance of Cin at fsw: 1 / (2π × 200 kHz × 104 µF) ≈ 7.6 mΩ. It appears as the ESR row
        // of Cin.
        return 1.0 / (this.switchingFrequency * 6.283185307179586 * this.cinCapacitance);
    }

    /**
     * Static schematic: parts placed by coordinates, ground and terminal symbols, wires and
     * junction dots. The string ids given to the parts are the same ones findNode and
     * getPrimaryItems answer for.
     */
    static ArrayList buildSchematicLayout() {
        ArrayList<Object> ret = new ArrayList<Object>();
        ret.add(new Component(200.0f, 275.0f, SchematicElement.DIODE_VERTICAL, "D3", -10.0f, 35.0f, -10.0f, 60.0f));
        ret.add(new Component(300.0f, 225.0f, SchematicElement.NMOS, "Q1", -35.0f, 50.0f, -35.0f, 85.0f));
        ret.add(new Component(225.0f, 50.0f, SchematicElement.DIODE_VERTICAL, "D4", -30.0f, -50.0f, -50.0f, -150.0f));
        ret.add(new Component(300.0f, 25.0f, SchematicElement.NMOS, "Q2", -35.0f, -25.0f, -35.0f, -100.0f));
        ret.add(new Component(450.0f, 200.0f, SchematicElement.DIODE, "D1", 0.0f, 25.0f, 12.0f, 50.0f, 2, new Component.ComponentLabel[]{new Component.ComponentLabel(TheApp.getStringById(R.string.ICVfrw), 0.0f, -35.0f, 2)}));
        ret.add(new Component(500.0f, 150.0f, SchematicElement.DIODE_VERTICAL, "D2", -40.0f, -45.0f, 0.0f, -75.0f, 2, new Component.ComponentLabel[]{new Component.ComponentLabel(TheApp.getStringById(R.string.ICVfrw), 10.0f, -45.0f)}));
        ret.add(new Component(525.0f, 200.0f, SchematicElement.INDUCTOR, "L1", 0.0f, 25.0f, 30.0f, 25.0f, new Component.ComponentLabel[]{new Component.ComponentLabel(TheApp.getStringById(R.string.ICIrms), 0.0f, -25.0f), new Component.ComponentLabel(TheApp.getStringById(R.string.ICIpeak), 0.0f, -45.0f)}));
        ret.add(new Component(50.0f, 275.0f, SchematicElement.CAPACITOR_VERTICAL, "Cin", -40.0f, 0.0f, 10.0f, 0.0f, new Component.ComponentLabel[]{new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10.0f, -40.0f), new Component.ComponentLabel(TheApp.getStringById(R.string.ICEsr), 10.0f, -60.0f)}));
        ret.add(new Component(650.0f, 175.0f, SchematicElement.CAPACITOR_VERTICAL, "Cout", -50.0f, 0.0f, 10.0f, 0.0f, new Component.ComponentLabel[]{new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10.0f, -40.0f), new Component.ComponentLabel(TheApp.getStringById(R.string.ICEsr), 10.0f, -60.0f)}));
        ret.add(new Component(650.0f, 100.0f, SchematicElement.RESISTOR_VERTICAL, "ESRcout", 20.0f, -20.0f, 20.0f, -40.0f));
        ret.add(new Component(350.0f, 200.0f, SchematicElement.TRANSFORMER, "T1", -40.0f, -30.0f, -15.0f, -50.0f, 1, new Component.ComponentLabel[]{new Component.ComponentLabel(TheApp.getStringById(R.string.ICIrmsWp), -15.0f, -70.0f, 1), new Component.ComponentLabel(TheApp.getStringById(R.string.ICIpeakWp), -15.0f, -90.0f, 1)}));
        ret.add(new Component(50.0f, 225.0f, SchematicElement.GROUND));
        ret.add(new Component(225.0f, 0.0f, SchematicElement.GROUND));
        ret.add(new Component(325.0f, 0.0f, SchematicElement.GROUND));
        ret.add(new Component(650.0f, 25.0f, SchematicElement.TERMINAL));
        ret.add(new Polyline(new float[]{0.0f, 325.0f}, new float[]{300.0f, 300.0f}));
        ret.add(new Polyline(new float[]{200.0f, 200.0f, 325.0f}, new float[]{225.0f, 100.0f, 100.0f}));
        ret.add(new Polyline(new float[]{225.0f, 225.0f, 325.0f}, new float[]{50.0f, 200.0f, 200.0f}));
        ret.add(new Polyline(new float[]{500.0f, 500.0f}, new float[]{175.0f, 200.0f}));
        ret.add(new Polyline(new float[]{650.0f, 750.0f}, new float[]{200.0f, 200.0f}));
        ret.add(new Polyline(new float[]{425.0f, 625.0f, 625.0f, 650.0f}, new float[]{100.0f, 100.0f, 25.0f, 25.0f}));
        ret.add(new Junction(50.0f, 300.0f));
        ret.add(new Junction(200.0f, 300.0f));
        ret.add(new Junction(325.0f, 100.0f));
        ret.add(new Junction(325.0f, 200.0f));
        ret.add(new Junction(500.0f, 100.0f));
        ret.add(new Junction(500.0f, 200.0f));
        ret.add(new Junction(650.0f, 25.0f));
        ret.add(new Junction(650.0f, 200.0f));
        return ret;
    }

    private double coutReactance() {
        // Reactance of Cout at fsw. computeWorstCase stores it as esrCout, which places the ESR
        // zero at fsw.
        return 1.0 / (this.switchingFrequency * 6.283185307179586 * this.coutCapacitance);
    }

    /**
     * Current-mode response. It has a gain n2 and one ESR zero, over a third-order denominator
     * built from the load, Cout, L1 and the sampling term dutyD. settings.maxValue and
     * settings.minValue enter through coupledR1R2 and ccmRatio. getYValues repeats the same
     * first-order terms, so any change here must be made there too.
     */
    private Complex[] computeCmSmallSignal(double[] freq, Complex[] ret, Settings settings) {
        double coupledR1R2 = settings.maxValue * this.turnsRatio;
        double n = this.minInputVoltage / this.turnsRatio;
        double dutyA = (n - this.outputVoltage - this.diodeForwardDrop) / (this.inductanceL2 * coupledR1R2);
        double dutyC = this.dutyFromVoltage(this.minInputVoltage);
        double mu = 1.0 / (this.coutCapacitance * this.esrCout);
        double x0 = this.outputVoltage / this.outputCurrent;
        double dutyD = 1.0 / (this.inductanceL2 * Math.PI * Math.PI * this.switchingFrequency * this.switchingFrequency);
        // beta combines the duty at Vinmin, the ratio of ccmRatio to dutyA, and a fixed 0.5; dr
        // then scales it by 1 / (fsw·L).
        double beta = (1.0 - dutyC) * this.ccmRatio(settings) / dutyA + 0.5 - dutyC;
        double dr = beta / (this.switchingFrequency * this.inductanceL2);
        double n2 = coupledR1R2 * x0;
        double dutyG = dr * x0 + 1.0;
        double dutyF = this.coutCapacitance * x0 + dutyD * x0 + dr * this.inductanceL2;
        double dutyE = dr * this.coutCapacitance * this.inductanceL2 * x0 + dutyD * this.inductanceL2;
        double dutyD2 = dutyD * this.coutCapacitance * this.inductanceL2 * x0;
        for (int i = 0; i < freq.length; ++i) {
            double w = freq[i] * 6.283185307179586;
            double w2 = w * w;
            Complex ui = new Complex(n2, 0.0).multiply(1.0, w / mu);
            // The real part of the divisor is dutyG − ω²·dutyE, and the imaginary part is ω·dutyF
            // − ω³·dutyD2.
            ret[i] = ui.divide(dutyG - w2 * dutyE, w * dutyF - w * w2 * dutyD2);
        }
        return ret;
    }

    private double dutyFromVoltage(double vin) {
        // Continuous-mode duty for a given input: 0.72 × 12.5 / 36 = 0.25 and 0.72 × 12.5 / 20 =
        // 0.45 with the defaults.
        return this.turnsRatio * (this.outputVoltage + this.diodeForwardDrop) / vin;
    }

    private double ccmRatio(Settings settings) {
        // Uses both settings values together with Vout, turnsRatio and L1. getTitle formats the
        // result with the volts formatter.
        return settings.minValue * this.outputVoltage / (settings.maxValue * this.turnsRatio * this.inductanceL2);
    }

    private double getD3Voltage() {
        // Reset-diode reverse stress is the maximum input plus one diode drop, 36.5 V with the
        // defaults.
        return this.maxInputVoltage + this.diodeForwardDrop;
    }

    private double getD2Voltage() {
        // Freewheel-diode stress is the reflected maximum input, 36 / 0.72 = 50 V.
        return this.maxInputVoltage / this.turnsRatio;
    }

    private double getD1Voltage() {
        // Forward-diode stress is the reflected reset voltage at the maximum input, 37 / 0.72 ≈
        // 51.4 V.
        return (this.maxInputVoltage + this.diodeForwardDrop + this.diodeForwardDrop) / this.turnsRatio;
    }

    private double getQVoltageMax() {
        return this.maxInputVoltage + this.diodeForwardDrop;
    }

    private double getMinLoadValue() {
        // Load resistance at the continuous/discontinuous boundary for the maximum input, where
        // the load current is half the L1 ripple. With the defaults: 8100 / (12.5 × 27) = 24 Ω, or
        // 0.5 A at 12 V.
        double vin = this.maxInputVoltage;
        double fsw = this.switchingFrequency * 2.0;
        double vo = this.outputVoltage;
        double k = fsw * vo * this.inductanceL2 * vin;
        double diode = this.diodeForwardDrop;
        return k / ((vo + diode) * (vin - (vo + diode) * this.turnsRatio));
    }

    private double getOutputPower() {
        return this.outputVoltage * this.outputCurrent;
    }

    private double getL2Energy() {
        // Magnetizing inductance referred to the secondary: 64.8 µH / 0.72² = 125 µH.
        return this.inductanceB / (this.turnsRatio * this.turnsRatio);
    }

    // Sample instants just before and after each switching edge over three periods.
    private double[] buildSampleTimes() {
        // Reads the times left by the last solveOperatingPoint call. It returns 27 instants, 1 ns
        // either side of each edge: the on start, on end, end of the shorter interval and end of
        // the conduction time. They cover three periods, ending just before the fourth on-time
        // ends. Each builder's 27 values are indexed against this list.
        double onTime = this.dutyMin;
        double offTime = this.dutyMax;
        double idleTime = this.residualDuty;
        double shorter;
        // offTime becomes the longer of the two times, so activeTime is on + longer. This equals
        // the period minus idle in both idle-time branches of solveOperatingPoint.
        if (onTime <= offTime) {
            shorter = onTime;
        } else {
            shorter = offTime;
            offTime = onTime;
        }
        double activeTime = onTime + offTime;
        double period = idleTime + activeTime;
        double firstShortEnd = onTime + shorter;
        double secondOn = period + onTime;
        double secondShortEnd = secondOn + shorter;
        double secondOff = secondOn + offTime;
        double twoPeriods = period + period;
        double thirdOn = twoPeriods + onTime;
        double thirdShortEnd = thirdOn + shorter;
        double thirdOff = thirdOn + offTime;
        double threePeriods = twoPeriods + period;
        // At 36 V with the defaults: 0, 1 ns, 1.249/1.251 µs, 2.499/2.501 µs, 4.999/5.001 µs
        // twice, and so on. In continuous mode the conduction end and the period end fall on the
        // same instant.
        return new double[]{0.0, 1.0E-9, onTime - 1.0E-9, onTime + 1.0E-9, firstShortEnd - 1.0E-9, firstShortEnd + 1.0E-9, activeTime - 1.0E-9, activeTime + 1.0E-9, period - 1.0E-9, period + 1.0E-9, secondOn - 1.0E-9, secondOn + 1.0E-9, secondShortEnd - 1.0E-9, secondShortEnd + 1.0E-9, secondOff - 1.0E-9, secondOff + 1.0E-9, twoPeriods - 1.0E-9, twoPeriods + 1.0E-9, thirdOn - 1.0E-9, thirdOn + 1.0E-9, thirdShortEnd - 1.0E-9, thirdShortEnd + 1.0E-9, thirdOff - 1.0E-9, thirdOff + 1.0E-9, threePeriods - 1.0E-9, threePeriods + 1.0E-9, threePeriods + onTime - 1.0E-9};
    }

    private String buildWaveformLabel() {
        // Duty is recomputed from the on time as ton·fsw·100, for example 25 % at 36 V, followed
        // by the on, off, idle and period times.
        return TheApp.formatString(R.string.WavDCOnOffZeroPeriod5, UnitFormatter.formatPercent(this.dutyMin * this.switchingFrequency * 100.0), UnitFormatter.formatSeconds(this.dutyMin), UnitFormatter.formatSeconds(this.dutyMax), UnitFormatter.formatSeconds(this.residualDuty), UnitFormatter.formatSeconds(1.0 / this.switchingFrequency));
    }

    @Override
    public final Complex[] computeResponse(Settings settings, double[] freq, Complex[] ret) {
        // settings.active chooses the voltage-mode model; otherwise the current-mode model is
        // used. getNames, getTitle and getYValues branch the same way.
        if (settings.active) {
            return this.computeCcmSmallSignal(freq, ret, settings);
        }
        return this.computeCmSmallSignal(freq, ret, settings);
    }

    @Override
    public final String[] getNames(Settings settings) {
        if (settings.active) {
            String[] arrstring = new String[1];
            arrstring[0] = "Fdp";
            return arrstring;
        }
        String[] arrstring = new String[1];
        arrstring[0] = "Fp";
        return arrstring;
    }

    @Override
    public final double getGain() {
        // getGain returns the output current, getScore the minimum input, getLoad the maximum
        // input, and getPower 1 % of the output current. Each is read directly from the calculate
        // inputs.
        return this.outputCurrent;
    }

    @Override
    public final ComponentValue findNode(String id, boolean acDirectionFlag) {
        // Returns the value entry for one schematic id, or null for ids it does not know. The
        // numeric second argument differs by kind of part.
        switch (id) {
            case "ESRcout":
                return new ComponentValue(this, id, 1, this.esrCout, this.esrCout);
            case "D1":
            case "D2":
            case "D3":
            case "D4":
                // All four diodes report the same fixed 0.5 V forward drop.
                return new ComponentValue(this, id, -11, this.diodeForwardDrop, this.diodeForwardDrop);
            case "L1":
                return new ComponentValue(this, id, 8, this.inductanceL1, this.inductanceL2);
            case "Q1":
            case "Q2": {
                String fetLabel = TheApp.getStringById(R.string.LblFETn);
                // Both switches report identical worst-case stresses, built from the same maxima
                // that getPrimaryItems shows.
                return new ComponentValue(this, id, -48, fetLabel).addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(this.getQVoltageMax())).addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(this.maxRmsCurrent)).addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(this.maxPeakCurrent)).addRow(TheApp.getStringById(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmps(this.rippleAtMaxRms));
            }
            case "Ri":
                return new ComponentValue(this, id, -11, this.rippleRatioIn, this.rippleRatioIn);
            case "T1":
                return new ComponentValue(this, id, 8, this.inductanceA, this.inductanceB);
            case "Ro":
                return new ComponentValue(this, id, -11, this.rippleRatioOut, this.rippleRatioOut);
            case "TR":
                return new ComponentValue(this, id, -40, this.efficiencyFactor, this.turnsRatio);
            case "Vu":
            // Vu and Zc share one entry at the fsw/12 frequency held in characteristicImpedance.
            case "Zc": {
                String frequencyLabel = TheApp.getStringById(R.string.PwrLblFc);
                return new ComponentValue(this, id, frequencyLabel, -18, this.characteristicImpedance, this.characteristicImpedance);
            }
            case "Cin":
                return new ComponentValue(this, id, 5, this.cinCapacitance, this.cinCapacitance);
            case "Cout":
                return new ComponentValue(this, id, 5, this.coutCapacitance, this.coutCapacitance);
            default:
                return null;
        }
    }

    @Override
    public final ArrayList getPrimaryItems(boolean desiredZFlag) {
        // Builds one formatted row group per schematic id from the worst-case fields. computeTable
        // must have run first, or every value is still zero. The ids match the text labels in
        // getDisplayItems.
        ArrayList<ComponentValue> ret = new ArrayList<ComponentValue>();
        double qvoltage = this.getQVoltageMax();
        StringBuilder qprefix = new StringBuilder();
        qprefix.append(UnitFormatter.formatVolts(qvoltage)).append("/").append(UnitFormatter.formatAmps(this.maxRmsCurrent)).append("/").append(UnitFormatter.formatAmps(this.maxPeakCurrent));
        // The prefix packs Vmax / Irms / Ipeak into one string; the added rows repeat the same
        // figures with their labels.
        ret.add(new ComponentValue(this, "Q1", 46, qprefix.toString()).addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(qvoltage)).addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(this.maxRmsCurrent)).addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(this.maxPeakCurrent)).addRow(TheApp.getStringById(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmps(this.rippleAtMaxRms)));
        StringBuilder q2prefix = new StringBuilder();
        q2prefix.append(UnitFormatter.formatVolts(qvoltage)).append("/").append(UnitFormatter.formatAmps(this.maxRmsCurrent)).append("/").append(UnitFormatter.formatAmps(this.maxPeakCurrent));
        ret.add(new ComponentValue(this, "Q2", 46, q2prefix.toString()).addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(qvoltage)).addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(this.maxRmsCurrent)).addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(this.maxPeakCurrent)).addRow(TheApp.getStringById(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmps(this.rippleAtMaxRms)));
        double d1vr = this.getD1Voltage();
        StringBuilder d1prefix = new StringBuilder();
        d1prefix.append(UnitFormatter.formatVolts(d1vr)).append("/").append(UnitFormatter.formatAmps(this.avgCurrentQ1)).append("/").append(UnitFormatter.formatAmps(this.peakCurrentQ1));
        // The D1 figures come from the fields updateMaxima fills with secondary-winding current
        // and powerTermA.
        ret.add(new ComponentValue(this, "D1", 43, d1prefix.toString()).addRow(TheApp.getStringById(R.string.ICVfrw), UnitFormatter.formatVolts(this.diodeForwardDrop)).addRow(TheApp.getStringById(R.string.ICVrev), UnitFormatter.formatVolts(d1vr)).addRow(TheApp.getStringById(R.string.ICIavg), UnitFormatter.formatAmps(this.avgCurrentQ1)).addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(this.rmsCurrentQ1)).addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(this.peakCurrentQ1)).addRow(TheApp.getStringById(R.string.ICPwrDissipation), UnitFormatter.formatWatts(this.dissipationQ1)));
        double d2vr = this.getD2Voltage();
        StringBuilder d2prefix = new StringBuilder();
        d2prefix.append(UnitFormatter.formatVolts(d2vr)).append("/").append(UnitFormatter.formatAmps(this.avgCurrentD2)).append("/").append(UnitFormatter.formatAmps(this.peakCurrentD2));
        ret.add(new ComponentValue(this, "D2", 43, d2prefix.toString()).addRow(TheApp.getStringById(R.string.ICVfrw), UnitFormatter.formatVolts(this.diodeForwardDrop)).addRow(TheApp.getStringById(R.string.ICVrev), UnitFormatter.formatVolts(d2vr)).addRow(TheApp.getStringById(R.string.ICIavg), UnitFormatter.formatAmps(this.avgCurrentD2)).addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(this.rmsCurrentD2)).addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(this.peakCurrentD2)).addRow(TheApp.getStringById(R.string.ICPwrDissipation), UnitFormatter.formatWatts(this.dissipationD2)));
        double d3vr = this.getD3Voltage();
        StringBuilder d3prefix = new StringBuilder();
        d3prefix.append(UnitFormatter.formatVolts(d3vr)).append("/").append(UnitFormatter.formatAmps(this.avgCurrentD3)).append("/").append(UnitFormatter.formatAmps(this.peakCurrentD3));
        ret.add(new ComponentValue(this, "D3", 43, d3prefix.toString()).addRow(TheApp.getStringById(R.string.ICVfrw), UnitFormatter.formatVolts(this.diodeForwardDrop)).addRow(TheApp.getStringById(R.string.ICVrev), UnitFormatter.formatVolts(d3vr)).addRow(TheApp.getStringById(R.string.ICIavg), UnitFormatter.formatAmps(this.avgCurrentD3)).addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(this.rmsCurrentD3)).addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(this.peakCurrentD3)).addRow(TheApp.getStringById(R.string.ICPwrDissipation), UnitFormatter.formatWatts(this.dissipationD3)));
        // D4 reuses the D3 voltage, currents and dissipation, since both reset diodes carry the
        // same reset current.
        StringBuilder d4prefix = new StringBuilder();
        d4prefix.append(UnitFormatter.formatVolts(d3vr)).append("/").append(UnitFormatter.formatAmps(this.avgCurrentD3)).append("/").append(UnitFormatter.formatAmps(this.peakCurrentD3));
        ret.add(new ComponentValue(this, "D4", 43, d4prefix.toString()).addRow(TheApp.getStringById(R.string.ICVfrw), UnitFormatter.formatVolts(this.diodeForwardDrop)).addRow(TheApp.getStringById(R.string.ICVrev), UnitFormatter.formatVolts(d3vr)).addRow(TheApp.getStringById(R.string.ICIavg), UnitFormatter.formatAmps(this.avgCurrentD3)).addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(this.rmsCurrentD3)).addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(this.peakCurrentD3)).addRow(TheApp.getStringById(R.string.ICPwrDissipation), UnitFormatter.formatWatts(this.dissipationD3)));
        // Rated voltage is the maximum input plus half the allowed ripple. The ESR row shows Cin's
        // reactance at fsw.
        ret.add(new ComponentValue(this, "Cin", 5, this.cinCapacitance, this.cinCapacitance).addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(this.maxInputVoltage + this.rippleRatioIn * 0.5)).addRow(TheApp.getStringById(R.string.ICRippleCurrent), UnitFormatter.formatAmps(this.rippleCinCurrent)).addRow(TheApp.getStringById(R.string.ICEsr), UnitFormatter.formatResistance(this.cinReactance())));
        ret.add(new ComponentValue(this, "Cout", 5, this.coutCapacitance, this.coutCapacitance).addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(this.outputVoltage + this.rippleRatioOut * 0.5)).addRow(TheApp.getStringById(R.string.ICRippleCurrent), UnitFormatter.formatAmps(this.rippleCoutCurrent)).addRow(TheApp.getStringById(R.string.ICEsr), UnitFormatter.formatResistance(this.esrCout)));
        // The T1 rows show the turns ratio, primary and secondary inductances, and the worst-case
        // winding currents. The secondary figures use the same fields as D1.
        ret.add(new ComponentValue(this, "T1", 8, this.inductanceA, this.inductanceB).addRow(TheApp.getStringById(R.string.ICLratios), UnitFormatter.formatNumber(this.turnsRatio) + ":1").addRow(TheApp.getStringById(R.string.ICLwp), UnitFormatter.formatHenrysCompact(this.inductanceB)).addRow(TheApp.getStringById(R.string.ICIrmsWp), UnitFormatter.formatAmps(this.peakTransformerLoss)).addRow(TheApp.getStringById(R.string.ICIpeakWp), UnitFormatter.formatAmps(this.maxPeakCurrent)).addRow(TheApp.getStringById(R.string.ICLws), UnitFormatter.formatHenrysCompact(this.getL2Energy())).addRow(TheApp.getStringById(R.string.ICIrmsWs), UnitFormatter.formatAmps(this.rmsCurrentQ1)).addRow(TheApp.getStringById(R.string.ICIpeakWs), UnitFormatter.formatAmps(this.peakCurrentQ1)));
        String prefix = TheApp.formatString(R.string.PwrConvSchInTurnRatio1, UnitFormatter.formatNumber(this.turnsRatio));
        ret.add(new ComponentValue(this, "TR", -49, prefix));
        ret.add(new ComponentValue(this, "L1", 8, this.inductanceL1, this.inductanceL2).addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(this.rmsPrimaryCurrent)).addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(this.peakCurrentQ1)));
        prefix = UnitFormatter.formatVolts(this.minInputVoltage) + "\u2026" + UnitFormatter.formatVolts(this.maxInputVoltage);
        ret.add(new ComponentValue(this, "Vi", -49, prefix));
        // The first figure divides power by Vinmin and the second by Vinmax: about 62.69 / 20 ≈
        // 3.13 A and 62.76 / 36 ≈ 1.74 A with the defaults.
        prefix = UnitFormatter.formatAmps(this.inputCurrentSum / this.minInputVoltage) + "\u2026" + UnitFormatter.formatAmps(this.inputPowerSum / this.maxInputVoltage);
        ret.add(new ComponentValue(this, "Ii", -49, prefix));
        prefix = UnitFormatter.formatWatts(this.inputCurrentSum) + "\u2026" + UnitFormatter.formatWatts(this.inputPowerSum);
        ret.add(new ComponentValue(this, "Pi", -49, prefix));
        prefix = TheApp.formatString(R.string.PwrConvSchInVripple1, UnitFormatter.formatVolts(this.rippleRatioIn));
        ret.add(new ComponentValue(this, "Ri", -49, prefix));
        prefix = UnitFormatter.formatVolts(this.outputVoltage);
        ret.add(new ComponentValue(this, "Vo", -49, prefix));
        prefix = UnitFormatter.formatAmps(this.outputCurrent);
        ret.add(new ComponentValue(this, "Io", -49, prefix));
        prefix = UnitFormatter.formatWatts(this.getOutputPower());
        ret.add(new ComponentValue(this, "Po", -49, prefix));
        prefix = TheApp.formatString(R.string.PwrConvSchInVripple1, UnitFormatter.formatVolts(this.rippleRatioOut));
        ret.add(new ComponentValue(this, "Ro", -49, prefix));
        double mu = this.characteristicImpedance;
        String muString = UnitFormatter.formatHertz(mu);
        // The Cout impedance is evaluated at the fsw/12 frequency.
        prefix = String.format("%s @ %s", UnitFormatter.formatOhms(ConverterModel.impedanceMagnitude(mu, this.coutCapacitance, this.esrCout)), muString);
        ret.add(new ComponentValue(this, "Zc", -49, prefix));
        // The figure returned by capacitorRmsCurrent is shown with the volts formatter, next to
        // the load current and frequency.
        prefix = TheApp.formatString(R.string.PwrConvSchVu3, UnitFormatter.formatVolts(ConverterModel.capacitorRmsCurrent(mu, this.outputCurrent, this.coutCapacitance, this.esrCout)), UnitFormatter.formatAmps(this.outputCurrent), muString);
        ret.add(new ComponentValue(this, "Vu", -49, prefix));
        prefix = TheApp.formatString(R.string.PwrConvSchF1, UnitFormatter.formatHertz(this.switchingFrequency));
        ret.add(new ComponentValue(this, "Fsw", -49, prefix));
        prefix = TheApp.formatString(R.string.PwrConvSchT1, UnitFormatter.formatSeconds(1.0 / this.switchingFrequency));
        ret.add(new ComponentValue(this, "T", -49, prefix));
        double d1min = this.dutyFromVoltage(this.maxInputVoltage);
        // The minimum duty comes from the maximum input: 25 %, with an on time of 1.25 µs and an
        // off time of 3.75 µs at 200 kHz.
        prefix = TheApp.formatString(R.string.PwrConvSchDCmin3, UnitFormatter.formatPercent(d1min * 100.0), UnitFormatter.formatSeconds(d1min / this.switchingFrequency), UnitFormatter.formatSeconds((1.0 - d1min) / this.switchingFrequency));
        ret.add(new ComponentValue(this, "Dmin", -49, prefix));
        double d1max = this.dutyFromVoltage(this.minInputVoltage);
        prefix = TheApp.formatString(R.string.PwrConvSchDCmax3, UnitFormatter.formatPercent(100.0 * d1max), UnitFormatter.formatSeconds(d1max / this.switchingFrequency), UnitFormatter.formatSeconds((1.0 - d1max) / this.switchingFrequency));
        ret.add(new ComponentValue(this, "Dmax", -49, prefix));
        // The ripple figures at Vinmin and Vinmax are shown in amps and as a percentage of the
        // load.
        prefix = TheApp.formatString(R.string.PwrConvSchIripple4, UnitFormatter.formatAmps(this.rmsSecondaryCurrent), UnitFormatter.formatAmps(this.inductorPeakCurrent), UnitFormatter.formatPercent(this.inductorRippleCurrent), UnitFormatter.formatPercent(this.maxRippleCurrent));
        ret.add(new ComponentValue(this, "Ir", -49, prefix));
        // Peak magnetizing current and its percentage of the reflected load, about 0.694 A and 10
        // % with the defaults.
        prefix = TheApp.formatString(R.string.PwrConvSchMaxImag2, UnitFormatter.formatAmps(this.peakD1Loss), UnitFormatter.formatPercent(this.peakD2Loss));
        ret.add(new ComponentValue(this, "Im", -49, prefix));
        return ret;
    }

    @Override
    public final float[][] getCurve() {
        // A fixed 4 × 2 array filled with 1.0; it does not depend on any computed value.
        return new float[][]{{1.0f, 1.0f}, {1.0f, 1.0f}, {1.0f, 1.0f}, {1.0f, 1.0f}};
    }

    @Override
    public final ArrayList getSecondaryItems(boolean desiredZFlag) {
        ArrayList<InfoRow> ret = new ArrayList<InfoRow>();
        String prefix = TheApp.getStringById(R.string.PwrConvDuty);
        // The duty range runs from the Vinmax value to the Vinmin value, 0.25 to 0.45 with the
        // defaults.
        String label = TheApp.formatString(R.string.PwrConvDutyParam2, UnitFormatter.formatNumber(this.dutyFromVoltage(this.maxInputVoltage)), UnitFormatter.formatNumber(this.dutyFromVoltage(this.minInputVoltage)));
        ret.add(new InfoRow(prefix, label));
        double minLoad = this.getMinLoadValue();
        prefix = TheApp.getStringById(R.string.PwrConvMinLoad);
        // The boundary load is shown as a resistance and as the current it draws at Vout, 24 Ω and
        // 0.5 A with the defaults.
        label = UnitFormatter.formatResistance(minLoad) + " / " + UnitFormatter.formatAmps(this.outputVoltage / minLoad);
        ret.add(new InfoRow(prefix, label));
        return ret;
    }

    @Override
    public final ArrayList getDisplayItems(boolean desiredZFlag) {
        // Starts from the static schematic and adds the drive-pulse symbols for the two switches
        // and the curve symbols. Text labels are keyed by the same ids as getPrimaryItems.
        ArrayList<Object> ret = ForwardConverterModel.buildSchematicLayout();
        ForwardConverterModel.addPulseSymbol(ret, 150.0f, 360.0f);
        ConverterModel.addSweepCurveF(ret, 275.0f, 360.0f);
        ForwardConverterModel.addPulseSymbol(ret, 75.0f, 25.0f);
        ConverterModel.addSweepCurveF(ret, 350.0f, 25.0f);
        ConverterModel.addSweepCurveF(ret, 425.0f, 275.0f);
        ConverterModel.addSweepCurveE(ret, 475.0f, 25.0f);
        ret.add(new Polyline(SchematicElement.DASHED, new float[]{700.0f, 750.0f}, new float[]{-110.0f, -110.0f}));
        ret.add(new Polyline(SchematicElement.DASHED, new float[]{700.0f, 750.0f}, new float[]{-135.0f, -135.0f}));
        ConverterModel.addSweepCurveH(ret, 625.0f, -135.0f);
        // The frame outlines the turns-ratio (TR) text placed just inside it.
        ret.add(new Polyline(SchematicElement.FRAME, 0.1f, new float[]{365.0f, 365.0f, 545.0f, 545.0f, 365.0f}, new float[]{-25.0f, 15.0f, 15.0f, -25.0f, -25.0f}));
        ret.add(new TextLabel("TR", 375.0f, -15.0f));
        ret.add(new TextLabel("Vi", 0.0f, 350.0f));
        ret.add(new TextLabel("Ii", 0.0f, 330.0f));
        ret.add(new TextLabel("Pi", 0.0f, 310.0f));
        ret.add(new TextLabel("Ri", 0.0f, 150.0f));
        ret.add(new TextLabel("Vo", 650.0f, 250.0f));
        ret.add(new TextLabel("Io", 650.0f, 230.0f));
        ret.add(new TextLabel("Po", 650.0f, 210.0f));
        ret.add(new TextLabel("Vu", 750.0f, -50.0f, 1));
        ret.add(new TextLabel("Zc", 750.0f, -75.0f, 1));
        ret.add(new TextLabel("Ro", 750.0f, -100.0f, 1));
        ret.add(new TextLabel("Fsw", 0.0f, 100.0f));
        ret.add(new TextLabel("T", 0.0f, 75.0f));
        ret.add(new TextLabel("Dmin", 125.0f, -125.0f));
        ret.add(new TextLabel("Dmax", 125.0f, -150.0f));
        ret.add(new TextLabel("Ir", 125.0f, -175.0f));
        ret.add(new TextLabel("Im", 125.0f, -200.0f));
        return ret;
    }

    @Override
    public final void computeTable(double[] stateA, double[] stateB, double[] temp) {
        // These values must be set before computeWorstCase, which divides by turnsRatio,
        // inductanceB and inductanceL2. Np/Ns reaches the DC maximum duty at the lowest input:
        // 20 × 0.45 / 12.5 = 0.72, which gives duty 0.25 at 36 V and 0.45 at 20 V.
        this.turnsRatio = this.minInputVoltage * this.dutyLimit / (this.outputVoltage + this.diodeForwardDrop);
        // efficiencyFactor is a copy of the turns ratio; findNode passes it as the first value for
        // TR.
        this.efficiencyFactor = this.turnsRatio;
        // Magnetizing ripple is dImag of the reflected load over the longest on time: 20 × 0.45 /
        // (200 kHz × 0.1 × 5 A / 0.72) = 64.8 µH.
        this.inductanceB = this.minInputVoltage * this.dutyLimit / (this.switchingFrequency * this.loadStepLow * this.outputCurrent / this.turnsRatio);
        this.inductanceA = this.inductanceB;
        // Output inductor ripple is dImax of the load at the highest input: 12.5 × 0.75 / (0.2 ×
        // 5 A × 200 kHz) = 46.88 µH.
        this.inductanceL2 = (this.outputVoltage + this.diodeForwardDrop) * (1.0 - this.dutyFromVoltage(this.maxInputVoltage)) / (this.loadStepHigh * this.outputCurrent * this.switchingFrequency);
        this.inductanceL1 = this.inductanceL2;
        // Runs the two worst-case operating points and sizes the capacitors. It needs the ratio
        // and inductances set above.
        this.computeWorstCase();
        // Independent of computeWorstCase; it depends only on fsw.
        this.characteristicImpedance = this.ripplePeriodFraction();
    }

    @Override
    public final void computeResponse(double[] stateA, double[] stateB, double[] temp) {
    }

    @Override
    public final String[] getOptions() {
        // Lists the parts evaluate can draw. The two transformer entries are localized labels, not
        // fixed ids.
        String[] arrstring = new String[11];
        arrstring[0] = "Q1";
        arrstring[1] = "Q2";
        arrstring[2] = "D1";
        arrstring[3] = "D2";
        arrstring[4] = "D3";
        arrstring[5] = "D4";
        arrstring[6] = "L1";
        arrstring[7] = primaryTransformerLabel;
        arrstring[8] = secondaryTransformerLabel;
        arrstring[9] = "Cout";
        arrstring[10] = "Cin";
        return arrstring;
    }

    @Override
    public final void calculate(DataMap context) throws AnalysisException {
        // Fsw is in kHz; DC, dImag and dImax are percentages, stored scaled by 0.01.
        this.minInputVoltage = context.getDouble("Vinmin");
        this.maxInputVoltage = context.getDouble("Vinmax");
        this.outputVoltage = context.getDouble("Vout");
        this.outputCurrent = context.getDouble("Iout");
        this.loadStepLow = context.getDouble("dImag") * 0.01;
        this.loadStepHigh = context.getDouble("dImax") * 0.01;
        this.dutyLimit = context.getDouble("DC") * 0.01;
        this.switchingFrequency = context.getDouble("Fsw") * 1000.0;
        // The diode drop is fixed at 0.5 V and is not an input entry.
        this.diodeForwardDrop = 0.5;
        // 1 % ripple allowances: 0.2 V on the input and 0.12 V on the output with the defaults.
        this.rippleRatioIn = this.minInputVoltage * 0.01;
        this.rippleRatioOut = this.outputVoltage * 0.01;
    }

    @Override
    public final double getScore() {
        return this.minInputVoltage;
    }

    @Override
    public final WaveformSummary evaluate(String componentId, double vin, double currentScale) {
        // Must be solved first: every builder below reads the per-point fields. It does not touch
        // the worst-case maxima or capacitor sizes, so the item rows keep showing the computeTable
        // results.
        this.solveOperatingPoint(vin, currentScale);
        switch (componentId) {
            case "D1":
                return this.buildD1Model(vin);
            case "D2":
                return this.buildD2Model(vin);
            case "D3":
                return this.buildDiodeModel("D3", vin);
            case "D4":
                return this.buildDiodeModel("D4", vin);
            case "L1":
                return this.buildL1Model(vin);
            case "Q1":
                return this.buildQModel("Q1", vin);
            case "Q2":
                return this.buildQModel("Q2", vin);
            case "Cin":
                return this.buildCinModel(vin);
            case "Cout":
                return this.buildCoutModel();
            default:
                // The transformer labels are runtime strings, so they cannot be case labels and
                // are matched here.
                if (primaryTransformerLabel.equals(componentId)) {
                    return this.buildTr1Model(vin);
                }
                if (secondaryTransformerLabel.equals(componentId)) {
                    return this.buildTr2Model(vin);
                }
                // An unknown id yields an empty summary instead of null.
                return new WaveformSummary();
        }
    }

    @Override
    public final String getTitle(Settings settings) {
        if (settings.active) {
            // Voltage-mode title: the mode label, Vinmin, load current and the settings.factor
            // value formatted as volts.
            return TheApp.formatString(R.string.PwrLblVMDescr4, TheApp.getStringById(R.string.PwrLblCCM), UnitFormatter.formatVolts(this.minInputVoltage), UnitFormatter.formatAmps(this.outputCurrent), UnitFormatter.formatVolts(settings.factor));
        }
        return TheApp.formatString(R.string.PwrLblCMDescr6, TheApp.getStringById(R.string.PwrLblCCM), UnitFormatter.formatVolts(this.minInputVoltage), UnitFormatter.formatAmps(this.outputCurrent), UnitFormatter.formatAmps(settings.maxValue), UnitFormatter.formatPercent(settings.minValue * 100.0), UnitFormatter.formatVolts(this.ccmRatio(settings)));
    }

    @Override
    public final double[] getXValues(Settings settings) {
        double[] arrd = new double[1];
        // Because esrCout was set to Cout's reactance at fsw, this ESR-zero frequency equals fsw,
        // 200 kHz with the defaults.
        arrd[0] = 1.0 / (this.coutCapacitance * 6.283185307179586 * this.esrCout);
        return arrd;
    }

    @Override
    public final double[] getYValues(Settings settings) {
        if (settings.active) {
            double[] arrd = new double[1];
            // L1–Cout resonance: 1 / (2π·√(46.875 µH × 5.21 µF)) ≈ 10.2 kHz with the defaults.
            arrd[0] = 1.0 / (Math.sqrt(this.inductanceL2 * this.coutCapacitance) * 6.283185307179586);
            return arrd;
        }
        // Repeats the dutyA, beta and dr terms of computeCmSmallSignal so that this pole matches
        // the response it describes.
        double gp = (this.minInputVoltage / this.turnsRatio - this.outputVoltage - this.diodeForwardDrop) / (settings.maxValue * this.turnsRatio * this.inductanceL2);
        double dutyC = this.dutyFromVoltage(this.minInputVoltage);
        double x0 = this.outputVoltage / this.outputCurrent;
        double dutyD = 1.0 / (this.inductanceL2 * Math.PI * Math.PI * this.switchingFrequency * this.switchingFrequency);
        double beta = (1.0 - dutyC) * this.ccmRatio(settings) / gp + 0.5 - dutyC;
        double dr = beta / (this.switchingFrequency * this.inductanceL2);
        double denom = this.coutCapacitance * x0 + dutyD * x0 + dr * this.inductanceL2;
        double[] arrd = new double[1];
        // The low-frequency pole is dutyG / (2π·dutyF), the ratio of the constant and first-order
        // terms of the current-mode denominator.
        arrd[0] = 1.0 / (denom * 6.283185307179586 / (dr * x0 + 1.0));
        return arrd;
    }

    @Override
    public final String[] getUnits(Settings settings) {
        String[] arrstring = new String[1];
        arrstring[0] = "Fz.esr";
        return arrstring;
    }

    @Override
    public final double getLoad() {
        return this.maxInputVoltage;
    }

    @Override
    public final double getPower() {
        return this.outputCurrent * 0.01;
    }
}
