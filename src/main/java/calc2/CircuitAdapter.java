package calc2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Makes a single CircuitComponent a one-stage Circuit: stage 1 is the component, and the
 * circuit level (stage 0) answers with the component's results. The inputs are the component's
 * own input definitions.
 */
public final class CircuitAdapter extends Circuit {
    private final CircuitComponent component;

    public CircuitAdapter(CircuitComponent component) {
        super(component.type);
        this.component = component;
        stages.add(component);
        getContext().putAll(component.getContext());
    }

    @Override
    public Object adaptTo(Class<?> target) {
        return component.adaptTo(target);
    }

    @Override
    public void reset() {
        component.reset();
    }

    @Override
    public ComponentValue findNode(String name, boolean longFormat) {
        return component.findNode(name, longFormat);
    }

    @Override
    public ArrayList getPrimaryItems(boolean longFormat) {
        return component.getPrimaryItems(longFormat);
    }

    @Override
    public ArrayList getSecondaryItems(boolean longFormat) {
        return component.getSecondaryItems(longFormat);
    }

    @Override
    public void computeTable(double[] table, double[] sources, double[] results) {
        component.computeTable(table, sources, results);
    }

    @Override
    public void computeResponse(double[] table, double[] sources, double[] results) {
        component.computeResponse(table, sources, results);
    }

    /** Stage 1 draws the component; the circuit level has no drawing of its own. */
    @Override
    public ArrayList getDisplayItems(boolean longFormat) {
        return new ArrayList();
    }

    @Override
    public void calculate(DataMap context) throws AnalysisException {
        component.calculate(context);
    }

    @Override
    public float[][] getCurve() {
        return component.getCurve();
    }

    @Override
    public void restoreState(HashMap autoloadHints, Object activeStage, Object selectedItem) {
        component.restoreState(autoloadHints, activeStage, selectedItem);
    }
}
