/*
 * Models a DC-DC converter with switch Q1, diode D1, two inductors L1 and L2 that may be coupled,
 * and capacitors Cin, Cdc and Cout. calculate reads the entered inputs. computeTable then sizes
 * the inductors and capacitors and, through resetMaxima, runs computeOperatingPoint at maximum and
 * then minimum input voltage to collect worst-case stresses. The display methods read those stored
 * fields without writing any, so calculate and computeTable must run first. evaluate reruns
 * computeOperatingPoint for one input voltage and load and draws a component's three-period
 * waveform from the fields it leaves; computeResponse and getYValues give the small-signal
 * control-to-output response.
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
 * Holds all inputs, sizing results and the last operating point in fields rather than passing them
 * between methods, so results depend on call order: calculate, then computeTable, then any display
 * or evaluate call.
 */
final class ZetaBasicConverter extends CircuitComponent implements Analysis, Evaluator {

    /**
     * The operating-point results, from here down to coutCurrentHigh, are overwritten by every
     * computeOperatingPoint call; the stamp builders and updateMaxima read them, so they always
     * describe whichever input voltage and load was computed last.
     */
    private double coutRms;
    private double inputPower;
    private double onTime;
    private double offTime;
    /**
     * Zero in continuous conduction; isContinuousMode and buildFrequencyGrid both depend on it.
     */
    private double idleTime;
    private double cinCurrentLow;
    private double cinCurrentHigh;
    private double cinCurrentStart;
    private double cinRms;
    private double switchCurrentMin;
    private double switchCurrentPeak;
    private double q1Rms;
    private double q1Avg;
    private double d1Rms;
    private double d1Avg;
    private double l1CurrentMin;
    private double l1CurrentMax;
    private double l1Rms;
    private double l1Avg;
    private double l1Ripple;
    private double l2CurrentMin;
    private double l2CurrentMax;
    private double l2Rms;
    private double l2Avg;
    private double l2Ripple;
    /**
     * Full swing of the Cdc voltage over a period; the stamps add or subtract half of it around
     * their voltage levels.
     */
    private double cdcRippleVoltage;
    private double cdcOnCurrentStart;
    private double cdcOffCurrentEnd;
    private double cdcOffCurrentStart;
    private double cdcOnCurrentEnd;
    private double cdcRms;
    private double coutCurrentLow;
    private double coutCurrentHigh;
    /**
     * Set from the "L" choice by calculate and null before that; computeTable compares it with
     * Topology.Coupled, so a null value sizes the windings as uncoupled.
     */
    private Topology coupling = null;
    private double inputVoltageMin = 0.0;
    private double inputVoltageMax = 0.0;
    private double outputVoltage = 0.0;
    private double outputCurrent = 0.0;
    private double switchingFrequency = 0.0;
    private double phaseMargin = 0.0;
    private double gainMargin = 0.0;
    /**
     * Fixed at 0.5 by calculate and used as a voltage: added to Vout in every duty-cycle and
     * current formula, shown as D1's forward voltage, and multiplied by D1's average current for
     * its dissipation.
     */
    private double seriesResistance = 0.0;
    /**
     * inputEsr and outputEsr are voltages, 1 % of Vinmin and of Vout (0.08 V and 0.12 V at the
     * default inputs); computeTable and resetMaxima divide by them to size Cdc, Cin and Cout.
     */
    private double inputEsr = 0.0;
    private double outputEsr = 0.0;
    /**
     * 0.83 for coupled windings and 0.0 otherwise; every mutual-inductance term in this class is
     * this value times sqrt(L1·L2).
     */
    private double couplingCoefficient = 0.0;
    /**
     * Crossover limit from computeMaxFrequency, set at the end of computeTable; findNode returns
     * it for both "Vu" and "Zc".
     */
    private double cutoffFrequency = 0.0;
    /**
     * computeTable makes the A and B values of each inductor and of Cdc equal; every formula uses
     * B, and A is only passed on for display.
     */
    private double l1InductanceA = 0.0;
    private double l1InductanceB = 0.0;
    private double l2InductanceA = 0.0;
    private double l2InductanceB = 0.0;
    private double cdcCapacitanceA = 0.0;
    private double cdcCapacitanceB = 0.0;
    /**
     * cinCapacitance and coutCapacitance are set at the end of resetMaxima, after both operating
     * points, because they need the Vinmin input current and the Vinmax L2 ripple.
     */
    private double cinCapacitance = 0.0;
    private double coutCapacitance = 0.0;
    /**
     * Not an entered value: resetMaxima sets it to Cout's reactance at fsw, 1 / (2π·fsw·Cout), so
     * once sized, Cout·coutEsr equals 1 / (2π·fsw).
     */
    private double coutEsr = 0.0;
    /**
     * Worst-case stresses over the two input-voltage corners, zeroed and refilled by resetMaxima
     * through updateMaxima; the ripple fields with suffix A hold the Vinmin corner and those with
     * B the Vinmax corner.
     */
    private double l1RmsMax = 0.0;
    private double l1PeakMax = 0.0;
    private double l1RippleA = 0.0;
    private double l1RippleB = 0.0;
    private double l2RmsMax = 0.0;
    private double l2PeakMax = 0.0;
    private double l2RippleA = 0.0;
    private double l2RippleB = 0.0;
    private double q1IrmsMax = 0.0;
    private double q1IpeakMax = 0.0;
    private double q1IrippleMax = 0.0;
    private double q1VmaxMax = 0.0;
    private double d1IavgMax = 0.0;
    private double d1IrmsMax = 0.0;
    private double d1PowerMax = 0.0;
    private double cinRippleMax = 0.0;
    private double cdcRippleMax = 0.0;
    private double coutRippleMax = 0.0;
    private double cdcVoltageMax = 0.0;
    /**
     * Input power at each input-voltage corner; getPrimaryItems divides each by its matching input
     * voltage to show the input-current range.
     */
    private double inputPowerAtVinMin = 0.0;
    private double inputPowerAtVinMax = 0.0;

    /**
     * Registers the entry fields under the keys that calculate reads back, so a key renamed here
     * must be renamed there too. The texts 8, 18, 12, 1, 500 and 25 are the inputs behind the
     * worked numbers in this class's comments.
     */
    ZetaBasicConverter(int id) {
        super(ConverterTopology.ZetaBasic, id);
        AbstractMap map = getContext();
        map.put("Vinmin", new Message(3, R.string.PwrInVinMin, "8", 0.1, 10000.0));
        map.put("Vinmax", new Message(3, R.string.PwrInVinMax, "18", 0.1, 10000.0));
        map.put("Vout", new Message(3, R.string.PwrInVout, "12", 0.1, 10000.0));
        map.put("Iout", new Message(3, R.string.PwrInIout, "1", 0.001, 500.0));
        // A choice entry listing the Topology constants with Coupled passed first; calculate casts
        // the stored object back to Topology.
        map.put("L", new Message(5, R.string.PwrConvInCaldatiaL, Topology.Coupled, Topology.values()));
        map.put("Fsw", new Message(3, R.string.PwrConvInFswK, "500", 10.0, 10000.0));
        map.put("dImaxL1", new Message(3, R.string.PwrConvInMaxDInd1, "25", 1.0, 200.0));
        map.put("dImaxL2", new Message(3, R.string.PwrConvInMaxDInd2, "25", 1.0, 200.0));
    }

    /**
     * Draws Cin over the 21 time points of buildFrequencyGrid. The voltage is held at the input
     * voltage d1. The current runs from cinCurrentStart down to cinCurrentLow while Q1 is on, then
     * sits at cinCurrentHigh, the average input current, through the off and idle intervals. All
     * three arrays must keep 21 entries in the grid's order.
     */
    private WaveformSummary buildCinStamp(double d1) {
        double start = cinCurrentStart;
        double low = cinCurrentLow;
        double high = cinCurrentHigh;
        return new WaveformSummary(
                buildFrequencyGrid(),
                new double[] { d1, d1, d1, d1, d1, d1, d1, d1, d1, d1, d1, d1, d1, d1, d1, d1, d1, d1, d1, d1, d1 },
                new double[] {
                        start, start, low, high, high, high, high,
                        start, low, high, high, high, high,
                        start, low, high, high, high, high,
                        start, low
                },
                describeWaveform(),
                WaveformSummary.voltageSummary("Cin", d1, d1),
                WaveformSummary.currentSummary("Cin", cinCurrentLow, cinCurrentHigh, cinRms, 0.0)
        );
    }

    /**
     * Cout current is the L2 current minus the load current: it rises from coutCurrentLow to
     * coutCurrentHigh during the on time, falls back during the off time and stays low through any
     * idle time, while the voltage is flat at Vout.
     */
    private WaveformSummary buildCoutStamp() {
        double outV = outputVoltage;
        double low = coutCurrentLow;
        double high = coutCurrentHigh;
        return new WaveformSummary(
                buildFrequencyGrid(),
                new double[] { outV, outV, outV, outV, outV, outV, outV, outV, outV, outV, outV, outV, outV, outV, outV, outV, outV, outV, outV, outV, outV },
                new double[] {
                        low, low, high, high, low, low, low,
                        low, high, high, low, low, low,
                        low, high, high, low, low, low,
                        low, high
                },
                describeWaveform(),
                WaveformSummary.voltageSummary("Cout", outputVoltage, outputVoltage),
                WaveformSummary.currentSummary("Cout", coutCurrentLow, coutCurrentHigh, coutRms, 0.0)
        );
    }

