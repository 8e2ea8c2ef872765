/*
 * Designs a fully differential two-pole multiple-feedback highpass filter. calculate stores the
 * gain, corner-frequency and Q targets; computeTable then searches capacitor and resistor values;
 * the display, tuning and response methods read the results. Each part has a nominal field,
 * written by the design routines, and a rounded field, which computeResponse snaps to the supplied
 * series, and the response formulas read only the rounded fields. computeTable steps C2, sets C1
 * from the gain and calls designFromCapacitors, which derives resistor estimates and lets
 * searchBestValues step C3. calculate has to run first, because omega0 and the Q terms divide by
 * fields that start at zero.
 */
package filter;

import calc2.AnalysisException;
import calc2.CapacitanceUnit;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Network;
import calc2.Solver;
import calc2.TuneOption;
import calc2.UnitFormatter;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import numeric.Complex;

import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

final class HighpassTwoPoleMfbFilter extends FilterBase implements Network, Serializable {
    /**
     * Target −3 dB frequency in Hz. searchBestValues compares each candidate's f0 divided by
     * halfPowerFactor(Q) against it.
     */
    private double cornerFrequency = 0.0;
    /**
     * Divisor in every omega0 = 2π·cornerFrequency/sampleRate; calculate sets it from
     * FreqScale.factor applied to the Q target.
     */
    private double sampleRate = 0.0;
    private double qTarget = 0.0;
    private double gainTarget = 0.0;
    /**
     * Unrounded design values, written by designFromCapacitors, searchBestValues,
     * setTunedComponent and computeTable, and shown beside the rounded values in findNode and
     * getPrimaryItems.
     */
    private double c1Nominal = -1.0;
    private double c2Nominal = -1.0;
    private double c3Nominal = -1.0;
    private double r1Nominal = -1.0;
    private double r2Nominal = -1.0;
    /**
     * Values the formulas use. computeResponse derives them from the nominals, searchBestValues
     * also writes r1, r2 and c3 directly, and denomConst, dampingCoeff and frequencyResponse read
     * only these.
     */
    private double c1 = -1.0;
    private double c2 = -1.0;
    private double c3 = -1.0;
    private double r1 = -1.0;
    private double r2 = -1.0;

    /**
     * Each differential half is drawn mirrored about y = 0. C1, C2, C3 and R2 therefore appear
     * twice under one name and resolve to a single value in findNode, while R1 is placed once. The
     * G, F, Q and F3 labels match the rows added by getPrimaryItems.
     */
    static ArrayList createLayout() {
        ArrayList layoutElements = new ArrayList<>();
        layoutElements.add(new Component(300, 50, SchematicElement.DIFF_AMP, "U1", 40, -15, 40, -105));
        layoutElements.add(new Component(75, 150, SchematicElement.CAPACITOR, "C1", 0, 25, 12, -40, 2));
        layoutElements.add(new Component(75, -150, SchematicElement.CAPACITOR, "C1", 0, 25, 12, -40, 2));
        layoutElements.add(new Component(175, 150, SchematicElement.CAPACITOR, "C2", -20, 25, 20, 25));
        layoutElements.add(new Component(175, -150, SchematicElement.CAPACITOR, "C2", -20, -40, 20, -40));
        layoutElements.add(new Component(175, 50, SchematicElement.CAPACITOR, "C3", -65, 20, -35, 0, 1));
        layoutElements.add(new Component(175, -50, SchematicElement.CAPACITOR, "C3", -65, -20, -35, -40, 1));
        layoutElements.add(new Component(150, 25, SchematicElement.RESISTOR_VERTICAL, "R1", 20, -20, 20, -40));
        layoutElements.add(new Component(250, 125, SchematicElement.RESISTOR_VERTICAL, "R2", 20, -20, 20, -40));
        layoutElements.add(new Component(250, -75, SchematicElement.RESISTOR_VERTICAL, "R2", 20, -20, 20, -40));
        // Wires come in mirrored pairs as well, each y matched by −y.
        layoutElements.add(new Polyline(new float[]{0, 50}, new float[]{150, 150}));
        layoutElements.add(new Polyline(new float[]{0, 50}, new float[]{-150, -150}));
        layoutElements.add(new Polyline(new float[]{125, 150, 150}, new float[]{150, 150, 50}));
        layoutElements.add(new Polyline(new float[]{125, 150, 150}, new float[]{-150, -150, -50}));
        layoutElements.add(new Polyline(new float[]{225, 250, 250}, new float[]{50, 50, 25}));
        layoutElements.add(new Polyline(new float[]{225, 250, 250}, new float[]{-50, -50, -25}));
        layoutElements.add(new Polyline(new float[]{225, 450}, new float[]{150, 150}));
        layoutElements.add(new Polyline(new float[]{225, 450}, new float[]{-150, -150}));
        layoutElements.add(new Polyline(new float[]{400, 400}, new float[]{25, 150}));
        layoutElements.add(new Polyline(new float[]{400, 400}, new float[]{-25, -150}));
        // Junction dots mark where wires meet, mirrored like the parts.
        layoutElements.add(new Junction(150, 150));
        layoutElements.add(new Junction(150, -150));
        layoutElements.add(new Junction(150, 50));
        layoutElements.add(new Junction(150, -50));
        layoutElements.add(new Junction(250, 150));
        layoutElements.add(new Junction(250, -150));
        layoutElements.add(new Junction(250, 50));
        layoutElements.add(new Junction(250, -50));
        layoutElements.add(new Junction(400, 150));
        layoutElements.add(new Junction(400, -150));
        layoutElements.add(new TextLabel("G", 100, -225));
        layoutElements.add(new TextLabel("F", 100, -250));
        layoutElements.add(new TextLabel("Q", 100, -275));
        layoutElements.add(new TextLabel("F3", 100, -300));
        return layoutElements;
    }

