package app.draw;

import android.graphics.Canvas;

import app.gerber.PaintState;

/** Scales the canvas from the file's unit to millimetres, so layers of either unit line up. */
public final class UnitScaleCommand extends DrawCommand {

    private final float factor;

    public UnitScaleCommand(float factor) {
        this.factor = factor;
    }

    @Override
    public void draw(Canvas canvas, PaintState paintState) {
        canvas.scale(factor, factor);
    }
}
