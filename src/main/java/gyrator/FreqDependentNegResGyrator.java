/*
 * Models a frequency-dependent negative resistance (FDNR) built from an op-amp, two resistors and
 * four equal capacitors. calculate reads the D value and the highest frequency, computeTable sizes
 * R1, R2 and C from them and derives the op-amp GBW, and computeResponse rounds the parts to a
 * series. The plot and item methods then read this shared state: fillPoints draws the ideal curve
 * as plot 0 and the finite-GBW curve as plot 1, and the item lists show the parts, the D the
 * rounded parts give, and the resonance. Call order matters, since the derived fields keep their
 * initial -1 or 0 until computeTable runs.
 */
package gyrator;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.SimulationResult;
import calc2.Solver;
import calc2.UnitFormatter;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import schematic.Component;
import schematic.SchematicElement;
import schematic.Junction;
import schematic.Polyline;
import schematic.TextLabel;
import numeric.Complex;

import java.util.AbstractMap;
import java.util.ArrayList;

final class FreqDependentNegResGyrator extends CircuitComponent implements SimulationResult
{
	/**
	 * Holds D in F·s as set by calculate; computeTable sizes every part from it.
	 */
	private double parasiticInductance = 0;
	/**
	 * Highest frequency in Hz; it sets the part sizes, the GBW, the plot scale and the label of
	 * plot 1.
	 */
	private double frequency = 0;
	/**
	 * Unrounded values from computeTable, -1 until then.
	 */
	private double r1Nominal = -1;
	private double r2Nominal = -1;
	private double cNominal = -1;
	/**
	 * Series-rounded values from computeResponse; the finite-GBW curve, D and the resonance
	 * figures all use these.
	 */
	private double r1Effective = -1;
	private double r2Effective = -1;
	private double cEffective = -1;
	/**
	 * Op-amp gain-bandwidth in Hz, set at the end of computeTable and left alone by
	 * computeResponse.
	 */
	private double gbw = 0;


	/**
	 * Copy of D used by plot 0 and its name; stays 0 until computeTable.
	 */
	private double inductance = 0;


	public FreqDependentNegResGyrator(int id)
	{
		super(GyratorType.FreqDependentNegRes, id);

		// Registers the two inputs under the keys calculate reads: "Imp" with default 100 and
		// "Freq" with default 20k, each followed by two limits.
		AbstractMap<String, Message> context = getContext();

		context.put("Imp", new Message(3, R.string.ObvevioInImpPf, "100", 1e-13, 1e6));
		context.put("Freq", new Message(3, R.string.ObvevioInMaxFr, "20k", 1, 1_000_000));
	}


	/**
	 * Builds a fresh list on each call; the names R1, R2, C1 to C4 and U1 are the ones findNode
	 * and getPrimaryItems answer to, and all four capacitors take the one computed value.
	 */
	static ArrayList createSampleCircuit()
	{
		ArrayList schematic = new ArrayList();

		schematic.add(new Component(0, 100, SchematicElement.FDNR_LONG, "D", 10, 0, 10, -65));

		Component.ComponentLabel[] opampLabels = {
				new Component.ComponentLabel(TheApp.getStringById(R.string.ICMinGBW), 40, -150)};
		schematic.add(new Component(250, 75, SchematicElement.OPAMP, "U1", 40, -10, 40, -110,
				opampLabels));

		schematic.add(new Component(200, -75, SchematicElement.RESISTOR_VERTICAL, "R1", 20, -30, 20, -50));
		schematic.add(new Component(425, 25, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));

		schematic.add(new Component(150, 125, SchematicElement.CAPACITOR_VERTICAL, "C1", 10, 0, 10, -40));
		schematic.add(new Component(150, 25, SchematicElement.CAPACITOR_VERTICAL, "C2", -40, 0, 10, 0));
		schematic.add(new Component(400, 125, SchematicElement.CAPACITOR_VERTICAL, "C3", -40, 0, -10, -40,
				1));
		schematic.add(new Component(500, 125, SchematicElement.CAPACITOR_VERTICAL, "C4", -40, 0, -10, -40,
				1));

		schematic.add(new Component(50, 0, SchematicElement.GROUND));
		schematic.add(new Component(150, -25, SchematicElement.GROUND));
		schematic.add(new Component(200, -150, SchematicElement.GROUND));

		schematic.add(new Polyline(new float[] {0, 500}, new float[] {150, 150}));
		schematic.add(new Polyline(new float[] {0, 50}, new float[] {0, 0}));
		schematic.add(new Polyline(new float[] {150, 150, 200}, new float[] {75, 50, 50}));
		schematic.add(new Polyline(new float[] {200, 200, 500, 500}, new float[] {0, -50, -50, 75}));
		schematic.add(new Polyline(new float[] {400, 400}, new float[] {25, 75}));

		schematic.add(new Junction(150, 50));
		schematic.add(new Junction(150, 150));
		schematic.add(new Junction(200, -50));
		schematic.add(new Junction(400, 25));
		schematic.add(new Junction(400, 150));
		schematic.add(new Junction(500, 25));

		schematic.add(new TextLabel("F", 50, -225));

		return schematic;
	}


