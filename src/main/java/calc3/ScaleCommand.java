/*
 * Parses a scale statement holding an unsigned decimal and passes the value to the builder state's
 * setScale on apply.
 */
package calc3;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.geom.ShapeBuilder;
import gerber.parse.GerberCommand;

public class ScaleCommand extends GerberCommand {
    private final double scale;

    private ScaleCommand(final double scale) {
        this.scale = scale;
    }

    public static ScaleCommand parse(String statement) throws IOException {

        try {
            // No sign is allowed, so "%LS-1*%" does not match and fails. "%LS0.5*%" gives 0.5, and
            // an empty value throws inside parseDouble.
            final Pattern p1 = Pattern.compile("^%LS([0-9]*\\.?[0-9]*)\\*%");
            final Matcher matcher1 = p1.matcher(statement);

            if (matcher1.find()) {

                final double scale = Double.parseDouble(matcher1.group(1));
                return new ScaleCommand(scale);
            }
        }  catch (Exception ex) {
            throw new IOException(ex.getLocalizedMessage());
        }
        throw new IOException();
    }

    @Override
    public void apply(ShapeBuilder shapeBuilder) {
        shapeBuilder.getState().setScale(scale);
    }
}
