/*
 * Sizes the parts of a regulator circuit, drawn as two identical channels that share one set of
 * part names, from its unloaded and full-load output voltages, feedback voltage, output current
 * and sense gain. calculate must run first: it reads and checks the inputs that computeTable then
 * needs. computeTable fixes R2, R3 and R4, derives R1 through evaluate and R5 from the required
 * droop, and sets C1 for the low-pass. computeResponse then rounds every part into the Actual
 * fields. computeOutputVoltage and computeLoadDrop read only those Actual fields, so
 * getPrimaryItems and getSecondaryItems report the rounded design. getNodes, solve, getDeviation
 * and analyze let the user set R2 and R1 directly against the Out target.
 */
package app.circuit.power;

import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Network;
import calc2.ResistanceUnit;
import calc2.Solver;
import calc2.TransferFunction;
import calc2.TuneOption;
import calc2.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

final class ParallelPowerConverter extends CircuitComponent implements TransferFunction, Network
{
	/**
	 * Inputs filled by calculate; they stay zero until it runs. lpfCutoff is fixed at 150 Hz and
	 * is reset by computeTable.
	 */
	private double outputVoltage = 0, loadVoltage = 0, feedbackVoltage = 0,
	               outputCurrent = 0, gain = 0, lpfCutoff = 150;

	// Computed
	private double r1Nominal = -1, r2Nominal = -1, r3Nominal = -1, r4Nominal = -1, r5Nominal = -1, c1Nominal = -1,
	               r1Actual = -1, r2Actual = -1, r3Actual = -1, r4Actual = -1, r5Actual = -1, c1Actual = -1;

