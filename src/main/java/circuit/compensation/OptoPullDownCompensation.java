/*
 * Sizes a compensation network from a few design inputs: an op amp with feedback resistor Rfb1, a
 * zero set by R1 and C1, and an opto stage with Rd, Rp and Cp. calculate reads and checks the
 * inputs. computeTable turns them into nominal part values and then calls computeResponse, which
 * rounds each part to a series value. fillPoints evaluates the network's complex response from the
 * rounded values, and the schematic, report and label methods build on it. Those methods read the
 * rounded fields, which hold -1 placeholders until computeTable has run at least once after
 * calculate.
 */
package circuit.compensation;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.CircuitSupport;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.SimulationResult;
import calc2.Solver;
import calc2.UnitFormatter;

import schematic.ArrowLine;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import numeric.Complex;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Compensation for optocoupler CTR with pull-down
 */
final class OptoPullDownCompensation extends CircuitComponent implements SimulationResult
{
	/**
	 * Inputs set by calculate; capacitance holds field C, which getPrimaryItems shows under the
	 * CTR label of U2, and gainBoost is a linear ratio, not dB.
	 */
	private double capacitance = 0.0, boostFrequency = 0.0, gainBoost = 0.0, phaseBoost = 0.0;
	/**
	 * Zero and pole frequencies typed in directly, used only when no phase boost is given; they
	 * are 0 when the field is left out.
	 */
	private double zeroFreq1 = 0.0, poleFreq1 = 0.0;
	/**
	 * Each part has a nominal value from computeTable and a rounded copy from computeResponse; the
	 * -1 values stand until computeTable first runs.
	 */
	private double c1Nominal = -1.0, c1 = -1.0;
	private double cpNominal = -1.0, cp = -1.0;
	/**
	 * Rfb1 and Rp are fixed at 10 kΩ, and computeTable sets them again on every run.
	 */
	private double rfb1Nominal = 10000.0, rfb1 = 10000.0, rpNominal = 10000.0, rp = 10000.0;
	private double r1Nominal = -1.0, r1 = -1.0;
	private double rdNominal = -1.0, rd = -1.0;
	
	/**
	 * Counting, naming and selection are handed to CircuitSupport with this instance.
	 */
	@Override
	public int getCount()
	{
		return CircuitSupport.getCount(this);
	}

	@Override
	public String[] getNames()
	{
		return CircuitSupport.getNames(this);
	}

	@Override
	public boolean isSelected(int aIndex)
	{
		return CircuitSupport.isSelected(this, aIndex);
	}

	// Constructs the compensation with its input fields
	OptoPullDownCompensation(final int aID)
	{
		super(CompensatorType.CompensationOpAmpOptoPullDownNoFastLaneTypeII, aID);
		// The keys put here are the ones calculate and restoreState read back.
		final AbstractMap protocolFields = getContext();
		protocolFields.put("C", new Message(3, R.string.CtrInCTR, "1", 0.01, 100.0));
		protocolFields.put("F", new Message(3, R.string.CtrInFreqBoost, "5000", 1.0, 1000000.0));
		// Gain and GainDb describe the same quantity; calculate reads only GainDb, and
		// restoreState keeps the two fields in step (10 dB is a ratio of 3.162).
		protocolFields.put("GainDb", new Message(3, R.string.CtrInGainBoostDb, "10", -60.0, 120.0));
		protocolFields.put("Gain", new Message(3, R.string.CtrInGainBoost, "3.162", 0.001, 1000000));
		protocolFields.put("P", new Message(3, R.string.CtrInPhaseBoost, "25", 1.0, 89.0));
		// Z1 and P1 start as the auto text, so a fresh form uses the phase-boost path.
		protocolFields.put("Z1", new Message(3, R.string.CtrInFreqZero1, TheApp.getStringById(R.string.WzdInAuto), 0.1, 1e6));
		protocolFields.put("P1", new Message(3, R.string.CtrInFreqPole1, TheApp.getStringById(R.string.WzdInAuto), 1.0, 5000000));
	}

