/*
 * Schedules background runs of a delivery state sync with JobScheduler and performs each run off
 * the main thread. enqueueSync first re-registers the persisted 15-minute periodic job through
 * schedulePeriodic, then adds a one-shot job that may start after 1 second and must start within
 * 30 seconds. Both jobs come from newJobBuilder and need some network connection. When either job
 * starts, onStartJob passes its parameters to ActionRunnable with code 1 on one worker thread, and
 * onDestroy stops that thread.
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

public class DeliveryCheckEventSyncJobService extends JobService {
    private static final String TAG = "DeliveryCheckEventJob";
    /**
     * Separate IDs let the one-shot and periodic jobs exist together. Scheduling again under an ID
     * replaces the pending job, so repeated enqueueSync calls leave only one pending one-shot run.
     */
    private static final int JOB_ID = 73065;
    private static final int PERIODIC_JOB_ID = 73066;
    /**
     * With a single thread, runs handled by this service instance execute one after another in
     * submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void enqueueSync(Context context) {
        try {
            schedulePeriodic(context);
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler == null) {
                return;
            }
            scheduler.schedule(newJobBuilder(context, JOB_ID)
                    .setMinimumLatency(1L * 1000L)
                    .setOverrideDeadline(30L * 1000L)
                    .setBackoffCriteria(30L * 1000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .build());
        } catch (RuntimeException error) {
            // Scheduling failures are only logged, so the caller never sees them.
            Log.w(TAG, "Unable to enqueue delivery state sync", error);
        }
    }

    public static void schedulePeriodic(Context context) {
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler == null) {
                return;
            }
            scheduler.schedule(newJobBuilder(context, PERIODIC_JOB_ID)
                    .setPeriodic(15L * 60L * 1000L)
                    .setPersisted(true)
                    .build());
        } catch (RuntimeException error) {
            Log.w(TAG, "Unable to schedule delivery state sync", error);
        }
    }

    public static JobInfo.Builder newJobBuilder(Context context, int jobId) {
        JobInfo.Builder builder = new JobInfo.Builder(
                jobId,
                new ComponentName(context.getApplicationContext(), DeliveryCheckEventSyncJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        return builder;
    }

    @Override
    public final boolean onStartJob(JobParameters params) {
        executor.execute(new ActionRunnable(this, params, 1, false));
        // Returning true tells the system the work goes on asynchronously, so the job stays active
        // until jobFinished is reported for these parameters.
        return true;
    }

    @Override
    public final boolean onStopJob(JobParameters params) {
        // Returning true asks the system to reschedule an interrupted run under the job's backoff
        // policy.
        return true;
    }

    @Override
    public final void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }
}
