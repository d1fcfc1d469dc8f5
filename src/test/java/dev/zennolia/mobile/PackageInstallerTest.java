/*
 * GpuiPackageInstaller.install blocks until the outcome is known, so it runs on a worker thread.
 * The test acts as the system installer: it waits for ShadowInstallerSession.committed to be set,
 * checks the bytes written to the session, and delivers a status. The expected results are
 * NEEDS_PERMISSION plus an opened settings screen when installs cannot be requested, INSTALLING on
 * success, CANCELLED when aborted, and an exception carrying the installer's message for other
 * failures.
 */
package dev.zennolia.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;

import dev.zennolia.stubs.ShadowInstallerSession;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Installing an APK from a worker thread. */
@RunWith(RobolectricTestRunner.class)
public class PackageInstallerTest {
    /**
     * The content only has to match what the session receives, since the check compares bytes.
     */
    private static final byte[] APK = {'P', 'K', 3, 4};
    private Activity activity;

    @Before
    public void setUp() {
        TestApp.reset();
        activity = TestApp.launch(null).get();
    }

    private Future<Integer> install() throws Exception {
        File apk = File.createTempFile("app", ".apk");
        Files.write(apk.toPath(), APK);
        // The APK path is given to install on a new single-thread executor; the Future carries its
        // result or exception.
        return Executors.newSingleThreadExecutor().submit(() -> GpuiPackageInstaller.install(activity, apk.getPath()));
    }

    /** Waits for the install to commit its session, then answers as the installer does. */
    private int answer(int status, String message) throws Exception {
        // Cleared before starting, so the poll cannot pick up a session from an earlier call.
        ShadowInstallerSession.committed = null;
        Future<Integer> result = install();
        for (int wait = 0; ShadowInstallerSession.committed == null; wait++, Thread.sleep(5)) {
            assertTrue("no session was committed", wait < 1000);
            // If install has already returned or thrown, get() shows that rather than waiting for
            // the timeout.
            if (result.isDone()) result.get();
        }
        assertArrayEquals(APK, ShadowInstallerSession.committed.written());
        ShadowInstallerSession.committed.answer(activity, status, message);
        // Idling lets the status delivered on the main looper reach the waiting install before its
        // result is read.
        shadowOf(Looper.getMainLooper()).idle();
        return result.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void withoutPermissionTheSettingsOpen() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // Without permission, install is expected to return NEEDS_PERMISSION; the idle runs
        // main-looper work before the started settings activity is checked.
        assertEquals(GpuiPackageInstaller.NEEDS_PERMISSION, (int) install().get(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The settings screen is expected to open on this app's package: URI.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }

    @Test
    public void theInstallersStatusIsTheResult() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // STATUS_SUCCESS is expected to map to INSTALLING.
        assertEquals(GpuiPackageInstaller.INSTALLING, answer(PackageInstaller.STATUS_SUCCESS, null));
    }

    @Test
    public void abortedIsCancelledAndAFailureThrowsItsMessage() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(GpuiPackageInstaller.CANCELLED, answer(PackageInstaller.STATUS_FAILURE_ABORTED, null));
        // A failure status makes install throw on the worker, so it arrives as an
        // ExecutionException whose cause carries the installer's message.
        ExecutionException failed = assertThrows(ExecutionException.class,
                () -> answer(PackageInstaller.STATUS_FAILURE_INVALID, "bad apk"));
        assertEquals("bad apk", failed.getCause().getMessage());
    }
}
