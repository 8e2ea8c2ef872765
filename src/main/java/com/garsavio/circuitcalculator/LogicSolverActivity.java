/*
 * Lets the user enter a one-output truth table, either as a Karnaugh map or as a plain truth
 * table, and draws the gate circuit that CircuitSolver finds for it. Each screen is built as a
 * list of schematic elements in `elements` and handed to the SchematicView. Value cells and
 * input-name labels are edited in place and read back into `truthValues` and `inputNames` by
 * readTableValues before any rebuild or solve. The circuit button starts a SolverTask, which fills
 * `expressionLines` off the UI thread. When it finishes, showSolution parses those lines in
 * buildCircuit. The `busy` flag marks that the circuit, not the table, is in `elements`, and
 * blocks edits until refreshView restores the table.
 */
package com.garsavio.circuitcalculator;

import schematic.GateShape;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import ui2.SchematicView;
import ui2.UiHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsavio.circuitcalculator.demo.R;

import app.search.CircuitSolver;
import app.search.LineSink;
import app.search.Solution;
import app.search.SolveException;

import java.util.ArrayList;
import java.util.Arrays;

/** Activity with tools for logic synthesis. */
public final class LogicSolverActivity extends Activity
	implements View.OnClickListener, AdapterView.OnItemSelectedListener,
	SchematicView.SchematicListener
{
	/**
	 * Values in `truthValues` index into this array: 0 shows "0", 1 shows "1", and 2 shows "X".
	 * Tapping a cell steps through it in order and wraps back to the first entry.
	 */
	private static final String[] SYMBOLS = { "0", "1", "X" };

	/**
	 * `countSpinner` offers the input count (only 2 is offered in onCreate). `initSpinner` picks
	 * the symbol that the reset button writes into every cell.
	 */
	private Spinner countSpinner, initSpinner;
	private SchematicView schematicView;
	/**
	 * Set by showSolution and cleared by refreshView. While it is true, `elements` holds the
	 * circuit, so the reset and mode-toggle branches must not treat it as the table.
	 */
	private boolean busy = false;
	private ImageButton resetButton, shareButton;
	/**
	 * One single-letter name per input, assigned by setInputCount. Its length is the input count n
	 * that every builder uses, and the name dialog can rename entries.
	 */
	private String[] inputNames = null;
	/**
	 * Index into `elements` of each input's name label, filled by the map and table builders and
	 * used by readTableValues. Its size of 6 caps how many inputs can be labelled.
	 */
	private final int[] labelIndices = new int[6];
	/**
	 * Only one output is handled; buildCircuit takes one name per parsed expression from here.
	 */
	private final String[] outputNames = new String[1];
	/**
	 * Non-null only while a solve runs. The circuit button checks it so a second task is never
	 * started, and onPostExecute and onCancelled reset it.
	 */
	private SolverTask solveTask = null;
	/**
	 * `redrawNeeded` is set whenever a cell or a name changes and cleared after a solve. While it
	 * is false, the circuit button redraws the last solution instead of solving again.
	 */
	private boolean truthTableMode = false,		//if false, Karnaugh Map displayed
		redrawNeeded = true;
	/**
	 * One byte per row. Index i is the input combination whose bit j is the value of input j, so
	 * the length is 2^n.
	 */
	private byte[] truthValues = new byte[0];
	/**
	 * Volatile because resetSolver replaces it on the background thread, while the cancel button
	 * reads it on the UI thread.
	 */
	private volatile CircuitSolver solver = null;
	/**
	 * Collects the solver's printed lines. findUsedInputs, buildCircuit and the share branch all
	 * read them.
	 */
	private final LineCollector expressionLines = new LineCollector();
	/**
	 * The single list shown by the SchematicView. Each builder clears it and refills it in place,
	 * so the view and readTableValues always see the latest layout.
	 */
	private final ArrayList	elements = new ArrayList();

	/**
	 * End point of one product term's output wire, kept so buildCircuit can route it into the OR
	 * gate afterwards.
	 */
	private static final class Point
	{
		private final float x, y;

		private Point(float x, float y)
		{
			this.x = x;
			this.y = y;
		}
	}

	/**
	 * Runs the solve off the UI thread behind a progress dialog. The dialog's negative button
	 * stops both the solver and the task.
	 */
	private static class SolverTask extends AsyncTask<double[], Integer, Boolean>
		implements DialogInterface.OnClickListener
	{
		private final LogicSolverActivity activity;
		private final ProgressDialog dialog;

		/**
		 * The dialog can be dismissed with the back key but not by touching outside it. This task
		 * listens to its cancel button.
		 */
		private SolverTask(LogicSolverActivity _activity)
		{
			activity = _activity;
			dialog = new ProgressDialog(activity);
			dialog.setMessage(activity.getString(R.string.SchMsgInProgress));
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(true);
			dialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
				activity.getString(R.string.BtnTxtCancel),
				this);
		}

		@Override
		protected final void onPreExecute() 
		{
			dialog.show();
		}

		/**
		 * Reads `truthValues` and `inputNames` as the UI thread left them; readTableValues has
		 * already run by the time execute is called.
		 */
		@Override
		protected Boolean doInBackground(double[]... nothing)
		{
			if(activity != null)
			{
				activity.resetSolver();
				//fill truth table
				final byte[] values = activity.truthValues;
				// `inputs[i]` is the input combination for row i, and `outputs[i]` holds that
				// row's single output byte.
				final int n = activity.inputNames.length;
				final byte[][] inputs = new byte[values.length][],
					outputs = new byte[values.length][];
				// Records whether any row is 0 and whether any row is 1; X rows set neither flag.
				int outFlag0 = 0, outFlag1 = 0;
				for(int i = 0; i < values.length; ++i)
				{
					final byte[] v = new byte[n];
					final byte val = values[i];
					final byte[] val1 = { val };
					outFlag0 |= val == 0 ? 1 : 0;
					outFlag1 |= val == 1 ? 1 : 0;
					outputs[i] = val1;
					for(int j = 0; j < n; ++j)
						v[j] = (1 << j & i) != 0 ? (byte)1 : (byte)0;
					inputs[i] = v;
				}
				//solve
				try
				{
					// A constant function, or one made only of X values, has nothing to
					// synthesise. The exception's message is shown to the user instead.
					if((outFlag0 & outFlag1) == 0)
						throw new SolveException(activity.getString(R.string.LogicMsgNothing));
					final Solution s = Solution.create(activity.solver,
						activity.inputNames, activity.outputNames,
						inputs, outputs);
					// Tries the solver's trivial case first and only runs the full solve, with the
					// argument 16, when that declines.
					if(!activity.solver.solveTrivial(s))
						activity.solver.solve(s, 16);
				}
				catch(SolveException ex)
				{
					// The error dialog has to be shown from the UI thread, since doInBackground
					// runs on a worker thread.
					final LogicSolverActivity owner = activity;
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public final void run()
						{
							UiHelper.showErrorText(owner, ex.getMessage());
						}
					});
				}
			}
			// Returns TRUE even after an error, so onPostExecute still switches to the circuit
			// view with whatever lines were collected.
			return Boolean.TRUE;
		}

		/**
		 * Runs on the UI thread. Clearing `redrawNeeded` lets later circuit taps reuse these lines
		 * until a cell or name changes.
		 */
		@Override
		protected final void onPostExecute(Boolean result)
		{
			if(dialog.isShowing())
				dialog.dismiss();
			if(activity != null)
			{
				activity.solveTask = null;
				activity.redrawNeeded = false;
				activity.showSolution();
			}
		}

		/**
		 * Dismisses the dialog only while the activity is still alive. Clearing `solveTask` lets a
		 * later tap start a new solve; no circuit is drawn.
		 */
		@Override
		protected final void onCancelled(Boolean result)
		{
			if(dialog.isShowing() && activity != null && !activity.isDestroyed())
				dialog.dismiss();
			if(activity != null)
				activity.solveTask = null;
		}

		/**
		 * Stops the solver as well as the dialog, because cancel(true) only interrupts the task's
		 * thread.
		 */
		private void closeProgress()
		{
			dialog.dismiss();
			if(activity != null && activity.solver != null)
				activity.solver.cancel();
		}

		@Override
		public final void onClick(DialogInterface dialog, int code)
		{
			closeProgress();
			cancel(true);
		}
	}	//end class SolverTask

	/**
	 * A LineSink that turns the solver's text stream into trimmed, non-empty lines. Text without a
	 * line break yet is held in `pending`.
	 */
	private static final class LineCollector implements LineSink
	{
		private final ArrayList lines;
		private final StringBuilder pending = new StringBuilder();

		private LineCollector()
		{
			this(new ArrayList(8));
		}

		private LineCollector(ArrayList lines)
		{
			this.lines = lines;
		}

		private void clearLines()
		{
			lines.clear();
		}

		private ArrayList getLines()
		{
			return lines;
		}

		@Override
		public final void open()
		{
		}

		/**
		 * Every split part except the last ends a line. The last part ends one only when the
		 * formatted text itself ended in a break, because split drops trailing empty strings.
		 * Example: with pending "F =", printf of "A;\nB" adds "F =A;" and leaves "B" pending.
		 */
		@Override
		public final void printf(String format, Object... args)
		{
			final String s = String.format(format, args);
			if(s.isEmpty())
				return;
			final boolean t = isLineBreak(s.charAt(s.length() - 1));
			// Splits on the same characters isLineBreak accepts, treating "\r\n" as one break.
			final String[] parts = String.format(format, args).split("(\r\n|\r|\n|\u2028|\u2029|\u0085)");
			final int last = parts.length - 1;
			for(int i = 0; i <= last; ++i)
			{
				pending.append(parts[i]);
				final String prev = pending.toString().trim();
				// A part that trims to nothing is not added, so blank lines never reach the list;
				// any whitespace stays in `pending` and is trimmed later.
				if(!prev.isEmpty() && (i < last || t))
				{
					lines.add(prev);
					pending.setLength(0);
				}
			}
		}

		@Override
		public final void writeChar(char c)
		{
			// Several breaks in a row add nothing extra, because an empty pending line is skipped.
			if(isLineBreak(c))		//Add new line to collection and flush last one
			{
				final String prev = pending.toString().trim();
				if(!prev.isEmpty())
				{
					lines.add(prev);
					pending.setLength(0);
				}
			}
			else		//Build new line
			{
				pending.append(c);
			}
		}

		@Override
		public final void close()
		{
		}
		
		private static boolean isLineBreak(char c)
		{
			return c == '\r' || c == '\n' ||
				c == '\u2028' || c == '\u2029' || c == '\u0085';
		}
	}	//end class LineCollector

	/** Dialog for editing the name of an input label. */
	private static final class LabelEditDialog extends AlertDialog.Builder
		implements View.OnClickListener, View.OnKeyListener,
		TextView.OnEditorActionListener
	{
		/**
		 * Notified after a confirmed edit, with the edit field as its view.
		 */
		private View.OnClickListener confirmListener = null;
		private final TextLabel label;
		private final EditText edit;
		private final AlertDialog dialog;

		/**
		 * Builds and shows the dialog at once. The OK button's listener is replaced after show, so
		 * pressing OK runs confirm instead of the builder's default handling.
		 */
		private LabelEditDialog(Context context, TextLabel _label)
		{
			super(context);
			label = _label;
			final ViewGroup.LayoutParams fillWrapLayout =
				new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			edit = UiHelper.createCapsEdit(context, 1, true);
			// Input names are limited to 16 characters.
			edit.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(16) });
			edit.setInputType(524288);		//no suggestions
			edit.setText(_label.getText());
			final LinearLayout root = new LinearLayout(context);
			root.setOrientation(LinearLayout.VERTICAL);
			root.setLayoutParams(fillWrapLayout);
			{
				final LinearLayout row = new LinearLayout(context);
				row.setOrientation(LinearLayout.HORIZONTAL);
				// This local TextView is the prompt shown beside the field; it is not the `label`
				// field being renamed.
				final TextView label = new TextView(context);
				label.setText(R.string.ElmLblUsed);
				row.addView(label);
				row.addView(edit, new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
				root.addView(row, fillWrapLayout);
			}
			final TextView title = new TextView(context);
			title.setTextAppearance(context, android.R.style.TextAppearance_DialogWindowTitle);
			title.setText(R.string.LogicTitleName);
			title.setLayoutParams(new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
			title.setGravity(Gravity.CENTER);
			setCustomTitle(title).
				setView(root).
				setPositiveButton(R.string.BtnTxtOk, null).
				setNegativeButton(R.string.BtnTxtCancel, null);
			edit.requestFocus();
			edit.setOnKeyListener(this);
			edit.setOnEditorActionListener(this);
			final AlertDialog created = create();
			final Window window = created.getWindow();
			if(window != null)
				window.setSoftInputMode(4);		//show keyboard
			created.show();
			// AlertDialog buttons exist only once the dialog is shown, so this call must come
			// after show().
			created.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(this);
			dialog = created;
		}

		private void confirm()
		{
			// A blank name keeps the old one.
			final String name = edit.getText().toString().trim();
			if(!name.isEmpty())
				label.setText(name);
			if(confirmListener != null)
			{
				// Gives the edit field the id that the activity's onClick routes to its "mark
				// redraw needed" branch.
				edit.setId(R.string.LogicTitleName);
				confirmListener.onClick(edit);
			}
			dialog.dismiss();
		}

		private void setConfirmListener(View.OnClickListener listener)
		{
			confirmListener = listener;
		}

		@Override
		public final void onClick(View v)
		{
			confirm();
		}

		@Override
		public final boolean onEditorAction(TextView v, int action, KeyEvent event)
		{
			if(action == 6)		//IME action "done"
			{
				confirm();
				return true;
			}
			return false;
		}

		@Override
		public final boolean onKey(View v, int code, KeyEvent event)
		{
			// Confirms only on key-down for the three listed key codes and consumes them; every
			// other key passes through.
			if(event.getAction() == KeyEvent.ACTION_DOWN &&
				(code == 66 || code == 87 || code == 160))
			{
				confirm();
				return true;
			}
			return false;
		}
	}	//end class LabelEditDialog

	/** Reads input names and cell values back from the displayed labels. */
	private void readTableValues()
	{
		// Local copies of the fields used by the loops below.
		final String[] inputNames = this.inputNames;
		final ArrayList elements = this.elements;
		//read input names
		for(int i = 0; i < inputNames.length; ++i)
			inputNames[i] = ((TextLabel)elements.get(labelIndices[i])).getText();
		//read values
		byte[] values = truthValues;
		// The value cells are always the last `truthValues.length` entries of `elements`, in row
		// order, so both indices count down together. Any text other than "0" or "1" is stored as
		// 2.
		for(int i = values.length, j = elements.size(); --i >= 0;)
		{
			final String text = ((TextLabel)elements.get(--j)).getText();
			switch(text)
			{
			case "0": {
					values[i] = 0;
					break;
				}
			case "1":
				{
					values[i] = 1;
					break;
				}
			default:
				{
					values[i] = 2;
					break;
				}
			}
		}
	}

	/** Returns, in the order of inputNames, whether each input
	 * appears negated in the first expression. */
	private boolean[] findUsedInputs()
	{
		// Entry i stays false unless input i is found preceded by '!'.
		final boolean[] result = new boolean[inputNames.length];
		// Empty lines and lines starting with '#' are skipped.
		for(String s: (ArrayList<String>)expressionLines.getLines())
		{
			if(s.isEmpty() || s.charAt(0) == '#')
				continue;
			for(int i = 0; i < inputNames.length; ++i)
			{
				final String name = inputNames[i];
				// Names are found by substring search, and every occurrence is tried until a '!'
				// directly before one is found.
				for(int j = 0;;)
				{
					j = s.indexOf(name, j);
					if(j >= 0)
					{
						if(j > 0 && s.charAt(j - 1) == '!')
						{
							result[i] = true;
							break;
						}
						++j;
					}
					else
						break;
				}
			}
			// A line ending in ';' closes the first expression, so later expressions are not
			// scanned.
			if(s.charAt(s.length() - 1) == ';')
				break;
		}
		return result;
	}

	/** Builds the Karnaugh map with input bars and
	 * Gray-coded cells and stores it into elements. */
	private void buildKarnaughMap(ArrayList elements)
	{
		// The grid is 2^(ny+nyh) cells across and 2^(nx+nxh) cells down, each 25 units. For n = 2
		// that is 2 by 2 (50 by 50); for n = 3, 4 across and 2 down; for n = 4, 4 by 4.
		elements.clear();
		final byte n = (byte)inputNames.length;
		final int	nxh		= n >>> 2,
			nyh 	= (n + 1) >>> 2,
			nx 		= (n + 2) >>> 2,
			ny 		= (n + 3) >>> 2;
		final float width = 25.0f * (1 << ny + nyh);
		final float height = 25.0f * (1 << nx + nxh);
		//add grid
		for(float i = 0.0f; i <= width; i += 25.0f)
		{
			final float[] dashes = {i, i};
			final float[] tmp = {0.0f, height};
			elements.add(new Polyline(
				SchematicElement.GRID, 0.1f,
				dashes, tmp));
		}
		for(float i = 0.0f; i <= height; i += 25.0f)
		{
			final float[] dashes = {0.0f, width};
			final float[] tmp = {i, i};
			elements.add(new Polyline(
				SchematicElement.GRID, 0.1f,
				dashes, tmp));
		}
		//input bars below the map
		int index = n - 1;
		// Bars below the map start with input n-1, a bar over the left half, and each further row
		// halves the bar length and moves the input index down by nx.
		float step = width * 0.5f;
		for(float y = height + 10.0f + 25.0f * (ny - 1); y > height; y -= 25.0f)
		{
			for(float x = 0.0f; x < width; x += step * 2.0f)
				elements.add(new Polyline(
					new float[]{ x, x + step },
					new float[]{ y, y }));
			labelIndices[index] = elements.size();
			elements.add(new TextLabel("N", 0.0f,
				5.0f + y, inputNames[index]));
			index -= nx;
			step *= 0.5f;
		}
		//input bars above the map
		index = (n + 5) / 3 - 1;
		// Bars above the map start at x = 25. For n = 2, nyh is 0, so the start y is 15 and this
		// loop adds no row.
		step = width / (1 << (n - 1 >>> 1));
		for(float y = -10.0f - 25.0f * (nyh - 1); y < 0.0f; y += 25.0f)
		{
			for(float x = 25.0f; x < width; x += step * 2.0f)
				elements.add(new Polyline(
					new float[]{ x, x + step },
					new float[]{ y, y }));
			labelIndices[index] = elements.size();
			elements.add(new TextLabel("N", 0.0f,
				y - 5.0f, inputNames[index], 4));
			step *= 0.5f;
		}
		//input bars left of the map
		index = n >= 6 ? 4 : (n >>> 1) - 1;
		// For n = 2 this adds one column at x = -10, with a bar over the lower half (y from 50 to
		// 25), labelled input 0.
		step = height * 0.5f;
		for(float x = -10.0f - 25.0f * (nx - 1); x < 0.0f; x += 25.0f)
		{
			for(float yc = height; yc > 0.0f; yc -= step * 2.0f)
				elements.add(new Polyline(
					new float[]{ x, x },
					new float[]{ yc, yc - step }));
			labelIndices[index] = elements.size();
			elements.add(new TextLabel("N", x - 5.0f,
				height, inputNames[index], 17));
			index -= 3;
			step *= 0.5f;
		}
		//input bars right of the map
		step = height / (1 << n / 3);
		// This loop runs only when nxh is at least 1, that is for n >= 4. Its label always goes to
		// input 0.
		for(float x = 10.0f + width + 25.0f * (nxh - 1); x > width; x -= 25.0f)
		{
			for(float yc = 25.0f; yc < height; yc += step * 2.0f)
				elements.add(new Polyline(
					new float[]{ x, x },
					new float[]{ yc, yc + step }));
			labelIndices[0] = elements.size();
			elements.add(new TextLabel("N", x + 5.0f,
				height, inputNames[0], 21));
			step *= 0.5f;
		}
		//building gray codes
		byte[] gx, gy;
		// For each row i, gx[i] and gy[i] give the column and row of its cell. Any n outside 2 to
		// 6 falls back to the two-input tables.
		switch(n)
		{
		case 2: {
			gx = new byte[]{1,1,0,0};
			gy = new byte[]{0,1,0,1};
			break;
		}
		case 3: {
			gx = new byte[]{3,3,2,2,0,0,1,1};
			gy = new byte[]{0,1,0,1,0,1,0,1};
			break;
		}
		case 4: {
			gx = new byte[]{3,3,3,3,2,2,2,2,0,0,0,0,1,1,1,1};
			gy = new byte[]{0,1,3,2,0,1,3,2,0,1,3,2,0,1,3,2};
			break;
		}
		case 5: {
			gx = new byte[]{7,7,7,7,6,6,6,6,4,4,4,4,5,5,5,5,3,3,3,3,2,2,2,2,0,0,0,0,1,1,1,1};
			gy = new byte[]{0,1,3,2,0,1,3,2,0,1,3,2,0,1,3,2,0,1,3,2,0,1,3,2,0,1,3,2,0,1,3,2};
			break;
		}
		case 6: {
			gx = new byte[]{7,7,7,7,6,6,6,6,4,4,4,4,5,5,5,5,7,7,7,7,6,6,6,6,4,4,4,4,5,5,5,5,
				3,3,3,3,2,2,2,2,0,0,0,0,1,1,1,1,3,3,3,3,2,2,2,2,0,0,0,0,1,1,1,1};
			gy = new byte[]{0,1,3,2,0,1,3,2,0,1,3,2,0,1,3,2,4,5,7,6,4,5,7,6,4,5,7,6,4,5,7,6,
				0,1,3,2,0,1,3,2,0,1,3,2,0,1,3,2,4,5,7,6,4,5,7,6,4,5,7,6,4,5,7,6};
			break;
		}
		default: {
			gx = new byte[]{1,1,0,0};
			gy = new byte[]{0,1,0,1};
		}
		} //end switch
		//add cells
		for(int i = 0; i < truthValues.length; ++i)
		{
			// Each cell is named "V" so onElementTapped cycles it. Its text is centred in a
			// 25-by-25 box, and that box is also its tap area.
			final float x = gx[i] * 25.0f,
				y = gy[i] * 25.0f;
			final String symbol = SYMBOLS[truthValues[i]];
			final TextLabel cell = new TextLabel("V", x + 12.5f,
				y + 12.5f, symbol, 10);
			cell.setCellBounds(symbol, x, y, x + 25.0f, y + 25.0f);
			elements.add(cell);
		}
	}

	/**
	 * Returns the first input whose name ends the key, so a leading '!' still matches. If none
	 * matches, it returns `inputNames.length`.
	 */
	private int indexOfInput(String key)
	{
		for(int i = 0;;++i)
		{
			if(i >= inputNames.length || key.endsWith(inputNames[i]))
				return i;
		}
	}

	/** <p>Secondary constructing method. Computes X and Y
	 * coordinates of each label. 
	 * Stores result into elements field.</p> */
	private void buildTruthTable(ArrayList elements)
	{
		// Input columns fill x from 0 to `itd`, with the output column from `itd` to `otd`. Rows
		// run from y = 0 to `height`, and the header labels sit just below them.
		elements.clear();
		final float itd = inputNames.length * 25.0f,
			otd	= itd + 25.0f,
			height = truthValues.length * 25.0f;
		elements.add(new Polyline(
			new float[]{ itd, itd },
			new float[]{ 0.0f, height + 25.0f + 25.0f }));
		elements.add(new Polyline(
			new float[]{ 0.0f, otd },
			new float[]{ height, height }));
		// Faint grid lines are drawn every 100 units, that is every four rows.
		float offset = 0.0f;
		while(offset < height)
		{
			elements.add(new Polyline(
				SchematicElement.GRID, 0.1f,
				new float[]{ 0.0f, otd },
				new float[]{ offset, offset }));
			offset += 100.0f;
		}
		float y = height + 5.0f;
		// Input i's header sits at `itd - 12.5 - 25*i`, so input 0 is the rightmost input column,
		// next to the output.
		for(int i = inputNames.length - 1; i >= 0; --i)
		{
			labelIndices[i] = elements.size();
			elements.add(new TextLabel("N", itd -
				12.5f - 25.0f * i,
				y, inputNames[i], 24));
		}
		elements.add(new TextLabel(otd -
			12.5f, y,
			outputNames[0], 24));
		float x;
		offset = 0.0f;
		// The top row shows row number len-1 and the bottom row shows 0. Its leftmost digit is bit
		// n-1. For n = 2 the top row reads "1 1".
		for(int i = truthValues.length; --i >= 0;
			offset += 25.0f)
		{
			y = offset + 12.5f;
			x = 12.5f;
			for(int j = inputNames.length; --j >= 0; x += 25.0f)
				elements.add(new TextLabel(x,
					y, (i & 1 << j) != 0 ? SYMBOLS[1] : SYMBOLS[0],
					10));
		}
		// Output cells are added for i = 0 upward while y moves up, so cell i lines up with the
		// input row that shows i. They are also the last elements added, which readTableValues
		// relies on.
		y = 0.0f + 25.0f * (truthValues.length - 1);
		for(int i = 0; i < truthValues.length; ++i)
		{
			final String symbol = SYMBOLS[truthValues[i]];
			final TextLabel column = new TextLabel("V", itd +
				12.5f, y + 12.5f,
				symbol, 10);
			column.setCellBounds(symbol, itd, y, otd, y + 25.0f);
			elements.add(column);
			y -= 25.0f;
		}
	}

	/**
	 * Called from the background task, so each solve gets a fresh solver and an empty line list.
	 */
	private void resetSolver()
	{
		solver = new CircuitSolver();
		expressionLines.clearLines();
		solver.setOutput(expressionLines);
	}

	private void setInputCount(byte count)
	{
		//set input names
		inputNames = new String[count];
		// Names run "A", "B", … from character code 65.
		for(byte i = 0; i < count; ++i)
			inputNames[i] = String.valueOf((char)(65 + i));
		//set output name
		outputNames[0] = TheApp.getStringById(R.string.LogicLblOut);
		//resize truth table
		final int t = 1 << count;
		byte[] values = truthValues;
		if(t >= 4 && t != values.length)
		{
			final int valuesLen = values.length;
			values = Arrays.copyOf(values, t);
			for(int i = valuesLen; i < t; ++i)
				values[i] = 0;
			truthValues = values;
		}
		refreshView();
	}

	/**
	 * Replaces the table in `elements` with the circuit. While `busy` is set, editing controls are
	 * disabled and only sharing is offered.
	 */
	private void showSolution()
	{
		busy = true;
		resetButton.setVisibility(View.GONE);
		shareButton.setVisibility(View.VISIBLE);
		countSpinner.setEnabled(false);
		initSpinner.setEnabled(false);
		resetButton.setEnabled(false);
		schematicView.clear();
		buildCircuit(elements);
		schematicView.setSchematic(elements);
		schematicView.refresh();
	}

	/**
	 * Rebuilds from `truthValues` and `inputNames`, so label edits not yet read back by
	 * readTableValues are lost.
	 */
	private void refreshView()
	{
		busy = false;
		resetButton.setVisibility(View.VISIBLE);
		shareButton.setVisibility(View.GONE);
		countSpinner.setEnabled(true);
		initSpinner.setEnabled(true);
		resetButton.setEnabled(true);
		schematicView.clear();
		if(truthTableMode)
			buildTruthTable(elements);
		else
			buildKarnaughMap(elements);
		schematicView.setSchematic(elements);
		schematicView.refresh();
	}

	@Override
	public final void onClick(View v)
	{
		// Toolbar buttons carry their drawable id as their view id.
		switch(v.getId())
		{
		case R.drawable.ico_logic_circuit:
			{
				// With a solve pending this does nothing. With the solution current, this only shows
				// the existing solution. When every row is the same, the message appears and the
				// table stays on screen.
				if(solveTask != null)
					break;
				// Cells are read back and a solve is considered only in edit mode with changes
				// pending. Otherwise the last solution is redrawn as it is.
				if(!busy && redrawNeeded)
				{
					readTableValues();
					if(solveTask == null)
					{
						boolean nullFound = false,
							nonNullFound = false;
						for(byte outCell : truthValues)
						{
							nullFound |= outCell == 0;
							nonNullFound |= outCell == 1;
						}
						// Same all-same check as in SolverTask, so no task is started when nothing
						// can be solved.
						if(nullFound & nonNullFound)
						{
							solveTask = new SolverTask(this);
							solveTask.execute(new double[0][]);
						}
						else
							UiHelper.showSuccessMessage(this,
								R.string.LogicMsgNothing);
						break;
					}
				}
				showSolution();
				break;
			}
		case R.drawable.ico_reset:
			{
				if(busy)
					break;
				final TextView msg = new TextView(this);
				msg.setText(R.string.SchMsgClearConfirm);
				msg.setGravity(Gravity.CENTER_HORIZONTAL);
				final AlertDialog dialog = new AlertDialog.Builder(this).
					setIcon(R.mipmap.ico).
					setTitle(R.string.TtlConfirm).
					setView(msg).
					setPositiveButton(R.string.BtnTxtOk, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int code)
						{
							// Only the cell labels are changed here; `truthValues` picks up the
							// new symbol at the next readTableValues.
							final String state = (String)initSpinner.getSelectedItem();
							final ArrayList truthTable = elements;
							for(int i = truthTable.size(),
								j = truthValues.length; --j >= 0;)
								((TextLabel)truthTable.get(--i)).setText(state);
							redrawNeeded = true;
							schematicView.invalidate();
						}
					}).
					setNegativeButton(R.string.BtnTxtCancel, null).
					show();
				break;
			}
		// Reached by the name dialog's confirm, whose edit field gets this id, and by the top
		// panel. Either way the next circuit tap solves again.
		case R.string.LogicTitleName:
		case R.id.item_top_panel:
			{
				redrawNeeded = true;
				schematicView.invalidate();
				break;
			}
		case R.drawable.ico_truth_table:
			{
				// In edit mode, the current labels are saved before the other layout is built. In
				// circuit mode, the mode is kept and refreshView just returns to the table.
				if(!busy)
				{
					truthTableMode = !truthTableMode;
					readTableValues();
				}
				refreshView();
				break;
			}
		case R.drawable.ico_share:
			{
				// Sends the solution's equations as text, as the screen shows them: empty lines and
				// lines starting with '#' are skipped.
				final StringBuilder text = new StringBuilder();
				// Only the lines that buildCircuit draws as expression text are shared.
				for(String line : (ArrayList<String>)expressionLines.getLines())
					if(!line.isEmpty() && line.charAt(0) != '#')
						text.append(line).append('\n');
				startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
					.putExtra(Intent.EXTRA_TEXT, text.toString())
					.setType("text/plain"), getString(R.string.TtlFileSend)));
				break;
			}
		case R.drawable.ico_help:
			{
				UiHelper.showHelpDialog(this, "help", "logic");
				break;
			}
		case R.drawable.ico_wizard:
			{
				// Opens the wizard and closes this screen.
				startActivity(new Intent(this, WizardActivity.class));
				finish();
				break;
			}
		default: break;
		}
	}

	@Override
	protected final void onStop()
	{
		// A running solve is cancelled when the screen stops; onCancelled then clears `solveTask`.
		if(solveTask != null)
			solveTask.cancel(true);
		super.onStop();
	}

	@Override
	public final void onItemSelected(AdapterView parent,
		View view, int index, long id)
	{
		if(parent == countSpinner)
			setInputCount((Byte)parent.getSelectedItem());
	}

	@Override
	public final void onNothingSelected(AdapterView parent)
	{	//Do nothing
	}

	@Override
	protected final void onCreate(Bundle saved)
	{
		// The theme and window feature are set before the content view is set.
		setTheme(TheApp.getAppThemeResId());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(saved);
		final ViewGroup.LayoutParams fillWrapLayout =
			new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		final LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		{
			final ViewGroup panel = new LinearLayout(this);
			final ViewGroup.LayoutParams equalSeparated =
				new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.MATCH_PARENT,
					1.0f);
			panel.addView(UiHelper.createToolbarButton(
				this, R.drawable.ico_wizard, this));
			panel.addView(UiHelper.createToolbarButton(
				this, R.drawable.ico_truth_table, this),
				equalSeparated);
			panel.addView(UiHelper.createToolbarButton(
				this, R.drawable.ico_logic_circuit, this),
				equalSeparated);
			panel.addView(shareButton = UiHelper.createToolbarButton(
				this, R.drawable.ico_share, this));
			panel.addView(resetButton = UiHelper.createToolbarButton(
				this, R.drawable.ico_reset, this));
			panel.addView(UiHelper.createToolbarButton(
				this, R.drawable.ico_help, this));
			root.addView(panel, fillWrapLayout);
		}
		countSpinner = new Spinner(this);
		countSpinner.setAdapter(UiHelper.
			createSpinnerAdapterArray(this,
				new Byte[] { 2 }));
		initSpinner = new Spinner(this);
		initSpinner.setAdapter(UiHelper.
			createSpinnerAdapterArray(this, SYMBOLS));
		initSpinner.setSelected(false);
		countSpinner.setOnItemSelectedListener(this);
		{
			final ViewGroup.LayoutParams defaultLayout =
				new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			final ViewGroup.LayoutParams equalSeparated =
				new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
			final ViewGroup panel = new LinearLayout(this);
			{
				final TextView label = new TextView(this);
				label.setGravity(Gravity.CENTER_VERTICAL);
				label.setText(R.string.LogicLblCount);
				label.setTypeface(null, Typeface.BOLD);
				panel.addView(label, defaultLayout);
				panel.addView(countSpinner, equalSeparated);
			}
			{
				final TextView label = new TextView(this);
				label.setGravity(Gravity.CENTER_VERTICAL);
				label.setText(R.string.LogicLblInit);
				label.setTypeface(null, Typeface.BOLD);
				panel.addView(label, defaultLayout);
				panel.addView(initSpinner, equalSeparated);
			}
			root.addView(panel, fillWrapLayout);
		}
		root.addView(schematicView = new SchematicView(this, this, true),
			new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				0, 1.0f));
		// The initial table is built only after the buttons, spinners and schematic view exist,
		// since refreshView uses all of them.
		countSpinner.setSelection(0);
		setInputCount((byte)2);
		setContentView(root);
	}

	@Override
	public final void onSelectionChanged(int count)
	{	//Do nothing
	}

	/* Edits an input name or cycles a cell value when tapped. */
	@Override
	public final void onElementTapped(int which, SchematicElement element)
	{
		// "N" labels are input names and open the rename dialog; "V" labels are value cells and
		// advance to the next symbol.
		if(element instanceof TextLabel)
		{
			final TextLabel label = (TextLabel)element;
			switch(label.name)
			{
			case "N":
				{
					(new LabelEditDialog(this, label)).setConfirmListener(this);
					break;
				}
			case "V":
				{
					final String lbl = label.getText();
					for(int i = 0; i < SYMBOLS.length; ++i)
					{
						if(SYMBOLS[i].equals(lbl))
						{
							label.setText(SYMBOLS[i <
								SYMBOLS.length - 1 ? i + 1 : 0]);
							redrawNeeded = true;
							schematicView.invalidate();
							break;
						}
					}
					break;
				}
			default: break;
			}
		}
		else if(element instanceof GateShape)
		{
		}
	}

	@Override
	public final void onBackPressed()
	{
		// Opens the wizard and then lets the default back handling close this screen.
		startActivity(new Intent(this, WizardActivity.class));
		super.onBackPressed();
	}

	/** Builds the schematic diagram from the expression
	 * lines collected by the solver.
	 * Stores result into elements field.*/
	private void buildCircuit(ArrayList elements)
	{
		// Only inputs found negated get an inverter and a second vertical wire.
		final boolean[] inputFlags = findUsedInputs();
		int inputAmount = 0;
		for(boolean b: inputFlags) if(b) ++inputAmount;
		elements.clear();
		final ArrayList lineList = expressionLines.getLines();
		//compute circuit dimensions
		final float invX =
				(inputAmount > 0 ?
				25.0f * (inputNames.length - 1) +
				25.0f + 50.0f : 0.0f) +
				25.0f;
		// Columns from left to right: plain inputs at 25 + 25*i, inverters at `invX`, negated
		// inputs at `negX` + 25*i, then the AND gates at `conjX`. With n = 2 and one negated
		// input: invX = 125, negX = 250, conjX = 350.
		final float negX = invX + (inputAmount > 0 ? 125.0f : 0.0f);
		final float conjX = 25.0f * (inputNames.length - 1) +
			25.0f + 25.0f +
			(inputAmount > 0 ?
			25.0f * (inputNames.length - 1) +
			175.0f + 25.0f : 0.0f) +
			50.0f;
		//parsing lines and translating expressions
		final ArrayList disjuncts = new ArrayList(8);
		// `y` is the top of the next gate row, and `k` numbers the gates D1, D2, … across the
		// whole circuit.
		float y = 25.0f;
		int k = 1;
		//parse expression lines to extract expressions
		for(int i = 0, l = 0, n = lineList.size(); i < n; ++i)
		{
			// Each expression is read after its '='; with no '=', the whole line is used. Its
			// terms are split on '|'. A term with no '|' and no closing ';' continues onto the
			// following lines, so each expression is expected to end with ';'.
			final String s0 = (String)lineList.get(i);
			if(s0.isEmpty() || s0.charAt(0) == '#')
				continue;
			String s = s0.substring(s0.indexOf('=') + 1);
			disjuncts.clear();
			int pos = 0, bar;
			do
			{
				//collect single disjunct, continued on next lines until ';'
				String c;
				bar = s.indexOf('|', pos);
				if(bar < 0)
				{
					c = s.substring(pos);
					while(c.charAt(c.length() - 1) != ';')
					{
						s = (String)lineList.get(++i);
						bar = s.indexOf('|');
						if(bar >= 0)
						{
							c += s.substring(0, bar);
							pos = bar + 1;
							break;
						}
						c += s;
						pos = 0;
					}
				}
				else
				{
					c = s.substring(pos, bar);
					pos = bar + 1;
				}
				//clear spaces and brackets in disjunct
				String[] conjuncts = c.
					replaceAll("( |\\;|\\(|\\))", "").
					split("&");
				// A term with several factors gets an AND gate, with one wire per factor from its
				// input column plus a junction dot. A one-factor term is a plain wire that ends at
				// `conjX + 100`, where AND outputs end.
				float yOut;
				if(conjuncts.length > 1)
				{
					final GateShape conj;
					elements.add(conj = new GateShape(conjX,
						y + GateShape.halfHeight(conjuncts.length),
						"D" + (k++), "&",
						conjuncts.length, false));
					float x0 = conj.outputX(),
						y0 = conj.outputY();
					disjuncts.add(new Point(x0, y0));
					for(int j = 0; j < conjuncts.length; ++j)
					{
						final int col = indexOfInput(conjuncts[j]);
						final float cy1 = conj.inputX(j), cy2 = conj.inputY(j),
							cx = (conjuncts[j].charAt(0) == '!' ? negX : 25.0f) +
								col * 25.0f;
						elements.add(new Polyline(
							new float[]{ cx, cy1 },
							new float[]{ cy2, cy2 }));
						elements.add(new Junction(cx, cy2));
					}
					yOut = y + GateShape.halfHeight(conjuncts.length);
				}
				else
				{
					final int col = indexOfInput(conjuncts[0]);
					final float x0 = (conjuncts[0].charAt(0) == '!' ? negX : 25.0f) +
						col * 25.0f,
						x1 = conjX + 150.0f - 50.0f;
					yOut = y + 25.0f;
					elements.add(new Polyline(
						new float[]{ x0, x1 },
						new float[]{ yOut, yOut }));
					disjuncts.add(new Point(x1, yOut));
					elements.add(new Junction(x0, yOut));
				}
				y = yOut + 25.0f;
			}
			while(bar >= 0);
			y -= 25.0f;
			//compute output coordinates and add disjunction
			float xOut = conjX + 150.0f - 50.0f;
			// Several terms are joined by an OR gate. Its x is pushed right 25 units per term
			// beyond two, so the bent wires have room.
			if(disjuncts.size() > 1)
			{
				final int count = disjuncts.size();
				final float xDisj = xOut +
					((count > 2 ? 25.0f * (count - 2) : 0.0f) + 50.0f);
				final GateShape disj;
				elements.add(disj = new GateShape(
					xDisj, y, "D" + (k++), "1",
					count, false));
				for(int j = 0; j < count; ++j)
				{
					// Terms are wired in reverse order. From the third input on, each wire's first
					// bend sits 25 units further right, so the vertical runs do not overlap. With
					// two terms, no wire is added for the first input.
					final float dy1 = disj.inputX(j), dy2 = disj.inputY(j);
					final int back = count - j - 1;
					final Point p = (Point)disjuncts.get(back);
					final float px = p.x, py = p.y;
					if(j == 0)
					{
						if(count <= 2)
							continue;
						else
							elements.add(new Polyline(
								new float[]{ px, dy1 },
								new float[]{ dy2, dy2 }));
					}
					else if(j == 1)
					{
						if(count < 3)
							elements.add(new Polyline(
								new float[]{ px, px },
								new float[]{ py, dy2 }));
						else
							elements.add(new Polyline(
								new float[]{ px, px, dy1 },
								new float[]{ py, dy2, dy2 }));
					}
					else if(j < count - 1)
						elements.add(new Polyline(
							new float[]{ px, (j - 1) * 25.0f + px,
								dy1 - back * 25.0f, dy1 },
							new float[]{ py, py,
								dy2, dy2 }));
					else
						elements.add(new Polyline(
							new float[]{ px, (j - 1) * 25.0f + px,
								dy1, dy1 },
							new float[]{ py, py,
								dy2,dy2 }));
				}
				xOut = xDisj + 100.0f;
			}
			// The output stub is 50 long, labelled with the next output name.
			elements.add(new Polyline(
				new float[]{ xOut, xOut + 50.0f },
				new float[]{ y, y }));
			elements.add(new TextLabel(xOut,
				y + 5.0f, outputNames[l++]));
		}
		//add inverters for negated inputs
		y += GateShape.halfHeight(1);
		// Inverters are stacked below the gate rows, one per negated input. Each takes its plain
		// input column at x = 25 + 25*i and feeds the negated column at `negX` + 25*i.
		for(int i = 0; i < inputFlags.length; ++i)
		{
			if(inputFlags[i])
			{
				elements.add(new GateShape(
					invX, y, "D" + (k++), "1",
					1, true));
				//input wire
				float[] tmp = new float[]{ i * 25.0f + 25.0f,
					invX - 50.0f };
				float[] tmp1 = new float[]{ y, y };
				elements.add(new Polyline(tmp, tmp1));
				elements.add(new Junction(i * 25.0f + 25.0f, y));
				//output wire
				tmp = new float[]{ invX + 150.0f - 50.0f,
					negX + i * 25.0f };
				tmp1 = new float[]{ y, y};
				elements.add(new Polyline(tmp, tmp1));
				elements.add(new Junction(negX + i * 25.0f, y));
				//increment
				y += GateShape.halfHeight(1) + 25.0f;
			}
		}
		//add input labels and wires
		float x = negX;
		// Vertical input wires run from y = 0 down to below the last inverter, with names drawn
		// near their lower end.
		for(int i = 0; i < inputNames.length; ++i, x += 25.0f)
		{
			if(inputFlags[i])
			{
				float[] tmp = new float[]{ x, x};
				float[] tmp1 = new float[]{ 0.0f, y};
				elements.add(new Polyline(tmp, tmp1));
				elements.add(new TextLabel(x - 5.0f, y - 25.0f,
					"!" + inputNames[i], 16));
			}
		}
		x = 25.0f;
		for(int i = 0; i < inputNames.length; ++i, x += 25.0f)
		{
			float[] tmp = new float[]{ x, x};
			float[] tmp1 = new float[]{ 0.0f, y};
			elements.add(new Polyline(tmp, tmp1));
			elements.add(new TextLabel(x - 5.0f, y - 25.0f,
				inputNames[i], 16));
		}
		//add expression text
		float offset = -25.0f;
		// The expression text is drawn above the circuit, one line each 25 units higher, with
		// continuation lines indented to x = 75.
		for(int i = 0; i < lineList.size(); ++i)
		{
			String s = (String)lineList.get(i);
			if(s.isEmpty() || s.charAt(0) == '#')
				continue;
			elements.add(new TextLabel(25.0f,
				offset, s));
			while(true)
			{
				offset -= 25.0f;
				if(s.charAt(s.length() - 1) == ';')
					break;
				s = (String)lineList.get(++i);
				elements.add(new TextLabel(75.0f,
					offset, s));
			}
		}
	}	//end producing whole circuit algorithm
}
