/*
 * Immutable coordinate pair used for the current point and for shape vertices.
 */
package app.geom;

public final class Point {

    public final double x, y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