    /**
     * D1 sees minus (Vin + Vout), shifted by half the Cdc ripple, while Q1 conducts, and
     * seriesResistance, its 0.5 forward drop, while D1 itself conducts. In discontinuous mode the
     * idle points drop to −Vout, and the current is switchCurrentMin everywhere but the turn-off
     * peak. That minimum is zero there because computeOperatingPoint sets L2's minimum to minus
     * L1's.
     */
    private WaveformSummary buildD1Stamp(double d1) {
        double outV = outputVoltage;
        // At 18 V in, 12 V out and a 0.309 V Cdc ripple, a = −30.15 V at the start of the on time
        // and b = −29.85 V at its end.
        double a = -(d1 + outV + 0.5 * cdcRippleVoltage);
        double b = (cdcRippleVoltage * 0.5) - (d1 + outV);
        double c = -outV;
        double min = switchCurrentMin;
        double peak = switchCurrentPeak;

        double[] voltages;
        double[] currents;
        // In continuous mode D1 carries no current during the on interval and ramps from
        // switchCurrentPeak down to switchCurrentMin while off.
        if (isContinuousMode()) {
            double esr = seriesResistance;
            voltages = new double[] { a, a, b, esr, esr, esr, esr, a, b, esr, esr, esr, esr, a, b, esr, esr, esr, esr, a, b };
            currents = new double[] {
                    0.0, 0.0, 0.0, peak, min, min, min,
                    0.0, 0.0, peak, min, min, min,
                    0.0, 0.0, peak, min, min, min,
                    0.0, 0.0
            };
        } else {
            double esr = seriesResistance;
            voltages = new double[] { a, a, b, esr, esr, c, c, a, b, esr, esr, c, c, a, b, esr, esr, c, c, a, b };
            currents = new double[] {
                    min, min, min, peak, min, min, min,
                    min, min, peak, min, min, min,
                    min, min, peak, min, min, min,
                    min, min
            };
        }

        return new WaveformSummary(
                buildFrequencyGrid(),
                voltages,
                currents,
                describeWaveform(),
                WaveformSummary.voltageSummary("D1", a, seriesResistance),
                WaveformSummary.currentSummary("D1", switchCurrentMin, switchCurrentPeak, d1Rms, d1Avg)
        );
    }

    /**
     * L1 has the input voltage d1 across it while Q1 is on. While off it has minus (Vout + 0.5),
     * with half the Cdc ripple moving it from b at turn-off to a at the end, and in discontinuous
     * mode the idle points are zero. Its current ramps from l1CurrentMin to l1CurrentMax over the
     * on time and back over the off time.
     */
    private WaveformSummary buildL1Stamp(double d1) {
        double outV = outputVoltage;
        double esr = seriesResistance;
        double a = -(outV + esr + cdcRippleVoltage * 0.5);
        double b = (cdcRippleVoltage * 0.5) - (outV + esr);
        double min = l1CurrentMin;
        double max = l1CurrentMax;

        double[] voltages;
        if (isContinuousMode()) {
            voltages = new double[] { d1, d1, d1, b, a, a, a, d1, d1, b, a, a, a, d1, d1, b, a, a, a, d1, d1 };
        } else {
            voltages = new double[] { d1, d1, d1, b, a, 0.0, 0.0, d1, d1, b, a, 0.0, 0.0, d1, d1, b, a, 0.0, 0.0, d1, d1 };
        }

        return new WaveformSummary(
                buildFrequencyGrid(),
                voltages,
                new double[] {
                        min, min, max, max, min, min, min,
                        min, max, max, min, min, min,
                        min, max, max, min, min, min,
                        min, max
                },
                describeWaveform(),
                WaveformSummary.voltageSummary("L1", a, d1),
                WaveformSummary.currentSummary("L1", l1CurrentMin, l1CurrentMax, l1Rms, l1Avg)
        );
    }

    /**
     * L2's on-time voltage follows the Cdc voltage, from Vin plus half the ripple at turn-on (b)
     * down to Vin minus half at turn-off (a). Its off-time voltage is c = −(Vout + 0.5), and it is
     * zero during any idle time. The current pattern matches L1's but uses the L2 bounds.
     */
    private WaveformSummary buildL2Stamp(double d1) {
        double b = d1 + (cdcRippleVoltage * 0.5);
        double a = d1 - (cdcRippleVoltage * 0.5);
        double c = -(outputVoltage + seriesResistance);
        double min = l2CurrentMin;
        double max = l2CurrentMax;

        double[] voltages;
        if (isContinuousMode()) {
            voltages = new double[] { b, b, a, c, c, c, c, b, a, c, c, c, c, b, a, c, c, c, c, b, a };
        } else {
            voltages = new double[] { b, b, a, c, c, 0.0, 0.0, b, a, c, c, 0.0, 0.0, b, a, c, c, 0.0, 0.0, b, a };
        }

        return new WaveformSummary(
                buildFrequencyGrid(),
                voltages,
                new double[] {
                        min, min, max, max, min, min, min,
                        min, max, max, min, min, min,
                        min, max, max, min, min, min,
                        min, max
                },
                describeWaveform(),
                WaveformSummary.voltageSummary("L2", c, b),
                WaveformSummary.currentSummary("L2", l2CurrentMin, l2CurrentMax, l2Rms, l2Avg)
        );
    }

    /**
     * Q1 is at zero volts while on, with current rising from switchCurrentMin to
     * switchCurrentPeak. When off it blocks Vin + Vout + 0.5 plus the Cdc ripple, rising from b at
     * turn-off to a, and in continuous mode it then passes no current. In discontinuous mode the
     * idle points fall back to the input voltage d1, and the off and idle current is
     * switchCurrentMin, which is zero in that mode.
     */
    private WaveformSummary buildQ1Stamp(double d1) {
        double outV = outputVoltage;
        double esr = seriesResistance;
        // At 18 V in with a 0.309 V Cdc ripple, a = 18 + 12 + 0.5 + 0.155 = 30.65 V, the value
        // updateMaxima keeps as q1VmaxMax.
        double a = d1 + outV + esr + 0.5 * cdcRippleVoltage;
        double b = d1 + outV + esr - cdcRippleVoltage * 0.5;
        double min = switchCurrentMin;
        double peak = switchCurrentPeak;

        double[] voltages;
        double[] currents;
        if (isContinuousMode()) {
            voltages = new double[] { 0.0, 0.0, 0.0, b, a, a, a, 0.0, 0.0, b, a, a, a, 0.0, 0.0, b, a, a, a, 0.0, 0.0 };
            currents = new double[] {
                    min, min, peak, 0.0, 0.0, 0.0, 0.0,
                    min, peak, 0.0, 0.0, 0.0, 0.0,
                    min, peak, 0.0, 0.0, 0.0, 0.0,
                    min, peak
            };
        } else {
            voltages = new double[] { 0.0, 0.0, 0.0, b, a, d1, d1, 0.0, 0.0, b, a, d1, d1, 0.0, 0.0, b, a, d1, d1, 0.0, 0.0 };
            currents = new double[] {
                    min, min, peak, min, min, min, min,
                    min, peak, min, min, min, min,
                    min, peak, min, min, min, min,
                    min, peak
            };
        }

        return new WaveformSummary(
                buildFrequencyGrid(),
                voltages,
                currents,
                describeWaveform(),
                WaveformSummary.voltageSummary("Q1", 0.0, a),
                WaveformSummary.currentSummary("Q1", switchCurrentMin, switchCurrentPeak, q1Rms, q1Avg)
        );
    }

    // No idle interval in the switching period means continuous conduction.
    private boolean isContinuousMode() {
        // Reads idleTime from the last computeOperatingPoint, so each stamp must be built right
        // after the operating point it draws, as evaluate does.
        return (idleTime <= 0.0);
    }

    /**
     * Folds the operating point just computed for input voltage d1 into the running maxima, so it
     * must follow computeOperatingPoint at that same voltage. Q1's ripple is taken from the corner
     * with the largest Q1 RMS current, and only a strictly larger RMS replaces it.
     */
    private void updateMaxima(double d1) {
        l1RmsMax = Math.max(l1RmsMax, l1Rms);
        l1PeakMax = Math.max(l1PeakMax, l1CurrentMax);
        l2RmsMax = Math.max(l2RmsMax, l2Rms);
        l2PeakMax = Math.max(l2PeakMax, l2CurrentMax);
        cdcRippleMax = Math.max(cdcRippleMax, cdcRms);
        // Cdc is rated at the input voltage plus half its ripple, and Q1's maximum voltage adds
        // Vout + 0.5 on top: 18.15 V and 30.65 V at the 18 V corner with the default inputs.
        double d2 = d1 + (cdcRippleVoltage * 0.5);
        cdcVoltageMax = Math.max(cdcVoltageMax, d2);
        q1IpeakMax = Math.max(q1IpeakMax, switchCurrentPeak);
        if (q1IrmsMax < q1Rms) {
            q1IrmsMax = q1Rms;
            q1IrippleMax = switchCurrentPeak - switchCurrentMin;
        }

        q1VmaxMax = Math.max(q1VmaxMax, d2 + outputVoltage + seriesResistance);
        d1IavgMax = Math.max(d1IavgMax, d1Avg);
        d1IrmsMax = Math.max(d1IrmsMax, d1Rms);
        // D1 dissipation is its 0.5 forward voltage times its average current. In continuous
        // conduction that average works out to exactly Iout, so this is 0.5 W at 1 A.
        double d4 = seriesResistance * d1Avg;
        d1PowerMax = Math.max(d1PowerMax, d4);
        cinRippleMax = Math.max(cinRippleMax, cinRms);
        coutRippleMax = Math.max(coutRippleMax, coutRms);
    }

    /**
     * Clears every maximum, then evaluates the maximum-input corner before the minimum-input one,
     * so the operating-point fields end up holding the Vinmin results. It needs the inductances
     * and Cdc already set, as computeTable does just before calling it.
     */
    private void resetMaxima() {
        l1RmsMax = 0.0;
        l1PeakMax = 0.0;
        l1RippleA = 0.0;
        l1RippleB = 0.0;
        l2RmsMax = 0.0;
        l2PeakMax = 0.0;
        l2RippleA = 0.0;
        l2RippleB = 0.0;
        q1IrmsMax = 0.0;
        q1IpeakMax = 0.0;
        q1IrippleMax = 0.0;
        q1VmaxMax = 0.0;
        d1IavgMax = 0.0;
        d1IrmsMax = 0.0;
        d1PowerMax = 0.0;
        cinRippleMax = 0.0;
        cdcRippleMax = 0.0;
        coutRippleMax = 0.0;
        cdcVoltageMax = 0.0;
        inputPowerAtVinMin = 0.0;
        inputPowerAtVinMax = 0.0;

        // The Vinmax corner gives the largest winding ripple, 0.174 A in each winding at the
        // defaults, and Cout is sized from it below.
        computeOperatingPoint(inputVoltageMax, outputCurrent);
        l1RippleB = l1Ripple;
        l2RippleB = l2Ripple;
        inputPowerAtVinMax = inputPower;
        updateMaxima(inputVoltageMax);

        // The Vinmin corner gives the largest input current, 1.5625 A at 8 V, with 0.115 A of
        // ripple per winding at the defaults.
        computeOperatingPoint(inputVoltageMin, outputCurrent);
        l1RippleA = l1Ripple;
        l2RippleA = l2Ripple;
        inputPowerAtVinMin = inputPower;
        updateMaxima(inputVoltageMin);

        // Cin = Iin / (inputEsr·fsw): 1.5625 / (0.08 × 500 kHz) = 39.1 µF at the defaults.
        double d1 = rippleCurrentFactor(inputVoltageMin, outputCurrent);
        cinCapacitance = d1 / (inputEsr * switchingFrequency);
        // Cout = L2 ripple / (8·fsw·outputEsr): 0.1736 / (8 × 500 kHz × 0.12) = 0.362 µF, whose
        // reactance at fsw is then 0.88 Ω. coutCapacitance must be assigned before
        // computeOutputRipple reads it.
        coutCapacitance = l2RippleB / (switchingFrequency * 8.0 * outputEsr);
        coutEsr = computeOutputRipple();
    }

