/*
 * Solves the ideal constant-current charging relation I × ΔT = ΔV × C for whichever of the four
 * values the spinner selects, and shows the result on a schematic the user can tap. onCreateView
 * draws the circuit, builds the mode spinner and calls resetState. Tapping a labelled component
 * opens PropertyDialog, and the dialog's OK click reaches onClick, which calls setProperty to
 * store the edit and recompute the solved value. Every change then rebuilds the value list with
 * buildProperties and redraws. The four SI fields and selectedMode are the state these methods
 * share.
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

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.UnitFormatter;
import schematic.Component;
import schematic.Ellipse;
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
Capacitor charged by a constant current during a time: I × ΔT = ΔV × C.
Solves for one of the four values.
This is "ideal" formula without
current limiting resistor in series
*/
public final class ChargeCalcFragment extends BaseCircuitFragment implements SchematicView.SchematicListener,View.OnClickListener,AdapterView.OnItemSelectedListener
{
	/**
	 * Created in onCreateView; resetState and every refresh dereference it, so none of them may
	 * run before the view exists.
	 */
	private SchematicView schematic=null;
	/** Selected property */
	private ComponentValue selectedProperty=null;
	/** Property values in SI units */
	private double current=0, time=0, capacitance=0, voltage=0;
	/** Currently solving for: one of voltage,time,current,capacitance */
	private int selectedMode=CURRENT;

	/**
	 * These values equal the spinner positions: voltage, time, current, capacitance, in that
	 * order.
	 */
	private static final int VOLTAGE=0, TIME=1, CURRENT=2, CAPACITANCE=3;

	/** Energy in Joules stored in the capacitor */
	private double computeEnergy()
	{
		// E = ½·C·V²; the reset values C = 1 µF and V = 1 V give 0.5 µJ.
		return capacitance * voltage * voltage * 0.5;
	}

	/** Charge in coulombs stored in the capacitor */
	private double computeCharge()
	{
		// Q = C·V; the reset values give 1 µC.
		return capacitance * voltage;
	}

	/** Given current,time and capacitance compute voltage */
	private double computeVoltage()
	{
		// Divisors here and in the solvers below stay positive once resetState has run, because
		// setProperty rejects any value ≤ 0.
		return current * time / capacitance;
	}

	/** Given current,voltage and capacitance compute time */
	private double computeTime()
	{
		return voltage * capacitance / current;
	}

	/** Given voltage,time and capacitance computer current */
	private double computeCurrent()
	{
		// Example: with C = 1 µF and ΔT = 1 µs, setting dV to 2 V gives I = 2 × 1e-6 / 1e-6 = 2 A.
		return voltage * capacitance / time;
	}

	/** Given current,time and voltage compute capacitance */
	private double computeCapacitance()
	{
		return current * time / voltage;
	}

	private boolean isVoltageMode()
	{
		return selectedMode==VOLTAGE;
	}

	private boolean isTimeMode()
	{
		return selectedMode==TIME;
	}

	private boolean isCurrentMode()
	{
		return selectedMode==CURRENT;
	}

	private boolean isCapacitanceMode()
	{
		return selectedMode==CAPACITANCE;
	}

	/**
	 * E and Q are derived from C and V, while the four inputs are formatted in their own units. A
	 * "✓ " prefix marks the one being solved for. The names I, dT, C and dV match the component
	 * labels that onElementTapped switches on.
	 */
	private ArrayList buildProperties()
	{
		final ArrayList out=new ArrayList();

		final String E=TheApp.formatString(R.string.CalcSchCapEnergy1,
				UnitFormatter.formatNumber(computeEnergy()));

		out.add(new ComponentValue(null,"E",-49,E));

		final String Q=TheApp.formatString(R.string.CalcSchCapCharge1,
				UnitFormatter.formatNumber(computeCharge()));

		out.add(new ComponentValue(null,"Q",-49,Q));

		String dV=UnitFormatter.formatVolts(voltage);
		if(isVoltageMode())dV="✓ "+dV;
		out.add(new ComponentValue(null,"dV",-49,dV));

		String dt=UnitFormatter.formatSeconds(time);
		if(isTimeMode())dt="✓ "+dt;
		out.add(new ComponentValue(null,"dT",-49,dt));

		String I=UnitFormatter.formatAmps(current);
		if(isCurrentMode())I="✓ "+I;
		out.add(new ComponentValue(null,"I",-49,I));

		String C=UnitFormatter.formatFarads(capacitance);
		if(isCapacitanceMode())C="✓ "+C;
		out.add(new ComponentValue(null,"C",-49,C));

		return out;
	}

