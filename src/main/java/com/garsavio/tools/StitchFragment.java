/*
 * Shows a tappable schematic of a signal edge and a board with two marked points. The view gets
 * values for frequency, dielectric constant, the derived rise time and a maximum spacing in mm and
 * mil. Tapping E, F or R stores a ComponentValue in pendingItem and opens PropertyDialog with this
 * fragment as listener. onClick then applies the edited value to erPcb or frequency and rebuilds
 * the values through buildInfoItems. Rise time is never stored: it is derived from frequency and,
 * when edited, turned back into a frequency.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.LengthUnit2;
import calc2.UnitFormatter;
import schematic.Dimension;
import schematic.Ellipse;
import schematic.Labeled;
import schematic.Polyline;
import schematic.Rectangle;
import schematic.SchematicElement;
import schematic.TextLabel;
import ui2.PropertyDialog;
import ui2.SchematicView;
import ui2.UiHelper;

import java.util.ArrayList;

public final class StitchFragment extends BaseCircuitFragment implements SchematicView.SchematicListener,View.OnClickListener
{
	private double frequency;
	private double erPcb;
	private ComponentValue pendingItem;
	private SchematicView schematicView;

	public StitchFragment()
	{
		this.pendingItem = null;
	}

	/**
	 * Two concentric circles, radii 5 and 2, at one point.
	 */
	private static void addPinMarkers(ArrayList list, float x, float y)
	{
		list.add(new Ellipse(x, y, 5.0F, 0.0F, 360.0F, -10469376, 10.0F));
		list.add(new Ellipse(x, y, 2.0F, 0.0F, 360.0F, -8297984, 4.0F));
	}

	/**
	 * c in millimetres per second divided by f·sqrt(Er)·8, i.e. one eighth of the wavelength in
	 * the dielectric, in mm. For the defaults: 2.998e11/(1e9*2*8) ≈ 18.74 mm.
	 */
	private double computeQuarterWaveLength()
	{
		return 2.99792458E11 / (this.frequency * Math.sqrt(this.erPcb) * 8.0);
	}

	private ArrayList buildInfoItems()
	{
		ArrayList items = new ArrayList();
		String unit = TheApp.formatString(R.string.StitchFreq1,UnitFormatter.formatHertz(this.frequency));
		items.add(new ComponentValue(null, "F", -49,unit));
		unit = TheApp.formatString(R.string.StitchEr1,UnitFormatter.formatNumber(this.erPcb));
		items.add(new ComponentValue(null, "E", -49,unit));
		unit = UnitFormatter.formatSeconds(this.computeRiseTime());
		items.add(new ComponentValue(null, "R", -49,unit));
		double length = computeQuarterWaveLength();
		LengthUnit2 lengthUnitMm2 = LengthUnit2.mm;
		unit = "≤ " + UnitFormatter.formatWithUnit(length, lengthUnitMm2);
		items.add(new ComponentValue(null, "D", -49,unit));
		unit = "≤ " + UnitFormatter.formatConverted(this.computeQuarterWaveLength(), lengthUnitMm2, LengthUnit2.mil);
		items.add(new ComponentValue(null, "I", -49,unit));
		return items;
	}

	private ArrayList buildSchematicItems()
	{
		ArrayList items = new ArrayList();
		items.add(new Polyline(SchematicElement.WIRE, 3.0F, new float[]{0.0F, 50.0F, 100.0F, 200.0F, 250.0F, 300.0F}, new float[]{150.0F, 150.0F, 200.0F, 200.0F, 150.0F, 150.0F}));
		items.add(new Dimension("R", 1, 60.0F, 90.0F, 200.0F, 130.0F, 25.0F));
		items.add(new TextLabel(70.0F, 210.0F, "10%", 1));
		items.add(new TextLabel(80.0F, 210.0F, "90%"));
		items.add(new TextLabel("F", 50.0F, 100.0F));
		items.add(new Rectangle(-16752640, 0.0F, 0.0F, 300.0F, 75.0F));
		addPinMarkers(items, 125.0F, 50.0F);
		addPinMarkers(items, 275.0F, 50.0F);
		items.add(new TextLabel("E", -1, 15.0F, 25.0F, null, 0));
		items.add(new Dimension("D", 1, -1, "", 125.0F, 275.0F, 50.0F, 20.0F));
		items.add(new TextLabel("I", -1, 200.0F, 5.0F, "", 2));
		return items;
	}

	/**
	 * t = 1/(2f), e.g. 0.5 ns at 1 GHz.
	 */
	private double computeRiseTime()
	{
		return 1.0 / (this.frequency + this.frequency);
	}

	@Override
	public final void onSelectionChanged(int scrollDirection)
	{
	}

	/**
	 * Labels other than E, F and R leave pendingItem unchanged.
	 */
	@Override
	public final void onElementTapped(int aPos, SchematicElement item)
	{
		if (item instanceof Labeled)
		{
			ComponentValue aParams;
			String label = ((Labeled) item).getLabel();
			switch (label)
			{
				case "E":
					aParams = new ComponentValue(null, label, TheApp.getStringById(R.string.CalcLblPcbEr), -41, erPcb, erPcb);
					this.pendingItem = aParams;
					break;
				case "F":
					aParams = new ComponentValue(null, label, -18, this.frequency,this.frequency);
					this.pendingItem = aParams;
					break;
				case "R":
					aParams = new ComponentValue(null, label, TheApp.getStringById(R.string.CalcLblRiseTime), -24, computeRiseTime());
					this.pendingItem = aParams;
					break;
			}

			if(pendingItem != null)
				PropertyDialog.show(getActivity(), this, false, this.pendingItem, null, null, null);
		}
	}

	/**
	 * Needs schematicView, so it can only run after onCreateView has created it.
	 */
	@Override
	final void resetState()
	{
		this.frequency = 1.0E9;
		this.erPcb = 4.0;

		this.schematicView.setValues(this.buildInfoItems(), 0);
		this.schematicView.invalidate();
	}

	/**
	 * Any click clears pendingItem, including a rejected value or a button other than OK.
	 */
	@Override
	public final void onClick(View aView)
	{
		if (aView.getId() == R.string.BtnPropOkId && this.pendingItem != null)
		{
			try
			{
				double value = this.pendingItem.primaryValue;
				if (value <= 0.0)
				{
					throw new AnalysisException(TheApp.formatString(R.string.SchExInvalidVal1, this.pendingItem.name));
				}

				switch (this.pendingItem.name)
				{
					case "E":
						this.erPcb = value;
						break;
					case "F":
						this.frequency = value;
						break;
					case "R":
						// Inverse of computeRiseTime: a 0.5 ns rise time gives 1/(1e-9) = 1 GHz.
						this.frequency = 1.0 / (value + value);
						break;
				}

				this.schematicView.setValues(this.buildInfoItems(), 0);
				this.schematicView.invalidate();
			}
			catch (AnalysisException e)
			{
				UiHelper.showErrorText(this.getActivity(), e.getMessage());
			}
		}
		this.pendingItem = null;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Activity parent = this.getActivity();
		this.schematicView = new SchematicView(parent, this, true);

		// The drawing is set before resetState, which then supplies the values for it.
		this.schematicView.setSchematic(buildSchematicItems());
		this.resetState();
		this.getActivity().getWindow()
				.setSoftInputMode(48);

		return (View) this.schematicView;
	}
}
