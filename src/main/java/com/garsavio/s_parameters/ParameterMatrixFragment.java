/*
 * Charts one loaded S-parameter network against frequency, with a spinner that picks the quantity
 * and a grid of check boxes that picks which matrix elements to plot. onCreateView reads the
 * ParameterSet from the "parameters" argument and builds every view, including a size-by-size
 * check box grid whose [i][j] cell matches point.matrix[i][j]. Each spinner selection and each
 * check box toggle ends in updateGraph, which turns every NetworkPoint into one ChartView sample.
 * The apply button only narrows the visible frequency range from the two edit boxes and leaves the
 * samples as they are.
 */
package com.garsavio.s_parameters;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.garsavio.circuitcalculator.demo.R;

import calc2.AxisFormatter;
import calc2.UnitFormatter;
import numeric.Complex;
import ui2.ChartView;
import ui2.UiHelper;

import java.util.ArrayList;

/**
 * <p>Shows matrix view.
 *
 * <p>Arguments:
 * <ul>
 * <li>name -- File name.
 * <li>parameters -- {@link ParameterSet}.
 * </ul>
 */
public final class ParameterMatrixFragment extends Fragment
	implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener
{
	private ParameterSet parameters;
	private ChartView graphView;
	/**
	 * Indexed [row][column] like NetworkPoint.matrix; updateGraph reads it, so it must be built
	 * before any selection callback reaches that method.
	 */
	private CheckBox[][] checkBoxes;
	private Spinner typeSpinner;
	private EditText fromEdit, toEdit;

	/**
	 * Creates new instance of the fragment.
	 * @return Fragment.
	 */
	public static ParameterMatrixFragment newInstance()
	{
		ParameterMatrixFragment fragment = new ParameterMatrixFragment();
		fragment.setArguments(new Bundle());
		return fragment;
	}

	/**
	 * Updates graph view for specified type.
	 * @param type Type code.
	 */
	private void updateGraph(int type)
	{
		// Annotations are cleared first so that legends and lines from the previous type do not
		// pile up.
		graphView.clearAnnotations();
		ArrayList samples = new ArrayList(parameters.entries.size());
		final int count;
		// Frequencies are plotted in hertz for every type; only the y formatter depends on the
		// type.
		AxisFormatter yAxisFormatter, xAxisFormatter = UnitFormatter::formatHertz;
		switch (type) {
		// Type codes follow the spinner order, so 5 and 6 are offered only when the matrix is 2x2.
		case 6: {
			// max stable gain
			count = 1;
			for (NetworkPoint point: (ArrayList<NetworkPoint>)parameters.entries) {
				double[] row = new double[1];
				row[0] = point.maxStableGain();
				samples.add(new ChartView.Sample(point.frequency, row));
			}
			yAxisFormatter = UnitFormatter::formatNumber;
			break;
		}

		case 5: {
			// stability
			count = 2;
			for (NetworkPoint point: (ArrayList<NetworkPoint>)parameters.entries) {
				double[] row = new double[2];
				row[0] = point.mu1();
				row[1] = point.mu2();
				samples.add(new ChartView.Sample(point.frequency, row));
			}
			graphView.addLegend(new String[]{
				getString(R.string.SPTxtStabilityU),
				getString(R.string.SPTxtStabilityUp)
			}, 1);
			graphView.addHorizontalLine(-1, 1);
			yAxisFormatter = UnitFormatter::formatNumber;
			break;
		}

		default: {
			// other types
			{
				// count selected parameters
				int paramCount = 0;
				// A zero count returns before setData, so there is no zero-width row and no empty
				// legend.
				for (int i = 0; i < parameters.size; i++) {
					for (int j = 0; j < parameters.size; j++) {
						if (checkBoxes[i][j].isChecked())
							paramCount++;
					}
				}
				count = paramCount;
				if (count <= 0)
					return;
			}
			String[] legend = new String[count];
			int k = 0;
			// Legend labels and row values are filled in the same row-major order, so legend[k]
			// names column k of every sample row. With s21 and s12 checked, both come out in the
			// order s12 then s21.
			for (int i = 0; i < parameters.size; i++)
				for (int j = 0; j < parameters.size; j++)
					if (checkBoxes[i][j].isChecked())
						legend[k++] = getString(R.string.SPTxt2, checkBoxes[i][j].getText().toString(),
							UnitFormatter.formatResistance(parameters.frequency));
			for (NetworkPoint point: (ArrayList<NetworkPoint>)parameters.entries) {
				int n = 0;
				double[] row = new double[count];
				for (int i = 0; i < parameters.size; i++) {
					for (int j = 0; j < parameters.size; j++) {
						if (checkBoxes[i][j].isChecked()) {
							final Complex y = point.matrix[i][j];
							double v;
							switch (type) {
							// Type 0 is decibels from the magnitude. A magnitude of 0.5 gives
							// about -6.02 dB, assuming ratioToDb20 is 20*log10.
							case 0: v = UnitFormatter.ratioToDb20(y.magnitude()); break;
							case 1: v = y.magnitude(); break;
							case 2: v = y.phaseDegrees(); break;
							case 3: v = y.getReal(); break;
							case 4: v = y.getImaginary(); break;
							// Unreachable from this switch, because types 5 and 6 are handled by
							// the outer cases.
							default: v = 0;
							}
							row[n] = v;
							n++;
						}
					}
				}
				samples.add(new ChartView.Sample(point.frequency, row));
			}
			graphView.addLegend(legend, 1);
			yAxisFormatter = UnitFormatter::formatNumber;
			if (type == 0)
				yAxisFormatter = UnitFormatter::formatDb;
			else if (type == 2)
				yAxisFormatter = UnitFormatter::formatDegrees;
		}

		}
		graphView.setData(samples, count, 1,
			null, 0, xAxisFormatter, yAxisFormatter);
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// A toggle keeps the current quantity and only rebuilds the series list.
		int sel = typeSpinner.getSelectedItemPosition();
		updateGraph(sel);
	}

