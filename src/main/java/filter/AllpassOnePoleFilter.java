/*
 * Sizes a one-pole op-amp stage (C1, R1, R2, R3, U1) so that it gives a wanted delay at a chosen
 * frequency, then reports its parts and response. calculate stores the Freq and D inputs.
 * computeTable turns them into τ = R1·C1, fixes R2 and R3, picks C1 and then R1, and hands over to
 * computeResponse, which rounds every base into its value field. The rounded values feed
 * timeConstant, and from it the 90° frequency, the delay rows, the GBW and the transfer, noise and
 * magnitude samples. The call order is calculate, then computeTable, then the readers; until then
 * the part fields hold their -1.0 start values.
 */
package filter;

import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Solver;
import calc2.UnitFormatter;
import numeric.Complex;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

final class AllpassOnePoleFilter             extends FilterBase implements Serializable
{
    /**
     * Stays 0.0 until calculate runs; computeTable divides by it, so calculate has to come first.
     */
    private           double cornerFreq      =      0.0;
    /**
     * Read only by computeTable, where it is multiplied by 2π·cornerFreq to give ωD.
     */
    private           double capacitance     =      0.0;
    /**
     * The base fields hold unrounded sizes from computeTable and stay at -1.0 until it runs;
     * findNode and getPrimaryItems show them beside the rounded values.
     */
    private           double        r1Base   =      -1.0;
    private           double        r2Base   =      -1.0;
    private           double        r3Base   =      -1.0;
    private           double        c1Base   =      -1.0;
    /**
     * Rounded copies of the bases, written only by computeResponse; timeConstant and
     * frequencyResponse read these and not the bases, so every computed figure includes series
     * rounding.
     */
    private           double        r1Value  =      -1.0;
    private           double        r2Value  =      -1.0;
    private           double        r3Value  =      -1.0;
    private           double        c1Value  =      -1.0;

    /**
     * Registers the two inputs that calculate reads: Freq with default text "1000", and D with
     * default "17.5", which calculate treats as microseconds.
     */
    public AllpassOnePoleFilter(int nCategory)
    {
        super(AllpassType.AllpassOnePoleInv, nCategory);
        final AbstractMap<String, Message> transientParameters = getContext();
        transientParameters.put(               "Freq", new             Message(                3, R.string.FltInCornerFreq,                   "1000",               1.0,  1000.0 * 1000.0 * 1000.0));
        transientParameters.put(                  "D", new             Message(                3, R.string.FltInDelayU,                       "17.5",             0.001,  1000.0 * 1000.0));
    }

    /**
     * Builds a new list on each call from fixed coordinates that don't depend on computed values;
     * the F and D text labels share their names with the F and D rows of getPrimaryItems.
     */
    static ArrayList schematicComponents()
    {
        final ArrayList          schematic       = new ArrayList();
        schematic.add(new            Component(        200.0f,           225.0f,        SchematicElement.OPAMP,                   "U1",      50.0f,       -100.0f,              TheApp.getStringById(R.string.LblOA),        50.0f, -125.0f));
        schematic.add(new            Component(         75.0f,           150.0f,        SchematicElement.CAPACITOR,                   "C1",       0.0f,        -40.0f,        10.0f,        -60.0f,       2));
        schematic.add(new            Component(        150.0f,           125.0f,        SchematicElement.   RESISTOR_VERTICAL,                "R1",      20.0f,        -20.0f,     20.0f,        -40.0f));
        schematic.add(new            Component(         75.0f,           250.0f,        SchematicElement.  RESISTOR,                 "R2",       0.0f,        -35.0f,        0.0f,        -55.0f));
        schematic.add(new            Component(        275.0f,           250.0f,        SchematicElement.  RESISTOR,                 "R3",       0.0f,        -35.0f,        0.0f,        -55.0f));
        schematic.add(new            Component(        150.0f,            50.0f,        SchematicElement.GROUND));
        schematic.add(new            Polyline(new        float[]{         0.0f,         50.0f,         50.0f},    new float[]{150.0f,        150.0f, 250.0f}));
        schematic.add(new            Polyline(new        float[]{       125.0f,        150.0f},    new float[]{150.0f,        150.0f}));
        schematic.add(new            Polyline(new        float[]{       150.0f,        150.0f,  250.0f},    new float[]{200.0f,  250.0f, 250.0f}));
        schematic.add(new            Polyline(new        float[]{       350.0f,        350.0f,  400.0f},    new float[]{250.0f,  150.0f, 150.0f}));
        schematic.add(new           Junction(              50.0f,        150.0f));
        schematic.add(new           Junction(             150.0f,        150.0f));
        schematic.add(new           Junction(             150.0f,        250.0f));
        schematic.add(new           Junction(             350.0f,        175.0f));
        schematic.add(new           TextLabel(                              "F",         25.0f,        -25.0f));
        schematic.add(new           TextLabel(                              "D",         25.0f,        -50.0f));

        return schematic;
    }

