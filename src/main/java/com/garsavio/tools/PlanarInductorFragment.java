/*
 * Lets the user pick one of eight planar trace layouts from a spinner, draws the chosen layout as
 * a schematic, and fills its text labels with values computed from one shared set of geometry
 * fields. Selecting a spinner item calls a builder that creates the schematic list and also loads
 * a preset into the fields; refreshSchematicLabels then writes every known label and dimension
 * from those fields. Tapping a label or dimension stores an edit entry and opens PropertyDialog.
 * Confirming it converts lengths back to micrometres and passes the value to applyPrimaryValue or
 * applySecondaryValue, which check it and recompute the fields that depend on it; then the labels
 * are refreshed and the view redrawn. All lengths are held in micrometres and converted to the
 * chosen unit only for display and editing.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.garsavio.circuitcalculator.demo.R;

import java.util.ArrayList;

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.LengthUnit2;
import calc2.UnitFormatter;
import schematic.Dimension;
import schematic.Rectangle;
import schematic.SchematicElement;
import schematic.TextLabel;
import numeric.NewtonSolver;
import numeric.SolverException;
import ui2.PropertyDialog;
import ui2.SchematicView;
import ui2.UiHelper;

/**
 * Acts as its own schematic, click and spinner listener, so every user event arrives at this one
 * instance and all computation reads and writes the same instance fields. The spinner position
 * also serves as the shape code passed to refreshSchematicLabels.
 */
public final class PlanarInductorFragment extends BaseCircuitFragment implements SchematicView.SchematicListener, View.OnClickListener, AdapterView.OnItemSelectedListener
{
    /**
     * Set by onElementTapped and consumed and cleared by onClick.
     */
    private ComponentValue editEntry = null;
    /**
     * Set in onCreateView and used for every string lookup, error message and dialog, so the
     * layout builders and both apply methods need onCreateView to have run first.
     */
    private Activity activity;
    /**
     * Raw list of schematic elements, replaced as a whole in onItemSelected.
     * refreshSchematicLabels changes those elements in place, so invalidate shows new text without
     * a new list being built.
     */
    private ArrayList schematicItems;
    private Spinner shapeSpinner;
    private SchematicView schematicView;
    /**
     * Unit used only for display and editing; the fields below that hold lengths stay in
     * micrometres. onClick replaces it with the unit chosen in the dialog whenever a length entry
     * is confirmed.
     */
    private LengthUnit2 unit = LengthUnit2.um;
    /**
     * Holds the value entered under the BL and SL keys, which refreshSchematicLabels formats with
     * formatHenrys. estimateTurns and the BT and ST branches treat it as the target that the
     * closed-form inductanceFormula must reproduce.
     */
    private double resistivity = 0.0;
    private double turns = 0.0;
    private double innerDiameter = 0.0;
    private double outerDiameter = 0.0;
    private double traceWidth = 0.0;
    private double traceSpacing = 0.0;
    /**
     * currentA and inductanceH are read only by computeMeanderResistance and by the MA and MH
     * edits and dimensions. Both are edited as length entries, so they are also kept in
     * micrometres.
     */
    private double currentA = 0.0;
    private double inductanceH = 0.0;
    private double wireLength = 0.0;
    private double thickness = 0.0;
    private double frequency = 0.0;
    /**
     * Read by the rectangular spiral and one-turn layouts. The OH, RH, RS, RW and RU checks in
     * applySecondaryValue bound the other sizes against it.
     */
    private double height = 0.0;

    /**
     * Returns 2l·(ln(2l/(w+t)) + 0.50049 + (w+t)/(3l)) for one straight segment of length l, since
     * the divisor segmentLength + doubleLength is 3l. computeLossTerm calls it with all three
     * lengths already scaled by 0.0001, so the arguments must share one unit.
     */
    private static double internalInductanceTerm(final double segmentLength, final double segmentWidth, final double segmentThickness)
    {
        double crossSection = segmentWidth + segmentThickness;
        double doubleLength = 2.0 * segmentLength;
        return doubleLength * (Math.log(doubleLength / crossSection) + 0.50049 + crossSection / (segmentLength + doubleLength));
    }

    /**
     * Loads the square preset, which resets the field values whenever this layout is selected,
     * then draws two turns of four bars, each bar 25 units wide, stepping inward 50 units per side
     * (25 of trace plus 25 of gap). The first turn spans x 37.5 to 362.5 and the second spans 87.5
     * to 312.5. reverse only decides whether the SL label is added.
     */
    private ArrayList buildSquareLayout(boolean reverse)
    {
        applySquarePreset();
        ArrayList schematicItems = new ArrayList<>();
        float side = 300.0f;
        float bottom = 337.5f;
        float left = 37.5f;
        for (int turn = 0; turn < 2; turn++)
        {
            // Each turn starts with its left bar, whose top lies side + 25 above the current
            // bottom: 337.5 − 300 − 25 = 12.5 on the first pass and 337.5 − 250 − 25 = 62.5 on the
            // second.
            float top = bottom - side - 25.0f;
            schematicItems.add(new Rectangle(-3773584, left, top, left + 25.0f, bottom));
            // On the second turn side shrinks once more before the top bar is placed, so that bar
            // and the right bar land 50 units inside the first turn's bars, giving right = 87.5 +
            // 200 + 25 = 312.5.
            if (turn > 0)
            {
                side -= 50.0f;
            }

            float right = left + side + 25.0f;
            schematicItems.add(new Rectangle(-3773584, left, top, right, top + 25.0f));
            bottom = top + side + 25.0f;
            schematicItems.add(new Rectangle(-3773584, right - 25.0f, top, right, bottom));
            // After the right bar, side shortens by 50 and left is computed back from right. The
            // bottom bar therefore starts where the next turn's left bar will stand, at 362.5 −
            // 250 − 25 = 87.5 after the first pass.
            side -= 50.0f;
            left = right - side - 25.0f;
            schematicItems.add(new Rectangle(-3773584, left, bottom - 25.0f, right, bottom));
        }

        // The x pairs of the four dimensions match edges the loop produces: 337.5–362.5 is the
        // first right bar, 62.5–87.5 the gap between the two left bars, 37.5–362.5 the outer
        // extent, and 112.5–287.5 the inside of the second turn.
        schematicItems.add(new Dimension("SW", 1, "W", 337.5f, 362.5f, 337.5f, 382.5f));
        schematicItems.add(new Dimension("SS", 1, "S", 62.5f, 87.5f, 337.5f, 382.5f));
        schematicItems.add(new Dimension("SO", 1, 37.5f, 362.5f, 12.5f, -32.5f));
        schematicItems.add(new Dimension("SI", 1, 112.5f, 287.5f, 175.0f, 220.0f));
        schematicItems.add(new TextLabel("ST", 150.0f, 150.0f));
        schematicItems.add(new TextLabel("SS", 137.5f, 347.5f));
        schematicItems.add(new TextLabel("SW", 137.5f, 372.5f));
        if (!reverse)
        {
            schematicItems.add(new TextLabel("SL", 100.0f, 405.0f));
        }

        // The unnamed header label keeps its fixed text. The SR label below it is rewritten by
        // refreshSchematicLabels with three values separated by slashes.
        schematicItems.add(new TextLabel(200.0f, -50.0f, this.activity.getString(R.string.CalcHdrPcbIndMWCSAME), 2));
        schematicItems.add(new TextLabel("SR", 200.0f, -75.0f, 2));
        return schematicItems;
    }

    /**
     * Inverts inductanceFormula for the turn count, with the field named resistivity as the target
     * value: squaring the result and putting it back into the matching branch of inductanceFormula
     * gives that target. The scale constants agree, for example 1.2566370624663596e-06 · 1.27 /
     * 2e6 equals 7.979645346661382e-13. Shape codes other than 1, 2 and 8 to 11 return −1.
     */
    private double estimateTurns(final int shape, final double inner, final double outer)
    {
        double sum = outer + inner;
        double difference = outer - inner;
        if (shape != 1 && shape != 2)
        {
            double numerator;
            double denominator;
            double logTerm;
            double squareCoefficient;
            switch (shape)
            {
                case 8:
                case 9:
                    numerator = Math.sqrt(sum) * 2.0 * Math.sqrt(this.resistivity * 1E06);
                    denominator = Math.sqrt(1.09) * Math.sqrt(1.2566370624663596e-06);
                    // sum² · ln(2.23·sum/difference) + 0.17·difference² is sum² times the 8/9
                    // bracket of inductanceFormula, because fill there equals difference/sum.
                    logTerm = sum * sum * Math.log(sum * 2.23 / difference);
                    squareCoefficient = 0.17;
                    break;
                case 10:
                case 11:
                    numerator = Math.sqrt(sum) * 2.0 * Math.sqrt(this.resistivity * 1E06);
                    denominator = Math.sqrt(1.07) * Math.sqrt(1.2566370624663596e-06);
                    logTerm = sum * sum * Math.log(sum * 2.29 / difference);
                    squareCoefficient = 0.19;
                    break;
                default:
                    return -1.0;
            }

            return numerator / (denominator * Math.sqrt(logTerm + squareCoefficient * difference * difference + (outer * outer - inner * inner) * 0.0));
        }

        // In the branch for shapes 1 and 2, (outer² − inner²)·0.18 equals 0.18·sum·difference, so
        // the root holds sum² times the fill polynomial of inductanceFormula. Equal diameters make
        // difference zero and the logarithm infinite.
        return Math.sqrt(sum) * 2.0 * Math.sqrt(this.resistivity * 1E06) / (Math.sqrt(1.27) * Math.sqrt(1.2566370624663596e-06)
                * Math.sqrt(sum * sum * Math.log(sum * 2.07 / difference) + 0.13 * difference * difference + (outer * outer - inner * inner) * 0.18));
    }

    /**
     * Returns a turn count, not a ratio: it inverts the matching branch of computeSelfCapacitance
     * for n, using n² = 2L·(sum + k·difference)/(c·sum²), where k is 2.75, 3.82 or 3.55 and c is
     * that method's constant. The denominators here are c times 1e6, which cancels the 2e6 in the
     * numerator down to 2. Callers round the result and treat zero or less as no solution. Unknown
     * shapes return −1.
     */
    private double estimateResistanceRatio(final int shape, final double inductance, final double inner, final double outer)
    {
        double numerator;
        double denominator;
        if (shape != 1 && shape != 2)
        {
            switch (shape)
            {
                case 8:
                case 9:
                    numerator = inductance * 2E06 * ((outer - inner) * 3.82 + outer + inner);
                    denominator = 2.927964355546618e-06;
                    break;
                case 10:
                case 11:
                    numerator = inductance * 2E06 * ((outer - inner) * 3.55 + outer + inner);
                    denominator = 2.827433390549309e-06;
                    break;
                default:
                    return -1.0;
            }
        }
        else
        {
            numerator = inductance * 2E06 * ((outer - inner) * 2.75 + outer + inner);
            denominator = 2.940530726171281e-06;
        }

        // Dividing the root by sum is the 1/sum² of the formula above, taken outside the square
        // root.
        return Math.sqrt(numerator / denominator) / (outer + inner);
    }

