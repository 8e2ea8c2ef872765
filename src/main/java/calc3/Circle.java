/*
 * Holds a circle built from a numeric argument array and draws it through ShapeBuilder.addCircle.
 */
package calc3;

import app.geom.ShapeBuilder;
import java.io.IOException;

final class Circle extends Primitive {
    private final boolean filled;
    private final double diameter;
    private final double centerX;
    private final double centerY;
    private final double rotation;

    private Circle(final boolean filled, final double diameter, final double centerX, final double centerY, final double rotation) {
        this.filled = filled;
        this.diameter = diameter;
        this.centerX = centerX;
        this.centerY = centerY;
        this.rotation = rotation;
    }

    static Primitive fromValues(double[] args) throws IOException {
        // At least four values are needed: fill flag, diameter, centre x and centre y; a fifth
        // value, if present, is the rotation, otherwise 0.
        if (args.length <= 3) {
            throw new IOException();
        } else {
            // Any nonzero first value means filled.
            return new Circle(args[0] != 0.0d,
                    args[1], args[2], args[3],
                    args.length > 4 ? args[4] : 0.0d);
        }
    }

    @Override
    void draw(ShapeBuilder builder) {
        // The stored diameter is halved here, so a diameter of 10 is passed as 5.
        builder.addCircle(centerX, centerY, 0.5d * diameter, filled, rotation);
    }
}
