/*
 * Computes seven resonant frequencies of a rectangular block from its width, length and thickness,
 * and shows them beside a drawing with three dimension lines. Tapping a dimension opens
 * PropertyDialog with the value in the current display unit. onClick converts the value back to
 * millimetres, stores it through setValue, reruns computeResonances and refreshes the labels with
 * buildItems. The sizes are always kept in millimetres; unit changes only how they are shown and
 * edited.
 */
package com.garsavio.tools;

import android.view.View;
import android.view.WindowManager;

import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.LengthUnit2;
import calc2.UnitFormatter;
import schematic.Dimension;
import schematic.Rectangle;
import schematic.SchematicElement;
import schematic.TextLabel;
import ui2.PropertyDialog;
import ui2.SchematicView;
import ui2.UiHelper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * PCB trace resonance parameters
 *
 */
public final class PcbTraceFragment extends BaseCircuitFragment implements SchematicView.SchematicListener, android.view.View.OnClickListener {
	private android.app.Activity activity = null; // just cache
	private SchematicView graph = null;

	private ComponentValue selected = null;
	private LengthUnit2 unit = LengthUnit2.mm;
	private double width = 0.0; // [mm]
	private double length = 0.0;
	private double thickness = 0.0;
	// 7 resonance frequencies, sorted ascending
	private final double[] resonances = new double[7];

	// after sorting the first value is the lowest and the last the highest
	private void computeResonances()
	{
		// Each resonance is c/2·sqrt((m/W)²+(n/T)²+(p/L)²) for the seven non-zero choices of m, n
		// and p from {0,1}. With the defaults L=50, W=20 and T=5 mm, the sorted results are about
		// 3, 7.5, 8.08, 30, 30.15, 30.92 and 31.07 GHz.
		final double l2 = 1.0 / (this.width * this.width);
		final double h2 = 1.0 / (this.thickness * this.thickness);
		final double L2 = 1.0 / (this.length * this.length);

		// 1.5e11 is half the speed of light in mm/s
		this.resonances[0] = Math.sqrt(L2) * 1.5e11;
		this.resonances[1] = Math.sqrt(h2) * 1.5e11;
		this.resonances[2] = Math.sqrt(h2 + L2) * 1.5e11;
		this.resonances[3] = Math.sqrt(l2) * 1.5e11;
		this.resonances[4] = Math.sqrt(l2 + L2) * 1.5e11;
		this.resonances[5] = Math.sqrt(l2 + h2) * 1.5e11;
		this.resonances[6] = Math.sqrt(l2 + h2 + L2) * 1.5e11;
		// After sorting, the index no longer tells which mode a frequency belongs to; the labels
		// just rank them from lowest to highest.
		Arrays.sort(this.resonances); // first is min and last is max
	}

	// just prepare BOM-like list
	private ArrayList buildItems()
	{
		ArrayList<ComponentValue> items = new ArrayList<>();

		// R0 to R6 match the sorted array indexes, so R0 on the drawing is always the lowest
		// frequency.
		items.add(new ComponentValue(null, "R0", -49,
			UnitFormatter.formatHertz(this.resonances[0])));
		items.add(new ComponentValue(null, "R1", -49,
			UnitFormatter.formatHertz(this.resonances[1])));
		items.add(new ComponentValue(null, "R2", -49,
			UnitFormatter.formatHertz(this.resonances[2])));
		items.add(new ComponentValue(null, "R3", -49,
			UnitFormatter.formatHertz(this.resonances[3])));
		items.add(new ComponentValue(null, "R4", -49,
			UnitFormatter.formatHertz(this.resonances[4])));
		items.add(new ComponentValue(null, "R5", -49,
			UnitFormatter.formatHertz(this.resonances[5])));
		items.add(new ComponentValue(null, "R6", -49,
			UnitFormatter.formatHertz(this.resonances[6])));

		// The stored millimetre values are converted into the chosen unit only for display.
		final String s1 = UnitFormatter.formatConverted(this.length, LengthUnit2.mm, this.unit);
		items.add(new ComponentValue(null, "L", -49, s1));
		final String s2 = UnitFormatter.formatConverted(this.width, LengthUnit2.mm, this.unit);
		items.add(new ComponentValue(null, "W", -49, s2));
		final String s3 = UnitFormatter.formatConverted(this.thickness, LengthUnit2.mm, this.unit);
		items.add(new ComponentValue(null, "T", -49, s3));

		return items;
	}

