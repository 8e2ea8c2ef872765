/*
 * Designs and reports a Type III compensation network around a transconductance amplifier, where
 * two zero-pole pairs give phase lead around a boost frequency. calculate reads and checks the
 * inputs into fields. computeTable derives nominal part values and then calls computeResponse,
 * which rounds them to series values. getValues, findNode, both item lists, fillPoints and
 * getScale then work from those rounded parts. restoreState keeps the two input modes (a phase
 * boost, or four entered frequencies) apart, and keeps the linear and decibel gain in step; a
 * rounded C3 that is not positive marks the no-solution state, where reports fall back to the
 * entered values.
 */
package circuit.compensation;

import static java.lang.Math.PI;
import static java.lang.Math.sqrt;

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
 * Acts as both the circuit component and its own simulation result, so the fields set by the
 * design also drive the plotted response.
 */
final class Type3CompensationOta extends CircuitComponent implements SimulationResult {

	/**
	 * Inputs stored by calculate: fBoost in hertz, phaseBoost in degrees, gainBoost as a linear
	 * ratio and transconductance in siemens; any of the four frequencies is 0 when it was not
	 * entered.
	 */
	private double fBoost = 0;
	private double phaseBoost = 0;
	private double gainBoost = 0;
	private double transconductance = 0;
	private double fZero1 = 0;
	private double fZero2 = 0;
	private double fPole1 = 0;
	private double fPole2 = 0;
	private double fPole0 = 0;

	/**
	 * Each part has a nominal value from computeTable and a series-rounded one from
	 * computeResponse; -1 marks a part not designed yet or a failed design. The divider starts at
	 * 100 k and 10 k, and computeTable resets it to those values on every run.
	 */
	private double c1Nominal = -1, c1 = -1;
	private double c2Nominal = -1, c2 = -1;
	private double c3Nominal = -1, c3 = -1;
	private double rfb1Nominal = 100*1000., rfb1 = 100*1000.;
	private double rfb2Nominal = 10*1000., rfb2 = 10*1000;
	private double r1Nominal = -1, r1 = -1;
	private double r2Nominal = -1, r2 = -1;

	/**
	 * Builds the schematic of the OTA, its divider, the R1/C1/C2 and R2/C3 branches, grounds and
	 * labels; getDisplayItems takes this fresh list and appends the response sketch to it.
	 */
	static ArrayList baseElements() {
		ArrayList elements = new ArrayList<>();
		elements.add(
			new Component(175, 225, SchematicElement.OTA, "U1", 40, -10, 40, -100,
				new Component.ComponentLabel(TheApp.getStringById(R.string.ICTransconductance),
					40, -120)
			)
		);
		elements.add(new Component(25, 275, SchematicElement.RESISTOR_VERTICAL, "Rfb1", 20, -20, 20, -40));
		elements.add(new Component(25, 175, SchematicElement.RESISTOR_VERTICAL, "Rfb2", 20, -20, 20, -40));
		elements.add(new Component(350, 75, SchematicElement.RESISTOR, "R1", 0, 40, 0, 20));
		elements.add(new Component(125, 275, SchematicElement.RESISTOR_VERTICAL, "R2", 20, -20, 20, -40));
		elements.add(new Component(325, 150, SchematicElement.CAPACITOR_VERTICAL, "C1", -35, 0, 10, 0));
		elements.add(new Component(425, 150, SchematicElement.CAPACITOR_VERTICAL, "C2", 10, 0, 10, -40));
		elements.add(new Component(75, 300, SchematicElement.CAPACITOR, "C3", 30, 10, 60, -10));
		elements.add(new Component(25, 300, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN,
			"Vout", -20, 30, 0, 0));
		elements.add(new Component(25, 100, SchematicElement.GROUND));
		elements.add(new Component(425, 75, SchematicElement.GROUND));
		elements.add(new Polyline(new float[] {25, 50}, new float[] {300, 300}));
		elements.add(new Polyline(new float[] {25, 125}, new float[] {200, 200}));
		elements.add(new Polyline(new float[] {75, 125, 125}, new float[] {75, 75, 150}));
		elements.add(new Polyline(new float[] {325, 500}, new float[] {175, 175}));
		elements.add(new Polyline(new float[] {325, 325}, new float[] {75, 100}));
		elements.add(new Polyline(new float[] {425, 425}, new float[] {75, 100}));
		elements.add(new Junction(25, 300));
		elements.add(new Junction(25, 200));
		elements.add(new Junction(125, 200));
		elements.add(new Junction(325, 175));
		elements.add(new Junction(425, 75));
		elements.add(new Junction(425, 175));
		elements.add(new TextLabel(75, 85, TheApp.getStringById(R.string.SchVref)));
		elements.add(new TextLabel(500, 185, TheApp.getStringById(R.string.CtrCompVerr),
			1));
		return elements;
	}

