/*
 * Wraps the view's shared Paint so draw commands can switch between fill and stroke, set the
 * width, and draw in black for a while, with restoreColor returning to the colour recorded by
 * setColor.
 */
package app.gerber;

import android.graphics.Paint;

public final class PaintState {
    private final Paint paint;
    private int color;
    private float strokeWidth = 0f;

    public PaintState(Paint paint) {
        this.paint = paint;
        this.color = paint.getColor();
    }

    public void restoreColor() {
        paint.setColor(color);
    }

    public void useBlack() {
        paint.setColor(0xff000000);
    }

    public void useFillStyle() {
        paint.setStyle(Paint.Style.FILL);
    }

    public Paint getPaint() {
        return paint;
    }

    /**
     * Only records the colour; the Paint keeps its colour until restoreColor.
     */
    public void setColor(int color) {
        this.color = color;
    }

    public void setStrokeWidth(float width) {
        paint.setStrokeWidth(width);
        strokeWidth = width;
    }

    public void useStrokeStyle() {
        paint.setStyle(Paint.Style.STROKE);
    }
}
