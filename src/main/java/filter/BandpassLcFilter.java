/*
 * Designs an LC bandpass ladder filter. calculate copies the centre frequency, bandwidth, ripple,
 * order, approximation, source and load resistances and ladder form from a data map, and sizes
 * four parallel value arrays. computeTable turns the lowpass prototype coefficients from
 * FreqScale.ladder into one inductor and one capacitor per element, then computeResponse rounds
 * each value against the supplied rows. findNode and getPrimaryItems report the values as C1..Cn
 * and L1..Ln, and getDisplayItems draws a matching schematic for the chosen form. calculate must
 * run before computeTable, because only calculate allocates the arrays that computeTable fills.
 */
package filter;

import static schematic.SchematicElement.GROUND;
import static schematic.SchematicElement.RESISTOR;
import static schematic.SchematicElement.CAPACITOR;
import static schematic.SchematicElement.INDUCTOR;
import static schematic.SchematicElement.CAPACITOR_VERTICAL;
import static schematic.SchematicElement.INDUCTOR_VERTICAL;

import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.TextLabel;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

final class BandpassLcFilter extends calc2.CircuitComponent implements Serializable {
    /**
     * Both hold hertz once calculate has run, since the entered values are multiplied by 1e6.
     */
    private double centerFrequency = 0.0;
    private double bandwidth       = 0.0;
    /**
     * Number of ladder elements. Each element gets one capacitor and one inductor, so every value
     * array has this length. It stays zero until calculate runs.
     */
    private int order;
    private double ripple = 0.0;
    private ApproximationType approximation;
    private double loadResistance   = 0.0;
    private double sourceResistance = 0.0;
    private Implementation implementation;
    /**
     * Index i belongs to element i+1. capacitances[i] and inductances[i] form one pair, named
     * C(i+1) and L(i+1) by findNode and getPrimaryItems.
     */
    private double[] capacitances;
    /**
     * Rounded copies written by computeResponse; they stay zero until it runs.
     */
    private double[] adjustedCapacitances;
    private double[] inductances;
    private double[] adjustedInductances;

    /**
     * Chooses series-first or shunt-first, and single-ended or balanced. Both computeTable and
     * getDisplayItems switch on it.
     */
    private enum Implementation {
        SeriesSingleEnded(R.string.FltInSeriesSE),
        ShuntSingleEnded(R.string.FltInShuntSE),
        SeriesBalanced(R.string.FltInSeriesBal),
        ShuntBalanced(R.string.FltInShuntBal);

        private final String description;

        /**
         * The resource text is resolved once, when the enum class is initialised, so the app's
         * string lookup must already work at that point.
         */
        Implementation(int id) {
            description = TheApp.getStringById(id);
        }

        /**
         * Returns the resolved text, so printing a constant shows that text rather than the
         * constant's name.
         */
        @Override
        public String toString() {
            return description;
        }
    }

    /**
     * Starts with Butterworth, series single-ended and order 0, and leaves the value arrays null.
     * Each input is registered under the key that calculate later reads back.
     */
    BandpassLcFilter(int serNum) {
        super(BandpassFilterType.BandpassLC, serNum);

        approximation  = ApproximationType.Butterworth;
        implementation = Implementation.SeriesSingleEnded;
        order          = 0;

        AbstractMap ctx = getContext();

        ctx.put("F", new calc2.Message(3, R.string.FltInCenterFreqM, "1", 1.0e-6, 10000.0));
        ctx.put("B", new calc2.Message(3, R.string.FltInPassM,       "2", 3.3333333333333334e-08, 100000.0));
        ctx.put("RdB", new calc2.Message(3, R.string.FltInRipple, "1", 0.001, 3.0));
        // Choice entries pass a default and the array it is picked from: order defaults to 5 out
        // of 1 to 10. The next two entries use the fields assigned above as their defaults, so
        // those assignments must come first.
        ctx.put("O", new calc2.Message(5, R.string.FltInOrder, Integer.valueOf(5), new Integer[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }));
        ctx.put("R", new calc2.Message(5, R.string.ImpMatchInType, approximation, ApproximationType.values()));
        ctx.put("S", new calc2.Message(3, R.string.FltInRsrcRterm, "50", 0.0, 1.0e6));
        ctx.put("T", new calc2.Message(3, R.string.FltInRterm, "50", 1.0, 1.0e6));
        ctx.put("I", new calc2.Message(5, R.string.ImpMatchInImplementation, implementation, Implementation.values()));
    }