	/**
	 * Solves gm*Rfb2/(2*pi*f*(Rfb1+Rfb2)*(C1+C2)) = 1 for f, the unity-gain frequency of the
	 * integrator term in fillPoints, using the rounded parts.
	 */
	private double boostFrequency() {
		return transconductance*rfb2/(2*PI*(c1 + c2)*(rfb1 + rfb2));
	}

	/**
	 * Pole from C3 with R2 plus Rfb1 parallel Rfb2, the same time constant as tauP1 in fillPoints.
	 */
	private double pole1Frequency() {
		return 1/(2*PI*c3*(rfb1*rfb2/(rfb1 + rfb2) + r2));
	}

	/**
	 * Pole from R1 with C1 and C2 in series, the same time constant as tauP2 in fillPoints.
	 */
	private double pole2Frequency() {
		return 1/(2*PI*r1*(c1*c2)/(c1 + c2));
	}

	/**
	 * Zero from R1 and C1, matching tauZ1 in fillPoints.
	 */
	private double zero1Frequency() {
		return 1/(2*PI*c1*r1);
	}

	/**
	 * Zero from C3 with Rfb1 plus R2, matching tauZ2 in fillPoints.
	 */
	private double zero2Frequency() {
		return 1/(2*PI*c3*(rfb1 + r2));
	}

	/**
	 * fillPoints yields +90 degrees at low frequency, so this returns the lead above that,
	 * unwrapped into (-90, 270]: above 0 it subtracts 90, otherwise it adds 270. A 130 degree
	 * boost shows as -140 and returns 130; 40 returns -50.
	 */
	private static double phaseOf(Complex h) {
		double phase = h.phaseDegrees();
		if (phase > 0)
			return phase - 90;
		return phase + 270;
	}

	/**
	 * Registers the inputs under the keys that calculate and restoreState use, each with its
	 * prompt, default text and two bounds.
	 */
	Type3CompensationOta(int direction) {
		super(CompensatorType.CompensationOTATypeIII, direction);
		final AbstractMap ctx = getContext();
		// calculate scales T by 1e-6, so the default 100 becomes 1e-4 S.
		ctx.put("T", new Message(3, R.string.CtrInTransconductance, "100", 1, 10000));
		ctx.put("F", new Message(3, R.string.CtrInFreqBoost, "1000", 1, 1e6));
		ctx.put("GainDb", new Message(3, R.string.CtrInGainBoostDb, "15", -60, 120));
		// 5.6234 is 10^(15/20), the linear form of the 15 dB default above.
		ctx.put("Gain", new Message(3, R.string.CtrInGainBoost, "5.6234", 1e-3, 1e6));
		ctx.put("P", new Message(3, R.string.CtrInPhaseBoost, "130", 1, 179));
		// The four frequencies default to the localized Auto text, which leaves the design in
		// phase-boost mode.
		ctx.put("Z1", new Message(3, R.string.CtrInFreqZero1,
			TheApp.getStringById(R.string.WzdInAuto), 0.1, 1e6));
		ctx.put("Z2", new Message(3, R.string.CtrInFreqZero2,
			TheApp.getStringById(R.string.WzdInAuto), 0.1, 1e6));
		ctx.put("P1", new Message(3, R.string.CtrInFreqPole1,
			TheApp.getStringById(R.string.WzdInAuto), 1, 5e6));
		ctx.put("P2", new Message(3, R.string.CtrInFreqPole2,
			TheApp.getStringById(R.string.WzdInAuto), 1, 5e6));
	}

	private boolean hasSolution() {
		return c3 > 0;
	}

	private boolean usesAutoPhase() {
		return phaseBoost <= 0;
	}

