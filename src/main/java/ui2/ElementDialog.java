package ui2;

import android.app.Activity;

import calc2.ComponentValue;

/**
 * Editor for one value of a list (bill of materials, reverse editor): shows the dialog of
 * {@link PropertyDialog} without series and without a listener, so OK changes the value in place.
 */
public final class ElementDialog {

    /**
     * Shows the editor for {@code value} at once.
     *
     * @param cascade shows the cascade count of the value's component in the title
     */
    public ElementDialog(Activity activity, ComponentValue value, boolean cascade) {
        PropertyDialog.show(activity, null, cascade, value, null, null, null);
    }
}