    /**
     * Solves one steady-state operating point for input voltage d1 and load current d2 and stores
     * the currents, times and ripple in the fields. It first assumes discontinuous conduction and
     * keeps that result if the on and off times leave idle time in the period; otherwise it uses
     * the continuous duty cycle. Each winding's inductance is raised by the mutual term
     * k·sqrt(L1·L2).
     */
    private void computeOperatingPoint(double d1, double d2) {
        // At the defaults both windings are 46.44 µH and k = 0.83, so the mutual term is 38.5 µH
        // and each effective inductance is about 85 µH.
        double mutual = couplingCoefficient * Math.sqrt(l1InductanceB * l2InductanceB);
        double l1Eff = l1InductanceB + mutual;
        double l2Eff = l2InductanceB + mutual;
        double period = 1.0 / switchingFrequency;

        double inCurrent = rippleCurrentFactor(d1, d2);
        double inductanceProduct = l1Eff * l2Eff;
        double twiceCurrent = 2.0 * d2;
        double chargeTerm = switchingFrequency * twiceCurrent * (outputVoltage + seriesResistance);
        double inductanceSum = l1Eff + l2Eff;

        // Simplified, the trial on time is sqrt(2·Iout·(Vout + 0.5)·Lp / fsw) / Vin, with Lp =
        // L1eff·L2eff / (L1eff + L2eff). The off time then follows from Vin·on = (Vout + 0.5)·off.
        // At 18 V with the defaults, Lp = 42.5 µH gives 2.56 µs on and 3.69 µs off, more than the
        // 2 µs period.
        double onNumerator = inductanceProduct * d1 * Math.sqrt(chargeTerm * inductanceSum / inductanceProduct);
        double fsw = switchingFrequency;
        double on = onNumerator / (d1 * d1 * fsw * inductanceSum);
        double off = inductanceProduct
                * Math.sqrt(twiceCurrent * fsw * inductanceSum * (outputVoltage + seriesResistance) / inductanceProduct)
                / (switchingFrequency * inductanceSum * (outputVoltage + seriesResistance));

        double idle = period - on - off;

        // A non-positive idle time means the converter runs in continuous conduction
        boolean continuous = idle <= 0.0;
        // At the defaults idle comes out negative at both corners, so the duty cycle is used:
        // 0.410 × 2 µs = 0.82 µs on at 18 V.
        if (continuous) {
            on = dutyCycle(d1) * period;
            off = period - on;
            idle = 0.0;
        }

        double onFraction = on * switchingFrequency;
        double offFraction = off * switchingFrequency;
        double idleFraction = switchingFrequency * idle;

        // Both windings see Vin for the on time; at 18 V that gives 18 × 0.82 µs / 85 µH = 0.174 A
        // peak-to-peak in L1.
        double voltSeconds = d1 * on;
        double l1RippleValue = voltSeconds / l1Eff;

        double activeFraction = onFraction + offFraction;
        // The minimum is placed so the period average equals the input current: the ramps average
        // min + ripple/2 over the active fraction, and the idle part sits at min. At 18 V this
        // gives 0.694 − 0.087 = 0.608 A up to 0.781 A.
        double l1Min = inCurrent - activeFraction * 0.5 * l1RippleValue;
        double l1Max = l1Min + l1RippleValue;

        double l2RippleValue = voltSeconds / l2Eff;

        double l2MeanSquare;
        double l1RmsValue;
        double l2Min;
        double l2Max;
        // In continuous mode L2 is centred on the load current. In discontinuous mode its minimum
        // is minus L1's, so during idle time the two winding currents cancel and the switch
        // current is zero.
        if (continuous) {
            l1RmsValue = Math.sqrt(ConverterModel.meanSquareRamp(l1Min, l1Max));
            l2Min = d2 - l2RippleValue * 0.5;
            l2Max = l2Min + l2RippleValue;
            l2MeanSquare = ConverterModel.meanSquareRamp(l2Min, l2Max);
        } else {
            l1RmsValue = Math.sqrt(ConverterModel.meanSquareRamp(l1Min, l1Max) * activeFraction
                    + idleFraction * l1Min * l1Min);
            l2Min = -l1Min;
            l2Max = l2Min + l2RippleValue;
            l2MeanSquare = ConverterModel.meanSquareRamp(l2Min, l2Max) * activeFraction
                    + idleFraction * l2Min * l2Min;
        }

        double l2RmsValue = Math.sqrt(l2MeanSquare);
        // Q1 and D1 share this current, which ramps between the summed winding minima and maxima:
        // 1.521 A to 1.868 A at 18 V with the defaults.
        double switchMin = l1Min + l2Min;
        double switchPeak = l1Max + l2Max;
        double switchSum = switchMin + switchPeak;

        // Each average is the ramp's midpoint times its conduction fraction. In continuous mode
        // D1's works out to Iout: 0.590 × 1.694 A = 1.00 A at 18 V.
        double q1AvgValue = onFraction * 0.5 * switchSum;
        double d1AvgValue = 0.5 * offFraction * switchSum;

        double switchMeanSquare;
        // In discontinuous mode the switch current starts from zero, so only the peak is needed
        // for its mean square.
        if (continuous) {
            switchMeanSquare = ConverterModel.meanSquareRamp(switchMin, switchPeak);
        } else {
            switchMeanSquare = ConverterModel.triangleMeanSquare(switchPeak);
        }

        double q1RmsValue = Math.sqrt(onFraction * switchMeanSquare);
        double d1RmsValue = Math.sqrt(switchMeanSquare * offFraction);

        // Cdc swings by the input current times the time Q1 is not on, divided by Cdc: 1.18 µs ×
        // 0.694 A / 2.65 µF = 0.309 V at 18 V.
        double cdcRipple = (period - on) * inCurrent / cdcCapacitanceB;

        // While Q1 is on, Cdc carries the L2 current (switch minus L1); while off, it carries
        // minus the L1 current. The idle interval holds −l1Min, hence the last RMS term.
        double offStart = -l1Max;
        double onEnd = switchPeak - l1Max;
        double onStart = switchMin - l1Min;
        double onMeanSquare = ConverterModel.meanSquareRamp(onStart, onEnd) * onFraction;
        double offEnd = -l1Min;
        double cdcRmsValue = Math.sqrt(onMeanSquare + ConverterModel.meanSquareRamp(offEnd, offStart) * offFraction
                + idleFraction * l1Min * l1Min);

        // Cin supplies the difference between the average input current and the switch current. In
        // continuous mode it goes from Iin − switchMin to Iin − switchPeak while on (−0.83 A to
        // −1.17 A at 18 V) and carries Iin while off.
        double cinLow = inCurrent - switchPeak;
        double coutLow = l2Min - d2;
        double coutHigh = l2Max - d2;
        double coutRmsValue;
        double cinRmsValue;
        double cinStart;
        if (continuous) {
            cinStart = inCurrent - switchMin;
            cinRmsValue = Math.sqrt(onFraction * ConverterModel.meanSquareRamp(cinLow, cinStart)
                    + offFraction * inCurrent * inCurrent);
            coutRmsValue = Math.sqrt(ConverterModel.meanSquareRamp(coutLow, coutHigh));
        } else {
            cinRmsValue = Math.sqrt(onFraction * ConverterModel.meanSquareRamp(cinLow, inCurrent)
                    + (offFraction + idleFraction) * inCurrent * inCurrent);
            coutRmsValue = Math.sqrt(activeFraction * ConverterModel.meanSquareRamp(coutLow, coutHigh)
                    + idleFraction * coutLow * coutLow);
            cinStart = inCurrent;
        }

        // Input power is output power plus D1's loss: 12 W + 0.5 × 1.00 A = 12.5 W at either
        // corner with the defaults.
        double diodeLoss = seriesResistance * d1AvgValue;

        inputPower = outputVoltage * d2 + diodeLoss;
        // Stores every result at the end; the stamp builders, describeWaveform, updateMaxima and
        // isContinuousMode read these fields instead of recomputing them.
        onTime = on;
        offTime = off;
        idleTime = idle;
        cinCurrentStart = cinStart;
        cinCurrentLow = cinLow;
        cinCurrentHigh = inCurrent;
        cinRms = cinRmsValue;
        switchCurrentMin = switchMin;
        switchCurrentPeak = switchPeak;
        q1Rms = q1RmsValue;
        q1Avg = q1AvgValue;
        d1Rms = d1RmsValue;
        d1Avg = d1AvgValue;
        l1CurrentMin = l1Min;
        l1CurrentMax = l1Max;
        l1Rms = l1RmsValue;
        l1Avg = inCurrent;
        l1Ripple = l1RippleValue;
        l2CurrentMin = l2Min;
        l2CurrentMax = l2Max;
        l2Rms = l2RmsValue;
        l2Avg = d2;
        l2Ripple = l2RippleValue;
        cdcOffCurrentStart = offStart;
        cdcOnCurrentEnd = onEnd;
        cdcOnCurrentStart = onStart;
        cdcOffCurrentEnd = offEnd;
        cdcRippleVoltage = cdcRipple;
        cdcRms = cdcRmsValue;
        coutCurrentLow = coutLow;
        coutCurrentHigh = coutHigh;
        coutRms = coutRmsValue;
    }

