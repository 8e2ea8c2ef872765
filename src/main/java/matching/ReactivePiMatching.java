/*
 * Sizes a lowpass Pi network that matches a complex source to a complex load at one frequency.
 * calculate reads the six inputs into the impedance, frequency and Q fields. computeTable then
 * solves the exact part values and calls computeResponse, which snaps them to the given
 * standard-value tables. The display methods read both the exact and the rounded sets, so they are
 * only meaningful after computeTable has run. Every output check is gated by hasSolution, which
 * tests l1Value.
 */
package matching;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Solver;
import calc2.UnitFormatter;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import numeric.Complex;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Lowpass Pi matching network (shunt C1, series L1, shunt C2) between a complex source Z1 and a
 * complex load Z2. Each end is turned into its parallel form Rp + jB; the network Q sets the
 * virtual resistance Rv = max(Rp1, Rp2) / (Q^2 + 1), from which each half is an L section:
 * Qi = sqrt(Rpi / Rv - 1), Ci = (Qi / Rpi - Bi) / w, L1 = Rv (Q1 + Q2) / w. A Q below
 * sqrt(Rmax / Rmin - 1), or an end whose own susceptance exceeds what its capacitor has to
 * supply, has no solution; the part fields then stay at -1.
 */
final class ReactivePiMatching extends CircuitComponent {
    /**
     * These start-up values are the same as the Message defaults: 600 Ω, 50 Ω, Q 5, and 100 MHz
     * entered, which is stored as 1e8 Hz.
     */
    private double zSourceResistance = 600.0;
    private double zSourceReactance = 0.0;
    private double zLoadResistance = 50.0;
    private double zLoadReactance = 0.0;
    private double frequencyHz = 1.0e8;
    private double qFactor = 5.0;
    /**
     * A value of -1 means "not solved". computeTable resets these to -1 on every call and writes
     * them only when a valid solution is found.
     */
    private double c1Value = -1.0;
    private double c2Value = -1.0;
    private double l1Value = -1.0;
    /**
     * These hold the series-rounded parts. inputImpedance and outputImpedance use these rather
     * than the exact values, so their results include the rounding error.
     */
    private double c1Series = -1.0;
    private double c2Series = -1.0;
    private double l1Series = -1.0;

    /**
     * The keys must match the names read in calculate. The same names label the inputs in
     * createLayout and the rows in getPrimaryItems.
     */
    ReactivePiMatching(int index) {
        super(LumpedNetworkType.ImpMatchingReactivePI, index);
        AbstractMap map = getContext();
        map.put("Z1R", new Message(3, R.string.ImpMatchInZsrcRe, "600", 0.001, 10000.0));
        map.put("Z1I", new Message(3, R.string.ImpMatchInZsrcIm, "0", -10000.0, 10000.0));
        map.put("Z2R", new Message(3, R.string.ImpMatchInZloadRe, "50", 0.001, 10000.0));
        map.put("Z2I", new Message(3, R.string.ImpMatchInZloadIm, "0", -10000.0, 10000.0));
        map.put("Freq", new Message(3, R.string.ImpMatchInFreqMHz, "100", 1.0E-6, 1000000.0));
        map.put("Q", new Message(3, R.string.ImpMatchInQ, "5", 0.1, 10000.0));
    }

