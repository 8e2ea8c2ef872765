/*
 * Sizes a capacitor–diode voltage multiplier from a stage count, a topology choice, output voltage
 * and current, ripple percentage, frequency and diode drop, and draws a matching schematic. The
 * constructor registers the inputs in the context, calculate copies them into fields, computeTable
 * derives the needed capacitance into capTolerance and resets esr, and computeResponse rounds that
 * value into capacitance. The private helpers all read these shared fields, and the three item
 * methods turn them into labelled values, summary rows and drawing elements. The formulas divide
 * by capacitance, frequency, stageCount and outputCurrent, so they give finite numbers only after
 * calculate and computeTable have run with nonzero inputs.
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
import calc2.Solver;
import calc2.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

final class VoltageMultiplier extends CircuitComponent
{
// DEFINITIONS ///////////////////////////////////////////////

private enum MultiplierType
{

	/**
	 * Each constant selects a branch in the helper switches: SeriesUnipolarSinglePhaseInA counts
	 * 2·stageCount−1 pulses, SeriesBipolarInB uses stage-dependent factors, and SeriesBipolarInA
	 * falls to the default branches.
	 */
	SeriesBipolarInA(R.string.PwrInMulSeriesBipolarA),
	SeriesBipolarInB(R.string.PwrInMulSeriesBipolarB),
	SeriesUnipolarSinglePhaseInA(R.string.PwrInMulSeriesUnipolarSinglePhaseA);

	private final String label;

	MultiplierType(final int stringResId) {
		// The label is looked up once, when the enum is initialized, so it stays fixed for the
		// life of the class.
		label = TheApp.getStringById(stringResId);
	}

	@Override
	public final String toString() {
		return label;
	}

} // MultiplierType

///////////////////////////////////////////////////////
private int stageCount = 0;
/**
 * Zero until computeResponse rounds capTolerance to a series value; inputPeakVoltage and
 * resonantFrequency use it.
 */
private double capacitance = 0;
private double outputVoltage = 0;
/**
 * In amps, because calculate divides the Iout input by 1000; loadResistance divides by this value.
 */
private double outputCurrent = 0;
/**
 * A percentage; riseTime and computeTable divide it by 100 before use.
 */
private double ripple = 0;
private double frequency = 0;
/**
 * Filled from the "D" input and shown as the diode forward voltage; it adds to the per-stage input
 * voltage and scales diodeLoss.
 */
private double theta = 0;
/**
 * Starts as the first constant, which is also the initial choice handed to the Type input, and is
 * replaced by calculate.
 */
private MultiplierType type2 = MultiplierType.SeriesBipolarInA;

/**
 * Holds the unrounded capacitance that computeTable derives from the ripple target;
 * computeResponse rounds it into capacitance and findNode reports both.
 */
private double capTolerance = 0;
/**
 * Set to 0.1 here and again on every computeTable run; nothing in this class assigns another
 * value, so esrLoss and the Cap ESR items always see 0.1.
 */
private double esr = 0.1;

///////////////////////////////////////////////////////
// CONSTRUCTOR
///////////////////////////////////////////////////////////////////////
VoltageMultiplier(final int index) {
	super(PowerTopology.VoltageMultiplier, index);

	AbstractMap context = getContext();

	// Each key registered here must match the name calculate reads back with the matching getter.
	context.put("Mul",  new Message(2, R.string.PwrInFactor, "5", 2.0, 20.0));
	// The current type2 is passed as the initial choice and values() as the list, so a constant
	// added to MultiplierType appears here as well.
	context.put("Type", new Message(5, R.string.PwrInVoltMulType, this.type2, MultiplierType.values()));
	context.put("Vout", new Message(3, R.string.PwrInVout, "50", 1.0, 100000.0));
	// Iout is entered as a number that calculate divides by 1000 before use.
	context.put("Iout", new Message(3, R.string.PwrInIoutM, "10", 0.1, 1000.0));
	context.put("Ripple", new Message(3, R.string.PwrInVoutRipple, "2", 0.5, 30.0));
	context.put("Freq", new Message(3, R.string.PwrInFreq, "1000", 10.0, 10000000.0));
	context.put("D", new Message(3, R.string.PwrConvInVd, "0.6", 0.0, 20.0));

} // VoltageMultiplier