    /**
     * Residual for the SL solve. It reads innerDiameter on every evaluation, so that field must
     * stay unchanged while NewtonSolver runs. A zero result means the candidate outer diameter
     * reproduces the requested value.
     */
    private double inductanceResidual(final int shape, final double turnCount, final double inductance, final double outer)
    {
        return inductanceFormula(shape, turnCount, this.innerDiameter, outer) - inductance;
    }

    /**
     * Static residual for the BL solve. It uses an inner edge already moved in by one pitch
     * instead of reading the field, so it depends only on its arguments.
     */
    private static double inductanceResidualStatic(final int shape, final double turnCount, final double inner, final double inductance, final double outer)
    {
        return inductanceFormula(shape, turnCount, inner, outer) - inductance;
    }

    /**
     * Preset for the two bi-square layouts. With width 550 the values agree with
     * updateOuterDiameterFromTurns: 19700 + (24·(550 + 200) − 200)·2 = 55300. When reverse is
     * false the width is then set to 550.2, after the other values are in place.
     */
    private void applyRectWirePreset(final boolean reverse)
    {
        this.innerDiameter = 19700.0;
        this.outerDiameter = 55300.0;
        this.traceWidth = 550.0;
        this.traceSpacing = 200.0;
        this.turns = 12.0;
        this.resistivity = 7.0e-6;
        this.frequency = 1.0e8;
        if (!reverse)
        {
            this.traceWidth = 550.2;
        }
    }

    /**
     * Preset for the meander layout. The MR label reads the turns, traceWidth, traceSpacing,
     * currentA and inductanceH set here.
     */
    private void applyMeanderPreset()
    {
        this.currentA = 55.0;
        this.inductanceH = 600.0;
        this.traceSpacing = 110.0;
        this.traceWidth = 30.0;
        this.turns = 5.0;
        this.resistivity = 2.55e-9;
        this.frequency = 1.0e8;
    }

    /**
     * Preset for the strip layout: a strip 10000 long, 1000 wide and 35 thick at frequency 1e8.
     * computeSkinInductance turns these into about 6.88e-9 for the TR label, as traced there.
     */
    private void applyTransformerPreset()
    {
        this.wireLength = 10000.0;
        this.traceWidth = 1000.0;
        this.thickness = 35.0;
        this.frequency = 1.0e8;
        this.resistivity = 6.9689e-9;
    }

    /**
     * Spiral preset chosen so the winding fits. Four turns at a pitch of 200 + 200 give a winding
     * width of 4·400 − 200 = 1400, and the inner size 17200 equals the outer size 20000 minus
     * twice that.
     */
    private void applyRectSpiralPreset()
    {
        this.turns = 4.0;
        this.traceWidth = 200.0;
        this.traceSpacing = 200.0;
        this.height = 40000.0;
        this.outerDiameter = 20000.0;
        this.innerDiameter = 17200.0;
        this.thickness = 35.0;
        this.resistivity = 1.32e-6;
    }

    /**
     * These values satisfy the one-turn limits in applySecondaryValue: the spacing 36920 is below
     * outer − 2·width = 184240, the width 5080 is below (outer − spacing)/2 = 78740, and the
     * height 259080 exceeds 2·width.
     */
    private void applyOneTurnPreset()
    {
        this.turns = 1.0;
        this.traceWidth = 5080.0;
        this.traceSpacing = 36920.0;
        this.height = 259080.0;
        this.outerDiameter = 194400.0;
        this.thickness = 1.0;
        this.resistivity = 717.2;
    }

    /**
     * Square preset that agrees with updateOuterDiameterAlt: 500 + (4·(250 + 250) − 250)·2 = 4000.
     * updateSpacingAlt(1.0) on these values gives 3500/14 = 250 for both width and spacing.
     */
    private void applySquarePreset()
    {
        this.innerDiameter = 500.0;
        this.outerDiameter = 4000.0;
        this.traceWidth = 250.0;
        this.traceSpacing = 250.0;
        this.turns = 4.0;
        this.resistivity = 3.44e-8;
        this.frequency = 1.0e8;
    }

    /**
     * Rebuilds the outer diameter for the bi-square keys from inner, width, spacing and turns. The
     * turns are doubled and then rounded up, so 12 turns give 24 traces: 19700 + (24·750 − 200)·2
     * = 55300. Half a turn or less leaves room for only two widths.
     */
    private void updateOuterDiameterFromTurns()
    {
        if (this.turns <= 0.5)
        {
            this.outerDiameter = this.innerDiameter + this.traceWidth + this.traceWidth;
            return;
        }

        this.outerDiameter = this.innerDiameter + (Math.ceil(this.turns * 2.0) * (this.traceWidth + this.traceSpacing) - this.traceSpacing) * 2.0;
    }

    /**
     * Inverse of updateOuterDiameterFromTurns without the rounding: spacing = (outer −
     * inner)/((2·turns·(r + 1) − 1)·2) and width = r·spacing. With 55300, 19700, 12 turns and r =
     * 2.75, the divisor is (24·3.75 − 1)·2 = 178, giving spacing 200 and width 550. The nested
     * assignment stores the new spacing before width is set from it.
     */
    private void updateSpacingFromRatio(final double widthToSpacing)
    {
        this.traceWidth = widthToSpacing * (this.traceSpacing = (this.outerDiameter - this.innerDiameter) / ((this.turns * 2.0 * (widthToSpacing + 1.0) - 1.0) * 2.0));
    }

