/*
 * Shows two tables, one at a time, picked through a spinner in a toolbar with previous and next
 * buttons. onCreateView builds the spinner, buttons and schematic view, then picks the initial
 * page from the "sub" argument. Each selection change reaches onItemSelected, which rebuilds the
 * matching table and hands it to the shared schematicView. The button handler only changes the
 * spinner position and relies on that same listener path. spinner and schematicView stay null
 * until onCreateView has run, so the getters and handlers need the view to exist first.
 */
package com.garsavio.notes;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.util.ArrayList;
import schematic.Table;

public final class FluxNoteFragment extends DutyFragmentBase implements AdapterView.OnItemSelectedListener, View.OnClickListener
{
	/**
	 * Indexed by spinner position, so it needs at least as many entries as getPageTitles returns.
	 * Both positions yield the same key.
	 */
	private static final String KEYS[] = {"info", "info"};

	/**
	 * Its position is the single source of the current page for the key, the label and the button
	 * wrap-around.
	 */
	private Spinner spinner = null;
	private ui2.SchematicView schematicView;

	/**
	 * Returns a list holding exactly one table. A null cell sits under a merged cell that spans
	 * it, and the merges read as (column, first row, column, last row), with the header at row 0.
	 */
	private static ArrayList buildCompositionTable()
	{
		final ArrayList schematic = new ArrayList();
		// Each group row names the group in column 0 and is followed by five rows with null in
		// column 0, so the six rows of a group share one merged label.
		schematic.add(new Table.TableBuilder(0, 0, 0, 1, 1)
			.addRow(new String[] { TheApp.getStringById(R.string.NoteTxtFluxComposition), TheApp.getStringById(R.string.NoteTxtFluxActivity), TheApp.getStringById(R.string.NoteTxtFluxClassIEC), TheApp.getStringById(R.string.NoteTxtFluxClassISO) })
			.addRow(new String[] { TheApp.getStringById(R.string.NoteTxtFluxRO), TheApp.getStringById(R.string.NoteTxtFluxActLow0), "ROL0", "1.1.1" })
				.addRow(new String[] { null, TheApp.getStringById(R.string.NoteTxtFluxActLow5), "ROL1", "1.1.2.W, 1.1.2.X" })
				.addRow(new String[] { null, TheApp.getStringById(R.string.NoteTxtFluxActMod0), "ROM0", "1.1.3" })
				.addRow(new String[] { null, TheApp.getStringById(R.string.NoteTxtFluxActMod2), "ROM1", "1.1.2.Y, 1.1.2.X" })
				.addRow(new String[] { null, TheApp.getStringById(R.string.NoteTxtFluxActHi0), "ROH0", "1.1.3.X" })
				.addRow(new String[] { null, TheApp.getStringById(R.string.NoteTxtFluxActHi2), "ROH1", "1.1.2.Z" })
			.addRow(new String[] { TheApp.getStringById(R.string.NoteTxtFluxRE), TheApp.getStringById(R.string.NoteTxtFluxActLow0), "REL0", "1.2.1" })
				.addRow(new String[] { null, TheApp.getStringById(R.string.NoteTxtFluxActLow5), "REL1", "1.2.2.W, 1.1.2.X" })
				.addRow(new String[] { null, TheApp.getStringById(R.string.NoteTxtFluxActMod0), "REM0", "1.2.3" })
				.addRow(new String[] { null, TheApp.getStringById(R.string.NoteTxtFluxActMod2), "REM1", "1.2.2.Y, 1.1.2.X" })
				.addRow(new String[] { null, TheApp.getStringById(R.string.NoteTxtFluxActHi0), "REH0", "1.2.3.X" })
				.addRow(new String[] { null, TheApp.getStringById(R.string.NoteTxtFluxActHi2), "REH1", "1.2.2.Z" })
			.addRow(new String[] { TheApp.getStringById(R.string.NoteTxtFluxOR), TheApp.getStringById(R.string.NoteTxtFluxActLow0), "ORL0", "2.2.1, 2.2.3.E" })
				.addRow(new String[] { null, TheApp.getStringById(R.string.NoteTxtFluxActLow5), "ORL1", "—" })
				.addRow(new String[] { null, TheApp.getStringById(R.string.NoteTxtFluxActMod0), "ORM0", "—" })
				.addRow(new String[] { null, TheApp.getStringById(R.string.NoteTxtFluxActMod2), "ORM1", "2.1.2, 2.2.2" })
				.addRow(new String[] { null, TheApp.getStringById(R.string.NoteTxtFluxActHi0), "ORH0", "2.3.0" })
				.addRow(new String[] { null, TheApp.getStringById(R.string.NoteTxtFluxActHi2), "ORH1", "2.2.2" })
			.addRow(new String[] { TheApp.getStringById(R.string.NoteTxtFluxIN), TheApp.getStringById(R.string.NoteTxtFluxActLow0), "INL0", "Not applicable" })
				.addRow(new String[] { null, TheApp.getStringById(R.string.NoteTxtFluxActLow5), "INL1", null })
				.addRow(new String[] { null, TheApp.getStringById(R.string.NoteTxtFluxActMod0), "INM0", null })
				.addRow(new String[] { null, TheApp.getStringById(R.string.NoteTxtFluxActMod2), "INM1", null })
				.addRow(new String[] { null, TheApp.getStringById(R.string.NoteTxtFluxActHi0), "INH0", null })
				.addRow(new String[] { null, TheApp.getStringById(R.string.NoteTxtFluxActHi2), "INH1", null })
			.merge(0, 1, 0, 6)
			.merge(0, 7, 0, 12)
			.merge(0, 13, 0, 18)
			.merge(0, 19, 0, 24)
			.merge(3, 19, 3, 24)
			.build()
		);
		return schematic;
	}

