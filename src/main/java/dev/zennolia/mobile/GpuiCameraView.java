/*
 * Runs a Camera2 preview inside a child SurfaceView, applies string commands for facing, zoom,
 * torch and stills, and reports state to GpuiPlatformView as events tagged with viewId. The
 * startup chain is surfaceCreated (choose picks the camera and stream sizes and fixes the buffer
 * size), then surfaceChanged once the buffer matches, then open, onOpened, startSession, and
 * finally onConfigured, which starts the repeating preview request and sends "ready". A generation
 * counter is shared by all of these: close increments it, and each async callback compares it with
 * the value it captured so that results from a torn-down camera are dropped. A still is captured
 * into a JPEG ImageReader, saved on a writer thread, and reported back on the main looper as a
 * "photo" event.
 */
package dev.zennolia.mobile;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The camera preview, drawn as a {@link SurfaceView} that fills the view and
 * is cropped to the camera's aspect. The surface is sized in
 * {@link #onLayout} to the preview aspect, over-cover. Settings travel as
 * commands, stills travel as events
 * ({@code photo = <path>|<width>|<height>}).
 */
final class GpuiCameraView extends FrameLayout implements SurfaceHolder.Callback {
    private static final String TAG = "GpuiCameraView";
    /** Longest edge allowed for the preview stream. */
    private static final int PREVIEW_MAX = 1920;
    /** Pixel budget for stills. */
    private static final long PHOTO_MAX = 12_500_000L;

    private final SurfaceView surface;
    private final long viewId;
    private final CameraManager manager;
    /**
     * Camera callbacks, session callbacks and photo results are all delivered through this
     * handler, so the camera state fields are updated on the main looper.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * cameraId and chars are set by choose; device, session, reader and writer exist only from
     * open until close.
     */
    private String cameraId;
    private CameraCharacteristics chars;
    private CameraDevice device;
    private CameraCaptureSession session;
    private ImageReader reader;
    private HandlerThread writer;
    /**
     * Kept in the sensor's own orientation; shownPreviewSize swaps it when the display is
     * quarter-turned relative to the sensor.
     */
    private Size previewSize;
    private Size photoSize;
    /** Bumped on every close — callbacks from torn-down cameras must
     *  not resurrect a session. */
    private int generation;
    /**
     * True only while the surface buffer has exactly previewSize; open refuses to keep a device
     * opened while this is false.
     */
    private boolean surfaceReady;
    /**
     * Incremented for each capture sent, decremented when its result is posted back, and reset to
     * zero by close.
     */
    private int photosPending;

    /**
     * The requested facing; isFront reports the camera actually chosen, which differs when choose
     * falls back to the other facing.
     */
    private boolean front;
    private boolean torch;
    /**
     * The requested zoom ratio, stored as given and clamped only when applySettings builds a
     * request.
     */
    private float zoom = 1f;

    GpuiCameraView(Context context, long viewId) {
        super(context);
        this.viewId = viewId;
        this.manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // The black background shows until the surface has a picture.
        setBackgroundColor(Color.BLACK);
        surface = new SurfaceView(context);
        surface.setZOrderMediaOverlay(true);
        surface.getHolder().addCallback(this);
        // Zero layout params, because onLayout measures and positions this child itself.
        addView(surface, new LayoutParams(0, 0));
    }

    /** Size the preview surface to the preview aspect, over-cover, and
     *  crop by centering (the parent clips) — camera-app fill mode. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = right - left, h = bottom - top;
        Size preview = shownPreviewSize();
        int sw = w, sh = h;
        if (preview != null && w > 0 && h > 0) {
            // Compares aspects by cross-multiplying in long to avoid overflow. Example: a
            // 1080x1920 view and a shown preview of 1080x1440 give 1080*1920 > 1440*1080, so the
            // height is kept: sw = 1920*1080/1440 = 1440 and sx = -180, which crops 180 px on each
            // side.
            if ((long) preview.getWidth() * h <= (long) preview.getHeight() * w) {
                sh = (int) ((long) w * preview.getHeight() / preview.getWidth());
            } else {
                sw = (int) ((long) h * preview.getWidth() / preview.getHeight());
            }
        }
        // Offsets are negative whenever the surface overflows, so the overflow is centered. With
        // no preview size yet, the surface simply fills the view.
        int sx = (w - sw) / 2, sy = (h - sh) / 2;
        surface.measure(
            MeasureSpec.makeMeasureSpec(sw, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(sh, MeasureSpec.EXACTLY));
        surface.layout(sx, sy, sx + sw, sy + sh);
    }

    /** A command: camera swap, zoom, torch, take-photo. */
    void command(String name, String data) {
        switch (name) {
            case "facing":
                // Any data other than "front" means back. A camera restart happens only when the
                // facing actually changes.
                boolean wantFront = "front".equals(data);
                if (wantFront != front) {
                    front = wantFront;
                    reopen();
                }
                break;
            case "zoom":
                // An unparseable value keeps the previous zoom. repeat does nothing before a
                // session exists, but onConfigured calls it, so the stored value still takes
                // effect later.
                try { zoom = Float.parseFloat(data); } catch (NumberFormatException ignored) { }
                repeat();
                break;
            case "torch":
                // Only "1" turns the torch on; applySettings also requires a flash unit.
                torch = "1".equals(data);
                repeat();
                break;
            case "photo":
                photo();
                break;
            default:
                Log.w(TAG, "unknown command " + name);
        }
    }

    // -- configuration --

    /** Find the camera for the current facing and its stream plan.
     *  @return whether a camera and both stream sizes were found. */
    private boolean choose() {
        // Cleared first so that a failure leaves no stale camera for open, which returns early
        // when cameraId is null.
        cameraId = null;
        chars = null;
        try {
            String firstOfAny = null;
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics ch = manager.getCameraCharacteristics(id);
                Integer facing = ch.get(CameraCharacteristics.LENS_FACING);
                // Cameras that report no facing are skipped entirely, including as a fallback.
                if (facing == null) continue;
                // Any facing other than front, external included, counts as back here.
                if ((facing == CameraCharacteristics.LENS_FACING_FRONT) == front) {
                    cameraId = id;
                    chars = ch;
                    break;
                }
                // Remembers the first camera of the other facing, so a device with only one facing
                // still opens.
                if (firstOfAny == null) firstOfAny = id;
            }
            if (cameraId == null && firstOfAny != null) {
                cameraId = firstOfAny;
                chars = manager.getCameraCharacteristics(firstOfAny);
            }
        } catch (CameraAccessException e) {
            sendError(String.valueOf(e.getMessage()));
            return false;
        }
        if (chars == null) {
            sendError("no camera");
            return false;
        }
        StreamConfigurationMap map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // No stream map means failure without an error event.
        if (map == null) return false;
        // Largest JPEG size of any aspect with at most PHOTO_MAX pixels; for example 4032x3024 =
        // 12,192,768 passes.
        photoSize = largest(map.getOutputSizes(ImageFormat.JPEG), PHOTO_MAX, 0, 0);
        previewSize = null;
        // The preview crops to fill, so it matches the photo's aspect.
        Size[] previewSizes = map.getOutputSizes(SurfaceHolder.class);
        if (photoSize != null) {
            previewSize = largestPreview(previewSizes, photoSize.getWidth(), photoSize.getHeight());
        }
        // Falls back to the largest preview of any aspect when none matches the photo.
        if (previewSize == null) {
            previewSize = largestPreview(previewSizes, 0, 0);
        }
        // Both sizes are required; surfaceCreated stops here otherwise.
        return previewSize != null && photoSize != null;
    }

    /** The largest size under {@code max} pixels, within 2% of the given
     *  aspect when one is asked for. */
    private static Size largest(Size[] sizes, long max, int aspectW, int aspectH) {
        if (sizes == null) return null;
        Size best = null;
        for (Size s : sizes) {
            long px = (long) s.getWidth() * s.getHeight();
            if (px > max) continue;
            // The test amounts to |w/h - aspectW/aspectH| > 1/50, with integer division. For
            // aspect 4000x3000, 1920x1080 gives |5,760,000 - 4,320,000| = 1,440,000 against a
            // limit of 64,800, so it is rejected. 1440x1080 gives 0 and is kept. An aspectW of 0
            // disables the test.
            if (aspectW > 0 && Math.abs((long) s.getWidth() * aspectH
                - (long) s.getHeight() * aspectW) > (long) aspectH * s.getHeight() / 50) {
                continue;
            }
            // The comparison is strict, so among equal pixel counts the first size listed wins.
            if (best == null || px > (long) best.getWidth() * best.getHeight()) best = s;
        }
        return best;
    }

    /** The largest preview size within {@link #PREVIEW_MAX} on its long
     *  edge, within 2% of the given aspect when one is asked for. */
    private static Size largestPreview(Size[] sizes, int aspectW, int aspectH) {
        if (sizes == null) return null;
        Size best = null;
        for (Size s : sizes) {
            // Capped on the long edge rather than by pixel count: 1920x1080 passes, 2560x1440 is
            // skipped. The aspect test then works as in largest.
            if (Math.max(s.getWidth(), s.getHeight()) > PREVIEW_MAX) continue;
            if (aspectW > 0 && Math.abs((long) s.getWidth() * aspectH
                - (long) s.getHeight() * aspectW) > (long) aspectH * s.getHeight() / 50) {
                continue;
            }
            long px = (long) s.getWidth() * s.getHeight();
            if (best == null || px > (long) best.getWidth() * best.getHeight()) best = s;
        }
        return best;
    }

    // -- display orientation --

    /** Degrees to rotate a sensor frame so it reads upright on the display
     *  in its natural orientation. */
    private int sensorOrientation() {
        Integer o = chars != null ? chars.get(CameraCharacteristics.SENSOR_ORIENTATION) : null;
        // Falls back to 90 when no camera is chosen or the sensor reports no orientation.
        return o != null ? o : 90;
    }

    private int displayDegrees() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // Converts the display's Surface rotation constant to degrees; an unknown value or a
        // missing WindowManager counts as 0.
        int rotation = wm != null ? wm.getDefaultDisplay().getRotation() : Surface.ROTATION_0;
        switch (rotation) {
            case Surface.ROTATION_90: return 90;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 270;
            default: return 0;
        }
    }

    /** Whether the preview shows turned a quarter turn, swapping its width
     *  and height — true when the sensor and display orientations together
     *  make an odd number of quarter turns. */
    private boolean swapped() {
        // Example: sensor 90 plus display 0 gives 90, so it is swapped and a 1440x1080 preview
        // shows as 1080x1440. Sensor 90 plus display 90 gives 180, so it is not swapped.
        return (sensorOrientation() + displayDegrees()) % 180 != 0;
    }

    /** The preview size as the display sees it upright. */
    private Size shownPreviewSize() {
        if (previewSize == null) return null;
        return swapped()
            ? new Size(previewSize.getHeight(), previewSize.getWidth())
            : previewSize;
    }

    // -- capabilities --

    private float minZoom() {
        // Before API 30 zoom is done only by cropping, so the minimum is 1.
        if (Build.VERSION.SDK_INT >= 30 && chars != null) {
            Range<Float> r = chars.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
            if (r != null) return r.getLower();
        }
        return 1f;
    }

    private float maxZoom() {
        // With no camera chosen, the range collapses to 1, so any zoom is clamped to 1.
        if (chars == null) return 1f;
        if (Build.VERSION.SDK_INT >= 30) {
            Range<Float> r = chars.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
            if (r != null) return r.getUpper();
        }
        Float m = chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        return m != null ? m : 1f;
    }

    /**
     * Prefers continuous-picture autofocus, then auto. It returns -1 when neither is offered, and
     * applySettings then leaves the AF mode unset.
     */
    private int afMode() {
        int[] modes = chars != null
            ? chars.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES) : null;
        if (modes == null) return -1;
        int picked = -1;
        for (int m : modes) {
            if (m == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE) return m;
            if (m == CameraMetadata.CONTROL_AF_MODE_AUTO) picked = m;
        }
        return picked;
    }

    private boolean hasTorch() {
        Boolean t = chars != null
            ? chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) : null;
        return t != null && t;
    }

    // -- surface --

    @Override public void surfaceCreated(SurfaceHolder holder) {
        // choose runs on every surface creation, so sizes are re-picked for the current facing.
        // setFixedSize asks for a buffer in sensor orientation, and requestLayout lets onLayout
        // reshape the surface to the new aspect.
        if (!choose()) return;
        holder.setFixedSize(previewSize.getWidth(), previewSize.getHeight());
        // Relayout so the surface takes the preview's aspect.
        requestLayout();
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Open only once the buffer has the preview size.
        surfaceReady = previewSize != null && width == previewSize.getWidth()
            && height == previewSize.getHeight();
        if (surfaceReady && device == null) open();
    }

    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        // Losing the surface tears down the whole camera, not only the session.
        surfaceReady = false;
        close();
    }

    // -- camera lifecycle --

    private void open() {
        // A missing permission is reported as the error "permission", and nothing is opened.
        if (getContext().checkSelfPermission(Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            sendError("permission");
            return;
        }
        if (cameraId == null) return;
        // Captured so each callback can tell whether a close happened after this open began.
        final int gen = generation;
        try {
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice opened) {
                    // A device that opens after a close or after the surface was lost is closed at
                    // once instead of being kept.
                    if (gen != generation || !surfaceReady) {
                        opened.close();
                        return;
                    }
                    device = opened;
                    startSession(gen);
                }
                @Override public void onDisconnected(CameraDevice disconnected) {
                    disconnected.close();
                    // The device is always closed, but the view's state is torn down only if this
                    // open is still current.
                    if (gen == generation) close();
                }
                @Override public void onError(CameraDevice errored, int code) {
                    errored.close();
                    if (gen == generation) {
                        close();
                        sendError("camera error " + code);
                    }
                }
            }, main);
        } catch (CameraAccessException | SecurityException | IllegalArgumentException e) {
            sendError(String.valueOf(e.getMessage()));
        }
    }

    private void startSession(final int gen) {
        // Each session gets a new one-image JPEG reader and its own writer thread, so file writing
        // stays off the main looper; close releases both.
        reader = ImageReader.newInstance(
            photoSize.getWidth(), photoSize.getHeight(), ImageFormat.JPEG, 1);
        writer = new HandlerThread("GpuiCameraWriter");
        writer.start();
        reader.setOnImageAvailableListener(this::savePhoto, new Handler(writer.getLooper()));

        // The session carries the preview surface and the reader surface. Repeating requests
        // target only the preview, and stills target only the reader.
        final Surface preview = surface.getHolder().getSurface();
        try {
            device.createCaptureSession(
                Arrays.asList(preview, reader.getSurface()),
                new CameraCaptureSession.StateCallback() {
                    @Override public void onConfigured(CameraCaptureSession configured) {
                        // A session configured after a close is discarded.
                        if (gen != generation) {
                            configured.close();
                            return;
                        }
                        session = configured;
                        // Starts streaming with the stored zoom and torch settings before
                        // announcing readiness.
                        repeat();
                        Size shown = shownPreviewSize();
                        // The fields are the shown width|height|minZoom|maxZoom|torch flag|facing.
                        // The size is display-oriented, and the facing is that of the chosen
                        // camera.
                        sendEvent("ready",
                            shown.getWidth() + "|" + shown.getHeight()
                                + "|" + minZoom() + "|" + maxZoom()
                                + "|" + (hasTorch() ? "1" : "0")
                                + "|" + (isFront() ? "front" : "back"));
                    }
                    @Override public void onConfigureFailed(CameraCaptureSession failed) {
                        // A failure only sends an error; the device stays open.
                        if (gen == generation) sendError("the camera cannot stream this size");
                    }
                }, main);
        } catch (CameraAccessException | IllegalStateException e) {
            sendError(String.valueOf(e.getMessage()));
        }
    }

    private boolean isFront() {
        Integer facing = chars != null
            ? chars.get(CameraCharacteristics.LENS_FACING) : null;
        return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
    }

    private void close() {
        // Incremented first so that any callback already in flight sees a stale generation.
        generation++;
        boolean wasOpen = device != null;
        // The session and device are closed before the reader, so the camera stops writing before
        // its target surface is released.
        if (session != null) {
            try { session.close(); } catch (Exception ignored) { }
            session = null;
        }
        if (device != null) {
            device.close();
            device = null;
        }
        if (reader != null) {
            reader.close();
            reader = null;
        }
        if (writer != null) {
            // quitSafely lets work already queued finish. A save that runs after the reader is
            // closed fails in acquireNextImage, which savePhoto catches.
            writer.quitSafely();
            writer = null;
        }
        photosPending = 0;
        // "closed" is sent only if a device was open, so a repeated close sends nothing.
        if (wasOpen) sendEvent("closed", "");
    }

    /** Full restart at the new facing: new id, new stream sizes, new
     *  SurfaceView buffer. */
    private void reopen() {
        close();
        SurfaceHolder holder = surface.getHolder();
        // With no valid surface, nothing more is done now; a later surfaceCreated will choose for
        // the new facing.
        if (holder.getSurface().isValid()) {
            // Re-runs choose and setFixedSize. A changed buffer size then opens the camera through
            // surfaceChanged.
            surfaceCreated(holder);
            Rect frame = holder.getSurfaceFrame();
            if (previewSize != null && frame.width() == previewSize.getWidth()
                && frame.height() == previewSize.getHeight()) {
                // surfaceChanged will not fire for a buffer the surface
                // already has — open directly.
                surfaceReady = true;
                open();
            }
        }
    }

    /** Closes the camera. */
    void release() {
        // Tears down the camera the same way as close, including the "closed" event if a device
        // was open.
        close();
    }

    // -- requests --

    private void applySettings(CaptureRequest.Builder b) {
        // Shared by preview and still requests, so a photo uses the same focus, torch and zoom as
        // the preview.
        b.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        int af = afMode();
        if (af >= 0) b.set(CaptureRequest.CONTROL_AF_MODE, af);
        // Torch only where the camera has a flash.
        b.set(CaptureRequest.FLASH_MODE, torch && hasTorch()
            ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        // Example: zoom 10 with a maximum of 8 becomes 8, and zoom 0.5 with a minimum of 1 becomes
        // 1.
        float z = Math.max(minZoom(), Math.min(maxZoom(), zoom));
        if (Build.VERSION.SDK_INT >= 30) {
            b.set(CaptureRequest.CONTROL_ZOOM_RATIO, z);
        } else if (z > 1f) {
            Rect array = chars.get(
                CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            if (array != null) {
                // Crops the active array around its center. A 4000x3000 array at z = 2 gives a
                // 2000x1500 region offset by 1000 and 750. At z = 1 or less, no crop is set.
                int w = (int) (array.width() / z), h = (int) (array.height() / z);
                int x = array.left + (array.width() - w) / 2;
                int y = array.top + (array.height() - h) / 2;
                b.set(CaptureRequest.SCALER_CROP_REGION, new Rect(x, y, x + w, y + h));
            }
        }
    }

    private void repeat() {
        if (session == null || device == null) return;
        try {
            // The request is rebuilt from scratch on every settings change. Failures are only
            // logged.
            CaptureRequest.Builder b = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            b.addTarget(surface.getHolder().getSurface());
            applySettings(b);
            session.setRepeatingRequest(b.build(), null, main);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.w(TAG, "preview", e);
        }
    }

    private void photo() {
        if (session == null || device == null || reader == null) {
            // An empty "photo" event follows the error, so a caller waiting for a photo still gets
            // a reply.
            sendError("the camera is not open");
            sendEvent("photo", "");
            return;
        }
        try {
            CaptureRequest.Builder b = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            b.addTarget(reader.getSurface());
            applySettings(b);
            // Rotate the JPEG upright for the current display rotation.
            int orientation = sensorOrientation(), display = displayDegrees();
            // Example: a back sensor at 90 with display 0 gives 90, and with display 90 gives 0. A
            // front sensor at 270 with display 90 gives 0.
            int rotation = isFront() ? (orientation + display) % 360 : (orientation - display + 360) % 360;
            b.set(CaptureRequest.JPEG_ORIENTATION, rotation);
            b.set(CaptureRequest.JPEG_QUALITY, (byte) 90);
            photosPending++;
            // There is no capture callback; the result arrives through the reader's listener on
            // the writer thread.
            session.capture(b.build(), null, main);
        } catch (CameraAccessException | IllegalStateException e) {
            sendError(String.valueOf(e.getMessage()));
            sendEvent("photo", "");
        }
    }

    /** Runs on the writer thread: saves the JPEG to the cache and reports
     *  its path and size, or an empty result when saving fails. */
    private void savePhoto(ImageReader r) {
        Image image;
        try {
            image = r.acquireNextImage();
        } catch (IllegalStateException e) {
            return;
        }
        if (image == null) return;
        String result;
        try {
            // A JPEG image has a single plane holding the compressed bytes; remaining() gives
            // their length.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            File out = new File(getContext().getCacheDir(), "camera-" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream fileStream = new FileOutputStream(out)) {
                fileStream.write(bytes);
            }
            // Report the size as shown upright.
            int width = image.getWidth(), height = image.getHeight();
            // Uses the same test as swapped, so the dimensions match the ready event's
            // orientation. For example, 4000x3000 with sensor 90 and display 0 is reported as
            // 3000x4000.
            if ((sensorOrientation() + displayDegrees()) % 180 != 0) {
                int t = width;
                width = height;
                height = t;
            }
            result = out.getAbsolutePath() + "|" + width + "|" + height;
        } catch (Exception e) {
            Log.e(TAG, "photo", e);
            result = "";
        } finally {
            // Always closed, because the reader holds only one image and the next capture needs
            // it.
            image.close();
        }
        final String finalResult = result;
        // Posted to the main looper so photosPending and event sending stay on the same thread as
        // the rest of the view's state.
        main.post(() -> {
            if (photosPending > 0) photosPending--;
            sendEvent("photo", finalResult);
        });
    }

    private void sendEvent(String event, String data) {
        // Every event carries this view's id so the receiver can route it.
        GpuiPlatformView.sendEvent(viewId, event, data);
    }

    private void sendError(String message) {
        // Errors are sent as "error" events carrying the message as data.
        sendEvent("error", message);
    }
}
