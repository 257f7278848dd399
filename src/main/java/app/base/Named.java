/*
 * Gives a type a display name through a single getName method.
 */
package app.base;

public interface Named {

    String getName();
}
