package app.gerber.draw;

import app.geom.Axis;
import app.geom.FormatSpec;
import app.geom.ShapeBuilder;
import java.io.IOException;
import java.util.HashMap;

/**
 * A flash stamps the selected aperture at the given point, and a missing coordinate keeps the
 * current one.
 */
public final class FlashCommand extends DrawCommand {
  private final double flashX, flashY;

  private FlashCommand(double x, double y) {
    flashX = x;
    flashY = y;
  }

  /**
   * Parses a flash command from the given string.
   *
   * @param command the string to parse
   * @return the newly instantiated flash command
   * @throws IOException if an error occurs reading the string
   */
  public static FlashCommand parse(String command, FormatSpec spec) throws IOException {
    HashMap coords = parseCoordinates(command, spec.integerDigits(), spec.decimalDigits());
    Double x = (Double) coords.get("X");
    Double y = (Double) coords.get("Y");
    FlashCommand result =
        new FlashCommand(x == null ? Double.NaN : x, y == null ? Double.NaN : y);
    return result;
  }

  @Override
  public void apply(ShapeBuilder builder) {
    // If one of the coordinates is either not specified, or specified as 'NaN',
    // the value to keep should be of that coordinate in the current point.
    if (!Double.isNaN(flashX)) setAxis(builder, Axis.X, (float) flashX);
    if (!Double.isNaN(flashY)) setAxis(builder, Axis.Y, (float) flashY);
    // The position is set first, because the aperture draws at the current point.
    setPosition(builder, flashX, flashY);
    builder.getState().aperture.draw(builder);
  }
}