///////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////
static ArrayList buildSchematicA()
{
	// A fixed drawing with two capacitors, two opposed diodes, a load resistor and two grounds;
	// nothing in it depends on the inputs.
	ArrayList items = new ArrayList();

	items.add(new Component(75f, 300f, SchematicElement.CAPACITOR, "C", 0f, 25f, -10f, -40f));
	items.add(new Component(150f, 225f, SchematicElement.CAPACITOR, "C", 0f, 25f, -10f, -40f));
	items.add(new Component(125f, 275f, SchematicElement.DIODE_VERTICAL_REVERSED, "D", 5f, 5f, 5f, -30f));
	items.add(new Component(200f, 275f, SchematicElement.DIODE_VERTICAL, "D", 5f, 5f, 5f, -30f));
	items.add(new Component(200f, 200f, SchematicElement.RESISTOR_VERTICAL, "Rload", 20f, -20f, 20f, -40f));
	items.add(new Component(125f, 225f, SchematicElement.GROUND));
	items.add(new Component(200f, 125f, SchematicElement.GROUND));

	items.add(new Polyline(new float[] {0f, 50f}, new float[] {300f, 300f}));
	items.add(new Polyline(new float[] {125f, 200f}, new float[] {300f, 300f}));

	items.add(new Junction(125f, 300f));
	items.add(new Junction(125f, 225f));
	items.add(new Junction(200f, 225f));

	return items;

} // buildSchematicA

///////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////
private double esrLoss()
{
	// Loss is n·esr·I²·stageCount, where n is the pulse count, or for the unipolar type
	// (pulses+1)/2. Example: five stages, 0.01 A, esr 0.1 give 5·0.1·0.0001·5 = 0.00025 W for each
	// of the three types.
	double n = (double) pulseCount();

	switch (type2) {
		case SeriesUnipolarSinglePhaseInA:
			// (2s−1+1)/2 brings the pulse count back to s, so a five-stage unipolar multiplier
			// uses 5, not 9.
			n = (n + 1) / 2;
			n *= esr;
			break;
		default:
			n *= esr;
	}

	double ir = outputCurrent;

	return n * ir * ir * stageCount;

} // esrLoss

///////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////
private double capVoltage()
{
	// The capacitor rating scales the input peak: ×2 for SeriesBipolarInA; for SeriesBipolarInB ×2
	// up to two stages, ×3 at three and ×4 above; ×1 for the unipolar type.
	double vc = inputPeakVoltage();

	switch (type2) {
		case SeriesBipolarInA:
			vc *= 2;
			break;
		case SeriesBipolarInB:
			// Example: with a 12 V peak, four SeriesBipolarInB stages give a 48 V rating and two
			// stages give 24 V.
			if (stageCount > 2)
				vc *= (stageCount <= 3) ? 3 : 4;
			else
				vc *= 2;
			break;
		default:;
	}

	return vc;

} // capVoltage

///////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////
private int effectiveStages()
{
	// Unipolar multipliers count 2·stageCount−1 stages (5 becomes 9); the others use stageCount.
	// The result scales diodeLoss and sets the size of the unipolar wide drawing.
	int n = stageCount;

	switch (type2) {
		case SeriesUnipolarSinglePhaseInA:
			n *= 2;
			n--;
			break;
		default:;
	}

	return n;

} // effectiveStages

///////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////
private double diodeLoss()
{
	// Each counted stage passes the output current through one diode drop: 0.01 A · 0.6 V · 5 =
	// 0.03 W, or 0.054 W with nine unipolar stages.
	return outputCurrent * theta * (double) effectiveStages();

} // diodeLoss

///////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////
private double resonantFrequency()
{
	// The square root of f·C·Vpk·I, with an extra factor 2 inside the root for the bipolar types,
	// times 2π, is what getPrimaryItems shows as the diode peak current. Example: 1 kHz, 75 µF,
	// 10.87 V and 0.01 A give √0.0163 ≈ 0.128, times 2π ≈ 0.80 A.
	double imax = (switch (type2) {
		case SeriesUnipolarSinglePhaseInA -> Math.sqrt(frequency * capacitance * inputPeakVoltage() * outputCurrent);
		default -> Math.sqrt(frequency * 2.0 * capacitance * inputPeakVoltage() * outputCurrent);
	});

	return 2.0 * Math.PI * imax;

} // resonantFrequency

