package app.gerber.draw;

import app.geom.Axis;
import app.geom.FormatSpec;
import app.geom.GraphicsState;
import app.geom.Point;
import app.geom.QuadrantMode;
import app.geom.RegionState;
import app.geom.ShapeBuilder;
import java.io.IOException;
import java.util.HashMap;

/**
 * Moves the drawing tool from the current position to the one specified.
 * In circular interpolation mode (either <code>CLOCKWISE_CIRCULAR</code> or
 * <code>COUNTERCLOCKWISE_CIRCULAR</code>), draws an arc between the two points.
 */
public final class InterpolateCommand extends DrawCommand {
  /**
   * An end coordinate is NaN when it was absent; an absent offset is zero.
   */
  private final double endX, endY, offsetI, offsetJ;

  private InterpolateCommand(double x, double y, double i, double j) {
    endX = x;
    endY = y;
    offsetI = i;
    offsetJ = j;
  }

  /**
   * Draws the circular arc for a clockwise or counterclockwise arc. In multi quadrant
   * mode the offset coordinates point from the start to the center; otherwise the
   * arc lies in a single quadrant, its sweep is limited to 90 degrees, and the center
   * is chosen from the direction of travel and the position of the end point.
   *
   * @param clockwise true if the arc is to be drawn in the clockwise direction
   */
  private void interpolateArc(ShapeBuilder builder, boolean clockwise) {
    if (builder.getState().quadrantMode == QuadrantMode.MULTI) {
      drawMultiQuadrantArc(builder, clockwise);
    } else {
      drawSingleQuadrantArc(builder, clockwise);
    }
    // The position moves only after drawing, so the arc starts from the previous point.
    setPosition(builder, endX, endY);
  }

  private void drawMultiQuadrantArc(ShapeBuilder builder, boolean clockwise) {
    Point p = builder.getState().currentPoint;
    Point center = new Point(p.x + offsetI, p.y + offsetJ);
    double radius = Math.hypot(offsetI, offsetJ);
    double x = Double.isNaN(endX) ? p.x : endX;
    double y = Double.isNaN(endY) ? p.y : endY;
    // The offsets point from start to center, so they are negated to get the center-to-start
    // angle.
    double startAngle = Math.toDegrees(Math.atan2(-offsetJ, -offsetI));
    double endAngle = Math.toDegrees(Math.atan2(y - center.y, x - center.x));
    double arcAngle;
    if (clockwise) {
      // Clockwise sweeps are negative; start 0 and end 90 give 90 - 360 = -270, and equal angles
      // give -360, a full circle.
      if (startAngle <= endAngle) {
        arcAngle = endAngle - (startAngle + 360.0);
      }
      else {
        arcAngle = endAngle - startAngle;
      }
    }
    else {
      // Counterclockwise sweeps are positive, and equal angles give a full 360 circle.
      if (startAngle >= endAngle) endAngle += 360.0;
      arcAngle = endAngle - startAngle;
    }
    double centerX = center.x;
    double centerY = center.y;
    // Inside a region the arc extends the path; otherwise it is added as a separate curve.
    if (builder.getRegionState() == RegionState.REGION_STATEMENT) {
      // Both calls take the circle's bounding corners, a start angle and a signed sweep in
      // degrees.
      builder.addArc(centerX - radius, centerY + radius, centerX + radius, centerY - radius,
          startAngle, arcAngle);
    } else {
      builder.addCubicCurve(centerX - radius, centerY + radius, centerX + radius, centerY - radius,
          startAngle, arcAngle);
    }
  }

