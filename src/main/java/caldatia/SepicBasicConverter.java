/*
 * Sizes the parts of a SEPIC converter (switch Q1, diode D1, inductors L1 and L2, series capacitor
 * Cdc, Cin and Cout) and reports their stresses, switching waveforms and small-signal corner
 * frequencies. calculate must run first to load the inputs. computeTable then picks L1, L2, Cdc,
 * Cout and its ESR, and calls computeOperatingPoint, which solves one switching period at vinMax
 * and at vinMin through solveBranch and keeps the worst case of each stress. solveBranch writes
 * into shared fields that updatePeaks, breakpoints and the waveform builders read, so evaluate
 * reruns it before building a waveform. Settings.active chooses between two transfer-function
 * models.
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
 * All state lives in mutable fields that each call overwrites, so results depend on call order:
 * calculate, then computeTable, then the report methods. evaluate leaves the solve fields set to
 * its last input.
 */
final class SepicBasicConverter extends CircuitComponent implements Analysis, Evaluator {
    /**
     * Inductor option read from input "L"; Coupled makes computeTable give both windings one
     * shared inductance.
     */
    private Coupling coupling = null;
    /**
     * vinMin, vinMax, vout, iout and fsw are inputs in volts, amps and hertz, set by calculate;
     * fsw is stored in Hz after scaling the kHz entry.
     */
    private double vinMin = 0.0;
    private double vinMax = 0.0;
    private double vout = 0.0;
    private double iout = 0.0;
    private double fsw = 0.0;
    /**
     * dampingJ and dampingK are the allowed peak-to-peak ripple of L1 and L2 as fractions of their
     * average currents, 0.25 for the default 25 %.
     */
    private double dampingJ = 0.0;
    private double dampingK = 0.0;
    /**
     * Fixed diode forward drop set in calculate; it is added to vout in every duty, current and
     * voltage formula.
     */
    private double diodeVf = 0.0;
    /**
     * rin and rout are 1 % of vinMin and of vout. rout also sets Cdc and Cout in computeTable, and
     * rin sets Cin.
     */
    private double rin = 0.0;
    private double rout = 0.0;
    /**
     * Coupling coefficient, 0.99 when coupled and 0 otherwise; it scales the mutual term
     * sqrt(L1*L2) used throughout.
     */
    private double couplingFactor = 0.0;
    /**
     * Set last in computeTable by maxRippleCurrent; shown for Zc, Vu and in findNode.
     */
    private double crossoverFreq = 0.0;
    /**
     * Each nominal value is copied from the computed one in computeTable, and both are handed to
     * ComponentValue.
     */
    private double l1Nominal = 0.0;
    private double l1Inductance = 0.0;
    private double l2Nominal = 0.0;
    private double l2Inductance = 0.0;
    private double cdcNominal = 0.0;
    private double cdcCapacitance = 0.0;
    private double cinCapacitance = 0.0;
    private double coutCapacitance = 0.0;
    /**
     * Chosen so that it equals Cout's reactance at fsw.
     */
    private double coutEsr = 0.0;
    /**
     * Worst-case results over vinMin and vinMax. computeOperatingPoint resets them and updatePeaks
     * raises them; updatePeaks shows which solved quantity feeds each one.
     */
    private double l1Irms = 0.0;
    private double l1Ipeak = 0.0;
    /**
     * l1CurrentLow/High and l2CurrentLow/High hold the peak-to-peak ripple of L1 and L2 at vinMin
     * and vinMax.
     */
    private double l1CurrentLow = 0.0;
    private double l1CurrentHigh = 0.0;
    private double l2Irms = 0.0;
    private double l2Ipeak = 0.0;
    private double l2CurrentLow = 0.0;
    private double l2CurrentHigh = 0.0;
    private double q1Irms = 0.0;
    private double q1Ipeak = 0.0;
    private double q1RippleRms = 0.0;
    private double q1Vmax = 0.0;
    private double d1Iavg = 0.0;
    private double d1Irms = 0.0;
    private double d1Pdiss = 0.0;
    private double cinRipple = 0.0;
    private double cdcRipple = 0.0;
    private double coutRipple = 0.0;
    /**
     * Holds the largest Cdc voltage, vin plus half the Cdc ripple; it is shown in the Cdc Vmax
     * row.
     */
    private double peakSwitchCurrent = 0.0;
    /**
     * Input power at vinMin (A) and at vinMax (B), copied from sourceCurrent.
     */
    private double inputPowerA = 0.0;
    private double inputPowerB = 0.0;
    /**
     * This field and every one below it are overwritten by each solveBranch call and describe the
     * last solved period. breakpoints and the stamp methods read them, so those are valid only
     * right after solveBranch. sourceCurrent holds input power in watts.
     */
    private double sourceCurrent;
    /**
     * ripplePartA and ripplePartB are the on and off times in seconds. ccmMargin is the idle time,
     * which is zero in continuous conduction.
     */
    private double ripplePartA;
    private double ripplePartB;
    private double ccmMargin;
    /**
     * cinFactorA and cinFactorB are the Cin current at the end and at the start of the on time;
     * cinPeakA is its RMS value.
     */
    private double cinFactorA;
    private double cinFactorB;
    private double cinPeakA;
    /**
     * d1VoltageA and d1VoltageB are the summed winding currents at the start and end of the on
     * time. The switch carries that ramp while on, and the diode carries it back down while off.
     */
    private double d1VoltageA;
    private double d1VoltageB;
    /**
     * d1PeakA is the switch RMS current and d1PeakB the diode RMS current.
     */
    private double d1PeakA;
    /**
     * q1Term and d2Term are the average switch and diode currents over a period.
     */
    private double q1Term;
    private double d1PeakB;
    private double d2Term;
    /**
     * segmentCurrentA/B are the L1 current at the start and end of the on time. l1Peak is its RMS,
     * inductorRippleTerm its average, and segmentDuty its peak-to-peak ripple.
     */
    private double segmentCurrentA;
    private double segmentCurrentB;
    private double l1Peak;
    private double inductorRippleTerm;
    private double segmentDuty;
    /**
     * l2TermA/B, l2Peak, currentBias and segmentRatio are the same five quantities for L2.
     */
    private double l2TermA;
    private double l2TermB;
    private double l2Peak;
    private double currentBias;
    private double segmentRatio;
    /**
     * Holds the peak-to-peak Cdc ripple voltage, used by every stamp that draws a ripple.
     */
    private double l1Ripple;
    /**
     * rhpzTermA and cdcTerm are the Cdc current at the start and end of the on time. segmentPhase
     * is the L1 start current, which Cdc carries at the end of the off time.
     */
    private double rhpzTermA;
    private double segmentPhase;
    private double cdcTerm;
    /**
     * Cdc RMS current.
     */
    private double cdcPeak;
    /**
     * l1TermB, l2Ratio and l3Ratio are the Cout current during the on time, at the start of the
     * off time and at its end; inputPeak is the Cout RMS current.
     */
    private double l1TermB;
    private double l2Ratio;
    private double l3Ratio;
    private double inputPeak;

    /**
     * Registers the user inputs with default texts and numeric bounds; calculate reads them.
     */
    SepicBasicConverter(int topologyId) {
        super(ConverterTopology.CaldatiaBasic, topologyId);
        AbstractMap context = getContext();
        // The keys put here are the ones calculate reads back, so renaming one needs both places
        // changed.
        context.put("Vinmin", new Message(3, R.string.PwrInVinMin, "8", 0.1, 10000.0));
        context.put("Vinmax", new Message(3, R.string.PwrInVinMax, "18", 0.1, 10000.0));
        context.put("Vout", new Message(3, R.string.PwrInVout, "12", 0.1, 10000.0));
        context.put("Iout", new Message(3, R.string.PwrInIout, "1", 0.001, 500.0));
        // Choice input over both Coupling constants, with Coupled as the default.
        context.put("L", new Message(5, R.string.PwrConvInCaldatiaL, Coupling.Coupled, Coupling.values()));
        context.put("Fsw", new Message(3, R.string.PwrConvInFswK, "500", 10.0, 10000.0));
        context.put("dImaxL1", new Message(3, R.string.PwrConvInMaxDInd1, "25", 1.0, 200.0));
        context.put("dImaxL2", new Message(3, R.string.PwrConvInMaxDInd2, "25", 1.0, 200.0));
    }

    /**
     * Draws the Cout voltage flat at vout. The current is -iload through the on time, steps to the
     * diode current minus the load, then falls to the off-end value and holds it through any idle
     * time. With an idle interval the winding currents sum to zero at that point, so the held
     * value is again -iload.
     */
    private WaveformSummary coutStamp() {
        return new WaveformSummary(breakpoints(), new double[]{vout, vout, vout, vout, vout, vout, vout, vout, vout, vout, vout, vout, vout, vout, vout, vout, vout, vout, vout, vout, vout}, new double[]{l1TermB, l1TermB, l1TermB, l2Ratio, l3Ratio, l3Ratio, l3Ratio, l1TermB, l1TermB, l2Ratio, l3Ratio, l3Ratio, l3Ratio, l1TermB, l1TermB, l2Ratio, l3Ratio, l3Ratio, l3Ratio, l1TermB, l1TermB}, wavDescription(), WaveformSummary.voltageSummary("Cout", vout, vout), WaveformSummary.currentSummary("Cout", l1TermB, l2Ratio, inputPeak, 0.0));
    }

