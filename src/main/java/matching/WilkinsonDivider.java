/*
 * Sizes a lumped-element Wilkinson power divider for a given frequency, system impedance and
 * output voltage ratio, then reports the two output-to-input levels produced by the rounded part
 * values. calculate stores the inputs, then computeTable derives the nominal R, L and C values and
 * hands them to computeResponse, which snaps each one to a stock series. The voltage methods and
 * the item lists that call them read only the rounded fields, so they reflect new inputs only
 * after that sequence has run. A ratio of exactly 1 selects the single-stage equal split with six
 * parts; any other ratio adds an L-C stage on each output and four more parts. restoreState keeps
 * the ratio and decibel input fields in step.
 */
package matching;

import schematic.Component;
import schematic.SchematicElement;
import schematic.Junction;
import schematic.Polyline;
import schematic.TextLabel;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.UnitFormatter;
import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.InfoRow;
import calc2.Message;
import calc2.DataMap;
import calc2.Solver;

import numeric.Complex;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each part is held twice: the Nominal field is the exact computed value and the plain field is
 * its series-rounded counterpart. The response formulas use only the rounded set, so the reported
 * levels include rounding error.
 */
final class WilkinsonDivider extends CircuitComponent {
    /**
     * Stored in hertz; calculate converts it from the MHz input.
     */
    private double frequency;
    private double z0;
    /**
     * Compared with 1.0 exactly, so only an input of precisely 1 takes the single-stage path.
     */
    private double mode;
    private double r1Nominal;
    private double c1Nominal;
    private double c2Nominal;
    private double c3Nominal;
    /**
     * C4, C5, L3 and L4 belong to the second stage. computeTable assigns their nominal values only
     * when the ratio is not 1.
     */
    private double c4Nominal;
    private double c5Nominal;
    private double l1Nominal;
    private double l2Nominal;
    private double l3Nominal;
    private double l4Nominal;
    private double r1;
    private double c1;
    private double c2;
    private double c3;
    private double c4;
    private double c5;
    private double l1;
    private double l2;
    private double l3;
    private double l4;

