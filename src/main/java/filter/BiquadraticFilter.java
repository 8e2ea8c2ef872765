/*
 * Sizes a fully differential two-output filter stage, with a lowpass (port 0) and a bandpass (port
 * 1) output, from a target cutoff, Q and two gains. calculate stores the targets and computeTable
 * turns them into nominal C1 and R1 to R4, then computeResponse snaps those to series values.
 * Gains, Q, cutoff, transfer, noise, info rows and the component table are all read back from the
 * rounded fields, so they show what the chosen parts achieve, not the targets. The call order is
 * calculate, then computeTable, before any getter; until then every part value is -1. The
 * schematic is a fixed drawing mirrored about y = 0.
 */
package filter;

import schematic.SchematicElement;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Solver;
import calc2.UnitFormatter;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.TextLabel;
import numeric.Complex;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Several overrides use names that do not match what they return: getNaturalFrequency returns a
 * gain and getQFactor returns a frequency in Hz.
 */
public class BiquadraticFilter extends FilterBase implements Serializable {

	/**
	 * Targets copied from the inputs by calculate; only computeTable reads them, and a zero here
	 * makes its divisions by cutoffFreq, qTarget or gainBP blow up.
	 */
	private double 
		cutoffFreq = 0,
		qTarget = 0,
		gainLP = 0,
		gainBP = 0;
		
		/**
		 * Rounded part values set by computeResponse; -1 marks "not yet computed", and every
		 * derived quantity in the class is built from these.
		 */
		private double
			r1 = -1,
			r2 = -1,
			r3 = -1,
			r4 = -1, 
			c1 = -1;
		/**
		 * Unrounded values from computeTable, kept so computeResponse can re-round them and so
		 * each ComponentValue can show the ideal value beside the rounded one.
		 */
		private double
			nominalR1 = -1,
			nominalR2 = -1,
			nominalR3 = -1,
			nominalR4 = -1, 
			nominalC1 = -1;
	
	/**
	 * Each prompt carries a default and a range; the linear and dB gain ranges agree, since
	 * 20*log10(0.001) = -60 and 20*log10(1000) = 60.
	 */
	BiquadraticFilter(int subType)	{
		super(FilterType.BiquadraticFullyDiff, subType);	
		
    	AbstractMap map = getContext();
		map.put("ALP", new Message(3, R.string.FltInGainLP, "1", 0.001, 1e3 ));
		map.put("ALPDb", new Message(3, R.string.FltInGainDb, "0", -60., 60.));
		map.put("ABP", new Message(3, R.string.FltInGainBP, "1", 0.001, 1e3 ));
		map.put("ABPDb", new Message(3, R.string.FltInGainDb, "0", -60., 60.));
		map.put("Freq", new Message(3, R.string.FltInCutFreq, "150000", 1., 1e9 ));
		map.put("Q", new Message(3, R.string.FltInQ, "0.7071", 0.5, 50. ));
	}
	
	/**
	 * Both gains share R1 as divisor, so R1 sets the overall gain level and R3 and R2 trim the two
	 * outputs; with R1 = R2 = R3 = 1100 both are 1.
	 */
	private double gainLP() { return r3/r1;}
	private double gainBP() { return r2/r1;}
	/**
	 * Worked example with R2 = R3 = 1100, R4 = 2210 and C1 = 680 pF: sqrt(tauSquared) is 1.061e-6
	 * and dampingDivisor is 1.503e-6, so this gives Q of about 0.706 against the 0.7071 target.
	 */
	private double qFactor() { return Math.sqrt(tauSquared())/dampingDivisor(); }
	/**
	 * Combined with tauSquared, qFactor reduces to R2/sqrt(R3*R4), so the realised Q does not
	 * depend on C1; 1100/sqrt(1100*2210) is about 0.706.
	 */
	private double dampingDivisor() { return r3*r4*c1/r2; }
	private double tauSquared() { return r3*r4*c1*c1; }
	// minimum op-amp gain-bandwidth product needed by this stage
	private double gainBandwidth() { return scaledGain(getNaturalFrequency(), getQFactor(), qFactor()); }
	
