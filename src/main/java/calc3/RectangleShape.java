/*
 * Flashes a rectangle centred on the builder's current point, passing its four edges and the hole
 * diameter.
 */
package calc3;

import app.geom.Point;
import app.geom.ShapeBuilder;

class RectangleShape extends Shape {
  private final double width;
  private final double height;
  private final double holeDiameter;

  RectangleShape(String name, double width, double height, double holeDiameter) {
    this.name = name;
    this.width = width;
    this.height = height;
    this.holeDiameter = holeDiameter;
  }


  @Override
  public void draw(ShapeBuilder shapeBuilder) {
    final Point position = shapeBuilder.getState().currentPoint;
    // At (0,0), width 4 and height 2 give left -2, top 1, right 2 and bottom -1; top adds the half
    // height.
    final double hWidth = width * .5;
    final double hHeight = height * .5;

    shapeBuilder.flashRectangle(position.x - hWidth, position.y + hHeight,
        position.x + hWidth, position.y - hHeight, position, holeDiameter);
  }
}
