/*
 * Designs and models a floating simulated inductor built from two op-amps, each with its own R1,
 * R2 and C1. calculate stores the requested series resistance, inductance and highest frequency.
 * computeTable derives a GBW and ideal part values from them, then calls computeResponse, which
 * rounds the parts into r1, r2 and c1. The readouts, the resonance and both fillPoints curves read
 * those rounded fields, so they are valid only after computeTable or computeResponse has run.
 * Curve 0 is the requested R + jωL and curve 1 is the modeled impedance of the circuit.
 */
package gyrator;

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
import calc2.SimulationResult;
import calc2.Solver;
import calc2.UnitFormatter;

import numeric.Complex;

import java.util.AbstractMap;
import java.util.ArrayList;

final class GyratorFloatingRL
    extends CircuitComponent
    implements SimulationResult
{
    private double maxVoltage;
    private double tolerance;
    /**
     * Highest frequency of interest, in hertz; it sizes GBW in computeTable and also sets the plot
     * scale.
     */
    private double maxFreq;
    /**
     * Ideal part values from computeTable, before rounding; findNode and getPrimaryItems show them
     * beside the rounded ones.
     */
    private double r1Value, r2Value, c1Value;
    /**
     * Rounded part values set by computeResponse; every impedance, resonance and readout
     * calculation uses these.
     */
    private double r1, r2, c1;
    private double gbw;
    /**
     * Requested series resistance in ohms and inductance in henries: the target that curve 0 draws
     * and the design starts from.
     */
    private double impedanceReal, impedanceImag;

    public GyratorFloatingRL(int id)
    {
        super(GyratorType.ObvevioFloatingRL, id);
        maxVoltage = maxFreq = tolerance = 0;
        r1Value = r2Value = c1Value = -1;
        // Until computeTable runs, the parts hold -1 and GBW holds 0, so inductance() would return
        // -1·-1·-1 = -1 at that point.
        r1 = r2 = c1 = -1;
        gbw = 0;
        impedanceReal = impedanceImag = 0;
        // Registers the three inputs under the keys R, Ind and Freq that calculate reads back,
        // with default texts 100, 10000 and 20k.
        final AbstractMap rc = getContext();
        rc.put("R", new Message(3, R.string.ObvevioInR, "100", 1.0, 10000.0));
        rc.put("Ind", new Message(3, R.string.ObvevioInIndUh, "10000", 1E-3, 1E9));
        rc.put("Freq", new Message(3, R.string.ObvevioInMaxFr, "20k", 1.0, 1E6));
    }

    /**
     * Reactance magnitude 1/(ωC1) of the rounded C1, for example 1000 Ω at ω = 1e6 rad/s with 1
     * nF; getPrimaryItems evaluates it at the resonance.
     */
    private double capacitorReactance(double angularFreq)
    {
        return 1.0d / (angularFreq * c1);
    }

    /**
     * Static layout: the equivalent inductor L on the left, then an upper and a lower branch, each
     * with R1, C1, R2 and an op-amp. The lower passives sit at the negated y of the upper ones.
     */
    static ArrayList<SchematicElement> buildSchematic()
    {
        ArrayList<SchematicElement> display = new ArrayList<>();
        display.add(new Component(0, 50, SchematicElement.INDUCTOR_VERTICAL, "L", 20, -60, 10, -125));
        SchematicElement[] ICSymbol = SchematicElement.OPAMP;
        String TextString = TheApp.getStringById(R.string.ICMinGBW);
        // U1 and U2 carry the same minimum-GBW label, matching findNode, which reports the single
        // gbw for both.
        display.add(new Component(300, 175, ICSymbol, "U1", 50, 0, 50, -20, new Component.ComponentLabel[]{new Component.ComponentLabel(TextString, 50, -100)}));
        ICSymbol = SchematicElement.OPAMP_MIRRORED;
        TextString = TheApp.getStringById(R.string.ICMinGBW);
        display.add(new Component(300, -75, ICSymbol, "U2", 50, 0, 50, -20, new Component.ComponentLabel[]{new Component.ComponentLabel(TextString, 50, -100)}));
        display.add(new Component(175, 150 , SchematicElement.RESISTOR, "R1", 0, 40, 0, 20));
        display.add(new Component(175, 50 , SchematicElement.RESISTOR, "R2", -10, -35, 30, -35));
        display.add(new Component(175, 100 , SchematicElement.CAPACITOR, "C1", -30, 10, 25, 10));
        display.add(new Component(175, -150 , SchematicElement.RESISTOR, "R1", 0, -35, 0, -55));
        display.add(new Component(175, -50 , SchematicElement.RESISTOR, "R2", -10, 20, 30, 20));
        display.add(new Component(175, -100 , SchematicElement.CAPACITOR, "C1", -30, -25, 25, -25));
        // Rails at y = 150 and y = -150 lead from the inductor side into the upper and lower R1.
        display.add(new Polyline(new float[]{0, 150}, new float[]{150, 150}));
        display.add(new Polyline(new float[]{0, 150}, new float[]{-150, -150}));
        // These two wires cross-couple the halves: the upper R1/C1 node at x = 100 drops to the
        // lower R2 at y = -50, and the lower node at x = 125 rises to the upper R2 at y = 50.
        display.add(new Polyline(new float[]{100, 100, 150}, new float[]{150, -50, -50}));
        display.add(new Polyline(new float[]{125, 125, 150}, new float[]{-150, 50, 50}));
        display.add(new Polyline(new float[]{100, 150}, new float[]{100, 100}));
        display.add(new Polyline(new float[]{125, 150}, new float[]{-100, -100}));
        display.add(new Polyline(new float[]{225, 250, 250}, new float[]{100, 100, 50}));
        display.add(new Polyline(new float[]{225, 250, 250}, new float[]{-100, -100, -50}));
        display.add(new Polyline(new float[]{250, 250, 450, 450}, new float[]{150, 200, 200, 125}));
        display.add(new Polyline(new float[]{250, 250, 450, 450}, new float[]{-150, -200, -200, -125}));
        display.add(new Junction(100, 100));
        display.add(new Junction(100, 150));
        display.add(new Junction(125, -150));
        display.add(new Junction(125, -100));
        display.add(new Junction(250, -100));
        display.add(new Junction(250, 100));
        display.add(new Junction(250, -150));
        display.add(new Junction(250, 150));

        // The names R, F and C, and the component name L, match the entries that getPrimaryItems
        // adds under the same names.
        display.add(new TextLabel("R", 20, 50));
        display.add(new TextLabel("F", 50, -225));
        display.add(new TextLabel("C", 50, -250));
        return display;
    }

    /**
     * Curve 0 is the requested R + jωL at each frequency in hertz, written into out, which must be
     * at least as long as freq. For example, 1 kHz with 100 Ω and 10 mH gives 100 + j62.8 Ω.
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
     * Inductance the rounded parts simulate, L = C1·R1·R2; 1 nF, 100 Ω and 100 kΩ give 10 mH.
     */
    private double inductance()
    {
        return c1 * r1 * r2;
    }

    /**
     * Capacitance that resonates with ind at angularFreq, 1/(ω²L); ω = 1e5 rad/s with 10 mH gives
     * 10 nF.
     */
    private double capacitanceFrom(double angularFreq, double ind)
    {
        return 1 / (angularFreq * angularFreq * ind);
    }

    // Resonance angular frequency, taking the op-amp gain-bandwidth into account
    private double resonanceAngularFreq()
    {
        // Uses the rounded parts, so rounding moves the result. A negative radicand makes
        // Math.sqrt return NaN, which then carries into the resonance, C1 reactance and C
        // readouts.
        final double w = gbw * 6.283185307179586;
        final double b = c1 * w;
        final double twoR1 = r1 + r1;
        final double eightR1 = twoR1 * 4;
        final double root = Math.sqrt((r2 + twoR1) * ((r2 + eightR1) * b + 3) * (b * r2 * (r2 - twoR1) + twoR1));
        final double num = Math.sqrt(w * (root * (b * 2 * r2 + 2) + (3 * r2 * r2 - (r2 + 1) * eightR1) * b));
        return num / Math.sqrt(c1 * (b * r2 * r2 * (b * r2 * (r2 + eightR1) + (r2 + twoR1) * 4) + eightR1 * (r2 + twoR1)));
    }

    /**
     * Each point is the ratio of two quadratics in jω: asq + bIm·jω + cRe·(jω)² over
     * fourPiGbw + cIm·jω + dRe·(jω)², which tends to R1 at DC. The coefficients depend only on R1, R2, C1 and gbw, so they
     * are computed once before the loop.
     */
    private Complex[] fillComplexImpedance(double[] freq, Complex[] out)
    {
        // Fill complex impedance
        final double fourPiGbw = gbw * 12.566370614359172;
        final double asq = fourPiGbw * r1;
        final double bIm = (fourPiGbw * c1 * r2 + 2) * r1;
        // As ω grows, the quadratic terms dominate, so the ratio tends to cRe/dRe = 2·R1·R2/(4·R1
        // + R2); with R1 = 100 Ω and R2 = 100 kΩ that is about 199.2 Ω.
        final double cRe = (r1 + r1) * c1 * r2;
        final double cIm = fourPiGbw * c1 * (r1 + r1) + 1;
        final double dRe = (4 * r1 + r2) * c1;
        for (int i = 0, size = freq.length; i < size; i++) {
            final double angularFreq = freq[i] * 6.283185307179586;
            // p2 is (jω)², so the even-order terms land in the real part and the odd-order terms
            // in the imaginary part.
            final double p2 = -angularFreq * angularFreq;
            final Complex az = new Complex(asq + cRe * p2, bIm * angularFreq);
            // The denominator is passed as its real and imaginary parts.
            out[i] = az.divide(fourPiGbw + dRe * p2, cIm * angularFreq);
        }
        return out;
    }

    @Override
    public final Complex[] fillPoints(int t, double[] scale, Complex[] output)
    {
        // t picks the curve: 0 is the target R + jωL and 1 is the modeled circuit, matching
        // getCount's 2 and the order of getNames; any other t yields null.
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
        // Only type 1 has a value, the highest frequency in hertz; getLabels gives the matching
        // text.
        return 1 == type ? new double[]{maxFreq} : null;
    }

    @Override
    public final ComponentValue findNode(String name, boolean v)
    {
        // Each part reports its ideal and its rounded value. The op-amps are not rounded, so both
        // slots hold gbw. Unknown names give null.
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
        case "U2":
            return new ComponentValue(this, name, -18, gbw, gbw);
        }
    }

    @Override
    public final ArrayList<ComponentValue> getPrimaryItems(boolean scalar)
    {
        ArrayList<ComponentValue> data = new ArrayList<>();
        data.add(new ComponentValue(this, "R1", 1, r1Value, r1));
        data.add(new ComponentValue(this, "R2", 1, r2Value, r2));
        // Resonance and inductance here come from the rounded parts, so they can differ from the
        // request.
        final double freq = resonanceAngularFreq();
        String twr = TheApp.getStringById(R.string.ICZ);
        final double capImp = capacitorReactance(freq);
        // The C1 row adds its reactance at the resonance, with the frequency shown in hertz as
        // ω/2π.
        data.add(new ComponentValue(this, "C1", 4, c1Value, c1).addRow(twr, UnitFormatter.formatOhms(capImp) + " @ " + UnitFormatter.formatHertz(freq / 6.283185307179586)));
        twr = TheApp.getStringById(R.string.LblOA);
        data.add(new ComponentValue(this, "U1", 47, twr).addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gbw)));
        twr = TheApp.getStringById(R.string.LblOA);
        data.add(new ComponentValue(this, "U2", 47, twr).addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gbw)));
        twr = UnitFormatter.formatResistanceCompact(r1);
        // Entries R, L, F and C fill the same-named schematic labels: the rounded R1, the
        // simulated L, the resonance, and the capacitance that would resonate with that L there.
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
        // Gives the same figures as the L, F and C entries of getPrimaryItems, plus the designed
        // GBW, as plain rows.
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
        // The first title names the requested R and L of curve 0; the second titles curve 1.
        final String[] TITLES = {
            TheApp.formatString(R.string.ObvevioImpRL2, UnitFormatter.formatResistance(impedanceReal), UnitFormatter.formatHenrys(impedanceImag)),
            TheApp.getStringById(R.string.ObvevioRLImp)
        };
        return TITLES;
    }

    /**
     * R1 is the series resistance asked for and L = R1·R2·C1. The GBW, with L/R1 raised to
     * (2/fmax)²·R1/L when that is larger (both are 100 µs at the defaults), keeps the resonance
     * (about sqrt(4π·GBW·R1/L)) at four times the highest frequency or above and the inductance
     * error of the finite GBW as small as at the defaults, 2 MHz for them; C1 =
     * (1 − tolerance) / (2π·R1·GBW) keeps its pole clear of the GBW, and R2 = L / (R1·C1). The
     * defaults give 787 pF and 127 kΩ.
     */
    @Override
    public final void computeTable(double[] table, double[] freqTable, double[] capTable)
    {
        // w = 2π·4·fmax, which is 502 655 rad/s at 20 kHz.
        final double w = maxFreq * 4 * 6.283185307179586;
        // The second term of max sets a floor of 64π·R1/L whatever fmax is, 2.01 MHz for 100 Ω and
        // 10 mH. The first gives 16π·fmax²·L/R1, which wins above fmax = 2·R1/L; for example, 40
        // kHz with those parts needs 8.04 MHz.
        gbw = w * w * Math.max(impedanceImag / impedanceReal, 4 * impedanceReal / (impedanceImag * maxFreq * maxFreq)) / 12.566370614359172;
        r1Value = impedanceReal;
        // At 40 kHz with 100 Ω and 10 mH, the 8.04 MHz GBW gives C1 ≈ 196 pF and then R2 ≈ 510 kΩ.
        c1Value = (1 - tolerance) / (6.283185307179586 * r1Value * gbw);
        r2Value = impedanceImag / (r1Value * c1Value);
        // Ends by rounding, so r1, r2 and c1 follow each new design; calling computeResponse alone
        // re-rounds the same design against other tables.
        computeResponse(table, freqTable, capTable);
    }

    @Override
    public final int getCount()
    {
        // Two curves, matching the cases of fillPoints.
        return 2;
    }

    @Override
    public final void computeResponse(double[] table, double[] freqTable, double[] capTable)
    {
        // Resistors are rounded against table and C1 against freqTable; the ideal values stay in
        // r1Value, r2Value and c1Value for display.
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
        // C1 is scaled by 1 − tolerance, so it lands 1 % below the value the GBW alone sets.
        tolerance = 0.01d;
        maxFreq = dataMap.getDouble("Freq");
        impedanceReal = dataMap.getDouble("R");
        // The keys match those registered in the constructor; Ind arrives in µH and is scaled to
        // henries, so the default 10000 becomes 0.01 H.
        impedanceImag = dataMap.getDouble("Ind") * 1e-6;
    }
}
