package fr.zenbefen.module;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.List;

/**
 * Stand-in for the phone's BLE scanner: a scan hears the advertisement of every NAVIGUEOX beacon
 * in range ({@link Modules}) that passes the scan's filters, with the beacon's name and RSSI.
 */
@Implements(BluetoothLeScanner.class)
public class ShadowModuleLeScanner extends ShadowBluetoothLeScanner {

    private static volatile int scans;

    /** How many scans have started (and heard the beacons in range). */
    static int scans() {
        return scans;
    }

    /**
     * A phone's inquiry lasts seconds, longer than the beacons take to be heard: with a beacon in
     * range, waits (at most 2 s) for a scan started after the {@code before}-th.
     */
    static void awaitScanAfter(int before) {
        boolean beacon = Modules.inRange().stream().anyMatch(m -> m instanceof NavigueoxBeacon);
        for (int i = 0; beacon && scans <= before && i < 200; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Implementation
    @Override
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        super.startScan(filters, settings, callback);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (Module module : Modules.inRange()) {
            if (module instanceof NavigueoxBeacon) {
                ScanResult advert = new ScanResult(ShadowModuleAdapter.device(adapter, module),
                        ScanRecord.parseFromBytes(((NavigueoxBeacon) module).advertisement()),
                        module.rssi, SystemClock.elapsedRealtimeNanos());
                if (filters == null || filters.isEmpty() || filters.stream().anyMatch(f -> f.matches(advert))) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert);
                }
            }
        }
        scans++;
    }
}
