/*
 * Sizes a horn antenna from a frequency, an impedance and a gain, and shows the results as
 * labelled values on a fixed drawing. Input goes from the three edit fields to calculate, which
 * checks the gain range and calls computeDesign to fill the shared result fields. buildResultRows
 * then turns those fields into rows whose keys match the labels placed on the drawing in
 * onCreateView. A unit change only reformats the stored results through redrawSchematic and does
 * not reparse the inputs. onCreateView must create schematicView before resetState runs, because
 * resetState starts the first calculation, which draws into it.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.util.ArrayList;
import schematic.*;

import ui2.SchematicView;
import ui2.UiHelper;

/** Фрагмент расчёта волноводной антенны по частоте, импедансу и усилению */
public final class HornAntennaFragment extends BaseCircuitFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {
  private AutoCompleteTextView freqEdit = null;
  private EditText z = null;
  private EditText g = null;
  /**
   * Results of the last computeDesign, held in millimetres except dia and s, which are angles, and
   * freq_min and freq_max, which go to formatHertz. buildResultRows reads them, so they must stay
   * valid between a unit change and the next calculation.
   */
  private double wavelength, freq_min, freq_max, wavelengthWG, l, ch, dia, b, l4, ml, p, s, a, h;
  private SchematicView schematicView = null;
  private Spinner unitSpinner;

  /**
   * Parses all three inputs, rejects a gain outside 12–48 dBi, then recomputes and redraws. A
   * parse or range error shows a message and leaves the previous results and drawing as they were,
   * because it is thrown before computeDesign runs.
   */
  private void calculate() {
    try {
      final double f = calc2.UnitFormatter.parseValue(freqEdit.getText().toString()), z = calc2.UnitFormatter.parseValue(this.z.getText().toString()), g = calc2.UnitFormatter.parseValue(this.g.getText().toString());
      if (g < 12) throw new calc2.AnalysisException(TheApp.formatString(R.string.AntExGainMustNotLess1, calc2.UnitFormatter.formatDbi(12)));
      else if (g > 48) throw new calc2.AnalysisException(TheApp.formatString(R.string.AntExGainMustNotGreater1, calc2.UnitFormatter.formatDbi(48)));
      computeDesign(f, z, g);
      schematicView.setValues(buildResultRows(), 0);
      schematicView.invalidate();
    } catch (final calc2.AnalysisException|NumberFormatException ex) {
      UiHelper.showErrorText(getActivity(), ex.getMessage());
    }
  }

