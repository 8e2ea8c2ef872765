/*
 * Sizes an inverting converter made of a switch Q1, a diode D1, two inductors L1 and L2 with
 * optional coupling, a series capacitor Cdc, and input and output capacitors, then reports part
 * stresses, per-part waveforms and control-loop responses. calculate() copies the registered
 * inputs into fields, and computeTable() must follow it. computeTable() sizes L1, L2 and Cdc and
 * calls recalcAll(), which solves computeOperatingPoint() at vinMax and then at vinMin, folds each
 * result into worst-case fields and sizes Cin, Cout and ESRcout. The row, lookup and response
 * methods read those fields without changing them. evaluate() re-solves at any input and
 * overwrites the shared operating-point fields, which the stage builders turn into 21-sample
 * waveforms.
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
 * Every result lives in mutable fields written by calculate(), computeTable() and
 * computeOperatingPoint(). Each getter reads whatever those calls last stored, so its outputs
 * describe the old design until computeTable() runs again after new inputs.
 */
final class CukModel extends CircuitComponent implements Analysis, Evaluator {
    // Operating point of the last computeOperatingPoint() call
    private double inputPower;
    /**
     * Durations in seconds of the switch-on, diode-conduction and idle intervals. The three always
     * add up to one period, and idleTime is set to exactly zero in the continuous branch.
     */
    private double onTime;
    private double offTime;
    private double idleTime;
    /**
     * Cin current is the input current minus the L1 current, so its low value pairs with the end
     * of the L1 ramp and its high value with the start.
     */
    private double cinCurrentLow;
    private double cinCurrentHigh;
    private double cinRms;
    /**
     * Switch current is the sum of both inductor currents. In the discontinuous case i2 starts at
     * minus i1, so q1CurrentStart is zero, and the stage builders use it as the zero level.
     */
    private double q1CurrentStart;
    private double q1CurrentEnd;
    private double q1Rms;
    private double q1Avg;
    private double d1Rms;
    private double d1Avg;
    private double l1CurrentStart;
    private double l1CurrentEnd;
    private double l1Rms;
    private double l1Avg;
    /**
     * Peak-to-peak ramp of each inductor during the on interval: vin times the on time, divided by
     * that winding's effective inductance.
     */
    private double l1Ripple;
    private double l2CurrentStart;
    private double l2CurrentEnd;
    private double l2Rms;
    private double l2Avg;
    private double l2Ripple;
    /**
     * Peak-to-peak Cdc voltage, equal to (period − on) × input current / cdc. At 18 V with the
     * defaults this is 1.18 µs × 0.694 A / 2.65 µF ≈ 0.31 V. The stage builders offset switch,
     * diode and inductor voltages by half of it.
     */
    private double cdcVoltageRipple;
    /**
     * During the on interval Cdc current is i1 minus the switch current, which equals minus i2.
     * cdcCurrentOffEnd holds i1Start, the level Cdc current returns to at the end of the off ramp.
     */
    private double cdcCurrentOnStart;
    private double cdcCurrentOffEnd;
    private double cdcCurrentOnEnd;
    private double cdcRms;
    private double coutCurrentStart;
    private double coutCurrentEnd;
    private double coutRms;
    /**
     * Null until calculate() runs. computeTable() compares it with Coupled, so a null value takes
     * the separate-winding branch.
     */
    private CouplingMode couplingMode = null;
    private double vinMin = 0.0;
    private double vinMax = 0.0;
    private double vout = 0.0;
    private double iout = 0.0;
    private double fsw = 0.0;
    private double rippleL1 = 0.0;
    private double rippleL2 = 0.0;
    /**
     * Diode forward drop, fixed at 0.5 V by calculate(). It enters the duty cycle, the input
     * current, the input power and every off-state voltage.
     */
    private double vDiode = 0.0;
    private double vinRipple = 0.0;
    private double voutRipple = 0.0;
    /**
     * Coupling coefficient k, either 0.99 or 0. Wherever it is used, the mutual inductance is
     * k·√(l1·l2) and each effective winding inductance is its own value plus that term.
     */
    private double coupling = 0.0;
    private double crossoverFreq = 0.0;
    /**
     * computeTable() sets the nominal and working values to the same number. findNode() and
     * getPrimaryItems() pass both on.
     */
    private double l1Nominal = 0.0;
    private double l1 = 0.0;
    private double l2Nominal = 0.0;
    private double l2 = 0.0;
    private double cdcNominal = 0.0;
    private double cdc = 0.0;
    private double cin = 0.0;
    private double cout = 0.0;
    private double esrCout = 0.0;
    // Worst-case values over the input voltage range
    private double l1RmsMax = 0.0;
    private double l1PeakMax = 0.0;
    private double l1RippleMinVin = 0.0;
    private double l1RippleMaxVin = 0.0;
    private double l2RmsMax = 0.0;
    private double l2PeakMax = 0.0;
    private double l2RippleMinVin = 0.0;
    private double l2RippleMaxVin = 0.0;
    private double q1RmsMax = 0.0;
    private double q1PeakMax = 0.0;
    /**
     * Switch current ramp recorded at whichever end of the input range gave the larger switch RMS,
     * which need not be the larger ramp.
     */
    private double q1RippleAtMaxRms = 0.0;
    private double q1VoltageMax = 0.0;
    private double d1AvgMax = 0.0;
    private double d1RmsMax = 0.0;
    private double d1PowerMax = 0.0;
    private double cinRippleMax = 0.0;
    private double cdcRippleMax = 0.0;
    private double coutRippleMax = 0.0;
    private double cdcVoltageMax = 0.0;
    /**
     * Input power at each end of the input range. getPrimaryItems() divides each by the matching
     * voltage to show the input-current range Ii.
     */
    private double inputPowerMinVin = 0.0;
    private double inputPowerMaxVin = 0.0;

    /**
     * Registers each input under the key that calculate() later reads, with a default text and a
     * numeric range. The Vout range runs from −10000 to −0.1, and the formulas depend on vout
     * being negative through their use of −vout. The L entry offers the CouplingMode choices, with
     * Coupled as the default.
     */
    CukModel(int index) {
        super(ConverterTopology.CukBasic, index);
        AbstractMap inputs = getContext();
        inputs.put("Vinmin", new Message(3, R.string.PwrInVinMin, "8", 0.1, 10000.0));

        inputs.put("Vinmax", new Message(3, R.string.PwrInVinMax, "18", 0.1, 10000.0));

        inputs.put("Vout", new Message(3, R.string.PwrInVout, "-12", -10000.0, -0.1));

        inputs.put("Iout", new Message(3, R.string.PwrInIout, "1", 0.001, 500.0));

        inputs.put("L", new Message(5, R.string.PwrConvInCaldatiaL, CouplingMode.Coupled, CouplingMode.values()));

        inputs.put("Fsw", new Message(3, R.string.PwrConvInFswK, "500", 10.0, 10000.0));

        inputs.put("dImaxL1", new Message(3, R.string.PwrConvInMaxDInd1, "25", 1.0, 200.0));

        inputs.put("dImaxL2", new Message(3, R.string.PwrConvInMaxDInd2, "25", 1.0, 200.0));
    }

    /**
     * The Cin voltage is drawn flat at vin. Its current ramps from the high to the low level over
     * each on interval and back over the off interval, mirroring L1, and the average current is
     * reported as zero.
     */
    private WaveformSummary buildCinStage(double vin) {
        double[] voltages = {
            vin, vin, vin, vin, vin, vin, vin, vin, vin, vin,
            vin, vin, vin, vin, vin, vin, vin, vin, vin, vin,
            vin
        };
        double high = cinCurrentHigh;
        double low = cinCurrentLow;
        double[] currents = {
            high, high, low, low, high, high, high, high, low, low,
            high, high, high, high, low, low, high, high, high, high,
            low
        };
        return new WaveformSummary(buildSweepPoints(), voltages, currents, describeSource(),
                WaveformSummary.voltageSummary("Cin", vin, vin),
                WaveformSummary.currentSummary("Cin", cinCurrentLow, cinCurrentHigh, cinRms, 0.0));
    }

    /**
     * The Cout voltage trace stays at vout. Its current takes coutEnd at each period start and
     * each active-interval end, and coutStart around each on-interval end.
     */
    private WaveformSummary buildCoutStage() {
        double v = vout;
        double[] voltages = {
            v, v, v, v, v, v, v, v, v, v,
            v, v, v, v, v, v, v, v, v, v,
            v
        };
        double end = coutCurrentEnd;
        double start = coutCurrentStart;
        double[] currents = {
            end, end, start, start, end, end, end, end, start, start,
            end, end, end, end, start, start, end, end, end, end,
            start
        };
        return new WaveformSummary(buildSweepPoints(), voltages, currents, describeSource(),
                WaveformSummary.voltageSummary("Cout", vout, vout),
                WaveformSummary.currentSummary("Cout", coutCurrentStart, coutCurrentEnd, coutRms, 0.0));
    }

