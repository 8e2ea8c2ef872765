/*
 * Shows a spinner of three duty-cycle entries, prev/next buttons that step through them, and a
 * chart below them. Picking an entry computes that entry's curve and hands it to the chart. The
 * first entry shown comes from the "sub" argument, and the hosting activity reads the current
 * entry back through getSelectedKey and getSelectedLabel. The spinner and chart fields are set
 * only in onCreateView, so the other methods depend on it having run.
 */
package com.garsavio.notes;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.UnitFormatter;
import ui2.ChartView;
import ui2.ChartView.Sample;
import ui2.UiHelper;

import java.util.ArrayList;

public final class DutyFragment extends DutyFragmentBase implements AdapterView.OnItemSelectedListener, OnClickListener
{
	/**
	 * Kept in the same order as dutyLabels, so one spinner position indexes both arrays.
	 */
	private static final String[] dutyKeys = new String[]{"buck","boost","caldatia"};

	private Spinner   dutySpinner = null;
	private ChartView graph;

	private static ArrayList<Sample> boostPoints()
	{
	    ArrayList<Sample> res = new ArrayList<Sample>();
	    // Gives t = 5, 7, …, 99, which is 48 samples; y = 100/t falls from 20 at t=5 to about 1.01
	    // at t=99.
	    for(double t = 5; t <= 100; t += 2)
	    {
	      res.add(new Sample(t, new double[]{100/t}));
	    }
	    return res;
	}

	private static ArrayList<Sample> buckPoints()
	{
		ArrayList<Sample> res = new ArrayList<Sample>();
		// Gives t = 0, 2, …, 94, which is 48 samples; y = 100/(100-t) is 1 at t=0, 2 at t=50 and
		// about 16.67 at t=94.
		for(double t = 0; t <= 95; t += 2)
		{
			res.add(new Sample(t, new double[]{100/(100-t)}));
		}
		return res;
	}

	private static ArrayList<Sample> sepicPoints()
	{
		ArrayList<Sample> res = new ArrayList<Sample>();
		// Because 96 is past the bound, t runs 0 to 94; y = t/(100-t) is 0 at t=0, 1 at t=50 and
		// about 15.67 at t=94.
		for(double t = 0; t <= 95.23809523809524; t += 2)
		{
			res.add(new Sample(t, new double[]{t/(100-t)}));
		}
		return res;
	}

	static String[] dutyLabels()
	{
		return new String[]{
		  TheApp.getStringById(R.string.NoteDutyBuck),
		  TheApp.getStringById(R.string.NoteDutyBoost),
		  TheApp.getStringById(R.string.NoteDutyCaldatia)
		};
	}

	@Override
	final String getSelectedKey()
	{
	  // Throws if called before onCreateView, since dutySpinner is still null then.
	  return dutyKeys[dutySpinner.getSelectedItemPosition()];
	}

	@Override
	final String getSelectedLabel()
	{
	  return (String)dutySpinner.getSelectedItem();
	}

	@Override
	public void onClick(View v)
	{
		int dutyIndex;
		// Any view other than the two arrow buttons returns without touching the selection.
		switch(v.getId())
		{
			case R.drawable.ico_wizard_prev:
			{
				// Wraps around: with three entries, prev from 0 gives 2 and next from 2 gives 0.
				dutyIndex = dutySpinner.getSelectedItemPosition()-1;
				if(dutyIndex < 0)
					dutyIndex = dutySpinner.getCount()-1;
				break;
			}
			case R.drawable.ico_wizard_next:
			{
				dutyIndex = dutySpinner.getSelectedItemPosition()+1;
				if(dutyIndex >= dutySpinner.getCount())
					dutyIndex = 0;
				break;
			}
			default:
				return;
		}
		// Changing the selection fires onItemSelected, which replots the chart.
		dutySpinner.setSelection(dutyIndex,false);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final Activity activity = getActivity();
		final Spinner selector = new Spinner(activity);
		dutySpinner = selector;
		final DutyAdapter adapter = new DutyAdapter(activity,dutyLabels());
		dutySpinner.setAdapter(adapter);

		graph = new ChartView(activity);

		// create layout
		LinearLayout ll = new LinearLayout(activity);
		ll.setOrientation(LinearLayout.VERTICAL);
		LinearLayout row = new LinearLayout(activity);
		// The weight of 1 with zero width lets the spinner take the row's width left over after
		// the two buttons.
		row.addView(selector,new LayoutParams(0,LayoutParams.MATCH_PARENT,1));
		row.addView(UiHelper.createToolbarButton(activity,R.drawable.ico_wizard_prev,this));
		row.addView(UiHelper.createToolbarButton(activity,R.drawable.ico_wizard_next,this));
		ll.addView(row,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		// Height 0 with weight 1 gives the chart all the vertical space below the row.
		ll.addView(graph,new LayoutParams(LayoutParams.MATCH_PARENT,0,1));

		// finalize
		selector.setOnItemSelectedListener(this);
		final Bundle args = getArguments();
		// Looks up the "sub" string among the adapter's labels; if it is missing, the adapter
		// falls back to position 0.
		final int position = adapter.positionOf(args.getString("sub"));
		selector.setSelection(position);

		return ll;
	}

	private void plot(ArrayList<Sample> points)
	{
		graph.setData(points,1,0,null,0,UnitFormatter::formatPercent,UnitFormatter::formatNumber);
	}

	@Override
	public final void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
	  ArrayList<Sample> data = null;
		// Maps spinner positions 0–2 to the three point generators; any other position leaves the
		// chart unchanged.
		switch(position)
		{
		  case 0:
		  {
		    data = boostPoints();
			  break;
		  }
		  case 1:
		  {
		    data = buckPoints();
		    break;
		  }
			case 2:
			{
				data = sepicPoints();
				break;
			}
			default:
				return;
		}
		plot(data);
	}

	@Override
	public final void onNothingSelected(AdapterView<?> parent)
	{
	}

}
