/*
 * Tunes one component of a Network passed in the intent extra "stage". The user picks a tune
 * option, edits its target value and unit, and runs a search whose rows fill a table. onCreate
 * builds the whole view tree in code and reads the resistor, capacitor and inductor value series
 * from optional Solver extras. Execute parses the target and starts a background thread that calls
 * stage.analyze with this activity as the Network.Listener. onResult and onTuningDone hop back to
 * the UI thread, and the running flag carries stop requests to that thread. Apply returns the tune
 * id and the selected row's cells as the activity result.
 */
package com.garsavio.circuitcalculator;

import ui2.DataTableView;
import ui2.UiHelper;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garsavio.circuitcalculator.demo.R;

import calc2.Network;
import calc2.Solver;
import calc2.TuneOption;
import calc2.ScaledUnit;
import calc2.UnitFormatter;
import calc2.AnalysisException;

import java.io.Serializable;

public final class TuningActivity extends Activity implements Network.Listener, AdapterView.OnItemSelectedListener, View.OnClickListener {

    /**
     * Shows the selected option's component; it is not focusable in touch mode, so it serves as a
     * display.
     */
    private EditText compEdit;
    private EditText targetEdit;
    private ImageButton executeButton;
    private ImageButton stopButton;
    private ImageButton applyButton;
    /**
     * Value series passed to analyze, filled in onCreate; they default to E96 for resistors and
     * E24 for capacitors and inductors.
     */
    private double[] resistors;
    private double[] capacitors;
    private double[] inductors;
    /**
     * When tune options exist, its children are, in order, the header, toolbar, option grid,
     * target label and result table; because the table is last, it can be swapped by removing it
     * and adding a new one.
     */
    private ViewGroup rootLayout;
    private Spinner tuneSpinner;
    private Spinner unitSpinner;
    private TextView targetLabel;
    /**
     * volatile because the tuning thread reads it through isDone while the UI thread clears it
     * in stop.
     */
    private volatile boolean running = false;
    /**
     * Network from the intent: getNodes supplies the tune options and analyze runs the search.
     */
    private Network stage;
    /**
     * Replaced rather than cleared whenever a run starts or the option changes, so its columns
     * follow the selected option.
     */
    private DataTableView tuningTable;

    private void cancelAndFinish() {
        stop();
        finish();
    }

    /**
     * Sets running before parsing so the flag is already true when the thread starts. Any failure
     * here clears the flag, brings execute back and shows the exception's message. Example: a
     * target of 0 throws AnalysisException with the incorrect-input text, so no thread starts.
     */
    private void startTuning() {
        running = true;
        try {
            // Execute stays hidden during a run, so the toolbar cannot start a second thread at
            // the same time.
            setRunButtonVisible(false);
            String s = targetEdit.getText().toString();
            // The selected unit's factor scales the typed number.
            double target = UnitFormatter.parseScaledValue(s, ((ScaledUnit) unitSpinner.getSelectedItem()).getFactor());
            if (target <= 0) {
                throw new AnalysisException(getString(R.string.CalcExIncorrectInput));
            }
            // The old table and its rows are dropped; the new one has the option's columns and,
            // added last, takes the same place.
            rootLayout.removeView(tuningTable);
            final TuneOption option = (TuneOption) tuneSpinner.getSelectedItem();
            tuningTable = new DataTableView(this, option.columns);
            rootLayout.addView(tuningTable, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            tuningTable.setRowSelectionListener((view) -> onRowSelected(view));
            // target and option are local values, so the thread uses what was read here even if
            // the spinners change later.
            new Thread("Tuning") {
                @Override
                public void run() {
                    // Blocks this thread. The activity serves as the Network.Listener, so results
                    // arrive through onResult and isDone reflects stop().
                    stage.analyze(option.tuneId, target, resistors, capacitors, inductors, TuningActivity.this);
                    // Runs on this thread once analyze returns and posts the button swap to the UI
                    // thread.
                    onTuningDone();
                }
            }.start();
        } catch (Exception ex) {
            stop();
            setRunButtonVisible(true);
            UiHelper.showErrorText(this, ex.getMessage());
        }
    }

    /**
     * Returns defValue when the extra is missing or holds something other than a Solver.
     */
    private Solver getSeriesExtra(String name, Solver defValue) {
        Serializable data = getIntent().getSerializableExtra(name);
        if (!(data instanceof Solver)) {
            return defValue;
        }
        return (Solver) data;
    }

    /**
     * Selects the unit closest to the option's default value. The picked constant's ordinal is
     * used as the spinner position, so option.units must list the constants in ordinal order
     * starting at 0. An unparseable value leaves the selection as the new adapter sets it.
     */
    private void populateUnits(TuneOption option) {
        unitSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(this, option.units));
        try {
            double val = UnitFormatter.parseValue(option.value);
            Enum<?> res = (Enum<?>) UnitFormatter.pickClosestValue(option.units, val, 4);
            unitSpinner.setSelection(res.ordinal());
        }
        catch (NumberFormatException ignored) {
        }
    }

