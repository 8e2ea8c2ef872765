/*
 * Designs a second-order LC input filter whose inductor L is damped by a parallel branch of R in
 * series with Ld, with C and its ESR as the shunt element, and supplies the values, schematic and
 * chart curves for it. calculate reads the wanted attenuation, the switching frequency and the
 * load resistance. computeTable then designs a copy normalized to √(L/C) = 1 Ω with resonance at
 * that frequency, finds where its attenuation reaches the target, and rescales C and L.
 * computeResponse rounds C and L to series values and re-derives Ld, R and the frequency of peak
 * output impedance. All chart and text methods read these selected fields, and restoreState keeps
 * the ratio and dB attenuation inputs in step.
 */
package app.circuit.power;

import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.InfoRow;
import calc2.Message;
import calc2.DataMap;
import calc2.SimulationResult;
import calc2.Solver;
import calc2.UnitFormatter;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import numeric.Complex;
import numeric.NewtonSolver;
import numeric.Optimizer;

import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Input second order LC filter with parallel RL damping
 */
final class ParallelRLInputFilter extends CircuitComponent implements Optimizer.ComplexFunction, SimulationResult {

    /**
     * Converts hertz to rad/s: impedanceAt takes angular frequency, while the response methods
     * take hertz and convert internally.
     */
    private static final double TWO_PI = 2 * Math.PI;

    /**
     * Stays 0 until calculate runs; computeTable uses it as the target of the root search, so
     * calculate must come first.
     */
    private double sweepPoints = 0;

    /**
     * Target frequency
     */
    private double frequency = 0;

    /**
     * Load resistance
     */
    private double loadResistance = 0;

    // Component values
    /**
     * Minimum C value
     */
    private double cMinimum = -1;
    /**
     * Minimum L value
     */
    private double lMinimum = -1;
    /**
     * Minimum Ld value
     */
    private double ldMinimum = -1;
    /**
     * Input filter C ESR value
     */
    private double esr = 0;
    /**
     * Input filter L DCR value
     */
    private double dcr = 0;
    /**
     * Minimum R value
     */
    private double rMinimum = -1;

    // Selected values
    /**
     * Selected C value
     */
    private double cCapacitance = -1;
    /**
     * Selected Ld value
     */
    private double ldInductance = -1;
    /**
     * Selected L value
     */
    private double lInductance = -1;
    /**
     * Selected R value
     */
    private double rValue = -1;

    // Resonant frequency
    /**
     * Frequency at which the output impedance peaks
     */
    private double outputImpedance = 0;

    /**
     * The defaults "100" and "40" describe the same attenuation, since 20·log10(100) = 40 dB;
     * restoreState keeps the two in step when either is edited.
     */
    ParallelRLInputFilter(final int k) {
        super(PowerTopology.InputDampedFilterParallelRL, k);
        final AbstractMap mss = getContext();
        mss.put("Att", new Message(3, R.string.PwrInAtt, "100", 1.1, 10000));
        mss.put("AttDbU", new Message(3, R.string.PwrInAttDb, "40", 0f, 80f));
        mss.put("F", new Message(3, R.string.PwrConvInFswK, "100", 1, 10000));
        mss.put("R", new Message(3, R.string.PwrInLoadMax, "12/1", .01, 1e6));
    }

    /**
     * Calculate filter resonant frequency
     *
     * @return Resonant frequency
     */
    private double resonantFrequency() {
        // The search runs over angular frequency, from half the L–C resonance to 2/√(C·Ld), and
        // isGreater on this object ranks candidates by |Zout|. For C = L = 1.59e-6 and Ld = L/10,
        // the bounds are about 3.14e5 and 3.97e6 rad/s. Dividing the result by 2π gives hertz.
        return Optimizer.findMax(1 / (2 * Math.sqrt(cCapacitance * lInductance)), 2 / Math.sqrt(cCapacitance * ldInductance), TWO_PI, this) / TWO_PI;
    }

    /**
     * Calculate filter attenuation
     *
     * @param f Frequency in hertz
     * @return Input filter attenuation (amplitude units)
     */
    private double inputAttenuation(final double f) {
        // The filter as drawn, L ‖ (R + jωLd) against C, without load: the inverse of the chart's
        // "Pwr Unload" layer.
        return 1 / responseLoaded(new double[]{f}, new Complex[1])[0].magnitude();
    }

