/*
 * Sizes a two-pole lowpass stage for a target frequency and Q, then reports its parts and
 * response. calculate reads Freq, Q and the optional load Z into fields. computeTable then tries
 * candidate R1 values, derives R2 and two equal capacitors for each, and calls computeResponse to
 * round them. When it returns, the Actual fields hold the rounded set for the best candidate. The
 * display, response and transfer methods all read those rounded fields through
 * equivalentResistance and resonantProduct, so until computeTable has run they see the initial -1
 * values.
 */
package filter;

import static schematic.SchematicElement.CAPACITOR_VERTICAL;
import static schematic.SchematicElement.GROUND;
import static schematic.SchematicElement.OPAMP;
import static schematic.SchematicElement.RESISTOR;
import static schematic.SchematicElement.RESISTOR_VERTICAL;

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Solver;
import calc2.UnitFormatter;
import numeric.Complex;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.TextLabel;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Two-pole lowpass filter built from op-amp U1, R1, R2, C1, C2 and an optional load RL.
 * computeTable sizes the parts for the inputs and computeResponse rounds them to a series.
 */
final class LowpassTwoPoleFilter extends FilterBase implements Serializable {
    /**
     * Builds the schematic. Component names must match the cases in findNode. The G, F, Q
     * and F3 labels must match the text-row names added in getPrimaryItems.
     */
    static ArrayList createParts()
    {
        // Returned as a raw list mixing components, wires, junctions and labels in drawing order.
        final ArrayList list = new ArrayList<>();

        list.add( new Component(  200, 50, OPAMP, "U1", 50, -100, 50, -120 ));
        list.add( new Component( 75, 150, RESISTOR, "R1", -25, 20, 10, 20 ));
        list.add( new Component( 225, 75, RESISTOR, "R2", -20, 20, 20, 20 ));
        list.add( new Component( 425, 75, RESISTOR_VERTICAL, "RL", 20, -20, 20, -40 ));
        list.add( new Component( 150, 125, CAPACITOR_VERTICAL, "C1", 10, 35, 45, 35 ));
        list.add( new Component( 350, 125, CAPACITOR_VERTICAL, "C2", -35, 35, 0, 35 ));

        list.add( new Component( 150, -25, GROUND ));
        list.add( new Component( 425, 0, GROUND ));

        // Each Polyline takes parallel x and y arrays, so the two arrays must stay the same
        // length.
        list.add( new Polyline( new float[] { 0, 50 }, new float[] { 150, 150 } ));
        list.add( new Polyline( new float[] { 150, 425, 425 }, new float[] { 150, 150, 100 } ));
        list.add( new Polyline( new float[] { 150, 150, 200 }, new float[] { 25, 75, 75 } ));
        list.add( new Polyline( new float[] { 300, 350, 350 }, new float[] { 75, 75, 0 } ));

        // Junction dots mark the points where three wires meet, at the C1 and C2 tops and bottoms.
        list.add( new Junction( 150, 75 ));
        list.add( new Junction( 150, 150 ));
        list.add( new Junction( 350, 75 ));
        list.add( new Junction( 350, 150 ));

        list.add( new TextLabel(  "G", 75, -125 ));
        list.add( new TextLabel(  "F", 75, -150 ));
        list.add( new TextLabel(  "Q", 75, -175 ));
        list.add( new TextLabel(  "F3", 75, -200 ));

        return list;
    }

    /**
     * Set only by calculate and read by computeTable as the design targets.
     */
    private double frequency = 0.0;
    private double q = 0.0;
    /**
     * A value of -1 or any non-positive value selects the no-load formulas everywhere below.
     */
    private double loadResistance = -1D;
    private double r1Nominal = -1D;
    private double r2Nominal = -1D;
    private double c1Nominal = -1D;
    private double c2Nominal = -1D;

    /**
     * Filled by computeResponse. All derived quantities read these rounded values rather than the
     * nominal ones.
     */
    private double r1Actual = -1D;
    private double r2Actual = -1D;
    private double c1Actual = -1D;
    private double c2Actual = -1D;

    LowpassTwoPoleFilter( int frequencyResponseSamples )  {
        super( LowpassTopology.LowpassTwoPoleZeroOffset, frequencyResponseSamples );
        final AbstractMap<String,Message> context = getContext();

        // Registers the three user inputs with their default text, so calculate can read them by
        // the same keys.
        context.put( "Freq", new Message( 3, R.string.FltInCornerFreq, "1000", 1.0, 1E9 ) );
        context.put( "Q", new Message( 3, R.string.FltInQ, "0.7071", 0.5, 50 ) );
        context.put( "Z", new Message( 3, R.string.FltInLoad, "", 1, 1E6 ) );
    }

