/*
 * Designs two-part L-section networks that conjugately match a complex source impedance to a
 * complex load at one frequency, and hands their part values, schematics and checks to the
 * calculator framework. calculate reads the impedances, frequency and wanted type into fields.
 * computeTable then solves both orders of series and shunt part, keeps the sections whose type
 * fits the choice, drops near-duplicates and rounds the part values through computeResponse. The
 * display methods all read the stored section at index, which onStageChanged moves. They recompute
 * the input and output impedances from the rounded values, so any mismatch caused by rounding
 * shows.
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
import calc2.DataMap;
import calc2.Solver;
import calc2.CircuitComponent;
import calc2.Message;
import calc2.ComponentValue;
import calc2.InfoRow;
import calc2.UnitFormatter;
import numeric.Complex;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

final class ReactiveMatching extends CircuitComponent {

	/**
	 * Keys shared by the layouts' Component entries, findNode lookups and the ComponentValue
	 * items; C2 appears only in the capacitor bandpass layouts and L2 only in the inductor ones.
	 */
	private static final String C1 = "C1";
	private static final String C2 = "C2";

	private static final String L1 = "L1";
	private static final String L2 = "L2";

	/**
	 * Each key names an input read in calculate (source for Z1, load for Z2) and also the
	 * TextLabel and getPrimaryItems entry that carry the computed impedance at that end.
	 */
	private static final String Z1R = "Z1R";
	private static final String Z1I = "Z1I";
	private static final String Z2R = "Z2R";
	private static final String Z2I = "Z2I";

	private static final String SQ = "Q";
	private static final String F0 = "Freq";
	private static final String Type = "Type";

	/**
	 * Source is srcRe + j·srcIm and load is loadRe + j·loadIm; the solver and both matrix methods
	 * read these fields directly, so calculate must run before computeTable.
	 */
	private double srcRe;
	private double srcIm;
	private double loadRe;
	private double loadIm;

	/**
	 * Shared by computeTable and both matrix methods, each of which derives ω = 2·π·freq itself.
	 */
	private double freq;

	/**
	 * Filter applied in addSolution; All keeps every section found.
	 */
	private MatchType selectedType;
	/**
	 * Count of filled slots at the front of elements; the two sign loops call addSolution at most
	 * four times, so it never exceeds four, and it is one for the placeholder.
	 */
	private int totalCombinations = 0;

	/**
	 * computeTable nulls every slot first, so no section from an earlier solve stays reachable
	 * past totalCombinations.
	 */
	private final MatchElement[] elements = new MatchElement[12];

	/**
	 * Slot shown by findNode and the display methods; computeTable resets it to 0, which always
	 * holds an entry after a solve.
	 */
	private int index = 0;

	// computational methods
	
	private static double inductiveReactance(double l, double w) {
		return w * l;
	}

	/**
	 * Negative reactance -1/(ωC); the two-port helpers turn a shunt reactance X into susceptance
	 * -1/X, so a shunt capacitor gives +ωC.
	 */
	private static double capacitiveReactance(double c, double w) {
		return -1.0 / (w * c);
	}

	/**
	 * yShunt is the shunt part's reactance, not its admittance. Traced with the defaults: load
	 * 50+j100 is 0.004-j0.008 S, a -50 Ω shunt adds +j0.02 giving 0.004+j0.012, its inverse is
	 * 25-j75, and a +25 Ω series part leaves 25-j50, the conjugate of the 25+j50 source.
	 */
	private static Complex seriesTwoPort(double zSeries, double yShunt, double zre, double zim) {
		Complex load = new Complex(zre, zim);
		Complex ep = load.reciprocal().add(0, -1 / yShunt);
		return ep.reciprocal().add(0, zSeries);
	}

	/**
	 * The series reactance joins the load first and the shunt susceptance is put across the
	 * result, so here the shunt part sits at the port being looked into.
	 */
	private static Complex shuntTwoPort(double zSeries, double yShunt, double zre, double zim) {
		Complex load = new Complex(zre, zim + zSeries);
		Complex dp = load.reciprocal().add(0, -1 / yShunt);
		return dp.reciprocal();
	}

	// input impedance of the network terminated by the load

	private Complex forwardMatrix(MatchElement e) {
		// resultA is always the series part and resultB the shunt part. After computeResponse both
		// hold rounded values, so the impedance shown is the one the rounded parts give.
		final double w = 2 * Math.PI * freq;
		switch (e.type) {
		case LowpassSeries:
			return seriesTwoPort(inductiveReactance(e.resultA, w), capacitiveReactance(e.resultB, w), loadRe, loadIm);
		case LowpassShunt:
			return shuntTwoPort(inductiveReactance(e.resultA, w), capacitiveReactance(e.resultB, w), loadRe, loadIm);
		case HighpassSeries:
			return seriesTwoPort(capacitiveReactance(e.resultA, w), inductiveReactance(e.resultB, w), loadRe, loadIm);
		case HighpassShunt:
			return shuntTwoPort(capacitiveReactance(e.resultA, w), inductiveReactance(e.resultB, w), loadRe, loadIm);
		case BandpassCapSeries:
			return seriesTwoPort(capacitiveReactance(e.resultA, w), capacitiveReactance(e.resultB, w), loadRe, loadIm);
		case BandpassCapShunt:
			return shuntTwoPort(capacitiveReactance(e.resultA, w), capacitiveReactance(e.resultB, w), loadRe, loadIm);
		case BandpassIndSeries:
			return seriesTwoPort(inductiveReactance(e.resultA, w), inductiveReactance(e.resultB, w), loadRe, loadIm);
		case BandpassIndShunt:
			return shuntTwoPort(inductiveReactance(e.resultA, w), inductiveReactance(e.resultB, w), loadRe, loadIm);
		default:
			return new Complex(0, 0);
		}
	}

	// output impedance of the network driven by the source

	private Complex reverseMatrix(MatchElement e) {
		// Mirrors forwardMatrix from the load end: the shunt part now sits at the port, so series
		// types use shuntTwoPort and shunt types seriesTwoPort, terminated by the source.
		final double w = 2 * Math.PI * freq;
		switch (e.type) {
		case LowpassSeries:
			return shuntTwoPort(inductiveReactance(e.resultA, w), capacitiveReactance(e.resultB, w), srcRe, srcIm);
		case LowpassShunt:
			return seriesTwoPort(inductiveReactance(e.resultA, w), capacitiveReactance(e.resultB, w), srcRe, srcIm);
		case HighpassSeries:
			return shuntTwoPort(capacitiveReactance(e.resultA, w), inductiveReactance(e.resultB, w), srcRe, srcIm);
		case HighpassShunt:
			return seriesTwoPort(capacitiveReactance(e.resultA, w), inductiveReactance(e.resultB, w), srcRe, srcIm);
		case BandpassCapSeries:
			return shuntTwoPort(capacitiveReactance(e.resultA, w), capacitiveReactance(e.resultB, w), srcRe, srcIm);
		case BandpassCapShunt:
			return seriesTwoPort(capacitiveReactance(e.resultA, w), capacitiveReactance(e.resultB, w), srcRe, srcIm);
		case BandpassIndSeries:
			return shuntTwoPort(inductiveReactance(e.resultA, w), inductiveReactance(e.resultB, w), srcRe, srcIm);
		case BandpassIndShunt:
			return seriesTwoPort(inductiveReactance(e.resultA, w), inductiveReactance(e.resultB, w), srcRe, srcIm);
		default:
			return new Complex(0, 0);
		}
	}

	// schematic layouts

	private static ArrayList layoutLpSeries() {
		// Every layout uses a 350-wide frame: the signal path along y=150, the common line along
		// y=0, the shunt part between them, source-side labels at x=10, load-side labels at x=340
		// and the Q label above.
		final ArrayList layout = new ArrayList();
		layout.add(new Component(175, 50, SchematicElement.CAPACITOR_VERTICAL, C1, 10, 0, 10, -40));
		layout.add(new Component(50, 150, SchematicElement.INDUCTOR, L1, 0, 20, 40, 20));
		layout.add(new Polyline(new float[] { 0, 25 }, new float[] { 150, 150 }));
		layout.add(new Polyline(new float[] { 175, 175, 350 }, new float[] { 75, 150, 150 }));
		layout.add(new Polyline(new float[] { 0, 350 }, new float[] { 0, 0 }));
		layout.add(new Junction(175, 150));
		layout.add(new Junction(175, 0));
		layout.add(new TextLabel(Z1R, 10, 75));
		layout.add(new TextLabel(Z1I, 10, 50));
		layout.add(new TextLabel(Z2R, 340, 75, 1));
		layout.add(new TextLabel(Z2I, 340, 50, 1));
		layout.add(new TextLabel(SQ, 175, -25, 2));
		return layout;
	}

	/**
	 * The shunt capacitor at x=125 comes before the series inductor, the order shuntTwoPort
	 * models.
	 */
	static ArrayList layoutLpShunt() {
		final ArrayList layout = new ArrayList();
		layout.add(new Component(125, 50, SchematicElement.CAPACITOR_VERTICAL, C1, 10, 0, 10, -40));
		layout.add(new Component(150, 150, SchematicElement.INDUCTOR, L1, 0, 20, 30, 20));
		layout.add(new Polyline(new float[] { 0, 125, 125 }, new float[] { 150, 150, 75 }));
		layout.add(new Polyline(new float[] { 275, 350 }, new float[] { 150, 150 }));
		layout.add(new Polyline(new float[] { 0, 350 }, new float[] { 0, 0 }));
		layout.add(new Junction(125, 150));
		layout.add(new Junction(125, 0));
		layout.add(new TextLabel(Z1R, 10, 75));
		layout.add(new TextLabel(Z1I, 10, 50));
		layout.add(new TextLabel(Z2R, 340, 75, 1));
		layout.add(new TextLabel(Z2I, 340, 50, 1));
		layout.add(new TextLabel(SQ, 175, -25, 2));
		return layout;
	}

	private static ArrayList layoutHpSeries() {
		final ArrayList layout = new ArrayList();
		// Shunt inductor at x=150 follows the series capacitor, as in seriesTwoPort.
		layout.add(new Component(150, 125, SchematicElement.INDUCTOR_VERTICAL, L1, 20, -75, 20, -100));
		layout.add(new Component(75, 150, SchematicElement.CAPACITOR, C1, -25, 10, 25, 10));
		layout.add(new Polyline(new float[] { 0, 50 }, new float[] { 150, 150 }));
		layout.add(new Polyline(new float[] { 125, 350 }, new float[] { 150, 150 }));
		layout.add(new Polyline(new float[] { 0, 350 }, new float[] { 0, 0 }));
		layout.add(new Junction(150, 150));
		layout.add(new Junction(150, 0));
		layout.add(new TextLabel(Z1R, 10, 75));
		layout.add(new TextLabel(Z1I, 10, 50));
		layout.add(new TextLabel(Z2R, 340, 75, 1));
		layout.add(new TextLabel(Z2I, 340, 50, 1));
		layout.add(new TextLabel(SQ, 175, -25, 2));
		return layout;
	}

	private static ArrayList layoutHpShunt() {
		final ArrayList layout = new ArrayList();
		layout.add(new Component(125, 125, SchematicElement.INDUCTOR_VERTICAL, L1, 20, -75, 20, -100));
		layout.add(new Component(150, 150, SchematicElement.CAPACITOR, C1, -25, 10, 25, 10));
		layout.add(new Polyline(new float[] { 0, 125 }, new float[] { 150, 150 }));
		layout.add(new Polyline(new float[] { 200, 350 }, new float[] { 150, 150 }));
		layout.add(new Polyline(new float[] { 0, 350 }, new float[] { 0, 0 }));
		layout.add(new Junction(125, 150));
		layout.add(new Junction(125, 0));
		layout.add(new TextLabel(Z1R, 10, 75));
		layout.add(new TextLabel(Z1I, 10, 50));
		layout.add(new TextLabel(Z2R, 340, 75, 1));
		layout.add(new TextLabel(Z2I, 340, 50, 1));
		layout.add(new TextLabel(SQ, 175, -25, 2));
		return layout;
	}

	private static ArrayList layoutBpCapSeries() {
		final ArrayList layout = new ArrayList();
		layout.add(new Component(100, 150, SchematicElement.CAPACITOR, C1, -25, 10, 25, 10));
		// In both bandpass pairs the horizontal part (C1 or L1) is the series part and the
		// vertical one (C2 or L2) the shunt part, matching valueA and valueB.
		layout.add(new Component(175, 50, SchematicElement.CAPACITOR_VERTICAL, C2, 10, 0, 10, -40));
		layout.add(new Polyline(new float[] { 0, 75 }, new float[] { 150, 150 }));
		layout.add(new Polyline(new float[] { 150, 350 }, new float[] { 150, 150 }));
		layout.add(new Polyline(new float[] { 175, 175 }, new float[] { 75, 150 }));
		layout.add(new Polyline(new float[] { 0, 350 }, new float[] { 0, 0 }));
		layout.add(new Junction(175, 150));
		layout.add(new Junction(175, 0));
		layout.add(new TextLabel(Z1R, 10, 75));
		layout.add(new TextLabel(Z1I, 10, 50));
		layout.add(new TextLabel(Z2R, 340, 75, 1));
		layout.add(new TextLabel(Z2I, 340, 50, 1));
		layout.add(new TextLabel(SQ, 175, -25, 2));
		return layout;
	}

	private static ArrayList layoutBpCapShunt() {
		final ArrayList layout = new ArrayList();
		layout.add(new Component(175, 150, SchematicElement.CAPACITOR, C1, -25, 10, 25, 10));
		// Shunt C2 at x=150 precedes series C1 for the shunt-first order.
		layout.add(new Component(150, 50, SchematicElement.CAPACITOR_VERTICAL, C2, 10, 0, 10, -40));
		layout.add(new Polyline(new float[] { 0, 150, 150 }, new float[] { 150, 150, 75 }));
		layout.add(new Polyline(new float[] { 225, 350 }, new float[] { 150, 150 }));
		layout.add(new Polyline(new float[] { 0, 350 }, new float[] { 0, 0 }));
		layout.add(new Junction(150, 150));
		layout.add(new Junction(150, 0));
		layout.add(new TextLabel(Z1R, 10, 75));
		layout.add(new TextLabel(Z1I, 10, 50));
		layout.add(new TextLabel(Z2R, 340, 75, 1));
		layout.add(new TextLabel(Z2I, 340, 50, 1));
		layout.add(new TextLabel(SQ, 175, -25, 2));
		return layout;
	}

	private static ArrayList layoutBpIndSeries() {
		final ArrayList layout = new ArrayList();
		layout.add(new Component(50, 150, SchematicElement.INDUCTOR, L1, 0, 20, 40, 20));
		layout.add(new Component(175, 125, SchematicElement.INDUCTOR_VERTICAL, L2, 20, -75, 20, -100));
		layout.add(new Polyline(new float[] { 0, 25 }, new float[] { 150, 150 }));
		layout.add(new Polyline(new float[] { 175, 350 }, new float[] { 150, 150 }));
		layout.add(new Polyline(new float[] { 0, 350 }, new float[] { 0, 0 }));
		layout.add(new Junction(175, 150));
		layout.add(new Junction(175, 0));
		layout.add(new TextLabel(Z1R, 10, 75));
		layout.add(new TextLabel(Z1I, 10, 50));
		layout.add(new TextLabel(Z2R, 340, 75, 1));
		layout.add(new TextLabel(Z2I, 340, 50, 1));
		layout.add(new TextLabel(SQ, 175, -25, 2));
		return layout;
	}

	private static ArrayList layoutBpIndShunt() {
		final ArrayList layout = new ArrayList();
		layout.add(new Component(150, 150, SchematicElement.INDUCTOR, L1, 0, 20, 40, 20));
		layout.add(new Component(125, 125, SchematicElement.INDUCTOR_VERTICAL, L2, 20, -75, 20, -100));
		layout.add(new Polyline(new float[] { 0, 125 }, new float[] { 150, 150 }));
		layout.add(new Polyline(new float[] { 275, 350 }, new float[] { 150, 150 }));
		layout.add(new Polyline(new float[] { 0, 350 }, new float[] { 0, 0 }));
		layout.add(new Junction(125, 150));
		layout.add(new Junction(125, 0));
		layout.add(new TextLabel(Z1R, 10, 75));
		layout.add(new TextLabel(Z1I, 10, 50));
		layout.add(new TextLabel(Z2R, 340, 75, 1));
		layout.add(new TextLabel(Z2I, 340, 50, 1));
		layout.add(new TextLabel(SQ, 175, -25, 2));
		return layout;
	}

	private double getFrequency() {
		return freq;
	}

	// interface methods

	@Override
	public final ComponentValue findNode(String nodeName, boolean afterCompute) {
		// The A value is the series part and B the shunt part, so L1 reads A for lowpass but B for
		// highpass. Names not drawn in the current layout, and the All placeholder, give null;
		// afterCompute is not read.
		MatchElement e = elements[index];
		switch (e.type) {
		case LowpassShunt:
		case LowpassSeries:
			if (nodeName.equals(L1))
				return new ComponentValue(this, nodeName, 7, e.valueA, e.resultA);
			if (nodeName.equals(C1))
				return new ComponentValue(this, nodeName, 4, e.valueB, e.resultB);
			return null;
		case HighpassShunt:
		case HighpassSeries:
			if (nodeName.equals(L1))
				return new ComponentValue(this, nodeName, 7, e.valueB, e.resultB);
			if (nodeName.equals(C1))
				return new ComponentValue(this, nodeName, 4, e.valueA, e.resultA);
			return null;
		case BandpassCapSeries:
		case BandpassCapShunt:
			if (nodeName.equals(C1))
				return new ComponentValue(this, nodeName, 4, e.valueA, e.resultA);
			if (nodeName.equals(C2))
				return new ComponentValue(this, nodeName, 4, e.valueB, e.resultB);
			return null;
		case BandpassIndSeries:
		case BandpassIndShunt:
			if (nodeName.equals(L1))
				return new ComponentValue(this, nodeName, 7, e.valueA, e.resultA);
			if (nodeName.equals(L2))
				return new ComponentValue(this, nodeName, 7, e.valueB, e.resultB);
			return null;
		default:
			return null;
		}
	}

	@Override
	public final ArrayList getPrimaryItems(boolean a) {
		// Part values come first, then the five label entries; without a Q the labels are still
		// emitted, empty, with the no-solution text in the Q slot.
		ArrayList ps = new ArrayList();
		final MatchElement e = currentElement();
		switch (e.type) {
		case LowpassSeries:
		case LowpassShunt:
			ps.add(new ComponentValue(this, C1, 6, e.valueB, e.resultB));
			ps.add(new ComponentValue(this, L1, 10, e.valueA, e.resultA));
			break;
		case HighpassSeries:
		case HighpassShunt:
			ps.add(new ComponentValue(this, C1, 6, e.valueA, e.resultA));
			ps.add(new ComponentValue(this, L1, 10, e.valueB, e.resultB));
			break;
		case BandpassCapSeries:
		case BandpassCapShunt:
			ps.add(new ComponentValue(this, C1, 6, e.valueA, e.resultA));
			ps.add(new ComponentValue(this, C2, 6, e.valueB, e.resultB));
			break;
		case BandpassIndSeries:
		case BandpassIndShunt:
			ps.add(new ComponentValue(this, L1, 10, e.valueA, e.resultA));
			ps.add(new ComponentValue(this, L2, 10, e.valueB, e.resultB));
			break;
		default:
			break;
		}
		if (e.hasQ()) {
			// Both impedances are recomputed from the rounded parts on each call.
			final Complex zin = forwardMatrix(e);
			final String zinRe = UnitFormatter.formatNumber(zin.getReal());
			ps.add(new ComponentValue(this, Z1R, -49, zinRe));
			final String zinIm = UnitFormatter.formatNumber(zin.getImaginary()) + " j";
			ps.add(new ComponentValue(this, Z1I, -49, zinIm));
			final Complex zout = reverseMatrix(e);
			final String zoutRe = UnitFormatter.formatNumber(zout.getReal());
			ps.add(new ComponentValue(this, Z2R, -49, zoutRe));
			final String zoutIm = UnitFormatter.formatNumber(zout.getImaginary()) + " j";
			ps.add(new ComponentValue(this, Z2I, -49, zoutIm));
			final String q = TheApp.formatString(R.string.ImpMatchSchQ1, UnitFormatter.formatNumber(e.q));
			ps.add(new ComponentValue(this, SQ, -49, q));
		} else {
			ps.add(new ComponentValue(this, Z1R, -49, ""));
			ps.add(new ComponentValue(this, Z1I, -49, ""));
			ps.add(new ComponentValue(this, Z2R, -49, ""));
			ps.add(new ComponentValue(this, Z2I, -49, ""));
			final String q = TheApp.getStringById(R.string.SchNoSolution);
			ps.add(new ComponentValue(this, SQ, -49, q));
		}
		return ps;
	}

	@Override
	public final float[][] getCurve() {
		// Constant; it does not depend on the computed section.
		return new float[][] { { 1, 1 }, { 1, 1 }, { 1 }, { 1 } };
	}

	@Override
	public final ArrayList getSecondaryItems(boolean a) {
		final ArrayList bl = new ArrayList();
		// Zero only before the first computeTable, since each solve stores at least the
		// placeholder.
		if (totalCombinations > 0) {
			final MatchElement e = currentElement();
			if (e.hasQ()) {
				bl.add(new InfoRow(TheApp.getStringById(R.string.ImpMatchType), e.type.toString()));
				bl.add(new InfoRow(TheApp.getStringById(R.string.ImpMatchZin), forwardMatrix(e).toDisplayString()));
				bl.add(new InfoRow(TheApp.getStringById(R.string.ImpMatchZout), reverseMatrix(e).toDisplayString()));
				final double f = getFrequency();
				final double q = e.q;
				bl.add(new InfoRow(TheApp.getStringById(R.string.ImpMatchQ), UnitFormatter.formatNumber(q)));
				// Bandwidth as f/Q: with the defaults, 10 MHz and Q 3, this is about 3.33 MHz.
				bl.add(new InfoRow(TheApp.getStringById(R.string.ImpMatchBand), UnitFormatter.formatHertz(f / q)));
			} else
				bl.add(new InfoRow("", TheApp.getStringById(R.string.SchNoSolution)));
		} else
			bl.add(new InfoRow("", TheApp.getStringById(R.string.SchNoSolution)));
		return bl;
	}

	@Override
	public final ArrayList getDisplayItems(final boolean b) {
		// The switch has no default, so the All placeholder falls through to the highpass-shunt
		// drawing.
		switch (currentElement().type) {
		case LowpassSeries:
			return layoutLpSeries();
		case LowpassShunt:
			return layoutLpShunt();
		case HighpassSeries:
			return layoutHpSeries();
		case HighpassShunt:
			return layoutHpShunt();
		case BandpassCapSeries:
			return layoutBpCapSeries();
		case BandpassCapShunt:
			return layoutBpCapShunt();
		case BandpassIndSeries:
			return layoutBpIndSeries();
		case BandpassIndShunt:
			return layoutBpIndShunt();
		}
		return layoutHpShunt();
	}

	@Override
	public final String getLabel(int index) {
		// index here is the parameter, so any stored slot can be labelled, not only the shown one.
		return elements[index].type.toString();
	}

	@Override
	public final int getVariableCount() {
		// Valid stage indexes run from 0 to this count minus one.
		return totalCombinations;
	}

	/**
	 * Clears the previous solve, then tries both part orders with both signs of a square root. The
	 * arrays are passed only to computeResponse; the frequency used is the field this.freq.
	 */
	@Override
	public final void computeTable(double[] omega, double[] sOmega, double[] freq) {
		totalCombinations = 0;
		index = 0;
		for (int i = 0; i < elements.length; i++) {
			elements[i] = null;
		}
		final double w = 2 * Math.PI * this.freq;
		// Series element at the input, shunt element across the load: the shunt turns the load
		// admittance G + jB into G + jB' with Re(1/(G + jB')) = Rs, which needs Rs <= 1/G. The
		// series reactance then cancels the rest and the source reactance (conjugate match).
		final double gl = loadRe / (loadRe * loadRe + loadIm * loadIm);
		final double bl = -loadIm / (loadRe * loadRe + loadIm * loadIm);
		if (gl / srcRe >= gl * gl) {
			// Sign +1 gives Q 3, x = -50 + 75 = 25 and shunt 0.02 S, a lowpass pair of about 398
			// nH and 318 pF; sign -1 gives x = -125 and shunt -0.004 S, a highpass pair of about
			// 127 pF and 3.98 µH. A zero root yields the same section twice, and addElement keeps
			// one.
			for (int sign = 1; sign >= -1; sign -= 2) {
				final double b = sign * Math.sqrt(gl / srcRe - gl * gl);
				// Q is b/gl at the shunt node; addSolution stores its absolute value.
				addSolution(true, b / gl, -srcIm + b * srcRe / gl, b - bl, w);
			}
		}
		// Shunt element at the input, series element next to the load: the series reactance turns
		// the load into R + jX' with Re(1/(R + jX')) = Gs, which needs R <= 1/Gs.
		final double gs = srcRe / (srcRe * srcRe + srcIm * srcIm);
		// Defaults: gs = 25/3125 = 0.008 and bs = -0.016, so x² = 6250 - 2500 = 3750, x ≈ ±61.2
		// and Q ≈ 1.22.
		final double bs = -srcIm / (srcRe * srcRe + srcIm * srcIm);
		if (loadRe / gs >= loadRe * loadRe) {
			for (int sign = 1; sign >= -1; sign -= 2) {
				final double x = sign * Math.sqrt(loadRe / gs - loadRe * loadRe);
				// The shunt term -bs + x·gs/loadRe cancels the susceptance -x·gs/loadRe left by
				// the load branch, so the admittance seen is gs - j·bs.
				addSolution(false, x / loadRe, x - loadIm, -bs + x * gs / loadRe, w);
			}
		}
		// A type chosen in the editor that has no solution here still gets an entry, shown as
		// no solution.
		if (totalCombinations == 0) {
			// A Q of 0 makes hasQ false, so the impedance and Q labels show the no-solution text.
			addElement(new MatchElement(selectedType, 0, -1, -1));
		}
		// Rounding runs on every stored entry, the placeholder included.
		computeResponse(omega, sOmega, freq);
	}

	/**
	 * Adds one L section from its series reactance x and shunt susceptance b at angular frequency
	 * w, when its type is the one chosen (or All). The part values are the series element's
	 * first, as forwardMatrix reads them: an inductor for a positive reactance or a negative
	 * susceptance, else a capacitor.
	 */
	private void addSolution(boolean seriesFirst, double q, double x, double b, double w) {
		// An x of exactly 0 falls on the capacitor side; a b of exactly 0 takes the highpass or
		// inductor-bandpass branch.
		final MatchType t;
		if (x > 0)
			t = b > 0 ? (seriesFirst ? MatchType.LowpassSeries : MatchType.LowpassShunt)
					: (seriesFirst ? MatchType.BandpassIndSeries : MatchType.BandpassIndShunt);
		else
			t = b > 0 ? (seriesFirst ? MatchType.BandpassCapSeries : MatchType.BandpassCapShunt)
					: (seriesFirst ? MatchType.HighpassSeries : MatchType.HighpassShunt);
		if (selectedType != MatchType.All && selectedType != t)
			return;
		// Worked: x = 25 at ω ≈ 6.283e7 gives L = x/ω ≈ 398 nH, and b = 0.02 gives C = b/ω ≈ 318
		// pF.
		addElement(new MatchElement(t, Math.abs(q), x > 0 ? x / w : -1 / (w * x), b < 0 ? -1 / (w * b) : b / w));
	}

	@Override
	public final void onStageChanged(int stageIndex) {
		// Precondition: stageIndex is below getVariableCount, since currentElement reads
		// elements[index] directly and unfilled slots are null.
		index = stageIndex;
	}

	@Override
	public final void computeResponse(double[] omega, double[] sOmega, double[] freq) {
		// sOmega becomes the capacitor series and freq the inductor series in computeValues; omega
		// is not read.
		for (int i = 0; i < totalCombinations; i++) {
			elements[i].computeValues(sOmega, freq);
		}
	}

	@Override
	public final void calculate(DataMap p) throws AnalysisException {
		srcRe = p.getDouble(Z1R);
		srcIm = p.getDouble(Z1I);
		loadRe = p.getDouble(Z2R);
		loadIm = p.getDouble(Z2I);

		// Hertz; the matrix methods use 2·π·freq. The F0 entry is asked in MHz.
		freq = p.getDouble(F0) * 1e6;
		
		// The constructor registers the Type entry with MatchType values, which this cast relies
		// on.
		selectedType = (MatchType) p.getObject(Type);
	}

	ReactiveMatching(int id) {
		super(LumpedNetworkType.ImpMatchingReactiveL, id);

		// Defaults are a 25+j50 source, a 50+j100 load, 10 MHz and type All. Real parts range from
		// 0 to 1e4, imaginary parts ±1e4, and frequency 1e-6 to 1e6 MHz.
		final AbstractMap m = getContext();
		m.put(Z1R, new Message(3, R.string.ImpMatchInZsrcRe, "25", 0.0, 1.0e4));
		m.put(Z1I, new Message(3, R.string.ImpMatchInZsrcIm, "50", -1.0e4, 1.0e+4));
		m.put(Z2R, new Message(3, R.string.ImpMatchInZloadRe, "50", 0.0, 1.0e+4));
		m.put(Z2I, new Message(3, R.string.ImpMatchInZloadIm, "100", -1.0e+4, 1.0e4));
		m.put(F0, new Message(3, R.string.ImpMatchInFreqMHz, "10", 1e-6, 1e6));
		m.put(Type, new Message(5, R.string.ImpMatchInType, MatchType.All, MatchType.values()));
	}

	private MatchElement currentElement() {
		return elements[index];
	}

	private void addElement(MatchElement e) {
		// contains check
		for (int i = 0; i < totalCombinations; i++) {
			// A section equal to a stored one is dropped, so the first of two near-identical
			// sections wins.
			if (elements[i].equals(e)) {
				return;
			}
		}
		elements[totalCombinations++] = e;
	}

	/**
	 * Each label is read from resources once, when the enum is initialized; toString returns it
	 * for getLabel and getSecondaryItems.
	 */
	private enum MatchType {
		All(R.string.ImpMatchInAll), LowpassSeries(R.string.ImpMatchInLPSeries), LowpassShunt(R.string.ImpMatchInLPShunt), HighpassSeries(R.string.ImpMatchInHPSeries), HighpassShunt(
				R.string.ImpMatchInHPShunt), BandpassCapSeries(R.string.ImpMatchInBPCapSeries), BandpassCapShunt(R.string.ImpMatchInBPCapShunt), BandpassIndSeries(R.string.ImpMatchInBPIndSeries), BandpassIndShunt(R.string.ImpMatchInBPIndShunt);

		private final String label;

		private MatchType(int resId) {
			label = TheApp.getStringById(resId);
		}

		@Override
		public final String toString() {
			return label;
		}
	}

	/**
	 * One candidate section: valueA is the series part and valueB the shunt part as solved;
	 * resultA and resultB start equal to them until computeValues rounds them.
	 */
	private static final class MatchElement implements Serializable {

		private final MatchType type;
		private final double q, valueA, valueB;
		private double resultA, resultB;

		private MatchElement(MatchType type, double q, double valueA, double valueB) {
			this.type = type;
			this.q = q;
			this.valueA = valueA;
			resultA = valueA;
			this.valueB = valueB;
			resultB = valueB;
		}

		private boolean hasQ() {
			// Zero for the placeholder; getPrimaryItems and getSecondaryItems branch on it.
			return q > 0;
		}

		// capacitor values are snapped to the first series, inductor values to the second
		private void computeValues(double[] omega, double[] freq) {
			switch (type) {
			case LowpassSeries:
			case LowpassShunt:
				resultA = Solver.roundToSeries(valueA, freq);
				resultB = Solver.roundToSeries(valueB, omega);
				break;
			case HighpassSeries:
			case HighpassShunt:
				resultA = Solver.roundToSeries(valueA, omega);
				resultB = Solver.roundToSeries(valueB, freq);
				break;
			case BandpassCapSeries:
			case BandpassCapShunt:
				resultA = Solver.roundToSeries(valueA, omega);
				resultB = Solver.roundToSeries(valueB, omega);
				break;
			case BandpassIndSeries:
			case BandpassIndShunt:
				resultA = Solver.roundToSeries(valueA, freq);
				resultB = Solver.roundToSeries(valueB, freq);
				break;
			}
		}

		@Override
		public final boolean equals(Object obj) {
			// Values within 0.01% relative count as equal, regardless of type or Q; for example
			// 1.0e-9 and 1.00005e-9 match. addElement relies on this to drop repeated roots.
			if (this == obj) {
				return true;
			}
			if (obj == null || MatchElement.class != obj.getClass()) {
				return false;
			}
			final MatchElement e = (MatchElement) obj;
			return (Math.abs((e.valueA / valueA) - 1) < 0.0001) && (Math.abs((e.valueB / valueB) - 1) < 0.0001);
		}
	}
}
