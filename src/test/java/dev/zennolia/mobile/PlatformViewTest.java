/*
 * Drives GpuiPlatformView with the calls the native side makes: create with an id and a kind,
 * frame, command with a name and a string argument, and remove. It reads back what the views
 * report through nativeEvent, which NativeLibrary records. events idles the main looper first, so
 * work the views posted has run. TestApp.reset in mid-test clears the recorded calls, so the next
 * events list holds only what followed. The camera tests register fake cameras and drive the
 * SurfaceView's fake holder callbacks to open one.
 */
package dev.zennolia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import dev.zennolia.stubs.NativeLibrary;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Platform views, as the native side drives them. */
@RunWith(RobolectricTestRunner.class)
public class PlatformViewTest {
    private ActivityController<GpuiActivity> controller;
    private GpuiActivity activity;

    @Before
    public void setUp() {
        TestApp.reset();
        controller = TestApp.launch(null);
        activity = controller.get();
    }

    /** The views' events, as "event=data". Each test has its own view ids. */
    private static List<String> events() {
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the second and third recorded arguments, the event name and its data.
        return NativeLibrary.calls("nativeEvent").stream()
                .map(c -> c.args().get(1) + "=" + c.args().get(2)).collect(Collectors.toList());
    }

    private ViewGroup content() {
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void videoPlaysSeeksAndPausesWithTheHost() {
        DataSource source = DataSource.toDataSource("/sdcard/clip.mp4");
        // Gives the clip a 5000 ms duration so the player can prepare it.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(5000, 0));
        GpuiPlatformView.create(activity, 1, "video");
        GpuiPlatformView.frame(activity, 1, 10, 20, 300, 200);
        // frame's arguments are expected to become the left and top margins and the width and
        // height, in that order.
        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) content().getChildAt(0).getLayoutParams();
        assertEquals(List.of(10, 20, 300, 200),
                List.of(params.leftMargin, params.topMargin, params.width, params.height));

        GpuiPlatformView.command(activity, 1, "src", "/sdcard/clip.mp4");
        GpuiPlatformView.command(activity, 1, "play", "");
        // The "time" data reads as playing flag, position and speed: play gives 1|0|1.0, and after
        // pause and seek it becomes 0|1200|1.0.
        assertEquals(List.of("ready=5000|0|0", "time=1|0|1.0"), events());

        // Back from double speed, the player runs at normal speed again.
        GpuiPlatformView.command(activity, 1, "speed", "2");
        GpuiPlatformView.command(activity, 1, "speed", "1");
        // The view's private "player" field is read so the test checks the real MediaPlayer speed,
        // not only the reported event.
        MediaPlayer player = ReflectionHelpers.getField(content().getChildAt(0), "player");
        assertEquals(1f, player.getPlaybackParams().getSpeed(), 0f);
        assertEquals(List.of("time=1|0|2.0", "time=1|0|1.0"), events().subList(2, 4));

        GpuiPlatformView.command(activity, 1, "pause", "");
        GpuiPlatformView.command(activity, 1, "seek", "1200");
        // Idles so the seek's report lands before play is sent.
        shadowOf(Looper.getMainLooper()).idle();
        GpuiPlatformView.command(activity, 1, "play", "");
        List<String> events = events();
        assertEquals(List.of("time=0|0|1.0", "time=0|1200|1.0", "time=1|1200|1.0"),
                events.subList(4, events.size()));

        TestApp.reset();
        // With the calls cleared, pausing the host is expected to pause the video and report its
        // position once.
        controller.pause();
        assertEquals(List.of("time=0|1200|1.0"), events());

        GpuiPlatformView.remove(activity, 1);
        // Removal takes effect once the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, content().getChildCount());
    }

    @Test
    public void cameraOpensAtThePreviewSizeAndReports() {
        // The back camera has sensor orientation 90 and previews 1440x1080 and 1920x1080; the
        // front camera has 270 and a 1280x960 preview.
        camera("0", CameraCharacteristics.LENS_FACING_BACK, 90, new Size(4000, 3000),
                new Size(1440, 1080), new Size(1920, 1080));
        camera("1", CameraCharacteristics.LENS_FACING_FRONT, 270, new Size(2560, 1920),
                new Size(1280, 960));

        // Without the permission the camera is not opened.
        GpuiPlatformView.create(activity, 2, "camera");
        SurfaceView surface = surface();
        // The created and changed callbacks fire at 1440x1080 before the permission is granted, so
        // only an error is reported.
        created(surface);
        assertEquals(List.of("error=permission"), events());

        TestApp.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        SurfaceHolder holder = surface.getHolder();
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            // A buffer of another size does not open it.
            c.surfaceChanged(holder, 0, 1000, 1000);
        }
        assertEquals(List.of(), events());
        // 1440x1080 is one of the back camera's preview sizes, so this change opens the camera now
        // that the permission is granted.
        shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(0, 1440, 1080);
        // Sensor 90 on an upright display shows the 4:3 preview turned.
        assertEquals(List.of("ready=1080|1440|1.0|1.0|0|back"), events());

        // The front camera opens once the surface has its own preview size.
        TestApp.reset();
        GpuiPlatformView.command(activity, 2, "facing", "front");
        // Switching facing is expected to close the open back camera first and report closed with
        // no data.
        assertEquals(List.of("closed="), events());
        // 1280x960 is the front camera's preview size, so it opens and reports 960|1280, turned
        // for its 270 sensor.
        shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(0, 1280, 960);
        assertEquals(List.of("closed=", "ready=960|1280|1.0|1.0|0|front"), events());
    }

    /**
     * Registers a camera under id with the given facing and sensor orientation; jpeg is added as a
     * JPEG output size and each preview as a size of the default output format.
     */
    private void camera(String id, int facing, int sensor, Size jpeg, Size... previews) {
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(chars);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, sensor);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21 /* HAL_PIXEL_FORMAT_BLOB: JPEG */, jpeg);
        for (Size preview : previews) map.addOutputSize(preview);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadowOf(activity.getSystemService(CameraManager.class)).addCamera(id, chars);
    }

    @Test
    public void cameraPhotoWithNoOpenCameraAndCreateBeforeEnabled() {
        GpuiPlatformView.create(activity, 3, "camera");
        // A photo with no open camera is expected to report an error and then an empty photo
        // event.
        GpuiPlatformView.command(activity, 3, "photo", "");
        assertEquals(List.of("error=the camera is not open", "photo="), events());

        // enabled is static, so it is set back to true at the end to keep later tests unaffected.
        // While it is false, creating view 4 must add nothing, leaving only view 3 in the content.
        GpuiPlatformView.enabled = false;
        GpuiPlatformView.create(activity, 4, "video");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, content().getChildCount());
        GpuiPlatformView.enabled = true;
    }

    private SurfaceView surface() {
        shadowOf(Looper.getMainLooper()).idle();
        // The camera view is a group whose first child is its SurfaceView.
        return (SurfaceView) ((ViewGroup) content().getChildAt(0)).getChildAt(0);
    }

    private static void created(SurfaceView surface) {
        // Plays the holder's part: each registered callback is told the surface exists and then
        // that it is 1440x1080.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(surface.getHolder());
            c.surfaceChanged(surface.getHolder(), 0, 1440, 1080);
        }
    }
}
