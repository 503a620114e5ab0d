package fr.zenbefen.blueeo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import fr.zenbefen.MailServer;
import fr.zenbefen.R;
import fr.zenbefen.blueeo.domain.eop.Fiche;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.eop.parametres.Parametre;
import fr.zenbefen.blueeo.domain.eop.parametres.RangeByte;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.services.utils.CsvModulesBuilder;
import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

@RunWith(RobolectricTestRunner.class)
public class MailTest {

    @Rule
    public MailServer mail = new MailServer();

    private Application app;
    private File csv;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        app = RuntimeEnvironment.getApplication();
        csv = app.getFileStreamPath("modules.csv");
    }

    @Test
    public void writtenModulesWaitOfflineThenTheAlarmMailsThem() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        SearchActivity search = searchAs(1);
        write();
        byte[] written = Files.readAllBytes(csv.toPath());
        sendUpdateSav(search);

        assertEquals(app.getString(R.string.dialog_network_mymoveo),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(csv.exists());
        assertEquals(0, mail.getReceivedMessages().length);

        shadowOf(cm).setActiveNetworkInfo(network);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Host.idleUntil(() -> !csv.exists() && mail.getReceivedMessages().length == 1);

        MimeMessage message = mail.getReceivedMessages()[0];
        BodyPart attachment = ((Multipart) message.getContent()).getBodyPart(1);
        assertEquals("modules.csv", attachment.getFileName());
        assertArrayEquals(written, attachment.getInputStream().readAllBytes());
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals(app.getString(R.string.notif_csv), shadowOf(shown).getContentText().toString());
    }

    /** One card written with a changed exported parameter, as the write's configuration proxy builds the row. */
    private void write() {
        PojoCarte card = new PojoCarte("00:11:22:33:44:55");
        card.Serial = "EO123";
        card.Fiche = new Fiche(21);
        RangeByte volume = new RangeByte("Volume", (byte) 3, (byte) 0, (byte) 10);
        volume.Value = 5;
        volume.setExportCsv(true);
        card.Fiche.Parameters.add(volume);
        CsvModulesBuilder builder = new CsvModulesBuilder(app).setCard(card);
        for (Parametre p : card.Fiche.Parameters) {
            builder.addParameter(p);
        }
        builder.build();
    }

    private SearchActivity searchAs(int level) {
        Utilisateur user = new Utilisateur();
        user.setName("tech");
        user.setLevel(level);
        Intent intent = new Intent(app, SearchActivity.class).putExtra("user", user);
        return Robolectric.buildActivity(SearchActivity.class, intent).create().get();
    }

    /** What SearchActivity runs after a successful write on a non-NAVIGUEOX card. */
    private static void sendUpdateSav(SearchActivity search) throws Exception {
        Field listener = SearchActivity.class.getDeclaredField("processTaskListener");
        listener.setAccessible(true);
        Object l = listener.get(search);
        Method m = l.getClass().getDeclaredMethod("sendUpdateSav");
        m.setAccessible(true);
        m.invoke(l);
    }
}