    /**
     * Returns true only when every capacitance and inductance is above zero. The zeros left by
     * calculate before computeTable therefore count as no solution. With order 0 both loops are
     * empty and the result is true. calculate must have allocated both arrays first.
     */
    private boolean allValuesPositive() {
        for (double val : capacitances) {
            if (val <= 0.0)
                return false;
        }

        for (double val : inductances) {
            if (val <= 0.0)
                return false;
        }

        return true;
    }

    /**
     * Returns null unless the name is a letter C or L followed by an element number within the
     * current order.
     */
    @Override
    public calc2.ComponentValue findNode(String nodeName, boolean absoluteUnits) {
        calc2.ComponentValue compVal = null;

        if (nodeName.startsWith("C")) {
            try {
                // Names are one-based: "C3" reads index 2. A bare "C", or a non-integer suffix,
                // makes parseInt throw; the exception is caught and null is returned.
                final int compNum = Integer.parseInt(nodeName.substring(1)) - 1;

                // A number past the order leaves compVal null; for example "C6" with order 5.
                if (compNum < capacitances.length) {
                    // Code 4 marks capacitors and 7 marks inductors, the same codes
                    // getPrimaryItems uses.
                    compVal = new calc2.ComponentValue(this, nodeName, 4, capacitances[compNum], adjustedCapacitances[compNum]);
                }
            } catch (NumberFormatException ignored) { }
        }
        else if (nodeName.startsWith("L")) {
            try {
                final int compNum = Integer.parseInt(nodeName.substring(1)) - 1;

                if (compNum < inductances.length) {
                    compVal = new calc2.ComponentValue(this, nodeName, 7, inductances[compNum], adjustedInductances[compNum]);
                }
            }
            catch (NumberFormatException nfe) { }
        }

        return compVal;
    }

    /**
     * Lists C1..Cn first and then L1..Ln, each with its nominal and rounded value.
     */
    @Override
    public ArrayList getPrimaryItems(boolean original) {
        ArrayList<calc2.ComponentValue> compVals = new ArrayList<>();

        if (allValuesPositive()) {
            for (int i = 0; i < capacitances.length; ++i) {
                final String capName = Integer.toString(i + 1);
                compVals.add(new calc2.ComponentValue(this, "C" + capName, 4, capacitances[i], adjustedCapacitances[i]));
            }

            for (int i = 0; i < inductances.length; ++i) {
                final String indName = Integer.toString(i + 1);
                compVals.add(new calc2.ComponentValue(this, "L" + indName, 7, inductances[i], adjustedInductances[i]));
            }
        }
        else {
            // If any value is not positive, this single item keyed "I" with code -49 and the
            // no-solution text replaces the whole list, so a partial set is never returned.
            compVals.add(new calc2.ComponentValue(this, "I", -49, TheApp.getStringById(R.string.SchNoSolution)));
        }

        return compVals;
    }

    /**
     * Returns the same constant arrays on each call: seven rows of 1.0, with the sixth row holding
     * two entries. No field of the filter affects the result.
     */
    @Override
    public float[][] getCurve() {
        return new float[][] {
            new float[] { 1.0f },
            new float[] { 1.0f },
            new float[] { 1.0f },
            new float[] { 1.0f },
            new float[] { 1.0f },
            new float[] { 1.0f, 1.0f },
            new float[] { 1.0f }
        };
    }

    /**
     * No secondary values; a new empty list is returned on each call.
     */
    @Override
    public ArrayList getSecondaryItems(boolean original) {
        return new ArrayList();
    }

