/*
 * Shows the note topics as an expandable list. Groups come from NoteSection.getDefaultNotes, and
 * their children come from each section's getContent. A child click passes the section and the
 * child label to the hosting NotesActivity. A group with no children does the same with a null
 * label, while other groups just expand. The adapter caches all labels up front and draws a
 * coloured bar beside each group title, which is resized to the row height after layout.
 */
package com.garsavio.notes;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavio.circuitcalculator.demo.R;

public final class NotesListFragment extends Fragment implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener
{
	/**
	 * An empty Bundle keeps getArguments non-null, so the missing "note" key falls back to -1 and
	 * nothing is pre-expanded.
	 */
	static NotesListFragment newInstance()
	{
		final NotesListFragment fragment = new NotesListFragment();
		fragment.setArguments(new Bundle());
		return fragment;
	}

	/**
	 * The host activity must be a NotesActivity, or the cast throws. Returning true marks the
	 * click as handled.
	 */
	@Override public boolean onChildClick(final ExpandableListView parent, final View v, final int groupPosition, final int childPosition, final long id)
	{
		final NoteSection note = (NoteSection) parent.getExpandableListAdapter().getGroup(groupPosition);
		final String name = (String) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);

		((NotesActivity) getActivity()).showNote(note, name);
		return true;
	}

	@Override public boolean onGroupClick(final ExpandableListView parent, final View v, final int groupPosition, final long id)
	{
		// Returning false for groups with children lets the list do its normal expand or collapse.
		if (parent.getExpandableListAdapter().getChildrenCount(groupPosition) == 0)
		{
			final NoteSection note = (NoteSection) parent.getExpandableListAdapter().getGroup(groupPosition);
			((NotesActivity) getActivity()).showNote(note, null);
			return true;
		}
		return false;
	}

	@Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final ExpandableListView list = new ExpandableListView(getActivity());
		list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		list.setGroupIndicator(null);
		list.setAdapter(new NotesAdapter(getActivity(), NoteSection.getDefaultNotes()));
		list.setOnChildClickListener(this);
		list.setOnGroupClickListener(this);

		// An index into getDefaultNotes: 1 selects and expands the FactorGBW group. It must stay
		// below the group count.
		final int i = getArguments().getInt("note", -1);
		if (i >= 0)
		{
			list.setSelection(i);
			list.expandGroup(i);
		}
		ui2.UiHelper.hideKeyboard(getActivity());
		return list;
	}

	private static final class NotesAdapter extends BaseExpandableListAdapter
	{
		private final NoteSection[] groups;
		private final String[][] children;
		private final int indicatorWidth, textPadding;

		/**
		 * Children are read once here, so later changes to a section's content are not reflected
		 * until a new adapter is built.
		 */
		private NotesAdapter(final Context context, final NoteSection[] groups)
		{
			this.groups = groups;
			this.children = new String[groups.length][];
			for (int i = 0; i < groups.length; i++)
				this.children[i] = groups[i].getContent();

			// 2 dp and 8 dp are converted to pixels for the current screen density, then truncated
			// to int.
			indicatorWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
			textPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
		}

		private Drawable createIndicator(final int i)
		{
			final ShapeDrawable result = new ShapeDrawable(new RectShape());
			result.setIntrinsicWidth(indicatorWidth);
			// Hues are spread evenly around the circle by position: with three groups, they get
			// 0°, 120° and 240° at full saturation and value.
			result.getPaint().setColor(Color.HSVToColor(new float[] {360f * i / groups.length, 1f, 1f}));
			return result;
		}

		@Override public String getChild(final int groupPosition, final int childPosition)
		{
			return children[groupPosition][childPosition];
		}

		@Override public NoteSection getGroup(final int groupPosition)
		{
			return groups[groupPosition];
		}

		@Override public long getChildId(final int groupPosition, final int childPosition)
		{
			// Child and group ids are plain positions. This holds as stable ids because both
			// arrays are final and never change.
			return childPosition;
		}

		@Override public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, final View convertView, final ViewGroup parent)
		{
			TextView result = (TextView) convertView;

			if (convertView == null)
			{
				final Context context = parent.getContext();
				result = ui2.UiHelper.createListItemText(context);
				// The icon is set only when a new row is made. A recycled row keeps its icon and
				// only gets new text.
				result.setCompoundDrawablesWithIntrinsicBounds(ui2.UiHelper.loadTintedDrawable(context, R.drawable.ico_tree_child), null, null, null);
			}
			result.setText(getChild(groupPosition, childPosition));
			return result;
		}

		@Override public int getChildrenCount(final int groupPosition)
		{
			return children[groupPosition].length;
		}

		@Override public int getGroupCount()
		{
			return groups.length;
		}

		@Override public long getGroupId(final int groupPosition)
		{
			return groupPosition;
		}

		@Override public View getGroupView(final int groupPosition, final boolean isExpanded, final View convertView, final ViewGroup parent)
		{
			final TextView result = convertView == null ?
				(TextView) LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false) : (TextView) convertView;
			result.setText(groups[groupPosition].toString());
			// setCompoundDrawables uses the drawable's own bounds, which are not set yet. The
			// layout listener below sizes it to indicatorWidth by the row height.
			result.setCompoundDrawables(createIndicator(groupPosition), null, null, null);
			result.setCompoundDrawablePadding(textPadding);

			final TextView label = result;
			// A recycled row already carries its listener, which reads the current drawable.
			if (convertView == null)
			result.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
			{
				@Override public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom)
				{
					// Reads the current left drawable rather than the one made on first inflation,
					// so the bar height follows the row's height after each layout.
					final Drawable decor = label.getCompoundDrawables()[0];
					decor.setBounds(0, 0, indicatorWidth, label.getHeight());
					label.setCompoundDrawables(decor, null, null, null);
				}
			});
			return result;
		}

		/**
		 * True is consistent because the ids are positions in arrays that never change.
		 */
		@Override public boolean hasStableIds()
		{
			return true;
		}

		@Override public boolean isChildSelectable(final int groupPosition, final int childPosition)
		{
			return true;
		}
	}
}
