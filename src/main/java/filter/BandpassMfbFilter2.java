package filter;

import schematic.SchematicElement;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.TextLabel;

import calc2.TuneOption;
import calc2.Network;
import calc2.Message;
import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.InfoRow;
import calc2.UnitFormatter;
import calc2.CapacitanceUnit;
import calc2.Solver;
import calc2.DataMap;

import numeric.Complex;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Two-pole band-pass filter using multiple-feedback (MFB) topology (balanced
 * version).
 */
final class BandpassMfbFilter2 extends FilterBase implements Network, Serializable {

    // Nominal and standard-series component values
    private double c1Base = -1, c2Base = -1;
    /**
     * The Base fields hold the unrounded values from applyTuneC1. computeResponse rounds each one
     * to the series and stores it in c1 through r3. Every calculation and display below reads only
     * the rounded fields.
     */
    private double r1Base = -1, r2Base = -1, r3Base = -1;
    private double c1 = -1, c2 = -1;
    private double r1 = -1, r2 = -1, r3 = -1;
    /**
     * These are the targets set by calculate: centre frequency in Hz, Q and linear gain. They stay
     * 0 until calculate runs, and applyTuneC1 divides by f0, so tuning before calculate gives no
     * finite values.
     */
    private double f0 = 0, ftune = 0, q = 0, g = 0;
    private int tuneIndex = 0;

    /**
     * Registers the four inputs with their defaults and allowed ranges. calculate reads Freq, Q
     * and Gain back under the same keys.
     */
    BandpassMfbFilter2(int label) {
        super(BandpassFilterType.BandpassTwoPoleMultipleFeedbackFullyDiff, label);
        AbstractMap<String, Message> map = getContext();

        map.put("Gain", new Message(3, R.string.FltInGain, "1", 0.001, 1000.0));
        map.put("GainDb", new Message(3, R.string.FltInGainDb, "0", -60.0, 60.0));
        map.put("Freq", new Message(3, R.string.FltInCenterFreq, "1000", 1.0, 1E09));
        map.put("Q", new Message(3, R.string.FltInQ, "1", 0.5, 50.0));
    }

