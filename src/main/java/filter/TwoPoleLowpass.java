/*
 * Designs and analyzes a two pole Sallen-Key low pass stage. calculate reads the target gain,
 * corner frequency and Q; computeTable, solve or analyze then size R1, R2, C1, C2 and the gain
 * resistors (R1.2 below unity gain, R3/R4 above) from the angular frequency 2π·frequency·scale.
 * Each part keeps an ideal Value and a State snapped to a series table. computeQ, getQFactor and
 * getNaturalFrequency work from the States and the gain field, so the info rows, transfer and
 * noise samples describe the rounded circuit rather than the targets.
 */
package filter;

import calc2.AnalysisException;
import calc2.CapacitanceUnit;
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

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import numeric.Complex;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * A two pole Sallen-Key low pass filter.
 * Implemented as a {@link FilterBase}.
 */
final class TwoPoleLowpass extends FilterBase implements TransferFunction, Network, Serializable
{
    private static final double TWO_PI = 2.0 * Math.PI;

    /**
     * Targets set by calculate; every design path reads them, so calculate must run before solve,
     * computeTable or analyze.
     */
    private double frequency, qFactor; // target corner frequency and Q
    private double gain; // target gain
    /**
     * Set from FreqScale.factor(qFactor) and multiplied into every design angular frequency, w0 =
     * 2π·frequency·scale.
     */
    private double scale; // frequency scale derived from Q

    // Calculated component values
    private double r1Value = -1.0, r12Value = -1.0, r2Value = -1.0, r3Value = -1.0, r4Value = -1.0;
    /**
     * Ideal values straight from the design formulas, before rounding; findNode and
     * getPrimaryItems report them beside the States.
     */
    private double c1Value = -1.0, c2Value = -1.0;

    // Component values rounded to the standard series
    private double r1State = -1.0, r12State = -1.0, r2State = -1.0, r3State = -1.0, r4State = -1.0;
    /**
     * Every Q, corner frequency and gain computation reads these snapped values. An R3 or R1.2
     * State that is not positive makes getNaturalFrequency and qDenominator treat that resistor as
     * absent.
     */
    private double c1State = -1.0, c2State = -1.0;

    /**
     * Create a two pole Sallen-Key lowpass filter.
     */
    TwoPoleLowpass(final int version)
    {
        super(LowpassTopology.LowpassTwoPoleSallenKey, version);
        final AbstractMap context = getContext();
        /* Input context */
        context.put("Gain", new Message(3, R.string.FltInGain, "1", 0.001, 1000.0));
        // GainDb is registered alongside Gain, but calculate reads only Gain, Freq and Q.
        context.put("GainDb", new Message(3, R.string.FltInGainDb, "0", -60.0, 60.0));
        context.put("Freq", new Message(3, R.string.FltInCornerFreq, "1000", 1.0, 1.0e9));
        context.put("Q", new Message(3, R.string.FltInQ, "0.7071", 0.5, 50.0));
    }

