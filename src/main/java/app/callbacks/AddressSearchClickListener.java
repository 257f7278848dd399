/*
 * Handles clicks on the start-drive screen in one of two modes fixed at construction. Mode 0
 * toggles a consent option: the clicked TextView's Integer tag serves as its id, checked against
 * the activity's accepted set. Any other mode opens the Places autocomplete overlay for addresses.
 * That search is limited to a box around the last known location when there is one. Afterwards it
 * clears the manual-entry button and refreshes driver field visibility.
 */
package app.callbacks;

import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivityStartDrive;

import app.base.PagedActivity;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.Arrays;
import java.util.List;

public final class AddressSearchClickListener implements  View.OnClickListener
{
    /**
     * 0 selects the consent toggle; every other value selects the address search.
     */
    public final int mode;
    public final ActivityStartDrive drive;

    public AddressSearchClickListener(final ActivityStartDrive activity, final int type)
    {
        this.mode = type;
        this.drive = activity;
    }

    @Override
    public void onClick(final View view)
    {
        if (mode == 0) {
            boolean isSelected;
            final TextView textView = (TextView)view;

            try {
                // The view becomes selected when its id is not yet accepted; if the tag cast
                // fails, the view is passed on as not selected.
                isSelected = !drive.acceptedConsentIds.contains(((Integer) textView.getTag()));
            } catch (Exception e) {
                isSelected = false;
                e.printStackTrace();
            }

            drive.toggleConsentView(textView, isSelected);
        }
        else {
            try {
                List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS,
                        Place.Field.LAT_LNG, Place.Field.ADDRESS_COMPONENTS);
                Autocomplete.IntentBuilder intentBuilder = new Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, fields);
                intentBuilder.setTypeFilter(TypeFilter.ADDRESS);

                // Without a last location, the search runs with no location restriction.
                if (drive.lastLocation != null) {
                    final double radius = 0.0015691695590646093D; // 10 kilometers
                    // The box is built in radians by adding and subtracting the same angle from
                    // latitude and longitude, then converted back to degrees; for a point at
                    // latitude -33.87, the latitude range is about -33.96 to -33.78.
                    final double latRad = drive.lastLocation.getLatitude() * Math.PI / (double) 180;
                    final double longRad = drive.lastLocation.getLongitude() * Math.PI / (double) 180;

                    final double lat1 = latRad - radius;
                    final double lon1 = longRad - radius;

                    final double lat2 = latRad + radius;
                    final double lon2 = longRad + radius;

                    intentBuilder.setLocationRestriction(
                            RectangularBounds.newInstance(
                                    new LatLng(lat1 * 180 / Math.PI, lon1 * 180 / Math.PI),
                                    new LatLng(lat2 * 180 / Math.PI, lon2 * 180 / Math.PI)
                            )
                    );
                }
                // The overlay's result comes back to the activity under request code 111.
                drive.startActivityForResult(intentBuilder.build(drive), 111);
            } catch (Exception e) { // Google places not available
                Log.e(PagedActivity.TAG, "Error: Can not run Google Address Search.");
                Toast.makeText(drive, "Error: Can not run Google Address Search.", Toast.LENGTH_SHORT).show();
            }

            // Runs whether or not the search could start, so the manual-entry button is cleared
            // after every click in this mode.
            drive.findViewById(R.id.btn_address_manual_entry).setSelected(false);
            drive.updateDriverFieldVisibility();
        }
    }
}