    private double gainBandwidth() {
        // Passes the R2/R1 ratio and the two pole figures to the shared FilterBase helper. The
        // same expression is rebuilt inline in getPrimaryItems and getSecondaryItems.
        return FilterBase.scaledGain( feedbackRatio(), getQFactor(), qFactor() );
    }

    private double feedbackRatio() {
        // Example: R1 = 10 kΩ and R2 = 20 kΩ give 2.0.
        return r2Actual / r1Actual;
    }

    private double qFactor() {
        // Divides the square root of the R·R·C·C product by the R·C sum term. Example, no load, R1
        // = R2 = 10 kΩ, C1 = C2 = 10 nF: √1e-8 = 1e-4 and the divisor is 2e-4, giving 0.5.
        return Math.sqrt( resonantProduct() ) / equivalentResistance();
    }

    private double equivalentResistance() {
        // Under load, R1 is replaced by R1 in parallel with RL. Example: R1 = RL = 10 kΩ gives 5
        // kΩ, times 20 nF gives 1e-4 s.
        if ( loadResistance > 0 ) {
            return r1Actual * loadResistance * (c1Actual + c2Actual) / (r1Actual + loadResistance);
        }
        return r1Actual * (c1Actual + c2Actual);
    }

    private double resonantProduct() {
        if ( loadResistance > 0 ) {
            // Uses the same parallel R1‖RL in place of R1, so the load lowers both this product
            // and equivalentResistance together.
            return r2Actual * r1Actual * loadResistance * c1Actual * c2Actual / (r1Actual + loadResistance);
        }
        return r1Actual * r2Actual * c1Actual * c2Actual;
    }

    // Magnitude of the input impedance at each frequency
    @Override
    public final double[] frequencyResponse( final double[] frequencies ) {
        final double rEq = equivalentResistance();
        final double product = resonantProduct();
        double seriesConductance = 0.0;
        double capSum;
        double capProduct;

        if ( loadResistance > 0.0 ) {
            // Without a load this stays 0, so the denominator's real part is just -ω²·capProduct.
            seriesConductance = 1.0 / (r1Actual + loadResistance);
            capSum = (c1Actual + c2Actual) * loadResistance * seriesConductance;
            capProduct = r2Actual * loadResistance * c1Actual * c2Actual * seriesConductance;
        } else {
            capSum = c1Actual + c2Actual;
            capProduct = c2Actual * (r2Actual * c1Actual);
        }

        final int count = frequencies.length;
        final double[] result = new double[ count ];
        for ( int i = 0; i < count; i++ ) {
            // Converts hertz to radians per second before squaring.
            final double omega = frequencies[ i ] * 6.283185307179586;
            final double omega2 = omega * omega;
            // Numerator is (1 - product·ω²) + j·rEq·ω and denominator (seriesConductance -
            // ω²·capProduct) + j·capSum·ω. Only the magnitude of the quotient is kept.
            result[ i ] = new Complex( 1.0 - product * omega2, rEq * omega ).divide( seriesConductance - omega2 * capProduct, capSum * omega ).magnitude();
        }
        return result;
    }

    @Override
    public final ComponentValue findNode( final String name, final boolean includeLoad ) {
        // Type codes stay in step with getPrimaryItems: 4 for capacitors, 1 for resistors, 47
        // for the op-amp.
        switch ( name ) {
            case "C1":
                return new ComponentValue( this, name, 4, c1Nominal, c1Actual );
            case "C2":
                return new ComponentValue( this, name, 4, c2Nominal, c2Actual );
            case "R1":
                return new ComponentValue( this, name, 1, r1Nominal, r1Actual );
            case "R2":
                return new ComponentValue( this, name, 1, r2Nominal, r2Actual );
            case "RL":
                // The load part is reported only when the caller asks for it. Any name not in the
                // schematic falls through to null.
                if ( includeLoad ) {
                    return new ComponentValue( this, name, 1, loadResistance, loadResistance );
                }
                return null;
            case "U1":
                // The op-amp entry carries no value pair, only an extra row with the gainBandwidth
                // figure formatted in hertz.
                return new ComponentValue( this, name, 47, TheApp.getStringById( R.string.LblOA ) ).addRow( TheApp.getStringById( R.string.ICMinGBW ), UnitFormatter.formatHertz( gainBandwidth() ));
            default:
                return null;
        }
    }

    @Override
    final double getNaturalFrequency()  {
        // Returns the divider ratio RL/(R1+RL). Example: R1 = RL = 10 kΩ gives 0.5, and with no
        // load the result is exactly 1.
        if ( loadResistance > 0.0 ) {
            return  loadResistance / (r1Actual + loadResistance);
        }
        return 1.0;
    }