	// Constructs components for schematic diagram
	static ArrayList buildComponents()
	{
		// Builds the schematic at fixed drawing coordinates; the wires, junctions and labels below
		// join the parts placed first.
		final ArrayList componentList = new ArrayList();
		componentList.add(new Component(125.0f, 75.0f, SchematicElement.OPAMP, "U1", 40.0f, -15.0f, 40.0f, -100));
		componentList.add(new Component(325.0f, 125.0f, SchematicElement.OPTOCOUPLER_LONG_LEADS, "U2", 40.0f, 35.0f, -50.0f, -125.0f, new Component.ComponentLabel[] {new Component.ComponentLabel(TheApp.getStringById(R.string.ICCTR), 40.0f, -65.0f, 2)}));
		componentList.add(new Component(25.0f, 250.0f, SchematicElement.RESISTOR_VERTICAL, "Rfb1", 20.0f, -20.0f, 20.0f, -40.0f));
		componentList.add(new Component(25.0f, 150.0f, SchematicElement.RESISTOR_VERTICAL, "", 20.0f, -20.0f, 20.0f, -40.0f));
		componentList.add(new Component(200.0f, 175.0f, SchematicElement.RESISTOR, "R1", 0.0f, 20.0f, 0.0f, -35.0f));
		componentList.add(new Component(325.0f, 250.0f, SchematicElement.RESISTOR_VERTICAL, "Rd", 20.0f, -20.0f, 20.0f, -40.0f));
		componentList.add(new Component(425.0f, 250.0f, SchematicElement.RESISTOR_VERTICAL, "Rp", 20.0f, -20.0f, 20.0f, -40.0f));
		componentList.add(new Component(125.0f, 175.0f, SchematicElement.CAPACITOR, "C1", 0.0f, 25.0f, -10.0f, -40.0f));
		componentList.add(new Component(475.0f, 75.0f, SchematicElement.CAPACITOR_VERTICAL, "Cp", 10.0f, 0.0f, 10.0f, -40.0f));
		componentList.add(new Component(25.0f, 275.0f, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN, "Vout", -20.0f, 30.0f, 0.0f, 0.0f));
		componentList.add(new Component(325.0f, 275.0f, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN, "Vled", -20.0f, 30.0f, 0.0f, 0.0f));
		componentList.add(new Component(425.0f, 275.0f, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN, "Vcc", -20.0f, 30.0f, 0.0f, 0.0f));
		componentList.add(new Component(25.0f, 75.0f, SchematicElement.GROUND));
		componentList.add(new Component(425.0f, 25.0f, SchematicElement.TERMINAL));
		componentList.add(new Component(475.0f, 25.0f, SchematicElement.TERMINAL));
		componentList.add(new Polyline(new float[] {25.0f, 75.0f}, new float[] {0.0f, 0.0f}));
		componentList.add(new Polyline(new float[] {25.0f, 100.0f}, new float[] { 175.0f, 175.0f }));
		componentList.add(new Polyline(new float[] {75.0f, 75.0f}, new float[] { 50.0f, 175.0f }));
		componentList.add(new Polyline(new float[] {275.0f, 275.0f, 325.0f}, new float[] { 175.0f, 25.0f, 25.0f }));
		componentList.add(new Polyline(new float[] {425.0f, 550.0f}, new float[] { 175.0f, 175.0f }));
		componentList.add(new Polyline(new float[] {475.0f, 475.0f}, new float[] { 100.0f, 175.0f }));
		componentList.add(new Junction(25.0f, 175.0f));
		componentList.add(new Junction(75.0f, 175.0f));
		componentList.add(new Junction(275.0f, 25.0f));
		componentList.add(new Junction(425.0f, 175.0f));
		componentList.add(new Junction(475.0f, 175.0f));
		componentList.add(new TextLabel(25.0f, 10.0f, TheApp.getStringById(R.string.SchVref)));
		componentList.add(new TextLabel(550.0f, 185.0f, TheApp.getStringById(R.string.CtrCompVerr), 1));
		return componentList;
	}

	// Returns f_p0
	private double pole0Freq()
	{
		// Unity-gain frequency of the integrator term, CTR·Rp / (2π·Rfb1·Rd·C1). With the
		// default inputs, 1·10000 / (2π·10000·3162·4.996e-9) gives about 10.07 kHz.
		return capacitance * rp / (c1 * 2.0 * Math.PI * rfb1 * rd);
	}

	// Returns f_p1
	private double pole1Freq()
	{
		// With Rp 10000 and Cp 2.028e-9 this gives about 7849 Hz.
		return 1.0 / (rp * 2.0 * Math.PI * cp);
	}

	// Returns f_z1
	private double zero1Freq()
	{
		// With R1 10000 and C1 4.996e-9 this gives about 3185 Hz.
		return 1.0 / (r1 * 2.0 * Math.PI * c1);
	}