	/**
	Sets the value and recomputes the one being solved for. Throws exception on invalid values.
	@param name Physical property name - one of I, C, dV, dT
	@param value >0
	@param mode which one is being solved for
	*/
	private void setProperty(final String name,double value,int mode) throws AnalysisException
	{
		if(value<=0)
			throw new AnalysisException(TheApp.formatString(R.string.SchExInvalidVal1,name));

		// A name outside the four cases changes nothing here but still reaches the recompute
		// below.
		switch(name)
		{
		case "I": current=value; break;
		case "dT": time=value; break;
		case "C": capacitance=value; break;
		case "dV": voltage=value; break;
		}

		// This runs after the store, so an edit to the value currently being solved for is
		// immediately replaced by the recomputed one.
		switch(mode)
		{
		case VOLTAGE: voltage=computeVoltage(); break;
		case TIME: time=computeTime(); break;
		case CAPACITANCE: capacitance=computeCapacitance(); break;
		case CURRENT: current=computeCurrent(); break;
		default: break;
		}
	}

// interface SchematicListener
	@Override public void onSelectionChanged(int newScale)
	{
		// Nothing
	}

	/** Event: tapped on a field - opens the value editor */
	@Override public void onElementTapped(int scale,SchematicElement what)
	{
		if(what instanceof Labeled)
		{
			final String name=((Labeled)what).getLabel();

			// Only the four input labels create an editor value; any other label leaves
			// selectedProperty as it was.
			switch(name)
			{
			case "I": selectedProperty=new ComponentValue(null,name,-12,current,current); break;
			case "dT": selectedProperty=new ComponentValue(null,name,-24,time,time); break;
			case "C": selectedProperty=new ComponentValue(null,name,4,capacitance,capacitance); break;
			case "dV": selectedProperty=new ComponentValue(null,name,-11,voltage,voltage); break;
			}

			// The dialog receives this fragment as its listener, so its OK press arrives in
			// onClick.
			if(selectedProperty!=null)
				PropertyDialog.show(getActivity(),this,false,selectedProperty,null,null,null);
		}
	}

// interface BaseCircuitFragment

	@Override final void resetState()
	{
		// The reset values satisfy the relation: 1 A × 1 µs = 1 V × 1 µF = 1 µC.
		current=1; // 1 A
		time=1e-6; // 1us
		capacitance=1e-6; // 1uF
		voltage=1; // 1V

		schematic.setValues(buildProperties(),0);
		schematic.invalidate();
	}

// Interface: OnClickListener

	@Override public void onClick(View v)
	{
		// Only the OK button with a pending property applies an edit; any click clears
		// selectedProperty below, so no edit outlives its dialog.
		if(v.getId()==R.string.BtnPropOkId && selectedProperty!=null)
		{
			try
			{
				// An invalid value throws before anything is stored, which skips the refresh and
				// leaves the display unchanged.
				setProperty(selectedProperty.name,selectedProperty.primaryValue,selectedMode);

				schematic.setValues(buildProperties(),0);
				schematic.invalidate();
			}
			catch(AnalysisException err)
			{
				UiHelper.showErrorText(getActivity(),err.getMessage());
			}
		}

		selectedProperty=null;
	}

// Interface: AdapterView.OnItemSelectedListener

