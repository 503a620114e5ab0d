/*
 * Checks that a modules CSV written on the phone reaches the local mail server rule as an
 * attachment. The tests cover four cases: an offline send that waits for an alarm or a boot, when
 * that alarm is set for each user level, and a send that fails. Each test builds a SearchActivity
 * for a user of a given level and writes the CSV with CsvModulesBuilder. It then calls the
 * activity listener's private sendUpdateSav by reflection. Going offline means nulling the shadow
 * ConnectivityManager's active network and later restoring it. Alarms, notifications and dialogs
 * are read through Robolectric shadows.
 */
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
import android.os.AsyncTask;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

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

    /**
     * Supplies the received messages the tests assert on; stopping it makes a send fail.
     */
    @Rule
    public MailServer mail = new MailServer();

    private Application app;
    /**
     * The app-private file the write is expected to create and a successful mailing to delete, so
     * its existence tells whether the mail went out.
     */
    private File csv;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        app = RuntimeEnvironment.getApplication();
        csv = app.getFileStreamPath("modules.csv");
    }

    @Test
    public void writtenModulesWaitOfflineThenTheAlarmMailsThem() throws Exception {
        // The real network info is kept for restoring later; while the active network is null the
        // send sees no connection.
        NetworkInfo network = offline();
        SearchActivity search = searchAs(1);
        write();
        // Snapshot taken before sending, because a successful mailing deletes the file and the
        // attachment is compared against these bytes.
        byte[] written = Files.readAllBytes(csv.toPath());
        sendUpdateSav(search);

        // Offline, the send shows the network dialog and keeps the file, and no message arrives.
        assertEquals(app.getString(R.string.dialog_network_mymoveo),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(csv.exists());
        assertEquals(0, mail.getReceivedMessages().length);

        // Restored before firing the alarm so the alarm-driven send runs with a network.
        shadowOf(connectivity()).setActiveNetworkInfo(network);
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        // The mailing runs in the background, so this polls until the file is gone and exactly one
        // message was received.
        Host.idleUntil(() -> !csv.exists() && mail.getReceivedMessages().length == 1);

        MimeMessage message = mail.getReceivedMessages()[0];
        // The multipart's second body part is the one checked as the attachment.
        BodyPart attachment = ((Multipart) message.getContent()).getBodyPart(1);
        assertEquals("modules.csv", attachment.getFileName());
        assertArrayEquals(written, attachment.getInputStream().readAllBytes());
        List<Notification> shown = notifications().getAllNotifications();
        assertEquals(app.getString(R.string.notif_csv), shadowOf(shown.get(0)).getContentText().toString());
    }

    @Test
    public void levelFiveMailsAtSixPmOtherLevelsAtOnce() throws Exception {
        // The saved network info is dropped: this test only reads the scheduled alarms and never
        // sends.
        offline();
        sendUpdateSav(searchAs(4));
        long now = Calendar.getInstance().getTimeInMillis();
        // Level 4 schedules at once: with now at 14:03:10, the trigger must lie between 14:02:10
        // and 14:04:10.
        assertTrue(Math.abs(alarms().peekNextScheduledAlarm().triggerAtTime - now) < 60_000);

        sendUpdateSav(searchAs(5));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms().peekNextScheduledAlarm().triggerAtTime);
        Calendar today = Calendar.getInstance();
        assertEquals(today.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        // %tT prints 24-hour HH:MM:SS, so the level 5 alarm must be 6 pm exactly, and on the same
        // day of the year.
        assertEquals("18:00:00", String.format("%tT", at));
    }

    @Test
    public void aDueMailerIsSentAfterBoot() throws Exception {
        NetworkInfo network = offline();
        write();
        sendUpdateSav(searchAs(1));
        // the reboot drops the alarm: only BOOT_COMPLETED can bring the mailer back
        shadowOf(connectivity()).setActiveNetworkInfo(network);
        // The alarm is never fired here, so only the boot broadcast can start the send.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idleUntil(() -> !csv.exists() && mail.getReceivedMessages().length == 1);
    }

    @Test
    public void aFailedSendKeepsTheFile() throws Exception {
        // The network is left as is, so the send is tried right away.
        SearchActivity search = searchAs(1);
        write();
        mail.stop();
        // The send runs on AsyncTask's shared pool and signals nothing on failure, so the
        // completed-task count taken before sending is the baseline to wait past.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long done = pool.getCompletedTaskCount();
        sendUpdateSav(search);
        Host.idleUntil(() -> pool.getCompletedTaskCount() > done);
        // A failed send leaves the file in place and posts no notification.
        assertTrue(csv.exists());
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    /**
     * Returns the info that was active before clearing it, so the caller can pass it back to
     * setActiveNetworkInfo.
     */
    private NetworkInfo offline() {
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        return network;
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** One card written with a changed exported parameter, as the write's configuration proxy builds the row. */
    private void write() {
        PojoCarte card = new PojoCarte("00:11:22:33:44:55");
        card.Serial = "EO123";
        card.Fiche = new Fiche(21);
        // Value is set and the export flag turned on, making this the changed, exported parameter
        // the row is built from.
        RangeByte volume = new RangeByte("Volume", (byte) 3, (byte) 0, (byte) 10);
        volume.Value = 5;
        volume.setExportCsv(true);
        card.Fiche.Parameters.add(volume);
        // The card must be set before parameters are added; build then writes the file.
        CsvModulesBuilder builder = new CsvModulesBuilder(app).setCard(card);
        for (Parametre p : card.Fiche.Parameters) {
            builder.addParameter(p);
        }
        builder.build();
    }

    /**
     * Each call opens a new activity, taken only through create(), for a user named tech at the
     * given level, passed in the "user" extra.
     */
    private SearchActivity searchAs(int level) {
        Utilisateur user = new Utilisateur();
        user.setName("tech");
        user.setLevel(level);
        Intent intent = new Intent(app, SearchActivity.class).putExtra("user", user);
        return Robolectric.buildActivity(SearchActivity.class, intent).create().get();
    }

    /** What SearchActivity runs when a write on a non-NAVIGUEOX card ends (reached directly: the write needs the device stand-in). */
    private static void sendUpdateSav(SearchActivity search) throws Exception {
        // Both the field and the method are private and reached by name, so renaming either fails
        // here at run time, not at compile time.
        Field listener = SearchActivity.class.getDeclaredField("processTaskListener");
        listener.setAccessible(true);
        Object l = listener.get(search);
        Method m = l.getClass().getDeclaredMethod("sendUpdateSav");
        m.setAccessible(true);
        m.invoke(l);
    }
}
