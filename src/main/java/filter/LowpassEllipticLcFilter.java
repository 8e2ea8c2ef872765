/*
 * Designs an elliptic low-pass LC ladder filter and lays out its schematic. calculate reads the
 * inputs and sizes the element arrays. computeTable builds the normalised input impedance from the
 * elliptic poles and zeros, extracts ladder elements by zero shifting, scales them to the given
 * resistance and corner, then calls computeResponse to fill the loss arrays through
 * Solver.roundToSeries. The item getters and the four layout builders all read these shared
 * arrays, so calculate and then computeTable must run before any of them.
 */
package filter;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Solver;
import calc2.UnitFormatter;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Holds the inputs from calculate and the synthesised element values; series-first topologies keep
 * one inductor per order and one capacitor per stage, and shunt-first topologies keep the reverse.
 */
final class LowpassEllipticLcFilter extends CircuitComponent implements Serializable
{
	private double ripple = 0;
	/**
	 * Holds the corner frequency in hertz, not a resistance: calculate stores F·1e6 here and
	 * computeTable uses 2π times it as omega.
	 */
	private double maxResistance = 0;
	private double attenuation = 0;
	/**
	 * Terminating resistance used at both ends; every normalised element is scaled by it.
	 */
	private double sourceResistance = 0;
	private Topology topology = Topology.SeriesSingleEnded;
	private int order = 0;
	/**
	 * Largest pole Q, |p| / (−2·Re p), over all elliptic poles; only odd orders report it.
	 */
	private double criticalQ;
	private double[] capacitors;
	private double[] inductors;
	/**
	 * Each entry is Solver.roundToSeries of the matching element value; the layouts draw an
	 * optional shunt inductor or resonating capacitor only where its entry is positive.
	 */
	private double[] capacitorLosses;
	private double[] inductorLosses;

	/**
	 * The four ladder shapes offered by the "I" choice; toString returns the string looked up by
	 * id, so that text is what the choice shows.
	 */
	private enum Topology
	{
		SeriesSingleEnded(R.string.FltInSeriesSE),
		ShuntSingleEnded(R.string.FltInShuntSE),
		SeriesBalanced(R.string.FltInSeriesBal),
		ShuntBalanced(R.string.FltInShuntBal),
		;

		private final String label;

		private Topology(int labelId)
		{
			label = TheApp.getStringById(labelId);
		}

		@Override
		public final String toString()
		{
			return label;
		}
	}

	LowpassEllipticLcFilter(int instance)
	{
		super(LowpassTopology.LowpassEllipticLC, instance);

		// The keys registered here are the ones calculate reads back from the DataMap, so renaming
		// one means changing both places.
		AbstractMap context = getContext();

		context.put("F", new Message(3, R.string.FltInCornerFreqM, "1", 1e-6, 10e3));
		context.put("RdB", new Message(3, R.string.FltInRipple, "1", 1e-3, 3));
		context.put("A", new Message(3, R.string.FltInAttEll, "40", 3, 200));
		// Order is chosen from a fixed list of 3 to 11, with 5 as the default, so stageCount is
		// always at least 1.
		context.put("O", new Message(5, R.string.FltInOrder, 5, new Integer[] { 3, 4, 5, 6, 7, 8, 9, 10, 11 }));
		context.put("Z", new Message(3, R.string.FltInRsrcRterm, "50", 1, 1e6));
		context.put("I", new Message(5, R.string.ImpMatchInImplementation, Topology.SeriesSingleEnded, Topology.values()));
	}

