/*
 * Designs and reports an op-amp compensator whose output drives an optocoupler pulling down a
 * feedback node, with one zero (Rfb1, C1) and one pole (Rp, Cp). calculate reads and checks the
 * inputs, computeTable turns them into raw part values, and computeResponse rounds those into the
 * values that every report uses. fillPoints evaluates the transfer function, and the primary,
 * secondary, node and display methods format its results and draw the schematic with a Bode
 * sketch. The report methods need calculate and then computeTable to have run first, because C1,
 * Cp and Rd stay at -1 until then.
 */
package circuit.compensation;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.CircuitSupport;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.SimulationResult;
import calc2.Solver;
import calc2.UnitFormatter;
import numeric.Complex;
import schematic.ArrowLine;
import schematic.Component;
import schematic.Component.ComponentLabel;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.util.ArrayList;
import java.util.HashMap;

final class OptoPullDownCompensator extends CircuitComponent implements SimulationResult {
    /**
     * Holds the "C" input, which is also shown as the U2 parameter; it scales the overall gain
     * linearly in fillPoints and zeroPoleFreq0.
     */
    private double capacitance = 0;
    private double freqBoost = 0;
    private double gain = 0;
    private double phaseBoost = 0;
    private double zeroFreq1 = 0; // optional zero/pole frequency configuration
    private double poleFreq1 = 0; // optional zero/pole frequency configuration
    /**
     * Each part keeps two values: the Raw one computed by computeTable and the plain one rounded
     * by computeResponse; the formulas use only the rounded ones.
     */
    private double c1Raw = -1;
    private double c1 = -1;
    private double cpRaw = -1;
    private double cp = -1;
    /**
     * Rfb1 and Rp are fixed at 10 kΩ, so the zero and pole are placed by choosing C1 and Cp.
     */
    private double rfb1Raw = 1e4;
    private double rfb1 = 1e4;
    private double rpRaw = 1e4;
    private double rp = 1e4;
    private double rdRaw = -1;
    private double rd = -1;

    /**
     * Registers the seven inputs under the keys that calculate and restoreState read; Z1 and P1
     * start as the Auto text, so phase-boost mode is the default.
     */
    OptoPullDownCompensator(int id) {
        super(CompensatorType.CompensationOpAmpOptoPullDownTypeII, id);
        // user-input elements
        var ctx = getContext();
        ctx.put("C", new Message(3, R.string.CtrInCTR, "1", 0.01, 100));
        ctx.put("F", new Message(3, R.string.CtrInFreqBoost, "5000", 1.0, 1.0e6));
        ctx.put("GainDb", new Message(3, R.string.CtrInGainBoostDb, "10", -60.0, 120.0));
        ctx.put("Gain", new Message(3, R.string.CtrInGainBoost, "3.162", 0.001, 1.0e6));
        ctx.put("P", new Message(3, R.string.CtrInPhaseBoost, "25", 1, 89));
        ctx.put("Z1", new Message(3, R.string.CtrInFreqZero1, TheApp.getStringById(R.string.WzdInAuto), 0.1, 1.0e6));
        ctx.put("P1", new Message(3, R.string.CtrInFreqPole1, TheApp.getStringById(R.string.WzdInAuto), 1.0, 5.0e6));
    }

