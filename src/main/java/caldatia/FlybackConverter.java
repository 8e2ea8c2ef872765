/*
 * Sizes a flyback converter for one of four modes and reports its parts, stresses, waveforms and
 * loop responses. calculate reads the inputs and mode, then computeTable derives the turns ratio
 * and magnetizing inductance and hands over to calculateDesign. calculateDesign runs
 * computeSegments at vinMax and then vinMin, folds each point into the worst-case fields through
 * updateMaxima, and sizes Cin and Cout. computeSegments writes a shared set of per-point fields
 * that the waveform builders read, so evaluate recomputes the point before building. The response,
 * pole, zero and display methods read the sized fields, so they need calculate and computeTable to
 * have run first.
 */
package caldatia;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.UnitFormatter;
import numeric.Complex;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Many methods switch on mode, and which modes land in the default branch differs. computeSegments
 * singles out TM, while calculateDesign, computeRhpZero and getYValues single out DCM, and
 * computeDutyRatio treats DCM as its default. A change to one mode's formula must be checked in
 * each of these switches.
 */
final class FlybackConverter extends CircuitComponent implements Analysis, Evaluator {
    /**
     * Choices offered for the "M" input; the selected constant drives every mode switch in the
     * class.
     */
    enum FlybackMode {
        DCM(R.string.PwrConvInFlybackDCM),
        BM(R.string.PwrConvInFlybackBM),
        CCM(R.string.PwrConvInFlybackCCM),
        TM(R.string.PwrConvInFlybackTM);

        private final String label;

        FlybackMode(int resourceId) {
            // The label is looked up once per constant when the enum class initializes, and
            // toString returns that stored text.
            label = TheApp.getStringById(resourceId);
        }

        @Override
        public final String toString() {
            return label;
        }
    }

    /**
     * Kept as fields rather than literals because evaluate matches them with equals in its default
     * branch; Java case labels must be compile-time constants, and these strings come from
     * resources at run time.
     */
    private static final String primaryWindingLabel = TheApp.getStringById(R.string.LblTrPr);
    private static final String secondaryWindingLabel = TheApp.getStringById(R.string.LblTrSec);

    /**
     * This group holds per-point results written by each computeSegments call. updateMaxima,
     * calculateDesign and the waveform builders read them, and the next computeSegments call
     * overwrites them all.
     */
    private double inputPower;
    private double diodeLoss;
    /**
     * segmentRatioA, B and C are times in seconds, not ratios: switch on time, diode conduction
     * time and idle time. For example, DCM at vinMax with the default inputs gives 1.62 µs, 2.50
     * µs and 0.88 µs.
     */
    private double segmentRatioA;
    private double segmentRatioB;
    private double segmentRatioC;
    /**
     * Input capacitor current at the start of the on time (A), at its end (B), and while the
     * switch is off (C, the average input current).
     */
    private double sweepPointA;
    private double sweepPointB;
    private double sweepPointC;
    /**
     * Holds the RMS current of the input capacitor for the point, despite its name.
     */
    private double outputRippleTerm;
    /**
     * primaryBoundA is the primary valley current and primaryBoundB the peak; primaryPeakValue
     * holds the primary average current, not a peak.
     */
    private double primaryBoundA;
    private double primaryBoundB;
    private double primaryRmsValue;
    private double primaryPeakValue;
    /**
     * Secondary counterparts of the primary fields: valley, peak, RMS, and in secondaryPeakValue
     * the average secondary current.
     */
    private double secondaryBoundA;
    private double secondaryBoundB;
    private double secondaryRmsValue;
    private double secondaryPeakValue;
    /**
     * Output capacitor currents: diodeBoundA is -iout while the diode is off, diodeBoundC is at
     * the start of diode conduction (secondary peak minus iout), and diodeBoundB is at its end.
     */
    private double diodeBoundA;
    private double diodeBoundB;
    private double diodeBoundC;
    private double diodeRmsValue;
    /**
     * inputDutyRange is the primary peak-to-peak ripple. dutyPercent is that ripple as a percent
     * of the mean of peak and valley. boundaryDelta is the secondary peak-to-peak ripple, and
     * boundaryDuty is the switching frequency of the point in Hz.
     */
    private double inputDutyRange;
    private double dutyPercent;
    private double boundaryDelta;
    private double boundaryDuty;
    /**
     * Stays null until calculate runs; each switch on mode would throw on null, so calculate must
     * precede any other call that reads it.
     */
    private FlybackMode mode = null;
    // Parameters (set in calculate)
    private double vinMin = 0;
    private double vinMax = 0;
    private double vout = 0;
    private double iout = 0;
    private double switchFrequency = 0;
    /**
     * Fraction of the average on-time primary current allowed as peak-to-peak ripple; only the CCM
     * branch of computeTable reads it.
     */
    private double rippleRatio = 0;
    /**
     * Duty fraction reached at vinMin, from which computeTable derives the turns ratio; the DCM
     * case also uses it directly when computing Lm.
     */
    private double dcmRatio = 0;
    private double diodeVoltage = 0;
    private double inputRippleLimit = 0;
    private double outputRippleLimit = 0;
    /**
     * Set at the end of computeTable by clampCrossover, and shown for "Zc" and "Vu".
     */
    private double crossoverFrequency = 0;
    /**
     * Switching frequency of the vinMin point, copied from boundaryDuty in calculateDesign. It
     * equals switchFrequency except in TM, where the frequency varies with input voltage.
     */
    private double operatingFrequency = 0;
    /**
     * Switching frequency of the vinMax point; getPrimaryItems shows it only in TM.
     */
    private double auxFrequency = 0;
    /**
     * Equal to turnsRatio; findNode reports it as the first value for "TR".
     */
    private double primaryTurns = 0;
    private double turnsRatio = 0;
    /**
     * Set equal to magnetizingInductance in computeTable.
     */
    private double primaryInductance = 0;
    private double magnetizingInductance = 0;
    private double inputCapacitance = 0;
    private double outputCapacitance = 0;
    /**
     * Reactance of Cout at operatingFrequency. The response methods, getXValues and the "ESRcout"
     * entry use it as the output capacitor series resistance.
     */
    private double outputCapReactance = 0;
    /**
     * The RmsLow/RmsHigh fields hold peak-to-peak ripple (inputDutyRange or boundaryDelta) at
     * vinMin and vinMax. The RippleLow/High fields hold that ripple as a percent of the mean
     * current.
     */
    private double primaryRmsLow = 0;
    private double primaryRippleLow = 0;
    private double primaryRmsHigh = 0;
    private double primaryRippleHigh = 0;
    private double secondaryRmsLow = 0;
    private double secondaryRmsHigh = 0;
    /**
     * Worst-case figures over the two design points. calculateDesign resets them to 0 and
     * updateMaxima raises them, so they are never negative.
     */
    private double mosfetRmsCurrent = 0;
    private double mosfetPeakCurrent = 0;
    private double mosfetRippleCurrent = 0;
    private double diodeAvgCurrent = 0;
    private double diodeRmsCurrent = 0;
    private double diodePeakCurrent = 0;
    private double diodePower = 0;
    private double inputCapRippleCurrent = 0;
    private double outputCapRippleCurrent = 0;
    /**
     * Input power at each end of the input range: output power plus diode loss from
     * computeSegments.
     */
    private double inputPowerAtVinMin = 0;
    private double inputPowerAtVinMax = 0;

    /**
     * calculate reads these entries; Fsw is in kHz, dImax and DC in percent.
     */
    FlybackConverter(int revision) {
        super(ConverterTopology.FlybackBasic, revision);
        AbstractMap settings = getContext();
        settings.put("Vinmin", new Message(3, R.string.PwrInVinMin, "37", 0.1d, 10000d));
        settings.put("Vinmax", new Message(3, R.string.PwrInVinMax, "57", 0.1d, 10000d));
        settings.put("Vout", new Message(3, R.string.PwrInVout, "5", 0.1d, 10000d));
        settings.put("Iout", new Message(3, R.string.PwrInIout, "2", 0.001d, 500d));
        // The mode choice defaults to DCM and offers every FlybackMode value.
        settings.put("M", new Message(5, R.string.PwrConvInFlybackMode, FlybackMode.DCM, FlybackMode.values()));
        settings.put("Fsw", new Message(3, R.string.PwrConvInFswK, "200", 10d, 10000d));
        settings.put("dImax", new Message(3, R.string.PwrConvInMaxDInd, "40", 1d, 200d));
        settings.put("DC", new Message(3, R.string.PwrConvInDCmax, "50", 1d, 99d));
    }

    /**
     * Voltage-mode control-to-output response for the continuous modes, evaluated at vinMin. The
     * numerator is gain·(1 + jω/fz)·(1 + jω·rhpZeroTerm). The denominator is the second-order term
     * 1 − ω²·factX4 + jω·factX3 from Lm reflected as Lm/((1−D)²n²) working against Cout and the
     * load vo/io. It writes into and returns the caller's array.
     */
    private Complex[] fillCcmVoltageResponse(double[] frequencies, Complex[] response, Settings context) {
        double vmin = vinMin;
        double duty = computeDutyRatio(vmin);
        // Corner of the ESR zero in rad/s, since it is compared directly with angularFreq; it is
        // 1/(ESR·C) with ESR taken from outputCapReactance.
        double fz = 1 / (outputCapReactance * outputCapacitance);
        double vo = vout;
        double io = iout;
        double d1m = duty - 1d;
        double duty2 = d1m * d1m;
        // Dividing by context.factor scales the DC gain 1/((1−D)²) per unit of control voltage;
        // with D = 0.5 and n = 6.727 this is 37/(0.25·6.727) ≈ 22 before that division.
        double gain = vmin / (duty2 * turnsRatio * context.factor);
        // d1m is negative, so this term is negative and the numerator factor 1 + jω·rhpZeroTerm
        // has its zero in the right half plane.
        double rhpZeroTerm = io * magnetizingInductance / (vmin * d1m * turnsRatio);
        double factX3 = magnetizingInductance / (vo / io * d1m * d1m * turnsRatio * turnsRatio);
        double factX4 = magnetizingInductance * outputCapacitance / (duty2 * turnsRatio * turnsRatio);
        for (var i = 0; i < frequencies.length; i++) {
            // 6.283185307179586 is 2π, converting each frequency in Hz to rad/s.
            double angularFreq = frequencies[i] * 6.283185307179586;
            var numerator = new Complex(gain, gain * angularFreq / fz);
            numerator = numerator.multiply(1, rhpZeroTerm * angularFreq);
            numerator = numerator.divide(1 - angularFreq * angularFreq * factX4, angularFreq * factX3);
            response[i] = numerator;
        }
        return response;
    }