    // Layout with R3 and R4, used when the gain is at least 1.
    static ArrayList layoutHighGain()
    {
        final ArrayList components = new ArrayList();
        // Designators must match the names findNode and getPrimaryItems use; the G, F, Q and F3
        // text labels match the info rows added at the end of getPrimaryItems.
        components.add(new Component(375, 175, SchematicElement.OPAMP, "U1", 40, -10, 40, -100));
        components.add(new Component(75, 150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
        components.add(new Component(175, 150, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
        // R3, R4, the second ground at x 325 and the junction at (325, 50) appear only in this
        // layout.
        components.add(new Component(325, 25, SchematicElement.RESISTOR_VERTICAL, "R3", 20, -20, 20, -40));
        components.add(new Component(450, 50, SchematicElement.RESISTOR, "R4", 0, -35, 0, -55));
        components.add(new Component(250, 0, SchematicElement.CAPACITOR_VERTICAL, "C1", -60, -20, -50, -40, 2));
        components.add(new Component(275, 200, SchematicElement.CAPACITOR, "C2", -25, 10, 25, 10));
        components.add(new Component(250, -50, SchematicElement.GROUND));
        components.add(new Component(325, -50, SchematicElement.GROUND));
        components.add(new Polyline(new float[]{0, 50}, new float[]{150, 150}));
        components.add(new Polyline(new float[]{150, 150, 250}, new float[]{150, 200, 200}));
        components.add(new Polyline(new float[]{250, 250, 325}, new float[]{25, 150, 150}));
        components.add(new Polyline(new float[]{325, 325, 425}, new float[]{100, 50, 50}));
        components.add(new Polyline(new float[]{325, 525, 525}, new float[]{200, 200, 50}));
        components.add(new Polyline(new float[]{525, 575}, new float[]{150, 150}));
        components.add(new Junction(150, 150));
        components.add(new Junction(250, 150));
        components.add(new Junction(325, 50));
        components.add(new Junction(525, 150));
        components.add(new Junction(525, 125));
        components.add(new TextLabel("G", 100, -125));
        components.add(new TextLabel("F", 100, -150));
        components.add(new TextLabel("Q", 100, -175));
        components.add(new TextLabel("F3", 100, -200));
        return components;
    }

    // When G < 1, R12 is added.
    private static ArrayList layoutLowGain()
    {
        // Same op amp, R1, R2, capacitors and text labels as layoutHighGain, but R1.2 and its
        // ground sit at x 150 and C1's label offsets differ. The output polyline through (525, 50)
        // and (325, 50) takes the place of R3, R4 and their junction.
        final ArrayList components = new ArrayList();
        components.add(new Component(375, 175, SchematicElement.OPAMP, "U1", 40, -10, 40, -100));
        components.add(new Component(75, 150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
        components.add(new Component(175, 150, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
        components.add(new Component(150, 25, SchematicElement.RESISTOR_VERTICAL, "R1.2", 20, -50, 20, -70));
        components.add(new Component(250, 0, SchematicElement.CAPACITOR_VERTICAL, "C1", 10, 0, 10, -40));
        components.add(new Component(275, 200, SchematicElement.CAPACITOR, "C2", -25, 10, 25, 10));
        components.add(new Component(250, -50, SchematicElement.GROUND));
        components.add(new Component(150, -50, SchematicElement.GROUND));
        components.add(new Polyline(new float[]{0, 50}, new float[]{150, 150}));
        components.add(new Polyline(new float[]{150, 150, 250}, new float[]{50, 200, 200}));
        components.add(new Polyline(new float[]{250, 250, 325}, new float[]{25, 150, 150}));
        components.add(new Polyline(new float[]{325, 525, 525, 325, 325}, new float[]{200, 200, 50, 50, 100}));
        components.add(new Polyline(new float[]{525, 575}, new float[]{150, 150}));
        components.add(new Junction(150, 150));
        components.add(new Junction(250, 150));
        components.add(new Junction(525, 150));
        components.add(new Junction(525, 125));
        components.add(new TextLabel("G", 100, -125));
        components.add(new TextLabel("F", 100, -150));
        components.add(new TextLabel("Q", 100, -175));
        components.add(new TextLabel("F3", 100, -200));
        return components;
    }

    /**
     * Minimum gain-bandwidth product required of the op amp.
     */
    private double gainBandwidth()
    {
        // Passes the resistor-set gain, the rounded corner frequency and the rounded Q;
        // getPrimaryItems and getSecondaryItems make the same call, so all three show one figure.
        return FilterBase.scaledGain(getNaturalFrequency(), getQFactor(), computeQ());
    }

    /**
     * Calculate the Q denominator referenced in this filter. See {@link #computeQ()}.
     * @return The denominator of the Q calculation.
     */
    private double qDenominator()
    {
        // For gain up to 1 the denominator is (R1eq + R2)·C1, where R1eq is R1 in parallel with
        // R1.2 below unity; for example, R1 = R1.2 = 10 kΩ gives R1eq = 5 kΩ. Above unity the
        // R4/R3 term subtracts R1·C2·(R4/R3), so a higher gain shrinks the denominator and raises
        // Q. computeQ treats a result at or below 0 as unstable.
        final double bDen;
        if (gain <= 1.0)
        {
            double rEquiv = r1State;

            if (gain < 1.0)
            {
                rEquiv = (r12State * rEquiv) / (r12State + rEquiv);
            }

            bDen = (rEquiv + r2State) * c1State;
        }
        else
        {
            final double sum = (r1State + r2State) * c1State;
            // The R3 > 0 check keeps a -1 or 0 State out of the division; in that case the plain
            // sum gives the unity gain case.
            bDen = r3State > 0.0 ? sum - (r4State / r3State) * r1State * c2State : sum;
        }
        return bDen;
    }

    /**
     * Compute the product of c1, c2, r1 and r2. See {@link #computeQ()}.
     * @return The product of the resistors and capacitors.
     */
    private double resonanceProduct()
    {
        // Uses the same R1∥R1.2 rule as qDenominator, so computeQ divides matching terms. The
        // product equals 1/ω² of the rounded circuit, which getQFactor turns into hertz.
        double rEquiv = r1State;

        if (gain < 1.0)
        {
            rEquiv = (r12State * rEquiv) / (r12State + rEquiv);
        }

        return rEquiv * r2State * c1State * c2State;
    }


    @Override
    public final void solve(final int parameter, final String[] valueStrings, final double[] tableE, final double[] tableE2, final double[] tableE4) throws AnalysisException
    {
        // parameter picks which entered value drives the redesign. Strings go through
        // UnitFormatter.parseValue, and a NumberFormatException becomes an AnalysisException
        // carrying its message. Any other parameter leaves every field as it was.
        switch (parameter)
        {
            /*
             * R1 and R2 from the entered resistance, then the capacitors.
             */
            case 2:
            {
                try
                {
                    designFromR1(UnitFormatter.parseValue(valueStrings[0]), tableE, tableE2);
                }
                catch (final NumberFormatException x)
                {
                    throw new AnalysisException(x.getMessage());
                }
                break;
            }
            /*
             * Gain resistors from the entered values.
             */
            case 1:
            {
                try
                {
                    // Above unity only R3 and R4 are replaced, Value and State both exactly as
                    // typed. The filter parts stay, and the gain changes through
                    // getNaturalFrequency's 1 + R4/R3. At gain exactly 1 neither branch runs.
                    if (gain > 1.0)
                    {
                        r3Value = r3State = UnitFormatter.parseValue(valueStrings[0]);
                        r4Value = r4State = UnitFormatter.parseValue(valueStrings[1]);
                    }

                    // Below unity the typed R1 and R1.2 set the divider, and R2 becomes their
                    // parallel value, the source resistance the filter sees. C1 and C2 then follow
                    // the unity gain formulas on that unrounded R2.
                    if (gain < 1.0)
                    {
                        r1Value = r1State = UnitFormatter.parseValue(valueStrings[0]);
                        r12Value = r12State = UnitFormatter.parseValue(valueStrings[1]);

                        final double w0 = frequency * TWO_PI * scale;

                        r2Value = (r1Value * r12Value) / (r1Value + r12Value);
                        r2State = Solver.roundToSeries(r2Value, tableE);
                        // C1 = 1/(2·Q·w0·R2) and C2 = 1/(w0²·R2²·C1), so R2²·C1·C2 = 1/w0². With
                        // equal resistors Q = √(C2/C1)/2; at Q 0.7071 this gives C2 = 2·C1.
                        c1Value = (1.0 / (qFactor * 2.0 * w0) / r2Value);
                        c2Value = 1.0 / (w0 * w0 * r2Value * r2Value * c1Value);

                        c1State = Solver.roundToSeries(c1Value, tableE2);
                        c2State = Solver.roundToSeries(c2Value, tableE2);
                    }
                }
                catch (final NumberFormatException x)
                {
                    throw new AnalysisException(x.getMessage());
                }
                break;
            }
            /*
             * Both capacitors from the entered capacitance, then R1 and R2.
             */
            case 3:
            {
                final double w0 = frequency * TWO_PI * scale;
                // Equal capacitor design: with C1 = C2 = C, R2 = r2Base/C and R1 = 1/(w0²·C²·R2).
                // The square root is real only for gain ≥ 2 − 1/(4Q²); getNodes offers this option
                // only from gain 2. Example with w0 = 1, C = 1, gain 3 and Q 0.7071: r2Base ≈
                // 2.732/1.414 ≈ 1.932, R1 ≈ 0.518, and qDenominator's (R1 + R2)·C − 2·R1·C ≈ 1.414
                // gives Q ≈ 0.707.
                final double r2Base = 1.0 / (qFactor * 2.0 * w0) * (Math.sqrt((gain - 2.0) * 4.0 * qFactor * qFactor + 1.0) + 1.0);
                final double value;
                try
                {
                    value = UnitFormatter.parseValue(valueStrings[0]);
                }
                catch (final NumberFormatException x)
                {
                    throw new AnalysisException(x.getMessage());
                }

                // The typed capacitance is used unrounded as both C1 and C2 State; only R1 and R2
                // are snapped to tableE.
                c1Value = c1State = value;
                c2Value = c2State = value;
                r2Value = r2Base / value;
                r1Value = 1.0 / (w0 * w0 * value * value * r2Value);
                r1State = Solver.roundToSeries(r1Value, tableE);
                r2State = Solver.roundToSeries(r2Value, tableE);
                break;
            }
            default:
                break;
        }
    }

    /**
     * R1 and R2 from the given resistance, then the capacitors (the R1 tuning of solve).
     */
    private void designFromR1(double value, final double[] tableE, final double[] tableE2)
    {
        // R1 and R2 start equal to the given value, with their States unrounded. Above unity, the
        // gain factor below enlarges C1 so that Q still holds once qDenominator subtracts the
        // R4/R3 term.
        final double w0 = frequency * TWO_PI * scale;

        r1Value = r1State = value;
        r2Value = r2State = value;
        if (gain < 1.0)
        {
            // R1.2 = G·R/(1 − G) makes the divider R1.2/(R1 + R1.2) equal G. For example, G 0.5
            // and R 10 kΩ give R1.2 = 10 kΩ, and R2 becomes the parallel 5 kΩ, which the capacitor
            // formulas then use.
            r12Value = gain * value / (1 - gain);
            value = value * r12Value / (value + r12Value);
            r2Value = value;
            r2State = Solver.roundToSeries(value, tableE);
            r12State = Solver.roundToSeries(r12Value, tableE);
        }
        // Above unity C1 is multiplied by (√(8·(G − 1)·Q² + 1) + 1)/2; at G 2 and Q 0.7071 that
        // factor is (√5 + 1)/2 ≈ 1.618. With w0 = 1 and R = 1 this gives C1 ≈ 1.144, C2 ≈ 0.874
        // and Q = 1/(2·1.144 − 0.874) ≈ 0.707.
        c1Value = (1.0 / (2.0 * qFactor * w0) * (gain > 1.0 ? ((Math.sqrt(8 * (gain - 1) * qFactor * qFactor + 1) + 1) / 2.0) : 1.0)) / value;
        c2Value = 1.0 / (w0 * w0 * value * value * c1Value);
        // Only the capacitors and, below unity, R2 and R1.2 are snapped here. Otherwise R1 and R2
        // keep the given value as State until computeResponse re-snaps them.
        c1State = Solver.roundToSeries(c1Value, tableE2);
        c2State = Solver.roundToSeries(c2Value, tableE2);
    }

    /**
     * Input impedance of the filter at the given frequencies.
     */
    @Override
    public final double[] frequencyResponse(final double[] f)
    {
        // w0 here holds the resistor-set gain from getNaturalFrequency, not a frequency. Below 1,
        // R1 is replaced by R1∥R1.2 as in qDenominator.
        final double w0 = this.getNaturalFrequency();
        final double r1Equiv;
        if (w0 < 1.0)
        {
            r1Equiv = (r1State * r12State) / (r12State + r1State);
        }
        else
        {
            r1Equiv = r1State;
        }
        final double a0 = (r1Equiv + r2State) * c1State;
        // The gain term is (1 − gain)·R1eq, with a gain below 1 clamped to 1, so the term vanishes
        // there and a1 = a0.
        final double gainTerm = (1.0 - (w0 < 1.0 ? 1.0 : w0)) * r1Equiv;
        final double a2 = r1Equiv * r2State * c1State * c2State;
        final double a1 = a0 + gainTerm * c2State;

        final int fLength = f.length;
        final double[] phi = new double[fLength];
        // Below unity gain, the complex value built from a2 and a1 is divided through
        // Complex.divide by the pair built from b2 and b1. The magnitude is then scaled by R1 +
        // R1.2, the divider's series resistance.
        if (w0 < 1.0)
        {
            final double b2 = r2State * r12State * c2State * c1State;
            final double b1 = c1State * (r2State + r12State);
            final double b0 = r1State + r12State;
            for (int i = 0; i < fLength; i++)
            {
                final double omega = TWO_PI * f[i];
                final double omegaSq = omega * omega;
                phi[i] = (new Complex(1.0 - omegaSq * a2, omega * a1)).divide(1.0 - omegaSq * b2, omega * b1).magnitude() * b0;
            }
            return phi;
        }

        // Above unity the divisor pair has no constant part, and b1 = C1 − C2·(G − 1) brings the
        // gain into it.
        final double b2 = -(c2State * c1State * r2State);
        final double b1 = c1State - c2State * (w0 - 1.0);
        for (int i = 0; i < fLength; i++)
        {
            final double omega = TWO_PI * f[i];
            final double omegaSq = omega * omega;
            phi[i] = (new Complex(1.0 - omegaSq * a2, omega * a1)).divide(omegaSq * b2, omega * b1).magnitude();
        }
        return phi;
    }

    @Override
    public final float[][] getCurve()
    {
        // A fixed shape that does not depend on the component values.
        return new float[][]{new float[]{1, 1}, new float[]{1}, new float[]{1},};
    }

    @Override
    public final ComponentValue findNode(final String designator, final boolean series)
    {
        ComponentValue selectedComponent = null;

        // Capacitors are reported with code 4 and resistors with code 1, each carrying Value and
        // State. Any other designator, including the G, F, Q and F3 labels, returns null.
        if (designator.equals("C1"))
        {
            selectedComponent = new ComponentValue(this, designator, 4, c1Value, c1State);
        }
        else if (designator.equals("C2"))
        {
            selectedComponent = new ComponentValue(this, designator, 4, c2Value, c2State);
        }
        else if (designator.equals("R1"))
        {
            selectedComponent = new ComponentValue(this, designator, 1, r1Value, r1State);
        }
        else if (designator.equals("R1.2"))
        {
            selectedComponent = new ComponentValue(this, designator, 1, r12Value, r12State);
        }
        else if (designator.equals("R2"))
        {
            selectedComponent = new ComponentValue(this, designator, 1, r2Value, r2State);
        }
        else if (designator.equals("R3"))
        {
            selectedComponent = new ComponentValue(this, designator, 1, r3Value, r3State);
        }
        else if (designator.equals("R4"))
        {
            selectedComponent = new ComponentValue(this, designator, 1, r4Value, r4State);
        }
        else if (designator.equals("U1"))
        {
            // U1 has no ideal and rounded pair, so the minimum gain-bandwidth fills both slots.
            final double bandwidth = gainBandwidth();
            selectedComponent = new ComponentValue(this, designator, -18, bandwidth, bandwidth);
        }
        return (selectedComponent);
    }

    @Override
    public final ArrayList getPrimaryItems(final boolean parallelCapacitors)
    {
        // The order follows the schematic: C1, C2, R1, then R1.2 only below unity gain, then R2,
        // then R3 and R4 from gain 1 up. This matches layoutLowGain and layoutHighGain, which
        // getDisplayItems picks by the same gain test.
        final ArrayList selectedList = new ArrayList();

        selectedList.add(new ComponentValue(this, "C1", 4, c1Value, c1State));
        selectedList.add(new ComponentValue(this, "C2", 4, c2Value, c2State));
        selectedList.add(new ComponentValue(this, "R1", 1, r1Value, r1State));

        if (gain < 1.0)
        {
            selectedList.add(new ComponentValue(this, "R1.2", 1, r12Value, r12State));
        }

        selectedList.add(new ComponentValue(this, "R2", 1, r2Value, r2State));

        if (gain >= 1.0)
        {
            selectedList.add(new ComponentValue(this, "R3", 1, r3Value, r3State));
            selectedList.add(new ComponentValue(this, "R4", 1, r4Value, r4State));
        }

        // U1 carries the minimum gain-bandwidth row. The G, F, Q and F3 items use code -49 and
        // preformatted text computed from the rounded circuit, not the targets.
        selectedList.add(new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA)).addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(FilterBase.scaledGain(getNaturalFrequency(), getQFactor(), computeQ()))));
        selectedList.add(new ComponentValue(this, "G", -49, formatGainInfo(getNaturalFrequency())));
        selectedList.add(new ComponentValue(this, "F", -49, formatCutoffFreq(getQFactor())));
        selectedList.add(new ComponentValue(this, "Q", -49, formatQ(computeQ())));
        selectedList.add(new ComponentValue(this, "F3", -49, formatUpperFreq3dB(getQFactor(), computeQ())));
        return (selectedList);
    }

    @Override
    public final void computeTable(final double[] e, final double[] e2, final double[] e4)
    {
        // R1 runs over the decade from 1 kΩ; for each, designFromR1 sizes R2 and the capacitors,
        // and the R1 whose snapped parts come closest to the -3 dB frequency and Q is kept. Above
        // unity gain R3 = R1 and R4 = (G - 1)·R3; with R1.2 and R3 at -1 the gain is 1. At 1 kHz,
        // gain 1 and Q 0.7071 this gives R1 = R2 = 7.5 kΩ, C1 ≈ 15 nF, C2 ≈ 30 nF.
        r12Value = r12State = -1.0;
        // The reset just above matters at gain ≥ 1, where designFromR1 leaves R1.2 untouched; a
        // stale positive r12State would make getNaturalFrequency read a divider. bestR1 stays 1 kΩ
        // only if no error compares, as with NaN.
        double bestR1 = 1000.0, bestError = Double.MAX_VALUE;
        final Solver.FreqIterator it = Solver.iterate(1000.0, e);
        do
        {
            designFromR1(it.current(), e, e2);
            // R3 and R4 are refreshed for each candidate and snapped, because computeQ reads
            // r3State and r4State. For example, gain 3 and R1 = 10 kΩ give R3 = 10 kΩ and R4 = 20
            // kΩ.
            r3Value = gain > 1.0 ? r1Value : -1.0;
            r4Value = gain > 1.0 ? (gain - 1.0) * r3Value : 0.0;
            r3State = Solver.roundToSeries(r3Value, e);
            r4State = Solver.roundToSeries(r4Value, e);
            // Adds the relative miss of the -3 dB frequency (corner times halfPowerFactor(Q), over
            // the target) to the relative miss of Q. Both use the snapped capacitors, so rounding
            // decides the winner.
            final double error = Math.abs(getQFactor() * FilterBase.halfPowerFactor(computeQ()) / frequency - 1.0) + Math.abs(computeQ() / qFactor - 1.0);
            // On equal error (to rounding) the later, larger R1 wins.
            if (error <= bestError + 1e-12)
            {
                bestError = error;
                bestR1 = it.current();
            }
        } while (it.advance());
        // The winner is designed again because the loop leaves the last candidate's values in the
        // fields. computeResponse then snaps every part, R1 and R2 included.
        designFromR1(bestR1, e, e2);
        r3Value = gain > 1.0 ? r1Value : -1.0;
        r4Value = gain > 1.0 ? (gain - 1.0) * r3Value : 0.0;
        computeResponse(e, e2, e4);
    }

    @Override
    public final void computeResponse(final double[] e, final double[] e2, final double[] e4)
    {
        // Every State is re-derived from its Value, resistors with e and capacitors with e2. This
        // replaces any State that solve set directly, such as an unrounded typed capacitance.
        c1State = Solver.roundToSeries(c1Value, e2);
        c2State = Solver.roundToSeries(c2Value, e2);
        r1State = Solver.roundToSeries(r1Value, e);
        r12State = Solver.roundToSeries(r12Value, e);
        r2State = Solver.roundToSeries(r2Value, e);
        r3State = Solver.roundToSeries(r3Value, e);
        r4State = Solver.roundToSeries(r4Value, e);
    }

    /**
     * @return The schematic layout for the current gain.
     */
    @Override
    public final ArrayList getDisplayItems(final boolean parallelCapacitors)
    {
        return (gain < 1.0 ? layoutLowGain() : layoutHighGain());
    }

    @Override
    public final ArrayList getSecondaryItems(final boolean parallelCapacitors)
    {
        // Rows come from the rounded circuit: the gain as ratio and dB, the corner frequency,
        // then, when computeQ is positive, the -3 dB frequency, Q, peaking data and
        // gain-bandwidth. A Q of 0 means qDenominator was not positive, and only an unstable row
        // follows.
        final ArrayList selectedList = new ArrayList();
        double qValue;

        /* Gain */
        double volts = getNaturalFrequency();
        String A = TheApp.getStringById(R.string.SchGain);
        String V = TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(volts), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(volts)));
        selectedList.add(new InfoRow(A, V));

        /* Cut-off frequency  */
        double frequency = getQFactor();
        // The local frequency just above shadows the target field and holds the corner frequency
        // of the rounded parts; every hertz figure below scales it.
        A = TheApp.getStringById(R.string.FltCutoffFreq);
        V = UnitFormatter.formatHertz(frequency);
        selectedList.add(new InfoRow(A, V));

        qValue = computeQ();

        if (qValue > 0.0)
        {
            /* 3 dB frequency */
            double hertz = FilterBase.halfPowerFactor(qValue) * frequency;
            A = TheApp.getStringById(R.string.FltFreq3dB);
            V = UnitFormatter.formatHertz(hertz);
            selectedList.add(new InfoRow(A, V));

            /* Q found by calculation */
            A = TheApp.getStringById(R.string.FltQ);
            V = UnitFormatter.formatNumber(qValue);
            selectedList.add(new InfoRow(A, V));

            /* Overshoot */
            if (qValue > 0.5)
            {
                /* Beta */
                if (qValue > FilterBase.INV_SQRT2)
                {
                    // Beta and peak frequency are listed only above Q 1/√2, while overshoot is
                    // listed for any Q above 0.5. Gain at beta multiplies beta by the resistor-set
                    // gain.
                    volts = FilterBase.dampingToQ(qValue);
                    A = TheApp.getStringById(R.string.FltBeta);
                    V = TheApp.formatString(R.string.SchVal2, UnitFormatter.formatNumber(volts), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(volts)));
                    selectedList.add(new InfoRow(A, V));

                    /* Gain at Beta. */
                    volts *= getNaturalFrequency();
                    A = TheApp.getStringById(R.string.FltGainBeta);
                    V = TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(volts), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(volts)));
                    selectedList.add(new InfoRow(A, V));

                    /* Peak frequency */
                    hertz = FilterBase.qFromPeak(qValue) * frequency;
                    A = TheApp.getStringById(R.string.FltPeakFreq);
                    V = UnitFormatter.formatHertz(hertz);
                    selectedList.add(new InfoRow(A, V));
                }

                final double magnitude = FilterBase.peakFrequencyGain(qValue);
                A = TheApp.getStringById(R.string.FltOvershoot);
                V = UnitFormatter.formatPercent(magnitude);
                selectedList.add(new InfoRow(A, V));
            }

            /* Gain Bandwidth */
            hertz = FilterBase.scaledGain(getNaturalFrequency(), getQFactor(), computeQ());
            A = TheApp.getStringById(R.string.FltGBW);
            V = UnitFormatter.formatHertz(hertz);
            selectedList.add(new InfoRow(A, V));
        }
        else
        {
            /* Unstable Filter */
            A = TheApp.getStringById(R.string.FltFreq3dB);
            V = TheApp.getStringById(R.string.SchUnstable);
            selectedList.add(new InfoRow(A, V));
        }
        return selectedList;
    }

