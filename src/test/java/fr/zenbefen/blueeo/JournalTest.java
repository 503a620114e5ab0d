/*
 * Tests the journal page of SearchActivity against configurations kept in per-month databases.
 * Each test resets the process with Host, writes a licence registry and loads it, stores a card
 * and its configuration with configureACard, then opens SearchActivity at level 5 and taps the
 * journal entry of the drawer. The month spinner is the action view of the menuSort item in the
 * options menu. The first test opens a row's properties dialog and checks it is read-only. The
 * second holds every AsyncTask's work in a list so that month loads finish out of order and after
 * the screen is recreated.
 */
package fr.zenbefen.blueeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import fr.zenbefen.R;
import fr.zenbefen.blueeo.data.db.ProfilDbOpenHelper;
import fr.zenbefen.blueeo.data.entity.mapper.ParametreDataMapper;
import fr.zenbefen.blueeo.data.repository.CardDataRepository;
import fr.zenbefen.blueeo.data.repository.ConfigurationDataRepository;
import fr.zenbefen.blueeo.data.repository.datasource.DbDataSource;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.services.fiche.FicheManager;
import fr.zenbefen.blueeo.services.licence.LicenceManager;

/** Journal (drawer position 3): the month spinner lists the monthly databases; a row opens the read-only sheet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class JournalTest {

    @Test
    public void aRowOfTheMonthOpensItsSheet() throws Exception {
        Host.newProcess();
        Host.licence(new String[]{"2"}, "14921492");
        // Order matters: Host.newProcess drops the previous singleton and Host.licence writes the
        // registry that load reads here; loading before the registry is written would leave no
        // beacon licence.
        LicenceManager.getInstance().load(RuntimeEnvironment.getApplication());
        // what a write leaves: the card and its configuration in this month's database
        configureACard();

        SearchActivity search = Host.openSearch(5);
        // Host.tap sends a real down/up touch at the row's centre, so the drawer's own click
        // handling picks the page, as a finger would.
        Host.tap(search.findViewById(R.id.left_drawer), SearchActivity.POSITION_JOURNAL);
        ViewPager pager = search.findViewById(R.id.pager);
        // Asked for the current item, the state pager adapter hands back the fragment it already
        // holds for that page, whose view carries the journal's list.
        View journal = ((Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, pager.getCurrentItem())).getView();

        Spinner months = (Spinner) shadowOf(search).getOptionsMenu().findItem(R.id.menuSort).getActionView();
        // Only this month's database exists, so the spinner has a single entry, the current month
        // in "MMM yyyy" form in the default locale.
        assertEquals(1, months.getCount());
        assertEquals(new SimpleDateFormat("MMM yyyy").format(new Date()), months.getItemAtPosition(0));

        ListView rows = journal.findViewById(R.id.lv_recherche);
        // The list fills from a background load, so the main looper is idled until it shows the
        // one configured card.
        Host.idleUntil(() -> rows.getCount() == 1);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        // The sheet arrives as a dialog fragment tagged PROPERTIES only after the click is
        // handled, so the test waits for it before casting.
        Host.idleUntil(() -> search.getSupportFragmentManager().findFragmentByTag("PROPERTIES") != null);
        DialogFragment dialog = (DialogFragment) search.getSupportFragmentManager().findFragmentByTag("PROPERTIES");
        List<TextView> shown = new ArrayList<>();
        ViewPager sheet = dialog.getView().findViewById(R.id.pager);
        // Each round moves the sheet's pager to its last page and collects every TextView in the
        // dialog; it stops once one reads "Gare Est", the name configureACard stored, so shown
        // then holds the views of the page that shows it.
        Host.idleUntil(() -> {
            sheet.setCurrentItem(sheet.getAdapter().getCount() - 1);
            shown.clear();
            for (View v : Host.views(dialog.getView())) {
                if (v instanceof TextView) {
                    shown.add((TextView) v);
                }
            }
            return shown.stream().anyMatch(t -> t.getText().toString().equals("Gare Est"));
        });
        for (TextView t : shown) {
            // Read-only here means no enabled EditText; plain TextViews and disabled EditTexts
            // pass.
            assertFalse("editable: " + t.getText(), t instanceof EditText && t.isEnabled());
        }
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void onlyTheLastLoadFillsTheListAndNoneOutlivesItsScreen() throws Exception {
        Host.newProcess();
        Host.licence(new String[]{"2"}, "14921492");
        LicenceManager.getInstance().load(RuntimeEnvironment.getApplication());
        // the card was configured last month: this month's database, which the screen loads
        // first, is empty, and picking last month shows the card
        long id = configureACard();
        Context context = RuntimeEnvironment.getApplication();
        ParametreDataMapper mapper = new ParametreDataMapper(context);
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, -1);
        String lastMonth = DbDataSource.DATE.format(month.getTime());
        // The configuration moves to last month in three steps: delete it from this month's
        // database, point the card's bdd column at last month's name in DbDataSource.DATE form,
        // then write the same card, sheet and user into last month's database.
        new ConfigurationDataRepository(context, mapper).delConfiguration(id);
        SQLiteDatabase profil = new ProfilDbOpenHelper(context).getWritableDatabase();
        profil.execSQL("update card set bdd = ? where _id = ?", new Object[]{lastMonth, id});
        profil.close();
        DbDataSource monthDb = new DbDataSource(context, mapper, lastMonth);
        // The CONFIG database must be opened before addConfiguration and closed after it.
        monthDb.open(DbDataSource.DATABASE.CONFIG);
        monthDb.addConfiguration(id, card, card.Fiche, -1, -1, user);
        monthDb.close(DbDataSource.DATABASE.CONFIG);

        SearchActivity search = Host.openSearch(5);
        List<Runnable> loads = new ArrayList<>();
        // From here each AsyncTask's work is appended to loads instead of running, so the test
        // decides when and in which order each load finishes.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        Host.tap(search.findViewById(R.id.left_drawer), SearchActivity.POSITION_JOURNAL);
        Spinner months = (Spinner) shadowOf(search).getOptionsMenu().findItem(R.id.menuSort).getActionView();
        // Opening the journal starts the load of this month's database, which becomes
        // loads.get(0).
        Host.idleUntil(() -> loads.size() == 1);
        // the month is picked while this month's load runs
        months.getOnItemSelectedListener().onItemSelected(months, null, 0, 0);
        // this month's load ends last
        loads.get(1).run();
        loads.get(0).run();
        ViewPager pager = search.findViewById(R.id.pager);
        ListView rows = ((Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, pager.getCurrentItem())).getView().findViewById(R.id.lv_recherche);
        // The adapter is set only once a load has delivered, so its presence marks the list as
        // filled.
        Host.idleUntil(() -> rows.getAdapter() != null);
        assertEquals(1, rows.getCount());

        // the screen turns while a load still runs
        loads.clear();
        months.getOnItemSelectedListener().onItemSelected(months, null, 0, 0);
        // The load is still pending when the activity is recreated; running it and idling
        // afterwards must not throw on the destroyed screen.
        search.recreate();
        loads.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Filled by configureACard and reused by the second test to write the same configuration into
     * last month's database.
     */
    private PojoCarte card;
    private Utilisateur user;

    /**
     * Sets a fixed ANDROID_ID, builds an EOPLUS beacon card whose sheet is the one FicheManager
     * gives for version 0x01000003 with its "nom" value, stores the card row and its
     * configuration, and returns the card's row id.
     */
    private long configureACard() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "8f3a2c1d4e5b6a79");
        ParametreDataMapper mapper = new ParametreDataMapper(context);
        card = new PojoCarte("00:0E:EA:00:00:3C", "-60", "", PojoCarte.Generation.EOPLUS, "3C");
        card.Serial = "EOP00042";
        card.Type = PojoCarte.TYPE.BALISE;
        card.Fiche = FicheManager.getFicheForVersion(0x01000003);
        FicheManager.setValues(card, java.util.Collections.singletonMap("nom", "Gare Est"));
        user = new Utilisateur();
        user.setName("admin");
        user.setLevel(5);
        // The returned row id, not card.Id, keys the configuration and later the card's bdd
        // update.
        long id = new CardDataRepository(context, mapper).createCard(card.Id);
        new ConfigurationDataRepository(context, mapper).addConfiguration(id, card, card.Fiche, -1, -1, user);
        return id;
    }
}
