package app.scan.crop;

import app.scanner.util.e_2;
import app.scanner.util.j_2;
import app.scanner.util.n_2;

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

import androidx.camera.core.impl.h_2;
import androidx.camera.core.impl.k_2;

import au.com.telvito.R;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.zynksoftware.documentscanner.ui.scan.InternalScanActivity;

import applock.ScanCropClickListener;
import applock.SwitchClickListener;

import imaging.BitmapUtils;
import scanbase.BaseScanFragment;
import scanerror.ScanError;

@Instrumented
public final class CropImageFragment extends BaseScanFragment {

    public static final String TAG = n_2.a(CropImageFragment.class).b();
    public Bitmap bitmap;

    public final e_2 cropHelper = new e_2();

    public final InternalScanActivity getScanActivity() {
        // The host must be an InternalScanActivity, or the cast fails. requireActivity throws when
        // the fragment is detached.
        return (InternalScanActivity) requireActivity();
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        j_2.f(layoutInflater, "inflater");
        return layoutInflater.inflate(R.layout.fragment_image_crop, viewGroup, false);
    }

    @Override // androidx.fragment.app.Fragment
    public void onViewCreated(View view, Bundle bundle) {
        j_2.f(view, "view");
        super.onViewCreated(view, bundle);
        // decodeFile returns null when the file cannot be read as an image. That takes the error
        // branch, and bitmap stays null.
        Bitmap decodedBitmap = BitmapFactoryInstrumentation.decodeFile(getScanActivity().t().getAbsolutePath());
        if (decodedBitmap != null) {
            this.bitmap = BitmapUtils.adjustBitmap(getScanActivity().t(), decodedBitmap);
        } else {
            Log.e(TAG, "INVALID_IMAGE");
            ScanError scanError = new ScanError(5, 2);
            // The error is reported only while the fragment is attached. The posted h_2 task runs
            // on the main thread either way, after onViewCreated returns.
            if (isAdded()) {
                getScanActivity().v(scanError);
            }
            new Handler(Looper.getMainLooper()).post(new h_2(this, 4));
        }
        // Execution continues after a failed decode, so these views are still wired with bitmap
        // null. A missing view here would throw NullPointerException.
        View view1 = getView();
        ((FrameLayout) (view1 == null ? null : view1.findViewById(R.id.holderImageView))).post(new k_2(this, 2));
        View view2 = getView();
        ((ImageView) (view2 == null ? null : view2.findViewById(R.id.closeButton))).setOnClickListener(new SwitchClickListener(this, 6));
        View view3 = getView();
        ((ImageView) (view3 == null ? null : view3.findViewById(R.id.confirmButton))).setOnClickListener(new ScanCropClickListener(this, 6));
    }
}
