/*
 * Keeps the corners sorted, with x1 <= x2 and y1 <= y2. Each transform recomputes the corners so
 * that this order still holds. draw and expandBounds rely on it to treat (x1, y1) as the low
 * corner.
 */
package schematic;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * An axis-aligned rectangle between two corners, optionally with rounded corners, filled in one
 * colour and outlined in another. A fill colour with zero alpha leaves it unfilled.
 */
public final class Rectangle extends SchematicElement {
	private final int fillColor, strokeColor;
	private final float width, radius;
	private float x1, y1, x2, y2;

	public Rectangle(int strokeColor, float x1, float y1, float x2, float y2) {
		this(0, strokeColor, 3.f, x1, y1, x2, y2, 0);
	}

	public Rectangle(int strokeColor, float x1, float y1, float x2, float y2, float radius) {
		this(0, strokeColor, 3.f, x1, y1, x2, y2, radius);
	}

	public Rectangle(int fillColor, int strokeColor, float width, float x1, float y1, float x2, float y2) {
		this(fillColor, strokeColor, width, x1, y1, x2, y2, 0);
	}

	public Rectangle(int fillColor, int strokeColor, float width, float x1, float y1, float x2, float y2, float radius) {
		this.fillColor = fillColor;
		this.strokeColor = strokeColor;
		this.width = width;
		// Sorting here lets callers give the two corners in any order.
		this.x1 = Math.min(x1, x2);
		this.x2 = Math.max(x1, x2);
		this.y1 = Math.min(y1, y2);
		this.y2 = Math.max(y1, y2);
		this.radius = radius;
	}

	@Override
	void mirrorX(float axis) {
		final float t = x1;
		// The corners trade places so that x1 stays the smaller one. For example, with the axis at
		// 10 and x from 0 to 4, the result is x1 = 16 and x2 = 20.
		x1 = axis + axis - x2;
		x2 = axis + axis - t;
	}

	@Override
	void rotate(float cx, float cy) {
		// The new x comes from the old y and the new y from the negated old x, so the old x2 gives
		// the new y1. For example, (0, 0)-(10, 4) turned about the origin becomes (0, -10)-(4, 0).
		final float nx1 = y1 - cy + cx, nx2 = y2 - cy + cx;
		final float ny1 = cy - (x2 - cx), ny2 = cy - (x1 - cx);
		x1 = nx1;
		x2 = nx2;
		y1 = ny1;
		y2 = ny2;
	}

	@Override
	public void translate(float dx, float dy) {
		x1 += dx;
		x2 += dx;
		y1 += dy;
		y2 += dy;
	}

	@Override
	SchematicElement copy() {
		return new Rectangle(fillColor, strokeColor, width, x1, y1, x2, y2, radius);
	}

	@Override
	public void draw(Canvas canvas, float ofx, float ofy, float mag) {
		final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Screen y points down, so the top edge of the RectF comes from y2.
		final RectF r = new RectF(ofx + x1 * mag, ofy - y2 * mag, ofx + x2 * mag, ofy - y1 * mag);
		// A radius of 0 gives square corners.
		final float rr = radius * mag;
		// A fill colour whose alpha byte is zero skips the fill, and only the outline is drawn.
		if ((fillColor & 0xFF000000) != 0) {
			p.setColor(fillColor);
			p.setStyle(Paint.Style.FILL);
			canvas.drawRoundRect(r, rr, rr, p);
		}
		p.setColor(strokeColor);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(Math.max(width * mag, 1.f));
		canvas.drawRoundRect(r, rr, rr, p);
	}

	@Override
	public void expandBounds(Bound bound) {
		// The box leaves out the stroke width.
		bound.extend(x1, y1, x2, y2);
	}

	@Override
	public String toString() {
		return "Rectangle, " + x1 + ", " + y1 + " - " + x2 + ", " + y2;
	}
}
