/*
 * Designs a diplexer that splits one common port into a lowpass and a highpass ladder, sizes each
 * part from a prototype table, and draws the result. calculate reads the corners, ripple, order,
 * termination and approximation from a DataMap and allocates the four value arrays. computeTable
 * then fills the nominal values and calls computeResponse to round them into actual values.
 * findNode, getPrimaryItems and the F1 readout read those arrays. buildLayout labels its parts
 * with the same C/L numbering that computeTable uses as array index plus one, so the two must
 * change together.
 */
package filter;

import schematic.SchematicElement;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.TextLabel;

import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.Message;
import calc2.Solver;
import calc2.UnitFormatter;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

public class DiplexerLpfHpfFilter extends CircuitComponent implements Serializable {
	/**
	 * After calculate, upperLimit and lowerLimit hold hertz, already converted from the MHz that
	 * the map supplies.
	 */
	private double ripple, upperLimit, lowerLimit, termResistance;
	private ApproximationType approximation;
	private int order;
	/**
	 * Each array is order+1 long. Index 0 holds the C1/L1 resonator, then come the lowpass parts,
	 * then the highpass parts. The nominal arrays hold exact values and the actual arrays hold
	 * their rounded counterparts.
	 */
	private double capNominal[], indNominal[], capActual[], indActual[];

	/**
	 * Fixed drawing with a source resistor Rs and a terminating resistor Rt on each branch; unlike
	 * buildLayout, its parts do not depend on order. The lowpass row sits at py+25 and the
	 * highpass row at py-175, matching the TextLabels at py+35 and py-165.
	 */
	static ArrayList createSchematicLayout() {
		final float px = 50f, py = 125;

		ArrayList a = new ArrayList<>();
		a.add(new Component(px, py, SchematicElement.RESISTOR_VERTICAL, "Rs", 20, -20, 20, -20));
		a.add(new Component(px+425, py, SchematicElement.RESISTOR_VERTICAL, "Rt", 20, -20, 20, -20));
		a.add(new Component(px+425, py - 250, SchematicElement.RESISTOR_VERTICAL, "Rt", 20, -20, 20, -20));

		a.add(new Component(px+75, py-125, SchematicElement.CAPACITOR_VERTICAL, "C1", 10, 0, 10, 0));
		a.add(new Component(px+75, py-200, SchematicElement.INDUCTOR_VERTICAL, "L1", 25, -50, 25, -50));

		a.add(new Component(px+150, py+25, SchematicElement.INDUCTOR, "L2", 0, 20, 0, 20));
		a.add(new Component(px+300, py+25, SchematicElement.INDUCTOR, "L3", 0, 20, 0, 20));

		a.add(new Component(px+275, py-25, SchematicElement.CAPACITOR_VERTICAL, "C2", 10, 0, 10, 0));

		a.add(new Component(px+175, py-175, SchematicElement.CAPACITOR, "C3", 0, 30, 0, 30));
		a.add(new Component(px+325, py-175, SchematicElement.CAPACITOR, "C4", 0, 30, 0, 30));

		a.add(new Component(px+275, py-200, SchematicElement.INDUCTOR_VERTICAL, "L4", 25, -50, 25, -50));

		a.add(new Component(px, py - 75, SchematicElement.GROUND));

		a.add(new Component(px+275, py - 75, SchematicElement.GROUND));
		a.add(new Component(px+425, py - 75, SchematicElement.GROUND));

		a.add(new Component(px+75, py - 325, SchematicElement.GROUND));
		a.add(new Component(px+275, py - 325, SchematicElement.GROUND));
		a.add(new Component(px+425, py - 325, SchematicElement.GROUND));

		a.add(new Polyline(new float[] {px,px+125,px+125,px+150},
			new float[] {py+25,py+25,py-175,py-175}));

		a.add(new Polyline(new float[] {px+75,px+75}, new float[] {py-100,py+25}));
		a.add(new Polyline(new float[] {px+275,px+275}, new float[] {py,py+25}));

		a.add(new Polyline(new float[] {px+225,px+300}, new float[] {py-175,py-175}));

		a.add(new Polyline(new float[] {px+375,px+425,px+425},
			new float[] {py-175,py-175,py-225}));

		a.add(new Junction(px+75, py+25));
		a.add(new Junction(px+125, py+25));

		a.add(new Junction(px+275, py+25));

		a.add(new Junction(px+275, py-175));

		a.add(new TextLabel(px+425, py+35, TheApp.getStringById(R.string.FltSchLP)));
		a.add(new TextLabel(px+425, py-165, TheApp.getStringById(R.string.FltSchHP)));
		return a;
	}

