/*
 * Switches the graphics state to linear interpolation, so later interpolate commands draw straight
 * lines.
 */
package app.gerber.state;

import gerber.parse.GerberCommand;
import app.geom.InterpolationMode;
import app.geom.ShapeBuilder;

public final class LinearMode extends GerberCommand {
  @Override
  public void apply(ShapeBuilder builder) {
    builder.getState().interpolation = InterpolationMode.LINEAR;
  }
}
