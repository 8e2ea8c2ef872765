package com.garsavio.mlssa;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the text files found in a zip archive.
 */
public class FileListFragment extends ListFragment {


    /** The list adapter of file names. */
    private ArrayAdapter adapter;

    /** Current Uri. */
    private String uri;

    /** Creates fragment instance. */
    public static FileListFragment newInstance() {
        FileListFragment frag = new FileListFragment();
        frag.setArguments(new Bundle());
        return frag;
    }

    /**
     * The URI was stored by putSerializable as a String, which getString reads back; the list may
     * be empty.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Get (Uri) file to read.
        uri = getArguments().getString("uri");

        // Get entries.
        ArrayList<String> entries = getArguments().getStringArrayList("list");

        // Create adapter for the entries.
        adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, entries);

        // Assign adapter to this list.
        setListAdapter(adapter);
        // The base class builds the list view; only the adapter is supplied here.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override public void onDestroy() {
        adapter = null;
        super.onDestroy();
    }

    /**
     * The host must be MLSSAViewActivity; any other activity fails at the cast below.
     */
    @Override public void onListItemClick(ListView l, View v, int position, long id) {

        // Get clicked entry.
        String name = (String) l.getItemAtPosition(position);

        // Open it.
        ((MLSSAViewActivity) getActivity()).loadZipEntry(uri, name);
    }
}