  /** Выполняет расчёт размеров антенны */
  private void computeDesign(final double f, final double z, final double gain) {
    // Длина волны в свободном пространстве, мм
    final double speedOfLight = 299792458; // скорость света в вакууме, м/с
    // f is multiplied by 1000, so the default 2445 gives 299792458 / 2445000 ≈ 122.6 here; every
    // length below scales from this value.
    wavelength = speedOfLight / (f * 1000.0);

    // Because this factor is fixed, l is always 0.75 of the free-space wavelength, and several
    // ratios below come out as constants.
    final double shorteningFactor = 0.75;

    // Полоса пропускания
    freq_min = speedOfLight * 1000.0 / (wavelength * 0.6 / shorteningFactor);
    // Both bounds reduce to f·10⁶ divided by 0.8 and by 1.2. For 2445 that gives freq_min ≈
    // 3.056e9 and freq_max ≈ 2.038e9, so freq_max is the smaller value and the F row prints it
    // first.
    freq_max = speedOfLight * 1000.0 / (wavelength * 0.9 / shorteningFactor);

    l = wavelength * shorteningFactor;
    // For the defaults, l ≈ 91.96 and l4 ≈ 45.98.
    l4 = l / 2.0;

    // Размер по заданному усилению, мм
    final double hp = Math.sqrt(Math.pow(10.0, (gain - 2.0) / 9.5) * wavelength * wavelength / (2.0 * Math.PI) / 1.5);

    // hp is derived from the gain. For 12 dBi and the default wavelength, 10^(10/9.5) ≈ 11.29
    // multiplied by λ²/(2π)/1.5 ≈ 1595 gives hp ≈ 134.2, so htotal ≈ 201.3.
    final double htotal = hp * 1.5;

    final double ml_m1 = (hp - l4) * hp / (2.0 * wavelength);
    final double ml_m2 = (htotal - l) * htotal / (3.0 * wavelength);
    // h keeps the larger of the two estimates. For the defaults ml_m1 ≈ 48.3 and ml_m2 ≈ 59.8, so
    // h ≈ 59.8.
    h = Math.max(ml_m1, ml_m2);

    // Длина волны в волноводе, мм
    wavelengthWG = wavelength / Math.sqrt(1.0 - (wavelength * wavelength / (4.0 * (l * l))));

    final double w = 2.0 * Math.PI / wavelength; // волновое число

    // Because l is 0.75λ, the root in wavelengthWG is always √(1 − 1/2.25) ≈ 0.745. That makes
    // wavelengthWG ≈ 1.342λ (≈ 164.5 for the defaults) and p ≈ 24.7.
    p = 0.15 * wavelengthWG;

    // For the same reason the root here is always √(16/9 − 1) ≈ 0.882, so for the defaults ml ≈
    // 24.7 + 4.057/w ≈ 24.7 + 79.2 ≈ 103.9.
    ml = p + Math.sqrt(wavelength * wavelength / (l * l) - 1.0) * 4.6 / w;

    // The value under the square root works out to z × 0.01098 at any frequency, so z = 50 gives
    // acos(1 − 0.741) × 1.05 / w ≈ 26.8. Math.acos yields NaN once that root exceeds 2, which
    // happens above about 364 Ω, and a negative z makes the root itself NaN.
    a = Math.acos(1.0 - Math.sqrt(z * l * l4 * w / (wavelengthWG * 120.0))) * 1.05 / w;

    // Значения в градусах
    dia = wavelength * 56.0 / hp;
    // dia and s are angles taken from the two sizes: for the defaults, 56 × 122.6 / 134.2 ≈ 51.2
    // and 67 × 122.6 / 201.3 ≈ 40.8.
    s = 67.0 * wavelength / htotal;
    // ch and b only keep copies of htotal and hp for buildResultRows.
    ch = htotal;
    b = hp;
  }

  /**
   * Builds one row for each drawing label from the stored results. A value appears on the drawing
   * only if its key matches a Dimension or TextLabel name added in onCreateView. Lengths stored in
   * millimetres are converted to the spinner's unit.
   */
  private ArrayList buildResultRows() {
    final ArrayList schematicElements = new ArrayList();

    final calc2.LengthUnit2 defaultUnit = calc2.LengthUnit2.mm, unit = selectedUnit();
    // The pairing of keys and fields is not alphabetic: L shows ml, C shows l, H shows l4, M shows
    // h, D shows ch, N shows b, P shows a and S shows p.
    schematicElements.add(new calc2.ComponentValue(null, "L", -49, calc2.UnitFormatter.formatConverted(ml, defaultUnit, unit)));
    schematicElements.add(new calc2.ComponentValue(null, "C", -49, calc2.UnitFormatter.formatConverted(l, defaultUnit, unit)));
    schematicElements.add(new calc2.ComponentValue(null, "H", -49, calc2.UnitFormatter.formatConverted(l4, defaultUnit, unit)));
    schematicElements.add(new calc2.ComponentValue(null, "M", -49, calc2.UnitFormatter.formatConverted(h, defaultUnit, unit)));
    schematicElements.add(new calc2.ComponentValue(null, "D", -49, calc2.UnitFormatter.formatConverted(ch, defaultUnit, unit)));
    schematicElements.add(new calc2.ComponentValue(null, "N", -49, calc2.UnitFormatter.formatConverted(b, defaultUnit, unit)));
    schematicElements.add(new calc2.ComponentValue(null, "A", -49, calc2.UnitFormatter.formatDegrees(dia)));
    schematicElements.add(new calc2.ComponentValue(null, "B", -49, calc2.UnitFormatter.formatDegrees(s)));
    schematicElements.add(new calc2.ComponentValue(null, "P", -49, calc2.UnitFormatter.formatConverted(a, defaultUnit, unit)));
    schematicElements.add(new calc2.ComponentValue(null, "S", -49, calc2.UnitFormatter.formatConverted(p, defaultUnit, unit)));

    schematicElements.add(new calc2.ComponentValue(null, "F", -49, String.format("%1$s \u2026 %2$s", calc2.UnitFormatter.formatHertz(freq_max), calc2.UnitFormatter.formatHertz(freq_min))));

    // W and V put the free-space and waveguide wavelengths into localized templates, which are
    // drawn as the text labels W and V.
    schematicElements.add(new calc2.ComponentValue(null, "W", -49, TheApp.formatString(R.string.AntWavelength1, calc2.UnitFormatter.formatConverted(wavelength, defaultUnit, unit))));
    schematicElements.add(new calc2.ComponentValue(null, "V", -49, TheApp.formatString(R.string.AntWavelengthWaveguide1, calc2.UnitFormatter.formatConverted(wavelengthWG, defaultUnit, unit))));
    return schematicElements;
  }

