/*
 * Chooses the fragment for each page from the drawer position set by the caller. Only drawer 0
 * with a loaded card and sheet has several pages: one ConnectedFragment per entry of the inherited
 * groupsIndexArray. Every other drawer position, and drawer 0 without a card, shows a single page.
 * The integrity-check flag is consumed by the first ConnectedFragment built after it is set.
 */
package fr.zenbefen.blueeo.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.fragments.AcapelaFragment;
import fr.zenbefen.blueeo.fragments.ConnectedFragment;
import fr.zenbefen.blueeo.fragments.EtalonFragment;
import fr.zenbefen.blueeo.fragments.JournalFragment;
import fr.zenbefen.blueeo.fragments.SearchFragment;

public class CollectionPagerAdapter extends AbstractCardColleactionPagerAdapter {

	/**
	 * -1 until set, which falls to the plain Fragment branch and one page.
	 */
	private int mDrawerPosition = -1;
	private boolean mCheckIntegrity = false;

	public CollectionPagerAdapter(FragmentManager fm, Context ctx, Utilisateur utilisateur) {
		super(fm, ctx, utilisateur);
	}

	public void setDrawerPosition(int drawerPosition) {
		mDrawerPosition = drawerPosition;
	}

	public int getDrawerPosition() {
		return mDrawerPosition;
	}

	public void setCheckIntegrity(boolean checkIntegrity) {
		mCheckIntegrity = checkIntegrity;
	}

	@Override
	public Fragment getItem(int i) {
		Fragment fragment;
		switch (mDrawerPosition) {
		case 0:
			// Without a card or sheet, drawer 0 shows a non-simulation search page for the user.
			if (mCarte == null || mCarte.Fiche == null) {
				fragment = new SearchFragment();
				Bundle args1 = new Bundle();
				args1.putBoolean("isSimulation", false);
				fragment.setArguments(args1);
				((SearchFragment) fragment).setUtilisateur(mUtilisateur);
			}
			else {
				fragment = new ConnectedFragment();
				((ConnectedFragment) fragment).setCarte(mCarte);
				((ConnectedFragment) fragment).setDisplayables(mGroups.get(groupsIndexArray.get(i)));
				((ConnectedFragment) fragment).setUtilisateur(mUtilisateur);
				if (mCheckIntegrity) {
					Bundle args0 = new Bundle();
					args0.putBoolean("checkIntegrity", true);
					fragment.setArguments(args0);
					// Reset so only one page receives the integrity-check argument.
					mCheckIntegrity = false;
				}
			}
			break;
		case 1:
			fragment = new EtalonFragment();
			((EtalonFragment) fragment).setCarte(mCarte);
			((EtalonFragment) fragment).setUtilisateur(mUtilisateur);
			break;
		case 2:
			fragment = new SearchFragment();
			Bundle args2 = new Bundle();
			args2.putBoolean("isSimulation", true);
			fragment.setArguments(args2);
			break;
		case 3:
			fragment = new JournalFragment();
			((JournalFragment) fragment).setUtilisateur(mUtilisateur);
			break;
		case 4:
			fragment = new AcapelaFragment();
			break;
		default:
			fragment = new Fragment();
		}
		return fragment;
	}

	@Override
	public int getCount() {
		// Drawer 0 with card and sheet gives groupsIndexArray.size() pages, for example 5 for [-1,
		// 0, 1, 3, 4]; every other case gives 1. setCarte sets groupsIndexArray along with any
		// non-null card.
		return ((mDrawerPosition != 0) || ((mCarte != null) && (mCarte.Fiche != null))) ? ((mDrawerPosition == 0) ? groupsIndexArray.size() : 1) : 1;
	}
}
