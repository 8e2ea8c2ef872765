/*
 * Designs a three-output state variable filter and reports its low-pass, high-pass and band-pass
 * behaviour. calculate reads the target frequency and Q. computeTable turns them into nominal
 * values with R1 = R3 = R4 = R5 = 10 k and then calls computeResponse, which snaps every nominal
 * to the given series. All figures come from those snapped fields through ratioK, ratioB,
 * omegaSquared and bandwidthTerm: gains, natural frequency, Q, the opamp gain-bandwidth and the
 * sampled responses. So the design must be computed before any query. In getTransfer and getNoise,
 * output numbers 0, 1 and 2 select the low-pass, high-pass and band-pass paths.
 */
package filter;

import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.TextLabel;
import schematic.SchematicElement;

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Solver;
import calc2.UnitFormatter;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import numeric.Complex;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Non-inverting state variable filter (KHN). U1 sums the input, taken through R1 to its
 * non-inverting input with R2 back from the band-pass output, and the low-pass output through R3
 * against the feedback R4. U2 and U3 are equal integrators R5, C1. With k = R4/R3 and b = R1/(R1 +
 * R2): f0 = sqrt(k)/(2&pi; R5 C1), Q = sqrt(k)/((1 + k) b), high-pass gain (1 + k)(1 - b), low-pass
 * gain (1 + k)(1 - b)/k and band-pass gain R2/R1 (inverted).
 */
@SuppressWarnings({"unchecked", "rawtypes"})
final class StateVariableNonInvFilter extends FilterBase implements Serializable {
    // Target frequency and Q set by calculate and read only by computeTable.
    private double freq;
    private double q;
    // -1 until computeTable runs.
    private double C1Nominal = -1.0;
    private double R1Nominal = -1.0;
    private double R2Nominal = -1.0;
    private double R3Nominal = -1.0;
    private double R4Nominal = -1.0;
    private double R5Nominal = -1.0;
    // Snapped values; every gain, frequency and response method reads these, never the nominals.
    private double C1 = -1.0;
    private double R1 = -1.0;
    private double R2 = -1.0;
    private double R3 = -1.0;
    private double R4 = -1.0;
    private double R5 = -1.0;

    StateVariableNonInvFilter(int id) {
        super(FilterType.StateVariableNonInv, id);
        AbstractMap data = getContext();
        // The keys "Freq" and "Q" are the ones calculate reads back.
        data.put("Freq", new Message(3, R.string.FltInCutFreq, "10000", 1, 1e9));
        data.put("Q", new Message(3, R.string.FltInQ, "0.7071", 0.5, 50.0));
    }

    // computeTable gives R3 and R4 the same nominal, so k is 1 unless snapping moves them apart.
    private double ratioK() {
        return R4 / R3;
    }

    // With R2 = R1 (2Q − 1), R1 + R2 = 2Q R1 and b = 1/(2Q); for Q 0.7071 that is 0.7071.
    private double ratioB() {
        return R1 / (R1 + R2);
    }

    private double highPassGain() {
        // With k = 1 and b = 0.7071 the gain is 2 × 0.2929 ≈ 0.586.
        return (1.0 + ratioK()) * (1.0 - ratioB());
    }

    private double lowPassGain() {
        // Equals the high-pass gain whenever k is 1.
        return highPassGain() / ratioK();
    }

    private double bandPassGain() {
        // With R2 ≈ 4.14 k and R1 = 10 k this is about 0.414.
        return R2 / R1;
    }

    /** The s² coefficient of the denominator normalised to 1 at DC, (R5 C1)²/k. */
    private double omegaSquared() {
        double tau = R5 * C1;
        return tau * tau / ratioK();
    }

    /** The s coefficient of the same denominator, (1 + k) b R5 C1 / k. */
    private double bandwidthTerm() {
        double k = ratioK();
        return (1.0 + k) * ratioB() * R5 * C1 / k;
    }