    /**
     * Voltage-mode response in DCM: a single pole at omegaRef from Cout and the load, plus the ESR
     * zero, with a DC gain set by Lm, frequency and load.
     */
    private Complex[] fillDcmVoltageResponse(double[] frequencies, Complex[] response, Settings context) {
        double vmin = vinMin;
        double denominator = vout + diodeVoltage;
        double fz = 1 / (outputCapacitance * outputCapReactance);
        // The DC gain vin·√(vf/(2·Lm·f·io)) is divided by context.factor, as in the CCM
        // voltage-mode response.
        double gain = vmin * Math.sqrt(denominator / ((magnetizingInductance + magnetizingInductance) * operatingFrequency * iout)) / context.factor;
        // Load pole 2·io/(C·vf) in rad/s; getYValues reports the same pole in Hz as io/(π·C·vf).
        double omegaRef = iout * 2 / (outputCapacitance * denominator);
        for (var i = 0; i < frequencies.length; i++) {
            double angularFreq = frequencies[i] * 6.283185307179586;
            var numerator = new Complex(gain, gain * angularFreq / fz);
            numerator = numerator.divide(1, angularFreq / omegaRef);
            response[i] = numerator;
        }
        return response;
    }

    /**
     * Input capacitor waveforms for the last computed point. The voltage is held flat at vmin, and
     * the current steps through sweepPointA/B/C.
     */
    private WaveformSummary buildInputCapacitor(double vmin) {
        double[] voltages = {
                vmin, vmin, vmin, vmin, vmin, vmin, vmin,
                vmin, vmin, vmin, vmin, vmin, vmin,
                vmin, vmin, vmin, vmin, vmin, vmin,
                vmin, vmin
        };
        // Each 21-entry array pairs index by index with the times from buildSweepFrequencies. For
        // example, indexes 0 to 6 run from t = 0 to just before the second period: A at the start
        // of the on time, B at its end, then C for the rest.
        double[] currents = {
                sweepPointA, sweepPointA, sweepPointB, sweepPointC, sweepPointC, sweepPointC, sweepPointC,
                sweepPointA, sweepPointB, sweepPointC, sweepPointC, sweepPointC, sweepPointC,
                sweepPointA, sweepPointB, sweepPointC, sweepPointC, sweepPointC, sweepPointC,
                sweepPointA, sweepPointB
        };
        return new WaveformSummary(
                buildSweepFrequencies(),
                voltages,
                currents,
                describeSwitchTiming(),
                WaveformSummary.voltageSummary("Cin", vmin, vmin),
                WaveformSummary.currentSummary("Cin", sweepPointB, sweepPointC, outputRippleTerm, 0)
        );
    }

    /**
     * Output capacitor waveforms: a flat vout, -iout while the diode is off, and a ramp from
     * diodeBoundC down to diodeBoundB while it conducts.
     */
    private WaveformSummary buildOutputCapacitor() {
        double vo = vout;
        double[] voltages = {
                vo, vo, vo, vo, vo, vo, vo,
                vo, vo, vo, vo, vo, vo,
                vo, vo, vo, vo, vo, vo,
                vo, vo
        };
        double[] currents = {
                diodeBoundA, diodeBoundA, diodeBoundA, diodeBoundC, diodeBoundB, diodeBoundB, diodeBoundB,
                diodeBoundA, diodeBoundA, diodeBoundC, diodeBoundB, diodeBoundB, diodeBoundB,
                diodeBoundA, diodeBoundA, diodeBoundC, diodeBoundB, diodeBoundB, diodeBoundB,
                diodeBoundA, diodeBoundA
        };
        return new WaveformSummary(
                buildSweepFrequencies(),
                voltages,
                currents,
                describeSwitchTiming(),
                WaveformSummary.voltageSummary("Cout", vout, vout),
                WaveformSummary.currentSummary("Cout", diodeBoundA, diodeBoundC, diodeRmsValue, 0)
        );
    }

    /**
     * Diode voltage and current over three periods. Off-state voltage is -(vout + vmin/n), and
     * forward drop is diodeVoltage while conducting.
     */
    private WaveformSummary buildDiodeComponent(double vmin) {
        double primaryReferenceVoltage = vmin / turnsRatio;
        double negativeReferenceVoltage = -(vout + primaryReferenceVoltage);
        double[] voltages;
        double[] currents;
        double v0 = negativeReferenceVoltage;
        double diodeDropVoltage = diodeVoltage;
        // isContinuous reflects the point that evaluate computed just before, so continuous and
        // DCM shapes can differ between vinMin and vinMax in the same design.
        if (isContinuous()) {
            voltages = new double[]{
                    v0, v0, v0, diodeDropVoltage, diodeDropVoltage, diodeDropVoltage, diodeDropVoltage,
                    v0, v0, diodeDropVoltage, diodeDropVoltage, diodeDropVoltage, diodeDropVoltage,
                    v0, v0, diodeDropVoltage, diodeDropVoltage, diodeDropVoltage, diodeDropVoltage,
                    v0, v0
            };
            currents = new double[]{
                    0, 0, 0, secondaryBoundB, secondaryBoundA, secondaryBoundA, secondaryBoundA,
                    0, 0, secondaryBoundB, secondaryBoundA, secondaryBoundA, secondaryBoundA,
                    0, 0, secondaryBoundB, secondaryBoundA, secondaryBoundA, secondaryBoundA,
                    0, 0
            };
        } else {
            // In the DCM idle interval the secondary winding carries no voltage, so the diode sees
            // only -vout.
            voltages = new double[]{
                    v0, v0, v0, diodeDropVoltage, diodeDropVoltage, -vout, -vout,
                    v0, v0, diodeDropVoltage, diodeDropVoltage, -vout, -vout,
                    v0, v0, diodeDropVoltage, diodeDropVoltage, -vout, -vout,
                    v0, v0
            };
            // In DCM the secondary current starts at the peak and falls to zero, so only the
            // conduction start entry is nonzero.
            currents = new double[]{
                    0, 0, 0, secondaryBoundB, 0, 0, 0,
                    0, 0, secondaryBoundB, 0, 0, 0,
                    0, 0, secondaryBoundB, 0, 0, 0,
                    0, 0
            };
        }
        return new WaveformSummary(
                buildSweepFrequencies(),
                voltages,
                currents,
                describeSwitchTiming(),
                WaveformSummary.voltageSummary("D1", v0, diodeVoltage),
                WaveformSummary.currentSummary("D1", secondaryBoundA, secondaryBoundB, secondaryRmsValue, secondaryPeakValue)
        );
    }

    /**
     * Switch (Q1) voltage and current; the current flows only during the on time.
     */
    private WaveformSummary buildMosfetComponent(double vmin) {
        // Off-state stress is the input plus the reflected output (vout + diodeVoltage)·n; with
        // the defaults at vinMin that is 37 + 5.5·6.727 = 74 V.
        double totalVoltage = vmin + (vout + diodeVoltage) * turnsRatio;
        double[] voltages;
        double[] currents;
        double v0 = totalVoltage;
        double vGround = 0.0;
        if (isContinuous()) {
            voltages = new double[]{
                    vGround, vGround, vGround, v0, v0, v0, v0,
                    vGround, vGround, v0, v0, v0, v0,
                    vGround, vGround, v0, v0, v0, v0,
                    vGround, vGround
            };
            currents = new double[]{
                    primaryBoundA, primaryBoundA, primaryBoundB, 0, 0, 0, 0,
                    primaryBoundA, primaryBoundB, 0, 0, 0, 0,
                    primaryBoundA, primaryBoundB, 0, 0, 0, 0,
                    primaryBoundA, primaryBoundB
            };
        } else {
            // In the DCM idle interval the transformer has no voltage, so the switch returns to
            // the input voltage vmin.
            voltages = new double[]{
                    vGround, vGround, vGround, v0, v0, vmin, vmin,
                    vGround, vGround, v0, v0, vmin, vmin,
                    vGround, vGround, v0, v0, vmin, vmin,
                    vGround, vGround
            };
            // In DCM the on-time current ramps up from zero to primaryBoundB, so only the entry at
            // the end of the on time is nonzero.
            currents = new double[]{
                    0, 0, primaryBoundB, 0, 0, 0, 0,
                    0, primaryBoundB, 0, 0, 0, 0,
                    0, primaryBoundB, 0, 0, 0, 0,
                    0, primaryBoundB
            };
        }
        return new WaveformSummary(
                buildSweepFrequencies(),
                voltages,
                currents,
                describeSwitchTiming(),
                WaveformSummary.voltageSummary("Q1", vGround, v0),
                WaveformSummary.currentSummary("Q1", primaryBoundA, primaryBoundB, primaryRmsValue, primaryPeakValue)
        );
    }