    /**
     * Returns a new list on each call, so getDisplayItems can append the Bode sketch to it without
     * touching other callers' lists.
     */
    static ArrayList<SchematicElement> buildSchematic() {
        final var schematic = new ArrayList<SchematicElement>();
        schematic.add(new Component(125, 100, SchematicElement.OPAMP, "U1", 40, -15, 40, -100));
        final var groups = SchematicElement.OPTOCOUPLER_LONG_LEADS;
        final var text = new ComponentLabel[]{new ComponentLabel(TheApp.getStringById(R.string.ICCTR), 40, -65, 2)};
        schematic.add(new Component(325, 150, groups, "U2", 40, 35, -50, -125, text));
        schematic.add(new Component(25, 275, SchematicElement.RESISTOR_VERTICAL, "Rfb1", 20, -20, 20, -40));
        schematic.add(new Component(25, 175, SchematicElement.RESISTOR_VERTICAL, "", 20, -20, 20, -40));
        schematic.add(new Component(325, 275, SchematicElement.RESISTOR_VERTICAL, "Rd", 20, -20, 20, -40));
        schematic.add(new Component(425, 275, SchematicElement.RESISTOR_VERTICAL, "Rp", 20, -20, 20, -40));
        schematic.add(new Component(150, 200, SchematicElement.CAPACITOR, "C1", 0, 25, 12, -40, 2));
        schematic.add(new Component(475, 100, SchematicElement.CAPACITOR_VERTICAL, "Cp", 10, 0, 10, -40));
        schematic.add(new Component(25, 300, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN, "Vout", -20, 30, 0, 0));
        schematic.add(new Component(425, 300, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN, "Vcc", -20, 30, 0, 0));
        schematic.add(new Component(25, 100, SchematicElement.GROUND));
        schematic.add(new Component(425, 50, SchematicElement.TERMINAL));
        schematic.add(new Component(475, 50, SchematicElement.TERMINAL));
        schematic.add(new Polyline(new float[]{25, 75}, new float[]{25, 25}));
        schematic.add(new Polyline(new float[]{25, 325}, new float[]{300, 300}));
        schematic.add(new Polyline(new float[]{25, 125}, new float[]{200, 200}));
        schematic.add(new Polyline(new float[]{75, 75}, new float[]{75, 200}));
        schematic.add(new Polyline(new float[]{200, 275, 275, 325}, new float[]{200, 200, 50, 50}));
        schematic.add(new Polyline(new float[]{425, 550}, new float[]{200, 200}));
        schematic.add(new Polyline(new float[]{475, 475}, new float[]{125, 200}));
        schematic.add(new Junction(25, 200));
        schematic.add(new Junction(25, 300));
        schematic.add(new Junction(75, 200));
        schematic.add(new Junction(275, 50));
        schematic.add(new Junction(425, 200));
        schematic.add(new Junction(475, 200));
        schematic.add(new TextLabel(25, 35, TheApp.getStringById(R.string.SchVref)));
        schematic.add(new TextLabel(550, 210, TheApp.getStringById(R.string.CtrCompVerr), 1));
        return schematic;
    }

    /**
     * Frequency at which the low-frequency gain C·Rp/(ω·Rd·Rfb1·C1) falls to 1, found by setting
     * that magnitude to 1 and solving for f.
     */
    private double zeroPoleFreq0() {
        return capacitance * rp / (2 * Math.PI * c1 * rfb1 * rd);
    }

    private double pole1Freq() {
        return 1 / (2 * Math.PI * rp * cp);
    }

    private double zero1Freq() {
        return 1 / (2 * Math.PI * rfb1 * c1);
    }

    /**
     * Takes the gain magnitude at fp1 from fillPoints and passes it, with fp1 and 100, to product
     * to size the op-amp bandwidth shown for U1.
     */
    private double gainBandwidth() {
        final double freq = pole1Freq();
        final double[] operFrequencies = new double[]{freq};
        final Complex[] operPoints = fillPoints(0, operFrequencies, new Complex[1]);
        return CircuitComponent.product(operPoints[0].magnitude(), freq, 100.0);
    }

    /**
     * The inverting integrator gives the response a fixed +90° phase, so removing 90° leaves only
     * the zero's lead minus the pole's lag; at 5000 Hz with fz = 3185 Hz and fp = 7849 Hz that is
     * 57.5° − 32.5° = 25°.
     */
    private static double phaseDeg(Complex z) {
        return z.phaseDegrees() - 90;
    }

    /**
     * Both arrays ignore the index and list the zero and pole frequencies in the same order.
     */
    @Override
    public final double[] getValues(int index) {
        return new double[]{zero1Freq(), pole1Freq()};
    }

    @Override
    public final String[] getLabels(int index) {
        return new String[]{"Fz1", "Fp1"};
    }

