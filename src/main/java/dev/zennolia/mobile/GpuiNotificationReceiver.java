/*
 * Routes two broadcasts to GpuiNotifications: an alarm posts the scheduled notification whose code
 * the intent carries, and boot completion registers the stored alarms again. Any other action is
 * ignored.
 */
package dev.zennolia.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Posts a scheduled notification when its alarm fires, and registers the stored alarms again
 * after a reboot. {@link GpuiNotifications} enables it only while something is scheduled.
 */
public final class GpuiNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (GpuiNotifications.ACTION_ALARM.equals(intent.getAction())) {
            GpuiNotifications.postScheduled(context, GpuiNotifications.codeOf(intent));
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            GpuiNotifications.restoreAlarms(context);
        }
    }
}
