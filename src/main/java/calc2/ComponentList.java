package calc2;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A serializable holder that exposes its components as an untyped list.
 */
public interface ComponentList extends Serializable {
    ArrayList getComponents();
}