    // Output 1 to input ratio in dB
    private double voltageV2() {
        // Computes the angular frequency ω = 2πf; a 1000 MHz input gives about 6.283e9 rad/s. The
        // result is the magnitude of a complex numerator over a complex denominator, each built as
        // real part then imaginary part, converted to decibels. C1 appears in neither branch.
        final double omega = frequency * 6.283185307179586d;
        final double omega2 = omega * omega;
        // Single-stage closed form. The denominator is identical in voltageV3; only the numerator
        // differs, using c3 and l2 here where voltageV3 uses c2 and l1.
        if (mode == 1.0) {
            final double z0r1 = z0 * r1;
            final double c3l2 = c3 * l2;
            final double imagTerm = l2 * z0 + l1 * z0 + l2 * r1;
            return UnitFormatter.ratioToDb20(new Complex(z0r1 * (z0 - c3l2 * z0 * omega2), z0 * omega * imagTerm)
                    .divide((((c2 * c3 * l1 * l2 * omega2 - c3l2 - c2 * l1) * r1 * z0 - l1 * 2.0 * l2) * z0
                            - l1 * l2 * r1) * omega2 + z0r1 * z0,
                    (imagTerm + l1 * r1 - (c3 * z0 + c2 * z0 + c3 * r1 + r1 * c2) * l1 * l2 * omega2) * z0 * omega)
                    .magnitude());
        }
        // Two-stage case. The denominator spans r1, c2 to c5 and l1 to l4 and is written out again
        // with the same terms in voltageV3, so an edit to one copy must be made to both.
        final double c3c5 = c3 * c5;
        final double c3c5l2 = c3c5 * l2;
        final double c5l4 = c5 * l4;
        final double c5l2 = c5 * l2;
        final double c3l2 = c3 * l2;
        final double l2PlusL1 = l2 + l1;
        final double r1z0 = r1 * z0;
        final double l2PlusL1Z0 = l2PlusL1 * z0;
        final double l4PlusL2 = l4 + l2;
        // At ω = 0 the real part reduces to z0·r1·z0 and the imaginary part vanishes; the
        // denominator also reduces to r1z0·z0, so the ratio is 1, or 0 dB at DC. The mode-1 branch
        // gives the same result.
        final Complex numerator = new Complex(z0 * (((c3c5l2 * l4 * omega2 - c5l4 - c5l2 - c3l2) * r1
                * z0 - l2PlusL1 * l4) * omega2 + r1z0),
                z0 * omega * (l2PlusL1Z0 + l4PlusL2 * r1 - (c5l2 * z0 + c5 * l1 * z0 + c3l2 * r1) * l4 * omega2));
        final double c2c3 = c2 * c3;
        final double c2c3c4 = c2c3 * c4;
        final double c3c4 = c3 * c4;
        final double c3c4c5 = c3c4 * c5;
        final double c2c4 = c2 * c4;
        final double c2c4c5l1 = c2c4 * c5 * l1;
        final double c2c5 = c2 * c5;
        final double c4c5 = c4 * c5;
        final double c5PlusC4 = c5 + c4;
        final double c5PlusC4L2 = c5PlusC4 * l2;
        final double c3PlusC2 = c3 + c2;
        final double cSum = c5PlusC4 + c3 + c2;
        final double cSumL1L2 = cSum * l1 * l2;
        final double c2l1 = c2 * l1;
        final double c5l4PlusC4l3 = c5l4 + c4 * l3;
        final double l4PlusL3 = l4 + l3;
        final double c5PlusC4C2 = c5PlusC4 * c2;
        final double l1l2 = l1 * l2;
        return UnitFormatter.ratioToDb20(numerator.divide((((((c2c3c4 * c5 * l1 * l2 * l3 * l4 * omega2
                - c3c4c5 * l2 * l3 * l4 - c2c4c5l1 * l3 * l4 - c3c4c5 * l1 * l2 * l4
                - c2c3 * c5 * l1 * l2 * l4 - c2c4c5l1 * l2 * l3 - c2c3c4 * l1 * l2 * l3) * r1 * z0
                - (c3c5 + c2c5 + c3c4 + c2c4) * l1 * l2 * l3 * l4) * z0 - c2c3 * l1 * l2 * l3 * l4 * r1) * omega2
                + (((c4c5 * l3 + c3c5l2 + c4c5 * l1 + c2c5 * l1) * l4 + (c4c5 * l2 + c3c4 * l2 + c2c4 * l1) * l3
                + (c4c5 + c2c5 + c3c4 + c2c3) * l1 * l2) * r1 * z0
                + (c5PlusC4L2 * l3 + ((l3 + l2) * c5PlusC4 + c3PlusC2 * l2) * l1) * l4 + cSumL1L2 * l3) * z0
                + (c3l2 * l3 * l4 + c2l1 * l3 * l4 + c3 * l1 * l2 * l4 + c2l1 * l2 * l3) * r1) * omega2
                - ((c5l4PlusC4l3 + (c5 + c3) * l2 + (c4 + c2) * l1) * r1 * z0 + l2PlusL1 * l4PlusL3
                + 2.0 * l1 * l2) * z0 - (l3 + l1) * l4PlusL2 * r1) * omega2 + r1z0 * z0,
                omega * (((((((c4 * l2 + c4 * l1) * l3 + (c4 + c3 + c2) * l1 * l2) * c5 * l4
                + (c4c5 + c3c4 + c2c4) * l1 * l2 * l3) * z0 + (((c5PlusC4 * c3 * l2 + c5PlusC4C2 * l1) * l3
                + (c3c5 + c3c4 + c2c3) * l1 * l2) * l4 + (c2c5 + c2c4 + c2c3) * l1 * l2 * l3) * r1
                - (c3PlusC2 * c4 * c5 * z0 + c5PlusC4C2 * c3 * r1) * l1 * l2 * l3 * l4 * omega2) * z0
                + c3PlusC2 * l1 * l2 * l3 * l4) * omega2 - ((c5l4PlusC4l3 * l2 + (c5l4PlusC4l3 + cSum * l2) * l1) * z0
                + ((c5PlusC4 * l3 + c3l2 + (c5PlusC4 + c2) * l1) * l4 + (c5PlusC4L2 + c3l2 + c2l1) * l3
                + cSumL1L2) * r1) * z0 - l2 * l3 * l4 - l1 * l3 * l4 - l4 * l1l2 - l1l2 * l3) * omega2
                + (l2PlusL1Z0 + (l4PlusL3 + l2 + l1) * r1) * z0)).magnitude());
    }

