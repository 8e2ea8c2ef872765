package ui2;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import calc2.ComponentList;

/**
 * Adapter of a {@link TypeSpinner}: the selected entry shows the variant's name, and each entry
 * of the drop-down shows the name above a small drawing of the variant's schematic
 * ({@link ComponentList#getComponents()}).
 */
public final class KurodaAdapter extends BaseAdapter implements SpinnerAdapter {

    private final ComponentList[] items;
    private Context context;

    public KurodaAdapter(ComponentList[] items, TypeSpinner owner) {
        this.items = items;
        this.context = owner.getContext();
    }

    /**
     * Builds the entries with the given context from now on (the activity after a configuration
     * change) and redraws them.
     */
    public void refresh(Context context) {
        this.context = context;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TextView text = UiHelper.createListItemText(context);
        text.setText(items[position].toString());
        return text;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        final LinearLayout entry = new LinearLayout(context);
        entry.setOrientation(LinearLayout.VERTICAL);
        final TextView text = UiHelper.createListItemText(context);
        text.setText(items[position].toString());
        entry.addView(text);
        final SchematicView preview = new SchematicView(context, null, false);
        preview.setSchematic(items[position].getComponents());
        final int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, context.getResources().getDisplayMetrics());
        entry.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        entry.addView(UiHelper.createSeparator(context));
        return entry;
    }
}
