/*
 * Schedules a periodic background job that refreshes branch data and sends loyalty data to the
 * server.
 */
package nl.jalsatia.social.beacon;

import android.content.Context;
import android.support.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;

import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.loyalty.LoyaltyManager;
import nl.jalsatia.social.main.BranchManager;

public class BeaconUpdateJob extends Job {

    public static final String JOB_TAG = "beacon_update_job";
    private static Integer jobId;
    @NonNull
    @Override
    protected Result onRunJob(Params params) {
        try {
            L.d("BeaconUpdateJob.onRunJob()");
            final Context context = getContext().getApplicationContext();
            BranchManager.getInstance(context).refresh();
            LoyaltyManager.getInstance(context).sendLoyaltyToServer();
        } catch (Exception ex) {
            L.e("BeaconUpdateJob.onRunJob Daily", ex);
        }

        // Success is returned even when the work threw, so failures are only logged and never
        // reported to the job library.
        return Result.SUCCESS;
    }

    public static void scheduleJob(Context context) {
        // jobId stops a second schedule within one process; since it resets with the process, any
        // job left under this tag is cancelled first so a restart does not add a second periodic
        // job.
        if (jobId == null) {
            L.d("Scheduling BeaconUpdateJob");
            try {
                JobManager.create(context.getApplicationContext());
                JobManager.instance().cancelAllForTag(JOB_TAG);
            } catch (Exception e) {
                L.v("BeaconUpdateJob.scheduleJob: Ignoring cancel exception");
            }

            // The period is 11 * 60 * 60 * 1000 = 39,600,000 ms, or eleven hours.
            jobId = new JobRequest.Builder(JOB_TAG)
                    .setPeriodic(11 * 60 * 60 * 1000)
                    .build()
                    .schedule();
        }
    }
}
