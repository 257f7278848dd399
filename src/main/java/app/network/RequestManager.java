/*
 * Sends the booking form's requests through ApiRequest, each with the logged-in user's session and
 * the dealership id, and reports to the SuggestionConfig given at construction. loadBookingData
 * chains up to three requests: each success callback starts the next one and carries the parsed
 * fields and values forward. Only the last success calls onBookingDataLoaded. When a step fails,
 * the default error dialog shows and no later request is sent.
 */
package app.network;

import android.content.Context;
import android.graphics.Bitmap;

import app.core.Drive;
import app.core.UserProfile;
import app.model.trip.AdditionalDriveInfo;
import app.model.trip.DriveInfoField;
import app.util.ApiEnvironments;
import app.util.AppUtils;

import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The booking form's requests. The answers reach the form through its SuggestionConfig: the
 * booking callbacks (create, update, cancel, assign) and loadBookingData.
 */
public final class RequestManager {
    public final Context context;
    public final SuggestionConfig config;

    public RequestManager(Context context, SuggestionConfig config) {
        this.context = context;
        this.config = config;
    }

    /**
     * What the form does with the answers; every hook does nothing unless overridden.
     */
    public static class SuggestionConfig {
        public void onBookingCreated(JSONObject response) {
        }

        public void onCreateConflicts(JSONObject response) {
        }

        public void onBookingUpdated(JSONObject response) {
        }

        public void onUpdateConflicts(JSONObject response) {
        }

        public void onBookingCancelled() {
        }

        public void onError(String title, String msg) {
        }

        public void onBookingDataLoaded(Drive booking, ArrayList additionalFields,
                                        ArrayList additionalFieldValues, ArrayList salespeople) {
        }

        public void onComplete() {
        }
    }

    /**
     * Adds the photo to the builder as a JPEG part named partName through AppUtils.addJpegPart;
     * ApiRequest posts such a builder when it is passed under "meb".
     */
    public static void addLicencePhoto(Bitmap photo, String partName, MultipartEntityBuilder builder) {
        AppUtils.addJpegPart(photo, partName, builder);
    }

    /**
     * Loads what the form is built from, one request after the other: the dealership's
     * additional fields for the drive type (getCreateActivityOptions), the booking itself when
     * driveId is given (queryDrives, with its saved field values), and the staff (QueryUsers).
     */
    public void loadBookingData(final Long driveId, final long dealershipId, final int driveType) {
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("driveType", driveType);
        new ApiRequest("getCreateActivityOptions", ApiEnvironments.getBaseUrl(), params,
                UserProfile.loadLoggedInUser(), dealershipId).execute(new ApiRequest.ApiCallback2(context) {
            @Override
            public void onSuccess(JSONObject result) {
                super.onSuccess(result);
                ArrayList fields = AdditionalDriveInfo.parseAll(AppUtils.optJSONArray(result, "additionalDriveInfoFields"));
                // A null driveId is a new booking, so queryDrives is skipped and the staff request
                // follows with no booking and an empty list of values.
                if (driveId == null) {
                    loadSalespeople(null, fields, new ArrayList(), dealershipId);
                } else {
                    loadBooking(driveId, fields, dealershipId);
                }
            }
        });
    }

    private void loadBooking(long driveId, final ArrayList fields, final long dealershipId) {
        final HashMap<String, Object> params = new HashMap<String, Object>();
        // numDrives 1 with idDrive asks for this one booking, and only the first result is read.
        params.put("numDrives", 1);
        params.put("idDrive", driveId);
        new ApiRequest("queryDrives", ApiEnvironments.getBaseUrl(), params,
                UserProfile.loadLoggedInUser(), dealershipId).execute(new ApiRequest.ApiCallback2(context) {
            @Override
            public void onSuccess(JSONObject result) {
                super.onSuccess(result);
                JSONObject drive = AppUtils.getJSONObjectAt(AppUtils.optJSONArray(result, "results"), 0);
                // When no drive object comes back at index 0, the form gets onError and the chain
                // ends without loading the staff.
                if (drive == null) {
                    config.onError("Booking not found", "The booking could not be loaded.");
                    return;
                }
                // The booking's saved field values come from its own "additionalDriveInfo" array,
                // parsed by DriveInfoField.
                loadSalespeople(new Drive(drive), fields,
                        DriveInfoField.parseAll(AppUtils.optJSONArray(drive, "additionalDriveInfo")), dealershipId);
            }
        });
    }

    private void loadSalespeople(final Drive booking, final ArrayList fields, final ArrayList values, long dealershipId) {
        // QueryUsers sends no parameters of its own, only the session and the dealership that
        // ApiRequest adds.
        new ApiRequest("QueryUsers", ApiEnvironments.getBaseUrl(), new HashMap<String, Object>(),
                UserProfile.loadLoggedInUser(), dealershipId).execute(new ApiRequest.ApiCallback2(context) {
            @Override
            public void onSuccess(JSONObject result) {
                super.onSuccess(result);
                JSONArray users = AppUtils.optJSONArray(result, "results");
                // Without a "results" array the salespeople arrive as an empty list, not null;
                // booking is null for a new booking.
                config.onBookingDataLoaded(booking, fields, values,
                        users != null ? UserProfile.parseList(users) : new ArrayList());
            }
        });
    }
}
