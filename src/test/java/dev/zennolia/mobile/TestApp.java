package dev.zennolia.mobile;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.FileProvider;

import dev.zennolia.stubs.NativeLibrary;

import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** What every test starts from: the app as the launcher starts it, with nothing left of the last test. */
final class TestApp {
    private TestApp() {}

    /**
     * Forgets the native calls so far, and FileProvider's roots: it keeps them in a static map,
     * while Robolectric gives each test a new data folder.
     */
    static void reset() {
        NativeLibrary.reset();
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** The arguments of the first call of {@code method}, once a worker thread has made it. */
    static List<Object> awaitCall(String method) throws InterruptedException {
        // Robolectric's clock stands still for this package: count the waits instead.
        for (int wait = 0; wait < 1000; wait++, Thread.sleep(5)) {
            List<NativeLibrary.Call> calls = NativeLibrary.calls(method);
            if (!calls.isEmpty()) return calls.get(0).args();
        }
        throw new AssertionError("no " + method);
    }

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** GpuiActivity started from the manifest, by the launcher's intent or by {@code intent}. */
    static ActivityController<GpuiActivity> launch(Intent intent) {
        Context context = context();
        if (intent == null) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
        return Robolectric.buildActivity(GpuiActivity.class, intent).setup();
    }
}