	/**
	 * Reads the inputs and rejects the ones the design cannot use; it computes no parts, so it
	 * must run before computeTable.
	 */
	@Override public final void calculate(DataMap p) throws AnalysisException {
		transconductance = p.getDouble("T") * 1e-6;
		fBoost = p.getDouble("F");
		gainBoost = UnitFormatter.dbToRatio(p.getDouble("GainDb"));
		// These read as 0 when getDoubleOr falls back to its default, and 0 is how usesAutoPhase
		// and the checks below tell an absent value.
		phaseBoost = p.getDoubleOr("P", 0.);
		fZero1 = p.getDoubleOr("Z1", 0.);
		fZero2 = p.getDoubleOr("Z2", 0.);
		fPole1 = p.getDoubleOr("P1", 0.);
		fPole2 = p.getDoubleOr("P2", 0.);
		// A design needs either a phase boost or all four frequencies; with no phase, a single
		// missing frequency is enough to fail.
		if (
			phaseBoost <= 0 &&
			(fZero1 <= 0 || fZero2 <= 0 || fPole1 <= 0 || fPole2 <= 0)
		) {
			throw new AnalysisException(TheApp.getStringById(R.string.CtrExNoPhaseNoFr));
		}
		// With entered frequencies, each zero must lie below the pole it pairs with, fz1 with fp2
		// and fz2 with fp1; otherwise the pair gives no lead.
		if (usesAutoPhase()) {
			if (fZero1 >= fPole2) {
				throw new AnalysisException(TheApp.formatString(
					R.string.SchExMustLessThan3,
					TheApp.getStringById(R.string.CtrCompFz1),
					TheApp.getStringById(R.string.CtrCompFp2),
					UnitFormatter.formatHertz(fPole2)
				));
			}
			if (fZero2 >= fPole1) {
				throw new AnalysisException(TheApp.formatString(
					R.string.SchExMustLessThan3,
					TheApp.getStringById(R.string.CtrCompFz2),
					TheApp.getStringById(R.string.CtrCompFp1),
					UnitFormatter.formatHertz(fPole1)
				));
			}
		}
	}

