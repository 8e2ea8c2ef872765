/*
 * Shows a calculated circuit as a schematic, with stage 0 as the main drawing and each later stage
 * as an extra sheet, under a toolbar, a stage selector and three spinners that choose the value
 * series for resistors, capacitors and inductors. A circuit arrives either in the intent extra
 * "new", which starts an ElementCalcTask, or is restored from SharedPreferences. Changing a
 * spinner starts an ElementBulkTask, and picking a cascade starts a StageCalcTask. The field
 * runningTask keeps these to one at a time. Each task clears it when it finishes or is cancelled.
 * The tapped stage, spinner choices, chart settings and simulation settings are saved on pause and
 * stop. Toolbar buttons and popup items open other activities, and chart, tuning and settings
 * results return through onActivityResult keyed by request code.
 */
package com.garsavio.circuitcalculator;

import schematic.SchematicElement;
import schematic.Labeled;

import caldatia.Analysis;
import caldatia.ConverterModel;

import ui2.PropertyDialog;
import ui2.SchematicView;
import ui2.UiHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.Circuit;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.Network;
import calc2.Schematic;
import calc2.SimulationResult;
import calc2.Solver;

import filter.FilterModel;

import java.io.Serializable;
import java.text.MessageFormat;

/**
 * One instance handles schematic selection and taps, toolbar clicks, spinner changes, popup menu
 * items, stage radio changes and cascade choices from the reset dialog.
 */
