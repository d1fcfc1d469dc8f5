/*
 * Forwards hinge-angle readings to native code between start and stop. start registers a single
 * listener, only on API 30 or later and only when the device has a default hinge sensor, and keeps
 * the manager and listener in static fields. stop unregisters the listener from that same manager
 * and clears both fields, so a later start can register again. Each reading passes its first value
 * to nativeHingeAngle. A reading that arrives before the native method is bound is logged and
 * dropped.
 */
package dev.zennolia.mobile;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;

/**
 * Reports the hinge angle of a foldable device to the native side while the activity is
 * started. A device without a hinge-angle sensor reports nothing.
 */
public final class GpuiFold {
    private static SensorManager sensors;
    private static SensorEventListener listener;

    private GpuiFold() {}

    static void start(Activity activity) {
        // The hinge-angle sensor arrived in API 30.
        if (Build.VERSION.SDK_INT < 30 || listener != null) return;
        SensorManager manager = activity.getSystemService(SensorManager.class);
        Sensor hinge = manager != null ? manager.getDefaultSensor(Sensor.TYPE_HINGE_ANGLE) : null;
        // Without the sensor, listener stays null, so a later stop returns at once.
        if (hinge == null) return;
        listener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                try {
                    // The angle in degrees, 0 closed and 180 flat.
                    nativeHingeAngle(event.values[0]);
                } catch (UnsatisfiedLinkError e) {
                    Log.w("GpuiFold", "nativeHingeAngle not available yet");
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        sensors = manager;
        manager.registerListener(listener, hinge, SensorManager.SENSOR_DELAY_NORMAL);
    }

    static void stop() {
        if (listener == null) return;
        sensors.unregisterListener(listener);
        listener = null;
        sensors = null;
    }

    private static native void nativeHingeAngle(float degrees);
}
