/*
 * Maps a JobManager tag to a job: the beacon update tag and the beacon service revive tag each get
 * a fresh job instance, and any other tag gets null, so this creator builds nothing for it.
 */
package nl.jalsatia.social.main;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

import nl.jalsatia.social.beacon.BeaconUpdateJob;
import nl.jalsatia.social.bluetooth.BeaconServiceReviveJob;

public class MainJobCreator implements JobCreator {

	@Override
	public Job create(String tag) {
		switch(tag) {
			case "beacon_update_job":
				return new BeaconUpdateJob();
			case "beacon_service_revive_job":
				return new BeaconServiceReviveJob();
			default:
				return null;
		}
	}

}
