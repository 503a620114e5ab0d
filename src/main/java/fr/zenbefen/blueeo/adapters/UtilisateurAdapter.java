/*
 * Backs a spinner with a list of Utilisateur objects, showing each one's name in a single text
 * field. The list starts empty and is replaced as a whole by setUtilisateurList. The adapter is
 * built through injection with the Context that is used to inflate its rows.
 */
package fr.zenbefen.blueeo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import fr.zenbefen.R;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * A custom adapter to use with the spinner.
 */
public class UtilisateurAdapter extends BaseAdapter implements SpinnerAdapter {

    /**
     * Starting with an empty list makes getCount return 0 before any list is set.
     */
    private List<Utilisateur> utilisateurList = new ArrayList<>();
    private final Context context;

    @Inject
    public UtilisateurAdapter(Context context) {
        this.context = context;
    }

    public void setUtilisateurList(List<Utilisateur> utilisateurList) {
        // The reference is kept as given and no observers are notified, so the caller must refresh
        // the spinner and must not change the list behind its back.
        this.utilisateurList = utilisateurList;
    }

    @Override
    public int getCount() {
        return utilisateurList.size();
    }

    @Override
    public Object getItem(int position) {
        return utilisateurList.get(position);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    /**
     * BaseAdapter's default dropdown view calls this method, so the dropdown rows use the same
     * layout.
     */
    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);

        // A recycled view is reused when one is passed in, and a new one is inflated only
        // otherwise.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.spinner_ustilisateur, null);
        }

        TextView text = convertView.findViewById(R.id.field1);
        text.setText(utilisateurList.get(pos).getName());

        return convertView;
    }
}