    /**
     * Build the filter schematic
     */
    static ArrayList buildSymbols() {
        // The input enters at (0,150) and splits at the junction at (50,150) into the DCR–L path
        // and the R–Ld path. These rejoin at (300,150), which feeds C with its ESR and Rload to
        // ground. Component labels match the ids used by getPrimaryItems and findNode.
        final ArrayList ss = new ArrayList();
        ss.add(new Component(75, 225, SchematicElement.RESISTOR, "R", 0, 20, 0, -35));
        ss.add(new Component(75, 150, SchematicElement.RESISTOR, "DCR", 0, 20, 0, -35));
        ss.add(new Component(300, 125, SchematicElement.RESISTOR_VERTICAL, "ESR", 20, -20, 20, -40));
        ss.add(new Component(400, 50, SchematicElement.RESISTOR_VERTICAL, "Rload", 20, -20, 20, -40));
        ss.add(new Component(175, 225, SchematicElement.INDUCTOR, "Ld", 0, 20, 40, 20));
        ss.add(new Component(175, 150, SchematicElement.INDUCTOR, "L", 0, 20, 30, 20));
        ss.add(new Component(300, 25, SchematicElement.CAPACITOR_VERTICAL, "C", 10, 0, 10, -40));
        ss.add(new Component(300, -25, SchematicElement.GROUND));
        ss.add(new Component(400, -25, SchematicElement.GROUND));
        ss.add(new Polyline(new float[] {0, 50, 50}, new float[] {150, 150, 225}));
        ss.add(new Polyline(new float[] {300, 300, 400, 400}, new float[] {225, 150, 150, 75}));
        ss.add(new Junction(50, 150));
        ss.add(new Junction(300, 150));
        ss.add(new TextLabel("Fr", 25, -100));
        ss.add(new TextLabel("Att", 25, -125));
        ss.add(new TextLabel("Zo", 25, -150));
        return ss;
    }