    /**
     * Primary winding: vmin during the on time, the reflected output -(vout + diodeVoltage)·n
     * while the diode conducts, and 0 in the DCM idle interval.
     */
    private WaveformSummary buildPrimaryWinding(double vmin) {
        double reflectedVoltage = -(vout + diodeVoltage) * turnsRatio;
        double[] voltages;
        double[] currents;
        double v0 = reflectedVoltage;
        double vinReference = vmin;
        if (isContinuous()) {
            voltages = new double[]{
                    vinReference, vinReference, vinReference, v0, v0, v0, v0,
                    vinReference, vinReference, v0, v0, v0, v0,
                    vinReference, vinReference, v0, v0, v0, v0,
                    vinReference, vinReference
            };
            currents = new double[]{
                    primaryBoundA, primaryBoundA, primaryBoundB, 0, 0, 0, 0,
                    primaryBoundA, primaryBoundB, 0, 0, 0, 0,
                    primaryBoundA, primaryBoundB, 0, 0, 0, 0,
                    primaryBoundA, primaryBoundB
            };
        } else {
            voltages = new double[]{
                    vinReference, vinReference, vinReference, v0, v0, 0, 0,
                    vinReference, vinReference, v0, v0, 0, 0,
                    vinReference, vinReference, v0, v0, 0, 0,
                    vinReference, vinReference
            };
            currents = new double[]{
                    0, 0, primaryBoundB, 0, 0, 0, 0,
                    0, primaryBoundB, 0, 0, 0, 0,
                    0, primaryBoundB, 0, 0, 0, 0,
                    0, primaryBoundB
            };
        }
        String label = TheApp.getStringById(R.string.LblTrPrShort);
        return new WaveformSummary(
                buildSweepFrequencies(),
                voltages,
                currents,
                describeSwitchTiming(),
                WaveformSummary.voltageSummary(label, v0, vinReference),
                WaveformSummary.currentSummary(label, primaryBoundA, primaryBoundB, primaryRmsValue, primaryPeakValue)
        );
    }

    /**
     * Secondary winding: -vmin/n during the on time, vout + diodeVoltage while the diode conducts,
     * and 0 in the DCM idle interval.
     */
    private WaveformSummary buildSecondaryWinding(double vmin) {
        double primaryVoltage = -vmin / turnsRatio;
        double secondaryVoltage = (vout + diodeVoltage);
        double[] voltages;
        double[] currents;
        double v0 = primaryVoltage;
        double v1 = secondaryVoltage;
        if (isContinuous()) {
            voltages = new double[]{
                    v0, v0, v0, v1, v1, v1, v1,
                    v0, v0, v1, v1, v1, v1,
                    v0, v0, v1, v1, v1, v1,
                    v0, v0
            };
            currents = new double[]{
                    0, 0, 0, secondaryBoundB, secondaryBoundA, secondaryBoundA, secondaryBoundA,
                    0, 0, secondaryBoundB, secondaryBoundA, secondaryBoundA, secondaryBoundA,
                    0, 0, secondaryBoundB, secondaryBoundA, secondaryBoundA, secondaryBoundA,
                    0, 0
            };
        } else {
            voltages = new double[]{
                    v0, v0, v0, v1, v1, 0, 0,
                    v0, v0, v1, v1, 0, 0,
                    v0, v0, v1, v1, 0, 0,
                    v0, v0
            };
            currents = new double[]{
                    0, 0, 0, secondaryBoundB, 0, 0, 0,
                    0, 0, secondaryBoundB, 0, 0, 0,
                    0, 0, secondaryBoundB, 0, 0, 0,
                    0, 0
            };
        }
        String label = TheApp.getStringById(R.string.LblTrSecShort);
        return new WaveformSummary(
                buildSweepFrequencies(),
                voltages,
                currents,
                describeSwitchTiming(),
                WaveformSummary.voltageSummary(label, v0, v1),
                WaveformSummary.currentSummary(label, secondaryBoundA, secondaryBoundB, secondaryRmsValue, secondaryPeakValue)
        );
    }

    // No idle interval between diode conduction and the next switch-on
    private boolean isContinuous() {
        // Both the TM branch and the continuous branch of computeSegments store an idle time of
        // exactly 0; the DCM branch can yield 0 or a small negative value at the boundary, which
        // also counts as continuous here.
        return segmentRatioC <= 0;
    }

    /**
     * Folds the current working point into the worst-case figures shown as results. The MOSFET
     * ripple changes only when the RMS rises, so it always belongs to the point with the largest
     * RMS current; it is computed as peak minus valley.
     */
    private void updateMaxima() {
        if (mosfetRmsCurrent < primaryRmsValue) {
            mosfetRmsCurrent = primaryRmsValue;
            mosfetRippleCurrent = primaryBoundB - primaryBoundA;
        }
        mosfetPeakCurrent = Math.max(mosfetPeakCurrent, primaryBoundB);
        // secondaryPeakValue holds the average secondary current, so diodeAvgCurrent is the
        // largest diode average over the points.
        diodeAvgCurrent = Math.max(diodeAvgCurrent, secondaryPeakValue);
        diodeRmsCurrent = Math.max(diodeRmsCurrent, secondaryRmsValue);
        diodePeakCurrent = Math.max(diodePeakCurrent, secondaryBoundB);
        diodePower = Math.max(diodePower, diodeLoss);
        // outputRippleTerm is the input capacitor RMS current of the point.
        inputCapRippleCurrent = Math.max(inputCapRippleCurrent, outputRippleTerm);
        // diodeRmsValue is the output capacitor RMS current of the point.
        outputCapRippleCurrent = Math.max(outputCapRippleCurrent, diodeRmsValue);
    }

    /**
     * Clears every worst-case and per-end field before the two computeSegments runs. updateMaxima
     * only raises values, so figures from an earlier computeTable call would otherwise survive.
     */
    private void calculateDesign() {
        primaryRmsLow = 0;
        primaryRippleLow = 0;
        primaryRmsHigh = 0;
        primaryRippleHigh = 0;
        secondaryRmsLow = 0;
        secondaryRmsHigh = 0;
        mosfetRmsCurrent = 0;
        mosfetPeakCurrent = 0;
        mosfetRippleCurrent = 0;
        diodeAvgCurrent = 0;
        diodeRmsCurrent = 0;
        diodePeakCurrent = 0;
        diodePower = 0;
        inputCapRippleCurrent = 0;
        outputCapRippleCurrent = 0;
        inputPowerAtVinMin = 0;
        inputPowerAtVinMax = 0;
        operatingFrequency = 0;
        auxFrequency = 0;

        // Operating point at maximum input voltage
        computeSegments(vinMax, iout);
        // These five reads must follow the vinMax computeSegments call and come before the vinMin
        // call, which overwrites the same fields.
        primaryRmsHigh = inputDutyRange;
        primaryRippleHigh = dutyPercent;
        secondaryRmsHigh = boundaryDelta;
        inputPowerAtVinMax = inputPower;
        auxFrequency = boundaryDuty;
        updateMaxima();

        // Operating point at minimum input voltage
        computeSegments(vinMin, iout);
        primaryRmsLow = inputDutyRange;
        primaryRippleLow = dutyPercent;
        secondaryRmsLow = boundaryDelta;
        // Must be stored before the computeDutyRatio call below, because in DCM that duty reads
        // operatingFrequency; at 0 it would return 0.
        operatingFrequency = boundaryDuty;
        inputPowerAtVinMin = inputPower;
        updateMaxima();

        // h1 is the on time at vinMin. Cin = Iin·ton/ΔVin; in DCM with the defaults that is
        // 0.297·(0.5/200 kHz)/0.37 ≈ 2.0 µF.
        double dutyCycle = computeDutyRatio(vinMin);
        double h1 = dutyCycle / operatingFrequency;
        inputCapacitance = averageInputCurrent(vinMin, iout) * h1 / inputRippleLimit;

        switch (mode) {
            case DCM: {
                double io = iout;
                double vf = vout + diodeVoltage;
                // At the default inputs: Ls = 7.778e-5/6.727² ≈ 1.719 µH and
                // √(2·200e3·5.5·2·1.719e-6) ≈ 2.75, so k2 = 2.75/5.5 − 2 = −1.5. That gives Cout =
                // 2.25·2/(200e3·4·0.05) ≈ 112.5 µF. k2 is squared, so its sign does not matter.
                double k2 = Math.sqrt(operatingFrequency * 2 * vf * io * computeSecondaryInductance()) / vf - 2;
                outputCapacitance = k2 * k2 * io / (operatingFrequency * 4 * outputRippleLimit);
                break;
            }

            default:
                // Outside DCM, Cout supplies iout for one on time within the allowed output
                // ripple: Cout = iout·ton/ΔVout.
                outputCapacitance = iout * h1 / outputRippleLimit;
                break;
        }
        // Must follow the Cout sizing, since the reactance is computed from outputCapacitance.
        outputCapReactance = computeCoutReactance();
    }

