/*
 * A parsed statement whose apply updates a ShapeBuilder and may fail with IOException.
 */
package gerber.parse;

import java.io.IOException;

import app.geom.ShapeBuilder;

public abstract class GerberCommand {
    public abstract void apply(ShapeBuilder shapeBuilder) throws IOException;

}
