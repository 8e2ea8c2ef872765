/*
 * Sizes the resistors, inductors and capacitors of a network whose loss is set by a gain ratio
 * away from a resonant frequency, built around a reference resistance R0. calculate copies the
 * gain, R0, the two frequencies and the implementation type from the DataMap into fields.
 * computeTable derives R1, R2, L1, L2, C1 and C2 from those fields and then calls computeResponse,
 * which snaps each value to a component series. getPrimaryItems reports exact and snapped values
 * side by side, and getDisplayItems draws the schematic for the chosen type. The constructor
 * registers the input fields, and restoreState keeps the linear and decibel gain fields consistent
 * while either is edited.
 */
package app.amplifier;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.Message;
import calc2.Solver;
import calc2.UnitFormatter;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

public class AmplitudeEqualizer extends CircuitComponent implements Serializable {

    /**
     * gain is a plain ratio, not decibels, since it enters as gain - 1 and sqrt(gain); freqB and
     * freqR are in hertz and become angular frequencies in computeTable.
     */
    private double gain, r0Value, freqB, freqR;
    /**
     * Exact design values, written only by computeTable; each stays 0.0 until computeTable runs.
     */
    private double l1Base, l2Base, c1Base, c2Base, r1Base, r2Base;
    /**
     * Series-snapped copies of the base values, written only by computeResponse.
     */
    private double l1Tuned, l2Tuned, c1Tuned, c2Tuned, r1Tuned, r2Tuned;
    private ImpedanceType impedanceType = ImpedanceType.ConstantImpedanceType;

    AmplitudeEqualizer(int designType) {
        super(DesignType.AmplitudeEqualization, designType);
        AbstractMap ctx = getContext();
        ctx.put("Gain", new Message(3, R.string.AmpEqInAmp, "1.122", 1.0012, 10d));
        ctx.put("GainDb", new Message(3, R.string.AmpEqInAmpDB, "1", 0.01, 20d));
        ctx.put("Fr", new Message(3, R.string.AmpEqInFreqR, "2975", 1d, 1e12));
        ctx.put("Fb", new Message(3, R.string.AmpEqInFreqB, "2850", 1d, 1e12));
        ctx.put("R", new Message(3, R.string.AmpEqInR, "1000", 1d, 100000d));
        ctx.put("I", new Message(5, R.string.ImpMatchInImplementation, impedanceType, ImpedanceType.values()));
    }

    /**
     * Same parts as the constant layout, plus two vertical R0 resistors at x = 50 and x = 350 and
     * four grounds instead of two.
     */
    static ArrayList buildNarrowLayout() {
        ArrayList list = new ArrayList();
        list.add(new Component(50f, -25f, SchematicElement.RESISTOR_VERTICAL, "R0", 20f, -20f, 20f, -40f));
        list.add(new Component(350f, -25f, SchematicElement.RESISTOR_VERTICAL, "R0", 20f, -20f, 20f, -40f));
        list.add(new Component(125f, 150f, SchematicElement.RESISTOR, "R0", 0f, 20f, 0f, -35f));
        list.add(new Component(225f, 150f, SchematicElement.RESISTOR, "R0", 0f, 20f, 0f, -35f));
        list.add(new Component(175f, 200f, SchematicElement.RESISTOR, "R1", 0f, 20f, 30f, 20f));
        list.add(new Component(200f, 125f, SchematicElement.RESISTOR_VERTICAL, "R2", 20f, -40f, 20f, -60f));
        list.add(new Component(275f, 250f, SchematicElement.CAPACITOR, "C1", -25f, 10f, 25f, 10f));
        list.add(new Component(250f, -50f, SchematicElement.CAPACITOR_VERTICAL, "C2", 10f, 0f, 10f, -40f));
        list.add(new Component(125f, 250f, SchematicElement.INDUCTOR, "L1", 0f, 25f, 30f, 25f));
        list.add(new Component(150f, 25f, SchematicElement.INDUCTOR_VERTICAL, "L2", 20f, -50f, 20f, -75f));
        list.add(new Component(50f, -100f, SchematicElement.GROUND));
        list.add(new Component(150f, -100f, SchematicElement.GROUND));
        list.add(new Component(250f, -100f, SchematicElement.GROUND));
        list.add(new Component(350f, -100f, SchematicElement.GROUND));

        // Each wire is an x array followed by a y array of the same length.
        list.add(new Polyline(new float[]{50f, 50f, 100f, 100f}, new float[]{0f, 150f, 150f, 250f}));
        list.add(new Polyline(new float[]{300f, 350f, 350f}, new float[]{150f, 150f, 0f}));
        list.add(new Polyline(new float[]{100f, 150f}, new float[]{200f, 200f}));
        list.add(new Polyline(new float[]{325f, 325f}, new float[]{150f, 250f}));
        list.add(new Polyline(new float[]{250f, 325f}, new float[]{200f, 200f}));
        list.add(new Polyline(new float[]{150f, 250f, 250f},new float[]{50f, 50f, -25f}));

        list.add(new Junction(100f, 150f));
        list.add(new Junction(100f, 200f));
        list.add(new Junction(200f, 50f));
        list.add(new Junction(200f, 150f));
        list.add(new Junction(325f, 150f));
        list.add(new Junction(325f, 200f));
        return list;
    }

