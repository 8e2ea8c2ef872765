package filter;

import schematic.Component;
import schematic.SchematicElement;
import schematic.Junction;
import schematic.Polyline;
import schematic.TextLabel;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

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

import numeric.Complex;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Three-pole low pass filter using fully differential topology
 * with the amplifier in the loop.
 * <p>
 * Generated data allow to initialize a plot area and
 * components tuning form.
 * </p>
 */
final class ThreePoleLowpassFilter2 extends FilterBase implements Network, Serializable {
    // Input data: Cutoff frequency in Hz
    private double cutoff1 = 0.0, cornerFreq = 0.0;
    // Character of the filter (normalized coefficients)
    private double designQ = 0.0, gain = 0.0, scaleFactor = 0.0;
    // Value of external load in Ohms, -1 if not loaded
    private double loadResistance = -1.0;
    // Nominal component values
    private double nominalR1 = -1.0, nominalR2 = -1.0, nominalR3 = -1.0, nominalR4 = -1.0;
    private double nominalC1 = -1.0, nominalC2 = -1.0, nominalC3 = -1.0;
    // Component values taken from the series
    private double r1 = -1.0, r2 = -1.0, r3 = -1.0, r4 = -1.0;
    private double c1 = -1.0, c2 = -1.0, c3 = -1.0;

    /**
     * Constructor.
     * @param type filter type.
     */
    ThreePoleLowpassFilter2(int type) {
        super(LowpassTopology.LowpassThreePoleInTheLoopFullyDiff, type);
        // Create context
        AbstractMap ht = getContext();
        ht.put("Gain",  new Message(3, R.string.FltInGain, "1", 1.000e-3, 1000.));
        ht.put("GainDb",  new Message(3, R.string.FltInGainDb, "0", -60., 60.));
        ht.put("Freq",  new Message(3, R.string.FltInCornerFreq, "1000", 1, 1e9));
        // Butterworth is the default type; calculate takes its pole data from the chosen one.
        ht.put("T", new Message(5, R.string.ImpMatchInType, ApproximationType.Butterworth, ApproximationType.values()));
        ht.put("RdB", new Message(3, R.string.FltInRipple, "1", 0.001, 3.));
        // Load resistance
        ht.put("Z", new Message(3, R.string.FltInLoad, "", 1, 1e6));
    }
    // Pick R4 from the series so that Q and corner frequency deviate least from the design
    private double optimizeComponents(double omega, double[] r, double[] c) {
        double num1 = 1.0 / (designQ * omega),
               num2 = 1.0 / (omega * omega);
        double err = Double.MAX_VALUE;
        double r4Val;
        // R4 is swept through the resistor series, starting at one tenth of R3.
        final Solver.FreqIterator it = Solver.iterate(r3 / 10., r);
        do {
            // Make resistor R4 an iterator
            r4Val = it.previous();
            // Calculate C2 and C3 to provide right Q and F0
            double den = r3 + r4Val;
            // Load term 2*R3*R4/RL is the same one computeDenominator adds; loadResistance of -1
            // (or any value not above zero) means no load, so the term is skipped.
            if (loadResistance > 0) den += r4Val * (r3 + r3) / loadResistance;
            // C2 is chosen so that (R3+R4+load term)*C2 = 1/(Q*omega), and C3 so that
            // R3*R4*2*C2*C3 = 1/omega^2. Example with Q = 1, 1 kHz, R3 = 11.8k, R4 = 887, no load:
            // C2 = 1.592e-4/12687 = 12.55 nF and C3 = 2.533e-8/(11800*887*2*12.55e-9) = 96.4 nF.
            double c2Val = num1 / den,
                   c3Val = num2 / (r3 * r4Val * (c2Val + c2Val));
            // Find the closest "real" component values
            double c2Dev = Solver.roundToSeries(c2Val, c);
            double c3Dev = Solver.roundToSeries(c3Val, c);
            // Calculate frequency and quality factor for the given components
            double root = Math.sqrt(r3 * r4Val * (c3Dev + c3Dev) * c2Dev),
                   qVal = root / (den * c2Dev),
                   df = Math.abs(1. / (root * omega) - 1.);
            // Check if the error is minimal
            double dq = Math.abs(qVal / designQ - 1.);
            // The error is the sum of relative deviations of Q and corner frequency after snapping
            // C2 and C3 to the series. With <= a tie goes to the later R4 in the sweep.
            if (df + dq <= err) {
                // Save nominal and compensated deviation values
                nominalC2 = c2Val;
                nominalC3 = c3Val;
                c2 = c2Dev;
                c3 = c3Dev;
                nominalR4 = r4Val;
                // R4 comes straight from the resistor series, so its nominal and real values are
                // the same.
                r4 = nominalR4;
                err = df + dq;
            }
        } while (r4Val > r3 / 200.);
        return err;
    }