	public void onClick(View v)
	{
		switch (v.getId()) {
		case R.drawable.ico_apply: {
			try {
				// The edit boxes hold values in millions of hertz; the lower bound is held at 1e-6
				// or more so that the start stays positive.
				double f1 = Math.max(1e-6, UnitFormatter.parseValue(fromEdit.getText().toString()));
				double f2 = UnitFormatter.parseValue(toEdit.getText().toString());
				// An empty range is ignored, and so is unparseable text through the catch below.
				if (f1 == f2)
					break;
				// Reversed input is accepted. "100" and "10" are swapped and become 10e6 to 100e6
				// Hz.
				if (f1 > f2) {
					double f = f1;
					f1 = f2;
					f2 = f;
				}
				graphView.updateRange(f1 * 1e6, f2 * 1e6);
				graphView.invalidate();
				UiHelper.hideKeyboard(getActivity());
			}
			catch(NumberFormatException e) {
				// ignore
			}
			break;
		}
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// get data
		parameters = (ParameterSet)getArguments().getSerializable("parameters");

		Activity activity = getActivity();
		LinearLayout.LayoutParams param, param2;

		param = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		param2 = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		LinearLayout panel = new LinearLayout(activity);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setGravity(Gravity.CENTER_HORIZONTAL);

		// file name
		TextView fileNameText = UiHelper.createBorderedText(activity, getArguments().getString("name"));
		panel.addView(fileNameText, param2);

		// type spinner
		{
			Spinner spinner = new Spinner(activity);
			String[] strings;
			// Stability and maximum stable gain are offered only for two-port data, because
			// NetworkPoint computes them for that case alone.
			if (parameters.size == 2) {
				strings = new String[] {
					getString(R.string.SPLblMagDb),
					getString(R.string.SPLblMag),
					getString(R.string.SPLblPhase),
					getString(R.string.SPLblRe),
					getString(R.string.SPLblIm),
					getString(R.string.SPLblStability),
					getString(R.string.SPLblMaxStableGain),
				};
			}
			else {
				strings = new String[] {
					getString(R.string.SPLblMagDb),
					getString(R.string.SPLblMag),
					getString(R.string.SPLblPhase),
					getString(R.string.SPLblRe),
					getString(R.string.SPLblIm),
				};
			}
			SpinnerAdapter adapter = UiHelper.createSpinnerAdapterArray(
				activity, strings);
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(this);
			typeSpinner = spinner;
		}

		// graph
		graphView = new ChartView(activity);

		// add checkboxes
		checkBoxes = new CheckBox[parameters.size][parameters.size];
		for (int i = 1; i <= parameters.size; i++) {
			LinearLayout lay = new LinearLayout(activity);
			for (int j = 1; j <= parameters.size; j++) {
				CheckBox cb = new CheckBox(activity);
				checkBoxes[i - 1][j - 1] = cb;
				// Labels come from 1-based port numbers; the array index is one less, so i=2, j=1
				// gives "s21" at checkBoxes[1][0].
				cb.setText(String.format("s%1$s%2$s", i, j));
				// Elements below the diagonal start checked, which is only s21 for a 2x2 matrix.
				// setChecked comes before the listener is attached, so these defaults do not
				// redraw the chart.
				cb.setChecked(i > j);
				cb.setOnCheckedChangeListener(this);
				lay.addView(cb);
			}
			panel.addView(lay, param);
		}
		// A 1x1 matrix has nothing below the diagonal, so s11 is checked here; the listener is
		// already attached at this point.
		if (1 == parameters.size)
			checkBoxes[0][0].setChecked(true);

		// from/to frequency
		fromEdit = UiHelper.createInputEdit(activity, 1);
		fromEdit.setHint("> 0");
		toEdit = UiHelper.createInputEdit(activity, 2);
		toEdit.setHint("> 0");
		// The range boxes start at the first and last entries' frequencies converted to millions
		// of hertz; with no entries they stay empty and show only the hint.
		if (parameters.entries.size() > 0) {
			fromEdit.setText(UnitFormatter.formatNumber(
				((NetworkPoint)parameters.entries.get(0)).frequency * 1e-6));
			toEdit.setText(UnitFormatter.formatNumber(
				((NetworkPoint) parameters.entries.get(parameters.entries.size() - 1)).frequency * 1e-6));
		}
		LinearLayout.LayoutParams editParam = new LinearLayout.LayoutParams(
			0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		LinearLayout lay = new LinearLayout(activity);
		lay.addView(UiHelper.createRightTextRes(
			activity, R.string.SPLblFromM), param);
		lay.addView(fromEdit, editParam);
		lay.addView(UiHelper.createRightTextRes(
			activity, R.string.SPLblToM), param);
		lay.addView(toEdit, editParam);
		View ok = UiHelper.createToolbarButton(activity, R.drawable.ico_apply, this);
		lay.addView(ok, param);
		panel.addView(typeSpinner, param);
		panel.addView(lay, param2);

		panel.addView(graphView, new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		return panel;
	}

	@Override
	public void onDestroy()
	{
		graphView = null;
		checkBoxes = null;
		typeSpinner = null;
		super.onDestroy();
	}

	public void onItemSelected(AdapterView parent, View view, int position, long id)
	{
		updateGraph(position);
	}

	public void onNothingSelected(AdapterView parent)
	{
	}
}