  @Override
  final void resetState() {
    // The defaults form a valid set, with the gain at the lowest allowed value, so the first
    // calculation succeeds and fills the drawing.
    freqEdit.setText("2445");
    z.setText("50");
    g.setText("12");
    calculate();
  }

  @Override
  public final void onClick(final View view) {
    calculate();
    UiHelper.hideKeyboard(getActivity());
  }

  private calc2.LengthUnit2 selectedUnit() {
    // The cast holds because the spinner's adapter is built from LengthUnit2.values() in
    // onCreateView.
    return (calc2.LengthUnit2)unitSpinner.getSelectedItem();
  }

  @Override
  public final void onItemSelected(final AdapterView parent, final View view, final int position, final long id) {
    // Only reformats the last results. Inputs that were edited but not computed are not read until
    // the compute button is pressed.
    redrawSchematic();
  }

  @Override
  public final void onNothingSelected(final AdapterView parent) {
  }

  /**
   * Does the same drawing update as the end of calculate, reused when only the display unit
   * changes.
   */
  private void redrawSchematic() {
    schematicView.setValues(buildResultRows(), 0);
    schematicView.invalidate();
  }

  @Override
  public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final Activity activity = getActivity();

    freqEdit = new AutoCompleteTextView(activity);
    freqEdit.setRawInputType(3);
    freqEdit.setSingleLine(true);
    freqEdit.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    freqEdit.setSelectAllOnFocus(true);
    // Preset frequencies are offered only as suggestions; any text is still accepted and is parsed
    // by calculate.
    freqEdit.setAdapter(UiHelper.createSpinnerAdapterArray(activity, new String[] { "1795", "1920", "1932.5", "2045", "2350", "2445", "2593", "2600", "5530" }));
    freqEdit.setThreshold(1); // begin autocomplete after 1 character
    freqEdit.setId(1);

    z = UiHelper.createInputEdit(activity, 2);
    g = UiHelper.createInputEdit(activity, 3);

