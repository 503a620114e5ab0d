/*
 * Builds the read-only list of a card's parameters, mixing section titles with label and value
 * rows. loadParams filters the full parameter list into the visible list: it keeps the parameters
 * that FicheManager.canSee allows for the user and card, and drops any title that has no visible
 * parameter after it. getCount, getItem and getView all read that filtered list, so loadParams
 * must run again whenever the user or the card changes.
 */
package fr.zenbefen.blueeo.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fr.zenbefen.R;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.eop.parametres.AbstractRange;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.services.fiche.FicheManager;
import fr.zenbefen.blueeo.services.model.DisplayableParametre;
import fr.zenbefen.blueeo.services.utils.VersionUtils;

import java.util.ArrayList;
import java.util.List;

public class SimpleParametresAdapter extends BaseAdapter {

    private static final String TAG = SimpleParametresAdapter.class.getName();
    private Activity mActivity;
    private PojoCarte mCarte;
    private Utilisateur mUtilisateur;
    private ArrayList<DisplayableParametre> mParameters;
    /**
     * This is the filtered copy that loadParams rebuilds, and every list position refers to it
     * rather than to mParameters.
     */
    private List<DisplayableParametre> mVisibleParameters;

    public SimpleParametresAdapter (Activity activity, PojoCarte carte, ArrayList<DisplayableParametre> parameters, Utilisateur utilisateur) {
        mActivity = activity;
        mCarte = carte;
        mUtilisateur = utilisateur;
        mVisibleParameters = new ArrayList<>();
        mParameters = parameters;

        loadParams();
    }

    /**
     * Returns true only when the visible count has changed; for example, if 5 rows before become 5
     * different rows, it returns false even though the content differs.
     */
    public boolean loadParams () {
        int oldSize = mVisibleParameters.size();
        mVisibleParameters.clear();
        DisplayableParametre title = null;
        int titleSubParams = 0;

        for (DisplayableParametre param : mParameters) {
            Log.v(TAG, "add "+param.getKey());

            // On gère les titres
            if (param.getSignature() == null) {
                // On supprime le titre précédent si aucun parametre attaché
                if (title != null && titleSubParams == 0) {
                    // titleSubParams counts only the visible parameters since the last title. For
                    // example, [T1, a hidden, T2, b visible] gives: T1 added, a skipped, T1
                    // removed on reaching T2, then T2 and b added, so the result is [T2, b].
                    mVisibleParameters.remove(title);
                }

                // On ajoute le nouveau titre
                mVisibleParameters.add(param);
                titleSubParams = 0;
                title = param;
            }

            // On ajoute le libellé et la valeur si autorisé
            else if (FicheManager.canSee(param, mUtilisateur, mCarte)) {
                mVisibleParameters.add(param);
                titleSubParams++;
            }
        }
        // On supprime le titre précédent si aucun parametre attaché
        if (title != null && titleSubParams == 0) {
            mVisibleParameters.remove(title);
        }

        int newSize = mVisibleParameters.size();
        return newSize != oldSize;
    }

    @Override
    public int getCount() {
        return mVisibleParameters.size();
    }

    @Override
    public Object getItem(int i) {
        return mVisibleParameters.get(i);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        new TextView(mActivity);
        DisplayableParametre param = mVisibleParameters.get(i);

        // C'est un titre, on l'affiche differement
        if (param.getSignature() == null) {
            // A title row shows the internationalised label found from the parameter's key, in its
            // own layout.
            String libelle = DisplayableParametre.getLibelleI18n(param.getKey());
            return getTitle(libelle);
        }

        return getView(param);
    }

    @SuppressLint("InflateParams")
    private View getTitle (String label) {
        View v = mActivity.getLayoutInflater().inflate(R.layout.fiche_title, null);
        ((TextView)v.findViewById(R.id.tv_title)).setText(label);

        return v;
    }

    @SuppressLint("InflateParams")
    private View getView (DisplayableParametre dp) {
        // The row is inflated with no parent, so the root layout parameters from the XML are not
        // applied.
        View v = mActivity.getLayoutInflater().inflate(R.layout.fiche_readonly, null);
        TextView t = v.findViewById(R.id.tv_item);
        t.setTextColor(Color.BLACK);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        t.setText(dp.getLibelle());

        t = v.findViewById(R.id.tv_value);
        t.setTextColor(Color.BLACK);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        String value = dp.getValue(mActivity);

        if (dp.getParam() instanceof AbstractRange) {
            AbstractRange range = (AbstractRange)dp.getParam();
            // When VersionUtils.isVolume8db holds for this range and card, the displayed number is
            // lowered by 8; for example, a value of "20" is shown as "12".
            if (VersionUtils.isVolume8db(range, mCarte)) {
                try {
                    value = Long.toString(Long.parseLong(value) - 8);
                } catch (Throwable th) {
                    // A priori une value non numerique, on ne modifie rien
                }
            }
        }

        t.setText(value);

        return v;
    }
}
