/*
 * Draws two pads with editable dimensions and keeps those dimensions consistent with each other.
 * onCreateView builds the element list that the other methods address by position. Tapping a
 * dimension opens PropertyDialog with its value and unit, and the dialog's OK click arrives in
 * onClick. onClick converts every dimension if the unit changed, stores the edited value and its
 * paired half or double, then calls one arrange method. That method recomputes a third group while
 * holding a second group fixed, chosen from the last two edits. resetState restores the defaults
 * in millimetres.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.util.ArrayList;

import calc2.ComponentValue;
import calc2.LengthUnit2;
import calc2.UnitFormatter;
import schematic.Component;
import schematic.Dimension;
import schematic.Rectangle;
import schematic.SchematicElement;
import ui2.PropertyDialog;
import ui2.SchematicView;
import ui2.UiHelper;

public final class PadLayoutFragment extends BaseCircuitFragment implements SchematicView.SchematicListener, View.OnClickListener
{
  /**
   * The view returned by onCreateView; invalidate() on it redraws after values change.
   */
  private SchematicView schematic;
  /**
   * Set in onCreateView and used as the context for the dialog and error messages, so it is null
   * before the view exists.
   */
  private Activity activity = null;

  /**
   * Positions 0 and 1 hold the pad rectangles, 2 to 11 the dimensions whose id equals their
   * position, and 12 the unit label. Every method indexes and casts by position, so the add order
   * in onCreateView must not change.
   */
  private ArrayList<SchematicElement> items;

  /**
   * Holds the value shown in the dialog between onElementTapped and the OK click. It is null when no
   * edit is open.
   */
  private ComponentValue pendingEdit = null;
  /**
   * Id that was current before the last switch to a different dimension group (or before any edit
   * of 10 or 11); -1 means none.
   */
  private int previousId = -1;
  /**
   * Id of the most recently edited dimension; -1 after a reset.
   */
  private int currentId = -1;

  /**
   * Unit in which every stored dimension text is expressed; onClick converts all of them when it
   * changes.
   */
  private LengthUnit2 unit = LengthUnit2.mm;

  /**
   * Text for the label at position 12, built from a string resource with the unit's name filled
   * in.
   */
  private static String unitLabel(LengthUnit2 u)
  {
    return TheApp.formatString(R.string.CalcTxtUnit1, u.toString());
  }

  // converts the dimension from the current unit into newUnit
  private void convertUnit(int id, LengthUnit2 newUnit)
  {
    // parseValue can throw on unreadable text; the exception reaches the catch in onClick.
    double value = UnitFormatter.parseValue(((Dimension)items.get(id)).getValue());
    value = newUnit.convert(value, unit);
    ((Dimension)items.get(id)).setValue(UnitFormatter.formatNumber(value));
  }
  
  /**
   * Values live only as text inside each Dimension, so every read parses and every write formats;
   * there is no separate numeric copy.
   */
  private double readValue(int id)
  {
    return UnitFormatter.parseValue(((Dimension)items.get(id)).getValue());
  }
  
  private void setValue(int id, double value)
  {
    ((Dimension)items.get(id)).setValue(UnitFormatter.formatNumber(value));
  }
  
  // Recomputes the dependent dimensions after dimension 8 changed; keepId selects the dimension that is kept
  private void arrangeSymmetricA(double value, int keepId)
  {
    // The group containing keepId stays fixed and the other group is solved from 8 = 5 + 3 and 9 =
    // 8 + 3. Ids -1, 3, 4, 10 and 11 all reach default, which keeps 3.
    double valueB;
    switch (keepId)
    {
      case 2:
      case 9:
        // Example with 9 = 4 and 8 changed to 3.5: 3 = 0.5, 4 = 0.25, 5 = 3, 6 = 1.5.
        valueB = readValue(9);
        setValue(3, valueB - value);
        setValue(4, (valueB - value) / 2);
        setValue(5, value + value - valueB);
        setValue(6, value - valueB/2);
        break;
      case 5:
      case 6:
        valueB = readValue(5);
        setValue(3, value - valueB);
        setValue(4, (value - valueB) / 2);
        setValue(2, value - valueB/2);
        setValue(9, value + value - valueB);
        break;
      default:
        // Example with 3 = 1 and 8 changed to 5: 5 = 4, 6 = 2, 2 = 3, 9 = 6.
        valueB = readValue(3);
        setValue(5, value - valueB);
        setValue(6, (value - valueB) / 2);
        setValue(2, (value + valueB) / 2);
        setValue(9, value + valueB);
        break;
    }
  }

  // Recomputes the dependent dimensions after dimension 7 changed
  private void arrangeSymmetricB(double value, int id)
  {
    // Here value is 7, half of 8, so each formula doubles it where arrangeSymmetricA uses it once;
    // for example 5 = 4*value - 9 equals 2*8 - 9.
    double valueB;
    switch (id)
    {
      case 2:
      case 9:
        valueB = readValue(9);
        setValue(3, valueB - value - value);
        setValue(4, valueB/2 - value);
        setValue(5, 4*value-valueB);
        setValue(6, value+value-valueB/2);
        break;
      case 5:
      case 6:
        valueB = readValue(5);
        setValue(3, value+value-valueB);
        setValue(4, value-valueB/2);
        setValue(2, value+value-valueB/2);
        setValue(9, 4*value-valueB);
        break;
      default:
        valueB = readValue(3);
        setValue(5, value+value-valueB);
        setValue(6, value-valueB/2);
        setValue(2, value+valueB/2);
        setValue(9, value+value+valueB);
        break;
    }
  }
    
  // Recomputes the dependent dimensions after dimension 4 changed
  private void arrangeSpacedA(double value, int id)
  {
    // Here value is 4, half of 3, so 9 = 4*value + 5 is the same rule as 9 = 2*3 + 5.
    double valueB;
    switch (id)
    {
      case 5:
      case 6:
        valueB = readValue(5);
        setValue(9, 4*value + valueB);
        setValue(2, value*2 + valueB/2);
        setValue(8, value*2 + valueB);
        setValue(7, value + valueB/2);
        break;
      case 7:
      case 8:
        valueB = readValue(8);
        setValue(9, valueB + value*2);
        setValue(2, valueB/2 + value);
        setValue(5, valueB - value*2);
        setValue(6, valueB/2 - value);
        break;
      default:
        valueB = readValue(9);
        setValue(8, valueB - value*2);
        setValue(7, valueB/2 - value);
        setValue(5, valueB - 4*value);
        setValue(6, valueB/2 - value*2);
        break;
    }
  }

  // Recomputes the dependent dimensions after dimension 5 changed
  private void arrangeSpacedB(double value, int id)
  {
    // A default label placed mid-switch still matches only ids no case names, and each branch ends
    // in break, so nothing falls through. Example keeping 9 = 4 with 5 changed to 3: 3 = 0.5, 4 =
    // 0.25, 7 = 1.75, 8 = 3.5.
    double valueB;
    switch (id)
    {
      case 2:
      case 9:
        valueB = readValue(9);
        setValue(3, (valueB - value)/2);
        setValue(4, (valueB - value)/4);
        setValue(7, (valueB + value)/4);
        setValue(8, (valueB + value)/2);
        break;
      default:
        valueB = readValue(3);
        setValue(7, (value + valueB)/2);
        setValue(8, value + valueB);
        setValue(2, value/2 + valueB);
        setValue(9, value + valueB + valueB);
        break;
      case 7:
      case 8:
        valueB = readValue(8);
        setValue(3, valueB-value);
        setValue(4, (valueB-value)/2);
        setValue(2, valueB-value/2);
        setValue(9, valueB+valueB-value);
        break;
    }
  }

  // Recomputes the dependent dimensions after dimension 6 changed
  private void arrangeSpacedC(double value, int id)
  {
    // Here value is 6, half of 5; for example 9 = (6 + 3) * 2 keeps 9 = 5 + 2*3.
    double valueB;
    switch (id)
    {
      case 2:
      case 9:
        valueB = readValue(9);
        setValue(3, valueB / 2 - value);
        setValue(4, valueB / 4 - value / 2);
        setValue(7, valueB / 4 + value / 2);
        setValue(8, valueB / 2 + value);
        break;
      default:
        valueB = readValue(3);
        setValue(7, value + valueB / 2);
        setValue(8, value + value + valueB);
        setValue(2, value + valueB);
        setValue(9, (value + valueB) * 2);
        break;
      case 7:
      case 8:
       valueB = readValue(8);
       setValue(3, valueB - value - value);
       setValue(4, valueB / 2 - value);
       setValue(2, valueB - value);
       setValue(9, (valueB - value) * 2);
       break;
    }
  }

  // Recomputes the dependent dimensions after dimension 9 changed
  private void arrangeSpacedD(double value, int id)
  {
    // Ids 3, 4, -1, 10 and 11 all keep 3. Example with 3 = 1 and 9 changed to 6: 5 = 4, 6 = 2, 7 =
    // 2.5, 8 = 5.
    double valueB;
    switch (id)
    {
      case 5:
      case 6:
        valueB = readValue(5);
        setValue(3, (value-valueB)/2);
        setValue(4, (value-valueB)/4);
        setValue(7, (value+valueB)/4);
        setValue(8, (value+valueB)/2);
        break;
      case 3:
      case 4:
      default:
        valueB = readValue(3);
        setValue(5, value-valueB-valueB); 
        setValue(6, value/2-valueB);
        setValue(7, (value-valueB)/2);
        setValue(8, value-valueB);
        break;
      case 7:
      case 8:
      valueB = readValue(8);
      setValue(3, value - valueB);
      setValue(4, (value - valueB)/2);
      setValue(5, valueB + valueB - value);
      setValue(6, valueB - value/2);
      break;
    }
  }

  // Recomputes the dependent dimensions after dimension 2 changed
  private void arrangeSpacedE(double value, int id)
  {
    // Here value is 2, half of 9, so 5 = (value - 3) * 2 is 9 - 2*3.
    double valueB;
    switch (id)
    {
      case 5:
      case 6:
        valueB = readValue(5);
        setValue(3, value - valueB/2);
        setValue(4, value/2 - valueB/4);
        setValue(7, value + valueB/2);
        setValue(8, value/2 + valueB/4);
        break;
      case 7:
      case 8:
        valueB = readValue(8);
        setValue(3, value + value - valueB);
        setValue(4, value - valueB/2);
        setValue(5, (valueB - value) * 2);
        setValue(6, valueB - value);
        break;
      default:
        valueB = readValue(3);
        setValue(5, (value - valueB) * 2);
        setValue(6, value - valueB);
        setValue(7, value - valueB / 2);
        setValue(8, value * 2 - valueB);
        break;
    }
  }

  // Recomputes the dependent dimensions after dimension 3 changed
  private void arrangeSpacedF(double value, int id)
  {
    // Because 3 itself changed, the default keeps 9 instead. Example with 9 = 4 and 3 changed to
    // 1.5: 8 = 2.5, 7 = 1.25, 5 = 1, 6 = 0.5.
    double valueB;
    switch (id)
    {
      case 3:
      case 4:
        default:
        valueB = readValue(9);
        setValue(8, valueB - value);
        setValue(7, (valueB - value)/2);
        setValue(5, valueB - value*2);
        setValue(6, valueB/2 - value);
        break;
      case 7:
      case 8:
        valueB = readValue(8);
        setValue(9, valueB + value);
        setValue(2, (valueB + value)/2);
        setValue(5, (valueB - value));
        setValue(6, (valueB - value)/2);
        break;
      case 5:
      case 6:
        valueB = readValue(5);
        setValue(9, value + value + valueB);
        setValue(2, value + valueB / 2);
        setValue(8, valueB + value);
        setValue(7, (valueB + value)/2);
        break;
    }
  }

  @Override
  public void onSelectionChanged(int id)
  {

  }

  @Override
  public void onElementTapped(int id, SchematicElement element)
  {
    // Only dimensions open the dialog; taps on the pads or the unit label do nothing.
    if (element instanceof Dimension)
    {
      try
      {
        // If the text does not parse, the exception is swallowed and no dialog opens.
        double val = UnitFormatter.parseValue(((Dimension)element).getValue());
        // onClick later reads the edited number from primaryValue, the chosen unit from extraRows
        // and the dimension id from name.
        pendingEdit = new ComponentValue(null,
            ((Dimension)element).label,
            -36,
            val,
            unit);
        PropertyDialog.show(activity, this, false, pendingEdit, null, null, null);
      }
      catch (NumberFormatException nfe)
      {
        // ignore
      }

    }
  }

  @Override
  void resetState()
  {
    // Clearing the history makes the next edit fall to each arrange method's default group.
    previousId = -1;
    currentId = -1;
    // The unit is reset without converting because every value is overwritten below.
    unit=LengthUnit2.mm;
    ((Component)items.get(12)).setText(unitLabel(unit));
    // These defaults satisfy 8 = 5 + 3, 9 = 8 + 3 and each half/double pair, and match the texts
    // built in onCreateView.
    setValue(2, 2);
    setValue(3, 1);
    setValue(4, 0.5);
    setValue(5, 2);
    setValue(6, 1);
    setValue(7, 1.5);
    setValue(8, 3);
    setValue(9, 4);
    setValue(10, 1.25);
    setValue(11, 2.50);
    schematic.invalidate();
  }

  @Override
  public void onClick(View v)
  {
    // Only the dialog's OK button is handled; other clicks are ignored.
    if (v.getId()==R.string.BtnPropOkId)
    {
      // ok button clicked
      if (pendingEdit!=null)
      {
        try
        {
          // All ten dimensions are converted before the edited value is stored, so the untouched
          // ones are in the same unit as the new entry.
          if (unit!=(LengthUnit2)pendingEdit.extraRows)
          {
            LengthUnit2 newUnit = (LengthUnit2)pendingEdit.extraRows;
            convertUnit(2, newUnit);
            convertUnit(3, newUnit);
            convertUnit(4, newUnit);
            convertUnit(5, newUnit);
            convertUnit(6, newUnit);
            convertUnit(7, newUnit);
            convertUnit(8, newUnit);
            convertUnit(9, newUnit);
            convertUnit(10, newUnit);
            convertUnit(11, newUnit);
           
          }
          
          unit=(LengthUnit2)pendingEdit.extraRows;
          ((Component)items.get(12)).setText(unitLabel(unit));
          double value = pendingEdit.primaryValue;
          // The parsed id doubles as the list position, which holds because each dimension sits at
          // the position equal to its id.
          int id = Integer.parseInt(pendingEdit.name);
          // The edited value is stored before its partner and the dependent group are derived from
          // it.
          setValue(id,value);
          // Each case sets the partner first. If the previous edit was in the same group, the
          // group before that is kept via previousId; otherwise the group last edited is kept and
          // the history shifts.
          switch (id)
          {
            case 2:
              setValue(9, value + value);
              
              // Example: editing 3, then 9, then 2 passes previousId = 3 here, so 3 stays fixed;
              // currentId becomes 2 and previousId stays 3.
              if (currentId==2 || currentId==9)
              {
                arrangeSpacedE(value, previousId);
                currentId = id;
                
              }
              else
              {
                arrangeSpacedE(value, currentId);
                previousId = currentId;
                currentId = id;
              }
              break;
            case 9:
              setValue(2, value/2);
              
              if (currentId==2 || currentId==9)
              {
                arrangeSpacedD(value, previousId);
                currentId = id;
                
              }
              else
              {
                arrangeSpacedD(value, currentId);
                previousId = currentId;
                currentId = id;
              }
              break;
            // Same pattern for the 5/6 group, using arrangeSpacedB with the value of 5.
            case 5:
              setValue(6, value / 2);
              if (currentId==5 || currentId==6)
              {
                arrangeSpacedB(value, previousId);
                currentId = id;
              }
              else
              {
                arrangeSpacedB(value, currentId);
                previousId = currentId;
                currentId = id;
              }
              break;
            case 6:
              setValue(5, value * 2);
              if (currentId==5 || currentId==6)
              {
                arrangeSpacedC(value, previousId);
                currentId = id;
              }
              else
              {
                arrangeSpacedC(value, currentId);
                previousId = currentId;
                currentId = id;
              }
              break;
            // The 7/8 group uses the Symmetric methods, which treat 3/4, 5/6 and 2/9 as the
            // possible fixed groups.
            case 8:
              setValue(7, value / 2);
              if (currentId==7 || currentId==8)
              {
                arrangeSymmetricA(value, previousId);
                currentId = id;
              }
              else
              {
                arrangeSymmetricA(value, currentId);
                previousId = currentId;
                currentId = id;
              }
              break;
            case 7:
              setValue(8, value * 2);
              if (currentId==7 || currentId==8)
              {
                arrangeSymmetricB(value, previousId);
                currentId=id;
              }
              else
              {
                arrangeSymmetricB(value, currentId);
                previousId = currentId;
                currentId = id;
              }
              break;
              case 3:
                setValue(4, value / 2);
                if (currentId==3 || currentId==4)
                {
                  arrangeSpacedF(value, previousId);
                  currentId = id;
                }
                else
                {
                  arrangeSpacedF(value, currentId);
                  previousId = currentId;
                  currentId=id;
                }
                break;
              case 4:
                setValue(3, value * 2);
                if (currentId==3 || currentId==4)
                {
                  arrangeSpacedA(value, previousId);
                  currentId = id;
                }
                else
                {
                  arrangeSpacedA(value, currentId);
                  previousId = currentId;
                  currentId=id;
                }
                break;
              // The 10/11 pair has no link to the pad layout, so no arrange call is made. The
              // history still shifts, so a later edit sees 10 or 11 as the kept id and falls to
              // its default.
              case 10:
                setValue(11, value * 2);
                previousId = currentId;
                currentId = id;
                break;
              case 11:
                setValue(10, value / 2);
                previousId = currentId;
                currentId = id;
                break;
          }
          // Redraws so the new values appear.
          schematic.invalidate();
        }
        catch (Exception ex2)
        {
          // Failures from parsing the name or any value are shown to the user; values and the unit
          // already changed before the exception stay as they are.
          String errorMessage = ex2.getMessage();
          UiHelper.showErrorText(activity, errorMessage);
        }
        // Cleared even after an error, so a repeated OK does nothing until the next onElementTapped.
        pendingEdit = null;
      }
    }
  }

  // called by Android when fragment is to be displayed
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Stored once here for the dialog and error calls in the listener methods.
    activity = getActivity();
    schematic = new SchematicView(activity, this, true);
    items = new ArrayList<SchematicElement>();
    // The two pad rectangles at positions 0 and 1.
    items.add(new Rectangle(-3773584, -8502465, 0.1f, 0, 100, 120, 200));
    items.add(new Rectangle(-3773584, -8502465, 0.1f, 280, 100, 400, 200));
    // Dimensions are added in id order so each position equals its id; their starting texts match
    // the defaults in resetState.
    items.add(new Dimension(Integer.toString(2), 1, "2", 0, 200, 200, 270));
    items.add(new Dimension(Integer.toString(3), 1, "1", 0, 120, 200, 230));
    items.add(new Dimension(Integer.toString(4), 1, "0.5", 280, 340, 200, 230));
    items.add(new Dimension(Integer.toString(5), 1, "2", 120, 280, 200, 160));
    items.add(new Dimension(Integer.toString(6), 1, "1", 120, 200, 100, 50));
    items.add(new Dimension(Integer.toString(7), 1, "1.5", 200, 340, 100, 50));
    items.add(new Dimension(Integer.toString(8), 1, "3",  60, 340, 100, 10));
    items.add(new Dimension(Integer.toString(9), 1, "4",  0, 400, 100, -30));
    // The independent 10/11 pair, kept in a 1:2 ratio by onClick.
    items.add(new Dimension(Integer.toString(10), 3, "1.250",  100, 150, 120, 160));
    items.add(new Dimension(Integer.toString(11), 3, "2.500",  100, 200, 400, 440));
    // Unit label at position 12, whose text onClick and resetState replace when the unit changes.
    items.add(new Component(300, 260, null, "U", 0, 0, unitLabel(LengthUnit2.mm),0,0));
    schematic.setSchematic(items);
    // SOFT_INPUT_ADJUST_NOTHING keeps the window from resizing when the dialog's keyboard appears.
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    return schematic;
  }
}
