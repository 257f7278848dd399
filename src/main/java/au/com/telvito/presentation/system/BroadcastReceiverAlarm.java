/*
 * Posts a fixed notification saying a test drive is still running, on every broadcast this
 * receiver gets, whatever its action or extras. Tapping it opens ActivitySplash and dismisses the
 * notification. The intent, PendingIntent, builder and notification service all come from
 * App.instance, not the passed context, so App.instance must be set before a broadcast arrives.
 */
package au.com.telvito.presentation.system;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import au.com.telvito.App;
import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivitySplash;

public class BroadcastReceiverAlarm extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // ACTION_MAIN with CATEGORY_LAUNCHER gives the intent the same action and category as a
        // start from the home screen.
        final Intent activityIntent = new Intent(App.instance, ActivitySplash.class); //activity to be launched
        activityIntent.setAction(Intent.ACTION_MAIN);
        activityIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        PendingIntent pendingIntent;

        // FLAG_IMMUTABLE exists only from API 23, so older versions pass no flags; request code 0
        // with the same intent maps to one shared PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(App.instance, 0, activityIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(App.instance, 0, activityIntent, 0);
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // notification asset
        final NotificationCompat.Builder notification =
                new NotificationCompat.Builder(App.instance, "dd")
                        .setContentTitle("Dealer Drive")
                        .setContentText("You still have a test drive running")
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri);

        // reference of the system notification manager
        final NotificationManager manager = (NotificationManager) App.instance.getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 26 a notification shows only on a channel that exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "dd" must match the one given to the builder above, or the
            // notification has no channel to show on.
            manager.createNotificationChannel(new NotificationChannel("dd", "Test drives", NotificationManager.IMPORTANCE_DEFAULT));
        }

        // notification issued
        manager.notify(0, notification.build());
    }
}
