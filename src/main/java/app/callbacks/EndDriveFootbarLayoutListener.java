/*
 * Sizes the end-drive page flipper around the action bar and footer bar on global layout passes.
 * The first pass that is not on the signature page sets the margins and the spacer height, then
 * sets layoutDone so later passes skip that work. The signature page instead clears the flipper
 * margins on every pass so that it fills the parent.
 */
package app.callbacks;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivityEndDrive;

public final class EndDriveFootbarLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final ActivityEndDrive activity;
    /**
     * Starts false and becomes true after the non-signature sizing has run once; nothing here
     * resets it.
     */
    public boolean layoutDone;

    public EndDriveFootbarLayoutListener(ActivityEndDrive activity) {
        this.activity = activity;
        this.layoutDone = false;
    }

    @Override
    public void onGlobalLayout() {
        View footbar = activity.findViewById(R.id.enddrive_footbar);
        // bringToFront asks for another layout pass, so it is done once, not on every pass.
        if (!layoutDone) footbar.bringToFront();
        // While the signature page is showing, layoutDone stays false, so the footer is brought to
        // the front on each of those passes.
        if (activity.currentPageId == R.id.signature_container) {
            // The signature page uses the whole parent height
            ViewGroup.MarginLayoutParams layoutParams =
                    (ViewGroup.MarginLayoutParams)activity.getPageFlipper().getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            activity.getPageFlipper().setLayoutParams(layoutParams);
            activity.getPageFlipper().bringToFront();
        } else if (!layoutDone) {
            int actionbar = activity.findViewById(R.id.actionbar_container).getHeight();
            int indicator = footbar.findViewById(R.id.enddrive_indicator).getHeight();
            // Integer division: with a 10 px indicator and an 81 px button bar, the bottom margin
            // is 10 + 40 = 50 px, so only half the button bar height is reserved.
            int footbarSize = indicator + footbar.findViewById(R.id.enddrive_button_bar).getHeight() / 2;

            ViewGroup.MarginLayoutParams layoutParams =
                    (ViewGroup.MarginLayoutParams)activity.getPageFlipper().getLayoutParams();
            layoutParams.setMargins(0, actionbar, 0, footbarSize);
            activity.getPageFlipper().setLayoutParams(layoutParams);

            // The spacer gets that same half height, e.g. 40 px for an 81 px bar. It is set only
            // when a footbar_space view exists in the layout.
            int circleRadius = footbar.findViewById(R.id.enddrive_button_bar).getHeight() / 2;
            View spaceView = activity.findViewById(R.id.footbar_space);
            if (spaceView != null)
                spaceView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, circleRadius));
            layoutDone = true;
        }
    }
}
