/*
 * Sizes a two-resistor feedback divider that sets a DC/DC converter's output from its feedback
 * voltage and feedback-pin bias current, then reports the resulting voltage, divider current and
 * regulator heating. calculate() loads the inputs into shared fields. computeTable() picks R2,
 * derives R1 through evaluate(), and lets computeResponse() round both, so it must follow
 * calculate(). The display methods only read those fields. getNodes(), solve(), getDeviation() and
 * analyze() let the user pick R2 and R1 directly and see the resulting output error.
 */
package app.circuit.power;

import schematic.SchematicElement;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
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

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

/** DC/DC converter output voltage setting with feedback divider and bias current. */
final class DcDcFeedbackDivider extends CircuitComponent implements TransferFunction, Network, Serializable {

	/**
	 * No method here assigns io or thermalResistance, so they stay at 0.1 and 100; vin is derived
	 * in calculate().
	 */
	private double vout = 0, vfb = 0, ib = 0, vin = 0, io = 0.1, thermalResistance = 100;

	/**
	 * -1 marks a divider not yet sized; getNodes() treats r2 <= 0 as not ready, and
	 * outputVoltage() and inputCurrent() then skip the Vfb/R2 term.
	 */
	private double r1Nominal = -1, r2Nominal = -1;

	/**
	 * Actual values after computeResponse() or as typed in solve(); every displayed result uses
	 * these, not the nominals.
	 */
	private double r1 = -1, r2 = -1;

	DcDcFeedbackDivider(int layout) {
		super(PowerTopology.FeedbackResistorDivider, layout);

		AbstractMap<String, Message> c = getContext();
		c.put("Out", new Message(3, R.string.DCDCInVo, "3.3", 0.01, 10000));
		c.put("FB", new Message(3, R.string.DCDCInVfb, "0.8", 0.001, 500));
		c.put("Ib", new Message(3, R.string.DCDCInIb, "", -1000, 1000));
	}


	/**
	 * Static so getDisplayItems() can extend the same list with its own box and labels.
	 */
	static ArrayList buildSchematicParts() {
		ArrayList directives = new ArrayList();
		directives.add(new Component(50, 150, SchematicElement.REGULATOR, "U1", 20, -20, "Vout = Vfb × (1 + R1 / R2) + Ib × R1", 0, -125));
		directives.add(new Component(300, 275, SchematicElement.RESISTOR_VERTICAL, "R1", 20, -25, 20, -45));
		directives.add(new Component(300, 175, SchematicElement.RESISTOR_VERTICAL, "R2", 20, -25, 20, -45));
		directives.add(new Component(100, 100, SchematicElement.GROUND));
		directives.add(new Polyline(new float[] {0, 425}, new float[] {100, 100}));
		directives.add(new Polyline(new float[] {200, 425}, new float[] {300, 300}));
		directives.add(new Polyline(new float[] {200, 300}, new float[] {200, 200}));

		directives.add(new Junction(100, 100));
		directives.add(new Junction(300, 100));
		directives.add(new Junction(300, 200));
		directives.add(new Junction(300, 300));

		// Label texts are the same codes that getPrimaryItems() emits, and each value is shown
		// at its matching label.
		directives.add(new TextLabel("Out", 320, 310));
		directives.add(new TextLabel("Vfb", 320, 200, 8));
		directives.add(new TextLabel("Ib", 175, 210));
		directives.add(new TextLabel("Rb", 175, 175));
		directives.add(new TextLabel("I", 275, 275, 1));
		directives.add(new TextLabel("W", 275, 250, 1));
		return directives;
	}


	/**
	 * Current through R1 is the divider current Vfb/R2 plus the bias current, e.g. 0.8 V / 11.5 kΩ
	 * + 0 ≈ 69.6 µA.
	 */
	private double inputCurrent() {
		double current = ib;
		if (r2 > 0) {
			current += vfb / r2;
		}
		return current;
	}


	/**
	 * With vin set to vout + 2 in calculate(), this is 2 V × 0.1 A = 0.2 W whatever vout is.
	 */
	private double dissipation() {
		return (vin - vout) * io;
	}


	/**
	 * 0.2 W × 100 gives the 20 shown as T.
	 */
	private double temperatureRise(double power) {
		return power * thermalResistance;
	}


