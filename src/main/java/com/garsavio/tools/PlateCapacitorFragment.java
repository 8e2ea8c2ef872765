/*
 * Computes the capacitance of a parallel-plate capacitor, C = εr·ε0·W·L/D, from plate width,
 * length, separation and relative permittivity, and displays it on a drawn cross-section.
 * onCreateView builds the shapes and calls resetState. Tapping a dimension or the permittivity
 * text opens PropertyDialog, and its OK click in onClick converts lengths to microns and stores
 * them through setProperty. buildProperties then rebuilds the displayed values. Lengths are stored
 * in microns; unit affects only display and editing.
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

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.LengthUnit2;
import calc2.UnitFormatter;
import schematic.Dimension;
import schematic.Labeled;
import schematic.Rectangle;
import schematic.SchematicElement;
import schematic.TextLabel;
import ui2.PropertyDialog;
import ui2.SchematicView;
import ui2.UiHelper;

import java.util.ArrayList;

public final class PlateCapacitorFragment extends BaseCircuitFragment implements SchematicView.SchematicListener,View.OnClickListener
{
	/**
	 * Created in onCreateView before resetState, which writes into it.
	 */
	private SchematicView schematic;

	/** Selected property */
	private ComponentValue selectedProperty=null;

	/** Unit in which lengths are displayed */
	private LengthUnit2 unit=LengthUnit2.mm;

	/** Width and length in microns, separation in microns */
	private double width=0, length=0, separation=0;

	/** Dielectric constant */
	private double relativePermittivity=0;

	/** Computes capacitance, farads */
	private double capacitance()
	{
		// ε0 = 8.854e-12 F/m expressed per micron; with W·L/D in microns the result is farads.
		// With the reset values, 3.5 × 8.854e-18 × 1000 × 10000 / 100 ≈ 3.1e-12 F, about 3.1 pF.
		final double vacuumPermittivityPerMicron=8.854187810359957e-18;
		return relativePermittivity * vacuumPermittivityPerMicron * width * length / separation;
	}

	/**
	 * The names E, R, L, W and D match the labels placed in buildShapes; lengths are converted
	 * from microns into unit for display.
	 */
	private ArrayList buildProperties()
	{
		final ArrayList out=new ArrayList(5);

		final String er=TheApp.formatString(R.string.CapEr1,
				UnitFormatter.formatNumber(relativePermittivity)
			);
		out.add(new ComponentValue(null,"E",-49,er));

		final String c=TheApp.formatString(R.string.CapCap1,
				UnitFormatter.formatFarads(capacitance())
			);
		out.add(new ComponentValue(null,"R",-49,c));

		String value=UnitFormatter.formatConverted(length,LengthUnit2.um,unit); // length
		out.add(new ComponentValue(null,"L",-49,value));

		value=UnitFormatter.formatConverted(width,LengthUnit2.um,unit); // width
		out.add(new ComponentValue(null,"W",-49,value));

		value=UnitFormatter.formatConverted(separation,LengthUnit2.um,unit); // thickness
		out.add(new ComponentValue(null,"D",-49,value));

		return out;
	}

	private ArrayList buildShapes()
	{
		final ArrayList out=new ArrayList();

		out.add(new Rectangle(0xFF3F722E,0xFF785E00,3f,0f,10f,120f,60f)); // Dielectric
		out.add(new Rectangle(0xFFC66B70,0xFF7E433F,3f,0f,60f,120f,70f));
		out.add(new Rectangle(0xFFC66B70,0xFF7E433F,3f,0f,70f,120f,260f));
		out.add(new Rectangle(0xFFC66B70,0xFF7E433F,3f,0f,0f,120f,10f));

		// The Dimension and TextLabel names are the keys that buildProperties fills and that
		// onElementTapped switches on.
		out.add(new Dimension("W",1,0f,120f,0f,-45f));
		out.add(new Dimension("L",3,70f,260f,120f,+165f));
		out.add(new Dimension("D",3,10f,60f,120f,+165f));

		out.add(new TextLabel("E",50f,275f));
		out.add(new TextLabel("R",105f,-75f,2));

		return out;
	}

	/**
	* Sets a property. Throws exception on invalid values.
	* @param name Physical property name - one of W, L, D (lengths) or E (dielectric const).
	* @param value must be positive; lengths in microns
	*/
	private void setProperty(final String name,double value) throws AnalysisException
	{
		if(value<=0)
			throw new AnalysisException(TheApp.formatString(R.string.SchExInvalidVal1,name));

		// Unknown names are ignored without error.
		switch(name)
		{
		case "W": width=value; break;
		case "L": length=value; break;
		case "D": separation=value; break;
		case "E": relativePermittivity=value; break;
		}		
	}

