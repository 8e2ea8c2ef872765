/*
 * Draws nothing; its factory ignores the arguments and returns a new instance.
 */
package calc3;

import app.geom.ShapeBuilder;

final class EmptyShape extends Primitive {
    static Primitive fromValues(double[] args) {
        return new EmptyShape();
    }

    @Override
    void draw(ShapeBuilder builder) {
    }
}