	/**
	 * Vout = Vfb(1 + R1/R2) + Ib·R1 on the actual values, e.g. R1 = 35.94 kΩ, R2 = 11.5 kΩ, 0.8 V
	 * and Ib = 0 give 0.8 × 4.125 = 3.3 V.
	 */
	private double outputVoltage() {
		double vo = vfb;
		if (r2 > 0) {
			vo += (r1 * vfb / r2);
		}
		vo += r1 * ib;
		return vo;
	}


	@Override
	public void solve(int source, String[] strings, double[] nominals, double[] actuals, double[] effort) throws AnalysisException {
		// Strings arrive in the order getNodes() lists its variables, R2 then R1; nominal and
		// actual are both overwritten, so typed values skip series rounding.
		if (source == R.string.TuneLblVout) {
			try {
				r2Nominal = UnitFormatter.parseValue(strings[0]);
				r2 = r2Nominal;
				r1Nominal = UnitFormatter.parseValue(strings[1]);
				r1 = r1Nominal;
			}
			catch (NumberFormatException nfe) {
				throw new AnalysisException(nfe.getMessage());
			}
		}
	}


	@Override
	public ComponentValue findNode(String code, boolean parallel) {
		// RL is vout / io, e.g. 3.3 V / 0.1 A = 33 Ω; unknown codes give null.
		switch (code) {
			case "R1": return new ComponentValue(this, code, 1, r1Nominal, r1);
			case "R2": return new ComponentValue(this, code, 1, r2Nominal, r2);
			case "Vi": return new ComponentValue(this, code, -11, vin, vin);
			case "Io": return new ComponentValue(this, code, -12, io, io);
			case "RL": return new ComponentValue(this, code, 1, vout / io, vout / io);
			case "TR": return new ComponentValue(this, code, -17, thermalResistance, thermalResistance);
			default: return null;
		}
	}


	@Override
	public ArrayList getPrimaryItems(boolean threads) {
		ArrayList items = new ArrayList();

		items.add(new ComponentValue(this, "R1", 1, r1Nominal, r1));
		items.add(new ComponentValue(this, "R2", 1, r2Nominal, r2));

		double value = outputVoltage();
		items.add(new ComponentValue(this, "Out", -49, UnitFormatter.formatVolts(value)));
		items.add(new ComponentValue(this, "Vfb", -49, UnitFormatter.formatVolts(vfb)));
		items.add(new ComponentValue(this, "Ib", -49, UnitFormatter.formatAmps(ib)));

		// Shown as infinity when Ib is zero, which avoids dividing by zero.
		items.add(new ComponentValue(this, "Rb", -49, (ib == 0) ? "\u221e" : UnitFormatter.formatResistance(vfb / ib)));

		double current = inputCurrent();
		items.add(new ComponentValue(this, "I", -49, UnitFormatter.formatAmps(current)));
		// W uses the computed output voltage, not the entered vout.
		items.add(new ComponentValue(this, "W", -49, UnitFormatter.formatWatts(current * value)));

		items.add(new ComponentValue(this, "Vi", -49, TheApp.formatString(R.string.DCDCSchInVi1, UnitFormatter.formatVolts(vin))));
		items.add(new ComponentValue(this, "Io", -49, TheApp.formatString(R.string.DCDCSchInIo1, UnitFormatter.formatAmps(io))));
		items.add(new ComponentValue(this, "RL", -49, TheApp.formatString(R.string.DCDCSchInLoad1, UnitFormatter.formatResistance(vout / io))));
		items.add(new ComponentValue(this, "TR", -49, TheApp.formatString(R.string.DCDCSchInTR1, UnitFormatter.formatNumber(thermalResistance))));

		value = dissipation();
		items.add(new ComponentValue(this, "P", -49, TheApp.formatString(R.string.DCDCSchPwr1, UnitFormatter.formatWatts(value))));
		items.add(new ComponentValue(this, "T", -49, TheApp.formatString(R.string.DCDCSchHeat1, UnitFormatter.formatCelsius(temperatureRise(value)))));
		return items;
	}


