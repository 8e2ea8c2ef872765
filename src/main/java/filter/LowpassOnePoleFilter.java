/*
 * Sizes a one-pole differential lowpass stage in which input resistors R1 and feedback R2 in
 * parallel with C1 surround amplifier U1, mirrored on both rails, so the gain is R2/R1 and the
 * corner 1/(2π R2 C1). calculate stores the requested gain and corner. computeTable then picks R1,
 * R2 and C1, either from ratio candidates drawn from a given resistor series or from a default
 * capacitor step, and computeResponse re-rounds the targets. solve lets the user enter R1 and R2
 * directly and refits C1. The table, info and plotting methods read the result through
 * getNaturalFrequency, which returns R2/R1, and getQFactor, which returns the corner.
 */
package filter;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Network;
import calc2.ResistanceUnit;
import calc2.SchematicPart;
import calc2.Solver;
import calc2.TuneOption;
import calc2.UnitFormatter;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import numeric.Complex;

import schematic.Component;
import schematic.SchematicElement;
import schematic.Junction;
import schematic.Polyline;
import schematic.TextLabel;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

class LowpassOnePoleFilter extends FilterBase implements Network, Serializable {

    /**
     * Requested corner frequency as entered under Freq; computeTable and solve turn it into the R2
     * C1 product.
     */
    private double    m_freqTarget = 0.0;
    /**
     * Requested gain ratio R2/R1, from the Gain field.
     */
    private double    m_gainTarget = 0.0;
    /**
     * Target fields hold ideal values and the unsuffixed fields their chosen or rounded
     * counterparts; all stay -1 until computeTable or solve runs.
     */
    private double    m_r1Target = -1.0;
    private double    m_r2Target = -1.0;
    private double    m_c1Target = -1.0;
    private double    m_r1 = -1.0;
    private double    m_r2 = -1.0;
    private double    m_c1 = -1.0;

    LowpassOnePoleFilter(int id)
    {
        // Registers Gain, GainDb and Freq as numeric entries with a default text.
        super(LowpassTopology.LowpassOnePoleFD, id);

        final AbstractMap<String, Object> map = getContext ();
        map.put ("Gain", new Message (3, R.string.FltInGain, "1",0.001, 1000.0));
        map.put ("GainDb", new Message (3, R.string.FltInGainDb, "0",-60, 60.0));
        map.put ("Freq", new Message (3, R.string.FltInCornerFreq, "1000",1.0, 1e9));
    }

