/*
 * Pushes the canvas matrix and clip so a later RestoreCommand can undo transforms.
 */
package app.draw;

import android.graphics.Canvas;

import app.gerber.PaintState;

/** Saves the Graphics state.*/
public final class SaveCommand extends DrawCommand {

    @Override
    public void draw(Canvas canvas, PaintState paintState) {
        canvas.save();
    }
}
