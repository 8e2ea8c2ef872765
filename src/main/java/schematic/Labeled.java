/*
 * Exposes a single label string, as Dimension does with its label field.
 */
package schematic;

public interface Labeled {
	String getLabel();
}