    /**
     * Holds one of each part and the two R0 resistors in line at y = 150, with grounds under L2
     * and C2 only.
     */
    private static ArrayList buildConstantLayout() {
        ArrayList list = new ArrayList();
        list.add(new Component(75f, 150f, SchematicElement.RESISTOR, "R0", 0f, 20f, 0f, -35f));
        list.add(new Component(175f, 150f, SchematicElement.RESISTOR, "R0", 0f, 20f, 0f, -35f));
        list.add(new Component(125f, 200f, SchematicElement.RESISTOR, "R1", 0f, 20f, 30f, 20f));
        list.add(new Component(150f, 125f, SchematicElement.RESISTOR_VERTICAL, "R2", 20f, -40f, 20f, -60f));
        list.add(new Component(225f, 250f, SchematicElement.CAPACITOR, "C1", -25f, 10f, 25f, 10f));
        list.add(new Component(225f, -50f, SchematicElement.CAPACITOR_VERTICAL, "C2", 10f, 0f, 10f, -40f));
        list.add(new Component(75f, 250f, SchematicElement.INDUCTOR, "L1", 0f, 25f, 30f, 25f));
        list.add(new Component(75f, 25f, SchematicElement.INDUCTOR_VERTICAL, "L2", 20f, -50f, 20f, -75f));
        list.add(new Component(75f, -100f, SchematicElement.GROUND));
        list.add(new Component(225f, -100f, SchematicElement.GROUND));

        list.add(new Polyline(new float[]{0f, 50f, 50f, },new float[]{150f, 150f, 250f}));
        list.add(new Polyline(new float[]{250f, 325f},new float[]{150f, 150f}));
        list.add(new Polyline(new float[]{50f, 100f},new float[]{200f, 200f}));
        list.add(new Polyline(new float[]{275f, 275f},new float[]{150f, 250f}));
        list.add(new Polyline(new float[]{200f, 275f},new float[]{200f, 200f}));
        list.add(new Polyline(new float[]{75f, 225f, 225f},new float[]{50f, 50f, -25f}));

        list.add(new Junction(0f, 150f));
        list.add(new Junction(50f, 150f));
        list.add(new Junction(50f, 200f));
        list.add(new Junction(150f, 50f));
        list.add(new Junction(150f, 150f));
        list.add(new Junction(275f, 150f));
        list.add(new Junction(275f, 200f));
        list.add(new Junction(325f, 150f));
        return list;
    }

    /**
     * Holds only R1, L1 and C1, with a straight return wire along y = 0 between the end junctions.
     */
    private static ArrayList buildSeriesLayout() {
        ArrayList list = new ArrayList();
        list.add(new Component(125f, 100f, SchematicElement.RESISTOR, "R1", 0f, 20f, 0f, -35f));
        list.add(new Component(225f, 150f, SchematicElement.CAPACITOR, "C1", -25f, 10f, 25f, 10f));
        list.add(new Component(75f, 150f, SchematicElement.INDUCTOR, "L1", 0f, 25f, 30f, 25f));

        list.add(new Polyline(new float[]{0f, 50f, 50f, 100f}, new float[]{150f, 150f, 100f, 100f}));
        list.add(new Polyline(new float[]{200f, 275f, 275f, 325f}, new float[]{100f, 100f, 150f, 150f}));
        list.add(new Polyline(new float[]{0f, 325f}, new float[]{0f, 0f}));

        list.add(new Junction(0f, 0f));
        list.add(new Junction(0f, 150f));
        list.add(new Junction(50f, 150f));
        list.add(new Junction(275f, 150f));
        list.add(new Junction(325f, 150f));
        list.add(new Junction(325f, 0f));
        return list;
    }

