/*
 * When a dialog button is pressed, passes the request code and id captured at construction to
 * onDriveCreated. The button that was pressed and the dialog itself are not examined.
 */
package app.callbacks;

import android.content.DialogInterface;

import au.com.telvito.presentation.activities.ActivityStartDrive;

public final class StartDriveConfirmClickListener implements DialogInterface.OnClickListener {

    public final ActivityStartDrive activity;
    public final int requestCode;
    public final long requestId;

    public StartDriveConfirmClickListener(ActivityStartDrive activity, int requestCode, long requestId) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.requestId = requestId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.onDriveCreated(requestCode, requestId);
    }
}