    /**
     * @see #inputAttenuation(double)
     */
    private String attenuationText() {
        // Shows the ratio together with its 20·log10 value in dB, so a ratio of 100 reads as 40
        // dB.
        final double ia = inputAttenuation(frequency);
        return TheApp.formatString(R.string.PwrSchAtt2, UnitFormatter.formatNumber(ia), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(ia)));
    }

    /**
     * Calculate complex transfer function with the load connected
     *
     * @return Response at the given frequencies
     */
    private Complex[] responseFull(final double[] frq, final Complex[] res) {
        // This is Vout/Vin with Rload across C, built from the L and R–Ld branches in parallel. At
        // f = 0 it reduces to (DCR + R)/(DCR + R + R·DCR/Rload). For DCR = 0.1, R = 1 and Rload =
        // 10 this gives 0.991, the DC divider between Rload and DCR‖R.
        final double op = dcr + rValue;
        final double qn = cCapacitance * esr * (ldInductance + lInductance);
        final double qr = cCapacitance * dcr * esr + cCapacitance * rValue * esr + ldInductance + lInductance;
        final double qm = dcr + rValue + rValue * dcr / loadResistance;
        final double qp = (dcr * esr + rValue * esr + rValue * dcr) * cCapacitance + lInductance + ldInductance + (cCapacitance * rValue * dcr * esr + ldInductance * dcr + lInductance * rValue) / loadResistance;
        final double qo = (ldInductance * esr + ldInductance * dcr + lInductance * esr + lInductance * rValue) * cCapacitance + ((dcr * ldInductance * esr + rValue * lInductance * esr) * cCapacitance + lInductance * ldInductance) / loadResistance;
        // Coefficient of ω³ in the denominator's imaginary part; the loop subtracts it as d·qq·p.
        final double qq = cCapacitance * lInductance * ldInductance * (esr / loadResistance + 1);
        for (int i = 0, l = frq.length; i < l; i++) {
            final double p = frq[i] * TWO_PI;
            final double d = p * p;
            res[i] = new Complex(op - qn * d, qr * p).divide(qm - qo * d, qp * p - d * qq * p);
        }
        return res;
    }

    /**
     * Calculate output impedance
     *
     * @param f Angular frequency
     * @return Output impedance
     */
    private double impedanceAt(final double f) {
        // Parallel combination of the three branches seen from the output with the input shorted:
        // R + jωLd, DCR + jωL and ESR + 1/(jωC). Unlike responseUnloaded, it includes ESR and DCR.
        return new Complex(rValue, ldInductance * f).reciprocal().add(new Complex(dcr, lInductance * f).reciprocal()).add(new Complex(esr, -1 / (f * cCapacitance)).reciprocal()).reciprocal().magnitude();
    }

    /**
     * Calculate complex output impedance
     *
     * @return Output impedance at the given frequencies
     */
    private Complex[] responseUnloaded(final double[] frq, final Complex[] res) {
        // Numerator and denominator of jωL(R + jωLd) over R − ω²CLR + jω(L + Ld) − jω³CLLd. That
        // is L ‖ (R + jωLd) ‖ C with ESR and DCR left out.
        final double kn = lInductance * rValue;
        final double kp = -(lInductance * ldInductance);
        final double qk = lInductance + ldInductance;
        final double qq = cCapacitance * lInductance * rValue;
        final double zw = lInductance * cCapacitance * ldInductance;
        for (int i = 0, l = frq.length; i < l; i++) {
            final double p = frq[i] * TWO_PI;
            final double d = p * p;
            res[i] = new Complex(kp * d, kn * p).divide(rValue - d * qq, qk * p - d * zw * p);
        }
        return res;
    }

    /**
     * Calculate complex transfer function without load
     *
     * @return Response at the given frequencies
     */
    private Complex[] responseLoaded(final double[] frq, final Complex[] res) {
        // Every coefficient is divided by DCR + R so both constant terms become 1. The response is
        // therefore exactly 1 at f = 0, and DCR + R must be non-zero.
        final double qi = (cCapacitance * esr * (dcr + rValue) + ldInductance + lInductance) / (dcr + rValue);
        final double qj = cCapacitance * esr * (ldInductance + lInductance) / (dcr + rValue);
        final double qo = (cCapacitance * esr * (dcr + rValue) + cCapacitance * rValue * dcr + ldInductance + lInductance) / (dcr + rValue);
        final double qk = ((esr + dcr) * ldInductance + (esr + rValue) * lInductance) * cCapacitance / (dcr + rValue);
        final double qn = cCapacitance * lInductance * ldInductance / (dcr + rValue);
        for (int i = 0, l = frq.length; i < l; i++) {
            final double p = frq[i] * TWO_PI;
            final double d = p * p;
            res[i] = new Complex(1 - qj * d, qi * p).divide(1 - qk * d, qo * p - qn * d * p);
        }
        return res;
    }

    /**
     * Select the damping resistor and find the output impedance peak
     *
     * @param safeR Resistor values
     */
    private void recalcPoles(final double[] safeR) {
        // With q = Ld/L = 0.1 and √(L/C) = 1 Ω, the formula gives √(0.1·3.4·1.2/2.8) ≈ 0.382 Ω as
        // the minimum damping resistance.
        final double q = ldInductance / lInductance;
        rMinimum = Math.sqrt(lInductance * q * (4 * q + 3) * (q + q + 1) / (cCapacitance * (q * 8 + 2)));
        // Must follow the Ld assignment because q uses it, and must precede resonantFrequency
        // because impedanceAt reads rValue.
        rValue = Solver.roundToSeries(rMinimum, safeR);
        outputImpedance = resonantFrequency();
    }

    /**
     * Select nearest inductor values and calculate poles/zeros
     *
     * @param safeR Resistor values
     * @param safeL Safe L values
     */
    private void recalcFromValues(final double[] safeR, final double[] safeL) {
        // L/6 is the largest Ld (shown as Max), and the selected value is taken near L/10. The
        // demo values show this: 130 µH gives 21.66 µH and 13 µH.
        ldMinimum = lInductance / 6;
        ldInductance = Solver.roundToSeries(lInductance / 10, safeL);
        // Ld has to be set before recalcPoles, whose damping formula depends on the ratio Ld/L.
        recalcPoles(safeR);
    }

    @Override
    public double[] getValues(final int layer) {
        // Only layer 0 carries a marker value, the peak frequency in hertz; the other layers get
        // null.
        return layer == 0 ? new double[]{outputImpedance} : null;
    }

    @Override
    public Complex[] fillPoints(final int layer, final double[] frq, final Complex[] res) {
        // Layer 0 is output impedance, and layers 1 and 2 are transfer functions. The order must
        // match getNames and isSelected.
        switch (layer) {
            case 0:
                return responseUnloaded(frq, res);
            case 1:
                return responseLoaded(frq, res);
            case 2:
                return responseFull(frq, res);
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        // Three layers, matching the three cases in fillPoints and the three names in getNames.
        return 3;
    }

    @Override
    public boolean isSelected(final int x) {
        // The two transfer-function layers are selected, and the output-impedance layer is not.
        return x != 0;
    }

    @Override
    public boolean isGreater(final double c, final double n) {
        // Called by Optimizer.findMax from resonantFrequency; c and n are angular frequencies,
        // compared by |Zout| including ESR and DCR.
        return impedanceAt(c) > impedanceAt(n);
    }

    @Override
    public double getScale() {
        return outputImpedance;
    }

    @Override
    public String[] getNames() {
        return new String[]{TheApp.getStringById(R.string.PwrZout), TheApp.getStringById(R.string.PwrUnload), TheApp.getStringById(R.string.PwrLoad)};
    }

    @Override
    public float[][] getCurve() {
        return new float[][]{{1, 1}, {1}, {1}};
    }

    @Override
    public String[] getLabels(final int index) {
        // The peak frequency is stored in hertz, so it is multiplied by 2π before impedanceAt
        // evaluates |Zout| there.
        return index == 0 ? new String[]{UnitFormatter.formatOhms(impedanceAt(outputImpedance * TWO_PI))} : null;
    }

    @Override
    public ArrayList getSecondaryItems(final boolean crop) {
        final ArrayList rr = new ArrayList(2);
        // Both rows come from the selected values: attenuation at fsw as a ratio with its dB form,
        // then the peak |Zout| with its frequency.
        final double izrr = inputAttenuation(frequency);
        final String attStr = TheApp.getStringById(R.string.PwrAtt);
        final String sp = String.format("%1$s (%2$s) @ %3$s", UnitFormatter.formatNumber(izrr),
                UnitFormatter.formatDb(UnitFormatter.ratioToDb20(izrr)),
                UnitFormatter.formatHertz(frequency));
        rr.add(new InfoRow(attStr, sp));
        final double zoutp = outputImpedance;
        final String sstr = TheApp.getStringById(R.string.PwrMaxAbsZout);
        final String zstr = String.format("%1$s @ %2$s", UnitFormatter.formatOhms(impedanceAt(zoutp * TWO_PI)),
                UnitFormatter.formatHertz(zoutp));
        rr.add(new InfoRow(sstr, zstr));
        return rr;
    }

    @Override
    public ArrayList getPrimaryItems(final boolean desc) {
        final ArrayList rr = new ArrayList();
        // C, L, Ld and R show both the minimum and the selected value. DCR and ESR pass the same
        // value twice.
        rr.add(new ComponentValue(this, "C", 5, cMinimum, cCapacitance));
        rr.add(new ComponentValue(this, "L", 7, lMinimum, lInductance));
        rr.add(new ComponentValue(this, "Ld", 9, ldMinimum, ldInductance));
        rr.add(new ComponentValue(this, "DCR", 1, dcr, dcr));
        rr.add(new ComponentValue(this, "ESR", 1, esr, esr));
        rr.add(new ComponentValue(this, "R", 1, rMinimum, rValue));
        final String str = UnitFormatter.formatResistance(loadResistance);
        // These text entries fill the Rload, Fr, Att and Zo labels drawn by buildSymbols.
        rr.add(new ComponentValue(this, "Rload", -49, str));
        final String ftr = TheApp.formatString(R.string.PwrSchFreq1, UnitFormatter.formatHertz(frequency));
        rr.add(new ComponentValue(this, "Fr", -49, ftr));
        final String irange = attenuationText();
        rr.add(new ComponentValue(this, "Att", -49, irange));
        final String brx = TheApp.formatString(R.string.PwrSchAbsZout2, UnitFormatter.formatOhms(impedanceAt(TWO_PI * outputImpedance)), UnitFormatter.formatHertz(outputImpedance));
        rr.add(new ComponentValue(this, "Zo", -49, brx));
        return rr;
    }

    @Override
    public calc2.ComponentValue findNode(String id, final boolean withRange) {
        switch (id) {
            case "C":
                return new calc2.ComponentValue(this, id, 5, cMinimum, cCapacitance);
            case "L":
                return new calc2.ComponentValue(this, id, 7, lMinimum, lInductance);
            case "Ld":
                return new calc2.ComponentValue(this, id, 9, ldMinimum, ldInductance);
            case "DCR":
                return new calc2.ComponentValue(this, id, 1, dcr, dcr);
            case "ESR":
                return new calc2.ComponentValue(this, id, 1, esr, esr);
            case "R":
                // R is returned only when a range is asked for; any other id, or R without a
                // range, yields null.
                return withRange ? new calc2.ComponentValue(this, id, 1, rMinimum, rValue) : null;
        }
        return null;
    }

    @Override
    public ArrayList getDisplayItems(final boolean readOnly) {
        // Returns a new list on every call, so callers may change it without affecting later
        // calls.
        return buildSymbols();
    }

    @Override
    public void calculate(final calc2.DataMap ps) throws calc2.AnalysisException {
        // sweepPoints holds the attenuation asked for at fsw; F is entered in kHz.
        sweepPoints = ps.getDouble("Att");
        frequency = ps.getDouble("F") * 1e3;
        loadResistance = ps.getDouble("R");
    }

    @Override
    public void computeTable(final double[] safeR, final double[] unsafeC, final double[] unsafeL) {
        // With √(L/C) = 1 Ω and the LC resonance at fsw, Ld and R are chosen and the peak of |Zout|
        // is found. The attenuation of the filter as drawn depends on fsw/f0 only: f0 is placed
        // where it reaches Att at fsw, and √(L/C) is scaled so that the peak stays 10 dB below the
        // load resistance.
        cCapacitance = 1 / (TWO_PI * frequency);
        // Both equal 1/(2π·fsw), giving √(L/C) = 1 and 1/√(LC) = 2π·fsw; for fsw = 100 kHz each is
        // about 1.59e-6.
        lInductance = cCapacitance;
        esr = 0;
        dcr = 0;
        // Ld, R and the peak found here belong to the normalized design; computeResponse later
        // overwrites ldMinimum, rMinimum and the selected values.
        recalcFromValues(null, null);
        // The two frequency arguments run from fsw up to 10·√(Att+1)·fsw, since a second-order
        // roll-off reaches Att near √Att times resonance. For Att = 100 the upper one is about
        // 100.5·fsw.
        final double fx = NewtonSolver.findRoot(f -> inputAttenuation(f) - sweepPoints, frequency, 10 * Math.sqrt(sweepPoints + 1) * frequency, 1e-6 * sweepPoints, 200);
        // If the normalized filter reaches Att at fx = 12·fsw, then f0 becomes fsw/12, restoring
        // the same fsw/f0 ratio of 12.
        final double w0 = TWO_PI * frequency * frequency / fx;
        // The normalized peak |Zout| scales linearly with r0, and dividing by √10 sets it 10 dB
        // below Rload. For Rload = 10 Ω and a normalized peak of 1.5 Ω, r0 ≈ 2.11 Ω.
        final double r0 = loadResistance / Math.sqrt(10) / impedanceAt(outputImpedance * TWO_PI);
        // Gives √(L/C) = r0 and 1/√(LC) = w0.
        cMinimum = 1 / (w0 * r0);
        lMinimum = r0 / w0;
        computeResponse(safeR, unsafeC, unsafeL);
    }

    @Override
    public void computeResponse(final double[] safeR, final double[] safeC, final double[] safeL) {
        // Relies on cMinimum and lMinimum having been set by computeTable. The attenuation and
        // peak shown afterwards reflect these rounded values.
        cCapacitance = Solver.roundToSeries(cMinimum, safeC);
        lInductance = Solver.roundToSeries(lMinimum, safeL);
        recalcFromValues(safeR, safeL);
    }

    @Override
    public void restoreState(final HashMap params, final Object eidn, final Object inv) {
        // An Att ratio above 0 is written back as dB; a ratio of 100 gives "40". An unparsable or
        // non-positive value blanks AttDbU.
        if (eidn.equals("Att")) {
            try {
                final double tl = UnitFormatter.parseValue(inv.toString());
                if (tl > 0) {
                    params.put("AttDbU", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(tl)));
                    return;
                }
            } catch (final NumberFormatException ignore) {
            }
            params.put("AttDbU", "");
        } else if (eidn.equals("AttDbU")) {
            // A dB value of 0 or more is converted to a ratio, so 0 dB gives 1. Anything else
            // blanks Att, and any other edited key is ignored.
            try {
                final double tl = UnitFormatter.parseValue(inv.toString());
                if (tl >= 0) {
                    params.put("Att", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(tl)));
                    return;
                }
            } catch (final NumberFormatException ignore) {
            }
            params.put("Att", "");
        }
    }

}
