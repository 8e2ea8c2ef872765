/*
 * Switches the graphics state to counterclockwise circular interpolation, so later interpolate
 * commands draw counterclockwise arcs.
 */
package app.gerber.state;

import gerber.parse.GerberCommand;
import app.geom.InterpolationMode;
import app.geom.ShapeBuilder;

public final class CounterclockwiseArcMode extends GerberCommand {
  @Override
  public void apply(ShapeBuilder builder) {
    builder.getState().interpolation = InterpolationMode.COUNTERCLOCKWISE_CIRCULAR;
  }
}