    unitSpinner = new Spinner(activity);
    unitSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(activity, calc2.LengthUnit2.values()));
    unitSpinner.setSelected(false);
    // Starts on millimetres, the unit computeDesign works in. The listener is attached only at the
    // end of onCreateView, so this selection does not start a redraw.
    unitSpinner.setSelection(calc2.LengthUnit2.mm.ordinal(), false);

    final ArrayList<SchematicElement> schematic = new ArrayList<SchematicElement>();
    // Lower drawing: outline polylines, accent markers, and the C, M, D, A, W and V labels that
    // buildResultRows fills.
    schematic.add(new Polyline(new float[]{50, 50, 375, 375, 50}, new float[]{250, 450, 450, 250, 250}));
    schematic.add(new Polyline(new float[]{375, 500, 500, 375}, new float[]{450, 475, 225, 250}));
    schematic.add(new Ellipse(175, 350, 3.5f, SchematicElement.ACCENT));
    schematic.add(new Ellipse(175, 350, 10, 0, 360, SchematicElement.ACCENT));
    schematic.add(new Dimension("C", 3, 250, 450, 50, 75, -30));
    schematic.add(new Dimension("M", 1, 375, 500, 350, 400));
    schematic.add(new Dimension("D", 5, 225, 475, 500, 525));
    schematic.add(new TextLabel("A", 385, 350, 8));

    schematic.add(new TextLabel("W", 50, 225));
    schematic.add(new TextLabel("V", 50, 200));

    // Upper drawing: the same outline moved up, with accent lines and arcs and the F, H, N, L, P,
    // S and B labels.
    schematic.add(new Polyline(new float[]{165, 50, 50, 375, 375, 185}, new float[]{50, 50, 150, 150, 50, 50}));
    schematic.add(new Polyline(new float[]{375, 500, 500, 375}, new float[]{150, 175, 25, 50}));

    schematic.add(new Polyline(SchematicElement.ACCENT, 7, new float[]{175, 175}, new float[]{50, 100}));
    schematic.add(new Polyline(SchematicElement.ACCENT, 3, new float[]{175, 175}, new float[]{0, 50}));
    schematic.add(new Ellipse(150, 0, 25, 0, 90, SchematicElement.ACCENT));
    schematic.add(new Polyline(SchematicElement.ACCENT, 3, new float[]{75, 150}, new float[]{-25, -25}));
    schematic.add(new Polyline(SchematicElement.ACCENT, 3, new float[]{165, 165}, new float[]{0, 50}));
    schematic.add(new Ellipse(150, 0, 15, 0, 90, SchematicElement.ACCENT));
    schematic.add(new Polyline(SchematicElement.ACCENT, 3, new float[]{75, 150}, new float[]{-15, -15}));
    schematic.add(new Polyline(SchematicElement.ACCENT, 3, new float[]{185, 185}, new float[]{0, 50}));
    schematic.add(new Ellipse(150, 0, 35, 0, 90, SchematicElement.ACCENT));
    schematic.add(new Polyline(SchematicElement.ACCENT, 3, new float[]{75, 150}, new float[]{-35, -35}));
    schematic.add(new TextLabel("F", 325, 0, 2));

    schematic.add(new Dimension("H", 3, 50, 150, 50, 75, 15));
    schematic.add(new Dimension("N", 5, 25, 175, 500, 525));
    schematic.add(new Dimension("L", 1, 50, 375, 150, 175));
    schematic.add(new Dimension("P", 3, 50, 100, 185, 225));
    schematic.add(new Dimension("S", 1, 50, 175, 50, 0));
    schematic.add(new TextLabel("B", 385, 100, 8));
    schematicView = new SchematicView(activity, null, true);
    schematicView.setSchematic(schematic);

    // Must come after setSchematic, because calculate draws into schematicView. It also runs
    // before the listeners below are attached.
    resetState();

    final LinearLayout horizLayout3 = new LinearLayout(activity);
    horizLayout3.setOrientation(LinearLayout.VERTICAL);

    final int layoutWeight3 = 1;
    // These shared params give zero width and weight 1, so the two edit fields in each row split
    // the width the labels leave free.
    final LinearLayout.LayoutParams horizLSublayout3 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, layoutWeight3);

    final LinearLayout horizSublayout3_0 = new LinearLayout(activity);
    horizSublayout3_0.setGravity(Gravity.CENTER_VERTICAL);
    horizSublayout3_0.addView(UiHelper.createRightTextRes(activity, R.string.CalcLblFreqM));
    horizSublayout3_0.addView(freqEdit, horizLSublayout3);
    horizSublayout3_0.addView(UiHelper.createRightTextRes(activity, R.string.CalcLblGainDBI));
    horizSublayout3_0.addView(g, horizLSublayout3);
    horizLayout3.addView(horizSublayout3_0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    final LinearLayout horizSublayout3_1 = new LinearLayout(activity);
    horizSublayout3_1.setGravity(Gravity.CENTER_VERTICAL);
    horizSublayout3_1.addView(UiHelper.createRightTextRes(activity, R.string.CalcLblImp));
    horizSublayout3_1.addView(z, horizLSublayout3);
    horizSublayout3_1.addView(UiHelper.createRightTextRes(activity, R.string.CalcLblUnit));
    horizSublayout3_1.addView(unitSpinner);
    horizLayout3.addView(horizSublayout3_1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    final Button compute_button = new Button(activity);
    compute_button.setText(R.string.CalcBtnCompute);
    horizLayout3.addView(compute_button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // A height of 0 with weight 1 gives the drawing all the vertical space left below the inputs
    // and the button.
    horizLayout3.addView(schematicView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    compute_button.setOnClickListener(this);
    unitSpinner.setOnItemSelectedListener(this);
    // The keyboard covers the layout instead of resizing it, so the drawing keeps its size while
    // the user types.
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    return horizLayout3;
  }
}
