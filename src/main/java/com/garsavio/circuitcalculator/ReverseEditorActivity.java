/*
 * Shows the details of one circuit stage, which arrives as a serialized CircuitComponent in the
 * launching intent's "stage" extra. onCreate builds the whole view tree in code: a title bar with
 * return and help buttons, a scrolling table of the stage's secondary label/value rows, and a list
 * of its enabled primary values. populateTable fills the table and refreshItems fills
 * ReverseAdapter, which builds each list row. Both read the stage, so they run only after it is
 * loaded. Tapping a list row opens an ElementDialog on that value.
 */
package com.garsavio.circuitcalculator;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garsavio.circuitcalculator.demo.R;

import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.InfoRow;
import ui2.ElementDialog;
import ui2.UiHelper;

import java.util.ArrayList;

public final class ReverseEditorActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Set once in onCreate from the intent. populateTable and refreshItems read it, so neither may
     * run before that assignment.
     */
    private CircuitComponent stage;
    private ReverseAdapter adapter;
    private TableLayout table;

    /**
     * The theme must be set before super.onCreate, and the no-title feature must be requested
     * before setContentView, or the window ignores them.
     */
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {

        // set theme
        setTheme(TheApp.getAppThemeResId());

        // hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // call inherited
        super.onCreate(savedInstanceState);

        // get the stage from the intent
        this.stage = (CircuitComponent) this.getIntent().getSerializableExtra("stage");

        // create layout as needed
        final LinearLayout layoutVert = new LinearLayout(this);
        layoutVert.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        layoutVert.setOrientation(LinearLayout.VERTICAL);

        // set up the layout params for the layout elements
        final LinearLayout.LayoutParams paramsItem = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // draw the title bar
        final LinearLayout groupTitle = new LinearLayout(this);
        groupTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // the layout params for the Options Title elements
        final LinearLayout.LayoutParams paramsOptionsTitle = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);

        // the layout elements
        groupTitle.addView(UiHelper.createToolbarButton(this, R.drawable.ico_return, this));
        final TextView textTitle = new TextView(this);
        textTitle.setTextAppearance(this, android.R.style.TextAppearance_DialogWindowTitle);
        textTitle.setText(R.string.TtlInfo);
        textTitle.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        // The title gets zero width with weight 1, so it takes all the space left between the two
        // fixed toolbar buttons.
        groupTitle.addView(textTitle, paramsOptionsTitle);
        groupTitle.addView(UiHelper.createToolbarButton(this, R.drawable.ico_help, this));

        // create the layout
        layoutVert.addView(groupTitle, paramsItem);

        // create the list of values
        this.adapter = new ReverseAdapter();
        final ListView listValues = new ListView(this);
        listValues.setAdapter(this.adapter);
        listValues.setOnItemClickListener(this);

        // create the table for circuit parameters
        this.table = new TableLayout(this);
        this.table.setStretchAllColumns(true);
        // Both the table and the stage must already exist here, because populateTable adds rows to
        // this.table from the stage's secondary items.
        this.populateTable();

        // scroller for the parameter list
        final ScrollView scroller = new ScrollView(this);
        scroller.addView(this.table);

        // In landscape, parameters and values sit side by side in two equal-weight panes.
        // Otherwise they are stacked vertically.
        if (TheApp.isLandscape()) {

            // Converts 2 dp to pixels for the current screen density. Each pane gets this margin
            // on its inner edge, so the gap between them is 4 dp in total.
            final int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f, this.getResources().getDisplayMetrics());

            final ViewGroup panvarsContainer = new LinearLayout(this);
                final LinearLayout panvars = new LinearLayout(this);
                panvars.setOrientation(LinearLayout.VERTICAL);
                panvars.addView(UiHelper.createHeaderText(this, stage.type.toString()));
                panvars.addView(UiHelper.createHeaderText(this, this.getString(R.string.TtlParams)));
                panvars.addView(scroller);
                panvarsContainer.addView(panvars, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
                ((LinearLayout.LayoutParams) panvars.getLayoutParams()).setMargins(0, 0, margin, 0);
            final LinearLayout panres = new LinearLayout(this);
            panres.setOrientation(LinearLayout.VERTICAL);
            panres.addView(UiHelper.createHeaderText(this, this.getString(R.string.TtlValues)));
            panres.addView(listValues);
            panvarsContainer.addView(panres, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
            ((LinearLayout.LayoutParams) panres.getLayoutParams()).setMargins(margin, 0, 0, 0);

            // Zero height with weight 1 makes the two-pane row fill all the height left under the
            // title bar.
            layoutVert.addView(panvarsContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

        } else {

            layoutVert.addView(UiHelper.createHeaderText(this, stage.type.toString()));
            layoutVert.addView(UiHelper.createHeaderText(this, this.getString(R.string.TtlParams)));
            layoutVert.addView(scroller, paramsItem);
            layoutVert.addView(UiHelper.createHeaderText(this, this.getString(R.string.TtlValues)));
            // Only the value list gets the leftover height. The parameter scroller above it just
            // wraps its content.
            layoutVert.addView(listValues, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

        }
        this.setContentView(layoutVert);

        // add requested values
        this.refreshItems();

    }

    @Override
    public final void onClick(final View view) {

        final int id = view.getId();

        // The view id is compared with drawable resource ids, so this relies on each toolbar
        // button's id being its icon's drawable id. A click with any other id does nothing.
        switch (id) {
            case R.drawable.ico_return:
                this.finish();
                break;
            case R.drawable.ico_help:
                UiHelper.showHelpDialog(this, "help", "reverse");
                break;
        }

    }

    /**
     * The position indexes the adapter's list directly, since that list holds exactly the enabled
     * values added in refreshItems.
     */
    @Override
    public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

        // get the clicked value
        final ComponentValue value = (ComponentValue) this.adapter.getItem(position);

        // open the dialog for modifying the clicked value
        new ElementDialog(this, value, true);

    }

    /**
     * Clears and rebuilds the list from the stage's primary items, so calling it again never
     * duplicates rows.
     */
    private void refreshItems() {

        // clear values
        this.adapter.clear();

        // add values to the adapter only if they are enabled
        final ArrayList<ComponentValue> values = this.stage.getPrimaryItems(true);
        // Disabled values are skipped, so list positions count only enabled values, not the
        // stage's full list.
        for (final ComponentValue value : values) {
            if (value.isEnabled()) {
                this.adapter.addItem(value);
            }
        }

        // notify the adapter that the data has changed
        this.adapter.notifyDataSetChanged();

    }

    /**
     * Removes all existing rows first, so the table can be rebuilt without stacking duplicates.
     */
    private void populateTable() {

        // clear the table
        this.table.removeAllViews();

        // One LayoutParams object is shared by both cells of every row: equal weight, full height
        // and a 2-pixel side margin. It is given in raw pixels, not dp.
        final TableRow.LayoutParams paramsTrCell = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1.0f);
        paramsTrCell.setMargins(2, 0, 2, 0);
        final TableLayout.LayoutParams paramsTl = new TableLayout.LayoutParams(0, TableLayout.LayoutParams.WRAP_CONTENT, 1.0f);

        // get table elements from the stage
        final ArrayList<InfoRow> elements = this.stage.getSecondaryItems(true);

        // add rows to the table
        for (final InfoRow el: elements) {

            final TableRow row = new TableRow(this);

            final TextView tvName = new TextView(this);
            // The label cell is bold and end-aligned, and the value cell is centred, so each label
            // sits right against its value. For example, a row with label "Gain" shows "Gain:".
            tvName.setText(el.label + ":");
            tvName.setTypeface(null, Typeface.BOLD);
            tvName.setGravity(Gravity.END);
            row.addView(tvName, paramsTrCell);

            final TextView tvValue = new TextView(this);
            tvValue.setText(el.value);
            tvValue.setGravity(Gravity.CENTER);
            row.addView(tvValue, paramsTrCell);

            this.table.addView(row, paramsTl);

        }

    }

    /**
     * Holds the enabled ComponentValues shown in the list. The activity fills it through addItem
     * and clear, then calls notifyDataSetChanged itself.
     */
    private static final class ReverseAdapter extends BaseAdapter {

        /**
         * The list is untyped, so getItem and getView cast each entry back to ComponentValue.
         */
        private final ArrayList items = new ArrayList();

        ReverseAdapter() {}

        private void addItem(final ComponentValue value) {
            this.items.add(value);
        }

        private void clear() {
            this.items.clear();
        }

        @Override
        public final int getCount() {
            return this.items.size();
        }

        @Override
        public final Object getItem(final int index) {
            return this.items.get(index);
        }

        @Override
        public final long getItemId(final int index) {
            // Rows have no stable identity, so the position serves as the id.
            return index;
        }

        /**
         * Puts the value's name and its short formatted value on one line, separated by four
         * spaces.
         */
        private static String formatTitle(ComponentValue value) {
            return value.name + "    " + value.formatShortValue();
        }

        /**
         * Joins the detail rows with "; ". For example, rows {"R","10"}, {"","5V"} and {"X"} give
         * "R: 10; 5V; X". A row with only one entry shows just that entry.
         */
        private static String formatParameters(ComponentValue value) {
            final StringBuilder text = new StringBuilder();
            final ArrayList<String[]> details = value.getDetailRows();
            for (String[] row : details) {
                if (text.length() != 0) {
                    text.append("; ");
                }
                text.append(row[0]);
                if (row.length > 1) {
                    // The ": " separator is added only when there is a label, so an empty label
                    // leaves just the value.
                    if (row[0].length() > 0) {
                        text.append(": ");
                    }
                    text.append(row[1]);
                }
            }
            return text.toString();
        }

        @Override
        public final View getView(final int index, final View view, final ViewGroup group) {

            final Context context = group.getContext();
            final ComponentValue value = (ComponentValue) this.items.get(index);

            // A recycled view was built by the else branch below, so its layout is known. Only the
            // title and parameter texts are updated, and the ">" arrow is kept.
            if (view != null) {

                // The recycled view is expected to be laid out as an outer row holding the
                // vertical text column at child 0, with the title at child 0 and the parameters at
                // child 1.
                final LinearLayout layout = (LinearLayout) ((LinearLayout) view).getChildAt(0);
                final TextView title = (TextView) layout.getChildAt(0);
                title.setText(formatTitle(value));
                final TextView parameters = (TextView) layout.getChildAt(1);
                parameters.setText(formatParameters(value));

                return view;

            } else {

                final LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.HORIZONTAL);

                final LinearLayout.LayoutParams paramsItem = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                final LinearLayout percols = new LinearLayout(context);
                percols.setOrientation(LinearLayout.VERTICAL);
                final TextView title = new TextView(context);
                title.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                title.setText(formatTitle(value));
                title.setGravity(Gravity.TOP);
                percols.addView(title, paramsItem);
                final TextView parameters = new TextView(context);
                parameters.setTextAppearance(context, android.R.style.TextAppearance_Small);
                parameters.setText(formatParameters(value));
                // The parameter summary is kept to one line, so long detail lists do not change
                // the row height.
                parameters.setSingleLine(true);
                parameters.setGravity(Gravity.BOTTOM);
                percols.addView(parameters, paramsItem);

                layout.addView(percols, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

                // A fixed ">" marker fills the row's height and is vertically centred beside the
                // expanding text column.
                final TextView arrow = new TextView(context);
                arrow.setText(">");
                arrow.setGravity(Gravity.CENTER_VERTICAL);
                layout.addView(arrow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

                return layout;
            }


        }

    }

}
