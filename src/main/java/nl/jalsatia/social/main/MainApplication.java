/*
 * At process start, gives the logger the application context, creates the BeaconManager singleton
 * and registers MainJobCreator with JobManager so scheduled jobs can be rebuilt by tag.
 */
package nl.jalsatia.social.main;

import android.app.Application;

import com.evernote.android.job.JobManager;

import nl.jalsatia.social.beacon.BeaconManager;
import nl.jalsatia.social.helper.L;

public class MainApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		L.setContext(getApplicationContext());

		BeaconManager.getInstance(getApplicationContext());

		JobManager.create(getApplicationContext()).addJobCreator(new MainJobCreator());
	}
	
}
