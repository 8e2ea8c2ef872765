/*
 * Sizes and analyses a buck converter with a switch, freewheeling diode, inductor, input and
 * output capacitors, and a diode drop fixed at 0.5 V. calculate reads the entered inputs.
 * computeTable then derives the inductance, both capacitances, the output ESR and the crossover
 * frequency, and runs computeOperatingPoint at both input-voltage corners to keep the worse rating
 * of each part. getPrimaryItems, findNode and getSecondaryItems format those ratings for display.
 * evaluate and the transfer-function methods read the sized values, so computeTable has to run
 * after calculate and before them; until then every component value is zero. computeOperatingPoint
 * writes one shared set of operating-point fields, which the waveform builders read back against
 * the 21 instants from createTimePoints, so each new call replaces the previous state.
 */
package caldatia;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import numeric.Complex;
import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.UnitFormatter;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;

final class BuckConverterModel extends CircuitComponent implements Analysis, Evaluator
{
	/**
	 * Entered values set by calculate: the two input-voltage corners, output voltage and current,
	 * switching frequency in Hz, allowed ripple as a fraction of Iout, the fixed diode drop and
	 * the two ripple-voltage targets.
	 */
	private double vinMin = 0;
	private double vinMax = 0;
	private double vout = 0;
	private double iout = 0;
	private double fsw = 0;
	private double dImax = 0;
	private double diodeForwardVoltage = 0;
	private double vinRipple = 0;
	private double voutRipple = 0;
	private double crossoverFrequency = 0;
	/**
	 * Component values sized by computeTable, which sets inductanceRated equal to inductance;
	 * findNode and getPrimaryItems pass both to ComponentValue.
	 */
	private double inductanceRated = 0;
	private double inductance = 0;
	private double cinCapacitance = 0;
	private double coutCapacitance = 0;
	private double coutEsr = 0;
	
	// Operating point at the evaluated input voltage and load
	private double inputPower;
	/**
	 * Interval lengths in seconds; idleTime is set to exactly 0 in continuous conduction, which
	 * isContinuous tests, and to the period minus the on and off intervals otherwise.
	 */
	private double onTime;
	private double offTime;
	private double idleTime;
	/**
	 * Input-capacitor current at the start and end of the on interval, the level it holds for the
	 * rest of the period, and its RMS; createCinComponent draws these.
	 */
	private double cinStartCurrent;
	private double cinEndCurrent;
	private double cinOffCurrent;
	private double cinRmsTerm;
	private double coutValleyCurrent;
	private double coutPeakTerm;
	private double coutRmsTerm;
	/**
	 * Inductor current extremes shared by the switch, diode and inductor waveforms; valleyCurrent
	 * is forced to 0 in discontinuous conduction.
	 */
	private double valleyCurrent;
	private double peakCurrent;
	private double mosfetRmsTerm;
	private double mosfetAvgTerm;
	private double diodeRmsTerm;
	private double diodeAvgTerm;
	private double inductorRippleCurrent;
	private double inductorRmsTerm;
	private double inductorAvgTerm;
	
	/**
	 * Worst-case ratings over the two input corners, rebuilt by computeTable; the Low and High
	 * pairs hold the inductor ripple in amps and as a percent of the inductor average at vinMin
	 * and vinMax.
	 */
	private double inductorRmsCurrent = 0;
	private double irRippleLow = 0;
	private double irCurrentLow = 0;
	private double irRippleHigh = 0;
	private double irCurrentHigh = 0;
	private double mosfetRmsCurrent = 0;
	private double mosfetPeakCurrent = 0;
	private double mosfetRippleAtMaxRms = 0;
	private double diodeAvgCurrent = 0;
	private double diodeRmsCurrent = 0;
	private double diodePower = 0;
	private double cinRippleCurrent = 0;
	private double coutRippleCurrent = 0;
	private double inputPowerAtVinMin = 0;
	private double inputPowerAtVinMax = 0;
	
	/**
	 * Registers the six inputs in the context map with the default strings 10, 36, 5, 10, 300 and
	 * 20, which the worked numbers in this class assume.
	 */
	BuckConverterModel(int id)
	{
		super(ConverterTopology.BuckBasic, id);
		
		AbstractMap in = getContext();
		
		// Fsw is entered in kHz and dImax in percent; calculate scales them.
		in.put("Vinmin", new Message(3, R.string.PwrInVinMin, "10", 0.1, 10000));
		in.put("Vinmax", new Message(3, R.string.PwrInVinMax, "36", 0.1, 10000));
		in.put("Vout", new Message(3, R.string.PwrInVout, "5", 0.1, 10000));
		in.put("Iout", new Message(3, R.string.PwrInIout, "10", 0.001, 500));
		in.put("Fsw", new Message(3, R.string.PwrConvInFswK, "300", 10, 10000));
		in.put("dImax", new Message(3, R.string.PwrConvInMaxDInd, "20", 1, 200));
	}
	
	// No idle interval means continuous conduction
	private boolean isContinuous()
	{
		return idleTime <= 0;
	}
	
