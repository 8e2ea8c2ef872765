/*
 * Models an LC elliptic band-stop filter. The constructor registers the input fields. calculate
 * reads them into fields and allocates the value arrays, computeTable turns the lowpass prototype
 * into component values in henries and farads, and computeResponse rounds those values onto the
 * chosen value series. The raw and rounded arrays are the shared state: findNode and
 * getPrimaryItems look parts up by labels such as C1 and L1, which map to index label−1, and
 * getDisplayItems draws one of four schematics whose part labels use the same numbering. Calls
 * must run in the order calculate, computeTable, then any reader, because the arrays are null
 * before calculate and zero-filled right after it. The topology and type3 choices select both how
 * computeTable arranges the values and which drawing is produced, so the two must change together.
 */
package filter;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Solver;
import calc2.UnitFormatter;
import schematic.SchematicElement;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

final class BandstopEllipticFilter extends CircuitComponent implements Serializable {

    /**
     * Filled by calculate from the input map. The two frequencies are stored in hertz after
     * multiplying the MHz inputs by 1e6, and termination is the resistance that computeTable
     * scales every value by. With the zero defaults, b = bandstopFrequency / centerFrequency would
     * be 0/0, a NaN, so computeTable only gives meaningful results after calculate.
     */
    private double centerFrequency = 0, bandstopFrequency = 0, ripple = 0, attenuation = 0, termination = 0;
    /**
     * Filter order, chosen from 3 to 11. Together with halfOrder() it sets the array length
     * halfOrder()+order, the number of sections each builder draws, and whether each drawing takes
     * its odd or even ending.
     */
    private int order = 0;
    /**
     * Matches the first choice the constructor offers until calculate overwrites it from the map.
     */
    private Topology topology = Topology.SeriesSingleEnded;
    /**
     * computeTable passes its ordinal (0 to 3) to EllipticBandpassFilter.section, and every
     * drawing switch picks its case from the same value, so the four-part branch is computed and
     * drawn in matching form.
     */
    private FilterType type3 = FilterType.Type1;
    /**
     * These arrays are null until calculate runs, and the topology builders, findNode and
     * getPrimaryItems all index into them. The scaled arrays must keep the length of their raw
     * counterparts.
     */
    private double scaledCapacitances[], scaledInductances[];
    /**
     * Unrounded values written by computeTable; index k is reported and drawn as label k+1.
     * qFactor is set by computeTable but only shown for odd orders.
     */
    private double capacitances[], inductances[], qFactor;
    /**
     * Normalized prototype from EllipticBandpassFilter.ladderPrototype. computeTable reads it in
     * groups of three: entry 3m feeds single resonator m, and entries 3m+1 and 3m+2 feed four-part
     * branch m.
     */
    private double[] prototype;

    /**
     * Selects between the series and shunt forms, which decides both how computeTable maps the
     * prototype and which builder getDisplayItems calls. It also selects single-ended or balanced;
     * balanced halves the impedance of every part that sits in a rail.
     */
    private enum Topology {
        SeriesSingleEnded(R.string.FltInSeriesSE),
        ShuntSingleEnded(R.string.FltInShuntSE),
        SeriesBalanced(R.string.FltInSeriesBal),
        ShuntBalanced(R.string.FltInShuntBal);

        private final String label;

