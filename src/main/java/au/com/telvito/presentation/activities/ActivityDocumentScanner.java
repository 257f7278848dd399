/*
 * Hosts the camera flow of an external document-scanner library and returns the scan to the
 * caller. onCreate adds a full-screen container and a hidden progress view with fixed ids, then
 * shows the library's camera fragment. The library reports back through onSuccess, onError or
 * onClose. onSuccess picks the best available image file, decodes it, and either writes it as JPEG
 * to the caller's EXTRA_OUTPUT uri or returns the bitmap in a "data" extra; each failure path ends
 * with RESULT_CANCELED.
 */
package au.com.telvito.presentation.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import au.com.telvito.R;

import app.util.AppUtils;

import com.zynksoftware.documentscanner.ScanActivity;
import com.zynksoftware.documentscanner.ui.components.ProgressView;

import java.io.File;
import java.io.OutputStream;

import com.zynksoftware.documentscanner.model.ScanError;
import com.zynksoftware.documentscanner.model.ScanResult;
import com.zynksoftware.documentscanner.ui.camerascreen.CameraScreenFragment;

public class ActivityDocumentScanner extends ScanActivity {
	/**
	 * Destination supplied by the caller; when null the result bitmap travels inside the result
	 * intent.
	 */
	public Uri outputUri;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_document_scanner);

		// Without this extra outputUri stays null, and onSuccess returns the bitmap inside the result
		// intent instead.
		if(getIntent().hasExtra(MediaStore.EXTRA_OUTPUT)) {
			outputUri = (Uri)getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		}

		// Both views are added on top of the inflated layout at full size, with resource ids that
		// the library's fragment and progress handling can look up.
		FrameLayout content = new FrameLayout(this);
		content.setId(R.id.zdcContent);
		this.addContentView(content,
				new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT));

		ProgressView progressView = new ProgressView(this);
		progressView.setId(R.id.zdcProgressView);
		this.addContentView(progressView,
				new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT));
		// Starts hidden so only the camera fragment shows at first.
		progressView.setVisibility(View.GONE);

		String cameraScreenFragmentTag = "CameraScreenFragmentTag";
		showFragment(new CameraScreenFragment(), cameraScreenFragmentTag);
	}

	@Override
	public final void onError(ScanError error) {
		// Finishes without setResult, so the caller gets the default RESULT_CANCELED.
		Log.e("ActivityDocumentScanner", "INVALID_IMAGE");
		finish();
	}

	@Override
	public final void onClose() {
		finish();
	}

	@Override
	public final void onSuccess(ScanResult r) {
		// Takes the first non-null of the transformed, cropped and original files, in that order. If all are null, the
		// capture counts as failed.
		File file = r.transformedImageFile;
		if (file == null) {
			file = r.croppedImageFile;
		}
		if (file == null) {
			file = r.originalImageFile;
		}
		if (file == null) {
			showCaptureErrorAndFinish();
			return;
		}
		// A null bitmap means the chosen file could not be decoded and is handled as a capture
		// error.
		Bitmap bitmap = AppUtils.decodeSampledBitmap(file, 10000);
		if (bitmap != null) {
			if (outputUri != null) {
				try {
					// The bitmap is written at JPEG quality 95 to the caller's uri and RESULT_OK
					// is sent with no data, so the caller reads the image from the uri it passed.
					OutputStream out = getContentResolver().openOutputStream(outputUri);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
					out.close();
					setResult(RESULT_OK);
				} catch (Exception e) {
					e.printStackTrace();
					showCaptureErrorAndFinish();
					return;
				}
			} else {
				Intent data = new Intent();
				// Uses the same "data" extra key that camera capture intents use for returned
				// bitmaps.
				data.putExtra("data", bitmap);
				setResult(RESULT_OK, data);
			}
			finish();
		} else {
			Log.e("ActivityDocumentScanner", "INVALID_IMAGE");
			showCaptureErrorAndFinish();
		}
	}

	/**
	 * Shared failure exit: shows a short toast, sets RESULT_CANCELED and closes the scanner.
	 */
	public final void showCaptureErrorAndFinish() {
		Toast.makeText(this, "Error capturing image!", Toast.LENGTH_SHORT).show();
		setResult(RESULT_CANCELED);
		finish();
	}
}
