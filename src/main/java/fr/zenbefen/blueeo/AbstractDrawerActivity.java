package fr.zenbefen.blueeo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import fr.zenbefen.R;
import fr.zenbefen.blueeo.adapters.DrawerAdapter;
import fr.zenbefen.blueeo.utils.BTNameUtils;
import fr.zenbefen.blueeo.view.EoViewPager;

/**
 * The content view with drawer_layout, left_drawer and pager must already be set when this
 * onCreate and onResume look the views up. If it isn't, findViewById returns null and these calls
 * throw.
 */
public abstract class AbstractDrawerActivity extends FragmentActivity {

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    private String[] mTitles;

    protected DrawerAdapter mDrawerAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both titles start as the activity title. mDrawerTitle is shown while the drawer is open,
        // and mTitle once it closes.
        mTitle = mDrawerTitle = getTitle();
        mTitles = getDrawerItems();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        // set a custom shadow that overlays the main content when the drawer
        // opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // Drawer positions index the labels from getDrawerItems. selectItem reads mTitles by the
        // same position.
        mDrawerAdapter = new DrawerAdapter(this, mTitles, getDrawerDrawables());
        mDrawerList.setAdapter(mDrawerAdapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                getActionBar().setTitle(mTitle);
                invalidateOptionsMenu();
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                getActionBar().setTitle(mDrawerTitle);
                invalidateOptionsMenu();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Only on first creation is item 0 selected. On recreation the saved state is left as it
        // is.
        if (savedInstanceState == null) {
            selectItem(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With readAgain false the xml defaults are written only once, so values the user changed
        // are kept. They must be written before the getBoolean reads below.
        PreferenceManager.setDefaultValues(this, R.xml.appsettings_preferences, false);
        PreferenceManager.setDefaultValues(this, R.xml.ihm_preferences, false);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Name only this app for Beacons display activity
        if (sharedPref.getBoolean("BALISES", false)) {
            // Paired with restoreName in onPause, under the same BALISES flag.
            BTNameUtils.updateName(getApplicationContext());
        }
        boolean enableTabs = sharedPref.getBoolean("PARAM_TAB", false);
        EoViewPager pager = (EoViewPager) findViewById(R.id.pager);
        pager.setScrollDurationFactor(5);
        // PARAM_TAB is read again on every resume, so a changed setting applies on return to this
        // screen.
        if (enableTabs) {
            pager.setSwipeable(true);
        }else {
            pager.setSwipeable(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Name only this app for Beacons display activity
        PreferenceManager.setDefaultValues(this, R.xml.appsettings_preferences, false);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPref.getBoolean("BALISES", false)) {
            // Undoes the updateName done in onResume while BALISES is set.
            BTNameUtils.restoreName(getApplicationContext());
        }
    }

    /**
     * Swaping visibility of non-drawer menu items
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // invalidateOptionsMenu in the drawer callbacks triggers this pass. Every item is hidden
        // while the drawer is open.
        boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
        for (int i = 0; i<menu.size(); i++) {
            menu.getItem(i).setVisible(!drawerOpen);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            // True means the toggle consumed the home icon touch, so the item goes no further.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Kept so that closing the drawer puts this title back instead of mDrawerTitle.
        mTitle = title;
        getActionBar().setTitle(mTitle);
    }

    /**
     * When using the ActionBarDrawerToggle, you must call it during
     * onPostCreate() and onConfigurationChanged()...
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /* The click listner for ListView in the navigation drawer */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    /**
     * @return Array of String, containing Navigation Drawer Items Label
     */
    protected abstract String[] getDrawerItems();

    abstract protected int getDrawerDrawables();

    /**
     * Checks the drawer item, updates the title and closes the drawer
     *
     * @param position index of the selected drawer item
     */
    protected void selectItem(int position) {
        // position must be within mTitles, or the lookup below throws
        // ArrayIndexOutOfBoundsException.
        mDrawerList.setItemChecked(position, true);
        setTitle(mTitles[position]);
        mDrawerLayout.closeDrawer(mDrawerList);
    }
}