    /**
     * Draws the stage on rails at y = 150 and y = -150: R1 feeds node x = 150, which joins the
     * amplifier input, while R2 and C1 both span x = 150 to 300, placing them in parallel between
     * input and output nodes. Each part label appears once per rail and matches a findNode key.
     */
    static ArrayList buildSchematicShapes()
    {
        final ArrayList items = new ArrayList<> ();

        items.add (new Component (200, 50, SchematicElement.DIFF_AMP, "U1", 40, -15, 40, -105));
        items.add (new Component (75, 150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
        items.add (new Component (75, -150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
        items.add (new Component (225, 150, SchematicElement.RESISTOR, "R2", -20, 20, 20, 20));
        items.add (new Component (225, -150, SchematicElement.RESISTOR, "R2", -20, -35, 20, -35));
        items.add (new Component (200, 100, SchematicElement.CAPACITOR, "C1", -25, 10, 25, 10));
        items.add (new Component (200, -100, SchematicElement.CAPACITOR, "C1", -25, 10, 25, 10));

        items.add (new Polyline (new float[] {0,50}, new float[] {150,150}));
        items.add (new Polyline (new float[] {0,50}, new float[] {-150,-150}));

        items.add (new Polyline (new float[] {150,150,200}, new float[] {25,150,150}));
        items.add (new Polyline (new float[] {150,150,200}, new float[] {-25,-150,-150}));

        items.add (new Polyline (new float[] {150,175}, new float[] {100,100}));
        items.add (new Polyline (new float[] {150,175}, new float[] {-100,-100}));

        items.add (new Polyline (new float[] {250,300}, new float[] {100,100}));
        items.add (new Polyline (new float[] {250,300}, new float[] {-100,-100}));

        items.add (new Polyline (new float[] {300,300,350}, new float[] {25,150,150}));
        items.add (new Polyline (new float[] {300,300,350}, new float[] {-25,-150,-150}));

        items.add (new Junction (150, 150));
        items.add (new Junction (150, -150));
        items.add (new Junction (150, 100));
        items.add (new Junction (150, -100));
        items.add (new Junction (300, 100));
        items.add (new Junction (300, -100));
        items.add (new Junction (300, 150));
        items.add (new Junction (300, -150));

        // The labels "G" and "F" match the keys of the rows added in getPrimaryItems.
        items.add (new TextLabel ("G", 50, -225));
        items.add (new TextLabel ("F", 50, -250));

        return items;
    }

    /**
     * Passes the gain ratio and the corner to the base class's scaledGain with 0.5; the result is
     * shown as the amplifier's minimum gain-bandwidth.
     */
    private double gainBandwidth()
    {
        return scaledGain (getNaturalFrequency (), getQFactor (), 0.5);
    }

    /**
     * R2 times C1 is the time constant, and the corner is 1/(2π R2 C1).
     */
    private double rcProduct()
    {
        return m_c1 * m_r2;
    }

    @Override
    public final void solve (int  id, String[] vals, double[] obtained, double[] tol1, double[] tol2)
            throws AnalysisException
    {
        double   w0;

        // Only the gain tuning option is handled; other ids change nothing. The entered resistors
        // become both target and fitted value without rounding, and C1 is recomputed from the
        // stored corner so that 1/(2π R2 C1) still equals it. For example, 1 kHz and R2 = 10 kΩ
        // give C1 ≈ 15.9 nF.
        if (id == R.string.TuneLblGain) {
            try {
                m_r1 = m_r1Target = UnitFormatter.parseValue (vals[0]);
                m_r2 = m_r2Target = UnitFormatter.parseValue (vals[1]);
                w0 = 2.0 * Math.PI * m_freqTarget;
                m_c1Target = 1.0 / (w0 * m_r2Target);
                m_c1 = Solver.roundToSeries (m_c1Target, tol1);
            }
            catch (NumberFormatException e) {
                // A parse failure is rethrown as AnalysisException, the only checked exception
                // solve declares.
                throw new AnalysisException (e.getMessage ());
            }
        }
    }

    @Override
    public final double[] frequencyResponse (double[] freqs)
    {
        final int     n = freqs.length;
        final double[] mags = new double[n];

        double   gainPeak = m_r1;

        gainPeak += gainPeak;

        for (int i = 0; i < n; i++)
            mags[i] = gainPeak;

        return mags;
    }

    @Override
    public final ComponentValue findNode (String key, boolean nominal)
    {
        // Returns the value pair for R1, R2 or C1, an info entry for U1 with its minimum
        // gain-bandwidth, and null for any other key, including G and F.
        switch (key) {
        case "R1":
            return new ComponentValue (this, key, 1, m_r1Target, m_r1);
        case "R2":
            return new ComponentValue (this, key, 1, m_r2Target, m_r2);
        case "C1":
            return new ComponentValue (this, key, 4, m_c1Target, m_c1);
        case "U1":
            return new ComponentValue (this, key,
                                        47,
                                        TheApp.getStringById (R.string.LblFDA))
                        .addRow (TheApp.getStringById (R.string.ICMinGBW),
                                    UnitFormatter.formatHertz (gainBandwidth ()));
        }

        return null;
    }

    @Override
    public final ArrayList getPrimaryItems (boolean nominal)
    {
        // Lists C1, R1 and R2, then U1 with its gain-bandwidth, then the G and F info rows; the
        // gain ratio and the corner are computed once and reused for all of them.
        final ArrayList rowItems = new ArrayList<> ();
        double     q, wn;

        rowItems.add (new ComponentValue (this, "C1", 4, m_c1Target, m_c1));
        rowItems.add (new ComponentValue (this, "R1", 1, m_r1Target, m_r1));
        rowItems.add (new ComponentValue (this, "R2", 1, m_r2Target, m_r2));

        wn = getNaturalFrequency ();
        q = getQFactor ();

        rowItems.add (new ComponentValue (this, "U1", 47,
                        TheApp.getStringById (R.string.LblFDA))
                  .addRow (TheApp.getStringById (R.string.ICMinGBW),
                            UnitFormatter.formatHertz (scaledGain (wn, q, 0.5))));
        rowItems.add (new ComponentValue (this, "G", -49,
                            formatGainInfo (wn)));
        rowItems.add (new ComponentValue (this, "F", -49,
                            formatCutoffFreq (q)));

        return rowItems;
    }

    @Override
    public final float[][] getCurve()
    {
        return new float[][] { { 1.0f, 1.0f } , { 1.0f } };
    }

    @Override
    public final ArrayList getSecondaryItems (boolean nominal)
    {
        final ArrayList rowItems = new ArrayList<> ();
        double    wn;
        double    q;

        wn = getNaturalFrequency ();
        q = getQFactor ();

        // wn holds R2/R1, shown as a ratio and in dB, while q holds the corner in hertz.
        rowItems.add (new InfoRow (TheApp.getStringById (R.string.SchGain),
                                            TheApp.formatString (R.string.SchGain2,
                                                        UnitFormatter.formatNumber(wn),
                                                        UnitFormatter.formatDb (UnitFormatter.ratioToDb20 (wn)))));
        rowItems.add (new InfoRow (TheApp.getStringById (R.string.FltCutoffFreq),
                                            UnitFormatter.formatHertz (q)));
        rowItems.add (new InfoRow (TheApp.getStringById (R.string.FltGBW),
                                            UnitFormatter.formatHertz (gainBandwidth ())));

        return rowItems;
    }

    @Override
    public final double getNaturalFrequency()
    {
        // Gain ratio R2/R1 from the fitted resistors; the transfer and noise methods negate it.
        return m_r2 / m_r1;
    }

    @Override
    public final ArrayList getDisplayItems (boolean nominal)
    {
        return buildSchematicShapes ();
    }

    @Override
    final double getQFactor ()
    {
        final double   w0;

        // With w0 = R2 C1 this returns 1/(2π R2 C1), the corner; 10 kΩ and 15.9 nF give about 1
        // kHz.
        w0 = rcProduct ();

        return 1.0 / (w0 * (2.0 * Math.PI));
    }

    @Override
    public final void computeTable (double[] freqs, double[] tol1, double[] tol2)
    {
        double       q;
        double       best = Double.MAX_VALUE;
        double       c,  r;
        double       cStd;
        // w is the corner frequency; q below is the required R2 C1 product 1/(2π w).
        double       w = m_freqTarget;
        double       w0, value;

        if (freqs != null) {
            w0 = 2.0 * Math.PI * w;
            q = 1.0 / w0;
            // freqs is passed here as the resistor series, and each candidate pair offers
            // resistors near the gain ratio. The loop keeps the pair whose series R2 times rounded
            // C1 comes closest to q; ties keep the earlier pair, and an empty list leaves every
            // value unchanged.
            final ArrayList pairs = CircuitComponent.findRatioCandidates (m_gainTarget, 1000.0, freqs);
            for (SchematicPart pair : ((ArrayList<SchematicPart>) pairs)) {
                r = pair.seriesValue;
                c = q / r;
                // C1 is rounded before scoring, so the error reflects the capacitor that will be
                // fitted; q = 159.15 µs and R2 = 10 kΩ give an ideal 15.9 nF.
                cStd = Solver.roundToSeries (c, tol1);
                value = Math.abs (r * cStd - q);
                if (value < best) {
                    m_c1Target = c;
                    m_c1 = cStd;
                    // R1 takes the pair's base value, while R2 keeps the pair's exact value as
                    // target and its series value as the fitted one.
                    m_r1 = m_r1Target = pair.baseValue;
                    m_r2Target = pair.exactValue;
                    m_r2 = r;
                    best = value;
                }
            }
        }
        else {
            // Without a resistor series, C1 comes from the default step for the corner and R2 is
            // solved from it, so R2 C1 equals q exactly; R1 = R2 / gain then gives the requested
            // ratio, equal to R2 at gain 1.
            c = CircuitComponent.defaultStep (w);
            r = 1.0 / (2.0 * Math.PI * w * c);
            m_r2 = m_r2Target = r;
            m_c1Target = c;
            m_r1 = m_r1Target = r / m_gainTarget;
            m_c1 = Solver.roundToSeries (m_c1Target, tol1);
        }
    }

    @Override
    public final void computeResponse (double[] freqs, double[] tol1, double[] tol2)
    {
        // Capacitors round with tol1 and resistors with freqs, the same series computeTable used
        // for the candidates.
        m_c1 = Solver.roundToSeries (m_c1Target, tol1);
        m_r1 = Solver.roundToSeries (m_r1Target, freqs);
        m_r2 = Solver.roundToSeries (m_r2Target, freqs);
    }

    @Override
    public final void calculate (DataMap context)
            throws AnalysisException
    {
        // Stores the targets only; computeTable must run afterwards to derive component values.
        m_gainTarget = context.getDouble ("Gain");
        m_freqTarget = context.getDouble ("Freq");
    }

    @Override
    public final TuneOption[] getNodes()
    {
        final String[]  names;
        final ResistanceUnit[]  values;
        final TuneOption        item;
        String   prompt;
        String   item1, item2;

        // Builds one tuning option for the gain. Its title shows the target as a ratio and in dB,
        // the prompt shows the current R1, and the columns are R1, R2 and deviation; solve handles
        // the same id.
        item1 = TheApp.getStringById (R.string.TuneLblGain);
        item2 = TheApp.formatString (R.string.TuneTgtGain2,
                                UnitFormatter.formatNumber (m_gainTarget),
                                UnitFormatter.formatDb (UnitFormatter.ratioToDb20 (m_gainTarget)));

        prompt = UnitFormatter.formatResistance (m_r1);

        values = ResistanceUnit.values();
        names = new String[] { "R1", "R2", TheApp.getStringById (R.string.TuneHdrDev) };
        item = new TuneOption (R.string.TuneLblGain, item1, item2, "R1", prompt, values, names);

        return new TuneOption[] { item };
    }

    @Override
    public final void analyze (final int id,final double freq,final double[] proposed,
            final double[] standard,final double[] tol1,
            final Network.Listener listener)
    {
      // Only the gain option adds rows, passing the gain target, freq, ten times freq and the
      // resistance formatter.
      if (id == R.string.TuneLblGain)
         CircuitComponent.addRatioRows(listener,m_gainTarget,freq,freq*10.0,UnitFormatter::formatResistance,proposed);
    }

    @Override
    public final Complex[] getTransfer(int id, double[] omegas)
    {
        // Passes the negated gain ratio and the R2 C1 time constant that sets the pole.
        return lowpassFirstOrderComplexSamples (omegas, -getNaturalFrequency(), rcProduct());
    }

    @Override
    public final ScalableValue[] getNoise(int id,double wmin,double wmax,int n)
    {
        // Uses the same negated gain and time constant as getTransfer, together with wmin, wmax
        // and n.
        return oneMinusExpSamples (wmin, wmax, n, -getNaturalFrequency(), rcProduct());
    }

    @Override
    public final double[] getMagnitude(int id, double[] omegas)
    {
        // Only the time constant is passed, so these samples do not depend on R1.
        return firstOrderSamples (omegas, rcProduct());
    }
}
