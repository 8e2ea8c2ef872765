package ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garsavio.circuitcalculator.demo.R;

import calc2.ComponentValue;
import calc2.Solver;
import calc2.UnitConverter;
import calc2.UnitFormatter;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Editor for one component value. A value that carries its unit (a {@link UnitConverter} in
 * {@code extraRows}) is handed on to {@link ValueDialog}, which converts between the units of
 * that kind. Any other value is edited as a number; resistors, capacitors and inductors also
 * offer the standard values of their series that bracket the current value.
 * <p>
 * OK stores the typed value as the value's {@code primaryValue} and passes a view with id
 * {@code R.string.BtnPropOkId} to the listener; Cancel passes one with id
 * {@code R.string.BtnPropCancelId} and leaves the value unchanged.
 */
public final class PropertyDialog implements DialogInterface.OnClickListener, View.OnClickListener {

    private final Activity activity;
    private final View.OnClickListener listener;
    private final ComponentValue value;
    private final EditText valueInput;

    /**
     * Shows the editor for {@code value}.
     *
     * @param listener gets the OK or Cancel view; may be null
     * @param cascade  shows the cascade count of the value's component in the title
     * @param res      series offered for resistors (kinds 1, 2), or null
     * @param cap      series offered for capacitors (kinds 4 to 6), or null
     * @param ind      series offered for inductors (kinds 7 to 10), or null
     */
    public static void show(Activity activity, View.OnClickListener listener, boolean cascade, ComponentValue value, Solver res, Solver cap, Solver ind) {
        final String title = activity.getString(R.string.TtlValues);
        if (value.extraRows instanceof UnitConverter) {
            final UnitConverter unit = (UnitConverter) value.extraRows;
            final UnitConverter[] units = (UnitConverter[]) ((Enum) unit).getDeclaringClass().getEnumConstants();
            new ValueDialog(activity, title, cascade, value, units).setExternalListener(listener);
        } else {
            new PropertyDialog(activity, listener, title, cascade, value, seriesOf(value.kind, res, cap, ind));
        }
    }

    /**
     * The series that goes with a kind of value: resistors, capacitors or inductors; null for
     * other kinds.
     */
    static Solver seriesOf(int kind, Solver res, Solver cap, Solver ind) {
        switch (kind) {
            case 1:
            case 2:
                return res;
            case 4:
            case 5:
            case 6:
                return cap;
            case 7:
            case 8:
            case 9:
            case 10:
                return ind;
        }
        return null;
    }

    private PropertyDialog(Activity activity, View.OnClickListener listener, String title, boolean cascade, ComponentValue value, Solver series) {
        this.activity = activity;
        this.listener = listener;
        this.value = value;

        final LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);

        final LinearLayout valueRow = new LinearLayout(activity);
        valueRow.addView(UiHelper.createRightTextRes(activity, R.string.ElmLblUsed), new LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT));
        valueInput = UiHelper.createInputEdit(activity, 1);
        valueInput.setText(shownValue(value));
        valueRow.addView(valueInput, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        content.addView(valueRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        if (series != null) {
            // the standard values next to the current one; a tap puts one into the editor
            final double[] bracket = new double[2];
            final int count = Solver.findBracket(value.primaryValue, series.getValues(), bracket);
            final LinearLayout seriesRow = new LinearLayout(activity);
            seriesRow.addView(UiHelper.createRightText(activity, activity.getString(R.string.CalcLblStandard) + " " + series.name()), new LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT));
            for (int i = 0; i < count; i++) {
                final String text = UnitFormatter.formatNumber(bracket[i]);
                final Button b = UiHelper.createBorderlessButton(activity, text, View.NO_ID, this);
                b.setTag(text);
                seriesRow.addView(b, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            }
            content.addView(seriesRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }

        String heading = title + ": " + value.getDisplayName();
        if (cascade) {
            heading += ", " + activity.getString(R.string.ElmLblCascade) + '\u00A0' + value.component.stage;
        }

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(heading)
                .setView(content)
                .setPositiveButton(R.string.BtnTxtOk, this)
                .setNegativeButton(R.string.BtnTxtCancel, this)
                .create();
        final Window win = dialog.getWindow();
        if (win != null) {
            win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        valueInput.requestFocus();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PropertyDialog.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            }
        });
    }

    /**
     * The value as the screen shows it, with its prefix and unit; numbers of other kinds stay
     * plain. parseValue reads each back, "V/μs" once it stands for its mega prefix.
     */
    private static String shownValue(ComponentValue value) {
        switch (value.kind) {
            case -18:
            case -19:
                return UnitFormatter.formatHertz(value.primaryValue);
            case -20:
                return UnitFormatter.formatMicrovolts(value.primaryValue);
            case -21:
                return UnitFormatter.formatVoltsPerHertz(value.primaryValue);
            case -22:
                return UnitFormatter.formatAmpsPerHertz(value.primaryValue);
            case -24:
                return UnitFormatter.formatSeconds(value.primaryValue);
            case -3:
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                return value.formatShortValue();
        }
        return UnitFormatter.formatNumber(value.primaryValue);
    }

    /** A standard value was tapped: it replaces the text of the editor. */
    @Override
    public void onClick(View view) {
        valueInput.setText((String) view.getTag());
        valueInput.selectAll();
    }

    @Override
    public void onClick(DialogInterface dlg, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            try {
                value.primaryValue = UnitFormatter.parseValue(valueInput.getText().toString().replace(activity.getString(R.string.LblVoltuS), activity.getString(R.string.LblFM)));
            } catch (NumberFormatException e) {
                UiHelper.showErrorText(activity, e.getMessage());
                return;
            }
            valueInput.setId(R.string.BtnPropOkId);
        } else {
            valueInput.setId(R.string.BtnPropCancelId);
        }
        if (listener != null) {
            listener.onClick(valueInput);
        }
        UiHelper.hideKeyboard(activity);
        dlg.dismiss();
    }
}
