/*
 * Models a two-pole Sallen-Key bandstop stage whose gain, set by R4 and R5, fixes its Q. The order
 * of calls matters: calculate reads the centre frequency and Q and derives a target gain ratio.
 * computeTable turns that target into preset part values and ends by calling computeResponse,
 * which rounds each preset to the supplied standard series. Gain, centre frequency, Q, GBW and the
 * response curves are then all computed from the rounded values, not from the presets. The names
 * R1 to R5, C1 to C3 and U1 are shared by createSchematic, findNode and getPrimaryItems.
 */
package filter;

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.SchematicPart;
import calc2.Solver;
import calc2.TransferFunction;
import calc2.UnitFormatter;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import numeric.Complex;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

//=======================================================================================
// Bandstop two-pole Sallen-Key
//=======================================================================================
final class BandstopSallenKeyFilter extends FilterBase implements Serializable, TransferFunction
{
    // preset and selected component values
    private double r1Preset = -1, r2Preset = -1, r3Preset = -1, r4Preset = -1, r5Preset = -1, c1Preset = -1, c2Preset = -1, c3Preset = -1;
    /**
     * Selected values, rounded from the presets by computeResponse; they stay -1 until
     * computeResponse first runs, and every derived quantity reads these rather than the presets.
     */
    private double c1 = -1, c2 = -1, c3 = -1;
    private double r1 = -1, r2 = -1, r3 = -1, r4 = -1, r5 = -1;
    /**
     * gainRatio starts at 0, so calculate must run before evaluate or getDeviation, which
     * divide by it.
     */
    private double gainLimitA = 0, gainLimitB = 0, scratchA = 0, gainScaleA = 0, gainRatio = 0;
    private int stage2 = 0;

    //-----------------------------------------------------------------------------------
    // Creates the stage and its input fields
    //-----------------------------------------------------------------------------------
    BandstopSallenKeyFilter( int index )
    {
        super( BandstopFilterType.BandstopTwoPoleSallenKey, index );
        AbstractMap context = this.getContext();
        // The "Gain" entry is limited to 1 to 2, and 2 is the gain at which computeQ reports the
        // stage as unstable.
        context.put( "Gain", new Message( 3, R.string.FltInGain, "1", 1.0D, 2.0D ) );
        context.put( "GainDb", new Message( 3, R.string.FltInGainDb, "0", 0, 60 ) );
        // Q is limited to 0.5 to 50, so the gainRatio that calculate derives lies between 1 and
        // just under 2. Every Q above 0.5 therefore takes one of the R4/R5 branches in
        // computeTable.
        context.put( "Freq", new Message( 3, R.string.FltInCenterFreq, "1000", 1, 1E9 ) );
        context.put( "Q", new Message( 3, R.string.FltInQ, "1", 0.5, 50 ) );
    }

