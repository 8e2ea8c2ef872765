/*
 * Sizes a converter built from switch Q1, transformer T1, diodes D1–D3, output inductor L1 and
 * capacitors Cin and Cout, and reports its ratings, switching waveforms and a small-signal
 * response. The constructor registers eight inputs and calculate reads them. computeTable derives
 * the turns ratio and inductances, then computeOperatingPoint solves one switching period at
 * vInMax and again at vInMin, keeps the larger result of each, and sizes Cin and Cout. solveCycle
 * is the only writer of per-period state, which updateMaxima and every build*Curve method read.
 * The item, title and response methods need calculate and then computeTable to have run.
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
 * One mutable instance serves both Analysis and Evaluator, so its calls depend on each other:
 * evaluate, computeTable and the response methods all read and write the same fields.
 */
final class ForwardConverter2 extends CircuitComponent implements Analysis, Evaluator {
    /**
     * Resource strings resolved once when the class is initialised. getOptions offers them as
     * tags, and evaluate matches them with equals, because values computed at run time cannot be
     * switch case labels.
     */
    private static final String trPrLabel = TheApp.getStringById(R.string.LblTrPr);
    private static final String trSecLabel = TheApp.getStringById(R.string.LblTrSec);
    private static final String trDemagLabel = TheApp.getStringById(R.string.LblTrDm);
    /**
     * The fields from here through energyTr2 hold the results of the latest solveCycle call and
     * nothing else writes them. evaluate and computeOperatingPoint each overwrite all of them.
     * pctCin is the magnetizing peak as a percentage, 10% with the defaults (0.694 A against 6.94
     * A).
     */
    private double pctCin;
    /**
     * coutLow and coutHigh are the inductor current limits minus iout, so ±ripple/2 in continuous
     * mode: −0.5 A and 0.5 A at vInMax with the defaults.
     */
    private double coutLow;
    private double coutHigh;
    private double coutRmsCurrent;
    /**
     * Output power plus the three dutyMax-weighted terms. Divided by an input voltage, it gives
     * the input current shown as Ii.
     */
    private double totalLoss;
    private double fetConductionLoss;
    private double diodeLoss;
    private double switchingLoss;
    /**
     * timeOn, timeOff and timeIdle are in seconds. timeIdle is exactly 0 in continuous mode, and
     * it is what isContinuous tests.
     */
    private double timeOn;
    private double timeOff;
    private double timeIdle;
    /**
     * Input-capacitor current levels. segCurrentA and segCurrentB are the start and end of the
     * on-time ramp. segCurrentC and segCurrentD are the start and end of the reset ramp, after
     * which segCurrentD holds until the next period.
     */
    private double segCurrentA;
    private double segCurrentB;
    private double segCurrentC;
    private double segCurrentD;
    private double rmsTotal;
    /**
     * Switch current at the start and end of the on-time. sampleA is 0 when the cycle is
     * discontinuous.
     */
    private double sampleA;
    private double sampleB;
    private double rmsFet;
    private double energyFet;
    /**
     * dutyLow and dutyHigh hold the inductor current valley and peak in amperes: 4.5 A and 5.5 A
     * at vInMax with the defaults.
     */
    private double dutyLow;
    private double dutyHigh;
    private double rmsDiode;
    private double loadCurrent;
    /**
     * lastDuty holds the inductor ripple current in amperes: 1.0 A at vInMax and 0.733 A at vInMin
     * with the defaults.
     */
    private double lastDuty;
    private double rmsL1;
    private double dSlope;
    private double rmsTr1;
    private double energyTr;
    /**
     * timeStep holds the magnetizing current peak in amperes, 0.694 A with the defaults at either
     * input voltage.
     */
    private double timeStep;
    private double rmsTr2;
    private double energyTr2;
    /**
     * Set by calculate from the user inputs. fsw is in hertz, and the three percentage inputs are
     * stored as fractions.
     */
    private double vInMin = 0.0;
    private double vInMax = 0.0;
    private double vOut = 0.0;
    private double iOut = 0.0;
    private double fsw = 0.0;
    private double ripplePctIn = 0.0;
    private double ripplePctOut = 0.0;
    private double dcMaxPct = 0.0;
    /**
     * dutyMax is fixed at 0.5 by calculate and is used as a voltage. It is added to vOut wherever
     * the output-side voltage is formed, and it is shown as the forward voltage of D1–D3.
     */
    private double dutyMax = 0.0;
    /**
     * rippleIn and rippleOut are the capacitor voltage ripples used to size Cin and Cout: 1% of
     * vInMin and of vOut, so 0.2 V and 0.12 V with the defaults.
     */
    private double rippleIn = 0.0;
    private double rippleOut = 0.0;
    /**
     * Set to fsw/12 by computeTable. It is the frequency at which Zc and Vu are evaluated.
     */
    private double ccmBoundary = 0.0;
    /**
     * Set by computeTable. primaryTurnsRatio, lPrimary and inductorL are copies of turnRatio,
     * lSecondary and inductorLSec.
     */
    private double primaryTurnsRatio = 0.0;
    private double turnRatio = 0.0;
    private double lPrimary = 0.0;
    private double lSecondary = 0.0;
    private double inductorL = 0.0;
    private double inductorLSec = 0.0;
    /**
     * cinValue, coutValue and esrCout are sized at the end of computeOperatingPoint from the
     * worst-case results.
     */
    private double cinValue = 0.0;
    private double coutValue = 0.0;
    private double esrCout = 0.0;
    /**
     * The fields from here on hold the worst case over the two solves in computeOperatingPoint.
     * That method zeroes them first, so maxima from an earlier computeTable never carry over.
     */
    private double peakSwitchA = 0.0;
    private double peakSwitchB = 0.0;
    private double peakDiode = 0.0;
    /**
     * pctTransformerA/B hold the inductor ripple and its percentage of iOut at vInMin, and
     * ripplePeakA and ripplePctB hold the same at vInMax.
     */
    private double pctTransformerA = 0.0;
    private double pctTransformerB = 0.0;
    private double ripplePeakA = 0.0;
    private double ripplePctB = 0.0;
    private double peakFetRms = 0.0;
    private double peakFetCurrent = 0.0;
    private double fetRippleAtMax = 0.0;
    private double diode1Avg = 0.0;
    private double diode1Rms = 0.0;
    private double diode1Peak = 0.0;
    private double diode2Avg = 0.0;
    private double diode2Rms = 0.0;
    private double diode2Peak = 0.0;
    private double diode3Avg = 0.0;
    private double diode3Rms = 0.0;
    private double diode3Peak = 0.0;
    private double diode1Loss = 0.0;
    private double diode3Loss = 0.0;
    private double diode2Loss = 0.0;
    private double cinRipple = 0.0;
    private double coutRipple = 0.0;
    /**
     * Total power from the vInMin and vInMax solves, used for the Ii and Pi ranges.
     */
    private double sampleRmsB = 0.0;
    private double sampleRmsA = 0.0;

    /**
     * Registers the eight inputs that calculate reads, under the same keys. The defaults are 20–36
     * V in, 12 V at 5 A out, 200 kHz and 45% maximum duty.
     */
    ForwardConverter2(int index) {
        super(ConverterTopology.ForwardBasic, index);
        AbstractMap context = this.getContext();
        context.put("Vinmin", new Message(3, R.string.PwrInVinMin, "20", 0.1, 10000.0));
        context.put("Vinmax", new Message(3, R.string.PwrInVinMax, "36", 0.1, 10000.0));
        context.put("Vout", new Message(3, R.string.PwrInVout, "12", 0.1, 10000.0));
        context.put("Iout", new Message(3, R.string.PwrInIout, "5", 0.001, 500.0));
        context.put("Fsw", new Message(3, R.string.PwrConvInFswK, "200", 10.0, 10000.0));
        context.put("DC", new Message(3, R.string.PwrConvInDCmax, "45", 1.0, 49.99));
        context.put("dImag", new Message(3, R.string.PwrConvInImag, "10", 0.01, 50.0));
        context.put("dImax", new Message(3, R.string.PwrConvInMaxDInd, "20", 1.0, 200.0));
    }

    /**
     * Draws the input-capacitor current from segCurrentA–D at the 27 sampleTimes instants.
     * evaluate passes the input voltage in as loadCurrent, so the flat trace and the voltage
     * summary both carry vin.
     */
    private WaveformSummary buildCinCurve(double loadCurrent) {
        double[] l0 = new double[]{loadCurrent, loadCurrent, loadCurrent, loadCurrent, loadCurrent, loadCurrent, loadCurrent, loadCurrent, loadCurrent, loadCurrent, loadCurrent, loadCurrent, loadCurrent, loadCurrent, loadCurrent, loadCurrent, loadCurrent, loadCurrent, loadCurrent, loadCurrent, loadCurrent, loadCurrent, loadCurrent, loadCurrent, loadCurrent, loadCurrent, loadCurrent};
        double d31 = this.segCurrentB;
        double d30 = this.segCurrentC;
        double d29 = this.segCurrentD;
        // Each period ramps A→B while on, jumps to C, ramps down to D by the end of the shorter
        // interval, then holds D. At vInMax with the defaults: −4.51→−6.60 A for 25%, 2.43→1.74 A
        // for 25%, 1.74 A for 50%, which averages to 0 A.
        double[] l1 = new double[]{this.segCurrentA, this.segCurrentA, d31, d30, d29, d29, d29, d29, d29, this.segCurrentA, d31, d30, d29, d29, d29, d29, d29, this.segCurrentA, d31, d30, d29, d29, d29, d29, d29, this.segCurrentA, d31};
        return new WaveformSummary(this.sampleTimes(), l0, l1, this.waveformLabel(), WaveformSummary.voltageSummary("Cin", loadCurrent, loadCurrent), WaveformSummary.currentSummary("Cin", this.segCurrentB, this.segCurrentC, this.rmsTotal, 0.0));
    }

