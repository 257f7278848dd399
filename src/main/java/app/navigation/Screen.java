/*
 * Contract for a screen node giving its target class, parent screen and items.
 */
package app.navigation;

import app.items.ScreenItem;

public interface Screen {

  Class<?> getTargetClass();

  Screen getParent();

  ScreenItem[] getItems();

}
