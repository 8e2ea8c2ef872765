package calc3;

import app.geom.ShapeBuilder;

/**
 * A circle aperture: size is the outer diameter, which is also the stroke width of the lines drawn
 * with it, and hole the diameter of the hole (0 for none). A flash stamps the ring at the current
 * point.
 */
public final class StandardAperture extends Shape {
    public final double size;
    private final double hole;

    public StandardAperture(String name, double size, double hole) {
        this.name = name;
        this.size = size;
        this.hole = hole;
    }

    @Override
    public void draw(ShapeBuilder shapeBuilder) {
        shapeBuilder.flashCircle(shapeBuilder.getState().currentPoint, size, hole);
    }
}