    /**
     * The diode sees -(vin+vout) during the on time, with half the Cdc ripple added at the start
     * and removed at the end. It conducts at diodeVf during the off time, while its current falls
     * from d1VoltageB to d1VoltageA. isBoundaryRegion is true in continuous conduction, where the
     * current is zero while on. Otherwise the idle time shows -vout and a current of d1VoltageA,
     * which is zero in that mode.
     */
    private WaveformSummary d1Stamp(double vin) {
        double d1IavgHi = -(vin + vout + l1Ripple * 0.5);
        double d1IavgLo = l1Ripple * 0.5 - (vin + vout);
        double d1IpeakHi = -vout;
        double[] d1Vrev;
        double[] d1Iavg;
        if (isBoundaryRegion()) {
            d1Vrev = new double[]{d1IavgHi, d1IavgHi, d1IavgLo, diodeVf, diodeVf, diodeVf, diodeVf, d1IavgHi, d1IavgLo, diodeVf, diodeVf, diodeVf, diodeVf, d1IavgHi, d1IavgLo, diodeVf, diodeVf, diodeVf, diodeVf, d1IavgHi, d1IavgLo};
            d1Iavg = new double[]{0.0, 0.0, 0.0, d1VoltageB, d1VoltageA, d1VoltageA, d1VoltageA, 0.0, 0.0, d1VoltageB, d1VoltageA, d1VoltageA, d1VoltageA, 0.0, 0.0, d1VoltageB, d1VoltageA, d1VoltageA, d1VoltageA, 0.0, 0.0};
        } else {
            d1Vrev = new double[]{d1IavgHi, d1IavgHi, d1IavgLo, diodeVf, diodeVf, d1IpeakHi, d1IpeakHi, d1IavgHi, d1IavgLo, diodeVf, diodeVf, d1IpeakHi, d1IpeakHi, d1IavgHi, d1IavgLo, diodeVf, diodeVf, d1IpeakHi, d1IpeakHi, d1IavgHi, d1IavgLo};
            d1Iavg = new double[]{d1VoltageA, d1VoltageA, d1VoltageA, d1VoltageB, d1VoltageA, d1VoltageA, d1VoltageA, d1VoltageA, d1VoltageA, d1VoltageB, d1VoltageA, d1VoltageA, d1VoltageA, d1VoltageA, d1VoltageA, d1VoltageB, d1VoltageA, d1VoltageA, d1VoltageA, d1VoltageA, d1VoltageA};
        }
        return new WaveformSummary(breakpoints(), d1Vrev, d1Iavg, wavDescription(), WaveformSummary.voltageSummary("D1", d1IavgHi, diodeVf), WaveformSummary.currentSummary("D1", d1VoltageA, d1VoltageB, d1PeakB, d2Term));
    }

    /**
     * L1 sees vin during the on time. During the off time it sees -(vout+diodeVf) shifted by half
     * the Cdc ripple, ending at the larger magnitude. Its current ramps from segmentCurrentA to
     * segmentCurrentB and back, flat through any idle time. The local arrays reuse field names, so
     * "this." selects the fields; this.l1Peak in the summary is the L1 RMS current, not the local
     * voltage array.
     */
    private WaveformSummary l1Stamp(double vin) {
        double l1PeakHi = -(vout + diodeVf + l1Ripple * 0.5);
        double l1PeakLo = l1Ripple * 0.5 - (vout + diodeVf);
        double[] l1Peak = {vin, vin, vin, l1PeakLo, l1PeakHi, l1PeakHi, l1PeakHi, vin, vin, l1PeakLo, l1PeakHi, l1PeakHi, l1PeakHi, vin, vin, l1PeakLo, l1PeakHi, l1PeakHi, l1PeakHi, vin, vin};
        if (!isBoundaryRegion()) {
            // During the idle interval L1 sees 0 V, as L2 does.
            l1Peak = new double[]{vin, vin, vin, l1PeakLo, l1PeakHi, 0.0, 0.0, vin, vin, l1PeakLo, l1PeakHi, 0.0, 0.0, vin, vin, l1PeakLo, l1PeakHi, 0.0, 0.0, vin, vin};
        }
        double[] segmentCurrentA = {this.segmentCurrentA, this.segmentCurrentA, this.segmentCurrentB, this.segmentCurrentB, this.segmentCurrentA, this.segmentCurrentA, this.segmentCurrentA, this.segmentCurrentA, this.segmentCurrentB, this.segmentCurrentB, this.segmentCurrentA, this.segmentCurrentA, this.segmentCurrentA, this.segmentCurrentA, this.segmentCurrentB, this.segmentCurrentB, this.segmentCurrentA, this.segmentCurrentA, this.segmentCurrentA, this.segmentCurrentA, this.segmentCurrentB};
        return new WaveformSummary(breakpoints(), l1Peak, segmentCurrentA, wavDescription(), WaveformSummary.voltageSummary("L1", l1PeakHi, vin), WaveformSummary.currentSummary("L1", this.segmentCurrentA, this.segmentCurrentB, this.l1Peak, inductorRippleTerm));
    }

    /**
     * L2 sees the Cdc voltage during the on time, falling from vin plus half the ripple to vin
     * minus half. It sees -(vout+diodeVf) during the off time and 0 V in the idle time of the
     * discontinuous branch. Its current ramps between l2TermA and l2TermB the same way L1's does.
     */
    private WaveformSummary l2Stamp(double vin) {
        double l2IavgHi = vin + l1Ripple * 0.5;
        double l2TermALo = vin - l1Ripple * 0.5;
        double l2PeakLo = -(vout + diodeVf);
        double[] voltages;
        if (isBoundaryRegion()) {
            voltages = new double[]{l2IavgHi, l2IavgHi, l2TermALo, l2PeakLo, l2PeakLo, l2PeakLo, l2PeakLo, l2IavgHi, l2TermALo, l2PeakLo, l2PeakLo, l2PeakLo, l2PeakLo, l2IavgHi, l2TermALo, l2PeakLo, l2PeakLo, l2PeakLo, l2PeakLo, l2IavgHi, l2TermALo};
        } else {
            voltages = new double[]{l2IavgHi, l2IavgHi, l2TermALo, l2PeakLo, l2PeakLo, 0.0, 0.0, l2IavgHi, l2TermALo, l2PeakLo, l2PeakLo, 0.0, 0.0, l2IavgHi, l2TermALo, l2PeakLo, l2PeakLo, 0.0, 0.0, l2IavgHi, l2TermALo};
        }
        double[] currents = {l2TermA, l2TermA, l2TermB, l2TermB, l2TermA, l2TermA, l2TermA, l2TermA, l2TermB, l2TermB, l2TermA, l2TermA, l2TermA, l2TermA, l2TermB, l2TermB, l2TermA, l2TermA, l2TermA, l2TermA, l2TermB};
        return new WaveformSummary(breakpoints(), voltages, currents, wavDescription(), WaveformSummary.voltageSummary("L2", l2PeakLo, l2IavgHi), WaveformSummary.currentSummary("L2", l2TermA, l2TermB, l2Peak, currentBias));
    }

    /**
     * The switch sits at 0 V while on. While off it sees vin+vout+diodeVf, rising from minus half
     * the Cdc ripple to plus half, and in the discontinuous branch it rests at vin through the
     * idle time. Its current follows the summed ramp d1VoltageA to d1VoltageB while on and is zero
     * after; the discontinuous branch writes d1VoltageA there, which is zero in that mode.
     */
    private WaveformSummary q1Stamp(double vin) {
        double q1Vds = vin + vout + diodeVf + 0.5 * l1Ripple;
        double d1VrevHi = vin + vout + diodeVf;
        double d1VrevLo = d1VrevHi - l1Ripple * 0.5;
        double[] q1IavgHi;
        double[] d1Vrev;
        if (isBoundaryRegion()) {
            d1Vrev = new double[]{0.0, 0.0, 0.0, d1VrevLo, q1Vds, q1Vds, q1Vds, 0.0, 0.0, d1VrevLo, q1Vds, q1Vds, q1Vds, 0.0, 0.0, d1VrevLo, q1Vds, q1Vds, q1Vds, 0.0, 0.0};
            q1IavgHi = new double[]{d1VoltageA, d1VoltageA, d1VoltageB, 0.0, 0.0, 0.0, 0.0, d1VoltageA, d1VoltageB, 0.0, 0.0, 0.0, 0.0, d1VoltageA, d1VoltageB, 0.0, 0.0, 0.0, 0.0, d1VoltageA, d1VoltageB};
        } else {
            d1Vrev = new double[]{0.0, 0.0, 0.0, d1VrevLo, q1Vds, vin, vin, 0.0, 0.0, d1VrevLo, q1Vds, vin, vin, 0.0, 0.0, d1VrevLo, q1Vds, vin, vin, 0.0, 0.0};
            q1IavgHi = new double[]{d1VoltageA, d1VoltageA, d1VoltageB, d1VoltageA, d1VoltageA, d1VoltageA, d1VoltageA, d1VoltageA, d1VoltageB, d1VoltageA, d1VoltageA, d1VoltageA, d1VoltageA, d1VoltageA, d1VoltageB, d1VoltageA, d1VoltageA, d1VoltageA, d1VoltageA, d1VoltageA, d1VoltageB};
        }
        return new WaveformSummary(breakpoints(), d1Vrev, q1IavgHi, wavDescription(), WaveformSummary.voltageSummary("Q1", 0.0, q1Vds), WaveformSummary.currentSummary("Q1", d1VoltageA, d1VoltageB, d1PeakA, q1Term));
    }

    /**
     * True when solveBranch left no idle time, which means continuous conduction. Callers
     * therefore take the first branch for continuous mode and the else branch for the mode with an
     * idle interval.
     */
    private boolean isBoundaryRegion() {
        return ccmMargin <= 0.0;
    }

