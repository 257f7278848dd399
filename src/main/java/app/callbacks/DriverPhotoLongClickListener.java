/*
 * On a long press of a licence photo, asks the user to confirm deleting it.
 */
package app.callbacks;

import android.view.View;

import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivityStartDrive;

import app.util.AppUtils;

public final class DriverPhotoLongClickListener implements View.OnLongClickListener {
    public final ActivityStartDrive activity;

    public DriverPhotoLongClickListener(ActivityStartDrive parent) {
        this.activity = parent;
    }

    @Override
    public boolean onLongClick(View v) {
		// Any view other than the front photo is treated as the back photo.
		boolean isFront = v.getId() == R.id.driver_photo_front;
		// The dialog appears only when the pressed side already holds a photo; the long press is
		// consumed either way.
		if ((!isFront || activity.driverLicenceFront != null) && (isFront || activity.driverLicenceBack != null))
			AppUtils.createYesNoDialog(activity, "Delete photo", "Are you sure you want to delete the photo?", new PhotoDeleteConfirmListener(activity, isFront, v), null).show();
		return true;
    }
}