    /**
     * Registers the four inputs with their defaults and allowed ranges, such as Q from 0.5 to 50
     * with default 0.7071. calculate later reads Gain, Freq and Q from the filled DataMap.
     */
    HighpassTwoPoleMfbFilter(int index) {
        super(FilterTopology.HighpassTwoPoleMultipleFeedbackFullyDiff, index);
        AbstractMap params = getContext();
        params.put("Gain", new Message(3, R.string.FltInGain, "1", 0.001, 1000));
        params.put("GainDb", new Message(3, R.string.FltInGainDb, "0", -60.0, 60.0));
        params.put("Freq", new Message(3, R.string.FltInCornerFreq, "1000", 1.0, 1000000000.0));
        params.put("Q", new Message(3, R.string.FltInQ, "0.7071", 0.5, 50));
    }

    @Override
    public final void computeResponse(double[] rValues, double[] cValues, double[] tolValues) {
        // Snaps every nominal to its series. Callers write the nominals first, so this call comes
        // last in computeTable and setTunedComponent.
        this.c1 = Solver.roundToSeries(this.c1Nominal, cValues);
        this.c2 = Solver.roundToSeries(this.c2Nominal, cValues);
        this.c3 = Solver.roundToSeries(this.c3Nominal, cValues);
        this.r1 = Solver.roundToSeries(this.r1Nominal, rValues);
        this.r2 = Solver.roundToSeries(this.r2Nominal, rValues);
    }

    @Override
    public final void computeTable(double[] rValues, double[] cValues, double[] tolValues) {
        // C2 steps through one decade of the capacitor series with C1 = gain·C2; the set with the
        // smallest error in -3 dB frequency, Q and gain is kept. The nominals are written before
        // computeResponse because it reads them.
        double[] best = null;
        double bestError = Double.MAX_VALUE;
        Solver.FreqIterator steps = Solver.iterate(CircuitComponent.defaultStep(this.cornerFrequency), cValues);
        do {
            double c2Value = steps.next();
            // C1 is the series value roundToSeries gives for gain·C2: gain 2 and C2 = 10 nF ask
            // for 20 nF. The added term |C1/C2/gain − 1| charges the rounding and is 0 when 20 nF
            // is in the series.
            double c1Value = Solver.roundToSeries(this.gainTarget * c2Value, cValues);
            double error = designFromCapacitors(c2Value, c1Value, rValues, cValues) + Math.abs(c1Value / c2Value / this.gainTarget - 1.0);
            // Strictly smaller, so among equal errors the earliest C2 stays. designFromCapacitors
            // has just overwritten the nominals, so they are copied before the next step changes
            // them.
            if (error < bestError) {
                bestError = error;
                best = new double[]{this.c1Nominal, this.c2Nominal, this.c3Nominal, this.r1Nominal, this.r2Nominal};
            }
        } while (steps.hasNext());
        // Restores the best set, since the fields now hold the last step's values.
        this.c1Nominal = best[0];
        this.c2Nominal = best[1];
        this.c3Nominal = best[2];
        this.r1Nominal = best[3];
        this.r2Nominal = best[4];
        computeResponse(rValues, cValues, tolValues);
    }

