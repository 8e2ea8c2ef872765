/*
 * Sizes and draws an LC low-pass ladder and reports its element values. calculate reads the user's
 * inputs from the DataMap and sizes the element and state arrays, so it must run before
 * computeTable. computeTable fills capacitances and inductances from the FreqScale.ladder
 * prototype, then computeResponse fills the state arrays through Solver.roundToSeries.
 * getPrimaryItems and findNode report each value with its state. getDisplayItems picks one of four
 * drawings by topology, each laid out from the current order.
 */
package filter;

import schematic.Component;
import schematic.SchematicElement;
import schematic.Junction;
import schematic.Polyline;
import schematic.TextLabel;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.Message;
import calc2.Solver;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

final class LowpassLcFilter extends CircuitComponent implements Serializable {
	private ApproximationType approximation;
	private FilterTopology topology;
	/**
	 * These stay null until calculate runs; their lengths split the order between the two kinds of
	 * element.
	 */
	private double[] capacitances;
	private double[] inductances;
	/**
	 * These have the same lengths as the value arrays, and computeResponse fills them with the
	 * figure reported next to each element.
	 */
	private double[] capacitanceStates;
	private double[] inductanceStates;
	private int order;
	private double unusedValue = 0;
	/**
	 * Stored in Hz, converted from the MHz input.
	 */
	private double upperLimit = 0;
	private double sourceResistance = 0;
	private double loadResistance = 0;

	LowpassLcFilter(int index) {
		super(LowpassTopology.LowpassLC, index);
		approximation = ApproximationType.Butterworth;
		topology = FilterTopology.SeriesSingleEnded;
		order = 0;
		// Each key put here is read back from the DataMap by calculate: F, RdB, O, R, S, T and I.
		final AbstractMap<String, Message> map = getContext();
		Message message;
		map.put("F", new Message(3, R.string.FltInCornerFreqM, "1", 1e-6, 10e3));
		map.put("RdB", new Message(3, R.string.FltInRipple, "1", 1e-3, 3.));
		// The order is picked from a list of 1 to 10, starting at 5.
		map.put("O", new Message(5, R.string.FltInOrder, 5, new Integer[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10}));
		map.put("R", new Message(5, R.string.ImpMatchInType, approximation, ApproximationType.values()));
		map.put("S", new Message(3, R.string.FltInRsrcRterm, "50", 0.0, 1e6));
		map.put("T", new Message(3, R.string.FltInRterm, "50", 1., 1e6));
		message = new Message(5, R.string.ImpMatchInImplementation, topology, FilterTopology.values());
		map.put("I", message);
	}

	/**
	 * Draws a fixed terminated ladder with three inductors, two capacitors, Rs and Rt; unlike the
	 * other drawings it ignores order.
	 */
	static ArrayList baseSchematic() {
		final ArrayList<Object> list = new ArrayList<Object>();
		list.add(new Component(50, 125, SchematicElement.RESISTOR_VERTICAL, "Rs", 20, -20, 20, -20));
		list.add(new Component(500, 125, SchematicElement.RESISTOR_VERTICAL, "Rt", 20, -20, 20, -20));
		list.add(new Component(75, 150, SchematicElement.INDUCTOR, "L1", 0, 20, 0, 20));
		list.add(new Component(225, 150, SchematicElement.INDUCTOR, "L2", 0, 20, 0, 20));
		list.add(new Component(375, 150, SchematicElement.INDUCTOR, "L3", 0, 20, 0, 20));
		list.add(new Component(200, 100, SchematicElement.CAPACITOR_VERTICAL, "C1", 10, 0, 10, 0));
		list.add(new Component(350, 100, SchematicElement.CAPACITOR_VERTICAL, "C2", 10, 0, 10, 0));
		list.add(new Component(50, 50, SchematicElement.GROUND));
		list.add(new Component(200, 50, SchematicElement.GROUND));
		list.add(new Component(350, 50, SchematicElement.GROUND));
		list.add(new Component(500, 50, SchematicElement.GROUND));
		list.add(new Polyline(new float[]{200, 200}, new float[]{125, 150}));
		list.add(new Polyline(new float[]{350, 350}, new float[]{125, 150}));
		list.add(new Junction(200, 150));
		list.add(new Junction(350, 150));
		return list;
	}