    /**
     * Corner frequency from the resistors and capacitors.
     */
    @Override
    final double getQFactor()
    {
        // Corner frequency f = 1/(2π·√(R1eq·R2·C1·C2)); the 7.5 kΩ, 15 nF, 30 nF design gives
        // 1/(2π·1.591e-4) ≈ 1 kHz.
        final double bNum = Math.sqrt(resonanceProduct());
        return 1.0 / (bNum * TWO_PI);
    }

    /**
     * Gain set by the resistors.
     */
    @Override
    final double getNaturalFrequency()
    {
        // R3 is checked first, so a positive R3 gives the non-inverting gain 1 + R4/R3 even if
        // R1.2 is also set; for example, R3 = 10 kΩ and R4 = 20 kΩ give 3. Otherwise a positive
        // R1.2 gives the divider R1.2/(R1 + R1.2), so 10 kΩ each gives 0.5. With neither, the gain
        // is 1.
        final double rEquiv;
        if (r3State > 0)
        {
            rEquiv = r4State / r3State + 1.0;
        }
        else
        {
            if (r12State > 0)
            {
                rEquiv = r12State / (r1State + r12State);
            }
            else
            {
                rEquiv = 1.0;
            }
        }
        return (rEquiv);
    }

    /**
     * Compute the Q from the resistors and capacitors.
     *
     * @return q, or 0 where the denominator is not positive.
     */
    private double computeQ()
    {
        // Q = √(R1eq·R2·C1·C2)/denominator; for example, R1 = R2 = 7.5 kΩ, C1 = 15 nF and C2 = 30
        // nF give 1.591e-4/2.25e-4 ≈ 0.707. A denominator at or below 0 returns 0, which
        // getSecondaryItems reports as unstable.
        double qValue = 0.0;
        final double qDen = qDenominator();
        if (qDen <= 0.0)
        {
            qValue = 0.0;
        }
        else
        {
            final double qNum = Math.sqrt(resonanceProduct());
            qValue = qNum / qDen;

        }
        return (qValue);
    }


