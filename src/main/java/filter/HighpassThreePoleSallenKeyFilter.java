/*
 * Sizes and evaluates a three-pole highpass Sallen-Key filter with three equal capacitors C1–C3,
 * resistors R1–R3 and an op-amp whose gain is set by an R4/R5 divider. calculate turns the gain,
 * corner frequency, approximation type and ripple inputs into a real-pole frequency and a
 * second-order section's frequency and Q. computeTable then picks R4/R5, steps through capacitor
 * values, has a root finder solve R1–R3 so the circuit's s, s² and s³ denominator coefficients hit
 * the target, and keeps the capacitor whose series-rounded parts come closest. Pole frequencies,
 * Q, gain, gain-bandwidth and response samples are all derived from the rounded value fields,
 * mostly through the three coefficient methods. calculate must run before computeTable or analyze,
 * because they read the frequencies, Q and normalizer it stores.
 */
package filter;

import schematic.Component;
import schematic.SchematicElement;
import schematic.Polyline;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.CapacitanceUnit;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Network;
import calc2.ResistanceUnit;
import calc2.SchematicPart;
import calc2.Solver;
import calc2.TuneOption;
import calc2.UnitFormatter;

import numeric.Complex;
import numeric.RootFinder;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

public class HighpassThreePoleSallenKeyFilter extends FilterBase implements Network, Serializable {

    /**
     * Frequency of the real pole in hertz, set by calculate.
     */
    private double stage1Freq = 0.0;
    /**
     * The entered corner frequency; the second-order section's angular frequency is
     * 2π·stage2Freq/freqNormalizer.
     */
    private double stage2Freq = 0.0;
    /**
     * Q of the second-order section, taken from FreqScale in calculate.
     */
    private double q2 = 0.0;
    /**
     * Requested passband gain as a ratio; the R4/R5 divider is chosen and tuned only when it is
     * above 1.
     */
    private double gain = 0.0;
    private double freqNormalizer = 0.0;
    /**
     * Nominal fields hold the solved or chosen part values before rounding, and start at -1.
     */
    private double r1Nominal = -1.0, r2Nominal = -1.0, r3Nominal = -1.0;
    private double r4Nominal = -1.0, r5Nominal = -1.0;
    private double c1Nominal = -1.0, c2Nominal = -1.0, c3Nominal = -1.0;
    /**
     * Value fields hold the series-rounded parts that every coefficient, response and display
     * method reads.
     */
    private double r1Value = -1.0, r2Value = -1.0, r3Value = -1.0;
    private double r4Value = -1.0, r5Value = -1.0;
    private double c1Value = -1.0, c2Value = -1.0, c3Value = -1.0;

    HighpassThreePoleSallenKeyFilter(final int filterTarget) {
        super(FilterTopology.HighpassThreePoleSallenKey, filterTarget);

        final AbstractMap<String, Message> context;
        context = this.getContext();
        // Each entry has a default text and an allowed range: gain 1 to 1000, 0 to 60 dB, corner
        // frequency 1 to 1e9, and ripple 0.001 to 3.
        context.put("Gain", new Message(3, R.string.FltInGain, "1", 1.0, 1000.0));
        context.put("GainDb", new Message(3, R.string.FltInGainDb, "0", 0.0, 60.0));
        context.put("Freq", new Message(3, R.string.FltInCornerFreq, "1000", 1.0, 1e+9));
        // T offers every ApproximationType with Butterworth as the default; calculate casts the
        // chosen object back to ApproximationType.
        context.put("T", new Message(5, R.string.ImpMatchInType, ApproximationType.Butterworth, ApproximationType.values()));
        context.put("RdB", new Message(3, R.string.FltInRipple, "1", 0.001, 3.0));
    }