    /**
     * Fixed drawing of a fifth-order series-first ladder between a source resistor Rs at x 50 and
     * a load resistor Rt at x 825. Series pairs sit on the rail at y 150, and shunt pairs sit at x
     * 275/325 and 550/600, grounded at y 0. It reads no field, so it draws the same picture for
     * any state.
     */
    static ArrayList defaultLayout() {
        ArrayList schItems = new ArrayList();

        schItems.add(new Component(50.0f,   75.0f, RESISTOR, "Rs", 20.0f, -20.0f, 20.0f, -20.0f));
        schItems.add(new Component(825.0f,  75.0f, RESISTOR, "Rt", 20.0f, -20.0f, 20.0f, -20.0f));
        schItems.add(new Component(75.0f,  150.0f, INDUCTOR, "L1", 0.0f,   20.0f,  0.0f,  20.0f));
        schItems.add(new Component(325.0f, 125.0f, INDUCTOR_VERTICAL, "L2", 25.0f, -50.0f, 25.0f, -50.0f));
        schItems.add(new Component(350.0f, 150.0f, INDUCTOR, "L3", 0.0f,   20.0f,  0.0f,  20.0f));
        schItems.add(new Component(600.0f, 125.0f, INDUCTOR_VERTICAL, "L4", 25.0f, -50.0f, 25.0f, -50.0f));
        schItems.add(new Component(625.0f, 150.0f, INDUCTOR, "L5", 0.0f,   20.0f,  0.0f,  20.0f));
        schItems.add(new Component(225.0f, 150.0f, CAPACITOR, "C1", 0.0f,   30.0f,  0.0f,  30.0f));
        schItems.add(new Component(275.0f,  50.0f, CAPACITOR_VERTICAL, "C2", -40.0f,  0.0f, -40.0f,  0.0f));
        schItems.add(new Component(500.0f, 150.0f, CAPACITOR, "C3", 0.0f,   30.0f,  0.0f,  30.0f));
        schItems.add(new Component(550.0f,  50.0f, CAPACITOR_VERTICAL, "C4", -40.0f,  0.0f, -40.0f,  0.0f));
        schItems.add(new Component(775.0f, 150.0f, CAPACITOR, "C5", 0.0f,   30.0f,  0.0f,  30.0f));
        schItems.add(new Component(50.0f,    0.0f, GROUND));
        schItems.add(new Component(275.0f,   0.0f, GROUND));
        schItems.add(new Component(325.0f,   0.0f, GROUND));
        schItems.add(new Component(550.0f,   0.0f, GROUND));
        schItems.add(new Component(600.0f,   0.0f, GROUND));
        schItems.add(new Component(825.0f,   0.0f, GROUND));
        // Wires between y 100 below each resistor and the rail at y 150.
        schItems.add(new Polyline(new float[] {  50.0f,  50.0f }, new float[] { 100.0f, 150.0f }));
        schItems.add(new Polyline(new float[] { 825.0f, 825.0f }, new float[] { 100.0f, 150.0f }));
        // Each shunt wire runs from the capacitor at y 75 to the rail, then across to the inductor
        // column 50 to the right, with junction dots at both rail points.
        schItems.add(new Polyline(new float[] { 275.0f, 275.0f, 325.0f }, new float[] { 75.0f, 150.0f, 150.0f }));
        schItems.add(new Polyline(new float[] { 550.0f, 550.0f, 600.0f }, new float[] { 75.0f, 150.0f, 150.0f }));
        schItems.add(new Junction(275.0f, 150.0f));
        schItems.add(new Junction(325.0f, 150.0f));
        schItems.add(new Junction(550.0f, 150.0f));
        schItems.add(new Junction(600.0f, 150.0f));

        return schItems;
    }

