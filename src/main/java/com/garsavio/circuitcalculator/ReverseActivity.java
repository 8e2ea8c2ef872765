/*
 * Shows a circuit stage on a schematic and recomputes its component values from the standard
 * series picked in the resistor, capacitor and inductor spinners. The stage comes from the "stage"
 * extra or, failing that, from SharedPreferences together with the spinner choices and the chart
 * and simulation settings; releaseResources writes them back on each pause. The reset button runs
 * a ReverseSimulationTask that calls computeTable with the three selected rows and redraws the
 * values. Tapping a labeled element opens a PropertyDialog, and the chart button opens one of
 * three chart activities whose returned settings are kept.
 */
package com.garsavio.circuitcalculator;

import schematic.SchematicElement;
import schematic.Labeled;

import caldatia.Analysis;

import ui2.PropertyDialog;
import ui2.SchematicView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsavio.circuitcalculator.demo.R;

import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.Schematic;
import calc2.SimulationResult;
import calc2.Solver;

import filter.FilterModel;

import ui2.UiHelper;

import java.io.Serializable;

public final class ReverseActivity extends Activity
    implements SchematicView.SchematicListener, View.OnClickListener, PopupMenu.OnMenuItemClickListener {

    /**
     * Non-null while a ReverseSimulationTask runs. The reset case starts a task only when this is
     * null, and the task sets it back to null in dismissProgress or onCancelled.
     */
    private volatile ProgressCalcTask calcTask = null;

    private ImageButton infoButton;
    private ImageButton chartButton;
    private ImageButton resetButton;

    private Spinner resSpinner, capSpinner, indSpinner;

    private TextView resultLabel;

    private SchematicView schematicView;

    /**
     * The circuit being shown; null means nothing is loaded, and updateButtons then disables info,
     * chart and reset.
     */
    private CircuitComponent stage = null;
    /**
     * Set to a new ComponentValue built from the tapped node before PropertyDialog is shown; the
     * BtnPropCancelId case in onClick drops it.
     */
    private ComponentValue pendingRequest;

    /**
     * Opaque settings passed to a chart activity and replaced by whatever it returns with
     * RESULT_OK; this field and simulationSettings are saved to SharedPreferences.
     */
    private Serializable chartSettings = null;
    private Serializable simulationSettings = null;

    /**
     * Keys in the "CircuitCalculator" preferences file; loadSettings and releaseResources must
     * agree on them.
     */
    private static final String SP_STAGE = "Reverse";
    private static final String SP_RES_ROW = "RevResRow";
    private static final String SP_CAP_ROW = "RevCapRow";
    private static final String SP_IND_ROW = "RevIndRow";
    private static final String SP_CHART_SETTINGS = "RevChartSettings";
    private static final String SP_SIMULATION_SETTINGS = "SimulationSettings";

    /**
     * Each spinner's adapter is built from Solver.values(), and the code treats a position as an
     * ordinal, so the selected item is cast to Solver.
     */
    private Solver selectedRes() {
        return (Solver)resSpinner.getSelectedItem();
    }

    private Solver selectedCap() {
        return (Solver)capSpinner.getSelectedItem();
    }

    private Solver selectedInd() {
        return (Solver)indSpinner.getSelectedItem();
    }

    /**
     * The stage and the three spinner positions share one try block. If any step throws, for
     * example because a stored name is not a Solver constant and valueOf fails, the stage falls
     * back to null while spinners already moved keep their new positions. Missing keys give E96
     * for resistors and E24 for capacitors and inductors. Each settings object is restored on its
     * own, so a bad value nulls only that one.
     */
    private void loadSettings() {
        final SharedPreferences prefs = this.getSharedPreferences("CircuitCalculator", MODE_PRIVATE);
        try {
            this.stage = (CircuitComponent)TheApp.deserializeFromBase64(prefs.getString(SP_STAGE, null));
            this.resSpinner.setSelected(false);
            this.resSpinner.setSelection(Solver.valueOf(prefs.getString(SP_RES_ROW, Solver.E96.name())).ordinal(), false);
            this.capSpinner.setSelected(false);
            this.capSpinner.setSelection(Solver.valueOf(prefs.getString(SP_CAP_ROW, Solver.E24.name())).ordinal(), false);
            this.indSpinner.setSelected(false);
            this.indSpinner.setSelection(Solver.valueOf(prefs.getString(SP_IND_ROW, Solver.E24.name())).ordinal(), false);
        } catch (final Exception e) {
            this.stage = null;
        }
        try {
            chartSettings = TheApp.deserializeFromBase64(prefs.getString(SP_CHART_SETTINGS, null));
        } catch (final Exception e) {
            chartSettings = null;
        }
        try {
            simulationSettings = TheApp.deserializeFromBase64(prefs.getString(SP_SIMULATION_SETTINGS, null));
        } catch (final Exception e) {
            simulationSettings = null;
        }
    }

    /**
     * Writes the stage, the three series names and both settings objects under the keys
     * loadSettings reads; apply does not wait for the write to finish. Series are stored by name,
     * so a saved choice maps back to a position through Solver.valueOf and ordinal.
     */
    private void releaseResources() {
        this.getSharedPreferences("CircuitCalculator", MODE_PRIVATE).edit()
                .putString(SP_STAGE, TheApp.serializeToBase64(this.stage))
                .putString(SP_RES_ROW, ((Solver) this.resSpinner.getSelectedItem()).name())
                .putString(SP_CAP_ROW, ((Solver) this.capSpinner.getSelectedItem()).name())
                .putString(SP_IND_ROW, ((Solver) this.indSpinner.getSelectedItem()).name())
                .putString(SP_CHART_SETTINGS, TheApp.serializeToBase64(this.chartSettings))
                .putString(SP_SIMULATION_SETTINGS, TheApp.serializeToBase64(this.simulationSettings))
                .apply();
    }

    private void updateButtons() {
        boolean state = this.stage != null;
        this.infoButton.setEnabled(state);
        this.chartButton.setEnabled(state);
        this.resetButton.setEnabled(state);
    }

    /**
     * With null, the schematic is cleared and redrawn empty and the header is blanked. Otherwise
     * the schematic is built from collectValues(true), and the header names the stage type through
     * the TtlReverse1 format string.
     */
    private void setStage(final CircuitComponent stage) {
        this.stage = stage;
        updateButtons();
        if (stage == null) {
            this.schematicView.clear();
            this.schematicView.invalidate();
            this.resultLabel.setText("");
        } else {
            this.schematicView.setSchematic(stage.collectValues(true));
            this.resultLabel.setText(getString(R.string.TtlReverse1, stage.type.toString()));
        }
    }

    /**
     * Shows the chart button only when the stage adapts to one of the three types openChart can
     * chart, and removes it from the layout otherwise; only onCreate calls this.
     */
    private void updateChartButton() {
        if (this.stage != null && (this.stage.adaptTo(FilterModel.class) != null || this.stage.adaptTo(SimulationResult.class) != null || this.stage.adaptTo(Analysis.class) != null)) {
            this.chartButton.setVisibility(View.VISIBLE);
        } else {
            this.chartButton.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces only the displayed values with getPrimaryItems(true) and keeps the schematic that
     * setStage built; it expects a non-null stage.
     */
    private void refreshPlot() {
        this.schematicView.setValues(this.stage.getPrimaryItems(true), 0);
        this.schematicView.invalidate();
    }

    /**
     * Adapters are checked in a fixed order: filter, then simulation result, then analysis. A
     * stage that adapts to several therefore opens the filter chart. Request codes 1, 2 and 3 let
     * onActivityResult store the returned chart settings, and with no match nothing starts.
     */
    private void openChart() {
        final FilterModel filter = (FilterModel)this.stage.adaptTo(FilterModel.class);
        final Intent intent;
        final int requestCode;
        if (filter != null) {
            intent = new Intent(this, ChartFilterActivity.class).putExtra("filter", filter).putExtra("settings", this.chartSettings);
            requestCode = 1;
        } else {
            final SimulationResult bode = (SimulationResult)this.stage.adaptTo(SimulationResult.class);
            if (bode != null) {
                intent = new Intent(this, ChartBodePlotActivity.class).putExtra("bode", bode).putExtra("settings", this.chartSettings);
                requestCode = 2;
            } else {
                final Analysis smps = (Analysis)stage.adaptTo(Analysis.class);
                if (smps != null) {
                    intent = new Intent(this, ChartSMPSBodePlotActivity.class).putExtra("bode", smps).putExtra("settings", this.chartSettings);
                    requestCode = 3;
                } else {
                    return;
                }
            }
        }
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onSelectionChanged(final int index) {
    }

    /**
     * Only labeled elements react, and only when the stage has a node with that label. The three
     * selected series go to the dialog, with this activity as its click listener.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onElementTapped(final int x, final SchematicElement kind) {
        if (kind instanceof Labeled) {
            final ComponentValue node = stage.findNode(((Labeled)kind).getLabel(), true);
            if (node != null) {
                pendingRequest = new ComponentValue(node);
                PropertyDialog.show(this, this, false, pendingRequest,
                                 selectedRes(),
                                 selectedCap(),
                                 selectedInd());
            }
        }
    }

    /**
     * Any result other than RESULT_OK leaves the stored settings unchanged. Codes 1 to 3 come from
     * openChart and all update chartSettings, while code 4 updates simulationSettings.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                case 2:
                case 3:
                    this.chartSettings = data.getSerializableExtra("settings");
                    break;

                case 4:
                    this.simulationSettings = data.getSerializableExtra("settings");
                    break;
            }
        }
    }

    /**
     * Opens the wizard, passing the stage type as "sch" when there is a stage, before
     * super.onBackPressed closes this screen.
     */
    @Override
    public void onBackPressed() {
        final Intent intent = new Intent(this, WizardActivity.class);
        if (this.stage != null) {
            intent.putExtra("sch", this.stage.type);
        }
        this.startActivity(intent);
        super.onBackPressed();
    }

    /**
     * The switch expects each toolbar button's view id to equal the drawable id it was created
     * with. The wizard case matches onBackPressed and then finishes this screen.
     */
    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.drawable.ico_wizard: {
                    final Intent intent = new Intent(this, WizardActivity.class);
                    if (this.stage != null) {
                        intent.putExtra("sch", this.stage.type);
                    }
                    startActivity(intent);
                }
                finish();
                break;

            case R.drawable.ico_info:
                if (this.stage != null) {
                    startActivity(new Intent(this, ReverseEditorActivity.class).putExtra("stage", this.stage));
                }
                break;

            case R.drawable.ico_chart:
                openChart();
                break;

            case R.drawable.ico_reset:
                if (this.calcTask == null) {
                    // The value rows come from the three selected series and go to the task
                    // constructor; execute gets an empty array because runCalculation ignores its
                    // parameters.
                    this.calcTask = new ReverseSimulationTask(this, this.selectedRes().getValues(), this.selectedCap().getValues(), this.selectedInd().getValues());
                    this.calcTask.execute(new double[0][]);
                }
                break;

            case R.string.BtnPropCancelId:
                this.pendingRequest = null;
                break;

            case R.drawable.ico_more:
                final PopupMenu popup = new PopupMenu(this, view);
                popup.setOnMenuItemClickListener(this);
                final Menu menu = popup.getMenu();
                // Menu order depends on whether a stage exists. With one, Clear gets order 2 and
                // Help order 3; without one, only Help is added, at order 2.
                int mid = 1;
                if (this.stage != null) {
                    mid = 2;
                    menu.add(1, R.string.BtnPopClear, mid, R.string.BtnPopClear).setIcon(R.drawable.ico_clear_sch);
                }
                menu.add(1, R.string.BtnPopHelp, mid + 1, R.string.BtnPopHelp).setIcon(R.drawable.ico_help);
                UiHelper.prepareMenuIcons(this, popup);
                popup.show();
                break;

        }
    }

    /**
     * Spinners are created and set to the default series before loadSettings, which may move them
     * to stored positions. Chart and simulation settings are restored only when no "stage" extra
     * is present. The schematic view gets weight 1 with zero height, so it fills the space the
     * toolbar, header and selector row leave.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(final Bundle savedInstanceState) {
        (this).setTheme(TheApp.getAppThemeResId());

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        this.resSpinner = new Spinner(this);
        this.capSpinner = new Spinner(this);
        this.indSpinner = new Spinner(this);

        this.resSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(this, Solver.values()));
        this.capSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(this, Solver.values()));
        this.indSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(this, Solver.values()));
        this.resSpinner.setSelection(Solver.E96.ordinal(), false);
        this.capSpinner.setSelection(Solver.E24.ordinal(), false);
        this.indSpinner.setSelection(Solver.E24.ordinal(), false);

        // A stage passed in the intent takes precedence over the saved one.
        CircuitComponent stage = (CircuitComponent)this.getIntent().getSerializableExtra("stage");
        if (stage == null) {
            loadSettings();
            stage = this.stage;
        }

        final LinearLayout.LayoutParams wrapLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        final LinearLayout.LayoutParams flexParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        final LinearLayout vRoot;
        {
            vRoot = new LinearLayout(this);
            vRoot.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            vRoot.setOrientation(LinearLayout.VERTICAL);
        }
        {
            final ViewGroup vButtons = new LinearLayout(this);
            vButtons.addView(UiHelper.createToolbarButton(this, R.drawable.ico_wizard, this));
            this.infoButton = UiHelper.createToolbarButton(this, R.drawable.ico_info, this);
            vButtons.addView(this.infoButton, flexParams);
            this.chartButton = UiHelper.createToolbarButton(this, R.drawable.ico_chart, this);
            vButtons.addView(this.chartButton, flexParams);
            this.resetButton = UiHelper.createToolbarButton(this, R.drawable.ico_reset, this);
            vButtons.addView(this.resetButton, flexParams);
            vButtons.addView(UiHelper.createToolbarButton(this, R.drawable.ico_more, this));
            vRoot.addView(vButtons, wrapLp);
        }
        {
            this.resultLabel = UiHelper.createHeaderText(this, "");
            vRoot.addView(this.resultLabel, wrapLp);
        }
        {
            final LinearLayout vSelRow = new LinearLayout(this);
            vSelRow.setGravity(Gravity.CENTER_VERTICAL);
            vSelRow.addView(UiHelper.createRightTextRes(this, R.string.SchLblResTol));
            vSelRow.addView(this.resSpinner, flexParams);
            vSelRow.addView(UiHelper.createRightTextRes(this, R.string.SchLblCapTol));
            vSelRow.addView(this.capSpinner, flexParams);
            vSelRow.addView(UiHelper.createRightTextRes(this, R.string.SchLblIndTol));
            vSelRow.addView(this.indSpinner, flexParams);
            vRoot.addView(vSelRow, wrapLp);
        }
        {
            this.schematicView = new SchematicView(this, this, true);
            vRoot.addView(this.schematicView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        }
        this.setContentView(vRoot);

        // Extras override any spinner positions loadSettings restored. Missing extras keep the
        // current positions, which default to E96 for resistors and E24 for capacitors and inductors.
        this.resSpinner.setSelection(this.getIntent().getIntExtra("res", this.resSpinner.getSelectedItemPosition()), false);
        this.capSpinner.setSelection(this.getIntent().getIntExtra("cap", this.capSpinner.getSelectedItemPosition()), false);
        this.indSpinner.setSelection(this.getIntent().getIntExtra("ind", this.indSpinner.getSelectedItemPosition()), false);

        // setStage enables the buttons and fills the schematic and header, and updateChartButton
        // then decides whether this stage can be charted.
        this.setStage(stage);
        this.updateButtons();

        this.updateChartButton();
    }

    /**
     * A static nested class, so it reaches the activity only through the inherited activity field
     * and checks that field for null before each use.
     */
    private static final class ReverseSimulationTask extends ProgressCalcTask {

        private ReverseSimulationTask(final Activity activity, final double[] resRow, final double[] capRow, final double[] indRow) {
            super(activity, resRow, capRow, indRow);
        }

        @Override
        protected void calculate() {
            final ReverseActivity activity = (ReverseActivity)this.activity;
            if (activity != null) {
                activity.stage.reset();
            }
        }

        /**
         * This method and onCancelled both redraw the values and clear calcTask, so the reset
         * button can start a new run after either outcome.
         */
        @Override
        protected void dismissProgress(final Boolean result) {
            super.dismissProgress(result);
            final ReverseActivity activity = (ReverseActivity)this.activity;
            if (activity != null) {
                activity.refreshPlot();
                activity.calcTask = null;
            }
        }

        /**
         * Passes the resistor, capacitor and inductor rows held in rt, ct and lt to computeTable.
         * It returns true even when the activity is gone and nothing was computed.
         */
        protected Boolean runCalculation(final double[]... params) {
            final ReverseActivity activity = (ReverseActivity)this.activity;
            if (activity != null) {
                activity.stage.computeTable(ReverseSimulationTask.this.rt, ReverseSimulationTask.this.ct, ReverseSimulationTask.this.lt);
            }
            return true;
        }

        @Override
        protected Boolean doInBackground(final double[]... params) {
            return runCalculation(params);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            final ReverseActivity activity = (ReverseActivity)this.activity;
            if (activity != null) {
                activity.refreshPlot();
                activity.calcTask = null;
            }
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            dismissProgress(result);
        }

    }

    /**
     * Returns true for the ids it consumes and false otherwise, so unknown items fall through to
     * default handling.
     */
    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        final Context context;
        switch (item.getItemId()) {
            case R.string.BtnPopTools:
                if (this.stage != null) {
                    // Both lists travel as Base64 strings that ResourceListActivity reads back
                    // with deserializeFromBase64. The cast assumes the stage type is a
                    // Schematic.
                    final Intent intent = new Intent(this, ResourceListActivity.class)
                        .putExtra("tools", TheApp.serializeToBase64(((Schematic)this.stage.type).getMeasurements()))
                        .putExtra("notes", TheApp.serializeToBase64(((Schematic)this.stage.type).getNotes()));
                    this.startActivity(intent);
                }
                return true;

            // These two ids are consumed with no action.
            case 2131034249:
            case 2131034259:
                return true;

            // Clearing asks for confirmation first. Only OK calls setStage(null), which empties
            // the schematic and disables the info, chart and reset buttons; Cancel just closes the
            // dialog.
            case R.string.BtnPopClear:
                context = this;
                final TextView title = new TextView(context);
                title.setTextAppearance(context, android.R.style.TextAppearance_DialogWindowTitle);
                title.setText(R.string.TtlConfirm);
                title.setGravity(Gravity.CENTER);
                final TextView message = new TextView(context);
                message.setText(R.string.SchMsgClearConfirm);
                message.setGravity(Gravity.CENTER_HORIZONTAL);
                new AlertDialog.Builder(context)
                    .setCustomTitle(title)
                    .setView(message)
                    .setPositiveButton(R.string.BtnTxtOk, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            setStage(null);
                        }
                    })
                    .setNegativeButton(R.string.BtnTxtCancel, null)
                    .show()
                ;
                return true;

            // With a stage, help opens the topic named after its type with no section; without
            // one, it opens the "reverse" section of the general "help" topic.
            case R.string.BtnPopHelp:
                final String topic;
                final String section;
                if (stage != null) {
                    topic = stage.type.name();
                    section = null;
                } else {
                    topic = "help";
                    section = "reverse";
                }
                UiHelper.showHelpDialog(this, topic, section);
                return true;

            default:
                return false;
        }
    }

    /**
     * Saves before super.onPause, so the state is written whenever the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        this.releaseResources();
        super.onPause();
    }

}