	private String resonantFrequency() {
		final double c = capActual[0];
		final double l = indActual[0];
		// The negated test also rejects NaN, as well as zero or negative values, leaving F1 blank.
		// Example: L = 1 uH and C = 1 nF give 1/(2π·sqrt(1e-15)) ≈ 5.03 MHz.
		if (!(l > 0 && c > 0))
			return "";
		else
			return UnitFormatter.formatHertz(1 /
							(2 * Math.PI * Math.sqrt(c * l)));
	}

	private ArrayList buildLayout() {
		final float px0 = 50f, px = 125, py = 125;
		float px2 = px, px3 = px0;
		final int c_offset = (order >>> 1); // order / 2, rounded down
		final int l_offset = ((order+1) >>> 1); // order / 2, rounded up
		int i;

		ArrayList a = new ArrayList<>();
		a.add(new Component(px0, py-125, SchematicElement.CAPACITOR_VERTICAL, "C1", 10, 5, 60, 5));
		a.add(new Component(px0, py-200, SchematicElement.INDUCTOR_VERTICAL, "L1", 25, -50, 25, -75));
		a.add(new Component(px0, py-325, SchematicElement.GROUND));
		a.add(new Polyline(new float[] {px0-50,px0+50,px0+50,px0+75},
			new float[] {py+25,py+25,py-175,py-175}));
		a.add(new Polyline(new float[] {px0,px0}, new float[] {py-100,py+25}));
		a.add(new Junction(px0, py+25));
		// C1 and L1 are already placed, so each section is numbered from 2
		for (i = 1; i <= (order >>> 1); ++i){
			a.add(new Component(px2, py+25,
				SchematicElement.INDUCTOR, "L"+(i+1), 0, 20, 0, -25));
			px3 = px2+px;
			a.add(new Component(px3, py-50,
				SchematicElement.CAPACITOR_VERTICAL, "C"+(i+1), -40, 0, -10, -45, 1));
			a.add(new Component(px3, py-100, SchematicElement.GROUND));

			a.add(new Polyline(new float[] {px3,px3},
				new float[] {py-25,py+25}));

			// Highpass labels skip past the lowpass numbers: for order 5 the first pass gives C4
			// and L5, matching computeTable's indices 3 and 4.
			a.add(new Component(px2+25, py-175,
				SchematicElement.CAPACITOR, "C"+(c_offset+i+1), 0, 30, 0, -45));

			a.add(new Component(px3, py-200,
				SchematicElement.INDUCTOR_VERTICAL, "L"+(l_offset+i+1), -50, -75, -10, -100, 1));
			a.add(new Component(px3, py-325, SchematicElement.GROUND));

			a.add(new Polyline(new float[] {px3-50,px3+25},
				new float[] {py-175,py-175}));

			a.add(new Junction(px3, py-175));

			a.add(new Junction(px2-25, py+25));
			px2 += px+25;
		}
		// An odd order leaves one lowpass series inductor and one highpass series capacitor. Here
		// i is one past the loop's last value: for order 5 it becomes 4, giving L4 and C6, and for
		// order 1 the loop never runs and it gives L2 and C2.
		if ((order & 1) != 0) {
			++i;
			a.add(new Component(px2, py+25, SchematicElement.INDUCTOR, "L"+(i), 0, 20, 0, -25));
			a.add(new Polyline(new float[] {px2+px,px2+px+50},
				new float[] {py+25,py+25}));

			a.add(new Junction(px2-25, py+25));

			a.add(new Component(px2+25, py-175,
				SchematicElement.CAPACITOR, "C"+(c_offset+i), 0, 30, 0, -45));

			a.add(new Polyline(new float[] {px2+75,px2+px+50},
				new float[] {py-175,py-175}));
			px3 = px2+px;
		} else {
			// An even order ends on shunt parts, so the output lines and labels start 25 left of
			// the next free slot.
			px3 = px2-25;
			a.add(new Polyline(new float[] {px3,px3+50},
				new float[] {py+25,py+25}));

			a.add(new Polyline(new float[] {px3-25,px3+50},
				new float[] {py-175,py-175}));

			a.add(new Junction(px3, py+25));
		}
		a.add(new TextLabel(px3, py+35, TheApp.getStringById(R.string.FltSchLP)));
		a.add(new TextLabel(px3, py-165, TheApp.getStringById(R.string.FltSchHP)));
		// F1 is printed beside the C1/L1 resonator, matching the F1 item from getPrimaryItems.
		a.add(new TextLabel("F1", px0+25, py-325));
		return a;
	}