    /**
     * Crossover limit: the smaller of fsw / 12 and one sixth of the lower of b and the Cdc
     * resonance. At the defaults b is the 11.2 kHz RHPZ and the resonance is 24.6 kHz, so min(41.7
     * kHz, 1.86 kHz) = 1.86 kHz.
     */
    private double computeMaxFrequency(double b) {
        return Math.min(switchingFrequency / 12.0, Math.min(b, stabilityFrequencyLimit()) / 6.0);
    }

    // Average input current (equals the average L1 current).
    private double rippleCurrentFactor(double b, double c) {
        // Power balance with the 0.5 drop added to Vout: 12.5 V × 1 A / 8 V = 1.5625 A at Vinmin,
        // and 0.694 A at 18 V.
        return (outputVoltage + seriesResistance) * c / b;
    }

    /**
     * Reactance of Cdc at fsw; computeTable sizes Cdc so that this equals outputEsr / Iout, 0.12 Ω
     * at the defaults.
     */
    private double cdcReactance() {
        return 1.0 / (switchingFrequency * 6.283185307179586 * cdcCapacitanceB);
    }

    /**
     * Reactance of Cin at fsw, about 8.1 mΩ at the defaults; getPrimaryItems shows it in Cin's ESR
     * row.
     */
    private double cinReactance() {
        return 1.0 / (switchingFrequency * 6.283185307179586 * cinCapacitance);
    }

    /**
     * Builds the static schematic: components at fixed coordinates with their label offsets,
     * ground symbols, wires and junction dots. Component names match the keys findNode uses, and
     * each ComponentLabel uses the same string resource as a row that getPrimaryItems adds for
     * that component, so a renamed part or row must change in both places.
     */
    static ArrayList buildSchematicLayout() {
        ArrayList items = new ArrayList();

        items.add(new Component(
                250.0F, 275.0F, SchematicElement.MOSFET, "Q1",
                -50.0F, 30.0F, 70.0F, -10.0F
        ));

        items.add(new Component(
                175.0F, 400.0F, SchematicElement.DIODE, "D1",
                -30.0F, 5.0F, 12.0F, 25.0F, 2,
                new Component.ComponentLabel[] {
                        new Component.ComponentLabel(
                                TheApp.getStringById(R.string.ICVfrw), 35.0F, 5.0F
                        ),
                        new Component.ComponentLabel(
                                TheApp.getStringById(R.string.ICPwrDissipation), 35.0F, -25.0F
                        )
                }
        ));

        items.add(new Component(
                50.0F, 275.0F, SchematicElement.CAPACITOR_VERTICAL, "Cin",
                -40.0F, 0.0F, 10.0F, 0.0F,
                new Component.ComponentLabel[] {
                        new Component.ComponentLabel(
                                TheApp.getStringById(R.string.ICRippleCurrent), 10.0F, -40.0F
                        ),
                        new Component.ComponentLabel(
                                TheApp.getStringById(R.string.ICEsr), 10.0F, -60.0F
                        )
                }
        ));

        items.add(new Component(
                300.0F, 375.0F, SchematicElement.CAPACITOR_VERTICAL, "Cdc",
                10.0F, 0.0F, 10.0F, -40.0F,
                new Component.ComponentLabel[] {
                        new Component.ComponentLabel(
                                TheApp.getStringById(R.string.ICVmax), 30.0F, -20.0F
                        ),
                        new Component.ComponentLabel(
                                TheApp.getStringById(R.string.ICRippleCurrent), 10.0F, -60.0F
                        ),
                        new Component.ComponentLabel(
                                TheApp.getStringById(R.string.ICEsr), 10.0F, -80.0F
                        )
                }
        ));

        items.add(new Component(
                625.0F, 375.0F, SchematicElement.CAPACITOR_VERTICAL, "Cout",
                -55.0F, 0.0F, 10.0F, 0.0F,
                new Component.ComponentLabel[] {
                        new Component.ComponentLabel(
                                TheApp.getStringById(R.string.ICRippleCurrent), 10.0F, -40.0F
                        ),
                        new Component.ComponentLabel(
                                TheApp.getStringById(R.string.ICEsr), 10.0F, -60.0F
                        )
                }
        ));

        items.add(new Component(
                625.0F, 300.0F, SchematicElement.RESISTOR_VERTICAL, "ESRcout",
                20.0F, -20.0F, 20.0F, -40.0F
        ));

        items.add(new Component(
                300.0F, 275.0F, SchematicElement.INDUCTOR_VERTICAL, "L1",
                25.0F, -40.0F, 25.0F, -60.0F,
                new Component.ComponentLabel[] {
                        new Component.ComponentLabel(
                                TheApp.getStringById(R.string.ICIrms), 25.0F, -80.0F
                        ),
                        new Component.ComponentLabel(
                                TheApp.getStringById(R.string.ICIpeak), 25.0F, -100.0F
                        )
                }
        ));

        items.add(new Component(
                425.0F, 400.0F, SchematicElement.INDUCTOR, "L2",
                0.0F, 20.0F, 30.0F, 20.0F,
                new Component.ComponentLabel[] {
                        new Component.ComponentLabel(
                                TheApp.getStringById(R.string.ICIrms), 0.0F, -25.0F
                        ),
                        new Component.ComponentLabel(
                                TheApp.getStringById(R.string.ICIpeak), 0.0F, -45.0F
                        )
                }
        ));

        items.add(new Component(50.0F, 225.0F, SchematicElement.GROUND));
        items.add(new Component(150.0F, 400.0F, SchematicElement.GROUND));
        items.add(new Component(300.0F, 150.0F, SchematicElement.GROUND));
        items.add(new Component(625.0F, 225.0F, SchematicElement.GROUND));

        items.add(new Polyline(
                new float[] { 0.0F, 175.0F }, new float[] { 300.0F, 300.0F }
        ));
        items.add(new Polyline(
                new float[] { 225.0F, 400.0F }, new float[] { 400.0F, 400.0F }
        ));
        items.add(new Polyline(
                new float[] { 275.0F, 300.0F, 300.0F },
                new float[] { 300.0F, 300.0F, 325.0F }
        ));
        items.add(new Polyline(
                new float[] { 550.0F, 725.0F }, new float[] { 400.0F, 400.0F }
        ));

        items.add(new Junction(50.0F, 300.0F));
        items.add(new Junction(300.0F, 300.0F));
        items.add(new Junction(300.0F, 400.0F));
        items.add(new Junction(625.0F, 400.0F));

        return items;
    }

    /**
     * Returns Cout's reactance at fsw, 1 / (2π·fsw·Cout). resetMaxima stores it in coutEsr, which
     * puts the ESR zero 1 / (2π·Cout·coutEsr) exactly at fsw.
     */
    private double computeOutputRipple() {
        return 1.0 / (switchingFrequency * 6.283185307179586 * coutCapacitance);
    }

    // Control-to-output response of the current-mode loop.
    private Complex[] currentModeResponse(double[] freqs, Complex[] out, Settings settings) {
        // Evaluates a rational function of s = jω at the Vinmin corner. den0 to den5 are the
        // denominator coefficients of s⁰ to s⁵, num0 to num2 those of the numerator. The numerator
        // is also multiplied by the ESR zero term 1 + jω·Cout·coutEsr. In the loop, even powers of
        // ω form the real parts and odd powers the imaginary parts, with signs from j² = −1.
        double vin = inputVoltageMin;
        double mutual = couplingCoefficient * Math.sqrt(l1InductanceB * l2InductanceB);
        double l1Eff = l1InductanceB + mutual;
        double l2Eff = l2InductanceB + mutual;
        double parallelL = l1Eff * l2Eff / (l1Eff + l2Eff);
        double rampSlope = vin / (settings.maxValue * parallelL);
        double duty = dutyCycle(vin);
        double esrZeroRate = 1.0 / (coutCapacitance * coutEsr);
        double vout = outputVoltage;
        double iout = outputCurrent;
        double totalCurrent = iout + rippleCurrentFactor(vin, iout);
        double loadR = vout / iout;
        double totalVoltage = vin + outputVoltage + seriesResistance;
        double fsw = switchingFrequency;
        // samplingCap resonates with the parallel inductance at half the switching frequency,
        // since parallelL·samplingCap = 1 / (π·fsw)²; it is 9.5 nF at the defaults, with parallelL
        // = 42.5 µH.
        double samplingCap = 1.0 / (parallelL * Math.PI * Math.PI * fsw * fsw);
        double offDuty = 1.0 - duty;
        // Dividing loadFactor by rampSlope cancels the inductance and settings.maxValue, leaving
        // rampFactor = settings.minValue·Vout·(1 − D) / Vin + 0.5 − D.
        double rampFactor = loadFactor(settings, parallelL) * offDuty / rampSlope + 0.5 - duty;
        double fswAgain = switchingFrequency;
        double rampGain = rampFactor / (fswAgain * parallelL);
        double currentRatio = totalCurrent / totalVoltage;
        double rampDuty = rampGain * duty;
        double currentTerm = currentRatio - rampDuty;
        double rampTerm = rampDuty - offDuty * duty / (fswAgain * 2.0 * parallelL);
        double crossTerm = (rampTerm - currentRatio) * duty;
        double sense = settings.maxValue;
        double senseDuty = duty * sense;
        double num0 = (-senseDuty + sense) * loadR;
        double l1 = l1InductanceB;
        double num1 = ((sense * crossTerm - senseDuty * rampTerm) * (l1 - mutual)
                - (sense * currentTerm + senseDuty * rampGain) * mutual) * loadR;
        double cdc = cdcCapacitanceB;
        double den0 = (crossTerm + rampGain - rampTerm + currentTerm) * loadR + 1.0;
        double cout = coutCapacitance;
        double termProduct = rampGain * crossTerm + currentTerm * rampTerm;
        double num2 = (sense * cdc * (l1 - mutual) - senseDuty * samplingCap * mutual) * loadR;
        double l2 = l2InductanceB;
        double twoMutual = 2.0 * mutual;
        double termDifference = currentTerm - rampTerm;
        double den1 = (cdc + cout + samplingCap + termProduct * l1) * loadR + (l2 + l1 - twoMutual) * crossTerm
                + rampGain * l2 + (l2 - mutual) * termDifference;
        double sampledCrossTerm = crossTerm * samplingCap;
        double mutualSq = mutual * mutual;
        double den2 = (rampGain * cdc * l1 + (rampGain * l2 + (l2 + l1 - twoMutual) * crossTerm
                + termDifference * (l2 - mutual)) * cout + sampledCrossTerm * l1) * loadR
                + (l2 + l1 - twoMutual) * cdc + samplingCap * l2 + (l1 * l2 - mutualSq) * termProduct;
        double den3 = (cout * cdc * (l2 + l1 - twoMutual) + samplingCap * cdc * l1 + samplingCap * cout * l2
                + termProduct * cout * (l1 * l2 - mutualSq)) * loadR
                + (rampGain * cdc + sampledCrossTerm) * (l1 * l2 - mutualSq);
        double den4 = ((rampGain * cdc + sampledCrossTerm) * cout * loadR + samplingCap * cdc) * (l1 * l2 - mutualSq);
        double den5 = samplingCap * cout * cdc * (l1 * l2 - mutualSq) * loadR;
        // out is filled in place and returned, so it must be at least as long as freqs.
        int length = freqs.length;
        for (int index = 0; index < length; index++) {
            double omega = freqs[index] * 6.283185307179586;
            double omegaSq = omega * omega;
            Complex response = new Complex(1.0, omega / esrZeroRate).multiply(num0 - omegaSq * num2, omega * num1);
            double omegaCube = omega * omegaSq;
            out[index] = response.divide(den0 - omegaSq * den2 + omegaSq * omegaSq * den4,
                    omega * den1 - omegaCube * den3 + omegaCube * omegaSq * den5);
        }
        return out;
    }