	/**
	 * Builds a fixed five-inductor, two-capacitor schematic that does not depend on any computed
	 * state; getDisplayItems falls back to it in its default case.
	 */
	static ArrayList defaultElements()
	{
		ArrayList elements = new ArrayList();

		elements.add(new Component(50f, 0f, SchematicElement.RESISTOR_VERTICAL, "Rs", 20, -20, 20, -20));
		elements.add(new Component(500f, 0f, SchematicElement.RESISTOR_VERTICAL, "Rt", 20, -20, 20, -20));
		elements.add(new Component(75f, 150f, SchematicElement.INDUCTOR, "L1", 0, 20, 0, 20));
		elements.add(new Component(225f, 150f, SchematicElement.INDUCTOR, "L2", 0, 20, 0, 20));
		elements.add(new Component(375f, 150f, SchematicElement.INDUCTOR, "L3", 0, 20, 0, 20));
		elements.add(new Component(200f, 125f, SchematicElement.INDUCTOR_VERTICAL, "L4", 25, -50, 25, -50));
		elements.add(new Component(350f, 125f, SchematicElement.INDUCTOR_VERTICAL, "L5", 25, -50, 25, -50));
		elements.add(new Component(200f, -25f, SchematicElement.CAPACITOR_VERTICAL, "C1", 10, 0, 10, 0));
		elements.add(new Component(350f, -25f, SchematicElement.CAPACITOR_VERTICAL, "C2", 10, 0, 10, 0));
		elements.add(new Component(50f, -75f, SchematicElement.GROUND));
		elements.add(new Component(200f, -75f, SchematicElement.GROUND));
		elements.add(new Component(350f, -75f, SchematicElement.GROUND));
		elements.add(new Component(500f, -75f, SchematicElement.GROUND));
		elements.add(new Polyline(new float[] { 50, 50 }, new float[] { 25, 150 }));
		elements.add(new Polyline(new float[] { 500, 500 }, new float[] { 25, 150 }));
		elements.add(new Junction(200f, 150f));
		elements.add(new Junction(350f, 150f));

		return elements;
	}

	/**
	 * Mirrors the series ladder onto an upper rail at y=150 and a lower rail at y=−150, with the
	 * same label on both coils of a pair and each shunt branch drawn between the two rails.
	 */
	private ArrayList seriesBalancedLayout()
	{
		ArrayList elements = new ArrayList();

		elements.add(new TextLabel("I", 0, -200));
		elements.add(new Polyline(new float[] { 0, 50 }, new float[] { 150, 150 }));
		elements.add(new Polyline(new float[] { 0, 50 }, new float[] { -150, -150 }));

		int n = stageCount();
		int i;
		int k;
		float x0 = 75;

		// Stage i starts at x0 = 75 + 150·(i−1) and places its shunt branch 125 further right.
		// After the loop, i is n+1 and x0 is the next free slot.
		for (i = 1; i <= n; ++i, x0 += 150)
		{
			// Series coils are labelled after the n shunt-branch inductors, so for order 5 (n=2)
			// the loop draws L3 and L4.
			k = n + i;

			// series coils
			elements.add(new Component(x0, 150, SchematicElement.INDUCTOR, "L" + k, 0, 20, 0, -25));
			elements.add(new Component(x0, -150, SchematicElement.INDUCTOR, "L" + k, 0, 20, 0, -25));

			// shunt capacitors
			elements.add(new Component(x0 + 125, -50, SchematicElement.CAPACITOR_VERTICAL, "C" + i, -45, 0, -10, -45, 1));

			// shunt inductors, if any
			Polyline shuntLine;

			// A shunt inductor is drawn only when its rounded value is positive; otherwise a plain
			// wire joins the capacitor to the top rail.
			if (inductorLosses[i - 1] > 0)
			{
				elements.add(new Component(x0 + 125, 100, SchematicElement.INDUCTOR_VERTICAL, "L" + i, 25, -50, 25, -75));

				shuntLine = new Polyline(new float[] {x0 + 125, x0 + 125}, new float[] { 125, 150 });
			}
			else
			{
				shuntLine = new Polyline(new float[] { x0 + 125, x0 + 125 }, new float[] { -25, 150 });
			}

			elements.add(shuntLine);
			elements.add(new Polyline(new float[] { x0 + 125, x0 + 125 }, new float[] { -150, -100 }));

			// ladder tops
			if (i > 1)
			{
				elements.add(new Junction(x0 - 25, 150));
				elements.add(new Junction(x0 - 25, -150));
			}
		}

		// Odd orders end with one more series coil, L(2n+1), which is L5 for order 5, and a short
		// wire to the output.
		if ((order & 1) != 0)
		{
			k = n + i;

			elements.add(new Component(x0, 150, SchematicElement.INDUCTOR, "L" + k, 0, 20, 0, -25));
			elements.add(new Component(x0, -150, SchematicElement.INDUCTOR, "L" + k, 0, 20, 0, -25));

			elements.add(new Polyline(new float[] { x0 + 125, x0 + 175 }, new float[] { 150, 150 }));
			elements.add(new Polyline(new float[] { x0 + 125, x0 + 175 }, new float[] { -150, -150 }));

			// ladder tops
			if (i > 1)
			{
				elements.add(new Junction(x0 - 25, 150));
				elements.add(new Junction(x0 - 25, -150));
			}
		}
		else
		{
			// Even orders have no closing coil, so a wire and junction end the ladder at the last
			// shunt branch.
			elements.add(new Polyline(new float[] { x0 - 25, x0 + 25 }, new float[] { 150, 150 }));
			elements.add(new Polyline(new float[] { x0 - 25, x0 + 25 }, new float[] { -150, -150 }));

			elements.add(new Junction(x0 - 25, 150));
			elements.add(new Junction(x0 - 25, -150));
		}

		return elements;
	}

