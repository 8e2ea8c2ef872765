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
     * Draws the primitives in list order, between saveState and translateToOrigin.
     */
    @Override
    public void draw(ShapeBuilder shapeBuilder) {
        shapeBuilder.saveState();
        for (Primitive primitive : shapes) {
            primitive.draw(shapeBuilder);
        }
        shapeBuilder.translateToOrigin();
    }
}