    /**
     * Draws the Cout current rising from coutLow to coutHigh during the on-time and falling
     * afterwards, against a flat vOut trace.
     */
    private WaveformSummary buildCoutCurve() {
        double d33;
        double d30;
        // Orders the on and off times so d30 is the shorter and d33 the longer, matching the
        // ordering sampleTimes uses for its edges.
        if (this.timeOn <= this.timeOff) {
            d30 = this.timeOn;
            d33 = this.timeOff;
        } else {
            d33 = this.timeOn;
            d30 = this.timeOff;
        }
        // Value at the end of the shorter interval on a straight fall from coutHigh that would
        // reach coutLow after the longer one. At vInMax: 0.5 − 1.25·1.0/3.75 = 0.167 A.
        double d32 = this.coutHigh - d30 * (this.coutHigh - this.coutLow) / d33;
        double[] l0 = new double[]{this.vOut, this.vOut, this.vOut, this.vOut, this.vOut, this.vOut, this.vOut, this.vOut, this.vOut, this.vOut, this.vOut, this.vOut, this.vOut, this.vOut, this.vOut, this.vOut, this.vOut, this.vOut, this.vOut, this.vOut, this.vOut, this.vOut, this.vOut, this.vOut, this.vOut, this.vOut, this.vOut};
        double[] l1 = new double[]{this.coutLow, this.coutLow, this.coutHigh, this.coutHigh, d32, d32, this.coutLow, this.coutLow, this.coutLow, this.coutLow, this.coutHigh, this.coutHigh, d32, d32, this.coutLow, this.coutLow, this.coutLow, this.coutLow, this.coutHigh, this.coutHigh, d32, d32, this.coutLow, this.coutLow, this.coutLow, this.coutLow, this.coutHigh};
        return new WaveformSummary(this.sampleTimes(), l0, l1, this.waveformLabel(), WaveformSummary.voltageSummary("Cout", this.vOut, this.vOut), WaveformSummary.currentSummary("Cout", this.coutLow, this.coutHigh, this.coutRmsCurrent, 0.0));
    }

    /**
     * Draws D1. Its current follows the inductor during the on-time and is 0 after turn-off. In
     * continuous mode the current starts at dutyLow; in discontinuous mode it starts at 0.
     */
    private WaveformSummary buildDiode1Curve(double v) {
        // Voltage during the reset interval: 0.5 − (36 + 0.5)/0.72 = −50.19 V at vInMax with the
        // defaults.
        double d29 = this.dutyMax - (v + this.dutyMax) / this.turnRatio;
        double d30 = -this.vOut;
        // Only the discontinuous pattern has idle samples, where the voltage sits at −vOut instead
        // of dutyMax.
        double[] l0 = this.isContinuous() ? new double[]{this.dutyMax, this.dutyMax, this.dutyMax, d29, d29, this.dutyMax, this.dutyMax, this.dutyMax, this.dutyMax, this.dutyMax, this.dutyMax, d29, d29, this.dutyMax, this.dutyMax, this.dutyMax, this.dutyMax, this.dutyMax, this.dutyMax, d29, d29, this.dutyMax, this.dutyMax, this.dutyMax, this.dutyMax, this.dutyMax, this.dutyMax} : new double[]{this.dutyMax, this.dutyMax, this.dutyMax, d29, d29, this.dutyMax, this.dutyMax, d30, d30, this.dutyMax, this.dutyMax, d29, d29, this.dutyMax, this.dutyMax, d30, d30, this.dutyMax, this.dutyMax, d29, d29, this.dutyMax, this.dutyMax, d30, d30, this.dutyMax, this.dutyMax};
        double[] l1 = this.isContinuous() ? new double[]{this.dutyLow, this.dutyLow, this.dutyHigh, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.dutyLow, this.dutyHigh, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.dutyLow, this.dutyHigh, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.dutyLow, this.dutyHigh} : new double[]{0.0, 0.0, this.dutyHigh, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.dutyHigh, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.dutyHigh, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.dutyHigh};
        return new WaveformSummary(this.sampleTimes(), l0, l1, this.waveformLabel(), WaveformSummary.voltageSummary("D1", d29, this.dutyMax), WaveformSummary.currentSummary("D1", this.dutyLow, this.dutyHigh, this.rmsL1, this.dSlope));
    }

    /**
     * Draws D2. It is reverse-biased at d33 during the on-time, then carries the falling inductor
     * current from dutyHigh down to dutyLow over the off interval.
     */
    private WaveformSummary buildDiode2Curve(double vin) {
        double d30;
        double d32;
        if (this.timeOn <= this.timeOff) {
            d32 = this.timeOn;
            d30 = this.timeOff;
        } else {
            d30 = this.timeOn;
            d32 = this.timeOff;
        }
        // Current at the end of the shorter interval: 5.5 − 1.0·1.25/3.75 = 5.17 A at vInMax with
        // the defaults.
        double d35 = this.dutyHigh - (this.dutyHigh - this.dutyLow) * d32 / d30;
        double d36 = -this.vOut;
        // 0.5 − 36/0.72 = −49.5 V at vInMax.
        double d33 = this.dutyMax - vin / this.turnRatio;
        double[] l0 = this.isContinuous() ? new double[]{d33, d33, d33, this.dutyMax, this.dutyMax, this.dutyMax, this.dutyMax, this.dutyMax, this.dutyMax, d33, d33, this.dutyMax, this.dutyMax, this.dutyMax, this.dutyMax, this.dutyMax, this.dutyMax, d33, d33, this.dutyMax, this.dutyMax, this.dutyMax, this.dutyMax, this.dutyMax, this.dutyMax, d33, d33} : new double[]{d33, d33, d33, this.dutyMax, this.dutyMax, this.dutyMax, this.dutyMax, d36, d36, d33, d33, this.dutyMax, this.dutyMax, this.dutyMax, this.dutyMax, d36, d36, d33, d33, this.dutyMax, this.dutyMax, this.dutyMax, this.dutyMax, d36, d36, d33, d33};
        double[] l1 = new double[]{0.0, 0.0, 0.0, this.dutyHigh, d35, d35, this.dutyLow, 0.0, 0.0, 0.0, 0.0, this.dutyHigh, d35, d35, this.dutyLow, 0.0, 0.0, 0.0, 0.0, this.dutyHigh, d35, d35, this.dutyLow, 0.0, 0.0, 0.0, 0.0};
        return new WaveformSummary(this.sampleTimes(), l0, l1, this.waveformLabel(), WaveformSummary.voltageSummary("D2", d33, this.dutyMax), WaveformSummary.currentSummary("D2", this.dutyLow, this.dutyHigh, this.rmsTr1, this.energyTr));
    }

    /**
     * Draws D3: −2·vin during the on-time, dutyMax while the magnetizing current resets through
     * it, and −vin afterwards.
     */
    private WaveformSummary buildDiode3Curve(double vin) {
        double d33 = -(vin + vin);
        double d29 = -vin;
        // The reset current falls from timeStep to zero over a span equal to timeOn. When timeOff
        // is the shorter interval, the sample at its end still lies on that ramp. Otherwise the
        // ramp has already ended at that sample and the value is 0.
        double d30 = this.timeOn > this.timeOff ? this.timeStep - this.timeOff * this.timeStep / this.timeOn : 0.0;
        double[] l0 = new double[]{d33, d33, d33, this.dutyMax, this.dutyMax, d29, d29, d29, d29, d33, d33, this.dutyMax, this.dutyMax, d29, d29, d29, d29, d33, d33, this.dutyMax, this.dutyMax, d29, d29, d29, d29, d33, d33};
        double[] l1 = new double[]{0.0, 0.0, 0.0, this.timeStep, d30, d30, 0.0, 0.0, 0.0, 0.0, 0.0, this.timeStep, d30, d30, 0.0, 0.0, 0.0, 0.0, 0.0, this.timeStep, d30, d30, 0.0, 0.0, 0.0, 0.0, 0.0};
        return new WaveformSummary(this.sampleTimes(), l0, l1, this.waveformLabel(), WaveformSummary.voltageSummary("D3", d33, this.dutyMax), WaveformSummary.currentSummary("D3", 0.0, this.timeStep, this.rmsTr2, this.energyTr2));
    }

    /**
     * Draws L1: vin/turnRatio − (vOut + dutyMax) across it while on, −(vOut + dutyMax) after
     * turn-off, and 0 during the discontinuous idle.
     */
    private WaveformSummary buildInductorCurve(double vin) {
        double d29 = -(this.vOut + this.dutyMax);
        // 50 − 12.5 = 37.5 V at vInMax with the defaults.
        double d30 = vin / this.turnRatio + d29;
        double d31;
        double d32;
        if (this.timeOn <= this.timeOff) {
            d31 = this.timeOn;
            d32 = this.timeOff;
        } else {
            d32 = this.timeOn;
            d31 = this.timeOff;
        }
        // The same point on the falling current as d35 in buildDiode2Curve: 5.17 A at vInMax.
        double d37 = this.dutyHigh - (this.dutyHigh - this.dutyLow) * d31 / d32;
        double[] xAxis = this.sampleTimes();
        // The discontinuous pattern puts 0 V on the idle samples, where the inductor carries no
        // current.
        double[] l0 = this.isContinuous() ? new double[]{d30, d30, d30, d29, d29, d29, d29, d29, d29, d30, d30, d29, d29, d29, d29, d29, d29, d30, d30, d29, d29, d29, d29, d29, d29, d30, d30} : new double[]{d30, d30, d30, d29, d29, d29, d29, 0.0, 0.0, d30, d30, d29, d29, d29, d29, 0.0, 0.0, d30, d30, d29, d29, d29, d29, 0.0, 0.0, d30, d30};
        double[] l1 = this.isContinuous() ? new double[]{this.dutyLow, this.dutyLow, this.dutyHigh, this.dutyHigh, d37, d37, this.dutyLow, this.dutyLow, this.dutyLow, this.dutyLow, this.dutyHigh, this.dutyHigh, d37, d37, this.dutyLow, this.dutyLow, this.dutyLow, this.dutyLow, this.dutyHigh, this.dutyHigh, d37, d37, this.dutyLow, this.dutyLow, this.dutyLow, this.dutyLow, this.dutyHigh} : new double[]{0.0, 0.0, this.dutyHigh, this.dutyHigh, d37, d37, 0.0, 0.0, 0.0, 0.0, this.dutyHigh, this.dutyHigh, d37, d37, 0.0, 0.0, 0.0, 0.0, this.dutyHigh, this.dutyHigh, d37, d37, 0.0, 0.0, 0.0, 0.0, this.dutyHigh};
        return new WaveformSummary(xAxis, l0, l1, this.waveformLabel(), WaveformSummary.voltageSummary("L1", d29, d30), WaveformSummary.currentSummary("L1", this.dutyLow, this.dutyHigh, this.rmsDiode, this.loadCurrent));
    }

