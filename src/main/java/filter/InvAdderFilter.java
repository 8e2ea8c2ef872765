/*
 * Sizes an inverting summing stage whose gain is the resistor ratio R3/R1, and applies that gain
 * to samples from the stage before it. calculate stores Gain and Freq, computeTable sets R1 = R2 =
 * 10 kΩ and R3 = Gain·R1, and computeResponse rounds them into the value fields. Tuning goes
 * through getNodes, which offers one gain option, analyze, which fills rows for it, and solve,
 * which writes typed resistor values straight into the bases and values. The set*Samples methods
 * change another stage's complex, real and noise samples in place, while this stage's own
 * response, transfer, noise and magnitude methods return empty arrays.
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
import calc2.Network;
import calc2.ResistanceUnit;
import calc2.Solver;
import calc2.TuneOption;
import calc2.UnitFormatter;
import numeric.Complex;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

/**
 * Inverting stage built from R1, R2, R3 and op-amp U1. Here getNaturalFrequency returns the
 * resistor ratio R3 / R1, and the gain rows, the tuning target and the sample scaling are all
 * built from that ratio.
 */
final class InvAdderFilter extends FilterBase implements Network
{
    /**
     * Set by calculate from Freq; getQFactor returns it, and gainBandwidth uses it together with
     * gain.
     */
    private       double    centerFreq     = 0.0;
    /**
     * The entered Gain; it sizes R3 in computeTable and feeds the tuning target, analyze and the
     * GBW, while the gain rows show the realized R3/R1.
     */
    private       double    gain           = 0.0;

    /**
     * Left at 0.0 until computeTable or solve assigns them.
     */
    private       double    r1Base;
    private       double    r2Base;
    private       double    r3Base;

    /**
     * Rounded by computeResponse or set unrounded by solve; getNaturalFrequency, setRealSamples
     * and getNodes read these.
     */
    private       double    r1Value;
    private       double    r2Value;
    private       double    r3Value;

    /**
     * Registers the inputs that calculate reads: Gain with default text "1" and Freq with default
     * "1000".
     */
    InvAdderFilter(int nCategory)
    {
        super(OpAmpTopology.InvAdder, nCategory);

        final AbstractMap<String, Message> transientParameters = getContext();
        transientParameters.put(               "Gain", new             Message(                3, R.string.FltInGain,                               "1",             0.001,        1000.0));
        transientParameters.put(               "Freq", new             Message(                3, R.string.FltInCenterFreq,                   "1000",               1.0,  1000.0 * 1E6));
    }

    /**
     * Builds a new list on each call from fixed coordinates; the G text label shares its name with
     * the G row of getPrimaryItems.
     */
    static ArrayList schematicComponents()
    {
        final ArrayList schematic = new ArrayList();
        schematic.add(new            Component(            200.0f,         175.0f,        SchematicElement.OPAMP,                   "U1",      50.0f,        -10.0f,                              "OpAmp",        50.0f, -10.0f * 10.0f));
        schematic.add(new            Component(             75.0f,         150.0f,        SchematicElement.RESISTOR,                   "R1",       0.0f,        -35.0f,        30.0f,        -35.0f));
        schematic.add(new            Component(             75.0f,         200.0f,        SchematicElement.RESISTOR,                   "R2",       0.0f,         20.0f,        30.0f,         20.0f));
        schematic.add(new            Component(            275.0f,         200.0f,        SchematicElement.RESISTOR,                   "R3",       0.0f,         20.0f,        30.0f,         20.0f));
        schematic.add(new            Component(            150.0f,         100.0f,        SchematicElement.GROUND));
        schematic.add(new           TextLabel(             60.0f,         210.0f, TheApp.getStringById(R.string.FltSchIn),                     1));
        schematic.add(new            Polyline(new        float[]{         0.0f,         50.0f},    new float[]{200.0f,        200.0f}));
        schematic.add(new            Polyline(new        float[]{         0.0f,         50.0f},    new float[]{150.0f,        150.0f}));
        schematic.add(new            Polyline(new        float[]{       150.0f,        150.0f,  250.0f},    new float[]{150.0f,  200.0f, 200.0f}));
        schematic.add(new            Polyline(new        float[]{       350.0f,        350.0f},    new float[]{200.0f,        125.0f}));
        schematic.add(new            Polyline(new        float[]{       350.0f,        400.0f},    new float[]{150.0f,        150.0f}));
        schematic.add(new           Junction(              150.0f,        150.0f));
        schematic.add(new           Junction(              150.0f,        200.0f));
        schematic.add(new           Junction(              350.0f,        150.0f));
        schematic.add(new           TextLabel(                                "G",         75.0f,         25.0f));

        return schematic;
    }