	/**
	 * Designs the parts from the inputs. For example, 1 kHz and 130° give fz1 =
	 * 1/(2*pi*6.16nF*200k), about 129 Hz, and fp2 about 7.8 kHz. The resistors are assigned here,
	 * and computeResponse rescales them from the nominals.
	 */
	@Override public final void computeTable(double[] ignored, double[] vignored, double[] initialData) {
		// The divider is fixed at 100 k over 10 k; the R2 and C3 formulas below depend on these
		// nominals.
		rfb1Nominal = 100*1000.;
		rfb1 = 100*1000.;
		rfb2Nominal = 10*1000.;
		rfb2 = 10*1000;
		// fp1/fz2 = (Rfb1 + R2)/(Rfb1||Rfb2 + R2) stays below (Rfb1 + Rfb2)/Rfb2, so with a
		// boost that pair takes at most 90 % of that ratio, and the R1 pair fz1/fp2 the rest of
		// the boost; each pair is centred on f. Without a boost the four are the ones entered.
		double rPar = rfb1Nominal*rfb2Nominal/(rfb1Nominal + rfb2Nominal);
		double fz1 = fZero1, fz2 = fZero2, fp1 = fPole1, fp2 = fPole2;
		if (!usesAutoPhase()) {
			// At 130 degrees, tan(77.5 degrees) squared is about 20.3, but Rfb1/Rpar is 11, so k2
			// is capped at 9.9, which keeps R2 positive below.
			double k2 = Math.min(Math.pow(Math.tan(Math.toRadians(45 + phaseBoost/4)), 2), 0.9*rfb1Nominal/rPar);
			// A zero-pole pair whose frequencies differ by a factor k gives a peak lead of
			// 2*atan(sqrt k) - 90; with k2 = 9.9 that is about 54.7 degrees, so the R1 pair must
			// supply about 75.3.
			double boost1 = phaseBoost - (2*Math.toDegrees(Math.atan(Math.sqrt(k2))) - 90);
			// Inverts the same rule for the R1 pair: tan(82.6 degrees) gives k1 about 7.75, so
			// fp2/fz1 = k1 squared, about 60.
			double k1 = Math.tan(Math.toRadians(45 + boost1/2));
			// Both pairs are placed symmetrically about fBoost on a log scale: at 1 kHz, fz2 is
			// about 318 Hz and fp1 about 3.15 kHz.
			fz2 = fBoost/Math.sqrt(k2);
			fp1 = fBoost*Math.sqrt(k2);
			fz1 = fBoost/k1;
			fp2 = fBoost*k1;
		}
		double ratio = fp1/fz2;
		// Solves ratio = (Rfb1+R2)/(Rpar+R2) for R2: a ratio of 9.9 gives (100k - 90k)/8.9, about
		// 1.12 k, while a ratio above 11 makes it negative.
		r2Nominal = (rfb1Nominal - ratio*rPar)/(ratio - 1);
		// Places fz2 with the chosen R2: 1/(2*pi*318 Hz*101.1 k) is about 4.95 nF.
		c3Nominal = 1/(2*PI*fz2*(rfb1Nominal + r2Nominal));
		// C1 + C2 gives the asked gain at f, fp2/fz1 = (C1 + C2)/C2 and R1 sets fz1. A pair that
		// cannot be placed (a boost above what the two pairs reach) leaves C3 not positive, the
		// case hasSolution() reports. 1 kHz, 130° and 15 dB give fz1 about 144 Hz and fp2 about
		// 6.9 kHz.
		double ct = transconductance*rfb2Nominal*Math.hypot(1, fBoost/fz1)*Math.hypot(1, fBoost/fz2)
			/(2*PI*fBoost*(rfb1Nominal + rfb2Nominal)*gainBoost*Math.hypot(1, fBoost/fp1)*Math.hypot(1, fBoost/fp2));
		// ct is the total C1 + C2 that makes the magnitude of fillPoints' response at fBoost equal
		// gainBoost, solved from the integrator term and the four zero-pole factors. Splitting it
		// in the ratio fz1/fp2 makes (C1+C2)/C2 equal fp2/fz1, as pole2Frequency needs.
		c2Nominal = ct*fz1/fp2;
		c1Nominal = ct - c2Nominal;
		// R1 then sets fz1 with C1; it is computed before the check below, which may discard it.
		r1Nominal = 1/(2*PI*fz1*c1Nominal);
		// Written as a negated test so that a NaN also fails; on failure every designed part is
		// set to -1 and hasSolution turns false.
		if (!(r2Nominal >= 0 && fz1 > 0 && fp2 > fz1)) {
			c1Nominal = c2Nominal = c3Nominal = r1Nominal = r2Nominal = -1;
		}
		// Rounding follows at once, so the rounded fields never lag behind a new design.
		computeResponse(ignored, vignored, initialData);
	}

	/**
	 * Rounds every part, the fixed divider included, to the resistor series in the first array and
	 * the capacitor series in the second; all response formulas read these rounded values, not the
	 * nominals.
	 */
	@Override public final void computeResponse(double[] irrelevant, double[] caps, double[] data) {
		rfb1 = Solver.roundToSeries(rfb1Nominal, irrelevant);
		rfb2 = Solver.roundToSeries(rfb2Nominal, irrelevant);
		r1 = Solver.roundToSeries(r1Nominal, irrelevant);
		r2 = Solver.roundToSeries(r2Nominal, irrelevant);
		c1 = Solver.roundToSeries(c1Nominal, caps);
		c2 = Solver.roundToSeries(c2Nominal, caps);
		c3 = Solver.roundToSeries(c3Nominal, caps);
	}

	/**
	 * Gives the four characteristic frequencies in the order of getLabels, computed from the
	 * rounded parts.
	 */
	@Override public final double[] getValues(int index) {
		if (hasSolution()) {
			return new double[] {
				zero1Frequency(),
				zero2Frequency(),
				pole1Frequency(),
				pole2Frequency()
			};
		}
		// Without a solution, all four collapse to the boost frequency.
		return new double[] {fBoost, fBoost, fBoost, fBoost};
	}

	@Override public final String[] getLabels(int index) {
		return new String[] {"Fz1", "Fz2", "Fp1", "Fp2"};
	}

