/*
 * Shows the files and folders under the external storage root so the user can pick one file. The
 * files can be narrowed by a regex filter, and an empty choice can be offered. listFiles builds
 * the sorted entries and the autocomplete names from currentFolderName. onCreateDialog wires the
 * list, the autocomplete box and a title from buildTitle. onItemClick either navigates through
 * onDirectoryClick and reload, or hands the chosen file to the listener and dismisses. setFiltre,
 * setFolder and hasVoidItem must be set before creation to affect the first listing.
 */
package fr.zenbefen.blueeo.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import fr.zenbefen.R;
import fr.zenbefen.blueeo.adapters.FileAdapter;
import fr.zenbefen.blueeo.services.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class FilePickerDialog extends DialogFragment implements AdapterView.OnItemClickListener {

	private FilePickedListener listener = null;

	private FileAdapter mAdapter;
	private View mDialogView;

	/**
	 * When true, a null entry sits right after "..", and picking it reports null to onFilePicked.
	 */
	public boolean hasVoidItem = false;
	/**
	 * Regex matched with String.matches against the whole lowercased file name; directories bypass
	 * it.
	 */
	private String filtre;
	/**
	 * Relative to the external storage root; "" is the root itself.
	 */
	private String currentFolderName = "";

	private final static String TAG = FilePickerDialog.class.getName();

	public FilePickerDialog() {
	}

	public void setFiltre(String filtre) {
		this.filtre = filtre;
	}

	public void setFolder(String currentFolderName) {
		this.currentFolderName = currentFolderName;
	}

	@Override
	@SuppressLint("InflateParams")
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		mDialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_filepicker, null);
		ListView lv = (ListView) mDialogView.findViewById(R.id.lv_dialog);
		lv.setOnItemClickListener(this);
		File[] items;
		// Both lists are filled by listFiles, and listeFiltered is captured by the autocomplete
		// handler below.
		final List<File> listeFiltered = new ArrayList<>();
		final ArrayList<String> filesLabelToFind = new ArrayList<>();
		items = listFiles(listeFiltered, filesLabelToFind);
		mAdapter = new FileAdapter(items, getActivity());
		lv.setAdapter(mAdapter);
		TextView tv = (TextView) mDialogView.findViewById(R.id.tv_headline);
		tv.setText("Répertoire actuel : aucun");
		if (null != currentFolderName && currentFolderName.length() > 0) {
			tv.setText("Répertoire actuel : " + currentFolderName);
		}

		AutoCompleteTextView acTexte = (AutoCompleteTextView) mDialogView.findViewById(R.id.atv_dialog);
		ArrayAdapter completionAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, filesLabelToFind);
		acTexte.setAdapter(completionAdapter);
		// Suggestions are plain names, so the selected text is mapped back to a File by exact name
		// among the non-directory entries. The first match is reported and the dialog closed.
		acTexte.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String selectedString = ((TextView) view).getText().toString();
				for (File aListeFiltered : listeFiltered) {
					File file = aListeFiltered;
					if (file.isDirectory())
						continue;
					if (file.getName().equals(selectedString)) {
						Log.v(TAG, "File choosed : " + file.getName());
						listener.onFilePicked(file);
						dismissAllowingStateLoss();
						break;
					}
				}
			}
		});
		final String title = buildTitle();

		AlertDialog.Builder nAlert = new AlertDialog.Builder(getActivity());
		nAlert.setTitle(title);
		nAlert.setView(mDialogView);
		nAlert.create();
		return nAlert.create();
	}

	/**
	 * "title" holds a string resource id. If "argNbr" is present, that many strings "arg0",
	 * "arg1", ... are passed to String.format, with missing ones read as "". For example, argNbr 2
	 * with only arg0 "x" formats the resource with ("x", ""). Without arguments or without
	 * "title", the tv_pick_licence string is used.
	 */
	private String buildTitle() {
		// Est-ce que l'on utilise la transmission de paramètres du buider ?
		final String title;
		Bundle args = getArguments();
		if (null != args && args.containsKey("title")) {
			int id;
			id = args.getInt("title", R.string.tv_pick_licence);
			if (args.containsKey("argNbr")) {
				int argNbr = args.getInt("argNbr", 0);
				Object[] argObj = new Object[argNbr];
				for (int i = 0; i < argNbr; i++) {
					argObj[i] = args.getString("arg" + i, "");
				}
				title = String.format(getResources().getString(id), argObj);
			} else {
				title = getResources().getString(id);
			}
		} else {
			title = getResources().getString(R.string.tv_pick_licence);
		}
		return title;
	}

	/**
	 * @param listeFiltered  must be empty when submitted
	 * @param filesLabelToFind must be empty when submitted
	 */
	private File[] listFiles(List<File> listeFiltered, List<String> filesLabelToFind) {
		File[] items;
		// A missing folder is created when possible; a null listing just leaves both output lists
		// empty.
		File rep = new File(Environment.getExternalStorageDirectory().getPath() + "/" + currentFolderName);
		if (!rep.exists()) {
			rep.mkdirs();
		}

		File[] liste = rep.listFiles();
		// The loop condition also guards against a null listing.
		for (int i = 0; liste != null && i < liste.length; i++) {
			if (liste[i].isDirectory()) {
				listeFiltered.add(liste[i]);
			} else if (StringUtils.isNullOrEmpty(filtre) || liste[i].getName().toLowerCase(Locale.getDefault()).matches(filtre)) {
				listeFiltered.add(liste[i]);
			}
		}
		// Folders come first, then files, and each group is ordered by lowercased name.
		Collections.sort(listeFiltered, new Comparator<File>() {
			@Override
			public int compare(File file, File file2) {
				if (file.isDirectory() && file2.isDirectory()) {
					return file.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
				} else if (file.isDirectory()) {
					return -1;
				} else if (file2.isDirectory()) {
					return 1;
				} else {
					return file.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
				}
			}
		});
		// For example, two folders and three files with hasVoidItem set give seven slots: "..",
		// null, the two folders, then the three files. Without the void item there are six slots.
		if (hasVoidItem) {
			items = new File[listeFiltered.size() + 2];
			items[0] = new File("..");
			items[1] = null;
			int j = 2;
			for (File fileFiltered : listeFiltered) {
				items[j] = fileFiltered;
				j++;
			}
		} else {
			items = new File[listeFiltered.size() + 1];
			items[0] = new File("..");
			int j = 1;
			for (File file : listeFiltered) {
				items[j] = file;
				j++;
			}
		}
		// Only file names go into the suggestions, in the same sorted order.
		for (File a : listeFiltered) {
			if (!a.isDirectory()) {
				filesLabelToFind.add(a.getName());
			}
		}
		return items;
	}

	/**
	 * A non-null directory entry goes to onDirectoryClick. Anything else, including the null void
	 * item, is reported to the listener and the dialog dismissed, and nothing happens when no
	 * listener is set.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		File file = (File) mAdapter.getItem(i);
		if (null != file && file.isDirectory()) {
			onDirectoryClick(adapterView, view, i, l);
		} else {
			if (null != listener) {
				if (null == file) {
					Log.v(TAG, "File choosed : None");
				} else {
					Log.v(TAG, "File choosed : " + file.getName());
				}
				listener.onFilePicked(file);
				dismissAllowingStateLoss();
			}
		}
	}

	/**
	 * Position 0 goes up unless already at the root. With a root of /sdcard, "a/b" becomes "/a"
	 * because the parent keeps its leading slash, and one level below the root becomes "". Other
	 * positions enter the tapped folder by cutting the root and its slash, so /sdcard/a/c becomes
	 * "a/c".
	 */
	private void onDirectoryClick(AdapterView<?> adapterView, View view, int i, long l) {
		if (i == 0) {
			if (currentFolderName.length() > 0) {
				File rep = new File(Environment.getExternalStorageDirectory().getPath() + "/" + currentFolderName);
				rep = rep.getParentFile();
				currentFolderName = rep.getPath();
				currentFolderName = currentFolderName.substring(
						Environment.getExternalStorageDirectory().getPath().length(), currentFolderName.length());

				reload();
			}
		} else {
			currentFolderName = ((File) mAdapter.getItem(i)).getPath();
			// A path equal to the root becomes "", because cutting one character past the root
			// would run beyond the string.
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
	 * Updates the existing adapter in place. Rebuilding with "..", the void item, sorting and the
	 * autocomplete refresh happen on every reload.
	 */
	private void reload() {
		List<String> filesLabelToFind = new ArrayList<>();
		// A throwaway list receives the entries; only the returned array and the name suggestions
		// are used here.
		File[] liste = listFiles(new ArrayList<File>(), filesLabelToFind);
		AutoCompleteTextView acTexte = (AutoCompleteTextView) mDialogView.findViewById(R.id.atv_dialog);
		ArrayAdapter completionAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, filesLabelToFind);
		acTexte.setAdapter(completionAdapter);

		ListView lv = (ListView) mDialogView.findViewById(R.id.lv_dialog);
		mAdapter.setFiles(liste);
		mAdapter.notifyDataSetChanged();
		// Scrolls back to the top so the new folder starts at "..".
		lv.setSelection(0);
		TextView tv = (TextView) mDialogView.findViewById(R.id.tv_headline);
		tv.setText("Répertoire actuel : aucun");
		if (null != currentFolderName && currentFolderName.length() > 0) {
			tv.setText("Répertoire actuel : " + currentFolderName);
		}
	}

	public void setListener(FilePickedListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (null != listener) {
			listener.onCancel();
			dismissAllowingStateLoss();
		}
	}

	/**
	 * onFilePicked may receive null when the void item is chosen.
	 */
	public interface FilePickedListener {
		void onCancel();

		void onFilePicked(File file);
	}
}
