package schematic;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * A closed polygon through the points, filled in one colour and outlined in another (the body of
 * an amplifier triangle, an arrow head, a metal island).
 */
public final class DashedLine extends Polyline {
	private final int fillColor;

	public DashedLine(int fillColor, int strokeColor, float[] xs, float[] ys) {
		this(fillColor, strokeColor, 3.f, xs, ys);
	}

	public DashedLine(int fillColor, int strokeColor, float width, float[] xs, float[] ys) {
		super(strokeColor, width, xs, ys);
		this.fillColor = fillColor;
	}

	@Override
	SchematicElement copy() {
		return new DashedLine(fillColor, color, width, xs.clone(), ys.clone());
	}

	@Override
	public void draw(Canvas canvas, float ofx, float ofy, float mag) {
		final Path path = new Path();
		path.moveTo(ofx + xs[0] * mag, ofy - ys[0] * mag);
		for (int i = 1; i < xs.length; i++)
			path.lineTo(ofx + xs[i] * mag, ofy - ys[i] * mag);
		path.close();
		final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		if ((fillColor & 0xFF000000) != 0) {
			p.setColor(fillColor);
			p.setStyle(Paint.Style.FILL);
			canvas.drawPath(path, p);
		}
		p.setColor(color);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeJoin(Paint.Join.ROUND);
		p.setStrokeWidth(Math.max(width * mag, 1.f));
		canvas.drawPath(path, p);
	}
}