    /**
     * Takes edits for spinner positions 1 and 3, always with shape 1 from onClick, and recomputes
     * the other sizes so they stay consistent with the edited value. Every rejection is thrown
     * before any field is written, so a failed edit leaves the state unchanged. Cases that break
     * go on to updateSpacingFromRatio, which resizes width and spacing to the new diameters and
     * turns while keeping their current ratio. Cases that return skip that step.
     */
    private void applyPrimaryValue(final int shape, final String key, final double value) throws AnalysisException
    {
        // Zero and negative values are rejected for every key before the switch, and the message
        // names the key.
        if (value <= 0.0)
        {
            throw new AnalysisException(this.activity.getString(R.string.SchExInvalidVal1, key));
        }

        switch (key)
        {
            case "BI":
            {
                // The new inner diameter must stay below the current outer one. The turns are then
                // estimated on diameters moved inward by one pitch, value + pitch and outer −
                // pitch.
                double outer = this.outerDiameter;
                if (value >= outer)
                {
                    throw new AnalysisException(this.activity.getString(R.string.SchExMustLessThan1, UnitFormatter.formatConverted(this.outerDiameter, LengthUnit2.um, this.unit)));
                }

                this.innerDiameter = value;
                double pitch = this.traceWidth + this.traceSpacing;
                this.turns = this.estimateTurns(shape, value + pitch, outer - pitch);
                double currentOuter = this.outerDiameter;
                double currentInner = this.innerDiameter;
                // fill is below 1 whenever 0 < inner < outer, which the check above ensures, so
                // this branch runs. inner·(1 + fill)/(1 − fill) works out to the current outer
                // value; for 500 and 4000, 500·1.7778/0.2222 = 4000.
                double fill = (currentOuter - currentInner) / (currentOuter + currentInner);
                if (fill < 1.0)
                {
                    this.outerDiameter = (currentInner * fill + currentInner) / (1.0 - fill);
                    break;
                }

                return;
            }
            case "BL":
            {
                final double pitch = this.traceWidth + this.traceSpacing;
                // Estimates a turn count from the requested value on diameters adjusted by one
                // pitch, rounds it, and then solves for the outer diameter with that whole count
                // held fixed. A rounded count of zero, a solver failure or a root that is not
                // positive all end in the no-solution message.
                final double roundedTurns = Math.round(this.estimateResistanceRatio(shape, value, this.innerDiameter + pitch, this.outerDiameter - pitch));
                if (roundedTurns > 0.0)
                {
                    final double innerEdge = this.innerDiameter + pitch;
                    // The lambda captures only final locals (roundedTurns, innerEdge, value and
                    // shape), so the residual does not read any field during the solve.
                    NewtonSolver.Function equation = candidate -> inductanceResidualStatic(shape, roundedTurns, innerEdge, value, candidate);
                    double solvedOuter = -1.0;
                    // Solve numerically for the outer diameter that gives the requested inductance
                    try
                    {
                        // The starting point comes from computeSeriesResistance, and the solver
                        // also gets value·1e-05 and 200. The root is found against the inner edge
                        // moved in by one pitch, so one pitch is added back to give the stored
                        // outer diameter. A SolverException leaves solvedOuter at −1.
                        solvedOuter = pitch + NewtonSolver.solve(equation, computeSeriesResistance(shape, value, roundedTurns, innerEdge), value * 1e-05, 200);
                    }
                    catch (SolverException ignored)
                    {
                    }

                    if (solvedOuter > 0.0)
                    {
                        // On success the requested value is stored in resistivity, and
                        // updateSpacingFromRatio(1.0) then makes width equal to spacing across the
                        // new span.
                        this.resistivity = value;
                        this.turns = roundedTurns;
                        this.outerDiameter = solvedOuter;
                        this.updateSpacingFromRatio(1.0);
                        return;
                    }
                }

                throw new AnalysisException(this.activity.getString(R.string.CalcMsgNoSolution));
            }
            case "BO":
            {
                // Mirrors BI for the outer diameter. The new value must exceed inner and must give
                // a positive turn estimate before anything is stored. The negated test also
                // rejects NaN from estimateTurns.
                double inner = this.innerDiameter;
                if (value <= inner)
                {
                    throw new AnalysisException(this.activity.getString(R.string.SchExMustGreaterThan1, UnitFormatter.formatConverted(this.innerDiameter, LengthUnit2.um, this.unit)));
                }

                double pitch = this.traceWidth + this.traceSpacing;
                double newTurns = this.estimateTurns(shape, inner + pitch, value - pitch);
                if (!(newTurns > 0.0))
                {
                    throw new AnalysisException(this.activity.getString(R.string.CalcMsgNoSolution));
                }

                this.outerDiameter = value;
                this.turns = newTurns;
                double currentInner = this.innerDiameter;
                // As in BI, (value − value·fill)/(fill + 1) works out to the current inner
                // diameter; for 4000 and 500, 4000·0.2222/1.7778 = 500. The break then passes
                // control to updateSpacingFromRatio.
                double fill = (value - currentInner) / (currentInner + value);
                if (fill < 1.0)
                {
                    this.innerDiameter = (value - value * fill) / (fill + 1.0);
                    break;
                }

                return;
            }
            case "BS":
            {
                // With more than half a turn, width takes up the change so the diameters stay
                // fixed: ceil(turns)·4 traces and ceil(turns)·4 − 2 gaps share outer − inner. For
                // 12 turns, a span of 35600 and spacing 200: (35600 − 46·200)/48 = 550.
                this.traceSpacing = value;
                if (this.turns > 0.5)
                {
                    double segments = Math.ceil(this.turns) * 4.0;
                    this.traceWidth = (this.outerDiameter - this.innerDiameter - (segments - 2.0) * this.traceSpacing) / segments;
                    return;
                }

                // At half a turn or less the diameters follow the edit instead: outer becomes
                // inner plus two widths and two pitches, and the turns are estimated again from
                // the diameters adjusted by one pitch.
                double width = this.traceWidth;
                double pitch = width + value;
                double inner = this.innerDiameter;
                double outer = this.outerDiameter = inner + width + width + pitch + pitch;
                this.turns = this.estimateTurns(shape, inner + pitch, outer - pitch);
                return;
            }
            case "BT":
            {
                // Turn counts below one are refused, with 1 shown as the limit.
                if (value < 1.0)
                {
                    throw new AnalysisException(this.activity.getString(R.string.SchExMustNotLessThan1, "1"));
                }

                double pitch = this.traceWidth + this.traceSpacing;
                double outer = this.outerDiameter;
                double inner = this.innerDiameter;
                // fill is taken from the current diameters, each moved in by one pitch, and is
                // kept fixed while the turn count changes.
                double fill = (outer - pitch - inner - pitch) / (outer + inner);
                double diameterSum = this.resistivity * 2E06 / (value * value * 1.2566370624663596e-06 * 1.27
                        * ((0.13 * fill + 0.18) * fill + Math.log(2.07 / fill))) * 2.0;
                double currentInner = this.innerDiameter;
                // diameterSum inverts the shape 1 and 2 branch of inductanceFormula for the mean
                // diameter: the bracket is that branch's fill polynomial and the constants reduce
                // to its 7.979645346661382e-13. Doubling the mean gives inner + outer, so
                // subtracting inner leaves the new outer diameter.
                double newOuter = diameterSum - currentInner;
                // The new outer diameter must exceed the current inner one. A NaN or a sum that is
                // too small gives the no-solution message before turns or outer change.
                if (!(newOuter > currentInner))
                {
                    throw new AnalysisException(this.activity.getString(R.string.CalcMsgNoSolution));
                }

                this.turns = value;
                this.outerDiameter = newOuter;
                break;
            }
            case "BW":
            {
                // Counterpart of BS, where spacing takes up the change: (outer − inner −
                // width·segments)/(segments − 2). For 12 turns, a span of 35600 and width 550:
                // (35600 − 26400)/46 = 200.
                this.traceWidth = value;
                if (this.turns > 0.5)
                {
                    double segments = Math.ceil(this.turns) * 4.0;
                    this.traceSpacing = (this.outerDiameter - this.innerDiameter - this.traceWidth * segments) / (segments - 2.0);
                    return;
                }

                // At half a turn or less, the outer diameter is rebuilt as in BS using the new
                // width, and the turns are estimated again.
                double pitch = this.traceSpacing + value;
                double inner = this.innerDiameter;
                double outer = this.outerDiameter = inner + value + value + pitch + pitch;
                this.turns = this.estimateTurns(shape, inner + pitch, outer - pitch);
                return;
            }
            // Same flow as BI, but the turns are estimated on the raw diameters without pitch
            // offsets. The branch ends with updateSpacingAlt, whose divisor uses the turns once
            // instead of doubled, rather than the shared updateSpacingFromRatio.
            case "SI":
            {
                double outer = this.outerDiameter;
                if (value >= outer)
                {
                    throw new AnalysisException(this.activity.getString(R.string.SchExMustLessThan1, UnitFormatter.formatConverted(this.outerDiameter, LengthUnit2.um, this.unit)));
                }

                this.innerDiameter = value;
                this.turns = this.estimateTurns(shape, value, outer);
                double currentOuter = this.outerDiameter;
                double currentInner = this.innerDiameter;
                double fill = (currentOuter - currentInner) / (currentOuter + currentInner);
                if (fill < 1.0)
                {
                    this.outerDiameter = (currentInner * fill + currentInner) / (1.0 - fill);
                    this.updateSpacingAlt(this.traceWidth / this.traceSpacing);
                    return;
                }

                return;
            }
            case "SL":
            {
                // Same search as BL, but on the unadjusted inner diameter, with the residual
                // reading innerDiameter live. Any Exception from the solver, not only
                // SolverException, is caught and leads to the no-solution message.
                final double roundedTurns = Math.round(this.estimateResistanceRatio(shape, value, this.innerDiameter, this.outerDiameter));
                if (roundedTurns > 0.0)
                {
                    NewtonSolver.Function equation = candidate -> this.inductanceResidual(shape, roundedTurns, value, candidate);
                    double solvedOuter = -1.0;
                    // Solve numerically for the outer diameter that gives the requested inductance
                    try
                    {
                        solvedOuter = NewtonSolver.solve(equation, computeSeriesResistance(shape, value, roundedTurns, this.innerDiameter), value * 1e-05, 200);
                    }
                    catch (Exception ignored)
                    {
                    }

                    if (solvedOuter > 0.0)
                    {
                        this.resistivity = value;
                        this.turns = roundedTurns;
                        this.outerDiameter = solvedOuter;
                        // updateSpacingAlt(1.0) splits the span into equal width and spacing; a
                        // span of 3500 over 4 turns gives 3500/14 = 250 each.
                        this.updateSpacingAlt(1.0);
                        return;
                    }
                }

                throw new AnalysisException(this.activity.getString(R.string.CalcMsgNoSolution));
            }
            case "SO":
            {
                // Same flow as BO on the raw diameters, ending with updateSpacingAlt at the
                // current width-to-spacing ratio.
                double inner = this.innerDiameter;
                if (value <= inner)
                {
                    throw new AnalysisException(this.activity.getString(R.string.SchExMustGreaterThan1, UnitFormatter.formatConverted(this.innerDiameter, LengthUnit2.um, this.unit)));
                }

                this.outerDiameter = value;
                this.turns = this.estimateTurns(shape, inner, value);
                double currentOuter = this.outerDiameter;
                double currentInner = this.innerDiameter;
                double fill = (currentOuter - currentInner) / (currentInner + currentOuter);
                if (fill < 1.0)
                {
                    this.innerDiameter = (currentOuter - currentOuter * fill) / (fill + 1.0);
                    this.updateSpacingAlt(this.traceWidth / this.traceSpacing);
                    return;
                }

                return;
            }
            case "SS":
            {
                // With more than one turn, width takes up the change: ceil(turns)·2 traces and
                // ceil(turns)·2 − 2 gaps. For the square preset, with 4 turns, a span of 3500 and
                // spacing 250: (3500 − 6·250)/8 = 250.
                this.traceSpacing = value;
                if (this.turns > 1.0)
                {
                    double segments = Math.ceil(this.turns) * 2.0;
                    this.traceWidth = (this.outerDiameter - this.innerDiameter - (segments - 2.0) * this.traceSpacing) / segments;
                    return;
                }

                // At one turn or less, outer is rebuilt as inner plus two widths with no spacing,
                // and the turns are estimated again from those diameters.
                double inner = this.innerDiameter;
                double width = this.traceWidth;
                double outer = inner + width + width;
                this.outerDiameter = outer;
                this.turns = this.estimateTurns(shape, inner, outer);
                return;
            }
            case "ST":
            {
                if (value < 1.0)
                {
                    throw new AnalysisException(this.activity.getString(R.string.SchExMustNotLessThan1, "1"));
                }

                double outer = this.outerDiameter;
                double inner = this.innerDiameter;
                // Same inversion as BT, but fill is taken from the unadjusted diameters, and the
                // branch ends with updateSpacingAlt instead of the shared step.
                double fill = (outer - inner) / (outer + inner);
                double diameterSum = this.resistivity * 2E06 / (value * value * 1.2566370624663596e-06 * 1.27
                        * ((0.13 * fill + 0.18) * fill + Math.log(2.07 / fill))) * 2.0;
                double currentInner = this.innerDiameter;
                double newOuter = diameterSum - currentInner;
                if (!(newOuter > currentInner))
                {
                    throw new AnalysisException(this.activity.getString(R.string.CalcMsgNoSolution));
                }

                this.turns = value;
                this.outerDiameter = newOuter;
                this.updateSpacingAlt(this.traceWidth / this.traceSpacing);
                return;
            }
            case "SW":
            {
                // Counterpart of SS, where spacing takes up the change; with 4 turns, a span of
                // 3500 and width 250: (3500 − 2000)/6 = 250.
                this.traceWidth = value;
                if (this.turns > 1.0)
                {
                    double segments = Math.ceil(this.turns) * 2.0;
                    this.traceSpacing = (this.outerDiameter - this.innerDiameter - this.traceWidth * segments) / (segments - 2.0);
                    return;
                }

                double inner = this.innerDiameter;
                double outer = inner + value + value;
                this.outerDiameter = outer;
                this.turns = this.estimateTurns(shape, inner, outer);
                return;
            }
            // Unknown keys change nothing and also skip the spacing update.
            default:
                return;
        }

        // Reached only from BI, BO and BT.
        this.updateSpacingFromRatio(this.traceWidth / this.traceSpacing);
    }

