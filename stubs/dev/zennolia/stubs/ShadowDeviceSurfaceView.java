/*
 * Stand-in for a device's SurfaceView surface under Robolectric, whose own holder hands out no
 * Surface at all (getSurface() is null, where a device always has one). This holder hands out a
 * Surface that is not valid yet, as on a device before the window has drawn; the test calls the
 * holder's callbacks itself, as the device would.
 */
package dev.zennolia.stubs;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowDeviceSurfaceView extends ShadowSurfaceView {
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        private final Surface surface = new Surface();

        @Override
        public Surface getSurface() {
            return surface;
        }
    };

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }
}
