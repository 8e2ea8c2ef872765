package calc2;

/**
 * Turns a value into the text of a chart axis or table cell, e.g. UnitFormatter::formatHertz.
 */
public interface AxisFormatter {
    String format(double value);
}
