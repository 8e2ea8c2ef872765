/*
 * Shifts the canvas origin by an offset kept in double precision and narrowed to float on replay;
 * each shift adds to earlier ones until a canvas restore.
 */
package app.draw;

import android.graphics.Canvas;

import app.gerber.PaintState;

/** Translate canvas. */
public class TranslateCommand extends DrawCommand {

    private final double tx, ty;

    public TranslateCommand(double tx, double ty) {
        this.tx = tx;
        this.ty = ty;
    }

    @Override
    public void draw(Canvas canvas, PaintState paintState) {
        canvas.translate((float) tx, (float) ty);
    }
}
