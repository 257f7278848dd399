package com.zynksoftware.documentscanner.ui.imagecrop;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.zynksoftware.documentscanner.model.ScanError;
import com.zynksoftware.documentscanner.ui.components.polygon.PolygonView;
import com.zynksoftware.documentscanner.ui.imageprocessing.ImageProcessingFragment;
import com.zynksoftware.documentscanner.ui.scan.InternalScanActivity;

import java.util.Map;

/**
 * Part of the document scanner stand-in (com.zynksoftware.documentscanner is not served here, see
 * ScanActivity): the crop screen. The picture, turned upright, with the crop outline first on its edges;
 * "Done" maps the outline's corners onto the picture, straightens that quadrilateral (CropHelper) into the
 * scan activity's croppedImage and goes on to ImageProcessingFragment; "Close" ends the scan.
 */
public class ImageCropFragment extends Fragment {
	public ImageView imagePreview;
	public PolygonView polygonView;
	private Bitmap bitmap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final InternalScanActivity activity = (InternalScanActivity) requireActivity();
		bitmap = CropHelper.upright(activity.originalImageFile, BitmapFactory.decodeFile(activity.originalImageFile.getPath()));
		imagePreview = new ImageView(activity);
		imagePreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imagePreview.setImageBitmap(bitmap);
		polygonView = new PolygonView(activity);
		FrameLayout holder = new FrameLayout(activity);
		holder.addView(imagePreview);
		holder.addView(polygonView);
		Button close = new Button(activity);
		close.setText("Close");
		close.setOnClickListener(v -> activity.onClose());
		Button done = new Button(activity);
		done.setText("Done");
		done.setOnClickListener(v -> crop(activity));
		LinearLayout buttons = new LinearLayout(activity);
		buttons.addView(close, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(done, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(holder, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		root.addView(buttons);
		// Once laid out, the outline starts on the edges of the picture as shown.
		imagePreview.post(() -> polygonView.setPoints(CropHelper.imageCorners(imagePreview)));
		return root;
	}

	private void crop(InternalScanActivity activity) {
		try {
			Map<Integer, PointF> points = polygonView.getPoints();
			float[] c = new float[8];
			for (int i = 0; i < 4; i++) {
				c[2 * i] = points.get(i).x;
				c[2 * i + 1] = points.get(i).y;
			}
			Matrix toBitmap = new Matrix();
			imagePreview.getImageMatrix().invert(toBitmap);
			toBitmap.mapPoints(c);
			activity.croppedImage = CropHelper.warpPerspective(bitmap, c[0], c[1], c[2], c[3], c[4], c[5], c[6], c[7]);
		} catch (Exception e) {
			activity.onError(new ScanError(ScanError.CROPPING_FAILED, e));
			return;
		}
		activity.showFragment(new ImageProcessingFragment(), "ImageProcessingFragmentTag");
	}
}