    //-----------------------------------------------------------------------------------
    // Creates default schematic
    //-----------------------------------------------------------------------------------
    static ArrayList createSchematic()
    {
        ArrayList r = new ArrayList();
        // Part names match the findNode cases so the schematic labels can be filled with values;
        // the numeric arguments place the parts and their two labels in drawing coordinates.
        r.add( new Component( 375, 175, SchematicElement.OPAMP, "U1", 50, -10, 50, -100 ) );

        // sallen-key filter
        r.add( new Component( 75, 75, SchematicElement.RESISTOR, "R1", 0, -35, 0, -55 ) );
        r.add( new Component( 175, 75, SchematicElement.RESISTOR, "R2", 0, -35, 0, -55 ) );
        r.add( new Component( 275, 200, SchematicElement.RESISTOR, "R3", -20, -35, 20, -35 ) );
        r.add( new Component( 325, 25, SchematicElement.RESISTOR_VERTICAL, "R4", 20, -20, 20, -40 ) );
        r.add( new Component( 450, 50, SchematicElement.RESISTOR, "R5", 0, -35, 0, -55 ) );

        r.add( new Component( 75, 150, SchematicElement.CAPACITOR, "C1", 0, 25, -15, -40 ) );
        r.add( new Component( 200, 150, SchematicElement.CAPACITOR, "C2", 0, 25, -30, -40 ) );
        r.add( new Component( 150, 0, SchematicElement.CAPACITOR_VERTICAL, "C3", 25, -10, 25, -30 ) );

        r.add( new Component( 150, -50, SchematicElement.GROUND ) );
        r.add( new Component( 325, -50, SchematicElement.GROUND ) );

        r.add( new Polyline( new float[]{0, 50, 50}, new float[]{150, 150, 75} ) );
        r.add( new Polyline( new float[]{125, 175}, new float[]{150, 150} ) );
        r.add( new Polyline( new float[]{150, 150}, new float[]{25, 75} ) );
        r.add( new Polyline( new float[]{150, 150, 250}, new float[]{150, 200, 200} ) );
        r.add( new Polyline( new float[]{250, 250, 325}, new float[]{75, 150, 150} ) );
        r.add( new Polyline( new float[]{325, 325, 425}, new float[]{100, 50, 50} ) );
        r.add( new Polyline( new float[]{350, 525, 525}, new float[]{200, 200, 50} ) );
        r.add( new Polyline( new float[]{525, 575}, new float[]{150, 150} ) );

        r.add( new Junction( 50, 150 ) );
        r.add( new Junction( 150, 75 ) );
        r.add( new Junction( 150, 150 ) );
        r.add( new Junction( 250, 150 ) );
        r.add( new Junction( 325, 50 ) );
        r.add( new Junction( 525, 150 ) );
        r.add( new Junction( 525, 125 ) );

        // These labels share their names with the "G", "F" and "Q" rows that getPrimaryItems
        // builds.
        r.add( new TextLabel( "G", 100, -125 ) );
        r.add( new TextLabel( "F", 100, -150 ) );
        r.add( new TextLabel( "Q", 100, -175 ) );
        return r;
    }

    //---------------------------------------------------------------------------------------
    // Calculates gain bandwidth product
    //---------------------------------------------------------------------------------------
    private double computeGbw()
    {
        // Uses gain, center frequency and Q, the same inputs as the GBW row of getSecondaryItems.
        double f0 = getNaturalFrequency();
        // The arguments go in the order gain, centre frequency, Q, the same order getPrimaryItems
        // and getSecondaryItems use, so all three GBW figures agree.
        return FilterBase.scaledGain( f0, this.getQFactor(), this.computeQ() );
    }

    //---------------------------------------------------------------------------------------
    // Q factor
    //---------------------------------------------------------------------------------------
    private double computeQ()
    {
        double firstTerm = computeDenominator();
        // Gain 2 or more makes the denominator zero or negative; 0 is returned as the marker that
        // getSecondaryItems reports as unstable.
        if ( firstTerm <= 0 )
        {
            return 0;
        }

        // The square root of (R1C1)^2 gives back R1C1, so for positive R1C1 the result reduces to
        // 1/(4 - 2G). Gain 1 gives Q 0.5, gain 1.5 gives Q 1 and gain 1.9 gives Q 5, which inverts
        // the relation used in calculate.
        return Math.sqrt( computeRcSquared() ) / firstTerm;
    }

    //---------------------------------------------------------------------------------------
    // Computes denominator of Q and GBW
    //---------------------------------------------------------------------------------------
    private double computeDenominator()
    {
        double f0 = getNaturalFrequency();
        // f0 here is the gain G from getNaturalFrequency, so this is R1C1(4 - 2G); with G = 1.5 it
        // is R1C1 times 1.
        return r1 * c1 * ( 4 - f0 - f0 );
    }

    //---------------------------------------------------------------------------------------
    // Computes (R1C1)^2
    //---------------------------------------------------------------------------------------
    private double computeRcSquared()
    {
        double v = r1 * c1;
        return v * v;
    }

