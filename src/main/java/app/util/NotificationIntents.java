package app.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.Nullable;

import au.com.telvito.App;
import au.com.telvito.presentation.system.NotificationPublisher;

public final class NotificationIntents
{
	/**
	 * Builds a broadcast to NotificationPublisher that carries the notification and its id.
	 */
	public static PendingIntent buildPendingIntent(long notificationId, @Nullable Notification notification)
    {
        Intent notificationIntent = new Intent(App.instance, NotificationPublisher.class);
        notificationIntent.putExtra("notification-id", (int) notificationId);
        notificationIntent.putExtra("notification", notification);
        notificationIntent.setAction("android.intent.action.MAIN");
        notificationIntent.addCategory("android.intent.category.LAUNCHER");

        int pendingIntentFlags;
        // FLAG_IMMUTABLE exists only from API 23, hence the version branch.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            // The notification id is the request code, since extras do not make intents distinct.
            // So each id gets its own PendingIntent, and FLAG_UPDATE_CURRENT replaces only that
            // id's extras.
            return PendingIntent.getBroadcast(App.instance, (int) notificationId, notificationIntent, pendingIntentFlags);
        }

        pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(App.instance, (int) notificationId, notificationIntent, pendingIntentFlags);
    }
}