    /**
     * Builds a new list on each call. The lower half mirrors the upper half about y = 0, so R1,
     * R3, C1 and C2 each appear twice under the same name. U1 and R2 appear once.
     */
    static ArrayList defaultComponents() {
        ArrayList list = new ArrayList();

        // Components
        list.add(new Component(300, 50, SchematicElement.DIFF_AMP, "U1", 40, -15, 40, -105));
        list.add(new Component(75, 150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
        list.add(new Component(75, -150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
        list.add(new Component(150, 25, SchematicElement.RESISTOR_VERTICAL, "R2", 20, -20, 20, -40));
        list.add(new Component(250, 125, SchematicElement.RESISTOR_VERTICAL, "R3", 20, -20, 20, -40));
        list.add(new Component(250, -75, SchematicElement.RESISTOR_VERTICAL, "R3", 20, -20, 20, -40));
        list.add(new Component(175, 150, SchematicElement.CAPACITOR, "C1", -20, 25, 12, 25));
        list.add(new Component(175, -150, SchematicElement.CAPACITOR, "C1", -20, -40, 12, -40));
        list.add(new Component(175, 50, SchematicElement.CAPACITOR, "C2", -65, 20, -35, 0, 1));
        list.add(new Component(175, -50, SchematicElement.CAPACITOR, "C2", -65, -20, -35, -40, 1));

        // Wires
        list.add(new Polyline(new float[]{0, 50}, new float[]{150, 150}));
        list.add(new Polyline(new float[]{0, 50}, new float[]{-150, -150}));

        list.add(new Polyline(new float[]{150, 150}, new float[]{150, 50}));
        list.add(new Polyline(new float[]{150, 150}, new float[]{-150, -50}));

        list.add(new Polyline(new float[]{225, 250, 250}, new float[]{50, 50, 25}));
        list.add(new Polyline(new float[]{225, 250, 250}, new float[]{-50, -50, -25}));

        list.add(new Polyline(new float[]{225, 450}, new float[]{150, 150}));
        list.add(new Polyline(new float[]{225, 450}, new float[]{-150, -150}));

        list.add(new Polyline(new float[]{400, 400}, new float[]{25, 150}));
        list.add(new Polyline(new float[]{400, 400}, new float[]{-25, -150}));

        // Junctions
        list.add(new Junction(150, 150));
        list.add(new Junction(150, -150));

        list.add(new Junction(150, 50));
        list.add(new Junction(150, -50));

        list.add(new Junction(250, 150));
        list.add(new Junction(250, -150));

        list.add(new Junction(250, 50));
        list.add(new Junction(250, -50));

        list.add(new Junction(400, 150));
        list.add(new Junction(400, -150));

        // Text labels
        list.add(new TextLabel("G", 100, -225));
        list.add(new TextLabel("F", 100, -250));
        list.add(new TextLabel("Q", 100, -275));

        return list;
    }

    /**
     * The arguments are the same three quantities that getPrimaryItems and getSecondaryItems pass to
     * scaledGain, so all three show the same GBW.
     */
    private double minGbw() {
        // Despite the method names, getNaturalFrequency returns the gain, getQFactor returns the
        // centre frequency in Hz, and computeQ returns the Q.
        double f0Local = getNaturalFrequency();
        double localQ = getQFactor();
        double localQLocal = computeQ();

        return scaledGain(f0Local, localQ, localQLocal);
    }

    /**
     * The result is sqrt(C1·C2·R3·P) divided by (C1+C2)·P, where P is R1 in parallel with R2/2.
     * With the nominal values, sqrt(1179·294.75)/589.5 = 589.5/589.5 = 1, because C cancels.
     */
    private double computeQ() {
        return Math.sqrt(computeCapProduct()) / computeRp();
    }

    /**
     * R1 in parallel with half of R2, times C1 + C2. Nominal: 589.5 ∥ 589.5 = 294.75 Ω, times 2C.
     */
    private double computeRp() {
        double r1Local = r1;
        double r2Local = r2;
        double c1Local = c1;
        double c2Local = c2;

        return r1Local * (0.5 * r2Local) * (c1Local + c2Local) / (r1Local + 0.5 * r2Local);
    }

    /**
     * The square root of this product is the time constant behind getQFactor, and computeQ also
     * uses it. Nominal: C²·1179·294.75 = (589.5·C)².
     */
    private double computeCapProduct() {
        double r1Local = r1;
        double r2Local = r2;
        double r3Local = r3;
        double c1Local = c1;
        double c2Local = c2;

        return c1Local * r1Local * (0.5 * r2Local) * c2Local * r3Local / (r1Local + 0.5 * r2Local);
    }

    @Override
    public final void solve(int requestedType, String[] values, double[] freq, double[] cmpr, double[] cmpc)
            throws AnalysisException {
        // Only the gain/Q/frequency tuning type is handled; any other requestedType leaves the
        // values unchanged. values is a row from analyze (capacitor, gain, Q, frequency), so it
        // needs at least four entries.
        if (requestedType == R.string.TuneLblGainQF) {
            try {
                applyTuneC1("C1", UnitFormatter.parseValue(values[0]), freq, cmpr, cmpc);
                // analyze lists every pairing of the series neighbours of R1, R2 and R3, so the
                // pairing that gives the row's gain, Q and frequency is applied.
                double[] r1s = new double[2], r2s = new double[2], r3s = new double[2];
                // findBracket fills the array and returns how many candidates it found. The i-- >
                // 0 test visits them from the last index down to 0.
                for (int i = Solver.findBracket(r1Base, freq, r1s); i-- > 0; )
                    for (int j = Solver.findBracket(r2Base, freq, r2s); j-- > 0; )
                        for (int k = Solver.findBracket(r3Base, freq, r3s); k-- > 0; ) {
                            r1 = r1s[i];
                            r2 = r2s[j];
                            r3 = r3s[k];
                            // Sums the relative errors against the row's gain, Q and frequency.
                            // The row holds formatted, rounded numbers, so no exact match is
                            // expected. The first pairing under 2e-3 is kept and the method
                            // returns with those resistors set.
                            if (Math.abs(getNaturalFrequency() / UnitFormatter.parseValue(values[1]) - 1) + Math.abs(computeQ() / UnitFormatter.parseValue(values[2]) - 1) + Math.abs(getQFactor() / UnitFormatter.parseValue(values[3]) - 1) < 2e-3)
                                return;
                        }
                // No pairing matched, so all five values are reset to their series-rounded base
                // values.
                computeResponse(freq, cmpr, cmpc);
            } catch (NumberFormatException e) {
                // A malformed entry in values surfaces as an AnalysisException carrying the parse
                // message.
                throw new AnalysisException(e.getMessage());
            }
        }
    }

    @Override
    public final double[] frequencyResponse(double[] freq) {
        double r1Local = r1;
        double c1Local = c1;
        double c2Local = c2;
        double r2Local = r2;
        double r3Local = r3;

        // The loop returns the magnitude of (t − ω²u + jωv)/(x − ω²y + jωw). At f = 0 this reduces
        // to t/x = 2·R1 + R2.
        double t = (2.0 * (r1Local * 2.0 / r2Local + 1.0));
        double u = (2.0 * c1Local * c2Local * r1Local * r3Local);
        double v = (2.0 * (c1 + c2) * r1);
        double w = (c1Local + c2Local);
        double x = (2.0 / r2Local);
        double y = (c2Local * c1Local * r3Local);

        double[] result = new double[freq.length];
        int i = 0;
        for (double f : freq) {
            double omega = 2.0 * Math.PI * f;
            double omega2 = omega * omega;

            Complex cvalue = new Complex(t - omega2 * u, omega * v);
            cvalue = cvalue.divide(x - omega2 * y, w * omega);
            result[i++] = cvalue.magnitude();
        }
        return result;
    }

    @Override
    public final ComponentValue findNode(String component, boolean r) {
        // Names outside the six cases fall through the switch and return null.
        ComponentValue value = null;

        switch (component) {
            case "C1": {
                // Uses the same kind codes and base/rounded pairs as getPrimaryItems, so both
                // views show the same values.
                value = new ComponentValue(this, component, 4, c1Base, c1);

                break;
            }
            case "C2": {
                value = new ComponentValue(this, component, 4, c2Base, c2);

                break;
            }
            case "R1": {
                value = new ComponentValue(this, component, 1, r1Base, r1);

                break;
            }
            case "R2": {
                value = new ComponentValue(this, component, 1, r2Base, r2);

                break;
            }
            case "R3": {
                value = new ComponentValue(this, component, 1, r3Base, r3);

                break;
            }
            case "U1": {
                value = new ComponentValue(this, component, 47,
                        TheApp.getStringById(R.string.LblFDA))
                        .addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(minGbw()));

                break;
            }
        }
        return value;
    }

    @Override
    public final ArrayList getPrimaryItems(boolean r) {
        // Lists the component rows first, then U1 with its minimum GBW, then the G, F and Q
        // entries. The three derived figures are computed once and shared by these rows.
        ArrayList list = new ArrayList();
        list.add(new ComponentValue(this, "C1", 4, c1Base, c1));
        list.add(new ComponentValue(this, "C2", 4, c2Base, c2));
        list.add(new ComponentValue(this, "R1", 1, r1Base, r1));
        list.add(new ComponentValue(this, "R2", 1, r2Base, r2));
        list.add(new ComponentValue(this, "R3", 1, r3Base, r3));

        // f0Local holds the gain, localQ the centre frequency and localQLocal the Q.
        double f0Local = getNaturalFrequency();
        double localQ = getQFactor();
        double localQLocal = computeQ();

        list.add(new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblFDA))
                .addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(scaledGain(f0Local, localQ, localQLocal))));
        list.add(new ComponentValue(this, "G", -49, formatGainInfo(f0Local)));
        list.add(new ComponentValue(this, "F", -49, formatCenterFreq(localQ)));
        list.add(new ComponentValue(this, "Q", -49, formatQ(localQLocal)));

        return list;
    }

