/*
 * Holds the listeners that search and detail callbacks notify with loaded drives, a page of
 * drives, one drive's details, completion or an error. The activity passed in becomes the first
 * listener.
 */
package app.network;

import android.app.Activity;

import app.core.BookingDrive;

import java.util.ArrayList;

import org.json.JSONObject;

public final class CarListenerHub extends ObservableBase<CarListenerHub.Listener> {

    public CarListenerHub(Activity parent) {
        super(parent);
    }

    public interface Listener {
        void onResultsLoaded(ArrayList<BookingDrive> drives);

        void onPageLoaded(ArrayList<BookingDrive> drives, JSONObject searchMap, int pageSize);

        void onDetailLoaded(BookingDrive drive);

        void onFinished();

        void onError();
    }
}
