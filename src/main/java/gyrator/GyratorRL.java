/*
 * Designs and models a grounded simulated inductor built from one op-amp with R1, R2 and C1.
 * calculate stores the requested series resistance, inductance and highest frequency. computeTable
 * turns them into a GBW and ideal part values, then ends with computeResponse, which rounds the
 * parts into r1, r2 and c1. Every readout, the resonance and both fillPoints curves use the
 * rounded fields, so computeTable or computeResponse must run first. Curve 0 traces the target R +
 * jωL and curve 1 the modeled circuit impedance.
 */
package gyrator;

import schematic.Component;
import schematic.Ellipse;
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
import calc2.SimulationResult;
import calc2.Solver;
import calc2.UnitFormatter;

import numeric.Complex;

import java.util.AbstractMap;
import java.util.ArrayList;

final class GyratorRL
    extends CircuitComponent
    implements SimulationResult
{
    private double maxVoltage;
    private double tolerance;
    /**
     * Highest frequency in hertz; it drives both the GBW design and the plot scale.
     */
    private double maxFreq;
    /**
     * Unrounded values from computeTable, listed beside the rounded ones in findNode and
     * getPrimaryItems.
     */
    private double r1Value, r2Value, c1Value;
    /**
     * Values after computeResponse rounds them; the curves, resonance and readouts all read these.
     */
    private double r1, r2, c1;
    private double gbw;
    /**
     * Target series resistance in ohms and inductance in henries.
     */
    private double impedanceReal, impedanceImag;

    public GyratorRL(int id)
    {
        super(GyratorType.ObvevioRL, id);
        maxVoltage = maxFreq = tolerance = 0;
        r1Value = r2Value = c1Value = -1;
        // Before any design the parts are -1 and GBW is 0, so the simulated inductance would be
        // -1.
        r1 = r2 = c1 = -1;
        gbw = 0;
        impedanceReal = impedanceImag = 0;
        // The keys R, Ind and Freq are the ones calculate reads, with default texts 100, 10000 and
        // 20k.
        final AbstractMap rc = getContext();
        rc.put("R", new Message(3, R.string.ObvevioInR, "100", 1.0, 10000.0));
        rc.put("Ind", new Message(3, R.string.ObvevioInIndUh, "10000", 1E-3, 1E9));
        rc.put("Freq", new Message(3, R.string.ObvevioInMaxFr, "20k", 1.0, 1E6));
    }

    /**
     * 1/(ωC1) with the rounded C1; 2 nF at ω = 1e6 rad/s gives 500 Ω.
     */
    private double capacitorReactance(double angularFreq)
    {
        return 1.0d / (angularFreq * c1);
    }

    /**
     * Static layout: an inductor symbol built from primitives, one op-amp U1, R1 in series, C1,
     * and R2 standing at x = 200 over a ground, with a second ground at x = 50.
     */
    static ArrayList<SchematicElement> buildSchematic()
    {
        ArrayList<SchematicElement> display = new ArrayList<>();
        // The four pieces form the L symbol: two straight leads and two arcs.
        SchematicElement[] schemaElements = new SchematicElement[4];
        schemaElements[0] = new Polyline(SchematicElement.WIRE, new float[]{0, 0}, new float[]{25, 0});
        schemaElements[1] = new Polyline(SchematicElement.WIRE, new float[]{0, 0}, new float[]{-50, -75});
        schemaElements[2] = new Ellipse(0, -12.5f, 12.5f, 270, 180, SchematicElement.WIRE);
        schemaElements[3] = new Ellipse(0, -37.5f, 12.5f, 270, 180, SchematicElement.WIRE);
        display.add(new Component(0, 100, schemaElements, "L", 20, -35, 10, -75));
        SchematicElement[] ICSymbol = SchematicElement.OPAMP;
        String TextString = TheApp.getStringById(R.string.ICMinGBW);
        display.add(new Component(250, 125, ICSymbol, "U1", 40, -10, 40, -100, new Component.ComponentLabel[]{new Component.ComponentLabel(TextString, 40, -125)}));
        display.add(new Component(125, 150 , SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
        display.add(new Component(200, 25 , SchematicElement.RESISTOR_VERTICAL, "R2", 20, -40, 20, -60));
        display.add(new Component(125, 50 , SchematicElement.CAPACITOR, "C1", 0, 30, 25, 10));
        display.add(new Component(50, -50 , SchematicElement.GROUND));
        display.add(new Component(200, -50 , SchematicElement.GROUND));
        // The input rail at y = 150 feeds R1 and drops at x = 100 to C1.
        display.add(new Polyline(new float[]{0, 100, 100}, new float[]{150, 150, 50}));
        display.add(new Polyline(new float[]{0, 50, 50}, new float[]{0, 0, -50}));
        // C1's right side joins the top of R2 at the junction (200, 50).
        display.add(new Polyline(new float[]{175, 200}, new float[]{50, 50}));
        display.add(new Polyline(new float[]{200, 200, 400, 400}, new float[]{100, 150, 150, 75}));
        display.add(new Junction(100, 150));
        display.add(new Junction(200, 50));
        display.add(new Junction(200, 150));
        // R, F and C here, and L above, share names with the entries getPrimaryItems adds.
        display.add(new TextLabel("R", 10, 110, 8));
        display.add(new TextLabel("F", 50, -125));
        display.add(new TextLabel("C", 50, -150));
        return display;
    }

    /**
     * Curve 0 writes the target R + jωL into out, which must be at least as long as freq; 10 kHz
     * with 100 Ω and 10 mH gives 100 + j628 Ω.
     */
    private Complex[] fillSeriesImpedance(double[] freq, Complex[] out)
    {
        for (int i = 0, n = freq.length; i < n; i++) {
            final double angularFreq = freq[i] * 6.283185307179586;
            out[i] = new Complex(impedanceReal, impedanceImag * angularFreq);
        }
        return out;
    }

    /**
     * L = C1·R1·R2 from the rounded parts; 1.57 nF, 100 Ω and 63.8 kΩ give about 10.0 mH.
     */
    private double inductance()
    {
        return c1 * r1 * r2;
    }

    /**
     * 1/(ω²L), the capacitance resonating with ind; ω = 2e5 rad/s with 10 mH gives 2.5 nF.
     */
    private double capacitanceFrom(double angularFreq, double ind)
    {
        return 1 / (angularFreq * angularFreq * ind);
    }

    // Resonance angular frequency, taking the op-amp gain-bandwidth into account
    private double resonanceAngularFreq()
    {
        // Built from the rounded parts; if a radicand goes negative, Math.sqrt yields NaN and the
        // resonance-based readouts show it.
        final double w = gbw * 6.283185307179586;
        final double a = Math.sqrt(c1), b = c1 * w, bR2 = b * r2;
        double w1 = Math.sqrt(w * r2 * ((r2 + r1 + r1) * b + 2) * ((r2 - r1) * bR2 + r1) * ((r2 + r1) * bR2 + r2 + r2 + r1)) * w;
        w1 = Math.sqrt(w1 - w * w * r1 * a * (r2 + r2 + r1));
        return w1 / Math.sqrt(a * ((((b * r1 + 1) * 2 + bR2) * bR2 * r2 + r1 + r1) * r2 + r1 * r1));
    }

    /**
     * Ratio of asq + bIm·jω + cRe·(jω)² over twoPiGbw + cIm·jω + dRe·(jω)². Here the constant is
     * 2π·GBW, where the two-op-amp version uses 4π·GBW.
     */
    private Complex[] fillComplexImpedance(double[] freq, Complex[] out)
    {
        // Fill complex impedance
        final double twoPiGbw = 6.283185307179586 * gbw;
        // At ω = 0 the ratio is asq/twoPiGbw = R1. As ω grows it tends to cRe/dRe = R1·R2/(R1 +
        // R2), R1 in parallel with R2: about 99.8 Ω for 100 Ω and 63.8 kΩ.
        final double asq = twoPiGbw * r1;
        final double bIm = (twoPiGbw * c1 * r2 + 1) * r1;
        final double cRe = c1 * r1 * r2;
        final double cIm = twoPiGbw * c1 * r1 + 1;
        final double dRe = c1 * (r1 + r2);
        for (int i = 0, size = freq.length; i < size; i++) {
            final double angularFreq = freq[i] * 6.283185307179586;
            // (jω)² is real, so cRe and dRe feed the real parts.
            final double p2 = -angularFreq * angularFreq;
            final Complex az = new Complex(asq + cRe * p2, bIm * angularFreq);
            // The denominator goes in as real and imaginary parts.
            out[i] = az.divide(twoPiGbw + dRe * p2, cIm * angularFreq);
        }
        return out;
    }

    @Override
    public final Complex[] fillPoints(int t, double[] scale, Complex[] output)
    {
        // 0 selects the target curve and 1 the circuit model, in the order of getNames and within
        // getCount's 2; other values return null.
        switch (t) {
        case 0:
            return fillSeriesImpedance(scale, output);
        case 1:
            return fillComplexImpedance(scale, output);
        default:
            return null;
        }
    }

    @Override
    public final double[] getValues(int type)
    {
        // A value exists only for type 1: fmax in hertz.
        return 1 == type ? new double[]{maxFreq} : null;
    }

    @Override
    public final ComponentValue findNode(String name, boolean v)
    {
        // Returns the ideal and rounded value of a part, or null for an unknown name; U1 shows gbw
        // in both slots.
        switch (name) {
        default:
            return null;
        case "R1":
            return new ComponentValue(this, name, 1, r1Value, r1);
        case "R2":
            return new ComponentValue(this, name, 1, r2Value, r2);
        case "C1":
            return new ComponentValue(this, name, 4, c1Value, c1);
        case "U1":
            return new ComponentValue(this, name, -18, gbw, gbw);
        }
    }

    @Override
    public final ArrayList<ComponentValue> getPrimaryItems(boolean scalar)
    {
        ArrayList<ComponentValue> data = new ArrayList<>();
        data.add(new ComponentValue(this, "R1", 1, r1Value, r1));
        data.add(new ComponentValue(this, "R2", 1, r2Value, r2));
        // Resonance from the rounded parts and GBW, in rad/s.
        final double freq = resonanceAngularFreq();
        String twr = TheApp.getStringById(R.string.ICZ);
        final double capImp = capacitorReactance(freq);
        // C1's reactance at that resonance, with the frequency shown as ω/2π in hertz.
        data.add(new ComponentValue(this, "C1", 4, c1Value, c1).addRow(twr, UnitFormatter.formatOhms(capImp) + " @ " + UnitFormatter.formatHertz(freq / 6.283185307179586)));
        twr = TheApp.getStringById(R.string.LblOA);
        data.add(new ComponentValue(this, "U1", 47, twr).addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gbw)));
        // These entries fill the schematic labels R, L, F and C with the rounded R1, the simulated
        // L, the resonance and its matching capacitance.
        twr = UnitFormatter.formatResistanceCompact(r1);
        data.add(new ComponentValue(this, "R", -49, twr));
        final double ind = inductance();
        twr = UnitFormatter.formatHenrysCompact(ind);
        data.add(new ComponentValue(this, "L", -49, twr));
        twr = TheApp.formatString(R.string.ObvevioSchF1, UnitFormatter.formatHertz(freq / 6.283185307179586));
        data.add(new ComponentValue(this, "F", -49, twr));
        twr = TheApp.formatString(R.string.ObvevioSchC1, UnitFormatter.formatFarads(capacitanceFrom(freq, ind)));
        data.add(new ComponentValue(this, "C", -49, twr));
        return data;
    }

    @Override
    public final ArrayList<?> getSecondaryItems(boolean scalar)
    {
        ArrayList<InfoRow> data = new ArrayList<>();
        final double ind = inductance();
        final double freq = resonanceAngularFreq();
        // Row-form copy of the L, F and C figures, plus the designed GBW.
        data.add(new InfoRow(TheApp.getStringById(R.string.ObvevioInd), UnitFormatter.formatHenrys(inductance())));
        data.add(new InfoRow(TheApp.getStringById(R.string.ObvevioResonance), UnitFormatter.formatHertz(freq / 6.283185307179586)));
        data.add(new InfoRow(TheApp.getStringById(R.string.ObvevioCap), UnitFormatter.formatFarads(capacitanceFrom(freq, ind))));
        data.add(new InfoRow(TheApp.getStringById(R.string.AmpGBW), UnitFormatter.formatHertz(gbw)));
        return data;
    }

    @Override
    public final ArrayList<SchematicElement> getDisplayItems(boolean scalar)
    {
        return buildSchematic();
    }

    @Override
    public final double getScale()
    {
        return maxFreq;
    }

    @Override
    public final String[] getNames()
    {
        // Title of curve 0 with the requested R and L, then the title of curve 1.
        final String[] TITLES = {
            TheApp.formatString(R.string.ObvevioImpRL2, UnitFormatter.formatResistance(impedanceReal), UnitFormatter.formatHenrys(impedanceImag)),
            TheApp.getStringById(R.string.ObvevioRLImp)
        };
        return TITLES;
    }

    /**
     * R1 is the series resistance asked for and L = R1·R2·C1. The GBW, ω²L/(4π·R1) with ω = 2π·4·fmax
     * and L/R1 raised to (2/fmax)²·R1/L when that is larger (both are 100 µs at the defaults), puts
     * the resonance (about sqrt(2π·GBW·R1/L)) at 2.8 times the highest frequency or above and keeps
     * the inductance error of the finite GBW as small as at the defaults, 2 MHz for them; C1 =
     * (1 − tolerance) / (π·R1·GBW) keeps its pole clear of the GBW, and R2 = L / (R1·C1). The
     * defaults give 1.57 nF and 63.8 kΩ.
     */
    @Override
    public final void computeTable(double[] table, double[] freqTable, double[] capTable)
    {
        // 2π·4·fmax, 502 655 rad/s at the 20 kHz default.
        final double w = maxFreq * 4 * 6.283185307179586;
        // Same expression as the two-op-amp design, so both give the same GBW for the same inputs.
        // The floor term gives 64π·R1/L at any fmax, and 16π·fmax²·L/R1 takes over above fmax =
        // 2·R1/L, which is 20 kHz for 100 Ω and 10 mH.
        gbw = w * w * Math.max(impedanceImag / impedanceReal, 4 * impedanceReal / (impedanceImag * maxFreq * maxFreq)) / 12.566370614359172;
        r1Value = impedanceReal;
        // At 40 kHz with 100 Ω and 10 mH, the 8.04 MHz GBW gives C1 ≈ 392 pF and then R2 ≈ 255 kΩ.
        c1Value = (1 - tolerance) / (Math.PI * r1Value * gbw);
        r2Value = impedanceImag / (r1Value * c1Value);
        // Rounds at the end so the rounded fields track each new design.
        computeResponse(table, freqTable, capTable);
    }

    @Override
    public final int getCount()
    {
        // One count per fillPoints case.
        return 2;
    }

    @Override
    public final void computeResponse(double[] table, double[] freqTable, double[] capTable)
    {
        // Resistors use table and C1 uses freqTable; the unrounded values are left in the *Value
        // fields.
        r1 = Solver.roundToSeries(r1Value, table);
        r2 = Solver.roundToSeries(r2Value, table);
        c1 = Solver.roundToSeries(c1Value, freqTable);
    }

    @Override
    public final boolean isSelected(int mode)
    {
        return false;
    }

    @Override
    public final String[] getLabels(int type)
    {
        // Text form of getValues for type 1.
        return 1 == type ? new String[]{UnitFormatter.formatHertz(maxFreq)} : null;
    }

    /**
     * The series resistance R and the inductance (entered in µH) make the reference R + jωL curve.
     * maxFreq, in hertz, feeds getScale, getValues and getLabels.
     */
    @Override
    public final void calculate(DataMap dataMap) throws AnalysisException
    {
        maxVoltage = 100.0d;
        // This feeds the 1 − tolerance factor that puts C1 1 % under its GBW-derived value.
        tolerance = 0.01d;
        maxFreq = dataMap.getDouble("Freq");
        impedanceReal = dataMap.getDouble("R");
        // Ind is entered in µH; the default 10000 becomes 0.01 H.
        impedanceImag = dataMap.getDouble("Ind") * 1e-6;
    }
}
