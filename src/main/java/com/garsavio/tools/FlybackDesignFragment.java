/*
 * Sizes the snubber resistor and capacitor of a flyback converter from inputs the user edits on a
 * schematic diagram. The inputs live in fields. Tapping a labeled element fills pendingEdit and
 * opens PropertyDialog. The dialog's OK click returns through onClick, which applies the value,
 * reruns recalculate and pushes a new result table to the view. The two tolerance spinners pick
 * the series that the resistor and capacitor are rounded to, so changing them only rebuilds the
 * table.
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
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.Solver;
import calc2.UnitFormatter;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import schematic.ArrowLine;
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

/**
 * Flyback circuit design assistant.
 */
public final class FlybackDesignFragment extends BaseCircuitFragment
		implements SchematicView.SchematicListener, View.OnClickListener, AdapterView.OnItemSelectedListener {

	private Spinner resTolSpinner = null, capTolSpinner = null;
	private SchematicView schematicView = null;
	/**
	 * Value being edited in the open property dialog; onElementTapped sets it, and onClick clears
	 * it after any button press.
	 */
	private ComponentValue pendingEdit = null;
	private double outputVoltage = 0;      // Vo
	private double diodeDrop = 0;          // D1, secondary-side rectifier forward voltage
	private double turnsRatio = 0;         // Np / Ns
	private double clampRatio = 0;         // Kclamp, snubber over-voltage ratio
	private double leakageInductance = 0;  // Lleak
	private double peakCurrent = 0;        // Ipeak
	private double switchFrequency = 0;    // Fsw
	private double snubberRipple = 0;      // VR, snubber capacitor ripple ratio
	/**
	 * recalculate stores the clamp voltage Kclamp * Np/Ns * (Vo + D1) here; the table shows it as
	 * D2 and as the middle of the Q1 range.
	 */
	private double inputPower = 0;
	/**
	 * Holds the computed snubber resistance, shown as the R row and used for its dissipation.
	 */
	private double primaryInductance = 0;
	/**
	 * Holds the computed snubber capacitance, shown as the C row.
	 */
	private double outputCapacitance = 0;

	/**
	 * Perform design calculations.
	 */
	private void recalculate() {
		// With the defaults, 1.5 * 6 * 12.5 gives a clamp voltage of 112.5 V against a reflected
		// 75 V. The resistance is 2 * 112.5 * 37.5 / (1e-6 * 200e3 * 1²) = 42187.5 ohm, and the
		// capacitance reduces to 1 / (VR * Fsw * R), about 1.19 nF. applyValue keeps every divisor
		// positive and clampRatio above 1, so the resistance stays positive.
		double vin = inputPower = clampRatio * turnsRatio * (outputVoltage + diodeDrop);
		primaryInductance = (2 * vin * (vin - turnsRatio * (outputVoltage + diodeDrop))) /
				(leakageInductance * switchFrequency * peakCurrent * peakCurrent);
		outputCapacitance = vin / (snubberRipple * vin * switchFrequency * primaryInductance);
	}

	/**
	 * @return Capacitor ripple current.
	 */
	private double computeRippleCurrent() {
		// Reduces to Ipeak * sqrt(2 * Vc / (R * Ipeak) / 3); with the defaults that is sqrt(2 *
		// 112.5 / 42187.5 / 3), about 42 mA.
		return peakCurrent * Math.sqrt(outputCapacitance * 2 * snubberRipple * inputPower / peakCurrent *
				switchFrequency / 3);
	}

	/**
	 * @return Selected capacitor tolerance.
	 */
	private Solver selectedCapTol() {
		return (Solver)capTolSpinner.getSelectedItem();
	}

	/**
	 * Build a table of component values for display as part of the schematic diagram.
	 * @return Table of component values.
	 */
	private ArrayList<ComponentValue> buildResultRows() {
		// R and C rows carry the exact value next to one rounded to the selected series, while
		// input rows repeat their own value in both slots.
		ArrayList<ComponentValue> table = new ArrayList<>();
		ComponentValue c = new ComponentValue(null, "Lleak", 7,
				leakageInductance, leakageInductance);
		table.add(c);
		c = new ComponentValue(null, "R", 1, primaryInductance,
				Solver.roundToSeries(primaryInductance, selectedResTol().getValues()));
		table.add(c.addRow(TheApp.getStringById(R.string.ICPwrDissipation),
				UnitFormatter.formatWatts(inputPower * inputPower / primaryInductance)));
		c = new ComponentValue(null, "C", 4, outputCapacitance,
				Solver.roundToSeries(outputCapacitance, selectedCapTol().getValues()));
		table.add(c.addRow(TheApp.getStringById(R.string.ICRippleCurrent),
				UnitFormatter.formatAmps(computeRippleCurrent())));
		c = new ComponentValue(null, "Vo", -11, outputVoltage, outputVoltage);
		table.add(c);
		c = new ComponentValue(null, "D1", -11, diodeDrop, diodeDrop);
		table.add(c);
		c = new ComponentValue(null, "D2", -11, inputPower, inputPower);
		table.add(c);
		// Q1 shows the voltage range Vc * (1 - VR) to Vc * (1 + VR), joined by an ellipsis; the
		// defaults give 101.25 V to 123.75 V.
		String s = UnitFormatter.formatVolts(inputPower * (1 - snubberRipple)) +
				"\u2026" + UnitFormatter.formatVolts(inputPower * (1 + snubberRipple));
		c = new ComponentValue(null, "Q1", -49, s);
		table.add(c);
		s = UnitFormatter.formatNumber(turnsRatio);
		c = new ComponentValue(null, "Np / Ns", -49, s);
		table.add(c);
		s = TheApp.formatString(R.string.CSnubRipple1, UnitFormatter.formatPercent(snubberRipple * 100));
		c = new ComponentValue(null, "VR", -49, s);
		table.add(c);
		s = TheApp.formatString(R.string.CSnubKclamp1, UnitFormatter.formatNumber(clampRatio));
		c = new ComponentValue(null, "Kclamp", -49, s);
		table.add(c);
		c = new ComponentValue(null, "Fsw", -18, switchFrequency, switchFrequency);
		table.add(c);
		c = new ComponentValue(null, "Ipeak", -12, peakCurrent, peakCurrent);
		table.add(c);
		return table;
	}

	/**
	 * @return Selected resistor tolerance.
	 */
	private Solver selectedResTol() {
		return (Solver)resTolSpinner.getSelectedItem();
	}

	/**
	 * Set input values to a discrete component.
	 * @param name Component name.
	 * @param value New primary value.
	 * @throws AnalysisException if the value is out of range.
	 */
	private void applyValue(String name, double value) throws AnalysisException {
		// Every check throws before any field is assigned, so a rejected value leaves all inputs
		// untouched. Names not listed in the switch change nothing.
		if (value <= 0) {
			throw new AnalysisException(TheApp.formatString(R.string.SchExInvalidVal1, name));
		}
		switch (name) {
			case "Lleak":
				leakageInductance = value;
				break;
			case "Fsw":
				switchFrequency = value;
				break;
			case "VR":
				if (value > 50) {
					throw new AnalysisException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, "50"));
				}
				// VR is entered in percent and stored as a fraction, so 10 becomes 0.1; the limit
				// of 50 keeps it at 0.5 or below.
				snubberRipple = value * .01;
				break;
			case "Kclamp":
				if (value < 1) {
					throw new AnalysisException(TheApp.formatString(R.string.SchExMustNotLessThan1, "1"));
				}
				if (value > 100) {
					throw new AnalysisException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, "100"));
				}
				// Kclamp is entered as a percentage above 1 and stored as a ratio, so 50 becomes
				// 1.5; accepted entries give ratios from 1.01 to 2.
				clampRatio = 1 + value * .01;
				break;
			case "Vo":
				outputVoltage = value;
				break;
			case "D1":
				diodeDrop = value;
				break;
			case "Np / Ns":
				turnsRatio = value;
				break;
			case "Ipeak":
				peakCurrent = value;
				break;
		}
	}

	/**
	 * Update component values on the schematic view.
	 */
	private void refreshSchematic() {
		schematicView.setValues(buildResultRows(), 0);
		schematicView.invalidate();
	}

	@Override
	public final void onSelectionChanged(int newZoom) {
		// not used
	}

	@Override
	public final void onElementTapped(int id, SchematicElement el) {
		if (el instanceof Labeled) {
			String name = ((Labeled)el).getLabel();
			switch (name) {
				case "Vo":
					pendingEdit = new ComponentValue(null, name, -11, outputVoltage, outputVoltage);
					break;
				case "D1":
					pendingEdit = new ComponentValue(null, name, -11, diodeDrop, diodeDrop);
					break;
				case "Np / Ns":
					pendingEdit = new ComponentValue(null, name, -40, turnsRatio, turnsRatio);
					break;
				case "Kclamp":
					// Converts the stored ratio back into the percentage that applyValue expects,
					// so 1.5 shows as 50.
					pendingEdit = new ComponentValue(null, name, -23, (clampRatio - 1) * 100,
							(clampRatio - 1) * 100);
					break;
				case "Fsw":
					pendingEdit = new ComponentValue(null, name, -18, switchFrequency, switchFrequency);
					break;
				case "Ipeak":
					pendingEdit = new ComponentValue(null, name, -12, peakCurrent, peakCurrent);
					break;
				case "Lleak":
					pendingEdit = new ComponentValue(null, name, 7,
							leakageInductance, leakageInductance);
					break;
				case "VR":
					pendingEdit = new ComponentValue(null, name, -23, snubberRipple * 100, snubberRipple * 100);
					break;
			}
			if (pendingEdit != null) {
				PropertyDialog.show(getActivity(), this, false, pendingEdit,
						selectedResTol(), selectedCapTol(), null);
			}
		}
	}

	@Override
	final void resetState() {
		// Kclamp and VR are stored here directly in ratio form without going through applyValue:
		// 1.5 equals an entered 50, and 0.1 an entered 10.
		outputVoltage = 12;
		diodeDrop = .5;
		turnsRatio = 6;
		clampRatio = 1.5;
		leakageInductance = 1e-6;
		peakCurrent = 1;
		switchFrequency = 200e3;
		snubberRipple = 0.1;
		resTolSpinner.setSelected(false);
		resTolSpinner.setSelection(Solver.E24.ordinal(), false);
		capTolSpinner.setSelected(false);
		capTolSpinner.setSelection(Solver.E24.ordinal(), false);
		// Runs before refreshing, because the table reads the derived fields.
		recalculate();
		refreshSchematic();
	}

	@Override
	public final void onClick(View view) {
		// Only the dialog's OK button, identified by the BtnPropOkId resource id, applies the
		// edit. An AnalysisException keeps the old inputs and shows its message instead of
		// recomputing.
		if (view.getId() == R.string.BtnPropOkId) {
			if (pendingEdit != null) {
				try {
					applyValue(pendingEdit.name, pendingEdit.primaryValue);
					recalculate();
					refreshSchematic();
				} catch (AnalysisException ex) {
					UiHelper.showErrorText(getActivity(), ex.getMessage());
				}
			}
		}
		pendingEdit = null;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Activity a = getActivity();

		// build schematic and assemble the UI
		final float r = 25;
		ArrayList<SchematicElement> schematic = new ArrayList<>();
		schematic.add(new Component(275, 125, SchematicElement.TRANSISTOR, "Q1", -35, 10, -225, r)); // Q1
		schematic.add(new Component(425, 300, SchematicElement.DIODE, "D1", -30, 10, -30, -40)); // D1
		schematic.add(new Component(250, 200, SchematicElement.DIODE, "D2", -35, 10, -200, -r)); // D2
		schematic.add(new Component(150, 275, SchematicElement.RESISTOR_VERTICAL, "R", 20, 0, 20, -20,
				new Component.ComponentLabel[] {
						new Component.ComponentLabel(TheApp.getStringById(R.string.ICPwrDissipation), 20, -40) })); // R
		schematic.add(new Component(50, 275, SchematicElement.CAPACITOR_VERTICAL, "C", 10, 0, 10, -45,
				new Component.ComponentLabel[] {
						new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10, -70) })); // C
		schematic.add(new Component(475, 250, SchematicElement.CAPACITOR_VERTICAL, "Co", -50, -20, -50, -20)); // Co
		schematic.add(new Component(175, 300, SchematicElement.INDUCTOR, "Lleak", 0, r, 60, r)); // Lleak
		schematic.add(new Component(325, 300, SchematicElement.TRANSFORMER, "Np / Ns", -10, 10, 25, -125, 2)); // turns ratio
		schematic.add(new Component(50, 50, SchematicElement.PULSE_SOURCE, "Fsw", 10, r, 10, -40)); // Fsw
		schematic.add(new Component(525, 250, SchematicElement.VOLTAGE, "Vo", -30, r, -50, 60)); // Vo
		schematic.add(new Component(300, 50, SchematicElement.CURRENT_SOURCE, "Ipeak", 10, r, 10, -40)); // peak current
		schematic.add(new Polyline(new float[] { 0, 150 }, new float[] { 300, 300 }));
		schematic.add(new Polyline(new float[] { 0, 300 }, new float[] { 0, 0 }));
		schematic.add(new Polyline(new float[] { 50, 50, 225 }, new float[] { 225, 200, 200 }));
		schematic.add(new Polyline(new float[] { 50, 250, 250 }, new float[] { 100, 100, 125 }));
		schematic.add(new ArrowLine(SchematicElement.ARROW, new float[] { 25, 25 }, new float[] { 200, 300 })
				.setArrows(1, 1));
		schematic.add(new Polyline(new float[] { 475, 475, 525 }, new float[] { 275, 300, 300 }));
		schematic.add(new Polyline(new float[] { 400, 525 }, new float[] { 200, 200 }));
		schematic.add(new Junction(50, 0));
		schematic.add(new Junction(50, 300));
		schematic.add(new Junction(150, 200));
		schematic.add(new Junction(150, 300));
		schematic.add(new Junction(300, 200));
		schematic.add(new Junction(475, 200));
		schematic.add(new Junction(475, 300));
		schematic.add(new Polyline(SchematicElement.FRAME, .1f, new float[] { 40, 40, 200, 200, 40 },
				new float[] { 105, 145, 145, 105, 105 }));
		schematic.add(new TextLabel("VR", 50, 115));
		schematic.add(new Polyline(SchematicElement.FRAME, .1f, new float[] { 350, 350, 525, 525, 350 },
				new float[] { 115, 155, 155, 115, 115 }));
		schematic.add(new TextLabel("Kclamp", 375, 125));

		resTolSpinner = new Spinner(a);
		resTolSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(a, Solver.values()));
		capTolSpinner = new Spinner(a);
		capTolSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(a, Solver.values()));
		// The view reports taps and selection changes to this fragment through SchematicListener.
		schematicView = new SchematicView(a, this, true);
		schematicView.setSchematic(schematic);
		LinearLayout n = new LinearLayout(a);
		n.setOrientation(LinearLayout.VERTICAL);

		// top row
		LinearLayout fullLayout = new LinearLayout(a);
		TextView tmp = new TextView(a);
		tmp.setText(R.string.SchLblResTol);
		tmp.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		tmp.setTypeface(null, Typeface.BOLD);
		fullLayout.addView(tmp, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		fullLayout.addView(resTolSpinner, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		tmp = new TextView(a);
		tmp.setText(R.string.SchLblCapTol);
		tmp.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		tmp.setTypeface(null, Typeface.BOLD);
		fullLayout.addView(tmp, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		fullLayout.addView(capTolSpinner, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		n.addView(fullLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		n.addView(schematicView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		// Runs only after the spinners and the view exist, because it sets spinner selections and
		// refreshSchematic reads them. The spinner listeners are attached afterwards.
		resetState();

		resTolSpinner.setOnItemSelectedListener(this);
		capTolSpinner.setOnItemSelectedListener(this);

		// ADJUST_NOTHING leaves the layout as it is when the soft keyboard opens.
		a.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		return n;
	}

	@Override
	public final void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
		// Tolerance affects only the rounding in buildResultRows, so the table is rebuilt without
		// rerunning recalculate.
		refreshSchematic();
	}

	@Override
	public final void onNothingSelected(AdapterView<?> adapterView) {
		// not used
	}
}