    /**
     * Builds a new list on each call with the op-amp, three capacitors, five resistors, three
     * grounds, wires, junctions and text labels at fixed drawing coordinates; getDisplayItems
     * returns it as is.
     */
    static ArrayList schematicLayout() {
        final ArrayList components = new ArrayList<>();

        components.add(new Component(400, 175, SchematicElement.OPAMP, "U1", 50, -10, 50, -100));
        components.add(new Component(75, 150, SchematicElement.CAPACITOR, "C1", -15, -40, -35, -60));
        components.add(new Component(175, 150, SchematicElement.CAPACITOR, "C2", -15, -40, -35, -60));
        components.add(new Component(250, 150, SchematicElement.CAPACITOR, "C3", -10, -40, -30, -60));
        components.add(new Component(125, 25, SchematicElement.RESISTOR_VERTICAL, "R1", -50, -20, -20, -40, 1));
        components.add(new Component(300, 25, SchematicElement.RESISTOR_VERTICAL, "R2", -50, -20, -20, -40, 1));
        components.add(new Component(300, 200, SchematicElement.RESISTOR, "R3", 0, 20, 0, -35));
        components.add(new Component(350, 25, SchematicElement.RESISTOR_VERTICAL, "R4", 20, -20, 20, -40));
        components.add(new Component(475, 50, SchematicElement.RESISTOR, "R5", 0, -35, 0, -55));
        components.add(new Component(125, -50, SchematicElement.GROUND));
        components.add(new Component(300, -50, SchematicElement.GROUND));
        components.add(new Component(350, -50, SchematicElement.GROUND));
        // The wires run from the input at x = 0 to the output at x = 600.
        components.add(new Polyline(new float[]{0, 50}, new float[]{150, 150}));
        components.add(new Polyline(new float[]{125, 125, 150}, new float[]{50, 150, 150}));
        components.add(new Polyline(new float[]{225, 225, 275}, new float[]{150, 200, 200}));
        components.add(new Polyline(new float[]{300, 300, 375}, new float[]{50, 150, 150}));
        components.add(new Polyline(new float[]{350, 350, 450}, new float[]{100, 50, 50}));
        components.add(new Polyline(new float[]{375, 550, 550}, new float[]{200, 200, 50}));
        components.add(new Polyline(new float[]{550, 600}, new float[]{150, 150}));
        components.add(new schematic.Junction(125, 150));
        components.add(new schematic.Junction(225, 150));
        components.add(new schematic.Junction(300, 150));
        components.add(new schematic.Junction(350, 50));
        components.add(new schematic.Junction(550, 150));
        components.add(new schematic.Junction(550, 125));
        // These ids match the "G", "F", "Q" and "F3" entries added in getPrimaryItems, which
        // supply their text.
        components.add(new schematic.TextLabel("G", 125, -125));
        components.add(new schematic.TextLabel("F", 125, -150));
        components.add(new schematic.TextLabel("Q", 125, -175));
        components.add(new schematic.TextLabel("F3", 125, -200));

        return components;
    }

    // Equations for R1..R3 that give the target coefficients an1, bn1, cn1 with capacitors b, c, d.
    private RootFinder.RootFunction buildResidualFunction(final double an1,
                                                          final double bn1,
                                                          final double cn1,
                                                          final double b,
                                                          final double c,
                                                          final double d) {
        // The ratio is read once, when the function is built, so R4 and R5 must already hold their
        // final rounded values; the captured targets and capacitors stay fixed while the root
        // finder varies only vars.
        final double feedbackRatio = r5Value / r4Value;
        return (vars, out) -> evaluateResiduals(b, c, d, feedbackRatio, an1, bn1, cn1, vars, out);
    }

    /**
     * Solves the cubic again on every call; the list methods pass roots they have already computed
     * to gainBandwidthAt.
     */
    private double computeGainBandwidth() {
        return gainBandwidthAt(getNaturalFrequency(), FilterBase.cubicRoots(
                linearCoefficient(),
                quadraticCoefficient(),
                constantCoefficient()));
    }

    private double gainBandwidthAt(final double naturalFrequency,
                                   final FilterBase.Roots roots) {
        // Combines the gain with the second pole frequency and its weight.
        return FilterBase.scaledGain(naturalFrequency, roots.poles[1], roots.weights[1]);
    }

    /**
     * s coefficient of the denominator 1 + a·s + b·s² + c·s³. With C1 = C2 = C3 = 100 nF, R1 = R3
     * = 10 kΩ and no divider it is 2 ms + 2 ms = 4 ms.
     */
    private double linearCoefficient() {
        double value = (c1Value + c2Value) * r1Value + (c2Value + c3Value) * r3Value;
        // The positive-feedback term C3·R2·R5/R4 lowers the coefficient, and is left out when R4's
        // value is not positive, as for unity gain.
        if (r4Value > 0.0)
            value -= c3Value * r2Value * r5Value / r4Value;
        return value;
    }