    //---------------------------------------------------------------------------------------
    // Computes magnitude of the transfer function of filter for an array of frequencies
    //---------------------------------------------------------------------------------------
    @Override
    public final double[] frequencyResponse( double[] frequencies )
    {
        // gainFactor is G - 1, which equals R5/R4, or 0 when R4 is absent and getNaturalFrequency
        // returns 1.
        double gainFactor = getNaturalFrequency() - 1;
        double a = r2 * r1 * r3 * c3 * c1 * c1;
        double b = c1 * 2 * ( r3 - r1 * gainFactor ) + c3 * r1;
        double c = c1 * r1 * ( r3 * 2 * ( c1 + c3 ) - c3 * gainFactor );
        double d = -( c1 * ( ( r3 + r3 + r1 ) * c3 - r1 * gainFactor * ( c1 + c1 + c3 ) ) );
        double e = c3 - 2 * c1 * gainFactor;
        double f = ( r3 + r3 - gainFactor * r1 ) * r1 * c3 * c1 * c1;
        double[] arg = new double[frequencies.length];
        for ( int i = 0, n = frequencies.length; i < n; i++ )
        {
            // Multiplying by 2 pi turns the frequency in hertz into angular frequency, which the
            // polynomial coefficients above expect.
            double omega = frequencies[i] * 6.283185307179586;
            double omegaSquared = omega * omega;
            double omegaCubed = omega * omegaSquared;
            // Each point is the magnitude of the numerator (1 - c w^2) + j(b w - a w^3) taken
            // against the divisor d w^2 + j(e w - f w^3). At a frequency of 0 both parts of that
            // divisor are zero.
            arg[i] = new Complex( 1 - c * omegaSquared, b * omega - a * omegaCubed ).divide( omegaSquared * d, omega * e - omegaCubed * f ).magnitude();
        }

        return arg;
    }

    //-----------------------------------------------------------------------------------
    // Returns the numeric value for a component
    //-----------------------------------------------------------------------------------
    @Override
    public final ComponentValue findNode( String ref, boolean bold )
    {
        // A switch on a String throws NullPointerException for a null ref. Any name not listed
        // falls through to null, so a caller can go on to search another stage.
        switch ( ref )
        {
            case "C1":
                return new ComponentValue( this, ref, 4, c1Preset, c1 );
            case "C2":
                return new ComponentValue( this, ref, 4, c2Preset, c2 );
            case "C3":
                return new ComponentValue( this, ref, 4, c3Preset, c3 );
            case "R1":
                return new ComponentValue( this, ref, 1, r1Preset, r1 );
            case "R2":
                return new ComponentValue( this, ref, 1, r2Preset, r2 );
            case "R3":
                return new ComponentValue( this, ref, 1, r3Preset, r3 );
            case "R4":
                return new ComponentValue( this, ref, 1, r4Preset, r4 );
            case "R5":
                return new ComponentValue( this, ref, 1, r5Preset, r5 );
            case "U1":
                // The op-amp entry carries the minimum GBW row from computeGbw, the same figure
                // the U1 row of getPrimaryItems shows.
                return new ComponentValue( this, ref, 47, TheApp.getStringById( R.string.LblOA ) ).addRow( TheApp.getStringById( R.string.ICMinGBW ), UnitFormatter.formatHertz( this.computeGbw() ) );
        }

        return null;
    }