///////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////
private static ArrayList buildSchematicShort(final int n)
{
	// Draws n >> 1 sections of two capacitors and two diodes, 150 units apart, then the load, the
	// input figure and the text labels; n = 4 gives two sections and leaves x at 375.
	ArrayList items = new ArrayList();

	items.add(new Polyline(new float[] {0f, 50f}, new float[] {300f, 300f}));

	// The Cap ESR, C, D, Rload and label names match the refs used by findNode and
	// getPrimaryItems.
	items.add(new Component(50f, 100f, SchematicElement.RESISTOR, "Cap ESR", -10f, 20f, 0f, -35f));

	items.add(new Component(50f, 200f, SchematicElement.GROUND));

	float x = 75f;

	// An odd n drops its remainder: n = 5 draws two sections.
	int n2 = (n >> 1);

	for (int i = 0; i < n2; i++) {
		items.add(new Component(x, 300f, SchematicElement.CAPACITOR, "C", -20f, 25f, 0f, 25f));

		items.add(new Component(x + 75f, 200f, SchematicElement.CAPACITOR, "C", -20f, -20f, -40f, -40f));

		items.add(new Component(x, 250f, SchematicElement.DIODE, "D", 5f, -35f, 5f, -30f));

		items.add(new Component(x + 75f, 250f, SchematicElement.DIODE, "D", 5f, 25f, 5f, -30f));

		items.add(new Polyline(new float[] {x - 25f, x - 25f, x + 50f}, new float[] {250f, 200f, 200f}));

		// For n > 2 a wire at y 300 links each section to the one before, and junction dots are
		// added from the second section on; with n = 2 no such wire is drawn.
		if (n > 2) {
			items.add(new Polyline(new float[] {x - 100f, x - 25f}, new float[] {300f, 300f}));

			if (i > 0) {
				items.add(new Junction(x - 100f, 300f));
				items.add(new Junction(x - 25f, 250f));
			}
		}

		items.add(new Polyline(new float[] {x + 50f, x + 50f}, new float[] {250f, 300f}));

		items.add(new Junction(x - 25f, 200f));
		items.add(new Junction(x + 50f, 250f));

		// Sections are 150 units wide, so the load and output labels after the loop sit at the
		// last x − 25.
		x += 150;
	}

	items.add(new Component(x - 25f, 175f, SchematicElement.RESISTOR_VERTICAL, "Rload", 20f, -20f, 20f, -40f));

	items.add(new Component(x - 25f, 100f, SchematicElement.GROUND));

	items.add(new Polyline(new float[] {x - 25f, x - 25f}, new float[] {250f, 200f}));

	items.add(new Junction(x - 25f, 200f));

	// Two horizontal wires and the zigzag between them form the figure beside the Vi label.
	items.add(new Polyline(SchematicElement.WIRE, new float[] {0f, 125f}, new float[] {400f, 400f}));
	items.add(new Polyline(SchematicElement.WIRE, new float[] {0f, 125f}, new float[] {420f, 420f}));

	items.add(new Polyline(SchematicElement.WIRE,
			new float[] {25f, 35f, 55f, 75f, 95f, 105f}, new float[] {400f, 420f, 380f, 420f, 380f, 400f}));

	items.add(new TextLabel("Vi", 150f, 400f));

	items.add(new TextLabel("Vo", x - 10f, 225f));

	items.add(new TextLabel("Io", x - 10f, 200f));

	// Vc, Vd and Id sit at fixed positions below the circuit whatever n is; getPrimaryItems
	// supplies items with the same names carrying the capacitor rating, diode reverse voltage and
	// peak current.
	items.add(new TextLabel("Vc", 25f, 25f));

	items.add(new TextLabel("Vd", 25f, 0f));

	items.add(new TextLabel("Id", 25f, -25f));

	return items;

} // buildSchematicShort

///////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////
private double inputPeakVoltage()
{
	// Starts from the per-stage share Vout/n plus one diode drop and adds a droop term
	// proportional to I/(C·f) whose coefficient depends on type and stage count. Example for
	// SeriesBipolarInA with five stages, 50 V, 0.6 V, 0.01 A, 1 kHz and 75 µF: 10.6 +
	// 24·0.01/(12·75 µF·1000) = 10.6 + 0.267 ≈ 10.87 V.
	int n = stageCount;

	// With stageCount 0 this double division gives infinity rather than an exception.
	double vinpk = outputVoltage / (double) n + theta;

	switch (type2) {
		case SeriesUnipolarSinglePhaseInA:
			// The unipolar branch replaces the starting value entirely, using n = 2·stageCount−1
			// in the numerator terms but stageCount as the divisor: five stages give (50 +
			// 9·0.6)/5 = 11.08 V, plus 80·I/(6·C·f).
			n *= 2;
			n--;
			// the diode drop is counted once per pulse stage here
			vinpk = (outputVoltage + theta * (double) n) / (double) stageCount
					+ (((double) n * (double) n - 1) * outputCurrent) / (6.0 * capacitance * frequency);

			break;
		case SeriesBipolarInB:
			// For SeriesBipolarInB the droop coefficient changes with stageCount: up to two
			// (n²/2+1)/6, three (n²−1)/12, four (n²/2+1)/12, then (n²−1)/26 for odd and
			// (n²/2+1)/(n+8) for even counts, each times I/(C·f); n still equals stageCount here.
			if (stageCount > 2) {
				if (stageCount <= 3) {
					vinpk += ((((double) n * (double)n) - 1) * outputCurrent) / (12.0 * capacitance * frequency);
				}
				else {
					if (stageCount <= 4) {
						vinpk += (((double) n * (double)n) / 2.0 + 1) * outputCurrent / (12.0 * capacitance * frequency);
					}
					else {
						if ((stageCount & 1) != 0)
							vinpk += (((double) n * (double) n) - 1) * outputCurrent / (26.0 * capacitance * frequency);
						else
							vinpk += ((((double) n * (double) n) / 2.0) + 1) * outputCurrent / (((double) n + 8.0) * capacitance * frequency);
					}
				}
			}
			else
				vinpk += ((((double) n * (double) n) / 2.0) + 1) * outputCurrent / (6.0 * capacitance * frequency);
			break;
		default:
			// Even counts use (n²/2+1)/6 and odd ones (n²−1)/12, times I/(C·f); four stages give
			// 12.5 + 0.6 + 9·0.01/(6·75 µF·1000) = 13.3 V.
			if ((n & 1) == 0)
				vinpk += ((((double) n * (double) n) / 2.0) + 1) * outputCurrent / (6.0 * capacitance * frequency);
			else
				vinpk += (((double) n * (double) n) - 1) * outputCurrent / (12.0 * capacitance * frequency);
			break;
	}

	return vinpk;

} // inputPeakVoltage

