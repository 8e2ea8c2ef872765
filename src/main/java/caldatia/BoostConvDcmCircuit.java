/*
 * Sizes a boost converter running in discontinuous mode. The constructor registers seven inputs.
 * calculate validates them and stores them in SI units. computeTable then sizes L1, and from the
 * standard L1 value derives the peak current, the delivered output voltage and the Cin and Cout
 * values. The item getters format these results for the schematic from createSchematicItems,
 * matched by component and label names. calculate and computeTable must run before getPrimaryItems
 * or getSecondaryItems read il1, vo and the capacitor fields; computeResponse only re-rounds.
 */
package caldatia;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Solver;
import calc2.UnitFormatter;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;

final class BoostConvDcmCircuit extends CircuitComponent {
    /**
     * Inputs after calculate, in volts, amps, a 0 to 1 duty fraction and hertz; all stay 0 until
     * calculate runs.
     */
    private double vin = 0;
    private double vout = 0;
    private double iout = 0;
    private double vsw = 0;
    private double vd = 0;
    private double dc = 0;
    private double fosc = 0;

    /**
     * Peak inductor current, set in computeTable from the standard inductance; it also drives the
     * switch current, diode peak and L rating.
     */
    private double il1;

    /**
     * Exact L1, Cin and Cout values from computeTable; they stay -1 until it first runs.
     */
    private double dil1 = -1;
    private double dinp = -1;
    private double doutp = -1;

    /**
     * Series-rounded counterparts of the three exact values, passed beside them into each
     * ComponentValue.
     */
    private double dinr = -1;
    private double doutr = -1;
    private double dil1r = -1;

    /**
     * Output voltage that the standard inductance actually delivers; the Vo label shows this
     * instead of the requested Vout.
     */
    private double vo = 0;

    BoostConvDcmCircuit(int flags) {
        super(ConverterTopology.BoostConvDCM, flags);

        // Registers the seven inputs under the keys calculate reads back. Defaults include 5 V in,
        // 12 V out, 90 mA and 1000 kHz.
        AbstractMap m = getContext();
        m.put("Vin", new Message(3, R.string.PwrInVin, "5", 0.1, 500));
        m.put("Vout", new Message(3, R.string.PwrInVout, "12", 0.1, 500));
        m.put("Iout", new Message(3, R.string.PwrConvInIoutM, "90", 1, 10000));
        m.put("DC", new Message(3, R.string.PwrConvInDC, "50", 1, 99));
        m.put("Fosc", new Message(3, R.string.PwrConvInFswK, "1000", 10, 10000));
        m.put("Vd", new Message(3, R.string.PwrConvInVd, "0.5", 0, 5));
        m.put("Vsw", new Message(3, R.string.PwrConvInVsw, "0.4", 0, 10));
    }

    @Override
    public final void calculate(DataMap m) throws AnalysisException {
        vin = m.getDouble("Vin");
        vout = m.getDouble("Vout");
        vd = m.getDouble("Vd");

        // A boost output cannot sit below input plus diode drop; the defaults pass, since 12 V ≥ 5
        // + 0.5 V. Vin, Vout and Vd are already overwritten when this throws, while the other
        // inputs keep earlier values.
        if (vout < vin + vd) {
            throw new AnalysisException(TheApp.formatString(R.string.PwrExVoutTooLow1,
                    UnitFormatter.formatVolts(vin + vd)));
        }

        // Unit conversion: 90 mA becomes 0.09 A, 50 % becomes 0.5 and 1000 kHz becomes 1 MHz, the
        // units computeTable's formulas use.
        iout = m.getDouble("Iout") / 1000d;
        vsw = m.getDouble("Vsw");
        dc = m.getDouble("DC") / 100d;
        fosc = m.getDouble("Fosc") * 1000d;
    }

    @Override
    public final float[][] getCurve() {
        return new float[][]{{1}, {1, 1}, {1, 1}, {1}, {1}};
    }

    /**
     * Each rating adds a margin, 30 % on current or 20 % on voltage, before ceilSignificant at two
     * digits. The switch voltage reuses the diode reverse voltage, and both peak figures use il1.
     */
    private double diodeAvgCurrent() {
        return UnitFormatter.ceilSignificant(iout * 1.3d, 2);
    }

    private double diodePeakCurrent() {
        return UnitFormatter.ceilSignificant(il1 * 1.3d, 2);
    }

    private double diodeReverseVoltage() {
        return UnitFormatter.ceilSignificant((vout + vd) * 1.2d, 2);
    }

    /**
     * If Iout were zero, this double division would give infinity rather than throw.
     */
    private double loadResistance() {
        return vout / iout;
    }

    private double switchCurrent() {
        return UnitFormatter.ceilSignificant(il1 * 1.3d, 2);
    }

    private double switchVoltage() {
        return diodeReverseVoltage();
    }