    /**
     * Continuous-conduction duty cycle with the 0.5 drop added to Vout: 12.5 / (18 + 12.5) = 0.410
     * at Vinmax and 12.5 / 20.5 = 0.610 at Vinmin.
     */
    private double dutyCycle(double d1) {
        double outV = outputVoltage;
        double esr = seriesResistance;
        return (outV + esr) / (d1 + outV + esr);
    }

    /**
     * settings.minValue·Vout divided by the given inductance and by settings.maxValue; getTitle
     * shows it in volts, and the current-mode formulas divide it by rampSlope.
     */
    private double loadFactor(Settings settings, double inductance) {
        return settings.minValue * outputVoltage / (inductance * settings.maxValue);
    }

    // Resonance limit of Cdc with the leakage inductance.
    private double stabilityFrequencyLimit() {
        double l1 = l1InductanceB;
        double l2 = l2InductanceB;
        // Leakage is L1 + L2 − 2k·sqrt(L1·L2): 2 × 46.44 µH × 0.17 = 15.8 µH when coupled, giving
        // 24.6 kHz with the 2.65 µF Cdc. A leakage of zero or less returns Double.MAX_VALUE, so
        // computeMaxFrequency then falls back on its other limits.
        double leakage = l1 + l2 - couplingCoefficient * 2.0 * Math.sqrt(l1 * l2);
        if (leakage > 0.0) {
            return 1.0 / (Math.sqrt(cdcCapacitanceB * leakage) * 6.283185307179586);
        }
        return Double.MAX_VALUE;
    }

    /**
     * Right-half-plane zero of the voltage-mode response at Vinmin, equal to 1 / (2π·|rhpzTerm|)
     * for the rhpzTerm built in voltageModeResponse. At the defaults, D = 0.610 and a mutual term
     * of 38.5 µH give 1 / (2π × 14.2 µs) = 11.2 kHz.
     */
    private double computeRhpzFrequency(Settings settings) {
        double vin = inputVoltageMin;
        double duty = dutyCycle(vin);
        double dutyMinusOne = duty - 1.0;
        double mutual = couplingCoefficient * Math.sqrt(l1InductanceB * l2InductanceB);
        return 1.0 / (outputCurrent * (mutual * dutyMinusOne - duty * l1InductanceB)
                * (vin - seriesResistance * dutyMinusOne) / (dutyMinusOne * vin * vin) * 6.283185307179586);
    }

    // Load resistance at the boundary between continuous and discontinuous conduction.
    private double computeMinLoadResistance() {
        double mutual = couplingCoefficient * Math.sqrt(l1InductanceB * l2InductanceB);
        double l1Eff = l1InductanceB + mutual;
        double l2Eff = l2InductanceB + mutual;
        // Simplified, R = 2·fsw·Lp·Vout·(Vinmax + Vout + 0.5)² / ((Vout + 0.5)·Vinmax²), with Lp
        // the parallel combination of the two mutual-inclusive inductances.
        double numerator = 2.0 * l1Eff * l2Eff * switchingFrequency;
        double outV = outputVoltage;
        double vinMax = inputVoltageMax;
        double esr = seriesResistance;
        // At the default inputs this is about 117 Ω, or about 0.10 A at 12 V. A larger resistance
        // is a lighter load than the continuous-conduction boundary at maximum input.
        return numerator * outV * (vinMax + outV + esr) * (vinMax + outV + esr)
                / ((l2Eff + l1Eff) * (outV + esr) * vinMax * vinMax);
    }

    private double outputPower() {
        return outputVoltage * outputCurrent;
    }

    // Time points of three switching periods, with a small step on each side of every edge.
    private double[] buildFrequencyGrid() {
        // The 21 points pair with the 21-entry arrays in every stamp: seven for the first period,
        // six for each of the next two, and two more into the fourth on time. In continuous mode
        // idle is zero, so the end of the off time and the end of the period fall on the same
        // instant.
        double on = onTime;
        double off = offTime;
        double idle = idleTime;
        double active = on + off;
        double period = idle + active;
        double twoPeriods = period + period;
        double secondOnEnd = period + on;
        double secondOffEnd = secondOnEnd + off;
        double thirdOnEnd = twoPeriods + on;
        double thirdOffEnd = thirdOnEnd + off;
        double threePeriods = twoPeriods + period;
        return new double[] {
                0.0, 1.0E-9, on - 1.0E-9, on + 1.0E-9, active - 1.0E-9, active + 1.0E-9,
                period - 1.0E-9, period + 1.0E-9, secondOnEnd - 1.0E-9, secondOnEnd + 1.0E-9,
                secondOffEnd - 1.0E-9, secondOffEnd + 1.0E-9, twoPeriods - 1.0E-9, twoPeriods + 1.0E-9,
                thirdOnEnd - 1.0E-9, thirdOnEnd + 1.0E-9, thirdOffEnd - 1.0E-9, thirdOffEnd + 1.0E-9,
                threePeriods - 1.0E-9, threePeriods + 1.0E-9, threePeriods + on - 1.0E-9
        };
    }

    /**
     * Caption shared by every stamp: the duty cycle as onTime·fsw in percent, then the on, off and
     * idle times and the period, all from the last operating point.
     */
    private String describeWaveform() {
        return TheApp.formatString(R.string.WavDCOnOffZeroPeriod5,
                UnitFormatter.formatPercent(onTime * switchingFrequency * 100.0),
                UnitFormatter.formatSeconds(onTime),
                UnitFormatter.formatSeconds(offTime),
                UnitFormatter.formatSeconds(idleTime),
                UnitFormatter.formatSeconds(1.0 / switchingFrequency));
    }

    // Control-to-output response of the voltage-mode loop.
    private Complex[] voltageModeResponse(double[] freqs, Complex[] out, Settings settings) {
        // Same rational form as the current-mode response but of fourth order, at Vinmin. The
        // numerator is dcGain times the ESR zero term times a second-order factor whose
        // first-order coefficient rhpzTerm is negative. The denominator has a constant 1 and s¹ to
        // s⁴ coefficients den1 to den4.
        double vin = inputVoltageMin;
        double mutual = couplingCoefficient * Math.sqrt(l1InductanceB * l2InductanceB);
        double loadR = outputVoltage / outputCurrent;
        double duty = dutyCycle(vin);
        double dutySq = duty * duty;
        double dutyMinusOne = duty - 1.0;
        double dutyMinusOneSq = dutyMinusOne * dutyMinusOne;
        double k = couplingCoefficient;
        // At the defaults Vin / (1 − D)² = 8 / 0.152 = 52.5, which is further divided by
        // settings.factor.
        double dcGain = vin / (settings.factor * dutyMinusOneSq);
        double cout = coutCapacitance;
        // 1 − k² scales the L1·L2 products, so with k = 0.83 the fourth-order terms shrink to 0.31
        // of their uncoupled size.
        double leakageFactor = 1.0 - k * k;
        double esrZeroRate = 1.0 / (coutEsr * cout);
        double iout = outputCurrent;
        double l1 = l1InductanceB;
        double rhpzTerm = iout * (duty * l1 - dutyMinusOne * mutual) * (vin - seriesResistance * dutyMinusOne)
                / (dutyMinusOne * vin * vin);
        double cdc = cdcCapacitanceB;
        double num2 = (mutual - l1) * cdc / dutyMinusOne;
        double l2 = l2InductanceB;
        double scaledLoad = loadR * dutyMinusOneSq;
        double den1 = (dutySq * l1 + dutyMinusOneSq * l2 - duty * 2.0 * dutyMinusOne * mutual) / scaledLoad;
        double den2 = (dutyMinusOneSq * cout * l2 - dutyMinusOne * 2.0 * duty * cout * mutual
                + (cout * duty * duty + cdc) * l1) / dutyMinusOneSq;
        double den3 = leakageFactor * cdc * l1 * l2 / scaledLoad;
        double den4 = cdc * leakageFactor * cout * l1 * l2 / dutyMinusOneSq;
        int length = freqs.length;
        for (int index = 0; index < length; index++) {
            double omega = freqs[index] * 6.283185307179586;
            double omegaSq = omega * omega;
            out[index] = new Complex(dcGain, dcGain * omega / esrZeroRate).multiply(1.0 - omegaSq * num2, omega * rhpzTerm)
                    .divide(1.0 - omegaSq * den2 + omegaSq * omegaSq * den4, omega * den1 - omega * omegaSq * den3);
        }
        return out;
    }