    public final void setTunedComponent(String tunedName, double parsedValue, double[] rValues, double[] cValues, double[] tolValues) {
        // The named part (C3, from the TuneLblQF option) takes the chosen value; R1 and R2 follow
        // from it with the formulas of the TuneLblQF rows in analyze, then snap to the series.
        double omega0 = this.cornerFrequency * 6.283185307179586 / this.sampleRate;
        double r2a = 1.0 / (this.qTarget * omega0);
        double K3 = 1.0 / (this.c2Nominal * omega0);
        // K2 reduces to c2Nominal/(2·qTarget) and K5 to K3/(gain+1), the same estimates that
        // designFromCapacitors passes on.
        double K2 = r2a / (K3 * 2.0);
        double K5 = (r2a / K2 - K3) / (this.gainTarget + 1.0);
        double K7 = 1.0 / (omega0 * omega0) / (K2 * 2.0 * K3 * K5);
        // rbd and r2b use the rounded c1 and c2, so a design must have run before tuning.
        double rbd = (this.c1 / this.c2 + 1.0) * K5;
        double r2b = 1.0 / (this.c2 * omega0);
        double ratio = 1.0 / (K5 * omega0) / parsedValue;
        // K5a is 1 when parsedValue equals 1/(K5·ω0), where the estimates need no scaling; any
        // other C3 scales R2 by K5a and R1 by ratio/K5a.
        double K5a = (ratio * rbd + r2b) / (rbd + r2b);
        this.c3Nominal = parsedValue;
        this.r2Nominal = 1.0 / (omega0 * K2 / K5a);
        this.r1Nominal = 1.0 / (omega0 * K7 * K5a / ratio);
        computeResponse(rValues, cValues, tolValues);
    }

    // Steps C3 up through the capacitor series and keeps the rounded resistor pair
    // whose corner frequency and Q come closest to the targets.
    private double searchBestValues(double r1Estimate, double r2Estimate, double rScale, double[] rValues, double[] cValues) {
        double omega0 = this.cornerFrequency * 6.283185307179586 / this.sampleRate;
        double c1 = this.c1;
        double c2 = this.c2;
        double rbd = (c1 / c2 + 1.0) * rScale;
        double r2b = 1.0 / (c2 * omega0);
        double K3 = rbd + r2b;
        double K2 = 1.0 / (omega0 * rScale);
        // The C3 sweep starts at 0.8·K2 and ends at the first series value of at least 20·K2. K2
        // is the C3 at which ratio and K5 both equal 1.
        double K4 = 20.0 * K2;
        Solver.FreqIterator iterator = Solver.iterate(K2 * 0.8, cValues);
        double error = Double.MAX_VALUE;
        while (true) {
            double c3iterDbl = iterator.next();
            double ratio = K2 / c3iterDbl;
            // C3 = 2·K2 gives ratio 0.5 and K5 = (0.5·rbd + r2b)/(rbd + r2b), which lies between
            // 0.5 and 1.
            double K5 = (ratio * rbd + r2b) / K3;
            double r2Value = 1.0 / (omega0 * r2Estimate / K5);
            double r1Value = 1.0 / (omega0 * r1Estimate * K5 / ratio);
            double r2Test = Solver.roundToSeries(r2Value, rValues);
            double r1Test = Solver.roundToSeries(r1Value, rValues);
            // testF0 and testQ are the getQFactor and qFactor formulas, evaluated with the rounded
            // resistors and the candidate C3.
            double testF0 = 1.0 / (Math.sqrt(0.5 * r1Test * r2Test * this.c2 * c3iterDbl) * 6.283185307179586);
            double testQ = Math.sqrt(2.0 * r2Test / r1Test) / (this.c1 / Math.sqrt(this.c2 * c3iterDbl) + Math.sqrt(c3iterDbl / this.c2) + Math.sqrt(this.c2 / c3iterDbl));
            // The error is the relative miss of the −3 dB frequency against cornerFrequency plus
            // the relative miss of Q; misses of 2 % and 1 % give 0.03.
            double testDevError = Math.abs(testF0 / (this.cornerFrequency * FilterBase.halfPowerFactor(testQ)) - 1.0) + Math.abs(testQ / this.qTarget - 1.0);
            // <= lets a later C3 with an equal error replace the kept one. The fields written here
            // are the method's result.
            if (testDevError <= error) {
                this.r1Nominal = r1Value;
                this.r2Nominal = r2Value;
                this.r1 = r1Test;
                this.r2 = r2Test;
                this.c3Nominal = c3iterDbl;
                this.c3 = c3iterDbl;
            } else {
                // A worse candidate carries the best error forward, so the return value is the
                // lowest error seen.
                testDevError = error;
            }
            // Stopping depends only on C3 reaching K4, and that last candidate has already been
            // scored.
            if (!(c3iterDbl < K4)) {
                return testDevError;
            }
            error = testDevError;
        }
    }

