/*
 * Sizes, computes and draws a triplexer that splits one common port into lowpass, bandpass and
 * highpass outputs. calculate stores the user inputs and allocates four arrays of 2·order+2 slots.
 * computeTable fills the exact capacitor and inductor values from FreqScale ladder coefficients,
 * then calls computeResponse to round them into the state arrays. findNode and getPrimaryItems
 * read those arrays, so calculate must run first, and computeTable must follow it before the
 * values mean anything. The index helpers split each array into consecutive slices: two
 * gap-resonator slots, then the lowpass, bandpass and highpass elements. The drawing uses the same
 * helpers, so each schematic label names the array slot that holds its value.
 */
package filter;

import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.Message;
import calc2.Solver;
import calc2.UnitFormatter;
import schematic.Component;
import schematic.SchematicElement;
import schematic.Junction;
import schematic.Polyline;
import schematic.TextLabel;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

public class TriplexerFilter extends CircuitComponent implements Serializable {

    /**
     * Zero until calculate runs. calculate stores frequencies in Hz, the ripple in dB and the
     * termination resistance here, and computeTable reads them back by these names.
     */
    private double scale     = 0;
    private double maxResistance   = 0;
    private double maxCapacitance = 0;
    private double maxInductance  = 0;
    private double termination     = 0;

    private ApproximationType approximation = ApproximationType.Butterworth;

    /**
     * Number of prototype coefficients per branch. It sets the array sizes, every index helper and
     * the number of drawn stages, and it is 0 until calculate sets it.
     */
    private int order = 0;

    /**
     * Exact values, 0-based, so slot i is shown as C(i+1) or L(i+1). They are null until calculate
     * allocates them, and findNode and getPrimaryItems fail before that.
     */
    private double capacitances[] = null;
    private double inductances[] = null;

    /**
     * Values rounded by computeResponse from the exact arrays. These, not the exact values, feed
     * formatResonance.
     */
    private double capacitorStates[] = null;
    private double inductorStates[] = null;