	/**
	 * Looks a value up by name, part names first; the kind codes passed along are used as they
	 * stand.
	 */
	@Override public final ComponentValue findNode(String name, boolean extended) {
		switch (name) {
			case "C3":
				return new ComponentValue(this, name, 4, c3Nominal, c3);
			case "C1":
				return new ComponentValue(this, name, 4, c1Nominal, c1);
			case "C2":
				return new ComponentValue(this, name, 4, c2Nominal, c2);
			case "R1":
				return new ComponentValue(this, name, 1, r1Nominal, r1);
			case "R2":
				return new ComponentValue(this, name, 1, r2Nominal, r2);
			case "Rfb1":
				return new ComponentValue(this, name, 1, rfb1Nominal, rfb1);
			case "Rfb2":
				return new ComponentValue(this, name, 1, rfb2Nominal, rfb2);
			default:
		}
		// Extended lookups add the transconductance and the five frequencies: computed from the
		// rounded parts when a solution exists, otherwise the stored inputs.
		if (extended) {
			switch (name) {
				case "U1":
					return new ComponentValue(
						this, name, -14, transconductance, transconductance
					);
				case "fp0":
					if (hasSolution()) {
						double v = boostFrequency();
						return new ComponentValue(this, name, -18, v, v);
					} else {
						return new ComponentValue(
							this, name, -18, fPole0, fPole0
						);
					}
				case "fp1":
					if (hasSolution()) {
						double v = pole1Frequency();
						return new ComponentValue(this, name, -18, v, v);
					} else {
						return new ComponentValue(
							this, name, -18, fPole1, fPole1
						);
					}
				case "fp2":
					if (hasSolution()) {
						double v = pole2Frequency();
						return new ComponentValue(this, name, -18, v, v);
					} else {
						return new ComponentValue(
							this, name, -18, fPole2, fPole2
						);
					}
				case "fz1":
					if (hasSolution()) {
						double v = zero1Frequency();
						return new ComponentValue(this, name, -18, v, v);
					} else {
						return new ComponentValue(
							this, name, -18, fZero1, fZero1
						);
					}
				case "fz2":
					if (hasSolution()) {
						double v = zero2Frequency();
						return new ComponentValue(this, name, -18, v, v);
					} else {
						return new ComponentValue(
							this, name, -18, fZero2, fZero2
						);
					}
				default:
			}
		}
		// An unknown name, or a frequency name without extended, yields null.
		return null;
	}

	/**
	 * Lists the parts and the OTA, then entries keyed fz, fp, cf, pf0, A and P, which match the
	 * named labels that getDisplayItems adds.
	 */
	@Override public final ArrayList getPrimaryItems(boolean postCalc) {
		ArrayList<ComponentValue> list = new ArrayList<ComponentValue>();
		list.add(new ComponentValue(this, "Rfb1", 1, rfb1Nominal, rfb1));
		list.add(new ComponentValue(this, "Rfb2", 1, rfb2Nominal, rfb2));
		list.add(new ComponentValue(this, "R1", 1, r1Nominal, r1));
		list.add(new ComponentValue(this, "R2", 1, r2Nominal, r2));
		list.add(new ComponentValue(this, "C1", 4, c1Nominal, c1));
		list.add(new ComponentValue(this, "C2", 4, c2Nominal, c2));
		list.add(new ComponentValue(this, "C3", 4, c3Nominal, c3));
		list.add(
			new ComponentValue(this, "U1", 47,
				TheApp.getStringById(R.string.LblOTA)
			).addRow(
				TheApp.getStringById(R.string.ICTransconductance),
				UnitFormatter.formatSiemens(transconductance)
			)
		);
		// Without postCalc, gain and phase are evaluated at the requested boost frequency rather
		// than at the designed centre.
		double fc = fBoost;
		if (hasSolution()) {
			// fz and fp are plain means of each pair, so the centre below is sqrt(fz*fp).
			double fz = (zero1Frequency() + zero2Frequency())/2;
			double fp = (pole1Frequency() + pole2Frequency())/2;
			{
				String s = UnitFormatter.formatHertz(fz);
				list.add(new ComponentValue(this, "fz", -49, s));
			}
			{
				String s = UnitFormatter.formatHertz(fp);
				list.add(new ComponentValue(this, "fp", -49, s));
			}
			if (postCalc) {
				// With 129 Hz and 318 Hz for the zeros and 3.15 kHz and 7.75 kHz for the poles, fz
				// is about 224 Hz and fp about 5.45 kHz, giving about 1.1 kHz.
				fc = sqrt(fz*fp);
				String s = TheApp.formatString(R.string.CtrCompSchFboost1, UnitFormatter.formatHertz(fc));
				list.add(new ComponentValue(this, "cf", -49, s));
				{
					String pf0 = UnitFormatter.formatHertz(boostFrequency());
					list.add(new ComponentValue(this, "pf0", -49, pf0));
				}
			}
			// Evaluates the rounded network at one frequency, so A and P show what the series
			// values actually deliver.
			Complex h = fillPoints(0, new double[] {fc}, new Complex[1])[0];
			double a = h.magnitude();
			{
				String aStr = UnitFormatter.formatNumber(a);
				String s = TheApp.formatString(R.string.CtrCompSchA2, aStr,
					UnitFormatter.formatDb(UnitFormatter.ratioToDb20(a)));
				list.add(new ComponentValue(this, "A", -49, s));
			}
			{
				String phi = UnitFormatter.formatDegrees(phaseOf(h));
				String s = TheApp.formatString(R.string.CtrCompSchPhase1, phi);
				list.add(new ComponentValue(this, "P", -49, s));
			}
		} else {
			// Without a solution the same entries come from the entered frequencies, and no gain
			// or phase is reported.
			double fz = (fZero1 + fZero2)/2;
			double fp = (fPole1 + fPole2)/2;
			{
				String s = UnitFormatter.formatHertz(fz);
				list.add(new ComponentValue(this, "fz", -49, s));
			}
			{
				String s = UnitFormatter.formatHertz(fp);
				list.add(new ComponentValue(this, "fp", -49, s));
			}
			if (postCalc) {
				fc = sqrt(fz*fp);
				String s = TheApp.formatString(R.string.CtrCompSchFboost1, UnitFormatter.formatHertz(fc));
				list.add(new ComponentValue(this, "cf", -49, s));
				{
					String pf0 = UnitFormatter.formatHertz(fPole0);
					list.add(new ComponentValue(this, "pf0", -49, pf0));
				}
			}
		}
		return list;
	}

