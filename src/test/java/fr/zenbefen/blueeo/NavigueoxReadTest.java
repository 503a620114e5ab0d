package fr.zenbefen.blueeo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;

import com.google.common.base.Optional;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import fr.zenbefen.R;
import fr.zenbefen.blueeo.access.protocoles.EMP;
import fr.zenbefen.blueeo.data.db.MyMovEODbOpenHelper;
import fr.zenbefen.blueeo.data.repository.MyMovEODataRepository;
import fr.zenbefen.blueeo.data.repository.datasource.AudioBeaconDataSource;
import fr.zenbefen.blueeo.data.repository.datasource.MyMovEODbDataStore;
import fr.zenbefen.blueeo.domain.eop.AudioBeacon;
import fr.zenbefen.blueeo.domain.eop.MyMovEOBeacon;
import fr.zenbefen.blueeo.domain.eop.MyMovEOName;
import fr.zenbefen.blueeo.services.licence.LicenceManager;
import fr.zenbefen.blueeobalise.BlueEOBaliseApplication;
import fr.zenbefen.module.Modules;
import fr.zenbefen.module.NavigueoxBeacon;

/** A NAVIGUEOX beacon found by the BLE scan in beacon mode, connected, its sheet read and written back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class NavigueoxReadTest {

    NavigueoxBeacon beacon;

    /**
     * A NAVIGUEOX beacon in range, for a phone with Bluetooth on, nearby devices and precise
     * location allowed, location on, in beacon mode, with the licence of the beacon and NAVIGUEOX
     * sheet types loaded.
     */
    static NavigueoxBeacon beaconInRange() throws Exception {
        Modules.reset();
        Context context = RuntimeEnvironment.getApplication();
        Host.newProcess();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "8f3a2c1d4e5b6a79");
        Host.licence(new String[]{"2", "8"}, "14921492");
        NavigueoxBeacon beacon = Modules.navigueox("C4:4F:33:00:00:08", "Balise Quai",
                BlueEOBaliseApplication.UUID_BALISES, 2, 5, "Quai 2");
        Modules.inRange().add(beacon);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("BALISES", true).commit();
        LicenceManager.getInstance().load(context);
        return beacon;
    }

    /** The beacon in range, found by the scan and connected: its sheet is being read; busy once with requests of type {@code busy}, if any. */
    SearchActivity connect(EMP.Type busy) throws Exception {
        beacon = beaconInRange();
        beacon.busy = busy;
        beacon.busyTimes = busy == null ? 0 : 1;
        // the beacon's MyMovEO names in the local database (idble = major * 65536 + minor)
        Context context = RuntimeEnvironment.getApplication();
        MyMovEOBeacon known = new MyMovEOBeacon(2L * 65536 + 5, beacon.serial, "FR", new Date());
        known.setNoms(new ArrayList<>(Collections.singletonList(new MyMovEOName("FR", "Sortie Quai"))));
        new MyMovEODataRepository(context, new MyMovEODbDataStore(context, new MyMovEODbOpenHelper(context)))
                .updateMyMovEOBeacon(known).blockingSubscribe();
        SearchActivity search = Host.openSearch(5);
        Host.select(search, "Balise Quai");
        shadowOf(search).clickMenuItem(R.id.action_connect);
        return search;
    }

    /** The texts of every page of the sheet, as the user swipes through them. */
    static List<String> pagesTexts(SearchActivity search) {
        ViewPager pager = search.findViewById(R.id.pager);
        List<String> seen = new ArrayList<>();
        for (int page = 0; pager.getAdapter() != null && page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page);
            shadowOf(Looper.getMainLooper()).idle();
            seen.addAll(Host.texts(search.getWindow().getDecorView()));
        }
        return seen;
    }

    @Test
    public void scanListsANavigueoxBeaconAndReadsItsSheet() throws Exception {
        SearchActivity search = connect(null);
        Host.idleUntil(() -> {
            List<String> seen = pagesTexts(search);
            // the sheet's name, and the MyMovEO name kept in the local database for its idble, under its label
            return seen.contains("Quai 2") && seen.contains("Sortie Quai") && seen.contains(search.getString(R.string.mymoveo_nom_1));
        });
    }

    /** A beacon that answers busy (ERR 0x14) to the serial number request: the request is sent again and the sheet read. */
    @Test
    public void aBusyBeaconsSheetIsReadOnTheRetry() throws Exception {
        SearchActivity search = connect(EMP.Type.NumSerie);
        Host.idleUntil(() -> pagesTexts(search).contains("Quai 2"));
        assertEquals(0, beacon.busyTimes);
    }

    /** The sheet written back to the beacon; the beacon then goes to the cache of audio beacons, for the sync. */
    @Test
    public void writesANavigueoxSheet() throws Exception {
        SearchActivity search = connect(null);
        ModuleWriteTest.typeAndWrite(search, "Quai 2", "Quai 3", false);
        Host.idleUntil(() -> new String(beacon.sheet, StandardCharsets.UTF_8).contains("Quai 3"));
        // in the cache under its idble (major * 65536 + minor), with its serial, address and Bluetooth name
        AudioBeaconDataSource cache = new AudioBeaconDataSource(search);
        Host.idleUntil(() -> {
            cache.open();
            Optional<AudioBeacon> cached = cache.getAudioBeaconByIdble(2L * 65536 + 5);
            cache.close();
            return cached.isPresent() && cached.get().getSerial() == 80000008L
                    && cached.get().getMac().equals(beacon.address) && cached.get().getName().equals("Quai 3");
        });
    }
}