	@Override
	public final ComponentValue findNode(String variableName, boolean needAdditionalTerms) {

		int index = 0;
		// Names map to zero-based indices, so "C3" reads capNominal[2]. A name with no digits,
		// such as "C", fails parsing and returns null, as does an index past the array's end.
		if (variableName.startsWith("C")){
			try {
				index = Integer.parseInt(variableName.substring(1)) - 1;
			} catch (NumberFormatException e) {
				return null;
			}
			if (index >= capNominal.length)
				return null;
			return new ComponentValue(this, variableName,
				4, capNominal[index],
				capActual[index]);
		}
		// Same lookup for inductors, reading the L arrays.
		if (variableName.startsWith("L")){
			try {
				index = Integer.parseInt(variableName.substring(1)) - 1;
			} catch (NumberFormatException e) {
				return null;
			}
			if (index >= indNominal.length)
				return null;
			return new ComponentValue(this, variableName,
				7, indNominal[index],
				indActual[index]);
		}
		return null;
	}

	@Override
	public final ArrayList getPrimaryItems(final boolean needAdditionalTerms) {
		ArrayList<ComponentValue> a = new ArrayList<>();
		// Yields order+1 capacitors, then order+1 inductors, then F1; for order 5 that is 13
		// items.
		for (int i = 0; i < capNominal.length; ++i) {
			String var_name = "C" + Integer.toString (i+1);
			a.add(new ComponentValue(this, var_name, 4,
					capNominal[i], capActual[i]));
		}
		for (int i = 0; i < indNominal.length; ++i) {
			String var_name = "L" + Integer.toString (i+1);
			a.add(new ComponentValue(this, var_name, 7,
					indNominal[i], indActual[i]));
		}
		a.add(new ComponentValue(this, "F1",
			-49, resonantFrequency()));
		return a;
	}

	@Override
	public final float[][] getCurve() {
		// Six rows of a single 1, independent of the computed values.
		return new float[][] {{1},{1},{1},{1},{1},{1}};
	}

	@Override
	public final ArrayList getSecondaryItems(final boolean build_table_only) {
		return new ArrayList<>();
	}

	@Override
	public final ArrayList getDisplayItems(final boolean build_table_only) {
		// Rebuilt on every call, so it always follows the current order.
		return buildLayout();
	}

	@Override
	public final void computeTable(final double minima[], final double maxima[],
					final double phase_angle[]) {
		// Both branches are the lowpass prototype driven from an ideal source at the common port
		// (FreqScale.ladder with no source resistance), its first element in series:
		// the lowpass takes L = g*R/wL and C = g/(R*wL), the highpass C = 1/(g*R*wH) and
		// L = R/(g*wH). Lowpass parts fill indices 1.. of each array, highpass parts follow. When
		// the corners differ, C1 and L1 form a series resonator at their geometric mean across
		// the common port, with L1 = R/(wH - wL); for equal corners index 0 stays -1, so
		// resonantFrequency() gives an empty F1. Butterworth 5 at 1 MHz and 50 ohm gives
		// L2 = 12.3 uH, C2 = 5.394 nF, L3 = 11 uH, C3 = 2.847 nF, L4 = 2.459 uH for the lowpass.
		final double[] g = FreqScale.ladder(approximation, order, ripple, 0.0, termResistance);
		// wl belongs to the lowpass corner and wh to the highpass corner, both in rad/s.
		final double wl = 2 * Math.PI * lowerLimit, wh = 2 * Math.PI * upperLimit;
		final int cOffset = order >>> 1, lOffset = (order + 1) >>> 1;
		// Even k are the prototype's series elements and odd k its shunt elements; the lowpass
		// series L and the highpass series C share the even g values. For order 5, k = 0..4 fills
		// indNominal 1..3 and capNominal 1..2 for the lowpass, and capNominal 3..5 and indNominal
		// 4..5 for the highpass.
		for (int k = 0; k < order; ++k) {
			if (k % 2 == 0) {
				indNominal[1 + k / 2] = g[k] * termResistance / wl;
				capNominal[1 + cOffset + k / 2] = 1 / (g[k] * termResistance * wh);
			} else {
				capNominal[1 + k / 2] = g[k] / (termResistance * wl);
				indNominal[1 + lOffset + k / 2] = termResistance / (g[k] * wh);
			}
		}
		// C1 is chosen so that wl·wh·L1·C1 = 1. With corners of 1 and 4 MHz at 50 ohm, L1 =
		// 50/(2π·3e6) ≈ 2.65 uH and F1 = 2 MHz. Math.abs keeps L1 positive if the highpass corner
		// is the lower one.
		indNominal[0] = wh != wl ? termResistance / Math.abs(wh - wl) : -1;
		capNominal[0] = wh != wl ? 1 / (wl * wh * indNominal[0]) : -1;
		// Rounding must follow, because findNode, getPrimaryItems and the F1 readout show the
		// actual arrays as well.
		computeResponse(minima, maxima, phase_angle);
	}

