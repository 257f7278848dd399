package app.binding;

import android.view.View;

public final class ViewCast {

    /**
     * The view as viewClass, or null when it is null or of another type.
     */
    public static <T extends View> T cast(View view, Class<T> viewClass) {
        return viewClass.isInstance(view) ? viewClass.cast(view) : null;
    }
}