///////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////
private static ArrayList buildSchematicWide(final int n, final boolean unipolar)
{
	// Lays out an input diode and a grounded first capacitor, then n >> 1 sections each 150 units
	// wide, then the load at the final x. Five stages give two sections and put the load at x =
	// 425; the unipolar call with 2·stageCount−1 gives four sections for five stages and x = 725.
	ArrayList items = new ArrayList();

	float x = 0f;

	items.add(new Polyline(new float[] {x, x + 50f, x + 50f}, new float[] {300f, 300f, 250f}));

	items.add(new Component(x + 75f, 250f, SchematicElement.DIODE, "D", 5f, -35f, 5f, -30f));

	x += 125f;

	items.add(new Component(x, 150f, SchematicElement.CAPACITOR_VERTICAL, "C", 5f, 0f, 5f, -40f));
	items.add(new Component(x, 100f, SchematicElement.GROUND));
	items.add(new Component(x - 100f, 175f, SchematicElement.RESISTOR_VERTICAL, "Cap ESR", 10f, 10f, 10f, -70f));

	items.add(new Polyline(new float[] {x, x}, new float[] {250f, 175f}));

	int n2 = (n >> 1);

	for (int i = 0; i < n2; i++) {
		items.add(new Component(x - 50f, 300f, SchematicElement.CAPACITOR, "C", -20f, 25f, 0f, 25f));
		items.add(new Component(x + 25f, 200f, SchematicElement.CAPACITOR, "C", 25f, -20f, 10f, -40f));
		items.add(new Component(x + 25f, 250f, SchematicElement.DIODE, "D", 5f, 25f, 5f, -30f));
		items.add(new Component(x + 100f, 250f, SchematicElement.DIODE, "D", 5f, -35f, 5f, -30f));

		items.add(new Polyline(new float[] {x, x + 75f, x + 75f}, new float[] {300f, 300f, 250f}));
		// x moves in two 75-unit steps inside the section, so the junction offsets that follow are
		// taken from the section's end: x − 225 lies 75 left of where the section began.
		x += 75f;
		items.add(new Polyline(new float[] {x, x + 75f, x + 75f}, new float[] {200f, 200f, 250f}));
		x += 75f;

		items.add(new Junction(x - 225f, 300f));
		items.add(new Junction(x - 75f, 250f));
		items.add(new Junction(x - 150f, 250f));
		items.add(new Junction(x - 150f, 200f));
	}

	items.add(new Component(x, 175f, SchematicElement.RESISTOR_VERTICAL, "Rload", 20f, -20f, 20f, -40f));
	items.add(new Component(x, 100f, SchematicElement.GROUND));

	items.add(new Junction(x, 200f));

	// The unipolar flag only moves the upper input wire up to y 380 and starts the lower one at x
	// 25 instead of 0; the components drawn are the same.
	items.add(new Polyline(SchematicElement.WIRE, new float[] {0f, 125f}, unipolar ? new float[] {380f, 380f} : new float[] {400f, 400f}));

	items.add(new Polyline(SchematicElement.WIRE, unipolar ? new float[] {25f, 125f} : new float[] {0f, 125f}, new float[] {420f, 420f}));

	items.add(new Polyline(SchematicElement.WIRE,
			new float[] {25f, 35f, 55f, 75f, 95f, 105f}, new float[] {400f, 420f, 380f, 420f, 380f, 400f}));

	items.add(new TextLabel("Vi", 150f, 400f));
	items.add(new TextLabel("Vo", x + 15f, 225f));
	items.add(new TextLabel("Io", x + 15f, 200f));

	items.add(new TextLabel("Vc", 25f, 25f));
	items.add(new TextLabel("Vd", 25f, 0f));
	items.add(new TextLabel("Id", 25f, -25f));

	return items;

} // buildSchematicWide

