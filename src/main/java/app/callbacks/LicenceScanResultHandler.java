package app.callbacks;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import au.com.telvito.presentation.activities.ActivityStartDrive;

import app.base.AddBookingActivity;
import app.base.BaseActivity;
import app.base.AgendaDialogClickListener;
import app.base.PagedActivity;
import app.core.ConsentRule;
import app.draw.LoaderDialog;
import app.ocr.TextRecognitionUtil;
import app.places.PlacesSuccessListener;
import app.util.AppUtils;
import com.google.mlkit.vision.text.Text;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles a text recognition result for a licence photo. Mode 0 expects an ActivityStartDrive and
 * any other mode an AddBookingActivity. A null or empty type means the licence type must be
 * detected first.
 */
public final class LicenceScanResultHandler implements OnSuccessListener
{
    public static final String NO_LICENCE_FOUND = "No licence details were found in the photo.";
    public final int mode;
    public final BaseActivity activity;
    public final Bitmap bmp;
    public final String type;
    public final boolean forFront;

    public LicenceScanResultHandler(final BaseActivity activity, final Bitmap bmp,
                                    final String type, final boolean forFront, final int mode)
    {
        this.mode = mode;
        this.activity = activity;
        this.bmp = bmp;
        this.type = type;
        this.forFront = forFront;
    }

