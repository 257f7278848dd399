/*
 * A Lazy supplier, the type LazyProvider wraps or passes through.
 */
package di.provider;

import inject.Lazy;

public interface Provider<T> extends Lazy<T> {

}
