/*
 * Stand-in for the device's package installer behind a PackageInstaller.Session. Robolectric's own
 * session drops the bytes written to it and answers every commit at once with an intent that
 * carries no status, which the device never sends. This one keeps the bytes and the committed
 * status receiver, and answers when told to, with a status, as the device's installer does.
 */
package dev.zennolia.stubs;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.Session.class)
public class ShadowInstallerSession extends ShadowPackageInstaller.ShadowSession {
    /** The session committed last. */
    public static volatile ShadowInstallerSession committed;

    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private IntentSender statusReceiver;

    @Override
    @Implementation
    protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) {
        // Name, offset and length are ignored: every write goes into one buffer.
        return written;
    }

    /**
     * Does nothing, where a device's fsync makes the written bytes reach storage.
     */
    @Override
    @Implementation
    protected void fsync(OutputStream out) {
    }

    @Override
    @Implementation
    protected void commit(IntentSender statusReceiver) {
        this.statusReceiver = statusReceiver;
        committed = this;
    }

    public byte[] written() {
        return written.toByteArray();
    }

    /** The installer's final answer to the commit. */
    public void answer(Context context, int status, String message) throws IntentSender.SendIntentException {
        statusReceiver.sendIntent(context, 0, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message), null, null);
    }
}