	/**
	 * Builds the detail rows: fp0, the four frequencies, the centre, then gain and phase at the
	 * centre; without a solution, a single no-solution row.
	 */
	@Override
	public final ArrayList getSecondaryItems(boolean postCalc) {
		ArrayList<InfoRow> list = new ArrayList<InfoRow>();
		if (hasSolution()) {
			{
				String s = TheApp.getStringById(R.string.CtrCompFp0);
				String v = UnitFormatter.formatHertz(boostFrequency());
				list.add(new InfoRow(s, v));
			}
			double fz1 = zero1Frequency();
			double fz2 = zero2Frequency();
			double fp1 = pole1Frequency();
			double fp2 = pole2Frequency();
			{
				String s = TheApp.getStringById(R.string.CtrCompFz1);
				String v = UnitFormatter.formatHertz(fz1);
				list.add(new InfoRow(s, v));
			}
			{
				String s = TheApp.getStringById(R.string.CtrCompFz2);
				String v = UnitFormatter.formatHertz(fz2);
				list.add(new InfoRow(s, v));
			}
			{
				String s = TheApp.getStringById(R.string.CtrCompFp1);
				String v = UnitFormatter.formatHertz(fp1);
				list.add(new InfoRow(s, v));
			}
			{
				String s = TheApp.getStringById(R.string.CtrCompFp2);
				String v = UnitFormatter.formatHertz(fp2);
				list.add(new InfoRow(s, v));
			}
			double fc = fBoost;
			if (postCalc) {
				// sqrt((fz1+fz2)*(fp1+fp2))/2 equals sqrt of the product of the two pair means,
				// the same centre as in getPrimaryItems.
				fc = sqrt((fz1 + fz2) * (fp1 + fp2))/2;
				String s = TheApp.getStringById(R.string.CtrFboost);
				String v = UnitFormatter.formatHertz(fc);
				list.add(new InfoRow(s, v));
			}
			// Gain is shown both as a ratio and in dB, phase through phaseOf.
			Complex h = fillPoints(0, new double[] {fc}, new Complex[1])[0];
			double a = h.magnitude();
			{
				String s = TheApp.getStringById(R.string.CtrGainBoost);
				String v = TheApp.formatString(
					R.string.SchGain2, UnitFormatter.formatNumber(a),
					UnitFormatter.formatDb(UnitFormatter.ratioToDb20(a))
				);
				list.add(new InfoRow(s, v));
			}
			double phase = phaseOf(h);
			{
				String s = TheApp.getStringById(R.string.CtrCompPhaseBoost);
				String v = UnitFormatter.formatDegrees(phase);
				list.add(new InfoRow(s, v));
			}
			return list;
		}
		{
			// The row label is empty so that the message stands alone.
			String s = TheApp.getStringById(R.string.SchNoSolution);
			list.add(new InfoRow("", s));
		}
		return list;
	}

