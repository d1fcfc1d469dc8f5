/*
 * Stand-in for a device's SurfaceView surface under Robolectric, whose own holder hands out no
 * Surface and no surface frame (both null, where a device always has them). This holder hands out
 * a Surface, which Robolectric reports valid, and a frame that holds the size of the last surface
 * change it emitted, as a device's does. setFixedSize only asks for a size, as on a device; the
 * test reports the change that follows (emitSurfaceChanged) or calls the callbacks itself.
 */
package dev.zennolia.stubs;

import android.graphics.Rect;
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
        // The frame is empty until the first emitted change, where a device's frame always has the
        // surface's size.
        private final Rect frame = new Rect();

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Rect getSurfaceFrame() {
            return frame;
        }

        @Override
        public void emitSurfaceChanged(int format, int width, int height) {
            frame.set(0, 0, width, height);
            super.emitSurfaceChanged(format, width, height);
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
