/*
 * Sizes the three resistors of a foldback current limiter from an output voltage, a base-emitter
 * voltage, a maximum current and a lower foldback current, then reports the limits those resistors
 * give. calculate() reads and checks the inputs, and computeTable() turns the current ratio into
 * R2/R1 and R3. computeResponse() rounds the three values, and the display methods recompute base
 * current, dissipation and both limits from the rounded resistors. The order calculate(),
 * computeTable(), display is needed because the fields start at zero or -1.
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
import calc2.Solver;
import calc2.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

/** Folding current limiter. */
final class FoldbackCurrentLimiter extends CircuitComponent {

	/**
	 * Zero until calculate(); computeTable() divides by vout and ifold, so it must run only after
	 * calculate() accepts them.
	 */
	private double vout = 0, imax = 0, ifold = 0, vbe = 0;

	//values used in the circuit
	private double r1Nominal = -1, r2Nominal = -1, r3Nominal = -1;

	//actual values
	private double r1 = -1, r2 = -1, r3 = -1;


	FoldbackCurrentLimiter(int layout) {
		super(PowerTopology.FoldbackCurrentLimiting, layout);

		AbstractMap<String, Message> c = getContext();
		c.put("Vout", new Message(3, R.string.PwrInVout, "12", 1, 10000));
		c.put("Vbe", new Message(3, R.string.PwrInVbe, "0.65", 0.01, 10));
		c.put("Im", new Message(3, R.string.PwrInIoutMax, "1", 0.1, 300));
		c.put("If", new Message(3, R.string.PwrInIoutFold, "0.33", 0.1, 300));
	}


	/**
	 * Static so getDisplayItems() can return the same schematic.
	 */
	static ArrayList buildSchematicParts() {
		ArrayList directives = new ArrayList();
		directives.add(new Component(100, 275, SchematicElement.OPAMP, "U1", 40, -10, 40, -100));
		directives.add(new Component(400, 175, SchematicElement.NPN_MIRRORED, "Q1", -15, -50, -15, -50));
		directives.add(new Component(500, 225, SchematicElement.NPN, "Q2", 30, -10, 50, -10));
		directives.add(new Component(425, -75, SchematicElement.RESISTOR_VERTICAL, "R1", 20, -20, 20, -40));
		directives.add(new Component(450, 175, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
		directives.add(new Component(525, 150, SchematicElement.RESISTOR_VERTICAL, "R3", 20, -20, 20, -40,
				new Component.ComponentLabel[] {new Component.ComponentLabel(TheApp.getStringById(R.string.ICPwrDissipation), 20, -60)}));
		directives.add(new Component(275, 225, SchematicElement.RESISTOR, "R4", 0, 20, 0, -35));
		directives.add(new Component(525, 50, SchematicElement.RESISTOR_VERTICAL, "R5", 20, -20, 20, -40));
		directives.add(new Component(525, -75, SchematicElement.RESISTOR_VERTICAL, "R6", 20, -20, 20, -40));
		directives.add(new Component(75, 100, SchematicElement.CAPACITOR, "C1", 0, 25, 0, 25));
		directives.add(new Component(425, -150, SchematicElement.GROUND));
		directives.add(new Component(525, -150, SchematicElement.GROUND));
		directives.add(new Polyline(new float[] {0, 525, 525}, new float[] {300, 300, 275}));
		directives.add(new Polyline(new float[] {0, 50}, new float[] {250, 250}));
		directives.add(new Polyline(new float[] {50, 50, 525, 525}, new float[] {200, -25, -25, -50}));
		directives.add(new Polyline(new float[] {125, 350, 350, 475}, new float[] {100, 100, 225, 225}));
		directives.add(new Polyline(new float[] {375, 375, 700}, new float[] {125, 75, 75}));
		directives.add(new Polyline(new float[] {425, 425}, new float[] {-50, 175}));
		directives.add(new Junction(50, 100));
		directives.add(new Junction(350, 225));
		directives.add(new Junction(375, 225));
		directives.add(new Junction(425, 175));
		directives.add(new Junction(525, -25));
		directives.add(new Junction(525, 75));
		directives.add(new Junction(525, 175));
		directives.add(new TextLabel(0, 260, TheApp.getStringById(R.string.PwrSchVref)));
		// Label texts match the codes that getPrimaryItems() emits for the same values.
		directives.add(new TextLabel("Vo", 700, 85, 1));
		directives.add(new TextLabel("Ib", 415, 50, 1));
		directives.add(new TextLabel("Im", 0, -100));
		directives.add(new TextLabel("If", 0, -125));
		return directives;
	}


	/**
	 * The R3 drop at imax beyond Vbe, divided by R2: (2.213 - 0.65) / 2150 ≈ 0.727 mA; negative if
	 * imax·R3 < Vbe.
	 */
	private double baseCurrent() {
		return (imax * r3 - vbe) / r2;
	}


	/**
	 * 1 A² × 2.213 Ω ≈ 2.21 W, using the rounded R3.
	 */
	private double dissipation() {
		return imax * imax * r3;
	}


	/**
	 * The limit is the foldback current plus Vout × (R2/R1) / R3, so it exceeds the foldback
	 * current whenever Vout > 0. With R2/R1 = 2150/17400 ≈ 0.1236 and Vout = 12 V this is (0.7303
	 * + 1.4827) / 2.213 ≈ 1.0 A.
	 */
	private double maxCurrent() {
		double m = r2 / r1;
		return (vbe * (1 + m) + vout * m) / r3;
	}


	/**
	 * Computed from the rounded resistors, so it can differ slightly from the entered If; 0.7303 /
	 * 2.213 ≈ 0.33 A.
	 */
	private double foldbackCurrent() {
		return vbe * (1 + r2 / r1) / r3;
	}


	@Override
	public ComponentValue findNode(String code, boolean parallel) {
		// Only R1, R2 and R3 are resolved. Any other code gives null.
		switch (code) {
			case "R1": return new ComponentValue(this, code, 1, r1Nominal, r1);
			case "R2": return new ComponentValue(this, code, 1, r2Nominal, r2);
			case "R3": return new ComponentValue(this, code, 1, r3Nominal, r3);

			default: return null;
		}
	}


	@Override
	public ArrayList getPrimaryItems(boolean threads) {
		ArrayList items = new ArrayList();

		items.add(new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA)));
		items.add(new ComponentValue(this, "R1", 1, r1Nominal, r1));
		items.add(new ComponentValue(this, "R2", 1, r2Nominal, r2));
		items.add(new ComponentValue(this, "R3", 1, r3Nominal, r3)
				.addRow(TheApp.getStringById(R.string.ICPwrDissipation), UnitFormatter.formatWatts(dissipation())));

		// Vo echoes the input, while Ib, Im and If below are recomputed from the actual resistors.
		items.add(new ComponentValue(this, "Vo", -49, UnitFormatter.formatVolts(vout)));
		items.add(new ComponentValue(this, "Ib", -49, TheApp.formatString(R.string.PwrSchQ1Ib1, UnitFormatter.formatAmps(baseCurrent()))));
		items.add(new ComponentValue(this, "Im", -49, TheApp.formatString(R.string.PwrSchImax1, UnitFormatter.formatAmps(maxCurrent()))));
		items.add(new ComponentValue(this, "If", -49, TheApp.formatString(R.string.PwrSchIfb1, UnitFormatter.formatAmps(foldbackCurrent()))));
		return items;
	}


