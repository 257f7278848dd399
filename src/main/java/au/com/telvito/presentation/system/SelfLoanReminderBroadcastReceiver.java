/*
 * Schedules and shows daily self-loan reminders. rescheduleAlarms merges the weekday flags and
 * earliest times of all the logged-in user's dealerships into one DaySchedule. For today and the
 * next six days, it then sets or cancels two exact alarms whose broadcasts come back to this
 * receiver: a pick-up reminder while the user has no active self loan, and a return reminder while
 * they have one. onReceive turns those broadcasts into notifications through
 * showReminderNotification and rebuilds the alarms after a reboot, with isActiveOnDay deciding
 * whether a date falls on an enabled weekday.
 */
package au.com.telvito.presentation.system;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivitySplash;

import app.util.AppUtils;

import java.util.Calendar;
import java.util.Date;

import app.core.DaySchedule;
import app.core.UserProfile;

public class SelfLoanReminderBroadcastReceiver extends BroadcastReceiver {
    public static final String TAG = SelfLoanReminderBroadcastReceiver.class.getName();

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Alarms set through AlarmManager do not survive a reboot, so they are rebuilt when boot
        // completes; a null or unknown action matches no branch and is ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(intent.getAction())) {
            Log.d(TAG, "Received BOOT_COMPLETED. Refreshing schedules");
            rescheduleAlarms(context);
        } else if ("au.com.telvito.SelfLoanReminder".equalsIgnoreCase(intent.getAction())) {
            showReminderNotification(context, true);
        } else if ("au.com.telvito.ReturnSelfLoanReminder".equalsIgnoreCase(intent.getAction())) {
            showReminderNotification(context, false);
        }
    }

    /**
     * The flag picks the notification id, launch extra, text and channel. The distinct ids 1001
     * and 2002 let a pick-up and a return reminder be shown together, while a second post of the
     * same kind replaces the first.
     */
    public static void showReminderNotification(Context context, boolean isSelfloan) {
        int notificationId;
        String NOTIFICATION_CHANNEL_ID;
        String reminderTitle = "Reminder";
        String reminderText;
        String launchFromKey;

        if (isSelfloan) {
            notificationId = 1001;
            launchFromKey = "KEY_LAUNCH_FROM_SELFLOAN_REMINDER";
            reminderText = "Check out your Drive Car for today.";
            NOTIFICATION_CHANNEL_ID = "NOTIFICATION_CHANNEL_SELFLOAN";
        } else {
            notificationId = 2002;
            launchFromKey = "KEY_LAUNCH_FROM_RETURN_SELFLOAN_REMINDER";
            reminderText = "Check In your Drive Car for today.";
            NOTIFICATION_CHANNEL_ID = "NOTIFICATION_CHANNEL_RETURN_SELFLOAN";
        }

        // SINGLE_TOP hands the intent to an ActivitySplash already at the top through onNewIntent
        // instead of stacking a new one; the boolean extra under launchFromKey marks which
        // reminder was tapped.
        Intent intent = new Intent(context, ActivitySplash.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(launchFromKey, true);

        PendingIntent pendingIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Each reminder kind uses its notification id as request code, so FLAG_UPDATE_CURRENT
            // only refreshes the PendingIntent of the same kind with its own launch key.
            pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        android.app.Notification notification;

        // From API 26 the channel, created only when missing and with high importance, governs the
        // notification; below that NotificationCompat ignores the channel id and the high priority
        // set in the other branch takes its place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(
                        NOTIFICATION_CHANNEL_ID, reminderTitle, NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
            builder.setContentTitle(reminderTitle)
                    .setSmallIcon(R.drawable.ic_notif_mono)
                    .setContentText(reminderText)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            notification = builder.build();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
            builder.setContentTitle(reminderTitle)
                    .setSmallIcon(R.drawable.ic_notif_mono)
                    .setContentText(reminderText)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            notification = builder.build();
        }

        notificationManager.notify(notificationId, notification);
    }

    /**
     * With no logged-in user returned, schedule stays null and every alarm for the seven days is
     * cancelled.
     */
    public static void rescheduleAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From Android 12 setExact needs the exact-alarm permission; without it the method returns
        // before touching any alarm, so earlier ones stay as they were.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            return;
        }

        DaySchedule schedule = null;
        UserProfile loggedInUser = UserProfile.loadLoggedInUser();

        if (loggedInUser != null) {
            schedule = new DaySchedule();
            int lowestSchedules = Integer.MAX_VALUE;
            int earliestReturns = Integer.MAX_VALUE;

            // Merging takes the union of enabled weekdays and the earliest non-negative start and
            // return minutes. Example: one dealership on Monday with start 540 and return -1, and
            // another on Tuesday with start 480 and return 1020, give Monday and Tuesday, start
            // 480 and return 1020.
            for (UserProfile.Dealership dealership : loggedInUser.dealerships) {
                DaySchedule dsel = dealership.selfloanNotificationSettings;
                if (dsel.monday)
                    schedule.monday = true;
                if (dsel.tuesday)
                    schedule.tuesday = true;
                if (dsel.wednesday)
                    schedule.wednesday = true;
                if (dsel.thursday)
                    schedule.thursday = true;
                if (dsel.friday)
                    schedule.friday = true;
                if (dsel.saturday)
                    schedule.saturday = true;
                if (dsel.sunday)
                    schedule.sunday = true;
                if (dsel.startMinutes >= 0 && dsel.startMinutes < lowestSchedules)
                    lowestSchedules = dsel.startMinutes;
                if (dsel.selfLoanReturnMinutes >= 0 && dsel.selfLoanReturnMinutes < earliestReturns)
                    earliestReturns = dsel.selfLoanReturnMinutes;
            }

            // Integer.MAX_VALUE still in place means no dealership had a time, which becomes the
            // -1 marker tested below.
            schedule.startMinutes = lowestSchedules == Integer.MAX_VALUE ? -1 : lowestSchedules;
            schedule.selfLoanReturnMinutes = earliestReturns == Integer.MAX_VALUE ? -1 : earliestReturns;
        }

        // Midnight today in the device's default time zone is the base for all seven days.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date dateNow = calendar.getTime();
        for (int i = 0; i < 7; i++) {
            // Calendar days are added so that each day stays at midnight across daylight-saving changes.
            Calendar dayCalendar = (Calendar) calendar.clone();
            dayCalendar.add(Calendar.DAY_OF_MONTH, i);
            long dayOffsetMillis = dayCalendar.getTimeInMillis() - dateNow.getTime();
            Date date = new Date(dateNow.getTime() + dayOffsetMillis);
            // The day's midnight in milliseconds, cast to int, is the request code, so each of the
            // seven days gets its own PendingIntent that can be set or cancelled alone; the
            // pick-up and return intents share this code but stay distinct through their actions.
            int alarmId = (int)date.getTime();

            // Calculate date for self loan reminder

            Intent intent = new Intent(context, SelfLoanReminderBroadcastReceiver.class);
            intent.setAction("au.com.telvito.SelfLoanReminder");
            PendingIntent pendingIntent;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getBroadcast(context, alarmId, intent, 0);
            }

            // Cancelling here removes any pick-up alarm set earlier for this day once the user has
            // a loan, the start time is gone or the weekday is switched off.
            if (schedule == null ||
                    (loggedInUser != null && loggedInUser.hasActiveSelfLoan) || schedule.startMinutes == -1 ||
                    !isActiveOnDay(date, schedule)) {
                alarmManager.cancel(pendingIntent);
            }
            else {
                // Minutes after midnight become milliseconds: a start of 540 gives 540 × 60 × 1000
                // = 32,400,000 ms, a reminder at 09:00 that day.
                Date reminderDate = new Date(date.getTime() + (schedule.startMinutes * 60 * 1000));
                if (reminderDate.after(new Date())) // If it is not yet in the past, set alarm, else skip for today.
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, reminderDate.getTime(), pendingIntent);
            }

            // Calculate date for self loan return reminder

            Date returnDate = loggedInUser != null ? loggedInUser.selfLoanReturnDate : null;
            // The stored return date is moved by the same offset as the loop day, so on pass i it
            // stands i days later, and that shifted date, not the loop day, is checked against the
            // schedule.
            if (returnDate != null)
                returnDate = new Date(returnDate.getTime() + dayOffsetMillis);

            Intent returnIntent = new Intent(context, SelfLoanReminderBroadcastReceiver.class);
            returnIntent.setAction("au.com.telvito.ReturnSelfLoanReminder");
            PendingIntent returnPendingIntent;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                returnPendingIntent = PendingIntent.getBroadcast(context, alarmId, returnIntent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                returnPendingIntent = PendingIntent.getBroadcast(context, alarmId, returnIntent, 0);
            }

            // The return alarm is kept only while the user has an active self loan with a return
            // date and a return time is configured; otherwise any return alarm for this day is
            // cancelled.
            if (schedule == null ||
                    loggedInUser == null || !loggedInUser.hasActiveSelfLoan || returnDate == null ||
                    schedule.selfLoanReturnMinutes == -1 ||
                    !isActiveOnDay(returnDate, schedule)) {
                alarmManager.cancel(returnPendingIntent);
            }
            else {
                // The reminder fires at the configured return time of day, counted from the start
                // of the shifted return date as AppUtils.startOfDay gives it.
                Date reminderDate = AppUtils.startOfDay(returnDate);
                reminderDate = new Date(reminderDate.getTime() + (schedule.selfLoanReturnMinutes * 60 * 1000));
                if (reminderDate.after(new Date())) // If it is not yet in the past, set alarm, else skip for today.
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, reminderDate.getTime(), returnPendingIntent);
            }
        }
    }

    /**
     * The weekday is read in the calendar from AppUtils.getDealershipCalendar rather than the
     * default one, then mapped to its flag; a null date counts as inactive.
     */
    public static boolean isActiveOnDay(Date day, DaySchedule selfloan) {
        if (day == null)
            return false;

        Calendar calendar = AppUtils.getDealershipCalendar();
        calendar.setTime(day);
        int dow = calendar.get(Calendar.DAY_OF_WEEK);

        switch (dow) {
            case Calendar.MONDAY:
                return selfloan.monday;
            case Calendar.TUESDAY:
                return selfloan.tuesday;
            case Calendar.WEDNESDAY:
                return selfloan.wednesday;
            case Calendar.THURSDAY:
                return selfloan.thursday;
            case Calendar.FRIDAY:
                return selfloan.friday;
            case Calendar.SATURDAY:
                return selfloan.saturday;
            case Calendar.SUNDAY:
                return selfloan.sunday;
        }

        return false;
    }
}
