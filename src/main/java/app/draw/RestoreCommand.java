/*
 * Pops the canvas state pushed by the latest unmatched SaveCommand, so each needs an earlier save.
 */
package app.draw;

import android.graphics.Canvas;

import app.gerber.PaintState;

/** Restore Graphics state.*/
public final class RestoreCommand extends DrawCommand {

    @Override
    public void draw(Canvas canvas, PaintState paintState) {
        canvas.restore();
    }
}
