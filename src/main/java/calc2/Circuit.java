package calc2;

import java.util.ArrayList;

/**
 * A circuit of one or more cascaded stages, passed between the wizard, the schematic screen and
 * the information and BOM screens. Stage 0 is the circuit as a whole (this object) and stages 1
 * to getLastIndex() are the cascades held in stages.
 */
public abstract class Circuit extends CircuitComponent {
    protected final ArrayList stages = new ArrayList(2);

    private int selectedStage;

    public Circuit(Enum type) {
        super(type, 0);
    }

    /** Index of the last cascade, which is also the number of cascades. */
    public int getLastIndex() {
        return stages.size();
    }

    /** Stage 0 is this circuit, stage i the i-th cascade. */
    public CircuitComponent getStage(int index) {
        return index == 0 ? this : (CircuitComponent) stages.get(index - 1);
    }

    /** Label of the cascade the stage selector shows at position index (cascade index + 1). */
    public String getStageLabel(int index) {
        return getStage(index + 1).type.toString();
    }

    /** The cascade the stage selector picked last. */
    public void selectStage(int index) {
        selectedStage = index;
    }

    /** The stage of the cascade the selector picked last; stage 1 until one is picked. */
    public int getSelectedStage() {
        return selectedStage + 1;
    }

    /**
     * The first stage (circuit level first) that adapts to target, or null when none does.
     */
    public Object findComponent(Class<?> target) {
        for (int i = 0, n = getLastIndex(); i <= n; i++) {
            Object found = getStage(i).adaptTo(target);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Takes the edited inputs and calculates the circuit from them; an AnalysisException tells
     * which input is out of range.
     */
    public void setElements(DataMap elements) throws AnalysisException {
        DataMap context = getContext();
        if (elements != context) {
            context.clear();
            context.putAll(elements);
        }
        calculate(context);
    }

    /** Null: the editor puts one input per row. */
    public float[][] getColumnWeights() {
        return null;
    }
}
