/*
 * Posts Android notifications from a JSON payload, or stores the payload and sets an alarm when
 * its time lies ahead. A scheduled payload sits in a private preferences file, keyed by its
 * numeric code as a string. The alarm broadcast reaches the receiver, which calls postScheduled
 * with that code, and restoreAlarms re-arms every stored entry. The receiver component is switched
 * on when a payload is stored, and set back to its default state once the file is empty. Every tap
 * target carries the key, code, button id and data as extras, and handleIntent reads them back and
 * passes them to native code.
 */
package dev.zennolia.mobile;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small notifications, callable from JNI without any app-specific Java code.
 *
 * <p>Scheduled notifications are kept in shared preferences and fired by an
 * alarm that reaches {@code GpuiNotificationReceiver}; the receiver is only
 * enabled while something is scheduled.
 *
 * <p>Tapping a notification or one of its buttons opens {@code GpuiActivity}
 * with the notification's key, the button id and the data attached.
 */
public final class GpuiNotifications {
    private static final String TAG = "GpuiNotifications";
    private static final String PREFS = "gpui_notifications";
    /**
     * Action set on tap intents; handleIntent ignores any intent without it.
     */
    static final String ACTION_OPEN = "dev.zennolia.mobile.NOTIFICATION";
    /**
     * Action set on the alarm broadcasts sent to the receiver.
     */
    static final String ACTION_ALARM = "dev.zennolia.mobile.NOTIFICATION_ALARM";

    /**
     * Extra names written by openIntent and alarmIntent and read back by handleIntent and codeOf.
     */
    private static final String EXTRA_KEY = "gpui.notification.key";
    private static final String EXTRA_CODE = "gpui.notification.code";
    private static final String EXTRA_ACTION = "gpui.notification.action";
    private static final String EXTRA_DATA = "gpui.notification.data";

    /** Idempotent: creating an existing channel again is harmless. */
    public static void initialize(Context context) {
        // Importance 2 becomes channel importance 3 in createChannel, the same default that post
        // uses for a payload with no importance.
        createChannel(context, "default", "Notifications", "", 2);
    }

    /**
     * Post a notification described by the JSON payload, or schedule it when
     * {@code at} lies in the future.
     *
     * @param json {@code code;at;key;channel;channel_name;channel_description;importance;title;body;data;actions}
     *             where {@code actions} is an array of objects with {@code id} and {@code label}
     */
    public static void show(Context context, String json) throws JSONException {
        Context appContext = context.getApplicationContext();
        JSONObject payload = new JSONObject(json);
        // A missing at reads as 0, which is never in the future, so the payload is posted at once;
        // code is required, and a missing one throws JSONException.
        long at = payload.optLong("at", 0L);
        int code = payload.getInt("code");

        if (at > System.currentTimeMillis()) {
            // The raw JSON string is stored. A second call with the same code replaces the stored
            // entry, and through alarmIntent's matching request code it also replaces the pending
            // alarm.
            prefs(appContext).edit().putString(Integer.toString(code), json).apply();
            // The receiver is enabled before the alarm is set, so the broadcast has somewhere to
            // land.
            setReceiverEnabled(appContext, true);
            setAlarm(appContext, code, at);
            return;
        }

        post(appContext, payload);
    }

    public static void cancel(Context context, int code) {
        Context appContext = context.getApplicationContext();
        AlarmManager alarms = appContext.getSystemService(AlarmManager.class);
        if (alarms != null) {
            // alarmIntent rebuilds an equal PendingIntent (same component, action and request
            // code), which is what AlarmManager matches when cancelling.
            alarms.cancel(alarmIntent(appContext, code));
        }
        prefs(appContext).edit().remove(Integer.toString(code)).apply();
        // The receiver is disabled only if this removal left the store empty.
        disableReceiverWhenIdle(appContext);

        NotificationManager manager = appContext.getSystemService(NotificationManager.class);
        if (manager != null) {
            // Also removes a notification with this code that has already been posted.
            manager.cancel(code);
        }
    }

    public static void cancelAll(Context context) {
        Context appContext = context.getApplicationContext();
        AlarmManager alarms = appContext.getSystemService(AlarmManager.class);
        SharedPreferences prefs = prefs(appContext);
        // Stored keys are the codes written by show; each is parsed back to rebuild its alarm
        // PendingIntent.
        for (String code : prefs.getAll().keySet()) {
            if (alarms != null) {
                try {
                    alarms.cancel(alarmIntent(appContext, Integer.parseInt(code)));
                } catch (NumberFormatException ignored) {
                    // A stored key with a non-numeric code cannot have an alarm.
                }
            }
        }
        prefs.edit().clear().apply();
        // The store has just been cleared, so the receiver is reset without checking for
        // emptiness.
        setReceiverEnabled(appContext, false);

        NotificationManager manager = appContext.getSystemService(NotificationManager.class);
        if (manager != null) {
            // Clears every notification this app has posted.
            manager.cancelAll();
        }
    }