///////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////
private int pulseCount()
{
	// Unipolar multipliers count 2·stageCount−1 pulses (shift then decrement: 5 → 10 → 9); the
	// other types use stageCount. The count scales esrLoss, riseTime, the total capacitance and
	// the capacitance target in computeTable.
	int n = stageCount;

	switch (type2) {
		case SeriesUnipolarSinglePhaseInA:
			n <<= 1;
			n--;
			break;
		default:;
	}

	return n;

} // pulseCount

///////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////
private double loadResistance() {
	// Ohm's law on the output: 50 V / 0.01 A = 5000 Ω; zero current gives infinity.
	return outputVoltage / outputCurrent;
}


///////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////
private static ArrayList buildSchematicLong(final int n)
{
	// Draws a fixed left section, with an extra diode and capacitor when n is odd, then one diode
	// per step from i = 4 up to n (or n + 1 for even n), placing capacitors on four rows chosen by
	// i & 3, and ends with the load whose connection depends on n & 3.
	ArrayList items = new ArrayList();

	items.add(new Polyline(new float[] {0f, 50f, 50f}, new float[]{300f, 300f, 250f}));

	items.add(new Component(125f, 25f, SchematicElement.RESISTOR, "Cap ESR", -10f, 20f, 0f, -35f));

	items.add(new Component(75f, 250f, SchematicElement.CAPACITOR, "C", -15f, -20f, 30f, -20f));

	items.add(new Component(150f, 200f, SchematicElement.DIODE, "D", 25f, -35f, 5f, -30f));

	items.add(new Component(225f, 200f, SchematicElement.DIODE, "D", 5f, -35f, 5f, -30f));

	items.add(new Polyline(new float[] {125f, 200f, 200f}, new float[]{250f, 250f, 200f}));

	items.add(new Junction(200f, 200f));

	items.add(new Component(50f, 50f, SchematicElement.GROUND));

	// Odd counts add a diode and capacitor pair in the left column with two wire pieces; even
	// counts replace them with one wire from (50, 50) up and across to (125, 200).
	if ((n & 1) != 0) {
		items.add(new Component(75f, 200f, SchematicElement.DIODE, "D", -15f, -35f, 5f, -30f));
		items.add(new Component(75f, 150f, SchematicElement.CAPACITOR, "C", -15f, -20f, 30f, -40f));

		items.add(new Polyline(new float[] {50f, 50f}, new float[]{250f, 200f}));
		items.add(new Polyline(new float[] {50f, 50f}, new float[]{150f, 50f}));

		items.add(new Polyline(new float[] {125f, 125f}, new float[]{200f, 150f}));

		items.add(new Junction(50f, 250f));
		items.add(new Junction(125f, 200f));
	} else
		items.add(new Polyline( new float[] {50f, 50f, 125f}, new float[]{50f, 200f, 200f}));

	items.add(new Component(75f, 100f, SchematicElement.CAPACITOR, "C", -15f, -20f, 30f, -20f));

	items.add(new Polyline(new float[] {125f, 275f, 275f}, new float[]{100f, 100f, 200f}));
	items.add(new Junction(50f, 100f));

	float x = 275f;

	// Even n get the next odd bound, so n = 6 runs i = 4..7, four steps ending at x = 575, while n
	// = 3 runs none and leaves x at 275.
	int r = (n & 1) != 0 ? n : n + 1;
	for (int i = 4; i <= r; i++) {
		// i & 3 picks the row of the capacitor drawn 200 units back: 0 → y 300, 1 → y 150, 2 → y
		// 250, 3 → y 100; its wire runs right and down to the new diode at y 200.
		switch (i & 3) {
			case 0:
				items.add(new Component(x + 25f, 200f, SchematicElement.DIODE, "D", 5f, -35f, 5f, -30f));

				items.add(new Component(x - 200f, 300f, SchematicElement.CAPACITOR, "C", -15f, -20f, 30f, -20f));

				items.add(new Polyline(new float[] {x - 150f, x + 75f, x + 75f}, new float[]{300f, 300f, 200f}));

				items.add(new Junction(x - 225f, 300f));
				break;
			case 1:
				items.add(new Component(x + 25f, 200f, SchematicElement.DIODE, "D", 5f, -35f, 5f, -30f));

				items.add(new Component(x - 200f, 150f, SchematicElement.CAPACITOR, "C", -15f, -20f, 30f, -20f));

				items.add(new Polyline(new float[] {x - 150f, x + 75f, x + 75f}, new float[]{150f, 150f, 200f}));

				// Odd n put the junction at the capacitor's left end; even n add a wire from 75
				// further left, with the dot at its far end only for i = 5 and at the capacitor
				// end for later steps.
				if ((n & 1) != 0)
					items.add(new Junction(x - 225f, 150f));
				else {
					items.add(new Polyline( new float[] {x - 300f, x - 225f}, new float[]{150f, 150f}));

					if (i < 6)
						items.add(new Junction(x - 300f, 150f));
					else
						items.add(new Junction(x - 225f, 150f));
				}
				break;
			case 2:
				items.add(new Component(x + 25f, 200f, SchematicElement.DIODE, "D", 5f, 25f, 5f, -30f));

				items.add(new Component(x - 200f, 250f, SchematicElement.CAPACITOR, "C", -15f, -20f, 30f, -20f));

				items.add(new Polyline(new float[] {x - 150f, x + 75f, x + 75f}, new float[]{250f, 250f, 200f}));

				items.add(new Junction(x - 225f, 250f));
				break;
			case 3:
				items.add(new Component(x + 25f, 200f, SchematicElement.DIODE, "D", 5f, -35f, 5f, -30f));

				items.add(new Component(x - 200f, 100f, SchematicElement.CAPACITOR, "C", -15f, -20f, 30f, -20f));

				items.add(new Polyline(new float[] {x - 150f, x + 75f, x + 75f}, new float[]{100f, 100f, 200f}));

				items.add(new Junction(x - 225f, 100f));
				break;
		}

		items.add(new Junction(x, 200f));

		x += 75;
	}

	items.add(new Component(x, 75f, SchematicElement.RESISTOR_VERTICAL, "Rload", 20f, -20f, 20f, -40f));
	items.add(new Component(x, 0f, SchematicElement.GROUND));

	// n & 3 decides how the load at y 100 joins the diode rail: 0 and 2 run a wire up to 200, 1
	// only to 150, and 3 adds just a dot; the dot sits at 150 or 100.
	switch (n & 3) {
	case 0:
		items.add(new Polyline(new float[] {x, x}, new float[]{100f, 200f}));

		items.add(new Junction(x, 150f));
		break;
	case 1:
		items.add(new Polyline(new float[] {x, x}, new float[]{100f, 150f}));
		items.add(new Junction(x, 150f));
		break;
	case 2:
		items.add(new Polyline(new float[] {x, x}, new float[]{100f, 200f}));
		items.add(new Junction(x, 100f));
		break;
	case 3:
		items.add(new Junction(x, 100f));
		break;
	}


	items.add(new Polyline(SchematicElement.WIRE, new float[] {0f, 125f}, new float[] {375f, 375f}));

	items.add(new Polyline(SchematicElement.WIRE, new float[] {0f, 125f}, new float[] {395f, 395f}));

	items.add(new Polyline(SchematicElement.WIRE,
			new float[] {25f, 35f, 55f, 75f, 95f, 105f}, new float[] {375f, 395f, 355f, 395f, 355f, 375f}));

	items.add(new TextLabel("Vi", 150f, 375f));

	items.add(new TextLabel("Vo", x + 10f, 125f));

	items.add(new TextLabel("Io", x + 10f, 100f));

	items.add(new TextLabel("Vc", 25f, -75f));

	items.add(new TextLabel("Vd", 25f, -100f));

	items.add(new TextLabel("Id", 25f, -125f));

	return items;

} // buildSchematicLong

