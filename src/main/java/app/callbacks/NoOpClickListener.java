/*
 * Click listener that ignores clicks; setting it still makes a view clickable, so it consumes
 * taps.
 */
package app.callbacks;

import android.view.View;

public final class NoOpClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        // intentionally blank
    }
}