    /**
     * Computes one operating point at input vin and load io: the on, diode and idle times, then
     * primary, secondary and capacitor currents, diode loss and input power. All results go to the
     * shared per-point fields; nothing is returned.
     */
    private void computeSegments(double vin, double io) {
        double segmentCurrent = averageInputCurrent(vin, io);
        boolean continuous;
        double frequency;
        double tmA, tmB, tmC; // switch on time, diode conduction time, idle time
        switch (mode) {
            case TM: {
                double duty = computeDutyRatio(vin);
                // From Iin = vin·D²/(2·f·Lm), the average input current of a triangle that starts
                // at zero, solved for f; each TM point therefore runs at its own frequency.
                frequency = vin * duty * duty / (2.0 * segmentCurrent * magnetizingInductance);
                tmA = duty / frequency;
                tmB = 1.0 / frequency - tmA;
                continuous = false;
                tmC = 0.0;
                break;
            }

            default: {
                frequency = switchFrequency;
                double vf = (diodeVoltage + vout) * turnsRatio;
                // Volt-second balance gives D = vf·n/(vf·n + vin); with the defaults at vinMax
                // this is 37/94 = 0.394.
                double duty = vf / (vf + vin);
                double lm = magnetizingInductance;
                double ratio = segmentCurrent / duty;
                // The continuous test compares the ripple vin·D/(f·Lm) with twice the mean on-time
                // current, which is the same as asking whether the valley stays above zero. At
                // vinMax with defaults, DCM's Lm of 77.8 µH gives 1.44 A against 0.98 A (DCM), and
                // CCM's 572 µH gives 0.196 A against 0.98 A (continuous).
                continuous = vin * duty / (frequency * lm) < ratio + ratio;
                if (continuous) {
                    tmA = duty / frequency;
                    tmB = 1.0 / frequency - tmA;
                    tmC = 0.0;
                    break;
                }
                // DCM on time from energy per cycle: 2·io·Lm·(vout + vd)/(f·vin²) under the root.
                // With the defaults at vinMax this gives √(2.63e-12) ≈ 1.62 µs.
                tmA = Math.sqrt(2.0 * io * lm * (vout + diodeVoltage) / (frequency * vin * vin));
                // tmA/duty − tmA equals tmA·vin/(vf·n), the reset time from volt-second balance.
                // This gives 2.50 µs, leaving an idle time of 5 − 1.62 − 2.50 = 0.88 µs.
                tmB = tmA / duty - tmA;
                tmC = 1.0 / frequency - tmA - tmB;
                break;
            }
        }
        // Times scaled by frequency give fractions of one period, which weight the RMS and average
        // results below.
        double onFraction = tmA * frequency;
        double diodeFraction = tmB * frequency;
        double idleFraction = tmC * frequency;
        double primaryValley, primaryPeak, primaryRms, primaryAvg;
        double secondaryValley, secondaryPeak, secondaryRms, secondaryAvg;
        if (continuous) {
            // CCM ripple is centred on the mean on-time current segmentCurrent/onFraction. With
            // CCM defaults at vinMax this gives a delta of 0.196 A, a valley of 0.392 A and a peak
            // of 0.588 A.
            double delta = vin * tmA / magnetizingInductance;
            primaryValley = segmentCurrent / onFraction - delta * 0.5;
            primaryPeak = delta + primaryValley;
            primaryRms = Math.sqrt(ConverterModel.meanSquareRamp(primaryValley, primaryPeak) * onFraction);
            double n = turnsRatio;
            secondaryValley = primaryValley * n;
            secondaryPeak = n * primaryPeak;
            secondaryRms = Math.sqrt(ConverterModel.meanSquareRamp(secondaryPeak, secondaryValley) * diodeFraction);
            primaryAvg = (primaryValley + primaryPeak) * 0.5 * onFraction;
            secondaryAvg = (secondaryValley + (secondaryPeak - secondaryValley) * 0.5) * diodeFraction;
        } else {
            // DCM peak: with the defaults at vinMax this is 57·1.62 µs/77.8 µH ≈ 1.19 A on the
            // primary and 8.0 A on the secondary. The secondary average 0.5·8.0·0.5 then equals
            // iout = 2 A.
            primaryPeak = vin * tmA / magnetizingInductance;
            primaryRms = Math.sqrt(ConverterModel.triangleMeanSquare(primaryPeak) * onFraction);
            secondaryPeak = primaryPeak * turnsRatio;
            secondaryRms = Math.sqrt(ConverterModel.triangleMeanSquare(secondaryPeak) * diodeFraction);
            primaryAvg = primaryPeak * 0.5 * onFraction;
            secondaryAvg = 0.5 * secondaryPeak * diodeFraction;
            secondaryValley = 0.0;
            primaryValley = 0.0;
        }
        // Capacitor currents: input capacitor during switch on, output capacitor during the whole period
        double inputCapEnd = segmentCurrent - primaryPeak;
        // With the diode off, Cout alone feeds the load, hence -io.
        double outputCapOff = -io;
        double outputCapStart = secondaryPeak - io;
        double outputCapEnd;
        double inputCapStart;
        double inputCapRms;
        double outputCapRms;
        if (continuous) {
            inputCapStart = segmentCurrent - primaryValley;
            inputCapRms = Math.sqrt(ConverterModel.meanSquareRamp(inputCapEnd, inputCapStart) * onFraction
                    + diodeFraction * segmentCurrent * segmentCurrent);
            outputCapEnd = secondaryValley - io;
            outputCapRms = Math.sqrt(onFraction * outputCapOff * outputCapOff
                    + diodeFraction * ConverterModel.meanSquareRamp(outputCapEnd, outputCapStart));
        } else {
            inputCapRms = Math.sqrt(ConverterModel.meanSquareRamp(inputCapEnd, segmentCurrent) * onFraction
                    + (diodeFraction + idleFraction) * segmentCurrent * segmentCurrent);
            outputCapRms = Math.sqrt((onFraction + idleFraction) * outputCapOff * outputCapOff
                    + diodeFraction * ConverterModel.meanSquareRamp(outputCapOff, outputCapStart));
            outputCapEnd = outputCapOff;
            inputCapStart = segmentCurrent;
        }
        // Diode loss is forward drop times average diode current, for example 0.5·2 = 1 W, making
        // inputPower 5·2 + 1 = 11 W.
        diodeLoss = diodeVoltage * secondaryAvg;
        inputPower = vout * io + diodeLoss;
        segmentRatioA = tmA;
        segmentRatioB = tmB;
        segmentRatioC = tmC;
        sweepPointA = inputCapStart;
        sweepPointB = inputCapEnd;
        sweepPointC = segmentCurrent;
        outputRippleTerm = inputCapRms;
        primaryBoundA = primaryValley;
        primaryBoundB = primaryPeak;
        primaryRmsValue = primaryRms;
        primaryPeakValue = primaryAvg;
        secondaryBoundA = secondaryValley;
        secondaryBoundB = secondaryPeak;
        secondaryRmsValue = secondaryRms;
        secondaryPeakValue = secondaryAvg;
        diodeBoundA = outputCapOff;
        diodeBoundC = outputCapStart;
        diodeBoundB = outputCapEnd;
        diodeRmsValue = outputCapRms;
        inputDutyRange = primaryPeak - primaryValley;
        // The ripple as a percent of the mean (peak + valley)/2. That is 40 % at CCM defaults at
        // vinMax (0.196·200/0.98), and 200 % in DCM where the valley is 0.
        dutyPercent = inputDutyRange * 200.0 / (primaryPeak + primaryValley);
        boundaryDelta = secondaryPeak - secondaryValley;
        // The frequency of this point; calculateDesign copies it into operatingFrequency or
        // auxFrequency.
        boundaryDuty = frequency;
    }

    /**
     * Takes the lower of a twelfth of operatingFrequency and a sixth of the given RHP zero. With
     * CCM defaults, a 17.3 kHz zero and 200 kHz switching give min(16.7 kHz, 2.89 kHz) = 2.89 kHz.
     */
    private double clampCrossover(double crossoverFrequency) {
        return Math.min(operatingFrequency / 12, crossoverFrequency / 6);
    }

    /**
     * Balances input power against output power including the diode drop; for example (5 +
     * 0.5)·2/37 = 0.297 A at vinMin.
     */
    private double averageInputCurrent(double vin, double io) {
        return (vout + diodeVoltage) * io / vin;
    }

    /**
     * Reactance of Cin at operatingFrequency; getPrimaryItems shows it as the Cin ESR.
     */
    private double computeCinReactance() {
        return 1 / (operatingFrequency * 6.283185307179586 * inputCapacitance);
    }

