package dev.zennolia.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/**
 * Media picker/camera facade: every pick shows its own UI in
 * {@link GpuiPickerActivity}, copies what comes back into the app's cache dir
 * ({@code picked/}), and returns the absolute paths.
 *
 * Picked and captured images (except GIFs) get their EXIF orientation baked
 * into the pixels and are downscaled to the requested width/height caps.
 */
public final class GpuiImagePicker {

    private static final String TAG = "GpuiImagePicker";

    // Media-kind, source and camera tags passed in by the caller.
    private static final int KIND_IMAGE = 0;
    private static final int KIND_VIDEO = 1;
    private static final int SOURCE_GALLERY = 0;
    private static final int SOURCE_CAMERA = 1;
    private static final int CAMERA_FRONT = 1;

    private GpuiImagePicker() {}

    /**
     * Unified media pick: picks (or captures) media and returns the local
     * paths, or an empty array when nothing was picked. {@code maxWidth} and
     * {@code maxHeight} cap image dimensions (0 = no cap); {@code quality} > 0
     * sets the re-encode quality.
     */
    public static String[] pickMedia(
        Activity activity,
        int kind,
        int source,
        int limit,
        int maxWidth,
        int maxHeight,
        int quality,
        boolean preferredCameraFront)
        throws IOException {
        File dir = new File(activity.getCacheDir(), "picked");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        ArrayList<String> paths = new ArrayList<>();
        if (source == SOURCE_CAMERA) {
            boolean video = kind == KIND_VIDEO;
            // Random names keep each capture from overwriting an earlier one in picked/.
            File out = new File(dir, UUID.randomUUID() + (video ? ".mp4" : ".jpg"));
            // getUriForFile throws IllegalArgumentException when no FileProvider with this
            // authority covers the file.
            Uri uri = FileProvider.getUriForFile(
                activity, activity.getPackageName() + ".files", out);
            Intent intent = new Intent(
                video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // These grants let the camera app write the capture into our cache file through the
            // content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if (preferredCameraFront) {
                // Best-effort hints asking the camera app for the front camera.
                intent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
                intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
                intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
            }
            ArrayList<String> local = launchPicker(activity, intent);
            if (local == null || !out.exists() || out.length() == 0) {
                out.delete(); // cancelled, or the camera wrote nothing
                return new String[0];
            }
            // Bake in orientation and apply the size/quality caps for photos.
            if (!video) {
                normalizeImage(out, out, maxWidth, maxHeight, quality);
            }
            paths.add(out.getAbsolutePath());
        } else {
            // The host activity copies each picked item into our cache dir,
            // so no content URI reaches the caller.
            GpuiPickerActivity.sCopyInto = dir;
            GpuiPickerActivity.sCopyExtension = kind == KIND_VIDEO ? "mp4" : "jpg";
            // A stale error from an earlier pick is cleared so it cannot fail this one. The
            // getAndSet below clears it again for the next call.
            GpuiPickerActivity.sError.set(null);
            ArrayList<String> local;
            try {
                // A limit of zero or less is treated as a single pick.
                local = launchPicker(activity, libraryIntent(kind, Math.max(limit, 1)));
            } finally {
                // Reset even when the launch throws, so a later launch does not copy into this
                // directory.
                GpuiPickerActivity.sCopyInto = null;
            }
            String error = GpuiPickerActivity.sError.getAndSet(null);
            if (error != null) {
                throw new IOException("could not copy the picked files: " + error);
            }
            if (local == null) return new String[0]; // cancelled
            for (String path : local) {
                File file = new File(path);
                // GIFs are left as picked: re-encoding one would flatten its animation.
                if (kind == KIND_IMAGE && !path.endsWith(".gif")) {
                    normalizeImage(file, file, maxWidth, maxHeight, quality);
                }
                paths.add(path);
            }
        }
        return paths.toArray(new String[0]);
    }

