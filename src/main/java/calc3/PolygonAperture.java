/*
 * Maps outer diameter, vertex count, rotation in degrees and hole diameter to a PolygonShape. The
 * count is truncated to int, so 6.9 becomes 6.
 */
package calc3;

public final class PolygonAperture extends ApertureFactory {
    public PolygonAperture() {
        super("P");
    }

    @Override
    public Shape create(final String name, double[] params) {
        final double outerDiameter = param(params, 0);
        final double sides = param(params, 1);
        final double rotation = param(params, 2);
        final double holeDiameter = param(params, 3);

        return new PolygonShape(name, outerDiameter, (int) sides, rotation, holeDiameter);
    }
}