    /**
     * A fresh list is built on each call. The ground rail runs along y 0 and the signal line along
     * y 150. The C1 and C2 legs join both rails.
     */
    static ArrayList createLayout() {
        ArrayList list = new ArrayList<>();
        list.add(new Component(100.0F, 50.0F, SchematicElement.CAPACITOR_VERTICAL, "C1", 10.0F, 0.0F, 10.0F, -40.0F));
        list.add(new Component(150.0F, 150.0F, SchematicElement.INDUCTOR, "L1", 0.0F, 45.0F, 0.0F, 20.0F));
        list.add(new Component(325.0F, 50.0F, SchematicElement.CAPACITOR_VERTICAL, "C2", 10.0F, 0.0F, 10.0F, -40.0F));
        list.add(new Polyline(new float[]{0.0F, 125.0F}, new float[]{150.0F, 150.0F}));
        list.add(new Polyline(new float[]{275.0F, 425.0F}, new float[]{150.0F, 150.0F}));
        list.add(new Polyline(new float[]{100.0F, 100.0F}, new float[]{75.0F, 150.0F}));
        list.add(new Polyline(new float[]{325.0F, 325.0F}, new float[]{75.0F, 150.0F}));
        list.add(new Polyline(new float[]{0.0F, 425.0F}, new float[]{0.0F, 0.0F}));
        list.add(new Junction(100.0F, 150.0F));
        list.add(new Junction(100.0F, 0.0F));
        list.add(new Junction(325.0F, 150.0F));
        list.add(new Junction(325.0F, 0.0F));
        list.add(new TextLabel("Z1R", 10.0F, 75.0F));
        list.add(new TextLabel("Z1I", 10.0F, 50.0F));
        list.add(new TextLabel("Z2R", 415.0F, 75.0F, 1));
        list.add(new TextLabel("Z2I", 415.0F, 50.0F, 1));
        list.add(new TextLabel("Q", 175.0F, -50.0F));
        return list;
    }

    /**
     * l1Value is assigned only when both capacitors came out positive. A positive value here
     * therefore also means c1Value and c2Value are valid.
     */
    private boolean hasSolution() {
        return l1Value > 0.0;
    }

    /** Impedance looking into the source side with the load on the other side. */
    private Complex inputImpedance() {
        double w = 2.0 * Math.PI * frequencyHz;
        // The network is walked from the load end toward the source. The load admittance plus jωC2
        // is inverted, jωL1 is added, the result is inverted again, jωC1 is added, and a final
        // inversion gives the impedance. At the defaults with exact values this is close to 600 Ω.
        Complex z = new Complex(1.0, 0.0).divide(zLoadResistance, zLoadReactance).add(0.0, w * c2Series);
        z = new Complex(1.0, 0.0).divide(z).add(0.0, w * l1Series);
        z = new Complex(1.0, 0.0).divide(z).add(0.0, w * c1Series);
        return new Complex(1.0, 0.0).divide(z);
    }

    /** Impedance looking into the load side with the source on the other side. */
    private Complex outputImpedance() {
        double w = 2.0 * Math.PI * frequencyHz;
        // This is the same ladder walked the other way, from the source through C1 and L1 to C2.
        // At the defaults it comes out near 50 Ω.
        Complex z = new Complex(1.0, 0.0).divide(zSourceResistance, zSourceReactance).add(0.0, w * c1Series);
        z = new Complex(1.0, 0.0).divide(z).add(0.0, w * l1Series);
        z = new Complex(1.0, 0.0).divide(z).add(0.0, w * c2Series);
        return new Complex(1.0, 0.0).divide(z);
    }

    @Override
    public final ComponentValue findNode(String name, boolean longFormat) {
        // With no solution, every name gives null, as do names other than the three parts.
        if (!hasSolution()) {
            return null;
        }
        switch (name) {
            case "C1":
                return new ComponentValue(this, name, 4, c1Value, c1Series);
            case "C2":
                return new ComponentValue(this, name, 4, c2Value, c2Series);
            case "L1":
                return new ComponentValue(this, name, 7, l1Value, l1Series);
        }
        return null;
    }

    @Override
    public final ArrayList getPrimaryItems(boolean longFormat) {
        ArrayList list = new ArrayList();
        list.add(new ComponentValue(this, "C1", 4, c1Value, c1Series));
        list.add(new ComponentValue(this, "L1", 7, l1Value, l1Series));
        list.add(new ComponentValue(this, "C2", 4, c2Value, c2Series));
        list.add(new ComponentValue(this, "Z1R", -3, zSourceResistance, zSourceResistance));
        list.add(new ComponentValue(this, "Z1I", -3, zSourceReactance, zSourceReactance));
        list.add(new ComponentValue(this, "Z2R", -3, zLoadResistance, zLoadResistance));
        list.add(new ComponentValue(this, "Z2I", -3, zLoadReactance, zLoadReactance));
        // If the network is unsolved, the part rows are still listed with their -1 values. Only
        // the Q row switches to the no-solution text.
        String q = hasSolution() ? TheApp.formatString(R.string.ImpMatchSchQ1, UnitFormatter.formatNumber(qFactor))
                : TheApp.getStringById(R.string.SchNoSolution);
        list.add(new ComponentValue(this, "Q", -49, q));
        return list;
    }

