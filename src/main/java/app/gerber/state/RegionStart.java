/*
 * Enters region mode on the builder, so later moves and interpolations extend one path.
 */
package app.gerber.state;

import gerber.parse.GerberCommand;
import app.geom.RegionState;
import app.geom.ShapeBuilder;

public final class RegionStart extends GerberCommand {
  @Override
  public void apply(ShapeBuilder builder) {
    builder.setRegionState(RegionState.REGION_STATEMENT);
  }
}