    /**
     * s² coefficient. With the same parts and R2 = 10 kΩ: C1·C2·R1·R3 = 1e-6, plus
     * C3·R3·((C1+C2)·R1 + C2·R2) = 1e-3·3e-3 = 3e-6, giving 4e-6 s².
     */
    private double quadraticCoefficient() {
        double value = c1Value * c2Value * r1Value * r3Value
                + c3Value * r3Value * ((c1Value + c2Value) * r1Value + c2Value * r2Value);
        if (r4Value > 0.0)
            value -= c3Value * (c1Value + c2Value) * r1Value * r2Value * r5Value / r4Value;
        return value;
    }

    /**
     * s³ coefficient; with the same parts 1e-21·1e12 = 1e-9 s³.
     */
    private double constantCoefficient() {
        return c1Value * c2Value * c3Value * r1Value * r2Value * r3Value;
    }

    /**
     * Residuals of the s, s² and s³ denominator coefficients relative to their targets. These use
     * the same formulas as linearCoefficient, quadraticCoefficient and constantCoefficient, with b,
     * c, d in place of C1, C2, C3 and vars as R1, R2, R3. All three are zero at a solution.
     */
    private static void evaluateResiduals(final double b,
                                          final double c,
                                          final double d,
                                          final double feedbackRatio,
                                          final double an1,
                                          final double bn1,
                                          final double cn1,
                                          final double[] vars,
                                          final double[] fvals) {
        // vars holds R1, R2, R3 in that order, matching the seeds in x0.
        final double r1 = vars[0];
        final double r2 = vars[1];
        final double r3 = vars[2];
        fvals[0] = ((b + c) * r1 + (c + d) * r3 - r2 * d * feedbackRatio) / an1 - 1.0;
        fvals[1] = (b * c * r1 * r3 + d * ((c * r2 + (b + c) * r1) * r3 - (b + c) * r1 * r2 * feedbackRatio)) / bn1 - 1.0;
        fvals[2] = r1 * r2 * r3 * (b * c * d) / cn1 - 1.0;
    }

    /**
     * Stage numbers match the tune option ids from getNodes: 1 for the gain divider, 2 for the
     * capacitor value. Any other stage changes nothing.
     */
    @Override
    public final void solve(final int stage,
                            final String[] componentNames,
                            final double[] freqSeries,
                            final double[] magSeries,
                            final double[] phaseSeries) throws AnalysisException {
        if (stage == 1) {
            try {
                if (gain > 1.0) {
                    // The user's R4 and R5 become both nominal and value. R1–R3 are not solved
                    // again here, so the coefficients change with the new ratio.
                    r4Value = r4Nominal = UnitFormatter.parseValue(componentNames[0]);
                    r5Value = r5Nominal = UnitFormatter.parseValue(componentNames[1]);
                }
            } catch (final NumberFormatException nfe) {
                // The parse message is passed on so the caller can show why the entry was refused.
                throw new AnalysisException(nfe.getMessage());
            }
        } else if (stage == 2) {
            try {
                // The row's text is snapped back to the series value analyze solved with, so the
                // solver, sensitive to the last bit, finds the same parts.
                solveForCapacitor(Solver.roundToSeries(UnitFormatter.parseValue(componentNames[0]), magSeries), freqSeries);
            } catch (final NumberFormatException ignored) {
                // Values stay unchanged when the entry does not parse.
            }
        }
    }

