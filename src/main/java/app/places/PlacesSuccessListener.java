/*
 * Resolves an address in two asynchronous steps: this listener receives the autocomplete
 * predictions, then fetches the details of one place and reports to the activity from that second
 * callback. Each success path closes the activity's loader dialog and clears the field before it
 * calls updateAddressFields with activity.requestMap. A failed fetch goes to
 * PlaceLookupFailureListener instead.
 */
package app.places;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.Arrays;
import java.util.List;

import app.callbacks.PlaceLookupFailureListener;
import app.util.AppUtils;
import au.com.telvito.presentation.activities.ActivityStartDrive;

/**
 * Takes the first place predicted for the address read from a licence, fetches it, and offers the
 * licence values with that place to the driver form. With no prediction, the values are offered
 * without the address.
 */
public final class PlacesSuccessListener implements OnSuccessListener<FindAutocompletePredictionsResponse> {
    public final ActivityStartDrive activity;
    public final PlacesClient client;

    public PlacesSuccessListener(ActivityStartDrive activity, PlacesClient client) {
        this.activity = activity;
        this.client = client;
    }

    @Override
    public void onSuccess(FindAutocompletePredictionsResponse response) {
        List<AutocompletePrediction> predictions = response.getAutocompletePredictions();
        // A null or empty prediction list skips the fetch. The dialog is closed here because no
        // second callback will run to close it.
        if (predictions == null || predictions.isEmpty()) {
            AppUtils.dismissDialog(activity.loaderDialog);
            activity.loaderDialog = null;
            activity.updateAddressFields(activity.requestMap, null);
            return;
        }
        // These are the only place fields requested, so updateAddressFields gets a Place with just
        // these values filled.
        List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS,
                Place.Field.LAT_LNG, Place.Field.ADDRESS_COMPONENTS);
        // Only the first prediction is used, and the others are ignored.
        client.fetchPlace(FetchPlaceRequest.newInstance(predictions.get(0).getPlaceId(), fields))
                .addOnSuccessListener(fetched -> {
                    // The loader is closed before updateAddressFields runs, and the field is
                    // nulled so a later close does not act on the same dialog.
                    AppUtils.dismissDialog(activity.loaderDialog);
                    activity.loaderDialog = null;
                    activity.updateAddressFields(activity.requestMap, fetched.getPlace());
                })
                .addOnFailureListener(new PlaceLookupFailureListener(activity, 0));
    }
}
