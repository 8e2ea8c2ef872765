package app.gerber.state;

import gerber.parse.GerberCommand;
import app.geom.ShapeBuilder;

public final class MillimeterUnitsCode extends GerberCommand {
  /**
   * Applying has no effect; the builder and its state stay unchanged.
   */
  @Override
  public void apply(ShapeBuilder builder) {
  }
}
