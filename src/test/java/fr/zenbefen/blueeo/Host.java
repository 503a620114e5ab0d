package fr.zenbefen.blueeo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import fr.zenbefen.ConverterService;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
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
        // A delivered licence writes "-" for an empty client field.
        for (String field : new String[]{"PRENOM", "ADRESSE", "CDP", "VILLE"}) {
            e.putString(lic + "\\CLIENT\\" + field, "-");
        }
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

    /** The system's part of bindService: creates the service and hands its binder to the app's bindService. */
    public static <T extends android.app.Service> T bindable(Class<T> type) {
        T service = Robolectric.buildService(type).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(RuntimeEnvironment.getApplication(), type), service.onBind(null));
        return service;
    }

    /** Runs the work enqueued as job {@code jobId} as the system would: the job's service gets it. */
    @SuppressWarnings("unchecked")
    public static void runJob(int jobId) throws Exception {
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        JobInfo job = scheduler.getPendingJob(jobId);
        assertNotNull("job " + jobId + " not enqueued", job);
        scheduler.cancel(jobId);
        Class<Service> type = (Class<Service>) Class.forName(job.getService().getClassName());
        Method work = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(Robolectric.buildService(type).create().get(), new Intent());
    }

    /** Forgets the job scheduler that JobIntentService keeps from a previous test's application. */
    public static void newJobs() throws Exception {
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    /** The users stored in profil.db, read through the program's repository. */
    public static java.util.List<fr.zenbefen.blueeo.domain.licence.Utilisateur> users() {
        return repository().getAllUtilisateurs();
    }

    public static fr.zenbefen.blueeo.domain.repository.UtilisateurRepository repository() {
        return new fr.zenbefen.blueeo.data.repository.UtilisateurDataRepository(RuntimeEnvironment.getApplication(),
                new fr.zenbefen.blueeo.data.entity.mapper.ParametreDataMapper(RuntimeEnvironment.getApplication()));
    }

    /**
     * Opens SearchActivity as the login does for a user of the given level (the licence must be
     * loaded), ConverterService's binding answered by the service itself.
     */
    public static SearchActivity openSearch(int level) {
        Context context = RuntimeEnvironment.getApplication();
        Utilisateur user = new Utilisateur();
        user.setName("admin");
        user.setLevel(level);
        bindable(ConverterService.class);
        return Robolectric.buildActivity(SearchActivity.class,
                new Intent(context, SearchActivity.class).putExtra("user", user)).setup().get();
    }

    /** A finger's touch on a list's row (the list decides whether the row takes it). */
    public static void tap(ListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The registry of a loaded licence (as {@link #licence}) whose sheet {@code type} lists actions: NAME, LEVEL pairs. */
    public static void licence(String[] types, String type, String[][] actions, String... securityCodes) {
        licence(types, securityCodes);
        SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences("blueeo", Context.MODE_PRIVATE).edit();
        for (int i = 0; i < actions.length; i++) {
            String action = "SOFTWARE\\BLUEEO\\LICENCES\\LIC1\\FICHES\\F" + type + "\\ACTIONS\\A" + i;
            e.putString(action + "\\NAME", actions[i][0]).putString(action + "\\LEVEL", actions[i][1]);
        }
        e.commit();
    }

    /** The user's tap on the module of that title once the search list shows it. */
    public static void select(Activity search, String title) throws InterruptedException {
        select(search, row -> title.equals(row.get("titre")));
    }

    /** Taps the first row of the search list that {@code row} accepts, once it is listed. */
    public static void select(Activity search, java.util.function.Predicate<java.util.Map<?, ?>> row) throws InterruptedException {
        idleUntil(() -> {
            ListView list = search.findViewById(fr.zenbefen.R.id.lv_recherche); // the drawer may change the page
            for (int i = 0; i < list.getCount(); i++) {
                if (row.test((java.util.Map<?, ?>) list.getItemAtPosition(i))) {
                    list.performItemClick(null, i, i);
                    return true;
                }
            }
            return false;
        });
    }

    /** Every view under {@code view}, itself first. */
    public static java.util.List<View> views(View view) {
        java.util.List<View> out = new java.util.ArrayList<>();
        out.add(view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                out.addAll(views(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** The text of every TextView under {@code view}. */
    public static java.util.List<String> texts(View view) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (View v : views(view)) {
            if (v instanceof android.widget.TextView) {
                out.add(((android.widget.TextView) v).getText().toString());
            }
        }
        return out;
    }

    /** The texts of the latest dialog while it shows, else none. */
    public static java.util.List<String> dialogTexts() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? texts(d.getWindow().getDecorView()) : new java.util.ArrayList<>();
    }

    /** Waits for the connected screen's job to end (its progress dialog gone). */
    public static void jobEnded(android.support.v4.app.FragmentActivity screen) throws InterruptedException {
        idleUntil(() -> screen.getSupportFragmentManager().findFragmentByTag("PROGRESS") == null);
    }

    /** As {@link #idleUntil}, after up to {@code seconds} of waiting for a slow job. */
    public static void waitFor(int seconds, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        idleUntil(condition);
    }

    /** The user picks the file {@code name} in the FilePickerDialog's list. */
    public static void pickFile(String name) {
        ListView files = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().findViewById(fr.zenbefen.R.id.lv_dialog);
        for (int i = 0; i < files.getCount(); i++) {
            java.io.File file = (java.io.File) files.getItemAtPosition(i);
            if (file != null && file.getName().equals(name)) {
                files.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(name + " not offered");
    }
}
