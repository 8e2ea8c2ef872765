/*
 * Interactive calculator for an inductor switched onto a voltage source, built on the relation
 * V·ΔT = L·ΔI. The four quantities V, dT, L and dI live in fields, and a spinner picks which one
 * is derived from the other three. Tapping a labelled part of the schematic opens a property
 * dialog, and its OK button lands in onClick. onClick validates the value, stores it, recomputes
 * the selected quantity and pushes fresh rows to the schematic. Energy and flux are not stored;
 * they are computed from L and dI each time the rows are built.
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
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.util.ArrayList;

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.UnitFormatter;
import schematic.Component;
import schematic.Labeled;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;
import ui2.PropertyDialog;
import ui2.SchematicView;
import ui2.UiHelper;

public final class InductorFragment extends BaseCircuitFragment implements SchematicView.SchematicListener, View.OnClickListener, AdapterView.OnItemSelectedListener {
	/**
	 * Row keys; the same strings label the schematic components, so a tapped element's label tells
	 * onElementTapped which field to edit.
	 */
	private static final String KEY_E="E", KEY_F="F", KEY_dI="dI", KEY_dT="dT", KEY_V="V", KEY_L="L";

	// UI
	private SchematicView schematic=null;
	// dialog
	private ComponentValue editRow=null;

	// state
	private double V = 0, dT = 0, L = 0, dI = 0;
	/**
	 * Spinner position of the derived quantity: 0 current, 1 time, 2 voltage, 3 inductance, in the
	 * same order as the spinner entries built in onCreateView.
	 */
	private int computeMode = 0;

	/**
	 * Each helper solves V·dT = L·dI for one unknown; with the start values Iind gives
	 * 10·1e-6/1e-5 = 1 A. Divisors stay positive because the start values are positive, applyEdit
	 * rejects non-positive input, and derived values are products and quotients of positive ones.
	 */
	private double Iind(){return V*dT/L;}private double tind(){return L*dI/V;}
	private double Vind(){return L*dI/dT;}private double Lind(){return V*dT/dI;}

	/**
	 * The start values are already consistent (10 V · 1 µs = 1e-5 = 1e-5 H · 1 A), so the rows can
	 * be refreshed without recomputing anything.
	 */
	@Override
	final void resetState() {
		V = 10;
		dT = 1e-6;
		L = 1e-5;
		dI = 1;
		schematic.setValues(getRows(), 0);
		schematic.invalidate();
	}


	// energy E = L * dI^2 / 2, flux F = L * dI
	private double flux(){return L * dI;}
	/**
	 * With the start values, energy is 1e-5·1·1·0.5 = 5e-6 J and flux is 1e-5·1 = 1e-5 Wb.
	 */
	private double energy(){return L * dI * dI * 0.5;}

	/**
	 * Builds six display rows in a fixed order: energy, flux, then the four inputs. The quantity
	 * chosen by computeMode gets a check-mark prefix so the user sees which value is derived. The
	 * list is rebuilt after every change rather than updated in place.
	 */
	private ArrayList<ComponentValue> getRows() {
		final ArrayList<ComponentValue> rows = new ArrayList<>();
		String txt;

		txt= UnitFormatter.formatNumber(energy());
		txt=TheApp.formatString(R.string.CalcSchIndEnergy1, txt);
		rows.add(new ComponentValue(null, KEY_E, -1-0x30, txt));

		txt= UnitFormatter.formatNumber(flux());
		txt=TheApp.formatString(R.string.CalcSchIndFlux1, txt);
		rows.add(new ComponentValue(null, KEY_F, -1-0x30, txt));

		txt= UnitFormatter.formatAmps(dI);
		if(isCurrentMode()) txt="\u2713 "+txt;
		rows.add(new ComponentValue(null, KEY_dI, -1-0x30, txt));

		txt= UnitFormatter.formatSeconds(dT);
		if(isTimeMode()) txt="\u2713 "+txt;
		rows.add(new ComponentValue(null, KEY_dT, -1-0x30, txt));

		txt= UnitFormatter.formatVolts(V);
		if(isVoltageMode()) txt="\u2713 "+txt;
		rows.add(new ComponentValue(null, KEY_V, -1-0x30, txt));

		txt= UnitFormatter.formatHenrys(L);
		if(isInductanceMode()) txt="\u2713 "+txt;
		rows.add(new ComponentValue(null, KEY_L, -1-0x30, txt));

		return rows;
	}

	//---------------------------------------------------------------------------------------------
	// Operations
	//---------------------------------------------------------------------------------------------
	private boolean isVoltageMode(){return computeMode==2;}
	private boolean isInductanceMode(){return computeMode==3;}
	private boolean isTimeMode(){return computeMode==1;}
	private boolean isCurrentMode(){return computeMode==0;}

	//---------------------------------------------------------------------------------------------
	// Events
	//---------------------------------------------------------------------------------------------
	private void applyEdit(String key, double val, int mode) throws AnalysisException {
		// Only strictly positive values pass, which keeps every division in the solvers defined;
		// on rejection no field is changed and the message names the key.
		if(val<=0) throw new AnalysisException(TheApp.formatString(R.string.SchExInvalidVal1, key));
		switch (key){
			case KEY_L: L=val;break;
			case KEY_dI: dI=val;break;
			case KEY_dT: dT=val;break;
			case KEY_V: V=val; break;
		}
		// recompute the value selected in the spinner
		switch (mode){
			// Example: in mode 0 with V edited to 20, dI becomes 20·1e-6/1e-5 = 2 A.
			case 0:
				dI = Iind();
				break;
			case 1:
				dT = tind();
				break;
			case 2:
				V = Vind();
				break;
			case 3:
				L = Lind();
				break;
		}
	}

	@Override
	public final void onSelectionChanged(int index) {
	}

	/**
	 * Fills editRow with the tapped quantity's current value and opens the dialog with this
	 * fragment as click listener, so the result comes back through onClick. Only the four input
	 * labels create an edit row; energy and flux are read-only.
	 */
	@Override
	public final void onElementTapped(int index, SchematicElement el) {
		String key;
		if (el instanceof Labeled) {
			key = ((Labeled) el).getLabel();
			switch (key) {
				case KEY_L:
					editRow = new ComponentValue(null, key, 7, L, L);
					break;
				case KEY_dI:
					editRow = new ComponentValue(null, key, -12, dI, dI);
					break;
				case KEY_dT:
					editRow = new ComponentValue(null, key, -24, dT, dT);
					break;
				case KEY_V:
					editRow = new ComponentValue(null, key, -11, V, V);
					break;
			}
			if(editRow!=null)PropertyDialog.show(getActivity(), this, false, editRow, null, null, null);
		}
	}

	@Override
	public final void onClick(View v) {
		// Only the dialog's OK button applies the edit; any other click just drops the pending
		// row.
		if(v.getId()== R.string.BtnPropOkId){
			if(editRow!=null)
				try {applyEdit(editRow.name, editRow.primaryValue, computeMode);
					schematic.setValues(getRows(), 0);schematic.invalidate();} catch (AnalysisException e) {
					UiHelper.showErrorText(getActivity(), e.getMessage());}
		}
		// Clearing editRow after every click means the next tap starts from the then-current
		// value.
		editRow=null;
	}

	@Override
	public final void onItemSelected(final AdapterView<?> parent, final View view, int position, long id) {
		// Changing the derived quantity only moves the check mark; no value is recomputed until
		// the next edit.
		computeMode=position;
		schematic.setValues(getRows(), 0);schematic.invalidate();
	}

	@Override
	public final void onNothingSelected(AdapterView<?> adapterView) {
	}

	//---------------------------------------------------------------------------------------------
	// Inflate
	//---------------------------------------------------------------------------------------------

		@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Activity context = getActivity();

		final ArrayList<SchematicElement> schem=new ArrayList<>();
		// These labels are the keys onElementTapped switches on.
		schem.add(new Component(125, 75, SchematicElement.VOLTAGE_SOURCE, KEY_V, +15, +15, +15, -25));
		schem.add(new Component(200, 150, SchematicElement.SWITCH, KEY_dT, -25, +10, 35, 10));
		schem.add(new Component(325, 125, SchematicElement.INDUCTOR_VERTICAL, KEY_L, -30, -25, -10, -50, 1));
		schem.add(new Component(225, 0, SchematicElement.CURRENT_ARROW, KEY_dI, -12, +25, 0, -40, 2));


		// The lower wires join the source to the switch and the switch to the inductor; the upper
		// ones run past the current arrow, closing the loop.
		schem.add(new Polyline(new float[]{125, 125, 175}, new float[]{100, 150, 150}));
		schem.add(new Polyline(new float[]{250, 325},new float[]{150, 150}));

		schem.add(new Polyline(new float[]{125, 125, 175}, new float[]{50,  0,   0}));
		schem.add(new Polyline(new float[]{275, 325},new float[]{0, 0}));

		final int w0 = 200, h0 = 200;
		schem.add(new TextLabel(w0+25, h0, "V × ΔT = ΔI × L", 2));


		// Labels keyed E and F, the same keys as the energy and flux rows from getRows.
		schem.add(new TextLabel(KEY_E, w0+25, -75, 2));
		schem.add(new TextLabel(KEY_F, w0+25, -100, 2));


		// The fragment is passed as listener so taps reach onElementTapped.
		schematic = new SchematicView(context, this, true);
		schematic.setSchematic(schem);

		// Must follow setSchematic, since resetState pushes rows into this schematic.
		resetState();

		final LinearLayout main = new LinearLayout(context);
		main.setOrientation(LinearLayout.VERTICAL);


		final Spinner comboBox=new Spinner(context);
		comboBox.setAdapter(UiHelper.createSpinnerAdapterArray(context, new String[]{getString(R.string.CalcLblCurrent), getString(R.string.CalcLblTime), getString(R.string.CalcLblVoltage), getString(R.string.CalcLblInd)}));
		// computeMode starts at 0, matching the spinner's first entry, current.
		comboBox.setOnItemSelectedListener(this);

		final TextView txt = new TextView(context);
		txt.setText(R.string.CalcLblCompute);
		txt.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

		LinearLayout row = new LinearLayout(context);
		row.addView(txt, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		row.addView(comboBox, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

		main.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		main.addView(schematic, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));


		// Keeps the window from resizing or panning when the soft keyboard opens.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

		return main;
	}



}
