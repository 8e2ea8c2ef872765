/*
 * Shows a second-order low-pass response as an annotated sketch of its frequency and step
 * responses, and lets the user edit any one labelled quantity to recompute the rest. Quality,
 * cutoff frequency and gain are the stored state, with peak gain and overshoot cached by
 * setQuality; every other displayed figure is derived from them on demand. onCreateView builds the
 * drawing and then calls resetState, which needs both plotItems and schematicView already
 * assigned. Tapping a labelled element stores an editable ComponentValue in selectedProperty and
 * opens a dialog. The dialog's OK click runs applyProperty, then buildProperties regenerates every
 * label text and linkValues pushes it into the drawing before a repaint.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.ResonanceParam;
import calc2.UnitFormatter;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import schematic.ArrowLine;
import schematic.Component;
import schematic.Dimension;
import schematic.Labeled;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;
import ui2.PropertyDialog;
import ui2.SchematicView;
import ui2.UiHelper;

import java.util.ArrayList;

/**
 * Second-order low-pass response: frequency and step response parameters.
 */
public final class LowPassFilterFragment extends BaseCircuitFragment
		implements SchematicView.SchematicListener, View.OnClickListener
{
	/**
	 * Quality above which the magnitude rises over the DC gain before falling (about 0.7071), so
	 * isPeaking, peakFrequency and setQuality all branch on it.
	 */
	static final double invSqrt2 = 1.0 / Math.sqrt(2.0);
	private Activity activity = null;
	private SchematicView schematicView;
	private ArrayList plotItems;
	/**
	 * Value being edited in the property dialog; set by onElementTapped and cleared by every
	 * onClick, so an OK click applies the last tapped value at most once.
	 */
	private ComponentValue selectedProperty = null;
	/**
	 * Quality, cutoffFrequency and gain are independent; peakGain and overshoot depend on quality
	 * and are kept in step by calling setQuality after any quality change.
	 */
	private double quality = 0;
	private double cutoffFrequency = 0;
	private double gain = 0;
	private double peakGain = 0;
	private double overshoot = 0;
	
	// Template of the frequency response curve
	private static final float[] freqCurveY = {100,101,105,111.5f,119,127,134,141,147,150,149.75f,149,147.75f,145,141,136,130,122.5f,115,106,97,88,79,71,65,60};
	
	// Template of the step response curve
	private static final float[] stepCurveY = {0,6.75f,23.25f,44,65.25f,85,102,114.5f,123,125,123,119,111,97.25f,83,75,73.75f,72.75f,72.25f,72.5f,72.75f,73.25f,73.85f,74.4f,74.85f,75.15f};
	
	/**
	 * Real only for Q above 0.5, and setQuality calls it only from 1/√2 upward. Q = 1 gives 1 /
	 * √(1 − 0.25) ≈ 1.1547.
	 */
	private static double peakGainForQuality(double quality)
	{
		// PeakGain = Q / Sqrt(1 - 1/(4 Q^2))
		return quality / Math.sqrt(1 - 1.0 / (4.0 * quality * quality));
	}
	
	/**
	 * Ratio of the −3 dB passband edge to the cutoff. At Q = 1/√2, x = 0 and the ratio is 1; Q = 1
	 * gives x = 0.5 and √(0.5 + √1.25) ≈ 1.272; below 1/√2 x is negative and the ratio drops under
	 * 1.
	 */
	private static double passbandRatio(double quality)
	{
		// PassbandRatio = Sqrt(x + Sqrt(x^2 + 1)), x = 1 - 1/(2 Q^2)
		final double x = 1.0 - 1.0 / (2 * quality * quality);
		return Math.sqrt(x + Math.sqrt(x * x + 1));
	}
	
	/**
	 * Real only for Q above 0.5, which setQuality ensures. Q = 1: π/√3 ≈ 1.814, e^−1.814 ≈ 0.163,
	 * so 16.3 %.
	 */
	private static double overshootFromQuality(double quality)
	{
		// Overshoot% = Exp[-Pi/Sqrt(4 Q^2 - 1)] * 100
		return Math.exp(-Math.PI / Math.sqrt(4 * quality * quality - 1)) * 100.0;
	}
	
	/**
	 * Imaginary below Q = 1/√2, so callers test quality first. Q = 1 gives √0.5 ≈ 0.7071, a 707 Hz
	 * peak for a 1 kHz cutoff.
	 */
	private static double peakFrequencyRatio(double quality)
	{
		// PeakFrequencyRatio = Sqrt(1 - 1/(2 Q^2))
		return Math.sqrt(1 - 1.0 / (2.0 * quality * quality));
	}
	
	/**
	 * Inverse of phaseMargin. At 45°: tan = 1, c = √2, x = 3, d = (9 − 1)/4 = 2, Q = 2^0.25 ≈
	 * 1.189, and phaseMargin of that Q returns 45°.
	 */
	private static double qualityFromPhaseMargin(double phaseAngle)
	{
		// Q = (((c^2 + 1)^2 - 1) / 4)^(1/4), c = Sqrt(2) / Tan[A]
		final double cot = Math.sqrt(2) / Math.tan(Math.toRadians(phaseAngle));
		final double x = cot * cot + 1;
		final double d = (x * x - 1) / 4.0;
		// At 90° the tiny c² is lost when added to 1, so d comes out zero and this fallback
		// quality is returned.
		if (d <= 0)
			return 0.01; // fallback for an invalid angle
		return Math.pow(d, 0.25);
	}
	
	/**
	 * Uses the current cutoffFrequency; Q = 1 at 1 kHz gives 1 / (π · 1000) ≈ 318 µs.
	 */
	private double groupDelay()
	{
		// GroupDelay = Quality / (Pi * CutoffFrequency)
		return quality / Math.PI / cutoffFrequency;
	}
	
	private double phaseMargin()
	{
		// PM = ArcTan[Sqrt(2)/Sqrt(Sqrt(4Q^4 + 1) - 1)]
		if (quality <= 0)
			return 90;
		// Q = 1: √5 − 1 ≈ 1.236, its root ≈ 1.112, √2 / 1.112 ≈ 1.272, and atan gives about 51.8°.
		return Math.toDegrees(Math.atan(Math.sqrt(2) / Math.sqrt(Math.sqrt(4 * quality*quality * quality*quality + 1) - 1)));
	}
	
	/**
	 * Reports 0 Hz when there is no peak, which also keeps peakFrequencyRatio out of its imaginary
	 * range.
	 */
	private double peakFrequency()
	{
		// PeakFrequency = CutoffFrequency * PeakFrequencyRatio
		return cutoffFrequency * (quality > invSqrt2
			? peakFrequencyRatio(quality) : 0.0);
	}
	
	private double passbandFrequency()
	{
		// PassbandFrequency = CutoffFrequency * PassbandRatio
		return cutoffFrequency * passbandRatio(quality);
	}
	
	private double maxGain()
	{
		// MaxGain = Gain * PeakGain
		return gain * peakGain;
	}
	
	/**
	 * Q = 1 and gain 1 give 1.163, the top of the first overshoot.
	 */
	private double stepPeak()
	{
		// StepPeak = Gain * (1 + Overshoot / 100)
		return gain * (1 + overshoot / 100);
	}
	
	/**
	 * Inverse of groupDelay at the current cutoff: 318.3 µs at 1 kHz gives Q = 1.
	 */
	private double delayScale(double delay)
	{
		// Quality = Pi * CutoffFrequency * GroupDelay
		return Math.PI * cutoffFrequency * delay;
	}
	
	private boolean isPeaking()
	{
		return quality > invSqrt2;
	}
	
	/**
	 * Builds display texts only, one ComponentValue named after each label it fills in the
	 * drawing.
	 */
	private ArrayList buildProperties()
	{
		ArrayList r = new ArrayList();
		String text;
		
		text = TheApp.formatString(R.string.CLPFInQuality1, UnitFormatter.formatNumber(quality));
		r.add(new ComponentValue(null, "Q", -49, text));
		text = TheApp.formatString(R.string.CLPFInDamping1, UnitFormatter.formatNumber(ResonanceParam.Quality.convert(quality, ResonanceParam.Damping)));
		r.add(new ComponentValue(null, "E", -49, text));
		text = TheApp.formatString(R.string.CLPFInPhaseMargin1, UnitFormatter.formatDegrees(phaseMargin()));
		r.add(new ComponentValue(null, "A", -49, text));
		text = TheApp.formatString(R.string.CLPFInGroupDelay1, UnitFormatter.formatSeconds(groupDelay()));
		r.add(new ComponentValue(null, "J", -49, text));
		text = UnitFormatter.formatHertz(peakFrequency());
		r.add(new ComponentValue(null, "P", -49, text));
		
		// Markers F (middle) and X (right) keep ascending frequency order: when peaking, the
		// passband edge lies above the cutoff (ratio above 1), otherwise below it, so the two swap
		// which value and caption rows H/K and L/M they carry.
		if (isPeaking())
		{
			text = UnitFormatter.formatHertz(cutoffFrequency);
			r.add(new ComponentValue(null, "F", -49, text)
				.addRow("H", TheApp.getStringById(R.string.CLPFLblCutFreq1))
				.addRow("K", TheApp.getStringById(R.string.CLPFLblCutFreq2)));
			text = UnitFormatter.formatHertz(passbandFrequency());
			r.add(new ComponentValue(null, "X", -49, text)
				.addRow("L", TheApp.getStringById(R.string.CLPFLblPassFreq1))
				.addRow("M", TheApp.getStringById(R.string.CLPFLblPassFreq2)));
		}
		else
		{
			text = UnitFormatter.formatHertz(cutoffFrequency);
			r.add(new ComponentValue(null, "X", -49, text)
				.addRow("L", TheApp.getStringById(R.string.CLPFLblCutFreq1))
				.addRow("M", TheApp.getStringById(R.string.CLPFLblCutFreq2)));
			text = UnitFormatter.formatHertz(passbandFrequency());
			r.add(new ComponentValue(null, "F", -49, text)
				.addRow("H", TheApp.getStringById(R.string.CLPFLblPassFreq1))
				.addRow("K", TheApp.getStringById(R.string.CLPFLblPassFreq2)));
		}
		
		text = UnitFormatter.formatNumber(gain);
		r.add(new ComponentValue(null, "G", -49, text));
		text = UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain));
		r.add(new ComponentValue(null, "D", -49, text));
		
		text = UnitFormatter.formatDb(UnitFormatter.ratioToDb20(peakGain));
		r.add(new ComponentValue(null, "B", -49, text));
		// Maximum gain and step peak are each shown as a ratio and in decibels within one text.
		final double mgain = maxGain();
		text = String.format("%1$s / %2$s",
			UnitFormatter.formatNumber(mgain),
			UnitFormatter.formatDb(UnitFormatter.ratioToDb20(mgain)));
		r.add(new ComponentValue(null, "R", -49, text));
		
		text = UnitFormatter.formatPercent(overshoot);
		r.add(new ComponentValue(null, "O", -49, text));
		final double stepPeak = stepPeak();
		text = String.format("%1$s / %2$s",
			UnitFormatter.formatNumber(stepPeak),
			UnitFormatter.formatDb(UnitFormatter.ratioToDb20(stepPeak)));
		r.add(new ComponentValue(null, "S", -49, text));
		return r;
	}
	
	/**
	 * Places the 26 template points w/40 apart from ox, then one extra point at ox + w back on the
	 * axis, so the tail drops to the right end. With w = 415 the template spans 25 to about 284
	 * and the end sits at 440. Heights are above oy: 100 is the flat gain level and 150 the peak,
	 * matching the D (300 to 400) and B (400 to 450) dimensions.
	 */
	private static void addFreqResponseCurve(ArrayList schematic, float ox, float oy, float w, float h)
	{
		final float step = w / 40;
		float x = ox;
		final float[] xpoints = new float[freqCurveY.length + 1];
		final float[] ypoints = new float[freqCurveY.length + 1];
		int i;
		xpoints[freqCurveY.length] = ox + w;
		for (i = 0; i < freqCurveY.length; i++, x += step)
		{
			xpoints[i] = x;
			ypoints[i] = oy + freqCurveY[i];
		}
		ypoints[freqCurveY.length] = oy; // end
		final int style = SchematicElement.CURVE;
		schematic.add(new Polyline(style, xpoints, ypoints));
		schematic.add(new Polyline(style, xpoints, ypoints));
	}
	
	/**
	 * Same mapping at w/100 spacing, so the template covers 25 to about 131 for w = 425; the end
	 * point repeats the last height, drawing the settled level flat to ox + w. Heights match G (50
	 * to 125) and O (125 to 175): settled near 75, peak at 125.
	 */
	private static void addStepResponseCurve(ArrayList schematic, float ox, float oy, float w, float h)
	{
		final float step = w / 100;
		float x = ox;
		final float[] xpoints = new float[stepCurveY.length + 1];
		final float[] ypoints = new float[stepCurveY.length + 1];
		int i;
		xpoints[stepCurveY.length] = ox + w;
		for (i = 0; i < stepCurveY.length; i++, x += step)
		{
			xpoints[i] = x;
			ypoints[i] = oy + stepCurveY[i];
		}
		ypoints[stepCurveY.length] = oy + stepCurveY[stepCurveY.length - 1]; // end
		final int style = SchematicElement.CURVE;
		schematic.add(new Polyline(style, xpoints, ypoints));
	}
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Kept for opening dialogs and showing errors later.
		activity = getActivity();
		
		final ArrayList<SchematicElement> schematic = new ArrayList<>();
		
		// Quality and Damping
		schematic.add(new TextLabel("Q", 75, 485));
		schematic.add(new TextLabel("E", 250, 485));
		
		// Frequency response
		schematic.add(new ArrowLine(SchematicElement.WIRE
			, new float[] {25, 25, 475}
			, new float[] {475, 300, 300})
			.setArrows(2, 2));
		
		addFreqResponseCurve(schematic, 25, 300, 415, 100);
		
		// Frequency markers
		schematic.add(new Polyline(SchematicElement.WIRE, 0.1f
			, new float[] {125, 125}, new float[] {300, 450}));
		
		schematic.add(new Polyline(SchematicElement.WIRE, 0.1f
			, new float[] {250, 250}, new float[] {300, 400}));
		
		schematic.add(new Polyline(SchematicElement.WIRE, 0.1f
			, new float[] {375, 375}, new float[] {300, 350}));
		
		// Reference line
		schematic.add(new Polyline(SchematicElement.WIRE, 0.1f
			, new float[] {25, 425}, new float[] {325, 325}));
		
		// P shows the peak frequency with its own captions; F and X get caption rows H/K and L/M
		// whose texts buildProperties supplies.
		schematic.add(new Component(125, 275, null, "P", -25, 0, 0, 0, 2
			, new Component.ComponentLabel[] {
				new Component.ComponentLabel(TheApp.getStringById(R.string.CLPFLblPeakFreq1), 0, -25, 2),
				new Component.ComponentLabel(TheApp.getStringById(R.string.CLPFLblPeakFreq2), 0, -45, 2)}));
		
		schematic.add(new Component(250, 275, null, "F", -25, 0, 0, 0, 2
			, new Component.ComponentLabel[] {
				new Component.ComponentLabel("H", 0, -25, 2),
				new Component.ComponentLabel("K", 0, -45, 2)}));
		
		schematic.add(new Component(375, 275, null, "X", -25, 0, 0, 0, 2
			, new Component.ComponentLabel[] {
				new Component.ComponentLabel("L", 0, -25, 2),
				new Component.ComponentLabel("M", 0, -45, 2)}));
		
		// Gain and Peak gain
		schematic.add(new TextLabel(75, 460, TheApp.getStringById(R.string.CLPFLblFreqResp)));
		schematic.add(new Dimension("B", 3, 400, 450, 25, 150));
		schematic.add(new TextLabel(115, 425, "β", 9));
		schematic.add(new Dimension("D", 3, 300, 400, 25, 150));
		schematic.add(new Dimension("R", 3, 300, 450, 25, 275));
		schematic.add(new TextLabel(275, 425, TheApp.getStringById(R.string.CLPFLblPeak)));
		// -3dB
		schematic.add(new TextLabel(35, 335, UnitFormatter.formatDb(-3)));
		
		// Step response and overshoot
		schematic.add(new ArrowLine(SchematicElement.WIRE
			, new float[] {25, 25, 475}
			, new float[] {200, 50, 50})
			.setArrows(2, 2));
		
		addStepResponseCurve(schematic, 25, 50, 425, 100);
		
		schematic.add(new TextLabel(75, 185, TheApp.getStringById(R.string.CLPFLblStepResp)));
		schematic.add(new Dimension("O", 3, 125, 175, 50, 150));
		schematic.add(new Dimension("G", 3, 50, 125, 50, 150));
		schematic.add(new Dimension("S", 3, 50, 175, 50, 275));
		schematic.add(new TextLabel(275, 150, TheApp.getStringById(R.string.CLPFLblOvershoot)));
		
		// Phase margin and group delay
		schematic.add(new TextLabel("A", 100, 25));
		schematic.add(new TextLabel("J", 100, 0));
		
		schematicView = new SchematicView(activity, this, true);
		schematicView.setSchematic(schematic);
		// The same list the view draws, so linkValues changes what is on screen.
		plotItems = schematic;
		
		// Must come after schematicView and plotItems are assigned, since resetState uses both.
		resetState();
		
		// Keeps the window from resizing or panning when the soft keyboard appears.
		getActivity().getWindow().setSoftInputMode(
			WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		
		return schematicView;
	}
	
	@Override
	final void resetState()
	{
		// Quality goes first so peakGain and overshoot are derived; defaults give a 707 Hz peak, a
		// 1272 Hz passband edge and 16.3 % overshoot.
		double defaultQuality = 1;
		setQuality(defaultQuality);
		cutoffFrequency = 1000; // Hz
		gain = 1.0;
		CircuitComponent.linkValues(plotItems, buildProperties());
		schematicView.invalidate();
	}
	
	@Override
	public final void onSelectionChanged(int i)
	{
	}
	
	@Override
	public final void onElementTapped(int index, SchematicElement item)
	{
		// Unlabelled elements are ignored without touching the selection.
		if (!(item instanceof Labeled))
			return;
		final String label = ((Labeled)item).getLabel();
		ComponentValue c;
		
		switch (label)
		{
			// Q and E are built with a ResonanceParam; applyProperty casts extraRows to
			// ResonanceParam to convert the entered value back into quality.
			case "Q":
				c = new ComponentValue(null, label
					, -29
					, quality, ResonanceParam.Quality);
				break;
			case "E":
				c = new ComponentValue(null, label
					, -29
					, ResonanceParam.Damping.convert(quality, ResonanceParam.Quality)
					, ResonanceParam.Damping);
				break;
			// Which marker edits the cutoff follows the same isPeaking swap as buildProperties, so
			// the dialog caption matches the marker.
			case "F":
				if (isPeaking())
					c = new ComponentValue(null, label
						, TheApp.getStringById(R.string.CLPFLblCutFreq)
						, -18
						, cutoffFrequency, cutoffFrequency);
				else
				{
					final double freq = passbandFrequency();
					c = new ComponentValue(null, label
						, TheApp.getStringById(R.string.CLPFLblPassFreq)
						, -18
						, freq, freq);
				}
				break;
			case "X":
				if (isPeaking())
				{
					final double freq = passbandFrequency();
					c = new ComponentValue(null, label
						, TheApp.getStringById(R.string.CLPFLblPassFreq)
						, -18
						, freq, freq);
				}
				else
					c = new ComponentValue(null, label
						, TheApp.getStringById(R.string.CLPFLblCutFreq)
						, -18
						, cutoffFrequency, cutoffFrequency);
				break;
			case "J":
			{
				final double groupDelay = groupDelay();
				c = new ComponentValue(null, label
					, TheApp.getStringById(R.string.CLPFLblGroupDelay)
					, -24
					, groupDelay, groupDelay);
				break;
			}
			case "P":
			{
				final double peakFrequency = peakFrequency();
				c = new ComponentValue(null, label
					, TheApp.getStringById(R.string.CLPFLblPeakFreq)
					, -18
					, peakFrequency, peakFrequency);
				break;
			}
			// D and G both open an editor on the same gain ratio.
			case "D":
			case "G":
				c = new ComponentValue(null, label
					, TheApp.getStringById(R.string.CLPFLblGain)
					, -26
					, gain, gain);
				break;
			case "B":
				c = new ComponentValue(null, label
					, TheApp.getStringById(R.string.CLPFLblPeak)
					, -26
					, peakGain, peakGain);
				break;
			case "A":
			{
				final double phaseMargin = phaseMargin();
				c = new ComponentValue(null, label
					, TheApp.getStringById(R.string.CLPFLblPhaseMargin)
					, -30
					, phaseMargin, phaseMargin);
				break;
			}
			case "O":
				c = new ComponentValue(null, label
					, TheApp.getStringById(R.string.CLPFLblOvershoot)
					, -23
					, overshoot, overshoot);
				break;
			case "R":
			{
				final double maxGain = maxGain();
				c = new ComponentValue(null, label
					, TheApp.getStringById(R.string.CLPFLblPeak) + " × " + TheApp.getStringById(R.string.CLPFLblGain)
					, -26
					, maxGain, maxGain);
				break;
			}
			case "S":
			{
				final double stepPeak = stepPeak();
				c = new ComponentValue(null, label
					, TheApp.getStringById(R.string.CLPFLblOvershoot) + " × " + TheApp.getStringById(R.string.CLPFLblGain)
					, -26
					, stepPeak, stepPeak);
				break;
			}
			// Any other label reopens the previous selection if one is still pending; after any
			// onClick it is null, so nothing opens.
			default:
				// keep the current selection
				c = selectedProperty;
				break;
		}
		
		selectedProperty = c;
		if (c != null)
		{
			PropertyDialog.show(activity, this, false
				, c, null, null, null);
		}
	}
	
	@Override
	public final void onClick(View view)
	{
		// Only the OK button applies the edit; every click clears selectedProperty below.
		if (view.getId() == R.string.BtnPropOkId)
		{
			final ComponentValue selected = selectedProperty;
			if ((selected != null))
			{
				try
				{
					// Each AnalysisException applyProperty throws is raised before it changes a
					// field, so on an error the state and labels stay as they were.
					applyProperty(selected.name, selected.primaryValue, selected.extraRows);
					
					// repaint
					CircuitComponent.linkValues(plotItems, buildProperties());
					schematicView.invalidate();
				}
				catch (AnalysisException e)
				{
					UiHelper.showErrorText(activity, e.getMessage());
				}
			}
		}
		selectedProperty = null;
	}
	
	/**
	 * Between Q = 0.5 and 1/√2 the step response overshoots while the frequency response has no
	 * peak; at or below 0.5 overshoot is 0, and below 1/√2 peakGain is 1.
	 */
	private void setQuality(double val)
	{
		quality = val;
		peakGain = val < invSqrt2 ? 1.0 : peakGainForQuality(val);
		
		overshoot = (val <= 0.5
			? 0
			: overshootFromQuality(val));
	}
	
	/**
	 * Each edit rewrites only what it must: a new cutoff or gain leaves Q alone, and a new Q keeps
	 * cutoff and gain.
	 */
	private void applyProperty(String name, double val, Object extraRows) throws AnalysisException
	{
		// "B" and "O" have their own range checks
		if (!name.equals("B") && !name.equals("O") && val <= 0)
			throw new AnalysisException(TheApp.formatString(R.string.SchExInvalidVal1, name));
		
		switch (name)
		{
			case "E":
			case "Q":
				setQuality(ResonanceParam.Quality.convert(val, (ResonanceParam)extraRows));
				break;
			
			// Keeps the cutoff and changes Q, so the entered delay holds exactly afterwards.
			case "J":
				setQuality(delayScale(val));
				break;
			
			// When F shows the passband edge, the cutoff is solved from it at the current Q: Q =
			// 0.5 and 1000 Hz give x = −1, ratio √(√2 − 1) ≈ 0.644, cutoff ≈ 1554 Hz.
			case "F":
				if (isPeaking())
					cutoffFrequency = val;
				else // from passband frequency
					cutoffFrequency = val / passbandRatio(quality);
				break;
			
			// Same as F with the roles swapped; Q = 1 and a 2000 Hz passband edge give 2000 /
			// 1.272 ≈ 1572 Hz.
			case "X":
				if (!isPeaking())
					cutoffFrequency = val;
				else // from passband frequency
					cutoffFrequency = val / passbandRatio(quality);
				break;
			
			// Without peaking the entered value is dropped with no error, leaving all state
			// unchanged.
			case "P":
				if (quality > invSqrt2) // there is no peak otherwise
					cutoffFrequency = val / peakFrequencyRatio(quality);
				break;
			
			case "D":
			case "G":
				gain = val;
				break;
			
			// Solves gain so that gain × peakGain equals the entered maximum; S does the same with
			// the overshoot factor.
			case "R":
				gain = val / peakGain;
				break;
			
			case "S":
				gain = val / (1 + overshoot / 100);
				break;
			
			// Inverse of overshootFromQuality, Q = √((π / (2 ln r))² + 1/4): 16.3 % gives ln 0.163
			// ≈ −1.814, invQual ≈ 0.866, Q ≈ √(0.75 + 0.25) = 1. Zero gives ln 0 = −∞, invQual 0
			// and Q = 0.5; 100 % is refused because ln 1 = 0.
			case "O":
				if (val < 0)
					throw new AnalysisException(TheApp.formatString(R.string.SchExMustNotLessThan1, "0"));
				if (val >= 100)
					throw new AnalysisException(TheApp.formatString(R.string.SchExInvalidVal1, name));
				// setQuality below recomputes overshoot from the new Q and overwrites this value.
				overshoot = val;
				final double ratio = val / 100;
				final double invQual = -Math.PI / 2 / Math.log(ratio);
				setQuality(Math.sqrt(invQual * invQual + 1 / 4.0));
				break;
			
			// Inverse of peakGainForQuality: 1.1547 gives 1/B² = 0.75, √0.25 = 0.5, 1.1547 · √1.5
			// / √2 ≈ 1; B = 1 gives Q = 1/√2, the edge of peaking. setQuality then recomputes
			// peakGain.
			case "B":
				if (val < 1)
					throw new AnalysisException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatDb(0)));
				peakGain = val;
				setQuality(val * Math.sqrt(Math.sqrt(1 - 1 / (val * val)) + 1) / Math.sqrt(2));
				break;
			
			// Zero and negative angles are already refused above, so only angles over 0 up to 90°
			// reach qualityFromPhaseMargin, and 90° lands on its fallback quality.
			case "A":
				if (val > 90)
					throw new AnalysisException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, UnitFormatter.formatDegrees(90)));
				setQuality(qualityFromPhaseMargin(val));
				break;
			
			default:
				break;
		}
	}
}
