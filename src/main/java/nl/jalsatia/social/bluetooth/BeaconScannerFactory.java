/*
 * Builds the beacon scanner by loading BeaconScannerImpl by name through reflection and returns
 * null if that fails.
 */
package nl.jalsatia.social.bluetooth;

import nl.jalsatia.social.helper.L;

public class BeaconScannerFactory {

    /**
     * Use reflection to instantiate the BeaconScanner
     */
    public static BeaconScannerInterface create() {
        try {
            Class clazz = Class.forName("nl.jalsatia.social.bluetooth.BeaconScannerImpl");
            return (BeaconScannerInterface) clazz.newInstance();
        } catch (Exception e) {
            // Any failure (class not found, instantiation, or the cast) is logged and yields null,
            // so callers get no scanner.
            L.e("BeaconScannerFactory", e, "Beacon");
            return null;
        }
    }
}