    /**
     * Combines the fixed gain of 1.0 with the 90° frequency from getQFactor and 0.5, so it changes
     * whenever the rounded R1 or C1 changes.
     */
    private       double    gainBandwidth()
    {
        return scaledGain(getNaturalFrequency(), getQFactor(), 0.5);
    }

    // R1 * C1
    private double        timeConstant()
    {
        // 17.5 µs at 1 kHz gives 87.8 Ω × 100 nF = 8.78 µs before series rounding.
        return r1Value * c1Value;
    }

    /**
     * Returns a new array with one magnitude per input frequency, so an empty input gives an empty
     * result; it reads the rounded R1, R2 and C1.
     */
    @Override
    public final double[]   frequencyResponse(double[] freqs)
    {
        // The conductance of R2; with the 10 kΩ set in computeTable this is 1e-4 S.
        final double     s      = 1.0 / r2Value;
        final double     tc2   = timeConstant();
        final double     c1   = c1Value;
        double[] response  = new double[freqs.length];
        for( int i = 0, fx = response.length ;  i < fx  ;  ++i )
        {
            // Multiplying by 2π converts hertz to radians per second. Each point is the magnitude
            // of (1 + jωR1C1) divided by the (1/R2, ωC1) pair, R2 at DC.
            final double         w = freqs[i] * 6.283185307179586;
            final Complex denom     = new   Complex(1.0, w * tc2);
            final Complex     v     = denom.divide(s, w * c1);
            response[i]        = v.magnitude();
        }
        return                                         response;
    }

    /**
     * Looks up one part by its schematic name and returns null for any other name, including the F
     * and D labels; the capacitor and resistor entries pair the unrounded base with the rounded
     * value.
     */
    @Override
    public final  ComponentValue   findNode(     final  String sName,  boolean extended)
    {
        switch( sName )
        {
        default:    return     null;
        case "C1":  return     new ComponentValue(this,         sName,  4, c1Base, c1Value);
        case "R1":  return     new ComponentValue(this,         sName,  1, r1Base, r1Value);
        case "R2":  return     new ComponentValue(this,         sName,  1, r2Base, r2Value);
        case "R3":  return     new ComponentValue(this,         sName,  1, r3Base, r3Value);
        // The op-amp entry adds a minimum-GBW row, recomputed from gainBandwidth on every call.
        case "U1":  return     new ComponentValue(this,         sName,  47, TheApp.getStringById(R.string.LblOA)).addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
        }
    }

