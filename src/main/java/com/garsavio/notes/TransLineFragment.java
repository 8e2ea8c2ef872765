/*
 * Shows reference material on transmission lines: a spinner picks one of five views, four of them
 * drawn as fixed schematics built from schematic elements and one as a computed
 * impedance-versus-frequency chart. onCreateView builds the UI top to bottom: a row with the
 * spinner and prev/next buttons, then a SchematicView and a ChartView sharing the rest of the
 * height. It registers this fragment as the spinner's listener and selects the start position from
 * the "sub" argument. onItemSelected shows one of the two views and rebuilds its content for the
 * chosen position; onClick steps the spinner with wrap-around, and getSelectedKey maps the
 * position through MODES. The spinner and both views are fields assigned in onCreateView, so every
 * other method depends on it having run first.
 */
package com.garsavio.notes;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.LengthUnit2;
import calc2.UnitFormatter;

import numeric.Complex;

import schematic.Ellipse;
import schematic.ArrowLine;
import schematic.Dimension;
import schematic.Component;
import schematic.SchematicElement;
import schematic.Junction;
import schematic.Polyline;
import schematic.TextLabel;

import ui2.ChartView;
import ui2.UiHelper;
import ui2.SchematicView;

import java.util.ArrayList;

/**
 * Секция "Длинные линии".
 */
