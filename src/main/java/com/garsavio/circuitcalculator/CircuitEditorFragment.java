package com.garsavio.circuitcalculator;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import calc2.Circuit;
import calc2.DataMap;
import calc2.Message;

import ui2.UiHelper;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class CircuitEditorFragment extends Fragment implements AdapterView.OnItemSelectedListener, TextWatcher {

// Pairs an element key with its input view. The list keeps display order, and entries are found by
// scanning, not by key.
private static final class FieldEntry {
private final Object key;
private final View view;
private FieldEntry(final Object key, final View view) {this.key=key; this.view=view;}
}

// Carries the element key so onItemSelected can hand it to the circuit without searching
// fieldEntries.
private static final class KeyedSpinner extends Spinner {
private final Object key;
private KeyedSpinner(final Context context, final Object key)
{super(context); this.key=key;}
}

// Shared by both listeners. collectChanges fills it with key to new value, and it is cleared after
// each use so every change starts from an empty map.
private final HashMap pendingValues=new HashMap(1); //Object,Object
private DataMap elements; //Object,Message
private Circuit circuit;
private ArrayList fieldEntries; //FieldEntry
// Cleared while dependent values are written back with setText, so those writes do not re-enter
// the listener and call collectChanges again for every updated field.
private boolean updating=true;

public static CircuitEditorFragment newInstance()
{final CircuitEditorFragment fragment=new CircuitEditorFragment();
 fragment.setArguments(new Bundle()); return fragment;}

final String getCircuitName()
{return circuit.type.name();}

final Circuit collectCircuit()
{try
 {Object value; View view; Message element;
  // Copies every visible field back into its element. Hidden elements have no entry and keep their
  // value.
  for(final FieldEntry entry : (ArrayList<FieldEntry>)fieldEntries)
  {view=entry.view;
   if(view instanceof EditText)
   {element=(Message)elements.get(entry.key);
    value=((EditText)view).getText().toString();}
   else if(view instanceof Spinner)
   {element=(Message)elements.get(entry.key);
    value=((Spinner)view).getSelectedItem();}
   else continue;
   element.payload=value;}
  // The whole map is passed only after all values are copied.
  circuit.setElements(elements);
  return circuit;}
 catch(final Exception exc)
 {UiHelper.showErrorText(getActivity(), exc.getMessage());
  return null;}}

//****************************************************************************
//interface TextWatcher

@Override
public final void beforeTextChanged(final CharSequence text, final int start,
                                    final int count, final int after) {}

@Override
public final void onTextChanged(final CharSequence text, final int start,
                                final int before, final int count) {}

/**Pass a change made by the user in one of the EditTexts to the circuit and
* load the dependent values reported back by the circuit into the other
* input fields.*/
@Override
public final void afterTextChanged(final Editable editTxt)
{if(updating)
 {Object value; View view;
  for(final FieldEntry entry : (ArrayList<FieldEntry>)fieldEntries)
  {view=entry.view;
   if(view instanceof EditText&&((EditText)view).getEditableText()==editTxt)
   {updating=false;
    circuit.restoreState(pendingValues,entry.key,editTxt);
    if(!pendingValues.isEmpty())
    {for(final FieldEntry entry2 : (ArrayList<FieldEntry>)fieldEntries)
     {view=entry2.view;
      if(view instanceof EditText&&(value=
         pendingValues.get(entry2.key))!=null)
       ((EditText)view).setText(value.toString());}
     pendingValues.clear();}
    // Only one EditText owns this Editable, so the search stops at the first match and the guard
    // is restored.
    updating=true; return;}}}}

//****************************************************************************
//lifecycle part

/**Insert circuit specific element parameters into given layout. Parameters
* are placed into a table; if the circuit provides column weights, several
* parameters share one table row.*/
@Override
public final View onCreateView(final LayoutInflater inflater,
                               final ViewGroup container, final Bundle args)
{//determine and set layout basics together with head line
 final LinearLayout layout=new LinearLayout(getActivity());
 // View ids start at 1 and rise by one per field, so each input gets a distinct id.
 int fld=1;
 layout.setOrientation(LinearLayout.VERTICAL);
 layout.setLayoutParams(new LinearLayout.LayoutParams
                        (LinearLayout.LayoutParams.MATCH_PARENT,
                         LinearLayout.LayoutParams.MATCH_PARENT));
 final LinearLayout.LayoutParams r=new LinearLayout.LayoutParams
                                   (LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
 // The "circuit" argument must be put into the bundle before the view is created. newInstance only
 // supplies an empty bundle.
 circuit=(Circuit)getArguments().getSerializable("circuit");
 fieldEntries=new ArrayList(4);
 elements=circuit.getContext();
 layout.addView(UiHelper.createHeaderText(getActivity(),
                circuit.type.toString()),r);

 //insert circuit element parameters into table for input and output
 //prepare table
 final TableLayout tre=new TableLayout(getActivity());
 final TableRow.LayoutParams cr=
  new TableRow.LayoutParams
  (0,TableRow.LayoutParams.MATCH_PARENT,1.0f);
 // Null means one parameter per row. Otherwise cves[k] holds the column weights of row k, and l
 // counts the columns already filled in it.
 final float[][] cves=circuit.getColumnWeights();
 TableRow rowE=null; LinearLayout rowC=null;
 View view, first=null; TextView txtV; Message element;
 EditText edtV; KeyedSpinner spnV; ArrayAdapter adapter; float weight;
 int k=0,l=0;

 //go through parameters one by one
 for(final Object key : elements.keySet())
 {element=(Message)elements.get(key);
  // Hidden elements get neither a view nor a FieldEntry.
  if(element.isError()) continue;

  //create new row with the parameter label if needed
  if(cves==null||l==0)
  {rowE=new TableRow(getActivity());
   txtV=new TextView(getActivity());
   txtV.setText(element.text+":");
   txtV.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);
   rowE.addView(txtV,new TableRow.LayoutParams
                        (TableRow.LayoutParams.WRAP_CONTENT,
                         TableRow.LayoutParams.MATCH_PARENT));
   rowC=new LinearLayout(getActivity());}

  //further parameters of the same row get their label inside the row
  if(cves!=null&&l>0)
  {txtV=new TextView(getActivity());
   txtV.setText(element.text+":");
   txtV.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);
   rowC.addView(txtV,new LinearLayout.LayoutParams
                     (LinearLayout.LayoutParams.WRAP_CONTENT,
                      LinearLayout.LayoutParams.MATCH_PARENT));}

  //parameters of type 5 are chosen from a list, all others are edited
  if(element.code!=5)
  {view=edtV=UiHelper.createInputEdit(getActivity(),fld++);
   edtV.setText(element.payload.toString());
   edtV.addTextChangedListener(this);
   if(first==null) first=view;}
  else
  {view=spnV=new KeyedSpinner(getActivity(),key);
   spnV.setId(fld++);
   adapter=UiHelper.createSpinnerAdapterArray(getActivity(), element.args);
   spnV.setAdapter(adapter);
   spnV.setSelected(false);
   // getPosition gives -1 when the current value is not among the options.
   spnV.setSelection(adapter.getPosition(element.payload),false);
   spnV.setOnItemSelectedListener(this);}

  //add new element to parameter row, weighted as given by the circuit
  if(cves!=null)
  {if(cves.length>k&&cves[k].length>l) weight=cves[k][l++];
   else weight=1.0f;
   // Example: cves={{2,1}} puts the first parameter at weight 2 (l=1) and the second at weight 1
   // (l=2). Since l reaches cves[0].length, the row is added and k=1, l=0.
   rowC.addView(view,new LinearLayout.LayoutParams
                     (0,LinearLayout.LayoutParams.MATCH_PARENT,weight));}
  else
   rowC.addView(view,cr);
  fieldEntries.add(new FieldEntry(key,view));

  //finish row once all of its weighted columns are filled
  if(cves==null||
     cves.length<=k||l>=cves[k].length)
  {rowE.addView(rowC,cr); tre.addView(rowE); k++; l=0;}}
 if(cves!=null&&l>0)
 {rowE.addView(rowC,cr); tre.addView(rowE);}

 //add parameter view as scrollable area to layout
 final ScrollView vTre=new ScrollView(getActivity());
 vTre.addView(tre);
 final LinearLayout vOut=new LinearLayout(getActivity());
 vOut.setGravity(Gravity.CENTER_VERTICAL);
 vOut.addView(vTre,r);
 layout.addView(vOut,layout.getLayoutParams());

 //pop up keyboard for first field
 if(first!=null)
 {first.requestFocus();
  final InputMethodManager imm=(InputMethodManager)
   getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
  // The keyboard is forced open here and hidden again in onStop.
  if(imm!=null) imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);}
 return layout;}

// Releases references to the circuit and views when the fragment is destroyed.
@Override
public void onDestroy()
{elements=null; circuit=null; fieldEntries=null; super.onDestroy();}

//****************************************************************************
//interface OnItemSelectedListener, onStop

/**Pass a new value selected by the user to the circuit and load the
* dependent values reported back by the circuit into the input fields.*/
@Override
public final void onItemSelected(final AdapterView spinner,
                                 final View view,
                                 final int position, final long id)
{circuit.restoreState(pendingValues,
            ((KeyedSpinner)spinner).key,spinner.getSelectedItem());
 if(!pendingValues.isEmpty())
 {updating=false;
  for(final FieldEntry entry : (ArrayList<FieldEntry>)fieldEntries)
  {if(entry.view instanceof EditText)
   {final Object value=pendingValues.get(entry.key);
    // The updating guard keeps each setText from reporting that field to the circuit again.
    if(value!=null) ((EditText)entry.view).setText(value.toString());}}
  pendingValues.clear(); updating=true;}}

@Override
public final void onNothingSelected(final AdapterView spinner) {}

@Override
public final void onStop() {UiHelper.hideKeyboard(getActivity()); super.onStop();}

}
