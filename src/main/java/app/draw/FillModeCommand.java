/*
 * Switches the shared paint between its stored color and black when replayed; true restores the
 * color, false selects black, and nothing is drawn.
 */
package app.draw;

import android.graphics.Canvas;

import app.gerber.PaintState;

/** Fill command with color or black.*/
public final class FillModeCommand extends DrawCommand {

    private final boolean useColor;

    public FillModeCommand(boolean useColor) {
        this.useColor = useColor;
    }

    @Override
    public void draw(Canvas canvas, PaintState paintState) {
        if (useColor) {
            paintState.restoreColor();
        } else {
            paintState.useBlack();
        }
    }
}
