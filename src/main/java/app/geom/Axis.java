/*
 * Names the coordinate axis that a bounds update widens.
 */
package app.geom;

public enum Axis {X, Y}
