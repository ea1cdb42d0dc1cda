/*
 * Schedules and cancels local notifications as alarms that broadcast to NotificationPublisher,
 * carrying the request code, message text and an icon resource id as extras. A single shared
 * instance is used, and init must run before any scheduling or cancelling so that activity and
 * alarmManager are set. Both public schedule methods end in scheduleNotification, which works in
 * whole seconds of delay and sets the alarm on the elapsed-realtime clock. The request code keys
 * the PendingIntent, so scheduling the same code again replaces the earlier alarm and unschedule
 * cancels it.
 */
package com.drabenex.skydoms;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

public class LocalNotifications {

    public static final String KEY_NOTIFICATION_MESSAGE = "notification_message";
    public static String KEY_NOTIFICATION_REQUEST_CODE = "request-code";
    public static final String KEY_NOTIFICATION_ICON = "notification-icon";

    private static LocalNotifications instance;
    private Activity activity;
    private AlarmManager alarmManager;

    public static LocalNotifications getInstance() {
        if(instance == null) {
            instance = new LocalNotifications();
        }
        return instance;
    }

    private LocalNotifications() {
    }

    /**
     * Must be called before scheduleAt, scheduleIn or unschedule, which all use activity and
     * alarmManager.
     */
    public void init(Activity activity) {
        this.activity = activity;
        alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * epochDate is an absolute time in seconds. For example, now at 5000 s and epochDate 5060
     * gives a delay of 60 s; a past epochDate gives a negative delay, which scheduleNotification
     * ignores.
     */
    public void scheduleAt(int requestCode, long epochDate, String content) {
        long currentEpoch = System.currentTimeMillis();
        // The integer division already drops milliseconds, so both operands of the subtraction are
        // whole seconds.
        double epochFloor = Math.floor(currentEpoch / 1000L);
        double delay = epochDate - epochFloor;
        scheduleNotification(requestCode, (long) delay, content);
    }

    /**
     * launchDelay is in seconds, not milliseconds.
     */
    public void scheduleIn(int requestCode, long launchDelay, String content) {
        scheduleNotification(requestCode, launchDelay, content);
    }

    public void unschedule(int requestCode) {
        // No extras are needed to cancel, because PendingIntent matching ignores extras. The same
        // target class and request code find the alarm set by scheduleNotification.
        Intent notificationIntent = new Intent(activity, NotificationPublisher.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
    }

    private void scheduleNotification(int requestCode, long delay, String content) {
       // ELAPSED_REALTIME counts from boot, so changes to the wall clock do not shift the alarm.
       // Being the non-wakeup type, it fires when the device is next awake.
       long now = SystemClock.elapsedRealtime();
        // delay is converted from seconds to milliseconds. For example, a delay of 60 puts the
        // alarm 60000 ms after now.
        long futureInMillis = SystemClock.elapsedRealtime() + delay * 1000;
        Intent notificationIntent = new Intent(activity, NotificationPublisher.class);
        notificationIntent.putExtra(KEY_NOTIFICATION_REQUEST_CODE, requestCode);
        notificationIntent.putExtra(KEY_NOTIFICATION_MESSAGE, content);
        notificationIntent.putExtra(KEY_NOTIFICATION_ICON,getNotificationIcon());
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so the newest message wins.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // A zero or negative delay schedules nothing.
        if(futureInMillis > now) {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, futureInMillis, pendingIntent);
        }
    }

    public static int getNotificationIcon() {
        // Lollipop and later get the silhouette drawable; earlier versions get the launcher icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.icon_silhouette : R.drawable.ic_launcher;
    }
}
