/*
 * Posts a ready-built Notification that arrives as the "notification" extra of a broadcast, under
 * the id in the "notification-id" extra.
 */
package au.com.telvito.presentation.system;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationPublisher extends BroadcastReceiver {
    public static final int defaultId = 0;

    @Override
    public final void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = intent.getParcelableExtra("notification");
        // Without an id extra, defaultId 0 is used; posting again with the same id replaces the
        // shown notification.
        int id = intent.getIntExtra("notification-id", defaultId);
        notificationManager.notify(id, notification);
    }
}