	@Override
	public ArrayList getSecondaryItems(boolean polar) {
		ArrayList items = new ArrayList();

		double value = outputVoltage();

		// Without polar, Vout carries its signed error against the target, e.g. 3.35 V for 3.3 V
		// shows +1.52 %.
		if (polar) {
			items.add(new InfoRow(TheApp.getStringById(R.string.DCDCVfb), UnitFormatter.formatVolts(vfb)));
			items.add(new InfoRow(TheApp.getStringById(R.string.PwrVout), UnitFormatter.formatVolts(value)));
		}
		else {
			items.add(new InfoRow(TheApp.getStringById(R.string.PwrVout),
					TheApp.formatString(R.string.SchVal2, UnitFormatter.formatVolts(value), UnitFormatter.formatSignedPercent(100.0 * (value / vout - 1)))));
		}
		return items;
	}


	@Override
	public ArrayList getDisplayItems(boolean polar) {
		ArrayList items = buildSchematicParts();
		// Dashed box holding the fixed operating figures; its labels are the codes
		// getPrimaryItems() emits for Vi through T.
		items.add(new Polyline(SchematicElement.DASHED, 0.1f, new float[]{10, 10, 420, 420, 10},
				new float[]{340, 500, 500, 340, 340}));
		items.add(new TextLabel("Vi", 20, 475));
		items.add(new TextLabel("Io", 40, 450));
		items.add(new TextLabel("RL", 40, 425));
		items.add(new TextLabel("TR", 20, 400));
		items.add(new TextLabel("P", 40, 375));
		items.add(new TextLabel("T", 40, 350));
		return items;
	}


	@Override
	public void computeTable(double[] time, double[] resistance, double[] effort) {
		// R2 is chosen, and R1 follows from evaluate(). The actual r1 and r2 come from
		// computeResponse().
		r2Nominal = Solver.roundToSeries(11.5e3, time);
		// R1 is derived from the value roundToSeries returned for R2, not from 11.5 kΩ itself.
		r1Nominal = evaluate(r2Nominal);
		computeResponse(time, resistance, effort);
	}


	@Override
	public void computeResponse(double[] tolerance, double[] resistance, double[] effort) {
		r1 = Solver.roundToSeries(r1Nominal, tolerance);
		r2 = Solver.roundToSeries(r2Nominal, tolerance);
	}


	@Override
	public void calculate(DataMap c) throws AnalysisException {
		// Ib is entered in µA and may be left empty. vin is always vout + 2 V.
		vout = c.getDouble("Out");
		vfb = c.getDouble("FB");
		ib = c.getDoubleOr("Ib", 0) * 1e-6;
		// vin only feeds dissipation() and the Vi display.
		vin = vout + 2;
	}


	//---------------- Analysis -------------------


	@Override
	public double evaluate(double x) {
		// Inverts the output formula for R1 with R2 = x: x(Vout - Vfb)/(Vfb + Ib·x). With 11.5 kΩ,
		// 3.3 V, 0.8 V and Ib = 0: 11500 × 2.5 / 0.8 = 35 937.5 Ω. NaN marks a zero denominator.
		double r = vout - vfb;
		double np = vfb + ib * x;
		return (np == 0) ? Double.NaN : x * r / np;
	}


	@Override
	public double getDeviation(double time, double threshold) {
		// Equals (Vfb(1 + time/threshold) + Ib·time)/vout - 1, the fractional output error with R1
		// = time and R2 = threshold; 35 937.5 and 11 500 from the example above give 0.
		double r = vfb * time + (ib * time - vout + vfb) * threshold;
		double np = vout * threshold;
		return r / np;
	}


	@Override
	public TuneOption[] getNodes() {
		// No option when no positive R1 can reach vout, or before R2 has been sized.
		if (vout <= vfb || r2 <= 0) {
			return null;
		}

		String title = TheApp.getStringById(R.string.TuneLblVout);
		String description = TheApp.formatString(R.string.TuneTgtVout1, UnitFormatter.formatVolts(vout));
		String value = UnitFormatter.formatResistance(r2);
		String[] variables = {"R2", "R1", TheApp.getStringById(R.string.TuneHdrDev)};
		return new TuneOption[] {new TuneOption(R.string.TuneLblVout, title, description, "R2", value, ResistanceUnit.values(), variables)};
	}


	@Override
	public void analyze(int source, double threshold, double[] time, double[] c, double[] effort, Network.Listener r) {
		if (source == R.string.TuneLblVout) {
			double value = threshold;
			// Passes the threshold and ten times it, formatted as resistances.
			addTransferRows(r, this, value, 10 * value, UnitFormatter::formatResistance, time);
		}
	}
}
