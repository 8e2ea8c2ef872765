/*
 * Quadrant modes the graphics state can hold, starting as MULTI.
 */
package app.geom;

public enum QuadrantMode {
    MULTI, SINGLE
}