	/**
	 * The context keys Out, Load, Iout, FB and Gain are the names calculate reads back with
	 * getDouble, and their default texts are the values used in the worked examples below.
	 */
	ParallelPowerConverter(int templateIndex)
	{
		super(PowerTopology.ParallelPwrConv, templateIndex);
		AbstractMap context = getContext();
		context.put("Out", new Message(3, R.string.PwrInVoutUnload, "12.25", 0.01, 10000));
		context.put("Load", new Message(3, R.string.PwrInVoutLoad, "11.75", 0.01, 10000));
		context.put("Iout", new Message(3, R.string.PwrInIout, "20", 0.1, 200));
		context.put("FB", new Message(3, R.string.DCDCInVfb, "0.8", 0.01, 500));
		context.put("Gain", new Message(3, R.string.PwrInCurrSenseGain, "50", 1, 10000));
	}
	/**
	 * Every part name appears twice, once per channel, so findNode and getPrimaryItems give one value
	 * for both drawn copies.
	 */
	static ArrayList buildComponents()
	{
		ArrayList result = new ArrayList<>();

        // U1 and the other upper-channel parts sit at positive y, and U2 and their lower twins at
        // negative y, 300 units below.
        result.add(new Component(100, 150, SchematicElement.REGULATOR,
                "U1", 20, -20, 10, 100));
        result.add(new Component(100, -150, SchematicElement.REGULATOR,
                "U2", 20, -20, 10, 100));
        String gainLabel = TheApp.getStringById(R.string.ICGain);
        // The upper amplifier uses OPAMP_ALT and the lower one OP_AMP_ALT, and each carries the
        // same gain caption.
        result.add(new Component(600, 250, SchematicElement.OPAMP_ALT,
                "U3", -90, -20, -125, -95, new Component.ComponentLabel[]{new Component.ComponentLabel(
                gainLabel, -10, -50, 9)}));
        result.add(new Component(600, 75, SchematicElement.OP_AMP_ALT,
                "U4", -90, -20, -125, -95, new Component.ComponentLabel[]{new Component.ComponentLabel(
                gainLabel, -10, -50, 9)}));

        result.add(new Component(250, 275, SchematicElement.RESISTOR_VERTICAL,
                "R1", 20, 0, 20, -20));
        result.add(new Component(250, -25, SchematicElement.RESISTOR_VERTICAL,
                "R1", 20, 0, 20, -20));
        result.add(new Component(250, 175, SchematicElement.RESISTOR_VERTICAL,
                "R2", 20, -50, 20, -70));
        result.add(new Component(250, -125, SchematicElement.RESISTOR_VERTICAL,
                "R2", 20, -50, 20, -70));
        result.add(new Component(275, 200, SchematicElement.RESISTOR,
                "R3", 0, 20, 0, -35));
        result.add(new Component(275, -100, SchematicElement.RESISTOR,
                "R3", 0, 20, 0, -35));
        result.add(new Component(375, 200, SchematicElement.RESISTOR,
                "R4", 20, 20, 20, -35));
        result.add(new Component(375, -100, SchematicElement.RESISTOR,
                "R4", 20, 20, 20, -35));
        String dissipationTitle = TheApp.getStringById(R.string.ICPwrDissipation);
        // R5 carries the dissipation caption on both channels, matching the row that
        // getPrimaryItems attaches to R5.
        result.add(new Component(675, 225, SchematicElement.RESISTOR_VERTICAL,
                "R5", 20, -10, 20, -30, new Component.ComponentLabel[]{new Component.ComponentLabel(
                dissipationTitle, 20, -50)}));
        result.add(new Component(675, 50, SchematicElement.RESISTOR_VERTICAL,
                "R5", 20, -10, 20, -30, new Component.ComponentLabel[]{new Component.ComponentLabel(
                dissipationTitle, 20, -50)}));

        result.add(new Component(350, 150, SchematicElement.CAPACITOR_VERTICAL,
                "C1", 10, 0, 10, -40));
        result.add(new Component(350, -150, SchematicElement.CAPACITOR_VERTICAL,
                "C1", 10, 0, 10, -40));

        // Ground symbols come in pairs, one for each channel, under the regulator, R2 and C1
        // columns.
        result.add(new Component(150, 100, SchematicElement.GROUND));
        result.add(new Component(150, -200, SchematicElement.GROUND));

        result.add(new Component(250, 100, SchematicElement.GROUND));
        result.add(new Component(250, -200, SchematicElement.GROUND));

        result.add(new Component(350, 100, SchematicElement.GROUND));
        result.add(new Component(350, -200, SchematicElement.GROUND));

        result.add(new Polyline(new float[]{0, 50, 50},
                new float[]{300, 300, 0}));
        result.add(new Polyline(new float[]{250, 675, 675, 650},
											new float[]{300, 300, 250, 225}));
        result.add(new Polyline(new float[]{250, 400, 400, 675, 675, 650},
											new float[]{0, 0, -50, -50, -25, 0}));
        result.add(new Polyline(new float[]{350, 350},
											new float[]{175, 200}));
        result.add(new Polyline(new float[]{350, 350},
											new float[]{-100, -125}));
        result.add(new Polyline(new float[]{450, 450},
											new float[]{25, -100}));
        result.add(new Polyline(new float[]{650, 675, 675, 650},
											new float[]{175, 150, 75, 50}));
        result.add(new Polyline(new float[]{675, 800},
											new float[]{125, 125}));

        // Junction dots mark wire meetings: the first group is on the regulator side, the second
        // on the shared column at x 675.
        result.add(new Junction(50, 300));
        result.add(new Junction(250, 200));
        result.add(new Junction(250, 300));
        result.add(new Junction(250, 0));
        result.add(new Junction(250, -100));
        result.add(new Junction(350, 200));
        result.add(new Junction(350, -100));

        result.add(new Junction(675, 250));
        result.add(new Junction(675, 150));
        result.add(new Junction(675, 125));
        result.add(new Junction(675, 75));
        result.add(new Junction(675, -25));

        // The texts Vfb, Unload, Load, Io and LPF match the names of the text rows that
        // getPrimaryItems adds.
        result.add(new TextLabel("Vin", 0, 310));
        result.add(new TextLabel("Vfb", 165, 100));
        result.add(new TextLabel("Vfb", 165, -200));
        result.add(new TextLabel("Unload", 685, 135));
        result.add(new TextLabel("Load", 685, 100));
        result.add(new TextLabel("Io", 685, 75));
        result.add(new TextLabel("LPF", 100, -275));

		return result;
	}

	// Output voltage drop at full load
	private double computeLoadDrop()
	{
		// Drop = gain · (Iout · R5) · R1 / R3. R5 carries Iout, as the dissipation row in
		// getPrimaryItems assumes.
		return gain * outputCurrent * r5Actual * r1Actual / r3Actual;
	}