    /**
     * Holds only R2, L2 and C2, between a top wire at y = 150 and a bottom wire at y = -100.
     */
    private static ArrayList buildShuntLayout() {
        ArrayList list = new ArrayList();
        list.add(new Component(125f, 125f, SchematicElement.RESISTOR_VERTICAL, "R2", 20f, -20f, 20f, -40f));
        list.add(new Component(200f, -50f, SchematicElement.CAPACITOR_VERTICAL, "C2", 10f, 0f, 10f, -40f));
        list.add(new Component(50f, 25f, SchematicElement.INDUCTOR_VERTICAL, "L2", 20f, -50f, 20f, -75f));

        list.add(new Polyline(new float[]{0f, 275f}, new float[]{150f, 150f}));
        list.add(new Polyline(new float[]{50f, 200f, 200f}, new float[]{50f, 50f, -25f}));
        list.add(new Polyline(new float[]{0f, 275f}, new float[]{-100f, -100f}));

        list.add(new Junction(0f, -100f));
        list.add(new Junction(0f, 150f));
        list.add(new Junction(50f, -100f));
        list.add(new Junction(125f, 50f));
        list.add(new Junction(125f, 150f));
        list.add(new Junction(200f, -100f));
        list.add(new Junction(275f, 150f));
        list.add(new Junction(275f, -100f));
        return list;
    }

    @Override
    public ComponentValue findNode(String primaryName, boolean custom) {
        return null;
    }

    /**
     * Pairs each exact value with its snapped value; R0 is an input, so it shows the same number
     * in both columns. The values are those of the last computeTable call, 0.0 before any.
     */
    @Override
    public ArrayList getPrimaryItems(boolean showCustom) {
        ArrayList items = new ArrayList();
        items.add(new ComponentValue(this, "R0", 1, r0Value, r0Value));
        items.add(new ComponentValue(this, "R1", 1, r1Base, r1Tuned));
        items.add(new ComponentValue(this, "R2", 1, r2Base, r2Tuned));
        items.add(new ComponentValue(this, "C1", 4, c1Base, c1Tuned));
        items.add(new ComponentValue(this, "C2", 4, c2Base, c2Tuned));
        items.add(new ComponentValue(this, "L1", 7, l1Base, l1Tuned));
        items.add(new ComponentValue(this, "L2", 7, l2Base, l2Tuned));
        return items;
    }

    @Override
    public ArrayList getSecondaryItems(boolean showCustom) {
        return new ArrayList();
    }

    @Override
    public final float[][] getCurve() {
        return new float[][]{{1, 1}, {1}, {1}, {1}, {1}};
    }

    /**
     * tuned is not read, so base and tuned views get the same drawing; the narrow layout is not
     * among the choices here.
     */
    @Override
    public final ArrayList getDisplayItems(boolean tuned) {
        switch (impedanceType) {
            case ConstantImpedanceType:
                return buildConstantLayout();
            case SeriesNonconstantImpedanceType:
                return buildSeriesLayout();
            case ShuntNonconstantImpedanceType:
                return buildShuntLayout();
        }
        // Java needs a return after an enum switch statement; it repeats the constant layout.
        return buildConstantLayout();
    }

