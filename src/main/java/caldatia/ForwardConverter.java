/*
 * Sizes an active-clamp forward converter and reports its part stresses, its schematic and its
 * control-loop response. calculate copies the user inputs from a DataMap into fields, turning
 * kilohertz into hertz and percentages into fractions. computeTable then derives the turns ratio
 * and both inductances and calls computeDesign. computeDesign solves one operating point at the
 * highest and one at the lowest input with solveRipple, folds each into the worst-case fields
 * through updateMaxima, and sizes the clamp, input and output capacitors. The report methods read
 * what computeTable fills, so they are meaningful only after it. evaluate re-solves one operating
 * point into 21-sample piecewise waveforms for one part, and computeResponse, getXValues and
 * getYValues model the loop gain in voltage or current mode from the sized parts.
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
 * Every result lives in instance fields that later calls overwrite, so any method reads whatever
 * the latest calculate, computeTable or evaluate left behind.
 */
final class ForwardConverter extends CircuitComponent implements Analysis, Evaluator
{
    /**
     * Resolved once when the class loads. getOptions offers this exact string, and evaluate
     * matches the node name against it, so both places see the same text.
     */
    private static final String transformerPrimaryLabel =
            TheApp.getStringById(R.string.LblTrPr);
    /**
     * Plays the same role as the primary label, here for the secondary winding waveform.
     */
    private static final String transformerSecondaryLabel =
            TheApp.getStringById(R.string.LblTrSec);

    // region NestedTypes
    private enum Topology
    {
        /**
         * LowSide takes the clamp voltage as Vin/(1-D) in the stress formulas. The schematic is
         * drawn from buildDesignCurvesAlt, with a p-channel Q2.
         */
        LowSide(R.string.PwrConvInForwardACLo),
        /**
         * HiSide takes the clamp voltage as Vin*D/(1-D) and adds the input voltage to the switch
         * stress. The schematic is drawn from buildDesignCurves, with an n-channel Q2.
         */
        HiSide(R.string.PwrConvInForwardACHi);

        /**
         * Looked up once per constant when the enum initialises; toString returns it, so the
         * topology selector made in the converter constructor lists the localized text.
         */
        private final String label;

        Topology(int resourceId)
        {
            label = TheApp.getStringById(resourceId);
        }

        @Override
        public final String toString()
        {
            return label;
        }
    }
    // endregion

    // region Inputs and selected components
    private Topology topology;

    /**
     * Volts, read from "Vinmin". The turns ratio, the primary inductance, the input ripple target
     * and the loop models are all set at this lowest input.
     */
    private double inputVoltageMin;
    /**
     * Volts. The output inductor ripple, the clamp capacitor and both diode reverse ratings are
     * set at this highest input.
     */
    private double inputVoltageMax;
    private double outputVoltage;
    private double outputCurrent;
    /**
     * Hertz. calculate multiplies the kilohertz entry by 1000, so the default 250 becomes 250000.
     */
    private double switchFrequency;
    /**
     * This field and the next two are fractions, not percentages: calculate divides the dImag,
     * dImax and DC entries by 100, so the defaults become 0.05, 0.2 and 0.6.
     */
    private double magnetizingRippleRatio;
    private double inductorRippleRatio;
    private double dutyCycleLimit;
    /**
     * Fixed at 0.5 V by calculate. It serves as the forward drop of both rectifier diodes, as the
     * drop added to the switch voltages, and as the on-voltage of Q2.
     */
    private double diodeDrop;
    /**
     * Peak-to-peak targets that calculate sets to 1 % of Vinmin and Vout (0.36 V and 0.033 V with
     * the defaults). computeDesign divides by them to size Cin and Cout, so a zero value would
     * divide by zero.
     */
    private double inputRippleVoltage;
    private double outputRippleVoltage;
    /**
     * Hertz. computeTable sets it from maxRippleLimit, and the Zc, Vu and Fc readouts are all
     * taken at this frequency.
     */
    private double responseFrequency;

    // Each pair holds the nominal and the actual value of a component
    private double turnsRatioNominal;
    /**
     * Primary turns over secondary turns: every secondary voltage in the class is the primary
     * voltage divided by this value.
     */
    private double turnsRatio;
    private double primaryInductanceNominal;
    private double primaryInductance;
    private double inductanceNominal;
    private double inductance;
    private double clampCapacitanceNominal;
    private double clampCapacitance;

    /**
     * These have no nominal twins, since computeDesign computes them directly; findNode reports
     * the same number as both values.
     */
    private double inputCapacitance;
    private double outputCapacitance;
    private double outputEsr;
    // endregion

    // region Worst case over the input voltage range
    private double magnetizingPeakMax;
    private double magnetizingPercentMax;
    private double primaryRmsMax;
    private double inductorRmsMax;
    private double rippleAtMin;
    private double ripplePercentAtMin;
    private double rippleAtMax;
    private double ripplePercentAtMax;
    private double switch1RmsMax;
    private double switch1PeakMax;
    /**
     * The Q1 ripple at the operating point that set switch1PeakMax, not the largest ripple seen.
     * updateMaxima changes the two fields together.
     */
    private double switch1RippleAtMax;
    private double switchVoltageMax;
    private double diode1AverageMax;
    private double diode1RmsMax;
    private double secondaryPeakMax;
    private double diode2AverageMax;
    private double diode2RmsMax;
    private double diode2PeakMax;
    private double diode1LossMax;
    private double diode2LossMax;
    private double switch2RmsMax;
    private double switch2PeakMax;
    /**
     * Tied to the operating point with the largest clamp RMS current, not to the one that set
     * switch2PeakMax.
     */
    private double switch2RippleAtMax;
    /**
     * The largest clamp capacitor voltage, including its ripple peak. switchVoltageMax adds a
     * diode drop to it and, for HiSide, the input voltage as well.
     */
    private double clampVoltageMax;
    private double inputCapRmsMax;
    private double outputCapRmsMax;
    /**
     * Input power at each end of the range. It counts only the output power and the two diode
     * losses.
     */
    private double inputPowerAtMin;
    private double inputPowerAtMax;
    // endregion

    // region One operating point
    private double inputPower;
    private double diode1Loss;
    private double diode2Loss;
    /**
     * Seconds. solveRipple keeps onTime + resetTime + idleTime equal to one switching period, and
     * sets idleTime to exactly 0.0 in continuous conduction.
     */
    private double onTime;
    private double resetTime;
    private double idleTime;
    /**
     * The input capacitor current is the average input current minus the primary current. It is
     * therefore negative while Q1 conducts, and equals the average (cinCurrentOff) while Q1 is
     * off.
     */
    private double cinCurrentStart;
    private double cinCurrentEnd;
    private double cinCurrentOff;
    private double cinRms;
    private double switch1CurrentStart;
    private double switch1CurrentEnd;
    private double switch1Rms;
    private double switch1Average;
    private double inductorRms;
    private double inductorAverage;
    private double inductorRipple;
    private double primaryRms;
    private double secondaryCurrentStart;
    private double secondaryCurrentEnd;
    private double diode1Rms;
    private double diode1Average;
    private double diode2Rms;
    private double diode2Average;
    /**
     * Clamp branch current at three instants. It jumps to half the magnetizing peak at turn-off
     * (End), reaches Mid at the end of the reset time, and returns to minus half the peak (Start)
     * at the end of the period.
     */
    private double clampCurrentStart;
    private double clampCurrentEnd;
    private double clampCurrentMid;
    private double clampRms;
    private double magnetizingPeak;
    private double magnetizingPercent;
    /**
     * The output capacitor current is the secondary current minus the load current. In
     * discontinuous mode its Start is therefore minus the load.
     */
    private double coutCurrentStart;
    private double coutCurrentEnd;
    private double coutRms;
    // endregion

    // region Construction
    ForwardConverter(int index)
    {
        // The superclass receives the converter kind and the index passed in.
        super(
                ConverterTopology.ForwardActiveClampBasic,
                index);

        // One constant seeds both the field and the selector default, so a fresh converter and its
        // input form agree.
        Topology defaultTopology = topology = Topology.LowSide;

        // Every number starts at zero. The report methods read these fields, so anything shown
        // before calculate and computeTable run is built from zeros.
        inputVoltageMin = 0.0;
        inputVoltageMax = 0.0;
        outputVoltage = 0.0;
        outputCurrent = 0.0;
        switchFrequency = 0.0;
        magnetizingRippleRatio = 0.0;
        inductorRippleRatio = 0.0;
        dutyCycleLimit = 0.0;
        diodeDrop = 0.0;
        inputRippleVoltage = 0.0;
        outputRippleVoltage = 0.0;
        responseFrequency = 0.0;
        turnsRatioNominal = 0.0;
        turnsRatio = 0.0;
        primaryInductanceNominal = 0.0;
        primaryInductance = 0.0;
        inductanceNominal = 0.0;
        inductance = 0.0;
        clampCapacitanceNominal = 0.0;
        clampCapacitance = 0.0;
        inputCapacitance = 0.0;
        outputCapacitance = 0.0;
        outputEsr = 0.0;
        magnetizingPeakMax = 0.0;
        magnetizingPercentMax = 0.0;
        primaryRmsMax = 0.0;
        inductorRmsMax = 0.0;
        rippleAtMin = 0.0;
        ripplePercentAtMin = 0.0;
        rippleAtMax = 0.0;
        ripplePercentAtMax = 0.0;
        switch1RmsMax = 0.0;
        switch1PeakMax = 0.0;
        switch1RippleAtMax = 0.0;
        switchVoltageMax = 0.0;
        diode1AverageMax = 0.0;
        diode1RmsMax = 0.0;
        secondaryPeakMax = 0.0;
        diode2AverageMax = 0.0;
        diode2RmsMax = 0.0;
        diode2PeakMax = 0.0;
        diode1LossMax = 0.0;
        diode2LossMax = 0.0;
        switch2RmsMax = 0.0;
        switch2PeakMax = 0.0;
        switch2RippleAtMax = 0.0;
        clampVoltageMax = 0.0;
        inputCapRmsMax = 0.0;
        outputCapRmsMax = 0.0;
        inputPowerAtMin = 0.0;
        inputPowerAtMax = 0.0;

        // calculate reads each key put here back from the DataMap, so renaming a key means
        // changing both places.
        AbstractMap context = getContext();

        // The default texts "36", "72", "3.3", "10", "250", "60", "5" and "20" are the inputs
        // behind the worked numbers quoted throughout this class.
        context.put("Vinmin",
                new Message(3,
                        R.string.PwrInVinMin,
                        "36",
                        0.1,
                        10000.0));
        context.put("Vinmax",
                new Message(3,
                        R.string.PwrInVinMax,
                        "72",
                        0.1,
                        10000.0));
        context.put("Vout",
                new Message(3,
                        R.string.PwrInVout,
                        "3.3",
                        0.1,
                        10000.0));
        context.put("Iout",
                new Message(3,
                        R.string.PwrInIout,
                        "10",
                        0.001,
                        500.0));
        // Entered in kilohertz; calculate scales it by 1000.
        context.put("Fsw",
                new Message(3,
                        R.string.PwrConvInFswK,
                        "250",
                        10.0,
                        10000.0));
        // This entry and the two ripple entries below are percentages, which calculate divides by
        // 100.
        context.put("DC",
                new Message(3,
                        R.string.PwrConvInDCmax,
                        "60",
                        1.0,
                        75.0));
        context.put("dImag",
                new Message(3,
                        R.string.PwrConvInImag,
                        "5",
                        0.01,
                        50.0));
        context.put("dImax",
                new Message(3,
                        R.string.PwrConvInMaxDInd,
                        "20",
                        1.0,
                        200.0));

        // Offers every Topology constant, with LowSide preselected. calculate casts the chosen
        // object back to Topology, so this entry must hold enum values.
        context.put("ACT",
                new Message(5,
                        R.string.PwrConvInForwardACTopology,
                        defaultTopology,
                        Topology.values()));
    }
    // endregion

