/*
 * Builds an ObroundShape from width, height and rotation, in that order. Omitted values are zero,
 * so "O,1X0.5" has no rotation.
 */
package calc3;

public final class ObroundAperture extends ApertureFactory {
    public ObroundAperture() {
        super("O");
    }

    @Override
    public Shape create(final String name, double[] arr) {
        final double width = param(arr, 0);
        final double height = param(arr, 1);
        final double rotation = param(arr, 2);
        return new ObroundShape(name, width, height, rotation);
    }
}
