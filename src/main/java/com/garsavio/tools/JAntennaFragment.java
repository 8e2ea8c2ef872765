/*
 * Computes the lengths of a wire antenna from a frequency in MHz and a conductor diameter typed in
 * a chosen length unit, and shows them as dimension labels on a drawing. dipole reads and checks
 * both fields, converts the diameter to millimetres and calls computeState, which stores every
 * length in millimetres. getRows then formats those values in the unit last used. The shortening
 * factor is interpolated from a table indexed by the wavelength-to-diameter ratio. A unit change
 * only rewrites the diameter text and reformats the stored results, while the compute button
 * reruns the whole calculation.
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

public final class JAntennaFragment extends BaseCircuitFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	// UI
	private EditText freqEdit =null, diameterEdit =null;
	private SchematicView schematic=null;
	private Spinner unitSpinner;

	// state
	private LengthUnit2 selectedUnit;
	private double lambda=0, diameter =0;
	private double len =0, shortLen=0, gap=0, len2=0, shorteningFactor=0;


	/**
	 * Paired tables: velocityFactors[i] is the factor at wavelength/diameter ratio ratioSteps[i];
	 * ratioSteps must stay ascending and both arrays must have the same length for interpolate to
	 * work.
	 */
	final private static double[] ratioSteps={2, 4, 6, 10, 20, 100, 10000};
	final private static double[] velocityFactors={0.72, 0.86, 0.9, 0.92, 0.94, 0.96, 0.98};

	/**
	 * Linear interpolation over ratioSteps: the loop stops at the first step above x or at the
	 * last index, and the bracket is then [q-1, q]. Requires x >= ratioSteps[0], else q stays 0
	 * and table[-1] throws; shortening ensures this. Example: x = 599.6 stops at q = 6, so y =
	 * 0.96 + 0.02/9900·499.6 ≈ 0.9610.
	 */
	final private static double interpolate(double x, double[] table){
		int q=0;
		while(ratioSteps[q]<=x & q+1<ratioSteps.length) {q++;}
		final double y2=table[q];
		final double y1=table[--q];
		final double x1=ratioSteps[q];
		final double x2=ratioSteps[++q];
		final double y=(y2-y1)/(x2-x1)*(x-x1)+y1;
		return y;
	}

	/**
	 * Outside the table the factor is fixed: ratios below 2 give 0.7, ratios above 10000 give
	 * 0.99, and a ratio of exactly 10000 still interpolates to 0.98.
	 */
	private static double shortening(double x) {
		if(x<ratioSteps[0])return 0.7;
		if(x>ratioSteps[ratioSteps.length-1])return 0.99;
		return interpolate(x, velocityFactors);
	}

	/**
	 * On any parse or validation error the message is shown and the stored results and schematic
	 * rows keep their previous values.
	 */
	private void dipole() {
		try {
			double freq = UnitFormatter.parseValue(freqEdit.getText().toString());
			double length_in_units = UnitFormatter.parseValue(diameterEdit.getText().toString());
			// selectedUnit records the unit the diameter text is written in; tryConvert later
			// converts from it.
			final LengthUnit2 unit=selectedUnit=getSelectedUnit();
			if(length_in_units<=0) throw new AnalysisException(TheApp.getStringById(R.string.DipoleExIncorrectWire));
			if(freq<=0) throw new AnalysisException(TheApp.formatString(R.string.AntExFreqMustGreater1, UnitFormatter.formatHertz(0)));

			// Converts the diameter from the selected unit into millimetres, the unit computeState
			// expects.
			computeState(freq, LengthUnit2.mm.convert(length_in_units, unit));
			schematic.setValues(getRows(), 0);schematic.invalidate();
		}catch (AnalysisException | NumberFormatException e) {UiHelper.showErrorText(getActivity(), e.getMessage());}
	}

	// freq in MHz, diameter and all lengths in mm
	private void computeState(double freq, double diameter){
		// 299792.458 is the speed of light in millimetres per microsecond, so dividing by MHz
		// yields the wavelength in mm; 100 MHz gives about 2997.9 mm.
		final double lambda_mm=299792.458/freq;
		// With the default 5 mm wire the ratio is about 599.6, giving a factor near 0.961.
		double shortening = shortening(lambda_mm/diameter);
		this.shorteningFactor=shortening;
		// All lengths scale with the shortened wavelength, about 2881 mm by default: 0.75 gives
		// about 2161 mm, 0.25 about 720 mm, 0.025 about 72 mm.
		this.len=0.75*lambda_mm*shortening;
		this.shortLen=0.25*lambda_mm*shortening;
		// The gap is the only length that subtracts the diameter: 0.02175·2881 − 5 ≈ 57.7 mm by
		// default.
		this.gap=0.02175*lambda_mm*shortening-diameter;
		this.len2=0.025*lambda_mm*shortening;
		this.diameter=diameter;
		this.lambda=lambda_mm;
	}

	/**
	 * Row keys L, J, R, S, F, W and K match the labels of the Dimension and TextLabel elements
	 * built in onCreateView. Each stored millimetre value is converted to selectedUnit for
	 * display, and the wavelength and factor rows are wrapped in string templates.
	 */
	private ArrayList<ComponentValue> getRows() {
		final ArrayList<ComponentValue> rows=new ArrayList<>();
		String val;
		final LengthUnit2 mm=LengthUnit2.mm;
		final LengthUnit2 unit=selectedUnit;
		val= UnitFormatter.formatConverted(len, mm, unit);
		rows.add(new ComponentValue(null, "L", -49, val));
		val= UnitFormatter.formatConverted(shortLen, mm, unit);
		rows.add(new ComponentValue(null, "J", -49, val));

		val= UnitFormatter.formatConverted(diameter, mm, unit);
		rows.add(new ComponentValue(null, "R", -49, val));

		val= UnitFormatter.formatConverted(gap, mm, unit);
		rows.add(new ComponentValue(null, "S", -49, val));

		val= UnitFormatter.formatConverted(len2, mm, unit);
		rows.add(new ComponentValue(null, "F", -49, val));

		val=TheApp.formatString(R.string.AntWavelength1, UnitFormatter.formatConverted(lambda, mm,unit));
		rows.add(new ComponentValue(null, "W", -49, val));

		val= TheApp.formatString(R.string.AntShortening1, UnitFormatter.formatNumber(shorteningFactor));
		rows.add(new ComponentValue(null, "K", -49, val));

		return rows;
	}

	/**
	 * The adapter holds LengthUnit2.values(), so the selected item can be cast directly.
	 */
	private LengthUnit2 getSelectedUnit() {
		return (LengthUnit2) unitSpinner.getSelectedItem();
	}

	@Override
	final void resetState() {
		freqEdit.setText("100");
		// The default diameter is 5 mm expressed in whatever unit the spinner shows, so the text
		// matches the spinner before dipole parses it.
		diameterEdit.setText(UnitFormatter.formatNumber(getSelectedUnit().convert(5,LengthUnit2.mm)));
		dipole();
	}

	//---------------------------------------------------------------------------------------------

	private void tryConvert(){
		// Converts the diameter text from the previous unit to the newly chosen one and refreshes
		// the rows, so the stored millimetre results appear in the new unit without recomputing.
		LengthUnit2 unit=getSelectedUnit();
		try {
			double length = UnitFormatter.parseValue(diameterEdit.getText().toString());
			length=unit.convert(length, selectedUnit);
			diameterEdit.setText(UnitFormatter.formatNumber(length));
			selectedUnit=unit;
			schematic.setValues(getRows(), 0);schematic.invalidate();
		} catch (NumberFormatException e) {UiHelper.showErrorText(getActivity(), e.getMessage());}
		// Advanced even when the text fails to parse, so the next change converts from the unit
		// now shown.
		selectedUnit=unit;
	}

	@Override
	public final void onClick(View v) {
		// Recomputes from both fields, then hides the keyboard.
		dipole();
		UiHelper.hideKeyboard(getActivity());
	}


	@Override
	public final void onItemSelected(final AdapterView<?> parent, final View view, int position, long id) {
		tryConvert();
	}

	@Override
	public final void onNothingSelected(AdapterView<?> adapterView) {
	}

	//---------------------------------------------------------------------------------------------
	// Inflate
	//---------------------------------------------------------------------------------------------

		@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Activity ctx = getActivity();
		// ui elements
		freqEdit = UiHelper.createInputEdit(ctx, 1);
		diameterEdit = UiHelper.createInputEdit(ctx, 2);

		unitSpinner = new Spinner(ctx);
		unitSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(ctx, LengthUnit2.values()));
		unitSpinner.setSelected(false);
		// The listener is attached only at the end of this method, so this initial selection
		// triggers no conversion.
		unitSpinner.setSelection(LengthUnit2.mm.ordinal(), false);


		// schematic
		final ArrayList<SchematicElement> schem=new ArrayList<>();
		// Thick strokes draw the antenna: a half-ellipse joining two uprights of unequal length.
		// The thin polylines and the small ellipse draw the feed.
		schem.add(new Ellipse(200f, 100f, 50f, 0f, 180f, SchematicElement.WIRE, 15f));
		schem.add(new Polyline(SchematicElement.WIRE, 15f, new float[]{150, 150}, new float[]{100, 225}));
		schem.add(new Polyline(SchematicElement.WIRE, 15f, new float[]{250, 250}, new float[]{100, 350}));

		schem.add(new Polyline(SchematicElement.WIRE, 3f, new float[]{200, 200, 250}, new float[]{75, 140, 175}));
		schem.add(new Ellipse(200f, 125f, 10f, 5f, 0f, 360f, SchematicElement.WIRE));
		schem.add(new Polyline(SchematicElement.WIRE, 3f, new float[]{190, 190, 150}, new float[]{75, 125, 175}));
		schem.add(new Polyline(SchematicElement.WIRE, 3f, new float[]{210, 210}, new float[]{75, 125}));

		schem.add(new TextLabel(210f, -50f, UnitFormatter.formatOhms(50), 2));
		schem.add(new TextLabel("W", 175f, -75f, 2));
		schem.add(new TextLabel("K", 175f, -100f, 2));

		// Dimension labels carry the same keys as the rows, so each shows its computed length.
		schem.add(new Dimension("R", 1, 142.5f, 157.5f, 225f, 260f));
		schem.add(new Dimension("L", 5, 42.5f, 350f, 200f, 300f));
		schem.add(new Dimension("J", 4, 42.5f, 225f, 150f, 50f));
		schem.add(new Dimension("F", 4, 42.5f, 175f, 250f, 100f));
		schem.add(new Dimension("S", 2, 157.5f, 242.5f, 100f, 10f));

		// No listener is passed, so this fragment handles no taps on the drawing.
		schematic = new SchematicView(ctx, null, true);
		schematic.setSchematic(schem);
		// Must run after the schematic, edits and spinner exist, since dipole reads all of them
		// and writes rows to the schematic.
		resetState();


		final LinearLayout main = new LinearLayout(ctx);
		main.setOrientation(LinearLayout.VERTICAL);


		final LinearLayout.LayoutParams list = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		// labeled edits in a row
		final LinearLayout table = new LinearLayout(ctx);
		table.setGravity(Gravity.CENTER_VERTICAL);

		table.addView(UiHelper.createRightTextRes(ctx, R.string.CalcLblFreqM));
		table.addView(freqEdit, list);

		table.addView(UiHelper.createRightTextRes(ctx, R.string.CalcLblDiameter));

		table.addView(diameterEdit, list);
		table.addView(unitSpinner);

		main.addView(table, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		final Button dipoleBtn = new Button(ctx);
		dipoleBtn.setText(R.string.CalcBtnCompute);
		main.addView(dipoleBtn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		main.addView(schematic, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		dipoleBtn.setOnClickListener(this);
		// Attached after resetState, so selectedUnit is already set when tryConvert first runs.
		unitSpinner.setOnItemSelectedListener(this);

		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

		return main;
	}

}
