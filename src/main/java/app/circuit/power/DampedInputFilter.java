/*
 * Designs a damped LC input filter for a power converter: a series inductor with DCR feeding a
 * shunt capacitor with ESR, a parallel Rd–Cd damping branch and a resistive load. calculate stores
 * the requested attenuation, the switching frequency in hertz and the minimum load. computeTable
 * then picks the LC product for that attenuation, scales √(L/C) from the output-impedance peak,
 * and calls computeResponse, which rounds L and C to the supplied series and rederives Cd, Rd and
 * the peak frequency. The display, report and plot methods all read these shared fields, so their
 * results follow the last computeTable or computeResponse call.
 */
package app.circuit.power;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.SimulationResult;
import calc2.Solver;
import calc2.UnitFormatter;

import numeric.Complex;
import numeric.Optimizer;

import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as its own Optimizer.ComplexFunction: isGreater compares |Zout| at two angular frequencies,
 * which is how computeResonantFrequency finds the impedance peak.
 */
final class DampedInputFilter extends CircuitComponent implements Optimizer.ComplexFunction, SimulationResult {
	private double inputImpedance;
	private double frequency;
	private double minLoadResistance;
	/**
	 * -1 marks a value not yet computed; the nominal fields hold ideal values from computeTable,
	 * the plain ones their series-rounded counterparts.
	 */
	private double nominalCap = -1.0; private double dampingCap_nominal = -1.0;
	private double nominalInd = -1.0;
	/**
	 * computeTable sets esr and dcr to zero, so the design and every response use ideal L and C.
	 */
	private double esr, dcr, dampingRes_nominal = -1.0;
	private double capacitance = -1.0;
	private double dampingCap = -1.0;
	private double inductance = -1.0;
	private double dampingRes = -1.0;
	/**
	 * In hertz: the frequency of the |Zout| peak, used as plot scale, marker and report value.
	 */
	private double resonantFrequency;

	DampedInputFilter(int taskId) {
		super(PowerTopology.InputDampedFilterRC, taskId);
		AbstractMap<String, Object> context = getContext();
		// Att and AttDbU are two views of one input; restoreState keeps each in step with the
		// other.
		context.put("Att", new Message(3, R.string.PwrInAtt, "100", 1.1, 10000));
		context.put("AttDbU", new Message(3, R.string.PwrInAttDb, "40", 0, 80));
		context.put("F", new Message(3, R.string.PwrConvInFswK, "100", 1, 10000));
		context.put("R", new Message(3, R.string.PwrInLoadMax, "12/1", 0.01, 1e6));
	}

	private double computeResonantFrequency() {
        // Both search bounds are angular frequencies, so the result is divided by 2π for hertz.
        // With L = C = 1/w0 the upper bound 2/√(CL) is 2·w0.
        double i = Optimizer.findMax(1 / (2 * Math.sqrt(dampingCap * inductance)), 2 / Math.sqrt(capacitance * inductance), 2 * Math.PI, this) / (2 * Math.PI);
        return i;
	}

	private double computeAttenuation() {
		// Attenuation is taken at the switching frequency, converted to rad/s here.
		double q = 2 * Math.PI * frequency;
		double g = esr * esr;
        double j = 1 / (capacitance * q);
        double k = q * inductance;
        double g2 = dcr * dcr;
		// With DCR and ESR zero this reduces to |ω²LC − 1|, ignoring the damping branch. Att =
		// 100, f = 100 kHz: ω ≈ 628319, w0 = ω/√101 ≈ 62520, ω²LC = 101, giving 100.
		return Math.sqrt((g2 + g + j * j + k * k - 2.0 * inductance / capacitance) / (g + j * j));
	}