    @Override
    public final ArrayList getSecondaryItems(boolean longFormat) {
        ArrayList list = new ArrayList();
        if (!hasSolution()) {
            list.add(new InfoRow("", TheApp.getStringById(R.string.SchNoSolution)));
            return list;
        }
        list.add(new InfoRow(TheApp.getStringById(R.string.ImpMatchZin), inputImpedance().toDisplayString()));
        list.add(new InfoRow(TheApp.getStringById(R.string.ImpMatchZout), outputImpedance().toDisplayString()));
        list.add(new InfoRow(TheApp.getStringById(R.string.ImpMatchQ), UnitFormatter.formatNumber(qFactor)));
        // The bandwidth is estimated as f/Q; for example, 100 MHz / 5 gives 20 MHz.
        list.add(new InfoRow(TheApp.getStringById(R.string.ImpMatchBand), UnitFormatter.formatHertz(frequencyHz / qFactor)));
        return list;
    }

    @Override
    public final ArrayList getDisplayItems(boolean longFormat) {
        return createLayout();
    }

    @Override
    public final void computeTable(double[] resArray, double[] capArray, double[] indArray) {
        // Clearing first stops a failed solve from leaving the previous call's parts in place.
        c1Value = c2Value = l1Value = -1.0;
        double w = 2.0 * Math.PI * frequencyHz;
        // Parallel form of each end: G + jB = 1 / (R + jX).
        double m1 = zSourceResistance * zSourceResistance + zSourceReactance * zSourceReactance;
        // m is |Z|², so Rp = |Z|²/R and B = −X/|Z|². For example, 50 + j50 Ω gives m = 5000, Rp =
        // 100 Ω and B = −0.01 S.
        double m2 = zLoadResistance * zLoadResistance + zLoadReactance * zLoadReactance;
        double rp1 = m1 / zSourceResistance;
        double rp2 = m2 / zLoadResistance;
        double b1 = -zSourceReactance / m1;
        double b2 = -zLoadReactance / m2;
        double rv = Math.max(rp1, rp2) / (qFactor * qFactor + 1.0);
        // This test is the condition Q² > Rmax/Rmin − 1. At the defaults, Q = 3 gives rv = 600/10
        // = 60, which is not below 50, so there is no solution. Q = 5 gives rv = 600/26 ≈ 23.1 Ω.
        if (rv < Math.min(rp1, rp2)) {
            double q1 = Math.sqrt(rp1 / rv - 1.0);
            double q2 = Math.sqrt(rp2 / rv - 1.0);
            // An inductive end (X > 0) makes B negative, which raises the capacitance needed. A
            // capacitive end lowers it and can drive it below zero. At the defaults q1 = 5 and q2
            // ≈ 1.08, giving C1 ≈ 13.3 pF, C2 ≈ 34.4 pF and L1 ≈ 223 nH.
            double c1 = (q1 / rp1 - b1) / w;
            double c2 = (q2 / rp2 - b2) / w;
            if (c1 > 0.0 && c2 > 0.0) {
                c1Value = c1;
                c2Value = c2;
                l1Value = rv * (q1 + q2) / w;
            }
        }
        // Rounding runs even when there is no solution, so the series fields are refreshed from
        // the -1 values.
        computeResponse(resArray, capArray, indArray);
    }

    @Override
    public final void computeResponse(double[] resArray, double[] capArray, double[] indArray) {
        // Both capacitors are rounded against capArray and the inductor against indArray.
        c1Series = Solver.roundToSeries(c1Value, capArray);
        c2Series = Solver.roundToSeries(c2Value, capArray);
        l1Series = Solver.roundToSeries(l1Value, indArray);
    }

    @Override
    public final void calculate(DataMap params) throws AnalysisException {
        zSourceResistance = params.getDouble("Z1R");
        zSourceReactance = params.getDouble("Z1I");
        zLoadResistance = params.getDouble("Z2R");
        zLoadReactance = params.getDouble("Z2I");
        // The frequency is entered in MHz.
        frequencyHz = params.getDouble("Freq") * 1.0e6;
        qFactor = params.getDouble("Q");
    }
}
