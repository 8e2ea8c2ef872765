/*
 * Builds a StandardAperture from outer diameter and hole diameter. "C,0.5" gives diameter 0.5 and
 * hole 0.
 */
package calc3;

public final class CircleAperture extends ApertureFactory {
    public CircleAperture() {
        super("C");
    }

    @Override
    public Shape create(final String name, double[] arr) {
        double holeDiameter;
        final double outerDiameter = param(arr, 0);
        holeDiameter = param(arr, 1);
        return new StandardAperture(name, outerDiameter, holeDiameter);
    }
}
