/*
 * Builds a vertical screen with a bordered title above a SchematicView showing a fixed picture:
 * two width-7 polylines, one blue and one red, and three ellipses. Each polyline includes the
 * point (50,50), and each ellipse takes 50,50 as its first two arguments. The schematic list is
 * filled and set before the view is added to the layout.
 */
package app.ui;

import schematic.Ellipse;
import schematic.Polyline;
import schematic.SchematicElement;

import ui2.SchematicView;
import ui2.UiHelper;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garsavio.circuitcalculator.demo.R;

import java.util.ArrayList;

public final class GerberFragment extends Fragment {



  public static GerberFragment newInstance() {
    return new GerberFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    SchematicView schematic = new SchematicView(getActivity(),null,false);

    ArrayList<SchematicElement> schemlist = new ArrayList<SchematicElement>();

    schemlist.add(new Polyline(Color.BLUE,7,new float[]{0,50},new float[]{50,50}));
    schemlist.add(new Polyline(Color.RED,7,new float[]{50,100},new float[]{50,50}));

    // The third argument shrinks 15, 10, 5. In Android ARGB colour ints the top byte is alpha, so
    // the first ellipse is half transparent (0x80) and the last is opaque (0xFF).
    schemlist.add(new Ellipse(50,50,15,0x80008000));
    schemlist.add(new Ellipse(50,50,10,0xD0CCCCCC));
    schemlist.add(new Ellipse(50,50,5,0xFF444444));

    schematic.setSchematic(schemlist);

    LinearLayout linlay = new LinearLayout(getActivity());
    linlay.setOrientation(LinearLayout.VERTICAL);

    linlay.addView(UiHelper.createBorderedTextRes(getActivity(), R.string.TtlGerber));
    // Height 0 with weight 1 makes the schematic take all the height left below the title.
    linlay.addView(schematic,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

    return linlay;

  }
}
