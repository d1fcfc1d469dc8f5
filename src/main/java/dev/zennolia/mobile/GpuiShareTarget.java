package dev.zennolia.mobile;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

/**
 * Inbound share-sheet side. With a matching intent-filter on the receiving activity, the app
 * shows up in other apps' share targets.
 *
 * <p>Each shared {@code content://} URI is imported into a local file through
 * {@link GpuiPathPicker#importFile}, and the subject, text and resulting paths are passed to
 * native code via {@link #nativeOnShare} on a background thread.
 */
public final class GpuiShareTarget {

    private GpuiShareTarget() {}

    /**
     * Consume an inbound share {@code intent}, or return {@code false} if it isn't one.
     *
     * <p>The file reads (which can block on network providers) and the native call run on a
     * background thread, so this returns immediately.
     */
    public static boolean handle(Activity activity, Intent intent) {
        if (intent == null) return false;
        String action = intent.getAction();
        boolean single = Intent.ACTION_SEND.equals(action);
        // Any other action returns false so the caller can route the intent elsewhere.
        if (!single && !Intent.ACTION_SEND_MULTIPLE.equals(action)) return false;

        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);

        ArrayList<Uri> uris = new ArrayList<>();
        if (single) {
            Parcelable uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            // The instanceof check drops a missing extra and any non-Uri value.
            if (uri instanceof Uri) uris.add((Uri) uri);
        } else {
            ArrayList<Parcelable> parcels = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (parcels != null)
                for (Parcelable parcel : parcels)
                    if (parcel instanceof Uri) uris.add((Uri) parcel);
        }
        // Fall back to ClipData when EXTRA_STREAM carries no URIs.
        ClipData clip = intent.getClipData();
        // Text-only clip items have no URI and are skipped.
        if (uris.isEmpty() && clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null) uris.add(uri);
            }
        }
        // The text is converted to a plain String before it crosses to native code.
        String textString = text != null ? text.toString() : null;

        new Thread(() -> {
            ArrayList<String> paths = new ArrayList<>();
            for (Uri uri : uris) {
                try {
                    paths.add(GpuiPathPicker.importFile(activity, uri).getAbsolutePath());
                } catch (Exception e) {
                    Log.w("GpuiShareTarget", "could not read " + uri, e);
                }
            }
            try {
                // This runs even with no paths, as in a text-only share.
                nativeOnShare(subject, textString, paths.toArray(new String[0]));
            } catch (UnsatisfiedLinkError e) {
                Log.w("GpuiShareTarget", "nativeOnShare not available");
            }
        }, "gpui-share-import").start();
        // Returns true for any share action, even when nothing was importable.
        return true;
    }

    // --- JNI ---
    private static native void nativeOnShare(String subject, String text, String[] paths);
}
