/*
 * Sizes a third-order op-amp lowpass as a real pole formed by R1, R2 and C1, followed by a complex
 * pole pair set by R3, R4, C2 and C3, with an optional load. calculate turns the user inputs into
 * cutoffF1, filterQ, cornerScale and the load, and computeTable then picks R1 from a series and
 * fits R4, C2 and C3 through searchBestError. computeResponse rounds every nominal value to its
 * series. The display, curve and noise methods read only the component fields, so they give
 * meaningful results once those steps have run. The tuning path works the same way: getNodes
 * offers two actions, analyze lists candidate rows, and solve or tuneComponent writes the chosen
 * values back into the same fields.
 */
package filter;

import calc2.AnalysisException;
import calc2.CircuitComponent;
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
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

import static java.lang.Math.abs;
import static java.lang.Math.sqrt;

/*
    3rd-order filter
 */
final class ThreePoleLowpassFilter extends FilterBase implements Network, Serializable {
    private double gain = 0;
    /**
     * Frequency in Hz of the real pole: cornerFreq times the first-section scale from FreqScale.
     */
    private double cutoffF1 = 0;
    private double cornerFreq = 0;
    /**
     * Scale that calculate takes from the second FreqScale section; cornerFreq times this is the
     * pole pair's target frequency.
     */
    private double cornerScale = 0;
    private double filterQ = 0;
    /**
     * Holds the optional "Z" input, or -1 when it is empty; every use tests for a value above zero
     * before adding the R3·R4/Z term.
     */
    private double openLoopGain = -1;
    // calculated values
    private double r1Nominal = -1;
    private double r1 = -1;
    private double r2 = -1;
    private double r2Nominal = -1;
    private double r3Nominal = -1;
    private double r3 = -1;
    private double r4Nominal = -1;
    private double r4 = -1;
    private double c1Nominal = -1;
    private double c1 = -1;
    private double c2Nominal = -1;
    private double c2 = -1;
    private double c3Nominal = -1;
    private double c3 = -1;

    /**
     * Registers the inputs under the keys that calculate reads, each with a string resource,
     * default text and the numbers passed to Message; "Z" defaults to empty text, which makes the
     * load optional.
     */
    ThreePoleLowpassFilter(int methodId) {
        super(LowpassTopology.LowpassThreePoleInTheLoop, methodId);
        final AbstractMap params = getContext();
        params.put("Gain", new Message(3, R.string.FltInGain,
                "1", 1e-3, 1e3));
        params.put("GainDb", new Message(3, R.string.FltInGainDb,
                "0", -60, 60));
        params.put("Freq", new Message(3, R.string.FltInCornerFreq,
                "1000", 1, 1e9));
        params.put("T", new Message(5, R.string.ImpMatchInType,
                ApproximationType.Butterworth, ApproximationType.values()));
        params.put("RdB", new Message(3, R.string.FltInRipple,
                "1", 1e-3, 3));
        params.put("Z", new Message(3, R.string.FltInLoad,
                "", 1, 1e6));
    }