	@Override
	public final void computeResponse(final double minima[], final double maxima[],
					final double phase_angle[]) {
		// Each actual value is its nominal value passed through Solver.roundToSeries, index 0
		// included. Capacitors and inductors are rounded against different argument arrays.
		for (int i = 0; i < capActual.length; ++i) {
			capActual[i] =
				Solver.roundToSeries(capNominal[i], maxima);
		}
		for (int i = 0; i < indActual.length; ++i) {
			indActual[i] =
				Solver.roundToSeries(indNominal[i], phase_angle);
		}
	}

	@Override
	public final void calculate(DataMap map) throws calc2.AnalysisException {
		// Corners are entered in MHz: L for the lowpass, H for the highpass.
		upperLimit = map.getDouble("H") * 1e6;
		lowerLimit = map.getDouble("L") * 1e6;
		ripple = map.getDouble("RdB");
		// The constructor offers only the Integer choices 1 to 10 for O.
		order = (Integer) map.getObject("O");
		termResistance = map.getDouble("T");
		approximation = (ApproximationType) map.getObject("R");
		// Arrays are order+1 long, six for order 5: index 0 for C1 and L1, then the parts of both
		// branches.
		capNominal = new double[order+1];
		capActual = new double[order+1];
		indNominal = new double[order+1];
		indActual = new double[order+1];
	}

	DiplexerLpfHpfFilter(final int index) {
	// order stays 0 until calculate reads O.
	super(FilterType.DiplexerLPFHPF, index);
	approximation = ApproximationType.Butterworth;
	order = 0;
	// The arrays stay null until calculate() runs, so findNode, getPrimaryItems and
	// computeTable need it to come first.
	capNominal = indNominal = capActual = indActual = null;
	// kind, description, default, minimum, maximum [, options]
	final AbstractMap context = getContext();
	// Both corners default to "1" MHz and accept 1e-6 to 10000. The numeric defaults are strings,
	// while the defaults for O and R are objects taken from their option arrays.
	context.put("L", new Message(3,
		R.string.FltInCornerFreqLPFM, "1", 1e-6, 10000.));
	context.put("H", new Message(3,
		R.string.FltInCornerFreqHPFM, "1", 1e-6, 10000.));
	context.put("RdB", new Message(3,
		R.string.FltInRipple, "1", 0.001, 3.));
	context.put("O", new Message(5, R.string.FltInOrder, 5,
		new Integer[]{
		Integer.valueOf(1),Integer.valueOf(2),Integer.valueOf(3),
		Integer.valueOf(4),Integer.valueOf(5),Integer.valueOf(6),
		Integer.valueOf(7),Integer.valueOf(8),Integer.valueOf(9),
		Integer.valueOf(10)}));
	context.put("R", new Message(5, R.string.ImpMatchInType,
		ApproximationType.Butterworth,
		ApproximationType.values()));
	// Termination defaults to 50 and accepts 1 to 1e6; the same value serves as the resistance in
	// every formula of computeTable.
	context.put("T", new Message(3,
		R.string.FltInRsrcRterm, "50", 1, 1000000.));
	}
}
