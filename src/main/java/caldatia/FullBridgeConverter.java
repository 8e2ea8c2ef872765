/*
 * Sizes a full-bridge converter with a centre-tapped transformer secondary, two rectifier diodes
 * and an output inductor, then reports part stresses, waveforms and loop responses. The
 * constructor registers eight inputs and calculate reads them. computeTable derives the turns
 * ratio, the transformer inductance and the output inductance, then calls solveSteadyState, which
 * solves the operating point at vinMax and then at vinMin, keeps worst-case stresses and sizes
 * Cin, Cout and the Cout ESR. solveOperatingPoint is the one solver: it writes the per-point
 * fields that timeBreakpoints, waveformTitle and each waveform builder read, so evaluate re-solves
 * for the requested input voltage and load before it builds a part's waveform. The row, schematic
 * and response methods read the design and worst-case fields, so computeTable has to run before
 * them.
 */
package caldatia;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.InfoRow;
import calc2.DataMap;
import calc2.Message;
import calc2.UnitFormatter;
import numeric.Complex;

import java.util.AbstractMap;
import java.util.ArrayList;

final class FullBridgeConverter extends CircuitComponent implements Analysis, Evaluator {

	/**
	 * 2π, used to turn hertz into radians per second in the reactance and response formulas.
	 */
	private static final double TWO_PI = 6.283185307179586;

	/**
	 * These localized labels are fetched once, when the class loads. They are the three
	 * transformer option names in getOptions, and evaluate matches them again, so both places rely
	 * on these same constants.
	 */
	private static final String trPrimaryLabel = TheApp.getStringById(R.string.LblTrPr);
	private static final String trSecondary1Label = TheApp.formatString(R.string.LblTrSec1, "1");
	private static final String trSecondary2Label = TheApp.formatString(R.string.LblTrSec1, "2");

	/**
	 * Per-point totals from solveOperatingPoint: the input power is output power plus the loss of
	 * the two rectifiers. solveSteadyState copies inputPower into iiPeak and iiAvg.
	 */
	private double inputPower;
	private double diodeLoss;
	/**
	 * Lengths in seconds of the three intervals of one half switching period: on time, freewheel
	 * time, and idle time, which solveOperatingPoint sets to 0.0 in continuous conduction.
	 * timeBreakpoints builds each waveform's time axis from them.
	 */
	private double phaseA;
	private double phaseB;
	private double phaseC;
	/**
	 * Input capacitor current at the start and end of an on time, the level held for the rest of
	 * the half period, and its RMS. cinModel and updateMaxima read them.
	 */
	private double cinCurrentStart;
	private double cinCurrentEnd;
	private double cinCurrentOff;
	private double cinRms;
	/**
	 * Switch and primary current at the start and end of an on time (aLow, bHigh), switch RMS and
	 * average (cRms, dAvg), the primary's lower summary value (eMid) and the primary RMS.
	 */
	private double aLow;
	private double bHigh;
	private double cRms;
	private double dAvg;
	private double eMid;
	private double primaryRms;
	/**
	 * Inductor current bounds (gLo, hHi), the idle-interval current iMid, and the four ends of the
	 * two freewheel shares (jLo, kMid, lMid, mMid). The diode and secondary builders place these
	 * into their sample arrays.
	 */
	private double gLo;
	private double hHi;
	private double iMid;
	private double jLo;
	private double kMid;
	private double lMid;
	private double mMid;
	/**
	 * Inductor and diode RMS and average at the last solved point, the inductor ripple, and the
	 * magnetizing ripple with its percentage of the reflected load.
	 */
	private double inductorRms;
	private double inductorAvg;
	private double inductorRipple;
	private double diodeRms;
	private double diodeAvg;
	private double magRipple;
	private double magRipplePct;
	/**
	 * Output capacitor current is inductor current minus load; these hold its low, high and idle
	 * values and its RMS.
	 */
	private double coutCurrentLow;
	private double coutCurrentHigh;
	private double coutCurrentOff;
	private double coutRms;
	/**
	 * Inputs copied by calculate, with Fsw in hertz and the three percentages as fractions. All of
	 * them start at 0.0, so any method that divides by them needs calculate first.
	 */
	private double vinMin = 0.0;
	private double vinMax = 0.0;
	private double vOut = 0.0;
	private double iOut = 0.0;
	private double fsw = 0.0;
	private double rippleFraction = 0.0;
	private double rippleFractionB = 0.0;
	private double dcMax = 0.0;
	private double diodeDrop = 0.0;
	/**
	 * vinRipple and voutRipple feed the Cin and Cout sizing in solveSteadyState and the Vmax rows
	 * of getPrimaryItems.
	 */
	private double vinRipple = 0.0;
	private double voutRipple = 0.0;
	/**
	 * Set to fsw/12 after solveSteadyState and used as the frequency fc for the Zc and Vu rows.
	 */
	private double zc = 0.0;
	/**
	 * turnsRatio, lPrimary and lOutput are copies of turnsRatioSec, lSecondary and inductor, so
	 * the ComponentValue pairs carry the same number twice.
	 */
	private double turnsRatio = 0.0;
	private double turnsRatioSec = 0.0;
	private double lPrimary = 0.0;
	private double lSecondary = 0.0;
	private double lOutput = 0.0;
	private double inductor = 0.0;
	private double cin = 0.0;
	private double cout = 0.0;
	private double esrCout = 0.0;
	/**
	 * Worst-case results over the vinMax and vinMin points, zeroed and refilled by
	 * solveSteadyState through updateMaxima. evaluate does not change them, so the tables stay at
	 * the design values after a waveform is drawn.
	 */
	private double ilRipple = 0.0;
	private double ilRippleMax = 0.0;
	private double iRmsIn = 0.0;
	private double ilRms = 0.0;
	/**
	 * Output inductor ripple and its percentage of iOut at each input extreme. With the defaults
	 * these are 6 A and 20 % at 75 V, and 0.86 A and 2.87 % at 36 V.
	 */
	private double iRippleVinMin = 0.0;
	private double iRipplePctVinMin = 0.0;
	private double iRippleVinMax = 0.0;
	private double iRipplePctVinMax = 0.0;
	private double iRmsFet = 0.0;
	private double iPeakFet = 0.0;
	private double iRippleFet = 0.0;
	private double iAvgDiode = 0.0;
	private double iRmsDiode = 0.0;
	private double iPeakDiode = 0.0;
	private double pDiss = 0.0;
	private double iRippleCin = 0.0;
	private double iRippleCout = 0.0;
	/**
	 * Input power at vinMin (iiAvg) and at vinMax (iiPeak). getPrimaryItems divides each by its
	 * own voltage to show the input current range.
	 */
	private double iiAvg = 0.0;
	private double iiPeak = 0.0;

	/**
	 * Registers the eight inputs under the keys calculate reads back; each entry has a string id,
	 * a default text and two numeric bounds. The DC bound of 49.99 keeps dcMax below 0.5, which
	 * keeps 1 − 2·dcMax positive in the computeTable formulas.
	 */
	FullBridgeConverter(int index) {
		super(ConverterTopology.FullBridgeBasic, index);

		final AbstractMap map = getContext();
		map.put("Vinmin",  new Message(3, R.string.PwrInVinMin,  "36", 0.1, 10_000.0));
		map.put("Vinmax",  new Message(3, R.string.PwrInVinMax,  "75", 0.1, 10_000.0));
		map.put("Vout",   new Message(3, R.string.PwrInVout,   "3.3", 0.1, 10_000.0));
		map.put("Iout",   new Message(3, R.string.PwrInIout,    "30", 0.001, 500.0));
		map.put("Fsw", new Message(3, R.string.PwrConvInFswK, "240", 10.0, 10_000.0));
		map.put("DC",   new Message(3, R.string.PwrConvInDCmax, "46", 1.0, 49.99));
		map.put("dImag",   new Message(3, R.string.PwrConvInImag, "10", 0.01, 50.0));
		map.put("dImax", new Message(3, R.string.PwrConvInMaxDInd, "20", 1.0, 200.0));
	}

	/**
	 * Cout waveform: the voltage is held at vOut and the current follows the timeBreakpoints
	 * indexes. It rises from coutCurrentLow to coutCurrentHigh over each on time (indexes 1–2,
	 * 7–8, 13–14, 19–20), which is −3 A to +3 A at 75 V with the defaults.
	 */
	private WaveformSummary coutModel() {
		final double[] voltage = {
				vOut,
				vOut,
				vOut,
				vOut,
				vOut,
				vOut,
				vOut,
				vOut,
				vOut,
				vOut,
				vOut,
				vOut,
				vOut,
				vOut,
				vOut,
				vOut,
				vOut,
				vOut,
				vOut,
				vOut,
				vOut,
		};
		final double[] currentSamples;
		// In continuous conduction the current falls back to the low value by the end of each
		// freewheel interval. In discontinuous conduction the idle samples hold coutCurrentOff,
		// which is idleCurrent − iLoad.
		if (isCcm()) {
			currentSamples = new double[]{
					coutCurrentLow,
					coutCurrentLow,
					coutCurrentHigh,
					coutCurrentHigh,
					coutCurrentLow,
					coutCurrentLow,
					coutCurrentLow,
					coutCurrentLow,
					coutCurrentHigh,
					coutCurrentHigh,
					coutCurrentLow,
					coutCurrentLow,
					coutCurrentLow,
					coutCurrentLow,
					coutCurrentHigh,
					coutCurrentHigh,
					coutCurrentLow,
					coutCurrentLow,
					coutCurrentLow,
					coutCurrentLow,
					coutCurrentHigh,
			};
		} else {
			currentSamples = new double[]{
					coutCurrentLow,
					coutCurrentLow,
					coutCurrentHigh,
					coutCurrentHigh,
					coutCurrentOff,
					coutCurrentOff,
					coutCurrentLow,
					coutCurrentLow,
					coutCurrentHigh,
					coutCurrentHigh,
					coutCurrentOff,
					coutCurrentOff,
					coutCurrentLow,
					coutCurrentLow,
					coutCurrentHigh,
					coutCurrentHigh,
					coutCurrentOff,
					coutCurrentOff,
					coutCurrentLow,
					coutCurrentLow,
					coutCurrentHigh,
			};
		}
		return new WaveformSummary(timeBreakpoints(), voltage, currentSamples, waveformTitle(), WaveformSummary.voltageSummary("Cout", vOut, vOut), WaveformSummary.currentSummary("Cout", coutCurrentLow, coutCurrentHigh, coutRms, 0.0));
	}

