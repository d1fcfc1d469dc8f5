/*
 * Robolectric tests of the clipboard, opening URLs and files in other apps, and sharing files out.
 * Started intents are taken back from the activity's shadow. Where the code wraps them in a
 * chooser, the inner intent is read from EXTRA_INTENT, and its content URIs are opened through the
 * content resolver to compare bytes.
 */
package dev.zennolia.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The clipboard, opening in another app and sharing out. */
@RunWith(RobolectricTestRunner.class)
public class FilesOutTest {
    private Activity activity;

    @Before
    public void setUp() {
        TestApp.reset();
        activity = TestApp.launch(null).get();
    }

    /**
     * Writes a cache file whose contents are its own name, so reading back through a URI proves
     * which file it points at.
     */
    private File cached(String name) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), name.getBytes());
        return file;
    }

    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void clipboardTextAndImage() throws Exception {
        GpuiClipboard.setText(activity, "hello");
        assertTrue(GpuiClipboard.hasText(activity));
        assertEquals("hello", GpuiClipboard.getText(activity));

        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        GpuiClipboard.setImage(activity, png, "image/png", "png");
        // Setting an image replaces the text: hasText turns false, and the clip reports the
        // image's MIME type and bytes.
        assertFalse(GpuiClipboard.hasText(activity));
        assertEquals("image/png", GpuiClipboard.imageType(activity));
        assertArrayEquals(png, GpuiClipboard.imageBytes(activity));
    }

    @Test
    public void openUrlAndSharedFiles() throws Exception {
        assertTrue(GpuiOpen.openUrl(activity, "https://example.org/a"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/a", view.getDataString());

        // A file in the cache opens as a content URI with a read grant and a type taken from its
        // extension; toml gives text/plain here.
        assertTrue(GpuiOpen.openFile(activity, cached("Cargo.toml").getPath()));
        Intent file = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", file.getType());
        assertEquals("content", file.getData().getScheme());
        assertArrayEquals("Cargo.toml".getBytes(), read(file.getData()));
        assertTrue((file.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        File outside = File.createTempFile("outside", ".txt");
        // A temp file outside the cache gets false instead of an intent.
        assertFalse(GpuiOpen.openFile(activity, outside.getPath()));
    }

    @Test
    public void shareFilesWithACommonTypeAndCopiesOfOutsideFiles() throws Exception {
        File outside = File.createTempFile("photo", ".jpg");
        Files.write(outside.toPath(), new byte[] {1, 2});
        GpuiShare.shareFiles(activity, new String[] {cached("a.png").getPath(), outside.getPath()},
                "look", "Pictures");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals("look", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Both items appear in the ClipData as well as in EXTRA_STREAM.
        assertEquals(2, send.getClipData().getItemCount());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertArrayEquals("a.png".getBytes(), read(uris.get(0)));
        assertArrayEquals(new byte[] {1, 2}, read(uris.get(1)));
        // The outside file is copied before sharing: its URI ends in the file's own name, under a
        // folder whose name starts with gpui-share-, and its bytes match.
        assertEquals(outside.getName(), uris.get(1).getLastPathSegment());
        assertTrue(uris.get(1).getPathSegments().get(1).startsWith("gpui-share-"));
    }
}
