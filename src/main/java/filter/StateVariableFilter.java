/*
 * Designs and reports an inverting three-op-amp state-variable filter with low-pass, high-pass and
 * band-pass outputs, built from resistors R1 to R6 and two equal C1 capacitors. The constructor
 * registers the inputs, calculate copies the chosen gains, frequency and Q into fields, and
 * computeTable derives nominal part values and then calls computeResponse to round them to
 * standard series. Every later result, from frequencyResponse and getTransfer to the item lists,
 * reads the rounded parts through the shared helpers omegaSquared, bandwidthTerm and the three
 * gain methods. The names mislead in two places: getQFactor returns the cutoff in hertz, and
 * getNaturalFrequency returns the largest output gain.
 */
package filter;

import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.TextLabel;
import schematic.SchematicElement;

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Solver;
import calc2.UnitFormatter;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import numeric.Complex;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings({"unchecked", "rawtypes"})
public class StateVariableFilter extends FilterBase implements Serializable {
	// Holds the Freq input in hertz, despite the name; computeTable multiplies it by 2π wherever
	// it needs radians per second.
	private double omega;
	// Holds the requested quality factor from the Q input. getPrimaryItems declares a local with
	// the same name, which shadows this field there.
	private double Q;
	private double LPGain;
	private double HPGain;
	// Unrounded design results written by computeTable; -1 marks a value that has not been
	// computed yet.
	private double C1Nominal = -1.0;
	private double R1Nominal = -1.0;
	private double R2Nominal = -1.0;
	private double R3Nominal = -1.0;
	private double R4Nominal = -1.0;
	private double R5Nominal = -1.0;
	private double R6Nominal = -1.0;
	// Rounded values written by computeResponse. Every formula below reads these rather than the
	// nominals, so the reported results match the series parts actually shown.
	private double C1 = -1.0;
	private double R1 = -1.0;
	private double R2 = -1.0;
	private double R3 = -1.0;
	private double R4 = -1.0;
	private double R5 = -1.0;
	private double R6 = -1.0;

	// Each input gets a default text and an allowed range. The linear and dB gain ranges agree,
	// since 20·log10 maps 0.001..1000 onto -60..60 dB.
	StateVariableFilter(int id) {
		super(FilterType.StateVariableInv, id);
		AbstractMap data = getContext();
		data.put("ALP", new Message(3, R.string.FltInGainLP, "1", 0.001, 1000.0));
		data.put("ALPDb", new Message(3, R.string.FltInGainDb, "0", -60.0, 60.0));
		data.put("AHP", new Message(3, R.string.FltInGainHP, "1", 0.001, 1000.0));
		data.put("AHPDb", new Message(3, R.string.FltInGainDb, "0", -60.0, 60.0));
		data.put("Freq", new Message(3, R.string.FltInCutFreq, "150000", 1, 1e9));
		data.put("Q", new Message(3, R.string.FltInQ, "0.7071", 0.5, 50.0));
	}

	// This equals (1 + R6/R5) / (1 + R1/R2 + R1/R3). The default parts give (19290/9090)/3 ≈ 0.707.
	private double bandPassGain() {
		double sum = R5 + R6;
		double gain = sum / (R1 * (1.0 / R1 + 1.0 / R2 + 1.0 / R3) * R5);
		return gain;
	}

	// This is the inverting gain magnitude, which is 1 with the default parts.
	private double highPassGain() {
		return R3 / R1;
	}

	// This is the inverting gain magnitude, which is 1 with the default parts.
	private double lowPassGain() {
		return R2 / R1;
	}

