package dev.zennolia.mobile;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * System clipboard helpers.
 */
public final class GpuiClipboard {
    private GpuiClipboard() {}

    /** Write plain text to the system clipboard. */
    public static void setText(Activity activity, String text) {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return;
        // Replaces whatever clip was there.
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /** Read plain text from the system clipboard, or null if empty/non-text. */
    public static String getText(Activity activity) {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null || !cm.hasPrimaryClip()) return null;
        ClipData clip = cm.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) return null;
        // Only the first item counts. getText gives null for URI or intent items rather than
        // converting them.
        CharSequence text = clip.getItemAt(0).getText();
        return text != null ? text.toString() : null;
    }

    /** Whether the clipboard currently holds plain text. */
    public static boolean hasText(Activity activity) {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null || !cm.hasPrimaryClip()) return false;
        ClipData clip = cm.getPrimaryClip();
        return clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).getText() != null;
    }

    // ── Image ────────────────────────────────────────────────────────────────

    /**
     * Write image bytes to the clipboard. Clipboards carry a URI, not bytes, so
     * the bytes are written to the app's cache and handed to the clipboard as a
     * content:// URI served by the app's FileProvider. {@code clipboard/} is
     * cleared on every copy so repeated copies don't accumulate old images.
     */
    public static void setImage(Activity activity, byte[] bytes, String mimeType, String extension) throws Exception {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) throw new IllegalStateException("no clipboard service");

        File dir = new File(activity.getCacheDir(), "clipboard");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("could not create " + dir);
        }
        // Deleting earlier images also breaks URIs handed out by earlier copies.
        File[] old = dir.listFiles();
        if (old != null) for (File f : old) f.delete();

        // The extension is joined after a dot, so it is passed without one.
        File file = new File(dir, "image-" + System.currentTimeMillis() + "." + extension);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        // The authority must match a FileProvider declared as <package>.files, or getUriForFile
        // throws.
        Uri uri = FileProvider.getUriForFile(activity,
                activity.getPackageName() + ".files", file);
        cm.setPrimaryClip(new ClipData("image", new String[] { mimeType },
                new ClipData.Item(uri)));
    }

    /** The image MIME type (e.g. {@code image/png}) on the clipboard, or null. */
    public static String imageType(Activity activity) {
        Uri uri = imageUri(activity);
        if (uri == null) return null;
        String type = activity.getContentResolver().getType(uri);
        return type != null && type.startsWith("image/") ? type : null;
    }

    /** The raw image bytes on the clipboard, or null. */
    public static byte[] imageBytes(Activity activity) throws Exception {
        Uri uri = imageUri(activity);
        if (uri == null) return null;
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 64 KiB chunks; the whole image is held in memory.
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    private static Uri imageUri(Activity activity) {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null || !cm.hasPrimaryClip()) return null;
        ClipData clip = cm.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) return null;
        // Only the first item is considered, and it must carry a URI.
        Uri uri = clip.getItemAt(0).getUri();
        if (uri == null) return null;
        // An image if either the clip description or the provider's MIME type says so.
        return clip.getDescription().hasMimeType("image/*") || isImage(activity, uri) ? uri : null;
    }

    private static boolean isImage(Activity activity, Uri uri) {
        String type = activity.getContentResolver().getType(uri);
        return type != null && type.startsWith("image/");
    }
}