    /**
     * Draws Q1. Its current ramps from sampleA to sampleB only during the on-time. Its voltage is
     * 0 while on, 2·vin + dutyMax during reset, and vin afterwards.
     */
    private WaveformSummary buildFetCurve(double vin) {
        // 2·36 + 0.5 = 72.5 V at vInMax.
        double d29 = vin + vin + this.dutyMax;
        double[] l0 = new double[]{0.0, 0.0, 0.0, d29, d29, vin, vin, vin, vin, 0.0, 0.0, d29, d29, vin, vin, vin, vin, 0.0, 0.0, d29, d29, vin, vin, vin, vin, 0.0, 0.0};
        double[] l1 = this.isContinuous() ? new double[]{this.sampleA, this.sampleA, this.sampleB, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.sampleA, this.sampleB, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.sampleA, this.sampleB, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.sampleA, this.sampleB} : new double[]{0.0, 0.0, this.sampleB, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.sampleB, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.sampleB, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.sampleB};
        return new WaveformSummary(this.sampleTimes(), l0, l1, this.waveformLabel(), WaveformSummary.voltageSummary("Q1", 0.0, d29), WaveformSummary.currentSummary("Q1", this.sampleA, this.sampleB, this.rmsFet, this.energyFet));
    }

    /**
     * Draws the reset winding: −vin while on, vin during reset, 0 afterwards, carrying the same
     * reset current ramp as D3.
     */
    private WaveformSummary buildTrDemagCurve(double vin) {
        double d29 = -vin;
        // Same rule as d30 in buildDiode3Curve: nonzero only when timeOff is shorter than timeOn.
        double d31 = 0.0;
        if (this.timeOn > this.timeOff) {
            double d33 = this.timeStep - this.timeOff * this.timeStep / this.timeOn;
            d31 = d33;
        }
        double[] l0 = new double[]{-vin, -vin, -vin, vin, vin, 0.0, 0.0, 0.0, 0.0, -vin, -vin, vin, vin, 0.0, 0.0, 0.0, 0.0, d29, d29, vin, vin, 0.0, 0.0, 0.0, 0.0, -vin, -vin};
        double[] l1 = new double[]{0.0, 0.0, 0.0, this.timeStep, d31, d31, 0.0, 0.0, 0.0, 0.0, 0.0, this.timeStep, d31, d31, 0.0, 0.0, 0.0, 0.0, 0.0, this.timeStep, d31, d31, 0.0, 0.0, 0.0, 0.0, 0.0};
        String string = TheApp.getStringById(R.string.LblTrDmShort);
        return new WaveformSummary(this.sampleTimes(), l0, l1, this.waveformLabel(), WaveformSummary.voltageSummary(string, d29, vin), WaveformSummary.currentSummary(string, 0.0, this.timeStep, this.rmsTr2, this.energyTr2));
    }

    /**
     * Draws the primary winding with the switch current, and ±vin across it during the on-time and
     * reset.
     */
    private WaveformSummary buildTrPrimaryCurve(double vin) {
        double[] xAxis = this.sampleTimes();
        double[] l0 = new double[]{vin, vin, vin, -vin, -vin, 0.0, 0.0, 0.0, 0.0, vin, vin, -vin, -vin, 0.0, 0.0, 0.0, 0.0, vin, vin, -vin, -vin, 0.0, 0.0, 0.0, 0.0, vin, vin};
        double[] l1 = this.isContinuous() ? new double[]{this.sampleA, this.sampleA, this.sampleB, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.sampleA, this.sampleB, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.sampleA, this.sampleB, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.sampleA, this.sampleB} : new double[]{0.0, 0.0, this.sampleB, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.sampleB, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.sampleB, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.sampleB};
        String string = TheApp.getStringById(R.string.LblTrPrShort);
        return new WaveformSummary(xAxis, l0, l1, this.waveformLabel(), WaveformSummary.voltageSummary(string, -vin, vin), WaveformSummary.currentSummary(string, this.sampleA, this.sampleB, this.rmsFet, this.energyFet));
    }

    /**
     * Draws the secondary with D1's current. Its voltage is vin/turnRatio while on and −(dutyMax +
     * vin/turnRatio) during reset: 50 V and −50.5 V at vInMax.
     */
    private WaveformSummary buildTrSecondaryCurve(double vin) {
        double d29 = vin / this.turnRatio;
        double d30 = -(this.dutyMax + d29);
        double[] xAxis = this.sampleTimes();
        double[] l0 = new double[]{d29, d29, d29, d30, d30, 0.0, 0.0, 0.0, 0.0, d29, d29, d30, d30, 0.0, 0.0, 0.0, 0.0, d29, d29, d30, d30, 0.0, 0.0, 0.0, 0.0, d29, d29};
        double[] l1 = this.isContinuous() ? new double[]{this.dutyLow, this.dutyLow, this.dutyHigh, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.dutyLow, this.dutyHigh, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.dutyLow, this.dutyHigh, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.dutyLow, this.dutyHigh} : new double[]{0.0, 0.0, this.dutyHigh, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.dutyHigh, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.dutyHigh, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.dutyHigh};
        String string = TheApp.getStringById(R.string.LblTrSecShort);
        return new WaveformSummary(xAxis, l0, l1, this.waveformLabel(), WaveformSummary.voltageSummary(string, d30, d29), WaveformSummary.currentSummary(string, this.dutyLow, this.dutyHigh, this.rmsL1, this.dSlope));
    }

    /**
     * Depends only on timeIdle from the last solveCycle. The continuous branch there sets timeIdle
     * to exactly 0.
     */
    private boolean isContinuous() {
        return this.timeIdle <= 0.0;
    }

    /**
     * Folds the current solveCycle results into the maxima zeroed by computeOperatingPoint. D1
     * takes the on-time secondary figures, D2 the off-time ones and D3 the reset ones. The D1 and
     * D2 peaks both take the inductor peak.
     */
    private void updateMaxima() {
        this.peakSwitchA = Math.max(this.peakSwitchA, this.timeStep);
        this.peakSwitchB = Math.max(this.peakSwitchB, this.pctCin);
        this.peakDiode = Math.max(this.peakDiode, this.rmsDiode);
        this.peakFetRms = Math.max(this.peakFetRms, this.rmsFet);
        // The test is strictly greater, so on a tie the vInMax solve, which runs first, keeps
        // fetRippleAtMax. The ripple is always taken from the same solve as the peak.
        if (this.peakFetCurrent < this.sampleB) {
            this.peakFetCurrent = this.sampleB;
            this.fetRippleAtMax = this.sampleB - this.sampleA;
        }
        this.diode1Avg = Math.max(this.diode1Avg, this.dSlope);
        this.diode1Rms = Math.max(this.diode1Rms, this.rmsL1);
        this.diode1Peak = Math.max(this.diode1Peak, this.dutyHigh);
        this.diode2Avg = Math.max(this.diode2Avg, this.energyTr);
        this.diode2Rms = Math.max(this.diode2Rms, this.rmsTr1);
        this.diode2Peak = Math.max(this.diode2Peak, this.dutyHigh);
        this.diode3Avg = Math.max(this.diode3Avg, this.energyTr2);
        this.diode3Rms = Math.max(this.diode3Rms, this.rmsTr2);
        this.diode3Peak = Math.max(this.diode3Peak, this.timeStep);
        // Each dissipation is dutyMax times the matching average current. D1 at vInMin is 0.5·2.25
        // = 1.125 W, which beats 0.625 W at vInMax.
        this.diode1Loss = Math.max(this.diode1Loss, this.fetConductionLoss);
        this.diode3Loss = Math.max(this.diode3Loss, this.switchingLoss);
        this.diode2Loss = Math.max(this.diode2Loss, this.diodeLoss);
        this.cinRipple = Math.max(this.cinRipple, this.rmsTotal);
        this.coutRipple = Math.max(this.coutRipple, this.coutRmsCurrent);
    }