    /**
     * With C2 = 1/(Q·ω·R4_loss) and C3 = 1/(ω²·R3·R4·C2), the pair hits Q and ω exactly, so any
     * error comes only from series rounding. Example: ω = 2π·1000, Q = 1, R3 = 2360, R4 = 236 and
     * no load give C2 ≈ 61.3 nF and C3 ≈ 742 nF. r3 must be set first. The best set is written
     * into the c2, c3 and r4 fields as a side effect.
     */
    private double searchBestError(double omega, double[] frequencies, double[] ratios) {
        final double minQ = 1/(filterQ*omega);
        final double invOmegaSq = 1/(omega*omega);
        final double minR4=r3/200;
        // Steps R4 down from R3/10 to R3/200, derives C2 and C3 for each step and keeps
        // the set with the smallest combined frequency and Q error.
        double ess=Double.MAX_VALUE;
        // The iterator walks the series passed in as frequencies, and each previous() call gives
        // the next lower value; the loop stops after testing a value at or below R3/200.
        Solver.FreqIterator iR4 = Solver.iterate(r3 / 10, frequencies);
        double R4;
        do {
            R4 = iR4.previous();
            double R4_loss=R4+r3;
            if(openLoopGain>0) {
                R4_loss+=r3*R4/openLoopGain;
            }
            final double minC2=minQ/R4_loss;
            final double q=invOmegaSq/(r3*R4*minC2);
            final double C2 = Solver.roundToSeries(minC2, ratios);
            final double C3 = Solver.roundToSeries(q, ratios);
            final double root = sqrt(r3 * R4 * C3 * C2);
            final double actQ = root / (R4_loss * C2);
            // Both errors are relative and dimensionless, so they are summed with equal weight.
            // The pair's natural frequency is compared with omega, the pair of the whole filter.
            final double worstNf1 = abs(1 / (root * omega) - 1);
            final double worstQ = abs(actQ / filterQ-1);
            final double worstError = worstNf1 + worstQ;
            // Using <= means a tie replaces the earlier result with the lower R4 just tested.
            if (worstError <= ess) {
                ess = worstError;
                c2Nominal = minC2;
                c3Nominal = q;
                c2 = C2;
                c3 = C3;
                r4Nominal = R4;
                // R4 already comes from the series, so the nominal and rounded values are the
                // same.
                r4 = R4;
            }
        } while (R4 > minR4);
        return ess;
    }