	@Override public void onItemSelected(AdapterView<?> parent,View view,int position,long id)
	{
		// Switching mode only moves the ✓ mark; nothing is recomputed until the next edit.
		selectedMode=position;
		schematic.setValues(buildProperties(),0);
		schematic.invalidate();
	}

	@Override public void onNothingSelected(AdapterView<?> parent)
	{}

// Interface: Fragment

	@Override public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
	{
		// The current source sits at (125,75), joined to the switch, the capacitor and the
		// voltmeter by the wires below. Junctions mark the two capacitor nodes on x = 250.
		final Activity act=this.getActivity();

		// current source symbol
		final SchematicElement[] BattV={
				new Polyline(SchematicElement.WIRE,new float[]{0f,0f},new float[]{20f,50f}),
				new Polyline(SchematicElement.WIRE,new float[]{0f,0f},new float[]{-20f,-50f}),
				new Ellipse(0,0,20f,0,360f,SchematicElement.WIRE),
				new Polyline(SchematicElement.WIRE,new float[]{0f,0f},new float[]{-10f,10f}),
				new Polyline(SchematicElement.WIRE,new float[]{-5f,0f,+5f},new float[]{0f,+10f,0f})
			};

		final ArrayList shapes=new ArrayList();

		shapes.add(new Component(125f,75f,BattV,"I",10f,25f,10f,-40f));
		shapes.add(new Component(200f,150f,SchematicElement.SWITCH,"dT",-25f,10f,35f,10f)); // switch
		shapes.add(new Component(250f,100f,SchematicElement.CAPACITOR_VERTICAL,"C",-25f,0f,10f,0f)); // capacitor
		shapes.add(new Component(375f,50f,SchematicElement.VOLTMETER_SYMBOL,"dV",-40f,25f,-10f,-40f,1)); // voltmeter

		shapes.add(new Polyline(new float[]{125f,125f,175f},new float[]{125f,150f,150f}));
		shapes.add(new Polyline(new float[]{250f,250f,375f,375f},new float[]{125f,150f,150f,100f}));
		shapes.add(new Polyline(new float[]{125f,125f,375f},new float[]{25f,0f,0f}));
		shapes.add(new Polyline(new float[]{250f,250f},new float[]{0f,50f}));
		shapes.add(new Junction(250f,0f));
		shapes.add(new Junction(250f,150f));

		shapes.add(new TextLabel(250f,200f,"I × ΔT = ΔV × C",2));

		shapes.add(new TextLabel("E",250f,-25f,2));
		shapes.add(new TextLabel("Q",250f,-50f,2));

		// Must be created before resetState, which writes values into this view.
		schematic=new SchematicView(act,ChargeCalcFragment.this,true);
		schematic.setSchematic(shapes);

		resetState();

		final int spinnerWidth=LinearLayout.LayoutParams.WRAP_CONTENT;

		final LinearLayout top=new LinearLayout(act);
		top.setOrientation(LinearLayout.VERTICAL);

		final String[] selectors=new String[]{
				getString(R.string.CalcLblVoltage),
				getString(R.string.CalcLblTime),
				getString(R.string.CalcLblCurrent),
				getString(R.string.CalcLblCap)
			};

		final Spinner properties=new Spinner(act);
		properties.setAdapter(UiHelper.createSpinnerAdapterArray(act,selectors));
		properties.setOnItemSelectedListener(ChargeCalcFragment.this); // listener

		final LinearLayout property=new LinearLayout(act);

		final TextView label=new TextView(act);
		label.setText(R.string.CalcLblCompute);
		label.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);
		property.addView(label,new LinearLayout.LayoutParams(spinnerWidth,LinearLayout.LayoutParams.MATCH_PARENT));

		// Zero width with weight 1 lets the spinner take all the width left after the label.
		property.addView(properties,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1f));

		top.addView(property,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		// Zero height with weight 1 gives the schematic all the height below the spinner row.
		top.addView(schematic,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1f));

		// Stops the soft keyboard from resizing the layout when the value dialog opens.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		return top;
	}
}