    /**
     * Runs the two worst-case solves and sizes the capacitors. computeTable must already have set
     * turnRatio, lSecondary and inductorLSec.
     */
    private void computeOperatingPoint() {
        // Zeroing the maxima here means only these two solves contribute.
        this.peakSwitchA = 0.0;
        this.peakSwitchB = 0.0;
        this.peakDiode = 0.0;
        this.pctTransformerA = 0.0;
        this.pctTransformerB = 0.0;
        this.ripplePeakA = 0.0;
        this.ripplePctB = 0.0;
        this.peakFetRms = 0.0;
        this.peakFetCurrent = 0.0;
        this.fetRippleAtMax = 0.0;
        this.diode1Avg = 0.0;
        this.diode1Rms = 0.0;
        this.diode1Peak = 0.0;
        this.diode2Avg = 0.0;
        this.diode2Rms = 0.0;
        this.diode2Peak = 0.0;
        this.diode3Avg = 0.0;
        this.diode3Rms = 0.0;
        this.diode3Peak = 0.0;
        this.diode1Loss = 0.0;
        this.diode3Loss = 0.0;
        this.diode2Loss = 0.0;
        this.cinRipple = 0.0;
        this.coutRipple = 0.0;
        this.sampleRmsB = 0.0;
        this.sampleRmsA = 0.0;
        // vInMax is solved first. With the defaults it gives the shortest on-time, 25%, and the
        // larger inductor ripple, 1.0 A (20% of 5 A).
        this.solveCycle(this.vInMax, this.iOut);
        this.ripplePeakA = this.lastDuty;
        this.ripplePctB = this.lastDuty * 100.0 / this.iOut;
        this.sampleRmsA = this.totalLoss;
        this.updateMaxima();
        // vInMin gives the longest on-time, which equals dcMaxPct, 45% with the defaults, and a
        // ripple of 0.733 A (14.7%).
        this.solveCycle(this.vInMin, this.iOut);
        this.pctTransformerA = this.lastDuty;
        this.pctTransformerB = this.lastDuty * 100.0 / this.iOut;
        this.sampleRmsB = this.totalLoss;
        this.updateMaxima();
        // Peak switch current over twice rippleIn·fsw: 8.333/(0.2·2·200 kHz) = 104 µF with the
        // defaults.
        this.cinValue = this.peakFetCurrent / (this.rippleIn * 2.0 * this.fsw);
        // Uses the vInMax ripple: 1.0/(200 kHz·8·0.12) = 5.21 µF.
        this.coutValue = this.ripplePeakA / (this.fsw * 8.0 * this.rippleOut);
        // Must come after coutValue. esrCout = 1/(2π·fsw·coutValue) = 0.153 Ω, which places the
        // ESR zero returned by getXValues at fsw.
        this.esrCout = this.coutTimeConstant();
    }

    // Solves one switching period for the given input voltage and load current.
    private void solveCycle(double vin, double iout) {
        // Secondary voltage during the on-time: 36/0.72 = 50 V at vInMax.
        double d29 = vin / this.turnRatio;
        // Less the dutyMax drop: 49.5 V.
        double d30 = d29 - this.dutyMax;
        // continuous conduction while the inductor ripple stays within twice the load current
        boolean continuous = (d30 - this.vOut) * (this.vOut + this.dutyMax) / (this.fsw * this.inductorLSec * (d30 + this.dutyMax)) <= iout + iout;
        double tOn;
        double tOff;
        double tIdle;
        if (continuous) {
            // The on-time that balances the inductor volt-seconds. As a fraction of the period it
            // equals dutyAt(vin): 1.25 µs (0.25) at 36 V, and exactly dcMaxPct at vInMin.
            tOn = (this.vOut + this.dutyMax) / ((this.dutyMax + d30) * this.fsw);
            tOff = 1.0 / this.fsw - tOn;
            tIdle = 0.0;
        } else {
            // Discontinuous on-time, chosen so the triangular inductor current averages iout. tOff
            // is then the time that current takes to fall to zero at a slope of (vOut +
            // dutyMax)/L.
            tOn = Math.sqrt(2.0 * iout * this.inductorLSec * (this.vOut + this.dutyMax) / (this.fsw * (d30 - this.vOut) * (this.dutyMax + d30)));
            tOff = (d30 + this.dutyMax) * tOn / (this.vOut + this.dutyMax) - tOn;
            // The reset interval after turn-off lasts max(tOn, tOff), so idle is the period minus
            // tOn and that maximum.
            tIdle = tOn < tOff ? 1.0 / this.fsw - tOn - tOff : 1.0 / this.fsw - tOn - tOn;
        }
        // Fractions of the period. onFraction2 equals onFraction and weights the reset ramp, whose
        // length is tOn.
        double onFraction = tOn * this.fsw;
        double offFraction = tOff * this.fsw;
        double idleFraction = tIdle * this.fsw;
        // In continuous mode vin·tOn = turnRatio·(vOut + dutyMax)/fsw, which is 45 µV·s with the
        // defaults at any input voltage.
        double voltSeconds = vin * tOn;
        // Magnetizing peak: 45 µV·s/64.8 µH = 0.694 A.
        double magPeak = voltSeconds / this.lSecondary;
        double onFraction2 = this.fsw * tOn;
        // Inductor ripple: 37.5 V·1.25 µs/46.88 µH = 1.0 A at vInMax.
        double ripple = (d30 - this.vOut) * tOn / this.inductorLSec;
        double primLow;
        double secHigh;
        double secLow;
        if (continuous) {
            // In continuous mode the currents are centred on iout: 4.5 A and 5.5 A at vInMax. The
            // primary valley is the secondary valley over turnRatio, 6.25 A.
            double half = ripple * 0.5;
            secLow = iout - half;
            secHigh = half + iout;
            primLow = secLow / this.turnRatio;
        } else {
            // In discontinuous mode both ramps start from zero, so the peak is the full ripple.
            secHigh = (d30 - this.vOut) * tOn / this.inductorLSec;
            secLow = 0.0;
            primLow = 0.0;
        }
        // Reflected secondary peak plus the magnetizing peak: 5.5/0.72 + 0.694 = 8.33 A.
        double primHigh = secHigh / this.turnRatio + magPeak;
        double halfOn = onFraction * 0.5;
        // Each average is the mean of a ramp's end values times its conduction fraction:
        // 0.125·(6.25 + 8.33) = 1.82 A at vInMax.
        double primAvg = halfOn * (primLow + primHigh);
        // Each root value is the square root of ConverterModel.meanSquareRamp (or
        // triangleMeanSquare) of the ramp's end values, times the fraction of the period the ramp
        // lasts.
        double primRms = Math.sqrt(ConverterModel.meanSquareRamp(primLow, primHigh) * onFraction);
        double demagAvg = halfOn * magPeak;
        double demagRms = Math.sqrt(ConverterModel.triangleMeanSquare(magPeak) * onFraction);
        double secOnRms = Math.sqrt(ConverterModel.meanSquareRamp(secLow, secHigh) * onFraction);
        double secSum = secLow + secHigh;
        double secOffMeanSquare = ConverterModel.meanSquareRamp(secLow, secHigh) * offFraction;
        double secOnAvg = halfOn * secSum;
        double secOffRms = Math.sqrt(secOffMeanSquare);
        double conduction = onFraction + offFraction;
        double inductorMeanSquare = ConverterModel.meanSquareRamp(secLow, secHigh) * conduction;
        // In continuous mode secOnAvg + secOffAvg equals iout: 1.25 + 3.75 = 5 A at vInMax.
        double secOffAvg = 0.5 * offFraction * secSum;
        double inductorRms = Math.sqrt(inductorMeanSquare);
        // inStart, primAvg − demagAvg, is the capacitor current outside the on and reset
        // intervals. While on, the switch current is subtracted from it. During reset, the
        // magnetizing ramp from magPeak down to 0 is added to it.
        double inStart = primAvg - demagAvg;
        double inEnd = inStart + magPeak;
        double inOnStart = primAvg - primHigh - demagAvg;
        // Output-capacitor current is the inductor current minus iout.
        double outLow = secLow - iout;
        double outHigh = secHigh - iout;
        double inOnEnd = primAvg - primLow - demagAvg;
        double inRms;
        double outRms;
        if (continuous) {
            // The weights cover one period: on, then reset (the same length as on), then the rest
            // of the off time at inStart. offFraction − onFraction2 stays positive while the on
            // fraction is under 0.5.
            inRms = Math.sqrt(onFraction * ConverterModel.meanSquareRamp(inOnStart, inOnEnd) + ConverterModel.meanSquareRamp(inStart, inEnd) * onFraction2 + (offFraction - onFraction2) * inStart * inStart);
            outRms = Math.sqrt(ConverterModel.meanSquareRamp(outLow, outHigh));
        } else {
            double inMeanSquare = onFraction * ConverterModel.meanSquareRamp(inOnStart, inOnEnd) + ConverterModel.meanSquareRamp(inStart, inEnd) * onFraction2;
            double outMeanSquare;
            // In both branches the weights add up to one period. Time not covered by a ramp
            // carries inStart at the input and outLow, which is −iout because secLow is 0, at the
            // output.
            if (tOn > tOff) {
                inRms = Math.sqrt(inMeanSquare + idleFraction * inStart * inStart);
                outMeanSquare = conduction * ConverterModel.meanSquareRamp(outLow, outHigh) + (onFraction2 - offFraction + idleFraction) * outLow * outLow;
            } else {
                inRms = Math.sqrt(inMeanSquare + (offFraction - onFraction2 + idleFraction) * inStart * inStart);
                outMeanSquare = conduction * ConverterModel.meanSquareRamp(outLow, outHigh) + idleFraction * outLow * outLow;
            }
            outRms = Math.sqrt(outMeanSquare);
        }
        // Each loss is dutyMax times an average current: 0.625, 1.875 and 0.043 W at vInMax with
        // the defaults.
        this.fetConductionLoss = this.dutyMax * secOnAvg;
        this.diodeLoss = this.dutyMax * secOffAvg;
        this.switchingLoss = this.dutyMax * demagAvg;
        // 60 W + 2.54 W = 62.54 W at vInMax.
        this.totalLoss = this.vOut * iout + this.fetConductionLoss + this.diodeLoss + this.switchingLoss;
        // Nothing above reads these fields, so each cycle is solved only from its arguments and
        // the sized values. From here on every per-cycle field is replaced.
        this.timeOn = tOn;
        this.timeOff = tOff;
        this.timeIdle = tIdle;
        this.segCurrentA = inOnEnd;
        this.segCurrentB = inOnStart;
        this.segCurrentC = inEnd;
        this.segCurrentD = inStart;
        this.rmsTotal = inRms;
        this.sampleA = primLow;
        this.sampleB = primHigh;
        this.rmsFet = primRms;
        this.energyFet = primAvg;
        this.dutyLow = secLow;
        this.dutyHigh = secHigh;
        this.rmsDiode = inductorRms;
        this.loadCurrent = iout;
        this.lastDuty = ripple;
        this.rmsL1 = secOnRms;
        this.dSlope = secOnAvg;
        this.rmsTr1 = secOffRms;
        this.energyTr = secOffAvg;
        this.rmsTr2 = demagRms;
        this.energyTr2 = demagAvg;
        this.coutLow = outLow;
        this.coutHigh = outHigh;
        this.coutRmsCurrent = outRms;
        this.timeStep = magPeak;
        // Magnetizing peak as a percentage of (vOut + dutyMax)·iout/(vin·onFraction):
        // 0.694·100/6.94 = 10% with the defaults, the dImag input.
        this.pctCin = magPeak * 100.0 / ((this.vOut + this.dutyMax) * iout / (voltSeconds * this.fsw));
    }