    @Override
    final double getQFactor()  {
        // Computes 1/(2π·√product). Example: a product of 1e-8 gives √ = 1e-4 and about 1591.5.
        return 1.0 / ( Math.sqrt( resonantProduct() ) * 6.283185307179586 );
    }


    @Override
    public final ArrayList getDisplayItems( boolean v ) {
        return createParts();
    }

    @Override
    public final void calculate( final DataMap map ) throws AnalysisException {
        // An empty load gives -1, which selects the no-load branches.
        frequency = map.getDouble( "Freq" );
        // Freq and Q are read with getDouble, so they are required. The load falls back when
        // absent.
        loadResistance = map.getDoubleOr( "Z", -1 );
        q = map.getDouble( "Q" );
    }

    @Override
    public final void computeTable( final double[] freq, final double[] gains, final double[] phases )  {
        // With C1 = C2 = C and Req = R1 (parallel RL under load): Q = √(R2/Req)/2, so R2 =
        // 4·Q²·Req, and C = 1/(2·Q·ω0·Req). R1 runs over the decade from 1 kΩ and the one whose
        // rounded parts come closest to the -3 dB frequency and Q is kept. At 1000 Hz and Q
        // 0.7071 that is C1 = C2 = 15 nF, R1 = 7.5 kΩ, R2 = 15 kΩ.
        final double w0 = 6.283185307179586 * frequency * FreqScale.factor( q );
        double bestR1 = 1000, bestError = Double.MAX_VALUE;
        final Solver.FreqIterator it = Solver.iterate( 1000, freq );
        // Pass 0 sweeps candidate R1 values and records the lowest error. Pass 1 runs the loop
        // body once with bestR1, because the while condition fails when pass is 1, so the fields
        // end on the winning design.
        for ( int pass = 0; pass < 2; pass++ ) {
            do {
                final double t2 = pass == 0 ? it.current() : bestR1;
                r1Nominal = t2;
                // t is R1 alone, or R1‖RL under load. Example: R1 = RL = 10 kΩ gives t = 5 kΩ, and
                // at Q 0.7071 R2 = 4·0.5·5000 ≈ 10 kΩ.
                final double t = loadResistance > 0 ? t2 * loadResistance / (t2 + loadResistance) : t2;
                r2Nominal = 4 * q * q * t;
                c1Nominal = 1 / (2 * q * w0 * t);
                c2Nominal = c1Nominal;
                computeResponse( freq, gains, phases );
                // The error adds two relative misses: the computed -3 dB frequency against the
                // target, and the computed Q figure against q. A perfect match scores 0.
                final double t1 = Math.abs( getQFactor() * halfPowerFactor( qFactor() ) / frequency - 1 ) + Math.abs( qFactor() / q - 1 );
                if ( pass == 0 && t1 < bestError ) {
                    bestError = t1;
                    bestR1 = t2;
                }
            } while ( pass == 0 && it.advance() );
        }
    }

    @Override
    public final void computeResponse( final double[] freq, double[] gains, double[] phases ) {
        // The capacitors are rounded using the gains array and the resistors using the freq array,
        // the same arrays computeTable was given.
        c1Actual = Solver.roundToSeries( c1Nominal, gains );
        c2Actual = Solver.roundToSeries( c2Nominal, gains );
        r1Actual = Solver.roundToSeries( r1Nominal, freq );
        r2Actual = Solver.roundToSeries( r2Nominal, freq );
    }

    @Override
    final public ArrayList getPrimaryItems( boolean portable ) {
        final ArrayList<ComponentValue> list = new ArrayList<>();

        list.add( new ComponentValue( this, "C1", 4, c1Nominal, c1Actual ));
        list.add( new ComponentValue( this, "C2", 4, c2Nominal, c2Actual ));

        list.add( new ComponentValue( this, "R1", 1, r1Nominal, r1Actual ));
        list.add( new ComponentValue( this, "R2", 1, r2Nominal, r2Actual ));
        // Unlike findNode, RL is always listed here, with its -1 value when no load is set.
        list.add( new ComponentValue( this, "RL", 1, loadResistance, loadResistance ));

        // The local names are kept as they stand: gain holds the divider ratio, qVal the frequency
        // from getQFactor, and gbw the qFactor value.
        final double gain = getNaturalFrequency();
        final double qVal = getQFactor();
        final double gbw = qFactor();

        list.add( new ComponentValue( this, "U1", 47, TheApp.getStringById( R.string.LblOA ) ).addRow( TheApp.getStringById( R.string.ICMinGBW ), UnitFormatter.formatHertz( scaledGain( feedbackRatio(), qVal, gbw ) )));


        String s = formatGainInfo( gain );

        // Type -49 marks a text row. Its name ties it to the matching TextLabel in createParts.
        list.add( new ComponentValue( this, "G", -49, s ));

        s = formatCutoffFreq( qVal );

        list.add( new ComponentValue( this, "F", -49, s ));

        s = formatQ( gbw );

        list.add( new ComponentValue( this, "Q", -49, s ));


        // The -3 dB text needs both the frequency and the Q figure.
        s = formatUpperFreq3dB( qVal, gbw );

        list.add( new ComponentValue( this, "F3", -49, s ));

        return list;
    }

