/*
 * Runs a calculation in the background while a cancelable progress dialog is shown over the
 * activity, using the three input arrays kept in rt, ct and lt. The dialog opens in onPreExecute
 * and closes in onCancelled or through dismissProgress, which first checks that the activity is
 * still alive. Pressing the dialog's Cancel button runs the subclass's calculate and then cancels
 * the task.
 */
package com.garsavio.circuitcalculator;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;

import com.garsavio.circuitcalculator.demo.R;

/*
	Show calculation progress dialog.
*/
abstract class ProgressCalcTask extends AsyncTask<double[], Void, Boolean> implements DialogInterface.OnClickListener {
	final Activity activity;
	final double[] rt, ct, lt;
	private final ProgressDialog progressDialog;

	protected abstract void calculate();

	protected void dismissProgress(final Boolean calculated) {
		final Activity a=activity;

		// isDestroyed exists only from API 17, so older versions fall back to isFinishing;
		// dismissing a dialog of a dead activity can throw.
		if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) { // Android 4.2.
			if (a!=null &&
			    !a.isDestroyed() &&
			    progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} else {
			if (a!=null &&
			    !a.isFinishing() &&
			    progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	ProgressCalcTask(final Activity activity, final double[] in1, final double[] in2, final double[] in3) {
		this.activity=activity;
		rt=in1; ct=in2; lt=in3;
		// The dialog is built here, so the task must be created on the UI thread with a non-null
		// activity, because activity.getString would fail on null.
		progressDialog=new ProgressDialog(activity);
		progressDialog.setMessage(activity.getString(R.string.SchMsgInProgress));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(true);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.BtnTxtCancel), this);
	}

	@Override // Overrides android.os.AsyncTask
	protected void onCancelled() {
		progressDialog.dismiss();
	}

	@Override // Implements android.content.DialogInterface.OnClickListener
	public final void onClick(final DialogInterface dialog, final int which) {
		calculate();
		// cancel(true) interrupts the worker thread and makes AsyncTask call onCancelled instead
		// of onPostExecute, which dismisses the dialog.
		super.cancel(true);
	}

	@Override // Overrides android.os.AsyncTask
	protected final void onPreExecute() {
		progressDialog.show();
	}
}