    /**
     * Uses the entered gain and centerFreq, not the rounded ratio, together with 200.0.
     */
    private       double    gainBandwidth()
    {
        return product(gain, centerFreq, 200.0);
    }

    /**
     * Acts only for the gain tuning id that getNodes hands out and leaves the parts alone for any
     * other id. fields[0] becomes both R1 and R2, so the two inputs keep equal weight, and
     * fields[1] becomes R3; all of them are stored as typed, without series rounding.
     */
    @Override
    public final  void      solve(
                        int n,          String[] fields,         double[] freqs,           double[] response,          double[] naturalFreq)
    throws                     AnalysisException
    {
        if( n == R.string.TuneLblGain )
        try
        {
            r2Base = r1Base = UnitFormatter.parseValue(fields[0]);    r2Value = r1Value = r1Base;
            // If this parse fails, R1 and R2 have already been replaced; the NumberFormatException
            // is rethrown as an AnalysisException carrying its message.
            r3Value = r3Base = UnitFormatter.parseValue(fields[1]);
        }
        catch(NumberFormatException nfx)
        {
            throw new AnalysisException(nfx.getMessage());
        }
    }

    /**
     * Returns an empty array whatever freqs holds.
     */
    @Override
    public final double[]   frequencyResponse(double[] freqs)
    {
        return new double[0];
    }

    /**
     * Names other than R1, R2, R3 and U1, including the G label, return null.
     */
    @Override
    public final ComponentValue findNode(final                  String sName,         boolean extended)
    {
        switch( sName )
        {
        default:    return null;
        case "R1":  return new    ComponentValue(this,                 sName, 1, r1Base, r1Value);
        case "R2":  return new    ComponentValue(this,                 sName, 1, r2Base, r2Value);
        case "R3":  return new    ComponentValue(this,                 sName, 1, r3Base, r3Value);
        case "U1":  return new    ComponentValue(this,                 sName,       47, TheApp.getStringById(R.string.LblOA)).addRow(       TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
        }
    }

    /**
     * The list is created as an ArrayList, so the cast on return holds; the G row formats the
     * realized ratio R3/R1, not the entered Gain.
     */
    @Override
    public final ArrayList  getPrimaryItems(     boolean extended)
    {
        final List<          ComponentValue> output =        new ArrayList<ComponentValue>();
        output.add( new    ComponentValue(this,               "R1", 1, r1Base, r1Value));
        output.add( new    ComponentValue(this,               "R2", 1, r2Base, r2Value));
        output.add( new    ComponentValue(this,               "R3", 1, r3Base, r3Value));
        output.add( new    ComponentValue(this,               "U1",       47, TheApp.getStringById(R.string.LblOA)).addRow(       TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth())));
        output.add( new    ComponentValue(this,                "G",      -49, formatGainInfo((getNaturalFrequency()))));
        return (ArrayList) output;
    }