    @Override
    public final float[][] getCurve() {
        return new float[][]{{1, 1}, {1}, {1}};
    }

    @Override
    public final ArrayList getSecondaryItems(boolean r) {
        ArrayList list = new ArrayList();

        double f0Local = getNaturalFrequency();
        double localQ = getQFactor();
        double localQLocal = computeQ();

        String s;
        s = TheApp.getStringById(R.string.SchGain);
        // The gain is shown both as a plain ratio and in decibels; a ratio of 1 gives 0 dB.
        list.add(new InfoRow(s, TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(f0Local),
                UnitFormatter.formatDb(UnitFormatter.ratioToDb20(f0Local)))));

        s = TheApp.getStringById(R.string.FltCenterFreq);
        list.add(new InfoRow(s, UnitFormatter.formatHertz(localQ)));

        s = TheApp.getStringById(R.string.FltPassbandWidth);
        // Bandwidth is the centre frequency divided by Q. At the nominal values that is 1000 Hz /
        // 1 = 1000 Hz.
        list.add(new InfoRow(s, UnitFormatter.formatHertz(localQ / localQLocal)));

        s = TheApp.getStringById(R.string.FltQ);
        list.add(new InfoRow(s, UnitFormatter.formatNumber(localQLocal)));

        s = TheApp.getStringById(R.string.FltGBW);
        list.add(new InfoRow(s, UnitFormatter.formatHertz(scaledGain(f0Local, localQ, localQLocal))));

