/*
 * Handles the GetBookableCars answer: the default success hides the progress, then the cars parsed
 * from "results" are sorted with Car.NAME_ORDER and the same list goes to each listener of the
 * owning presenter. An answer without "results" reaches no listener.
 */
package app.network;

import android.content.Context;

import app.core.Car;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GetBookableCars: "results" holds the cars that can be booked, reported in name order.
 */
public final class BookableCarsLoadCallback extends ApiRequest.ApiCallback2 {
    public final BookableCarsPresenter owner;

    public BookableCarsLoadCallback(BookableCarsPresenter owner, Context context) {
        super(context);
        this.owner = owner;
    }

    @Override
    public void onSuccess(JSONObject result) {
        super.onSuccess(result);
        final JSONArray results = AppUtils.optJSONArray(result, "results");
        if (results == null)
            return;
        final ArrayList cars = Car.parseCars(results);
        // Sorts the parsed list in place before any listener sees it.
        Collections.sort(cars, Car.NAME_ORDER);
        for (BookableCarsPresenter.LookupListener listener : owner.listeners)
            listener.onCarsLoaded(cars);
    }

    /**
     * An expired session (-10010) only hides the progress here, with no dialog; every other code
     * gets the default error dialog.
     */
    @Override
    public void onServerError(int errorCode, String error, JSONObject json) {
        // The agenda's own requests report an expired session.
        if (errorCode != -10010)
            super.onServerError(errorCode, error, json);
        else
            hideProgress();
    }
}
