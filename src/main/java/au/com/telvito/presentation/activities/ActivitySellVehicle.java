/*
 * Offers three sale types and closes with a distinct result code for the one pressed, so the
 * caller can branch on it: 3 for demo, 2 for new and 4 for used, each also logged through
 * Analytics under this screen's name.
 */
package au.com.telvito.presentation.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import au.com.telvito.R;

import app.base.BaseActivity;
import app.util.Analytics;

public class ActivitySellVehicle extends BaseActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already set while the base class's
        // onCreate runs and when the handlers below log it.
        screenName = "Sell Vehicle Screen";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sell_vehicle);
        TextView tvTitle = (TextView) findViewById(R.id.actionbar_title);

        if (tvTitle != null)
            tvTitle.setText(getString(R.string.sell_screen_title));
    }

    public void onSellDemoVehiclePressed(View v) {
        setResult(3);
        Analytics.trackScreen(screenName, "Demo vehicle sale");
        finish();
    }

    public void onSellNewVehiclePressed(View v) {
        setResult(2);
        Analytics.trackScreen(screenName, "New vehicle sale");
        finish();
    }

    public void onSellUsedVehiclePressed(View v) {
        setResult(4);
        Analytics.trackScreen(screenName, "Used vehicle sale");
        finish();
    }
}
