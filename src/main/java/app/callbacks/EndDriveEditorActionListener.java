/*
 * Makes the keyboard's Done action on the end-drive screen act like a tap on the odometer next
 * button.
 */
package app.callbacks;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivityEndDrive;

public final class EndDriveEditorActionListener implements TextView.OnEditorActionListener {

    public final ActivityEndDrive activity;

    public EndDriveEditorActionListener(ActivityEndDrive activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            Button b = (Button) activity.findViewById(R.id.odometer_next_btn);
            activity.onClick(b);
            // Returning true marks Done as handled; any other action returns false, so the text
            // view keeps its default handling.
            return true;
        }
        return false;
    }
}
