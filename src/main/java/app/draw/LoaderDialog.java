/*
 * Modal loading dialog. The constructor builds a vertical LinearLayout holding one ImageView whose
 * background is the loader animation, and show() starts that animation once the dialog is on
 * screen. Screen metrics are read once into the shared AppUtils.displayMetrics and then reused.
 */
package app.draw;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import au.com.telvito.App;
import au.com.telvito.R;

import app.util.AppUtils;

/**
* A dialog which displays an animated loading icon
* 
*/
public final class LoaderDialog extends Dialog {
    public ImageView progressImage;

    public LoaderDialog(Context context) {
        super(context, R.style.LoaderDialog);

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        getWindow().setAttributes(layoutParams);
        setTitle(null);
        // Not cancelable, so back presses and outside touches do not close it and the owner must
        // dismiss it.
        setCancelable(false);
        setOnCancelListener(null);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams0 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        progressImage = new ImageView(context);
        progressImage.setBackgroundResource(R.anim.loader);

        // Filled only when no earlier code has set it; later loaders reuse the cached metrics.
        if (AppUtils.displayMetrics == null)   {
            AppUtils.displayMetrics = new DisplayMetrics();

            ((WindowManager) App.instance.getSystemService(Context.WINDOW_SERVICE)).
                    getDefaultDisplay().getMetrics(AppUtils.displayMetrics);
        }
        // The bottom margin is one sixth of the screen height in integer division, so a 1920-pixel
        // screen gives 320 pixels.
        layoutParams0.bottomMargin = AppUtils.displayMetrics.heightPixels / 6;
        linearLayout.addView(progressImage, layoutParams0);
        addContentView(linearLayout, layoutParams0);
    }

    @Override
    public final void show() {
        // The animation starts after super.show(), and the cast requires the loader resource to be
        // an AnimationDrawable.
        super.show();
        ((AnimationDrawable) progressImage.getBackground()).start();
    }
}
