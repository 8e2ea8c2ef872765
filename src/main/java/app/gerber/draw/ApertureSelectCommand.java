package app.gerber.draw;

import gerber.parse.GerberCommand;
import app.geom.ShapeBuilder;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApertureSelectCommand extends GerberCommand {
  private final String apertureCode;

  private ApertureSelectCommand(String apertureCode) {
    this.apertureCode = apertureCode;
  }

  /**
   * Parses an aperture selection command from the given string.
   *
   * @param command the string to parse
   * @return the newly instantiated aperture selection command
   * @throws IOException if an error occurs reading the string
   */
  public static ApertureSelectCommand parse(String command) throws IOException {
    try {
      // The code must have two or more digits, the first not zero, so D1 through D9 throw an
      // IOException; anything after it is ignored.
      Matcher m = Pattern.compile("^D([1-9][0-9]+)").matcher(command);
      if (m.find()) {
        ApertureSelectCommand result = new ApertureSelectCommand(m.group(1));
        return result;
      }
    }
    catch (Exception e) {
      throw new IOException(e.getLocalizedMessage());
    }
    throw new IOException();
  }

  @Override
  public void apply(ShapeBuilder builder) {
    // The code is kept without its "D", so "D12" looks up aperture "12".
    builder.getState().setAperture(builder.getAperture(apertureCode));
  }
}
