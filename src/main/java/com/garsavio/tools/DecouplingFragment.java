/*
 * Models three capacitors in parallel, each with its own series resistance and inductance, sharing
 * an RMS current at one frequency, and shows each branch's impedance, current and ESR loss on a
 * schematic plus a current-versus-frequency chart. Tapping a labeled part in onElementTapped
 * stores a ComponentValue in selected and opens PropertyDialog. Confirming it calls onClick, which
 * writes the value through setValue and then recomputes everything with buildItems and
 * updateGraph. The double fields are the only inputs, and every output is derived from them on
 * each refresh. onCreateView must build both views before resetState, because resetState and
 * updateGraph draw into them.
 */
package com.garsavio.tools;

import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.UnitFormatter;
import schematic.Component;
import schematic.Junction;
import schematic.Labeled;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;
import ui2.ChartView;
import ui2.PropertyDialog;
import ui2.SchematicView;
import ui2.UiHelper;

import java.util.ArrayList;

/**
 * Decoupling Capacitor Selection
 *
 * Three capacitors with some ESR and inductance. Current flow and frequency.
 */
public final class DecouplingFragment extends BaseCircuitFragment implements android.view.View.OnClickListener, SchematicView.SchematicListener {
	private SchematicView schematic = null;
	private ChartView graph = null;

	/**
	 * Holds the value being edited in the dialog; onElementTapped sets it and onClick consumes it
	 * and always clears it afterwards.
	 */
	private ComponentValue selected = null;
	private double frequency = 0.0; // [Hz]
	private double current = 0.0; // [A]
	private double capacitance1 = 0.0; // F
	private double capacitance2 = 0.0; // F
	private double capacitance3 = 0.0; // F
	private double esr1 = 0.0; // Ohms
	private double esr2 = 0.0; // Ohms
	private double esr3 = 0.0; // Ohms
	private double esl1 = 0.0; // H
	private double esl2 = 0.0; // H
	private double esl3 = 0.0; // H

	// freq is the angular frequency (omega)
	private static double impedance(final double freq, final double c, final double r, final double l)
	{
		// Net reactance is the capacitive part 1/(ωC) minus the inductive part ωL, and the
		// magnitude is sqrt(R²+X²). For C1 defaults at 100 kHz (ω≈628319), 1/(ωC)≈15.92 Ω and
		// ωL≈0.0006 Ω, so with R=0.1 the result is |Z|≈15.92 Ω.
		final double xc = 1.0 / (freq * c) - freq * l;

		return Math.sqrt(r * r + xc * xc);
	}

	// NOTE omega =2 * pi * frequency
	// NOTE just prepare BOM-like list
	private ArrayList buildItems()
	{
		ArrayList<ComponentValue> items = new ArrayList<>();
		String s;

		s = TheApp.formatString(R.string.CalcSchCurrRms1, UnitFormatter.formatAmps(this.current));
		items.add(new ComponentValue(null, "I", -49, s));

		s = TheApp.formatString(R.string.CalcSchF1, UnitFormatter.formatHertz(this.frequency));
		items.add(new ComponentValue(null, "F", -49, s));

		items.add(new ComponentValue(null, "C1", 4, this.capacitance1, this.capacitance1));
		items.add(new ComponentValue(null, "C2", 4, this.capacitance2, this.capacitance2));
		items.add(new ComponentValue(null, "C3", 4, this.capacitance3, this.capacitance3));
		items.add(new ComponentValue(null, "ESR1", 1, this.esr1, this.esr1));
		items.add(new ComponentValue(null, "ESR2", 1, this.esr2, this.esr2));
		items.add(new ComponentValue(null, "ESR3", 1, this.esr3, this.esr3));
		items.add(new ComponentValue(null, "ESL1", 7, this.esl1, this.esl1));
		items.add(new ComponentValue(null, "ESL2", 7, this.esl2, this.esl2));
		items.add(new ComponentValue(null, "ESL3", 7, this.esl3, this.esl3));

		final double omega = 2.0 * Math.PI * this.frequency;

		final double z1 = impedance(omega, this.capacitance1, this.esr1, this.esl1);
		final double z2 = impedance(omega, this.capacitance2, this.esr2, this.esl2);
		final double z3 = impedance(omega, this.capacitance3, this.esr3, this.esl3);

		items.add(new ComponentValue(null, "Z1", -49, UnitFormatter.formatOhms(z1)));
		items.add(new ComponentValue(null, "Z2", -49, UnitFormatter.formatOhms(z2)));
		items.add(new ComponentValue(null, "Z3", -49, UnitFormatter.formatOhms(z3)));

		// Combines the branch magnitudes like resistors, ignoring phase. Each branch current
		// I·sqrt(zp/z) makes the squares sum to I², because Σ zp/z = 1. With the defaults
		// z1≈15.92, z2≈1.59 and z3≈0.081 Ω give zp≈0.077 Ω and i3≈0.97 A. Since setValue keeps
		// every ESR above zero, each z is at least its ESR, so the 1/z terms never divide by zero.
		final double zp = 1.0 / (1.0 / z1 + 1.0 / z2 + 1.0 / z3);

		// NOTE we do not compute phase here
		final double i1 = this.current * Math.sqrt(zp / z1);
		final double i2 = this.current * Math.sqrt(zp / z2);
		final double i3 = this.current * Math.sqrt(zp / z3);

		items.add(new ComponentValue(null, "I1", -49, UnitFormatter.formatAmps(i1)));
		items.add(new ComponentValue(null, "I2", -49, UnitFormatter.formatAmps(i2)));
		items.add(new ComponentValue(null, "I3", -49, UnitFormatter.formatAmps(i3)));

		// Loss per capacitor is i²·ESR; for C3 with the defaults that is about 0.97²·0.08 ≈ 0.076
		// W.
		items.add(new ComponentValue(null, "P1", -49, UnitFormatter.formatWatts(i1 * i1 * this.esr1)));
		items.add(new ComponentValue(null, "P2", -49, UnitFormatter.formatWatts(i2 * i2 * this.esr2)));
		items.add(new ComponentValue(null, "P3", -49, UnitFormatter.formatWatts(i3 * i3 * this.esr3)));

		return items;
	}

