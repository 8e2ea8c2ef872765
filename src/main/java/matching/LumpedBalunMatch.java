/*
 * Designs a lumped balun. calculate reads the balanced and unbalanced resistances and the
 * frequency. computeTable derives an equal-reactance inductor and capacitor, and computeResponse
 * rounds them to value series. The report methods rebuild the network from the rounded parts and
 * reduce its five-element bridge with combineNetwork, giving the impedance seen from each side and
 * the resonant frequency. Calls must run in that order, because the reports read fields that stay
 * zero until then.
 */
package matching;

import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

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
import numeric.Complex;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
   Lumped balun.
*/
final class LumpedBalunMatch extends CircuitComponent {

    /**
     * Registers the three inputs under the keys calculate reads; the frequency is entered in MHz,
     * with 2450 as its default text.
     */
    LumpedBalunMatch(int calcMode) {
        super(LumpedNetworkType.LumpedBalun, calcMode);
        AbstractMap inputs = getContext();
        inputs.put("ZB", new Message(3, R.string.ImpMatchInZsrcRe, "100", 0.001, 10000.0));
        inputs.put("ZU", new Message(3, R.string.ImpMatchInZloadRe, "50", 0.001, 10000.0));
        inputs.put("Freq", new Message(3, R.string.ImpMatchInFreqMHz, "2450", 0.000001, 1e6));
    }

    static ArrayList createLayout() {

        // Builds a new list on each call. Both inductors share the name L and both capacitors the
        // name C, so one computed value labels each pair. Junction dots mark where wires meet.
        ArrayList obj = new ArrayList();
        obj.add(new Component(125, 125, SchematicElement.INDUCTOR_VERTICAL, "L", 0, 60, 60, 35, 1));
        obj.add(new Component(300, 125, SchematicElement.INDUCTOR_VERTICAL, "L", 20, -25, 20, -50));
        obj.add(new Component(200, 0, SchematicElement.CAPACITOR, "C", 5, 30, 25, -75, 2));
        obj.add(new Component(200, 150, SchematicElement.CAPACITOR, "C", 5, 30, 30, 10));
        obj.add(new Component(450, -100, SchematicElement.GROUND));
        obj.add(new Polyline(new float[] { 0, 175 }, new float[] { 150, 150 }));
        obj.add(new Polyline(new float[] { 0, 300, 300, 250 }, new float[] { -50, -50, 0, 0 }));
        obj.add(new Polyline(new float[] { 250, 500 }, new float[] { 150, 150 }));
        obj.add(new Polyline(new float[] { 175, 125, 125, 500 }, new float[] { 0, 0, -100, -100 }));
        obj.add(new Junction(125, 0));
        obj.add(new Junction(125, 150));
        obj.add(new Junction(300, 0));
        obj.add(new Junction(300, 150));
        obj.add(new Junction(450, -100));
        // Label names match the keys of the values added in getPrimaryItems.
        obj.add(new TextLabel("ZbR", 0, 50));
        obj.add(new TextLabel("ZbI", 0, 25));
        obj.add(new TextLabel("ZuR", 500, 25, 1));
        obj.add(new TextLabel("ZuI", 500, 0, 1));
        obj.add(new TextLabel("F", 175, -125));
        return obj;
    }

    private double computeResonantFrequency() {

        // At the unrounded values this equals the entered frequency, since L = X/ω and C = 1/(ω·X)
        // give L·C = 1/ω². So 4.593 nH with 0.9187 pF gives 2450 MHz; series rounding moves it off
        // that value.
        return 1.0 / (Math.sqrt(capacitance * inductance) * (2.0 * Math.PI));
    }

    private static Complex combineNetwork(Complex z1, Complex z2, Complex z3, Complex z4, Complex z5)
    {
        // z3, z4 and z5 form a delta, which becomes a star with arms z4·z5/b, z3·z5/b and w0. The
        // first two arms go in series with z1 and z2, those branches are joined in parallel, and
        // w0 is added. When their sum na is zero, w0 alone is returned rather than dividing by
        // zero.
        Complex b = new Complex(z3).add(z4).add(z5);
        Complex x = new Complex(z4).multiply(z5).divide(b).add(z1);
        Complex y = new Complex(z3).multiply(z5).divide(b).add(z2);
        Complex w0 = new Complex(z3).multiply(z4).divide(b);
        Complex na = new Complex(z3).add(z4).multiply(z5).divide(b).add(z1).add(z2);
        return (na.magnitude() == 0) ? w0 : x.multiply(y).divide(na).add(w0);
    }

    private Complex computeInputImpedance() {

        // Each reactance is ±X at the design values, so with X = 70.71 Ω and a 50 Ω termination: b
        // = 50, both branches sum to zero, na is zero and the result is w0 = X²/50 = 100 Ω, the
        // balanced value.
        double omega = frequency * (2.0 * Math.PI);
        Complex zbA = new Complex(0, -1.0 / (capacitance * omega));
        Complex zbC = new Complex(0, inductance * omega);
        Complex zbD = new Complex(0, -1.0 / (capacitance * omega));
        Complex zbE = new Complex(0, omega * inductance);
        return combineNetwork(zbA, zbC, zbD, zbE, new Complex(sourceResistance, 0.0));
    }