	/**
	 * Builds the single-ended series-first ladder: n stages, each a series coil followed by a
	 * shunt branch to ground, with coordinates matching seriesBalancedLayout on the upper rail.
	 */
	private ArrayList seriesLayout()
	{
		ArrayList elements = new ArrayList();

		elements.add(new TextLabel("I", 0, -50));
		elements.add(new Polyline(new float[] { 0, 50 }, new float[] { 150, 150 }));

		int n = stageCount();
		int i;
		int k;
		float x0 = 75;

		for (i = 1; i <= n; ++i, x0 += 150)
		{
			k = n + i;

			// series coils
			elements.add(new Component(x0, 150, SchematicElement.INDUCTOR, "L" + k, 0, 20, 0, -25));

			// shunt inductors, if any
			if (inductorLosses[i - 1] > 0)
			{
				elements.add(new Component(x0 + 125, 125, SchematicElement.INDUCTOR_VERTICAL, "L" + i, -45, -50, -10, -75, 1));
			}
			else
			{
				elements.add(new Polyline(new float[] { x0 + 125, x0 + 125 }, new float[] { 0, 150 }));
			}

			// shunt capacitors
			elements.add(new Component(x0 + 125, -25, SchematicElement.CAPACITOR_VERTICAL, "C" + i, -45, 0, -10, -45, 1));
			elements.add(new Component(x0 + 125, -75, SchematicElement.GROUND));

			// ladder tops
			if (i > 1)
			{
				elements.add(new Junction(x0 - 25, 150));
			}
		}

		// Uses the same odd/even closing as the balanced variant: one extra series coil for odd
		// orders, or a wire for even ones.
		if ((order & 1) != 0)
		{
			k = n + i;

			elements.add(new Component(x0, 150, SchematicElement.INDUCTOR, "L" + k, 0, 20, 0, -25));
			elements.add(new Polyline(new float[] { x0 + 125, x0 + 175 }, new float[] { 150, 150 }));

			// ladder tops
			if (i > 1)
			{
				elements.add(new Junction(x0 - 25, 150));
			}
		}
		else
		{
			elements.add(new Polyline(new float[] { x0 - 25, x0 + 25 }, new float[] { 150, 150 }));

			elements.add(new Junction(x0 - 25, 150));
		}

		return elements;
	}

