/*
 * Keeps the arrays it is given and changes them in place on every transform. copy clones both
 * arrays, so turning or moving a copied template leaves the original alone.
 */
package schematic;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * An open polyline through the points (xs[i], ys[i]), drawn in one colour and width.
 */
public class Polyline extends SchematicElement {
	int color;
	float width;
	float[] xs, ys;

	public Polyline(float[] xs, float[] ys) {
		this(defaultColor, 3.f, xs, ys);
	}

	public Polyline(int color, float[] xs, float[] ys) {
		this(color, 3.f, xs, ys);
	}

	public Polyline(int color, float width, float[] xs, float[] ys) {
		this.color = color;
		this.width = width;
		// xs and ys must be the same length, because every loop below indexes ys by xs.length.
		this.xs = xs;
		this.ys = ys;
	}

	@Override
	void mirrorX(float axis) {
		for (int i = 0; i < xs.length; i++)
			xs[i] = axis + axis - xs[i];
	}

	@Override
	void rotate(float cx, float cy) {
		for (int i = 0; i < xs.length; i++) {
			final float x = xs[i];
			// For example, about (0, 0) the point (0, 25) goes to (25, 0): a quarter turn
			// clockwise with y up.
			xs[i] = ys[i] - cy + cx;
			ys[i] = cy - (x - cx);
		}
	}

	@Override
	public void translate(float dx, float dy) {
		for (int i = 0; i < xs.length; i++) {
			xs[i] += dx;
			ys[i] += dy;
		}
	}

	@Override
	SchematicElement copy() {
		return new Polyline(color, width, xs.clone(), ys.clone());
	}

	@Override
	public void draw(Canvas canvas, float ofx, float ofy, float mag) {
		final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(color);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeCap(Paint.Cap.ROUND);
		// The stroke never gets thinner than 1 pixel, however small mag is.
		p.setStrokeWidth(Math.max(width * mag, 1.f));
		// Draws one segment per pair of neighbouring points, so a single point draws nothing.
		for (int i = 1; i < xs.length; i++)
			canvas.drawLine(ofx + xs[i - 1] * mag, ofy - ys[i - 1] * mag, ofx + xs[i] * mag, ofy - ys[i] * mag, p);
	}

	@Override
	public void expandBounds(Bound bound) {
		for (int i = 0; i < xs.length; i++) {
			// The box holds only the points and leaves out the stroke width.
			bound.extendX(xs[i]);
			bound.extendY(ys[i]);
		}
	}

	@Override
	public String toString() {
		return "Polyline, n = " + xs.length;
	}
}
