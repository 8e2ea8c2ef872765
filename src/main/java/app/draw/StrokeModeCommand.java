/*
 * Switches the paint's style on replay; a true flag selects fill style and a false flag selects
 * stroke style, so the flag is true for filled shapes.
 */
package app.draw;

import android.graphics.Canvas;

import app.gerber.PaintState;

/** Stroke mode command.*/
public final class StrokeModeCommand extends DrawCommand {

    private final boolean enabled;

    public StrokeModeCommand(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void draw(Canvas canvas, PaintState paintState) {
        if (enabled) {
            paintState.useFillStyle();
        } else {
            paintState.useStrokeStyle();
        }
    }
}
