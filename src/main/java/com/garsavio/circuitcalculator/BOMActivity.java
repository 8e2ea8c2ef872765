/*
 * Shows a bill of materials for the circuit passed in the launching intent: one header row per
 * stage, followed by that stage's enabled component values. Tapping a value opens an ElementDialog
 * for it. populateRows fills rowsByElement, a stage-ordered map from each stage's component to its
 * entry list, and the inner adapter turns list positions into header or entry rows by walking that
 * map. The optional stage extra picks where the list first scrolls to.
 */
package com.garsavio.circuitcalculator;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavio.circuitcalculator.demo.R;

import calc2.Circuit;
import calc2.CircuitComponent;
import calc2.ComponentValue;

import ui2.ElementDialog;
import ui2.UiHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class BOMActivity
              extends Activity
           implements View.OnClickListener,
                      AdapterView.OnItemClickListener
{
private BomAdapter                 adapter;
/**
 * Insertion-ordered map from stage component to its enabled ComponentValue list; the adapter's
 * position arithmetic relies on this order matching the stage order.
 */
private LinkedHashMap  rowsByElement;
private Circuit                  circuit;

@Override
public final void  onClick(final View view)
{
  // Toolbar buttons are told apart by their icon resource id.
  switch(view.getId())
  {
  case R.drawable.ico_return: finish();break;
  case R.drawable.ico_help  : UiHelper.showHelpDialog(this,"help","bom");break;
  }
}

@Override
protected final void  onCreate(final Bundle state)
{
  // Theme and the no-title feature are applied before super.onCreate and setContentView; Android
  // rejects requestWindowFeature once content has been set.
  setTheme(TheApp.getAppThemeResId());
  requestWindowFeature(Window.FEATURE_NO_TITLE);

  super.onCreate(state);

  // The stage to scroll to (1 is the first), or 0 when the extra is absent.
  int  stage                       =getIntent().getIntExtra("stage",0);
  circuit                          =(Circuit)getIntent().getSerializableExtra("circuit");
  rowsByElement                    =new LinkedHashMap();

  final LinearLayout  llMain       =new LinearLayout(this);
  llMain.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
  llMain.setOrientation(LinearLayout.VERTICAL);

  final LayoutParams  lpFill       =new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);

  final LinearLayout  llToolbar    =new LinearLayout(this);
  final LayoutParams  lpAutoFill   =new LayoutParams(0,LayoutParams.FILL_PARENT,1.0f);
llToolbar.addView(UiHelper.createToolbarButton(this,R.drawable.ico_return,this));
  final TextView  tvTitle          =new TextView(this);
tvTitle.setTextAppearance(this,android.R.style.TextAppearance_DialogWindowTitle);
tvTitle.setText(R.string.TtlBOM);
tvTitle.setGravity(Gravity.CENTER);
llToolbar.addView(tvTitle,lpAutoFill);
llToolbar.addView(UiHelper.createToolbarButton(this,R.drawable.ico_help,this));
llMain.addView(llToolbar,lpFill);

final ListView  lvComponents=new ListView(this);
adapter=new BomAdapter();
lvComponents.setAdapter(adapter);
lvComponents.setOnItemClickListener(this);
// Height 0 with weight 1 lets the list fill all the space below the toolbar.
llMain.addView(lvComponents,new LayoutParams(LayoutParams.FILL_PARENT,0,1.0f));

setContentView(llMain);

// Must follow the adapter's creation, since populateRows recounts and notifies it; the returned
// row count turns the stage number into a list position.
stage    =populateRows(stage);
lvComponents.setSelection(stage);
  }

@Override
public final void  onItemClick(final AdapterView<?> parent,final View view,final int position,final long id)
{
  // Header views carry id -1, and entry views carry their index within the stage; the tag holds
  // the stage whose list is indexed.
  final int  row=view.getId();
  if(row>=0)
  {
    final ComponentValue  entry=(ComponentValue)((ArrayList)rowsByElement.get(view.getTag())).get(row);
    new ElementDialog(this,entry,true);
  }
}

/**
 * Rebuilds the lists for each stage and returns the total row count of the stages before stage
 * currentRow, header rows included. For stages with 3 and 4 entries, currentRow 2 gives 4.
 */
private int  populateRows(int currentRow)
{
  rowsByElement.clear();

  final int  n=circuit.getLastIndex();
  int        q=0;
  for(int i=1;i<=n;i++)
  {
    final CircuitComponent  element=circuit.getStage(i);
    final ArrayList  entries  =new ArrayList(4);
    for(Object oo : element.getPrimaryItems(false))
    {
      final ComponentValue  entry=(ComponentValue)oo;
      if(entry.isEnabled()) entries.add(entry);
    }

    rowsByElement.put(element,entries);
    // Pre-decrement counts only the stages before the requested one; with currentRow 0 or 1
    // nothing is added and the list starts at the top.
    if(--currentRow>0) q+=1+entries.size();
  }
  
  // recount must run before notifyDataSetChanged so getCount reports the new total.
  adapter.recount();
  adapter.notifyDataSetChanged();

  return q;
}

