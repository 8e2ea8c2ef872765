/*
 * Sizes and evaluates a type II compensator drawn as a shunt regulator driving an optocoupler.
 * calculate reads and checks the user inputs into fields. computeTable turns those fields into
 * nominal Rfb1, Rp, Cz, Cp and Rd values, and computeResponse rounds them to the supplied series,
 * giving the Actual fields the formulas read. fillPoints evaluates the transfer function at given
 * frequencies, and the info rows and schematic labels reuse it at the boost frequency to report
 * the gain and phase actually achieved. restoreState keeps linked inputs consistent while the user
 * edits them.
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
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Type II shunt compensator.
 */
final class ShuntTypeIICompensator extends CircuitComponent implements SimulationResult {
    /**
     * Holds the "C" input. The formulas use it as the optocoupler CTR: it is the gain factor in
     * H(s), fp0 and Rd, and the U1 row shows it under the CTR label.
     */
    private double capacitance = 0;
    /**
     * Frequency in Hz from input "F", where the gain and phase boost are requested.
     */
    private double boostFrequency = 0;
    /**
     * Linear ratio converted from the "GainDb" input, so 20 dB becomes 10.
     */
    private double gain = 0;
    /**
     * Phase boost in degrees from input "P". A value of zero or less switches the design to the
     * explicit Z1 and P1 frequencies.
     */
    private double phaseBoost = 0;
    /**
     * Explicit zero and pole frequencies in Hz, used only when no phase boost is set. A value of 0
     * means not given.
     */
    private double zeroFrequency1 = 0;
    private double poleFrequency1 = 0;

    /**
     * Nominal fields hold design values and Actual fields hold the same values rounded to a
     * series. The -1 marks values not yet sized; computeTable replaces every one of them.
     */
    private double cpNominal = -1;
    private double cpActual = -1;
    private double czNominal = -1;
    private double czActual = -1;
    /**
     * Rfb1 and Rp stay at 10 kΩ, and computeTable resets them to that before sizing the capacitors
     * and Rd.
     */
    private double rfb1Nominal = 10e3;
    private double rfb1Actual = 10e3;
    private double rpNominal = 10e3;
    private double rpActual = 10e3;
    private double rdNominal = -1;
    private double rdActual = -1;

    ShuntTypeIICompensator(int num) {
        super(CompensatorType.CompensationShuntTypeII, num);
        // Registers one input per key, using the keys that calculate and restoreState read.
        final AbstractMap context = getContext();
        context.put("C", new Message(
                3,
                R.string.CtrInCTR,
                "1",
                0.01,
                100));

        context.put("F", new Message(
                3,
                R.string.CtrInFreqBoost,
                "1000",
                1,
                1000000));

        context.put("GainDb", new Message(
                3,
                R.string.CtrInGainBoostDb,
                "20",
                -60,
                120));

        // calculate never reads this linear gain entry. restoreState keeps it in step with GainDb,
        // and its default of 10 matches the 20 dB default above.
        context.put("Gain", new Message(
                3,
                R.string.CtrInGainBoost,
                "10",
                1e-3,
                1e6));

        context.put("P", new Message(
                3,
                R.string.CtrInPhaseBoost,
                "50",
                1,
                89));

        // Z1 and P1 default to the localized auto text. While P keeps its default of 50, calculate
        // takes the boost path, so these two entries are not used.
        context.put("Z1", new Message(
                3,
                R.string.CtrInFreqZero1,
                TheApp.getStringById(R.string.WzdInAuto),
                0.1,
                1e6));

        context.put("P1", new Message(
                3,
                R.string.CtrInFreqPole1,
                TheApp.getStringById(R.string.WzdInAuto),
                1,
                5e6));
    }

    @Override
    public String[] getNames() {
        return CircuitSupport.getNames(this);
    }

