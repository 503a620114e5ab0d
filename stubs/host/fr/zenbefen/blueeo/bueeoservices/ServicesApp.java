package fr.zenbefen.blueeo.bueeoservices;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Stands for the "BlueEO Services" app installed on the phone (package
 * fr.zenbefen.blueeo.bueeoservices, versionName-versionCode as VersionUtils reads them), and for
 * the system handing it the explicit starts and stops of its AcapelaService that the program makes.
 * answer() delivers what was asked since the last call (other services' requests are dropped).
 */
public final class ServicesApp {

    public static final String PACKAGE = "fr.zenbefen.blueeo.bueeoservices";
    private static final ComponentName SERVICE = new ComponentName(PACKAGE, PACKAGE + ".AcapelaService");
    private static ServiceController<AcapelaService> running;

    private ServicesApp() {
    }

    public static void install() {
        PackageInfo app = new PackageInfo();
        app.packageName = PACKAGE;
        app.versionName = "2.1";
        app.versionCode = 15102020;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = PACKAGE;
        ServiceInfo service = new ServiceInfo();
        service.packageName = PACKAGE;
        service.name = SERVICE.getClassName();
        service.applicationInfo = app.applicationInfo;
        app.services = new ServiceInfo[]{service};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        running = null;
    }

    public static void answer() {
        Application phone = RuntimeEnvironment.getApplication();
        for (Intent stop; (stop = shadowOf(phone).getNextStoppedService()) != null; ) {
            if (SERVICE.equals(stop.getComponent()) && running != null) {
                running.destroy();
                running = null;
            }
        }
        for (Intent start; (start = shadowOf(phone).getNextStartedService()) != null; ) {
            if (SERVICE.equals(start.getComponent())) {
                if (running == null) {
                    running = Robolectric.buildService(AcapelaService.class, start).create();
                }
                running.withIntent(start).startCommand(0, 1);
            }
        }
    }
}
