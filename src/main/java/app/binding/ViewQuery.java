package app.binding;

import android.view.View;

/**
 * Holds a view, or null, and finds views below it.
 */
public final class ViewQuery {

    public final View view;

    public ViewQuery(View view) {
        this.view = view;
    }

    /**
     * A query on the view with that id below this one; its view is null when there is none.
     */
    public ViewQuery find(int id) {
        return new ViewQuery(view != null ? view.findViewById(id) : null);
    }
}