    /**
     * Build schematic for low pass filter.
     * @return display items list.
     */
    static ArrayList buildSchematic() {
        ArrayList ret = new ArrayList();
        // Each resistor and C2 appear twice, mirrored about y = 0, one copy for each half of the
        // differential path. The names must match those used by findNode and getPrimaryItems.
        ret.add(new Component(300f, 50f, SchematicElement.DIFF_AMP, "U1", 40f, -15f, 40f, -105f));
        // R values
        ret.add(new Component(75f,  150f,  SchematicElement.RESISTOR, "R1", 0f, 20f, 0f, -35f));
        ret.add(new Component(75f,  -150f, SchematicElement.RESISTOR, "R1", 0f, 20f, 0f, -35f));
        ret.add(new Component(175f, 150f,  SchematicElement.RESISTOR, "R2", 0f, 20f, 0f, -35f));
        ret.add(new Component(175f, -150f, SchematicElement.RESISTOR, "R2", 0f, 20f, 0f, -35f));
        ret.add(new Component(425f, 150f,  SchematicElement.RESISTOR, "R3", 0f, 20f, 0f, -35f));
        ret.add(new Component(425f, -150f, SchematicElement.RESISTOR, "R3", 0f, 20f, 0f, -35f));
        ret.add(new Component(425f, 75f,   SchematicElement.RESISTOR, "R4", 0f, 20f, 0f, -35f));
        ret.add(new Component(425f, -75f,  SchematicElement.RESISTOR, "R4", 0f, 20f, 0f, -35f));
        ret.add(new Component(550f, 25f,   SchematicElement.RESISTOR_VERTICAL, "RL", 20f, -20f, 20f, -40f));
        // C values
        ret.add(new Component(150f, 0f,    SchematicElement.CAPACITOR_VERTICAL, "C1", -60f, -20f, -50f, -40f, 2));
        ret.add(new Component(400f, 125f,  SchematicElement.CAPACITOR_VERTICAL, "C2", -60f, -20f, -50f, -40f, 2));
        ret.add(new Component(400f, -100f, SchematicElement.CAPACITOR_VERTICAL, "C2", -60f, -20f, -50f, -40f, 2));
        ret.add(new Component(500f, 0f,    SchematicElement.CAPACITOR_VERTICAL, "C3", -60f, 20f, -50f, 0f, 2));
        // Wires
        ret.add(new Polyline(new float[]{   0f, 50f},  new float[]{ 150f,  150f}));
        ret.add(new Polyline(new float[]{   0f, 50f},  new float[]{-150f, -150f}));
        ret.add(new Polyline(new float[]{ 150f, 150f}, new float[]{  25f,  150f}));
        ret.add(new Polyline(new float[]{ 150f, 150f}, new float[]{-150f,  -50f}));
        ret.add(new Polyline(new float[]{ 250f, 250f, 400f}, new float[]{  25f,  150f, 150f}));
        ret.add(new Polyline(new float[]{ 250f, 250f, 400f}, new float[]{ -25f, -150f,-150f}));
        ret.add(new Polyline(new float[]{ 400f, 400f}, new float[]{  25f,  75f}));
        ret.add(new Polyline(new float[]{ 400f, 400f}, new float[]{ -25f, -75f}));
        ret.add(new Polyline(new float[]{ 500f, 500f, 550f, 550f}, new float[]{  25f,  150f, 150f,  50f}));
        ret.add(new Polyline(new float[]{ 500f, 500f, 550f, 550f}, new float[]{ -50f, -150f,-150f, -50f}));
        // Connection joints
        ret.add(new Junction(150f,150f));
        ret.add(new Junction(150f,-150f));
        ret.add(new Junction(250f,150f));
        ret.add(new Junction(250f,-150f));
        ret.add(new Junction(400f,150f));
        ret.add(new Junction(400f,-150f));
        ret.add(new Junction(400f,75f));
        ret.add(new Junction(400f,-75f));
        ret.add(new Junction(500f,75f));
        ret.add(new Junction(500f,-75f));
        ret.add(new Junction(500f,150f));
        ret.add(new Junction(500f,-150f));
        // Text
        ret.add(new TextLabel("G", 125f, -225f));
        ret.add(new TextLabel("F", 125f, -250f));
        ret.add(new TextLabel("Q", 125f, -275f));
        ret.add(new TextLabel("F3", 125f, -300f));
        return ret;
    }
    // Frequency of the first pole
    private double cutoffFrequency() {
        // Example with R1 = R2 = 5.9k and C1 = 26.98 nF: 2*26.98e-9*2950 = 1.592e-4 s, giving a
        // pole near 1000 Hz.
        double denom = computeDampingTerm();   // 2*C1*R1*R2/(R1+R2)
        return 1. / (denom * 6.283185307179586);
    }
    // Calculate gain bandwidth product
    private double gainBandwidth() {
        return scaledGain(getNaturalFrequency(), getQFactor(), qFactor());
    }
    // Quality factor of the second-order section
    private double qFactor() {
        // For example R3 = 11.8k, R4 = 887, C2 = 12.54 nF, C3 = 96.46 nF: sqrt(2.532e-8) =
        // 1.591e-4 and (11800+887)*12.54e-9 = 1.591e-4, so Q is about 1.
        return Math.sqrt(computeProductTerm()) / computeDenominator();
    }