  private void drawSingleQuadrantArc(ShapeBuilder builder, boolean clockwise) {
    Point p = builder.getState().currentPoint;
    double startX = p.x;
    double startY = p.y;
    double endXadj = Double.isNaN(endX) ? startX : endX;
    double endYadj = Double.isNaN(endY) ? startY : endY;
    double radius = Math.hypot(offsetI, offsetJ);
    double startAngle = Math.toDegrees(Math.atan2(offsetJ, offsetI));
    // Which side of the start point the center lies on depends on the direction
    // of travel and on where the end point lies relative to the start point.
    boolean centerLowerLeft, centerLowerRight, centerUpperRight;
    if (clockwise) {
      // Clockwise from (0,1) to (1,0) with J = 1 sets this flag, giving center (0,0), start 90,
      // end 0, and sweep -90.
      centerLowerLeft = startX < endXadj && startY > endYadj;
      centerLowerRight = startX < endXadj && startY < endYadj;
      centerUpperRight = startX > endXadj && startY < endYadj;
    } else {
      centerLowerLeft = startX > endXadj && startY < endYadj;
      centerLowerRight = startX > endXadj && startY > endYadj;
      centerUpperRight = startX < endXadj && startY > endYadj;
    }
    double endAngle;
    double centerX, centerY;
    // When start and end share an x or y value, no flag holds, and the last branch is used.
    if (centerLowerLeft) {
      centerX = startX - offsetI;
      centerY = startY - offsetJ;
      endAngle = Math.toDegrees(Math.atan2(endYadj - centerY, endXadj - centerX));
    } else if (centerLowerRight) {
      centerX = startX + offsetI;
      centerY = startY - offsetJ;
      startAngle = 180 - startAngle;
      endAngle = 180 - Math.toDegrees(Math.atan2(endYadj - centerY, centerX - endXadj));
    } else if (centerUpperRight) {
      centerX = startX + offsetI;
      centerY = startY + offsetJ;
      startAngle += 180;
      endAngle = Math.toDegrees(Math.atan2(centerY - endYadj, centerX - endXadj)) + 180;
    } else {
      centerX = startX - offsetI;
      centerY = startY + offsetJ;
      startAngle = -startAngle;
      endAngle = -Math.toDegrees(Math.atan2(centerY - endYadj, endXadj - centerX));
    }
    double arcAngle = endAngle - startAngle;
    // The sweep is clamped to 90 degrees and keeps its sign, so -120 becomes -90.
    if (Math.abs(arcAngle)>90) {
      arcAngle = arcAngle < 90 ? -90 : 90;
    }
    if (builder.getRegionState() == RegionState.REGION_STATEMENT) {
      builder.addArc(centerX - radius, centerY + radius, centerX + radius, centerY - radius,
          startAngle, arcAngle);
    } else {
      builder.addCubicCurve(centerX - radius, centerY + radius, centerX + radius, centerY - radius,
          startAngle, arcAngle);
    }
  }

  /**
   * Parses an interpolate command from the given string.
   *
   * @param command the string to parse
   * @return the newly instantiated interpolate command
   * @throws IOException if an error occurs reading the string
   */
  public static InterpolateCommand parse(String command, FormatSpec spec) throws IOException {
    HashMap coords = parseCoordinates(command, spec.integerDigits(), spec.decimalDigits());
    Double x = (Double) coords.get("X");
    Double y = (Double) coords.get("Y");
    Double i = (Double) coords.get("I");
    // Offsets that are left out default to zero, and end coordinates to NaN.
    Double j = (Double) coords.get("J");
    InterpolateCommand result =
        new InterpolateCommand(x == null ? Double.NaN : x, y == null ? Double.NaN : y,
            i == null ? 0 : i, j == null ? 0 : j);
    return result;
  }

  @Override
  public void apply(ShapeBuilder builder) {
    // If one of the coordinates is either not specified, or specified as 'NaN',
    // the value to keep should be of that coordinate in the current point.
    if (!Double.isNaN(endX)) setAxis(builder, Axis.X, (float) endX);
    if (!Double.isNaN(endY)) setAxis(builder, Axis.Y, (float) endY);
    GraphicsState state = builder.getState();
    Point p = state.currentPoint;
    // This start point is read before setPosition, so it is still the previous point.
    double startX = p.x;
    double startY = p.y;
    switch (state.interpolation) {
      case LINEAR:
        double x = Double.isNaN(endX) ? startX : endX;
        double y = Double.isNaN(endY) ? startY : endY;
        // Inside a region the segment extends the path; otherwise it is added on its own.
        if (builder.getRegionState() == RegionState.REGION_STATEMENT) {
          builder.lineTo(x, y);
        } else {
          builder.addLine(startX, startY, x, y);
        }
        setPosition(builder, endX, endY);
        break;
      case CLOCKWISE_CIRCULAR:
        interpolateArc(builder, true);
        break;
      case COUNTERCLOCKWISE_CIRCULAR:
        interpolateArc(builder, false);
        break;
    }
  }
}
