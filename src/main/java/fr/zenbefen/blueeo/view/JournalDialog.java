/*
 * Dialog fragment showing a ViewPager whose pages come from SimpleCollectionPagerAdapter for the
 * given user and card, with a visible title strip. setUtilisateur, setCarte and setTitle only
 * store values, so they must be called before onCreateView reads them.
 */
package fr.zenbefen.blueeo.view;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.zenbefen.R;
import fr.zenbefen.blueeo.adapters.SimpleCollectionPagerAdapter;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;

public class JournalDialog extends DialogFragment {

	private View mDialogView;
	private Utilisateur mUtilisateur;
	private PojoCarte mCard;

	private String mTitle;

	private ViewPager mViewPager;

	public JournalDialog() {
	}

	public void setUtilisateur(Utilisateur o) {
		this.mUtilisateur = o;
	}

	public void setCarte(PojoCarte o) {
		this.mCard = o;
	}


	public void setTitle(String title) {
		this.mTitle = title;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		mDialogView = inflater.inflate(R.layout.dialog_journal, container, false);

		mViewPager = (ViewPager) mDialogView.findViewById(R.id.pager);
		SimpleCollectionPagerAdapter mPagerAdapter = new SimpleCollectionPagerAdapter(
				getChildFragmentManager(), getActivity().getApplicationContext(), mUtilisateur);

		// getDialog() is non-null only when the fragment is shown as a dialog, which this line
		// relies on.
		this.getDialog().setTitle(mTitle);

		mPagerAdapter.setCarte(mCard);
		mViewPager.setAdapter(mPagerAdapter);
		PagerTitleStrip pagerTitleStrip = (PagerTitleStrip) mDialogView.findViewById(R.id.pager_title_strip);
		pagerTitleStrip.setVisibility(View.VISIBLE);

		return mDialogView;
	}
}
