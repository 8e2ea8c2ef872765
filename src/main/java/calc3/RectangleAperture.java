/*
 * Maps width, height and hole diameter to a RectangleShape. "R,1X2" gives a 1 by 2 rectangle with
 * hole 0.
 */
package calc3;

public final class RectangleAperture extends ApertureFactory {
    public RectangleAperture() {
        super("R");
    }

    @Override
    public Shape create(final String name, double[] params) {
        final double width = param(params, 0);
        final double height = param(params, 1);
        final double holeDiameter = param(params, 2);

        return new RectangleShape(name, width, height, holeDiameter);
    }
}
