/*
 * Rotates the canvas about its current origin by a fixed number of degrees; the rotation affects
 * every later draw until a canvas restore undoes it.
 */
package app.draw;

import android.graphics.Canvas;

import app.gerber.PaintState;

/** Rotate Canvas by given degrees. */
public final class RotateCommand extends DrawCommand {

    private final float degrees;

    public RotateCommand(float degrees) {
        this.degrees = degrees;
    }

    @Override
    public void draw(Canvas canvas, PaintState paintState) {
        canvas.rotate(degrees);
    }
}