    /**
     * Cdc voltage is drawn around −Vout, rising by the ripple from a to b during the on time and
     * falling back during the off time. Its current runs from the L2 minimum to the L2 maximum
     * while on, then from −l1Max to −l1Min while off, and holds −l1Min through idle time, using
     * the edge currents computeOperatingPoint stored.
     */
    private WaveformSummary buildCdcStamp() {
        double outV = outputVoltage;
        double a = -(cdcRippleVoltage * 0.5 + outV);
        double b = (cdcRippleVoltage * 0.5) - outV;
        double onStart = cdcOnCurrentStart;
        double onEnd = cdcOnCurrentEnd;
        double offStart = cdcOffCurrentStart;
        double offEnd = cdcOffCurrentEnd;

        return new WaveformSummary(
                buildFrequencyGrid(),
                new double[] { a, a, b, b, a, a, a, a, b, b, a, a, a, a, b, b, a, a, a, a, b },
                new double[] {
                        onStart, onStart, onEnd, offStart, offEnd, offEnd, offEnd,
                        onStart, onEnd, offStart, offEnd, offEnd, offEnd,
                        onStart, onEnd, offStart, offEnd, offEnd, offEnd,
                        onStart, onEnd
                },
                describeWaveform(),
                WaveformSummary.voltageSummary("Cdc", a, b),
                WaveformSummary.currentSummary("Cdc", cdcOffCurrentStart, cdcOnCurrentEnd, cdcRms, 0.0)
        );
    }

    /**
     * settings.active selects the voltage-mode model and otherwise the current-mode model is used;
     * both fill out in place.
     */
    @Override
    public final Complex[] computeResponse(Settings settings, double[] freqs, Complex[] out) {
        if (settings.active) {
            return voltageModeResponse(freqs, out, settings);
        }
        return currentModeResponse(freqs, out, settings);
    }

    /**
     * Gives one name per value that getYValues returns for the same settings: a single double pole
     * when k is at least 1 in voltage mode, and two names otherwise. The two lists must keep the
     * same length and order.
     */
    @Override
    public final String[] getNames(Settings settings) {
        String[] names = null;
        if (settings.active) {
            if (couplingCoefficient >= 1.0) {
                names = new String[] { "Fdp" };
            } else {
                names = new String[] { "Fdp1", "Fdp2" };
            }
        } else {
            names = new String[] { "Fp1", "Fdp2" };
        }
        return names;
    }

    @Override
    public final double getGain() {
        return outputCurrent;
    }

    /**
     * Looks up one component's sized value by schematic name, and returns null for an unknown
     * name. Capacitors, inductors and resistive entries pass their A and B values. "Vu" and "Zc"
     * both give the crossover limit under its own label, and "Q1" gives a description with
     * worst-case rating rows instead of a value.
     */
    @Override
    public final ComponentValue findNode(String key, boolean locked) {
        double a, b;
        ComponentValue result = null;

        switch (key) {
            case "ESRcout":
                a = b = coutEsr;
                result = new ComponentValue(this, key, 1, a, b);
                break;
            case "D1":
                a = b = seriesResistance;
                result = new ComponentValue(this, key, -11, a, b);
                break;
            case "L1":
                a = l1InductanceA;
                b = l1InductanceB;
                result = new ComponentValue(this, key, 8, a, b);
                break;
            case "L2":
                a = l2InductanceA;
                b = l2InductanceB;
                result = new ComponentValue(this, key, 8, a, b);
                break;
            case "Cin":
                a = b = cinCapacitance;
                result = new ComponentValue(this, key, 5, a, b);
                break;
            case "Ri":
                a = b = inputEsr;
                result = new ComponentValue(this, key, -11, a, b);
                break;
            case "Ro":
                a = b = outputEsr;
                result = new ComponentValue(this, key, -11, a, b);
                break;
            case "K":
                a = b = couplingCoefficient;
                result = new ComponentValue(this, key, -39, a, b);
                break;
            case "Vu":
            case "Zc":
                a = b = cutoffFrequency;
                result = new ComponentValue(this, key,
                        TheApp.getStringById(R.string.PwrLblFc), -18, a, b);
                break;
            case "Cdc":
                a = cdcCapacitanceA;
                b = cdcCapacitanceB;
                result = new ComponentValue(this, key, 5, a, b);
                break;
            case "Cout":
                a = b = coutCapacitance;
                result = new ComponentValue(this, key, 5, a, b);
                break;
            case "Q1": {
                String desc = TheApp.getStringById(R.string.LblFETn);
                result = new ComponentValue(this, key, -48, desc)
                        .addRow(TheApp.getStringById(R.string.ICVmax),
                                UnitFormatter.formatVolts(q1VmaxMax))
                        .addRow(TheApp.getStringById(R.string.ICIrms),
                                UnitFormatter.formatAmps(q1IrmsMax))
                        .addRow(TheApp.getStringById(R.string.ICIpeak),
                                UnitFormatter.formatAmps(q1IpeakMax))
                        .addRow(TheApp.getStringById(R.string.ICIrippleAtMaxRMS),
                                UnitFormatter.formatAmps(q1IrippleMax));
                break;
            }
            default:
                break;
        }
        return result;
    }

    /**
     * Builds the labelled values for the schematic, one per component name in buildSchematicLayout
     * and per TextLabel in getDisplayItems. It reads sized and worst-case fields and writes none,
     * so it can run any number of times after computeTable.
     */
    @Override
    public final ArrayList getPrimaryItems(boolean energized) {
        ArrayList items = new ArrayList();

        String q1Label = UnitFormatter.formatVolts(q1VmaxMax) + "/"
                + UnitFormatter.formatAmps(q1IrmsMax) + "/"
                + UnitFormatter.formatAmps(q1IpeakMax);
        items.add(new ComponentValue(this, "Q1", 46, q1Label)
                .addRow(TheApp.getStringById(R.string.ICVmax),
                        UnitFormatter.formatVolts(q1VmaxMax))
                .addRow(TheApp.getStringById(R.string.ICIrms),
                        UnitFormatter.formatAmps(q1IrmsMax))
                .addRow(TheApp.getStringById(R.string.ICIpeak),
                        UnitFormatter.formatAmps(q1IpeakMax))
                .addRow(TheApp.getStringById(R.string.ICIrippleAtMaxRMS),
                        UnitFormatter.formatAmps(q1IrippleMax)));

        // D1 reuses Q1's stresses: its reverse voltage is q1VmaxMax and its peak is the shared
        // switch peak, since both carry the same summed winding current.
        String d1Label = UnitFormatter.formatVolts(q1VmaxMax) + "/"
                + UnitFormatter.formatAmps(d1IavgMax) + "/"
                + UnitFormatter.formatAmps(q1IpeakMax);
        items.add(new ComponentValue(this, "D1", 43, d1Label)
                .addRow(TheApp.getStringById(R.string.ICVfrw),
                        UnitFormatter.formatVolts(seriesResistance))
                .addRow(TheApp.getStringById(R.string.ICVrev),
                        UnitFormatter.formatVolts(q1VmaxMax))
                .addRow(TheApp.getStringById(R.string.ICIavg),
                        UnitFormatter.formatAmps(d1IavgMax))
                .addRow(TheApp.getStringById(R.string.ICIrms),
                        UnitFormatter.formatAmps(d1IrmsMax))
                .addRow(TheApp.getStringById(R.string.ICIpeak),
                        UnitFormatter.formatAmps(q1IpeakMax))
                .addRow(TheApp.getStringById(R.string.ICPwrDissipation),
                        UnitFormatter.formatWatts(d1PowerMax)));

        // Cin's rated voltage adds half of inputEsr to Vinmax, 18.04 V at the defaults, and its
        // ESR row shows the reactance at fsw.
        items.add(new ComponentValue(this, "Cin", 5, cinCapacitance, cinCapacitance)
                .addRow(TheApp.getStringById(R.string.ICVmax),
                        UnitFormatter.formatVolts(inputVoltageMax + inputEsr * 0.5))
                .addRow(TheApp.getStringById(R.string.ICRippleCurrent),
                        UnitFormatter.formatAmps(cinRippleMax))
                .addRow(TheApp.getStringById(R.string.ICEsr),
                        UnitFormatter.formatResistance(cinReactance())));

        items.add(new ComponentValue(this, "Cdc", 5, cdcCapacitanceA, cdcCapacitanceB)
                .addRow(TheApp.getStringById(R.string.ICVmax),
                        UnitFormatter.formatVolts(cdcVoltageMax))
                .addRow(TheApp.getStringById(R.string.ICRippleCurrent),
                        UnitFormatter.formatAmps(cdcRippleMax))
                .addRow(TheApp.getStringById(R.string.ICEsr),
                        UnitFormatter.formatResistance(cdcReactance())));

        // Cout's rated voltage is Vout plus half of outputEsr, 12.06 V at the defaults.
        items.add(new ComponentValue(this, "Cout", 5, coutCapacitance, coutCapacitance)
                .addRow(TheApp.getStringById(R.string.ICVmax),
                        UnitFormatter.formatVolts(outputVoltage + outputEsr * 0.5))
                .addRow(TheApp.getStringById(R.string.ICRippleCurrent),
                        UnitFormatter.formatAmps(coutRippleMax))
                .addRow(TheApp.getStringById(R.string.ICEsr),
                        UnitFormatter.formatResistance(coutEsr)));

        items.add(new ComponentValue(this, "L1", 8, l1InductanceA, l1InductanceB)
                .addRow(TheApp.getStringById(R.string.ICIrms),
                        UnitFormatter.formatAmps(l1RmsMax))
                .addRow(TheApp.getStringById(R.string.ICIpeak),
                        UnitFormatter.formatAmps(l1PeakMax)));

        items.add(new ComponentValue(this, "L2", 8, l2InductanceA, l2InductanceB)
                .addRow(TheApp.getStringById(R.string.ICIrms),
                        UnitFormatter.formatAmps(l2RmsMax))
                .addRow(TheApp.getStringById(R.string.ICIpeak),
                        UnitFormatter.formatAmps(l2PeakMax)));

        String vinText = UnitFormatter.formatVolts(inputVoltageMin) + "…"
                + UnitFormatter.formatVolts(inputVoltageMax);
        items.add(new ComponentValue(this, "Vi", -49, vinText));

        // Each corner's input current is its input power over its input voltage: 12.5 W / 8 V =
        // 1.56 A and 12.5 W / 18 V = 0.69 A at the defaults.
        String inResLabel = UnitFormatter.formatAmps(inputPowerAtVinMin / inputVoltageMin) + "…"
                + UnitFormatter.formatAmps(inputPowerAtVinMax / inputVoltageMax);
        items.add(new ComponentValue(this, "Ii", -49, inResLabel));

        String pinText = UnitFormatter.formatWatts(inputPowerAtVinMin) + "…"
                + UnitFormatter.formatWatts(inputPowerAtVinMax);
        items.add(new ComponentValue(this, "Pi", -49, pinText));

        String esrLabel = TheApp.formatString(R.string.PwrConvSchInVripple1, UnitFormatter.formatVolts(inputEsr));
        items.add(new ComponentValue(this, "Ri", -49, esrLabel));

        String voutText = UnitFormatter.formatVolts(outputVoltage);
        items.add(new ComponentValue(this, "Vo", -49, voutText));

        String ioutText = UnitFormatter.formatAmps(outputCurrent);
        items.add(new ComponentValue(this, "Io", -49, ioutText));

        String poutText = UnitFormatter.formatWatts(outputPower());
        items.add(new ComponentValue(this, "Po", -49, poutText));

        String outEsrText = TheApp.formatString(R.string.PwrConvSchInVripple1,
                UnitFormatter.formatVolts(outputEsr));
        items.add(new ComponentValue(this, "Ro", -49, outEsrText));

        double freq = cutoffFrequency;
        String freqText = UnitFormatter.formatHertz(freq);
        // The output impedance and the capacitorRmsCurrent value are both evaluated at the
        // crossover limit cutoffFrequency.
        String zText = String.format("%s @ %s",
                UnitFormatter.formatOhms(ConverterModel.impedanceMagnitude(freq, coutCapacitance, coutEsr)),
                freqText);
        items.add(new ComponentValue(this, "Zc", -49, zText));

        String vuLabel = TheApp.formatString(R.string.PwrConvSchVu3,
                UnitFormatter.formatVolts(ConverterModel.capacitorRmsCurrent(freq, outputCurrent, coutCapacitance, coutEsr)),
                UnitFormatter.formatAmps(outputCurrent),
                freqText);
        items.add(new ComponentValue(this, "Vu", -49, vuLabel));

        String kLabel = TheApp.formatString(R.string.PwrConvSchInCoupling1,
                UnitFormatter.formatNumber(couplingCoefficient));
        items.add(new ComponentValue(this, "K", -49, kLabel));

        String fswLabel = TheApp.formatString(R.string.PwrConvSchF1,
                UnitFormatter.formatHertz(switchingFrequency));
        items.add(new ComponentValue(this, "Fsw", -49, fswLabel));

        String tswLabel = TheApp.formatString(R.string.PwrConvSchT1,
                UnitFormatter.formatSeconds(1.0 / switchingFrequency));
        items.add(new ComponentValue(this, "T", -49, tswLabel));

        // Minimum duty cycle at Vinmax, with its on and off times: 41.0 %, 0.82 µs and 1.18 µs at
        // the defaults; the maximum below, at Vinmin, is 61.0 %, 1.22 µs and 0.78 µs.
        double dmin = dutyCycle(inputVoltageMax);
        String dminLabel = TheApp.formatString(R.string.PwrConvSchDCmin3,
                UnitFormatter.formatPercent(dmin * 100.0),
                UnitFormatter.formatSeconds(dmin / switchingFrequency),
                UnitFormatter.formatSeconds((1.0 - dmin) / switchingFrequency));
        items.add(new ComponentValue(this, "Dmin", -49, dminLabel));

        double dmax = dutyCycle(inputVoltageMin);
        String dmaxLabel = TheApp.formatString(R.string.PwrConvSchDCmax3,
                UnitFormatter.formatPercent(dmax * 100.0),
                UnitFormatter.formatSeconds(dmax / switchingFrequency),
                UnitFormatter.formatSeconds((1.0 - dmax) / switchingFrequency));
        items.add(new ComponentValue(this, "Dmax", -49, dmaxLabel));

        // L1 ripple is shown as a share of the input current and L2 ripple as a share of Iout. At
        // the defaults L1 is 7.3 % at Vinmin and 25 % at Vinmax, and L2 is 11.5 % and 17.4 %. L1
        // meets its 25 % exactly because the coupled sizing took its larger requirement.
        String ir1Label = "L1 " + TheApp.formatString(R.string.PwrConvSchIripple4,
                UnitFormatter.formatAmps(l1RippleA),
                UnitFormatter.formatAmps(l1RippleB),
                UnitFormatter.formatPercent(l1RippleA * 100.0
                        / rippleCurrentFactor(inputVoltageMin, outputCurrent)),
                UnitFormatter.formatPercent(l1RippleB * 100.0
                        / rippleCurrentFactor(inputVoltageMax, outputCurrent)));
        items.add(new ComponentValue(this, "Ir1", -49, ir1Label));

        String ir2Label = "L2 " + TheApp.formatString(R.string.PwrConvSchIripple4,
                UnitFormatter.formatAmps(l2RippleA),
                UnitFormatter.formatAmps(l2RippleB),
                UnitFormatter.formatPercent(l2RippleA * 100.0 / outputCurrent),
                UnitFormatter.formatPercent(l2RippleB * 100.0 / outputCurrent));
        items.add(new ComponentValue(this, "Ir2", -49, ir2Label));

        return items;
    }

