package app.geom;

/**
 * Region mode of the shape builder.
 */
public enum RegionState {
    /**
     * NON_INITIALIZED is the starting value. setRegionState stores it without any drawing side
     * effect.
     */
    NOT_REGION, REGION_STATEMENT, NON_INITIALIZED
}