	@SuppressWarnings("UnusedAssignment")
	private ArrayList seriesBalancedSchematic() {
		int i = 0;
		float x = 75;
		final ArrayList<Object> list = new ArrayList<Object>();
		list.add(new TextLabel("I", 0, -200));
		list.add(new Polyline(new float[]{0, 50}, new float[]{150, 150}));
		list.add(new Polyline(new float[]{0, 50}, new float[]{-150, -150}));
		// Each loop pass draws one L-and-C section 150 units wide; order 5 gives two passes,
		// leaving x at 375 for the odd end inductor.
		final int pairs = order >>> 1;
		for (i = 0; i < pairs; ++i) {
			// In a balanced drawing the same Ln label appears on both rails, at y=150 and y=-150,
			// and the capacitor bridges the rails at x+125 with no ground.
			list.add(new Component(x, 150, SchematicElement.INDUCTOR, "L" + (i + 1), 0, 20, 0, -25));
			list.add(new Component(x, -150, SchematicElement.INDUCTOR, "L" + (i + 1), 0, 20, 0, -25));
			list.add(new Component(x + 125, 25, SchematicElement.CAPACITOR_VERTICAL, "C" + (i + 1), -40, 0, -10, -45, 1));
			list.add(new Polyline(new float[]{x + 125, x + 125}, new float[]{50, 150}));
			list.add(new Polyline(new float[]{x + 125, x + 125}, new float[]{-150, -25}));
			// The first section meets the input wire directly, so only later sections need a dot
			// where they join the previous one.
			if (i > 0) {		// junction with the previous section
				list.add(new Junction(x - 25, 150));
				list.add(new Junction(x - 25, -150));
			}
			x += 150;
		}
		if ((order & 1) != 0) {		// order is odd
			// After the loop i equals pairs, so the last inductor of order 5 is labelled L3.
			list.add(new Component(x, 150, SchematicElement.INDUCTOR, "L" + (i + 1), 0, 20, 0, -25));
			list.add(new Component(x, -150, SchematicElement.INDUCTOR, "L" + (i + 1), 0, 20, 0, -25));
			list.add(new Polyline(new float[]{x + 125, x + 175}, new float[]{150, 150}));
			list.add(new Polyline(new float[]{x + 125, x + 175}, new float[]{-150, -150}));
			if (i > 0) {
				list.add(new Junction(x - 25, 150));
				list.add(new Junction(x - 25, -150));
			}
		}
		else {					// order is even
			// An even order ends on a capacitor, so a short wire leads from that node to the
			// output.
			list.add(new Polyline(new float[]{x - 25, x + 25}, new float[]{150, 150}));
			list.add(new Polyline(new float[]{x - 25, x + 25}, new float[]{-150, -150}));
			list.add(new Junction(x - 25, 150));
			list.add(new Junction(x - 25, -150));
		}
		return list;
	}

	@SuppressWarnings("UnusedAssignment")
	private ArrayList seriesSingleSchematic() {
		int i = 0;
		float x = 75;
		final ArrayList<Object> list = new ArrayList<Object>();
		list.add(new TextLabel("I", 0, -50));
		list.add(new Polyline(new float[]{0, 50}, new float[]{150, 150}));
		// Order 3 draws L1 at x=75 and C1 at 200 with a ground below it, then L2 at 225 and an
		// output wire from 350 to 400.
		final int pairs = order >>> 1;		// get number of L&C sections
		for (i = 0; i < pairs; ++i) {
			list.add(new Component(x, 150, SchematicElement.INDUCTOR, "L" + (i + 1), 0, 20, 0, -25));
			list.add(new Component(x + 125, 75, SchematicElement.CAPACITOR_VERTICAL, "C" + (i + 1), -40, 0, -10, -45, 1));
			list.add(new Component(x + 125, 25, SchematicElement.GROUND));
			list.add(new Polyline(new float[]{x + 125, x + 125}, new float[]{100, 150}));
			if (i > 0) {		// junction with the previous section
				list.add(new Junction(x - 25, 150));
			}
			x += 150;
		}
		if ((order & 1) != 0) {		// order is odd
			list.add(new Component(x, 150, SchematicElement.INDUCTOR, "L" + (i + 1), 0, 20, 0, -25));
			list.add(new Polyline(new float[]{x + 125, x + 175}, new float[]{150, 150}));
			if (i > 0) {
				list.add(new Junction(x - 25, 150));
			}
		}
		else {					// order is even
			list.add(new Polyline(new float[]{x - 25, x + 25}, new float[]{150, 150}));
			list.add(new Junction(x - 25, 150));
		}
		return list;
	}

