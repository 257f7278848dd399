/*
 * Base for classes that keep a context and a public list of listeners to notify. The Activity
 * constructor uses the activity as both the context and the first listener.
 */
package app.network;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

public abstract class ObservableBase<T>  {
    public Context context;
    public ArrayList<T> listeners = new ArrayList<T>();

    public ObservableBase(Context context, T listener) {
        this.context = context;
        try {
            this.listeners.add(listener);
        } catch (ClassCastException ex) {
        }
    }

    public ObservableBase(Activity parent) {
        this((Context) parent, (T) parent);
    }

}