    /**
     * Builds a new schematic list on each call. The part names and text labels G, F, Q and F3 are
     * the labels for which findNode and getPrimaryItems supply values.
     */
    static ArrayList buildLayout() {
        final ArrayList res = new ArrayList();
        res.add(new Component(300, 125, SchematicElement.OPAMP, "U1", 50, -100, 50, -120));
        res.add(new Component(75, 150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
        res.add(new Component(175, 150, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
        res.add(new Component(475, 150, SchematicElement.RESISTOR, "R3", -20, 20, 20, 20));
        res.add(new Component(475, 75, SchematicElement.RESISTOR, "R4", 0, 40, 0, 20));
        // Load resistor
        res.add(new Component(600, 75, SchematicElement.RESISTOR_VERTICAL, "RL", 20, -20, 20, -40));
        res.add(new Component(150, 50, SchematicElement.CAPACITOR_VERTICAL, "C1", -60, -10, -30, -40, 1));
        res.add(new Component(450, 125, SchematicElement.CAPACITOR_VERTICAL, "C2", -60, 0, -30, -20, 1));
        res.add(new Component(550, 50, SchematicElement.CAPACITOR_VERTICAL, "C3", -60, -20, -50, -40, 2));
        // Grounds
        res.add(new Component(150, 0, SchematicElement.GROUND));
        res.add(new Component(250, 0, SchematicElement.GROUND));
        res.add(new Component(550, 0, SchematicElement.GROUND));
        res.add(new Component(600, 0, SchematicElement.GROUND));
        // wires
        res.add(new Polyline(new float[]{0, 50}, new float[]{150, 150}));
        res.add(new Polyline(new float[]{150, 150}, new float[]{75, 150}));
        res.add(new Polyline(new float[]{250, 250, 450}, new float[]{100, 150, 150}));
        res.add(new Polyline(new float[]{250, 250}, new float[]{50, 0}));
        res.add(new Polyline(new float[]{550, 550, 600, 600}, new float[]{75, 150, 150, 100}));
        // junctions
        res.add(new Junction(150, 150));
        res.add(new Junction(250, 150));
        res.add(new Junction(450, 75));
        res.add(new Junction(450, 150));
        res.add(new Junction(550, 75));
        res.add(new Junction(550, 150));
        // labels
        res.add(new TextLabel("G", 150, -75));
        res.add(new TextLabel("F", 150, -100));
        res.add(new TextLabel("Q", 150, -125));
        res.add(new TextLabel("F3", 150, -150));
        return res;

    }

    /**
     * Computed as 1/(2π·C1·(R1‖R2)). With C1 = 1/(π·f·R1) and R1 = R2, R1‖R2 = R1/2, so the result
     * is exactly f = cutoffF1 before C1 is rounded.
     */
    private double cornerFrequency() {
        return 1 / (2 * Math.PI * timeConstantSum());
    }

    /**
     * Passes the R3/(R1+R2) ratio, the pair frequency in Hz and the pair Q to scaledGain.
     */
    private double opampGbw() {
        double res = scaledGain(getNaturalFrequency(), getQFactor(), qValue());
        return res;
    }

    /**
     * Q of the pole pair, sqrt(R3·R4·C2·C3)/(C2·R4_loss), the same expression as actQ in
     * searchBestError and analyze.
     */
    private double qValue() {
        return sqrt(productTerm()) / denominatorTerm();
    }

    /**
     * With a = timeConstantSum, b = denominatorTerm and c = productTerm, the cubic denominator (1
     * + a·s)(1 + b·s + c·s²) has s, s² and s³ coefficients a+b, a·b+c and a·c. These three helpers
     * build exactly those coefficients.
     */
    private double sumOf(double q, double f) {
        return q + f;
    }

    /**
     * Time constant of the real pole: C1 times R1 parallel R2.
     */
    private double timeConstantSum() {
        return c1 * (r1 * r2 / (r1 + r2));
    }

    private double multiplyAdd(double q, double f, double s2) {
        return q * f + s2;
    }

    /**
     * Coefficient of s in the pair's second-order denominator, C2·(R3 + R4) plus the load term.
     */
    private double denominatorTerm() {
        double sum = r3 + r4;
        // the load adds to the R3/R4 term only when one is given
        if (openLoopGain > 0) {
            sum += r3 * r4 / openLoopGain;
        }
        return c2 * sum;
    }

    /**
     * Coefficient of s² in the pair's denominator, which equals 1/ω² of the pair.
     */
    private double productTerm() {
        return r3 * r4 * c2 * c3;
    }

    private double multiply(double q, double f) {
        return q * f;
    }

    /*----------------------------------------------------------------------------*/

    @Override
    public final void solve(int actionId, String[] values, double[] zSpace, double[] omegaQ, double[] vSpace) throws AnalysisException {
        // For the gain action, values[0] is the shared R1/R2 and values[1] is R3, matching the
        // columns of that tune option. C1 is then recomputed for cutoffF1 and the pair is
        // refitted; the returned error is not used.
        if (actionId == R.string.TuneLblGain) {
            try {
                final double r12 = UnitFormatter.parseValue(values[0]);
                r1Nominal = r12;
                r2Nominal = r12;
                r1 = r12;
                r2 = r12;
                r3 = r3Nominal = UnitFormatter.parseValue(values[1]);
                c1 = Solver.roundToSeries(c1Nominal = 1 / (Math.PI * cutoffF1 * r12), omegaQ);
                searchBestError(2 * Math.PI * cornerFreq * cornerScale, zSpace, omegaQ);
            } catch (NumberFormatException e) {
                // A parse failure reaches the caller as an AnalysisException carrying the same
                // message.
                throw new AnalysisException(e.getMessage());
            }
        } else if (actionId == R.string.TuneLblQF) {
            try {
                // For the Q/F action, values[0] is the chosen R4.
                tuneComponent("R4", UnitFormatter.parseValue(values[0]), zSpace, omegaQ, vSpace);
            } catch (NumberFormatException e) {
                throw new AnalysisException(e.getMessage());
            }
        }
    }

    @Override
    public final double[] frequencyResponse(double[] frequencies) {
        // R1 in series with R2 parallel to C1
        final double seriesSum = r1 + r2;
        // With x = ω·C1·R2, Z = (R1+R2 + j·x·R1)/(1 + j·x). This runs from R1+R2 at DC (2360 Ω
        // for R1 = R2 = 1180 Ω) down toward R1 at high frequency. Frequencies are taken in Hz.
        final double c1r2 = c1 * r2;
        final int length = frequencies.length;
        final double[] res = new double[length];
        for (int i = 0; i < length; i++) {
            final double x = frequencies[i] * 2 * Math.PI * c1r2;
            // Divides by 1 + j·x and takes the magnitude. Example: at x = 1 with R1 = R2 = 1180,
            // |2360 + j·1180| / √2 ≈ 1866 Ω.
            res[i] = new Complex(seriesSum, x * r1).divide(1, x).magnitude();
        }
        return res;
    }

    @Override
    public final ComponentValue findNode(String label, boolean withLoad) {
        // Labels match those in buildLayout; any other label gives null.
        switch (label) {
            case "C1":
                return new ComponentValue(this, label, 4, c1Nominal, c1);
            case "C2":
                return new ComponentValue(this, label, 4, c2Nominal, c2);
            case "C3":
                return new ComponentValue(this, label, 4, c3Nominal, c3);
            case "R1":
                return new ComponentValue(this, label, 1, r1Nominal, r1);
            case "R2":
                return new ComponentValue(this, label, 1, r2Nominal, r2);
            case "R3":
                return new ComponentValue(this, label, 1, r3Nominal, r3);
            case "R4":
                return new ComponentValue(this, label, 1, r4Nominal, r4);
            case "RL":
                // RL appears only when withLoad is true, and shows the stored load, or -1 when
                // none was entered, as both values.
                if (withLoad) {
                    return new ComponentValue(this, label, 1, openLoopGain, openLoopGain);
                }
                return null;
            case "U1":
                return new ComponentValue(this, label, 47, TheApp.getStringById(R.string.LblOA))
                        .addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(opampGbw()));
            default:
                return null;
        }
    }

    @Override
    public final void calculate(DataMap params) throws AnalysisException {
        // Only "Gain" is read here; "GainDb" is not used by this method.
        gain = params.getDouble("Gain");
        cornerFreq = params.getDouble("Freq");
        final ApproximationType type = (ApproximationType) params.getObject("T");
        final double ripple = params.getDouble("RdB");
        // FreqScale gets order 3 in both calls; the call with 1 supplies the real pole's scale,
        // and the call with 2 supplies the pair's Q and scale.
        cutoffF1 = cornerFreq * FreqScale.create(type, 3, 1, ripple).getFrequencyScale();
        openLoopGain = params.getDoubleOr("Z", -1);
        final FreqScale params2 = FreqScale.create(type, 3, 2, ripple);
        filterQ = params2.getQ();
        cornerScale = params2.getFrequencyScale();
        // F1, F2 and Q are stored as output rows for display.
        params.put("F1", new Message(-1, TheApp.formatString(R.string.FltInCutF1, "1"),
                UnitFormatter.formatHertz(cutoffF1)));
        params.put("F2", new Message(-1, TheApp.formatString(R.string.FltInCutF1, "2"),
                UnitFormatter.formatHertz(cornerFreq * cornerScale)));
        params.put("Q", new Message(-1, R.string.FltInQ,
                UnitFormatter.formatNumber(filterQ)));
    }

    @Override
    public final void computeTable(double[] frequencies, double[] consistentQs, double[] outChebys) {
        // R1 = R2, R3 = 2·gain·R1 (gain R3/(R1+R2)) and C1 = 1/(2π·cutoffF1·R1/2) for the real
        // pole; searchBestError fits R4, C2 and C3 to the pair. R1 runs over the decade from
        // 1 kΩ and the smallest error, the C1 rounding included, is kept. A 1 kHz Butterworth
        // with gain 1 gives corners near 1000 Hz, Q near 1.00.
        final double omega = 2 * Math.PI * cornerFreq * cornerScale;
        // Local names do not describe the arrays: frequencies is the resistor series and
        // consistentQs is the capacitor series.
        double bestR1 = 1000, bestError = Double.MAX_VALUE;
        final Solver.FreqIterator it = Solver.iterate(1000, frequencies);
        // Pass 0 walks R1 through the series while it.advance() returns true and keeps the lowest
        // error, using strict < so the first of equal errors wins. Pass 1 runs once with bestR1,
        // because each searchBestError call overwrites the fields and only this rerun leaves the
        // best set in place.
        for (int pass = 0; pass < 2; pass++) {
            do {
                r1Nominal = r2Nominal = r1 = r2 = pass == 0 ? it.current() : bestR1;
                r3Nominal = 2 * gain * r1Nominal;
                r3 = Solver.roundToSeries(r3Nominal, frequencies);
                c1Nominal = 1 / (Math.PI * cutoffF1 * r1Nominal);
                // The C1 rounding error is added to the pair error, so R1 is also judged by how
                // well C1 lands on the series.
                final double error = searchBestError(omega, frequencies, consistentQs) + abs(Solver.roundToSeries(c1Nominal, consistentQs) / c1Nominal - 1);
                if (pass == 0 && error < bestError) {
                    bestError = error;
                    bestR1 = r1;
                }
            } while (pass == 0 && it.advance());
        }
        // The search leaves nominal values, and this call sets every rounded field from them.
        computeResponse(frequencies, consistentQs, outChebys);
    }

    @Override
    public final void computeResponse(double[] zValues, double[] omegaQ, double[] vSpace) {
        // Resistors are rounded against zValues and capacitors against omegaQ; this rounding
        // replaces any earlier rounded values.
        c1 = Solver.roundToSeries(c1Nominal, omegaQ);
        c2 = Solver.roundToSeries(c2Nominal, omegaQ);
        c3 = Solver.roundToSeries(c3Nominal, omegaQ);
        r1 = Solver.roundToSeries(r1Nominal, zValues);
        r2 = Solver.roundToSeries(r2Nominal, zValues);
        r3 = Solver.roundToSeries(r3Nominal, zValues);
        r4 = Solver.roundToSeries(r4Nominal, zValues);
    }

    @Override
    public final void analyze(int actionId, double zValue, double[] zSpace, double[] omegaQ, double[] vSpace, Network.Listener l) {
        if (actionId == R.string.TuneLblGain) {
            // With R1 = R2, gain R3/(R1+R2) means R3/R1 = 2·gain, and that ratio is passed for
            // rows over R1 from zValue to 10·zValue.
            final double r1r2_sum=gain+gain;
            CircuitComponent.addRatioRows(l, r1r2_sum, zValue,zValue * 10,  UnitFormatter::formatResistance, zSpace);
        } else if (actionId == R.string.TuneLblQF) {
            // Unlike solve, this targets cornerFreq scaled by cornerScale. It steps R4
            // upward with next(), while searchBestError steps downward.
            final double omega = 2 * Math.PI * cornerFreq * cornerScale;
            final double minQ = 1 / (filterQ * omega);
            final double invOmegaSq = 1 / (omega * omega);
            // Starting at the user's zValue, each next() gives the following series value of R4.
            final Solver.FreqIterator iR4 = Solver.iterate(zValue, zSpace);
            do {
                final double R4 = iR4.next();
                double R4_loss = R4 + r3;
                if (openLoopGain > 0) {
                    R4_loss += r3 * R4 / openLoopGain;
                }
                final double minC2 = minQ / R4_loss;
                final double q = invOmegaSq / (r3 * R4 * minC2);
                final double C2 = Solver.roundToSeries(minC2, omegaQ);
                final double C3 = Solver.roundToSeries(q, omegaQ);
                final double actQ = sqrt(r3 * R4 * C3 * C2) / (R4_loss * C2);
                // Uses the same expression as getQFactor, so the listed frequency matches what the
                // result screens show for that R4.
                final double actF1 = 1 / (sqrt(r3 * R4 * C2 * C3) * (2 * Math.PI));
                l.onResult(new String[]{UnitFormatter.formatResistance(R4),
                        UnitFormatter.formatNumber(actQ),
                        UnitFormatter.formatHertz(actF1)});
            } while (iR4.hasNext() && l.isDone());
        }
    }

    @Override
    public final ArrayList getSecondaryItems(boolean invert) {
        ArrayList info = new ArrayList();
        final double f1 = getNaturalFrequency();
        final double freq2 = getQFactor();
        final double qValue = qValue();

        info.add(new InfoRow(TheApp.getStringById(R.string.SchGain),  TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(f1), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(f1)))));
        info.add(new InfoRow(TheApp.formatString(R.string.FltCutF1, "1"), UnitFormatter.formatHertz(cornerFrequency())));
        info.add(new InfoRow(TheApp.formatString(R.string.FltCutF1, "2"), UnitFormatter.formatHertz(freq2)));
        info.add(new InfoRow(TheApp.getStringById(R.string.FltQ),  UnitFormatter.formatNumber(qValue)));
        final double q = timeConstantSum();
        final double f = denominatorTerm();
        final double s2 = productTerm();
        // The three coefficients go in ascending order s, s², s³.
        info.add(new InfoRow(TheApp.getStringById(R.string.FltFreq3dB),  UnitFormatter.formatHertz(FilterBase.integratePhaseDelay(sumOf(q, f), multiplyAdd(q, f, s2), multiply(q, s2)))));
        info.add(new InfoRow(TheApp.getStringById(R.string.FltGBW), UnitFormatter.formatHertz(scaledGain(f1, freq2, qValue))));
        return info;
    }

    @Override
    final double getNaturalFrequency() {
        // This returns the ratio R3/(R1+R2), which callers show as the gain, for example
        // 2360/(1180+1180) = 1.
        return r3 / (r1 + r2);
    }

    /**
     * Returns the fixed layout, rebuilt on each call.
     */
    @Override
    public final ArrayList getDisplayItems(boolean toCircuit) {
        return buildLayout();
    }

    /**
     * Example: when productTerm equals 1/ω², this returns ω/2π, which is cornerFreq·cornerScale.
     */
    @Override
    final double getQFactor() {
        // The result is in Hz: 1/(2π·sqrt(R3·R4·C2·C3)), the pair's frequency. Callers show it as
        // the second cutoff.
        return 1 / (2 * Math.PI * sqrt(productTerm()));
    }

    @Override
    public final ArrayList getPrimaryItems(boolean toCircuit) {
        final ArrayList info = new ArrayList();
        info.add(new ComponentValue(this, "C1", 4, c1Nominal, c1));
        info.add(new ComponentValue(this, "C2", 4, c2Nominal, c2));
        info.add(new ComponentValue(this, "C3", 4, c3Nominal, c3));
        info.add(new ComponentValue(this, "R1", 1, r1Nominal, r1));
        info.add(new ComponentValue(this, "R2", 1, r2Nominal, r2));
        info.add(new ComponentValue(this, "R3", 1, r3Nominal, r3));
        info.add(new ComponentValue(this, "R4", 1, r4Nominal, r4));
        info.add(new ComponentValue(this, "RL", 1, openLoopGain, openLoopGain));

        final double f1 = getNaturalFrequency();
        final double q = qValue();
        final double freq2 = getQFactor();
        info.add(new ComponentValue(this, "U1", 47,  TheApp.getStringById(R.string.LblOA))
                .addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(scaledGain(f1, freq2, q))));
        // G, F, Q and F3 fill the text labels of buildLayout. Two entries use label Q: one from
        // formatQ, and one pairing 0.5 with the pair's Q.
        info.add(new ComponentValue(this, "G", -49, formatGainInfo(f1)));
        info.add(new ComponentValue(this, "F", -49,  TheApp.formatString(R.string.FltSchCutoffFreq2,  UnitFormatter.formatHertz(cornerFrequency()),  UnitFormatter.formatHertz(freq2))));
        info.add(new ComponentValue(this, "Q", -49, formatQ(q)));
        info.add(new ComponentValue(this, "Q", -49, TheApp.formatString(R.string.FltSchQ2, "0.5",  UnitFormatter.formatNumber(q))));
        final double q2 = timeConstantSum();
        final double f = denominatorTerm();
        final double s2 = productTerm();
        info.add(new ComponentValue(this, "F3", -49,  TheApp.formatString(R.string.FltSchFreq3dB1,  UnitFormatter.formatHertz(FilterBase.integratePhaseDelay(sumOf(q2, f), multiplyAdd(q2, f, s2), multiply(q2, s2))))));
        return info;
    }

