package app.base;

import android.app.Dialog;
import android.view.View;

import au.com.telvito.R;

import app.util.AppUtils;

/**
 * Confirms deletion of a photo when its view is long-pressed, and clears the
 * photo if the user agrees.
 */
public final class PhotoLongClickListener implements View.OnLongClickListener {

    public final AddBookingActivity form;

    public PhotoLongClickListener(AddBookingActivity form) {
        this.form = form;
    }

    @Override
    public boolean onLongClick(View view) {
        AddBookingActivity form = this.form;
        // Any view other than the front-photo view is treated as the back photo.
        boolean isFrontPhoto = view.getId() == R.id.driver_photo_front;
        // An empty slot has nothing to delete; returning true still consumes the long press.
        if ((isFrontPhoto && form.frontPhoto == null) || (!isFrontPhoto && form.backPhoto == null)) {
            return true;
        }

        String title = "Delete photo";
        String message = "Are you sure you want to delete the photo?";
        // Deletion happens only in the Yes listener.
        Dialog confirmDeleteDialog = AppUtils.createYesNoDialog(form, title, message,
            new DeletePhotoClickListener(form, isFrontPhoto, view), null);

        // Show confirmation dialog
        confirmDeleteDialog.show();
        return true;
    }
}
