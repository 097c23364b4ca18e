/*
 * Schedules one network-gated job and, when the system starts it, passes the work to an
 * ActionRunnable on a one-thread executor so it runs off the main thread. Any Context may call
 * scheduleSync. Every call uses JOB_ID, so the scheduler holds at most one pending sync.
 */
package com.norveza.deliveryupload;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import delivery.tasks.ActionRunnable;

/**
 * Sends the shelf locations that a failed sync left behind, once the network is back. The work is
 * ActionRunnable's default branch, which reports the job finished.
 */
public class StickerSyncJobService extends JobService {
    private static final String TAG = "StickerSyncJob";
    private static final int JOB_ID = 73067;
    /** Any kind above ActionRunnable's numbered ones reaches its sticker-sync branch. */
    private static final int SYNC_KIND = 29;

    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void scheduleSync(Context context) {
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler == null) {
                return;
            }
            // Scheduling again under the same JOB_ID replaces a job still waiting. The 30000 ms is
            // the base delay that the scheduler grows exponentially between the retries the job
            // asks for.
            scheduler.schedule(new JobInfo.Builder(JOB_ID,
                    new ComponentName(context.getApplicationContext(), StickerSyncJobService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setBackoffCriteria(30L * 1000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .build());
        } catch (RuntimeException error) {
            Log.w(TAG, "Unable to schedule sticker location sync", error);
        }
    }

    @Override public final boolean onStartJob(JobParameters params) {
        executor.execute(new ActionRunnable(this, params, SYNC_KIND, false));
        // Returning true tells the system the work continues after this method returns, so the job
        // stays held while the executor runs it.
        return true;
    }

    /**
     * Returning true asks the scheduler to run the job again later when it is stopped early.
     */
    @Override public final boolean onStopJob(JobParameters params) { return true; }

    @Override public final void onDestroy() { executor.shutdownNow(); super.onDestroy(); }
}
