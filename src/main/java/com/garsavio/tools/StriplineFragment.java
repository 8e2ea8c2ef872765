/*
 * Computes a stripline trace's impedance from its width, or the width needed for a target
 * impedance, and recalculates as the user types. afterTextChanged stores each positive parsed
 * value into one of Z0, W, H, Er or T and calls calculate, which writes the result into the output
 * field chosen by the two toggles. onCheckedChanged keeps the toggles mutually exclusive and makes
 * the chosen output read-only. The unit radio group converts the length fields between micrometres
 * and mils, with dontRepaint blocking the text watcher while it does so.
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
import android.widget.CheckBox;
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

import ui2.SchematicView;
import ui2.UiHelper;

/** Stripline impedance calculator fragment. */
public final class StriplineFragment extends BaseCircuitFragment implements TextWatcher, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {
  /**
   * Current inputs and the last result, in the active length unit. The defaults give about 50 Ω,
   * so W and Z0 start out consistent.
   */
  private double Z0 = 50;
  private double W = 40.63, H = 200, Er = 4.3, T = 35;
  /**
   * dontRepaint silences afterTextChanged while a unit conversion rewrites fields. unitMIL decides
   * which unit resetState's defaults use.
   */
  private boolean dontRepaint = false, unitMIL = false;
  private EditText heightH, Er1, t, Z0_1, W1;
  private ToggleButton Z0C, Wc;
  /**
   * Input type of an editable field, captured before either output is made read-only; it is
   * reapplied to make an output field editable again.
   */
  private int inputType = 0;
  /**
   * Algebraic inverse of solveImpedance: with x = Z√εr/60 it returns 5h·e^(−x)/k − 1.25t, where k
   * is the 2.1049 factor used there and the two constants equal 500k and 400k. h, t and the result
   * share one length unit. For h = 200, t = 35, εr = 4.3 and Z = 50 it gives about 40.63.
   */
  private static double solveWidth(final double t, final double h, final double er, final double Z) {
    final double x = Z * Math.sqrt(er) / 60.0;
    return Math.exp(-x) * (h * 2000.0 - t * 1052.4335389525806 * Math.exp(x)) / 841.9468311620645;
  }
  /**
   * For the defaults, 0.8 × 40.63 + 35 ≈ 67.5 and 800 / (2.1049 × 67.5) ≈ 5.63, whose log is ≈
   * 1.728, so Z ≈ 103.7 / 2.074 ≈ 50. The result is zero or negative once 4h ≤ k(0.8w + t), which
   * calculate treats as no result.
   */
  private static double solveImpedance(final double t, final double h, final double w, final double e) {
    final double Z = 60.0 * Math.log(4.0 * h / (2.1048670779051615 * (0.8 * w + t))) / Math.sqrt(e);
    return Z;
  }
  /**
   * Solves for whichever quantity has its toggle checked. The result is stored only when every
   * input and the result itself are positive; otherwise the output field is cleared and the stored
   * value is kept. afterTextChanged acts only on the focused field, so writing the result here
   * does not re-enter this method unless the output field has focus.
   */
  private void calculate() {
    if (Z0C.isChecked()) {
      double Z0;
      if (W > 0 && H > 0 && Er > 0 && T > 0 && (Z0 = solveImpedance(T, H, W, Er)) > 0) {
        this.Z0 = Z0;
        Z0_1.setText(calc2.UnitFormatter.formatNumber(Z0));
      } else {
        Z0_1.setText("");
      }
    } else if (Wc.isChecked()) {
      double W;
      if (H > 0 && Er > 0 && T > 0 && Z0 > 0 && (W = solveWidth(T, H, Er, Z0)) > 0) {
        this.W = W;
        W1.setText(calc2.UnitFormatter.formatNumber(W));
      } else {
        W1.setText("");
      }
    }
  }
  /** Инициализация настроек по умолчанию */
  @Override final void resetState() {
    // The mil defaults are the micrometre values converted (200 µm ≈ 7.874 mil, 35 µm ≈ 1.378 mil,
    // 40.63 µm ≈ 1.6 mil), so both sets give about 50 Ω.
    final double DEF_Z0 = 50;
    final double DEF_Er = 4.3;
    Z0 = DEF_Z0;
    Er = DEF_Er;
    W = unitMIL ? 1.6 : 40.63;
    H = unitMIL ? 7.874 : 200;
    T = unitMIL ? 1.378 : 35;
    heightH.setText(calc2.UnitFormatter.formatNumber(H));
    Er1.setText(calc2.UnitFormatter.formatNumber(Er));
    t.setText(calc2.UnitFormatter.formatNumber(T));
    Z0_1.setText(calc2.UnitFormatter.formatNumber(Z0));
    W1.setText(calc2.UnitFormatter.formatNumber(W));
    // If Z0C was unchecked, this fires onCheckedChanged, which makes Z0_1 read-only and W1
    // editable. calculate is not run here.
    Z0C.setChecked(true);
  }
  /**
   * The ids compared are the string resource ids given to the radio buttons in onCreateView. Only
   * H, W and T depend on the unit, so Z0 and Er are left alone, and no recalculation follows.
   */
  @Override public final void onCheckedChanged(final RadioGroup group, final int checkedId) {
    // Set before the conversions call setText, so afterTextChanged returns early instead of
    // recalculating partway through the conversion.
    dontRepaint = true;
    if (checkedId == R.string.LblMil) {
      unitMIL = true;
      H = calcFromMIL(heightH);
      W = calcFromMIL(W1);
      T = calcFromMIL(t);
    } else if (checkedId == R.string.LblUm) {
      unitMIL = false;
      H = calcFromUM(heightH);
      W = calcFromUM(W1);
      T = calcFromUM(t);
    }
    dontRepaint = false;
  }
  /**
   * Keeps the two toggles mutually exclusive: the toggle that fired becomes checked and
   * unclickable, so it can be turned off only by pressing the other one. The checked toggle's
   * field becomes read-only through a null key listener, and the other field gets the captured
   * inputType back; isChecked is not consulted.
   */
  @Override public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
    // The listeners are detached so that the setChecked calls below do not re-enter this method.
    Z0C.setOnCheckedChangeListener(null);
    Wc.setOnCheckedChangeListener(null);
    Z0C.setChecked(buttonView == Z0C);
    Z0C.setClickable(buttonView != Z0C);
    if (buttonView != Z0C) Z0_1.setInputType(inputType);
    else Z0_1.setKeyListener(null);
    Wc.setChecked(buttonView == Wc);
    Wc.setClickable(buttonView != Wc);
    if (buttonView != Wc) W1.setInputType(inputType);
    else W1.setKeyListener(null);
    Z0C.setOnCheckedChangeListener(this);
    Wc.setOnCheckedChangeListener(this);
  }

  @Override public final void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
  }
  @Override public final void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
  }
  /**
   * Acts only on edits to the focused field, so values written into other fields by code are
   * ignored. Text that is zero, negative or unparsable leaves the stored value at its last valid
   * number.
   */
  @Override public final void afterTextChanged(final Editable editable) {
    if (dontRepaint) return;
    try {
      if (editable == Z0_1.getEditableText() && Z0_1.isFocused()) {
        final double Z0 = calc2.UnitFormatter.parseValue(editable.toString());
        if (Z0 > 0) {
          this.Z0 = Z0;
          calculate();
        }
      } else if (editable == W1.getEditableText() && W1.isFocused()) {
        final double W = calc2.UnitFormatter.parseValue(editable.toString());
        if (W > 0) {
          this.W = W;
          calculate();
        }
      } else if (editable == heightH.getEditableText() && heightH.isFocused()) {
        final double H = calc2.UnitFormatter.parseValue(editable.toString());
        if (H > 0) {
          this.H = H;
          calculate();
        }
      } else if (editable == Er1.getEditableText() && Er1.isFocused()) {
        final double Er = calc2.UnitFormatter.parseValue(editable.toString());
        if (Er > 0) {
          this.Er = Er;
          calculate();
        }
      } else if (editable == t.getEditableText() && t.isFocused()) {
        final double t = calc2.UnitFormatter.parseValue(editable.toString());
        if (t > 0) {
          T = t;
          calculate();
        }
      }
    } catch (final NumberFormatException ex) {
      // ignore invalid input
    }
  }

  /**
   * Converts the field's text with millimetresToInches, writes the result back and returns it. On
   * any failure it returns 0 and leaves the text as it was; that 0 later fails calculate's
   * positivity checks and clears the output.
   */
  private static double calcFromMIL(final EditText t) {
    try {
      final double mm = calc2.UnitFormatter.millimetresToInches(calc2.UnitFormatter.parseValue(t.getText().toString()));
      t.setText(calc2.UnitFormatter.formatNumber(mm));
      if (t.isFocused()) t.selectAll();
      return mm;
    } catch (final Exception ex) {
      return 0;
    }
  }
  /**
   * Reverse of calcFromMIL using inchesToMillimetres, with the same write-back and the same 0 on
   * failure.
   */
  private static double calcFromUM(final EditText t) {
    try {
      final double mm = calc2.UnitFormatter.inchesToMillimetres(calc2.UnitFormatter.parseValue(t.getText().toString()));
      t.setText(calc2.UnitFormatter.formatNumber(mm));
      if (t.isFocused()) t.selectAll();
      return mm;
    } catch (final Exception ex) {
      return 0;
    }
  }
  @Override public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final Context activity = getActivity();
    // Reset so that resetState picks the micrometre defaults, matching the radio button checked
    // below.
    unitMIL = false;
    final RadioGroup cgroup = new RadioGroup(activity);
    cgroup.setOrientation(LinearLayout.HORIZONTAL);
    final RadioButton UmButton = new RadioButton(activity);
    UmButton.setText(R.string.LblUm);
    UmButton.setChecked(true);
    UmButton.setId(R.string.LblUm);
    cgroup.addView(UmButton);
    final RadioButton MILButton = new RadioButton(activity);
    MILButton.setText(R.string.LblMil);
    MILButton.setId(R.string.LblMil);
    cgroup.addView(MILButton);
    heightH = UiHelper.createInputEdit(activity, 1);
    Er1 = UiHelper.createInputEdit(activity, 2);
      // This checkbox is disabled and has no listener, so it only shows which formula is in use.
      final CheckBox simpleE = new CheckBox(activity);
      simpleE.setText(R.string.CalcLblSimpleEq);
      simpleE.setChecked(true);
      simpleE.setEnabled(false);
    t = UiHelper.createInputEdit(activity, 3);
    Z0_1 = UiHelper.createInputEdit(activity, 4);
    W1 = UiHelper.createInputEdit(activity, 5);
    // Captured while Z0_1 still has its editable type, before resetState makes Z0_1 read-only.
    inputType = Z0_1.getInputType();
    Z0C = BaseCircuitFragment.createWireToggle(activity);
    Wc = BaseCircuitFragment.createWireToggle(activity);
    // Attached before resetState, so its Z0C.setChecked(true) runs onCheckedChanged and sets up
    // the read-only output.
    Z0C.setOnCheckedChangeListener(this);
    Wc.setOnCheckedChangeListener(this);

    // Runs before the text watchers are added, so the default texts it writes do not trigger
    // afterTextChanged.
    resetState();

    cgroup.setOnCheckedChangeListener(this);
    heightH.addTextChangedListener(this);
    t.addTextChangedListener(this);
    Er1.addTextChangedListener(this);
    Z0_1.addTextChangedListener(this);
    W1.addTextChangedListener(this);

    final LinearLayout mainLayout = new LinearLayout(activity);
    mainLayout.addView(cgroup, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    mainLayout.addView(simpleE);

    final TableLayout table = new TableLayout(activity);

    final TableRow.LayoutParams rowp1 = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // rowp1 gives the toggles 2 dp side margins; rowp2 gives each edit field an equal share of the
    // leftover width.
    final int px2 = BaseCircuitFragment.dpToPx(activity, 2.0F);
    rowp1.setMargins(px2, 0, px2, 0);
    final TableRow.LayoutParams rowp2 = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    final TableRow row1 = new TableRow(activity);
      final TextView lblZ0 = new TextView(activity);
      lblZ0.setText(R.string.CalcLblImp);
      lblZ0.setGravity(Gravity.END);
      row1.addView(lblZ0);
      row1.addView(Z0C, rowp1);
      row1.addView(Z0_1, rowp2);
      final TextView lblH = new TextView(activity);
      lblH.setText(R.string.CalcLblDielectricThickness);
      lblH.setGravity(Gravity.END);
      row1.addView(lblH);
      row1.addView(heightH, rowp2);
    table.addView(row1);
      final TableRow row2 = new TableRow(activity);
      final TextView lblW = new TextView(activity);
      lblW.setText(R.string.CalcLblWidthW);
      lblW.setGravity(Gravity.END);
      row2.addView(lblW);
      row2.addView(Wc, rowp1);
      row2.addView(W1, rowp2);
      final TextView lblEr = new TextView(activity);
      lblEr.setText(R.string.CalcLblDielectricConst);
      lblEr.setGravity(Gravity.END);
      row2.addView(lblEr);
      row2.addView(Er1, rowp2);
    table.addView(row2);
      final TableRow row3 = new TableRow(activity);
      // Three empty cells fill the label, toggle and field columns, so the trace thickness label
      // and field line up under the dielectric columns of the rows above.
      final TextView dummy = new TextView(activity);
      dummy.setGravity(Gravity.END);
      row3.addView(dummy);
      final TextView dummy2 = new TextView(activity);
      dummy2.setGravity(Gravity.END);
      row3.addView(dummy2, rowp1);
      final TextView dummy3 = new TextView(activity);
      dummy3.setGravity(Gravity.END);
      row3.addView(dummy3, rowp2);
      final TextView lblT = new TextView(activity);
      lblT.setText(R.string.CalcLblTraceThickness);
      lblT.setGravity(Gravity.END);
      row3.addView(lblT);
      row3.addView(t, rowp2);
    table.addView(row3);

    final LinearLayout horizontalLayout = new LinearLayout(activity);
    horizontalLayout.setOrientation(LinearLayout.VERTICAL);
    horizontalLayout.setGravity(Gravity.CENTER_VERTICAL);

    final ViewGroup.LayoutParams ncw = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    horizontalLayout.addView(mainLayout, ncw);
    horizontalLayout.addView(table, ncw);
      // draw schema
      final boolean drawGrid = false;
      final SchematicView ca = new SchematicView(activity, null, drawGrid);
      final ArrayList<schematic.SchematicElement> schematic = new ArrayList<schematic.SchematicElement>();
      // Rectangles and dimensions mark W, t and h. The two rule labels are display text only;
      // calculate does not check them.
      schematic.add(new schematic.Rectangle(-12619218, -8888832, 3, 0, 0, 350, 90));
      schematic.add(new schematic.Rectangle(-3773584, -8502465, 3, 150, 40, 200, 50));
      schematic.add(new schematic.Rectangle(-3773584, -8502465, 3, 0, 90, 350, 100));
      schematic.add(new schematic.Rectangle(-3773584, -8502465, 3, 0, -10, 350, 0));
      schematic.add(new schematic.Dimension(null, 1, "W", 150, 200, 40, 70));
      schematic.add(new schematic.Dimension(null, 3, "t", 40, 50, 200, 230));
      schematic.add(new schematic.Dimension(null, 3, "h", 0, 90, 350, 380));
      schematic.add(new schematic.TextLabel(5, 50, "h > 4 t"));
      schematic.add(new schematic.TextLabel(5, 25, "h \u2212 t > 2 W"));
      schematic.add(new schematic.TextLabel(175, 20, "\u03b5r", 2));
      ca.setSchematic(schematic);
      // The drawing's height is fixed at 100 dp, converted to pixels.
      final ViewGroup.LayoutParams ca_lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, activity.getResources().getDisplayMetrics()));
    horizontalLayout.addView(ca, ca_lp);
    // Без этих строк первый EditText сразу получает фокус
    horizontalLayout.setFocusableInTouchMode(true);
    horizontalLayout.requestFocus();

    // Unlike the horn calculator, this screen resizes its layout when the keyboard opens.
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    return horizontalLayout;
  }
}
