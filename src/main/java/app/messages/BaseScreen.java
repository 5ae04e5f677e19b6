/*
 * Declares an empty abstract type with no members or behavior.
 */
package app.messages;

public abstract class BaseScreen {
}
