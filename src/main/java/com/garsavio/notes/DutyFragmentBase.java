/*
 * Gives the notes activity one type through which it reads the selected key and label of whatever
 * note fragment is shown. It also provides a spinner adapter over label strings whose lookups
 * never return -1.
 */
package com.garsavio.notes;

import android.app.Fragment;
import android.content.Context;
import android.widget.ArrayAdapter;

abstract class DutyFragmentBase extends Fragment
{
	abstract String getSelectedKey();
	abstract String getSelectedLabel();

	final static class DutyAdapter extends ArrayAdapter
	{
		public final int positionOf(String key)
		{
		  // ArrayAdapter's getPosition gives -1 for an unknown or null item, and this clamps that
		  // to 0 (the first entry).
		  return Math.max(0,super.getPosition(key));
		}

		@Override
		public int getPosition(Object item)
		{
		  // Routes every position lookup through the clamp; the cast fails if the item passed is
		  // not a String.
		  return positionOf((String)item);
		}

		DutyAdapter(Context context, String[] labels)
		{
		  super(context, android.R.layout.simple_spinner_item, labels);
		  setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}
	}
}
