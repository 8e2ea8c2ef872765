/*
 * Works out a regular polygon's vertices around the origin once, at construction. Each draw then
 * flashes them at the builder's current point along with the hole diameter.
 */
package calc3;

import java.util.ArrayList;

import app.geom.Point;
import app.geom.ShapeBuilder;

final class PolygonShape extends Shape {
    private final ArrayList<Point> vertices = new ArrayList<Point>();
    private final double diameter;
    private final int sides;
    private final double rotation;
    private final double holeDiameter;

    PolygonShape(String name, double diameter, int sides, double rotation, double holeDiameter) {
        this.name = name;
        this.diameter = diameter;
        this.sides = sides;
        this.rotation = rotation;
        this.holeDiameter = holeDiameter;

        // The vertices lie on half the diameter, starting at the rotation angle. Diameter 2 with 4
        // sides and rotation 0 gives about (1,0), (0,1), (-1,0) and (0,-1).
        double r = diameter * .5;
        double step = Math.toRadians(360. / sides);
        double a = Math.toRadians(rotation);

        // With zero or fewer sides the loop adds no vertices.
        for (int i = 0; i < sides; i++) {
            vertices.add(new Point(r * Math.cos(a), r * Math.sin(a)));
            a += step;
        }
    }

    @Override
    public void draw(ShapeBuilder shapeBuilder) {
        final Point position = shapeBuilder.getState().currentPoint;
        shapeBuilder.flashPolygon(vertices, position, holeDiameter);
    }
}