    /**
     * Odd-numbered elements are drawn as series L and C on the rail, and even-numbered ones as
     * grounded shunt pairs. This matches computeTable, which makes element 1 series when
     * seriesFirst is true.
     */
    private ArrayList seriesSingleEndedLayout() {
        ArrayList schItems = new ArrayList();
        float x = 75.0f, y = 150.0f;

        schItems.add(new TextLabel("I", 0.0f, -75.0f));
        schItems.add(new Polyline(new float[] { 0.0f, 50.0f }, new float[] { 150.0f, 150.0f }));

        // Series pair i starts at x = 75 + 275*(i-1)/2, with its capacitor 150 further right. For
        // order 5, L1, L3 and L5 sit at 75, 350 and 625.
        for (int i = 1; i <= order; i += 2) {
            schItems.add(new Component(x, y, INDUCTOR, "L" + i, 0.0f, 20.0f, 0.0f, -25.0f));
            schItems.add(new Component(x + 150.0f, y, CAPACITOR, "C" + i, 0.0f, 50.0f, 0.0f, 30.0f));
            x += 275.0f;
        }

        // Shunt pairs fill the gaps after the series pairs at 275, 550 and so on. x is reset
        // because the first loop moved it past the end.
        x = 275.0f;

        for (int i = 2; i <= order; i += 2) {
            schItems.add(new Component(x, 50.0f, CAPACITOR_VERTICAL, "C" + i, -40.0f, 0.0f, -10.0f, -45.0f, 1));
            schItems.add(new Component(x + 50.0f, 125.0f, INDUCTOR_VERTICAL, "L" + i, 20.0f, -50.0f, 20.0f, -75.0f));
            schItems.add(new Component(x, 0.0f, GROUND));
            schItems.add(new Component(x + 50.0f, 0.0f, GROUND));
            schItems.add(new Polyline(new float[] { x, x, x + 50.0f }, new float[] { 75.0f, 150.0f, 150.0f }));
            schItems.add(new Junction(x, 150.0f));
            schItems.add(new Junction(x + 50.0f, 150.0f));
            x += 275.0f;
        }

        // After the second loop, x = 275 + 275*(order/2). For even order the tail starts at the
        // last shunt inductor column: order 4 leaves x at 825 and draws from 600 to 700. For odd
        // order the tail starts after the last series capacitor: order 5 draws from 825 to 875.
        if ((order & 1) == 0) {
            schItems.add(new Polyline(new float[] { x - 225.0f, x - 225.0f + 100.0f }, new float[] { y, y }));
        }
        else {
            schItems.add(new Polyline(new float[] { x, x + 50.0f }, new float[] { y, y }));
        }

        return schItems;
    }

    /**
     * Draws the same ladder as the single-ended series layout, but on two rails at y 150 and -150
     * and without grounds. Each series element appears once per rail under the same name, so both
     * copies show the one listed value.
     */
    private ArrayList seriesBalancedLayout() {
        ArrayList schItems = new ArrayList();
        float x = 75.0f, y = 150.0f;

        schItems.add(new TextLabel("I", 0.0f, -200.0f));
        schItems.add(new Polyline(new float[] { 0.0f, 50.0f }, new float[] {  y,   y }));
        schItems.add(new Polyline(new float[] { 0.0f, 50.0f }, new float[] { -y,  -y }));

        for (int i = 1; i <= order; i += 2) {
            schItems.add(new Component(x,         y, INDUCTOR, "L" + i, 0.0f,  20.0f, 0.0f, -25.0f));
            schItems.add(new Component(x + 150.0f, y, CAPACITOR, "C" + i, 0.0f, 50.0f, 0.0f,  30.0f));
            schItems.add(new Component(x,        -y, INDUCTOR, "L" + i, 0.0f,  20.0f, 0.0f, -25.0f));
            schItems.add(new Component(x + 150.0f,-y, CAPACITOR, "C" + i, 0.0f,  30.0f, 0.0f, -45.0f));
            x += 275.0f;
        }

        x = 275.0f;
        y = 150.0f;

        // Shunt parts sit between the rails. The capacitor is wired from y 50 up and from -25
        // down, the inductor from 75 and -75, with junction dots on both rails.
        for (int i = 2; i <= order; i += 2) {
            schItems.add(new Component(x,         25.0f, CAPACITOR_VERTICAL, "C" + i, -40.0f, 0.0f, -10.0f, -45.0f, 1));
            schItems.add(new Component(x + 50.0f, 50.0f, INDUCTOR_VERTICAL, "L" + i,  20.0f, -50.0f, 20.0f, -75.0f));
            schItems.add(new Polyline(new float[] {  x,  x, x + 50.0f, x + 50.0f }, new float[] {  50.0f,  y,  y, 75.0f }));
            schItems.add(new Polyline(new float[] {  x,  x, x + 50.0f, x + 50.0f }, new float[] { -25.0f, -y, -y, -75.0f }));
            schItems.add(new Junction(x,  y));
            schItems.add(new Junction(x + 50.0f,  y));
            schItems.add(new Junction(x, -y));
            schItems.add(new Junction(x + 50.0f,  -y));
            x += 275.0f;
        }

        // Same tail rule as the single-ended layout, repeated on the lower rail.
        if ((order & 1) == 0) {
            schItems.add(new Polyline(new float[] { x - 225.0f, x - 225.0f + 100.0f }, new float[] {  y,  y }));
            schItems.add(new Polyline(new float[] { x - 225.0f, x - 225.0f + 100.0f }, new float[] { -y, -y }));
        }
        else {
            schItems.add(new Polyline(new float[] { x, x + 50.0f }, new float[] {  y,  y }));
            schItems.add(new Polyline(new float[] { x, x + 50.0f }, new float[] { -y, -y }));
        }

        return schItems;
    }