	// Returns gain bandwidth product of the op amp
	private double opAmpGbw()
	{
		// Evaluates the response at the single frequency fp1 by reusing fillPoints.
		final double frequencies[] = new double[] {pole1Freq()};
		final Complex response[] = fillPoints(0, frequencies, new Complex[1]);
		// The response magnitude at fp1, fp1 itself and 100.0 are passed on to
		// CircuitComponent.product to give the op amp bandwidth figure.
		return CircuitComponent.product(response[0].magnitude(), frequencies[0], 100.0);
	}

	// Returns phase (deg) of the response less 90 degrees
	private static double phaseOf(Complex value)
	{
		// Removes the 90° offset so the boost reads directly: with the default parts the response
		// angle is 180 + 57.5 − 90 − 32.5 = 115°, which becomes 25°.
		return value.phaseDegrees() - 90.0;
	}

	// Returns true when no phase boost requested
	private boolean isNoPhaseBoost()
	{
		// A zero or negative phase boost means fz1 and fp1 come from the Z1 and P1 fields instead
		// of from k.
		return phaseBoost <= 0.0;
	}

	@Override
	public final void computeTable(final double[] frequencies, final double[] response, final double[] phase)
	{
		// The boost puts fz1 at f/k and fp1 at f·k, k = tan(45° + boost/2), or they are the ones
		// entered. R1 equals Rfb1, C1 sets fz1 with it, Cp sets fp1 with Rp and Rd gives the asked
		// gain at f. 5000 Hz, 25° and 10 dB give C1 = 5 nF, Cp = 2.028 nF and Rd = 3162 Ω.
		final double k = Math.tan(Math.toRadians(45.0 + phaseBoost / 2.0));
		// k is computed even without a boost, but then both frequencies come from the typed
		// fields, which calculate has checked to be positive with fz1 below fp1.
		final double fz = isNoPhaseBoost() ? zeroFreq1 : boostFrequency / k;
		final double fp = isNoPhaseBoost() ? poleFreq1 : boostFrequency * k;
		// The fixed resistors are reset on each run, so the nominal values derived below always
		// start from 10 kΩ.
		rfb1Nominal = 10000.0;
		rfb1 = 10000.0;
		rpNominal = 10000.0;
		r1Nominal = rfb1Nominal;
		// Both capacitors follow from f = 1/(2πRC) with their 10 kΩ partner resistor.
		c1Nominal = 1.0 / (2.0 * Math.PI * fz * r1Nominal);
		cpNominal = 1.0 / (2.0 * Math.PI * fp * rpNominal);
		// Rd is found by solving the magnitude of fillPoints' response at the boost frequency for
		// Rd, so that with nominal parts the gain there equals gainBoost.
		rdNominal = capacitance * rpNominal * Math.hypot(1.0, boostFrequency / fz) / (2.0 * Math.PI * boostFrequency * rfb1Nominal * c1Nominal * gainBoost * Math.hypot(1.0, boostFrequency / fp));
		// Rounding happens last, so the reported gain and phase, computed from the rounded parts,
		// can differ slightly from the values asked for.
		computeResponse(frequencies, response, phase);
	}

	@Override
	public final void computeResponse(final double[] frequencies, final double[] response, final double[] phase)
	{
		// The rounded values replace the working fields that fillPoints and the frequency methods
		// read; the nominal fields are left unchanged.
		rfb1 = Solver.roundToSeries(rfb1Nominal, frequencies);
		r1 = Solver.roundToSeries(r1Nominal, frequencies);
		rd = Solver.roundToSeries(rdNominal, frequencies);
		rp = Solver.roundToSeries(rpNominal, frequencies);
		c1 = Solver.roundToSeries(c1Nominal, response);
		cp = Solver.roundToSeries(cpNominal, response);
	}

	@Override
	public final float[][] getCurve()
	{
		// A fixed set of ones, independent of the computed parts.
		return new float[][] { {1.0f}, {1.0f}, {1.0f, 1.0f}, {1.0f}, {1.0f}, {1.0f}};
	}

