/*
 * Designs a Type II compensator built around an optocoupler and a shunt regulator. calculate reads
 * and checks the inputs, computeTable derives nominal Rfb1, Rz, Rp, Cp, Cz and Rd from them, and
 * computeResponse rounds those to the given component series. The rounded "Actual" fields then
 * drive all later results: fillPoints evaluates the transfer function, and the zero, pole and fp0
 * frequencies, node lookups and annotation lists all read them. Calls must run calculate, then
 * computeTable, before any result is read; until then the results hold their -1 or 10 kΩ starting
 * values. createSchematicParts and getDisplayItems draw the circuit and a sketch of its gain and
 * phase.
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

import schematic.ArrowLine;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import numeric.Complex;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each Nominal field is the exact value computeTable derives, and its Actual partner is that value
 * rounded to a series by computeResponse; every frequency, gain and phase shown to the user is
 * computed from the Actual values.
 */
final class CompensationShuntTypeII extends CircuitComponent implements SimulationResult {

    // Inputs
    private double gainBoost = 0;       // Boost gain
    private double phaseBoost = 0;      // Phase boost
    /**
     * Read from key "C"; it multiplies the gain in fillPoints, the Rd formula in computeTable and
     * boostPoleFrequency.
     */
    private double capacitanceC = 0;    // Optocoupler CTR
    private double boostFrequency = 0;  // Frequency at which we want to have boost gain and phase
    /**
     * Stays 0 when left on auto; it is only used when phaseBoost is 0 or less.
     */
    private double zeroFrequency1 = 0;  // Requested zero frequency fz1
    private double poleFrequency1 = 0;  // Requested pole frequency fp1

    // Results
    private double czNominal = -1;
    private double czActual = -1;
    private double rzNominal = -1;
    private double rzActual = -1;
    private double cpNominal = -1;
    private double cpActual = -1;
    /**
     * Rp and Rfb1 start at 10 kΩ, and computeTable sets them to 10 kΩ again on every run.
     */
    private double rpNominal = 10000;
    private double rpActual = 10000;
    private double rfb1Nominal = 10000;
    private double rfb1Actual = 10000;
    private double rdNominal = -1;
    private double rdActual = -1;

    /**
     * Registers one Message per input key; the keys must match those that calculate and
     * restoreState read.
     */
    CompensationShuntTypeII(int num) {
        super(CompensatorType.CompensationShuntNoFastLaneTypeII, num);

        AbstractMap dm = getContext();

        dm.put("C", new Message(3, R.string.CtrInCTR, "1", 1 / 100.0, 1 * 100));
        dm.put("F", new Message(3, R.string.CtrInFreqBoost, "1000", 1 * 1, 1 * 1_000_000));
        dm.put("GainDb", new Message(3, R.string.CtrInGainBoostDb, "20", -60.0, 120.0));
        dm.put("Gain", new Message(3, R.string.CtrInGainBoost, "10", 1 / 1000.0, 1 * 1_000_000));
        dm.put("P", new Message(3, R.string.CtrInPhaseBoost, "50", 1.0, 89.0));

        // Optional parameters
        dm.put("Z1", new Message(3, R.string.CtrInFreqZero1, TheApp.getStringById(R.string.WzdInAuto), 1 / 10.0, 1 * 1_000_000));
        dm.put("P1", new Message(3, R.string.CtrInFreqPole1, TheApp.getStringById(R.string.WzdInAuto), 1 * 1, 1 * 5_000_000));
    }