    /**
     * Odd-numbered elements are drawn as grounded shunt pairs and even-numbered ones as series
     * pairs, which matches computeTable when seriesFirst is false.
     */
    private ArrayList shuntSingleEndedLayout() {
        ArrayList schItems = new ArrayList();
        float x = 100.0f, y = 150.0f;

        schItems.add(new TextLabel("I", 0.0f, -75.0f));
        schItems.add(new Polyline(new float[] { 0.0f, 100.0f }, new float[] { y, y }));

        // Each pass draws shunt pair i at x and x+50 and series pair i+1 at x+75 and x+225, so
        // with an odd order the loop stops before the last element. Order 4 runs i = 1 and 3 and
        // leaves x at 650.
        for (int i = 1; i < order; i += 2) {
            schItems.add(new Component(x, 50.0f, CAPACITOR_VERTICAL, "C" + i, -40.0f, 0.0f, -10.0f, -45.0f, 1));
            schItems.add(new Component(x + 50.0f, 125.0f, INDUCTOR_VERTICAL, "L" + i, 20.0f, -50.0f, 20.0f, -75.0f));
            schItems.add(new Component(x + 75.0f, y, INDUCTOR, "L" + (i + 1), 0.0f, 20.0f, 0.0f, -25.0f));
            schItems.add(new Component(x + 225.0f, y, CAPACITOR, "C" + (i + 1), 0.0f, 50.0f, 0.0f, 30.0f));

            schItems.add(new Component(x, 0.0f, GROUND));
            schItems.add(new Component(x + 50.0f, 0.0f, GROUND));
            schItems.add(new Polyline(new float[] { x, x, x + 50.0f }, new float[] { 75.0f, 150.0f, 150.0f }));
            schItems.add(new Junction(x, 150.0f));
            schItems.add(new Junction(x + 50.0f, 150.0f));
            x += 275.0f;
        }

        // An odd order ends with a lone shunt pair and a tail from its inductor column. Order 5
        // puts C5 at 650 and L5 at 700, then wires 700 to 800. Order 1 skips the loop and does the
        // same at x 100.
        if ((order & 1) != 0) {
            schItems.add(new Component(x, 50.0f, CAPACITOR_VERTICAL, "C" + order, -40.0f, 0.0f, -10.0f, -45.0f, 1));
            schItems.add(new Component(x + 50.0f, 125.0f, INDUCTOR_VERTICAL, "L" + order, 20.0f, -50.0f, 20.0f, -75.0f));
            schItems.add(new Polyline(new float[] { x, x, x + 50.0f }, new float[] { 75.0f, 150.0f, 150.0f }));

            schItems.add(new Component(x, 0.0f, GROUND));
            schItems.add(new Component(x + 50.0f, 0.0f, GROUND));
            schItems.add(new Polyline(new float[] { x + 50.0f, x + 50.0f + 100.0f }, new float[] { y, y }));
            schItems.add(new Junction(x, 150.0f));
            schItems.add(new Junction(x + 50.0f, 150.0f));
        }
        else {
            // An even order ends after series capacitor i+1, so the tail runs from x to x+50; for
            // order 4 that is 650 to 700.
            schItems.add(new Polyline(new float[] { x, x + 50.0f }, new float[] { y, y }));
        }

        return schItems;
    }

