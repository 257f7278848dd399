/*
 * Shows a full-screen image: it opens the file named by the "FILE_NAME" extra from the app's
 * private storage, decodes it into a Bitmap and puts it in a ViewTouchImage. If opening or
 * decoding fails, the activity closes instead of showing an empty viewer.
 */
package au.com.telvito.presentation.activities;

import android.graphics.Bitmap;
import android.os.Bundle;

import app.base.BaseActivity;

import au.com.telvito.R;
import au.com.telvito.presentation.widgets.ViewTouchImage;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.FileInputStream;

@Instrumented
public class ActivityFullScreenPhotoViewer extends BaseActivity{
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_viewer);
        String filename = getIntent().getExtras().getString("FILE_NAME");
        Bitmap bitmap;
        FileInputStream fis = null;
        try{
            fis = openFileInput(filename);
            bitmap = BitmapFactoryInstrumentation.decodeStream(fis);
            fis.close();
        }catch (Exception e){
            bitmap = null;
            finish();
        }
        // decodeStream returns null for data it cannot decode, so that case also closes the
        // screen.
        if(bitmap != null){
            ViewTouchImage imageView = (ViewTouchImage) findViewById(R.id.viewTouchImage);
            imageView.setImageBitmap(bitmap);
        }else{
            finish();
        }
    }
}
