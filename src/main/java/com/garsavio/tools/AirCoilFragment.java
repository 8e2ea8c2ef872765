/*
 * Calculates an air-core coil from its radius, length and number of turns, and shows the results
 * as labels on a drawn coil. A tap on a labeled element opens a property dialog filled with the
 * current value. onClick hands the confirmed value to setValue, which changes one input and
 * recomputes the inductance. buildReadouts then derives the capacitance, resonance frequency, wire
 * length and pitch for the schematic. Radius and length are stored in millimeters and converted
 * only when shown or edited; resetState needs the schematic from onCreateView to exist first.
 */
package com.garsavio.tools;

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
import schematic.SchematicElement;
import schematic.TextLabel;
import ui2.PropertyDialog;
import ui2.SchematicView;
import ui2.UiHelper;

import java.util.ArrayList;

public class AirCoilFragment extends BaseCircuitFragment
	implements SchematicView.SchematicListener, View.OnClickListener
	{
	private double radius;  // Coil radius in millimeters.
	/**
	 * Coil length in millimeters and the turn count; setValue keeps both positive, so the
	 * divisions in computeInductance, computeCapacitance and computePitch stay finite.
	 */
	private double length, turns;
	private LengthUnit2 unit;  // Unit of all displayed lengths (L, D, R, S, W).
	private double inductance;  // Inductance in henries.
	private SchematicView schematic;
	/**
	 * Value being edited in the property dialog: set by onElementTapped, then applied and cleared
	 * by onClick.
	 */
	private ComponentValue selectedItem = null;

	/**
	 * Builds one formatted readout per schematic label, matched by name. The inductance field must
	 * already be current, because capacitance, frequency, wire length and pitch are derived here
	 * and not stored.
	 */
	private ArrayList buildReadouts()
		{
		final ArrayList readouts = new ArrayList();
		readouts.add(new ComponentValue(null, "R", -49, UnitFormatter.formatConverted(radius, LengthUnit2.mm, unit)));
		readouts.add(new ComponentValue(null, "D", -49, UnitFormatter.formatConverted(radius + radius, LengthUnit2.mm, unit)));
		readouts.add(new ComponentValue(null, "L", -49, UnitFormatter.formatConverted(length, LengthUnit2.mm, unit)));
		readouts.add(new ComponentValue(null, "T", -49, TheApp.formatString(R.string.AirIndTurn1, UnitFormatter.formatNumber(turns))));
		readouts.add(new ComponentValue(null, "I", -49, TheApp.formatString(R.string.AirIndInd1, UnitFormatter.formatHenrys(inductance))));

		final double capacitance = computeCapacitance();
		readouts.add(new ComponentValue(null, "C", -49, TheApp.formatString(R.string.AirIndCap1, UnitFormatter.formatFarads(capacitance))));
		// Resonance of the coil's inductance with its own capacitance, f = 1/(2π√(LC)); for
		// example L = 10 µH and C = 1 pF give about 50.3 MHz.
		final double frequency = 1 / (2 * Math.PI * Math.sqrt(capacitance * inductance));
		readouts.add(new ComponentValue(null, "F", -49, TheApp.formatString(R.string.AirIndF1, UnitFormatter.formatHertz(frequency))));

		final double wireLength = computeWireLength();
		// For the defaults, 100 turns of 5 mm radius give about 3141.6 mm of wire, shown in the
		// display unit.
		readouts.add(new ComponentValue(null, "W", -49, TheApp.formatString(R.string.AirIndWire1, UnitFormatter.formatConverted(wireLength, LengthUnit2.mm, unit))));

		final double pitch = computePitch();
		readouts.add(new ComponentValue(null, "S", -49, UnitFormatter.formatConverted(pitch, LengthUnit2.mm, unit)));
		return readouts;
		}

	/**
	 * Rational function (1 + a1·κ + a2·κ²)/(1 + b1·κ); it equals 1 at κ = 0.
	 */
	private static double nagaokaFactor(double kappa)
		{
		final double a0 = 1, a1 = 0.383901, b1 = 0.258952, a2 = 0.017108;
		return (a0 + a1 * kappa + a2 * kappa * kappa) / (a0 + b1 * kappa);
		}

	/**
	 * Additive term for the short-coil branch; it is zero at κ = 0, so very short coils rely on
	 * the logarithmic term alone.
	 */
	private static double nagaokaOffset(double kappa)
		{
		final double a1 = +0.093842, a2 = +0.002029, a3 = -0.000801;
		return (a1 + a2 * kappa + a3 * kappa * kappa) * kappa;
		}

	/**
	 * Returns henries from the stored millimeter values and picks one of two fits by the coil's
	 * proportions, so the argument passed to nagaokaFactor is at most 1 in both branches.
	 */
	private double computeInductance()
		{
		// Convert all lengths to SI units (meters).
		final double r = radius * 1e-3;
		final double l = length * 1e-3;

		// With the defaults, r = 5 mm and l = 30 mm give D = 10 mm ≤ 30 mm, so the long branch
		// runs with an argument of (10/30)² ≈ 0.111.
		if (r + r <= l)
			{
			// Long coil: diameter not larger than length.
			final double k = (nagaokaFactor(4 * r * r / (l * l)) - 8 * r / (3 * Math.PI * l)) * 1.2566370624663596e-06;  // Times vacuum permeability
			// Applies the factor to N²·πr²/l; the 8r/(3πl) term lowers it more as the coil gets
			// wider relative to its length.
			return k * turns * turns * Math.PI * r * r / l;
			}
		else
			{
			// Short coil: diameter larger than length.
			final double kappa = l * l / (4 * r * r);
			final double k = ((Math.log(8 * r / l) - 0.5) * nagaokaFactor(kappa) + nagaokaOffset(kappa)) * 1.2566370624663596e-06;  // Times vacuum permeability
			// Here the result scales with the radius instead of area over length, and the
			// logarithm needs l > 0, which setValue keeps.
			return k * turns * turns * r;
			}
		}

	private double computeCapacitance()
		{
		final double d = LengthUnit2.cm.convert(radius + radius, LengthUnit2.mm);  // Coil diameter in centimeters
		final double l = length / (radius + radius);  // Coil length-to-diameter ratio
		// Works on the diameter in centimeters and the length-to-diameter ratio; for the defaults
		// d = 1 cm and the ratio is 30/10 = 3. The factor 1e-12 turns the result into farads.
		return 1e-12 * d * (0.299267 + 0.1012 * l + 0.0705822 / l + 3.568348e-6 / (l * l));  // Farads
		}

	private double computeWireLength()
		{ return turns * 2 * Math.PI * radius; }

	/**
	 * Spacing between turns in millimeters; the defaults give 30/100 = 0.3 mm.
	 */
	private double computePitch()
		{ return length / turns; }

	/**
	 * Zero and negative values are rejected, so length and turns stay positive for later
	 * divisions. T and I keep the coil length, so the pitch changes.
	 */
	private void setValue(String name, double value) throws AnalysisException
		{
		if (value <= 0) throw new AnalysisException(TheApp.formatString(R.string.SchExInvalidVal1, name));
		switch (name)
			{
			case "T":
				turns = value;
				break;
			// Divides by the stored inductance; for example, raising 10 µH to 40 µH multiplies the
			// turns by √4 = 2.
			case "I":
				// The inductance grows with the square of the turns, so the turns are scaled to it.
				turns *= Math.sqrt(value / inductance);
				break;
			// A pitch becomes a length as pitch × turns and then falls through to the L case, so
			// 0.5 mm at 100 turns sets a 50 mm length.
			case "S":
				value *= turns;
			case "L":
				length = value;
				break;
			// A diameter is halved and falls through to R, so only the radius is stored.
			case "D":
				value *= 0.5;
			case "R":
				radius = value;
				break;
			default:
			}
		// Each accepted edit recomputes the inductance here, so buildReadouts sees a value that
		// matches the inputs.
		inductance = computeInductance();
		}

	@Override final void resetState()
		{
		// Defaults are millimeter display, 5 mm radius, 30 mm length and 100 turns; the inductance
		// is computed before the readouts that depend on it.
		unit = LengthUnit2.mm;
		radius = 5;
		length = 30;
		turns = 100;
		inductance = computeInductance();
		final ArrayList readouts = buildReadouts();
		schematic.setValues(readouts, 0);
		schematic.invalidate();
		}

	@Override public final void onClick(View view)
		{
		if (view.getId() == R.string.BtnPropOkId && selectedItem != null)
			{
			try
				{
				double value = selectedItem.primaryValue;
				// Length values carry their chosen unit in extraRows. The value is converted back
				// to millimeters, and that unit also becomes the display unit for every length
				// readout.
				if (selectedItem.kind == -36)
					value = LengthUnit2.mm.convert(value, unit = (LengthUnit2)selectedItem.extraRows);
				setValue(selectedItem.name, value);
				final ArrayList readouts = buildReadouts();
				schematic.setValues(readouts, 0);
				schematic.invalidate();
				}
			catch (AnalysisException ex)
				{ UiHelper.showErrorText(getActivity(), ex.getMessage()); }
			}
		// Cleared on any click, including a cancel, so a later tap on a label with no case does
		// not reopen the dialog with a stale value.
		selectedItem = null;
		}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		final ArrayList elements = new ArrayList();
		// Each turn is three half ellipses around one center: a thick body, plus thin outlines 7.5
		// units outside and inside it. The four turns sit 40 units apart.
		elements.add(new Ellipse(100, 100, 30, 75, 135, 270, 0xFFC5875A, 15));
		elements.add(new Ellipse(100, 100, 37.5f, 82.5f, 135, 270, 0xFF7D5E3F, 3));
		elements.add(new Ellipse(100, 100, 22.5f, 67.5f, 135, 270, 0xFF7D5E3F, 3));
		elements.add(new Ellipse(140, 100, 30, 75, 135, 270, 0xFFC5875A, 15));
		elements.add(new Ellipse(140, 100, 37.5f, 82.5f, 135, 270, 0xFF7D5E3F, 3));
		elements.add(new Ellipse(140, 100, 22.5f, 67.5f, 135, 270, 0xFF7D5E3F, 3));
		elements.add(new Ellipse(180, 100, 30, 75, 135, 270, 0xFFC5875A, 15));
		elements.add(new Ellipse(180, 100, 37.5f, 82.5f, 135, 270, 0xFF7D5E3F, 3));
		elements.add(new Ellipse(180, 100, 22.5f, 67.5f, 135, 270, 0xFF7D5E3F, 3));
		elements.add(new Ellipse(220, 100, 30, 75, 135, 270, 0xFFC5875A, 15));
		elements.add(new Ellipse(220, 100, 37.5f, 82.5f, 135, 270, 0xFF7D5E3F, 3));
		elements.add(new Ellipse(220, 100, 22.5f, 67.5f, 135, 270, 0xFF7D5E3F, 3));

		// Lead wires at both ends, drawn with the same thick body and thin edge lines as the
		// turns.
		elements.add(new Polyline(0xFFC5875A, 15, new float[] { 45, 80 }, new float[] { 47, 47 }));
		elements.add(new Polyline(0xFF7D5E3F, 3, new float[] { 45, 80 }, new float[] { 47 - 7.5f, 47 - 7.5f }));
		elements.add(new Polyline(0xFF7D5E3F, 3, new float[] { 45, 70 }, new float[] { 47 + 7.5f, 47 + 7.5f }));
		elements.add(new Polyline(0xFFC5875A, 15, new float[] { 240, 275 }, new float[] { 47, 47 }));
		elements.add(new Polyline(0xFF7D5E3F, 3, new float[] { 240, 275 }, new float[] { 47 - 7.5f, 47 - 7.5f }));
		elements.add(new Polyline(0xFF7D5E3F, 3, new float[] { 250, 275 }, new float[] { 47 + 7.5f, 47 + 7.5f }));

		// Dimension and text labels carry the names used by buildReadouts and matched in
		// onElementTapped.
		elements.add(new Dimension("R", 3, 107.5f, 175, 100, 300));
		elements.add(new Dimension("D", 3, 47, 175, 100, 425));
		elements.add(new Dimension("L", 1, 100, 220, 175, 225));
		elements.add(new Dimension("S", 2, 120, 160, 50, 0));

		elements.add(new TextLabel("T", 50, 275));
		elements.add(new TextLabel("I", 250, 275));
		elements.add(new TextLabel("C", 250, 250));
		elements.add(new TextLabel("F", 250, 225));
		elements.add(new TextLabel("W", 250, 200));
		schematic = new SchematicView(getActivity(), this, true);
		schematic.setSchematic(elements, 25, 0, 525, 300);
		// The view must exist before resetState, which pushes the first readouts into it.
		resetState();
		return schematic;
		}

	@Override public final void onElementTapped(int index, SchematicElement element)
		{
		if (!(element instanceof Labeled)) return;
		final String name = ((Labeled)element).getLabel();
		switch (name)
			{
			case "D":
				// Lengths are offered in the current display unit, converted from the stored
				// millimeters; pitch is computed on demand because it is not stored.
				final double diameter = unit.convert(radius + radius, LengthUnit2.mm);
				selectedItem = new ComponentValue(null, name, -36, diameter, unit);
				break;
			case "R":
				final double r = unit.convert(radius, LengthUnit2.mm);
				selectedItem = new ComponentValue(null, name, -36, r, unit);
				break;
			case "L":
				final double l = unit.convert(length, LengthUnit2.mm);
				selectedItem = new ComponentValue(null, name, -36, l, unit);
				break;
			case "S":
				final double s = unit.convert(computePitch(), LengthUnit2.mm);
				selectedItem = new ComponentValue(null, name, -36, s, unit);
				break;
			case "T":
				// Turns and inductance have no length unit and pass the value itself in both
				// slots.
				selectedItem = new ComponentValue(null, name, -38, turns, turns);
				break;
			case "I":
				selectedItem = new ComponentValue(null, name, -38, inductance, inductance);
			default:
			}
		// Opens the dialog only when a value was selected; the fragment is the click listener, so
		// onClick receives the result.
		if (selectedItem != null) PropertyDialog.show(getActivity(), this, false, selectedItem, null, null, null);
		}

	@Override public final void onSelectionChanged(int index) {}
	}
