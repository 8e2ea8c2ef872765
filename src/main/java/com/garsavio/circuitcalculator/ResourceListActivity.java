/*
 * Lists a schematic's tools and note sections in one expandable list and opens the entry the user
 * picks. onCreate reads both arrays from Base64 strings in the "tools" and "notes" extras and
 * hands them to ResourceListAdapter. The adapter puts the tools first as groups with no children,
 * then the note sections with their content lines as children. A tap on a childless group goes
 * through onGroupClick and a tap on a child through onChildClick; both end in openItem, which
 * starts ToolsActivity or NotesActivity and finishes this screen.
 */
package com.garsavio.circuitcalculator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavio.circuitcalculator.demo.R;
import com.garsavio.notes.NoteSection;
import com.garsavio.notes.NotesActivity;
import com.garsavio.tools.CircuitTool;
import com.garsavio.tools.ToolsActivity;

import calc2.IndexRange;

import ui2.UiHelper;

public final class ResourceListActivity extends Activity implements View.OnClickListener, ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {

    /**
     * Backs the list with two parallel arrays indexed by group position; neither array changes
     * after construction, so positions can serve as ids.
     */
    private static final class ResourceListAdapter extends BaseExpandableListAdapter {

        /**
         * Tools occupy positions 0 to tools.length - 1 and note sections follow them; openItem
         * tells the two apart by runtime type.
         */
        private final IndexRange[] groups;
        /**
         * Holds one row per group; tool rows are empty arrays, so getChildrenCount returns 0 and
         * such a group opens on a single tap.
         */
        private final String[][] children;

        /**
         * Gap between a group's icon and its text: 4 dp converted to pixels for the current
         * display density.
         */
        private final int padding;

        private ResourceListAdapter(final Context context, final CircuitTool[] tools, final NoteSection[] notes) {
            final IndexRange[] groups = new IndexRange[tools.length + notes.length];
            System.arraycopy(tools, 0, groups, 0, tools.length);
            System.arraycopy(notes, 0, groups, tools.length, notes.length);

            this.groups = groups;

            final String[][] children = new String[groups.length][];
            // index carries over from the first loop into the second, so with 3 tools and 2 notes,
            // rows 0 to 2 get empty arrays and rows 3 and 4 get each NoteSection's getContent.
            int index = 0;
            for (; index < tools.length; index++) {
                children[index] = new String[0];
            }
            for (; index < groups.length; index++) {
                // The cast holds because every position from tools.length on was copied from
                // notes.
                children[index] = ((NoteSection)groups[index]).getContent();
            }

            this.children = children;

            this.padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, context.getResources().getDisplayMetrics());
        }

        @Override
        public String getChild(final int groupPosition, final int childPosition) {
            return this.children[groupPosition][childPosition];
        }

        /**
         * Positions double as ids, and hasStableIds can report true because the arrays never
         * change.
         */
        @Override
        public long getChildId(final int groupPosition, final int childPosition) {
            return childPosition;
        }