	@Override public final float[][] getCurve() {
		return new float[][] {{1}, {1}, {1, 1}, {1}, {1}, {1}, {1}, {1}};
	}

	/**
	 * Evaluates H(s) =
	 * -gm*Rfb2*(1+s*tauZ1)*(1+s*tauZ2)/(s*(Rfb1+Rfb2)*(C1+C2)*(1+s*tauP1)*(1+s*tauP2)) at s =
	 * j*2*pi*f for each entry of freqs, writing into result, which must be at least as long as
	 * freqs.
	 */
	@Override public final Complex[] fillPoints(
		int index, double[] freqs, Complex[] result
	) {
		if (hasSolution()) {
			// transfer function of the network: numerator and denominator terms
			double gain = transconductance*rfb2;
			double tauZ1 = c1*r1;
			double tauZ2 = (rfb1 + r2)*c3;
			double rcSum = (rfb1 + rfb2)*(c1 + c2);
			double tauP1 = c3*(rfb1*rfb2/(rfb1 + rfb2) + r2);
			double tauP2 = r1*c1*c2/(c1 + c2);
			// n1 and n2 expand the numerator polynomial, d2 and d3 the denominator one; the
			// complex pairs below are -j times the numerator and j times the denominator, so their
			// quotient is -N/D.
			double n1 = gain*(tauZ2 + tauZ1);
			double n2 = gain*tauZ2*tauZ1;
			double d2 = -rcSum*(tauP1 + tauP2);
			double d3 = tauP1*rcSum*tauP2;
			// The same coefficients serve every frequency; only omega changes per point.
			for (int i = 0, N = freqs.length; i < N; i++) {
				double omega = 2*PI*freqs[i];
				double w2 = omega*omega;
				result[i] = new Complex(
					omega*n1, w2*n2 - gain
				).divide(
					(w2*d3 - rcSum)*omega, w2*d2
				);
			}
			return result;
		}
		// Without a solution every point is 1, a flat response.
		for (int i = 0, N = freqs.length; i < N; i++) {
			result[i] = new Complex(1, 0);
		}
		return result;
	}

	/**
	 * The square root of a square, so for positive frequencies this is (fp1 + fz2)/2, the mean of
	 * the C3 pair's pole and zero.
	 */
	@Override public final double getScale() {
		if (hasSolution()) {
			double fc = sqrt((pole1Frequency() + zero2Frequency()) * (pole1Frequency() + zero2Frequency()))/2;
			return fc;
		}
		return fBoost;
	}

