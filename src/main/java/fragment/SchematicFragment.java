/*
 * Builds a fixed demo schematic of four port boxes and shows it under a title. createComponents
 * assembles each box from wire stubs and a framed rectangle and tags it with a formatted port
 * label. onCreateView hands that list to a fresh SchematicView and stacks the view below a
 * bordered title in a vertical LinearLayout. The labels come from getString, so createComponents
 * needs the fragment attached to its activity, which holds inside onCreateView.
 */
package fragment;

import schematic.Polyline;
import schematic.Rectangle;
import schematic.Component;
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

public final class SchematicFragment extends Fragment {
	/**
	 * Returns a new list on each call, in port order 1 to 4. The four drawings differ only in how
	 * many stubs sit on each side.
	 */
	private ArrayList<Component> createComponents() {
		final ArrayList<Component> result = new ArrayList<Component>();
		{
			// Each Polyline takes color, stroke width, an x array and a y array. This entry is a
			// horizontal stub from x -25 to 0 at y -25, and the next repeats it at y -50.
			final SchematicElement[] output1p = new SchematicElement[] {
					new Polyline(SchematicElement.WIRE, 3.f, new float[] { -25.f, 0.f }, new float[] { -25.f, -25.f }),
					new Polyline(SchematicElement.WIRE, 3.f, new float[] { -25.f, 0.f }, new float[] { -50.f, -50.f }),
					new Rectangle(SchematicElement.FILL, SchematicElement.FRAME, 3.f, 0.f, -75.f, 100.f, 0.f) };

			// Same two left stubs, plus two right-side stubs from x 100 to 125 at the same
			// heights.
			final SchematicElement[] output2p = new SchematicElement[] {
					new Polyline(SchematicElement.WIRE, 3.f, new float[] { -25.f, 0.f }, new float[] { -25.f, -25.f }),
					new Polyline(SchematicElement.WIRE, 3.f, new float[] { -25.f, 0.f }, new float[] { -50.f, -50.f }),
					new Polyline(SchematicElement.WIRE, 3.f, new float[] { 100.f, 125.f }, new float[] { -25.f, -25.f }),
					new Polyline(SchematicElement.WIRE, 3.f, new float[] { 100.f, 125.f }, new float[] { -50.f, -50.f }),
					new Rectangle(SchematicElement.FILL, SchematicElement.FRAME, 3.f, 0.f, -75.f, 100.f, 0.f) };

			// Two stubs on the left and four on the right, at y -25, -50, -100 and -125. The
			// rectangle's fifth argument drops from -75 to -150 to match the lower stubs.
			final SchematicElement[] output3p = new SchematicElement[] {
					new Polyline(SchematicElement.WIRE, 3.f, new float[] { -25.f, 0.f }, new float[] { -25.f, -25.f }),
					new Polyline(SchematicElement.WIRE, 3.f, new float[] { -25.f, 0.f }, new float[] { -50.f, -50.f }),
					new Polyline(SchematicElement.WIRE, 3.f, new float[] { 100.f, 125.f }, new float[] { -25.f, -25.f }),
					new Polyline(SchematicElement.WIRE, 3.f, new float[] { 100.f, 125.f }, new float[] { -50.f, -50.f }),
					new Polyline(SchematicElement.WIRE, 3.f, new float[] { 100.f, 125.f }, new float[] { -100.f, -100.f }),
					new Polyline(SchematicElement.WIRE, 3.f, new float[] { 100.f, 125.f }, new float[] { -125.f, -125.f }),
					new Rectangle(SchematicElement.FILL, SchematicElement.FRAME, 3.f, 0.f, -150.f, 100.f, 0.f) };

			// Four stubs on each side at the four heights above, with the same taller rectangle as
			// the three-port drawing.
			final SchematicElement[] output4p = new SchematicElement[] {
					new Polyline(SchematicElement.WIRE, 3.f, new float[] { -25.f, 0.f }, new float[] { -25.f, -25.f }),
					new Polyline(SchematicElement.WIRE, 3.f, new float[] { -25.f, 0.f }, new float[] { -50.f, -50.f }),
					new Polyline(SchematicElement.WIRE, 3.f, new float[] { -25.f, 0.f }, new float[] { -100.f, -100.f }),
					new Polyline(SchematicElement.WIRE, 3.f, new float[] { -25.f, 0.f }, new float[] { -125.f, -125.f }),
					new Polyline(SchematicElement.WIRE, 3.f, new float[] { 100.f, 125.f }, new float[] { -25.f, -25.f }),
					new Polyline(SchematicElement.WIRE, 3.f, new float[] { 100.f, 125.f }, new float[] { -50.f, -50.f }),
					new Polyline(SchematicElement.WIRE, 3.f, new float[] { 100.f, 125.f }, new float[] { -100.f, -100.f }),
					new Polyline(SchematicElement.WIRE, 3.f, new float[] { 100.f, 125.f }, new float[] { -125.f, -125.f }),
					new Rectangle(SchematicElement.FILL, SchematicElement.FRAME, 3.f, 0.f, -150.f, 100.f, 0.f) };
			// The label is the port string resource formatted with the port number. The first two
			// arguments differ per port, (0,250), (200,250), (0,150) and (200,150), forming two
			// rows of two.
			result.add(new Component(0.f, 250.f, output1p, getString(R.string.SPSchPort1, "1"), 10.f, -25.f, 0.f, -75.f));
			result.add(new Component(200.f, 250.f, output2p, getString(R.string.SPSchPort1, "2"), 10.f, -25.f, 0.f, -75.f));
			result.add(new Component(0.f, 150.f, output3p, getString(R.string.SPSchPort1, "3"), 10.f, -25.f, 0.f, -75.f));
			result.add(new Component(200.f, 150.f, output4p, getString(R.string.SPSchPort1, "4"), 10.f, -25.f, 0.f, -75.f));
		}
		return result;
	}

	public static SchematicFragment newInstance() {
		return new SchematicFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		SchematicView resultsView = new SchematicView(getActivity(), null, false);
		resultsView.setSchematic(createComponents());
		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(UiHelper.createBorderedTextRes(getActivity(), R.string.TtlSParams));
		// Height 0 with weight 1 gives the schematic all the height left under the title.
		root.addView(resultsView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.f));
		return root;
	}
}