    /**
     * During the on interval the diode is reverse biased by vout − vin, shifted by half the Cdc
     * ripple: about −30.15 V to −29.85 V at 18 V with the defaults. During the off interval it
     * sits at the forward drop and carries the switch current, which falls from q1CurrentEnd
     * toward q1CurrentStart.
     */
    private WaveformSummary buildD1Stage(double vin) {
        double reverseLow = vout - (vin + 0.5 * cdcVoltageRipple);
        double reverseHigh = vout + cdcVoltageRipple * 0.5 - vin;
        double fwd = vDiode;
        double start = q1CurrentStart;
        double end = q1CurrentEnd;
        double[] voltages;
        double[] currents;
        // Continuous case: the current jumps from zero to the switch peak at the start of the off
        // interval and is zero again while the switch conducts.
        if (isCcm()) {
            voltages = new double[] {
                reverseLow, reverseLow, reverseHigh, fwd, fwd, fwd, fwd, reverseLow, reverseHigh, fwd,
                fwd, fwd, fwd, reverseLow, reverseHigh, fwd, fwd, fwd, fwd, reverseLow, reverseHigh
            };
            currents = new double[] {
                0.0, 0.0, 0.0, end, start, start, start, 0.0, 0.0, end,
                start, start, start, 0.0, 0.0, end, start, start, start, 0.0, 0.0
            };
        } else {
            // Discontinuous case: q1CurrentStart is zero here, so the start entries mark no
            // current, and the idle samples show vout across the diode.
            double v = vout;
            voltages = new double[] {
                reverseLow, reverseLow, reverseHigh, fwd, fwd, v, v, reverseLow, reverseHigh, fwd,
                fwd, v, v, reverseLow, reverseHigh, fwd, fwd, v, v, reverseLow, reverseHigh
            };
            currents = new double[] {
                start, start, start, end, start, start, start, start, start, end,
                start, start, start, start, start, end, start, start, start, start, start
            };
        }
        return new WaveformSummary(buildSweepPoints(), voltages, currents, describeSource(),
                WaveformSummary.voltageSummary("D1", reverseLow, vDiode),
                WaveformSummary.currentSummary("D1", q1CurrentStart, q1CurrentEnd, d1Rms, d1Avg));
    }

    /**
     * L1 sees vin while the switch is on. While it is off, L1 sees vout minus the diode drop,
     * shifted by half the Cdc ripple: offHigh (−12.35 V at 18 V) opens the off interval and offLow
     * (−12.65 V) ends it. The current rises from l1CurrentStart to l1CurrentEnd during on, falls
     * back during off, and stays flat over any idle samples.
     */
    private WaveformSummary buildL1Stage(double vin) {
        double offLow = vout - (cdcVoltageRipple * 0.5 + vDiode);
        double offHigh = cdcVoltageRipple * 0.5 + vout - vDiode;
        double[] voltages = {
            vin, vin, vin, offHigh, offLow, offLow, offLow, vin, vin, offHigh,
            offLow, offLow, offLow, vin, vin, offHigh, offLow, offLow, offLow, vin,
            vin
        };
        if (!isCcm()) {
            // During the idle interval L1 sees 0 V, as L2 does.
            voltages = new double[] {
                vin, vin, vin, offHigh, offLow, 0.0, 0.0, vin, vin, offHigh,
                offLow, 0.0, 0.0, vin, vin, offHigh, offLow, 0.0, 0.0, vin,
                vin
            };
        }
        double start = l1CurrentStart;
        double end = l1CurrentEnd;
        double[] currents = {
            start, start, end, end, start, start, start, start, end, end,
            start, start, start, start, end, end, start, start, start, start,
            end
        };
        return new WaveformSummary(buildSweepPoints(), voltages, currents, describeSource(),
                WaveformSummary.voltageSummary("L1", offLow, vin),
                WaveformSummary.currentSummary("L1", l1CurrentStart, l1CurrentEnd, l1Rms, l1Avg));
    }

    /**
     * While on, L2 sees vin plus the Cdc deviation, falling from onHigh to onLow as Cdc
     * discharges. While off, it sees vout minus the diode drop. The current uses the same sample
     * pattern as L1, with the L2 ramp ends.
     */
    private WaveformSummary buildL2Stage(double vin) {
        double onHigh = vin + cdcVoltageRipple * 0.5;
        double onLow = vin - cdcVoltageRipple * 0.5;
        double offVoltage = vout - vDiode;
        double[] voltages;
        if (isCcm()) {
            voltages = new double[] {
                onHigh, onHigh, onLow, offVoltage, offVoltage, offVoltage, offVoltage, onHigh, onLow, offVoltage,
                offVoltage, offVoltage, offVoltage, onHigh, onLow, offVoltage, offVoltage, offVoltage, offVoltage, onHigh, onLow
            };
        } else {
            // Discontinuous variant: the two idle samples of each period hold 0 V.
            voltages = new double[] {
                onHigh, onHigh, onLow, offVoltage, offVoltage, 0.0, 0.0, onHigh, onLow, offVoltage,
                offVoltage, 0.0, 0.0, onHigh, onLow, offVoltage, offVoltage, 0.0, 0.0, onHigh, onLow
            };
        }
        double start = l2CurrentStart;
        double end = l2CurrentEnd;
        double[] currents = {
            start, start, end, end, start, start, start, start, end, end,
            start, start, start, start, end, end, start, start, start, start,
            end
        };
        return new WaveformSummary(buildSweepPoints(), voltages, currents, describeSource(),
                WaveformSummary.voltageSummary("L2", offVoltage, onHigh),
                WaveformSummary.currentSummary("L2", l2CurrentStart, l2CurrentEnd, l2Rms, l2Avg));
    }

    /**
     * The off-state switch voltage is the Cdc voltage plus the diode drop, vin − vout + vDiode ±
     * half the ripple. At 18 V with the defaults that is 30.35 V to 30.65 V. The current ramps
     * from q1CurrentStart to q1CurrentEnd during on and is zero while off.
     */
    private WaveformSummary buildQ1Stage(double vin) {
        double offHigh = vin - vout + vDiode + 0.5 * cdcVoltageRipple;
        double offLow = vin - vout + vDiode - cdcVoltageRipple * 0.5;
        double start = q1CurrentStart;
        double end = q1CurrentEnd;
        double[] voltages;
        double[] currents;
        if (isCcm()) {
            voltages = new double[] {
                0.0, 0.0, 0.0, offLow, offHigh, offHigh, offHigh, 0.0, 0.0, offLow,
                offHigh, offHigh, offHigh, 0.0, 0.0, offLow, offHigh, offHigh, offHigh, 0.0, 0.0
            };
            currents = new double[] {
                start, start, end, 0.0, 0.0, 0.0, 0.0, start, end, 0.0,
                0.0, 0.0, 0.0, start, end, 0.0, 0.0, 0.0, 0.0, start, end
            };
        } else {
            // Discontinuous case: the idle samples show vin across the switch, and q1CurrentStart,
            // which is zero here, fills every non-conducting current sample.
            voltages = new double[] {
                0.0, 0.0, 0.0, offLow, offHigh, vin, vin, 0.0, 0.0, offLow,
                offHigh, vin, vin, 0.0, 0.0, offLow, offHigh, vin, vin, 0.0, 0.0
            };
            currents = new double[] {
                start, start, end, start, start, start, start, start, end, start,
                start, start, start, start, end, start, start, start, start, start, end
            };
        }
        return new WaveformSummary(buildSweepPoints(), voltages, currents, describeSource(),
                WaveformSummary.voltageSummary("Q1", 0.0, offHigh),
                WaveformSummary.currentSummary("Q1", q1CurrentStart, q1CurrentEnd, q1Rms, q1Avg));
    }

    // Continuous conduction: no idle interval in the switching period
    private boolean isCcm() {
        // Reads the idleTime left by the most recent computeOperatingPoint() call, which writes
        // exactly 0.0 in the continuous branch and the positive remainder of the period otherwise.
        return idleTime <= 0.0;
    }

    /**
     * Folds the operating point just solved for vin into the running worst-case fields, keeping
     * the larger of the stored and new values. recalcAll() zeroes those fields first, so this must
     * run after each computeOperatingPoint() and before the next one. cdcRippleMax takes the Cdc
     * RMS current, which getPrimaryItems() shows as the ripple current.
     */
    private void updateMaxima(double vin) {
        l1RmsMax = Math.max(l1RmsMax, l1Rms);
        l1PeakMax = Math.max(l1PeakMax, l1CurrentEnd);
        l2RmsMax = Math.max(l2RmsMax, l2Rms);
        l2PeakMax = Math.max(l2PeakMax, l2CurrentEnd);
        cdcRippleMax = Math.max(cdcRippleMax, cdcRms);
        // Peak Cdc voltage is its DC level vin − vout plus half the ripple: 30.15 V at 18 V with
        // the defaults. The switch maximum adds the diode drop, giving 30.65 V.
        double cdcVoltage = vin - vout + cdcVoltageRipple * 0.5;
        cdcVoltageMax = Math.max(cdcVoltageMax, cdcVoltage);
        q1PeakMax = Math.max(q1PeakMax, q1CurrentEnd);
        // The comparison is strict, so on a tie the ripple from the earlier call, at vinMax, is
        // kept.
        if (q1RmsMax < q1Rms) {
            q1RmsMax = q1Rms;
            q1RippleAtMaxRms = q1CurrentEnd - q1CurrentStart;
        }
        q1VoltageMax = Math.max(q1VoltageMax, cdcVoltage + vDiode);
        d1AvgMax = Math.max(d1AvgMax, d1Avg);
        d1RmsMax = Math.max(d1RmsMax, d1Rms);
        d1PowerMax = Math.max(d1PowerMax, vDiode * d1Avg);
        cinRippleMax = Math.max(cinRippleMax, cinRms);
        coutRippleMax = Math.max(coutRippleMax, coutRms);
    }

