/*
 * Lets the user pick one of fourteen LC network equivalences from a dropdown, draws the two
 * matching networks as a schematic, keeps their element values consistent and shows their zero and
 * pole frequencies. The values live in eight fields: the transformCircuitN methods derive C3, C4,
 * L3 and L4 from C1, C2, L1 and L2, and the solveCircuitN methods go the other way. Every one of
 * these methods also rewrites all four slots of the shared zeros and poles arrays, which hold
 * angular frequencies. Tapping an element opens a property dialog, and confirming it goes through
 * setComponentValue, which uses the element's name to choose the direction and then recalculates.
 * Picking a spinner entry swaps the layout and recomputes from C1, C2, L1 and L2, after which
 * buildComponentList hands all values and the formatted frequency lists to the view; the spinner
 * position is the only link between the enum order, the layout switch and the two calculation
 * switches.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.util.ArrayList;

import calc2.AnalysisException;
import calc2.ComponentList;
import calc2.ComponentValue;
import calc2.UnitFormatter;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;
import ui2.KurodaAdapter;
import ui2.UiHelper;
import ui2.PropertyDialog;
import ui2.SchematicView;
import ui2.TypeSpinner;

/**
 * Implements the LC-circuit component transformations.
 */
public final class CircuitTransformFragment
    extends BaseCircuitFragment implements SchematicView.SchematicListener, View.OnClickListener, AdapterView.OnItemSelectedListener {
    /**
     * Value of the capacitor C1 [F]
     */
    private double c1Value;

    /**
     * Value of the capacitor C2 [F]
     */
    private double c2Value;

    /**
     * Value of the capacitor C3 [F]
     */
    private double c3Value;

    /**
     * Value of the capacitor C4 [F]
     */
    private double c4Value;

    /**
     * Value of the inductor L1 [H]
     */
    private double l1Value;

    /**
     * Value of the inductor L2 [H]
     */
    private double l2Value;

    /**
     * Value of the inductor L3 [H]
     */
    private double l3Value;

    /**
     * Value of the inductor L4 [H]
     */
    private double l4Value;

    /**
     * The solution array for "Z" (zero frequencies).
     */
    private double[] zeros = new double[2];

    /**
     * The solution array for "P" (pole frequencies).
     */
    private double[] poles = new double[2];

    /**
     * Stores the element whose properties are being edited.
     */
    private ComponentValue selectedElement = null;

    /**
     * Dropdown to select the transformation.
     */
    private TypeSpinner spinner;

    /**
     * Displays the circuit diagram.
     */
    private SchematicView schematic;

    /**
     * Builds the list of component values together with the zeros and poles.
     */
    private ArrayList buildComponentList() {
        // Each call builds a fresh list from the current fields, so zeros and poles must already
        // be solved, as resetState, onItemSelected and onClick (through setComponentValue) ensure.
        // The type codes match the ones onElementTapped passes to the properties dialog.
        final ArrayList components = new ArrayList();
        // Each element value is passed twice, as onElementTapped also does. All eight entries are
        // added whatever transformation is shown, so a layout that draws no C2 or C4, such as
        // transformation 2, still receives whatever those fields last held, either from resetState
        // or from an earlier transformation.
        components.add(new ComponentValue(null, "C1", 4, c1Value, c1Value));
        components.add(new ComponentValue(null, "C2", 4, c2Value, c2Value));
        components.add(new ComponentValue(null, "C3", 4, c3Value, c3Value));
        components.add(new ComponentValue(null, "C4", 4, c4Value, c4Value));
        components.add(new ComponentValue(null, "L1", 7, l1Value, l1Value));
        components.add(new ComponentValue(null, "L2", 7, l2Value, l2Value));
        components.add(new ComponentValue(null, "L3", 7, l3Value, l3Value));
        components.add(new ComponentValue(null, "L4", 7, l4Value, l4Value));
        // Both arrays go through formatFrequencies, which stops at the first negative slot. The -1
        // that solveCircuit1 stores in zeros[1] therefore leaves a one-item list, and a -1 in slot
        // 0, written by the sentinel branches of the transforms, leaves an empty one. The
        // resulting text is then placed into the R.string.CalcSchZeroes1 template.
        String results = TheApp.formatString(R.string.CalcSchZeroes1, formatFrequencies(zeros));
        // The Z and P entries carry text instead of a number and are added last, after the eight
        // element values; their names match the Z and P text labels that every circuitNSchematic
        // layout places.
        components.add(new ComponentValue(null, "Z", -49, results));
        results = TheApp.formatString(R.string.CalcSchPoles1, formatFrequencies(poles));
        components.add(new ComponentValue(null, "P", -49, results));
        return components;
    }

    /**
     * Gives a textual representation of a double array containing angular frequencies.
     * @param values the array containing the values.
     * @return a string listing each frequency in hertz, up to the first negative value.
     */
    private static String formatFrequencies(double[] values) {
        // Each slot holds an angular frequency and is divided by 2π before formatting. For
        // example, 2π × 1000 ≈ 6283.19 rad/s is passed to UnitFormatter.formatHertz as 1000, and a
        // slot holding 0 is passed on as 0.
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            final double value = values[i];
            // A negative slot is the marker for "no frequency here". The loop stops at it, so any
            // slots after it are never printed even if they hold real values. NaN fails the < 0
            // test and is passed on to formatHertz like any other number.
            if (value < 0) {
                break;
            } else {
                // The separator goes before every item except the first. So {0, ω} gives two items
                // joined by one ", ", and {ω, -1} gives a single item with no trailing separator.
                if (i > 0) {
                    result.append(", ");
                }
                result.append(UnitFormatter.formatHertz(value / (2 * Math.PI)));
            }
        }
        // An array whose first slot is negative produces the empty string, which is what both
        // lists show after a transform takes its -1 branch.
        return result.toString();
    }

    /**
     * Sets a component value and recalculates to account for the new values.
     * @param componentName the component whose value is to be set.
     * @param newValue the new value for the component.
     * @throws AnalysisException if newValue is negative or zero.
     */
    private void setComponentValue(String componentName, final double newValue) throws AnalysisException {
        // The check runs before the switch, so a rejected value leaves all eight fields and both
        // frequency arrays untouched. The message names the element through the
        // R.string.SchExInvalidVal1 template, and onClick shows it. Zero is rejected along with
        // negatives, so a zero entered here never reaches the many divisions in the solve and
        // transform methods.
        if (newValue <= 0) {
            throw new AnalysisException(TheApp.formatString(R.string.SchExInvalidVal1, componentName));
        }
        // The name decides the direction. C1, C2, L1 and L2 break out of the switch and reach
        // solveFromSpinner below, while C3, C4, L3 and L4 run solveForSelectedCircuit and return
        // early; falling through would also run the transform and rebuild C3, C4, L3 and L4 from
        // the new left-hand values. For example, editing C3 under transformation 1 rewrites C1, C2
        // and L1 and keeps C3, C4 and L3 exactly as entered.
        switch (componentName) {
            case "C1":
                c1Value = newValue;
                break;
            case "C2":
                c2Value = newValue;
                break;
            case "C3":
                c3Value = newValue;
                this.solveForSelectedCircuit();
                return;
            case "C4":
                c4Value = newValue;
                this.solveForSelectedCircuit();
                return;
            case "L1":
                l1Value = newValue;
                break;
            case "L2":
                l2Value = newValue;
                break;
            case "L3":
                l3Value = newValue;
                this.solveForSelectedCircuit();
                return;
            case "L4":
                l4Value = newValue;
                this.solveForSelectedCircuit();
                return;
            // An unknown name changes nothing and skips recalculation. The Z and P entries do not
            // reach this point through onElementTapped, which only builds a dialog value for the
            // eight element labels.
            default:
                return;
        }
        // Reached only by the four left-hand names C1, C2, L1 and L2.
        solveFromSpinner();
    }

    /**
     * Chooses the correct circuit transformation based on the contents
     * of the dropdown and computes the right-hand circuit from C1, C2, L1 and L2.
     */
    private void solveFromSpinner() {
        // Position N runs transformCircuit(N + 1). These positions must stay in step with the
        // cases in solveForSelectedCircuit and onItemSelected and with the declaration order of
        // TransformCircuit. A position outside 0 to 13 falls to default and leaves the fields and
        // both arrays as they were, so buildComponentList would then show the previous results.
        switch (spinner.getSelectedItemPosition()) {
            case 0:
                transformCircuit1();
                break;
            case 1:
                transformCircuit2();
                break;
            case 2:
                transformCircuit3();
                break;
            case 3:
                transformCircuit4();
                break;
            case 4:
                transformCircuit5();
                break;
            case 5:
                transformCircuit6();
                break;
            case 6:
                transformCircuit7();
                break;
            case 7:
                transformCircuit8();
                break;
            case 8:
                transformCircuit9();
                break;
            case 9:
                transformCircuit10();
                break;
            case 10:
                transformCircuit11();
                break;
            case 11:
                transformCircuit12();
                break;
            case 12:
                transformCircuit13();
                break;
            case 13:
                transformCircuit14();
                break;
            default:
                break;
        }
    }

    /**
     * Re-runs the calculations to take new values into account, computing the
     * left-hand circuit from C3, C4, L3 and L4.
     */
    private void solveForSelectedCircuit() {
        // Uses the same position mapping as solveFromSpinner, but each solveCircuitN derives C1,
        // C2, L1 and L2 from C3, C4, L3 and L4. At position 0 the pair inverts exactly:
        // transformCircuit1 turns C1 = 1 nF, C2 = 2 nF, L1 = 1 µH into C3 ≈ 0.667 nF, C4 ≈ 0.333
        // nF, L3 = 9 µH, and solveCircuit1 maps those values back.
        switch (spinner.getSelectedItemPosition()) {
            case 0:
                solveCircuit1();
                break;
            case 1:
                solveCircuit2();
                break;
            case 2:
                solveCircuit3();
                break;
            case 3:
                solveCircuit4();
                break;
            case 4:
                solveCircuit5();
                break;
            case 5:
                solveCircuit6();
                break;
            case 6:
                solveCircuit7();
                break;
            case 7:
                solveCircuit8();
                break;
            case 8:
                solveCircuit9();
                break;
            case 9:
                solveCircuit10();
                break;
            case 10:
                solveCircuit11();
                break;
            case 11:
                solveCircuit12();
                break;
            case 12:
                solveCircuit13();
                break;
            case 13:
                solveCircuit14();
                break;
            default:
                break;
        }
    }

    /**
     * Executes the first transformation again, using the present values.
     */
    private void solveCircuit1() {
        // L1 scales L3 by the square of C4's share of C3 + C4. With C3 ≈ 0.667 nF, C4 ≈ 0.333 nF
        // and L3 = 9 µH the share is 1/3, giving L1 = 1 µH. Then C1 = C3 + C4 = 1 nF and C2 =
        // 0.667 nF × (2 + 1) = 2 nF. L2 is never written, because the first layout has no L2.
        l1Value = l3Value * Math.pow((c4Value / (c3Value + c4Value)), 2);
        c1Value = c3Value + c4Value;
        c2Value = c3Value * ((c3Value / c4Value) + 1);
        // Using the numbers above, zeros[0] = 1/√(1 µH × 3 nF) ≈ 1.826e7 rad/s, about 2.91 MHz
        // once formatFrequencies divides by 2π. poles[1] = 1/√(1 µH × 2 nF) ≈ 2.236e7 rad/s, about
        // 3.56 MHz.
        zeros[0] = 1 /  Math.sqrt(l1Value * (c1Value + c2Value));
        // The -1 in zeros[1] marks an empty slot, so only one zero is listed. poles[0] = 0 lists a
        // pole at zero frequency before the finite one.
        zeros[1] = -1;
        poles[0] = 0;
        poles[1] = 1 / Math.sqrt(l1Value * c2Value);
    }

    /**
     * Executes the second transformation again, using the present values.
     */
    private void solveCircuit2() {
        // L1 is the product over the sum of L3 and L4, and L2 is L3²/(L3 + L4). For example, L3 =
        // 3 µH and L4 = 1.5 µH give L1 = 1 µH and L2 = 2 µH. With C3 ≈ 0.444 nF, the ratio 4.5/3 =
        // 1.5 gives C1 = 0.444 nF × 2.25 = 1 nF. These are exactly the inputs from which
        // transformCircuit2 derived those right-hand values.
        l1Value = l3Value * l4Value / (l3Value + l4Value);
        l2Value = l3Value * l3Value / (l3Value + l4Value);
        final double ratio = (l4Value + l3Value) / l3Value;
        c1Value = c3Value * ratio * ratio;
        zeros[0] = 0;
        // zeros[0] = 0 lists a zero at zero frequency. The second zero combines both inductors
        // with C1, while the single pole uses L2 and C1 alone, and poles[1] = -1 keeps the pole
        // list to one entry. C2 and C4 are neither read nor written by transformation 2.
        zeros[1] = Math.sqrt((1 / (l2Value * c1Value)) + (1 / (l1Value * c1Value)));
        poles[0] = 1 / Math.sqrt(c1Value * l2Value);
        poles[1] = -1;
    }

    /**
     * Executes the third transformation again, using the present values.
     */
    private void solveCircuit3() {
        // L1 copies L3, and L2 scales L4 by (C4/C3 + 1)². For example, C3 = 3 nF, C4 = 1.5 nF and
        // L4 ≈ 0.889 µH give the factor 2.25, so L2 = 2 µH. C1 = 4.5/4.5 = 1 nF and C2 = 3 nF /
        // 1.5 = 2 nF, which are the inputs transformCircuit3 turns into those right-hand values.
        l1Value = l3Value;
        final double ratio = c4Value / c3Value + 1.0;
        l2Value = l4Value * ratio * ratio;
        c1Value = c3Value * c4Value / (c3Value + c4Value);
        c2Value = c3Value / (c4Value / c3Value + 1.0);
        final double term = (c1Value + c2Value) * l1Value;
        // The expression under this square root expands to sum² − 4·L1·L2·C1·C2. So (sum ∓
        // root)/denominator are the two roots x of L1·L2·C1·C2·x² − sum·x + 1 = 0, and the outer
        // square root turns each into a frequency. Because root is never negative, zeros[0] is the
        // lower of the two. The same construction, with the elements in different roles, recurs in
        // most of the solve and transform methods below.
        final double root = Math.sqrt(l2Value * c2Value * (l2Value * c2Value + l1Value * 2.0 * (c2Value - c1Value)) + term * term);
        final double sum = c2Value * l2Value + (c2Value + c1Value) * l1Value;
        final double denominator = l1Value * 2.0 * l2Value * c1Value * c2Value;
        zeros[0] = Math.sqrt((sum - root) / denominator);
        zeros[1] = Math.sqrt((sum + root) / denominator);
        // poles[0] = 0 lists a pole at zero frequency. poles[1] combines C1·C2/(C1 + C2) with L2,
        // folded into one square root: with C1 = 1 nF, C2 = 2 nF and L2 = 2 µH it is √(3e-9 /
        // 4e-24) ≈ 2.739e7 rad/s.
        poles[0] = 0;
        poles[1] = Math.sqrt((c1Value + c2Value) / (c1Value * c2Value * l2Value));
    }

    /**
     * Executes the fourth transformation again, using the present values.
     */
    private void solveCircuit4() {
        // L1 is L3 + L4, L2 = (L3/L4 + 1)·L3, C1 copies C3, and C2 scales C4 by the square of L4's
        // share of L3 + L4. For example, L3 = 2/3 µH, L4 = 1/3 µH, C3 = 1 nF and C4 = 18 nF give
        // L1 = 1 µH, L2 = 3 × 2/3 = 2 µH, C1 = 1 nF and C2 = 18/9 = 2 nF. These are the defaults
        // that transformCircuit4 maps to those values.
        l1Value = l3Value + l4Value;
        l2Value = (l3Value / l4Value + 1.0) * l3Value;
        c1Value = c3Value;
        final double ratio = l4Value / (l3Value + l4Value);
        c2Value = c4Value * ratio * ratio;
        final double term = (c1Value + c2Value) * l1Value;
        final double root = Math.sqrt(l2Value * c2Value * (l2Value * c2Value + l1Value * 2.0 * (c2Value - c1Value)) + term * term);
        final double sum = c2Value * l2Value + (c1Value + c2Value) * l1Value;
        final double denominator = l1Value * 2.0 * l2Value * c1Value * c2Value;
        zeros[0] = Math.sqrt((sum - root) / denominator);
        zeros[1] = Math.sqrt((sum + root) / denominator);
        poles[0] = 0;
        // The finite pole uses C2 together with L1 + L2, while transformCircuit4 computes it from
        // C4 and L4. For the example values both products are 6e-15, so each gives about 1.291e7
        // rad/s.
        poles[1] = 1 / Math.sqrt(c2Value * (l2Value + l1Value));
    }

    /**
     * Executes the fifth transformation again, using the present values.
     */
    private void solveCircuit5() {
        // l1Arg is the product of all four right-hand values, l2Arg a sum of three LC products,
        // and l3Arg the product L4·C3·C4.
        final double l1Arg = l3Value * l4Value * c3Value * c4Value;
        final double l2Arg = l3Value * c3Value + l4Value * c4Value + l4Value * c3Value;
        final double l3Arg = l4Value * c3Value * c4Value;
        // polyroot is the larger root of x² − l2Arg·x + l1Arg = 0, chosen by the plus sign. The
        // same construction recurs in solveCircuit6, 7, 12 and 14, which differ in l2Arg, in l3Arg
        // and in the value paired with l3Arg. If the discriminant is negative, Math.sqrt returns
        // NaN and every derived value becomes NaN.
        final double polyroot = (l2Arg + Math.sqrt(l2Arg * l2Arg - 4.0 * l1Arg)) * 0.5;
        final double difference = l1Arg - polyroot * polyroot;
        final double numerator = l1Arg * c3Value - polyroot * l3Arg;
        // For example, with L3 = L4 = C3 = C4 = 1 in normalized units: l2Arg = 3, polyroot = (3 +
        // √5)/2 ≈ 2.618, difference ≈ −5.854, numerator ≈ −1.618 and remainder ≈ −1.618. That
        // gives L1 ≈ 1.382, L2 ≈ 3.618, C1 ≈ 0.276 and C2 ≈ 0.724. The negative intermediates
        // cancel in pairs, so all four results come out positive.
        l1Value = l1Arg * difference / (polyroot * numerator);
        final double remainder = l3Arg - c3Value * polyroot;
        l2Value = difference / remainder;
        c1Value = numerator / difference;
        c2Value = polyroot * remainder / difference;
        // The zeros come from the two LC products. In the example above, C2·L2 ≈ 2.618 and C1·L1 ≈
        // 0.382, giving zeros near 0.618 and 1.618. The pole works out to √(1 / (0.2 × 5)) = 1,
        // which lies between them.
        zeros[0] = 1 / Math.sqrt(c2Value * l2Value);
        zeros[1] = 1 / Math.sqrt(c1Value * l1Value);
        poles[0] = 0;
        poles[1] = Math.sqrt((c1Value + c2Value) / (c1Value * c2Value * (l1Value + l2Value)));
    }

    /**
     * Executes the sixth transformation again, using the present values.
     */
    private void solveCircuit6() {
        // Differs from solveCircuit5 in two places: l2Arg adds L3·C4 instead of L4·C3, and l3Arg
        // is paired with l4Arg = C3 + C4 instead of C3 alone, both in numerator and in remainder.
        // The four outputs and the zero and pole formulas are the same as in solveCircuit5.
        final double l1Arg = l3Value * l4Value * c3Value * c4Value;
        final double l2Arg = l3Value * c3Value + l4Value * c4Value + l3Value * c4Value;
        final double l3Arg = l4Value * c3Value * c4Value;
        final double l4Arg = c3Value + c4Value;
        final double polyroot = (l2Arg + Math.sqrt(l2Arg * l2Arg - 4.0 * l1Arg)) * 0.5;
        final double difference = l1Arg - polyroot * polyroot;
        final double numerator = l1Arg * l4Arg - polyroot * l3Arg;
        l1Value = l1Arg * difference / (polyroot * numerator);
        final double remainder = l3Arg - l4Arg * polyroot;
        l2Value = difference / remainder;
        c1Value = numerator / difference;
        c2Value = polyroot * remainder / difference;
        zeros[0] = 1 / Math.sqrt(c2Value * l2Value);
        zeros[1] = 1 / Math.sqrt(c1Value * l1Value);
        poles[0] = 0;
        poles[1] = Math.sqrt((c1Value + c2Value) / (c1Value * c2Value * (l1Value + l2Value)));
    }

    /**
     * Executes the seventh transformation again, using the present values.
     */
    private void solveCircuit7() {
        // Uses the same l2Arg as solveCircuit6, but l3Arg is (L3 + L4)·C3·C4 and is paired with
        // C3, as in solveCircuit5. The output and frequency formulas below are the same as in both
        // of those methods.
        final double l1Arg = l3Value * l4Value * c3Value * c4Value;
        final double l2Arg = l3Value * c3Value + l4Value * c4Value + l3Value * c4Value;
        final double l3Arg = (l3Value + l4Value) * c3Value * c4Value;
        final double polyroot = (l2Arg + Math.sqrt(l2Arg * l2Arg - 4.0 * l1Arg)) * 0.5;
        final double difference = l1Arg - polyroot * polyroot;
        final double numerator = l1Arg * c3Value - polyroot * l3Arg;
        l1Value = l1Arg * difference / (polyroot * numerator);
        final double remainder = l3Arg - c3Value * polyroot;
        l2Value = difference / remainder;
        c1Value = numerator / difference;
        c2Value = polyroot * remainder / difference;
        zeros[0] = 1 / Math.sqrt(c2Value * l2Value);
        zeros[1] = 1 / Math.sqrt(c1Value * l1Value);
        poles[0] = 0;
        poles[1] = Math.sqrt((c1Value + c2Value) / (c1Value * c2Value * (l1Value + l2Value)));
    }

    /**
     * Executes the eighth transformation again, using the present values.
     */
    private void solveCircuit8() {
        // L1 is the product over the sum of L3 and L4. factor weights C4 by (L3 + L4)² and C3 by
        // L3², then divides by L3·C3, and L2 is factor² / (L3 + L4). For example, L3 ≈ 1.889 µH,
        // L4 = 2.125 µH, C3 = 3 nF and C4 ≈ 0.332 nF, which transformCircuit8 derives from the
        // defaults, come back as L1 = 1 µH, L2 = 2 µH, C1 = 1 nF and C2 = 2 nF.
        l1Value = l3Value * l4Value / (l3Value + l4Value);
        final double lSum = l3Value + l4Value;
        final double factor = (c4Value * lSum * lSum + l3Value * l3Value * c3Value) / (l3Value * c3Value);
        l2Value = factor * factor / (l3Value + l4Value);
        final double ratio1 = l3Value / (l3Value + l4Value);
        // ratio1 is L3's share of L3 + L4, and ratio2 is its reciprocal. In the example, C3/C4 ×
        // ratio1² ≈ 9.03 × 0.2215 ≈ 2, so C1 = 3/3 = 1 nF. Likewise C4/C3 × ratio2² ≈ 0.1107 ×
        // 4.516 ≈ 0.5, so C2 = 3/1.5 = 2 nF.
        c1Value = c3Value / (c3Value / c4Value * ratio1 * ratio1 + 1.0);
        final double ratio2 = (l4Value + l3Value) / l3Value;
        c2Value = c3Value / (c4Value / c3Value * ratio2 * ratio2 + 1.0);
        // This is the same quadratic as in solveCircuit3, giving zeros[0] ≤ zeros[1], followed by
        // a pole at zero frequency and one set by C1·C2/(C1 + C2) with L2.
        final double term = (c1Value + c2Value) * l1Value;
        final double root = Math.sqrt(l2Value * c2Value * (l2Value * c2Value + l1Value * 2.0 * (c2Value - c1Value)) + term * term);
        final double sum = c2Value * l2Value + (c2Value + c1Value) * l1Value;
        final double denominator = l1Value * 2.0 * l2Value * c1Value * c2Value;
        zeros[0] = Math.sqrt((sum - root) / denominator);
        zeros[1] = Math.sqrt((sum + root) / denominator);
        poles[0] = 0;
        poles[1] = Math.sqrt((c1Value + c2Value) / (c1Value * c2Value * l2Value));
    }

    /**
     * Executes the ninth transformation again, using the present values.
     */
    private void solveCircuit9() {
        // L1 = (L4/L3 + 1)·L4, L2 = L3 + L4, C1 scales C3 by the square of L3's share, and C2
        // copies C4. For example, L3 = 4/3 µH, L4 = 2/3 µH, C3 = 2.25 nF and C4 = 2 nF give L1 =
        // 1.5 × 2/3 = 1 µH, L2 = 2 µH, C1 = 2.25 × 4/9 = 1 nF and C2 = 2 nF, the defaults behind
        // those values.
        l1Value = (l4Value / l3Value + 1.0) * l4Value;
        l2Value = l3Value + l4Value;
        final double ratio = l3Value / (l4Value + l3Value);
        c1Value = c3Value * ratio * ratio;
        c2Value = c4Value;
        final double term = (c1Value + c2Value) * l2Value;
        // Here the quadratic fills the poles instead of the zeros. Under the root is sum² −
        // 4·L1·L2·C1·C2, with sum = (C1 + C2)·L2 + C1·L1, so poles[0] ≤ poles[1]. The zeros are
        // fixed at zero frequency and at 1/√(C1·L1).
        final double root = Math.sqrt(l1Value * c1Value * (l2Value * 2.0 * (c1Value - c2Value) + c1Value * l1Value) + term * term);
        final double sum = (c1Value + c2Value) * l2Value + c1Value * l1Value;
        final double denominator = l1Value * 2.0 * l2Value * c1Value * c2Value;
        poles[0] = Math.sqrt((sum - root) / denominator);
        poles[1] = Math.sqrt((sum + root) / denominator);
        zeros[0] = 0;
        zeros[1] = 1 / Math.sqrt(c1Value * l1Value);
    }

    /**
     * Executes the tenth transformation again, using the present values.
     */
    private void solveCircuit10() {
        // L1 scales L3 by ((C3 + C4)/C4)², L2 copies L4, and C1 and C2 split C4 by C4/(C3/C4 + 1)
        // and C4/(C4/C3 + 1). For example, L3 ≈ 0.111 µH, L4 = 2 µH, C3 = 6 nF and C4 = 3 nF give
        // the ratio 3, so L1 = 1 µH, L2 = 2 µH, C1 = 3/3 = 1 nF and C2 = 3/1.5 = 2 nF.
        final double ratio = (c3Value + c4Value) / c4Value;
        l1Value = l3Value * ratio * ratio;
        l2Value = l4Value;
        c1Value = c4Value / ((c3Value / c4Value) + 1);
        c2Value = c4Value / ((c4Value / c3Value) + 1);
        // Same pole quadratic as solveCircuit9, with sum = (C1 + C2)·L2 + C1·L1; only the second
        // zero depends on values, through C1·L1.
        final double term = (c1Value + c2Value) * l2Value;
        final double root = Math.sqrt(l1Value * c1Value * (l2Value * 2.0 * (c1Value - c2Value) + c1Value * l1Value) + term * term);
        final double sum = (c1Value + c2Value) * l2Value + c1Value * l1Value;
        final double denominator = l1Value * 2.0 * l2Value * c1Value * c2Value;
        poles[0] = Math.sqrt((sum - root) / denominator);
        poles[1] = Math.sqrt((sum + root) / denominator);
        zeros[0] = 0;
        zeros[1] = 1 / Math.sqrt(c1Value * l1Value);
    }

    /**
     * Executes the eleventh transformation again, using the present values.
     */
    private void solveCircuit11() {
        // L2 is L3 + L4. ratio1 is L3·C3 over C4·(L3 + L4)² + L3²·C3, and L1 multiplies (L3 +
        // L4)·L3·L4 by ratio1². For example, L3 ≈ 0.941 µH, L4 ≈ 1.059 µH, C3 ≈ 6.02 nF and C4 ≈
        // 0.667 nF give ratio1 ≈ 5.667/8 ≈ 0.708 and L1 ≈ 2 × 0.9965 × 0.502 ≈ 1 µH, with L2 = 2
        // µH.
        final double lSum = l3Value + l4Value;
        final double ratio1 = l3Value * c3Value / (c4Value * lSum * lSum + l3Value * l3Value * c3Value);
        l1Value = (l3Value + l4Value) * l4Value * l3Value * ratio1 * ratio1;
        l2Value = l3Value + l4Value;
        final double ratio2 = (l3Value + l4Value) / l3Value;
        // C1 and C2 use the squared inductor ratios ratio2 = (L3 + L4)/L3 and ratio3 = 1/ratio2,
        // each weighted by the capacitor quotient and offset by 1, and both scaled by C4.
        c1Value = (ratio2 * ratio2 * c4Value / c3Value + 1.0) * c4Value;
        final double ratio3 = l3Value / (l4Value + l3Value);
        c2Value = c4Value * (ratio3 * ratio3 * c3Value / c4Value + 1.0);
        // Same quadratic as solveCircuit3, but its two roots are stored as poles, lower first.
        final double term = (c1Value + c2Value) * l1Value;
        final double root = Math.sqrt(l2Value * c2Value * (l2Value * c2Value + (c2Value - c1Value) * 2.0 * l1Value) + term * term);
        final double sum = c2Value * l2Value + (c1Value + c2Value) * l1Value;
        final double denominator = l1Value * 2.0 * l2Value * c1Value * c2Value;
        poles[0] = Math.sqrt((sum - root) / denominator);
        poles[1] = Math.sqrt((sum + root) / denominator);
        zeros[0] = 0;
        // This zero is taken from the right-hand values C3, L3 and L4, not from the newly solved
        // left-hand ones.
        zeros[1] = Math.sqrt((l3Value + l4Value) / (c3Value * l3Value * l4Value));
    }

    /**
     * Executes the twelfth transformation again, using the present values.
     */
    private void solveCircuit12() {
        // Uses the same larger-root construction as solveCircuit5, but the outputs are assigned
        // the other way round: the first two ratios become C1 and C2 and the last two become L1
        // and L2. Here l3Arg = L3·L4·C3, and L4 is the value paired with it in numerator and
        // remainder.
        final double l1Arg = l3Value * l4Value * c3Value * c4Value;
        final double l2Arg = l3Value * c3Value + c4Value * l4Value + l4Value * c3Value;
        final double l3Arg = l3Value * l4Value * c3Value;
        final double polyroot = (l2Arg + Math.sqrt(l2Arg * l2Arg - 4.0 * l1Arg)) * 0.5;
        final double difference = l1Arg - polyroot * polyroot;
        final double numerator = l1Arg * l4Value - polyroot * l3Arg;
        c1Value = l1Arg * difference / (polyroot * numerator);
        final double remainder = l3Arg - l4Value * polyroot;
        c2Value = difference / remainder;
        l1Value = numerator / difference;
        l2Value = polyroot * remainder / difference;
        // The zeros are zero frequency and one combining both Ls and both Cs. The poles come from
        // the two LC products, L2·C2 and L1·C1, which in solveCircuit5 gave the zeros instead.
        zeros[0] = 0;
        zeros[1] = Math.sqrt((l1Value + l2Value) / ((c1Value + c2Value) * l1Value * l2Value));
        poles[0] = 1 / Math.sqrt(l2Value * c2Value);
        poles[1] = 1 / Math.sqrt(l1Value * c1Value);
    }

    /**
     * Executes the thirteenth transformation again, using the present values.
     */
    private void solveCircuit13() {
        // Solves in closed form instead of through polyroot. first equals (L3·(C3 + C4))²,
        // discriminant = first + second is shared by the capacitor and inductor formulas, and its
        // square root is taken once.
        final double first = l3Value * l3Value * (c3Value + c4Value) * (c3Value + c4Value);
        final double second = l4Value * c4Value * ((c4Value - c3Value) * 2.0 * l3Value + c4Value * l4Value);
        final double discriminant = first + second;
        final double rootOfDiscriminant = Math.sqrt(discriminant);
        final double cOffset = (c4Value * l4Value + (c4Value - c3Value) * l3Value) * rootOfDiscriminant;
        final double cDenominator = c3Value * 2.0 * l3Value * l3Value;
        // C1 takes the plus sign and C2 the minus sign around cOffset over the same denominator,
        // so C1 − C2 = 2·cOffset/cDenominator.
        c1Value = (discriminant + cOffset) / cDenominator;
        c2Value = (discriminant - cOffset) / cDenominator;
        final double lBase = first * l3Value + ((c4Value * l4Value - c3Value * l3Value) * (c4Value * l4Value - c3Value * l3Value)
                + 3.0 * l3Value * c4Value * c4Value * (l3Value + l4Value)) * l4Value;
        final double lOffset = (c4Value * l4Value * l4Value + (c4Value * 2.0 - c3Value) * l3Value * l4Value
                + (c4Value + c3Value) * l3Value * l3Value) * rootOfDiscriminant;
        final double lDenominator = (second + (c3Value + c4Value) * (c3Value + c4Value) * l3Value * l3Value) * 2.0;
        // lDenominator works out to 2·(second + first), which is twice the discriminant. L1 takes
        // the minus sign and L2 the plus sign around lOffset, the reverse of the capacitor pair
        // above.
        l1Value = (lBase - lOffset) / lDenominator;
        l2Value = (lBase + lOffset) / lDenominator;
        // The zeros and poles use the same formulas as solveCircuit12 and solveCircuit14.
        zeros[0] = 0;
        zeros[1] = Math.sqrt((l1Value + l2Value) / ((c1Value + c2Value) * l1Value * l2Value));
        poles[0] = 1 / Math.sqrt(l2Value * c2Value);
        poles[1] = 1 / Math.sqrt(l1Value * c1Value);
    }

    /**
     * Executes the fourteenth transformation again, using the present values.
     */
    private void solveCircuit14() {
        // Matches solveCircuit12 except for l2Arg, which uses L3·C4 in place of L4·C3, and for
        // l3Arg, which is L3·L4·(C3 + C4). The outputs are again assigned C1, C2, L1, L2 in that
        // order.
        final double l1Arg = l3Value * l4Value * c3Value * c4Value;
        final double l2Arg = l3Value * c3Value + l4Value * c4Value + l3Value * c4Value;
        final double l3Arg = l3Value * l4Value * (c3Value + c4Value);
        final double polyroot = (l2Arg + Math.sqrt(l2Arg * l2Arg - 4.0 * l1Arg)) * 0.5;
        final double difference = l1Arg - polyroot * polyroot;
        final double numerator = l1Arg * l4Value - polyroot * l3Arg;
        c1Value = l1Arg * difference / (polyroot * numerator);
        final double remainder = l3Arg - l4Value * polyroot;
        c2Value = difference / remainder;
        l1Value = numerator / difference;
        l2Value = polyroot * remainder / difference;
        zeros[0] = 0;
        zeros[1] = Math.sqrt((l1Value + l2Value) / ((c1Value + c2Value) * l1Value * l2Value));
        poles[0] = 1 / Math.sqrt(l2Value * c2Value);
        poles[1] = 1 / Math.sqrt(l1Value * c1Value);
    }

    /**
     * Recomputes the right-hand circuit of the first transformation from C1, C2, L1 and L2.
     */
    private void transformCircuit1() {
        // ratio is (C1 + C2)/C1. With the defaults C1 = 1 nF, C2 = 2 nF and L1 = 1 µH it is 3, so
        // L3 = 9 µH, C3 = 1/(0.5 + 1) ≈ 0.667 nF and C4 = 1/(2 + 1) ≈ 0.333 nF. C3 + C4 always
        // works out to C1, and L2 is not read.
        final double ratio = (c1Value + c2Value) / c1Value;
        l3Value = l1Value * ratio * ratio;
        c3Value = c1Value / ((c1Value / c2Value) + 1);
        c4Value = c1Value / ((c2Value / c1Value) + 1);
        // zeros[0] = 1/√(9 µH × 0.333 nF) ≈ 1.826e7 rad/s, and poles[1] = √(3.33e14 + 1.67e14) ≈
        // 2.236e7 rad/s. These match what solveCircuit1 computes from the left-hand side, so the
        // lists agree whichever side was edited.
        zeros[0] = 1 / Math.sqrt(l3Value * c4Value);
        zeros[1] = -1;
        poles[0] = 0;
        poles[1] = Math.sqrt((1 / (l3Value * c4Value)) + (1 / (l3Value * c3Value)));
    }

    /**
     * Recomputes the right-hand circuit of the tenth transformation from C1, C2, L1 and L2.
     */
    private void transformCircuit10() {
        // ratio is C1's share of C1 + C2. With the defaults it is 1/3, giving L3 ≈ 0.111 µH, L4 =
        // L2 = 2 µH, C3 = (2 + 1) × 2 = 6 nF and C4 = 3 nF, which solveCircuit10 maps back to the
        // defaults.
        final double ratio = c1Value / (c1Value + c2Value);
        l3Value = l1Value * ratio * ratio;
        l4Value = l2Value;
        c3Value = (c2Value / c1Value + 1.0) * c2Value;
        c4Value = c1Value + c2Value;
        final double term = (c3Value + c4Value) * l3Value;
        // Same pole quadratic as before, with sum = C4·L4 + (C3 + C4)·L3; under the root is sum² −
        // 4·L3·L4·C3·C4.
        final double root = Math.sqrt(l4Value * c4Value * (l4Value * c4Value + (c4Value - c3Value) * 2.0 * l3Value) + term * term);
        final double sum = c4Value * l4Value + (c3Value + c4Value) * l3Value;
        final double denominator = l3Value * 2.0 * l4Value * c3Value * c4Value;
        poles[0] = Math.sqrt((sum - root) / denominator);
        poles[1] = Math.sqrt((sum + root) / denominator);
        zeros[0] = 0;
        // With the defaults, (C3 + C4)·L3 = 9 nF × 0.111 µH = 1e-15, giving about 3.162e7 rad/s.
        // This is the same as solveCircuit10's 1/√(C1·L1) for C1 = 1 nF and L1 = 1 µH.
        zeros[1] = 1 / Math.sqrt((c3Value + c4Value) * l3Value);
    }

    /**
     * Recomputes the right-hand circuit of the eleventh transformation from C1, C2, L1 and L2.
     */
    private void transformCircuit11() {
        // L3 and L4 split L2 using ratio1 = (C1 + C2)/C2 and its reciprocal ratio2, and their sum
        // equals L2 up to rounding. With the defaults they come out near 0.941 µH and 1.059 µH. C4
        // below is the product over the sum of C1 and C2, which is 2/3 nF.
        final double ratio1 = (c1Value + c2Value) / c2Value;
        l3Value = l2Value / (ratio1 * ratio1 * l1Value / l2Value + 1.0);
        final double ratio2 = c2Value / (c1Value + c2Value);
        l4Value = l2Value / (ratio2 * ratio2 * l2Value / l1Value + 1.0);
        c4Value = c1Value * c2Value / (c1Value + c2Value);
        final double cSum = c1Value + c2Value;
        // factor is ((C1 + C2)²·L1 + L2·C2²)/(L2·C2). With the defaults in µH and nF it is (9 +
        // 8)/4 = 4.25, so C3 = 4.25²/3 ≈ 6.02 nF.
        final double factor = (cSum * cSum * l1Value + l2Value * c2Value * c2Value) / (l2Value * c2Value);
        c3Value = factor * factor / (c1Value + c2Value);
        final double term = (c3Value + c4Value) * l3Value;
        final double root = Math.sqrt(l4Value * c4Value * (l4Value * c4Value + l3Value * 2.0 * (c4Value - c3Value)) + term * term);
        final double sum = c4Value * l4Value + (c3Value + c4Value) * l3Value;
        final double denominator = l3Value * 2.0 * l4Value * c3Value * c4Value;
        poles[0] = Math.sqrt((sum - root) / denominator);
        poles[1] = Math.sqrt((sum + root) / denominator);
        zeros[0] = 0;
        // The second zero uses the same formula solveCircuit11 evaluates on the right-hand values,
        // so both directions report this zero the same way.
        zeros[1] = Math.sqrt((l3Value + l4Value) / (c3Value * l3Value * l4Value));
    }

    /**
     * Recomputes the right-hand circuit of the twelfth transformation from C1, C2, L1 and L2.
     */
    private void transformCircuit12() {
        // ratio divides by L1·C1 − L2·C2. With the defaults that difference is −3e-15, so ratio =
        // 3e-9 / −3e-15 = −1e6, and L3 = 6e-18 × 1e12 = 6 µH, L4 = 3 µH, C3 = (1e-9)²/3e-9 ≈ 0.333
        // nF and C4 ≈ 0.667 nF. When the two products are equal, ratio is infinite and factor, and
        // with it C3, is zero.
        final double ratio = (c1Value + c2Value) / (l1Value * c1Value - l2Value * c2Value);
        l3Value = l1Value * l2Value * (l1Value + l2Value) * ratio * ratio;
        l4Value = l1Value + l2Value;
        final double factor = (l1Value * c1Value - l2Value * c2Value) / (l1Value + l2Value);
        c3Value = factor * factor / (c1Value + c2Value);
        c4Value = c1Value * c2Value / (c1Value + c2Value);
        final double term = (c3Value + c4Value) * l4Value;
        final double root = Math.sqrt(l3Value * c3Value * (l4Value * 2.0 * (c3Value - c4Value) + c3Value * l3Value) + term * term);
        final double sum = (c3Value + c4Value) * l4Value + c3Value * l3Value;
        final double denominator = l3Value * 2.0 * l4Value * c3Value * c4Value;
        poles[0] = Math.sqrt((sum - root) / denominator);
        poles[1] = Math.sqrt((sum + root) / denominator);
        zeros[0] = 0;
        // With the defaults, C3·L3 = 0.333 nF × 6 µH = 2e-15, so this zero is about 2.236e7 rad/s.
        zeros[1] = 1 / Math.sqrt(c3Value * l3Value);
    }

    /**
     * Recomputes the right-hand circuit of the thirteenth transformation from C1, C2, L1 and L2.
     */
    private void transformCircuit13() {
        // Equal products L1·C1 and L2·C2 go to the -1 branch, for example L1 = 1 µH, C1 = 2 nF, L2
        // = 2 µH, C2 = 1 nF, where both are 2e-15. With the defaults the difference is −3e-15, and
        // the formulas give L3 = 9e-30/9e-24 = 1 µH and L4 = 9e-18 × 2e-12 / 9e-24 = 2 µH.
        final double difference = l1Value * c1Value - l2Value * c2Value;
        if (difference != 0) {
            l3Value = difference * difference / (l1Value * c1Value * c1Value + l2Value * c2Value * c2Value);
            final double cSum = c1Value + c2Value;
            l4Value = cSum * cSum * l1Value * l2Value / (l1Value * c1Value * c1Value + l2Value * c2Value * c2Value);
            final double divisor = l1Value * c1Value - l2Value * c2Value;
            if (divisor != 0) {
                // With the defaults, factor = 9e-24 / −3e-15 = −3e-9, so C3 = 9e-18 / 3e-9 = 3 nF,
                // and C4 is the product over the sum of C1 and C2, about 0.667 nF.
                final double factor = (l1Value * c1Value * c1Value + l2Value * c2Value * c2Value) / divisor;
                c3Value = factor * factor / (c1Value + c2Value);
                c4Value = c1Value * c2Value / (c1Value + c2Value);
            }
            final double term = (c3Value + c4Value) * l3Value;
            final double root = Math.sqrt(l4Value * c4Value * (l4Value * c4Value + l3Value * 2.0 * (c4Value - c3Value)) + term * term);
            final double sum = c4Value * l4Value + (c3Value + c4Value) * l3Value;
            final double denominator = l3Value * 2.0 * l4Value * c3Value * c4Value;
            poles[0] = Math.sqrt((sum - root) / denominator);
            poles[1] = Math.sqrt((sum + root) / denominator);
            zeros[0] = 0;
            zeros[1] = Math.sqrt((l3Value + l4Value) / (c3Value * l3Value * l4Value));
        } else {
            // Every right-hand value and all four frequency slots become -1. formatFrequencies
            // then prints both lists empty, and the component entries carry -1 until a new
            // left-hand value produces a nonzero difference.
            l3Value = -1;
            l4Value = -1;
            c3Value = -1;
            c4Value = -1;
            poles[0] = -1;
            poles[1] = -1;
            zeros[0] = -1;
            zeros[1] = -1;
        }
    }

    /**
     * Recomputes the right-hand circuit of the fourteenth transformation from C1, C2, L1 and L2.
     */
    private void transformCircuit14() {
        // For positive inputs the denominator is positive, so arg is zero exactly when L1·C1
        // equals L2·C2. With the defaults arg = −3e-15 / 9e-21 ≈ −3.33e5, giving L3 ≈ 1.11e11 ×
        // 6e-18 ≈ 0.667 µH and L4 = 3 µH.
        double arg = (l1Value * c1Value - l2Value * c2Value) / (l1Value * l1Value * c1Value + l2Value * l2Value * c2Value);
        if (arg != 0) {
            l3Value = arg * arg * l1Value * l2Value * (l1Value + l2Value);
            l4Value = l1Value + l2Value;
            final double difference = l1Value * c1Value - l2Value * c2Value;
            if (difference != 0) {
                // With the defaults, C3 = 2e-18 × 9e-21 / 9e-30 = 2 nF and C4 = 9e-21 / 9e-12 = 1
                // nF.
                c3Value = c1Value * c2Value * (l1Value * l1Value * c1Value + l2Value * l2Value * c2Value) / (difference * difference);
                final double lSum = l1Value + l2Value;
                c4Value = (l1Value * l1Value * c1Value + l2Value * l2Value * c2Value) / (lSum * lSum);
            }
            zeros[0] = 0;
            // The zeros are filled before the poles here, but both depend only on the four values
            // already set, so the order has no effect. With the defaults, (C3 + C4)·L3 = 3 nF ×
            // 0.667 µH = 2e-15, giving about 2.236e7 rad/s.
            zeros[1] = 1 / Math.sqrt((c3Value + c4Value) * l3Value);
            final double term = (c3Value + c4Value) * l3Value;
            final double root = Math.sqrt(l4Value * c4Value * (l4Value * c4Value + (c4Value - c3Value) * 2.0 * l3Value) + term * term);
            final double sum = c4Value * l4Value + (c3Value + c4Value) * l3Value;
            final double denominator = l3Value * 2.0 * l4Value * c3Value * c4Value;
            poles[0] = Math.sqrt((sum - root) / denominator);
            poles[1] = Math.sqrt((sum + root) / denominator);
        } else {
            l3Value = -1;
            l4Value = -1;
            c3Value = -1;
            c4Value = -1;
            poles[0] = -1;
            poles[1] = -1;
            zeros[0] = -1;
            zeros[1] = -1;
        }
    }

    /**
     * Recomputes the right-hand circuit of the second transformation from C1, C2, L1 and L2.
     */
    private void transformCircuit2() {
        // C2 and C4 are neither read nor written. With the defaults, L3 = 3 µH, L4 = (0.5 + 1) × 1
        // = 1.5 µH and C3 = 1 nF × (2/3)² ≈ 0.444 nF.
        l3Value = l1Value + l2Value;
        l4Value = (l1Value / l2Value + 1.0) * l1Value;
        final double ratio = l2Value / (l1Value + l2Value);
        c3Value = c1Value * ratio * ratio;
        zeros[0] = 0;
        // With the defaults, C3·L4 ≈ 0.667e-15 gives a zero near 3.873e7 rad/s, and C3·(L3 + L4) =
        // 2e-15 gives the pole near 2.236e7 rad/s. solveCircuit2 reaches the same two values from
        // the left-hand side.
        zeros[1] = 1 / Math.sqrt(c3Value * l4Value);
        poles[0] = 1 / Math.sqrt(c3Value * (l3Value + l4Value));
        poles[1] = -1;
    }

    /**
     * Recomputes the right-hand circuit of the third transformation from C1, C2, L1 and L2.
     */
    private void transformCircuit3() {
        // L3 copies L1, and L4 scales L2 by the square of C2's share of C1 + C2. With the defaults
        // that gives L4 = 2 × 4/9 ≈ 0.889 µH, C3 = 3 nF and C4 = 1 × (0.5 + 1) = 1.5 nF.
        l3Value = l1Value;
        final double ratio = c2Value / (c1Value + c2Value);
        l4Value = l2Value * ratio * ratio;
        c3Value = c1Value + c2Value;
        c4Value = c1Value * (c1Value / c2Value + 1.0);
        // This is the zero quadratic with the right-hand values, sum = (C3 + C4)·L4 + C3·L3. The
        // pole below, 1/√(1.5 nF × 0.889 µH) ≈ 2.739e7 rad/s, matches solveCircuit3's value for
        // the defaults.
        final double term = (c3Value + c4Value) * l4Value;
        final double root = Math.sqrt(l3Value * c3Value * (l4Value * 2.0 * (c3Value - c4Value) + c3Value * l3Value) + term * term);
        final double sum = (c3Value + c4Value) * l4Value + c3Value * l3Value;
        final double denominator = c3Value * 2.0 * c4Value * l3Value * l4Value;
        zeros[0] = Math.sqrt((sum - root) / denominator);
        zeros[1] = Math.sqrt((sum + root) / denominator);
        poles[0] = 0;
        poles[1] = 1 / Math.sqrt(c4Value * l4Value);
    }

    /**
     * Recomputes the right-hand circuit of the fourth transformation from C1, C2, L1 and L2.
     */
    private void transformCircuit4() {
        // L3 is the product over the sum of L1 and L2, and L4 is L1²/(L1 + L2), so L3 + L4 equals
        // L1. With the defaults L3 = 2/3 µH and L4 = 1/3 µH, C3 copies C1 = 1 nF, and C4 = 2 nF ×
        // 3² = 18 nF.
        l3Value = l1Value * l2Value / (l1Value + l2Value);
        l4Value = l1Value * l1Value / (l1Value + l2Value);
        c3Value = c1Value;
        final double ratio = (l2Value + l1Value) / l1Value;
        c4Value = c2Value * ratio * ratio;
        final double term = (c3Value + c4Value) * l4Value;
        final double root = Math.sqrt(l3Value * c3Value * (l4Value * 2.0 * (c3Value - c4Value) + c3Value * l3Value) + term * term);
        final double sum = (c3Value + c4Value) * l4Value + c3Value * l3Value;
        final double denominator = c3Value * 2.0 * c4Value * l3Value * l4Value;
        zeros[0] = Math.sqrt((sum - root) / denominator);
        zeros[1] = Math.sqrt((sum + root) / denominator);
        poles[0] = 0;
        // With the defaults, C4·L4 = 18 nF × 1/3 µH = 6e-15, the same product solveCircuit4 forms
        // from C2·(L1 + L2).
        poles[1] = 1 / Math.sqrt(c4Value * l4Value);
    }

    /**
     * Recomputes the right-hand circuit of the fifth transformation from C1, C2, L1 and L2.
     */
    private void transformCircuit5() {
        // ratio is zero when L1·C1 equals L2·C2, which routes to the -1 branch. With the defaults
        // ratio = −3e-15 / 3e-9 = −1e-6, so L4 = 1e-12 / 3e-6 ≈ 0.333 µH, L3 = 2/3 µH and C3 = 3
        // nF.
        final double ratio = (l1Value * c1Value - l2Value * c2Value) / (c1Value + c2Value);
        if (ratio != 0) {
            l4Value = ratio * ratio / (l1Value + l2Value);
            l3Value = l1Value * l2Value / (l1Value + l2Value);
            c3Value = c1Value + c2Value;
            final double factor = (l1Value + l2Value) / (l1Value * c1Value - l2Value * c2Value);
            if (factor != 0) {
                // With the defaults factor = 3e-6 / −3e-15 = −1e9, so C4 = 1 nF × 2 nF × 3 nF ×
                // 1e18 = 6 nF; the sign disappears in the square.
                c4Value = c1Value * c2Value * (c1Value + c2Value) * factor * factor;
            }
            final double term = (c3Value + c4Value) * l4Value;
            final double root = Math.sqrt(l3Value * c3Value * (l4Value * 2.0 * (c3Value - c4Value) + c3Value * l3Value) + term * term);
            final double sum = (c3Value + c4Value) * l4Value + c3Value * l3Value;
            final double denominator = c3Value * 2.0 * c4Value * l3Value * l4Value;
            zeros[0] = Math.sqrt((sum - root) / denominator);
            zeros[1] = Math.sqrt((sum + root) / denominator);
            poles[0] = 0;
            // With the defaults, C4·L4 = 6 nF × 0.333 µH = 2e-15, giving a pole near 2.236e7
            // rad/s.
            poles[1] = 1 / Math.sqrt(c4Value * l4Value);
        } else {
            // Same sentinel as the other guarded transforms: every slot is -1, so both frequency
            // lists print empty.
            l3Value = -1;
            l4Value = -1;
            c3Value = -1;
            c4Value = -1;
            poles[0] = -1;
            poles[1] = -1;
            zeros[0] = -1;
            zeros[1] = -1;
        }
    }

    /**
     * Recomputes the right-hand circuit of the sixth transformation from C1, C2, L1 and L2.
     */
    private void transformCircuit6() {
        // L3 is set before the check and is overwritten with -1 if the products are equal. With
        // the defaults L3 = 2/3 µH, factor = 9e-21 / −3e-15 = −3e-6, and L4 = 9e-12 / 3e-6 = 3 µH.
        l3Value = l1Value * l2Value / (l1Value + l2Value);
        if (l1Value * c1Value - l2Value * c2Value != 0) {
            final double factor = (l1Value * l1Value * c1Value + l2Value * l2Value * c2Value) / (l1Value * c1Value - l2Value * c2Value);
            l4Value = factor * factor / (l1Value + l2Value);
            final double lSum = l1Value + l2Value;
            // With the defaults, C3 = 2e-18 × 9e-12 / 9e-21 = 2 nF and C4 = 9e-30 / 9e-21 = 1 nF.
            c3Value = c1Value * c2Value * lSum * lSum / (l1Value * l1Value * c1Value + l2Value * l2Value * c2Value);
            final double difference = l1Value * c1Value - l2Value * c2Value;
            if (difference != 0) {
                c4Value = difference * difference / (l1Value * l1Value * c1Value + l2Value * l2Value * c2Value);
            }
            final double term = (c3Value + c4Value) * l3Value;
            final double root = Math.sqrt(l4Value * c4Value * (l4Value * c4Value + l3Value * 2.0 * (c4Value - c3Value)) + term * term);
            final double sum = c4Value * l4Value + (c4Value + c3Value) * l3Value;
            final double denominator = l3Value * 2.0 * l4Value * c3Value * c4Value;
            zeros[0] = Math.sqrt((sum - root) / denominator);
            zeros[1] = Math.sqrt((sum + root) / denominator);
            poles[0] = 0;
            // The finite pole combines C3·C4/(C3 + C4) with L4, mirroring the pole formula of
            // solveCircuit3 and solveCircuit8.
            poles[1] = Math.sqrt((c3Value + c4Value) / (c3Value * c4Value * l4Value));
        } else {
            l3Value = -1;
            l4Value = -1;
            c3Value = -1;
            c4Value = -1;
            poles[0] = -1;
            poles[1] = -1;
            zeros[0] = -1;
            zeros[1] = -1;
        }
    }

    /**
     * Recomputes the right-hand circuit of the seventh transformation from C1, C2, L1 and L2.
     */
    private void transformCircuit7() {
        // L3 is computed before the check and stays at this value only in the nonzero branch. With
        // the defaults L3 = 9e-24 / 9e-18 = 1 µH, then L4 = 2e-12 × 9e-24 / 9e-30 = 2 µH and C3 =
        // 3 nF.
        final double cSum = c1Value + c2Value;
        l3Value = (l1Value * c1Value * c1Value + l2Value * c2Value * c2Value) / (cSum * cSum);
        final double difference = l1Value * c1Value - l2Value * c2Value;
        if (difference != 0) {
            l4Value = l1Value * l2Value * (l1Value * c1Value * c1Value + l2Value * c2Value * c2Value) / (difference * difference);
            c3Value = c1Value + c2Value;
            final double factor = (l1Value * c1Value - l2Value * c2Value) / (l1Value * c1Value * c1Value + l2Value * c2Value * c2Value);
            if (factor != 0) {
                // With the defaults, factor = −3e-15 / 9e-24 ≈ −3.33e8, so C4 = 6e-27 × 1.11e17 ≈
                // 0.667 nF.
                c4Value = c1Value * c2Value * (c1Value + c2Value) * factor * factor;
            }
            final double term = (c3Value + c4Value) * l3Value;
            final double root = Math.sqrt(l4Value * c4Value * (l4Value * c4Value + l3Value * 2.0 * (c4Value - c3Value)) + term * term);
            final double sum = c4Value * l4Value + (c3Value + c4Value) * l3Value;
            final double denominator = l3Value * 2.0 * l4Value * c3Value * c4Value;
            zeros[0] = Math.sqrt((sum - root) / denominator);
            zeros[1] = Math.sqrt((sum + root) / denominator);
            poles[0] = 0;
            // With the defaults, C4·(L3 + L4) ≈ 0.667 nF × 3 µH = 2e-15, giving a pole near
            // 2.236e7 rad/s.
            poles[1] = 1 / Math.sqrt(c4Value * (l4Value + l3Value));
        } else {
            l3Value = -1;
            l4Value = -1;
            c3Value = -1;
            c4Value = -1;
            poles[0] = -1;
            poles[1] = -1;
            zeros[0] = -1;
            zeros[1] = -1;
        }
    }

    /**
     * Recomputes the right-hand circuit of the eighth transformation from C1, C2, L1 and L2.
     */
    private void transformCircuit8() {
        // This transform has no guard branch. With the defaults, L3 = 2 × 4/9 + 1 ≈ 1.889 µH, L4 =
        // (1 × 2.25 / 2 + 1) × 1 = 2.125 µH, C3 = 3 nF, and factor = 4/17 per nF, so C4 = (16/289)
        // × 6 ≈ 0.332 nF. solveCircuit8 maps these back to the defaults.
        final double ratio1 = c2Value / (c1Value + c2Value);
        l3Value = l2Value * ratio1 * ratio1 + l1Value;
        final double ratio2 = (c1Value + c2Value) / c2Value;
        l4Value = (l1Value * ratio2 * ratio2 / l2Value + 1.0) * l1Value;
        c3Value = c1Value + c2Value;
        final double cSum = c1Value + c2Value;
        final double factor = l2Value * c2Value / (l1Value * cSum * cSum + l2Value * c2Value * c2Value);
        c4Value = factor * factor * c1Value * c2Value * (c1Value + c2Value);
        // Same zero quadratic as the other transforms, with sum = C4·L4 + (C3 + C4)·L3; the finite
        // pole uses C4 with L3 + L4.
        final double term = (c3Value + c4Value) * l3Value;
        final double root = Math.sqrt(l4Value * c4Value * (l4Value * c4Value + l3Value * 2.0 * (c4Value - c3Value)) + term * term);
        final double sum = c4Value * l4Value + (c3Value + c4Value) * l3Value;
        final double denominator = l3Value * 2.0 * l4Value * c3Value * c4Value;
        zeros[0] = Math.sqrt((sum - root) / denominator);
        zeros[1] = Math.sqrt((sum + root) / denominator);
        poles[0] = 0;
        poles[1] = 1 / Math.sqrt(c4Value * (l4Value + l3Value));
    }

    /**
     * Recomputes the right-hand circuit of the ninth transformation from C1, C2, L1 and L2.
     */
    private void transformCircuit9() {
        // L3 = L2²/(L1 + L2) and L4 = L1·L2/(L1 + L2), so L3 + L4 equals L2. With the defaults L3
        // = 4/3 µH and L4 = 2/3 µH, C3 = 1 × 1.5² = 2.25 nF, and C4 copies C2 = 2 nF.
        l3Value = l2Value * l2Value / (l1Value + l2Value);
        l4Value = l1Value * l2Value / (l1Value + l2Value);
        final double ratio = (l1Value + l2Value) / l2Value;
        c3Value = c1Value * ratio * ratio;
        c4Value = c2Value;
        final double term = (c3Value + c4Value) * l3Value;
        final double root = Math.sqrt(l4Value * c4Value * (l4Value * c4Value + l3Value * 2.0 * (c4Value - c3Value)) + term * term);
        final double sum = c4Value * l4Value + (c3Value + c4Value) * l3Value;
        final double denominator = l3Value * 2.0 * l4Value * c3Value * c4Value;
        // The quadratic fills the poles here, matching solveCircuit9, and the finite zero uses the
        // same formula as transformCircuit11.
        poles[0] = Math.sqrt((sum - root) / denominator);
        poles[1] = Math.sqrt((sum + root) / denominator);
        zeros[0] = 0;
        zeros[1] = Math.sqrt((l3Value + l4Value) / (c3Value * l3Value * l4Value));
    }

    /**
     * Builds the layout for transformation 1: C1, C2 and L1 on the left, C3, C4 and L3 on the
     * right, then wires, junctions and the "Z" and "P" labels. Each call returns a new list.
     * Component labels must match the names handled in onElementTapped and setComponentValue.
     */
    private static ArrayList circuit1Schematic() {
        final ArrayList components = new ArrayList();
        // Every capacitor in these layouts passes 10, 0, 10, -45 after its label, and every
        // inductor passes 20, -50, 20, -75. The label string is what ties a drawn part to its
        // value field through onElementTapped and setComponentValue.
        components.add(new Component(100, 125, SchematicElement.CAPACITOR_VERTICAL, "C1", 10, 0, 10, -45));
        components.add(new Component(50, 0, SchematicElement.CAPACITOR_VERTICAL, "C2", 10, 0, 10, -45));
        components.add(new Component(150, 50, SchematicElement.INDUCTOR_VERTICAL, "L1", 20, -50, 20, -75));
        components.add(new Component(300, 50, SchematicElement.CAPACITOR_VERTICAL, "C3", 10, 0, 10, -45));
        components.add(new Component(400, -25, SchematicElement.CAPACITOR_VERTICAL, "C4", 10, 0, 10, -45));
        components.add(new Component(400, 125, SchematicElement.INDUCTOR_VERTICAL, "L3", 20, -50, 20, -75));
        // Each Polyline receives two float arrays of equal length; the three-entry pairs draw
        // two-segment wires.
        components.add(new Polyline(new float[]{100, 100}, new float[]{150, 175}));
        components.add(new Polyline(new float[]{100, 100}, new float[]{-100, -75}));
        components.add(new Polyline(new float[]{50, 50, 150}, new float[]{25, 75, 75}));
        components.add(new Polyline(new float[]{50, 50, 150}, new float[]{-50, -75, -75}));
        components.add(new Polyline(new float[]{350, 350}, new float[]{150, 175}));
        components.add(new Polyline(new float[]{350, 350}, new float[]{-100, -75}));
        components.add(new Polyline(new float[]{300, 300, 400}, new float[]{75, 150, 150}));
        components.add(new Polyline(new float[]{300, 300, 400}, new float[]{0, -75, -75}));
        components.add(new Junction(100, 175));
        components.add(new Junction(100, 75));
        components.add(new Junction(100, -75));
        components.add(new Junction(100, -100));
        components.add(new Junction(350, 175));
        components.add(new Junction(350, 150));
        components.add(new Junction(350, -75));
        components.add(new Junction(350, -100));
        // Every TextLabel in these layouts passes 2 as its last argument. Z and P use the same
        // names as the last two entries of buildComponentList.
        components.add(new TextLabel("Z", 225, -125, 2));
        components.add(new TextLabel("P", 225, -150, 2));
        return components;
    }

    /**
     * Layout for transformation 2: L1, C1 and L2 on the left and L3, C3 and L4 on the right. There
     * is no C2 or C4, matching transformCircuit2 and solveCircuit2, which never touch those
     * fields. Each call builds a new list.
     */
    private static ArrayList circuit2Schematic() {
        final ArrayList components = new ArrayList();
        components.add(new Component(100, 200, SchematicElement.INDUCTOR_VERTICAL, "L1", 20, -50, 20, -75));
        components.add(new Component(50, 0, SchematicElement.CAPACITOR_VERTICAL, "C1", 10, 0, 10, -45));
        components.add(new Component(150, 50, SchematicElement.INDUCTOR_VERTICAL, "L2", 20, -50, 20, -75));
        components.add(new Component(300, 75, SchematicElement.INDUCTOR_VERTICAL, "L3", 20, -50, 20, -75));
        components.add(new Component(400, -25, SchematicElement.CAPACITOR_VERTICAL, "C3", 10, 0, 10, -45));
        components.add(new Component(400, 125, SchematicElement.INDUCTOR_VERTICAL, "L4", 20, -50, 20, -75));
        components.add(new Polyline(new float[]{100, 100}, new float[]{225, 250}));
        components.add(new Polyline(new float[]{100, 100}, new float[]{-100, -75}));
        components.add(new Polyline(new float[]{50, 50, 150}, new float[]{25, 75, 75}));
        components.add(new Polyline(new float[]{50, 50, 150}, new float[]{-50, -75, -75}));
        components.add(new Polyline(new float[]{350, 350}, new float[]{150, 250}));
        components.add(new Polyline(new float[]{350, 350}, new float[]{-100, -75}));
        components.add(new Polyline(new float[]{300, 300, 400}, new float[]{100, 150, 150}));
        components.add(new Polyline(new float[]{300, 300, 400}, new float[]{-50, -75, -75}));
        components.add(new Junction(100, 250));
        components.add(new Junction(100, 75));
        components.add(new Junction(100, -75));
        components.add(new Junction(100, -100));
        components.add(new Junction(350, 250));
        components.add(new Junction(350, 150));
        components.add(new Junction(350, -75));
        components.add(new Junction(350, -100));
        components.add(new TextLabel("Z", 225, -125, 2));
        components.add(new TextLabel("P", 225, -150, 2));
        return components;
    }

    /**
     * Layout for transformation 3 with all eight labelled parts; its right-hand parts, wires and
     * junctions are repeated unchanged in circuit4Schematic and circuit5Schematic.
     */
    private static ArrayList circuit3Schematic() {
        final ArrayList components = new ArrayList();
        components.add(new Component(100, 200, SchematicElement.INDUCTOR_VERTICAL, "L1", 20, -50, 20, -75));
        components.add(new Component(50, -25, SchematicElement.CAPACITOR_VERTICAL, "C1", 10, 0, 10, -45));
        components.add(new Component(150, -25, SchematicElement.INDUCTOR_VERTICAL, "L2", 20, -50, 20, -75));
        components.add(new Component(150, 50, SchematicElement.CAPACITOR_VERTICAL, "C2", 10, 0, 10, -45));
        components.add(new Component(350, 200, SchematicElement.INDUCTOR_VERTICAL, "L3", 20, -50, 20, -75));
        components.add(new Component(350, 50, SchematicElement.CAPACITOR_VERTICAL, "C3", 10, 0, 10, -45));
        components.add(new Component(400, -25, SchematicElement.INDUCTOR_VERTICAL, "L4", 20, -50, 20, -75));
        components.add(new Component(300, -50, SchematicElement.CAPACITOR_VERTICAL, "C4", 10, 0, 10, -45));
        components.add(new Polyline(new float[]{100, 100}, new float[]{225, 250}));
        components.add(new Polyline(new float[]{100, 100}, new float[]{-175, -150}));
        components.add(new Polyline(new float[]{50, 50, 150}, new float[]{0, 75, 75}));
        components.add(new Polyline(new float[]{50, 50, 150}, new float[]{-75, -150, -150}));
        components.add(new Polyline(new float[]{350, 350}, new float[]{225, 250}));
        components.add(new Polyline(new float[]{350, 350}, new float[]{-175, -150}));
        components.add(new Polyline(new float[]{300, 300, 400}, new float[]{-25, 0, 0}));
        components.add(new Polyline(new float[]{300, 300, 400}, new float[]{-100, -150, -150}));
        components.add(new Junction(100, 250));
        components.add(new Junction(100, 75));
        components.add(new Junction(100, -150));
        components.add(new Junction(100, -175));
        components.add(new Junction(350, 250));
        components.add(new Junction(350, 0));
        components.add(new Junction(350, -150));
        components.add(new Junction(350, -175));
        components.add(new TextLabel("Z", 225, -200, 2));
        components.add(new TextLabel("P", 225, -225, 2));
        return components;
    }

    /**
     * Layout for transformation 4: the same eight labels and right-hand half as circuit3Schematic,
     * with only the left-hand placement and wiring changed, including an extra wire around C1.
     */
    private static ArrayList circuit4Schematic() {
        final ArrayList components = new ArrayList();
        components.add(new Component(50, 0, SchematicElement.INDUCTOR_VERTICAL, "L1", 20, -50, 20, -75));
        components.add(new Component(100, 150, SchematicElement.CAPACITOR_VERTICAL, "C1", 10, 0, 10, -45));
        components.add(new Component(150, -25, SchematicElement.INDUCTOR_VERTICAL, "L2", 20, -50, 20, -75));
        components.add(new Component(150, 50, SchematicElement.CAPACITOR_VERTICAL, "C2", 10, 0, 10, -45));
        components.add(new Component(350, 200, SchematicElement.INDUCTOR_VERTICAL, "L3", 20, -50, 20, -75));
        components.add(new Component(350, 50, SchematicElement.CAPACITOR_VERTICAL, "C3", 10, 0, 10, -45));
        components.add(new Component(400, -25, SchematicElement.INDUCTOR_VERTICAL, "L4", 20, -50, 20, -75));
        components.add(new Component(300, -50, SchematicElement.CAPACITOR_VERTICAL, "C4", 10, 0, 10, -45));
        components.add(new Polyline(new float[]{100, 100}, new float[]{175, 250}));
        components.add(new Polyline(new float[]{100, 100}, new float[]{75, 100}));
        components.add(new Polyline(new float[]{100, 100}, new float[]{-175, -150}));
        components.add(new Polyline(new float[]{50, 50, 150}, new float[]{25, 75, 75}));
        components.add(new Polyline(new float[]{50, 50, 150}, new float[]{-125, -150, -150}));
        components.add(new Polyline(new float[]{350, 350}, new float[]{225, 250}));
        components.add(new Polyline(new float[]{350, 350}, new float[]{-175, -150}));
        components.add(new Polyline(new float[]{300, 300, 400}, new float[]{-25, 0, 0}));
        components.add(new Polyline(new float[]{300, 300, 400}, new float[]{-100, -150, -150}));
        components.add(new Junction(100, 250));
        components.add(new Junction(100, 75));
        components.add(new Junction(100, -150));
        components.add(new Junction(100, -175));
        components.add(new Junction(350, 250));
        components.add(new Junction(350, 0));
        components.add(new Junction(350, -150));
        components.add(new Junction(350, -175));
        components.add(new TextLabel("Z", 225, -200, 2));
        components.add(new TextLabel("P", 225, -225, 2));
        return components;
    }

    /**
     * Layout for transformation 5: the left-hand parts sit where circuit6Schematic and
     * circuit7Schematic also put them, with two-point wires joining L1 to L2 and C1 to C2.
     */
    private static ArrayList circuit5Schematic() {
        final ArrayList components = new ArrayList();
        components.add(new Component(50, 50, SchematicElement.INDUCTOR_VERTICAL, "L1", 20, -50, 20, -75));
        components.add(new Component(50, -100, SchematicElement.CAPACITOR_VERTICAL, "C1", 10, 0, 10, -45));
        components.add(new Component(150, 50, SchematicElement.INDUCTOR_VERTICAL, "L2", 20, -50, 20, -75));
        components.add(new Component(150, -100, SchematicElement.CAPACITOR_VERTICAL, "C2", 10, 0, 10, -45));
        components.add(new Component(350, 200, SchematicElement.INDUCTOR_VERTICAL, "L3", 20, -50, 20, -75));
        components.add(new Component(350, 50, SchematicElement.CAPACITOR_VERTICAL, "C3", 10, 0, 10, -45));
        components.add(new Component(400, -25, SchematicElement.INDUCTOR_VERTICAL, "L4", 20, -50, 20, -75));
        components.add(new Component(300, -50, SchematicElement.CAPACITOR_VERTICAL, "C4", 10, 0, 10, -45));
        components.add(new Polyline(new float[]{100, 100}, new float[]{75, 250}));
        components.add(new Polyline(new float[]{100, 100}, new float[]{-175, -150}));
        components.add(new Polyline(new float[]{50, 150}, new float[]{75, 75}));
        components.add(new Polyline(new float[]{50, 150}, new float[]{-150, -150}));
        components.add(new Polyline(new float[]{350, 350}, new float[]{225, 250}));
        components.add(new Polyline(new float[]{350, 350}, new float[]{-175, -150}));
        components.add(new Polyline(new float[]{300, 300, 400}, new float[]{-25, 0, 0}));
        components.add(new Polyline(new float[]{300, 300, 400}, new float[]{-100, -150, -150}));
        components.add(new Junction(100, 250));
        components.add(new Junction(100, 75));
        components.add(new Junction(100, -150));
        components.add(new Junction(100, -175));
        components.add(new Junction(350, 250));
        components.add(new Junction(350, 0));
        components.add(new Junction(350, -150));
        components.add(new Junction(350, -175));
        components.add(new TextLabel("Z", 225, -200, 2));
        components.add(new TextLabel("P", 225, -225, 2));
        return components;
    }

    /**
     * Layout for transformation 6: the left half is the same as in circuit5Schematic; on the right
     * C3 and C4 swap places compared with that layout, and the wiring and one junction move to
     * match.
     */
    private static ArrayList circuit6Schematic() {
        final ArrayList components = new ArrayList();
        components.add(new Component(50, 50, SchematicElement.INDUCTOR_VERTICAL, "L1", 20, -50, 20, -75));
        components.add(new Component(50, -100, SchematicElement.CAPACITOR_VERTICAL, "C1", 10, 0, 10, -45));
        components.add(new Component(150, 50, SchematicElement.INDUCTOR_VERTICAL, "L2", 20, -50, 20, -75));
        components.add(new Component(150, -100, SchematicElement.CAPACITOR_VERTICAL, "C2", 10, 0, 10, -45));
        components.add(new Component(350, 200, SchematicElement.INDUCTOR_VERTICAL, "L3", 20, -50, 20, -75));
        components.add(new Component(300, -50, SchematicElement.CAPACITOR_VERTICAL, "C3", 10, 0, 10, -45));
        components.add(new Component(400, -25, SchematicElement.INDUCTOR_VERTICAL, "L4", 20, -50, 20, -75));
        components.add(new Component(400, 50, SchematicElement.CAPACITOR_VERTICAL, "C4", 10, 0, 10, -45));
        components.add(new Polyline(new float[]{100, 100}, new float[]{75, 250}));
        components.add(new Polyline(new float[]{100, 100}, new float[]{-175, -150}));
        components.add(new Polyline(new float[]{50, 150}, new float[]{75, 75}));
        components.add(new Polyline(new float[]{50, 150}, new float[]{-150, -150}));
        components.add(new Polyline(new float[]{350, 350}, new float[]{225, 250}));
        components.add(new Polyline(new float[]{350, 350}, new float[]{-175, -150}));
        components.add(new Polyline(new float[]{300, 300, 400}, new float[]{-25, 75, 75}));
        components.add(new Polyline(new float[]{300, 300, 400}, new float[]{-100, -150, -150}));
        components.add(new Junction(100, 250));
        components.add(new Junction(100, 75));
        components.add(new Junction(100, -150));
        components.add(new Junction(100, -175));
        components.add(new Junction(350, 250));
        components.add(new Junction(350, 75));
        components.add(new Junction(350, -150));
        components.add(new Junction(350, -175));
        components.add(new TextLabel("Z", 225, -200, 2));
        components.add(new TextLabel("P", 225, -225, 2));
        return components;
    }

    /**
     * Layout for transformation 7: the left half is shared with circuit5Schematic, while L3 now
     * sits at the left of the right-hand half and C3 below the junction row.
     */
    private static ArrayList circuit7Schematic() {
        final ArrayList components = new ArrayList();
        components.add(new Component(50, 50, SchematicElement.INDUCTOR_VERTICAL, "L1", 20, -50, 20, -75));
        components.add(new Component(50, -100, SchematicElement.CAPACITOR_VERTICAL, "C1", 10, 0, 10, -45));
        components.add(new Component(150, 50, SchematicElement.INDUCTOR_VERTICAL, "L2", 20, -50, 20, -75));
        components.add(new Component(150, -100, SchematicElement.CAPACITOR_VERTICAL, "C2", 10, 0, 10, -45));
        components.add(new Component(300, -25, SchematicElement.INDUCTOR_VERTICAL, "L3", 20, -50, 20, -75));
        components.add(new Component(350, 150, SchematicElement.CAPACITOR_VERTICAL, "C3", 10, 0, 10, -45));
        components.add(new Component(400, -25, SchematicElement.INDUCTOR_VERTICAL, "L4", 20, -50, 20, -75));
        components.add(new Component(400, 50, SchematicElement.CAPACITOR_VERTICAL, "C4", 10, 0, 10, -45));
        components.add(new Polyline(new float[]{100, 100}, new float[]{75, 200}));
        components.add(new Polyline(new float[]{100, 100}, new float[]{-175, -150}));
        components.add(new Polyline(new float[]{50, 150}, new float[]{75, 75}));
        components.add(new Polyline(new float[]{50, 150}, new float[]{-150, -150}));
        components.add(new Polyline(new float[]{350, 350}, new float[]{175, 200}));
        components.add(new Polyline(new float[]{350, 350}, new float[]{75, 100}));
        components.add(new Polyline(new float[]{350, 350}, new float[]{-175, -150}));
        components.add(new Polyline(new float[]{300, 300, 400}, new float[]{0, 75, 75}));
        components.add(new Polyline(new float[]{300, 400}, new float[]{-150, -150}));
        components.add(new Junction(100, 200));
        components.add(new Junction(100, 75));
        components.add(new Junction(100, -150));
        components.add(new Junction(100, -175));
        components.add(new Junction(350, 200));
        components.add(new Junction(350, 75));
        components.add(new Junction(350, -150));
        components.add(new Junction(350, -175));
        components.add(new TextLabel("Z", 225, -200, 2));
        components.add(new TextLabel("P", 225, -225, 2));
        return components;
    }

    /**
     * Layout for transformation 8: the right-hand parts sit where circuit7Schematic places them,
     * with a longer wire above C3. The left-hand C1 is placed lower than in circuit3Schematic.
     */
    private static ArrayList circuit8Schematic() {
        final ArrayList components = new ArrayList();
        components.add(new Component(100, 200, SchematicElement.INDUCTOR_VERTICAL, "L1", 20, -50, 20, -75));
        components.add(new Component(50, -50, SchematicElement.CAPACITOR_VERTICAL, "C1", 10, 0, 10, -45));
        components.add(new Component(150, -25, SchematicElement.INDUCTOR_VERTICAL, "L2", 20, -50, 20, -75));
        components.add(new Component(150, 50, SchematicElement.CAPACITOR_VERTICAL, "C2", 10, 0, 10, -45));
        components.add(new Component(300, -25, SchematicElement.INDUCTOR_VERTICAL, "L3", 20, -50, 20, -75));
        components.add(new Component(350, 150, SchematicElement.CAPACITOR_VERTICAL, "C3", 10, 0, 10, -45));
        components.add(new Component(400, -25, SchematicElement.INDUCTOR_VERTICAL, "L4", 20, -50, 20, -75));
        components.add(new Component(400, 50, SchematicElement.CAPACITOR_VERTICAL, "C4", 10, 0, 10, -45));
        components.add(new Polyline(new float[]{100, 100}, new float[]{225, 250}));
        components.add(new Polyline(new float[]{100, 100}, new float[]{-175, -150}));
        components.add(new Polyline(new float[]{50, 50, 150}, new float[]{-25, 75, 75}));
        components.add(new Polyline(new float[]{50, 50, 150}, new float[]{-100, -150, -150}));
        components.add(new Polyline(new float[]{350, 350}, new float[]{175, 250}));
        components.add(new Polyline(new float[]{350, 350}, new float[]{75, 100}));
        components.add(new Polyline(new float[]{350, 350}, new float[]{-175, -150}));
        components.add(new Polyline(new float[]{300, 300, 400}, new float[]{0, 75, 75}));
        components.add(new Polyline(new float[]{300, 400}, new float[]{-150, -150}));
        components.add(new Junction(100, 250));
        components.add(new Junction(100, 75));
        components.add(new Junction(100, -150));
        components.add(new Junction(100, -175));
        components.add(new Junction(350, 250));
        components.add(new Junction(350, 75));
        components.add(new Junction(350, -150));
        components.add(new Junction(350, -175));
        components.add(new TextLabel("Z", 225, -200, 2));
        components.add(new TextLabel("P", 225, -225, 2));
        return components;
    }

    /**
     * Layout for transformation 9, drawn wider than the first eight, with the Z and P labels moved
     * right to match; the right-hand half has five junctions instead of four.
     */
    private static ArrayList circuit9Schematic() {
        final ArrayList components = new ArrayList();
        components.add(new Component(50, 50, SchematicElement.INDUCTOR_VERTICAL, "L1", 20, -50, 20, -75));
        components.add(new Component(50, 125, SchematicElement.CAPACITOR_VERTICAL, "C1", 10, 0, 10, -45));
        components.add(new Component(150, 25, SchematicElement.CAPACITOR_VERTICAL, "C2", 10, 0, 10, -45));
        components.add(new Component(250, 50, SchematicElement.INDUCTOR_VERTICAL, "L2", 20, -50, 20, -75));
        components.add(new Component(400, 50, SchematicElement.INDUCTOR_VERTICAL, "L3", 20, -50, 20, -75));
        components.add(new Component(500, 25, SchematicElement.CAPACITOR_VERTICAL, "C3", 10, 0, 10, -45));
        components.add(new Component(500, 200, SchematicElement.INDUCTOR_VERTICAL, "L4", 20, -50, 20, -75));
        components.add(new Component(600, 25, SchematicElement.CAPACITOR_VERTICAL, "C4", 10, 0, 10, -45));
        components.add(new Polyline(new float[]{150, 150}, new float[]{50, 250}));
        components.add(new Polyline(new float[]{150, 150}, new float[]{-100, -25}));
        components.add(new Polyline(new float[]{50, 250, 250}, new float[]{150, 150, 75}));
        components.add(new Polyline(new float[]{50, 250}, new float[]{-75, -75}));
        components.add(new Polyline(new float[]{500, 500, 600, 600}, new float[]{250, 225, 225, 50}));
        components.add(new Polyline(new float[]{500, 500}, new float[]{-100, -25}));
        components.add(new Polyline(new float[]{400, 500, 500}, new float[]{75, 75, 50}));
        components.add(new Polyline(new float[]{400, 600, 600}, new float[]{-75, -75, -25}));
        components.add(new Junction(150, 250));
        components.add(new Junction(150, 150));
        components.add(new Junction(150, -75));
        components.add(new Junction(150, -100));
        components.add(new Junction(500, 250));
        components.add(new Junction(500, 225));
        components.add(new Junction(500, 75));
        components.add(new Junction(500, -75));
        components.add(new Junction(500, -100));
        components.add(new TextLabel("Z", 325, -125, 2));
        components.add(new TextLabel("P", 325, -150, 2));
        return components;
    }

    /**
     * Layout for transformation 10: the left-hand parts match circuit9Schematic, while on the
     * right C4 moves below C3 and L4 takes the outer column.
     */
    private static ArrayList circuit10Schematic() {
        final ArrayList components = new ArrayList();
        components.add(new Component(50, 50, SchematicElement.INDUCTOR_VERTICAL, "L1", 20, -50, 20, -75));
        components.add(new Component(50, 125, SchematicElement.CAPACITOR_VERTICAL, "C1", 10, 0, 10, -45));
        components.add(new Component(150, 25, SchematicElement.CAPACITOR_VERTICAL, "C2", 10, 0, 10, -45));
        components.add(new Component(250, 50, SchematicElement.INDUCTOR_VERTICAL, "L2", 20, -50, 20, -75));
        components.add(new Component(400, 50, SchematicElement.INDUCTOR_VERTICAL, "L3", 20, -50, 20, -75));
        components.add(new Component(500, 25, SchematicElement.CAPACITOR_VERTICAL, "C3", 10, 0, 10, -45));
        components.add(new Component(500, 125, SchematicElement.CAPACITOR_VERTICAL, "C4", 10, 0, 10, -45));
        components.add(new Component(600, 50, SchematicElement.INDUCTOR_VERTICAL, "L4", 20, -50, 20, -75));
        components.add(new Polyline(new float[]{150, 150}, new float[]{50, 200}));
        components.add(new Polyline(new float[]{150, 150}, new float[]{-100, -25}));
        components.add(new Polyline(new float[]{50, 250, 250}, new float[]{150, 150, 75}));
        components.add(new Polyline(new float[]{50, 250}, new float[]{-75, -75}));
        components.add(new Polyline(new float[]{500, 500}, new float[]{150, 200}));
        components.add(new Polyline(new float[]{500, 600, 600}, new float[]{175, 175, 75}));
        components.add(new Polyline(new float[]{500, 500}, new float[]{-100, -25}));
        components.add(new Polyline(new float[]{400, 500, 500}, new float[]{75, 75, 50}));
        components.add(new Polyline(new float[]{400, 600}, new float[]{-75, -75}));
        components.add(new Junction(150, 200));
        components.add(new Junction(150, 150));
        components.add(new Junction(150, -75));
        components.add(new Junction(150, -100));
        components.add(new Junction(500, 200));
        components.add(new Junction(500, 175));
        components.add(new Junction(500, 75));
        components.add(new Junction(500, -75));
        components.add(new Junction(500, -100));
        components.add(new TextLabel("Z", 325, -125, 2));
        components.add(new TextLabel("P", 325, -150, 2));
        return components;
    }

    /**
     * Layout for transformation 11: its right-hand parts, wires and junctions are identical to
     * circuit9Schematic, and on the left C1 and C2 are stacked in the middle column.
     */
    private static ArrayList circuit11Schematic() {
        final ArrayList components = new ArrayList();
        components.add(new Component(50, 50, SchematicElement.INDUCTOR_VERTICAL, "L1", 20, -50, 20, -75));
        components.add(new Component(150, 25, SchematicElement.CAPACITOR_VERTICAL, "C1", 10, 0, 10, -45));
        components.add(new Component(150, 150, SchematicElement.CAPACITOR_VERTICAL, "C2", 10, 0, 10, -45));
        components.add(new Component(250, 50, SchematicElement.INDUCTOR_VERTICAL, "L2", 20, -50, 20, -75));
        components.add(new Component(400, 50, SchematicElement.INDUCTOR_VERTICAL, "L3", 20, -50, 20, -75));
        components.add(new Component(500, 25, SchematicElement.CAPACITOR_VERTICAL, "C3", 10, 0, 10, -45));
        components.add(new Component(500, 200, SchematicElement.INDUCTOR_VERTICAL, "L4", 20, -50, 20, -75));
        components.add(new Component(600, 25, SchematicElement.CAPACITOR_VERTICAL, "C4", 10, 0, 10, -45));
        components.add(new Polyline(new float[]{150, 150}, new float[]{175, 250}));
        components.add(new Polyline(new float[]{150, 150}, new float[]{50, 100}));
        components.add(new Polyline(new float[]{150, 150}, new float[]{-100, -25}));
        components.add(new Polyline(new float[]{150, 250, 250}, new float[]{225, 225, 75}));
        components.add(new Polyline(new float[]{50, 150}, new float[]{75, 75}));
        components.add(new Polyline(new float[]{50, 250}, new float[]{-75, -75}));
        components.add(new Polyline(new float[]{500, 500, 600, 600}, new float[]{250, 225, 225, 50}));
        components.add(new Polyline(new float[]{500, 500}, new float[]{-100, -25}));
        components.add(new Polyline(new float[]{400, 500, 500}, new float[]{75, 75, 50}));
        components.add(new Polyline(new float[]{400, 600, 600}, new float[]{-75, -75, -25}));
        components.add(new Junction(150, 75));
        components.add(new Junction(150, 250));
        components.add(new Junction(150, 225));
        components.add(new Junction(150, -75));
        components.add(new Junction(150, -100));
        components.add(new Junction(150, 75));
        components.add(new Junction(500, 250));
        components.add(new Junction(500, 225));
        components.add(new Junction(500, 75));
        components.add(new Junction(500, -75));
        components.add(new Junction(500, -100));
        components.add(new TextLabel("Z", 325, -125, 2));
        components.add(new TextLabel("P", 325, -150, 2));
        return components;
    }

    /**
     * Layout for transformation 12: its left-hand parts, wires and junctions are identical in
     * circuit13Schematic and circuit14Schematic, and only the right-hand half differs between the
     * three.
     */
    private static ArrayList circuit12Schematic() {
        final ArrayList components = new ArrayList();
        components.add(new Component(50, 200, SchematicElement.INDUCTOR_VERTICAL, "L1", 20, -50, 20, -75));
        components.add(new Component(150, 175, SchematicElement.CAPACITOR_VERTICAL, "C1", 10, 0, 10, -45));
        components.add(new Component(50, 50, SchematicElement.INDUCTOR_VERTICAL, "L2", 20, -50, 20, -75));
        components.add(new Component(150, 25, SchematicElement.CAPACITOR_VERTICAL, "C2", 10, 0, 10, -45));
        components.add(new Component(300, 50, SchematicElement.INDUCTOR_VERTICAL, "L3", 20, -50, 20, -75));
        components.add(new Component(300, 125, SchematicElement.CAPACITOR_VERTICAL, "C3", 10, 0, 10, -45));
        components.add(new Component(400, 25, SchematicElement.CAPACITOR_VERTICAL, "C4", 10, 0, 10, -45));
        components.add(new Component(500, 50, SchematicElement.INDUCTOR_VERTICAL, "L4", 20, -50, 20, -75));
        components.add(new Polyline(new float[]{100, 100}, new float[]{225, 250}));
        components.add(new Polyline(new float[]{100, 100}, new float[]{-100, -75}));
        components.add(new Polyline(new float[]{50, 150, 150}, new float[]{225, 225, 200}));
        components.add(new Polyline(new float[]{50, 150}, new float[]{75, 75}));
        components.add(new Polyline(new float[]{150, 150}, new float[]{50, 125}));
        components.add(new Polyline(new float[]{50, 150, 150}, new float[]{-75, -75, -25}));
        components.add(new Polyline(new float[]{400, 400}, new float[]{50, 250}));
        components.add(new Polyline(new float[]{300, 300, 500, 500}, new float[]{150, 225, 225, 75}));
        components.add(new Polyline(new float[]{400, 400}, new float[]{-100, -25}));
        components.add(new Polyline(new float[]{300, 500}, new float[]{-75, -75}));
        components.add(new Junction(50, 75));
        components.add(new Junction(100, 250));
        components.add(new Junction(100, 225));
        components.add(new Junction(100, -75));
        components.add(new Junction(100, -100));
        components.add(new Junction(150, 75));
        components.add(new Junction(400, 250));
        components.add(new Junction(400, 225));
        components.add(new Junction(400, -75));
        components.add(new Junction(400, -100));
        components.add(new TextLabel("Z", 250, -125, 2));
        components.add(new TextLabel("P", 250, -150, 2));
        return components;
    }

    /**
     * Layout for transformation 13: the shared left half of circuit12Schematic plus a right half
     * with L4 at the top and C3 and C4 side by side.
     */
    private static ArrayList circuit13Schematic() {
        final ArrayList components = new ArrayList();
        components.add(new Component(50, 200, SchematicElement.INDUCTOR_VERTICAL, "L1", 20, -50, 20, -75));
        components.add(new Component(150, 175, SchematicElement.CAPACITOR_VERTICAL, "C1", 10, 0, 10, -45));
        components.add(new Component(50, 50, SchematicElement.INDUCTOR_VERTICAL, "L2", 20, -50, 20, -75));
        components.add(new Component(150, 25, SchematicElement.CAPACITOR_VERTICAL, "C2", 10, 0, 10, -45));
        components.add(new Component(300, 50, SchematicElement.INDUCTOR_VERTICAL, "L3", 20, -50, 20, -75));
        components.add(new Component(400, 25, SchematicElement.CAPACITOR_VERTICAL, "C3", 10, 0, 10, -45));
        components.add(new Component(400, 200, SchematicElement.INDUCTOR_VERTICAL, "L4", 20, -50, 20, -75));
        components.add(new Component(500, 25, SchematicElement.CAPACITOR_VERTICAL, "C4", 10, 0, 10, -45));
        components.add(new Polyline(new float[]{100, 100}, new float[]{225, 250}));
        components.add(new Polyline(new float[]{100, 100}, new float[]{-100, -75}));
        components.add(new Polyline(new float[]{50, 150, 150}, new float[]{225, 225, 200}));
        components.add(new Polyline(new float[]{50, 150}, new float[]{75, 75}));
        components.add(new Polyline(new float[]{150, 150}, new float[]{50, 125}));
        components.add(new Polyline(new float[]{50, 150, 150}, new float[]{-75, -75, -25}));
        components.add(new Polyline(new float[]{400, 400, 500, 500}, new float[]{250, 225, 225, 50}));
        components.add(new Polyline(new float[]{400, 400}, new float[]{-100, -25}));
        components.add(new Polyline(new float[]{300, 400, 400}, new float[]{75, 75, 50}));
        components.add(new Polyline(new float[]{300, 500, 500}, new float[]{-75, -75, -25}));
        components.add(new Junction(50, 75));
        components.add(new Junction(100, 250));
        components.add(new Junction(100, 225));
        components.add(new Junction(100, -75));
        components.add(new Junction(100, -100));
        components.add(new Junction(150, 75));
        components.add(new Junction(400, 250));
        components.add(new Junction(400, 225));
        components.add(new Junction(400, 75));
        components.add(new Junction(400, -75));
        components.add(new Junction(400, -100));
        components.add(new TextLabel("Z", 250, -125, 2));
        components.add(new TextLabel("P", 250, -150, 2));
        return components;
    }

    /**
     * Layout for transformation 14: the shared left half of circuit12Schematic plus a right half
     * with C3 and C4 stacked in one column and L4 in the outer one.
     */
    private static ArrayList circuit14Schematic() {
        final ArrayList components = new ArrayList();
        components.add(new Component(50, 200, SchematicElement.INDUCTOR_VERTICAL, "L1", 20, -50, 20, -75));
        components.add(new Component(150, 175, SchematicElement.CAPACITOR_VERTICAL, "C1", 10, 0, 10, -45));
        components.add(new Component(50, 50, SchematicElement.INDUCTOR_VERTICAL, "L2", 20, -50, 20, -75));
        components.add(new Component(150, 25, SchematicElement.CAPACITOR_VERTICAL, "C2", 10, 0, 10, -45));
        components.add(new Component(300, 50, SchematicElement.INDUCTOR_VERTICAL, "L3", 20, -50, 20, -75));
        components.add(new Component(400, 25, SchematicElement.CAPACITOR_VERTICAL, "C3", 10, 0, 10, -45));
        components.add(new Component(400, 125, SchematicElement.CAPACITOR_VERTICAL, "C4", 10, 0, 10, -45));
        components.add(new Component(500, 50, SchematicElement.INDUCTOR_VERTICAL, "L4", 20, -50, 20, -75));
        components.add(new Polyline(new float[]{100, 100}, new float[]{225, 250}));
        components.add(new Polyline(new float[]{100, 100}, new float[]{-100, -75}));
        components.add(new Polyline(new float[]{50, 150, 150}, new float[]{225, 225, 200}));
        components.add(new Polyline(new float[]{50, 150}, new float[]{75, 75}));
        components.add(new Polyline(new float[]{150, 150}, new float[]{50, 125}));
        components.add(new Polyline(new float[]{50, 150, 150}, new float[]{-75, -75, -25}));
        components.add(new Polyline(new float[]{400, 400}, new float[]{150, 250}));
        components.add(new Polyline(new float[]{400, 500, 500}, new float[]{175, 175, 75}));
        components.add(new Polyline(new float[]{400, 400}, new float[]{-100, -25}));
        components.add(new Polyline(new float[]{300, 400, 400}, new float[]{75, 75, 50}));
        components.add(new Polyline(new float[]{300, 500}, new float[]{-75, -75}));
        components.add(new Junction(50, 75));
        components.add(new Junction(100, 250));
        components.add(new Junction(100, 225));
        components.add(new Junction(100, -75));
        components.add(new Junction(100, -100));
        components.add(new Junction(150, 75));
        components.add(new Junction(400, 250));
        components.add(new Junction(400, 175));
        components.add(new Junction(400, 75));
        components.add(new Junction(400, -75));
        components.add(new Junction(400, -100));
        components.add(new TextLabel("Z", 250, -125, 2));
        components.add(new TextLabel("P", 250, -150, 2));
        return components;
    }

    /**
     * A selection without a click has no effect; editing starts in onElementTapped.
     */
    @Override
    public final void onSelectionChanged(int index) {
    }

    /**
     * Opens the properties dialog for the clicked component.
     */
    @Override
    public final void onElementTapped(int index, SchematicElement element) {
        // Elements that are not Component instances are ignored, so no dialog opens for them.
        if (element instanceof Component) {
            final String name = ((Component) element).getLabel();
            // The dialog gets a new ComponentValue holding a copy of the current field value,
            // passed twice as in buildComponentList. The field itself changes only when onClick
            // passes the edited value on to setComponentValue.
            switch (name) {
                case "C1":
                    selectedElement = new ComponentValue(null, name, 4, c1Value, c1Value);
                    break;
                case "C2":
                    selectedElement = new ComponentValue(null, name, 4, c2Value, c2Value);
                    break;
                case "C3":
                    selectedElement = new ComponentValue(null, name, 4, c3Value, c3Value);
                    break;
                case "C4":
                    selectedElement = new ComponentValue(null, name, 4, c4Value, c4Value);
                    break;
                case "L1":
                    selectedElement = new ComponentValue(null, name, 7, l1Value, l1Value);
                    break;
                case "L2":
                    selectedElement = new ComponentValue(null, name, 7, l2Value, l2Value);
                    break;
                case "L3":
                    selectedElement = new ComponentValue(null, name, 7, l3Value, l3Value);
                    break;
                case "L4":
                    selectedElement = new ComponentValue(null, name, 7, l4Value, l4Value);
                    break;
                // An unknown label leaves selectedElement as it was; onClick clears it after each
                // click, so in that case no dialog opens.
                default:
                    break;
            }
            if (selectedElement != null) {
                // selectedElement stays set while the dialog is open, because onClick reads it to
                // learn which element and value to apply.
                PropertyDialog.show(getActivity(), this, false, selectedElement, null, null, null);
            }
        }
    }

    @Override
    final void resetState() {
        // Only the left-hand values get defaults: 1 nF, 2 nF, 1 µH and 2 µH. C3, C4, L3 and L4
        // come from solveFromSpinner, which must also fill zeros and poles before
        // buildComponentList formats them. At position 0 this yields L3 = 9 µH, C3 ≈ 0.667 nF and
        // C4 ≈ 0.333 nF, a zero near 2.91 MHz, and poles at 0 and near 3.56 MHz.
        c1Value = 1E-9;
        c2Value = 2E-9;
        l1Value = 1E-6;
        l2Value = 2E-6;
        this.solveFromSpinner();
        // Values are handed to the view before the redraw is requested; onClick and onItemSelected
        // end with the same two calls.
        schematic.setValues(this.buildComponentList(), 0);
        schematic.invalidate();
    }

    /**
     * Applies the edited value when the properties dialog is confirmed.
     */
    @Override
    public final void onClick(View view) {
        // Only the confirm button applies the edit. Any other view id skips to clearing
        // selectedElement, which drops the pending edit.
        if (view.getId() == R.string.BtnPropOkId) {
            final ComponentValue selected = selectedElement;
            if (selected != null) {
                try {
                    // name and value are read from the same ComponentValue object that
                    // onElementTapped handed to PropertyDialog.show.
                    setComponentValue(selected.name, selected.primaryValue);
                    // Reached only when setComponentValue did not throw, so after a rejected value
                    // the schematic keeps showing the previous values.
                    schematic.setValues(this.buildComponentList(), 0);
                    schematic.invalidate();
                } catch (AnalysisException exception) {
                    // The message is the one setComponentValue built from
                    // R.string.SchExInvalidVal1 and the element name.
                    UiHelper.showErrorText(getActivity(), exception.getMessage());
                }
            }
        }
        // Cleared on every path, including after an error, so another edit needs a new tap to open
        // a new dialog.
        selectedElement = null;
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        // The cast relies on onCreateView having run and installed a KurodaAdapter on spinner;
        // both are refreshed against the current activity.
        super.onConfigurationChanged(configuration);
        spinner.refresh();
        ((KurodaAdapter) spinner.getAdapter()).refresh(getActivity());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedState) {
        // Order matters here. resetState reads the spinner position through solveFromSpinner and
        // hands values to schematic, so both views must exist before it runs.
        final Activity savedActivity = this.getActivity();
        spinner = new TypeSpinner(savedActivity);
        // The adapter is built from TransformCircuit.values(), which lists the constants in
        // declaration order. The three position switches assume that constant N + 1 sits at
        // position N.
        spinner.setAdapter(new KurodaAdapter(TransformCircuit.values(), spinner));
        schematic = new SchematicView(savedActivity, this, true);
        // The first layout is installed through the one-argument setSchematic, while
        // onItemSelected uses the overload that takes four more numbers.
        schematic.setSchematic(circuit1Schematic());
        this.resetState();
        final LinearLayout outerView = new LinearLayout(savedActivity);
        outerView.setOrientation(LinearLayout.VERTICAL);
        final LinearLayout firstRow = new LinearLayout(savedActivity);
        final TextView firstRowLabel = new TextView(savedActivity);
        firstRowLabel.setText(R.string.CalcLblTransform);
        firstRowLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        firstRowLabel.setTypeface(null, Typeface.BOLD);
        // The bold label keeps its natural width, and the spinner's weight of 1 with zero width
        // gives it all the remaining width of the row.
        firstRow.addView(firstRowLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        firstRow.addView(spinner, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        outerView.addView(firstRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A height of 0 with weight 1 lets the schematic fill all the vertical space below the
        // spinner row.
        outerView.addView(schematic, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // The listener is attached after resetState, so the first calculation runs directly from
        // onCreateView and not through onItemSelected.
        spinner.setOnItemSelectedListener(this);
        // SOFT_INPUT_ADJUST_NOTHING stops the activity window from resizing or panning when the
        // soft keyboard opens, so the schematic keeps its size.
        this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        return outerView;
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        // Each position installs a newly built layout along with four numbers specific to it. A
        // position outside 0 to 13 leaves the current layout in place but still recalculates
        // below.
        switch (position) {
            case 0:
                schematic.setSchematic(circuit1Schematic(), 0, -200, 500, 225);
                break;
            case 1:
                schematic.setSchematic(circuit2Schematic(), 0, -200, 500, 300);
                break;
            case 2:
                schematic.setSchematic(circuit3Schematic(), 0, -275, 500, 300);
                break;
            case 3:
                schematic.setSchematic(circuit4Schematic(), 0, -275, 500, 300);
                break;
            case 4:
                schematic.setSchematic(circuit5Schematic(), 0, -275, 500, 300);
                break;
            case 5:
                schematic.setSchematic(circuit6Schematic(), 0, -275, 500, 300);
                break;
            case 6:
                schematic.setSchematic(circuit7Schematic(), 0, -275, 500, 250);
                break;
            case 7:
                schematic.setSchematic(circuit8Schematic(), 0, -275, 500, 300);
                break;
            case 8:
                schematic.setSchematic(circuit9Schematic(), 0, -200, 700, 300);
                break;
            case 9:
                schematic.setSchematic(circuit10Schematic(), 0, -200, 700, 250);
                break;
            case 10:
                schematic.setSchematic(circuit11Schematic(), 0, -200, 700, 300);
                break;
            case 11:
                schematic.setSchematic(circuit12Schematic(), 0, -200, 600, 300);
                break;
            case 12:
                schematic.setSchematic(circuit13Schematic(), 0, -200, 600, 300);
                break;
            case 13:
                schematic.setSchematic(circuit14Schematic(), 0, -200, 600, 300);
                break;
        }

        // Recomputes from C1, C2, L1 and L2, so the left-hand values carry over between
        // transformations and only the right-hand side is rebuilt. For example, switching from
        // transformation 1 to 2 after resetState keeps L1 = 1 µH and C1 = 1 nF. L2 is still 2 µH,
        // because transformation 1 never writes it, and the switch derives L3 = 3 µH, L4 = 1.5 µH
        // and C3 ≈ 0.444 nF.
        this.solveFromSpinner();
        schematic.setValues(this.buildComponentList(), 0);
        schematic.invalidate();
    }

    /**
     * Nothing is recalculated, so the last layout and values stay on screen.
     */
    @Override
    public void onNothingSelected(AdapterView parent) {
    }

    /**
     * The available circuit transformations.
     */
    private enum TransformCircuit implements ComponentList {
        /**
         * Each constant pairs its spinner label with an override of ComponentList.getComponents
         * that returns a newly built copy of the matching layout. This is the same builder that
         * onItemSelected calls for that constant's position.
         */
        Circuit1("1) [C\u00a0\u2011\u00a0C\u00a0II\u00a0L] = [C\u00a0II\u00a0(L\u00a0\u2011\u00a0C)]") {
            @Override
            public ArrayList getComponents() {
                return circuit1Schematic();
            }
        },
        Circuit2("2) [L\u00a0\u2011\u00a0C\u00a0II\u00a0L] = [L\u00a0II\u00a0(L\u00a0\u2011\u00a0C)]") {
            @Override
            public ArrayList getComponents() {
                return circuit2Schematic();
            }
        },
        Circuit3("3) [L\u00a0\u2011\u00a0C\u00a0II\u00a0(C\u00a0\u2011\u00a0L)] = [L\u00a0\u2011\u00a0C\u00a0\u2011\u00a0C\u00a0II\u00a0L]") {
            @Override
            public ArrayList getComponents() {
                return circuit3Schematic();
            }
        },
        Circuit4("4) [C\u00a0\u2011\u00a0L\u00a0II\u00a0(C\u00a0\u2011\u00a0L)] = [L\u00a0\u2011\u00a0C\u00a0\u2011\u00a0C\u00a0II\u00a0L]") {
            @Override
            public ArrayList getComponents() {
                return circuit4Schematic();
            }
        },
        Circuit5("5) [(L\u00a0\u2011\u00a0C)\u00a0II\u00a0(L\u00a0\u2011\u00a0C)] = [L\u00a0\u2011\u00a0C\u00a0\u2011\u00a0C\u00a0II\u00a0L]") {
            @Override
            public ArrayList getComponents() {
                return circuit5Schematic();
            }
        },
        Circuit6("6) [(L\u00a0\u2011\u00a0C)\u00a0II\u00a0(L\u00a0\u2011\u00a0C)] = [L\u00a0\u2011\u00a0C\u00a0II\u00a0(C\u00a0\u2011\u00a0L)]") {
            @Override
            public ArrayList getComponents() {
                return circuit6Schematic();
            }
        },
        Circuit7("7) [(L\u00a0\u2011\u00a0C)\u00a0II\u00a0(L\u00a0\u2011\u00a0C)] = [C\u00a0\u2011\u00a0L\u00a0II\u00a0(C\u00a0\u2011\u00a0L)]") {
            @Override
            public ArrayList getComponents() {
                return circuit7Schematic();
            }
        },
        Circuit8("8) [L\u00a0\u2011\u00a0C\u00a0II\u00a0(C\u00a0\u2011\u00a0L)] = [C\u00a0\u2011\u00a0L\u00a0II\u00a0(C\u00a0\u2011\u00a0L)]") {
            @Override
            public ArrayList getComponents() {
                return circuit8Schematic();
            }
        },
        Circuit9("9) [(C\u00a0\u2011\u00a0L)\u00a0II\u00a0C\u00a0II\u00a0L] = [(L\u00a0II\u00a0C\u00a0\u2011\u00a0L)\u00a0II\u00a0C]") {
            @Override
            public ArrayList getComponents() {
                return circuit9Schematic();
            }
        },
        Circuit10("10) [(C\u00a0\u2011\u00a0L)\u00a0II\u00a0C\u00a0II\u00a0L] = [(L\u00a0II\u00a0C\u00a0\u2011\u00a0C)\u00a0II\u00a0L]") {
            @Override
            public ArrayList getComponents() {
                return circuit10Schematic();
            }
        },
        Circuit11("11) [(L\u00a0II\u00a0C\u00a0\u2011\u00a0C)\u00a0II\u00a0L] = [(L\u00a0II\u00a0C\u00a0\u2011\u00a0L)\u00a0II\u00a0C]") {
            @Override
            public ArrayList getComponents() {
                return circuit11Schematic();
            }
        },
        Circuit12("12) [L\u00a0II\u00a0C\u00a0\u2011\u00a0L\u00a0II\u00a0C] = [(C\u00a0\u2011\u00a0L)\u00a0II\u00a0C\u00a0II\u00a0L]") {
            @Override
            public ArrayList getComponents() {
                return circuit12Schematic();
            }
        },
        Circuit13("13) [L\u00a0II\u00a0C\u00a0\u2011\u00a0L\u00a0II\u00a0C] = [(L\u00a0II\u00a0C\u00a0\u2011\u00a0L)\u00a0II\u00a0C]") {
            @Override
            public ArrayList getComponents() {
                return circuit13Schematic();
            }
        },
        Circuit14("14) [L\u00a0II\u00a0C\u00a0\u2011\u00a0L\u00a0II\u00a0C] = [(L\u00a0II\u00a0C\u00a0\u2011\u00a0C)\u00a0II\u00a0L]") {
            @Override
            public ArrayList getComponents() {
                return circuit14Schematic();
            }
        };

        /**
         * The label shown in the spinner.
         */
        private final String label;

        /**
         * Creates a new enum entry.
         * @param label the value to store in the enum entry.
         */
        TransformCircuit(String label) {
            // The label is fixed per constant and is what toString returns.
            this.label = label;

        }

        /**
         * Overridden so that code rendering a constant as text gets the label; the default
         * Enum.toString would return the constant name, such as Circuit1.
         */
        @Override
        public String toString() {
            return label;
        }
    }

}
