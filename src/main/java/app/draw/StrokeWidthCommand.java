/*
 * Sets the paint's stroke width on replay; the width stays in the PaintState for later commands
 * until another command changes it.
 */
package app.draw;

import android.graphics.Canvas;

import app.gerber.PaintState;

/** Stroke width command.*/
public final class StrokeWidthCommand extends DrawCommand {

private final float strokeWidth;

public StrokeWidthCommand(float strokeWidth) {
        this.strokeWidth = strokeWidth;
}

@Override
public void draw(Canvas canvas, PaintState paintState) {
        paintState.setStrokeWidth(strokeWidth);
}
}