    // region Functions - Ideal transformer

    private double reflectedInputVoltage()
    {
        // The highest input voltage as seen on the secondary. getPrimaryItems reports it as the D2
        // reverse voltage: 72 / 5.684 = 12.67 V with the defaults.
        return inputVoltageMax / turnsRatio;
    }

    private double reflectedVoltageAtMax()
    {
        // Adds two diode drops to the highest input before reflecting it. getPrimaryItems uses the
        // result as the D1 reverse voltage: (72 + 1) / 5.684 = 12.84 V.
        return (inputVoltageMax + diodeDrop + diodeDrop) / turnsRatio;
    }

    private double reflectedInductance()
    {
        // The primary inductance seen from the secondary, divided by the turns ratio squared. With
        // the defaults: 982.2 µH / 32.31 = 30.4 µH, shown as the secondary inductance of T1.
        return primaryInductance / (turnsRatio * turnsRatio);
    }

    // Load resistance at the boundary of continuous conduction
    private double criticalLoadResistance()
    {
        // Worked with the defaults: 250 kHz * 2 * 3.3 * 5.32 µH * 72 = 632, divided by 3.8 * (72 -
        // 3.8 * 5.684) = 191.5, gives 3.30 Ω. getSecondaryItems then shows 3.3 V / 3.30 Ω = 1.0 A,
        // which is half the 2 A full-load ripple. The denominator is zero when the duty at the
        // highest input reaches 1.
        return switchFrequency * 2.0 * outputVoltage * inductance * inputVoltageMax /
                ((outputVoltage + diodeDrop) * (inputVoltageMax - (outputVoltage + diodeDrop) * turnsRatio));
    }

    private double outputPower()
    {
        return outputVoltage * outputCurrent;
    }

    private double dutyCycleAt(double inputVoltage)
    {
        // Computes n(Vout + Vd) / Vin with no limit to 0..1: 5.684 * 3.8 / 36 = 0.60, and 0.30 at
        // 72 V. Callers divide by 1 - duty, which is zero when the input equals n(Vout + Vd).
        return turnsRatio * (outputVoltage + diodeDrop) / inputVoltage;
    }

    // Time points of three switching periods and the on-time of a fourth
    private double[] sweepPoints()
    {
        // The waveform builders pair their 21 values with these 21 times, index by index. Each
        // switching edge is sampled 1 ns before and after, so steps draw almost vertically; this
        // needs every phase to last longer than 2 ns to keep the times in order. In continuous
        // mode idleTime is 0, so the end-of-reset samples coincide with the end-of-period samples.
        double onAndReset = onTime + resetTime;
        double period = idleTime + onAndReset;
        double twoPeriods = period + period;
        double secondReset = period + onTime;
        double secondIdle = secondReset + resetTime;
        double thirdReset = twoPeriods + onTime;
        double thirdIdle = thirdReset + resetTime;
        double threePeriods = twoPeriods + period;
        return new double[]{
                0.0,
                1e-09,
                onTime - 1e-09,
                onTime + 1e-09,
                onAndReset - 1e-09,
                onAndReset + 1e-09,
                period - 1e-09,
                period + 1e-09,
                secondReset - 1e-09,
                secondReset + 1e-09,
                secondIdle - 1e-09,
                secondIdle + 1e-09,
                twoPeriods - 1e-09,
                twoPeriods + 1e-09,
                thirdReset - 1e-09,
                thirdReset + 1e-09,
                thirdIdle - 1e-09,
                thirdIdle + 1e-09,
                threePeriods - 1e-09,
                threePeriods + 1e-09,
                threePeriods + onTime - 1e-09
        };
    }

    private String waveformCaption()
    {
        // The caption lists the duty as a percentage of the solved on time, then the on, reset and
        // idle times and the period, all taken from the last solveRipple.
        return TheApp.formatString(R.string.WavDCOnOffZeroPeriod5,
                UnitFormatter.formatPercent(onTime * switchFrequency * 100.0),
                UnitFormatter.formatSeconds(onTime),
                UnitFormatter.formatSeconds(resetTime),
                UnitFormatter.formatSeconds(idleTime),
                UnitFormatter.formatSeconds(1.0 / switchFrequency));
    }

    // True when the secondary current never drops to zero
    private boolean isContinuous()
    {
        // Reads the idleTime left by the last solveRipple, whose continuous branch sets it to
        // exactly 0.0. The <= test also treats a negative idle time from the discontinuous formula
        // as continuous.
        return idleTime <= 0.0;
    }

    /**
     * For LowSide the clamp holds Vin/(1-D), and the second term adds the ripple set by Lp and
     * Cclp. At 36 V: D = 0.6, 36 / 0.4 = 90 V, plus 90 * 0.16 / 0.993 = 14.5 V, giving 104.5 V. At
     * 72 V it is 102.9 + 50.8 = 153.6 V. The result depends on clampCapacitance, so computeDesign
     * sizes that first.
     */
    private double lowSideStress(double inputVoltage)
    {
        double offDuty = 1.0 - dutyCycleAt(inputVoltage);
        double clampVoltage = inputVoltage / offDuty;
        double denominator = clampCapacitance * 8.0 * primaryInductance;
        return clampVoltage + clampVoltage * offDuty * offDuty / (denominator * switchFrequency * switchFrequency);
    }

    /**
     * For HiSide the clamp holds Vin*D/(1-D), with the same ripple term. With the defaults that
     * gives 54 + 8.7 = 62.7 V at 36 V and 30.9 + 15.2 = 46.1 V at 72 V.
     */
    private double highSideStress(double inputVoltage)
    {
        double duty = dutyCycleAt(inputVoltage);
        double offDuty = 1.0 - duty;
        double clampVoltage = inputVoltage * duty / offDuty;
        double denominator = clampCapacitance * 8.0 * primaryInductance;
        return clampVoltage + clampVoltage * offDuty * offDuty / (denominator * switchFrequency * switchFrequency);
    }
    // endregion

    // region Functions - Waveforms
    private WaveformSummary clampCapacitorWaveform(double inputVoltage)
    {
        // Recomputes inline the same peak as lowSideStress or highSideStress, so a change to
        // either formula has to be copied here.
        double duty = dutyCycleAt(inputVoltage);
        double clampVoltage;
        switch (topology)
        {
            case LowSide:
                clampVoltage = inputVoltage / (1.0 - duty);
                break;
            default:
                clampVoltage = inputVoltage * duty / (1.0 - duty);
                break;
        }
        double offDuty = 1.0 - duty;
        double denominator = clampCapacitance * 8.0 * primaryInductance;
        double peakVoltage = clampVoltage + clampVoltage * offDuty * offDuty
                / (denominator * switchFrequency * switchFrequency);
        // Draws the clamp voltage flat while Q1 is on and at its peak after turn-off, as a square
        // step rather than the resonant ripple.
        double[] voltages = {clampVoltage, clampVoltage, clampVoltage, peakVoltage, peakVoltage, peakVoltage,
                clampVoltage, clampVoltage, clampVoltage, peakVoltage, peakVoltage, peakVoltage,
                clampVoltage, clampVoltage, clampVoltage, peakVoltage, peakVoltage, peakVoltage,
                clampVoltage, clampVoltage, clampVoltage};
        double end = clampCurrentEnd;
        double mid = clampCurrentMid;
        double start = clampCurrentStart;
        // Zero while Q1 is on. After turn-off the current jumps to half the magnetizing peak,
        // falls to Mid by the end of the reset and reaches minus half the peak by the end of the
        // period. The summary gets an average of 0.
        double[] currents = {0.0, 0.0, 0.0, end, mid, mid, start, 0.0, 0.0, end, mid, mid, start,
                0.0, 0.0, end, mid, mid, start, 0.0, 0.0};
        return new WaveformSummary(sweepPoints(), voltages, currents, waveformCaption(),
                WaveformSummary.voltageSummary("Cclp", clampVoltage, peakVoltage),
                WaveformSummary.currentSummary("Cclp", clampCurrentStart, clampCurrentEnd, clampRms, 0.0));
    }

    private WaveformSummary inputCapacitorWaveform(double inputVoltage)
    {
        double v = inputVoltage;
        double[] voltages = {v, v, v, v, v, v, v, v, v, v, v, v, v, v, v, v, v, v, v, v, v};
        double start = cinCurrentStart;
        double end = cinCurrentEnd;
        double off = cinCurrentOff;
        // Q1's ramp draws the capacitor down during the on time, and it is recharged at the
        // average current while Q1 is off. The summary range runs from cinCurrentEnd, the most
        // negative value, to cinCurrentOff.
        double[] currents = {start, start, end, off, off, off, off, start, end, off, off, off, off,
                start, end, off, off, off, off, start, end};
        return new WaveformSummary(sweepPoints(), voltages, currents, waveformCaption(),
                WaveformSummary.voltageSummary("Cin", inputVoltage, inputVoltage),
                WaveformSummary.currentSummary("Cin", cinCurrentEnd, cinCurrentOff, cinRms, 0.0));
    }

    private WaveformSummary outputCapacitorWaveform()
    {
        double v = outputVoltage;
        double[] voltages = {v, v, v, v, v, v, v, v, v, v, v, v, v, v, v, v, v, v, v, v, v};
        double start = coutCurrentStart;
        double end = coutCurrentEnd;
        // One pattern fits both modes: in discontinuous mode coutCurrentStart is minus the load
        // current, which is exactly what the capacitor supplies through the idle time.
        double[] currents = {start, start, end, end, start, start, start, start, end, end, start, start,
                start, start, end, end, start, start, start, start, end};
        return new WaveformSummary(sweepPoints(), voltages, currents, waveformCaption(),
                WaveformSummary.voltageSummary("Cout", outputVoltage, outputVoltage),
                WaveformSummary.currentSummary("Cout", coutCurrentStart, coutCurrentEnd, coutRms, 0.0));
    }

    private WaveformSummary diode1Waveform(double inputVoltage)
    {
        double stress;
        switch (topology)
        {
            case LowSide:
                stress = lowSideStress(inputVoltage);
                break;
            default:
                stress = highSideStress(inputVoltage);
                break;
        }
        // D1 conducts with Q1. During reset it blocks the clamp stress plus a diode drop,
        // reflected through the turns ratio and offset by its own drop.
        double reverseVoltage = stress + diodeDrop;
        double blockingVoltage = diodeDrop - reverseVoltage / turnsRatio;
        double m = diodeDrop;
        double start = secondaryCurrentStart;
        double end = secondaryCurrentEnd;
        double[] voltages;
        double[] currents;
        if (isContinuous())
        {
            double b = blockingVoltage;
            voltages = new double[]{m, m, m, b, b, b, b, m, m, b, b, b, b, m, m, b, b, b, b, m, m};
            currents = new double[]{start, start, end, 0.0, 0.0, 0.0, 0.0, start, end, 0.0, 0.0, 0.0, 0.0,
                    start, end, 0.0, 0.0, 0.0, 0.0, start, end};
        }
        else
        {
            // With the secondary idle, the diode also sees the output voltage. The lower of the
            // two blocking levels becomes the summary minimum.
            double idleVoltage = -(reverseVoltage / turnsRatio + outputVoltage);
            double lowest = blockingVoltage > idleVoltage ? idleVoltage : blockingVoltage;
            double b = blockingVoltage;
            double z = idleVoltage;
            voltages = new double[]{m, m, m, b, b, z, z, m, m, b, b, z, z, m, m, b, b, z, z, m, m};
            currents = new double[]{0.0, 0.0, end, 0.0, 0.0, 0.0, 0.0, 0.0, end, 0.0, 0.0, 0.0, 0.0,
                    0.0, end, 0.0, 0.0, 0.0, 0.0, 0.0, end};
            // Reassigned only after the arrays have used the first value, so the plotted reset
            // level stays as it was and only the summary minimum moves.
            blockingVoltage = lowest;
        }
        return new WaveformSummary(sweepPoints(), voltages, currents, waveformCaption(),
                WaveformSummary.voltageSummary("D1", blockingVoltage, diodeDrop),
                WaveformSummary.currentSummary("D1", secondaryCurrentStart, secondaryCurrentEnd, diode1Rms, diode1Average));
    }