    @Override
    public final float[][] getCurve() {
        // Returns the same nested array regardless of the component values.
        return new float[][]{{1, 1}, {1}, {1}, {1}, {1}};
    }

    @Override
    public final double[] getMagnitude(int tag, double[] xPoints) {
        final double q = timeConstantSum();
        final double f = denominatorTerm();
        final double s2 = productTerm();
        // Here the coefficients go in descending order s³, s², s, the reverse of the order used
        // for integratePhaseDelay.
        return cubicSamples(xPoints, multiply(q, s2), multiplyAdd(q, f, s2), sumOf(q, f));
    }

    @Override
    public final Complex[] getTransfer(int tag, double[] frequencies) {
        final double omegaR = -getNaturalFrequency();
        final double q = timeConstantSum();
        final double f = denominatorTerm();
        final double s2 = productTerm();
        // The R3/(R1+R2) ratio is negated before being passed, and the coefficients follow the
        // same s³, s², s order as getMagnitude.
        return highpassComplexSamples(frequencies, omegaR, multiply(q, s2), multiplyAdd(q, f, s2), sumOf(q, f));
    }

    @Override
    public final ScalableValue[] getNoise(int noiseType, double fStart, double fStop, int numSteps) {
        final double omegaR = -getNaturalFrequency();
        final double q = timeConstantSum();
        final double f = denominatorTerm();
        final double s2 = productTerm();
        // Unlike the other curves, this passes a, b and c unchanged instead of the combined cubic
        // coefficients.
        return FilterBase.overdampedStepSamples(fStart, fStop, numSteps, omegaR, q, f, s2);
    }