///////////////////////////////////////////////////////////////////////
// OVERRIDES CircuitComponent
///////////////////////////////////////////////////////////////////////
@Override
public final float[][] getCurve() {
	// Returns a new constant array on each call; nothing in it depends on the inputs or computed
	// fields.
	return new float[][] {
			new float[]{ 0.5f, 1f },
			new float[]{ 1f, 1f },
			new float[]{ 1f },
			new float[]{ 1f },
			new float[]{ 1f }
	};
}

///////////////////////////////////////////////////////////////////////
// OVERRIDES CircuitComponent
///////////////////////////////////////////////////////////////////////
@Override
public final ComponentValue findNode(final String ref, final boolean measOk) {
	ComponentValue cv;

	// Only "Cap ESR" and "C" resolve; any other ref, including D and Rload, gives null. The C
	// entry carries both the unrounded target in capTolerance and the rounded capacitance.
	switch (ref) {
		case "Cap ESR" -> {
			// The local shadows the field, so the value passed is the field's current esr.
			double esr = this.esr;
			cv = new ComponentValue(this, ref, 1, esr, esr);
		}
		case "C" -> cv = new ComponentValue(this, ref, 4, capTolerance, capacitance);
		default -> cv = null;
	}

	return cv;
}

///////////////////////////////////////////////////////////////////////
// OVERRIDES CircuitComponent
///////////////////////////////////////////////////////////////////////
@Override
public final ArrayList getPrimaryItems(final boolean measOk) {
	// Builds the capacitor and diode rating entries, then one entry per text label in the
	// drawings; the helpers recompute from the fields, so inputPeakVoltage runs four times per
	// call.
	ArrayList items = new ArrayList();

	double vc = capVoltage();

	String vcs = UnitFormatter.formatVolts(vc);

	// The capacitor entry reports capVoltage as its maximum voltage together with the fixed esr.
	items.add(new ComponentValue(this, "C", 5, capTolerance, capacitance).addRow(TheApp.getStringById(R.string.ICVmax), vcs).
			addRow(TheApp.getStringById(R.string.ICEsr), UnitFormatter.formatResistanceCompact(esr)));

	double vd = reverseVoltage();

	String vds = UnitFormatter.formatVolts(vd);

	double idpk = resonantFrequency();

	String idpks = UnitFormatter.formatAmps(idpk);

	// The average diode current shown is the output current itself.
	items.add(new ComponentValue(this, "D", 43, "").addRow(TheApp.getStringById(R.string.ICVrev), vds).
			addRow(TheApp.getStringById(R.string.ICVfrw), UnitFormatter.formatVolts(theta)).
			addRow(TheApp.getStringById(R.string.ICIavg), UnitFormatter.formatAmps(outputCurrent)).
			addRow(TheApp.getStringById(R.string.ICIpeak), idpks));

	// The entries with -49 carry only a formatted string and use the same names as the drawing's
	// labels.
	items.add(new ComponentValue(this, "Cap ESR", -49, UnitFormatter.formatResistance(esr)));

	double ohms = loadResistance();

	String s = UnitFormatter.formatResistanceCompact(ohms);

	items.add(new ComponentValue(this, "Rload", -49, s));

	double vi = inputPeakVoltage();

	String vis = TheApp.formatString(R.string.PwrSchVin1, UnitFormatter.formatVolts(vi));

	items.add(new ComponentValue(this, "Vi", -49, vis));

	double vo = outputVoltage;

	String vos = UnitFormatter.formatVolts(vo);

	items.add(new ComponentValue(this, "Vo", -49, vos));

	double io = outputCurrent;

	String ios = UnitFormatter.formatAmps(io);

	items.add(new ComponentValue(this, "Io", -49, ios));

	String vcs2 = TheApp.formatString(R.string.PwrSchVc1, vcs);

	items.add(new ComponentValue(this, "Vc", -49, vcs2));

	String vds2 = TheApp.formatString(R.string.PwrSchVd1, vds);

	items.add(new ComponentValue(this, "Vd", -49, vds2));

	String idpks2 = TheApp.formatString(R.string.PwrSchIdpk1, idpks);

	items.add(new ComponentValue(this, "Id", -49, idpks2));

	return items;
}

