package com.garsavio.circuitcalculator;

import ui2.SchematicView;
import ui2.UiHelper;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsavio.circuitcalculator.demo.R;

import calc2.ComponentList;

/**Fragment showing all schematics of the current circuit kind for
* selection.*/
public final class SchematicGridFragment extends Fragment
                                         implements AdapterView.OnItemClickListener {

/**Adapter showing each schematic together with its name; the selected
* schematic gets a wider border.*/
private static final class SchematicAdapter extends BaseAdapter {

/**
 * Constants of one ComponentList enum, indexed by ordinal.
 */
private final ComponentList[] items;
private final LinearLayout.LayoutParams cellParams;
/**
 * -1 highlights no cell until setSelectedIndex is called.
 */
private int selectedIndex=-1;

private SchematicAdapter(final ComponentList[] items, final int visibleHeight)
{this.items=items; cellParams=new LinearLayout.LayoutParams
                              (LinearLayout.LayoutParams.MATCH_PARENT,visibleHeight);}

private void setSelectedIndex(final int selectedIndex)
{this.selectedIndex=selectedIndex;}

@Override
public final int getCount()
{return items.length;}

@Override
public final long getItemId(final int position)
{return position;}

@Override
public final ComponentList getItem(final int position)
{return items[position];}

/**
 * convertView is ignored, so a new cell is built on every call.
 */
@Override
public final View getView(final int position, final View convertView,
                          final ViewGroup parent)
{final Context context=parent.getContext();
 final LinearLayout layout=new LinearLayout(context);
 layout.setOrientation(LinearLayout.VERTICAL);
 layout.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.MATCH_PARENT));
 final SchematicView schematicView=new SchematicView(context,null,false);
 layout.addView(schematicView,cellParams);
 final TextView textView=new TextView(context);
 textView.setLines(4);
 textView.setGravity(Gravity.CENTER);
 layout.addView(textView,new LinearLayout.LayoutParams
                               (LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
 // 4 dp in pixels, e.g. 8 px at density 2.0. The same value is used as padding and as the selected
 // border width.
 final int pad=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                              4.0f,context.getResources().
                                                            getDisplayMetrics());
 layout.setPadding(pad,pad,pad,pad);
 // The border uses the text color. It is pad wide for the selected cell, otherwise 1.
 layout.setBackgroundDrawable(UiHelper.createBorderDrawable
                              (textView.getTextColors().getDefaultColor(),
                               selectedIndex==position?pad:1));
 final ComponentList schematic=getItem(position);
 schematicView.setSchematic(schematic.getComponents());
 textView.setText(schematic.toString());
 return layout;}

}

/**
 * Taken from the arguments in onCreateView. A click forwards the new schematic to the host, which
 * must be a WizardActivity, and does not change the highlight here.
 */
private Enum selected=null;

public static SchematicGridFragment newInstance()
{final SchematicGridFragment fragment=new SchematicGridFragment();
 fragment.setArguments(new Bundle()); return fragment;}

final Enum getSelected()
{return selected;}

final String getSelectedName()
{final Enum fitter;
 // Returns "help" when no schematic is set.
 return (fitter=selected)!=null?fitter.name():"help";}

/**Insert possible schematics for user to select into this screen.*/
@Override
public final View onCreateView(final LayoutInflater inflater,
                               final ViewGroup container, final Bundle args)
{//determine possible schematics for current circuit
 // A missing "sch" argument leaves selected null, and only the moved-circuit hint is shown.
 selected=(Enum)this.getArguments().getSerializable("sch");
 // Lists every constant of the selected value's enum, in declaration order.
 final Enum[] schematics=selected!=null?
  (Enum[])selected.getDeclaringClass().getEnumConstants():null;
 //create result view and set gravity and layout type
 final LinearLayout returnObject=new LinearLayout(getActivity());
 returnObject.setOrientation(LinearLayout.VERTICAL);
 returnObject.setLayoutParams(new LinearLayout.LayoutParams
                               (LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT));

 //without schematics only show the hint that the circuit has moved
 if(schematics==null)
 {returnObject.addView(UiHelper.createHeaderText
                       (getActivity(),
                        getString(R.string.WzdMsgCircuitMoved)),
                       new LinearLayout.LayoutParams
                       (LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));}
 else
 {//create grid of one inch wide columns, as many as fit, stretched to the
  //full width; each schematic is one inch high, at most half the screen height
  final GridView gL=new GridView(getActivity());
  final DisplayMetrics fac=getResources().getDisplayMetrics();
  gL.setColumnWidth((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN,
                                                    1.0f,fac));
  gL.setNumColumns(GridView.AUTO_FIT);
  gL.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
  gL.setHorizontalSpacing((int)TypedValue.applyDimension
                          (TypedValue.COMPLEX_UNIT_DIP,4.0f,fac));
  gL.setVerticalSpacing((int)TypedValue.applyDimension
                        (TypedValue.COMPLEX_UNIT_DIP,4.0f,fac));

  // The cast holds only if that enum implements ComponentList.
  final SchematicAdapter sA=new SchematicAdapter
      ((ComponentList[])schematics, Math.min(fac.heightPixels >>> 1,(int)TypedValue.applyDimension
            (TypedValue.COMPLEX_UNIT_IN, 1.0f, fac)));
  gL.setAdapter(sA);
  returnObject.addView(gL,new LinearLayout.LayoutParams
                           (LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT));

  //attach listener for when the user selects some schematic to this new view
  //and highlight initial schematic
  gL.setOnItemClickListener(this);
  // The ordinal equals the adapter position because the constants keep declaration order.
  sA.setSelectedIndex(selected.ordinal());
  gL.setSelection(selected.ordinal());}
 return returnObject;}

//****************************************************************************
//lifecycle part

@Override
public final void onDestroy()
{selected=null; super.onDestroy();}

//****************************************************************************
//interface OnItemClickListener

/**Set circuit type to new one defined by the schematic being selected
* by the user.*/
@Override
public final void onItemClick(final AdapterView<?> parent,
                              final View v, final int position, final long id)
{((WizardActivity)this.getActivity()).
  setSchematic((Enum)parent.getItemAtPosition(position));}

}
