/*
 * Shows an editor dialog for a component's primary value, with a unit spinner and clipboard copy
 * and paste buttons. The constructor fills the input with the formatted `element.primaryValue` and
 * selects the spinner entry for the element's current unit. It then creates and shows the dialog
 * immediately, so callers receive an already visible dialog. `applyValue` is the single commit
 * path, reached from the OK button, the IME DONE action and Enter-like keys. It parses the text,
 * stores the value and the selected unit into the element, notifies the external listener,
 * dismisses the dialog and hides the keyboard. Choosing a different unit converts the typed number
 * from the previous unit into the new one.
 */
package ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsavio.circuitcalculator.demo.R;

import calc2.ComponentValue;
import calc2.UnitConverter;
import calc2.UnitFormatter;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Value editor for an electric component.
 * When OK is pressed, the value is applied to the element's primary value property.
 */
final class ValueDialog extends AlertDialog.Builder
        implements DialogInterface.OnClickListener, AdapterView.OnItemSelectedListener,
        View.OnClickListener, View.OnKeyListener, TextView.OnEditorActionListener {

    /**
     * Assigned only after `show()` in the constructor; `applyValue` dismisses through it.
     */
    private final AlertDialog dialog;
    private final EditText valueInput;
    private final Spinner unitSpinner;
    private final Activity activity;
    /**
     * Unit that the text in `valueInput` is currently expressed in; `onItemSelected` converts from
     * it and then replaces it.
     */
    private UnitConverter operator;
    private final ComponentValue element;
    /**
     * Stays null unless `setExternalListener` is called, in which case OK and Cancel notify
     * nobody.
     */
    private View.OnClickListener externalClickListener = null;

    /**
     * Initializes a new instance of the {@link ValueDialog} class.
     */
    ValueDialog(Activity activity, String title, boolean windingRes, ComponentValue element, UnitConverter[] units) {
        super(activity);

        this.activity = activity;
        this.element = element;

        final LinearLayout.LayoutParams parMatchWrapCenter = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        final LinearLayout.LayoutParams parWrapMatchCenter = new LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT);
        // Width 0 with weight 1 lets the value input take whatever width the label and the spinner
        // leave over.
        final LinearLayout.LayoutParams parMatchWrapWeightCenter = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        final LinearLayout.LayoutParams parMatchMatchWeightCenter = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);

        // unit spinner
        this.unitSpinner = new Spinner(activity);
        // The spinner positions are the array indexes of `units`. The
        // `setSelection(operator.ordinal())` below therefore relies on `units` being listed in
        // ordinal order.
        unitSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(activity, units));

        // value as string
        this.valueInput = UiHelper.createInputEdit(activity, 1);
        valueInput.setText(UnitFormatter.formatNumber(element.primaryValue));

        // layout content of dialog
        final LinearLayout table = new LinearLayout(activity);
        table.setOrientation(LinearLayout.VERTICAL);
        table.setLayoutParams(parMatchWrapCenter);

        final LinearLayout table2 = new LinearLayout(activity);
        final TextView lbl0 = UiHelper.createRightTextRes(activity, R.string.ElmLblUsed);
        table2.addView(lbl0, parWrapMatchCenter);
        table2.addView(valueInput, parMatchWrapWeightCenter);
        table2.addView(unitSpinner, parWrapMatchCenter);
        table.addView(table2, parMatchWrapCenter);

        // create buttons for copy to/from clipboard
        TypedValue tv = new TypedValue();
        // Resolves the theme's selectable-item background. It is set on both image buttons, so
        // they replace their default background with the themed touch feedback.
        activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true);
        final LinearLayout buttonRow = new LinearLayout(activity, null, android.R.attr.buttonBarStyle);
        View.OnClickListener caller = this;
        // `createToolbarButton` uses the drawable resource as the view id; `onClick(View)` tells
        // copy from paste by these ids.
        ImageButton btnCopy = UiHelper.createToolbarButton(activity, R.drawable.ico_copy, caller);
        btnCopy.setBackgroundResource(tv.resourceId);
        buttonRow.addView(btnCopy, parMatchMatchWeightCenter);
        ImageButton btnPaste = UiHelper.createToolbarButton(activity, R.drawable.ico_paste_top_left, caller);
        btnPaste.setBackgroundResource(tv.resourceId);
        buttonRow.addView(btnPaste, parMatchMatchWeightCenter);
        table.addView(buttonRow);

        // custom dialog title
        final TextView titel = new TextView(activity);
        @SuppressWarnings("deprecation") int style = android.R.style.TextAppearance_DialogWindowTitle;
        titel.setTextAppearance(activity, style);
        String elementName = title + ": " + element.getDisplayName();
        // For example, with `windingRes` true and `stage` 3 the title reads "title: name, <cascade
        // label> 3", joined by a non-breaking space so the number stays with its label.
        titel.setText(windingRes ? (elementName + ", " + activity.getString(R.string.ElmLblCascade) + '\u00A0' + Integer.toString(element.component.stage)) : elementName);
        LinearLayout.LayoutParams relpar = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        titel.setLayoutParams(relpar);
        titel.setGravity(Gravity.CENTER);

        setCustomTitle(titel)
                .setView(table) // inserted between title and button area
                .setPositiveButton(R.string.BtnTxtOk, this)
                .setNegativeButton(R.string.BtnTxtCancel, this);

        // initialize floating-point editor
        valueInput.requestFocus();

        valueInput.setOnKeyListener(this);
        valueInput.setOnEditorActionListener(this);

        // remember current unit operator
        operator = (UnitConverter) element.extraRows;

        // initialize unit spinner with correct operator
        unitSpinner.setSelected(false);
        // Passing false skips the selection animation; the item listener is attached only after
        // this initial position is set.
        unitSpinner.setSelection(operator.ordinal(), false);
        unitSpinner.setOnItemSelectedListener(this);

        // The dialog must be shown before `getButton` below, because AlertDialog buttons are
        // created during `show()`.
        AlertDialog dialog = this.create();

        // show the soft keyboard initially
        Window win = dialog.getWindow();
        if (win != null) {
            win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        dialog.show();

        this.dialog = dialog;
        // applyValue dismisses the dialog itself, and keeps it open on text it cannot read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyValue();
            }
        });
    }

    /**
     * Tries to apply the current value and processes the {@link #externalClickListener}.
     */
    private void applyValue() {

        // try to extract floating-point elmValue
        try {
            // If `parseValue` throws, neither field is assigned, so the element keeps its previous
            // value and unit.
            String text = valueInput.getText().toString();
            element.primaryValue = UnitFormatter.parseValue(text);
            // Stores the unit now selected in the spinner, which matches `operator` after any
            // conversion.
            element.extraRows = unitSpinner.getSelectedItem();
        } catch (NumberFormatException ignore) {
            // Unparsable text keeps the dialog open and notifies no listener.
            return;
        }

        if (externalClickListener != null) {
            // pass editor element with the OK id (never reached if no valid input)
            valueInput.setId(R.string.BtnPropOkId);
            externalClickListener.onClick(valueInput);
        }

        // close dialog and hide keyboard
        dialog.dismiss();
        // The keyboard is hidden after the dismissal, using whatever view currently has focus in
        // the activity.
        UiHelper.hideKeyboard(activity);
    }

    /**
     * Sets a click listener for window's OK and Cancel buttons.
     */
    final void setExternalListener(View.OnClickListener listener) {
        // The listener is read only when a button or key fires, so it can be set after the
        // constructor has already shown the dialog.
        this.externalClickListener = listener;
    }

    @Override
    public final void onClick(DialogInterface dlg, int btn) {

        switch (btn) {

            // The Cancel button keeps the builder's handling, so the dialog closes after this
            // callback without parsing the text.
            case DialogInterface.BUTTON_NEGATIVE: // invoked Cancel button
                if (externalClickListener != null) {
                    valueInput.setId(R.string.BtnPropCancelId);
                    externalClickListener.onClick(valueInput);
                }
                UiHelper.hideKeyboard(activity);
                break;

            case DialogInterface.BUTTON_POSITIVE: // invoked ok-button to apply elmValue
                applyValue();
                break;
        }
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // `createInputEdit` configured the DONE action, so the keyboard's Done key commits like
        // OK.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            applyValue();
            return true;
        }
        return false;
    }

    // change unit; called when a new unit is selected
    @Override
    public final void onItemSelected(AdapterView av, View elementView, int pos, long id) {

        // need to convert value between two operators
        UnitConverter into = (UnitConverter) av.getSelectedItem();

        try {
            String text = valueInput.getText().toString();
            double value = UnitFormatter.parseValue(text);
            // Converts the number from the previous unit `operator` into the newly chosen unit
            // `into`, so the edited quantity stays the same while its unit changes.
            double convertedValue = into.convert(value, operator);
            valueInput.setText(UnitFormatter.formatNumber(convertedValue));
        } catch (NumberFormatException ignore) {
            // conversion or parsing failed; clear input field
            valueInput.setText("");
        }

        // select all and remember new operator
        valueInput.selectAll();
        // `operator` is updated even when parsing failed, so later text is read in the newly
        // chosen unit.
        operator = into;
    }

    @Override
    public final void onNothingSelected(AdapterView av) {
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        // Reacting only to key-down commits once per press instead of also on key-up.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                // The media-next key commits just like Enter and keypad Enter.
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    applyValue();
                    return true;
            }
        }

        return false;
    }

    @Override
    public final void onClick(View view) {

        switch (view.getId()) {

            case R.drawable.ico_copy: // copies current value as plain text to clipboard
                String text = valueInput.getText().toString();
                // Empty text is not copied and no toast appears; otherwise a success toast shows
                // the copied text for 4 seconds.
                if (!text.isEmpty()) {
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        ClipData clip = ClipData.newPlainText(null, text);
                        clipboard.setPrimaryClip(clip);

                        UiHelper.showSuccessText(activity, activity.getString(R.string.CalcMsgCopy1, text));
                    }
                }
                break;

            case R.drawable.ico_paste_top_left: // pastes from clipboard if it contains plain text
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null && clipboard.hasPrimaryClip()) {
                    ClipDescription descript = clipboard.getPrimaryClipDescription();
                    // Only plain-text clips are accepted; the first item's text replaces the input
                    // and is selected, so the next keystroke overwrites it.
                    if (descript != null && descript.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                        ClipData elementary = clipboard.getPrimaryClip();
                        if (elementary != null) {
                            final ClipData.Item item = elementary.getItemAt(0);
                            valueInput.setText(item.getText().toString());
                            valueInput.selectAll();
                        }
                    }
                }
                break;
        }
    }
}