	private void computeOperatingPoint(double vin, double load)
	{
		// Peak-to-peak inductor ripple in continuous mode. At the default inputs
		// it is about 1.12 A at 10 V and 2.0 A at 36 V.
		double ripple = (vin - vout) * (vout + diodeForwardVoltage) / (fsw * inductance * (vin + diodeForwardVoltage));
		double inductorAvg;
		double coutPeak;
		double cinStart;
		double switchAvg;
		double inductorRms;
		double switchRms;
		double diodeRms;
		double peak;
		double coutRms;
		double coutValley;
		double valley;
		double cinRms;
		double cinEnd;
		double diodeAvg;
		
		// Continuous when the valley, load minus half the ripple, stays at or above zero. At 36 V
		// the ripple is 2.0 A, so loads of 1 A and up take this branch and a 0.5 A load goes
		// discontinuous.
		if (ripple <= load + load)
		{
			// Continuous conduction
			double duty = dutyCycle(vin);
			double offDuty = 1.0 - duty;
			double halfRipple = ripple * 0.5;
			valley = load - halfRipple;
			peak = halfRipple + load;
			// Input current from power balance: output power plus the diode loss Vf·load·(1 − D),
			// over vin. At 36 V and 10 A that is (50 + 0.5·10·0.849)/36 ≈ 1.51 A.
			double inputCurrent = (vout * load + diodeForwardVoltage * load * offDuty) / vin;
			// Valley and peak sit symmetric about the load, so this average equals the load
			// current.
			double average = (valley + peak) * 0.5;
			switchAvg = average * duty;
			double meanSquare = ConverterModel.meanSquareRamp(valley, peak);
			// Switch and diode carry the same ramp; each RMS scales its mean square by the share
			// of the period it conducts, while the inductor carries it the whole period.
			switchRms = Math.sqrt(duty * meanSquare);
			diodeRms = Math.sqrt(offDuty * meanSquare);
			inductorRms = Math.sqrt(meanSquare);
			diodeAvg = average * offDuty;
			// Input-capacitor current is input current minus switch current, so during the on time
			// it ramps from inputCurrent − valley down to inputCurrent − peak.
			cinEnd = inputCurrent - peak;
			cinStart = inputCurrent - valley;
			// RMS over the period: the on-time ramp weighted by D plus the off-time level
			// switchAvg weighted by 1 − D, the same level createCinComponent draws after each on
			// interval.
			cinRms = Math.sqrt(ConverterModel.meanSquareRamp(cinEnd, cinStart) * duty + offDuty * switchAvg * switchAvg);
			// Cout takes the inductor current minus the load, swinging about zero by half the
			// ripple, ±1.0 A at 36 V and 10 A.
			coutPeak = peak - load;
			coutValley = valley - load;
			coutRms = Math.sqrt(ConverterModel.meanSquareRamp(coutValley, coutPeak));
			onTime = duty / fsw;
			offTime = offDuty / fsw;
			idleTime = 0.0;
			inductorAvg = load;
		}
		else
		{
			// Discontinuous conduction: on, off and idle intervals
			double onInterval = Math.sqrt(2.0 * load * inductance * (vout + diodeForwardVoltage) / ((vin - vout) * fsw * (vin + diodeForwardVoltage)));
			// Volt-second balance: (Vin+Vf)/(Vout+Vf)·ton − ton equals ton·(Vin−Vout)/(Vout+Vf),
			// about 2.00 µs in the same case. That leaves about 0.98 µs of idle in the 3.33 µs
			// period.
			double offInterval = (vin + diodeForwardVoltage) * onInterval / (vout + diodeForwardVoltage) - onInterval;
			double idleInterval = 1.0 / fsw - onInterval - offInterval;
			double onDuty = onInterval * fsw;
			double offDuty = offInterval * fsw;
			double idleDuty = idleInterval * fsw;
			// Current starts from zero each period, so the peak is (Vin−Vout)·ton/L, about 1.41 A
			// in that case.
			peak = (vin - vout) * onInterval / inductance;
			double halfPeak = 0.5 * peak;
			// The numerator equals inputPower computed after the branch, since
			// halfPeak·offInterval·fsw is diodeAvg, so cinStart is the average input current.
			cinStart = (vout * load + diodeForwardVoltage * halfPeak * offInterval * fsw) / vin;
			switchAvg = halfPeak * onDuty;
			double peakMeanSquare = ConverterModel.triangleMeanSquare(peak);
			switchRms = Math.sqrt(onDuty * peakMeanSquare);
			diodeAvg = halfPeak * offDuty;
			diodeRms = Math.sqrt(offDuty / 3.0) * peak;
			double conductingDuty = onDuty + offDuty;
			// Average over the conducting share of the period: 0.707 A times a 0.707 share returns
			// the 0.5 A load in the example above.
			inductorAvg = halfPeak * conductingDuty;
			inductorRms = Math.sqrt(conductingDuty * peakMeanSquare);
			cinEnd = cinStart - peak;
			// The off and idle intervals both hold switchAvg, so their duties are combined into
			// one term.
			cinRms = Math.sqrt(ConverterModel.meanSquareRamp(cinEnd, cinStart) * onDuty + (offDuty + idleDuty) * switchAvg * switchAvg);
			coutPeak = peak - load;
			coutValley = -load;
			// During idle only the load flows, so Cout carries −load, and the third term adds its
			// square for the idle share.
			coutRms = Math.sqrt(onDuty * ConverterModel.meanSquareRamp(coutValley, coutPeak) + offDuty * ConverterModel.meanSquareRamp(coutValley, coutPeak) + idleDuty * coutValley * coutValley);
			onTime = onInterval;
			offTime = offInterval;
			idleTime = idleInterval;
			valley = 0.0;
		}
		
		// Same power balance in both modes: load power plus Vf times the diode average. At the
		// default corners this is about 54.25 W at 36 V and 52.38 W at 10 V.
		inputPower = vout * load + diodeForwardVoltage * diodeAvg;
		// Every operating-point field is written on each call, so no value from an earlier
		// operating point survives into the waveform builders.
		cinStartCurrent = cinStart;
		cinEndCurrent = cinEnd;
		cinOffCurrent = switchAvg;
		cinRmsTerm = cinRms;
		coutValleyCurrent = coutValley;
		coutPeakTerm = coutPeak;
		coutRmsTerm = coutRms;
		valleyCurrent = valley;
		peakCurrent = peak;
		mosfetRmsTerm = switchRms;
		mosfetAvgTerm = switchAvg;
		inductorRippleCurrent = ripple;
		inductorRmsTerm = inductorRms;
		inductorAvgTerm = inductorAvg;
		diodeRmsTerm = diodeRms;
		diodeAvgTerm = diodeAvg;
	}
	
	private double getCrossoverFrequency()
	{
		// Loop crossover at a twelfth of the switching frequency, 25 kHz for 300 kHz.
		return fsw / 12;
	}
	
	private double getCinReactance()
	{
		// Cin's reactance at fsw, about 6.4 mΩ for the default 83 µF; getPrimaryItems shows it in
		// Cin's ESR row.
		return 1 / (2 * Math.PI * fsw * cinCapacitance);
	}
	
