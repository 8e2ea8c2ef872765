package calc2;

import java.io.Serializable;

/**
 * One label/value line of a circuit's secondary results, as InformationActivity lists them.
 */
public final class InfoRow implements Serializable {
    public final String label;
    public final String value;

    public InfoRow(String label, String value) {
        this.label = label;
        this.value = value;
    }
}