    private boolean hasNoPhaseBoost() {
        return phaseBoost <= 0;
    }

    /**
     * Reads C, F, GainDb, P, Z1 and P1; the Gain ratio is not read here, because restoreState
     * keeps it in step with GainDb.
     */
    @Override
    public final void calculate(DataMap inputs) throws AnalysisException {
        capacitance = inputs.getDouble("C");
        freqBoost = inputs.getDouble("F");
        gain = UnitFormatter.dbToRatio(inputs.getDouble("GainDb"));
        // A missing P, Z1 or P1 falls back to 0, which the checks below treat as not given.
        phaseBoost = inputs.getDoubleOr("P", 0);
        zeroFreq1 = inputs.getDoubleOr("Z1", 0);
        poleFreq1 = inputs.getDoubleOr("P1", 0);
        // Without a positive phase boost, both an explicit zero and an explicit pole are needed to
        // place the network.
        if (phaseBoost <= 0 && (zeroFreq1 <= 0 || poleFreq1 <= 0)) {
            throw new AnalysisException(TheApp.getStringById(R.string.CtrExNoPhaseNoFr));
        }
        // In zero/pole mode the zero must lie below the pole; for example, Z1 = 8 kHz with P1 = 5
        // kHz is rejected.
        if (hasNoPhaseBoost() && zeroFreq1 >= poleFreq1) {
            throw new AnalysisException(TheApp.formatString(R.string.SchExMustLessThan3, TheApp.getStringById(R.string.CtrCompFz1), TheApp.getStringById(R.string.CtrCompFp1), UnitFormatter.formatHertz(poleFreq1)));
        }
    }

    @Override
    public String[] getNames() {
        return CircuitSupport.getNames(this);
    }

    @Override
    public int getCount() {
        return CircuitSupport.getCount(this);
    }

    @Override
    public boolean isSelected(int elementIndex) {
        return CircuitSupport.isSelected(this, elementIndex);
    }

    /**
     * Evaluates H(jω) = −(C·Rp/Rd)(1 + jω·Rfb1·C1) divided by jω·Rfb1·C1(1 + jω·Rp·Cp), writing
     * one point per frequency into target, which must be at least as long as frequencies;
     * seriesIndex is not used.
     */
    @Override
    public final Complex[] fillPoints(int seriesIndex, double[] frequencies, Complex[] target) {
        // real1 and im1 are the real part and the ω coefficient of the numerator; real2 and real
        // give the ω² and ω coefficients of the denominator's real and imaginary parts.
        final double real1 = -(capacitance * rp / rd);
        final double im1 = real1 * c1 * rfb1;
        final double real = rfb1 * c1;
        final double real2 = -(rp * cp) * real;
        final int count = frequencies.length;
        for (int i = 0; i < count; i++) {
            final double ww = 2 * Math.PI * frequencies[i];
            target[i] = new Complex(real1, im1 * ww).divide(real2 * ww * ww, real * ww);
        }
        return target;
    }

    @Override
    public final double getScale() {
        return Math.sqrt(pole1Freq() * zero1Freq());
    }

    @Override
    public final float[][] getCurve() {
        return new float[][]{{1}, {1}, {1, 1}, {1}, {1}, {1}};
    }

    /**
     * Part names resolve in both modes, while the U2 value and the three frequency nodes resolve
     * only during simulation; any other name returns null.
     */
    @Override
    public final ComponentValue findNode(String nodeName, boolean simulation) {
        switch (nodeName) {
            case "C1": {
                return new ComponentValue(this, nodeName, 4, c1Raw, c1);
            }
            case "Cp": {
                return new ComponentValue(this, nodeName, 4, cpRaw, cp);
            }
            case "Rd": {
                return new ComponentValue(this, nodeName, 1, rdRaw, rd);
            }
            case "Rp": {
                return new ComponentValue(this, nodeName, 1, rpRaw, rp);
            }
            case "U1": {
                return new ComponentValue(this, nodeName, 47, TheApp.getStringById(R.string.LblOA)).addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
            }
            case "Rfb1": {
                return new ComponentValue(this, nodeName, 1, rfb1Raw, rfb1);
            }
            default: {
                // not found
            }
        }
        if (simulation) {
            switch (nodeName) {
                case "U2": {
                    return new ComponentValue(this, nodeName, -35, capacitance, capacitance);
                }
                case "fz1": {
                    final double result = zero1Freq();
                    return new ComponentValue(this, nodeName, -18, result, result);
                }
                case "fp0": {
                    final double result = zeroPoleFreq0();
                    return new ComponentValue(this, nodeName, -18, result, result);
                }
                case "fp1": {
                    final double result = pole1Freq();
                    return new ComponentValue(this, nodeName, -18, result, result);
                }
                default: {
                    // not found
                }
            }
        }
        return null;
    }

