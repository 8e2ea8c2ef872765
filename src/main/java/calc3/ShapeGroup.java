package calc3;

import java.util.ArrayList;

import app.geom.ShapeBuilder;

final class ShapeGroup extends Shape {
    private final ArrayList<Primitive> shapes;

    ShapeGroup(String name, ArrayList<Primitive> shapes) {
        this.name = name;
        this.shapes = shapes;
    }

    /**
     * Draws the primitives in list order, between addCurrentPointTranslate and
     * translateToOriginPoint, so that they are placed about the current point.
     */
    @Override
    public void draw(ShapeBuilder shapeBuilder) {
        shapeBuilder.addCurrentPointTranslate();
        for (Primitive primitive : shapes) {
            primitive.draw(shapeBuilder);
        }
        shapeBuilder.translateToOriginPoint();
    }
}
