/*
 * Flashes an obround centred on the builder's current point, passing its bounding edges, a corner
 * radius and the rotation to the builder.
 */
package calc3;

import app.geom.Point;
import app.geom.ShapeBuilder;

final class ObroundShape extends Shape {
    private final double width;
    private final double height;
    private final double rotation;

    ObroundShape(String name, double width, double height, double rotation) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    @Override
    public void draw(ShapeBuilder shapeBuilder) {
        final Point position = shapeBuilder.getState().currentPoint;

        // At (10,10), width 2 and height 1 give left 9, right 11, top 10.5 and bottom 9.5, because
        // top adds the half height.
        final double ww = width * .5;
        final double hh = height * .5;
        final double left = position.x - ww;
        final double top = position.y + hh;
        final double right = position.x + ww;
        final double bottom = position.y - hh;
        // In that example the corner radius is 1, the smaller of width and height.
        final double cornerRadius = Math.min(width, height);
        shapeBuilder.flashObround(left, top, right, bottom, cornerRadius, position, rotation);
    }
}
