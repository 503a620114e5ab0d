/*
 * First page of the first-launch flow, whose Next button advances the EoViewPager given through
 * setEoViewPager by one page.
 */
package fr.zenbefen.blueeo.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import fr.zenbefen.R;
import fr.zenbefen.blueeo.view.EoViewPager;

/**
 * Fragment du premier lancement.
 */

public class FirstLaunch1Fragment extends FirstLaunchBaseFragment implements View.OnClickListener {

    private EoViewPager mPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View pageView = inflater.inflate(R.layout.fragment_firstlaunch1, container, false);
        Button bt = (Button) pageView.findViewById(R.id.bt_next);
        bt.setOnClickListener(this);
        return pageView;
    }

    public void setEoViewPager(EoViewPager epg) {
        mPager = epg;
    }

    @Override
    public void onClick(View v) {
        // There is no null check on mPager, so setEoViewPager must run before the button can be
        // clicked.
        mPager.setCurrentItem(mPager.getCurrentItem() + 1);
    }
}
