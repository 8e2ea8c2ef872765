package app.geom;

import java.util.ArrayList;

public final class ParseResult {

/**
 * Both fields are the builder's own live objects, handed over without a copy.
 */
public final ArrayList commands;
public final Bounds bounds;

ParseResult(ArrayList commands, Bounds bounds) {

        this.commands = commands;
        this.bounds = bounds;
}
}