    /**
     * Takes edits for every spinner position except 1 and 3. Each key is checked against the
     * current fields before it is written, so each check depends on values set by the preset or by
     * earlier edits. BI and BO go on to updateSpacingFromRatio, while BS, BT and BW rebuild the
     * outer diameter from the turns instead.
     */
    private void applySecondaryValue(final String key, final double value) throws AnalysisException
    {
        if (value <= 0.0)
        {
            throw new AnalysisException(this.activity.getString(R.string.SchExInvalidVal1, key));
        }

        switch (key)
        {
            // Any positive frequency is accepted. Only the F label and computeSkinInductance read
            // it.
            case "F":
                this.frequency = value;
                return;
            case "BI":
                if (value >= this.outerDiameter)
                {
                    throw new AnalysisException(this.activity.getString(R.string.SchExMustLessThan1, UnitFormatter.formatConverted(this.outerDiameter, LengthUnit2.um, this.unit)));
                }

                this.innerDiameter = value;
                break;
            case "BO":
                if (value <= this.innerDiameter)
                {
                    throw new AnalysisException(this.activity.getString(R.string.SchExMustGreaterThan1, UnitFormatter.formatConverted(this.innerDiameter, LengthUnit2.um, this.unit)));
                }

                this.outerDiameter = value;
                break;
            case "BS":
                this.traceSpacing = value;
                this.updateOuterDiameterFromTurns();
                return;
            case "BT":
                if (value < 1.0)
                {
                    throw new AnalysisException(this.activity.getString(R.string.SchExMustNotLessThan1, "1"));
                }

                this.turns = value;
                this.updateOuterDiameterFromTurns();
                return;
            case "BW":
                this.traceWidth = value;
                this.updateOuterDiameterFromTurns();
                return;
            case "MA":
                this.currentA = value;
                return;
            // inductanceH must exceed the current width, and MW must stay below inductanceH, so
            // the two checks keep the width below it from either side.
            case "MH":
                if (value <= this.traceWidth)
                {
                    throw new AnalysisException(this.activity.getString(R.string.SchExMustGreaterThan1, UnitFormatter.formatConverted(this.traceWidth, LengthUnit2.um, this.unit)));
                }

                this.inductanceH = value;
                return;
            // The spacing must be more than twice the current width, checked as value/2 > width,
            // and the message shows 2·width as the limit.
            case "MS":
                if (value / 2.0 <= this.traceWidth)
                {
                    throw new AnalysisException(this.activity.getString(R.string.SchExMustGreaterThan1, UnitFormatter.formatConverted(this.traceWidth * 2.0, LengthUnit2.um, this.unit)));
                }

                this.traceSpacing = value;
                return;
            case "MT":
                if (value < 1.0)
                {
                    throw new AnalysisException(this.activity.getString(R.string.SchExMustNotLessThan1, "1"));
                }

                this.turns = value;
                return;
            case "MW":
                if (value >= this.inductanceH)
                {
                    throw new AnalysisException(this.activity.getString(R.string.SchExMustLessThan1, UnitFormatter.formatConverted(this.inductanceH, LengthUnit2.um, this.unit)));
                }

                this.traceWidth = value;
                return;
            // The gap must stay below outer − 2·width (184240 for the one-turn preset), which
            // keeps the outer side used in computeLossTerm positive.
            case "OG":
            {
                double limit = this.outerDiameter - this.traceWidth - this.traceWidth;
                if (value >= limit)
                {
                    throw new AnalysisException(this.activity.getString(R.string.SchExMustNotGreaterThan1, UnitFormatter.formatConverted(limit, LengthUnit2.um, this.unit)));
                }

                this.traceSpacing = value;
                return;
            }
            // The height must exceed two widths, which is what keeps heightSide in computeLossTerm
            // positive.
            case "OH":
            {
                double limit = this.traceWidth + this.traceWidth;
                if (value <= limit)
                {
                    throw new AnalysisException(this.activity.getString(R.string.SchExMustNotLessThan1, UnitFormatter.formatConverted(limit, LengthUnit2.um, this.unit)));
                }

                this.height = value;
                return;
            }
            case "OT":
            case "RT":
            case "TT":
                this.thickness = value;
                return;
            // The outer size must exceed the spacing plus two widths, which keeps halfSide in
            // computeLossTerm positive.
            case "OU":
            {
                double limit = this.traceSpacing + this.traceWidth + this.traceWidth;
                if (value <= limit)
                {
                    throw new AnalysisException(this.activity.getString(R.string.SchExMustNotLessThan1, UnitFormatter.formatConverted(limit, LengthUnit2.um, this.unit)));
                }

                this.outerDiameter = value;
                return;
            }
            // The width must stay below (outer − spacing)/2 (78740 for the one-turn preset), so
            // each half of the split top side keeps a positive length.
            case "OW":
            {
                double limit = (this.outerDiameter - this.traceSpacing) / 2.0;
                if (value >= limit)
                {
                    throw new AnalysisException(this.activity.getString(R.string.SchExMustNotGreaterThan1, UnitFormatter.formatConverted(limit, LengthUnit2.um, this.unit)));
                }

                this.traceWidth = value;
                return;
            }
            // The height may not be less than the current outer diameter, but it may equal it.
            case "RH":
                if (value < this.outerDiameter)
                {
                    throw new AnalysisException(this.activity.getString(R.string.SchExMustNotLessThan1, UnitFormatter.formatConverted(this.outerDiameter, LengthUnit2.um, this.unit)));
                }

                this.height = value;
                return;
            // Changes inner and then spreads the new span with updateSpacingAlt at the current
            // width-to-spacing ratio.
            case "RI":
                if (value >= this.outerDiameter)
                {
                    throw new AnalysisException(this.activity.getString(R.string.SchExMustLessThan1, UnitFormatter.formatConverted(this.outerDiameter, LengthUnit2.um, this.unit)));
                }

                this.innerDiameter = value;
                this.updateSpacingAlt(this.traceWidth / this.traceSpacing);
                return;
            // The turn count must be at least one; outer is then rebuilt by
            // updateOuterDiameterAlt.
            case "RO":
                if (value < 1.0)
                {
                    throw new AnalysisException(this.activity.getString(R.string.SchExMustNotLessThan1, "1"));
                }

                this.turns = value;
                this.updateOuterDiameterAlt();
                return;
            case "RS":
            {
                // With more than one turn, the spacing must leave room for ceil(turns) widths and
                // ceil − 1 gaps within the height; for the spiral preset the limit is (40000 −
                // 4·200)/3 ≈ 13066.7. At one turn or less it must instead stay below the inner
                // diameter.
                if (this.turns > 1.0)
                {
                    double ceil = Math.ceil(this.turns);
                    double limit = (this.height - this.traceWidth * ceil) / (ceil - 1.0);
                    if (limit <= value)
                    {
                        throw new AnalysisException(this.activity.getString(R.string.SchExMustLessThan1, UnitFormatter.formatConverted(limit, LengthUnit2.um, this.unit)));
                    }

                    this.traceSpacing = value;
                    this.updateOuterDiameterAlt();
                    return;
                }

                if (this.innerDiameter <= value)
                {
                    throw new AnalysisException(this.activity.getString(R.string.SchExMustLessThan1, UnitFormatter.formatConverted(this.innerDiameter, LengthUnit2.um, this.unit)));
                }

                this.traceSpacing = value;
                this.updateOuterDiameterAlt();
                return;
            }
            // The outer size must lie above inner and at most at the height, and the span is then
            // spread at the current ratio.
            case "RU":
                if (value > this.height)
                {
                    throw new AnalysisException(this.activity.getString(R.string.SchExMustNotGreaterThan1, UnitFormatter.formatConverted(this.height, LengthUnit2.um, this.unit)));
                }

                if (value <= this.innerDiameter)
                {
                    throw new AnalysisException(this.activity.getString(R.string.SchExMustGreaterThan1, UnitFormatter.formatConverted(this.innerDiameter, LengthUnit2.um, this.unit)));
                }

                this.outerDiameter = value;
                this.updateSpacingAlt(this.traceWidth / this.traceSpacing);
                return;
            case "RW":
            {
                // The width limit is (height + spacing)/ceil(turns) − spacing, which for the
                // spiral preset is 10050 − 200 = 9850.
                double limit = (this.height + this.traceSpacing) / Math.ceil(this.turns) - this.traceSpacing;
                if (limit <= value)
                {
                    throw new AnalysisException(this.activity.getString(R.string.SchExMustLessThan1, UnitFormatter.formatConverted(limit, LengthUnit2.um, this.unit)));
                }

                this.traceWidth = value;
                this.updateOuterDiameterAlt();
                return;
            }
            case "SI":
                if (value >= this.outerDiameter)
                {
                    throw new AnalysisException(this.activity.getString(R.string.SchExMustLessThan1, UnitFormatter.formatConverted(this.outerDiameter, LengthUnit2.um, this.unit)));
                }

                this.innerDiameter = value;
                this.updateSpacingAlt(this.traceWidth / this.traceSpacing);
                return;
            case "SO":
                if (value <= this.innerDiameter)
                {
                    throw new AnalysisException(this.activity.getString(R.string.SchExMustGreaterThan1, UnitFormatter.formatConverted(this.innerDiameter, LengthUnit2.um, this.unit)));
                }

                this.outerDiameter = value;
                this.updateSpacingAlt(this.traceWidth / this.traceSpacing);
                return;
            // SS, ST and SW rebuild outer from the other values, while SI and SO above keep the
            // diameter and spread width and spacing instead.
            case "SS":
                this.traceSpacing = value;
                this.updateOuterDiameterAlt();
                return;
            case "ST":
                if (value < 1.0)
                {
                    throw new AnalysisException(this.activity.getString(R.string.SchExMustNotLessThan1, "1"));
                }

                this.turns = value;
                this.updateOuterDiameterAlt();
                return;
            case "SW":
                this.traceWidth = value;
                this.updateOuterDiameterAlt();
                return;
            // TL and TW only need to be positive.
            case "TL":
                this.wireLength = value;
                return;
            case "TW":
                this.traceWidth = value;
                return;
            default:
                return;
        }

        // Reached only from BI and BO.
        this.updateSpacingFromRatio(this.traceWidth / this.traceSpacing);
    }

    /**
     * Single-winding counterpart of updateOuterDiameterFromTurns, where the turns are rounded up
     * once and not doubled. The square preset gives 500 + (4·500 − 250)·2 = 4000. One turn or less
     * leaves inner plus two widths.
     */
    private void updateOuterDiameterAlt()
    {
        if (this.turns <= 1.0)
        {
            this.outerDiameter = this.innerDiameter + this.traceWidth + this.traceWidth;
            return;
        }

        this.outerDiameter = this.innerDiameter + (Math.ceil(this.turns) * (this.traceWidth + this.traceSpacing) - this.traceSpacing) * 2.0;
    }

    /**
     * Inverse of updateOuterDiameterAlt without the rounding, with divisor (turns·(r + 1) − 1)·2.
     * That is 14 for 4 turns at r = 1, so a span of 3500 becomes spacing 250 and width 250.
     * Callers pass width/spacing to keep the current ratio, or 1.0 after the SL solve.
     */
    private void updateSpacingAlt(final double widthToSpacing)
    {
        this.traceWidth = widthToSpacing * (this.traceSpacing = (this.outerDiameter - this.innerDiameter) / ((this.turns * (widthToSpacing + 1.0) - 1.0) * 2.0));
    }