    @Override
    public final Complex[] fillPoints(int type, double[] f, Complex[] out) {

        // The factors that do not depend on frequency are computed once: k = -CTR·Rp/Rd is
        // negative, u = k·Rz·Cz, v = -Rp·Cp·Rfb1·Cz, so the loop only multiplies them by w.
        double k = rpActual * capacitanceC / rdActual * (-1);
        double u = rzActual * czActual * k;
        double v = -(rpActual * cpActual) * (rfb1Actual * czActual);
        Complex[] ret = out;

        // Results are written into out in place and the same array is returned, so out must hold
        // at least f.length entries.
        for (int i = 0; i < f.length; i++) {
            double w = 2 * Math.PI * f[i];

            // H = -CTR*Rp/Rd * (1 + jw*Rz*Cz) / (jw*Rfb1*Cz * (1 + jw*Rp*Cp))
            Complex num = new Complex(k, u * w);
            // The numerator k + j·u·w equals k·(1 + jw·Rz·Cz); the denominator expands
            // jw·Rfb1·Cz·(1 + jw·Rp·Cp) into the real part v·w² and the imaginary part w·Rfb1·Cz.
            // A frequency of 0 makes both parts zero.
            ret[i] = num.divide(v * w * w, w * (rfb1Actual * czActual));
        }
        return ret;
    }

    @Override
    public final double[] getValues(int type) {
        // Same order as getLabels: Fz1 first, then Fp1.
        return new double[] { zero1Frequency(), pole1Frequency() };
    }

    // Fz1

    private double zero1Frequency() {
        // With Rz = 10 kΩ and Cz ≈ 43.7 nF this gives about 364 Hz.
        return 1 / (czActual * 2 * Math.PI * rzActual);
    }

    // Fp1

