/*
 * Serializable named index bounds; an enum implementing it supplies name() automatically.
 */
package calc2;

import java.io.Serializable;

public interface IndexRange extends Serializable {
    int getMaxIndex();

    int getMinIndex();

    String name();
}