	// Output voltage without load
	private double computeOutputVoltage()
	{
		// R1 ≈ 649 kΩ, R2 = 47.5 kΩ and R3 + R4 = 1 MΩ give 0.8 · (13.66 + 1 + 0.649) ≈ 0.8 ·
		// 15.31.
		return feedbackVoltage * (r1Actual / r2Actual + 1.0 + r1Actual / (r3Actual + r4Actual));
	}

	@Override
	public final void solve(int constraintId, String[] values,
			double[] tolerances, double[] nominals, double[] tolerancesAbsolute)
			throws AnalysisException
	{
		switch (constraintId)
		{
		case R.string.TuneLblVout:
			try
			{
				// values[0] is R2 and values[1] is R1, in the same order as the column names in
				// getNodes. Both nominal and actual are set, so these entries are never rounded to
				// a series.
				r2Actual = r2Nominal = UnitFormatter.parseValue(values[0]);
				r1Actual = r1Nominal = UnitFormatter.parseValue(values[1]);
			}
			catch (NumberFormatException e)
			{
				// If R2 parses but R1 fails, R2 has already been replaced when this exception is
				// thrown. Any other constraintId changes nothing.
				throw new AnalysisException(e.getMessage());
			}
		}
	}
	@Override
	public final ComponentValue findNode(String sign, boolean toleranceMode)
	{
		switch (sign)
		{
		// Only parts with stored values resolve here. The same name serves both drawn copies.
		case "R1": return new ComponentValue(this, sign,
				1, r1Nominal, r1Actual);
		case "R2": return new ComponentValue(this, sign,
				1, r2Nominal, r2Actual);
		case "R3": return new ComponentValue(this, sign,
				1, r3Nominal, r3Actual);
		case "R4": return new ComponentValue(this, sign,
				1, r4Nominal, r4Actual);
		case "R5": return new ComponentValue(this, sign,
				1, r5Nominal, r5Actual);
		case "C1": return new ComponentValue(this, sign,
				4, c1Nominal, c1Actual);
		case "LPF": return new ComponentValue(this, sign,
				-18, lpfCutoff, lpfCutoff);
		// Returns null for any other name, including U3, U4 and the text rows that getPrimaryItems
		// lists.
		default: return null;
		}
	}
	@Override
	public final ArrayList getPrimaryItems(boolean withTitle)
	{
		ArrayList result = new ArrayList<>();
		result.add(new ComponentValue(this, "R1", 1,
				r1Nominal, r1Actual));
		result.add(new ComponentValue(this, "R2", 1,
				r2Nominal, r2Actual));
		result.add(new ComponentValue(this, "R3", 1,
				r3Nominal, r3Actual));
		result.add(new ComponentValue(this, "R4", 1,
				r4Nominal, r4Actual));
        ComponentValue r5 = new ComponentValue(this, "R5", 1,
				r5Nominal, r5Actual);
        String dissipationTitle = TheApp.getStringById(R.string.ICPwrDissipation);
        // The dissipation is R5 · Iout². Example: about 0.77 mΩ at 20 A gives 0.77e-3 · 400 ≈ 0.31
        // W.
        result.add(r5.addRow(dissipationTitle, UnitFormatter.formatWatts(r5Actual * outputCurrent * outputCurrent)));
		result.add(new ComponentValue(this, "C1", 4,
				c1Nominal, c1Actual));
        String daTitle = TheApp.getStringById(R.string.LblDA);
        result.add(new ComponentValue(this, "U3", 47, daTitle).addRow(
				TheApp.getStringById(R.string.ICGain), UnitFormatter.formatNumber(gain)));
        result.add(new ComponentValue(this, "U4", 47, daTitle).addRow(
				TheApp.getStringById(R.string.ICGain), UnitFormatter.formatNumber(gain)));
        String fbVoltage = UnitFormatter.formatVolts(feedbackVoltage);
        result.add(new ComponentValue(this, "Vfb", -49, fbVoltage));
        // Computed once and reused for both the unloaded row and the loaded row.
        double vNoLoad = computeOutputVoltage();
        String unloadVoltage = UnitFormatter.formatVolts(vNoLoad);
        result.add(new ComponentValue(this, "Unload", -49, unloadVoltage));
        // The loaded voltage is the unloaded one less the droop, both taken from the rounded
        // parts.
        String loadVoltage = UnitFormatter.formatVolts(vNoLoad - computeLoadDrop());
        result.add(new ComponentValue(this, "Load", -49, loadVoltage));
        String currentForm = UnitFormatter.formatAmps(outputCurrent);
        result.add(new ComponentValue(this, "Io", -49, currentForm));
        String lpfCutoffForm = TheApp.formatString(R.string.PwrSchInLpfFreq1,
				UnitFormatter.formatHertz(lpfCutoff));
        result.add(new ComponentValue(this, "LPF", -49, lpfCutoffForm));
        return result;
	}
	/**
	 * The unloaded row is measured against Out and the full-load row against Load. Example: 12.25
	 * V against Out 12.25 gives +0 %.
	 */
	@Override
	public final ArrayList getSecondaryItems(boolean withTitle)
	{
		ArrayList recommendations = new ArrayList<>();

		double vNoLoad = computeOutputVoltage();
        String thousandsTitle0 = TheApp.getStringById(R.string.PwrUnloadVout);
		double voltagesGap0 = (vNoLoad / outputVoltage - 1) * 100;
        String voltage_percent0 = TheApp.formatString(R.string.SchVal2, UnitFormatter.formatVolts(vNoLoad),
				UnitFormatter.formatSignedPercent(voltagesGap0));
        recommendations.add(new InfoRow(thousandsTitle0, voltage_percent0));

        String thousandsTitle1 = TheApp.getStringById(R.string.PwrFullLoadVout);
		// Example: with the exact parts the droop is 0.5 V, so 11.75 V against Load 11.75 gives +0
		// %.
		double vLoad = vNoLoad - computeLoadDrop();
		double voltagesGap1 = (vLoad / loadVoltage - 1) * 100;
        String voltage_percent1 = TheApp.formatString(R.string.SchVal2, UnitFormatter.formatVolts(vLoad),
				UnitFormatter.formatSignedPercent(voltagesGap1));
        recommendations.add(new InfoRow(thousandsTitle1, voltage_percent1));

		return recommendations;
	}
	@Override
	public final ArrayList getDisplayItems(boolean eliminateWires)
	{
		// Builds a new list from buildComponents on every call.
		return buildComponents();
	}

