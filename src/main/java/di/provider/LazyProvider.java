/*
 * Wraps a Provider so its get runs at most once. The first call, under double-checked locking on
 * this, stores the result and drops the provider; later calls return the stored instance.
 */
package di.provider;

import inject.Lazy;

public final class LazyProvider<T> implements Lazy<T> {
  /**
   * A private sentinel rather than null, so a null result is still stored and the provider is not
   * called again.
   */
  public static final Object UNINITIALIZED = new Object();

  public volatile Lazy<T> provider;
  public volatile Object instance = UNINITIALIZED;

  public LazyProvider(Provider provider) {
    this.provider = provider;
  }

  /**
   * Returns the argument itself when it is already a LazyProvider; otherwise it wraps it.
   */
  public static Lazy of(Provider provider) {
    return (((Object) provider) instanceof LazyProvider) ? provider :
      new LazyProvider<>(provider);
  }


  @Override
  public T get() {
    if (instance == UNINITIALIZED)
      synchronized (this) {
        if (instance == UNINITIALIZED) {
          T result = (T) provider.get();
          // Because synchronized is reentrant, a recursive get on the same thread may already have
          // set instance; a different result then throws.
          checkRecursiveResult(instance, result);
          instance = (T) result;
          provider = null;  // release
        }
      }
    return (T) instance;
  }

  public static void checkRecursiveResult(Object current, Object result) {
    if (current != UNINITIALIZED && current != result) {
      throw new IllegalStateException("Scoped provider was invoked recursively returning different results: " + current
        + " & " + result + ". This is likely due to a circular dependency.");
    }
  }
}