	/**
	 * Returns the larger of the two passband gains, R3/R1 and R2/R1; 1 at the default gains.
	 */
	@Override final double getNaturalFrequency() { 
		// Before computeResponse runs, all resistors are -1, so both ratios are 1 and this still
		// returns 1.
		return Math.max(gainLP(), gainBP()); 
	}
	/**
	 * Returns a frequency in Hz, 1/(2*pi*sqrt(tauSquared)), and getSecondaryItems uses it as the
	 * cutoff fc. With the parts above it is 1/(2*pi*1.061e-6), about 150 kHz.
	 */
	@Override final double getQFactor() {
		return 1./(Math.sqrt(tauSquared()) * (2*Math.PI));
	}

	/**
	 * Reads the two gains, the cutoff and Q.
	 */
	@Override public final void calculate(DataMap dataMap) throws AnalysisException {  
    	// Only stores the four targets; nothing is sized until computeTable runs.
    	gainLP = dataMap.getDouble("ALP"); gainBP = dataMap.getDouble("ABP");
    	cutoffFreq = dataMap.getDouble("Freq"); qTarget = dataMap.getDouble("Q");
	}
 
	/**
	 * The label order matches the port numbers used by getTransfer and getNoise: lowpass first,
	 * then bandpass.
	 */
	@Override public final String[] getLabels() {  return new String[]{TheApp.getStringById(R.string.FltLP), TheApp.getStringById(R.string.FltBP) }; }
		@Override public final float[][] getCurve() {		
			return new float[][]{{1,1},{1,1},{1},{1}}; 
		}
		
	// component values for the targets
	@Override public final void computeTable(double[] freqs, double[] componentList, double[] errors) {
		// C1 is the series value near 9.813e-5/f (654 pF at 150 kHz). R3 = ALP*R1, R2 = ABP*R1 and
		// Q = R2/sqrt(R3*R4) give R4 = (R2/Q)^2/R3; f = 1/(2*pi*C1*sqrt(R3*R4)) gives
		// R1 = Q/(ABP*2*pi*f*C1). The defaults with 680 pF give R1 = R2 = R3 = 1103, R4 = 2207.
		nominalC1 = Solver.roundToSeries(9.813e-5 / cutoffFreq, componentList);
		nominalR1 = qTarget / (gainBP * 2 * Math.PI * cutoffFreq * nominalC1);
		nominalR2 = gainBP * nominalR1;
		nominalR3 = gainLP * nominalR1;
		nominalR4 = Math.pow(nominalR2 / qTarget, 2) / nominalR3;
		// Ends by rounding at once, so the rounded fields always follow the newly computed
		// nominals.
		computeResponse(freqs, componentList, errors);
	}

	@Override public final void computeResponse(double[] freqs, double[] componentList, double []errors) {
		// Can also run on its own to re-round the stored nominals without re-deriving them. C1 is
		// snapped against componentList, while the four resistors are snapped against the freqs
		// array passed in.
		c1 = Solver.roundToSeries(nominalC1, componentList);   
		r1 = Solver.roundToSeries(nominalR1, freqs);
		r2 = Solver.roundToSeries(nominalR2, freqs);
		r3 = Solver.roundToSeries(nominalR3, freqs);
		r4 = Solver.roundToSeries(nominalR4, freqs);
	}
	
	// same value 2*R1 for every input point
	@Override public final double[] frequencyResponse(double[] w) {
		// An empty input gives an empty output; the value does not depend on w.
		int len = w.length; 
		double[] out = new double[len];  
		double gain = 2*r1; 
		for (int i = 0; i< len; i++) {
				out[i] = gain; 
		}
		return out; 
	}
	