    private Complex computeOutputImpedance() {

        // This mirrors the input case with the reactance signs swapped and loadResistance as
        // termination. With X = 70.71 Ω and 100 Ω, b = 100 and w0 = X²/100 = 50 Ω.
        double omega = frequency * (2.0 * Math.PI);
        Complex zuA = new Complex(0, inductance * omega);
        Complex zuC = new Complex(0, -1.0 / (capacitance * omega));
        Complex zuD = new Complex(0, inductance * omega);
        Complex zuE = new Complex(0, -1.0 / (omega * capacitance));
        return combineNetwork(zuA, zuC, zuD, zuE, new Complex(loadResistance, 0));
    }

    @Override
    public final ComponentValue findNode(String component, boolean copy) {

        // Serves the shared names L and C; any other name gives null.
        switch (component) {
            case "L":
                return new ComponentValue(this, component, 7, nominalInductance, inductance);

            case "C":
                return new ComponentValue(this, component, 4, nominalCapacitance, capacitance);

            default:
                return null;
        }
    }

    @Override
    public final ArrayList getPrimaryItems(boolean extended) {
        // The first two entries pair each nominal value with its rounded one. The others carry
        // preformatted text under the layout's label names and are recomputed from the rounded
        // parts on every call.
        ArrayList obj = new ArrayList();
        obj.add(new ComponentValue(this, "C", 6, nominalCapacitance, capacitance));
        obj.add(new ComponentValue(this, "L", 10, nominalInductance, inductance));
        Complex zb = computeInputImpedance();
        obj.add(new ComponentValue(this, "ZbR", -49, UnitFormatter.formatNumber(zb.getReal())));
        obj.add(new ComponentValue(this, "ZbI", -49, UnitFormatter.formatNumber(zb.getImaginary()) + " j"));
        Complex zu = computeOutputImpedance();
        obj.add(new ComponentValue(this, "ZuR", -49, UnitFormatter.formatNumber(zu.getReal())));
        obj.add(new ComponentValue(this, "ZuI", -49, UnitFormatter.formatNumber(zu.getImaginary()) + " j"));
        obj.add(new ComponentValue(this, "F", -49, UnitFormatter.formatHertz(computeResonantFrequency())));
        return obj;
    }

    @Override
    public final ArrayList getSecondaryItems(boolean extended) {
        // Gives the same results as localized rows, with each impedance in full complex form.
        ArrayList obj = new ArrayList();
        obj.add(new InfoRow(TheApp.getStringById(R.string.ImpMatchZin), computeInputImpedance().toDisplayString()));
        obj.add(new InfoRow(TheApp.getStringById(R.string.ImpMatchZout), computeOutputImpedance().toDisplayString()));
        obj.add(new InfoRow(TheApp.getStringById(R.string.ImpMatchF), UnitFormatter.formatHertz(computeResonantFrequency())));
        return obj;
    }

    @Override
    public final ArrayList getDisplayItems(boolean extended) {

        return createLayout();
    }

    @Override
    public final void computeTable(double[] F1, double[] F2, double[] FN) {
        // Both arms have the reactance sqrt(Zb·Zu) at the frequency: 70.71 Ω for 100 and 50 Ω,
        // which at 2450 MHz gives L = 4.593 nH and C = 0.9187 pF.
        double omega = frequency * (2.0 * Math.PI);
        // The geometric mean of both resistances, so swapping the two fields leaves the design
        // unchanged.
        double x = Math.sqrt(sourceResistance * loadResistance);
        nominalCapacitance = 1.0 / (omega * x);
        nominalInductance = x / omega;
        // The rounded values are refreshed at once, so every report reflects this design.
        computeResponse(F1, F2, FN);
    }

    @Override
    public final void computeResponse(double[] F1, double[] F2, double[] FN) {
        // Nominal values stay as computeTable set them, while capacitance follows F2 and inductance
        // follows FN.
        capacitance = Solver.roundToSeries(nominalCapacitance, F2);
        inductance = Solver.roundToSeries(nominalInductance, FN);
    }

    /**
     * Exact design values set by computeTable.
     */
    private double nominalCapacitance, nominalInductance;
    /**
     * Series-rounded values read by every impedance and frequency report.
     */
    private double capacitance, inductance;
    /**
     * Inputs set by calculate, with the frequency in Hz.
     */
    private double sourceResistance, loadResistance, frequency;

    @Override
    public final void calculate(DataMap setup) throws AnalysisException {

        // The balanced side Zb is seen at the input with the unbalanced Zu as the termination
        // (computeInputImpedance), so Zu takes sourceResistance. The frequency is entered in MHz.
        loadResistance = setup.getDouble("ZB");
        sourceResistance = setup.getDouble("ZU");
        // For example, 2450 becomes 2.45e9 Hz.
        frequency = setup.getDouble("Freq") * 1e6;
    }
}
