/*
 * Hosts the parameter screen for a connected card: it builds a RecyclerView adapter over the
 * card's sheet, pushes edits back into the sheet, and offers an options menu of card operations.
 * Menu clicks are first checked against the licence registry and the user's level, then either
 * start a background ProcessTask or TerminalTask, or open dialogs to import or export templates.
 * While a task runs, the shared alertDialog field holds one progress dialog; the progress, prompt
 * and end callbacks update it, and the end callbacks dismiss it. The card, displayables and user
 * are saved to and restored from the instance state bundle so that the adapter is rebuilt with the
 * same data.
 */
package fr.zenbefen.blueeo.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zenbefen.R;
import fr.zenbefen.blueeo.BlueEOApplication;
import fr.zenbefen.blueeo.IhmSettingsActivity;
import fr.zenbefen.blueeo.ProcessTask;
import fr.zenbefen.blueeo.SearchActivity;
import fr.zenbefen.blueeo.TerminalTask;
import fr.zenbefen.blueeo.access.Access;
import fr.zenbefen.blueeo.access.bt.communication.AccessFactory;
import fr.zenbefen.blueeo.adapters.RecycleParametresAdapter;
import fr.zenbefen.blueeo.data.obj.BytesTools;
import fr.zenbefen.blueeo.domain.eop.MyMovEOBeacon;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.eop.parametres.Audio;
import fr.zenbefen.blueeo.domain.eop.parametres.AudioFile;
import fr.zenbefen.blueeo.domain.eop.parametres.Parametre;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.domain.licence.registry.RegFiche;
import fr.zenbefen.blueeo.domain.licence.registry.RegGroupe;
import fr.zenbefen.blueeo.domain.licence.registry.RegParameter;
import fr.zenbefen.blueeo.services.AbstractApplication;
import fr.zenbefen.blueeo.services.exceptions.FlashProcessException;
import fr.zenbefen.blueeo.services.exceptions.TemplateNoMatchException;
import fr.zenbefen.blueeo.services.fiche.FicheManager;
import fr.zenbefen.blueeo.services.fiche.ModeleEO36Parser;
import fr.zenbefen.blueeo.services.fiche.ModeleXMLParser;
import fr.zenbefen.blueeo.services.fiche.ProfilCSVParser;
import fr.zenbefen.blueeo.services.licence.LicenceManager;
import fr.zenbefen.blueeo.services.model.DisplayableParametre;
import fr.zenbefen.blueeo.services.model.validator.FicheValidator;
import fr.zenbefen.blueeo.services.process.Process;
import fr.zenbefen.blueeo.services.process.Process.ErrorType;
import fr.zenbefen.blueeo.services.process.ProcessFactory;
import fr.zenbefen.blueeo.services.process.Terminal;
import fr.zenbefen.blueeo.services.process.flash.IFlashProcess;
import fr.zenbefen.blueeo.services.process.logs.ILogProcess;
import fr.zenbefen.blueeo.services.utils.Util;
import fr.zenbefen.blueeo.utils.DialogUtils;
import fr.zenbefen.blueeo.view.FilePickerDialog;
import fr.zenbefen.blueeo.view.ProgressDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class ConnectedFragment extends AbstractConnectedFragment implements RecycleParametresAdapter.ValueChangeListener,
		ProcessTask.ProcessTaskListener, TerminalTask.TerminalTaskListener {

	/**
	 * Folder for saved templates, relative to the external storage root; both exportTemplate and
	 * openTemplate build their directory from it.
	 */
	public static String MODELE_PATH = "/BlueEO/modeles";

	private static final String TAG = ConnectedFragment.class.getName();

	/**
	 * Supplied by the hosting SearchActivity in onAttach; used to reconnect, disconnect, export,
	 * and to refresh after a flash.
	 */
	private SearchFragment.onConnectCardListener mListener;
	private FicheValidator ficheValidator = new FicheValidator();

	/**
	 * Created in onCreateView, so onResume, onPause and the reload calls depend on onCreateView
	 * having run first.
	 */
	private RecycleParametresAdapter mParametresAdapter = null;
	/**
	 * Holds the single progress dialog for the task now running; each task launch replaces it, and
	 * onProcessEnd, onTerminalEnd or a cancelled prompt dismiss it and set it back to null.
	 */
	private ProgressDialog alertDialog = null;
	private boolean mIsVisibleToUser = false;
	/**
	 * One-shot flag read from the "checkIntegrity" argument; onResume clears it after showing the
	 * validation dialog once.
	 */
	private boolean mCheckIntegrity = false;

	private ProcessFactory processFactory;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = ((SearchActivity) activity).getConnectCardListener();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement onConnectCardListener");
		}
	}

	public ConnectedFragment() {
		// The cast requires the application singleton to be a BlueEOApplication; its component is
		// handed to the ProcessFactory used by every process-based menu action.
		BlueEOApplication app = (BlueEOApplication) AbstractApplication.getInstance();
		processFactory = new ProcessFactory(app.getApplicationComponent());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inherited card, displayable and user fields are restored from the bundle before the
		// adapter is created, so the new adapter sees the saved values and not null ones.
		setHasOptionsMenu(true);
		Bundle b = getArguments();
		if (b != null) {
			mCheckIntegrity = b.getBoolean("checkIntegrity", false);
		}

		if (savedInstanceState != null && savedInstanceState.get("carte") != null) {
			carte = (PojoCarte) savedInstanceState.getSerializable("carte");
		}
		if (savedInstanceState != null && savedInstanceState.get("displayables") != null) {
			displayables = (ArrayList<DisplayableParametre>) savedInstanceState.getSerializable("displayables");
		}
		if (savedInstanceState != null && savedInstanceState.get("utilisateur") != null) {
			utilisateur = (Utilisateur) savedInstanceState.getSerializable("utilisateur");
		}
		if (savedInstanceState != null && savedInstanceState.get("mIsVisibleToUser") != null) {
			mIsVisibleToUser = savedInstanceState.getBoolean("mIsVisibleToUser");
		}
		// After any restore the activity menu is rebuilt, because onCreateOptionsMenu picks the
		// menu resource from the restored card's generation.
		if (savedInstanceState != null) {
			getActivity().invalidateOptionsMenu();
		}

		View rootView = inflater.inflate(R.layout.fragment_connected, container, false);

        RecyclerView mRecyclerView = (RecyclerView) rootView.findViewById(R.id.rv_simplevue);

		mParametresAdapter = new RecycleParametresAdapter((SearchActivity) getActivity(), carte, displayables, utilisateur);
		mRecyclerView.setAdapter(mParametresAdapter);
		RecyclerView.LayoutManager lm = new LinearLayoutManager(getActivity());
		mRecyclerView.setLayoutManager(lm);

		// Parameters load here only when the fragment is already visible; otherwise
		// setUserVisibleHint loads them when the page is shown.
		if (mIsVisibleToUser) {
			mParametresAdapter.loadParams();
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers for value changes while resumed; onPause removes the same listener, so edits
		// reach the sheet only between these two calls.
		mParametresAdapter.getListeners().add(this);
		// The message list always starts with the lib_modified text, looked up by name, and then
		// holds one entry per validation error, for example 2 errors give 3 lines. The dialog
		// shows only when an integrity check was requested and at least one error exists.
		List<String> errors = ficheValidator.validate(carte, false, utilisateur);
		List<String> messages = new ArrayList<String>();
		int id = getResources().getIdentifier("lib_modified", "string", getActivity().getPackageName());
		messages.add(getResources().getString(id));
		messages.addAll(errors);
		if (mCheckIntegrity && errors.size() > 0) {
			android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(getActivity());
			if (messages.size() == 1) {
				alert.setMessage(messages.get(0));
			} else {
				String[] mess = new String[messages.size()];
				for (int i = 0; i < mess.length; i++) {
					mess[i] = messages.get(i);
				}
				alert.setItems(mess, null);
			}
			AlertDialog dialog = alert.create();
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);

			dialog.show();
			mCheckIntegrity = false;
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The flag is stored even before the view exists, so onCreateView can decide whether to
		// load parameters on creation.
		mIsVisibleToUser = isVisibleToUser;
		if (mParametresAdapter != null && mIsVisibleToUser) {
			mParametresAdapter.loadParams();
			mParametresAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mParametresAdapter.getListeners().remove(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones read back in onCreateView.
		outState.putSerializable("carte", carte);
		outState.putSerializable("displayables", displayables);
		outState.putSerializable("utilisateur", utilisateur);
		outState.putBoolean("mIsVisibleToUser", mIsVisibleToUser);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// The three level checks add up: a user below level 3 loses all items hidden by each
		// check, and a level-4 user loses only the three terminal items. Each lookup is
		// null-checked because some menu resources do not contain every item.
		if (utilisateur.getLevel() < 5) {
			MenuItem item = menu.findItem(R.id.action_tfatreset);
			if (item != null) {
				item.setVisible(false);
			}
			item = menu.findItem(R.id.action_tlogreset);
			if (item != null) {
				item.setVisible(false);
			}
			item = menu.findItem(R.id.action_treset);
			if (item != null) {
				item.setVisible(false);
			}
		}
		if (utilisateur.getLevel() < 4) {
			MenuItem item = menu.findItem(R.id.action_logreset);
			if (item != null) {
				item.setVisible(false);
			}
			item = menu.findItem(R.id.action_flash);
			if (item != null) {
				item.setVisible(false);
			}

			item = menu.findItem(R.id.action_tfatreset);
			if (item != null) {
				item.setVisible(false);
			}

			item = menu.findItem(R.id.action_reset);
			if (item != null) {
				item.setVisible(false);
			}
			item = menu.findItem(R.id.action_treset);
			if (item != null) {
				item.setVisible(false);
			}
			item = menu.findItem(R.id.action_tlogreset);
			if (item != null) {
				item.setVisible(false);
			}

			item = menu.findItem(R.id.action_logreset);
			if (item != null) {
				item.setVisible(false);
			}
		}
		if (utilisateur.getLevel() < 3) {
			MenuItem item = menu.findItem(R.id.action_valider);
			if (item != null) {
				item.setVisible(false);
			}
			item = menu.findItem(R.id.action_open);
			if (item != null) {
				item.setVisible(false);
			}
			item = menu.findItem(R.id.action_save);
			if (item != null) {
				item.setVisible(false);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu resource depends on the card generation; a null card or any other generation
		// falls back to the older menu.
		if (carte != null && (carte.generation == PojoCarte.Generation.EOPLUS || carte.generation == PojoCarte.Generation.NAVIGUEOX)) {
			inflater.inflate(R.menu.connected, menu);
		} else if (carte != null && carte.generation == PojoCarte.Generation.EO36V3) {
			inflater.inflate(R.menu.connected_eo36c, menu);
		} else {
			inflater.inflate(R.menu.connected_oldeo36, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The full resource name of the clicked item is the key into the registry's action map,
		// whose values are parsed as integer levels; a non-numeric value makes parseInt throw
		// NumberFormatException.
		String actionResName = getResources().getResourceName(item.getItemId());
		Log.v(TAG, "action " + actionResName + " is required");
		RegFiche regFiche = LicenceManager.getInstance().getFicheFor(carte.Type);
		if (regFiche != null && regFiche.getActions().containsKey(actionResName)) {
			// For example, a required level of 4 with a user at level 3 shows the err_level alert
			// and returns false, while an action missing from the map is allowed.
			int level = Integer.parseInt(regFiche.getActions().get(actionResName));
			if (level <= utilisateur.getLevel()) {
				Log.v(TAG, "action allowed");
			} else if (getActivity() != null) {
				Log.v(TAG, "action forbidden");
				DialogUtils.showAlert(getActivity(), R.string.err_level);
				return false;

			}
		} else {
			Log.v(TAG, "action alowed by default");
		}

        int i = item.getItemId();
		if (i == R.id.action_refresh) {
			// Actions that talk to the card are skipped when the serial equals "FAKE", ignoring
			// case, and the click is still reported as handled with false.
			if (!carte.Serial.equalsIgnoreCase("FAKE")) {
				mListener.onConnectCard(carte);
			}
			return false;
		} else if (i == R.id.action_search) {
			mListener.onDisconnect();
			return false;
		} else if (i == R.id.action_valider) {
			if (!carte.Serial.equalsIgnoreCase("FAKE")) {
				mListener.onExport(carte.Id);
			}
			return false;
		} else if (i == R.id.action_logs) {
			if (!carte.Serial.equalsIgnoreCase("FAKE")) {
				readLogs();
			}
			return false;
		} else if (i == R.id.action_reset) {
			if (!carte.Serial.equalsIgnoreCase("FAKE")) {
				resetModule();
			}
			return false;
		} else if (i == R.id.action_activate) {
			if (!carte.Serial.equalsIgnoreCase("FAKE")) {
				declencherModule();
			}
			return false;
		} else if (i == R.id.action_info) {
			if (!carte.Serial.equalsIgnoreCase("FAKE")) {
				infos();
			}
			return false;
		} else if (i == R.id.action_flash) {
			if (!carte.Serial.equalsIgnoreCase("FAKE")) {
				majFirmware();
			}
			return false;
		} else if (i == R.id.action_save) {
			exportTemplate();
			return false;
		} else if (i == R.id.action_open) {
			openTemplate();
			return false;
		} else if (i == R.id.action_logreset) {
			if (!carte.Serial.equalsIgnoreCase("FAKE")) {
				resetlog();
			}
			return false;
		} else if (i == R.id.action_tfatreset) {
			if (!carte.Serial.equalsIgnoreCase("FAKE")) {
				// Terminal commands are passed as plain text to a Terminal run by a TerminalTask;
				// only onTerminalEnd dismisses the progress dialog shown here.
				alertDialog = new ProgressDialog();
				alertDialog.show(getFragmentManager(), "PROGRESS");
				Access access = AccessFactory.getAccess(carte, getActivity().getApplicationContext(), LicenceManager.getInstance().getLicence(),
						AbstractApplication.getInstance().getRegions());
				Terminal p = new Terminal("FAT ERASE", access, getActivity());
				TerminalTask t = new TerminalTask();
				t.addListener(this);
				t.execute(p);
			}
			return false;
		} else if (i == R.id.action_tlogreset) {
			if (!carte.Serial.equalsIgnoreCase("FAKE")) {
				// This branch checks level 5 again on top of the registry check done above.
				if (5 <= utilisateur.getLevel()) {
					alertDialog = new ProgressDialog();
					alertDialog.show(getFragmentManager(), "PROGRESS");

					Access access = AccessFactory.getAccess(carte, getActivity().getApplicationContext(), LicenceManager.getInstance().getLicence(),
							AbstractApplication.getInstance().getRegions());
					Terminal p = new Terminal("LOG_CLEAR_ALL", access, getActivity());
					TerminalTask t = new TerminalTask();
					t.addListener(this);
					t.execute(p);
				} else if (getActivity() != null) {
					DialogUtils.showAlert(getActivity(), R.string.err_level);
					return false;
				}
			}
			return false;
		} else if (i == R.id.action_treset) {
			if (!carte.Serial.equalsIgnoreCase("FAKE")) {
				alertDialog = new ProgressDialog();
				alertDialog.show(getFragmentManager(), "PROGRESS");

				Access access = AccessFactory.getAccess(carte, getActivity().getApplicationContext(), LicenceManager.getInstance().getLicence(),
						AbstractApplication.getInstance().getRegions());
				Terminal p = new Terminal("RESET", access, getActivity());
				TerminalTask t = new TerminalTask();
				t.addListener(this);
				t.execute(p);
			}
			return false;
		} else if (i == R.id.action_setting_ihm) {
			if (!carte.Serial.equalsIgnoreCase("FAKE")) {
				Intent i1 = new Intent(getActivity(), IhmSettingsActivity.class);
				startActivity(i1);
			}
			// Unlike the other actions, this one returns true.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void exportTemplate() {
		final EditText input = new EditText(getActivity());
		input.setHint(R.string.hint_filename);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The templates folder is created only when OK is pressed, and the typed text is passed as
		// the file name; any export failure is logged and reported with err_task.
		builder.setTitle(R.string.title_filename).setView(input).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				File modeleDir = new File(Environment.getExternalStorageDirectory().getPath() + MODELE_PATH);
				if (!modeleDir.exists()) {
					modeleDir.mkdirs();
				}

				try {
					FicheManager.export(carte, modeleDir, input.getText().toString());
				} catch (Exception e) {
					Log.e(TAG, "Erreur ", e);
					DialogUtils.showAlert(getActivity(), R.string.err_task);
				}
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void openTemplate() {
		File modeleDir = new File(Environment.getExternalStorageDirectory().getPath() + MODELE_PATH);

		if (!modeleDir.exists()) {
			modeleDir.mkdirs();
		}

		Bundle b = new Bundle();
		b.putInt("title", R.string.dialog_template);
		FilePickerDialog dialog = new FilePickerDialog();
		dialog.setFolder(MODELE_PATH);
		dialog.setArguments(b);
		// Only the last setFiltre call applies: EOPLUS keeps the eop filter, NAVIGUEOX gets its
		// own pattern, and other generations match a suffix built from the sheet version, for
		// example version 14 gives ".*[m|s]14".
		dialog.setFiltre(".*eop");
		if (carte.generation == PojoCarte.Generation.NAVIGUEOX) {
			dialog.setFiltre(".*[eop|m|s].*");
		} else if (carte.generation != PojoCarte.Generation.EOPLUS) {
			dialog.setFiltre(".*[m|s]" + Integer.toString(carte.Fiche.getVersion()));
		}
		dialog.setListener(new FilePickerDialog.FilePickedListener() {

			@Override
			public void onFilePicked(File file) {
				readTemplate(file);
			}

			@Override
			public void onCancel() {

			}
		});
		dialog.show(getChildFragmentManager(), "TEMPLATE");
	}

	private void readTemplate(File file) {
		String ext = FilenameUtils.getExtension(file.getName());
		// Extensions "eop" (any case) or starting with a lower-case "m" go to the XML template
		// reader; every other extension is treated as an older profile format.
		if (ext.equalsIgnoreCase("eop") || ext.startsWith("m")) {
			readTemplateXML(file);
		} else {
			readOldModele(file, ext);
		}
	}

	private void readOldModele(File file, String ext) {
		try {
			//verification version
			String modele = ext.substring(1, 3);
			String v = ext.substring(1, 3);
			if (modele.equalsIgnoreCase("12")) {
				v = "14";
			} else if (modele.equalsIgnoreCase("25")) {
				v = "18";
			}

			getActivity().getAssets().open("P" + v + ".txt");

			BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
			String line = bufferedReader.readLine();

			// A first line with no '|' separator that starts with an XML declaration sends the
			// file to the XML parser; otherwise that line is treated as the CSV header and the
			// rest is parsed row by row.
			String[] tokens = line.split("\\|");
			if (tokens != null && tokens.length == 1 && tokens[0].startsWith("<?xml version=")) {
				readOldXMLModele(file);
			} else {
				readOldCSVModele(bufferedReader, line);
			}
		} catch (IOException e) {
			Log.e(TAG, "Exception ", e);
			DialogUtils.showAlert(getActivity(), R.string.err_task);
		}
	}

	private void readOldCSVModele(BufferedReader bufferedReader, String line) throws IOException {
		// The header line sets up the parser; each later row adds its key/value pairs to one map,
		// so a key that appears again later replaces the earlier value before everything is
		// applied to the card.
		ProfilCSVParser parser = new ProfilCSVParser(line);

		Map<String, String> map = new HashMap<String, String>();

		while ((line = bufferedReader.readLine()) != null) {
			map.putAll(parser.parse(line));

		}
		FicheManager.setValues(carte, map, utilisateur);
		mParametresAdapter.loadParams();
		mParametresAdapter.notifyDataSetChanged();
	}

	private void readOldXMLModele(File file) {
		try {
			Map<String, String> values = new ModeleEO36Parser().parse(file);
			FicheManager.setValues(carte, values, utilisateur);
			mParametresAdapter.loadParams();
			mParametresAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			Log.e(TAG, "Exception ", e);
			DialogUtils.showAlert(getActivity(), R.string.err_task);
		}
	}

	private void readTemplateXML(final File file) {
		try {
			ModeleXMLParser parser = new ModeleXMLParser();
			try {
				// Values are applied only if the template matches the card type; a
				// TemplateNoMatchException gets its own alert, and any other error falls through
				// to the outer catch.
				Map<String, String> values = parser.parse(file, carte.Type);
				FicheManager.setValues(carte, values, utilisateur);
				// Audio references from the template are resolved before the list reloads, because
				// checkFiles may need the user to choose a file first.
				checkFiles();
			} catch (TemplateNoMatchException e) {
				DialogUtils.showAlert(getActivity(), R.string.err_wrong_template);
			}

		} catch (Exception e) {
			Log.e(TAG, "Exception ", e);
			DialogUtils.showAlert(getActivity(), R.string.err_task);
		}
	}

	/**
	 * Walks the audio parameters and links each changed, unresolved name to a file under
	 * BlueEO/mp3. A single existing match is linked directly. Otherwise one selection dialog is
	 * shown, the loop stops, and the UI reload waits until the choice calls checkFiles again to
	 * handle the next audio.
	 */
	private void checkFiles() {
		boolean majUI = true;
		for (Parametre param : carte.Fiche.Parameters) {
			if (param instanceof Audio) {
				final Audio audio = (Audio) param;

				// With a known user, audio parameters the user cannot see, update and bulk-update
				// are skipped, so they are never matched or prompted for.
				if (utilisateur != null) {
					DisplayableParametre dispParam = FicheManager.getDisplayParametre(audio.getNom(), carte.Fiche);
					RegParameter regParam = LicenceManager.getRegFicheFor(carte, dispParam.getKey());
					dispParam.setRegParameter(regParam);
					if (regParam != null) {
						dispParam.Regex = regParam.regex;
					}

					if (!(FicheManager.canSee(dispParam, utilisateur, carte) && FicheManager.canUpdate(dispParam, utilisateur, carte)
									&& FicheManager.canBulkUpdate(dispParam, utilisateur, carte))) {
						continue;
					}
				}

				// Names starting with "**", names with a path already set, and blank names are
				// skipped; this is what ends the repeated calls, since a resolved file gets a path
				// and the "** AUCUN **" choice gets a "**" name.
				if (FicheManager.hasChanged(audio, audio.getNom()) && !audio.Value.getName().startsWith("**") && audio.Value.getPath() == null
						&& audio.Value.getName().trim().length() > 0) {
					// Matching files use the .trm extension for EOPLUS cards and .mp3 for every
					// other generation.
					String ext = ".trm";
					if (carte.generation != PojoCarte.Generation.EOPLUS) {
						ext = ".mp3";
					}

					File audioFolder = new File(Environment.getExternalStorageDirectory().getPath() + "/BlueEO/mp3");
					final String baseDir = audioFolder.getPath();

					List<File> files = Util.listFiles(getActivity(), audio.Value.getName(), baseDir, ext);
					if (files.size() == 1 && files.get(0).exists()) {
						AudioFile audioFile = new AudioFile(0, audio.Value.getName());
						audioFile.setName(Util.getShortName(files.get(0).getName(), ext));
						audioFile.setPath(files.get(0).getPath());
						audio.Value = audioFile;
					} else {
						majUI = false;
						// Item 0 is always the "** AUCUN **" choice, so with zero matches the
						// dialog still offers one entry, and with 2 matches it offers 3.
						final String[] items = new String[files.size() + 1];
						items[0] = "** AUCUN **";
						for (int i = 0; i < files.size(); i++) {
							File file = files.get(i);
							items[i + 1] = file.getName();
						}
						android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
						builder.setTitle(audio.Value.getName()).setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								AudioFile audioFile = new AudioFile(0, items[which]);
								audioFile.setPath(baseDir + "/" + items[which]);
								// apply changes after choice
								audio.Value = audioFile;
								// check if other warning
								checkFiles();
							}
						});

						AlertDialog dialog = builder.create();
						dialog.show();
						break;
					}
				}
			}
		}
		if (majUI) {
			mParametresAdapter.loadParams();
			mParametresAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onValueChanged(String key, Object newValue) {
		// When the card has a beacon, keys starting with "mymoveo" go to the beacon; every other
		// key is written into the card's sheet.
		if (carte.getMymoveo().isPresent() && key.startsWith("mymoveo")) {
			FicheManager.setyMovEOValue(key, (MyMovEOBeacon) carte.getMymoveo().get(), newValue);
		} else {
			FicheManager.setValue(key, carte.Fiche, newValue);
		}

	}

	@Override
	public void onValueReset(String key) {
		FicheManager.resetValue(key, carte.Fiche);
	}

	private void majFirmware() {
		if (getActivity() != null) {
			try {
				// The factory can return null for an unsupported card, which shows
				// err_wrong_generation instead of starting a task.
				Process p = processFactory.getFlashProcess(utilisateur, carte);
				if (p != null) {
					ProcessTask t = new ProcessTask();
					t.addListener(this);
					alertDialog = new ProgressDialog();
					alertDialog.show(getFragmentManager(), "PROGRESS");
					t.execute(p);
				} else {
					DialogUtils.showAlert(getActivity(), R.string.err_wrong_generation);
				}
			} catch (FlashProcessException e) {
				Log.e(TAG, "Echec flashage Firmware", e);
				if (getActivity() != null) {
					DialogUtils.showAlert(getActivity(), R.string.err_flash);
				}
			}
		}
	}

	@SuppressLint("InflateParams")
	private void infos() {
		View view = null;
		if (getActivity() != null) {
			LayoutInflater inflater = getActivity().getLayoutInflater();
			view = inflater.inflate(R.layout.dialog_info, null);

			if (carte != null && carte.Type != null) {
				LinearLayout ll = view.findViewById(R.id.ll_dialog);

				// Statistics and the card details are shown only for EOPLUS and NAVIGUEOX cards;
				// the statistics block is hidden when either the statistics or the security code
				// is missing.
				if (carte.generation.equals(PojoCarte.Generation.EOPLUS) || carte.generation.equals(PojoCarte.Generation.NAVIGUEOX)) {
					if (carte.Statistiques == null || carte.CodeSecurite == null) {
						LinearLayout llStats = view.findViewById(R.id.ll_staistiques);
						llStats.setVisibility(View.GONE);
					} else {
						TextView tvAndroid = view.findViewById(R.id.tv_activationAndroid);
						tvAndroid.setText("Android " + carte.Statistiques.getAndroid());
						TextView tvIPhone = view.findViewById(R.id.tv_activationiOS);
						tvIPhone.setText("iPhone " + carte.Statistiques.getIos());
						TextView tvBP = view.findViewById(R.id.tv_activationBP);
						tvBP.setText("BP " + carte.Statistiques.getBouton());
						TextView tvBT = view.findViewById(R.id.tv_activationBT);
						tvBT.setText("Bluetooth " + carte.Statistiques.getBluetooth());
						TextView tvTeleco = view.findViewById(R.id.tv_activationTeleco);
						tvTeleco.setText("Téléco " + carte.Statistiques.getTeleco());
						TextView tvAndroidTotal = view.findViewById(R.id.tv_activationAndroidTotal);
						tvAndroidTotal.setText("Android " + carte.Statistiques.getAndroidTotal());
						TextView tvIPhoneTotal = view.findViewById(R.id.tv_activationiOSTotal);
						tvIPhoneTotal.setText("iPhone " + carte.Statistiques.getIosTotal());
						TextView tvBPTotal = view.findViewById(R.id.tv_activationBPTotal);
						tvBPTotal.setText("BP " + carte.Statistiques.getBoutonTotal());
						TextView tvBTTotal = view.findViewById(R.id.tv_activationBTTotal);
						tvBTTotal.setText("Bluetooth " + carte.Statistiques.getBluetoothTotal());
						TextView tvTelecoTotal = view.findViewById(R.id.tv_activationTelecoTotal);
						tvTelecoTotal.setText("Téléco " + carte.Statistiques.getTelecoTotal());

						Calendar date = Calendar.getInstance();
						// The statistics date is read as epoch milliseconds and shown as
						// day/month/year inside the dialog_stats text.
						date.setTimeInMillis(carte.Statistiques.getDate());
						SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

						String dateStats = sdf.format(date.getTime());
						String strMess = String.format(getResources().getString(R.string.dialog_stats), dateStats);

						TextView tvDateStats = view.findViewById(R.id.tv_statsCarte);
						tvDateStats.setText(strMess);

					}

					byte[] btVersion = BytesTools.toBytes(carte.Version);

					// Sizes are divided by 1000 and truncated, so 250999 free gives "250ko".
					int eiLibre = (int) (carte.LeftSpace / 1000);
					int eiTotal = (int) (carte.FullSpace / 1000);

					TextView tInfos = view.findViewById(R.id.tv_infosCarte);
					tInfos.setVisibility(View.VISIBLE);


					TextView textInfos = new TextView(getActivity());
					textInfos.setText(getResources().getString(R.string.lb_serie_carte) + carte.Serial);
					ll.addView(textInfos);

					textInfos = new TextView(getActivity());
					// The firmware line joins the integer from evalType of the card type with the
					// first four bytes of the version array, separated by dots.
					textInfos.setText(getResources().getString(R.string.lb_version_frm) + " V" + (int) PojoCarte.evalType(carte.Type) + "."
							+ btVersion[0] + "." + btVersion[1] + "." + btVersion[2] + "." + btVersion[3]);
					ll.addView(textInfos);

					textInfos = new TextView(getActivity());
					textInfos.setText(getResources().getString(R.string.lb_version_size) + eiLibre + "ko" + " / " + eiTotal + "ko");
					ll.addView(textInfos);


					if (FicheManager.getParam("dateModification", carte.Fiche) != null) {
						textInfos = new TextView(getActivity());

						DisplayableParametre dispParam = FicheManager.getDisplayParametre("dateModification", carte.Fiche);
						textInfos.setText(dispParam.getLibelle() + " " + dispParam.getValue(getActivity()).toString().trim());
						ll.addView(textInfos);
					}

					if (FicheManager.getParam("auteur", carte.Fiche) != null) {
						textInfos = new TextView(getActivity());

						DisplayableParametre dispParam = FicheManager.getDisplayParametre("auteur", carte.Fiche);
						textInfos.setText(dispParam.getLibelle() + " : " + dispParam.getValue(getActivity()).toString().trim());
						ll.addView(textInfos);
					}
				} else {


					LinearLayout llStats = view.findViewById(R.id.ll_staistiques);
					llStats.setVisibility(View.GONE);
				}

				TextView textInfos1 = new TextView(getActivity());
				textInfos1.setText(" ");
				ll.addView(textInfos1);

				// Extra info lines come from the registry's info group; only parameters found in
				// the sheet get a line. getFicheFor must return an entry for the card type here.
				RegGroupe info = LicenceManager.getInstance().getFicheFor(carte.Type).getInfos();
				if (info != null) {
					for (RegParameter param : info.getParameters()) {
						if (FicheManager.getParam(param.Key, carte.Fiche) != null) {
							TextView textInfos = new TextView(getActivity());

							DisplayableParametre dispParam = FicheManager.getDisplayParametre(param.Key, carte.Fiche);
							textInfos.setText(dispParam.getLibelle() + " " + dispParam.getValue(getActivity()).toString().trim());
							ll.addView(textInfos);
						}
					}
				}
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setView(view).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// OK button do nothing
				}
			});

			// The reset button appears only under the same condition that shows the statistics; it
			// clears the local statistics first and then sends the reset process to the card.
			if (carte.Statistiques != null && carte.CodeSecurite != null) {
				builder.setNegativeButton(R.string.btn_reset_date, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						carte.Statistiques.reset();
						resetStats();
					}
				});
			}

			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	private void resetStats() {
		if (getActivity() != null) {
			Access access = AccessFactory.getAccess(carte, getActivity().getApplicationContext(), LicenceManager.getInstance().getLicence(),
                    AbstractApplication.getInstance().getRegions());

			// Same launch pattern as the other process actions: a null process means an alert,
			// otherwise a progress dialog plus a ProcessTask that calls back into this fragment.
			Process p = processFactory.getResetStatsProcess(utilisateur, carte, access, getActivity());
			if (p != null) {
				ProcessTask t = new ProcessTask();
				t.addListener(this);
				alertDialog = new ProgressDialog();
				alertDialog.show(getFragmentManager(), "PROGRESS");
				t.execute(p);
			} else {
				DialogUtils.showAlert(getActivity(), R.string.err_echec);
			}
		}
	}

	private void declencherModule() {
		if (getActivity() != null) {
			Access access = AccessFactory.getAccess(carte, getActivity().getApplicationContext(), LicenceManager.getInstance().getLicence(),
					AbstractApplication.getInstance().getRegions());

			Process p = processFactory.getDeclenchementProcess(utilisateur, access);
			if (p != null) {
				ProcessTask t = new ProcessTask();
				t.addListener(this);
				alertDialog = new ProgressDialog();
				alertDialog.show(getFragmentManager(), "PROGRESS");
				t.execute(p);
			} else {
				DialogUtils.showAlert(getActivity(), R.string.err_echec);
			}
		}
	}

	private void resetModule() {
		if (getActivity() != null) {
			try {
				Process p = processFactory.getResetProcess(utilisateur, carte);
				if (p != null) {
					ProcessTask t = new ProcessTask();
					t.addListener(this);
					alertDialog = new ProgressDialog();
					alertDialog.show(getFragmentManager(), "PROGRESS");
					t.execute(p);
				} else {
					DialogUtils.showAlert(getActivity(), R.string.err_wrong_generation);
				}
			} catch (FlashProcessException e) {
				Log.e(TAG, "Lecture des logs du module en échec", e);
				if (getActivity() != null) {
					DialogUtils.showAlert(getActivity(), R.string.err_task);
				}
			}
		}
	}

	private void readLogs() {
		if (getActivity() != null) {
			try {
				Process p = processFactory.getLogsProcess(utilisateur, carte);
				if (p != null) {
					ProcessTask t = new ProcessTask();
					t.addListener(this);
					alertDialog = new ProgressDialog();
					alertDialog.show(getFragmentManager(), "PROGRESS");
					t.execute(p);
				} else {
					DialogUtils.showAlert(getActivity(), R.string.err_echec);
				}
			} catch (FlashProcessException e) {
				Log.e(TAG, "Lecture des logs du module en échec", e);
				if (getActivity() != null) {
					DialogUtils.showAlert(getActivity(), R.string.err_task);
				}
			}
		}
	}

	@Override
	public void onProgressUpdate(int etape, int max, String step) {
		Log.v(TAG, "--Etape " + etape);
		if (alertDialog != null) {
			alertDialog.setProgress(etape, max, step);
		}
	}

	private void resetlog() {
		if (getActivity() != null) {

			try {
				Access access = AccessFactory.getAccess(carte, getActivity().getApplicationContext(), LicenceManager.getInstance().getLicence(),
						AbstractApplication.getInstance().getRegions());
				// Unlike the flash, reset and log-read processes, the log-reset process is built
				// with an explicit Access and the application context.
				Process p = processFactory.getResetLogProcess(utilisateur, carte, access, getActivity().getApplicationContext());
				if (p != null) {
					ProcessTask t = new ProcessTask();
					t.addListener(this);
					alertDialog = new ProgressDialog();
					alertDialog.show(getFragmentManager(), "PROGRESS");
					t.execute(p);
				} else {
					DialogUtils.showAlert(getActivity(), R.string.err_wrong_generation);
				}
			} catch (FlashProcessException e) {
				Log.e(TAG, "Lecture des logs du module en Ã©chec", e);
				if (getActivity() != null) {
					DialogUtils.showAlert(getActivity(), R.string.err_task);
				}
			}
		}
	}

	@Override
	public void onPrompt(final List<String> message, final Process p) {
		// The prompt dialog is built inside runOnUiThread, so it runs on the main thread whichever
		// thread sends the prompt; an empty message list shows nothing and the process is never
		// told to stop or continue.
		if (getActivity() != null && message.size() > 0) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
					if (message.size() == 1) {
						builder.setMessage(message.get(0));
					} else {
						String[] mess = new String[message.size()];
						for (int i = 0; i < mess.length; i++) {
							mess[i] = message.get(i);
						}
						builder.setItems(mess, null);
					}
					// The dialog cannot be cancelled or dismissed by touching outside it, so the
					// process waits until OK calls continuer or Cancel calls stop; Cancel also
					// dismisses the progress dialog because no end callback is relied on for that
					// path.
					builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							p.stop();
							if (alertDialog != null) {
								alertDialog.dismissAllowingStateLoss();
								alertDialog = null;
							}

						}
					}).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
                            p.continuer();
						}
					});

					AlertDialog dialog = builder.create();
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);

					dialog.show();
				}
			});
		}
	}

	@Override
	public void onProcessEnd(Process p, boolean success, ErrorType errorType) {
		Log.v(TAG, "END PROCESS");
		// dismissAllowingStateLoss lets the dismissal go through even if the fragment state has
		// already been saved, where a plain dismiss would throw.
		if (alertDialog != null) {
			alertDialog.dismissAllowingStateLoss();
			alertDialog = null;
		}
		if (!success) {
			DialogUtils.showErrorDialog(getActivity(), errorType, p);
		} else {
			// On success, a flash process offers a refresh of the card, and a log process shows
			// its lines in a dialog that can be closed only with OK; a process can match both
			// checks.
			if (p instanceof IFlashProcess) {
				DialogUtils.showRefresh(getActivity(), carte, utilisateur, mListener);
			}
			if (p instanceof ILogProcess) {
				ILogProcess lp = (ILogProcess) p;
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.dialog_logs).setItems(lp.getLogsArray(), null)
						.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				AlertDialog dialog = builder.create();
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();

			}
		}
	}

	@Override
	public void onTerminalEnd(Terminal terminal, boolean success, ErrorType errorType) {
		// Terminal results only close the progress dialog; neither success nor the error type
		// changes what is shown.
		if (alertDialog != null) {
			alertDialog.dismissAllowingStateLoss();
			alertDialog = null;
		}
	}

}
