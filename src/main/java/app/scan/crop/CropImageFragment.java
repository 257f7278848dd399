/*
 * Fragment of the document scan flow that loads the host activity's original image file, turns it
 * upright, and shows it with a polygon at the image corners for cropping. If the file cannot be
 * decoded, it reports an invalid-image error to the activity and pops itself off the back stack.
 * Close and confirm buttons get click listeners that take this fragment.
 */
package app.scan.crop;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import au.com.telvito.R;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.zynksoftware.documentscanner.model.ScanError;
import com.zynksoftware.documentscanner.ui.components.polygon.PolygonView;
import com.zynksoftware.documentscanner.ui.imagecrop.CropHelper;
import com.zynksoftware.documentscanner.ui.scan.InternalScanActivity;

import applock.ScanCropClickListener;
import applock.SwitchClickListener;

import kotlin.jvm.internal.Intrinsics;

@Instrumented
public final class CropImageFragment extends Fragment {

    public static final String TAG = CropImageFragment.class.getSimpleName();
    /**
     * Stays null when decoding fails.
     */
    public Bitmap bitmap;

    public final CropHelper cropHelper = new CropHelper();

    /**
     * requireActivity throws when the fragment is detached, and the cast assumes the host is
     * InternalScanActivity.
     */
    public final InternalScanActivity getScanActivity() {
        return (InternalScanActivity) requireActivity();
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Intrinsics throws on a null inflater; the layout is inflated without attaching to the
        // container, which the fragment manager does itself.
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        return layoutInflater.inflate(R.layout.fragment_image_crop, viewGroup, false);
    }

    @Override // androidx.fragment.app.Fragment
    public void onViewCreated(View view, Bundle bundle) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, bundle);
        Bitmap decodedBitmap = BitmapFactoryInstrumentation.decodeFile(getScanActivity().originalImageFile.getAbsolutePath());
        if (decodedBitmap != null) {
            this.bitmap = CropHelper.upright(getScanActivity().originalImageFile, decodedBitmap);
        } else {
            Log.e(TAG, "INVALID_IMAGE");
            ScanError scanError = new ScanError(ScanError.INVALID_IMAGE);
            // The error is reported only while the fragment is attached. The posted close task runs
            // on the main thread either way, after onViewCreated returns.
            if (isAdded()) {
                getScanActivity().onError(scanError);
            }
            new Handler(Looper.getMainLooper()).post(() -> requireActivity().getSupportFragmentManager().popBackStackImmediate());
        }
        // The preview and polygon are filled in a task posted to the holder view; after a failed
        // decode it still runs, with a null bitmap.
        View view1 = getView();
        ((FrameLayout) (view1 == null ? null : view1.findViewById(R.id.holderImageView))).post(() -> {
            ImageView preview = view1.findViewById(R.id.imagePreview);
            preview.setImageBitmap(bitmap);
            ((PolygonView) view1.findViewById(R.id.polygonView)).setPoints(CropHelper.imageCorners(preview));
        });
        View view2 = getView();
        ((ImageView) (view2 == null ? null : view2.findViewById(R.id.closeButton))).setOnClickListener(new SwitchClickListener(this, 6));
        View view3 = getView();
        ((ImageView) (view3 == null ? null : view3.findViewById(R.id.confirmButton))).setOnClickListener(new ScanCropClickListener(this, 6));
    }
}
