package ui2;

import android.app.Activity;
import android.widget.Spinner;

/**
 * Drop-down list of circuit variants whose entries show a preview of each variant's schematic
 * (see {@link KurodaAdapter}). The drop-down is as wide as the screen.
 */
public final class TypeSpinner extends Spinner {

    public TypeSpinner(Activity activity) {
        super(activity, Spinner.MODE_DROPDOWN);
        refresh();
    }

    /**
     * Fits the drop-down to the current screen width; call it after a configuration change.
     */
    public void refresh() {
        setDropDownWidth(getResources().getDisplayMetrics().widthPixels);
        requestLayout();
    }
}
