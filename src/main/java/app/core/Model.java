/*
 * An abstract root type that only marks subtypes as Cloneable and Serializable.
 */
package app.core;

import java.io.Serializable;

public abstract class Model implements Cloneable, Serializable {

}
