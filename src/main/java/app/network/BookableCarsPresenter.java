package app.network;

import android.app.Activity;

import app.core.Car;
import app.core.UserProfile;
import app.util.ApiEnvironments;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The dealership's cars for the screens that book them: the list from GetBookableCars
 * (BookableCarsLoadCallback) and one car looked up by its id.
 */
public final class BookableCarsPresenter extends ObservableBase<BookableCarsPresenter.LookupListener> {

    public BookableCarsPresenter(Activity parent, LookupListener listener) {
        super(parent, listener);
    }

    /**
     * Callers override what they need; both hooks do nothing by default.
     */
    public static class LookupListener {
        public void onCarsLoaded(ArrayList cars) {
        }

        public void onCarFound(Car car) {
        }
    }

    /**
     * Sends queryCars for the dealership and reports the car with this id, or null when the
     * answer does not hold it.
     */
    public void lookupCar(final long carId, long dealershipId) {
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("idCar", carId);
        final ApiRequest request = new ApiRequest("queryCars", ApiEnvironments.getBaseUrl(),
                params, UserProfile.loadLoggedInUser(), dealershipId);
        request.execute(new ApiRequest.ApiCallback2(context) {

            @Override
            public void onSuccess(JSONObject result) {
                super.onSuccess(result);
                final JSONArray results = AppUtils.optJSONArray(result, "results");
                Car found = null;
                if (results != null) {
                    for (Object car : Car.parseCars(results)) {
                        if (((Car) car).carId == carId)
                            found = (Car) car;
                    }
                }
                for (LookupListener listener : listeners) {
                    listener.onCarFound(found);
                }
            }
        });
    }
}
