package filter;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.UnitFormatter;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

//=======================================================================================
// Bandstop filter, Multiple Feedback Bandpass, Inverting Adder implementation
//=======================================================================================
final class BandstopMultipleFeedbackFilter extends CascadedFilter implements Serializable
{
    //-----------------------------------------------------------------------------------
    // Creates a filter
    //-----------------------------------------------------------------------------------
    BandstopMultipleFeedbackFilter()
    {
        // The filter is built from two stages whose order fixes their indexes for every method
        // below.
        super( BandstopFilterType.BandstopTwoPoleMultipleFeedback );

        // The bandpass stage's input fields are copied into this filter's context so they are
        // offered as this filter's own entries.
        CircuitComponent bp = new BandpassMfbFilter( 1 );
        this.getContext().putAll( bp.getContext() );
        // Index 0 is always the bandpass stage and index 1 the inverting adder; getSecondaryItems,
        // computeTable, calculate and restoreState all read them by these indexes.
        this.stages.add( bp );
        this.stages.add( new InvAdderFilter( 2 ) );
    }

    //-----------------------------------------------------------------------------------
    // Creates default schematic labels
    //-----------------------------------------------------------------------------------
    static ArrayList createDefaultParts()
    {
        ArrayList r = BandpassMfbFilter.layoutComponents();
        ArrayList<SchematicElement> summerList = InvAdderFilter.schematicComponents();
        for ( SchematicElement s : summerList )
        {
            // The adder's parts are shifted 500 units right so they sit beside the bandpass
            // drawing.
            s.translate( 500, 0 );
            r.add( s );
        }

        // Wire from the input junction at (50,150) down and across to the adder input at x 500;
        // getDisplayItems draws the same wire and junction.
        r.add( new Polyline( new float[]{50, 50, 500}, new float[]{150, 200, 200} ) );
        r.add( new Junction( 50, 150 ) );

        return r;
    }

    //-----------------------------------------------------------------------------------
    // Returns an empty list
    //-----------------------------------------------------------------------------------
    @Override
    public final ArrayList getPrimaryItems( boolean calc )
    {
        // The stages supply the component values; this filter adds none of its own.
        return new ArrayList( 0 );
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
        FilterBase adder = (FilterBase) this.stages.get( 1 );
        double f01 = adder.getNaturalFrequency();
        FilterBase mfb = (FilterBase) this.stages.get( 0 );
        // The overall gain is the adder's getNaturalFrequency, its R3/R1 from the input straight to
        // the adder; the bandpass path only cancels it near the centre, whatever the bandpass gain.
        double omega0 = f01;
        // Rows come from the bandpass stage and are matched by their localized labels, so these
        // strings must match the ones that stage uses.
        ArrayList rows = mfb.getSecondaryItems( calc );
        String fTopology = TheApp.getStringById( R.string.FltTopology );
        String fGain = TheApp.getStringById( R.string.SchGain );
        String fBw = TheApp.getStringById( R.string.FltPassbandWidth );
        for ( int i = 0, m = rows.size(); i < m; i++ )
        {
            InfoRow p = (InfoRow) rows.get( i );
            InfoRow updated = null;
            if ( p.label.equals( fTopology ) )
            {
                updated = new InfoRow( fTopology, type.toString() );
            }
            else if ( p.label.equals( fGain ) )
            {
                String gl = TheApp.formatString( R.string.SchGain2,
                        UnitFormatter.formatNumber( omega0 ),
                        UnitFormatter.formatDb( UnitFormatter.ratioToDb20( omega0 ) ) );
                updated = new InfoRow( fGain, gl );
            }
            else if ( p.label.equals( fBw ) )
            {
                // The bandpass width is kept as the value and only relabeled as the rejection
                // band.
                updated = new InfoRow( TheApp.getStringById( R.string.FltRejectionBand ), p.value );
            }
            if ( updated != null )
            {
                rows.set( i, updated );
            }
        }

        return rows;
    }

    //-----------------------------------------------------------------------------------
    // Returns filter schematic layout
    //-----------------------------------------------------------------------------------
    @Override
    public final ArrayList getDisplayItems( boolean calc )
    {
        ArrayList r = new ArrayList( 0 );
        r.add( new Polyline( new float[]{50, 50, 500}, new float[]{150, 200, 200} ) );
        r.add( new Junction( 50, 150 ) );
        return r;
    }

    //-----------------------------------------------------------------------------------
    // load intitial table data into the internal filters
    //-----------------------------------------------------------------------------------
    @Override
    public final void computeTable( double[] resistors, double[] capacitors, double[] inductors )
    {
        ( (CircuitComponent) this.stages.get( 0 ) ).computeTable( resistors, capacitors, inductors );
        ( (CircuitComponent) this.stages.get( 1 ) ).computeTable( resistors, capacitors, inductors );
    }

    //-----------------------------------------------------------------------------------
    // rounds the values of the internal filters to the chosen series
    //-----------------------------------------------------------------------------------
    @Override
    public final void computeResponse( double[] resistors, double[] capacitors, double[] inductors )
    {
        ( (CircuitComponent) this.stages.get( 0 ) ).computeResponse( resistors, capacitors, inductors );
        ( (CircuitComponent) this.stages.get( 1 ) ).computeResponse( resistors, capacitors, inductors );
    }

    //-----------------------------------------------------------------------------------
    // Finds a named value in the bandpass stage first, then in the adder
    //-----------------------------------------------------------------------------------
    @Override
    public final ComponentValue findNode( String name, boolean longFormat )
    {
        ComponentValue node = ( (CircuitComponent) this.stages.get( 0 ) ).findNode( name, longFormat );
        return node != null ? node : ( (CircuitComponent) this.stages.get( 1 ) ).findNode( name, longFormat );
    }

    //-----------------------------------------------------------------------------------
    // Prepares values for calculations from text entries
    //-----------------------------------------------------------------------------------
    @Override
    public final void calculate( DataMap arg ) throws AnalysisException
    {
        CircuitComponent bpMfb = (CircuitComponent) this.stages.get( 0 );
        DataMap contextA = bpMfb.getContext();
        // The bandpass stage is fixed at gain 1, so the requested gain and frequency below apply
        // only to the adder.
        contextA.put( "Gain", new Message( 3, R.string.FltInGain, "1", 0.001, 1000 ) );
        bpMfb.calculate( contextA );

        CircuitComponent inverter = (CircuitComponent) this.stages.get( 1 );
        DataMap contextB = inverter.getContext();
        contextB.put( "Gain", (Message) arg.get( "Gain" ) );
        contextB.put( "Freq", (Message) arg.get( "Freq" ) );
        inverter.calculate( contextB );
    }

    //-----------------------------------------------------------------------------------
    // Uses data from another object to update this one
    //-----------------------------------------------------------------------------------
    @Override
    public final void restoreState( HashMap old, Object newResistor, Object newCapacitor )
    {
        ( (CircuitComponent) this.stages.get( 0 ) ).restoreState( old, newResistor, newCapacitor );
    }
}