	@Override
	public final ArrayList getDisplayItems(final boolean skipCap2)
	{
		// Starts from the schematic and adds a sketch of the response below it.
		final ArrayList displayItems = buildComponents();
		displayItems.add((new ArrowLine(SchematicElement.ARROW, new float[] { 50, 50, 500}, new float[] { 575, 400, 400 })).setArrows(2, 2));
		displayItems.add(new Polyline(SchematicElement.WIRE, new float[] { 50, 100, 200, 350, 450}, new float[] { 550, 550, 500, 500, 450 }));
		displayItems.add(new Polyline(SchematicElement.WIRE, new float[] { 50, 75, 125, 175, 225, 325, 375, 450}, new float[] { 475, 475, 425, 425, 475, 475, 425, 425}));
		// Only when skipCap2 is true is the extra wire drawn and the labels switch to the set
		// below.
		if (skipCap2)
			displayItems.add(new Polyline(SchematicElement.WIRE, 0.1f, new float[] { 200, 400}, new float[] { 500, 400 }));
		displayItems.add(new Polyline(SchematicElement.WIRE, 0.1f, new float[] { 200, 200}, new float[] { 400, 500}));
		displayItems.add(new Polyline(SchematicElement.WIRE, 0.1f, new float[] { 350, 350}, new float[] { 400, 500}));
		displayItems.add(new Polyline(SchematicElement.WIRE, 0.1f, new float[] { 250, 300}, new float[] { 425, 425}));
		displayItems.add(new ArrowLine(SchematicElement.ARROW, 0.1f, new float[] { 275, 275 }, new float[] { 400, 500 }).setArrows(2, 2));
		displayItems.add(new ArrowLine(SchematicElement.ARROW, 0.1f, new float[] { 275, 275 }, new float[] { 425, 475 }).setArrows(2, 2));
		if (skipCap2)
		{
			// The names fz1, fp1 and fp0 match findNode's label cases, and pf0 and cf match the
			// entries getPrimaryItems adds only when skipCap2 is true.
			displayItems.add(new TextLabel("fz1", 200.0f, 405.0f, ">fz1", 2));
			displayItems.add(new TextLabel("fp1", 350.0f, 405.0f, ">fp1", 2));
			displayItems.add(new TextLabel("fp0", 400.0f, 405.0f, ">fp0", 2));
			displayItems.add(new TextLabel("pf0", 400.0f, 435.0f, 2));
			displayItems.add(new TextLabel("cf", 225.0f, 510.0f));
		}
		else
		{
			displayItems.add(new TextLabel(200.0f, 405.0f, "fz1", 2));
			displayItems.add(new TextLabel(200.0f, 480.0f, "R1 C1", 2));
			displayItems.add(new TextLabel(350.0f, 405.0f, "fp1", 2));
			displayItems.add(new TextLabel(350.0f, 510.0f, "Rp Cp", 2));
			displayItems.add(new TextLabel(275.0f, 510.0f, "fboost", 2));
		}
		// These four names match ComponentValue entries that getPrimaryItems always builds.
		displayItems.add(new TextLabel("zf1", 200.0f, 375.0f, 2));
		displayItems.add(new TextLabel("pf1", 350.0f, 375.0f, 2));
		displayItems.add(new TextLabel("A", 275.0f, 350.0f, 2));
		displayItems.add(new TextLabel("P", 275.0f, 325.0f, 2));
		return displayItems;
	}

	@Override
	public final double getScale()
	{
		// The geometric mean of fp1 and fz1; with the defaults sqrt(7849 · 3185) is about 5000 Hz,
		// the boost frequency, since fz1 · fp1 = f² on the phase-boost path.
		return Math.sqrt(pole1Freq() * zero1Freq());
	}

	@Override
	public final String[] getLabels(final int forIndex)
	{
		// Same order as the values returned by getValues.
		return new String[] {"Fz1", "Fp1"};
	}

	@Override
	public final ComponentValue findNode(final String uName, final boolean addLabels)
	{
		// Part names resolve to their nominal and rounded values; U1 reports the bandwidth figure
		// for both.
		switch (uName)
		{
		case "C1":
			return new ComponentValue(this, uName, 4, c1Nominal, c1);
		case "Cp":
			return new ComponentValue(this, uName, 4, cpNominal, cp);
		case "R1":
			return new ComponentValue(this, uName, 1, r1Nominal, r1);
		case "Rd":
			return new ComponentValue(this, uName, 1, rdNominal, rd);
		case "Rp":
			return new ComponentValue(this, uName, 1, rpNominal, rp);
		case "U1":
			{
				final double gbw = opAmpGbw();
				return new ComponentValue(this, uName, -18, gbw, gbw);
			}
		case "Rfb1":
			return new ComponentValue(this, uName, 1, rfb1Nominal, rfb1);
		}
		// Stage and frequency labels resolve only when addLabels is set.
		if (addLabels)
		{
			switch (uName)
			{
			case "U2":
				return new ComponentValue(this, uName, -35, capacitance, capacitance);
			case "fp0":
				{
					final double frequency0 = pole0Freq();
					return new ComponentValue(this, uName, -18, frequency0, frequency0);
				}
			case "fp1":
				{
					final double frequency1 = pole1Freq();
					return new ComponentValue(this, uName, -18, frequency1, frequency1);
				}
			case "fz1":
				{
					final double frequencyZ1 = zero1Freq();
					return new ComponentValue(this, uName, -18, frequencyZ1, frequencyZ1);
				}
			}
		}
		// Any other name, or a label name without addLabels, yields null.
		return null;
	}

