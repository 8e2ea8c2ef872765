/*
 * Models a lumped rat-race coupler. calculate reads frequency and impedance from the DataMap, and
 * computeTable derives ideal C1, C2 and L1 from them and passes on to computeResponse, which
 * rounds each one to a series value. findNode and getPrimaryItems then report the ideal and
 * rounded pair for each part, while the output gains shown for V2 and V3 are fixed and never read
 * the inputs. The fields are shared state, so the calls must run in that order: computeTable reads
 * what calculate stored, and computeResponse reads what computeTable stored. getDisplayItems draws
 * a fixed schematic that shows part labels only, not their values.
 */
package matching;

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

/**
 * Lumped-element rat-race coupler. Element values follow the frequency and impedance inputs; the
 * ring always splits the input equally, so both outputs are at -3 dB.
 */
final class RatRaceCoupler extends CircuitComponent {
	/**
	 * Ohms as entered. It sets the ring impedance in computeTable and fills the Z row, where it is
	 * given as both the ideal and the standard value, so it is never rounded.
	 */
	private double impedance;
	/**
	 * Ideal values come straight from the computeTable formulas, so they are in farads and
	 * henries. The matching Standard fields hold the rounded values set by computeResponse and
	 * stay at zero until it runs.
	 */
	private double c1Value;
	private double c2Value;
	private double l1Value;
	private double c1Standard;
	private double c2Standard;
	private double l1Standard;
	private double inputVoltageMax;

	RatRaceCoupler(int componentSubtype) {
		super(LumpedNetworkType.LumpedRatRaceCoupler, componentSubtype);
		// The keys "Freq" and "Z" must match the names calculate reads back from the DataMap.
		AbstractMap<String, Object> context = getContext();
		context.put("Freq", new Message(3, R.string.ImpMatchInFreqMHz, "1000", 1.0e-6, 1.0e6));
		context.put("Z", new Message(3, R.string.ImpMatchInZ, "50", 1.0, 1.0e4));
	}

	/**
	 * Static, and it builds a new list on each call, so a caller may change the result. The labels
	 * repeat per drawn part: C1 appears four times, L1 four times and C2 twice. Junction dots mark
	 * where wires meet a part lead.
	 */
	public static ArrayList createSchematic() {
		ArrayList arrayList = new ArrayList<>();
		arrayList.add(new Component(125.0F, 375.0F, SchematicElement.CAPACITOR_VERTICAL, "C2", 10.0F, 0.0F, 10.0F, -45.0F));
		arrayList.add(new Component(125.0F, 100.0F, SchematicElement.CAPACITOR_VERTICAL, "C1", 10.0F, 0.0F, 10.0F, -45.0F));
		arrayList.add(new Component(175.0F, 150.0F, SchematicElement.CAPACITOR, "C1", 0.0F, 25.0F, -10.0F, -45.0F));
		arrayList.add(new Component(300.0F, 150.0F, SchematicElement.CAPACITOR, "C1", 0.0F, 25.0F, -10.0F, -45.0F));
		arrayList.add(new Component(375.0F, 375.0F, SchematicElement.CAPACITOR_VERTICAL, "C2", -40.0F, 0.0F, -10.0F, -45.0F, 1));
		arrayList.add(new Component(375.0F, 100.0F, SchematicElement.CAPACITOR_VERTICAL, "C1", 10.0F, 0.0F, 10.0F, -45.0F));
		arrayList.add(new Component(200.0F, 300.0F, SchematicElement.INDUCTOR, "L1", -5.0F, -25.0F, 25.0F, -25.0F));
		arrayList.add(new Component(125.0F, 275.0F, SchematicElement.INDUCTOR_VERTICAL, "L1", 20.0F, -40.0F, 20.0F, -65.0F));
		arrayList.add(new Component(250.0F, 125.0F, SchematicElement.INDUCTOR_VERTICAL, "L1", 20.0F, -50.0F, 20.0F, -75.0F));
		arrayList.add(new Component(375.0F, 275.0F, SchematicElement.INDUCTOR_VERTICAL, "L1", 20.0F, -40.0F, 20.0F, -65.0F));
		arrayList.add(new Component(475.0F, 375.0F, SchematicElement.RESISTOR_VERTICAL, "Z", -40.0F, -20.0F, -20.0F, -45.0F, 1));
		arrayList.add(new Component(125.0F, 400.0F, SchematicElement.GROUND));
		arrayList.add(new Component(125.0F, 50.0F, SchematicElement.GROUND_UP));
		arrayList.add(new Component(250.0F, 0.0F, SchematicElement.GROUND_UP));
		arrayList.add(new Component(375.0F, 400.0F, SchematicElement.GROUND));
		arrayList.add(new Component(375.0F, 50.0F, SchematicElement.GROUND_UP));
		arrayList.add(new Component(475.0F, 400.0F, SchematicElement.GROUND));
		arrayList.add(new Polyline(new float[]{0.0F, 150.0F}, new float[]{150.0F, 150.0F}));
		arrayList.add(new Polyline(new float[]{125.0F, 125.0F}, new float[]{125.0F, 150.0F}));
		arrayList.add(new Polyline(new float[]{350.0F, 500.0F}, new float[]{150.0F, 150.0F}));
		arrayList.add(new Polyline(new float[]{375.0F, 375.0F}, new float[]{125.0F, 150.0F}));
		arrayList.add(new Polyline(new float[]{175.0F, 75.0F, 75.0F, 500.0F}, new float[]{300.0F, 300.0F, 450.0F, 450.0F}));
		arrayList.add(new Polyline(new float[]{125.0F, 125.0F}, new float[]{300.0F, 325.0F}));
		arrayList.add(new Polyline(new float[]{225.0F, 275.0F}, new float[]{150.0F, 150.0F}));
		arrayList.add(new Polyline(new float[]{375.0F, 375.0F}, new float[]{300.0F, 325.0F}));
		arrayList.add(new Polyline(new float[]{325.0F, 475.0F}, new float[]{300.0F, 300.0F}));
		arrayList.add(new Junction(125.0F, 150.0F));
		arrayList.add(new Junction(125.0F, 300.0F));
		arrayList.add(new Junction(250.0F, 150.0F));
		arrayList.add(new Junction(375.0F, 150.0F));
		arrayList.add(new Junction(375.0F, 300.0F));
		// The input on the left is marked as the 0 dB reference, and V2 and V3 label the two
		// outputs on the right edge at x = 500.
		arrayList.add(new TextLabel(0.0F, 160.0F, UnitFormatter.formatDb(0.0)));
		arrayList.add(new TextLabel("V2", 500.0F, 160.0F, 1));
		arrayList.add(new TextLabel("V3", 500.0F, 460.0F, 1));
		return arrayList;
	}

