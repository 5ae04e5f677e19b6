/*
 * Declares an abstract class with no fields or methods; it can be extended but never instantiated
 * directly.
 */
package app.alert;

public abstract class EmptyBase {

}
