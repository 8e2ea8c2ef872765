package calc3;

import app.geom.Point;
import app.geom.ShapeBuilder;
import java.io.IOException;

/**
 * Macro primitive 20: a line of the given width from a start to an end point, drawn as the
 * rectangle around it, rotated about the macro origin.
 */
final class VectorLine extends Primitive {
    private final boolean filled;
    private final Point[] corners;
    private final double rotation;

    private VectorLine(final boolean filled, final double width, final double startX, final double startY,
                       final double endX, final double endY, final double rotation) {
        this.filled = filled;
        this.rotation = rotation;
        final double length = Math.hypot(endX - startX, endY - startY);
        // The corners lie half the width to each side of the line; a line of zero length has no
        // direction and gives no area.
        final double nx = length == 0 ? 0 : -(endY - startY) / length * width * 0.5d;
        final double ny = length == 0 ? 0 : (endX - startX) / length * width * 0.5d;
        corners = new Point[]{
                new Point(startX + nx, startY + ny),
                new Point(endX + nx, endY + ny),
                new Point(endX - nx, endY - ny),
                new Point(startX - nx, startY - ny)};
    }

    /**
     * Needs at least six values: exposure (non-zero is on), width, start x and y, end x and y. An
     * optional seventh value is the rotation, default 0.
     */
    static VectorLine fromValues(double[] args) throws IOException {
        if (args.length <= 5) {
            throw new IOException();
        }
        return new VectorLine(args[0] != 0.0d, args[1], args[2], args[3], args[4], args[5],
                args.length > 6 ? args[6] : 0.0d);
    }

    @Override
    void draw(ShapeBuilder builder) {
        builder.addPolyline(corners, filled, rotation);
    }
}