    // Output 2 to input ratio in dB
    private double voltageV3() {
        // Mirrors voltageV2 for the other output, using the same frequency conversion and the same
        // split between the single-stage and two-stage cases.
        final double omega = frequency * 6.283185307179586d;
        final double omega2 = omega * omega;
        if (mode == 1.0) {
            final double z0r1 = z0 * r1;
            final double c2l1 = c2 * l1;
            final double lSumZ0 = l2 * z0 + l1 * z0;
            final double l1r1 = l1 * r1;
            return UnitFormatter.ratioToDb20(new Complex(z0r1 * (z0 - c2l1 * z0 * omega2), z0 * omega * (lSumZ0 + l1r1))
                    .divide((((c2 * c3 * l1 * l2 * omega2 - c3 * l2 - c2l1) * r1 * z0 - 2.0 * l1 * l2) * z0
                            - l1 * l2 * r1) * omega2 + z0r1 * z0,
                    (lSumZ0 + l2 * r1 + l1r1 - (c3 * z0 + c2 * z0 + c3 * r1 + c2 * r1) * l1 * l2 * omega2) * z0 * omega)
                    .magnitude());
        }
        final double c2c4 = c2 * c4;
        final double c2c4l1 = c2c4 * l1;
        final double c4l3 = c4 * l3;
        final double c4l1 = c4 * l1;
        final double c2l1 = c2 * l1;
        final double l2PlusL1 = l2 + l1;
        final double r1z0 = r1 * z0;
        final double l2PlusL1Z0 = l2PlusL1 * z0;
        final double l3PlusL1 = l3 + l1;
        final double c4l2 = c4 * l2;
        // The numerator is built from the V2-side parts c2, c4, l1 and l3, mirroring voltageV2's
        // use of c3, c5, l2 and l4. Because the denominator that follows matches voltageV2's, the
        // two outputs differ only through this term.
        final Complex numerator = new Complex(z0 * (((c2c4l1 * l3 * omega2 - c4l3 - c4l1
                - c2l1) * r1 * z0 - l2PlusL1 * l3) * omega2 + r1z0),
                z0 * omega * (l2PlusL1Z0 + l3PlusL1 * r1 - (c4l2 * z0 + c4l1 * z0 + c2l1 * r1) * l3 * omega2));
        final double c2c3 = c2 * c3;
        final double c2c3c4 = c2c3 * c4;
        final double c3c4 = c3 * c4;
        final double c3c4c5 = c3c4 * c5;
        final double c2c4c5l1 = c2c4 * c5 * l1;
        final double c3c5 = c3 * c5;
        final double c2c5 = c2 * c5;
        final double c4c5 = c4 * c5;
        final double c5PlusC4 = c5 + c4;
        final double c5PlusC4L2 = c5PlusC4 * l2;
        final double c3PlusC2 = c3 + c2;
        final double cSum = c5PlusC4 + c3 + c2;
        final double cSumL1L2 = cSum * l1 * l2;
        final double c3l2 = c3 * l2;
        final double c5l4PlusC4l3 = c5 * l4 + c4l3;
        final double l4PlusL3 = l4 + l3;
        final double c5PlusC4C2 = c5PlusC4 * c2;
        final double l1l2 = l1 * l2;
        return UnitFormatter.ratioToDb20(numerator.divide((((((c2c3c4 * c5 * l1 * l2 * l3 * l4 * omega2
                - c3c4c5 * l2 * l3 * l4 - c2c4c5l1 * l3 * l4 - c3c4c5 * l1 * l2 * l4
                - c2c3 * c5 * l1 * l2 * l4 - c2c4c5l1 * l2 * l3 - c2c3c4 * l1 * l2 * l3) * r1 * z0
                - (c3c5 + c2c5 + c3c4 + c2c4) * l1 * l2 * l3 * l4) * z0 - c2c3 * l1 * l2 * l3 * l4 * r1) * omega2
                + (((c4c5 * l3 + c3c5 * l2 + c4c5 * l1 + c2c5 * l1) * l4 + (c4c5 * l2 + c3c4 * l2 + c2c4l1) * l3
                + (c4c5 + c2c5 + c3c4 + c2c3) * l1 * l2) * r1 * z0
                + (c5PlusC4L2 * l3 + ((l3 + l2) * c5PlusC4 + c3PlusC2 * l2) * l1) * l4 + cSumL1L2 * l3) * z0
                + (c3l2 * l3 * l4 + c2l1 * l3 * l4 + c3 * l1 * l2 * l4 + c2l1 * l2 * l3) * r1) * omega2
                - ((c5l4PlusC4l3 + (c5 + c3) * l2 + (c4 + c2) * l1) * r1 * z0 + l2PlusL1 * l4PlusL3
                + 2.0 * l1 * l2) * z0 - l3PlusL1 * (l4 + l2) * r1) * omega2 + r1z0 * z0,
                omega * (((((((c4l2 + c4l1) * l3 + (c4 + c3 + c2) * l1 * l2) * c5 * l4
                + (c4c5 + c3c4 + c2c4) * l1 * l2 * l3) * z0 + (((c5PlusC4 * c3 * l2 + c5PlusC4C2 * l1) * l3
                + (c3c5 + c3c4 + c2c3) * l1 * l2) * l4 + (c2c5 + c2c4 + c2c3) * l1 * l2 * l3) * r1
                - (c4 * c3PlusC2 * c5 * z0 + c5PlusC4C2 * c3 * r1) * l1 * l2 * l3 * l4 * omega2) * z0
                + c3PlusC2 * l1 * l2 * l3 * l4) * omega2 - ((c5l4PlusC4l3 * l2 + (c5l4PlusC4l3 + cSum * l2) * l1) * z0
                + ((c5PlusC4 * l3 + c3l2 + (c5PlusC4 + c2) * l1) * l4 + (c5PlusC4L2 + c3l2 + c2l1) * l3
                + cSumL1L2) * r1) * z0 - l2 * l3 * l4 - l1 * l3 * l4 - l1l2 * l4 - l1l2 * l3) * omega2
                + (l2PlusL1Z0 + (l4PlusL3 + l2 + l1) * r1) * z0)).magnitude());
    }

