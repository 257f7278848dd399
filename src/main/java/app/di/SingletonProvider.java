/*
 * Supplies objects through the Provider interface: each get call builds a new ProvidedDependency,
 * while Holder keeps one shared provider instance.
 */
package app.di;

import di.provider.Provider;

public final class SingletonProvider implements Provider {
    @Override // di.provider.Provider
    public final Object get() {
        return new ProvidedDependency();
    }

    public static final class Holder {
        public static final SingletonProvider instance = new SingletonProvider();
    }
}