	/**
	 * The ideal FDNR is the real, negative -1/(ω²D); at D = 1e-10 and f = 20 kHz, ω² ≈ 1.579e10,
	 * giving about -0.633.
	 * Zero frequency, or inductance still 0 before computeTable, makes the divisor zero.
	 */
	private Complex[] computeReactiveImpedances(double[] frequencies, Complex[] dst)
	{
		for(int i = 0, max = frequencies.length; i < max; ++i)
		{
			double angularFreq = 2 * Math.PI * frequencies[i];
			dst[i] = new Complex(-1 / (angularFreq * angularFreq * inductance), 0);
		}
		return dst;
	}


	/**
	 * Gives D from the rounded parts as R2·C²/2; while both fields are still -1 it returns -0.5.
	 */
	private double computeStoredEnergy()
	{
		return 0.5 * r2Effective * cEffective * cEffective;
	}


	/**
	 * Returns rad/s, so callers divide by 2π; since computeTable sets gbw = ω²·R2·C/(2π) from the
	 * same rounded parts, this returns that ω, four times the highest frequency, and it is 0 while
	 * gbw is 0.
	 */
	private double computeResonantFrequency()
	{
		return Math.sqrt(2 * Math.PI * gbw / (r2Effective * cEffective));
	}


	/**
	 * With R2 = 3·R1 the oo term vanishes, and as GBW grows the numerator approaches j·2R1·2πGBW
	 * and the divisor -j·C²·2πGBW·R1·R2·ω². The ratio then tends to -2/(R2·C²·ω²), the ideal
	 * -1/(ω²D) of plot 0, so the other terms carry the effect of a finite GBW.
	 */
	private Complex[] computeDampedImpedances(double[] frequencies, Complex[] dst)
	{
		double b2PiGbw = 2 * Math.PI * gbw;

		double c = cEffective;
		double r1 = r1Effective;
		double r2 = r2Effective;

		double d2r1 = r1 + r1;
		double rrr = -(d2r1 + r2 + r2);
		double iii = -(c + c) * r1 * r2;
		double ooo = 3 * c * c * r1 * r2;
		double rr = d2r1 * b2PiGbw;
		double ii = -c * (c * b2PiGbw * r1 * r2 + (r2 + r1) * 5);
		double oo = c * b2PiGbw * (r2 - 3 * r1);

		// impedance as ratio of two polynomials in the angular frequency, accounting for the finite GBW
		for(int i = 0, max = frequencies.length; i < max; ++i)
		{
			// A frequency of 0 makes both parts of the divisor zero.
			double f = 2 * Math.PI * frequencies[i];
			double f2 = f * f;

			dst[i] = new Complex(rrr * f, rr + iii * f2)
					.divide((ooo * f2 + oo) * f, ii * f2);
		}
		return dst;
	}


	@Override
	public final Complex[] fillPoints(int plotIndex, double[] frequencies, Complex[] dst)
	{
		// Index 0 is the ideal curve and 1 the finite-GBW one, matching getNames and the count of
		// 2; any other index returns null and leaves dst untouched.
		switch(plotIndex)
		{
			case 0:
				return computeReactiveImpedances(frequencies, dst);

			case 1:
				return computeDampedImpedances(frequencies, dst);
		}
		return null;
	}


	@Override
	public final int getCount()
	{
		return 2;
	}


	@Override
	public final String[] getNames()
	{
		// Shows the copied inductance, so before computeTable the first name reads as 0.
		return new String[] {TheApp.formatString(R.string.ObvevioImpL1, UnitFormatter.formatFarads(inductance)),
				TheApp.getStringById(R.string.FreqDepNegImp)};
	}


	@Override
	public final double getScale()
	{
		return frequency;
	}


	@Override
	public final String[] getLabels(int plotIndex)
	{
		// Only plot 1 gets a label, the highest frequency; every other index gets null.
		switch(plotIndex)
		{
			case 1:
				return new String[] {UnitFormatter.formatHertz(frequency)};
		}
		return null;
	}


	@Override
	public final boolean isSelected(int plotIndex)
	{
		return false;
	}


	/**
	 * The D value is entered in pF (F·s), so 100 is 1e-10. It reaches the plots only after
	 * computeTable copies it.
	 */
	@Override
	public final void calculate(DataMap scriptVars) throws AnalysisException
	{
		parasiticInductance = scriptVars.getDouble("Imp") * 1e-12;
		frequency = scriptVars.getDouble("Freq");
	}


	@Override
	public final double[] getValues(int detailDigits)
	{
		// Only detailDigits 1 yields a value, the highest frequency; any other returns null.
		switch(detailDigits)
		{
			case 1:
				return new double[] {frequency};
		}
		return null;
	}