	/**
	 * Builds the shunt-first ladder on two mirrored rails. Each stage is a shunt capacitor at x0
	 * and a series coil pair at x0+25, with the coil's resonating capacitor pair drawn at y=±225
	 * when present.
	 */
	private ArrayList shuntBalancedLayout()
	{
		ArrayList elements = new ArrayList();

		elements.add(new TextLabel("I", 0, -300));
		elements.add(new Polyline(new float[] { 0, 50 }, new float[] { 150, 150 }));
		elements.add(new Polyline(new float[] { 0, 50 }, new float[] { -150, -150 }));

		int n = stageCount();
		int i;
		int k;
		float x0 = 50;

		for (i = 1; i <= n; ++i, x0 += 150)
		{
			k = n + i;

			// shunt capacitors
			elements.add(new Component(x0, 25, SchematicElement.CAPACITOR_VERTICAL, "C" + k, 10, 0, 10, -45));

			// series coils
			float x1;

			// x1 places the coils 25 to the right of the stage's vertical wire, and the resonating
			// capacitors reuse it so they sit directly across the coils.
			elements.add(new Component(x1 = x0 + 25, 150, SchematicElement.INDUCTOR, "L" + i, 0, 20, 0, -25));
			elements.add(new Component(x1, -150, SchematicElement.INDUCTOR, "L" + i, 0, 20, 0, -25));

			// vertical wires
			elements.add(new Polyline(new float[] { x0, x0 }, new float[] { 50, 225 }));
			elements.add(new Polyline(new float[] { x0, x0 }, new float[] { -25, -225 }));

			// resonating capacitors, if any
			if (capacitorLosses[i - 1] > 0)
			{
				// The wire from x0+75 to x0+150 carries the resonating capacitor over to the next
				// stage's vertical wire, which lies 150 further right.
				elements.add(new Component(x1, 225, SchematicElement.CAPACITOR, "C" + i, 0, 30, 30, 10));
				elements.add(new Component(x1, -225, SchematicElement.CAPACITOR, "C" + i, 0, -45, 30, -25));

				elements.add(new Polyline(new float[] { x0 + 75, x0 + 150 }, new float[] { 225, 225 }));
				elements.add(new Polyline(new float[] { x0 + 75, x0 + 150 }, new float[] { -225, -225 }));

				// Only stages after the first get a junction at y=±225, because only there does
				// the previous stage's bridging wire meet this vertical wire.
				if (i > 1)
				{
					elements.add(new Junction(x0, 225));
					elements.add(new Junction(x0, -225));
				}
			}

			elements.add(new Junction(x0, 150));
			elements.add(new Junction(x0, -150));
		}

		if ((order & 1) != 0)
		{
			k = n + i;

			elements.add(new Component(x0, 25, SchematicElement.CAPACITOR_VERTICAL, "C" + k, 10, 0, 10, -45));

			elements.add(new Polyline(new float[] { x0, x0 }, new float[] { 50, 225 }));
			elements.add(new Polyline(new float[] { x0, x0 }, new float[] { -25, -225 }));

			elements.add(new Polyline(new float[] { x0, x0 + 100 }, new float[] { 150, 150 }));
			elements.add(new Polyline(new float[] { x0, x0 + 100 }, new float[] { -150, -150 }));

			elements.add(new Junction(x0, 150));
			elements.add(new Junction(x0, -150));
		}
		else
		{
			elements.add(new Polyline(new float[] { x0, x0 + 50 }, new float[] { 150, 150 }));
			elements.add(new Polyline(new float[] { x0, x0 + 50 }, new float[] { -150, -150 }));

			// After the loop i is n+1, so i−2 names the last stage; if it had a resonating
			// capacitor, its bridging wire ends here and must be tied down to the rails.
			if (capacitorLosses[i - 2] > 0)
			{
				elements.add(new Polyline(new float[] { x0, x0 }, new float[] { 150, 225 }));
				elements.add(new Polyline(new float[] { x0, x0 }, new float[] { -150, -225 }));

				elements.add(new Junction(x0, 150));
				elements.add(new Junction(x0, -150));
			}
		}

		return elements;
	}

	/**
	 * Builds the single-ended shunt-first ladder: each stage has a grounded shunt capacitor, a
	 * series coil and, when its value is positive, a resonating capacitor across that coil.
	 */
	private ArrayList shuntLayout()
	{
		ArrayList elements = new ArrayList();

		elements.add(new TextLabel("I", 0, -50));
		elements.add(new Polyline(new float[] { 0, 50 }, new float[] { 150, 150 }));

		int n = stageCount();
		int i;
		int k;
		float x0 = 50;

		for (i = 1; i <= n; ++i, x0 += 150)
		{
			k = n + i;

			// shunt capacitors
			elements.add(new Component(x0, 75, SchematicElement.CAPACITOR_VERTICAL, "C" + k, 10, 0, 10, -45));

			// coils
			elements.add(new Component(x0 + 25, 150, SchematicElement.INDUCTOR, "L" + i, 0, 20, 0, -25));

			// ground symbols
			elements.add(new Component(x0, 25, SchematicElement.GROUND));

			// vertical wires
			elements.add(new Polyline(new float[] { x0, x0 }, new float[] { 100, 225 }));

			// resonating capacitors, if any
			if (capacitorLosses[i - 1] > 0)
			{
				elements.add(new Component(x0 + 25, 225, SchematicElement.CAPACITOR, "C" + i, 0, 30, 30, 10));
				elements.add(new Polyline(new float[] { x0 + 75, x0 + 150 }, new float[] { 225, 225 }));

				if (i > 1)
				{
					elements.add(new Junction(x0, 225));
				}
			}

			elements.add(new Junction(x0, 150));
		}

		if ((order & 1) != 0)
		{
			k = n + i;

			elements.add(new Component(x0, 75, SchematicElement.CAPACITOR_VERTICAL, "C" + k, 10, 0, 10, -45));
			elements.add(new Component(x0, 25, SchematicElement.GROUND));

			elements.add(new Polyline(new float[] { x0, x0 }, new float[] { 100, 225 }));
			elements.add(new Polyline(new float[] { x0, x0 + 100 }, new float[] { 150, 150 }));

			elements.add(new Junction(x0, 150));
		}
		else
		{
			elements.add(new Polyline(new float[] { x0, x0 + 50 }, new float[] { 150, 150 }));

			// Same closing test as the balanced version, on the last stage at index n−1.
			if (capacitorLosses[i - 2] > 0)
			{
				elements.add(new Polyline(new float[] { x0, x0 }, new float[] { 150, 225 }));

				elements.add(new Junction(x0, 150));
			}
		}

		return elements;
	}

