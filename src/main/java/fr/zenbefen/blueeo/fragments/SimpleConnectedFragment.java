/*
 * Shows a card's parameters as a single list by inflating fragment_simplevue and binding a
 * SimpleParametresAdapter to its ListView.
 */
package fr.zenbefen.blueeo.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import fr.zenbefen.R;
import fr.zenbefen.blueeo.adapters.SimpleParametresAdapter;

public class SimpleConnectedFragment extends AbstractConnectedFragment {

    private SimpleParametresAdapter mParametresAdapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragment_simplevue, container, false);

        ListView lstParametres = (ListView) view.findViewById(R.id.lv_simplevue);

        // The adapter is rebuilt every time the view is created, from whatever carte, displayables
        // and utilisateur hold at that moment.
        mParametresAdapter = new SimpleParametresAdapter(getActivity(),
                carte, displayables, utilisateur);

        lstParametres.setAdapter(mParametresAdapter);

        return view;
    }
}
