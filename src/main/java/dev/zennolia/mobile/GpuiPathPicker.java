/*
 * Copies a shared content URI into the app's cache so native code can open it as a plain file.
 * importFile opens the stream and makes a new folder, named by a random UUID, under cache/shared.
 * It names the copy after the provider's display name and streams the bytes across in 64 KiB
 * chunks.
 */
package dev.zennolia.mobile;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Turns content URIs that other apps hand over into local files.
 */
public final class GpuiPathPicker {

    private GpuiPathPicker() {}

    /**
     * Copies what {@code uri} holds into a fresh folder of the app's cache, under the name the
     * provider gives it, and returns the copy. Throws when the URI cannot be read.
     */
    public static File importFile(Context context, Uri uri) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        try (InputStream in = resolver.openInputStream(uri)) {
            // openInputStream can answer null; that case becomes an IOException, so callers handle
            // one kind of failure.
            if (in == null) throw new IOException("cannot read " + uri);
            // A folder per import keeps two shares of the same name apart.
            File dir = new File(context.getCacheDir(), "shared/" + UUID.randomUUID());
            if (!dir.mkdirs()) throw new IOException("cannot create " + dir);
            File file = new File(dir, displayName(resolver, uri));
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            }
            return file;
        }
    }

    /** The provider's display name, else the URI's last segment. */
    private static String displayName(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri,
                new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // A null cursor, an empty cursor or a null name all fall back to the URI's last path
            // segment.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        }
        return uri.getLastPathSegment();
    }
}