	/**
	 * Number of full stages, order / 2 rounded down: order 5 gives 2 and order 6 gives 3.
	 */
	private int stageCount()
	{
		return order >>> 1;
	}

	/**
	 * Only negative values fail this check, so a zero element, such as the missing partner in an
	 * even order's last branch, still passes.
	 */
	private boolean valuesPositive()
	{
		for (double x : capacitors)
		{
			if (x < 0.0)
			{
				return false;
			}
		}

		for (double x : inductors)
		{
			if (x < 0.0)
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Parses the number after the C or L prefix as a 1-based index: "C2" gives capacitors[1], and
	 * an index past the array end returns null.
	 */
	@Override
	public final ComponentValue findNode(String name, boolean isPrimary)
	{
		int index;

		if (name.startsWith("C"))
		{
			try
			{
				// A name with no numeric suffix, such as "C" or "Cx", throws NumberFormatException
				// and returns null.
				index = Integer.parseInt(name.substring(1)) - 1;
				return (index >= capacitors.length ? null : new ComponentValue(this, name, 4, capacitors[index], capacitorLosses[index]));
			}
			catch (NumberFormatException nfe)
			{
				return null;
			}
		}

		if (name.startsWith("L"))
		{
			try
			{
				index = Integer.parseInt(name.substring(1)) - 1;
				return (index >= inductors.length ? null : new ComponentValue(this, name, 7, inductors[index], inductorLosses[index]));
			}
			catch (NumberFormatException nfe)
			{
			}
		}

		return null;
	}

	/**
	 * Lists C1..Cm and then L1..Lk, each with its value and its rounded value. If any element is
	 * negative, only a single "I" row with the no-solution text is returned.
	 */
	@Override
	public final ArrayList getPrimaryItems(boolean isPrimary)
	{
		ArrayList items = new ArrayList();

		if (valuesPositive())
		{
			int i = 0;
			int k;

			for (double x : capacitors)
			{
				k = i + 1;

				items.add(new ComponentValue(this, "C" + Integer.toString(k), 4, x, capacitorLosses[i]));

				i = k;
			}

			i = 0;

			for (double x : inductors)
			{
				k = i + 1;

				items.add(new ComponentValue(this, "L" + Integer.toString(k), 7, x, inductorLosses[i]));

				i = k;
			}
		}
		else
		{
			items.add(new ComponentValue(this, "I", -49, TheApp.getStringById(R.string.SchNoSolution)));
		}

		return items;
	}

	/**
	 * Returns a fixed array of six single-element rows, all 1, whatever the computed values.
	 */
	@Override
	public final float[][] getCurve()
	{
		return new float[][] { { 1f }, { 1f }, { 1f }, { 1f }, { 1f }, { 1f } };
	}

	/**
	 * Critical Q is listed for odd orders only; even orders return an empty list.
	 */
	@Override
	public final ArrayList getSecondaryItems(boolean isPrimary)
	{
		ArrayList items = new ArrayList();

		if ((order & 1) != 0)
		{
			items.add(new InfoRow(TheApp.getStringById(R.string.FltCriticalQ), UnitFormatter.formatNumber(criticalQ)));
		}

		return items;
	}

	/**
	 * Each of the four Topology values has its own case, so the default branch only covers values
	 * outside these four.
	 */
	@Override
	public final ArrayList getDisplayItems(boolean isPrimary)
	{
		switch (topology)
		{
			case SeriesSingleEnded:
			{
				return seriesLayout();
			}

			case SeriesBalanced:
			{
				return seriesBalancedLayout();
			}

			case ShuntSingleEnded:
			{
				return shuntLayout();
			}

			case ShuntBalanced:
			{
				return shuntBalancedLayout();
			}

			// Returns the static example schematic rather than a computed layout.
			default:
			{
				return defaultElements();
			}
		}
	}

	@Override
	public void computeTable(double[] vector, double[] alpha, double[] beta)
	{
		// H = K N(s)/D(s) from the elliptic poles and zeros (-3 dB at the corner, 0 dB at DC),
		// with Rs = Rt: F(s)F(-s) = D(s)D(-s) - K^2 N(s)^2, Zin = (D + F)/(D - F), where F has its
		// zeros at the frequencies of full transmission. The ladder then follows by zero
		// shifting: for each zero a partial series element that makes the rest
		// vanish there, then the resonant branch that takes the pole it leaves; of the zero orders
		// with all elements positive, the one that leaves the load closest to 1 is kept.
		// Shunt-first works on 1/Zin, the dual.
		double[][] e = FreqScale.elliptic(order, ripple, attenuation);
		// zeros is the number of finite transmission zeros removed by shifting: 2 for order 5 and
		// 2 for order 6.
		int n = stageCount(), zeros = (order - 1) / 2;
		// D is accumulated as complex coefficients in ascending powers of s, starting from the
		// constant 1.
		double[] dr = { 1 }, di = { 0 };
		criticalQ = 0;
		for (int i = 0; i < e[1].length; ++i)
		{
			// For the pole −1 ± j this gives √2 / 2 ≈ 0.707.
			criticalQ = Math.max(criticalQ, Math.hypot(e[1][i], e[2][i]) / (-2 * e[1][i]));
			// A pole with positive imaginary part runs sign −1 and then +1, adding both
			// conjugates; any other entry runs only sign +1, so a real pole is added once.
			for (int sign = (e[2][i] > 0 ? -1 : 1); sign <= 1; sign += 2)
			{
				double[] gr = new double[dr.length + 1], gi = new double[dr.length + 1];
				for (int j = 0; j < dr.length; ++j)
				{
					gr[j + 1] += dr[j];
					gi[j + 1] += di[j];
					// Multiplies by (s − p) with p = e1 + j·sign·e2. Starting from {1} with the
					// pair −1 ± j gives dr = {2, 2, 1}, which is s² + 2s + 2, with di back at
					// zero.
					gr[j] -= e[1][i] * dr[j] - sign * e[2][i] * di[j];
					gi[j] -= e[1][i] * di[j] + sign * e[2][i] * dr[j];
				}
				dr = gr;
				di = gi;
			}
		}
		// F: s = +-j*e[3][i], and s = 0 for an odd order
		double[] f = { 1 };
		// F is monic and of degree order, like D, so num has length order+1 and den loses the
		// cancelling top term.
		for (int i = 0; i < order / 2; ++i)
			f = FreqScale.multiply(f, new double[] { e[3][i] * e[3][i], 0, 1 });
		if (order % 2 == 1)
			f = FreqScale.multiply(f, new double[] { 0, 1 });
		boolean series = topology == Topology.SeriesSingleEnded || topology == Topology.SeriesBalanced;
		double[] num = new double[order + 1], den = new double[order];
		// Shunt-first has Zin = (D - F)/(D + F), so 1/Zin is the same ratio with duals for elements.
		for (int i = 0; i <= order; ++i)
		{
			// Only the real parts of D are used, because the conjugate pairing leaves di at zero
			// apart from rounding.
			num[i] = dr[i] + f[i];
			if (i < order)
				den[i] = dr[i] - f[i];
		}
		// elements normalised to 1 Ω and 1 rad/s: partial series ones, branch 1/a and a/w^2
		double[] part = new double[n + 1], first = new double[n], second = new double[n];
		// perm sets which zero is removed at each step; each step reads e[0] at zeros−1−perm[i],
		// so the identity order takes e[0] from its last entry back to its first.
		int[] perm = new int[zeros], best = null;
		for (int i = 0; i < zeros; ++i)
			perm[i] = i;
		double bestMiss = Double.MAX_VALUE;
		// The for loop's body is the do-while. Pass 0 tries every permutation and remembers the
		// best; pass 1 runs exactly once because its while condition is false.
		for (int pass = 0; pass < 2; ++pass)
		do
		{
			if (pass == 1)
				perm = best == null ? perm : best;
			double[] zn = num, zd = den;
			boolean positive = true;
			for (int i = 0; i < zeros; ++i)
			{
				double w = e[0][zeros - 1 - perm[i]];
				double[] zv = ratioAt(zn, zd, w);
				// Z(jw) should be purely reactive jX, so X/w is the series inductance that cancels
				// it at w.
				part[i] = zv[1] / w;
				double[] shifted = zn.clone();
				for (int j = 0; j < zd.length; ++j)
					shifted[j + 1] -= part[i] * zd[j];
				double[] qp = divide(shifted, w);
				// The remaining admittance zd / ((s² + w²)·qp) has a pole at jw; a = zd / (s·qp)
				// evaluated there is its residue, giving the branch a·s / (s² + w²).
				double[] yv = ratioAt(zd, FreqScale.multiply(qp, new double[] { 0, 1 }), w);
				double a = yv[0];
				double[] rest = zd.clone();
				for (int j = 0; j < qp.length; ++j)
					rest[j + 1] -= a * qp[j];
				first[i] = 1 / a;
				second[i] = a / (w * w);
				zn = qp;
				zd = divide(rest, w);
				positive &= part[i] > 0 && a > 0;
			}
			// the last one or two elements: a full series removal, then for an even order the
			// final shunt one; what is left is the load, 1 at best
			part[zeros] = zn[zn.length - 1] / zd[zd.length - 1];
			// For an odd order the impedance left at DC is the load; miss measures its distance
			// from the ideal 1 Ω.
			double miss = Math.abs(zn[0] / zd[0] - 1);
			if (order % 2 == 0)
			{
				// Dropping the top coefficient is safe because removing the series term cancels
				// it; what remains is expected to be the load constant.
				double[] rest = java.util.Arrays.copyOf(zn, zn.length - 1);
				for (int j = 0; j < rest.length - 1; ++j)
					rest[j + 1] -= part[zeros] * zd[j];
				first[n - 1] = 0;
				// With Y = zd / rest, the shunt capacitance is zd's leading coefficient over
				// rest's constant term. The branch has no inductor, so first is 0.
				second[n - 1] = zd[zd.length - 1] / rest[0];
				positive &= second[n - 1] > 0;
				miss = Math.abs(zd[0] / rest[0] - 1);
			}
			// Strict < keeps the earliest permutation in lexical order on a tie; orders with any
			// non-positive element are never chosen.
			if (pass == 0 && positive && part[zeros] > 0 && miss < bestMiss)
			{
				bestMiss = miss;
				best = perm.clone();
			}
		} while (pass == 0 && nextPermutation(perm));
		// Denormalises using L = Ln·r/ω and C = Cn/(r·ω). With r = 50 Ω and 1 MHz, Ln = 1 gives
		// about 7.96 µH and Cn = 1 about 3.18 nF.
		double omega = 2 * Math.PI * maxResistance, r = sourceResistance;
		boolean balanced = topology == Topology.SeriesBalanced || topology == Topology.ShuntBalanced;
		for (int i = 0; i < n; ++i)
		{
			// series-first: branch L = 1/a, C = a/w^2; shunt-first: arm C = 1/a, L = a/w^2
			inductors[i] = (series ? first[i] : second[i]) * r / omega * (series || !balanced ? 1 : 0.5);
			capacitors[i] = (series ? second[i] : first[i]) / (r * omega) * (series || !balanced ? 1 : 2);
		}
		for (int i = 0; i <= zeros; ++i)
		{
			if (series)
				inductors[n + i] = part[i] * r / omega * (balanced ? 0.5 : 1);
			else
				capacitors[n + i] = part[i] / (r * omega);
		}
		// Repeats the last branch's value from its single element; its partner was already set to
		// 0 through first[n−1].
		if (order % 2 == 0)
		{
			// the last branch is a capacitor (series-first) or an inductor (shunt-first) alone
			if (series)
				capacitors[n - 1] = second[n - 1] / (r * omega);
			else
				inductors[n - 1] = second[n - 1] * r / omega * (balanced ? 0.5 : 1);
		}
		// The loss arrays are refreshed from the new values so the layouts see the current rounded
		// results.
		computeResponse(vector, alpha, beta);
	}

	/** Quotient of p by s^2 + w^2 (the remainder is dropped). */
	private static double[] divide(double[] p, double w)
	{
		// Works top-down on ascending coefficients: {4, 4, 1, 1}, which is (s² + 4)(s + 1), with w
		// = 2 gives {1, 1}. An input shorter than 3 yields {0}.
		double[] r = p.clone(), quotient = new double[Math.max(p.length - 2, 1)];
		for (int i = p.length - 1; i >= 2; --i)
		{
			quotient[i - 2] = r[i];
			r[i - 2] -= w * w * r[i];
		}
		return quotient;
	}

	/** a(jw)/b(jw) as re, im. */
	private static double[] ratioAt(double[] a, double[] b, double w)
	{
		double ar = 0, ai = 0, br = 0, bi = 0, pw = 1;
		for (int i = 0; i < Math.max(a.length, b.length); ++i, pw *= w)
		{
			// Powers of j cycle through 1, j, −1, −j, so c takes the real contribution of s^i at s
			// = jw and d the imaginary one.
			double c = i % 4 == 0 ? pw : i % 4 == 2 ? -pw : 0, d = i % 4 == 1 ? pw : i % 4 == 3 ? -pw : 0;
			if (i < a.length) { ar += a[i] * c; ai += a[i] * d; }
			if (i < b.length) { br += b[i] * c; bi += b[i] * d; }
		}
		double m = br * br + bi * bi;
		// This is the complex quotient (ar + j·ai)/(br + j·bi), formed with the conjugate of the
		// divisor.
		return new double[] { (ar * br + ai * bi) / m, (ai * br - ar * bi) / m };
	}

	/** Next permutation in lexical order; false after the last one. */
	private static boolean nextPermutation(int[] p)
	{
		// Finds the rightmost ascent, swaps it with the smallest larger element to its right, then
		// reverses the tail. {0,1,2} becomes {0,2,1} and then {1,0,2}; arrays of length 0 or 1
		// return false at once.
		int i = p.length - 2;
		while (i >= 0 && p[i] >= p[i + 1])
			--i;
		if (i < 0)
			return false;
		int j = p.length - 1;
		while (p[j] <= p[i])
			--j;
		int t = p[i]; p[i] = p[j]; p[j] = t;
		for (int a = i + 1, b = p.length - 1; a < b; ++a, --b)
		{
			t = p[a]; p[a] = p[b]; p[b] = t;
		}
		return true;
	}

	@Override
	public final void computeResponse(double[] vector, double[] alpha, double[] beta)
	{
		// Capacitors are rounded against the alpha table and inductors against beta.
		for (int i = 0; i < capacitorLosses.length; ++i)
		{
			capacitorLosses[i] = Solver.roundToSeries(capacitors[i], alpha);
		}

		for (int i = 0; i < inductorLosses.length; ++i)
		{
			inductorLosses[i] = Solver.roundToSeries(inductors[i], beta);
		}
	}

	@Override
	public final void calculate(DataMap dm) throws AnalysisException
	{
		// The corner is given in MHz and kept in Hz in maxResistance; Z terminates both ends.
		maxResistance = dm.getDouble("F") * 1e6;
		ripple = dm.getDouble("RdB");
		attenuation = dm.getDouble("A");
		order = (Integer) dm.getObject("O");
		sourceResistance = dm.getDouble("Z");
		topology = (Topology) dm.getObject("I");

		// Series-first: inductors hold one entry per order and capacitors one per stage, so order
		// 5 gives 5 inductors and 2 capacitors; shunt-first the other way round.
		boolean series = topology == Topology.SeriesSingleEnded || topology == Topology.SeriesBalanced;
		// These sizes are why computeTable's indices n+i for series parts stay below order: for
		// order 6 the series parts fill indices 3 to 5.
		capacitors = new double[series ? stageCount() : order];
		capacitorLosses = new double[capacitors.length];

		inductors = new double[series ? order : stageCount()];
		inductorLosses = new double[inductors.length];
	}
}
