/*
 * Stand-in for the app's native library, which can't be had here: Robolectric shadows for every
 * native method of the project's classes. Each call is recorded with its arguments, in order, in
 * {@link #calls}, and answered as a started native app would: initialized, and every background
 * task a success, unless a test's own call sets {@link #initialized} or {@link #runResult}.
 */
package dev.zennolia.stubs;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobService;

public final class NativeLibrary {

    /** One native call: the method's name and its arguments (arrays as lists). */
    public record Call(String method, List<Object> args) {
        @Override
        public String toString() {
            return method + args;
        }
    }

    public static final List<Call> calls = Collections.synchronizedList(new ArrayList<>());

    /** What GpuiActivity's nativeIsInitialized answers. */
    public static volatile boolean initialized = true;

    /** What GpuiJobService's nativeRun answers: 0 for success, 1 to ask for a retry. */
    public static volatile int runResult = 0;

    private NativeLibrary() {}

    /** The calls of one method so far, in order. */
    public static List<Call> calls(String method) {
        synchronized (calls) {
            return calls.stream().filter(c -> c.method.equals(method)).toList();
        }
    }

    public static void reset() {
        calls.clear();
        initialized = true;
        runResult = 0;
    }

    private static void record(String method, Object... args) {
        List<Object> values = new ArrayList<>();
        for (Object arg : args) values.add(arg instanceof Object[] ? Arrays.asList((Object[]) arg) : arg);
        calls.add(new Call(method, values));
    }

    @Implements(className = "dev.zennolia.mobile.GpuiActivity")
    public static class ShadowGpuiActivity extends ShadowNativeActivity {
        @Implementation
        protected static boolean nativeIsInitialized() {
            record("nativeIsInitialized");
            return initialized;
        }

        @Implementation
        protected static void nativeBack(int kind, float progress, int edge) {
            record("nativeBack", kind, progress, edge);
        }

        @Implementation
        protected static void nativeOnDeepLink(String uri) {
            record("nativeOnDeepLink", uri);
        }
    }

    @Implements(className = "dev.zennolia.mobile.GpuiJobService")
    public static class ShadowGpuiJobService extends ShadowJobService {
        @Implementation
        protected static int nativeRun(Context context, int jobId, String task, String id,
                                       String input, String filesDir) {
            record("nativeRun", jobId, task, id, input, filesDir);
            return runResult;
        }

        @Implementation
        protected static void nativeStop(int jobId) {
            record("nativeStop", jobId);
        }
    }

    @Implements(className = "dev.zennolia.mobile.GpuiBluetooth")
    public static class ShadowGpuiBluetooth {
        @Implementation
        protected static void nativeFound(String address, String name, int rssi, String services,
                                          boolean connectable) {
            record("nativeFound", address, name, rssi, services, connectable);
        }

        @Implementation
        protected static void nativeScanFailed(int errorCode) {
            record("nativeScanFailed", errorCode);
        }

        @Implementation
        protected static void nativeConnection(int id, int state, int status) {
            record("nativeConnection", id, state, status);
        }

        @Implementation
        protected static void nativeServices(int id, String catalogue) {
            record("nativeServices", id, catalogue);
        }

        @Implementation
        protected static void nativeValue(int id, String service, String characteristic, byte[] value) {
            record("nativeValue", id, service, characteristic, value);
        }

        @Implementation
        protected static void nativeDone(long request, boolean success, String message, byte[] value) {
            record("nativeDone", request, success, message, value);
        }

        @Implementation
        protected static void nativeState(int state) {
            record("nativeState", state);
        }
    }

    @Implements(className = "dev.zennolia.mobile.GpuiNotifications")
    public static class ShadowGpuiNotifications {
        @Implementation
        protected static void nativeOnResponse(String key, String actionId, String data) {
            record("nativeOnResponse", key, actionId, data);
        }
    }

    @Implements(className = "dev.zennolia.mobile.GpuiShareTarget")
    public static class ShadowGpuiShareTarget {
        @Implementation
        protected static void nativeOnShare(String subject, String text, String[] paths) {
            record("nativeOnShare", subject, text, paths);
        }
    }

    @Implements(className = "dev.zennolia.mobile.GpuiPip")
    public static class ShadowGpuiPip {
        @Implementation
        protected static void nativeAction(String id) {
            record("nativeAction", id);
        }

        @Implementation
        protected static void nativeChanged(boolean pip) {
            record("nativeChanged", pip);
        }
    }

    @Implements(className = "dev.zennolia.mobile.GpuiPlatformView")
    public static class ShadowGpuiPlatformView {
        @Implementation
        protected static void nativeEvent(long viewId, String event, String data) {
            record("nativeEvent", viewId, event, data);
        }
    }

    @Implements(className = "dev.zennolia.mobile.GpuiFold")
    public static class ShadowGpuiFold {
        @Implementation
        protected static void nativeHingeAngle(float degrees) {
            record("nativeHingeAngle", degrees);
        }
    }

    @Implements(className = "dev.zennolia.mobile.GpuiNfc")
    public static class ShadowGpuiNfc {
        @Implementation
        protected static void nativeTag(String id, String technologies) {
            record("nativeTag", id, technologies);
        }
    }

    @Implements(className = "dev.zennolia.mobile.GpuiMediaSession")
    public static class ShadowGpuiMediaSession {
        @Implementation
        protected static void nativeAction(String action, long position) {
            // Recorded as nativeMediaAction rather than under its own name, so it stays apart from
            // GpuiPip's nativeAction in calls.
            record("nativeMediaAction", action, position);
        }
    }
}