	/**
	 * D1 waveform for input vin. D1 carries the whole inductor current (gLo→hHi) during the first
	 * pair's on times. It blocks during the other pair's on times (indexes 7–8, 19–20) and carries
	 * one of the two freewheel shares in between.
	 */
	private WaveformSummary d1Model(double vin) {
		// The blocking level is the drop minus the full secondary voltage 2·vin/turnsRatioSec: 0.5
		// − 150/8.716 = −16.71 V at 75 V with the defaults.
		final double fwd = diodeDrop - (vin + vin) / turnsRatioSec;
		final double[] voltage;
		final double[] currentSamples;
		if (isCcm()) {
			voltage = new double[]{
					diodeDrop,
					diodeDrop,
					diodeDrop,
					diodeDrop,
					diodeDrop,
					diodeDrop,
					diodeDrop,
					fwd,
					fwd,
					diodeDrop,
					diodeDrop,
					diodeDrop,
					diodeDrop,
					diodeDrop,
					diodeDrop,
					diodeDrop,
					diodeDrop,
					diodeDrop,
					diodeDrop,
					fwd,
					fwd,
			};
			// During freewheel the inductor current splits between the diodes. After its own on
			// time, D1 goes jLo→kMid (15.75 → 12.75 A at 75 V) while D2 goes mMid→lMid (17.25 →
			// 14.25 A); the two sum to hHi = 33 A and gLo = 27 A.
			currentSamples = new double[]{
					gLo,
					gLo,
					hHi,
					jLo,
					kMid,
					kMid,
					kMid,
					0.0,
					0.0,
					mMid,
					lMid,
					lMid,
					lMid,
					gLo,
					hHi,
					jLo,
					kMid,
					kMid,
					kMid,
					0.0,
					0.0,
			};
		} else {
			// In discontinuous conduction, the idle interval after D1's own on time (indexes 5–6,
			// 17–18) puts −2·vOut across the diode.
			final double nom = vOut + vOut;
			final double neg = -nom;
			voltage = new double[]{
					diodeDrop,
					diodeDrop,
					diodeDrop,
					diodeDrop,
					diodeDrop,
					neg,
					neg,
					fwd,
					fwd,
					diodeDrop,
					diodeDrop,
					diodeDrop,
					diodeDrop,
					diodeDrop,
					diodeDrop,
					diodeDrop,
					diodeDrop,
					neg,
					neg,
					fwd,
					fwd,
			};
			// DCM currents start from zero because gLo is 0.0 there. After the other diode's on
			// time, D1 holds iMid from the end of freewheel through the idle interval.
			currentSamples = new double[]{
					0.0,
					gLo,
					hHi,
					jLo,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					mMid,
					iMid,
					iMid,
					0.0,
					gLo,
					hHi,
					jLo,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
			};
		}
		return new WaveformSummary(
				timeBreakpoints(),
				voltage,
				currentSamples,
				waveformTitle(),
				WaveformSummary.voltageSummary("D1", fwd, diodeDrop),
				WaveformSummary.currentSummary("D1", gLo, hHi, diodeRms, diodeAvg)
		);
	}

	/**
	 * Mirror of d1Model shifted by one half period. D2 carries the full inductor current in the
	 * second pair's on times (indexes 7–8, 19–20) and blocks at the same fwd level during D1's on
	 * times (indexes 0–2, 13–14).
	 */
	private WaveformSummary d2Model(double vin) {
		final double fwd = diodeDrop - (vin + vin) / turnsRatioSec;
		final double[] voltage;
		final double[] currentSamples;
		if (isCcm()) {
			voltage = new double[]{
					fwd,
					fwd,
					fwd,
					diodeDrop,
					diodeDrop,
					diodeDrop,
					diodeDrop,
					diodeDrop,
					diodeDrop,
					diodeDrop,
					diodeDrop,
					diodeDrop,
					diodeDrop,
					fwd,
					fwd,
					diodeDrop,
					diodeDrop,
					diodeDrop,
					diodeDrop,
					diodeDrop,
					diodeDrop,
			};
			currentSamples = new double[]{
					0.0,
					0.0,
					0.0,
					mMid,
					lMid,
					lMid,
					lMid,
					gLo,
					hHi,
					jLo,
					kMid,
					kMid,
					kMid,
					0.0,
					0.0,
					mMid,
					lMid,
					lMid,
					lMid,
					gLo,
					hHi,
			};
		} else {
			final double nom = vOut + vOut;
			final double neg = -nom;
			voltage = new double[]{
					fwd,
					fwd,
					fwd,
					diodeDrop,
					diodeDrop,
					diodeDrop,
					diodeDrop,
					diodeDrop,
					diodeDrop,
					diodeDrop,
					diodeDrop,
					neg,
					neg,
					fwd,
					fwd,
					diodeDrop,
					diodeDrop,
					diodeDrop,
					diodeDrop,
					diodeDrop,
					diodeDrop,
			};
			currentSamples = new double[]{
					0.0,
					0.0,
					0.0,
					mMid,
					iMid,
					iMid,
					0.0,
					gLo,
					hHi,
					jLo,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					mMid,
					iMid,
					iMid,
					0.0,
					gLo,
					hHi,
			};
		}
		return new WaveformSummary(
				timeBreakpoints(),
				voltage,
				currentSamples,
				waveformTitle(),
				WaveformSummary.voltageSummary("D2", fwd, diodeDrop),
				WaveformSummary.currentSummary("D2", gLo, hHi, diodeRms, diodeAvg)
		);
	}

	// continuous conduction: the period has no idle interval
	private boolean isCcm() {
		return phaseC <= 0.0;
	}

	/**
	 * The inductor voltage during on times is the secondary voltage less vOut and the drop, and
	 * −(vOut + drop) during freewheel: 75/8.716 − 3.8 = 4.81 V and −3.8 V at 75 V with the
	 * defaults.
	 */
	private WaveformSummary l1Model(double vin) {
		final double swingHi = vin / turnsRatioSec - vOut - diodeDrop;
		final double swingLo = -(vOut + diodeDrop);
		final double[] voltage;
		final double[] currentSamples;
		if (isCcm()) {
			voltage = new double[]{
					swingHi,
					swingHi,
					swingHi,
					swingLo,
					swingLo,
					swingLo,
					swingLo,
					swingHi,
					swingHi,
					swingLo,
					swingLo,
					swingLo,
					swingLo,
					swingHi,
					swingHi,
					swingLo,
					swingLo,
					swingLo,
					swingLo,
					swingHi,
					swingHi,
			};
			// The current ramps gLo→hHi over each on time and back over each freewheel interval.
			currentSamples = new double[]{
					gLo,
					gLo,
					hHi,
					hHi,
					gLo,
					gLo,
					gLo,
					gLo,
					hHi,
					hHi,
					gLo,
					gLo,
					gLo,
					gLo,
					hHi,
					hHi,
					gLo,
					gLo,
					gLo,
					gLo,
					hHi,
			};
		} else {
			voltage = new double[]{
					swingHi,
					swingHi,
					swingHi,
					swingLo,
					swingLo,
					0.0,
					0.0,
					swingHi,
					swingHi,
					swingLo,
					swingLo,
					0.0,
					0.0,
					swingHi,
					swingHi,
					swingLo,
					swingLo,
					0.0,
					0.0,
					swingHi,
					swingHi,
			};
			// In DCM the voltage is 0 during idle, and the current goes from iMid at the end of
			// freewheel down to zero at the next on time.
			currentSamples = new double[]{
					gLo,
					gLo,
					hHi,
					hHi,
					iMid,
					iMid,
					0.0,
					gLo,
					hHi,
					hHi,
					iMid,
					iMid,
					0.0,
					gLo,
					hHi,
					hHi,
					iMid,
					iMid,
					0.0,
					gLo,
					hHi,
			};
		}
		return new WaveformSummary(
				timeBreakpoints(),
				voltage,
				currentSamples,
				waveformTitle(),
				WaveformSummary.voltageSummary("L1", swingLo, swingHi),
				WaveformSummary.currentSummary("L1", gLo, hHi, inductorRms, inductorAvg)
		);
	}

	/**
	 * Waveform of a switch that conducts in the first and third half periods, used for Q1 and Q4.
	 * Its voltage is 0 while on, vin while the other pair is on, and vin/2 in CCM freewheel. The
	 * current ramps aLow→bHigh only during its own on times: 2.93 → 3.96 A at 75 V with the
	 * defaults.
	 */
	private WaveformSummary qSwitchModel(String ui, double vin) {
		final double half = 0.5 * vin;
		final double[] voltage;
		final double[] currentSamples;
		if (isCcm()) {
			voltage = new double[]{
					0.0,
					0.0,
					0.0,
					half,
					half,
					half,
					half,
					vin,
					vin,
					half,
					half,
					half,
					half,
					0.0,
					0.0,
					half,
					half,
					half,
					half,
					vin,
					vin,
			};
			currentSamples = new double[]{
					aLow,
					aLow,
					bHigh,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					aLow,
					bHigh,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
			};
		} else {
			// In DCM the idle voltage splits around the reflected output. With 75 V and the
			// defaults' ratio, shoulder = (75 − 33.12)/2 = 20.94 V and drop = 54.06 V. Only the
			// bHigh peak remains in the current, since aLow is 0.0 in DCM.
			final double shoulder = (vin - (vOut + diodeDrop) * turnsRatioSec) * 0.5;
			final double drop = vin - shoulder;
			voltage = new double[]{
					0.0,
					0.0,
					0.0,
					half,
					half,
					drop,
					drop,
					vin,
					vin,
					half,
					half,
					shoulder,
					shoulder,
					0.0,
					0.0,
					half,
					half,
					drop,
					drop,
					vin,
					vin,
			};
			currentSamples = new double[]{
					0.0,
					0.0,
					bHigh,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					bHigh,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
			};
		}
		return new WaveformSummary(
				timeBreakpoints(),
				voltage,
				currentSamples,
				waveformTitle(),
				WaveformSummary.voltageSummary(ui, 0.0, vin),
				WaveformSummary.currentSummary(ui, aLow, bHigh, cRms, dAvg)
		);
	}

