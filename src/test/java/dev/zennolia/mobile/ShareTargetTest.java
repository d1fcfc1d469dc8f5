/*
 * Each test writes files into an outbox folder under the app's files folder and offers them as
 * FileProvider content URIs in ACTION_SEND or ACTION_SEND_MULTIPLE intents. A share reaches the
 * activity either as its launch intent or through newIntent while it is running. The test then
 * waits for the recorded nativeOnShare call, whose arguments are the subject, the text and the
 * list of paths. setUp resets TestApp first, so recorded calls and provider roots from the last
 * test don't leak in.
 */
package dev.zennolia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Shares from other apps reach the native side, files as local copies. */
@RunWith(RobolectricTestRunner.class)
public class ShareTargetTest {
    private final Context context = TestApp.context();

    @Before
    public void setUp() {
        TestApp.reset();
    }

    private Uri offered(String name, String text) throws Exception {
        // A fresh data folder has no outbox, so the parent is made first; getUriForFile fails
        // unless a provider with this authority covers the file.
        File file = new File(context.getFilesDir(), "outbox/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return FileProvider.getUriForFile(context, context.getPackageName() + ".files", file);
    }

    @SuppressWarnings("unchecked")
    private static void assertCopies(Object paths, String... namesAndTexts) throws Exception {
        List<String> local = (List<String>) paths;
        assertEquals(namesAndTexts.length / 2, local.size());
        for (int i = 0; i < local.size(); i++) {
            File file = new File(local.get(i));
            assertNotEquals("outbox", file.getParentFile().getName());
            assertEquals(namesAndTexts[2 * i], file.getName());
            assertEquals(namesAndTexts[2 * i + 1], Files.readString(file.toPath()));
        }
    }

    @Test
    public void textShareAtLaunch() throws Exception {
        TestApp.launch(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Hi").putExtra(Intent.EXTRA_TEXT, "there"));
        // The third argument is the recorded String[] of paths, empty here and compared as a list.
        assertEquals(Arrays.asList("Hi", "there", List.of()), TestApp.awaitCall("nativeOnShare"));
    }

    @Test
    public void oneFileAtLaunch() throws Exception {
        TestApp.launch(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, offered("note.txt", "one")));
        assertCopies(TestApp.awaitCall("nativeOnShare").get(2), "note.txt", "one");
    }

    @Test
    public void manyFilesToTheRunningActivityLeaveOutAnUnreadableOne() throws Exception {
        ActivityController<GpuiActivity> controller = TestApp.launch(null);
        // The middle URI names a provider file that was never written, so reading it fails and
        // only a and b are expected.
        ArrayList<Uri> uris = new ArrayList<>(List.of(offered("a.txt", "A"),
                Uri.parse("content://" + context.getPackageName() + ".files/files/gone.txt"),
                offered("b.txt", "B")));
        controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        assertCopies(TestApp.awaitCall("nativeOnShare").get(2), "a.txt", "A", "b.txt", "B");
    }
}