    /**
     * Rewrites the text of each TextLabel and the value of each Dimension whose key it knows;
     * other elements keep what their constructor gave them. shape is the spinner position, and
     * only the SR label reads it. SR is built only for positions 1 and 2, so its formulas always
     * take their shape 1 and 2 branch.
     */
    private void refreshSchematicLabels(final int shape)
    {
        for (SchematicElement element : (ArrayList<SchematicElement>) this.schematicItems)
        {
            if (element instanceof TextLabel)
            {
                final TextLabel textLabel = (TextLabel) element;
                String text;
                switch (textLabel.name)
                {
                    case "F":
                        text = this.activity.getString(R.string.PlanarIndInFreq1, UnitFormatter.formatHertz(this.frequency));
                        break;
                    case "BL":
                    {
                        // The stored value is shown twice, joined by " + ", and BT shows the turn
                        // count the same way.
                        String single = UnitFormatter.formatHenrys(this.resistivity);
                        text = this.activity.getString(R.string.PlanarIndInInd1, single + " + " + single);
                        break;
                    }
                    case "BR":
                    {
                        // Shows the mean coupling term, the self coupling term and the plain ratio
                        // self/mean, so a mean term of zero gives an infinite or NaN ratio.
                        double mean = this.meanCouplingTerm();
                        double self = this.selfCouplingTerm();
                        text = UnitFormatter.formatHenrys(mean) + " / " + UnitFormatter.formatHenrys(self) + " / " + UnitFormatter.formatNumber(self / mean);
                        break;
                    }
                    case "BS":
                    case "MS":
                    case "OG":
                    case "RS":
                    case "SS":
                        text = this.activity.getString(R.string.PlanarIndS1, UnitFormatter.formatConverted(this.traceSpacing, LengthUnit2.um, this.unit));
                        break;
                    case "BT":
                    {
                        String single = UnitFormatter.formatNumber(this.turns);
                        text = this.activity.getString(R.string.PlanarIndTurns1, single + " + " + single);
                        break;
                    }
                    case "BW":
                    case "MW":
                    case "OW":
                    case "RW":
                    case "SW":
                        text = this.activity.getString(R.string.PlanarIndW1, UnitFormatter.formatConverted(this.traceWidth, LengthUnit2.um, this.unit));
                        break;
                    case "MA":
                        // MA is shown as a length in the current unit, matching its edit entry.
                        text = "A: " + UnitFormatter.formatConverted(this.currentA, LengthUnit2.um, this.unit);
                        break;
                    case "MR":
                        // MR feeds the meander fields straight into the power law of
                        // computeMeanderResistance; with the meander preset this is about 2.56e-9.
                        text = this.activity.getString(R.string.PlanarIndInd1, UnitFormatter.formatHenrys(computeMeanderResistance(this.turns, this.traceWidth, this.traceSpacing, this.currentA, this.inductanceH)));
                        break;
                    case "MT":
                    case "RO":
                    case "ST":
                        text = this.activity.getString(R.string.PlanarIndTurns1, UnitFormatter.formatNumber(this.turns));
                        break;
                    case "OR":
                        text = this.activity.getString(R.string.PlanarIndInd1, UnitFormatter.formatHenrys(this.computeLossTerm()));
                        break;
                    case "OT":
                    case "RT":
                        text = this.activity.getString(R.string.PlanarIndThick1, UnitFormatter.formatConverted(this.thickness, LengthUnit2.um, this.unit));
                        break;
                    case "RR":
                    {
                        // Three values: the magnetic term, the average of inductanceFormula over
                        // two diameter pairs, and the average of computeCoupledCapacitance over
                        // the same pairs. The first pair runs from inner to outer and the second
                        // from innerEdge to height. With the spiral preset the winding width is
                        // 1400, so innerEdge = 40000 − 2800 = 37200.
                        String magnetic = UnitFormatter.formatHenrys(this.computeMagneticTerm()) + " / ";
                        double ceil = Math.ceil(this.turns);
                        // Inner edge of the second winding side, measured from the height
                        double innerEdge = this.height - (ceil * (this.traceWidth + this.traceSpacing) - this.traceSpacing) * 2.0;
                        String withMean = magnetic + UnitFormatter.formatHenrys((inductanceFormula(1, this.turns, this.innerDiameter, this.outerDiameter)
                                + inductanceFormula(1, this.turns, innerEdge, this.height)) / 2.0) + " / ";
                        text = withMean + UnitFormatter.formatHenrys((this.computeCoupledCapacitance(1, this.turns, this.traceWidth, this.traceSpacing, this.innerDiameter, this.outerDiameter)
                                + this.computeCoupledCapacitance(1, this.turns, this.traceWidth, this.traceSpacing, innerEdge, this.height)) / 2.0);
                        break;
                    }
                    case "SL":
                        text = this.activity.getString(R.string.PlanarIndInInd1, UnitFormatter.formatHenrys(this.resistivity));
                        break;
                    case "SR":
                        // Three values for the current shape, shown with the compact format for
                        // the second and third; with the square preset the first and second are
                        // about 3.37e-8 and 3.44e-8.
                        text = UnitFormatter.formatHenrys(this.computeSelfCapacitance(shape, this.turns, this.innerDiameter, this.outerDiameter)) + " / "
                                + UnitFormatter.formatHenrysCompact(inductanceFormula(shape, this.turns, this.innerDiameter, this.outerDiameter)) + " / "
                                + UnitFormatter.formatHenrysCompact(this.computeCoupledCapacitance(shape, this.turns, this.traceWidth, this.traceSpacing, this.innerDiameter, this.outerDiameter));
                        break;
                    case "TR":
                        text = this.activity.getString(R.string.PlanarIndInd1, UnitFormatter.formatHenrys(computeSkinInductance(this.wireLength, this.traceWidth, this.thickness, this.frequency)));
                        break;
                    default:
                        // Labels with other names, such as ML and the unnamed headers, keep their
                        // text.
                        continue;
                }

                textLabel.setText(text);
                continue;
            }

            // Dimensions get a new value only for the diameters, the heights and the strip sizes.
            // Those keyed by width, spacing or MA keep their constructed text, and their values
            // appear in the TextLabels with the same key.
            if (element instanceof Dimension)
            {
                final Dimension dimension = (Dimension) element;
                double shownValue;
                switch (dimension.label)
                {
                    case "BI":
                    case "RI":
                    case "SI":
                        shownValue = this.innerDiameter;
                        break;
                    case "BO":
                    case "OU":
                    case "RU":
                    case "SO":
                        shownValue = this.outerDiameter;
                        break;
                    case "MH":
                        shownValue = this.inductanceH;
                        break;
                    case "OH":
                    case "RH":
                        shownValue = this.height;
                        break;
                    case "TL":
                        shownValue = this.wireLength;
                        break;
                    case "TT":
                        shownValue = this.thickness;
                        break;
                    case "TW":
                        shownValue = this.traceWidth;
                        break;
                    default:
                        continue;
                }

                // Values stored in micrometres are converted to the display unit here, so a unit
                // change made in onClick shows on every dimension at the next refresh.
                dimension.setValue(UnitFormatter.formatConverted(shownValue, LengthUnit2.um, this.unit));
            }
        }
    }

    /**
     * inductanceFormula with shape 2 on diameters moved inward by one pitch; both the BR label and
     * selfCouplingTerm use it.
     */
    private double meanCouplingTerm()
    {
        final double pitch = this.traceWidth + this.traceSpacing;
        return inductanceFormula(2, this.turns, this.innerDiameter + pitch, this.outerDiameter - pitch);
    }

    /**
     * Half of the shape 2 value for twice the turns over the full diameters, minus
     * meanCouplingTerm. Because that formula grows with the square of the turn count, doubling the
     * turns makes the first term four times larger before it is halved.
     */
    private double selfCouplingTerm()
    {
        return inductanceFormula(2, this.turns * 2.0, this.innerDiameter, this.outerDiameter) / 2.0 - this.meanCouplingTerm();
    }

    /**
     * Loads the bi-square preset and then draws two interleaved spirals, each tagged with its own
     * leading int argument. The second spiral starts at the opposite corner (462.5, 12.5) and is
     * the first turned half a revolution. Each side is 50 shorter than the one before and each
     * turn 100 shorter, which leaves room for the other spiral's trace between them, so the two
     * first left bars stand at 37.5 and 87.5.
     */
    private ArrayList buildMeanderLayout(boolean reverse)
    {
        applyRectWirePreset(reverse);
        ArrayList schematicItems = new ArrayList<>();
        float side = 425.0f;
        float bottom = 462.5f;
        float left = 37.5f;
        float secondLeft = 462.5f;
        float secondTop = 12.5f;
        for (int turn = 0; turn < 2; turn++)
        {
            float top = bottom - side - 25.0f;
            schematicItems.add(new Rectangle(-3773584, left, top, left + 25.0f, bottom));
            float secondBottom = secondTop + side + 25.0f;
            float secondRight;
            schematicItems.add(new Rectangle(-7976128, secondLeft, secondTop, secondRight = secondLeft + 25.0f, secondBottom));
            // shorterSide is 375 on the first pass: the first spiral's top bar runs from 37.5 to
            // 437.5, and the second spiral's bottom bar from 87.5 to 487.5.
            float shorterSide = side - 50.0f;
            if (turn > 0)
            {
                shorterSide -= 50.0f;
            }

            float right = left + shorterSide + 25.0f;
            schematicItems.add(new Rectangle(-3773584, left, top, right, top + 25.0f));
            float innerLeft = secondLeft - shorterSide;
            schematicItems.add(new Rectangle(-7976128, innerLeft, secondBottom - 25.0f, secondRight, secondBottom));
            bottom = top + shorterSide + 25.0f;
            schematicItems.add(new Rectangle(-3773584, right - 25.0f, top, right, bottom));
            secondTop = secondBottom - shorterSide - 25.0f;
            schematicItems.add(new Rectangle(-7976128, innerLeft, secondTop, innerLeft + 25.0f, secondBottom));
            // side drops another 100 after the eight bars, to 275, so the next left bar of the
            // first spiral stands at 437.5 − 275 − 25 = 137.5, which is 100 inside the previous
            // one.
            side = shorterSide - 100.0f;
            left = right - side - 25.0f;
            schematicItems.add(new Rectangle(-3773584, left, bottom - 25.0f, right, bottom));
            secondLeft = innerLeft + side;
            schematicItems.add(new Rectangle(-7976128, innerLeft, secondTop, secondLeft + 25.0f, secondTop + 25.0f));
        }

        // The dimension pairs match edges from the loop: 462.5–487.5 is the second spiral's first
        // right bar, and 37.5–487.5 is the full extent.
        schematicItems.add(new Dimension("BW", 1, "W", 462.5f, 487.5f, 462.5f, 507.5f));
        schematicItems.add(new Dimension("BS", 1, "S", 62.5f, 87.5f, 462.5f, 507.5f));
        schematicItems.add(new Dimension("BO", 1, 37.5f, 487.5f, 12.5f, -32.5f));
        schematicItems.add(new Dimension("BI", 1, 212.5f, 312.5f, 215.0f, 260.0f));
        schematicItems.add(new TextLabel("BS", 137.5f, 475.0f));
        schematicItems.add(new TextLabel("BW", 137.5f, 500.0f));
        schematicItems.add(new TextLabel("BT", 125.0f, 530.0f));
        if (!reverse)
        {
            schematicItems.add(new TextLabel("BL", 125.0f, 555.0f));
        }

        schematicItems.add(new TextLabel(262.5f, -50.0f, this.activity.getString(R.string.CalcHdrPcbIndIndMutualCoupling), 2));
        schematicItems.add(new TextLabel("BR", 262.5f, -75.0f, 2));
        return schematicItems;
    }

