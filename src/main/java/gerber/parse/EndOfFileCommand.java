/*
 * Recognises the "M02*" statement, and applying it leaves the builder unchanged. Any other text
 * fails with IOException.
 */
package gerber.parse;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.geom.ShapeBuilder;

public final class EndOfFileCommand extends GerberCommand {

    private EndOfFileCommand() {}

    public static EndOfFileCommand parse(String statement) throws IOException {

        try {
            // Only the start is anchored and find is used, so text after "M02*" is still accepted.
            final Pattern p1 = Pattern.compile("^M02\\*");
            final Matcher matcher1 = p1.matcher(statement);

            if (matcher1.find()) {
                return new EndOfFileCommand();
            }
        } catch (Exception ex) {
            throw new IOException(ex.getLocalizedMessage());
        }
        throw new IOException();
    }

    @Override
    public void apply(ShapeBuilder shapeBuilder) {
    }

}
