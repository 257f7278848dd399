/*
 * Opens the licence photo overlay when clicked. It starts loading the front or back licence image
 * only for a side whose progress bar is visible, then records an analytics event.
 */
package app.callbacks;

import android.view.View;
import android.widget.ProgressBar;

import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivityDriveDetails;

import app.util.Analytics;

/**
 * Clicks on "View Licence" button
 */
public final class LicenceViewClickListener implements View.OnClickListener {

    public final ActivityDriveDetails activity;

    @Override
    public void onClick(View v) {
        final ActivityDriveDetails activity = this.activity;
        int defaultTab = ActivityDriveDetails.DEFAULT_TAB;

        View overlay = activity.findViewById(R.id.photo_overlay);
        overlay.setVisibility(View.VISIBLE);
        // A do-nothing listener makes the overlay clickable, so taps on it are consumed and do not
        // reach the views beneath.
        overlay.setOnClickListener(new NoOpClickListener());

        ProgressBar f = activity.findViewById(R.id.licence_front_progress_bar);
        // The true argument pairs with the front bar and false with the back bar; a side whose bar
        // is not visible is not reloaded.
        if (f.getVisibility() == View.VISIBLE) {
            activity.loadLicenceImage(true);
        }
        ProgressBar b = activity.findViewById(R.id.licence_back_progress_bar);
        if (b.getVisibility() == View.VISIBLE) {
            activity.loadLicenceImage(false);
        }
        Analytics.trackScreen(this.activity.screenName, "View licence clicked");
    }

    public LicenceViewClickListener(ActivityDriveDetails activity) {
        this.activity = activity;
    }
}