    @Override
    public final float[][] getCurve() {
        return new float[][] {
                { 1.0F, 1.0F }, { 1.0F, 1.0F }, { 1.0F, 0.7F }, { 1.0F, 1.0F }
        };
    }

    /**
     * Summary rows: the PwrConvCCM mode text, the coupling coefficient, the duty range, the
     * minimum load from computeMinLoadResistance, and the RHPZ frequency.
     */
    @Override
    public final ArrayList getSecondaryItems(boolean energized) {
        ArrayList items = new ArrayList();

        items.add(new InfoRow(TheApp.getStringById(R.string.PwrConvMode),
                TheApp.getStringById(R.string.PwrConvCCM)));

        items.add(new InfoRow(TheApp.getStringById(R.string.PwrConvLcoupl),
                UnitFormatter.formatNumber(couplingCoefficient)));

        double dMin = dutyCycle(inputVoltageMax);
        double dMax = dutyCycle(inputVoltageMin);
        items.add(new InfoRow(TheApp.getStringById(R.string.PwrConvDuty),
                TheApp.formatString(R.string.PwrConvDutyParam2,
                        UnitFormatter.formatNumber(dMin),
                        UnitFormatter.formatNumber(dMax))));

        double minLoadRes = computeMinLoadResistance();
        items.add(new InfoRow(TheApp.getStringById(R.string.PwrConvMinLoad),
                UnitFormatter.formatResistance(minLoadRes) + " / "
                        + UnitFormatter.formatAmps(outputVoltage / minLoadRes)));

        double rhpz = computeRhpzFrequency(new Settings(true));
        items.add(new InfoRow(TheApp.getStringById(R.string.PwrConvMinRHPZ),
                UnitFormatter.formatHertz(rhpz)));

        return items;
    }

    /**
     * Adds to the static schematic the sweep-curve decorations, two short wires, a dashed box
     * labelled K, and the TextLabels whose names match the entries getPrimaryItems builds,
     * including K for the coupling coefficient.
     */
    @Override
    public final ArrayList getDisplayItems(boolean energized) {
        ArrayList items = buildSchematicLayout();

        ConverterModel.addSweepCurveH(items, 250.0F, 75.0F);
        ConverterModel.addSweepCurveD(items, 150.0F, 450.0F);
        ConverterModel.addSweepCurveC(items, 175.0F, 340.0F);
        ConverterModel.addSweepCurveH(items, 425.0F, 450.0F);

        items.add(new Polyline(SchematicElement.WIRE,
                new float[] { 675.0F, 725.0F }, new float[] { 115.0F, 115.0F }));
        items.add(new Polyline(SchematicElement.WIRE,
                new float[] { 675.0F, 725.0F }, new float[] { 90.0F, 90.0F }));
        ConverterModel.addSweepCurveH(items, 600.0F, 90.0F);

        items.add(new Polyline(SchematicElement.DASHED, 0.1F,
                new float[] { 415.0F, 415.0F, 545.0F, 545.0F, 415.0F },
                new float[] { 290.0F, 330.0F, 330.0F, 290.0F, 290.0F }));

        items.add(new TextLabel("K", 425.0F, 300.0F));

        items.add(new TextLabel("Vi", 0.0F, 350.0F));
        items.add(new TextLabel("Ii", 0.0F, 330.0F));
        items.add(new TextLabel("Pi", 0.0F, 310.0F));
        items.add(new TextLabel("Ri", 0.0F, 150.0F));

        items.add(new TextLabel("Vo", 625.0F, 450.0F));
        items.add(new TextLabel("Io", 625.0F, 430.0F));
        items.add(new TextLabel("Po", 625.0F, 410.0F));

        items.add(new TextLabel("Zc", 610.0F, 225.0F, 1));
        items.add(new TextLabel("Vu", 725.0F, 150.0F, 1));
        items.add(new TextLabel("Ro", 725.0F, 125.0F, 1));

        items.add(new TextLabel("Fsw", 50.0F, 100.0F));
        items.add(new TextLabel("T", 50.0F, 75.0F));
        items.add(new TextLabel("Dmin", 100.0F, 25.0F));
        items.add(new TextLabel("Dmax", 100.0F, 0.0F));
        items.add(new TextLabel("Ir1", 100.0F, -25.0F));
        items.add(new TextLabel("Ir2", 100.0F, -50.0F));

        return items;
    }

