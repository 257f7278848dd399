/*
 * Asks the booking form for camera permission on click; the form's granted or denied hook, keyed
 * by the stored request code, decides what follows.
 */
package app.base;

import android.Manifest;
import android.view.View;

public final class CameraClickListener implements View.OnClickListener {

    public final AddBookingActivity form;

    public final int requestCode;

    public CameraClickListener(AddBookingActivity form, int requestCode) {
        this.form = form;
        this.requestCode = requestCode;
    }

    @Override
    public void onClick(View v) {
        this.form.requestPermissionIfNeeded(this.requestCode, Manifest.permission.CAMERA);
    }
}
