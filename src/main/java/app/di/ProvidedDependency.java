package app.di;

/**
 * The object SingletonProvider hands out.
 */
public final class ProvidedDependency {
}
