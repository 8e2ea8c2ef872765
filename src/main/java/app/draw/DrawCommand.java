package app.draw;

import android.graphics.Canvas;

import app.gerber.PaintState;

/** Single paint backend operation recorded during Gerber parsing. */
public abstract class DrawCommand {

/**
 * Commands replay in list order against one Canvas and a shared PaintState, so each command draws
 * with the paint and transform left by the ones before it.
 */
public abstract void draw(Canvas canvas, PaintState paintState);
}
