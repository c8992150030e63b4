/*
 * Starts geofence monitoring for beacons when this receiver gets a broadcast. Of the Google API
 * connection callbacks it implements, two only log suspension or failure, and the
 * connection-success callback does nothing.
 */
package nl.jalsatia.social.beacon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import nl.jalsatia.social.geofence.GeofenceManager;
import nl.jalsatia.social.helper.L;

public class BootBroadcastReceiver  extends BroadcastReceiver implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private Context context;
    private GoogleApiClient googleApiClient;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        L.d("BootBroadcastReceiver.onReceive");

        // All monitoring setup is handed to GeofenceManager with the broadcast's context.
        GeofenceManager.monitorBeacons(context);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {
        L.d("BootBroadcastReceiver googleApiClient suspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Only the failure result is logged; no reconnection is attempted here.
        L.e("BootBroadcastReceiver googleApiClient onConnectionFailed " + connectionResult);
    }
}