    /**
     * Folds the last solveBranch result into the worst-case fields, so it must follow solveBranch
     * for the same vin. Cdc Vmax is vin plus half the Cdc ripple, and Q1 Vmax adds vout+diodeVf to
     * that: at 18 V with 0.31 V of ripple this gives 18.15 + 12.5 = 30.65 V, which beats the 20.73
     * V at 8 V.
     */
    private void updatePeaks(double vin) {
        l1Irms = Math.max(l1Irms, l1Peak);
        l1Ipeak = Math.max(l1Ipeak, segmentCurrentB);
        l2Irms = Math.max(l2Irms, l2Peak);
        l2Ipeak = Math.max(l2Ipeak, l2TermB);
        cdcRipple = Math.max(cdcRipple, cdcPeak);
        double l1Vds = vin + l1Ripple * 0.5;
        peakSwitchCurrent = Math.max(peakSwitchCurrent, l1Vds);
        q1Ipeak = Math.max(q1Ipeak, d1VoltageB);
        // q1RippleRms is taken from whichever input gave the larger switch RMS, so it pairs with
        // q1Irms. Because the comparison is strict, a tie keeps the vinMax value, which is folded
        // in first.
        if (q1Irms < d1PeakA) {
            q1Irms = d1PeakA;
            q1RippleRms = d1VoltageB - d1VoltageA;
        }
        q1Vmax = Math.max(q1Vmax, l1Vds + vout + diodeVf);
        d1Iavg = Math.max(d1Iavg, d2Term);
        d1Irms = Math.max(d1Irms, d1PeakB);
        // Diode loss is forward drop times average current: 0.5 V * 1 A = 0.5 W at the defaults.
        double d1Pdiss = diodeVf * d2Term;
        this.d1Pdiss = Math.max(this.d1Pdiss, d1Pdiss);
        cinRipple = Math.max(cinRipple, cinPeakA);
        coutRipple = Math.max(coutRipple, inputPeak);
    }

    /**
     * Resets every worst-case field, solves vinMax and then vinMin, and folds each result in. The
     * reset matters because updatePeaks only raises values, so a later computeTable with milder
     * inputs would otherwise keep the old maxima. Afterwards the solve fields hold the vinMin
     * solution.
     */
    private void computeOperatingPoint() {
        l1Irms = 0.0;
        l1Ipeak = 0.0;
        l1CurrentLow = 0.0;
        l1CurrentHigh = 0.0;
        l2Irms = 0.0;
        l2Ipeak = 0.0;
        l2CurrentLow = 0.0;
        l2CurrentHigh = 0.0;
        q1Irms = 0.0;
        q1Ipeak = 0.0;
        q1RippleRms = 0.0;
        q1Vmax = 0.0;
        d1Iavg = 0.0;
        d1Irms = 0.0;
        d1Pdiss = 0.0;
        cinRipple = 0.0;
        cdcRipple = 0.0;
        coutRipple = 0.0;
        peakSwitchCurrent = 0.0;
        inputPowerA = 0.0;
        inputPowerB = 0.0;
        // vinMax is solved first. Its ripple and power copies must be taken before the next
        // solveBranch overwrites the shared fields.
        solveBranch(vinMax, iout);
        l1CurrentHigh = segmentDuty;
        l2CurrentHigh = segmentRatio;
        inputPowerB = sourceCurrent;
        updatePeaks(vinMax);
        solveBranch(vinMin, iout);
        l1CurrentLow = segmentDuty;
        l2CurrentLow = segmentRatio;
        inputPowerA = sourceCurrent;
        updatePeaks(vinMin);
        // Cin carries the average input current at vinMin for the on time within rin of ripple:
        // 1.5625 A * 0.61 / (0.08 V * 500 kHz) = 23.8 µF.
        cinCapacitance = voltageRatio(vinMin, iout) * dutyCycle(vinMin) / (rin * fsw);
    }

    /**
     * Solves one switching period at the given input and load. It first assumes an idle interval
     * and falls back to continuous conduction when none is left. It then derives each current
     * ramp, RMS value and average, and copies them to the shared fields at the end. Interval
     * values are fractions of the period.
     */
    private void solveBranch(double vin, double iload) {
        // Coupling adds the mutual term k*sqrt(L1*L2) to each winding: with 42.71 µH each and k
        // 0.99, both become 85 µH.
        double l1Eq = l1Inductance + couplingFactor * Math.sqrt(l1Inductance * l2Inductance);
        double l2Eq = l2Inductance + couplingFactor * Math.sqrt(l1Inductance * l2Inductance);
        double period = 1.0 / fsw;
        double ratio = voltageRatio(vin, iload);
        double eq = 2.0 * iload * l1Eq * l2Eq * fsw * (vout + diodeVf);
        double sum = l1Eq + l2Eq;
        // This works out to sqrt(2 * iload * Leq * (vout+diodeVf) / fsw), where Leq =
        // l1Eq*l2Eq/(l1Eq+l2Eq). These are the volt-seconds for discontinuous operation; dividing
        // by vin gives the on time and dividing by vout+diodeVf gives the off time.
        double discriminant = Math.sqrt(eq * sum) / (fsw * sum);
        double durationA = discriminant / vin;
        double durationB = discriminant / (vout + diodeVf);
        double durationC = period - durationA - durationB;
        // no idle interval left: continuous conduction
        boolean isCcm = durationC <= 0.0;
        // At 18 V the defaults give 46.1 µVs, an on time of 2.56 µs alone, which is beyond the 2
        // µs period. So this branch replaces the times with d*T = 0.82 µs and 1.18 µs.
        if (isCcm) {
            durationA = dutyCycle(vin) * period;
            durationB = period - durationA;
            durationC = 0.0;
        }
        double intervalA = fsw * durationA;
        double intervalB = fsw * durationB;
        double intervalC = fsw * durationC;
        // slopeA is the peak-to-peak L1 ripple: 18 V * 0.82 µs / 85 µH = 0.174 A, which is 25 % of
        // the 0.694 A average and matches the dImaxL1 target computeTable sized for.
        double slopeA = vin * durationA / l1Eq;
        // Sets the start so that the L1 average over the whole period equals ratio: start plus the
        // triangle area 0.5*(A+B)*slope. In continuous mode the interval sum is 1, so the start is
        // 0.694 - 0.087 = 0.607 A.
        double startCurrentA = ratio - 0.5 * (intervalA + intervalB) * slopeA;
        double endCurrentA = startCurrentA + slopeA;
        double slopeB = vin * durationA / l2Eq;
        double startCurrentB;
        double endCurrentB;
        double peakCurrentA;
        double peakCurrentB;
        if (isCcm) {
            peakCurrentA = Math.sqrt(ConverterModel.meanSquareRamp(startCurrentA, endCurrentA));
            // In continuous mode L2 is centred on the load current, running from 0.913 A to 1.087
            // A at 18 V.
            startCurrentB = iload - 0.5 * slopeB;
            endCurrentB = startCurrentB + slopeB;
            peakCurrentB = Math.sqrt(ConverterModel.meanSquareRamp(startCurrentB, endCurrentB));
        } else {
            peakCurrentA = Math.sqrt(ConverterModel.meanSquareRamp(startCurrentA, endCurrentA) * (intervalA + intervalB) + intervalC * startCurrentA * startCurrentA);
            // With an idle interval, L2 starts at minus L1's start. The two winding currents then
            // cancel during the idle time, so the switch and diode currents are zero there.
            startCurrentB = -startCurrentA;
            endCurrentB = startCurrentB + slopeB;
            peakCurrentB = Math.sqrt(ConverterModel.meanSquareRamp(startCurrentB, endCurrentB) * (intervalA + intervalB) + intervalC * startCurrentB * startCurrentB);
        }
        // These are the summed winding currents at the start and end of the on time. The switch
        // carries them while on and the diode while off: 1.520 A and 1.868 A at 18 V.
        double vcBoundaryLo = startCurrentA + startCurrentB;
        double vcBoundaryHi = endCurrentA + endCurrentB;
        double base = vcBoundaryLo + vcBoundaryHi;
        // Average switch and diode currents over the period. At 18 V they are 0.41 * 1.694 = 0.694
        // A and 0.59 * 1.694 = 1.0 A, the input and load currents.
        double chargeLo = intervalA * 0.5 * base;
        double chargeHi = intervalB * 0.5 * base;
        double switchMeanSquare;
        if (isCcm) {
            switchMeanSquare = ConverterModel.meanSquareRamp(vcBoundaryLo, vcBoundaryHi);
        } else {
            // With an idle interval vcBoundaryLo is zero, so the mean square uses
            // ConverterModel.triangleMeanSquare up to vcBoundaryHi.
            switchMeanSquare = ConverterModel.triangleMeanSquare(vcBoundaryHi);
        }
        // Weighting the ramp's mean square by the conducting fraction of the period gives the RMS
        // over the whole period.
        double q1Rms = Math.sqrt(intervalA * switchMeanSquare);
        double d1Rms = Math.sqrt(switchMeanSquare * intervalB);
        // Peak-to-peak Cdc ripple from the average input current flowing for the off time: 0.694 A
        // * 1.18 µs / 2.65 µF = 0.31 V at 18 V.
        double cdcRippleVoltage = ratio * (period - durationA) / cdcCapacitance;
        // Cdc carries minus the L2 current while the switch is on and the L1 current while it is
        // off; these two lines give the on-time endpoints.
        double cdcAreaHi = endCurrentA - vcBoundaryHi;
        double cdcAreaLo = startCurrentA - vcBoundaryLo;
        double cdcSqRamp = Math.sqrt(ConverterModel.meanSquareRamp(cdcAreaHi, cdcAreaLo) * intervalA + ConverterModel.meanSquareRamp(startCurrentA, endCurrentA) * intervalB + intervalC * startCurrentA * startCurrentA);
        // Cin supplies the average input current minus the L1 current, so its current falls from
        // ratio-startA to ratio-endA during the on time.
        double cinDcAbs = ratio - endCurrentA;
        double cinDcOff = ratio - startCurrentA;
        // Cout supplies the whole load while the switch is on, and receives the diode current
        // minus the load afterwards.
        double coutOffCurrent = -iload;
        double coutCurrentHi = vcBoundaryHi - iload;
        double coutCurrentLo = vcBoundaryLo - iload;
        double cinRms;
        double coutRms;
        if (isCcm) {
            cinRms = Math.sqrt(ConverterModel.meanSquareRamp(cinDcAbs, cinDcOff));
            coutRms = Math.sqrt(intervalA * (coutOffCurrent * coutOffCurrent) + intervalB * ConverterModel.meanSquareRamp(coutCurrentLo, coutCurrentHi));
        } else {
            cinRms = Math.sqrt((intervalA + intervalB) * ConverterModel.meanSquareRamp(cinDcAbs, cinDcOff) + intervalC * cinDcOff * cinDcOff);
            coutRms = Math.sqrt(coutOffCurrent * coutOffCurrent * intervalA + intervalB * ConverterModel.meanSquareRamp(coutCurrentHi, coutCurrentLo) + intervalC * coutCurrentLo * coutCurrentLo);
        }
        // Input power counts output power plus diode loss and nothing else: 12 W + 0.5 V * 1 A =
        // 12.5 W in continuous mode at either input. sourceCurrent receives this value in watts.
        double diodeLoss = diodeVf * chargeHi;
        sourceCurrent = vout * iload + diodeLoss;
        // From here the locals are copied to the shared fields that updatePeaks, breakpoints and
        // the stamps read; this block is the reference for what each field holds.
        ripplePartA = durationA;
        ripplePartB = durationB;
        // Zero after a continuous solve, which is what isBoundaryRegion tests.
        ccmMargin = durationC;
        cinFactorA = cinDcAbs;
        cinFactorB = cinDcOff;
        cinPeakA = cinRms;
        d1VoltageA = vcBoundaryLo;
        d1VoltageB = vcBoundaryHi;
        d1PeakA = q1Rms;
        q1Term = chargeLo;
        d1PeakB = d1Rms;
        d2Term = chargeHi;
        segmentCurrentA = startCurrentA;
        segmentCurrentB = endCurrentA;
        l1Peak = peakCurrentA;
        inductorRippleTerm = ratio;
        segmentDuty = slopeA;
        l2TermA = startCurrentB;
        l2TermB = endCurrentB;
        l2Peak = peakCurrentB;
        currentBias = iload;
        segmentRatio = slopeB;
        l1Ripple = cdcRippleVoltage;
        rhpzTermA = cdcAreaLo;
        segmentPhase = startCurrentA;
        cdcTerm = cdcAreaHi;
        cdcPeak = cdcSqRamp;
        l1TermB = coutOffCurrent;
        l2Ratio = coutCurrentHi;
        l3Ratio = coutCurrentLo;
        inputPeak = coutRms;
    }

