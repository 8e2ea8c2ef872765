/*
 * Builds and immediately shows a dialog for editing one ARGB color with four sliders, and reports
 * the result to a listener when OK is pressed. The constructor splits the starting color into its
 * red, green, blue and alpha bytes. It gives each channel a labelled 0–255 seek bar and places
 * them beside a square preview. Each slider move rewrites only its own byte in the shared color
 * field and repaints the preview. The OK handler passes that field and the caller's position back
 * unchanged.
 */
package com.garsavio.gerber;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garsavio.circuitcalculator.demo.R;

final class ColorPickerDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener, SeekBar.OnSeekBarChangeListener {

    public interface OnColorChangeListener {
        void onColorChanged(int color, int position);
    }

    /**
     * Opaque value supplied by the caller and handed back with the color, so the caller can tell
     * which item was edited.
     */
    private final int position;
    private final OnColorChangeListener listener;
    private final View preview;
    /**
     * Current ARGB value; every slider move updates it and OK reports it.
     */
    private int color;

    /**
     * i becomes the seek bar id that onProgressChanged switches on, j is the starting byte value
     * and k the label's string resource; the seek bar gets weight 1 and zero width so it fills the
     * row beside the label.
     */
    private TableRow createChannelRow(int i, int j, int k) {
        TextView textview = new TextView(getContext());
        textview.setText(k);
        textview.setTypeface(Typeface.DEFAULT_BOLD);
        textview.setGravity(Gravity.END | Gravity.CENTER);
        textview.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));

        SeekBar seekbar = new SeekBar(getContext());
        seekbar.setId(i);
        seekbar.setMax(255);
        seekbar.setProgress(j);
        seekbar.setOnSeekBarChangeListener(this);
        seekbar.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1.0f));

        TableRow tablerow = new TableRow(getContext());
        tablerow.addView(textview);
        tablerow.addView(seekbar);
        return tablerow;
    }

    public ColorPickerDialog(Context context, int i, int j, OnColorChangeListener onColorChangeListener) {
        super(context);
        listener = onColorChangeListener;
        color = i;
        position = j;
        preview = new View(getContext());
        // 36 dp is converted to pixels so the preview square has the same physical size on every
        // screen density.
        int k = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, getContext().getResources().getDisplayMetrics());
        preview.setLayoutParams(new LinearLayout.LayoutParams(k, k));
        preview.setBackgroundColor(i);

        TableLayout tablelayout = new TableLayout(getContext());
        // Shift then mask isolates one byte, since >>> binds tighter than &: for 0x80FF4020, i >>>
        // 16 is 0x80FF and & 0xff leaves 0xFF for red.
        tablelayout.addView(createChannelRow(1, 0xff & i >>> 16, R.string.LblRed));
        tablelayout.addView(createChannelRow(2, 0xff & i >>> 8, R.string.LblGreen));
        tablelayout.addView(createChannelRow(3, 0xff & i >>> 0, R.string.LblBlue));
        // Alpha sits in the top byte, so the id 4 seek bar edits bits 24 to 31.
        tablelayout.addView(createChannelRow(4, 0xff & i >>> 24, R.string.LblOpacity));

        LinearLayout linearlayout = new LinearLayout(getContext());
        linearlayout.setGravity(Gravity.CENTER_VERTICAL);
        linearlayout.addView(tablelayout, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        linearlayout.addView(preview);
        // The dialog is created and shown from the constructor, so callers only construct it;
        // there is no negative button, and dismissing it any other way never calls the listener.
        setTitle(R.string.TtlColor)
                .setView(linearlayout)
                .setPositiveButton(R.string.BtnTxtOk, this)
                .create().show();
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        listener.onColorChanged(color, position);
        dialogInterface.dismiss();
    }

    public void onProgressChanged(SeekBar seekbar, int i, boolean flag) {
        int j = color;
        switch (seekbar.getId()) {
            // An unknown id leaves the color unchanged.
            default:
                break;

            case 1:
                // The mask clears the red byte before ORing the new one in; with color 0xFF123456
                // and i = 0xAB the result is 0xFFAB3456. Because setMax(255) bounds i, the shift
                // never spills into a neighbouring byte.
                j = j & 0xff00ffff | i << 16;
                break;

            case 2:
                j = j & 0xffff00ff | i << 8;
                break;

            case 3:
                j = j & 0xffffff00 | i;
                break;

            case 4:
                // Keeps the RGB bytes and writes alpha on top; any i of 128 or more makes the int
                // negative, which is how Android color ints hold high alpha.
                j = j & 0xffffff | i << 24;
                break;
        }
        color = j;
        preview.setBackgroundColor(j);
    }

    public void onStartTrackingTouch(SeekBar seekbar) {
    }

    public void onStopTrackingTouch(SeekBar seekbar) {
    }

}