    @Override
    public final void analyze(int id, double fixedOperand, double[] rValues, double[] cValues, double[] tolValues, Network.Listener listener) {
        // Fills the listener with rows for the two options from getNodes. The gain option hands
        // off to addRatioRows over one decade from fixedOperand; any other id adds nothing.
        if (id != R.string.TuneLblGain) {
            if (id == R.string.TuneLblQF) {
                // Same estimates as setTunedComponent. Each listed C3 becomes a rounded R1 and R2,
                // and from them the resulting Q and −3 dB frequency.
                double omega0 = this.cornerFrequency * 6.283185307179586 / this.sampleRate;
                double r2a = 1.0 / (this.qTarget * omega0);
                double K3 = 1.0 / (this.c2Nominal * omega0);
                double K2 = r2a / (K3 * 2.0);
                double K5 = (r2a / K2 - K3) / (this.gainTarget + 1.0);
                double K7 = 1.0 / (omega0 * omega0) / (K2 * 2.0 * K3 * K5);
                double c1 = this.c1;
                double c2 = this.c2;
                double rbd = (c1 / c2 + 1.0) * K5;
                double r2b = 1.0 / (c2 * omega0);
                double K3d = rbd + r2b;
                double K3da = 1.0 / (K5 * omega0);
                Solver.FreqIterator iterator = Solver.iterate(fixedOperand, cValues);
                do {
                    double iter = iterator.next();
                    double ratio = K3da / iter;
                    double K5a = (ratio * rbd + r2b) / K3d;
                    double r2Test = Solver.roundToSeries(1.0 / (omega0 * K2 / K5a), rValues);
                    double r1Test = Solver.roundToSeries(1.0 / (omega0 * K7 * K5a / ratio), rValues);
                    double testF0 = 1.0 / (Math.sqrt(0.5 * r1Test * r2Test * this.c2 * iter) * 6.283185307179586);
                    double testQ = Math.sqrt(r2Test * 2.0 / r1Test) / (this.c1 / Math.sqrt(this.c2 * iter) + Math.sqrt(iter / this.c2) + Math.sqrt(this.c2 / iter));
                    // The three strings follow the TuneLblQF columns from getNodes: C3, Q, and f0
                    // divided by halfPowerFactor(Q).
                    listener.onResult(new String[]{UnitFormatter.formatFarads(iter), UnitFormatter.formatNumber(testQ), UnitFormatter.formatHertz(testF0 / FilterBase.halfPowerFactor(testQ))});
                } while (iterator.hasNext() && listener.isDone());
                return;
            }
        } else {
            // These rows fill the columns C2, C1 and deviation from getNodes; gainTarget is the
            // ratio sought.
            CircuitComponent.addRatioRows(listener, this.gainTarget, fixedOperand, 10.0 * fixedOperand, UnitFormatter::formatFarads, cValues);
        }
    }