	static ArrayList defaultGraphics() {
		// Element names match the keys used by findNode and getPrimaryItems; the three TextLabels
		// receive the texts built there.
		ArrayList items = new ArrayList();
		items.add(new Component(75, 150, SchematicElement.RESISTOR, "DCR", 0, 20, 0, -35));
		items.add(new Component(300, 125, SchematicElement.RESISTOR_VERTICAL, "ESR", 20, -20, 20, -40));
		items.add(new Component(400, 125, SchematicElement.RESISTOR_VERTICAL, "R", 20, -20, 20, -40));
		items.add(new Component(500, 50, SchematicElement.RESISTOR_VERTICAL, "Rload", 20, -20, 20, -40));
		items.add(new Component(175, 150, SchematicElement.INDUCTOR, "L", 0, 20, 30, 20));
		items.add(new Component(300, 25, SchematicElement.CAPACITOR_VERTICAL, "C", 10, 0, 10, -40));
		items.add(new Component(400, 25, SchematicElement.CAPACITOR_VERTICAL, "Cd", 10, 0, 10, -40));
		items.add(new Component(300, -25, SchematicElement.GROUND));
		items.add(new Component(400, -25, SchematicElement.GROUND));
		items.add(new Component(500, -25, SchematicElement.GROUND));
		items.add(new Polyline(new float[] { 0, 50, }, new float[] { 150, 150, }));
		items.add(new Polyline(new float[] { 300, 500, 500, }, new float[] { 150, 150, 75, }));
		items.add(new Junction(300, 150));
		items.add(new Junction(400, 150));
		items.add(new TextLabel("Fr", 25, -100));
		items.add(new TextLabel("Att", 25, -125));
		items.add(new TextLabel("Zo", 25, -150));
		return items;
	}

