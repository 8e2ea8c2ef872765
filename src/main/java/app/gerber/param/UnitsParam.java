package app.gerber.param;

import gerber.parse.GerberCommand;
import app.geom.ShapeBuilder;
import app.geom.Unit;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A parameter command naming the Gerber file units, millimeters or inches.
 */
public class UnitsParam extends GerberCommand {
  private final Unit units;

  private UnitsParam(Unit units) {
    this.units = units;
  }

  /**
   * Create a units command from the given string, which should be of the form "%MOMM*%" or "%MOIN*%".
   *
   * @param command the string to parse
   * @return the newly-allocated units command that the string dictates
   * @throws IOException if an error occurs reading the string
   */
  public static UnitsParam parse(String command) throws IOException {
    try {
      // The match is anchored at the start; text after "*%" is ignored, and any other unit name
      // fails.
      Matcher m = Pattern.compile("^%MO(MM|IN)\\*%").matcher(command);
      if (m.find()) {
        // Only MM or IN can reach here, so anything other than MM is inches.
        Unit units = "MM".equals(m.group(1)) ? Unit.MM : Unit.IN;
        return new UnitsParam(units);
      }
    }
    catch (Exception e) {
      throw new IOException(e.getLocalizedMessage());
    }
    // A string that does not match throws an IOException with no message.
    throw new IOException();
  }

  /**
   * Coordinates and sizes that follow are read in this unit.
   */
  @Override
  public void apply(ShapeBuilder builder) {
    builder.setUnit(units);
  }
}
