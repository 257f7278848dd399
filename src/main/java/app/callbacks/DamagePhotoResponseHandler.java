/*
 * Handles the download of one remote damage photo for ActivityStartDrive. onResponse decodes the
 * HTTP body into a bitmap, and onComplete stores that bitmap in the matching entries of the
 * activity's remoteDamagePhotos list and adds a thumbnail. Once every entry is done, onComplete
 * dismisses the loader and shows the damage report page. The error callbacks dismiss the same
 * loader and show a dialog instead. Each handler carries one photo id, and the shared list is the
 * only record of how far the downloads have got.
 */
package app.callbacks;

import android.graphics.Bitmap;

import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivityStartDrive;

import app.core.ImageCacheEntry;
import app.network.ApiRequest;
import app.util.AppUtils;

import cz.msebera.android.httpclient.HttpResponse;

import org.json.JSONObject;

/**
 * Callback to fetch damage photo request
 */
public final class DamagePhotoResponseHandler extends ApiRequest.ApiCallback2 {
    public final ActivityStartDrive activity;
    /**
     * Compared against each entry's timestamp field to find the entries this download belongs to.
     */
    public final long photoId;

    /**
     * Set by onResponse and read by onComplete. It stays null if nothing was decoded.
     */
    public Bitmap bitmap = null;

    public DamagePhotoResponseHandler(ActivityStartDrive activity, long photoId) {
        this.activity = activity;
        this.photoId = photoId;
    }

    @Override
    public final void onConnectionError(String errorMessage) {
        super.onConnectionError(errorMessage);
        AppUtils.dismissDialog(activity.loaderDialog);
        AppUtils.createOkDialog(activity, "Connection error to the server", errorMessage).show();
    }

    @Override
    public final boolean onComplete() {
        if (activity.remoteDamagePhotos != null) {
            // Check if the successfully downloaded photo matches one of the missing id
            for(ImageCacheEntry entry : activity.remoteDamagePhotos) {
                // The loop does not stop at the first match, so every entry that carries this id
                // is updated.
                if (entry.timestamp != photoId) continue;

                // Matching entry found, mark the photo as downloaded [flagged]. Update the current array item to store the downloaded photo
                entry.bitmap = bitmap;
                // The entry is flagged even when decoding gave null, so a failed image still
                // counts as finished; only a non-null bitmap is added as a thumbnail.
                entry.flagged = true;

                if (bitmap != null) {
                    activity.dealershipDamagePhotos.add(entry);
                    AppUtils.addThumbnail(activity, entry, activity.dealershipDamagePhotos, R.id.startdrive_damagereport_dealership_photos_scrollview, R.id.startdrive_damagereport_dealership_photos);
                }
            }

            // Check if all the photos have finished downloading
            boolean allProcessed = true;
            // Entries with timestamp -1 count as done without any download. Example: with
            // timestamps 5, -1 and 7 and only 5 flagged, the scan stops at 7 and returns early,
            // leaving the loader showing.
            for(ImageCacheEntry entry : activity.remoteDamagePhotos) {
                final boolean processed = entry.timestamp == -1 || entry.flagged;
                allProcessed = allProcessed && processed;
                if (!allProcessed) break;
            }
            if (!allProcessed) return false;
        }

        // Reached when every entry is processed or the list is null; the current carId is recorded
        // as lastDamageCarId before the loader closes and the report page opens.
        activity.lastDamageCarId = activity.carId;
        AppUtils.dismissDialog(activity.loaderDialog);
        activity.showPage(R.id.startdrive_damagereport_container, false);
        return false;
    }

    @Override
    public final void onInvalidResponse() {
        super.onInvalidResponse();
        AppUtils.dismissDialog(activity.loaderDialog);
        AppUtils.createOkDialog(activity, "Invalid response from the server", "Please check your network connection").show();
    }

    @Override
    public final void onServerError(int code, String response, JSONObject json) {
        super.onServerError(code, response, json);
        AppUtils.dismissDialog(activity.loaderDialog);
        AppUtils.showServerError(activity, response, code);
    }

    @Override
    public final void onResponse(HttpResponse response) {
        bitmap = decodeBitmap(response);
    }
}
