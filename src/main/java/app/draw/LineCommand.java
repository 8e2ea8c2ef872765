/*
 * Draws one straight segment between two fixed endpoints on replay, using whatever paint the
 * PaintState holds at that moment, so earlier width, style and color commands decide how it looks.
 */
package app.draw;

import android.graphics.Canvas;

import app.gerber.PaintState;

public final class LineCommand extends DrawCommand {

    private final float x1, y1;
    private final float x2, y2;

    LineCommand(float x1, float y1, float x2, float y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    public static DrawCommand createLine(float x1, float y1, float x2, float y2) {
        return new LineCommand(x1, y1, x2, y2);
    }

    @Override
    public void draw(Canvas canvas, PaintState paintState) {
        canvas.drawLine(x1, y1, x2, y2, paintState.getPaint());
    }
}