// interface SchematicListener

	@Override public void onSelectionChanged(int newScale)
	{
		// Nothing
	}

	@Override public void onElementTapped(int scale,SchematicElement what)
	{
		if(what instanceof Labeled)
		{
			final String name=((Labeled)what).getLabel();
			String mmLabel;
			// Lengths go to the dialog converted from microns into the current unit, together with
			// that unit; kind -36 is what onClick checks to convert them back.
			switch(name)
			{
			case "W":
				mmLabel=TheApp.getStringById(R.string.CalcLblPcbTW);
				selectedProperty=new ComponentValue(null,name,mmLabel,
					-36,unit.convert(width,LengthUnit2.um),unit);
				break;

			case "L":
				mmLabel=TheApp.getStringById(R.string.CalcLblPcbLength);
				selectedProperty=new ComponentValue(null,name,mmLabel,
					-36,unit.convert(length,LengthUnit2.um),unit);
				break;

			case "D":
				mmLabel=TheApp.getStringById(R.string.CalcLblPcbThick);
				selectedProperty=new ComponentValue(null,name,mmLabel,
					-36,unit.convert(separation,LengthUnit2.um),unit);
				break;

			case "E":
				mmLabel=TheApp.getStringById(R.string.CalcLblPcbEr);
				selectedProperty=new ComponentValue(null,name,mmLabel,
					-41,relativePermittivity,relativePermittivity);
				break;

			}

			if(selectedProperty!=null)
				PropertyDialog.show(getActivity(),this,false,selectedProperty,null,null,null);
		}
	}

// interface BaseCircuitFragment

	@Override final void resetState()
	{
		// All lengths are in microns, matching the storage unit.
		length=10000; // 1 cm long
		width=1000; // trace 1mm wide
		separation=100; // separation 0.1mm
		relativePermittivity=3.5; // dielectric constant

		schematic.setValues(buildProperties(),0);
		schematic.invalidate();
	}

// Interface: View.OnClickListener

	@Override public void onClick(View v)
	{
		if(v.getId()==R.string.BtnPropOkId && selectedProperty!=null)
		{
			try
			{
				double value=selectedProperty.primaryValue;

				if(selectedProperty.kind==-36)
				{
					// The dialog's unit is adopted before converting, so later displays use it
					// too; 2 entered in mm becomes 2000 µm.
					unit=(LengthUnit2)selectedProperty.extraRows; // unit chosen in the dialog
					value=LengthUnit2.um.convert(value,unit); // to microns
				}

				setProperty(selectedProperty.name,value);

				schematic.setValues(buildProperties(),0);
				schematic.invalidate();
			}
			catch(AnalysisException ex)
			{
				UiHelper.showErrorText(getActivity(),ex.getMessage());
			}
		}

		// Cleared on every click so a dismissed dialog leaves no pending edit.
		selectedProperty=null;
	}

// Interface: Fragment

	@Override public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
	{
		final Activity act=getActivity();

		schematic=new SchematicView(act,PlateCapacitorFragment.this,true);
		final ArrayList shapes=buildShapes();

		schematic.setSchematic(shapes,0f,-70f,250f,300f);
		// Runs after the view and shapes exist, since it writes values into the schematic.
		resetState();

		// Stops the soft keyboard from resizing the layout when the value dialog opens.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		return schematic;
	}
}
