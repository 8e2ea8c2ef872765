/*
 * Holds one named value of a circuit component, with a numeric kind that decides how the value is
 * formatted. It keeps two numbers: primaryValue for display text, and secondaryValue for the
 * detail rows and toString. It may also carry extra rows, which addRow builds as an ArrayList of
 * key/value string pairs. formatShortValue, formatValue and getDetailRows switch on kind, and
 * getExportRows pairs "$V" with formatValue for CircuitComponent.linkValues.
 */
package calc2;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.util.ArrayList;

public final class ComponentValue {
    public final String name;

    public final int kind;

    public final CircuitComponent component;

    private final String customName;

    /**
     * Read by getDetailRows and toString, but by formatValue only for kinds 2, 6 and 10.
     */
    public double secondaryValue;

    /**
     * Used by both format methods for every kind they format as a number.
     */
    public double primaryValue;

    /**
     * Holds null, an ArrayList of String[]{key, value} pairs, or the Enum given to the
     * constructors that take a type. Only the ArrayList form is appended to detail and export
     * rows.
     */
    public Object extraRows;

    /**
     * value sets both numbers, and the type enum is stored as extraRows.
     */
    public ComponentValue(CircuitComponent component, String name, String customName, int kind, double value, Enum type) {
        this(component, name, customName, kind, value, value, type);
    }

    public ComponentValue(CircuitComponent component, String name, String customName, int kind, double value) {
        this(component, name, customName, kind, value, value, (Object)null);
    }

    public ComponentValue(CircuitComponent component, String name, String customName, int kind, double secondaryValue, double primaryValue) {
        this(component, name, customName, kind, secondaryValue, primaryValue, (Object)null);
    }

    public ComponentValue(CircuitComponent component, String name, int kind, double value, Enum type) {
        this(component, name, null, kind, value, value, type);
    }

    public ComponentValue(CircuitComponent component, String name, int kind, double secondaryValue, double primaryValue) {
        this(component, name, null, kind, secondaryValue, primaryValue, null);
    }

    /**
     * Copies every field, but extraRows is shared, so rows added through one object appear in the
     * other.
     */
    public ComponentValue(ComponentValue other) {
        this(other.component, other.name, other.customName, other.kind, other.secondaryValue, other.primaryValue, other.extraRows);
    }

    public ComponentValue(CircuitComponent component, String name, int kind, double secondaryValue, double primaryValue, String customName) {
        this(component, name, customName, kind, secondaryValue, primaryValue, null);
    }

    public ComponentValue(CircuitComponent component, String name, int kind, String customName, ArrayList extraRows) {
        this(component, name, customName, kind, 0.0D, 0.0D, extraRows);
    }

    public ComponentValue(CircuitComponent component, String name, int kind, String customName) {
        this(component, name, customName, kind, 0.0D, 0.0D, (Object)null);
    }

    /**
     * Only kinds above zero count, so kind 0 and all negative kinds such as -3 or -48 are
     * disabled.
     */
    public final boolean isEnabled() {
        return (this.kind > 0);
    }

    /**
     * The fifth argument goes to secondaryValue and the sixth to primaryValue, whatever the
     * parameter names say. The public two-value constructors pass secondary first, then primary.
     */
    private ComponentValue(CircuitComponent component, String name, String customName, int kind, double value, double secondaryValue, Object extraRows) {
        this.component = component;
        this.name = name;
        this.customName = customName;
        this.kind = kind;
        this.secondaryValue = value;
        this.primaryValue = secondaryValue;
        this.extraRows = extraRows;
    }

    /**
     * Creates the list on first use and returns this so calls can be chained. It throws
     * IllegalArgumentException when extraRows holds anything other than an ArrayList, such as the
     * Enum stored by the type-taking constructors.
     */
    public final ComponentValue addRow(String key, String value) {
        if (this.extraRows == null)
            this.extraRows = new ArrayList(2);
        if (this.extraRows instanceof ArrayList) {
            ArrayList arrayList = (ArrayList)this.extraRows;
            arrayList.add(new String[] { key, value });
        } else {
            throw new IllegalArgumentException();
        }
        return this;
    }

