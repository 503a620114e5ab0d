package fr.zenbefen.blueeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import fr.zenbefen.UpdateServer;
import fr.zenbefen.blueeo.data.obj.BytesTools;
import fr.zenbefen.blueeo.services.ftp.Firmware;
import fr.zenbefen.blueeo.services.ftp.FirmwareXMLParser;
import fr.zenbefen.blueeo.services.utils.VersionUtils;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static UpdateServer server;
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = UpdateServer.start(folder.newFolder("ftp"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        Host.newJobs();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void startFetchesTheFirmwaresFromTheUpdateServer() throws Exception {
        Robolectric.buildActivity(BalMainActivity.class).setup();
        Host.runJob(1000);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Host.idleUntil(() -> prefs.contains(VersionUtils.LAST_UPDATE_TIME));

        FirmwareXMLParser served = parse(new File(server.root, "firmwares.xml"));
        assertEquals(9, served.getFirmwares().size());
        SharedPreferences versions = app.getSharedPreferences("VERSIONS", Context.MODE_PRIVATE);
        for (Firmware f : served.getFirmwares()) {
            assertEquals(f.pairmd5, md5(new File(flash(), "Pair/" + f.getType() + "/" + f.pair)));
            assertEquals(f.impairmd5, md5(new File(flash(), "Impair/" + f.getType() + "/" + f.impair)));
            assertEquals(f.version, versions.getString(f.getType() + ".version", null));
            assertTrue(versions.getBoolean(f.getType() + ".changed", false));
        }
    }

    private File flash() {
        return new File(app.getExternalFilesDir(null), "EO Guidage/BlueEO/Firmwares/Flash");
    }

    private static FirmwareXMLParser parse(File file) throws IOException {
        FirmwareXMLParser parser = new FirmwareXMLParser();
        parser.parse(new FileInputStream(file));
        return parser;
    }

    private static String md5(File file) throws IOException {
        return file.exists() ? BytesTools.getMD5EncryptedString(BytesTools.readFile(file)) : null;
    }
}