	@SuppressWarnings("UnusedAssignment")
	private ArrayList shuntBalancedSchematic() {
		int i = 0;
		float x = 50;
		final ArrayList<Object> list = new ArrayList<Object>();
		list.add(new TextLabel("I", 0, -200));
		list.add(new Polyline(new float[]{0, 50}, new float[]{150, 150}));
		list.add(new Polyline(new float[]{0, 50}, new float[]{-150, -150}));
		final int pairs = order >>> 1;
		// Shunt drawings count from 1 and put the capacitor first at x, with the inductor 25 units
		// to the right; after the loop i is pairs + 1, which labels the odd end capacitor.
		for (i = 1; i <= pairs; ++i) {
			list.add(new Component(x, 25, SchematicElement.CAPACITOR, "C" + i, 10, 0, 10, -45));
			list.add(new Component(x + 25, 150, SchematicElement.INDUCTOR, "L" + i, 0, 20, 0, -25));
			list.add(new Component(x + 25, -150, SchematicElement.INDUCTOR, "L" + i, 0, 20, 0, -25));
			list.add(new Polyline(new float[]{x, x}, new float[]{50, 150}));
			list.add(new Polyline(new float[]{x, x}, new float[]{-150, -25}));
			list.add(new Junction(x, 150));
			list.add(new Junction(x, -150));
			x += 150;
		}
		if ((order & 1) != 0) {		// order is odd
			list.add(new Component(x, 25, SchematicElement.CAPACITOR, "C" + i, 10, 0, 10, -45));
			list.add(new Polyline(new float[]{x, x}, new float[]{50, 150}));
			list.add(new Polyline(new float[]{x, x}, new float[]{-150, -25}));
			list.add(new Junction(x, 150));
			list.add(new Junction(x, -150));
			// An odd shunt ladder ends on a capacitor, so the output wire leaves from that
			// capacitor's node.
			list.add(new Polyline(new float[]{x, x + 100}, new float[]{150, 150}));
			list.add(new Polyline(new float[]{x, x + 100}, new float[]{-150, -150}));
		}
		else {					// order is even
			list.add(new Polyline(new float[]{x, x + 50}, new float[]{150, 150}));
			list.add(new Polyline(new float[]{x, x + 50}, new float[]{-150, -150}));
		}
		return list;
	}

	@SuppressWarnings("UnusedAssignment")
	private ArrayList shuntSingleSchematic() {
		int i = 1;
		float x = 50;
		final ArrayList<Object> list = new ArrayList<Object>();
		list.add(new TextLabel("I", 0, -50));
		list.add(new Polyline(new float[]{0, 50}, new float[]{150, 150}));
		final int pairs = order >>> 1;
		for (i = 1; i <= pairs; ++i) {
			list.add(new Component(x, 75, SchematicElement.CAPACITOR, "C" + i, 10, 0, 10, -45));
			list.add(new Component(x + 25, 150, SchematicElement.INDUCTOR, "L" + i, 0, 20, 0, -25));
			list.add(new Component(x, 25, SchematicElement.GROUND));
			list.add(new Polyline(new float[]{x, x}, new float[]{100, 150}));
			list.add(new Junction(x, 150));
			x += 150;
		}
		if ((order & 1) != 0) {		// order is odd
			list.add(new Component(x, 75, SchematicElement.CAPACITOR, "C" + i, 10, 0, 10, -45));
			list.add(new Polyline(new float[]{x, x}, new float[]{100, 150}));
			list.add(new Component(x, 25, SchematicElement.GROUND));
			list.add(new Polyline(new float[]{x, x + 100}, new float[]{150, 150}));
			list.add(new Junction(x, 150));
		}
		else {					// order is even
			list.add(new Polyline(new float[]{x, x + 50}, new float[]{150, 150}));
		}
		return list;
	}

