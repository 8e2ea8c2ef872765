/*
 * Holds a macro body's commands in statement order, which MacroTemplate.create walks in turn.
 */
package calc3;

final class MacroPrimitives {
    final Command[] primitives;

    MacroPrimitives(Command[] primitives) {
        this.primitives = primitives;
    }
}
