/*
 * Runs when a photo-deletion dialog is answered. It drops the front or back photo held on the form
 * and puts the add-photo icon back into that slot's view.
 */
package app.base;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

import au.com.telvito.R;

/**
 * Clears a photo and resets its slot to the "add photo" appearance after the user confirms deletion.
 */
public final class DeletePhotoClickListener implements DialogInterface.OnClickListener {

    public final AddBookingActivity form;

    /**
     * True targets the front photo slot; false targets the back one.
     */
    public final boolean isFrontPhoto;

    public final View photoView;

    public DeletePhotoClickListener(AddBookingActivity form, boolean isFrontPhoto, View photoView) {
        this.form = form;
        this.isFrontPhoto = isFrontPhoto;
        this.photoView = photoView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AddBookingActivity form = this.form;
        boolean isFrontPhoto = this.isFrontPhoto;
        View photoView = this.photoView;
        if (isFrontPhoto) {
            form.frontPhoto = null;
        } else {
            form.backPhoto = null;
        }
        // The stored view must be an ImageView, or this cast throws.
        ImageView view = (ImageView) photoView;
        view.setImageResource(R.drawable.ic_addphoto);
        // CENTER_INSIDE shows the icon whole and centered, and never enlarges it.
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }
}
