/*
 * Handles the answer to a self-loan dialog on the feed, and does not look at which button was
 * pressed. With the purpose flag set, it opens the start-drive screen with purpose
 * "purpose_selfloan" through the feature-gated launcher. Without the flag, it acts only when the
 * logged-in user has an active self loan and the feed's self-loan notification is visible. In that
 * case it simulates a click on the title bar's return view.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivityFeed;
import au.com.telvito.presentation.activities.ActivityStartDrive;

import app.core.UserProfile;
import app.util.AppUtils;

public final class FeedSelfLoanDialogListener implements DialogInterface.OnClickListener {

    public final ActivityFeed feed;
    public final boolean purposeSelfLoan;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ActivityFeed feed = this.feed;
        boolean purposeSelfLoan = this.purposeSelfLoan;
        ActivityFeed instance = ActivityFeed.instance;

        if (purposeSelfLoan) {
            Bundle extras = new Bundle();
            extras.putString("purpose", "purpose_selfloan");

            AppUtils.startActivityIfFeatureEnabled(feed,
                    ActivityStartDrive.class, extras,
                    false, 16);
        } else {
            if (UserProfile.loadLoggedInUser() != null) {
                if (UserProfile.loadLoggedInUser().hasActiveSelfLoan) {
                    // Any exception, such as a null view returned by findViewById, is swallowed,
                    // so the dialog answer then does nothing.
                    try {
                        View indicator = feed.findViewById(R.id.feed_selfloannotification);
                        if (indicator.getVisibility() == View.VISIBLE) {
                            View back = feed.findViewById(R.id.feed_titlebar_return);
                            back.performClick();
                        }
                    } catch (Exception ignored) {}
                }
            }
        }
    }

    public FeedSelfLoanDialogListener(ActivityFeed feed, boolean purposeSelfLoan) {
        this.feed = feed;
        this.purposeSelfLoan = purposeSelfLoan;
    }
}