    /**
     * Combines the shunt-first element order with the two-rail drawing of the series balanced
     * layout.
     */
    private ArrayList shuntBalancedLayout() {
        ArrayList schItems = new ArrayList();
        float x = 100.0f, y = 150.0f;

        schItems.add(new TextLabel("I", 0.0f, -200.0f));
        schItems.add(new Polyline(new float[] { 0.0f, 100.0f }, new float[] {  y,  y }));
        schItems.add(new Polyline(new float[] { 0.0f, 100.0f }, new float[] { -y, -y }));

        for (int i = 1; i < order; i += 2) {
            schItems.add(new Component(x, 25.0f, CAPACITOR_VERTICAL, "C" + i, -40.0f, 0.0f, -10.0f, -45.0f, 1));
            schItems.add(new Component(x + 50.0f,  50.0f, INDUCTOR_VERTICAL, "L" + i,  20.0f, -50.0f,  20.0f, -75.0f));
            schItems.add(new Component(x + 75.0f,   y,    INDUCTOR, "L" + (i + 1), 0.0f,  20.0f, 0.0f, -25.0f));
            schItems.add(new Component(x + 225.0f,  y,    CAPACITOR, "C" + (i + 1), 0.0f,  50.0f, 0.0f,  30.0f));
            schItems.add(new Component(x + 75.0f,  -y,    INDUCTOR, "L" + (i + 1), 0.0f,  20.0f, 0.0f, -25.0f));
            schItems.add(new Component(x + 225.0f, -y,    CAPACITOR, "C" + (i + 1), 0.0f,  30.0f, 0.0f, -45.0f));
            schItems.add(new Polyline(new float[] {  x,  x, x + 50.0f, x + 50.0f }, new float[] {  50.0f,  y,  y, 75.0f }));
            schItems.add(new Polyline(new float[] {  x,  x, x + 50.0f, x + 50.0f }, new float[] { -25.0f, -y, -y, -75.0f }));
            schItems.add(new Junction(x,         y));
            schItems.add(new Junction(x + 50.0f, y));
            schItems.add(new Junction(x,        -y));
            schItems.add(new Junction(x + 50.0f,-y));
            x += 275.0f;
        }

        // An odd order closes with a shunt pair between the rails and tails on both rails,
        // mirroring the single-ended case.
        if ((order & 1) != 0) {
            schItems.add(new Component(x, 25.0f, CAPACITOR_VERTICAL, "C" + order, -40.0f, 0.0f, -10.0f, -45.0f, 1));
            schItems.add(new Component(x + 50.0f, 50.0f, INDUCTOR_VERTICAL, "L" + order, 20.0f, -50.0f, 20.0f, -75.0f));
            schItems.add(new Polyline(new float[] {  x,  x, x + 50.0f, x + 50.0f }, new float[] {  50.0f,  y,  y, 75.0f }));
            schItems.add(new Polyline(new float[] {  x + 50.0f, x + 150.0f }, new float[] {  y, y }));
            schItems.add(new Polyline(new float[] {  x,  x, x + 50.0f, x + 50.0f }, new float[] { -25.0f, -y, -y, -75.0f }));
            schItems.add(new Polyline(new float[] {  x + 50.0f, x + 150.0f }, new float[] { -y, -y }));
            schItems.add(new Junction(x, y));
            schItems.add(new Junction(x + 50.0f, y));
            schItems.add(new Junction(x, -y));
            schItems.add(new Junction(x + 50.0f, -y));
        }
        else {
            schItems.add(new Polyline(new float[] { x, x + 50.0f }, new float[] {  y,  y }));
            schItems.add(new Polyline(new float[] { x, x + 50.0f }, new float[] { -y, -y }));
        }

        return schItems;
    }

    /**
     * Uses the form and order stored by the last calculate. The default branch draws the fixed
     * five-element picture.
     */
    @Override
    public ArrayList getDisplayItems(boolean useOriginalValues) {
        ArrayList schItems;

        switch (implementation) {
            case SeriesSingleEnded:
                schItems = seriesSingleEndedLayout();
                break;
            case SeriesBalanced:
                schItems = seriesBalancedLayout();
                break;
            case ShuntSingleEnded:
                schItems = shuntSingleEndedLayout();
                break;
            case ShuntBalanced:
                schItems = shuntBalancedLayout();
                break;
            default:
                schItems = defaultLayout();
                break;
        }

        return schItems;
    }

