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
import calc2.LengthUnit2;
import calc2.UnitFormatter;
import schematic.ArrowLine;
import schematic.DashedLine;
import schematic.Dimension;
import schematic.Labeled;
import schematic.Polyline;
import schematic.Rectangle;
import schematic.SchematicElement;
import schematic.TextLabel;
import ui2.PropertyDialog;
import ui2.SchematicView;
import ui2.SchematicView.SchematicListener;
import ui2.UiHelper;

/**
 * One of W, T, A and Y is edited at a time and the rest are recomputed, so A = W − √2·Y holds
 * after every edit.
 */
public final class MicrostripMiterFragment extends BaseCircuitFragment implements SchematicListener, View.OnClickListener
{
	private SchematicView	schematicView;
	private ComponentValue	pendingEdit = null;		//	the component we're editing

	//	analysis results, lengths in um
	private LengthUnit2		unit = LengthUnit2.mm;	//	length unit for display
    private double	w = 0.0;		//	trace width
    private double	T = 0.0;		//	board thickness
    private double	H = 0.0;		//	dimension A
    private double	Y = 0.0;		//	dimension Y


	//
	//	Support Methods
	//	---------------
	//
	//	calculate Y and A from the width and thickness values
    private void updateGeometry(double width, double thickness)
	{
		// fraction runs from 1.17 at W/T=0 down toward 0.52 for wide traces. Defaults W/T=5:
		// 0.65·e^−6.75 + 0.52 ≈ 0.5208.
		double fraction = Math.exp(-1.35*width/thickness)*0.65 + 0.52;

		// With the defaults Y ≈ 707·0.4792 ≈ 338.9 µm, and A = W·(2·fraction−1) ≈ 20.8 µm.
		this.Y = Math.sqrt(2.0)*width*(1.0 - fraction);
		this.H = width - Y*Math.sqrt(2.0);

	}	//	updateGeometry()

	//	dimension Y for the given width at the current thickness
	private double dimensionY(double width)
	{
		double fraction = Math.exp(-1.35*width/T)*0.65 + 0.52;
		return Math.sqrt(2.0)*width*(1.0 - fraction);
	}

	//	width at the current thickness that gives the target Y; Y rises with W wherever it is
	//	positive, so the root is unique
	private double solveWidthForY(double target)
	{
		double lo = 0.0, hi = T;
		while (dimensionY(hi) < target) {lo = hi; hi *= 2.0;}
		for (int n = 0; n < 200; n++)
		{
			double mid = (lo + hi)/2.0;
			if (dimensionY(mid) < target) lo = mid; else hi = mid;
		}
		return hi;
	}

	//	dimension A for the given width at the current thickness
	private double dimensionA(double width)
	{
		return width*(Math.exp(-1.35*width/T)*1.3 + 0.04);
	}

	//	width at the current thickness that gives the target A; A falls with W for W/T between
	//	about 0.81 and 3.55, so the root nearest the current W is bracketed, then bisected
	private double solveWidthForA(double target)
	{
		double lo = w, hi = w, f = dimensionA(w) - target;
		for (int n = 0; n < 5000; n++)
		{
			if ((dimensionA(hi *= 1.01) - target)*f <= 0) {lo = hi/1.01; break;}
			if ((dimensionA(lo /= 1.01) - target)*f <= 0) {hi = lo*1.01; break;}
		}
		for (int n = 0; n < 200; n++)
		{
			double mid = (lo + hi)/2.0;
			if ((dimensionA(mid) - target)*(dimensionA(lo) - target) <= 0) hi = mid; else lo = mid;
		}
		return (lo + hi)/2.0;
	}


    private ArrayList buildItems()
	{
		ArrayList	items = new ArrayList();

		items.add(new ComponentValue(null, "Y", -49, UnitFormatter.formatConverted(Y,LengthUnit2.um,unit) + " / " + UnitFormatter.formatPercent(percentage())));
		items.add(new ComponentValue(null, "C", -49, UnitFormatter.formatPercent(100.0 - percentage())));
		items.add(new ComponentValue(null, "K", -49, "W/H = " + UnitFormatter.formatNumber(w/T)));
		items.add(new ComponentValue(null, "A", -49, UnitFormatter.formatConverted(H,LengthUnit2.um,unit)));
		items.add(new ComponentValue(null, "W", -49, UnitFormatter.formatConverted(w,LengthUnit2.um,unit)));
		items.add(new ComponentValue(null, "T", -49, UnitFormatter.formatConverted(T,LengthUnit2.um,unit)));
		return items;
	}

	//	Y as a percentage of W·√2
    private double percentage()
	{
		// After updateGeometry this equals 100·(1−fraction), about 47.9 % for the defaults; C
		// shows the remaining 52.1 %.
		return Y*100.0/(w*Math.sqrt(2.0));
	}	//	percentage()

