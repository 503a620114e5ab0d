/*
 * Lets the user browse folders under the external storage root and pick one as an output
 * directory. The chosen location lives in currentFolderName as a path relative to that root.
 * onCreateDialog builds the first listing from it, and onItemClick rewrites it when the user goes
 * up or enters a folder. reload then rebuilds the list and the header from the new value. The
 * positive button hands the current value to the listener, while the negative button and a
 * back-cancel report a cancellation; setCurrentFolderName must be called before the dialog is
 * created to affect the first listing.
 */
package fr.zenbefen.blueeo.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import fr.zenbefen.R;
import fr.zenbefen.blueeo.adapters.FileAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DirectoriesDialogFrament extends DialogFragment
		implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener {

	/**
	 * Stays null unless setListener is called, and every callback is skipped while it is null.
	 */
	private OnDirecoryChoosedListener listener = null;

	private FileAdapter mAdapter;
	private View mDialogView;

	/**
	 * Path relative to the external storage root. Null and "" both resolve to the root itself, and
	 * going up can leave a leading slash such as "/a".
	 */
	private String currentFolderName;


	public DirectoriesDialogFrament() {

	}

	public void setListener(OnDirecoryChoosedListener listener) {
		this.listener = listener;
	}

	public void setCurrentFolderName(String currentFolderName) {
		this.currentFolderName = currentFolderName;
	}

	@Override
	@SuppressLint("InflateParams")
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		LayoutInflater inflater = getActivity().getLayoutInflater();
		File[] liste;
		// With a null name this resolves to the root plus a trailing slash. A missing folder is
		// created when possible so there is something to list.
		File rep = new File(Environment.getExternalStorageDirectory().getPath() + "/"
				+ (null == currentFolderName ? "" : currentFolderName));
		if (!rep.exists()) {
			rep.mkdirs();
		}
		liste = rep.listFiles();
		// listFiles returns null when the path is not a readable directory, so the listing falls
		// back to an empty array.
		if (null == liste) {
			liste = new File[0];
		}
		List<File> directories = new ArrayList<>();
		for (int i = 0; i < liste.length; i++) {
			File file = liste[i];
			// Only directories are offered, names starting with a dot are dropped, and the order
			// is whatever listFiles returns.
			if (file.isDirectory()) {
				if (!file.getName().startsWith(".")) directories.add(file);
			}
		}
		// Slot 0 is reserved for "..", which onItemClick recognises by position rather than by its
		// path. For example, three folders give an array of four.
		File[] items = new File[directories.size() + 1];
		items[0] = new File("..");
		int i = 1;
		for (File dir : directories) {
			items[i] = dir;
			i++;
		}

		mDialogView = inflater.inflate(R.layout.dialog_directorypicker, null);
		ListView lv = (ListView) mDialogView.findViewById(R.id.lv_dialog);
		mAdapter = new FileAdapter(items, getActivity());
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(this);
		TextView tv = (TextView) mDialogView.findViewById(R.id.tv_headline);
		// The header shows "aucun" only while the name is null; an empty name shows an empty
		// label.
		tv.setText("Répertoire actuel : aucun");
		if (null != currentFolderName) {
			tv.setText("Répertoire actuel : " + currentFolderName);
		}


		AlertDialog.Builder nAlert = new AlertDialog.Builder(getActivity());
		nAlert.setView(mDialogView);
		nAlert.setTitle("Choisissez le répertoire de sortie :");

		// Add action buttons
		nAlert.setPositiveButton(R.string.btn_valider, this);
		nAlert.setNegativeButton(R.string.btn_cancel, this);

		nAlert.create();
		return nAlert.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// The cancellation is reported and the dialog dismissed only when a listener is set.
		super.onCancel(dialog);
		if (null != listener) {
			listener.OnDirecoryCanceled();
			dismissAllowingStateLoss();
		}
	}

	/**
	 * Position 0 moves up one level unless already at the root (null or empty name); any other
	 * position enters that folder. Take a root of /sdcard. From "a/b", going up gives the parent
	 * /sdcard/a, and cutting the root's length leaves "/a". Tapping /sdcard/a/c cuts the root plus
	 * its slash and leaves "a/c". Both branches end with reload.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		if (i == 0) {
			if (null != currentFolderName && currentFolderName.length() > 0) {
				File rep = new File(Environment.getExternalStorageDirectory().getPath() + "/" + currentFolderName);
				rep = rep.getParentFile(); // Up
				currentFolderName = rep.getPath();
				currentFolderName = currentFolderName.substring(
						Environment.getExternalStorageDirectory().getPath().length(), currentFolderName.length());
				reload();
			}
		} else {
			currentFolderName = ((File) mAdapter.getItem(i)).getPath();
			// A path equal to the root maps to "", because cutting one character past the root
			// would run beyond the end of the string.
			if (!currentFolderName.equalsIgnoreCase(Environment.getExternalStorageDirectory().getPath())) {
				currentFolderName = currentFolderName.substring(
						Environment.getExternalStorageDirectory().getPath().length() + 1, currentFolderName.length());
			} else {
				currentFolderName = "";
			}
			reload();
		}
	}

	/**
	 * Repeats the listing steps of onCreateDialog for the new folder without creating it, and
	 * installs a fresh adapter on the same list view. mDialogView must already exist, so this only
	 * works after onCreateDialog.
	 */
	private void reload() {


		File[] liste;
		File rep = new File(Environment.getExternalStorageDirectory().getPath() + "/" + currentFolderName);
		liste = rep.listFiles();
		if (null == liste) {
			liste = new File[0];
		}
		List<File> directories = new ArrayList<>();
		for (int i = 0; i < liste.length; i++) {
			File file = liste[i];
			if (file.isDirectory()) {
				if (!file.getName().startsWith(".")) directories.add(file);
			}
		}
		File[] items = new File[directories.size() + 1];
		items[0] = new File("..");
		int i = 1;
		for (File dir : directories) {
			items[i] = dir;
			i++;
		}


		ListView lv = (ListView) mDialogView.findViewById(R.id.lv_dialog);
		mAdapter = new FileAdapter(items, getActivity());
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(this);
		TextView tv = (TextView) mDialogView.findViewById(R.id.tv_headline);
		tv.setText("Répertoire actuel : aucun");
		if (null != currentFolderName) {
			tv.setText("Répertoire actuel : " + currentFolderName);
		}
	}

	/**
	 * Positive passes currentFolderName as it is, so the listener may receive null, "" for the
	 * root, or a relative path; this branch always dismisses. Negative dismisses and reports the
	 * cancellation only when a listener is set.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				if (null != listener) {
					listener.OnDirecoryChoosed(currentFolderName);
				}
				dismissAllowingStateLoss();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				if (null != listener) {
					dismissAllowingStateLoss();
					listener.OnDirecoryCanceled();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Callbacks for the picked folder, relative to the external storage root, and for a
	 * cancellation.
	 */
	public interface OnDirecoryChoosedListener {
		void OnDirecoryChoosed(String folder);

		void OnDirecoryCanceled();
	}
}