    /**
     * Resets every worst-case field so that values from an earlier design cannot survive. It then
     * solves at vinMax and at vinMin in that order, storing the ripple and input power for each
     * end before the next call overwrites the operating-point fields. When it returns, those
     * fields describe vinMin.
     */
    private void recalcAll() {
        l1RmsMax = 0.0;
        l1PeakMax = 0.0;
        l1RippleMinVin = 0.0;
        l1RippleMaxVin = 0.0;
        l2RmsMax = 0.0;
        l2PeakMax = 0.0;
        l2RippleMinVin = 0.0;
        l2RippleMaxVin = 0.0;
        q1RmsMax = 0.0;
        q1PeakMax = 0.0;
        q1RippleAtMaxRms = 0.0;
        q1VoltageMax = 0.0;
        d1AvgMax = 0.0;
        d1RmsMax = 0.0;
        d1PowerMax = 0.0;
        cinRippleMax = 0.0;
        cdcRippleMax = 0.0;
        coutRippleMax = 0.0;
        cdcVoltageMax = 0.0;
        inputPowerMinVin = 0.0;
        inputPowerMaxVin = 0.0;
        // With the defaults both ends solve in the continuous branch, and since the diode average
        // equals the load current there, the input power is 12.5 W at both 18 V and 8 V.
        computeOperatingPoint(vinMax, iout);
        l1RippleMaxVin = l1Ripple;
        l2RippleMaxVin = l2Ripple;
        inputPowerMaxVin = inputPower;
        updateMaxima(vinMax);
        computeOperatingPoint(vinMin, iout);
        l1RippleMinVin = l1Ripple;
        l2RippleMinVin = l2Ripple;
        inputPowerMinVin = inputPower;
        updateMaxima(vinMin);
        // Cin supplies the input current during the on time at low line: 1.5625 A × 0.61 ≈ 0.95 A
        // at 8 V, and 0.95 A / (0.08 V × 500 kHz) ≈ 23.8 µF with the default inputs.
        double chargeCurrent = inputCurrent(vinMin, iout) * dutyCycle(vinMin);
        cin = chargeCurrent / (vinRipple * fsw);
        // Cout is sized from the L2 ripple at vinMax as ΔI2 / (8·fsw·ΔVout): 0.174 A / (8 × 500
        // kHz × 0.12 V) ≈ 0.36 µF with the coupled defaults.
        cout = l2RippleMaxVin / (fsw * 8.0 * voutRipple);
        // ESRcout is set to Cout's reactance at fsw, about 0.88 Ω here. It must come after the
        // cout assignment because coutImpedance() reads cout.
        esrCout = coutImpedance();
    }

    /**
     * Solves one steady-state operating point for input voltage vin and load current. It tries
     * discontinuous timing first and falls back to the continuous duty cycle when the trial on and
     * off times overrun the period. All results are kept in locals and written to the fields
     * together at the end, so it can be called repeatedly for different inputs.
     */
    private void computeOperatingPoint(double vin, double current) {
        double mutual = coupling * Math.sqrt(l1 * l2);
        double l1Eff = l1 + mutual;
        double l2Eff = l2 + mutual;
        double period = 1.0 / fsw;
        double inCurrent = inputCurrent(vin, current);
        double lProduct = l1Eff * l2Eff;
        double lSum = l1Eff + l2Eff;
        // Trial discontinuous times: on and off are both derived from one charge term, and their
        // ratio (vDiode − vout)/vin balances the volt-seconds across the windings between the on
        // and off intervals.
        double dcmScale = lProduct * Math.sqrt(fsw * lSum * current * (vDiode - vout) * 2.0 / lProduct);
        double dcmCharge = dcmScale * (vin + vDiode - vout) / (lSum * fsw);
        double on = dcmCharge / ((vDiode - vout) * vin + vin * vin);
        double off = dcmCharge / ((vDiode - vout) * (vin + vDiode - vout));
        double idle = period - on - off;
        // At the default design point (18 V in, −12 V out, 1 A, 500 kHz) the trial times are about
        // 2.56 µs and 3.69 µs against a 2 µs period. Idle is therefore negative and the continuous
        // branch is taken; 8 V in gives the same result.
        boolean ccm = idle <= 0.0;
        if (ccm) {
            on = dutyCycle(vin) * period;
            off = period - on;
            idle = 0.0;
        }
        // Fractions of the period. In the continuous case activeFraction is 1 and idleFraction is
        // 0, so the idle terms below vanish.
        double onFraction = on * fsw;
        double offFraction = off * fsw;
        double idleFraction = fsw * idle;
        double voltSeconds = vin * on;
        double dI1 = voltSeconds / l1Eff;
        double activeFraction = onFraction + offFraction;
        // Starting the ramp at inCurrent − activeFraction·ΔI1/2 keeps the period average of L1
        // equal to the input current in both modes. At 18 V with the defaults the ramp runs from
        // 0.694 − 0.087 = 0.608 A up to 0.781 A.
        double i1Start = inCurrent - activeFraction * 0.5 * dI1;
        double i1End = i1Start + dI1;
        double dI2 = voltSeconds / l2Eff;
        double i2MeanSquare;
        double i1Rms;
        double i2End;
        double i2Start;
        if (ccm) {
            i1Rms = Math.sqrt(ConverterModel.meanSquareRamp(i1Start, i1End));
            // Continuous case: the L2 ramp is centred on the load current, running from 0.913 A to
            // 1.087 A at 18 V with the coupled defaults.
            i2Start = current - dI2 * 0.5;
            i2End = i2Start + dI2;
            i2MeanSquare = ConverterModel.meanSquareRamp(i2Start, i2End);
        } else {
            i1Rms = Math.sqrt(ConverterModel.meanSquareRamp(i1Start, i1End) * activeFraction
                    + idleFraction * i1Start * i1Start);
            // Discontinuous case: L2 starts at minus the L1 start so that the switch current
            // begins at zero. During idle both currents hold their start values, which the
            // idleFraction terms add to the mean squares.
            i2Start = -i1Start;
            i2End = i2Start + dI2;
            i2MeanSquare = ConverterModel.meanSquareRamp(i2Start, i2End) * activeFraction
                    + idleFraction * i2Start * i2Start;
        }
        double i2Rms = Math.sqrt(i2MeanSquare);
        double idleCharge = idleFraction * i1Start;
        double i1Avg = (i1Start + i1End) * 0.5 * activeFraction + idleCharge;
        double i2Avg = (i2Start + i2End) * 0.5 * activeFraction + idleFraction * i2Start;
        // The switch carries both inductor currents while on and the diode carries them while off,
        // so both averages share swSum. At 18 V with the defaults, (1.521 + 1.868) / 2 × 0.41 =
        // 0.694 A flows through Q1, and × 0.59 gives 1.0 A through D1.
        double swStart = i1Start + i2Start;
        double swEnd = i1End + i2End;
        double swSum = swStart + swEnd;
        double swAvg = swSum * 0.5 * onFraction;
        double diodeAvg = 0.5 * offFraction * swSum;
        double swMeanSquare;
        if (ccm) {
            swMeanSquare = ConverterModel.meanSquareRamp(swStart, swEnd);
        } else {
            // The discontinuous switch current starts at zero, so the triangle helper needs only
            // the peak.
            swMeanSquare = ConverterModel.triangleMeanSquare(swEnd);
        }
        // The same mean square is weighted by the on fraction for Q1 and by the off fraction for
        // D1.
        double swRms = Math.sqrt(onFraction * swMeanSquare);
        double diodeRms = Math.sqrt(swMeanSquare * offFraction);
        double cdcRipple = (period - on) * inCurrent / cdc;
        // During on, Cdc current is i1 minus the switch current, that is minus i2. During off it
        // is the L1 current, weighted by offFraction in the RMS sum. The last term is
        // idleFraction·i1Start², covering idle time.
        double cdcOnEnd = i1End - swEnd;
        double cdcOnStart = i1Start - swStart;
        double cdcRmsValue = Math.sqrt(onFraction * ConverterModel.meanSquareRamp(cdcOnEnd, cdcOnStart)
                + offFraction * ConverterModel.meanSquareRamp(i1Start, i1End) + idleCharge * i1Start);
        // Cin current is the input current minus the L1 current, and Cout current is the load
        // current minus the L2 current.
        double cinLow = inCurrent - i1End;
        double cinHigh = inCurrent - i1Start;
        double coutStart = current - i2Start;
        double coutEnd = current - i2End;
        double coutRmsValue;
        double cinRmsValue;
        if (ccm) {
            cinRmsValue = Math.sqrt(ConverterModel.meanSquareRamp(cinLow, cinHigh));
            coutRmsValue = Math.sqrt(ConverterModel.meanSquareRamp(coutStart, coutEnd));
        } else {
            cinRmsValue = Math.sqrt(ConverterModel.meanSquareRamp(cinLow, cinHigh) * activeFraction
                    + idleFraction * cinHigh * cinHigh);
            coutRmsValue = Math.sqrt(activeFraction * ConverterModel.meanSquareRamp(coutStart, coutEnd)
                    + idleFraction * coutEnd * coutEnd);
        }
        // The fields are written only after every local has been computed, so the stage builders
        // and updateMaxima() see one consistent operating point.
        onTime = on;
        offTime = off;
        idleTime = idle;
        cinCurrentLow = cinLow;
        cinCurrentHigh = cinHigh;
        cinRms = cinRmsValue;
        q1CurrentStart = swStart;
        q1CurrentEnd = swEnd;
        q1Rms = swRms;
        q1Avg = swAvg;
        d1Rms = diodeRms;
        d1Avg = diodeAvg;
        l1CurrentStart = i1Start;
        l1CurrentEnd = i1End;
        l1Rms = i1Rms;
        l1Avg = i1Avg;
        l1Ripple = dI1;
        l2CurrentStart = i2Start;
        l2CurrentEnd = i2End;
        l2Rms = i2Rms;
        l2Avg = i2Avg;
        l2Ripple = dI2;
        cdcVoltageRipple = cdcRipple;
        cdcCurrentOnEnd = cdcOnEnd;
        cdcRms = cdcRmsValue;
        cdcCurrentOnStart = cdcOnStart;
        cdcCurrentOffEnd = i1Start;
        coutCurrentStart = coutStart;
        coutCurrentEnd = coutEnd;
        coutRms = coutRmsValue;
        // Input power is output power plus diode conduction loss: 0.5 V × 1.0 A + 12 V × 1 A =
        // 12.5 W at 18 V with the defaults. No other loss term enters.
        inputPower = vDiode * diodeAvg - vout * current;
    }