    /**
     * Lists the same parts as findNode in a fixed order, then two text rows keyed F and D for the
     * 90° frequency and the delay.
     */
    @Override
    public final ArrayList  getPrimaryItems(      boolean extended)
    {
        final ArrayList   output = new ArrayList();
        output.add(                new ComponentValue(this,         "C1",   4, c1Base, c1Value));
        output.add(                new ComponentValue(this,         "R1",   1, r1Base, r1Value));
        output.add(                new ComponentValue(this,         "R2",   1, r2Base, r2Value));
        output.add(                new ComponentValue(this,         "R3",   1, r3Base, r3Value));
        output.add(                new ComponentValue(this,         "U1",  47, TheApp.getStringById(R.string.LblOA)).addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth())));
        // F shows getQFactor, 1/(2πR1C1), as the frequency where the phase reaches 90°.
        output.add(                new ComponentValue(this,          "F", -49, TheApp.formatString(R.string.FltSchAllpassFreq2, UnitFormatter.formatHertz(   getQFactor()), UnitFormatter.formatDegrees(                            90.0))));
        // The delay is evaluated at cornerFreq, the entered frequency; it is 0.0 before calculate.
        final double delay = naturalFrequencySamples(new double[]{cornerFreq}, timeConstant())[0];
        // The degree figure is negated before formatting, and the row also names cornerFreq as the
        // frequency the delay applies to.
        output.add( new ComponentValue(this,                "D", -49, TheApp.formatString(R.string.FltSchDelay3,     UnitFormatter.formatSeconds(                            delay), UnitFormatter.formatDegrees(-degreesFromTurns(cornerFreq, delay)), UnitFormatter.formatHertz(cornerFreq))));
        return output;
    }

    /**
     * Gives the same 90° frequency and delay as getPrimaryItems, but as labelled rows, plus the
     * gain from getNaturalFrequency and the GBW.
     */
    @Override
    public final ArrayList  getSecondaryItems(   boolean extended)
    {
        final ArrayList   output = new ArrayList();
        final double      m = getNaturalFrequency();
        output.add( new InfoRow(TheApp.getStringById(       R.string.SchGain),      TheApp.formatString(R.string.SchGain2,                                 UnitFormatter.formatNumber(m), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(m)))));
        output.add( new InfoRow(TheApp.formatString(     R.string.FltFreq1, UnitFormatter.formatDegrees(90.0)),                                                            UnitFormatter.formatHertz(         getQFactor())));
        // The same single-point delay call as in getPrimaryItems; the two have to be changed
        // together.
        final double tc = naturalFrequencySamples(new double[]{cornerFreq}, timeConstant())[0];
        output.add(     new InfoRow(TheApp.formatString( R.string.FltDelay1, UnitFormatter.formatHertz(cornerFreq)),                       String.format("%s / %s", UnitFormatter.formatSeconds(tc), UnitFormatter.formatDegrees(-degreesFromTurns(cornerFreq, tc)))));
        output.add(     new InfoRow(TheApp.getStringById(        R.string.FltGBW), UnitFormatter.formatHertz(gainBandwidth())));
        return              output;
    }

    /**
     * Fixed at 1.0: the gain row shows this value and gainBandwidth passes it on.
     */
    @Override
    final double    getNaturalFrequency()
    {
        return  1.0;
    }

    /**
     * Delegates to the static builder, so the drawing is the same for every instance.
     */
    @Override
    public final ArrayList getDisplayItems(       boolean extended)
    {
        return schematicComponents();
    }

    @Override
    final double    getQFactor()
    {
        // This gives f = 1 / (2π R1 C1). With 87.8 Ω and 100 nF, 2π × 8.78 µs ≈ 55.2 µs, so f ≈
        // 18.1 kHz.
        return 1.0 / ( timeConstant() * 6.283185307179586);
    }

    @Override
    public final   void computeTable(double[] freqs, double[] response, double[] naturalFreq)
    {
        // The bases must be set before computeResponse, because every current value is derived
        // from its base. The delay 2τ/(1 + (ωτ)²) at cornerFreq gives τ = R1·C1 = D/(1 + √(1 −
        // (ωD)²)), the lower root; past the largest delay 1/ω it takes τ = 1/ω. C1 is the series
        // value near τ/91.15 and R1 = τ/C1.
        final double wd = Math.min(1.0, 6.283185307179586 * cornerFreq * capacitance);
        // When wd isn't capped, wd/ω gives back D; here √(1 − 0.0121) ≈ 0.994, so τ ≈ 17.5 µs /
        // 1.994 ≈ 8.78 µs.
        final double tau = wd / (6.283185307179586 * cornerFreq) / (1.0 + Math.sqrt(1.0 - wd * wd));
        // R2 and R3 stay at 10 kΩ whatever Freq and D are.
        r2Base = r3Base = 10000.0;
        // With τ ≈ 8.78 µs, τ/91.15 ≈ 96.3 nF before rounding to the series.
        c1Base = Solver.roundToSeries(tau / 91.15, response);
        // R1 is derived from the already rounded C1, so R1·C1 still equals τ until R1 is rounded
        // in turn.
        r1Base = tau / c1Base;
        // Must come after the base assignments, because computeResponse only rounds whatever the
        // bases hold.
        computeResponse(freqs, response, naturalFreq);
    }

    /**
     * Reads every base without recomputing it, so if it runs before computeTable it passes the
     * -1.0 start values to roundToSeries.
     */
    @Override
    public final   void      computeResponse      (double[] freqs,          double[] response,          double[] naturalFreq)
    {
        c1Value  =  Solver.roundToSeries(c1Base, response);
        r1Value  =  Solver.roundToSeries(r1Base, freqs);
        r2Value  =  Solver.roundToSeries(r2Base, freqs);
        r3Value  =  Solver.roundToSeries(r3Base, freqs);
    }

    /**
     * Only stores the inputs; no part value changes until computeTable runs.
     */
    @Override public    final                 void calculate(DataMap parameters) throws AnalysisException
    {
        // cornerFreq is the frequency of the delay rows; capacitance holds the delay wanted there
        // in seconds.
        cornerFreq = parameters.getDouble("Freq");
        capacitance = parameters.getDouble("D") * 1e-6;
    }

    /**
     * Transfer and noise samples both take -1.0 and τ from the rounded R1 and C1, so they follow
     * the last computeResponse.
     */
    @Override
    public final   Complex[] getTransfer(          int nPlot,                 double[] freqs)
    {
        return allpassComplexSamples(freqs, -1.0, timeConstant());
    }

    @Override
    public final   ScalableValue[] getNoise(          int nPlot, double freqLow, double freqHi,   int nSlices)
    {
        return expStepSamples(freqLow, freqHi, nSlices, -1.0, timeConstant());
    }

    /**
     * Uses the same helper and τ as the delay rows, here over the whole frequency array instead of
     * cornerFreq alone.
     */
    @Override
    public final  double[] getMagnitude(          int nPlot,                 double[] freqs)
    {
        return naturalFrequencySamples(freqs, timeConstant());
    }
}
