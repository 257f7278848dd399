package com.zynksoftware.documentscanner.ui.camerascreen;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import com.zynksoftware.documentscanner.ui.scan.InternalScanActivity;

/**
 * Part of the document scanner stand-in (com.zynksoftware.documentscanner is not served here, see
 * ScanActivity): the camera screen, which is the device's camera app (ACTION_IMAGE_CAPTURE), writing to the
 * scanner's caller's EXTRA_OUTPUT when there is one.
 */
public class CameraScreenFragment extends Fragment {
	private static final int REQUEST_CAPTURE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			Intent caller = requireActivity().getIntent();
			if (caller.hasExtra(MediaStore.EXTRA_OUTPUT)) {
				capture.putExtra(MediaStore.EXTRA_OUTPUT, (Uri) caller.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
				capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			startActivityForResult(capture, REQUEST_CAPTURE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		InternalScanActivity activity = (InternalScanActivity) requireActivity();
		if (resultCode == Activity.RESULT_OK) {
			activity.onImageCaptured(data);
		} else {
			activity.onClose();
		}
	}
}
