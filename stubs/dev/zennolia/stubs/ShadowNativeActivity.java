/*
 * Stand-in for android.app.NativeActivity under Robolectric, which has none of its own: the real
 * onCreate casts the class loader to dalvik's and loads the app's native code. This shadow does
 * what can run here, taking the window's surface as NativeActivity does, and loads no native code.
 * NativeActivity's other native calls are no-ops under Robolectric.
 */
package dev.zennolia.stubs;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        // Unlike NativeActivity's onCreate, this reads no lib_name meta-data, loads no library and
        // takes no input queue.
        NativeActivity activity = (NativeActivity) realActivity;
        // The activity draws into the window's surface itself and hears of its changes.
        activity.getWindow().takeSurface(activity);
        Shadow.directlyOn(activity, Activity.class, "onCreate",
                ClassParameter.from(Bundle.class, savedInstanceState));
    }
}
