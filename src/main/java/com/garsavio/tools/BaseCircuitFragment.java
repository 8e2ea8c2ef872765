/*
 * Static helpers for fragments that build their views in code: dp-to-pixel conversion, a
 * label-and-content table row, selecting all text in an edit field, and a compact arrow toggle
 * whose look depends on its checked state. Subclasses must supply resetState.
 */
package com.garsavio.tools;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

abstract class BaseCircuitFragment
        extends Fragment
{

    static int dpToPx(Context activity, float dp)
    {
        Resources r = activity.getResources();
        // applyDimension multiplies dp by the display density and the cast truncates, so 3 dp at
        // density 1.5 gives 4.5 and then 4 pixels.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return (int) px;
    }

    static TableRow createLabelledRow(Context activity, int labelId, View content)
    {
        TableRow row = new TableRow(activity);

        TextView label = new TextView(activity);
        label.setText(labelId);
        row.addView(label);
        // The cast is valid only because addView has already run and given the label
        // TableRow.LayoutParams; read before adding, the params would not be of that type.
        TableRow.LayoutParams l = (TableRow.LayoutParams) label.getLayoutParams();
        l.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        label.setLayoutParams(l);

        // Width 0 with weight 1 gives the content all row width the label leaves over.
        TableRow.LayoutParams rightHalf = new TableRow.LayoutParams(
                0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
        row.addView(content, rightHalf);

        return row;
    }

    static void focusAndSelectAll(EditText control)
    {
        control.requestFocus();
        control.setText(control.getText());
        control.selectAll();
    }

    static ToggleButton createWireToggle(Context activity)
    {
        ToggleButton wire = new ToggleButton(activity);
        wire.setText("\u2199");
        wire.setTextOff("\u2199");
        wire.setTextOn("\u2197");
        // The TextView minimums and the View minimums are separate limits, so all four are cleared
        // to let the button shrink to its arrow glyph.
        wire.setMinWidth(0);
        wire.setMinHeight(0);
        wire.setMinimumWidth(0);
        wire.setMinimumHeight(0);

        StateListDrawable selectedDrawable = new StateListDrawable();
        ShapeDrawable frame = new ShapeDrawable(new RectShape());
        frame.getPaint().setStyle(Paint.Style.STROKE);
        frame.getPaint().setStrokeWidth(5);
        // The outline takes the button's default text colour, so the frame matches the arrow.
        frame.getPaint().setColor(wire.getTextColors().getDefaultColor());
        // StateListDrawable uses the first entry that matches, so the checked outline must be
        // added before the wildcard entry, which matches every state.
        selectedDrawable.addState(new int[]{android.R.attr.state_checked}, frame);
        TypedValue styledColor = new TypedValue();
        // With resolveRefs true, data holds the resolved colour value, which is used directly as
        // the unchecked background.
        activity.getTheme().resolveAttribute(android.R.attr.textColorHighlight, styledColor, true);
        Drawable backgroundDrawable = new ColorDrawable(styledColor.data);
        selectedDrawable.addState(StateSet.WILD_CARD, backgroundDrawable);
        wire.setBackgroundDrawable(selectedDrawable);

        return wire;
    }

    /*package*/ abstract void resetState();

}
