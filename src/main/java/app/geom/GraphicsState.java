/*
 * Holds the mutable state that commands read and change while they are applied: current point,
 * aperture, interpolation and quadrant modes, mirroring, unit and digit format. ShapeBuilder
 * creates it with itself as the size listener, and setting a standard aperture reports that
 * aperture's size before the aperture is stored. Defaults are millimetres, linear and
 * multi-quadrant modes, dark polarity, no mirroring, the point (0,0) and a zero-sized default
 * aperture.
 */
package app.geom;

import calc3.Shape;
import calc3.StandardAperture;

/**
 * Movable parser state: current point, aperture, quadrant mode, interpolation, format, etc.
 */
public final class GraphicsState {

    /**
     * Told the size of each standard aperture set through setAperture.
     */
    public static interface SizeListener {

        void onSizeChanged(double size);
    }

    public Point currentPoint;

    private final SizeListener listener;

    /**
     * Assigning this public field directly skips the size notification that setAperture sends.
     */
    public Shape aperture;

    public InterpolationMode interpolation;

    public QuadrantMode quadrantMode;

    private Polarity polarity;

    public Mirror mirror;

    private double scale;

    private double offset;

    private final double originX, originY;

    private final FormatSpec format;

    /**
     * Package-private so ShapeBuilder can set it and the parser can read the final unit.
     */
    Unit unit;

    public GraphicsState(SizeListener listener) {

        this.originX = 0.0;
        this.originY = 1.0;

        this.format = new FormatSpec(3, 6);
        this.unit = Unit.MM;
        this.aperture = new StandardAperture("DEFAULT", 0.0, 0.0);
        this.currentPoint = new Point(0.0, 0.0);
        
        this.interpolation = InterpolationMode.LINEAR;
        this.quadrantMode = QuadrantMode.MULTI;
        this.polarity = Polarity.DARK;
        this.mirror = Mirror.N;
        this.offset = 0.0;
        this.scale = 1.0;
        this.listener = listener;
    }

    public void setFormat(int n, int m) {
        format.setDigits(n, m);
    }

    /**
     * Only a StandardAperture carries a size; other shapes are stored without notice, so the
     * listener keeps the previous size.
     */
    public void setAperture(Shape aperture) {
        if (aperture instanceof StandardAperture) {
            listener.onSizeChanged(((StandardAperture) aperture).size);
        }
        this.aperture = aperture;
    }

    public void setPolarity(Polarity p) {
        polarity = p;
    }

    public void setScale(double d) {
        scale = d;
    }

    public void setOffset(double d) {
        offset = d;
    }
}