	@Override
	public float[][] getCurve() {
		return new float[][] {new float[] {1, 1}, new float[] {1, 1}};
	}


	@Override
	public ArrayList getSecondaryItems(boolean polar) {
		ArrayList items = new ArrayList();
		// Shows the limit that the resistors give, not the entered Im.
		items.add(new InfoRow(TheApp.getStringById(R.string.PwrIout), UnitFormatter.formatAmps(maxCurrent())));
		items.add(new InfoRow(TheApp.getStringById(R.string.PwrIfoldback), UnitFormatter.formatAmps(foldbackCurrent())));
		return items;
	}


	@Override
	public ArrayList getDisplayItems(boolean polar) {
		return buildSchematicParts();
	}


	//-------------------- Computations -------------------


	@Override
	public void computeTable(double[] time, double[] resistance, double[] effort) {
		// From maxCurrent() / foldbackCurrent() = 1 + Vout·m / (Vbe·(1 + m)) with m = R2/R1, and
		// foldbackCurrent() = Vbe·(1 + m) / R3. R2 is chosen.
		double k = (imax / ifold - 1) * vbe / vout;
		double m = k / (1 - k);
		// m > 0 needs Imax < Ifold·(1 + Vout/Vbe); calculate() refuses larger ratios.
		r2Nominal = 2.15e3;
		r1Nominal = r2Nominal / m;
		r3Nominal = vbe * (1 + m) / ifold;
		computeResponse(time, resistance, effort);
	}


	@Override
	public void computeResponse(double[] tolerance, double[] resistance, double[] effort) {
		// Rounds with the tolerance array; needs the nominals set by computeTable() first.
		r1 = Solver.roundToSeries(r1Nominal, tolerance);
		r2 = Solver.roundToSeries(r2Nominal, tolerance);
		r3 = Solver.roundToSeries(r3Nominal, tolerance);
	}


	@Override
	public void calculate(DataMap c) throws AnalysisException {
		vout = c.getDouble("Vout");
		imax = c.getDouble("Im");
		ifold = c.getDouble("If");
		vbe = c.getDouble("Vbe");
		// Rejects Im at or below If (m ≤ 0) and at or above If(1 + Vout/Vbe) (k ≥ 1); with the
		// defaults the upper bound is 0.33 × 19.46 ≈ 6.42 A. Both cases give the same message.
		if (imax <= ifold || imax >= ifold * (1 + vout / vbe)) {
			throw new AnalysisException(TheApp.formatString(R.string.SchExMustLessThan3, TheApp.getStringById(R.string.PwrInIoutMax),
					TheApp.getStringById(R.string.PwrIfoldback), UnitFormatter.formatAmps(ifold * (1 + vout / vbe))));
		}
	}
}
