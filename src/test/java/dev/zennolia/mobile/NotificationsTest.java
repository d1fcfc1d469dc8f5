/*
 * Tests GpuiNotifications for immediate posts, alarm-scheduled posts, action taps, cancellation
 * and restore after a boot. An "at" of 0 posts at once. A later time sets an alarm, lists the key
 * as pending and enables GpuiNotificationReceiver; when the alarm fires the notification is posted
 * and the receiver returns to its default state once nothing is pending. A tap on an action button
 * reaches GpuiActivity as a new intent and is reported through nativeOnResponse with the key, the
 * action id and the data.
 */
package dev.zennolia.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import dev.zennolia.stubs.NativeLibrary;

import java.util.Arrays;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** Notifications now and later, their taps, and alarms after a reboot. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * JUnit makes a new instance per test, so these are built fresh each time from the shared
     * application context.
     */
    private final Context context = TestApp.context();
    private final ComponentName receiver = new ComponentName(context, GpuiNotificationReceiver.class);
    private ShadowNotificationManager posted;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        TestApp.reset();
        posted = shadowOf(context.getSystemService(NotificationManager.class));
        alarms = shadowOf(context.getSystemService(AlarmManager.class));
    }

    /** A payload for {@code code}, at {@code at} milliseconds of Robolectric's clock (0: now). */
    private static String payload(int code, long at) {
        // The key is "k" plus the code, so each notification's key is distinct. Four actions are
        // sent, but the tests expect three on the posted notification.
        return "{\"code\":" + code + ",\"at\":" + at + ",\"key\":\"k" + code + "\",\"title\":\"T\","
                + "\"body\":\"B\",\"data\":\"d\",\"actions\":[{\"id\":\"a\",\"label\":\"A\"},"
                + "{\"id\":\"b\",\"label\":\"B\"},{\"id\":\"c\",\"label\":\"C\"},{\"id\":\"e\",\"label\":\"E\"}]}";
    }

    /**
     * The receiver's enabled state shows whether any scheduled notification is still outstanding.
     */
    private int receiverState() {
        return context.getPackageManager().getComponentEnabledSetting(receiver);
    }

    @Test
    public void showNowPostsAndAButtonTapReachesNative() throws Exception {
        ActivityController<GpuiActivity> controller = TestApp.launch(null);
        GpuiNotifications.show(controller.get(), payload(5, 0));
        Notification notification = posted.getNotification(5);
        assertEquals("T", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("B", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(3, notification.actions.length);

        // actions[1] is button "b"; replaying its saved intent through newIntent does what a tap
        // would.
        Intent tap = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        controller.newIntent(tap);
        // The native side is expected to get the key, the action id and the data, and the
        // notification to be dismissed.
        assertEquals(Arrays.asList("k5", "b", "d"), NativeLibrary.calls("nativeOnResponse").get(0).args());
        assertNull(posted.getNotification(5));

        // A payload with no "code" is expected to throw JSONException.
        assertThrows(JSONException.class, () -> GpuiNotifications.show(context, "{\"key\":\"k\"}"));
    }

    @Test
    public void scheduledPostsWhenItsAlarmFires() throws Exception {
        GpuiNotifications.show(context, payload(7, 60_000));
        assertArrayEquals(new String[] {"k7"}, GpuiNotifications.pending(context));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm is expected at exactly "at", read as milliseconds on Robolectric's clock.
        assertEquals(60_000, alarm.triggerAtTime);
        assertNull(posted.getNotification(7));

        alarms.fireAlarm(alarm);
        // Idling runs the receiver's broadcast on the main looper before the post is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("T", posted.getNotification(7).extras.getString(Notification.EXTRA_TITLE));
        assertArrayEquals(new String[0], GpuiNotifications.pending(context));
        // Once the last pending notification has been posted, the receiver returns to its default
        // state.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, receiverState());
    }

    @Test
    public void cancelsAndABootRestoresTheAlarms() throws Exception {
        GpuiNotifications.show(context, payload(1, 60_000));
        GpuiNotifications.show(context, payload(2, 70_000));
        GpuiNotifications.show(context, payload(3, 80_000));
        // Cancelling code 2 is expected to drop both its alarm and its pending entry, leaving
        // codes 1 and 3.
        GpuiNotifications.cancel(context, 2);
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(2, GpuiNotifications.pending(context).length);

        // A reboot loses the alarms; the boot broadcast sets them again.
        ShadowAlarmManager.reset();
        // setPackage sends the broadcast to this app only; the idle that follows runs the
        // receiver.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, alarms.getScheduledAlarms().size());

        // cancelAll is expected to clear the alarms and the pending list and put the receiver back
        // to default.
        GpuiNotifications.cancelAll(context);
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(0, GpuiNotifications.pending(context).length);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, receiverState());
    }
}