    /**
     * Returns a crossover frequency: the lowest of fsw/12 and one sixth of the smaller of fn and
     * the leakage resonance. With the defaults, fn is the 11.4 kHz RHPZ and the resonance is 106
     * kHz, so the result is 11.4/6 = 1.9 kHz, below 500/12 = 41.7 kHz.
     */
    private double maxRippleCurrent(double fn) {
        double pole = leakageResonanceFreq();
        return Math.min(fsw / 12.0, Math.min(fn, pole) / 6.0);
    }

    /**
     * Average input current when output power includes the diode drop: (12 + 0.5) * 1 A / 8 V =
     * 1.5625 A at vinMin.
     */
    private double voltageRatio(double vin, double iload) {
        return (vout + diodeVf) * iload / vin;
    }

    /**
     * Reactance of Cdc at fsw; it fills the Cdc ESR row.
     */
    private double cdcReactance() {
        return 1.0 / (6.283185307179586 * fsw * cdcCapacitance);
    }

    /**
     * Reactance of Cin at fsw; it fills the Cin ESR row.
     */
    private double cinReactance() {
        return 1.0 / (6.283185307179586 * fsw * cinCapacitance);
    }

    /**
     * Builds the static schematic of the power stage in drawing coordinates: the parts with their
     * label rows, four ground symbols, four wire segments and four junction dots. The part names
     * are the ones findNode, evaluate and getOptions take.
     */
    static ArrayList buildSchematic() {
        ArrayList elements = new ArrayList();
        elements.add(new Component(275.0F, 175.0F, SchematicElement.NMOS, "Q1", 35.0F, 30.0F, 35.0F, 10.0F));
        elements.add(new Component(450.0F, 400.0F, SchematicElement.DIODE, "D1", -30.0F, 5.0F, 10.0F, 25.0F, 2, new Component.ComponentLabel[]{new Component.ComponentLabel(TheApp.getStringById(R.string.ICVfrw), 40.0F, 5.0F), new Component.ComponentLabel(TheApp.getStringById(R.string.ICPwrDissipation), 12.0F, -35.0F, 2)}));
        elements.add(new Component(50.0F, 275.0F, SchematicElement.CAPACITOR_VERTICAL, "Cin", -40.0F, 0.0F, 10.0F, 0.0F, new Component.ComponentLabel[]{new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10.0F, -40.0F), new Component.ComponentLabel(TheApp.getStringById(R.string.ICEsr), 10.0F, -60.0F)}));
        elements.add(new Component(300.0F, 375.0F, SchematicElement.CAPACITOR_VERTICAL, "Cdc", 10.0F, 0.0F, 10.0F, -40.0F, new Component.ComponentLabel[]{new Component.ComponentLabel(TheApp.getStringById(R.string.ICVmax), 30.0F, -20.0F), new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10.0F, -60.0F), new Component.ComponentLabel(TheApp.getStringById(R.string.ICEsr), 10.0F, -80.0F)}));
        elements.add(new Component(625.0F, 375.0F, SchematicElement.CAPACITOR_VERTICAL, "Cout", -55.0F, 0.0F, 10.0F, 0.0F, new Component.ComponentLabel[]{new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10.0F, -40.0F), new Component.ComponentLabel(TheApp.getStringById(R.string.ICEsr), 10.0F, -60.0F)}));
        elements.add(new Component(625.0F, 300.0F, SchematicElement.RESISTOR_VERTICAL, "ESRcout", 20.0F, -20.0F, 20.0F, -40.0F));
        elements.add(new Component(175.0F, 300.0F, SchematicElement.INDUCTOR, "L1", 0.0F, 20.0F, 30.0F, 20.0F, new Component.ComponentLabel[]{new Component.ComponentLabel(TheApp.getStringById(R.string.ICIrms), 0.0F, -25.0F), new Component.ComponentLabel(TheApp.getStringById(R.string.ICIpeak), 0.0F, -45.0F)}));
        elements.add(new Component(175.0F, 400.0F, SchematicElement.INDUCTOR, "L2", 0.0F, 60.0F, 30.0F, 60.0F, new Component.ComponentLabel[]{new Component.ComponentLabel(TheApp.getStringById(R.string.ICIrms), 0.0F, 40.0F), new Component.ComponentLabel(TheApp.getStringById(R.string.ICIpeak), 0.0F, 20.0F)}));
        elements.add(new Component(50.0F, 225.0F, SchematicElement.GROUND));
        elements.add(new Component(150.0F, 400.0F, SchematicElement.GROUND));
        elements.add(new Component(300.0F, 150.0F, SchematicElement.GROUND));
        elements.add(new Component(625.0F, 225.0F, SchematicElement.GROUND));
        float[] wire = new float[]{0.0F, 150.0F};
        elements.add(new Polyline(wire, new float[]{300.0F, 300.0F}));
        wire = new float[]{300.0F, 425.0F};
        elements.add(new Polyline(wire, new float[]{400.0F, 400.0F}));
        wire = new float[]{300.0F, 300.0F};
        elements.add(new Polyline(wire, new float[]{250.0F, 325.0F}));
        wire = new float[]{500.0F, 725.0F};
        elements.add(new Polyline(wire, new float[]{400.0F, 400.0F}));
        elements.add(new Junction(50.0F, 300.0F));
        elements.add(new Junction(300.0F, 300.0F));
        elements.add(new Junction(300.0F, 400.0F));
        elements.add(new Junction(625.0F, 400.0F));
        return elements;
    }

    /**
     * Fills out with the inactive-model transfer function at vinMin for each frequency in hertz.
     * num0..num4 and den0..den5 are the coefficients of powers of s = jω, split into even (real)
     * and odd (imaginary) parts. The whole function is multiplied by the Cout ESR zero 1 +
     * jω/wref. It writes into the caller's array, which must be at least as long as freq, and
     * returns it.
     */
    private Complex[] fillCcmResponse(double[] freq, Complex[] out, Settings options) {
        double vin = vinMin;
        double mutual = couplingFactor * Math.sqrt(l1Inductance * l2Inductance);
        double l1Eq = l1Inductance + mutual;
        double l2Eq = l2Inductance + mutual;
        // Parallel combination of the two coupled inductances: 42.5 µH for 85 µH each.
        double leq = l1Eq * l2Eq / (l1Eq + l2Eq);
        // n and normalizedLoad depend on Settings.maxValue and minValue, which getTitle formats as
        // amps and as a percent.
        double n = vin / (options.maxValue * leq);
        double d = dutyCycle(vin);
        double wref = 1.0 / (coutCapacitance * coutEsr);
        double vo = vout;
        double io = iout;
        double vc = io + voltageRatio(vin, io);
        double r = vo / io;
        double alpha = vout + vin + diodeVf;
        double f = fsw;
        double omega_o = 1.0 / (leq * Math.PI * Math.PI * f * f);
        double dOff = 1.0 - d;
        // k, delta_i and the a, b, bep and m terms feed both numerator and denominator. getXValues
        // and getYValues rebuild the same chain, so any change here must be repeated there.
        double k = normalizedLoad(options, leq) * dOff / n + 0.5 - d;
        double delta_i = k / (f * leq);
        double a = vc / alpha;
        double b1 = delta_i * d;
        double b = a - b1;
        double bep = b1 - dOff * d / (f * 2.0 * leq);
        double m = (bep - a) * d;
        double c = options.maxValue;
        double cd = d * c;
        double num0 = (c - cd) * r;
        double l1 = l1Inductance;
        double s1 = cd * delta_i + c * b;
        double num1 = ((c * m - cd * bep) * (l1 - mutual) - s1 * mutual) * r;
        double cdc = cdcCapacitance;
        double twoMutual = 2.0 * mutual;
        double l2 = l2Inductance;
        double cdOmega = cd * omega_o;
        double num2 = (cd * cdc * (twoMutual - l2 - l1) + c * cdc * (l2 + l1 - twoMutual) - cdOmega * mutual) * r;
        double mutualSq = mutual * mutual;
        double num3 = s1 * cdc * (mutualSq - l1 * l2) * r;
        double sum = m + delta_i - bep + b;
        double den0 = sum * r + 1.0;
        double num4 = cdOmega * cdc * (mutualSq - l1 * l2) * r;
        double cout = coutCapacitance;
        double cross = delta_i * m + b * bep;
        double diff = b - bep;
        double den1 = (cout + omega_o + cross * l1) * r + (l2 + l1 - twoMutual) * m + delta_i * l2 + (l2 - mutual) * diff;
        double mOmega = m * omega_o;
        double den2 = ((sum * cdc + m * cout) * (l2 + l1 - twoMutual) + (delta_i * l2 + diff * (l2 - mutual)) * cout + mOmega * l1) * r + (l2 + l1 - twoMutual) * cdc + omega_o * l2 + (l1 * l2 - mutualSq) * cross;
        double den3 = ((cout * cdc + omega_o * cdc) * (l2 + l1 - twoMutual) + cross * (cdc + cout) * (l1 * l2 - mutualSq) + omega_o * cout * l2) * r + (delta_i * cdc + mOmega) * (l1 * l2 - mutualSq);
        double den4 = ((delta_i * cout * cdc + mOmega * cdc + mOmega * cout) * r + omega_o * cdc) * (l1 * l2 - mutualSq);
        double den5 = omega_o * cout * cdc * (l1 * l2 - mutualSq) * r;
        int count = freq.length;
        for (int i2 = 0; i2 < count; ++i2) {
            // Converts the frequency to angular frequency; powers up to the fifth come from the
            // fifth-order denominator.
            double omega = freq[i2] * 6.283185307179586;
            double omega2 = omega * omega;
            Complex zero = new Complex(1.0, omega / wref);
            double omega4 = omega2 * omega2;
            double omega3 = omega * omega2;
            out[i2] = zero.multiply(num0 - omega2 * num2 + omega4 * num4, omega * num1 - omega3 * num3)
                    .divide(den0 - omega2 * den2 + omega4 * den4, omega * den1 - omega3 * den3 + omega3 * omega2 * den5);
        }
        return out;
    }

    /**
     * On-time fraction for continuous conduction: 12.5/20.5 = 0.61 at 8 V and 12.5/30.5 = 0.41 at
     * 18 V.
     */
    private double dutyCycle(double vin) {
        return (vout + diodeVf) / (vin + vout + diodeVf);
    }

    /**
     * Result of minValue * vout / (L_eq * maxValue); the inactive-model title shows it in volts.
     */
    private double normalizedLoad(Settings opt, double L_eq) {
        return opt.minValue * vout / (L_eq * opt.maxValue);
    }

    /**
     * Resonance of Cdc with L1+L2-2k*sqrt(L1*L2). Equal 42.71 µH windings at k 0.99 leave 0.854
     * µH, which gives 1/(2π*sqrt(2.65 µF * 0.854 µH)) = 106 kHz. When that inductance is zero or
     * negative it returns Double.MAX_VALUE, so maxRippleCurrent ignores it.
     */
    private double leakageResonanceFreq() {
        double ls = l1Inductance + l2Inductance - 2.0 * couplingFactor * Math.sqrt(l1Inductance * l2Inductance);
        return (ls > 0.0) ? 1.0 / (6.283185307179586 * Math.sqrt(cdcCapacitance * ls)) : Double.MAX_VALUE;
    }

    /**
     * Frequency reported as Frhpz, computed at vinMin. d-1 is negative and so is the inductance
     * factor, so the ratio comes out positive. At 8 V, with d 0.61, L1 42.71 µH and mutual 42.28
     * µH, it gives 24.97 / (2π * 42.55 µH * 8.195 V) = 11.4 kHz.
     */
    private double rhpzFrequency() {
        double vin = vinMin;
        double d = dutyCycle(vin);
        double msig = couplingFactor * Math.sqrt(l1Inductance * l2Inductance);
        double dm1 = d - 1.0;
        return dm1 * vin * vin / (iout * 6.283185307179586 * (msig * dm1 - d * l1Inductance) * (vin - dm1 * diodeVf));
    }

    /**
     * Returns a resistance: the load at which the on and off times exactly fill the period at
     * vinMax, the edge of continuous conduction. With Leq 42.5 µH at the defaults it is 510 *
     * 930.25 / 4050 = 117 Ω.
     */
    private double minLoadCurrent() {
        double l1Eq = l1Inductance + couplingFactor * Math.sqrt(l1Inductance * l2Inductance);
        double l2Eq = l2Inductance + couplingFactor * Math.sqrt(l1Inductance * l2Inductance);
        double num = 2.0 * l1Eq * l2Eq * fsw * vout * (vinMax + vout + diodeVf) * (vinMax + vout + diodeVf);
        double den = (l1Eq + l2Eq) * (vout + diodeVf) * vinMax * vinMax;
        return num / den;
    }

    private double outputPower() {
        return vout * iout;
    }

    /**
     * Time points for three switching periods plus most of the next on time: 21 entries, matching
     * the 21 values each stamp supplies. Each edge gets a point 1 ns before and 1 ns after, so
     * steps are drawn almost vertical. In continuous mode the idle time is zero, so the off-end
     * and period-end pairs fall on the same instants, such as 2 µs at 18 V.
     */
    private double[] breakpoints() {
        double on = ripplePartA;
        double off = ripplePartB;
        double idle = ccmMargin;
        double onOff = on + off;
        double period = idle + onOff;
        double twoPeriods = period + period;
        double secondOn = period + on;
        double secondOff = secondOn + off;
        double thirdOn = twoPeriods + on;
        double thirdOff = thirdOn + off;
        double threePeriods = twoPeriods + period;
        return new double[]{0.0, 1.0E-9, on - 1.0E-9, on + 1.0E-9, onOff - 1.0E-9, onOff + 1.0E-9, period - 1.0E-9, period + 1.0E-9,
                secondOn - 1.0E-9, secondOn + 1.0E-9, secondOff - 1.0E-9, secondOff + 1.0E-9, twoPeriods - 1.0E-9, twoPeriods + 1.0E-9,
                thirdOn - 1.0E-9, thirdOn + 1.0E-9, thirdOff - 1.0E-9, thirdOff + 1.0E-9, threePeriods - 1.0E-9, threePeriods + 1.0E-9,
                threePeriods + on - 1.0E-9};
    }

    /**
     * Caption for every waveform: the duty in percent (on time times fsw), then the on, off and
     * idle times and the period from the last solveBranch.
     */
    private String wavDescription() {
        return TheApp.formatString(R.string.WavDCOnOffZeroPeriod5, UnitFormatter.formatPercent(ripplePartA * fsw * 100.0), UnitFormatter.formatSeconds(ripplePartA), UnitFormatter.formatSeconds(ripplePartB), UnitFormatter.formatSeconds(ccmMargin), UnitFormatter.formatSeconds(1.0 / fsw));
    }

    /**
     * Fills out with the active-model transfer function at vinMin. It is the gain
     * vin/(factor*(1-d)^2) times the Cout ESR zero, over a third-order numerator and a
     * fourth-order denominator in jω with coefficients fixed before the loop. k = 1 -
     * couplingFactor² scales the highest-order terms; it is 0.0199 at k 0.99. getYValues rebuilds
     * den2 and den4 to place the poles.
     */
    private Complex[] fillDcmResponse(double[] freq, Complex[] out, Settings options) {
        double vin = vinMin;
        double mutual = couplingFactor * Math.sqrt(l1Inductance * l2Inductance);
        double r = vout / iout;
        double d = dutyCycle(vin);
        double dm1 = d - 1.0;
        double dm1Sq = dm1 * dm1;
        double k = 1.0 - couplingFactor * couplingFactor;
        double gain = vin / (options.factor * dm1Sq);
        double cout = coutCapacitance;
        double dSq = d * d;
        double wref = 1.0 / (coutEsr * cout);
        double io = iout;
        double l1 = l1Inductance;
        double vf = diodeVf;
        double num1 = (d * l1 - dm1 * mutual) * io * (vin - dm1 * vf) / (dm1 * vin * vin);
        double cdc = cdcCapacitance;
        double l2 = l2Inductance;
        double num2 = (l2 - mutual * 2.0 + l1) * cdc;
        double num3 = -k * cdc * l1 * l2 * io * (vin - dm1 * vf) / (-dm1 * vin * vin);
        double scale = dm1Sq * r;
        double den1 = (dSq * l1 + dm1Sq * l2 - d * 2.0 * dm1 * mutual) / scale;
        double den2 = ((cout + cdc) * dm1Sq * l2 - ((cout + cdc) * dSq - (cout + cdc * 2.0) * d + cdc) * 2.0 * mutual
                - (2.0 * cdc * d - (cout + cdc) * dSq - cdc) * l1) / dm1Sq;
        double den3 = k * cdc * l1 * l2 / scale;
        double den4 = k * cdc * cout * l1 * l2 / dm1Sq;
        int length = freq.length;
        for (int i = 0; i < length; ++i) {
            double angfreq = freq[i] * 6.283185307179586;
            double angfreq2 = angfreq * angfreq;
            Complex zero = new Complex(gain, gain * angfreq / wref);
            double angfreq3 = angfreq * angfreq2;
            out[i] = zero.multiply(1.0 - angfreq2 * num2, angfreq * num1 - angfreq3 * num3)
                    .divide(1.0 - angfreq2 * den2 + angfreq2 * angfreq2 * den4, angfreq * den1 - angfreq3 * den3);
        }
        return out;
    }

    /**
     * The Cdc voltage falls from vin plus half the ripple to vin minus half during the on time and
     * rises back during the off time. Its current is minus the L2 current while on (rhpzTermA to
     * cdcTerm) and the L1 current while off (segmentCurrentB down to segmentPhase), held at that
     * value through any idle time.
     */
    private WaveformSummary cdcStamp(double vin) {
        double q1PeakLo = vin - l1Ripple * 0.5;
        double q1IavgHi = vin + l1Ripple * 0.5;
        double[] d1Vrev = new double[]{q1IavgHi, q1IavgHi, q1PeakLo, q1PeakLo, q1IavgHi, q1IavgHi, q1IavgHi, q1IavgHi, q1PeakLo, q1PeakLo, q1IavgHi, q1IavgHi, q1IavgHi, q1IavgHi, q1PeakLo, q1PeakLo, q1IavgHi, q1IavgHi, q1IavgHi, q1IavgHi, q1PeakLo};
        double[] d1Iavg = new double[]{rhpzTermA, rhpzTermA, cdcTerm, segmentCurrentB, segmentPhase, segmentPhase, segmentPhase, rhpzTermA, cdcTerm, segmentCurrentB, segmentPhase, segmentPhase, segmentPhase, rhpzTermA, cdcTerm, segmentCurrentB, segmentPhase, segmentPhase, segmentPhase, rhpzTermA, cdcTerm};
        return new WaveformSummary(breakpoints(), d1Vrev, d1Iavg, wavDescription(), WaveformSummary.voltageSummary("Cdc", q1PeakLo, q1IavgHi), WaveformSummary.currentSummary("Cdc", cdcTerm, segmentCurrentB, cdcPeak, 0.0));
    }

    /**
     * The Cin voltage is drawn flat at vin. Its current, the average input current minus L1's,
     * falls from cinFactorB to cinFactorA while on and rises back while off, swinging from +0.087
     * A to -0.087 A at 18 V.
     */
    private WaveformSummary cinStamp(double vin) {
        double[] d1Vrev = new double[]{vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin};
        double[] d1Iavg = new double[]{cinFactorB, cinFactorB, cinFactorA, cinFactorA, cinFactorB, cinFactorB, cinFactorB, cinFactorB, cinFactorA, cinFactorA, cinFactorB, cinFactorB, cinFactorB, cinFactorB, cinFactorA, cinFactorA, cinFactorB, cinFactorB, cinFactorB, cinFactorB, cinFactorA};
        return new WaveformSummary(breakpoints(), d1Vrev, d1Iavg, wavDescription(), WaveformSummary.voltageSummary("Cin", vin, vin), WaveformSummary.currentSummary("Cin", cinFactorA, cinFactorB, cinPeakA, 0.0));
    }

    /**
     * Settings.active selects fillDcmResponse, otherwise fillCcmResponse runs. Both read the parts
     * that computeTable sized.
     */
    @Override
    public final Complex[] computeResponse(Settings options, double[] freq, Complex[] out) {
        if (options.active) {
            return fillDcmResponse(freq, out, options);
        } else {
            return fillCcmResponse(freq, out, options);
        }
    }

    /**
     * Pole labels in the order getYValues returns them. The single label matches getYValues
     * returning one value in the active model when couplingFactor is at least 1.
     */
    @Override
    public final String[] getNames(Settings settings) {
        if (!settings.active) {
            return new String[]{"Fp1", "Fdp2"};
        }
        if (couplingFactor >= 1.0) {
            return new String[]{"Fdp"};
        }
        return new String[]{"Fp1", "Fdp2"};
    }

    @Override
    public final double getGain() {
        return iout;
    }

    /**
     * Returns the display value for one schematic or label name, or null for any name not listed.
     * Vu and Zc both resolve to the crossover frequency, and Q1 gets the same stress rows as in
     * getPrimaryItems.
     */
    @Override
    public final ComponentValue findNode(String name, boolean dc) {
        switch (name) {
            case "L1":
                return new ComponentValue(this, name, 8, l1Nominal, l1Inductance);
            case "L2":
                return new ComponentValue(this, name, 8, l2Nominal, l2Inductance);
            case "Cdc":
                return new ComponentValue(this, name, 5, cdcNominal, cdcCapacitance);
            case "D1":
                return new ComponentValue(this, name, -11, diodeVf, diodeVf);
            case "K":
                return new ComponentValue(this, name, -39, couplingFactor, couplingFactor);
            case "Q1":
                return new ComponentValue(this, name, -48, TheApp.getStringById(R.string.LblFETn)).addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(q1Vmax)).addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(q1Irms)).addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(q1Ipeak)).addRow(TheApp.getStringById(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmps(q1RippleRms));
            case "Ri":
                return new ComponentValue(this, name, -11, rin, rin);
            case "Ro":
                return new ComponentValue(this, name, -11, rout, rout);
            case "Vu":
            case "Zc":
                return new ComponentValue(this, name, TheApp.getStringById(R.string.PwrLblFc), -18, crossoverFreq, crossoverFreq);
            case "Cin":
                return new ComponentValue(this, name, 5, cinCapacitance, cinCapacitance);
            case "Cout":
                return new ComponentValue(this, name, 5, coutCapacitance, coutCapacitance);
            case "ESRcout":
                return new ComponentValue(this, name, 1, coutEsr, coutEsr);
        }
        return null;
    }

    /**
     * Builds the result rows shown beside each part and label. Every stress comes from the
     * worst-case fields, so the rows reflect both input extremes from computeTable, not the last
     * evaluate call.
     */
    @Override
    public final ArrayList getPrimaryItems(boolean dc) {
        ArrayList result = new ArrayList();
        String vds = UnitFormatter.formatVolts(q1Vmax) + "/" + UnitFormatter.formatAmps(q1Irms) + "/" + UnitFormatter.formatAmps(q1Ipeak);
        result.add(new ComponentValue(this, "Q1", 46, vds).addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(q1Vmax)).addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(q1Irms)).addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(q1Ipeak)).addRow(TheApp.getStringById(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmps(q1RippleRms)));
        String vak = UnitFormatter.formatVolts(q1Vmax) + "/" + UnitFormatter.formatAmps(d1Iavg) + "/" + UnitFormatter.formatAmps(q1Ipeak);
        result.add(new ComponentValue(this, "D1", 43, vak).addRow(TheApp.getStringById(R.string.ICVfrw), UnitFormatter.formatVolts(diodeVf)).addRow(TheApp.getStringById(R.string.ICVrev), UnitFormatter.formatVolts(q1Vmax)).addRow(TheApp.getStringById(R.string.ICIavg), UnitFormatter.formatAmps(d1Iavg)).addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(d1Irms)).addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(q1Ipeak)).addRow(TheApp.getStringById(R.string.ICPwrDissipation), UnitFormatter.formatWatts(d1Pdiss)));
        // The Cin and Cout ratings are the DC voltage plus half the 1 % ripple: 18 + 0.04 = 18.04
        // V and 12 + 0.06 = 12.06 V.
        result.add(new ComponentValue(this, "Cin", 5, cinCapacitance, cinCapacitance).addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(vinMax + rin * 0.5)).addRow(TheApp.getStringById(R.string.ICRippleCurrent), UnitFormatter.formatAmps(cinRipple)).addRow(TheApp.getStringById(R.string.ICEsr), UnitFormatter.formatResistance(cinReactance())));
        result.add(new ComponentValue(this, "Cdc", 5, cdcNominal, cdcCapacitance).addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(peakSwitchCurrent)).addRow(TheApp.getStringById(R.string.ICRippleCurrent), UnitFormatter.formatAmps(cdcRipple)).addRow(TheApp.getStringById(R.string.ICEsr), UnitFormatter.formatResistance(cdcReactance())));
        result.add(new ComponentValue(this, "Cout", 5, coutCapacitance, coutCapacitance).addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(vout + rout * 0.5)).addRow(TheApp.getStringById(R.string.ICRippleCurrent), UnitFormatter.formatAmps(coutRipple)).addRow(TheApp.getStringById(R.string.ICEsr), UnitFormatter.formatResistance(coutEsr)));
        result.add(new ComponentValue(this, "L1", 8, l1Nominal, l1Inductance).addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(l1Irms)).addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(l1Ipeak)));
        result.add(new ComponentValue(this, "L2", 8, l2Nominal, l2Inductance).addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(l2Irms)).addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(l2Ipeak)));
        String vi = UnitFormatter.formatVolts(vinMin) + "\u2026" + UnitFormatter.formatVolts(vinMax);
        result.add(new ComponentValue(this, "Vi", -49, vi));
        // Input current is input power over input voltage: 12.5 W / 8 V = 1.5625 A at vinMin and
        // 12.5 W / 18 V = 0.694 A at vinMax.
        String ii = UnitFormatter.formatAmps(inputPowerA / vinMin) + "\u2026" + UnitFormatter.formatAmps(inputPowerB / vinMax);
        result.add(new ComponentValue(this, "Ii", -49, ii));
        String pi = UnitFormatter.formatWatts(inputPowerA) + "\u2026" + UnitFormatter.formatWatts(inputPowerB);
        result.add(new ComponentValue(this, "Pi", -49, pi));
        String ri = TheApp.formatString(R.string.PwrConvSchInVripple1, UnitFormatter.formatVolts(rin));
        result.add(new ComponentValue(this, "Ri", -49, ri));
        String vo = UnitFormatter.formatVolts(vout);
        result.add(new ComponentValue(this, "Vo", -49, vo));
        String io = UnitFormatter.formatAmps(iout);
        result.add(new ComponentValue(this, "Io", -49, io));
        String po = UnitFormatter.formatWatts(outputPower());
        result.add(new ComponentValue(this, "Po", -49, po));
        String ro = TheApp.formatString(R.string.PwrConvSchInVripple1, UnitFormatter.formatVolts(rout));
        result.add(new ComponentValue(this, "Ro", -49, ro));
        String fc = UnitFormatter.formatHertz(crossoverFreq);
        // Zc is the ConverterModel.impedanceMagnitude of Cout and its ESR at the crossover
        // frequency.
        String zc = String.format("%s @ %s", UnitFormatter.formatOhms(ConverterModel.impedanceMagnitude(crossoverFreq, coutCapacitance, coutEsr)), fc);
        result.add(new ComponentValue(this, "Zc", -49, zc));
        String vu = TheApp.formatString(R.string.PwrConvSchVu3, UnitFormatter.formatVolts(ConverterModel.capacitorRmsCurrent(crossoverFreq, iout, coutCapacitance, coutEsr)), UnitFormatter.formatAmps(iout), fc);
        result.add(new ComponentValue(this, "Vu", -49, vu));
        String k = TheApp.formatString(R.string.PwrConvSchInCoupling1, UnitFormatter.formatNumber(couplingFactor));
        result.add(new ComponentValue(this, "K", -49, k));
        String f = TheApp.formatString(R.string.PwrConvSchF1, UnitFormatter.formatHertz(fsw));
        result.add(new ComponentValue(this, "Fsw", -49, f));
        String t = TheApp.formatString(R.string.PwrConvSchT1, UnitFormatter.formatSeconds(1.0 / fsw));
        result.add(new ComponentValue(this, "T", -49, t));
        // Dmin comes from vinMax and Dmax from vinMin, because the duty falls as vin rises: 41.0 %
        // (0.82 µs on, 1.18 µs off) and 61.0 % (1.22 µs on, 0.78 µs off).
        double d = dutyCycle(vinMax);
        String dmin = TheApp.formatString(R.string.PwrConvSchDCmin3, UnitFormatter.formatPercent(d * 100.0), UnitFormatter.formatSeconds(d / fsw), UnitFormatter.formatSeconds((1.0 - d) / fsw));
        result.add(new ComponentValue(this, "Dmin", -49, dmin));
        d = dutyCycle(vinMin);
        String dmax = TheApp.formatString(R.string.PwrConvSchDCmax3, UnitFormatter.formatPercent(d * 100.0), UnitFormatter.formatSeconds(d / fsw), UnitFormatter.formatSeconds((1.0 - d) / fsw));
        result.add(new ComponentValue(this, "Dmax", -49, dmax));
        // Each row gives peak-to-peak amps and a percent of the average winding current. For L1
        // that is 0.115 A of 1.5625 A (7.3 %) at 8 V and 0.174 A of 0.694 A (25 %) at 18 V; L2 is
        // taken against iout.
        String ir1 = "L1 " + TheApp.formatString(R.string.PwrConvSchIripple4, UnitFormatter.formatAmps(l1CurrentLow), UnitFormatter.formatAmps(l1CurrentHigh), UnitFormatter.formatPercent(l1CurrentLow * 100.0 / voltageRatio(vinMin, iout)), UnitFormatter.formatPercent(l1CurrentHigh * 100.0 / voltageRatio(vinMax, iout)));
        result.add(new ComponentValue(this, "Ir1", -49, ir1));
        String ir2 = "L2 " + TheApp.formatString(R.string.PwrConvSchIripple4, UnitFormatter.formatAmps(l2CurrentLow), UnitFormatter.formatAmps(l2CurrentHigh), UnitFormatter.formatPercent(l2CurrentLow * 100.0 / iout), UnitFormatter.formatPercent(l2CurrentHigh * 100.0 / iout));
        result.add(new ComponentValue(this, "Ir2", -49, ir2));
        return result;
    }

    @Override
    public final float[][] getCurve() {
        return new float[][]{{1.0F, 1.0F}, {1.0F, 1.0F}, {1.0F, 0.7F}, {1.0F, 1.0F}};
    }

    /**
     * Adds summary rows for the mode, the coupling factor, the duty range from vinMax to vinMin,
     * the continuous-conduction load limit and the RHPZ frequency. The mode row shows the CCM
     * string whatever was solved.
     */
    @Override
    public final ArrayList getSecondaryItems(boolean dc) {
        ArrayList result = new ArrayList();
        String modeName = TheApp.getStringById(R.string.PwrConvMode);
        String modeValue = TheApp.getStringById(R.string.PwrConvCCM);
        result.add(new InfoRow(modeName, modeValue));
        String kName = TheApp.getStringById(R.string.PwrConvLcoupl);
        String kValue = UnitFormatter.formatNumber(couplingFactor);
        result.add(new InfoRow(kName, kValue));
        String dName = TheApp.getStringById(R.string.PwrConvDuty);
        String dValue = TheApp.formatString(R.string.PwrConvDutyParam2, UnitFormatter.formatNumber(dutyCycle(vinMax)), UnitFormatter.formatNumber(dutyCycle(vinMin)));
        result.add(new InfoRow(dName, dValue));
        // minLoadCurrent returns a resistance, so the row shows it in ohms and vout divided by it
        // in amps: 117 Ω / 0.10 A at the defaults.
        double imin = minLoadCurrent();
        String iName = TheApp.getStringById(R.string.PwrConvMinLoad);
        String iValue = UnitFormatter.formatResistance(imin) + " / " + UnitFormatter.formatAmps(vout / imin);
        result.add(new InfoRow(iName, iValue));
        String rhpzName = TheApp.getStringById(R.string.PwrConvMinRHPZ);
        String rhpzValue = UnitFormatter.formatHertz(rhpzFrequency());
        result.add(new InfoRow(rhpzName, rhpzValue));
        return result;
    }

    /**
     * Starts from buildSchematic and adds sweep curves, arrows, a dashed box with the K label and
     * one text label per result row. Each label text is a name that getPrimaryItems gives a row.
     */
    @Override
    public final ArrayList getDisplayItems(boolean dc) {
        ArrayList result = buildSchematic();
        ConverterModel.addSweepCurveH(result, 175.0F, 350.0F);
        ConverterModel.addSweepCurveD(result, 425.0F, 450.0F);
        ConverterModel.addSweepCurveC(result, 250.0F, 75.0F);
        result.add(new Polyline(SchematicElement.ARROW, new float[]{675.0F, 725.0F}, new float[]{115.0F, 115.0F}));
        result.add(new Polyline(SchematicElement.ARROW, new float[]{675.0F, 725.0F}, new float[]{90.0F, 90.0F}));
        ConverterModel.addSweepCurveH(result, 600.0F, 90.0F);
        result.add(new Polyline(SchematicElement.DASHED, 0.1F, new float[]{415.0F, 415.0F, 545.0F, 545.0F, 415.0F}, new float[]{290.0F, 330.0F, 330.0F, 290.0F, 290.0F}));
        result.add(new TextLabel("K", 425.0F, 300.0F));
        result.add(new TextLabel("Vi", 0.0F, 350.0F));
        result.add(new TextLabel("Ii", 0.0F, 330.0F));
        result.add(new TextLabel("Pi", 0.0F, 310.0F));
        result.add(new TextLabel("Ri", 0.0F, 150.0F));
        result.add(new TextLabel("Vo", 625.0F, 450.0F));
        result.add(new TextLabel("Io", 625.0F, 430.0F));
        result.add(new TextLabel("Po", 625.0F, 410.0F));
        result.add(new TextLabel("Zc", 610.0F, 225.0F, 1));
        result.add(new TextLabel("Vu", 725.0F, 150.0F, 1));
        result.add(new TextLabel("Ro", 725.0F, 125.0F, 1));
        result.add(new TextLabel("Fsw", 50.0F, 100.0F));
        result.add(new TextLabel("T", 50.0F, 75.0F));
        result.add(new TextLabel("Dmin", 100.0F, 25.0F));
        result.add(new TextLabel("Dmax", 100.0F, 0.0F));
        result.add(new TextLabel("Ir1", 100.0F, -25.0F));
        result.add(new TextLabel("Ir2", 100.0F, -50.0F));
        return result;
    }

    /**
     * Sizes the parts from the inputs loaded by calculate, then solves the operating point and the
     * crossover; the three array parameters are not read.
     */
    @Override
    public final void computeTable(double[] p0, double[] p1, double[] p2) {
        // Each winding gives its dImax ripple at vinMax: L1 of the input current, L2 of the load.
        // Coupled windings share one value; the mutual inductance adds k times it to each, so
        // the larger one is divided by 1 + k: 18 * 0.41 / (0.25 * 0.694 A * 500 kHz * 1.99) =
        // 42.71 µH.
        double volts = vinMax * dutyCycle(vinMax) / fsw;
        l1Inductance = volts / (dampingJ * voltageRatio(vinMax, iout));
        l2Inductance = volts / (dampingK * iout);
        if (coupling == Coupling.Coupled) {
            l1Inductance = Math.max(l1Inductance, l2Inductance) / (1.0 + couplingFactor);
            l2Inductance = l1Inductance;
        }
        l1Nominal = l1Inductance;
        l2Nominal = l2Inductance;
        // Cdc reactance at fsw equals rout / iout: 1 / (2π * 500 kHz * 0.12 Ω) = 2.65 µF.
        cdcCapacitance = iout / (6.283185307179586 * fsw * rout);
        cdcNominal = cdcCapacitance;
        // Cout holds the load through the longest on time: 1 * 0.61 / (500 kHz * 0.12 V) = 10.2 µF.
        coutCapacitance = iout * dutyCycle(vinMin) / (fsw * rout);
        // The ESR equals Cout's reactance at fsw: 1/(2π * 500 kHz * 10.2 µF) = 31 mΩ. This places
        // the ESR zero from getXValues exactly at fsw.
        coutEsr = 1.0 / (6.283185307179586 * fsw * coutCapacitance);
        // computeOperatingPoint needs the sized parts, and rhpzFrequency reads them too, so the
        // parts must be sized before these two calls.
        computeOperatingPoint();
        crossoverFreq = maxRippleCurrent(rhpzFrequency());
    }

    @Override
    public final void computeResponse(double[] p0, double[] p1, double[] p2) {
    }

    /**
     * Component names offered for waveforms; each one is a case in evaluate.
     */
    @Override
    public final String[] getOptions() {
        return new String[]{"Q1", "D1", "L1", "L2", "Cdc", "Cout", "Cin"};
    }

    /**
     * Reads the inputs; Fsw is in kHz and the dImax entries in percent. rin and rout, 1 % of
     * vinMin and of vout, are shown as ripple voltages, and rin also sizes Cin.
     */
    @Override
    public final void calculate(DataMap map) throws AnalysisException {
        coupling = (Coupling) map.getObject("L");
        // These are the only two values couplingFactor ever takes.
        couplingFactor = coupling == Coupling.Coupled ? 0.99 : 0.0;
        vinMin = map.getDouble("Vinmin");
        vinMax = map.getDouble("Vinmax");
        vout = map.getDouble("Vout");
        iout = map.getDouble("Iout");
        dampingJ = map.getDouble("dImaxL1") / 100.0;
        dampingK = map.getDouble("dImaxL2") / 100.0;
        fsw = map.getDouble("Fsw") * 1000.0;
        // The diode drop is fixed at 0.5 V and is not an input.
        diodeVf = 0.5;
        // With the defaults, rin = 0.08 V and rout = 0.12 V.
        rin = vinMin * 0.01;
        rout = vout * 0.01;
    }

    @Override
    public final double getScore() {
        return vinMin;
    }

    /**
     * Re-solves the period for the given input and load, overwriting the shared solve fields, then
     * builds the waveform of the named part. updatePeaks is not called, so the worst-case fields
     * stay as computeTable left them. An unknown name gives an empty WaveformSummary.
     */
    @Override
    public final WaveformSummary evaluate(String name, double vin, double iload) {
        solveBranch(vin, iload);
        switch (name) {
            case "L1":
                return l1Stamp(vin);
            case "L2":
                return l2Stamp(vin);
            case "Q1":
                return q1Stamp(vin);
            case "D1":
                return d1Stamp(vin);
            case "Cout":
                return coutStamp();
            case "Cin":
                return cinStamp(vin);
            case "Cdc":
                return cdcStamp(vin);
        }
        return new WaveformSummary();
    }

    /**
     * Builds the chart title. The active model shows vinMin, iout and Settings.factor in volts.
     * The other model shows maxValue in amps, minValue as a percent and normalizedLoad in volts,
     * recomputing the parallel inductance as fillCcmResponse does.
     */
    @Override
    public final String getTitle(Settings settings) {
        if (settings.active) {
            return TheApp.formatString(R.string.PwrLblVMDescr4, TheApp.getStringById(R.string.PwrLblCCM), UnitFormatter.formatVolts(vinMin), UnitFormatter.formatAmps(iout), UnitFormatter.formatVolts(settings.factor));
        } else {
            double l1Eq = l1Inductance + couplingFactor * Math.sqrt(l1Inductance * l2Inductance);
            double l2Eq = l2Inductance + couplingFactor * Math.sqrt(l1Inductance * l2Inductance);
            double leq = l1Eq * l2Eq / (l1Eq + l2Eq);
            return TheApp.formatString(R.string.PwrLblCMDescr6, TheApp.getStringById(R.string.PwrLblCCM), UnitFormatter.formatVolts(vinMin), UnitFormatter.formatAmps(iout), UnitFormatter.formatAmps(settings.maxValue), UnitFormatter.formatPercent(settings.minValue * 100.0), UnitFormatter.formatVolts(normalizedLoad(settings, leq)));
        }
    }

    /**
     * Zero frequencies in the order getUnits names them: the Cout ESR zero, a second zero and the
     * RHPZ. In the inactive model the second zero is where the odd numerator part of
     * fillCcmResponse vanishes, 1/(2π*sqrt(num3/num1)), with r cancelling out.
     */
    @Override
    public final double[] getXValues(Settings settings) {
        double vin = vinMin;
        double cfactor = couplingFactor;
        double cout = coutCapacitance;
        double esr = coutEsr;
        double cdc = cdcCapacitance;
        // ESR was sized as Cout's reactance at fsw, so this zero lands at fsw, 500 kHz with the
        // defaults.
        double fp1 = 1.0 / (6.283185307179586 * cout * esr);
        if (settings.active) {
            if (cfactor >= 1.0) {
                double fdp = 1.0 / (6.283185307179586 * cout * esr);
                double frhpz = rhpzFrequency();
                return new double[]{fdp, frhpz};
            }
            double d = dutyCycle(vin);
            double fz1 = Math.sqrt((1.0 - d) * cfactor * Math.sqrt(l2Inductance) + d * Math.sqrt(l1Inductance))
                    / (Math.sqrt(cdc * l2Inductance * (1.0 - cfactor * cfactor) * Math.sqrt(l1Inductance)) * 6.283185307179586);
            double frhpz = rhpzFrequency();
            return new double[]{fp1, fz1, frhpz};
        } else {
            if (cfactor >= 1.0) {
                double frhpz = rhpzFrequency();
                return new double[]{fp1, frhpz};
            }
            double mutual = cfactor * Math.sqrt(l1Inductance * l2Inductance);
            double l1Eq = l1Inductance + mutual;
            double l2Eq = l2Inductance + mutual;
            double leq = l1Eq * l2Eq / (l1Eq + l2Eq);
            double n = vin / (settings.maxValue * leq);
            double d = dutyCycle(vin);
            double io = iout;
            double vc = io + voltageRatio(vin, io);
            double alpha = vout + vin + diodeVf;
            double dOff = 1.0 - d;
            double k = normalizedLoad(settings, leq) * dOff / n + 0.5 - d;
            double f = fsw;
            double delta_i = k / (f * leq);
            double a = vc / alpha;
            double b1 = delta_i * d;
            double bep = b1 - dOff * d / (f * 2.0 * leq);
            double c = settings.maxValue;
            double cd = d * c;
            double l1 = l1Inductance;
            double s1 = cd * delta_i + c * (a - b1);
            double frhpz = rhpzFrequency();
            return new double[]{fp1,
                    1.0 / (Math.sqrt(s1 * cdc * (mutual * mutual - l1 * l2Inductance)
                    / (((bep - a) * d * c - bep * cd) * (l1 - mutual) - s1 * mutual)) * 6.283185307179586), frhpz};
        }
    }

    /**
     * Pole frequencies in the order getNames lists them. The active model splits the quartic
     * denominator of fillDcmResponse into two corners, 1/sqrt(den2) and sqrt(den2/den4), each
     * divided by 2π. The inactive model gives den0/(2π*den1) and 1/(2π*sqrt(den3/den1)), built as
     * in fillCcmResponse.
     */
    @Override
    public final double[] getYValues(Settings settings) {
        double vin = vinMin;
        double coupled = couplingFactor * Math.sqrt(l1Inductance * l2Inductance);
        double d = dutyCycle(vin);
        if (settings.active) {
            double dOff = 1.0 - d;
            double dOffSq = dOff * dOff;
            double sk = 1.0 - couplingFactor * couplingFactor;
            double cout = coutCapacitance;
            double cdc = cdcCapacitance;
            double dSq = d * d;
            double omega3 = 1.0 / Math.sqrt(((cout + cdc) * dOffSq * l2Inductance - ((cout + cdc) * dSq - (cout + cdc * 2.0) * d + cdc) * 2.0 * coupled
                    - (cdc * 2.0 * d - (cout + cdc) * dSq - cdc) * l1Inductance) / dOffSq);
            if (couplingFactor >= 1.0) {
                return new double[]{omega3 / 6.283185307179586};
            }
            double omega4 = 1.0 / (Math.sqrt(sk * cdcCapacitance * coutCapacitance * l1Inductance * l2Inductance / dOffSq) * omega3);
            return new double[]{omega3 / 6.283185307179586, omega4 / 6.283185307179586};
        } else {
            double l1Eq = l1Inductance + coupled;
            double l2Eq = l2Inductance + coupled;
            double leq = l1Eq * l2Eq / (l1Eq + l2Eq);
            double n = vin / (settings.maxValue * leq);
            double vo = vout;
            double io = iout;
            double vc = io + voltageRatio(vin, io);
            double r = vo / io;
            double alpha = vout + vin + diodeVf;
            double f = fsw;
            double omega_o = 1.0 / (leq * Math.PI * Math.PI * f * f);
            double dOff = 1.0 - d;
            double k = normalizedLoad(settings, leq) * dOff / n + 0.5 - d;
            double delta_i = k / (f * leq);
            double a = vc / alpha;
            double b1 = delta_i * d;
            double b_ = a - b1;
            double bep = b1 - dOff * d / (f * 2.0 * leq);
            double m = d * (bep - a);
            double cout = coutCapacitance;
            double cross = delta_i * m + b_ * bep;
            double l1 = l1Inductance;
            double l2 = l2Inductance;
            double twoMutual = 2.0 * coupled;
            double den1 = (cout + omega_o + cross * l1) * r + (l2 + l1 - twoMutual) * m + delta_i * l2 + (b_ - bep) * (l2 - coupled);
            double cdc = cdcCapacitance;
            double mutualSq = coupled * coupled;
            return new double[]{((m + delta_i - bep + b_) * r + 1.0) / (den1 * 6.283185307179586),
                    1.0 / (Math.sqrt((((cout * cdc + omega_o * cdc) * (l2 + l1 - twoMutual) + cross * (cdc + cout) * (l1 * l2 - mutualSq) + cout * omega_o * l2) * r
                    + (delta_i * cdc + m * omega_o) * (l1 * l2 - mutualSq)) / den1) * 6.283185307179586)};
        }
    }

    /**
     * Zero labels in the order getXValues returns them: three in either model, or two when
     * couplingFactor reaches 1.
     */
    @Override
    public final String[] getUnits(Settings opt) {
        if (!opt.active) {
            if (couplingFactor >= 1.0) {
                return new String[]{"Fz.esr", "Frhpz"};
            }
            return new String[]{"Fz.esr", "Fdz", "Frhpz"};
        } else if (couplingFactor >= 1.0) {
            return new String[]{"Fz.esr", "Frhpz"};
        } else {
            return new String[]{"Fz.esr", "Fdz", "Frhpz"};
        }
    }

    @Override
    public final double getLoad() {
        return vinMax;
    }

    @Override
    public final double getPower() {
        return iout * 0.01;
    }

    /**
     * Choice values for input "L". Each constant looks up its label through TheApp once, when the
     * enum is initialised, and toString returns that label.
     */
    private enum Coupling {
        Coupled(R.string.PwrConvInCaldatiaCoupled),
        Uncoupled(R.string.PwrConvInCaldatiaUncoupled);
        private final String label;

        Coupling(int resId) {
            label = TheApp.getStringById(resId);
        }

        @Override
        public final String toString() {
            return label;
        }
    }
}