    private double pole1Frequency() {
        return 1 / (2 * Math.PI * rpActual * cpActual);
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
    public boolean isSelected(int type) {
        return CircuitSupport.isSelected(this, type);
    }

    @Override
    public final void computeResponse(double[] rv, double[] cv, double[] dv) {

        // dv is not read. Each part is rounded on its own, so ratios such as Rz·Cz shift slightly
        // from their nominal values, and the reported frequencies shift with them.
        rfb1Actual = Solver.roundToSeries(rfb1Nominal, rv);

        rzActual = Solver.roundToSeries(rzNominal, rv);

        rpActual = Solver.roundToSeries(rpNominal, rv);

        rdActual = Solver.roundToSeries(rdNominal, rv);

        cpActual = Solver.roundToSeries(cpNominal, cv);

        czActual = Solver.roundToSeries(czNominal, cv);
    }

    @Override
    public final void computeTable(
            double[] rv,
            double[] cv,
            double[] dv) {

        // The boost puts fz1 at f/k and fp1 at f·k, k = tan(45° + boost/2), or they are the ones
        // entered.
        double k = Math.tan(Math.toRadians(45 + phaseBoost / 2));
        // With the boost off, calculate has already ensured that the entered zero lies below the
        // entered pole.
        double fz = isPhaseBoostOff() ? zeroFrequency1 : boostFrequency / k;
        double fp = isPhaseBoostOff() ? poleFrequency1 : boostFrequency * k;

        // Default components
        rfb1Nominal = 1e4;
        rfb1Actual = 1e4;
        rpNominal = 1e4;
        rpActual = 1e4;
        // Rz equals Rfb1, so fz1 depends only on Rfb1·Cz, as the sketch label in getDisplayItems
        // shows.
        rzNominal = rfb1Nominal;
        // With Rp = 10 kΩ and 1 kHz, 50°, fp1 = 1/(2π·1e4·5.793e-9) ≈ 2.75 kHz and fz1 near 364
        // Hz. Rd gives the asked gain at f: 1 kΩ for 20 dB.
        cpNominal = 1 / (2 * Math.PI * fp * rpNominal);
        czNominal = 1 / (2 * Math.PI * fz * rzNominal);
        // Rd solves |H(f)| = gainBoost, where |H| = CTR·Rp/Rd · √(1+(f/fz)²) /
        // (2πf·Rfb1·Cz·√(1+(f/fp)²)), using 2πf·Rz·Cz = f/fz and 2πf·Rp·Cp = f/fp. Trace for CTR
        // 1, 10×: numerator 1·1e4·2.923 ≈ 29 230, denominator 2π·1000·1e4·4.37e-8·10·1.064 ≈ 29.2.
        rdNominal = capacitanceC * rpNominal * Math.hypot(1, boostFrequency / fz) / (2 * Math.PI * boostFrequency * rfb1Nominal * czNominal * gainBoost * Math.hypot(1, boostFrequency / fp));

        // Has to follow the nominal values so that the Actual fields match them.
        computeResponse(rv, cv, dv);
    }

    @Override
    public final void calculate(DataMap values) throws AnalysisException {

        // Only stores the inputs; no component is sized until computeTable runs.
        capacitanceC = values.getDouble("C");

        boostFrequency = values.getDouble("F");

        // Convert dB to ratio
        this.gainBoost = UnitFormatter.dbToRatio(values.getDouble("GainDb"));

        // Read optional parameters
        this.phaseBoost = values.getDoubleOr("P", 0);
        // Missing optional values read as 0, which means the boost is off or the frequency is on
        // auto.
        this.zeroFrequency1 = values.getDoubleOr("Z1", 0);
        // With P > 0, computeTable ignores the entered Z1 and P1. With P ≤ 0, both must be
        // positive and Z1 must be below P1, or an AnalysisException is thrown; for example P 0, Z1
        // 500, P1 400 fails the second check.
        this.poleFrequency1 = values.getDoubleOr("P1", 0);

        // Check for missing values
        if (phaseBoost <= 0 && (zeroFrequency1 <= 0 || poleFrequency1 <= 0)) {
            // Either the phase or both frequencies must be set
            throw new AnalysisException(TheApp.getStringById(R.string.CtrExNoPhaseNoFr));
        } else if (isPhaseBoostOff() && zeroFrequency1 >= poleFrequency1) {
            // If the phase boost is off, Fz1 must be less than Fp1
            throw new AnalysisException(TheApp.formatString(R.string.SchExMustLessThan3, TheApp.getStringById(R.string.CtrCompFz1), TheApp.getStringById(R.string.CtrCompFp1), UnitFormatter.formatHertz(poleFrequency1)));
        }
    }

    @Override
    public final String[] getLabels(int type) {
        return new String[] { "Fz1", "Fp1" };
    }

    @Override
    public final ComponentValue findNode(String nodeName, boolean requestHidden) {

        // Visible nodes are matched first; U2 reports the same value for nominal and actual, both
        // from opampGainAtPole.
        switch (nodeName) {
            case "Rz":
                return new ComponentValue(this, nodeName, 1, rzNominal, rzActual);
            case "Rd":
                return new ComponentValue(this, nodeName, 1, rdNominal, rdActual);
            case "Rp":
                return new ComponentValue(this, nodeName, 1, rpNominal, rpActual);
            case "Rfb1":
                return new ComponentValue(this, nodeName, 1, rfb1Nominal, rfb1Actual);

            case "Cp":
                return new ComponentValue(this, nodeName, 4, cpNominal, cpActual);
            case "Cz":
                return new ComponentValue(this, nodeName, 4, czNominal, czActual);

            case "U2":
                return new ComponentValue(this, nodeName, -18, opampGainAtPole(), opampGainAtPole());
        }

        // The CTR and the three frequencies are returned only when hidden nodes are requested; the
        // frequencies come from the rounded values.
        if (requestHidden) {
            switch (nodeName) {
                case "U1":
                    return new ComponentValue(this, nodeName, -35, capacitanceC, capacitanceC);
                case "fz1":
                    return new ComponentValue(this, nodeName, -18, zero1Frequency(), zero1Frequency());
                case "fp1":
                    return new ComponentValue(this, nodeName, -18, pole1Frequency(), pole1Frequency());
                case "fp0":
                    return new ComponentValue(this, nodeName, -18, boostPoleFrequency(), boostPoleFrequency());
            }
        }
        // Any name not matched above gives null.
        return null;
    }

    @Override
    public final ArrayList getPrimaryItems(boolean showFboost) {

        ArrayList<ComponentValue> cv = new ArrayList<>();

        // Entries are built from the current fields, so the list is only meaningful after
        // computeTable.
        cv.add(new ComponentValue(this, "Rfb1", 1, rfb1Nominal, rfb1Actual));
        cv.add(new ComponentValue(this, "Rz", 1, rzNominal, rzActual));
        cv.add(new ComponentValue(this, "Rd", 1, rdNominal, rdActual));
        cv.add(new ComponentValue(this, "Rp", 1, rpNominal, rpActual));
        cv.add(new ComponentValue(this, "Cp", 4, cpNominal, cpActual));
        cv.add(new ComponentValue(this, "Cz", 4, czNominal, czActual));

        cv.add(new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOpto)).addRow(TheApp.getStringById(R.string.ICCTR), UnitFormatter.formatNumber(capacitanceC)));
        cv.add(new ComponentValue(this, "U2", 47, "TL431"));

