/*
 * Precomputes the vertices of a regular polygon from the side count, centre, radius and start
 * rotation, then draws them as a polyline through ShapeBuilder.addPolyline.
 */
package calc3;

import app.geom.Point;
import app.geom.ShapeBuilder;
import java.io.IOException;

class RegularPolygon extends Primitive {
    private final boolean filled;
    private final int sides;
    private final Point center;
    private final double radius;
    private final double rotation;
    private final Point[] vertices;

    private RegularPolygon(final boolean filled, final int sides, final Point center, final double radius,
                           final double rotation) {
        this.filled = filled;
        this.sides = sides;
        this.center = center;
        this.radius = radius;
        this.rotation = rotation;

        /* Precalculate the vertices from the start rotation and the angle between them */

        double rot = Math.toRadians(rotation);
        // Step angle in radians between neighbouring vertices: 4 sides give 90 degrees, so
        // rotation 0 puts vertices at 0, 90, 180 and 270 degrees.
        double rotation2 = Math.toRadians(360.0d / (double)sides);

        vertices = new Point[sides];

        // Vertices are placed at half the radius argument from the centre, so a radius of 10 puts
        // them 5 units out.
        final double distance = radius * 0.5d;

        // rot starts at the given rotation and advances by one step for each vertex.
        for (int i = 0; i < sides; ++i, rot += rotation2) {
            vertices[i] = new Point(center.x + Math.cos(rot) * distance,
                                    center.y + Math.sin(rot) * distance);
        }
    }

    static Primitive fromValues(final double[] args) throws IOException {
        try {
            // At least five values are needed: fill flag, side count truncated to int, centre x,
            // centre y and radius; a sixth value is the rotation in degrees, otherwise 0. Failures
            // while building, such as a negative side count, come back as IOException.
            if (args.length > 4) {
                return new RegularPolygon(
                    args[0] != 0d,
                    (int) args[1],      /* Sides */
                    new Point(
                        args[2],        /* Centre X */
                        args[3]),       /* Centre Y */
                    args[4],             /* Radius */
                    args.length > 5 ? args[5] : 0.0d // Rotation
                );
            }
        } catch (Exception ex) {
            throw new IOException((ex.getLocalizedMessage()));
        }
        throw new IOException();
    }

    @Override
    void draw(ShapeBuilder builder) {
        // The filled flag goes in as the second addPolyline argument, and the rotation in degrees
        // as the third.
        builder.addPolyline(vertices, filled, rotation);
    }
}
