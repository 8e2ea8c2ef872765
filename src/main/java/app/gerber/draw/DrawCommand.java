package app.gerber.draw;

import gerber.parse.GerberCommand;
import app.geom.Axis;
import app.geom.GraphicsState;
import app.geom.Point;
import app.geom.ShapeBuilder;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The superclass of commands that actually move or show the drawing tool.
 */
public abstract class DrawCommand extends GerberCommand {
  /**
   * Creates from a string of digits a double, which is scaled based on the Gerber
   * file's coordinate format.
   *
   * @param str           the digit-string
   * @param integerDigits the number of integer digits
   * @param decimalDigits the number of decimal digits
   * @return the double
   */
  private static double parseScaled(String str, int integerDigits, int decimalDigits) {
    StringBuilder sb = new StringBuilder(str);

    // Skip the sign character, if there is one.
    int i = 0;
    // The caller's pattern always supplies at least one digit, so charAt(0) exists.
    char c = sb.charAt(0);
    if (c == '-' || c == '+') i = 1;

    // Leading zeros may be omitted, so short strings are left-padded; in 3.6 format "-1500000" has
    // seven digits, gets two zeros, and reads -001.500000, which is -1.5.
    int padding = integerDigits + decimalDigits - (str.length() - i);
    if (padding > 0) {
      for (int j = 0; j < padding; ++j) {
        sb.insert(i + j, '0');
      }
    }
    // Longer strings are not trimmed; the point always goes right after integerDigits digits.
    sb.insert(i + integerDigits, '.');

    return Double.parseDouble(sb.toString());
  }

  /**
   * Parses from a string the various kinds of coordinates that the Gerber format specifies.
   *
   * @param command       the string to parse
   * @param integerDigits the number of integer digits
   * @param decimalDigits the number of decimal digits
   * @return a map of the coordinate strings to their values
   * @throws IOException if an error occurs reading the string
   */
  static HashMap parseCoordinates(String command, int integerDigits, int decimalDigits)
      throws IOException {
    Matcher m = Pattern.compile("([XYIJ])([-+]?\\d+)").matcher(command);
    HashMap result = new HashMap();
    try {
      while (m.find()) {
        String key = m.group(1);
        Double value = parseScaled(m.group(2), integerDigits, decimalDigits);
        result.put(key, value);
      }
      return result;
    }
    catch (Exception e) {
      // A number that cannot be read becomes an IOException with the same message.
      throw new IOException(e.getLocalizedMessage());
    }
  }

  /**
   * Sets an axis value.
   *
   * @param axis  the axis
   * @param value the value
   */
  protected void setAxis(ShapeBuilder builder, Axis axis, float value) {
    builder.updateBounds(axis, value);
  }

  /**
   * Sets the position to the given coordinates if they are not <code>NaN</code>.
   *
   * @param x the new x value, or <code>NaN</code>
   * @param y the new y value, or <code>NaN</code>
   */
  protected void setPosition(ShapeBuilder builder, double x, double y) {
    Point p = builder.getState().currentPoint;
    GraphicsState state = builder.getState();
    // A NaN coordinate keeps the current point's value on that axis.
    if (Double.isNaN(x)) x = p.x;
    if (Double.isNaN(y)) y = p.y;
    state.currentPoint = new Point(x, y);
  }
}
