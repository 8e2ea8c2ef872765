/*
 * Draws a polyline with optional arrowheads at its first and last points. draw strokes each
 * segment, mapping model coordinates to the screen as ofx + x*mag and ofy - y*mag, so y is
 * flipped. For each nonzero arrow style it takes the angle from the end point toward its neighbour
 * and passes it to drawArrowHead, which sizes and shapes the head. copy duplicates both coordinate
 * arrays, so the copy can be moved without changing the original.
 */
package schematic;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public final class ArrowLine extends Polyline {
	private int lineStyle = 0;
	private int startArrow = 0, endArrow = 0;

	/**
	 * Style 1 draws two open barbs, style 2 a filled triangle whose tip is pushed past the end
	 * point by l2, and style 3 a filled shape that starts at the line's full width. Any other
	 * value draws nothing. Head length is 20 units up to width 3 and four times width above that,
	 * so width 5 still gives 20, then it is scaled by mag.
	 */
	private void drawArrowHead(Canvas canvas, Paint p, int arrows, float ofx, float ofy, float mag, double angle, float x, float y) {
		final float radius = width > 3 ? width * 4 : 20;
		final float l = radius * mag;
		x = ofx + mag * x;
		y = ofy - mag * y;

		switch (arrows) {
		case 3:
			p.setStyle(Paint.Style.FILL);
			final float w2 = 0.5f * mag * width;
			p.setStrokeWidth(Math.max(w2, 1));
			final Path path = new Path();
			// wi and wj offset the base perpendicular to the line by half its scaled stroke width,
			// so the head starts flush with the line's edges.
			final float wi = w2 * (float)Math.sin(angle);
			final float wj = w2 * (float)Math.cos(angle);
			path.moveTo(x + wi, y + wj);
			path.lineTo(x - wi, y - wj);
			// The barbs sit at a fixed angle on either side of the line direction. The sine term
			// is subtracted because screen y grows downward.
			final double angleR = angle + 0.3490658503988659;
			path.lineTo(x + l * (float)Math.cos(angleR), y - l * (float)Math.sin(angleR));
			final double angleL = angle - 0.3490658503988659;
			path.lineTo(x + l * (float)Math.cos(angleL), y - l * (float)Math.sin(angleL));
			path.close();
			canvas.drawPath(path, p);
			break;
		case 1:
			double a = angle + 0.3490658503988659;
			canvas.drawLine(x + l * (float)Math.cos(a), y - l * (float)Math.sin(a), x, y, p);
			a = angle - 0.3490658503988659;
			canvas.drawLine(x + l * (float)Math.cos(a), y - l * (float)Math.sin(a), x, y, p);
			break;
		case 2:
			p.setStyle(Paint.Style.FILL);
			final Path path2 = new Path();
			final float l2 = 2 * (float)Math.cos(0.3490658503988659) * mag * width;
			final float xp2 = l2 * (float)Math.cos(angle);
			final float yp2 = l2 * (float)Math.sin(angle);
			path2.moveTo(x - xp2, y + yp2);
			a = angle + 0.3490658503988659;
			path2.lineTo(x + l * (float)Math.cos(a), y - l * (float)Math.sin(a));
			a = angle - 0.3490658503988659;
			path2.lineTo(x + l * (float)Math.cos(a), y - l * (float)Math.sin(a));
			path2.close();
			canvas.drawPath(path2, p);
			break;
		}
	}

	public ArrowLine(int color, float[] xs, float[] ys) {
		this(color, 3.f, xs, ys);
	}
	
	public ArrowLine(int color, float width, float[] xs, float[] ys) {
		super(color, width, xs, ys);
	}

	public final ArrowLine setArrows(int startArrow, int endArrow) {
		this.startArrow = startArrow;
		this.endArrow = endArrow;
		return this;
	}

	public final void setLineStyle(int lineStyle) {
		this.lineStyle = lineStyle;
	}

	@Override
	final SchematicElement copy() {
		final float[] xs = this.xs;
		final float[] xs2 = new float[xs.length];
		System.arraycopy(xs, 0, xs2, 0, xs2.length);
		final float[] ys = this.ys;
		final float[] ys2 = new float[ys.length];
		System.arraycopy(ys, 0, ys2, 0, ys2.length);
		final ArrowLine copy = new ArrowLine(color, width, xs2, ys2);
		copy.setArrows(startArrow, endArrow);
		copy.setLineStyle(lineStyle);
		return copy;
	}

	@Override
	public final void draw(Canvas canvas, float ofx, float ofy, float mag) {
		final Paint p = new Paint();
		p.setColor(color);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setStrokeWidth(Math.max(width * mag, 1.f));

		final float[] xs = this.xs, ys = this.ys;
		// ys is indexed using xs.length, so ys must be at least as long as xs; a single point
		// draws no segment.
		for (int i = 1, n = xs.length; i < n; i++) {
			canvas.drawLine(ofx + xs[i - 1] * mag, ofy - ys[i - 1] * mag, ofx + xs[i] * mag, ofy - ys[i] * mag, p);
		}
		double angle;
		float x2, y2;
		if (startArrow != 0) {
			x2 = xs[0];
			y2 = ys[0];
			// atan2 of the neighbour minus the end point aims the barbs back along the line. This
			// needs at least two points whenever an arrow is set.
			angle = Math.atan2(ys[1] - y2, xs[1] - x2);
			drawArrowHead(canvas, p, startArrow, ofx, ofy, mag, angle, x2, y2);
		}

		if (endArrow != 0) {
			int last = xs.length - 1;
			x2 = xs[last];
			y2 = ys[last];
			angle = Math.atan2(ys[last - 1] - y2, xs[last - 1] - x2);
			drawArrowHead(canvas, p, endArrow, ofx, ofy, mag, angle, x2, y2);
		}
	}
}