    @Override
    public void onSuccess(final Object visionText)
    {
        if (mode == 0) {
            final ActivityStartDrive drive = (ActivityStartDrive) activity;
            final Text result = (Text) visionText;
            // The original bitmap size is passed to the recognition helpers together with the
            // result.
            final int width = bmp.getWidth();
            final int height = bmp.getHeight();

            // A supplied type is used as is. Detection and image filtering only happen when the
            // type is null or empty.
            drive.licenceType = type;
            if (type == null || type.isEmpty()) {
                drive.licenceType = TextRecognitionUtil.findLicenceType(result, forFront, width, height);
                final String detectedType = drive.licenceType;
                Log.d(PagedActivity.TAG, new StringBuilder("driverLicenceType-> ")
                        .append(detectedType == null ? "[NULL]" : detectedType).toString());
                // If no type is detected, nothing is extracted and the screen is left unchanged.
                if (drive.licenceType == null) {
                    Toast.makeText(drive, NO_LICENCE_FOUND, Toast.LENGTH_LONG).show();
                    return;
                }

                // retry the recognition on a filtered copy of the image
                final Bitmap filtered = TextRecognitionUtil.applyImageFilter(bmp, AppUtils.optJSONArray(
                        TextRecognitionUtil.findOptionByType(drive.licenceType, forFront), "imageFilters"));
                // When filters give an image, this result is abandoned. Extraction reruns on the
                // filtered copy with the detected type.
                if (filtered != null) {
                    Log.d(PagedActivity.TAG, "relaunch extractDataFromLicenceImage with new image");
                    drive.scanPhotoText(filtered, forFront, drive.licenceType);
                    return;
                }
            }

            final ConcurrentHashMap values = TextRecognitionUtil.extractDriverLicenceData(result, drive.licenceType,
                    forFront, width, height);
            // Stored on the activity even when null or empty.
            drive.requestMap = values;
            if (values != null && !values.isEmpty()) {
                // Keys to keep; everything else is removed below. The licence number and address
                // are kept only when the screen collects them.
                final ArrayList<String> keys = new ArrayList<>();
                keys.add("firstName");
                keys.add("lastName");
                keys.add("dateOfBirth");
                if (drive.isFieldEnabled(ConsentRule.FieldKind.driverLicenceNumber))
                    keys.add("licenceNumber");
                if (drive.driveSettings.addressRequired)
                    keys.add("address");

                String country = null;
                // Address text is read before pruning. It is still used for the place lookup when
                // the address key itself gets removed.
                final Map address = drive.requestMap.containsKey("address")
                        ? (Map) drive.requestMap.get("address") : null;
                final String addressText = address != null && address.containsKey("text")
                        ? (String) address.get("text") : null;

                // derive the postcode from the address when it was not recognised on its own
                if (!drive.driveSettings.addressRequired && drive.isFieldEnabled(ConsentRule.FieldKind.driverAddressPostCode)) {
                    keys.add("postcode");
                    // Only used when no postcode was recognised. The pattern takes the four
                    // trailing digits, e.g. "1 Main St VIC 3000" gives "3000".
                    if ((drive.requestMap.containsKey("postcode") ? (Map) drive.requestMap.get("postcode") : null) == null
                            && addressText != null && !addressText.isEmpty()) {
                        final String postcode = TextRecognitionUtil.matchRegexGroup(0, addressText, "\\d{4}$");
                        if (postcode != null && !postcode.isEmpty()) {
                            Log.d(PagedActivity.TAG, String.format("Postcode extracted from address: %s", postcode));
                            // Built in the same shape as recognised entries (id, title, frame,
                            // text). frame is null because the value has no position on the image.
                            final HashMap postcodeValue = new HashMap<>();
                            postcodeValue.put("id", 10000);
                            postcodeValue.put("title", "Postcode");
                            postcodeValue.put("frame", null);
                            postcodeValue.put("text", postcode);
                            drive.requestMap.put("postcode", postcodeValue);
                        }
                    }
                }

                Log.d(PagedActivity.TAG, "Extracted Values ---");
                // Removing while iterating is allowed because ConcurrentHashMap iterators are
                // weakly consistent. A plain HashMap would throw ConcurrentModificationException
                // here.
                for (final Iterator iterator = drive.requestMap.keySet().iterator(); iterator.hasNext();) {
                    final String key = (String) iterator.next();
                    final Map value = (Map) drive.requestMap.get(key);
                    Log.d(PagedActivity.TAG, new StringBuilder(key).append(" => ").append(value.get("text")).toString());
                    if (!keys.contains(key)) {
                        drive.requestMap.remove(key);
                        Log.d(PagedActivity.TAG, "<<< [DELETED]");
                    }
                }

                // Pruning may empty the map. In that case nothing is applied and no lookup runs.
                if (!drive.requestMap.isEmpty()) {
                    if (addressText != null && !addressText.isEmpty()) {
                        // Listed state types and WA search in AU, and NZ searches in NZ. Any other
                        // type leaves country null.
                        if (drive.licenceType.compareToIgnoreCase("VIC") != 0 && drive.licenceType.compareToIgnoreCase("ACT") != 0
                                && drive.licenceType.compareToIgnoreCase("NSW") != 0 && drive.licenceType.compareToIgnoreCase("SA") != 0
                                && drive.licenceType.compareToIgnoreCase("QLD") != 0 && drive.licenceType.compareToIgnoreCase("TAS") != 0) {
                            if (drive.licenceType.compareToIgnoreCase("NZ") == 0) {
                                country = "NZ";
                            } else if (drive.licenceType.compareToIgnoreCase("WA") == 0) {
                                country = "AU";
                            }
                        } else {
                            country = "AU";
                        }

                        if (!addressText.isEmpty()) {
                            // Reuses the activity's loader dialog if one exists, and keeps it on
                            // the activity.
                            LoaderDialog loader = drive.loaderDialog;
                            if (loader == null)
                                loader = new LoaderDialog(drive);
                            loader.show();
                            drive.loaderDialog = loader;
                            drive.initPlaces();

                            final PlacesClient client = Places.createClient(drive);
                            // The values are applied after the address prediction arrives.
                            // PlacesSuccessListener handles success, and PlaceLookupFailureListener
                            // mode 0 handles failure.
                            client.findAutocompletePredictions(FindAutocompletePredictionsRequest.builder()
                                    .setCountry(country).setTypeFilter(TypeFilter.ADDRESS)
                                    .setSessionToken(AutocompleteSessionToken.newInstance()).setQuery(addressText)
                                    .build()).addOnSuccessListener(new PlacesSuccessListener(drive, client))
                                    .addOnFailureListener(new PlaceLookupFailureListener(drive, 0));
                        }
                    } else {
                        // No address text, so values are applied directly without a lookup.
                        drive.updateAddressFields(drive.requestMap, null);
                    }
                }
            }
        }
        else {
            // Booking path: only first and last name are kept. The user confirms them through a
            // dialog, and they are not stored on the activity.
            final AddBookingActivity booking = (AddBookingActivity) activity;
            final Text result = (Text) visionText;
            final int width = bmp.getWidth();
            final int height = bmp.getHeight();

            String licenceType = type;
            if (licenceType == null || licenceType.isEmpty()) {
                licenceType = TextRecognitionUtil.findLicenceType(result, forFront, width, height);
                Log.d("BaseAddBookingActivity", new StringBuilder("driverLicenceType-> ")
                        .append(licenceType != null ? licenceType : "[NULL]").toString());
                if (licenceType == null) {
                    Toast.makeText(booking, NO_LICENCE_FOUND, Toast.LENGTH_LONG).show();
                    return;
                }

                // retry the recognition on a filtered copy of the image
                final Bitmap filtered = TextRecognitionUtil.applyImageFilter(bmp, AppUtils.optJSONArray(
                        TextRecognitionUtil.findOptionByType(licenceType, forFront), "imageFilters"));
                if (filtered != null) {
                    Log.d("BaseAddBookingActivity", "relaunch extractDataFromLicenceImage with new image");
                    booking.scanPhotoText(filtered, forFront, licenceType);
                    return;
                }
            }

            final ConcurrentHashMap values = TextRecognitionUtil.extractDriverLicenceData(result, licenceType,
                    forFront, width, height);
            if (values != null && !values.isEmpty()) {
                final ArrayList<String> keys = new ArrayList<>();
                keys.add("firstName");
                keys.add("lastName");

                Log.d("BaseAddBookingActivity", "Extracted Values ---");
                for (final Iterator iterator = values.keySet().iterator(); iterator.hasNext();) {
                    final String key = (String) iterator.next();
                    final Map value = (Map) values.get(key);
                    Log.d("BaseAddBookingActivity",
                            new StringBuilder(key).append(" => ").append(value.get("text")).toString());
                    if (!keys.contains(key)) {
                        values.remove(key);
                        Log.d("BaseAddBookingActivity", "<<< [DELETED]");
                    }
                }

                if (!values.isEmpty() && !values.isEmpty()) {
                    TextRecognitionUtil.displayResultsDialog(booking, values,
                            new AgendaDialogClickListener(booking, values));
                }
            }
        }
    }
}