    //-----------------------------------------------------------------------------------
    // Returns list of component values
    //-----------------------------------------------------------------------------------
    @Override
    public final ArrayList getPrimaryItems( boolean calc )
    {
        ArrayList r = new ArrayList();
        r.add( new ComponentValue( this, "C1", 4, c1Preset, c1 ) );
        r.add( new ComponentValue( this, "C2", 4, c2Preset, c2 ) );
        r.add( new ComponentValue( this, "C3", 4, c3Preset, c3 ) );
        r.add( new ComponentValue( this, "R1", 1, r1Preset, r1 ) );
        r.add( new ComponentValue( this, "R2", 1, r2Preset, r2 ) );
        r.add( new ComponentValue( this, "R3", 1, r3Preset, r3 ) );
        r.add( new ComponentValue( this, "R4", 1, r4Preset, r4 ) );
        r.add( new ComponentValue( this, "R5", 1, r5Preset, r5 ) );
        double f0 = getNaturalFrequency();
        // Despite the names, omega0 holds the centre frequency from getQFactor and gain holds the
        // Q from computeQ. That Q is 0 when the gain reaches 2, and the GBW and "Q" rows use it
        // without the check that getSecondaryItems makes.
        double omega0 = getQFactor();
        double gain = computeQ();
        double gbw = FilterBase.scaledGain( f0, omega0, gain );
        r.add( new ComponentValue( this, "U1", 47, TheApp.getStringById( R.string.LblOA ) ).addRow( TheApp.getStringById( R.string.ICMinGBW ), UnitFormatter.formatHertz( gbw ) ) );
        String gl = formatGainInfo( f0 );
        r.add( new ComponentValue( this, "G", -49, gl ) );
        gl = formatCenterFreq( omega0 );
        r.add( new ComponentValue( this, "F", -49, gl ) );
        gl = formatQ( gain );
        r.add( new ComponentValue( this, "Q", -49, gl ) );
        return r;
    }

    //-----------------------------------------------------------------------------------
    // Returns pin layout of the filter
    //-----------------------------------------------------------------------------------
    @Override
    public final float[][] getCurve()
    {
        return new float[][]{{1, 1}, {1}, {1}};
    }

    //-----------------------------------------------------------------------------------
    // Returns a list for a results table
    //-----------------------------------------------------------------------------------
    @Override
    public final ArrayList getSecondaryItems( boolean calc )
    {
        ArrayList secondary = new ArrayList();
        double f0 = getNaturalFrequency();
        double omega0 = getQFactor();

        // q comes from the rounded R1, C1, R4 and R5, so it can differ slightly from the Q entered
        // in calculate.
        double q = computeQ();
        String fGain = TheApp.getStringById( R.string.SchGain );
        String fgl = TheApp.formatString( R.string.SchGain2, UnitFormatter.formatNumber( f0 ), UnitFormatter.formatDb( UnitFormatter.ratioToDb20( f0 ) ) );
        secondary.add( new InfoRow( fGain, fgl ) );
        fGain = TheApp.getStringById( R.string.FltCenterFreq );
        fgl = UnitFormatter.formatHertz( omega0 );
        secondary.add( new InfoRow( fGain, fgl ) );
        // Only a positive Q yields a rejection band, a Q row and a GBW row, giving five rows in
        // all; otherwise the table has three rows, ending in one marked unstable.
        if ( q > 0 )
        {
            fGain = TheApp.getStringById( R.string.FltRejectionBand );
            // The rejection band is the centre frequency divided by Q: 1000 Hz with Q 2 gives 500
            // Hz.
            fgl = UnitFormatter.formatHertz( omega0 / q );
            secondary.add( new InfoRow( fGain, fgl ) );
            fGain = TheApp.getStringById( R.string.FltQ );
            fgl = UnitFormatter.formatNumber( q );
            secondary.add( new InfoRow( fGain, fgl ) );
            fGain = TheApp.getStringById( R.string.FltGBW );
            fgl = UnitFormatter.formatHertz( FilterBase.scaledGain( f0, omega0, q ) );
            secondary.add( new InfoRow( fGain, fgl ) );
        }
        else
        {
            fGain = TheApp.getStringById( R.string.FltRejectionBand );
            fgl = TheApp.getStringById( R.string.SchUnstable );
            secondary.add( new InfoRow( fGain, fgl ) );
        }

        return secondary;
    }

    //-----------------------------------------------------------------------------------
    // Gain set by R4 and R5 (1 when R4 is not used)
    //-----------------------------------------------------------------------------------
    @Override
    final double getNaturalFrequency()
    {
        double v = r4;
        // A negative R4 is the preset -1 that computeTable uses for "not fitted", and it gives
        // gain 1. Otherwise the gain is R5/R4 + 1: for example, R4 = 10 k and R5 = 5 k give 1.5.
        return v < 0 ? 1 : r5 / v + 1;
    }

