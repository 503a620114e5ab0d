/*
 * Feeds a navigation drawer list with one row per label, each row a text view with a left-hand
 * icon and an enabled flag. The constructor reads the icons by index from a typed-array resource,
 * so that resource and the labels array must line up by position. Every row starts enabled;
 * setActive changes a row's flag, which both getView and isEnabled read.
 */
package fr.zenbefen.blueeo.adapters;

import android.app.Activity;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fr.zenbefen.R;

public class DrawerAdapter extends BaseAdapter {
    private Activity mActivity;
    private String[] mListValues;
    private int[] mDrawables;
    private boolean[] mActivesOrNot;

    public DrawerAdapter(Activity activity, String[] listValues, int drawables) {
        mActivity = activity;
        mListValues = listValues;
        mActivesOrNot = new boolean[mListValues.length];
        for (int i=0; i<mListValues.length; i++) {
            mActivesOrNot[i] = true;
        }

        mDrawables = new int[mListValues.length];
        // The drawables argument is the id of a typed-array resource; entry i gives the icon for
        // label i, and a missing entry yields 0, so that row shows no icon.
        TypedArray ta = mActivity.getResources().obtainTypedArray(drawables);
        for (int i=0; i<mListValues.length; i++) {
            int drawable = ta.getResourceId(i, 0);
            mDrawables[i] = drawable;
        }

        // The ids have already been copied into mDrawables, so the typed array can be released
        // here and must not be read afterwards.
        ta.recycle();
    }

    @Override
    public int getCount() {
        return mListValues.length;
    }

    @Override
    public Object getItem(int position) {
        return mListValues[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = mActivity.getLayoutInflater();

        // A recycled row is reused when the list passes one in, and a new row is inflated only
        // when none is given.
        if (view == null) {
            view = inflater.inflate(R.layout.drawer_list_item, null);
        }

        TextView textView = view.findViewById(R.id.tv_drawable);
        textView.setCompoundDrawablesWithIntrinsicBounds(mDrawables[position], 0, 0, 0);
        textView.setText(mListValues[position]);
        // This only greys the text; clicks are blocked through isEnabled below.
        textView.setEnabled(mActivesOrNot[position]);

        return view;
    }

    public void setActive(int position, boolean activeOrNot) {
        mActivesOrNot[position] = activeOrNot;
    }

    public boolean isEnabled(int position) {
        return mActivesOrNot[position];
    }

    /**
     * Returning false makes the list ask isEnabled for each row, which is what keeps rows switched
     * off by setActive from being clicked.
     */
    public boolean areAllItemsEnabled() {
        return false;
    }

}