    /**
     * Closed form shared by the labels, estimators and solvers: scale·n²·mean·(ln(a/fill) + b·fill
     * + c·fill²), with fill = (outer − inner)/(outer + inner). Shapes 1 and 2 share one set of
     * coefficients, and 8/9, 10/11 and 12/13 each have their own; any other code returns −1. For
     * the square preset (4 turns, 500, 4000) the mean is 2250, fill is 0.7778 and the result is
     * about 3.44e-8.
     */
    private static double inductanceFormula(final int shape, final double turnCount, final double inner, final double outer)
    {
        final double sum = inner + outer;
        final double mean = sum / 2.0;
        final double fill = (outer - inner) / sum;
        if (shape != 1 && shape != 2)
        {
            double scale;
            double logTerm;
            double squareCoefficient;
            switch (shape)
            {
                case 8:
                case 9:
                    scale = 6.848671990441659e-13 * turnCount * turnCount * mean;
                    logTerm = Math.log(2.23 / fill) + 0.0 * fill;
                    squareCoefficient = 0.17;
                    break;
                case 10:
                case 11:
                    scale = 6.723008284195023e-13 * turnCount * turnCount * mean;
                    logTerm = Math.log(2.29 / fill) + 0.0 * fill;
                    squareCoefficient = 0.19;
                    break;
                case 12:
                case 13:
                    scale = 6.283185312331798e-13 * turnCount * turnCount * mean;
                    logTerm = Math.log(2.46 / fill) + 0.0 * fill;
                    squareCoefficient = 0.2;
                    break;
                default:
                    return -1.0;
            }

            return scale * (logTerm + squareCoefficient * fill * fill);
        }

        // Equal diameters make fill zero and the logarithm infinite, so callers must keep inner
        // below outer.
        return 7.979645346661382e-13 * turnCount * turnCount * mean * (Math.log(2.07 / fill) + 0.18 * fill + 0.13 * fill * fill);
    }

    /**
     * Power law 2.66e-12·A^0.0603·H^0.4429·n^0.954·s^0.606·w^−0.173, where A and H are the fields
     * currentA and inductanceH. The meander preset (55, 600, 5 turns, 110, 30) gives factors of
     * about 1.273, 17.0, 4.643, 17.26 and 0.555, for a result of about 2.56e-9.
     */
    private static double computeMeanderResistance(final double turnCount, final double width, final double spacing, final double lengthA, final double lengthH)
    {
        return Math.pow(lengthA, 0.0603) * 2.66e-12 * Math.pow(lengthH, 0.4429) * Math.pow(turnCount, 0.954) * Math.pow(spacing, 0.606)
                * Math.pow(width, -0.173);
    }

    /**
     * Returns n²·c·mean/(1 + k·fill), with k = 2.75 for shapes 1 and 2 (3.82 and 3.55 for 8/9 and
     * 10/11); other codes give −1. estimateResistanceRatio inverts this form, and
     * computeSeriesResistance uses the same constants scaled by 1e6. Square preset:
     * 16·2.9405e-12·2250/(1 + 2.75·0.7778) ≈ 3.37e-8.
     */
    private double computeSelfCapacitance(final int shape, final double turnCount, final double inner, final double outer)
    {
        final double turnsSquared = turnCount * turnCount;
        final double sum = inner + outer;
        final double mean = sum / 2.0;
        final double fill = (outer - inner) / sum;
        double scale;
        double factor;
        if (shape != 1 && shape != 2)
        {
            switch (shape)
            {
                case 8:
                case 9:
                    scale = turnsSquared * 2.927964355546618e-12 * mean;
                    factor = 3.82;
                    break;
                case 10:
                case 11:
                    scale = turnsSquared * 2.827433390549309e-12 * mean;
                    factor = 3.55;
                    break;
                default:
                    return -1.0;
            }
        }
        else
        {
            scale = turnsSquared * 2.9405307261712807e-12 * mean;
            factor = 2.75;
        }

        return scale / (fill * factor + 1.0);
    }

    /**
     * Power law coeff·outer^p·width^q·mean^r·n^e·spacing^f, with exponents chosen by shape;
     * unknown codes return −1. The SR and RR labels show it with the henry formatters.
     */
    private double computeCoupledCapacitance(final int shape, final double turnCount, final double width, final double spacing, final double inner, final double outer)
    {
        final double mean = (inner + outer) / 2.0;
        double base;
        double spacingFactor;
        if (shape != 1 && shape != 2)
        {
            double scale;
            double exponent;
            switch (shape)
            {
                case 8:
                case 9:
                    scale = Math.pow(outer, -1.24) * 1.2800000000000002e-12 * Math.pow(width, -0.174) * Math.pow(mean, 2.47);
                    exponent = 1.77;
                    break;
                case 10:
                case 11:
                    scale = Math.pow(outer, -1.12) * 1.3300000000000002e-12 * Math.pow(width, -0.163) * Math.pow(mean, 2.43);
                    exponent = 1.75;
                    break;
                default:
                    return -1.0;
            }

            // The turn exponent (1.77 or 1.75) and the spacing factor are applied after the
            // switch, so each shape branch only sets its scale and exponent.
            base = scale * Math.pow(turnCount, exponent);
            spacingFactor = Math.pow(spacing, -0.049);
        }
        else
        {
            base = Math.pow(outer, -1.21) * 1.62e-12 * Math.pow(width, -0.147) * Math.pow(mean, 2.4) * Math.pow(turnCount, 1.78);
            spacingFactor = Math.pow(spacing, -0.03);
        }

        return base * spacingFactor;
    }

    /**
     * The last bracket term is 0.028·ln(min(w, t, δ)/min(w, t)). It is zero when skinDepth is at
     * least the smaller of width and thickness, and negative otherwise.
     */
    private static double computeSkinInductance(final double stripLength, final double stripWidth, final double stripThickness, final double signalFrequency)
    {
        final double crossSection = stripWidth + stripThickness;
        // For the strip preset at 1e8, skinDepth ≈ 6.52, which is below the thickness of 35, so
        // the term is 0.028·ln(6.52/35) ≈ −0.047. The main bracket is ln(20000/1035) + 1035/40000
        // + 0.5 ≈ 3.487, and 2e-13·10000·3.440 ≈ 6.88e-9.
        final double skinDepth = Math.sqrt(1.0 / (signalFrequency * 235.29136911490917)) * 1E06;
        final double min = Math.min(stripWidth, stripThickness);
        return 2.0000000016399997e-13 * stripLength
                * (Math.log(2.0 * stripLength / crossSection) + crossSection / (stripLength * 4.0) + 0.5 + Math.log(Math.min(min, skinDepth) / min) * 0.028);
    }

    /**
     * Loads the meander preset and draws a fixed zigzag of 11 bars, 25 wide, between y −112.5 and
     * 112.5, with dimensions A, W, S and H. When reverse is true the MR result label is added;
     * otherwise the ML label is added.
     */
    private ArrayList buildMeanderMutualLayout(boolean reverse)
    {
        applyMeanderPreset();
        final ArrayList schematicItems = new ArrayList<>();
        schematicItems.add(new Rectangle(-3773584, 25.0f, -12.5f, 112.5f, 12.5f));
        schematicItems.add(new Rectangle(-3773584, 87.5f, -12.5f, 112.5f, 112.5f));
        schematicItems.add(new Rectangle(-3773584, 87.5f, 87.5f, 187.5f, 112.5f));
        schematicItems.add(new Rectangle(-3773584, 162.5f, -112.5f, 187.5f, 112.5f));
        schematicItems.add(new Rectangle(-3773584, 162.5f, -112.5f, 262.5f, -87.5f));
        schematicItems.add(new Rectangle(-3773584, 237.5f, -112.5f, 262.5f, 112.5f));
        schematicItems.add(new Rectangle(-3773584, 237.5f, 87.5f, 337.5f, 112.5f));
        schematicItems.add(new Rectangle(-3773584, 312.5f, -112.5f, 337.5f, 112.5f));
        schematicItems.add(new Rectangle(-3773584, 312.5f, -112.5f, 412.5f, -87.5f));
        schematicItems.add(new Rectangle(-3773584, 387.5f, -112.5f, 412.5f, 12.5f));
        schematicItems.add(new Rectangle(-3773584, 387.5f, -12.5f, 487.5f, 12.5f));
        schematicItems.add(new Dimension("MA", 1, "A", 25.0f, 100.0f, -12.5f, -52.5f));
        schematicItems.add(new Dimension("MW", 1, "W", 87.5f, 112.5f, 112.5f, 152.5f));
        schematicItems.add(new Dimension("MS", 1, "S", 175.0f, 250.0f, 112.5f, 152.5f));
        schematicItems.add(new Dimension("MH", 3, -100.0f, 100.0f, 325.0f, 365.0f, 50.0f));
        schematicItems.add(new TextLabel("MA", 25.0f, -77.5f));
        schematicItems.add(new TextLabel("MS", 270.0f, 122.5f));
        schematicItems.add(new TextLabel("MW", 270.0f, 147.5f));
        schematicItems.add(new TextLabel("MT", 206.25f, 187.5f));
        if (reverse)
        {
            schematicItems.add(new TextLabel("MR", 256.25f, -150.0f, 2));
        }
        else
        {
            schematicItems.add(new TextLabel("ML", 206.25f, 212.5f));
        }

        return schematicItems;
    }

    /**
     * Computes 2(l·asinh(l/d) − √(l² + d²) + d) with l = n and d = n2, since log(x + √(x² + 1)) is
     * asinh x and l·√((d/l)² + 1) = √(l² + d²). computeLossTerm passes the side length first and
     * the separation second. Both arguments must be non-zero, because each divides the other.
     */
    private static double computeArcLength(final double n, final double n2)
    {
        final double n3 = n / n2;
        final double n4 = n2 / n;
        return n * 2.0 * (Math.log(n3 + Math.sqrt(n3 * n3 + 1.0)) - Math.sqrt(n4 * n4 + 1.0) + n4);
    }

    /**
     * Closed-form starting point for the BL and SL solves, built from the constants of
     * computeSelfCapacitance. Here factor is that method's k plus 1 (3.75 = 2.75 + 1, 4.82, 4.55),
     * and the discriminant's 14.0625, 23.2324 and 20.7025 are those factors squared. A
     * discriminant of zero or less returns −1, as do unknown shapes.
     */
    private static double computeSeriesResistance(final int shape, final double inductance, final double turnCount, final double inner)
    {
        final double turnsSquared = turnCount * turnCount;
        double coefficient;
        double rootTerm;
        double scaledInductance;
        double factor;
        if (shape != 1 && shape != 2)
        {
            switch (shape)
            {
                case 8:
                case 9:
                {
                    double discriminant = (250000.0 * inductance * 23.2324 - 1.1184823838188081e-05 * inner * turnsSquared) * inductance;
                    if (discriminant <= 0.0)
                    {
                        return -1.0;
                    }

                    double root = Math.sqrt(discriminant) * 2000.0;
                    coefficient = 2.927964355546618e-06;
                    rootTerm = root - inner * 2.927964355546618e-06 * turnsSquared;
                    scaledInductance = inductance * 1E06;
                    factor = 4.82;
                    break;
                }
                case 10:
                case 11:
                {
                    double discriminant = (250000.0 * inductance * 20.7025 - 1.0037388536450047e-05 * inner * turnsSquared) * inductance;
                    if (discriminant <= 0.0)
                    {
                        return -1.0;
                    }

                    double root = Math.sqrt(discriminant) * 2000.0;
                    coefficient = 2.827433390549309e-06;
                    rootTerm = root - inner * 2.827433390549309e-06 * turnsSquared;
                    scaledInductance = inductance * 1E06;
                    factor = 4.55;
                    break;
                }
                default:
                    return -1.0;
            }
        }
        else
        {
            double discriminant = (250000.0 * inductance * 14.0625 - 8.086459496971023e-06 * inner * turnsSquared) * inductance;
            if (discriminant <= 0.0)
            {
                return -1.0;
            }

            double root = Math.sqrt(discriminant) * 2000.0;
            coefficient = 2.940530726171281e-06;
            rootTerm = root - inner * 2.940530726171281e-06 * turnsSquared;
            scaledInductance = inductance * 1E06;
            factor = 3.75;
        }

        // The square root enters with a plus sign only, so this is the larger root, divided by
        // n²·coefficient to turn it into a diameter.
        return (rootTerm + scaledInductance * factor) / (turnsSquared * coefficient);
    }

