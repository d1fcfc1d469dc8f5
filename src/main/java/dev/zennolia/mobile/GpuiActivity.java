package dev.zennolia.mobile;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.window.OnBackInvokedDispatcher;

import androidx.core.splashscreen.SplashScreen;

/**
 * Base activity for GPUI Android applications.
 *
 * <p>Loads the app's native library, keeps the splash screen up until the native
 * side is initialized, and forwards back gestures, lifecycle events and deep links
 * to the native layer.
 *
 * <p><b>Deep linking:</b> URIs delivered to a running activity through
 * {@link #onNewIntent} are forwarded via {@link #nativeOnDeepLink(String)}.
 */
public class GpuiActivity extends GpuiInputActivity {

    // Tracks whether the native library has been successfully loaded.
    // Written and read on the UI thread.
    private static volatile boolean sNativeLibLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Install the platform splash screen. This must be called before
        // super.onCreate().
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);

        // ── Pre-load the native library ──────────────────────────────────────
        // We load it here — synchronously, on the main thread — so that
        // isNativeReady() is accurate from the very first check.
        //
        // The library name is read from the <meta-data> element in
        // AndroidManifest.xml:
        //   <meta-data android:name="android.app.lib_name" android:value="<lib>"/>
        // This is the standard android.app.lib_name contract for native Activities,
        // so no library name is hardcoded here.
        if (!sNativeLibLoaded) {
            try {
                // If the lib_name entry, or the whole meta-data, is absent, nothing is loaded and
                // isNativeReady() keeps returning false, so the splash screen stays up.
                Bundle metaData = getPackageManager().getActivityInfo(
                    getComponentName(), PackageManager.GET_META_DATA
                ).metaData;
                String libName = metaData != null
                    ? metaData.getString("android.app.lib_name") : null;

                if (libName != null) {
                    System.loadLibrary(libName);
                    // The flag is static and set only after a load attempt, so later instances in
                    // the same process skip the load.
                    sNativeLibLoaded = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Should never happen — the package always matches the Activity.
            } catch (UnsatisfiedLinkError e) {
                // Treated as already loaded; isNativeReady() still checks the
                // native side before the splash screen is dismissed.
                sNativeLibLoaded = true;
            }
        }

        // The splash screen stays visible until isNativeReady() returns true.
        splashScreen.setKeepOnScreenCondition(() -> !isNativeReady());

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        super.onCreate(savedInstanceState);

        // Render into the area beside a display cutout on the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Edited attributes only take effect once passed back through setAttributes().
            android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
            params.layoutInDisplayCutoutMode =
                android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(params);
        }

        if (platformViewsEnabled()) {
            drawBelowViews();
        }

        // Only on a fresh launch — after rotation or process death the retained
        // intent is re-delivered, which could re-open whatever it points at.
        if (savedInstanceState == null && !GpuiNotifications.handleIntent(this, getIntent())) {
            // Share-target launches follow the same fresh-launch-only rule.
            GpuiShareTarget.handle(this, getIntent());
        }
    }

    // ── Platform views (native Android views beneath the GPUI draw layer) ────
    // The GPUI surface sits beneath the window's views so that platform views
    // stay visible through it.

    private boolean platformViewsEnabled() {
        try {
            android.content.pm.ActivityInfo info = getPackageManager().getActivityInfo(
                getComponentName(), PackageManager.GET_META_DATA
            );
            // String.valueOf accepts both a boolean true and the string "true" from the manifest.
            // A missing key yields "null", which compares false.
            return info.metaData != null
                && "true".equals(String.valueOf(info.metaData.get("dev.zennolia.mobile.platform_views")));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void drawBelowViews() {
        // Detach the window's own surface and make the window translucent.
        getWindow().takeSurface(null);
        getWindow().setFormat(android.graphics.PixelFormat.TRANSLUCENT);
        getWindow().setBackgroundDrawable(null);

        // Put the GPUI surface view BENEATH the decor view's other children so
        // all views and dialogs stay on top of it.
        android.view.SurfaceView surface = new android.view.SurfaceView(this);
        // This activity receives the new surface's create, change and destroy events.
        surface.getHolder().addCallback(this);

        // Drawing the bars transparently lets the GPUI surface show under the status and
        // navigation bars. On Q and later, contrast enforcement is turned off so the system adds
        // no scrim.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setStatusBarContrastEnforced(false);
            getWindow().setNavigationBarContrastEnforced(false);
        }

        android.view.ViewGroup content = (android.view.ViewGroup) getWindow().getDecorView();
        // Index 0 makes the surface the decor view's first child, so it draws beneath every later
        // child, including content and dialogs.
        content.addView(surface, 0, new android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT
        ));
        // Set only after the surface has been attached to the decor view.
        GpuiPlatformView.enabled = true;
    }

    // ── Predictive back ──────────────────────────────────────────────────────

    private boolean handlesBack = false;
    private Object backCallback; // OnBackInvokedCallback, typed as Object for < 33 compat

    /**
     * Registers or unregisters the back callback. When registered on API 34+,
     * back gesture progress is streamed to the native layer.
     */
    public void setHandlesBack(boolean handles) {
        if (Build.VERSION.SDK_INT < 33) return; // OnBackInvokedDispatcher arrived in API 33

        // handlesBack and backCallback are only touched on the UI thread, so callers on other
        // threads need no locking.
        runOnUiThread(() -> {
            // A repeated call with the current value does nothing, so the callback is never
            // registered twice or unregistered while absent. Calls after destroy are dropped.
            if (handles == handlesBack || isDestroyed()) return;
            handlesBack = handles;
            OnBackInvokedDispatcher dispatcher = getOnBackInvokedDispatcher();
            // One callback instance is reused, so unregistering removes exactly the object that
            // was registered.
            if (backCallback == null) {
                backCallback = createBackCallback();
            }
            if (handles) {
                dispatcher.registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    (android.window.OnBackInvokedCallback) backCallback
                );
            } else {
                dispatcher.unregisterOnBackInvokedCallback(
                    (android.window.OnBackInvokedCallback) backCallback
                );
            }
        });
    }

    private Object createBackCallback() {
        if (Build.VERSION.SDK_INT >= 34) {
            return new android.window.OnBackAnimationCallback() {
                @Override
                public void onBackStarted(android.window.BackEvent event) {
                    // Kinds 0 to 3 are the values nativeBack receives; the native side must use
                    // the same numbering.
                    sendBack(0 /* STARTED */, event.getProgress(), event.getSwipeEdge());
                }
                @Override
                public void onBackProgressed(android.window.BackEvent event) {
                    sendBack(1 /* PROGRESSED */, event.getProgress(), event.getSwipeEdge());
                }
                @Override
                public void onBackCancelled() {
                    // Cancel always reports progress 0 and invoke reports progress 1, both with
                    // edge 0.
                    sendBack(2 /* CANCELLED */, 0, 0);
                }
                @Override
                public void onBackInvoked() {
                    sendBack(3 /* INVOKED */, 1, 0);
                }
            };
        } else {
            // Before API 34 only completion is reported, with no progress stream.
            return (android.window.OnBackInvokedCallback) () -> sendBack(3 /* INVOKED */, 1, 0);
        }
    }

    private void sendBack(int kind, float progress, int edge) {
        try {
            // A back event that arrives before the native side is registered is dropped with a
            // warning.
            nativeBack(kind, progress, edge);
        } catch (UnsatisfiedLinkError e) {
            Log.w("GpuiActivity", "nativeBack not available yet");
        }
    }

    // ── backToSystem() ───────────────────────────────────────────────────────

    /**
     * Sends this task to the back, returning to the Launcher.
     */
    public void backToSystem() {
        runOnUiThread(() -> moveTaskToBack(true));
    }

    // ── Native readiness ─────────────────────────────────────────────────────

    /**
     * Returns {@code true} once the native library is loaded and reports that it
     * is initialized. Used as the exit condition of the splash screen.
     */
    private boolean isNativeReady() {
        // Skips the JNI call entirely while the library is not loaded.
        if (!sNativeLibLoaded) return false;
        try {
            return nativeIsInitialized();
        } catch (UnsatisfiedLinkError ignored) {
            // JNI symbol not available yet.
            return false;
        }
    }

    // ── Key events ───────────────────────────────────────────────────────────

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                // Volume and media keys are left to the default handling.
                return super.dispatchKeyEvent(event);
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    // ── Native method declarations ────────────────────────────────────────────

    /**
     * Reports whether the native side has finished initializing. Used to
     * dismiss the splash screen.
     */
    private static native boolean nativeIsInitialized();

    private static native void nativeBack(int kind, float progress, int edge);

    // ── Lifecycle ────────────────────────────────────────────────────────────

    @Override
    protected void onStart() {
        super.onStart();
        GpuiFold.start(this);
    }

    @Override
    protected void onStop() {
        // Fold tracking stops before super.onStop(), mirroring the start that follows
        // super.onStart().
        GpuiFold.stop();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GpuiNfc.resumed(this);
    }

    @Override
    protected void onPause() {
        // NFC is paused before super.onPause(), mirroring resumed() after super.onResume().
        GpuiNfc.paused(this);
        GpuiPlatformView.hostPaused();
        super.onPause();
    }

    // ── Picture-in-Picture ───────────────────────────────────────────────────

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Called when the user leaves by choice, such as pressing Home, not when another activity
        // interrupts.
        GpuiPip.userLeaving(this);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPipMode, android.content.res.Configuration config) {
        super.onPictureInPictureModeChanged(inPipMode, config);
        GpuiPip.changed(inPipMode);
    }

    @Override
    protected void onDestroy() {
        // Releases the media session.
        GpuiMediaSession.release();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, getIntent() keeps returning the launch intent rather than the latest one.
        setIntent(intent);

        // Notifications, then share targets, then deep links: each path returns once it handles
        // the intent, so one intent triggers at most one of them.
        if (GpuiNotifications.handleIntent(this, intent)) {
            return;
        }

        // A handled share-target intent is not treated as a deep link.
        if (GpuiShareTarget.handle(this, intent)) {
            return;
        }

        Uri data = intent.getData();
        // Intents that carry no data are not forwarded as deep links.
        if (data == null) return;

        String uri = data.toString();
        Log.i("GpuiActivity", "onNewIntent deeplink: " + uri);
        try {
            // If the JNI symbol is not registered yet, the link is dropped with only a warning.
            nativeOnDeepLink(uri);
        } catch (UnsatisfiedLinkError e) {
            Log.w("GpuiActivity", "nativeOnDeepLink not available yet");
        }
    }

    /**
     * Forwards a deep link URI to the native layer.
     *
     * @param uri the full deep link string
     */
    private static native void nativeOnDeepLink(String uri);
}
