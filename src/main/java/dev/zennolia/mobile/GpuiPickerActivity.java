/*
 * Runs one picker or camera intent as its own activity and hands the outcome back through static
 * fields. The caller sets sPendingIntent, sLatch, sCopyInto and sCopyExtension before starting it,
 * then waits on the latch and reads sResult and sError. onActivityResult copies returned content
 * into sCopyInto under random names, or stores an empty list for a capture. report then counts the
 * latch down and finishes. When the activity finishes without reporting, onDestroy counts the
 * latch down instead.
 */
package dev.zennolia.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Shows the UI of one pick for {@link GpuiImagePicker}: starts {@link #sPendingIntent} for a
 * result, copies what a library pick returns into {@link #sCopyInto}, reports the paths in
 * {@link #sResult} and counts {@link #sLatch} down once.
 */
public final class GpuiPickerActivity extends Activity {
    private static final int REQUEST = 1;

    /** Where library picks are copied; null for a camera capture, which writes its own file. */
    static volatile File sCopyInto;
    /** The extension of a copy whose type gives none, without the dot. */
    static volatile String sCopyExtension;
    static final AtomicReference<String> sError = new AtomicReference<>();
    static volatile CountDownLatch sLatch;
    /** The local paths, or null when nothing was picked. */
    static final AtomicReference<ArrayList<String>> sResult = new AtomicReference<>();
    static volatile Intent sPendingIntent;

    /**
     * Set by report so onDestroy does not count the latch down a second time.
     */
    private boolean reported;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the pick is already showing, and its result comes here.
        if (savedInstanceState != null) return;
        try {
            startActivityForResult(sPendingIntent, REQUEST);
        } catch (ActivityNotFoundException e) {
            // When no app handles the intent, the latch is released with sResult left untouched,
            // so nothing is reported as picked.
            report();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST) return;
        // A cancelled pick leaves sResult untouched; only RESULT_OK stores a list, which may be
        // empty.
        if (resultCode == RESULT_OK) {
            File dir = sCopyInto;
            sResult.set(dir == null ? new ArrayList<>() : copy(data, dir));
        }
        report();
    }

    @Override
    protected void onDestroy() {
        // isFinishing is false when the activity is only being recreated, so the wait stays open
        // for the result that arrives after recreation.
        super.onDestroy();
        // Leaving with no result, by back or by the task going away, still ends the wait.
        if (isFinishing() && !reported) sLatch.countDown();
    }

    private void report() {
        reported = true;
        sLatch.countDown();
        finish();
    }

    /** Copies each returned item; a failed copy sets {@link #sError}. */
    private ArrayList<String> copy(Intent data, File dir) {
        ArrayList<Uri> uris = new ArrayList<>();
        // A multi-select result lists its items in ClipData. A single pick may carry only getData,
        // and a null data intent copies nothing.
        ClipData clip = data != null ? data.getClipData() : null;
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        } else if (data != null && data.getData() != null) {
            uris.add(data.getData());
        }
        ArrayList<String> paths = new ArrayList<>();
        ContentResolver resolver = getContentResolver();
        for (Uri uri : uris) {
            // The extension comes from the item's MIME type, for example image/png gives png; when
            // the type maps to none, sCopyExtension is used.
            String extension = MimeTypeMap.getSingleton()
                    .getExtensionFromMimeType(resolver.getType(uri));
            File out = new File(dir, UUID.randomUUID() + "."
                    + (extension != null ? extension : sCopyExtension));
            try (InputStream in = resolver.openInputStream(uri);
                 OutputStream os = new FileOutputStream(out)) {
                if (in == null) throw new IOException("cannot read " + uri);
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) != -1; ) os.write(buffer, 0, n);
            } catch (IOException | SecurityException e) {
                // One failed item does not stop the rest: its partial file is deleted and it is
                // left out of the paths. sError keeps the message of the last failure.
                sError.set(String.valueOf(e.getMessage()));
                out.delete();
                continue;
            }
            paths.add(out.getAbsolutePath());
        }
        return paths;
    }
}