	/**
	 * Same single-table shape as the composition list. Rows run in pairs at 1–2, 3–4 and 5–6, and
	 * each pair has one null under columns 1, 5 and 6.
	 */
	private static ArrayList buildClassificationTable()
	{
		final ArrayList schematic = new ArrayList();
		schematic.add(new Table.TableBuilder(0, 0, 0, 1, 1)
			.addRow(new String[] { TheApp.getStringById(R.string.NoteTxtFluxClass), TheApp.getStringById(R.string.NoteTxtFluxCopper), TheApp.getStringById(R.string.NoteTxtFluxSilver), TheApp.getStringById(R.string.NoteTxtFluxFluorides), TheApp.getStringById(R.string.NoteTxtFluxHalides), TheApp.getStringById(R.string.NoteTxtFluxCorrosion), TheApp.getStringById(R.string.NoteTxtFluxResTest) })
			.addRow(new String[] { "LO", TheApp.getStringById(R.string.NoteTxtFluxBreakNo), TheApp.getStringById(R.string.NoteTxtFluxPass), TheApp.getStringById(R.string.NoteTxtFluxPass), "< 0.01", TheApp.getStringById(R.string.NoteTxtFluxCorrosionNo), TheApp.getStringById(R.string.NoteTxtFluxClnNo) })
				.addRow(new String[] { "L1", null, TheApp.getStringById(R.string.NoteTxtFluxPass), TheApp.getStringById(R.string.NoteTxtFluxPass), "< 0.15", null, null })
			.addRow(new String[] { "MO", TheApp.getStringById(R.string.NoteTxtFluxBreakMid), TheApp.getStringById(R.string.NoteTxtFluxPass), TheApp.getStringById(R.string.NoteTxtFluxPass), "< 0.01", TheApp.getStringById(R.string.NoteTxtFluxCorrosionMin), TheApp.getStringById(R.string.NoteTxtFluxClnMid) })
				.addRow(new String[] { "M1", null, TheApp.getStringById(R.string.NoteTxtFluxFail), TheApp.getStringById(R.string.NoteTxtFluxFail), "0.15 — 2.0", null, null })
			.addRow(new String[] { "HO", TheApp.getStringById(R.string.NoteTxtFluxBreakHi), TheApp.getStringById(R.string.NoteTxtFluxPass), TheApp.getStringById(R.string.NoteTxtFluxPass), "< 0.01", TheApp.getStringById(R.string.NoteTxtFluxCorrosionHi), TheApp.getStringById(R.string.NoteTxtFluxCln) })
				.addRow(new String[] { "H1", null, TheApp.getStringById(R.string.NoteTxtFluxFail), TheApp.getStringById(R.string.NoteTxtFluxFail), "> 2.0", null, null })
			.merge(1, 1, 1, 2)
			.merge(1, 3, 1, 4)
			.merge(1, 5, 1, 6)
			.merge(5, 1, 5, 2)
			.merge(5, 3, 5, 4)
			.merge(5, 5, 5, 6)
			.merge(6, 1, 6, 2)
			.merge(6, 3, 6, 4)
			.merge(6, 5, 6, 6)
			.build()
		);
		return schematic;
	}

