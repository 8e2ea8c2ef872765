/*
 * Parses a mirroring statement into one of four Mirror values. On apply it writes that value into
 * the builder state's mirror field, replacing the earlier setting. Text that does not match the
 * pattern fails with IOException.
 */
package calc3;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.geom.Mirror;
import app.geom.ShapeBuilder;
import gerber.parse.GerberCommand;

public final class MirrorCommand extends GerberCommand {

  private final Mirror mirror;

  private MirrorCommand(final Mirror mirror) {
    this.mirror = mirror;
  }

  public static MirrorCommand parse(String statement) throws IOException {

    try {
      final Pattern p1 = Pattern.compile("^%LM(XY|Y|X|N)\\*%");
      final Matcher matcher1 = p1.matcher(statement);

      if (matcher1.find()) {
        Mirror mirror1;
        // For example, "%LMXY*%" gives Mirror.XY and "%LMN*%" gives Mirror.N.
        switch (matcher1.group(1)) {
          case "XY":
            mirror1 = Mirror.XY;
            break;
          case "X":
            mirror1 = Mirror.X;
            break;
          case "Y":
            mirror1 = Mirror.Y;
            break;
          case "N":
            mirror1 = Mirror.N;
            break;
          // The pattern admits only the four codes handled above, so this branch is reached only
          // if the two disagree.
          default:
            throw new IOException();
        }

        return new MirrorCommand(mirror1);
      }
    }  catch (Exception ex) {
      throw new IOException(ex.getLocalizedMessage());
    }
    throw new IOException();
  }

  @Override
  public void apply(ShapeBuilder shapeBuilder) {
      shapeBuilder.getState().mirror = mirror;
  }
}
