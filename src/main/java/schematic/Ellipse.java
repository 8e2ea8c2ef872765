/*
 * Draws an ellipse or arc around a center with separate x and y radii, stroked and optionally
 * filled. Model y maps to screen as ofy - y*mag. Angles go straight to Canvas.drawArc, so they are
 * degrees measured clockwise on screen. mirrorX, rotate and translate move the center and adjust
 * the start angle so the same arc shows up in its new place.
 */
package schematic;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public final class Ellipse extends SchematicElement {
	private float centerX, centerY, radiusX, radiusY, startAngle;
	private final float sweepAngle;
	private final int strokeColor, fillColor;
	private final float strokeWidth;

	public Ellipse(float centerX, float centerY, float radiusX, float radiusY, float startAngle, float sweepAngle, int strokeColor) {
		this(centerX, centerY, radiusX, radiusY, startAngle, sweepAngle, 0, strokeColor, 3.f);
	}

	public Ellipse(float centerX, float centerY, float radius, float startAngle, float sweepAngle, int strokeColor) {
		this(centerX, centerY, radius, radius, startAngle, sweepAngle, 0, strokeColor, 3.f);
	}

	public Ellipse(float centerX, float centerY, float radius, float startAngle, float sweepAngle, int strokeColor, float strokeWidth) {
		this(centerX, centerY, radius, radius, startAngle, sweepAngle, 0, strokeColor, strokeWidth);
	}
	
	public Ellipse(float centerX, float centerY, float radiusX, float radiusY, float startAngle, float sweepAngle, int strokeColor, float strokeWidth) {
		this(centerX, centerY, radiusX, radiusY, startAngle, sweepAngle, 0, strokeColor, strokeWidth);
	}

	public Ellipse(float centerX, float centerY, float radiusX, float radiusY, int fillColor) {
		this(centerX, centerY, radiusX, radiusY, 0, 360, fillColor, 0, 3.f);
	}

	public Ellipse(float centerX, float centerY, float radius, int fillColor) {
		this(centerX, centerY, radius, radius, 0, 360, fillColor, 0, 3.f);
	}
	
	/**
	 * fillColor comes before strokeColor here. Stroke-only constructors pass fill 0, and fill-only
	 * ones pass start 0 and sweep 360.
	 */
	public Ellipse(float centerX, float centerY, float radiusX, float radiusY, float startAngle, float sweepAngle, int fillColor, int strokeColor, float strokeWidth) {
		this.strokeColor = strokeColor;
		this.strokeWidth = strokeWidth;
		this.centerX = centerX;
		this.centerY = centerY;
		this.radiusX = radiusX;
		this.radiusY = radiusY;
		this.startAngle = startAngle;
		this.sweepAngle = sweepAngle;
		this.fillColor = fillColor;
	}

	@Override
	final void mirrorX(float axis) {
		// Reflects across the vertical line x = axis and mirrors the angle range. With axis 10,
		// center 4 moves to 16, and start 0 with sweep 90 becomes start 90.
		centerX = axis + axis - centerX;
		startAngle = 180 - startAngle - sweepAngle;
	}

	@Override
	final void rotate(float cx, float cy) {
		// Quarter turn about (cx, cy) with the radii swapped. An offset (dx, dy) from the pivot
		// becomes (dy, -dx), so a center 10 right of the pivot ends 10 below it.
		final float temp = centerX;
		centerX = centerY - cy + cx;
		centerY = cy - (temp - cx);
		startAngle +=90;
		final float t = radiusX;
		radiusX = radiusY;
		radiusY = t;
	}

	@Override
	public final void translate(float dx, float dy) {
		centerX += dx;
		centerY += dy;
	}

	@Override
	final Ellipse copy() {
		return new Ellipse(centerX, centerY, radiusX, radiusY, startAngle, sweepAngle, fillColor, strokeColor, strokeWidth);
	}

	@Override
	public final void draw(Canvas canvas, float ofx, float ofy, float mag) {
		final Paint p = new Paint();
		final RectF r = new RectF();
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setStrokeWidth(Math.max(strokeWidth * mag, 1.f));
		// The radii truncate and the center rounds to whole pixels before the arc's box is built.
		final int xr = (int)(radiusX * mag);
		final int yr = (int)(radiusY * mag);
		final int x = Math.round(ofx + centerX * mag);
		final int y = Math.round(ofy - centerY * mag);
		r.set(x - xr, y - yr, x + xr, y + yr);
		// fill only when the fill color is not fully transparent
		if ((fillColor & 0xFF000000) != 0) {
			p.setColor(fillColor);
			p.setStyle(Paint.Style.FILL);
			canvas.drawArc(r, startAngle, sweepAngle, false, p);
		}
		p.setColor(strokeColor);
		p.setStyle(Paint.Style.STROKE);
		// The stroke is always drawn, so fill-only constructors pass stroke color 0, which has
		// zero alpha and leaves no visible outline.
		canvas.drawArc(r, startAngle, sweepAngle, false, p);
	}

	@Override
	public final void expandBounds(Bound bound) {
		// Covers the whole ellipse even when only a partial arc is drawn.
		bound.extend(centerX - radiusX, centerY - radiusY, centerX + radiusX, centerY + radiusY);
	}

	@Override
	public final String toString() {
		return "Ellipse, x = " + centerX + ", y = " + centerY + ", xr = " + radiusX + ", yr = " + radiusY;
	}
}
