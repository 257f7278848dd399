package com.zynksoftware.documentscanner.ui.scan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.zynksoftware.documentscanner.model.ScanError;
import com.zynksoftware.documentscanner.model.ScanResult;
import com.zynksoftware.documentscanner.ui.imagecrop.ImageCropFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Part of the document scanner stand-in (com.zynksoftware.documentscanner is not served here, see
 * ScanActivity): the scan's steps and files. Screens go into the frame with the id named "zdcContent" (the
 * library's id, merged into the app's resources).
 */
public abstract class InternalScanActivity extends AppCompatActivity {
	public File originalImageFile;
	public Bitmap croppedImage;

	public abstract void onError(ScanError error);

	public abstract void onClose();

	public abstract void onSuccess(ScanResult result);

	public void showFragment(Fragment fragment, String tag) {
		int content = getResources().getIdentifier("zdcContent", "id", getPackageName());
		getSupportFragmentManager().beginTransaction().replace(content, fragment, tag).commit();
	}

	/** The camera app's answer: its picture, written to the caller's EXTRA_OUTPUT or returned as "data". */
	public void onImageCaptured(Intent data) {
		originalImageFile = new File(getCacheDir(), "zdc_original.jpg");
		Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (OutputStream out = new FileOutputStream(originalImageFile)) {
			if (output != null) {
				try (InputStream in = getContentResolver().openInputStream(output)) {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0; ) {
						out.write(buffer, 0, n);
					}
				}
			} else {
				((Bitmap) data.getParcelableExtra("data")).compress(Bitmap.CompressFormat.JPEG, 100, out);
			}
		} catch (Exception e) {
			onError(new ScanError(ScanError.INVALID_IMAGE, e));
			return;
		}
		if (BitmapFactory.decodeFile(originalImageFile.getPath()) == null) {
			onError(new ScanError(ScanError.INVALID_IMAGE));
			return;
		}
		showFragment(new ImageCropFragment(), "ImageCropFragmentTag");
	}

	/** Writes the cropped picture next to the original and hands both over. */
	public void onImageCropped(Bitmap cropped) {
		croppedImage = cropped;
		File croppedFile = new File(getCacheDir(), "zdc_cropped.jpg");
		try (OutputStream out = new FileOutputStream(croppedFile)) {
			cropped.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (Exception e) {
			onError(new ScanError(ScanError.CROPPING_FAILED, e));
			return;
		}
		onSuccess(new ScanResult(originalImageFile, croppedFile, null));
	}
}
