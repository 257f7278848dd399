/*
 * Dispatches a view click by the action code fixed at construction and casts the stored target to
 * the object that code expects. Code 0 asks the lock screen user to confirm logging out. Codes 1
 * to 5 reload bookings, toggle a vehicle form, show a dialog, or flip a checkable view and clear
 * the chosen customer. Any other code crops the scanned image. The crop maps the four polygon
 * corners from the preview's on-screen size onto the full bitmap and stores the warped result on
 * the scan activity before showing the image processing step; failures report a ScanError to that
 * activity instead.
 */
package applock;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import au.com.telvito.R;
import au.com.telvito.applock.ActivityLock;
import au.com.telvito.presentation.activities.ActivityExternalBooking;
import au.com.telvito.presentation.activities.ActivityExternalBookingDetails;
import au.com.telvito.presentation.activities.ActivityStartDrive;

import com.zynksoftware.documentscanner.ui.components.polygon.PolygonView;
import com.zynksoftware.documentscanner.ui.scan.InternalScanActivity;

import app.base.AddBookingActivity;
import com.zynksoftware.documentscanner.model.ScanError;
import app.scan.crop.CropImageFragment;
import com.zynksoftware.documentscanner.ui.imagecrop.CropHelper;
import app.util.AppUtils;
import com.zynksoftware.documentscanner.ui.imageprocessing.ImageProcessingFragment;
import kotlin.collections.MapsKt;
import app.widget.CheckableView;

import java.util.Map;

public final class ScanCropClickListener implements View.OnClickListener {
    public final int action;
    public final View.OnCreateContextMenuListener target;

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                ActivityLock lock = (ActivityLock) target;
                // Yes logs out through ActionDialogClickListener action 0, and No only dismisses
                // through DismissClickListener action 0.
                AppUtils.createTwoButtonDialog(
                        lock,
                        "WARNING!",
                        "You can logout and login again to disable application lock. do you want to proceed?",
                        "Yes, Log me out",
                        new ActionDialogClickListener(lock, 0),
                        "No",
                        new DismissClickListener(0)).show();
                return;
            case 1:
                ActivityExternalBooking booking = (ActivityExternalBooking) target;
                booking.loadBookings(booking.selectedFilter);
                return;
            case 2:
                ((ActivityExternalBookingDetails) target).toggleAddVehicle(view);
                return;
            case 3:
                Dialog dialog = (Dialog) target;
                dialog.show();
                return;
            case 4:
                ActivityStartDrive startDrive = (ActivityStartDrive) target;
                CheckableView checkable = (CheckableView) view;
                // The new state is the inverse of the current one, so each click toggles the view.
                checkable.setChecked(!checkable.checked);
                startDrive.clearSelectedCustomer();
                return;
            case 5:
                AddBookingActivity addBooking = (AddBookingActivity) target;
                CheckableView checkable1 = (CheckableView) view;
                checkable1.setChecked(!checkable1.checked);
                // The driver details and customer text are cleared only when unusedFlag is false
                // and details are set, so a second click finds them already null and clears
                // nothing.
                if (!addBooking.unusedFlag && addBooking.driverDetails != null) {
                    addBooking.driverDetails = null;
                    addBooking.customerField.setText("");
                }
                return;
            default:
                // Unlisted action codes expect a CropImageFragment as the target.
                CropImageFragment cropFragment = (CropImageFragment) target;
                Bitmap bitmap = cropFragment.bitmap;
                if (bitmap != null) {
                    try {
                        Log.d(CropImageFragment.TAG, "ZDCgetCroppedImage starts " + System.currentTimeMillis());
                        View fragmentView = cropFragment.getView();
                        // With no fragment view, the null lookup result is dereferenced and
                        // throws; the catch below turns that into a crop error.
                        Map<Integer, PointF> mapOfPoints = ((PolygonView) ((fragmentView == null) ? null : fragmentView.findViewById(R.id.polygonView))).getPoints();
                        float originalWidth = bitmap.getWidth();
                        float previewWidth = ((ImageView) ((fragmentView == null) ? null : fragmentView.findViewById(R.id.imagePreview))).getWidth();
                        // Scales preview pixels up to bitmap pixels; for example, a
                        // 3000-pixel-wide bitmap shown 1000 pixels wide gives a ratio of 3.0.
                        float widthRatio = originalWidth / previewWidth;
                        float originalHeight = bitmap.getHeight();
                        float previewHeight = ((ImageView) ((fragmentView == null) ? null : fragmentView.findViewById(R.id.imagePreview))).getHeight();
                        float heightRatio = originalHeight / previewHeight;
                        // Each corner coordinate is shifted by this dimension before scaling; for
                        // example, x 100 with padding 20 and ratio 3.0 becomes 360.
                        int pointSizePadding = (int) cropFragment.requireContext().getResources().getDimension(R.dimen.zdc_point_padding);
                        // MapsKt.getValue throws NoSuchElementException for a missing key, so all
                        // four corners 0 to 3 must be present; a missing corner also ends in the
                        // catch.
                        PointF pointFIndex0 = MapsKt.getValue(mapOfPoints, 0);
                        PointF pointFIndex1 = MapsKt.getValue(mapOfPoints, 1);
                        PointF pointFIndex2 = MapsKt.getValue(mapOfPoints, 2);
                        PointF pointFIndex3 = MapsKt.getValue(mapOfPoints, 3);
                        // Map the polygon corners from preview coordinates to bitmap coordinates
                        float x0 = (pointFIndex0.x + pointSizePadding) * widthRatio;
                        float x1 = (pointFIndex1.x + pointSizePadding) * widthRatio;
                        float x2 = (pointFIndex2.x + pointSizePadding) * widthRatio;
                        float x3 = (pointFIndex3.x + pointSizePadding) * widthRatio;
                        float y0 = (pointFIndex0.y + pointSizePadding) * heightRatio;
                        float y1 = (pointFIndex1.y + pointSizePadding) * heightRatio;
                        float y2 = (pointFIndex2.y + pointSizePadding) * heightRatio;
                        float y3 = (pointFIndex3.y + pointSizePadding) * heightRatio;
                        InternalScanActivity scanActivity = cropFragment.getScanActivity();
                        // The warped bitmap is stored on the scan activity rather than passed to
                        // the next fragment.
                        scanActivity.croppedImage = CropHelper.warpPerspective(bitmap, x0, y0, x1, y1, x2, y2, x3, y3);
                        Log.d(CropImageFragment.TAG, "ZDCgetCroppedImage ends " + System.currentTimeMillis());
                    } catch (Exception e) {
                        Log.e(CropImageFragment.TAG, "CROPPING_FAILED", e);
                        ScanError error = new ScanError(10, e);
                        // The error is reported only while the fragment is still attached to its
                        // activity.
                        if (cropFragment.isAdded()) {
                            cropFragment.getScanActivity().onError(error);
                        }
                        return;
                    }
                } else {
                    Log.e(CropImageFragment.TAG, "INVALID_IMAGE");
                    ScanError error = new ScanError(5);
                    if (cropFragment.isAdded()) {
                        cropFragment.getScanActivity().onError(error);
                    }
                    return;
                }
                // Reached only after a successful crop, because both failure paths return first.
                InternalScanActivity scanActivity = cropFragment.getScanActivity();
                ImageProcessingFragment processingFragment = new ImageProcessingFragment();
                scanActivity.showFragment(processingFragment, "ImageProcessingFragmentTag");
                return;
        }
    }

    public ScanCropClickListener(View.OnCreateContextMenuListener target, int action) {
        this.action = action;
        this.target = target;
    }
}
