/*
 * Built for macro type code 7; create receives the evaluated values but keeps none of them.
 */
package calc3;

import app.geom.ShapeBuilder;

public final class ThermalPrimitive extends Primitive {
    static ThermalPrimitive create(double[] x) {
        return new ThermalPrimitive();
    }
    @Override
    void draw(ShapeBuilder shapeBuilder) {
    }
}