	// keeps each gain field and its dB counterpart in step
	@Override public final void restoreState(HashMap map, Object key, Object textField) {
		
		// Typing a linear gain fills its dB field only for a positive value, since 20*log10 is
		// undefined at 0 or below. For example, "10" gives "20". Otherwise the dB field is
		// blanked.
		if (key.equals("ALP"  ) ) {
        	try {
        		double hp = UnitFormatter.parseValue(textField.toString());
        		if ( hp > 0 ) { 
				   map.put("ALPDb", UnitFormatter.formatNumber( UnitFormatter.ratioToDb20(hp)  ) );
       			   return;
        		}
				} catch(NumberFormatException e) {};
        		// Reached when parsing fails or the ratio is not positive; the early return skips
        		// it on success.
        		map.put("ALPDb", "" );
        
		} else if (key.equals("ALPDb"  ) ) {
        	try {
				   double hp = UnitFormatter.parseValue(textField.toString());
				   // Any parsed dB value, negative included, maps to a positive ratio, so this
				   // direction needs no sign check; -20 dB becomes 0.1.
				   map.put("ALP", UnitFormatter.formatNumber( UnitFormatter.dbToRatio(hp) ) );
				   return;
				} catch(NumberFormatException e) {};
        		map.put("ALP", "" );
        
		} else if (key.equals("ABP"  ) ) {
        	try {
        		double hp = UnitFormatter.parseValue(textField.toString());
        		if ( hp > 0 ) { 
				   map.put("ABPDb", UnitFormatter.formatNumber( UnitFormatter.ratioToDb20(hp)  ) );
       			   return;
        		}
				} catch(NumberFormatException e) {};
        		map.put("ABPDb", "" );
        
		} else if (key.equals("ABPDb"  ) ) {
        	try {
				   double hp = UnitFormatter.parseValue(textField.toString());
				   map.put("ABP", UnitFormatter.formatNumber( UnitFormatter.dbToRatio(hp) ) );
				   return;
				} catch(NumberFormatException e) {};
        		map.put("ABP", "" );
		}	
	}

	/**
	 * Both ports share the same denominator terms, tau2 and the damping divisor; they differ only
	 * in which gain and which helper shapes the numerator.
	 */
	@Override	public final Complex[] getTransfer(int port, double[] freqs){
		double invGain = dampingDivisor(); 
		double tau2 = tauSquared(); 
		switch (port) {
			case 0: return shiftedComplexSamples(freqs, gainLP(), tau2, invGain); 
			case 1: return notchComplexSamples(freqs, gainBP(), tau2, invGain); 
		}	
		// Any port other than 0 or 1 yields null; getPortCount reports 2.
		return null; 
	}
	
	@Override	public final ScalableValue[] getNoise(int portNum, double fLow, double fHigh, int resolution) { 
		double invGain = dampingDivisor(); 
		double tau2 = tauSquared(); 
		switch (portNum) {
			// Same port mapping as getTransfer: 0 uses the lowpass gain and 1 the bandpass gain,
			// each over the requested band and resolution.
			case 0: return criticalHighStepSamples(fLow, fHigh, resolution, gainLP(), tau2, invGain); 
			case 1: return bandpassStepSamples(fLow, fHigh, resolution, gainBP(), tau2, invGain); 
		}	
		return null; 
	}
	
	@Override	public final double[] getMagnitude(int ignoredPort, double[] freqs) {
		double invGain = dampingDivisor(); 
		double tau2 = tauSquared(); 
		// The port is not consulted, so both outputs get the same magnitude curve, built without
		// either gain.
		return sinePhaseMagnitudes(freqs, tau2, invGain); 
	}

