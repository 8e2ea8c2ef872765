package calc2;

/**
 * Base of the circuits that are computed from a mathematical model of their parts.
 */
public abstract class MathModel extends CircuitComponent {

    public MathModel(Enum type, int stage) {
        super(type, stage);
    }
}