        double fz1 = zero1Frequency();
        double fp1 = pole1Frequency();

        String s = UnitFormatter.formatHertz(fz1);
        cv.add(new ComponentValue(this, "zf1", -49, s));

        s = UnitFormatter.formatHertz(fp1);
        cv.add(new ComponentValue(this, "pf1", -49, s));

        // Without showFboost, gain and phase are reported at the entered boost frequency F.
        double fc = boostFrequency;

        // With showFboost, fc becomes √(fz1·fp1) of the rounded values. In boost mode fz1·fp1 ≈
        // F², for example √(364·2747) ≈ 1000 Hz, so fc departs from F only through rounding or
        // when Z1 and P1 were entered.
        if (showFboost) {

            // Boost frequency at the geometric mean of fz1 and fp1
            fc = Math.sqrt(fz1 * fp1);
            s = TheApp.formatString(R.string.CtrCompSchFboost1, UnitFormatter.formatHertz(fc));

            cv.add(new ComponentValue(this, "cf", -49, s));

            s = UnitFormatter.formatHertz(boostPoleFrequency());
            cv.add(new ComponentValue(this, "pf0", -49, s));
        }

        // Gain and phase at fboost
        Complex[] resp = fillPoints(0, new double[] { fc }, new Complex[1]);
        // A single-point call to fillPoints gives the complex response at fc, which supplies both
        // the gain and the phase below.
        double gainF = resp[0].magnitude();

