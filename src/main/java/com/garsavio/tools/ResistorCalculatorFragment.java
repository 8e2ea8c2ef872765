package com.garsavio.tools;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import schematic.Component;
import schematic.SchematicElement;
import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.Solver;
import calc2.Tolerance;
import calc2.ScaledUnit;
import calc2.UnitFormatter;
import ui2.PropertyDialog;
import ui2.SchematicView;
import ui2.SchematicView.SchematicListener;
import ui2.UiHelper;

import java.util.ArrayList;

/**
 * Tool to calculate the series resistor of an LED string and the resulting current and power
 */
public final class ResistorCalculatorFragment extends BaseCircuitFragment implements SchematicListener,
        View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Dialog for editing the LED string: the first field is read as volts into part.primaryValue
     * and the second as a count into part.secondaryValue. The result goes to the listener as
     * valueField, carrying the id R.string.BtnPropOkId or R.string.BtnPropCancelId.
     */
    private static final class ResistorEditDialog extends AlertDialog.Builder implements View.OnClickListener,
            View.OnKeyListener, TextView.OnEditorActionListener {
        private final EditText valueField;
        private final EditText countField;
        private final Spinner toleranceSpinner;
        final ComponentValue part;
        private final AlertDialog dialog;
        private final Activity activity;
        private View.OnClickListener onOkListener = null;

        /**
         * The constructor builds and shows the dialog at once, so the caller attaches its listener
         * after construction. That is still before the user can press a button.
         */
        ResistorEditDialog(Activity activity, ComponentValue value) {
            super(activity);
            this.activity = activity;
            this.part = value;
            ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            // add LED voltage
            valueField = UiHelper.createInputEdit(activity, 1);
            valueField.setText(UnitFormatter.formatVolts(value.primaryValue));
            // add LED count
            countField = UiHelper.createInputEdit(activity, 2);
            countField.setText(UnitFormatter.formatNumber(value.secondaryValue));
            // create selector for tolerance list
            toleranceSpinner = new Spinner(activity);
            toleranceSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(activity, Tolerance.values()));
            // Preselects the entry pickClosestValue returns for the current value. Its ordinal
            // equals the spinner position because the adapter is built from the same
            // Tolerance.values() order.
            toleranceSpinner.setSelection(((Enum<?>) UnitFormatter.pickClosestValue(Tolerance.values(),
                    value.primaryValue, 4)).ordinal());
            // create layout with component value and tolerance
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(param);
            // create component value row
            LinearLayout row = new LinearLayout(activity);
            // add label
            TextView label = new TextView(activity);
            label.setText(R.string.ElmLblUsed);
            row.addView(label);
            // Zero width with weight 1 gives the value field whatever width the label, spinner and
            // count leave in the row.
            row.addView(valueField, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            row.addView(toleranceSpinner);
            // add LED count
            label = new TextView(activity);
            label.setText(R.string.CalcLblCount);
            row.addView(label);
            row.addView(countField);
            layout.addView(row, param);
            // create dialog title
            TextView title = new TextView(activity);
            title.setTextAppearance(activity, android.R.style.TextAppearance_DialogWindowTitle);
            title.setText(activity.getString(R.string.TtlLed));
            title.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            title.setGravity(Gravity.CENTER);
            // The buttons get null listeners here and real ones after show(). A press therefore
            // runs only this class's onClick instead of the builder's auto-dismiss, and the dialog
            // stays open when input does not parse.
            setCustomTitle(title).setView(layout).setPositiveButton(R.string.BtnTxtOk, null)
                    .setNegativeButton(R.string.BtnTxtCancel, null);
            valueField.requestFocus();
            // setup event listeners
            valueField.setOnKeyListener(this);
            valueField.setOnEditorActionListener(this);
            // Visible soft input state opens the keyboard together with the dialog, since the
            // value field already has focus.
            AlertDialog d = create();
            Window w = d.getWindow();
            if (w != null) {
                w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
            d.show();
            // getButton only returns the buttons once the dialog is shown. The ids let the shared
            // onClick tell OK from Cancel.
            d.getButton(DialogInterface.BUTTON_POSITIVE).setId(DialogInterface.BUTTON_POSITIVE);
            d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(this);
            d.getButton(DialogInterface.BUTTON_NEGATIVE).setId(DialogInterface.BUTTON_NEGATIVE);
            d.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(this);
            this.dialog = d;
        }

        /**
         * Handle dialog apply button
         */
        private void commitEdit() {
            try {
                // The voltage is scaled by the multiplier of the selected tolerance item. If the
                // count then fails to parse, primaryValue has already been overwritten while the
                // dialog stays open.
                part.primaryValue = UnitFormatter.parseScaledValue(valueField.getText().toString(),
                        ((ScaledUnit) toleranceSpinner.getSelectedItem()).getFactor());
                // The count is floored and kept at least 1, so "2.7" becomes 2 and "0.4" becomes
                // 1. This keeps LED voltage times count positive in applyEdit.
                part.secondaryValue = Math.max(1.0, Math.floor(
                        UnitFormatter.parseValue(countField.getText().toString())));
            } catch (NumberFormatException ex) {
                return;
            }
            // check is listener is attached
            if (onOkListener != null) {
                // if is, imitate Ok button click
                valueField.setId(R.string.BtnPropOkId);
                onOkListener.onClick(valueField);
            }
            // dismiss current dialog window
            dialog.dismiss();
            // hide software keyboard
            UiHelper.hideKeyboard(activity);
        }

        /**
         * Without a listener the edited values still land in part, but nobody is told about them.
         */
        final void setOkListener(View.OnClickListener listener) {
            onOkListener = listener;
        }

        @Override
        public final void onClick(View v) {
            // Ids are the ones set on the dialog buttons right after show().
            switch (v.getId()) {
                case DialogInterface.BUTTON_POSITIVE: // Ok button
                    commitEdit();
                    break;
                case DialogInterface.BUTTON_NEGATIVE: // Cancel button
                    // set Id for cancel button
                    valueField.setId(R.string.BtnPropCancelId);
                    // imitate Cancel button click
                    onOkListener.onClick(valueField);
                    // dismiss current dialog window
                    dialog.dismiss();
                    // hide software keyboard
                    UiHelper.hideKeyboard(activity);
            }
        }

        @Override
        public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // check if submit action was pressed
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // if submit action was pressed, commit edit
                commitEdit();
                // return true as action was processed
                return true;
            }
            // else, return false as action was not processed
            return false;
        }

        /**
         * Only ACTION_DOWN commits, so the matching key-up does not commit a second time.
         */
        @Override
        public final boolean onKey(View view, int key, KeyEvent event) {
            // react on key press only
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // check if action is submit
                switch (key) {
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                        commitEdit();
                        return true;
                }
            }
            return false;
        }
    }


    // selector of the resistor series
    private Spinner seriesSpinner = null;
    // supply voltage
    private double supplyVoltage = 5;
    // LED current
    private double ledCurrent = 0.005;
    // voltage drop of a single LED
    private double ledVoltage = 1.5;
    // number of LEDs in series
    private double ledCount = 1;
    // calculated resistor value
    private double resistorNominal = 700;
    // resistor value taken from the selected series
    private double resistorActual = 680;
    // schematic view
    private SchematicView schematicView;
    // value of the component being edited
    private ComponentValue editedPart = null;

    /**
     * The names must match the schematic labels so each value lands on its symbol. "A" shows the
     * target current, while "I" shows the current the chosen series resistor really gives. With
     * defaults, I = (5 - 1 × 1.5) / 680 ≈ 5.15 mA, the resistor power W = 3.5² / 680 ≈ 18 mW, and
     * each LED takes 1.5 V × 5.15 mA ≈ 7.7 mW.
     */
    private ArrayList buildComponents() {
        // create list with values of the schematic components
        ArrayList elements = new ArrayList();
        elements.add(new ComponentValue(null, "A", -12,
                ledCurrent, ledCurrent));
        elements.add(new ComponentValue(null, "V", -11,
                supplyVoltage, supplyVoltage));
        elements.add(new ComponentValue(null, "R", 1,
                resistorNominal, resistorActual));
        elements.add(new ComponentValue(null, "LED", -49,
                // LED count and voltage of a single LED
                UnitFormatter.formatNumber(ledCount) + " \u00D7 " +
                UnitFormatter.formatVolts(ledVoltage)));

        elements.add(new ComponentValue(null, "I", -12,
                // actual current by Ohm's law
                (supplyVoltage - ledCount * ledVoltage) / resistorActual,
                (supplyVoltage - ledCount * ledVoltage) / resistorActual));
        // show resistor power
        elements.add(new ComponentValue(null, "W", -49,
                UnitFormatter.formatWatts((supplyVoltage - ledCount * ledVoltage) * // Vr
                        (supplyVoltage - ledCount * ledVoltage) / resistorActual)));
        // show power of each LED
        elements.add(new ComponentValue(null, "P", -49,
                UnitFormatter.formatNumber(ledCount) + " \u00D7 " +
                UnitFormatter.formatWatts(ledVoltage * (supplyVoltage - ledCount * ledVoltage) / resistorActual)));
        // show total LED power
        elements.add(new ComponentValue(null, "O", -49,
                UnitFormatter.formatWatts(ledCount * ledVoltage *
                        (supplyVoltage - ledCount * ledVoltage) / resistorActual)));
        return elements;
    }

    private Solver selectedSeries() {
        // get selected part series
        return (Solver) seriesSpinner.getSelectedItem();
    }

    /**
     * Every check runs before any field changes, so a thrown AnalysisException leaves the state
     * unchanged. The rule kept is supplyVoltage > ledCount × ledVoltage, which keeps the resistor
     * value positive. Unknown names are ignored.
     */
    private void applyEdit(String name, double primaryValue,
                           double secondaryValue, double[] series) throws AnalysisException {
        // check input value
        if (primaryValue <= 0.0) { // check if value is out of range
            // throw exception - value is too small
            String err = TheApp.formatString(R.string.SchExInvalidVal1, name);
            throw new AnalysisException(err);
        }

        switch (name) {
            // The entered resistor is taken as-is, not snapped to the series. The supply is then
            // solved so the target current holds: for R = 1000, I = 5 mA and one 1.5 V LED, V =
            // 6.5 V.
            case "R":
                // supply voltage follows the resistor value
                this.resistorNominal = primaryValue;
                this.resistorActual = primaryValue;
                this.supplyVoltage = primaryValue * ledCurrent + ledCount * ledVoltage;
                break;
            // Nominal resistor value is (V - n × Vf) / I. With defaults that is (5 - 1.5) / 0.005
            // = 700 Ω, and actual is the series value nearest to it.
            case "V":
                // supply voltage must exceed the LED voltage drop
                if (primaryValue <= ledCount * ledVoltage) {
                    // throw exception - source voltage is too low
                    String err = TheApp.formatString(R.string.SchExMustGreaterThan1,
                            UnitFormatter.formatVolts(ledCount * ledVoltage));
                    throw new AnalysisException(err);
                }
                this.supplyVoltage = primaryValue;
                // memorize resistor value without tolerance
                this.resistorNominal = (supplyVoltage - ledCount * ledVoltage) / ledCurrent;
                // nearest value from the selected series
                this.resistorActual = Solver.roundToSeries((supplyVoltage - ledCount * ledVoltage) / ledCurrent, series);
                break;
            // The new voltage and count are checked against the current supply before either is
            // stored.
            case "LED":
                // check value of LED props
                if (supplyVoltage <= primaryValue * secondaryValue) {
                    // throw exception - LED voltage drop is too high
                    String err = TheApp.formatString(R.string.SchExMustLessThan1,
                            UnitFormatter.formatVolts(supplyVoltage));
                    throw new AnalysisException(err);
                }
                // memorize LED drop voltage
                this.ledVoltage = primaryValue;
                // memorize LED count
                this.ledCount = secondaryValue;
                // memorize resistor value without tolerance
                this.resistorNominal = (supplyVoltage - ledCount * ledVoltage) / ledCurrent;
                // nearest value from the selected series
                this.resistorActual = Solver.roundToSeries((supplyVoltage - ledCount * ledVoltage) / ledCurrent, series);
                break;
            // Current is already known to be positive from the check above, and the
            // supply-versus-LED rule is unaffected. Only the resistor is recomputed.
            case "A":
                // memorize LED current
                this.ledCurrent = primaryValue;
                // memorize resistor value without tolerance
                this.resistorNominal = (supplyVoltage - ledCount * ledVoltage) / ledCurrent;
                // nearest value from the selected series
                this.resistorActual = Solver.roundToSeries((supplyVoltage - ledCount * ledVoltage) / ledCurrent, series);
                break;
            default:
                break;
        }
    }

    private void refreshSchematic() {
        // setup component values
        schematicView.setValues(buildComponents(), 0);
        // refresh schematic view
        schematicView.invalidate();
    }

    @Override
    public final void onSelectionChanged(int type) {
    }

    /**
     * LED props open the custom dialog, and the other parts use PropertyDialog with the selected
     * series. Both report back through this fragment's onClick, where editedPart is applied and
     * then cleared.
     */
    @Override
    public final void onElementTapped(int type, SchematicElement element) {
        // check if component was tapped
        if (element instanceof Component) {
            // get tapped component name
            String name = ((Component) element).getLabel();
            switch (name) {
                case "A":
                    editedPart = new ComponentValue(null, name, -12,
                            ledCurrent, ledCurrent);
                    break;
                case "R":
                    editedPart = new ComponentValue(null, name, 1,
                            resistorNominal, resistorActual);
                    break;
                case "V":
                    editedPart = new ComponentValue(null, name, -11,
                            supplyVoltage, supplyVoltage);
                    break;
                case "LED":
                    editedPart = new ComponentValue(null, name, -11,
                            ledCount, ledVoltage);
                    // request edit dialog to edit LED props
                    new ResistorEditDialog(getActivity(), editedPart)
                            .setOkListener(this);
                    return;
                default:
                    break;
            }

            if (editedPart != null) {
                // show properties dialog
                PropertyDialog.show(getActivity(), this, false,
                        editedPart, selectedSeries(), null, null);
            }
        }
    }

    /**
     * Same defaults as the field initializers: (5 - 1 × 1.5) / 0.005 = 700 Ω nominal, 680 Ω
     * actual. The series spinner must already exist.
     */
    @Override
    final void resetState() {
        supplyVoltage = 5.0;
        ledCurrent = 0.005;
        ledVoltage = 1.5;
        ledCount = 1;
        resistorNominal = 700.0;
        resistorActual = 680.0;
        seriesSpinner.setSelected(false);
        seriesSpinner.setSelection(Solver.E24.ordinal(),
                false);
        refreshSchematic();
    }

    /**
     * Only the OK id applies the edit. Cancel and any other click just drop editedPart. Errors are
     * shown and leave the previous values in place.
     */
    @Override
    public final void onClick(View v) {
        if (v.getId() == R.string.BtnPropOkId) {
            // check if modifying element is exist
            if (editedPart != null) {
                // if element is exist, modify it with edited properties and save state
                try {
                    // apply edited values
                    applyEdit(editedPart.name, editedPart.primaryValue,
                            editedPart.secondaryValue, selectedSeries().getValues());
                    // refresh schematic view
                    refreshSchematic();
                } catch (AnalysisException ex) {
                    // show error message
                    UiHelper.showErrorText(getActivity(), ex.getMessage());
                }
            }
        }
        // clear edited item
        editedPart = null;
    }

    /**
     * Coordinates are in the schematic's own units, bounded by the 325 × 190 extent passed to
     * setSchematic. The text labels share names with the result entries in buildComponents.
     */
    @Override
    public final View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle state) {
        Activity activity = getActivity();
        ArrayList elements = new ArrayList();
        // create supply voltage
        elements.add(new schematic.Component(25.0F, 50.0F, SchematicElement.VOLTAGE_SOURCE, "V",
                30.0F, 5.0F, 30.0F, -15.0F));
        // create LED current meter
        elements.add(new schematic.Component(75.0F, 100.0F, SchematicElement.AMMETER, "A",
                -5.0F, 50.0F, 0.0F, 30.0F, 2));
        // create LED string
        elements.add(new schematic.Component(150.0F, 100.0F, SchematicElement.LED, "LED",
                60.0F, 50.0F, 60.0F, 30.0F));
        // create resistor symbol
        elements.add(new schematic.Component(200.0F, 75.0F, SchematicElement.RESISTOR_VERTICAL, "R",
                20.0F, -20.0F, 20.0F, -40.0F));
        // create upper wire
        elements.add(new schematic.Polyline(
                new float[]{25.0F, 25.0F, 200.0F}, new float[]{25.0F, 0.0F, 0.0F}));
        // create left lower wire
        elements.add(new schematic.Polyline(
                new float[]{25.0F, 25.0F},
                new float[]{75.0F, 100.0F}));
        // create result labels
        elements.add(new schematic.TextLabel("I", 75.0F, 10.0F));
        elements.add(new schematic.TextLabel("P", 210.0F, 110.0F));
        elements.add(new schematic.TextLabel("O", 210.0F, 90.0F));
        // Result labels "I", "P", "O" and "W" receive the computed current and power values.
        elements.add(new schematic.TextLabel("W", 220.0F, 15.0F));

        // create series spinner
        seriesSpinner = new Spinner(activity);
        // The spinner has to exist before resetState, which sets its selection.
        seriesSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(activity,
                // get array of component series
                Solver.values()));

        // create schematic view and attach this fragment to it as listener
        schematicView = new SchematicView(activity, this, true);
        schematicView.setSchematic(elements, 0.0F, 0.0F, 325.0F, 190.0F);

        // put schematic diagram onto default state
        resetState();

        // create layout to place schematic and series selector
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        // create resistor series section
        LinearLayout row = new LinearLayout(activity);
        // add label to series selector
        TextView label = new TextView(activity);
        label.setText(R.string.SchLblResTol);
        label.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        label.setTypeface(null, Typeface.BOLD);

        row.addView(label, new LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT));
        row.addView(seriesSpinner, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));

        layout.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        layout.addView(schematicView, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        // add event listeners for input controls
        seriesSpinner.setOnItemSelectedListener(this);
        // ADJUST_NOTHING lets the keyboard overlay the screen instead of resizing the schematic.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // return parent layout as result of view creation
        return layout;
    }

    /**
     * Snaps from the nominal value rather than the current actual one, so switching between series
     * never compounds earlier rounding. Supply, current and LED props stay as they are.
     */
    @Override
    public final void onItemSelected(AdapterView parent, View view, int pos, long id) {
        // pick resistor value from the selected series
        double act = this.resistorNominal;
        double[] series = ((Solver) seriesSpinner.getSelectedItem()).getValues();
        this.resistorActual = Solver.roundToSeries(act, series);
        // refresh schematic
        refreshSchematic();
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {

    }
}