    /**
     * Tabulate tuning candidates for the given tuning mode.
     */
    @Override
    public final void analyze(final int mode, final double residual, final double[] tableRes, final double[] tableCap, final double[] stimulus, final Network.Listener listener)
    {
        // Each mode streams rows to listener, one per series value from the iterator. The loops
        // continue only while advance() returns true and listener.isDone() returns true.
        switch (mode)
        {
            case 1:
            {
                // Mode 1 passes this as the TransferFunction, whose evaluate and getDeviation are
                // defined below, together with residual, ten times residual and the resistor
                // table.
                CircuitComponent.addTransferRows(listener, this, residual, 10.0 * residual, UnitFormatter::formatResistance, tableRes);
                break;
            }
            case 2:
            {
                // Mode 2 repeats designFromR1 for each R1 without touching the fields. b is C1·R2
                // before rounding, so cA = b/R2 and cB = 1/(w0²·R2²·cA), each then snapped to
                // tableCap.
                final double w0 = frequency * TWO_PI * scale;
                final double w0Sq = w0 * w0;

                double b = 1.0 / (qFactor * 2.0 * w0);

                if (gain > 1.0)
                {
                    b *= ((Math.sqrt(8 * (gain - 1) * qFactor * qFactor + 1) + 1) / 2);
                }

                double r1Equiv;
                double r12Equiv;
                double r2Equiv;
                double cA;
                double cB;
                double reciprocal;
                // Taken from the current R3 and R4 States and read only in the branch for gain
                // above 1.
                final double rTerm = r4State / r3State;

                for (Solver.FreqIterator it = Solver.iterate(residual, tableRes); ; )
                {
                    r1Equiv = it.current();

                    // Below unity, R2 and R1.2 are snapped here, while R1 is the series value
                    // itself. At or above unity R2 equals R1 and R1.2 is -1, so the corner formula
                    // uses R1 alone.
                    if (gain < 1.0)
                    {
                        final double r12 = gain * r1Equiv / (1 - gain);
                        r2Equiv = Solver.roundToSeries((r1Equiv * r12) / (r1Equiv + r12), tableRes);
                        r12Equiv = Solver.roundToSeries(r12, tableRes);
                    }
                    else
                    {
                        r12Equiv = -1;
                        r2Equiv = r1Equiv;
                    }

                    cA = b / r2Equiv;
                    cB = 1.0 / (w0Sq * r2Equiv * r2Equiv * cA);
                    cA = Solver.roundToSeries(cA, tableCap);
                    cB = Solver.roundToSeries(cB, tableCap);

                    // reciprocal is the candidate's corner frequency. The row shows R1, its Q and
                    // that corner times halfPowerFactor(Q), matching the R1, Q and F3dB headers in
                    // getNodes.
                    reciprocal = 1.0 / (TWO_PI * Math.sqrt((r12Equiv > 0.0 ? (r1Equiv * r12Equiv) / (r1Equiv + r12Equiv) : r1Equiv) * r2Equiv * cA * cB));

                    double qValue;

                    // The three Q branches mirror qDenominator: above unity the R4/R3 term
                    // subtracts and a non-positive denominator yields 0; below unity R1∥R1.2 takes
                    // R1's place.
                    if (gain > 1.0)
                    {
                        final double den = (r1Equiv + r2Equiv) * cA - r1Equiv * cB * rTerm;
                        if (den <= 0.0)
                        {
                            // Denominator can vanish or go negative at high gain.
                            qValue = 0.0;
                        }
                        else
                        {
                            qValue = Math.sqrt(r2Equiv * r1Equiv * cA * cB) / den;
                        }
                    }
                    else if (gain < 1.0)
                    {
                        // R1 in parallel with R1.2
                        final double den = (r1Equiv * r12Equiv) / (r12Equiv + r1Equiv);
                        qValue = Math.sqrt(den * r2Equiv * cA * cB) / ((den + r2Equiv) * cA);
                    }
                    else
                    {
                        final double den = r1Equiv;
                        qValue = Math.sqrt(den * r2Equiv * cA * cB) / ((den + r2Equiv) * cA);
                    }

                    listener.onResult(new String[]{UnitFormatter.formatResistance(r1Equiv), UnitFormatter.formatNumber(qValue), UnitFormatter.formatHertz(reciprocal * FilterBase.halfPowerFactor(qValue))});

                    if (!it.advance() || !listener.isDone())
                    {
                        break;
                    }
                }
                break;
            }
            case 3:
            {
                final double w0 = frequency * TWO_PI * scale;
                final double w0Sq = w0 * w0;

                distributed_frequency:
                {
                    // Mode 3 follows solve's equal capacitor case: the iterator walks tableCap,
                    // and b is solve's r2Base. cEquiv = b/C follows solve's R2 formula and cA its
                    // R1 formula, and both are snapped with tableRes.
                    final double b = 1.0 / (qFactor * (w0 + w0)) * (Math.sqrt((gain - 2) * 4 * qFactor * qFactor + 1.0) + 1.0);
                    final double rTerm = r4State / r3State;

                    for (Solver.FreqIterator it = Solver.iterate(residual, tableCap); ; )
                    {
                        final double rEquiv = it.current();
                        final double cEquiv = b / rEquiv;
                        final double cA = Solver.roundToSeries(1.0 / (w0Sq * rEquiv * rEquiv * cEquiv), tableRes);
                        final double cB = Solver.roundToSeries(cEquiv, tableRes);
                        final double sqrt = Math.sqrt(cA * cB * rEquiv * rEquiv);
                        final double reciprocal = 1.0 / (TWO_PI * sqrt);

                        double qValue;
                        // With C1 = C2 = C, this is qDenominator's (R1 + R2)·C − R1·C·R4/R3, with
                        // cA in R1's place and cB in R2's. The row reports the capacitance, Q and
                        // -3 dB frequency.
                        final double den = (cA + cB) * rEquiv - cA * rEquiv * rTerm;
                        if (den <= 0.0)
                        {
                            // Denominator can vanish or go negative at high gain.
                            qValue = 0.0;
                        }
                        else
                        {
                            qValue = sqrt / den;
                        }


                        listener.onResult(new String[]{UnitFormatter.formatFarads(rEquiv), UnitFormatter.formatNumber(qValue), UnitFormatter.formatHertz(reciprocal * FilterBase.halfPowerFactor(qValue))});

                        if (!it.advance() || !listener.isDone())
                        {
                            break distributed_frequency;
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public final double evaluate(final double judge)
    {
        // Returns the partner resistor for the target gain. Below unity this is R1.2 = judge·G/(1
        // − G), as designFromR1 computes; otherwise it is R4 = judge·(G − 1). For example, G 3 and
        // 10 kΩ give 20 kΩ, and G 1 gives 0.
        if (gain < 1.0)
        {
            return judge * gain / (1 - gain);
        }
        return (judge * (gain - 1));
    }

    /**
     * Relative deviation of the gain set by two resistors from the target gain.
     *
     * @param resistor
     *     Normal resistor.
     * @param scratch
     *     Resistor to change.
     *
     * @return The relative error.
     */
    @Override
    public final double getDeviation(final double resistor, final double scratch)
    {
        // Applies getNaturalFrequency's gain formula with resistor in the numerator, then divides
        // the miss by the target. G 2 with resistor and scratch both 10 kΩ gives (2 − 2)/2 = 0,
        // and G 0.5 with both 10 kΩ also gives 0.
        final double normal;
        if (gain < 1.0)
        {
            normal = (resistor / (scratch + resistor) - gain) / gain;
        }
        else
        {
            normal = ((resistor / scratch + 1) - gain) / gain;
        }
        return (normal);
    }

    @Override
    public final TuneOption[] getNodes()
    {
        // R1 tuning is always offered. Above unity, R3 gain tuning comes first, and C1 equal
        // capacitor tuning appears only from gain 2, where the square root in mode 3 is real.
        // Below unity the gain option tunes R1 against R1.2; at gain 1 only R1 remains. The
        // leading numbers line up with the cases of solve and analyze.
        final ResistanceUnit[] resistanceUnits = ResistanceUnit.values();

        String comment = TheApp.getStringById(R.string.TuneLblQF);
        String value2 = TheApp.formatString(R.string.TuneTgtQF3db2, UnitFormatter.formatNumber(qFactor), UnitFormatter.formatHertz(frequency));
        String value1 = UnitFormatter.formatResistance(r1State);
        String columnHeaders[] = {"R1", TheApp.getStringById(R.string.TuneHdrQ), TheApp.getStringById(R.string.TuneHdrF3db)};
        final TuneOption R1 = new TuneOption(2, comment, value2, "R1", value1, resistanceUnits, columnHeaders);

        if (gain > 1.0)
        {
            comment = TheApp.getStringById(R.string.TuneLblGain);
            value2 = TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatNumber(gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)));
            value1 = UnitFormatter.formatResistance(r3State);
            columnHeaders = new String[]{"R3", "R4", TheApp.getStringById(R.string.TuneHdrDev)};
            final TuneOption R3 = new TuneOption(1, comment, value2, "R3", value1, resistanceUnits, columnHeaders);

            TuneOption C1;
            if (gain >= 2.0)
            {
                comment = TheApp.getStringById(R.string.TuneLblQF);
                value2 = TheApp.formatString(R.string.TuneTgtQF3db2, UnitFormatter.formatNumber(qFactor), UnitFormatter.formatHertz(frequency));
                value1 = UnitFormatter.formatFarads(c1State);
                final CapacitanceUnit[] capacitanceUnits = CapacitanceUnit.values();
                columnHeaders = new String[]{"C1", TheApp.getStringById(R.string.TuneHdrQ), TheApp.getStringById(R.string.TuneHdrF3db)};
                C1 = new TuneOption(3, comment, value2, "C1", value1, capacitanceUnits, columnHeaders);
                return (new TuneOption[]{R3, R1, C1});
            }
            else
            {
                return (new TuneOption[]{R3, R1});
            }
        }
        else if (gain < 1.0)
        {
            comment = TheApp.getStringById(R.string.TuneLblGain);
            value2 = TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatNumber(gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)));
            value1 = UnitFormatter.formatResistance(r1State);
            columnHeaders = new String[]{"R1", "R1.2", TheApp.getStringById(R.string.TuneHdrDev)};
            final TuneOption R1a = new TuneOption(1, comment, value2, "R1", value1, resistanceUnits, columnHeaders);

            return (new TuneOption[]{R1a, R1});
        }
        return (new TuneOption[]{R1});
    }

    @Override
    public final Complex[] getTransfer(final int mode, final double[] frequencyArray)
    {
        // The three FilterBase sample helpers get the resistor-set gain, qDenominator and
        // resonanceProduct of the rounded parts, so the plots follow the snapped circuit.
        final double w0 = getNaturalFrequency();
        final double bDen = qDenominator();
        final double bNum = resonanceProduct();

        return shiftedComplexSamples(frequencyArray, w0, bNum, bDen);
    }

    @Override
    public final double[] getMagnitude(final int mode, final double[] frequencyArray)
    {
        final double bDen = qDenominator();
        final double bNum = resonanceProduct();
        return sinePhaseMagnitudes(frequencyArray, bNum, bDen);
    }

    @Override
    public final ScalableValue[] getNoise(final int mode, final double frequency, final double scale, final int incr)
    {
        // The frequency and scale parameters shadow the fields and go to criticalHighStepSamples
        // unchanged.
        final double w0 = getNaturalFrequency();
        final double bDen = qDenominator();
        final double bNum = resonanceProduct();
        return criticalHighStepSamples(frequency, scale, incr, w0, bNum, bDen);
    }

    @Override
    public final void calculate(final DataMap dataMap) throws AnalysisException
    {
        // Only Gain, Freq and Q are read, and scale is derived from Q. No part is resized here;
        // computeTable or solve must follow before the States reflect the new targets.
        gain = dataMap.getDouble("Gain");
        frequency = dataMap.getDouble("Freq");
        qFactor = dataMap.getDouble("Q");
        scale = FreqScale.factor(qFactor);
    }


}
