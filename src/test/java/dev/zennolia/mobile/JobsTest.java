/*
 * Checks that GpuiJobs turns a JSON description into a JobScheduler job with the requested
 * constraints and extras. It also checks that scheduled lists the names of pending jobs and that
 * cancel removes a job by its numeric code. The service tests build JobParameters directly, start
 * GpuiJobService, and poll the Robolectric shadow until the job reports finished, then read
 * whether it asked to be rescheduled. NativeLibrary records the native calls, and its runResult
 * sets what the native run returns.
 */
package dev.zennolia.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.os.PersistableBundle;

import dev.zennolia.stubs.NativeLibrary;

import java.util.List;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJobService;

/** Background tasks scheduled, listed, cancelled and run through the native side. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private Activity activity;

    @Before
    public void setUp() {
        TestApp.reset();
        activity = TestApp.launch(null).get();
    }

    @Test
    public void scheduleListAndCancel() throws Exception {
        // "code" becomes the scheduler job id, looked up as 4 below, while "id" is the name that
        // scheduled() returns. Network 2 is expected to come out as NETWORK_TYPE_UNMETERED, and
        // the delay as the minimum latency.
        GpuiJobs.schedule(activity, "{\"code\":4,\"id\":\"sync\",\"task\":\"upload\",\"input\":\"x\","
                + "\"network\":2,\"charging\":true,\"delay\":5000}");
        GpuiJobs.schedule(activity, "{\"code\":5,\"id\":\"tidy\",\"task\":\"clean\",\"every\":60000}");
        JobInfo job = shadowOf(activity.getSystemService(JobScheduler.class)).getPendingJob(4);
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.getNetworkType());
        assertTrue(job.isRequireCharging());
        assertEquals(5000, job.getMinLatencyMillis());
        assertEquals(List.of("sync", "upload", "x"), List.of(job.getExtras().getString(GpuiJobs.EXTRA_ID),
                job.getExtras().getString(GpuiJobs.EXTRA_TASK), job.getExtras().getString(GpuiJobs.EXTRA_INPUT)));
        // An "every" of 60000 ms is expected to be raised to the platform's minimum period rather
        // than rejected.
        assertEquals(JobInfo.getMinPeriodMillis(),
                shadowOf(activity.getSystemService(JobScheduler.class)).getPendingJob(5).getIntervalMillis());
        // A description with no "code" is expected to throw JSONException.
        assertThrows(JSONException.class, () -> GpuiJobs.schedule(activity, "{\"id\":\"a\",\"task\":\"b\"}"));

        // Sorted first, because the order scheduled() returns is not asserted.
        assertEquals(List.of("sync", "tidy"), List.of(GpuiJobs.scheduled(activity)).stream().sorted().toList());
        // cancel takes the numeric code, not the string id, and both the listing and the pending
        // job must disappear.
        GpuiJobs.cancel(activity, 4);
        assertArrayEquals(new String[] {"tidy"}, GpuiJobs.scheduled(activity));
        assertNull(shadowOf(activity.getSystemService(JobScheduler.class)).getPendingJob(4));

        GpuiJobs.schedule(activity, "{\"code\":6,\"id\":\"reindex\",\"task\":\"index\",\"idle\":true}");
        assertTrue(shadowOf(activity.getSystemService(JobScheduler.class)).getPendingJob(6).isRequireDeviceIdle());
    }

    /** Runs job 7 through GpuiJobService and answers whether it asked to be rescheduled. */
    private boolean run() throws Exception {
        PersistableBundle extras = new PersistableBundle();
        extras.putString(GpuiJobs.EXTRA_TASK, "upload");
        extras.putString(GpuiJobs.EXTRA_ID, "sync");
        extras.putString(GpuiJobs.EXTRA_INPUT, "x");
        GpuiJobService service = Robolectric.buildService(GpuiJobService.class).create().get();
        // true from onStartJob means the work goes on after the call returns. Apart from job id 7
        // and the extras, the constructor arguments are placeholders.
        assertTrue(service.onStartJob(new JobParameters(null, null, 7, extras, null, null, 0,
                false, false, false, null, null, null)));
        ShadowJobService shadow = Shadow.extract(service);
        // Polls every 5 ms for up to 1000 tries until the service calls jobFinished.
        for (int wait = 0; !shadow.getIsJobFinished(); wait++, Thread.sleep(5)) {
            assertTrue("the job did not finish", wait < 1000);
        }
        return shadow.getIsRescheduleNeeded();
    }

    @Test
    public void serviceRunsTheTaskThroughNativeAndReschedulesOnlyOnRetry() throws Exception {
        assertFalse(run());
        // The native run is expected to get the job id, task, id, input and files directory, in
        // that order; note the task comes before the id.
        assertEquals(List.of(7, "upload", "sync", "x", activity.getFilesDir().getAbsolutePath()),
                NativeLibrary.calls("nativeRun").get(0).args());
        // A runResult of 1 stands for a retry, which must turn into a reschedule request.
        NativeLibrary.runResult = 1;
        assertTrue(run());
    }

    @Test
    public void serviceRunsTheTaskWhenTheActivityHasNoMetaData() throws Exception {
        // The service must still reach the native run when the activity declaration carries no
        // meta-data.
        TestApp.declareActivityWithoutMetaData();
        NativeLibrary.runResult = 1;
        assertTrue(run());
        assertEquals(1, NativeLibrary.calls("nativeRun").size());
    }
}