	private void updateGraph()
	{
		// range goes from 1/10 of the frequency to 1000 times the frequency,
		// both rounded to a decade
		double fmin = this.frequency / 10.0;
		// Both chart limits are rounded to the nearest power of ten, and the lower one is kept at
		// 0.01 Hz or more. At 100 kHz the chart runs from 10 kHz to 100 MHz; at 30 kHz, fmin=3 kHz
		// gives log10≈3.48, which rounds to 1 kHz.
		fmin = Math.max(0.01, Math.pow(10.0, (double)Math.round(Math.log10(fmin))));
		final double fmax = Math.pow(10.0, (double)Math.round(Math.log10(this.frequency * 1000)));

	    final int count = 512;
	    final ArrayList<ChartView.Sample> data = new ArrayList(count);

		// Scale is LOG2
		final double k1 = Math.log(2.0);
		final double log2fmax = Math.log(fmax) / k1;
		final double log2fmin = Math.log(fmin) / k1;
		// The 512 samples are spaced evenly in log2 between the limits, and exp(log2·ln2) turns
		// each back into Hz; for 10 kHz to 100 MHz the step is about 0.026 octave.
		final double step = (log2fmax - log2fmin) / (double)(count - 1);

		// next odd harmonic of the meander
		double nextHarmonic = this.frequency;
		// sign walks the odd harmonic numbers 1, 3, 5, and nextHarmonic is the frequency times
		// that number.
		int sign = 1;

	    for (int i = 0; i < count; i++) {
	        final double f = Math.exp((log2fmin + i * step) * k1);
	        final double omega = 2.0 * Math.PI * f;

			final double z1 = impedance(omega, this.capacitance1, this.esr1, this.esl1);
			final double z2 = impedance(omega, this.capacitance2, this.esr2, this.esl2);
			final double z3 = impedance(omega, this.capacitance3, this.esr3, this.esl3);

			final double zp = 1.0 / (1.0 / z1 + 1.0 / z2 + 1.0 / z3);

			// NOTE we do not compute phase here

			// Last is 0 (not visible) or 'odd' harmonic value
			double lastValue = 0.0;

			// The first sample at or above each odd multiple gets I/n and every other sample gets
			// zero. At most one harmonic is advanced per sample; at 100 kHz the marks are 1 A near
			// 100 kHz and 0.33 A from 300 kHz.
			if (f >= nextHarmonic) {
				// Meander Fourier harmonic magnitude
				lastValue = this.current / (double)sign;
				sign += 2;
				nextHarmonic = this.frequency * sign;
			}

			final double i1 = this.current * Math.sqrt(zp / z1);
			final double i2 = this.current * Math.sqrt(zp / z2);
			final double i3 = this.current * Math.sqrt(zp / z3);

			// The series order here, three capacitor currents then the marker, must match the
			// legend and the seriesColor indexes used in onCreateView.
			final double[] currents = {i1, i2, i3, lastValue};
	        final ChartView.Sample sample = new ChartView.Sample(f, currents);
	        data.add(sample);
	    }

	    this.graph.clearAnnotations();
	    final String[] legend = {
	    	TheApp.formatString(R.string.CalcLblCurrent1, "C1"), // C1
	    	TheApp.formatString(R.string.CalcLblCurrent1, "C2"), // C2
	    	TheApp.formatString(R.string.CalcLblCurrent1, "C3"), // C3
	    	TheApp.formatString(R.string.CalcLblMeander), // Meander
	    };
	    this.graph.addLegend(legend, 1);

	    // draw current graph
        this.graph.setData(data,
			 4, 1,
			 null, 0.0,
			 UnitFormatter::formatHertz,
			 UnitFormatter::formatAmps
			 );
	}