	@Override public final ArrayList getSecondaryItems(boolean fullPrecision) {
		ArrayList list = new ArrayList();

		// fc is the realised cutoff in Hz (about 150 kHz for the default parts), and q is the
		// realised Q, not the target.
		double fc = getQFactor()  ;
		list.add(new InfoRow(TheApp.getStringById(R.string.FltCutoffFreq), UnitFormatter.formatHertz(fc))  );
		double q = qFactor()  ;
		list.add(new InfoRow(TheApp.getStringById(R.string.FltQ),  UnitFormatter.formatNumber( q ))  );

		double gain = gainLP();
		list.add(new InfoRow(TheApp.getStringById(R.string.FltALP), TheApp.formatString(R.string.SchGain2, 
				UnitFormatter.formatNumber(gain), UnitFormatter.formatDb( UnitFormatter.ratioToDb20(gain) ) ) ) );
		list.add(new InfoRow( TheApp.getStringById(R.string.FltFreq3dB), 
				UnitFormatter.formatHertz( fc * halfPowerFactor(q)) ) );
		
		// The overshoot row appears only for q above 0.5. The beta, boosted-gain and
		// peak-frequency rows need q above INV_SQRT2 as well.
		if (q > 1/2.) {
			if (q > INV_SQRT2) {
				double beta = dampingToQ(q);
				list.add(new InfoRow(TheApp.getStringById(R.string.FltBeta), 
						TheApp.formatString(R.string.SchVal2, UnitFormatter.formatNumber(beta), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(beta)) ) ) );
				// gain is scaled here only to report the peak gain in the next row; it is
				// reassigned to the bandpass gain below.
				gain *= beta;
				list.add(new InfoRow(TheApp.getStringById(R.string.FltGainBeta),  
						TheApp.formatString(R.string.SchGain2,  UnitFormatter.formatNumber(gain), 
								UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)) ) ) );
				list.add(new InfoRow(TheApp.getStringById(R.string.FltPeakFreq), UnitFormatter.formatHertz(fc * qFromPeak(q))) );
			}
			list.add(new InfoRow(TheApp.getStringById(R.string.FltOvershoot), UnitFormatter.formatPercent(peakFrequencyGain(q))) );
		}
		
		gain = gainBP();
		list.add(new InfoRow(TheApp.getStringById(R.string.FltABP),  
				TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)) ) ));
		// Bandwidth is fc/q; with fc = 150 kHz and q = 0.706 that is about 212 kHz.
		list.add(new InfoRow(TheApp.getStringById(R.string.FltPassbandWidth), UnitFormatter.formatHertz( fc/q) ) );
		list.add(new InfoRow(TheApp.getStringById(R.string.FltGBW), UnitFormatter.formatHertz( gainBandwidth() ) )); 
	
		return list;
	}

	
	// circuit drawing: upper half and its mirrored lower half
	static ArrayList buildSchematic() {
		// Each element at positive y has a twin at the same x and negated y. Twin parts share a
		// label, so findNode returns one value for both halves.
		ArrayList list = new ArrayList();

		list.add(new Component(200, 50, SchematicElement.IC_SMALL, "U1", 30, 0, 30, - 110));
		list.add(new Component(450, 50, SchematicElement.IC_SMALL, "U2", 30, 0, 30, - 110));

		list.add(new Component(75, 150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
		list.add(new Component(75, -150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
		list.add(new Component(225, 150, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
		list.add(new Component(225, -150, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
		list.add(new Component(325, 200, SchematicElement.RESISTOR, "R3", 0, 20, 0, -35));
		list.add(new Component(325, -200, SchematicElement.RESISTOR, "R3", 0, 20, 0, -35));
		list.add(new Component(325, 100, SchematicElement.RESISTOR, "R4", 0, 20, 0, -35));
		list.add(new Component(325, -100, SchematicElement.RESISTOR, "R4", 0, 20, 0, -35));

		list.add(new Component(175, 100, SchematicElement.CAPACITOR, "C1", 0, 25, 30, -25));
		list.add(new Component(175, -100, SchematicElement.CAPACITOR, "C1", 0, 25, 30, 10));
		// The extra trailing argument sets these two capacitors apart from the C1 pair at x = 175,
		// and their label offsets differ as well.
		list.add(new Component(500, 100, SchematicElement.CAPACITOR, "C1", -35, 10, -10, -25, 1));
		list.add(new Component(500, -100, SchematicElement.CAPACITOR, "C1", -35, 10, -10, -25, 1));

		list.add(new Polyline(new float[]{0,  50},  new float[]{150, 150}));
		list.add(new Polyline(new float[]{0,  50},  new float[]{-150, -150}));
		list.add(new Polyline(new float[]{400,  650},  new float[]{200, 200}));
		list.add(new Polyline(new float[]{400,  650},  new float[]{-200, -200}));
		list.add(new Polyline(new float[]{150, 150, 300},  new float[]{25, 200, 200}));
		list.add(new Polyline(new float[]{150, 150, 300},  new float[]{-25, -200, -200}));
		list.add(new Polyline(new float[]{150, 200},  new float[]{150, 150}));
		list.add(new Polyline(new float[]{150, 200},  new float[]{-150, -150}));
		list.add(new Polyline(new float[]{225, 300},  new float[]{100, 100}));
		list.add(new Polyline(new float[]{225, 300},  new float[]{-100, -100}));
		list.add(new Polyline(new float[]{300, 300, 650},  new float[]{25, 150, 150}));
		list.add(new Polyline(new float[]{300, 300, 650},  new float[]{-25, -150, -150}));
		list.add(new Polyline(new float[]{400, 400, 475},  new float[]{25, 100, 100}));
		list.add(new Polyline(new float[]{400, 400, 475},  new float[]{-25, -100, -100}));
		// These two wires cross the halves: the lower capacitor node runs to y = -200 and the
		// upper one to y = 200, so the feedback is cross-coupled.
		list.add(new Polyline(new float[]{550, 575, 575},  new float[]{100, 100, -200}));
		list.add(new Polyline(new float[]{550, 600, 600},  new float[]{-100, -100, 200}));
		list.add(new Polyline(new float[]{550, 575},  new float[]{25, 25}));
		list.add(new Polyline(new float[]{550, 600},  new float[]{-25, -25}));

		// Dots mark wire joins; the last four sit on the crossing feedback wires at x = 575 and x
		// = 600.
		list.add(new Junction(150, -150));
		list.add(new Junction(150, -100));
		list.add(new Junction(150, 100));
		list.add(new Junction(150, 150));
		list.add(new Junction(300, -150));
		list.add(new Junction(300, -100));
		list.add(new Junction(300, 100));
		list.add(new Junction(300, 150));
		list.add(new Junction(400, -100));
		list.add(new Junction(400, 100));
		list.add(new Junction(575, 25));
		list.add(new Junction(600, -25));
		list.add(new Junction(575, -200));
		list.add(new Junction(600, 200));

		// The minus outputs are labelled at positive y and the plus outputs at negative y.
		list.add(new TextLabel(610, 210, "\u2212"+ TheApp.getStringById(R.string.FltSchLP)));
		list.add(new TextLabel(610, -225, "+"+ TheApp.getStringById(R.string.FltSchLP)));
		list.add(new TextLabel(610, 160, "\u2212"+ TheApp.getStringById(R.string.FltSchBP)));
		list.add(new TextLabel(610, -175, "+"+ TheApp.getStringById(R.string.FltSchBP)));

		// Small WIRE-style sketches beside the output labels: a step shape for the lowpass pair
		// and a raised-middle shape for the bandpass pair, each mirrored for the other half.
		list.add(new Polyline(SchematicElement.WIRE,  new float[]{425, 475, 500, 550},  new float[]{225, 225, 210, 210}));
		list.add(new Polyline(SchematicElement.WIRE,  new float[]{425, 475, 500, 550},  new float[]{-210, -210, -225, -225}));
		list.add(new Polyline(SchematicElement.WIRE,  new float[]{425, 450, 475, 500, 525, 550},  new float[]{160, 160, 175, 175, 160, 160}));
		list.add(new Polyline(SchematicElement.WIRE,  new float[]{425, 450, 475, 500, 525, 550},  new float[]{-175, -175, -160, -160, -175, -175}));

		return list;
	}

	@Override public final ArrayList getDisplayItems(boolean link) {
		
		ArrayList list = buildSchematic();
		// Two text columns under the drawing: lowpass at x = 50 and bandpass at x = 400, each row
		// 25 units below the one before it.
		float xOffset = 50, yOffset = -250;
		list.add(new TextLabel(xOffset, yOffset, TheApp.getStringById(R.string.FltSchLP)));
		yOffset -= 25;
		// These names must match the keys added in getPrimaryItems, which supply the text shown
		// at each label.
		list.add(new TextLabel("ALP", xOffset, yOffset));

		yOffset -= 25;
		list.add(new TextLabel("LPF3", xOffset, yOffset));

		yOffset -= 25;
		list.add(new TextLabel("F", xOffset, yOffset));

		xOffset = 400 ; yOffset = -250;
		list.add(new TextLabel(xOffset, yOffset, TheApp.getStringById(R.string.FltSchBP)));
		yOffset -= 25;
		list.add(new TextLabel("ABP", xOffset, yOffset));

	
		// The double step puts Q at y = -325, level with F in the lowpass column, leaving a blank
		// row under ABP.
		yOffset -= 50;
		list.add(new TextLabel("Q", xOffset, yOffset));
		return list;
	}

	@Override public final ComponentValue findNode(String name, boolean full) {
		// Names match the schematic labels. Unknown names return null. U1 and U2 fall through to
		// one case, so both amplifiers report the same minimum gain-bandwidth.
		switch (name) {
			case "C1": return new ComponentValue(this, name, 4, nominalC1, c1);
			case "R1": return new ComponentValue(this, name, 1, nominalR1, r1);
			case "R2": return new ComponentValue(this, name, 1, nominalR2, r2);
			case "R3": return new ComponentValue(this, name, 1, nominalR3, r3);
			case "R4": return new ComponentValue(this, name, 1, nominalR4, r4);
			case "U1":
			case "U2": return new ComponentValue(this, name, 47, TheApp.getStringById(R.string.LblFDA))
					.addRow(TheApp.getStringById( R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
			default: return null;
		}
	}
	
	@Override public final ArrayList getPrimaryItems(boolean full) {
		ArrayList table = new ArrayList();
		
		// The part rows use the same type codes and values as findNode, so a tap on the drawing
		// and the table agree.
		table.add(new ComponentValue(this, "C1", 4, nominalC1, c1));
		table.add(new ComponentValue(this, "R1", 1, nominalR1, r1));
		table.add(new ComponentValue(this, "R2", 1, nominalR2, r2));
		table.add(new ComponentValue(this, "R3", 1, nominalR3, r3));
		table.add(new ComponentValue(this, "R4", 1, nominalR4, r4));

		double gainLP = gainLP();
		
		double gainBP = gainBP();
		// Despite the names, Q holds the realised cutoff frequency from getQFactor, and q holds
		// the realised Q.
		double Q = getQFactor(); 
		double q = qFactor(); 
	
		// Formatted once and shared by both amplifier rows, which are identical.
		String gbw =  UnitFormatter.formatHertz(gainBandwidth());
	
		table.add(new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblFDA))
		.addRow(TheApp.getStringById( R.string.ICMinGBW), gbw ));
		table.add(new ComponentValue(this, "U2", 47, TheApp.getStringById(R.string.LblFDA))
		.addRow(TheApp.getStringById( R.string.ICMinGBW), gbw ));
		
		// The -49 rows are keyed by the label names placed in getDisplayItems, and supply the text
		// shown there.
		table.add(new ComponentValue(this, "ALP", -49, formatGainInfo(gainLP)));
		table.add(new ComponentValue(this, "LPF3", -49, formatUpperFreq3dB(Q, q)) );
		

		table.add(new ComponentValue(this, "ABP", -49, formatGainInfo(gainBP) ));
		table.add(new ComponentValue(this, "F", -49, formatCutoffFreq(Q) ));
		
		table.add(new ComponentValue(this, "Q", -49,    formatQ(q)));
	
		return table;
	}
	
		@Override public final int getPortCount() {
			// Port 0 is the lowpass output and port 1 the bandpass output.
			return 2;
		}

}
