package dev.zennolia.mobile;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PersistableBundle;
import android.util.Log;

/// Runs scheduled background tasks through the native library, one
/// JobScheduler job per task on its own thread.
public final class GpuiJobService extends JobService {
    private static final String TAG = "GpuiJobService";
    private static final int RESULT_RETRY = 1;
    // Cross-thread visibility; may be written by any number of job threads.
    private static volatile boolean sLoaded = false;

    @Override
    public boolean onStartJob(final JobParameters params) {
        final PersistableBundle extras = params.getExtras();
        final String taskName = extras.getString(GpuiJobs.EXTRA_TASK, "");
        // The task id falls back to the task name when the id extra is absent.
        final String taskId = extras.getString(GpuiJobs.EXTRA_ID, taskName);
        final String input = extras.getString(GpuiJobs.EXTRA_INPUT, "");
        final String filesDir = getFilesDir().getAbsolutePath();
        final int jobId = params.getJobId();
        // Returning true keeps the job open until jobFinished is called, so the native work runs
        // on its own thread and the main thread is never blocked.
        new Thread(() -> {
            boolean reschedule = false;
            try {
                loadLibrary();
                // Only a native result equal to RESULT_RETRY asks for a retry; a thrown error is
                // logged and the job finishes without one.
                reschedule = nativeRun(this, jobId, taskName, taskId, input, filesDir)
                        == RESULT_RETRY;
            } catch (Throwable error) {
                Log.e(TAG, "task " + taskName + " failed", error);
            }
            jobFinished(params, reschedule);
        }, "gpui-task-" + taskName).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        try {
            // A stop before the library is loaded has nothing native to stop, so the link error is
            // ignored.
            nativeStop(params.getJobId());
        } catch (UnsatisfiedLinkError ignored) {
        }
        // Reschedule on OS stop.
        return true;
    }

    /**
     * Double-checked locking: the volatile flag lets later calls skip the lock. The library name
     * comes from the activity's android.app.lib_name meta-data, and a missing name, or no meta-data
     * at all, still sets the flag.
     */
    private void loadLibrary() throws PackageManager.NameNotFoundException {
        if (sLoaded) return;
        synchronized (GpuiJobService.class) {
            if (sLoaded) return;
            ComponentName activity = new ComponentName(this, GpuiActivity.class);
            android.content.pm.ActivityInfo info = getPackageManager()
                    .getActivityInfo(activity,
                            PackageManager.GET_META_DATA);
            String lib = info.metaData != null
                    ? info.metaData.getString("android.app.lib_name") : null;
            if (lib != null) System.loadLibrary(lib);
            sLoaded = true;
        }
    }

    private static native int nativeRun(
            Context context, int jobId,
            String task, String id, String input, String filesDir);

    private static native void nativeStop(int jobId);
}
