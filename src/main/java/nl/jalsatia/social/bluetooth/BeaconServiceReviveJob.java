package nl.jalsatia.social.bluetooth;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;

import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.helper.ServiceHelper;

/**
 * This job checks if the BeaconService is running and starts it if it is not.
 */
public class BeaconServiceReviveJob extends Job {

    /**
     * the job tag
     */
    public static final String JOB_TAG = "beacon_service_revive_job";

    /**
     * the id we got when we scheduled the job, used to determine if the job is already scheduled.
     */
    private static Integer jobId;

    /**
     * the main job method to restart the BeaconService when it is not running
     */
    @Override
    @NonNull
    protected Result onRunJob(Params params) {
        // Checks whether the service is running and starts it only when it is not, so repeated
        // runs are harmless.
        boolean isServiceRunning = ServiceHelper.isMyServiceRunning(getContext(), BeaconService.class);
        L.d("BeaconServiceReviveJob.onRunJob isServiceRunning: "+isServiceRunning);
        if (!isServiceRunning) {
            Intent intent = new Intent(getContext(), BeaconService.class);
            getContext().startService(intent);
        }
        return Result.SUCCESS;
    }

    /**
     * Schedule our job with the job library. It will be scheduled once an hour.
     */
    public static void scheduleJob(Context context) {
        // jobId is static, so it resets with each new process. The first call in a process cancels
        // any job left under this tag and schedules a fresh one; later calls do nothing.
        if (jobId == null) {
            L.d("Scheduling BeaconServiceReviveJob");
            try {
                // A failure here is ignored, so scheduling still goes ahead.
                JobManager.instance().cancelAllForTag(JOB_TAG);
            } catch (Exception e) {
                L.v("BeaconServiceReviveJob.scheduleJob: Ignoring cancelAllForTag exception");
            }
            JobRequest.Builder jobBuilder = new JobRequest.Builder(JOB_TAG);
            // 60 * 60 * 1000 = 3,600,000 ms, one hour.
            jobId = jobBuilder.setPeriodic(60 * 60 * 1000).build().schedule();
        }
    }
}