	/**
	 * Complement of qSwitchModel, used for Q2 and Q3. It conducts in the second and fourth half
	 * periods (indexes 7–8, 19–20), sits at vin while the first pair is on, and swaps shoulder and
	 * drop in the DCM idle intervals.
	 */
	private WaveformSummary qSwitchBModel(String ui, double vin) {
		final double half = 0.5 * vin;
		final double[] voltage;
		final double[] currentSamples;
		if (isCcm()) {
			voltage = new double[]{
					vin,
					vin,
					vin,
					half,
					half,
					half,
					half,
					0.0,
					0.0,
					half,
					half,
					half,
					half,
					vin,
					vin,
					half,
					half,
					half,
					half,
					0.0,
					0.0,
			};
			currentSamples = new double[]{
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					aLow,
					bHigh,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					aLow,
					bHigh,
			};
		} else {
			final double shoulder = (vin - (vOut + diodeDrop) * turnsRatioSec) * 0.5;
			final double drop = vin - shoulder;
			voltage = new double[]{
					vin,
					vin,
					vin,
					half,
					half,
					shoulder,
					shoulder,
					0.0,
					0.0,
					half,
					half,
					drop,
					drop,
					vin,
					vin,
					half,
					half,
					shoulder,
					shoulder,
					0.0,
					0.0,
			};
			currentSamples = new double[]{
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					bHigh,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					bHigh,
			};
		}
		return new WaveformSummary(
				timeBreakpoints(),
				voltage,
				currentSamples,
				waveformTitle(),
				WaveformSummary.voltageSummary(ui, 0.0, vin),
				WaveformSummary.currentSummary(ui, aLow, bHigh, cRms, dAvg)
		);
	}

	/**
	 * Folds the last solved point into the worst-case fields. The magnetizing ripple goes into
	 * ilRipple and ilRippleMax, which the Im row reports. The FET peak and ripple are updated
	 * together and only on a strictly larger peak, so iRippleFet belongs to the point with the
	 * highest peak; on a tie, the earlier vinMax point is kept.
	 */
	private void updateMaxima() {
		ilRipple = Math.max(ilRipple, magRipple);
		ilRippleMax = Math.max(ilRippleMax, magRipplePct);
		ilRms = Math.max(ilRms, inductorRms);
		iRmsFet = Math.max(iRmsFet, cRms);
		iRmsIn = Math.max(iRmsIn, primaryRms);
		if (iPeakFet < bHigh) {
			iPeakFet = bHigh;
			iRippleFet = bHigh - aLow;
		}
		iAvgDiode = Math.max(iAvgDiode, diodeAvg);
		iRmsDiode = Math.max(iRmsDiode, diodeRms);
		iPeakDiode = Math.max(iPeakDiode, hHi);
		pDiss = Math.max(pDiss, diodeLoss);
		iRippleCin = Math.max(iRippleCin, cinRms);
		iRippleCout = Math.max(iRippleCout, coutRms);
	}

	/**
	 * Needs turnsRatioSec, inductor and lSecondary from computeTable. Zeroing first makes
	 * updateMaxima start each design fresh. The vinMax point runs first because its inductor
	 * ripple sizes Cout. The vinMin point runs last, so afterwards the per-point fields describe
	 * vinMin until evaluate solves again.
	 */
	private void solveSteadyState() {
		ilRipple = 0.0;
		ilRippleMax = 0.0;
		iRmsIn = 0.0;
		ilRms = 0.0;
		iRippleVinMin = 0.0;
		iRipplePctVinMin = 0.0;
		iRippleVinMax = 0.0;
		iRipplePctVinMax = 0.0;
		iRmsFet = 0.0;
		iPeakFet = 0.0;
		iRippleFet = 0.0;
		iAvgDiode = 0.0;
		iRmsDiode = 0.0;
		iPeakDiode = 0.0;
		pDiss = 0.0;
		iRippleCin = 0.0;
		iRippleCout = 0.0;
		iiAvg = 0.0;
		iiPeak = 0.0;
		solveOperatingPoint(vinMax, iOut);
		// Ripple as a percentage of the load: 6 A·100/30 A = 20 % at 75 V with the defaults, which
		// equals the dImax input because computeTable sized the inductor for it.
		iRipplePctVinMax = (iRippleVinMax = inductorRipple) * 100.0 / iOut;
		iiPeak = inputPower;
		updateMaxima();
		solveOperatingPoint(vinMin, iOut);
		// At 36 V the same design gives 0.86 A, or 2.87 % of the load.
		iRipplePctVinMin = (iRippleVinMin = inductorRipple) * 100.0 / iOut;
		iiAvg = inputPower;
		updateMaxima();
		// Cin comes from the vinMin charge term: 30·4.3/36 = 3.583, and 3.583/(2·0.36·240 000) =
		// 20.7 µF. Cout comes from the vinMax ripple: 6/(16·240 000·0.033) = 47.3 µF.
		final double n = outputRippleTerm(vinMin, iOut);
		cin = n / (2.0 * vinRipple * fsw);
		cout = iRippleVinMax / (16.0 * fsw * voutRipple);
		// The ESR is set to Cout's reactance at fsw, about 14 mΩ. This makes cout·esrCout =
		// 1/(2π·fsw), which puts the ESR zero used by the responses at fsw.
		esrCout = coutImpedance();
	}

	/**
	 * Solves one half switching period, 1/(2·fsw), for input vin and load iLoad, and stores the
	 * results in the per-point fields. tdDp and tfDp are fractions of a full period, and each
	 * interval occurs twice per period, so most RMS sums are doubled.
	 */
	private void solveOperatingPoint(double vin, double iLoad) {
		// nIn is the secondary voltage less one diode drop, and vo is the output plus the drop:
		// 8.105 V and 3.8 V at 75 V with the defaults.
		final double nIn = vin / turnsRatioSec - diodeDrop;
		final double vo = vOut + diodeDrop;
		// continuous conduction while half the inductor ripple does not exceed the load current
		final boolean ccm = (nIn - vOut) * vo / (fsw * 2.0 * (nIn + diodeDrop) * inductor) <= iLoad + iLoad;
		final double td;
		final double tr;
		final double tfIn;
		// The CCM on time makes the secondary average equal vo: 3.8/(480 000·8.605) = 0.92 µs at
		// 75 V. That leaves 1.163 µs of freewheel and no idle time.
		if (ccm) {
			td = vo / (fsw * 2.0 * (diodeDrop + nIn));
			tr = 1.0 / (fsw + fsw) - td;
			tfIn = 0.0;
		} else {
			td = Math.sqrt(inductor * iLoad * vo / (fsw * (nIn - vOut) * (diodeDrop + nIn)));
			tr = (nIn + diodeDrop) * td / vo - td;
			tfIn = 1.0 / (fsw + fsw) - td - tr;
		}
		// Fractions of the full period. In CCM they sum to 0.5, for example 0.2208 + 0.2792 at 75
		// V.
		final double tdDp = td * fsw;
		final double tfDp = tr * fsw;
		// Magnetizing ripple vin·td/lSecondary: 75·0.92 µs/200 µH = 0.344 A. In CCM, vin·td is the
		// same at any input, so the ripple is also 0.344 A at 36 V.
		final double i4 = vin * td / lSecondary;
		final double tfIdle = fsw * tfIn;
		// In CCM the divisor equals iLoad/turnsRatioSec, here 3.8·30/(2·75·0.2208) = 3.442 A. The
		// percentage is then 0.344/3.442 = 10 %, the dImag input.
		final double magPercent = 100.0 * i4 / ((diodeDrop + vOut) * iLoad / (vin * 2.0 * tdDp));
		// Output inductor ripple: 4.805 V·0.92 µs/0.737 µH = 6.0 A at 75 V.
		final double i5 = (nIn - vOut) * td / inductor;
		final double diMax;
		final double diMin;
		// CCM centres the ripple on the load (27 to 33 A); DCM ramps from zero up to i5.
		if (ccm) {
			final double half = i5 * 0.5;
			diMax = iLoad + half;
			diMin = iLoad - half;
		} else {
			diMax = i5;
			diMin = 0.0;
		}
		// The primary peak is the reflected inductor peak plus half the magnetizing ripple:
		// 33/8.716 + 0.172 = 3.958 A. The CCM start value subtracts it instead: 27/8.716 − 0.172 =
		// 2.926 A.
		final double goLow = i4 * 0.5;
		final double diAn = diMax / turnsRatioSec + goLow;
		final double diAnMin;
		final double dtAn;
		final double dMinSecondary;
		final double swMeanSq;
		final double swRms;
		final double primRms;
		if (ccm) {
			diAnMin = diMin / turnsRatioSec - goLow;
			// The switch average is its trapezoid over one on time per period: 0.1104·6.884 =
			// 0.760 A. The primary carries the same shape in both directions, hence tdDp + tdDp in
			// its RMS.
			dtAn = tdDp * 0.5 * (diAnMin + diAn);
			swMeanSq = ConverterModel.meanSquareRamp(diAnMin, diAn);
			swRms = Math.sqrt(tdDp * swMeanSq);
			primRms = Math.sqrt((tdDp + tdDp) * swMeanSq);
			dMinSecondary = diAnMin;
		} else {
			// In DCM the switch current starts at zero, and dMinSecondary holds the negative peak
			// the primary reaches in the other half period.
			dtAn = tdDp * 0.5 * diAn;
			swMeanSq = ConverterModel.triangleMeanSquare(diAn);
			swRms = Math.sqrt(tdDp * swMeanSq);
			primRms = Math.sqrt((tdDp + tdDp) * swMeanSq);
			dMinSecondary = -(diMax / turnsRatioSec + goLow);
			diAnMin = 0.0;
		}
		// Freewheel shares of the two secondary halves. They add up to the inductor current
		// (splitPeak + splitEnd = diMax; in CCM splitStart + splitLow = diMin) and differ by
		// goLow·turnsRatioSec. At 75 V they are 17.25 and 15.75 A at the start and 14.25 and 12.75
		// A at the end, with idleCurrent = 1.5 A.
		final double halfPeak = diAn * 0.5;
		final double splitPeak = halfPeak * turnsRatioSec;
		final double splitStart = (diAn * turnsRatioSec - i5) * 0.5;
		final double splitEnd = diMax - halfPeak * turnsRatioSec;
		final double splitLow = ccm ? diMin - splitStart : 0.0;
		final double idleCurrent = splitPeak - splitEnd;
		// Diode average over a period: its on-time trapezoid plus one freewheel share of each
		// kind. In CCM it reduces to iLoad/2, for example (60·0.2208 + 60·0.2792)/2 = 15 A.
		final double qInteg = ((diMin + diMax) * tdDp + (splitStart + splitPeak + splitLow + splitEnd) * tfDp) * 0.5;
		// Diode mean square over one period from the same three segments; the DCM branch below
		// adds the idle triangle of idleCurrent.
		final double rmsQuadSum = ConverterModel.meanSquareRamp(diMin, diMax) * tdDp + (ConverterModel.meanSquareRamp(splitLow, splitEnd) + ConverterModel.meanSquareRamp(splitStart, splitPeak)) * tfDp;
		final double diodeRmsValue;
		final double inductorRmsValue;
		if (ccm) {
			diodeRmsValue = Math.sqrt(rmsQuadSum);
			// Rising and falling ramps span the same range, so the ramp's mean square is the whole
			// period's.
			inductorRmsValue = Math.sqrt(ConverterModel.meanSquareRamp(diMin, diMax));
		} else {
			diodeRmsValue = Math.sqrt(rmsQuadSum + ConverterModel.triangleMeanSquare(idleCurrent) * tfIdle);
			inductorRmsValue = Math.sqrt((ConverterModel.meanSquareRamp(diMin, diMax) * tdDp + ConverterModel.meanSquareRamp(idleCurrent, diMax) * tfDp + ConverterModel.meanSquareRamp(diMin, idleCurrent) * tfIdle) * 2.0);
		}
		// The input capacitor current is the input average (twice the switch average, 1.52 A at 75
		// V) minus the switch current. That gives −1.406 to −2.438 A during an on time and +1.52 A
		// for the rest of the half period.
		final double cinOff = dtAn + dtAn;
		final double cinEnd = cinOff - diAn;
		final double cinStart = cinOff - diAnMin;
		final double cinRmsValue = Math.sqrt((ConverterModel.meanSquareRamp(cinEnd, cinStart) * tdDp + (tfDp + tfIdle) * cinOff * cinOff) * 2.0);
		// Cout current is inductor current minus load: −3 to +3 A at 75 V, and idleCurrent − iLoad
		// in the idle interval.
		final double coutLow = diMin - iLoad;
		final double coutHigh = diMax - iLoad;
		final double coutOff = idleCurrent - iLoad;
		final double diCapRms = ccm ? Math.sqrt((tdDp + tfDp) * 2.0 * ConverterModel.meanSquareRamp(coutLow, coutHigh)) : Math.sqrt((tdDp * ConverterModel.meanSquareRamp(coutLow, coutHigh) + tfDp * ConverterModel.meanSquareRamp(coutHigh, coutOff) + ConverterModel.meanSquareRamp(coutOff, coutLow) * tfIdle) * 2.0);
		// These stores feed timeBreakpoints, the waveform builders and updateMaxima. evaluate
		// calls this method first so that they match the requested point.
		phaseA = td;
		phaseB = tr;
		phaseC = tfIn;
		cinCurrentStart = cinStart;
		cinCurrentEnd = cinEnd;
		cinCurrentOff = cinOff;
		cinRms = cinRmsValue;
		aLow = diAnMin;
		bHigh = diAn;
		cRms = swRms;
		dAvg = dtAn;
		eMid = dMinSecondary;
		primaryRms = primRms;
		gLo = diMin;
		hHi = diMax;
		iMid = idleCurrent;
		lMid = splitStart;
		mMid = splitPeak;
		kMid = splitLow;
		jLo = splitEnd;
		diodeRms = diodeRmsValue;
		diodeAvg = qInteg;
		inductorRms = inductorRmsValue;
		inductorAvg = iLoad;
		inductorRipple = i5;
		coutCurrentLow = coutLow;
		coutCurrentHigh = coutHigh;
		coutRms = diCapRms;
		coutCurrentOff = coutOff;
		magRipple = i4;
		magRipplePct = magPercent;
		// Each diode conducts at the 0.5 V drop with average qInteg, so the loss is 0.5·2·15 = 15
		// W and the input power is 99 + 15 = 114 W at the defaults.
		final double loss = diodeDrop * 2.0 * qInteg;
		final double outPower = vOut * iLoad;
		diodeLoss = loss;
		inputPower = outPower + loss;
	}

