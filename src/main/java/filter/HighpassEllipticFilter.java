package filter;

import calc2.AnalysisException;
import calc2.CapacitanceUnit;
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
import numeric.RootFinder;

import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.io.Serializable;
import java.util.ArrayList;

// Three-pole elliptic highpass filter stage.
final class HighpassEllipticFilter extends FilterBase
implements Network, Serializable {
    // User attributes.
    private double cornerFreq;  // corner frequency
    private double ripple;  // passband ripple
    private double attenuation;  // stopband attenuation

    // Tuning targets.
    private double targetFreq1;
    private double targetFreq2;
    private double targetQ;

    // Nominal component values.
    private double r1Ohms;
    private double r2Ohms;
    private double r3Ohms;
    private double r4Ohms;
    private double r5Ohms;
    private double r6Ohms;
    private double c1Farads;
    private double c2Farads;
    private double c3Farads;
    // Scaled component values.
    private double r1Scaled;
    private double r2Scaled;
    private double r3Scaled;
    private double r4Scaled;
    private double r5Scaled;
    private double r6Scaled;
    private double c1Scaled;
    private double c2Scaled;
    private double c3Scaled;

    // Targets of the solver equations.
    private double tolerance1;
    private double tolerance2;
    private double tolerance3;
    private double minRelTolerance;
    // Solution of the solver equations over the capacitance, the same for every capacitor value.
    private double[] solution;

    /**
     * Component fields start at -1 until computeTable assigns nominal values and computeResponse
     * derives the scaled ones.
     */
    HighpassEllipticFilter(final int poles) {
        super(FilterTopology.HighpassThreePoleElliptic, poles);
        cornerFreq = 0;
        ripple = 0;
        attenuation = 0;
        targetFreq1 = 0;
        targetFreq2 = 0;
        targetQ = 0;
        r1Ohms = -1;
        r2Ohms = -1;
        r3Ohms = -1;
        r4Ohms = -1;
        r5Ohms = -1;
        r6Ohms = -1;
        c1Farads = -1;
        c2Farads = -1;
        c3Farads = -1;
        r1Scaled = -1;
        r2Scaled = -1;
        r3Scaled = -1;
        r4Scaled = -1;
        r5Scaled = -1;
        r6Scaled = -1;
        c1Scaled = -1;
        c2Scaled = -1;
        c3Scaled = -1;

        // Input parameters: corner frequency, passband ripple and stopband attenuation.
        final var context = getContext();
        // The two numbers after each default string bracket that default: 1000 lies within 1 to
        // 1e9, 1 within 0.001 to 3, and 40 within 3 to 200.
        context.put("Freq", new Message(
                3,
                R.string.FltInCornerFreq, "1000", 1, 1000000000));
        context.put("RdB", new Message(
                3,
                R.string.FltInRipple, "1", 0.001, 3));
        context.put("A", new Message(
                3,
                R.string.FltInAttEll, "40", 3, 200));
    }

    static ArrayList defaultComponents() {
        final ArrayList items = new ArrayList();
        // Opamp.
        items.add(new Component(
                400, 100, SchematicElement.OPAMP, "U1", 50, -15, 50, -100));
        // Resistors.
        items.add(new Component(
                150, -50, SchematicElement.RESISTOR_VERTICAL, "R1", 20, -20, 20, -40));
        items.add(new Component(
                175, 150, SchematicElement.RESISTOR, "R2", 0, 20, 30, 20));
        items.add(new Component(
                250, 100, SchematicElement.RESISTOR_VERTICAL, "R3", -50, -10, -20, -30, 1));
        items.add(new Component(
                225, -25, SchematicElement.RESISTOR, "R4", -10, -35, 25, -35));
        items.add(new Component(
                350, -50, SchematicElement.RESISTOR_VERTICAL, "R5", 20, -20, 20, -40));
        items.add(new Component(
                375, 150, SchematicElement.RESISTOR, "R6", 0, 20, 30, 20));
        // Capacitors.
        items.add(new Component(
                75, 150, SchematicElement.CAPACITOR, "C1", 0, 25, 12, -40, 2));
        items.add(new Component(
                175, 25, SchematicElement.CAPACITOR, "C2", 25, 10, 25, -25));
        items.add(new Component(
                275, 25, SchematicElement.CAPACITOR, "C3", 0, 45, 0, 25));
        // Ground symbols.
        items.add(new Component(
                150, -125, SchematicElement.GROUND));
        items.add(new Component(
                350, -125, SchematicElement.GROUND));

        // Wires.
        items.add(new Polyline(
                new float[]{0, 50}, new float[]{150, 150}));
        items.add(new Polyline(
                new float[]{125, 150, 150, 200}, new float[]{150, 150, -25, -25}));
        items.add(new Polyline(
                new float[]{450, 600}, new float[]{150, 150}));
        items.add(new Polyline(
                new float[]{250, 350, 350}, new float[]{150, 150, 75}));
        items.add(new Polyline(
                new float[]{225, 250}, new float[]{25, 25}));
        items.add(new Polyline(
                new float[]{250, 550}, new float[]{125, 125}));
        items.add(new Polyline(
                new float[]{300, 350, 350, 325}, new float[]{-25, -25, 25, 25}));
        items.add(new Polyline(
                new float[]{550, 550}, new float[]{50, 150}));
        // Junction points.
        items.add(new Junction(150, -25));
        items.add(new Junction(150, 25));
        items.add(new Junction(150, 150));
        items.add(new Junction(250, 25));
        items.add(new Junction(350, -25));
        items.add(new Junction(350, 25));
        items.add(new Junction(350, 150));
        items.add(new Junction(550, 125));
        items.add(new Junction(550, 150));

        // Add labels.
        items.add(new TextLabel(
                "G", 125, -200));
        items.add(new TextLabel(
                "F", 125, -225));
        items.add(new TextLabel(
                "Q", 125, -250));
        return items;
    }

    // Passband gain of the stage.
    @Override
    final double getNaturalFrequency() {
        return 1;
    }

    // Minimum opamp GBW for the given gain, taken at the second pole pair.
    final private double evalTransfer(
            final double naturalFreq, final Roots roots) {
        // Only the second pole pair enters, so the first pair has no effect on the reported GBW.
        return scaledGain(naturalFreq, roots.poles[1], roots.weights[1]);
    }

    // Denominator of the transfer function:
    //   denominatorCoeff0 + numeratorCoeff2 s + numeratorCoeff1 s^2 + productAllCoeffs s^3
    private double denominatorCoeff0() {
        return r1Scaled*(r2Scaled + r4Scaled) + r2Scaled*(r4Scaled + r5Scaled);
    }

    private double numeratorCoeff2() {
        return (((c1Scaled*r1Scaled + (c2Scaled + c3Scaled)*r3Scaled)*
                (r4Scaled + r5Scaled)*r2Scaled) +
                (c2Scaled*r1Scaled*((r4Scaled + r2Scaled)*
                r3Scaled + r4Scaled*(r6Scaled + r2Scaled))) +
                (c3Scaled*(r1Scaled*r3Scaled*(r2Scaled + r4Scaled) -
                        r4Scaled*r5Scaled*r6Scaled)));
    }

    private double numeratorCoeff1() {
        return (((c2Scaled + c3Scaled)*(r4Scaled + r5Scaled)*
                r1Scaled*r2Scaled*r3Scaled*c1Scaled) +
                (r4Scaled*c3Scaled*(r2Scaled*r3Scaled*
                c2Scaled*(r1Scaled + r5Scaled) -
                (r1Scaled*r5Scaled*r6Scaled*c1Scaled))));
    }

    private double productAllCoeffs() {
        return (r1Scaled*r2Scaled*r3Scaled*r4Scaled*
                r5Scaled*c1Scaled*c2Scaled*c3Scaled);
    }

    // Numerator of the transfer function:
    //   derivCoeff1 s + derivCoeff2 s^2 + derivCoeff3 s^3
    private double derivCoeff1() {
        return (c1Scaled*r1Scaled*
                (r2Scaled*r5Scaled - r4Scaled*r6Scaled));
    }

    private double derivCoeff2() {
        return (c1Scaled*r1Scaled*
                (r2Scaled*r3Scaled*r5Scaled*
                        (c2Scaled + c3Scaled) -
                        r4Scaled*r6Scaled*
                                (((c2Scaled + c3Scaled)*r3Scaled + c3Scaled*r5Scaled))));
    }

    private double derivCoeff3() {
        return (c1Scaled*c2Scaled*c3Scaled*
                r1Scaled*r2Scaled*r3Scaled*r4Scaled*r5Scaled);
    }

    // Residual function for the root finder.
    private RootFinder.RootFunction buildSolverFunction(
            final double baseParam, final double maxRelTolerance1,
            final double maxRelTolerance2, final double maxRelTolerance3,
            final double k) {
        // Inside the lambda, k (the reactance of the equal capacitors at the corner, also R6) and
        // 1/ω go to evalResiduals, baseParam goes to its last target, which f[3] subtracts. The
        // three tolerances become the constant offsets of f[0], f[1] and f[2].
        return (x, f) -> evalResiduals(k, 1/(2*Math.PI*cornerFreq),
                    maxRelTolerance1, maxRelTolerance2, maxRelTolerance3, baseParam, x, f);
    }

    /**
     * Holds four residuals for the four unknowns x[0..3] (1/(ω·R) of R1, R4, R3 and R5), and the
     * root finder drives each f[i] toward zero. f[0..2] are the s, s² and s³ coefficients and
     * f[3] the s² numerator coefficient of the lowpass the stage maps to (s → ω²/s), written with
     * the same circuit polynomial as numeratorCoeff2, numeratorCoeff1, productAllCoeffs and the
     * derivCoeff methods, minus their targets. Both arrays need at least four entries.
     */
    private static void evalResiduals(
            final double k, final double tau,
            final double maxRelTolerance1, final double maxRelTolerance2, final double maxRelTolerance3, final double target4,
            final double[] x, final double[] f) {
        final var r1 = x[0];
        final var r2 = x[1];
        final var r3 = x[2];
        final var r4 = x[3];
        // z is R2, which keeps the s² numerator term at zero. A zero r2 makes z non-finite, and a
        // zero z gives infinities or NaN below.
        final double z = (r4*2 + r3)*k/(r2*2);
        final double pairSum = r2*r1 + r4*r1 + r4*r2;
        f[0] = (r1 + 2*r2 + 3*r4)*k - r3*k*k/z - maxRelTolerance1;
        f[1] = (2*pairSum + (2*r4 + r2)*r3)*k*k + (2*r4*tau + (r4 - r1)*r3*k)*k*k/z - maxRelTolerance2;
        f[2] = (pairSum + r4*tau/z)*r3*k*k*k - maxRelTolerance3;
        f[3] = k*k*r3*(r2 - r4*k/z) - target4;
    }

    private double computeMainGain() {
        // Return the minimum opamp GBW.
        final double divisor = denominatorCoeff0();
        final double n2 = numeratorCoeff2()/divisor;
        final double n1 = numeratorCoeff1()/divisor;
        final double n0 = productAllCoeffs()/divisor;
        // Frequencies and Q factors of the stages.
        final var roots = cubicRoots(n2, n1, n0);
        final var naturalFreq = getNaturalFrequency();
        return evalTransfer(naturalFreq, roots);
    }

    // Filter interface methods.
    public final void setTuneParam(String key, double val, double[] limits,
                                   double[] mins, double[] maxs) {
        // The named capacitors (C1, C2 and C3, from the QF option) take val; the resistors follow
        // as in the QF rows of analyze and snap to the series.
        sizeForCapacitor(val, limits, mins);
    }

    /**
     * Sets C1 = C2 = C3 = c with the resistors of the solution scaled to it (R6 = 1/(ω·c), R2
     * from R3, R4, R5 and R6 as in analyze), snaps them to the series and returns the summed
     * relative error of the snapped coefficients against the targets.
     */
    private double sizeForCapacitor(final double c, final double[] limits, final double[] mins) {
        final double divisor = 2*Math.PI*cornerFreq;
        c1Farads = c2Farads = c3Farads = c;
        r1Ohms = 1/(solution[0]*c*divisor);
        r4Ohms = 1/(solution[1]*c*divisor);
        r3Ohms = 1/(solution[2]*c*divisor);
        r5Ohms = 1/(solution[3]*c*divisor);
        r6Ohms = 1/(divisor*c);
        computeResponse(limits, mins, null);
        r2Ohms = r4Scaled*r6Scaled*(1/(2*r3Scaled) + 1/r5Scaled);
        r2Scaled = Solver.roundToSeries(r2Ohms, limits);
        final double w2 = divisor*divisor;
        return Math.abs(numeratorCoeff1()/productAllCoeffs()/w2/tolerance1 - 1)
                + Math.abs(numeratorCoeff2()/productAllCoeffs()/(w2*w2)/tolerance2 - 1)
                + Math.abs(denominatorCoeff0()/productAllCoeffs()/(w2*w2*w2)/tolerance3 - 1)
                + Math.abs(derivCoeff1()/derivCoeff3()/(w2*w2)/minRelTolerance - 1);
    }

    @Override
    public final void solve(
            final int paramID, final  String [] tuneParams, final  double[] limits,
            final double[] mins, final double[] maxs) throws AnalysisException {
        // Only the TuneLblQF id is handled, and any other id returns without effect. A parse
        // failure is rethrown as AnalysisException with the parser's message.
        if (paramID == R.string.TuneLblQF)
            try {
                setTuneParam ("C1", UnitFormatter.parseValue (tuneParams[0]),
                        limits, mins, maxs);
            }
            catch (final NumberFormatException err) {
                throw new AnalysisException(err.getMessage());
            }
    }

    @Override
    public final double[] frequencyResponse(final double[] freqs) {
        // Magnitude of the response at the given frequencies.
        final double sf = 2*Math.PI;  // Hz to rad/s
        final double o0 = denominatorCoeff0();
        final double o2 = numeratorCoeff2();
        final double o1 = numeratorCoeff1();
        final double oi = productAllCoeffs();
        final double r1 = r1Scaled;
        final double r2 = r2Scaled;
        final double r3 = r3Scaled;
        final double r4 = r4Scaled;
        final double r5 = r5Scaled;
        final double r6 = r6Scaled;
        final double c1 = c1Scaled;
        final double c2 = c2Scaled;
        final double c3 = c3Scaled;
        final double n1 = ((r2 + r4)*r1 + (r4 + r5)*r2)*c1;
        final double n2 = c1*((c2 + c3)*(r4 + r5)*r2*r3
                + r1*c2*((r6 + r3 + r2)*r4 + r2*r3)
                + (r1*r3*(r2 + r4) - r4*r5*r6)*c3);
        final double n3 = r2*r3*r4*c1*c2*c3*(r1 + r5);
        final var freqsCount = freqs.length;
        final var s = new double[freqsCount];
        for (var i = 0; i < freqsCount; i++) {
            final double p = freqs[i]*sf;
            final double pp = p*p;
            final var numerator = new Complex(
                    o0 - o1*pp, p*(o2 - oi*pp));
            // At zero frequency both parts of the divisor are zero, because each contains a factor
            // of p.
            s[i] = numerator.divide(n2*pp, p*(n1 - pp*n3)).magnitude();
        }
        return s;
    }

    // Table attributes.

    @Override
    public final ComponentValue findNode(
            final String ref, final boolean scaling) {
        // An unknown ref returns null, so callers must handle null. The U1 row recomputes the
        // minimum GBW on every call.
        return switch (ref) {
            case "C1" -> new ComponentValue(this, ref, 4, c1Farads, c1Scaled);
            case "C2" -> new ComponentValue(this, ref, 4, c2Farads, c2Scaled);
            case "C3" -> new ComponentValue(this, ref, 4, c3Farads, c3Scaled);
            case "R1" -> new ComponentValue(this, ref, 1, r1Ohms, r1Scaled);
            case "R2" -> new ComponentValue(this, ref, 1, r2Ohms, r2Scaled);
            case "R3" -> new ComponentValue(this, ref, 1, r3Ohms, r3Scaled);
            case "R4" -> new ComponentValue(this, ref, 1, r4Ohms, r4Scaled);
            case "R5" -> new ComponentValue(this, ref, 1, r5Ohms, r5Scaled);
            case "R6" -> new ComponentValue(this, ref, 1, r6Ohms, r6Scaled);
            case "U1" -> new ComponentValue(this, ref, 47, TheApp.getStringById(R.string.LblOA)).
                    addRow(TheApp.getStringById(R.string.ICMinGBW),
                    UnitFormatter.formatHertz(computeMainGain()));
            default -> null;
        };
    }

    @Override
    public final ArrayList getPrimaryItems(final boolean scaling) {
        // Add all components.
        final var items = new ArrayList<ComponentValue>();
        items.add(new ComponentValue(this, "C1", 4, c1Farads, c1Scaled));
        items.add(new ComponentValue(this, "C2", 4, c2Farads, c2Scaled));
        items.add(new ComponentValue(this, "C3", 4, c3Farads, c3Scaled));
        items.add(new ComponentValue(this, "R1", 1, r1Ohms, r1Scaled));
        items.add(new ComponentValue(this, "R2", 1, r2Ohms, r2Scaled));
        items.add(new ComponentValue(this, "R3", 1, r3Ohms, r3Scaled));
        items.add(new ComponentValue(this, "R4", 1, r4Ohms, r4Scaled));
        items.add(new ComponentValue(this, "R5", 1, r5Ohms, r5Scaled));
        items.add(new ComponentValue(this, "R6", 1, r6Ohms, r6Scaled));

        // Add the main opamp with minimum GBW.
        final var naturalFreq = getNaturalFrequency();
        final var divisor = denominatorCoeff0();
        final var n2 = numeratorCoeff2()/divisor;
        final var n1 = numeratorCoeff1()/divisor;
        final var n0 = productAllCoeffs()/divisor;
        // Frequencies and Q factors of the stages.
        final var roots = cubicRoots(n2, n1, n0);
        final var opampValue = new ComponentValue(this, "U1", 47,
                TheApp.getStringById(R.string.LblOA)).addRow(
                TheApp.getStringById(R.string.ICMinGBW),
                UnitFormatter.formatHertz(evalTransfer(naturalFreq, roots)));
        items.add(opampValue);

        final var gainStr = formatGainInfo(naturalFreq);
        // The refs G, F and Q match the text labels placed by defaultComponents, which ties these
        // rows to those labels.
        items.add(new ComponentValue(this, "G", -49, gainStr));
        final var cutoffStr = TheApp.formatString(R.string.FltSchCutoffFreq2,
                UnitFormatter.formatHertz(roots.poles[0]),
                UnitFormatter.formatHertz(roots.poles[1]));
        items.add(new ComponentValue(this, "F", -49, cutoffStr));
        final var qStr = TheApp.formatString(R.string.FltSchQ2,
                UnitFormatter.formatNumber(roots.weights[0]),
                UnitFormatter.formatNumber(roots.weights[1]));
        items.add(new ComponentValue(this, "Q", -49, qStr));
        return items;
    }

    @Override
    public final float[][] getCurve() {
        return new float [][] {{1.0f}, {1.0f}, {1.0f}};
    }

    @Override
    public final ArrayList getSecondaryItems(final boolean scaling) {
        final var items = new ArrayList<InfoRow>();

        final var naturalFreq = getNaturalFrequency();
        final var divisor = denominatorCoeff0();
        final var n2 = numeratorCoeff2()/divisor;
        // These normalised coefficients repeat the steps in computeMainGain and getQFactor. Keep
        // all of them consistent when the polynomial changes.
        final var n1 = numeratorCoeff1()/divisor;
        final var n0 = productAllCoeffs()/divisor;
        // Frequencies and Q factors of the stages.
        final var roots = cubicRoots(n2, n1, n0);
        final var minGBW = evalTransfer(naturalFreq, roots);
        final var ratio2 = roots.poles[1];

        items.add(new InfoRow(
                TheApp.getStringById(R.string.SchGain),
                TheApp.formatString(R.string.SchGain2,
                        UnitFormatter.formatNumber(naturalFreq),
                        UnitFormatter.formatDb(
                                UnitFormatter.ratioToDb20(naturalFreq)))));
        items.add(new InfoRow(
                TheApp.formatString(R.string.FltCutF1, "1"),
                UnitFormatter.formatHertz(roots.poles[0])));
        items.add(new InfoRow(
                TheApp.getStringById(R.string.FltQ),
                UnitFormatter.formatNumber(roots.weights[0])));
        items.add(new InfoRow(
                TheApp.formatString(R.string.FltCutF1, "2"),
                UnitFormatter.formatHertz(ratio2)));
        items.add(new InfoRow(
                TheApp.getStringById(R.string.FltQ),
                UnitFormatter.formatNumber(roots.weights[1])));
        items.add(new InfoRow(
                TheApp.getStringById(R.string.FltGBW),
                UnitFormatter.formatHertz(minGBW)));
        return items;
    }

    @Override
    public final ArrayList getDisplayItems(final boolean scaling) {
        return defaultComponents();
    }

    @Override
    final double getQFactor() {
        final var divisor = denominatorCoeff0();
        final var n2 = numeratorCoeff2()/divisor;
        final var n1 = numeratorCoeff1()/divisor;
        final var n0 = productAllCoeffs()/divisor;
        // Frequencies and Q factors of the stages.
        final var roots = cubicRoots(n2, n1, n0);
        // This returns the second entry of poles, the same value the tables report as F2.
        return roots.poles[1];
    }

    @Override
    public final void computeTable(final double[] limits,
                                   final double[] mins, final double[] maxs) {
        // The solver equations scale with the capacitance, so they are solved once for the
        // reactance k = 1 Ω (C = 1/ω) from a grid of start points; the positive solution with the
        // smallest spread is kept.
        final var divisor = 2*Math.PI*cornerFreq;
        final var tolerance = Math.min(Math.min(
                Math.min(tolerance1, tolerance2), tolerance3),
                minRelTolerance)*0.001;
        final var solverFunction = buildSolverFunction(
                minRelTolerance, tolerance1, tolerance2, tolerance3, 1);
        final var result = new double [4];
        double spread = Double.MAX_VALUE;
        for (var start = 0; start < 625; start++) {
            for (var i = 0; i < 4; i++) {
                result[i] = Math.pow(10, start/(int) Math.pow(5, i)%5 - 2)/divisor;
            }
            try {
                RootFinder.solve(solverFunction, result, tolerance, 100);
                final double min = Math.min(Math.min(result[0], result[1]), Math.min(result[2], result[3]));
                final double max = Math.max(Math.max(result[0], result[1]), Math.max(result[2], result[3]));
                if (min > 0 && max/min < spread) {
                    spread = max/min;
                    solution = new double[4];
                    for (var i = 0; i < 4; i++) {
                        solution[i] = result[i]*divisor;
                    }
                }
            } catch (final Exception err) {
                // Try the next start point.
            }
        }
        if (solution == null) {
            return;
        }
        // The equal capacitors step through one decade; the value whose snapped parts come
        // closest to the targets is kept.
        double bestCap = 0;
        double bestError = Double.MAX_VALUE;
        final var it = Solver.iterate(defaultStep(cornerFreq), mins);
        do {
            final double c = it.next();
            final double error = sizeForCapacitor(c, limits, mins);
            if (error < bestError) {
                bestError = error;
                bestCap = c;
            }
        } while (it.hasNext());
        sizeForCapacitor(bestCap, limits, mins);
    }

    @Override
    public final void computeResponse(final double[] limits,
                                      final double [] mins, final double [] maxs) {
        // Set up scaled resistor and capacitor values.
        c1Scaled = Solver.roundToSeries(c1Farads, mins);
        c2Scaled = Solver.roundToSeries(c2Farads, mins);
        c3Scaled = Solver.roundToSeries(c3Farads, mins);

        r1Scaled = Solver.roundToSeries(r1Ohms, limits);
        r2Scaled = Solver.roundToSeries(r2Ohms, limits);
        r3Scaled = Solver.roundToSeries(r3Ohms, limits);
        r4Scaled = Solver.roundToSeries(r4Ohms, limits);
        r5Scaled = Solver.roundToSeries(r5Ohms, limits);
        r6Scaled = Solver.roundToSeries(r6Ohms, limits);
    }

    @Override
    public final void calculate(final DataMap context) throws AnalysisException {
        attenuation = context.getDouble("A");
        cornerFreq = context.getDouble("Freq");
        ripple = context.getDouble("RdB");
        // The elliptic lowpass with its passband edge at the corner: real pole σ, pole pair of
        // magnitude m and real part -a, zero at ωz. The solver targets are its denominator
        // coefficients (1 + s/σ)(1 + 2a·s/m² + s²/m²) and 1/ωz² over the corner, and the stage
        // maps it to the highpass, whose poles lie at the corner over σ and over m.
        final double[][] prototype = FreqScale.ellipticPrototype(3, ripple, attenuation);
        final double w = 2*Math.PI*cornerFreq;
        final double sigma = -prototype[3][0];
        final double a = -prototype[1][0];
        final double m2 = a*a + prototype[2][0]*prototype[2][0];
        tolerance1 = (1/sigma + 2*a/m2)/w;
        tolerance2 = (2*a/(sigma*m2) + 1/m2)/(w*w);
        tolerance3 = 1/(sigma*m2*w*w*w);
        minRelTolerance = 1/(prototype[0][0]*prototype[0][0]*w*w);
        targetFreq1 = cornerFreq/sigma;
        targetFreq2 = cornerFreq/Math.sqrt(m2);
        targetQ = Math.sqrt(m2)/(2*a);
    }

    //============================================================
    // Tuning.
    //============================================================

    @Override
    public final TuneOption[] getNodes() {
        // Tuning option for the filter stage.
        final var tunableNode = CapacitanceUnit.values();
        // The header array has four columns in the same order as the strings analyze reports for
        // each capacitor step.
        return new TuneOption[]{new TuneOption(
                R.string.TuneLblQF, TheApp.getStringById(R.string.TuneLblQF),
                TheApp.formatString(R.string.TuneTgtQF3,
                        UnitFormatter.formatHertz(targetFreq1),
                        UnitFormatter.formatNumber(targetQ),
                        UnitFormatter.formatHertz(targetFreq2)),
                "C1,C2,C3", UnitFormatter.formatFarads(c1Scaled),
                tunableNode, new String[]{
                "C1,C2,C3", TheApp.formatString(R.string.TuneHdrF1, "1"),
                TheApp.getStringById(R.string.TuneHdrQ),
                TheApp.formatString(R.string.TuneHdrF1, "2")
        })};
    }

    @Override
    public final void analyze(final int paramID, final double maxCap,
                              final double[] limits, final double[] mins, final double[] maxs,
                              final Network.Listener context) {
        // Step through capacitor values and report F1, Q and F2 for each.
        if (paramID == R.string.TuneLblQF) {
            // Solver unknowns are conductance-like values, and each resistor is
            // 1/(x*2*pi*cornerFreq). Each solve starts from the solution found by computeTable,
            // scaled to C1. A cornerFreq of zero makes divisor zero and k infinite.
            final var divisor = 2*Math.PI*cornerFreq;
            final var result = new double [4];
            // The stopping tolerance is a thousandth of the smallest solver target, usually
            // tolerance3 (the s³ coefficient).
            final var tolerance = Math.min(Math.min(
                    Math.min(tolerance1, tolerance2), tolerance3),
                    minRelTolerance)*0.001;
            final var it = Solver.iterate(maxCap, mins);
            // The body runs before hasNext is checked, so the iterator must yield at least one
            // value.
            do {
                final double C1 = it.next();  // capacitance in farads
                // k is the reactance magnitude of C1 at the corner frequency. For example, 1000 Hz
                // and 100 nF give about 1591.5 ohms. The same value is scaled into R6 below.
                final double k = 1/(divisor*C1);
                try {
                    final var solverFunction = buildSolverFunction(
                            minRelTolerance, tolerance1, tolerance2, tolerance3, k);
                    // The start point is reset for every C1, so a diverged solve never seeds the
                    // next one.
                    result[0] = solution[0]*C1;
                    result[1] = solution[1]*C1;
                    result[2] = solution[2]*C1;
                    result[3] = solution[3]*C1;
                    // The solve is capped at 100 iterations. Any exception it throws is caught
                    // below, and that C1 simply yields no row.
                    RootFinder.solve(
                            solverFunction, result, tolerance, 100);
                    final var r1 = result[0];
                    final var r2 = result[1];
                    final var r3 = result[2];
                    final var r4 = result[3];
                    // Only positive solutions give real components.
                    if (r1 > 0 && r2 > 0 && r3 > 0 && r4 > 0) {
                        // The unknowns map to resistors out of array order: x[0] gives R1, x[1]
                        // gives R4, x[2] gives R3 and x[3] gives R5. Keep this mapping in step
                        // with the residual equations if either one changes.
                        final var R1 = Solver.roundToSeries(1/(r1*divisor), limits);
                        final var R4 = Solver.roundToSeries(1/(r2*divisor), limits);
                        final var R3 = Solver.roundToSeries(1/(r3*divisor), limits);
                        final var R5 = Solver.roundToSeries(1/(r4*divisor), limits);
                        final var R6 = Solver.roundToSeries(k, limits);
                        final var twoK = k + k;
                        // R2 is derived from the already scaled R3, R4, R5 and R6 and from k, so
                        // those four must be computed first.
                        final var R2 = Solver.roundToSeries(
                                (1/(divisor*R3)*k + 1/(divisor*R5)*twoK)*R6
                                        /(1/(divisor*R4)*twoK), limits);
                        final var sumR2R4 = R2 + R4;
                        final var sumR5R4 = R5 + R4;
                        final var p0 = R1*sumR2R4 + R2*sumR5R4;
                        final var c1R1 = C1*R1;
                        final var twoC1 = C1 + C1;
                        // Each cubic coefficient is divided by p0, the s^0 term, so the polynomial
                        // handed to cubicRoots has a constant term of 1.
                        final var roots = cubicRoots(
                                ((c1R1 + twoC1*R3)*sumR5R4*R2
                                        + c1R1*((R2 + R6)*R4 + R3*sumR2R4)
                                        + (R1*R3*sumR2R4 - R4*R5*R6)*C1)/p0,
                                (twoC1*sumR5R4*R1*R2*R3*C1
                                        + R4*C1*(R2*R3*C1*(R1 + R5) - R1*R5*R6*C1))/p0,
                                R1*R2*R3*R4*R5*C1*C1*C1/p0);
                        // The column order C1, F1, Q, F2 matches the header array in getNodes. Q
                        // is taken from the second pole pair.
                        context.onResult(new String [] {
                                UnitFormatter.formatFarads(C1),
                                UnitFormatter.formatHertz(roots.poles[0]),
                                UnitFormatter.formatNumber(roots.weights[1]),
                                UnitFormatter.formatHertz(roots.poles[1])});
                    }
                } catch (final Exception err) {
                    // Try next C1.
                }
            } while (it.hasNext());
        }
    }

    @Override
    public final Complex[] getTransfer(
            final int elemType, final double[] frequencies) {
        // Transfer function at the given frequencies.
        final double sf = 2*Math.PI;  // Hz to rad/s

        final var divi0 = derivCoeff1();
        // The sign is flipped because s^2 equals -w^2 at s = jw. The real part of the numerator is
        // therefore -w^2*derivCoeff2, which is pp*divi1.
        final var divi1 = -derivCoeff2();
        final var divi2 = derivCoeff3();
        final var n0 = denominatorCoeff0();
        final var n2 = numeratorCoeff2();
        final var n1 = numeratorCoeff1();
        final var n3 = productAllCoeffs();
        final var freqsCount = frequencies.length;
        final var result = new Complex[freqsCount];
        for (var i = 0; i < freqsCount; i++) {
            final var p = frequencies[i]*sf;
            final var pp = p*p;
            final var sig_part = pp*divi1;
            final var sig_denom = (n0 - pp*n1);
            final var result_numerator = new Complex(
                    sig_part, p*(divi0 - pp*divi2));
            // The denominator at s = jw has real part D0 - w^2*N1 and imaginary part w*(N2 -
            // w^2*P). At zero frequency both parts of the denominator are zero.
            result[i] = result_numerator.divide(sig_denom, (n2 - pp*n3)*p);
        }
        return result;
    }

    @Override
    public final ScalableValue[] getNoise(
            final int innerPoints, final double start, final double end,
            final int gaussianPoints) {
        // The passband gain is passed with its sign flipped. Since getNaturalFrequency returns 1,
        // this is -1.
        final double naturalFreq = -getNaturalFrequency();
        final double divisor = denominatorCoeff0();
        final double c2 = numeratorCoeff2()/divisor;
        final double c1 = numeratorCoeff1()/divisor;
        final double c0 = productAllCoeffs()/divisor;
        return threePoleHighpassSamples(
                start, end, gaussianPoints,
                    naturalFreq, c0, c1, c2);
    }

    @Override
    public final double[] getMagnitude(
            final int elemType, final double[] frequencies) {
        // Get the magnitude response for given frequencies.
        final double divisor = denominatorCoeff0();
        final double c2 = numeratorCoeff2()/divisor;
        final double c1 = numeratorCoeff1()/divisor;
        final double c0 = productAllCoeffs()/divisor;
        return cubicSamples (frequencies, c0, c1, c2);
    }

}