    /**
     * Kinds not listed here, including -11, -12, -18, -24 and -49, which formatValue does handle,
     * return an empty string.
     */
    public final String formatShortValue() {
        switch (this.kind) {
            case 1:
            case 2:
                return UnitFormatter.formatResistance(this.primaryValue);
            case 4:
            case 5:
            case 6:
                return UnitFormatter.formatFarads(this.primaryValue);
            case 7:
            case 8:
            case 9:
            case 10:
                return UnitFormatter.formatHenrys(this.primaryValue);
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case -48:
                return this.customName;
            case -3:
                return UnitFormatter.formatOhms(this.primaryValue);
        }
        return "";
    }

    /**
     * Kinds 2, 6 and 10 fill the two-argument SchVal2 string with the primary and then the
     * secondary value. Other numeric kinds format primaryValue alone, and unknown kinds give an
     * empty string.
     */
    final String formatValue() {
        switch (this.kind) {
            case 1:
                return UnitFormatter.formatResistanceCompact(this.primaryValue);
            case 2:
                return TheApp.formatString(R.string.SchVal2, UnitFormatter.formatResistanceCompact(this.primaryValue), UnitFormatter.formatResistanceCompact(this.secondaryValue));
            case 4:
            case 5:
                return UnitFormatter.formatFaradsCompact(this.primaryValue);
            case 6:
                return TheApp.formatString(R.string.SchVal2, UnitFormatter.formatFaradsCompact(this.primaryValue), UnitFormatter.formatFaradsCompact(this.secondaryValue));
            case 7:
            case 8:
            case 9:
                return UnitFormatter.formatHenrysCompact(this.primaryValue);
            case 10:
                return TheApp.formatString(R.string.SchVal2, UnitFormatter.formatHenrysCompact(this.primaryValue), UnitFormatter.formatHenrysCompact(this.secondaryValue));
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case -49:
            case -48:
                return this.customName;
            case -3:
                return UnitFormatter.formatOhms(this.primaryValue);
            case -11:
                return UnitFormatter.formatVolts(this.primaryValue);
            case -12:
                return UnitFormatter.formatAmps(this.primaryValue);
            case -18:
                return UnitFormatter.formatHertz(this.primaryValue);
            case -24:
                return UnitFormatter.formatSeconds(this.primaryValue);
        }
        return "";
    }

    /**
     * Adds at most one labelled row from secondaryValue, chosen by kind, followed by any ArrayList
     * extra rows. Kinds 5 and 8 are labelled as a minimum, kind 9 as a maximum, and the other
     * listed kinds as exact. Any other kind starts the list empty.
     */
    public final ArrayList getDetailRows() {
        ArrayList list = new ArrayList();
        switch (this.kind) {
            case -3:
                list.add(new String[] { TheApp.getStringById(R.string.ICValExact), UnitFormatter.formatOhms(this.secondaryValue) });
                break;
            case 4:
            case 6:
                list.add(new String[] { TheApp.getStringById(R.string.ICValExact), UnitFormatter.formatFarads(this.secondaryValue) });
                break;
            case 5:
                list.add(new String[] { TheApp.getStringById(R.string.ICValMin), UnitFormatter.formatFarads(this.secondaryValue) });
                break;
            case 7:
            case 10:
                list.add(new String[] { TheApp.getStringById(R.string.ICValExact), UnitFormatter.formatHenrys(this.secondaryValue) });
                break;
            case 8:
                list.add(new String[] { TheApp.getStringById(R.string.ICValMin), UnitFormatter.formatHenrys(this.secondaryValue) });
                break;
            case 9:
                list.add(new String[] { TheApp.getStringById(R.string.ICValMax), UnitFormatter.formatHenrys(this.secondaryValue) });
                break;
            case 1:
            case 2:
                list.add(new String[] { TheApp.getStringById(R.string.ICValExact), UnitFormatter.formatResistance(this.secondaryValue) });
                break;
        }
        if (this.extraRows instanceof ArrayList)
            list.addAll((ArrayList)this.extraRows);
        return list;
    }

    public final String getDisplayName() {
        return (this.customName != null) ? this.customName : this.name;
    }

    /**
     * The first row is always {"$V", formatValue()}. linkValues hands this list to
     * Component.setExportRows.
     */
    final ArrayList getExportRows() {
        ArrayList list = new ArrayList(2);
        list.add(new String[] { "$V", formatValue() });
        if (this.extraRows instanceof ArrayList)
            list.addAll((ArrayList)this.extraRows);
        return list;
    }

    @Override
    public final String toString() {
        // Shows secondaryValue, not primaryValue.
        return this.name + ", val = " + this.secondaryValue;
    }
}
