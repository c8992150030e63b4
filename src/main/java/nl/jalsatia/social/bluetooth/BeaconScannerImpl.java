/*
 * Runs periodic Bluetooth LE scans and reports matching beacons to BeaconManager. start checks
 * location permission, sets up the wake lock, scan alarm and broadcast receiver once, then posts a
 * main-thread task that arms a repeating alarm, schedules the update and revive jobs and loads the
 * beacon list from the intent or the cache. Each alarm broadcast calls scanLeDevice, which starts
 * a scan and stops it after scanDuration. The scan callback parses each record into uuid, major
 * and minor and compares it with the loaded list. The alarm interval follows the screen state.
 */
package nl.jalsatia.social.bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;

import java.nio.ByteBuffer;
import java.util.UUID;

import nl.jalsatia.social.beacon.BeaconManager;
import nl.jalsatia.social.beacon.BeaconUpdateJob;
import nl.jalsatia.social.beacon.InformationManager;
import nl.jalsatia.social.helper.L;

import org.json.JSONArray;
import org.json.JSONObject;

public class BeaconScannerImpl implements BeaconScannerInterface {

    /**
     * The context for this service
     */
    private Context context;

    /**
     * Handler we use to run the tasks of the start method on the main thread.
     */
    private Handler onStartCommandHandler = new Handler(Looper.getMainLooper());

    /**
     * Handler we use to run delayed tasks in the Bluetooth scanner.
     */
    private Handler scanningHandler = new Handler(Looper.getMainLooper());

    /**
     * The array of beacons that we are monitoring
     */
    private JSONArray jsonBeaconArray;

    /**
     * Holds the interval the alarm is currently armed with, so the receiver can tell when the
     * screen state has changed it.
     */
    private long scanInterval = INTERVAL_SCREEN_ON;
    /**
     * Milliseconds a scan runs before the delayed stop in scanLeDevice.
     */
    private long scanDuration = 2 * 1000;

    /**
     * Wake lock we use to acquire the CPU.
     */
    private PowerManager.WakeLock wakeLock;

    private PowerManager powerManager;

    /**
     * Pending intent used to call for periodic scans.
     */
    private PendingIntent pendingScanIntent;

    /**
     * Alarm manager used to call for periodic scans.
     */
    private AlarmManager alarmManager;

    /**
     * Intent action used for the periodic scans
     */
    private final String INTENT_ACTION_SCAN = "nl.jalsatia.social.Scan";

    /**
     * Pending intent used for the daily alarm.
     */
    private PendingIntent pendingDailyIntent;

    /**
     * Interval between scans with the screen of the device is on.
     */
    private static final long INTERVAL_SCREEN_ON = 3500;
    /**
     * Interval between scans with the screen of the device is off.
     */
    private static final long INTERVAL_SCREEN_OFF = 60000;



    /**
     * Set only by the posted start task; if no adapter is found, no scan alarm is armed.
     */
    private BluetoothAdapter bluetoothAdapter;