    //-----------------------------------------------------------------------------------
    // Returns filter schematic layout
    //-----------------------------------------------------------------------------------
    @Override
    public final ArrayList getDisplayItems( boolean calc )
    {
        // A fresh list is built on each call, so callers may translate or add to the elements
        // without affecting later calls.
        return createSchematic();
    }

    //-----------------------------------------------------------------------------------
    // Returns center frequency 1 / (2 pi R1 C1)
    //-----------------------------------------------------------------------------------
    @Override
    final double getQFactor()
    {
        // R1 = 1326 and C1 = 120 nF give about 1000 Hz.
        return 1 / ( r1 * 6.283185307179586 * c1 );
    }

    //-----------------------------------------------------------------------------------
    // Sets default component values in table
    //-----------------------------------------------------------------------------------
    @Override
    public final void computeTable( double[] resistors, double[] capacitors, double[] inductors )
    {
        // C1 = C2 is the series value near 120 nF at 1 kHz, scaled inversely with the frequency, C3
        // is twice C1, R1 = R2 = 1 / (2 pi f C1) and R3 is half of R1. The gain G = 2 - 1/(2Q)
        // sets Q: R4 and R5 are the pair from 10 k up that gives G - 1 best; Q 0.5 needs gain 1,
        // R4 absent with R5 at 0. 1 kHz gives C1 = 120 nF and R1 = 1326.
        c1Preset = c2Preset = Solver.roundToSeries( 1.2e-4 / gainLimitA, capacitors );
        // Worked at 1 kHz: C1 = C2 = 120 nF, C3 = 240 nF, R1 = R2 of about 1326 and R3 of about
        // 663. calculate must run first, because with gainLimitA still 0 the capacitor division
        // gives infinity.
        c3Preset = 2 * c1Preset;
        r1Preset = r2Preset = 1 / ( 6.283185307179586 * gainLimitA * c1Preset );
        r3Preset = r1Preset / 2;
        r4Preset = -1;
        r5Preset = 0;
        // gainRatio above 1 means Q above 0.5. At exactly Q 0.5 the ratio is 1, so R4 stays -1 and
        // R5 stays 0, which yields gain 1.
        if ( gainRatio > 1 && resistors != null )
        {
            // This object is passed as the TransferFunction, so its evaluate and getDeviation
            // serve the candidate search that starts from 10 k. The code takes the first
            // candidate, which needs the returned list to be non-empty; baseValue becomes R4 and
            // exactValue becomes R5.
            SchematicPart pair = (SchematicPart) findTransferCandidates( this, 1e4, resistors ).get( 0 );
            r4Preset = pair.baseValue;
            r5Preset = pair.exactValue;
        }
        else if ( gainRatio > 1 )
        {
            // Without a resistor series, R4 is fixed at 10 k and R5 is its exact partner: Q 1
            // gives ratio 1.5 and R5 = 0.5 times 10 k = 5 k.
            r4Preset = 1e4;
            r5Preset = evaluate( r4Preset );
        }
        // The presets are rounded at once, so the selected values and everything derived from them
        // match the new table.
        computeResponse( resistors, capacitors, inductors );
    }

    //-----------------------------------------------------------------------------------
    // Picks nearest standard values for the components
    //-----------------------------------------------------------------------------------
    @Override
    public final void computeResponse( double[] resistors, double[] capacitors, double[] inductors )
    {
        // Each selected value is rounded only from its own preset. Calling this again with another
        // series re-rounds the values without recomputing the presets.
        c1 = Solver.roundToSeries( c1Preset, capacitors );
        c2 = Solver.roundToSeries( c2Preset, capacitors );
        c3 = Solver.roundToSeries( c3Preset, capacitors );

        r1 = Solver.roundToSeries( r1Preset, resistors );
        r2 = Solver.roundToSeries( r2Preset, resistors );
        r3 = Solver.roundToSeries( r3Preset, resistors );
        r4 = Solver.roundToSeries( r4Preset, resistors );
        r5 = Solver.roundToSeries( r5Preset, resistors );
    }

