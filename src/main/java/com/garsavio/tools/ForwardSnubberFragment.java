/*
 * Android fragment that sizes a resistor–capacitor clamp from input voltage, clamp voltage, a
 * parasitic capacitance ("Clump"), transformer inductance, duty cycle, switching frequency and
 * allowed ripple, and shows the results on a tappable schematic. All inputs and results live in
 * the double fields. onCreateView builds the schematic and the two series spinners, then
 * resetState loads defaults, runs computeDesign and redraws. Tapping a labeled input opens
 * PropertyDialog on pendingEdit, and the OK click runs applyEdit, computeDesign and
 * refreshSchematic in that order. Changing a spinner only redraws, because the selected series
 * affects nothing but the rounding of R and C.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.Solver;
import calc2.UnitFormatter;
import schematic.Component;
import schematic.Junction;
import schematic.Labeled;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;
import ui2.PropertyDialog;
import ui2.SchematicView;
import ui2.UiHelper;

import java.util.ArrayList;

public final class ForwardSnubberFragment extends BaseCircuitFragment
	implements SchematicView.SchematicListener, View.OnClickListener,
		AdapterView.OnItemSelectedListener {

	/**
	 * Each spinner holds Solver values; the selected one supplies the series that R (first) and C
	 * (second) are rounded to in buildComponentList.
	 */
	private Spinner resistanceTolSpinner = null, capTolSpinner = null;
	private SchematicView schematicView = null;
	/**
	 * Value being edited, set by onElementTapped and consumed then cleared by onClick, whether or
	 * not the edit succeeded.
	 */
	private ComponentValue pendingEdit = null;

	/**
	 * dutyCycle and rippleFraction are fractions here but percentages in the dialog. resistance
	 * and capacitance are -1 when no clamping is needed, and clampComputed is the peak voltage
	 * reached without a clamp.
	 */
	private double clampVoltage = 0, clumpCapacitance = 0, inputVoltage = 0,
		primaryInductance = 0, dutyCycle = 0, switchingFrequency = 0,
		rippleFraction = 0, clampComputed = 0,
		resistance = 0, capacitance = 0, rippleCurrent = 0;

	@Override
	public final void onSelectionChanged(int reason) {}

	@Override
	public final void onElementTapped(int selectedElem, SchematicElement tapped) {
		// Only the seven input labels create an edit; tapping R, C, Q1, P or T leaves pendingEdit
		// null, so no dialog opens.
		if (tapped instanceof Labeled) {
			final String element = ((Labeled)tapped).getLabel();
			switch (element) {
			case "Vi": pendingEdit = new ComponentValue(null, element, -11, inputVoltage, inputVoltage); break;
			case "Vc": pendingEdit = new ComponentValue(null, element, -11, clampVoltage, clampVoltage); break;
			case "Clump": pendingEdit = new ComponentValue(null, element, 4, clumpCapacitance, clumpCapacitance); break;
			case "T1": pendingEdit = new ComponentValue(null, element, 7, primaryInductance, primaryInductance); break;
			// Scaled to percent for the dialog; applyEdit divides by 100 again.
			case "DC": pendingEdit = new ComponentValue(null, element, -23, dutyCycle*100, dutyCycle*100); break;
			case "Fsw": pendingEdit = new ComponentValue(null, element, -18, switchingFrequency, switchingFrequency); break;
			case "VR": pendingEdit = new ComponentValue(null, element, -23, rippleFraction*100, rippleFraction*100); break;
			}
			if (pendingEdit != null)
				PropertyDialog.show(getActivity(), this, false, pendingEdit,
						resistanceTolerance(), capacitanceTolerance(), null);
		}
	}

	private Solver resistanceTolerance() {
		return (Solver) resistanceTolSpinner.getSelectedItem();
	}

	private Solver capacitanceTolerance() {
		return (Solver) capTolSpinner.getSelectedItem();
	}

	//pi*vi*DC/(2*ce*fsw)
	private double computeOffTime(double ce) {
		return inputVoltage*Math.PI*dutyCycle/(ce*2*switchingFrequency);
	}

	/**
	 * Defaults: 0.5·700 pF·200 kHz·160² ≈ 1.79 W.
	 */
	private double computePower() {
		return 0.5*clumpCapacitance*switchingFrequency*inputVoltage*inputVoltage;
	}

	/**
	 * Must run before buildComponentList, which reads resistance, capacitance, rippleCurrent and
	 * clampComputed. Defaults: baseCurrent = 56/400 = 0.14 A, clampComputed = 0.14·√(1e-3/700e-12)
	 * ≈ 167 V.
	 */
	private void computeDesign() {
		double baseCurrent = inputVoltage*dutyCycle/(2*primaryInductance*switchingFrequency);
		clampComputed = baseCurrent*Math.sqrt(primaryInductance/clumpCapacitance);
		// A clamp is only designed when the unclamped peak exceeds the clamp voltage. Defaults:
		// 167 > 150, so iout = 0.14·cos(asin(0.897)) ≈ 0.062 A, R ≈ 45000/0.769 ≈ 58.5 kΩ and C ≈
		// 3.84e-6/2250 ≈ 1.7 nF.
		if (clampComputed > clampVoltage) {
			double iout = baseCurrent*Math.cos(Math.asin(clampVoltage/clampComputed));
			resistance = 2*clampVoltage*clampVoltage/(iout*iout*switchingFrequency*primaryInductance);
			capacitance = iout*iout*primaryInductance/(2*rippleFraction*clampVoltage*clampVoltage);
			rippleCurrent = baseCurrent*Math.sqrt(switchingFrequency*(capacitance*2*rippleFraction*clampVoltage/baseCurrent)/3);
		} else {
			// Marks "no clamp needed"; buildComponentList and effectiveClamp test resistance > 0
			// for this case.
			resistance = capacitance = -1;
			rippleCurrent = 0;
		}
	}

	private ArrayList buildComponentList() {
		ArrayList list = new ArrayList();
		list.add(new ComponentValue(null, "T1", 7, primaryInductance, primaryInductance));
		list.add(new ComponentValue(null, "Vi", -11, inputVoltage, inputVoltage));
		// When no clamp is designed this shows the unclamped peak rather than the set clamp
		// voltage.
		list.add(new ComponentValue(null, "Vc", -11, effectiveClamp(), effectiveClamp()));
		// The exact value is passed with its rounding to the selected series; the dissipation row
		// is blank when there is no resistor.
		list.add(new ComponentValue(null, "R", 1, resistance,
			Solver.roundToSeries(resistance, resistanceTolerance().getValues()))
			.addRow(TheApp.getStringById(R.string.ICPwrDissipation),
				resistance > 0 ? UnitFormatter.formatWatts(clampVoltage*clampVoltage/resistance) : ""));
		list.add(new ComponentValue(null, "C", 4, capacitance,
				Solver.roundToSeries(capacitance, capacitanceTolerance().getValues())).addRow(TheApp.getStringById(R.string.ICRippleCurrent), UnitFormatter.formatAmps(rippleCurrent)));
		list.add(new ComponentValue(null, "Clump", 4, clumpCapacitance, clumpCapacitance));
		// Switch stress is shown as a range of Vi + Vc·(1 ± ripple) when clamped, otherwise as Vi
		// plus the unclamped peak.
		list.add(new ComponentValue(null, "Q1", -49, resistance > 0 ?
				UnitFormatter.formatVolts(inputVoltage + clampVoltage*(1-rippleFraction)) +
				"\u2026" + UnitFormatter.formatVolts(inputVoltage + clampVoltage*(1 + rippleFraction)) :
				UnitFormatter.formatVolts(inputVoltage + clampComputed)));
		list.add(new ComponentValue(null, "Fsw", -18, switchingFrequency, switchingFrequency));
		list.add(new ComponentValue(null, "VR", -49, TheApp.formatString(R.string.CSnubRipple1, UnitFormatter.formatPercent(rippleFraction*100))));
		list.add(new ComponentValue(null, "DC", -49, TheApp.formatString(R.string.CSnubDmax1, UnitFormatter.formatPercent(dutyCycle*100))));
		list.add(new ComponentValue(null, "P", -49, UnitFormatter.formatWatts(computePower())));

		// Splits one period into on time, clamp reset time and the remainder; defaults give 1.75
		// µs, 2.93 µs and 0.32 µs of a 5 µs period.
		double onTime = dutyCycle/switchingFrequency,
			offTime = computeOffTime(effectiveClamp()),
			x = 1.0/switchingFrequency - onTime - offTime;
		list.add(new ComponentValue(null, "T", -49,
				(dutyCycle <= dutyLimit() || x >= 0) ?
				String.format("%1$s / %2$s / %3$s",
						UnitFormatter.formatSeconds(onTime),
						UnitFormatter.formatSeconds(offTime),
						UnitFormatter.formatSeconds(x)) :
				TheApp.getStringById(R.string.SchNoSolution)));

		return list;
	}

	private void applyEdit(String element, double edited) throws AnalysisException {
		// Zero and negative values are rejected for every input before any field changes.
		if (edited <= 0)
			throw new AnalysisException(
					TheApp.formatString(R.string.SchExInvalidVal1, element));
		switch (element) {
		case "Vi": inputVoltage = edited; break;
		case "Vc":
		{
			// Defaults: π·160·0.35/(2·0.65) ≈ 135 V, so a clamp voltage of 135 V or less is
			// refused.
			double limit = Math.PI*inputVoltage*dutyCycle/(2*(1 - dutyCycle));
			if (edited <= limit)
				throw new AnalysisException(
					TheApp.formatString(R.string.SchExMustGreaterThan1,
					UnitFormatter.formatVolts(limit))
					);
			clampVoltage = edited;
			// Returns without adjustClamp so the value the user just chose is kept as given.
			return;
		}
		case "Clump": clumpCapacitance = edited; break;
		case "T1": primaryInductance = edited; break;
		case "DC":
			// 100 % or more is rejected, which also keeps 1 - dutyCycle above zero in the limit
			// formulas.
			if (edited >= 100)
				throw new AnalysisException(TheApp.formatString(R.string.SchExMustLessThan1, "100"));
			dutyCycle = edited*.01; break;
		case "Fsw": switchingFrequency = edited; break;
		case "VR":
			if (edited > 50)
				throw new AnalysisException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, "50"));
			rippleFraction = edited*.01;
			// Ripple changes neither the limit nor the peak, so adjustClamp is skipped.
			return;
		}
		// Changes to Vi, Clump, T1, DC or Fsw can raise the lower limit above the current clamp
		// voltage.
		adjustClamp();
	}

	private void adjustClamp() {
		//if the clamp voltage is below its lower limit, move it 3/4 of the way
		//from that limit towards the unclamped peak voltage
		final double limit = Math.PI*inputVoltage*dutyCycle/(2*(1 - dutyCycle));
		if (clampVoltage < limit) {
			// Same expression as clampComputed in computeDesign. Example: Vi raised to 200 gives
			// limit ≈ 169 V and peak ≈ 209 V, so a 150 V clamp becomes 169 + 0.75·40 ≈ 199 V.
			double clamp = (dutyCycle*inputVoltage*Math.sqrt(primaryInductance/clumpCapacitance))/(2*primaryInductance*switchingFrequency);
			clampVoltage = limit + 0.75*(clamp-limit);
		}
	}

	/**
	 * Clamp voltage the timing and display use: the set value when a clamp is designed, otherwise
	 * the unclamped peak.
	 */
	private double effectiveClamp() {
		return resistance > 0 ? clampVoltage : clampComputed;
	}

	/**
	 * Defaults: 1 - π·200e3·√(7e-13) ≈ 0.47, so a 0.35 duty cycle always shows timing.
	 */
	private double dutyLimit() {
		return 1 - Math.PI*switchingFrequency*Math.sqrt(clumpCapacitance*primaryInductance);
	}

	@Override
	final void resetState() {
		inputVoltage = 160;
		clampVoltage = 150;
		clumpCapacitance = 700e-12;
		primaryInductance = 1e-3;
		dutyCycle = .35;
		switchingFrequency = 200e3;
		rippleFraction = .05;
		resistanceTolSpinner.setSelected(false);
		// Both series start at E24; the false argument selects without animation.
		resistanceTolSpinner.setSelection(Solver.E24.ordinal(), false);
		capTolSpinner.setSelected(false);
		capTolSpinner.setSelection(Solver.E24.ordinal(), false);
		computeDesign();
		refreshSchematic();
	}

	@Override
	public final void onClick(View view) {
		// Only the dialog's OK button applies the edit; any other click just drops it.
		if (view.getId() == R.string.BtnPropOkId && pendingEdit != null) {
			try {
				applyEdit(pendingEdit.name, pendingEdit.primaryValue);
				computeDesign();
				refreshSchematic();
			} catch (AnalysisException x) {
				// On failure the fields keep their last valid values and the schematic is not
				// redrawn.
				UiHelper.showErrorText(getActivity(), x.getMessage());
			}
		}
		// Cleared on every click so a later tap starts a new edit.
		pendingEdit = null;
	}

	private void refreshSchematic() {
		// Rebuilds every displayed value from the current fields; it does not recompute the
		// design.
		schematicView.setValues(buildComponentList(), 0);
		schematicView.invalidate();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState)
	{
		final Activity activity = getActivity();
		//setup schematic
		ArrayList elements = new ArrayList();
		// Component labels must match the names used in onElementTapped, applyEdit and
		// buildComponentList, since values are matched to elements by those names.
		elements.add(new Component(275, 125, SchematicElement.TRANSISTOR, "Q1", -35, 10, 60, 50));
		elements.add(new Component(250, 200, SchematicElement.DIODE, "D1", -30, 10, -200, -25));
		elements.add(new Component(200, 275, SchematicElement.RESISTOR_VERTICAL, "R", 20, 0, 20, -20,
				new Component.ComponentLabel[] { new Component.ComponentLabel(TheApp.getStringById(R.string.ICPwrDissipation), 20, -40) }));
		elements.add(new Component(100, 275, SchematicElement.CAPACITOR_VERTICAL, "C", 10, 0, 10, -45,
				new Component.ComponentLabel[] { new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10, -70) }));
		elements.add(new Component(350, 75, SchematicElement.CAPACITOR_VERTICAL, "Clump", 10, 0, 10, -45));
		elements.add(new Component(325, 300, SchematicElement.TRANSFORMER, "T1", 10, 10, -10, 10, 1));
		elements.add(new Component(50, 75, SchematicElement.PULSE_SOURCE, "Fsw", 10, 25, 10, -40));
		elements.add(new Component(25, 150, SchematicElement.VOLTAGE, "Vi", -30, 25, -25, 160));
		elements.add(new Component(50, 250, SchematicElement.VOLTAGE, "Vc", 10, 25, 0, -75));
		elements.add(new Polyline(new float[] { 0, 300 }, new float[] { 300, 300 }));
		elements.add(new Polyline(new float[] { 0, 350 }, new float[] { 25, 25 }));
		elements.add(new Polyline(new float[] { 25, 25 }, new float[] { 200, 300 }));
		elements.add(new Polyline(new float[] { 25, 25 }, new float[] { 25, 100 }));
		elements.add(new Polyline(new float[] { 50, 225 }, new float[] { 200, 200 }));
		elements.add(new Polyline(new float[] { 100, 100 }, new float[] { 200, 225 }));
		elements.add(new Polyline(new float[] { 50, 250 }, new float[] { 125, 125 }));
		elements.add(new Polyline(new float[] { 300, 300 }, new float[] { 25, 100 }));
		elements.add(new Polyline(new float[] { 300, 350, 350 }, new float[] { 200, 150, 100 }));
		elements.add(new Junction(25, 25));
		elements.add(new Junction(25, 300));
		elements.add(new Junction(50, 25));
		elements.add(new Junction(50, 300));
		elements.add(new Junction(100, 200));
		elements.add(new Junction(100, 300));
		elements.add(new Junction(200, 200));
		elements.add(new Junction(200, 300));
		elements.add(new Junction(300, 25));
		elements.add(new Junction(300, 200));
		// Frame boxes mark the VR and DC text labels as tappable inputs.
		elements.add(new Polyline(SchematicElement.FRAME, .1f, new float[] { 65, 65, 225, 225, 65 }, new float[] { 130, 170, 170, 130, 130 }));
		elements.add(new TextLabel("VR", 75, 140));
		elements.add(new Polyline(SchematicElement.FRAME, .1f, new float[] { 115, 115, 275, 275, 115 }, new float[] { 80, 120, 120, 80, 80 }));
		elements.add(new TextLabel("DC", 125, 90));
		elements.add(new TextLabel("P", 360, 125));
		elements.add(new TextLabel(225, 0, TheApp.getStringById(R.string.CalcLblOnResetZeroTime), 2));
		elements.add(new TextLabel("T", 225, -25, 2));

		//create widgets
		resistanceTolSpinner = new Spinner(activity);
		resistanceTolSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(activity, Solver.values()));
		capTolSpinner = new Spinner(activity);
		capTolSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(activity, Solver.values()));

		schematicView = new SchematicView(activity, this, true);
		// The bounds given here include the negative top coordinate used by the T label and its
		// heading.
		schematicView.setSchematic(elements, 0, -25, 475, 350);

		//setup layout
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout linLayout = new LinearLayout(activity);
		TextView textView = new TextView(activity);
		textView.setText(R.string.SchLblResTol);
		textView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		textView.setTypeface(null, Typeface.BOLD);
		linLayout.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		linLayout.addView(resistanceTolSpinner, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		textView = new TextView(activity);
		textView.setText(R.string.SchLblCapTol);
		textView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		textView.setTypeface(null, Typeface.BOLD);
		linLayout.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		linLayout.addView(capTolSpinner, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		layout.addView(linLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(schematicView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		//initialize
		resetState();

		//setup event listeners
		resistanceTolSpinner.setOnItemSelectedListener(this);
		capTolSpinner.setOnItemSelectedListener(this);

		// Keeps the layout from resizing when the keyboard opens for the property dialog.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

		return layout;
	}

	@Override
	public final void onNothingSelected(AdapterView parent) {
	}

	//tolerance series changed
	@Override
	public final void onItemSelected(AdapterView parent, View view, int position, long id) {
		// Only rounding to the newly selected series changes, so no recomputation is needed.
		refreshSchematic();
	}
}