    private double computeProductTerm() {
        return (r3 * r4 * c2) * (c3 + c3);       // R3*R4*C2*2*C3
    }

    private double multiplyAdd(double u, double v, double w) {
        return u * v + w;
    }

    private double computeDampingTerm() {
        // R1 and R2 in parallel, times twice C1, gives the time constant of the first real pole.
        return (c1 + c1) * (r1 * r2 / (r1 + r2)); // 2*C1*R1*R2/(R1+R2)
    }

    private double computeDenominator() {
        double den = r3 + r4;
        if (loadResistance > 0) den += (r3 + r3) * r4 / loadResistance;
        // Only this term depends on the load; every user of the denominator sees the load through
        // it.
        den *= c2;                              // R3*C2 + R4*C2 + 2*C2*R3*R4/RL
        return den;
    }

    private double multiply(double u, double v) {
        return u * v;
    }

    private double addTerms(double u, double v) {
        return u + v;
    }

    @Override
    public final void solve(int tuneId, String[] values, double[] r, double[] c, double[] l)
            throws AnalysisException {
        try {
            if (tuneId == R.string.TuneLblGain) {
                // R1 and R2 are always set equal, and both nominal and real values take the
                // entered number without snapping it to the series.
                nominalR1 = nominalR2 = r1 = r2 = UnitFormatter.parseValue(values[0]);
                nominalR3 = r3 = UnitFormatter.parseValue(values[1]);
                c1 = Solver.roundToSeries(nominalC1 = 1. / (6.283185307179586 * cutoff1 * r1), c);
                // Optimize components
                optimizeComponents(cornerFreq * 6.283185307179586 * scaleFactor, r, c);
            } else if (tuneId == R.string.TuneLblQF) {
                double nv = UnitFormatter.parseValue(values[0]);
                retuneResistor("R4", nv, r, c, l);
            }
        } catch (NumberFormatException e) {
            // Parse errors are rethrown as AnalysisException, so callers handle a single exception
            // type.
            throw new AnalysisException(e.getMessage());
        }
    }