	/**
	 * Called when an input changes, to update the inputs tied to it in newContext.
	 */
	@Override public final void restoreState(HashMap newContext, Object name, Object value) {
		if (name.equals("Gain")) {
			try {
				double a = UnitFormatter.parseValue(value.toString());
				// A ratio of 0 or less has no dB value, so GainDb is blanked instead.
				if (a > 0) {
					newContext.put("GainDb", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(a)));
				} else {
					newContext.put("GainDb", "");
				}
			} catch (NumberFormatException ex) {
				newContext.put("GainDb", "");
			}
		} else if (name.equals("GainDb")) {
			try {
				double a = UnitFormatter.parseValue(value.toString());
				newContext.put("Gain", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(a)));
			} catch (NumberFormatException ex) {
				newContext.put("Gain", "");
			}
		} else if (name.equals("P")) {
			// Entering a phase switches to phase mode by resetting all four frequencies to Auto,
			// which calculate reads as 0.
			String s = TheApp.getStringById(R.string.WzdInAuto);
			newContext.put("Z1", s);
			newContext.put("Z2", s);
			newContext.put("P1", s);
			newContext.put("P2", s);
		} else if (
			name.equals("Z1") || name.equals("Z2") || name.equals("P1") || name.equals("P2")
		) {
			// Entering any one frequency switches to frequency mode, so the phase goes back to
			// Auto and all four frequencies must then be given.
			newContext.put("P", TheApp.getStringById(R.string.WzdInAuto));
		}
	}

	/**
	 * Adds to the schematic a plot framed by two-headed axes, two wires sketching the response
	 * shapes, and thin markers at x 175, 200, 300 and 325 for fz1, fz2, fp1 and fp2.
	 */
	@Override public final ArrayList getDisplayItems(boolean postCalc) {
		ArrayList elements = baseElements();
		elements.add(new ArrowLine(
			SchematicElement.ARROW, new float[] {25, 25, 475}, new float[] {575, 400, 400}
		).setArrows(2, 2));
		elements.add(new Polyline(
			SchematicElement.WIRE,
			new float[] {25, 175, 200, 300, 325, 425}, new float[] {575, 500, 500, 550, 550, 500}
		));
		elements.add(new Polyline(
			SchematicElement.WIRE,
			new float[] {25, 150, 225, 275, 350, 425}, new float[] {425, 425, 487, 487, 425, 425}
		));
		// This marker runs only after a design, down to where fp0 is labelled.
		if (postCalc) {
			elements.add(new Polyline(
				SchematicElement.WIRE, 0.1f, new float[] {175, 375}, new float[] {500, 400}
			));
		}
		elements.add(new Polyline(
			SchematicElement.WIRE, 0.1f, new float[] {175, 175}, new float[] {400, 500}
		));
		elements.add(new Polyline(
			SchematicElement.WIRE, 0.1f, new float[] {200, 200}, new float[] {400, 500}
		));
		elements.add(new Polyline(
			SchematicElement.WIRE, 0.1f, new float[] {300, 300}, new float[] {400, 550}
		));
		elements.add(new Polyline(
			SchematicElement.WIRE, 0.1f, new float[] {325, 325}, new float[] {400, 550}
		));
		elements.add(new Polyline(
			SchematicElement.WIRE, 0.1f, new float[] {225, 275}, new float[] {425, 425}
		));
		elements.add(new ArrowLine(
			SchematicElement.ARROW, 0.1f, new float[] {250, 250}, new float[] {400, 525}
		).setArrows(2, 2));
		elements.add(new ArrowLine(
			SchematicElement.ARROW, 0.1f, new float[] {250, 250}, new float[] {425, 487}
		).setArrows(2, 2));
		// After a design, the named labels receive the computed values; before, they show the
		// formulas for each frequency and the C1 >> C2, C1 >> C3 hint.
		if (postCalc) {
			elements.add(new TextLabel("fz1", 175, 410, ">fz1", 2));
			elements.add(new TextLabel("fz2", 200, 435, ">fz2", 2));
			elements.add(new TextLabel("fp1", 300, 435, ">fp1", 2));
			elements.add(new TextLabel("fp2", 325, 410, ">fp2", 2));
			elements.add(new TextLabel("fp0", 375, 405, ">fp0", 2));
			elements.add(new TextLabel("pf0", 375, 435, 2));
			elements.add(new TextLabel("cf", 200, 560));
		} else {
			elements.add(new TextLabel(175, 410, "fz1", 2));
			elements.add(new TextLabel(200, 435, "fz2", 2));
			elements.add(new TextLabel(175, 480, "[Rfb1+R2] C3", 1));
			elements.add(new TextLabel(200, 510, "R1 C1", 2));
			elements.add(new TextLabel(300, 435, "fp1", 2));
			elements.add(new TextLabel(325, 410, "fp2", 2));
			elements.add(new TextLabel(300, 555, "[R2+(Rfb1||Rfb2)] C3", 1));
			elements.add(new TextLabel(325, 555, "R1 C2"));
			elements.add(new TextLabel(225, 530, "fboost", 2));
			elements.add(new TextLabel(75, 580, "C1 >> C2, C1 >> C3"));
		}
		// These names match the getPrimaryItems entries, so their text comes from the computed
		// list in both cases.
		elements.add(new TextLabel("fz", 187, 375, 2));
		elements.add(new TextLabel("fp", 318, 375, 2));
		elements.add(new TextLabel("A", 250, 350, 2));
		elements.add(new TextLabel("P", 250, 325, 2));
		return elements;
	}

	/**
	 * Naming, counting and selection all defer to CircuitSupport with this component.
	 */
	@Override public String[] getNames() {
		return CircuitSupport.getNames(this);
	}

	@Override public int getCount() {
		return CircuitSupport.getCount(this);
	}

	@Override public boolean isSelected(int index) {
		return CircuitSupport.isSelected(this, index);
	}

}
