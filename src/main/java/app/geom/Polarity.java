package app.geom;

/**
 * Layer polarity of the graphics state.
 */
public enum Polarity {DARK, CLEAR}