	/**
	 * Fixed schematic coordinates. The names Q1, D1, Cin, Cout, ESRcout and L1 are the same keys
	 * findNode answers, and the extra labels on D1, Cin, Cout and L1 use the same string ids as
	 * the matching rows in getPrimaryItems.
	 */
	static ArrayList createSchematicComponents()
	{
		ArrayList out = new ArrayList();
		
		out.add(new Component(275F, 275F, SchematicElement.MOSFET, "Q1", -100F, 35F, -70F, 35F));
		
		Component.ComponentLabel diodeForward = new Component.ComponentLabel(TheApp.getStringById(R.string.ICVfrw), 25F, -10F);
		Component.ComponentLabel diodePowerLabel = new Component.ComponentLabel(TheApp.getStringById(R.string.ICPwrDissipation), 25F, -30F);
		out.add(new Component(350F, 175F, SchematicElement.DIODE_VERTICAL, "D1", 25F, 30F, 25F, 10F, new Component.ComponentLabel[] { diodeForward, diodePowerLabel }));
		
		Component.ComponentLabel cinRipple = new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10F, -40F);
		Component.ComponentLabel cinEsr = new Component.ComponentLabel(TheApp.getStringById(R.string.ICEsr), 10F, -60F);
		out.add(new Component(50F, 275F, SchematicElement.CAPACITOR_VERTICAL, "Cin", -40F, 0F, 10F, 0F, new Component.ComponentLabel[] { cinRipple, cinEsr }));
		
