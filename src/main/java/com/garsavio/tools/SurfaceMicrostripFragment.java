/*
 * Calculates a surface microstrip: either its characteristic impedance from trace width,
 * dielectric height, trace thickness and relative permittivity, or the width needed for a wanted
 * impedance. Two toggles pick which of impedance and width is the read-only output. Each accepted
 * edit in a focused field updates the matching field of the fragment and calls recalculate.
 * recalculate either evaluates characteristicImpedance directly or passes this fragment, as a
 * NewtonSolver.Function, to NewtonSolver.findRoot to search for the width. The radio group
 * converts the three length fields between micrometres and mils in place, and the updating flag
 * holds off the text watcher while it does.
 */
package com.garsavio.tools;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garsavio.circuitcalculator.demo.R;

import java.util.ArrayList;

import calc2.UnitFormatter;
import numeric.NewtonSolver;
import schematic.Dimension;
import schematic.Rectangle;
import schematic.SchematicElement;
import schematic.TextLabel;
import ui2.SchematicView;
import ui2.UiHelper;

public final class SurfaceMicrostripFragment
        extends BaseCircuitFragment
        implements NewtonSolver.Function, TextWatcher, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {

    // Wave impedance of free space, in ohms
    private static final double SCALE = Math.sqrt(141925.72931376213);

    /**
     * thicknessEdit holds the dielectric height h, which is stored in height; the trace thickness
     * has its own box.
     */
    private EditText thicknessEdit;
    private EditText permittivityEdit;
    private EditText traceThicknessEdit;
    private EditText impedanceEdit;
    private EditText widthEdit;
    /**
     * The checked toggle marks the output: impedance when impedanceToggle is checked, width when
     * widthToggle is.
     */
    private ToggleButton impedanceToggle;
    private ToggleButton widthToggle;

    // Original input type, restored when an impedance/width edit box becomes editable again
    private int inputType = 0;

    // Current values
    private double impedance = 50;
    private double width = 170.4; // In micrometres or mils
    private double height = 100; // In micrometres or mils
    private double permittivity = 4.3;
    private double traceThickness = 35; // In micrometres or mils
    /**
     * True while unit conversion rewrites the length boxes, so afterTextChanged ignores those
     * writes.
     */
    private boolean updating = false;
    /**
     * Chooses which default lengths resetState uses; the radio group keeps it in step with the
     * checked unit button.
     */
    private boolean milUnits = false;

    /**
     * Characteristic impedance in ohms
     *
     * @param tPrim Trace thickness
     * @param hPrim height to the ground plate
     * @param wPrim width of the trace
     * @param dielectricConstant relative dielectric constant
     * @return Characteristic impedance of this microstrip, or -1 if it cannot be calculated
     */
    private static double characteristicImpedance(double tPrim,
                                                  double hPrim,
                                                  double wPrim,
                                                  double dielectricConstant) {
        // The formula uses only ratios of lengths: t/h and w/t have no unit, and h2 divides h by
        // ueff. Scaling all three lengths by the same factor therefore leaves the result
        // unchanged, so switching units needs no change here.
        double h = tPrim / hPrim; // Dimensionless
        double er = dielectricConstant;
        double t = 1.0 + 1.0 / er;
        // ueff widens the trace to allow for its thickness; with the defaults (t = 35, h = 100, w
        // = 170.4, er = 4.3) h = 0.35, ut ≈ 0.0533 and ueff ≈ 193.9.
        double ut = 1.0 / ((wPrim / tPrim + 1.1) * Math.PI);
        double ueff = wPrim + tPrim / (2.0 * Math.PI) * Math.log(10.87312731383618 / Math.sqrt(h * h + ut * ut)) * t;
        // A zero or negative effective width would make h2 infinite or negative, so -1 marks that
        // no impedance exists.
        if (ueff <= 0) {
            return -1;
        }
        // Continuing the example: h2 ≈ 2.063, g ≈ 2.974 and rt ≈ 14.11, and the last line gives
        // about 50.0 ohms. This is why the default width and impedance agree.
        double h2 = 4.0 * hPrim / ueff;
        double g = (14.0 + 8.0 / er) * h2 / 11.0;
        double rt = h2 * (g + Math.sqrt(g * g + t * (Math.PI * Math.PI / 2.0)));
        return SCALE / (Math.sqrt(8.0) * Math.PI * Math.sqrt(er + 1.0)) * Math.log(1.0 + rt);
    }

    /**
     * Difference between the impedance of a trace of the given width and the wanted impedance.
     * This function is used ONLY for numeric iterations.
     *
     * @param traceWidth Width of the trace
     * @return Impedance error for this width
     * @see NewtonSolver
     */
    @Override
    public final double evaluate(double traceWidth) {
        // Called by the NewtonSolver search with candidate widths. A zero result marks the wanted
        // width. Width is taken in the same unit as height and traceThickness. If the formula
        // fails, the result is -1 minus the wanted impedance.
        double impU = traceWidth;
        // Reads the fragment's current height, permittivity, trace thickness and wanted impedance,
        // so these must hold the values to solve for before findRoot runs; with the defaults, a
        // width of 170.4 returns about 0.
        double hU = height;
        double g = permittivity;
        double zo = characteristicImpedance(traceThickness, hU, impU, g) - this.impedance;
        return zo;
    }

    @Override
    final void resetState() {
        double t;

        // Restores the defaults in the current unit system; the micrometre set already gives the
        // 50-ohm pair, so no recalculate is needed. The setText calls do not feed back through
        // afterTextChanged, because that handler only accepts text from a focused box.
        impedance = 50;
        permittivity = 4.3;
        if (milUnits) {
            width = 6.709;
            height = 3.937;
            t = 1.378;
        } else {
            width = 170.4;
            height = 100;
            t = 35;
        }
        traceThickness = t;
        thicknessEdit.setText(UnitFormatter.formatNumber(height));
        permittivityEdit.setText(UnitFormatter.formatNumber(permittivity));
        traceThicknessEdit.setText(UnitFormatter.formatNumber(traceThickness));
        impedanceEdit.setText(UnitFormatter.formatNumber(impedance));
        widthEdit.setText(UnitFormatter.formatNumber(width));
        // When the toggle was unchecked this fires onCheckedChanged, which makes impedance the
        // read-only output and width editable.
        impedanceToggle.setChecked(true);
    }

    /**
     * Approximate width of the microstrip for a known impedance Zo,
     * used to bound the numeric search
     *
     * @param tPrim Trace thickness
     * @param hPrim height to the ground plate
     * @param dielectricConstant Relative dielectric constant epsilon
     * @param impedance Known characteristic impedance
     * @return Approximate width of the trace
     */
    private static double wideWidthResidual(double tPrim,
                                            double hPrim,
                                            double dielectricConstant,
                                            double impedance) {
        // With the defaults (h = 100, er = 4.3, Z = 50, t = 35): sqrt(5.77) ≈ 2.402 and
        // exp(−50·2.402/88.75) ≈ 0.258, so 100·7.4625·0.258 − 43.75 ≈ 149.1. That is below the
        // exact 170.4 but inside the search range recalculate builds from it. The thickness term
        // can push the result to zero or below for thin dielectrics or high impedances.
        return hPrim * 7.4625 * Math.exp(impedance * Math.sqrt(dielectricConstant + 1.47) / -88.75) - tPrim * 1.25;
    }

    /**
     * Used when switching to micrometres. It parses the box, converts the value with
     * UnitFormatter.inchesToMillimetres, writes the converted number back and reselects the text
     * if the box has focus. Text that fails to parse gives 0 and leaves the box text as it was.
     */
    private static double evaluateField(EditText field) {
        double h;
        try {
            h = UnitFormatter.inchesToMillimetres(UnitFormatter.parseValue(field.getText().toString()));
            field.setText(UnitFormatter.formatNumber(h));
            if (field.isFocused()) {
                field.selectAll();
            }
        } catch (Exception e) {
            h = 0;
        }
        return h;
    }

    /**
     * Counterpart used when switching to mils, converting with UnitFormatter.millimetresToInches.
     */
    private static double evaluateFieldMil(EditText field) {
        double h;
        try {
            h = UnitFormatter.millimetresToInches(UnitFormatter.parseValue(field.getText().toString()));
            field.setText(UnitFormatter.formatNumber(h));
            if (field.isFocused()) {
                field.selectAll();
            }
        } catch (Exception e) {
            h = 0;
        }
        return h;
    }

    /**
     * The toggles choose the branch: with impedance checked, impedance is computed from width;
     * with width checked, width is solved from impedance. Any non-positive input or result clears
     * the output box, and the stored field keeps its old value. Writing the output text does not
     * start another recalculation, because that box is not the focused one.
     */
    private void recalculate() {
        double tPrim, hPrim, wPrim, er, value;

        if (impedanceToggle.isChecked()) {
            tPrim = traceThickness;
            wPrim = width;
            hPrim = height;
            er = permittivity;
            if (wPrim > 0 && hPrim > 0 && er > 0 && tPrim > 0) {
                value = characteristicImpedance(tPrim, hPrim, wPrim, er);
                if (value > 0) {
                    impedance = value;
                    impedanceEdit.setText(UnitFormatter.formatNumber(value));
                    return;
                }
            }
            impedanceEdit.setText("");
        } else if (widthToggle.isChecked()) {
            hPrim = height;
            tPrim = traceThickness;
            er = permittivity;
            value = impedance;
            if (hPrim > 0 && er > 0 && tPrim > 0 && value > 0) {
                double b = wideWidthResidual(tPrim, hPrim, er, value);
                // A narrow trace can drive the estimate to zero or below; the zero-thickness
                // estimate is always positive and still bounds the search.
                if (b <= 0) {
                    b = wideWidthResidual(0, hPrim, er, value);
                }
                // The range runs from 1% to 100 times the estimate, and the third argument scales
                // with it too, so the same call works in micrometres and mils; with the defaults b
                // ≈ 149.1 and the root lies near 170.4. A non-positive return counts as no
                // solution.
                double w = NewtonSolver.findRoot(this, 0.01 * b, 100 * b, 0.00001 * b, 200);
                if (w > 0) {
                    width = w;
                    widthEdit.setText(UnitFormatter.formatNumber(w));
                    return;
                }
            }
            widthEdit.setText("");
        }
    }

    @Override
    public final void onCheckedChanged(CompoundButton targetButton,
                                boolean isChecked) {
        // Listeners are detached so the setChecked calls below do not re-enter this method, and
        // they are reattached at the end.
        impedanceToggle.setOnCheckedChangeListener(null);
        widthToggle.setOnCheckedChangeListener(null);

        // targetState is true for the toggle that was not tapped, which becomes unchecked and
        // clickable, with its box editable again through the saved inputType. The tapped toggle
        // always ends checked and unclickable, whatever isChecked says, and setKeyListener(null)
        // makes its box read-only. As a result, exactly one of impedance and width is the output.
        boolean targetState = targetButton != impedanceToggle;
        impedanceToggle.setChecked(!targetState);
        impedanceToggle.setClickable(targetState);
        if (targetState) {
            impedanceEdit.setInputType(inputType);
        } else {
            impedanceEdit.setKeyListener(null);
        }

        targetState = targetButton != widthToggle;
        widthToggle.setChecked(!targetState);
        widthToggle.setClickable(targetState);
        if (targetState) {
            widthEdit.setInputType(inputType);
        } else {
            widthEdit.setKeyListener(null);
        }

        impedanceToggle.setOnCheckedChangeListener(this);
        widthToggle.setOnCheckedChangeListener(this);
    }

    @Override
    public final void onCheckedChanged(RadioGroup group,
                                 final int checkedId) {
        // When units of measure are switched, convert the lengths first
        updating = true;
        // Impedance and permittivity are not converted; since characteristicImpedance depends only
        // on length ratios, the shown impedance still matches.
        if (checkedId == R.string.LblUm) {
            milUnits = false;
            width = evaluateField(widthEdit);
            height = evaluateField(thicknessEdit);
            traceThickness = evaluateField(traceThicknessEdit);
        } else if (checkedId == R.string.LblMil) {
            milUnits = true;
            width = evaluateFieldMil(widthEdit);
            height = evaluateFieldMil(thicknessEdit);
            traceThickness = evaluateFieldMil(traceThicknessEdit);
        }
        updating = false;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        if (updating) {
            return;
        }

        // Each branch reacts only when its box has focus, so text set by code in resetState,
        // recalculate or unit conversion is ignored. Zero, negative or unparsable input leaves the
        // stored value and the output box unchanged until valid text arrives.
        try {
            if (s == impedanceEdit.getEditableText()) {
                if (!impedanceEdit.isFocused()) {
                    return;
                }
                double value = UnitFormatter.parseValue(s.toString());
                if (value > 0) {
                    impedance = value;
                    recalculate();
                }
            } else if (s == widthEdit.getEditableText()) {
                if (!widthEdit.isFocused()) {
                    return;
                }
                double value = UnitFormatter.parseValue(s.toString());
                if (value > 0) {
                    width = value;
                    recalculate();
                }
            } else if (s == thicknessEdit.getEditableText()) {
                if (!thicknessEdit.isFocused()) {
                    return;
                }
                double value = UnitFormatter.parseValue(s.toString());
                if (value > 0) {
                    height = value;
                    recalculate();
                }
            } else if (s == permittivityEdit.getEditableText()) {
                if (!permittivityEdit.isFocused()) {
                    return;
                }
                double value = UnitFormatter.parseValue(s.toString());
                if (value > 0) {
                    permittivity = value;
                    recalculate();
                }
            } else if (s == traceThicknessEdit.getEditableText()) {
                if (!traceThicknessEdit.isFocused()) {
                    return;
                }
                double value = UnitFormatter.parseValue(s.toString());
                if (value > 0) {
                    traceThickness = value;
                    recalculate();
                }
            }
        } catch (NumberFormatException p) {
        }
    }

    /**
     * Required by TextWatcher; all the work is done in afterTextChanged.
     */
    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();

        // Matches r1, the micrometre button, which is checked below.
        milUnits = false;

        RadioGroup rg = new RadioGroup(context);
        rg.setOrientation(RadioGroup.HORIZONTAL);

        RadioButton r1 = new RadioButton(context);
        r1.setText(R.string.LblUm);
        r1.setChecked(true);
        // The button ids reuse the label string ids, so onCheckedChanged(RadioGroup, int) can
        // compare checkedId with R.string.LblUm and R.string.LblMil.
        r1.setId(R.string.LblUm);
        rg.addView(r1);

        RadioButton r2 = new RadioButton(context);
        r2.setText(R.string.LblMil);
        r2.setId(R.string.LblMil);
        rg.addView(r2);

        thicknessEdit = UiHelper.createInputEdit(context, 1);
        permittivityEdit = UiHelper.createInputEdit(context, 2);
        traceThicknessEdit = UiHelper.createInputEdit(context, 3);
        impedanceEdit = UiHelper.createInputEdit(context, 4);
        widthEdit = UiHelper.createInputEdit(context, 5);
        // Saved before any setKeyListener(null), so an output box can later be made editable with
        // its original input type.
        inputType = impedanceEdit.getInputType();
        impedanceToggle = createWireToggle(context);
        widthToggle = createWireToggle(context);
        // The toggle listeners are attached before resetState, so its setChecked(true) already
        // sets up impedance as the output. The radio and text listeners are added afterwards, so
        // the initial texts trigger no calculation.
        impedanceToggle.setOnCheckedChangeListener(this);
        widthToggle.setOnCheckedChangeListener(this);
        resetState();
        rg.setOnCheckedChangeListener(this);

        thicknessEdit.addTextChangedListener(this);
        traceThicknessEdit.addTextChangedListener(this);
        permittivityEdit.addTextChangedListener(this);
        impedanceEdit.addTextChangedListener(this);
        widthEdit.addTextChangedListener(this);

        LinearLayout layout_1 = new LinearLayout(context);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);

        layout_1.addView(rg);

        TableLayout t = new TableLayout(context);
        TableRow.LayoutParams p1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        int margins = dpToPx(context, 2);
        p1.setMargins(margins, 0, margins, 0);

        // Zero width with weight 1 lets the edit boxes share the spare width of each row.
        TableRow.LayoutParams p2 = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1);

        // Line 1: Impedance / Dielectric Thickness
        TableRow trow = new TableRow(context);
        TextView l1 = new TextView(context);
        l1.setText(R.string.CalcLblImp);
        l1.setGravity(Gravity.END);
        trow.addView(l1);
        trow.addView(impedanceToggle, p1);
        trow.addView(impedanceEdit, p2);
        l1 = new TextView(context);
        l1.setText(R.string.CalcLblDielectricThickness);
        l1.setGravity(Gravity.END);
        trow.addView(l1);
        trow.addView(thicknessEdit, p2);
        t.addView(trow);

        // Line 2: Width / Dielectric Permittivity
        trow = new TableRow(context);
        l1 = new TextView(context);
        l1.setText(R.string.CalcLblWidthW);
        l1.setGravity(Gravity.END);
        trow.addView(l1);
        trow.addView(widthToggle, p1);
        trow.addView(widthEdit, p2);
        l1 = new TextView(context);
        l1.setText(R.string.CalcLblDielectricConst);
        l1.setGravity(Gravity.END);
        trow.addView(l1);
        trow.addView(permittivityEdit, p2);
        t.addView(trow);

        // Line 3: (nothing) / Trace Thickness
        trow = new TableRow(context);
        // Empty text views fill the first three columns, so trace thickness lines up under the
        // right-hand label and box.
        l1 = new TextView(context);
        l1.setGravity(Gravity.END);
        trow.addView(l1);
        l1 = new TextView(context);
        l1.setGravity(Gravity.END);
        trow.addView(l1, p1);
        l1 = new TextView(context);
        l1.setGravity(Gravity.END);
        trow.addView(l1, p2);
        l1 = new TextView(context);
        l1.setText(R.string.CalcLblTraceThickness);
        l1.setGravity(Gravity.END);
        trow.addView(l1);
        trow.addView(traceThicknessEdit, p2);
        t.addView(trow);

        ViewGroup.LayoutParams rowParams =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(layout_1, rowParams);
        layout.addView(t, rowParams);

        // Gets a null listener, so this schematic only illustrates W, t and h.
        SchematicView schematicView = new SchematicView(context, null, false);
        ArrayList<SchematicElement> schematic = new ArrayList<SchematicElement>();
        schematic.add(new Rectangle(0xFF3F722E, 0xFF785E00, 3, 0, 0, 350, 50));
        schematic.add(new Rectangle(0xFFC66B70, 0xFF7E433F, 3, 150, 50, 200, 60));
        schematic.add(new Rectangle(0xFFC66B70, 0xFF7E433F, 3, 0, -10, 350, 0));
        schematic.add(new Dimension(null, 1, "W", 150, 200, 60, 90));
        schematic.add(new Dimension(null, 3, "t", 50, 60, 200, 230, 20));
        schematic.add(new Dimension(null, 3, "h", (float) 0, 50, 350, 380));
        schematic.add(new TextLabel(275, 85, "0.1 \u2264 W/h \u2264 10"));
        schematic.add(new TextLabel(275, 60, "1.0 \u2264 \u03B5r \u2264 18"));
        schematic.add(new TextLabel(175, 25, "\u03B5r", 2));
        schematicView.setSchematic(schematic);
        layout.addView(schematicView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
                                context.getResources().getDisplayMetrics())));
        // Giving focus to the layout leaves every edit box unfocused at first, so afterTextChanged
        // ignores all text until the user selects a field.
        layout.setFocusableInTouchMode(true);
        layout.requestFocus();

        // Lets the window resize when the soft keyboard opens, so the input rows are not covered.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return layout;
    }
}
