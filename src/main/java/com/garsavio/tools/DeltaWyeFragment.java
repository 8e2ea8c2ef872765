/*
 * Converts between delta and star (wye) networks of impedances and of capacitances, and shows both
 * networks of each kind on one schematic. Six delta and six star values are held in fields.
 * Editing any one of them recomputes the opposite network of the same kind, so the two networks
 * stay equivalent. A tap on a labelled component opens a PropertyDialog with that element's
 * current value, and the dialog's OK click writes the value back, recomputes, and pushes all
 * twelve values to the SchematicView. onCreateView builds that view, so it must run before
 * resetState or onClick use it.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import calc2.AnalysisException;
import calc2.ComponentValue;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import ui2.PropertyDialog;
import ui2.SchematicView;
import ui2.UiHelper;

import java.util.ArrayList;

/**
 * The fragment passes itself both as the dialog's click listener and as the schematic's tap
 * listener.
 */
public final class DeltaWyeFragment extends BaseCircuitFragment
implements View.OnClickListener, SchematicView.SchematicListener {

  /**
   * The _D fields hold the delta side and the _Y fields the star side. setElementValue keeps each
   * pair of sides consistent by recomputing the side that was not edited.
   */
  private double Z1_Y, Z2_Y, Z3_Y, Za_D, Zb_D, Zc_D;
  private double C1_Y, C2_Y, C3_Y, Ca_D, Cb_D, Cc_D;

  /**
   * Each star capacitor is the sum of the pairwise delta products divided by the delta capacitor
   * opposite it, so C1 divides by Cc. With Ca=Cb=Cc=1/3 µF, Xc is 1/3 pF² and C1=C2=C3=1 µF.
   */
  private void computeStarC() {
    final double Ca = Ca_D;
    final double Cb = Cb_D;
    final double Cc = Cc_D;
    final double Xc = Ca * Cb + Cb * Cc + Ca * Cc;
    C1_Y = Xc / Cc;
    C2_Y = Xc / Cb;
    C3_Y = Xc / Ca;
  }

  /**
   * Each star impedance is the product of its two neighbouring delta impedances over the delta
   * total. With Za=Zb=Zc=300, the total is 900 and each star value is 300*300/900=100.
   */
  private void computeStarZ() {
    final double Za = Za_D;
    final double Zb = Zb_D;
    final double Zc = Zc_D;
    final double Xc = Za + Zb + Zc;
    Z1_Y = Zb * Zc / Xc;
    Z2_Y = Zc * Za / Xc;
    Z3_Y = Za * Zb / Xc;
  }

  // value type 1: impedance, 4: capacitance
  private ArrayList buildElementList() {
    // The order is fixed: delta then star impedances, then delta then star capacitances. Each
    // value is passed twice, as in onElementTapped.
    ArrayList S = new ArrayList();
    S.add(new ComponentValue(null, "Za", 1,
      Za_D, Za_D));
    S.add(new ComponentValue(null, "Zb", 1,
      Zb_D, Zb_D));
    S.add(new ComponentValue(null, "Zc", 1,
      Zc_D, Zc_D));
    S.add(new ComponentValue(null, "Z1", 1,
      Z1_Y, Z1_Y));
    S.add(new ComponentValue(null, "Z2", 1,
      Z2_Y, Z2_Y));
    S.add(new ComponentValue(null, "Z3", 1,
      Z3_Y, Z3_Y));

    S.add(new ComponentValue(null, "Ca", 4,
      Ca_D, Ca_D));
    S.add(new ComponentValue(null, "Cb", 4,
      Cb_D, Cb_D));
    S.add(new ComponentValue(null, "Cc", 4,
      Cc_D, Cc_D));
    S.add(new ComponentValue(null, "C1", 4,
      C1_Y, C1_Y));
    S.add(new ComponentValue(null, "C2", 4,
      C2_Y, C2_Y));
    S.add(new ComponentValue(null, "C3", 4,
      C3_Y, C3_Y));
    return S;
  }

  private void setElementValue(String elName, double value)
  throws AnalysisException {
    // Zero and negative input are rejected before anything is stored, so the sums and products
    // used as divisors stay above zero. When this throws, every field keeps its old value.
    if (value <= 0.d) {
      throw new AnalysisException(TheApp.formatString(
        R.string.SchExInvalidVal1, elName));
    }

    // A delta edit recomputes the star side and a star edit recomputes the delta side, always
    // within the same kind. A name not listed here stores nothing.
    switch (elName) {
      case "Za": Za_D = value; computeStarZ(); break;
      case "Zb": Zb_D = value; computeStarZ(); break;
      case "Zc": Zc_D = value; computeStarZ(); break;
      case "Z1": Z1_Y = value; computeDeltaZ(); break;
      case "Z2": Z2_Y = value; computeDeltaZ(); break;
      case "Z3": Z3_Y = value; computeDeltaZ(); break;

      case "Ca": Ca_D = value; computeStarC(); break;
      case "Cb": Cb_D = value; computeStarC(); break;
      case "Cc": Cc_D = value; computeStarC(); break;
      case "C1": C1_Y = value; computeDeltaC(); break;
      case "C2": C2_Y = value; computeDeltaC(); break;
      case "C3": C3_Y = value; computeDeltaC(); break;
    }
  }

  /**
   * This reverses computeStarC: each delta capacitor is the product of its two star neighbours
   * over the star total. With all star values at 1 µF, Xc is 3 µF and each delta value is 1/3 µF.
   */
  private void computeDeltaC() {
    final double C1 = C1_Y;
    final double C2 = C2_Y;
    final double C3 = C3_Y;
    final double Xc = C1 + C2 + C3;
    Ca_D = C1 * C2 / Xc;
    Cb_D = C1 * C3 / Xc;
    Cc_D = C2 * C3 / Xc;
  }

  /**
   * This reverses computeStarZ: the pairwise product sum is divided by the star impedance
   * opposite. Z1=Z2=Z3=100 gives Xc=30000 and Za=Zb=Zc=300.
   */
  private void computeDeltaZ() {
    final double Z1 = Z1_Y;
    final double Z2 = Z2_Y;
    final double Z3 = Z3_Y;
    final double Xc = Z1 * Z2 + Z2 * Z3 + Z1 * Z3;
    Za_D = Xc / Z1;
    Zb_D = Xc / Z2;
    Zc_D = Xc / Z3;
  }


  // /////////////////////////////////////////////////////////////////////////
  // //
  // //  INTERFACES
  // //
  // /////////////////////////////////////////////////////////////////////////

  // Callback from PropertyDialog
  @Override
  public void onClick(View view) {
    // Only the BtnPropOkId click applies the edit. Any other click, or a click with nothing
    // selected, falls through to clearing the selection.
    if (view.getId() == R.string.BtnPropOkId && selectedElement != null) {
      try {
        // primaryValue is read from the same object that onElementTapped handed to the dialog.
        setElementValue(selectedElement.name,
          selectedElement.primaryValue);

        // The whole list is resent because a single edit changes three values on the other side.
        circuitView.setValues(buildElementList(), 0);
        circuitView.invalidate();
      } catch (AnalysisException ex) {
        // An invalid value changes no field and only shows the message.
        UiHelper.showErrorText(getActivity(), ex.getMessage());
      }
    }
    // The selection is cleared on every click, OK or not, so a later click without a new tap
    // applies nothing.
    selectedElement = null;
  }

  /**
   * Layout changes need no action in this fragment.
   */
  @Override
  public void onSelectionChanged(int newLayout) {}

  // Callback from SchematicView
  @Override
  public void onElementTapped(int flags, SchematicElement element) {
    // Only Component taps open the dialog; other schematic elements are ignored.
    if (element instanceof Component) {
      final String elName = ((Component) element).getLabel();
      // Each label maps to its current field and value type. A label not listed here leaves
      // selectedElement as it was.
      switch (elName) {
        case "Za":
          selectedElement = new ComponentValue(null, elName,
            1, Za_D, Za_D);
          break;
        case "Zb":
          selectedElement = new ComponentValue(null, elName,
            1, Zb_D, Zb_D);
          break;
        case "Zc":
          selectedElement = new ComponentValue(null, elName,
            1, Zc_D, Zc_D);
          break;
        case "Z1":
          selectedElement = new ComponentValue(null, elName,
            1, Z1_Y, Z1_Y);
          break;
        case "Z2":
          selectedElement = new ComponentValue(null, elName,
            1, Z2_Y, Z2_Y);
          break;
        case "Z3":
          selectedElement = new ComponentValue(null, elName,
            1, Z3_Y, Z3_Y);
          break;

        case "Ca":
          selectedElement = new ComponentValue(null, elName,
            4, Ca_D, Ca_D);
          break;
        case "Cb":
          selectedElement = new ComponentValue(null, elName,
            4, Cb_D, Cb_D);
          break;
        case "Cc":
          selectedElement = new ComponentValue(null, elName,
            4, Cc_D, Cc_D);
          break;
        case "C1":
          selectedElement = new ComponentValue(null, elName,
            4, C1_Y, C1_Y);
          break;
        case "C2":
          selectedElement = new ComponentValue(null, elName,
            4, C2_Y, C2_Y);
          break;
        case "C3":
          selectedElement = new ComponentValue(null, elName,
            4, C3_Y, C3_Y);
          break;
      }

      if (selectedElement != null) {
        // The fragment is passed as the listener, so the dialog's buttons come back to onClick.
        PropertyDialog.show(getActivity(), this, false,
          selectedElement, null, null, null);
      }
    }
  }

  // //////////////////////////////////////////////////////////////////////
  // //
  // //  IMPLEMENTS FUNCTIONALITY DEFINED IN BaseCircuitFragment
  // //
  // //////////////////////////////////////////////////////////////////////

  @Override
  final void resetState() {
    // The defaults start from the star side. 100 each gives delta impedances of 300, and star
    // capacitances of 1e-06 give delta values of about 3.33e-07.
    Z1_Y = Z2_Y = Z3_Y = 100.d;
    computeDeltaZ();

    C1_Y = C2_Y = C3_Y = 1e-06;
    computeDeltaC();

    circuitView.setValues(buildElementList(), 0);
    circuitView.invalidate();
  }


  // //////////////////////////////////////////////////////////////////////
  // //
  // //  UI
  // //
  // //////////////////////////////////////////////////////////////////////
  private ComponentValue selectedElement = null;
  /**
   * This is created in onCreateView. resetState and onClick dereference it, so neither may run
   * before that.
   */
  private SchematicView circuitView;


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
  Bundle savedInstanceState) {

    // Each custom symbol is two WIRE leads plus a closed FRAME body whose last point repeats the
    // first.
    final SchematicElement SYMBOL_Za[] = {
      // Connector
      new Polyline(SchematicElement.WIRE, new float[]{0.f, 22.f}, new float[]{0.f, 13.f}),
      new Polyline(SchematicElement.WIRE, new float[]{65.f, 88.f}, new float[]{38.f, 51.f}),

      // Body
      new Polyline(SchematicElement.FRAME, new float[]{
        17.f, 59.f, 71.f, 29.f, 17.f}, new float[]{
        24.f, 48.f, 28.f, 3.f, 24.f})
    };

    // This mirrors SYMBOL_Za across the vertical axis: the same points with x negated.
    final SchematicElement SYMBOL_Zb[] = {
      // Connector
      new Polyline(SchematicElement.WIRE, new float[]{0.f, -22.f}, new float[]{0.f, 13.f}),
      new Polyline(SchematicElement.WIRE, new float[]{-65.f, -88.f}, new float[]{38.f, 51.f}),

      // Body
      new Polyline(SchematicElement.FRAME, new float[]{
        -17.f, -59.f, -71.f, -29.f, -17.f}, new float[]{
        24.f, 48.f, 28.f, 3.f, 24.f})
    };

    final SchematicElement SYMBOL_Zc[] = {
      // Connector
      new Polyline(SchematicElement.WIRE, new float[]{0.f, 14.f}, new float[]{0.f, 22.f}),
      new Polyline(SchematicElement.WIRE, new float[]{38.f, 51.f}, new float[]{65.f, 87.f}),

      // Body
      new Polyline(SchematicElement.FRAME, new float[]{
        3.f, 27.f, 47.f, 24.f, 3.f}, new float[]{
        29.f, 71.f, 60.f, 17.f, 29.f})
    };

    // This mirrors SYMBOL_Zc: the same points in reverse order with x negated.
    final SchematicElement SYMBOL_Zd[] = {
      // Connector
      new Polyline(SchematicElement.WIRE, new float[]{0.f, -14.f}, new float[]{0.f, 22.f}),
      new Polyline(SchematicElement.WIRE, new float[]{-38.f, -51.f}, new float[]{65.f, 87.f}),

      // Body
      new Polyline(SchematicElement.FRAME, new float[]{
        -24.f, -47.f, -27.f, -3.f, -24.f}, new float[]{
        17.f, 60.f, 71.f, 29.f, 17.f})
    };

    final Activity ACTIVITY = getActivity();
    // Each Component label must match a case string in onElementTapped, or a tap on it opens no
    // dialog.
    final ArrayList<SchematicElement> S = new ArrayList<>();

    // Y-circuit
    S.add(new Component(100.f, 150.f, SchematicElement.IMPEDANCE,
      "Z1", -45.f, -20.f, -20.f, -40.f, 1));
    // Symbols are attached by position, not by label: SYMBOL_Za draws Z2 and SYMBOL_Zb draws Z3.
    S.add(new Component(15.f, 25.f, SYMBOL_Za,
      "Z2", 20.f, -20.f, 20.f, -40.f));
    S.add(new Component(185.f, 25.f, SYMBOL_Zb,
      "Z3", -60.f, -20.f, -60.f, -40.f));

    // Delta-circuit
    S.add(new Component(225.f, 50.f, SYMBOL_Zc,
      "Zc", -20.f, 70.f, 5.f, 50.f, 1));
    // SYMBOL_Zd draws the component labelled Zb, while Za below uses the built-in RESISTOR shape.
    S.add(new Component(375.f, 50.f, SYMBOL_Zd,
      "Zb", -10.f, 70.f, -10.f, 50.f));
    S.add(new Component(275.f, 25.f, SchematicElement.RESISTOR,
      "Za", 0.f, 20.f, 0.f, -35.f));

    // connections
    S.add(new Polyline(SchematicElement.WIRE,
      new float[]{225.f, 210.f, 250.f},
      new float[]{50.f, 25.f, 25.f}));
    S.add(new Polyline(SchematicElement.WIRE,
      new float[]{350.f, 390.f, 375.f},
      new float[]{25.f, 25.f, 50.f}));
    S.add(new Polyline(SchematicElement.WIRE,
      new float[]{276.f, 300.f, 324.f},
      new float[]{137.f, 175.f, 137.f}));

    // Junctions
    S.add(new Junction(100.f, 75.f));
    S.add(new Junction(100.f, 175.f));
    S.add(new Junction(15.f, 25.f));
    S.add(new Junction(185.f, 25.f));
    S.add(new Junction(210.f, 25.f));
    S.add(new Junction(390.f, 25.f));
    S.add(new Junction(300.f, 175.f));


    // CAPACITANCES
    S.add(new Component(50.f, -100.f, SchematicElement.CAPACITOR,
      "C1", 0.f, 50.f, -10.f, 30.f));
    // The capacitor networks use negative y, so they sit apart from the impedance networks drawn
    // at positive y.
    S.add(new Component(125.f, -100.f, SchematicElement.CAPACITOR,
      "C3", 0.f, 50.f, 0.f, 30.f));

    S.add(new Component(100.f, -125.f, SchematicElement.CAPACITOR_VERTICAL,
      "C2", 10.f, -45.f, 10.f, -65.f));

    S.add(new Component(250.f, -125.f, SchematicElement.CAPACITOR_VERTICAL,
      "Ca", -40.f, 0.f, -10.f, -45.f, 1));
    S.add(new Component(325.f, -125.f, SchematicElement.CAPACITOR_VERTICAL,
      "Cc", 10.f, 0.f, 10.f, -45.f));
    S.add(new Component(275.f, -100.f, SchematicElement.CAPACITOR,
      "Cb", 0.f, 50.f, -10.f, 30.f));

    // connections
    S.add(new Polyline(SchematicElement.WIRE,
      new float[]{250.f,325.f}, new float[]{-175.f,-175.f}));

    // Junctions
    S.add(new Junction(25.f, -100.f));
    S.add(new Junction(100.f, -100.f));
    S.add(new Junction(175.f, -100.f));
    S.add(new Junction(100.f, -175.f));

    S.add(new Junction(250.f, -100.f));
    S.add(new Junction(325.f, -100.f));
    S.add(new Junction(287.f, -175.f));


    // Create View
    circuitView = new SchematicView(ACTIVITY, this, true);
    // The bounds span x 0 to 425 and y -200 to 200. That encloses the capacitor parts between y
    // -175 and -100 and the impedance networks between y 25 and 175.
    circuitView.setSchematic(S, 0.f, -200.f, 425.f, 200.f);

    // This must come after the view is created, because resetState pushes values into circuitView.
    resetState();

    // The window is neither resized nor panned when the soft keyboard opens, so the schematic
    // stays in place while a value is typed.
    getActivity().getWindow().setSoftInputMode(
      WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    return circuitView;
  }
}