	/**
	 * A zero, negative or undefined element means the ladder has no usable solution.
	 */
	private boolean allValuesPositive() {
		for (double d : capacitances) {
			// Written as !(d > 0) so that NaN, which computeTable leaves for an infeasible shunt
			// ladder, also fails the test.
			if (!(d > 0)) {
				return false;
			}
		}
		for (double d : inductances) {
			if (!(d > 0)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public final ComponentValue findNode(String s, boolean flag) {
		if (s.startsWith("C")) {
			try {
				// "C2" maps to index 1; a suffix beyond the array gives null, as does one that is
				// not a number.
				final int i = Integer.parseInt(s.substring(1)) - 1;
				if (i < capacitances.length) {
					return new ComponentValue(this, s, 4, capacitances[i], capacitanceStates[i]);
				}
				return null;
			}
			catch (NumberFormatException _ex) {
				return null;
			}
		}
		if (s.startsWith("L")) {
			try {
				final int i = Integer.parseInt(s.substring(1)) - 1;
				// An L name beyond the array falls through to the final null.
				if (i < inductances.length) {
					return new ComponentValue(this, s, 7, inductances[i], inductanceStates[i]);
				}
			}
			catch (NumberFormatException _ex) {
				return null;
			}
		}
		return null;
	}

	@Override
	public final ArrayList getPrimaryItems(boolean flag) {
		final ArrayList<ComponentValue> list = new ArrayList<ComponentValue>();
		if (allValuesPositive()) {
			for (int i = 0; i < capacitances.length; ++i) {
				list.add(new ComponentValue(this, "C" + Integer.toString(i + 1), 4, capacitances[i], capacitanceStates[i]));
			}
			for (int i = 0; i < inductances.length; ++i) {
				list.add(new ComponentValue(this, "L" + Integer.toString(i + 1), 7, inductances[i], inductanceStates[i]));
			}
		}
		else {
			list.add(new ComponentValue(this, "I", -49, TheApp.getStringById(R.string.SchNoSolution)));
		}
		return list;
	}

	@Override
	public final float[][] getCurve() {
		return new float[][]{
			{1f},
			{1f},
			{1f},
			{1f},
			{1f, 1f},
			{1f}
		};
	}

	@Override
	public final ArrayList getSecondaryItems(boolean flag) {
		return new ArrayList<Object>();
	}

	@Override
	public final ArrayList getDisplayItems(boolean flag) {
		// Both balanced topologies get balanced drawings and the others single-ended ones; order
		// must already have been set by calculate.
		switch (topology) {
			case SeriesSingleEnded:
				return seriesSingleSchematic();
			case SeriesBalanced:
				return seriesBalancedSchematic();
			case ShuntSingleEnded:
				return shuntSingleSchematic();
			case ShuntBalanced:
				return shuntBalancedSchematic();
			default:
				return baseSchematic();
		}
	}

	@SuppressWarnings("SuspiciousNameCombination")
	@Override
	public void computeTable(double[] input, double[] response, double[] derivatives) {
		// The prototype of the type and order (FreqScale.ladder), normalised to the source, or to
		// the load without a source resistance; a shunt-first ladder is the dual of the series-first
		// one with the ends swapped. A shunt capacitor straight across a 0 Ω source does nothing, so
		// shunt-first needs a source resistance: without one the elements are left undefined, which
		// shows as no solution.
		final boolean series = topology == FilterTopology.SeriesSingleEnded || topology == FilterTopology.SeriesBalanced;
		// The ladder is infeasible only when it is shunt-first and the source is 0 Ω.
		final boolean feasible = sourceResistance > 0 || series;
		// For shunt-first with a source resistance, source and load trade places in the call,
		// giving the dual prototype in reverse.
		final double[] g = series || sourceResistance == 0.0
				? FreqScale.ladder(approximation, order, unusedValue, sourceResistance, loadResistance)
				: FreqScale.ladder(approximation, order, unusedValue, loadResistance, sourceResistance);
		// r0 scales the normalised g values to ohms.
		final double r0 = sourceResistance > 0.0 ? sourceResistance : loadResistance;
		final double w = 2.0 * Math.PI * upperLimit;
		for (int k = 0; k < order; ++k) {
			// even steps of a series-first ladder are inductors, odd ones capacitors
			if ((k % 2 == 0) == series) {
				// A balanced ladder splits each inductance across both rails, so each half gets
				// half the value. With g = 1, r0 = 50 Ω and 1 MHz, w ≈ 6.283e6 rad/s, so L ≈ 7.96
				// µH single-ended or 3.98 µH per rail, and C = 1/(50 × 6.283e6) ≈ 3.18 nF.
				inductances[k / 2] = feasible ? g[k] * r0 / w / (topology == FilterTopology.SeriesBalanced || topology == FilterTopology.ShuntBalanced ? 2.0 : 1.0) : Double.NaN;
			}
			else {
				capacitances[k / 2] = feasible ? g[k] / (r0 * w) : Double.NaN;
			}
		}
		// The state arrays are refreshed straight away so they match the new values.
		computeResponse(input, response, derivatives);
	}

	@Override
	public final void computeResponse(double[] input, double[] response, double[] derivatives) {
		int i;
		// Each capacitor state is what Solver.roundToSeries returns for its value with the
		// response array; each inductor state comes the same way, using derivatives.
		for (i = 0; i < capacitanceStates.length; ++i) {
			capacitanceStates[i] = Solver.roundToSeries(capacitances[i], response);
		}
		for (i = 0; i < inductanceStates.length; ++i) {
			inductanceStates[i] = Solver.roundToSeries(inductances[i], derivatives);
		}
	}

	@Override
	public final void calculate(DataMap datamap) throws AnalysisException {
		// The corner is given in MHz; unusedValue holds the ripple in dB.
		upperLimit = datamap.getDouble("F") * 1e6;
		unusedValue = datamap.getDouble("RdB");
		// These casts follow the types put in the constructor: an Integer list for O and enum
		// values for R and I.
		order = (Integer) datamap.getObject("O");
		sourceResistance = datamap.getDouble("S");
		loadResistance = datamap.getDouble("T");
		approximation = (ApproximationType) datamap.getObject("R");
		topology = (FilterTopology) datamap.getObject("I");
		// A series-first order 5 has 5 >>> 1 = 2 capacitors and 2 + (5 & 1) = 3 inductors, a
		// shunt-first one the other way round. The state arrays take the same lengths.
		final boolean series = topology == FilterTopology.SeriesSingleEnded || topology == FilterTopology.SeriesBalanced;
		capacitances = new double[(order >>> 1) + (series ? 0 : order & 1)];
		inductances = new double[(order >>> 1) + (series ? order & 1 : 0)];
		capacitanceStates = new double[capacitances.length];
		inductanceStates = new double[inductances.length];
	}

	private enum FilterTopology {
		SeriesSingleEnded(R.string.FltInSeriesSE),
		ShuntSingleEnded(R.string.FltInShuntSE),
		SeriesBalanced(R.string.FltInSeriesBal),
		ShuntBalanced(R.string.FltInShuntBal);

		private final String label;

		/**
		 * The label is looked up once, when the enum initialises, and toString returns it, so
		 * choice lists show the text rather than the constant name.
		 */
		FilterTopology(int id) {
			label = TheApp.getStringById(id);
		}

		@Override
		public final String toString() {
			return label;
		}
	}
}