    @Override
    public final double[] frequencyResponse(double[] frequencies) {
        // Input impedance falls from 2*R1 + 2*R2 at DC toward 2*R1 at high frequency. With the
        // defaults that is 23.6k down to 11.8k.
        double inR = r1 + r1;
        double sumR = inR + r2 + r2;
        // tau = 2*C1*R2 sets where the impedance changes between its DC and high-frequency values.
        double tau = (c1 + c1) * r2;
        int length = frequencies.length;
        double[] ret = new double[length];
        for (int i = 0; i < length; i++) {
            double wt = frequencies[i] * 6.283185307179586 * tau;
            // |(2*R1 + 2*R2 + j*wt*2*R1) / (1 + j*wt)|
            ret[i] = new Complex(sumR, wt * inR).divide(1.0, wt).magnitude();
        }
        return ret;
    }

    @Override
    public final void computeTable(double[] rSeries, double[] capacitors, double[] indictors) {
        // R1 and R2 share one value so that both halves stay matched. R3 = 2*gain*R1 gives the
        // gain and C1 = 1/(2*pi*F1*R1) the real pole; optimizeComponents fits R4, C2 and C3 to
        // the pair. R1 runs over the decade from 1k and the smallest error, the C1 rounding
        // included, is kept.
        double omega = cornerFreq * 6.283185307179586 * scaleFactor;
        double bestR1 = 1e3, bestErr = Double.MAX_VALUE;
        final Solver.FreqIterator it = Solver.iterate(1e3, rSeries);
        for (int pass = 0; pass < 2; pass++) {
            do {
                final double R1F = pass == 0 ? it.current() : bestR1;
                nominalR2 = nominalR1 = r1 = r2 = R1F;
                nominalR3 = 2. * gain * R1F;
                r3 = Solver.roundToSeries(nominalR3, rSeries);
                nominalC1 = 1. / (6.283185307179586 * cutoff1 * R1F);
                double err = optimizeComponents(omega, rSeries, capacitors) + Math.abs(Solver.roundToSeries(nominalC1, capacitors) / nominalC1 - 1.);
                if (pass == 0 && err < bestErr) {
                    bestErr = err;
                    bestR1 = R1F;
                }
            } while (pass == 0 && it.advance());
        }
        // Take real component values from the series
        computeResponse(rSeries, capacitors, indictors);
    }

    @Override
    public final void computeResponse(double[] rSeries, double[] capacitors, double[] indictors) {
        // Take the closest real component values to the nominal ones
        c1 = Solver.roundToSeries(nominalC1, capacitors);
        c2 = Solver.roundToSeries(nominalC2, capacitors);
        c3 = Solver.roundToSeries(nominalC3, capacitors);
        r1 = Solver.roundToSeries(nominalR1, rSeries);
        r2 = Solver.roundToSeries(nominalR2, rSeries);
        r3 = Solver.roundToSeries(nominalR3, rSeries);
        r4 = Solver.roundToSeries(nominalR4, rSeries);
    }

    @Override
    public final void calculate(DataMap data) throws AnalysisException {
        gain = data.getDouble("Gain");
        cornerFreq = data.getDouble("Freq");
        ApproximationType type = (ApproximationType) data.getObject("T");
        double ripple = data.getDouble("RdB");
        cutoff1 = cornerFreq * FreqScale.create(type, 3, 1, ripple).getFrequencyScale();
        // -1 (an empty load) marks the filter as unloaded; every load term checks for a value
        // above zero.
        loadResistance = data.getDoubleOr("Z", -1.0);
        FreqScale poles = FreqScale.create(type, 3, 2, ripple);
        designQ = poles.getQ();
        scaleFactor = poles.getFrequencyScale();
        data.put("F1", new Message(-1, TheApp.formatString(R.string.FltInCutF1, "1"), UnitFormatter.formatHertz(cutoff1)));
        // F2 is shown as the corner frequency scaled by the pole frequency factor, while F1 is
        // shown unscaled.
        data.put("F2", new Message(-1, TheApp.formatString(R.string.FltInCutF1, "2"), UnitFormatter.formatHertz(cornerFreq * scaleFactor)));
        data.put("Q", new Message(-1, R.string.FltInQ, UnitFormatter.formatNumber(designQ)));
    }

