/*
 * Walks GpuiActivity through one launch, a deep link and a stop, then prints the calls that the
 * native shadows recorded; it asserts nothing.
 */
package dev.zennolia.mobile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import dev.zennolia.stubs.NativeLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The launcher's part, under Robolectric: starts GpuiActivity from the manifest's launcher intent,
 * resumes it, hands it a deep link and stops it, printing what reached the native side (the
 * stand-in in stubs/). Run with {@code mvn -q test -Dtest=StartExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        // The call list is static, so calls from tests run earlier in the same JVM would show up
        // without this.
        NativeLibrary.reset();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<GpuiActivity> controller =
                Robolectric.buildActivity(GpuiActivity.class, launch).create().start().resume();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zennolia-example://hello")));
        controller.pause().stop();
        // Each line gives a method name followed by its argument list.
        for (NativeLibrary.Call call : NativeLibrary.calls) System.out.println("native: " + call);
    }
}