    /**
     * Looks up one part by its schematic name and returns its nominal and rounded values with the
     * same kind code getPrimaryItems uses. Any other name, including V2 and V3, yields null, and
     * isPrimary plays no part in the choice.
     */
    @Override
    public final ComponentValue findNode(final String elementName, final boolean isPrimary) {
        switch (elementName) {
            case "R1":
                return new ComponentValue(this, elementName, 1, r1Nominal, r1);
            case "C1":
                return new ComponentValue(this, elementName, 4, c1Nominal, c1);
            case "C2":
                return new ComponentValue(this, elementName, 4, c2Nominal, c2);
            case "C3":
                return new ComponentValue(this, elementName, 4, c3Nominal, c3);
            case "C4":
                return new ComponentValue(this, elementName, 4, c4Nominal, c4);
            case "C5":
                return new ComponentValue(this, elementName, 4, c5Nominal, c5);
            case "L1":
                return new ComponentValue(this, elementName, 7, l1Nominal, l1);
            case "L2":
                return new ComponentValue(this, elementName, 7, l2Nominal, l2);
            case "L3":
                return new ComponentValue(this, elementName, 7, l3Nominal, l3);
            case "L4":
                return new ComponentValue(this, elementName, 7, l4Nominal, l4);
        }
        return null;
    }