    @Override
    final public float[][] getCurve()  {
        // A fixed 3×1 array of ones, independent of the designed parts.
        return new float[][] { { 1.0f }, { 1.0f }, { 1.0f } };
    }

    @Override
    final public ArrayList getSecondaryItems( boolean portable ) {
        final ArrayList<InfoRow> list = new ArrayList<>();
        final double nfrq = getNaturalFrequency();
        final double q = getQFactor();
        final double qq = qFactor();

        String s = TheApp.getStringById( R.string.SchGain );
        // Shows the divider ratio both as a plain number and as 20·log10 in decibels.
        String s2 = TheApp.formatString( R.string.SchGain2, UnitFormatter.formatNumber( nfrq ), UnitFormatter.formatDb( UnitFormatter.ratioToDb20( nfrq ) ));

        list.add( new InfoRow( s, s2 ));

        s = TheApp.getStringById( R.string.FltCutoffFreq );
        s2 = UnitFormatter.formatHertz( q );

        list.add( new InfoRow( s, s2 ));

        s = TheApp.getStringById( R.string.FltFreq3dB );
        // The -3 dB frequency is the getQFactor frequency scaled by halfPowerFactor of the Q
        // figure.
        s2 = UnitFormatter.formatHertz( q * halfPowerFactor( qq ));

        list.add( new InfoRow( s, s2 ));

        s = TheApp.getStringById( R.string.FltQ );
        s2 = UnitFormatter.formatNumber( qq );

        list.add( new InfoRow( s, s2 ));

        // Overshoot is shown only above 0.5. The beta, beta-gain and peak-frequency rows need the
        // Q figure to exceed INV_SQRT2 as well.
        if (qq > 0.5) {
            if (qq > INV_SQRT2) {
                final double zeta = dampingToQ( qq );

                s = TheApp.getStringById( R.string.FltBeta );
                s2 = TheApp.formatString( R.string.SchVal2, UnitFormatter.formatNumber( zeta ), UnitFormatter.formatDb( UnitFormatter.ratioToDb20( zeta ) ) );

                list.add( new InfoRow( s, s2 ));


                // Combines the beta value with the divider ratio so the peak gain includes the
                // load attenuation.
                final double t = zeta * nfrq;
                s = TheApp.getStringById( R.string.FltGainBeta );
                s2 = TheApp.formatString( R.string.SchGain2, UnitFormatter.formatNumber( t ), UnitFormatter.formatDb( UnitFormatter.ratioToDb20( t ) ) );

                list.add( new InfoRow( s, s2 ));

                s = TheApp.getStringById( R.string.FltPeakFreq );
                s2 = UnitFormatter.formatHertz( q * qFromPeak( qq ) );

                list.add( new InfoRow( s, s2 ));
            }

            s = TheApp.getStringById( R.string.FltOvershoot );
            s2 = UnitFormatter.formatPercent(peakFrequencyGain( qq ));

            list.add( new InfoRow( s, s2 ));
        }

        s = TheApp.getStringById( R.string.FltGBW );
        s2 = UnitFormatter.formatHertz( scaledGain( feedbackRatio(), q, qq ));

        list.add( new InfoRow( s, s2 ));

        return list;
    }

    @Override
    public final Complex[] getTransfer( final int delay, final double frequencyPoints[] )  {
        final double nfrq = getNaturalFrequency();
        final double rEq = equivalentResistance();

        // Hands the divider ratio, the R·R·C·C product and the R·C sum to the shared FilterBase
        // sampler.
        return FilterBase.shiftedComplexSamples( frequencyPoints, nfrq, resonantProduct(), rEq );
    }

    @Override
    public final double[] getMagnitude( final int delay, final double frequencyPoints[] )  {
        final double rEq = equivalentResistance();

        // Only the product and sum terms are passed. The divider ratio does not enter this
        // magnitude.
        return FilterBase.sinePhaseMagnitudes( frequencyPoints, resonantProduct(), rEq );
    }

    @Override
    public final ScalableValue[] getNoise( final int delay, final double frequency, final double q, final int maxR )  {
        // The divider ratio is negated before it is passed on. The frequency and q used here are
        // this method's parameters, not the fields set by calculate.
        final double negFrequency = -getNaturalFrequency();
        final double rEq = equivalentResistance();

        return FilterBase.criticalHighStepSamples( frequency, q, maxR, negFrequency, resonantProduct(), rEq );
    }
}
