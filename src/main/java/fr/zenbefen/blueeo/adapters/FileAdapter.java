/*
 * Shows File entries in a picker, each row giving the file name with a music icon, or a folder
 * icon for directories. A null entry is allowed and is shown with the i18n_void string. setFiles
 * swaps the array that getCount, getItem and getView read, but it does not notify the list, so the
 * caller must trigger the redraw.
 */
package fr.zenbefen.blueeo.adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.zenbefen.R;

import java.io.File;

public class FileAdapter extends BaseAdapter {
    private File[] mFiles;
    private Activity mActivity;

    public FileAdapter(File[] files, Activity activity) {
        mFiles = files;
        mActivity = activity;
    }

    @Override
    public int getCount() {
        return mFiles.length;
    }

    @Override
    public Object getItem(int position) {
        return mFiles[position];
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A fresh row is inflated on every call and the recycled view is ignored, so the icon,
        // text style and text are always set from scratch.
        view = mActivity.getLayoutInflater().inflate(R.layout.spinner_file, null);
        Resources r = view.getContext().getResources();

        ImageView iv = view.findViewById(R.id.iv_picto);
        TextView tv = view.findViewById(R.id.tv_item);
        tv.setTextColor(Color.BLACK);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

        // This default icon is replaced below only when the entry is a directory.
        iv.setImageDrawable(r.getDrawable(R.drawable.mp3));

        if (mFiles[position] == null) {
            tv.setText(r.getString(R.string.i18n_void));
        } else {
            tv.setText(mFiles[position].getName());
            // Si c'est un repertoire, on affiche un autre picto
            if (mFiles[position].isDirectory()) {
                iv.setImageDrawable(r.getDrawable(R.drawable.collection));
            }
        }

        return view;
    }

    public void setFiles(File[] files) {
        mFiles = files;
    }

}
