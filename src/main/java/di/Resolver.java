package di;

/**
 * Gives the object a dependency stands for in a scope.
 */
public interface Resolver {

    Object resolve(Scope scope);
}
