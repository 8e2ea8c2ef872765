/*
 * Displays one loaded frequency response as a chart with a selectable view mode and an editable
 * frequency range. onCreateView takes the SpectrumData from the "data" argument and builds, top to
 * bottom, a title, the mode spinner, a row with the range fields and the apply button, and the
 * chart. The chart's series is built only in updateSeries, which runs from the spinner's selection
 * callback. The apply button changes only the visible frequency range and leaves the series as it
 * is.
 */
package com.garsavio.mlssa;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.garsavio.circuitcalculator.demo.R;

import calc2.AxisFormatter;
import calc2.UnitFormatter;
import ui2.ChartView;
import ui2.UiHelper;

import java.util.ArrayList;

/** Shows the frequency response graph of one file. */
public final class GraphFragment extends Fragment implements AdapterView.OnItemSelectedListener, View.OnClickListener {

	//////////////////////////////////////////////////////////////////////////////////////////
	// Data

	/** The loaded spectrum data. */
	private SpectrumData data;

	/** The graph view. */
	private ChartView graphView;

	/** The mode spinner. */
	private Spinner modeSpinner;

	/** The frequency range text fields. */
	private EditText startField, endField;


	//////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////
	// Graph creation

	/** Updates ChartView from mode. */
	private void updateSeries(int mode) {

		// Reset.
		graphView.clearAnnotations();
		// Each point becomes one sample: its frequency on the x axis and a single y value, so the
		// series matches the number of points.
		ArrayList<ChartView.Sample> series = new ArrayList<>(data.points.size());

		// Add data.
		AxisFormatter xFormatter, yFormatter;
		// The mode is the spinner position, so the cases must follow the label order given to the
		// adapter in onCreateView. Any other value returns after clearing annotations and leaves
		// the old series in place.
		switch (mode) {
			case 0: // Magnitude in dB
				for (SpectrumPoint p : data.points) {
					series.add(new ChartView.Sample(p.frequency, new double[]{p.magnitudeDb}));
				}
				xFormatter = UnitFormatter::formatHertz;
				yFormatter = UnitFormatter::formatDb;
				break;

			case 1: // Magnitude ratio
				for (SpectrumPoint p : data.points) {
					series.add(new ChartView.Sample(p.frequency, new double[]{UnitFormatter.dbToRatio(p.magnitudeDb)}));
				}
				xFormatter = UnitFormatter::formatHertz;
				yFormatter = UnitFormatter::formatNumber;
				break;
			case 2: // Phase
                for (SpectrumPoint p : data.points) {
                    series.add(new ChartView.Sample(p.frequency, new double[]{p.phase}));
                }
                xFormatter = UnitFormatter::formatHertz;
                yFormatter = UnitFormatter::formatDegrees;
				break;

			default: // not implemented.
				return;
		}

		// Graph.
		graphView.setData(series, 1, 1, null, 0, xFormatter, yFormatter);
	}


	//////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////
	// Interface

	/** Called when the apply button is clicked. */
	@Override public void onClick(View view) {


		// The button is matched by the id it was created with, which is the drawable resource id
		// passed to createToolbarButton.
		switch (view.getId()) {

			// Apply.
			case R.drawable.ico_apply:
				// Both bounds are raised to at least 1e-6, so "0" or "-5" becomes 1e-6 and the
				// range stays positive. Text that fails to parse throws NumberFormatException,
				// which is caught below and leaves the graph unchanged.
				try {

					// Read range.
                    double start = Math.max(1e-6, UnitFormatter.parseValue(startField.getText().toString()));
					double end = Math.max(1e-6, UnitFormatter.parseValue(endField.getText().toString()));
					// Equal bounds would give an empty range, so nothing is applied and the
					// keyboard stays open.
					if (start == end) {
						break;
					}

					// Swap.
					if (start > end) {
						// The bounds are swapped so that the start is always below the end; for
						// example, 500 and 20 become 20 to 500.
						double swap = end;
						end = start;
						start = swap;
					}

					// Apply.
					graphView.updateRange(start, end);
					// Forces a redraw so the new range shows at once.
					graphView.invalidate();

					// Hide keyboard.
					UiHelper.hideKeyboard(getActivity());

				} catch (NumberFormatException ignore) {}
				break;
		}
	}

	/** Creates the graph view with mode and range controls. */
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Get loaded data.
		data = (SpectrumData) getArguments().getSerializable("data");

		// Setup layout.
		Activity a = getActivity();
		// prm keeps its natural size, while prmFill stretches to the full width.
		LinearLayout.LayoutParams prm = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams prmFill = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout root = new LinearLayout(a);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER_HORIZONTAL);

		// Add title.
		root.addView(UiHelper.createBorderedText(a, data.title.isEmpty() ? getArguments().getString("name") : data.title), prmFill);

        // Graph mode.
		modeSpinner = new Spinner(a);
		// These label positions become the mode numbers: 0 is dB, 1 is ratio, 2 is phase.
		modeSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(a, new String[]{getString(R.string.SpeakerLblMagDb), getString(R.string.SpeakerLblMag), getString(R.string.SpeakerLblPhase)}));
		modeSpinner.setOnItemSelectedListener(this);

		// 2D view.
		graphView = new ChartView(a);

		// Frequency range.
		startField = UiHelper.createInputEdit(a, 1);
		startField.setHint("> 0");
		endField = UiHelper.createInputEdit(a, 2);
		endField.setHint("> 0");
        // With no points, the fields stay blank and show only their hints. Otherwise they are
        // filled with the first and last point frequencies, in file order.
        if (data.points.size() > 0) {
            startField.setText(UnitFormatter.formatNumber(data.points.get(0).frequency));
            endField.setText(UnitFormatter.formatNumber(data.points.get(data.points.size() - 1).frequency));
        }
		// Width 0 with weight 1 makes the two fields share the row's leftover width equally.
		LinearLayout.LayoutParams w = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

		// Compose.
		LinearLayout seg = new LinearLayout(a);
		seg.addView(UiHelper.createRightTextRes(a, R.string.SpeakerLblFrom), prm);
		seg.addView(startField, w);
		seg.addView(UiHelper.createRightTextRes(a, R.string.SpeakerLblTo), prm);
		seg.addView(endField, w);
		seg.addView(UiHelper.createToolbarButton(a, R.drawable.ico_apply, this), prm);

		// Final root.
		root.addView(modeSpinner, prm);
		root.addView(seg, prmFill);
		// Height 0 with weight 1 gives the chart all the vertical space left below the controls.
		root.addView(graphView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		return root;
	}

	/** Releases views. */
	@Override public void onDestroy() {
		graphView = null;
		modeSpinner = null;
		super.onDestroy();
	}

	/** Graph mode selection. */
	@Override public void onItemSelected(AdapterView<?> p, View view, int pos, long id) {
		// The position is passed directly as the mode.
		updateSeries(pos);
	}
	@Override public void onNothingSelected(AdapterView<?> p) {}

	/** Creates fragment instance. */
	public static GraphFragment newInstance() {
		// The empty Bundle lets the caller add "data" and "name" before the fragment is committed;
		// onCreateView needs "data".
		GraphFragment frag = new GraphFragment();
		frag.setArguments(new Bundle());
		return frag;
	}
}