    /**
     * The entries "zf1", "pf1", "cf", "pf0", "A" and "P" use the same names as the text labels
     * placed in getDisplayItems.
     */
    @Override
    public final ArrayList<ComponentValue> getPrimaryItems(boolean simulation) {
        final var result = new ArrayList<ComponentValue>();
        result.add(new ComponentValue(this, "Rfb1", 1, rfb1Raw, rfb1));
        result.add(new ComponentValue(this, "Rd", 1, rdRaw, rd));
        result.add(new ComponentValue(this, "Rp", 1, rpRaw, rp));
        result.add(new ComponentValue(this, "C1", 4, c1Raw, c1));
        result.add(new ComponentValue(this, "Cp", 4, cpRaw, cp));
        result.add(new ComponentValue(this, "U1", 47,
                TheApp.getStringById(R.string.LblOA)
        ).addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth())));
        result.add(new ComponentValue(this, "U2", 47,
                TheApp.getStringById(R.string.LblOpto)
        ).addRow(TheApp.getStringById(R.string.ICCTR), UnitFormatter.formatNumber(capacitance)));
        final double fz1 = zero1Freq();
        final double fp1 = pole1Freq();
        result.add(new ComponentValue(this, "zf1", -49, UnitFormatter.formatHertz(fz1)));
        result.add(new ComponentValue(this, "pf1", -49, UnitFormatter.formatHertz(fp1)));
        // Gain and phase are read at the requested boost frequency unless simulating, where the
        // geometric mean of the rounded fz1 and fp1 is used; unrounded, 3185 Hz and 7849 Hz give
        // back 5000 Hz.
        double cf = freqBoost;
        final Complex[] oneFrequency = new Complex[1];
        if (simulation) {
            cf = Math.sqrt(fz1 * fp1);
            result.add(new ComponentValue(this, "cf", -49, TheApp.formatString(R.string.CtrCompSchFboost1, UnitFormatter.formatHertz(cf))));
            result.add(new ComponentValue(this, "pf0", -49, UnitFormatter.formatHertz(zeroPoleFreq0())));
        }
        fillPoints(0, new double[]{cf}, oneFrequency);
        final double operA = oneFrequency[0].magnitude();
        result.add(new ComponentValue(this, "A", -49, TheApp.formatString(R.string.CtrCompSchA2, UnitFormatter.formatNumber(operA), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(operA)))));
        final double operP = phaseDeg(oneFrequency[0]);
        result.add(new ComponentValue(this, "P", -49, TheApp.formatString(R.string.CtrCompSchPhase1, UnitFormatter.formatDegrees(operP))));
        return result;
    }

    /**
     * Keeps paired inputs consistent when one of them is restored: Gain and GainDb mirror each
     * other, and P is exclusive with Z1 and P1.
     */
    @Override
    public final void restoreState(HashMap settings, Object key, Object value) {
        // A Gain of 3.162 gives 10 dB; a ratio that is zero, negative or unparsable has no dB
        // value, so GainDb is cleared.
        if (key.equals("Gain")) {
            try {
                final double gain = UnitFormatter.parseValue(value.toString());
                if (gain > 0) {
                    settings.put("GainDb", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(gain)));
                    return;
                }
            } catch (NumberFormatException ignore) {
                // ignore this exception
            }
            settings.put("GainDb", "");
        } else if (key.equals("GainDb")) {
            // Any dB value has a ratio, for example −6 dB gives about 0.5, so only unparsable text
            // clears Gain.
            try {
                final double dB = UnitFormatter.parseValue(value.toString());
                settings.put("Gain", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(dB)));
            } catch (NumberFormatException ignore) {
                // ignore this exception
                settings.put("Gain", "");
            }
        } else if (key.equals("P")) {
            // set phase - auto for zero/pole
            settings.put("Z1", TheApp.getStringById(R.string.WzdInAuto));
            settings.put("P1", TheApp.getStringById(R.string.WzdInAuto));
        } else if (key.equals("Z1") || key.equals("P1")) {
            // Setting an explicit zero or pole turns phase-boost mode off by setting P back to
            // Auto.
            settings.put("P", TheApp.getStringById(R.string.WzdInAuto));
        }
    }

    /**
     * Returns the same gain and phase figures as getPrimaryItems, but as labelled rows, and adds
     * fp0 and the op-amp bandwidth.
     */
    @Override
    public final ArrayList<InfoRow> getSecondaryItems(boolean simulation) {
        final var result = new ArrayList<InfoRow>();
        result.add(new InfoRow(TheApp.getStringById(R.string.CtrCompFp0), UnitFormatter.formatHertz(zeroPoleFreq0())));
        double fz1;
        double fp1;
        fz1 = zero1Freq();
        fp1 = pole1Freq();
        result.add(new InfoRow(TheApp.getStringById(R.string.CtrCompFz1), UnitFormatter.formatHertz(fz1)));
        result.add(new InfoRow(TheApp.getStringById(R.string.CtrCompFp1), UnitFormatter.formatHertz(fp1)));
        double cf;
        cf = freqBoost;
        // During simulation the rounded parts move the zero and pole, so the effective boost
        // frequency is recomputed and listed.
        if (simulation) {
            cf = Math.sqrt(fz1 * fp1);
            result.add(new InfoRow(TheApp.getStringById(R.string.CtrFboost), UnitFormatter.formatHertz(cf)));
        }
        double gain;
        double phase;
        final var operPoints = fillPoints(0, new double[]{cf}, new Complex[1]);
        gain = operPoints[0].magnitude();
        phase = phaseDeg(operPoints[0]);
        result.add(new InfoRow(TheApp.getStringById(R.string.CtrGainBoost), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)))));
        result.add(new InfoRow(TheApp.getStringById(R.string.CtrCompPhaseBoost), UnitFormatter.formatDegrees(phase)));
        result.add(new InfoRow(TheApp.getStringById(R.string.AmpGBW), UnitFormatter.formatHertz(gainBandwidth())));
        return result;
    }

    @Override
    public final void computeTable(double[] uc, double[] vc, double[] ac) {
        // The boost puts fz1 at f/k and fp1 at f·k, k = tan(45° + boost/2), or they are the ones
        // entered. C1 sets fz1 with Rfb1, Cp sets fp1 with Rp and Rd gives the asked gain at f.
        // 5000 Hz, 25° and 10 dB give C1 = 5 nF, Cp = 2.028 nF and Rd = 3162 Ω.
        double k = Math.tan(Math.toRadians(45 + phaseBoost / 2));
        // k is computed even in zero/pole mode but is not used there; Rd is still sized for the
        // asked gain at the F input, whichever mode placed fz and fp.
        double fz = hasNoPhaseBoost() ? zeroFreq1 : freqBoost / k;
        double fp = hasNoPhaseBoost() ? poleFreq1 : freqBoost * k;
        // Resets the fixed resistors on each run so earlier rounding does not carry into the
        // formulas below.
        rfb1Raw = 1e4;
        rfb1 = 1e4;
        rpRaw = 1e4;
        c1Raw = 1 / (2 * Math.PI * fz * rfb1Raw);
        cpRaw = 1 / (2 * Math.PI * fp * rpRaw);
        // Divides the asked gain at F by the zero's and pole's magnitude factors at F; the pole is
        // placed through Rp with Cp, so rpRaw stands in for Rp here.
        rdRaw = capacitance * rpRaw * Math.hypot(1, freqBoost / fz) / (freqBoost / fz * gain * Math.hypot(1, freqBoost / fp));
        // Rounding must follow the raw values just set; otherwise the report methods would use
        // stale or -1 parts.
        computeResponse(uc, vc, ac);
    }

    /**
     * Rounds resistors to the series in uc and capacitors to the series in vc; ac is not used, and
     * calling this alone re-rounds the existing raw values without redesigning.
     */
    @Override
    public final void computeResponse(double[] uc, double[] vc, double[] ac) {
        rfb1 = Solver.roundToSeries(rfb1Raw, uc);
        rd = Solver.roundToSeries(rdRaw, uc);
        rp = Solver.roundToSeries(rpRaw, uc);
        c1 = Solver.roundToSeries(c1Raw, vc);
        cp = Solver.roundToSeries(cpRaw, vc);
    }

    /**
     * Draws the Bode axes, the gain and phase asymptotes, and the dashed markers at fz1 and fp1
     * below the circuit.
     */
    @Override
    public final ArrayList<SchematicElement> getDisplayItems(boolean simulation) {
        final var schematic = buildSchematic();
        // Bode plot axes and asymptotes below the circuit
        schematic.add(new ArrowLine(SchematicElement.ARROW, new float[]{50, 50, 500}, new float[]{575, 400, 400}).setArrows(2, 2));
        schematic.add(new Polyline(SchematicElement.WIRE, new float[]{50, 100, 200, 350, 450}, new float[]{550, 550, 500, 500, 450}));
        schematic.add(new Polyline(SchematicElement.WIRE, new float[]{50, 75, 125, 175, 225, 325, 375, 450}, new float[]{475, 475, 425, 425, 475, 475, 425, 425}));
        // The dashed line from fz1 toward fp0 is drawn only in simulation, where the fp0 value
        // exists to label it.
        if (simulation) {
            schematic.add(new Polyline(SchematicElement.DASHED, 0.1f, new float[]{200, 400}, new float[]{500, 400}));
        }
        schematic.add(new Polyline(SchematicElement.DASHED, 0.1f, new float[]{200, 200}, new float[]{400, 500}));
        schematic.add(new Polyline(SchematicElement.DASHED, 0.1f, new float[]{350, 350}, new float[]{400, 500}));
        schematic.add(new Polyline(SchematicElement.DASHED, 0.1f, new float[]{250, 300}, new float[]{425, 425}));
        schematic.add(new ArrowLine(SchematicElement.ARROW, 0.1f, new float[]{275, 275}, new float[]{400, 500}).setArrows(2, 2));
        schematic.add(new ArrowLine(SchematicElement.ARROW, 0.1f, new float[]{275, 275}, new float[]{425, 475}).setArrows(2, 2));
        if (simulation) {
            schematic.add(new TextLabel("fz1", 200, 405, ">fz1", 2));
            schematic.add(new TextLabel("fp1", 350, 405, ">fp1", 2));
            schematic.add(new TextLabel("fp0", 400, 405, ">fp0", 2));
            schematic.add(new TextLabel("pf0", 400, 435, 2));
            schematic.add(new TextLabel("cf", 225, 510));
        } else {
            schematic.add(new TextLabel(200, 410, "fz1", 2));
            schematic.add(new TextLabel(200, 480, "Rfb1 C1", 2));
            schematic.add(new TextLabel(350, 410, "fp1", 2));
            schematic.add(new TextLabel(350, 510, "Rp Cp", 2));
            schematic.add(new TextLabel(275, 510, "fboost", 2));
        }
        schematic.add(new TextLabel("zf1", 200, 375, 2));
        schematic.add(new TextLabel("pf1", 350, 375, 2));
        schematic.add(new TextLabel("A", 275, 350, 2));
        schematic.add(new TextLabel("P", 275, 325, 2));
        return schematic;
    }
}
