/*
 * Checks that a fresh start with no licence set up runs BlueEOBaliseApplication with an
 * application component, and that the login activity hands off to FirstLaunch.
 */
package fr.zenbefen.blueeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.zenbefen.blueeobalise.BlueEOBaliseApplication;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
    }

    @Test
    public void unlicensedStartGoesToFirstLaunch() throws Exception {
        assertEquals(BlueEOBaliseApplication.class, RuntimeEnvironment.getApplication().getClass());
        assertNotNull(((BlueEOApplication) RuntimeEnvironment.getApplication()).getApplicationComponent());
        // Host.follow returns the activity the login screen started; it must be FirstLaunch.
        Activity login = Robolectric.buildActivity(BalMainActivity.class).setup().get();
        assertEquals(FirstLaunch.class, Host.follow(login).getClass());
    }
}
