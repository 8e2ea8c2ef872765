/*
 * Pairs the replayable draw command list with the drawing's bounds, as returned by the parser's
 * build step.
 */
package app.geom;

import java.util.ArrayList;

import schematic.Bound;

public final class ParseResult {

public final ArrayList commands;
public final Bound bounds;

ParseResult(ArrayList commands, Bound bounds) {

        this.commands = commands;
        this.bounds = bounds;
}
}
