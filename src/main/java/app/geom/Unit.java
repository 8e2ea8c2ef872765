/*
 * Length units of a layer; an IN layer is scaled to millimetres when the parse result is built.
 */
package app.geom;

public enum Unit {MM, IN}