    /**
     * The caller's keys that are scheduled and not yet posted.
     */
    public static String[] pending(Context context) {
        // Collects the payloads' key fields, not the stored codes. Order follows getAll and is not
        // defined, and two payloads sharing a key give two entries.
        ArrayList<String> keys = new ArrayList<>();
        for (Object stored : prefs(context.getApplicationContext()).getAll().values()) {
            try {
                keys.add(new JSONObject((String) stored).getString("key"));
            } catch (JSONException | ClassCastException ignored) {
                // Malformed entries are skipped.
            }
        }
        return keys.toArray(new String[0]);
    }

    /**
     * Translate a tap intent back into a JNI call.
     */
    public static boolean handleIntent(Activity activity, Intent intent) {
        // False tells the caller the intent is not a notification tap and is the caller's to
        // handle.
        if (intent == null || !ACTION_OPEN.equals(intent.getAction())) {
            return false;
        }

        String key = intent.getStringExtra(EXTRA_KEY);
        String actionId = intent.getStringExtra(EXTRA_ACTION);
        String data = intent.getStringExtra(EXTRA_DATA);

        // A body tap carries a null action id and relies on setAutoCancel. A button tap does not
        // close the notification on its own, so it is cancelled here by the stored code, or 0 if
        // the extra is absent.
        if (actionId != null) {
            // Acting on a button dismisses the notification.
            NotificationManager manager = activity.getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.cancel(intent.getIntExtra(EXTRA_CODE, 0));
            }
        }

