package app.base;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

/**
 * Opens the dialer with the number currently shown in the phone field, falling
 * back to a toast when the device has no telephony feature.
 */
public final class DialClickListener implements View.OnClickListener {

    public final AddBookingActivity form;

    public DialClickListener(AddBookingActivity form) {
        this.form = form;
    }

    @Override
    public void onClick(View view) {
        AddBookingActivity form = this.form;
        Context applicationContext = form.getApplicationContext();
        // Devices without telephony only get a toast and no intent is started.
        if (!applicationContext.getPackageManager().hasSystemFeature("android.hardware.telephony")) {
            Toast.makeText(form.getApplicationContext(),
                "Your device doesn't support making calls.", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(Intent.ACTION_DIAL);
        // The field text is used as typed; ACTION_DIAL only fills in the dialer, so no call
        // permission is needed.
        Uri number = Uri.parse("tel:" + form.phoneField.getText());
        intent.setData(number);
        form.startActivity(intent);
    }
}