        /**
         * A reused convertView keeps its tinted child icon, so the icon is loaded only when a new
         * row is created and only the text is rebound.
         */
        @Override
        public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, final View convertView, final ViewGroup parent) {
            TextView view = (TextView)convertView;
            if (view == null) {
                final Context context = parent.getContext();
                view = UiHelper.createListItemText(context);
                view.setCompoundDrawablesWithIntrinsicBounds(UiHelper.loadTintedDrawable(context, R.drawable.ico_tree_child), null, null, null);
            }
            view.setText(getChild(groupPosition, childPosition));
            return view;
        }

        @Override
        public int getChildrenCount(final int groupPosition) {
            return this.children[groupPosition].length;
        }

        @Override
        public IndexRange getGroup(final int groupPosition) {
            return this.groups[groupPosition];
        }

        @Override
        public int getGroupCount() {
            return this.groups.length;
        }

        @Override
        public long getGroupId(final int groupPosition) {
            return groupPosition;
        }

        /**
         * When a group's max and min index differ, the max index goes straight to
         * setCompoundDrawablesWithIntrinsicBounds as a drawable resource id with no tint. When
         * they are equal, the min index is loaded through UiHelper.loadTintedDrawable instead. The
         * icon and padding are set on every bind because a reused row may have shown another
         * group.
         */
        @Override
        public View getGroupView(final int groupPosition, final boolean isExpanded, final View convertView, final ViewGroup parent) {
            TextView view = (TextView)convertView;
            if (convertView == null) {
                view = UiHelper.createListItemText(parent.getContext());
            }
            final IndexRange group = this.groups[groupPosition];
            view.setText(group.toString());
            if (group.getMaxIndex() != group.getMinIndex()) {
                view.setCompoundDrawablesWithIntrinsicBounds(group.getMaxIndex(), 0, 0, 0);
            } else {
                view.setCompoundDrawablesWithIntrinsicBounds(UiHelper.loadTintedDrawable(parent.getContext(), group.getMinIndex()), null, null, null);
            }
            view.setCompoundDrawablePadding(this.padding);
            return view;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(final int groupPosition, final int childPosition) {
            return true;
        }

    }

    /**
     * A tool opens ToolsActivity with its name as "calc". A note section opens NotesActivity with
     * its name as "note" and the chosen line as "sub", which is null when a group tap opened it.
     * Any other group type is ignored. finish runs only after a launch.
     */
    private void openItem(final IndexRange group, final String child) {
        final Intent intent;
        if (group instanceof CircuitTool) {
            intent = new Intent(this, ToolsActivity.class).putExtra("calc", group.name());
        } else if (group instanceof NoteSection) {
            intent = new Intent(this, NotesActivity.class).putExtra("note", group.name()).putExtra("sub", child);
        } else {
            return;
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only note sections have children, so the cast to NoteSection holds; returning true marks the
     * click as handled.
     */
    @Override
    public boolean onChildClick(final ExpandableListView parent, final View v, final int groupPosition, final int childPosition, final long id) {
        openItem((NoteSection)parent.getExpandableListAdapter().getGroup(groupPosition), (String)parent.getExpandableListAdapter().getChild(groupPosition, childPosition));
        return true;
    }

    /**
     * The switch expects each toolbar button's view id to equal the drawable id passed to
     * createToolbarButton. The tools and notes buttons pass an empty name, and help shows the
     * "tools" section of the "help" topic without leaving this screen.
     */
    @Override
    public void onClick(final View view) {
        final Intent intent;
        switch (view.getId()) {
            case R.drawable.ico_return:
                finish();
                break;

            case R.drawable.ico_tools:
                intent = new Intent(this, ToolsActivity.class).putExtra("calc", "");
                startActivity(intent);
                finish();
                break;

            case R.drawable.ico_notes:
                intent = new Intent(this, NotesActivity.class).putExtra("note", "");
                startActivity(intent);
                finish();
                break;

            case R.drawable.ico_help:
                UiHelper.showHelpDialog(this, "help", "tools");
                break;
        }
    }

    /**
     * The theme and the no-title feature are set before super.onCreate and setContentView, where
     * Android requires window features to be requested. The tools and notes buttons share
     * flexParams and split the spare width, while return and help keep their natural width.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(final Bundle savedInstanceState) {
        (this).setTheme(TheApp.getAppThemeResId());

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        final LinearLayout vRoot = new LinearLayout(this);
        vRoot.setOrientation(LinearLayout.VERTICAL);

        final LinearLayout.LayoutParams flexParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);

        final ViewGroup vButtons = new LinearLayout(this);
        vButtons.addView(UiHelper.createToolbarButton(this, R.drawable.ico_return, this));
        vButtons.addView(UiHelper.createToolbarButton(this, R.drawable.ico_tools, this), flexParams);
        vButtons.addView(UiHelper.createToolbarButton(this, R.drawable.ico_notes, this), flexParams);
        vButtons.addView(UiHelper.createToolbarButton(this, R.drawable.ico_help, this));

        vRoot.addView(vButtons);

        try {
            final CircuitTool[] tool = (CircuitTool[])TheApp.deserializeFromBase64(this.getIntent().getStringExtra("tools"));
            final NoteSection[] note = (NoteSection[])TheApp.deserializeFromBase64(this.getIntent().getStringExtra("notes"));

            // Group indicators are removed because each group view draws its own icon.
            final ExpandableListView vList = new ExpandableListView(this);
            vList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
            vList.setGroupIndicator(null);
            final ResourceListAdapter adapter = new ResourceListAdapter(this, tool, note);
            vList.setAdapter(adapter);
            vList.setOnChildClickListener(this);
            vList.setOnGroupClickListener(this);

            vRoot.addView(vList);
        } catch (final Exception e) {
            // the list is left out when the extras cannot be read
        }

        this.setContentView(vRoot);
    }

    /**
     * A group with no children opens at once and consumes the tap; a group with children returns
     * false, so the list expands or collapses it as usual. A note section with an empty content
     * array also opens here, with a null line.
     */
    @Override
    public boolean onGroupClick(final ExpandableListView parent, final View v, final int groupPosition, final long id) {
        if (parent.getExpandableListAdapter().getChildrenCount(groupPosition) == 0) {
            openItem((IndexRange)parent.getExpandableListAdapter().getGroup(groupPosition), null);
            return true;
        }
        return false;
    }

}
