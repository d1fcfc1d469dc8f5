/*
 * Bridges native code to Android picture-in-picture. JSON options and one packed byte array of
 * icon pixels are turned into PictureInPictureParams, which are applied on the UI thread and kept
 * in static fields so that a later user-leaving callback can enter PiP on older releases. Action
 * buttons become broadcasts to one app-wide receiver, which forwards the tapped id to native code,
 * and mode changes are forwarded the same way.
 */
package dev.zennolia.mobile;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.util.Log;
import android.util.Rational;

import androidx.core.content.ContextCompat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Android picture-in-picture. {@code set} applies and stores params; below Android 12 with auto-enter, a later
 * home press starts PiP from the stored params. {@code enter} applies params and then enters PiP. System PiP
 * actions invoke {@link #nativeAction(String)}.
 */
public final class GpuiPip {
    /**
     * Every action's intent and the receiver's filter share this action string, so the id extra is
     * what tells buttons apart.
     */
    private static final String ACTION = "dev.zennolia.mobile.PIP_ACTION";
    private static final String EXTRA_ID = "id";
    /**
     * Written only inside set's UI-thread runnable, then read by enter and userLeaving.
     */
    private static PictureInPictureParams params;
    private static boolean autoEnter;
    /**
     * Stays null until the first set call with actions, and listen checks it so that only one
     * receiver is registered.
     */
    private static BroadcastReceiver receiver;
    private GpuiPip() {}

    /**
     * Both the device feature and a meta-data entry on this activity are required. String.valueOf
     * lets either a boolean true or the string "true" pass, and an activity that cannot be found
     * counts as unsupported.
     */
    public static boolean supported(Activity a) {
        PackageManager pm = a.getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return false;
        try {
            ActivityInfo info = pm.getActivityInfo(a.getComponentName(), PackageManager.GET_META_DATA);
            return info.metaData != null
                    && "true".equals(String.valueOf(info.metaData.get("dev.zennolia.mobile.picture_in_picture")));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Parsing and building run on the caller's thread, so bad JSON throws to the caller. Stored
     * state and the activity's params change only on the UI thread, and not at all if the activity
     * is destroyed by then.
     */
    public static void set(Activity a, String json, byte[] icons) throws Exception {
        if (!supported(a)) throw new IllegalStateException("picture-in-picture is not supported here");
        JSONObject j = new JSONObject(json);
        PictureInPictureParams next = build(a, j, icons);
        boolean auto = j.optBoolean("autoEnter", false);
        a.runOnUiThread(() -> {
            if (a.isDestroyed()) return;
            params = next;
            autoEnter = auto;
            a.setPictureInPictureParams(next);
        });
    }

    public static void enter(Activity a, String json, byte[] icons) throws Exception {
        set(a, json, icons);
        // This runnable is queued after set's, so it reads the params that set just stored.
        a.runOnUiThread(() -> {
            if (a.isDestroyed()) return;
            try {
                a.enterPictureInPictureMode(params);
            } catch (IllegalStateException | IllegalArgumentException e) {
                Log.w("GpuiPip", "enter: " + e);
            }
        });
    }

    static void userLeaving(Activity a) {
        // From Android 12, build passes the flag to setAutoEnterEnabled, so this manual path runs
        // only below S and only when auto-enter is on and params are stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || !autoEnter || params == null) return;
        try {
            a.enterPictureInPictureMode(params);
        } catch (IllegalStateException e) {
            Log.w("GpuiPip", "auto enter: " + e);
        }
    }

    static void changed(boolean pip) {
        Log.i("GpuiPip", "picture-in-picture " + (pip ? "entered" : "left"));
        // The native library may not be loaded yet, so a missing binding is logged instead of
        // crashing.
        try {
            nativeChanged(pip);
        } catch (UnsatisfiedLinkError e) {
            Log.w("GpuiPip", "nativeChanged not available yet");
        }
    }

    private static PictureInPictureParams build(Activity a, JSONObject j, byte[] icons) throws Exception {
        PictureInPictureParams.Builder b = new PictureInPictureParams.Builder();
        int w = j.optInt("aspectWidth", 0), h = j.optInt("aspectHeight", 0);
        // The aspect ratio is set only when both sides are positive; otherwise it is left unset.
        if (w > 0 && h > 0) {
            float ratio = (float) w / h;
            // Android rejects PiP aspect ratios wider than 2.39:1 or taller than 1:2.39, so
            // out-of-range ratios are clamped. For example, 3000x1000 (3.0) becomes Rational(2390,
            // 1000) and 1000x3000 becomes Rational(1000, 2390), while 16x9 stays exact.
            float clamped = Math.max(1.0f / 2.39f, Math.min(2.39f, ratio));
            b.setAspectRatio(clamped == ratio
                    ? new Rational(w, h)
                    : ratio > 1 ? new Rational(Math.round(clamped * 1000f), 1000)
                    : new Rational(1000, Math.round(1000f / clamped)));
        }

        JSONArray actions = j.optJSONArray("actions");
        List<RemoteAction> values = new ArrayList<>();
        if (actions != null && actions.length() > 0) {
            listen(a);
            // Extra actions are silently dropped; for example, five actions with a limit of 3 keep
            // the first three. An empty list is still passed to setActions, which replaces any
            // earlier buttons.
            int limit = a.getMaxNumPictureInPictureActions();
            for (int i = 0; i < actions.length() && i < limit; i++) {
                values.add(action(a, actions.getJSONObject(i), icons, i));
            }
        }
        b.setActions(values);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            b.setAutoEnterEnabled(j.optBoolean("autoEnter", false));
            // Seamless resizing is turned off whenever the platform supports the setting.
            b.setSeamlessResizeEnabled(false);
        }
        return b.build();
    }

    private static RemoteAction action(Context a, JSONObject j, byte[] icons, int request) throws Exception {
        String id = j.getString("id"), title = j.getString("title");
        Icon icon;
        int edge = j.optInt("iconEdge", 0);

        // With iconEdge above zero, edge*edge*4 bytes of ARGB_8888 pixels are read from the shared
        // array at iconOffset; an edge of 48 needs 9216 bytes. Otherwise the app's own icon is
        // used.
        if (edge > 0) {
            Bitmap bitmap = Bitmap.createBitmap(edge, edge, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(icons, j.getInt("iconOffset"), edge * edge * 4));
            icon = Icon.createWithBitmap(bitmap);
        } else {
            icon = Icon.createWithResource(a, a.getApplicationInfo().icon);
        }
        // Using the action index as request code gives each slot its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes that slot's id when a later call reuses it. setPackage
        // keeps delivery within this app.
        PendingIntent intent = PendingIntent.getBroadcast(a, request,
                new Intent(ACTION).setPackage(a.getPackageName()).putExtra(EXTRA_ID, id),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        RemoteAction value = new RemoteAction(icon, title, title, intent);
        value.setEnabled(j.optBoolean("enabled", true));
        return value;
    }

    private static synchronized void listen(Activity a) {
        if (receiver != null) return;
        receiver = new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                String id = i.getStringExtra(EXTRA_ID);
                if (id == null) return;
                try {
                    nativeAction(id);
                } catch (UnsatisfiedLinkError e) {
                    Log.w("GpuiPip", "nativeAction not available yet");
                }
            }
        };
        // Not exported, so only this app's broadcasts reach it. Registering on the application
        // context lets the receiver outlive the activity.
        ContextCompat.registerReceiver(a.getApplicationContext(), receiver,
                new IntentFilter(ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private static native void nativeAction(String id);

    private static native void nativeChanged(boolean pip);
}
