/*
 * Draws all layers by handing the activity's live layer list to a LayerView; each load creates a
 * new instance, so it shows whatever the list holds when its view is built.
 */
package com.garsavio.gerber;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.gerber.LayerView;

public final class LayerSummaryFragment extends Fragment {

    static LayerSummaryFragment newInstance() {
        return new LayerSummaryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {
        Activity activity = getActivity();
        LayerView layerView = new LayerView(activity);
        layerView.setLayers(((GerberActivity) getActivity()).getLayers());
        return layerView;
    }

}