    /**
     * Registers one input prompt per key that calculate later reads (F, B, N, RdB, O, R, T), so a
     * key renamed here must also be renamed there.
     */
    TriplexerFilter (int numPoints) {
        super(FilterType.TriplexerLPFBPFHPF, numPoints);

        AbstractMap context = getContext();

        context.put("F", new Message(3, R.string.FltInCenterFreqM, "1", 0.000001, 10000.0));
        context.put("B", new Message(3, R.string.FltInPassM, "1", 0.000001, 10000.0));
        context.put("N", new Message(3, R.string.FltInBandOuterM, "1", 0.000001, 10000.0));
        context.put("RdB", new Message(3, R.string.FltInRipple, "1", 0.001, 3));

        Integer[] orders = new Integer[]{ 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
        // This local only supplies the default choice of 5 from 1 to 10; the field order stays 0
        // until calculate.
        Integer order = 5;
        context.put("O", new Message(5, R.string.FltInOrder, order, orders));

        ApproximationType[] responses = ApproximationType.values();

        // The field's value at construction, Butterworth, becomes the preselected approximation.
        context.put("R", new Message(5, R.string.ImpMatchInType, approximation, responses));

        context.put("T",   new Message(3, R.string.FltInRsrcRterm, "50", 1,     1000000));
    }

    /**
     * Builds a fixed layout with a source resistor, three terminating resistors and the LP, BP and
     * HP labels. It reads no instance state, so it can be called before any calculation.
     */
    static ArrayList buildDefaultElements () {
        ArrayList list = new ArrayList();
        list.add(new Component(50.0f, 125.0f, SchematicElement.RESISTOR_VERTICAL, "Rs", 20.0f, -20.0f, 20.0f, -20.0f));
        list.add(new Component(575.0f, 125.0f, SchematicElement.RESISTOR_VERTICAL, "Rt", 20.0f, -20.0f, 20.0f, -20.0f));
        list.add(new Component(650.0f, -100.0f, SchematicElement.RESISTOR, "Rt", 20.0f, -20.0f, 20.0f, -20.0f));
        list.add(new Component(575.0f, -325.0f, SchematicElement.RESISTOR_VERTICAL, "Rt", 20.0f, -20.0f, 20.0f, -20.0f));
        list.add(new Component(125.0f, -200.0f, SchematicElement.CAPACITOR_VERTICAL, "C1", 10.0f, 0.0f, 10.0f, 0.0f));
        list.add(new Component(125.0f, -275.0f, SchematicElement.INDUCTOR_VERTICAL, "L1", 25.0f, -50.0f, 25.0f, -50.0f));
        list.add(new Component(175.0f, 125.0f, SchematicElement.CAPACITOR_VERTICAL, "C2", 10.0f, 0.0f, 10.0f, 0.0f));
        list.add(new Component(175.0f, 50.0f, SchematicElement.INDUCTOR_VERTICAL, "L2", 20.0f, -50.0f, 20.0f, -50.0f));
        list.add(new Component(300.0f, 150.0f, SchematicElement.INDUCTOR, "L3", 0.0f, 20.0f, 0.0f, 20.0f));
        list.add(new Component(450.0f, 150.0f, SchematicElement.INDUCTOR, "L4", 0.0f, 20.0f, 0.0f, 20.0f));
        list.add(new Component(425.0f, 100.0f, SchematicElement.CAPACITOR_VERTICAL, "C3", 10.0f, 0.0f, 10.0f, 0.0f));
        list.add(new Component(250.0f, -25.0f, SchematicElement.INDUCTOR, "L5", 0.0f, 20.0f, 0.0f, 20.0f));
        list.add(new Component(450.0f, -50.0f, SchematicElement.INDUCTOR_VERTICAL, "L6", 25.0f, -100.0f, 25.0f, -100.0f));
        list.add(new Component(475.0f, -25.0f, SchematicElement.INDUCTOR, "L7", 0.0f, 20.0f, 0.0f, 20.0f));
        list.add(new Component(275.0f, -100.0f, SchematicElement.CAPACITOR, "C4", 0.0f, 30.0f, 0.0f, 30.0f));
        list.add(new Component(400.0f, -125.0f, SchematicElement.CAPACITOR_VERTICAL, "C5", -40.0f, 0.0f, -40.0f, 0.0f));
        list.add(new Component(500.0f, -100.0f, SchematicElement.CAPACITOR, "C6", 0.0f, 30.0f, 0.0f, 30.0f));
        list.add(new Component(325.0f, -250.0f, SchematicElement.CAPACITOR, "C7", 0.0f, 30.0f, 0.0f, 30.0f));
        list.add(new Component(475.0f, -250.0f, SchematicElement.CAPACITOR, "C8", 0.0f, 30.0f, 0.0f, 30.0f));
        list.add(new Component(425.0f, -275.0f, SchematicElement.INDUCTOR_VERTICAL, "L8", 25.0f, -50.0f, 25.0f, -50.0f));

        list.add(new Component(50.0f, 50.0f, SchematicElement.TERMINAL));
        list.add(new Component(125.0f, -400.0f, SchematicElement.TERMINAL));
        list.add(new Component(175.0f, -75.0f, SchematicElement.TERMINAL));
        list.add(new Component(425.0f, 50.0f, SchematicElement.TERMINAL));
        list.add(new Component(425.0f, -400.0f, SchematicElement.TERMINAL));
        list.add(new Component(400.0f, -175.0f, SchematicElement.TERMINAL));
        list.add(new Component(450.0f, -175.0f, SchematicElement.TERMINAL));
        list.add(new Component(575.0f, -400.0f, SchematicElement.TERMINAL));
        list.add(new Component(575.0f, 50.0f, SchematicElement.TERMINAL));
        list.add(new Component(650.0f, -175.0f, SchematicElement.TERMINAL));

        list.add(new Polyline(new float[]{ 50.0f, 275.0f }, new float[]{ 150.0f, 150.0f }));
        list.add(new Polyline(new float[]{ 225.0f, 225.0f, 300.0f }, new float[]{ 150.0f, -250.0f, -250.0f }));
        list.add(new Polyline(new float[]{ 125.0f, 125.0f }, new float[]{ -175.0f, 150.0f }));
        list.add(new Polyline(new float[]{ 250.0f, 250.0f, 375.0f, 375.0f }, new float[]{ -100.0f, -75.0f, -75.0f, -25.0f }));
        list.add(new Polyline(new float[]{ 325.0f, 400.0f, 400.0f, 450.0f }, new float[]{ -100.0f, -100.0f, -25.0f, -25.0f }));
        list.add(new Polyline(new float[]{ 475.0f, 475.0f, 600.0f, 600.0f }, new float[]{ -100.0f, -75.0f, -75.0f, -25.0f }));
        list.add(new Polyline(new float[]{ 550.0f, 625.0f, 625.0f, 650.0f, 650.0f }, new float[]{ -100.0f, -100.0f, -25.0f, -25.0f, -75.0f }));
        list.add(new Polyline(new float[]{ 425.0f, 425.0f }, new float[]{ 125.0f, 150.0f }));
        list.add(new Polyline(new float[]{ 375.0f, 450.0f }, new float[]{ -250.0f, -250.0f }));
        list.add(new Polyline(new float[]{ 525.0f, 575.0f, 575.0f }, new float[]{ -250.0f, -250.0f, -300.0f }));

        list.add(new Junction(125.0f, 150.0f ));
        list.add(new Junction(175.0f, 150.0f ));
        list.add(new Junction(225.0f, -25.0f ));
        list.add(new Junction(225.0f, 150.0f ));
        list.add(new Junction(400.0f, -100.0f ));
        list.add(new Junction(425.0f, 150.0f ));
        list.add(new Junction(425.0f, -250.0f ));
        list.add(new Junction(450.0f, -25.0f ));

        list.add(new TextLabel(575.0f, 160.0f, TheApp.getStringById(R.string.FltSchLP)));
        list.add(new TextLabel(625.0f, -15.0f, TheApp.getStringById(R.string.FltSchBP)));
        list.add(new TextLabel(575.0f, -240.0f, TheApp.getStringById(R.string.FltSchHP)));

        return list;
    }

    /**
     * Index 0 reads the rounded C1 and L1, and index 1 reads C2 and L2. For example, L = 1 µH and
     * C = 1 nF give f = 1/(2π·√1e-15) ≈ 5.03 MHz. A value that is not positive on either side
     * yields an empty string instead of a frequency.
     */
    private String formatResonance (int index) {
        double _c = capacitorStates[index], _i = inductorStates[index];
        if ((_i > 0) && (_c > 0)) {
            double f = 1.0 / (2*Math.PI * Math.sqrt(_c*_i));

            return UnitFormatter.formatHertz(f);
        }

        return "";
    }

    /**
     * Lays out the gap resonators at the left, then one column per pair of coefficients on three
     * rails: lowpass at y = 150, bandpass around y = -25 to -100 and highpass at y = -250. The
     * output labels go at the right end. Only order is read, so the picture matches the last
     * calculate even before computeTable runs.
     */
    private ArrayList buildTriplexerElements () {

        // Each helper returns the 0-based slot of a group's first element, and labels add 1 plus
        // the stage offset. For order 5 this gives lowpass from L3 and C3, bandpass from C5 and
        // L6, and highpass from C10 and L11.
        int indC1 = firstInductorIndex();
        int indC0 = firstCapacitorIndex();
        int indL1 = lowerInductorIndex();
        int indC1_ = lowerCapacitorIndex();
        int indL2 = upperInductorIndex();
        int indC2 = upperCapacitorIndex();

        ArrayList list = new ArrayList();

        list.add(new Component(50.0f, -200.0f, SchematicElement.CAPACITOR_VERTICAL, "C1", 10.0f, 5.0f, 10.0f, -45.0f));
        list.add(new Component(50.0f, -275.0f, SchematicElement.INDUCTOR_VERTICAL, "L1", 25.0f, -50.0f, 25.0f, -75.0f));

        list.add(new Component(100.0f, 125.0f, SchematicElement.CAPACITOR_VERTICAL, "C2", 10.0f, -45.0f, 60.0f, -45.0f));
        list.add(new Component(100.0f, 50.0f, SchematicElement.INDUCTOR_VERTICAL, "L2", 20.0f, -25.0f, 60.0f, -25.0f));

        list.add(new Component(50.0f, -400.0f, SchematicElement.TERMINAL));
        list.add(new Component(100.0f, -75.0f, SchematicElement.TERMINAL));

        list.add(new Polyline(new float[]{ 0f, 175f }, new float[]{ 150.0f, 150.0f }));
        list.add(new Polyline(new float[]{ 150f, 150f, 200f }, new float[]{ 150.0f, -250.0f, -250.0f }));
        list.add(new Polyline(new float[]{ 50.0f, 50.0f }, new float[]{ -175.0f, 150.0f }));

        list.add(new Junction(50.0f, 150.0f ));
        list.add(new Junction(100.0f, 150.0f ));
        list.add(new Junction(150.0f, 150.0f ));

        float dx = 175;

        // floor(order/2) full stages, each using coefficients 2i and 2i+1. Order 5 gives ix = 2
        // plus one odd tail.
        int ix = order >>> 1;

        // Stage i draws the lowpass series L and shunt C, the bandpass series and shunt L–C pairs,
        // and the highpass series C and shunt L. These match the even and odd k slots computeTable
        // writes, such as lowpass L at slot 2+i, bandpass at 2i and 2i+1 after its base, and
        // highpass at base+i.
        for (int i = 0; i < ix; i ++) {
            float x0 = dx + 25;

            list.add(new Component(x0, 150.0f, SchematicElement.INDUCTOR, "L" + (indC1 + i + 1), 0.0f, 20.0f, 0.0f, -25.0f));

            float x1 = dx + 175, x2 = x1 + 50;

            list.add(new Component(x1, 75.0f, SchematicElement.CAPACITOR_VERTICAL, "C" + (indC0 + i + 1), -40.0f, 0.0f, -10.0f, -45.0f, 1));
            list.add(new Component(x1, 25.0f, SchematicElement.TERMINAL));

            list.add(new Polyline(new float[]{ x1 - 25, x2 }, new float[]{ 150.0f, 150.0f }));
            list.add(new Polyline(new float[]{ x1, x1 }, new float[]{ 100.0f, 150.0f }));

            list.add(new Component(dx, -25.0f, SchematicElement.INDUCTOR, "L" + (indL1 + 2*i + 1), 0.0f, 20.0f, 50.0f, 20.0f));
            list.add(new Component(x0, -100.0f, SchematicElement.CAPACITOR, "C" + (indC1_ + 2*i + 1), 0.0f, 35.0f, 0.0f, -45.0f));

            list.add(new Component(dx + 200, -50.0f, SchematicElement.INDUCTOR_VERTICAL, "L" + (indL1 + 2*i + 2), 20.0f, -115.0f, 20.0f, -140.0f));
            x0 = dx + 150;

            list.add(new Component(x0, -125.0f, SchematicElement.CAPACITOR_VERTICAL, "C" + (indC1_ + 2*i + 2), -40.0f, 0.0f, -10.0f, -45.0f, 1));
            list.add(new Component(x0, -175.0f, SchematicElement.TERMINAL));
            list.add(new Component(dx + 200, -175.0f, SchematicElement.TERMINAL));

            list.add(new Polyline(new float[]{ dx, dx, dx + 125, dx + 125 }, new float[]{ -100.0f, -75.0f, -75.0f, -25.0f }));
            list.add(new Polyline(new float[]{ dx + 75, x0, x0, dx + 200 }, new float[]{ -100.0f, -100.0f, -25.0f, -25.0f }));

            list.add(new Junction(dx - 25, -25.0f ));
            list.add(new Junction(x0, -100.0f ));

            list.add(new Component(dx + 50, -250.0f, SchematicElement.CAPACITOR, "C" + (indC2 + i + 1), 0.0f, 30.0f, 0.0f, -45.0f));

            list.add(new Component(x1, -275.0f, SchematicElement.INDUCTOR_VERTICAL, "L" + (indL2 + i + 1), -50.0f, -75.0f, -10.0f, -100.0f, 1));
            list.add(new Component(x1, -400.0f, SchematicElement.TERMINAL));

            list.add(new Polyline(new float[]{ x1 - 75, x1 + 75 }, new float[]{ -250.0f, -250.0f }));

            list.add(new Junction(x1, -250.0f ));

            // dx-50 equals the previous stage's shunt tap x1 (for example 175+175 = 350 when dx =
            // 400), so the dot appears only once a later stage continues the rail.
            if (i > 0)
                list.add(new Junction(dx - 50, 150.0f));

            // For order 5 the stages start at dx = 175 and 400, leaving dx = 625 for the tail.
            dx += 225;
        }

        // These are the even-order end points. For order 4 with dx = 625 they give x1 = 600, x2 =
        // 700 and labels at x3 = 650, and the odd branch below replaces x2 and x3.
        float x1 = dx - 25, x2 = x1 + 100 , x3 = x1 + 50;

        // Odd order adds one more series element per branch from the last coefficient k = order-1.
        // For order 5 at dx = 625 these are L5, the bandpass pair L10 and C9, and C12, with the
        // rails ending at x4 = 825 and the labels at 775.
        if ((order & 1) != 0) {
            list.add(new Component(dx + 25, 150.0f, SchematicElement.INDUCTOR, "L" + (indC1 + ix + 1), 0.0f, 20.0f, 0.0f, -25.0f));

            x2 = dx + 150;
            x3 = x2;
            float x4 = dx + 200;

            list.add(new Polyline(new float[]{ x2, x4 }, new float[]{ 150.0f, 150.0f }));

            // There is a previous shunt tap to mark only when at least one full stage was drawn,
            // so order 1 gets no dot here.
            if (ix > 0)
                list.add(new Junction(dx - 50, 150.0f));

            list.add(new Component(dx, -25.0f, SchematicElement.INDUCTOR, "L" + (indL1 + 2*ix + 1), 0.0f, 20.0f, 50.0f, 20.0f));
            list.add(new Component(dx + 25, -100.0f, SchematicElement.CAPACITOR, "C" + (indC1_ + 2*ix + 1), 0.0f, 35.0f, 0.0f, -45.0f));

            list.add(new Polyline(new float[]{ dx, dx, dx + 125, dx + 125 }, new float[]{ -100.0f, -75.0f, -75.0f, -25.0f }));
            list.add(new Polyline(new float[]{ dx + 75, x2, x2, x4 }, new float[]{ -100.0f, -100.0f, -25.0f, -25.0f }));
            list.add(new Junction(dx - 25, -25.0f ));

            list.add(new Component(dx + 25, -250.0f, SchematicElement.CAPACITOR, "C" + (indC2 + ix + 1), 0.0f, 30.0f, 0.0f, -45.0f));

            list.add(new Polyline(new float[]{ dx + 75, x4 }, new float[]{ -250.0f, -250.0f }));
        }
        else {
            list.add(new Polyline(new float[]{ x1, x2 }, new float[]{ 150.0f, 150.0f }));
            list.add(new Polyline(new float[]{ x1, x2 }, new float[]{ -25.0f, -25.0f }));
            list.add(new Polyline(new float[]{ x1 - 25, x2 }, new float[]{ -250.0f, -250.0f }));

            list.add(new Junction(x1 , -25.0f ));
        }

        // The three output labels share x3 so they line up at the ends of the rails.
        list.add(new TextLabel(x3, 160.0f, TheApp.getStringById(R.string.FltSchLP)));
        list.add(new TextLabel(x3, -15.0f, TheApp.getStringById(R.string.FltSchBP)));
        list.add(new TextLabel(x3, -240.0f, TheApp.getStringById(R.string.FltSchHP)));

        // These names match the F1 and F2 entries listed by getPrimaryItems for the two gap
        // resonators.
        list.add(new TextLabel("F1", 75.0f, -400.0f));
        list.add(new TextLabel("F2", 125.0f, -425.0f));

        return list;
    }

    /**
     * Follows the two gap slots and the floor(order/2) lowpass shunt capacitors, so it is 4 for
     * order 5.
     */
    private int lowerCapacitorIndex () {
        return ((order >>> 1) + 3) - 1;
    }

    /**
     * Lies order slots after lowerCapacitorIndex because the bandpass takes one capacitor per
     * coefficient. It is 9 for order 5, so the three highpass capacitors fill slots 9 to 11 of 12.
     */
    private int upperCapacitorIndex () {
        return (order + 3 + (order >>> 1)) - 1;
    }

    /**
     * The lowpass elements start just past slots 0 and 1, which hold the gap resonators.
     */
    private int firstCapacitorIndex () {
        return 3 - 1;
    }

    /**
     * + binds tighter than >>>, so this counts ceil(order/2) lowpass series inductors. That gives
     * 5 for order 5, against 4 for capacitors, because the ladder starts in series.
     */
    private int lowerInductorIndex () {
        return ((order + 1 >>> 1) + 3) - 1;
    }

    /**
     * Lies order slots past lowerInductorIndex, which is 10 for order 5 and leaves slots 10 and 11
     * for the two highpass shunt inductors.
     */
    private int upperInductorIndex () {
        return (order + 3 + (order + 1 >>> 1)) - 1;
    }

    private int firstInductorIndex () {
        return 3 - 1;
    }

    /**
     * The digits after the prefix form a 1-based label, so "C3" reads slot 2. A non-numeric suffix
     * is caught and, like any other prefix or a slot past the end, gives null. The result carries
     * both the exact and the rounded value.
     */
    @Override
    public final ComponentValue findNode (String key, boolean alt) {
        if (key.startsWith("C")) {
            try {
                int ix = Integer.parseInt(key.substring(1)) - 1;
                if (ix < capacitances.length)
                    return new ComponentValue(this, key, 4, capacitances[ix], capacitorStates[ix]);

            }
            catch (NumberFormatException e) {
            }
        }
        else if (key.startsWith("L")) {
            try {
                int ix = Integer.parseInt(key.substring(1)) - 1;
                if (ix < inductances.length)
                    return new ComponentValue(this, key, 7, inductances[ix], inductorStates[ix]);

            }
            catch (NumberFormatException e) {
            }
        }

        return null;
    }

    /**
     * Lists every capacitor and then every inductor in slot order, followed by the two
     * gap-resonance frequencies.
     */
    @Override
    public final ArrayList getPrimaryItems (boolean alt) {

        ArrayList list = new ArrayList();

        for (int i = 0; i < capacitances.length; i ++) {
            String indx = Integer.toString(i + 1);
            list.add(new ComponentValue(this, "C" + indx, 4, capacitances[i], capacitorStates[i]));
        }

        for (int i = 0; i < inductances.length; i ++) {
            String indx = Integer.toString(i + 1);
            list.add(new ComponentValue(this, "L" + indx, 7, inductances[i], inductorStates[i]));
        }

        String frString = formatResonance(0);
        list.add(new ComponentValue(this, "F1", -49, frString)); // first resonance frequency

        frString = formatResonance(1);
        list.add(new ComponentValue(this, "F2", -49, frString)); // second resonance frequency

        return list;
    }

    /**
     * Returns the same seven single-value rows on every call, independent of order and of the
     * computed components.
     */
    @Override
    public final float[][] getCurve () {
        return new float[][] { { 1 },  { 1 },  { 1 },  { 1 },
                               { 1 },  { 1 },  { 1 } };
    }

    @Override
    public final ArrayList getSecondaryItems (boolean alt) {
        return new ArrayList();
    }

    @Override
    public final ArrayList getDisplayItems (boolean alt) {
        return buildTriplexerElements();
    }

    /**
     * The three branches are the lowpass prototype driven from an ideal source at the common port
     * (FreqScale.ladder with no source resistance), first element in series. The
     * bandpass has the edges f1·f2 = F², f2 - f1 = B; the lowpass and highpass corners fL·fH =
     * F², fH - fL = N. Lowpass: L = g·R/wL, C = g/(R·wL); bandpass: series L = g·R/(w2 - w1)
     * with C = 1/(w0²·L), shunt C = g/(R·(w2 - w1)) with L = 1/(w0²·C); highpass: C =
     * 1/(g·R·wH), L = R/(g·wH). When the outer corners leave a gap to the band, C1 and L1 (C2
     * and L2) form a series resonator across the common port at the middle of the gap, with
     * L = R/(gap in rad/s); without a gap they stay -1 and F1 and F2 are empty.
     */
    @Override
    public final void computeTable (double[] m, double[] alpha, double[] beta) {
        // Only g[0] to g[order-1] are read below.
        double[] g = FreqScale.ladder(approximation, order, maxResistance, 0.0, termination);
        // Solves f1² + B·f1 - F² = 0, so f1·f2 = F² and f2 - f1 = B. For F = 10 MHz and B = 2 MHz,
        // f1 ≈ 9.05 MHz and f2 ≈ 11.05 MHz.
        double f1 = (Math.sqrt(maxCapacitance * maxCapacitance + 4 * scale * scale) - maxCapacitance) / 2;
        // Solves the same equation with the outer span N. For F = 10 MHz and N = 6 MHz, fL ≈ 7.44
        // MHz, which sets the lowpass corner.
        double fl = (Math.sqrt(maxInductance * maxInductance + 4 * scale * scale) - maxInductance) / 2;
        // wh is taken as w0²/wl so that the lowpass and highpass corners sit geometrically around
        // the centre, giving fH ≈ 13.44 MHz in the example.
        double w0 = 2*Math.PI * scale, wb = 2*Math.PI * maxCapacitance, wl = 2*Math.PI * fl, wh = w0 * w0 / wl;
        // Even k gives series elements and odd k gives shunt elements. The lowpass and highpass
        // slots advance by k/2, the bandpass slots by k, so the two sides fill their slices
        // alternately without gaps.
        for (int k = 0; k < order; k ++) {
            if (k % 2 == 0) {
                inductances[firstInductorIndex() + k/2] = g[k] * termination / wl;
                inductances[lowerInductorIndex() + k] = g[k] * termination / wb;
                // Reads the inductance stored just above, so that assignment must come first, and
                // tunes the pair to w0.
                capacitances[lowerCapacitorIndex() + k] = 1 / (w0 * w0 * inductances[lowerInductorIndex() + k]);
                capacitances[upperCapacitorIndex() + k/2] = 1 / (g[k] * termination * wh);
            }
            else {
                // The mirror case: the bandpass shunt capacitor is written first, and the
                // inductance after it is derived from it at w0.
                capacitances[firstCapacitorIndex() + k/2] = g[k] / (termination * wl);
                capacitances[lowerCapacitorIndex() + k] = g[k] / (termination * wb);
                inductances[lowerInductorIndex() + k] = 1 / (w0 * w0 * capacitances[lowerCapacitorIndex() + k]);
                inductances[upperInductorIndex() + k/2] = termination / (g[k] * wh);
            }
        }
        // w2 is the upper band edge, w0²/w1, which is 11.05 MHz in the example.
        double w1 = 2*Math.PI * f1, w2 = w0 * w0 / w1;
        // The abs keeps L positive whichever corner is higher. In the example, L = 50/(2π·1.61
        // MHz) ≈ 4.94 µH, and C below sets 1/(LC) = w1·wl, which puts resonance near √(9.05·7.44)
        // ≈ 8.21 MHz. Slots 0 and 1 are never written by the loop.
        inductances[0] = w1 != wl ? termination / Math.abs(w1 - wl) : -1;
        capacitances[0] = w1 != wl ? 1 / (w1 * wl * inductances[0]) : -1;
        // The upper gap runs from f2 ≈ 11.05 MHz to fH ≈ 13.44 MHz, which puts this resonator near
        // 12.19 MHz.
        inductances[1] = w2 != wh ? termination / Math.abs(wh - w2) : -1;
        capacitances[1] = w2 != wh ? 1 / (w2 * wh * inductances[1]) : -1;
        // Rounding runs last so that the states reflect every value written above, including the
        // gap slots.
        computeResponse(m, alpha, beta);
    }

    @Override
    public final void computeResponse (double[] m, double[] alpha, double[] beta) {
        // Capacitors are rounded with the alpha series and inductors with beta, slot by slot, so a
        // state always has the same index as its exact value.
        for (int i = 0; i < capacitorStates.length; i ++)
            capacitorStates[i] = Solver.roundToSeries(capacitances[i], alpha);

        for (int i = 0; i < inductorStates.length; i ++)
            inductorStates[i] = Solver.roundToSeries(inductances[i], beta);
    }

    @Override
    public final void calculate (DataMap map) throws calc2.AnalysisException {
        // Frequencies are entered in MHz: scale holds the centre F, maxCapacitance the band B and
        // maxInductance the outer span N; maxResistance holds the ripple in dB.
        maxResistance = map.getDouble("RdB");
        maxCapacitance = map.getDouble("B") * 1e6;
        maxInductance = map.getDouble("N") * 1e6;

        scale = map.getDouble("F") * 1e6;
        // The casts rely on the O and R prompts having been registered with Integer and
        // ApproximationType choices in the constructor.
        order = (Integer) map.getObject("O");
        termination = map.getDouble("T");
        approximation = (ApproximationType) map.getObject("R");

        // 2·order + 2 capacitors and inductors match the labels that buildTriplexerElements
        // produces, C1 to C12 and L1 to L12 for order 5: two for the gap resonators and order for
        // the bandpass, the rest shared by the lowpass and highpass.
        int n = order + order + 2;

        // Fresh zero-filled arrays are made on every call, discarding earlier results, so
        // computeTable must run again before the values are read.
        capacitances = new double[n];
        capacitorStates = new double[n];
        inductances = new double[n];
        inductorStates = new double[n];
    }

}
