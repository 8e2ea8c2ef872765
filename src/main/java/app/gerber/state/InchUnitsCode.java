package app.gerber.state;

import gerber.parse.GerberCommand;
import app.geom.ShapeBuilder;
import app.geom.Unit;

public final class InchUnitsCode extends GerberCommand {
  /**
   * Coordinates and sizes that follow are read in inches.
   */
  @Override
  public void apply(ShapeBuilder builder) {
    builder.setUnit(Unit.IN);
  }
}
