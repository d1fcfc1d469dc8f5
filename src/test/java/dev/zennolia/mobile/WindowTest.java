/*
 * Launches GpuiActivity afresh for each test and calls two helpers directly: GpuiPip.set, with a
 * JSON description and a byte buffer of icons, and GpuiSystemChrome, with colours and flags. The
 * results are read back from the framework objects these helpers change, or by reflection from
 * GpuiPip's private static params field. The native callbacks are checked through the recorded
 * calls.
 */
package dev.zennolia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PictureInPictureParams;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Looper;
import android.util.Rational;
import android.view.InsetsController;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import dev.zennolia.stubs.NativeLibrary;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Picture-in-picture and the system bars. */
@RunWith(RobolectricTestRunner.class)
public class WindowTest {
    private GpuiActivity activity;

    @Before
    public void setUp() {
        TestApp.reset();
        activity = TestApp.launch(null).get();
    }

    @Test
    public void pictureInPicture() throws Exception {
        PackageManager pm = activity.getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false);
        assertThrows(IllegalStateException.class, () -> GpuiPip.set(activity, "{}", new byte[0]));

        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        // Sixteen bytes hold one icon of edge 2 at four bytes a pixel, which play's iconEdge 2 and
        // iconOffset 0 point at; next has no icon fields.
        byte[] icons = new byte[2 * 2 * 4];
        GpuiPip.set(activity, "{\"aspectWidth\":3000,\"aspectHeight\":1000,\"actions\":["
                + "{\"id\":\"play\",\"title\":\"Play\",\"iconEdge\":2,\"iconOffset\":0},"
                + "{\"id\":\"next\",\"title\":\"Next\",\"enabled\":false}]}", icons);
        PictureInPictureParams params = ReflectionHelpers.getStaticField(GpuiPip.class, "params");
        // 3000:1000 is 3, wider than the 2.39:1 limit, so it is expected to come out as 2390:1000.
        assertEquals(new Rational(2390, 1000), params.getAspectRatio());
        GpuiPip.set(activity, "{\"aspectWidth\":1000,\"aspectHeight\":3000}", new byte[0]);
        PictureInPictureParams tall = ReflectionHelpers.getStaticField(GpuiPip.class, "params");
        // 1000:3000 is about 0.333, below 1/2.39, about 0.418, so the ratio is expected to be
        // raised to at least that.
        assertTrue(tall.getAspectRatio().floatValue() >= 1f / 2.39f);
        // params still holds the object from the first set, so these checks see its two actions
        // even though the field now holds tall.
        assertEquals(List.of("Play", "Next"), params.getActions().stream()
                .map(a -> a.getTitle().toString()).toList());
        assertEquals(false, params.getActions().get(1).isEnabled());

        // Sending the PendingIntent queues its delivery on the main looper; idling runs it, and
        // that leads to nativeAction[play].
        params.getActions().get(0).getActionIntent().send();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onPictureInPictureModeChanged(true, new Configuration());
        // Leaves out nativeIsInitialized calls and expects exactly these two, in this order, each
        // as a method name and then its argument list.
        assertEquals(List.of("nativeAction[play]", "nativeChanged[true]"),
                NativeLibrary.calls.stream().map(Object::toString)
                        .filter(c -> !c.startsWith("nativeIsInitialized")).toList());
    }

    @Test
    public void systemBars() {
        Window window = activity.getWindow();
        GpuiSystemChrome.apply(activity, true, 0xff112233, false, 0, true);
        assertEquals(0xff112233, window.getStatusBarColor());
        WindowInsetsController controller = window.getInsetsController();
        assertEquals(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                controller.getSystemBarsAppearance() & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        // This call passes false and zero first, and the status bar keeps the first colour, while
        // the navigation bar takes 0xff445566 and the light-status flag clears.
        GpuiSystemChrome.apply(activity, false, 0, true, 0xff445566, false);
        assertEquals(0xff112233, window.getStatusBarColor());
        assertEquals(0xff445566, window.getNavigationBarColor());
        assertEquals(0, controller.getSystemBarsAppearance() & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);

        GpuiSystemChrome.setSystemBarsHidden(activity, true);
        int bars = WindowInsets.Type.systemBars();
        // Casts to the view root's InsetsController to read which inset types have been requested
        // visible.
        InsetsController insets = (InsetsController) window.getDecorView().getViewRootImpl().getInsetsController();
        // Hiding clears every system-bar bit from the requested types, and a swipe shows the bars
        // again for a while.
        assertEquals(0, insets.getRequestedVisibleTypes() & bars);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, controller.getSystemBarsBehavior());
        GpuiSystemChrome.setSystemBarsHidden(activity, false);
        assertEquals(bars, insets.getRequestedVisibleTypes() & bars);
    }
}