    /**
     * A negative index means no row is selected and keeps apply disabled.
     */
    private void onRowSelected(View view) {
        applyButton.setEnabled(tuningTable.getSelectedRow() >= 0);
    }

    private void showExecuteState() {
        setRunButtonVisible(true);
    }

    /**
     * Runs on the UI thread only; onResult posts here.
     */
    private void setTableRows(String[] rows) {
        tuningTable.addRow(rows);
    }

    /**
     * Exactly one of execute and stop is visible at a time.
     */
    private void setRunButtonVisible(boolean showExecute) {
        if (showExecute) {
            stopButton.setVisibility(View.GONE);
            executeButton.setVisibility(View.VISIBLE);
        } else {
            executeButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reports the running flag: true from startTuning until stop sets it false.
     */
    @Override
    public boolean isDone() {
        return running;
    }

    /**
     * Called on the tuning thread; each row is posted to the UI thread, where the posts run in the
     * order they were made.
     */
    @Override
    public void onResult(String[] rows) {
        runOnUiThread(() -> setTableRows(rows));
    }

    /**
     * Only clears the flag; the buttons switch back in onTuningDone once analyze returns.
     */
    public void stop() {
        running = false;
    }

    public void onTuningDone() {
        runOnUiThread(() -> showExecuteState());
    }

    /**
     * Back stops a running search before closing, as the return button does.
     */
    @Override
    public void onBackPressed() {
        cancelAndFinish();
    }

    /**
     * The cases compare the view id with drawable ids, so each toolbar button's id must equal the
     * drawable it was created with.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.drawable.ico_apply:
                int row = tuningTable.getSelectedRow();
                // Without a selected row no result is set, and the activity just closes.
                if (row >= 0) {
                    // The spinner's option still matches the table, because onItemSelected
                    // rebuilds the table on every change; one cell is read per column.
                    TuneOption option = (TuneOption) tuneSpinner.getSelectedItem();
                    String[] sv = new String[option.columns.length];
                    for (int i = 0; i < sv.length; i++) {
                        sv[i] = tuningTable.getCell(row, i);
                    }
                    // Returns the starting intent with the extras tune (the option's tune id) and
                    // data (the row's cells).
                    setResult(RESULT_OK, getIntent().putExtra("tune", option.tuneId).putExtra("data", sv));
                }
                // apply also closes the activity
            case R.drawable.ico_return:
                // stop comes before finish so a running tuning thread sees isDone turn false.
                cancelAndFinish();
                break;
            case R.drawable.ico_help:
                UiHelper.showHelpDialog(this, "help", "tune");
                break;
            case R.drawable.ico_execute:
                // The keyboard is hidden and focus leaves the edit box before the target text is
                // read.
                UiHelper.hideKeyboard(this);
                rootLayout.requestFocus();
                startTuning();
                break;
            case R.drawable.ico_stop:
                // The buttons swap back only when analyze returns, through onTuningDone.
                stop();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme and the window feature are set before super.onCreate and before any content
        // view, which both require.
        setTheme(TheApp.getAppThemeResId());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // The network arrives serialized in the intent; every run uses this instance.
        stage = (Network) getIntent().getSerializableExtra("stage");
        resistors = getSeriesExtra("res", Solver.E96).getValues();
        capacitors = getSeriesExtra("cap", Solver.E24).getValues();
        inductors = getSeriesExtra("ind", Solver.E24).getValues();

        LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(fillParams);
        this.rootLayout = rootLayout;
        String name = getIntent().getStringExtra("header");
        rootLayout.addView(UiHelper.createHeaderText(this, getString(R.string.TtlTuning1, name)), fillParams);
        LinearLayout toolLayout = new LinearLayout(this);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        toolLayout.addView(UiHelper.createToolbarButton(this, R.drawable.ico_return, this));
        applyButton = UiHelper.createToolbarButton(this, R.drawable.ico_apply, this);
        // Disabled until a result row is selected.
        applyButton.setEnabled(false);
        toolLayout.addView(applyButton, buttonParams);
        executeButton = UiHelper.createToolbarButton(this, R.drawable.ico_execute, this);
        toolLayout.addView(executeButton, buttonParams);
        stopButton = UiHelper.createToolbarButton(this, R.drawable.ico_stop, this);
        toolLayout.addView(stopButton, buttonParams);
        // Hidden at start; setRunButtonVisible swaps it with execute.
        stopButton.setVisibility(View.GONE);
        toolLayout.addView(UiHelper.createToolbarButton(this, R.drawable.ico_help, this));
        rootLayout.addView(toolLayout, fillParams);
        TuneOption[] options = stage.getNodes();
        // Without tune options only the toolbar and a not-supported note are shown, execute is
        // disabled, and the option widgets stay null.
        if (options != null && options.length != 0) {
            TuneOption option = options[0];
            tuneSpinner = new Spinner(this);
            tuneSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(this, options));
            compEdit = new EditText(this);
            compEdit.setId(1);
            compEdit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            compEdit.setFocusableInTouchMode(false);
            compEdit.setText(option.component);
            targetEdit = UiHelper.createInputEdit(this, 2);
            targetEdit.setText(option.value);
            unitSpinner = new Spinner(this);
            populateUnits(option);
            TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            TableLayout grid = new TableLayout(this);
            TableRow header = new TableRow(this);
            TableRow.LayoutParams wrapParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            TableRow.LayoutParams weightParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);

            header.addView(UiHelper.createBorderedTextRes(this, R.string.TuneHdrTune), weightParams);
            header.addView(UiHelper.createBorderedTextRes(this, R.string.TuneHdrComp), wrapParams);
            header.addView(UiHelper.createBorderedTextRes(this, R.string.TuneHdrVal), weightParams);
            header.addView(UiHelper.createBorderedTextRes(this, R.string.TuneHdrUnit), wrapParams);
            grid.addView(header, tableParams);
            TableRow row = new TableRow(this);
            row.addView(tuneSpinner, weightParams);
            row.addView(compEdit, wrapParams);
            row.addView(targetEdit, weightParams);
            row.addView(unitSpinner, wrapParams);
            grid.addView(row, tableParams);
            rootLayout.addView(grid, fillParams);
            targetLabel = new TextView(this);
            targetLabel.setText(getString(R.string.TuneLblTarget1, option.targetName));
            rootLayout.addView(targetLabel, fillParams);
            tuningTable = new DataTableView(this, option.columns);
            rootLayout.addView(tuningTable, fillParams);
            setContentView(rootLayout);
            tuneSpinner.setSelected(false);
            // The listener is attached only after the selection is set to 0, so that call does not
            // reach onItemSelected and refill the fields just set.
            tuneSpinner.setSelection(0, false);
            tuneSpinner.setOnItemSelectedListener(this);
        } else {
            executeButton.setEnabled(false);
            rootLayout.addView(UiHelper.createBorderedTextRes(this, R.string.TuneHdrNotSupported));
            setContentView(rootLayout);
        }
    }

    /**
     * Resets the form for the new option: component, default value (selected for overwriting),
     * units, target label and an empty table with that option's columns. Apply is disabled because
     * the new table has no selected row.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        applyButton.setEnabled(false);
        TuneOption option = (TuneOption) parent.getSelectedItem();
        compEdit.setText(option.component);
        targetEdit.setText(option.value);
        targetEdit.selectAll();
        populateUnits(option);
        targetLabel.setText(getString(R.string.TuneLblTarget1, option.targetName));
        rootLayout.removeView(tuningTable);
        tuningTable = new DataTableView(this, option.columns);
        rootLayout.addView(tuningTable, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Nothing to reset here; the form keeps the last option.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
