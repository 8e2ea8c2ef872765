/*
 * Solves an RC circuit in which resistance, capacitance and the cutoff frequency f = 1/(2πRC) are
 * tied together, so entering any two fixes the third. It also plots the circuit's step response. A
 * tap on a labeled schematic element opens a property dialog, and onClick passes the confirmed
 * value to setValue. setValue updates the entered quantity and uses the state and mode fields to
 * choose which other one to recompute. Each change then rebuilds the readouts and the chart;
 * voltage only scales the displayed volts and takes no part in the solving.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.AxisFormatter;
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

public final class RcTransientFragment extends BaseCircuitFragment
	implements SchematicView.SchematicListener, View.OnClickListener
	{
	private SchematicView schematic = null;
	private ChartView graph = null;
	private ComponentValue selected = null;
	private int mode = 0;  // Selects which value is recomputed after a change
	private int state = 0;  // Last value entered: 1: R, 2: C, 3: F
	private double voltage = 1.0;
	/**
	 * Negative means not yet known; isComplete and the solvers test for a positive value rather
	 * than a separate flag.
	 */
	private double resistance = -1;
	private double capacitance = -1;
	/**
	 * Zero means unknown; the readouts then show no impedance and an infinite time constant.
	 */
	private double frequency = 0;

	private double timeConstant()
		{ return resistance * capacitance; }

	private boolean isComplete()
		{ return (resistance > 0 && capacitance > 0); }

	private String formatVoltage(double unit)
		{ return UnitFormatter.formatVolts(unit * voltage); }

	/**
	 * Runs after a new frequency. If R or C was the last entry, the other is solved and the
	 * frequency is marked as last; otherwise mode picks what to recompute. Example: with C = 1 µF
	 * entered last, F = 100 Hz gives R = 1/(2π·100·1e-6) ≈ 1591.5 Ω.
	 */
	private void recalculate()
		{
		if (state == 1)
			{
			solveCapacitance();
			state = 3;  mode = 1;
			return;
			}
		else if (state == 2)
			{
			solveResistance();
			state = 3;  mode = 2;
			return;
			}
		else if (mode == 1)
			{
			solveCapacitance();
			return;
			}
		else if (mode == 2)
			{
			solveResistance();
			return;
			}
		// When R or C is still unknown, a 1000 Ω resistance is assumed so the capacitance can be
		// solved; 1 kHz then gives about 159 nF.
		if (isComplete()) return;
		resistance = 1000;
		solveCapacitance();
		state = 3;  mode = 1;
		return;
		}

	private ArrayList buildReadouts()
		{
		final ArrayList readouts = new ArrayList();
		readouts.add(new ComponentValue(null, "V", -11, voltage, voltage));
		readouts.add(new ComponentValue(null, "R", 1, resistance, resistance));
		readouts.add(new ComponentValue(null, "C", 4, capacitance, capacitance));
		// The capacitor's reactance at the cutoff frequency, shown with a −j sign; it stays blank
		// until a frequency is known.
		final String impedance = (frequency > 0) ? ("\u2212j " + UnitFormatter.formatOhms(1 / (2 * Math.PI * frequency * capacitance))) : "";
		readouts.add(new ComponentValue(null, "Z", -49, impedance));
		final String frequencyString = TheApp.formatString(R.string.CalcSchCutF1, UnitFormatter.formatHertz(frequency));
		readouts.add(new ComponentValue(null, "F", -49, frequencyString));
		// The time constant reads as infinity while no frequency is known.
		final String timeConstantString = TheApp.formatString(R.string.CalcSchTime1, (frequency > 0) ? UnitFormatter.formatSeconds(timeConstant()) : "\u221e");
		readouts.add(new ComponentValue(null, "T", -49, timeConstantString));
		return readouts;
		}

	/**
	 * Inverse of the cutoff formula for R; an unknown capacitance leaves R unknown (-1).
	 */
	private void solveResistance()
		{ resistance = (capacitance > 0) ? (1 / (2 * Math.PI * frequency * capacitance)) : -1; }

	private void solveCapacitance()
		{ capacitance = (resistance > 0) ? (1 / (2 * Math.PI * frequency * resistance)) : -1; }

	/**
	 * Defined only when both R and C are positive, otherwise reset to 0 (unknown); 1 kΩ and 1 µF
	 * give about 159.15 Hz.
	 */
	private void solveFrequency()
		{ frequency = isComplete() ? (1 / (2 * Math.PI * resistance * capacitance)) : 0; }

	private static String formatTime(double time)
		{ return UnitFormatter.formatNumber(time) + 't'; }

	private static String formatPercent(double percent)
		{ return UnitFormatter.formatPercent(percent * 100); }

	/**
	 * Samples a charge curve 1 − e^(−t/τ) and a discharge curve e^(−t/τ) over six time constants.
	 * If R or C is unknown, τ is taken as 1, and the axes show multiples of t and percentages
	 * instead of seconds and volts.
	 */
	private void plotStepResponse()
		{
		final boolean complete = isComplete();
		final double time0, units;
		// time0 holds −τ so that exp(x / time0) decays as x grows; units is the plotted span of
		// 6τ.
		if (complete)
			{
			time0 = -timeConstant();
			units = -6 * time0;
			}
		else { time0 = -1;  units = 6; }
		final int steps = 200;
		final ArrayList samples = new ArrayList(steps);
		double x = 0;
		// 200 equal steps; for τ = 1 ms the span is 6 ms and each step is 30 µs.
		final double dx = units / steps;
		for (int i = 0; i < steps; i++)
			{
			final double dischargeY = Math.exp(x / time0);
			samples.add(new ChartView.Sample(x, new double[] { 1 - dischargeY, dischargeY }));
			x += dx;
			}
		graph.clearAnnotations();
		// Vertical lines at one and five time constants; the point markers sit on the discharge
		// curve (series 1) and the charge curve (series 0) at those times.
		graph.addVerticalLine(-1, -time0);
		graph.addVerticalLine(-1, -5 * time0);
		graph.addPointMarker(1, -time0, 0.36787944117144233, complete ? UnitFormatter.formatVolts(voltage * 0.36787944117144233) : UnitFormatter.formatPercent(36.787944117144235));
		graph.addPointMarker(0, -time0, 0.6321205588285577, complete ? UnitFormatter.formatVolts(voltage * 0.6321205588285577) : UnitFormatter.formatPercent(63.212055882855765));
		// Remaining and reached fractions after five time constants
		final double remaining = Math.exp(5 * time0 / (-time0));
		graph.addPointMarker(1, -5 * time0, remaining, complete ? UnitFormatter.formatVolts(voltage * remaining) : UnitFormatter.formatPercent(remaining * 100));
		// remaining is e^−5 ≈ 0.0067 for any τ, since the exponent 5·time0/(−time0) cancels to −5,
		// so charged is about 0.9933.
		final double charged = 1 - remaining;
		graph.addPointMarker(0, -5 * time0, charged, complete ? UnitFormatter.formatVolts(voltage * charged) : UnitFormatter.formatPercent(100 * charged));
		final String[] legend = new String[] { TheApp.getStringById(R.string.CalcLblStepRespCharge), TheApp.getStringById(R.string.CalcLblStepRespDischarge) };
		graph.addLegend(legend, 5);
		final AxisFormatter xFormatter, yFormatter;
		// With known components the axes read seconds and volts; formatVoltage scales the
		// normalized curve, so 0.5 at 10 V reads 5 V.
		if (complete)
			{
			xFormatter = (value) -> UnitFormatter.formatSeconds(value);
			yFormatter = (value) -> formatVoltage(value);
			}
		else
			{
			// Otherwise x counts time constants, so 2 reads as 2t, and y is a percentage, so 0.25
			// reads as 25 percent.
			xFormatter = (value) -> formatTime(value);
			yFormatter = (value) -> formatPercent(value);
			}
		graph.setData(samples, 2, 0, null, 0, xFormatter, yFormatter);
		}

	private void setValue(String name, double value) throws AnalysisException
		{
		// Zero and negative values are rejected, so once R or C is set it stays positive.
		if (value <= 0) throw new AnalysisException(TheApp.formatString(R.string.SchExInvalidVal1, name));
		switch (name)
			{
			case "V":
				voltage = value;
				break;
			case "F":
				frequency = value;
				recalculate();
				break;
			// A time constant is entered as the matching cutoff frequency 1/(2πτ): 1 ms becomes
			// about 159.15 Hz.
			case "T":
				frequency = 1 / (2 * Math.PI * value);
				recalculate();
				break;
			case "R":
				resistance = value;
				// If R was already the last entry, the existing mode decides what follows it;
				// after a frequency entry, C is solved to keep that frequency; otherwise the
				// frequency follows from R and C. Example: R = 1 kΩ after C = 1 µF sets about
				// 159.15 Hz and marks R as last.
				switch (state)
					{
					case 1:
						if (mode == 2) solveFrequency();
						else if (mode == 3) solveCapacitance();
						break;
					case 3:
						solveCapacitance();
						state = 1;  mode = 3;
						break;
					default:
						solveFrequency();
						state = 1;  mode = 2;
					}
				break;
			case "C":
				capacitance = value;
				// Mirrors the R case with the roles of R and C swapped.
				switch (state)
					{
					case 2:
						if (mode == 1) solveFrequency();
						else if (mode == 3) solveResistance();
						break;
					case 3:
						solveResistance();
						state = 2;  mode = 3;
						break;
					default:
						solveFrequency();
						state = 2;  mode = 1;
					}
				break;
			default:
			}
		}

	@Override final void resetState()
		{
		// Back to nothing entered: unknown R, C and frequency, 1 V, and a chart in units of τ.
		mode = 0;
		state = 0;
		voltage = 1.0;
		resistance = -1;
		capacitance = -1;
		solveFrequency();
		final ArrayList readouts = buildReadouts();
		schematic.setValues(readouts, 0);
		schematic.invalidate();
		plotStepResponse();
		}

	@Override public final void onClick(View view)
		{
		if (view.getId() == R.string.BtnPropOkId && selected != null)
			{
			try
				{
				setValue(selected.name, selected.primaryValue);
				final ArrayList readouts = buildReadouts();
				schematic.setValues(readouts, 0);
				schematic.invalidate();
				plotStepResponse();
				}
			catch (AnalysisException ex)
				{ UiHelper.showErrorText(getActivity(), ex.getMessage()); }
			}
		// Cleared on any click, so a tap on a label with no case does not reopen the dialog with
		// an old value.
		selected = null;
		}

	@Override public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		final Activity activity = getActivity();
		final ArrayList<SchematicElement> elements = new ArrayList<>();
		elements.add(new Component(50, 0, SchematicElement.VOLTAGE, "V", 25, 0, 10, -40));
		elements.add(new Component(75, 50, SchematicElement.RESISTOR, "R", 0, 20, 25, 20));
		elements.add(new Component(150, 0, SchematicElement.CAPACITOR_VERTICAL, "C", 10, 0, 10, -40));
		elements.add(new Component(275, 0, SchematicElement.SWITCH_VERTICAL_LONG, "", 10, 25, 10, -40));
		elements.add(new Component(50, -50, SchematicElement.GROUND));
		elements.add(new Component(150, -50, SchematicElement.GROUND));
		elements.add(new Component(275, -50, SchematicElement.GROUND));
		elements.add(new Polyline(new float[] { 150, 150, 275 }, new float[] { 25, 50, 50 }));
		elements.add(new Junction(150, 50));
		elements.add(new TextLabel("Z", 160, -60));
		elements.add(new TextLabel("F", 25, 150));
		elements.add(new TextLabel("T", 25, 110));
		// Both views must exist before resetState, which fills the readouts and plots the chart.
		schematic = new SchematicView(activity, this, true);
		schematic.setSchematic(elements);
		graph = new ChartView(activity);
		resetState();
		final LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Height 0 with weight 1 splits the vertical layout into equal halves for the schematic
		// and the chart.
		final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
		layout.addView(schematic, layoutParams);
		layout.addView(graph, layoutParams);
		// Keeps the window from resizing or panning when the soft keyboard appears.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		return layout;
		}

	@Override public final void onElementTapped(int index, SchematicElement element)
		{
		if (!(element instanceof Labeled)) return;
		final String name = ((Labeled)element).getLabel();
		switch (name)
			{
			case "V":
				selected = new ComponentValue(null, name, -11, voltage, voltage);
				break;
			case "R":
				selected = new ComponentValue(null, name, 1, resistance, resistance);
				break;
			case "C":
				selected = new ComponentValue(null, name, 4, capacitance, capacitance);
				break;
			case "F":
				selected = new ComponentValue(null, name, -18, frequency, frequency);
				break;
			case "T":
				// Offers 1 s while no frequency is known, because R or C is still unknown then.
				final double time = (frequency > 0) ? timeConstant() : 1;
				selected = new ComponentValue(null, name, -24, time, time);
			}
		if (selected != null) PropertyDialog.show(getActivity(), this, false, selected, null, null, null);
		}

	@Override public final void onSelectionChanged(int index) {}
	}
