/*
 * Builds an open or closed polyline from a flat argument array and draws it through
 * ShapeBuilder.addPolyline with a trailing offset value.
 */
package calc3;

import app.geom.Point;
import app.geom.ShapeBuilder;
import java.io.IOException;

class Polygon extends Primitive {
    private final boolean closed;
    private final Point[] points;
    private final double offset;

    private Polygon(final boolean closed, final Point[] points, final double offset) {
        this.closed = closed;
        this.points = points;
        this.offset = offset;
    }

    static Polygon fromValues(double[] args) throws IOException {
        try {
            if (args.length > 0) {
                // args[1] holds one less than the point count; a one-element array fails here on
                // the index and is rethrown as IOException.
                final int pointsNum = (int) args[1] + 1;

                // The values after the first two must cover every coordinate pair: with 8 values,
                // (8-2)/2 is 3, so args[1] may be at most 2.
                if (pointsNum > (args.length - 2) / 2) {
                    throw new IOException();
                }

                final Point[] points = new Point[pointsNum];
                final boolean closed = args[0] != 0d;
                // Index just past the last pair: 3 points give 8, filling points 0 to 2 from
                // indices 2 to 7, and args[8], if present, is the offset.
                final int startRot = (pointsNum << 1) + 2;

                for (int j = 2; j < startRot; j += 2) {
                    points[j - 2 >>> 1] = new Point(args[j], args[j + 1]);
                }
                return new Polygon(closed, points, args.length > startRot ? args[startRot] : 0.0d);
            }
        } catch (Exception e) {
            throw new IOException(e.getLocalizedMessage());
        }
        throw new IOException();
    }

    @Override
    void draw(ShapeBuilder builder) {
        builder.addPolyline(points, closed, offset);
    }
}
