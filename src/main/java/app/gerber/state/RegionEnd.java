/*
 * Leaves region mode on the builder, so later interpolations add separate lines and curves.
 */
package app.gerber.state;

import gerber.parse.GerberCommand;
import app.geom.RegionState;
import app.geom.ShapeBuilder;

public final class RegionEnd extends GerberCommand {
  @Override
  public void apply(ShapeBuilder builder) {
    builder.setRegionState(RegionState.NOT_REGION);
  }
}
