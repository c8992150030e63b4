/*
 * Android service that creates the beacon scanner on first start and hands it every start intent,
 * on API 18 and up only.
 */
package nl.jalsatia.social.bluetooth;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * Create a service to scan for BLE beacons
 */
public class BeaconService extends Service {

    private BeaconScannerInterface beaconScanner;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Below API 18 the command does nothing but still returns START_STICKY.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Created once per service instance, so later start commands reuse the same scanner
            // and its setup.
            if (beaconScanner == null)
                beaconScanner = BeaconScannerFactory.create();
            beaconScanner.start(this, intent);
        }
        // START_STICKY asks the system to restart the service after it is killed, which can
        // deliver a null intent to start.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients only start the service.
        return null;
    }
}
