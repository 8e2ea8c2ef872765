/*
 * Shows the featured circuit tools as a list and hands the tapped one to the hosting
 * ToolsActivity. onViewCreated builds a ToolAdapter over CircuitTool.getFeaturedTools; each row
 * takes its text from toString and its left icon from getMaxIndex. onListItemClick casts the
 * chosen item back to CircuitTool and passes it to showCalc.
 */
package com.garsavio.tools;

import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import calc2.IndexRange;
import ui2.UiHelper;

public final class ToolListFragment extends ListFragment {

    static ToolListFragment newInstance() {
        ToolListFragment fragment = new ToolListFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }


    /**
     * Requires the host activity to be a ToolsActivity. The cast of the item holds because every
     * adapter entry comes from getFeaturedTools.
     */
    @Override
    public final void onListItemClick(ListView listView, View v, int pos, long id) {
        ((ToolsActivity) getActivity()).showCalc((CircuitTool) listView.getAdapter().getItem(pos));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setListAdapter(new ToolAdapter(getActivity(), CircuitTool.getFeaturedTools()));
        // newInstance stores an empty Bundle, so "calc" is absent and the list starts at row 0
        // unless a caller adds that key.
        setSelection(getArguments().getInt("calc", 0));
        UiHelper.hideKeyboard(getActivity());
    }

    private static final class ToolAdapter extends BaseAdapter {

        private final IndexRange[] tools;
        private final int iconPadding;

        private ToolAdapter(Context ctx, IndexRange[] tools) {
            this.tools = tools;
            // Converts 4 dp to pixels and truncates the result; for example, density 1.5 gives 6
            // px and density 0.75 gives 3 px.
            this.iconPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4F, ctx.getResources().getDisplayMetrics());
        }

        @Override
        public int getCount() {
            return tools.length;
        }

        @Override
        public IndexRange getItem(int position) {
            return tools[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View cv, ViewGroup parent) {
            // A recycled row is reused as it is, which relies on the inflated layout's root being
            // a TextView.
            TextView item = (TextView) cv;
            if (item == null) {
                item = (TextView) LayoutInflater.from(parent.getContext()).
                        inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            }
            item.setText(tools[position].toString());

            item.setCompoundDrawablesWithIntrinsicBounds(tools[position].getMaxIndex(), 0, 0, 0);
            item.setCompoundDrawablePadding(iconPadding);

            return item;
        }
    }
}
