package app.gerber.state;

import gerber.parse.GerberCommand;
import app.geom.QuadrantMode;
import app.geom.ShapeBuilder;

public final class MultiQuadrantMode extends GerberCommand {
  @Override
  public void apply(ShapeBuilder builder) {
    builder.getState().quadrantMode = QuadrantMode.MULTI;
  }
}
