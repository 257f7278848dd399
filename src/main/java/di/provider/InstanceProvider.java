package di.provider;

import di.Resolver;
import di.Scope;

/**
 * Always hands out the same instance given at construction.
 */
public final class InstanceProvider implements Provider, Resolver {

  public final Object instance;

  public InstanceProvider(Object instance) {
    this.instance = instance;
  }

  /**
   * Scope is ignored; resolve and get both return the constructor's instance, even null.
   */
  @Override
  public Object resolve(Scope scope) {
    return instance;
  }

  @Override public Object get() {
    return instance;
  }

}