    /**
     * Loads the strip preset and draws one bar plus a separately tagged end piece, with dimensions
     * for width, length and thickness and the F label. The TR result label is added only when
     * reverse is true.
     */
    private ArrayList buildTransformerLayout(boolean reverse)
    {
        applyTransformerPreset();
        final ArrayList schematicItems = new ArrayList<>();
        schematicItems.add(new Rectangle(-3773584, 0.0f, 50.0f, 100.0f, 250.0f));
        schematicItems.add(new Rectangle(-7976128, 0.0f, 0.0f, 100.0f, 50.0f));
        schematicItems.add(new Dimension("TW", 1, 0.0f, 100.0f, 0.0f, -45.0f));
        schematicItems.add(new Dimension("TL", 3, 50.0f, 250.0f, 100.0f, 145.0f));
        schematicItems.add(new Dimension("TT", 3, 0.0f, 50.0f, 100.0f, 145.0f));
        schematicItems.add(new TextLabel("F", 0.0f, 275.0f));
        if (reverse)
        {
            schematicItems.add(new TextLabel("TR", 95.0f, -75.0f, 2));
        }

        return schematicItems;
    }

    /**
     * Loads the one-turn preset and draws five bars forming one turn, with a gap in the top side
     * between x 150 and 200. These bars match the five segments summed in computeLossTerm, and the
     * OG dimension spans the gap.
     */
    private ArrayList buildOneTurnLayout(boolean reverse)
    {
        applyOneTurnPreset();
        final ArrayList schematicItems = new ArrayList<>();
        schematicItems.add(new Rectangle(-3773584, 37.5f, 12.5f, 150.0f, 37.5f));
        schematicItems.add(new Rectangle(-3773584, 37.5f, 12.5f, 62.5f, 337.5f));
        schematicItems.add(new Rectangle(-3773584, 37.5f, 312.5f, 312.5f, 337.5f));
        schematicItems.add(new Rectangle(-3773584, 287.5f, 12.5f, 312.5f, 337.5f));
        schematicItems.add(new Rectangle(-3773584, 200.0f, 12.5f, 312.5f, 37.5f));
        schematicItems.add(new Dimension("OW", 1, "W", 287.5f, 312.5f, 337.5f, 377.5f, 25.0f));
        schematicItems.add(new Dimension("OU", 1, 37.5f, 312.5f, 337.5f, 417.5f));
        schematicItems.add(new Dimension("OH", 5, 12.5f, 337.5f, 312.5f, 352.5f));
        schematicItems.add(new Dimension("OG", 1, "S", 150.0f, 200.0f, 37.5f, 77.5f));
        schematicItems.add(new TextLabel("OG", 62.5f, 350.0f));
        schematicItems.add(new TextLabel("OW", 62.5f, 375.0f));
        schematicItems.add(new TextLabel("OT", 100.0f, 450.0f));
        schematicItems.add(new TextLabel("OR", 195.0f, -25.0f, 2));
        return schematicItems;
    }

    /**
     * Treats the one-turn loop as five straight segments: the two halves of the split top side,
     * two vertical sides and the bottom. Lengths are scaled by 0.0001, from micrometres to
     * centimetres, and the result by 1e-9. It adds internalInductanceTerm over the segments and
     * subtracts twice the computeArcLength mutual terms between facing sides.
     */
    private double computeLossTerm()
    {
        final double width = this.traceWidth;
        final double scaledThickness = this.thickness * 0.0001;
        final double spacing = this.traceSpacing;
        final double outer = this.outerDiameter;
        // Side lengths run between trace centre lines, so each side loses two widths and each top
        // half also loses the gap before halving. The one-turn preset gives halfSide = (194400 −
        // 36920 − 10160)·0.0001/2 = 7.366, heightSide = 24.892 and outerSide = 18.424.
        final double halfSide = (outer - spacing - width - width) * 0.0001 / 2.0;
        final double heightSide = (this.height - width - width) * 0.0001;
        final double outerSide = (outer - width - width) * 0.0001;
        final double scaledWidth = width * 0.0001;
        // The two top halves, both vertical sides (doubled) and the full bottom side give five
        // self terms.
        final double selfSum = internalInductanceTerm(halfSide, scaledWidth, scaledThickness) + internalInductanceTerm(halfSide, scaledWidth, scaledThickness)
                + internalInductanceTerm(heightSide, scaledWidth, scaledThickness) * 2.0 + internalInductanceTerm(outerSide, scaledWidth, scaledThickness);
        final double outerMutual = computeArcLength(outerSide, heightSide);
        final double halfMutual = computeArcLength(halfSide, heightSide) + outerMutual;
        // shiftedSide adds the gap to a top half, 7.366 + 3.692 = 11.058 with the preset, for the
        // mutual term between a top half and the bottom side.
        final double shiftedSide = halfSide + spacing * 0.0001;
        // The subtracted bracket is the top-to-bottom term, counted as two halves of equal
        // expressions, plus the term between the two vertical sides, which face each other across
        // outerSide.
        return (selfSum - ((halfMutual - computeArcLength(shiftedSide, heightSide)) / 2.0
                + (computeArcLength(halfSide, heightSide) + outerMutual - computeArcLength(shiftedSide, heightSide)) / 2.0
                + computeArcLength(heightSide, outerSide)) * 2.0) * 1e-09;
    }

    /**
     * Loads the spiral preset and draws two turns of a rectangular spiral with separate height and
     * width: the first turn spans x 37.5 to 337.5 and y 12.5 to 362.5. These match the RU and RH
     * dimensions. SL is added only when reverse is false.
     */
    private ArrayList buildSpiralLayout(boolean reverse)
    {
        applyRectSpiralPreset();
        final ArrayList schematicItems = new ArrayList<>();
        float sideHeight = 325.0f;
        float sideWidth = 275.0f;
        float bottom = 362.5f;
        float left = 37.5f;
        for (int turn = 0; turn < 2; turn++)
        {
            // The same stepping as buildSquareLayout, but height and width shrink separately, so
            // the second turn's left bar starts at 87.5 and its right bar ends at 287.5.
            final float top = bottom - sideHeight - 25.0f;
            schematicItems.add(new Rectangle(-3773584, left, top, left + 25.0f, bottom));
            if (turn > 0)
            {
                sideHeight -= 50.0f;
            }

            final float right = left + sideWidth + 25.0f;
            schematicItems.add(new Rectangle(-3773584, left, top, right, top + 25.0f));
            bottom = top + sideHeight + 25.0f;
            schematicItems.add(new Rectangle(-3773584, right - 25.0f, top, right, bottom));
            final float shorterWidth = sideWidth - 50.0f;
            left = right - shorterWidth - 25.0f;
            schematicItems.add(new Rectangle(-3773584, left, bottom - 25.0f, right, bottom));
            sideHeight -= 50.0f;
            sideWidth = shorterWidth - 50.0f;
        }

        schematicItems.add(new Dimension("RW", 1, "W", 312.5f, 337.5f, 362.5f, 407.5f));
        schematicItems.add(new Dimension("RS", 1, "S", 62.5f, 87.5f, 362.5f, 407.5f));
        schematicItems.add(new Dimension("RH", 5, 12.5f, 362.5f, 337.5f, 382.5f));
        schematicItems.add(new Dimension("RU", 1, 37.5f, 337.5f, 12.5f, -32.5f));
        schematicItems.add(new Dimension("RI", 1, 112.5f, 262.5f, 187.5f, 232.5f));
        schematicItems.add(new TextLabel("RO", 125.0f, 137.5f));
        schematicItems.add(new TextLabel("RS", 137.5f, 375.0f));
        schematicItems.add(new TextLabel("RW", 137.5f, 400.0f));
        if (!reverse)
        {
            schematicItems.add(new TextLabel("SL", 100.0f, 455.0f));
        }

        schematicItems.add(new TextLabel("RT", 100.0f, 430.0f));
        schematicItems.add(new TextLabel(210.0f, -50.0f, this.activity.getString(R.string.CalcHdrPcbIndNXPCSAME), 2));
        schematicItems.add(new TextLabel("RR", 210.0f, -75.0f, 2));
        return schematicItems;
    }

    /**
     * Uses an equivalent round-wire diameter of 2(t + w)/π and the rectangle left after one
     * winding width is removed from each outer size. The spiral preset gives a winding width of
     * 1400, sides of 38600 and 18600 and a diagonal of about 42848. The result grows with turns to
     * the power 1.8.
     */
    private double computeMagneticTerm()
    {
        final double equivalentDiameter = (this.thickness + this.traceWidth) * 2.0 / 3.141592653589793;
        final double ceil = Math.ceil(this.turns);
        final double spacing = this.traceSpacing;
        final double windingWidth = ceil * (this.traceWidth + spacing) - spacing;
        final double sideA = this.height - windingWidth;
        final double sideB = this.outerDiameter - windingWidth;
        // diagonal and product = 2·sideA·sideB feed the two logarithms, one for each pair of
        // sides.
        final double diagonal = Math.sqrt(sideA * sideA + sideB * sideB);
        final double product = sideA * 2.0 * sideB;
        final double termA = Math.log(product / ((sideA + diagonal) * equivalentDiameter)) * sideA;
        final double termB = Math.log(product / (equivalentDiameter * (sideB + diagonal))) * sideB;
        final double perimeter = sideA + sideB;
        return Math.pow(this.turns, 1.8) * 4.0000000032799995e-13 * (termA + termB - (perimeter - diagonal) * 2.0 + perimeter / 4.0);
    }

    /**
     * Selection changes in the schematic are ignored; only taps start edits.
     */
    @Override
    public final void onSelectionChanged(final int index)
    {
    }