    private WaveformSummary diode2Waveform(double inputVoltage)
    {
        // D2 blocks the reflected input while Q1 is on, then carries the falling secondary current
        // through the reset.
        double blockingVoltage = diodeDrop - inputVoltage / turnsRatio;
        double b = blockingVoltage;
        double m = diodeDrop;
        double start = secondaryCurrentStart;
        double end = secondaryCurrentEnd;
        double[] voltages;
        double[] currents;
        if (isContinuous())
        {
            voltages = new double[]{b, b, b, m, m, m, m, b, b, m, m, m, m, b, b, m, m, m, m, b, b};
            currents = new double[]{0.0, 0.0, 0.0, end, start, start, start, 0.0, 0.0, end, start, start, start,
                    0.0, 0.0, end, start, start, start, 0.0, 0.0};
        }
        else
        {
            // In discontinuous mode D2 stops at the end of the reset with zero current, and sits
            // at minus the output voltage through the idle time.
            double z = -outputVoltage;
            voltages = new double[]{b, b, b, m, m, z, z, b, b, m, m, z, z, b, b, m, m, z, z, b, b};
            currents = new double[]{0.0, 0.0, 0.0, end, start, 0.0, 0.0, 0.0, 0.0, end, start, 0.0, 0.0,
                    0.0, 0.0, end, start, 0.0, 0.0, 0.0, 0.0};
        }
        return new WaveformSummary(sweepPoints(), voltages, currents, waveformCaption(),
                WaveformSummary.voltageSummary("D2", blockingVoltage, diodeDrop),
                WaveformSummary.currentSummary("D2", secondaryCurrentStart, secondaryCurrentEnd, diode2Rms, diode2Average));
    }

    private WaveformSummary inductorWaveform(double inputVoltage)
    {
        // At 36 V the on-voltage is 36 / 5.684 - 3.8 = 2.53 V for 0.6 of the period, and the
        // off-voltage is -3.8 V for 0.4. Since 2.53 * 0.6 = 3.8 * 0.4 = 1.52, the inductor's
        // volt-seconds balance.
        double offVoltage = -(outputVoltage + diodeDrop);
        double onVoltage = inputVoltage / turnsRatio + offVoltage;
        double a = onVoltage;
        double b = offVoltage;
        double start = secondaryCurrentStart;
        double end = secondaryCurrentEnd;
        double[] voltages;
        double[] currents;
        if (isContinuous())
        {
            voltages = new double[]{a, a, a, b, b, b, b, a, a, b, b, b, b, a, a, b, b, b, b, a, a};
            currents = new double[]{start, start, end, end, start, start, start, start, end, end, start, start,
                    start, start, end, end, start, start, start, start, end};
        }
        else
        {
            // Draws zero volts across the inductor through the idle time, because its current has
            // reached zero.
            voltages = new double[]{a, a, a, b, b, 0.0, 0.0, a, a, b, b, 0.0, 0.0, a, a, b, b, 0.0, 0.0, a, a};
            currents = new double[]{0.0, 0.0, end, end, 0.0, 0.0, 0.0, 0.0, end, end, 0.0, 0.0,
                    0.0, 0.0, end, end, 0.0, 0.0, 0.0, 0.0, end};
        }
        return new WaveformSummary(sweepPoints(), voltages, currents, waveformCaption(),
                WaveformSummary.voltageSummary("L1", offVoltage, onVoltage),
                WaveformSummary.currentSummary("L1", secondaryCurrentStart, secondaryCurrentEnd, inductorRms, inductorAverage));
    }

    private WaveformSummary switch1Waveform(double inputVoltage)
    {
        // Q1's off voltage per topology. At 36 V, LowSide gives 104.5 + 0.5 = 105 V and HiSide
        // gives 36 + 62.7 + 0.5 = 99.2 V: the same per-point terms that switchVoltageMax
        // maximises.
        double offVoltage;
        switch (topology)
        {
            case LowSide:
                offVoltage = lowSideStress(inputVoltage) + diodeDrop;
                break;
            default:
                offVoltage = inputVoltage + highSideStress(inputVoltage) + diodeDrop;
                break;
        }
        double v = offVoltage;
        double[] voltages = {0.0, 0.0, 0.0, v, v, v, v, 0.0, 0.0, v, v, v, v, 0.0, 0.0, v, v, v, v, 0.0, 0.0};
        double start = switch1CurrentStart;
        double end = switch1CurrentEnd;
        double[] currents = {start, start, end, 0.0, 0.0, 0.0, 0.0, start, end, 0.0, 0.0, 0.0, 0.0,
                start, end, 0.0, 0.0, 0.0, 0.0, start, end};
        return new WaveformSummary(sweepPoints(), voltages, currents, waveformCaption(),
                WaveformSummary.voltageSummary("Q1", 0.0, offVoltage),
                WaveformSummary.currentSummary("Q1", switch1CurrentStart, switch1CurrentEnd, switch1Rms, switch1Average));
    }

    private WaveformSummary switch2Waveform(double inputVoltage)
    {
        // Q2 sits at minus one diode drop while it carries the clamp current. While Q1 conducts,
        // it blocks the same voltage Q1 blocks when off.
        double onVoltage = -diodeDrop;
        double offVoltage;
        switch (topology)
        {
            case LowSide:
                offVoltage = lowSideStress(inputVoltage) + diodeDrop;
                break;
            default:
                offVoltage = inputVoltage + highSideStress(inputVoltage) + diodeDrop;
                break;
        }
        double a = offVoltage;
        double b = onVoltage;
        double[] voltages = {a, a, a, b, b, b, b, a, a, b, b, b, b, a, a, b, b, b, b, a, a};
        double end = clampCurrentEnd;
        double mid = clampCurrentMid;
        double start = clampCurrentStart;
        double[] currents = {0.0, 0.0, 0.0, end, mid, mid, start, 0.0, 0.0, end, mid, mid, start,
                0.0, 0.0, end, mid, mid, start, 0.0, 0.0};
        return new WaveformSummary(sweepPoints(), voltages, currents, waveformCaption(),
                WaveformSummary.voltageSummary("Q2", onVoltage, offVoltage),
                WaveformSummary.currentSummary("Q2", clampCurrentStart, clampCurrentEnd, clampRms, 0.0));
    }

    private WaveformSummary primaryWaveform(double inputVoltage)
    {
        // Unlike switch1Waveform, the HiSide branch here leaves out the input voltage, because the
        // winding itself sees only the clamp stress plus a drop.
        double resetVoltage;
        switch (topology)
        {
            case LowSide:
                resetVoltage = lowSideStress(inputVoltage) + diodeDrop;
                break;
            default:
                resetVoltage = highSideStress(inputVoltage) + diodeDrop;
                break;
        }
        double negative = -resetVoltage;
        double a = inputVoltage;
        double b = negative;
        double[] voltages = {a, a, a, b, b, b, b, a, a, b, b, b, b, a, a, b, b, b, b, a, a};
        double start = switch1CurrentStart;
        double end = switch1CurrentEnd;
        double clampEnd = clampCurrentEnd;
        double clampMid = clampCurrentMid;
        double clampStart = clampCurrentStart;
        // The primary carries the switch current while Q1 is on and the clamp current while it is
        // off, so this joins the Q1 and Q2 patterns. The summary RMS is primaryRms, which combines
        // both.
        double[] currents = {start, start, end, clampEnd, clampMid, clampMid, clampStart, start, end,
                clampEnd, clampMid, clampMid, clampStart, start, end, clampEnd, clampMid, clampMid, clampStart,
                start, end};
        String label = TheApp.getStringById(R.string.LblTrPrShort);
        return new WaveformSummary(sweepPoints(), voltages, currents, waveformCaption(),
                WaveformSummary.voltageSummary(label, negative, inputVoltage),
                WaveformSummary.currentSummary(label, switch1CurrentStart, switch1CurrentEnd, primaryRms, switch1Average));
    }

    private WaveformSummary secondaryWaveform(double inputVoltage)
    {
        double onVoltage = inputVoltage / turnsRatio;
        double resetVoltage;
        switch (topology)
        {
            case LowSide:
                resetVoltage = lowSideStress(inputVoltage) + diodeDrop;
                break;
            default:
                resetVoltage = highSideStress(inputVoltage) + diodeDrop;
                break;
        }
        // The winding voltages are the primary voltages divided by the turns ratio.
        double offVoltage = -resetVoltage / turnsRatio;
        double a = onVoltage;
        double b = offVoltage;
        double[] voltages = {a, a, a, b, b, b, b, a, a, b, b, b, b, a, a, b, b, b, b, a, a};
        double start = secondaryCurrentStart;
        double end = secondaryCurrentEnd;
        double[] currents;
        if (isContinuous())
        {
            currents = new double[]{start, start, end, 0.0, 0.0, 0.0, 0.0, start, end, 0.0, 0.0, 0.0, 0.0,
                    start, end, 0.0, 0.0, 0.0, 0.0, start, end};
        }
        else
        {
            currents = new double[]{0.0, 0.0, end, 0.0, 0.0, 0.0, 0.0, 0.0, end, 0.0, 0.0, 0.0, 0.0,
                    0.0, end, 0.0, 0.0, 0.0, 0.0, 0.0, end};
        }
        String label = TheApp.getStringById(R.string.LblTrSecShort);
        // The summary borrows D1's RMS and average, because the secondary current flows only
        // through D1.
        return new WaveformSummary(sweepPoints(), voltages, currents, waveformCaption(),
                WaveformSummary.voltageSummary(label, offVoltage, onVoltage),
                WaveformSummary.currentSummary(label, secondaryCurrentStart, secondaryCurrentEnd, diode1Rms, diode1Average));
    }
    // endregion

    // region Functions - Schematic
    private static void addBoundaryPolyline(ArrayList waveforms, float x, float y)
    {
        waveforms.add(new Polyline(
                SchematicElement.FRAME, 3.0f,
                new float[]{x, x + 15.0f, x + 15.0f, x + 50.0f, x + 50.0f, x + 65.0f, x + 65.0f, x + 100.0f, x + 100.0f},
                new float[]{y, y, y + 12.0f, y - 12.0f, y, y, y + 12.0f, y - 12.0f, y}));
    }

