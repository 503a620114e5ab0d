/*
 * Checks SearchActivity's navigation drawer with a loaded licence and a level-5 user: each drawer
 * position is tapped in turn, and the page the pager then shows is inspected. Search pages are
 * told apart only by the isSimulation argument of their SearchFragment. Journal and Acapela are
 * told apart by fragment class, and Acapela also by the action bar title.
 */
package fr.zenbefen.blueeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.zenbefen.R;
import fr.zenbefen.blueeo.fragments.AcapelaFragment;
import fr.zenbefen.blueeo.fragments.JournalFragment;
import fr.zenbefen.blueeo.fragments.SearchFragment;
import fr.zenbefen.blueeo.services.licence.LicenceManager;

/** The drawer of SearchActivity: each entry shows its pages, a disabled entry does nothing. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Test
    public void drawerEntriesShowTheirPages() throws Exception {
        Host.newProcess();
        // The licence must be written before LicenceManager loads it, and loaded before the
        // activity opens.
        Host.licence(new String[]{"9"}, "A");
        LicenceManager.getInstance().load(RuntimeEnvironment.getApplication());
        SearchActivity search = Host.openSearch(5);
        ListView drawer = search.findViewById(R.id.left_drawer);
        ViewPager pager = search.findViewById(R.id.pager);

        // Without a module read, Etalon is disabled: touching it leaves the search page.
        Host.tap(drawer, SearchActivity.POSITION_ETALON);
        // The page is unchanged after tapping Etalon, so it is still the non-simulation search.
        assertFalse(((SearchFragment) page(pager)).getArguments().getBoolean("isSimulation"));
        Host.tap(drawer, SearchActivity.POSITION_MODELE);
        assertTrue(((SearchFragment) page(pager)).getArguments().getBoolean("isSimulation"));
        Host.tap(drawer, SearchActivity.POSITION_JOURNAL);
        assertEquals(JournalFragment.class, page(pager).getClass());
        Host.tap(drawer, SearchActivity.POSITION_ACAPELA);
        assertEquals(AcapelaFragment.class, page(pager).getClass());
        assertEquals("Acapela", search.getActionBar().getTitle().toString());
        // Configuration leads back to a SearchFragment without simulation.
        Host.tap(drawer, SearchActivity.POSITION_CONFIGURATION);
        assertFalse(((SearchFragment) page(pager)).getArguments().getBoolean("isSimulation"));
    }

    private static Fragment page(ViewPager pager) {
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
        // On a FragmentStatePagerAdapter, instantiateItem returns the fragment already held for
        // that position, so this reads the page being shown rather than building a new one.
        return (Fragment) adapter.instantiateItem(pager, pager.getCurrentItem());
    }
}