	/**
	 * Halves ratioToDb20(0.5). The result depends on no field, so it is the same before and after
	 * calculate, and it is equal to secondOutputGainDb, which gives the equal split the class
	 * comment describes.
	 */
	private double firstOutputGainDb() {
		return 0.5 * UnitFormatter.ratioToDb20(0.5);
	}

	private double secondOutputGainDb() {
		return 0.5 * UnitFormatter.ratioToDb20(0.5);
	}

	@Override
	public final ComponentValue findNode(String nodeName, boolean required) {
		// Only C1, C2 and L1 resolve. "Z", "V2" and "V3" return null even though getPrimaryItems
		// lists them.
		switch (nodeName) {
			case "C1":
				return new ComponentValue(this, nodeName, 4, c1Value, c1Standard);
			case "C2":
				return new ComponentValue(this, nodeName, 4, c2Value, c2Standard);
			case "L1":
				return new ComponentValue(this, nodeName, 7, l1Value, l1Standard);
			default:
				return null;
		}
	}

	@Override
	public final ArrayList getPrimaryItems(boolean required) {
		ArrayList arrayList = new ArrayList<>();
		arrayList.add(new ComponentValue(this, "Z", 1, impedance, impedance));
		arrayList.add(new ComponentValue(this, "C1", 4, c1Value, c1Standard));
		arrayList.add(new ComponentValue(this, "C2", 4, c2Value, c2Standard));
		arrayList.add(new ComponentValue(this, "L1", 7, l1Value, l1Standard));
		// V2 and V3 are passed as formatted text, not as a value and standard pair like the parts
		// above.
		String v2Text = UnitFormatter.formatDb(firstOutputGainDb());
		arrayList.add(new ComponentValue(this, "V2", -49, v2Text));
		String v3Text = UnitFormatter.formatDb(secondOutputGainDb());
		arrayList.add(new ComponentValue(this, "V3", -49, v3Text));
		return arrayList;
	}

	@Override
	public final ArrayList getSecondaryItems(boolean required) {
		ArrayList arrayList = new ArrayList<>();
		// Shows the same gains as the V2 and V3 rows, under titles looked up through TheApp.
		arrayList.add(new InfoRow(TheApp.getStringById(R.string.ImpLumpO1toI), UnitFormatter.formatDb(firstOutputGainDb())));
		arrayList.add(new InfoRow(TheApp.getStringById(R.string.ImpLumpO2toI), UnitFormatter.formatDb(secondOutputGainDb())));
		return arrayList;
	}

	@Override
	public final ArrayList getDisplayItems(boolean required) {
		return createSchematic();
	}

	@Override
	public final void computeTable(double[] frequencies, double[] calc1, double[] calc2) {
		// The ring sections have the impedance sqrt(2)·Z, each made of L1 = sqrt(2)·Z/ω and
		// C1 = 1/(sqrt(2)·Z·ω); the corner capacitors C2 take two sections' C1. A 50 ohm coupler
		// at 1 GHz gives 11.25 nH, 2.251 pF and 4.502 pF.
		double omega = 2 * Math.PI * inputVoltageMax;
		// With a zero frequency, as happens before calculate has run, omega is 0. Double
		// arithmetic then makes C1, C2 and L1 infinite rather than throwing. If Z is also 0, L1
		// becomes 0/0, which is NaN.
		double ring = Math.sqrt(2) * impedance;
		c1Value = 1 / (ring * omega);
		c2Value = 2 * c1Value;
		l1Value = ring / omega;
		// Must come after the three assignments, because computeResponse rounds whatever c1Value,
		// c2Value and l1Value hold at that moment.
		computeResponse(frequencies, calc1, calc2);
	}

	@Override
	public final void computeResponse(double[] frequencies, double[] calc1, double[] calc2) {
		// calc1 serves as the series for both capacitors and calc2 as the series for the inductor,
		// so the two tables must not be swapped.
		c1Standard = Solver.roundToSeries(c1Value, calc1);
		c2Standard = Solver.roundToSeries(c2Value, calc1);
		l1Standard = Solver.roundToSeries(l1Value, calc2);
	}

	@Override
	public final void calculate(DataMap dataMap) throws AnalysisException {
		// inputVoltageMax holds the frequency in hertz; it is entered in MHz.
		inputVoltageMax = dataMap.getDouble("Freq") * 1.0e6;
		impedance = dataMap.getDouble("Z");
	}
}