	@Override
	public final ArrayList getPrimaryItems(final boolean skipCap2)
	{
		final ArrayList componentList = new ArrayList();
		componentList.add(new ComponentValue(this, "Rfb1", 1, rfb1Nominal, rfb1));
		componentList.add(new ComponentValue(this, "R1", 1, r1Nominal, r1));
		componentList.add(new ComponentValue(this, "Rd", 1, rdNominal, rd));
		componentList.add(new ComponentValue(this, "Rp", 1, rpNominal, rp));
		componentList.add(new ComponentValue(this, "C1", 4, c1Nominal, c1));
		componentList.add(new ComponentValue(this, "Cp", 4, cpNominal, cp));
		componentList.add(new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA)).addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(opAmpGbw())));
		componentList.add(new ComponentValue(this, "U2", 47, TheApp.getStringById(R.string.LblOpto)).addRow(TheApp.getStringById(R.string.ICCTR), UnitFormatter.formatNumber(capacitance)));
		final double frequencyZ1 = zero1Freq(), frequency1 = pole1Freq();
		componentList.add(new ComponentValue(this, "zf1", -49, UnitFormatter.formatHertz(frequencyZ1)));
		componentList.add(new ComponentValue(this, "pf1", -49, UnitFormatter.formatHertz(frequency1)));
		// The gain and phase rows use the boost frequency unless skipCap2 is set, in which case
		// the assignment inside the cf row below replaces it with the geometric mean of fz1 and
		// fp1.
		double frequency = boostFrequency;
		if (skipCap2)
		{
			componentList.add(new ComponentValue(this, "cf", -49, TheApp.formatString(R.string.CtrCompSchFboost1, UnitFormatter.formatHertz(frequency = Math.sqrt(frequencyZ1 * frequency1)))));
			componentList.add(new ComponentValue(this, "pf0", -49, UnitFormatter.formatHertz(pole0Freq())));
		}
		final Complex[] response = new Complex[1];
		fillPoints(0, new double[] {frequency}, response);
		// Despite its name, realPart holds the magnitude of the response, shown both as a ratio
		// and in dB.
		final double realPart = response[0].magnitude();
		componentList.add(new ComponentValue(this, "A", -49, TheApp.formatString(R.string.CtrCompSchA2, UnitFormatter.formatNumber(realPart), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(realPart)))));
		componentList.add(new ComponentValue(this, "P", -49, TheApp.formatString(R.string.CtrCompSchPhase1, UnitFormatter.formatDegrees(phaseOf(response[0])))));
		return componentList;
	}

	@Override
	public final ArrayList getSecondaryItems(final boolean skipCap2)
	{
		final ArrayList itemList = new ArrayList();
		// Mirrors getPrimaryItems as label and value rows, with the same choice of evaluation
		// frequency for the gain and phase rows.
		itemList.add(new InfoRow(TheApp.getStringById(R.string.CtrCompFp0), UnitFormatter.formatHertz(pole0Freq())));
		final double frequencyZ1 = zero1Freq(), frequency1 = pole1Freq();
		itemList.add(new InfoRow(TheApp.getStringById(R.string.CtrCompFz1), UnitFormatter.formatHertz(frequencyZ1)));
		itemList.add(new InfoRow(TheApp.getStringById(R.string.CtrCompFp1), UnitFormatter.formatHertz(frequency1)));
		double frequency = boostFrequency;
		if (skipCap2)
			itemList.add(new InfoRow(TheApp.getStringById(R.string.CtrFboost), UnitFormatter.formatHertz(frequency = Math.sqrt(frequencyZ1 * frequency1))));
		final Complex[] response = new Complex[1];
		fillPoints(0, new double[] {frequency}, response);
		final double realPart = response[0].magnitude();
		itemList.add(new InfoRow(TheApp.getStringById(R.string.CtrGainBoost), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(realPart), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(realPart)))));
		final double angle = phaseOf(response[0]);
		itemList.add(new InfoRow(TheApp.getStringById(R.string.CtrCompPhaseBoost), UnitFormatter.formatDegrees(angle)));
		itemList.add(new InfoRow(TheApp.getStringById(R.string.AmpGBW), UnitFormatter.formatHertz(opAmpGbw())));
		return itemList;
	}

	@Override
	public final Complex[] fillPoints(final int forIndex, final double[] frequencies, final Complex[] response)
	{
		// The response is −(CTR·Rp/Rd)·(1 + jωR1C1) / (jωRfb1C1·(1 + jωRpCp)); w0 and w1 form the
		// numerator w0 + j·w1·ω, and the denominator multiplied out is w2·ω² + j·ω·rc.
		final double w0 = -(capacitance * rp / rd), w1 = w0 * c1 * r1, rc = rfb1 * c1, w2 = -(rp * cp) * rc;
		for (int p = 0, numPoints = frequencies.length; p < numPoints; ++p)
		{
			// Each frequency in hertz becomes an angular frequency; results go into the caller's
			// array at the same index, so it must be at least as long as frequencies.
			final double omega = 2.0 * Math.PI * frequencies[p];
			response[p] = (new Complex(w0, w1 * omega)).divide(w2 * omega * omega, omega * rc);
		}
		return response;
	}

	@Override
	public final double[] getValues(final int forIndex)
	{
		// Returns fz1 then fp1, matching the order of getLabels.
		return new double[] { zero1Freq(), pole1Freq() };
	}

	@Override
	public final void calculate(final DataMap map) throws AnalysisException
	{
		capacitance = map.getDouble("C");
		boostFrequency = map.getDouble("F");
		// GainDb is turned into a linear ratio here, so 10 dB becomes about 3.162.
		gainBoost = UnitFormatter.dbToRatio(map.getDouble("GainDb"));
		// P, Z1 and P1 default to 0 when absent, which selects the typed-frequency path for P.
		phaseBoost = map.getDoubleOr("P", 0.0);
		zeroFreq1 = map.getDoubleOr("Z1", 0.0);
		poleFreq1 = map.getDoubleOr("P1", 0.0);
		// Without a phase boost both frequencies are needed, so a missing or non-positive one is
		// rejected.
		if ((phaseBoost <= 0.0) && ((zeroFreq1 <= 0.0) || (poleFreq1 <= 0.0)))
			throw new AnalysisException(TheApp.getStringById(R.string.CtrExNoPhaseNoFr));
		// Without a phase boost the zero must sit below the pole; equal values are rejected too.
		if (isNoPhaseBoost() && (zeroFreq1 >= poleFreq1))
			throw new AnalysisException(TheApp.formatString(R.string.SchExMustLessThan3, TheApp.getStringById(R.string.CtrCompFz1), TheApp.getStringById(R.string.CtrCompFp1), UnitFormatter.formatHertz(poleFreq1)));
	}

	@Override
	public final void restoreState(final HashMap savedInput, final Object field, final Object value)
	{
		// Keeps paired fields consistent after one of them changes in the saved input map.
		if (field.equals("Gain"))
		{
			try
			{
				final double g1 = UnitFormatter.parseValue(value.toString());
				// Only a positive ratio has a dB value, so zero, negative or unparsable input
				// clears GainDb.
				if (g1 > 0.0)
					savedInput.put("GainDb", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(g1)));
				else
					savedInput.put("GainDb", "");
			}
			catch (NumberFormatException e)
			{
				savedInput.put("GainDb", "");
			}
		}
		else if (field.equals("GainDb"))
		{
			try
			{
				// Any dB value maps to a positive ratio; unparsable text clears Gain.
				savedInput.put("Gain", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(UnitFormatter.parseValue(value.toString()))));
			}
			catch (NumberFormatException e)
			{
				savedInput.put("Gain", "");
			}
		}
		else if (field.equals("P"))
		{
			// Changing the phase boost resets the frequency fields to auto
			savedInput.put("Z1", TheApp.getStringById(R.string.WzdInAuto));
			// The phase boost and the typed frequencies are alternatives, so setting one side puts
			// the other back to auto.
			savedInput.put("P1", TheApp.getStringById(R.string.WzdInAuto));
		}
		else if (field.equals("Z1") || field.equals("P1"))
			savedInput.put("P", TheApp.getStringById(R.string.WzdInAuto));
	}
}