    @Override
    @SuppressLint("NewApi")
    public void start(final Context context, final Intent intent) {
        this.context = context.getApplicationContext();
        L.setContext(this.context);
        L.d("Starting BeaconScannerImpl service");
        // Without fine location permission nothing is set up and start returns silently; a later
        // start after the grant does the full setup.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // A null wake lock marks the first start of this instance, so the receiver and pending
            // intent are created and registered only once.
            if (wakeLock == null) { // first time we are created
                powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "social:Beacon");
                // Reference counted: each acquire(30000) must be matched by one release, and the
                // timeout drops that hold if its release never comes.
                wakeLock.setReferenceCounted(true);
                // Setup an alarm intent for scanning for beacons
                Intent scanIntent = new Intent(INTENT_ACTION_SCAN);
                // Built from the same action each time, so alarmManager.cancel with this intent
                // cancels the alarm set earlier.
                pendingScanIntent = PendingIntent.getBroadcast(this.context, 0, scanIntent, 0);
                scanBroadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        try {
                            L.d("scanBroadcastReceiver.onReceive");
                            scanLeDevice();
                        } catch (Exception e) {
                            L.e("scanBroadcastReceiver.onReceive Scan", e, "Beacon");
                        }
                        // afhankelijk van of het scherm aan staat de scanInterval aanpassen
                        long newInterval = powerManager.isScreenOn() ? INTERVAL_SCREEN_ON : INTERVAL_SCREEN_OFF;
                        // Reschedules only on a change: when the screen turns off, 3500 becomes
                        // 60000, the old alarm is cancelled and the next broadcast comes 60000 ms
                        // later.
                        if (scanInterval != newInterval) {
                            scanInterval = newInterval;
                            alarmManager.cancel(pendingScanIntent);
                            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + scanInterval, scanInterval, pendingScanIntent);
                        }
                    }
                };
                // Registered on the application context; by default the receiver runs on the main
                // thread, like both handlers.
                this.context.registerReceiver(scanBroadcastReceiver, new IntentFilter(INTENT_ACTION_SCAN));
            }

            // Posting to the main looper keeps setup on the same thread as the receiver and the
            // scan stop runnable.
            onStartCommandHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Holds the CPU through setup; the finally block releases this hold on
                        // every path.
                        wakeLock.acquire(30000); // set a timeout in case we crash
                        BluetoothManager bluetoothManager = (BluetoothManager) BeaconScannerImpl.this.context.getSystemService(Context.BLUETOOTH_SERVICE);
                        bluetoothAdapter = bluetoothManager.getAdapter();
                        if (bluetoothAdapter != null) { // device supports beacon
                            alarmManager = (AlarmManager) BeaconScannerImpl.this.context.getSystemService(Context.ALARM_SERVICE);
                            // Cancelling first keeps a single scan alarm when start is called
                            // again.
                            alarmManager.cancel(pendingScanIntent);
                            // Setup an alarm intent for scanning for beacons
                            scanInterval = powerManager.isScreenOn() ? INTERVAL_SCREEN_ON : INTERVAL_SCREEN_OFF;
                            // A first trigger time of 0 elapsed-realtime is already past, so the
                            // first scan broadcast fires right away.
                            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, scanInterval, pendingScanIntent);
                            // Setup jobs to update beacons json and revive the beacon service
                            try {
                                // Job scheduling errors are logged and do not stop the beacon list
                                // from loading.
                                BeaconUpdateJob.scheduleJob(BeaconScannerImpl.this.context);
                                BeaconServiceReviveJob.scheduleJob(BeaconScannerImpl.this.context);
                            } catch (Exception e) {
                                L.e(e);
                            }
                        }
                        // The intent can be null when the system restarts the sticky service; a
                        // "beacons" extra replaces both the in-memory list and the cache.
                        if (intent != null &&
                                intent.hasExtra("beacons")) {
                            String beaconsStr = intent.getStringExtra("beacons");
                            if (beaconsStr != null) {
                                jsonBeaconArray = new JSONArray(beaconsStr);
                                BeaconManager.getInstance(BeaconScannerImpl.this.context).setBeaconsCache(jsonBeaconArray);
                            }
                        }
                        // Without an extra, an earlier list is kept and the cache is read only
                        // when none is loaded yet.
                        if (jsonBeaconArray == null) {
                            jsonBeaconArray = BeaconManager.getInstance(BeaconScannerImpl.this.context).getBeaconsCacheAsJsonArray();
                        }
                        if (jsonBeaconArray != null) {
                            // here we prefetch all beacon info to speed up the initial response to the user
                            InformationManager.getInstance(BeaconScannerImpl.this.context).prefetchBeaconInfo(jsonBeaconArray);
                        }
                    } catch (Exception e) {
                        // After any failure the list is cleared, so scans match nothing until a
                        // later start loads it again.
                        jsonBeaconArray = null;
                        L.e("BeaconService onStartCommand error", e, "Beacon");
                    } finally {
                        wakeLock.release();
                    }
                }
            });
        }
    }

    /**
     * The scan receiver
     */
    private BroadcastReceiver scanBroadcastReceiver;

    /**
     * The receiver for the daily update
     */
    private BroadcastReceiver dailyBroadcastReceiver;

    /**
     * Start a BLE scan and stop it again after scanDuration.
     */
    @SuppressLint("NewApi")
    private void scanLeDevice() {
        L.d("scanLeDevice");
        // This hold is released by the delayed stop runnable below.
        wakeLock.acquire(30000);  // set a timeout in case we crash
        // The stop is posted before the scan starts, so it still runs and releases the lock if
        // startLeScan throws.
        scanningHandler.postDelayed(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                try {
                    L.d("Stopping scan");
                    bluetoothAdapter.stopLeScan(leScanCallback);
                    wakeLock.release();
                } catch (Exception e) {
                    L.e("Exception while stopping LeScan", e, "Beacon");
                }
            }
        }, scanDuration);
        // Called on every scan tick, before the new scan starts.
        InformationManager.getInstance(this.context).reportVisibleInfo();
        try {
            bluetoothAdapter.startLeScan(leScanCallback);
        } catch (Exception e) {
            L.e("Exception while starting LeScan", e, "Beacon");
        }
    }

    @SuppressLint("NewApi")
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            try {
                int txvalue = 0;
                // Records shorter than 30 bytes are ignored, since the parse reads up to index 29.
                if (scanRecord.length >= 30) {
                    ByteBuffer byteBuffer = ByteBuffer.wrap(scanRecord);
                    txvalue = scanRecord[29]; // signed tx power byte
                    // Big-endian from two bytes; the & 0xff turns signed bytes into 0..255, so
                    // bytes 0x01 and 0x02 give 258 and a byte of -1 counts as 255.
                    int major = (scanRecord[25] & 0xff) * 0x100 + (scanRecord[26] & 0xff);
                    int minor = (scanRecord[27] & 0xff) * 0x100 + (scanRecord[28] & 0xff);
                    // ByteBuffer reads big-endian by default: bytes 9–16 form the high half and
                    // 17–24 the low half of the UUID.
                    UUID uuid = new UUID(byteBuffer.getLong(9), byteBuffer.getLong(17));
                    if (jsonBeaconArray != null) {
                        // Key format is uuid:major:minor, compared in lower case against each
                        // entry's "address".
                        String findBeacon = uuid.toString() + ":" + major + ":" + minor;
                        L.v("Found beacon " + findBeacon);
                        // The loop does not stop at a match, so every entry with the same address
                        // is checked and reported.
                        for (int i = 0; i < jsonBeaconArray.length(); i++) {
                            try {
                                JSONObject beacon = jsonBeaconArray.getJSONObject(i);
                                String address = beacon.isNull("address") ? null : beacon.getString("address").toLowerCase();
                                if (findBeacon.toLowerCase().equals(address)) {
                                    L.d("Matched beacon " + address);
                                    // A missing or null minRssiAndroid gives 0, meaning no
                                    // threshold; with -80, an rssi of -75 passes while -80 or -85
                                    // does not.
                                    int minRssi = beacon.isNull("minRssiAndroid") ? 0 : beacon.getInt("minRssiAndroid");
                                    if (minRssi == 0 || minRssi < rssi) {
                                        BeaconManager.getInstance(context).handleBeaconRegionEnter(beacon.getInt("id"), BeaconManager.Source.SOURCE_BLUETOOTH);
                                    }
                                }
                            } catch (Exception e) {
                                L.e("BeaconService onLeScan error", e, "Beacon");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                L.e("Exception in LeScanCallback", e, "Beacon");
            }
        }
    };

    /**
     * Calculate approximate distance from beacon
     */
    public static double calculateDistance(int txValue, double rssi) {
        // An rssi of 0 returns -1 rather than a distance.
        if (rssi == 0) {
            return -1.0;
        }
        // With both values negative the ratio is positive: rssi -59 and txValue -59 give 1.0, and
        // the else branch returns 0.89976 + 0.111 = 1.01076.
        double ratio = rssi * 1.0d / (double) txValue;
        if (ratio < 1.0) {
            // Below 1.0 the result is the ratio to the tenth power, e.g. 0.5 gives about 0.00098.
            return Math.pow(ratio, 10);
        } else {
            return (0.89976) * Math.pow(ratio, 7.7095) + 0.111;
        }
    }

}
