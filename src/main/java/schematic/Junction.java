/*
 * A connection dot kept as one centre point: translate, mirrorX and rotate move only that point,
 * and draw turns it into a filled circle on the canvas.
 */
package schematic;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * The filled dot that marks a connection where wires meet.
 */
public final class Junction extends SchematicElement {
	static final float RADIUS = 6.f;
	private float x, y;

	public Junction(float x, float y) {
		this.x = x;
		this.y = y;
	}

	@Override
	void mirrorX(float axis) {
		x = axis + axis - x;
	}

	@Override
	void rotate(float cx, float cy) {
		final float t = x;
		// This is a quarter turn clockwise. For example, about (0, 0) the point (10, 0) becomes
		// (0, -10).
		x = y - cy + cx;
		y = cy - (t - cx);
	}

	@Override
	public void translate(float dx, float dy) {
		x += dx;
		y += dy;
	}

	@Override
	SchematicElement copy() {
		return new Junction(x, y);
	}

	@Override
	public void draw(Canvas canvas, float ofx, float ofy, float mag) {
		final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(defaultColor);
		p.setStyle(Paint.Style.FILL);
		// The radius grows with mag but never drops below 2 pixels, so the dot stays visible when
		// zoomed out.
		canvas.drawCircle(ofx + x * mag, ofy - y * mag, Math.max(RADIUS * mag, 2.f), p);
	}

	@Override
	public void expandBounds(Bound bound) {
		// The box uses the unscaled radius, in schematic units.
		bound.extend(x - RADIUS, y - RADIUS, x + RADIUS, y + RADIUS);
	}

	@Override
	public String toString() {
		return "Junction, x = " + x + ", y = " + y;
	}
}
