/*
 * Parses an aperture definition statement into a numeric code, a template name and a list of
 * numbers. On apply it looks up the factory registered under the template name, builds a Shape
 * from the numbers and registers that shape under the code. Any parse error is rethrown as
 * IOException.
 */
package calc3;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.geom.ShapeBuilder;
import gerber.parse.GerberCommand;

public final class ApertureDefinition extends GerberCommand {
    private final String code;
    private final String templateName;
    private final double[] params;

    private ApertureDefinition(final String code, final String templateName, final double[] params) {
        this.code = code;
        this.templateName = templateName;
        this.params = params;
    }

    public static ApertureDefinition parse(String statement) throws IOException {

        try {
            // The code needs at least two digits, the first nonzero. For example,
            // "%ADD10C,0.5X0.25*%" gives code "10", template "C" and parameter text "0.5X0.25".
            final Pattern p1 = Pattern.compile("^%ADD([1-9]\\d+)([\\w.]+),?(.*)?\\*%");
            final Matcher matcher1 = p1.matcher(statement);

            if (matcher1.find()) {
                final String code = matcher1.group(1);
                final String templateName = matcher1.group(2);

                // Without a comma, group 3 matches empty text, and split returns one empty string,
                // which the next check turns into an empty array.
                final String[] paramGroup = matcher1.group(3).split("X");
                final double[] params;
                if (paramGroup.length == 1 && paramGroup[0].isEmpty()) {
                    params = new double[0];
                } else {
                    params = new double[paramGroup.length];
                    for (int i = 0; i < paramGroup.length; i++) {
                        // "0.5X0.25" becomes {0.5, 0.25}. A non-numeric piece throws
                        // NumberFormatException, which surfaces as IOException.
                        params[i] = Double.parseDouble(paramGroup[i]);
                    }
                }
                return new ApertureDefinition(code, templateName, params);
            }
        } catch (Exception ex) {
            throw new IOException(ex.getLocalizedMessage());
        }
        // Reached only when the statement does not match the pattern.
        throw new IOException();
    }

    @Override
    public void apply(ShapeBuilder shapeBuilder) throws IOException {
        // The template name must already be known to the builder, so a macro registered by
        // MacroDefinitionCommand.apply has to be applied before any definition that names it.
        final ApertureFactory template = shapeBuilder.getMacro(templateName);
        final Shape shape = template.create(code, params);
        shapeBuilder.addAperture(code, shape);
    }

}
