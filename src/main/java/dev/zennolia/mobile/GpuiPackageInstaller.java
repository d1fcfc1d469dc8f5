/*
 * Installs or updates this app's own package from an APK file through a PackageInstaller session,
 * and blocks the calling thread until the installer reports a final status. install writes the
 * file into the session and commits it with a broadcast PendingIntent whose action is unique to
 * that session. A receiver registered on the application context records the status and releases a
 * latch. Confirmation prompts requested by the installer are launched from that receiver without
 * releasing the latch. A success status maps to INSTALLING and an abort maps to CANCELLED; any
 * other status throws.
 */
package dev.zennolia.mobile;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

/**
 * Installs an APK from a local file through PackageInstaller.
 *
 * This must be called from a worker thread. Package Installer reports
 * completion through its PendingIntent target, so the caller must not occupy
 * the main thread while waiting for that callback.
 */
public final class GpuiPackageInstaller {
    /**
     * Base action; each install appends its session id so that separate sessions get distinct
     * broadcasts.
     */
    private static final String ACTION =
        "dev.zennolia.mobile.PACKAGE_INSTALLED";

    /// The package installation completed.
    public static final int INSTALLING = 0;
    /// The user cancelled the installation.
    public static final int CANCELLED = 1;
    /// The application needs permission to install packages.
    public static final int NEEDS_PERMISSION = 2;

    private GpuiPackageInstaller() {}

    /**
     * @return whether this app may request package installation
     */
    public static boolean canInstall(Context context) {
        return context.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Installs the APK at {@code apkPath}.
     *
     * Returns the package-installation status defined by this class. The call
     * may display system UI for confirmation. It throws when installation
     * failed.
     */
    public static int install(Activity activity, String apkPath) throws Exception {
        // The receiver is registered without a Handler, so its callbacks run on the main thread;
        // awaiting the latch there would never return.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Installing must run on a worker thread");
        }
        if (!canInstall(activity)) {
            Intent settings = new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())
            );
            // The settings screen is opened on the UI thread and the method returns at once,
            // without waiting for the user to grant permission.
            activity.runOnUiThread(() -> activity.startActivity(settings));
            return NEEDS_PERMISSION;
        }

        PackageInstaller installer = activity.getPackageManager()
            .getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL
        );
        // Restricting the session to this app's package name makes it an update of the app itself.
        params.setAppPackageName(activity.getPackageName());
        if (Build.VERSION.SDK_INT >= 31) {
            // From API 31 the installer may skip the confirmation prompt when it allows this;
            // otherwise a pending-user-action status still arrives.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }

        int sessionId = installer.createSession(params);
        // Failure until the installer reports otherwise.
        int[] statusCode = {PackageInstaller.STATUS_FAILURE};
        String[] statusMessage = {null};
        CountDownLatch completed = new CountDownLatch(1);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                int status = result.getIntExtra(
                    PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE
                );
                // The prompt is started and the latch is left in place, because the installer
                // sends a further broadcast with the outcome. With no prompt intent, the status is
                // recorded as final and ends in the exception branch.
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Intent action = result.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (action != null) {
                        action.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(action);
                        return;
                    }
                }
                statusCode[0] = status;
                statusMessage[0] = result.getStringExtra(
                    PackageInstaller.EXTRA_STATUS_MESSAGE
                );
                completed.countDown();
            }
        };
        String action = ACTION + "." + sessionId;
        Context appContext = activity.getApplicationContext();
        // From API 33 the receiver is registered as not exported, so only broadcasts from inside
        // this app reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            appContext.registerReceiver(receiver, new IntentFilter(action),
                Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(receiver, new IntentFilter(action));
        }

        try {
            // openWrite with length -1 leaves the size undeclared; fsync flushes the written bytes
            // before commit.
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (InputStream input = new FileInputStream(apkPath);
                     OutputStream output = session.openWrite("package.apk", 0, -1)) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }
                    session.fsync(output);
                }

                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= 31) {
                    // The installer adds status extras to this intent, so from API 31, where a
                    // mutability flag must be chosen, it is made mutable.
                    flags |= PendingIntent.FLAG_MUTABLE;
                }
                // setPackage addresses the broadcast to this app only.
                Intent result = new Intent(action).setPackage(activity.getPackageName());
                PendingIntent pending = PendingIntent.getBroadcast(
                    appContext, sessionId, result, flags
                );

                session.commit(pending.getIntentSender());
                // Waits with no timeout for a final status.
                completed.await();
            } catch (Exception e) {
                // A failed session is dropped so it does not linger.
                installer.abandonSession(sessionId);
                // Rethrown so the caller sees the original error; an interrupted await also lands
                // here.
                throw e;
            }
        } finally {
            // Runs on both the success and the failure paths, so the receiver never outlives the
            // call.
            appContext.unregisterReceiver(receiver);
        }

        // The initial STATUS_FAILURE also reaches the default branch and throws, with the
        // installer's message or a fallback text.
        switch (statusCode[0]) {
            case PackageInstaller.STATUS_SUCCESS:
                return INSTALLING;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                return CANCELLED;
            default:
                String message = statusMessage[0];
                if (message == null) {
                    message = "The package was not installed";
                }
                throw new Exception(message);
        }
    }
}
