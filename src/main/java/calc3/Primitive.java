/*
 * Base for macro primitives, which ShapeGroup draws one after another through the builder.
 */
package calc3;

import app.geom.ShapeBuilder;

abstract class Primitive {

    abstract void draw(ShapeBuilder shapeBuilder);
}