	/**
	 * Returns one twelfth of fsw, 20 kHz at 240 kHz. computeTable stores it in zc, and the tables
	 * use it as the frequency fc.
	 */
	private double switchingDutyRatio() {
		return fsw / 12.0;
	}

	/**
	 * Load current scaled by (vOut + 2·drop)/vin. solveSteadyState uses it at vinMin as the charge
	 * term for Cin: 30·4.3/36 = 3.583.
	 */
	private double outputRippleTerm(double vin, double il) {
		return il * (diodeDrop + vOut + diodeDrop) / vin;
	}

	/**
	 * Reactance of cin at fsw, shown in Cin's ESR row: 1/(2π·240 000·20.7 µF) ≈ 32 mΩ.
	 */
	private double cinImpedance() {
		return 1.0 / (TWO_PI * fsw * cin);
	}

	/**
	 * Static list of drawing elements in schematic coordinates: four NMOS switches Q1–Q4 with
	 * vertical diodes, rectifiers D1 and D2, L1, Cin, Cout with ESRcout, the centre-tapped T1,
	 * grounds, wires and junctions. The component reference strings match keys that findNode and
	 * getPrimaryItems answer, and getDisplayItems adds curves and labels on top.
	 */
	static ArrayList buildSchematicShapes() {
		final ArrayList list = new ArrayList();
		list.add(new schematic.Component(200.0f, 225.0f, schematic.SchematicElement.NMOS, "Q1", -35.0f, 50.0f, -35.0f, 110.0f));
		list.add(new schematic.Component(250.0f, 250.0f, schematic.SchematicElement.DIODE_VERTICAL, "", -30.0f, 5.0f, 10.0f, 25.0f));
		list.add(new schematic.Component(300.0f, 225.0f, schematic.SchematicElement.NMOS, "Q2", -35.0f, 50.0f, 25.0f, 85.0f, 2));
		list.add(new schematic.Component(350.0f, 250.0f, schematic.SchematicElement.DIODE_VERTICAL, "", -30.0f, 5.0f, 10.0f, 25.0f));
		list.add(new schematic.Component(200.0f, 0.0f, schematic.SchematicElement.NMOS, "Q3", -35.0f, -25.0f, -35.0f, -90.0f));
		list.add(new schematic.Component(250.0f, 25.0f, schematic.SchematicElement.DIODE_VERTICAL, "", -30.0f, 5.0f, 10.0f, 25.0f));
		list.add(new schematic.Component(300.0f, 0.0f, schematic.SchematicElement.NMOS, "Q4", -35.0f, -25.0f, 25.0f, -115.0f, 2));
		list.add(new schematic.Component(350.0f, 25.0f, schematic.SchematicElement.DIODE_VERTICAL, "", -30.0f, 5.0f, 10.0f, 25.0f));
		list.add(new schematic.Component(475.0f, 200.0f, schematic.SchematicElement.DIODE, "D1", -30.0f, 5.0f, 20.0f, 25.0f, 2, new schematic.Component.ComponentLabel[]{new schematic.Component.ComponentLabel(TheApp.getStringById(R.string.ICVfrw), 40.0f, 5.0f)}));
		list.add(new schematic.Component(475.0f, 100.0f, schematic.SchematicElement.DIODE, "D2", -30.0f, -25.0f, 20.0f, -45.0f, 2, new schematic.Component.ComponentLabel[]{new schematic.Component.ComponentLabel(TheApp.getStringById(R.string.ICVfrw), 40.0f, -25.0f)}));
		list.add(new schematic.Component(550.0f, 150.0f, schematic.SchematicElement.INDUCTOR, "L1", 0.0f, 25.0f, 30.0f, 25.0f, new schematic.Component.ComponentLabel[]{new schematic.Component.ComponentLabel(TheApp.getStringById(R.string.ICIrms), 0.0f, -30.0f), new schematic.Component.ComponentLabel(TheApp.getStringById(R.string.ICIpeak), 0.0f, -50.0f)}));
		list.add(new schematic.Component(50.0f, 275.0f, schematic.SchematicElement.CAPACITOR_VERTICAL, "Cin", -40.0f, 0.0f, 10.0f, 0.0f, new schematic.Component.ComponentLabel[]{new schematic.Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10.0f, -40.0f), new schematic.Component.ComponentLabel(TheApp.getStringById(R.string.ICEsr), 10.0f, -60.0f)}));
		list.add(new schematic.Component(675.0f, 125.0f, schematic.SchematicElement.CAPACITOR_VERTICAL, "Cout", -50.0f, 0.0f, 10.0f, 0.0f, new schematic.Component.ComponentLabel[]{new schematic.Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10.0f, -40.0f), new schematic.Component.ComponentLabel(TheApp.getStringById(R.string.ICEsr), 10.0f, -60.0f)}));
		list.add(new schematic.Component(675.0f, 50.0f, schematic.SchematicElement.RESISTOR_VERTICAL, "ESRcout", 20.0f, -20.0f, 20.0f, -40.0f));
		list.add(new schematic.Component(375.0f, 200.0f, schematic.SchematicElement.TRANSFORMER_CENTRE_TAP, "T1", -40.0f, -30.0f, -60.0f, -50.0f, 1, new schematic.Component.ComponentLabel[]{new schematic.Component.ComponentLabel(TheApp.getStringById(R.string.ICIrmsWp), -60.0f, -70.0f, 1), new schematic.Component.ComponentLabel(TheApp.getStringById(R.string.ICIpeakWp), -60.0f, -90.0f, 1)}));
		list.add(new schematic.Component(50.0f, 225.0f, schematic.SchematicElement.GROUND));
		list.add(new schematic.Component(225.0f, -25.0f, schematic.SchematicElement.GROUND));
		list.add(new schematic.Component(325.0f, -25.0f, schematic.SchematicElement.GROUND));
		list.add(new schematic.Component(450.0f, 150.0f, schematic.SchematicElement.CHASSIS_GROUND));
		list.add(new schematic.Component(675.0f, -25.0f, schematic.SchematicElement.CHASSIS_GROUND));
		list.add(new schematic.Polyline(new float[]{0.0f, 350.0f, 350.0f}, new float[]{300.0f, 300.0f, 275.0f}));
		list.add(new schematic.Polyline(new float[]{250.0f, 250.0f, 225.0f, 225.0f, 250.0f}, new float[]{50.0f, 75.0f, 75.0f, 200.0f, 200.0f}));
		list.add(new schematic.Polyline(new float[]{250.0f, 250.0f}, new float[]{275.0f, 300.0f}));
		list.add(new schematic.Polyline(new float[]{225.0f, 350.0f}, new float[]{100.0f, 100.0f}));
		list.add(new schematic.Polyline(new float[]{225.0f, 250.0f}, new float[]{-25.0f, -25.0f}));
		list.add(new schematic.Polyline(new float[]{350.0f, 350.0f, 325.0f, 325.0f, 350.0f}, new float[]{50.0f, 75.0f, 75.0f, 200.0f, 200.0f}));
		list.add(new schematic.Polyline(new float[]{325.0f, 350.0f}, new float[]{-25.0f, -25.0f}));
		list.add(new schematic.Polyline(new float[]{525.0f, 525.0f}, new float[]{100.0f, 200.0f}));
		list.add(new schematic.Polyline(new float[]{675.0f, 775.0f}, new float[]{150.0f, 150.0f}));
		list.add(new schematic.Junction(50.0f, 300.0f));
		list.add(new schematic.Junction(225.0f, -25.0f));
		list.add(new schematic.Junction(225.0f, 75.0f));
		list.add(new schematic.Junction(225.0f, 100.0f));
		list.add(new schematic.Junction(225.0f, 200.0f));
		list.add(new schematic.Junction(225.0f, 300.0f));
		list.add(new schematic.Junction(250.0f, 300.0f));
		list.add(new schematic.Junction(325.0f, -25.0f));
		list.add(new schematic.Junction(325.0f, 75.0f));
		list.add(new schematic.Junction(325.0f, 200.0f));
		list.add(new schematic.Junction(325.0f, 300.0f));
		list.add(new schematic.Junction(350.0f, 200.0f));
		list.add(new schematic.Junction(525.0f, 150.0f));
		list.add(new schematic.Junction(675.0f, 150.0f));
		return list;
	}

	/**
	 * Reactance of cout at fsw. solveSteadyState takes it as esrCout, so it has to run after cout
	 * is set.
	 */
	private double coutImpedance() {
		return 1.0 / (TWO_PI * fsw * cout);
	}

	/**
	 * Fills out with the current-mode response at vinMin and iOut, one entry per frequency in
	 * hertz. settings.maxValue·turnsRatioSec divides the inductor up-slope. duty is twice
	 * dutyCycleOf (0.92 at 36 V with the defaults), and rLoad = 3.3/30 = 0.11 Ω.
	 */
	private Complex[] responseCm(double[] freqs, Complex[] out, Settings settings) {
		final double vin = vinMin;
		final double senseGain = settings.maxValue * turnsRatioSec;
		final double upSlope = (vin / turnsRatioSec - vOut - diodeDrop) / (inductor * senseGain);
		final double duty = dutyCycleOf(vin) * 2.0;
		final double esrZero = 1.0 / (cout * esrCout);
		final double rLoad = vOut / iOut;
		final double fh = fsw * 2.0;
		// sampleCap resonates with inductor at π·fh rad/s, which is fh/2 = fsw in hertz.
		final double sampleCap = 1.0 / (inductor * Math.PI * Math.PI * fh * fh);
		// compFactor combines ratioTerm, the up-slope and the duty. sampleGain divides it by
		// fh·inductor and enters the first three denominator terms.
		final double compFactor = (1.0 - duty) * ratioTerm(settings) / upSlope + 0.5 - duty;
		final double sampleGain = compFactor / (fh * inductor);
		final double dcGain = senseGain * rLoad;
		final double den0 = sampleGain * rLoad + 1.0;
		final double den1 = (cout + sampleCap) * rLoad + sampleGain * inductor;
		final double den2 = (sampleGain * cout * rLoad + sampleCap) * inductor;
		final double den3 = sampleCap * cout * inductor * rLoad;
		final int length = freqs.length;
		for (int i = 0; i < length; i++) {
			final double omega = freqs[i] * TWO_PI;
			final double omega2 = omega * omega;
			// Evaluates dcGain·(1 + s/esrZero) / (den0 + s·den1 + s²·den2 + s³·den3) at s = jω.
			// Since s² = −ω² and s³ = −jω³, the real part is den0 − ω²·den2 and the imaginary part
			// is ω·den1 − ω³·den3, both passed to divide.
			out[i] = new Complex(dcGain, 0.0).multiply(1.0, omega / esrZero).divide(den0 - omega2 * den2, omega * den1 - omega * omega2 * den3);
		}
		return out;
	}

	/**
	 * Duty of one half period, turnsRatioSec·(vOut + drop)/(2·vin). It is 0.46 at 36 V, equal to
	 * dcMax by the turns-ratio formula, and 0.2208 at 75 V, so it stays below 0.5 for inputs from
	 * vinMin upward.
	 */
	private double dutyCycleOf(double vin) {
		return turnsRatioSec * (vOut + diodeDrop) / (vin + vin);
	}

	/**
	 * Returns 2·vinMax/turnsRatioSec, the full secondary voltage at vinMax: 17.21 V with the
	 * defaults. getPrimaryItems shows it as the diodes' reverse voltage.
	 */
	private double primaryDutyRatio() {
		final double d = vinMax;
		return (d + d) / turnsRatioSec;
	}

	private double readVinMax() {
		return vinMax;
	}

	/**
	 * Load resistance at which iOut equals half the inductor ripple at vinMax, the CCM boundary of
	 * solveOperatingPoint. With the defaults: 4·240 000·3.3·0.737 µH·75/(3.8·(75 − 33.12)) = 1.10
	 * Ω, or 3.0 A. The divisor stays positive while vinMax ≥ vinMin, because (vOut +
	 * drop)·turnsRatioSec = 2·vinMin·dcMax is below vinMin.
	 */
	private double minLoadResistance() {
		final double d = vinMax;
		final double d2 = 4.0 * fsw * vOut * inductor * d;
		final double diodeOut = vOut + diodeDrop;
		return d2 / (diodeOut * (d - diodeOut * turnsRatioSec));
	}

	/**
	 * 3.3·30 = 99 W with the defaults; shown in the Po row.
	 */
	private double outputPower() {
		return vOut * iOut;
	}

	/**
	 * Transformer inductance referred through turnsRatioSec²: 200 µH/75.96 = 2.64 µH. The T1 row
	 * shows it as 2× for the two halves.
	 */
	private double secondaryInductance() {
		return lSecondary / (turnsRatioSec * turnsRatioSec);
	}

	/**
	 * Time axis shared by all waveforms: 21 instants spanning three half periods plus the next on
	 * time. Each edge appears as a pair 1 ns before and after it, so steps plot as near-vertical
	 * lines. period is one half switching period in both modes, and in CCM phaseC is 0, so
	 * phaseSum equals period. The builders' sample arrays give one value per instant, in this
	 * order.
	 */
	private double[] timeBreakpoints() {
		final double s = phaseA;
		final double s2 = phaseB;
		final double s3 = phaseC;
		final double phaseSum = s + s2;
		final double period = s3 + phaseSum;
		final double end = period + period;
		final double endPlus = period + s;
		final double endPlusB = endPlus + s2;
		final double endPlus2 = end + s;
		final double endPlus2B = endPlus2 + s2;
		final double endPlus3 = end + period;
		return new double[]{0.0, 1e-09, s - 1e-09, s + 1e-09, phaseSum - 1e-09, phaseSum + 1e-09, period - 1e-09, period + 1e-09, endPlus - 1e-09, endPlus + 1e-09, endPlusB - 1e-09, endPlusB + 1e-09, end - 1e-09, end + 1e-09, endPlus2 - 1e-09, endPlus2 + 1e-09, endPlus2B - 1e-09, endPlus2B + 1e-09, endPlus3 - 1e-09, endPlus3 + 1e-09, endPlus3 + s - 1e-09};
	}

	/**
	 * Shows the duty of the last solved point as phaseA·fsw·100 (22.08 % at 75 V), the on and
	 * freewheel times, and the full period 1/fsw (4.167 µs at 240 kHz).
	 */
	private String waveformTitle() {
		return TheApp.formatString(R.string.WavDCOnOffPeriod4, UnitFormatter.formatPercent(phaseA * fsw * 100.0), UnitFormatter.formatSeconds(phaseA), UnitFormatter.formatSeconds(phaseB), UnitFormatter.formatSeconds(1.0 / fsw));
	}

	/**
	 * Voltage-mode response: g = vinMin/(turnsRatioSec·settings.factor), times (1 + s/esrZero),
	 * over 1 + s·L/R + s²·L·C at s = jω. lOverR is the inductance over R = vOut/iOut.
	 */
	private Complex[] responseVm(double[] freqs, Complex[] out, Settings settings) {
		final double esrZero = 1.0 / (esrCout * cout);
		final double g = vinMin / (turnsRatioSec * settings.factor);
		final double lOverR = iOut * inductor / vOut;
		final double lc = inductor * cout;
		final int length2 = freqs.length;
		for (int i = 0; i < length2; i++) {
			final double w = freqs[i] * TWO_PI;
			out[i] = new Complex(g, g * w / esrZero).divide(1.0 - w * w * lc, w * lOverR);
		}
		return out;
	}

	/**
	 * Cin waveform at the supplied input voltage f, held flat. The current ramps cinCurrentStart →
	 * cinCurrentEnd over each on time (indexes 0–2, 7–8, 13–14, 19–20) and sits at cinCurrentOff
	 * otherwise, in both conduction modes.
	 */
	private WaveformSummary cinModel(double f) {
		final double[] voltage = {
				f,
				f,
				f,
				f,
				f,
				f,
				f,
				f,
				f,
				f,
				f,
				f,
				f,
				f,
				f,
				f,
				f,
				f,
				f,
				f,
				f,
		};
		final double[] currentSamples = {
				cinCurrentStart,
				cinCurrentStart,
				cinCurrentEnd,
				cinCurrentOff,
				cinCurrentOff,
				cinCurrentOff,
				cinCurrentOff,
				cinCurrentStart,
				cinCurrentEnd,
				cinCurrentOff,
				cinCurrentOff,
				cinCurrentOff,
				cinCurrentOff,
				cinCurrentStart,
				cinCurrentEnd,
				cinCurrentOff,
				cinCurrentOff,
				cinCurrentOff,
				cinCurrentOff,
				cinCurrentStart,
				cinCurrentEnd,
		};
		return new WaveformSummary(timeBreakpoints(), voltage, currentSamples, waveformTitle(), WaveformSummary.voltageSummary("Cin", f, f), WaveformSummary.currentSummary("Cin", cinCurrentEnd, cinCurrentOff, cinRms, 0.0));
	}

	@Override
	public final double getScore() {
		// 0.0 until calculate has run.
		return vinMin;
	}

	@Override
	public final float[][] getCurve() {
		// A fixed four-by-two array of ones, whatever the inputs.
		return new float[][]{{1.0f, 1.0f}, {1.0f, 1.0f}, {1.0f, 1.0f}, {1.0f, 1.0f}};
	}

	/**
	 * Reads the inputs the constructor registers. Fsw's 240 becomes 240 000 Hz and the percentage
	 * entries become fractions. The ripple targets are 1 % of vinMin and vOut: 0.36
	 * V and 33 mV.
	 */
	@Override
	public final void calculate(DataMap source) throws AnalysisException {
		this.vinMin = source.getDouble("Vinmin");
		this.vinMax = source.getDouble("Vinmax");
		this.vOut = source.getDouble("Vout");
		this.iOut = source.getDouble("Iout");
		this.rippleFraction = source.getDouble("dImag") * 0.01;
		this.rippleFractionB = source.getDouble("dImax") * 0.01;
		this.dcMax = source.getDouble("DC") * 0.01;
		this.fsw = source.getDouble("Fsw") * 1000.0;
		// The rectifier drop is fixed at 0.5 V rather than read as an input; every turns-ratio,
		// duty, ripple and loss formula uses it.
		this.diodeDrop = 0.5;
		this.vinRipple = vinMin * 0.01;
		this.voutRipple = vOut * 0.01;
	}

	@Override
	public final void computeTable(double[] data, double[] dat2, double[] out) {
		// The magnetics and turns ratio must be set before solveSteadyState, which divides by
		// turnsRatioSec, inductor and lSecondary.
		// Np/Ns reaches the DC maximum duty at vinMin: 2·36·0.46/3.8 = 8.716.
		this.turnsRatioSec = 2.0 * vinMin * dcMax / (vOut + diodeDrop);
		this.turnsRatio = this.turnsRatioSec;
		// The primary sees vin; its magnetizing ripple is dImag of the reflected load over the
		// longest on time: 36·0.46/(240 kHz·0.1·30 A/8.716) = 200 µH.
		this.lSecondary = vinMin * dcMax / (fsw * rippleFraction * iOut / turnsRatioSec);
		this.lPrimary = this.lSecondary;
		// The output inductor runs at 2·fsw; its ripple is dImax of the load at vinMax:
		// 3.8·(1 − 2·0.221)/(0.2·30 A·480 kHz) = 0.737 µH.
		this.inductor = (vOut + diodeDrop) * (1.0 - 2.0 * dutyCycleOf(vinMax)) / (rippleFractionB * iOut * 2.0 * fsw);
		this.lOutput = this.inductor;
		solveSteadyState();
		// Nothing in the solve reads zc, so it can be set afterwards.
		this.zc = switchingDutyRatio();
	}

	@Override
	public final void computeResponse(double[] data, double[] dat2, double[] out) {
	}

	@Override
	public final String[] getOptions() {
		// Twelve selectable parts in display order; evaluate answers each one, the three
		// transformer entries through the localized labels.
		return new String[]{"Q1", "Q2", "Q3", "Q4", "D1", "D2", "L1", trPrimaryLabel, trSecondary1Label, trSecondary2Label, "Cout", "Cin"};
	}

	@Override
	public final WaveformSummary evaluate(String ui, double arg1, double currentLimit) {
		// Solves the point for input voltage arg1 and load currentLimit, then builds the chosen
		// part's waveform from the fields that solve just wrote. This overwrites the per-point
		// fields but not the worst-case ones.
		solveOperatingPoint(arg1, currentLimit);
		switch (ui) {
			case "Q1":
				return qSwitchModel("Q1", arg1);
			case "Q2":
				return qSwitchBModel("Q2", arg1);
			case "Q3":
				return qSwitchBModel("Q3", arg1);
			case "Q4":
				return qSwitchModel("Q4", arg1);
			case "D1":
				return d1Model(arg1);
			case "D2":
				return d2Model(arg1);
			case "L1":
				return l1Model(arg1);
			case "Cin":
				return cinModel(arg1);
			case "Cout":
				return coutModel();
			// The transformer labels are runtime strings, not compile-time constants, so they
			// cannot be case labels and are compared with equals. An unmatched name gets an empty
			// WaveformSummary.
			default:
				if (trPrimaryLabel.equals(ui)) {
					return primaryXfmrModel(arg1);
				}
				if (trSecondary1Label.equals(ui)) {
					return secondaryXfmrModel(arg1);
				}
				if (trSecondary2Label.equals(ui)) {
					return tertiaryXfmrModel(arg1);
				}
				return new WaveformSummary();
		}
	}

	/**
	 * Primary winding: +vin with current aLow→bHigh during the first pair's on times, −vin with
	 * the negated current during the second pair's, and 0 V in freewheel. In DCM the idle
	 * intervals show ∓(vOut + drop)·turnsRatioSec, which is ∓33.12 V with the defaults' ratio.
	 */
	private WaveformSummary primaryXfmrModel(double vin) {
		final double secPkRef = -vin;
		final double primPkNgt;
		final double[] voltage;
		final double[] currentSamples;
		if (isCcm()) {
			voltage = new double[]{
					vin,
					vin,
					vin,
					0.0,
					0.0,
					0.0,
					0.0,
					secPkRef,
					secPkRef,
					0.0,
					0.0,
					0.0,
					0.0,
					vin,
					vin,
					0.0,
					0.0,
					0.0,
					0.0,
					secPkRef,
					secPkRef,
			};
			currentSamples = new double[]{
					aLow,
					aLow,
					bHigh,
					0.0,
					0.0,
					0.0,
					0.0,
					-aLow,
					-bHigh,
					0.0,
					0.0,
					0.0,
					0.0,
					aLow,
					bHigh,
					0.0,
					0.0,
					0.0,
					0.0,
					-aLow,
					-bHigh,
			};
		} else {
			primPkNgt = -(vOut + diodeDrop) * turnsRatioSec;
			final double secPkPos = -primPkNgt;
			voltage = new double[]{
					vin,
					vin,
					vin,
					0.0,
					0.0,
					primPkNgt,
					primPkNgt,
					secPkRef,
					secPkRef,
					0.0,
					0.0,
					secPkPos,
					secPkPos,
					vin,
					vin,
					0.0,
					0.0,
					primPkNgt,
					primPkNgt,
					secPkRef,
					secPkRef,
			};
			currentSamples = new double[]{
					0.0,
					0.0,
					bHigh,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					-bHigh,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					bHigh,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					-bHigh,
			};
		}
		final String shortLbl = TheApp.getStringById(R.string.LblTrPrShort);
		// The current summary's lower value is eMid, which is aLow in CCM and −bHigh in DCM.
		return new WaveformSummary(timeBreakpoints(), voltage, currentSamples, waveformTitle(), WaveformSummary.voltageSummary(shortLbl, secPkRef, vin), WaveformSummary.currentSummary(shortLbl, eMid, bHigh, primaryRms, 0.0));
	}

	/**
	 * First secondary half: ±vin/turnsRatioSec, or ±8.605 V at 75 V. It carries the full inductor
	 * current during the first pair's on times and a freewheel share in between. In DCM the idle
	 * voltage is −(vOut + drop) after its own on time and +(vOut + drop) after the other half's.
	 */
	private WaveformSummary secondaryXfmrModel(double vin) {
		final double secPk = vin / turnsRatioSec;
		final double secPkNeg = -secPk;
		final double[] voltage;
		final double[] currentSamples;
		if (isCcm()) {
			voltage = new double[]{
					secPk,
					secPk,
					secPk,
					0.0,
					0.0,
					0.0,
					0.0,
					secPkNeg,
					secPkNeg,
					0.0,
					0.0,
					0.0,
					0.0,
					secPk,
					secPk,
					0.0,
					0.0,
					0.0,
					0.0,
					secPkNeg,
					secPkNeg,
			};
			currentSamples = new double[]{
					gLo,
					gLo,
					hHi,
					jLo,
					kMid,
					kMid,
					kMid,
					0.0,
					0.0,
					mMid,
					kMid,
					kMid,
					kMid,
					gLo,
					hHi,
					jLo,
					kMid,
					kMid,
					kMid,
					0.0,
					0.0,
			};
		} else {
			final double primPkNgt = -(vOut + diodeDrop);
			final double secPkRef = -primPkNgt;
			voltage = new double[]{
					secPk,
					secPk,
					secPk,
					0.0,
					0.0,
					primPkNgt,
					primPkNgt,
					secPkNeg,
					secPkNeg,
					0.0,
					0.0,
					secPkRef,
					secPkRef,
					secPk,
					secPk,
					0.0,
					0.0,
					primPkNgt,
					primPkNgt,
					secPkNeg,
					secPkNeg,
			};
			currentSamples = new double[]{
					0.0,
					gLo,
					hHi,
					jLo,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					mMid,
					iMid,
					iMid,
					0.0,
					gLo,
					hHi,
					jLo,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
			};
		}
		final String shortLbl = TheApp.formatString(R.string.LblTrSecShort1, "1");
		return new WaveformSummary(timeBreakpoints(), voltage, currentSamples, waveformTitle(), WaveformSummary.voltageSummary(shortLbl, secPkNeg, secPk), WaveformSummary.currentSummary(shortLbl, gLo, hHi, diodeRms, diodeAvg));
	}

	/**
	 * Second secondary half, the mirror of secondaryXfmrModel. Its voltage polarity is inverted,
	 * and it carries the full inductor current during the second pair's on times (indexes 7–8,
	 * 19–20).
	 */
	private WaveformSummary tertiaryXfmrModel(double vin) {
		final double secPk = vin / turnsRatioSec;
		final double primPkRef = -secPk;
		final double[] voltage;
		final double[] currentSamples;
		if (isCcm()) {
			voltage = new double[]{
					primPkRef,
					primPkRef,
					primPkRef,
					0.0,
					0.0,
					0.0,
					0.0,
					secPk,
					secPk,
					0.0,
					0.0,
					0.0,
					0.0,
					primPkRef,
					primPkRef,
					0.0,
					0.0,
					0.0,
					0.0,
					secPk,
					secPk,
			};
			currentSamples = new double[]{
					0.0,
					0.0,
					0.0,
					mMid,
					kMid,
					kMid,
					kMid,
					gLo,
					hHi,
					jLo,
					kMid,
					kMid,
					kMid,
					0.0,
					0.0,
					mMid,
					kMid,
					kMid,
					kMid,
					gLo,
					hHi,
			};
		} else {
			final double primPkNgt = vOut + diodeDrop;
			final double secPkRef = -primPkNgt;
			voltage = new double[]{
					primPkRef,
					primPkRef,
					primPkRef,
					0.0,
					0.0,
					primPkNgt,
					primPkNgt,
					secPk,
					secPk,
					0.0,
					0.0,
					secPkRef,
					secPkRef,
					primPkRef,
					primPkRef,
					0.0,
					0.0,
					primPkNgt,
					primPkNgt,
					secPk,
					secPk,
			};
			currentSamples = new double[]{
					0.0,
					0.0,
					0.0,
					mMid,
					iMid,
					iMid,
					0.0,
					gLo,
					hHi,
					jLo,
					0.0,
					0.0,
					0.0,
					0.0,
					0.0,
					mMid,
					iMid,
					iMid,
					0.0,
					gLo,
					hHi,
			};
		}
		final String shortLbl = TheApp.formatString(R.string.LblTrSecShort1, "2");
		return new WaveformSummary(timeBreakpoints(), voltage, currentSamples, waveformTitle(), WaveformSummary.voltageSummary(shortLbl, primPkRef, secPk), WaveformSummary.currentSummary(shortLbl, gLo, hHi, diodeRms, diodeAvg));
	}

	@Override
	public final Complex[] computeResponse(Settings tshd, double[] tbd, Complex[] tcd) {
		// Voltage mode when settings.active is set, current mode otherwise. Both write into and
		// return tcd, which needs at least tbd.length entries, or the loop indexes past its end.
		return tshd.active ? responseVm(tbd, tcd, tshd) : responseCm(tbd, tcd, tshd);
	}

	@Override
	public final String[] getNames(Settings tsrc) {
		// A one-entry name list, Fdp for active settings and Fp otherwise, beside the one-entry
		// arrays from getYValues.
		return tsrc.active ? new String[]{"Fdp"} : new String[]{"Fp"};
	}

	@Override
	public final double getGain() {
		return iOut;
	}

	@Override
	public final ComponentValue findNode(String ref, boolean calc) {
		// Vu and Zc both report zc, D1 and D2 report the fixed drop, and the switches get a text
		// block of worst-case values. Any other ref yields null.
		switch (ref) {
			case "ESRcout":
				return new ComponentValue(this, ref, 1, esrCout, esrCout);
			case "Vu":
			case "Zc":
				return new ComponentValue(this, ref, TheApp.getStringById(R.string.PwrLblFc), -18, zc, zc);
			case "Ri":
				return new ComponentValue(this, ref, -11, vinRipple, vinRipple);
			case "D1":
			case "D2":
				return new ComponentValue(this, ref, -11, diodeDrop, diodeDrop);
			case "Q1":
			case "Q2":
			case "Q3":
			case "Q4":
				return new ComponentValue(this, ref, -48, TheApp.getStringById(R.string.LblFETn)).addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(readVinMax())).addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(iRmsFet)).addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(iPeakFet)).addRow(TheApp.getStringById(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmps(iRippleFet));
			case "L1":
				return new ComponentValue(this, ref, 8, lOutput, inductor);
			case "T1":
				return new ComponentValue(this, ref, 8, lPrimary, lSecondary);
			case "TR":
				return new ComponentValue(this, ref, -40, turnsRatio, turnsRatioSec);
			case "Cin":
				return new ComponentValue(this, ref, 5, cin, cin);
			case "Cout":
				return new ComponentValue(this, ref, 5, cout, cout);
			case "Ro":
				return new ComponentValue(this, ref, -11, voutRipple, voutRipple);
			default:
				return null;
		}
	}

	@Override
	public final ArrayList getPrimaryItems(boolean b) {
		// Builds the annotation rows for the schematic parts and text labels from the design and
		// worst-case fields. All four switches share the same worst-case numbers, and both diodes
		// show the full secondary voltage from primaryDutyRatio as their reverse value.
		final ArrayList infoRows = new ArrayList();
		final double vin = readVinMax();
		infoRows.add(new ComponentValue(this, "Q1", 46, UnitFormatter.formatVolts(vin) + "/" + UnitFormatter.formatAmps(iRmsFet) + "/" + UnitFormatter.formatAmps(iPeakFet)).addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(vin)).addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(iRmsFet)).addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(iPeakFet)).addRow(TheApp.getStringById(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmps(iRippleFet)));
		infoRows.add(new ComponentValue(this, "Q2", 46, UnitFormatter.formatVolts(vin) + "/" + UnitFormatter.formatAmps(iRmsFet) + "/" + UnitFormatter.formatAmps(iPeakFet)).addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(vin)).addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(iRmsFet)).addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(iPeakFet)).addRow(TheApp.getStringById(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmps(iRippleFet)));
		infoRows.add(new ComponentValue(this, "Q3", 46, UnitFormatter.formatVolts(vin) + "/" + UnitFormatter.formatAmps(iRmsFet) + "/" + UnitFormatter.formatAmps(iPeakFet)).addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(vin)).addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(iRmsFet)).addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(iPeakFet)).addRow(TheApp.getStringById(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmps(iRippleFet)));
		infoRows.add(new ComponentValue(this, "Q4", 46, UnitFormatter.formatVolts(vin) + "/" + UnitFormatter.formatAmps(iRmsFet) + "/" + UnitFormatter.formatAmps(iPeakFet)).addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(vin)).addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(iRmsFet)).addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(iPeakFet)).addRow(TheApp.getStringById(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmps(iRippleFet)));
		final double reverse = primaryDutyRatio();
		infoRows.add(new ComponentValue(this, "D1", 43, UnitFormatter.formatVolts(reverse) + "/" + UnitFormatter.formatAmps(iAvgDiode) + "/" + UnitFormatter.formatAmps(iPeakDiode)).addRow(TheApp.getStringById(R.string.ICVfrw), UnitFormatter.formatVolts(diodeDrop)).addRow(TheApp.getStringById(R.string.ICVrev), UnitFormatter.formatVolts(reverse)).addRow(TheApp.getStringById(R.string.ICIavg), UnitFormatter.formatAmps(iAvgDiode)).addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(iRmsDiode)).addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(iPeakDiode)).addRow(TheApp.getStringById(R.string.ICPwrDissipation), UnitFormatter.formatWatts(pDiss)));
		infoRows.add(new ComponentValue(this, "D2", 43, UnitFormatter.formatVolts(reverse) + "/" + UnitFormatter.formatAmps(iAvgDiode) + "/" + UnitFormatter.formatAmps(iPeakDiode)).addRow(TheApp.getStringById(R.string.ICVfrw), UnitFormatter.formatVolts(diodeDrop)).addRow(TheApp.getStringById(R.string.ICVrev), UnitFormatter.formatVolts(reverse)).addRow(TheApp.getStringById(R.string.ICIavg), UnitFormatter.formatAmps(iAvgDiode)).addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(iRmsDiode)).addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(iPeakDiode)).addRow(TheApp.getStringById(R.string.ICPwrDissipation), UnitFormatter.formatWatts(pDiss)));
		// The voltage rating adds half the ripple target: 75 + 0.18 = 75.18 V for Cin, and 3.3 +
		// 0.0165 V for Cout in the next row.
		infoRows.add(new ComponentValue(this, "Cin", 5, cin, cin).addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(vinMax + vinRipple * 0.5)).addRow(TheApp.getStringById(R.string.ICRippleCurrent), UnitFormatter.formatAmps(iRippleCin)).addRow(TheApp.getStringById(R.string.ICEsr), UnitFormatter.formatResistance(cinImpedance())));
		infoRows.add(new ComponentValue(this, "Cout", 5, cout, cout).addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(vOut + voutRipple * 0.5)).addRow(TheApp.getStringById(R.string.ICRippleCurrent), UnitFormatter.formatAmps(iRippleCout)).addRow(TheApp.getStringById(R.string.ICEsr), UnitFormatter.formatResistance(esrCout)));
		// Both secondary halves use the same ratio, so the ratio text appears twice, for example
		// 8.716:1, 8.716:1.
		final String ticks = UnitFormatter.formatNumber(turnsRatioSec) + ":1";
		infoRows.add(new ComponentValue(this, "T1", 8, lPrimary, lSecondary).addRow(TheApp.getStringById(R.string.ICLratios), ticks + ", " + ticks).addRow(TheApp.getStringById(R.string.ICLwp), UnitFormatter.formatHenrysCompact(lSecondary)).addRow(TheApp.getStringById(R.string.ICIrmsWp), UnitFormatter.formatAmps(iRmsIn)).addRow(TheApp.getStringById(R.string.ICIpeakWp), UnitFormatter.formatAmps(iPeakFet)).addRow(TheApp.getStringById(R.string.ICLws), 2 + "× " + UnitFormatter.formatHenrysCompact(secondaryInductance())).addRow(TheApp.getStringById(R.string.ICIrmsWs), UnitFormatter.formatAmps(iRmsDiode)).addRow(TheApp.getStringById(R.string.ICIpeakWs), UnitFormatter.formatAmps(iPeakDiode)));
		final String value = TheApp.formatString(R.string.PwrConvSchInTurnRatio1, UnitFormatter.formatNumber(turnsRatioSec));
		infoRows.add(new ComponentValue(this, "TR", -49, value));
		infoRows.add(new ComponentValue(this, "L1", 8, lOutput, inductor).addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(ilRms)).addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(iPeakDiode)));
		final String Vi = UnitFormatter.formatVolts(vinMin) + "…" + UnitFormatter.formatVolts(vinMax);
		infoRows.add(new ComponentValue(this, "Vi", -49, Vi));
		// iiAvg and iiPeak hold power. Dividing each by its own voltage gives the input current
		// range: 114/36 = 3.17 A and 114/75 = 1.52 A with the defaults.
		final String Ii = UnitFormatter.formatAmps(iiAvg / vinMin) + "…" + UnitFormatter.formatAmps(iiPeak / vinMax);
		infoRows.add(new ComponentValue(this, "Ii", -49, Ii));
		final String Pi = UnitFormatter.formatWatts(iiAvg) + "…" + UnitFormatter.formatWatts(iiPeak);
		infoRows.add(new ComponentValue(this, "Pi", -49, Pi));
		final String Ri = TheApp.formatString(R.string.PwrConvSchInVripple1, UnitFormatter.formatVolts(vinRipple));
		infoRows.add(new ComponentValue(this, "Ri", -49, Ri));
		final String Vo = UnitFormatter.formatVolts(vOut);
		infoRows.add(new ComponentValue(this, "Vo", -49, Vo));
		final String Io = UnitFormatter.formatAmps(iOut);
		infoRows.add(new ComponentValue(this, "Io", -49, Io));
		final String Po = UnitFormatter.formatWatts(outputPower());
		infoRows.add(new ComponentValue(this, "Po", -49, Po));
		final String Ro = TheApp.formatString(R.string.PwrConvSchInVripple1, UnitFormatter.formatVolts(voutRipple));
		infoRows.add(new ComponentValue(this, "Ro", -49, Ro));
		// fc is zc, one twelfth of fsw. The Zc and Vu rows evaluate Cout with its ESR at that
		// frequency through ConverterModel.
		final double fc = zc;
		final String f = UnitFormatter.formatHertz(fc);
		final double miscRow1 = ConverterModel.impedanceMagnitude(fc, cout, esrCout);
		final String r = String.format("%s @ %s", UnitFormatter.formatOhms(miscRow1), f);
		infoRows.add(new ComponentValue(this, "Zc", -49, r));
		final double miscRow4 = ConverterModel.capacitorRmsCurrent(fc, iOut, cout, esrCout);
		final String Vu = TheApp.formatString(R.string.PwrConvSchVu3, UnitFormatter.formatVolts(miscRow4), UnitFormatter.formatAmps(iOut), f);
		infoRows.add(new ComponentValue(this, "Vu", -49, Vu));
		final String FswTitle = TheApp.formatString(R.string.PwrConvSchF1, UnitFormatter.formatHertz(fsw));
		infoRows.add(new ComponentValue(this, "Fsw", -49, FswTitle));
		final String ttl = TheApp.formatString(R.string.PwrConvSchT1, UnitFormatter.formatSeconds(1.0 / fsw));
		infoRows.add(new ComponentValue(this, "T", -49, ttl));
		// Duty rows use (1 − D)/fsw of the full period as the off time. That gives 22.08 % with
		// 0.92 µs on and 3.25 µs off at vinMax, and 46 % with 1.917 µs on and 2.25 µs off at
		// vinMin.
		final double dzero = dutyCycleOf(vinMax);
		final String timeText = TheApp.formatString(R.string.PwrConvSchDCmin3, UnitFormatter.formatPercent(dzero * 100.0), UnitFormatter.formatSeconds(dzero / fsw), UnitFormatter.formatSeconds((1.0 - dzero) / fsw));
		infoRows.add(new ComponentValue(this, "Dmin", -49, timeText));
		final double miscRow = dutyCycleOf(vinMin);
		final String ON = TheApp.formatString(R.string.PwrConvSchDCmax3, UnitFormatter.formatPercent(100.0 * miscRow), UnitFormatter.formatSeconds(miscRow / fsw), UnitFormatter.formatSeconds((1.0 - miscRow) / fsw));
		infoRows.add(new ComponentValue(this, "Dmax", -49, ON));
		final String IrippleText = TheApp.formatString(R.string.PwrConvSchIripple4, UnitFormatter.formatAmps(iRippleVinMin), UnitFormatter.formatAmps(iRippleVinMax), UnitFormatter.formatPercent(iRipplePctVinMin), UnitFormatter.formatPercent(iRipplePctVinMax));
		infoRows.add(new ComponentValue(this, "Ir", -49, IrippleText));
		// The larger magnetizing ripple and its percentage from updateMaxima: 0.344 A and 10 %
		// with the defaults.
		final String imagText = TheApp.formatString(R.string.PwrConvSchMaxImag2, UnitFormatter.formatAmps(ilRipple), UnitFormatter.formatPercent(ilRippleMax));
		infoRows.add(new ComponentValue(this, "Im", -49, imagText));
		return infoRows;
	}

	@Override
	public final ArrayList getDisplayItems(boolean b) {
		// Adds sweep curves, wires, the dashed ratio box and text labels to the base schematic.
		// Each TextLabel key matches the ref of a row that getPrimaryItems builds.
		final ArrayList list = buildSchematicShapes();

		ConverterModel.addSweepCurveA(list, 150.0f, 360.0f);
		ConverterModel.addSweepCurveB(list, 275.0f, 360.0f);
		ConverterModel.addSweepCurveB(list, 50.0f, 0.0f);
		ConverterModel.addSweepCurveA(list, 375.0f, 0.0f);

		ConverterModel.addSweepCurveG(list, 475.0f, 250.0f);
		ConverterModel.addSweepCurveH(list, 475.0f, 25.0f);
		list.add(new schematic.Polyline(schematic.SchematicElement.WIRE, new float[]{725.0f, 775.0f}, new float[]{-160.0f, -160.0f}));
		list.add(new schematic.Polyline(schematic.SchematicElement.WIRE, new float[]{725.0f, 775.0f}, new float[]{-185.0f, -185.0f}));

		ConverterModel.addSweepCurveH(list, 650.0f, -185.0f);

		final float[] xs = {
				390.0f,
				390.0f,
				570.0f,
				570.0f,
				390.0f,
		};
		list.add(new schematic.Polyline(schematic.SchematicElement.DASHED, 0.1f, xs, new float[]{-60.0f, -20.0f, -20.0f, -60.0f, -60.0f}));
		list.add(new schematic.TextLabel("TR", 400.0f, -50.0f));
		list.add(new schematic.TextLabel("Vi", 0.0f, 350.0f));
		list.add(new schematic.TextLabel("Ii", 0.0f, 330.0f));
		list.add(new schematic.TextLabel("Pi", 0.0f, 310.0f));
		list.add(new schematic.TextLabel("Ri", 0.0f, 150.0f));
		list.add(new schematic.TextLabel("Vo", 675.0f, 200.0f));
		list.add(new schematic.TextLabel("Io", 675.0f, 180.0f));
		list.add(new schematic.TextLabel("Po", 675.0f, 160.0f));
		list.add(new schematic.TextLabel("Vu", 775.0f, -100.0f, 1));
		list.add(new schematic.TextLabel("Zc", 775.0f, -125.0f, 1));
		list.add(new schematic.TextLabel("Ro", 775.0f, -150.0f, 1));
		list.add(new schematic.TextLabel("Fsw", 0.0f, 100.0f));
		list.add(new schematic.TextLabel("T", 0.0f, 75.0f));
		list.add(new schematic.TextLabel("Dmin", 125.0f, -150.0f));
		list.add(new schematic.TextLabel("Dmax", 125.0f, -175.0f));
		list.add(new schematic.TextLabel("Ir", 125.0f, -200.0f));
		list.add(new schematic.TextLabel("Im", 125.0f, -225.0f));
		return list;
	}

	@Override
	public final ArrayList getSecondaryItems(boolean b) {
		// Two rows: the duty range from vinMax to vinMin (0.2208 to 0.46), and the minimum load as
		// resistance and current, 1.10 Ω / 3.0 A with the defaults.
		final ArrayList rows = new ArrayList();
		final String DCmin = TheApp.getStringById(R.string.PwrConvDuty);
		final String r = TheApp.formatString(R.string.PwrConvDutyParam2, UnitFormatter.formatNumber(dutyCycleOf(vinMax)), UnitFormatter.formatNumber(dutyCycleOf(vinMin)));
		rows.add(new InfoRow(DCmin, r));
		final double rLoad = minLoadResistance();
		final String DCmax = UnitFormatter.formatResistance(rLoad) + " / " + UnitFormatter.formatAmps(vOut / rLoad);
		rows.add(new InfoRow(TheApp.getStringById(R.string.PwrConvMinLoad), DCmax));
		return rows;
	}

	@Override
	public final String[] getUnits(Settings tsu) {
		return new String[]{"Fz.esr"};
	}

	@Override
	public final double[] getXValues(Settings s) {
		// ESR zero in hertz. Because esrCout is Cout's reactance at fsw, this equals fsw itself,
		// 240 kHz with the defaults.
		return new double[]{1.0 / (TWO_PI * cout * esrCout)};
	}

	@Override
	public final double[] getYValues(Settings tshd) {
		// Voltage mode returns the LC resonance, 1/(2π√(0.737 µH·47.3 µF)) ≈ 27 kHz with the
		// defaults. Current mode repeats the terms of responseCm and returns den0/(2π·den1), the
		// first-order pole of that denominator.
		if (tshd.active) {
			return new double[]{1.0 / (Math.sqrt(inductor * cout) * TWO_PI)};
		}
		final double vin = vinMin;
		final double dutyRatio = (vin / turnsRatioSec - vOut - diodeDrop) / (tshd.maxValue * turnsRatioSec * inductor);
		final double duty = dutyCycleOf(vin) * 2.0;
		final double g = vOut / iOut;
		final double fz = fsw * 2.0;
		final double bw = 1.0 / (inductor * Math.PI * Math.PI * fz * fz);
		final double p1 = ((1.0 - duty) * ratioTerm(tshd) / dutyRatio + 0.5 - duty) / (fz * inductor);
		return new double[]{1.0 / (((cout + bw) * g + p1 * inductor) * TWO_PI / (p1 * g + 1.0))};
	}

	@Override
	public final String getTitle(Settings tsd) {
		// The current-mode title also shows maxValue, minValue as a percentage, and ratioTerm.
		if (tsd.active) {
			return TheApp.formatString(R.string.PwrLblVMDescr4, TheApp.getStringById(R.string.PwrLblCCM), UnitFormatter.formatVolts(vinMin), UnitFormatter.formatAmps(iOut), UnitFormatter.formatVolts(tsd.factor));
		}
		return TheApp.formatString(R.string.PwrLblCMDescr6, TheApp.getStringById(R.string.PwrLblCCM), UnitFormatter.formatVolts(vinMin), UnitFormatter.formatAmps(iOut), UnitFormatter.formatAmps(tsd.maxValue), UnitFormatter.formatPercent(tsd.minValue * 100.0), UnitFormatter.formatVolts(ratioTerm(tsd)));
	}

	private double ratioTerm(Settings tsd) {
		// Shares the maxValue·turnsRatioSec·inductor divisor with the up-slope in responseCm.
		// Their ratio there is therefore minValue·vOut/(vin/turnsRatioSec − vOut − drop).
		return tsd.minValue * vOut / (tsd.maxValue * turnsRatioSec * inductor);
	}

	@Override
	public final double getLoad() {
		return vinMax;
	}

	@Override
	public final double getPower() {
		// A quarter of iOut: 7.5 with the default 30 A.
		return iOut * 0.25;
	}
}
