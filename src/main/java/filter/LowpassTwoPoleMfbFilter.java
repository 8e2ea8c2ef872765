/*
 * Sizes and reports a second-order multiple-feedback low-pass stage built from R1, R2, R3, C1 and
 * C2 around the op-amp U1. calculate stores the gain, frequency and Q targets. computeTable
 * searches R1 and sets R2 from the gain, then optimizeComponents picks R3 and the capacitors;
 * exact values go into the *Nominal fields and series-snapped values into the plain ones. solve
 * and analyze serve the two tuning options from getNodes: R1/R2 for gain, and R3 for Q and
 * frequency. The reported figures come from the snapped values through rcProduct (R2·R3·C1·C2) and
 * sumResistance (C2·(R2+R3+R2·R3/R1)).
 */
package filter;

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Network;
import calc2.ResistanceUnit;
import calc2.Solver;
import calc2.TuneOption;
import calc2.UnitFormatter;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import numeric.Complex;
import schematic.Component;
import schematic.SchematicElement;
import schematic.Junction;
import schematic.Polyline;
import schematic.TextLabel;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * One stage whose denominator is 1 + s·sumResistance() + s²·rcProduct(); the fields keep the state
 * between a search and later report calls.
 */
final class LowpassTwoPoleMfbFilter extends FilterBase implements Network, Serializable
{
    /**
     * Target passband gain as a ratio, read from the "Gain" port; computeTable multiplies R1 by it
     * to get R2.
     */
    private double gain;
    /**
     * Target frequency in Hz; optimizeComponents compares it with the natural frequency times
     * halfPowerFactor(q), so it acts as the -3 dB target.
     */
    private double centerFrequency;
    private double qFactor;
    /**
     * Set from FreqScale.factor(Q) in calculate; every sizing step multiplies 2π·centerFrequency
     * by it before solving for the capacitors.
     */
    private double qPhaseFactor;
    /**
     * The *Nominal fields hold exact computed or typed values, and -1 marks a value not yet
     * computed.
     */
    private double r1Nominal;
    private double r2Nominal;
    private double r3Nominal;
    private double c1Nominal;
    private double c2Nominal;
    /**
     * Snapped counterparts of the nominals; all analysis and reporting reads these, not the
     * nominals.
     */
    private double r1;
    private double r2;
    private double r3;
    private double c1;
    private double c2;

    // Steps R3 down through the series and keeps the capacitor pair closest to the target Q and -3 dB frequency.
    private double optimizeComponents(double phaseRadHz, double minR, double[] stdR, double[] stdC) {
        // Precomputed once because R1 and R2 stay fixed during the scan; ratio·R3 is the R2·R3/R1
        // term of the C2 coefficient.
        double ratio = this.r2 / this.r1;
        double z = this.r1 * this.r2;
        double y = this.r1 + this.r2;
        double currentBestError = Double.MAX_VALUE;
        // Lower bound of the scan: the loop stops once R3 falls to 2 % of the smaller of R1 and
        // R2.
        double cutoff = 0.02d * minR;
        Solver.FreqIterator iter = Solver.iterate(minR, stdR);
        double r3;
        do {
            // previous() steps down the standard series, so R3 is scanned from about minR
            // downward.
            r3 = iter.previous();
            // C2 is chosen so that Q = √(R2·R3·C1·C2)/(C2·S) with S = R2+R3+R2·R3/R1 gives the
            // target, and C1 so that ω² = 1/(R2·R3·C1·C2); rearranged, C1 = Q·S/(ω·R2·R3), which
            // is the line below.
            double requiredC1 = (this.qFactor * (z + (y * r3))) / ((r3 * z) * phaseRadHz);
            double requiredC2 = 1.0d / ((this.qFactor * phaseRadHz) * ((r3 * ratio) + r3 + this.r2));
            double testC1 = Solver.roundToSeries(requiredC1, stdC);
            double testC2 = Solver.roundToSeries(requiredC2, stdC);
            // The natural frequency in Hz that the snapped capacitors actually give, so the error
            // reflects series rounding and not the exact values.
            double w = 1.0d / (Math.sqrt(this.r2 * r3 * testC1 * testC2) * 6.283185307179586d);
            double q = Math.sqrt(this.r2 * r3 * testC1 * testC2) / ((((r3 * ratio) + this.r2) + r3) * testC2);
            // Relative frequency error plus relative Q error. Example: a -3 dB frequency of 950 Hz
            // against 1000 Hz adds 0.05, and q = 0.75 against 0.7071 adds 0.0607, for a total of
            // 0.1107.
            double totalError = Math.abs(((w * FilterBase.halfPowerFactor(q)) / this.centerFrequency) - 1.0d) + Math.abs((q / this.qFactor) - 1.0d);
            // Using <= lets a tie go to the later, smaller R3. The fields are overwritten in
            // place, so they are left holding the best candidate.
            if (totalError <= currentBestError) {
                currentBestError = totalError;
                this.c1Nominal = requiredC1;
                this.c2Nominal = requiredC2;
                this.c1 = testC1;
                this.c2 = testC2;
                this.r3Nominal = r3;
                this.r3 = r3;
            }
        } while (r3 > cutoff);
        // Returned so computeTable can compare different R1 choices by the best error each one
        // reaches.
        return currentBestError;
    }

