/*
 * Models a two-op-amp amplifier with differential input and output whose gain is set by switching
 * extra R1 paths in parallel with a fixed R1.1 between the inverting inputs, where gain = 2·R2/R +
 * 1. The constructor registers the user inputs under the keys Sw, SwR, Unit, Base, Gains and Freq.
 * calculate reads those inputs back, turns the gain list into sorted ratios and sizes the result
 * arrays, so it must run before computeTable. computeTable sizes the resistors, rounds them to the
 * series, recomputes the gains they actually give and picks Rs. The item and node methods format
 * those arrays, and getDisplayItems draws one schematic stage per extra gain, placed to the left
 * of a shared base layout.
 */
package amplifier;

import schematic.Component;
import schematic.SchematicElement;
import schematic.Junction;
import schematic.Polyline;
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

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Results are kept in fields rather than returned, so the report and drawing methods read whatever
 * the last calculate and computeTable calls left behind.
 */
final class SwitchedGainAmplifier extends CircuitComponent
        implements Serializable {

    // ========== INNER TYPES ==========

    private enum SwitchPosition {
        /**
         * Side placement: each switched path is one R1.i in series with the switch.
         */
        SideSw(R.string.SwGainInSideSw),
        /**
         * Center placement: the switch sits between two R1.i resistors, so the path is twice R1.i
         * plus the switch resistance.
         */
        CenterSw(R.string.SwGainInCenterSw);
        private final String label;

        /**
         * The label is looked up once, when the enum class initializes, and is fixed from then on.
         */
        SwitchPosition(final int resId) {
            label = TheApp.getStringById(resId);
        }

        /**
         * Returning the looked-up label makes choice lists show that text instead of the constant
         * name.
         */
        @Override
        public final String toString() {
            return label;
        }
    }

    /**
     * VV means gains are plain voltage ratios; dB entries are converted with
     * UnitFormatter.dbToRatio in calculate.
     */
    private enum GainUnit {
        VV(R.string.LblVV),
        dB(R.string.LblDb);
        private final String label;

        GainUnit(final int resId) {
            label = TheApp.getStringById(resId);
        }

        @Override
        public final String toString() {
            return label;
        }
    }

    // ========== CONSTANTS ==========

    private static final float R1_SPACING = 75.0F;
    /**
     * After n gains the running offset in getDisplayItems ends at 75 - 75·(n-1), and the drawing
     * is shifted right by max(0, -EDGE_GAP - offset); for four gains that is max(0, -25 + 150) =
     * 125.
     */
    private static final float EDGE_GAP = 25.0F;

    // ========== FIELDS ==========

    private SwitchPosition switchPlacement = SwitchPosition.SideSw;
    /**
     * Ohms added once per switched path; setting 0 (R1.1 alone) never gets it in computeGains or
     * stageImpedance.
     */
    private double switchResistance = 0.0;
    /**
     * Overwritten by calculate; it only decides whether gains are read and listed as ratios or as
     * dB.
     */
    private GainUnit gainUnit = GainUnit.VV;
    /**
     * Requested gains as voltage ratios, sorted ascending by calculate; index 0 is the lowest
     * gain, served by R1.1 alone.
     */
    private double[] gains = null;
    private double frequency = 1e5;
    /**
     * Index of the gain equal to the Base input, or -1 when no entry matches exactly;
     * updateRsValue uses it to choose how Rs is found.
     */
    private int baseIndex = -1;

    /**
     * Calculated R1 values before rounding; entry 0 is -1 exactly when the lowest gain is 1.
     */
    private double[] r1Values = null;
    /**
     * Calculated R2, set to 1050 in computeTable; -1 until then.
     */
    private double r2Value = -1.0;
    private double rsValue = -1.0;

    /**
     * r1Values rounded by Solver.roundToSeries; computeGains works from these, not from r1Values.
     */
    private double[] r1Loaded = null;
    /**
     * R2 rounded to the series; every R1 value and achieved gain is derived from it.
     */
    private double feedbackResistor = -1.0;

    /**
     * Gains the rounded parts actually give, as ratios, one per entry of gains.
     */
    private double[] gainValues = null;

    // ========== CONSTRUCTOR ==========

    SwitchedGainAmplifier(final int dummy) {
        super(AmplifierType.SwGainDiffInDiffOutAmplifier, dummy);
        // Each key put here must match the key calculate reads back from its DataMap.
        final AbstractMap defaultInputs = getContext();
        // Unit defaults to dB even though the field starts at VV, so the default list 0 3 6 9 and
        // Base 6 are read as decibels.
        final GainUnit defaultUnit = GainUnit.dB;
        defaultInputs.put("Sw",
                new Message(5, R.string.SwGainInSwitch,
                        switchPlacement, SwitchPosition.values()));
        defaultInputs.put("SwR",
                new Message(3, R.string.SwGainInSwR, "60", 0.0, 1e3));
        defaultInputs.put("Unit",
                new Message(5, R.string.AmpInGainUnit,
                        defaultUnit, GainUnit.values()));
        defaultInputs.put("Base",
                new Message(3, R.string.AmpInBase, "6", -1e3, 1e6));
        // calculate splits this text on spaces and newlines.
        defaultInputs.put("Gains",
                new Message(1, R.string.AmpInGains, "0 3 6 9"));
        defaultInputs.put("Freq",
                new Message(3, R.string.AmpInFreq, "100k", 1.0, 1e12));
    }

    // ========== HELPERS ==========

    private void computeGains(final double rf) {
        // num is the 2·R2 numerator of gain = num / R + 1, with R the resistance between the
        // inverting inputs.
        final double num = rf * 2.0;
        int k = 0;
        final double r1eq0 = r1Loaded[0];
        // R1.1 is present: setting 0 uses it alone, and each later setting puts its switched path
        // in parallel with it.
        if (r1eq0 > 0.0) {
            gainValues[k] = num / r1eq0 + 1.0;
            k++;
            switch (switchPlacement) {
                case CenterSw: {
                    while (k < gains.length) {
                        final double beta = r1Loaded[k];
                        final double r1eq = beta * 2.0 + switchResistance;
                        // Example: rf 1050, r1eq0 2100, beta 495, switch 60 gives r1eq 1050; 2100
                        // ∥ 1050 = 700, so the gain is 2100/700 + 1 = 4.
                        gainValues[k] = num / (r1eq0 * r1eq / (r1eq0 + r1eq)) + 1.0;
                        k++;
                    }
                    break;
                }
                case SideSw: {
                    while (k < gains.length) {
                        final double beta = r1Loaded[k];
                        final double r1eq = beta + switchResistance;
                        // Same as the center case with a single R1.i: beta 990 plus 60 gives 1050
                        // and again a gain of 4.
                        gainValues[k] = num / (r1eq0 * r1eq / (r1eq0 + r1eq)) + 1.0;
                        k++;
                    }
                    break;
                }
                default:
                    break;
            }
        } else {
            // R1.1 is left out (rounded value not positive): setting 0 is unity, and each other
            // setting uses its switched path alone.
            gainValues[k] = 1.0;
            k++;
            switch (switchPlacement) {
                case CenterSw: {
                    while (k < gains.length) {
                        final double beta = r1Loaded[k];
                        final double r = beta * 2.0 + switchResistance;
                        // Example: beta 2·2515 plus 60 is 5090, so 2100/5090 + 1 ≈ 1.41, about 3
                        // dB.
                        gainValues[k] = num / r + 1.0;
                        k++;
                    }
                    break;
                }
                case SideSw: {
                    while (k < gains.length) {
                        final double beta = r1Loaded[k];
                        final double r = beta + switchResistance;
                        // Example: beta 5030 plus 60 is 5090, giving 2100/5090 + 1 ≈ 1.41, about 3
                        // dB.
                        gainValues[k] = num / r + 1.0;
                        k++;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    private void updateRsValue() {
        // With a matched Base, Rs equals that setting's impedance; otherwise it is the mean of the
        // lowest and highest settings' impedances. Example: if those are 700 and 400, Rs is 550.
        if (baseIndex >= 0)
            rsValue = stageImpedance(baseIndex);
        else
            rsValue = (stageImpedance(0) + stageImpedance(gains.length - 1)) * 0.5;
    }

    /**
     * Returns the value row for one labelled part (R1.i, R2, Rs, U1, U2),
     * or null for any other label.
     * When isExport=true, GBW rows are omitted.
     */
    @Override
    public final ComponentValue findNode(
            final String label, final boolean isExport) {
        // U1 and U2 share one row shape; the GBW figure comes from the highest gain.
        switch (label) {
            case "U1": case "U2": {
                final ComponentValue cv = new ComponentValue(
                        this, label, 47,
                        TheApp.getStringById(R.string.LblOA));
                if (!isExport)
                    cv.addRow(TheApp.getStringById(R.string.ICMinGBW),
                            UnitFormatter.formatHertz(gainBandwidth()));
                return cv;
            }
            case "Rs": {
                // Rs is not series-rounded, so the same value fills both value slots.
                return new ComponentValue(this, label, 1, rsValue, rsValue);
            }
            case "R2": {
                // Pairs the calculated 1050 with its series-rounded value.
                return new ComponentValue(this, label, 1, r2Value, feedbackResistor);
            }
        }
        // R1.N labels are 1-based, so N-1 indexes r1Values and r1Loaded. A suffix that is not a
        // number falls through to null.
        if (label.startsWith("R1.")) {
            try {
                final int index = Integer.parseInt(label.substring(3)) - 1;
                if (index < r1Values.length) {
                    final double rq = r1Values[index];
                    final double ideal = r1Loaded[index];
                    return new ComponentValue(this, label, 1, rq, ideal);
                }
            } catch (final NumberFormatException ignored) { }
        }
        return null;
    }

    /**
     * Returns the value rows: R2, Rs, then R1.i, S{i}, GdB{i}, Gvv{i}
     * per gain setting, then U1 and U2.
     * When isExport=true, GBW rows are omitted.
     */
    @Override
    public final ArrayList getPrimaryItems(final boolean isExport) {
        final ArrayList out = new ArrayList();
        out.add(new ComponentValue(this, "R2", 1, r2Value, feedbackResistor));
        out.add(new ComponentValue(this, "Rs", 1, rsValue, rsValue));
        // Each gain setting adds four rows. The S row shows switchResistance for every setting,
        // the first included.
        for (int i = 0; i < r1Values.length; i++) {
            final String ordinal = Integer.toString(i + 1);
            out.add(new ComponentValue(this, "R1." + ordinal,
                    1, r1Values[i], r1Loaded[i]));
            out.add(new ComponentValue(this, "S" + ordinal,
                    -49, UnitFormatter.formatResistanceCompact(switchResistance)));
            out.add(new ComponentValue(this, "GdB" + ordinal,
                    -49, UnitFormatter.formatDb(
                            UnitFormatter.ratioToDb20(gainValues[i]))));
            out.add(new ComponentValue(this, "Gvv" + ordinal,
                    -49, UnitFormatter.formatNumber(gainValues[i])));
        }
        // U1 and U2 get identical rows, and the GBW text is computed separately for each.
        final ComponentValue cvU1 = new ComponentValue(
                this, "U1", 47, TheApp.getStringById(R.string.LblOA));
        if (!isExport)
            cvU1.addRow(TheApp.getStringById(R.string.ICMinGBW),
                    UnitFormatter.formatHertz(gainBandwidth()));
        out.add(cvU1);
        final ComponentValue cvU2 = new ComponentValue(
                this, "U2", 47, TheApp.getStringById(R.string.LblOA));
        if (!isExport)
            cvU2.addRow(TheApp.getStringById(R.string.ICMinGBW),
                    UnitFormatter.formatHertz(gainBandwidth()));
        out.add(cvU2);
        return out;
    }

    @Override
    public final float[][] getCurve() {
        return new float[][]{new float[]{1f, 0.5f}, new float[]{1f},
                new float[]{1f}, new float[]{1f}, new float[]{1f}};
    }

    /**
     * Adds the AmpGains row and, unless isExport=true, the AmpGBW row.
     */
    @Override
    public final ArrayList getSecondaryItems(final boolean isExport) {
        final ArrayList tt = new ArrayList();
        final StringBuilder sb = new StringBuilder();
        // Joins the achieved gains in the chosen unit with spaces. The substring below trims the
        // trailing space, which relies on calculate guaranteeing at least one gain.
        for (final double g : gainValues) {
            double v = g;
            // Only dB needs conversion; VV ratios pass through unchanged.
            switch (gainUnit) {
                case dB:
                    v = UnitFormatter.ratioToDb20(v);
                    break;
            }
            sb.append(UnitFormatter.formatNumber(v)).append(" ");
        }
        // The header appends the unit label that GainUnit.toString returns.
        tt.add(new InfoRow(
                TheApp.getStringById(R.string.AmpGains) + ", " + gainUnit,
                sb.substring(0, sb.length() - 1)));
        if (!isExport)
            tt.add(new InfoRow(
                    TheApp.getStringById(R.string.AmpGBW),
                    UnitFormatter.formatHertz(gainBandwidth())));
        return tt;
    }

    // ========== DRAWING ==========

    // Each further stage is placed R1_SPACING to the left of the previous
    // one; afterwards everything is shifted right so the leftmost stage
    // stays clear of the input wires.

    @Override
    public final ArrayList getDisplayItems(final boolean freeform) {
        final ArrayList items = buildBaseLayout();
        final int n = gains.length;
        // Stage 2 lands at +75, stage 3 at 0, stage 4 at -75, and so on. Each stage is built
        // around its own origin and then moved by xOffset.
        float xOffset = R1_SPACING;
        for (int i = 1; i < n; i++) {
            // Both placements have their own builder; default falls back to the side layout.
            final ArrayList stg = switch (switchPlacement) {
                case CenterSw -> buildCenterStageLayout(i + 1);
                case SideSw -> buildSideStageLayout(i + 1);
                default -> buildSideStageLayout(i + 1);
            };
            for (final SchematicElement e : (ArrayList<SchematicElement>) stg) {
                e.translate(xOffset, 0.0F);
                items.add(e);
            }
            xOffset -= R1_SPACING;
        }
        // Shift everything right so no stage lies left of x = EDGE_GAP.
        final float shift = Math.max(0f, -EDGE_GAP - xOffset);
        // With four gains the shift is 125, so the stages move to 200, 125 and 50. With one or two
        // gains the shift is 0 and nothing moves.
        for (final SchematicElement e : (ArrayList<SchematicElement>) items)
            e.translate(shift, 0.0F);
        // The input wires are added after the shift, so they still start at x = 0 and stretch 50
        // past the shift to reach the moved Rs.
        final float w = shift + 50.0F;
        items.add(new Polyline(
                new float[]{0f, w},
                new float[]{200f, 200f}));
        items.add(new Polyline(
                new float[]{0f, w},
                new float[]{-200f, -200f}));
        return items;
    }

    /**
     * Builds a fixed schematic with two gain settings and a center switch,
     * complete with input wires.
     */
    static ArrayList buildPreviewLayout() {
        // Built entirely from literals, so it needs no prior calculate. Unlike getDisplayItems it
        // has no gain labels.
        final ArrayList transform = new ArrayList();
        // Op-amps.
        transform.add(new Component(200f, 225f, SchematicElement.OPAMP,
                "U1", 40f, -10f, 80f, -10f));
        transform.add(new Component(200f, -125f, SchematicElement.OPAMP_MIRRORED,
                "U2", 40f, -100f, 80f, -100f));
        // Rs at left side input.
        transform.add(new Component(75f, 200f, SchematicElement.RESISTOR,
                "Rs", 0f, 20f, 0f, -35f));
        transform.add(new Component(75f, -200f, SchematicElement.RESISTOR,
                "Rs", 0f, 20f, 0f, -35f));
        // Switched R1.2 pair with switch S1 between them.
        transform.add(new Component(75f, 125f, SchematicElement.RESISTOR_VERTICAL,
                "R1.2", 20f, -20f, 20f, -40f));
        transform.add(new Component(75f, 25f, SchematicElement.SWITCH_VERTICAL,
                "S1", 20f, -20f, 20f, -40f));
        transform.add(new Component(75f, -75f, SchematicElement.RESISTOR_VERTICAL,
                "R1.2", 20f, -20f, 20f, -40f));
        // R1.1.
        transform.add(new Component(150f, 25f, SchematicElement.RESISTOR_VERTICAL,
                "R1.1", 20f, -20f, 20f, -40f));
        // R2 feedback resistors.
        transform.add(new Component(275f, 100f, SchematicElement.RESISTOR,
                "R2", 0f, 20f, 0f, -35f));
        transform.add(new Component(275f, -100f, SchematicElement.RESISTOR,
                "R2", 0f, 20f, 0f, -35f));
        // Input wiring.
        transform.add(new Polyline(new float[]{0f, 50f},
                new float[]{200f, 200f}));
        transform.add(new Polyline(new float[]{0f, 50f},
                new float[]{-200f, -200f}));
        // Stage wiring.
        transform.add(new Polyline(new float[]{75f, 75f},
                new float[]{-25f, -50f}));
        // Here one polyline runs from the upper R1.2 straight to R1.1 at x = 150, with a junction
        // at its corner.
        transform.add(new Polyline(new float[]{75f, 150f, 150f},
                new float[]{150f, 150f, 50f}));
        transform.add(new Polyline(new float[]{150f, 250f},
                new float[]{100f, 100f}));
        transform.add(new Polyline(new float[]{75f, 150f, 150f},
                new float[]{-150f, -150f, -50f}));
        transform.add(new Polyline(new float[]{150f, 250f},
                new float[]{-100f, -100f}));
        // Output wiring.
        transform.add(new Polyline(new float[]{350f, 350f, 400f},
                new float[]{100f, 200f, 200f}));
        transform.add(new Polyline(new float[]{350f, 350f, 400f},
                new float[]{-100f, -200f, -200f}));
        // Junctions.
        transform.add(new Junction(150f, 150f));
        transform.add(new Junction(150f, 100f));
        transform.add(new Junction(150f, -100f));
        transform.add(new Junction(150f, -150f));
        transform.add(new Junction(350f, 175f));
        transform.add(new Junction(350f, -175f));
        return transform;
    }

    /**
     * Builds the parts shared by all switch placements: the op-amps,
     * Rs, R1.1, R2, their wiring and the labels of the first gain.
     */
    private static ArrayList buildBaseLayout() {
        // Coordinates are in the unshifted frame; getDisplayItems moves every item by the same
        // amount afterwards.
        final ArrayList transform = new ArrayList();
        // Op-amps.
        transform.add(new Component(200f, 225f, SchematicElement.OPAMP,
                "U1", 40f, -10f, 80f, -10f));
        transform.add(new Component(200f, -125f, SchematicElement.OPAMP_MIRRORED,
                "U2", 40f, -100f, 80f, -100f));
        // Rs at left side input.
        transform.add(new Component(75f, 200f, SchematicElement.RESISTOR,
                "Rs", 0f, 20f, 0f, -35f));
        transform.add(new Component(75f, -200f, SchematicElement.RESISTOR,
                "Rs", 0f, 20f, 0f, -35f));
        // R1.1 (common, always present).
        transform.add(new Component(150f, 25f, SchematicElement.RESISTOR_VERTICAL,
                "R1.1", 20f, -20f, 20f, -40f));
        // R2 feedback resistors.
        transform.add(new Component(275f, 100f, SchematicElement.RESISTOR,
                "R2", 0f, 20f, 0f, -35f));
        transform.add(new Component(275f, -100f, SchematicElement.RESISTOR,
                "R2", 0f, 20f, 0f, -35f));
        // Base stage wiring.
        transform.add(new Polyline(new float[]{150f, 150f},
                new float[]{150f, 50f}));
        transform.add(new Polyline(new float[]{150f, 250f},
                new float[]{100f, 100f}));
        transform.add(new Polyline(new float[]{150f, 150f},
                new float[]{-150f, -50f}));
        transform.add(new Polyline(new float[]{150f, 250f},
                new float[]{-100f, -100f}));
        // Output wiring.
        transform.add(new Polyline(new float[]{350f, 350f, 400f},
                new float[]{100f, 200f, 200f}));
        transform.add(new Polyline(new float[]{350f, 350f, 400f},
                new float[]{-100f, -200f, -200f}));
        // Junctions.
        transform.add(new Junction(150f, 100f));
        transform.add(new Junction(150f, -100f));
        transform.add(new Junction(350f, 175f));
        transform.add(new Junction(350f, -175f));
        // Stage gain labels.
        transform.add(new TextLabel("Gvv1", 150f, -275f));
        transform.add(new TextLabel("GdB1", 150f, -300f));
        return transform;
    }

    /**
     * Builds the layout for a center-switch stage (stage >= 2).
     * Contains R1.N (upper), switch S{N-1} (center), R1.N (lower),
     * wiring, junctions and gain labels.
     *
     * @param stage 2-based stage number
     * @return layout components for one center-switch stage
     */
    private static ArrayList buildCenterStageLayout(final int stage) {
        // Parts sit around x = 0. The wires and junctions at x = 75 meet the stage one R1_SPACING
        // to the right once the caller applies its offset.
        final String ordinal = Integer.toString(stage);
        final ArrayList parts = new ArrayList();
        parts.add(new Component(0f, 125f, SchematicElement.RESISTOR_VERTICAL,
                "R1." + ordinal, 15f, -50f, 5f, -70f));
        // Switch numbers lag stage numbers by one: stage 2 has S1, and the base stage has no
        // switch.
        parts.add(new Component(0f, 25f, SchematicElement.SWITCH_VERTICAL,
                "S" + (stage - 1), 10f, -20f, 10f, -40f));
        parts.add(new Component(0f, -75f, SchematicElement.RESISTOR_VERTICAL,
                "R1." + ordinal, 15f, -50f, 5f, -70f));
        float labelShift = -50f;
        parts.add(new Polyline(new float[]{0f, 0f},
                new float[]{-25f, -50f}));
        parts.add(new Polyline(new float[]{0f, 75f},
                new float[]{150f, 150f}));
        parts.add(new Polyline(new float[]{0f, 75f},
                new float[]{-150f, -150f}));
        parts.add(new Junction(75f, 150f));
        parts.add(new Junction(75f, -150f));
        // Even stages put their gain labels 50 units lower.
        if ((stage & 1) != 0)
            labelShift = 0f;
        parts.add(new TextLabel("Gvv" + ordinal, 0f, -275f + labelShift));
        parts.add(new TextLabel("GdB" + ordinal, 0f, labelShift + -300f));
        return parts;
    }

    /**
     * Builds the layout for a side-switch stage (stage >= 2).
     * Contains switch S{N-1} above R1.N, wiring, junctions
     * and gain labels.
     *
     * @param stage 2-based stage number
     * @return layout components for one side-switch stage
     */
    private static ArrayList buildSideStageLayout(final int stage) {
        final String ordinal = Integer.toString(stage);
        final ArrayList parts = new ArrayList();
        // The switch and R1.N share one vertical line; the top wire leaves the switch at y = 125,
        // and the bottom wire leaves R1.N at y = -50.
        parts.add(new Component(0f, 100f, SchematicElement.SWITCH_VERTICAL,
                "S" + (stage - 1), 10f, -20f, 10f, -40f));
        parts.add(new Component(0f, 25f, SchematicElement.RESISTOR_VERTICAL,
                "R1." + ordinal, 10f, -75f, 10f, -95f));
        parts.add(new Polyline(new float[]{0f, 0f, 75f},
                new float[]{125f, 150f, 150f}));
        float labelShift = -50f;
        parts.add(new Polyline(new float[]{0f, 0f, 75f},
                new float[]{-50f, -150f, -150f}));
        parts.add(new Junction(75f, 150f));
        parts.add(new Junction(75f, -150f));
        // Even stages put their gain labels 50 units lower.
        if ((stage & 1) != 0)
            labelShift = 0f;
        parts.add(new TextLabel("Gvv" + ordinal, 0f, -275f + labelShift));
        parts.add(new TextLabel("GdB" + ordinal, 0f, labelShift + -300f));
        return parts;
    }

    /** Gain-bandwidth required by the highest gain at the given frequency. */
    private double gainBandwidth() {
        // The last entry is the highest gain because calculate sorts the list ascending.
        return CircuitComponent.product(
                gains[gains.length - 1], frequency, 100.0);
    }

    /**
     * Resistance of the R1 path for gain setting i in parallel with R2,
     * or R2 alone when that R1 is left out.
     * @param i gain setting index (0-based)
     * @return resistance in ohms
     */
    private double stageImpedance(int i) {
        // Uses the unrounded R1 with the rounded R2. Example: R2 1050 and r1Values[0] 2100 give
        // 2100·1050/3150 = 700. A non-positive R1, the unity setting, returns R2 alone.
        final double r1One = r1Values[i];
        if (r1One > 0.0) {
            double r1Parallel = switch (switchPlacement) {
                // Center placement puts two R1.i in the path.
                case CenterSw -> r1One + r1One;
                default -> r1One;
            };
            // Setting 0 is R1.1, which has no switch.
            if (i > 0) r1Parallel += switchResistance;
            return r1Parallel * feedbackResistor
                    / (r1Parallel + feedbackResistor);
        }
        return feedbackResistor;
    }

    @Override
    public final void computeTable(
            final double[] wArr,
            final double[] aArr,
            final double[] pArr) {
        // R2 = 1050. Gain g needs 2 * R2 / (g - 1) between the inverting inputs: R1.1 alone for
        // the lowest gain (left out, -1, at unity), and R1.1 in parallel with the switched path
        // for each other gain. The path is R1.i plus the switch, or twice R1.i plus the switch
        // with the switch in the center. Gains 0 3 6 9 dB give 5030, 2050 and 1100 (side).
        r2Value = 1050.0;
        // Every R1 value below is sized from this rounded R2, so the R2 rounding does not add a
        // gain error of its own.
        feedbackResistor = Solver.roundToSeries(r2Value, wArr);
        // A unity lowest gain leaves R1.1 out, marked by -1.
        r1Values[0] = gains[0] > 1.0 ? 2.0 * feedbackResistor / (gains[0] - 1.0) : -1.0;
        r1Loaded[0] = Solver.roundToSeries(r1Values[0], wArr);
        for (int i = 1; i < gains.length; i++) {
            double path = 2.0 * feedbackResistor / (gains[i] - 1.0);
            // With R1.1 present, the target R must equal R1.1 ∥ path, which solves to path =
            // R·R1.1/(R1.1 - R). Example: R1.1 2100 and gain 4 give a target of 700, so
            // 700·2100/1400 = 1050.
            if (r1Loaded[0] > 0.0)
                path = path * r1Loaded[0] / (r1Loaded[0] - path);
            // Removing the switch leaves the rest for R1.i. With a path of 1050 and a 60-ohm
            // switch, that is 990 (side), or 495 each for the two center resistors.
            r1Values[i] = switchPlacement == SwitchPosition.CenterSw
                    ? (path - switchResistance) / 2.0 : path - switchResistance;
            r1Loaded[i] = Solver.roundToSeries(
                    r1Values[i], wArr);
        }
        // Gains are recomputed from the rounded parts so the report shows what those parts give.
        computeGains(feedbackResistor);
        // Must follow the R1 loop, since stageImpedance reads r1Values and feedbackResistor.
        updateRsValue();
    }

    @Override
    public final void computeResponse(
            final double[] wArr,
            final double[] aArr,
            final double[] pArr) {
        // Same result as computeTable; aArr and pArr are only passed through.
        computeTable(wArr, aArr, pArr);
    }

    @Override
    public final void calculate(final DataMap inputs) throws AnalysisException {
        // The casts rely on Sw and Unit holding the enum choices registered in the constructor.
        switchPlacement = (SwitchPosition) inputs.getObject("Sw");
        switchResistance = inputs.getDouble("SwR");
        gainUnit = (GainUnit) inputs.getObject("Unit");
        frequency = inputs.getDoubleOr("Freq", 1e5);
        // An empty list or a leading separator leaves tokens[0] empty and is rejected, as is a
        // list of more than 256 entries.
        final String[] tokens = inputs.getText("Gains", "")
                .split("[ \n]");
        if (tokens.length < 1 || tokens.length > 256 || tokens[0].isEmpty())
            throw new AnalysisException(TheApp.formatString(
                R.string.SwNonInvExGainCount1,
                Integer.toString(256)));
        gains = new double[tokens.length];
        try {
            for (int i = 0, n = tokens.length; i < n; i++) {
                double gain = UnitFormatter.parseValue(tokens[i]);
                // dB entries become ratios before the range check, so the 1..1e6 limit always
                // applies to ratios.
                switch (gainUnit) {
                    case dB:
                        gain = UnitFormatter.dbToRatio(gain);
                        break;
                }
                if (gain < 1.0 || gain > 1e6)
                    throw new AnalysisException(TheApp.formatString(
                        R.string.SwNonInvExIncorrectGain1,
                        tokens[i]));
                gains[i] = gain;
            }
        } catch (final NumberFormatException e) {
            // A parse failure is rethrown as AnalysisException carrying its message.
            throw new AnalysisException(e.getMessage());
        }
        // The lowest gain comes first, where computeTable gives it R1.1 alone; the highest comes
        // last for the GBW figure.
        Arrays.sort(gains);
        baseIndex = -1;
        double base = inputs.getDoubleOr("Base", -1.0);
        // Base goes through the same conversion as the gains, so the exact == test can match, for
        // example 6 dB against 6 dB. A value not in the list leaves baseIndex at -1.
        switch (gainUnit) {
            case dB:
                base = UnitFormatter.dbToRatio(base);
                break;
        }
        // Scanning from the end picks the last of duplicate matches.
        for (int idx = tokens.length; --idx >= 0; ) {
            if (gains[idx] == base) {
                baseIndex = idx;
                break;
            }
        }
        // The result arrays are sized only here, so computeTable and every report or drawing
        // method need calculate to have run first.
        r1Values = new double[gains.length];
        r1Loaded = new double[gains.length];
        gainValues = new double[gains.length];
    }

}
