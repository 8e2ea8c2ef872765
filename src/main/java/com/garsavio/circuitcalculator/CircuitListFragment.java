/*
 * Builds a wizard start screen entirely in code: an upgrade button, a search box that suggests
 * circuit types, featured tools and note keywords, a one-group "recently used" list, and an
 * expandable list of categories whose children are enum constants. Every selection ends in
 * WizardActivity.openItem with an IndexRange and an optional label. Two static fields keep the
 * expansion state of both lists across fragment instances, and the recent list is reloaded from
 * TheApp on resume and after clearing. Search runs through SearchAdapter's filter, which builds
 * SearchResult rows in performFiltering and swaps them in through publishResults.
 */
package com.garsavio.circuitcalculator;

import app.circuit.power.PowerTopology;

import caldatia.ConverterTopology;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsavio.circuitcalculator.demo.R;
import com.garsavio.notes.NoteSection;
import com.garsavio.tools.CircuitTool;

import calc2.IndexRange;

import circuit.compensation.CompensatorType;

import filter.AllpassType;
import filter.BandpassFilterType;
import filter.BandstopFilterType;
import filter.FilterTopology;
import filter.FilterType;
import filter.LowpassTopology;

import ui2.UiHelper;

import app.integrator.OpAmpTopology;

import app.circuit.amp.DriverType;

import app.amplifier.DesignType;

import amplifier2.AmplifierType;

import attenuator.AttenuatorType;

import gyrator.GyratorType;

import matching.LumpedNetworkType;

import current.CurrentSourceReceiverType;

import java.util.ArrayList;

