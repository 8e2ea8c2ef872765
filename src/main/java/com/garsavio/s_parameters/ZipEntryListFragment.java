/*
 * Lists the network file names passed in the "list" argument and hands a tapped name, along with
 * the archive URI from the "uri" argument, to the host's loadZipEntry. The cast in onListItemClick
 * requires the host activity to be SParametersViewActivity. The arguments are read again on each
 * onCreateView.
 */
package com.garsavio.s_parameters;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * <p>Shows list of entries in zip-file.
 *
 * <p>Arguments:
 * <ul>
 * <li>list -- String array containing file names.
 * <li>uri -- File URI.
 * </ul>
 */
public class ZipEntryListFragment extends ListFragment
{
	private ArrayAdapter adapter;
	private String fileUri;

	/**
	 * Creates new instance of the fragment.
	 * @return Returns fragment.
	 */
	public static ZipEntryListFragment newInstance()
	{
		ZipEntryListFragment fragment = new ZipEntryListFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@SuppressWarnings("unchecked")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		fileUri = getArguments().getString("uri");
		ArrayList list = getArguments().getStringArrayList("list");

		// The adapter wraps the argument list directly, so the order shown is the order the list
		// was built in.
		adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, list);
		setListAdapter(adapter);

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroy()
	{
		adapter = null;
		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// The item comes from the adapter, so the name is one of the strings that were passed in,
		// and the archive is reopened for each tap.
		String name = (String)l.getItemAtPosition(position);
		((SParametersViewActivity)getActivity()).loadZipEntry(fileUri, name);
	}
}
