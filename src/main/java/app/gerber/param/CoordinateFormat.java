/*
 * Parses a format-specification parameter, keeping only the X field's integer and decimal digit
 * counts, and on apply stores them in the builder's graphics state.
 */
package app.gerber.param;

import gerber.parse.GerberCommand;
import app.geom.ShapeBuilder;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CoordinateFormat extends GerberCommand {
  /**
   * The smallest number of integer digits used.
   */
  private static final int MAX_INTEGERS = 3;

  public final int integerDigits, decimalDigits;

  private CoordinateFormat(int integers, int decimals) {
    integerDigits = integers;
    decimalDigits = decimals;
  }

  public static CoordinateFormat parse(String command) throws IOException {
    try {
      Matcher m = Pattern.compile("^%FSLAX(\\d)(\\d)Y\\d+\\*%").matcher(command);
      if (m.find()) {
        int integerDigits = Integer.parseInt(m.group(1));
        int decimalDigits = Integer.parseInt(m.group(2));
        // The integer count is raised to at least MAX_INTEGERS; for example, "%FSLAX24Y24*%"
        // yields 3 integer and 4 decimal digits.
        return new CoordinateFormat(Math.max(integerDigits, MAX_INTEGERS), decimalDigits);
      }
    }
    catch (Exception e) {
      throw new IOException(e.getLocalizedMessage());
    }
    // Any string that does not match the pattern ends here with an IOException that has no
    // message.
    throw new IOException();
  }

  @Override
  public void apply(ShapeBuilder builder) {
    builder.getState().setFormat(integerDigits, decimalDigits);
  }
}
