package app.gerber.noop;

import gerber.parse.GerberCommand;
import app.geom.ShapeBuilder;

/**
 * A command that does nothing when applied.
 */
public final class AxisSelectCommand extends GerberCommand {
  /**
   * Applying has no effect; the builder and its state stay unchanged.
   */
  @Override
  public void apply(ShapeBuilder state) {
  }
}
