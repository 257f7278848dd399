/*
 * Clears the chosen licence photo after the user confirms and puts the add-photo placeholder back
 * in its view.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivityStartDrive;

public final class PhotoDeleteConfirmListener implements DialogInterface.OnClickListener {
    public final ActivityStartDrive activity;
    public final boolean isFrontPhoto;
    public final View photoView;

    public PhotoDeleteConfirmListener(ActivityStartDrive parent, boolean isFront, View view) {
        this.activity = parent;
        this.isFrontPhoto = isFront;
        this.photoView = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
		// Only the side named by isFrontPhoto is cleared; the other photo stays.
		if (isFrontPhoto)
			activity.driverLicenceFront = null;
		else
			activity.driverLicenceBack = null;
		((ImageView)photoView).setImageResource(R.drawable.ic_addphoto);
		((ImageView)photoView).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }
}