    /**
     * Builds the static schematic of parts, grounds, wires and junctions. The part names Q1, D1,
     * Cin, Cout, ESRcout and L1 are the keys that findNode answers.
     */
    static ArrayList buildComponentList() {
        var schItems = new ArrayList();
        schItems.add(new Component(250, 125, SchematicElement.NMOS, "Q1", 35, 25, 35, 0));
        schItems.add(new Component(475, 300, SchematicElement.DIODE, "D1", -30, 5, 10, 25, 2,
                new Component.ComponentLabel[]{
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICVfrw), 40, 5),
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICPwrDissipation), 12, -35, 2)})
        );
        schItems.add(new Component(50, 275, SchematicElement.CAPACITOR_VERTICAL, "Cin", -40, 0, 10, 0,
                new Component.ComponentLabel[]{
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10, -40),
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICEsr), 10, -60)
                }));
        schItems.add(new Component(625, 275, SchematicElement.CAPACITOR_VERTICAL, "Cout", -50, 0, 10, 0,
                new Component.ComponentLabel[]{
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10, -40),
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICEsr), 10, -60)}));
        schItems.add(new Component(625, 200, SchematicElement.RESISTOR_VERTICAL, "ESRcout", 20, -20, 20, -40));
        schItems.add(new Component(300, 300, SchematicElement.TRANSFORMER, "L1", 12, 10, -10, -25, 1,
                new Component.ComponentLabel[]{
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICIrmsWp), -15, -50, 1),
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICIpeakWp), -15, -70, 1)}));
        schItems.add(new Component(50, 225, SchematicElement.GROUND));
        schItems.add(new Component(275, 100, SchematicElement.GROUND));
        schItems.add(new Component(625, 125, SchematicElement.GROUND));
        schItems.add(new Polyline(new float[]{0f, 275}, new float[]{300f, 300}));
        schItems.add(new Polyline(new float[]{375f, 450}, new float[]{300f, 300}));
        schItems.add(new Polyline(new float[]{525f, 725}, new float[]{300f, 300}));
        schItems.add(new Polyline(new float[]{375f, 600, 600, 625}, new float[]{200f, 200, 125, 125}));
        schItems.add(new Junction(50, 300));
        schItems.add(new Junction(625, 125));
        schItems.add(new Junction(625, 300));
        return schItems;
    }

    /**
     * Called by calculateDesign after Cout is sized. outputCapReactance keeps the result, so it
     * does not follow later changes to operatingFrequency.
     */
    private double computeCoutReactance() {
        return 1 / (operatingFrequency * 6.283185307179586 * outputCapacitance);
    }

    /**
     * Current-mode control-to-output response for the continuous modes at vinMin, built from
     * small-signal gains gainA to gainF. The response is (1 + jω/esrZero)·(numRe0 − ω²·numRe2 +
     * jω·numIm1) divided by (denRe0 − ω²·denRe2) + j(ω·denIm1 − ω³·denIm3).
     */
    private Complex[] fillCcmCurrentModeResponse(double[] frequencies, Complex[] response, Settings context) {
        double frequency = operatingFrequency;
        double vin = vinMin;
        double senseRamp = vin / (magnetizingInductance * context.maxValue);
        double duty = computeDutyRatio(vin);
        double capacitance = outputCapacitance;
        double esrTimeConstant = outputCapReactance * capacitance;
        double n = turnsRatio;
        double esrZero = 1.0 / esrTimeConstant;
        double vo = vout;
        double io = iout;
        // Load resistance and Cout reflected to the primary through n².
        double loadResistance = n * n * vo / io;
        double reflectedCapacitance = capacitance / (n * n);
        double senseGain = context.maxValue / n;
        double offDuty = 1.0 - duty;
        double stressVoltage = vin + vo * n + diodeVoltage;
        // The sampling term 1/(Lm·π²·f²) is evaluated at operatingFrequency, the frequency stored
        // for vinMin.
        double samplingCapacitance = 1.0 / (magnetizingInductance * Math.PI * Math.PI * frequency * frequency);
        // Combines the compensation ramp term from computeLoadRatio relative to the sensed
        // inductor slope senseRamp with 0.5 − D.
        double rampFactor = computeLoadRatio(context) * offDuty / senseRamp + 0.5 - duty;
        double lm = magnetizingInductance;
        double gainA = rampFactor / (frequency * lm);
        double gainB = io / (offDuty * n) / stressVoltage;
        double gainC = gainA * duty;
        double gainD = gainB - gainC;
        double gainE = gainC - offDuty * duty / (frequency * 2.0 * lm);
        double gainF = (gainE - gainB) * duty;
        double dutySense = duty * senseGain;
        double numRe0 = dutySense - senseGain;
        double numIm1 = dutySense * gainA * lm + senseGain * gainD * lm;
        // getYValues rebuilds these same denominator coefficients to report the pole as
        // denRe0/(2π·denIm1), so a change here must be repeated there.
        double denRe0 = -gainF - gainA + gainE - gainD - 1.0 / loadResistance;
        double numRe2 = dutySense * samplingCapacitance * lm;
        double denIm1 = -reflectedCapacitance - samplingCapacitance - gainA * gainF * lm - gainA * lm / loadResistance
                - gainD * gainE * lm;
        double denRe2 = -gainA * reflectedCapacitance * lm - gainF * samplingCapacitance * lm
                - samplingCapacitance * lm / loadResistance;
        double denIm3 = -samplingCapacitance * reflectedCapacitance * lm;
        for (int i = 0; i < frequencies.length; i++) {
            double angularFreq = frequencies[i] * 6.283185307179586;
            double omegaSquared = angularFreq * angularFreq;
            var numerator = new Complex(1.0, angularFreq / esrZero);
            numerator = numerator.multiply(numRe0 - omegaSquared * numRe2, angularFreq * numIm1);
            numerator = numerator.divide(denRe0 - omegaSquared * denRe2,
                    angularFreq * denIm1 - angularFreq * omegaSquared * denIm3);
            response[i] = numerator;
        }
        return response;
    }

    /**
     * Current-mode response in DCM: DC gain over the load pole omegaRef and a second pole near the
     * switching frequency, with the ESR zero and an RHP zero.
     */
    private Complex[] fillDcmCurrentModeResponse(double[] frequencies, Complex[] response, Settings context) {
        double vin = vinMin;
        double duty = computeDutyRatio(vin);
        double de = vout + diodeVoltage;
        double fz = 1 / (outputCapacitance * outputCapReactance);
        double lm = magnetizingInductance;
        double res = vin / (context.maxValue * lm);
        double gain = Math.sqrt(operatingFrequency * de / ((lm + lm) * iout)) * vin / (res + computeLoadRatio(context));
        double omegaRef = iout * 2 / (outputCapacitance * de);
        double n = turnsRatio;
        // m depends only on duty and the voltage ratio; getYValues reuses it as fp to report the
        // second pole in Hz as f·m²/π.
        double m = 1 / (duty * (vin / (de * n) + 1));
        double secondPole = operatingFrequency * 2 * m * m;
        // The leading minus makes the factor 1 + jω/rhpZero place its zero in the right half
        // plane.
        double rhpZero = -(n * vin / (iout * (de * n / vin + 1) * lm));
        for (var i = 0; i < frequencies.length; i++) {
            double angularFreq = frequencies[i] * 6.283185307179586;
            var numerator = new Complex(gain, gain * angularFreq / fz);
            numerator = numerator.multiply(1, angularFreq / rhpZero);
            numerator = numerator.divide(1, angularFreq / omegaRef);
            numerator = numerator.divide(1, angularFreq / secondPole);
            response[i] = numerator;
        }
        return response;
    }

    /**
     * Duty at input vin. CCM and BM use volt-second balance, vf·n/(vin + vf·n), which is 0.5 at
     * vinMin with the defaults. DCM uses √(2·vf·iout·Lm·f)/vin, which gives 18.5/37 = 0.5 at
     * vinMin and 0.325 at vinMax.
     */
    private double computeDutyRatio(double vin) {
        double numerator;
        switch (mode) {
            case BM:
            case CCM:
                numerator = (diodeVoltage + vout) * turnsRatio;
                vin += numerator;
                break;

            case TM:
                // TM has a separate closed form that depends only on the voltages and turns ratio,
                // not on Lm or frequency.
                return 1.0 / (Math.sqrt(8.0) * vin / (turnsRatio * Math.PI * vout) + 1.0);

            default: {
                double vf = diodeVoltage + vout;
                // The DCM duty reads operatingFrequency, so it gives a meaningful value only after
                // calculateDesign has stored the vinMin frequency.
                numerator = Math.sqrt((vf + vf) * iout * magnetizingInductance * operatingFrequency);
                break;
            }
        }
        return numerator / vin;
    }

    /**
     * Scales context.minValue by vout·n/(Lm·context.maxValue). getTitle shows the result as a
     * voltage, and the current-mode formulas use it in their ramp and gain terms.
     */
    private double computeLoadRatio(Settings context) {
        return context.minValue * vout * turnsRatio / (magnetizingInductance * context.maxValue);
    }

    /**
     * Diode reverse stress at vinMax: vf plus the reflected input, for example 5.5 + 57/6.727 =
     * 13.97 V.
     */
    private double computeReverseVoltage() {
        return diodeVoltage + vout + vinMax / turnsRatio;
    }

    /**
     * Switch stress at vinMax, for example 57 + 5.5·6.727 = 94 V.
     */
    private double computeMaxVoltage() {
        return vinMax + (vout + diodeVoltage) * turnsRatio;
    }

    /**
     * Returns the lowest RHP zero in Hz, at vinMin. DCM gives about 127 kHz with the defaults, and
     * CCM about 17.3 kHz using its 572 µH.
     */
    private double computeRhpZero() {
        double vin = vinMin;
        switch (mode) {
            case DCM: {
                double vo = vout + diodeVoltage;
                double n = turnsRatio;
                return n * vin / (iout * 6.283185307179586 * (vo * n / vin + 1.0) * magnetizingInductance);
            }

            default:
                return vin * (1.0 - computeDutyRatio(vin)) * turnsRatio
                        / (magnetizingInductance * 6.283185307179586 * iout);
        }
    }

    /**
     * Load resistance at which a CCM design falls to the DCM boundary at vinMax. With CCM
     * defaults, 2·572 µH·200 kHz·5·0.245²/5.5 ≈ 12.5 Ω, which getSecondaryItems shows with 5/12.5
     * = 0.4 A.
     */
    private double computeMinLoad() {
        double n = turnsRatio;
        double vo = diodeVoltage + vout;
        double vin = vinMax;
        double res = (vo * n + vin) / (n * vin);
        double lm = magnetizingInductance;
        return (lm + lm) * switchFrequency * vout * res * res / vo;
    }

    private double computeOutputPower() {
        return vout * iout;
    }

    /**
     * Lm referred to the secondary through the square of the turns ratio.
     */
    private double computeSecondaryInductance() {
        return magnetizingInductance / (turnsRatio * turnsRatio);
    }

    /**
     * Returns time points in seconds despite the name; three periods of on, diode and idle edges
     * give 21 entries. The entries match the layout of each waveform array.
     */
    private double[] buildSweepFrequencies() {
        // Time points around every edge of three switching periods
        double onTime = segmentRatioA;
        double diodeTime = segmentRatioB;
        double idleTime = segmentRatioC;
        // Each edge is sampled 1 ns before and after, so a plot draws the step as nearly vertical.
        // At DCM defaults at vinMax, samples fall around 1.62, 4.12, 5 and 6.62 µs, up to 16.62
        // µs.
        final double additive = 1E-9;

        double tm1 = onTime + diodeTime;
        double tm2 = idleTime + tm1;
        double tm3 = tm2 + tm2;
        double t1 = tm2 + onTime;
        double t2 = t1 + diodeTime;
        double t3 = tm3 + onTime;
        double t4 = t3 + diodeTime;
        double t5 = tm3 + tm2;

        return new double[]{
                0.0,
                additive,
                onTime - additive,
                onTime + additive,
                tm1 - additive,
                tm1 + additive,
                tm2 - additive,
                tm2 + additive,
                t1 - additive,
                t1 + additive,
                t2 - additive,
                t2 + additive,
                tm3 - additive,
                tm3 + additive,
                t3 - additive,
                t3 + additive,
                t4 - additive,
                t4 + additive,
                t5 - additive,
                t5 + additive,
                t5 + onTime - additive
        };
    }

    /**
     * Formats the duty and period against switchFrequency, not the point's own frequency, together
     * with the three segment times of the last computed point.
     */
    private String describeSwitchTiming() {
        return TheApp.formatString(R.string.WavDCOnOffZeroPeriod5,
                UnitFormatter.formatPercent(segmentRatioA * switchFrequency * 100),
                UnitFormatter.formatSeconds(segmentRatioA),
                UnitFormatter.formatSeconds(segmentRatioB),
                UnitFormatter.formatSeconds(segmentRatioC),
                UnitFormatter.formatSeconds(1d / switchFrequency)
        );
    }

    /**
     * context.active picks the voltage-mode model, and otherwise the current-mode model; BM and TM
     * share the CCM formulas.
     */
    @Override
    public final Complex[] computeResponse(Settings context, double[] frequencies, Complex[] response) {
        switch (mode) {
            case BM:
            case CCM:
            case TM:
                if (context.active)
                    return fillCcmVoltageResponse(frequencies, response, context);
                else
                    return fillCcmCurrentModeResponse(frequencies, response, context);
            case DCM:
                if (context.active)
                    return fillDcmVoltageResponse(frequencies, response, context);
                else
                    return fillDcmCurrentModeResponse(frequencies, response, context);
            // Fills a flat 1 + 0j response for each frequency.
            default:
                for (var i = 0; i < frequencies.length; i++) {
                    response[i] = new Complex(1, 0);
                }
        }

        return response;
    }

    /**
     * The names pair with the values from getYValues: one pole in voltage mode, and in current
     * mode two for DCM and one otherwise.
     */
    @Override
    public final String[] getNames(Settings context) {
        String[] names;
        switch (mode) {
            case DCM:
                if (context.active)
                    names = new String[]{"Fp"};
                else
                    names = new String[]{"Fp1", "Fp2"};
                break;
            default:
                if (context.active)
                    names = new String[]{"Fdp"};
                else
                    names = new String[]{"Fp"};
                break;
        }
        return names;
    }

    @Override
    public final double getGain() {
        return (iout);
    }

    /**
     * Returns the details for one schematic name, or null for names not listed. "Vu" and "Zc" both
     * report crossoverFrequency.
     */
    @Override
    public final ComponentValue findNode(String name, boolean extended) {
        ComponentValue result = null;
        switch (name) {
            case "Q1":
                String s = TheApp.getStringById(R.string.LblFETn);
                result = new ComponentValue(this, name, -48, s)
                        .addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(computeMaxVoltage()))
                        .addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(mosfetRmsCurrent))
                        .addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(mosfetPeakCurrent))
                        .addRow(TheApp.getStringById(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmps(mosfetRippleCurrent));
                break;
            case "D1":
                result = new ComponentValue(this, name, -11, diodeVoltage, diodeVoltage);
                break;
            case "L1":
                int prefixId = 0;
                double value, value2;
                switch (mode) {
                    case DCM:
                        prefixId = 9;
                        break;
                    case BM:
                    case TM:
                        prefixId = 7;
                        break;
                    case CCM:
                        prefixId = 8;
                        break;
                }
                value = primaryInductance;
                value2 = magnetizingInductance;
                result = new ComponentValue(this, name, prefixId, value, value2);
                break;
            // prefixId reuses the variable declared in the "L1" case; Java switch cases share one
            // scope.
            case "TR":
                prefixId = -40;
                value = primaryTurns;
                value2 = turnsRatio;
                result = new ComponentValue(this, name, prefixId, value, value2);
                break;
            case "Cin":
                prefixId = 5;
                value = inputCapacitance;
                value2 = inputCapacitance;
                result = new ComponentValue(this, name, prefixId, value, value2);
                break;
            case "Cout":
                prefixId = 5;
                value = outputCapacitance;
                value2 = outputCapacitance;
                result = new ComponentValue(this, name, prefixId, value, value2);
                break;
            case "ESRcout":
                prefixId = 1;
                value = outputCapReactance;
                value2 = outputCapReactance;
                result = new ComponentValue(this, name, prefixId, value, value2);
                break;
            case "Ri":
                prefixId = -11;
                value = inputRippleLimit;
                value2 = inputRippleLimit;
                result = new ComponentValue(this, name, prefixId, value, value2);
                break;
            case "Ro":
                prefixId = -11;
                value = outputRippleLimit;
                value2 = outputRippleLimit;
                result = new ComponentValue(this, name, prefixId, value, value2);
                break;
            case "Vu":
            case "Zc":
                s = TheApp.getStringById(R.string.PwrLblFc);
                prefixId = -18;
                value = crossoverFrequency;
                value2 = crossoverFrequency;
                result = new ComponentValue(this, name, s, prefixId, value, value2);
                break;
        }
        return result;
    }

    @Override
    public final ArrayList getPrimaryItems(boolean extended) {
        var items = new ArrayList();
        var component = "Q1";
        int prefixId = 46;
        var vMos = computeMaxVoltage();
        // A compact summary: maximum voltage, worst RMS current and worst peak current, separated
        // by slashes.
        var value = UnitFormatter.formatVolts(vMos)
                + "/" + UnitFormatter.formatAmps(mosfetRmsCurrent)
                + "/" + UnitFormatter.formatAmps(mosfetPeakCurrent);
        items.add(new ComponentValue(this, component, prefixId, value)
                .addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(vMos))
                .addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(mosfetRmsCurrent))
                .addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(mosfetPeakCurrent))
                .addRow(TheApp.getStringById(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmps(mosfetRippleCurrent))
        );
        component = "D1";
        prefixId = 43;
        var dMax = computeReverseVoltage();
        value = UnitFormatter.formatVolts(dMax)
                + "/" + UnitFormatter.formatAmps(diodeAvgCurrent)
                + "/" + UnitFormatter.formatAmps(diodePeakCurrent);
        items.add(new ComponentValue(this, component, prefixId, value)
                .addRow(TheApp.getStringById(R.string.ICVfrw), UnitFormatter.formatVolts(diodeVoltage))
                .addRow(TheApp.getStringById(R.string.ICVrev), UnitFormatter.formatVolts(dMax))
                .addRow(TheApp.getStringById(R.string.ICIavg), UnitFormatter.formatAmps(diodeAvgCurrent))
                .addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(diodeRmsCurrent))
                .addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(diodePeakCurrent))
                .addRow(TheApp.getStringById(R.string.ICPwrDissipation), UnitFormatter.formatWatts(diodePower)));
        component = "Cin";
        prefixId = 5;
        items.add(new ComponentValue(this, component, prefixId, inputCapacitance, inputCapacitance)
                .addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(vinMax + inputRippleLimit * 0.5))
                .addRow(TheApp.getStringById(R.string.ICRippleCurrent), UnitFormatter.formatAmps(inputCapRippleCurrent))
                .addRow(TheApp.getStringById(R.string.ICEsr), UnitFormatter.formatResistance(computeCinReactance()))
        );
        component = "Cout";
        prefixId = 5;
        items.add(new ComponentValue(this, component, prefixId, outputCapacitance, outputCapacitance)
                .addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(vout + outputRippleLimit * 0.5))
                .addRow(TheApp.getStringById(R.string.ICRippleCurrent), UnitFormatter.formatAmps(outputCapRippleCurrent))
                .addRow(TheApp.getStringById(R.string.ICEsr), UnitFormatter.formatResistance(outputCapReactance))
        );
        component = "L1";
        prefixId = 0;
        switch (mode) {
            case DCM:
                prefixId = 9;
                break;
            case BM:
            case TM:
                prefixId = 7;
                break;
            case CCM:
                prefixId = 8;
                break;
        }
        // The row labelled ICLwp repeats magnetizingInductance, and the row labelled ICLws shows
        // the reflected secondary value.
        items.add(new ComponentValue(this, component, prefixId, primaryInductance, magnetizingInductance)
                .addRow(TheApp.getStringById(R.string.ICLratios),
                        UnitFormatter.formatNumber(turnsRatio) + ":1")
                .addRow(TheApp.getStringById(R.string.ICLwp), UnitFormatter.formatHenrysCompact(magnetizingInductance))
                .addRow(TheApp.getStringById(R.string.ICIrmsWp), UnitFormatter.formatAmps(mosfetRmsCurrent))
                .addRow(TheApp.getStringById(R.string.ICIpeakWp), UnitFormatter.formatAmps(mosfetPeakCurrent))
                .addRow(TheApp.getStringById(R.string.ICLws), UnitFormatter.formatHenrysCompact(computeSecondaryInductance()))
                .addRow(TheApp.getStringById(R.string.ICIrmsWs), UnitFormatter.formatAmps(diodeRmsCurrent))
                .addRow(TheApp.getStringById(R.string.ICIpeakWs), UnitFormatter.formatAmps(diodePeakCurrent))
        );
        component = "TR";
        prefixId = -49;
        value = TheApp.formatString(R.string.PwrConvSchInTurnRatio1, UnitFormatter.formatNumber(turnsRatio));
        items.add(new ComponentValue(this, component, prefixId, value));
        component = "Vi";
        prefixId = -49;
        value = UnitFormatter.formatVolts(vinMin) + "…" + UnitFormatter.formatVolts(vinMax);
        items.add(new ComponentValue(this, component, prefixId, value));
        component = "Ii";
        prefixId = -49;
        // Input current at each end is input power divided by that voltage; with DCM defaults this
        // is 11/37 = 0.297 A and 11/57 = 0.193 A.
        value = UnitFormatter.formatAmps(inputPowerAtVinMin / vinMin)
                + "…" + UnitFormatter.formatAmps(inputPowerAtVinMax / vinMax);
        items.add(new ComponentValue(this, component, prefixId, value));
        component = "Pi";
        prefixId = -49;
        value = UnitFormatter.formatWatts(inputPowerAtVinMin)
                + "…" + UnitFormatter.formatWatts(inputPowerAtVinMax);
        items.add(new ComponentValue(this, component, prefixId, value));
        component = "Ri";
        prefixId = -49;
        value = TheApp.formatString(R.string.PwrConvSchInVripple1,
                UnitFormatter.formatVolts(inputRippleLimit));
        items.add(new ComponentValue(this, component, prefixId, value));
        component = "Vo";
        prefixId = -49;
        value = UnitFormatter.formatVolts(vout);
        items.add(new ComponentValue(this, component, prefixId, value));
        component = "Io";
        prefixId = -49;
        value = UnitFormatter.formatAmps(iout);
        items.add(new ComponentValue(this, component, prefixId, value));
        component = "Po";
        prefixId = -49;
        value = UnitFormatter.formatWatts(computeOutputPower());
        items.add(new ComponentValue(this, component, prefixId, value));
        component = "Ro";
        prefixId = -49;
        value = TheApp.formatString(R.string.PwrConvSchInVripple1,
                UnitFormatter.formatVolts(outputRippleLimit));
        items.add(new ComponentValue(this, component, prefixId, value));
        component = "Zc";
        prefixId = -49;
        var freq = crossoverFrequency;
        value = UnitFormatter.formatHertz(freq);
        // Impedance of Cout with its series resistance at the crossover frequency, computed by
        // ConverterModel.impedanceMagnitude, shown with that frequency.
        var valueZc = String.format("%s @ %s", UnitFormatter.formatOhms(ConverterModel.impedanceMagnitude(freq, outputCapacitance, outputCapReactance)), value);
        items.add(new ComponentValue(this, component, prefixId, valueZc));
        component = "Vu";
        prefixId = -49;
        // The voltage dip for an iout step comes from ConverterModel.capacitorRmsCurrent with the
        // same crossover frequency and output capacitor values.
        double undershoot = ConverterModel.capacitorRmsCurrent(freq, iout, outputCapacitance, outputCapReactance);
        var valueVu = TheApp.formatString(R.string.PwrConvSchVu3,
                UnitFormatter.formatVolts(undershoot), UnitFormatter.formatAmps(iout), value);
        items.add(new ComponentValue(this, component, prefixId, valueVu));
        switch (mode) {
            case BM:
            case CCM:
            case DCM:
                component = "Fsw";
                prefixId = -49;
                value = TheApp.formatString(R.string.PwrConvSchF1,
                        UnitFormatter.formatHertz(switchFrequency));
                items.add(new ComponentValue(this, component, prefixId, value));
                component = "T";
                prefixId = -49;
                value = TheApp.formatString(R.string.PwrConvSchT1,
                        UnitFormatter.formatSeconds(1d / switchFrequency));
                items.add(new ComponentValue(this, component, prefixId, value));
                break;
            // In TM the frequency varies, so both ends are shown: operatingFrequency at vinMin and
            // auxFrequency at vinMax.
            case TM:
                component = "Fsw";
                prefixId = -49;
                value = TheApp.formatString(R.string.PwrConvSchF2,
                        UnitFormatter.formatHertz(operatingFrequency),
                        UnitFormatter.formatHertz(auxFrequency));
                items.add(new ComponentValue(this, component, prefixId, value));
                component = "T";
                prefixId = -49;
                value = TheApp.formatString(R.string.PwrConvSchT2,
                        UnitFormatter.formatSeconds(1d / operatingFrequency),
                        UnitFormatter.formatSeconds(1d / auxFrequency));
                items.add(new ComponentValue(this, component, prefixId, value));
                break;
        }
        component = "Dmin";
        prefixId = -49;
        // Duty falls as input rises, so the minimum is at vinMax. Its on and off times use
        // switchFrequency in every mode.
        double dutyMinV2 = computeDutyRatio(vinMax);
        value = TheApp.formatString(R.string.PwrConvSchDCmin3,
                UnitFormatter.formatPercent(dutyMinV2 * 100),
                UnitFormatter.formatSeconds(dutyMinV2 / switchFrequency),
                UnitFormatter.formatSeconds((1 - dutyMinV2) / switchFrequency));
        items.add(new ComponentValue(this, component, prefixId, value));
        component = "Dmax";
        prefixId = -49;
        double dutyMaxV2 = computeDutyRatio(vinMin);
        value = TheApp.formatString(R.string.PwrConvSchDCmax3,
                UnitFormatter.formatPercent(dutyMaxV2 * 100),
                UnitFormatter.formatSeconds(dutyMaxV2 / switchFrequency),
                UnitFormatter.formatSeconds((1 - dutyMaxV2) / switchFrequency));
        items.add(new ComponentValue(this, component, prefixId, value));
        component = "Ir1";
        prefixId = -49;
        // These fields hold peak-to-peak primary ripple and its percent of the mean at vinMin and
        // vinMax, despite the Rms in their names.
        value = TheApp.formatString(R.string.PwrConvSchW1Iripple4,
                UnitFormatter.formatAmps(primaryRmsLow),
                UnitFormatter.formatAmps(primaryRmsHigh),
                UnitFormatter.formatPercent(primaryRippleLow),
                UnitFormatter.formatPercent(primaryRippleHigh));
        items.add(new ComponentValue(this, component, prefixId, value));
        component = "Ir2";
        prefixId = -49;
        value = TheApp.formatString(R.string.PwrConvSchW2Iripple2,
                UnitFormatter.formatAmps(secondaryRmsLow),
                UnitFormatter.formatAmps(secondaryRmsHigh));
        items.add(new ComponentValue(this, component, prefixId, value));
        return items;
    }

    @Override
    public final float[][] getCurve() {
        float t1 = 0.7f;
        return new float[][]{
                new float[]{1f, 1},
                new float[]{1f, 1},
                new float[]{1f, t1},
                new float[]{1f, 1}};
    }

    /**
     * Lists the mode, the duty at vinMax and vinMin, and for CCM the minimum load, then adds the
     * lowest RHP zero frequency for every mode.
     */
    @Override
    public final ArrayList getSecondaryItems(boolean extended) {
        var items = new ArrayList();
        String type, value;
        double v;
        switch (mode) {
            case DCM:
                type = TheApp.getStringById(R.string.PwrConvMode);
                value = TheApp.getStringById(R.string.PwrConvDCM);
                items.add(new InfoRow(type, value));
                type = TheApp.getStringById(R.string.PwrConvDuty);
                value = TheApp.formatString(R.string.PwrConvDutyParam2, UnitFormatter.formatNumber(computeDutyRatio(vinMax)),
                        UnitFormatter.formatNumber(computeDutyRatio(vinMin)));
                items.add(new InfoRow(type, value));
                break;
            case BM:
                type = TheApp.getStringById(R.string.PwrConvMode);
                value = TheApp.getStringById(R.string.PwrConvBCM);
                items.add(new InfoRow(type, value));
                type = TheApp.getStringById(R.string.PwrConvDuty);
                value = TheApp.formatString(R.string.PwrConvDutyParam2, UnitFormatter.formatNumber(computeDutyRatio(vinMax)),
                        UnitFormatter.formatNumber(computeDutyRatio(vinMin)));
                items.add(new InfoRow(type, value));
                break;
            case CCM:
                type = TheApp.getStringById(R.string.PwrConvMode);
                value = TheApp.getStringById(R.string.PwrConvCCM);
                items.add(new InfoRow(type, value));
                type = TheApp.getStringById(R.string.PwrConvDuty);
                value = TheApp.formatString(R.string.PwrConvDutyParam2, UnitFormatter.formatNumber(computeDutyRatio(vinMax)),
                        UnitFormatter.formatNumber(computeDutyRatio(vinMin)));
                items.add(new InfoRow(type, value));
                v = computeMinLoad();
                type = TheApp.getStringById(R.string.PwrConvMinLoad);
                // The minimum load is shown as a resistance and as the matching current vout/R.
                value = UnitFormatter.formatResistance(v) + " / " + UnitFormatter.formatAmps(vout / v);
                items.add(new InfoRow(type, value));
                break;
            case TM:
                type = TheApp.getStringById(R.string.PwrConvMode);
                value = TheApp.getStringById(R.string.PwrConvTM);
                items.add(new InfoRow(type, value));
                type = TheApp.getStringById(R.string.PwrConvDuty);
                value = TheApp.formatString(R.string.PwrConvDutyParam2,
                        UnitFormatter.formatNumber(computeDutyRatio(vinMax)),
                        UnitFormatter.formatNumber(computeDutyRatio(vinMin)));
                items.add(new InfoRow(type, value));
                break;
        }
        v = computeRhpZero();
        type = TheApp.getStringById(R.string.PwrConvMinRHPZ);
        value = UnitFormatter.formatHertz(v);
        items.add(new InfoRow(type, value));
        return items;
    }

    @Override
    public final ArrayList getDisplayItems(boolean extended) {
        // The TextLabel names must match the ComponentValue names built in getPrimaryItems.
        var schItems = buildComponentList();
        ConverterModel.addSweepCurveC(schItems, 200, 350);
        ConverterModel.addSweepCurveD(schItems, 350, 350);
        ConverterModel.addSweepCurveC(schItems, 325, 75);
        schItems.add(new Polyline(SchematicElement.DASHED, new float[]{675f, 725}, new float[]{15f, 15}));
        schItems.add(new Polyline(SchematicElement.DASHED, new float[]{675f, 725}, new float[]{-10f, -10}));
        ConverterModel.addSweepCurveH(schItems, 600, -10);
        schItems.add(new Polyline(SchematicElement.FRAME,
                0.1f, new float[]{365f, 365, 545, 545, 365}, new float[]{215f, 255, 255, 215, 215}));
        schItems.add(new TextLabel("TR", 375, 225));
        schItems.add(new TextLabel("Vi", 0, 350));
        schItems.add(new TextLabel("Ii", 0, 330));
        schItems.add(new TextLabel("Pi", 0, 310));
        schItems.add(new TextLabel("Ri", 0, 150));
        schItems.add(new TextLabel("Vo", 625, 350));
        schItems.add(new TextLabel("Io", 625, 330));
        schItems.add(new TextLabel("Po", 625, 310));
        schItems.add(new TextLabel("Zc", 590, 175, 1));
        schItems.add(new TextLabel("Vu", 725, 50, 1));
        schItems.add(new TextLabel("Ro", 725, 25, 1));
        schItems.add(new TextLabel("Fsw", 0, 100));
        schItems.add(new TextLabel("T", 0, 75));
        schItems.add(new TextLabel("Dmin", 50, 25));
        schItems.add(new TextLabel("Dmax", 50, 0));
        schItems.add(new TextLabel("Ir1", 50, -25));
        schItems.add(new TextLabel("Ir2", 50, -50));
        return schItems;
    }

    @Override
    public final void computeTable(double[] t1, double[] t2, double[] t3) {
        // The turns ratio reaches the maximum duty at vinMin: 37·0.5/(5.5·0.5) = 6.727.
        turnsRatio = vinMin * dcmRatio / ((vout + diodeVoltage) * (1 - dcmRatio));
        // The primary turns value reported for "TR" is the turns ratio itself.
        primaryTurns = turnsRatio;
        if (mode == FlybackMode.CCM) {
            // The primary ripple is dImax of the primary current during the on time at vinMax:
            // Lm = Vin·D²/(fsw·dImax·Iin).
            double duty = computeDutyRatio(vinMax);
            // With CCM defaults this is 57·0.394²/(200 kHz·0.4·0.193 A) ≈ 572 µH.
            magnetizingInductance = vinMax * duty * duty / (switchFrequency * rippleRatio * averageInputCurrent(vinMax, iout));
        } else {
            // The current just falls to zero at vinMin and the chosen duty: Lm = Vin·D²/(2·Iin·fsw)
            // = 37·0.25/(2·0.297 A·200 kHz) = 77.78 µH. In DCM the duty depends on Lm, so the
            // maximum duty is used.
            double duty = mode == FlybackMode.DCM ? dcmRatio : computeDutyRatio(vinMin);
            magnetizingInductance = vinMin * duty * duty / (2 * averageInputCurrent(vinMin, iout) * switchFrequency);
        }
        primaryInductance = magnetizingInductance;
        calculateDesign();
        // In CCM computeRhpZero reads Lm and the vinMin duty, and clampCrossover reads
        // operatingFrequency, so both must follow calculateDesign.
        crossoverFrequency = clampCrossover(computeRhpZero());
    }

    @Override
    public final void computeResponse(double[] t1, double[] t2, double[] t3) {
    }

    @Override
    public final String[] getOptions() {
        // These are the component keys evaluate accepts, with the winding labels matched by
        // equals.
        return new String[]{"Q1", "D1", primaryWindingLabel, secondaryWindingLabel, "Cout", "Cin"};
    }

    /**
     * Reads the inputs and must run before any method that switches on mode, since mode starts as
     * null. Fsw is in kHz, dImax and DC in percent.
     */
    @Override
    public final void calculate(DataMap settings) throws AnalysisException {
// Parameters
        mode = (FlybackMode) settings.getObject("M");
        vinMin = settings.getDouble("Vinmin");
        vinMax = settings.getDouble("Vinmax");
        vout = settings.getDouble("Vout");
        iout = settings.getDouble("Iout");
        // Both percentages become fractions, so 40 becomes 0.4 and 50 becomes 0.5.
        rippleRatio = settings.getDouble("dImax") / 100;
        dcmRatio = settings.getDouble("DC") / 100;
        // Converted from kHz to Hz, so the default 200 becomes 200000.
        switchFrequency = settings.getDouble("Fsw") * 1e3;
        diodeVoltage = 0.5;
        // The ripple limits are 1 % of vinMin (0.37 V) and 1 % of vout (0.05 V).
        inputRippleLimit = vinMin * 0.01;
        outputRippleLimit = vout * 0.01;
    }

    @Override
    public final double getScore() {
        return vinMin;
    }

    @Override
    public final WaveformSummary evaluate(String component, double vmin, double io) {
        // Update shared working values used by waveform builders
        computeSegments(vmin, io);
        // Unknown names fall through to an empty WaveformSummary, not null.
        switch (component) {
            case "D1":
                return buildDiodeComponent(vmin);
            case "Q1":
                return buildMosfetComponent(vmin);
            case "Cin":
                return buildInputCapacitor(vmin);
            case "Cout":
                return buildOutputCapacitor();
            default:
                if (primaryWindingLabel.equals(component)) {
                    return buildPrimaryWinding(vmin);
                }
                if (secondaryWindingLabel.equals(component)) {
                    return buildSecondaryWinding(vmin);
                }
                return new WaveformSummary();
        }
    }

    /**
     * Builds the plot title from mode and context.active. The voltage-mode title includes
     * context.factor; the current-mode title includes context.maxValue, context.minValue as a
     * percent, and computeLoadRatio. BM shares the CCM label.
     */
    @Override
    public final String getTitle(Settings context) {
        String title;
        switch (mode) {
            case DCM:
                if (context.active) {
                    title = TheApp.formatString(R.string.PwrLblVMDescr4,
                            TheApp.getStringById(R.string.PwrLblDCM), UnitFormatter.formatVolts(vinMin), UnitFormatter.formatAmps(iout), UnitFormatter.formatVolts(context.factor));
                } else {
                    title = TheApp.formatString(R.string.PwrLblCMDescr6,
                            TheApp.getStringById(R.string.PwrLblDCM), UnitFormatter.formatVolts(vinMin), UnitFormatter.formatAmps(iout),
                            UnitFormatter.formatAmps(context.maxValue), UnitFormatter.formatPercent(context.minValue * 100), UnitFormatter.formatVolts(computeLoadRatio(context)));
                }
                return title;

            case BM:
            case CCM:
                if (context.active) {
                    title = TheApp.formatString(R.string.PwrLblVMDescr4,
                            TheApp.getStringById(R.string.PwrLblCCM), UnitFormatter.formatVolts(vinMin), UnitFormatter.formatAmps(iout), UnitFormatter.formatVolts(context.factor));
                } else {
                    title = TheApp.formatString(R.string.PwrLblCMDescr6,
                            TheApp.getStringById(R.string.PwrLblCCM), UnitFormatter.formatVolts(vinMin), UnitFormatter.formatAmps(iout),
                            UnitFormatter.formatAmps(context.maxValue), UnitFormatter.formatPercent(context.minValue * 100), UnitFormatter.formatVolts(computeLoadRatio(context)));
                }
                return title;

            case TM:
                if (context.active) {
                    title = TheApp.formatString(R.string.PwrLblVMDescr4,
                            TheApp.getStringById(R.string.PwrLblTM), UnitFormatter.formatVolts(vinMin), UnitFormatter.formatAmps(iout), UnitFormatter.formatVolts(context.factor));
                } else {
                    title = TheApp.formatString(R.string.PwrLblCMDescr6,
                            TheApp.getStringById(R.string.PwrLblTM), UnitFormatter.formatVolts(vinMin), UnitFormatter.formatAmps(iout),
                            UnitFormatter.formatAmps(context.maxValue), UnitFormatter.formatPercent(context.minValue * 100), UnitFormatter.formatVolts(computeLoadRatio(context)));
                }
                return title;

            default:
                return "";
        }
    }

    /**
     * Returns the ESR zero in Hz, 1/(2π·C·ESR), and the RHP zero in Hz, in the order of getUnits.
     */
    @Override
    public final double[] getXValues(Settings context) {
        double zEsr = 1 / (outputCapacitance * 6.283185307179586 * outputCapReactance);
        double fz = computeRhpZero();
        return new double[]{zEsr, fz};
    }

    @Override
    public final double[] getYValues(Settings context) {
        double vin = vinMin;
        double duty = computeDutyRatio(vin);
        double vo = vout + diodeVoltage;
        switch (mode) {
            case DCM: {
                // The DCM load pole in Hz, equal to omegaRef/2π from the DCM response methods.
                double fEsr = iout / (outputCapacitance * Math.PI * vo);
                if (context.active) {
                    return new double[]{fEsr};
                }
                double fp = 1 / (duty * (vin / (vo * turnsRatio) + 1));
                // The second current-mode pole in Hz, equal to secondPole/2π from
                // fillDcmCurrentModeResponse.
                return new double[]{fEsr, operatingFrequency * fp * fp / Math.PI};
            }

            default: {
                if (context.active) {
                    // Resonance of the reflected Lm with Cout, (1−D)·n/(2π·√(C·Lm)), matching the
                    // factX4 term of fillCcmVoltageResponse.
                    return new double[]{(1 - duty) * turnsRatio
                            / (Math.sqrt(outputCapacitance * magnetizingInductance) * 6.283185307179586)};
                }
                double frequency = operatingFrequency;
                double lm = magnetizingInductance;
                double senseRamp = vin / (context.maxValue * lm);
                double n = turnsRatio;
                double io = iout;
                double loadResistance = n * n * vo / io;
                double reflectedCapacitance = outputCapacitance / (n * n);
                double offDuty = 1.0 - duty;
                double stressVoltage = vin + vo * n + diodeVoltage;
                double rampFactor = computeLoadRatio(context) * offDuty / senseRamp + 0.5 - duty;
                double gainA = rampFactor / (frequency * lm);
                double gainB = io / (offDuty * n) / stressVoltage;
                double gainC = gainA * duty;
                double gainD = gainB - gainC;
                double gainE = gainC - offDuty * duty / (frequency * 2.0 * lm);
                double gainF = duty * (gainE - gainB);
                // The dominant current-mode pole: the constant denominator term over the
                // first-order term, divided by 2π to give Hz.
                return new double[]{(-gainF - gainA + gainE - gainD - 1.0 / loadResistance) / ((-reflectedCapacitance
                        - 1.0 / (lm * Math.PI * Math.PI * frequency * frequency) - gainF * gainA * lm
                        - gainA * lm / loadResistance - gainD * gainE * lm) * 6.283185307179586)};
            }
        }
    }

    @Override
    public final String[] getUnits(Settings context) {
        // Labels for the two values from getXValues, in the same order.
        return new String[]{"Fz.esr", "Frhpz"};
    }

    @Override
    public final double getLoad() {
        // Returns the maximum input voltage vinMax.
        return vinMax;
    }

    @Override
    public final double getPower() {
        return iout * 0.01;
    }
}
