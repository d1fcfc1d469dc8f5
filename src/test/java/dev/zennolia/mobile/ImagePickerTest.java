/*
 * Exercises GpuiImagePicker by running each blocking pick on a worker thread while the test thread
 * acts as both the host and the other app. pick waits until the host starts GpuiPickerActivity,
 * builds that activity from the started intent, and takes the request it sends out for a result.
 * It then sends back a result code and an intent built by an IntentAnswer. Gallery files are
 * written under the cache directory and handed over as FileProvider content URIs. The tests check
 * that returned paths hold byte-for-byte copies, that a camera capture counts only when something
 * was written, and that EXIF orientation and a width limit shape the decoded output.
 */
package dev.zennolia.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Picks from the gallery and captures with the camera app, through GpuiPickerActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePickerTest {
    /**
     * Short names for the four quadrant colours used by upright and by the 2x2 camera bitmap.
     */
    private static final int RED = Color.RED, GREEN = Color.GREEN, BLUE = Color.BLUE, WHITE = Color.WHITE;
    private Activity activity;

    @Before
    public void setUp() {
        // State is reset before the launch, so the activity starts from a cleared TestApp and
        // nothing queued by an earlier test is seen.
        TestApp.reset();
        activity = TestApp.launch(null).get();
    }

    /** Runs the pick on a worker thread and answers the picker's request as the other app would. */
    private <T> T pick(Callable<T> call, int resultCode, IntentAnswer answer) throws Exception {
        // The pick call blocks until the picker answers, so it cannot run on the test thread,
        // which must stay free to start the picker and deliver its result.
        Future<T> result = Executors.newSingleThreadExecutor().submit(call);
        ShadowActivity host = shadowOf(activity);
        Intent start = null;
        // Polls every 5 ms and gives up after 1000 tries, about five seconds. If the worker has
        // already finished, result.get() rethrows its exception, so a failure before the picker
        // starts shows up as that error rather than as a timeout.
        for (int wait = 0; start == null; wait++, Thread.sleep(5)) {
            assertTrue("the picker was not started", wait < 1000);
            if (result.isDone()) result.get();
            start = host.getNextStartedActivity();
        }
        // setup() takes the picker through create, start and resume, during which it is expected
        // to start the other app's activity for a result.
        Activity picker = Robolectric.buildActivity(GpuiPickerActivity.class, start).setup().get();
        Intent request = shadowOf(picker).getNextStartedActivityForResult().intent;
        // The same request intent is passed back so the result reaches the picker's pending
        // request; the answer may be null, as in the cancelled case.
        shadowOf(picker).receiveResult(request, resultCode, answer.answer(request));
        return result.get(5, TimeUnit.SECONDS);
    }

    /**
     * Builds the other app's reply from the picker's request, so it can read extras such as the
     * camera's output URI.
     */
    interface IntentAnswer {
        Intent answer(Intent request) throws Exception;
    }

    /**
     * Writes the bytes to cache/gallery/name, creating the folder if needed and overwriting any
     * file of that name. It returns a content URI under the package name plus ".files", so the
     * picker has to read through a resolver, as it would from a real gallery.
     */
    private Uri shared(String name, byte[] bytes) throws Exception {
        File file = new File(activity.getCacheDir(), "gallery/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", file);
    }

    @Test
    public void galleryPicksArriveAsLocalCopies() throws Exception {
        byte[] first = {1, 2, 3}, second = {4, 5, 6, 7};
        // The two files have different extensions so the test can see that each copy keeps its own
        // type.
        Uri a = shared("a.gif", first), b = shared("b.png", second);
        String[] paths = pick(() -> GpuiImagePicker.pickMultiImage(activity), Activity.RESULT_OK,
                request -> {
                    // Multi-select results come back as ClipData items; a is added before b, and
                    // the returned paths are expected in that order.
                    ClipData clip = ClipData.newRawUri(null, a);
                    clip.addItem(new ClipData.Item(b));
                    Intent data = new Intent();
                    data.setClipData(clip);
                    return data;
                });
        assertEquals(2, paths.length);
        // Each copy takes its own type's extension.
        assertTrue(paths[0].endsWith(".gif") && paths[1].endsWith(".png"));
        // Comparing bytes shows the copies are not re-encoded.
        assertArrayEquals(first, Files.readAllBytes(new File(paths[0]).toPath()));
        assertArrayEquals(second, Files.readAllBytes(new File(paths[1]).toPath()));

        // A cancelled pick with no data intent is expected to return null rather than throw.
        assertNull(pick(() -> GpuiImagePicker.pickImage(activity, 0, 0), Activity.RESULT_CANCELED,
                request -> null));
    }

    @Test
    public void cameraCaptureReturnsTheWrittenFileOnly() throws Exception {
        // These JPEG bytes are what the fake camera writes; comparing them later shows the
        // returned path is the written file itself.
        byte[] photo = jpeg(Bitmap.createBitmap(new int[] {RED, GREEN, BLUE, WHITE}, 2, 2,
                Bitmap.Config.ARGB_8888));
        String path = pick(() -> GpuiImagePicker.pickImage(activity, 1, 0), Activity.RESULT_OK,
                request -> {
                    // The capture request carries its target in MediaStore.EXTRA_OUTPUT. The fake
                    // camera writes there through the content resolver and returns an empty
                    // intent, because the data lives in the file.
                    Uri out = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                    try (OutputStream os = activity.getContentResolver().openOutputStream(out)) {
                        os.write(photo);
                    }
                    return new Intent();
                });
        assertArrayEquals(photo, Files.readAllBytes(new File(path).toPath()));

        // Here RESULT_OK arrives but nothing was written to the output URI, and the pick is
        // expected to give null.
        assertNull(pick(() -> GpuiImagePicker.pickImage(activity, 1, 0), Activity.RESULT_OK,
                request -> new Intent()));
    }

    /** An upright 40x20 image: red, green over blue, white. */
    private static int upright(int x, int y) {
        // Each quadrant is 20 wide and 10 tall; for example (35, 15) has x ≥ 20 and y ≥ 10, so it
        // is white.
        return y < 10 ? (x < 20 ? RED : GREEN) : (x < 20 ? BLUE : WHITE);
    }

    /**
     * Stores the bitmap as a JPEG, then writes the EXIF orientation tag in place into the same
     * file that shared wrote. The file name includes the orientation so each case has its own
     * file.
     */
    private String pickJpeg(Bitmap stored, int orientation, int maxWidth) throws Exception {
        Uri uri = shared("photo-" + orientation + ".jpg", jpeg(stored));
        File file = new File(activity.getCacheDir(), "gallery/photo-" + orientation + ".jpg");
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
        exif.saveAttributes();
        // The reply sets a single data URI, the one-item form, and only the first returned path is
        // used.
        return pick(() -> GpuiImagePicker.pickMedia(activity, 0, 0, 1, maxWidth, 0, 0, false)[0],
                Activity.RESULT_OK, request -> new Intent().setData(uri));
    }

    @Test
    public void picksAreScaledAndTurnedUpright() throws Exception {
        // Both buffers are stored 20 wide and 40 tall, so the stated orientation has to turn them
        // into the 40x20 upright image.
        int[] transposed = new int[20 * 40], transversed = new int[20 * 40];
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 20; x++) {
                // Stored (x, y) holds upright (y, x), with the axes swapped, which
                // ORIENTATION_TRANSPOSE undoes; stored (5, 35) holds upright(35, 5), which is
                // green.
                transposed[y * 20 + x] = upright(y, x);
                // Both axes are swapped and mirrored: stored (0, 0) holds upright(39, 19), which
                // is white.
                transversed[y * 20 + x] = upright(39 - y, 19 - x);
            }
        }
        for (int[] pixels : new int[][] {transposed, transversed}) {
            int orientation = pixels == transposed
                    ? ExifInterface.ORIENTATION_TRANSPOSE : ExifInterface.ORIENTATION_TRANSVERSE;
            Bitmap out = BitmapFactory.decodeFile(pickJpeg(
                    Bitmap.createBitmap(pixels, 20, 40, Bitmap.Config.ARGB_8888), orientation, 0));
            // 40 by 20 shows width and height were swapped back.
            assertEquals(40, out.getWidth());
            assertEquals(20, out.getHeight());
            // Samples the middle of each quadrant, at least 5 px from any colour edge, so JPEG
            // blur along the boundaries cannot fail the check.
            for (int[] at : new int[][] {{5, 5}, {35, 5}, {5, 15}, {35, 15}}) {
                assertColor("orientation " + orientation, upright(at[0], at[1]),
                        out.getPixel(at[0], at[1]));
            }
        }

        // A 40x20 image with a width limit of 10 is expected at 10x5, keeping its 2:1 ratio.
        Bitmap wide = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        Bitmap scaled = BitmapFactory.decodeFile(pickJpeg(wide, ExifInterface.ORIENTATION_NORMAL, 10));
        assertEquals(10, scaled.getWidth());
        assertEquals(5, scaled.getHeight());
    }

    private static void assertColor(String what, int expected, int actual) {
        // Sums the absolute differences of the three channels and ignores alpha. Red against green
        // gives 255 + 255 + 0 = 510, so a limit of 120 allows JPEG artefacts but not a wrong
        // colour.
        int distance = Math.abs(Color.red(expected) - Color.red(actual))
                + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(what + ": " + Integer.toHexString(actual), distance < 120);
    }

    private static byte[] jpeg(Bitmap bitmap) throws Exception {
        // The bitmap goes through a temp file because compress writes to a stream; quality 100
        // keeps colours close for assertColor.
        File file = File.createTempFile("image", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return Files.readAllBytes(file.toPath());
    }
}