    @Override
    public final TuneOption[] getNodes() {
        final ResistanceUnit[] dividerUnits=ResistanceUnit.values();
        return new TuneOption[]{
                new TuneOption(R.string.TuneLblGain,
                            TheApp.getStringById(R.string.TuneLblGain),
                            TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatNumber(gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain))),
                            "R1,R2",
                    UnitFormatter.formatResistance(r1),
                    dividerUnits,
                            new String[]{"R1,R2","R3",TheApp.getStringById(R.string.TuneHdrDev)}),
                new TuneOption(R.string.TuneLblQF,
                            TheApp.getStringById(R.string.TuneLblQF),
                            TheApp.formatString(R.string.TuneTgtQF2, UnitFormatter.formatNumber(filterQ), UnitFormatter.formatHertz(cornerFreq * cornerScale)),
                            "R4",
                    UnitFormatter.formatResistance(r4),
                    dividerUnits,
                            new String[]{"R4",TheApp.getStringById(R.string.TuneHdrQ),TheApp.getStringById(R.string.TuneHdrF)})
        };
    }

    /**
     * Applies a chosen R4 directly, with zValue stored as both its nominal and rounded value, so
     * it should already be a series value. C2 and C3 come from the closed-form fit for the present
     * r3 and load, and only those two are then rounded to omegaQ.
     */
    public final void tuneComponent(String label, double zValue, double[] zSpace, double[] omegaQ, double[] vSpace) {
        // The chosen R4 row: C2 and C3 follow from the formulas of analyze.
        final double omega = 2 * Math.PI * cornerFreq * cornerScale;
        double R4_loss = zValue + r3;
        if (openLoopGain > 0) {
            R4_loss += r3 * zValue / openLoopGain;
        }
        r4Nominal = r4 = zValue;
        c2Nominal = 1 / (filterQ * omega * R4_loss);
        c3Nominal = 1 / (omega * omega * r3 * zValue * c2Nominal);
        c2 = Solver.roundToSeries(c2Nominal, omegaQ);
        c3 = Solver.roundToSeries(c3Nominal, omegaQ);
    }
}