	/**
	 * The order sets spinner positions: position 0 loads buildCompositionTable and position 1
	 * loads buildClassificationTable in onItemSelected, so reordering here needs matching changes
	 * there and in KEYS.
	 */
	static String[] getPageTitles()
	{
		return new String[] { TheApp.getStringById(R.string.NoteFluxClassification),
						TheApp.getStringById(R.string.NoteFluxRequirements)
		};
	}

	@Override String getSelectedKey()
	{
		return KEYS[spinner.getSelectedItemPosition()];
	}

	@Override String getSelectedLabel()
	{
		return (String) spinner.getSelectedItem();
	}

	/**
	 * The table is rebuilt on every selection rather than cached. A position other than 0 or 1
	 * leaves the current schematic in place.
	 */
	@Override public void onItemSelected(final AdapterView parent, final View view, final int position, final long id)
	{
		switch (position)
		{
			case 0:
			{
				schematicView.setSchematic(buildCompositionTable());
				break;
			}
			case 1:
			{
				schematicView.setSchematic(buildClassificationTable());
				break;
			}
		}
	}

	@Override public void onNothingSelected(final AdapterView parent)
	{
	}

	/**
	 * The view id is compared with the same drawable constants used to create the two buttons. Any
	 * other id returns without changing the selection.
	 */
	@Override public void onClick(final View view)
	{
		int newPosition;

		switch (view.getId())
		{
			case R.drawable.ico_wizard_prev:
			{
				newPosition = spinner.getSelectedItemPosition() - 1;
				// Wraps backwards: with two pages, prev from position 0 goes to 1.
				if (newPosition < 0) newPosition = spinner.getCount() - 1;
				break;
			}
			case R.drawable.ico_wizard_next:
			{
				newPosition = spinner.getSelectedItemPosition() + 1;
				// Wraps forwards: with two pages, next from position 1 goes to 0.
				if (newPosition >= spinner.getCount()) newPosition = 0;
				break;
			}
			default:
				return;
		}

		// Passing false skips the animation. A changed position still reaches onItemSelected,
		// which swaps the table.
		spinner.setSelection(newPosition, false);
	}

	@Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final Activity context = getActivity();

		spinner = new Spinner(context);
		final DutyAdapter adapter = new DutyAdapter(context, getPageTitles());
		spinner.setAdapter(adapter);
		schematicView = new ui2.SchematicView(context, null, true);

		final LinearLayout result = new LinearLayout(context);
		result.setOrientation(LinearLayout.VERTICAL);

		final LinearLayout bar = new LinearLayout(context);
		// Zero width with weight 1 lets the spinner take whatever width the two buttons leave.
		bar.addView(spinner, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
		bar.addView(ui2.UiHelper.createToolbarButton(context, R.drawable.ico_wizard_prev, this));
		bar.addView(ui2.UiHelper.createToolbarButton(context, R.drawable.ico_wizard_next, this));
		result.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// Zero height with weight 1 makes the schematic fill the space below the toolbar.
		result.addView(schematicView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

		// The listener is attached before the initial selection so the chosen page's table is
		// loaded through onItemSelected. getArguments must be non-null here.
		spinner.setOnItemSelectedListener(this);
		spinner.setSelection(adapter.positionOf(getArguments().getString("sub")));

		return result;
	}
}