    /**
     * Registers the four input fields under the keys that calculate and restoreState read. Each
     * Message carries a default text plus a lower and an upper bound, so a new divider starts at
     * 1000 MHz, 50 Ω and a ratio of 1. calculate never reads D; D is only mirrored against R by
     * restoreState.
     */
    WilkinsonDivider(int id) {
        super(LumpedNetworkType.LumpedWilkinsonDivider, id);
        // Input fields with default text and allowed range.
        final AbstractMap ctx = this.getContext();
        ctx.put("Freq", new Message(3, R.string.ImpMatchInFreqMHz, "1000", 1E-6, 1E6));
        ctx.put("Z", new Message(3, R.string.ImpMatchInZ, "50", 1, 10000));
        ctx.put("R", new Message(3, R.string.ImpMatchInRatio, "1", 0.001, 1000));
        ctx.put("D", new Message(3, R.string.ImpMatchInRatioDb, "0", -60, 60));
    }

    /**
     * Draws the single-stage circuit on a fixed grid. The input enters at y 150 into the node at x
     * 125, where C1 goes to ground. L1 runs along y 200 to the V2 node and L2 along y 100 to the
     * V3 node, both at x 275, where R1 bridges them and C2 and C3 go to ground. Leads carry each
     * output to x 400. The method is static so LumpedNetworkType can show the drawing before any
     * calculation; getDisplayItems reuses it for a ratio of 1.
     */
    public static ArrayList defaultLayout() {
        ArrayList items = new ArrayList();
        items.add(new Component(275F, 175F, SchematicElement.RESISTOR_VERTICAL, "R1", 20F, -20F, 20F, -40F));
        items.add(new Component(125F, 50F, SchematicElement.CAPACITOR_VERTICAL, "C1", 10F, 0.0F, 10F, -45F));
        items.add(new Component(275F, 275F, SchematicElement.CAPACITOR_VERTICAL, "C2", 10F, 0.0F, 10F, -45F));
        items.add(new Component(275F, 50F, SchematicElement.CAPACITOR_VERTICAL, "C3", 10F, 0.0F, 10F, -45F));
        items.add(new Component(150F, 200F, SchematicElement.INDUCTOR, "L1", -10F, -25F, 25F, -25F));
        items.add(new Component(150F, 100F, SchematicElement.INDUCTOR, "L2", -10F, 20F, 25F, 20F));
        items.add(new Component(125F, 0.0F, SchematicElement.GROUND));
        items.add(new Component(275F, 300F, SchematicElement.GROUND_UP));
        items.add(new Component(275F, 0.0F, SchematicElement.GROUND));
        items.add(new Polyline(new float[]{
                        0.0F, 125F
                }, new float[]{
                        150F, 150F
                }));
        items.add(new Polyline(new float[]{
                        125F, 125F
                }, new float[]{
                        75F, 200F
                }));
        items.add(new Polyline(new float[]{
                        275F, 275F, 400F
                }, new float[]{
                        225F, 200F, 200F
                }));
        items.add(new Polyline(new float[]{
                        275F, 275F, 400F
                }, new float[]{
                        75F, 100F, 100F
                }));
        items.add(new Junction(125F, 100F));
        items.add(new Junction(125F, 150F));
        items.add(new Junction(275F, 100F));
        items.add(new Junction(275F, 200F));
        // The 0 dB tag marks the input as the reference level for the two output readings.
        items.add(new TextLabel(0.0F, 160F, UnitFormatter.formatDb(0.0D)));
        items.add(new TextLabel("V2", 400F, 175F, 1));
        items.add(new TextLabel("V3", 400F, 110F, 1));
        return items;
    }