    @Override
    public final ComponentValue findNode(String nodeName, boolean withLoad) {
        // Select R + C values
        switch (nodeName) {
            case "R1":
                return new ComponentValue(this, nodeName, 1, nominalR1, r1);
            case  "R2":
                return new ComponentValue(this, nodeName, 1, nominalR2, r2);
            case "R3":
                return new ComponentValue(this, nodeName, 1, nominalR3,  r3);
            case "R4":
                return new ComponentValue(this, nodeName, 1, nominalR4,  r4);
            case "RL":
                // RL is reported only when the load is requested. Unknown names return null.
                return withLoad ? new ComponentValue(this, nodeName, 1, loadResistance,  loadResistance) : null;
            case "C1":
                return new ComponentValue(this, nodeName, 4, nominalC1,  c1);
            case "C2":
                return new ComponentValue(this, nodeName, 4, nominalC2,  c2);
            case "C3":
                return new ComponentValue(this, nodeName, 4, nominalC3,  c3);
            case "U1":
                String str = TheApp.getStringById(R.string.LblFDA);
                ComponentValue cv = new ComponentValue(this, nodeName, 47, str);
                str = TheApp.getStringById(R.string.ICMinGBW);
                return cv.addRow(str, UnitFormatter.formatHertz(gainBandwidth()));
            default:
                return null;
        }
    }

    @Override
    public final ArrayList getPrimaryItems(boolean withLoad) {
        String str;
        ArrayList ret = new ArrayList();
        ret.add(new ComponentValue(this, "C1", 4, nominalC1, c1));
        ret.add(new ComponentValue(this, "C2", 4, nominalC2, c2));
        ret.add(new ComponentValue(this, "C3", 4, nominalC3, c3));
        ret.add(new ComponentValue(this, "R1", 1, nominalR1, r1));
        ret.add(new ComponentValue(this, "R2", 1, nominalR2, r2));
        ret.add(new ComponentValue(this, "R3", 1, nominalR3, r3));
        ret.add(new ComponentValue(this, "R4", 1, nominalR4, r4));
        ret.add(new ComponentValue(this, "RL", 1, loadResistance, loadResistance));
        // U1
        double f0 = getNaturalFrequency(), q1F = qFactor(), f3dB = getQFactor();
        str = TheApp.getStringById(R.string.LblFDA);
        ComponentValue cv = new ComponentValue(this, "U1", 47, str);
        str = TheApp.getStringById(R.string.ICMinGBW);
        ret.add(cv.addRow(str, UnitFormatter.formatHertz(scaledGain(f0, f3dB, q1F))));
        // Additional labels
        str = formatGainInfo(f0);
        ret.add(new ComponentValue(this, "G", -49, str));
        /* Corner frequency */
        str = TheApp.formatString(R.string.FltSchCutoffFreq2, UnitFormatter.formatHertz(cutoffFrequency()), UnitFormatter.formatHertz(f3dB));
        ret.add(new ComponentValue(this, "F", -49, str));
        /* Q factor */
        str = TheApp.formatString(R.string.FltSchQ2, "0.5", UnitFormatter.formatNumber(q1F));
        ret.add(new ComponentValue(this, "Q", -49, str));
        // Coefficients of the transfer function denominator
        double A=computeDampingTerm(), B=computeDenominator(), C=computeProductTerm();
        str = TheApp.formatString(R.string.FltSchFreq3dB1,
                UnitFormatter.formatHertz(integratePhaseDelay(addTerms(A, B), multiplyAdd(A, B, C),
                        multiply(A, C))));
        ret.add(new ComponentValue(this, "F3", -49, str));
        return ret;
    }

    @Override
    public final float[][] getCurve() {
        return new float[][]{{1f, 1f}, {1f}, {1f}, {1f}, {1f}};
    }

