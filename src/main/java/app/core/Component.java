/*
 * An empty abstract subtype of Model that declares no members.
 */
package app.core;

public abstract class Component extends Model {

}
