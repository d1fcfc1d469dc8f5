/*
 * Robolectric tests of GpuiActivity start-up and intents, checked through the calls NativeLibrary
 * records. They cover the splash-screen pre-draw gate, notification taps versus deep links, and
 * back handling through the window's OnBackInvokedDispatcher. Each test starts from TestApp.reset.
 */
package dev.zennolia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.window.WindowOnBackInvokedDispatcher;


import dev.zennolia.stubs.NativeLibrary;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Start, deep links, back. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTest {

    @Before
    public void setUp() {
        TestApp.reset();
    }

    @Test
    public void splashStaysUntilTheNativeSideIsInitialized() {
        // While NativeLibrary reports not initialized, the first pre-draw must be cancelled;
        // flipping the flag lets the next one through.
        NativeLibrary.initialized = false;
        GpuiActivity activity = TestApp.launch(null).get();
        View content = activity.findViewById(android.R.id.content);
        // dispatchOnPreDraw answers whether a listener cancelled the draw: the splash stays.
        assertTrue(content.getViewTreeObserver().dispatchOnPreDraw());
        NativeLibrary.initialized = true;
        assertFalse(content.getViewTreeObserver().dispatchOnPreDraw());
        assertFalse(NativeLibrary.calls("nativeIsInitialized").isEmpty());
        // The GPUI surface sits beneath the window's views.
        assertTrue(GpuiPlatformView.enabled);
    }

    @Test
    public void withoutMetaDataTheActivityStartsAndTheSplashStays() throws Exception {
        // Without the library meta-data, the native side is never asked whether it is ready, and
        // the splash never lifts.
        TestApp.declareActivityWithoutMetaData();
        GpuiActivity activity = TestApp.launch(null).get();
        assertTrue(activity.findViewById(android.R.id.content).getViewTreeObserver().dispatchOnPreDraw());
        assertTrue(NativeLibrary.calls("nativeIsInitialized").isEmpty());
    }

    @Test
    public void notificationTapAtLaunchIsAResponseNotADeepLink() {
        // The tap also carries a data URI. The test proves that URI is not forwarded as a deep
        // link, while the key and data reach nativeOnResponse.
        Intent tap = new Intent(TestApp.context(), GpuiActivity.class)
                .setAction(GpuiNotifications.ACTION_OPEN)
                .setData(Uri.parse("zennolia-example://ignored"))
                .putExtra("gpui.notification.key", "chat")
                .putExtra("gpui.notification.data", "42");
        TestApp.launch(tap);
        assertEquals(Arrays.asList("chat", null, "42"), NativeLibrary.calls("nativeOnResponse").get(0).args());
        assertTrue(NativeLibrary.calls("nativeOnDeepLink").isEmpty());
    }

    @Test
    public void deepLinkReachesTheRunningActivity() {
        ActivityController<GpuiActivity> controller = TestApp.launch(null);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zennolia-example://item/7?x=1")));
        // A VIEW intent with no data yields no deep link, so only the first of the two newIntent
        // calls is recorded.
        controller.newIntent(new Intent(Intent.ACTION_VIEW));
        List<NativeLibrary.Call> links = NativeLibrary.calls("nativeOnDeepLink");
        assertEquals(1, links.size());
        assertEquals(List.of("zennolia-example://item/7?x=1"), links.get(0).args());
    }

    @Test
    public void backGoesToNativeWhileHandledAndTheTaskGoesBack() {
        // Debian's aapt can't write android:enableOnBackInvokedCallback: the opt-in is set here.
        TestApp.context().getApplicationInfo()
                .setEnableOnBackInvokedCallback(true);
        GpuiActivity activity = TestApp.launch(null).get();
        WindowOnBackInvokedDispatcher dispatcher =
                activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher();
        // Saves the dispatcher's top callback from before back handling is turned on, to compare
        // against once it is turned off again.
        android.window.OnBackInvokedCallback before = dispatcher.getTopCallback();

        activity.setHandlesBack(true);
        dispatcher.getTopCallback().onBackInvoked();
        assertEquals(List.of(3, 1f, 0), NativeLibrary.calls("nativeBack").get(0).args());

        activity.setHandlesBack(false);
        // Turning handling off must restore the earlier top callback rather than leave none.
        assertNotSame(null, dispatcher.getTopCallback());
        assertEquals(before, dispatcher.getTopCallback());

        // backToSystem must move the task to the back, as the shadow records.
        activity.backToSystem();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
