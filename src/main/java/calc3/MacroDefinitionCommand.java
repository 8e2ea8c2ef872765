/*
 * Parses an aperture macro statement into a MacroTemplate whose body holds one command per
 * star-separated statement. Statements starting with "$" become assignments, and all others become
 * formula lists. On apply, the template is registered with the builder under the macro name, where
 * ApertureDefinition.apply later looks it up.
 */
package calc3;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.geom.ShapeBuilder;
import gerber.parse.GerberCommand;

public class MacroDefinitionCommand extends GerberCommand {

    private final MacroTemplate macro;

    private MacroDefinitionCommand(final MacroTemplate macro) {
        this.macro = macro;
    }

    public static MacroDefinitionCommand parse(String statement) throws IOException {

        try {
            // Group 2 is greedy and runs to the final "*%". For example, "%AMBOX*21,1,$1*%" gives
            // name "BOX" and body "21,1,$1", while inner stars stay in the body for splitting.
            final Pattern p1 = Pattern.compile("^%AM([a-zA-Z_$][a-zA-Z_.$0-9]*)\\*(.*)\\*%");
            final Matcher matcher1 = p1.matcher(statement);

            if (matcher1.find()) {
                final String macroName = matcher1.group(1);
                final String[] stmts = matcher1.group(2).split("\\*");
                final Command[] primitives = new Command[stmts.length];
                for (int i = 0; i < stmts.length; i++) {
                    // A failure in any one statement aborts the whole macro with IOException.
                    primitives[i] = parsePrimitive(stmts[i]);
                }
                return new MacroDefinitionCommand(new MacroTemplate(macroName, new MacroPrimitives(primitives)));
            }
        } catch (Exception ex) {
            throw new IOException(ex.getLocalizedMessage());
        }
        throw new IOException();
    }

    private static Command parsePrimitive(String statement) throws IOException {
        if (statement.startsWith("$")) {
            return Assignment.parse(statement);
        }
        return FormulaList.parse(statement);
    }

    @Override
    public void apply(ShapeBuilder shapeBuilder) {
        shapeBuilder.addMacro(macro.name, macro);
    }

}
