package dev.zennolia.mobile;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Outbound share sheet for GPUI apps.
 *
 * <p>Files are handed to other apps as {@code content://} URIs from the app's
 * {@link FileProvider}. A file the provider cannot serve in place is first copied, under its own
 * name, into a fresh unique subdirectory of the app's cache. The chooser is started on the UI
 * thread.
 */
public final class GpuiShare {

    private GpuiShare() {}

    /**
     * Share {@code paths} (absolute file paths) to other apps, with an optional text note and
     * subject. Throws if a file cannot be copied for sharing.
     *
     * <p>{@link ClipData} is set alongside the stream extra so the read grant covers every shared
     * URI.
     */
    public static void shareFiles(Activity activity, String[] paths, String note, String subject)
            throws IOException {
        ArrayList<Uri> uris = new ArrayList<>();
        String mime = null;
        for (String path : paths) {
            uris.add(uriFor(activity, new File(path)));
            String fileMime = GpuiOpen.mimeType(path);
            mime = mime == null ? fileMime : commonType(mime, fileMime);
        }
        // mime is still null here only if no file had a known type.
        if (mime == null) mime = "*/*";

        // ACTION_SEND takes a single Uri in EXTRA_STREAM, while ACTION_SEND_MULTIPLE needs an
        // ArrayList there.
        Intent send = uris.size() == 1
            ? new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0))
            : new Intent(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        send.setType(mime);
        if (note != null) send.putExtra(Intent.EXTRA_TEXT, note);
        if (subject != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, subject);
            send.putExtra(Intent.EXTRA_TITLE, subject);
        }
        // The subject becomes the clip label, and it may be null.
        ClipData clip = ClipData.newRawUri(subject, uris.get(0));
        for (int i = 1; i < uris.size(); i++) clip.addItem(new ClipData.Item(uris.get(i)));
        send.setClipData(clip);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooser = Intent.createChooser(send, null);
        // The read grant is set on the chooser as well as on the target intent.
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Copies above run on the caller's thread, and only the launch moves to the UI thread.
        activity.runOnUiThread(() -> activity.startActivity(chooser));
    }

    /**
     * Returns a provider URI for {@code file}. If {@link FileProvider#getUriForFile} rejects the
     * file, it is copied into {@code <cache>/gpui-share-<uuid>/}, keeping its name so the
     * receiving app labels it correctly, and the copy is shared instead.
     */
    private static Uri uriFor(Activity activity, File file) throws IOException {
        // This authority must match the FileProvider declared in the manifest.
        String authority = activity.getPackageName() + ".files";
        try {
            return FileProvider.getUriForFile(activity, authority, file);
        } catch (IllegalArgumentException notShareableInPlace) {
            // A fresh UUID directory per file keeps same-named files from overwriting each other.
            File target = new File(activity.getCacheDir(), "gpui-share-" + UUID.randomUUID());
            if (!target.mkdir()) throw new IOException("Could not create share directory");
            target = new File(target, file.getName());
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            }
            // If the provider does not cover the cache directory, this throws
            // IllegalArgumentException out of the method.
            return FileProvider.getUriForFile(activity, authority, target);
        }
    }

    /** Clip-level MIME covering all items: exact when equal, otherwise {@code type/*} or {@code *\/*}. */
    private static String commonType(String a, String b) {
        if (a.equals(b)) return a;
        int slash = a.indexOf('/');
        // The prefix includes the slash, so "image/" never matches "imagex/…", and slash > 0
        // requires a non-empty top-level type.
        if (slash > 0 && b.startsWith(a.substring(0, slash + 1)))
            return a.substring(0, slash) + "/*";
        return "*/*";
    }
}
