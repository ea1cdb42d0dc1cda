/*
 * Turns a broadcast from a fired alarm into a system notification. The intent's extras carry the
 * request code, the message text and an optional icon, and the app name becomes the title. The
 * request code serves both as the PendingIntent's request code and as the notification id.
 */
package com.drabenex.skydoms;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.cocos2dx.cpp.AppActivity;

/**
 * Posts the notification of an alarm that LocalNotifications scheduled, under its request code.
 * Tapping it opens AppActivity and clears it.
 */
public class NotificationPublisher extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without a code falls back to 0, so all such alarms share one notification id.
        int requestCode = intent.getIntExtra(LocalNotifications.KEY_NOTIFICATION_REQUEST_CODE, 0);
        Intent activityIntent = new Intent(context, AppActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(intent.getStringExtra(LocalNotifications.KEY_NOTIFICATION_MESSAGE))
                .setSmallIcon(intent.getIntExtra(LocalNotifications.KEY_NOTIFICATION_ICON, R.drawable.ic_launcher))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Because the notification is posted under the request code, a later alarm with the same
        // code replaces the earlier notification rather than adding a second one.
        notificationManager.notify(requestCode, notification);
    }
}