    @Override
    public final ArrayList  getSecondaryItems(         boolean extended)
    {
        final ArrayList   output = new ArrayList();
        // This local hides the gain field, so the rows show the rounded ratio, for example 22 kΩ /
        // 10 kΩ = 2.2, rather than the entered value.
        final double      gain = getNaturalFrequency();
        output.add( new InfoRow(TheApp.getStringById(       R.string.SchGain),  TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)))));
        output.add( new InfoRow(TheApp.getStringById(        R.string.FltGBW),  UnitFormatter.formatHertz(          gainBandwidth())));
        return             output;
    }

    /**
     * Divides the value fields; with both at 10 kΩ the result is 1, and before any values are set
     * both are 0.0, so the quotient is NaN.
     */
    @Override
    final double       getNaturalFrequency()
    {
        return r3Value / r1Value;
    }

    @Override
    public final ArrayList getDisplayItems(  boolean extended)
    {
        return schematicComponents();
    }

    /**
     * Returns the entered Freq unchanged.
     */
    @Override
    final double       getQFactor()
    {
        return centerFreq;
    }

    @Override
    public final       void computeTable       (double[] freqs,          double[] response,          double[] naturalFreq)
    {
        // R1 = R2 = 10 kΩ add the two inputs with equal weight; R3 / R1 is the Gain, so the default
        // Gain of 1 gives R3 = 10 kΩ too.
        r1Base = r2Base = 10000.0;
        // A Gain of 2.2 gives R3 = 22 kΩ before rounding.
        r3Base = gain * r1Base;
        computeResponse(freqs, response, naturalFreq);
    }

    /**
     * Overwrites any values that solve stored with rounded copies of the bases.
     */
    @Override
    public final       void computeResponse     (double[] freqs,          double[] response,          double[] naturalFreq)
    {
        r1Value = Solver.roundToSeries(r1Base, freqs);
        r2Value = Solver.roundToSeries(r2Base, freqs);
        r3Value = Solver.roundToSeries(r3Base, freqs);
    }

    /**
     * Only stores the inputs; the parts change when computeTable runs.
     */
    @Override
    public    final    void calculate(   DataMap parameters) throws AnalysisException
    {
        gain  = parameters.getDouble(   "Gain");
        centerFreq = parameters.getDouble(  "Freq");
    }

    @Override
    final  void   setComplexSamples(                   Complex[] cSamples)
    {
        // The input adds to the stage before and the sum is scaled by the negated resistor ratio,
        // -R3/R1 · (1 + H), as setPointSamples does; an inverting bandpass of gain 1 leaves a notch.
        final double delay = -getNaturalFrequency();
        // Each element of the caller's array is replaced in place.
        for( int i = 0, cx = cSamples.length ;  i < cx   ;  ++i )
            cSamples[i] = cSamples[i].add(1.0, 0.0).scale(delay);
    }

    /**
     * Offers a single option whose id is the TuneLblGain that solve and analyze check for; the
     * target text uses the entered Gain, the current R1 is shown as a resistance, and R1, R3 and
     * the deviation are the column headings.
     */
    @Override
    public final       TuneOption[] getNodes()
    {
        final String label = TheApp.getStringById(R.string.TuneLblGain);
        final String target = TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatNumber(gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)));
        final String r1Display = UnitFormatter.formatResistance(r1Value);
        return         new TuneOption[]{new TuneOption(R.string.TuneLblGain, label, target, "R1", r1Display, ResistanceUnit.values(),             new String[]{"R1", "R3", TheApp.getStringById(R.string.TuneHdrDev)})};
    }

    // Each value combined in parallel with R2
    @Override
    final  void   setRealSamples(double[] amplitudeSamples)
    {
        // Applies x·R2/(x + R2): with R2 = 10 kΩ, a 10 kΩ sample becomes 5 kΩ and a zero sample
        // stays zero.
        final double rv = r2Value;
        for( int  i = 0, rx = amplitudeSamples.length ;  i < rx   ;  ++i )
            amplitudeSamples[i] = amplitudeSamples[i] * rv / (amplitudeSamples[i] + rv);
    }

    @Override final void   setPointSamples(ScalableValue[] noiseSamples)
    {
        final double delay = -getNaturalFrequency();
        for( final ScalableValue segment : noiseSamples )
        {
            // Adding 1 before scaling follows the same order as setComplexSamples; swapping the
            // two calls would give −R3/R1·H + 1.
            segment.add(1.0);
            segment.scale(delay);
        }
    }

    /**
     * Only the gain action fills rows; it passes the entered Gain, the range freq to 10·freq, and
     * resistance formatting for the displayed values.
     */
    @Override
    public final           void analyze(int       action,                  double freq, double[] freqs,  double[] amplitudes,  double[] phases,  Listener listener)
    {
        if( action == R.string.TuneLblGain )
            addRatioRows(listener,  gain,  freq,  freq * 10.0,  UnitFormatter::formatResistance,  freqs);
    }

    /**
     * getTransfer, getNoise and getMagnitude return empty arrays whatever the plot index or range.
     */
    @Override
    public final          Complex[] getTransfer(      int nPlot,                 double[] freqs)
    {
        return new        Complex[0];
    }

    @Override
    public final      ScalableValue[] getNoise(         int nPlot, double freqLow, double freqHi,   int nSlices)
    {
        return new    ScalableValue[0];
    }

    @Override
    public final           double[] getMagnitude(     int nPlot,                 double[] freqs)
    {
        return new double[0];
    }
}
