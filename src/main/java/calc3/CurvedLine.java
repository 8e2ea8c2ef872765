/*
 * Builds a shape from numeric arguments and draws it as a rectangle through
 * ShapeBuilder.addRectangle, passing the stored angle and fill flag along.
 */
package calc3;

import app.geom.ShapeBuilder;
import java.io.IOException;

final class CurvedLine extends Primitive {
    private final boolean filled;
    private final double width;
    private final double height;
    private final double centerX;
    private final double centerY;
    private final double angle;

    private CurvedLine(final boolean filled, final double width, final double height,
                       final double centerX, final double centerY, final double angle) {
        this.filled = filled;
        this.width = width;
        this.height = height;
        this.centerX = centerX;
        this.centerY = centerY;
        this.angle = angle;
    }

    static CurvedLine fromValues(double[] args) throws IOException {
        // At least five values are needed: fill flag, width, height, centre x and centre y; a
        // sixth value is the angle, otherwise 0.
        if (args.length <= 4) {
            throw new IOException();
        }
        return new CurvedLine(args[0] != 0.0d, args[1], args[2], args[3], args[4], args.length > 5 ? args[5] : 0.0d);
    }

    @Override
    void draw(final ShapeBuilder builder) {
        // Corners are the centre plus or minus half the size: width 4 and height 2 at the origin
        // give (-2, 1) and (2, -1).
        final double halfWidth = width * 0.5d;
        final double halfHeight = height * 0.5d;

        builder.addRectangle(
                centerX - halfWidth,
                centerY + halfHeight,
                centerX + halfWidth,
                centerY - halfHeight,
                filled,
                angle
        );
    }
}