    @Override
    public final ArrayList getSecondaryItems(boolean withLoad) {
        String lbl;
        ArrayList ret = new ArrayList();
        // Gain
        double f0 = getNaturalFrequency(), f3dB = getQFactor(), Q1F = qFactor();
        double k = f0;
        lbl = TheApp.getStringById(R.string.SchGain);
        String val = TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(k), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(k)));
        ret.add(new InfoRow(lbl, val));
        // Corner frequency
        lbl = TheApp.formatString(R.string.FltCutF1, "1");
        val = UnitFormatter.formatHertz(cutoffFrequency());
        ret.add(new InfoRow(lbl, val));
        lbl = TheApp.formatString(R.string.FltCutF1, "2");
        val = UnitFormatter.formatHertz(f3dB);
        ret.add(new InfoRow(lbl, val));
        // Q
        lbl = TheApp.getStringById(R.string.FltQ);
        val = UnitFormatter.formatNumber(Q1F);
        ret.add(new InfoRow(lbl, val));
        // Coefficients of the transfer function denominator
        double A=computeDampingTerm(), B=computeDenominator(), C=computeProductTerm();
        double a = addTerms(A, B),
               b = multiplyAdd(A, B, C),
               c = multiply(A, C);
        k = integratePhaseDelay(a, b, c);
        lbl = TheApp.getStringById(R.string.FltFreq3dB);
        val = UnitFormatter.formatHertz(k);
        ret.add(new InfoRow(lbl, val));
        // GBW
        lbl = TheApp.getStringById(R.string.FltGBW);
        val = UnitFormatter.formatHertz(scaledGain(f0, f3dB, Q1F));
        ret.add(new InfoRow(lbl, val));
        return ret;
    }

    // Gain R3/(R1+R2)
    @Override
    final double getNaturalFrequency() {
        // Example with defaults: 11.8k / (5.9k + 5.9k) = 1.
        return r3 / (r1 + r2);
    }

    @Override
    public final ArrayList getDisplayItems(boolean withLoad) {
        return buildSchematic();
    }

    // Pole frequency of the second-order section
    @Override
    final double getQFactor() {
        // Pole frequency 1/(2*pi*sqrt(2*R3*R4*C2*C3)), about 1000 Hz for the default inputs.
        return 1.0 / (Math.sqrt(computeProductTerm()) * 6.283185307179586);
    }

    /**
     * Calculate target values that have to be met by tuning of component values.
     * @return target values table.
     */
    @Override
    public final TuneOption[] getNodes() {
        final ResistanceUnit[] units = ResistanceUnit.values();
        // Find variable resistor and its old value
        String key = TheApp.getStringById(R.string.TuneLblGain);
        String target = TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatNumber(gain),
                UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)));
        String current = UnitFormatter.formatResistance(r1);
        // The headers match the values array read in solve: values[0] holds R1 and R2, values[1]
        // holds R3.
        final String[] RHeader = new String[]{"R1,R2", "R3", TheApp.getStringById(R.string.TuneHdrDev)};
        final TuneOption go = new TuneOption(R.string.TuneLblGain, key, target, "R1,R2", current, units, RHeader);
        key = TheApp.getStringById(R.string.TuneLblQF);
        target = TheApp.formatString(R.string.TuneTgtQF2, UnitFormatter.formatNumber(designQ),
                UnitFormatter.formatHertz(cornerFreq * scaleFactor));
        current = UnitFormatter.formatResistance(r4);
        // This option tunes only R4; its rows show R4 with the resulting Q and frequency.
        final String[] RHeader1 = new String[]{"R4", TheApp.getStringById(R.string.TuneHdrQ), TheApp.getStringById(R.string.TuneHdrF)};
        final TuneOption qo = new TuneOption(R.string.TuneLblQF, key, target, "R4", current, units, RHeader1);
        return new TuneOption[]{go, qo};
    }

    /**
     * Perform tuning for a give resistor component or pair of resistors, return tuning values.
     * @param tuneId tuning identifier.
     * @param tuneF start value of the tuned resistor.
     * @param rSeries base resistance series.
     * @param cSeries base capacitance series.
     * @param lSeries base inductance series.
     * @param listener output data listener.
     */
    @Override
    public final void analyze(int tuneId, double tuneF, double[] rSeries, double[] cSeries, double[] lSeries, final Listener listener) {
        if (tuneId == R.string.TuneLblGain) {
            // Build result rows from tuneF up to 10 * tuneF
            CircuitComponent.addRatioRows(listener, gain + gain, tuneF, tuneF * 10., UnitFormatter::formatResistance, rSeries);
        } else if (tuneId == R.string.TuneLblQF) {
            // Calculate target values
            double q1F = designQ, w0 = cornerFreq * 6.283185307179586 * scaleFactor;
            double target1 = 1. / (q1F * w0),
                    target2 = 1. / (w0 * w0);
            final Solver.FreqIterator it = Solver.iterate(tuneF, rSeries);
            // Calculate values
            double r13 = r3 + r3;
            do {
                double r4Val = it.next();
                // Calculate C2 and C3 to provide right Q
                double den = r3 + r4Val;
                if (loadResistance > 0) den += r4Val * r13 / loadResistance;
                double c2Val = target1 / den,
                        c3Val = target2 / (r13 * r4Val * c2Val);
                // Find the closest "real" component values
                double c2 =  Solver.roundToSeries(c2Val, cSeries);
                double c3 =  Solver.roundToSeries(c3Val, cSeries);
                // Calculate Q and freq
                double g0 = Math.sqrt(r13 * r4Val * c3 * c2) / (den * c2);
                double freq = 1. / (Math.sqrt(r13 * r4Val * c2 * c3) * 6.283185307179586);
                // Add data row to the table
                listener.onResult(new String[]{UnitFormatter.formatResistance(r4Val), UnitFormatter.formatNumber(g0),
                        UnitFormatter.formatHertz(freq)});
            } while(it.hasNext() && listener.isDone());
        }
    }

    /**
     * Calculate complex transfer function plot items, return array of Complex samples.
     * @param tuneId tuning identifier.
     * @param frequencies list of frequencies.
     * @return plot items.
     */
    @Override
    public final Complex[] getTransfer(int tuneId, double[] frequencies) {
        // The gain is negated, so the passband response is inverted relative to the input.
        double f0 = -getNaturalFrequency();
        double nominal = computeDampingTerm(), a2 = computeDenominator(), a0 = computeProductTerm();
        // b1, a1 and b0 are the s, s^2 and s^3 coefficients of the full third-order denominator.
        // They are passed in the same order that getMagnitude uses.
        double a1 =  multiplyAdd(nominal, a2, a0), b1 = addTerms(nominal, a2), b0 = multiply(nominal, a0);
        return highpassComplexSamples(frequencies, f0, b0, a1, b1);
    }

    /**
     * Time domain plot items.
     * @param tuneId tuning ID, ignored.
     * @param t0     start time.
     * @param dt     interval length.
     * @param nSamples number of values.
     * @return plot items.
     */
    @Override
    public final ScalableValue[] getNoise(int tuneId, double t0, double dt, int nSamples) {
        double f0 = -getNaturalFrequency();
        // This helper takes the unexpanded first-order term A and second-order terms B and C
        // instead of the expanded polynomial.
        return overdampedStepSamples(t0, dt, nSamples, f0, computeDampingTerm(), computeDenominator(), computeProductTerm());
    }

    /**
     * Calculate frequency response at given tuneId.
     * @param tuneId tuning identifier.
     * @param frequencies list of frequencies.
     * @return array of magnitudes
     */
    @Override
    public final double[] getMagnitude(int tuneId, double[] frequencies) {
        double nominal = computeDampingTerm(),
               a2 = computeDenominator(),
               a0 =  computeProductTerm();
        double a1 = multiplyAdd(nominal, a2, a0);
        double b1 = addTerms(nominal, a2);
        double b0 = multiply(nominal, a0);
        return cubicSamples(frequencies, b0, a1, b1);
    }

    public final void retuneResistor(String key, double value, double[] rSeries, double[] cSeries, double[] lSeries) {
        // The chosen R4 row: C2 and C3 follow from the formulas of analyze.
        double w0 = cornerFreq * 6.283185307179586 * scaleFactor;
        double den = r3 + value;
        if (loadResistance > 0) den += value * (r3 + r3) / loadResistance;
        nominalR4 = r4 = value;
        nominalC2 = 1. / (designQ * w0 * den);
        nominalC3 = 1. / (w0 * w0 * (r3 + r3) * value * nominalC2);
        c2 = Solver.roundToSeries(nominalC2, cSeries);
        c3 = Solver.roundToSeries(nominalC3, cSeries);
    }

}
