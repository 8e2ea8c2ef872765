/*
 * Base for factories that turn aperture parameters into a Shape; param reads any missing trailing
 * parameter as zero.
 */
package calc3;

import java.io.IOException;

public abstract class ApertureFactory {
  protected final String name;

  ApertureFactory(final String name) {
    this.name = name;
  }

  double param(double[] arr, int index) {
    return index < arr.length ? arr[index] : 0;
  }

  public abstract Shape create(final String name, double[] params) throws IOException;

}
