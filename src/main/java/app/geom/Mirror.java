/*
 * Mirroring choices held in the graphics state, which starts at N.
 */
package app.geom;

public enum Mirror {
    N, X, Y, XY
}
