package nl.jalsatia.social.bluetooth;

import android.content.Context;
import android.content.Intent;

/**
 * The beacon scanner that BeaconService runs. BeaconScannerFactory creates the implementation by
 * name.
 */
public interface BeaconScannerInterface {

    /**
     * Called on every start command of the service. The intent may be null after a sticky
     * restart.
     */
    void start(Context context, Intent intent);
}