    @Override
    public final void computeTable(double[] per, double[] volt, double[] cur) {
        // Each winding gives its dImax ripple at maximum input: L1 of the input current, L2 of the
        // load. Coupled windings share one value; the mutual inductance adds k times it to each,
        // so the larger one is divided by 1 + k: 18 * 0.41 / (0.25 * 0.694 A * 500 kHz * 1.83) =
        // 46.44 µH. A and B are set equal, so each pair shows one value.
        double volts = inputVoltageMax * dutyCycle(inputVoltageMax) / switchingFrequency;
        // volts is the on-time volt-seconds at Vinmax, 1.475e-5 V·s at the defaults; uncoupled,
        // that gives L1 = 85.0 µH for 25 % of 0.694 A and L2 = 59.0 µH for 25 % of 1 A.
        l1InductanceB = volts / (phaseMargin * rippleCurrentFactor(inputVoltageMax, outputCurrent));
        l2InductanceB = volts / (gainMargin * outputCurrent);
        if (coupling == Topology.Coupled) {
            l1InductanceB = Math.max(l1InductanceB, l2InductanceB) / (1.0 + couplingCoefficient);
            l2InductanceB = l1InductanceB;
        }
        l1InductanceA = l1InductanceB;
        l2InductanceA = l2InductanceB;
        // Cdc reactance at fsw equals the output ripple over the load: 1 / (2π * 500 kHz * 0.12
        // Ω) = 2.65 µF.
        cdcCapacitanceB = outputCurrent / (6.283185307179586 * switchingFrequency * outputEsr);
        cdcCapacitanceA = cdcCapacitanceB;

        // Sizing must come before resetMaxima, which runs both operating points on these values
        // and then sizes Cin and Cout.
        resetMaxima();

        // Needs Cdc and the inductances set above and coutCapacitance from resetMaxima's results;
        // at the defaults the crossover limit comes out at 1.86 kHz.
        cutoffFrequency = computeMaxFrequency(Math.min(computeRhpzFrequency(new Settings(10.0, 0.55)),
                computeRhpzFrequency(new Settings(true))));
    }

    @Override
    public final void computeResponse(double[] voltage, double[] current, double[] load) {
    }

    /**
     * Node names that evaluate accepts; each has a case there, and any other name gives an empty
     * summary.
     */
    @Override
    public final String[] getOptions() {
        return new String[] { "Q1", "D1", "L1", "L2", "Cdc", "Cout", "Cin" };
    }

    @Override
    public final void calculate(DataMap map) throws AnalysisException {
        // Fsw is entered in kHz and the dImax entries in percent. Must run before computeTable,
        // which divides by several of them.
        coupling = (Topology) map.getObject("L");
        // Uncoupled windings get k = 0, which removes every mutual term and makes the leakage in
        // stabilityFrequencyLimit the plain sum L1 + L2.
        couplingCoefficient = coupling == Topology.Coupled ? 0.83 : 0.0;
        inputVoltageMin = map.getDouble("Vinmin");
        inputVoltageMax = map.getDouble("Vinmax");
        outputVoltage = map.getDouble("Vout");
        outputCurrent = map.getDouble("Iout");
        // phaseMargin and gainMargin hold the dImax fractions of L1 and L2.
        phaseMargin = map.getDouble("dImaxL1") / 100.0;
        gainMargin = map.getDouble("dImaxL2") / 100.0;
        switchingFrequency = map.getDouble("Fsw") * 1000.0;
        seriesResistance = 0.5;
        inputEsr = inputVoltageMin * 0.01;
        outputEsr = outputVoltage * 0.01;
    }

    @Override
    public final double getScore() {
        return inputVoltageMin;
    }

    /**
     * Recomputes the operating point for input voltage dc and load current ac, overwriting the
     * shared fields, then draws the requested node's waveform from them. Sizing and maxima are
     * untouched, but the fields that later stamps and isContinuousMode read now describe this
     * point.
     */
    @Override
    public final WaveformSummary evaluate(String node, double dc, double ac) {
        computeOperatingPoint(dc, ac);

        WaveformSummary result = null;
        switch (node) {
            case "Q1":
                result = buildQ1Stamp(dc);
                break;
            case "D1":
                result = buildD1Stamp(dc);
                break;
            case "L1":
                result = buildL1Stamp(dc);
                break;
            case "L2":
                result = buildL2Stamp(dc);
                break;
            case "Cin":
                result = buildCinStamp(dc);
                break;
            case "Cdc":
                result = buildCdcStamp();
                break;
            case "Cout":
                result = buildCoutStamp();
                break;
            default:
                break;
        }

        // Unknown node names give an empty WaveformSummary, never null.
        return (result != null) ? result : new WaveformSummary();
    }

    /**
     * Chart caption. Voltage mode shows Vinmin, Iout and settings.factor in volts. Current mode
     * also shows settings.maxValue in amps, settings.minValue as a percentage, and loadFactor for
     * the parallel combination of the effective inductances.
     */
    @Override
    public final String getTitle(Settings settings) {
        String result;
        if (settings.active) {
            result = TheApp.formatString(R.string.PwrLblVMDescr4,
                    TheApp.getStringById(R.string.PwrLblCCM),
                    UnitFormatter.formatVolts(inputVoltageMin),
                    UnitFormatter.formatAmps(outputCurrent),
                    UnitFormatter.formatVolts(settings.factor));
        } else {
            double mutual = couplingCoefficient * Math.sqrt(l1InductanceB * l2InductanceB);
            double l1Coupled = l1InductanceB + mutual;
            double l2Coupled = l2InductanceB + mutual;

            result = TheApp.formatString(R.string.PwrLblCMDescr6,
                    TheApp.getStringById(R.string.PwrLblCCM),
                    UnitFormatter.formatVolts(inputVoltageMin),
                    UnitFormatter.formatAmps(outputCurrent),
                    UnitFormatter.formatAmps(settings.maxValue),
                    UnitFormatter.formatPercent(settings.minValue * 100.0),
                    UnitFormatter.formatVolts(loadFactor(settings, l1Coupled * l2Coupled / (l1Coupled + l2Coupled))));
        }
        return result;
    }

    /**
     * The first value is the ESR zero, which equals fsw once resetMaxima has set coutEsr to Cout's
     * reactance; the second is the RHPZ, 11.2 kHz at the defaults. getUnits names them in this
     * order.
     */
    @Override
    public final double[] getXValues(Settings settings) {
        return new double[] {
                1.0 / (coutCapacitance * 6.283185307179586 * coutEsr),
                computeRhpzFrequency(settings)
        };
    }

    /**
     * Pole frequencies matching getNames. Voltage mode takes 1 / sqrt(den2) and sqrt(den2 / den4)
     * from voltageModeResponse's denominator, each divided by 2π. Current mode returns den0 / den1
     * and sqrt(den1 / den3) from currentModeResponse, also over 2π.
     */
    @Override
    public final double[] getYValues(Settings settings) {
        double mutual = couplingCoefficient * Math.sqrt(l1InductanceB * l2InductanceB);

        if (settings.active) {
            double duty = dutyCycle(inputVoltageMin);
            double dutyMinusOne = duty - 1.0;
            double dutyMinusOneSq = dutyMinusOne * dutyMinusOne;
            double k = couplingCoefficient;
            double cout = coutCapacitance;
            double l2 = l2InductanceB;
            double cdc = cdcCapacitanceB;
            double l1 = l1InductanceB;
            double fourthOrder = (1.0 - k * k) * cdc * cout * l1 * l2 / dutyMinusOneSq;
            double resonance = 1.0 / Math.sqrt((dutyMinusOneSq * cout * l2 - dutyMinusOne * 2.0 * duty * cout * mutual
                    + (cout * duty * duty + cdc) * l1) / dutyMinusOneSq);
            if (couplingCoefficient >= 1.0) {
                return new double[] { resonance / 6.283185307179586 };
            }
            return new double[] {
                    resonance / 6.283185307179586,
                    1.0 / (Math.sqrt(fourthOrder) * resonance) / 6.283185307179586
            };
        }

        // This block repeats currentModeResponse's intermediate terms line for line; a change to
        // one must be copied to the other, or the listed poles stop matching the plotted response.
        double vin = inputVoltageMin;
        double l1Eff = l1InductanceB + mutual;
        double l2Eff = l2InductanceB + mutual;
        double parallelL = l1Eff * l2Eff / (l1Eff + l2Eff);
        double rampSlope = vin / (settings.maxValue * parallelL);
        double duty = dutyCycle(vin);
        double vout = outputVoltage;
        double iout = outputCurrent;
        double loadR = vout / iout;
        double totalCurrent = iout + rippleCurrentFactor(vin, iout);
        double totalVoltage = vin + outputVoltage + seriesResistance;
        double fsw = switchingFrequency;
        double samplingCap = 1.0 / (parallelL * Math.PI * Math.PI * fsw * fsw);
        double offDuty = 1.0 - duty;
        double rampFactor = loadFactor(settings, parallelL) * offDuty / rampSlope + 0.5 - duty;
        double fswAgain = switchingFrequency;
        double rampGain = rampFactor / (fswAgain * parallelL);
        double currentRatio = totalCurrent / totalVoltage;
        double rampDuty = rampGain * duty;
        double currentTerm = currentRatio - rampDuty;
        double rampTerm = rampDuty - offDuty * duty / (fswAgain * 2.0 * parallelL);
        double crossTerm = duty * (rampTerm - currentRatio);
        double cdc = cdcCapacitanceB;
        double cout = coutCapacitance;
        double termProduct = rampGain * crossTerm + currentTerm * rampTerm;
        double l1 = l1InductanceB;
        double l2 = l2InductanceB;
        double twoMutual = 2.0 * mutual;
        double den1 = (cdc + cout + samplingCap + termProduct * l1) * loadR + (l2 + l1 - twoMutual) * crossTerm
                + rampGain * l2 + (currentTerm - rampTerm) * (l2 - mutual);
        double mutualSq = mutual * mutual;
        return new double[] {
                ((crossTerm + rampGain - rampTerm + currentTerm) * loadR + 1.0) / (den1 * 6.283185307179586),
                1.0 / (Math.sqrt(((cout * cdc * (l2 + l1 - twoMutual) + samplingCap * cdc * l1 + samplingCap * cout * l2
                        + termProduct * cout * (l1 * l2 - mutualSq)) * loadR
                        + (rampGain * cdc + crossTerm * samplingCap) * (l1 * l2 - mutualSq)) / den1) * 6.283185307179586)
        };
    }

    @Override
    public final String[] getUnits(Settings settings) {
        return new String[] { "Fz.esr", "Frhpz" };
    }

    @Override
    public final double getLoad() {
        return inputVoltageMax;
    }

    @Override
    public final double getPower() {
        return outputCurrent * 0.01;
    }

    /**
     * Winding arrangement offered by the "L" entry. Each constant resolves its label string once,
     * when the enum is initialised, and toString returns it so the choice list shows that text.
     */
    private enum Topology {
        Coupled(R.string.PwrConvInCaldatiaCoupled),
        Uncoupled(R.string.PwrConvInCaldatiaUncoupled);

        private final String label;

        private Topology(int resId) {
            label = TheApp.getStringById(resId);
        }

        @Override
        public final String toString() {
            return label;
        }
    }
}
