/*
 * Fragment that shows a fixed drawing in a SchematicView below a bordered title from the string
 * resource TtlMLSSA. Each onCreateView call builds the drawing anew: a rectangle and two pairs of
 * circles. It then stacks the title and the view in a vertical LinearLayout.
 */
package circuit.ui;

import schematic.Ellipse;
import schematic.Rectangle;
import schematic.SchematicElement;

import ui2.UiHelper;
import ui2.SchematicView;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garsavio.circuitcalculator.demo.R;

import java.util.ArrayList;

public final class SchematicFragment extends Fragment
{
/*== Interface ===========================================================*/

	public static SchematicFragment newInstance()
	{
		return new SchematicFragment();
	}


/*== Fragment ============================================================*/

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		SchematicView v = new SchematicView( getActivity(), null, false );

		ArrayList<SchematicElement> schema = new ArrayList<>();
		schema.add( new Rectangle( SchematicElement.FILL, SchematicElement.WIRE,3, 0,0, 100,180, 5) );
		// Each ellipse sweeps 0 to 360, giving full outlines; the pairs at (50,60) and (50,140)
		// share their centres.
		schema.add( new Ellipse(50,60, 40, 0,360, SchematicElement.WIRE) );
		schema.add( new Ellipse(50,60, 10, 0,360, SchematicElement.WIRE) );
		schema.add( new Ellipse(50,140, 20, 0,360, SchematicElement.WIRE) );
		schema.add( new Ellipse(50,140, 5, 0,360, SchematicElement.WIRE) );
		v.setSchematic( schema );

		LinearLayout l = new LinearLayout( getActivity() );
		l.setOrientation( LinearLayout.VERTICAL );
		l.addView( UiHelper.createBorderedTextRes( getActivity(), R.string.TtlMLSSA ) );
		// -1 is MATCH_PARENT for the width. A zero height with weight 1 lets the schematic take
		// all the height left under the title.
		l.addView( v, new LinearLayout.LayoutParams(-1,0, 1) );

		return l;
	}
}
