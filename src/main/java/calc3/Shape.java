/*
 * Base for shapes that can be flashed; name is set by subclass constructors to the name handed to
 * create.
 */
package calc3;

import app.geom.ShapeBuilder;

public abstract class Shape {
    String name;

    public abstract void draw(ShapeBuilder shapeBuilder);

}