    @Override
    public final ArrayList getSecondaryItems(boolean incr) {
        ArrayList<InfoRow> e = new ArrayList<>();
        // The L rating row repeats the switchCurrent formula, il1 plus 30 %.
        e.add(new InfoRow(TheApp.getStringById(R.string.PwrConvMode), TheApp.getStringById(R.string.PwrConvDCM)));
        e.add(new InfoRow(TheApp.getStringById(R.string.PwrConvILrating), UnitFormatter.formatAmps(
                UnitFormatter.ceilSignificant(il1 * 1.3d, 2))));
        return e;
    }

    @Override
    public final ArrayList getPrimaryItems(boolean incr) {
        ArrayList<ComponentValue> e = new ArrayList<>();
        // Capacitor and inductor rows carry both exact and standard values, so computeTable must
        // have run first; before that they hold -1 and il1 is 0.
        e.add(new ComponentValue(this, "Cin", 5, dinp, dinr).addRow(
                TheApp.getStringById(R.string.ICVoltRating), UnitFormatter.formatVolts(
                        UnitFormatter.ceilSignificant(vin * 1.2d, 2))));
        e.add(new ComponentValue(this, "Cout", 5, doutp, doutr).addRow(
                TheApp.getStringById(R.string.ICVoltRating), UnitFormatter.formatVolts(
                        UnitFormatter.ceilSignificant(vout * 1.2d, 2))));
        e.add(new ComponentValue(this, "L1", 7, dil1, dil1r).addRow(
                TheApp.getStringById(R.string.ICImax), UnitFormatter.formatAmps(il1)));
        // D1 and Q1 summaries read voltage/current; with the defaults both voltages are (12 +
        // 0.5)·1.2 = 15 V before rounding.
        String d1txt = UnitFormatter.formatVolts(diodeReverseVoltage()) +
                "/" + UnitFormatter.formatAmps(diodeAvgCurrent());
        e.add(new ComponentValue(this, "D1", 43, d1txt)
                .addRow(TheApp.getStringById(R.string.ICVfrw), UnitFormatter.formatVolts(vd))
                .addRow(TheApp.getStringById(R.string.ICVrev), UnitFormatter.formatVolts(diodeReverseVoltage()))
                .addRow(TheApp.getStringById(R.string.ICIavg), UnitFormatter.formatAmps(diodeAvgCurrent()))
                .addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(diodePeakCurrent())));
        String q1txt = UnitFormatter.formatVolts(switchVoltage()) +
                "/" + UnitFormatter.formatAmps(switchCurrent());
        e.add(new ComponentValue(this, "Q1", 45, q1txt)
                .addRow(TheApp.getStringById(R.string.ICVcoll), UnitFormatter.formatVolts(switchVoltage()))
                .addRow(TheApp.getStringById(R.string.ICIcoll), UnitFormatter.formatAmps(switchCurrent()))
                .addRow(TheApp.getStringById(R.string.ICVsat), UnitFormatter.formatVolts(vsw)));

        // labels -- outputs
        String txt = UnitFormatter.formatResistanceCompact(loadResistance());
        // These names match the TextLabel entries and the Rload component in createSchematicItems,
        // so each value lands on its spot in the drawing.
        e.add(new ComponentValue(this, "Rload", -49, txt));
        txt = UnitFormatter.formatVolts(vin);
        e.add(new ComponentValue(this, "Vi", -49, txt));
        txt = UnitFormatter.formatVolts(vo);
        e.add(new ComponentValue(this, "Vo", -49, txt));
        txt = UnitFormatter.formatAmps(iout);
        e.add(new ComponentValue(this, "Io", -49, txt));
        txt = TheApp.formatString(R.string.PwrConvSchF1, UnitFormatter.formatHertz(fosc));
        e.add(new ComponentValue(this, "Fsw", -49, txt));
        // dc holds the 0 to 1 fraction, so the default appears as 0.5 inside this format string.
        txt = TheApp.formatString(R.string.PwrConvSchDC1, UnitFormatter.formatNumber(dc));
        e.add(new ComponentValue(this, "DC", -49, txt));
        txt = UnitFormatter.formatAmps(il1);
        e.add(new ComponentValue(this, "Ip", -49, txt));

