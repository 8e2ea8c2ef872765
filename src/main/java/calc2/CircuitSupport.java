package calc2;

/**
 * Base of circuits that plot through SimulationResult, with the defaults those circuits return:
 * one series, no legend names, linear scale and no marker points.
 */
public abstract class CircuitSupport extends CircuitComponent {

    public CircuitSupport(Enum type, int stage) {
        super(type, stage);
    }

    /** One series. */
    public static int getCount(CircuitComponent component) {
        return 1;
    }

    /** No legend names (the chart then shows no legend). */
    public static String[] getNames(CircuitComponent component) {
        return null;
    }

    /** Series are not drawn on a log scale. */
    public static boolean isSelected(CircuitComponent component, int series) {
        return false;
    }

    /** No marker frequencies. */
    public static double[] getValues(CircuitComponent component, int series) {
        return null;
    }

    /** No marker labels. */
    public static String[] getLabels(CircuitComponent component, int series) {
        return null;
    }
}