	private String attenuationText() {
		double n = computeAttenuation();
		// Shows the ratio and its 20·log10 value, e.g. 100 gives 40 dB.
		return TheApp.formatString(R.string.PwrSchAtt2, UnitFormatter.formatNumber(n), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(n)));
	}

	// Transfer function with the load resistor connected
	private Complex[] loadedResponse(double[] frequencies, Complex[] output) {
		// Coefficients of N(s) = R + a2·s + a1·s² over D(s) = (R+DCR) + b4·s + b3·s² + b2·s³; with
		// s = jω, s² = −ω² forms the real parts and s³ = −jω³ the imaginary ones.
		double a5 = capacitance * esr + dampingCap * dampingRes;
        double a2 = a5 * minLoadResistance;
		double a1 = dampingCap * capacitance * dampingRes * esr * minLoadResistance;
		double b5 = capacitance * esr + dampingCap * dampingRes;
        double b4 = b5 * (dcr + minLoadResistance) + (capacitance + dampingCap) * dcr * minLoadResistance + inductance;
		double b3 = dampingCap * capacitance * (dcr * minLoadResistance * (esr + dampingRes) + dampingRes * esr * (dcr + minLoadResistance)) + capacitance * inductance * (minLoadResistance + esr) + dampingCap * inductance * (minLoadResistance + dampingRes);
        double b2 = dampingCap * capacitance * inductance * (esr * minLoadResistance + minLoadResistance * dampingRes + dampingRes * esr);
		// frequencies are in hertz; output is filled in place and must be at least as long as
		// frequencies.
		for (int j = 0; j < frequencies.length; j++) {
			double q = frequencies[j];
			double p = 2 * Math.PI * q;
			double p2 = p * p;
			Complex n = new Complex(minLoadResistance - a1 * p2, p * a2);
			output[j] = n.divide(minLoadResistance + dcr - b3 * p2, p * b4 - p2 * b2 * p);
		}
		return output;
	}

	// Magnitude of the output impedance at the given angular frequency
	private double outputImpedanceAt(double frequency) {
		// The argument is angular frequency, not hertz; the three branches L+DCR, C+ESR and Cd+Rd
		// are combined in parallel through reciprocals.
		Complex l = new Complex(dcr, frequency * inductance);
		Complex c = new Complex(esr, -1 / (frequency * capacitance));
		Complex c2 = new Complex(dampingRes, -1 / (frequency * dampingCap));
		Complex lr = l.reciprocal();
		Complex cr = c.reciprocal();
		Complex cr2 = c2.reciprocal();
		Complex crr = lr.add(cr).add(cr2);
		Complex r = crr.reciprocal();
		return r.magnitude();
	}

	// Output impedance of the filter
	private Complex[] outputImpedanceResponse(double[] frequencies, Complex[] output) {
        // Zout = (DCR + d2·s + d3·s² + d4·s³)/(1 + c2·s + c3·s² + c4·s³) at s = jω, so at DC it
        // equals DCR.
        double g = capacitance * esr + dampingCap * dampingRes;
        double d2 = inductance + g * dcr;
		double d3 = capacitance * esr * (dampingCap * dampingRes * dcr + inductance) + dampingCap * inductance * dampingRes;
		double d4 = dampingCap * capacitance * inductance * dampingRes * esr;
		double c2 = (esr + dcr) * capacitance + (dcr + dampingRes) * dampingCap;
		double c3 = dampingCap * capacitance * (dcr * esr + (dcr + esr) * dampingRes) + (capacitance + dampingCap) * inductance;
		double c4 = inductance * dampingCap * capacitance * (esr + dampingRes);
		for (int j = 0; j < frequencies.length; j++) {
			double q = frequencies[j];
			double p = 2 * Math.PI * q;
			double p2 = p * p;
			Complex n = new Complex(dcr - d3 * p2, d2 * p - d4 * p2 * p);
			output[j] = n.divide(1 - c3 * p2, c2 * p - p2 * c4 * p);
		}
		return output;
	}

	// Transfer function without load
	private Complex[] unloadedResponse(double[] frequencies, Complex[] output) {
		// H = (1 + c1·s + d2·s²)/(1 + c2·s + c3·s² + c4·s³), which is 1 at DC.
		double d2 = dampingRes * esr * capacitance * dampingCap;
        double c1 = dampingCap * dampingRes + capacitance * esr;
        double c2 = dampingCap * dampingRes + capacitance * esr + (dampingCap + capacitance) * dcr;
		double c3 = (esr + dcr) * capacitance * dampingCap * dampingRes + (dampingCap + capacitance) * inductance + capacitance * dampingCap * dcr * esr;
		double c4 = (dampingRes + esr) * inductance * capacitance * dampingCap;
		for (int j = 0; j < frequencies.length; j++) {
			double q = frequencies[j];
			double p = 2 * Math.PI * q;
			double p2 = p * p;
			Complex n = new Complex(1 - d2 * p2, c1 * p);
			output[j] = n.divide(1 - c3 * p2, c2 * p - p2 * c4 * p);
		}
		return output;
	}

	private void updateDampingResistor(double[] resistances) {
		double ratio = dampingCap / capacitance;
		// Rd depends on n = Cd/C and scales with √(L/C). For n = 10: 34·12/(100·28) ≈ 0.146, so Rd
		// ≈ 0.38·√(L/C).
		dampingRes_nominal = Math.sqrt(inductance * (3 * ratio + 4) * (2 + ratio) / (capacitance * ratio * ratio * (8 + ratio + ratio)));
		dampingRes = Solver.roundToSeries(dampingRes_nominal, resistances);
		// Recomputed after Rd because the peak of |Zout| depends on the damping resistor.
		resonantFrequency = computeResonantFrequency();
	}

	private void updateDampingCapacitor(double[] resistances, double[] capacitances) {
		// The nominal is recorded as six times C, while the rounded value comes from ten times C,
		// so the ratio used for Rd is near 10.
		dampingCap_nominal = capacitance * 6;
		double c = capacitance * 10;
		dampingCap = Solver.roundToSeries(c, capacitances);
		// Must follow the Cd update, since the Rd formula reads Cd/C.
		updateDampingResistor(resistances);
	}

	// <editor-fold defaultstate="collapsed" desc="Other">
	@Override
	public final void restoreState(HashMap state, Object key, Object value) {
		// Att 100 writes AttDbU 40; an unparsable or non-positive ratio clears AttDbU.
		if (key.equals("Att")) {
			try {
				double v2 = UnitFormatter.parseValue(value.toString());
				if (v2 > 0) {
					state.put("AttDbU", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(v2)));
				} else throw new NumberFormatException();
			} catch (NumberFormatException ee) {
				state.put("AttDbU", "");
			}
		} else if (key.equals("AttDbU")) {
			try {
				double v2 = UnitFormatter.parseValue(value.toString());
				// AttDbU 40 writes Att 100; a negative or unparsable value clears Att.
				if (v2 >= 0) {
					state.put("Att", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(v2)));
				} else throw new NumberFormatException();
			} catch (NumberFormatException ee) {
				state.put("Att", "");
			}
		}
	}

	@Override
	public final void calculate(DataMap map) throws AnalysisException {
		// inputImpedance holds the attenuation asked for at fsw; F is entered in kHz.
		inputImpedance = map.getDouble("Att");
		frequency = map.getDouble("F") * 1e3;
		minLoadResistance = map.getDouble("R");
	}

	@Override
	public final void computeTable(double[] resistances, double[] capacitances, double[] inductances) {
		// The undamped LC gives the attenuation at fsw: ω²LC − 1 = Att (computeAttenuation).
		double w0 = 2 * Math.PI * frequency / Math.sqrt(inputImpedance + 1);
		// With √(L/C) = 1 Ω the peak of |Zout| is found; √(L/C) is then scaled so that the peak
		// stays 10 dB below the load resistance.
		capacitance = 1 / w0;
		inductance = 1 / w0;
		// Sizes Cd, Rd and the peak frequency for this trial design without rounding to the
		// supplied series.
		updateDampingCapacitor(null, null);
		// Example: Rload 12 Ω and a trial peak of 0.5 Ω give r0 = 12/3.162/0.5 ≈ 7.59 Ω.
		double r0 = minLoadResistance / Math.sqrt(10) / outputImpedanceAt(2 * Math.PI * resonantFrequency);
		// Both scale by r0, keeping LC = 1/w0² while √(L/C) becomes r0.
		nominalCap = 1 / (w0 * r0);
		nominalInd = r0 / w0;
		// Zeroed after the peak is found; on the first run they are already 0.
		esr = 0;
		dcr = 0;

		computeResponse(resistances, capacitances, inductances);
	}

	@Override
	public final void computeResponse(double[] resistances, double[] capacitances, double[] inductances) {
		// Relies on the nominals from computeTable; before it runs they are −1. L and C are
		// rounded first since Cd and Rd derive from them.
		inductance = Solver.roundToSeries(nominalInd, inductances);
		capacitance = Solver.roundToSeries(nominalCap, capacitances);
		updateDampingCapacitor(resistances, capacitances);
	}

	@Override
	public final int getCount() {
		// Three curves, matching getNames and the ids handled by fillPoints.
		return 3;
	}

	@Override
	public final double[] getValues(int response) {
		// Only the Zout curve carries a marker, at the peak frequency; other ids get null.
		if (response == 0) {
			return new double[] { resonantFrequency };
		}
		return null;
	}

	@Override
	public final String[] getLabels(int id) {
		if (id == 0) {
			// Hertz is converted to rad/s as outputImpedanceAt expects.
			return new String[] { UnitFormatter.formatOhms(outputImpedanceAt(resonantFrequency * 2 * Math.PI)) };
		}
		return null;
	}

	@Override
	public final boolean isGreater(double w1, double w2) {
		return outputImpedanceAt(w1) > outputImpedanceAt(w2);
	}

	@Override
	public final float[][] getCurve() {
		return new float[][] {
			new float[] { 1, 1, },
			new float[] { 1 },
			new float[] { 1 },
		};
	}

	@Override
	public final ArrayList getSecondaryItems(boolean completed) {
		ArrayList items = new ArrayList(2);
		// Two rows: attenuation at the switching frequency, then the |Zout| peak with its
		// frequency.
		double a = computeAttenuation();
		String as = TheApp.getStringById(R.string.PwrAtt);
		String av = String.format("%1$s (%2$s) @ %3$s", UnitFormatter.formatNumber(a), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(a)), UnitFormatter.formatHertz(frequency));
		items.add(new InfoRow(as, av));
        double f = resonantFrequency;
		String zs = TheApp.getStringById(R.string.PwrMaxAbsZout);
		String zv = String.format("%1$s @ %2$s", UnitFormatter.formatOhms(outputImpedanceAt(f * (2 * Math.PI))), UnitFormatter.formatHertz(f));
		items.add(new InfoRow(zs, zv));
		return items;
	}

	@Override
	public final double getScale() {
		return resonantFrequency;
	}

	@Override
	public final boolean isSelected(int id) {
		// Curves 1 and 2 (transfer functions) start selected; the Zout curve does not.
		return id != 0;
	}

	@Override
	public final String[] getNames() {
		return new String[] {
			TheApp.getStringById(R.string.PwrZout),
			TheApp.getStringById(R.string.PwrUnload),
			TheApp.getStringById(R.string.PwrLoad),
		};
	}

	@Override
	public final ArrayList getDisplayItems(boolean completed) {
		return defaultGraphics();
	}

	@Override
	public final ComponentValue findNode(String name, boolean completed) {
		switch (name) {
			case "DCR":
				return new ComponentValue(this, name, 1, dcr, dcr);
			case "ESR":
				return new ComponentValue(this, name, 1, esr, esr);
			case "R":
				// The damping resistor is only reported once completed is true; otherwise control
				// falls through to null, as for unknown names.
				if (completed) {
					return new ComponentValue(this, name, 1, dampingRes_nominal, dampingRes);
				}
				break;
			case "L":
				return new ComponentValue(this, name, 7, nominalInd, inductance);
			case "C":
				return new ComponentValue(this, name, 5, nominalCap, capacitance);
			case "Cd":
				return new ComponentValue(this, name, 5, dampingCap_nominal, dampingCap);
		}
		return null;
	}

	@Override
	public final ArrayList getPrimaryItems(boolean completed) {
		ArrayList items = new ArrayList();
        // Built first but added after ESR, so list order is C, Cd, L, DCR, ESR, R, then the four
        // text entries.
        ComponentValue mR = new ComponentValue(this, "R", 1, dampingRes_nominal, dampingRes);
		items.add(new ComponentValue(this, "C", 5, nominalCap, capacitance));
		items.add(new ComponentValue(this, "Cd", 5, dampingCap_nominal, dampingCap));
		items.add(new ComponentValue(this, "L", 7, nominalInd, inductance));
		items.add(new ComponentValue(this, "DCR", 1, dcr, dcr));
		items.add(new ComponentValue(this, "ESR", 1, esr, esr));
		items.add(mR);
		items.add(new ComponentValue(this, "Rload", -49, UnitFormatter.formatResistance(minLoadResistance)));
		// Fr shows the switching frequency, where attenuation is specified, not the resonance.
		items.add(new ComponentValue(this, "Fr", -49, TheApp.formatString(R.string.PwrSchFreq1, UnitFormatter.formatHertz(frequency))));
		items.add(new ComponentValue(this, "Att", -49, attenuationText()));
		items.add(new ComponentValue(this, "Zo", -49, TheApp.formatString(R.string.PwrSchAbsZout2, UnitFormatter.formatOhms(outputImpedanceAt(2 * Math.PI * resonantFrequency)), UnitFormatter.formatHertz(resonantFrequency))));
		return items;
	}

	@Override
	public final Complex[] fillPoints(int id, double[] frequencies, Complex[] output) {
		// Ids outside 0–2 return null.
		switch (id) {
			case 0:
				return outputImpedanceResponse(frequencies, output);
			case 1:
				return unloadedResponse(frequencies, output);
			case 2:
				return loadedResponse(frequencies, output);
		}
		return null;
	}
	// </editor-fold>
}