        return e;
    }

    @Override
    public final ArrayList getDisplayItems(boolean active) {
        return createSchematicItems();
    }

    /**
     * Static and independent of the inputs, so every call returns the same layout. Component names
     * match the keys used by getPrimaryItems and findNode.
     */
    static ArrayList createSchematicItems() {
        ArrayList<Object> el = new ArrayList<>();
        String q1labelTxt = TheApp.getStringById(R.string.ICVsat);
        el.add(new Component(250, 50, SchematicElement.NPN, "Q1",
                40, 20, 40, 0,
                new Component.ComponentLabel[]{new Component.ComponentLabel(q1labelTxt, 40, -20)}));
        el.add(new Component(50, 275, SchematicElement.CAPACITOR_VERTICAL, "Cin", 10, 0, 10, -40));
        el.add(new Component(375, 275, SchematicElement.CAPACITOR_VERTICAL, "Cout", 10, 0, 10, -40));
        el.add(new Component(150, 300, SchematicElement.INDUCTOR, "L1", 0, 30, 30, 30));
        String d1labelTxt = TheApp.getStringById(R.string.ICVfrw);
        el.add(new Component(300, 300, SchematicElement.DIODE, "D1", 0, -40, -20, 30,
                new Component.ComponentLabel[]{new Component.ComponentLabel(d1labelTxt, -10, -65)}));
        el.add(new Component(475, 275, SchematicElement.RESISTOR_VERTICAL, "Rload", 20, -20, 20, -40));

        // gnds
        el.add(new Component(50, 225, SchematicElement.GROUND));
        el.add(new Component(275, 0, SchematicElement.GROUND));
        el.add(new Component(375, 225, SchematicElement.GROUND));
        el.add(new Component(475, 200, SchematicElement.GROUND));

        el.add(new Polyline(new float[]{0, 125}, new float[]{300, 300}));
        el.add(new Polyline(new float[]{350, 475}, new float[]{300, 300}));
        el.add(new Polyline(new float[]{275, 275}, new float[]{100, 300}));
        el.add(new Polyline(new float[]{50, 225}, new float[]{50, 50}));

        // junctions
        el.add(new Junction(50, 300));
        el.add(new Junction(275, 300));
        el.add(new Junction(375, 300));

        // sigs
        el.add(new Polyline(SchematicElement.CURVE,
                new float[]{50, 150}, new float[]{75, 75}));
        // Waveform sketch made of fixed 25-unit high and low steps; it does not follow the DC
        // input.
        el.add(new Polyline(SchematicElement.ACCENT,
                new float[]{50, 75, 75, 100, 100, 125, 125, 150},
                new float[]{80, 80, 100, 100, 80, 80, 100, 100}));
        el.add(new TextLabel("Vi", 10, 310));
        el.add(new TextLabel("Vo", 425, 330));
        el.add(new TextLabel("Io", 425, 310));
        el.add(new TextLabel("Fsw", 50, 130));
        el.add(new TextLabel("DC", 50, 110));
        el.add(new TextLabel("Ip", 150, 275));

        return el;
    }

    @Override
    public final ComponentValue findNode(String label, boolean secondary) {
        // Only the three sized parts can be looked up; D1, Q1 and any other label give null.
        switch (label) {
            case "Cin":
                return new ComponentValue(this, label, 4, dinp, dinr);
            case "Cout":
                return new ComponentValue(this, label, 4, doutp, doutr);
            case "L1":
                return new ComponentValue(this, label, 7, dil1, dil1r);
        }
        return null;
    }

    @Override
    public final void computeTable(double[] extraData, double[] t, double[] result) {
        // Each cycle stores ½·L·Ipk² and hands it to the output above Vin:
        // L = ((Vin − Vsw)·D)²/(2·f·(Vout + Vd − Vin)·Iout) = 2.3²/(2 MHz·7.5 V·0.09 A) = 3.918 µH.
        double onVolts = (vin - vsw) * dc;
        // calculate still allows Vout = Vin + Vd exactly, which makes this denominator zero and
        // dil1 infinite.
        dil1 = onVolts * onVolts / (2d * fosc * (vout + vd - vin) * iout);

        // The standard inductance is taken from the inductance value just assigned, so the
        // assignment above must come first.
        dil1r = Solver.roundToSeries(dil1, result);
        // Peak current of the on-time ramp with the standard inductance, and the output voltage
        // that inductance delivers into the load.
        il1 = onVolts / (dil1r * fosc);
        // If L1 is exactly 3.918 µH, the added term equals Vout + Vd − Vin = 7.5 V, so vo = 5 −
        // 0.5 + 7.5 = 12 V and il1 ≈ 2.3/3.918 = 0.59 A. A larger standard inductance lowers both
        // values.
        vo = vin - vd + onVolts * onVolts / (2d * dil1r * fosc * iout);
        // Cin smooths the ramp drawn over the on time with 1 % input ripple; Cout holds the load
        // outside the diode interval with 1 % output ripple.
        dinp = il1 * dc / (2d * fosc * 0.01d * vin);
        // dil1r·il1·fosc reduces to onVolts, so the bracket removes the diode's share of the
        // period: 1 − 2.3/7.5 ≈ 0.69. That gives 0.09·0.69/(10⁶·0.01·12) ≈ 5.2e-7.
        doutp = iout * (1d - dil1r * il1 * fosc / (vo + vd - vin)) / (fosc * 0.01d * vout);
        // The capacitors round against t, while L1 rounded against result. Both capacitor values
        // depend on il1, which comes from the rounded L1, hence this order.
        dinr = Solver.roundToSeries(dinp, t);
        doutr = Solver.roundToSeries(doutp, t);
    }

    @Override
    public final void computeResponse(double[] extraData, double[] t, double[] result) {
        // Re-rounds the stored exact values against possibly new tables. il1, vo and the exact
        // capacitances keep what computeTable left, and before computeTable has run the exact
        // values are still -1.
        dil1r = Solver.roundToSeries(dil1, result);
        dinr = Solver.roundToSeries(dinp, t);
        doutr = Solver.roundToSeries(doutp, t);
    }
}