        String leg = TheApp.formatString(R.string.CtrCompSchA2, UnitFormatter.formatNumber(gainF), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gainF)));
        cv.add(new ComponentValue(this, "A", -49, leg));

        leg = TheApp.formatString(R.string.CtrCompSchPhase1, UnitFormatter.formatDegrees(phaseMargin(resp[0])));
        cv.add(new ComponentValue(this, "P", -49, leg));

        return cv;
    }

    @Override
    public final ArrayList getSecondaryItems(boolean showFboost) {

        // Annotations list
        ArrayList<Object> cv = new ArrayList<>();

        // Gives the same results as getPrimaryItems but as label/value rows, with fp0 always
        // listed first.
        String leg = TheApp.getStringById(R.string.CtrCompFp0);
        String val = UnitFormatter.formatHertz(boostPoleFrequency());
        cv.add(new InfoRow(leg, val));

        double fz1 = zero1Frequency();
        double fp1 = pole1Frequency();

        leg = TheApp.getStringById(R.string.CtrCompFz1);
        val = UnitFormatter.formatHertz(fz1);
        cv.add(new InfoRow(leg, val));

        leg = TheApp.getStringById(R.string.CtrCompFp1);
        val = UnitFormatter.formatHertz(fp1);
        cv.add(new InfoRow(leg, val));

        double fc = boostFrequency;

        // Same choice of fc as in getPrimaryItems, so both lists report the gain at the same
        // frequency.
        if (showFboost) {

            // Boost frequency at the geometric mean of fz1 and fp1
            fc = Math.sqrt(fz1 * fp1);
            leg = TheApp.getStringById(R.string.CtrFboost);
            val = UnitFormatter.formatHertz(fc);

            cv.add(new InfoRow(leg, val));
        }

        // Calculate gain at fboost
        Complex[] resp = fillPoints(0, new double[] { fc }, new Complex[1]);
        double gain = resp[0].magnitude();

        leg = TheApp.getStringById(R.string.CtrGainBoost);
        val = TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)));
        cv.add(new InfoRow(leg, val));

        // Calculate phase at fboost
        double phaseMargin = phaseMargin(resp[0]);
        leg = TheApp.getStringById(R.string.CtrCompPhaseBoost);
        val = UnitFormatter.formatDegrees(phaseMargin);
        cv.add(new InfoRow(leg, val));

        return cv;
    }

    @Override
    public final double getScale() {
        // The geometric mean of the pole and the zero, the centre of the boost region.
        return Math.sqrt(pole1Frequency() * zero1Frequency());
    }

    // Fp0 = CTR * Rp / (2 * pi * Cz * Rfb1 * Rd)
    private double boostPoleFrequency() {
        // The frequency where the integrator part CTR·Rp/(Rd·jw·Rfb1·Cz) has unit magnitude.
        return capacitanceC * rpActual / (2 * Math.PI * czActual * rfb1Actual * rdActual);
    }

    @Override
    public final float[][] getCurve() {
        return new float[][] { { 1 }, { 1 }, { 1, 1 }, { 1 }, { 1 }, { 1 } };
    }

    private double opampGainAtPole() {
        // Calculate gain at fp1
        double fc = pole1Frequency();
        // Evaluates the response at fp1 and passes its magnitude, that frequency and 100 to
        // product.
        Complex[] resp = fillPoints(0, new double[] { fc }, new Complex[1]);
        return product(resp[0].magnitude(), fc, 100);
    }

    private static double phaseMargin(Complex resp) {
        // H's phase is 90° plus atan(f/fz1) minus atan(f/fp1), because the negative gain turns the
        // -90° of 1/jw into +90°. Subtracting 90 leaves the boost alone: at 1 kHz with 364 Hz and
        // 2747 Hz, 90 + 70 − 20 = 140, reported as 50°.
        return resp.phaseDegrees() - 90;
    }

    private boolean isPhaseBoostOff() {
        // Zero or a negative value both count as off, matching the check in calculate.
        return this.phaseBoost <= 0;
    }

    @Override
    public final void restoreState(HashMap results, Object oldKey, Object newKey) {

        // Keeps Gain and GainDb in step, and makes P and the pair Z1/P1 exclusive, as calculate
        // expects. oldKey is matched against input keys and newKey is parsed as the new value.
        if (oldKey.equals("Gain")) {
            try {
                double val = UnitFormatter.parseValue(newKey.toString());
                // Only a positive ratio has a dB value (10 gives 20 dB); zero, negative or
                // unparsable input clears GainDb.
                if (val > 0)
                    results.put("GainDb", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(val)));
                else
                    results.put("GainDb", "");
            }
            catch (NumberFormatException ignored) {
                results.put("GainDb", "");
            }

        } else if (oldKey.equals("GainDb")) {
            try {
                double val = UnitFormatter.parseValue(newKey.toString());
                // Any dB value maps to a positive ratio, for example 20 → 10.
                results.put("Gain", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(val)));
            }
            catch (NumberFormatException ignored) {
                results.put("Gain", "");
            }
        } else if (oldKey.equals("P")) {
            // Entering a phase boost sends both frequencies back to auto.
            results.put("Z1", TheApp.getStringById(R.string.WzdInAuto));
            results.put("P1", TheApp.getStringById(R.string.WzdInAuto));
        } else if (oldKey.equals("Z1") || oldKey.equals("P1")) {
            // Entering either frequency sends the phase boost back to auto.
            results.put("P", TheApp.getStringById(R.string.WzdInAuto));
        }
    }

    /**
     * Component and junction x positions add xof = 25, while polyline coordinates already include
     * it; for example, the first polyline starts at x 25, the Rfb1 column.
     */
    static ArrayList createSchematicParts() {

        ArrayList ret = new ArrayList();

        float xof = 25;

        // Optocoupler and shunt regulator
        Component.ComponentLabel[] l = new Component.ComponentLabel[1];
        l[0] = new Component.ComponentLabel(TheApp.getStringById(R.string.ICCTR), 40, -65, 2);
        ret.add(new Component(xof + 200, 125, SchematicElement.OPTOCOUPLER_LONG_LEADS, "U1", 40, 35, 100, -165, l));
        ret.add(new Component(xof + 200, -25, SchematicElement.SHUNT_REGULATOR, "U2", 30, 0, 30, -20));

        // Resistors
        float ry = 50;
        ret.add(new Component(xof + 0, ry * 5, SchematicElement.RESISTOR_VERTICAL, "Rfb1", 20, -20, 20, -40));

        ret.add(new Component(xof + 0, 0, SchematicElement.RESISTOR_VERTICAL, "", 20, -50, 20, -70));

        ret.add(new Component(xof + 100, ry * 4.5f, SchematicElement.RESISTOR_VERTICAL, "", 20, -20, 20, -40));
        ret.add(new Component(xof + 100, ry * 2.5f, SchematicElement.RESISTOR_VERTICAL, "Rz", -50, -20, -20, -40, 1));
        ret.add(new Component(xof + 200, ry * 5, SchematicElement.RESISTOR_VERTICAL, "Rd", 20, -20, 20, -40));
        ret.add(new Component(xof + 300, ry * 5, SchematicElement.RESISTOR_VERTICAL, "Rp", 20, -20, 20, -40));

        // Capacitors
        float cy = 25;
        ret.add(new Component(xof + 100, ry * .5f, SchematicElement.CAPACITOR_VERTICAL, "Cz", 10, -40, -20, -75));
        ret.add(new Component(xof + 350, cy + cy * 2, SchematicElement.CAPACITOR_VERTICAL, "Cp", 10, 0, 10, -40));

        // Power lines and ground
        ry = 275;
        // ry is reused as 275 for the supply terminals; the grounds then land at ry − 350 = −75.
        ret.add(new Component(xof + 0, ry, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN, "Vout", -20, 30, 0, 0));
        ret.add(new Component(xof + 200, ry, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN, "Vled", -20, 30, 0, 0));
        ret.add(new Component(xof + 300, ry, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN, "Vcc", -20, 30, 0, 0));
        ret.add(new Component(xof + 0, ry - 350, SchematicElement.GROUND));
        ret.add(new Component(xof + 200, ry - 350, SchematicElement.GROUND));
        ret.add(new Component(xof + 300, ry - 250, SchematicElement.TERMINAL));
        ret.add(new Component(xof + 350, ry - 250, SchematicElement.TERMINAL));

        float[] xs, ys;

        xs = new float[] { 25, 25, 75, 75, 175 };
        ys = new float[] { 175, 25, 25, -25, -25 };
        ret.add(new Polyline(xs, ys));

        xs = new float[] { 125, 175, 175, 225 };
        ys = new float[] { 150, 150, 25, 25 };
        ret.add(new Polyline(xs, ys));

        xs = new float[] { 125, 125, 225 };
        ys = new float[] { 250, 275, 275 };
        ret.add(new Polyline(xs, ys));

        xs = new float[] { 325, 475 };
        ys = new float[] { 175, 175 };
        ret.add(new Polyline(xs, ys));

        xs = new float[] { 375, 375 };
        ys = new float[] { 100, 175 };
        ret.add(new Polyline(xs, ys));

        // Junctions
        ret.add(new Junction(0 + xof, 0 + 25));
        ret.add(new Junction(100 + xof, 0 - 25));
        ret.add(new Junction(100 + xof, 150 + 0));
        ret.add(new Junction(200 + xof, 0 + 25));
        ret.add(new Junction(200 + xof, 275 + 0));
        ret.add(new Junction(300 + xof, 0 + 175));
        ret.add(new Junction(350 + xof, 0 + 175));
        ret.add(new TextLabel(475, 185, TheApp.getStringById(R.string.CtrCompVerr), 1));

        return ret;
    }

    @Override
    public final ArrayList getDisplayItems(boolean showFboost) {

        // The schematic comes first, and the gain/phase sketch is added below it with its axes at
        // ay = 400.
        ArrayList<Object> ret = createSchematicParts();

        float ay = 400;

        // Axes
        ret.add(new ArrowLine(SchematicElement.ARROW, new float[] { 25, 25, 475 }, new float[] { ay + 175, ay, ay }).setArrows(2, 2));

        // Gain and phase sketches
        float[] xs1 = new float[] { 25, 175, 325, 425 };
        // The gain trace slopes up to x 175 (the fz1 marker), stays flat to 325 (the fp1 marker),
        // then slopes again.
        float[] ys1 = new float[] { ay + 175, ay + 100, ay + 100, ay + 50 };
        ret.add(new Polyline(SchematicElement.WIRE, xs1, ys1));

        float[] xs2 = new float[] { 25, 150, 200, 300, 350, 425 };
        // The phase trace rises between x 150 and 200 and falls between 300 and 350, with a flat
        // top between the dashed markers.
        float[] ys2 = new float[] { ay + 25, ay + 25, ay + 75, ay + 75, ay + 25, ay + 25 };
        ret.add(new Polyline(SchematicElement.WIRE, xs2, ys2));

        if (showFboost) {
            // Runs from the flat gain at x 175 to x 375, where the fp0 label sits.
            ret.add(new Polyline(SchematicElement.DASHED, .1f, new float[] { 175, 375 }, new float[] { ay + 100, ay + 0 }));
        }

        float sc = .1f;
        ret.add(new Polyline(SchematicElement.DASHED, sc, new float[] { 175, 175 }, new float[] { ay + 0, ay + 100 }));
        ret.add(new Polyline(SchematicElement.DASHED, sc, new float[] { 325, 325 }, new float[] { ay + 0, ay + 100 }));
        ret.add(new Polyline(SchematicElement.DASHED, sc, new float[] { 225, 275 }, new float[] { ay + 25, ay + 25 }));

        ret.add(new ArrowLine(SchematicElement.ARROW, sc, new float[] { 250, 250 }, new float[] { ay + 0, ay + 100 }).setArrows(2, 2));
        ret.add(new ArrowLine(SchematicElement.ARROW, sc, new float[] { 250, 250 }, new float[] { ay + 25, ay + 75 }).setArrows(2, 2));

        if (showFboost) {
            // Labels named cf and pf0 share their names with entries that getPrimaryItems adds
            // only when showFboost is set.
            ret.add(new TextLabel("fz1", 175, ay + 5, ">fz1", 2));
            ret.add(new TextLabel("fp1", 325, ay + 5, ">fp1", 2));
            ret.add(new TextLabel("fp0", 375, ay + 5, ">fp0", 2));
            ret.add(new TextLabel("pf0", 375, ay + 35, 2));
            ret.add(new TextLabel("cf", 200, ay + 110));
        } else {
            ret.add(new TextLabel(175, ay + 5, "fz1", 2));
            ret.add(new TextLabel(175, ay + 80, "Rfb1 Cz", 2));
            ret.add(new TextLabel(325, ay + 5, "fp1", 2));
            ret.add(new TextLabel(325, ay + 110, "Rp Cp", 2));
            ret.add(new TextLabel(250, ay + 110, "fboost", 2));
        }

        // zf1, pf1, A and P match the names of the ComponentValue entries that getPrimaryItems
        // always builds.
        ret.add(new TextLabel("zf1", 175, ay - 25, 2));
        ret.add(new TextLabel("pf1", 325, ay - 25, 2));
        ret.add(new TextLabel("A", 250, ay - 50, 2));
        ret.add(new TextLabel("P", 250, ay - 75, 2));

        return ret;
    }
}
