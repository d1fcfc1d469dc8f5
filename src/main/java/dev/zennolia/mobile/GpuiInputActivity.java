package dev.zennolia.mobile;

import android.app.NativeActivity;

/**
 * The native activity beneath {@link GpuiActivity}: it loads the library named by the
 * {@code android.app.lib_name} meta-data and hands the window's surface and input to it.
 */
public class GpuiInputActivity extends NativeActivity {
}
