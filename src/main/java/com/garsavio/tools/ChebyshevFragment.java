/*
 * Shows a filter-response schematic with four tappable labels: pass band edge, stop band edge,
 * stop band attenuation ratio and order, tied together by a response with 3 dB at the pass band
 * edge. A tap fills pendingEdit and opens PropertyDialog. The OK click sends that value to
 * applyEdit, which stores it and recomputes one or more of the other three so they stay
 * consistent, then buildItems redraws the labels. schematicView must exist before resetState runs,
 * which onCreateView ensures.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.util.ArrayList;

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.UnitFormatter;
import schematic.ArrowLine;
import schematic.Dimension;
import schematic.Ellipse;
import schematic.Labeled;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;
import ui2.PropertyDialog;
import ui2.SchematicView;
import ui2.SchematicView.SchematicListener;
import ui2.UiHelper;

public final class ChebyshevFragment extends BaseCircuitFragment implements SchematicListener, View.OnClickListener
{
	/**
	 * Upper limit for an entered order, and the order forced whenever the frequencies would need
	 * more.
	 */
	private static final double maxOrder = 10.0;

	//	analysis results
	private double	passband;
	private double	stopband;
	private double	attenuation;
	/**
	 * Kept whole by ceil and floor in applyEdit, so the label shows an integer order.
	 */
	private double order;

	private SchematicView	schematicView = null;
	private ComponentValue	pendingEdit = null;		//	the component we're editing


	//
	//	Support Methods
	//	---------------
	//
	//	attenuation ratio at the stop band for order n, with 3 dB at the pass band edge
	private static double chebyshevRatio(double fPass, double fStop, double n)
	{
		// Gives sqrt((10^0.3 − 1)·(fStop/fPass)^(2n) + 1); for example fStop/fPass = 10 and n = 1
		// gives sqrt(0.995·100 + 1), about 10.02.
		return Math.sqrt((Math.pow(10.0,0.3) - 1.0) * Math.pow(fStop/fPass,n+n) + 1.0);
	}

	private ArrayList buildItems()
	{
		ArrayList	items = new ArrayList();
		items.add(new ComponentValue(null, "P", -49, UnitFormatter.formatHertz(passband)));
		items.add(new ComponentValue(null, "S", -49, UnitFormatter.formatHertz(stopband)));
		// Attenuation is held as a voltage ratio and shown in dB, so the default ratio of 100
		// reads as 40 dB.
		items.add(new ComponentValue(null, "A", -49, UnitFormatter.formatDb(UnitFormatter.ratioToDb20(attenuation))));
		items.add(new ComponentValue(null, "O", -49, TheApp.formatString(R.string.CalcSchOrder1, UnitFormatter.formatNumber(order))));
		return items;
	}

	//	order needed to reach attenuation ratio r at the stop band
	private static double orderFromRatio(double fPass, double fStop, double r)
	{
		// Inverts chebyshevRatio: i equals (fStop/fPass)^(2n), so n = ln(√i)/ln(fStop/fPass). If r
		// ≤ 1, i is not positive and order 1 is returned instead.
		double	i =  (r*r-1.0)/(Math.pow(10.0,0.3) - 1.0);
		return i>0.0 ? Math.log(Math.sqrt(i)) / Math.log(fStop/fPass) : 1.0;
	}

	//	keep stop band frequency constant
	private static double lowerCutoff(double fStop, double r, double n)
	{
		double	i = Math.sqrt((r*r-1.0)/(Math.pow(10.0,0.3) - 1.0));
		// Solves chebyshevRatio for fPass with n and r fixed, since fStop/fPass = i^(1/n);
		// upperCutoff below solves the same relation for fStop.
		return fStop/Math.pow(i,1.0/n);
	}

	//	keep pass band frequency constant
	private static double upperCutoff(double fPass, double r, double n)
	{
		double	i = Math.sqrt((r*r-1.0)/(Math.pow(10.0,0.3) - 1.0));
		return fPass*Math.pow(i,1.0/n);
	}

	private void applyEdit(String key, double value) throws AnalysisException
	{
		//	validate input value
		if (value <= 0.0) {throw new AnalysisException(TheApp.formatString(R.string.SchExInvalidVal1,key));}
		
		double	order2;			//	calculated order

		switch (key)
		{
		case "A" :	//	attenuation
			if (value <= 1.0)
				throw new AnalysisException(TheApp.formatString(R.string.SchExMustGreaterThan1,UnitFormatter.formatDb(0.0)));

			//	order based on stopband attenuation
			attenuation = value;
			order2 = orderFromRatio(passband,stopband,attenuation);
			// When the ratio needs more than maxOrder, the order is pinned at 10 and the pass band
			// moves down until order 10 meets the ratio.
			if (order2 > maxOrder)				//	cap at max order
			{
				order = maxOrder;
				passband = lowerCutoff(stopband,attenuation,maxOrder);
				return;
			}
			// Rounding up means the entered attenuation is at least met; the stored ratio is not
			// recomputed for the rounded order.
			order = Math.ceil(order2);
			return;
		case "O" :	//	order
			if (value > maxOrder)
				throw new AnalysisException(TheApp.formatString(R.string.SchExMustNotGreaterThan1,UnitFormatter.formatNumber(maxOrder)));

			//	attenuation for the new order
			order = Math.max(1.0, Math.floor(value));
			attenuation = chebyshevRatio(passband,stopband,order);
			return;
		case "P" :	//	pass band frequency
			passband = value;
			// A pass band at or above the stop band has no valid order, so the stop band is moved
			// above it for order 10 at the current ratio.
			if (passband >= stopband)			//	fix stop band frequency
			{
				order = maxOrder;
				stopband = upperCutoff(passband,attenuation,maxOrder);
				return;
			}
			
			order2 = orderFromRatio(passband,stopband,attenuation);
			if (order2 > maxOrder)		//	cap at valid order
			{
				order = maxOrder;
				stopband = upperCutoff(passband,attenuation,maxOrder);
				return;
			}
			order2 = Math.ceil(order2);
			// If the order changes, the attenuation is kept. Only when the rounded order is
			// unchanged is the attenuation recomputed for the new frequency.
			if (order != order2)				//	round order up
			{
				order = order2;
				return;
			}
			attenuation = chebyshevRatio(passband,stopband,order);	//	fix attenuation
			return;
		case "S" :	//	stop band frequency
			stopband = value;
			if (passband >= stopband)			//	fix pass band frequency
			{
				order = maxOrder;
				passband = lowerCutoff(stopband,attenuation,maxOrder);
				return;
			}
			order2=orderFromRatio(passband,stopband,attenuation);
			if (order2 > maxOrder)
			{
				order = maxOrder;
				passband = lowerCutoff(stopband,attenuation,maxOrder);
				return;
			}
			order2 = Math.ceil(order2);
			if (order != order2)				//	round order up
			{
				order = order2;
				return;
			}
			attenuation = chebyshevRatio(passband,stopband,order);	//	fix attenuation
			return;
		default : return;
		}	//	switch(key)
	}	//	applyEdit


	//
	//	SchematicListener Methods
	//	-------------------------
	//
	@Override
	public final void onSelectionChanged(int screenX) {}

	@Override
	public final void onElementTapped(int screenX, SchematicElement element)
	{
		if (element instanceof Labeled)
		{
			switch (((Labeled)element).getLabel())
			{
			case "P" :	//	passband
				// Each edit carries the label key as its name, which onClick passes back to
				// applyEdit to select the branch.
				pendingEdit = new ComponentValue(null,"P",TheApp.getStringById(R.string.CalcSchPassband),-19, passband, passband);
				break;
			case "S" :	//	stopband
				pendingEdit = new ComponentValue(null,"S",TheApp.getStringById(R.string.CalcSchStopband),-19, stopband, stopband);
				break;
			case "O" :	//	order
				pendingEdit = new ComponentValue(null,"O",-28, order, order);
				break;
			case "A" :	//	attenuation
				pendingEdit = new ComponentValue(null,"A",-27, attenuation, attenuation);
				break;
			}

			// Labels not handled above leave pendingEdit null, so no dialog opens.
			if (pendingEdit != null) PropertyDialog.show(getActivity(), this, false, pendingEdit,  null, null, null);
		}
	}	//	onElementTapped


	@Override final void resetState()
	{
		// These defaults fit order 1: fStop/fPass is about 100.23, and orderFromRatio for a ratio
		// of 100 gives √(9999/0.995), also about 100.23, so the order comes to 1.0.
		passband = 112634.0;
		stopband = 11289600.0;
		attenuation = 100.0;
		order = 1.0;
		// Requires schematicView, so this may only run after onCreateView has created it.
		schematicView.setValues(buildItems(),0);
		schematicView.invalidate();
	}
	
	//
	//	onClick Method
	//	--------------
	//	OnClickListener handler
	//
	@Override
	public final void onClick(View v)
	{
		// Any other button, including cancel, skips the edit. pendingEdit is cleared below in
		// every case, so a stale edit is never applied.
		if (v.getId() == R.string.BtnPropOkId)
		{
			//	event is "OK" button on component property dialog
			if (pendingEdit != null)
			{
				try {
					applyEdit(pendingEdit.name,pendingEdit.primaryValue);
					schematicView.setValues(buildItems(),0);
					schematicView.invalidate();
				} catch (AnalysisException e)
				{ UiHelper.showErrorText(getActivity(),e.getMessage());
				}
			}
		}
		//	dialog should be hidden
		pendingEdit = null;
	}	//	onClick()




	//
	//	Overridden Life Cycle Methods
	//	-----------------------------
	//
	//	create the view
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Activity	activity = getActivity();
		
		//	create schematic view
		ArrayList	schematic = new ArrayList();

		// Coordinates are in the 0..350 by 0..250 drawing space set by setSchematic below.
		schematic.add(new ArrowLine(SchematicElement.WIRE, new float[]{25,25,325},new float[]{250,0,0}).setArrows(2,2));

		schematic.add(new Dimension("A", 3, "", 75,225, 25,275));

		schematic.add(new Polyline(SchematicElement.WIRE,0.1f, new float[]{25,200},new float[]{200,200}));
		schematic.add(new Polyline(SchematicElement.CURVE,new float[]{25,150},new float[]{225,225}));
		schematic.add(new Polyline(SchematicElement.CURVE,new float[]{193,300},new float[]{200,0}));
		schematic.add(new Ellipse(150,175,50, 270,60,SchematicElement.CURVE));
		schematic.add(new TextLabel(205,200,UnitFormatter.formatDb(-3.0), 8));

		schematic.add(new Dimension("P", 1, "", 25,193, 200,150));
		schematic.add(new TextLabel(110,135, TheApp.getStringById(R.string.CalcSchPassband), 2));

		schematic.add(new Dimension("S", 1, "", 25,260, 75,25));
		schematic.add(new TextLabel(142,10,TheApp.getStringById(R.string.CalcSchStopband), 2));

		schematic.add(new TextLabel("O", 50,100));
		

		//	add to view
		schematicView = new SchematicView(activity,this,true);
		// The view is assigned before resetState, which dereferences it.
		schematicView.setSchematic(schematic,0.0f,0.0f,350.0f,250.0f);
		resetState();

		// Keeps the window from resizing when the dialog's soft keyboard opens.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		return schematicView;
	}	//	onCreateView()

}	//	class ChebyshevFragment