    /**
     * Builds a new list on every call, so getDisplayItems can append its plot items without
     * touching another caller's list. The Junctions mark points where drawn lines meet.
     */
    static ArrayList createComponents() {
        final ArrayList ret = new ArrayList();
        final SchematicElement[] elements = SchematicElement.OPTOCOUPLER_LONG_LEADS;
        ret.add(new Component(225, 125, elements, "U1", 40, 35, 100, -165, new Component.ComponentLabel[]{
                new Component.ComponentLabel(TheApp.getStringById(R.string.ICCTR), 40, -65, 2)
        }));
        ret.add(new Component(225, -25, SchematicElement.SHUNT_REGULATOR, "U2", 30, 0, 30, -20));
        ret.add(new Component(25, 250, SchematicElement.RESISTOR_VERTICAL, "Rfb1", 20, -20, 20, -40));
        ret.add(new Component(25, 0, SchematicElement.RESISTOR_VERTICAL, "", 20, -50, 20, -70));
        ret.add(new Component(125, 125, SchematicElement.RESISTOR_VERTICAL, "", 20, -20, 20, -40));
        ret.add(new Component(225, 250, SchematicElement.RESISTOR_VERTICAL, "Rd", 20, -20, 20, -40));
        ret.add(new Component(325, 250, SchematicElement.RESISTOR_VERTICAL, "Rp", 20, -20, 20, -40));
        ret.add(new Component(125, 25, SchematicElement.CAPACITOR_VERTICAL, "Cz", 10, -40, -20, -75));
        ret.add(new Component(375, 75, SchematicElement.CAPACITOR_VERTICAL, "Cp", 10, 0, 10, -40));
        ret.add(new Component(25, 275, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN, "Vout", -20, 30, 0, 0));
        ret.add(new Component(325, 275, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN, "Vcc", -20, 30, 0, 0));
        ret.add(new Component(25, -75, SchematicElement.GROUND));
        ret.add(new Component(225, -75, SchematicElement.GROUND));
        ret.add(new Component(325, 25, SchematicElement.CHASSIS_GROUND));
        ret.add(new Component(375, 25, SchematicElement.CHASSIS_GROUND));
        ret.add(new Polyline(new float[]{25, 25, 75, 75, 175}, new float[]{175, 25, 25, -25, -25}));
        ret.add(new Polyline(new float[]{125, 175, 175, 225}, new float[]{50, 50, 25, 25}));
        ret.add(new Polyline(new float[]{25, 225}, new float[]{275, 275}));
        ret.add(new Polyline(new float[]{125, 125}, new float[]{150, 275}));
        ret.add(new Polyline(new float[]{325, 475}, new float[]{175, 175}));
        ret.add(new Polyline(new float[]{375, 375}, new float[]{100, 175}));
        ret.add(new Junction(25, 25));
        ret.add(new Junction(25, 275));
        ret.add(new Junction(125, -25));
        ret.add(new Junction(125, 50));
        ret.add(new Junction(125, 275));
        ret.add(new Junction(225, 25));
        ret.add(new Junction(325, 175));
        ret.add(new Junction(375, 175));
        ret.add(new TextLabel(475, 185, TheApp.getStringById(R.string.CtrCompVerr), 1));
        return ret;
    }

    @Override
    public int getCount() {
        return CircuitSupport.getCount(this);
    }

    /**
     * Returns the same two labels for any index, in the order getValues returns its numbers. Keep
     * the two methods in step.
     */
    @Override
    public String[] getLabels(int i) {
        return new String[]{
                "Fz1",
                "Fp1"
        };
    }

    @Override
    public double[] getValues(int processIndex) {
        return new double[]{
                computeFz1(),
                computeFp1()
        };
    }

    @Override
    public float[][] getCurve() {
        return new float[][]{
                {1},
                {1},
                {1, 1},
                {1},
                {1},
                {1},
        };
    }

    // H(s) = -(CTR * Rp / Rd) * (1 + s * Rfb1 * Cz) / (s * Rfb1 * Cz * (1 + s * Rp * Cp))
    @Override
    public Complex[] fillPoints(int processIndex, double[] frequency, Complex[] complex) {
        // part1 is the factor -CTR·Rp/Rd. With τz = Rfb1·Cz, the numerator part1·(1 + jωτz)
        // becomes (part1, part1·τz·ω), and the denominator jωτz·(1 + jω·Rp·Cp) expands to
        // (-Rp·Cp·τz·ω², τz·ω), which part3 and zeroTimeConstant supply.
        final double part1 = -(capacitance * rpActual / rdActual);
        final double part2 = czActual * rfb1Actual * part1;
        final double zeroTimeConstant = rfb1Actual * czActual;
        final double part3 = -(rpActual * cpActual) * zeroTimeConstant;
        // Fills the caller's array in place, so complex must be at least as long as frequency. A
        // frequency of 0 makes both denominator parts zero.
        final int len = frequency.length;
        for (int i = 0; i < len; i++) {
            // Frequencies come in Hz and are converted to ω = 2πf.
            final double omega = frequency[i] * 2.0 * Math.PI;
            // With the unrounded defaults (CTR 1, Rp 10 kΩ, Rd 1 kΩ, fz1 ≈ 364 Hz, fp1 ≈ 2.75
            // kHz), 1 kHz gives 10·(1 + j2.75)/(1 − j2.75), which has magnitude 10 and phase 140°.
            complex[i] = new Complex(part1, part2 * omega).divide(part3 * omega * omega, omega * zeroTimeConstant);
        }
        return complex;
    }

