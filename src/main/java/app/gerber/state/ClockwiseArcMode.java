/*
 * Switches the graphics state to clockwise circular interpolation, so later interpolate commands
 * draw clockwise arcs.
 */
package app.gerber.state;

import gerber.parse.GerberCommand;
import app.geom.InterpolationMode;
import app.geom.ShapeBuilder;

public final class ClockwiseArcMode extends GerberCommand {
  @Override
  public void apply(ShapeBuilder builder) {
    builder.getState().interpolation = InterpolationMode.CLOCKWISE_CIRCULAR;
  }
}
