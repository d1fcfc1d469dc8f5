/*
 * Robolectric tests of the helpers GpuiActivity drives through its lifecycle: hinge tracking
 * between start and stop, NFC reader mode between resume and pause, and the media session from
 * update to destroy. Each test moves the activity with an ActivityController and checks what
 * NativeLibrary recorded.
 */
package dev.zennolia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;

import dev.zennolia.stubs.NativeLibrary;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

/** Fold tracking, NFC and the media session, as GpuiActivity's life runs them. */
@RunWith(RobolectricTestRunner.class)
public class HostLifecycleTest {

    @Before
    public void setUp() {
        TestApp.reset();
    }

    @Test
    public void hingeAngleReachesNativeWhileStarted() {
        ShadowSensorManager sensors = shadowOf(TestApp.context().getSystemService(SensorManager.class));
        Sensor hinge = ShadowSensor.newInstance(Sensor.TYPE_HINGE_ANGLE);
        // The hinge sensor is added before launch, because the listener is only registered when
        // start finds the sensor.
        sensors.addSensor(hinge);
        ActivityController<GpuiActivity> controller = TestApp.launch(null);
        // A reading while the activity is started reaches native code as its first value.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(hinge, new float[] {92.5f}).build());
        // After stop the listener is unregistered, so the 180 reading must not arrive and only
        // 92.5 is recorded.
        controller.pause().stop();
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(hinge, new float[] {180f}).build());
        assertEquals(List.of("nativeHingeAngle[92.5]"), NativeLibrary.calls("nativeHingeAngle").stream()
                .map(Object::toString).toList());
    }

    @Test
    public void tagsAreReadWhileInFrontWithThePermission() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(TestApp.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // Hardware, feature and permission are all set before launch, so the first resume finds an
        // adapter and the permission.
        shadowOf(TestApp.context()).grantPermissions(Manifest.permission.NFC);
        ActivityController<GpuiActivity> controller = TestApp.launch(null);
        ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(controller.get()));
        assertTrue(adapter.isInReaderMode());
        // Id bytes 04 a1 and technologies NfcA and Ndef come back as "04a1" and the two
        // android.nfc.tech class names joined by a comma.
        adapter.dispatchTagDiscovered(Tag.createMockTag(new byte[] {0x04, (byte) 0xa1},
                new int[] {TagTechnology.NFC_A, TagTechnology.NDEF}, new Bundle[] {new Bundle(), new Bundle()}, 0));
        assertEquals(List.of("04a1", "android.nfc.tech.NfcA,android.nfc.tech.Ndef"),
                NativeLibrary.calls("nativeTag").get(0).args());
        controller.pause();
        assertFalse(adapter.isInReaderMode());

        // With the permission denied, the next resume finds no adapter and leaves reader mode off.
        shadowOf(TestApp.context()).denyPermissions(Manifest.permission.NFC);
        controller.resume();
        assertFalse(adapter.isInReaderMode());
    }

    @Test
    public void mediaSessionShowsWhatPlaysAndHandsMediaKeysToNative() throws Exception {
        ActivityController<GpuiActivity> controller = TestApp.launch(null);
        GpuiActivity activity = controller.get();
        // Duration 180000 ms and position 1000 ms must come back unchanged through the activity's
        // media controller.
        GpuiMediaSession.update(activity, "{\"title\":\"Song\",\"artist\":\"Band\",\"duration\":180000,"
                + "\"position\":1000,\"playing\":true}");
        // The session field is private, so the test reads it by reflection to check that it is
        // active.
        MediaSession session = ReflectionHelpers.getStaticField(GpuiMediaSession.class, "session");
        assertTrue(session.isActive());
        MediaMetadata metadata = activity.getMediaController().getMetadata();
        assertEquals("Song", metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("Band", metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals(180000, metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
        PlaybackState state = activity.getMediaController().getPlaybackState();
        assertEquals(PlaybackState.STATE_PLAYING, state.getState());
        assertEquals(1000, state.getPosition());

        // As the window gets it from the device's input.
        activity.getWindow().getDecorView().dispatchKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        // The session callback is delivered through the main looper, so the test idles it before
        // reading the recorded action.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("pause", 0L), NativeLibrary.calls("nativeMediaAction").get(0).args());

        // Destroying the activity must release the session and clear the static field.
        controller.pause().stop().destroy();
        assertEquals(null, ReflectionHelpers.getStaticField(GpuiMediaSession.class, "session"));
    }
}
