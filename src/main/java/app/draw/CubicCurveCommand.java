package app.draw;

import android.graphics.Canvas;
import android.graphics.Path;

import app.gerber.PaintState;

/**
 * An elliptic arc, stored as a path of cubic Bezier segments of at most 90 degrees each and
 * stroked with the paint in effect at replay. A sweep of 360 degrees or more draws the full oval.
 */
public final class CubicCurveCommand extends DrawCommand {

    private final Path path;

    private CubicCurveCommand(Path path) {
        this.path = path;
    }

    /**
     * The oval is given by its corners as for RectF; angles are in degrees from the +x axis toward
     * +y, and a negative sweep runs the other way.
     */
    public static DrawCommand createCubicCurve(float left, float top, float right, float bottom,
                                               float startAngle, float sweepAngle) {
        double cx = 0.5 * (left + right), cy = 0.5 * (top + bottom);
        double rx = 0.5 * Math.abs(right - left), ry = 0.5 * Math.abs(bottom - top);
        double sweep = Math.max(-360.0, Math.min(360.0, sweepAngle));
        int segments = Math.max(1, (int) Math.ceil(Math.abs(sweep) / 90.0 - 1e-9));
        double step = Math.toRadians(sweep / segments);
        // Distance of each control point along the tangent, for a unit circle.
        double k = 4.0 / 3.0 * Math.tan(step / 4.0);
        double a = Math.toRadians(startAngle);
        Path path = new Path();
        path.moveTo((float) (cx + rx * Math.cos(a)), (float) (cy + ry * Math.sin(a)));
        for (int i = 0; i < segments; i++) {
            double b = a + step;
            double ca = Math.cos(a), sa = Math.sin(a), cb = Math.cos(b), sb = Math.sin(b);
            path.cubicTo(
                    (float) (cx + rx * (ca - k * sa)), (float) (cy + ry * (sa + k * ca)),
                    (float) (cx + rx * (cb + k * sb)), (float) (cy + ry * (sb - k * cb)),
                    (float) (cx + rx * cb), (float) (cy + ry * sb));
            a = b;
        }
        return new CubicCurveCommand(path);
    }

    @Override
    public void draw(Canvas canvas, PaintState paintState) {
        canvas.drawPath(path, paintState.getPaint());
    }
}