    private double qFactor() {
        // This reduces to sqrt(k) / ((1 + k) b); with k = 1 and b = 1/(2Q) it returns the target
        // Q.
        return Math.sqrt(omegaSquared()) / bandwidthTerm();
    }

    private double gainBandwidth() {
        // Combines the largest output gain, the natural frequency and the snapped Q into the opamp
        // bandwidth figure shown for U1 to U3.
        return scaledGain(getNaturalFrequency(), getQFactor(), qFactor());
    }

    /** The largest of the three output gains. */
    @Override
    final double getNaturalFrequency() {
        // With the default design, 0.586, 0.586 and 0.414 give 0.586.
        return Math.max(lowPassGain(), Math.max(highPassGain(), bandPassGain()));
    }

    /** The natural frequency in hertz. */
    @Override
    final double getQFactor() {
        // sqrt(omegaSquared) is R5 C1 / sqrt(k); 10 k × 1.59 nF ≈ 15.9 µs with k = 1 gives about
        // 10 kHz.
        return 1.0 / (2.0 * Math.PI * Math.sqrt(omegaSquared()));
    }

    static ArrayList createSchematic() {
        ArrayList items = new ArrayList();
        // The three opamps are spaced 300 units apart: U1 is the summer and U2 and U3 are the
        // integrators.
        items.add(new Component(200, 75, SchematicElement.OPAMP, "U1", 30.0f, 0, 30.0f, -110.0f));
        items.add(new Component(500, 75, SchematicElement.OPAMP, "U2", 30.0f, 0, 30.0f, -110.0f));
        items.add(new Component(800, 75, SchematicElement.OPAMP, "U3", 30.0f, 0, 30.0f, -110.0f));
        items.add(new Component(75, 0, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
        items.add(new Component(75, -75, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
        items.add(new Component(75, 50, SchematicElement.RESISTOR, "R3", 0, 40, 0, 20));
        items.add(new Component(175, 150, SchematicElement.RESISTOR, "R4", 0, 20, 0, -35));
        // Both integrators use R5 and C1; findNode serves both symbols.
        items.add(new Component(375, 50, SchematicElement.RESISTOR, "R5", 0, 20, 0, -35));
        items.add(new Component(675, 50, SchematicElement.RESISTOR, "R5", 0, 20, 0, -35));
        items.add(new Component(475, 125, SchematicElement.CAPACITOR, "C1", 0, 25, -10, -40));
        items.add(new Component(775, 125, SchematicElement.CAPACITOR, "C1", 0, 25, -10, -40));
        items.add(new Component(450, 0, SchematicElement.GROUND));
        items.add(new Component(750, 0, SchematicElement.GROUND));
        // Wires: input to R1, R2 from the band-pass and R3 from the low-pass output, R4 from U1's output.
        items.add(new Polyline(new float[]{0, 50}, new float[]{0, 0}));
        items.add(new Polyline(new float[]{150, 150}, new float[]{0, -75}));
        items.add(new Polyline(new float[]{50, 25, 25, 650, 650}, new float[]{-75, -75, -150, -150, 25}));
        items.add(new Polyline(new float[]{50, 25, 25, 1000, 1000, 950}, new float[]{50, 50, 250, 250, 25, 25}));
        items.add(new Polyline(new float[]{150, 150}, new float[]{150, 50}));
        items.add(new Polyline(new float[]{250, 350, 350}, new float[]{150, 150, 25}));
        items.add(new Polyline(new float[]{450, 450}, new float[]{50, 125}));
        items.add(new Polyline(new float[]{750, 750}, new float[]{50, 125}));
        items.add(new Polyline(new float[]{525, 650, 650}, new float[]{125, 125, 25}));
        items.add(new Polyline(new float[]{825, 950, 950}, new float[]{125, 125, 25}));
        items.add(new Junction(150, 0));
        items.add(new Junction(150, 50));
        items.add(new Junction(350, 50));
        items.add(new Junction(450, 50));
        items.add(new Junction(650, 50));
        items.add(new Junction(750, 50));
        items.add(new Junction(650, 25));
        items.add(new Junction(950, 25));
        // Output labels sit at the ends of the low-pass, band-pass and high-pass wires.
        items.add(new TextLabel(1000, 260, TheApp.getStringById(R.string.FltSchLP)));
        items.add(new TextLabel(660, -140, TheApp.getStringById(R.string.FltSchBP)));
        items.add(new TextLabel(360, 160, TheApp.getStringById(R.string.FltSchHP)));
        return items;
    }

    /** Input impedance: the input sees R1 + R2 against the band-pass output, (R1 + R2)/(1 - Hbp). */
    @Override
    public final double[] frequencyResponse(double[] frequencies) {
        double k = ratioK();
        double tau = R5 * C1;
        double b = ratioB();
        double[] magnitude = new double[frequencies.length];
        for (int i = 0; i < magnitude.length; i++) {
            double wt = 2.0 * Math.PI * frequencies[i] * tau;
            double re = k - wt * wt;
            // The numerator (k − (ωτ)², (1 + k) b ωτ) is divided by (k − (ωτ)², (1 + k) ωτ). At DC
            // the two are equal and the result is R1 + R2 ≈ 14.1 k; at (ωτ)² = k the real parts
            // vanish, the ratio becomes b, and R1 ≈ 10 k remains.
            magnitude[i] = new Complex(re, (1.0 + k) * b * wt).divide(re, (1.0 + k) * wt).magnitude() * (R1 + R2);
        }
        return magnitude;
    }

    @Override
    public final ComponentValue findNode(String ref, boolean longFormat) {
        switch (ref) {
        case "U1":
        case "U2":
        case "U3":
            // All three opamps report the same minimum gain-bandwidth row.
            return new ComponentValue(this, ref, 47, TheApp.getStringById(R.string.LblOA))
                .addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
        case "R1":
            return new ComponentValue(this, ref, 1, R1Nominal, R1);
        case "R2":
            return new ComponentValue(this, ref, 1, R2Nominal, R2);
        case "R3":
            return new ComponentValue(this, ref, 1, R3Nominal, R3);
        case "R4":
            return new ComponentValue(this, ref, 1, R4Nominal, R4);
        case "R5":
            return new ComponentValue(this, ref, 1, R5Nominal, R5);
        case "C1":
            return new ComponentValue(this, ref, 4, C1Nominal, C1);
        default:
            return null;
        }
    }

    @Override
    public final ArrayList getPrimaryItems(boolean longFormat) {
        ArrayList values = new ArrayList();
        values.add(new ComponentValue(this, "C1", 4, C1Nominal, C1));
        values.add(new ComponentValue(this, "R1", 1, R1Nominal, R1));
        values.add(new ComponentValue(this, "R2", 1, R2Nominal, R2));
        values.add(new ComponentValue(this, "R3", 1, R3Nominal, R3));
        values.add(new ComponentValue(this, "R4", 1, R4Nominal, R4));
        values.add(new ComponentValue(this, "R5", 1, R5Nominal, R5));
        // Computed once and shared by the three opamp entries.
        String gbwText = UnitFormatter.formatHertz(gainBandwidth());
        values.add(new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA))
            .addRow(TheApp.getStringById(R.string.ICMinGBW), gbwText));
        values.add(new ComponentValue(this, "U2", 47, TheApp.getStringById(R.string.LblOA))
            .addRow(TheApp.getStringById(R.string.ICMinGBW), gbwText));
        values.add(new ComponentValue(this, "U3", 47, TheApp.getStringById(R.string.LblOA))
            .addRow(TheApp.getStringById(R.string.ICMinGBW), gbwText));
        // f0 and Q here come from the snapped values, so they can differ from the requested
        // targets.
        double f0 = getQFactor();
        double qActual = qFactor();
        values.add(new ComponentValue(this, "ALP", -49, formatGainInfo(lowPassGain())));
        // The keys ALP, LPF3, AHP, HPF3, ABP, F and Q match the TextLabels added by
        // getDisplayItems.
        values.add(new ComponentValue(this, "LPF3", -49, formatUpperFreq3dB(f0, qActual)));
        values.add(new ComponentValue(this, "AHP", -49, formatGainInfo(highPassGain())));
        values.add(new ComponentValue(this, "HPF3", -49, formatLowerFreq3dB(f0, qActual)));
        values.add(new ComponentValue(this, "ABP", -49, formatGainInfo(bandPassGain())));
        values.add(new ComponentValue(this, "F", -49, formatCutoffFreq(f0)));
        values.add(new ComponentValue(this, "Q", -49, formatQ(qActual)));
        return values;
    }

    @Override
    public final ArrayList getSecondaryItems(boolean longFormat) {
        ArrayList items = new ArrayList();
        double f0 = getQFactor();
        double qActual = qFactor();
        items.add(new InfoRow(TheApp.getStringById(R.string.FltCutoffFreq), UnitFormatter.formatHertz(f0)));
        items.add(new InfoRow(TheApp.getStringById(R.string.FltQ), UnitFormatter.formatNumber(qActual)));
        double gain = lowPassGain();
        items.add(new InfoRow(TheApp.getStringById(R.string.FltALP), TheApp.formatString(R.string.SchGain2,
            UnitFormatter.formatNumber(gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)))));
        items.add(new InfoRow(TheApp.getStringById(R.string.FltFreq3dB),
            UnitFormatter.formatHertz(f0 * halfPowerFactor(qActual))));
        gain = highPassGain();
        items.add(new InfoRow(TheApp.getStringById(R.string.FltAHP), TheApp.formatString(R.string.SchGain2,
            UnitFormatter.formatNumber(gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)))));
        items.add(new InfoRow(TheApp.getStringById(R.string.FltFreq3dB),
            UnitFormatter.formatHertz(f0 / halfPowerFactor(qActual))));
        gain = bandPassGain();
        items.add(new InfoRow(TheApp.getStringById(R.string.FltABP), TheApp.formatString(R.string.SchGain2,
            UnitFormatter.formatNumber(gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)))));
        // The band-pass width is f0 / Q: 10 kHz at Q 0.7071 gives about 14.1 kHz.
        items.add(new InfoRow(TheApp.getStringById(R.string.FltPassbandWidth), UnitFormatter.formatHertz(f0 / qActual)));
        items.add(new InfoRow(TheApp.getStringById(R.string.FltGBW), UnitFormatter.formatHertz(gainBandwidth())));
        return items;
    }

    @Override
    public final ArrayList getDisplayItems(boolean longFormat) {
        // Adds the per-output gain and −3 dB labels, plus F and Q, to the shared schematic.
        ArrayList items = createSchematic();
        items.add(new TextLabel(50, -175, TheApp.getStringById(R.string.FltSchLP)));
        items.add(new TextLabel("ALP", 50, -200));
        items.add(new TextLabel("LPF3", 50, -225));
        items.add(new TextLabel(375, -175, TheApp.getStringById(R.string.FltSchHP)));
        items.add(new TextLabel("AHP", 375, -200));
        items.add(new TextLabel("HPF3", 375, -225));
        items.add(new TextLabel(700, -175, TheApp.getStringById(R.string.FltSchBP)));
        items.add(new TextLabel("ABP", 700, -200));
        items.add(new TextLabel("F", 200, -250));
        items.add(new TextLabel("Q", 600, -250));
        return items;
    }

    @Override
    public final float[][] getCurve() {
        // Fixed arrays that do not depend on the component values.
        return new float[][]{{1.0f, 1.0f}, {1.0f, 1.0f}, {1.0f}, {1.0f}};
    }

    @Override
    public final String[] getLabels() {
        return new String[]{TheApp.getStringById(R.string.FltLP), TheApp.getStringById(R.string.FltHP),
            TheApp.getStringById(R.string.FltBP)};
    }

    @Override
    public final int getPortCount() {
        // Matches the three entries of getLabels and the output numbers 0 to 2.
        return 3;
    }

    /**
     * R3 = R4 = R5 = 10 k and R1 = 10 k; C1 = 1/(2&pi; f R5) and R2 = R1 (2Q - 1). 10 kHz and Q
     * 0.7071 give C1 ≈ 1.59 nF and R2 ≈ 4.14 k.
     */
    @Override
    public final void computeTable(double[] resistors, double[] capacitors, double[] inductors) {
        // The chained assignment fills both nominal and working copies; computeResponse then
        // replaces the working copies with snapped values.
        R5 = R5Nominal = R4 = R4Nominal = R3 = R3Nominal = R1 = R1Nominal = 10000.0;
        C1 = C1Nominal = 1.0 / (2.0 * Math.PI * freq * R5Nominal);
        // Q = 0.5 gives R2 = 0, so b = 1 and the high-pass, low-pass and band-pass gains all fall
        // to zero.
        R2 = R2Nominal = R1Nominal * (2.0 * q - 1.0);
        computeResponse(resistors, capacitors, inductors);
    }

    @Override
    public final void computeResponse(double[] resistors, double[] capacitors, double[] inductors) {
        // Each part is snapped on its own, so afterwards k may differ from 1 and the reported f0
        // and Q from the targets.
        C1 = Solver.roundToSeries(C1Nominal, capacitors);
        R1 = Solver.roundToSeries(R1Nominal, resistors);
        R2 = Solver.roundToSeries(R2Nominal, resistors);
        R3 = Solver.roundToSeries(R3Nominal, resistors);
        R4 = Solver.roundToSeries(R4Nominal, resistors);
        R5 = Solver.roundToSeries(R5Nominal, resistors);
    }

    @Override
    public final void calculate(DataMap data) throws AnalysisException {
        freq = data.getDouble("Freq");
        q = data.getDouble("Q");
    }

    @Override
    public final Complex[] getTransfer(int outputNumber, double[] frequencies) {
        double bandwidth = bandwidthTerm();
        double wSquared = omegaSquared();
        // Output numbers follow getLabels: 0 LP, 1 HP, 2 BP.
        switch (outputNumber) {
        case 0:
            return shiftedComplexSamples(frequencies, lowPassGain(), wSquared, bandwidth);
        case 1:
            return delayComplexSamples(frequencies, highPassGain(), wSquared, bandwidth);
        case 2:
            // The band-pass gain is negated because that output is inverted; any other output
            // number falls through to null.
            return notchComplexSamples(frequencies, -bandPassGain(), wSquared, bandwidth);
        }
        return null;
    }

    @Override
    public final ScalableValue[] getNoise(int outputNumber, double start, double stop, int samples) {
        double bandwidth = bandwidthTerm();
        double wSquared = omegaSquared();
        switch (outputNumber) {
        case 0:
            // Uses the same output mapping and shared denominator terms as getTransfer.
            return criticalHighStepSamples(start, stop, samples, lowPassGain(), wSquared, bandwidth);
        case 1:
            return criticalStepSamples(start, stop, samples, highPassGain(), wSquared, bandwidth);
        case 2:
            return bandpassStepSamples(start, stop, samples, -bandPassGain(), wSquared, bandwidth);
        }
        return null;
    }

    @Override
    public final double[] getMagnitude(int outputNumber, double[] frequencies) {
        // The output number is ignored; all three outputs share the denominator passed here.
        return sinePhaseMagnitudes(frequencies, omegaSquared(), bandwidthTerm());
    }
}
