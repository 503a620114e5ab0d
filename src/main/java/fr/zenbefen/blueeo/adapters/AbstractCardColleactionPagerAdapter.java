/*
 * Turns a card (PojoCarte) and its registry sheet (RegFiche) into pager pages. mGroups maps an
 * integer key to one page's parameter list, and groupsIndexArray maps each page position to its
 * key in insertion order. setCarte must run before pages are requested. It builds the simplified
 * page (key -1), an optional MyMovEO page (key 0), the visible detailed groups (key offset +
 * registry index), then an optional completion page (key detailed count + 1). getPageTitle
 * reverses this mapping, and subclasses fetch pages with
 * mGroups.get(groupsIndexArray.get(position)).
 */
package fr.zenbefen.blueeo.adapters;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import fr.zenbefen.R;
import fr.zenbefen.blueeo.domain.eop.MyMovEOBeacon;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.eop.descriptors.AbstractDescriptor;
import fr.zenbefen.blueeo.domain.eop.descriptors.Descriptor;
import fr.zenbefen.blueeo.domain.eop.descriptors.DescriptorBoolValue;
import fr.zenbefen.blueeo.domain.eop.parametres.BoolValue;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.domain.licence.registry.RegFiche;
import fr.zenbefen.blueeo.domain.licence.registry.RegGroupe;
import fr.zenbefen.blueeo.domain.licence.registry.RegParameter;
import fr.zenbefen.blueeo.services.fiche.FicheManager;
import fr.zenbefen.blueeo.services.licence.LicenceManager;
import fr.zenbefen.blueeo.services.model.DisplayableParametre;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public abstract class AbstractCardColleactionPagerAdapter extends FragmentStatePagerAdapter {

	protected PojoCarte mCarte = null;
	protected RegFiche mRegFiche = null;
	protected ArrayList<Integer> groupsIndexArray = null; // A partir de la position, les groupes : -1 simplifié et les autres dans mRegFiche.getGroupesDetaille(...)
	/**
	 * Page contents by key; always looked up through groupsIndexArray.
	 */
	protected TreeMap<Integer, ArrayList<DisplayableParametre>> mGroups = null;

	protected Context mCtx;

	protected Utilisateur mUtilisateur;

	public AbstractCardColleactionPagerAdapter(FragmentManager fm, Context ctx, Utilisateur utilisateur) {
		super(fm);
		mCtx = ctx;
		mUtilisateur = utilisateur;
	}

	public void setCarte(PojoCarte carte) {
		// A null card only clears mCarte; the previous groups and index list stay as they were.
		mCarte = null;
		if (carte != null) {
			mCarte = carte;
			groupsIndexArray = new ArrayList<Integer>();
			mRegFiche = LicenceManager.getInstance().getFicheFor(mCarte.Type);
			mGroups = new TreeMap<Integer, ArrayList<DisplayableParametre>>();
			addSimplifiedGroup();
			int offset = 0;
			if (carte.getMymoveo().isPresent()) {
				addMyMovEOGroup();
				// Shifts detailed keys up by one so they don't collide with MyMovEO's key 0.
				offset = 1;

			}
			addDetailedroup(offset);
			addCompletionGroup();
		}

	}

	private void addMyMovEOGroup() {
		groupsIndexArray.add(0);
		ArrayList<DisplayableParametre> displayMyMovEO = FicheManager.getDisplayMyMovEO((MyMovEOBeacon) mCarte.getMymoveo().get());
		mGroups.put(0, displayMyMovEO);
	}

	/**
	 * Gathers signature parameters named in neither the detailed nor the simplified registry
	 * groups. The page appears only if the user can see at least one of them, but the list also
	 * keeps the hidden ones. Its key, detailed count + 1, is always above every detailed key,
	 * which getPageTitle uses to label it.
	 */
	private void addCompletionGroup() {
		new RegGroupe().setLibelle("complements");
		ArrayList<DisplayableParametre> displayCompletement = new ArrayList<DisplayableParametre>();
		boolean shouldAddGrp = false;
		for (AbstractDescriptor descr : mCarte.Fiche.Signature) {
			if (descr instanceof Descriptor) {
				String paramName = ((Descriptor) descr).getClassOf().getNom();
				if (isNotInGroupe(paramName, mRegFiche.getGroupesDetaille()) && isNotInGroupe(paramName, mRegFiche.getGroupesSimplifie())) {
					DisplayableParametre displayParametre = FicheManager.getDisplayParametre(paramName, mCarte.Fiche);
					displayCompletement.add(displayParametre);
					if (FicheManager.canSee(displayParametre, mUtilisateur, mCarte))
						shouldAddGrp = true;
				}
			}
			else {
				// Any non-Descriptor entry is treated as DescriptorBoolValue; each of its names is
				// resolved, and unresolved names are skipped.
				for (BoolValue de : ((DescriptorBoolValue) descr).ClassOf) {
					Descriptor d = FicheManager.getDescriptor(de.getNom(), mCarte.Fiche);
					if (d == null)
						continue;
					String paramName = d.getClassOf().getNom();
					if (isNotInGroupe(paramName, mRegFiche.getGroupesDetaille()) && isNotInGroupe(paramName, mRegFiche.getGroupesSimplifie())) {
						DisplayableParametre displayParametre = FicheManager.getDisplayParametre(paramName, mCarte.Fiche);
						displayCompletement.add(displayParametre);
						if (FicheManager.canSee(displayParametre, mUtilisateur, mCarte))
							shouldAddGrp = true;
					}
				}
			}
		}
		if (shouldAddGrp) {
			groupsIndexArray.add(mRegFiche.getGroupesDetaille().size() + 1);
			mGroups.put(mRegFiche.getGroupesDetaille().size() + 1, displayCompletement);
		}
	}

	/**
	 * Each registry detailed group becomes a page only if a resolved parameter passes canSee.
	 * Skipped groups still consume their index, so key minus offset always points back at the
	 * registry group for the title. Example with MyMovEO and three groups where only 0 and 2 are
	 * visible: keys 1 and 3.
	 */
	private void addDetailedroup(int startResI) {
		for (int i = 0; (i < mRegFiche.getGroupesDetaille().size()); i++) {
			List<RegParameter> param = mRegFiche.getGroupesDetaille().get(i).getParameters();
			ArrayList<DisplayableParametre> displayParams = new ArrayList<DisplayableParametre>();
			boolean shouldAddGroup = false;
			// Parameters whose key resolves to no descriptor on this card are left out.
			for (int j = 0; (param != null) && (j < param.size()); j++) {
				RegParameter regParam = param.get(j);
				Descriptor d = FicheManager.getDescriptor(regParam.Key, mCarte.Fiche);
				if (d != null) {
					DisplayableParametre displayParametre = FicheManager.getDisplayParametre(d.getClassOf().getNom(), mCarte.Fiche);
					displayParametre.setRegParameter(regParam);
					displayParametre.Regex = regParam.regex;
					displayParams.add(displayParametre);
					if (FicheManager.canSee(displayParametre, mUtilisateur, mCarte))
						shouldAddGroup = true;
				}
			}
			if (shouldAddGroup) {
				groupsIndexArray.add(startResI + i);
				mGroups.put(startResI + i, displayParams);
			}
		}
	}

	/**
	 * Flattens every simplified registry group into one page: a label-only header entry, then that
	 * group's resolved parameters. There is no visibility check, and key -1 is always added, so
	 * position 0 exists even if the list is empty.
	 */
	private void addSimplifiedGroup() {
		ArrayList<DisplayableParametre> displaysSimple = new ArrayList<DisplayableParametre>();
		List<RegGroupe> regGroupes = mRegFiche.getGroupesSimplifie();
		for (int i = 0; (regGroupes != null) && (i < regGroupes.size()); i++) {
			RegGroupe regGroupe = regGroupes.get(i);
			displaysSimple.add(new DisplayableParametre(null, null, null, regGroupe.getLibelle()));
			List<RegParameter> param = regGroupe.getParameters();
			for (int j = 0; (param != null) && (j < param.size()); j++) {
				RegParameter regParam = param.get(j);
				Descriptor d = FicheManager.getDescriptor(regParam.Key, mCarte.Fiche);
				if (d != null) {
					DisplayableParametre displayParametre = FicheManager.getDisplayParametre(d.getClassOf().getNom(), mCarte.Fiche);
					displayParametre.setRegParameter(regParam);
					displayParametre.Regex = regParam.regex;
					displaysSimple.add(displayParametre);
				}
			}
		}
		groupsIndexArray.add(-1);
		mGroups.put(-1, displaysSimple);
	}

	/**
	 * Returns false for dateModification and auteur (any case), so those never reach the
	 * completion page. Otherwise it is true only if no parameter Key in iglGroups matches
	 * paramName ignoring case; the scan stops at the first match.
	 */
	private boolean isNotInGroupe(String paramName, List<RegGroupe> iglGroups) {
		boolean res = paramName.equalsIgnoreCase("dateModification") || paramName.equalsIgnoreCase("auteur");
		for (int i = 0; !res && (i < iglGroups.size()); i++) {
			RegGroupe igl = iglGroups.get(i);
			List<RegParameter> iglParams = igl.getParameters();
			for (int ii = 0; !res && (iglParams != null) && (ii < iglParams.size()); ii++) {
				res = paramName.equalsIgnoreCase(iglParams.get(ii).Key);
			}
		}
		return !res;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		if (position == 0)
			return mCtx.getResources().getString(R.string.tab_simple);
		if (mCarte.getMymoveo().isPresent() && position == 1)
			return "MyMovEO";
		// Example, MyMovEO present, three detailed groups, 0 and 2 visible, completion shown:
		// groupsIndexArray is [-1, 0, 1, 3, 4]. Position 3 gives key 3, so group 3 - 1 = 2;
		// position 4 gives key 4 > 3, so the completion title.
		int pos = position;
		int offset = 0;
		// groupsIndexArray holds MyMovEO's page too; its key 0 moves the detailed keys up by one.
		if (mCarte.getMymoveo().isPresent())
			offset = 1;
		if ((groupsIndexArray == null) || (pos >= groupsIndexArray.size()) || (groupsIndexArray.get(pos) > mRegFiche.getGroupesDetaille().size()))
			return mCtx.getResources().getString(R.string.tab_complements);
		return DisplayableParametre.getLibelleI18n(mRegFiche.getGroupesDetaille().get(groupsIndexArray.get(pos) - offset).getLibelle()); //$NON-NLS-1$
	}
}