///////////////////////////////////////////////////////////////////////
// OVERRIDES CircuitComponent
///////////////////////////////////////////////////////////////////////
@Override
public final ArrayList getDisplayItems(final boolean measOk) {
	// Unipolar uses the wide drawing with 2·stageCount−1 stages; SeriesBipolarInB uses the long
	// drawing from three stages on and the short one below; SeriesBipolarInA uses the short
	// drawing for even counts and the wide one for odd.
	ArrayList item = null;

	switch (type2) {
		case SeriesUnipolarSinglePhaseInA:
			item = buildSchematicWide(effectiveStages(), true);
			break;
		case SeriesBipolarInB:
			item = (stageCount >= 3) ? buildSchematicLong(stageCount) : buildSchematicShort(stageCount);
			break;
		default:
			item = ((stageCount & 0x1) == 0) ? buildSchematicShort(stageCount) : buildSchematicWide(stageCount, false);
	}

	return item;
}

///////////////////////////////////////////////////////////////////////
// OVERRIDES CircuitComponent
///////////////////////////////////////////////////////////////////////
@Override
public final ArrayList getSecondaryItems(final boolean measOk) {
	ArrayList items = new ArrayList();

	// The input is shown as peak and peak/√2: 10.87 V gives 10.87/7.69 V.
	double i = inputPeakVoltage();

	String s1 = UnitFormatter.formatVolts(i);
	String s2 = UnitFormatter.formatVolts(i / Math.sqrt(2.0));

	items.add(new InfoRow(TheApp.getStringById(R.string.PwrVinPeakRms), s1 + "/" + s2));

	// Output power is Vout·I: 50 V · 0.01 A = 0.5 W.
	items.add(new InfoRow(TheApp.getStringById(R.string.PwrPout), UnitFormatter.formatWatts(outputVoltage * outputCurrent)));

	items.add(new InfoRow(TheApp.getStringById(R.string.PwrPloss), UnitFormatter.formatWatts(diodeLoss() + esrLoss())));

	items.add(new InfoRow(TheApp.getStringById(R.string.PwrRiseTime), UnitFormatter.formatSeconds(riseTime())));

	double n = (double) pulseCount();

	// Total capacitance is one capacitor per pulse, 75 µF · 5 = 375 µF, and the stored energy
	// below is ½·Ct·Vc², about 0.089 J with Vc = 21.7 V.
	double ct = capacitance * n;

	items.add(new InfoRow(TheApp.getStringById(R.string.PwrTotCap), UnitFormatter.formatFarads(ct)));

	double vc = capVoltage();

	items.add(new InfoRow(TheApp.getStringById(R.string.PwrTotEnergy), UnitFormatter.formatJoules(0.5d * ct * vc * vc)));

	return items;
}

