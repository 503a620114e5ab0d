/*
 * Checks how LicenceManager.load turns the "blueeo" preference registry into beacon and pedestrian
 * activation and into the licence's client and codes. Each test writes a base licence with
 * Host.licence, changes single keys through put, and calls load. load sets the BALISES mode, drops
 * the singleton through Host.newProcess and loads afresh, so every call sees the registry as it
 * stands at that point.
 */
package fr.zenbefen.blueeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

import fr.zenbefen.blueeo.services.licence.LicenceManager;

/** The rules of LicenceManager.load over the registry that a loaded licence leaves. */
@RunWith(RobolectricTestRunner.class)
public class LicenceLoadTest {

    /**
     * Prefix of every registry key put writes; paths use backslashes, like the keys Host.licence
     * writes.
     */
    private static final String LICENCES = "SOFTWARE\\BLUEEO\\LICENCES\\";

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
    }

    private static void put(String path, String value) {
        RuntimeEnvironment.getApplication().getSharedPreferences("blueeo", Context.MODE_PRIVATE).edit()
                .putString(LICENCES + path, value).commit();
    }

    /**
     * balises true asks for beacon mode, false for pedestrian; the singleton is dropped before
     * load, or getInstance would return the manager loaded by the previous call.
     */
    private static LicenceManager load(boolean balises) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("BALISES", balises).commit();
        Host.newProcess();
        LicenceManager.getInstance().load(app);
        return LicenceManager.getInstance();
    }

    /**
     * Builds the eight digits year, month, day as one number: Calendar months start at 0, hence
     * the +1, and add rolls over month and year ends for a negative offset.
     */
    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return String.valueOf(c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100
                + c.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void licenceExpiresAfterItsLastDay() throws Exception {
        Host.licence(new String[]{"2"});
        // A LAST equal to today still activates, yesterday expires the licence, and "0" means no
        // last day.
        put("LIC1\\LAST", day(0));
        assertTrue(load(true).isBeaconActivated());
        put("LIC1\\LAST", day(-1));
        assertFalse(load(true).isBeaconActivated());
        put("LIC1\\LAST", "0");
        assertTrue(load(true).isBeaconActivated());
    }

    @Test
    public void productVersionMustMatchTheMode() throws Exception {
        // With sheets 1 and 2, product version 2 activates beacon mode only; changing V1 to 1
        // activates pedestrian mode only.
        Host.licence(new String[]{"1", "2"});
        assertTrue(load(true).isBeaconActivated());
        assertFalse(load(false).isPedestrianActivated());
        put("LIC1\\VERSIONS\\V1", "1");
        assertFalse(load(true).isBeaconActivated());
        assertTrue(load(false).isPedestrianActivated());
    }

    @Test
    public void sheetTypesActivatePedestrianOrBeacons() throws Exception {
        // Sheets 5 and 7 under version 1 activate pedestrian mode without beacons; adding sheet 4
        // turns beacons on while in pedestrian mode as well.
        Host.licence(new String[]{"5", "7"});
        put("LIC1\\VERSIONS\\V1", "1");
        LicenceManager pedestrian = load(false);
        assertTrue(pedestrian.isPedestrianActivated());
        assertFalse(pedestrian.isBeaconActivated());
        put("LIC1\\FICHES\\F4\\VERSION", "4");
        assertTrue(load(false).isBeaconActivated());
    }

    @Test
    public void latestDeliveredLicenceGivesTheClientCodesMerge() throws Exception {
        // LIC0 has DELIVERED 2 against LIC1's 1, so its client is taken; its codes are merged with
        // LIC1's 11111111, which appears in both.
        Host.licence(new String[]{"2"}, "11111111");
        put("LIC0\\ID", "2");
        put("LIC0\\DELIVERED", "2");
        put("LIC0\\VERSIONS\\V1", "2");
        put("LIC0\\CLIENT\\NOM", "Martin");
        put("LIC0\\SECURITES\\S0", "22222222");
        put("LIC0\\SECURITES\\S1", "11111111");
        LicenceManager manager = load(true);
        assertEquals("Martin", manager.getLicence().getClient().Nom);
        assertEquals(new HashSet<>(Arrays.asList("11111111", "22222222")),
                new HashSet<>(manager.getLicence().Securites()));
        // The size check shows the shared code is kept once, not twice.
        assertEquals(2, manager.getLicence().Securites().size());
    }
}