	// Builds a fresh drawing on every call: op-amps at x 200, 500 and 800, the input network R1,
	// R2, R5 and R6 around U1, and two later stages each drawn with an R4 and a C1, so those two
	// references appear twice.
	static ArrayList createSchematic() {
		ArrayList items = new ArrayList();
		items.add(new Component(200, 75, SchematicElement.OPAMP, "U1", 30.0f, 0, 30.0f, -110.0f));
		items.add(new Component(500, 75, SchematicElement.OPAMP, "U2", 30.0f, 0, 30.0f, -110.0f));
		items.add(new Component(800, 75, SchematicElement.OPAMP, "U3", 30.0f, 0, 30.0f, -110.0f));
		items.add(new Component(75, 150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
		items.add(new Component(175, 150, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
		items.add(new Component(275, 100, SchematicElement.RESISTOR, "R3", 0, 20, 0, -35));
		items.add(new Component(375, 100, SchematicElement.RESISTOR, "R4", 0, 20, 0, -35));
		items.add(new Component(675, 100, SchematicElement.RESISTOR, "R4", 0, 20, 0, -35));
		items.add(new Component(75, -75, SchematicElement.RESISTOR, "R5", 0, 20, 0, -35));
		items.add(new Component(175, -75, SchematicElement.RESISTOR, "R6", 0, 20, 0, -35));
		items.add(new Component(575, 100, SchematicElement.CAPACITOR, "C1", 0, 25, -10, -40));
		items.add(new Component(875, 100, SchematicElement.CAPACITOR, "C1", 0, 25, -10, -40));
		items.add(new Component(50, -75, SchematicElement.GROUND));
		items.add(new Component(450, 0, SchematicElement.GROUND));
		items.add(new Component(750, 0, SchematicElement.GROUND));
		// Wires.
		items.add(new Polyline(new float[]{0, 50}, new float[]{150, 150}));
		items.add(new Polyline(new float[]{250, 1000}, new float[]{150, 150}));
		items.add(new Polyline(new float[]{250, 1000}, new float[]{-75, -75}));
		items.add(new Polyline(new float[]{350, 350, 1000}, new float[]{100, -125, -125}));
		items.add(new Polyline(new float[]{150, 150}, new float[]{50, 150}));
		items.add(new Polyline(new float[]{150, 250}, new float[]{100, 100}));
		items.add(new Polyline(new float[]{150, 150}, new float[]{-75, 0}));
		items.add(new Polyline(new float[]{450, 450, 550}, new float[]{50, 100, 100}));
		items.add(new Polyline(new float[]{750, 750, 850}, new float[]{50, 100, 100}));
		items.add(new Polyline(new float[]{625, 650, 650}, new float[]{100, 100, -75}));
		items.add(new Polyline(new float[]{950, 950}, new float[]{25, 150}));
		items.add(new Polyline(new float[]{925, 950}, new float[]{100, 100}));
		// Junction dots mark the branch points of the wires above, so moving a part or a wire
		// means moving its dots as well.
		items.add(new Junction(150, -75));
		items.add(new Junction(150, 100));
		items.add(new Junction(150, 150));
		items.add(new Junction(350, 25));
		items.add(new Junction(350, 100));
		items.add(new Junction(450, 100));
		items.add(new Junction(650, -75));
		items.add(new Junction(650, 25));
		items.add(new Junction(650, 100));
		items.add(new Junction(750, 100));
		items.add(new Junction(950, 100));
		items.add(new Junction(950, 150));
		// The output names at x 950 sit at y 160, -65 and -115, which line up with the ends of the
		// three response sketches below.
		items.add(new TextLabel(950, 160, TheApp.getStringById(R.string.FltSchLP)));
		items.add(new TextLabel(950, -65, TheApp.getStringById(R.string.FltSchBP)));
		items.add(new TextLabel(950, -115, TheApp.getStringById(R.string.FltSchHP)));
		// Response shape sketches next to the 3 outputs.
		items.add(new Polyline(SchematicElement.WIRE, new float[]{800, 850, 875, 925}, new float[]{175, 175, 160, 160}));
		items.add(new Polyline(SchematicElement.WIRE, new float[]{800, 850, 875, 925}, new float[]{-115, -115, -100, -100}));
		items.add(new Polyline(SchematicElement.WIRE, new float[]{800, 825, 850, 875, 900, 925},
			new float[]{-65, -65, -50, -50, -65, -65}));
		return items;
	}

	// Hands the largest output gain, the cutoff in hertz and the quality factor to scaledGain. The
	// op-amp rows in findNode, getPrimaryItems and getSecondaryItems all show this single value.
	private double computeAvailableGainBandwidthProduct() {
		return scaledGain(getNaturalFrequency(), getQFactor(), qFactor());
	}

	// The quality factor, √omegaSquared / bandwidthTerm. The default parts give 1.061e-6 / 1.50e-6
	// ≈ 0.707.
	private double qFactor() {
		return Math.sqrt(omegaSquared()) / bandwidthTerm();
	}

	// The s coefficient of the same denominator, in seconds. With the default parts it is
	// 2.4e-9·3e8·442·9090 / (1e8·19290) ≈ 1.50e-6 s.
	private double bandwidthTerm() {
		return C1 * (R2 * R3 + R1 * R3 + R2 * R1) * R4 * R5 / (R1 * R3 * (R6 + R5));
	}

	// Despite the name, this is the s² coefficient of the shared denominator, in seconds squared.
	// With the default parts and R2/R3 = 1 it is 442²·(2.4e-9)² ≈ 1.125e-12 s². Its root, 1.061e-6
	// s, is what getQFactor turns into about 150 kHz.
	private double omegaSquared() {
		return R4 * R4 * R2 * C1 * C1 / R3;
	}

	@Override
	public final double[] frequencyResponse(double[] frequencies) {
		// b and wSquared are the s and s² coefficients of the shared denominator. A, B and D form
		// the second polynomial, where B is 1/R1 and D equals wSquared/R1.
		double b = bandwidthTerm();
		double wSquared = omegaSquared();
		double A = C1 * R4 * R5 * (R2 + R3) / (R1 * R3 * (R6 + R5));
		double B = 1.0 / R1;
		double D = C1 * C1 * R2 * R4 * R4 / (R1 * R3);
		int len = frequencies.length;
		double[] magnitude = new double[len];
		for (int i = 0; i < len; i++) {
			// Each input frequency is in hertz and is converted to radians per second. With s = jω
			// the s² terms become real and negative, and the s terms become imaginary. At zero
			// frequency the numerator is 1 + 0j and the second pair is (1/R1, 0).
			double omega = 2.0 * Math.PI * frequencies[i];
			double omegaSquared = omega * omega;
			double numeratorReal = 1.0 - omegaSquared * wSquared;
			double numeratorImaginary = omega * b;
			Complex numerator = new Complex(numeratorReal, numeratorImaginary);
			Complex denominator = numerator.divide(B - omegaSquared * D, omega * A);
			// The local called denominator holds the result of divide, and its magnitude becomes
			// the sample for this frequency.
			magnitude[i] = denominator.magnitude();
		}
		return magnitude;
	}

	@Override
	public final ComponentValue findNode(String ref, boolean showAlternatives) {
		// Unknown references return null. R4 and C1 are each drawn twice but map to one entry
		// here, because both copies share one value.
		switch (ref) {
		case "U1":
		case "U2":
		case "U3":
			// All three op-amps get the same row, because the gain-bandwidth figure is computed
			// once for the whole filter rather than per stage.
			String text = TheApp.getStringById(R.string.LblOA);
			ComponentValue cv = new ComponentValue(this, ref, 47, text);
			text = TheApp.getStringById(R.string.ICMinGBW);
			return cv.addRow(text, UnitFormatter.formatHertz(computeAvailableGainBandwidthProduct()));
		case "R1":
			// Type 1 is used for every resistor and type 4 for the capacitor, the same codes as in
			// getPrimaryItems.
			return new ComponentValue(this, ref, 1, R1Nominal, R1);
		case "R2":
			return new ComponentValue(this, ref, 1, R2Nominal, R2);
		case "R3":
			return new ComponentValue(this, ref, 1, R3Nominal, R3);
		case "R4":
			return new ComponentValue(this, ref, 1, R4Nominal, R4);
		case "R5":
			return new ComponentValue(this, ref, 1, R5Nominal, R5);
		case "R6":
			return new ComponentValue(this, ref, 1, R6Nominal, R6);
		case "C1":
			return new ComponentValue(this, ref, 4, C1Nominal, C1);
		default:
			return null;
		}
	}

	@Override
	final public ArrayList getPrimaryItems(boolean showAlternatives) {
		ArrayList values = new ArrayList();
		values.add(new ComponentValue(this, "C1", 4, C1Nominal, C1));
		values.add(new ComponentValue(this, "R1", 1, R1Nominal, R1));
		values.add(new ComponentValue(this, "R2", 1, R2Nominal, R2));
		values.add(new ComponentValue(this, "R3", 1, R3Nominal, R3));
		values.add(new ComponentValue(this, "R4", 1, R4Nominal, R4));
		values.add(new ComponentValue(this, "R5", 1, R5Nominal, R5));
		values.add(new ComponentValue(this, "R6", 1, R6Nominal, R6));
		// Calculate these once to save doing it repeatedly.
		double Q = getQFactor();
		double Q_local = qFactor();
		double gbw = computeAvailableGainBandwidthProduct();
		String gbwText = UnitFormatter.formatHertz(gbw);
		values.add(new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA))
			.addRow(TheApp.getStringById(R.string.ICMinGBW), gbwText));
		values.add(new ComponentValue(this, "U2", 47, TheApp.getStringById(R.string.LblOA))
			.addRow(TheApp.getStringById(R.string.ICMinGBW), gbwText));
		values.add(new ComponentValue(this, "U3", 47, TheApp.getStringById(R.string.LblOA))
			.addRow(TheApp.getStringById(R.string.ICMinGBW), gbwText));
		// The tags ALP, LPF3, AHP, HPF3, ABP, F and Q are the same keys that getDisplayItems
		// places on the schematic. Type -49 is used for each of these result entries.
		values.add(new ComponentValue(this, "ALP", -49, formatGainInfo(lowPassGain())));
		values.add(new ComponentValue(this, "LPF3", -49, formatUpperFreq3dB(Q, Q_local)));
		values.add(new ComponentValue(this, "AHP", -49, formatGainInfo(highPassGain())));
		values.add(new ComponentValue(this, "HPF3", -49, formatLowerFreq3dB(Q, Q_local)));
		values.add(new ComponentValue(this, "ABP", -49, formatGainInfo(bandPassGain())));
		values.add(new ComponentValue(this, "F", -49, formatCutoffFreq(Q)));
		values.add(new ComponentValue(this, "Q", -49, formatQ(Q_local)));
		return values;
	}

	@Override
	final public float[][] getCurve() {
		// Returns fixed arrays of ones that do not depend on the part values. x and y have two
		// entries each, and y1 and y2 have one each.
		float[] x = new float[]{1.0f, 1.0f};
		float[] y = new float[]{1.0f, 1.0f};
		float[] y1 = new float[]{1.0f};
		float[] y2 = new float[]{1.0f};
		return new float[][]{x, y, y1, y2};
	}

	@Override
	public final ArrayList getSecondaryItems(boolean showAlternatives) {
		ArrayList items = new ArrayList();
		// wp is the cutoff in hertz from getQFactor and f_local is the quality factor, despite
		// their names.
		double wp = getQFactor();
		double f_local = qFactor();
		String text = TheApp.getStringById(R.string.FltCutoffFreq);
		String textValue = UnitFormatter.formatHertz(wp);
		items.add(new InfoRow(text, textValue));
		text = TheApp.getStringById(R.string.FltQ);
		textValue = UnitFormatter.formatNumber(f_local);
		items.add(new InfoRow(text, textValue));
		// LP output.
		double A = lowPassGain();
		double gainInDb = UnitFormatter.ratioToDb20(A);
		text = TheApp.getStringById(R.string.FltALP);
		textValue = TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(A),
			UnitFormatter.formatDb(gainInDb));
		items.add(new InfoRow(text, textValue));
		// The low-pass -3 dB point scales the cutoff by halfPowerFactor(Q). The high-pass one
		// further down divides by the same factor, mirroring it about the cutoff.
		double bw = halfPowerFactor(f_local) * wp;
		text = TheApp.getStringById(R.string.FltFreq3dB);
		textValue = UnitFormatter.formatHertz(bw);
		items.add(new InfoRow(text, textValue));
		// The overshoot row needs Q above 0.5, and the beta, peak-gain and peak-frequency rows
		// also need Q above INV_SQRT2. At exactly 0.5 none of them appears.
		if (f_local > 0.5) {
			if (f_local > INV_SQRT2) {
				text = TheApp.getStringById(R.string.FltBeta);
				double beta = dampingToQ(f_local);
				textValue = TheApp.formatString(R.string.SchVal2, UnitFormatter.formatNumber(beta),
					UnitFormatter.formatDb(UnitFormatter.ratioToDb20(beta)));
				items.add(new InfoRow(text, textValue));
				// The gain at the peak is beta times the passband gain, so with A = 1 it equals
				// beta.
				double gain_res = beta * A;
				text = TheApp.getStringById(R.string.FltGainBeta);
				textValue = TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(gain_res),
					UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain_res)));
				items.add(new InfoRow(text, textValue));
				// Peak frequency.
				bw = wp * qFromPeak(f_local);
				text = TheApp.getStringById(R.string.FltPeakFreq);
				textValue = UnitFormatter.formatHertz(bw);
				items.add(new InfoRow(text, textValue));
			}
			// Overshoot.
			text = TheApp.getStringById(R.string.FltOvershoot);
			textValue = UnitFormatter.formatPercent(peakFrequencyGain(f_local));
			items.add(new InfoRow(text, textValue));
		}
		// HP output.
		A = highPassGain();
		gainInDb = UnitFormatter.ratioToDb20(A);
		text = TheApp.getStringById(R.string.FltAHP);
		textValue = TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(A),
			UnitFormatter.formatDb(gainInDb));
		items.add(new InfoRow(text, textValue));
		bw = wp / halfPowerFactor(f_local);
		text = TheApp.getStringById(R.string.FltFreq3dB);
		textValue = UnitFormatter.formatHertz(bw);
		items.add(new InfoRow(text, textValue));
		// Unlike the low-pass block, the high-pass block adds no overshoot row, and it has no
		// separate Q > 0.5 test around its peak rows.
		if (f_local > INV_SQRT2) {
			double beta = dampingToQ(f_local);
			text = TheApp.getStringById(R.string.FltBeta);
			textValue = TheApp.formatString(R.string.SchVal2, UnitFormatter.formatNumber(beta),
				UnitFormatter.formatDb(UnitFormatter.ratioToDb20(beta)));
			items.add(new InfoRow(text, textValue));
			double gain_res = beta * A;
			text = TheApp.getStringById(R.string.FltGainBeta);
			textValue = TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(gain_res),
				UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain_res)));
			items.add(new InfoRow(text, textValue));
			// Peak frequency.
			bw = wp / qFromPeak(f_local);
			text = TheApp.getStringById(R.string.FltPeakFreq);
			textValue = UnitFormatter.formatHertz(bw);
			items.add(new InfoRow(text, textValue));
		}
		// BP output.
		A = bandPassGain();
		gainInDb = UnitFormatter.ratioToDb20(A);
		text = TheApp.getStringById(R.string.FltABP);
		textValue = TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(A),
			UnitFormatter.formatDb(gainInDb));
		items.add(new InfoRow(text, textValue));
		// The band-pass width is f0/Q. With the default parts it is 150 kHz / 0.707 ≈ 212 kHz.
		bw = wp / f_local;
		text = TheApp.getStringById(R.string.FltPassbandWidth);
		textValue = UnitFormatter.formatHertz(bw);
		items.add(new InfoRow(text, textValue));
		// Gain-bandwidth product.
		bw = computeAvailableGainBandwidthProduct();
		text = TheApp.getStringById(R.string.FltGBW);
		textValue = UnitFormatter.formatHertz(bw);
		items.add(new InfoRow(text, textValue));
		return items;
	}

	@Override
	final double getNaturalFrequency() {
		// Despite the name, this returns the largest of the three output gains. The default parts
		// give gains of 1, 1 and about 0.707, so the result is 1.
		return Math.max(lowPassGain(), Math.max(highPassGain(), bandPassGain()));
	}

	@Override
	final public ArrayList getDisplayItems(boolean showAlternatives) {
		// Starts from a new list from createSchematic, so adding labels here never changes a list
		// held elsewhere.
		ArrayList items = createSchematic();
		// Display the output parameters on the schematic.
		items.add(new TextLabel(50, -175, TheApp.getStringById(R.string.FltSchLP)));
		// Keyed labels carry the result tags from getPrimaryItems. They sit in columns at x 50,
		// 375 and 700 under their output headings, with F and Q in a row below.
		items.add(new TextLabel("ALP", 50, -200));
		items.add(new TextLabel("LPF3", 50, -225));
		items.add(new TextLabel(375, -175, TheApp.getStringById(R.string.FltSchHP)));
		items.add(new TextLabel("AHP", 375, -200));
		items.add(new TextLabel("HPF3", 375, -225));
		items.add(new TextLabel(700, -175, TheApp.getStringById(R.string.FltSchBP)));
		items.add(new TextLabel("ABP", 700, -200));
		items.add(new TextLabel("F", 200, -250));
		items.add(new TextLabel("Q", 600, -250));
		return items;
	}

	// Returns a frequency in hertz, 1/(2π·√omegaSquared()), and callers below use it as the cutoff
	// frequency. The default parts give 1/(2π·1.061e-6) ≈ 150 kHz.
	@Override
	final double getQFactor() {
		double omega_0 = Math.sqrt(omegaSquared());
		return 1.0 / (2.0 * Math.PI * omega_0);
	}

	@Override
	final public String[] getLabels() {
		// The order LP, HP, BP matches output numbers 0, 1 and 2 in getTransfer and getNoise, and
		// the count of 3 from getPortCount.
		String[] labels = new String[]{TheApp.getStringById(R.string.FltLP), TheApp.getStringById(R.string.FltHP),
			TheApp.getStringById(R.string.FltBP)};
		return labels;
	}

	@Override
	final public int getPortCount() {
		return 3;
	}

	@Override
	final public void computeTable(double[] C, double[] L, double[] K) {
		// R1 = 10 k, R2 = ALP·R1 and R3 = AHP·R1; C1 is the series value near 3.6e-4/f (2.4 nF at
		// 150 kHz) and R4 = √(R3/R2)/(ω·C1) sets the cutoff. R6 = 10.2 k and R5/(R5 + R6) sets Q,
		// from bandwidthTerm = √omegaSquared / Q. The defaults give R4 = 442.1 and R5 = 9097.
		C1Nominal = Solver.roundToSeries(3.6e-4 / omega, L);
		R1Nominal = 10000.0;
		R2Nominal = LPGain * R1Nominal;
		R3Nominal = HPGain * R1Nominal;
		// omega is in hertz, so 2π·omega converts it to the angular cutoff. With R2 = R3 the
		// square root is 1 and R4 reduces to 1/(ω·C1).
		R4Nominal = Math.sqrt(R3Nominal / R2Nominal) / (2.0 * Math.PI * omega * C1Nominal);
		R6Nominal = 10200.0;
		// k is the ratio R5/(R5 + R6) that solves bandwidthTerm = √omegaSquared/Q. The defaults
		// give √1/0.7071 · 1e8/3e8 ≈ 0.4714.
		double k = Math.sqrt(R2Nominal / R3Nominal) / Q * R1Nominal * R3Nominal
			/ (R2Nominal * R3Nominal + R1Nominal * R3Nominal + R2Nominal * R1Nominal);
		// Choosing R5 = R6·k/(1 − k) makes R5/(R5 + R6) equal k. R5 stays positive only while k is
		// below 1.
		R5Nominal = R6Nominal * k / (1.0 - k);
		// Rounding runs last, after every nominal is set, because computeResponse reads all seven
		// of them.
		computeResponse(C, L, K);
	}

	@Override
	final public void computeResponse(double[] C, double[] L, double[] K) {
		// C1 is rounded against L while every resistor is rounded against C, the same pairing
		// computeTable uses for C1Nominal.
		C1 = Solver.roundToSeries(C1Nominal, L);
		R1 = Solver.roundToSeries(R1Nominal, C);
		R2 = Solver.roundToSeries(R2Nominal, C);
		R3 = Solver.roundToSeries(R3Nominal, C);
		R4 = Solver.roundToSeries(R4Nominal, C);
		R5 = Solver.roundToSeries(R5Nominal, C);
		R6 = Solver.roundToSeries(R6Nominal, C);
	}

	// Design values: the two gains, the cutoff in hertz and Q.
	@Override
	public final void calculate(DataMap data) throws AnalysisException {
		// computeTable reads these four fields, so calculate must run before it. omega receives
		// the Freq value in hertz.
		HPGain = data.getDouble("AHP");
		LPGain = data.getDouble("ALP");
		omega = data.getDouble("Freq");
		Q = data.getDouble("Q");
	}

	@Override
	public final void restoreState(HashMap data, Object changedTag, Object value) {
		// Keeps each linear gain and its dB twin in step: editing one rewrites only the other.
		// Tags other than these four change nothing.
		if (changedTag.equals("ALP")) {
			// Convert gain to dB.
			try {
				double gain = UnitFormatter.parseValue(value.toString());
				// A gain of zero or below has no dB value, so the dB field is left blank; text
				// that cannot be parsed blanks it too.
				if (gain > 0.0)
					data.put("ALPDb", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(gain)));
				else
					data.put("ALPDb", "");
			} catch (NumberFormatException nfe) {
				data.put("ALPDb", "");
			}
		} else if (changedTag.equals("ALPDb")) {
			// Convert gain to linear units.
			try {
				double dB = UnitFormatter.parseValue(value.toString());
				// Every parsed dB value maps to a positive ratio, so no sign check is needed in
				// this direction.
				data.put("ALP", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(dB)));
			} catch (NumberFormatException nfe) {
				data.put("ALP", "");
			}
		} else if (changedTag.equals("AHP")) {
			// Convert gain to dB.
			try {
				double gain = UnitFormatter.parseValue(value.toString());
				if (gain > 0.0)
					data.put("AHPDb", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(gain)));
				else
					data.put("AHPDb", "");
			} catch (NumberFormatException nfe) {
				data.put("AHPDb", "");
			}
		} else if (changedTag.equals("AHPDb")) {
			// Convert gain to linear units.
			try {
				double dB = UnitFormatter.parseValue(value.toString());
				data.put("AHP", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(dB)));
			} catch (NumberFormatException nfe) {
				data.put("AHP", "");
			}
		}
	}

	@Override
	public final Complex[] getTransfer(int outputNumber, double[] frequencies) {
		// Output 0 is low-pass, 1 is high-pass and 2 is band-pass. The low-pass and high-pass
		// gains are negated because those outputs invert, while band-pass keeps its sign. Any
		// other output number returns null.
		double bandwidth = bandwidthTerm();
		double wSquared = omegaSquared();
		switch (outputNumber) {
		case 0:
			// Low-pass.
			return shiftedComplexSamples(frequencies, -lowPassGain(), wSquared, bandwidth);
		case 1:
			// High-pass.
			return delayComplexSamples(frequencies, -highPassGain(), wSquared, bandwidth);
		case 2:
			// Band-pass.
			return notchComplexSamples(frequencies, bandPassGain(), wSquared, bandwidth);
		}
		return null;
	}

	@Override
	public final ScalableValue[] getNoise(int outputNumber, double start, double stop, int samples) {
		// Uses the same output numbering and gain signs as getTransfer, sampling the step helpers
		// from start to stop. Other output numbers return null.
		double bandwidth = bandwidthTerm();
		double wSquared = omegaSquared();
		switch (outputNumber) {
		case 0:
			return criticalHighStepSamples(start, stop, samples, -lowPassGain(), wSquared, bandwidth);
		case 1:
			return criticalStepSamples(start, stop, samples, -highPassGain(), wSquared, bandwidth);
		case 2:
			return bandpassStepSamples(start, stop, samples, bandPassGain(), wSquared, bandwidth);
		}
		return null;
	}

	@Override
	public final double[] getMagnitude(int outputNumber, double[] frequencies) {
		double bandwidth = bandwidthTerm();
		double wSquared = omegaSquared();
		// outputNumber is not read here: every output gets the same sinePhaseMagnitudes call,
		// built from the shared denominator terms.
		return sinePhaseMagnitudes(frequencies, wSquared, bandwidth);
	}
}