public final class CircuitListFragment extends Fragment
		implements AdapterView.OnItemClickListener, View.OnClickListener, ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {

	/**
	 * Static, so it outlives this fragment instance; RecentAdapter.getGroupView writes it each
	 * time the header is drawn, and onCreateView reads it to re-expand group 0.
	 */
	private static boolean recentExpanded;
	/**
	 * Index into CategoryAdapter's category array of the group last expanded through its icon, or
	 * -1 when none; onCreateView range-checks it before expanding.
	 */
	private static int expandedCategory = -1;

	/**
	 * Both view references are set at the end of onCreateView's setup and nulled in onDestroy; the
	 * click, resume and context-menu handlers depend on them being set.
	 */
	private AutoCompleteTextView searchField = null;
	private ExpandableListView recentList = null;

	/**
	 * Starts with an empty Bundle so getArguments is non-null in onCreateView; a caller may add an
	 * IndexRange under "sch" to pick which category is selected.
	 */
	public static CircuitListFragment newInstance() {
		final CircuitListFragment instance = new CircuitListFragment();
		instance.setArguments(new Bundle());
		return instance;
	}

	@Override
	public boolean onChildClick(final ExpandableListView parent, final View view, final int groupPos, final int childPos, final long id) {
		final ExpandableListAdapter adapter = parent.getExpandableListAdapter();
		if (adapter instanceof CategoryAdapter) {
			final IndexRange item = (IndexRange)(adapter.getChild(groupPos, childPos));
			((WizardActivity)getActivity()).openItem(item, null);
			return true;
		} else if (adapter instanceof RecentAdapter) {
			final TheApp.Favorite f = (TheApp.Favorite)(parent.getExpandableListAdapter().getChild(groupPos, childPos));
			((WizardActivity)getActivity()).openItem(f.getStage(), f.getLabel());
			return true;
		}
		return false;
	}

	@Override
	public void onClick(final View view) {
		// Matches the toolbar button created with this drawable resource in onCreateView; emptying
		// the text also clears the search constraint.
		switch (view.getId()) {
			case R.drawable.ico_clear_txt:
				searchField.setText("");
				break;
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.string.WzdBtnClearRecentlyUsed:
				TheApp.clearFavorites();
				((RecentAdapter)recentList.getExpandableListAdapter()).setItems(TheApp.getFavorites());
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo info) {
		super.onCreateContextMenu(menu, view, info);
		// The context menu is registered only on recentList, so this single entry uses the string
		// resource as both item id and title, and onContextItemSelected matches that id.
		menu.add(Menu.FIRST, R.string.WzdBtnClearRecentlyUsed, Menu.NONE, R.string.WzdBtnClearRecentlyUsed);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle state) {

		final LinearLayout layout = new LinearLayout(getActivity());

		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		layout.addView(UiHelper.createButton(getActivity(), R.string.TxtUpgrade, new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Tries the store app's own link first; if no activity handles it, falls back to
				// the web page, and if that also fails the click does nothing.
				try {
					getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.garsavio.circuitcalculator"))
							.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT));
				} catch (ActivityNotFoundException e) {
					try {
						getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.garsavio.circuitcalculator")));
					} catch (ActivityNotFoundException ignore) {}
				}
			}
		}), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// Rebuilt for each view creation, so the search list always reflects the current enum
		// values, featured tools and default notes.
		final ArrayList searchItems = buildSearchItems();

		final LinearLayout searchLayout = new LinearLayout(getActivity());

		searchLayout.setGravity(Gravity.CENTER_VERTICAL);

		final AutoCompleteTextView searchField = new AutoCompleteTextView(getActivity());
		searchField.setHint(R.string.WzdHintSearch);
		searchField.setInputType(EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		searchField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		searchField.setAdapter(new SearchAdapter(searchItems));
		// Suggestions appear only once two characters are typed; the filter itself also returns an
		// empty list for an empty constraint.
		searchField.setThreshold(2);
		searchField.setOnItemClickListener(this);
		// Width 0 with weight 1 lets the field take all width left over after the clear button.
		searchLayout.addView(searchField, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

		searchLayout.addView(UiHelper.createToolbarButton(getActivity(), R.drawable.ico_clear_txt, this));
		layout.addView(searchLayout);

		// The local variable shadows the field during setup; the field is assigned only once the
		// view is fully configured.
		this.searchField = searchField;

		final ExpandableListView recentList = new ExpandableListView(getActivity());
		recentList.setGroupIndicator(null);

		recentList.setAdapter(new RecentAdapter(TheApp.getFavorites()));

		// Group 0 is RecentAdapter's only group.
		if (recentExpanded) {
			recentList.expandGroup(0);
		}
		layout.addView(recentList);

		recentList.setOnChildClickListener(this);
		// Long-pressing the recent list opens the menu built in onCreateContextMenu.
		registerForContextMenu(recentList);
		this.recentList = recentList;

		layout.addView(UiHelper.createSeparator(getActivity()));

		final ExpandableListView categoryList = new ExpandableListView(getActivity());

		final CategoryAdapter adapter = new CategoryAdapter(getActivity());
		categoryList.setAdapter(adapter);
		categoryList.setGroupIndicator(null);
		categoryList.setOnGroupClickListener(this);
		categoryList.setOnChildClickListener(this);

		// The range check skips the default -1 and any index beyond the current number of
		// categories.
		if (expandedCategory >= 0 && expandedCategory < adapter.getGroupCount()) {
			categoryList.expandGroup(expandedCategory);
		}
		// Defaults to the first category; indexOfCategory also returns 0 when the "sch" item
		// belongs to no category.
		int selection = 0;
		final Bundle arguments = getArguments();
		if (arguments != null) {
			final IndexRange item = (IndexRange)arguments.getSerializable("sch");
			if (item != null) {
				selection = adapter.indexOfCategory(item);
			}
		}
		categoryList.setSelectedGroup(selection);
		layout.addView(categoryList);

		// Giving the layout itself focus keeps initial focus off the search field.
		layout.setFocusableInTouchMode(true);
		layout.requestFocus();

		return layout;
	}

	@Override
	public void onDestroy() {
		this.searchField = null;
		this.recentList = null;
		super.onDestroy();
	}

	@Override
	public boolean onGroupClick(final ExpandableListView parent, final View view, final int groupPos, final long id) {
		final Category category = (Category)(parent.getExpandableListAdapter().getGroup(groupPos));
		((WizardActivity)getActivity()).openItem(category.getFirstItem(), null);
		return true;
	}

	@Override
	public void onItemClick(final AdapterView parent, final View view, final int index, final long id) {
		final Object item = parent.getAdapter().getItem(index);
		final IndexRange selection;
		String label = null;
		if (item instanceof Category) {
			selection = ((Category)item).getFirstItem();
		} else if (item instanceof SearchResult) {
			final SearchResult result = (SearchResult)item;
			selection = result.item;
			label = result.keyword;
			searchField.setText("");
		} else {
			selection = (IndexRange)item;
		}
		((WizardActivity)getActivity()).openItem(selection, label);
	}

	@Override
	public void onResume() {
		super.onResume();
		((RecentAdapter)recentList.getExpandableListAdapter()).setItems(TheApp.getFavorites());
	}

	@Override
	public void onStop() {
		UiHelper.hideKeyboard(getActivity());
		super.onStop();
	}

	/**
	 * Flattens every source array in a fixed order, which is also the order of search results;
	 * featured tools and default notes are searchable here though the category list does not show
	 * them.
	 */
	private static ArrayList buildSearchItems() {
		final ArrayList items = new ArrayList();
		final IndexRange[][] allItems = new IndexRange[][]{
				AmplifierType.values(),
				AttenuatorType.values(),
				amplifier.AmplifierType.values(),
				DriverType.values(),
				OpAmpTopology.values(),
				CurrentSourceReceiverType.values(),
				GyratorType.values(),
				LowpassTopology.values(),
				FilterTopology.values(),
				BandpassFilterType.values(),
				BandstopFilterType.values(),
				AllpassType.values(),
				FilterType.values(),
				LumpedNetworkType.values(),
				PowerTopology.values(),
				ConverterTopology.values(),
				CompensatorType.values(),
				DesignType.values(),
				CircuitTool.getFeaturedTools(),
				NoteSection.getDefaultNotes()
		};
		for (int k = 0; k < allItems.length; k++) {
			for (final IndexRange item : allItems[k]) {
				items.add(new SearchItem(item));
			}
		}
		return items;
	}

	/**
	 * Wraps one searchable item; keywords holds a NoteSection's content strings and is null for
	 * every other item type.
	 */
	private static final class SearchItem {

		private final IndexRange item;
		private final String[] keywords;

		SearchItem(final IndexRange item) {
			this.item = item;
			this.keywords = (item instanceof NoteSection) ? ((NoteSection)item).getContent() : null;
		}

		/**
		 * performFiltering matches against this name when no keyword matched.
		 */
		@Override
		public String toString() {
			return item.toString();
		}
	}

	/**
	 * One dropdown row. keyword is null for a name match or a note header row; matchStart is -1
	 * for a header row, meaning nothing is underlined.
	 */
	private static final class SearchResult {

		private final IndexRange item;
		private final String keyword;
		private final int matchStart;
		private final int matchEnd;

		private SearchResult(final IndexRange item, final String keyword, final int start, final int end) {
			this.item = item;
			this.keyword = keyword;
			this.matchStart = start;
			this.matchEnd = end;
		}
	}

	/**
	 * items holds every SearchItem and is only read under its lock; filteredItems is replaced
	 * wholesale by publishResults and is what getCount, getItem and getView read.
	 */
	private static final class SearchAdapter extends BaseAdapter implements Filterable {

		private final ArrayList items;

		private ArrayList filteredItems;
		private SearchFilter filter = null;

		private SearchAdapter(final ArrayList items) {
			this.items = items;
			// Starts empty, so the dropdown has no rows until the filter first publishes.
			filteredItems = new ArrayList(0);
		}

		@Override
		public SearchResult getItem(final int position) {
			return (SearchResult)(filteredItems.get(position));
		}

		@Override
		public int getCount() {
			return filteredItems.size();
		}

		@Override
		public Filter getFilter() {
			if (filter == null) {
				filter = new SearchFilter();
			}
			return filter;
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, final View view, final ViewGroup parent) {
			final Context context = parent.getContext();
			// Reuses the recycled TextView when given; the text appearance is applied only to
			// newly created views.
			final TextView rv = (view != null) ? (TextView)view : UiHelper.createListItemText(context);
			if (view == null) {
				rv.setTextAppearance(context, android.R.style.TextAppearance_Medium);
			}
			final SearchResult search = getItem(position);
			String label;
			// Keyword rows show a child-tree icon and the keyword text; header and name rows show
			// the item's own icon, taken from getMinIndex, and its name.
			if (search.keyword != null) {
				rv.setCompoundDrawablesWithIntrinsicBounds(UiHelper.loadTintedDrawable(context, R.drawable.ico_tree_child), null, null, null);
				label = search.keyword;
			} else {
				final IndexRange item = search.item;
				rv.setCompoundDrawablesWithIntrinsicBounds(UiHelper.loadTintedDrawable(context, item.getMinIndex()), null, null, null);
				label = item.toString();
			}
			final SpannableString spanString = new SpannableString(label);
			// Underlines the matched span in the label. Example: label "Lowpass", query "PASS"
			// normalizes to "pass", indexOf gives 3, end is 3 + 4 = 7, so "pass" is underlined.
			if (search.matchStart >= 0) {
				spanString.setSpan(new UnderlineSpan(), search.matchStart, search.matchEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			}
			rv.setText(spanString);
			return rv;
		}

		/**
		 * Folds a few look-alike characters to plain ASCII and lowercases, so the query and the
		 * candidates are compared in the same form.
		 */
		private static String normalize(final String str) {
			return str.replaceAll("[\u00a0]", " ").replaceAll("[\u2010\u2011\u2012\u2013\u2014\u2015]", "-").replaceAll("\u0106", "C").toLowerCase();
		}


		private final class SearchFilter extends Filter {

			@Override
			protected FilterResults performFiltering(final CharSequence constraint) {


				final FilterResults results = new FilterResults();

				if (constraint != null && constraint.length() != 0) {

					final String keyword = normalize(constraint.toString());
					final int length = keyword.length();


					final ArrayList listCopy;
					synchronized (items) {
						listCopy = new ArrayList(items);
					}


					// Items with keywords get a header entry followed by each matching keyword;
					// items without a keyword match are matched by their name.
					final ArrayList submitCopy = new ArrayList();
					// Example: a note with content {"Gain", "Bandwidth"} and query "ga" yields a
					// header row with range -1, then a "Gain" row underlined from 0 to 2; its name
					// is not checked because a keyword matched.
					for (int k = 0, count = listCopy.size(); k < count; k++) {
						final SearchItem item = (SearchItem)(listCopy.get(k));
						boolean found = false;
						if (item.keywords != null) {
							for (String value : item.keywords) {
								int match = normalize(value).indexOf(keyword);
								if (match >= 0) {
									if (!found) {
										submitCopy.add(new SearchResult(item.item, null, -1, -1));
										found = true;
									}
									// The end index is match plus the normalized query length.
									submitCopy.add(new SearchResult(item.item, value, match, match + length));
								}
							}
						}
						if (!found) {
							String value = normalize(item.toString());
							int match = value.indexOf(keyword);
							if (match >= 0) {
								submitCopy.add(new SearchResult(item.item, null, match, match + length));
							}
						}
					}
					results.values = submitCopy;
					results.count = submitCopy.size();
				} else {
					// An empty or null constraint publishes an empty list with count 0.
					final ArrayList listCopy;
					synchronized (items) {
						listCopy = new ArrayList(0);
					}
					results.values = listCopy;
					results.count = 0;
				}
				return results;
			}

			@Override
			protected void publishResults(final CharSequence constraint, final FilterResults results) {

				filteredItems = (ArrayList)(results.values);
				if (results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		}
	}

	/**
	 * A single fixed group whose children are the current favourites, in the order TheApp returns
	 * them, with null entries skipped.
	 */
	private static final class RecentAdapter extends BaseExpandableListAdapter {

		private final ArrayList items;

		/**
		 * Null favourites are dropped, so child positions index only the non-null entries.
		 */
		private RecentAdapter(final TheApp.Favorite[] stages) {
			this.items = new ArrayList(stages.length);
			for (TheApp.Favorite stage : stages) {
				if (stage != null) {
					items.add(stage);
				}
			}
		}

		/**
		 * Refills the same list in place and notifies the view, as done after clearing and on
		 * resume.
		 */
		private void setItems(final TheApp.Favorite[] stages) {
			items.clear();
			for (TheApp.Favorite stage : stages) {
				if (stage != null) {
					items.add(stage);
				}
			}
			notifyDataSetChanged();
		}

		@Override
		public Object getChild(final int groupPosition, final int childPosition) {
			// groupPosition is ignored because there is only one group.
			return items.get(childPosition);
		}

		@Override
		public long getChildId(final int groupPosition, final int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, final View view, final ViewGroup parent) {
			final Context context = parent.getContext();
			final TextView rv = (view != null) ? (TextView)view : UiHelper.createListItemText(context);
			final TheApp.Favorite item = (TheApp.Favorite)getChild(groupPosition, childPosition);
			rv.setText(item.toString());
			rv.setCompoundDrawablesWithIntrinsicBounds(UiHelper.loadTintedDrawable(context, item.getStage().getMinIndex()), null, null, null);
			return rv;
		}

		@Override
		public int getChildrenCount(final int groupPosition) {
			return items.size();
		}

		@Override
		public String getGroup(final int groupPosition) {
			// The group object is a constant; getGroupView builds its own header and never reads
			// it.
			return "U";
		}

		@Override
		public int getGroupCount() {
			return 1;
		}

		@Override
		public long getGroupId(final int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(final int groupPosition, final boolean isExpanded, final View view, final ViewGroup parent) {
			// Records the state each time the header is drawn, so the static holds the last
			// rendered expansion.
			recentExpanded = isExpanded;
			final Context context = parent.getContext();
			// The header is always built fresh; a recycled view is not reused here.
			final TextView rv = UiHelper.createListItemText(context);
			rv.setTextAppearance(context, android.R.style.TextAppearance_Medium);
			rv.setText(context.getString(R.string.WzdBtnRecentlyUsed));
			rv.setCompoundDrawablesWithIntrinsicBounds(
					UiHelper.loadTintedDrawable(context, isExpanded ? R.drawable.ico_history_expanded : R.drawable.ico_history_collapsed),
					null, null, null
			);
			return rv;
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
	 * Each group is a Category backed by an enum class, and its children are that enum's constants
	 * in declaration order, fetched by reflection on every call.
	 */
	private static final class CategoryAdapter extends BaseExpandableListAdapter {

		private final Category[] categories;
		private final LinearLayout.LayoutParams iconParams;
		private final LinearLayout.LayoutParams textParams;

		private CategoryAdapter(final Context context) {

			final Resources resources = context.getResources();

			// The array order is the group order; expandedCategory and indexOfCategory both refer
			// to positions in it.
			categories = new Category[]{
					new Category(context.getString(R.string.WzdBtnAmps), AmplifierType.class),
					new Category(context.getString(R.string.WzdBtnAtt), AttenuatorType.class),
					new Category(context.getString(R.string.WzdBtnVarGainAmps), amplifier.AmplifierType.class),
					new Category(context.getString(R.string.WzdBtnDrivers), DriverType.class),
					new Category(context.getString(R.string.WzdBtnMath), OpAmpTopology.class),
					new Category(context.getString(R.string.WzdBtnCurrentSrcRcv), CurrentSourceReceiverType.class),
					new Category(context.getString(R.string.WzdBtnImpConv), GyratorType.class),
					new Category(context.getString(R.string.WzdBtnLowpassFlt), LowpassTopology.class),
					new Category(context.getString(R.string.WzdBtnHighpassFlt), FilterTopology.class),
					new Category(context.getString(R.string.WzdBtnBandpassFlt), BandpassFilterType.class),
					new Category(context.getString(R.string.WzdBtnBandstopFlt), BandstopFilterType.class),
					new Category(context.getString(R.string.WzdBtnAllpassFlt), AllpassType.class),
					new Category(context.getString(R.string.WzdBtnMultiFlt), FilterType.class),
					new Category(context.getString(R.string.WzdBtnImpMatchCouplers), LumpedNetworkType.class),
					new Category(context.getString(R.string.WzdBtnPwr), PowerTopology.class),
					new Category(context.getString(R.string.WzdBtnSwPwr), ConverterTopology.class),
					new Category(context.getString(R.string.WzdBtnCtrl), CompensatorType.class),
					new Category(context.getString(R.string.WzdBtnOthers), DesignType.class)
			};

			final DisplayMetrics metrics = resources.getDisplayMetrics();
			// Icons are 50dp square and text sits 4dp to their right; at a density of 2.0 these
			// become 100 px and 8 px.
			this.iconParams = new LinearLayout.LayoutParams(
					(int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0f, metrics)),
					(int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0f, metrics)));
			iconParams.gravity = Gravity.CENTER_VERTICAL;

			this.textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			textParams.gravity = Gravity.CENTER_VERTICAL;
			textParams.leftMargin = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0f, metrics));
		}

		/**
		 * Casts the enum's constants to Enum[]; children are read from this array by position.
		 */
		private Enum[] getEnumValues(final int groupPos) {
			final Class enumClazz = categories[groupPos].enumClass;
			return (Enum[])(enumClazz.getEnumConstants());
		}

		/**
		 * Returns the first category whose enum class matches the item, or 0 when none matches.
		 */
		private int indexOfCategory(final IndexRange item) {
			for (int k = 0; k < categories.length; k++) {
				if (categories[k].matches(item)) {
					return k;
				}
			}
			return 0;
		}

		@Override
		public Object getChild(final int groupPosition, final int childPosition) {
			return getEnumValues(groupPosition)[childPosition];
		}

		@Override
		public long getChildId(final int groupPosition, final int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, final View view, final ViewGroup parent) {
			final Context context = parent.getContext();
			final TextView rv = (view != null) ? (TextView)view : UiHelper.createListItemText(context);
			final IndexRange item = (IndexRange)getChild(groupPosition, childPosition);
			rv.setCompoundDrawablesWithIntrinsicBounds(UiHelper.loadTintedDrawable(context, item.getMinIndex()), null, null, null);
			rv.setText(item.toString());
			return rv;
		}

		@Override
		public int getChildrenCount(final int groupPosition) {
			return getEnumValues(groupPosition).length;
		}

		@Override
		public Category getGroup(final int groupPosition) {
			return categories[groupPosition];
		}

		@Override
		public int getGroupCount() {
			return categories.length;
		}

		@Override
		public long getGroupId(final int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(final int groupPosition, final boolean isExpanded, final View view, final ViewGroup parent) {

			final Context context = parent.getContext();

			final Category category = categories[groupPosition];

			final LinearLayout rv = new LinearLayout(context);

			final ImageView icon = new ImageView(context);


			final Drawable[] frames = {
					context.getResources().getDrawable(isExpanded ? R.drawable.ico_mark_down_color48 : R.drawable.ico_mark_right_color48),
					context.getResources().getDrawable(category.getIconResource())
			};
			icon.setImageDrawable(new LayerDrawable(frames));
			icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					expandedCategory = -1;
					if (isExpanded) {
						((ExpandableListView)parent).collapseGroup(groupPosition);
					} else {
						((ExpandableListView)parent).expandGroup(groupPosition, true);
						expandedCategory = groupPosition;
					}
				}
			});
			rv.addView(icon, iconParams);

			final TextView text = new TextView(context);
			text.setTextAppearance(context, android.R.style.TextAppearance_Medium);
			text.setText(category.title);
			rv.addView(text, textParams);

			return rv;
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
	 * Pairs a display title with the enum class whose constants are the group's children.
	 */
	private static final class Category {

		private final String title;
		private final Class enumClass;

		private Category(final String title, final Class enumClass) {
			this.title = title;
			this.enumClass = enumClass;
		}

		/**
		 * The group icon comes from the first constant's getMaxIndex, while child rows use each
		 * constant's getMinIndex.
		 */
		private int getIconResource() {
			return getFirstItem().getMaxIndex();
		}

		/**
		 * Reads element 0 of the enum's constants, so the enum must have at least one constant.
		 */
		private IndexRange getFirstItem() {
			return (IndexRange)(enumClass.getEnumConstants()[0]);
		}

		private boolean matches(final IndexRange item) {
			// Holds when the item's runtime class is enumClass itself, as for a constant without a
			// body, or a direct subclass of it, as for an enum constant declared with its own body.
			return (enumClass.equals(item.getClass()) || enumClass.equals(item.getClass().getSuperclass()));
		}
	}
}