    @Override
    public void computeTable(double[] fixedValueRow, double[] capacitorRow, double[] inductorRow) {
        // The lowpass prototype moved to the band: a series g becomes L = g*R/(2*pi*B) in series
        // with C = 1/(w0^2*L), a shunt g becomes C = g/(R*2*pi*B) beside L = 1/(w0^2*C). A shunt
        // first ladder is the dual of the series first one with the ends swapped. Balanced
        // ladders split each series pair over both rails. Butterworth 5 at 1 MHz, 2 MHz wide, 50
        // ohm gives L1 = 2.459 uH, C1 = 10.3 nF, C2 = 2.575 nF, L2 = 9.836 uH, L3 = 7.958 uH.
        final boolean seriesFirst = implementation == Implementation.SeriesSingleEnded
                || implementation == Implementation.SeriesBalanced;
        // Balanced forms halve only the series inductance; shunt elements keep their full values.
        final boolean balanced = implementation == Implementation.SeriesBalanced
                || implementation == Implementation.ShuntBalanced;
        // A shunt-first ladder asks FreqScale.ladder with load and source swapped, unless the
        // source resistance is zero. g is indexed up to order-1, so it needs at least order
        // entries.
        final double[] g = seriesFirst || sourceResistance == 0.0
                ? FreqScale.ladder(approximation, order, ripple, sourceResistance, loadResistance)
                : FreqScale.ladder(approximation, order, ripple, loadResistance, sourceResistance);
        // Impedance scale: the source resistance, or the load when the source is zero. For
        // example, 0 and 50 give 50.
        final double r0 = sourceResistance > 0.0 ? sourceResistance : loadResistance;
        // Angular centre frequency and bandwidth in rad/s; the fields already hold hertz.
        final double w0 = 2.0 * Math.PI * centerFrequency, wb = 2.0 * Math.PI * bandwidth;
        for (int i = 0; i < order; ++i) {
            // Decides whether element i+1 is series or shunt. With seriesFirst, even indices
            // (elements 1, 3, 5) are series; otherwise odd indices are, so i = 0 is shunt.
            if ((i % 2 == 0) == seriesFirst) {
                // With g 1, r0 50 and a 2 MHz band, L = 50/1.2566e7 = 3.979 uH, or 1.989 uH when
                // balanced. At 1 MHz the resonating C is 6.366 nF, or 12.73 nF for the halved L.
                inductances[i] = g[i] * r0 / wb / (balanced ? 2.0 : 1.0);
                capacitances[i] = 1.0 / (w0 * w0 * inductances[i]);
            } else {
                // With g 2, r0 50 and a 2 MHz band, C = 2/(50*1.2566e7) = 3.183 nF. At 1 MHz its
                // resonating L is 7.958 uH.
                capacitances[i] = g[i] / (r0 * wb);
                inductances[i] = 1.0 / (w0 * w0 * capacitances[i]);
            }
        }
        // Rounds the new values right away, so the adjusted arrays follow the nominal ones. It
        // reads the array lengths, so calculate must have allocated the arrays.
        computeResponse(fixedValueRow, capacitorRow, inductorRow);
    }

    /**
     * Sets each adjusted value to Solver.roundToSeries of its nominal value against the capacitor
     * or inductor row. It only reads the nominal arrays, so it can rerun with other rows without
     * redoing the design.
     */
    @Override
    public void computeResponse(double[] fixedValueRow, double[] capacitorRow, double[] inductorRow) {
        // The adjusted and nominal arrays are all allocated with length order, so this bound is
        // also valid for the nominal array.
        for (int i = 0; i < adjustedCapacitances.length; ++i) {
            adjustedCapacitances[i] = calc2.Solver.roundToSeries(capacitances[i], capacitorRow);
        }

        for (int i = 0; i < adjustedInductances.length; ++i) {
            adjustedInductances[i] = calc2.Solver.roundToSeries(inductances[i], inductorRow);
        }
    }

    /**
     * Copies every input into the fields and sizes the arrays to the new order; it computes no
     * component values itself.
     */
    @Override
    public void calculate(calc2.DataMap dataMap) throws calc2.AnalysisException {
        // Frequencies are entered in MHz.
        centerFrequency = dataMap.getDouble("F") * 1e6;
        // An entry of 2 becomes 2e6 Hz.
        bandwidth       = dataMap.getDouble("B") * 1e6;
        ripple          = dataMap.getDouble("RdB");
        // The cast expects an Integer picked from the list registered under "O"; any other type in
        // the map would throw ClassCastException.
        order           = (Integer) dataMap.getObject("O");
        loadResistance  = dataMap.getDouble("T");
        sourceResistance = dataMap.getDouble("S");

        // These casts rely on the map holding one of the enum constants offered as choices in the
        // constructor.
        approximation  = (ApproximationType) dataMap.getObject("R");
        implementation = (Implementation) dataMap.getObject("I");
        // The arrays are reallocated on every call, so values from an earlier computeTable are
        // discarded. They stay zero until computeTable runs again, and until then
        // getPrimaryItems reports no solution.
        capacitances = new double[order];
        adjustedCapacitances = new double[order];
        inductances = new double[order];
        adjustedInductances = new double[order];
    }
}