        return list;
    }

    @Override
    final double getNaturalFrequency() {
        // getSecondaryItems and getPrimaryItems show this ratio as the gain. With the nominal table
        // it is 1179·C / (589.5·2C) = 1.
        return r3 * c2 / (r1 * (c1 + c2));
    }

    @Override
    public final ArrayList getDisplayItems(boolean r) {
        return defaultComponents();
    }

    @Override
    final double getQFactor() {
        // Computes 1/(2π·sqrt(product)). Nominal: 1/(2π·2.7e-7·589.5) ≈ 1000 Hz, so this returns
        // the centre frequency rather than a Q.
        double s = computeCapProduct();
        double freq = 1.0 / (2.0 * Math.PI * Math.sqrt(s));
        return freq;
    }

    @Override
    public final void computeTable(double[] cmpr, double[] cmpc, double[] freq) {
        // Equal capacitors of 270 nF at 1 kHz, scaled inversely with the centre frequency and
        // taken from the series; the resistors follow as analyze gives them. Gain 1, Q 1 and
        // 1 kHz give R1 = 589.5, R2 = R3 = 1179.
        applyTuneC1("C1", Solver.roundToSeries(2.7e-4 / f0, cmpc), cmpr, cmpc, freq);
    }

    @Override
    public final void computeResponse(double[] cmpr, double[] cmpc, double[] freq) {
        // Capacitors are rounded against cmpc and resistors against cmpr. solve may afterwards
        // replace the resistors with other members of their brackets.
        c1 = Solver.roundToSeries(c1Base, cmpc);
        c2 = Solver.roundToSeries(c2Base, cmpc);
        r1 = Solver.roundToSeries(r1Base, cmpr);
        r2 = Solver.roundToSeries(r2Base, cmpr);
        r3 = Solver.roundToSeries(r3Base, cmpr);
    }

    @Override
    public final void calculate(DataMap map) throws AnalysisException {
        // ftune and f0 start out equal. Q, Gain and Freq come from the inputs registered in the
        // constructor.
        ftune = f0 = map.getDouble("Freq");
        q = map.getDouble("Q");
        g = map.getDouble("Gain");
        // Equal capacitors need a gain below 2Q²: R2 = R3/(2Q² - G) has no value otherwise.
        if (g >= q * q * 2.0)
            throw new AnalysisException(TheApp.getStringById(R.string.SchNoSolution));
    }

    @Override
    public final TuneOption[] getNodes() {
        // Builds a single tuning option. Its target text shows g, q and f0, the current C1 is the
        // starting value, and the headers name the four columns that analyze emits per row.
        String s = TheApp.getStringById(R.string.TuneLblGainQF);
        String t1 = TheApp.formatString(R.string.TuneTgtGQF3,
                UnitFormatter.formatNumber(g),
                UnitFormatter.formatNumber(q), UnitFormatter.formatHertz(f0));

        String val1 = UnitFormatter.formatFarads(c1);

        CapacitanceUnit[] units = CapacitanceUnit.values();
        String[] headers = {
                "C1,C2",
                TheApp.getStringById(R.string.TuneHdrGain),
                TheApp.getStringById(R.string.TuneHdrQ),
                TheApp.getStringById(R.string.TuneHdrF)
        };

        TuneOption[] options = {
                new TuneOption(R.string.TuneLblGainQF, s, t1, "C1,C2", val1, units, headers)
        };
        return options;
    }

    @Override
    public final void analyze(int requestedType, double tuneOrCircuit, double[] freq, double[] cmpr, double[] cmpc, Listener callback) {
        if (requestedType == R.string.TuneLblGainQF) {
            // With the default targets (q = 1, f0 = 1000, g = 1): z = 1/(1000π) ≈ 3.18e-4, h = 0.5
            // and j = 1. If 2q² equals g, j divides by zero and becomes infinite.
            double z = q / (Math.PI * f0);
            double h = 0.5 / g;
            double j = 1.0 / (q * q * 2.0 - g);

            double[] resArr1 = new double[2];
            double[] resArr2 = new double[2];
            double[] resArr3 = new double[2];

            // Iterate over capacitor values; for each, enumerate nearby resistor candidates
            Solver.FreqIterator it0 = Solver.iterate(tuneOrCircuit, cmpr);
            do {
                double freq0 = it0.next();
                // freq0 is a capacitance (it is formatted with formatFarads), and baseTarget is
                // the R3 it needs. h and j scale that to R1 and R2: nominally 1179, 589.5 and 1179
                // Ω.
                double baseTarget = z / freq0;
                int n = Solver.findBracket(h * baseTarget, freq, resArr1);
                // For the rest of this block, g is a bracket count that shadows the gain field. h
                // and j already carry the gain.
                int g = Solver.findBracket(j * baseTarget, freq, resArr2);
                int u = Solver.findBracket(baseTarget, freq, resArr3);
                do {
                    // c1Total is an R1 candidate, c1ratio an R2 candidate and res an R3 candidate.
                    // The nested loops emit one row per combination, up to 2·2·2 = 8 rows per
                    // capacitor with the two-slot arrays.
                    double c1Total = resArr1[--n];
                    int g0 = g;
                    do {
                        double c1ratio = resArr2[--g0];
                        int u0 = u;
                        do {
                            double res = resArr3[--u0];
                            // These locals, c1 = R3·C and c2 = R3·C², are scratch products that
                            // shadow the fields. They leave the stored component values untouched.
                            double c1 = res * freq0;
                            double c2 = c1 * freq0;

                            // Centre frequency is sqrt((1/R1 + 2/R2)/(R3·C²))/2π. Nominal:
                            // (2/589.5)/(1179·C²) with C = 270 nF gives 1000 Hz.
                            double newFreq = Math.sqrt((1.0 / c1Total + 2.0 / c1ratio) / c2) / (2.0 * Math.PI);
                            double newQ = Math.sqrt(c2 * (c1Total + c1Total + c1ratio) / (c1Total * c1ratio));
                            double twoC = freq0 + freq0;

                            String f = UnitFormatter.formatFarads(freq0);
                            // Gain reduces to R3/(2·R1), and Q to sqrt(R3·(2R1+R2)/(R1·R2))/2.
                            // Nominal: 1179/1179 = 1 and sqrt(4)/2 = 1.
                            String gainText = UnitFormatter.formatNumber(c1 / (twoC * c1Total));
                            String qText = UnitFormatter.formatNumber(newQ / twoC);
                            String hz = UnitFormatter.formatHertz(newFreq);

                            String[] row = {f, gainText, qText, hz};
                            // The row order matches the headers from getNodes and the indices that
                            // solve parses.
                            callback.onResult(row);
                        } while (u0 > 0);
                    } while (g0 > 0);
                } while (n > 0);
            } while (it0.hasNext() && callback.isDone());
        }
    }

    // Complex transfer function
    @Override
    public final Complex[] getTransfer(int capcout, double[] freq) {
        // Passes the gain with its sign flipped, together with Rp and the cap product, to
        // notchComplexSamples.
        double fcenter = -getNaturalFrequency();
        double RpLocal = computeRp();

        return notchComplexSamples(freq, fcenter, computeCapProduct(), RpLocal);
    }

    /**
     * r3Base is computed first because r1Base and r2Base are both scaled from it. The final call
     * rounds all five bases to the series.
     */
    public final void applyTuneC1(String component, double newc1, double[] freq, double[] cmpr, double[] cmpc) {
        // C1 = C2 = newc1; R3, R1 and R2 as analyze gives them (z, h and j).
        c1Base = c2Base = newc1;
        r3Base = q / (Math.PI * f0 * newc1);
        r1Base = 0.5 / g * r3Base;
        r2Base = r3Base / (q * q * 2.0 - g);
        computeResponse(freq, cmpr, cmpc);
    }

    @Override
    public final ScalableValue[] getNoise(int capcout, double freq, double maxF0, int numpts) {
        // Uses the same negated gain, Rp and cap product as getTransfer, plus the sweep limits and
        // point count.
        double f0Local = -getNaturalFrequency();
        double RpLocal = computeRp();

        return bandpassStepSamples(freq, maxF0, numpts, f0Local, computeCapProduct(), RpLocal);
    }

    @Override
    public final double[] getMagnitude(int capcout, double[] freq) {
        double RpLocal = computeRp();

        // The magnitudes depend only on Rp and the cap product, not on the gain.
        return sinePhaseMagnitudes(freq, computeCapProduct(), RpLocal);
    }

}