	private ArrayList buildShapes()
	{
		ArrayList<SchematicElement> items = new ArrayList();

		// The drawing is fixed and does not scale with the values: T spans y 0 to 50 of the upper
		// rectangle, L spans y 50 to 250 of the lower one, and W spans x 0 to 200.
		items.add(new Rectangle(0xffc66b70, 0, 50, 200, 250));
		items.add(new Rectangle(0xff864b40, 0, 0, 200, 50));
		items.add(new Dimension("W", 1, 0, 200, 0, -40));
		items.add(new Dimension("L", 3, 50, 250, 200, 240));
		items.add(new Dimension("T", 3, 0, 50, 200, 240));
		items.add(new TextLabel("R0", 140, -70, 2));
		items.add(new TextLabel("R1", 140, -95, 2));
		items.add(new TextLabel("R2", 140, -120, 2));
		items.add(new TextLabel("R3", 140, -145, 2));
		items.add(new TextLabel("R4", 140, -170, 2));
		items.add(new TextLabel("R5", 140, -195, 2));
		items.add(new TextLabel("R6", 140, -220, 2));

		return items;
	}

	/**
	 * Only the three sizes are reset; the display unit chosen earlier is kept.
	 */
	private void setDefaults()
	{
		this.length = 50.0; // mm
		this.width = 20.0;
		this.thickness = 5.0;

		computeResonances();
	}

	// Delegate calls from dialog
	private void setValue(final String name, final double v) throws AnalysisException
	{
		// Refusing zero and negative sizes keeps the 1/x² terms in computeResonances finite; an
		// unknown name changes nothing.
		if (v <= 0.0)
			throw new AnalysisException(this.activity.getString(R.string.SchExInvalidVal1, name));

		switch (name) {
		case "W": // W
			this.width = v;
			break;
		case "L": // length
			this.length = v;
			break;
		case "T":
			this.thickness = v;
			break;
		}
	}

	// callback
	@Override
	public final void onSelectionChanged(final int factor)
	{ }

	@Override
	public final void onElementTapped(final int ifg, final SchematicElement item)
	{
		// Only dimension lines start an edit, but the dialog check below sits outside this branch,
		// so a tap elsewhere reopens any selection that is still pending.
		if (item instanceof Dimension) {
			final Dimension dim = (Dimension)item;
			final String tag = dim.label;
			ComponentValue v = null;

			// Collect 'properties' of component to be edited and prepare it
			switch (tag) {
			case "W": // W
				// The dialog gets the value already converted into the current unit along with
				// that unit, so the user can edit it in either.
				v = new ComponentValue(null, tag, this.activity.getString(R.string.CalcLblPcbTW),
							-36,
							this.unit.convert(this.width, LengthUnit2.mm), this.unit
							);
				break;
			case "L": // length
				v = new ComponentValue(null, tag, this.activity.getString(R.string.CalcLblPcbLength),
							-36,
							this.unit.convert(this.length, LengthUnit2.mm), this.unit
							);
				break;
			case "T":
				v = new ComponentValue(null, tag, this.activity.getString(R.string.CalcLblPcbThick),
							-36,
							this.unit.convert(this.thickness, LengthUnit2.mm), this.unit
							);
				break;
			}

			// an unknown label keeps the previous selection
			if (v != null)
				this.selected = v;
		}

		if (this.selected != null) {
			PropertyDialog.show(this.activity, this,
							false,
							this.selected, // element to edit
							null, null, null
							);
		}
	}

	/**
	 * Restores the default input values and recomputes the results.
	 */
	@Override
	final void resetState()
	{
		setDefaults(); // will recompute

		// will recompute via buildItems()
		this.graph.setValues(buildItems(), 0);
		this.graph.invalidate();
	}

	// Callback to save dialog
	@Override
	public final void onClick(android.view.View v)
	{
		if (v.getId() == R.string.BtnPropOkId && this.selected != null) {
			try {
				double vx = this.selected.primaryValue; // in scaled units

				// Kind -36 marks the length entries built in onElementTapped; extraRows then holds
				// the unit picked in the dialog, which also becomes the new display unit.
				if (this.selected.kind == -36) {
					// remember the chosen unit and convert the value back to mm
					this.unit = (LengthUnit2)(this.selected.extraRows);
					vx = LengthUnit2.mm.convert(vx, this.unit);
				}

				setValue(this.selected.name, vx);
				computeResonances();

				// will recompute via buildItems()
				this.graph.setValues(buildItems(), 0);
				this.graph.invalidate();
			} catch (AnalysisException ex) {
				UiHelper.showErrorText(this.activity, ex.getMessage());
			}
		}

		this.selected = null;
	}

	@Override
    public final View onCreateView(
		 final android.view.LayoutInflater inflater,
		 final android.view.ViewGroup parent, final android.os.Bundle state)
	{
		// The activity is cached for string lookups, dialogs and error messages in the callbacks.
		final android.app.Activity ac = this.activity = getActivity();

		this.graph = new SchematicView(ac, this, true);
		// The view bounds run from the R6 label at y=-220 down to the bottom of the lower
		// rectangle at y=250.
		this.graph.setSchematic(buildShapes(), 0f, -220f, 300f, 250f);

		// Will reset to default; this also will recompute graph.
		resetState();

		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        return this.graph;
	}
}