    @Override
    public final ArrayList getPrimaryItems(boolean isPassiveTab) {
        ArrayList<ComponentValue> items = new ArrayList<>();
        items.add(new ComponentValue(this, "C1", 4, this.c1Nominal, this.c1));
        items.add(new ComponentValue(this, "C2", 4, this.c2Nominal, this.c2));
        items.add(new ComponentValue(this, "R1", 1, this.r1Nominal, this.r1));
        items.add(new ComponentValue(this, "R2", 1, this.r2Nominal, this.r2));
        items.add(new ComponentValue(this, "R3", 1, this.r3Nominal, this.r3));
        // Despite the getter names, naturalFreq holds the gain R2/R1, qScale the natural frequency
        // in Hz, and damping the Q.
        double naturalFreq = getNaturalFrequency();
        double qScale = getQFactor();
        double damping = qValue();
        items.add(new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA)).addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(FilterBase.scaledGain(naturalFreq, qScale, damping))));
        items.add(new ComponentValue(this, "G", -49, formatGainInfo(naturalFreq)));
        items.add(new ComponentValue(this, "F", -49, formatCutoffFreq(qScale)));
        items.add(new ComponentValue(this, "Q", -49, formatQ(damping)));
        items.add(new ComponentValue(this, "F3", -49, formatUpperFreq3dB(qScale, damping)));
        return items;
    }

    @Override
    public final ComponentValue findNode(String label, boolean isPassiveTab) {
        // Same values as getPrimaryItems for one label; U1 gives the GBW as both value and target,
        // and an unknown label yields null.
        switch (label) {
            case "C1":
                return new ComponentValue(this, label, 4, this.c1Nominal, this.c1);
            case "C2":
                return new ComponentValue(this, label, 4, this.c2Nominal, this.c2);
            case "R1":
                return new ComponentValue(this, label, 1, this.r1Nominal, this.r1);
            case "R2":
                return new ComponentValue(this, label, 1, this.r2Nominal, this.r2);
            case "R3":
                return new ComponentValue(this, label, 1, this.r3Nominal, this.r3);
            case "U1":
                double gain = gainBandwidthProduct();
                return new ComponentValue(this, label, -18, gain, gain);
            default:
                return null;
        }
    }

    /**
     * Minimum op-amp gain-bandwidth for gain R2/R1, the natural frequency and Q, as
     * FilterBase.scaledGain works it out.
     */
    private double gainBandwidthProduct() {
        return FilterBase.scaledGain(getNaturalFrequency(), getQFactor(), qValue());
    }

    /**
     * The s² coefficient of the denominator; its square root is 1/ω0.
     */
    private double rcProduct() {
        return this.r2 * this.r3 * this.c1 * this.c2;
    }

    @Override
    public final float[][] getCurve() {
        return new float[][]{new float[]{1.0f, 1.0f}, new float[]{1.0f}, new float[]{1.0f}};
    }

    @Override
    public final ArrayList getDisplayItems(boolean isPassiveTab) {
        return createLayoutItems();
    }

    /**
     * Q = √a2 / a1 for a denominator 1 + a1·s + a2·s².
     */
    private double qValue() {
        return Math.sqrt(rcProduct()) / sumResistance();
    }

    @Override
    final double getNaturalFrequency() {
        // Returns the passband gain magnitude R2/R1; callers use it as the gain.
        return this.r2 / this.r1;
    }

    @Override
    final double getQFactor() {
        // Returns the natural frequency f0 = 1/(2π·√(R2·R3·C1·C2)) in Hz.
        return 1.0d / (Math.sqrt(rcProduct()) * 6.283185307179586d);
    }

    @Override
    public final ArrayList getSecondaryItems(boolean isPassiveTab) {
        ArrayList<InfoRow> items = new ArrayList<>();
        double gainInfo = getNaturalFrequency();
        double cutoffInfo = getQFactor();
        double qInfo = qValue();
        // Gain is shown both as a ratio and in dB (20·log10).
        items.add(new InfoRow(TheApp.getStringById(R.string.SchGain), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(gainInfo), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gainInfo)))));
        items.add(new InfoRow(TheApp.getStringById(R.string.FltCutoffFreq), UnitFormatter.formatHertz(cutoffInfo)));
        items.add(new InfoRow(TheApp.getStringById(R.string.FltFreq3dB), UnitFormatter.formatHertz(FilterBase.halfPowerFactor(qInfo) * cutoffInfo)));
        items.add(new InfoRow(TheApp.getStringById(R.string.FltQ), UnitFormatter.formatNumber(qInfo)));
        // Overshoot only for Q above 0.5. The inner block, for Q above INV_SQRT2, adds beta, beta
        // times gain and the peak frequency.
        if (qInfo > 0.5d) {
            if (qInfo > FilterBase.INV_SQRT2) {
                double beta = FilterBase.dampingToQ(qInfo);
                items.add(new InfoRow(TheApp.getStringById(R.string.FltBeta), TheApp.formatString(R.string.SchVal2, UnitFormatter.formatNumber(beta), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(beta)))));
                double bandwidth = beta * gainInfo;
                items.add(new InfoRow(TheApp.getStringById(R.string.FltGainBeta), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(bandwidth), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(bandwidth)))));
                items.add(new InfoRow(TheApp.getStringById(R.string.FltPeakFreq), UnitFormatter.formatHertz(FilterBase.qFromPeak(qInfo) * cutoffInfo)));
            }
            items.add(new InfoRow(TheApp.getStringById(R.string.FltOvershoot), UnitFormatter.formatPercent(FilterBase.peakFrequencyGain(qInfo))));
        }
        items.add(new InfoRow(TheApp.getStringById(R.string.FltGBW), UnitFormatter.formatHertz(FilterBase.scaledGain(gainInfo, cutoffInfo, qInfo))));
        return items;
    }

    private double sumResistance() {
        // The s¹ coefficient of the denominator; with R1 = R2 = R3 = 10 kΩ it is C2·30 kΩ.
        return this.c2 * (this.r2 + this.r3 + ((this.r2 * this.r3) / this.r1));
    }

    /**
     * Static layout in schematic coordinates. The labels U1, R1 to R3 and C1, C2 match the names
     * used by findNode, and G, F, Q and F3 match the info rows.
     */
    static ArrayList createLayoutItems() {
        ArrayList items = new ArrayList<>();
        items.add(new Component(300.0f, 100.0f, SchematicElement.OPAMP, "U1", 50.0f, -15.0f, 50.0f, -100.0f));
        items.add(new Component(75.0f, 150.0f, SchematicElement.RESISTOR, "R1", 0.0f, 20.0f, 0.0f, -35.0f));
        items.add(new Component(175.0f, 150.0f, SchematicElement.RESISTOR, "R2", -20.0f, 20.0f, 20.0f, 20.0f));
        items.add(new Component(175.0f, 75.0f, SchematicElement.RESISTOR, "R3", 0.0f, 20.0f, 0.0f, -35.0f));
        items.add(new Component(150.0f, 50.0f, SchematicElement.CAPACITOR_VERTICAL, "C1", -60.0f, -10.0f, -50.0f, -40.0f, 2));
        items.add(new Component(250.0f, 125.0f, SchematicElement.CAPACITOR_VERTICAL, "C2", 25.0f, -10.0f, 65.0f, -10.0f));
        items.add(new Component(150.0f, 0.0f, SchematicElement.GROUND));
        items.add(new Component(250.0f, 0.0f, SchematicElement.GROUND));
        items.add(new Polyline(new float[]{0.0f, 50.0f}, new float[]{150.0f, 150.0f}));
        items.add(new Polyline(new float[]{250.0f, 500.0f}, new float[]{150.0f, 150.0f}));
        items.add(new Polyline(new float[]{150.0f, 150.0f}, new float[]{75.0f, 150.0f}));
        items.add(new Polyline(new float[]{250.0f, 250.0f}, new float[]{25.0f, 0.0f}));
        items.add(new Polyline(new float[]{450.0f, 450.0f}, new float[]{50.0f, 150.0f}));
        items.add(new Junction(150.0f, 150.0f));
        items.add(new Junction(150.0f, 75.0f));
        items.add(new Junction(250.0f, 150.0f));
        items.add(new Junction(250.0f, 75.0f));
        items.add(new Junction(450.0f, 150.0f));
        items.add(new TextLabel("G", 100.0f, -75.0f));
        items.add(new TextLabel("F", 100.0f, -100.0f));
        items.add(new TextLabel("Q", 100.0f, -125.0f));
        items.add(new TextLabel("F3", 100.0f, -150.0f));
        return items;
    }

    LowpassTwoPoleMfbFilter(int stageIndex) {
        super(LowpassTopology.LowpassTwoPoleMultipleFeedback, stageIndex);
        this.gain = 0.0d;
        this.centerFrequency = 0.0d;
        this.qFactor = 0.0d;
        this.qPhaseFactor = 0.0d;
        // -1 marks components that no search has computed yet.
        this.r1Nominal = -1.0d;
        this.r2Nominal = -1.0d;
        this.r3Nominal = -1.0d;
        this.c1Nominal = -1.0d;
        this.c2Nominal = -1.0d;
        this.r1 = -1.0d;
        this.r2 = -1.0d;
        this.r3 = -1.0d;
        this.c1 = -1.0d;
        this.c2 = -1.0d;
        // Input ports with their default text and allowed range, for example Q from 0.5 to 50 with
        // default 0.7071.
        AbstractMap ports = getContext();
        ports.put("Gain", new Message(3, R.string.FltInGain, "1", 0.001d, 1000.0d));
        ports.put("GainDb", new Message(3, R.string.FltInGainDb, "0", -60.0d, 60.0d));
        ports.put("Freq", new Message(3, R.string.FltInCornerFreq, "1000", 1.0d, 1.0E9d));
        ports.put("Q", new Message(3, R.string.FltInQ, "0.7071", 0.5d, 50.0d));
    }

    @Override
    public final void calculate(DataMap design) throws AnalysisException {
        // Only Gain, Freq and Q are read here; the component fields stay as they are until a
        // search or solve runs.
        this.gain = design.getDouble("Gain");
        this.centerFrequency = design.getDouble("Freq");
        this.qFactor = design.getDouble("Q");
        this.qPhaseFactor = FreqScale.factor(this.qFactor);
    }

    @Override
    public final TuneOption[] getNodes() {
        ResistanceUnit[] units = ResistanceUnit.values();
        // Two options: gain, tuned through R1 and R2 with a deviation column, and Q with -3 dB
        // frequency, tuned through R3, whose rows analyze fills in.
        TuneOption[] options = {new TuneOption(R.string.TuneLblGain, TheApp.getStringById(R.string.TuneLblGain), TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatNumber(this.gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(this.gain))), "R1", UnitFormatter.formatResistance(this.r1), units, new String[]{"R1", "R2", TheApp.getStringById(R.string.TuneHdrDev)}), new TuneOption(R.string.TuneLblQF, TheApp.getStringById(R.string.TuneLblQF), TheApp.formatString(R.string.TuneTgtQF3db2, UnitFormatter.formatNumber(this.qFactor), UnitFormatter.formatHertz(this.centerFrequency)), "R3", UnitFormatter.formatResistance(this.r3), units, new String[]{"R3", TheApp.getStringById(R.string.TuneHdrQ), TheApp.getStringById(R.string.TuneHdrF3db)})};
        return options;
    }

    /**
     * Fixes R3 at the given value and re-derives both capacitors for the current R1 and R2.
     * Example with ω = 6283 rad/s, Q = 0.7071 and all resistors 10 kΩ: C2 ≈ 7.50 nF and C1 ≈ 33.8
     * nF, which give ω²·R2·R3·C1·C2 ≈ 1.
     */
    public final void applyQTarget(String primaryValue, double value, double[] stdR, double[] stdC, double[] primaryValues) {
        // The chosen R3 row: C1 and C2 follow from the formulas of analyze.
        double w = this.centerFrequency * 6.283185307179586d * this.qPhaseFactor;
        this.r3 = this.r3Nominal = value;
        this.c1Nominal = (this.qFactor * ((this.r1 * this.r2) + ((this.r1 + this.r2) * value))) / ((value * this.r1 * this.r2) * w);
        this.c2Nominal = 1.0d / ((this.qFactor * w) * ((value * this.r2 / this.r1) + value + this.r2));
        this.c1 = Solver.roundToSeries(this.c1Nominal, stdC);
        this.c2 = Solver.roundToSeries(this.c2Nominal, stdC);
    }

    @Override
    public final void solve(int field, String[] values, double[] stdR, double[] stdC, double[] extra) throws AnalysisException {
        // For the Q row, values[0] is the R3 text; a parse failure becomes an AnalysisException.
        if (field == R.string.TuneLblQF) {
            try {
                applyQTarget("R3", UnitFormatter.parseValue(values[0]), stdR, stdC, extra);
                return;
            } catch (NumberFormatException ex) {
                throw new AnalysisException(ex.getMessage());
            }
        }
        // Other field ids are ignored and leave the state unchanged.
        if (field != R.string.TuneLblGain) {
            return;
        }
        try {
            // R1 and R2 must be stored before optimizeComponents runs, because it reads them from
            // the fields; the nominals are set equal, so no rounding applies here.
            this.r1 = UnitFormatter.parseValue(values[0]);
            this.r1Nominal = this.r1;
            this.r2 = UnitFormatter.parseValue(values[1]);
            this.r2Nominal = this.r2;
            double w = this.centerFrequency * 6.283185307179586d * this.qPhaseFactor;
            double minR = Math.min(this.r1, this.r2);
            optimizeComponents(w, minR, stdR, stdC);
        } catch (NumberFormatException ex2) {
            throw new AnalysisException(ex2.getMessage());
        }
    }

    @Override
    public final void analyze(int field, double minR, double[] stdR, double[] stdC, double[] extra, final Network.Listener listener) {
        // Lists candidate R3 values upward from minR, each with the Q and -3 dB frequency that the
        // snapped capacitors would give; the fields are not changed.
        if (field == R.string.TuneLblQF) {
            double w = this.centerFrequency * 6.283185307179586d * this.qPhaseFactor;
            double ratio = this.r2 / this.r1;
            double z = this.r1 * this.r2;
            double y = this.r1 + this.r2;
            Solver.FreqIterator iter = Solver.iterate(minR, stdR);
            while (true) {
                double r = iter.current();
                double requiredC1 = (this.qFactor * (z + (y * r))) / ((r * z) * w);
                double requiredC2 = 1.0d / ((this.qFactor * w) * ((r * ratio) + r + this.r2));
                double testC1 = Solver.roundToSeries(requiredC1, stdC);
                double testC2 = Solver.roundToSeries(requiredC2, stdC);
                double w2 = 1.0d / (Math.sqrt(this.r2 * r * testC1 * testC2) * 6.283185307179586d);
                double q = Math.sqrt(this.r2 * r * testC1 * testC2) / ((((r * ratio) + this.r2) + r) * testC2);
                String[] messages = {UnitFormatter.formatResistance(r), UnitFormatter.formatNumber(q), UnitFormatter.formatHertz(w2 * FilterBase.halfPowerFactor(q))};
                listener.onResult(messages);
                // The loop continues only while the series has a next value and listener.isDone()
                // returns true.
                if (!iter.advance() || !listener.isDone()) {
                    return;
                }
            }
        } else if (field == R.string.TuneLblGain) {
            // The gain rows come from addRatioRows over R1 values from minR to ten times minR.
            addRatioRows(listener, this.gain, minR, minR * 10.0d, UnitFormatter::formatResistance, stdR);
        }
    }

    @Override
    public final void computeTable(double[] stdR, double[] stdC, double[] primaryValues) {
        // R1 runs over the decade from 1 kΩ with R2 = gain·R1; the R1 whose best R3 and snapped
        // capacitors come closest to the -3 dB frequency and Q is kept. At 1 kHz, gain 1 and Q
        // 0.7071 that is R1 = R2 = 4120, R3 = 147, C1 = 820 nF, C2 = 51 nF.
        double w = this.centerFrequency * 6.283185307179586d * this.qPhaseFactor;
        // Kept if no R1 gives an error below Double.MAX_VALUE.
        double bestR1 = 1000.0d;
        double bestError = Double.MAX_VALUE;
        Solver.FreqIterator iter = Solver.iterate(1000.0d, stdR);
        do {
            this.r1 = this.r1Nominal = iter.current();
            this.r2Nominal = this.gain * this.r1Nominal;
            this.r2 = Solver.roundToSeries(this.r2Nominal, stdR);
            double error = optimizeComponents(w, Math.min(this.r1, this.r2), stdR, stdC);
            // A strict < keeps the first R1 when two errors are equal.
            if (error < bestError) {
                bestError = error;
                bestR1 = this.r1;
            }
        } while (iter.advance());
        // The loop leaves the fields holding the last R1 tried, so the best R1 is restored and its
        // R3 search is run again.
        this.r1 = this.r1Nominal = bestR1;
        this.r2Nominal = this.gain * this.r1Nominal;
        this.r2 = Solver.roundToSeries(this.r2Nominal, stdR);
        optimizeComponents(w, Math.min(this.r1, this.r2), stdR, stdC);
        // Re-snaps all five components from their nominals.
        computeResponse(stdR, stdC, primaryValues);
    }

    @Override
    public final void computeResponse(double[] stdR, double[] stdC, double[] primaryValues) {
        // Rounds each nominal to the nearest value of its series; applyQTarget and solve rely on
        // this to produce shop values.
        this.c1 = Solver.roundToSeries(this.c1Nominal, stdC);
        this.c2 = Solver.roundToSeries(this.c2Nominal, stdC);
        this.r1 = Solver.roundToSeries(this.r1Nominal, stdR);
        this.r2 = Solver.roundToSeries(this.r2Nominal, stdR);
        this.r3 = Solver.roundToSeries(this.r3Nominal, stdR);
    }

    @Override
    public final double[] frequencyResponse(double[] frequencies) {
        // a1 and a2 of the denominator; numAlpha replaces a1 with (R3+R2)·C2.
        double denAlpha = sumResistance();
        double denBeta = rcProduct();
        double gTerm = this.r1;
        double numAlpha = (this.r3 + this.r2) * this.c2;
        int frequencyCount = frequencies.length;
        double[] out = new double[frequencyCount];
        for (int i = 0; i < frequencyCount; i++) {
            double w = frequencies[i] * 6.283185307179586d;
            // Real part 1 − a2·ω², shared by both complex pairs; ω is converted from Hz to rad/s.
            double real = 1.0d - ((denBeta * w) * w);
            Complex num = new Complex(real, denAlpha * w).divide(real, numAlpha * w);
            // Magnitude of the complex quotient, scaled by R1.
            out[i] = num.magnitude() * gTerm;
        }
        return out;
    }

    @Override
    public final double[] getMagnitude(int inputIndex, double[] frequencies) {
        // Magnitude curve from the two denominator coefficients alone, with no gain factor passed.
        return FilterBase.sinePhaseMagnitudes(frequencies, rcProduct(), sumResistance());
    }

    @Override
    public final Complex[] getTransfer(int inputIndex, double[] frequencies) {
        // −R2/R1 is passed as the DC gain, so the samples keep the sign inversion of the stage.
        return FilterBase.shiftedComplexSamples(frequencies, -getNaturalFrequency(), rcProduct(), sumResistance());
    }

    @Override
    public final ScalableValue[] getNoise(int inputIndex, double reducedFrequency, double normalizedFrequency, int sampleCount) {
        // Same coefficients and signed gain as getTransfer, sampled with the requested count.
        return FilterBase.criticalHighStepSamples(reducedFrequency, normalizedFrequency, sampleCount, -getNaturalFrequency(), rcProduct(), sumResistance());
    }
}
