/*
 * Kinds of interpolation the graphics state can hold; it starts as LINEAR.
 */
package app.geom;

public enum InterpolationMode {
    LINEAR,
    CLOCKWISE_CIRCULAR,
    COUNTERCLOCKWISE_CIRCULAR,
}
