/*
 * Computes half-wave dipole dimensions from a frequency and a wire diameter and shows them as
 * named labels on a fixed drawing. compute reads and checks both fields, computeState fills the
 * result fields in millimetres, and getRows formats them in selectedUnit for the SchematicView. A
 * spinner change goes through tryConvert, which rewrites the diameter text in the new unit and
 * reformats the stored results without recomputing them. selectedUnit is the state both paths
 * share.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.util.ArrayList;

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.LengthUnit2;
import calc2.UnitFormatter;
import schematic.Dimension;
import schematic.Ellipse;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;
import ui2.SchematicView;
import ui2.UiHelper;

/**
 * Half-wave dipole: total length L = λ/2 · K, split into two arms A around the feed point. K is the
 * shortening factor of the wire, taken from λ/d as in the other wire antennas. All lengths are
 * kept in mm and converted to the spinner unit only for display.
 */
public final class HalfWaveDipoleFragment extends BaseCircuitFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	private EditText freqEdit = null, diameterEdit = null;
	private SchematicView schematic = null;
	private Spinner unitSpinner;

	/**
	 * Unit the diameter text is currently written in. compute and tryConvert both set it, and
	 * getRows formats every length in it.
	 */
	private LengthUnit2 selectedUnit;
	/**
	 * Results of the last successful computeState, in mm except the dimensionless
	 * shorteningFactor. They keep their old values when input is rejected.
	 */
	private double lambda = 0, diameter = 0, length = 0, arm = 0, shorteningFactor = 0;

	/**
	 * Ascending λ/d ratios, paired index by index with velocityFactors, so both arrays must keep
	 * the same length.
	 */
	private static final double[] ratioSteps = {2, 4, 6, 10, 20, 100, 10000};
	private static final double[] velocityFactors = {0.72, 0.86, 0.9, 0.92, 0.94, 0.96, 0.98};

	/** Shortening factor for the ratio λ/d: linear between the table steps, fixed outside them. */
	static double shortening(double x) {
		if (x < ratioSteps[0]) return 0.7;
		if (x > ratioSteps[ratioSteps.length - 1]) return 0.99;
		// q starts at 1 so q - 1 is always a valid lower index. The loop stops at the last index,
		// so a ratio of exactly 10000 uses the 100 to 10000 segment and gives 0.98. A ratio of
		// exactly 2 keeps q = 1 and gives 0.72.
		int q = 1;
		while (q < ratioSteps.length - 1 && ratioSteps[q] <= x) q++;
		// For x = 599.6 the loop ends with q = 6, so the result is 0.96 + 0.02 · 499.6 / 9900 ≈
		// 0.961.
		return velocityFactors[q - 1] + (velocityFactors[q] - velocityFactors[q - 1]) * (x - ratioSteps[q - 1]) / (ratioSteps[q] - ratioSteps[q - 1]);
	}

	/** Reads both edits and shows the dimensions; bad input only shows a message. */
	private void compute() {
		try {
			final double freq = UnitFormatter.parseValue(freqEdit.getText().toString());
			final double dia = UnitFormatter.parseValue(diameterEdit.getText().toString());
			// Read before validation, so the mm conversion and the later labels use the unit the
			// diameter was typed in. It is updated even when a check below throws.
			final LengthUnit2 unit = selectedUnit = getSelectedUnit();
			// A zero diameter would divide by zero in λ/d, and a negative one would give a
			// negative ratio.
			if (dia <= 0) throw new AnalysisException(TheApp.getStringById(R.string.DipoleExIncorrectWire));
			if (freq <= 0) throw new AnalysisException(TheApp.formatString(R.string.AntExFreqMustGreater1, UnitFormatter.formatHertz(0)));
			// computeState expects millimetres, whatever unit the field shows.
			computeState(freq, LengthUnit2.mm.convert(dia, unit));
			schematic.setValues(getRows(), 0);
			schematic.invalidate();
		} catch (AnalysisException | NumberFormatException e) {
			UiHelper.showErrorText(getActivity(), e.getMessage());
		}
	}

	/** freq in MHz, diameter and all lengths in mm: 100 MHz and 5 mm give λ ≈ 2997.9, K ≈ 0.961, L ≈ 1440.5. */
	private void computeState(double freq, double dia) {
		// 299792.458 is c in km/s, so a frequency in MHz gives λ in mm: 100 gives 2997.92.
		lambda = 299792.458 / freq;
		shorteningFactor = shortening(lambda / dia);
		length = 0.5 * lambda * shorteningFactor;
		// Each arm is half the total, about 720.3 mm in the 100 MHz example. It fills the A
		// dimension drawn over the right arm.
		arm = length / 2;
		diameter = dia;
	}

	/** Row names are the labels of the Dimension and TextLabel elements of the schematic. */
	private ArrayList<ComponentValue> getRows() {
		final ArrayList<ComponentValue> rows = new ArrayList<>();
		final LengthUnit2 mm = LengthUnit2.mm;
		// Each name must match a Dimension or TextLabel name placed in onCreateView, or the value
		// has nowhere to appear.
		rows.add(new ComponentValue(null, "L", -49, UnitFormatter.formatConverted(length, mm, selectedUnit)));
		rows.add(new ComponentValue(null, "A", -49, UnitFormatter.formatConverted(arm, mm, selectedUnit)));
		rows.add(new ComponentValue(null, "R", -49, UnitFormatter.formatConverted(diameter, mm, selectedUnit)));
		rows.add(new ComponentValue(null, "W", -49, TheApp.formatString(R.string.AntWavelength1, UnitFormatter.formatConverted(lambda, mm, selectedUnit))));
		// K has no unit, so it is formatted as a plain number.
		rows.add(new ComponentValue(null, "K", -49, TheApp.formatString(R.string.AntShortening1, UnitFormatter.formatNumber(shorteningFactor))));
		return rows;
	}

	private LengthUnit2 getSelectedUnit() {
		return (LengthUnit2) unitSpinner.getSelectedItem();
	}

	@Override
	final void resetState() {
		freqEdit.setText("100");
		// 5 mm is written in the selected unit so that compute converts it back to exactly 5 mm.
		diameterEdit.setText(UnitFormatter.formatNumber(getSelectedUnit().convert(5, LengthUnit2.mm)));
		compute();
	}

	/** Rewrites the diameter in the new unit and redisplays the results in it. */
	private void tryConvert() {
		final LengthUnit2 unit = getSelectedUnit();
		try {
			// Converts from the unit the text was written in to the newly selected one, so the
			// physical size stays the same.
			final double dia = unit.convert(UnitFormatter.parseValue(diameterEdit.getText().toString()), selectedUnit);
			diameterEdit.setText(UnitFormatter.formatNumber(dia));
			selectedUnit = unit;
			schematic.setValues(getRows(), 0);
			schematic.invalidate();
		} catch (NumberFormatException e) {
			UiHelper.showErrorText(getActivity(), e.getMessage());
		}
		// Advanced even when parsing fails, so the next change converts from the unit now
		// selected.
		selectedUnit = unit;
	}

	@Override
	public final void onClick(View v) {
		compute();
		UiHelper.hideKeyboard(getActivity());
	}

	@Override
	public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		tryConvert();
	}

	@Override
	public final void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Activity ctx = getActivity();
		freqEdit = UiHelper.createInputEdit(ctx, 1);
		diameterEdit = UiHelper.createInputEdit(ctx, 2);
		unitSpinner = new Spinner(ctx);
		unitSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(ctx, LengthUnit2.values()));
		// Starts in millimetres. The listener is attached only at the end of this method, so this
		// selection triggers no conversion.
		unitSpinner.setSelection(LengthUnit2.mm.ordinal(), false);

		// Two horizontal arms fed in the middle; 73 ohm is the feed impedance of a half-wave dipole.
		final ArrayList<SchematicElement> schem = new ArrayList<>();
		schem.add(new Polyline(SchematicElement.WIRE, 15f, new float[]{40, 190}, new float[]{200, 200}));
		schem.add(new Polyline(SchematicElement.WIRE, 15f, new float[]{210, 360}, new float[]{200, 200}));
		schem.add(new Polyline(SchematicElement.WIRE, 3f, new float[]{190, 190}, new float[]{200, 100}));
		schem.add(new Polyline(SchematicElement.WIRE, 3f, new float[]{210, 210}, new float[]{200, 100}));
		schem.add(new Ellipse(200f, 150f, 10f, 5f, 0f, 360f, SchematicElement.WIRE));
		schem.add(new TextLabel(220f, 90f, UnitFormatter.formatOhms(73), 0));
		schem.add(new TextLabel("W", 200f, -25f, 2));
		schem.add(new TextLabel("K", 200f, -50f, 2));
		schem.add(new Dimension("L", 4, 40f, 360f, 200f, 300f));
		schem.add(new Dimension("A", 4, 210f, 360f, 200f, 250f));
		schem.add(new Dimension("R", 1, 32.5f, 47.5f, 200f, 150f));

		schematic = new SchematicView(ctx, null, true);
		schematic.setSchematic(schem);
		// Must run after the edits, spinner and schematic view exist, because compute reads and
		// writes all of them.
		resetState();

		final LinearLayout main = new LinearLayout(ctx);
		main.setOrientation(LinearLayout.VERTICAL);
		// Zero width with weight 1 makes the two edits share the leftover row width equally. The
		// same params object is used for both.
		final LinearLayout.LayoutParams weighted = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		final LinearLayout row = new LinearLayout(ctx);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.addView(UiHelper.createRightTextRes(ctx, R.string.CalcLblFreqM));
		row.addView(freqEdit, weighted);
		row.addView(UiHelper.createRightTextRes(ctx, R.string.CalcLblDiameter));
		row.addView(diameterEdit, weighted);
		row.addView(unitSpinner);
		main.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		final Button computeBtn = new Button(ctx);
		computeBtn.setText(R.string.CalcBtnCompute);
		main.addView(computeBtn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Zero height with weight 1 gives the schematic all remaining vertical space.
		main.addView(schematic, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		computeBtn.setOnClickListener(this);
		// Attached after resetState has set selectedUnit, so tryConvert always has a previous unit
		// to convert from.
		unitSpinner.setOnItemSelectedListener(this);
		// The keyboard overlays the window instead of resizing the schematic.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		return main;
	}
}