        try {
            // key, actionId and data may each be null; data is null when the payload had none.
            nativeOnResponse(key, actionId, data);
        } catch (UnsatisfiedLinkError e) {
            // A missing native method is only logged, and the tap still counts as handled.
            Log.w(TAG, "nativeOnResponse not available");
        }
        return true;
    }

    /** Called by {@link GpuiNotificationReceiver} when an alarm fires. */
    static void postScheduled(Context context, int code) {
        SharedPreferences prefs = prefs(context);
        String stored = prefs.getString(Integer.toString(code), null);
        // The entry is removed before posting, so a payload that fails to parse is dropped rather
        // than left to fire again on the next restoreAlarms.
        prefs.edit().remove(Integer.toString(code)).apply();
        disableReceiverWhenIdle(context);
        // Null means no payload is stored under this code, for example one cancelled after its
        // alarm was already in flight.
        if (stored == null) {
            return;
        }
        try {
            post(context, new JSONObject(stored));
        } catch (JSONException e) {
            Log.w(TAG, "a scheduled notification could not be read", e);
        }
    }

    /**
     * Re-register every stored alarm. Alarms do not survive a reboot. An alarm
     * whose time has already passed fires a second later rather than never.
     */
    static void restoreAlarms(Context context) {
        SharedPreferences prefs = prefs(context);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            try {
                int code = Integer.parseInt(entry.getKey());
                long at = new JSONObject((String) entry.getValue()).optLong("at", 0L);
                // Example: with at = 5000 and now = 9000, minimum is 10000, so the alarm fires one
                // second from now; an at that is later than minimum is kept as it is.
                long minimum = System.currentTimeMillis() + 1000;
                setAlarm(context, code, Math.max(at, minimum));
            } catch (JSONException | NumberFormatException | ClassCastException e) {
                // Not a shape we wrote; drop it.
                prefs.edit().remove(entry.getKey()).apply();
            }
        }
        // Dropping malformed entries can empty the store, so the receiver state is checked again
        // after the loop.
        disableReceiverWhenIdle(context);
    }

    // -- Internals ----------------------------------------------------------

    private static void setReceiverEnabled(Context context, boolean enabled) {
        ComponentName component = new ComponentName(context, GpuiNotificationReceiver.class);
        PackageManager pm = context.getPackageManager();
        // Disabling writes the default state, so the receiver falls back to what the manifest
        // declares.
        int state = enabled
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
        // Comparing first skips a package-manager write when the state already matches;
        // DONT_KILL_APP keeps the running process alive across the change.
        if (pm.getComponentEnabledSetting(component) != state) {
            pm.setComponentEnabledSetting(component, state, PackageManager.DONT_KILL_APP);
        }
    }

    private static void disableReceiverWhenIdle(Context context) {
        // An empty store is the only sign that nothing is scheduled.
        if (prefs(context).getAll().isEmpty()) {
            setReceiverEnabled(context, false);
        }
    }

    static int codeOf(Intent intent) {
        // Returns 0 when the extra is missing.
        return intent.getIntExtra(EXTRA_CODE, 0);
    }

    private static void post(Context context, JSONObject payload) throws JSONException {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // With no NotificationManager the payload is silently dropped.
        if (manager == null) {
            return;
        }
        int code = payload.getInt("code");
        String key = payload.getString("key");
        // When data is present it must be a string; the has check keeps getString from throwing on
        // a missing field.
        String data = payload.has("data") ? payload.getString("data") : null;

        String channel = payload.optString("channel", "default");
        // Importance runs on a 0..4 scale: 2 gives priority 0 and channel importance 3, and 4
        // gives priority 2 and channel importance 5.
        int importance = payload.optInt("importance", 2);
        // The channel is created on every post, so any channel id named in a payload exists before
        // notify.
        createChannel(context, channel,
                payload.optString("channel_name", "Notifications"),
                payload.optString("channel_description", ""),
                importance);

        // Auto-cancel dismisses the notification on a body tap; the body's PendingIntent uses slot
        // 0.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                .setSmallIcon(smallIcon(context))
                .setContentTitle(payload.getString("title"))
                .setAutoCancel(true)
                .setPriority(importance - 2)
                .setContentIntent(openIntent(context, code, key, null, data, 0));

        String body = payload.optString("body", "");
        if (!body.isEmpty()) {
            // BigTextStyle shows the whole body when expanded.
            builder.setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        }

        // At most three action buttons are added.
        JSONArray actions = payload.optJSONArray("actions");
        if (actions != null) {
            // Button i uses slot i + 1, so each of up to three buttons gets its own request code;
            // entries past the third are ignored, and a button without an id or label throws.
            for (int i = 0; i < Math.min(actions.length(), 3); i++) {
                JSONObject action = actions.getJSONObject(i);
                builder.addAction(0, action.getString("label"),
                        openIntent(context, code, key, action.getString("id"), data, i + 1));
            }
        }

        // Posting with an existing code replaces that notification.
        manager.notify(code, builder.build());
    }

    private static void createChannel(Context context, String id, String name,
                                      String description, int importance) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        // importance + 1 is clamped to IMPORTANCE_MIN..IMPORTANCE_MAX, so an out-of-range payload
        // value still makes a valid channel; for example, -3 becomes IMPORTANCE_MIN.
        NotificationChannel channel = new NotificationChannel(id, name,
                Math.max(NotificationManager.IMPORTANCE_MIN,
                        Math.min(NotificationManager.IMPORTANCE_MAX, importance + 1)));
        if (!description.isEmpty()) {
            channel.setDescription(description);
        }
        manager.createNotificationChannel(channel);
    }

    /** One request code per notification and action: extras do not make PendingIntents distinct. */
    private static PendingIntent openIntent(Context context, int code, String key,
                                            String actionId, String data, int slot) {
        // SINGLE_TOP lets a GpuiActivity already on top receive the tap without a new instance
        // being created.
        Intent intent = new Intent(context, GpuiActivity.class)
                .setAction(ACTION_OPEN)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_KEY, key)
                .putExtra(EXTRA_CODE, code)
                .putExtra(EXTRA_ACTION, actionId)
                .putExtra(EXTRA_DATA, data);
        // The request code is code * 4 + slot: code 7 gives 28 for the body and 29..31 for its
        // buttons, so it never overlaps code 8's 32..35. FLAG_UPDATE_CURRENT refreshes the extras
        // when the PendingIntent is reused.
        return PendingIntent.getActivity(context, code * 4 + slot, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent alarmIntent(Context context, int code) {
        Intent intent = new Intent(context, GpuiNotificationReceiver.class)
                .setAction(ACTION_ALARM)
                .putExtra(EXTRA_CODE, code);
        // The request code is the notification code itself, so show, cancel and restoreAlarms all
        // reach the same PendingIntent.
        return PendingIntent.getBroadcast(context, code, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void setAlarm(Context context, int code, long at) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        if (alarms == null) {
            return;
        }
        PendingIntent intent = alarmIntent(context, code);
        // canScheduleExactAlarms exists only from Android 12 (S), so the check is skipped on
        // earlier versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && !alarms.canScheduleExactAlarms()) {
            // Without the exact-alarm grant scheduling keeps working, only the
            // precision degrades.
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent);
        } else {
            // Fires at the given time even while the device is dozing.
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent);
        }
    }

    private static int smallIcon(Context context) {
        // getIdentifier returns 0 when the app has no drawable with this name, and then the
        // platform info icon is used instead.
        int id = context.getResources().getIdentifier(
                "gpui_notification", "drawable", context.getPackageName());
        return id != 0 ? id : android.R.drawable.ic_dialog_info;
    }

    private static SharedPreferences prefs(Context context) {
        // MODE_PRIVATE limits the store to this app.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private GpuiNotifications() {
    }

    private static native void nativeOnResponse(String key, String actionId, String data);
}
