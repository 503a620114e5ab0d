package fr.zenbefen.blueeo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import fr.zenbefen.blueeo.services.licence.LicenceManager;

/**
 * The phone's part in the tests: the user's answers to the permission prompts, time passing for
 * the background tasks, and a licence registry as a loaded licence leaves it in the preferences.
 */
public final class Host {

    private Host() {
    }

    /** Forgets the licence loaded by a previous test (the manager is a process-wide singleton). */
    public static void newProcess() throws Exception {
        Field instance = LicenceManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Writes the registry of one loaded licence: versions "2" (beacons), the given security codes
     * and one sheet per type, with the client's name.
     */
    public static void licence(String[] types, String... securityCodes) {
        SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
                .getSharedPreferences("blueeo", Context.MODE_PRIVATE).edit();
        String lic = "SOFTWARE\\BLUEEO\\LICENCES\\LIC1";
        e.putString(lic + "\\ID", "1").putString(lic + "\\DELIVERED", "1")
                .putString(lic + "\\VERSIONS\\V1", "2")
                .putString(lic + "\\CLIENT\\NOM", "Durand").putString(lic + "\\CLIENT\\SOCIETE", "Ville de Test");
        for (int i = 0; i < securityCodes.length; i++) {
            e.putString(lic + "\\SECURITES\\S" + i, securityCodes[i]);
        }
        for (String type : types) {
            e.putString(lic + "\\FICHES\\F" + type + "\\VERSION", type);
        }
        e.commit();
    }

    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Starts the activity that {@code from} asked for, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) throws Exception {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(from).peekNextStartedActivity()) != null);
        shadowOf(from).getNextStartedActivity();
        assertNotNull(next[0].getComponent());
        Class<T> type = (Class<T>) Class.forName(next[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /** The system's part of bindService for a local service: the connection gets its binder (the service is not created). */
    public static void bindable(Class<? extends android.app.Service> type) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, type),
                Robolectric.buildService(type, intent).get().onBind(intent));
    }
}
