package app.items;

/**
 * An item that a Screen lists.
 */
public interface ScreenItem {
}