    //-----------------------------------------------------------------------------------
    // Prepares values for calculations
    //-----------------------------------------------------------------------------------
    @Override
    public final void calculate( DataMap arg ) throws AnalysisException
    {
        // gainLimitA is the centre frequency and gainScaleA the Q; the gain ratio follows from Q,
        // G = 2 - 1/(2Q), whatever gain is entered, and gainLimitB is the rejection band.
        gainLimitA = arg.getDouble( "Freq" );
        // gainScaleA must be nonzero because both following lines divide by it; the lower bound of
        // 0.5 on the "Q" entry keeps it there.
        gainScaleA = arg.getDouble( "Q" );
        // Q 0.5 gives ratio 1, Q 1 gives 1.5 and Q 50 gives 1.99, so the target gain stays under
        // the value 2 at which computeQ reports instability.
        gainRatio = 2 - 1 / ( 2 * gainScaleA );
        // For example, 1000 Hz with Q 4 stores a rejection band of 250 Hz.
        gainLimitB = gainLimitA / gainScaleA;
    }

    //-----------------------------------------------------------------------------------
    // Computes deviation of a value for the current gain ratio
    //-----------------------------------------------------------------------------------
    @Override
    public final double evaluate( double arg )
    {
        // Returns the partner value that makes getDeviation zero: ratio 0.5 with 1000 gives 1000,
        // ratio 3 with 1000 gives 2000; with the ratio 1 of Q 0.5 it is 0.
        return gainRatio < 1 ? ( arg / ( gainRatio ) - arg ) : ( ( gainRatio - 1 ) * arg );
    }

    //-----------------------------------------------------------------------------------
    // Computes relative deviation of the gain
    //-----------------------------------------------------------------------------------
    @Override
    public final double getDeviation( double x, double arg )
    {
        // For ratios of 1 or more, x/arg + 1 is the gain a partner x gives against arg, measured
        // relative to the target. With ratio 1.5, x = 5000 and arg = 10000, the result is (0.5 + 1
        // - 1.5)/1.5 = 0. Below 1 the divider arg/(x + arg) is compared instead.
        return gainRatio < 1 ? ( arg / ( x + arg ) - gainRatio ) / gainRatio : ( x / arg + 1 - gainRatio ) / gainRatio;
    }

    //-----------------------------------------------------------------------------------
    // Complex response samples of the filter
    //-----------------------------------------------------------------------------------
    @Override
    public final Complex[] getTransfer( int sign, double[] inputs )
    {
        // Gain, (R1C1)^2 and the Q denominator are the same three terms computeQ uses. The
        // denominator is passed as computed, even when it is zero or negative.
        double f0 = getNaturalFrequency();
        double b = computeDenominator();
        return FilterBase.lowpassComplexSamples( inputs, f0, computeRcSquared(), b );
    }

    //-----------------------------------------------------------------------------------
    // Time response samples of the filter
    //-----------------------------------------------------------------------------------
    @Override
    public final ScalableValue[] getNoise( int sign, double x, double TAU, int voltageMax )
    {
        // These are the same terms as in getTransfer, so the step samples follow the same rounded
        // parts that the table reports.
        double f0 = getNaturalFrequency();
        double b = computeDenominator();
        return FilterBase.notchStepSamples( x, TAU, voltageMax, f0, computeRcSquared(), b );
    }

    //-----------------------------------------------------------------------------------
    // Magnitude samples of the filter response
    //-----------------------------------------------------------------------------------
    @Override
    public final double[] getMagnitude( int sign, double[] inputs )
    {
        // Only (R1C1)^2 and the denominator are passed here; the gain does not enter directly,
        // though it is folded into the denominator.
        double c = computeDenominator();
        return FilterBase.sinePhaseMagnitudes( inputs, computeRcSquared(), c );
    }
}
