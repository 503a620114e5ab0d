/*
 * Pages through the groups of a card's parameters, one SimpleConnectedFragment per group, using
 * the card, groups and user held by the base adapter. Until a card with a Fiche is present, it
 * shows a single empty page.
 */
package fr.zenbefen.blueeo.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.fragments.SimpleConnectedFragment;

public class SimpleCollectionPagerAdapter extends AbstractCardColleactionPagerAdapter {
    public SimpleCollectionPagerAdapter(FragmentManager fm, Context context, Utilisateur utilisateur) {
        super(fm, context, utilisateur);
    }

    @Override
    public int getCount() {
        // One placeholder page keeps the pager from being empty while no card data is present.
        if (mCarte == null || mCarte.Fiche == null) return 1;

        return groupsIndexArray.size();
    }

    @Override
    public Fragment getItem(int i) {
        Fragment fragment;
        if (mCarte != null && mCarte.Fiche != null) {
            SimpleConnectedFragment scf = new SimpleConnectedFragment();
            scf.setCarte(mCarte);
            // Position i is mapped to a group key through groupsIndexArray, and that key selects
            // the group's displayables in mGroups.
            scf.setDisplayables(mGroups.get(groupsIndexArray.get(i)));
            scf.setUtilisateur(mUtilisateur);
            fragment = scf;
        } else {
            fragment = new Fragment();
        }

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // With no card, only the placeholder page exists, so the title for position 0 is used
        // whatever position is asked for.
        if (mCarte == null || mCarte.Fiche == null) return super.getPageTitle(0);

        return super.getPageTitle(position);
    }
}
