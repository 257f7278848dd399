/*
 * Fades a target view out over 500 ms when clicked and then sets it GONE, so it no longer takes
 * space in the layout.
 */
package app.callbacks;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

public final class FadeOutClickListener implements View.OnClickListener {

    public final View target;

    @Override
    public void onClick(View view) {
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(target, "alpha", 0f);
        fadeOut.setDuration(500);
        fadeOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // At alpha 0 the view still sits in the layout and receives touches, so GONE
                // removes both; showing it again later needs alpha reset as well as visibility.
                target.setVisibility(View.GONE);
            }
        });
        fadeOut.start();
    }

    public FadeOutClickListener(View target) {
        this.target = target;
    }
}
