/*
 * Parses a layer polarity statement into DARK or CLEAR. On apply it sets that polarity on the
 * builder state. Text other than "%LPD*%" or "%LPC*%" at the start fails with IOException.
 */
package calc3;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.geom.Polarity;
import app.geom.ShapeBuilder;
import gerber.parse.GerberCommand;

public final class PolarityCommand extends GerberCommand {

  private final Polarity polarity;

  private PolarityCommand(final Polarity polarity) {
    this.polarity = polarity;
  }

  public static PolarityCommand parse(String statement) throws IOException {

    try {
      final Pattern p1 = Pattern.compile("^%LP([DC])\\*%");
      final Matcher matcher1 = p1.matcher(statement);

      if (matcher1.find()) {

        final String polarity = matcher1.group(1);

        Polarity lPolarity;

        if ("C".equals(polarity)) {
          lPolarity = Polarity.CLEAR;
        } else if ("D".equals(polarity)) {
          lPolarity = Polarity.DARK;
        } else {
          // The pattern admits only D and C, so this branch is reached only if the pattern and
          // these checks disagree.
          throw new IOException();
        }

        return new PolarityCommand(lPolarity);
      }
    }  catch (Exception ex) {
      // Wrapping the cause means callers handle a single exception type.
      throw new IOException(ex.getLocalizedMessage());
    }
    throw new IOException();
  }

  @Override
  public void apply(ShapeBuilder shapeBuilder) {
    shapeBuilder.getState().setPolarity(polarity);
  }
}