    @Override
    public final void solve(int id, String[] userVal, double[] rValues, double[] cValues, double[] tolValues) throws AnalysisException {
        // Applies the row the user picked. The gain option reads C2 from userVal[0] and C1 from
        // userVal[1] and discards the returned error; the QF option fixes C3. Parse failures
        // surface as AnalysisException carrying the parser's message.
        if (id != R.string.TuneLblGain) {
            if (id == R.string.TuneLblQF) {
                try {
                    setTunedComponent("C3", UnitFormatter.parseValue(userVal[0]), rValues, cValues, tolValues);
                } catch (NumberFormatException e) {
                    throw new AnalysisException(e.getMessage());
                }
            }
        } else {
            try {
                // No computeResponse follows, so C1 and C2 keep the parsed values exactly, while
                // searchBestValues sets the rounded R1, R2 and C3 itself.
                designFromCapacitors(UnitFormatter.parseValue(userVal[0]), UnitFormatter.parseValue(userVal[1]), rValues, cValues);
            } catch (NumberFormatException e2) {
                throw new AnalysisException(e2.getMessage());
            }
        }
    }

    // Takes C2 and C1 as given, searches C3, R1 and R2 and returns the error of searchBestValues.
    private double designFromCapacitors(double c2Value, double c1Value, double[] rValues, double[] cValues) {
        // Rounded and nominal C1 and C2 are set alike, because searchBestValues reads the rounded
        // fields.
        this.c2Nominal = c2Value;
        this.c2 = this.c2Nominal;
        this.c1Nominal = c1Value;
        this.c1 = this.c1Nominal;
        double omega0 = this.cornerFrequency * 6.283185307179586 / this.sampleRate;
        // With r1a = 1/(Q·ω0) and K1 = 1/(ω0·C2), K2 reduces to C2/(2·Q); Q = 0.7071 gives K2 ≈
        // 0.7071·C2.
        double r1a = 1.0 / (this.qTarget * omega0);
        double K1 = 1.0 / (omega0 * this.c2Nominal);
        double K2 = r1a / (K1 * 2.0);
        // The gain input is positive, so this denominator is never zero.
        double K4 = (r1a / K2 - K1) / (this.gainTarget + 1.0);
        // K4 equals K1/(gain+1), because r1a/K2 is 2·K1, so gain 1 halves K1. K5 and K2 become the
        // R1 and R2 estimates and K4 the scale for searchBestValues.
        double K5 = 1.0 / (omega0 * omega0) / (2.0 * K2 * K1 * K4);
        return searchBestValues(K5, K2, K4, rValues, cValues);
    }

    @Override
    public final double[] frequencyResponse(double[] values) {
        // For each frequency in Hz, builds 1 − denomConst·ω² + j·dampingCoeff·ω at ω = 2πf. It
        // divides that by (k1·ω², ω − k2·ω³) and returns the magnitude over C1/2.
        double damping = dampingCoeff();
        double denom = denomConst();
        double r1 = this.r1;
        double c2 = this.c2;
        double c3 = this.c3;
        // k2 equals denomConst(); k1 is the damping term without C1, negated.
        double k1 = -(r1 * 0.5 * (c2 + c3));
        double k2 = r1 * 0.5 * this.r2 * c3 * c2;
        double halfC1 = this.c1 * 0.5;
        int length = values.length;
        double[] result = new double[length];
        for (int i = 0; i < length; i++) {
            double omega = values[i] * 6.283185307179586;
            double omegaSq = omega * omega;
            result[i] = new Complex(1.0 - denom * omegaSq, damping * omega).divide(k1 * omegaSq, omega - omegaSq * k2 * omega).magnitude() / halfC1;
        }
        return result;
    }

    @Override
    public final Complex[] getTransfer(int id, double[] values) {
        // Passes the negated C1/C2 ratio together with both denominator coefficients.
        double K1 = -getNaturalFrequency();
        double K2 = dampingCoeff();
        return FilterBase.delayComplexSamples(values, K1, denomConst(), K2);
    }

    @Override
    public final double[] getMagnitude(int id, double[] values) {
        // Only the denominator coefficients are passed, so the result does not depend on C1.
        return FilterBase.sinePhaseMagnitudes(values, denomConst(), dampingCoeff());
    }

    @Override
    public final ScalableValue[] getNoise(int id, double Kn, double Vn, int pts) {
        // Same triple as getTransfer: negated C1/C2, denomConst and dampingCoeff.
        double K1 = -getNaturalFrequency();
        double K2 = dampingCoeff();
        return FilterBase.criticalStepSamples(Kn, Vn, pts, K1, denomConst(), K2);
    }

