/*
 * Opens the feed activity's profile settings when the view is clicked. A mode value is stored and
 * switched on, but mode 0 and every other value reach the same openProfileSettings call, so the
 * mode does not change the outcome.
 */
package app.callbacks;

import android.view.View;

import au.com.telvito.presentation.activities.ActivityFeed;

public final class FeedClickListener implements View.OnClickListener {

    public final int mode;
    public final ActivityFeed feed;

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: {
                ActivityFeed feed = this.feed;
                ActivityFeed instance = ActivityFeed.instance;

                feed.openProfileSettings();

                break;
            }
            default: {
                ActivityFeed feed = this.feed;
                ActivityFeed instance = ActivityFeed.instance;

                feed.openProfileSettings();
                break;
            }
        }
    }

    public FeedClickListener(ActivityFeed feed, int mode) {
        this.mode = mode;
        this.feed = feed;
    }
}