    private static ArrayList buildDesignCurves()
    {
        // The HiSide schematic. The names given to components are the node keys that findNode and
        // evaluate switch on, and the ComponentLabel rows place readouts next to each part.
        ArrayList designCurve = new ArrayList<>();

        designCurve.add(new Component(
                325.0f, 50.0f,
                SchematicElement.NMOS,
                "Q1", -35.0f, -25.0f, 35.0f, -25.0f));
        // Q2 is drawn as an n-channel part here, matching the LblFETn title that findNode gives
        // HiSide.
        designCurve.add(new Component(
                300.0f, 100.0f,
                SchematicElement.NMOS,
                "Q2", -75.0f, -25.0f, -10.0f, -50.0f, 1));
        designCurve.add(new Component(
                250.0f, 150.0f,
                SchematicElement.TRANSFORMER,
                "", -30.0f, -50.0f, -50.0f, -140.0f));
        designCurve.add(new Component(
                475.0f, 300.0f,
                SchematicElement.DIODE,
                "D1", -30.0f, 5.0f, 60.0f, 25.0f, 1,
                new Component.ComponentLabel[]{
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICVfrw), 0.0f, -35.0f, 2)}));
        designCurve.add(new Component(
                525.0f, 250.0f,
                SchematicElement.DIODE_VERTICAL,
                "D2", -40.0f, -45.0f, 0.0f, -75.0f, 2,
                new Component.ComponentLabel[]{
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICVfrw), 10.0f, -45.0f)}));
        designCurve.add(new Component(
                550.0f, 300.0f,
                SchematicElement.INDUCTOR,
                "L1", 0.0f, 25.0f, 30.0f, 25.0f,
                new Component.ComponentLabel[]{
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICIrms), 0.0f, -25.0f),
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICIpeak), 0.0f, -45.0f)}));
        designCurve.add(new Component(
                50.0f, 275.0f,
                SchematicElement.CAPACITOR_VERTICAL,
                "Cin", -40.0f, 0.0f, 10.0f, 0.0f,
                new Component.ComponentLabel[]{
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10.0f, -40.0f),
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICEsr), 10.0f, -60.0f)}));
        designCurve.add(new Component(
                175.0f, 275.0f,
                SchematicElement.CAPACITOR_VERTICAL,
                "Cclp", 10.0f, 0.0f, 10.0f, -40.0f,
                new Component.ComponentLabel[]{
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICVmax), 10.0f, -60.0f),
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10.0f, -80.0f)}));
        designCurve.add(new Component(
                675.0f, 275.0f,
                SchematicElement.CAPACITOR_VERTICAL,
                "Cout", -50.0f, 0.0f, 10.0f, 0.0f,
                new Component.ComponentLabel[]{
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10.0f, -40.0f),
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICEsr), 10.0f, -60.0f)}));
        designCurve.add(new Component(
                675.0f, 200.0f,
                SchematicElement.RESISTOR_VERTICAL,
                "ESRcout", 20.0f, -20.0f, 20.0f, -40.0f));
        designCurve.add(new Component(
                375.0f, 300.0f,
                SchematicElement.TRANSFORMER,
                "T1", -40.0f, -30.0f, -15.0f, -50.0f, 1,
                new Component.ComponentLabel[]{
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICIrmsWp), -15.0f, -70.0f, 1),
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICIpeakWp), -15.0f, -90.0f, 1)}));

        designCurve.add(new Component(
                50.0f, 225.0f,
                SchematicElement.TERMINAL));
        designCurve.add(new Component(
                350.0f, 25.0f,
                SchematicElement.TERMINAL));

        designCurve.add(new Component(
                675.0f, 125.0f,
                SchematicElement.TERMINAL));

        designCurve.add(new Polyline(
                new float[]{0.0f, 350.0f},
                new float[]{300.0f, 300.0f}));
        designCurve.add(new Polyline(
                new float[]{175.0f, 175.0f, 225.0f, 225.0f},
                new float[]{225.0f, 125.0f, 125.0f, 150.0f}));
        designCurve.add(new Polyline(
                new float[]{300.0f, 325.0f, 325.0f, 350.0f, 350.0f},
                new float[]{150.0f, 150.0f, 125.0f, 125.0f, 200.0f}));
        designCurve.add(new Polyline(
                new float[]{525.0f, 525.0f},
                new float[]{275.0f, 300.0f}));
        designCurve.add(new Polyline(
                new float[]{675.0f, 775.0f},
                new float[]{300.0f, 300.0f}));
        designCurve.add(new Polyline(
                new float[]{450.0f, 650.0f, 650.0f, 675.0f},
                new float[]{200.0f, 200.0f, 125.0f, 125.0f}));

        // Each Junction dot sits where wires or pins meet, so moving a wire end means moving its
        // dot as well.
        designCurve.add(new Junction(50.0f, 300.0f));
        designCurve.add(new Junction(175.0f, 300.0f));
        designCurve.add(new Junction(225.0f, 125.0f));
        designCurve.add(new Junction(325.0f, 125.0f));
        designCurve.add(new Junction(350.0f, 125.0f));
        designCurve.add(new Junction(525.0f, 200.0f));
        designCurve.add(new Junction(525.0f, 300.0f));
        designCurve.add(new Junction(675.0f, 125.0f));
        designCurve.add(new Junction(675.0f, 300.0f));

        return designCurve;
    }

    static ArrayList buildDesignCurvesAlt()
    {
        // The LowSide schematic. It differs in Q2 (a p-channel symbol), a vertical diode element
        // where the other drawing has an unnamed transformer, the Cclp position and an extra
        // terminal; everything from D1 to the output is the same.
        ArrayList designCurve = new ArrayList<>();

        designCurve.add(new Component(
                325.0f, 50.0f,
                SchematicElement.NMOS,
                "Q1", -35.0f, -25.0f, -35.0f, -90.0f));
        designCurve.add(new Component(
                200.0f, 50.0f,
                SchematicElement.FET_SYMBOL_P,
                "Q2", -35.0f, -25.0f, 75.0f, -90.0f, 1));
        designCurve.add(new Component(
                250.0f, 75.0f,
                SchematicElement.DIODE_VERTICAL,
                "", -30.0f, -50.0f, -50.0f, -140.0f));
        designCurve.add(new Component(
                475.0f, 300.0f,
                SchematicElement.DIODE,
                "D1", -30.0f, 5.0f, 60.0f, 25.0f, 1,
                new Component.ComponentLabel[]{
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICVfrw), 0.0f, -35.0f, 2)}));
        designCurve.add(new Component(
                525.0f, 250.0f,
                SchematicElement.DIODE_VERTICAL,
                "D2", -40.0f, -45.0f, 0.0f, -75.0f, 2,
                new Component.ComponentLabel[]{
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICVfrw), 10.0f, -45.0f)}));
        designCurve.add(new Component(
                550.0f, 300.0f,
                SchematicElement.INDUCTOR,
                "L1", 0.0f, 25.0f, 30.0f, 25.0f,
                new Component.ComponentLabel[]{
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICIrms), 0.0f, -25.0f),
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICIpeak), 0.0f, -45.0f)}));
        designCurve.add(new Component(
                50.0f, 275.0f,
                SchematicElement.CAPACITOR_VERTICAL,
                "Cin", -40.0f, 0.0f, 10.0f, 0.0f,
                new Component.ComponentLabel[]{
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10.0f, -40.0f),
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICEsr), 10.0f, -60.0f)}));
        designCurve.add(new Component(
                225.0f, 175.0f,
                SchematicElement.CAPACITOR_VERTICAL,
                "Cclp", -50.0f, 0.0f, 10.0f, 0.0f,
                new Component.ComponentLabel[]{
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICVmax), 35.0f, -20.0f),
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10.0f, -40.0f)}));
        designCurve.add(new Component(
                675.0f, 275.0f,
                SchematicElement.CAPACITOR_VERTICAL,
                "Cout", -50.0f, 0.0f, 10.0f, 0.0f,
                new Component.ComponentLabel[]{
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10.0f, -40.0f),
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICEsr), 10.0f, -60.0f)}));
        designCurve.add(new Component(
                675.0f, 200.0f,
                SchematicElement.RESISTOR_VERTICAL,
                "ESRcout", 20.0f, -20.0f, 20.0f, -40.0f));
        designCurve.add(new Component(
                375.0f, 300.0f,
                SchematicElement.TRANSFORMER,
                "T1", -40.0f, -30.0f, -15.0f, -50.0f, 1,
                new Component.ComponentLabel[]{
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICIrmsWp), -15.0f, -70.0f, 1),
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICIpeakWp), -15.0f, -90.0f, 1)}));

        designCurve.add(new Component(
                50.0f, 225.0f,
                SchematicElement.TERMINAL));
        designCurve.add(new Component(
                225.0f, 25.0f,
                SchematicElement.TERMINAL));
        designCurve.add(new Component(
                350.0f, 25.0f,
                SchematicElement.TERMINAL));

        designCurve.add(new Component(
                675.0f, 125.0f,
                SchematicElement.TERMINAL));

        designCurve.add(new Polyline(
                new float[]{0.0f, 350.0f},
                new float[]{300.0f, 300.0f}));
        designCurve.add(new Polyline(
                new float[]{225.0f, 350.0f, 350.0f},
                new float[]{200.0f, 200.0f, 125.0f}));
        designCurve.add(new Polyline(
                new float[]{225.0f, 250.0f, 250.0f},
                new float[]{125.0f, 125.0f, 100.0f}));
        designCurve.add(new Polyline(
                new float[]{225.0f, 250.0f},
                new float[]{25.0f, 25.0f}));
        designCurve.add(new Polyline(
                new float[]{525.0f, 525.0f},
                new float[]{275.0f, 300.0f}));
        designCurve.add(new Polyline(
                new float[]{675.0f, 775.0f},
                new float[]{300.0f, 300.0f}));
        designCurve.add(new Polyline(
                new float[]{450.0f, 650.0f, 650.0f, 675.0f},
                new float[]{200.0f, 200.0f, 125.0f, 125.0f}));

        designCurve.add(new Junction(50.0f, 300.0f));
        designCurve.add(new Junction(225.0f, 25.0f));
        designCurve.add(new Junction(225.0f, 125.0f));
        designCurve.add(new Junction(350.0f, 200.0f));
        designCurve.add(new Junction(525.0f, 200.0f));
        designCurve.add(new Junction(525.0f, 300.0f));
        designCurve.add(new Junction(675.0f, 125.0f));
        designCurve.add(new Junction(675.0f, 300.0f));

        return designCurve;
    }
    // endregion

    // region Functions - Design over the input range
    private void computeDesign()
    {
        // Clears the maxima, because updateMaxima only ever raises them and a later computeTable
        // would otherwise keep larger values from earlier inputs. clampVoltageMax and
        // switchVoltageMax are left out because the topology switch below assigns them outright.
        magnetizingPeakMax = 0.0;
        magnetizingPercentMax = 0.0;
        primaryRmsMax = 0.0;
        inductorRmsMax = 0.0;
        rippleAtMin = 0.0;
        ripplePercentAtMin = 0.0;
        rippleAtMax = 0.0;
        ripplePercentAtMax = 0.0;
        switch1RmsMax = 0.0;
        switch1PeakMax = 0.0;
        switch1RippleAtMax = 0.0;
        diode1AverageMax = 0.0;
        diode1RmsMax = 0.0;
        secondaryPeakMax = 0.0;
        diode2AverageMax = 0.0;
        diode2RmsMax = 0.0;
        diode2PeakMax = 0.0;
        diode1LossMax = 0.0;
        diode2LossMax = 0.0;
        switch2RmsMax = 0.0;
        switch2PeakMax = 0.0;
        switch2RippleAtMax = 0.0;
        inputCapRmsMax = 0.0;
        outputCapRmsMax = 0.0;
        inputPowerAtMin = 0.0;
        inputPowerAtMax = 0.0;

        // Solves the highest input first, so on ties updateMaxima's strict comparisons keep the
        // ripple readings from this point.
        solveRipple(inputVoltageMax, outputCurrent);
        // Ripple as a percentage of the load: 2.0 A / 10 A = 20 % at 72 V, which is the dImax
        // target.
        ripplePercentAtMax = (rippleAtMax = inductorRipple) * 100.0 / outputCurrent;
        inputPowerAtMax = inputPower;
        updateMaxima();

        // This second call overwrites the one-point fields, so after computeDesign they describe
        // the lowest input. The maxima come from just these two end points; here 1.14 A gives 11.4
        // %.
        solveRipple(inputVoltageMin, outputCurrent);
        ripplePercentAtMin = (rippleAtMin = inductorRipple) * 100.0 / outputCurrent;
        inputPowerAtMin = inputPower;
        updateMaxima();

        // Worked: an off-duty of 0.7 gives 10 * 0.49 / (4π² * 6.25e10 * 982.2 µH) = 2.02 nF. This
        // makes 8 Lp Cclp fs² = 80 (1-D)² / 4π², so at the highest input the ripple term of the
        // stress is 0.49 of the clamp voltage, and clampCornerFrequency there is fs / √10. It must
        // come before the stress calls below, which divide by clampCapacitance.
        double offDuty = 1.0 - dutyCycleAt(inputVoltageMax);
        // 39.478... is 4 * pi^2
        clampCapacitance = clampCapacitanceNominal = 10.0 * offDuty * offDuty
                / (39.47841760435743 * switchFrequency * switchFrequency * primaryInductance);

        switch (topology)
        {
            case LowSide:
            {
                double stressMin = lowSideStress(inputVoltageMin);
                double stressMax = lowSideStress(inputVoltageMax);
                clampVoltageMax = Math.max(stressMin, stressMax);
                // The LowSide switch rating is the larger stress plus one drop: 153.6 + 0.5 =
                // 154.1 V with the defaults.
                switchVoltageMax = Math.max(stressMin, stressMax) + diodeDrop;
                break;
            }
            case HiSide:
            {
                double stressMin = highSideStress(inputVoltageMin);
                double stressMax = highSideStress(inputVoltageMax);
                clampVoltageMax = Math.max(stressMin, stressMax);
                // HiSide adds the input to each stress before comparing: max(36 + 62.7, 72 + 46.1)
                // + 0.5 = 118.6 V, while the clamp itself peaks at 62.7 V.
                switchVoltageMax = Math.max(inputVoltageMin + stressMin, inputVoltageMax + stressMax) + diodeDrop;
                break;
            }
            default:
                break;
        }

        // Sized from Q1's peak: 1.979 A / (0.36 V * 2 * 250 kHz) = 11.0 µF. The peak comes from 72
        // V, where it is 11 A / 5.684 plus half the 0.088 A magnetizing peak.
        inputCapacitance = switch1PeakMax / (inputRippleVoltage * 2.0 * switchFrequency);
        // Sized from the ripple at the highest input: 2.0 A / (250 kHz * 8 * 0.033 V) = 30.3 µF.
        outputCapacitance = rippleAtMax / (switchFrequency * 8.0 * outputRippleVoltage);
        // Set to Cout's reactance at fs, about 0.021 Ω. Then 1/(2π Cout ESR) equals fs, which
        // places the ESR zero used by getXValues and both response models at the switching
        // frequency. It must follow the Cout assignment.
        outputEsr = coutReactance();
    }

    // Solves one operating point at the given input voltage and load current
    private void solveRipple(double inputVoltage, double loadCurrent)
    {
        // The rectified voltage is the secondary voltage less one diode drop: 12.67 - 0.5 = 12.17
        // V at 72 V.
        double secondaryVoltage = inputVoltage / turnsRatio;
        double rectifiedVoltage = secondaryVoltage - diodeDrop;
        double doubleLoad = loadCurrent + loadCurrent;
        // The left side is the continuous-mode inductor ripple, so conduction stays continuous
        // while the ripple is at most twice the load, that is, while the valley current does not
        // drop below zero. At 72 V: 8.87 * 3.8 / (250 kHz * 5.32 µH * 12.67) = 2.0 A ≤ 20 A.
        boolean continuous = (rectifiedVoltage - outputVoltage) * (outputVoltage + diodeDrop)
                / (switchFrequency * inductance * (rectifiedVoltage + diodeDrop)) <= doubleLoad;

        double idleTime;
        double onTime;
        double resetTime;
        if (continuous)
        {
            // Continuous duty is (Vout + Vd) / (Vin / n): 0.3 at 72 V, so the on time is 1.2 µs,
            // the reset fills the rest of the period and there is no idle time.
            onTime = (outputVoltage + diodeDrop) / ((diodeDrop + rectifiedVoltage) * switchFrequency);
            resetTime = 1.0 / switchFrequency - onTime;
            idleTime = 0.0;
        }
        else
        {
            // Discontinuous: the on time is found from the load, and the reset from the inductor's
            // volt-second balance, since reset = on * (rect - Vout) / (Vout + Vd). The idle time
            // is whatever remains of the period.
            onTime = Math.sqrt(doubleLoad * inductance * ((outputVoltage + diodeDrop)
                    / (switchFrequency * (rectifiedVoltage - outputVoltage) * (diodeDrop + rectifiedVoltage))));
            resetTime = (rectifiedVoltage + diodeDrop) * onTime / (outputVoltage + diodeDrop) - onTime;
            idleTime = 1.0 / switchFrequency - onTime - resetTime;
        }

        double onFraction = onTime * switchFrequency;
        double resetFraction = resetTime * switchFrequency;
        // The magnetizing peak is Vin * ton / Lp: 72 * 1.2 µs / 982.2 µH = 0.088 A. In continuous
        // mode Vin * ton is the same at every input, so the peak is too.
        double magnetizingPeak = inputVoltage * onTime / primaryInductance;
        double idleFraction = switchFrequency * idleTime;
        // The percentage is taken against the reflected load current. The denominator reduces to I
        // / n because Vin * D = n(Vout + Vd), so 0.088 / (10 / 5.684) = 5.0 %, the dImag target.
        double magnetizingPercent = 100.0 * magnetizingPeak
                / ((diodeDrop + outputVoltage) * loadCurrent / (inputVoltage * onFraction));
        // At 72 V: 8.87 * 1.2 µs / 5.32 µH = 2.0 A.
        double inductorRipple = (rectifiedVoltage - outputVoltage) * onTime / inductance;

        double secondaryEnd;
        double primaryStart;
        double secondaryStart;
        if (continuous)
        {
            // The secondary ramps symmetrically about the load, from 9 A to 11 A at 72 V. The
            // primary start is the reflected valley minus half the magnetizing peak, because the
            // magnetizing current swings from minus half to plus half.
            double halfRipple = inductorRipple * 0.5;
            secondaryEnd = loadCurrent + halfRipple;
            secondaryStart = loadCurrent - halfRipple;
            primaryStart = secondaryStart / turnsRatio - magnetizingPeak * 0.5;
        }
        else
        {
            // In discontinuous mode the secondary starts at zero, so its end equals the whole
            // ripple, and the primary start is also taken as zero.
            secondaryEnd = (rectifiedVoltage - outputVoltage) * onTime / inductance;
            primaryStart = 0.0;
            secondaryStart = 0.0;
        }

        double reflectedEnd = secondaryEnd / turnsRatio;
        double halfMagnetizing = magnetizingPeak * 0.5;
        // At 72 V: 11 / 5.684 + 0.044 = 1.979 A, which becomes switch1PeakMax.
        double primaryEnd = reflectedEnd + halfMagnetizing;
        double halfOn = onFraction * 0.5;
        // The average input current is the on fraction times the mean of the trapezoid: 0.15 *
        // (1.539 + 1.979) = 0.528 A. Times 72 V this equals the 38 W inputPower.
        double inputAverage = halfOn * (primaryStart + primaryEnd);
        // Each RMS value is the square root of a ConverterModel mean square, scaled by the
        // fraction of the period over which that waveform flows.
        double switchRms = Math.sqrt(ConverterModel.meanSquareRamp(primaryStart, primaryEnd) * onFraction);
        double offFraction = resetFraction + idleFraction;
        double clampRms = Math.sqrt(ConverterModel.triangleMeanSquare(magnetizingPeak) * offFraction) * 0.5;
        // The switch and clamp currents flow in separate parts of the period, so their mean
        // squares add.
        double primaryRms = Math.sqrt(switchRms * switchRms + clampRms * clampRms);
        double secondarySum = secondaryStart + secondaryEnd;
        // D1 carries the secondary current during the on time, D2 during the reset, and the
        // inductor during both.
        double diode1Average = halfOn * secondarySum;
        double diode1MeanSquare = ConverterModel.meanSquareRamp(secondaryStart, secondaryEnd) * onFraction;
        double clampStart = magnetizingPeak * -0.5;
        double diode1Rms = Math.sqrt(diode1MeanSquare);
        // At 72 V: D1 averages 0.15 * 20 = 3.0 A and D2 averages 0.5 * 0.7 * 20 = 7.0 A.
        double diode2Average = 0.5 * resetFraction * secondarySum;
        double diode2Rms = Math.sqrt(ConverterModel.meanSquareRamp(secondaryStart, secondaryEnd) * resetFraction);
        double conductFraction = onFraction + resetFraction;
        double inductorRms = Math.sqrt(ConverterModel.meanSquareRamp(secondaryStart, secondaryEnd) * conductFraction);
        double cinEnd = inputAverage - primaryEnd;
        double cinStart = inputAverage - primaryStart;
        // The on-time ramp between the two end currents, plus the off time at the constant
        // average.
        double cinRms = Math.sqrt(onFraction * ConverterModel.meanSquareRamp(cinEnd, cinStart)
                + offFraction * inputAverage * inputAverage);
        double coutStart = secondaryStart - loadCurrent;
        double coutEnd = secondaryEnd - loadCurrent;
        // In discontinuous mode the idle term coutStart² is the load current squared.
        double coutRms = Math.sqrt(conductFraction * ConverterModel.meanSquareRamp(coutStart, coutEnd)
                + idleFraction * coutStart * coutStart);
        double diode1Loss = diodeDrop * diode1Average;
        double diode2Loss = diodeDrop * diode2Average;
        double inputPower = outputVoltage * loadCurrent + diode1Loss + diode2Loss;

        // The locals are written to the fields only at the end, so all one-point fields change
        // together.
        this.onTime = onTime;
        this.resetTime = resetTime;
        this.idleTime = idleTime;
        cinCurrentEnd = cinEnd;
        cinCurrentOff = inputAverage;
        this.cinRms = cinRms;
        cinCurrentStart = cinStart;
        switch1CurrentStart = primaryStart;
        switch1CurrentEnd = primaryEnd;
        switch1Rms = switchRms;
        switch1Average = inputAverage;
        this.primaryRms = primaryRms;
        secondaryCurrentStart = secondaryStart;
        secondaryCurrentEnd = secondaryEnd;
        this.diode1Rms = diode1Rms;
        this.diode1Average = diode1Average;
        this.diode2Rms = diode2Rms;
        this.diode2Average = diode2Average;
        clampCurrentStart = clampStart;
        clampCurrentEnd = halfMagnetizing;
        // Mid is the clamp current at the end of the reset. In continuous mode idleTime is 0, so
        // Mid equals Start; in discontinuous mode it lies between End and Start.
        clampCurrentMid = halfMagnetizing - (halfMagnetizing - clampStart) * resetTime / (resetTime + idleTime);
        this.clampRms = clampRms;
        this.inductorRms = inductorRms;
        inductorAverage = loadCurrent;
        this.inductorRipple = inductorRipple;
        coutCurrentStart = coutStart;
        coutCurrentEnd = coutEnd;
        this.coutRms = coutRms;
        this.magnetizingPeak = magnetizingPeak;
        this.magnetizingPercent = magnetizingPercent;
        this.diode1Loss = diode1Loss;
        this.diode2Loss = diode2Loss;
        this.inputPower = inputPower;
    }

    private void updateMaxima()
    {
        // Each maximum takes the larger of its stored value and the latest operating point;
        // computeDesign clears them before the first call.
        magnetizingPeakMax = Math.max(magnetizingPeakMax, magnetizingPeak);
        magnetizingPercentMax = Math.max(magnetizingPercentMax, magnetizingPercent);
        primaryRmsMax = Math.max(primaryRmsMax, primaryRms);
        inductorRmsMax = Math.max(inductorRmsMax, inductorRms);
        switch1RmsMax = Math.max(switch1RmsMax, switch1Rms);
        // The strict comparison keeps the earlier point on a tie, and the ripple is recorded only
        // at the point that sets the peak.
        if (switch1PeakMax < switch1CurrentEnd)
        {
            switch1PeakMax = switch1CurrentEnd;
            switch1RippleAtMax = switch1CurrentEnd - switch1CurrentStart;
        }
        diode1AverageMax = Math.max(diode1AverageMax, diode1Average);
        diode1RmsMax = Math.max(diode1RmsMax, diode1Rms);
        secondaryPeakMax = Math.max(secondaryPeakMax, secondaryCurrentEnd);
        diode2AverageMax = Math.max(diode2AverageMax, diode2Average);
        diode2RmsMax = Math.max(diode2RmsMax, diode2Rms);
        // diode2PeakMax and secondaryPeakMax track the same quantity, the secondary end current.
        diode2PeakMax = Math.max(diode2PeakMax, secondaryCurrentEnd);
        diode1LossMax = Math.max(diode1LossMax, diode1Loss);
        diode2LossMax = Math.max(diode2LossMax, diode2Loss);
        // The Q2 ripple follows the point with the largest clamp RMS current, not the largest
        // clamp peak.
        if (switch2RmsMax < clampRms)
        {
            switch2RmsMax = clampRms;
            switch2RippleAtMax = clampCurrentEnd - clampCurrentStart;
        }
        switch2PeakMax = Math.max(switch2PeakMax, clampCurrentEnd);
        inputCapRmsMax = Math.max(inputCapRmsMax, cinRms);
        outputCapRmsMax = Math.max(outputCapRmsMax, coutRms);
    }

    private double maxRippleLimit()
    {
        // The lower of fs / 12 and a quarter of the clamp resonance at the lowest input: 250 kHz /
        // 12 = 20.8 kHz against 45.2 kHz / 4 = 11.3 kHz, so 11.3 kHz with the defaults.
        return Math.min(switchFrequency / 12.0, clampCornerFrequency(inputVoltageMin) / 4.0);
    }
    // endregion

    // region Functions - Frequency domain

    private double cinReactance()
    {
        // The reactance of clampCapacitance at fs: 1 / (2π * 250 kHz * 2.02 nF) = 315 Ω.
        // getPrimaryItems shows it on the Cclp row.
        return 1.0 / (switchFrequency * 6.283185307179586 * clampCapacitance);
    }

    private double cclpReactance()
    {
        // The reactance of inputCapacitance at fs, 0.058 Ω with the defaults. getPrimaryItems
        // shows it on the Cin row.
        return 1.0 / (switchFrequency * 6.283185307179586 * inputCapacitance);
    }

    private double clampCornerFrequency(double inputVoltage)
    {
        // The clamp LC resonance scaled by the off duty: 0.4 / (2π √(982.2 µH * 2.02 nF)) = 45.2
        // kHz at 36 V, and 79.1 kHz at 72 V.
        return (1.0 - dutyCycleAt(inputVoltage)) / (Math.sqrt(primaryInductance * clampCapacitance) * 6.283185307179586);
    }

    private double coutReactance()
    {
        // computeDesign calls this to set outputEsr, so it must run after outputCapacitance is
        // assigned.
        return 1.0 / (switchFrequency * 6.283185307179586 * outputCapacitance);
    }

    private double compensationVoltage(Settings settings)
    {
        // Uses settings.minValue and settings.maxValue. getTitle formats maxValue as amps,
        // minValue times 100 as a percent, and this result as volts.
        return settings.minValue * outputVoltage / (settings.maxValue * turnsRatio * inductance);
    }

    private Complex[] fillCurrentModeResponse(
            double[] frequencies,
            Complex[] response,
            Settings settings)
    {
        // The current-mode model is evaluated at the lowest input, with a load resistance of 3.3 /
        // 10 = 0.33 Ω.
        double inputVoltage = inputVoltageMin;
        double senseScale = settings.maxValue * turnsRatio;
        // The inductor up-slope, divided by the scale senseScale built from settings.maxValue and
        // the turns ratio.
        double slope = (inputVoltage / turnsRatio - outputVoltage - diodeDrop) / (inductance * senseScale);
        double duty = dutyCycleAt(inputVoltage);
        double esrZero = 1.0 / (outputCapacitance * outputEsr);
        double loadResistance = outputVoltage / outputCurrent;
        double samplingTerm = inductance * Math.PI * Math.PI;
        double samplingFactor = 1.0 / (samplingTerm * switchFrequency * switchFrequency);
        // With no compensation voltage at the default 60 % duty this is 0.5 - 0.6 = -0.1. The
        // compensation voltage raises it by (1 - D) times its ratio to the slope.
        double compensation = (1.0 - duty) * compensationVoltage(settings) / slope + 0.5 - duty;
        double compensationFactor = compensation / (switchFrequency * inductance);
        double gain = senseScale * loadResistance;
        double constantTerm = compensationFactor * loadResistance + 1.0;
        // These are the coefficients of the cubic denominator constantTerm + firstOrder s +
        // secondOrder s² + thirdOrder s³.
        double firstOrder = outputCapacitance * loadResistance + samplingFactor * loadResistance
                + compensationFactor * inductance;
        double secondOrder = compensationFactor * outputCapacitance * inductance * loadResistance
                + samplingFactor * inductance;
        double thirdOrder = samplingFactor * outputCapacitance * inductance * loadResistance;
        int length = frequencies.length;
        for (int index = 0; index < length; index++)
        {
            double omega = frequencies[index] * 6.283185307179586;
            double omegaSquared = omega * omega;
            // At s = jω the cubic has real part constantTerm - ω² secondOrder and imaginary part ω
            // firstOrder - ω³ thirdOrder. The numerator is the gain times the ESR zero 1 + jω /
            // esrZero, with esrZero in rad/s.
            response[index] = new Complex(gain, 0.0)
                    .multiply(1.0, omega / esrZero)
                    .divide(constantTerm - omegaSquared * secondOrder,
                            omega * firstOrder - omega * omegaSquared * thirdOrder);
        }
        return response;
    }

    private Complex[] fillVoltageModeResponse(
            double[] frequencies,
            Complex[] response,
            Settings settings)
    {
        // In rad/s; after computeDesign it equals 2π fs.
        double esrZero = 1.0 / (outputEsr * outputCapacitance);
        // Gain is Vinmin / (turnsRatio * rampVoltage). The damping term is L / Rload, and LC gives
        // the double pole reported by getYValues.
        double gain = inputVoltageMin / (turnsRatio * settings.factor);
        double damping = outputCurrent * inductance / outputVoltage;
        double resonance = inductance * outputCapacitance;
        int length = frequencies.length;
        for (int index = 0; index < length; index++)
        {
            double omega = frequencies[index] * 6.283185307179586;
            // Computes gain(1 + jω / esrZero) over 1 - ω²LC + jωL/R.
            response[index] = new Complex(gain, gain * omega / esrZero)
                    .divide(1.0 - omega * omega * resonance, omega * damping);
        }
        return response;
    }
    // endregion

    // region Functions - Overriding

    @Override
    public final Complex[] computeResponse(Settings settings, double[] frequencies, Complex[] response)
    {
        // settings.active selects voltage mode; getNames, getTitle and getYValues branch on the
        // same flag, so their outputs match.
        if (settings.active)
        {
            return fillVoltageModeResponse(frequencies, response, settings);
        }
        return fillCurrentModeResponse(frequencies, response, settings);
    }

    @Override
    public final String[] getNames(Settings settings)
    {
        if (settings.active)
        {
            // The names pair, in order, with the two entries getYValues returns.
            return new String[]{"Fdp", "Fclp"};
        }
        return new String[]{"Fp", "Fclp"};
    }

    @Override
    public final double getGain()
    {
        // Returns the load current, 10 A with the defaults.
        return outputCurrent;
    }

    @Override
    public final ComponentValue findNode(String node, boolean clearOnFailure)
    {
        ComponentValue instance;
        String rippleLabel;
        double ripple;

        // Simple values return straight away. Q1 and Q2 break out of the switch so one shared
        // ripple row can be added. Any other name returns null.
        switch (node)
        {
            case "ESRcout":
                return new ComponentValue(this, node, 1, outputEsr, outputEsr);
            case "D1":
            case "D2":
                // Both diodes report the fixed 0.5 V drop as both their nominal and actual values.
                return new ComponentValue(this, node, -11, diodeDrop, diodeDrop);
            case "L1":
                return new ComponentValue(this, node, 8, inductanceNominal, inductance);
            case "Q1":
                instance = new ComponentValue(this, node, -48, TheApp.getStringById(R.string.LblFETn))
                        .addRow(TheApp.getStringById(R.string.ICVmax),
                                UnitFormatter.formatVolts(switchVoltageMax))
                        .addRow(TheApp.getStringById(R.string.ICIrms),
                                UnitFormatter.formatAmps(switch1RmsMax))
                        .addRow(TheApp.getStringById(R.string.ICIpeak),
                                UnitFormatter.formatAmps(switch1PeakMax));
                rippleLabel = TheApp.getStringById(R.string.ICIrippleAtMaxRMS);
                ripple = switch1RippleAtMax;
                break;
            case "Q2":
            {
                String title;
                // HiSide gets the n-channel title and LowSide the p-channel one, matching the Q2
                // symbols in the two schematics.
                switch (topology)
                {
                    case HiSide:
                        title = TheApp.getStringById(R.string.LblFETn);
                        break;
                    default:
                        title = TheApp.getStringById(R.string.LblFETp);
                        break;
                }
                instance = new ComponentValue(this, node, -48, title)
                        .addRow(TheApp.getStringById(R.string.ICVmax),
                                UnitFormatter.formatVolts(switchVoltageMax))
                        .addRow(TheApp.getStringById(R.string.ICIrms),
                                UnitFormatter.formatAmps(switch2RmsMax))
                        .addRow(TheApp.getStringById(R.string.ICIpeak),
                                UnitFormatter.formatAmps(switch2PeakMax));
                rippleLabel = TheApp.getStringById(R.string.ICIrippleAtMaxRMS);
                ripple = switch2RippleAtMax;
                break;
            }
            case "Ri":
                return new ComponentValue(this, node, -11, inputRippleVoltage, inputRippleVoltage);
            case "T1":
                return new ComponentValue(this, node, 8, primaryInductanceNominal, primaryInductance);
            case "Ro":
                return new ComponentValue(this, node, -11, outputRippleVoltage, outputRippleVoltage);
            case "TR":
                return new ComponentValue(this, node, -40, turnsRatioNominal, turnsRatio);
            case "Vu":
            // Both readouts report responseFrequency, labelled as a frequency.
            case "Zc":
                return new ComponentValue(this, node, TheApp.getStringById(R.string.PwrLblFc), -18,
                        responseFrequency, responseFrequency);
            case "Cin":
                return new ComponentValue(this, node, 5, inputCapacitance, inputCapacitance);
            case "Cclp":
                return new ComponentValue(this, node, 5, clampCapacitanceNominal, clampCapacitance);
            case "Cout":
                return new ComponentValue(this, node, 5, outputCapacitance, outputCapacitance);
            default:
                return null;
        }
        return instance.addRow(rippleLabel, UnitFormatter.formatAmps(ripple));
    }

    @Override
    public final ArrayList getPrimaryItems(boolean clearOnFailure)
    {
        ArrayList items = new ArrayList<>();

        // The summary string is voltage / RMS / peak, followed by the same values as labelled
        // rows.
        String values = UnitFormatter.formatVolts(switchVoltageMax) + "/" +
                UnitFormatter.formatAmps(switch1RmsMax) + "/" +
                UnitFormatter.formatAmps(switch1PeakMax);
        items.add(
                new ComponentValue(this, "Q1", 46, values)
                        .addRow(TheApp.getStringById(R.string.ICVmax),
                                UnitFormatter.formatVolts(switchVoltageMax))
                        .addRow(TheApp.getStringById(R.string.ICIrms),
                                UnitFormatter.formatAmps(switch1RmsMax))
                        .addRow(TheApp.getStringById(R.string.ICIpeak),
                                UnitFormatter.formatAmps(switch1PeakMax))
                        .addRow(TheApp.getStringById(R.string.ICIrippleAtMaxRMS),
                                UnitFormatter.formatAmps(switch1RippleAtMax)));

        values = UnitFormatter.formatVolts(switchVoltageMax) + "/" +
                UnitFormatter.formatAmps(switch2RmsMax) + "/" +
                UnitFormatter.formatAmps(switch2PeakMax);
        items.add(
                new ComponentValue(this, "Q2", 46, values)
                        .addRow(TheApp.getStringById(R.string.ICVmax),
                                UnitFormatter.formatVolts(switchVoltageMax))
                        .addRow(TheApp.getStringById(R.string.ICIrms),
                                UnitFormatter.formatAmps(switch2RmsMax))
                        .addRow(TheApp.getStringById(R.string.ICIpeak),
                                UnitFormatter.formatAmps(switch2PeakMax))
                        .addRow(TheApp.getStringById(R.string.ICIrippleAtMaxRMS),
                                UnitFormatter.formatAmps(switch2RippleAtMax)));

        // D1's reverse rating comes from the highest input plus two drops: 12.84 V with the
        // defaults.
        double reverseVoltage1 = reflectedVoltageAtMax();
        values = UnitFormatter.formatVolts(reverseVoltage1) + "/" +
                UnitFormatter.formatAmps(diode1AverageMax) + "/" +
                UnitFormatter.formatAmps(secondaryPeakMax);
        items.add(
                new ComponentValue(this, "D1", 43, values)
                        .addRow(TheApp.getStringById(R.string.ICVfrw),
                                UnitFormatter.formatVolts(diodeDrop))
                        .addRow(TheApp.getStringById(R.string.ICVrev),
                                UnitFormatter.formatVolts(reverseVoltage1))
                        .addRow(TheApp.getStringById(R.string.ICIavg),
                                UnitFormatter.formatAmps(diode1AverageMax))
                        .addRow(TheApp.getStringById(R.string.ICIrms),
                                UnitFormatter.formatAmps(diode1RmsMax))
                        .addRow(TheApp.getStringById(R.string.ICIpeak),
                                UnitFormatter.formatAmps(secondaryPeakMax))
                        .addRow(TheApp.getStringById(R.string.ICPwrDissipation),
                                UnitFormatter.formatWatts(diode1LossMax)));

        // D2's reverse rating is the reflected highest input: 12.67 V.
        double reverseVoltage2 = reflectedInputVoltage();
        values = UnitFormatter.formatVolts(reverseVoltage2) + "/" +
                UnitFormatter.formatAmps(diode2AverageMax) + "/" +
                UnitFormatter.formatAmps(diode2PeakMax);
        items.add(
                new ComponentValue(this, "D2", 43, values)
                        .addRow(TheApp.getStringById(R.string.ICVfrw),
                                UnitFormatter.formatVolts(diodeDrop))
                        .addRow(TheApp.getStringById(R.string.ICVrev),
                                UnitFormatter.formatVolts(reverseVoltage2))
                        .addRow(TheApp.getStringById(R.string.ICIavg),
                                UnitFormatter.formatAmps(diode2AverageMax))
                        .addRow(TheApp.getStringById(R.string.ICIrms),
                                UnitFormatter.formatAmps(diode2RmsMax))
                        .addRow(TheApp.getStringById(R.string.ICIpeak),
                                UnitFormatter.formatAmps(diode2PeakMax))
                        .addRow(TheApp.getStringById(R.string.ICPwrDissipation),
                                UnitFormatter.formatWatts(diode2LossMax)));

        // The Cclp ripple current is switch2RmsMax, because Q2 and the clamp capacitor carry the
        // same clamp current.
        items.add(
                new ComponentValue(
                        this,
                        "Cclp",
                        5,
                        clampCapacitance,
                        clampCapacitance)
                        .addRow(TheApp.getStringById(R.string.ICVmax),
                                UnitFormatter.formatVolts(clampVoltageMax))
                        .addRow(TheApp.getStringById(R.string.ICRippleCurrent),
                                UnitFormatter.formatAmps(switch2RmsMax))
                        .addRow(TheApp.getStringById(R.string.ICEsr),
                                UnitFormatter.formatResistance(cinReactance()))
        );

        // Cin's voltage rating is the highest input plus half the ripple: 72 + 0.18 = 72.18 V.
        items.add(
                new ComponentValue(
                        this,
                        "Cin",
                        5,
                        inputCapacitance,
                        inputCapacitance)
                        .addRow(TheApp.getStringById(R.string.ICVmax),
                                UnitFormatter.formatVolts(inputVoltageMax + inputRippleVoltage * 0.5))
                        .addRow(TheApp.getStringById(R.string.ICRippleCurrent),
                                UnitFormatter.formatAmps(inputCapRmsMax))
                        .addRow(TheApp.getStringById(R.string.ICEsr),
                                UnitFormatter.formatResistance(cclpReactance()))
        );

        items.add(
                new ComponentValue(
                        this,
                        "Cout",
                        5,
                        outputCapacitance,
                        outputCapacitance)
                        .addRow(TheApp.getStringById(R.string.ICVmax),
                                UnitFormatter.formatVolts(outputVoltage + outputRippleVoltage * 0.5))
                        .addRow(TheApp.getStringById(R.string.ICRippleCurrent),
                                UnitFormatter.formatAmps(outputCapRmsMax))
                        .addRow(TheApp.getStringById(R.string.ICEsr),
                                UnitFormatter.formatResistance(outputEsr))
        );

        // T1 combines primary values (RMS, and Q1's peak) with secondary values taken from D1's
        // RMS and the secondary peak.
        items.add(
                new ComponentValue(
                        this,
                        "T1",
                        8,
                        primaryInductanceNominal,
                        primaryInductance)
                        .addRow(TheApp.getStringById(R.string.ICLratios),
                                UnitFormatter.formatNumber(turnsRatio) + ":1")
                        .addRow(TheApp.getStringById(R.string.ICLwp),
                                UnitFormatter.formatHenrysCompact(primaryInductance))
                        .addRow(TheApp.getStringById(R.string.ICIrmsWp),
                                UnitFormatter.formatAmps(primaryRmsMax))
                        .addRow(TheApp.getStringById(R.string.ICIpeakWp),
                                UnitFormatter.formatAmps(switch1PeakMax))
                        .addRow(TheApp.getStringById(R.string.ICLws),
                                UnitFormatter.formatHenrysCompact(reflectedInductance()))
                        .addRow(TheApp.getStringById(R.string.ICIrmsWs),
                                UnitFormatter.formatAmps(diode1RmsMax))
                        .addRow(TheApp.getStringById(R.string.ICIpeakWs),
                                UnitFormatter.formatAmps(secondaryPeakMax))
        );

        String text = TheApp.formatString(R.string.PwrConvSchInTurnRatio1,
                UnitFormatter.formatNumber(turnsRatio));
        items.add(
                new ComponentValue(this, "TR", -49, text));

        items.add(
                new ComponentValue(
                        this,
                        "L1",
                        8,
                        inductanceNominal,
                        inductance)
                        .addRow(TheApp.getStringById(R.string.ICIrms),
                                UnitFormatter.formatAmps(inductorRmsMax))
                        .addRow(TheApp.getStringById(R.string.ICIpeak),
                                UnitFormatter.formatAmps(secondaryPeakMax))
        );

        // Input current at each end is input power over input voltage: 38 / 36 = 1.06 A and 38 /
        // 72 = 0.53 A.
        text = UnitFormatter.formatVolts(inputVoltageMin)
                + "…" + UnitFormatter.formatVolts(inputVoltageMax);
        items.add(
                new ComponentValue(this, "Vi", -49, text));

        text = UnitFormatter.formatAmps(inputPowerAtMin / inputVoltageMin)
                + "…" + UnitFormatter.formatAmps(inputPowerAtMax / inputVoltageMax);
        items.add(
                new ComponentValue(this, "Ii", -49, text));

        text = UnitFormatter.formatWatts(inputPowerAtMin)
                + "…" + UnitFormatter.formatWatts(inputPowerAtMax);
        items.add(
                new ComponentValue(this, "Pi", -49, text));

        text = TheApp.formatString(R.string.PwrConvSchInVripple1,
                UnitFormatter.formatVolts(inputRippleVoltage));
        items.add(
                new ComponentValue(this, "Ri", -49, text));

        text = UnitFormatter.formatVolts(outputVoltage);
        items.add(
                new ComponentValue(this, "Vo", -49, text));

        text = UnitFormatter.formatAmps(outputCurrent);
        items.add(
                new ComponentValue(this, "Io", -49, text));

        text = UnitFormatter.formatWatts(outputPower());
        items.add(
                new ComponentValue(this, "Po", -49, text));

        text = TheApp.formatString(R.string.PwrConvSchInVripple1,
                UnitFormatter.formatVolts(outputRippleVoltage));
        items.add(
                new ComponentValue(this, "Ro", -49, text));

        double frequency = responseFrequency;
        String freqTxt = UnitFormatter.formatHertz(frequency);
        // ConverterModel computes both the impedance here and the Vu row at responseFrequency from
        // Cout and its ESR.
        text = String.format("%s @ %s",
                UnitFormatter.formatOhms(
                        ConverterModel.impedanceMagnitude(frequency, outputCapacitance, outputEsr)),
                freqTxt);
        items.add(
                new ComponentValue(this, "Zc", -49, text));

        text = TheApp.formatString(R.string.PwrConvSchVu3,
                UnitFormatter.formatVolts(
                        ConverterModel.capacitorRmsCurrent(
                                frequency,
                                outputCurrent,
                                outputCapacitance,
                                outputEsr)),
                UnitFormatter.formatAmps(outputCurrent),
                freqTxt);
        items.add(
                new ComponentValue(this, "Vu", -49, text));

        text = TheApp.formatString(R.string.PwrConvSchF1,
                UnitFormatter.formatHertz(switchFrequency));
        items.add(
                new ComponentValue(this, "Fsw", -49, text));

        text = TheApp.formatString(R.string.PwrConvSchT1,
                UnitFormatter.formatSeconds(1.0 / switchFrequency));
        items.add(
                new ComponentValue(this, "T", -49, text));

        // Dmin comes from the highest input: 30 %, with 1.2 µs on and 2.8 µs off. Dmax, below, is
        // 60 %, with 2.4 µs on and 1.6 µs off.
        double x = dutyCycleAt(inputVoltageMax);
        text = TheApp.formatString(R.string.PwrConvSchDCmin3,
                UnitFormatter.formatPercent(x * 100.0),
                UnitFormatter.formatSeconds(x / switchFrequency),
                UnitFormatter.formatSeconds((1.0 - x) / switchFrequency));
        items.add(
                new ComponentValue(this, "Dmin", -49, text));

        x = dutyCycleAt(inputVoltageMin);
        text = TheApp.formatString(R.string.PwrConvSchDCmax3,
                UnitFormatter.formatPercent(100.0 * x),
                UnitFormatter.formatSeconds(x / switchFrequency),
                UnitFormatter.formatSeconds((1.0 - x) / switchFrequency));
        items.add(
                new ComponentValue(this, "Dmax", -49, text));

        // 45.2 kHz at the lowest input and 79.1 kHz at the highest, with the defaults.
        text = TheApp.formatString(R.string.PwrConvSchFclp2,
                UnitFormatter.formatHertz(clampCornerFrequency(inputVoltageMin)),
                UnitFormatter.formatHertz(clampCornerFrequency(inputVoltageMax)));
        items.add(
                new ComponentValue(this, "Fclp", -49, text));

        // With the defaults this reads 1.14 A and 2.0 A, 11.4 % and 20 %.
        text = TheApp.formatString(R.string.PwrConvSchIripple4,
                UnitFormatter.formatAmps(rippleAtMin),
                UnitFormatter.formatAmps(rippleAtMax),
                UnitFormatter.formatPercent(ripplePercentAtMin),
                UnitFormatter.formatPercent(ripplePercentAtMax));
        items.add(
                new ComponentValue(this, "Ir", -49, text));

        // With the defaults this reads 0.088 A and 5 %.
        text = TheApp.formatString(R.string.PwrConvSchMaxImag2,
                UnitFormatter.formatAmps(magnetizingPeakMax),
                UnitFormatter.formatPercent(magnetizingPercentMax));
        items.add(
                new ComponentValue(this, "Im", -49, text));

        return items;
    }

    @Override
    public final float[][] getCurve()
    {
        return new float[][]{
                {1.0f, 1.0f},
                {1.0f, 1.0f},
                {1.0f, 1.0f},
                {1.0f, 1.0f},
                {1.0f}
        };
    }

    @Override
    public final ArrayList getSecondaryItems(boolean clearOnFailure)
    {
        ArrayList items = new ArrayList<>();

        // Shows the duty at the highest input, then at the lowest: 0.30 and 0.60.
        items.add(
                new InfoRow(
                        TheApp.getStringById(R.string.PwrConvDuty),
                        TheApp.formatString(R.string.PwrConvDutyParam2,
                                UnitFormatter.formatNumber(dutyCycleAt(inputVoltageMax)),
                                UnitFormatter.formatNumber(dutyCycleAt(inputVoltageMin))))
        );

        // 3.30 Ω with the defaults, which gives a minimum load of 1.0 A.
        double resistance = criticalLoadResistance();

        items.add(
                new InfoRow(
                        TheApp.getStringById(R.string.PwrConvMinLoad),
                        UnitFormatter.formatResistance(resistance) + " / " + UnitFormatter.formatAmps(outputVoltage / resistance))
        );

        return items;
    }

    @Override
    public final ArrayList getDisplayItems(boolean clearOnFailure)
    {
        ArrayList lit;

        // HiSide uses buildDesignCurves; LowSide falls to the default branch and uses
        // buildDesignCurvesAlt.
        switch (topology)
        {
            case HiSide:
                lit = buildDesignCurves();
                break;
            default:
                lit = buildDesignCurvesAlt();
                break;
        }

        addBoundaryPolyline(lit, 75.0f, 100.0f);

        ConverterModel.addSweepCurveF(lit, 375.0f, 125.0f);

        ConverterModel.addSweepCurveF(lit, 450.0f, 350.0f);

        ConverterModel.addSweepCurveE(lit, 500.0f, 125.0f);

        lit.add(new Polyline(
                SchematicElement.DASHED,
                new float[]{725.0f, 775.0f},
                new float[]{-10.0f, -10.0f}));

        lit.add(new Polyline(
                SchematicElement.DASHED,
                new float[]{725.0f, 775.0f},
                new float[]{-35.0f, -35.0f}));

        ConverterModel.addSweepCurveH(lit, 650.0f, -35.0f);

        lit.add(new Polyline(
                SchematicElement.FRAME, 0.1f,
                new float[]{365, 365, 545, 545, 365},
                new float[]{75, 75 + 40, 75 + 40, 75 + 0, +75}));

        // These TextLabel names repeat the keys of the ComponentValue entries from
        // getPrimaryItems.
        lit.add(new TextLabel("TR", 375, 75 + 10));

        lit.add(new TextLabel("Vi", 0, 350));
        lit.add(new TextLabel("Ii", 0, 330));
        lit.add(new TextLabel("Pi", 0, 310));
        lit.add(new TextLabel("Ri", 0, 150));

        lit.add(new TextLabel("Vo", 675, 350));
        lit.add(new TextLabel("Io", 675, 330));
        lit.add(new TextLabel("Po", 675, 310));

        lit.add(new TextLabel("Vu", 775, 50, 1));
        lit.add(new TextLabel("Zc", 775, 25, 1));
        lit.add(new TextLabel("Ro", 775, 0, 1));

        lit.add(new TextLabel("Fsw", 0, 25));
        lit.add(new TextLabel("T", 0, 0));

        lit.add(new TextLabel("Dmin", 125, -75));
        lit.add(new TextLabel("Dmax", 125, -75 - 25));
        lit.add(new TextLabel("Fclp", 125, -75 - 50));
        lit.add(new TextLabel("Ir", 125, -75 - 75));
        lit.add(new TextLabel("Im", 125, -75 - 75 - 25));

        return lit;
    }

    /**
     * Must run after calculate, because every formula here reads the fields calculate fills.
     */
    @Override
    public final void computeTable(double[] first, double[] second, double[] third)
    {
        // Np/Ns reaches the DC maximum duty at the lowest input: 36 * 0.6 / 3.8 = 5.684, so the
        // duty is about 0.60 at 36 V and about 0.30 at 72 V.
        turnsRatio = inputVoltageMin * dutyCycleLimit / (outputVoltage + diodeDrop);
        // The nominal and actual values start equal; findNode and getPrimaryItems report both.
        turnsRatioNominal = turnsRatio;
        // Magnetizing ripple is dImag of the reflected load over the longest on time: 36 * 0.6 /
        // (250 kHz * 0.05 * 10 A / 5.684) = 982.2 uH.
        primaryInductance = inputVoltageMin * dutyCycleLimit / (switchFrequency * magnetizingRippleRatio * outputCurrent / turnsRatio);
        primaryInductanceNominal = primaryInductance;
        // Output inductor ripple is dImax of the load at the highest input: 3.8 * 0.7 / (0.2 *
        // 10 A * 250 kHz) = 5.32 uH.
        inductance = (outputVoltage + diodeDrop) * (1.0 - dutyCycleAt(inputVoltageMax)) / (inductorRippleRatio * outputCurrent * switchFrequency);
        inductanceNominal = inductance;
        // The turns ratio and inductances are set before the design. responseFrequency must come
        // after computeDesign, because maxRippleLimit reads clampCapacitance.
        computeDesign();
        responseFrequency = maxRippleLimit();
    }

    @Override
    public final void computeResponse(double[] first, double[] second, double[] third)
    {
    }

    @Override
    public final String[] getOptions()
    {
        // Only the two transformer entries are localized labels; evaluate checks them in its
        // default branch.
        return new String[]{"Q1", "Q2", "D1", "D2", "L1", transformerPrimaryLabel, transformerSecondaryLabel,
                "Cclp", "Cout", "Cin"};
    }

    @Override
    public final void calculate(DataMap data) throws AnalysisException
    {
        // Fsw is in kHz; DC, dImag and dImax are percentages.
        topology = (Topology) data.getObject("ACT");
        inputVoltageMin = data.getDouble("Vinmin");
        inputVoltageMax = data.getDouble("Vinmax");
        outputVoltage = data.getDouble("Vout");
        outputCurrent = data.getDouble("Iout");
        magnetizingRippleRatio = data.getDouble("dImag") * 0.01;
        inductorRippleRatio = data.getDouble("dImax") * 0.01;
        dutyCycleLimit = data.getDouble("DC") * 0.01;
        switchFrequency = data.getDouble("Fsw") * 1000.0;
        // Not a user input: this 0.5 is the one in the 3.8 used by every worked number.
        diodeDrop = 0.5;
        // 0.36 V and 0.033 V with the defaults.
        inputRippleVoltage = inputVoltageMin * 0.01;
        outputRippleVoltage = outputVoltage * 0.01;
    }

    @Override
    public final double getScore()
    {
        // Returns the lowest input voltage, 36 V with the defaults.
        return inputVoltageMin;
    }

    @Override
    public final WaveformSummary evaluate(String node, double inputVoltage, double loadCurrent)
    {
        // Solves first because every waveform builder reads the one-point fields. This replaces
        // the values computeDesign left in them, but leaves the maxima and the sized parts
        // untouched.
        solveRipple(inputVoltage, loadCurrent);
        switch (node)
        {
            case "D1":
                return diode1Waveform(inputVoltage);
            case "D2":
                return diode2Waveform(inputVoltage);
            case "L1":
                return inductorWaveform(inputVoltage);
            case "Q1":
                return switch1Waveform(inputVoltage);
            case "Q2":
                return switch2Waveform(inputVoltage);
            case "Cin":
                return inputCapacitorWaveform(inputVoltage);
            case "Cclp":
                return clampCapacitorWaveform(inputVoltage);
            case "Cout":
                return outputCapacitorWaveform();
            default:
                // The localized labels are not compile-time constants, so they cannot be case
                // labels and are compared here instead.
                if (transformerPrimaryLabel.equals(node))
                {
                    return primaryWaveform(inputVoltage);
                }
                if (transformerSecondaryLabel.equals(node))
                {
                    return secondaryWaveform(inputVoltage);
                }
                // An unknown node gets an empty summary rather than null.
                return new WaveformSummary();
        }
    }

    @Override
    public final String getTitle(Settings settings)
    {
        // Voltage mode formats settings.factor as volts. Current mode shows maxValue as amps,
        // minValue as a percent and the compensation voltage.
        if (settings.active)
        {
            return TheApp.formatString(R.string.PwrLblVMDescr4,
                    TheApp.getStringById(R.string.PwrLblCCM),
                    UnitFormatter.formatVolts(inputVoltageMin),
                    UnitFormatter.formatAmps(outputCurrent),
                    UnitFormatter.formatVolts(settings.factor));
        }
        return TheApp.formatString(R.string.PwrLblCMDescr6,
                TheApp.getStringById(R.string.PwrLblCCM),
                UnitFormatter.formatVolts(inputVoltageMin),
                UnitFormatter.formatAmps(outputCurrent),
                UnitFormatter.formatAmps(settings.maxValue),
                UnitFormatter.formatPercent(settings.minValue * 100.0),
                UnitFormatter.formatVolts(compensationVoltage(settings)));
    }

    @Override
    public final double[] getXValues(Settings settings)
    {
        // After computeDesign this equals switchFrequency, 250 kHz, because outputEsr is Cout's
        // reactance at fs.
        return new double[]{
                1.0 / (outputCapacitance * 6.283185307179586 * outputEsr)
        };
    }

    @Override
    public final double[] getYValues(Settings settings)
    {
        double inputVoltage = inputVoltageMin;
        double clampFrequency = clampCornerFrequency(inputVoltage);
        if (settings.active)
        {
            // The LC double pole is 1 / (2π √(5.32 µH * 30.3 µF)) = 12.5 kHz. The second entry is
            // the clamp corner at the lowest input, 45.2 kHz.
            return new double[]{
                    1.0 / (Math.sqrt(inductance * outputCapacitance) * 6.283185307179586),
                    clampFrequency
            };
        }
        // Repeats the fillCurrentModeResponse coefficients and returns constant / (2π firstOrder)
        // as the pole, so the two places must stay in step.
        double slope = (inputVoltage / turnsRatio - outputVoltage - diodeDrop)
                / (settings.maxValue * turnsRatio * inductance);
        double duty = dutyCycleAt(inputVoltage);
        double loadResistance = outputVoltage / outputCurrent;
        double samplingTerm = inductance * Math.PI * Math.PI;
        double compensation = (1.0 - duty) * compensationVoltage(settings) / slope + 0.5 - duty;
        double compensationFactor = compensation / (switchFrequency * inductance);
        return new double[]{
                1.0 / ((outputCapacitance * loadResistance
                        + 1.0 / (samplingTerm * switchFrequency * switchFrequency) * loadResistance
                        + compensationFactor * inductance) * 6.283185307179586
                        / (compensationFactor * loadResistance + 1.0)),
                clampFrequency
        };
    }

    @Override
    public final String[] getUnits(Settings settings)
    {
        // A single name for the single value getXValues returns.
        return new String[]{"Fz.esr"};
    }

    @Override
    public final double getLoad()
    {
        // Returns the highest input voltage, 72 V with the defaults.
        return inputVoltageMax;
    }

    @Override
    public final double getPower()
    {
        // One hundredth of the load current: 0.1 with the default 10 A.
        return outputCurrent * 0.01;
    }
    // endregion
}
