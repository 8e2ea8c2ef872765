/*
 * Designs a type II op-amp compensator: an inverting integrator with one zero and one extra pole,
 * placed either around a centre frequency from a phase boost or at an entered zero and pole.
 * calculate reads and checks the inputs. computeTable derives ideal R1, C1 and C2 with Rfb1 fixed
 * at 10 kΩ. computeResponse then rounds each part with Solver.roundToSeries into the Scaled
 * fields. The frequency methods, fillPoints and the item builders read the rounded values, so the
 * reports describe the parts actually chosen; restoreState keeps the paired inputs consistent, and
 * getDisplayItems lays the labelled values over the schematic and a sketch of the response.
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

final class CompOpAmpTypeII extends CircuitComponent implements SimulationResult {

    /**
     * Design inputs set by calculate; zero1Freq and pole1Freq are used only when phaseBoost is not
     * positive.
     */
    private double centerFreq = 0;
    private double gain = 0;
    private double phaseBoost = 0;
    private double zero1Freq = 0;
    private double pole1Freq = 0;

    /**
     * Each part has an ideal value from computeTable and a Scaled value from computeResponse; C1,
     * C2 and R1 hold -1 until computeTable runs, while Rfb1 starts at the same 10 kΩ that
     * computeTable sets.
     */
    private double c1Value = -1;
    private double c1Scaled = -1;
    private double c2Value = -1;
    private double c2Scaled = -1;
    private double rfb1Value = 10e3;
    private double rfb1Scaled = 10e3;
    private double r1Value = -1;
    private double r1Scaled = -1;

    /**
     * Registers each input under the key that calculate and restoreState use; Gain and GainDb are
     * two views of one gain, and Z1 and P1 start as the auto text, so by default the phase boost
     * drives the design.
     */
    CompOpAmpTypeII(int mode) {
        super(CompensatorType.CompensationOpAmpTypeII, mode);

        AbstractMap ctx = getContext();

        ctx.put("F", new Message(3, R.string.CtrInFreqBoost, "5000", 1, 1e6));
        ctx.put("GainDb", new Message(3, R.string.CtrInGainBoostDb, "10", -60, 120));
        ctx.put("Gain", new Message(3, R.string.CtrInGainBoost, "3.162", 1e-3, 1e6));
        ctx.put("P", new Message(3, R.string.CtrInPhaseBoost, "25", 1, 89));
        ctx.put("Z1", new Message(3, R.string.CtrInFreqZero1, TheApp.getStringById(R.string.WzdInAuto), 0.1, 1e6));
        ctx.put("P1", new Message(3, R.string.CtrInFreqPole1, TheApp.getStringById(R.string.WzdInAuto), 1, 5e6));
    }

    /**
     * Builds the schematic at fixed coordinates; getDisplayItems adds its sketch on top, and the
     * part labels are the names findNode resolves.
     */
    static ArrayList createComponents() {

        ArrayList items = new ArrayList();

        items.add(new Component(200, 150, SchematicElement.OPAMP, "U1", 40, -15, 40, -100));
        items.add(new Component(50, 275, SchematicElement.RESISTOR_VERTICAL, "Rfb1", 20, -20, 20, -40));
        items.add(new Component(50, 175, SchematicElement.RESISTOR_VERTICAL, "", 20, -20, 20, -40));
        items.add(new Component(275, 200, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
        items.add(new Component(200, 200, SchematicElement.CAPACITOR, "C1", 0, 25, 12, -40, 2));
        items.add(new Component(250, 250, SchematicElement.CAPACITOR, "C2", -25, 10, 25, 10));
        items.add(new Component(50, 300, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN, "Vout", -20, 30, 0, 0));
        items.add(new Component(50, 100, SchematicElement.GROUND));

        items.add(new Polyline(new float[]{100, 150}, new float[]{75, 75}));
        items.add(new Polyline(new float[]{50, 175}, new float[]{200, 200}));
        items.add(new Polyline(new float[]{150, 150, 225}, new float[]{125, 250, 250}));
        items.add(new Polyline(new float[]{300, 350, 350, 450}, new float[]{250, 250, 100, 100}));

        items.add(new Junction(50, 200));
        items.add(new Junction(150, 200));
        items.add(new Junction(350, 200));
        items.add(new Junction(350, 100));

        items.add(new TextLabel(100, 85, TheApp.getStringById(R.string.SchVref)));
        items.add(new TextLabel(450, 110, TheApp.getStringById(R.string.CtrCompVerr), 1));

        return items;
    }

    /**
     * Frequency at which the integrator term of fillPoints has unit magnitude,
     * 1/(2π·Rfb1·(C1+C2)); reported as fp0.
     */
    private double zeroFrequency() {
        double c = c1Scaled + c2Scaled;
        return 1 / (2 * Math.PI * rfb1Scaled * c);
    }

    /**
     * Pole of fillPoints' transfer function, set by R1 with C1 and C2 in series; reported as fp1.
     * It lies above pole2Frequency because the series capacitance is below C1.
     */
    private double poleFrequency() {
        double c = c1Scaled * c2Scaled / (c1Scaled + c2Scaled);
        return 1 / (2 * Math.PI * r1Scaled * c);
    }

    /**
     * Zero of fillPoints' transfer function, 1/(2π·R1·C1); getValues, findNode and the reports
     * label it fz1.
     */
    private double pole2Frequency() {
        double c = c1Scaled;
        return 1 / (2 * Math.PI * r1Scaled * c);
    }

    /**
     * Evaluates the gain magnitude at fp1 and passes it with fp1 to CircuitComponent.product,
     * giving the bandwidth figure shown for U1.
     */
    private double gainBandwidth() {
        double fc = poleFrequency();
        Complex p = fillPoints(0, new double[]{fc}, new Complex[1])[0];
        return CircuitComponent.product(p.magnitude(), fc, 100);
    }

    @Override
    public int getCount() {
        return CircuitSupport.getCount(this);
    }

    @Override
    public boolean isSelected(int i) {
        return CircuitSupport.isSelected(this, i);
    }

    /**
     * The same two labels for every index, in the order getValues returns its values.
     */
    @Override
    public final String[] getLabels(int index) {
        return new String[]{"Fz1", "Fp1"};
    }

    @Override
    public String[] getNames() {
        return CircuitSupport.getNames(this);
    }

    @Override
    public final double[] getValues(int cmi) {
        return new double[]{pole2Frequency(), poleFrequency()};
    }

    @Override
    public final void computeTable(final double[] tab, final double[] rlsTab, final double[] res) {

        // The boost puts the zero at f/k and the pole at f·k, k = tan(45° + boost/2), or the
        // zero and pole are the ones entered. C1 + C2 gives the asked gain at f, fp1/fz1 = (C1 +
        // C2)/C2 and R1 sets the zero. 5000 Hz, 25° and 10 dB give a zero near 3185 Hz, a pole
        // near 7848 Hz, C1 939 pF, C2 641.3 pF and R1 53.22 kΩ.
        double k = Math.tan(Math.toRadians(45 + phaseBoost / 2));
        // With no boost, the entered zero and pole are used directly; calculate has already
        // checked that both are positive and that the zero is below the pole.
        double fz = hasNoPhaseBoost() ? zero1Freq : centerFreq / k;
        double fp = hasNoPhaseBoost() ? pole1Freq : centerFreq * k;
        rfb1Value = 10e3;
        rfb1Scaled = rfb1Value;
        // ct is C1 + C2, chosen so that |H(f)| from fillPoints equals gain at the centre
        // frequency: |H| = √(1+(f/fz)²) / (2πf·Rfb1·(C1+C2)·√(1+(f/fp)²)), solved for C1 + C2.
        double ct = Math.hypot(1, centerFreq / fz) / (2 * Math.PI * centerFreq * rfb1Value * gain * Math.hypot(1, centerFreq / fp));
        c2Value = ct * fz / fp;
        c1Value = ct - c2Value;
        r1Value = 1 / (2 * Math.PI * fz * c1Value);

        // Rounding must follow, because every frequency and response method reads the Scaled
        // fields.
        computeResponse(tab, rlsTab, res);
    }

    @Override
    public final void computeResponse(double[] tab, double[] rls, double[] res) {
        // Resistors are rounded against tab and capacitors against rls; the ideal values stay
        // beside them for display.
        rfb1Scaled = Solver.roundToSeries(rfb1Value, tab);
        r1Scaled = Solver.roundToSeries(r1Value, tab);
        c1Scaled = Solver.roundToSeries(c1Value, rls);
        c2Scaled = Solver.roundToSeries(c2Value, rls);
    }

    /**
     * The transfer function is an inverting integrator whose phase is +90° before the zero and
     * pole act, so removing 90 leaves atan(f/fz) − atan(f/fp), the boost. At 5000 Hz with fz 3185
     * Hz and fp 7848 Hz that is 57.5° − 32.5° = 25°.
     */
    private static double phaseDegrees(Complex c) {
        return c.phaseDegrees() - 90;
    }

    /**
     * Geometric mean of fz1 and fp1, where the boost peaks; with 3185 Hz and 7848 Hz it gives
     * about 5000 Hz, the centre frequency entered.
     */
    @Override
    public final double getScale() {
        double f1 = poleFrequency();
        double f02 = pole2Frequency();
        return Math.sqrt(f02 * f1);
    }

    /**
     * True when no boost is entered, so the design uses the entered Z1 and P1.
     */
    private boolean hasNoPhaseBoost() {
        return phaseBoost <= 0;
    }

    @Override
    public final ComponentValue findNode(String name, boolean flag) {

        // The frequency names fp0, fz1 and fp1 resolve only when flag is true; any unknown name
        // gives null.
        if (name.equals("U1")) {
            double f = gainBandwidth();
            return new ComponentValue(this, name, -18, f, f);
        } else if (name.equals("C1")) {
            return new ComponentValue(this, name, 4, c1Value, c1Scaled);
        } else if (name.equals("C2")) {
            return new ComponentValue(this, name, 4, c2Value, c2Scaled);
        } else if (name.equals("R1")) {
            return new ComponentValue(this, name, 1, r1Value, r1Scaled);
        } else if (name.equals("Rfb1")) {
            return new ComponentValue(this, name, 1, rfb1Value, rfb1Scaled);
        } else if (flag && name.equals("fp0")) {
            double f = zeroFrequency();
            return new ComponentValue(this, name, -18, f, f);
        } else if (flag && name.equals("fz1")) {
            double f = pole2Frequency();
            return new ComponentValue(this, name, -18, f, f);
        } else if (flag && name.equals("fp1")) {
            double f = poleFrequency();
            return new ComponentValue(this, name, -18, f, f);
        } else {
            return null;
        }
    }

    @Override
    public final ArrayList getPrimaryItems(boolean design) {

        Complex a;

        ArrayList rv = new ArrayList();

        // When design is false, gain and phase are read at the entered centre frequency; when
        // true, at the geometric mean of the rounded zero and pole, so the readout follows the
        // chosen parts.
        double f = centerFreq;
        rv.add(new ComponentValue(this, "Rfb1", 1, rfb1Value, rfb1Scaled));
        rv.add(new ComponentValue(this, "R1", 1, r1Value, r1Scaled));
        rv.add(new ComponentValue(this, "C1", 4, c1Value, c1Scaled));
        rv.add(new ComponentValue(this, "C2", 4, c2Value, c2Scaled));
        double f02 = pole2Frequency();
        double f1 = poleFrequency();

        String s = TheApp.getStringById(R.string.LblOA);
        // The keys U1, zf1, pf1, cf, pf0, A and P match the ids of TextLabels in getDisplayItems,
        // where these values appear.
        rv.add(new ComponentValue(this, "U1", 47, s).addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth())));
        rv.add(new ComponentValue(this, "zf1", -49, UnitFormatter.formatHertz(f02)));
        rv.add(new ComponentValue(this, "pf1", -49, UnitFormatter.formatHertz(f1)));

        if (design) {
            f = Math.sqrt(f1 * f02);
            rv.add(new ComponentValue(this, "cf", -49, TheApp.formatString(R.string.CtrCompSchFboost1, UnitFormatter.formatHertz(f))));
            rv.add(new ComponentValue(this, "pf0", -49, UnitFormatter.formatHertz(zeroFrequency())));
        }

        // Gain and phase come from the rounded parts, so they can differ slightly from the
        // requested gain and boost.
        a = fillPoints(0, new double[]{f}, new Complex[1])[0];
        double A = a.magnitude();
        rv.add(new ComponentValue(this, "A", -49,
                TheApp.formatString(R.string.CtrCompSchA2, UnitFormatter.formatNumber(A), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(A)))));

        rv.add(new ComponentValue(this, "P", -49, TheApp.formatString(R.string.CtrCompSchPhase1, UnitFormatter.formatDegrees(phaseDegrees(a)))));

        return rv;
    }

    @Override
    public final float[][] getCurve() {
        // Five fixed rows that do not depend on the component values.
        return new float[][]{

                {1},
                {1, 1},
                {1},
                {1},
                {1},
        };
    }

    @Override
    public final Complex[] fillPoints(int mode, double[] tab, Complex[] result) {

        // H(jω) = (a + jbω)/(dω² + jcω) works out to −(1 + jωR1C1) / (jω·Rfb1(C1+C2)·(1 +
        // jωR1·C1C2/(C1+C2))): an integrator with its zero at fz1 and its pole at fp1.
        double a = -1;
        double b = -r1Scaled * c1Scaled;
        double c = rfb1Scaled * (c1Scaled + c2Scaled);
        double d = -r1Scaled * c1Scaled * c2Scaled / (c1Scaled + c2Scaled) * c;

        // result must hold at least tab.length entries; a frequency of 0 makes the denominator
        // zero.
        for (int i = 0; i < tab.length; i++) {
            double w = 2 * Math.PI * tab[i];
            result[i] = new Complex(a, b * w).divide(d * w * w, c * w);
        }
        return result;
    }

    @Override
    public final void calculate(DataMap data) throws AnalysisException {

        // The gain comes only from GainDb, so an edited Gain reaches the design through
        // restoreState's conversion; P, Z1 and P1 are read with a default of 0.
        centerFreq = data.getDouble("F");
        gain = UnitFormatter.dbToRatio(data.getDouble("GainDb"));

        phaseBoost = data.getDoubleOr("P", 0);
        zero1Freq = data.getDoubleOr("Z1", 0);
        pole1Freq = data.getDoubleOr("P1", 0);

        // A design needs either a positive boost or both a positive zero and a positive pole.
        // Without a boost the zero must also be below the pole; otherwise C2 = ct·fz/fp would be
        // at least ct, and C1 = ct − C2 would not be positive.
        if (phaseBoost <= 0 && (zero1Freq <= 0 || pole1Freq <= 0)) {
            throw new AnalysisException(TheApp.getStringById(R.string.CtrExNoPhaseNoFr));
        }
        if (hasNoPhaseBoost() && zero1Freq >= pole1Freq) {
            throw new AnalysisException(TheApp.formatString(R.string.SchExMustLessThan3, TheApp.getStringById(R.string.CtrCompFz1),
                    TheApp.getStringById(R.string.CtrCompFp1), UnitFormatter.formatHertz(pole1Freq)));
        }
    }

    @Override
    public final void restoreState(HashMap currentData, Object key, Object oldValue) {

        // An edited Gain rewrites GainDb as 20·log10 of the parsed value, so 3.162 gives about 10
        // dB; a non-positive or unparsable value clears GainDb.
        if (key.equals("Gain")) {
            try {
                double f = UnitFormatter.parseValue(oldValue.toString());
                if (f > 0) {
                    currentData.put("GainDb", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(f)));
                    return;
                }
            } catch (NumberFormatException ignored) {
            }
            currentData.put("GainDb", "");
        } else if (key.equals("GainDb")) {
            try {
                currentData.put("Gain", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(UnitFormatter.parseValue(oldValue.toString()))));
            } catch (NumberFormatException ignored) {
                currentData.put("Gain", "");
            }
        } else if (key.equals("P")) {
            currentData.put("Z1", TheApp.getStringById(R.string.WzdInAuto));
            currentData.put("P1", TheApp.getStringById(R.string.WzdInAuto));
        } else if (key.equals("Z1") || key.equals("P1")) {
            currentData.put("P", TheApp.getStringById(R.string.WzdInAuto));
        }
    }

    @Override
    public final ArrayList getSecondaryItems(boolean design) {

        Complex a;

        ArrayList items = new ArrayList();

        // Lists the same rounded frequencies as getPrimaryItems as rows, with gain and phase read
        // at the centre frequency, or when design is true at the geometric mean of fz1 and fp1.
        double f0 = poleFrequency();
        double f00 = pole2Frequency();

        items.add(new InfoRow(TheApp.getStringById(R.string.CtrCompFp0), UnitFormatter.formatHertz(zeroFrequency())));
        items.add(new InfoRow(TheApp.getStringById(R.string.CtrCompFz1), UnitFormatter.formatHertz(f00)));
        items.add(new InfoRow(TheApp.getStringById(R.string.CtrCompFp1), UnitFormatter.formatHertz(f0)));

        double f = centerFreq;
        if (design) {
            f = Math.sqrt(f00 * f0);
            items.add(new InfoRow(TheApp.getStringById(R.string.CtrFboost), UnitFormatter.formatHertz(f)));
        }

        a = fillPoints(0, new double[]{f}, new Complex[1])[0];
        double A = a.magnitude();
        items.add(new InfoRow(TheApp.getStringById(R.string.CtrGainBoost), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(A), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(A)))));

        double phi = phaseDegrees(a);
        items.add(new InfoRow(TheApp.getStringById(R.string.CtrCompPhaseBoost), UnitFormatter.formatDegrees(phi)));
        items.add(new InfoRow(TheApp.getStringById(R.string.AmpGBW), UnitFormatter.formatHertz(gainBandwidth())));

        return items;
    }

    @Override
    public final ArrayList getDisplayItems(boolean design) {

        // Adds a fixed sketch to the schematic: axes, two curves, dashed markers at x 175 and 325
        // for fz1 and fp1, and arrows at x 250 for the gain and phase at the centre.
        ArrayList items = createComponents();

        items.add(new ArrowLine(SchematicElement.AXIS, new float[]{25, 25, 475}, new float[]{575, 400, 400}).setArrows(2, 2));
        items.add(new Polyline(SchematicElement.CURVE, new float[]{25, 75, 175, 325, 425}, new float[]{550, 550, 500, 500, 450}));
        items.add(new Polyline(SchematicElement.CURVE, new float[]{25, 50, 100, 150, 200, 300, 350, 425}, new float[]{475, 475, 425, 425, 475, 475, 425, 425}));

        if (design) {
            items.add(new Polyline(SchematicElement.DASHED, 0.1f, new float[]{175, 375}, new float[]{500, 400}));
        }
        items.add(new Polyline(SchematicElement.DASHED, 0.1f, new float[]{175, 175}, new float[]{400, 500}));
        items.add(new Polyline(SchematicElement.DASHED, 0.1f, new float[]{325, 325}, new float[]{400, 500}));
        items.add(new Polyline(SchematicElement.DASHED, 0.1f, new float[]{225, 275}, new float[]{425, 425}));

        items.add(new ArrowLine(SchematicElement.AXIS, 0.1f, new float[]{250, 250}, new float[]{400, 500}).setArrows(2, 2));
        items.add(new ArrowLine(SchematicElement.AXIS, 0.1f, new float[]{250, 250}, new float[]{425, 475}).setArrows(2, 2));

        // When design is true, the labels carry ids that getPrimaryItems fills with values;
        // otherwise they are plain text naming the parts that set each frequency.
        if (design) {
            items.add(new TextLabel("fz1", 175, 405, ">fz1", 2));
            items.add(new TextLabel("fp1", 325, 405, ">fp1", 2));
            items.add(new TextLabel("fp0", 375, 405, ">fp0", 2));
            items.add(new TextLabel("pf0", 375, 435, 2));
            items.add(new TextLabel("cf", 200, 510));
        } else {
            items.add(new TextLabel(175, 405, "fz1", 2));
            items.add(new TextLabel(175, 480, "R1 C1", 2));
            items.add(new TextLabel(325, 405, "fp1", 2));
            items.add(new TextLabel(325, 510, "R1 C2", 2));
            items.add(new TextLabel(250, 510, "fboost", 2));
        }
        // Zero & Pole frequencies are always shown.
        items.add(new TextLabel("zf1", 175, 375, 2));
        items.add(new TextLabel("pf1", 325, 375, 2));

        items.add(new TextLabel("A", 250, 350, 2));
        items.add(new TextLabel("P", 250, 325, 2));

        items.add(new TextLabel(175, 550, "C1 >> C2"));

        return items;
    }
}