    /**
     * Crossover target: the lower of fsw/12 and one sixth of the smaller of the limit and the
     * Cdc–leakage resonance. With the coupled defaults the limit is about 11.4 kHz and the
     * resonance about 106 kHz, giving min(41.7 kHz, 1.9 kHz) = 1.9 kHz.
     */
    private double crossoverFrequency(double limit) {
        return Math.min(fsw / 12.0, Math.min(limit, resonantFrequency()) / 6.0);
    }

    /**
     * Input current from a power balance that includes the diode drop: 12.5 × 1 / 18 = 0.694 A at
     * 18 V with the defaults.
     */
    private double inputCurrent(double vin, double current) {
        return (vDiode - vout) * current / vin;
    }

    /**
     * Reactance 1/(2π·fsw·C) at the switching frequency. getPrimaryItems() shows this value and
     * the matching Cin value in their ESR rows.
     */
    private double cdcImpedance() {
        return 1.0 / (fsw * 6.283185307179586 * cdc);
    }

    private double cinImpedance() {
        return 1.0 / (fsw * 6.283185307179586 * cin);
    }

    /**
     * Builds the fixed schematic in drawing coordinates: the switch, the diode, three capacitors,
     * the ESR resistor, two inductors, four grounds, four connecting polylines and four junction
     * dots. It is static, reads no converter state and returns a new list on every call.
     */
    static ArrayList createSchematic() {
        // Part names are the keys resolved by findNode and evaluate and listed in
        // getOptions.
        ArrayList list = new ArrayList<>();
        list.add(new Component(275.0F, 175.0F, SchematicElement.NMOS, "Q1", 35.0F, 30.0F, 35.0F, 10.0F));
        Component.ComponentLabel[] diodeLabels = {
            new Component.ComponentLabel(TheApp.getStringById(R.string.ICVfrw), 35.0F, 5.0F),
            new Component.ComponentLabel(TheApp.getStringById(R.string.ICPwrDissipation), 35.0F, -25.0F)
        };
        list.add(new Component(175.0F, 400.0F, SchematicElement.DIODE_REVERSED, "D1", -30.0F, 5.0F, 12.0F, 25.0F, 2,
                diodeLabels));
        Component.ComponentLabel[] cinLabels = {
            new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10.0F, -40.0F),
            new Component.ComponentLabel(TheApp.getStringById(R.string.ICEsr), 10.0F, -60.0F)
        };
        list.add(new Component(50.0F, 275.0F, SchematicElement.CAPACITOR_VERTICAL, "Cin", -40.0F, 0.0F, 10.0F, 0.0F,
                cinLabels));
        Component.ComponentLabel[] cdcLabels = {
            new Component.ComponentLabel(TheApp.getStringById(R.string.ICVmax), 30.0F, -20.0F),
            new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10.0F, -60.0F),
            new Component.ComponentLabel(TheApp.getStringById(R.string.ICEsr), 10.0F, -80.0F)
        };
        list.add(new Component(300.0F, 375.0F, SchematicElement.CAPACITOR_VERTICAL, "Cdc", 10.0F, 0.0F, 10.0F, -40.0F,
                cdcLabels));
        Component.ComponentLabel[] coutLabels = {
            new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10.0F, -40.0F),
            new Component.ComponentLabel(TheApp.getStringById(R.string.ICEsr), 10.0F, -60.0F)
        };
        list.add(new Component(625.0F, 375.0F, SchematicElement.CAPACITOR_VERTICAL, "Cout", -55.0F, 0.0F, 10.0F, 0.0F,
                coutLabels));
        list.add(new Component(625.0F, 300.0F, SchematicElement.RESISTOR_VERTICAL, "ESRcout", 20.0F, -20.0F, 20.0F, -40.0F));
        Component.ComponentLabel[] l1Labels = {
            new Component.ComponentLabel(TheApp.getStringById(R.string.ICIrms), 0.0F, -25.0F),
            new Component.ComponentLabel(TheApp.getStringById(R.string.ICIpeak), 0.0F, -45.0F)
        };
        list.add(new Component(175.0F, 300.0F, SchematicElement.INDUCTOR, "L1", 0.0F, 20.0F, 30.0F, 20.0F,
                l1Labels));
        Component.ComponentLabel[] l2Labels = {
            new Component.ComponentLabel(TheApp.getStringById(R.string.ICIrms), 0.0F, -25.0F),
            new Component.ComponentLabel(TheApp.getStringById(R.string.ICIpeak), 0.0F, -45.0F)
        };
        list.add(new Component(425.0F, 400.0F, SchematicElement.INDUCTOR, "L2", 0.0F, 20.0F, 30.0F, 20.0F,
                l2Labels));
        list.add(new Component(50.0F, 225.0F, SchematicElement.GROUND));
        list.add(new Component(150.0F, 400.0F, SchematicElement.GROUND));
        list.add(new Component(300.0F, 150.0F, SchematicElement.GROUND));
        list.add(new Component(625.0F, 225.0F, SchematicElement.GROUND));
        list.add(new Polyline(new float[] {0.0F, 150.0F}, new float[] {300.0F, 300.0F}));
        list.add(new Polyline(new float[] {225.0F, 400.0F}, new float[] {400.0F, 400.0F}));
        list.add(new Polyline(new float[] {300.0F, 300.0F}, new float[] {250.0F, 325.0F}));
        list.add(new Polyline(new float[] {550.0F, 725.0F}, new float[] {400.0F, 400.0F}));
        list.add(new Junction(50.0F, 300.0F));
        list.add(new Junction(300.0F, 300.0F));
        list.add(new Junction(300.0F, 400.0F));
        list.add(new Junction(625.0F, 400.0F));
        return list;
    }

    private double coutImpedance() {
        return 1.0 / (fsw * 6.283185307179586 * cout);
    }

    /**
     * Current-mode control-to-output response at vinMin, written into result, which needs at least
     * as many slots as frequencies and is returned filled. settings.maxValue divides the sensed
     * slope and scales the numerator, while settings.minValue enters only through
     * slopeCompensation().
     */
    private Complex[] currentModeResponse(double[] frequencies, Complex[] result, Settings settings) {
        double vin = vinMin;
        double mutual = coupling * Math.sqrt(l1 * l2);
        double l1Eff = l1 + mutual;
        double l2Eff = l2 + mutual;
        // Parallel combination of the two effective inductances: 85 µH ∥ 85 µH = 42.5 µH with the
        // coupled defaults.
        double lParallel = l1Eff * l2Eff / (l1Eff + l2Eff);
        double sensedSlope = vin / (settings.maxValue * lParallel);
        double duty = dutyCycle(vin);
        double esrZero = 1.0 / (cout * esrCout);
        double negVout = -vout;
        double totalCurrent = iout + inputCurrent(vin, iout);
        double load = negVout / iout;
        double switchVoltage = vin - vout + vDiode;
        // Computed as 1/(Lp·π²·fsw²), about 9.5 nF for 42.5 µH at 500 kHz.
        double samplingCapacitance = 1.0 / (lParallel * Math.PI * Math.PI * fsw * fsw);
        double offDuty = 1.0 - duty;
        double rampFactor = slopeCompensation(settings, lParallel) * offDuty / sensedSlope + 0.5 - duty;
        double modGain = rampFactor / (fsw * lParallel);
        double feedIn = totalCurrent / switchVoltage;
        double fmDuty = modGain * duty;
        // kf, kr and kd are built from modGain, the input-plus-load current over the switch
        // voltage, and the duty cycle. They feed every numerator and denominator coefficient
        // below.
        double kf = feedIn - fmDuty;
        double kr = fmDuty - offDuty * duty / (fsw * 2.0 * lParallel);
        double kd = (kr - feedIn) * duty;
        double sense = settings.maxValue;
        double onSense = duty * sense;
        // Coefficients of the second-order numerator (num0, num1, num2) and the fifth-order
        // denominator (den0 to den5). Where both windings interact, the terms use l1·l2 − M², with
        // raw l1 and l2 rather than the effective values.
        double num0 = (sense - onSense) * load;
        double num1 = ((sense * kd - onSense * kr) * (l1 - mutual) - (onSense * modGain + sense * kf) * mutual) * load;
        double den0 = (kd + modGain - kr + kf) * load + 1.0;
        double kProduct = modGain * kd + kf * kr;
        double num2 = (sense * cdc * (l1 - mutual) - onSense * samplingCapacitance * mutual) * load;
        double twoMutual = 2.0 * mutual;
        double kDiff = kf - kr;
        double den1 = (cdc + cout + samplingCapacitance + kProduct * l1) * load + (l2 + l1 - twoMutual) * kd
                + modGain * l2 + (l2 - mutual) * kDiff;
        double kdCs = kd * samplingCapacitance;
        double mutualSq = mutual * mutual;
        double den2 = (modGain * cdc * l1 + ((l2 + l1 - twoMutual) * kd + modGain * l2 + kDiff * (l2 - mutual)) * cout
                + kdCs * l1) * load + (l2 + l1 - twoMutual) * cdc + samplingCapacitance * l2
                + (l1 * l2 - mutualSq) * kProduct;
        double den3 = (cout * cdc * (l2 + l1 - twoMutual) + samplingCapacitance * cdc * l1
                + samplingCapacitance * cout * l2 + kProduct * cout * (l1 * l2 - mutualSq)) * load
                + (modGain * cdc + kdCs) * (l1 * l2 - mutualSq);
        double den4 = ((modGain * cdc + kdCs) * cout * load + samplingCapacitance * cdc) * (l1 * l2 - mutualSq);
        double den5 = samplingCapacitance * cout * cdc * (l1 * l2 - mutualSq) * load;
        int count = frequencies.length;
        // For each frequency, with s = jω, even powers go to the real part with alternating signs
        // and odd powers to the imaginary part. The numerator is then multiplied by the ESR zero
        // (1 + jω/ωesr) and divided by the denominator.
        for (int n = 0; n < count; n++) {
            double omega = frequencies[n] * 6.283185307179586;
            double omega2 = omega * omega;
            Complex numerator = new Complex(1.0, omega / esrZero).multiply(num0 - omega2 * num2, omega * num1);
            double omega3 = omega * omega2;
            result[n] = numerator.divide(den0 - omega2 * den2 + omega2 * omega2 * den4,
                    omega * den1 - omega3 * den3 + omega3 * omega2 * den5);
        }
        return result;
    }

    /**
     * Continuous-mode duty cycle including the diode drop: 12.5/30.5 = 0.41 at 18 V and 12.5/20.5
     * = 0.61 at 8 V.
     */
    private double dutyCycle(double vin) {
        return (vDiode - vout) / (vin - vout + vDiode);
    }

    /**
     * Scales settings.minValue by |vout| / (inductance · settings.maxValue). Callers pass the
     * parallel effective inductance.
     */
    private double slopeCompensation(Settings settings, double inductance) {
        return settings.minValue * -vout / (inductance * settings.maxValue);
    }

    // Resonance of the coupling capacitor with the leakage inductance
    private double resonantFrequency() {
        // Leakage inductance l1 + l2 − 2k√(l1·l2). With the coupled defaults this is 2 × 42.71 µH
        // × 0.01 ≈ 0.85 µH, resonating near 106 kHz with 2.65 µF. Zero or negative leakage returns
        // Double.MAX_VALUE, which drops the resonance out of the min() in crossoverFrequency().
        double leakage = l1 + l2 - coupling * 2.0 * Math.sqrt(l1 * l2);
        if (leakage > 0.0) {
            return 1.0 / (Math.sqrt(cdc * leakage) * 6.283185307179586);
        }
        return Double.MAX_VALUE;
    }

    /**
     * Right-half-plane zero at vinMin, 1/(2π·|rhpTerm|), the same term voltageModeResponse()
     * places in its numerator. Because duty − 1 is negative, the signs cancel to a positive
     * result. With the coupled defaults: 1 A × 42.5 µH × 8.2 V / (0.39 × 64 V²) ≈ 14 µs, giving
     * about 11.4 kHz.
     */
    private double rhpZeroFrequency(Settings settings) {
        double vin = vinMin;
        double duty = dutyCycle(vin);
        double dm1 = duty - 1.0;
        double mutual = coupling * Math.sqrt(l1 * l2);
        return 1.0 / (iout * (mutual * dm1 - duty * l1) * (vin - vDiode * dm1) / (dm1 * vin * vin)
                * 6.283185307179586);
    }

    /**
     * Load resistance at vinMax, equal to 2·fsw·(L1eff∥L2eff) × vout/(vout − vDiode) × ((vinMax −
     * vout + vDiode)/vinMax)². With the coupled defaults 42.5 × 0.96 × 2.87 ≈ 117 Ω, which
     * getSecondaryItems() shows with its current, 12/117 ≈ 0.10 A.
     */
    private double minimumLoad() {
        double mutual = coupling * Math.sqrt(l1 * l2);
        double l1Eff = l1 + mutual;
        double l2Eff = l2 + mutual;
        double scale = 2.0 * l1Eff * l2Eff * fsw;
        return scale * vout * (vinMax - vout + vDiode) * (vinMax - vout + vDiode)
                / ((l2Eff + l1Eff) * (vout - vDiode) * vinMax * vinMax);
    }

    /**
     * Positive because vout is negative: 12 V × 1 A = 12 W with the defaults.
     */
    private double outputPower() {
        return -vout * iout;
    }

    // Time points over three switching periods, each edge sampled just before and after
    private double[] buildSweepPoints() {
        // Returns 21 times, matching the 21 entries in every stage builder's voltage and current
        // arrays. Samples 0 and 1 open the first period, each later edge is sampled 1 ns either
        // side, and the last sample falls 1 ns before the fourth on interval ends. In the
        // continuous case the active end equals the period end, so those sample pairs coincide.
        double on = onTime;
        double off = offTime;
        double idle = idleTime;
        double active = on + off;
        double period = idle + active;
        double twoPeriods = period + period;
        double secondOnEnd = period + on;
        double secondActiveEnd = secondOnEnd + off;
        double thirdOnEnd = twoPeriods + on;
        double thirdActiveEnd = thirdOnEnd + off;
        double threePeriods = twoPeriods + period;
        return new double[] {0.0, 1e-09, on - 1e-09, on + 1e-09, active - 1e-09, active + 1e-09,
                period - 1e-09, period + 1e-09, secondOnEnd - 1e-09, secondOnEnd + 1e-09,
                secondActiveEnd - 1e-09, secondActiveEnd + 1e-09, twoPeriods - 1e-09, twoPeriods + 1e-09,
                thirdOnEnd - 1e-09, thirdOnEnd + 1e-09, thirdActiveEnd - 1e-09, thirdActiveEnd + 1e-09,
                threePeriods - 1e-09, threePeriods + 1e-09, threePeriods + on - 1e-09};
    }

    /**
     * Header text for a waveform: the duty cycle as on time times fsw in percent, followed by the
     * on, off, idle and period durations from the last operating point.
     */
    private String describeSource() {
        return TheApp.formatString(R.string.WavDCOnOffZeroPeriod5, UnitFormatter.formatPercent(onTime * fsw * 100.0),
                UnitFormatter.formatSeconds(onTime), UnitFormatter.formatSeconds(offTime),
                UnitFormatter.formatSeconds(idleTime), UnitFormatter.formatSeconds(1.0 / fsw));
    }

    /**
     * Voltage-mode control-to-output response at vinMin. It multiplies the modulator gain
     * vin/(settings.factor·(1 − D)²) by (1 + jω/ωesr)(1 − ω²·num2 + jω·rhpTerm) and divides by a
     * fourth-order denominator. Like currentModeResponse(), it fills result in place.
     */
    private Complex[] voltageModeResponse(double[] frequencies, Complex[] result, Settings settings) {
        double vin = vinMin;
        double mutual = coupling * Math.sqrt(l1 * l2);
        double load = -vout / iout;
        double duty = dutyCycle(vin);
        double dutySq = duty * duty;
        double dm1 = duty - 1.0;
        double dm1Sq = dm1 * dm1;
        double gain = vin / (settings.factor * dm1Sq);
        // 1 − k², which is 0.0199 for coupled windings. den3 and den4, and with them the upper
        // resonance, scale with it.
        double leakage = 1.0 - coupling * coupling;
        double esrZero = 1.0 / (esrCout * cout);
        // Negative, since duty − 1 is below zero. The imaginary numerator term therefore gives a
        // right-half-plane zero at 1/(2π·|rhpTerm|), the frequency rhpZeroFrequency() returns.
        double rhpTerm = iout * (duty * l1 - dm1 * mutual) * (vin - vDiode * dm1) / (dm1 * vin * vin);
        double num2 = (mutual - l1) * cdc / dm1;
        double loadDm = load * dm1Sq;
        double den1 = (dutySq * l1 + dm1Sq * l2 - duty * 2.0 * dm1 * mutual) / loadDm;
        double den2 = (dm1Sq * cout * l2 - dm1 * 2.0 * duty * cout * mutual + (cout * duty * duty + cdc) * l1) / dm1Sq;
        double den3 = leakage * cdc * l1 * l2 / loadDm;
        double den4 = cdc * leakage * cout * l1 * l2 / dm1Sq;
        int count = frequencies.length;
        for (int n = 0; n < count; n++) {
            double omega = frequencies[n] * 6.283185307179586;
            double omega2 = omega * omega;
            result[n] = new Complex(gain, gain * omega / esrZero).multiply(1.0 - omega2 * num2, omega * rhpTerm)
                    .divide(1.0 - omega2 * den2 + omega2 * omega2 * den4, omega * den1 - omega * omega2 * den3);
        }
        return result;
    }

    /**
     * The Cdc voltage sits at vin − vout: high at each period start, falling while it feeds L2
     * during on and rising while L1 charges it during off. At 18 V with the defaults the current
     * runs from −0.913 A to −1.087 A during on and from 0.781 A to 0.608 A during off.
     */
    private WaveformSummary buildCdcStage(double vin) {
        double low = vin - vout - cdcVoltageRipple * 0.5;
        double high = vin - vout + cdcVoltageRipple * 0.5;
        double[] voltages = {
            high, high, low, low, high, high, high, high, low, low,
            high, high, high, high, low, low, high, high, high, high,
            low
        };
        double onStart = cdcCurrentOnStart;
        double onEnd = cdcCurrentOnEnd;
        double offStart = l1CurrentEnd;
        double offEnd = cdcCurrentOffEnd;
        double[] currents = {
            onStart, onStart, onEnd, offStart, offEnd, offEnd, offEnd, onStart, onEnd, offStart,
            offEnd, offEnd, offEnd, onStart, onEnd, offStart, offEnd, offEnd, offEnd, onStart, onEnd
        };
        return new WaveformSummary(buildSweepPoints(), voltages, currents, describeSource(),
                WaveformSummary.voltageSummary("Cdc", low, high),
                WaveformSummary.currentSummary("Cdc", cdcCurrentOnEnd, l1CurrentEnd, cdcRms, 0.0));
    }

    /**
     * Settings.active selects the voltage-mode model; otherwise the current-mode model fills
     * result.
     */
    @Override
    public final Complex[] computeResponse(Settings settings, double[] frequencies, Complex[] result) {
        if (settings.active) {
            return voltageModeResponse(frequencies, result, settings);
        }
        return currentModeResponse(frequencies, result, settings);
    }

    /**
     * Labels for the frequencies getYValues() returns for the same settings. Voltage mode gives
     * one double-pole label when coupling is at least 1 and two labels otherwise; current mode
     * gives a single pole and a double pole.
     */
    @Override
    public final String[] getNames(Settings settings) {
        if (settings.active) {
            if (coupling >= 1.0) {
                return new String[] {"Fdp"};
            }
            return new String[] {"Fdp1", "Fdp2"};
        }
        return new String[] {"Fp1", "Fdp2"};
    }

    /**
     * Returns the load current.
     */
    @Override
    public final double getGain() {
        return iout;
    }

    /**
     * Looks up the value shown for a schematic part or label by name, passing the numeric type
     * codes through unchanged. L1, L2 and Cdc report both nominal and working values, Vu and Zc
     * both return the crossover frequency, and any other name returns null.
     */
    @Override
    public final ComponentValue findNode(String name, boolean flag) {
        switch (name) {
            case "ESRcout":
                return new ComponentValue(this, name, 1, esrCout, esrCout);
            case "K":
                return new ComponentValue(this, name, -39, coupling, coupling);
            case "D1":
                return new ComponentValue(this, name, -11, vDiode, vDiode);
            case "L1":
                return new ComponentValue(this, name, 8, l1Nominal, l1);
            case "L2":
                return new ComponentValue(this, name, 8, l2Nominal, l2);
            // Q1 gets a text value plus rows for worst-case voltage, RMS, peak and ripple at
            // maximum RMS, the same rows getPrimaryItems() builds.
            case "Q1":
                return new ComponentValue(this, name, -48, TheApp.getStringById(R.string.LblFETn))
                        .addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(q1VoltageMax))
                        .addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(q1RmsMax))
                        .addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(q1PeakMax))
                        .addRow(TheApp.getStringById(R.string.ICIrippleAtMaxRMS),
                                UnitFormatter.formatAmps(q1RippleAtMaxRms));
            case "Ri":
                return new ComponentValue(this, name, -11, vinRipple, vinRipple);
            case "Ro":
                return new ComponentValue(this, name, -11, voutRipple, voutRipple);
            case "Vu":
            case "Zc":
                return new ComponentValue(this, name, TheApp.getStringById(R.string.PwrLblFc), -18, crossoverFreq,
                        crossoverFreq);
            case "Cdc":
                return new ComponentValue(this, name, 5, cdcNominal, cdc);
            case "Cin":
                return new ComponentValue(this, name, 5, cin, cin);
            case "Cout":
                return new ComponentValue(this, name, 5, cout, cout);
            default:
                return null;
        }
    }

    /**
     * Builds result rows keyed by the part and label names that createSchematic() and
     * getDisplayItems() place on the drawing. Every figure comes from the worst-case fields and
     * sizes set by computeTable(), so that must run first.
     */
    @Override
    public final ArrayList getPrimaryItems(boolean flag) {
        ArrayList list = new ArrayList<>();
        String q1Summary = UnitFormatter.formatVolts(q1VoltageMax) + "/" + UnitFormatter.formatAmps(q1RmsMax) + "/"
                + UnitFormatter.formatAmps(q1PeakMax);
        list.add(new ComponentValue(this, "Q1", 46, q1Summary)
                .addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(q1VoltageMax))
                .addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(q1RmsMax))
                .addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(q1PeakMax))
                .addRow(TheApp.getStringById(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmps(q1RippleAtMaxRms)));

        // D1 reuses the switch's maximum voltage and peak current as its reverse voltage and peak,
        // next to its own average, RMS and dissipation maxima.
        String d1Summary = UnitFormatter.formatVolts(q1VoltageMax) + "/" + UnitFormatter.formatAmps(d1AvgMax) + "/"
                + UnitFormatter.formatAmps(q1PeakMax);
        list.add(new ComponentValue(this, "D1", 43, d1Summary)
                .addRow(TheApp.getStringById(R.string.ICVfrw), UnitFormatter.formatVolts(vDiode))
                .addRow(TheApp.getStringById(R.string.ICVrev), UnitFormatter.formatVolts(q1VoltageMax))
                .addRow(TheApp.getStringById(R.string.ICIavg), UnitFormatter.formatAmps(d1AvgMax))
                .addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(d1RmsMax))
                .addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(q1PeakMax))
                .addRow(TheApp.getStringById(R.string.ICPwrDissipation), UnitFormatter.formatWatts(d1PowerMax)));

        // Cin's maximum voltage is vinMax plus half the input ripple. Its ESR row shows the
        // capacitor reactance at fsw, as the Cdc row does, while the Cout row shows esrCout.
        list.add(new ComponentValue(this, "Cin", 5, cin, cin)
                .addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(vinMax + vinRipple * 0.5))
                .addRow(TheApp.getStringById(R.string.ICRippleCurrent), UnitFormatter.formatAmps(cinRippleMax))
                .addRow(TheApp.getStringById(R.string.ICEsr), UnitFormatter.formatResistance(cinImpedance())));

        list.add(new ComponentValue(this, "Cdc", 5, cdcNominal, cdc)
                .addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(cdcVoltageMax))
                .addRow(TheApp.getStringById(R.string.ICRippleCurrent), UnitFormatter.formatAmps(cdcRippleMax))
                .addRow(TheApp.getStringById(R.string.ICEsr), UnitFormatter.formatResistance(cdcImpedance())));

        // Because vout is negative, subtracting half the ripple gives the largest magnitude:
        // −12.06 V with the defaults.
        list.add(new ComponentValue(this, "Cout", 5, cout, cout)
                .addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(vout - voutRipple * 0.5))
                .addRow(TheApp.getStringById(R.string.ICRippleCurrent), UnitFormatter.formatAmps(coutRippleMax))
                .addRow(TheApp.getStringById(R.string.ICEsr), UnitFormatter.formatResistance(esrCout)));

        list.add(new ComponentValue(this, "L1", 8, l1Nominal, l1)
                .addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(l1RmsMax))
                .addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(l1PeakMax)));

        list.add(new ComponentValue(this, "L2", 8, l2Nominal, l2)
                .addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(l2RmsMax))
                .addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(l2PeakMax)));

        String vi = UnitFormatter.formatVolts(vinMin) + "\u2026" + UnitFormatter.formatVolts(vinMax);
        list.add(new ComponentValue(this, "Vi", -49, vi));
        // Input current at each end is input power over that voltage: 12.5 W / 8 V = 1.56 A and
        // 12.5 W / 18 V = 0.694 A with the defaults.
        String ii = UnitFormatter.formatAmps(inputPowerMinVin / vinMin) + "\u2026"
                + UnitFormatter.formatAmps(inputPowerMaxVin / vinMax);
        list.add(new ComponentValue(this, "Ii", -49, ii));
        String pi = UnitFormatter.formatWatts(inputPowerMinVin) + "\u2026" + UnitFormatter.formatWatts(inputPowerMaxVin);
        list.add(new ComponentValue(this, "Pi", -49, pi));
        String ri = TheApp.formatString(R.string.PwrConvSchInVripple1, UnitFormatter.formatVolts(vinRipple));
        list.add(new ComponentValue(this, "Ri", -49, ri));
        String vo = UnitFormatter.formatVolts(vout);
        list.add(new ComponentValue(this, "Vo", -49, vo));
        String io = UnitFormatter.formatAmps(iout);
        list.add(new ComponentValue(this, "Io", -49, io));
        String po = UnitFormatter.formatWatts(outputPower());
        list.add(new ComponentValue(this, "Po", -49, po));
        String ro = TheApp.formatString(R.string.PwrConvSchInVripple1, UnitFormatter.formatVolts(voutRipple));
        list.add(new ComponentValue(this, "Ro", -49, ro));
        // Zc and Vu evaluate Cout with its ESR at the crossover frequency through ConverterModel
        // helpers. Vu's helper result is formatted as volts alongside iout and fc.
        double fc = crossoverFreq;
        String fcText = UnitFormatter.formatHertz(fc);
        String zc = String.format("%s @ %s",
                UnitFormatter.formatOhms(ConverterModel.impedanceMagnitude(fc, cout, esrCout)), fcText);
        list.add(new ComponentValue(this, "Zc", -49, zc));
        String vu = TheApp.formatString(R.string.PwrConvSchVu3,
                UnitFormatter.formatVolts(ConverterModel.capacitorRmsCurrent(fc, iout, cout, esrCout)),
                UnitFormatter.formatAmps(iout), fcText);
        list.add(new ComponentValue(this, "Vu", -49, vu));
        String k = TheApp.formatString(R.string.PwrConvSchInCoupling1, UnitFormatter.formatNumber(coupling));
        list.add(new ComponentValue(this, "K", -49, k));
        String fswText = TheApp.formatString(R.string.PwrConvSchF1, UnitFormatter.formatHertz(fsw));
        list.add(new ComponentValue(this, "Fsw", -49, fswText));
        String periodText = TheApp.formatString(R.string.PwrConvSchT1, UnitFormatter.formatSeconds(1.0 / fsw));
        list.add(new ComponentValue(this, "T", -49, periodText));
        // Dmin comes from vinMax and Dmax from vinMin, each shown with its on and off times. For
        // example, 0.41 at 500 kHz gives 0.82 µs on and 1.18 µs off.
        double dutyMin = dutyCycle(vinMax);
        String dmin = TheApp.formatString(R.string.PwrConvSchDCmin3, UnitFormatter.formatPercent(dutyMin * 100.0),
                UnitFormatter.formatSeconds(dutyMin / fsw), UnitFormatter.formatSeconds((1.0 - dutyMin) / fsw));
        list.add(new ComponentValue(this, "Dmin", -49, dmin));
        double dutyMax = dutyCycle(vinMin);
        String dmax = TheApp.formatString(R.string.PwrConvSchDCmax3, UnitFormatter.formatPercent(dutyMax * 100.0),
                UnitFormatter.formatSeconds(dutyMax / fsw), UnitFormatter.formatSeconds((1.0 - dutyMax) / fsw));
        list.add(new ComponentValue(this, "Dmax", -49, dmax));
        // The L1 ripple is given as a percentage of the input current and the L2 ripple as a
        // percentage of the load current. At vinMax with the coupled defaults, L1 is 0.174/0.694 =
        // 25% and L2 is 0.174/1 = 17%.
        String ir1 = "L1 " + TheApp.formatString(R.string.PwrConvSchIripple4, UnitFormatter.formatAmps(l1RippleMinVin),
                UnitFormatter.formatAmps(l1RippleMaxVin),
                UnitFormatter.formatPercent(l1RippleMinVin * 100.0 / inputCurrent(vinMin, iout)),
                UnitFormatter.formatPercent(l1RippleMaxVin * 100.0 / inputCurrent(vinMax, iout)));
        list.add(new ComponentValue(this, "Ir1", -49, ir1));
        String ir2 = "L2 " + TheApp.formatString(R.string.PwrConvSchIripple4, UnitFormatter.formatAmps(l2RippleMinVin),
                UnitFormatter.formatAmps(l2RippleMaxVin), UnitFormatter.formatPercent(l2RippleMinVin * 100.0 / iout),
                UnitFormatter.formatPercent(l2RippleMaxVin * 100.0 / iout));
        list.add(new ComponentValue(this, "Ir2", -49, ir2));
        return list;
    }

    /**
     * A fixed table of four value pairs; it reads no converter state.
     */
    @Override
    public final float[][] getCurve() {
        return new float[][] {
            new float[] {
                1F, 1F
            }, new float[] {
                1F, 1F
            }, new float[] {
                1F, 0.7F
            }, new float[] {
                1F, 1F
            }
        };
    }

    /**
     * Summary rows: mode label, coupling coefficient, duty range from vinMax to vinMin,
     * minimum-load resistance with its current, and the RHP zero frequency.
     */
    @Override
    public final ArrayList getSecondaryItems(boolean flag) {
        ArrayList list = new ArrayList<>();
        list.add(new InfoRow(TheApp.getStringById(R.string.PwrConvMode), TheApp.getStringById(R.string.PwrConvCCM)));
        list.add(new InfoRow(TheApp.getStringById(R.string.PwrConvLcoupl), UnitFormatter.formatNumber(coupling)));
        list.add(new InfoRow(TheApp.getStringById(R.string.PwrConvDuty),
                TheApp.formatString(R.string.PwrConvDutyParam2, UnitFormatter.formatNumber(dutyCycle(vinMax)),
                        UnitFormatter.formatNumber(dutyCycle(vinMin)))));

        double minLoad = minimumLoad();
        list.add(new InfoRow(TheApp.getStringById(R.string.PwrConvMinLoad),
                UnitFormatter.formatResistance(minLoad) + " / " + UnitFormatter.formatAmps(-vout / minLoad)));

        list.add(new InfoRow(TheApp.getStringById(R.string.PwrConvMinRHPZ),
                UnitFormatter.formatHertz(rhpZeroFrequency(new Settings(true)))));
        return list;
    }

    /**
     * Starts from createSchematic() and adds sweep-curve glyphs, two short wires at the output, a
     * dashed box with the K label, and TextLabels whose keys match the rows getPrimaryItems()
     * produces.
     */
    @Override
    public final ArrayList getDisplayItems(boolean flag) {
        ArrayList list = createSchematic();
        ConverterModel.addSweepCurveH(list, 175F, 340F);
        ConverterModel.addSweepCurveD(list, 150F, 450F);
        ConverterModel.addSweepCurveC(list, 250F, 75F);
        ConverterModel.addSweepCurveH(list, 425F, 450F);
        list.add(new Polyline(SchematicElement.WIRE, new float[] {
                675F, 725F
        }, new float[] {
                115F, 115F
        }));

        list.add(new Polyline(SchematicElement.WIRE, new float[] {
                675F, 725F
        }, new float[] {
                90F, 90F
        }));

        ConverterModel.addSweepCurveH(list, 600F, 90F);
        list.add(new Polyline(SchematicElement.DASHED, 0.1F, new float[] {
                415F, 415F, 545F, 545F, 415F
        }, new float[] {
                290F, 330F, 330F, 290F, 290F
        }));

        list.add(new TextLabel("K", 425F, 300F));
        list.add(new TextLabel("Vi", 0.0F, 350F));
        list.add(new TextLabel("Ii", 0.0F, 330F));
        list.add(new TextLabel("Pi", 0.0F, 310F));
        list.add(new TextLabel("Ri", 0.0F, 150F));
        list.add(new TextLabel("Vo", 625F, 450F));
        list.add(new TextLabel("Io", 625F, 430F));
        list.add(new TextLabel("Po", 625F, 410F));
        list.add(new TextLabel("Zc", 610F, 225F, 1));
        list.add(new TextLabel("Vu", 725F, 150F, 1));
        list.add(new TextLabel("Ro", 725F, 125F, 1));
        list.add(new TextLabel("Fsw", 50F, 100F));
        list.add(new TextLabel("T", 50F, 75F));
        list.add(new TextLabel("Dmin", 100F, 25F));
        list.add(new TextLabel("Dmax", 100F, 0.0F));
        list.add(new TextLabel("Ir1", 100F, -25F));
        list.add(new TextLabel("Ir2", 100F, -50F));
        return list;
    }

    /**
     * Sizing entry point. It relies on the fields set by calculate(), sets L1, L2 and Cdc, then
     * runs recalcAll(), and finally sets the crossover frequency, which depends on all of them.
     */
    @Override
    public final void computeTable(double[] values, double[] lower, double[] upper) {
        // Each winding gives its dImax ripple at vinMax: L1 of the input current, L2 of the load.
        // Coupled windings share one value; the mutual inductance adds k times it to each, so
        // the larger one is divided by 1 + k: 18 × 0.41 / (0.25 × 0.694 A × 500 kHz × 1.99) =
        // 42.71 µH.
        double volts = vinMax * dutyCycle(vinMax) / fsw;
        l1 = volts / (rippleL1 * inputCurrent(vinMax, iout));
        l2 = volts / (rippleL2 * iout);
        // In coupled mode the windings are forced equal. The other mode keeps each winding at its
        // own ripple target: 85 µH for L1 and 59 µH for L2 with the default inputs.
        if (couplingMode == CouplingMode.Coupled) {
            l1 = Math.max(l1, l2) / (1.0 + coupling);
            l2 = l1;
        }
        l1Nominal = l1;
        l2Nominal = l2;
        // Cdc reactance at fsw equals the output ripple over the load: 1 / (2π × 500 kHz × 0.12 Ω)
        // = 2.65 µF.
        cdc = iout / (6.283185307179586 * fsw * voutRipple);
        cdcNominal = cdc;
        recalcAll();
        // The crossover limit is the lower of two RHP-zero evaluations. With the coupled defaults
        // both come to about 11.4 kHz, so crossoverFreq ends near 1.9 kHz.
        crossoverFreq = crossoverFrequency(Math.min(rhpZeroFrequency(new Settings(10.0, 0.55)),
                rhpZeroFrequency(new Settings(true))));
    }

    @Override
    public final void computeResponse(double[] values, double[] lower, double[] upper) {}

    /**
     * Part names offered for waveform display; each one has a case in evaluate().
     */
    @Override
    public final String[] getOptions() {
        return new String[] {
            "Q1", "D1", "L1", "L2", "Cdc", "Cout", "Cin"
        };
    }

    @Override
    public final void calculate(DataMap data) throws AnalysisException {
        // Fsw is entered in kHz and the dImax entries in percent.
        couplingMode = (CouplingMode) data.getObject("L");
        // Keeping k below 1 leaves the leakage inductance and 1 − k² positive, so
        // resonantFrequency() returns a finite value and getYValues() returns two voltage-mode
        // poles.
        coupling = couplingMode == CouplingMode.Coupled ? 0.99 : 0.0;
        vinMin = data.getDouble("Vinmin");
        vinMax = data.getDouble("Vinmax");
        vout = data.getDouble("Vout");
        iout = data.getDouble("Iout");
        rippleL1 = data.getDouble("dImaxL1") / 100.0;
        rippleL2 = data.getDouble("dImaxL2") / 100.0;
        fsw = data.getDouble("Fsw") * 1000.0;
        vDiode = 0.5;
        // Ripple targets are 1% of vinMin and 1% of |vout|: 0.08 V and 0.12 V with the defaults.
        // The negative factor turns the negative vout into a positive ripple.
        vinRipple = vinMin * 0.01;
        voutRipple = vout * -0.01;
    }

    /**
     * Returns the minimum input voltage.
     */
    @Override
    public final double getScore() {
        return vinMin;
    }

    /**
     * Re-solves the operating point at the requested input voltage and load current before
     * building the waveform. This overwrites the operating-point fields that recalcAll() left at
     * vinMin, but leaves the worst-case fields untouched. Unknown names give an empty
     * WaveformSummary.
     */
    @Override
    public final WaveformSummary evaluate(String name, double vin, double current) {
        computeOperatingPoint(vin, current);
        switch (name) {
            case "D1":
                return buildD1Stage(vin);
            case "L1":
                return buildL1Stage(vin);
            case "L2":
                return buildL2Stage(vin);
            case "Q1":
                return buildQ1Stage(vin);
            case "Cdc":
                return buildCdcStage(vin);
            case "Cin":
                return buildCinStage(vin);
            case "Cout":
                return buildCoutStage();
            default:
                return new WaveformSummary();
        }
    }

    /**
     * Chart title. Voltage mode shows vinMin, iout and settings.factor as volts. Current mode adds
     * settings.maxValue, settings.minValue as a percentage, and the slope compensation computed
     * with the parallel effective inductance.
     */
    @Override
    public final String getTitle(Settings settings) {
        if (settings.active) {
            return TheApp.formatString(R.string.PwrLblVMDescr4, TheApp.getStringById(R.string.PwrLblCCM),
                    UnitFormatter.formatVolts(vinMin), UnitFormatter.formatAmps(iout),
                    UnitFormatter.formatVolts(settings.factor));
        }
        double mutual = coupling * Math.sqrt(l1 * l2);
        double l1Eff = l1 + mutual;
        double l2Eff = l2 + mutual;
        return TheApp.formatString(R.string.PwrLblCMDescr6, TheApp.getStringById(R.string.PwrLblCCM),
                UnitFormatter.formatVolts(vinMin), UnitFormatter.formatAmps(iout),
                UnitFormatter.formatAmps(settings.maxValue), UnitFormatter.formatPercent(settings.minValue * 100.0),
                UnitFormatter.formatVolts(slopeCompensation(settings, l1Eff * l2Eff / (l1Eff + l2Eff))));
    }

    /**
     * Zero frequencies, in the order getUnits() names them: Cout's ESR zero 1/(2π·Cout·ESR), then
     * the RHP zero. Because ESRcout equals Cout's reactance at fsw, the ESR zero lands at fsw, 500
     * kHz by default.
     */
    @Override
    public final double[] getXValues(Settings settings) {
        return new double[] {1.0 / (cout * 6.283185307179586 * esrCout), rhpZeroFrequency(settings)};
    }

    /**
     * Pole frequencies from the same denominator coefficients as computeResponse(). In voltage
     * mode the first pole is ω = 1/√den2 and the second √(den2/den4), each divided by 2π.
     */
    @Override
    public final double[] getYValues(Settings settings) {
        double mutual = coupling * Math.sqrt(l1 * l2);
        if (settings.active) {
            double duty = dutyCycle(vinMin);
            double dm1 = duty - 1.0;
            double dm1Sq = dm1 * dm1;
            double leakageTerm = (1.0 - coupling * coupling) * cdc * cout * l1 * l2 / dm1Sq;
            double omega = 1.0 / Math.sqrt((dm1Sq * cout * l2 - dm1 * 2.0 * duty * cout * mutual
                    + (cout * duty * duty + cdc) * l1) / dm1Sq);
            // At k of 1 or more, den4 vanishes, so only the lower resonance is returned.
            if (coupling >= 1.0) {
                return new double[] {omega / 6.283185307179586};
            }
            return new double[] {omega / 6.283185307179586,
                    1.0 / (Math.sqrt(leakageTerm) * omega) / 6.283185307179586};
        }
        // Current-mode poles repeat currentModeResponse()'s coefficient chain: the first is
        // den0/den1 and the second √(den1/den3), each divided by 2π.
        double vin = vinMin;
        double l1Eff = l1 + mutual;
        double l2Eff = l2 + mutual;
        double lParallel = l1Eff * l2Eff / (l1Eff + l2Eff);
        double sensedSlope = vin / (settings.maxValue * lParallel);
        double duty = dutyCycle(vin);
        double negVout = -vout;
        double load = negVout / iout;
        double totalCurrent = iout + inputCurrent(vin, iout);
        double switchVoltage = vin - vout + vDiode;
        double samplingCapacitance = 1.0 / (lParallel * Math.PI * Math.PI * fsw * fsw);
        double offDuty = 1.0 - duty;
        double rampFactor = slopeCompensation(settings, lParallel) * offDuty / sensedSlope + 0.5 - duty;
        double modGain = rampFactor / (fsw * lParallel);
        double feedIn = totalCurrent / switchVoltage;
        double fmDuty = modGain * duty;
        double kf = feedIn - fmDuty;
        double kr = fmDuty - offDuty * duty / (fsw * 2.0 * lParallel);
        double kd = duty * (kr - feedIn);
        double kProduct = modGain * kd + kf * kr;
        double twoMutual = 2.0 * mutual;
        double den1 = (cdc + cout + samplingCapacitance + kProduct * l1) * load + (l2 + l1 - twoMutual) * kd
                + modGain * l2 + (kf - kr) * (l2 - mutual);
        double mutualSq = mutual * mutual;
        return new double[] {((kd + modGain - kr + kf) * load + 1.0) / (den1 * 6.283185307179586),
                1.0 / (Math.sqrt(((cout * cdc * (l2 + l1 - twoMutual) + samplingCapacitance * cdc * l1
                        + samplingCapacitance * cout * l2 + kProduct * cout * (l1 * l2 - mutualSq)) * load
                        + (modGain * cdc + kd * samplingCapacitance) * (l1 * l2 - mutualSq)) / den1)
                        * 6.283185307179586)};
    }

    /**
     * Labels for the two getXValues() entries, in the same order.
     */
    @Override
    public final String[] getUnits(Settings settings) {
        return new String[] {
            "Fz.esr", "Frhpz"
        };
    }

    /**
     * Returns the maximum input voltage.
     */
    @Override
    public final double getLoad() {
        return vinMax;
    }

    /**
     * Returns one percent of the load current.
     */
    @Override
    public final double getPower() {
        return iout * 0.01;
    }

    /**
     * Choices for the L input. Each label is looked up from resources when the enum is first
     * initialised and is returned by toString().
     */
    private enum CouplingMode {
        Coupled(R.string.PwrConvInCaldatiaCoupled),
        Uncoupled(R.string.PwrConvInCaldatiaUncoupled);

        private final String label;

        CouplingMode(int resId) {
            label = TheApp.getStringById(resId);
        }

        @Override
        public final String toString() {
            return label;
        }
    }
}
