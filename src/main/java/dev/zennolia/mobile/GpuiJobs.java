/*
 * Turns a JSON task spec into a JobScheduler job that runs in GpuiJobService, whose job id is the
 * spec's "code" and whose extras carry the task id, name and input that the service reads back
 * when the job starts. The same code is what cancel takes, and scheduled reports the task ids
 * found in the extras of pending jobs for that service.
 */
package dev.zennolia.mobile;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PersistableBundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/// Schedules, cancels and lists the jobs run by GpuiJobService through the
/// JobScheduler API.
public final class GpuiJobs {
    /**
     * GpuiJobService reads these keys back from the job extras, so a renamed key must change on
     * both sides.
     */
    static final String EXTRA_TASK = "gpui.task.name";
    static final String EXTRA_ID = "gpui.task.id";
    static final String EXTRA_INPUT = "gpui.task.input";

    /**
     * "id", "task" and "code" are required and make getString or getInt throw JSONException when
     * missing, while every other field falls back to false, 0 or an empty string.
     */
    public static void schedule(Activity activity, String json)
            throws JSONException {
        Context context = activity.getApplicationContext();
        JSONObject spec = new JSONObject(json);
        PersistableBundle extras = new PersistableBundle();
        extras.putString(EXTRA_ID, spec.getString("id"));
        extras.putString(EXTRA_TASK, spec.getString("task"));
        extras.putString(EXTRA_INPUT, spec.optString("input", ""));

        boolean requiresCharging = spec.optBoolean("charging");
        boolean requiresIdle = spec.optBoolean("idle");
        boolean requiresBatteryNotLow = spec.optBoolean("battery_not_low");

        int network = JobInfo.NETWORK_TYPE_NONE;
        // For example, 1 gives NETWORK_TYPE_ANY and 2 gives NETWORK_TYPE_UNMETERED, while a
        // missing key or any other number leaves NETWORK_TYPE_NONE.
        switch (spec.optInt("network", 0)) {
            case 1: network = JobInfo.NETWORK_TYPE_ANY; break;
            case 2: network = JobInfo.NETWORK_TYPE_UNMETERED; break;
            default: break;
        }

        JobInfo.Builder builder = new JobInfo.Builder(
                spec.getInt("code"),
                new ComponentName(context, GpuiJobService.class))
                .setExtras(extras)
                .setRequiredNetworkType(network)
                .setRequiresCharging(requiresCharging)
                .setRequiresDeviceIdle(requiresIdle)
                .setRequiresBatteryNotLow(requiresBatteryNotLow)
                .setRequiresStorageNotLow(spec.optBoolean("storage_not_low"));
        // Retries back off exponentially from 30 seconds, except for idle jobs, where the
        // framework refuses a back-off policy.
        if (!requiresIdle) builder.setBackoffCriteria(30000L,
                        JobInfo.BACKOFF_POLICY_EXPONENTIAL);

        // A persisted job needs the boot permission, so without it the job is left unpersisted and
        // is not kept across a reboot.
        if (context.checkSelfPermission("android.permission.RECEIVE_BOOT_COMPLETED")
                == PackageManager.PERMISSION_GRANTED) {
            builder.setPersisted(true);
        }

        // With "every" above zero the job is periodic and "delay" and "expedited" are ignored. For
        // example, every=60000 on a platform whose minimum period is 900000 gives a 900000 ms
        // period.
        long every = spec.optLong("every", 0);
        long delay = spec.optLong("delay", 0);
        if (every > 0) {
            builder.setPeriodic(Math.max(every, JobInfo.getMinPeriodMillis()));
        } else {
            if (delay > 0) builder.setMinimumLatency(delay);
            // Expedited is requested only for immediate tasks without
            // charging, idle or battery constraints.
            if (spec.optBoolean("expedited") && Build.VERSION.SDK_INT >= 31
                    && delay == 0
                    && !requiresCharging && !requiresIdle && !requiresBatteryNotLow) {
                // setExpedited exists from API 31, which is why the SDK check comes before this
                // call.
                builder.setExpedited(true);
            }
        }

        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // A missing scheduler and a refused schedule both reach the caller as the same
        // IllegalStateException.
        if (scheduler == null || scheduler.schedule(builder.build())
                != JobScheduler.RESULT_SUCCESS) {
            throw new IllegalStateException("the job scheduler refused the task");
        }
    }

    public static void cancel(Activity activity, int code) {
        JobScheduler scheduler = activity.getSystemService(JobScheduler.class);
        if (scheduler != null) scheduler.cancel(code);
    }

    /// The task ids of the pending jobs that run in GpuiJobService.
    public static String[] scheduled(Activity activity) {
        List<String> ids = new ArrayList<>();
        JobScheduler scheduler = activity.getSystemService(JobScheduler.class);
        if (scheduler != null) {
            String ours = GpuiJobService.class.getName();
            for (JobInfo job : scheduler.getAllPendingJobs()) {
                // Matching on the service class name leaves out jobs of other services, and jobs
                // without an id extra are skipped.
                String id = job.getExtras().getString(EXTRA_ID);
                if (ours.equals(job.getService().getClassName()) && id != null) {
                    ids.add(id);
                }
            }
        }
        // The array is empty when there is no scheduler or no matching pending job.
        return ids.toArray(new String[0]);
    }

    private GpuiJobs() {}
}
