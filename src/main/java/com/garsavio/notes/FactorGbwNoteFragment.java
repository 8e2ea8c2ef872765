/*
 * Shows a chart of two curves sampled for x from 1 to 30. For each x, the magnitude of a complex
 * quotient is turned into a percentage deviation from 1. The two curves pass 1 and 2 as the second
 * divide argument. Both selection getters return null here.
 */
package com.garsavio.notes;

import calc2.UnitFormatter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.util.ArrayList;

public final class FactorGbwNoteFragment extends DutyFragmentBase
{
	@Override String getSelectedKey()
	{
		return null;
	}

	@Override String getSelectedLabel()
	{
		return null;
	}

	@Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final ui2.ChartView plotPanel = new ui2.ChartView(getActivity());
		final ArrayList<ui2.ChartView.Sample> graphs = new ArrayList<>(200);

		// A step of .15 from 1 to 30 gives about 194 samples, which fits the list's initial
		// capacity of 200. Because the steps accumulate in floating point, the last x may land
		// just below 30.
		for (double freq = 1; freq <= 30; freq += .15)
		{
			// The magnitude is scaled by 100 and then 100 is subtracted, so a magnitude of 0.98
			// plots as -2 and a magnitude of exactly 1 plots as 0.
			double n_inv = new numeric.Complex(freq, 0).divide(freq, 1).magnitude() * 100 - 100;
			double inv = new numeric.Complex(freq, 0).divide(freq, 2).magnitude() * 100 - 100;
			graphs.add(new ui2.ChartView.Sample(freq, new double[] { n_inv, inv }));
		}

		plotPanel.addLegend(new String[] { TheApp.formatString(R.string.NoteLblNInvAmpG1, "1"), TheApp.formatString(R.string.NoteLblInvAmpG1, "1") }, 1);
		plotPanel.setData(graphs, 2, 0, null, 0, UnitFormatter::formatNumber, UnitFormatter::formatPercent);
		return plotPanel;
	}
}
