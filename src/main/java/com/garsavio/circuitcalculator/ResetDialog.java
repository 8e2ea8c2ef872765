/*
 * Builds and immediately shows a dialog whose spinner offers "all elements" first, then one entry
 * per cascade. Pressing OK passes the chosen spinner position to the CascadeListener, where 0
 * means all elements and n means cascade n.
 */
package com.garsavio.circuitcalculator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsavio.circuitcalculator.demo.R;

import ui2.UiHelper;

/**Dialog to manage reset of electric properties in circuit.*/
final class ResetDialog extends AlertDialog.Builder
                        implements DialogInterface.OnClickListener {

/**
 * Receives the selected spinner position only when the OK button is pressed.
 */
private final CascadeListener listener;
private final Spinner cascadeSpinner;

/**Open input dialog asking whether all elements or which single cascade
* is to be reset.*/
ResetDialog(final Context context, final int numberOfCascades,
            final CascadeListener cascadeNumberListener)
{super(context);
 listener=cascadeNumberListener;
 final TextView textView=new TextView(context);
 textView.setTextAppearance(context,
                            android.R.style.TextAppearance_DialogWindowTitle);
 textView.setText(R.string.TrlReset);
 textView.setGravity(Gravity.CENTER);
 cascadeSpinner=new Spinner(context);
 // With one or fewer cascades only the "all elements" entry exists; three cascades give four
 // entries: all, then Cascade 1 to 3.
 final String[] spinnerItems=new String[numberOfCascades<=1?1:
                                        numberOfCascades+1];
 spinnerItems[0]=context.getString(R.string.SchLblAllElms);
 for(int cnt=1; cnt<spinnerItems.length; cnt++)
  spinnerItems[cnt]=context.getString(R.string.ElmLblCascade)+' '+
                    Integer.toString(cnt);
 cascadeSpinner.setAdapter(UiHelper.createSpinnerAdapterArray
                                    (context,spinnerItems));
 final LinearLayout.LayoutParams x=new LinearLayout.LayoutParams
        (LinearLayout.LayoutParams.MATCH_PARENT,
         LinearLayout.LayoutParams.WRAP_CONTENT);
 final LinearLayout linearLayout=new LinearLayout(context);
 linearLayout.setOrientation(LinearLayout.VERTICAL);
 linearLayout.setLayoutParams(x);
 linearLayout.addView(cascadeSpinner,x);
 // Cancel has no listener, so it closes the dialog without notifying the listener.
 this.setCustomTitle(textView).setView(linearLayout).
      setPositiveButton(R.string.BtnTxtOk,this).
      setNegativeButton(R.string.BtnTxtCancel,null);
 // The constructor shows the dialog itself, so callers only construct it.
 create().show();}

//****************************************************************************
//interface OnClickListener

@Override
public final void onClick(final DialogInterface dialog, final int which)
{listener.onCascadeSelected(cascadeSpinner.getSelectedItemPosition());}

}
