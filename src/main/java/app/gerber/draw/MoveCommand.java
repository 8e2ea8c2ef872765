package app.gerber.draw;

import app.geom.Axis;
import app.geom.FormatSpec;
import app.geom.Point;
import app.geom.RegionState;
import app.geom.ShapeBuilder;
import java.io.IOException;
import java.util.HashMap;

/**
 * A move draws nothing; inside a region it closes the contour and starts another.
 */
public final class MoveCommand extends DrawCommand {
  private final double targetX, targetY;

  private MoveCommand(double x, double y) {
    targetX = x;
    targetY = y;
  }

  /**
   * Parses a move command from the given string.
   *
   * @param command the string to parse
   * @return the newly instantiated move command
   * @throws IOException if an error occurs reading the string
   */
  public static MoveCommand parse(String command, FormatSpec spec) throws IOException {
    HashMap coords = parseCoordinates(command, spec.integerDigits(), spec.decimalDigits());
    Double x = (Double) coords.get("X");
    Double y = (Double) coords.get("Y");
    MoveCommand result =
        new MoveCommand(x == null ? Double.NaN : x, y == null ? Double.NaN : y);
    return result;
  }

  @Override
  public void apply(ShapeBuilder builder) {
    // If one of the coordinates is either not specified, or specified as 'NaN',
    // the value to keep should be of that coordinate in the current point.
    if (!Double.isNaN(targetX)) setAxis(builder, Axis.X, (float) targetX);
    if (!Double.isNaN(targetY)) setAxis(builder, Axis.Y, (float) targetY);
    if (builder.getRegionState() == RegionState.REGION_STATEMENT) {
      // The contour is closed before the current point is replaced by the target.
      builder.closePath();
      Point p = builder.getState().currentPoint;
      // A missing target coordinate keeps the current one, so the new contour starts there.
      double x = Double.isNaN(targetX) ? p.x : targetX;
      double y = Double.isNaN(targetY) ? p.y : targetY;
      builder.moveTo(x, y);
    }
    // The position updates in both region states; outside a region nothing else happens.
    setPosition(builder, targetX, targetY);
  }
}