    /**
     * Builds an edit entry for the tapped label or dimension and opens the dialog. Length entries
     * (kind −36) carry the value converted into the current unit, and onClick converts it back;
     * the F, BL/SL and turn entries carry raw values. Keys not listed leave editEntry as it was,
     * and the dialog opens only when it is non-null. onClick clears it, so a tap on a fixed label
     * normally opens nothing.
     */
    @Override
    public final void onElementTapped(final int index, final SchematicElement instance)
    {
        if (instance instanceof TextLabel)
        {
            final String key = ((TextLabel) instance).name;
            switch (key)
            {
                case "F":
                    this.editEntry = new ComponentValue(null, key, -18, this.frequency, this.frequency);
                    break;
                case "BL":
                case "SL":
                    this.editEntry = new ComponentValue(null, key, this.activity.getString(R.string.CalcLblPcbInductance), 7, this.resistivity, this.resistivity);
                    break;
                case "BS":
                case "MS":
                case "OG":
                case "RS":
                case "SS":
                    // Spacing is shown in the display unit, and the unit passed as the last
                    // argument is read back by onClick from extraRows.
                    this.editEntry = new ComponentValue(null, key, this.activity.getString(R.string.CalcLblPcbTS), -36, this.unit.convert(this.traceSpacing, LengthUnit2.um), this.unit);
                    break;
                case "BT":
                case "MT":
                case "RO":
                case "ST":
                    this.editEntry = new ComponentValue(null, key, this.activity.getString(R.string.CalcLblPcbTurns), -38, this.turns, this.turns);
                    break;
                case "BW":
                case "MW":
                case "OW":
                case "RW":
                case "SW":
                    this.editEntry = new ComponentValue(null, key, this.activity.getString(R.string.CalcLblPcbTW), -36, this.unit.convert(this.traceWidth, LengthUnit2.um), this.unit);
                    break;
                case "MA":
                    this.editEntry = new ComponentValue(null, key, "A", -36, this.unit.convert(this.currentA, LengthUnit2.um), this.unit);
                    break;
                case "OT":
                case "RT":
                    this.editEntry = new ComponentValue(null, key, this.activity.getString(R.string.CalcLblPcbThick), -36, this.unit.convert(this.thickness, LengthUnit2.um), this.unit);
                    break;
                default:
                    break;
            }
        }
        else if (instance instanceof Dimension)
        {
            final String key = ((Dimension) instance).label;
            switch (key)
            {
                case "BI":
                case "RI":
                case "SI":
                    // Dimension keys for diameters, heights and the strip sizes are editable here,
                    // even though their TextLabels, where they exist, carry other keys.
                    this.editEntry = new ComponentValue(null, key, this.activity.getString(R.string.CalcLblPcbInD), -36, this.unit.convert(this.innerDiameter, LengthUnit2.um), this.unit);
                    break;
                case "BO":
                case "SO":
                    this.editEntry = new ComponentValue(null, key, this.activity.getString(R.string.CalcLblPcbOutD), -36, this.unit.convert(this.outerDiameter, LengthUnit2.um), this.unit);
                    break;
                case "BS":
                case "MS":
                case "OG":
                case "RS":
                case "SS":
                    this.editEntry = new ComponentValue(null, key, this.activity.getString(R.string.CalcLblPcbTS), -36, this.unit.convert(this.traceSpacing, LengthUnit2.um), this.unit);
                    break;
                case "BW":
                case "MW":
                case "OW":
                case "RW":
                case "SW":
                case "TW":
                    this.editEntry = new ComponentValue(null, key, this.activity.getString(R.string.CalcLblPcbTW), -36, this.unit.convert(this.traceWidth, LengthUnit2.um), this.unit);
                    break;
                case "MA":
                    this.editEntry = new ComponentValue(null, key, "A", -36, this.unit.convert(this.currentA, LengthUnit2.um), this.unit);
                    break;
                case "MH":
                    this.editEntry = new ComponentValue(null, key, "H", -36, this.unit.convert(this.inductanceH, LengthUnit2.um), this.unit);
                    break;
                case "OH":
                case "RH":
                    this.editEntry = new ComponentValue(null, key, this.activity.getString(R.string.CalcLblPcbTS), -36, this.unit.convert(this.height, LengthUnit2.um), this.unit);
                    break;
                case "OU":
                case "RU":
                    this.editEntry = new ComponentValue(null, key, this.activity.getString(R.string.CalcLblPcbTS), -36, this.unit.convert(this.outerDiameter, LengthUnit2.um), this.unit);
                    break;
                case "TL":
                    this.editEntry = new ComponentValue(null, key, this.activity.getString(R.string.CalcLblPcbLength), -36, this.unit.convert(this.wireLength, LengthUnit2.um), this.unit);
                    break;
                case "TT":
                    this.editEntry = new ComponentValue(null, key, this.activity.getString(R.string.CalcLblPcbThick), -36, this.unit.convert(this.thickness, LengthUnit2.um), this.unit);
                    break;
                default:
                    break;
            }
        }

        final ComponentValue entry = this.editEntry;
        if (entry != null)
        {
            PropertyDialog.show(this.activity, this, false, entry, null, null, null);
        }
    }

    /**
     * Loads the preset for the current position again without rebuilding the drawing, then
     * refreshes the labels and redraws. The mapping matches the preset each builder in
     * onItemSelected loads: positions 3 and 4 call applyRectWirePreset with false and true as
     * buildMeanderLayout does, and position 0 falls to the strip preset.
     */
    @Override
    final void resetState()
    {
        final int position = this.shapeSpinner.getSelectedItemPosition();
        switch (position)
        {
            case 1:
            case 2:
                this.applySquarePreset();
                break;
            case 3:
                this.applyRectWirePreset(false);
                break;
            case 4:
                this.applyRectWirePreset(true);
                break;
            case 5:
                this.applyRectSpiralPreset();
                break;
            case 6:
                this.applyOneTurnPreset();
                break;
            case 7:
                this.applyMeanderPreset();
                break;
            default:
                this.applyTransformerPreset();
                break;
        }

        this.refreshSchematicLabels(position);
        this.schematicView.invalidate();
    }

    /**
     * Acts only on the dialog's OK button; any other view just clears editEntry. On success the
     * value is applied, the labels refreshed and the view invalidated. On AnalysisException the
     * message is shown, and since every rejection happens before any field is written, only unit
     * may have changed.
     */
    @Override
    public final void onClick(final View view)
    {
        if (view.getId() == R.string.BtnPropOkId)
        {
            final ComponentValue entry = this.editEntry;
            if (entry != null)
            {
                try
                {
                    double value = entry.primaryValue;
                    // Length entries are converted back to micrometres
                    if (entry.kind == -36)
                    {
                        // The unit chosen in the dialog becomes the display unit before the value
                        // is applied, so error limits and later labels are formatted in it.
                        final LengthUnit2 selectedUnit = this.unit = (LengthUnit2) entry.extraRows;
                        value = LengthUnit2.um.convert(value, selectedUnit);
                    }

                    final int position = this.shapeSpinner.getSelectedItemPosition();
                    // Only positions 1 and 3 reach applyPrimaryValue, always with shape 1.
                    // Position 2, also a square layout, and position 4, the other bi-square
                    // layout, go to applySecondaryValue.
                    if (position != 0 && position != 2 && position != 4 && position != 5 && position != 6 && position != 7)
                    {
                        this.applyPrimaryValue(1, this.editEntry.name, value);
                    }
                    else
                    {
                        this.applySecondaryValue(this.editEntry.name, value);
                    }

                    this.refreshSchematicLabels(position);
                    this.schematicView.invalidate();
                }
                catch (AnalysisException ex)
                {
                    UiHelper.showErrorText(this.activity, ex.getMessage());
                }
            }
        }

        // Cleared on every click, so an old entry never carries over to the next tap.
        this.editEntry = null;
    }

    /**
     * Must run before any other callback, because it sets activity, shapeSpinner and
     * schematicView. The spinner's eight entries follow the positions handled in onItemSelected,
     * resetState and onClick, and the spinner's first selection callback builds the first layout.
     */
    @Override
    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle)
    {
        final Activity v = this.getActivity();
        this.activity = v;
        this.shapeSpinner = new Spinner(v);
        final String string = ", " + v.getString(R.string.CalcLblPcbIndReverse);
        this.shapeSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(v, new String[] { v.getString(R.string.CalcLblPcbIndRectWire) + string, v.getString(R.string.CalcLblPcbIndSquare), v.getString(R.string.CalcLblPcbIndSquare) + string, v.getString(R.string.CalcLblPcbIndBiSquare), v.getString(R.string.CalcLblPcbIndBiSquare) + string, v.getString(R.string.CalcLblPcbIndRectSpiral) + string, v.getString(R.string.CalcLblPcbIndRectOneTurn) + string, v.getString(R.string.CalcLblPcbIndMeander) + string }));
        this.schematicView = new SchematicView(v, this, true);
        final LinearLayout linearLayout = new LinearLayout(v);
        // Vertical orientation stacks the spinner above the schematic view.
        linearLayout.setOrientation(1);
        linearLayout.addView(this.shapeSpinner, new LinearLayout.LayoutParams(-1, -2));
        linearLayout.addView(this.schematicView, new LinearLayout.LayoutParams(-1, -1));
        this.shapeSpinner.setOnItemSelectedListener(this);
        this.getActivity().getWindow().setSoftInputMode(48);
        return linearLayout;
    }

    /**
     * Each builder loads its own preset into the fields, so changing the layout discards earlier
     * edits. Labels are refreshed before setSchematic so the view receives the list with values
     * filled in. Positions outside 0 to 7 keep the previous list.
     */
    @Override
    public final void onItemSelected(final AdapterView adapterView, final View view, final int n, final long n2)
    {
        if (adapterView == this.shapeSpinner)
        {
            switch (n)
            {
                // Position 0 is the strip, 1 and 2 the square spiral, 3 and 4 the bi-square pair,
                // 5 the rectangular spiral, 6 the single turn and 7 the meander.
                case 0:
                    this.schematicItems = this.buildTransformerLayout(true);
                    break;
                case 1:
                    this.schematicItems = this.buildSquareLayout(false);
                    break;
                case 2:
                    this.schematicItems = this.buildSquareLayout(true);
                    break;
                case 3:
                    this.schematicItems = this.buildMeanderLayout(false);
                    break;
                case 4:
                    this.schematicItems = this.buildMeanderLayout(true);
                    break;
                case 5:
                    this.schematicItems = this.buildSpiralLayout(true);
                    break;
                case 6:
                    this.schematicItems = this.buildOneTurnLayout(true);
                    break;
                case 7:
                    this.schematicItems = this.buildMeanderMutualLayout(true);
                    break;
                default:
                    break;
            }

            this.refreshSchematicLabels(n);
            this.schematicView.setSchematic(this.schematicItems);
        }
    }

    /**
     * Nothing to do when the spinner loses its selection.
     */
    @Override
    public final void onNothingSelected(final AdapterView adapterView)
    {
    }
}