    /**
     * Gives C1..C3 the value capNom and solves R1..R3 for the target denominator. Returns the
     * summed relative error of the rounded coefficients, or Double.MAX_VALUE without a solution.
     */
    private double solveForCapacitor(final double capNom, final double[] freqSeries) {
        // ω0 of the second-order section in rad/s. For 1000 Hz with a scale of 1 it is about 6283.
        final double capNomF = stage2Freq * 2 * Math.PI / freqNormalizer;
        final double tau1 = 1.0 / (stage1Freq * 2 * Math.PI);
        final double tau2Small = 1.0 / (q2 * capNomF);
        final double tau3 = 1.0 / (capNomF * capNomF);
        // Expanding (1 + s·tau1)·(1 + s/(Q·ω0) + s²/ω0²) gives these s, s² and s³ targets.
        final double qPoly1 = tau1 + tau2Small;
        final double qPoly2 = tau2Small * tau1 + tau3;
        final double qPoly3 = tau1 * tau3;
        // The three targets are in seconds, seconds² and seconds³ and differ by orders of
        // magnitude, so the residuals are relative to them and the tolerance is a relative
        // error. With f1 = 1000 Hz, ω0 = 2π·1000 rad/s and Q = 1: qPoly1 ≈ 3.18e-4, qPoly2 ≈
        // 5.07e-8 and qPoly3 ≈ 4.03e-12.
        final double rootTolerance = 1e-9;
        try {
            final RootFinder.RootFunction r123equations =
                    buildResidualFunction(qPoly1, qPoly2, qPoly3, capNom, capNom, capNom);
            // Every resistor starts from 1e6 ohms. solve leaves its result in x0, which is
            // read back below.
            final double[] x0 = {1e6, 1e6, 1e6};
            RootFinder.solve(r123equations, x0, rootTolerance, 100);
            final double rNom1 = x0[0];
            final double rNom2 = x0[1];
            final double rNom3 = x0[2];
            // Only an all-positive solution is accepted. Otherwise the fields keep their earlier
            // values and MAX_VALUE is returned, so computeTable cannot pick this capacitor.
            if ((rNom1 > 0.0) && (rNom2 > 0.0) && (rNom3 > 0.0)) {
                c1Nominal = capNom;
                c2Nominal = capNom;
                c3Nominal = capNom;
                // Capacitors are stored unrounded here; computeResponse rounds them later against
                // its own series.
                c1Value = capNom;
                c2Value = capNom;
                c3Value = capNom;
                r1Nominal = rNom1;
                r2Nominal = rNom2;
                r3Nominal = rNom3;
                // Resistors are rounded at once, so the returned error measures the parts that
                // would actually be used.
                r1Value = Solver.roundToSeries(rNom1, freqSeries);
                r2Value = Solver.roundToSeries(rNom2, freqSeries);
                r3Value = Solver.roundToSeries(rNom3, freqSeries);
                // Example: if rounding leaves the s coefficient 1% high and the other two exact,
                // the result is 0.01.
                return Math.abs(linearCoefficient() / qPoly1 - 1.0) + Math.abs(quadraticCoefficient() / qPoly2 - 1.0)
                        + Math.abs(constantCoefficient() / qPoly3 - 1.0);
            }
        } catch (final Exception ignored) {
            // Values stay unchanged when no solution is found.
        }
        return Double.MAX_VALUE;
    }

    @Override
    public final double[] frequencyResponse(final double[] xAxis) {
        final double a = linearCoefficient();
        final double b = quadraticCoefficient();
        final double c = constantCoefficient();
        // kv is R5/R4, or zero when there is no positive R4.
        final double kv = (r4Value > 0.0) ? (r5Value / r4Value) : 0.0;
        final double a13 = c1Value * c2Value;
        // s3 and s1 mix capacitors and resistors with kv as the coefficient methods do, and enter
        // only the divisor below.
        final double s3 = a13 * (r1Value + r3Value) + c1Value * c3Value * (r3Value - r2Value * kv);
        final double s1 = c2Value * c1Value * c3Value * (r3Value * (r1Value + r2Value) - r1Value * r2Value * kv);
        final int length = xAxis.length;
        final double[] yAxis = new double[length];
        for (int i = 0; i < length; i++) {
            // xAxis is in hertz and is converted to rad/s; 1000 Hz gives ω ≈ 6283.
            final double w = xAxis[i] * 2 * Math.PI;
            final double w2 = w * w;
            // Real part 1 − b·ω² and imaginary part ω·(a − c·ω²) are 1 + a·s + b·s² + c·s³ at s =
            // jω, since s² = −ω² and s³ = −jω³.
            final Complex numerator = new Complex(1.0 - b * w2, w * (a - c * w2));
            // The sample is the magnitude of that value divided by the one formed from −s3·ω² and
            // ω·(C1 − ω²·s1).
            yAxis[i] = numerator.divide(-s3 * w2, w * (c1Value - w2 * s1)).magnitude();
        }
        return yAxis;
    }

