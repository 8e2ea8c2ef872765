/*
 * Parses a rotation statement holding a signed decimal angle. On apply it passes the angle to the
 * builder state's setOffset.
 */
package calc3;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.geom.ShapeBuilder;
import gerber.parse.GerberCommand;

public final class RotationCommand extends GerberCommand {

    private final double angle;

    private RotationCommand(final double angle) {
        this.angle = angle;
    }

    public static RotationCommand parse(String statement) throws IOException {

        try {
            // The sign, the digits and the point are each optional. "%LR45*%" gives 45 and
            // "%LR-12.5*%" gives -12.5. An empty match or a lone "." makes parseDouble throw,
            // which is rethrown as IOException.
            final Pattern p1 = Pattern.compile("^%LR([-+]?[0-9]*\\.?[0-9]*)\\*%");
            final Matcher matcher1 = p1.matcher(statement);

            if (matcher1.find()) {

                final double angle = Double.parseDouble(matcher1.group(1));
                return new RotationCommand(angle);
            }
        }  catch (Exception ex) {
            throw new IOException(ex.getLocalizedMessage());
        }
        throw new IOException();
    }

    @Override
    public void apply(ShapeBuilder shapeBuilder) {
        shapeBuilder.getState().setOffset(angle);
    }
}