		Component.ComponentLabel coutRipple = new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10F, -40F);
		Component.ComponentLabel coutEsrLabel = new Component.ComponentLabel(TheApp.getStringById(R.string.ICEsr), 10F, -60F);
		out.add(new Component(625F, 275F, SchematicElement.CAPACITOR_VERTICAL, "Cout", -55F, 0F, 10F, 0F, new Component.ComponentLabel[] { coutRipple, coutEsrLabel }));
		
		out.add(new Component(625F, 200F, SchematicElement.RESISTOR_VERTICAL, "ESRcout", 20F, -20F, 20F, -40F));
		
		Component.ComponentLabel inductorRms = new Component.ComponentLabel(TheApp.getStringById(R.string.ICIrms), 0F, -30F);
		Component.ComponentLabel inductorPeak = new Component.ComponentLabel(TheApp.getStringById(R.string.ICIpeak), 0F, -50F);
		out.add(new Component(450F, 300F, SchematicElement.INDUCTOR, "L1", 0F, 20F, 30F, 20F, new Component.ComponentLabel[] { inductorRms, inductorPeak }));
		
		out.add(new Component(50F, 225F, SchematicElement.TERMINAL));
		out.add(new Component(350F, 125F, SchematicElement.TERMINAL));
		out.add(new Component(625F, 125F, SchematicElement.TERMINAL));
		
		// Wires on the y = 300 rail; the junction dots below sit on it at the x positions of Cin,
		// the diode and Cout.
		out.add(new Polyline(new float[] { 0F, 200F }, new float[] { 300F, 300F }));
		out.add(new Polyline(new float[] { 300F, 425F }, new float[] { 300F, 300F }));
		out.add(new Polyline(new float[] { 350F, 350F }, new float[] { 200F, 300F }));
		out.add(new Polyline(new float[] { 575F, 725F }, new float[] { 300F, 300F }));
		
		out.add(new Junction(50F, 300F));
		out.add(new Junction(350F, 300F));
		out.add(new Junction(625F, 300F));
		return out;
	}
	
	private double getCoutReactance()
	{
		// computeTable stores this reactance as coutEsr, which puts the ESR zero 1/(2π·Cout·ESR)
		// exactly at fsw. At the default 16.67 µF it is about 31.8 mΩ.
		return 1 / (2 * Math.PI * fsw * coutCapacitance);
	}
	
	/**
	 * Current-mode control-to-output response at vinMin and full load. It writes into out in place
	 * and returns it, so out needs at least freqs.length entries.
	 */
	private Complex[] fillCurrentModeTransfer(double[] freqs, Complex[] out, Settings mode)
	{
		double vin = vinMin;
		double d = dutyCycle(vin);
		// slope and computeCurrentRatio feed slopeTerm; getYValues repeats the same expression, so
		// the two must be changed together.
		double slope = (vin - vout - diodeForwardVoltage) / (mode.maxValue * inductance);
		// esrZero is in rad/s, matching ω = 2πf in the loop below.
		double esrZero = 1 / (coutCapacitance * coutEsr);
		// Load resistance Vout/Iout, 0.5 Ω at the defaults.
		double loadResistance = vout / iout;
		double fz = 1 / (inductance * Math.PI * Math.PI * fsw * fsw);
		double slopeTerm = ((1 - d) * computeCurrentRatio(mode) / slope + 0.5 - d) / (fsw * inductance);
		double dcGain = mode.maxValue * loadResistance;
		// f1 to f4 are the coefficients of the cubic denominator f1 + f2·s + f3·s² + f4·s³.
		double f1 = slopeTerm * loadResistance + 1;
		double f2 = coutCapacitance * loadResistance + fz * loadResistance + slopeTerm * inductance;
		double f3 = slopeTerm * coutCapacitance * inductance * loadResistance + fz * inductance;
		double f4 = fz * coutCapacitance * inductance * loadResistance;
		int n = freqs.length;
		
		for (int i = 0; i < n; i++)
		{
			double w = freqs[i] * (2.0 * Math.PI);
			double w2 = w * w;
			// At s = jω the cubic splits into the real part f1 − ω²f3 and the imaginary part ωf2 −
			// ω³f4, the two arguments of divide; the numerator is dcGain times 1 + jω/esrZero.
			out[i] = new Complex(dcGain, 0).multiply(1, w / esrZero).divide(f1 - w2 * f3, w * f2 - w * w2 * f4);
		}
		
		return out;
	}
	
	private double dutyCycle(double v)
	{
		// Duty cycle including the diode drop. It falls as the input rises, about 0.524 at 10 V
		// and 0.151 at 36 V, so dutyCycle(vinMax) is the minimum duty used for L and the Dmin row.
		return (vout + diodeForwardVoltage) / (v + diodeForwardVoltage);
	}
	
	private double computeCurrentRatio(Settings a)
	{
		// Shared by fillCurrentModeTransfer, getYValues and getTitle; getTitle formats the result
		// as volts.
		return a.minValue * vout / (inductance * a.maxValue);
	}
	
	/**
	 * About 5.5 Ω at the default inputs, since dutyCycle(vinMax) is about 0.151; getSecondaryItems
	 * shows it with 5/5.5, about 0.91 A.
	 */
	private double computeBoundaryLoad()
	{
		return inductance * 2.0 * fsw / (1 - dutyCycle(vinMax));
	}
	
	private double getOutputPower()
	{
		return vout * iout;
	}
	
	private double getMaxReverseVoltage()
	{
		// Reverse voltage rating for both the switch and the diode: the highest input plus the
		// diode drop, 36.5 V at the defaults.
		return vinMax + diodeForwardVoltage;
	}
	
	// Switching instants over three periods, each edge split by a small step
	private double[] createTimePoints()
	{
		// A 1 ns offset on each side of every switching instant draws the edges as near-vertical
		// steps. The 21 instants match the 21-entry voltage and current arrays in every waveform
		// builder. With idle 0, the points around the end of conduction coincide with those around
		// the period end.
		final double dt = 1E-09;
		double on = onTime;
		double off = offTime;
		double idle = idleTime;
		
		double conducting = on + off;
		double period = idle + conducting;
		double twoPeriods = period + period;
		double secondOn = period + on;
		double secondOff = secondOn + off;
		double thirdOn = twoPeriods + on;
		double thirdOff = thirdOn + off;
		double threePeriods = twoPeriods + period;
		
		// After the extra point at dt, each later period takes six points: start+dt, on−dt, on+dt,
		// off end−dt, off end+dt and period end−dt. The builders' arrays therefore repeat with a
		// stride of 6 from index 7.
		return new double[] { 0, dt, on - dt, on + dt, conducting - dt, conducting + dt, period - dt, period + dt, secondOn - dt, secondOn + dt, secondOff - dt, secondOff + dt, twoPeriods - dt, twoPeriods + dt, thirdOn - dt, thirdOn + dt, thirdOff - dt, thirdOff + dt, threePeriods - dt, threePeriods + dt, threePeriods + on - dt };
	}
	
	private String getWaveformTitle()
	{
		double cycle = fsw;
		double on = onTime;
		// Reads whatever operating point the last computeOperatingPoint left; the percent is the
		// on time's share of the period, and the idle time is non-zero only in discontinuous
		// conduction.
		return TheApp.formatString(R.string.WavDCOnOffZeroPeriod5, UnitFormatter.formatPercent(on * cycle * 100), UnitFormatter.formatSeconds(on), UnitFormatter.formatSeconds(offTime), UnitFormatter.formatSeconds(idleTime), UnitFormatter.formatSeconds(1.0 / cycle));
	}
	
	/**
	 * Voltage-mode response at vinMin: gain vinMin/source.factor times 1 + jω/esrZero, over the LC
	 * filter 1 − ω²LC + jω·L/R. Here damping = Iout·L/Vout is L over the load resistance.
	 */
	private Complex[] fillVoltageModeTransfer(double[] input, Complex[] output, Settings source)
	{
		double esrZero = 1 / (coutEsr * coutCapacitance);
		double gain = vinMin / source.factor;
		double damping = iout * inductance / vout;
		double lc = inductance * coutCapacitance;
		int count = input.length;
		
		for (int j = 0; j < count; j++)
		{
			double w = input[j] * (2.0 * Math.PI);
			output[j] = new Complex(gain, gain * w / esrZero).divide(1 - w * w * lc, w * damping);
		}
		
		return output;
	}
	
	private WaveformSummary createCinComponent(double vin)
	{
		// The capacitor voltage is drawn flat at the input voltage. The current steps to cinStart
		// at each on edge, ramps to cinEnd, then holds cinOffCurrent for the rest of the period,
		// covering off and idle alike.
		double[] x = { vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin };
		double start = cinStartCurrent;
		double end = cinEndCurrent;
		double off = cinOffCurrent;
		double[] y = { start, start, end, off, off, off, off, start, end, off, off, off, off, start, end, off, off, off, off, start, end };
		
		return new WaveformSummary(createTimePoints(), x, y, getWaveformTitle(), WaveformSummary.voltageSummary("Cin", vin, vin), WaveformSummary.currentSummary("Cin", cinEndCurrent, cinOffCurrent, cinRmsTerm, 0.0));
	}
	
	private WaveformSummary createCoutComponent()
	{
		// Cout's voltage is drawn flat at vout. The current rises to coutPeakTerm over the on time
		// and falls back by the end of conduction, with the same arrays in both conduction modes.
		double cycle = vout;
		double[] x = { cycle, cycle, cycle, cycle, cycle, cycle, cycle, cycle, cycle, cycle, cycle, cycle, cycle, cycle, cycle, cycle, cycle, cycle, cycle, cycle, cycle };
		double current = coutValleyCurrent;
		double currentPeak = coutPeakTerm;
		double[] y = { current, current, currentPeak, currentPeak, current, current, current, current, currentPeak, currentPeak, current, current, current, current, currentPeak, currentPeak, current, current, current, current, currentPeak };
		
		return new WaveformSummary(createTimePoints(), x, y, getWaveformTitle(), WaveformSummary.voltageSummary("Cout", vout, vout), WaveformSummary.currentSummary("Cout", coutValleyCurrent, coutPeakTerm, coutRmsTerm, 0.0));
	}
	
	private WaveformSummary createDiodeComponent(double d)
	{
		// While the switch conducts, the diode blocks the input voltage, drawn as −d. It conducts
		// at Vf during the off time, and in discontinuous idle its voltage is −vout.
		double reverse = -d;
		double forward = diodeForwardVoltage;
		double peak = peakCurrent;
		double[] x;
		double[] y;
		
		if (isContinuous())
		{
			double valley = valleyCurrent;
			x = new double[] { reverse, reverse, reverse, forward, forward, forward, forward, reverse, reverse, forward, forward, forward, forward, reverse, reverse, forward, forward, forward, forward, reverse, reverse };
			// Current jumps to the peak when the switch opens and ramps to the valley by the end
			// of the off time; it is zero while the switch conducts.
			y = new double[] { 0, 0, 0, peak, valley, valley, valley, 0, 0, peak, valley, valley, valley, 0, 0, peak, valley, valley, valley, 0, 0 };
		}
		else
		{
			double idle = -vout;
			x = new double[] { reverse, reverse, reverse, forward, forward, idle, idle, reverse, reverse, forward, forward, idle, idle, reverse, reverse, forward, forward, idle, idle, reverse, reverse };
			y = new double[] { 0, 0, 0, peak, 0, 0, 0, 0, 0, peak, 0, 0, 0, 0, 0, peak, 0, 0, 0, 0, 0 };
		}
		
		return new WaveformSummary(createTimePoints(), x, y, getWaveformTitle(), WaveformSummary.voltageSummary("D1", reverse, diodeForwardVoltage), WaveformSummary.currentSummary("D1", valleyCurrent, peakCurrent, diodeRmsTerm, diodeAvgTerm));
	}
	
	private WaveformSummary createInductorComponent(double d)
	{
		// Inductor voltage is Vin − Vout while on and −(Vout+Vf) while the diode conducts; in idle
		// both voltage and current are 0.
		double g = -(diodeForwardVoltage + vout);
		double h = d - vout;
		double[] x;
		double[] y;
		double peak = peakCurrent;
		
		if (isContinuous())
		{
			double valley = valleyCurrent;
			x = new double[] { h, h, h, g, g, g, g, h, h, g, g, g, g, h, h, g, g, g, g, h, h };
			y = new double[] { valley, valley, peak, peak, valley, valley, valley, valley, peak, peak, valley, valley, valley, valley, peak, peak, valley, valley, valley, valley, peak };
		}
		else
		{
			x = new double[] { h, h, h, g, g, 0, 0, h, h, g, g, 0, 0, h, h, g, g, 0, 0, h, h };
			y = new double[] { 0, 0, peak, peak, 0, 0, 0, 0, peak, peak, 0, 0, 0, 0, peak, peak, 0, 0, 0, 0, peak };
		}
		
		return new WaveformSummary(createTimePoints(), x, y, getWaveformTitle(), WaveformSummary.voltageSummary("L1", g, h), WaveformSummary.currentSummary("L1", valleyCurrent, peakCurrent, inductorRmsTerm, inductorAvgTerm));
	}
	
	private WaveformSummary createMosfetComponent(double previous)
	{
		// The off switch blocks the input plus the diode drop, because the conducting diode holds
		// the switch node at −Vf. During discontinuous idle it sees Vin − Vout.
		double blocking = previous + diodeForwardVoltage;
		double peak = peakCurrent;
		double[] x;
		double[] y;
		
		if (isContinuous())
		{
			double valley = valleyCurrent;
			x = new double[] { 0, 0, 0, blocking, blocking, blocking, blocking, 0, 0, blocking, blocking, blocking, blocking, 0, 0, blocking, blocking, blocking, blocking, 0, 0 };
			// Switch current ramps from valley to peak during the on time and is zero otherwise;
			// the discontinuous case below starts each ramp from zero.
			y = new double[] { valley, valley, peak, 0, 0, 0, 0, valley, peak, 0, 0, 0, 0, valley, peak, 0, 0, 0, 0, valley, peak };
		}
		else
		{
			double idle = previous - vout;
			x = new double[] { 0, 0, 0, blocking, blocking, idle, idle, 0, 0, blocking, blocking, idle, idle, 0, 0, blocking, blocking, idle, idle, 0, 0 };
			y = new double[] { 0, 0, peak, 0, 0, 0, 0, 0, peak, 0, 0, 0, 0, 0, peak, 0, 0, 0, 0, 0, peak };
		}
		
		return new WaveformSummary(createTimePoints(), x, y, getWaveformTitle(), WaveformSummary.voltageSummary("Q1", 0.0, blocking), WaveformSummary.currentSummary("Q1", valleyCurrent, peakCurrent, mosfetRmsTerm, mosfetAvgTerm));
	}
	
	@Override
	public final Complex[] computeResponse(Settings mode, double[] freqs, Complex[] out)
	{
		// mode.active selects the voltage-mode response and otherwise the current-mode one;
		// getNames, getTitle and getYValues branch on the same flag.
		return mode.active? fillVoltageModeTransfer(freqs, out, mode) : fillCurrentModeTransfer(freqs, out, mode);
	}
	
	@Override
	public final String[] getNames(Settings mode)
	{
		return mode.active? new String[] { "Fdp" } : new String[] { "Fp" };
	}
	
	@Override
	public final double getGain()
	{
		return iout;
	}
	
	@Override
	public final ComponentValue findNode(String key, boolean othernode)
	{
		// Answers the schematic part keys plus Ri, Ro, Vu and Zc. Vu and Zc both report the
		// crossover frequency, and any other key, including Vi, Vo and the other display labels,
		// yields null.
		switch (key)
		{
			case "ESRcout":
				double u = coutEsr;
				return new ComponentValue(this, key, 1, u, u);
			
			case "D1":
				u = diodeForwardVoltage;
				return new ComponentValue(this, key, -11, u, u);
			
			case "L1":
				u = inductanceRated;
				// Passes the rated value and the calculated inductance, equal after computeTable.
				return new ComponentValue(this, key, 8, u, inductance);
			
			case "Q1":
				// Same rows as the Q1 entry in getPrimaryItems, under the MOSFET label.
				return new ComponentValue(this, key, -48, TheApp.getStringById(R.string.LblMOSFET))
					.addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(getMaxReverseVoltage()))
					.addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(mosfetRmsCurrent))
					.addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(mosfetPeakCurrent))
					.addRow(TheApp.getStringById(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmps(mosfetRippleAtMaxRms));
			
			case "Ri":
				String label = TheApp.getStringById(R.string.PwrLblRippleV);
				u = vinRipple;
				return new ComponentValue(this, key, label, -11, u, u);
			
			case "Ro":
				label = TheApp.getStringById(R.string.PwrLblRippleV);
				u = voutRipple;
				return new ComponentValue(this, key, label, -11, u, u);
			
			case "Vu":
			case "Zc":
				label = TheApp.getStringById(R.string.PwrLblFc);
				u = crossoverFrequency;
				return new ComponentValue(this, key, label, -18, u, u);
			
			case "Cin":
				u = cinCapacitance;
				return new ComponentValue(this, key, 5, u, u);
			
			case "Cout":
				u = coutCapacitance;
				return new ComponentValue(this, key, 5, u, u);
		}
		
		return null;
	}
	
	@Override
	public final ArrayList getPrimaryItems(boolean monitor)
	{
		ArrayList arrEntry = new ArrayList();
		// Summary label: reverse voltage, worst RMS and worst peak switch current. The peak comes
		// from the 36 V corner, 11.0 A at the defaults.
		String label = UnitFormatter.formatVolts(getMaxReverseVoltage()) + "/" + UnitFormatter.formatAmps(mosfetRmsCurrent) + "/" + UnitFormatter.formatAmps(mosfetPeakCurrent);
		
		arrEntry.add(new ComponentValue(this, "Q1", 46, label)
				.addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(getMaxReverseVoltage()))
				.addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(mosfetRmsCurrent))
				.addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(mosfetPeakCurrent))
				.addRow(TheApp.getStringById(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmps(mosfetRippleAtMaxRms)));
		
		// The diode reuses the worst inductor peak, which it takes over from the switch at each
		// turn-off edge.
		label = UnitFormatter.formatVolts(getMaxReverseVoltage()) + "/" + UnitFormatter.formatAmps(diodeAvgCurrent) + "/" + UnitFormatter.formatAmps(mosfetPeakCurrent);
		
		arrEntry.add(new ComponentValue(this, "D1", 43, label)
				.addRow(TheApp.getStringById(R.string.ICVfrw), UnitFormatter.formatVolts(diodeForwardVoltage))
				.addRow(TheApp.getStringById(R.string.ICVrev), UnitFormatter.formatVolts(getMaxReverseVoltage()))
				.addRow(TheApp.getStringById(R.string.ICIavg), UnitFormatter.formatAmps(diodeAvgCurrent))
				.addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(diodeRmsCurrent))
				.addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(mosfetPeakCurrent))
				.addRow(TheApp.getStringById(R.string.ICPwrDissipation), UnitFormatter.formatWatts(diodePower)));
		
		double u = cinCapacitance;
		// Cin's voltage rating is vinMax plus half the ripple target, 36.05 V at the defaults; its
		// ESR row shows getCinReactance.
		arrEntry.add(new ComponentValue(this, "Cin", 5, u, u)
				.addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(vinMax + vinRipple * 0.5))
				.addRow(TheApp.getStringById(R.string.ICRippleCurrent), UnitFormatter.formatAmps(cinRippleCurrent))
				.addRow(TheApp.getStringById(R.string.ICEsr), UnitFormatter.formatResistance(getCinReactance())));
		
		u = coutCapacitance;
		// Cout's voltage rating adds half the output ripple target, 5.025 V at the defaults.
		arrEntry.add(new ComponentValue(this, "Cout", 5, u, u)
				.addRow(TheApp.getStringById(R.string.ICVmax), UnitFormatter.formatVolts(vout + voutRipple * 0.5))
				.addRow(TheApp.getStringById(R.string.ICRippleCurrent), UnitFormatter.formatAmps(coutRippleCurrent))
				.addRow(TheApp.getStringById(R.string.ICEsr), UnitFormatter.formatResistance(coutEsr)));
		
		u = inductanceRated;
		ComponentValue entry = new ComponentValue(this, "L1", 8, u, inductance);
		arrEntry.add(entry
				.addRow(TheApp.getStringById(R.string.ICIrms), UnitFormatter.formatAmps(inductorRmsCurrent))
				.addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(mosfetPeakCurrent)));
		
		label = UnitFormatter.formatVolts(vinMin) + "…" + UnitFormatter.formatVolts(vinMax);
		arrEntry.add(new ComponentValue(this, "Vi", -49, label));
		
		// Input current at each corner is that corner's input power over its voltage: about 5.24 A
		// at 10 V and 1.51 A at 36 V, so the range runs from the larger value to the smaller.
		label = UnitFormatter.formatAmps(inputPowerAtVinMin / vinMin) + "…" + UnitFormatter.formatAmps(inputPowerAtVinMax / vinMax);
		arrEntry.add(new ComponentValue(this, "Ii", -49, label));
		
		label = UnitFormatter.formatWatts(inputPowerAtVinMin) + "…" + UnitFormatter.formatWatts(inputPowerAtVinMax);
		arrEntry.add(new ComponentValue(this, "Pi", -49, label));
		
		label = TheApp.formatString(R.string.PwrConvSchInVripple1, UnitFormatter.formatVolts(vinRipple));
		arrEntry.add(new ComponentValue(this, "Ri", -49, label));
		
		label = UnitFormatter.formatVolts(vout);
		arrEntry.add(new ComponentValue(this, "Vo", -49, label));
		
		label = UnitFormatter.formatAmps(iout);
		arrEntry.add(new ComponentValue(this, "Io", -49, label));
		
		label = UnitFormatter.formatWatts(getOutputPower());
		arrEntry.add(new ComponentValue(this, "Po", -49, label));
		
		label = TheApp.formatString(R.string.PwrConvSchInVripple1, UnitFormatter.formatVolts(voutRipple));
		arrEntry.add(new ComponentValue(this, "Ro", -49, label));
		
		u = crossoverFrequency;
		String freqFormatted = UnitFormatter.formatHertz(u);
		// Zc shows Cout's impedance with its ESR at the crossover frequency; the next row reuses
		// the same formatted frequency.
		label = String.format("%s @ %s", UnitFormatter.formatOhms(ConverterModel.impedanceMagnitude(u, coutCapacitance, coutEsr)), freqFormatted);
		arrEntry.add(new ComponentValue(this, "Zc", -49, label));
		
		label = TheApp.formatString(R.string.PwrConvSchVu3, UnitFormatter.formatVolts(ConverterModel.capacitorRmsCurrent(u, iout, coutCapacitance, coutEsr)), UnitFormatter.formatAmps(iout), freqFormatted);
		arrEntry.add(new ComponentValue(this, "Vu", -49, label));
		
		label = TheApp.formatString(R.string.PwrConvSchF1, UnitFormatter.formatHertz(fsw));
		arrEntry.add(new ComponentValue(this, "Fsw", -49, label));
		
		label = TheApp.formatString(R.string.PwrConvSchT1, UnitFormatter.formatSeconds(1.0 / fsw));
		arrEntry.add(new ComponentValue(this, "T", -49, label));
		
		// Minimum duty comes from vinMax and maximum duty from vinMin. On and off times are D/fsw
		// and (1 − D)/fsw: about 0.50 µs and 2.83 µs at 36 V, and 1.75 µs and 1.59 µs at 10 V.
		double base = dutyCycle(vinMax);
		label = TheApp.formatString(R.string.PwrConvSchDCmin3, UnitFormatter.formatPercent(base * 100), UnitFormatter.formatSeconds(base / fsw), UnitFormatter.formatSeconds((1 - base) / fsw));
		arrEntry.add(new ComponentValue(this, "Dmin", -49, label));
		
		base = dutyCycle(vinMin);
		label = TheApp.formatString(R.string.PwrConvSchDCmax3, UnitFormatter.formatPercent(100 * base), UnitFormatter.formatSeconds(base / fsw), UnitFormatter.formatSeconds((1 - base) / fsw));
		arrEntry.add(new ComponentValue(this, "Dmax", -49, label));
		
		// Ripple in amps at 10 V and 36 V, then as percentages of the load: about 1.12 A and 2.0
		// A, and 11.2 % and 20 %, at the defaults.
		label = TheApp.formatString(R.string.PwrConvSchIripple4, UnitFormatter.formatAmps(irRippleLow), UnitFormatter.formatAmps(irRippleHigh), UnitFormatter.formatPercent(irCurrentLow), UnitFormatter.formatPercent(irCurrentHigh));
		arrEntry.add(new ComponentValue(this, "Ir", -49, label));
		
		return arrEntry;
	}
	
	@Override
	public final float[][] getCurve()
	{
		return new float[][] { { 1F, 1F }, { 1F, 1F }, { 1F, 1F } };
	}
	
	@Override
	public final ArrayList getSecondaryItems(boolean ignored)
	{
		ArrayList out = new ArrayList();
		
		// The mode row reads continuous conduction whatever load a later evaluate uses.
		out.add(new InfoRow(TheApp.getStringById(R.string.PwrConvMode), TheApp.getStringById(R.string.PwrConvCCM)));
		
		String dutyValue = TheApp.formatString(R.string.PwrConvDutyParam2, UnitFormatter.formatNumber(dutyCycle(vinMax)), UnitFormatter.formatNumber(dutyCycle(vinMin)));
		out.add(new InfoRow(TheApp.getStringById(R.string.PwrConvDuty), dutyValue));
		
		double minLoad = computeBoundaryLoad();
		String minLoadValue = UnitFormatter.formatResistance(minLoad) + " / " + UnitFormatter.formatAmps(vout / minLoad);
		out.add(new InfoRow(TheApp.getStringById(R.string.PwrConvMinLoad), minLoadValue));
		
		return out;
	}
	
	@Override
	public final ArrayList getDisplayItems(boolean angles)
	{
		// Starts from the static schematic and adds sweep curves and dashed lines. Each TextLabel
		// key matches a ComponentValue key from getPrimaryItems.
		ArrayList out = createSchematicComponents();
		ConverterModel.addSweepCurveC(out, 200F, 350F);
		ConverterModel.addSweepCurveD(out, 200F, 125F);
		ConverterModel.addSweepCurveH(out, 450F, 350F);
		
		out.add(new Polyline(SchematicElement.DASHED, new float[] { 675F, 725F }, new float[] { 15F, 15F }));
		out.add(new Polyline(SchematicElement.DASHED, new float[] { 675F, 725F }, new float[] { -10F, -10F }));
		ConverterModel.addSweepCurveH(out, 600F, -10F);
		
		out.add(new TextLabel("Vi", 0F, 350F));
		out.add(new TextLabel("Ii", 0F, 330F));
		out.add(new TextLabel("Pi", 0F, 310F));
		out.add(new TextLabel("Ri", 0F, 150F));
		out.add(new TextLabel("Vo", 625F, 350F));
		out.add(new TextLabel("Io", 625F, 330F));
		out.add(new TextLabel("Po", 625F, 310F));
		out.add(new TextLabel("Zc", 610F, 125F, 1));
		out.add(new TextLabel("Vu", 725F, 50F, 1));
		out.add(new TextLabel("Ro", 725F, 25F, 1));
		out.add(new TextLabel("Fsw", 50F, 100F));
		out.add(new TextLabel("T", 50F, 75F));
		out.add(new TextLabel("Dmin", 50F, 25F));
		out.add(new TextLabel("Dmax", 50F, 0F));
		out.add(new TextLabel("Ir", 50F, -25F));
		
		return out;
	}
	
	/**
	 * Needs calculate to have run first: every size divides by fsw, Iout or a ripple target, and
	 * zeros there give infinite or NaN values.
	 */
	@Override
	public final void computeTable(double[] givenCodes, double[] row0, double[] index)
	{
		// L gives the dImax ripple of the load current at vinMax, where the ripple is largest:
		// 5.5 * (1 - 0.1507) / (0.2 * 10 A * 300 kHz) = 7.785 µH. Inductance and its rated value
		// are kept equal.
		double calculatedInductance = (vout + diodeForwardVoltage) * (1 - dutyCycle(vinMax)) / (dImax * iout * fsw);
		inductance = calculatedInductance;
		inductanceRated = calculatedInductance;
		
		// Cout takes that ripple: ΔI / (8 * fsw * ΔVout) = 2 A / (8 * 300 kHz * 0.05 V) = 16.67 µF.
		double calculatedCapacitance = dImax * iout / (8 * fsw * voutRipple);
		coutCapacitance = calculatedCapacitance;
		
		// Cin supplies the pulsed switch current: Iout * D * (1 - D) / (fsw * ΔVin), the larger of
		// the two input corners.
		calculatedCapacitance = iout * Math.max(dutyCycle(vinMin) * (1 - dutyCycle(vinMin)), dutyCycle(vinMax) * (1 - dutyCycle(vinMax))) / (fsw * vinRipple);
		cinCapacitance = calculatedCapacitance;
		// Setting the ESR to Cout's reactance at fsw puts the ESR zero exactly at fsw (see
		// getXValues).
		coutEsr = getCoutReactance();
		crossoverFrequency = getCrossoverFrequency();
		
		// Ratings are the worse of the two input corners.
		mosfetRmsCurrent = 0;
		mosfetPeakCurrent = 0;
		inductorRmsCurrent = 0;
		diodeAvgCurrent = 0;
		diodeRmsCurrent = 0;
		cinRippleCurrent = 0;
		coutRippleCurrent = 0;
		// vinMax runs first and vinMin last, so afterwards the shared operating-point fields hold
		// the vinMin state. The maxima are reset first because a repeated call would otherwise
		// keep larger values from earlier inputs.
		for (double vin : new double[] { vinMax, vinMin })
		{
			computeOperatingPoint(vin, iout);
			// Ripple as a percent of the inductor average: 2.0·100/10 = 20 % at 36 V, equal to
			// dImax because L was sized at that corner, and about 11.2 % at 10 V.
			double percent = inductorRippleCurrent * 100 / inductorAvgTerm;
			// Two separate tests rather than an else, so both the low and high entries are filled
			// even when vinMin equals vinMax.
			if (vin == vinMin)
			{
				irRippleLow = inductorRippleCurrent;
				irCurrentLow = percent;
				inputPowerAtVinMin = inputPower;
			}
			if (vin == vinMax)
			{
				irRippleHigh = inductorRippleCurrent;
				irCurrentHigh = percent;
				inputPowerAtVinMax = inputPower;
			}
			// The strict comparison keeps the ripple from the corner with the larger switch RMS,
			// and on a tie the first pass, vinMax, wins. At the defaults the 10 V corner, with
			// duty 0.524, wins, giving about 1.12 A.
			if (mosfetRmsCurrent < mosfetRmsTerm)
			{
				mosfetRmsCurrent = mosfetRmsTerm;
				mosfetRippleAtMaxRms = inductorRippleCurrent;
			}
			mosfetPeakCurrent = Math.max(mosfetPeakCurrent, peakCurrent);
			inductorRmsCurrent = Math.max(inductorRmsCurrent, inductorRmsTerm);
			diodeAvgCurrent = Math.max(diodeAvgCurrent, diodeAvgTerm);
			diodeRmsCurrent = Math.max(diodeRmsCurrent, diodeRmsTerm);
			cinRippleCurrent = Math.max(cinRippleCurrent, cinRmsTerm);
			coutRippleCurrent = Math.max(coutRippleCurrent, coutRmsTerm);
		}
		// Diode loss uses the worst average current, 0.5 V × 8.49 A ≈ 4.25 W from the 36 V corner
		// at the defaults.
		diodePower = diodeForwardVoltage * diodeAvgCurrent;
	}
	
	@Override
	public final void computeResponse(double[] expectedAnswers, double[] var2, double[] valueDifference)
	{
	}
	
	@Override
	public final String[] getOptions()
	{
		return new String[] { "Q1", "D1", "L1", "Cout", "Cin" };
	}
	
	@Override
	public final void calculate(DataMap map) throws AnalysisException
	{
		// Fsw is entered in kHz and dImax in percent. The ripple targets are 1 %: 0.1 V in and
		// 0.05 V out at the defaults.
		vinMin = map.getDouble("Vinmin");
		vinMax = map.getDouble("Vinmax");
		vout = map.getDouble("Vout");
		iout = map.getDouble("Iout");
		dImax = map.getDouble("dImax") / 100;
		fsw = map.getDouble("Fsw") * 1e3;
		// The diode drop is fixed rather than entered, so dutyCycle and every loss term use 0.5 V.
		diodeForwardVoltage = 0.5;
		vinRipple = 0.01 * vinMin;
		voutRipple = 0.01 * vout;
	}
	
	@Override
	public final double getScore()
	{
		return vinMin;
	}
	
	@Override
	public final WaveformSummary evaluate(String key, double source, double load)
	{
		// Replaces the shared operating point that computeTable left at vinMin, and the builders
		// and getWaveformTitle read this new state. computeTable must run first, since the
		// formulas divide by inductance.
		computeOperatingPoint(source, load);
		
		switch (key)
		{
			case "Q1":
				return createMosfetComponent(source);
			
			case "D1":
				return createDiodeComponent(source);
			
			case "L1":
				return createInductorComponent(source);
			
			case "Cout":
				return createCoutComponent();
			
			case "Cin":
				return createCinComponent(source);
		}
		
		// Unknown keys get an empty summary rather than null, unlike findNode.
		return new WaveformSummary();
	}
	
	@Override
	public final String getTitle(Settings settings)
	{
		// The voltage-mode title shows vinMin, Iout and settings.factor, the divisor of the
		// voltage-mode gain. The current-mode title adds maxValue, minValue as a percent, and
		// computeCurrentRatio.
		if (settings.active)
		{
			return TheApp.formatString(R.string.PwrLblVMDescr4, TheApp.getStringById(R.string.PwrLblCCM), UnitFormatter.formatVolts(vinMin), UnitFormatter.formatAmps(iout), UnitFormatter.formatVolts(settings.factor));
		}
		
		double max = settings.maxValue;
		return TheApp.formatString(R.string.PwrLblCMDescr6, TheApp.getStringById(R.string.PwrLblCCM), UnitFormatter.formatVolts(vinMin), UnitFormatter.formatAmps(iout), UnitFormatter.formatAmps(max), UnitFormatter.formatPercent(settings.minValue * 100), UnitFormatter.formatVolts(computeCurrentRatio(settings)));
	}
	
	@Override
	public final double[] getXValues(Settings settings)
	{
		// ESR zero in Hz. Because computeTable sets coutEsr to 1/(2π·fsw·Cout), this equals fsw,
		// 300 kHz at the defaults.
		double a = 2.0 * Math.PI * coutCapacitance * coutEsr;
		return new double[] { 1 / a };
	}
	
	@Override
	public final double[] getYValues(Settings settings)
	{
		if (settings.active)
		{
			// LC resonance, about 14.0 kHz at the default inputs.
			double base = 1 / (Math.sqrt(inductance * coutCapacitance) * 2.0 * Math.PI);
			return new double[] { base };
		}
		
		// Current-mode pole estimate: den is f2·2π/f1, with the same f1 and f2 as
		// fillCurrentModeTransfer, so the result is f1/(2π·f2).
		double source = vinMin;
		double d = dutyCycle(source);
		double numerator = source - vout - diodeForwardVoltage;
		double denom = settings.maxValue * inductance;
		double k = numerator / denom;
		double loadResistance = vout / iout;
		double g = ((1 - d) * computeCurrentRatio(settings) / k + 0.5 - d) / (fsw * inductance);
		double den = (coutCapacitance * loadResistance + 1 / (inductance * Math.PI * Math.PI * fsw * fsw) * loadResistance + g * inductance) * (2.0 * Math.PI) / (g * loadResistance + 1);
		double base = 1 / den;
		return new double[] { base };
	}
	
	@Override
	public final String[] getUnits(Settings settings)
	{
		return new String[] { "Fz.esr" };
	}
	
	@Override
	public final double getLoad()
	{
		return vinMax;
	}
	
	@Override
	public final double getPower()
	{
		return iout * 0.01;
	}
}