public final class SchematicActivity extends Activity implements SchematicView.SchematicListener
		, View.OnClickListener
		, AdapterView.OnItemSelectedListener
		, PopupMenu.OnMenuItemClickListener
		, RadioGroup.OnCheckedChangeListener
		, CascadeListener {

	/**
	 * Holds the only calculation task. onItemSelected and onCascadeSelected start a new one only while
	 * this is null, and every task sets it back to null when it finishes or is cancelled.
	 */
	private volatile ProgressCalcTask runningTask = null;
	/**
	 * Null after the sheet is cleared or a restore fails; updateButtons disables edit, info, chart
	 * and reset while it is null.
	 */
	private Circuit circuit = null;

	private ImageButton editButton;
	private ImageButton infoButton;
	private ImageButton chartButton;
	private ImageButton resetButton;
	private TextView titleView;
	private Spinner resTolSpinner;
	private Spinner capTolSpinner;
	private Spinner indTolSpinner;
	private SchematicView schematicView;

	private RadioGroup stageGroup;
	private HorizontalScrollView stageScroll;

	/**
	 * Stage tapped on the sheet. It starts at 0, is set to -1 whenever the sheets are rebuilt, and
	 * is persisted as "StageIndex".
	 */
	private int stageIndex = 0;

	/**
	 * A copy of the tapped node's value handed to PropertyDialog; onClick drops it when the
	 * dialog's cancel id arrives.
	 */
	private ComponentValue propertyTarget;

	/**
	 * Opaque settings returned by the chart activities and sent back on the next chart launch;
	 * setCircuit discards both fields when the circuit changes.
	 */
	private Serializable chartSettings = null;
	private Serializable simulationSettings = null;

	/** The stage tapped on the sheet, else the cascade the selector picked (1 for one stage). */
	private int pickedStage() {
		// Example: after a rebuild stageIndex is -1, so the circuit's own selected stage is used;
		// a tap on sheet 2 makes it return 2.
		return (this.stageIndex > 0) ? this.stageIndex : this.circuit.getSelectedStage();
	}

	private void onNoOpAction() {
		// no-op
	}

	@Override
	public final void onSelectionChanged(final int stageIndex) {
		this.stageIndex = stageIndex;
	}

	/**
	 * Each spinner adapter is built from Solver.values(), so the selected item is always a Solver
	 * and its ordinal is its position.
	 */
	private Solver getResRow() {
		return (Solver) resTolSpinner.getSelectedItem();
	}

	private Solver getCapRow() {
		return (Solver) capTolSpinner.getSelectedItem();
	}

	private Solver getIndRow() {
		return (Solver) indTolSpinner.getSelectedItem();
	}

	/**
	 * Must run after the spinners exist, because it moves their selections to the stored series
	 * names.
	 */
	private void loadPreferences() {
		SharedPreferences settings = getSharedPreferences("CircuitCalculator", MODE_PRIVATE);

		// An unknown stored name makes Solver.valueOf throw; the spinners after that point then
		// keep the defaults set in onCreate.
		try {
			this.stageIndex = settings.getInt("StageIndex", this.stageIndex);
			this.resTolSpinner.setSelected(false);
			this.resTolSpinner.setSelection(Solver.valueOf(settings.getString("ResRow", Solver.E96.name())).ordinal(), false);
			this.capTolSpinner.setSelected(false);
			this.capTolSpinner.setSelection(Solver.valueOf(settings.getString("CapRow", Solver.E24.name())).ordinal(), false);
			this.indTolSpinner.setSelected(false);
			this.indTolSpinner.setSelection(Solver.valueOf(settings.getString("IndRow", Solver.E24.name())).ordinal(), false);
		} catch (Exception e) {
			// no-op
		}

		try {
			// A missing or undecodable value leaves the settings null, so the chart activity gets
			// no prior settings.
			this.chartSettings = TheApp.deserializeFromBase64(settings.getString("ChartSettings", null));
		} catch (Exception e) {
			this.chartSettings = null;
		}

		try {
			this.simulationSettings = TheApp.deserializeFromBase64(settings.getString("SimulationSettings", null));
		} catch (Exception e) {
			this.simulationSettings = null;
		}
	}

	private void savePreferences() {
		SharedPreferences.Editor editor = getSharedPreferences("CircuitCalculator", MODE_PRIVATE).edit();
		// The circuit is written only while no task is computing it, so a half-computed circuit
		// never replaces the stored one.
		if (this.runningTask == null) {
			editor.putString("Circuit", TheApp.serializeToBase64(this.circuit));
		}
		// apply() writes asynchronously, so this is cheap enough to call from both onPause and
		// onStop.
		editor.putInt("StageIndex", this.stageIndex)
				.putString("ResRow", getResRow().name())
				.putString("CapRow", getCapRow().name())
				.putString("IndRow", getIndRow().name())
				.putString("ChartSettings", TheApp.serializeToBase64(this.chartSettings))
				.putString("SimulationSettings", TheApp.serializeToBase64(this.simulationSettings))
				.apply();
	}

	private void updateButtons() {
		boolean active = (this.circuit != null);
		this.editButton.setEnabled(active);
		this.infoButton.setEnabled(active);
		this.chartButton.setEnabled(active);
		this.resetButton.setEnabled(active);
	}

	/**
	 * Replaces the whole displayed circuit: stage 0 becomes the schematic, and stages 1 through
	 * getLastIndex become extra sheets. Stage selection and both settings fields are reset because
	 * they belonged to the old circuit. Passing null empties the view, hides the selector and
	 * blanks the title.
	 */
	private void setCircuit(final Circuit circuit) {
		this.circuit = circuit;
		this.schematicView.clear();
		updateButtons();
		// -1 means no sheet is tapped, so pickedStage falls back to the circuit's selected stage.
		this.stageIndex = -1;
		this.chartSettings = null;
		this.simulationSettings = null;

		if (circuit == null) {
			hideStages();
			this.schematicView.invalidate();
			this.titleView.setText("");
		} else {
			this.schematicView.setSchematic(circuit.getStage(0).collectValues(false));
			int count = circuit.getLastIndex();
			for (int i = 1; i <= count; i++) {
				CircuitComponent t = circuit.getStage(i);
				this.schematicView.addSheet(t.collectValues(false));
			}
			showStages(circuit);
			this.schematicView.refresh();
			this.titleView.setText(circuit.type.toString());
		}
	}

	/**
	 * Rebuilds the sheets after circuit.selectStage changes which cascade is active. Unlike
	 * setCircuit, it keeps the title, the buttons and the chart and simulation settings.
	 */
	private void setActiveStage(final int index) {
		this.schematicView.clear();

		this.circuit.selectStage(index);
		this.stageIndex = -1;

		this.schematicView.setSchematic(this.circuit.getStage(0).collectValues(false));

		int count = this.circuit.getLastIndex();
		for (int i = 1; i <= count; i++) {
			CircuitComponent t = this.circuit.getStage(i);
			this.schematicView.addSheet(t.collectValues(false));
		}
		this.schematicView.refresh();
	}

	/**
	 * Radio ids run from the group id plus 1. Example: the group id is 1 and there are 3 stages,
	 * so the buttons get ids 2, 3 and 4 and the labels "1) …", "2) …" and "3) …". With one stage
	 * or none, the selector is hidden.
	 */
	private void showStages(final Circuit circuit) {

		final int count = circuit.getLastIndex();

		if (count <= 1) {
			hideStages();
			return;
		}

		// If a listener is already attached, clearCheck reports id -1; onCheckedChanged turns that
		// into index -2 and ignores it.
		this.stageGroup.clearCheck();
		this.stageGroup.removeAllViews();

		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		int firstId = this.stageGroup.getId() + 1;
		for (int i = 0; i < count; i++) {
			RadioButton rb = new RadioButton(this);
			rb.setId(firstId + i);
			rb.setText(MessageFormat.format("{0}) {1}", Integer.toString(i + 1), circuit.getStageLabel(i)));
			this.stageGroup.addView(rb, lp);
		}
		this.stageGroup.setOnCheckedChangeListener(this);

		// Because the listener is already set, checking the first button calls onCheckedChanged,
		// which runs setActiveStage(0).
		RadioButton rb = (RadioButton) this.stageGroup.getChildAt(0);
		rb.setChecked(true);
		this.stageScroll.setVisibility(View.VISIBLE);
		this.stageScroll.scrollTo(rb.getLeft(), rb.getTop());
	}

	private void hideStages() {
		this.stageGroup.removeAllViews();
		this.stageScroll.setVisibility(View.GONE);
	}

	@Override
	public final void onCheckedChanged(final RadioGroup group, final int checkedId) {
		// Reverses the id scheme of showStages. Example: group id 1 and checked id 3 give index 1.
		int index = checkedId - group.getId() - 1;
		if (index >= 0) {
			this.setActiveStage(index);
		}
	}

	@Override
	public final void onBackPressed() {
		// Returns to the wizard carrying the current circuit, so it can be edited from where the
		// user left off.
		Intent intent = new Intent(this, WizardActivity.class);
		if (this.circuit != null) {
			intent.putExtra("circuit", this.circuit);
		}
		startActivity(intent);
		super.onBackPressed();
	}

	@Override
	public final void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateChartButton();
	}

	private void updateChartButton() {
		// The chart button appears only in landscape or on a large screen, and only when the
		// circuit holds a filter model, a simulation result or an analysis; the popup menu uses
		// the same component test.
		boolean visible = TheApp.isLandscape() || TheApp.isLargeScreen();
		if ((visible) && (this.circuit != null) &&
				((this.circuit.findComponent(FilterModel.class) != null)
						|| (this.circuit.findComponent(SimulationResult.class) != null)
						|| (this.circuit.findComponent(Analysis.class) != null))
				) {
			this.chartButton.setVisibility(View.VISIBLE);
		} else {
			this.chartButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		setTheme(TheApp.getAppThemeResId());
		// The no-title feature has to be requested before any content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT
				, LinearLayout.LayoutParams.MATCH_PARENT
		);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT
				, LinearLayout.LayoutParams.WRAP_CONTENT
		);

		// layout
		LinearLayout vert = new LinearLayout(this);
		vert.setLayoutParams(flp);
		vert.setOrientation(LinearLayout.VERTICAL);

		// - Buttons
		LinearLayout hor = new LinearLayout(this);
		// Width 0 with weight 1 splits the row evenly among the four middle buttons; the wizard
		// and more buttons keep their natural width.
		LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(
				0
				, LinearLayout.LayoutParams.WRAP_CONTENT
				, 1.0f
		);
		// onClick matches v.getId() against these same drawable resource ids to tell the buttons
		// apart.
		hor.addView(UiHelper.createToolbarButton(this, R.drawable.ico_wizard, this));
		this.editButton = UiHelper.createToolbarButton(this, R.drawable.ico_edit, this);
		hor.addView(this.editButton, wlp);
		this.infoButton = UiHelper.createToolbarButton(this, R.drawable.ico_info, this);
		hor.addView(this.infoButton, wlp);
		this.chartButton = UiHelper.createToolbarButton(this, R.drawable.ico_chart, this);
		hor.addView(this.chartButton, wlp);
		this.resetButton = UiHelper.createToolbarButton(this, R.drawable.ico_reset, this);
		hor.addView(this.resetButton, wlp);
		hor.addView(UiHelper.createToolbarButton(this, R.drawable.ico_more, this));
		vert.addView(hor, lp);

		// - Title
		this.titleView = UiHelper.createHeaderText(this, "");
		vert.addView(this.titleView, lp);

		// - Stage selector
		this.stageGroup = new RadioGroup(this);
		// Fixed id that gives the base for the radio button ids in showStages and
		// onCheckedChanged.
		this.stageGroup.setId(1);
		this.stageGroup.setOrientation(LinearLayout.HORIZONTAL);
		this.stageScroll = new HorizontalScrollView(this);
		this.stageScroll.addView(this.stageGroup);
		this.stageScroll.setVisibility(View.GONE);
		vert.addView(this.stageScroll, lp);

		// - Tolerance rows
		this.resTolSpinner = new Spinner(this);
		this.capTolSpinner = new Spinner(this);
		this.indTolSpinner = new Spinner(this);
		this.resTolSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(this, Solver.values()));
		this.capTolSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(this, Solver.values()));
		this.indTolSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(this, Solver.values()));

		// Defaults are E96 for resistors and E24 for capacitors and inductors; loadPreferences may
		// replace them.
		this.resTolSpinner.setSelected(false);
		this.resTolSpinner.setSelection(Solver.E96.ordinal(), false);
		this.capTolSpinner.setSelected(false);
		this.capTolSpinner.setSelection(Solver.E24.ordinal(), false);
		this.indTolSpinner.setSelected(false);
		this.indTolSpinner.setSelection(Solver.E24.ordinal(), false);

		hor = new LinearLayout(this);
		hor.setGravity(Gravity.CENTER_VERTICAL);
		hor.addView(UiHelper.createRightTextRes(this, R.string.SchLblResTol));
		hor.addView(this.resTolSpinner, wlp);
		hor.addView(UiHelper.createRightTextRes(this, R.string.SchLblCapTol));
		hor.addView(this.capTolSpinner, wlp);
		hor.addView(UiHelper.createRightTextRes(this, R.string.SchLblIndTol));
		hor.addView(this.indTolSpinner, wlp);
		vert.addView(hor, lp);

		// - Schematic
		this.schematicView = new SchematicView(this, this, true);
		// Height 0 with weight 1 lets the schematic fill whatever height the rows above leave.
		final LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT
				, 0
				, 1
		);
		vert.addView(this.schematicView, slp);

		setContentView(vert);

		this.loadPreferences();

		// A circuit that has just come from the wizard under "new" is computed from scratch, not
		// restored.
		this.circuit = (Circuit) this.getIntent().getSerializableExtra("new");
		try {
			if (this.circuit != null) {

				TheApp.addFavorite((calc2.IndexRange) this.circuit.type, null);
				// The task receives the value arrays of the three currently selected series.
				this.runningTask = new ElementCalcTask(this, this.getResRow().getValues(), this.getCapRow().getValues(), this.getIndRow().getValues());
				this.runningTask.execute();

			} else {
				// restore the last circuit from the preferences
				SharedPreferences settings = getSharedPreferences("CircuitCalculator", MODE_PRIVATE);
				// Reads the stored circuit string through TheApp.invokeShiftedMethod with the key
				// "Circuit" and a null default.
				Object r = TheApp.invokeShiftedMethod(settings, "igvUvtkpi", -2,
						new Class[] { String.class, String.class }, new Object[] { "Circuit", null });

				// If nothing is stored or decoding fails, the exception or a null circuit falls to
				// the catch below.
				this.circuit = (Circuit) TheApp.deserializeFromBase64((String) r);
				this.schematicView.clear();
				this.schematicView.setSchematic(this.circuit.getStage(0).collectValues(false));

				int count = this.circuit.getLastIndex();
				for (int i = 1; i <= count; i++) {
					CircuitComponent t = this.circuit.getStage(i);
					this.schematicView.addSheet(t.collectValues(false));
				}

				this.showStages(this.circuit);
				// Re-marks the stage that was tapped before the activity was last left.
				this.schematicView.highlightStage(this.stageIndex);
				this.titleView.setText(circuit.type.toString());
			}

		} catch (Exception e) {
			// Any restore failure leaves an empty sheet, and updateButtons below then disables the
			// circuit buttons.
			this.circuit = null;
		}

		// Listeners are attached only after the restored selections have been applied.
		this.capTolSpinner.setOnItemSelectedListener(this);
		this.resTolSpinner.setOnItemSelectedListener(this);
		this.indTolSpinner.setOnItemSelectedListener(this);

		this.updateButtons();
		this.updateChartButton();
	}

	@Override
	public final void onClick(final View v) {
		Intent intent;

		switch (v.getId()) {
			case R.drawable.ico_more: {
				PopupMenu popup = new PopupMenu(this, v);
				popup.setOnMenuItemClickListener(this);

				Menu m = popup.getMenu();

				int i;
				if (this.circuit != null) {
					if ((this.circuit.findComponent(FilterModel.class) != null)
							|| (this.circuit.findComponent(SimulationResult.class) != null)
							|| (this.circuit.findComponent(Analysis.class) != null)) {

						// Menu order: charts 1, BOM 2, reverse 3, tune 4, resources 5, IC list 6,
						// clear 7, help last (8 with a circuit, 2 without).
						m.add(1, R.string.BtnPopCharts, 1, R.string.BtnPopCharts)
								.setIcon(R.drawable.ico_chart);
					}
					m.add(1, R.string.BtnPopBom, 2, R.string.BtnPopBom)
							.setIcon(R.drawable.ico_bom);
					m.add(1, R.string.BtnPopReverse, 3, R.string.BtnPopReverse)
							.setIcon(R.drawable.ico_sch_reverse);
					// Tuning is offered only when the picked stage is a Network with a non-empty
					// node array.
					CircuitComponent picked = this.circuit.getStage(pickedStage());
					if ((picked instanceof Network) && (((Network) picked).getNodes() != null) && (((Network) picked).getNodes().length != 0))
						m.add(1, R.string.TuneHdrTune, 4, R.string.TuneHdrTune)
								.setIcon(R.drawable.ico_apply);
					m.add(1, R.string.BtnPopResources, 5, R.string.BtnPopResources)
							.setIcon(R.drawable.ico_resources);
					if (this.circuit.findComponent(ConverterModel.class) != null)
						m.add(1, R.string.PwrInIC, 6, R.string.PwrInIC)
								.setIcon(R.drawable.ico_list);
					// Help then takes order 8; without a circuit it takes 2.
					i = 7;
					m.add(1, R.string.BtnPopClear, 7, R.string.BtnPopClear)
							.setIcon(R.drawable.ico_clear_sch);
				} else {
					i = 1;
				}

				m.add(1, R.string.BtnPopHelp, i + 1, R.string.BtnPopHelp)
						.setIcon(R.drawable.ico_help);

				UiHelper.prepareMenuIcons(this, popup);
				popup.show();
			}
			return;

			case R.drawable.ico_info: {
				if (this.circuit != null) {
					intent = new Intent(this, InformationActivity.class)
							.putExtra("circuit", this.circuit)
							.putExtra("stage", this.stageIndex);
					startActivity(intent);
				}
				return;
			}

			case R.drawable.ico_edit: {
				if (this.circuit != null) {
					intent = new Intent(this, WizardActivity.class)
							.putExtra("circuit", this.circuit);
				} else {
					return;
				}
				// break, unlike return, falls through to startActivity and finish below.
				break;
			}

			case R.drawable.ico_chart: {
				this.openCharts();
				return;
			}

			case R.drawable.ico_reset: {
				// The dialog reports back through onCascadeSelected, since this activity is passed
				// as its CascadeListener.
				new ResetDialog(this, this.circuit.getLastIndex(), this);
				return;
			}

			case R.drawable.ico_wizard: {
				intent = new Intent(this, WizardActivity.class);
				if (this.circuit != null) {
					// Only the circuit type goes to the wizard here, unlike edit, which sends the
					// whole circuit.
					intent.putExtra("sch", this.circuit.type);
				}
				break;
			}

			case R.string.BtnPropCancelId:
				this.propertyTarget = null;
				return;

			default:
				return;
		}

		// Edit and wizard replace this activity instead of stacking on it.
		startActivity(intent);
		finish();
	}

	@Override
	public final void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
		// A spinner change while a task runs is dropped and is not re-applied when that task ends.
		if ((this.circuit != null) && (this.runningTask == null)) {
			this.runningTask = new ElementBulkTask(this, this.getResRow().getValues(), this.getCapRow().getValues(), this.getIndRow().getValues());
			this.runningTask.execute();
		}
	}

	@Override
	public final void onNothingSelected(final AdapterView<?> parent) {
		// no-op
	}

	@Override
	protected final void onStop() {
		// runningTask is still set when savePreferences runs just after, so the circuit is skipped
		// here; the task's onCancelled saves again once it has cleared the field.
		if (this.runningTask != null) {
			this.runningTask.cancel(true);
		}
		savePreferences();
		super.onStop();
	}

	@Override
	public final void onCascadeSelected(final int stageIndex) {
		if (this.runningTask == null) {
			// A stageIndex of 0 or less makes the task recompute every stage; a positive one
			// recomputes only that stage.
			this.runningTask = new StageCalcTask(this, stageIndex, this.getResRow().getValues(), this.getCapRow().getValues(), this.getIndRow().getValues());
			this.runningTask.execute();
		}
	}

	@Override
	public final void onElementTapped(final int stageIndex, final SchematicElement element) {
		if (element instanceof Labeled) {
			// Looks up the node by the tapped label in that stage; the dialog edits a copy, so the
			// circuit is untouched until a result is applied.
			ComponentValue nodeValue = this.circuit.getStage(stageIndex).findNode(((Labeled) element).getLabel(), false);
			if (nodeValue != null) {
				PropertyDialog.show(this, this, true, propertyTarget = new ComponentValue(nodeValue)
						, getResRow(), getCapRow(), getIndRow()
				);
			}
		}
	}

	@Override
	protected final void onPause() {
		savePreferences();
		super.onPause();
	}

	private void openCharts() {
		Intent intent;
		int code;

		// Priority runs filter, then simulation result, then analysis, with request codes 1, 2 and
		// 3; with none of them, nothing opens.
		Object o = circuit.findComponent(FilterModel.class);
		if (o != null) {
			intent = new Intent(this, ChartFilterActivity.class)
					.putExtra("filter", (FilterModel) o)
					.putExtra("settings", chartSettings);
			code = 1;
		} else {
			o = circuit.findComponent(SimulationResult.class);
			if (o != null) {
				intent = new Intent(this, ChartBodePlotActivity.class)
						.putExtra("bode", (SimulationResult) o)
						.putExtra("settings", chartSettings);
				code = 2;
			} else {
				o = circuit.findComponent(Analysis.class);
				if (o != null) {
					intent = new Intent(this, ChartSMPSBodePlotActivity.class)
							.putExtra("bode", (Analysis) o)
							.putExtra("settings", chartSettings);
					code = 3;
				} else {
					return;
				}
			}
		}

		startActivityForResult(intent, code);
	}

	@Override
	protected final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Cancelled or failed returns leave every setting unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 1:
				case 2:
				case 3: {
					this.chartSettings = data.getSerializableExtra("settings");
					break;
				}

				case 4: {
					try {
						// Example: a single-stage circuit (getLastIndex 1) always applies the
						// result to stage 1, whatever was tapped.
						int index = (this.circuit.getLastIndex() != 1) ? pickedStage() : 1;
						CircuitComponent c = this.circuit.getStage(index);
						if (c instanceof Network) {
							int tune = data.getIntExtra("tune", 0);
							String[] rawData = data.getStringArrayExtra("data");
							((Network) c).solve(tune, rawData, this.getResRow().getValues(), this.getCapRow().getValues(), this.getIndRow().getValues());
							this.schematicView.setValues(c.getPrimaryItems(false), index);
							this.schematicView.highlightStage(index);
						}
					} catch (AnalysisException e) {
						UiHelper.showErrorText(this, e.getMessage());
					}
					break;
				}

				case 5: {
					this.simulationSettings = data.getSerializableExtra("settings");
					break;
				}
			}
		}
	}

	@Override
	public final boolean onMenuItemClick(final MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
			case R.string.BtnPopReverse: {
				// Reverse receives spinner positions as ints, while tuning below receives the
				// Solver values themselves.
				intent = new Intent(this, ReverseActivity.class)
						.putExtra("stage", this.circuit.getStage((this.circuit.getLastIndex() == 1) ? 1 : pickedStage()))
						.putExtra("res", this.resTolSpinner.getSelectedItemPosition())
						.putExtra("cap", this.capTolSpinner.getSelectedItemPosition())
						.putExtra("ind", this.indTolSpinner.getSelectedItemPosition());
				startActivity(intent);
				this.finish();
			}
			return true;

			case R.string.TuneHdrTune: {
				final CircuitComponent stage = this.circuit.getStage(pickedStage());
				intent = new Intent(this, TuningActivity.class)
						.putExtra("stage", stage)
						.putExtra("res", getResRow())
						.putExtra("cap", getCapRow())
						.putExtra("ind", getIndRow())
						.putExtra("header", stage.type.toString());
				// Request code 4 routes the tuning result to the Network solve branch in
				// onActivityResult.
				startActivityForResult(intent, 4);
			}
			return true;

			case R.string.PwrInIC: {
				startActivity(new Intent(this, ConverterExplorerActivity.class));
			}
			return true;

			// Falls through to the shared return below.
			case R.string.BtnPopSim: {
				this.onNoOpAction();
			}
			//noinspection FallThrough
			case R.string.BtnPopUpd:
				return true;

			case 2131034249:
				return true;

			case 2131034255: {
				if (this.circuit != null) {
					intent = new Intent(this, ResourceListActivity.class)
							.putExtra("tools", TheApp.serializeToBase64(((Schematic) this.circuit.type).getMeasurements()))
							.putExtra("notes", TheApp.serializeToBase64(((Schematic) this.circuit.type).getNotes()));
					startActivity(intent);
				}
			}
			return true;

			case 2131034271:
				return true;

			case R.string.BtnPopClear: {
				final TextView title = new TextView(this);
				title.setTextAppearance(this, android.R.style.TextAppearance_DialogWindowTitle);
				title.setText(R.string.TtlConfirm);
				title.setGravity(Gravity.CENTER);

				final TextView message = new TextView(this);
				message.setText(R.string.SchMsgClearConfirm);
				message.setGravity(Gravity.CENTER_HORIZONTAL);

				new AlertDialog.Builder(this)
						.setCustomTitle(title)
						.setView(message)
						.setPositiveButton(R.string.BtnTxtOk, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Clearing sets circuit to null; the next savePreferences then
								// stores that empty state in place of the old circuit.
								setCircuit(null);
							}
						})
						.setNegativeButton(R.string.BtnTxtCancel, null)
						.show();
			}
			return true;

			case R.string.BtnPopCharts: {
				openCharts();
			}
			return true;

			case R.string.BtnPopBom: {
				if (this.circuit != null) {
					intent = new Intent(this, BOMActivity.class)
							.putExtra("circuit", this.circuit)
							.putExtra("stage", this.stageIndex);
					startActivity(intent);
				}
			}
			return true;

			case R.string.BtnPopHelp: {
				// With a circuit, help opens under the circuit type's name; without one, it opens
				// the general topic "help" with the title "schematic".
				String r = (this.circuit != null) ? this.circuit.type.name() : "help";
				String t = (this.circuit != null) ? null : "schematic";
				UiHelper.showHelpDialog(this, r, t);
			}
			return true;

			default:
				return false;
		}
	}

	/**
	 * Full computation: calculate() resets the circuit, and the background step fills the table of
	 * every stage from 0 to getLastIndex using the series arrays given to the constructor. The
	 * varargs argument is ignored. On finish or cancel, setCircuit rebuilds the sheets from
	 * scratch.
	 */
	private static final class ElementCalcTask extends ProgressCalcTask {

		private ElementCalcTask(final Activity activity, final double[] rt, final double[] ct, final double[] lt) {
			super(activity, rt, ct, lt);
		}

		@Override
		protected final void calculate() {
			SchematicActivity sa = (SchematicActivity) this.activity;
			// The activity reference can be null, so each step checks it before touching the
			// circuit.
			if (sa != null) {
				sa.circuit.reset();
			}
		}

		protected final Boolean compute(final double[]... v) {
			SchematicActivity sa = (SchematicActivity) this.activity;
			if (sa != null) {
				int count = sa.circuit.getLastIndex();

				for (int i = 0; i <= count; i++) {
					CircuitComponent t = sa.circuit.getStage(i);
					t.computeTable(rt, ct, lt);
				}
			}
			return Boolean.TRUE;
		}

		@Override
		protected final void dismissProgress(final Boolean result) {
			super.dismissProgress(result);
			SchematicActivity sa = (SchematicActivity) this.activity;
			if (sa != null) {
				// Besides redrawing, this resets stageIndex and both settings fields, because a
				// new circuit was computed.
				sa.setCircuit(sa.circuit);
				sa.runningTask = null;
			}
		}

		@Override
		protected Boolean doInBackground(final double[]... v) {
			return compute(v);
		}

		@Override
		protected final void onCancelled() {
			super.onCancelled();
			SchematicActivity sa = (SchematicActivity) this.activity;
			if (sa != null) {
				sa.setCircuit(sa.circuit);
				sa.runningTask = null;
				// Saves again now that runningTask is null, so the finished or partial circuit is
				// stored.
				sa.savePreferences();
			}
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			dismissProgress(result);
		}
	}

	/**
	 * Recomputes the response of every stage after a series change. It keeps the sheet layout and
	 * only refreshes the displayed values through refreshSheet(-1).
	 */
	private static final class ElementBulkTask extends ProgressCalcTask {

		private ElementBulkTask(final Activity activity, final double[] rt, final double[] ct, final double[] lt) {
			super(activity, rt, ct, lt);
		}

		@Override
		protected final void calculate() {
			SchematicActivity sa = (SchematicActivity) this.activity;
			if (sa != null) {
				sa.circuit.reset();
			}
		}

		protected final Boolean computeBulk(final double[]... v) {
			SchematicActivity sa = (SchematicActivity) this.activity;
			if (sa != null) {
				int count = sa.circuit.getLastIndex();

				for (int i = 0; i <= count; i++) {
					CircuitComponent t = sa.circuit.getStage(i);
					t.computeResponse(rt, ct, lt);
				}
			}
			return Boolean.TRUE;
		}

		@Override
		protected final void dismissProgress(final Boolean result) {
			super.dismissProgress(result);
			SchematicActivity sa = (SchematicActivity) this.activity;
			if (sa != null) {
				sa.refreshSheet(-1);
				sa.runningTask = null;
			}
		}

		@Override
		protected Boolean doInBackground(final double[]... v) {
			return computeBulk(v);
		}

		@Override
		protected final void onCancelled() {
			super.onCancelled();
			SchematicActivity sa = (SchematicActivity) this.activity;
			if (sa != null) {
				sa.refreshSheet(-1);
				sa.runningTask = null;
				sa.savePreferences();
			}
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			dismissProgress(result);
		}
	}

	/**
	 * Recomputes after a cascade is chosen in the reset dialog. It rebuilds the stage selector and
	 * refreshes either one sheet or all sheets.
	 */
	private static final class StageCalcTask extends ProgressCalcTask {
		private final int stageIndex;

		private StageCalcTask(final Activity activity, final int stageIndex, final double[] rt, final double[] ct, final double[] lt) {
			super(activity, rt, ct, lt);
			this.stageIndex = stageIndex;
		}

		@Override
		protected final void calculate() {
			SchematicActivity sa = (SchematicActivity) this.activity;
			if (sa != null) {
				sa.circuit.reset();
			}
		}

		protected final Boolean computeStage(final double[]... v) {
			SchematicActivity sa = (SchematicActivity) this.activity;
			if (sa != null) {
				// Example: 0 or -1 recomputes stages 0 to getLastIndex; 2 recomputes stage 2 only.
				if (this.stageIndex <= 0) {
					int count = sa.circuit.getLastIndex();

					for (int i = 0; i <= count; i++) {
						CircuitComponent t = sa.circuit.getStage(i);
						t.computeTable(rt, ct, lt);
					}
				} else {
					CircuitComponent t = sa.circuit.getStage(this.stageIndex);
					t.computeTable(rt, ct, lt);
				}
			}

			return Boolean.TRUE;
		}

		@Override
		protected final void dismissProgress(final Boolean result) {
			super.dismissProgress(result);
			SchematicActivity sa = (SchematicActivity) this.activity;
			if (sa != null) {
				// With more than one stage, showStages checks the first button, which calls
				// setActiveStage(0) before the values are refreshed.
				sa.showStages(sa.circuit);
				sa.refreshSheet(this.stageIndex);
				sa.runningTask = null;
			}
		}

		@Override
		protected Boolean doInBackground(final double[]... v) {
			return computeStage(v);
		}

		@Override
		protected final void onCancelled() {
			super.onCancelled();
			SchematicActivity sa = (SchematicActivity) this.activity;
			if (sa != null) {
				sa.showStages(sa.circuit);
				sa.refreshSheet(this.stageIndex);
				sa.runningTask = null;
				sa.savePreferences();
			}
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			dismissProgress(result);
		}
	}

	/**
	 * Example: -1 pushes new values into every sheet and redraws; 2 updates sheet 2 only and
	 * highlights it.
	 */
	private void refreshSheet(final int stageIndex) {
		if (stageIndex <= 0) {
			int count = this.circuit.getLastIndex();

			for (int i = 0; i <= count; i++) {
				CircuitComponent t = this.circuit.getStage(i);
				this.schematicView.setValues(t.getPrimaryItems(false), i);
			}
			this.schematicView.invalidate();
		} else {
			CircuitComponent t = this.circuit.getStage(stageIndex);
			this.schematicView.setValues(t.getPrimaryItems(false), stageIndex);
			this.schematicView.highlightStage(stageIndex);
		}
	}
}