    /**
     * Order is fixed: R1, the first-stage capacitors and inductors, then the second-stage parts
     * only when the ratio is not exactly 1, then the two dB rows. Each call re-evaluates both
     * response formulas from the current rounded values.
     */
    @Override
    public final ArrayList getPrimaryItems(boolean detailed) {
        ArrayList values = new ArrayList();
        values.add(new ComponentValue(this, "R1", 1, r1Nominal, r1));
        values.add(new ComponentValue(this, "C1", 4, c1Nominal, c1));
        values.add(new ComponentValue(this, "C2", 4, c2Nominal, c2));
        values.add(new ComponentValue(this, "C3", 4, c3Nominal, c3));
        values.add(new ComponentValue(this, "L1", 7, l1Nominal, l1));
        values.add(new ComponentValue(this, "L2", 7, l2Nominal, l2));
        if (mode != 1.0) {
            values.add(new ComponentValue(this, "C4", 4, c4Nominal, c4));
            values.add(new ComponentValue(this, "C5", 4, c5Nominal, c5));
            values.add(new ComponentValue(this, "L3", 7, l3Nominal, l3));
            values.add(new ComponentValue(this, "L4", 7, l4Nominal, l4));
        }
        values.add(new ComponentValue(this, "V2", -49, UnitFormatter.formatDb(voltageV2())));
        values.add(new ComponentValue(this, "V3", -49, UnitFormatter.formatDb(voltageV3())));
        return values;
    }

    /**
     * Returns the same fixed arrays whatever the inputs or part values.
     */
    @Override
    public final float[][] getCurve() {
        return new float[][]{{1f}, {1f}, {1f, 1f}};
    }

    /**
     * Repeats the two dB levels as labelled info rows, evaluating both response formulas afresh on
     * every call.
     */
    @Override
    public final ArrayList getSecondaryItems(boolean detailed) {
        ArrayList items = new ArrayList();
        items.add(new InfoRow(TheApp.getStringById(R.string.ImpLumpO1toI), UnitFormatter.formatDb(voltageV2())));
        items.add(new InfoRow(TheApp.getStringById(R.string.ImpLumpO2toI), UnitFormatter.formatDb(voltageV3())));
        return items;
    }

