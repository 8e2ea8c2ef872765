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
import schematic.Dimension;
import schematic.Labeled;
import schematic.SchematicElement;
import schematic.TextLabel;
import ui2.PropertyDialog;
import ui2.SchematicView;
import ui2.SchematicView.SchematicListener;
import ui2.UiHelper;

/**
 * Log-scale calculator: S marks the start, E one decade later at ten times S, and F sits at
 * distance L along a decade of length D.
 */
public final class DecadeFragment extends BaseCircuitFragment implements SchematicListener, View.OnClickListener
{
	private SchematicView	schematicView = null;
	private ComponentValue	pendingEdit = null;		//	the component we're editing

	//	analysis results
	private double			s = 0.0;		//	start value of the decade
	/**
	 * D and L are stored as entered in this unit and never converted; the unit only goes back into
	 * the edit dialog.
	 */
	private LengthUnit2		unit = LengthUnit2.mm;			//	length unit for the dimensions
	private double			d = 0.0;		//	length of one decade on the scale
	private double			l = 0.0;		//	distance from the start to the point F
	
	
	//
	//	Support Methods
	//	---------------
	//
	
	//	value at distance l on a logarithmic scale with decade length d
	private double outputFrequency() {return s * Math.pow(10.0, l/d);}
	
	private ArrayList buildItems()
	{
		ArrayList	items = new ArrayList();
		items.add(new ComponentValue(null, "D", -49, UnitFormatter.formatNumber(d)));
		items.add(new ComponentValue(null, "L", -49, UnitFormatter.formatNumber(l)));
		items.add(new ComponentValue(null, "S", -49, UnitFormatter.formatHertz(s)));
		items.add(new ComponentValue(null, "E", -49, UnitFormatter.formatHertz(s*10.0)));
		// F is derived and never stored: the defaults D=2, L=1, S=1000 give 1000·10^0.5 ≈ 3162.
		items.add(new ComponentValue(null, "F", -49, UnitFormatter.formatHertz(outputFrequency())));
		return items;
	}

	
	private void applyEdit(String key, double value, Object value2) throws AnalysisException
	{
		//	validate input value
		if (value <= 0.0) {throw new AnalysisException(TheApp.formatString(R.string.SchExInvalidVal1,key));}
		
		switch (key)
		{
		case "D" :	//	decade length
			{
				double	d2 = value;
				// Scaling L by the same factor keeps L/D, and so F, unchanged; e.g. D=2, L=1.5,
				// new D=1 gives L=0.75. When the new D is at least L, L stays and F moves.
				if (d2 < l) l = l / d * d2;	//	keep the point inside the decade
				d = d2;
				// Only the D and L dialogs carry the unit in extraRows, so only these two cases
				// cast it.
				unit = (LengthUnit2)pendingEdit.extraRows;
			}
			break;
		case "L" :	//	distance to the point
			{
				double	l2 = value;
				// Scaling D by L2/L keeps L/D, and so F, unchanged; e.g. D=2, L=1, new L=3 gives
				// D=6.
				if (l2 > d) d = d * l2 / l;	//	stretch the decade
				l = l2;
				unit = (LengthUnit2)pendingEdit.extraRows;
			}
			break;
		// Falls through into "S" after dividing, so E=5000 sets S=500.
		case "E" : value/=10.0;		//	end value is ten times the start value
		case "S" : s = value;	//	start value
			break;
		case "F" :	//	value at the point
			{
				// S becomes the largest power of ten not above F, and L the rest of the decade:
				// F=3162 with D=2 gives S=1000, L≈1.0. An exact power of ten gives L=0.
				s = Math.pow(10.0,Math.floor(Math.log10(value)));
				l = Math.log10(value/s)*d;
			}
			break;
		}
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
			case "D" :	//	decade length
				// Length dialogs get the unit as extra; the frequency dialogs pass the value
				// itself.
				pendingEdit = new ComponentValue(null,"D","D",-36, d, unit);
				break;
			case "L" :	//	distance to the point
				pendingEdit = new ComponentValue(null,"L","L",-36, l, unit);
				break;
			case "S" :	//	start value
				pendingEdit = new ComponentValue(null,"S",TheApp.getStringById(R.string.CalcLblMin),-18, s, s);
				break;
			case "E" :	//	end value
				pendingEdit = new ComponentValue(null,"E",TheApp.getStringById(R.string.CalcLblMax),-18, s*10.0, s*10.0);
				break;
			case "F" :	//	value at the point
				double	f = outputFrequency();
				pendingEdit = new ComponentValue(null,"F",-18, f, f);
				break;
			}
			if (pendingEdit != null) PropertyDialog.show(getActivity(), this, false, pendingEdit,  null, null, null);
		}
	}	//	onElementTapped


	@Override final void resetState()
	{
		d = 2.0;
		l = 1.0;
		s = 1000.0;
		unit = LengthUnit2.mm;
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
		switch(v.getId())
		{
		// Cancel drops the pending edit; ids other than Cancel and OK leave it untouched.
		case R.string.BtnPropCancelId :
			pendingEdit = null;
			return;
		case R.string.BtnPropOkId :
			//	event is "OK" button on component property dialog
			if (pendingEdit == null) return;
			try {
				// pendingEdit is cleared below whether the edit succeeded or threw, so a rejected
				// value leaves the previous state shown.
				applyEdit(pendingEdit.name,pendingEdit.primaryValue,pendingEdit.extraRows);
				schematicView.setValues(buildItems(),0);
				schematicView.invalidate();
			} catch (AnalysisException e)
			{ UiHelper.showErrorText(getActivity(),e.getMessage());
			}
			//	dialog should be hidden
			pendingEdit = null;
		}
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

		// The labels "D", "L", "S", "E" and "F" must match the keys used in buildItems and
		// onElementTapped.
		schematic.add(new ArrowLine(SchematicElement.WIRE, new float[]{25,25,400},new float[]{150,50,50}).setArrows(2,2));
		schematic.add(new Dimension("D", 1, 50,300, 50,125));
		schematic.add(new Dimension("L", 1, 50,175, 50, 75));
		schematic.add(new TextLabel("S", 50,25));
		schematic.add(new TextLabel("E",300,25));
		schematic.add(new TextLabel("F",175,25));

		schematicView = new SchematicView(activity,this,true);
		schematicView.setSchematic(schematic);

		// Must follow creating schematicView, since resetState draws into it.
		resetState();

		// Keeps the window from resizing or panning when the keyboard opens for the dialog.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		return schematicView;
	}	//	onCreateView()

}	//	DecadeFragment