///////////////////////////////////////////////////////////////////////
// OVERRIDES CircuitComponent
///////////////////////////////////////////////////////////////////////
@Override
public final void calculate(final DataMap input) throws AnalysisException
{
	// Only copies inputs into fields; capacitance keeps its old value until computeTable or
	// computeResponse runs.
	stageCount = input.getInt("Mul");
	// A stored value that is not a MultiplierType makes this cast throw ClassCastException.
	type2 = (MultiplierType) input.getObject("Type");
	outputVoltage = input.getDouble("Vout");

	double v = input.getDouble("Iout");

	// Scaling by 1000 here turns the default 10 into 0.01 in every formula, and the results are
	// formatted in amps.
	outputCurrent = v / 1000.0;

	ripple = input.getDouble("Ripple");
	frequency = input.getDouble("Freq");
	theta = input.getDouble("D");

} // calculate

///////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////
private double reverseVoltage()
{
	// The diode reverse rating is twice the input peak for both bipolar types and the peak itself
	// for the unipolar type: 10.87 V becomes 21.7 V.
	double v = inputPeakVoltage();

	switch (type2) {
		case SeriesBipolarInA:
		case SeriesBipolarInB:
			v *= 2.0;
			break;
		default:;
	}

	return v;

} // reverseVoltage

///////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////
private double riseTime()
{
	// −n²·ln(ripple/100)/(f·ln 16): five pulses, 2 % ripple and 1 kHz give 25·3.912/(1000·2.773) ≈
	// 35 ms. Ripple below 100 makes the log negative, so the leading minus gives a positive time.
	double n = (double) pulseCount();

	return -(((n * n) * Math.log(ripple / 100.0)) / (frequency * Math.log(16.0)));

} // riseTime

///////////////////////////////////////////////////////////////////////
// OVERRIDES CircuitComponent
///////////////////////////////////////////////////////////////////////
@Override
public final void computeTable(final double[] freq, final double[] probeValues, final double[] probeCurrents) {

	// Both values are reset on every table run. They are set before computeResponse because it
	// passes capTolerance to Solver.solve. The output ripple I·n(n+1)/(4·f·C) over n pulses equals
	// the ripple asked for: 10 mA · 30 / (4 · 1 kHz · 1 V) = 75 µF with the defaults.
	double n = (double) pulseCount();
	// For the unipolar type with five stages n is 9, giving 0.01·90/4000 = 225 µF at the default
	// inputs.
	capTolerance = outputCurrent * n * (n + 1) / (4.0 * frequency * ripple / 100.0 * outputVoltage);

	esr = 0.1;

	computeResponse(freq, probeValues, probeCurrents);
}

///////////////////////////////////////////////////////////////////////
// OVERRIDES CircuitComponent
///////////////////////////////////////////////////////////////////////
@Override
public final void computeResponse(final double[] freq, final double[] probeValues, final double[] probeCurrents) {
	// The rounded result replaces capacitance, which the droop, peak-current and energy formulas
	// use; freq and probeCurrents are not read here.
	capacitance = Solver.roundToSeries(capTolerance, probeValues);
}

} // VoltageMultiplier