    @Override
    public double getScale() {
        // Geometric mean of fz1 and fp1, the centre of the boost. The design places them at f/k
        // and f·k, so before rounding this lands back on f: √(364·2747) ≈ 1 kHz with the defaults.
        return Math.sqrt(computeFp1() * computeFz1());
    }

    @Override
    public boolean isSelected(int i) {
        return CircuitSupport.isSelected(this, i);
    }

    private static double toPhaseBoost(Complex z) {
        // The inverting integrator alone sits at +90°, so subtracting 90 leaves the boost added by
        // the zero and pole. For example, 140° at 1 kHz with the defaults gives 50°.
        return z.phaseDegrees() - 90;
    }

    @Override
    public ArrayList getDisplayItems(boolean schematic) {
        // Coordinates for a sketch of the gain curve below the schematic, between y 400 and 575.
        // It has axes, two curve shapes, and dashed markers at fz1 (x 175) and fp1 (x 325).
        final float[] arrowAx = new float[]{25, 25, 475};
        final float[] arrowAy = new float[]{575, 400, 400};
        final float[] lineAx1 = new float[]{25, 175, 325, 425};
        final float[] lineAy1 = new float[]{575, 500, 500, 450};
        final float[] lineAx2 = new float[]{25, 150, 200, 300, 350, 425};
        final float[] lineAy2 = new float[]{425, 425, 475, 475, 425, 425};
        final float[] arrowBx1 = new float[]{175, 375};
        final float[] arrowBy1 = new float[]{500, 400};

        final float[] arrowBx2 = new float[]{175, 175};
        final float[] arrowBy2 = new float[]{400, 500};

        final float[] arrowBx3 = new float[]{325, 325};
        final float[] arrowBy3 = new float[]{400, 500};

        final float[] arrowBx4 = new float[]{225, 275};
        final float[] arrowBy4 = new float[]{425, 425};

        final float[] arrowBx5 = new float[]{250, 250};
        final float[] arrowBy5 = new float[]{400, 500};

        final float[] arrowBx6 = new float[]{250, 250};
        final float[] arrowBy6 = new float[]{425, 475};

        // Starts from a fresh schematic list and appends the plot to it.
        final ArrayList items = createComponents();
        items.add(new ArrowLine(
                SchematicElement.AXIS,
                arrowAx,
                arrowAy
        ).setArrows(2, 2));
        items.add(new Polyline(
                SchematicElement.CURVE,
                lineAx1,
                lineAy1
        ));
        items.add(new Polyline(
                SchematicElement.CURVE,
                lineAx2,
                lineAy2
        ));
        // The dashed slope up to x 375 is drawn only in schematic mode, which is also the only
        // mode that places the fp0 label there.
        if (schematic) {
            items.add(new Polyline(
                    SchematicElement.DASHED,
                    0.1f,
                    arrowBx1,
                    arrowBy1
            ));
        }
        items.add(new Polyline(
                SchematicElement.DASHED,
                0.1f,
                arrowBx2,
                arrowBy2
        ));
        items.add(new Polyline(
                SchematicElement.DASHED,
                0.1f,
                arrowBx3,
                arrowBy3
        ));
        items.add(new Polyline(
                SchematicElement.DASHED,
                0.1f,
                arrowBx4,
                arrowBy4
        ));
        items.add(new ArrowLine(
                SchematicElement.AXIS,
                0.1f,
                arrowBx5,
                arrowBy5).setArrows(2, 2));
        items.add(new ArrowLine(
                SchematicElement.AXIS,
                0.1f,
                arrowBx6,
                arrowBy6).setArrows(2, 2));
        // In schematic mode the labels carry ids (fz1, fp1, fp0, pf0, cf) that match names
        // answered by findNode or getPrimaryItems. Otherwise fixed text names the parts that set
        // each corner.
        if (schematic) {
            items.add(new TextLabel("fz1", 175, 405, ">fz1", 2));
            items.add(new TextLabel("fp1", 325, 405, ">fp1", 2));
            items.add(new TextLabel("fp0", 375, 405, ">fp0", 2));
            items.add(new TextLabel("pf0", 375, 435, 2));
            items.add(new TextLabel("cf", 200, 510));
        } else {
            items.add(new TextLabel(175, 405, "fz1", 2));
            items.add(new TextLabel(175, 480, "Rfb1 Cz", 2));
            items.add(new TextLabel(325, 405, "fp1", 2));
            items.add(new TextLabel(325, 510, "Rp Cp", 2));
            items.add(new TextLabel(250, 510, "fboost", 2));
        }
        // These ids match the zf1, pf1, A and P rows that getPrimaryItems adds in both modes.
        items.add(new TextLabel("zf1", 175, 375, 2));
        items.add(new TextLabel("pf1", 325, 375, 2));
        items.add(new TextLabel("A", 250, 350, 2));
        items.add(new TextLabel("P", 250, 325, 2));

        return items;
    }