	/**
	 * The upper end of the span handed to addTransferRows is ten times the centre value.
	 */
	private static final double FREQUENCY_FACTOR = 10;

	/**
	 * R2 and R3 + R4 = 1 MΩ are chosen; R1 follows from evaluate(), C1 sets the 150 Hz low-pass
	 * with R4, and R5 makes the full-load drop equal Out − Load. With Vfb 0.8 they give 12.25 V
	 * unloaded.
	 */
	@Override
	public final void computeTable(double[] from, double[] to, double[] cutoff)
	{
		// Each run restores the fixed 150 Hz before C1 is derived from it.
		lpfCutoff = 150;

		r4Nominal = r4Actual = 1000;
		// R3 is set to 1e6 − R4, so the sum R3 + R4 that evaluate and getDeviation use stays
		// exactly 1 MΩ.
		r3Nominal = r3Actual = 1e6 - r4Nominal;
		r2Nominal = r2Actual = 47.5e3;
		// evaluate reads r3Actual + r4Actual, so both must be assigned first. With the defaults,
		// R1 = 11.45/0.8 · 47.5k·1M/1.0475M ≈ 649 kΩ, and the next line gives R5 = 0.5 · 999000 /
		// (50 · 20 · 649015) ≈ 0.77 mΩ.
		r1Nominal = r1Actual = evaluate(r2Nominal);
		// drop = gain · Iout · R5 · R1 / R3
		r5Nominal = (outputVoltage - loadVoltage) * r3Nominal / (gain * outputCurrent * r1Nominal);

		// C1 = 1/(2π · 1000 · 150) ≈ 1.06 µF. Only the nominal value is set here; computeResponse
		// derives its actual value.
		c1Nominal = 1 / (2 * Math.PI * r4Nominal * lpfCutoff);
		// The from, to and cutoff arrays are passed as rJitter, aJitter and cJitter, and the call
		// overwrites the exact Actual values set above.
		computeResponse(from, to, cutoff);
	}
	@Override
	public final void computeResponse(double[] rJitter, double[] aJitter,
									  double[] cJitter)
	{
		// The five resistors are rounded with rJitter, and C1 is rounded with aJitter.
		r1Actual = Solver.roundToSeries(r1Nominal, rJitter);
		r2Actual = Solver.roundToSeries(r2Nominal, rJitter);
		r3Actual = Solver.roundToSeries(r3Nominal, rJitter);
		r4Actual = Solver.roundToSeries(r4Nominal, rJitter);
		r5Actual = Solver.roundToSeries(r5Nominal, rJitter);

		c1Actual = Solver.roundToSeries(c1Nominal, aJitter);
	}

