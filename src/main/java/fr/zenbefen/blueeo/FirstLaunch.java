/*
 * Activity shown on first launch: it fills its pager with pages from FirstLaunchPagerAdapter,
 * which receives both the fragment manager and the pager itself. Swiping is switched off on every
 * resume.
 */
package fr.zenbefen.blueeo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import fr.zenbefen.R;
import fr.zenbefen.blueeo.adapters.FirstLaunchPagerAdapter;
import fr.zenbefen.blueeo.view.EoViewPager;

/**
 * First Launch Activity
 */
public class FirstLaunch extends FragmentActivity {

    /**
     * Builds the intent that callers use to start this screen.
     */
    public static Intent getCallingIntent(Context context) {
        return new Intent(context, FirstLaunch.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firstlaunch);

        final EoViewPager pager = (EoViewPager) findViewById(R.id.pager);

        // The adapter is given the pager as well as the fragment manager.
        FirstLaunchPagerAdapter tabsPagerAdapter = new FirstLaunchPagerAdapter(getSupportFragmentManager(),
                pager);

        // Uses the same factor of 5 as the drawer activity.
        pager.setScrollDurationFactor(5);
        // Setting up the ViewPager with the sections adapter.
        pager.setAdapter(tabsPagerAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EoViewPager pager = (EoViewPager) findViewById(R.id.pager);
        // Applied on every resume rather than once in onCreate, so the pager is set non-swipeable
        // each time the screen comes back.
        pager.setSwipeable(false);
    }
}
