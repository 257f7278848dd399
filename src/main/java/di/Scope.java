package di;

/**
 * The scope a dependency is resolved in.
 */
public interface Scope {
}