	//
	//	Build the schematic
	//
	private ArrayList buildSchematic()
	{

		ArrayList	schematic = new ArrayList();

		schematic.add(new Rectangle(-12619218,-15712256, 3.0f, 0, 10,350,60));
		schematic.add(new Rectangle(-12619218,-15712256, 3.0f, 0,60,350,385));
		schematic.add(new Rectangle(-3773584,-8502465, 3.0f,150,80,325,90));

		schematic.add(new DashedLine(-3773584,-8502465, 3.0f,new float[]{25,25,150,150,25},new float[]{205,215,90,80,205}));
		schematic.add(new DashedLine(-3773584,-8502465, 3.0f,new float[]{25,25,125,125,325,325,150,25},new float[]{215,365,365,190,190,90,90,215}));

		schematic.add(new Rectangle(-3773584,-8502465, 3.0f, 0,0,350,10));

		//	build the dimensions
		schematic.add(new Dimension("W", 1,-16777216,"", 25.0f, 125.0f, 365.0f, 315.0f));
		schematic.add(new Dimension("A", 3,-16777216,"", 190.0f, 215.0f, 25.0f, 200.0f));
		schematic.add(new Dimension("T", 3,-16777216,"", 10.0f, 60.0f, 150.0f, 200.0f));

		//	build the Y dimension
		schematic.add(new Polyline(-16777216,new float[]{92.5f,125.0f},new float[]{147.5f,115.0f}));
		schematic.add(new Polyline(-16777216,new float[]{130.0f,162.5f},new float[]{185.0f,152.5f}));
		schematic.add(new ArrowLine(-16777216,new float[]{112.5f,150.0f},new float[]{127.5f,165.0f}).setArrows(3,3));
		schematic.add( new TextLabel("Y",   -16777216, 135,125));

		schematic.add(new ArrowLine(-16777216,new float[]{25,87.5f},new float[]{90,152.5f}).setArrows(3,3));
		schematic.add(new TextLabel(-16777216,160,225, "A"));

		schematic.add(new TextLabel(-16777216, 50, 130, "X",2));
		schematic.add(new TextLabel(-16777216,120, 155, "Y",2));

		schematic.add(new TextLabel(-16777216, 75, 300, "W",2));

		//	build the height text label
		schematic.add(new TextLabel(-16777216,160,35, "H",8));

		//	build the validity range labels
		schematic.add(new TextLabel(-16777216, 175, 350,"2.5 ≤ εr ≤ 25"));
		schematic.add(new TextLabel(-16777216, 175, 325,"0.25 ≤ W/H"));
		// "C" and "K" are display-only: buildItems fills them, but onElementTapped has no case for
		// them.
		schematic.add(new TextLabel("C", -16777216, 50,95));
		schematic.add(new TextLabel("K", -16777216, 175,275));

		return schematic;

	}	//	buildSchematic()


	private void applyEdit(String key, double value) throws AnalysisException
	{
		//	validate input value
		if (value <= 0.0) {throw new AnalysisException(TheApp.formatString(R.string.SchExInvalidVal1,key));}

		double	i;

		switch (key)
		{
		case "A" :	//	dimension A
			this.H = value;

			// T stays. W is solved so that A = W·(2·fraction−1) holds at the new W/T. A is not
			// monotonic in W, so the root nearest the current W is taken.
			w = solveWidthForA(H);
			Y = (w-H)/Math.sqrt(2.0);
			break;
		case "T" :	//	board thickness
			T = value;
			updateGeometry(w,value);
			break;
		case "W" :	//	trace width
			w = value;
			updateGeometry(value,T);
			break;
		case "Y" :	//	dimension Y
			this.Y = value;

			// Same for Y: W is solved so that Y = √2·W·(1−fraction) holds at the new W/T, which
			// gives a positive Y only for W/T above about 0.225.
			w = solveWidthForY(Y);
			H = w - Y*Math.sqrt(2.0);
			break;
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
			case "W" :	//	trace width
				// The dialog shows the value in the current unit and returns the chosen unit in
				// extraRows.
				pendingEdit = new ComponentValue(null,"W",TheApp.getStringById(R.string.CalcLblPcbTW),-36, unit.convert(w,LengthUnit2.um), unit);
				break;
			case "T" :	//	board thickness
				pendingEdit = new ComponentValue(null,"T",TheApp.getStringById(R.string.CalcLblPcbThick),-36, unit.convert(T,LengthUnit2.um), unit);
				break;
			case "Y" :	//	dimension Y
				pendingEdit = new ComponentValue(null,"Y","Y",-36, unit.convert(Y,LengthUnit2.um), unit);
				break;
			case "A" :	//	dimension A
				pendingEdit = new ComponentValue(null,"A","A",-36, unit.convert(H,LengthUnit2.um), unit);
				break;
			}
			if (pendingEdit != null) PropertyDialog.show(getActivity(), this, false, pendingEdit,  null, null, null);
		}
	}	//	onElementTapped


	/**
	 * Defaults are W=500 µm and T=100 µm; A and Y follow from updateGeometry.
	 */
	@Override final void resetState()
	{
		w = 500.0;
		T = 100.0;
		updateGeometry(500.0,100.0);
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
		if (v.getId() == R.string.BtnPropOkId)
		{
			//	event is "OK" button on component property dialog
			if (pendingEdit != null)
			{
				try {
					double newValue = pendingEdit.primaryValue;
					// Only the length dialogs carry a unit. The unit is stored before applyEdit,
					// so it changes even when the value is then rejected.
					if (pendingEdit.kind == -36)		//	dimension value, convert to um
					{
						unit = (LengthUnit2)pendingEdit.extraRows;
						newValue = LengthUnit2.um.convert(newValue,unit);
					}

					applyEdit(pendingEdit.name,newValue);		//	apply fix to one value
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

		//	add to view
		schematicView = new SchematicView(activity, this, true);
		// resetState needs schematicView, so it must run after this.
		schematicView.setSchematic( buildSchematic());

		//	initialize values
		resetState();

		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		return schematicView;
	}	//	onCreateView()

}	//	MicrostripMiterFragment
