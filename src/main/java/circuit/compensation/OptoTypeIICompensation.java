/*
 * Sizes an op-amp type II compensator whose output drives an optocoupler, in an inverting or a
 * non-inverting form, and reports its response. calculate stores the entered CTR, input type,
 * boost frequency, gain and either a phase boost or explicit zero and pole frequencies.
 * computeTable turns those into the Min part values, and computeResponse rounds them into the Max
 * fields. The frequency helpers, fillPoints and the item, info and drawing builders all read only
 * the Max values, so they are meaningful only after that sequence has run. restoreState keeps the
 * linear and dB gain fields in step and switches between the phase-boost mode and the
 * explicit-frequency mode.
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
import calc2.Solver;
import calc2.Message;
import calc2.SimulationResult;
import calc2.UnitFormatter;
import numeric.Complex;
import schematic.ArrowLine;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

final class OptoTypeIICompensation extends CircuitComponent implements SimulationResult {
    /**
     * Index 0 is the inverting choice: calculate compares the chosen type against it, and the
     * constructor offers it as the default.
     */
    private static final String[] inputTypes = new String[]{
            TheApp.getStringById(R.string.CtrInInv),
            TheApp.getStringById(R.string.CtrInNonInv)};
    private double ctr = 0;
    private boolean inverting = false;
    /**
     * Inputs copied by calculate; gainBoost is held as a linear ratio, not in dB.
     */
    private double boostFreq = 0, gainBoost = 0, phaseBoost = 0, zeroFreq1 = 0, poleFreq1 = 0;
    /**
     * Each part has a Min field, the exact value from computeTable, and a Max field, that value
     * rounded by computeResponse. The -1 start values stand until computeTable runs.
     */
    private double c1Min = -1, c1Max = -1, cpMin = -1, cpMax = -1;
    /**
     * Rfb1 and Rp start at 10 kΩ, and computeTable fixes them there again, so they are never
     * derived from the inputs.
     */
    private double rfb1Min = 10e3, rfb1Max = 10e3, rpMin = 10e3, rpMax = 10e3;
    private double r1Min = -1, r1Max = -1, rdMin = -1, rdMax = -1;

    OptoTypeIICompensation(int id) {
        super(CompensatorType.CompensationOpAmpOptoTypeII, id);
        // Registers one input per key, under the same keys that calculate and restoreState read.
        // The Gain default of 3.162 is the ratio for the 10 dB GainDb default, because
        // 20·log10(3.162) ≈ 10.
        AbstractMap list = getContext();
        //noinspection unchecked
        list.put("T", new Message(5, R.string.CtrInType, inputTypes[0], inputTypes));
        //noinspection unchecked
        list.put("C", new Message(3, R.string.CtrInCTR, "1", 0.01, 100));
        //noinspection unchecked
        list.put("F", new Message(3, R.string.CtrInFreqBoost, "5000", 1, 1e6));
        //noinspection unchecked
        list.put("GainDb", new Message(3, R.string.CtrInGainBoostDb, "10", -60, 120));
        //noinspection unchecked
        list.put("Gain", new Message(3, R.string.CtrInGainBoost, "3.162", 1e-3, 1e6));
        //noinspection unchecked
        list.put("P", new Message(3, R.string.CtrInPhaseBoost, "25", 1, 89));
        //noinspection unchecked
        list.put("Z1", new Message(3, R.string.CtrInFreqZero1, TheApp.getStringById(R.string.WzdInAuto), 0.1, 1e6));
        //noinspection unchecked
        list.put("P1", new Message(3, R.string.CtrInFreqPole1, TheApp.getStringById(R.string.WzdInAuto), 1, 5e6));
    }

    /**
     * Returns the frequency at which the integrator term g/(2π·f·Rfb1·C1) falls to unity, with g =
     * CTR·Rp/Rd taken from the rounded values. For example, CTR 1, Rp = Rd, Rfb1 10 kΩ and C1
     * 1.581 nF give about 10.07 kHz.
     */
    private double computeFp0() {
        return ctr * rpMax / (c1Max * 2 * Math.PI * rfb1Max * rdMax);
    }

    /**
     * Returns the pole set by the rounded Rp and Cp: 10 kΩ with 2.028 nF gives about 7.85 kHz.
     */
    private double computeFp1() {
        return 1. / (rpMax * 2 * Math.PI * cpMax);
    }

    /**
     * Returns the zero set by the rounded R1 and C1: 31.62 kΩ with 1.581 nF gives about 3.18 kHz.
     */
    private double computeFz1() {
        return 1. / (r1Max * 2 * Math.PI * c1Max);
    }

    /**
     * Evaluates the response at fp1 and passes its magnitude, fp1 itself and 100 to the inherited
     * product helper. The result is what the U1 rows report as the minimum GBW.
     */
    private double computeOpAmpGbw() {
        double f = computeFp1();
        Complex c = fillPoints(0, new double[]{f}, new Complex[]{null})[0];
        return product(c.magnitude(), f, 100);
    }

    /**
     * Builds a new list on every call, because getDisplayItems appends the axis, curves and labels
     * to whatever list it gets back. The op amp, Rfb1, the unnamed divider resistor, R1 and C1 sit
     * where the non-inverting layout also puts them. Only the optocoupler, Rd, Rp, Cp and their
     * wiring move.
     */
    private static ArrayList buildInvertingLayout() {
        ArrayList chartElements = new ArrayList();
        chartElements.add(new Component(175, 225, SchematicElement.OPAMP, "U1", 40, -15, 40, -100));
        chartElements.add(new Component(425, 225, SchematicElement.OPTOCOUPLER_LONG_LEADS, "U2", 40, 35, -100, -165, new Component.ComponentLabel(TheApp.getStringById(R.string.ICCTR), 40, -65, 2)));
        chartElements.add(new Component(25, 275, SchematicElement.RESISTOR_VERTICAL, "Rfb1", 20, -20, 20, -40));
        chartElements.add(new Component(25, 175, SchematicElement.RESISTOR_VERTICAL, "", 20, -20, 20, -40));
        chartElements.add(new Component(250, 275, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
        chartElements.add(new Component(350, 275, SchematicElement.RESISTOR, "Rd", 0, 20, 30, 20));
        chartElements.add(new Component(475, 100, SchematicElement.RESISTOR_VERTICAL, "Rp", 20, -20, 20, -40));
        chartElements.add(new Component(175, 275, SchematicElement.CAPACITOR, "C1", 0, 30, 12, -40, 2));
        chartElements.add(new Component(575, 100, SchematicElement.CAPACITOR_VERTICAL, "Cp", 5, 0, 5, -40));
        chartElements.add(new Component(25, 300, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN, "Vout", -20, 30, 0, 0));
        chartElements.add(new Component(525, 275, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN, "Vcc", -20, 30, 0, 0));
        chartElements.add(new Component(25, 100, SchematicElement.GROUND));
        chartElements.add(new Component(425, 125, SchematicElement.GROUND));
        chartElements.add(new Component(475, 25, SchematicElement.GROUND));
        chartElements.add(new Component(575, 25, SchematicElement.GROUND));
        chartElements.add(new Polyline(new float[]{75, 125, 125}, new float[]{75, 75, 150}));
        chartElements.add(new Polyline(new float[]{25, 125, 125, 150}, new float[]{200, 200, 275, 275}));
        chartElements.add(new Polyline(new float[]{325, 325}, new float[]{175, 275}));
        chartElements.add(new Polyline(new float[]{475, 650}, new float[]{125, 125}));
        chartElements.add(new Polyline(new float[]{575, 575}, new float[]{25, 50}));
        chartElements.add(new Junction(25, 200));
        chartElements.add(new Junction(125, 200));
        chartElements.add(new Junction(325, 275));
        chartElements.add(new Junction(525, 125));
        chartElements.add(new Junction(575, 125));
        chartElements.add(new TextLabel(75, 85, TheApp.getStringById(R.string.SchVref)));
        chartElements.add(new TextLabel(575, 135, TheApp.getStringById(R.string.CtrCompVerr)));
        return chartElements;
    }

    /**
     * Shares the op-amp side with the inverting layout. Here Rd is vertical and grounded through
     * the optocoupler, and Rp comes off Vcc, so the error output is taken at the junction of Rp
     * and Cp, at 425,75 to 475,75.
     */
    static ArrayList buildNonInvertingLayout() {
        ArrayList chartElements = new ArrayList();
        chartElements.add(new Component(175, 225, SchematicElement.OPAMP, "U1", 40, -15, 40, -100));
        chartElements.add(new Component(325, 25, SchematicElement.OPTOCOUPLER_LONG_LEADS, "U2", 40, 35, 0, -165, new Component.ComponentLabel(TheApp.getStringById(R.string.ICCTR), 40, -65, 2)));
        chartElements.add(new Component(25, 275, SchematicElement.RESISTOR_VERTICAL, "Rfb1", 20, -20, 20, -40));
        chartElements.add(new Component(25, 175, SchematicElement.RESISTOR_VERTICAL, "", 20, -20, 20, -40));
        chartElements.add(new Component(250, 275, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
        chartElements.add(new Component(325, 150, SchematicElement.RESISTOR_VERTICAL, "Rd", 20, -20, 20, -40));
        chartElements.add(new Component(425, 275, SchematicElement.RESISTOR_VERTICAL, "Rp", 20, -20, 20, -40));
        chartElements.add(new Component(175, 275, SchematicElement.CAPACITOR, "C1", 0, 25, 12, -40, 2));
        chartElements.add(new Component(475, -25, SchematicElement.CAPACITOR_VERTICAL, "Cp", 10, 0, 10, -40));
        chartElements.add(new Component(25, 300, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN, "Vout", -20, 30, 0, 0));
        chartElements.add(new Component(425, 300, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN, "Vcc", -20, 30, 0, 0));
        chartElements.add(new Component(25, 100, SchematicElement.GROUND));
        chartElements.add(new Component(325, -75, SchematicElement.GROUND));
        chartElements.add(new Component(425, -75, SchematicElement.GROUND));
        chartElements.add(new Component(475, -75, SchematicElement.GROUND));
        chartElements.add(new Polyline(new float[]{75, 125, 125}, new float[]{75, 75, 150}));
        chartElements.add(new Polyline(new float[]{25, 125, 125, 150}, new float[]{200, 200, 275, 275}));
        chartElements.add(new Polyline(new float[]{325, 325}, new float[]{175, 275}));
        chartElements.add(new Polyline(new float[]{475, 475}, new float[]{0, 75}));
        chartElements.add(new Polyline(new float[]{425, 425, 550}, new float[]{200, 75, 75}));
        chartElements.add(new Junction(25, 200));
        chartElements.add(new Junction(125, 200));
        chartElements.add(new Junction(325, 175));
        chartElements.add(new Junction(425, 75));
        chartElements.add(new Junction(475, 75));
        chartElements.add(new TextLabel(75, 85, TheApp.getStringById(R.string.SchVref)));
        chartElements.add(new TextLabel(550, 85, TheApp.getStringById(R.string.CtrCompVerr), 1));
        return chartElements;
    }

    /**
     * Shifts the response angle by 90°, subtracting for the inverting form and adding for the
     * other. For the non-inverting example at 5 kHz the angle is atan(5000/3185) − 90° −
     * atan(5000/7849), which is 57.5° − 90° − 32.5°. Adding 90° leaves the 25° boost.
     */
    private double computePhase(Complex c) {
        if (inverting)
            return c.phaseDegrees() - 90;
        return c.phaseDegrees() + 90;
    }

    /**
     * Returns true only when no positive phase boost was entered, which is the case where
     * calculate relies on the explicit Z1 and P1 frequencies.
     */
    private boolean hasPhaseBoost() {
        return phaseBoost <= 0;
    }

    @Override
    public final Complex[] fillPoints(int id, double[] points, Complex[] resultC) {
        // The DC factor g = CTR·Rp/Rd, negated for the inverting form, so that its 180° shows up
        // in the complex result.
        double g = ctr * rpMax / rdMax;
        if (inverting)
            g = -g;
        // The terms are built so that each point equals g·(1 + jω·R1·C1) / (jω·Rfb1·C1·(1 +
        // jω·Rp·Cp)). Expanding the denominator gives −ω²·Rp·Cp·Rfb1·C1 + jω·Rfb1·C1, and those
        // are the two values passed to divide.
        double n = g * c1Max * r1Max;
        double dTerm = rfb1Max * c1Max;
        double nTerm = -rpMax * cpMax * dTerm;
        // Fills resultC in place and returns it, so resultC must be at least as long as points.
        // The id argument plays no part in the result.
        for (int i = 0, length = points.length; i < length; i++) {
            double w = 2 * Math.PI * points[i];
            resultC[i] = new Complex(g, n * w).divide(nTerm * w * w, dTerm * w);
        }
        return resultC;
    }

    @Override
    public final double[] getValues(int id) {
        // Returns the zero and then the pole, in the same order as the labels from getLabels.
        return new double[]{computeFz1(), computeFp1()};
    }

    @Override
    public final ComponentValue findNode(String name, boolean wantCurrent) {
        // Known part names return at once, with kind 1 for resistors and kind 4 for capacitors,
        // each carrying its exact and rounded values. U1 returns its minimum-GBW row.
        switch (name) {
            case "Rfb1":
                return new ComponentValue(this, name, 1, rfb1Min, rfb1Max);
            case "R1":
                return new ComponentValue(this, name, 1, r1Min, r1Max);
            case "Rd":
                return new ComponentValue(this, name, 1, rdMin, rdMax);
            case "Rp":
                return new ComponentValue(this, name, 1, rpMin, rpMax);
            case "C1":
                return new ComponentValue(this, name, 4, c1Min, c1Max);
            case "Cp":
                return new ComponentValue(this, name, 4, cpMin, cpMax);
            case "U1":
                return new ComponentValue(this, name, 47, TheApp.getStringById(R.string.LblOA)).addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(computeOpAmpGbw()));
        }
        // The optocoupler and the three characteristic frequencies are returned only when
        // wantCurrent is set. Any other name, or these names without wantCurrent, gives null.
        if (wantCurrent) {
            switch (name) {
                case "U2":
                    return new ComponentValue(this, name, -35, ctr, ctr);
                case "fz1":
                    return new ComponentValue(this, name, -18, computeFz1(), computeFz1());
                case "fp1":
                    return new ComponentValue(this, name, -18, computeFp1(), computeFp1());
                case "fp0":
                    return new ComponentValue(this, name, -18, computeFp0(), computeFp0());
            }
        }
        return null;
    }

    @Override
    public final ArrayList getPrimaryItems(boolean all) {
        // Rows are added in a fixed order. The names zf1, pf1, cf, pf0, A and P are the keys of
        // the labels that getDisplayItems places.
        ArrayList r = new ArrayList();
        r.add(new ComponentValue(this, "Rfb1", 1, rfb1Min, rfb1Max));
        r.add(new ComponentValue(this, "R1", 1, r1Min, r1Max));
        r.add(new ComponentValue(this, "Rd", 1, rdMin, rdMax));
        r.add(new ComponentValue(this, "Rp", 1, rpMin, rpMax));
        r.add(new ComponentValue(this, "C1", 4, c1Min, c1Max));
        r.add(new ComponentValue(this, "Cp", 4, cpMin, cpMax));
        r.add(new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA)).addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(computeOpAmpGbw())));
        r.add(new ComponentValue(this, "U2", 47, TheApp.getStringById(R.string.LblOpto)).addRow(TheApp.getStringById(R.string.ICCTR), UnitFormatter.formatNumber(ctr)));
        double zero = computeFz1(), pole = computeFp1();
        r.add(new ComponentValue(this, "zf1", -49, UnitFormatter.formatHertz(zero)));
        r.add(new ComponentValue(this, "pf1", -49, UnitFormatter.formatHertz(pole)));
        // Gain and phase are read at the entered boost frequency unless all is set. In that case
        // they are read at the geometric mean of fz1 and fp1. In phase-boost mode this is √(f/k ·
        // f·k) = f again, up to rounding. With explicit frequencies of 1 kHz and 9 kHz it is 3
        // kHz.
        double f = boostFreq;
        if (all) {
            f = Math.sqrt(zero * pole);
            r.add(new ComponentValue(this, "cf", -49, TheApp.formatString(R.string.CtrCompSchFboost1, UnitFormatter.formatHertz(f))));
            r.add(new ComponentValue(this, "pf0", -49, UnitFormatter.formatHertz(computeFp0())));
        }
        Complex c = fillPoints(0, new double[]{f}, new Complex[]{null})[0];
        double g = c.magnitude();
        // Shows the magnitude both as a ratio and as 20·log10 of it; a ratio of 3.162 reads as
        // about 10 dB.
        r.add(new ComponentValue(this, "A", -49, TheApp.formatString(R.string.CtrCompSchA2, UnitFormatter.formatNumber(g), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(g)))));
        r.add(new ComponentValue(this, "P", -49, TheApp.formatString(R.string.CtrCompSchPhase1, UnitFormatter.formatDegrees(computePhase(c)))));
        return r;
    }

    @Override
    public final float[][] getCurve() {
        return new float[][]{{1}, {1}, {1}, {1, 1}, {1}, {1}, {1}};
    }

    @Override
    public final ArrayList getSecondaryItems(boolean all) {
        ArrayList r = new ArrayList();
        // Repeats the primary summary as text rows. fp0 is always listed here, whereas it is added
        // to the primary items only when all is set.
        r.add(new InfoRow(TheApp.getStringById(R.string.CtrCompFp0), UnitFormatter.formatHertz(computeFp0())));
        double zero = computeFz1(), pole = computeFp1();
        r.add(new InfoRow(TheApp.getStringById(R.string.CtrCompFz1), UnitFormatter.formatHertz(zero)));
        r.add(new InfoRow(TheApp.getStringById(R.string.CtrCompFp1), UnitFormatter.formatHertz(pole)));
        // Chooses the evaluation frequency by the same rule as getPrimaryItems, so both lists
        // report the same gain and phase.
        double f = boostFreq;
        if (all) {
            f = Math.sqrt(zero * pole);
            r.add(new InfoRow(TheApp.getStringById(R.string.CtrFboost), UnitFormatter.formatHertz(f)));
        }
        Complex c = fillPoints(0, new double[]{f}, new Complex[]{null})[0];
        double g = c.magnitude();
        r.add(new InfoRow(TheApp.getStringById(R.string.CtrGainBoost), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(g), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(g)))));
        r.add(new InfoRow(TheApp.getStringById(R.string.CtrCompPhaseBoost), UnitFormatter.formatDegrees(computePhase(c))));
        r.add(new InfoRow(TheApp.getStringById(R.string.AmpGBW), UnitFormatter.formatHertz(computeOpAmpGbw())));
        return r;
    }

    @Override
    public final ArrayList getDisplayItems(boolean all) {
        // Starts from the schematic that matches the stored input type and adds the rest to it.
        ArrayList r = inverting ? buildInvertingLayout() : buildNonInvertingLayout();
        // The sketch below the schematic is drawn in fixed coordinates. It has axes, a stepped
        // gain curve with its corners at x 200 and 350, and a phase bump between them.
        r.add(new ArrowLine(SchematicElement.AXIS, new float[]{50, 50, 500}, new float[]{575, 400, 400}).setArrows(2, 2));
        r.add(new Polyline(SchematicElement.CURVE, new float[]{50, 100, 200, 350, 450}, new float[]{550, 550, 500, 500, 450}));
        r.add(new Polyline(SchematicElement.CURVE, new float[]{50, 75, 125, 175, 225, 325, 375, 450}, new float[]{475, 475, 425, 425, 475, 475, 425, 425}));
        // The dashed diagonal is drawn only when all is set, together with the fp0 and cf labels
        // that it accompanies.
        if (all)
            r.add(new Polyline(SchematicElement.DASHED, .1f, new float[]{200, 400}, new float[]{500, 400}));
        r.add(new Polyline(SchematicElement.DASHED, .1f, new float[]{200, 200}, new float[]{400, 500}));
        r.add(new Polyline(SchematicElement.DASHED, .1f, new float[]{350, 350}, new float[]{400, 500}));
        // The two double-headed arrows at x 275 mark the span of the gain curve and the height of
        // the phase bump. The A and P labels at that x carry their values.
        r.add(new Polyline(SchematicElement.DASHED, .1f, new float[]{250, 300}, new float[]{425, 425}));
        r.add(new ArrowLine(SchematicElement.AXIS, .1f, new float[]{275, 275}, new float[]{400, 500}).setArrows(2, 2));
        r.add(new ArrowLine(SchematicElement.AXIS, .1f, new float[]{275, 275}, new float[]{425, 475}).setArrows(2, 2));
        // freq text
        if (all) {
            // With all set, labels that carry a key are filled from the matching primary item,
            // such as fz1 or cf. Without all, fixed text names each frequency and the part pair
            // that sets it.
            r.add(new TextLabel("fz1", 195, 405, ">fz1", 2));
            r.add(new TextLabel("fp1", 350, 405, ">fp1", 2));
            r.add(new TextLabel("fp0", 400, 405, ">fp0", 2));
            r.add(new TextLabel("pf0", 400, 435, 2));
            r.add(new TextLabel("cf", 225, 510));
        } else {
            r.add(new TextLabel(200, 410, "fz1", 2));
            r.add(new TextLabel(200, 480, "R1 C1", 2));
            r.add(new TextLabel(350, 410, "fp1", 2));
            r.add(new TextLabel(350, 510, "Rp Cp", 2));
            r.add(new TextLabel(275, 510, "fboost", 2));
        }
        // These four keyed labels are always present, matching the rows that getPrimaryItems
        // always adds.
        r.add(new TextLabel("zf1", 200, 375, 2));
        r.add(new TextLabel("pf1", 350, 375, 2));
        r.add(new TextLabel("A", 275, 350, 2));
        r.add(new TextLabel("P", 275, 325, 2));
        return r;
    }

    @Override
    public final double getScale() {
        // Returns the geometric mean of the rounded pole and zero, the centre of the boost region:
        // about √(7849·3185) ≈ 5 kHz in the example.
        return Math.sqrt(computeFp1() * computeFz1());
    }

    @Override
    public String[] getNames() {
        return CircuitSupport.getNames(this);
    }

    @Override
    public final void computeTable(double[] fpowerFreq, double[] fsignalFreq, double[] fvariousFreq) {
        // The boost puts fz1 at f/k and fp1 at f·k, k = tan(45° + boost/2), or they are the ones
        // entered. Cp sets fp1 with Rp, C1 gives the asked gain at f and R1 sets fz1. 5000 Hz, 25°
        // and 10 dB give R1 = 31.62 kΩ with C1 = 1.581 nF (fz1 near 3.18 kHz) and Cp = 2.028 nF
        // (fp1 near 7.85 kHz).
        double k = Math.tan(Math.toRadians(45 + phaseBoost / 2));
        // A positive boost places the zero and the pole symmetrically about the boost frequency on
        // a log scale, with a spread of k² between them. Otherwise the entered frequencies are
        // used as they stand.
        double fz = (phaseBoost > 0) ? boostFreq / k : zeroFreq1;
        double fp = (phaseBoost > 0) ? boostFreq * k : poleFreq1;
        // Rfb1, Rp and Rd are fixed at 10 kΩ, so the gain and the frequencies are set entirely by
        // C1, Cp and R1. Rfb1's Max is set here too, but computeResponse rounds it again anyway.
        rfb1Max = rfb1Min = 10e3;
        rpMin = 10e3;
        rdMin = 10e3;
        cpMin = 1 / (2 * Math.PI * fp * rpMin);
        // C1 is solved from |H(f)| = gainBoost, where |H(f)| = (CTR·Rp/Rd)·√(1+(f/fz)²) /
        // (2π·f·Rfb1·C1·√(1+(f/fp)²)). The design therefore hits the asked gain exactly at the
        // boost frequency, before rounding.
        c1Min = ctr * rpMin / rdMin * Math.hypot(1, boostFreq / fz) / (2 * Math.PI * boostFreq * rfb1Min * gainBoost * Math.hypot(1, boostFreq / fp));
        // R1 is sized after C1, since the zero depends on both parts.
        r1Min = 1 / (2 * Math.PI * fz * c1Min);
        // The Max values have to be refreshed here, because every reported figure reads them.
        computeResponse(fpowerFreq, fsignalFreq, fvariousFreq);
    }

    @Override
    public int getCount() {
        return CircuitSupport.getCount(this);
    }

    @Override
    public final void computeResponse(double[] fpowerFreq, double[] fsignalFreq, double[] fvariousFreq) {
        // The resistors are rounded against the first array and the capacitors against the second.
        // All later results use these rounded values, so they may differ slightly from the exact
        // design; for example, 31.62 kΩ becomes whatever value the series nearest to it offers.
        rfb1Max = Solver.roundToSeries(rfb1Min, fpowerFreq);
        r1Max = Solver.roundToSeries(r1Min, fpowerFreq);
        rdMax = Solver.roundToSeries(rdMin, fpowerFreq);
        rpMax = Solver.roundToSeries(rpMin, fpowerFreq);
        c1Max = Solver.roundToSeries(c1Min, fsignalFreq);
        cpMax = Solver.roundToSeries(cpMin, fsignalFreq);
    }

    @Override
    public final String[] getLabels(int id) {
        return new String[]{"Fz1", "Fp1"};
    }

    @Override
    public final void calculate(DataMap data) throws AnalysisException {
        ctr = data.getDouble("C");
        // Any type other than index 0 selects the non-inverting form.
        inverting = inputTypes[0].equals(data.getObject("T"));
        boostFreq = data.getDouble("F");
        // Only the dB field is read; the linear Gain field is kept in step by restoreState.
        gainBoost = UnitFormatter.dbToRatio(data.getDouble("GainDb"));
        phaseBoost = data.getDoubleOr("P", 0);
        zeroFreq1 = data.getDoubleOr("Z1", 0);
        poleFreq1 = data.getDoubleOr("P1", 0);
        // Rejects input that has neither a positive phase boost nor two positive explicit
        // frequencies.
        if (phaseBoost <= 0 && (zeroFreq1 <= 0 || poleFreq1 <= 0)) {
            throw new AnalysisException(TheApp.getStringById(R.string.CtrExNoPhaseNoFr));
        }
        // In explicit mode the zero must lie below the pole. The error message quotes the entered
        // pole frequency as the bound.
        if (hasPhaseBoost() && zeroFreq1 >= poleFreq1) {
            throw new AnalysisException(TheApp.formatString(R.string.SchExMustLessThan3, TheApp.getStringById(R.string.CtrCompFz1), TheApp.getStringById(R.string.CtrCompFp1), UnitFormatter.formatHertz(poleFreq1)));
        }
    }

    @Override
    public final void restoreState(HashMap source, Object key, Object value) {
        // Parses a changed linear gain and writes its dB equivalent, so 3.162 becomes about 10. A
        // gain of zero or less, or text that does not parse, blanks GainDb instead.
        if (key.equals("Gain")) {
            try {
                double g = UnitFormatter.parseValue(value.toString());
                if (g > 0) {
                    source.put("GainDb", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(g)));
                    return;
                }
            } catch (NumberFormatException ignore) {
            }
            source.put("GainDb", "");
        } else if (key.equals("GainDb")) {
            try {
                double gdb = UnitFormatter.parseValue(value.toString());
                source.put("Gain", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(gdb)));
                return;
            } catch (NumberFormatException ignore) {
            }
            source.put("Gain", "");
        } else if (key.equals("P")) {
            source.put("Z1", TheApp.getStringById(R.string.WzdInAuto));
            source.put("P1", TheApp.getStringById(R.string.WzdInAuto));
        } else if (key.equals("Z1") || key.equals("P1")) {
            source.put("P", TheApp.getStringById(R.string.WzdInAuto));
        }
    }

    @Override
    public boolean isSelected(int id) {
        return CircuitSupport.isSelected(this, id);
    }
}