    /**
     * 16.67 kHz at 200 kHz.
     */
    private double fswTwelfth() {
        return this.fsw / 12.0;
    }

    /**
     * Reactance of cinValue at fsw, shown in the ICEsr row for Cin: 1/(2π·200 kHz·104 µF) = 7.6
     * mΩ.
     */
    private double cinTimeConstant() {
        return 1.0 / (this.fsw * (Math.PI * 2) * this.cinValue);
    }

    /**
     * Fixed schematic layout in drawing coordinates, independent of instance state. Its element
     * names are the ones getPrimaryItems or findNode answer for.
     */
    static ArrayList buildSchematic() {
        ArrayList elements = new ArrayList();
        elements.add(new Component(250.0f, 175.0f, SchematicElement.NMOS, "Q1", -25.0f, -25.0f, -25.0f, -100.0f));
        Component.ComponentLabel[] dLabels = new Component.ComponentLabel[1];
        dLabels[0] = new Component.ComponentLabel(TheApp.getStringById(R.string.ICVfrw), 0.0f, -35.0f, 2);
        elements.add(new Component(400.0f, 350.0f, SchematicElement.DIODE, "D1", -30.0f, 5.0f, 60.0f, 25.0f, 1, dLabels));
        Component.ComponentLabel[] d2Labels = new Component.ComponentLabel[]{new Component.ComponentLabel(TheApp.getStringById(R.string.ICVfrw), 10.0f, -45.0f)};
        elements.add(new Component(450.0f, 300.0f, SchematicElement.DIODE_VERTICAL, "D2", -40.0f, -45.0f, 0.0f, -75.0f, 2, d2Labels));
        elements.add(new Component(225.0f, 350.0f, SchematicElement.DIODE, "D3", -35.0f, 10.0f, 0.0f, 50.0f, 2));
        Component.ComponentLabel[] l1Labels = new Component.ComponentLabel[]{new Component.ComponentLabel(TheApp.getStringById(R.string.ICIrms), 0.0f, -25.0f), new Component.ComponentLabel(TheApp.getStringById(R.string.ICIpeak), 0.0f, -45.0f)};
        elements.add(new Component(475.0f, 350.0f, SchematicElement.INDUCTOR, "L1", 0.0f, 25.0f, 30.0f, 25.0f, l1Labels));
        Component.ComponentLabel[] cinLabels = new Component.ComponentLabel[]{new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10.0f, -40.0f), new Component.ComponentLabel(TheApp.getStringById(R.string.ICEsr), 10.0f, -60.0f)};
        elements.add(new Component(50.0f, 275.0f, SchematicElement.CAPACITOR_VERTICAL, "Cin", -40.0f, 0.0f, 10.0f, 0.0f, cinLabels));
        Component.ComponentLabel[] coutLabels = new Component.ComponentLabel[]{new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10.0f, -40.0f), new Component.ComponentLabel(TheApp.getStringById(R.string.ICEsr), 10.0f, -60.0f)};
        elements.add(new Component(600.0f, 325.0f, SchematicElement.CAPACITOR_VERTICAL, "Cout", -50.0f, 0.0f, 10.0f, 0.0f, coutLabels));
        elements.add(new Component(600.0f, 250.0f, SchematicElement.RESISTOR_VERTICAL, "ESRcout", 20.0f, -20.0f, 20.0f, -40.0f));
        SchematicElement[] trGrp = SchematicElement.copy(SchematicElement.FORWARD_TRANSFORMER);
        SchematicElement.translate(trGrp, 0.0f, 0.0f);
        SchematicElement.translate(trGrp, 0.0f, 0.0f);
        elements.add(new Component(350.0f, 250.0f, trGrp, "T1", -35.0f, -25.0f, -60.0f, 25.0f, 1));
        elements.add(new TextLabel(290.0f, 255.0f, TheApp.getStringById(R.string.PwrSchTrPr), 1));
        elements.add(new TextLabel(290.0f, 310.0f, TheApp.getStringById(R.string.PwrSchTrDemag), 1));
        elements.add(new TextLabel(360.0f, 275.0f, TheApp.getStringById(R.string.PwrSchTrSec)));
        elements.add(new Component(50.0f, 225.0f, SchematicElement.GROUND));
        elements.add(new Component(200.0f, 350.0f, SchematicElement.GROUND));
        elements.add(new Component(275.0f, 150.0f, SchematicElement.GROUND));
        elements.add(new Component(600.0f, 175.0f, SchematicElement.GROUND));
        elements.add(new Polyline(new float[]{0.0f, 275.0f}, new float[]{300.0f, 300.0f}));
        elements.add(new Polyline(new float[]{450.0f, 450.0f}, new float[]{325.0f, 350.0f}));
        elements.add(new Polyline(new float[]{600.0f, 700.0f}, new float[]{350.0f, 350.0f}));
        elements.add(new Polyline(new float[]{375.0f, 575.0f, 575.0f, 600.0f}, new float[]{250.0f, 250.0f, 175.0f, 175.0f}));
        elements.add(new Junction(50.0f, 300.0f));
        elements.add(new Junction(450.0f, 250.0f));
        elements.add(new Junction(450.0f, 350.0f));
        elements.add(new Junction(600.0f, 175.0f));
        elements.add(new Junction(600.0f, 350.0f));
        return elements;
    }

    /**
     * Reactance of coutValue at fsw, which becomes esrCout: 0.153 Ω with the defaults.
     */
    private double coutTimeConstant() {
        return 1.0 / (this.fsw * (Math.PI * 2) * this.coutValue);
    }

    // Control-to-output response in current mode.
    private Complex[] buildCcmResponse(double[] xValues, Complex[] result, Settings settings) {
        // Evaluated at vInMin, where the duty d34 equals dcMaxPct. d32 scales settings.maxValue by
        // turnRatio.
        double d38 = this.vInMin;
        double d32 = settings.maxValue * this.turnRatio;
        double d35 = (d38 / this.turnRatio - this.vOut - this.dutyMax) / (this.inductorLSec * d32);
        double d34 = this.dutyAt(d38);
        // Because esrCout is set from coutValue at fsw, 1/(coutValue·esrCout) works out to 2π·fsw.
        double d31 = 1.0 / (this.coutValue * this.esrCout);
        // Load resistance: 12/5 = 2.4 Ω with the defaults.
        double d33 = this.vOut / this.iOut;
        double d36 = 1.0 / (this.inductorLSec * Math.PI * Math.PI * this.fsw * this.fsw);
        double d37 = ((1.0 - d34) * this.ripplePeak(settings) / d35 + 0.5 - d34) / (this.fsw * this.inductorLSec);
        // d40 is the numerator gain, and d41 to d44 are the coefficients of the denominator in
        // powers of ω.
        double d40 = d32 * d33;
        double d41 = d37 * d33 + 1.0;
        double d42 = this.coutValue * d33 + d36 * d33 + d37 * this.inductorLSec;
        double d43 = d37 * this.coutValue * this.inductorLSec * d33 + d36 * this.inductorLSec;
        double d44 = d36 * this.coutValue * this.inductorLSec * d33;
        int n = xValues.length;
        // Writes into the caller's result array, which must be at least as long as xValues, and
        // returns that array. Each x value is turned into ω = 2π·x.
        for (int i = 0; i < n; ++i) {
            double d27 = xValues[i] * (Math.PI * 2);
            double d26 = d27 * d27;
            // Forms d40·(1, ω/d31) divided by (d41 − ω²·d43, ω·d42 − ω³·d44).
            Complex cx = new Complex(d40, 0.0).multiply(1.0, d27 / d31).divide(d41 - d26 * d43, d27 * d42 - d27 * d26 * d44);
            result[i] = cx;
        }
        return result;
    }

    /**
     * Duty at input voltage vin: 0.72·12.5/36 = 0.25 and 0.72·12.5/20 = 0.45 with the defaults.
     */
    private double dutyAt(double vin) {
        return this.turnRatio * (this.vOut + this.dutyMax) / vin;
    }

    /**
     * Built from settings.minValue and settings.maxValue. It appears in the current-mode title,
     * response and getYValues.
     */
    private double ripplePeak(Settings settings) {
        return settings.minValue * this.vOut / (settings.maxValue * this.turnRatio * this.inductorLSec);
    }

    /**
     * 2·36 + 0.5 = 72.5 V with the defaults.
     */
    private double d3ReverseVoltage() {
        return this.vInMax + this.vInMax + this.dutyMax;
    }

    /**
     * 36/0.72 = 50 V with the defaults.
     */
    private double d2ReverseVoltage() {
        return this.vInMax / this.turnRatio;
    }

    /**
     * 36.5/0.72 = 50.7 V with the defaults.
     */
    private double d1ReverseVoltage() {
        return (this.vInMax + this.dutyMax) / this.turnRatio;
    }

    /**
     * 72 V with the defaults.
     */
    private double vMaxFet() {
        return this.vInMax + this.vInMax;
    }

    /**
     * The load resistance at which solveCycle's continuity test flips at vInMax, vOut over half
     * the ripple: 24 Ω with the defaults, that is 0.5 A, half of 1.0 A.
     */
    private double inductance() {
        return this.fsw * 2.0 * this.vOut * this.inductorLSec * this.vInMax / ((this.vOut + this.dutyMax) * (this.vInMax - (this.vOut + this.dutyMax) * this.turnRatio));
    }

    /**
     * 60 W with the defaults.
     */
    private double outputPower() {
        return this.vOut * this.iOut;
    }

    /**
     * 64.8 µH/0.72² = 125 µH with the defaults.
     */
    private double secondaryInductance() {
        return this.lSecondary / (this.turnRatio * this.turnRatio);
    }

    // Sample instants for three switching periods, with points just before and after each edge.
    private double[] sampleTimes() {
        double d31 = this.timeOn;
        double d32 = this.timeOff;
        double d34 = this.timeIdle;
        double d36;
        // d36 becomes the shorter of tOn and tOff and d32 the longer. The fall and reset edges
        // fall at tOn + d36 and tOn + d32.
        if (d31 <= d32) {
            d36 = d31;
        } else {
            d36 = d32;
            d32 = d31;
        }
        // A 1 ns offset gives each edge a sample on either side, so a trace can step almost
        // vertically.
        double d29 = 1.0E-9;
        double d40 = d31 + d32;
        // d41 is the period tIdle + tOn + max(tOn, tOff). solveCycle makes this 1/fsw when the
        // cycle is discontinuous or when tOn ≤ tOff.
        double d41 = d34 + d40;
        double d42 = d41 + d41;
        double d43 = d31 + d36;
        double d44 = d41 + d31;
        double d45 = d44 + d36;
        double d46 = d44 + d32;
        double d47 = d42 + d31;
        double d48 = d47 + d36;
        double d49 = d47 + d32;
        double d50 = d42 + d41;
        // At vInMax with the defaults, the edges in the first period are at 1.25, 2.5 and 5 µs. In
        // continuous mode tOn + max and the period end coincide, so those four samples share two
        // instants. The last sample lands just before turn-off after three full periods.
        return new double[]{0.0, d29, d31 - d29, d31 + d29, d43 - d29, d43 + d29, d40 - d29, d40 + d29, d41 - d29, d41 + d29, d44 - d29, d44 + d29, d45 - d29, d45 + d29, d46 - d29, d46 + d29, d42 - d29, d42 + d29, d47 - d29, d47 + d29, d48 - d29, d48 + d29, d49 - d29, d49 + d29, d50 - d29, d50 + d29, d50 + d31 - d29};
    }

    /**
     * Formats the duty, tOn, tOff, tIdle and period from the last solveCycle: 25%, 1.25 µs, 3.75
     * µs, 0 s and 5 µs at vInMax.
     */
    private String waveformLabel() {
        return TheApp.formatString(R.string.WavDCOnOffZeroPeriod5, new Object[]{UnitFormatter.formatPercent(this.timeOn * this.fsw * 100.0), UnitFormatter.formatSeconds(this.timeOn), UnitFormatter.formatSeconds(this.timeOff), UnitFormatter.formatSeconds(this.timeIdle), UnitFormatter.formatSeconds(1.0 / this.fsw)});
    }

    // Control-to-output response in voltage mode.
    private Complex[] buildDcmResponse(double[] xValues, Complex[] result, Settings settings) {
        // A second-order L–C response with the ESR zero, evaluated at vInMin. d33 is the gain
        // vInMin/(turnRatio·settings.factor).
        double d30 = this.vInMin;
        double d31 = this.coutValue;
        double d32 = 1.0 / (this.esrCout * d31);
        double d33 = d30 / (this.turnRatio * settings.factor);
        // L divided by the load resistance.
        double d29 = this.iOut * this.inductorLSec / this.vOut;
        // d30 is reused for L·Cout once vInMin is no longer needed. With the defaults L·C =
        // 2.44e-10 s², which puts the resonance near 10.2 kHz.
        d30 = this.inductorLSec * d31;
        int n = xValues.length;
        for (int i = 0; i < n; ++i) {
            double d28 = xValues[i] * (Math.PI * 2);
            // Forms d33·(1, ω/d32) divided by (1 − ω²·L·C, ω·L/R).
            Complex cx = new Complex(d33, d33 * d28 / d32).divide(1.0 - d28 * d28 * d30, d28 * d29);
            result[i] = cx;
        }
        return result;
    }

    @Override
    public final Complex[] computeResponse(Settings settings, double[] xValues, Complex[] result) {
        // settings.active selects the voltage-mode function, otherwise the current-mode one.
        // getNames, getTitle and getYValues branch the same way.
        if (settings.active) {
            return this.buildDcmResponse(xValues, result, settings);
        }
        return this.buildCcmResponse(xValues, result, settings);
    }

    @Override
    public final String[] getNames(Settings settings) {
        if (settings.active) {
            return new String[]{"Fdp"};
        }
        return new String[]{"Fp"};
    }

    @Override
    public final double getGain() {
        return this.iOut;
    }

    @Override
    public final ComponentValue findNode(String name, boolean recursive) {
        // Looks up one value by schematic name. recursive is not read, and any name not listed, D3
        // among them, returns null.
        switch (name) {
            case "ESRcout":
                return new ComponentValue(this, name, 1, this.esrCout, this.esrCout);
            case "D1":
            case "D2":
                // D1 and D2 both report dutyMax.
                return new ComponentValue(this, name, -11, this.dutyMax, this.dutyMax);
            case "L1":
                return new ComponentValue(this, name, 8, this.inductorL, this.inductorLSec);
            case "Q1":
                // Q1 carries formatted rows: 2·vInMax, the worst-case switch root current, the
                // peak current, and the ripple recorded with that peak.
                return new ComponentValue(this, name, -48, TheApp.getStringById(R.string.LblFETn)).addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(this.vMaxFet())).addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(this.peakFetRms)).addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(this.peakFetCurrent)).addRow(TheApp.getStringById(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmps(this.fetRippleAtMax));
            case "Ri":
                return new ComponentValue(this, name, -11, this.rippleIn, this.rippleIn);
            case "T1":
                return new ComponentValue(this, name, 8, this.lPrimary, this.lSecondary);
            case "Ro":
                return new ComponentValue(this, name, -11, this.rippleOut, this.rippleOut);
            case "TR":
                return new ComponentValue(this, name, -40, this.primaryTurnsRatio, this.turnRatio);
            case "Vu":
            case "Zc":
                // Vu and Zc both report ccmBoundary under the same label.
                return new ComponentValue(this, name, TheApp.getStringById(R.string.PwrLblFc), -18, this.ccmBoundary, this.ccmBoundary);
            case "Cin":
                return new ComponentValue(this, name, 5, this.cinValue, this.cinValue);
            case "Cout":
                return new ComponentValue(this, name, 5, this.coutValue, this.coutValue);
            default:
                return null;
        }
    }

    @Override
    public final ArrayList getPrimaryItems(boolean recursive) {
        // Builds the result list from the sized values and maxima, so computeTable must have run.
        // Each diode summary reads reverse voltage / average / peak.
        ArrayList items = new ArrayList();
        double d11 = this.vMaxFet();
        String s1 = UnitFormatter.formatVolts(d11) + "/" + UnitFormatter.formatAmps(this.peakFetRms) + "/" + UnitFormatter.formatAmps(this.peakFetCurrent);
        items.add(new ComponentValue(this, "Q1", 46, s1).addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(d11)).addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(this.peakFetRms)).addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(this.peakFetCurrent)).addRow(TheApp.getStringById(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmps(this.fetRippleAtMax)));
        double d21 = this.d1ReverseVoltage();
        String s22 = UnitFormatter.formatVolts(d21) + "/" + UnitFormatter.formatAmps(this.diode1Avg) + "/" + UnitFormatter.formatAmps(this.diode1Peak);
        items.add(new ComponentValue(this, "D1", 43, s22).addRow(TheApp.getStringById(R.string.ICVfrw), UnitFormatter.formatVolts(this.dutyMax)).addRow(TheApp.getStringById(R.string.ICVrev), UnitFormatter.formatVolts(d21)).addRow(TheApp.getStringById(R.string.ICIavg), UnitFormatter.formatAmps(this.diode1Avg)).addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(this.diode1Rms)).addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(this.diode1Peak)).addRow(TheApp.getStringById(R.string.ICPwrDissipation), UnitFormatter.formatWatts(this.diode1Loss)));
        double d22 = this.d2ReverseVoltage();
        String s23 = UnitFormatter.formatVolts(d22) + "/" + UnitFormatter.formatAmps(this.diode2Avg) + "/" + UnitFormatter.formatAmps(this.diode2Peak);
        items.add(new ComponentValue(this, "D2", 43, s23).addRow(TheApp.getStringById(R.string.ICVfrw), UnitFormatter.formatVolts(this.dutyMax)).addRow(TheApp.getStringById(R.string.ICVrev), UnitFormatter.formatVolts(d22)).addRow(TheApp.getStringById(R.string.ICIavg), UnitFormatter.formatAmps(this.diode2Avg)).addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(this.diode2Rms)).addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(this.diode2Peak)).addRow(TheApp.getStringById(R.string.ICPwrDissipation), UnitFormatter.formatWatts(this.diode2Loss)));
        double d23 = this.d3ReverseVoltage();
        String s24 = UnitFormatter.formatVolts(d23) + "/" + UnitFormatter.formatAmps(this.diode3Avg) + "/" + UnitFormatter.formatAmps(this.diode3Peak);
        items.add(new ComponentValue(this, "D3", 43, s24).addRow(TheApp.getStringById(R.string.ICVfrw), UnitFormatter.formatVolts(this.dutyMax)).addRow(TheApp.getStringById(R.string.ICVrev), UnitFormatter.formatVolts(d23)).addRow(TheApp.getStringById(R.string.ICIavg), UnitFormatter.formatAmps(this.diode3Avg)).addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(this.diode3Rms)).addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(this.diode3Peak)).addRow(TheApp.getStringById(R.string.ICPwrDissipation), UnitFormatter.formatWatts(this.diode3Loss)));
        // Cin is rated for vInMax plus half of rippleIn, 36.1 V with the defaults. Its ICEsr row
        // shows the reactance at fsw.
        items.add(new ComponentValue(this, "Cin", 5, this.cinValue, this.cinValue).addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(this.vInMax + this.rippleIn * 0.5)).addRow(TheApp.getStringById(R.string.ICRippleCurrent), UnitFormatter.formatAmps(this.cinRipple)).addRow(TheApp.getStringById(R.string.ICEsr), UnitFormatter.formatResistance(this.cinTimeConstant())));
        items.add(new ComponentValue(this, "Cout", 5, this.coutValue, this.coutValue).addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(this.vOut + this.rippleOut * 0.5)).addRow(TheApp.getStringById(R.string.ICRippleCurrent), UnitFormatter.formatAmps(this.coutRipple)).addRow(TheApp.getStringById(R.string.ICEsr), UnitFormatter.formatResistance(this.esrCout)));
        // The ratio is shown as "0.72:1, 1:1". The primary rows take the switch maxima, the
        // secondary rows D1's, and the reset-winding rows D3's.
        items.add(new ComponentValue(this, "T1", 8, this.lPrimary, this.lSecondary).addRow(TheApp.getStringById(R.string.ICLratios), UnitFormatter.formatNumber(this.turnRatio) + ":1, 1:1").addRow(TheApp.getStringById(R.string.ICLwp), UnitFormatter.formatHenrysCompact(this.lSecondary)).addRow(TheApp.getStringById(R.string.ICIrmsWp), UnitFormatter.formatAmps(this.peakFetRms)).addRow(TheApp.getStringById(R.string.ICIpeakWp), UnitFormatter.formatAmps(this.peakFetCurrent)).addRow(TheApp.getStringById(R.string.ICLws), UnitFormatter.formatHenrysCompact(this.secondaryInductance())).addRow(TheApp.getStringById(R.string.ICIrmsWs), UnitFormatter.formatAmps(this.diode1Rms)).addRow(TheApp.getStringById(R.string.ICIpeakWs), UnitFormatter.formatAmps(this.diode1Peak)).addRow(TheApp.getStringById(R.string.ICIrmsWdemag), UnitFormatter.formatAmps(this.diode3Rms)).addRow(TheApp.getStringById(R.string.ICIpeakWdemag), UnitFormatter.formatAmps(this.diode3Peak)));
        String s27 = TheApp.formatString(R.string.PwrConvSchInTurnRatio1, new Object[]{UnitFormatter.formatNumber(this.turnRatio)});
        items.add(new ComponentValue(this, "TR", -49, s27));
        items.add(new ComponentValue(this, "L1", 8, this.inductorL, this.inductorLSec).addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(this.peakDiode)).addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(this.diode1Peak)));
        String s30 = UnitFormatter.formatVolts(this.vInMin) + "\u2026" + UnitFormatter.formatVolts(this.vInMax);
        items.add(new ComponentValue(this, "Vi", -49, s30));
        // Input current range from total power over voltage: 62.58/20 = 3.13 A at vInMin and
        // 62.54/36 = 1.74 A at vInMax.
        String s31 = UnitFormatter.formatAmps(this.sampleRmsB / this.vInMin) + "\u2026" + UnitFormatter.formatAmps(this.sampleRmsA / this.vInMax);
        items.add(new ComponentValue(this, "Ii", -49, s31));
        String s32 = UnitFormatter.formatWatts(this.sampleRmsB) + "\u2026" + UnitFormatter.formatWatts(this.sampleRmsA);
        items.add(new ComponentValue(this, "Pi", -49, s32));
        String s33 = TheApp.formatString(R.string.PwrConvSchInVripple1, new Object[]{UnitFormatter.formatVolts(this.rippleIn)});
        items.add(new ComponentValue(this, "Ri", -49, s33));
        String s34 = UnitFormatter.formatVolts(this.vOut);
        items.add(new ComponentValue(this, "Vo", -49, s34));
        String s35 = UnitFormatter.formatAmps(this.iOut);
        items.add(new ComponentValue(this, "Io", -49, s35));
        String s36 = UnitFormatter.formatWatts(this.outputPower());
        items.add(new ComponentValue(this, "Po", -49, s36));
        String s37 = TheApp.formatString(R.string.PwrConvSchInVripple1, new Object[]{UnitFormatter.formatVolts(this.rippleOut)});
        items.add(new ComponentValue(this, "Ro", -49, s37));
        String string = UnitFormatter.formatHertz(this.ccmBoundary);
        // Zc and Vu are evaluated at ccmBoundary through ConverterModel helpers, using coutValue
        // and esrCout.
        d11 = ConverterModel.impedanceMagnitude(this.ccmBoundary, this.coutValue, this.esrCout);
        s1 = String.format("%s @ %s", UnitFormatter.formatOhms(d11), string);
        items.add(new ComponentValue(this, "Zc", -49, s1));
        double d18 = this.ccmBoundary;
        d11 = ConverterModel.capacitorRmsCurrent(d18, this.iOut, this.coutValue, this.esrCout);
        s22 = TheApp.formatString(R.string.PwrConvSchVu3, new Object[]{UnitFormatter.formatVolts(d11), UnitFormatter.formatAmps(this.iOut), string});
        items.add(new ComponentValue(this, "Vu", -49, s22));
        String s39 = TheApp.formatString(R.string.PwrConvSchF1, new Object[]{UnitFormatter.formatHertz(this.fsw)});
        items.add(new ComponentValue(this, "Fsw", -49, s39));
        String s40 = TheApp.formatString(R.string.PwrConvSchT1, new Object[]{UnitFormatter.formatSeconds(1.0 / this.fsw)});
        items.add(new ComponentValue(this, "T", -49, s40));
        // Dmin comes from vInMax: 25%, 1.25 µs on, 3.75 µs off with the defaults.
        double d8 = this.dutyAt(this.vInMax);
        String s41 = TheApp.formatString(R.string.PwrConvSchDCmin3, new Object[]{UnitFormatter.formatPercent(d8 * 100.0), UnitFormatter.formatSeconds(d8 / this.fsw), UnitFormatter.formatSeconds((1.0 - d8) / this.fsw)});
        items.add(new ComponentValue(this, "Dmin", -49, s41));
        // Dmax comes from vInMin: 45%, 2.25 µs on, 2.75 µs off.
        d8 = this.dutyAt(this.vInMin);
        String s42 = TheApp.formatString(R.string.PwrConvSchDCmax3, new Object[]{UnitFormatter.formatPercent(100.0 * d8), UnitFormatter.formatSeconds(d8 / this.fsw), UnitFormatter.formatSeconds((1.0 - d8) / this.fsw)});
        items.add(new ComponentValue(this, "Dmax", -49, s42));
        // Ripple at vInMin first, then at vInMax: 0.733 A / 1.0 A and 14.7% / 20%.
        String s43 = TheApp.formatString(R.string.PwrConvSchIripple4, new Object[]{UnitFormatter.formatAmps(this.pctTransformerA), UnitFormatter.formatAmps(this.ripplePeakA), UnitFormatter.formatPercent(this.pctTransformerB), UnitFormatter.formatPercent(this.ripplePctB)});
        items.add(new ComponentValue(this, "Ir", -49, s43));
        // Worst magnetizing peak and its percentage: 0.694 A and 10%.
        String s44 = TheApp.formatString(R.string.PwrConvSchMaxImag2, new Object[]{UnitFormatter.formatAmps(this.peakSwitchA), UnitFormatter.formatPercent(this.peakSwitchB)});
        items.add(new ComponentValue(this, "Im", -49, s44));
        return items;
    }

    @Override
    public final float[][] getCurve() {
        // A constant 4×2 array of ones, independent of every input.
        return new float[][]{{1.0f, 1.0f}, {1.0f, 1.0f}, {1.0f, 1.0f}, {1.0f, 1.0f}};
    }

    @Override
    public final ArrayList getSecondaryItems(boolean recursive) {
        ArrayList items = new ArrayList();
        // Duty range as plain numbers: 0.25 and 0.45 with the defaults.
        double d11 = this.dutyAt(this.vInMax);
        double d12 = this.dutyAt(this.vInMin);
        items.add(new InfoRow(TheApp.getStringById(R.string.PwrConvDuty), TheApp.formatString(R.string.PwrConvDutyParam2, new Object[]{UnitFormatter.formatNumber(d11), UnitFormatter.formatNumber(d12)})));
        // Minimum load as a resistance and a current: 24 Ω / 0.5 A.
        d11 = this.inductance();
        items.add(new InfoRow(TheApp.getStringById(R.string.PwrConvMinLoad), UnitFormatter.formatResistance(d11) + " / " + UnitFormatter.formatAmps(this.vOut / d11)));
        return items;
    }

    @Override
    public final ArrayList getDisplayItems(boolean recursive) {
        // Starts from the fixed schematic, then adds sweep curves, wires, a dashed box around TR
        // and text labels. The label strings are the names getPrimaryItems gives its entries.
        ArrayList items = ForwardConverter2.buildSchematic();
        ConverterModel.addSweepCurveF(items, 300.0f, 175.0f);
        ConverterModel.addSweepCurveF(items, 375.0f, 400.0f);
        ConverterModel.addSweepCurveE(items, 425.0f, 175.0f);
        items.add(new Polyline(SchematicElement.WIRE, new float[]{650.0f, 700.0f}, new float[]{40.0f, 40.0f}));
        items.add(new Polyline(SchematicElement.WIRE, new float[]{650.0f, 700.0f}, new float[]{15.0f, 15.0f}));
        ConverterModel.addSweepCurveH(items, 575.0f, 15.0f);
        items.add(new Polyline(SchematicElement.DASHED, 0.1f, new float[]{315.0f, 315.0f, 495.0f, 495.0f, 315.0f}, new float[]{125.0f, 165.0f, 165.0f, 125.0f, 125.0f}));
        items.add(new TextLabel("TR", 325.0f, 135.0f));
        items.add(new TextLabel("Vi", 0.0f, 350.0f));
        items.add(new TextLabel("Ii", 0.0f, 330.0f));
        items.add(new TextLabel("Pi", 0.0f, 310.0f));
        items.add(new TextLabel("Ri", 0.0f, 150.0f));
        items.add(new TextLabel("Vo", 600.0f, 400.0f));
        items.add(new TextLabel("Io", 600.0f, 380.0f));
        items.add(new TextLabel("Po", 600.0f, 360.0f));
        items.add(new TextLabel("Vu", 700.0f, 100.0f, 1));
        items.add(new TextLabel("Zc", 700.0f, 75.0f, 1));
        items.add(new TextLabel("Ro", 700.0f, 50.0f, 1));
        items.add(new TextLabel("Fsw", 50.0f, 110.0f));
        items.add(new TextLabel("T", 50.0f, 85.0f));
        items.add(new TextLabel("Dmin", 50.0f, 50.0f));
        items.add(new TextLabel("Dmax", 50.0f, 25.0f));
        items.add(new TextLabel("Ir", 50.0f, -0.0f));
        items.add(new TextLabel("Im", 50.0f, -25.0f));
        return items;
    }

    @Override
    public final void computeTable(double[] xValues, double[] tableResult, double[] filterResult) {
        // computeOperatingPoint reads turnRatio, lSecondary and inductorLSec, so they are set
        // before it. fsw, vOut, iOut and the input range, which every step divides by, must
        // already be set by calculate.
        // Np/Ns reaches the DC maximum duty at vInMin: 20 * 0.45 / 12.5 = 0.72.
        this.turnRatio = this.vInMin * this.dcMaxPct / (this.vOut + this.dutyMax);
        // The paired primary and secondary values of TR, T1 and L1 are equal. findNode passes both
        // of each pair to ComponentValue.
        this.primaryTurnsRatio = this.turnRatio;
        // Magnetizing ripple is dImag of the reflected load over the longest on time: 20 * 0.45 /
        // (200 kHz * 0.1 * 5 A / 0.72) = 64.8 µH.
        this.lSecondary = this.vInMin * this.dcMaxPct / (this.fsw * this.ripplePctIn * this.iOut / this.turnRatio);
        this.lPrimary = this.lSecondary;
        // Output inductor ripple is dImax of the load at vInMax: 12.5 * 0.75 / (0.2 * 5 A * 200
        // kHz) = 46.88 µH.
        this.inductorLSec = (this.vOut + this.dutyMax) * (1.0 - this.dutyAt(this.vInMax)) / (this.ripplePctOut * this.iOut * this.fsw);
        this.inductorL = this.inductorLSec;
        this.computeOperatingPoint();
        // Set after the solves, because computeOperatingPoint does not read it. It is 16.67 kHz at
        // 200 kHz.
        this.ccmBoundary = this.fswTwelfth();
    }

    @Override
    public final void computeResponse(double[] xValues, double[] yValues, double[] zValues) {
    }

    @Override
    public final String[] getOptions() {
        // The tags evaluate accepts, in display order.
        return new String[]{"Q1", "D1", "D2", "D3", "L1", trPrLabel, trSecLabel, trDemagLabel, "Cout", "Cin"};
    }

    @Override
    public final void calculate(DataMap params) throws AnalysisException {
        // Fsw is in kHz; DC, dImag and dImax are percentages.
        this.vInMin = params.getDouble("Vinmin");
        this.vInMax = params.getDouble("Vinmax");
        this.vOut = params.getDouble("Vout");
        this.iOut = params.getDouble("Iout");
        this.ripplePctIn = params.getDouble("dImag") / 100.0;
        this.ripplePctOut = params.getDouble("dImax") / 100.0;
        this.dcMaxPct = params.getDouble("DC") / 100.0;
        this.fsw = params.getDouble("Fsw") * 1000.0;
        // Fixed at 0.5 rather than read from the inputs. Every turn-ratio, duty and drop
        // calculation adds it to vOut.
        this.dutyMax = 0.5;
        // 1% of vInMin and of vOut: 0.2 V and 0.12 V with the defaults.
        this.rippleIn = this.vInMin * 0.01;
        this.rippleOut = this.vOut * 0.01;
    }

    @Override
    public final double getScore() {
        return this.vInMin;
    }

    @Override
    public final WaveformSummary evaluate(String tag, double vin, double iout) {
        // Re-solves one period at the requested point before drawing. This overwrites every
        // per-cycle field but leaves the maxima from computeOperatingPoint untouched.
        this.solveCycle(vin, iout);
        switch (tag) {
            case "D1":
                return this.buildDiode1Curve(vin);
            case "D2":
                return this.buildDiode2Curve(vin);
            case "D3":
                return this.buildDiode3Curve(vin);
            case "L1":
                return this.buildInductorCurve(vin);
            case "Q1":
                return this.buildFetCurve(vin);
            case "Cin":
                return this.buildCinCurve(vin);
            case "Cout":
                return this.buildCoutCurve();
            default:
                // The transformer tags are resource strings loaded at run time, so they are
                // compared with equals.
                if (ForwardConverter2.trPrLabel.equals(tag)) {
                    return this.buildTrPrimaryCurve(vin);
                } else if (ForwardConverter2.trSecLabel.equals(tag)) {
                    return this.buildTrSecondaryCurve(vin);
                } else if (ForwardConverter2.trDemagLabel.equals(tag)) {
                    return this.buildTrDemagCurve(vin);
                }
                // An unknown tag gets an empty summary, not null.
                return new WaveformSummary();
        }
    }

    @Override
    public final String getTitle(Settings settings) {
        // Both titles use vInMin and iOut. The active one adds settings.factor. The other adds
        // settings.maxValue, minValue as a percentage, and ripplePeak.
        if (settings.active) {
            return TheApp.formatString(R.string.PwrLblVMDescr4, TheApp.getStringById(R.string.PwrLblCCM), UnitFormatter.formatVolts(this.vInMin), UnitFormatter.formatAmps(this.iOut), UnitFormatter.formatVolts(settings.factor));
        }
        return TheApp.formatString(R.string.PwrLblCMDescr6, TheApp.getStringById(R.string.PwrLblCCM), UnitFormatter.formatVolts(this.vInMin), UnitFormatter.formatAmps(this.iOut), UnitFormatter.formatAmps(settings.maxValue), UnitFormatter.formatPercent(settings.minValue * 100.0), UnitFormatter.formatVolts(this.ripplePeak(settings)));
    }

    @Override
    public final double[] getXValues(Settings settings) {
        // Since esrCout = 1/(2π·fsw·coutValue), this evaluates to fsw: 200 kHz with the defaults.
        return new double[]{1.0 / (this.coutValue * (Math.PI * 2) * this.esrCout)};
    }

    @Override
    public final double[] getYValues(Settings settings) {
        if (settings.active) {
            // The L–C resonance: 1/(2π·√(46.88 µH·5.21 µF)) ≈ 10.2 kHz with the defaults.
            return new double[]{1.0 / (Math.sqrt(this.inductorLSec * this.coutValue) * (Math.PI * 2))};
        }
        // Returns d41/(2π·d42), using the coefficients buildCcmResponse builds for the same
        // settings: the frequency at which ω·d42 equals d41.
        double d31 = this.vInMin;
        double d39 = settings.maxValue;
        double d32 = this.turnRatio;
        double d35 = (d31 / d32 - this.vOut - this.dutyMax) / (d39 * d32 * this.inductorLSec);
        double d38 = this.dutyAt(d31);
        double d34 = this.vOut / this.iOut;
        double d36 = this.inductorLSec * Math.PI * Math.PI;
        double d37 = (1.0 - d38) * this.ripplePeak(settings) / d35 + 0.5 - d38;
        double d33 = d37 / (this.fsw * this.inductorLSec);
        return new double[]{1.0 / ((this.coutValue * d34 + 1.0 / (d36 * this.fsw * this.fsw) * d34 + d33 * this.inductorLSec) * (Math.PI * 2) / (d33 * d34 + 1.0))};
    }

    @Override
    public final String[] getUnits(Settings settings) {
        return new String[]{"Fz.esr"};
    }

    @Override
    public final double getLoad() {
        return this.vInMax;
    }

    @Override
    public final double getPower() {
        return this.iOut * 0.01;
    }
}