    private double qFactor() {
        // R1 = R2 = 10 kΩ and all capacitors at 10 nF give sqrt(5e-9)/1.5e-4 ≈ 0.471, the value
        // searchBestValues computes as testQ.
        return Math.sqrt(denomConst()) / dampingCoeff();
    }

    /**
     * Together with dampingCoeff this forms the denominator 1 + s·dampingCoeff() +
     * s²·denomConst(), as frequencyResponse evaluates it. qFactor takes Q =
     * sqrt(denomConst())/dampingCoeff() from the same pair.
     */
    private double denomConst() {
        return this.r1 * 0.5 * this.r2 * this.c2 * this.c3;
    }

    /**
     * With all capacitors at 10 nF and R1 = 10 kΩ this is 1.5e-4 s.
     */
    private double dampingCoeff() {
        return this.r1 * 0.5 * (this.c1 + this.c2 + this.c3);
    }

    private double gainBandwidth() {
        // Minimum amplifier gain-bandwidth for the U1 row, from the gain ratio, f0 and Q;
        // getPrimaryItems repeats the call inline.
        return FilterBase.scaledGain(getNaturalFrequency(), getQFactor(), qFactor());
    }

    @Override
    final double getQFactor() {
        // Returns the natural frequency in Hz, 1/(2π·sqrt(denomConst)), which the display methods
        // label as cutoff frequency; denomConst = 5e-9 gives about 2251 Hz.
        return 1.0 / (Math.sqrt(denomConst()) * 6.283185307179586);
    }

    @Override
    final double getNaturalFrequency() {
        // Returns the passband gain C1/C2; getSecondaryItems shows it as gain, and the transfer
        // and noise methods use it negated.
        return this.c1 / this.c2;
    }

    @Override
    public final float[][] getCurve() {
        // Fixed unit values that do not depend on the design.
        float[] curveF0 = {1.0f};
        float[] curveQ = {1.0f};
        return new float[][]{new float[]{1.0f, 1.0f}, curveF0, curveQ};
    }

    @Override
    public final void calculate(DataMap dataMap) throws AnalysisException {
        // Stores the targets that every design routine reads.
        this.gainTarget = dataMap.getDouble("Gain");
        this.cornerFrequency = dataMap.getDouble("Freq");
        this.qTarget = dataMap.getDouble("Q");
        this.sampleRate = FreqScale.factor(this.qTarget);
    }

    @Override
    public final ArrayList getDisplayItems(boolean isSVGOutput) {
        return createLayout();
    }

    @Override
    public final ComponentValue findNode(String refName, boolean isSVGOutput) {
        // The integer 4 is used for capacitors, 1 for resistors and 47 for the amplifier, as in
        // getPrimaryItems. Each doubled schematic name resolves to one pair of fields; other
        // names, including the G, F, Q and F3 labels, give null.
        switch (refName) {
            case "C1":
                return new ComponentValue(this, refName, 4, this.c1Nominal, this.c1);
            case "C2":
                return new ComponentValue(this, refName, 4, this.c2Nominal, this.c2);
            case "C3":
                return new ComponentValue(this, refName, 4, this.c3Nominal, this.c3);
            case "R1":
                return new ComponentValue(this, refName, 1, this.r1Nominal, this.r1);
            case "R2":
                return new ComponentValue(this, refName, 1, this.r2Nominal, this.r2);
            case "U1":
                return new ComponentValue(this, refName, 47, TheApp.getStringById(R.string.LblFDA)).addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
            default:
                return null;
        }
    }

