package dev.zennolia.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Opens a URL, or a file in a shared folder, in whatever installed app
 * handles it.
 *
 * <p>Files are handed over through the {@code ${applicationId}.files}
 * FileProvider.
 *
 * <p>Both methods answer whether an app actually took the intent, since
 * <b>starting an Activity that no app can handle throws</b> instead of
 * returning an error.
 */
public final class GpuiOpen {
    private static final String TAG = "GpuiOpen";

    private GpuiOpen() {
    }

    public static boolean openUrl(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Limits the candidates to activities that accept links opened from a browser.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        return start(activity, intent, url);
    }

    public static boolean openFile(Activity activity, String filePath) {
        File file = new File(filePath);
        Uri uri;
        try {
            // Throws when the file lies outside every path configured for the provider.
            uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".files", file);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "not in a shared folder: " + filePath);
            return false;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType(filePath));
        // The receiving app can read the content URI only through this grant.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Wrapping the intent in a chooser lets the user pick an app on every open instead of a
        // stored default.
        return start(activity, Intent.createChooser(intent, null), filePath);
    }

    static String mimeType(String filePath) {
        int dot = filePath.lastIndexOf('.');
        if (dot >= 0) {
            // Lowercased because MimeTypeMap's entries are lowercase, so "PNG" still resolves.
            String extension = filePath.substring(dot + 1).toLowerCase();
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mime != null) {
                return mime;
            }
            // Text formats MimeTypeMap does not know.
            switch (extension) {
                case "md": case "rs": case "toml": case "json": case "log":
                    return "text/plain";
            }
        }
        return "*/*";
    }

    private static boolean start(Activity activity, Intent intent, String target) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no app opens " + target);
            return false;
        }
    }
}