public final class TransLineFragment extends DutyFragmentBase implements AdapterView.OnItemSelectedListener,
		View.OnClickListener
{
	/**
	 * Indexed by spinner position, so it must stay parallel to getLineTypeNames and the cases in
	 * onItemSelected (five entries); positions 1, 3 and 4 all map to "trans".
	 */
	private static final String[] MODES= { "home", "trans", "freq", "trans", "trans" };
	/**
	 * Assigned in onCreateView; null until then.
	 */
	private Spinner spinner= null;
	private SchematicView schematicView;
	private ChartView chartView;

	/** Построение графика импедансов. */
	private void buildImpedanceChart()
	{
		// Отрезок линии 30 см с Z0=50 Ом, разомкнутый и короткозамкнутый, в сравнении с эквивалентными C и L.
		final int nSamples= 200;
		// Capacity matches the sample count, so the list never grows while filling.
		final ArrayList<ChartView.Sample> points= new ArrayList<>(nSamples);

		// Sweep from 1 MHz to 10 GHz.
		final double firstValue= 1.0E6, lastValue= 1.0E10; // Диапазоны прорисовки
		// c0 is the speed of light in m/s, so the line is modelled with velocity factor 1; the
		// open end is approximated by a very large resistive load (1e9 Ω) so the general
		// input-impedance formula can be reused for it.
		final double c0= 2.99792458E8, len= 0.3, Z0= 50, Zopen= 1.0E9, Zshort= 0; // Параметры линии.
		// Numerically C0 = 4·len/(π·c0·Z0) and L0 = 4·Z0·len/(π·c0); with len = 0.3 and Z0 = 50,
		// L0 = 60/(π·2.998e8) ≈ 6.37e-8 H. At fM8 both reactances equal Z0, the same magnitude the
		// shorted and open lines have there.
		final double C0= 2.5482419802605493e-11, L0= 6.370604950651373e-08; // Эквивалентные C и L.
		// Equals c0/(8·len) = 2.998e8/2.4 Hz; at this frequency len·w/c0 = π/4, so the tangent
		// below is exactly 1.
		final double fM8= 1.2491352416666667E08; // c/8L
		// Частоты идут в двоичном логарифмическом масштабе.
		final double base= Math.log(2), endBin= Math.log(lastValue)/base, startBin= Math.log(firstValue)/base;
		// Equal steps in log2 give a geometric frequency sweep; the base cancels out, so sample i
		// is firstValue·(1e4)^(i/199), giving 1 MHz at i=0 and 10 GHz at i=199.
		final double binSize= (endBin-startBin)/(nSamples-1);

		for (int i=0; i<nSamples; ++i)
		{
			// exp(binValue·ln 2) = 2^binValue, converting the bin back to hertz.
			final double binValue= binSize*i+startBin, currentF= Math.exp(binValue*base), w= 2*Math.PI*currentF;
			// Tangent of the electrical length θ = ω·len/c0; it passes through infinity at odd
			// multiples of c0/(4·len) ≈ 250 MHz, where the curves take very large values.
			final double movingTg= Math.tan(len*w/c0);

			// Входные импедансы разомкнутой и короткозамкнутой линии и реактансы C и L.
			final Complex Zo= new Complex(Zopen, movingTg*Z0).divide(1, Zopen*movingTg/Z0),
				Zs= new Complex(Zshort, movingTg*Z0).divide(1, movingTg*Zshort/Z0),
				Zc= new Complex(0, -1/(C0*w)),
				Zl= new Complex(0, w*L0)
			;

			// The impedances above follow the label formula Z1 = (Z2 + j·tgθ·Z)/(1 + j·tgθ·Z2/Z)
			// with Z2 set to Zopen or Zshort; for the short this reduces to j·Z0·tgθ. The order
			// here (C, L, open, shorted) must match the legend order and the series count passed
			// to setData.
			double[] values= new double[] {
				Zc.magnitude(), Zl.magnitude(),
				Zo.magnitude(), Zs.magnitude(),
			};
			// The x value of each sample is the frequency in hertz.
			points.add(new ChartView.Sample(currentF, values));
		}

		// Each selection of the frequency view rebuilds the chart, so earlier annotations are
		// cleared before adding the new ones.
		chartView.clearAnnotations();
		// At fM8 all four curves meet: tgθ = 1 gives |Zs| = Z0, |Zo| ≈ Z0 (1e9/(j·2e7) = −j50) and
		// both C0 and L0 reactances equal 50 Ω.
		chartView.addPointMarker(-1, fM8, Z0,
				String.format("%1$s @ %2$s = c/8L", UnitFormatter.formatOhms(Z0), UnitFormatter.formatHertz(fM8)));
		// At 2·fM8 = c0/(4·len) the line is a quarter wave: θ = π/2, the shorted line's impedance
		// peaks and the open line's drops toward zero.
		chartView.addVerticalLine(-1, fM8*2);
		// The same 30 cm length, also converted to inches, goes into both line legend entries.
		final String lenS= UnitFormatter.formatWithUnit(30.0, LengthUnit2.cm);
		final String lenConv= UnitFormatter.formatConverted(30.0, LengthUnit2.cm, LengthUnit2.inch);
		// Entry order must match the value order in each sample: capacitor, inductor, open line,
		// shorted line.
		chartView.addLegend(new String[] {
				TheApp.formatString(R.string.NoteChartTransmissionCap1, UnitFormatter.formatFarads(C0)),
				TheApp.formatString(R.string.NoteChartTransmissionInd1, UnitFormatter.formatHenrys(L0)),
				TheApp.formatString(R.string.NoteChartTransmissionOpen3, UnitFormatter.formatOhms(Z0),
						lenS, lenConv),
				TheApp.formatString(R.string.NoteChartTransmissionShorted3, UnitFormatter.formatOhms(Z0),
						lenS, lenConv),
		}, 0);
		// The 4 is the number of values per sample; the two formatters label the frequency axis
		// and the impedance axis.
		chartView.setData(points, 4, 3, null, 0, UnitFormatter::formatHertz, UnitFormatter::formatOhms);
	}

	/** Построение схемы согласования иммпедансов. */
	private static ArrayList buildMatchingSchematic()
	{
		// Raw list of schematic elements handed to SchematicView.setSchematic by onItemSelected;
		// the four diagrams are stacked by y coordinate.
		final ArrayList res= new ArrayList<>();

		// Трансформация импеданса отрезком линии.
		res.add(new Polyline(SchematicElement.FRAME, 0.1f,
				new float[] { 100, 100, 450, 450, 100 }, new float[] { 415, 485, 485, 415, 415 }));
		// The two conductors of the line segment, each drawn as a thick wire, with terminal
		// circles at both ends below.
		res.add(new Polyline(SchematicElement.WIRE, 7, new float[] { 100, 450 }, new float[] { 475, 475 }));
		res.add(new Polyline(SchematicElement.WIRE, 7, new float[] { 100, 450 }, new float[] { 425, 425 }));
		res.add(new Ellipse(100, 425, 7, 0, 360, SchematicElement.WIRE));
		res.add(new Ellipse(100, 475, 7, 0, 360, SchematicElement.WIRE));
		res.add(new Ellipse(450, 425, 7, 0, 360, SchematicElement.WIRE));
		res.add(new Ellipse(450, 475, 7, 0, 360, SchematicElement.WIRE));
		// Load Z2 sits right of the segment; the two polylines after it bend the conductor ends to
		// its terminals.
		res.add(new Component(500, 475, SchematicElement.RESISTOR_VERTICAL, "", 20, 20, "Z2", 20, -35));
		res.add(new Polyline(
				new float[] { 450, 475, 475, 500 }, new float[] { 475, 475, 500, 500 }));
		res.add(new Polyline(
				new float[] { 450, 475, 475, 500 }, new float[] { 425, 425, 400, 400 }));
		// Arrows point into the segment's two ends to mark where Z1 and Z2 are seen.
		res.add(new ArrowLine(SchematicElement.ANNOTATION, 3, new float[] { 75, 100 }, new float[] { 450, 450 }).setArrows(0,2));
		res.add(new ArrowLine(SchematicElement.ANNOTATION, 3, new float[] { 425, 450 }, new float[] { 450, 450 }).setArrows(0,2));
		res.add(new TextLabel(275, 450, "Z", 10));
		res.add(new TextLabel(110, 450, "Z1", 8));
		res.add(new TextLabel(415, 450, "Z2", 9));
		// Same input-impedance formula that buildImpedanceChart evaluates numerically.
		res.add(new TextLabel(300, 375, "Z1 = [Z2 + j tg(2π L/λ) Z] / [1 + j tg(2π L/λ) Z2 / Z]", 2));

		// Полуволновой повторитель.
		res.add(new Polyline(SchematicElement.WIRE, 7, new float[] { 100, 500 }, new float[] { 300, 300 }));
		res.add(new Polyline(SchematicElement.WIRE, 7, new float[] { 100, 500 }, new float[] { 275, 275 }));
		res.add(new Ellipse(100, 275, 7, 0, 360, SchematicElement.WIRE));
		res.add(new Ellipse(100, 300, 7, 0, 360, SchematicElement.WIRE));
		res.add(new Ellipse(500, 275, 7, 0, 360, SchematicElement.WIRE));
		res.add(new Ellipse(500, 300, 7, 0, 360, SchematicElement.WIRE));
		// A segment of any whole number of half waves repeats its load impedance.
		res.add(new Dimension(null, 1, SchematicElement.ANNOTATION, "N λ/2, Z", 100, 500, 300, 325));
		res.add(new TextLabel(80, 287.5f, "Z1", 9));
		res.add(new TextLabel(520, 287.5f, "Z2", 8));
		res.add(new TextLabel(300, 250, "Z1 = Z2", 2));

		// Четвертьволновой трансформатор.
		res.add(new Polyline(SchematicElement.WIRE, 7, new float[] { 200, 400 }, new float[] { 175, 175 }));
		res.add(new Polyline(SchematicElement.WIRE, 7, new float[] { 200, 400 }, new float[] { 150, 150 }));
		res.add(new Ellipse(200, 150, 7, 0, 360, SchematicElement.WIRE));
		res.add(new Ellipse(200, 175, 7, 0, 360, SchematicElement.WIRE));
		res.add(new Ellipse(400, 150, 7, 0, 360, SchematicElement.WIRE));
		res.add(new Ellipse(400, 175, 7, 0, 360, SchematicElement.WIRE));
		// Odd multiples of a quarter wave transform Z2 to Z²/Z2; for Z1 = 50 Ω and Z2 = 200 Ω the
		// label formula gives Z = √(50·200) = 100 Ω.
		res.add(new Dimension(null, 1, SchematicElement.ANNOTATION, "(2 N − 1) λ/4, Z", 200, 400, 175, 200));
		res.add(new TextLabel(180, 162.5f, "Z1", 9));
		res.add(new TextLabel(420, 162.5f, "Z2", 8));
		res.add(new TextLabel(300, 125, "Z = √(Z1 Z2)", 2));

		// Трансформатор из двух отрезков.
		res.add(new ArrowLine(SchematicElement.ANNOTATION, 3, new float[] { 275, 325 }, new float[] { 37.5f, 37.5f }).setArrows(0,2));
		res.add(new Polyline(SchematicElement.WIRE, 7, new float[] { 100, 500 }, new float[] { 50, 50 }));
		res.add(new Polyline(SchematicElement.WIRE, 7, new float[] { 100, 500 }, new float[] { 25, 25 }));
		res.add(new Ellipse(100, 25, 7, 0, 360, SchematicElement.WIRE));
		res.add(new Ellipse(100, 50, 7, 0, 360, SchematicElement.WIRE));
		res.add(new Ellipse(300, 25, 7, 0, 360, SchematicElement.WIRE));
		res.add(new Ellipse(300, 50, 7, 0, 360, SchematicElement.WIRE));
		res.add(new Ellipse(500, 25, 7, 0, 360, SchematicElement.WIRE));
		res.add(new Ellipse(500, 50, 7, 0, 360, SchematicElement.WIRE));
		// Two segments of equal electrical length θ, one with impedance ZL and one with ZS; per
		// the label, R = 4 gives θ = atg(1/√5.25) ≈ 0.412 rad ≈ 23.6°.
		res.add(new Dimension(null, 1, SchematicElement.ANNOTATION, "ZL, θ", 100, 300, 50, 75));
		res.add(new Dimension(null, 1, SchematicElement.ANNOTATION, "ZS, θ", 300, 500, 50, 75));
		res.add(new TextLabel(80, 37.5f, "ZS", 9));
		res.add(new TextLabel(520, 37.5f, "ZL", 8));
		res.add(new TextLabel(300, 0, "θ = atg[1 / sqrt(R + 1/R + 1)], R = ZL / ZS", 2));

		return res;
	}

	/** Построение схемы для разомкнутой линии. */
	private static ArrayList buildOpenLineSchematic()
	{
		// The open line is drawn at four lengths, each with its equivalent lumped circuit to the
		// right; the conductor ends at x = 500 are left unjoined to show the open termination.
		final ArrayList res= new ArrayList<>();

		// λ/2.
		res.add(new Polyline(SchematicElement.WIRE, 7, new float[] { 100, 500 }, new float[] { 400, 400 }));
		res.add(new Polyline(SchematicElement.WIRE, 7, new float[] { 100, 500 }, new float[] { 375, 375 }));
		res.add(new Ellipse(100, 375, 7, 0, 360, SchematicElement.WIRE));
		res.add(new Ellipse(100, 400, 7, 0, 360, SchematicElement.WIRE));
		res.add(new Dimension(null, 1, SchematicElement.ANNOTATION, "λ/2", 100, 500, 400, 425));
		// For λ/2 the inductor and the capacitor above it are joined in parallel by the bent
		// polylines and the two junctions.
		res.add(new Component(575, 400, SchematicElement.INDUCTOR, "", 0, 20, 0, -25));
		res.add(new Component(625, 350, SchematicElement.CAPACITOR, "", 0, 20, 0, -40));
		res.add(new Polyline(new float[] { 525, 550 }, new float[] { 375, 375 }));
		res.add(new Polyline(new float[] { 700, 750 }, new float[] { 375, 375 }));
		res.add(new Polyline(new float[] { 550, 550, 600 }, new float[] { 400, 350, 350 }));
		res.add(new Polyline(new float[] { 675, 700, 700 }, new float[] { 350, 350, 400 }));
		res.add(new Junction(550, 375));
		res.add(new Junction(700, 375));

		// λ/4...λ/2.
		res.add(new Polyline(SchematicElement.WIRE, 7, new float[] { 200, 500 }, new float[] { 300, 300 }));
		res.add(new Polyline(SchematicElement.WIRE, 7, new float[] { 200, 500 }, new float[] { 275, 275 }));
		res.add(new Ellipse(200, 275, 7, 0, 360, SchematicElement.WIRE));
		res.add(new Ellipse(200, 300, 7, 0, 360, SchematicElement.WIRE));
		res.add(new Dimension(null, 1, SchematicElement.ANNOTATION, "λ/4 … λ/2", 200, 500, 300, 325));
		// Between λ/4 and λ/2 an open line acts as an inductor.
		res.add(new Component(575, 275, SchematicElement.INDUCTOR, "", 0, 20, 0, -25));
		res.add(new Polyline(new float[] { 525, 550 }, new float[] { 275, 275 }));
		res.add(new Polyline(new float[] { 700, 750 }, new float[] { 275, 275 }));

		// λ/4.
		res.add(new Polyline(SchematicElement.WIRE, 7, new float[] { 300, 500 }, new float[] { 200, 200 }));
		res.add(new Polyline(SchematicElement.WIRE, 7, new float[] { 300, 500 }, new float[] { 175, 175 }));
		res.add(new Ellipse(300, 175, 7, 0, 360, SchematicElement.WIRE));
		res.add(new Ellipse(300, 200, 7, 0, 360, SchematicElement.WIRE));
		res.add(new Dimension(null, 1, SchematicElement.ANNOTATION, "λ/4", 300, 500, 200, 225));
		// For λ/4 the inductor and capacitor share one row, so they appear in series.
		res.add(new Component(550, 175, SchematicElement.INDUCTOR, "", 0, 20, 0, -25));
		res.add(new Component(700, 175, SchematicElement.CAPACITOR, "", 0, 20, 0, -40));

		// < λ/4.
		res.add(new Polyline(SchematicElement.WIRE, 7, new float[] { 400, 500 }, new float[] { 100, 100 }));
		res.add(new Polyline(SchematicElement.WIRE, 7, new float[] { 400, 500 }, new float[] { 75, 75 }));
		res.add(new Ellipse(400, 75, 7, 0, 360, SchematicElement.WIRE));
		res.add(new Ellipse(400, 100, 7, 0, 360, SchematicElement.WIRE));
		res.add(new Dimension(null, 1, SchematicElement.ANNOTATION, " < λ/4", 400, 500, 100, 125));
		// Shorter than λ/4, an open line acts as a capacitor with reactance Z/tgθ, the open-end
		// case of the formula in buildMatchingSchematic.
		res.add(new Component(625, 75, SchematicElement.CAPACITOR, "", 10, 20, "Z / tg( 2π L/λ )", 20, -40, 2));
		res.add(new Polyline(new float[] { 525, 600 }, new float[] { 75, 75 }));
		res.add(new Polyline(new float[] { 675, 750 }, new float[] { 75, 75 }));

		return res;
	}

	/** Список типов секций. */
	static String[] getLineTypeNames()
	{
		// Order must match MODES and the cases in onItemSelected, since the spinner position
		// indexes all three.
		return new String[] {
			TheApp.getStringById(R.string.NoteTrLineRegions),
			TheApp.getStringById(R.string.NoteTrLineImp),
			TheApp.getStringById(R.string.NoteTrLineImpFreq),
			TheApp.getStringById(R.string.NoteTrLineShort),
			TheApp.getStringById(R.string.NoteTrLineOpen),
		};
	}

	/** Построение диаграммы областей применимости моделей линии. */
	private static ArrayList buildRegionsSchematic()
	{
		// Log-log grid with frequency across and length up and down: each decade is 85 units in x
		// and 75 in y, so the 510 × 450 frame spans six decades on each axis.
		final ArrayList res= new ArrayList<>();

		// Frame.
		final float x0= 100, y0= 50, x1= 610, y1= 500, tick= 10;
		// log10(2.54)·75 ≈ 30.4 units: 0.1 inch equals 2.54 mm, which sits that far along from the
		// 1 mm line, so the inch scale is the metre scale shifted by this amount.
		final float inchShift= (float) Math.log10(2.54)*75; // Сдвиг дюймовой шкалы относительно метровой.
		res.add(new Polyline(SchematicElement.GRID, 0.1f,
				new float[] { x0, x0, x1, x1, x0 }, new float[] { y0, y1, y1, y0, y0 }));
		// Interior decade ticks on the top and bottom edges at x = 185, 270, 355, 440, 525.
		for (float p= 185; p<x1; p+=85)
		{
			res.add(new Polyline(SchematicElement.GRID, 0.1f, new float[] { p, p }, new float[] { y0, y0+tick }));
			res.add(new Polyline(SchematicElement.GRID, 0.1f, new float[] { p, p }, new float[] { y1-tick, y1 }));
		}
		final float yInch= inchShift+y0;
		// The first inch tick is added separately because the loop below starts one decade further
		// on, at 125.
		res.add(new Polyline(SchematicElement.GRID, 0.1f, new float[] {x1-tick, x1}, new float[] {yInch, yInch}));
		// Each left tick at p also gets a matching right tick at p + inchShift, for inch values 1
		// through 10000.
		for (float p= 125; p<y1; p+= 75)
		{
			res.add(new Polyline(SchematicElement.GRID, 0.1f, new float[] {x0, x0+tick}, new float[] {p, p}));
			final float pInch= p+inchShift;
			res.add(new Polyline(SchematicElement.GRID, 0.1f, new float[] {x1-tick, x1}, new float[] {pInch, pInch}));
		}

		// Axes labels.
		double v= 0.001;
		// Labels run from 1 mm at y0 to 1 km at y1; float steps of 75 stay exact here, so the
		// inclusive bound draws the last label.
		for (float p= y0; p<=y1; p+=75, v*=10)
			res.add(new TextLabel(x0-10, p, UnitFormatter.formatMetres(v), 9));
		v= 0.1;
		// Inch labels start at 0.1 inch on the shifted line and stop at 10000 inches, the last one
		// before y1.
		for (float p= yInch; p<=y1; p+=75, v*=10)
			res.add(new TextLabel(x1+10, p, UnitFormatter.formatWithUnit(v, LengthUnit2.inch), 8));
		v= 10000;
		// Frequency labels from 10 kHz at x0 to 10 GHz at x1.
		for (float p= x0; p<=x1; p+=85, v*=10)
			res.add(new TextLabel(p, y0-25, UnitFormatter.formatHertz(v), 2));

		// Regions.
		res.add(new Polyline(SchematicElement.ANNOTATION, 0.1f,
				new float[] { 100, 312.5f, 584.5f }, new float[] { 387.5f, 297.5f, 50 }));
		// Vertical dividers drop from the sloped boundary to the bottom edge, splitting the area
		// below it into the four labelled regions.
		res.add(new Polyline(SchematicElement.ANNOTATION, 0.1f,
				new float[] { 312.5f, 312.5f }, new float[] { 297.5f, y1 }));
		res.add(new Polyline(SchematicElement.ANNOTATION, 0.1f,
				new float[] { 391.55002f, 391.55002f }, new float[] { 226.25f, y1 }));
		res.add(new Polyline(SchematicElement.ANNOTATION, 0.1f,
				new float[] { 511.40002f, 511.40002f }, new float[] { 117.5f, y1 }));
		res.add(new TextLabel(270, 125, TheApp.getStringById(R.string.NoteTrLineRegLumped), 2));
		res.add(new TextLabel(210.5f, 477.5f, TheApp.getStringById(R.string.NoteTrLineRegRC), 25));
		res.add(new TextLabel(346.5f, 477.5f, TheApp.getStringById(R.string.NoteTrLineRegLC), 25));
		res.add(new TextLabel(448.5f, 477.5f, TheApp.getStringById(R.string.NoteTrLineRegSkin), 25));
		res.add(new TextLabel(559, 477.5f, TheApp.getStringById(R.string.NoteTrLineRegDielectric), 25));

		res.add(new TextLabel(355, 0, TheApp.getStringById(R.string.NoteTrLineRegLegend), 2));

		return res;
	}

	/** Построение схемы для короткозамкнутой линии. */
	private static ArrayList buildShortedLineSchematic()
	{
		// Each shorted line is one closed polyline whose vertical segment at x = 500 is the short,
		// unlike the open-line drawing.
		final ArrayList res= new ArrayList<>();

		// λ/2.
		res.add(new Polyline(SchematicElement.WIRE, 7, new float[] { 100, 500, 500, 100 }, new float[] { 400, 400, 375, 375 }));
		res.add(new Ellipse(100, 375, 7, 0, 360, SchematicElement.WIRE));
		res.add(new Ellipse(100, 400, 7, 0, 360, SchematicElement.WIRE));
		res.add(new Dimension(null, 1, SchematicElement.ANNOTATION, "λ/2", 100, 500, 400, 425));
		// At λ/2 a shorted line is drawn as a series LC, the reverse of the open-line case.
		res.add(new Component(550, 375, SchematicElement.INDUCTOR, "", 0, 20, 0, -25));
		res.add(new Component(700, 375, SchematicElement.CAPACITOR, "", 0, 20, 0, -40));

		// λ/4...λ/2.
		res.add(new Polyline(SchematicElement.WIRE, 7, new float[] { 200, 500, 500, 200 }, new float[] { 300, 300, 275, 275 }));
		res.add(new Ellipse(200, 275, 7, 0, 360, SchematicElement.WIRE));
		res.add(new Ellipse(200, 300, 7, 0, 360, SchematicElement.WIRE));
		res.add(new Dimension(null, 1, SchematicElement.ANNOTATION, "λ/4 … λ/2", 200, 500, 300, 325));
		// Between λ/4 and λ/2 a shorted line acts as a capacitor.
		res.add(new Component(625, 275, SchematicElement.CAPACITOR, "", 0, 20, 0, -40));
		res.add(new Polyline(new float[] { 525, 600 }, new float[] { 275, 275 }));
		res.add(new Polyline(new float[] { 675, 750 }, new float[] { 275, 275 }));

		// λ/4.
		res.add(new Polyline(SchematicElement.WIRE, 7, new float[] { 300, 500, 500, 300 }, new float[] { 200, 200, 175, 175 }));
		res.add(new Ellipse(300, 175, 7, 0, 360, SchematicElement.WIRE));
		res.add(new Ellipse(300, 200, 7, 0, 360, SchematicElement.WIRE));
		res.add(new Dimension(null, 1, SchematicElement.ANNOTATION, "λ/4", 300, 500, 200, 225));
		res.add(new Component(575, 200, SchematicElement.INDUCTOR, "", 0, 20, 0, -25));
		res.add(new Component(625, 150, SchematicElement.CAPACITOR, "", 0, 20, 0, -40));
		res.add(new Polyline(new float[] { 525, 550 }, new float[] { 175, 175 }));
		res.add(new Polyline(new float[] { 700, 750 }, new float[] { 175, 175 }));
		// For λ/4 these polylines and junctions put the inductor and capacitor in parallel.
		res.add(new Polyline(new float[] { 550, 550, 600 }, new float[] { 200, 150, 150 }));
		res.add(new Polyline(new float[] { 675, 700, 700 }, new float[] { 150, 150, 200 }));
		res.add(new Junction(550, 175));
		res.add(new Junction(700, 175));

		// < λ/4.
		res.add(new Polyline(SchematicElement.WIRE, 7, new float[] { 400, 500, 500, 400 }, new float[] { 100, 100, 75, 75 }));
		res.add(new Ellipse(400, 75, 7, 0, 360, SchematicElement.WIRE));
		res.add(new Ellipse(400, 100, 7, 0, 360, SchematicElement.WIRE));
		res.add(new Dimension(null, 1, SchematicElement.ANNOTATION, " < λ/4", 400, 500, 100, 125));
		// Shorter than λ/4, a shorted line acts as an inductor with reactance Z·tgθ, matching
		// j·Z0·tgθ in buildImpedanceChart.
		res.add(new Component(575, 75, SchematicElement.INDUCTOR, "", 0, 20, "Z tg( 2π L/λ )", 50, -25, 2));
		res.add(new Polyline(new float[] { 525, 550 }, new float[] { 75, 75 }));
		res.add(new Polyline(new float[] { 700, 750 }, new float[] { 75, 75 }));
		return res;
	}

	@Override
	final String getSelectedKey()
	{
		// The position indexes MODES directly, so both must list entries in the same order.
		final int n= spinner.getSelectedItemPosition();
		return MODES[n];
	}

	@Override
	final String getSelectedLabel()
	{
		// The adapter holds the strings from getLineTypeNames, so the selected item is returned as
		// that label.
		return (String) spinner.getSelectedItem();
	}

	@Override
	public final void onItemSelected(final AdapterView parent, final View view, final int position, final long id)
	{
		// Stays null for the chart view, so the schematic is only replaced when a schematic view
		// was chosen.
		ArrayList ss= null;
		switch (position)
		{
			case 0: // Regions.
				chartView.setVisibility(View.GONE);
				schematicView.setVisibility(View.VISIBLE);
				ss= buildRegionsSchematic();
				break;
			case 1: // Matching.
				chartView.setVisibility(View.GONE);
				schematicView.setVisibility(View.VISIBLE);
				ss= buildMatchingSchematic();
				break;
			case 2: // Imp freq.
				// Only the chart is visible for this position; the schematic keeps its last
				// content but is hidden.
				schematicView.setVisibility(View.GONE);
				chartView.setVisibility(View.VISIBLE);
				buildImpedanceChart();
				break;

			case 3: // Shorted.
				chartView.setVisibility(View.GONE);
				schematicView.setVisibility(View.VISIBLE);
				ss= buildShortedLineSchematic();
				break;
			case 4: // Open.
				chartView.setVisibility(View.GONE);
				schematicView.setVisibility(View.VISIBLE);
				ss= buildOpenLineSchematic();
				break;
		}

		if (ss!=null)
			schematicView.setSchematic(ss);
	}

	// Переключение кнопками.
	@Override
	public void onClick(final View view)
	{
		int i, id;

		// The cases compare the view id with the same drawable ids passed to createToolbarButton
		// in onCreateView.
		switch (id= view.getId())
		{
			case R.drawable.ico_wizard_prev:
				i= spinner.getSelectedItemPosition()-1;
				// Wraps from the first position to the last, e.g. 0 → 4 with five items.
				if (i<0) i= spinner.getCount()-1;
				break;
			case R.drawable.ico_wizard_next:
				i= spinner.getSelectedItemPosition()+1;
				// Wraps from the last position back to 0.
				if (i>=spinner.getCount()) i= 0;
				break;
			default: return;
		}

		// Changing the selection makes the spinner call onItemSelected, which rebuilds the
		// displayed view.
		spinner.setSelection(i, false);
	}

	@Override
	public final void onNothingSelected(final AdapterView parent)
	{
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
		final Bundle savedInstanceState)
	{
		LinearLayout.LayoutParams lpStandard;
		View guiRoot;
		final Activity parent= getActivity();
		Spinner spinner;
		// The local and the field refer to the same spinner.
		spinner= this.spinner= new Spinner(parent);
		// The adapter's items come from getLineTypeNames, in the order MODES and onItemSelected
		// expect.
		DutyAdapter adapter= new DutyAdapter(parent, getLineTypeNames());
		spinner.setAdapter(adapter);

		// Интерфейс: спиннер с кнопками в верхней строке, ниже схема и график.
		schematicView= new SchematicView(parent, null, false);
		LinearLayout rootLayout= new LinearLayout(parent);
		rootLayout.setOrientation(LinearLayout.VERTICAL);

		// Zero height with weight 1 lets the schematic and the chart share all height below the
		// top row; since one is always GONE, the visible one fills it.
		lpStandard= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
		LinearLayout hs= new LinearLayout(parent);
		hs.addView(spinner, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
		hs.addView(UiHelper.createToolbarButton(parent, R.drawable.ico_wizard_prev, this));
		hs.addView(UiHelper.createToolbarButton(parent, R.drawable.ico_wizard_next, this));
		rootLayout.addView(hs, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		rootLayout.addView(schematicView, lpStandard);

		chartView= new ChartView(parent);
		rootLayout.addView(chartView, lpStandard);
		// Hidden at first; onItemSelected shows it only for the frequency view.
		chartView.setVisibility(View.GONE);
		guiRoot= rootLayout;

		// Both views are created before the listener is set and the start position is selected,
		// because onItemSelected dereferences both.
		spinner.setOnItemSelectedListener(this);
		// The "sub" argument is required: it is read from getArguments without a null check and
		// converted to a start position by the adapter.
		String key= getArguments().getString("sub");
		spinner.setSelection(adapter.positionOf(key));
		return guiRoot;
	}
}