//
// Rows management

private static String  formatValues(final ComponentValue entry)
{
  // Joins the detail rows with "; ", writing "label: value" for two-part rows and dropping the
  // colon when the label is empty; rows {"Series","E24"} and {"","1%"} give "Series: E24; 1%".
  final StringBuilder  data   =new StringBuilder();
  for(Object oo : entry.getDetailRows())
  {
    final String[]  item=(String[])oo;
    if(data.length()!=0) data.append("; ");
    data.append(item[0]);
    if(item.length>1)
    {
      if(item[0].length()>0) data.append(": ");
      data.append(item[1]);
    }
  }
  return data.toString();
}

private static String  formatTitle(final ComponentValue entry)
{
  return entry.name+"    "+entry.formatShortValue();
}

//
// Adapter

private final class  BomAdapter extends BaseAdapter
{
/**
 * Total rows, one header per stage plus its entries; only recount updates it.
 */
private int        itemCount=0;

private void  recount()
{
  itemCount=0;
  for(Object oo : rowsByElement.keySet()) itemCount+=1+((ArrayList)rowsByElement.get(oo)).size();
}

BomAdapter()  {}

//
// BaseAdapter overrides

@Override
public final int  getCount() {return itemCount;}

@Override
public final Object  getItem(int position)
{
  // Position 0 within a stage is its header, so the stage component is returned for a header and
  // the ComponentValue for an entry. With stages of 3 and 4 entries, position 4 is the second
  // stage's header.
  for(Object oo : rowsByElement.keySet())
  {
    final CircuitComponent  element=(CircuitComponent)oo;
    if(position==0) return element;
    else
    {
      final ArrayList  entries=(ArrayList)rowsByElement.get(element);
      final int   n=entries.size();
      if(--position<n) return entries.get(position);
      else position-=n;
    }
  }
  return null;
}

@Override
public final long  getItemId(int position) {return position;}

@Override
public final View  getView(int position,View view,final ViewGroup parent)
{
  // Builds a fresh view on each call and ignores the recycled one, using the same position walk as
  // getItem.
  for(Object oo : rowsByElement.keySet())
  {
    final CircuitComponent element=(CircuitComponent)oo;
    if(position==0)
    {
      final View  stageLabel=UiHelper.createHeaderText(BOMActivity.this,getString(R.string.SchCascade)+": "+element.stage);
      stageLabel.setId(-1); // Not a row
      return stageLabel;
    }
    else
    {
      final ArrayList  entries=(ArrayList)rowsByElement.get(element);
      final int   n=entries.size();
      if(--position<n)
      {
        final ComponentValue  entry=(ComponentValue)entries.get(position);

        final LinearLayout  llRow=new LinearLayout(BOMActivity.this);
        final LayoutParams  lpFill=new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);

        final LinearLayout  llText=new LinearLayout(BOMActivity.this);
        llText.setOrientation(LinearLayout.VERTICAL);

        final TextView  tvTitle=new TextView(BOMActivity.this);
        tvTitle.setTextAppearance(BOMActivity.this,android.R.style.TextAppearance_Medium);
        tvTitle.setText(formatTitle(entry));
        tvTitle.setGravity(Gravity.TOP);
        llText.addView(tvTitle,lpFill);

        final TextView  tvDetails=new TextView(BOMActivity.this);
        tvDetails.setTextAppearance(BOMActivity.this,android.R.style.TextAppearance_Small);
        tvDetails.setText(formatValues(entry));
        tvDetails.setSingleLine(true);
        tvDetails.setGravity(Gravity.BOTTOM);
        llText.addView(tvDetails,lpFill);

        llRow.addView(llText,new LayoutParams(0,LayoutParams.WRAP_CONTENT,1.0f));

        final TextView  tvArrow=new TextView(BOMActivity.this);
        tvArrow.setText(">");
        tvArrow.setGravity(Gravity.CENTER_VERTICAL);
        llRow.addView(tvArrow,new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT));

        llRow.setId(position);     // Index within the stage's entries
        llRow.setTag(element);
        return llRow;
      }
      position-=n;
    }
  }

  return null;
}

@Override
public boolean  isEnabled(int position)
{
  // Headers return false. Once position falls inside a stage's entries, it goes negative on the
  // next step and can never reach 0 again, so entry positions end at the final true.
  for(Object oo : rowsByElement.keySet())
  {
    final CircuitComponent  element=(CircuitComponent)oo;
    if(position==0) return false;
    else position-=1+((ArrayList)rowsByElement.get(element)).size();
  }
  return true;
}
}
}
