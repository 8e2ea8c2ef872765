/*
 * Instantiates a macro for one aperture. The parameters become numbered variables, and the body
 * commands run in order. Assignments update the variables, and each formula list is evaluated into
 * values that build one primitive, chosen by its type code. The primitives are wrapped in a
 * ShapeGroup.
 */
package calc3;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

final class MacroTemplate extends ApertureFactory {
    private final MacroPrimitives primitives;

    MacroTemplate(final String name, final MacroPrimitives primitives) {
        super(name);
        this.primitives = primitives;
    }

    /**
     * Numbering starts at 1, so {0.5, 2.0} becomes {1→0.5, 2→2.0}.
     */
    private static HashMap<Integer, Double> toMap(double[] arr) {
        final HashMap<Integer, Double> map = new HashMap<Integer, Double>();

        int i = 0;
        while (i < arr.length) {
            map.put(i + 1, arr[i]);
            i++;
        }
        return map;
    }

    @Override
    public Shape create(final String name, double[] params) throws IOException {
        final HashMap<Integer, Double> variables = toMap(params);
        final ArrayList<Primitive> primitivesLst = new ArrayList<Primitive>();

        // Order matters: each expression is evaluated against the variables as they stand, so an
        // assignment affects only the statements after it.
        for (Command command : primitives.primitives) {
            if (command instanceof FormulaList) {
                final FormulaList formulaList = (FormulaList) command;
                final double[] macroParams = new double[formulaList.expressions.length];
                for (int i = 0; i < macroParams.length; i++) {
                    macroParams[i] = formulaList.expressions[i].evaluate(variables);
                }

                Primitive primitive;

                // Only type codes 0, 1, 4, 5, 7, 20 and 21 are accepted; any other code throws
                // IOException and no shape is made.
                switch (formulaList.index) {
                    case 0:
                        primitive = EmptyShape.fromValues(macroParams);
                        break;
                    case 1:
                        primitive = Circle.fromValues(macroParams);
                        break;
                    case 4:
                        primitive = Polygon.fromValues(macroParams);
                        break;
                    case 5:
                        primitive = RegularPolygon.fromValues(macroParams);
                        break;
                    case 7:
                        primitive = ThermalPrimitive.create(macroParams);
                        break;
                    case 20:
                        primitive = VectorLine.fromValues(macroParams);
                        break;
                    case 21:
                        primitive = CurvedLine.fromValues(macroParams);
                        break;
                    default:
                        throw new IOException();
                }
                primitivesLst.add(primitive);
            } else if (command instanceof Assignment) {
                final Assignment assignment = (Assignment) command;
                final int id = assignment.index;
                final double value = assignment.expression.evaluate(variables);
                // put overwrites any existing value, so an assignment can replace a parameter for
                // the statements that follow it.
                variables.put(id, value);
            }
        }

        // The group is named after the aperture code passed in, not after the macro's own name.
        return new ShapeGroup(name, primitivesLst);
    }
}