    @Override
    public final ComponentValue findNode(final String id, boolean nominal) {
        // Type codes follow getPrimaryItems: 1 for resistors, 4 for capacitors, 47 for the op-amp.
        // Unknown ids give null.
        switch (id) {
            case "R1": {
                return new ComponentValue(this, id, 1, r1Nominal, r1Value);
            }
            case "R2": {
                return new ComponentValue(this, id, 1, r2Nominal, r2Value);
            }
            case "R3": {
                return new ComponentValue(this, id, 1, r3Nominal, r3Value);
            }
            case "R4": {
                return new ComponentValue(this, id, 1, r4Nominal, r4Value);
            }
            case "R5": {
                return new ComponentValue(this, id, 1, r5Nominal, r5Value);
            }
            case "C1": {
                return new ComponentValue(this, id, 4, c1Nominal, c1Value);
            }
            case "C2": {
                return new ComponentValue(this, id, 4, c2Nominal, c2Value);
            }
            case "C3": {
                return new ComponentValue(this, id, 4, c3Nominal, c3Value);
            }
            case "U1": {
                // The op-amp row shows the gain-bandwidth from computeGainBandwidth.
                return new ComponentValue(this, id, 47, TheApp.getStringById(R.string.LblOA))
                        .addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(computeGainBandwidth()));
            }
        }
        return null;
    }

    @Override
    public final ArrayList getPrimaryItems(boolean nominal) {
        // Parts come first in the order C1–C3, R1–R5, U1, then the G, F, Q and F3 label rows.
        final ArrayList<ComponentValue> al = new ArrayList<>();
        al.add(new ComponentValue(this, "C1", 4, c1Nominal, c1Value));
        al.add(new ComponentValue(this, "C2", 4, c2Nominal, c2Value));
        al.add(new ComponentValue(this, "C3", 4, c3Nominal, c3Value));
        al.add(new ComponentValue(this, "R1", 1, r1Nominal, r1Value));
        al.add(new ComponentValue(this, "R2", 1, r2Nominal, r2Value));
        al.add(new ComponentValue(this, "R3", 1, r3Nominal, r3Value));
        al.add(new ComponentValue(this, "R4", 1, r4Nominal, r4Value));
        al.add(new ComponentValue(this, "R5", 1, r5Nominal, r5Value));

        final double frequency1 = getNaturalFrequency();
        final double v1 = linearCoefficient();
        final double v2 = quadraticCoefficient();
        final double v3 = constantCoefficient();
        // The cubic is solved once here and reused for the gain-bandwidth, pole and Q rows.
        final FilterBase.Roots roots = FilterBase.cubicRoots(v1, v2, v3);
        final String label = "U1";
        final String type = TheApp.getStringById(R.string.LblOA);
        al.add(new ComponentValue(this, label, 47, type)
                .addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidthAt(frequency1, roots))));

        String s = formatGainInfo(frequency1);
        // Type -49 marks text for a schematic TextLabel, matched by id.
        al.add(new ComponentValue(this, "G", -49, s));
        // F shows both pole frequencies, and Q both weights, in root order.
        s = TheApp.formatString(R.string.FltSchCutoffFreq2, UnitFormatter.formatHertz(roots.poles[0]),
                UnitFormatter.formatHertz(roots.poles[1]));
        al.add(new ComponentValue(this, "F", -49, s));
        s = TheApp.formatString(R.string.FltSchQ2, UnitFormatter.formatNumber(roots.weights[0]),
                UnitFormatter.formatNumber(roots.weights[1]));
        al.add(new ComponentValue(this, "Q", -49, s));
        // F3 is built from FilterBase.integrateGroupDelay of the three coefficients and formatted
        // as hertz.
        final double freq3dB = FilterBase.integrateGroupDelay(v1, v2, v3);
        s = TheApp.formatString(R.string.FltSchFreq3dB1, UnitFormatter.formatHertz(freq3dB));
        al.add(new ComponentValue(this, "F3", -49, s));
        return al;
    }

    @Override
    public final float[][] getCurve() {
        // A fixed array that does not depend on the component values.
        return new float[][]{{1, 1}, {1}, {1}, {1}};
    }

    @Override
    public ArrayList getSecondaryItems(boolean nominal) {
        final ArrayList<InfoRow> al = new ArrayList<>();
        final double frequency1 = getNaturalFrequency();
        final double v1 = linearCoefficient();
        final double v2 = quadraticCoefficient();
        final double v3 = constantCoefficient();
        final FilterBase.Roots roots = FilterBase.cubicRoots(v1, v2, v3);
        final double u0 = roots.poles[1];
        // The gain row shows getNaturalFrequency as a ratio and also in dB.
        al.add(new InfoRow(TheApp.getStringById(R.string.SchGain),
                TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(frequency1),
                        UnitFormatter.formatDb(UnitFormatter.ratioToDb20(frequency1)))));
        // Each pole frequency row is followed by the Q of the same root index.
        al.add(new InfoRow(TheApp.formatString(R.string.FltCutF1, "1"), UnitFormatter.formatHertz(roots.poles[0])));
        al.add(new InfoRow(TheApp.getStringById(R.string.FltQ), UnitFormatter.formatNumber(roots.weights[0])));
        al.add(new InfoRow(TheApp.formatString(R.string.FltCutF1, "2"), UnitFormatter.formatHertz(u0)));
        al.add(new InfoRow(TheApp.getStringById(R.string.FltQ), UnitFormatter.formatNumber(roots.weights[1])));
        al.add(new InfoRow(TheApp.getStringById(R.string.FltFreq3dB),
                UnitFormatter.formatHertz(FilterBase.integrateGroupDelay(v1, v2, v3))));
        al.add(new InfoRow(TheApp.getStringById(R.string.FltGBW), UnitFormatter.formatHertz(gainBandwidthAt(frequency1, roots))));
        return al;
    }

    @Override
    final double getNaturalFrequency() {
        // The non-inverting gain 1 + R5/R4: R4 = 10 kΩ and R5 = 20 kΩ give 3. Without a positive
        // R4 it is 1.
        return (r4Value > 0.0) ? (r5Value / r4Value + 1.0) : 1.0;
    }

    @Override
    public final ArrayList getDisplayItems(boolean nominal) {
        return schematicLayout();
    }

    @Override
    final double getQFactor() {
        final double v1 = linearCoefficient();
        final double v2 = quadraticCoefficient();
        final double v3 = constantCoefficient();
        // This is poles[1], the same value the lists show as the second cutoff frequency.
        return FilterBase.cubicRoots(v1, v2, v3).poles[1];
    }

    @Override
    public final void computeTable(final double[] freqValues, final double[] mag, final double[] phase) {
        // R4 = -1 and R5 = 0 describe no feedback divider (unity gain); above it R5/R4 = gain - 1.
        r4Nominal = -1;
        r5Nominal = 0;
        if (gain > 1.0) {
            // Takes the first candidate whose ratio approximates gain − 1; gain 3 asks for R5/R4
            // near 2.
            final SchematicPart divider = (SchematicPart) CircuitComponent.findRatioCandidates(gain - 1.0, 1e+3, freqValues).get(0);
            r4Nominal = divider.baseValue;
            r5Nominal = divider.exactValue;
        }
        // R4 and R5 are rounded before the capacitor loop because buildResidualFunction reads
        // r5Value/r4Value.
        r4Value = Solver.roundToSeries(r4Nominal, freqValues);
        r5Value = Solver.roundToSeries(r5Nominal, freqValues);
        // The equal capacitors step through one decade and the one whose rounded resistors give
        // the smallest coefficient error is kept: 270 nF for a 1000 Hz Butterworth at unity gain.
        double bestCap = 0.0;
        double bestError = Double.MAX_VALUE;
        // The do-while tries at least the first capacitor value, even when the iterator has no
        // more.
        final Solver.FreqIterator steps = Solver.iterate(CircuitComponent.defaultStep(stage2Freq), mag);
        do {
            final double cap = steps.next();
            final double error = solveForCapacitor(cap, freqValues);
            // The strict comparison keeps the earliest of equally good capacitors.
            if (error < bestError) {
                bestError = error;
                bestCap = cap;
            }
        } while (steps.hasNext());
        // Each successful solve overwrites the fields, so after the loop they hold the last
        // successful capacitor rather than the best; solving again restores the winner.
        solveForCapacitor(bestCap, freqValues);
        computeResponse(freqValues, mag, phase);
    }

    @Override
    public final void computeResponse(final double[] freqValues, final double[] mag, final double[] phase) {
        // Capacitors are rounded against mag and resistors against freqValues. Because rounding
        // starts from the nominals, repeated calls give the same values.
        c1Value = Solver.roundToSeries(c1Nominal, mag);
        c2Value = Solver.roundToSeries(c2Nominal, mag);
        c3Value = Solver.roundToSeries(c3Nominal, mag);
        r1Value = Solver.roundToSeries(r1Nominal, freqValues);
        r2Value = Solver.roundToSeries(r2Nominal, freqValues);
        r3Value = Solver.roundToSeries(r3Nominal, freqValues);
        r4Value = Solver.roundToSeries(r4Nominal, freqValues);
        r5Value = Solver.roundToSeries(r5Nominal, freqValues);
    }

    @Override
    public final void calculate(final DataMap context) throws AnalysisException {
        double cutoff1, cutoff2;
        FreqScale paramSet;

        // Gain, corner, type and ripple come from the inputs; the real pole lies at the corner
        // divided by its frequency scale. F2 is shown as stage2Freq divided by freqNormalizer.
        gain = context.getDouble("Gain");
        cutoff2 = context.getDouble("Freq");
        final ApproximationType type = (ApproximationType) context.getObject("T");
        final double ripple = context.getDouble("RdB");
        // FreqScale order 3, section 1 gives the scale for the real pole.
        cutoff1 = cutoff2 / FreqScale.create(type, 3, 1, ripple).getFrequencyScale();
        stage2Freq = cutoff2;
        stage1Freq = cutoff1;
        // Section 2 of the same third-order design supplies the pair's Q and frequency scale.
        paramSet = FreqScale.create(type, 3, 2, ripple);

        q2 = paramSet.getQ();
        freqNormalizer = paramSet.getFrequencyScale();
        // Type -1 entries are output rows that show the derived section frequencies and Q values.
        context.put("F1", new Message(-1, TheApp.formatString(R.string.FltInCutF1, "1"), UnitFormatter.formatHertz(stage1Freq)));
        // Q1 is shown as the fixed text 0.5.
        context.put("Q1", new Message(-1, R.string.FltInQ, "0.5"));
        context.put("F2", new Message(-1, TheApp.formatString(R.string.FltInCutF1, "2"), UnitFormatter.formatHertz(stage2Freq / freqNormalizer)));
        context.put("Q2", new Message(-1, R.string.FltInQ, UnitFormatter.formatNumber(q2)));
    }

    @Override
    public final TuneOption[] getNodes() {
        TuneOption tuneOptions[];

        final String s1 = TheApp.getStringById(R.string.TuneLblQF);
        // The target text lists the real-pole frequency, the pair's Q and the pair's frequency.
        final String s2 = TheApp.formatString(R.string.TuneTgtQF3,
                UnitFormatter.formatHertz(stage1Freq), UnitFormatter.formatNumber(q2),
                UnitFormatter.formatHertz(stage2Freq / freqNormalizer));
        final String s3 = UnitFormatter.formatFarads(c1Value);
        final CapacitanceUnit[] capUnits = CapacitanceUnit.values();
        // The headers match the order of the results analyze reports: capacitor, first pole, Q,
        // second pole.
        final String[] capHeaders = new String[]{"C1,C2,C3", TheApp.formatString(R.string.TuneHdrF1, "1"),
                TheApp.getStringById(R.string.TuneHdrQ), TheApp.formatString(R.string.TuneHdrF1, "2")};
        final TuneOption opt1 = new TuneOption(2,
                s1, s2, "C1,C2,C3", s3, capUnits, capHeaders);
        // The gain option exists only with a divider, and is listed before the capacitor option.
        if (gain > 1){
            final String s4 = TheApp.getStringById(R.string.TuneLblGain);
            final String s5 = TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatNumber(gain),
                    UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)));
            // The current R4 value is the starting value shown for gain tuning.
            final String s6 = UnitFormatter.formatResistance(r4Value);
            final ResistanceUnit[] resUnits = ResistanceUnit.values();
            final String[] resHeaders = new String[]{"R4", "R5", TheApp.getStringById(R.string.TuneHdrDev)};
            final TuneOption opt2 = new TuneOption(1,
                    s4, s5, "R4", s6, resUnits, resHeaders);
            tuneOptions = new TuneOption[]{opt2, opt1};
        }
        else
            tuneOptions = new TuneOption[]{opt1};
        return tuneOptions;
    }

    @Override
    public final void analyze(final int opt,
                              final double target,
                              final double[] minnVals,
                              final double[] maxVals,
                              final double[] stepVals,
                              final Listener callback) {
        Solver.FreqIterator freqIterator;

        if (opt == 1) {
            // Lists divider rows for the ratio gain − 1, with R4 candidates from target up to 10 ×
            // target.
            CircuitComponent.addRatioRows(callback, gain - 1.0, target, 10.0 * target, UnitFormatter::formatResistance, minnVals);
        } else if (opt == 2) {
            // Same targets as solveForCapacitor, so each row matches what stage 2 of solve would
            // produce for that capacitor.
            final double capNomF = stage2Freq * 2 * Math.PI / freqNormalizer;
            final double tau1 = 1.0 / (stage1Freq * 2 * Math.PI);
            final double tau2Small = 1.0 / (q2 * capNomF);
            final double tau3 = 1.0 / (capNomF * capNomF);
            final double qPoly1 = tau1 + tau2Small;
            final double qPoly2 = tau2Small * tau1 + tau3;
            final double qPoly3 = tau1 * tau3;
            final double rootTolerance = 1e-9;
            // Uses the R4 and R5 values already stored. analyze writes no fields: results only go
            // to the callback.
            final double feedbackRatio = r5Value / r4Value;
            final double[] x0 = new double[3];
            // Capacitor values start at target and follow the maxVals series.
            freqIterator = Solver.iterate(target, maxVals);
            while (true) {
                final double capNom = freqIterator.next();
                try {
                    // x0 is reset to the seeds on each pass because solve overwrites it in
                    // place; otherwise one value's result would seed the next.
                    final RootFinder.RootFunction r123equations = buildResidualFunction(qPoly1, qPoly2, qPoly3, capNom, capNom, capNom);
                    // Initial guesses for R1, R2, R3
                    x0[0] = 1e+6;
                    x0[1] = 1e+6;
                    x0[2] = 1e+6;
                    RootFinder.solve(r123equations, x0, rootTolerance, 100);
                    final double rSeed1 = x0[0];
                    final double rSeed2 = x0[1];
                    final double rSeed3 = x0[2];
                    // A solution with any resistor not positive gives no row.
                    if ((rSeed1 > 0.0) && (rSeed2 > 0.0) && (rSeed3 > 0.0)) {
                        // Resistors are rounded against minnVals; the capacitor itself stays
                        // unrounded.
                        final double r1Nom = Solver.roundToSeries(rSeed1, minnVals);
                        final double r2Nom = Solver.roundToSeries(rSeed2, minnVals);
                        final double r3Nom = Solver.roundToSeries(rSeed3, minnVals);
                        // Coefficients with C1 = C2 = C3 = capNom
                        final double twoCap = capNom + capNom;
                        final double twoCapR1 = twoCap * r1Nom;
                        final double capR2 = capNom * r2Nom;
                        final double capSquared = capNom * capNom;
                        final double a = twoCapR1 + twoCap * r3Nom - capR2 * feedbackRatio;
                        final double b = capSquared * r1Nom * r3Nom
                                + ((twoCapR1 + capR2) * r3Nom - twoCapR1 * r2Nom * feedbackRatio) * capNom;
                        final double c = capSquared * capNom * r1Nom * r2Nom * r3Nom;
                        // Roots come from the rounded resistors, so each row reports what real
                        // parts would give.
                        final FilterBase.Roots roots = FilterBase.cubicRoots(a, b, c);
                        final String[] results = new String[]{UnitFormatter.formatFarads(capNom),
                                UnitFormatter.formatHertz(roots.poles[0]),
                                UnitFormatter.formatNumber(roots.weights[1]),
                                UnitFormatter.formatHertz(roots.poles[1])};
                        callback.onResult(results);
                    }
                } catch (Exception ignored) {
                    // Skip capacitor values with no solution.
                }
                // The loop goes on only while the iterator has more values and callback.isDone()
                // returns true; at least one capacitor is always tried.
                if (!((freqIterator.hasNext()) && (callback.isDone()))) {
                    break;
                }
            }
        }
    }

    @Override
    public final Complex[] getTransfer(final int res,
                                       final double[] angFreqValues) {
        final double naturalFreq = getNaturalFrequency();
        final double a = linearCoefficient();
        final double b = quadraticCoefficient();
        final double c = constantCoefficient();
        // The coefficients are passed highest power first, together with the gain from
        // getNaturalFrequency.
        return FilterBase.bandpassComplexSamples(angFreqValues, naturalFreq, c, b, a);
    }

    @Override
    public final ScalableValue[] getNoise(final int opt, final double min, final double max, final int numPoints) {
        final double naturalFreq = getNaturalFrequency();
        final double a = linearCoefficient();
        final double b = quadraticCoefficient();
        final double c = constantCoefficient();
        // Same coefficient order and gain as getTransfer, sampled from min to max over numPoints.
        return FilterBase.threePoleStepSamples(min, max, numPoints, naturalFreq, c, b, a);
    }

    @Override
    public final double[] getMagnitude(final int opt, final double[] angFreqValues) {
        final double a = linearCoefficient();
        final double b = quadraticCoefficient();
        final double c = constantCoefficient();
        // The coefficients are passed highest power first with no gain factor, unlike getTransfer
        // and getNoise.
        return FilterBase.cubicSamples(angFreqValues, c, b, a);
    }
}