        Topology(int labelId) {
            // The label is looked up once, when the enum class is first initialized, and toString
            // returns that resource text from then on.
            label = TheApp.getStringById(labelId);
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * The four forms of the four-part branch. The label is only the digit shown to the user; the
     * code uses the constant or its ordinal.
     */
    private enum FilterType {
        Type1("1"),
        Type2("2"),
        Type3("3"),
        Type4("4");

        private final String label;

        FilterType(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Registers one entry per input under the keys that calculate reads back. Entries created with
     * 3 carry a default text plus a lower and an upper bound. Entries created with 5 carry a
     * default object and the array of choices.
     */
    BandstopEllipticFilter(int id) {
        super(BandstopFilterType.BandstopEllipticLC, id);
        AbstractMap<String, Message> context = getContext();
        // Both frequencies are entered in MHz and calculate multiplies them by 1e6. The defaults
        // of 1 and 2 give b = 2 in computeTable.
        context.put("F", new Message(3, R.string.FltInCenterFreqM, "1", 1.e-6, 10000.));
        context.put("B", new Message(3, R.string.FltInBandstopM, "2", 3.3333333333333334e-08, 1.e5));
        // Ripple defaults to 1 within 0.001 to 3, and attenuation defaults to 40 within 3 to 200.
        context.put("RdB", new Message(3, R.string.FltInRipple, "1", 1.e-3, 3.));
        context.put("A", new Message(3, R.string.FltInAttEll, "40", 3., 200.));
        // Order choices run from 3 to 11. orders[2] makes 5 the default, and calculate casts the
        // chosen object back to Integer.
        Integer[] orders = new Integer[]{3, 4, 5, 6, 7, 8, 9, 10, 11};
        context.put("O", new Message(5, R.string.FltInOrder, orders[2], orders));
        FilterType types[] = FilterType.values();
        context.put("D", new Message(5, R.string.FltInDipole, types[0], types));
        // Termination resistance, 1 to 1e6 with a default of 50. It is used for both source and
        // load scaling in computeTable.
        context.put("Z", new Message(3, R.string.FltInRsrcRterm, "50", 1., 1.e6));
        Topology topologies[] = Topology.values();
        context.put("I", new Message(5, R.string.ImpMatchInImplementation, topologies[0], topologies));
    }

    /**
     * Fixed drawing with a source resistor Rs, a load resistor Rt, L1 to L7 and C1 to C7 at set
     * coordinates. Nothing in it depends on the order or the computed values. getDisplayItems
     * returns it only when topology matches none of its four cases.
     */
    static ArrayList buildDefaultElements() {
        ArrayList elements = new ArrayList<>();
        elements.add(new schematic.Component(50.f, -50.f, SchematicElement.RESISTOR, "Rs", 20.f, -20.f, 20.f, -20.f));
        elements.add(new schematic.Component(600.f, -50.f, SchematicElement.RESISTOR, "Rt", 20.f, -20.f, 20.f, -20.f));
        elements.add(new schematic.Component(75.f, 150.f, SchematicElement.INDUCTOR, "L1", 0.f, 20.f, 0.f, 20.f));
        elements.add(new schematic.Component(125.f, 100.f, SchematicElement.INDUCTOR, "L2", 0.f, -30.f, 30.f, -30.f));
        elements.add(new schematic.Component(250.f, 0.f, SchematicElement.INDUCTOR_VERTICAL, "L3", 25.f, -50.f, 25.f, -50.f));
        elements.add(new schematic.Component(275.f, 150.f, SchematicElement.INDUCTOR, "L4", 0.f, 20.f, 0.f, 20.f));
        elements.add(new schematic.Component(325.f, 100.f, SchematicElement.INDUCTOR, "L5", 0.f, -30.f, 30.f, -30.f));
        elements.add(new schematic.Component(450.f, 0.f, SchematicElement.INDUCTOR_VERTICAL, "L6", 25.f, -50.f, 25.f, -50.f));
        elements.add(new schematic.Component(475.f, 150.f, SchematicElement.INDUCTOR, "L7", 0.f, 20.f, 0.f, 20.f));
        elements.add(new schematic.Component(150.f, 200.f, SchematicElement.CAPACITOR, "C1", 0.f, 30.f, 0.f, 30.f));
        elements.add(new schematic.Component(150.f, 25.f, SchematicElement.CAPACITOR, "C2", -30.f, 10.f, 25.f, 10.f));
        elements.add(new schematic.Component(200.f, -75.f, SchematicElement.CAPACITOR_VERTICAL, "C3", -40.f, 0.f, -40.f, 0.f));
        elements.add(new schematic.Component(350.f, 200.f, SchematicElement.CAPACITOR, "C4", 0.f, 30.f, 0.f, 30.f));
        elements.add(new schematic.Component(350.f, 25.f, SchematicElement.CAPACITOR, "C5", -30.f, 10.f, 25.f, 10.f));
        elements.add(new schematic.Component(400.f, -75.f, SchematicElement.CAPACITOR_VERTICAL, "C6", -40.f, 0.f, -40.f, 0.f));
        elements.add(new schematic.Component(550.f, 200.f, SchematicElement.CAPACITOR, "C7", 0.f, 30.f, 0.f, 30.f));
        elements.add(new schematic.Component(50.f, -125.f, SchematicElement.GROUND));
        elements.add(new schematic.Component(200.f, -125.f, SchematicElement.GROUND));
        elements.add(new schematic.Component(250.f, -125.f, SchematicElement.GROUND));
        elements.add(new schematic.Component(400.f, -125.f, SchematicElement.GROUND));
        elements.add(new schematic.Component(450.f, -125.f, SchematicElement.GROUND));
        elements.add(new schematic.Component(600.f, -125.f, SchematicElement.GROUND));
        elements.add(new schematic.Polyline(new float[]{50.f, 50.f, 125.f}, new float[]{-25.f, 200.f, 200.f}));
        elements.add(new schematic.Polyline(new float[]{600.f, 600.f}, new float[]{-25.f, 200.f}));
        elements.add(new schematic.Polyline(new float[]{200.f, 250.f, 250.f}, new float[]{200.f, 200.f, 150.f}));
        elements.add(new schematic.Polyline(new float[]{200.f, 250.f, 250.f}, new float[]{150.f, 150.f, 100.f}));
        elements.add(new schematic.Polyline(new float[]{100.f, 100.f, 125.f}, new float[]{100.f, 25.f, 25.f}));
        elements.add(new schematic.Polyline(new float[]{200.f, 200.f, 250.f}, new float[]{-50.f, 25.f, 25.f}));
        elements.add(new schematic.Polyline(new float[]{250.f, 325.f}, new float[]{200.f, 200.f}));
        elements.add(new schematic.Polyline(new float[]{400.f, 450.f, 450.f}, new float[]{200.f, 200.f, 150.f}));
        elements.add(new schematic.Polyline(new float[]{400.f, 450.f, 450.f}, new float[]{150.f, 150.f, 100.f}));
        elements.add(new schematic.Polyline(new float[]{300.f, 300.f, 325.f}, new float[]{100.f, 25.f, 25.f}));
        elements.add(new schematic.Polyline(new float[]{400.f, 400.f, 450.f}, new float[]{-50.f, 25.f, 25.f}));
        elements.add(new schematic.Polyline(new float[]{450.f, 525.f}, new float[]{200.f, 200.f}));
        elements.add(new schematic.Junction(50.f, 150.f));
        elements.add(new schematic.Junction(200.f, 25.f));
        elements.add(new schematic.Junction(250.f, 150.f));
        elements.add(new schematic.Junction(250.f, 200.f));
        elements.add(new schematic.Junction(400.f, 25.f));
        elements.add(new schematic.Junction(450.f, 150.f));
        elements.add(new schematic.Junction(450.f, 200.f));
        elements.add(new schematic.Junction(600.f, 150.f));
        return elements;
    }

    /**
     * Draws the series form between a top rail at positive y and a mirrored bottom rail at
     * negative y. The series tanks go in the rails first, then the four-part branches between
     * them, then the source and load ends. Each part label is its 1-based array index, so findNode
     * resolves every drawn name.
     */
    private ArrayList buildSeriesBalancedElements() {
        ArrayList elements = new ArrayList<>();
        elements.add(new schematic.TextLabel("I", 0.f, -200.f));
        elements.add(new schematic.Polyline(new float[]{0.f, 50.f, 50.f}, new float[]{150.f, 150.f, 200.f}));
        elements.add(new schematic.Polyline(new float[]{0.f, 50.f, 50.f}, new float[]{-150.f, -150.f, -200.f}));
        // Label of the first series tank, 2·halfOrder()+1, which is the first index past the
        // branch slots. Order 5 gives 5; order 6 gives 7.
        int order = halfOrder() + 1 + halfOrder();
        // Exclusive end label, giving one tank per (order+1)/2. Order 5 draws labels 5 to 7 and
        // order 6 draws 7 to 9, which fills the array length halfOrder()+order (7 and 9).
        int openPairs = order + (((this.order + 1) >>> 1));
        // x1 steps by 200, like the branch position x, but starts 125 to the left of it. The tanks
        // therefore fall at 75, 275 and 475, and the branches at x2 = 250 and 450 sit between
        // them.
        float x1 = 75.f;
        for (int i = order; i < openPairs; ++i) {
            // Both rails get parts with the same label. For balanced forms computeTable has
            // already halved each tank's impedance, so one table entry describes both identical
            // parts.
            elements.add(new schematic.Component(x1, 150.f, SchematicElement.INDUCTOR, "L" + i, 0.f, 25.f, 0.f, -25.f));
            elements.add(new schematic.Component(x1 + 75.f, 200.f, SchematicElement.CAPACITOR, "C" + i, -40.f, 10.f, 30.f, 10.f));
            elements.add(new schematic.Component(x1, -150.f, SchematicElement.INDUCTOR, "L" + i, 0.f, 25.f, 0.f, -25.f));
            elements.add(new schematic.Component(x1 + 75.f, -200.f, SchematicElement.CAPACITOR, "C" + i, -40.f, -25.f, 30.f, -25.f));
            x1 += 200.f;
        }
        float x = 200.f;
        // One four-part branch per odd i below order. Order 5 gives i = 1, 3 (labels 1 to 4);
        // order 6 gives i = 1, 3, 5 (labels 1 to 6).
        for (int i = 1; i < this.order; i += 2) {
            float x2 = x + 50.f;
            // Index i is the inductor labelled i+1. When its rounded value is zero or below, only
            // the pair labelled i is drawn, as a plain branch across the rails, in place of the
            // full arrangement.
            if (scaledInductances[i] <= 0.0) {
                // Open section: shunt components and wires only.
                elements.add(new schematic.Component(x2, 100.f, SchematicElement.INDUCTOR_VERTICAL, "L" + i, -50.f, -25.f, -10.f, -50.f, 1));
                elements.add(new schematic.Component(x2, -50.f, SchematicElement.CAPACITOR_VERTICAL, "C" + i, -50.f, 0.f, -10.f, -45.f, 1));
                elements.add(new schematic.Polyline(new float[]{x, x2, x2}, new float[]{-150.f, -150.f, -100.f}));
                elements.add(new schematic.Polyline(new float[]{x, x2, x2}, new float[]{150.f, 150.f, 125.f}));
            } else {
                // Every arrangement places labels i and i+1, so the names findNode and
                // getPrimaryItems resolve match the drawing.
                switch (type3) {
                    case Type1:
                        // Series LC branch.
                        elements.add(new schematic.Component(x - 75.f, 100.f, SchematicElement.INDUCTOR, "L" + i, 0.f, -25.f, 40.f, -25.f));
                        elements.add(new schematic.Component(x - 50.f, 0.f, SchematicElement.CAPACITOR, "C" + i, -40.f, 10.f, 30.f, 10.f));
                        // Shunt parallel combination.
                        elements.add(new schematic.Component(x, -50.f, SchematicElement.CAPACITOR_VERTICAL, "C" + (i + 1), -45.f, 0.f, -10.f, -50.f, 1));
                        elements.add(new schematic.Component(x2, -25.f, SchematicElement.INDUCTOR_VERTICAL, "L" + (i + 1), 20.f, -25.f, 20.f, -50.f));
                        elements.add(new schematic.Polyline(new float[]{x, x, x2}, new float[]{-25.f, 0.f, 0.f}));
                        elements.add(new schematic.Polyline(new float[]{x, x, x2}, new float[]{-100.f, -150.f, -150.f}));
                        elements.add(new schematic.Junction(x, 0.f));
                        elements.add(new schematic.Junction(x, -150.f));
                        elements.add(new schematic.Polyline(new float[]{x, x2, x2}, new float[]{150.f, 150.f, 100.f}));
                        elements.add(new schematic.Polyline(new float[]{x - 100.f, x - 100.f, x - 75.f}, new float[]{100.f, 0.f, 0.f}));
                        break;
                    case Type2:
                        // Shunt parallel combination.
                        elements.add(new schematic.Component(x2, 50.f, SchematicElement.CAPACITOR_VERTICAL, "C" + (i + 1), 10.f, 0.f, -10.f, 0.f, 1));
                        elements.add(new schematic.Component(x2, -25.f, SchematicElement.INDUCTOR_VERTICAL, "L" + (i + 1), 20.f, -50.f, 20.f, -75.f));
                        // Series LC branch.
                        elements.add(new schematic.Component(x - 75.f, 100.f, SchematicElement.INDUCTOR, "L" + i, 0.f, -25.f, 40.f, -25.f));
                        elements.add(new schematic.Component(x - 50.f, 0.f, SchematicElement.CAPACITOR, "C" + i, -40.f, 10.f, -40.f, -45.f));
                        elements.add(new schematic.Polyline(new float[]{x, x2, x2}, new float[]{150.f, 150.f, 75.f}));
                        elements.add(new schematic.Polyline(new float[]{x, x2}, new float[]{-150.f, -150.f}));
                        elements.add(new schematic.Polyline(new float[]{x - 100.f, x - 100.f, x - 75.f}, new float[]{100.f, 0.f, 0.f}));
                        elements.add(new schematic.Polyline(new float[]{x, x2}, new float[]{0.f, 0.f}));
                        elements.add(new schematic.Junction(x2, 0.f));
                        elements.add(new schematic.Junction(x2, 100.f));
                        break;
                    case Type3:
                        // Shunt parallel combination.
                        elements.add(new schematic.Component(x2, -75.f, SchematicElement.CAPACITOR_VERTICAL, "C" + (i + 1), -45.f, 0.f, -10.f, -45.f, 1));
                        elements.add(new schematic.Component(x2, 75.f, SchematicElement.INDUCTOR_VERTICAL, "L" + (i + 1), 20.f, -40.f, -10.f, -40.f, 1));
                        // Series LC branch.
                        elements.add(new schematic.Component(x - 75.f, 100.f, SchematicElement.INDUCTOR, "L" + i, 0.f, -25.f, 40.f, -25.f));
                        elements.add(new schematic.Component(x - 50.f, -50.f, SchematicElement.CAPACITOR, "C" + i, 0.f, 50.f, 0.f, 30.f));
                        elements.add(new schematic.Polyline(new float[]{x, x2, x2}, new float[]{150.f, 150.f, 100.f}));
                        elements.add(new schematic.Polyline(new float[]{x, x2, x2}, new float[]{-150.f, -150.f, -125.f}));
                        elements.add(new schematic.Polyline(new float[]{x - 100.f, x - 100.f, x - 75.f}, new float[]{100.f, -50.f, -50.f}));
                        elements.add(new schematic.Polyline(new float[]{x, x2}, new float[]{-50.f, -50.f}));
                        elements.add(new schematic.Junction(x2, -50.f));
                        elements.add(new schematic.Junction(x2, 100.f));
                        break;
                    // Type4 draws pairs i and i+1 as two columns across the rails, at x and x2,
                    // rather than as one series pair and one parallel pair.
                    case Type4:
                        elements.add(new schematic.Component(x, 100.f, SchematicElement.INDUCTOR_VERTICAL, "L" + i, -50.f, -25.f, -10.f, -50.f, 1));
                        elements.add(new schematic.Component(x, -50.f, SchematicElement.CAPACITOR_VERTICAL, "C" + i, -50.f, 0.f, -10.f, -45.f, 1));
                        elements.add(new schematic.Component(x2, 100.f, SchematicElement.INDUCTOR_VERTICAL, "L" + (i + 1), 20.f, -75.f, 20.f, -100.f));
                        elements.add(new schematic.Component(x2, -50.f, SchematicElement.CAPACITOR_VERTICAL, "C" + (i + 1), 10.f, 0.f, 10.f, -45.f));
                        elements.add(new schematic.Polyline(new float[]{x, x, x2, x2}, new float[]{125.f, 150.f, 150.f, 125.f}));
                        elements.add(new schematic.Polyline(new float[]{x, x, x2, x2}, new float[]{-100.f, -150.f, -150.f, -100.f}));
                        elements.add(new schematic.Junction(x, -150.f));
                        elements.add(new schematic.Junction(x, 150.f));
                        break;
                }
                // Dots at x2 on both outer rails. They are left off after the last branch of an
                // even order (i+1 == order), because no tank follows it. For odd orders i+1 is
                // even and never equals order, so the dots are always drawn.
                if (i + 1 != this.order) {
                    elements.add(new schematic.Junction(x2, 200.f));
                    elements.add(new schematic.Junction(x2, -200.f));
                }
            }
            // Top and bottom wires between sections.
            elements.add(new schematic.Polyline(new float[]{x - 150.f, x - 75.f}, new float[]{200.f, 200.f}));
            elements.add(new schematic.Polyline(new float[]{x - 150.f, x - 75.f}, new float[]{-200.f, -200.f}));
            // Top and bottom right wires.
            elements.add(new schematic.Polyline(new float[]{x, x2, x2}, new float[]{200.f, 200.f, 150.f}));
            elements.add(new schematic.Polyline(new float[]{x, x2, x2}, new float[]{-200.f, -200.f, -150.f}));
            elements.add(new schematic.Junction(x2, 150.f));
            elements.add(new schematic.Junction(x2, -150.f));
            // The next branch goes 200 further right. After the loop x is 200 past the last
            // branch: 600 for order 5 and 800 for order 6. The load wires below are placed
            // relative to it.
            x += 200.f;
        }
        // Source.
        elements.add(new schematic.Junction(50.f, 150.f));
        elements.add(new schematic.Junction(50.f, -150.f));
        // Even orders end with a branch, so a short wire at y = ±150 is enough. Odd orders end
        // with the last series tank, whose rail at ±200 is brought down to ±150 at x.
        if ((this.order & 1) == 0) {
            // Load for even order.
            elements.add(new schematic.Polyline(new float[]{x - 150.f, x - 50.f}, new float[]{150.f, 150.f}));
            elements.add(new schematic.Polyline(new float[]{x - 150.f, x - 50.f}, new float[]{-150.f, -150.f}));
        } else {
            // Load for odd order.
            elements.add(new schematic.Polyline(new float[]{x - 150.f, x - 75.f}, new float[]{200.f, 200.f}));
            elements.add(new schematic.Polyline(new float[]{x - 150.f, x - 75.f}, new float[]{-200.f, -200.f}));
            elements.add(new schematic.Polyline(new float[]{x, x, x + 50.f}, new float[]{200.f, 150.f, 150.f}));
            elements.add(new schematic.Polyline(new float[]{x, x, x + 50.f}, new float[]{-200.f, -150.f, -150.f}));
            elements.add(new schematic.Junction(x, 150.f));
            elements.add(new schematic.Junction(x, -150.f));
        }
        return elements;
    }

    /**
     * Single-ended version of the series form. It uses one rail at positive y, with grounds in
     * place of the bottom rail, and the same labelling and loop bounds as the balanced form.
     */
    private ArrayList buildSeriesSingleEndedElements() {
        ArrayList elements = new ArrayList<>();
        elements.add(new schematic.TextLabel("I", 0.f, -75.f));
        elements.add(new schematic.Polyline(new float[]{0.f, 50.f, 50.f}, new float[]{150.f, 150.f, 200.f}));
        float x1 = 75.f;
        // Set to 2·halfOrder(), one less than the first tank label. The pre-increment in the loop
        // makes the first label 2·halfOrder()+1, so order 5 draws 5, 6, 7 and order 6 draws 7, 8,
        // 9.
        int order = halfOrder();
        order <<= 1;
        // i only counts the tanks, (order+1)/2 of them, while x1 advances 200 on each pass.
        for (int i = 1; i <= this.order; i += 2, x1 += 200.f) {
            elements.add(new schematic.Component(x1, 150.f, SchematicElement.INDUCTOR, "L" + (++order), 0.f, 25.f, 0.f, -25.f));
            elements.add(new schematic.Component(x1 + 75.f, 200.f, SchematicElement.CAPACITOR, "C" + order, -40.f, 10.f, 30.f, 10.f));
        }
        float x = 200.f;
        for (int i = 1; i < this.order; i += 2) {
            float x2 = x + 50.f;
            // As in the balanced form: when the rounded inductor labelled i+1 is zero or below,
            // only the pair labelled i is drawn, grounded at x2.
            if (scaledInductances[i] <= 0.0) {
                // Open section, just add a shunt LC and wires.
                elements.add(new schematic.Component(x2, 75.f, SchematicElement.INDUCTOR_VERTICAL, "L" + i, -50.f, -25.f, -10.f, -50.f, 1));
                elements.add(new schematic.Component(x2, -75.f, SchematicElement.CAPACITOR_VERTICAL, "C" + i, -50.f, 0.f, -10.f, -45.f, 1));
                elements.add(new schematic.Component(x2, -125.f, SchematicElement.GROUND));
                elements.add(new schematic.Polyline(new float[]{x, x2, x2}, new float[]{150.f, 150.f, 100.f}));
            } else {
                // The first three cases differ in where the series pair i and the parallel pair
                // i+1 sit and where they are grounded. Type4 draws both pairs as grounded shunt
                // columns.
                switch (type3) {
                    case Type1:
                        // Series LC branch.
                        elements.add(new schematic.Component(x - 75.f, 100.f, SchematicElement.INDUCTOR, "L" + i, 0.f, -25.f, 40.f, -25.f));
                        elements.add(new schematic.Component(x - 50.f, 25.f, SchematicElement.CAPACITOR, "C" + i, -40.f, 10.f, 30.f, 10.f));
                        elements.add(new schematic.Component(x2, -125.f, SchematicElement.GROUND));
                        // Parallel combination.
                        elements.add(new schematic.Component(x, -75.f, SchematicElement.CAPACITOR_VERTICAL, "C" + (i + 1), -45.f, 0.f, -10.f, -45.f, 1));
                        elements.add(new schematic.Component(x2, 0.f, SchematicElement.INDUCTOR_VERTICAL, "L" + (i + 1), 20.f, -25.f, 20.f, -50.f));
                        elements.add(new schematic.Component(x, -125.f, SchematicElement.GROUND));
                        elements.add(new schematic.Polyline(new float[]{x, x, x2}, new float[]{-50.f, 25.f, 25.f}));
                        elements.add(new schematic.Polyline(new float[]{x, x2, x2}, new float[]{150.f, 150.f, 100.f}));
                        elements.add(new schematic.Polyline(new float[]{x - 100.f, x - 100.f, x - 75.f}, new float[]{100.f, 25.f, 25.f}));
                        elements.add(new schematic.Junction(x, 25.f));
                        break;
                    case Type2:
                        // Parallel combination.
                        elements.add(new schematic.Component(x2, 75.f, SchematicElement.CAPACITOR_VERTICAL, "C" + (i + 1), 10.f, 0.f, 10.f, -45.f));
                        elements.add(new schematic.Component(x2, 0.f, SchematicElement.INDUCTOR_VERTICAL, "L" + (i + 1), 20.f, -50.f, 20.f, -75.f));
                        elements.add(new schematic.Component(x2, -125.f, SchematicElement.GROUND));
                        // Series LC branch.
                        elements.add(new schematic.Component(x - 75.f, 100.f, SchematicElement.INDUCTOR, "L" + i, 0.f, -25.f, 40.f, -25.f));
                        elements.add(new schematic.Component(x - 50.f, 25.f, SchematicElement.CAPACITOR, "C" + i, -40.f, 10.f, -40.f, -45.f));
                        elements.add(new schematic.Polyline(new float[]{x, x2, x2}, new float[]{150.f, 150.f, 100.f}));
                        elements.add(new schematic.Polyline(new float[]{x - 100.f, x - 100.f, x - 75.f}, new float[]{100.f, 25.f, 25.f}));
                        elements.add(new schematic.Polyline(new float[]{x, x2}, new float[]{25.f, 25.f}));
                        elements.add(new schematic.Junction(x2, 25.f));
                        elements.add(new schematic.Junction(x2, 100.f));
                        break;
                    case Type3:
                        // Parallel combination.
                        elements.add(new schematic.Component(x2, -75.f, SchematicElement.CAPACITOR_VERTICAL, "C" + (i + 1), -45.f, 0.f, -10.f, -45.f, 1));
                        elements.add(new schematic.Component(x2, 75.f, SchematicElement.INDUCTOR_VERTICAL, "L" + (i + 1), 20.f, -50.f, 20.f, -75.f));
                        // Series LC branch.
                        elements.add(new schematic.Component(x - 75.f, 100.f, SchematicElement.INDUCTOR, "L" + i, 0.f, -25.f, 40.f, -25.f));
                        elements.add(new schematic.Component(x - 50.f, -50.f, SchematicElement.CAPACITOR, "C" + i, 0.f, 50.f, 0.f, 30.f));
                        elements.add(new schematic.Component(x2, -125.f, SchematicElement.GROUND));
                        elements.add(new schematic.Polyline(new float[]{x, x2, x2}, new float[]{150.f, 150.f, 100.f}));
                        elements.add(new schematic.Polyline(new float[]{x - 100.f, x - 100.f, x - 75.f}, new float[]{100.f, -50.f, -50.f}));
                        elements.add(new schematic.Polyline(new float[]{x, x2}, new float[]{-50.f, -50.f}));
                        elements.add(new schematic.Junction(x2, -50.f));
                        elements.add(new schematic.Junction(x2, 100.f));
                        break;
                    case Type4:
                        // Two shunt parallel LC combinations.
                        elements.add(new schematic.Component(x, 75.f, SchematicElement.INDUCTOR_VERTICAL, "L" + i, -50.f, -50.f, -10.f, -75.f, 1));
                        elements.add(new schematic.Component(x, -75.f, SchematicElement.CAPACITOR_VERTICAL, "C" + i, -50.f, 0.f, -10.f, -45.f, 1));
                        elements.add(new schematic.Component(x2, 75.f, SchematicElement.INDUCTOR_VERTICAL, "L" + (i + 1), 20.f, -50.f, 20.f, -75.f));
                        elements.add(new schematic.Component(x2, -75.f, SchematicElement.CAPACITOR_VERTICAL, "C" + (i + 1), 10.f, 0.f, 10.f, -45.f));
                        elements.add(new schematic.Component(x, -125.f, SchematicElement.GROUND));
                        elements.add(new schematic.Component(x2, -125.f, SchematicElement.GROUND));
                        elements.add(new schematic.Polyline(new float[]{x, x, x2, x2}, new float[]{100.f, 150.f, 150.f, 100.f}));
                        elements.add(new schematic.Junction(x, 150.f));
                        break;
                }
                // The rail dot at x2 is left off after the final branch of an even order, for the
                // same reason as in the balanced form.
                if (i + 1 != this.order) {
                    elements.add(new schematic.Junction(x2, 200.f));
                }
            }
            // Drawn for every branch: the rail link down to x2 and the rail wire to its left.
            elements.add(new schematic.Polyline(new float[]{x, x2, x2}, new float[]{200.f, 200.f, 150.f}));
            elements.add(new schematic.Polyline(new float[]{x - 150.f, x - 75.f}, new float[]{200.f, 200.f}));
            elements.add(new schematic.Junction(x2, 150.f));
            x += 200.f;
        }
        elements.add(new schematic.Junction(50.f, 150.f));
        // Same even/odd ending as the balanced form, on the single rail only.
        if ((this.order & 1) == 0) {
            elements.add(new schematic.Polyline(new float[]{x - 150.f, x - 50.f}, new float[]{150.f, 150.f}));
        } else {
            elements.add(new schematic.Polyline(new float[]{x - 150.f, x - 75.f}, new float[]{200.f, 200.f}));
            elements.add(new schematic.Polyline(new float[]{x, x, x + 50.f}, new float[]{200.f, 150.f, 150.f}));
            elements.add(new schematic.Junction(x, 150.f));
        }
        return elements;
    }

    /**
     * Shunt form with two rails. Each pass draws a resonator across the rails at x, then series
     * arms labelled i and i+1 in both rails, leading to the next resonator 275 further right. An
     * odd order adds one final resonator after the loop.
     */
    private ArrayList buildShuntBalancedElements() {
        ArrayList elements = new ArrayList<>();
        elements.add(new schematic.TextLabel("I", 0.f, -200.f));
        elements.add(new schematic.Polyline(new float[]{0.f, 100.f}, new float[]{150.f, 150.f}));
        elements.add(new schematic.Polyline(new float[]{0.f, 100.f}, new float[]{-150.f, -150.f}));
        // Label of the first shunt resonator, 2·halfOrder()+1, incremented once per pass. Order 5
        // labels the resonators 5, 6, 7, with the last drawn after the loop; order 6 labels them
        // 7, 8, 9.
        int order = halfOrder() + 1 + halfOrder();
        // Number of series-arm slots, 2·halfOrder(). Order 5 gives 4, so the loop runs for i = 1,
        // 3; order 6 gives 6, so i = 1, 3, 5.
        int closedPairs = halfOrder() + halfOrder();
        float x = 100.f;
        for (int i = 1; i < closedPairs; i += 2) {
            elements.add(new schematic.Component(x, 100.f, SchematicElement.INDUCTOR_VERTICAL, "L" + order, 20.f, -50.f, 20.f, -75.f));
            elements.add(new schematic.Component(x, -50.f, SchematicElement.CAPACITOR_VERTICAL, "C" + order, 10.f, 0.f, 10.f, -45.f));
            // Index i-1 is the capacitor labelled i. When its rounded value is zero or below, the
            // arm pair labelled i is left out and only the pair labelled i+1 is drawn.
            if (scaledCapacitances[i - 1] <= 0.0) {
                // Open series section, just add series LC components and wires.
                elements.add(new schematic.Component(x + 25.f, 200.f, SchematicElement.INDUCTOR, "L" + (i + 1), 0.f, 25.f, 40.f, 20.f));
                elements.add(new schematic.Component(x + 175.f, 250.f, SchematicElement.CAPACITOR, "C" + (i + 1), -40.f, 10.f, 30.f, 10.f));
                elements.add(new schematic.Component(x + 25.f, -200.f, SchematicElement.INDUCTOR, "L" + (i + 1), 0.f, -25.f, 40.f, -25.f));
                elements.add(new schematic.Component(x + 175.f, -250.f, SchematicElement.CAPACITOR, "C" + (i + 1), -40.f, -25.f, 30.f, -25.f));
                elements.add(new schematic.Polyline(new float[]{x, x, x + 150.f}, new float[]{125.f, 250.f, 250.f}));
                elements.add(new schematic.Polyline(new float[]{x + 150.f, x + 225.f}, new float[]{200.f, 200.f}));
                elements.add(new schematic.Polyline(new float[]{x + 225.f, x + 225.f, x + 275.f}, new float[]{250.f, 150.f, 150.f}));
                elements.add(new schematic.Polyline(new float[]{x, x, x + 150.f}, new float[]{-100.f, -250.f, -250.f}));
                elements.add(new schematic.Polyline(new float[]{x + 150.f, x + 225.f}, new float[]{-200.f, -200.f}));
                elements.add(new schematic.Polyline(new float[]{x + 225.f, x + 225.f, x + 275.f}, new float[]{-250.f, -150.f, -150.f}));
                elements.add(new schematic.Junction(x, 200.f));
                elements.add(new schematic.Junction(x + 225.f, 200.f));
                elements.add(new schematic.Junction(x, -200.f));
                elements.add(new schematic.Junction(x + 225.f, -200.f));
            } else {
                // Series LC components and wires.
                elements.add(new schematic.Component(x + 25.f, 150.f, SchematicElement.INDUCTOR, "L" + i, 0.f, 25.f, 0.f, -25.f));
                elements.add(new schematic.Component(x + 175.f, 150.f, SchematicElement.CAPACITOR, "C" + i, -45.f, -25.f, 40.f, -50.f, 1));
                // Both rails share labels because, for shunt forms, computeTable halves the
                // impedance of the arm slots (indices below 2·halfOrder()) when balanced.
                elements.add(new schematic.Component(x + 25.f, -150.f, SchematicElement.INDUCTOR, "L" + i, 0.f, -25.f, 0.f, 25.f));
                elements.add(new schematic.Component(x + 175.f, -150.f, SchematicElement.CAPACITOR, "C" + i, -45.f, 10.f, 40.f, 35.f, 1));
                elements.add(new schematic.Junction(x + 225.f, 150.f));
                elements.add(new schematic.Junction(x + 225.f, -150.f));
                // The cases place the second arm pair, i+1, in four layouts around the first. Each
                // ends at x+225 and joins the rails at x+275, where the next resonator stands.
                switch (type3) {
                    case Type1:
                        // Second series LC.
                        elements.add(new schematic.Component(x + 25.f, 200.f, SchematicElement.INDUCTOR, "L" + (i + 1), 0.f, 25.f, 40.f, 25.f));
                        elements.add(new schematic.Component(x + 175.f, 250.f, SchematicElement.CAPACITOR, "C" + (i + 1), -40.f, 10.f, 30.f, 10.f));
                        elements.add(new schematic.Component(x + 25.f, -200.f, SchematicElement.INDUCTOR, "L" + (i + 1), 0.f, -25.f, 40.f, -25.f));
                        elements.add(new schematic.Component(x + 175.f, -250.f, SchematicElement.CAPACITOR, "C" + (i + 1), -40.f, -25.f, 30.f, -25.f));
                        elements.add(new schematic.Polyline(new float[]{x, x, x + 150.f}, new float[]{125.f, 250.f, 250.f}));
                        elements.add(new schematic.Polyline(new float[]{x + 150.f, x + 225.f}, new float[]{200.f, 200.f}));
                        elements.add(new schematic.Polyline(new float[]{x + 225.f, x + 225.f, x + 275.f}, new float[]{250.f, 150.f, 150.f}));
                        elements.add(new schematic.Polyline(new float[]{x, x, x + 150.f}, new float[]{-100.f, -250.f, -250.f}));
                        elements.add(new schematic.Polyline(new float[]{x + 150.f, x + 225.f}, new float[]{-200.f, -200.f}));
                        elements.add(new schematic.Polyline(new float[]{x + 225.f, x + 225.f, x + 275.f}, new float[]{-250.f, -150.f, -150.f}));
                        elements.add(new schematic.Junction(x, 200.f));
                        elements.add(new schematic.Junction(x + 225.f, 200.f));
                        elements.add(new schematic.Junction(x, -200.f));
                        elements.add(new schematic.Junction(x + 225.f, -200.f));
                        break;
                    case Type2:
                        // Second series LC, inductor on the right.
                        elements.add(new schematic.Component(x + 100.f, 200.f, SchematicElement.INDUCTOR, "L" + (i + 1), 0.f, 25.f, 40.f, 25.f));
                        elements.add(new schematic.Component(x + 25.f, 250.f, SchematicElement.CAPACITOR, "C" + (i + 1), -40.f, 10.f, 30.f, 10.f));
                        elements.add(new schematic.Component(x + 100.f, -200.f, SchematicElement.INDUCTOR, "L" + (i + 1), 0.f, -25.f, 40.f, -25.f));
                        elements.add(new schematic.Component(x + 25.f, -250.f, SchematicElement.CAPACITOR, "C" + (i + 1), -40.f, -25.f, 30.f, -25.f));
                        elements.add(new schematic.Polyline(new float[]{x, x}, new float[]{125.f, 250.f}));
                        elements.add(new schematic.Polyline(new float[]{x + 75.f, x + 75.f, x + 150.f, x + 150.f}, new float[]{200.f, 175.f, 175.f, 150.f}));
                        elements.add(new schematic.Polyline(new float[]{x + 75.f, x + 225.f, x + 225.f, x + 275.f}, new float[]{250.f, 250.f, 150.f, 150.f}));
                        elements.add(new schematic.Polyline(new float[]{x, x}, new float[]{-100.f, -250.f}));
                        elements.add(new schematic.Polyline(new float[]{x + 75.f, x + 75.f, x + 150.f, x + 150.f}, new float[]{-200.f, -175.f, -175.f, -150.f}));
                        elements.add(new schematic.Polyline(new float[]{x + 75.f, x + 225.f, x + 225.f, x + 275.f}, new float[]{-250.f, -250.f, -150.f, -150.f}));
                        elements.add(new schematic.Junction(x + 150.f, 150.f));
                        elements.add(new schematic.Junction(x + 225.f, 200.f));
                        elements.add(new schematic.Junction(x + 150.f, -150.f));
                        elements.add(new schematic.Junction(x + 225.f, -200.f));
                        break;
                    case Type3:
                        // Second series LC, capacitor on the right.
                        elements.add(new schematic.Component(x + 25.f, 250.f, SchematicElement.INDUCTOR, "L" + (i + 1), 0.f, 25.f, 40.f, 25.f));
                        elements.add(new schematic.Component(x + 100.f, 200.f, SchematicElement.CAPACITOR, "C" + (i + 1), -40.f, 10.f, 30.f, 10.f));
                        elements.add(new schematic.Component(x + 25.f, -250.f, SchematicElement.INDUCTOR, "L" + (i + 1), 0.f, -25.f, 40.f, -25.f));
                        elements.add(new schematic.Component(x + 100.f, -200.f, SchematicElement.CAPACITOR, "C" + (i + 1), -40.f, -25.f, 30.f, -25.f));
                        elements.add(new schematic.Polyline(new float[]{x, x}, new float[]{125.f, 250.f}));
                        elements.add(new schematic.Polyline(new float[]{x, x + 75.f}, new float[]{200.f, 200.f}));
                        elements.add(new schematic.Polyline(new float[]{x + 150.f, x + 150.f}, new float[]{150.f, 200.f}));
                        elements.add(new schematic.Polyline(new float[]{x + 150.f, x + 225.f, x + 225.f, x + 275.f}, new float[]{250.f, 250.f, 150.f, 150.f}));
                        elements.add(new schematic.Polyline(new float[]{x, x}, new float[]{-100.f, -250.f}));
                        elements.add(new schematic.Polyline(new float[]{x, x + 75.f}, new float[]{-200.f, -200.f}));
                        elements.add(new schematic.Polyline(new float[]{x + 150.f, x + 150.f}, new float[]{-150.f, -200.f}));
                        elements.add(new schematic.Polyline(new float[]{x + 150.f, x + 225.f, x + 225.f, x + 275.f}, new float[]{-250.f, -250.f, -150.f, -150.f}));
                        elements.add(new schematic.Junction(x + 150.f, 150.f));
                        elements.add(new schematic.Junction(x, 200.f));
                        elements.add(new schematic.Junction(x + 150.f, -150.f));
                        elements.add(new schematic.Junction(x, -200.f));
                        break;
                    case Type4:
                        // Second series LC on a single row.
                        elements.add(new schematic.Component(x + 100.f, 225.f, SchematicElement.INDUCTOR, "L" + (i + 1), 0.f, -25.f, 40.f, -25.f));
                        elements.add(new schematic.Component(x + 25.f, 225.f, SchematicElement.CAPACITOR, "C" + (i + 1), -40.f, 25.f, 30.f, 25.f));
                        elements.add(new schematic.Component(x + 100.f, -225.f, SchematicElement.INDUCTOR, "L" + (i + 1), 0.f, 25.f, 40.f, 25.f));
                        elements.add(new schematic.Component(x + 25.f, -225.f, SchematicElement.CAPACITOR, "C" + (i + 1), -40.f, -25.f, 30.f, -25.f));
                        elements.add(new schematic.Polyline(new float[]{x, x}, new float[]{125.f, 225.f}));
                        elements.add(new schematic.Polyline(new float[]{x + 75.f, x + 75.f, x + 150.f, x + 150.f}, new float[]{225.f, 175.f, 175.f, 150.f}));
                        elements.add(new schematic.Polyline(new float[]{x + 225.f, x + 225.f, x + 275.f}, new float[]{225.f, 150.f, 150.f}));
                        elements.add(new schematic.Polyline(new float[]{x, x}, new float[]{-100.f, -225.f}));
                        elements.add(new schematic.Polyline(new float[]{x + 75.f, x + 75.f, x + 150.f, x + 150.f}, new float[]{-225.f, -175.f, -175.f, -150.f}));
                        elements.add(new schematic.Polyline(new float[]{x + 225.f, x + 225.f, x + 275.f}, new float[]{-225.f, -150.f, -150.f}));
                        elements.add(new schematic.Junction(x + 75.f, 225.f));
                        elements.add(new schematic.Junction(x + 75.f, -225.f));
                        elements.add(new schematic.Junction(x + 150.f, 150.f));
                        elements.add(new schematic.Junction(x + 150.f, -150.f));
                        break;
                }
            }
            // Rail dots where this pass's resonator meets both rails; they are drawn on every
            // pass.
            elements.add(new schematic.Junction(x, 150.f));
            elements.add(new schematic.Junction(x, -150.f));
            // Advances 275 per pass, matching the arm wires that end at x+275.
            x += 225.f + 50.f;
            ++order;
        }
        // Even orders end after a series arm and need only the load wires. Odd orders need the
        // last resonator, labelled with the final value of the counter order.
        if ((this.order & 1) == 0) {
            // Closing wires for even order.
            elements.add(new schematic.Polyline(new float[]{x, x + 50.f}, new float[]{150.f, 150.f}));
            elements.add(new schematic.Polyline(new float[]{x, x + 50.f}, new float[]{-150.f, -150.f}));
        } else {
            // Shunt LC for odd order.
            elements.add(new schematic.Component(x, 100.f, SchematicElement.INDUCTOR_VERTICAL, "L" + order, 20.f, -50.f, 20.f, -75.f));
            elements.add(new schematic.Component(x, -50.f, SchematicElement.CAPACITOR_VERTICAL, "C" + order, 10.f, 0.f, 10.f, -45.f));
            // Top and bottom wires for load.
            elements.add(new schematic.Polyline(new float[]{x, x}, new float[]{125.f, 150.f}));
            elements.add(new schematic.Polyline(new float[]{x, x}, new float[]{-150.f, -100.f}));
            elements.add(new schematic.Polyline(new float[]{x, x + 100.f}, new float[]{150.f, 150.f}));
            elements.add(new schematic.Polyline(new float[]{x, x + 100.f}, new float[]{-150.f, -150.f}));
            elements.add(new schematic.Junction(x, 150.f));
            elements.add(new schematic.Junction(x, -150.f));
        }
        return elements;
    }

    /**
     * Single-ended version of the shunt form: grounded resonators on one rail at y = 150, with the
     * same labels and loop bounds as the balanced form.
     */
    private ArrayList buildShuntSingleEndedElements() {
        ArrayList elements = new ArrayList<>();
        elements.add(new schematic.TextLabel("I", 0.f, -75.f));
        elements.add(new schematic.Polyline(new float[]{0.f, 100.f}, new float[]{150.f, 150.f}));
        int order = halfOrder() + 1 + halfOrder();
        int closedPairs = halfOrder() + halfOrder();
        float x = 100.f;
        for (int i = 1; i < closedPairs; i += 2) {
            // The grounded resonator comes first, labelled from the running counter order; the
            // arms to its right follow.
            elements.add(new schematic.Component(x, 125.f, SchematicElement.INDUCTOR_VERTICAL, "L" + order, 20.f, -50.f, 20.f, -75.f));
            elements.add(new schematic.Component(x, -25.f, SchematicElement.CAPACITOR_VERTICAL, "C" + order, 10.f, 0.f, 10.f, -45.f));
            elements.add(new schematic.Component(x, -75.f, SchematicElement.GROUND));
            // Same test as the balanced form: when the rounded capacitor labelled i is zero or
            // below, the arm pair i is skipped and only the pair i+1 is drawn.
            if (scaledCapacitances[i - 1] <= 0.0) {
                // Open series section, only the second series LC with its wires.
                elements.add(new schematic.Component(x + 25.f, 200.f, SchematicElement.INDUCTOR, "L" + (i + 1), 0.f, 25.f, 40.f, 20.f));
                elements.add(new schematic.Component(x + 175.f, 250.f, SchematicElement.CAPACITOR, "C" + (i + 1), -40.f, 10.f, 30.f, 10.f));
                elements.add(new schematic.Polyline(new float[]{x, x, x + 150.f}, new float[]{150.f, 250.f, 250.f}));
                elements.add(new schematic.Polyline(new float[]{x + 150.f, x + 225.f}, new float[]{200.f, 200.f}));
                elements.add(new schematic.Polyline(new float[]{x + 225.f, x + 225.f}, new float[]{150.f, 250.f}));
                elements.add(new schematic.Junction(x, 200.f));
                elements.add(new schematic.Junction(x + 225.f, 200.f));
            } else {
                elements.add(new schematic.Component(x + 25.f, 150.f, SchematicElement.INDUCTOR, "L" + i, 0.f, 25.f, 0.f, -25.f));
                elements.add(new schematic.Component(x + 175.f, 150.f, SchematicElement.CAPACITOR, "C" + i, -40.f, -25.f, 40.f, -50.f, 1));
                switch (type3) {
                    case Type1:
                        elements.add(new schematic.Component(x + 25.f, 200.f, SchematicElement.INDUCTOR, "L" + (i + 1), 0.f, 25.f, 40.f, 25.f));
                        elements.add(new schematic.Component(x + 175.f, 250.f, SchematicElement.CAPACITOR, "C" + (i + 1), -40.f, 10.f, 30.f, 10.f));
                        elements.add(new schematic.Polyline(new float[]{x, x, x + 150.f}, new float[]{150.f, 250.f, 250.f}));
                        elements.add(new schematic.Polyline(new float[]{x + 150.f, x + 225.f}, new float[]{200.f, 200.f}));
                        elements.add(new schematic.Polyline(new float[]{x + 225.f, x + 225.f}, new float[]{150.f, 250.f}));
                        elements.add(new schematic.Junction(x, 200.f));
                        elements.add(new schematic.Junction(x + 225.f, 150.f));
                        elements.add(new schematic.Junction(x + 225.f, 200.f));
                        break;
                    case Type2:
                        elements.add(new schematic.Component(x + 100.f, 200.f, SchematicElement.INDUCTOR, "L" + (i + 1), 0.f, 25.f, 40.f, 25.f));
                        elements.add(new schematic.Component(x + 25.f, 250.f, SchematicElement.CAPACITOR, "C" + (i + 1), -40.f, 10.f, 30.f, 10.f));
                        elements.add(new schematic.Polyline(new float[]{x, x}, new float[]{150.f, 250.f}));
                        elements.add(new schematic.Polyline(new float[]{x + 75.f, x + 75.f, x + 150.f, x + 150.f}, new float[]{200.f, 175.f, 175.f, 150.f}));
                        elements.add(new schematic.Polyline(new float[]{x + 75.f, x + 225.f, x + 225.f}, new float[]{250.f, 250.f, 150.f}));
                        elements.add(new schematic.Junction(x + 150.f, 150.f));
                        elements.add(new schematic.Junction(x + 225.f, 150.f));
                        elements.add(new schematic.Junction(x + 225.f, 200.f));
                        break;
                    case Type3:
                        elements.add(new schematic.Component(x + 25.f, 250.f, SchematicElement.INDUCTOR, "L" + (i + 1), 0.f, 25.f, 40.f, 25.f));
                        elements.add(new schematic.Component(x + 100.f, 200.f, SchematicElement.CAPACITOR, "C" + (i + 1), -40.f, 10.f, 30.f, 10.f));
                        elements.add(new schematic.Polyline(new float[]{x, x}, new float[]{150.f, 250.f}));
                        elements.add(new schematic.Polyline(new float[]{x, x + 75.f}, new float[]{200.f, 200.f}));
                        elements.add(new schematic.Polyline(new float[]{x + 150.f, x + 150.f}, new float[]{150.f, 200.f}));
                        elements.add(new schematic.Polyline(new float[]{x + 150.f, x + 225.f, x + 225.f}, new float[]{250.f, 250.f, 150.f}));
                        elements.add(new schematic.Junction(x, 200.f));
                        elements.add(new schematic.Junction(x + 150.f, 150.f));
                        elements.add(new schematic.Junction(x + 225.f, 150.f));
                        break;
                    case Type4:
                        elements.add(new schematic.Component(x + 100.f, 225.f, SchematicElement.INDUCTOR, "L" + (i + 1), 0.f, -25.f, 40.f, -25.f));
                        elements.add(new schematic.Component(x + 25.f, 225.f, SchematicElement.CAPACITOR, "C" + (i + 1), -40.f, 25.f, 30.f, 25.f));
                        elements.add(new schematic.Polyline(new float[]{x, x}, new float[]{150.f, 225.f}));
                        elements.add(new schematic.Polyline(new float[]{x + 75.f, x + 75.f, x + 150.f, x + 150.f}, new float[]{225.f, 175.f, 175.f, 150.f}));
                        elements.add(new schematic.Polyline(new float[]{x + 225.f, x + 225.f}, new float[]{150.f, 225.f}));
                        elements.add(new schematic.Junction(x + 75.f, 225.f));
                        elements.add(new schematic.Junction(x + 150.f, 150.f));
                        elements.add(new schematic.Junction(x + 225.f, 150.f));
                        break;
                }
            }
            // Each pass wires the rail on to the next resonator position at x+275 and steps x by
            // the same amount, so the parts line up.
            elements.add(new schematic.Polyline(new float[]{x + 225.f, x + 275.f}, new float[]{150.f, 150.f}));
            elements.add(new schematic.Junction(x, 150.f));
            ++order;
            x += 50.f + 225.f;
        }
        // The test is written the other way round from the other builders, but the result is the
        // same: odd orders get a final grounded resonator, even orders a short wire.
        if ((this.order & 1) != 0) {
            // Final shunt LC for odd order, with the wire to the load.
            elements.add(new schematic.Component(x, 125.f, SchematicElement.INDUCTOR_VERTICAL, "L" + order, 20.f, -50.f, 20.f, -75.f));
            elements.add(new schematic.Component(x, -25.f, SchematicElement.CAPACITOR_VERTICAL, "C" + order, 10.f, 0.f, 10.f, -45.f));
            elements.add(new schematic.Component(x, -75.f, SchematicElement.GROUND));
            elements.add(new schematic.Polyline(new float[]{x, x + 100.f}, new float[]{150.f, 150.f}));
            elements.add(new schematic.Junction(x, 150.f));
        } else {
            // Just add a small wire at right.
            elements.add(new schematic.Polyline(new float[]{x, x + 50.f}, new float[]{150.f, 150.f}));
        }
        return elements;
    }

    /**
     * Floor of order/2 via an unsigned shift: 3→1, 5→2, 6→3, 11→5. The first 2·halfOrder() array
     * indices are the four-part branch slots.
     */
    private int halfOrder() {
        return order >>> 1;
    }

    /**
     * Only the raw values are checked, not the scaled ones. Zero counts as acceptable, an undefined
     * (NaN) value does not, and empty arrays give true.
     */
    private boolean allValuesNonNegative() {
        // Before calculate the arrays are null, and this loop throws a NullPointerException.
        for (double c : capacitances) {
            if (!(c >= 0.0)) {
                return false;
            }
        }
        for (double l : inductances) {
            if (!(l >= 0.0)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps a part label to its value pair: C or L followed by a 1-based number n gives index n−1
     * of the raw and rounded arrays, so "L3" gives inductances[2]. A bare letter, a non-numeric
     * suffix, a number beyond the array length or any other prefix returns null. allowShort is not
     * used.
     */
    @Override
    public final ComponentValue findNode(String name, boolean allowShort) {
        if (name.startsWith("C")) {
            try {
                int n = Integer.parseInt(name.substring(1)) - 1;
                if (n < capacitances.length) {
                    return new ComponentValue(this, name, 4, capacitances[n], scaledCapacitances[n]);
                }
            } catch (NumberFormatException ex) {
            }
            // A failed capacitor lookup returns null here rather than falling through to the
            // inductor branch.
            return null;
        } else if (name.startsWith("L")) {
            try {
                int n = Integer.parseInt(name.substring(1)) - 1;
                if (n < inductances.length) {
                    return new ComponentValue(this, name, 7, inductances[n], scaledInductances[n]);
                }
            } catch (NumberFormatException ex) {
            }
        }
        return null;
    }

    @Override
    public final ArrayList getPrimaryItems(boolean allValues) {
        ArrayList<ComponentValue> items = new ArrayList<>();
        if (allValuesNonNegative()) {
            for (int i = 0; i < capacitances.length; ++i) {
                items.add(new ComponentValue(this, "C" + Integer.toString(i + 1), 4, capacitances[i], scaledCapacitances[i]));
            }
            for (int i = 0; i < inductances.length; ++i) {
                items.add(new ComponentValue(this, "L" + Integer.toString(i + 1), 7, inductances[i], scaledInductances[i]));
            }
        } else {
            items.add(new ComponentValue(this, "I", -49, TheApp.getStringById(R.string.SchNoSolution)));
        }
        return items;
    }

    /**
     * Returns the same fixed nested array on every call, independent of the inputs and the
     * computed values.
     */
    @Override
    public final float[][] getCurve() {
        return new float[][]{
                {1}, {1}, {1}, {1}, {1, 1}, {1}, {1}
        };
    }

    /**
     * Odd orders get one row with the critical Q from computeTable; even orders get an empty list.
     * unscaled is not used.
     */
    @Override
    public final ArrayList getSecondaryItems(boolean unscaled) {
        ArrayList<InfoRow> items = new ArrayList<>();
        if ((order & 1) != 0) {
            items.add(new InfoRow(TheApp.getStringById(R.string.FltCriticalQ), UnitFormatter.formatNumber(qFactor)));
        }
        return items;
    }

    /**
     * The builders read the rounded arrays, so calculate must have run. Between calculate and
     * computeTable those arrays are all zero, and every branch is drawn as an open section.
     */
    @Override
    public final ArrayList getDisplayItems(boolean ignored) {
        switch (topology) {
            case SeriesSingleEnded:
                return buildSeriesSingleEndedElements();
            case SeriesBalanced:
                return buildSeriesBalancedElements();
            case ShuntSingleEnded:
                return buildShuntSingleEndedElements();
            case ShuntBalanced:
                return buildShuntBalancedElements();
        }
        return buildDefaultElements();
    }

    /**
     * The elliptic lowpass prototype moved to the stop band, with ω normalized to the centre, 1 Ω
     * and b = B/f0: a series g becomes the tank L = g·b beside C = 1/(g·b), a shunt g the resonator
     * L = 1/(g·b) in series with C = g·b. The series forms keep the prototype's series tanks (the
     * labels after 2*halfOrder()) between its shunt branches, each branch four parts in the filter
     * type's form (EllipticBandpassFilter.section); the shunt forms are the dual, shunt resonators
     * between series arms. Balanced forms put half of each series impedance in each rail. At 1 MHz,
     * 2 MHz, 1 dB, 40 dB, order 5 and 50 Ω, series single-ended, type 1, L1..L7 = 4.088, 6.402,
     * 6.150, 19.07, 32.40, 37.44, 24.86 µH, each C resonating with its L at 1 MHz.
     */
    @Override
    public void computeTable(double[] parameters, double[] capacitanceScale, double[] inductanceScale) {
        // Relative stop-band width B/f0 (2 MHz over 1 MHz gives 2), applied to every prototype
        // value before impedance scaling.
        double b = bandstopFrequency / centerFrequency;
        boolean series = topology == Topology.SeriesSingleEnded || topology == Topology.SeriesBalanced;
        // Balanced forms split each rail-borne impedance across two rails, so the scaling loop
        // later halves those inductors and doubles those capacitors.
        double rail = topology == Topology.SeriesBalanced || topology == Topology.ShuntBalanced ? 2. : 1.;
        // First index after the branch slots: 4 for order 5, 6 for order 6.
        int end = halfOrder() + halfOrder();
        // Single resonators: order 5 fills indices 4, 5 and 6 from prototype[0], [3] and [6].
        for (int k = end; k < inductances.length; ++k) {
            // Series forms multiply by b and shunt forms take the reciprocal. A prototype value of
            // 1 with b = 2 gives 2 or 0.5.
            inductances[k] = series ? prototype[3 * (k - end)] * b : 1. / (prototype[3 * (k - end)] * b);
            // L·C = 1 tunes every resonator to the normalized centre ω = 1 before scaling.
            capacitances[k] = 1. / inductances[k];
        }
        // Four-part branches, two slots at a time. Order 5 calls section for k = 0 with
        // prototype[2] and [1], and for k = 2 with [5] and [4]. 3·k/2 is exact because k is even,
        // and the drawings label these slots k+1 and k+2.
        for (int k = 0; k < end; k += 2) {
            EllipticBandpassFilter.section(type3.ordinal(), series, 1. / (prototype[3 * k / 2 + 2] * b), prototype[3 * k / 2 + 1] * b, inductances, capacitances, k);
        }
        // Angular centre frequency: 1 MHz gives about 6.283e6 rad/s.
        double w0 = 2. * Math.PI * centerFrequency;
        for (int i = 0; i < inductances.length; ++i) {
            // split is 1 for parts across the rails and rail for parts within a rail. Series forms
            // give the resonators at i ≥ end the rail factor; shunt forms give it to the arm slots
            // at i < end.
            double split = (i < end) == series ? 1. : rail;
            // Denormalizes to termination and ω0. With 50 Ω at 1 MHz, a normalized 1 becomes
            // 50/6.283e6 ≈ 7.96 µH and 1/(50·6.283e6) ≈ 3.18 nF. A balanced rail part gets 3.98 µH
            // and 6.37 nF instead.
            inductances[i] *= termination / w0 / split;
            capacitances[i] *= split / (termination * w0);
        }
        // Computed for every order, though getSecondaryItems shows it only for odd orders.
        qFactor = EllipticBandpassFilter.criticalQ(order, ripple, attenuation, b, true);
        // Refreshes the rounded arrays so that findNode, getPrimaryItems and the drawings see
        // values matching the new table.
        computeResponse(parameters, capacitanceScale, inductanceScale);
    }

    /**
     * Rounds each raw value with Solver.roundToSeries against the given capacitor or inductor
     * scale. parameters is not used. It can be rerun on its own to change the series without
     * recomputing the table.
     */
    @Override
    public final void computeResponse(double[] parameters, double[] capacitanceScale, double[] inductanceScale) {
        for (int i = 0; i < scaledCapacitances.length; ++i) {
            scaledCapacitances[i] = Solver.roundToSeries(capacitances[i], capacitanceScale);
        }
        for (int i = 0; i < scaledInductances.length; ++i) {
            scaledInductances[i] = Solver.roundToSeries(inductances[i], inductanceScale);
        }
    }

    /**
     * Frequencies are entered in MHz. order has to be assigned before the arrays are sized, because
     * halfOrder() reads it: order 5 gives 2 + 5 = 7 slots for C1..C7 and L1..L7. Each call replaces
     * the arrays with new zero-filled ones, so computeTable must run after it.
     */
    @Override
    public final void calculate(DataMap dataMap) throws AnalysisException {
        // The input fields are in MHz; both frequencies are stored in hertz.
        centerFrequency = dataMap.getDouble("F") * 1.e6;
        bandstopFrequency = dataMap.getDouble("B") * 1.e6;
        ripple = dataMap.getDouble("RdB");
        attenuation = dataMap.getDouble("A");
        order = (Integer) dataMap.getObject("O");
        termination = dataMap.getDouble("Z");
        topology = (Topology) dataMap.getObject("I");
        type3 = (FilterType) dataMap.getObject("D");
        // ladderPrototype receives the whole map, not the fields read above.
        prototype = EllipticBandpassFilter.ladderPrototype(dataMap);
        // Each scaled array is sized from the raw array allocated in the same expression, which
        // keeps the two lengths equal.
        scaledCapacitances = new double[(capacitances = new double[halfOrder() + order]).length];
        scaledInductances = new double[(inductances = new double[halfOrder() + order]).length];
    }

}
