/*
 * Shows a damage report: it reads the dealership id, report type, description and photo ids from
 * the intent extras, then picks a before or after title. It sends one "damageReportImage" request
 * per photo id, each handled by a DamagePhotoLoader given that photo's index. photoBitmaps and the
 * PhotoGallery are both sized to the number of ids. A back press first closes a fullscreen photo,
 * if one is shown.
 */
package au.com.telvito.presentation.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import app.base.BaseActivity;
import app.callbacks.DamagePhotoLoader;
import app.core.UserProfile;
import app.network.ApiRequest;
import app.util.ApiEnvironments;
import app.util.AppUtils;

import au.com.telvito.App;
import au.com.telvito.R;

import app.gallery.PhotoGallery;

import java.util.HashMap;

public class ActivityDamageReportPhotos extends BaseActivity {

    /**
     * Two before kinds and two after kinds; here only the before/after split is used, to pick the
     * title.
     */
    public enum ReportType {

        DEALERSHIP_VEHICLE_DAMAGE_BEFORE,
        DEALERSHIP_VEHICLE_DAMAGE_AFTER,
        CUSTOMER_VEHICLE_DAMAGE_BEFORE,
        CUSTOMER_VEHICLE_DAMAGE_AFTER
    }

    // Attributes
    public long dealershipId = -1;
    public ReportType reportType = null;
    public String damageDescription = null;
    public Bitmap[] photoBitmaps = null;
    public PhotoGallery photoManager;
    public String[] photoIds = null;

    @Override
    public final void onBackPressed() {
        // With a fullscreen photo shown, back only hides it; a second back press leaves the
        // screen.
        boolean handled = false;

        // Close the fullscreen photo first if one is shown
        if (photoManager.fullscreenBitmap != null) {

            photoManager.fullscreenBitmap = null;
            photoManager.activity.findViewById(R.id.photo_manager_image_fullscreen).setVisibility(View.INVISIBLE);
            handled = true;
        }

        if (handled == false) super.onBackPressed();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_damage_report_photos);
        final Bundle extras = getIntent().getExtras();

        this.dealershipId = extras.getLong("dealership_id", -1);
        this.reportType = (ReportType) extras.getSerializable("REPORT_TYPE");
        this.damageDescription = extras.getString("DAMAGE_DESCRIPTION", "");
        this.photoIds = extras.getStringArray("REPORT_PHOTO_IDS");

        // Both "before" reports get the "before" title, the two "after" reports the "after" title.
        if (reportType.equals(ReportType.DEALERSHIP_VEHICLE_DAMAGE_BEFORE) || reportType.equals(ReportType.CUSTOMER_VEHICLE_DAMAGE_BEFORE)) {
            setTitle(R.string.damage_before_report_title);
            AppUtils.setTextViewRes(this, R.id.actionbar_title, R.string.damage_before_report_title);
        } else {
            setTitle(R.string.damage_after_report_title);
            AppUtils.setTextViewRes(this, R.id.actionbar_title, R.string.damage_after_report_title);
        }

        AppUtils.setTextViewText(this, R.id.damage_description, damageDescription);

        // Missing photo ids give a gallery of size 0, and no requests are sent.
        final int arrayLength = this.photoIds == null ? 0 : this.photoIds.length;
        this.photoManager = new PhotoGallery(arrayLength, this);

        if (this.photoIds != null) {

            this.photoBitmaps = new Bitmap[this.photoIds.length];

            for (int i = 0; i < this.photoIds.length; i++) {

                // Each slot starts null; the loader for index i is told which slot its photo
                // belongs to.
                this.photoBitmaps[i] = null;

                // Make the request
                final String idPhoto = photoIds[i];
                HashMap<String, Object> parameters = new HashMap<>();
                parameters.put("idDamageReportPhoto", idPhoto);

                ApiRequest request = new ApiRequest("damageReportImage",
                        ApiEnvironments.getBaseUrl(), parameters, UserProfile.loadLoggedInUser(), this.dealershipId);
                // One request per photo id, each tagged with its index i so responses can be
                // matched to slots whatever order they return in.
                request.execute(new DamagePhotoLoader(this, i));
            }
        }
    }

}