	@Override
	public final void computeTable(double[] tempParams, double[] resultA, double[] resultB)
	{
		// R2 = 3·R1 gives D = R2·C²/2 (computeStoredEnergy), so C = sqrt(2D/R2). With R1·fmax²·D =
		// 13.6 the error that the finite GBW below adds to D, 10/(3·R1·ω²·D) at ω = 2π·4·fmax,
		// stays at 0.04 %: R1 = 340 and C = 0.443 µF for the default 100 pF·s, chosen as 0.43 µF.
		inductance = parasiticInductance;
		// A zero frequency or D divides by zero here, giving infinite or NaN part values.
		r1Nominal = 13.6 / (frequency * frequency * parasiticInductance);
		r2Nominal = 3 * r1Nominal;
		cNominal = Math.sqrt(2 * parasiticInductance / r2Nominal);
		// Must run before the GBW line, which reads the rounded r2Effective and cEffective; in the
		// other order the GBW would come from -1 placeholders or stale parts.
		computeResponse(tempParams, resultA, resultB);
		// The GBW puts the resonance (computeResonantFrequency) at four times the highest
		// frequency: about 17.5 MHz for 20 kHz with the chosen parts.
		double omega = 4 * 2 * Math.PI * frequency;
		gbw = omega * omega * r2Effective * cEffective / (2 * Math.PI);
	}


	@Override
	public final void computeResponse(double[] tempParams, double[] resultA, double[] resultB)
	{
		// Resistors round against tempParams and the capacitor against resultA; gbw is not
		// recomputed, so calling this alone re-rounds the parts and keeps the last GBW.
		r1Effective = Solver.roundToSeries(r1Nominal, tempParams);
		r2Effective = Solver.roundToSeries(r2Nominal, tempParams);
		cEffective = Solver.roundToSeries(cNominal, resultA);
	}


	@Override
	public final ComponentValue findNode(String name, boolean hasKind)
	{
		// The four capacitors share one value, U1 gives gbw as both nominal and effective, and an
		// unknown name gives null.
		switch(name)
		{
			case "R1":
				return new ComponentValue(this, name, 1, r1Nominal, r1Effective);
			case "R2":
				return new ComponentValue(this, name, 1, r2Nominal, r2Effective);
			case "C1":
			case "C2":
			case "C3":
			case "C4":
				return new ComponentValue(this, name, 4, cNominal, cEffective);
			case "U1":
				return new ComponentValue(this, name, -18, gbw, gbw);
		}
		return null;
	}


	@Override
	public final ArrayList getPrimaryItems(boolean hasKind)
	{
		final ArrayList items = new ArrayList();

		// R1 and R2 carry a 1 % tolerance row.
		String sTolerance = TheApp.getStringById(R.string.ICTolerance);
		String toleranceValue = UnitFormatter.formatPercent(1.0);

		items.add(new ComponentValue(this, "R1", 1, r1Nominal, r1Effective)
				.addRow(sTolerance, toleranceValue));
		items.add(new ComponentValue(this, "R2", 1, r2Nominal, r2Effective)
				.addRow(sTolerance, toleranceValue));
		items.add(new ComponentValue(this, "C1", 4, cNominal, cEffective));
		items.add(new ComponentValue(this, "C2", 4, cNominal, cEffective));
		items.add(new ComponentValue(this, "C3", 4, cNominal, cEffective));
		items.add(new ComponentValue(this, "C4", 4, cNominal, cEffective));

		items.add(new ComponentValue(this, "U1", 47,
				TheApp.getStringById(R.string.LblOA))
				.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gbw)));
		// D comes from the rounded R2 and C, so it can differ from the entered value.
		items.add(new ComponentValue(this, "D", -49, UnitFormatter.formatFaradsCompact(computeStoredEnergy())));

		// computeResonantFrequency is in rad/s, hence the division by 2π to show hertz.
		items.add(new ComponentValue(this, "F", -49,
				TheApp.formatString(R.string.ObvevioSchF1, UnitFormatter.formatHertz(
						computeResonantFrequency() / (2 * Math.PI)))));

		return items;
	}


	@Override
	public final ArrayList getSecondaryItems(boolean hasKind)
	{
		final ArrayList items = new ArrayList();

		// Repeats D, the resonance in hertz and the GBW as plain info rows.
		double absC = computeStoredEnergy();
		items.add(new InfoRow(TheApp.getStringById(R.string.ObvevioNegRes), UnitFormatter.formatFarads(absC)));

		double resonantFreq = computeResonantFrequency();
		items.add(new InfoRow(TheApp.getStringById(R.string.ObvevioResonance),
				UnitFormatter.formatHertz(resonantFreq / (2 * Math.PI))));

		items.add(new InfoRow(TheApp.getStringById(R.string.AmpGBW), UnitFormatter.formatHertz(gbw)));
		return items;
	}


	@Override
	public final ArrayList getDisplayItems(boolean forPrintout)
	{
		// A new copy of the sample schematic, the same whether or not it is for printout.
		return createSampleCircuit();
	}
}