    @Override
    public void computeTable(double[] tableTolR, double[] tableTolC, double[] tableTolL) {
        // The series arm R1 || (L1 + C1) sees R0, or 2 * R0 in the series and shunt forms, so R1 =
        // (Gain - 1) times that gives the loss Gain away from Fr. L1 and C1 resonate at Fr, and
        // at Fb their reactance is R1 / sqrt(Gain), where half the loss in dB is left. The shunt
        // arm is the dual, R1·R2 = L1/C2 = L2/C1 = R0². Gain 1.122, R0 1000, Fr 2975 and Fb 2850
        // give R1 = 122, L1 = 71.75 mH and C1 = 39.89 nF.
        double wr = 2 * Math.PI * freqR, wb = 2 * Math.PI * freqB;
        // Series and shunt forms double R1: with the same inputs R1 = 2 · 1000 · 0.122 = 244.
        // Since L1 is proportional to R1, it doubles to 143.5 mH and C1 halves to 19.95 nF.
        r1Base = r0Value * (impedanceType == ImpedanceType.ConstantImpedanceType ? 1 : 2) * (gain - 1);
        // The absolute value lets Fb lie on either side of Fr. Fb equal to Fr divides by zero,
        // giving an infinite L1 and a zero C1.
        l1Base = r1Base / Math.sqrt(gain) * wb / Math.abs(wb * wb - wr * wr);
        c1Base = 1 / (wr * wr * l1Base);
        // Dual values through R0²: with R1 = 122, R2 = 10⁶ / 122 ≈ 8197, L2 = 10⁶ · 39.89 nF =
        // 39.89 mH and C2 = 71.75 mH / 10⁶ = 71.75 nF. A gain of exactly 1 makes R1 zero and R2
        // infinite.
        r2Base = r0Value * r0Value / r1Base;
        l2Base = r0Value * r0Value * c1Base;
        c2Base = l1Base / (r0Value * r0Value);
        // Refreshes the snapped values so they never lag behind the base values just computed.
        computeResponse(tableTolR, tableTolC, tableTolL);
    }

    /**
     * Each base value goes through Solver.roundToSeries with the table of its kind: resistors use
     * tableTolR, capacitors tableTolC and inductors tableTolL. It reads only base fields, so it
     * can run again with other tables without redoing the design; R0 is left as entered.
     */
    @Override
    public void computeResponse(double[] tableTolR, double[] tableTolC, double[] tableTolL) {
        l1Tuned = Solver.roundToSeries(l1Base, tableTolL);
        l2Tuned = Solver.roundToSeries(l2Base, tableTolL);
        c1Tuned = Solver.roundToSeries(c1Base, tableTolC);
        c2Tuned = Solver.roundToSeries(c2Base, tableTolC);
        r1Tuned = Solver.roundToSeries(r1Base, tableTolR);
        r2Tuned = Solver.roundToSeries(r2Base, tableTolR);
    }

    /**
     * Only copies inputs, and nothing is derived until computeTable runs. GainDb is not read here,
     * so Gain alone drives the design.
     */
    @Override
    public void calculate(DataMap data) throws AnalysisException {
        gain = data.getDouble("Gain");
        r0Value = data.getDouble("R");
        freqB = data.getDouble("Fb");
        freqR = data.getDouble("Fr");
        impedanceType = (ImpedanceType) data.getObject("I");
    }

    /**
     * When one gain field changes, the other is rewritten from it, or blanked when the text does
     * not parse. Changes to any other field leave the context untouched.
     */
    @Override
    public final void restoreState(HashMap context, Object fieldDescription, Object fieldValue) {
        if (fieldDescription.equals("Gain")) {
            try {
                double value = UnitFormatter.parseValue(fieldValue.toString());
                // A ratio of zero or below is not converted, and GainDb is cleared instead.
                if (value > 0) {
                    context.put("GainDb", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(value)));
                }
                else {
                    context.put("GainDb", "");
                }
            }
            catch (NumberFormatException ex) {
                context.put("GainDb", "");
            }
            return;
        }
        if (fieldDescription.equals("GainDb")) {
            try {
                // No range check applies to the decibel text: any value that parses is converted
                // back into Gain.
                context.put("Gain", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(UnitFormatter.parseValue(fieldValue.toString()))));
            }
            catch (NumberFormatException ex) {
                context.put("Gain", "");
            }
        }
    }

    /**
     * Each label is looked up once, when the enum class is first used. toString returns it, so a
     * list of the constants shows the text instead of the constant names.
     */
    private enum ImpedanceType {
        ConstantImpedanceType(R.string.AmpEqInConst),
        SeriesNonconstantImpedanceType(R.string.AmpEqInSeries),
        ShuntNonconstantImpedanceType(R.string.AmpEqInShunt);

        private final String string;

        ImpedanceType(int resourceId) {
            this.string = TheApp.getStringById(resourceId);
        }

        @Override
        public final String toString() {
            return string;
        }
    }
}
