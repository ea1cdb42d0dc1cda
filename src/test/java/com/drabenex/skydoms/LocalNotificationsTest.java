/*
 * Robolectric tests of LocalNotifications as AppActivity starts it. They read the alarms it leaves
 * in the shadow AlarmManager and fire one by sending its PendingIntent. They then check the
 * notification that the receiver posts, and they check how scheduling keeps, replaces or drops
 * alarms by request code.
 */
package com.drabenex.skydoms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {

    private AppActivity activity;
    private LocalNotifications notifications;

    @Before
    public void start() {
        // setupActivity runs onCreate, which calls LocalNotifications.getInstance().init with this
        // activity.
        activity = Robolectric.setupActivity(AppActivity.class);
        notifications = LocalNotifications.getInstance();
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    private String text(ScheduledAlarm alarm) {
        // The message extra is read back from the intent stored inside the alarm's PendingIntent.
        return shadowOf(alarm.operation).getSavedIntent().getStringExtra(LocalNotifications.KEY_NOTIFICATION_MESSAGE);
    }

    @Test
    public void firedAlarmPostsTheNotification() throws Exception {
        notifications.scheduleIn(7, 60, "Your castle is ready");
        ScheduledAlarm alarm = alarms().get(0);
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
        // scheduleIn takes seconds, so 60 s becomes 60000 ms after elapsedRealtime. Robolectric
        // does not advance that clock on its own, so the sum matches exactly.
        assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.triggerAtTime);

        alarm.operation.send();
        // Sending only queues the broadcast; idling the main looper runs the receiver, which posts
        // under id 7, the request code.
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(7);
        assertEquals("Your castle is ready", shadowOf(notification).getContentText());
        // The icon comes from the alarm's icon extra and not from the receiver's ic_launcher
        // fallback.
        assertEquals(R.drawable.icon_silhouette, notification.getSmallIcon().getResId());
        assertEquals(AppActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pastTimesReplacedAndUnscheduledCodesLeaveNoAlarm() {
        // The clock that instrumented code reads.
        long nowSeconds = ShadowSystem.currentTimeMillis() / 1000;
        notifications.scheduleAt(1, nowSeconds - 5, "too late");
        // A time already in the past schedules no alarm at all.
        assertTrue(alarms().isEmpty());

        notifications.scheduleAt(1, nowSeconds + 120, "first");
        notifications.scheduleIn(1, 30, "second");
        notifications.scheduleIn(2, 90, "other");
        List<ScheduledAlarm> alarms = alarms();
        assertEquals(2, alarms.size());
        // Code 1 was scheduled twice, and its only alarm is the later scheduleIn(30) one, so
        // rescheduling a code replaces its alarm.
        assertEquals(SystemClock.elapsedRealtime() + 30000, alarms.get(0).triggerAtTime);
        assertEquals("second", text(alarms.get(0)));

        notifications.unschedule(1);
        assertEquals("other", text(alarms().get(0)));
        // Unscheduling code 1 leaves code 2's alarm in place.
        assertEquals(1, alarms().size());
    }
}