    @Override
    public final TuneOption[] getNodes() {
        // Two options, each prefilled with the current rounded value: one fixes C2 with columns
        // C2, C1 and deviation, the other fixes C3 with columns C3, Q and F3. The columns match
        // the rows analyze produces for the same id.
        CapacitanceUnit[] cRange = CapacitanceUnit.values();
        String gainPrompt = TheApp.getStringById(R.string.TuneLblGain);
        String gainHint = TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatNumber(this.gainTarget), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(this.gainTarget)));
        String[] gainOpts = {"C2", "C1", TheApp.getStringById(R.string.TuneHdrDev)};
        TuneOption opt1 = new TuneOption(R.string.TuneLblGain, gainPrompt, gainHint, "C2", UnitFormatter.formatFarads(this.c2), cRange, gainOpts);
        String qPrompt = TheApp.getStringById(R.string.TuneLblQF);
        String qHint = TheApp.formatString(R.string.TuneTgtQF3db2, UnitFormatter.formatNumber(this.qTarget), UnitFormatter.formatHertz(this.cornerFrequency));
        String[] qOpts = {"C3", TheApp.getStringById(R.string.TuneHdrQ), TheApp.getStringById(R.string.TuneHdrF3db)};
        TuneOption opt2 = new TuneOption(R.string.TuneLblQF, qPrompt, qHint, "C3", UnitFormatter.formatFarads(this.c3), cRange, qOpts);
        return new TuneOption[]{opt1, opt2};
    }

    @Override
    public final ArrayList getPrimaryItems(boolean isSVGOutput) {
        ArrayList<ComponentValue> valuesList = new ArrayList<>();
        valuesList.add(new ComponentValue(this, "C1", 4, this.c1Nominal, this.c1));
        valuesList.add(new ComponentValue(this, "C2", 4, this.c2Nominal, this.c2));
        valuesList.add(new ComponentValue(this, "C3", 4, this.c3Nominal, this.c3));
        valuesList.add(new ComponentValue(this, "R1", 1, this.r1Nominal, this.r1));
        valuesList.add(new ComponentValue(this, "R2", 1, this.r2Nominal, this.r2));
        // Same three quantities as getSecondaryItems: C1/C2 as gain, getQFactor's frequency as F
        // and qFactor as Q; F3 is derived from the frequency and Q together.
        double nomF = getNaturalFrequency();
        double nomQBase = getQFactor();
        double nomQ = qFactor();
        valuesList.add(new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblFDA)).addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(FilterBase.scaledGain(nomF, nomQBase, nomQ))));
        valuesList.add(new ComponentValue(this, "G", -49, formatGainInfo(nomF)));
        valuesList.add(new ComponentValue(this, "F", -49, formatCutoffFreq(nomQBase)));
        valuesList.add(new ComponentValue(this, "Q", -49, formatQ(nomQ)));
        valuesList.add(new ComponentValue(this, "F3", -49, formatLowerFreq3dB(nomQBase, nomQ)));
        return valuesList;
    }

    @Override
    public final ArrayList getSecondaryItems(boolean z) {
        ArrayList<InfoRow> list = new ArrayList<>();
        double natFreq = getNaturalFrequency();
        double qVal = getQFactor();
        double qVal2 = qFactor();
        list.add(new InfoRow(TheApp.getStringById(R.string.SchGain), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(natFreq), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(natFreq)))));
        list.add(new InfoRow(TheApp.getStringById(R.string.FltCutoffFreq), UnitFormatter.formatHertz(qVal)));
        // The −3 dB frequency is f0 divided by halfPowerFactor(Q), the relation that
        // searchBestValues matches to cornerFrequency.
        list.add(new InfoRow(TheApp.getStringById(R.string.FltFreq3dB), UnitFormatter.formatHertz(qVal / FilterBase.halfPowerFactor(qVal2))));
        list.add(new InfoRow(TheApp.getStringById(R.string.FltQ), UnitFormatter.formatNumber(qVal2)));
        // The beta, gain-times-beta and peak frequency rows appear only when Q exceeds
        // FilterBase.INV_SQRT2.
        if (qVal2 > FilterBase.INV_SQRT2) {
            double damp = FilterBase.dampingToQ(qVal2);
            list.add(new InfoRow(TheApp.getStringById(R.string.FltBeta), TheApp.formatString(R.string.SchVal2, UnitFormatter.formatNumber(damp), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(damp)))));
            // Beta times the gain C1/C2; the peak-frequency row then divides f0 by
            // FilterBase.qFromPeak(Q).
            double betaGain = damp * natFreq;
            list.add(new InfoRow(TheApp.getStringById(R.string.FltGainBeta), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(betaGain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(betaGain)))));
            list.add(new InfoRow(TheApp.getStringById(R.string.FltPeakFreq), UnitFormatter.formatHertz(qVal / FilterBase.qFromPeak(qVal2))));
        }
        list.add(new InfoRow(TheApp.getStringById(R.string.FltGBW), UnitFormatter.formatHertz(FilterBase.scaledGain(natFreq, qVal, qVal2))));
        return list;
    }
}
