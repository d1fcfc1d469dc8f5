/*
 * Hosts Android views inside the activity's content frame for the native side, keyed by native
 * ids. Every public call posts to the UI thread, where the map of views is read and changed, so
 * calls from one thread take effect in order. create adds a zero-sized view, frame sizes and
 * positions it with margins, command forwards to the view's own handler, and remove releases and
 * detaches it. Events from the views reach native code through sendEvent.
 */
package dev.zennolia.mobile;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.HashMap;

/**
 * Native Android views ("camera", "video") placed in the activity's content by the native side,
 * each under the id the native side gives it. Calls may come on any thread and run on the UI
 * thread; view events go back through {@link #sendEvent}.
 */
public final class GpuiPlatformView {
    private static final String TAG = "GpuiPlatformView";

    /** Set by GpuiActivity once the GPUI surface sits beneath the window's views. */
    static volatile boolean enabled;

    // Only touched on the UI thread.
    private static final HashMap<Long, View> views = new HashMap<>();

    private GpuiPlatformView() {}

    /** Creates a view of the kind under the id, with no size until {@link #frame} places it. */
    public static void create(Activity activity, long id, String kind) {
        activity.runOnUiThread(() -> {
            // Creation is skipped until enabled is set. A second create for an id already in use
            // keeps the first view.
            if (!enabled || views.containsKey(id)) return;
            View view;
            switch (kind) {
                case "camera": view = new GpuiCameraView(activity, id); break;
                case "video": view = new GpuiVideoView(activity, id); break;
                default:
                    Log.w(TAG, "unknown kind " + kind);
                    return;
            }
            views.put(id, view);
            ViewGroup content = activity.findViewById(android.R.id.content);
            // Zero size keeps the new view invisible until frame places it.
            content.addView(view, new FrameLayout.LayoutParams(0, 0));
        });
    }

    /** Places the view at a frame in pixels of the content. */
    public static void frame(Activity activity, long id, int x, int y, int width, int height) {
        activity.runOnUiThread(() -> {
            View view = views.get(id);
            if (view == null) return;
            // Margins position the view inside the content FrameLayout. For example, frame 10, 20,
            // 300, 200 gives a 300 by 200 view whose top left corner is 10 px from the left and 20
            // px from the top.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            params.leftMargin = x;
            params.topMargin = y;
            view.setLayoutParams(params);
        });
    }

    public static void command(Activity activity, long id, String name, String data) {
        activity.runOnUiThread(() -> {
            View view = views.get(id);
            if (view instanceof GpuiCameraView) ((GpuiCameraView) view).command(name, data);
            else if (view instanceof GpuiVideoView) ((GpuiVideoView) view).command(name, data);
        });
    }

    /** Releases the view, then detaches it. */
    public static void remove(Activity activity, long id) {
        activity.runOnUiThread(() -> {
            // Ids that were never created, or were already removed, are ignored.
            View view = views.remove(id);
            if (view == null) return;
            if (view instanceof GpuiCameraView) ((GpuiCameraView) view).release();
            else ((GpuiVideoView) view).release();
            ((ViewGroup) view.getParent()).removeView(view);
        });
    }

    /** Called as the host activity pauses: background media stops. */
    static void hostPaused() {
        // Only video views are told; camera views get no call here.
        for (View view : views.values()) {
            if (view instanceof GpuiVideoView) ((GpuiVideoView) view).onHostPause();
        }
    }

    static void sendEvent(long viewId, String event, String data) {
        try {
            nativeEvent(viewId, event, data);
        } catch (UnsatisfiedLinkError e) {
            Log.w(TAG, "nativeEvent not available yet");
        }
    }

    private static native void nativeEvent(long viewId, String event, String data);
}
