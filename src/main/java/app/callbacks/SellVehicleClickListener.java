/*
 * Click listener on the drive details screen. It starts the sell vehicle screen for a result, with
 * no extras and request code 11, then records the click in analytics.
 */
package app.callbacks;

import android.view.View;

import app.util.AppUtils;
import app.util.Analytics;
import au.com.telvito.presentation.activities.ActivityDriveDetails;
import au.com.telvito.presentation.activities.ActivitySellVehicle;

/**
 * Opens the sell vehicle screen and logs the click.
 */
public final class SellVehicleClickListener implements View.OnClickListener {

    public final ActivityDriveDetails details;

    public SellVehicleClickListener(ActivityDriveDetails details) {
        this.details = details;
    }

    @Override
    public void onClick(View v) {
        // Request code 11 identifies this launch when its result comes back to the drive details
        // screen.
        AppUtils.startActivityForResultWithTransition(details, ActivitySellVehicle.class, null, 11);
        Analytics.trackScreen(details.screenName, "Sell vehicle clicked");
    }

}
