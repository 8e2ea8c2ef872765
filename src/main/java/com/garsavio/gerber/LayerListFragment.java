/*
 * Shows the activity's layers as a draggable list in which each row holds a visibility checkbox,
 * the name, a label and a color swatch. The adapter wraps the same list object that
 * GerberActivity.getLayers returns. Reordering, removal, color and visibility changes made here
 * therefore edit the activity's layers directly. The onMove and onRemove callbacks from
 * DragListView update the adapter's data first and then the list view. A row tap opens
 * ColorPickerDialog with the row index as its position, and onColorChanged uses that index to
 * recolor the layer.
 */
package com.garsavio.gerber;

import app.gerber.GerberLayer;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public final class LayerListFragment extends Fragment implements DragListView.DropListener, DragListView.RemoveListener, AdapterView.OnItemClickListener, ColorPickerDialog.OnColorChangeListener {

    /**
     * Builds every row afresh in getView without reusing convertView.
     */
    private static final class LayerAdapter extends BaseAdapter {

        private final ArrayList layers;

        public GerberLayer getItem(int pos) {
            return (GerberLayer) layers.get(pos);
        }

        public void insertLayer(GerberLayer layer, int to) {
            layers.add(to, layer);
            notifyDataSetChanged();
        }

        public void removeLayer(GerberLayer layer) {
            // remove(Object) drops the first element equal to layer.
            layers.remove(layer);
            notifyDataSetChanged();
        }

        LayerAdapter(ArrayList lst) {
            layers = lst;
        }

        public int getCount() {
            return layers.size();
        }

        public long getItemId(int position) {
            // Ids equal positions, so a row's id changes when it is moved.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final Context context = parent.getContext();
            final GerberLayer layer = getItem(position);
            // 36 dp sets the row height and swatch width, and 56 dp the checkbox minimum width,
            // both converted to pixels for this screen.
            final int itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, context.getResources().getDisplayMetrics());
            final int minWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, context.getResources().getDisplayMetrics());
            LinearLayout.LayoutParams params;
            CheckBox checkBox = new CheckBox(context);
            checkBox.setMinWidth(minWidth);
            checkBox.setChecked(layer.visible);
            // The checkbox writes straight into the layer object, so no notify is needed; the row
            // already shows the new state.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton compoundbutton, boolean checked) {
                    layer.visible = checked;
                }
            });

            TextView name = new TextView(parent.getContext(), null, android.R.attr.textAppearanceListItem);
            name.setMinimumHeight(itemHeight);
            name.setGravity(Gravity.CENTER_VERTICAL);
            name.setText(layer.name);
            TextView desc = new TextView(parent.getContext());
            // labelRes is used as a string resource id.
            desc.setText(layer.labelRes);

            View view = new View(context);
            view.setBackgroundColor(layer.color);

            LinearLayout ll_1 = new LinearLayout(context);
            ll_1.setOrientation(LinearLayout.VERTICAL);
            ll_1.addView(name);
            ll_1.addView(desc);
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);

            LinearLayout ll = new LinearLayout(context);
            // Blocking descendant focus keeps the checkbox from taking focus, so taps on the rest
            // of the row still reach onItemClick.
            ll.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            ll.setGravity(Gravity.CENTER_VERTICAL);
            ll.addView(checkBox, params);
            params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 1.0f);
            ll.addView(ll_1, params);
            // The swatch is itemHeight wide, roughly square beside the text.
            params = new LinearLayout.LayoutParams(itemHeight, LinearLayout.LayoutParams.FILL_PARENT);
            ll.addView(view, params);
            ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
            return ll;
        }

    }

    private DragListView listView;
    private LayerAdapter adapter;

    static LayerListFragment newInstance() {
        return new LayerListFragment();
    }

    //-----------------------------------------------------------------------

    public void onMove(int from, int to) {
        // Dropping a row where it started changes nothing.
        if (from != to) {
            GerberLayer layer = adapter.getItem(from);
            // to is applied after removal: moving from 0 to 2 in [A, B, C, D] gives [B, C, D] and
            // then [B, C, A, D].
            adapter.removeLayer(layer);
            adapter.insertLayer(layer, to);
            listView.moveItem(from, to);
        }
    }

    //-----------------------------------------------------------------------

    public void onRemove(int which) {
        GerberLayer layer = adapter.getItem(which);
        adapter.removeLayer(layer);
        listView.removeItem(which);
    }

    //-----------------------------------------------------------------------

    public void onColorChanged(int color, int position) {
        GerberLayer layer = adapter.getItem(position);
        layer.color = color;
        // Rebuilds the rows so the swatch shows the new color.
        adapter.notifyDataSetChanged();
    }

    //-----------------------------------------------------------------------

    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {
        Activity activity = getActivity();
        // The cast assumes the host is a GerberActivity, whose list the adapter then edits.
        GerberActivity gerberActivity = (GerberActivity) getActivity();
        DragListView dragListView = new DragListView(activity, null);
        dragListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listView = dragListView;
        adapter = new LayerAdapter(gerberActivity.getLayers());
        dragListView.setAdapter(adapter);
        dragListView.setDropListener(this);
        dragListView.setRemoveListener(this);
        dragListView.setOnItemClickListener(this);
        return dragListView;
    }

    public void onDestroy() {
        // Drops the view and adapter references so they are not held after the fragment is
        // destroyed.
        listView = null;
        adapter = null;
        super.onDestroy();
    }

    public void onItemClick(AdapterView adapterview, View view, int position, long id) {
        // The row index travels as the dialog's position and comes back in onColorChanged; the
        // dialog shows itself when constructed.
        new ColorPickerDialog(getActivity(), adapter.getItem(position).color, position, this);
    }

}