    private double computeFz1() {
        // The Rfb1·Cz zero, computed from the rounded values.
        return 1.0 / (czActual * 2.0 * Math.PI * rfb1Actual);
    }

    private double computeFp0() {
        // The frequency where the integrator slope CTR·Rp/(Rd·ω·Rfb1·Cz) reaches unity, equal to
        // fz1·CTR·Rp/Rd. That is about 364 Hz × 10 = 3.64 kHz with the unrounded defaults.
        return capacitance * rpActual / (czActual * 2.0 * Math.PI * rfb1Actual * rdActual);
    }

    private double computeFp1() {
        // The Rp·Cp pole, computed from the rounded values.
        return 1.0 / (rpActual * 2.0 * Math.PI * cpActual);
    }

    private boolean hasNoPhaseBoost() {
        // True selects the explicit Z1/P1 mode. calculate has already checked that both
        // frequencies are positive and that Z1 is below P1 in this mode.
        return phaseBoost <= 0;
    }

    @Override
    public ArrayList getSecondaryItems(boolean schematic) {
        final ArrayList arr = new ArrayList();

        // Outside schematic mode, the response is checked at the entered boost frequency. In
        // schematic mode that frequency is replaced by √(fz1·fp1) from the rounded parts and shown
        // as its own row.
        double fboost = boostFrequency;

        double fz1 = computeFz1();
        double fp1 = computeFp1();
        double fp0 = computeFp0();

        arr.add(new InfoRow(
                TheApp.getStringById(R.string.CtrCompFp0),
                UnitFormatter.formatHertz(fp0)));

        arr.add(new InfoRow(
                TheApp.getStringById(R.string.CtrCompFz1),
                UnitFormatter.formatHertz(fz1)));

        arr.add(new InfoRow(
                TheApp.getStringById(R.string.CtrCompFp1),
                UnitFormatter.formatHertz(fp1)));

        if (schematic) {
            fboost = Math.sqrt(fz1 * fp1);
            arr.add(new InfoRow(
                    TheApp.getStringById(R.string.CtrFboost),
                    UnitFormatter.formatHertz(fboost)));
        }

        // Evaluates H at that single frequency. Its magnitude and shifted phase reflect the
        // rounded parts, so they can differ slightly from the requested gain and boost.
        final Complex[] response = fillPoints(0, new double[]{fboost}, new Complex[1]);

        double av = response[0].magnitude();

        arr.add(new InfoRow(
                TheApp.getStringById(R.string.CtrGainBoost),
                TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(av), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(av)))));

        double ammChangeAt = toPhaseBoost(response[0]);

        arr.add(new InfoRow(
                TheApp.getStringById(R.string.CtrCompPhaseBoost),
                UnitFormatter.formatDegrees(ammChangeAt)));

        return arr;
    }

    @Override
    public ComponentValue findNode(String s, boolean schematic) {
        switch (s) {
            case "Cp":
                return new ComponentValue(this, s, 4, cpNominal, cpActual);
            case "Cz":
                return new ComponentValue(this, s, 4, czNominal, czActual);
            case "Rd":
                return new ComponentValue(this, s, 1, rdNominal, rdActual);
            case "Rp":
                return new ComponentValue(this, s, 1, rpNominal, rpActual);
            case "Rfb1":
                return new ComponentValue(this, s, 1, rfb1Nominal, rfb1Actual);
        }
        // The optocoupler and the corner frequencies resolve only in the schematic view, and any
        // unmatched name returns null.
        if (schematic) {
            switch (s) {
                case "U1":
                    // The CTR is not rounded, so it serves as both the nominal and the actual
                    // value.
                    return new ComponentValue(this, s, -35, capacitance, capacitance);
                case "fp0": {
                    final double fp0 = computeFp0();
                    return new ComponentValue(this, s, -18, fp0, fp0);
                }
                case "fp1": {
                    final double fp1 = computeFp1();
                    return new ComponentValue(this, s, -18, fp1, fp1);
                }
                case "fz1": {
                    final double fz1 = computeFz1();
                    return new ComponentValue(this, s, -18, fz1, fz1);
                }
            }
        }
        return null;
    }

    @Override
    public ArrayList getPrimaryItems(boolean schematic) {
        final ArrayList arr = new ArrayList();
        arr.add(new ComponentValue(this, "Rfb1", 1, rfb1Nominal, rfb1Actual));
        arr.add(new ComponentValue(this, "Rd", 1, rdNominal, rdActual));
        arr.add(new ComponentValue(this, "Rp", 1, rpNominal, rpActual));
        arr.add(new ComponentValue(this, "Cp", 4, cpNominal, cpActual));
        arr.add(new ComponentValue(this, "Cz", 4, czNominal, czActual));
        arr.add(
                new ComponentValue(this,
                        "U1",
                        47,
                        TheApp.getStringById(R.string.LblOpto)
                ).addRow(
                        TheApp.getStringById(R.string.ICCTR),
                        UnitFormatter.formatNumber(capacitance)
                )
        );
        arr.add(new ComponentValue(this, "U2", 47, "TL431"));
        final double fzero = computeFz1();
        final double fpole = computeFp1();
        arr.add(new ComponentValue(this, "zf1", -49, UnitFormatter.formatHertz(fzero)));
        arr.add(new ComponentValue(this, "pf1", -49, UnitFormatter.formatHertz(fpole)));
        // Uses the same choice of test frequency as getSecondaryItems, so the A and P labels agree
        // with the info rows.
        double fboost = boostFrequency;
        if (schematic) {
            fboost = Math.sqrt(fzero * fpole);
            arr.add(new ComponentValue(this, "cf", -49,
                    TheApp.formatString(R.string.CtrCompSchFboost1,
                            UnitFormatter.formatHertz(fboost))));
            arr.add(new ComponentValue(this, "pf0", -49, UnitFormatter.formatHertz(computeFp0())));
        }
        Complex[] rs = fillPoints(0, new double[]{fboost}, new Complex[1]);
        final double v = rs[0].magnitude();
        arr.add(new ComponentValue(this, "A", -49, TheApp.formatString(R.string.CtrCompSchA2, UnitFormatter.formatNumber(v), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(v)))));
        final double phase = toPhaseBoost(rs[0]);
        arr.add(new ComponentValue(this, "P", -49, TheApp.formatString(R.string.CtrCompSchPhase1, UnitFormatter.formatDegrees(phase))));
        return arr;
    }

    @Override
    public void computeResponse(double[] nominal, double[] current, double[] temperature) {
        // Resistors round to the series in nominal and capacitors to the one in current;
        // temperature is unused. Running this after the Nominal fields change keeps the Actual
        // fields the formulas read in step with them.
        rfb1Actual = Solver.roundToSeries(this.rfb1Nominal, nominal);
        rpActual = Solver.roundToSeries(this.rpNominal, nominal);
        rdActual = Solver.roundToSeries(this.rdNominal, nominal);
        cpActual = Solver.roundToSeries(this.cpNominal, current);
        czActual = Solver.roundToSeries(this.czNominal, current);
    }

    @Override
    public void computeTable(double[] nominal, double[] current, double[] temperature) {
        // The boost puts fz1 at f/k and fp1 at f·k, k = tan(45° + boost/2), or they are the ones
        // entered. Cz sets fz1 with Rfb1, Cp sets fp1 with Rp and Rd gives the asked gain at f.
        // 1 kHz, 50° and 20 dB give fz1 about 364 Hz, fp1 about 2.75 kHz and Rd 1 kΩ.
        final double k = Math.tan(Math.toRadians(45 + phaseBoost / 2));
        // When P is zero or less, k still evaluates to tan 45° = 1 but is unused, and the entered
        // Z1 and P1 are taken as they are.
        final double fz = hasNoPhaseBoost() ? zeroFrequency1 : boostFrequency / k;
        final double fp = hasNoPhaseBoost() ? poleFrequency1 : boostFrequency * k;
        // Sets both nominal and actual here, although computeResponse at the end overwrites the
        // actual values again.
        rfb1Actual = rfb1Nominal = 10e3;
        rpActual = rpNominal = 10e3;
        // Cz = 1/(2π·fz·Rfb1), so 364 Hz and 10 kΩ give about 43.7 nF. Cp for 2.75 kHz and 10 kΩ
        // comes to about 5.79 nF.
        czNominal = 1 / (2 * Math.PI * fz * rfb1Nominal);
        cpNominal = 1 / (2 * Math.PI * fp * rpNominal);
        // Solves |H(f)| = gain for Rd, where |H(f)| = CTR·Rp/Rd · √(1 + (f/fz)²) / ((f/fz)·√(1 +
        // (f/fp)²)). With the defaults this is 10 kΩ·2.924 / (2.7475·10·1.064) ≈ 1 kΩ. It depends
        // on the fields that calculate stores.
        rdNominal = capacitance * rpNominal * Math.hypot(1, boostFrequency / fz) / (boostFrequency / fz * gain * Math.hypot(1, boostFrequency / fp));
        computeResponse(nominal, current, temperature);
    }

    @Override
    public void calculate(DataMap data) throws AnalysisException {
        // Only reads and checks the inputs. computeTable sizes the parts from these fields, not
        // this method.
        capacitance = data.getDouble("C");
        boostFrequency = data.getDouble("F");
        gain = UnitFormatter.dbToRatio(data.getDouble("GainDb"));
        // P, Z1 and P1 fall back to 0, which the checks below treat as not given.
        phaseBoost = data.getDoubleOr("P", 0);
        zeroFrequency1 = data.getDoubleOr("Z1", 0);
        poleFrequency1 = data.getDoubleOr("P1", 0);

        // Without a phase boost, both frequencies are required and the zero must sit below the
        // pole. For example, Z1 = 2 kHz with P1 = 1 kHz is rejected with a message quoting P1.
        if (phaseBoost <= 0) {
            if (zeroFrequency1 <= 0 || poleFrequency1 <= 0) {
                throw new AnalysisException(TheApp.getStringById(R.string.CtrExNoPhaseNoFr));
            }
        }

        if (hasNoPhaseBoost() && zeroFrequency1 >= poleFrequency1) {
            throw new AnalysisException(TheApp.formatString(
                    R.string.SchExMustLessThan3,
                    TheApp.getStringById(R.string.CtrCompFz1),
                    TheApp.getStringById(R.string.CtrCompFp1),
                    UnitFormatter.formatHertz(poleFrequency1)));
        }

    }

    @Override
    public void restoreState(HashMap context, Object key, Object value) {
        // Gain and GainDb mirror each other. A linear entry of 10 writes 20 into GainDb, while a
        // zero, negative or unreadable gain clears GainDb.
        if (key.equals("Gain")) {
            try {
                final double g = UnitFormatter.parseValue(value.toString());
                if (g <= 0) {
                    throw new NumberFormatException();
                }
                context.put("GainDb", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(g)));
            } catch (NumberFormatException e) {
                context.put("GainDb", "");
            }
            return;
        }
        // Works the other way: 20 dB writes 10 into Gain, and text that cannot be parsed clears
        // Gain.
        if (key.equals("GainDb")) {
            try {
                context.put("Gain", (UnitFormatter.formatNumber(UnitFormatter.dbToRatio(UnitFormatter.parseValue(value.toString())))));
            } catch (NumberFormatException e) {
                context.put("Gain", "");
            }
            return;
        }

        // Entering a phase boost resets Z1 and P1 to auto, and entering either frequency resets P
        // to auto. This keeps only one way of placing the zero and pole filled in.
        if (key.equals("P")) {
            context.put("Z1", (TheApp.getStringById(R.string.WzdInAuto)));
            context.put("P1", (TheApp.getStringById(R.string.WzdInAuto)));
            return;
        }

        if (key.equals("Z1") || key.equals("P1")) {
            context.put("P", (TheApp.getStringById(R.string.WzdInAuto)));
        }
    }
}
