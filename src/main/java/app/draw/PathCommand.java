/*
 * Fills or strokes a stored Path on replay with the current paint; the constructor keeps the
 * caller's Path object, not a copy.
 */
package app.draw;

import android.graphics.Canvas;
import android.graphics.Path;

import app.gerber.PaintState;

public final class PathCommand extends DrawCommand {

    private final Path path;

    public PathCommand(Path path) {
        this.path = path;
    }

    @Override
    public void draw(Canvas canvas, PaintState paintState) {
        canvas.drawPath(path, paintState.getPaint());
    }
}