    /**
     * Picks the drawing that matches the part count. For any ratio other than 1 it builds a
     * two-stage layout whose extra L-C sections sit between x 300 and x 425, which pushes the
     * outputs out to x 550; otherwise it returns defaultLayout.
     */
    @Override
    public final ArrayList getDisplayItems(boolean detailed) {
        if (mode != 1.0) {
            ArrayList items = new ArrayList();
            items.add(new Component(275F, 175F, SchematicElement.RESISTOR_VERTICAL, "R1", 20F, -30F, 45F, -30F));
            items.add(new Component(125F, 50F, SchematicElement.CAPACITOR_VERTICAL, "C1", 10F, 0.0F, 10F, -45F));
            items.add(new Component(275F, 275F, SchematicElement.CAPACITOR_VERTICAL, "C2", 10F, 0.0F, 10F, -45F));
            items.add(new Component(275F, 50F, SchematicElement.CAPACITOR_VERTICAL, "C3", 10F, 0.0F, 10F, -45F));
            items.add(new Component(425F, 275F, SchematicElement.CAPACITOR_VERTICAL, "C4", 10F, 0.0F, 10F, -45F));
            items.add(new Component(425F, 50F, SchematicElement.CAPACITOR_VERTICAL, "C5", 10F, 0.0F, 10F, -45F));
            items.add(new Component(150F, 200F, SchematicElement.INDUCTOR, "L1", -10F, -25F, 25F, -25F));
            items.add(new Component(150F, 100F, SchematicElement.INDUCTOR, "L2", -10F, 20F, 25F, 20F));
            items.add(new Component(300F, 200F, SchematicElement.INDUCTOR, "L3", 10F, -25F, 45F, -25F));
            items.add(new Component(300F, 100F, SchematicElement.INDUCTOR, "L4", 10F, 20F, 45F, 20F));
            items.add(new Component(125F, 0.0F, SchematicElement.GROUND));
            items.add(new Component(275F, 300F, SchematicElement.GROUND_UP));
            items.add(new Component(275F, 0.0F, SchematicElement.GROUND));
            items.add(new Component(425F, 300F, SchematicElement.GROUND_UP));
            items.add(new Component(425F, 0.0F, SchematicElement.GROUND));
            items.add(new Polyline(new float[]{
                            0.0F, 125F
                    }, new float[]{
                            150F, 150F
                    }));
            items.add(new Polyline(new float[]{
                            125F, 125F
                    }, new float[]{
                            75F, 200F
                    }));
            // The leads at x 275 stop at the first-stage nodes instead of running to the outputs,
            // because L3 and L4 now continue the two paths.
            items.add(new Polyline(new float[]{
                            275F, 275F
                    }, new float[]{
                            200F, 225F
                    }));
            items.add(new Polyline(new float[]{
                            275F, 275F
                    }, new float[]{
                            75F, 100F
                    }));
            items.add(new Polyline(new float[]{
                            425F, 425F, 550F
                    }, new float[]{
                            225F, 200F, 200F
                    }));
            items.add(new Polyline(new float[]{
                            425F, 425F, 550F
                    }, new float[]{
                            75F, 100F, 100F
                    }));
            items.add(new Junction(125F, 100F));
            items.add(new Junction(125F, 150F));
            items.add(new Junction(275F, 100F));
            items.add(new Junction(275F, 200F));
            items.add(new Junction(425F, 100F));
            items.add(new Junction(425F, 200F));
            items.add(new TextLabel(0.0F, 160F, UnitFormatter.formatDb(0.0D)));
            items.add(new TextLabel("V2", 550F, 175F, 1));
            items.add(new TextLabel("V3", 550F, 110F, 1));
            return items;
        } else {
            return defaultLayout();
        }
    }