	// Delegate calls from dialog
	private void setValue(final String name, final double v) throws AnalysisException
	{
		// Zero and negative values are refused for every field, which keeps the impedance and
		// current sums finite; an unknown name passes the check and changes nothing.
		if (v <= 0.0)
			throw new AnalysisException(TheApp.formatString(R.string.SchExInvalidVal1, name));

		switch (name) {
		case "F": // Hz 
			this.frequency = v;
			break;
		case "I": // A
			this.current = v;
			break;
		case "C1": // F
			this.capacitance1 = v;
			break;
		case "C2":
			this.capacitance2 = v;
			break;
		case "C3":
			this.capacitance3 = v;
			break;
		case "ESR1": // Ohms
			this.esr1 = v;
			break;
		case "ESR2":
			this.esr2 = v;
			break;
		case "ESR3":
			this.esr3 = v;
			break;
		case "ESL1": // H
			this.esl1 = v;
			break;
		case "ESL2":
			this.esl2 = v;
			break;
		case "ESL3":
			this.esl3 = v;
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
		if (item instanceof Labeled) {
			final Labeled labeled = (Labeled)item;
			final String tag = labeled.getLabel();
			ComponentValue v = null;

			// Collect 'properties' of component to be edited and prepare it
			switch (tag) {
			case "F": // Hz 
				v = new ComponentValue(null, tag, -18, this.frequency, this.frequency);
				break;
			case "I": // A
				v = new ComponentValue(null, tag, -12, this.current, this.current);
				break;
			case "C1":
				v = new ComponentValue(null, tag, 4, this.capacitance1, this.capacitance1);
				break;
			case "C2":
				v = new ComponentValue(null, tag, 4, this.capacitance2, this.capacitance2);
				break;
			case "C3":
				v = new ComponentValue(null, tag, 4, this.capacitance3, this.capacitance3);
				break;
			case "ESR1": // Ohms
				v = new ComponentValue(null, tag, 1, this.esr1, this.esr1);
				break;
			case "ESR2":
				v = new ComponentValue(null, tag, 1, this.esr2, this.esr2);
				break;
			case "ESR3":
				v = new ComponentValue(null, tag, 1, this.esr3, this.esr3);
				break;
			case "ESL1": // H
				v = new ComponentValue(null, tag, 7, this.esl1, this.esl1);
				break;
			case "ESL2":
				v = new ComponentValue(null, tag, 7, this.esl2, this.esl2);
				break;
			case "ESL3":
				v = new ComponentValue(null, tag, 7, this.esl3, this.esl3);
				break;
			}

			// an unknown label keeps the previous selection
			if (v != null)
				this.selected = v;

			// An unrecognised label leaves selected as it was, so a selection that was never
			// cleared is shown again.
			if (this.selected != null) {
				PropertyDialog.show(getActivity(), this,
								false,
								this.selected, // element to edit
								null, null, null
								);
			}
		}
	}

	/**
	 * Restores the default input values and recomputes the results.
	 */
	@Override
	final void resetState()
	{
		// Both the schematic and the graph must already exist, because the end of this method
		// draws into them.
		this.frequency = 100e3; // 100kHz
		this.current = 1.0; // 1A
		this.capacitance1 = 0.1e-6; // F
		this.capacitance2 = 1e-6; // F
		this.capacitance3 = 100e-6; // F
		this.esr1 = 0.1; // Ohms
		this.esr2 = 0.05; // Ohms
		this.esr3 = 0.08; // Ohms
		this.esl1 = 1e-9; // H
		this.esl2 = 1e-9; // H
		this.esl3 = 4e-9; // H

		// will recompute via buildItems()
		this.schematic.setValues(buildItems(), 0);
		this.schematic.invalidate();

		updateGraph(); // initial value computation
	}

	// Callback to save dialog
	@Override
	public final void onClick(View v)
	{
		// Only the OK button with a pending selection applies the edit. If setValue throws, it
		// does so before assigning, so the old inputs and display stay unchanged and only an error
		// is shown.
		if (v.getId() == R.string.BtnPropOkId && this.selected != null) {
			try {
				setValue(this.selected.name, this.selected.primaryValue);
				// will recompute via buildItems()
				this.schematic.setValues(buildItems(), 0);
				this.schematic.invalidate();
				updateGraph();
			} catch (AnalysisException ex) {
				UiHelper.showErrorText(getActivity(), ex.getMessage());
			}
		}

		this.selected = null;
	}

	@Override
    public final View onCreateView(
		 final android.view.LayoutInflater inflater,
		 final android.view.ViewGroup parent, final android.os.Bundle state)
	{
		final android.app.Activity ac = getActivity();
		// The chart is created first because the schematic's color markers take their colors from
		// its series.
		this.graph = new ChartView(ac);

		final ArrayList<SchematicElement> elements = new ArrayList();

		// Add three caps, three ESRs and three ESLs
		elements.add(new Component(125f, 175f, SchematicElement.CAPACITOR_VERTICAL,
			"C1", 5f, 0f, 5f, -40f)); // C1
		elements.add(new Component(300f, 175f, SchematicElement.CAPACITOR_VERTICAL,
			"C2", 5f, 0f, 5f, -40f)); // C2
		elements.add(new Component(475f, 175f, SchematicElement.CAPACITOR_VERTICAL,
			"C3", 5f, 0f, 5f, -40f)); // C3
		elements.add(new Component(50f, 125f, SchematicElement.RESISTOR,
			"ESR1", 0f, 20f, 0f, -35f)); // ESR1
		elements.add(new Component(225f, 125f, SchematicElement.RESISTOR,
			"ESR2", 0f, 20f, 0f, -35f)); // ESR2
		elements.add(new Component(400f, 125f, SchematicElement.RESISTOR,
			"ESR3", 0f, 20f, 0f, -35f)); // ESR3
		elements.add(new Component(50f, 50f, SchematicElement.INDUCTOR,
			"ESL1", -25f, -25f, 30f, -25f)); // ESL1
		elements.add(new Component(225f, 50f, SchematicElement.INDUCTOR,
			"ESL2", -25f, -25f, 30f, -25f)); // ESL2
		elements.add(new Component(400f, 50f, SchematicElement.INDUCTOR,
			"ESL3", -25f, -25f, 30f, -25f)); // ESL3

		// Add wires
		elements.add(new Polyline(new float[]{0f, 475f}, new float[]{200f, 200f}));
		elements.add(new Polyline(new float[]{0f, 525f, 525f}, new float[]{0f, 0f, 50f}));
		elements.add(new Polyline(new float[]{25f, 25f}, new float[]{50f, 125f}));
		elements.add(new Polyline(new float[]{200f, 200f}, new float[]{50f, 125f}));
		elements.add(new Polyline(new float[]{375f, 375f}, new float[]{50f, 125f}));
		elements.add(new Polyline(new float[]{175f, 175f}, new float[]{0f, 50f}));
		elements.add(new Polyline(new float[]{350f, 350f}, new float[]{0f, 50f}));

		// Junction dots
		elements.add(new Junction(0, 0));
		elements.add(new Junction(0, 200));
		elements.add(new Junction(175, 0));
		elements.add(new Junction(125, 200));
		elements.add(new Junction(350, 0));
		elements.add(new Junction(300, 200));

		// Color markers matching the chart series
		elements.add(new Polyline(this.graph.seriesColor(0), 7f, new float[]{75f, 125f}, new float[]{10f, 10f}));
		elements.add(new Polyline(this.graph.seriesColor(1), 7f, new float[]{250f, 300f}, new float[]{10f, 10f}));
		elements.add(new Polyline(this.graph.seriesColor(2), 7f, new float[]{425f, 475f}, new float[]{10f, 10f}));

		// Value labels
		elements.add(new TextLabel("I", 250f, 210f, 2));
		elements.add(new TextLabel("F", 250f, -75f, 2));
		elements.add(new TextLabel("I1", 110f, 175f, 1));
		elements.add(new TextLabel("I2", 285f, 175f, 1));
		elements.add(new TextLabel("I3", 460f, 175f, 1));
		elements.add(new TextLabel("Z1", 100f, -25f, 2));
		elements.add(new TextLabel("Z2", 275f, -25f, 2));
		elements.add(new TextLabel("Z3", 450f, -25f, 2));
		elements.add(new TextLabel("P1", 100f, -50f, 2));
		elements.add(new TextLabel("P2", 275f, -50f, 2));
		elements.add(new TextLabel("P3", 450f, -50f, 2));

		this.schematic = new SchematicView(ac, this, true);
		this.schematic.setSchematic(elements, 0f, -75f, 550f, 235f);

		// Will reset to default; this also will recompute graph
		resetState();

		final LinearLayout parentView = new LinearLayout(ac);
        parentView.setOrientation(LinearLayout.VERTICAL);
        parentView.setGravity(Gravity.CENTER_VERTICAL);
		// schematic and chart share the height equally
		final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			0, 1.0f);

		parentView.addView(this.schematic, lp);
		parentView.addView(this.graph, lp);

		// Keeps the window from resizing when the soft keyboard opens, so the two half-height
		// views stay in place.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        return parentView;
	}
}
