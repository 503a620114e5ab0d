/*
 * Supplies the four pages of the first-launch walkthrough to a pager. getItem builds a new
 * fragment for each page index and hands each one the same EoViewPager. It keeps no page
 * instances, because FragmentStatePagerAdapter may destroy a page and ask for it again.
 */
package fr.zenbefen.blueeo.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import fr.zenbefen.blueeo.fragments.FirstLaunch1Fragment;
import fr.zenbefen.blueeo.fragments.FirstLuanch2Fragment;
import fr.zenbefen.blueeo.fragments.FirstLuanch3Fragment;
import fr.zenbefen.blueeo.fragments.FirstLuanch4Fragment;
import fr.zenbefen.blueeo.view.EoViewPager;

public class FirstLaunchPagerAdapter extends FragmentStatePagerAdapter {
    private EoViewPager mPager;

    public FirstLaunchPagerAdapter(FragmentManager fm, EoViewPager pager) {
        super(fm);
        mPager = pager;
    }

    @Override
    public Fragment getItem(int i) {
        switch (i) {
            case 0 :
                FirstLaunch1Fragment fragment1 = new FirstLaunch1Fragment();
                fragment1.setEoViewPager(mPager);
                return fragment1;
            case 1 :
                FirstLuanch2Fragment fragment2 = new FirstLuanch2Fragment();
                fragment2.setEoViewPager(mPager);
                return fragment2;
            case 2 :
                FirstLuanch3Fragment fragment3 = new FirstLuanch3Fragment();
                fragment3.setEoViewPager(mPager);
                return fragment3;
            case 3 :
                FirstLuanch4Fragment fragment4 = new FirstLuanch4Fragment();
                fragment4.setEoViewPager(mPager);
                return fragment4;
            // This branch is unreachable while getCount returns 4; the empty fragment keeps the
            // method from returning null.
            default :
                return new Fragment();
        }
    }

    @Override
    public int getCount() {
        // This count must match the number of cases handled in getItem.
        return 4;
    }
}