    @Override
    public final void computeTable(double frequencies[], double f0s[], double f1s[]) {
        // Each quarter-wave arm of impedance Za becomes L = Za/ω with C = 1/(Za·ω) at both ends.
        // With k = 1/mode (the power ratio V3²/V2² is 1/mode²), the arm to V2 has Z0·sqrt(k(1 +
        // k²)), the arm to V3 Z0·sqrt((1 + k²)/k³), and R1 = Z0(k + 1/k). An unequal split
        // leaves V2 at Z0·k and V3 at Z0/k, which the second stage turns back to Z0 with arms of
        // Z0·sqrt(k) and Z0/sqrt(k). The equal split at 1 GHz and 50 Ω gives R1 = 100, L1 = L2 =
        // 11.25 nH, C2 = C3 = 2.251 pF and C1 = 4.502 pF.
        final double omega = frequency * 6.283185307179586d;
        // Worked unequal case, ratio 2 at 1 GHz and 50 Ω: k = 0.5, z2 ≈ 39.53 Ω, z3 ≈ 158.1 Ω and
        // R1 = 50·(0.5 + 2) = 125 Ω. That gives L1 ≈ 6.29 nH and L2 ≈ 25.16 nH.
        final double k = 1.0 / mode;
        final double z2 = z0 * Math.sqrt(k * (1.0 + k * k));
        final double z3 = z0 * Math.sqrt((1.0 + k * k) / (k * k * k));
        r1Nominal = z0 * (k + 1.0 / k);
        l1Nominal = z2 / omega;
        l2Nominal = z3 / omega;
        // C1 sits at the input node where both arms begin, so it carries the start capacitance of
        // both arms: for the ratio-2 case, 4.03 + 1.01 ≈ 5.03 pF.
        c1Nominal = 1.0 / (z2 * omega) + 1.0 / (z3 * omega);
        c2Nominal = 1.0 / (z2 * omega);
        c3Nominal = 1.0 / (z3 * omega);
        if (mode != 1.0) {
            // Writing C as 1/(L·ω²) equals 1/(Za·ω) for the arm impedance Za, so the second stage
            // keeps the same quarter-wave rule. For ratio 2 at 1 GHz: L3 ≈ 5.63 nH with C4 ≈ 4.50
            // pF, and L4 ≈ 11.25 nH with C5 ≈ 2.25 pF.
            l3Nominal = z0 * Math.sqrt(k) / omega;
            l4Nominal = z0 / Math.sqrt(k) / omega;
            c4Nominal = 1.0 / (l3Nominal * omega * omega);
            c5Nominal = 1.0 / (l4Nominal * omega * omega);
            // At each first-stage output node, the end capacitor of the first arm and the start
            // capacitor of the second arm both go to ground in parallel, so they merge into C2 and
            // C3; C4 and C5 remain only at the far ends. For ratio 2 this gives C2 ≈ 4.03 + 4.50 =
            // 8.53 pF and C3 ≈ 1.01 + 2.25 = 3.26 pF.
            c2Nominal += c4Nominal;
            c3Nominal += c5Nominal;
        }
        // Must run after all nominal values are set, so that the rounded values the response
        // formulas read follow the new design.
        computeResponse(frequencies, f0s, f1s);
    }

    @Override
    public final void computeResponse(double frequencies[], double f0s[], double f1s[]) {
        // Snaps each part with Solver.roundToSeries against the table passed for its kind: the
        // first array for R1, the second for the capacitors, the third for the inductors. All ten
        // parts are rounded whatever the ratio.
        r1 = Solver.roundToSeries(r1Nominal, frequencies);
        c1 = Solver.roundToSeries(c1Nominal, f0s);
        c2 = Solver.roundToSeries(c2Nominal, f0s);
        c3 = Solver.roundToSeries(c3Nominal, f0s);
        c4 = Solver.roundToSeries(c4Nominal, f0s);
        c5 = Solver.roundToSeries(c5Nominal, f0s);
        l1 = Solver.roundToSeries(l1Nominal, f1s);
        l2 = Solver.roundToSeries(l2Nominal, f1s);
        l3 = Solver.roundToSeries(l3Nominal, f1s);
        l4 = Solver.roundToSeries(l4Nominal, f1s);
    }

    @Override
    public final void calculate(DataMap params) throws AnalysisException {
        // The frequency is entered in MHz; mode is the ratio V2/V3 of the two outputs.
        frequency = params.getDouble("Freq") * 1E06;
        z0 = params.getDouble("Z");
        mode = params.getDouble("R");
    }

    @Override
    public final void restoreState(HashMap result, Object k, Object v) {
        // Mirrors the ratio and decibel fields into the result map: a change to R writes the
        // matching D, a change to D writes the matching R, and any other key adds nothing. A ratio
        // that is zero, negative or unparsable has no decibel form, so D is set to empty text
        // instead of being left stale.
        if (k.equals("R")) {
            double r;
            try {
                r = UnitFormatter.parseValue(v.toString());
                if (r > 0.0) {
                    result.put("D", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(r)));
                    return;
                }
            } catch (NumberFormatException ignored) {
            }
            result.put("D", "");
        } else if (k.equals("D")) {
            // No sign check is made here; R is set to empty text only when parsing throws
            // NumberFormatException.
            try {
                result.put("R", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(UnitFormatter.parseValue(v.toString()))));
            } catch (NumberFormatException ignored) {
                result.put("R", "");
            }
        }
    }
}
