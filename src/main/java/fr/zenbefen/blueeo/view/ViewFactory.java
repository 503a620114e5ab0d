/*
 * Inflates one layout per row kind and returns the view with the given listener attached to its
 * clickable children. One listener per adapter therefore serves every row and must tell the clicks
 * apart by view id. Only the activity is kept; the user and card arguments are accepted but not
 * stored.
 */
package fr.zenbefen.blueeo.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import fr.zenbefen.R;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;

/**
 * Builds the rows of RecycleParametresAdapter and wires the clicks that its shared listeners
 * handle. The view holders set the iv_info listener and the text watcher themselves. The rows do
 * not depend on the user or the card.
 */
public class ViewFactory {

    private final Activity mActivity;

    public ViewFactory(Activity activity, Utilisateur utilisateur, PojoCarte pojoCarte) {
        this.mActivity = activity;
    }

    /**
     * Inflating with a null parent drops the layout root's own layout params, so RecyclerView
     * params are set here: full width, with the height taken from the content.
     */
    @SuppressLint("InflateParams")
    private View inflate(int layout) {
        View v = mActivity.getLayoutInflater().inflate(layout, null);
        v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return v;
    }

    public View getTitle() {
        return inflate(R.layout.fiche_title);
    }

    /**
     * The entry text and the star icon both go to the same listener, which tells them apart by id.
     */
    public View getChoixView(View.OnClickListener listener) {
        View v = inflate(R.layout.fiche_choix);
        v.findViewById(R.id.tv_saisie).setOnClickListener(listener);
        v.findViewById(R.id.iv_etoile).setOnClickListener(listener);
        return v;
    }

    /**
     * Only the star is clickable here; text entry is handled by the holder's text watcher.
     */
    public View getChaineView(View.OnClickListener listener) {
        View v = inflate(R.layout.fiche_chaine);
        v.findViewById(R.id.iv_etoile).setOnClickListener(listener);
        return v;
    }

    /**
     * In the range row the value text, the forward and rewind buttons and the star share the click
     * listener, while bar movements go to seekBarListener.
     */
    public View getRangeView(View.OnClickListener listener, SeekBar.OnSeekBarChangeListener seekBarListener) {
        View v = inflate(R.layout.fiche_range);
        v.findViewById(R.id.tv_value).setOnClickListener(listener);
        v.findViewById(R.id.ib_forward).setOnClickListener(listener);
        v.findViewById(R.id.ib_rewind).setOnClickListener(listener);
        v.findViewById(R.id.iv_etoile).setOnClickListener(listener);
        ((SeekBar) v.findViewById(R.id.sb_item)).setOnSeekBarChangeListener(seekBarListener);
        return v;
    }

    public View getAudioView(View.OnClickListener listener) {
        View v = inflate(R.layout.fiche_audio);
        v.findViewById(R.id.rl_audioclick).setOnClickListener(listener);
        v.findViewById(R.id.rl_download).setOnClickListener(listener);
        v.findViewById(R.id.iv_download).setOnClickListener(listener);
        v.findViewById(R.id.iv_etoile).setOnClickListener(listener);
        return v;
    }

    public View getBoolView(View.OnClickListener listener) {
        View v = inflate(R.layout.fiche_bool);
        v.findViewById(R.id.tv_saisie).setOnClickListener(listener);
        v.findViewById(R.id.iv_etoile).setOnClickListener(listener);
        return v;
    }
}