	@Override
	public final void calculate(DataMap input) throws AnalysisException
	{
		outputVoltage = input.getDouble("Out");
		loadVoltage = input.getDouble("Load");
		// The unloaded voltage must be strictly above the loaded one, because the droop drives R5.
		if (loadVoltage >= outputVoltage)
		{
			throw new AnalysisException(TheApp.getStringById(R.string.PwrExLoadMoreUnload));
		}
		// Example: 12.25/11.75 ≈ 1.043 passes, but 12.25/10.5 ≈ 1.167 is rejected. With Out above
		// zero, a Load of 0 gives Infinity here and is also rejected.
		if (outputVoltage / loadVoltage > 1.15)
		{
			throw new AnalysisException(TheApp.getStringById(R.string.PwrExTooMuchVoltDiff));
		}
		feedbackVoltage = input.getDouble("FB");
		// Since Load < Out by this point, this also keeps Vfb below Out, which evaluate needs for
		// a positive R1.
		if (feedbackVoltage >= loadVoltage)
		{
			throw new AnalysisException(TheApp.getStringById(R.string.DCDCExVfbMoreUout));
		}
		outputCurrent = input.getDouble("Iout");
		gain = input.getDouble("Gain");
	}
	@Override
	public final double evaluate(double frequency)
	{
		// Takes R2 as its argument and solves computeOutputVoltage for R1: Out/Vfb − 1 = R1·(1/R2
		// + 1/S), so R1 = (Out − Vfb)/Vfb · R2·S/(S + R2), where S = R3 + R4.
		double radialFrequency0 = r3Actual + r4Actual;
		return frequency * radialFrequency0 * (outputVoltage - feedbackVoltage) /
				((radialFrequency0 + frequency) * feedbackVoltage);
	}
	@Override
	public final double getDeviation(double targetValue, double currentValue)
	{
		double ratio = outputVoltage / feedbackVoltage;
		// With targetValue as R1 and currentValue as R2, this numerator equals (computed unloaded
		// voltage − Out)/Vfb, so the result is the fractional error of the unloaded output. Exact
		// R1 gives 0.
		double modulationIndex = targetValue / (r3Actual + r4Actual) + targetValue / currentValue + 1 - ratio;
		return modulationIndex / ratio;
	}

	@Override
	public final TuneOption[] getNodes()
	{
		// Before calculate runs, both fields are 0 and no option is offered. The same holds for
		// any Out ≤ Vfb, where evaluate would give R1 ≤ 0.
		if (outputVoltage <= feedbackVoltage)
		{
			return null;
		}
		return new TuneOption[]
				{
				new TuneOption(
						R.string.TuneLblVout,
						TheApp.getStringById(R.string.TuneLblVout),
						TheApp.formatString(R.string.TuneTgtVout1,
								UnitFormatter.formatVolts(outputVoltage)),
						"R2", UnitFormatter.formatResistance(r2Actual),
						ResistanceUnit.values(),
						new String[]{"R2", "R1", TheApp.getStringById(R.string.TuneHdrDev)})
				};
	}
	@Override
	public final void analyze(int constraintId,
	                          double centralRadialFreq, double[] rJitter, double[] aJitter, double[] cJitter,
	                          Network.Listener output)
	{
		switch (constraintId)
		{
		case R.string.TuneLblVout:
			// Only the Vout target is handled. Values in the span are formatted as resistances and
			// rounded with rJitter.
			addTransferRows(output, this, centralRadialFreq, centralRadialFreq * FREQUENCY_FACTOR,
				UnitFormatter::formatResistance, rJitter);
		}
	}
}
