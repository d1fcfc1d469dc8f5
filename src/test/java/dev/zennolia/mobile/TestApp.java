/*
 * Gives the tests one way to start: reset the static state that tests share, launch GpuiActivity
 * through Robolectric, wait for a native call made off the main thread, or pretend the activity
 * was declared without meta-data. Call reset before launch in each test, because both the recorded
 * calls and FileProvider's cache outlive a test.
 */
package dev.zennolia.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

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
        // sCache is FileProvider's private static field, read by reflection, so this line fails if
        // the library renames it.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** The arguments of the first call of {@code method}, once a worker thread has made it. */
    static List<Object> awaitCall(String method) throws InterruptedException {
        // Robolectric's clock stands still for this package: count the waits instead.
        for (int wait = 0; wait < 1000; wait++, Thread.sleep(5)) {
            // The sleep sits in the loop's update part, so the first check runs at once; 1000
            // checks 5 ms apart give up after about five seconds. Only the first call is returned.
            List<NativeLibrary.Call> calls = NativeLibrary.calls(method);
            if (!calls.isEmpty()) return calls.get(0).args();
        }
        throw new AssertionError("no " + method);
    }

    /**
     * GpuiActivity as a manifest declares it with no meta-data at all, in a new process: nothing
     * has loaded the native library yet.
     */
    static void declareActivityWithoutMetaData() throws PackageManager.NameNotFoundException {
        PackageManager packages = context().getPackageManager();
        ActivityInfo info = packages.getActivityInfo(
                new ComponentName(context(), GpuiActivity.class), PackageManager.GET_META_DATA);
        info.metaData = null;
        // Replaces the package manager's record, so later getActivityInfo calls with GET_META_DATA
        // see no meta-data.
        shadowOf(packages).addOrUpdateActivity(info);
        // These names must match private statics in GpuiActivity and GpuiJobService, or
        // setStaticField fails.
        ReflectionHelpers.setStaticField(GpuiActivity.class, "sNativeLibLoaded", false);
        ReflectionHelpers.setStaticField(GpuiJobService.class, "sLoaded", false);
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
        // setup runs create, start, postCreate, resume and visible, so the activity is fully shown
        // on return.
        return Robolectric.buildActivity(GpuiActivity.class, intent).setup();
    }
}