    /**
     * Library pick UI: Android 13+ system photo picker
     * ({@code ACTION_PICK_IMAGES}), with a {@code GET_CONTENT} fallback for
     * older platforms.
     */
    private static Intent libraryIntent(int kind, int limit) {
        String mime = kind == KIND_VIDEO ? "video/*" : "image/*";
        if (Build.VERSION.SDK_INT >= 33) {
            Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            intent.setType(mime);
            // EXTRA_PICK_IMAGES_MAX accepts only values from 2 up to getPickImagesMaxLimit().
            // Leaving it out gives a single-item pick.
            if (limit > 1) {
                intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX,
                    Math.min(limit, MediaStore.getPickImagesMaxLimit()));
            }
            return intent;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mime);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, limit > 1);
        return intent;
    }

    /**
     * Width/height/quality caps with EXIF orientation baked into the pixels.
     * Files that need none of that, or cannot be decoded, are left untouched.
     */
    private static void normalizeImage(File src, File dst, int maxWidth, int maxHeight, int quality) throws IOException {
        int rotation;
        boolean mirror;
        try {
            ExifInterface exif = new ExifInterface(src.getAbsolutePath());
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: rotation = 90; mirror = false; break;
                case ExifInterface.ORIENTATION_ROTATE_180: rotation = 180; mirror = false; break;
                case ExifInterface.ORIENTATION_ROTATE_270: rotation = 270; mirror = false; break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: rotation = 0; mirror = true; break;
                // Each flip is split into a mirror plus a rotation, so the later matrix code
                // handles only these two operations: a transpose is a mirror then a 270° turn, a
                // transverse a mirror then a 90° turn.
                case ExifInterface.ORIENTATION_FLIP_VERTICAL: rotation = 180; mirror = true; break;
                case ExifInterface.ORIENTATION_TRANSPOSE: rotation = 270; mirror = true; break;
                case ExifInterface.ORIENTATION_TRANSVERSE: rotation = 90; mirror = true; break;
                default: rotation = 0; mirror = false;
            }
        } catch (IOException e) {
            // Missing or unreadable EXIF is treated as an upright, unmirrored image.
            Log.w(TAG, "no EXIF in " + src);
            rotation = 0; mirror = false;
        }
        // Bounds pass first, no pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src.getAbsolutePath(), bounds);
        // Only the header is read here. Zero or negative dimensions mean the decoder cannot read
        // the file.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return; // undecodable: keep as picked
        // post-rotation dimensions, as the user will see the photo
        boolean swap = rotation == 90 || rotation == 270;
        int finalW = swap ? bounds.outHeight : bounds.outWidth;
        int finalH = swap ? bounds.outWidth : bounds.outHeight;
        // scale ≤ 1: only downscale to FIT, never enlarge.
        double scale = 1.0;
        if (maxWidth > 0 && finalW > maxWidth) scale = Math.min(scale, (double) maxWidth / finalW);
        if (maxHeight > 0 && finalH > maxHeight) scale = Math.min(scale, (double) maxHeight / finalH);
        // With no orientation, no downscale and no quality, the file is kept byte for byte rather
        // than re-encoded.
        if (rotation == 0 && !mirror && scale >= 1.0 && quality <= 0) return; // nothing to apply
        // power-of-two subsample for the decode, then the exact scale on the matrix
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        while (opts.inSampleSize * scale * 2.0 <= 1.0) opts.inSampleSize *= 2;
        Bitmap decoded = BitmapFactory.decodeFile(src.getAbsolutePath(), opts);
        if (decoded == null) return;
        Matrix matrix = new Matrix();
        // Whatever scale the power-of-two decode left over. It always lies in (0.5, 1]; for scale
        // 0.3 and inSampleSize 2 it is 0.6, giving 0.3 overall.
        float residual = (float) (scale * opts.inSampleSize);
        // The scale (with the mirror as a negative x factor) goes in before the rotation, so each
        // flip case above is a horizontal mirror followed by the rotation.
        matrix.postScale(mirror ? -residual : residual, residual);
        matrix.postRotate(rotation);
        Bitmap out = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
        // createBitmap can hand back the source bitmap itself. Recycling it then would destroy the
        // result.
        if (out != decoded) decoded.recycle();
        String name = src.getName().toLowerCase();
        Bitmap.CompressFormat format = name.endsWith(".png")
            ? Bitmap.CompressFormat.PNG
            : name.endsWith(".webp") ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.JPEG;
        // Opening the stream truncates dst, which is often src itself. The decode above must
        // finish before this point.
        try (OutputStream os = new FileOutputStream(dst)) {
            // Quality is clamped to 100 and defaults to 90. PNG output ignores the value.
            out.compress(format, quality > 0 ? Math.min(quality, 100) : 90, os);
        } finally {
            out.recycle();
        }
    }

    /**
     * FEATURE_CAMERA_ANY is reported for a front, back or external camera.
     */
    public static boolean hasCamera(Activity activity) {
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /** Picks a single image from gallery or camera per {@code source}.
     *  Returns {@code null} when nothing was picked. */
    public static String pickImage(Activity activity, int source, int cameraDevice) throws IOException {
        return first(pickMedia(activity, KIND_IMAGE, source, 1, 0, 0, 0,
            cameraDevice == CAMERA_FRONT));
    }

    public static String[] pickMultiImage(Activity activity) throws IOException {
        // Nothing picked comes back as null, not an empty array.
        String[] result = pickMedia(activity, KIND_IMAGE, SOURCE_GALLERY, 100, 0, 0, 0, false);
        return result.length == 0 ? null : result;
    }

    public static String pickVideo(Activity activity, int source, int cameraDevice) throws IOException {
        return first(pickMedia(activity, KIND_VIDEO, source, 1, 0, 0, 0,
            cameraDevice == CAMERA_FRONT));
    }

    private static String first(String[] paths) {
        // An empty result maps to null, matching pickImage and pickVideo.
        return paths.length == 0 ? null : paths[0];
    }

    /**
     * Launches {@code intent} through the host activity and blocks until it
     * reports a result. Returns the reported file paths, or {@code null} when
     * nothing was reported or the wait was interrupted.
     */
    private static ArrayList<String> launchPicker(Activity activity, Intent intent) {
        // The latch and pending intent are published before startActivity so the picker activity
        // sees them when it starts.
        CountDownLatch latch = GpuiPickerActivity.sLatch = new CountDownLatch(1);
        // Cleared so a result left from an earlier pick is not returned when this one reports
        // nothing.
        GpuiPickerActivity.sResult.set(null);
        GpuiPickerActivity.sPendingIntent = intent;
        Intent start = new Intent(activity, GpuiPickerActivity.class);
        start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(start);
        try {
            // Blocks the calling thread until the latch is counted down.
            latch.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller and reports the pick as cancelled.
            Thread.currentThread().interrupt();
            return null;
        }
        return GpuiPickerActivity.sResult.get();
    }

}
