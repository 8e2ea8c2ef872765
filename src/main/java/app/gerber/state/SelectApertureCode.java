/*
 * A parsed command whose apply call leaves the given shape builder unchanged.
 */
package app.gerber.state;

import gerber.parse.GerberCommand;
import app.geom.ShapeBuilder;

public final class SelectApertureCode extends GerberCommand {
  @Override
  public void apply(ShapeBuilder builder) {
  }
}
