/*
 * Selects single-quadrant mode, where later arcs sweep at most 90 degrees around a derived center.
 */
package app.gerber.state;

import gerber.parse.GerberCommand;
import app.geom.QuadrantMode;
import app.geom.ShapeBuilder;

public final class SingleQuadrantMode extends GerberCommand {
  @Override
  public void apply(ShapeBuilder builder) {
    builder.getState().quadrantMode = QuadrantMode.SINGLE;
  }
}
