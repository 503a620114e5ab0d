/*
 * Calibration screen for a connected card. Two seek bars pick a value, in dB from 0 to 200 or as a
 * 16-bit hex value from 0 to 65535; arrow buttons nudge them by one, and two spinners choose the
 * calibration file and type. Each menu action is first checked against the level stored in the
 * licence fiche. Play then packs the file ID and the value's two low-order bytes into a payload
 * and runs a read-calibration process, while pause runs a stop process. Each process runs in a
 * ProcessTask behind a progress dialog that onProcessEnd dismisses.
 */
package fr.zenbefen.blueeo.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import fr.zenbefen.R;
import fr.zenbefen.blueeo.BlueEOApplication;
import fr.zenbefen.blueeo.ProcessTask;
import fr.zenbefen.blueeo.access.bt.communication.BondingTools;
import fr.zenbefen.blueeo.data.obj.BytesTools;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.domain.licence.registry.RegFiche;
import fr.zenbefen.blueeo.services.AbstractApplication;
import fr.zenbefen.blueeo.services.licence.LicenceManager;
import fr.zenbefen.blueeo.services.process.Process;
import fr.zenbefen.blueeo.services.process.ProcessFactory;
import fr.zenbefen.blueeo.utils.DialogUtils;
import fr.zenbefen.blueeo.view.ProgressDialog;

import java.util.List;

/**
 * Fragment d'etalonnage des cartes electroniques.
 */

public class EtalonFragment extends Fragment
    implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, ProcessTask.ProcessTaskListener {

    private static final String TAG = EtalonFragment.class.getName();
    /**
     * The card is the only state this class saves across recreation; the user is not restored
     * here, so it relies on setUtilisateur being called again.
     */
    private PojoCarte mCarte = null;
    private Utilisateur mUtilisateur;
    /**
     * Set each time a process starts and cleared in onProcessEnd.
     */
    private ProgressDialog alertDialog = null;
    private ProcessFactory processFactory;

    public void setCarte(PojoCarte carte) {
        mCarte = carte;
    }

    public void setUtilisateur(Utilisateur utilisateur) {
        mUtilisateur = utilisateur;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // putSerializable only accepts a Serializable, so PojoCarte must implement Serializable
        // for this to compile.
        outState.putSerializable("mCarte", mCarte);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called on this fragment.
        setHasOptionsMenu(true);

        BlueEOApplication application = (BlueEOApplication) AbstractApplication.getInstance();
        // A new ProcessFactory is built on every view creation. The cast throws a
        // ClassCastException if the application instance is not a BlueEOApplication.
        processFactory = new ProcessFactory(application.getApplicationComponent());

        // The card is replaced only when the bundle holds one, so a card given through setCarte is
        // kept when there is no saved state.
        if (savedInstanceState != null && savedInstanceState.get("mCarte") != null) {
            mCarte = (PojoCarte) savedInstanceState.getSerializable("mCarte");
        }
        View fragmentView = inflater.inflate(R.layout.fragment_etalon, container, false);

        SeekBar sb = (SeekBar) fragmentView.findViewById(R.id.sb_db);
        sb.setMax(200);
        sb.setOnSeekBarChangeListener(this);
        sb = (SeekBar) fragmentView.findViewById(R.id.sb_hexa);
        // 0xFFFF is the largest value that fits the two bytes start sends.
        sb.setMax(0xFFFF);
        sb.setOnSeekBarChangeListener(this);

        // All four arrow buttons share this fragment as listener, and onClick tells them apart by
        // view ID.
        ImageButton ib = (ImageButton) fragmentView.findViewById(R.id.ib_forward_db);
        ib.setOnClickListener(this);
        ib = (ImageButton) fragmentView.findViewById(R.id.ib_rewind_db);
        ib.setOnClickListener(this);
        ib = (ImageButton) fragmentView.findViewById(R.id.ib_forward_hexa);
        ib.setOnClickListener(this);
        ib = (ImageButton) fragmentView.findViewById(R.id.ib_rewind_hexa);
        ib.setOnClickListener(this);
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Spinner spinner = (Spinner) getView().findViewById(R.id.sp_etalonfile);
        String[] strings = getResources().getStringArray(R.array.etalonfiles);
        ArrayAdapter adapter = new ArrayAdapter<>(getActivity(),
            android.R.layout.simple_spinner_item, strings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The order of R.array.etalontypes matters: onOptionsItemSelected treats position 0 as Db
        // and every other position as Hexa.
        spinner = (Spinner) getView().findViewById(R.id.sp_etalontype);
        strings = getResources().getStringArray(R.array.etalontypes);
        adapter = new ArrayAdapter<>(getActivity(),
            android.R.layout.simple_spinner_item, strings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.etalon, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // security check
        String action = getResources().getResourceName(item.getItemId());
        Log.v(TAG, "action " + action + " is required");
        // The card and user are dereferenced here, before any null test on them, so both must be
        // set before a menu item is chosen.
        RegFiche fiche = LicenceManager.getInstance().getFicheFor(mCarte.Type);
        // Example: an action mapped to "2" is allowed for a user of level 2 or higher and refused
        // with an alert at level 1. An action missing from the map, or a card type with no fiche,
        // is allowed. The stored level must be decimal text, or parseInt throws a
        // NumberFormatException.
        if (fiche != null && fiche.getActions().containsKey(action)) {
            if (Integer.parseInt(fiche.getActions().get(action)) <= mUtilisateur.getLevel()) {
                Log.v(TAG, "action allowed");
            } else if (getActivity() != null) {
                Log.v(TAG, "action forbidden");
                DialogUtils.showAlert(getActivity(), R.string.err_level);
                return false;
            }
        } else {
            Log.v(TAG, "action alowed by default");
        }

        int id = item.getItemId();

        if (id == R.id.action_pause) {
            // Pause runs only with an attached activity and a card. Returning false either way
            // reports the item as not consumed.
            if (getActivity() != null && mCarte != null) {
                Process process = processFactory.getStopEtalonProcess(mUtilisateur, mCarte);
                ProcessTask task = new ProcessTask();
                task.addListener(this);
                alertDialog = new ProgressDialog();
                alertDialog.show(getFragmentManager(), "PROGRESS");
                task.execute(process);
            }
            return false;
        }
        if (id == R.id.action_play) {
            Spinner spinner = (Spinner) getView().findViewById(R.id.sp_etalontype);
            if (spinner.getSelectedItemPosition() == 0) {
                start(Process.Type.Db);
            } else {
                start(Process.Type.Hexa);
            }
            return false;
        }
        // Items other than pause and play fall back to the default handling.
        return super.onOptionsItemSelected(item);
    }

    // execution etalon
    private void start(Process.Type type) {
        SeekBar sb = (SeekBar) getView().findViewById(R.id.sb_db);
        SeekBar shexa = (SeekBar) getView().findViewById(R.id.sb_hexa);
        Spinner spinner = (Spinner) getView().findViewById(R.id.sp_etalonfile);

        // Both bars are read, but only the one matching the type is sent. Reading indexes 2 and 3
        // below needs toBytes to return at least four bytes.
        byte[] valbytes = BytesTools.toBytes(sb.getProgress());
        if (type == Process.Type.Hexa) {
            valbytes = BytesTools.toBytes(shexa.getProgress());
        }
        // The ID is taken from R.array.etalonfilesID at the file spinner's position, so that array
        // must stay aligned with R.array.etalonfiles and hold decimal integers.
        byte[] ifbytes = BytesTools.toBytes(Integer.parseInt(
            getResources().getStringArray(R.array.etalonfilesID)[spinner.getSelectedItemPosition()]));
        // the two low-order bytes of the value
        byte[] valshort = new byte[] {valbytes[2], valbytes[3]};
        // The payload is the file ID bytes followed by the two value bytes. Example, with indexes
        // 2 and 3 as the low-order bytes: file ID 3 and hex value 0x1234 give 00 00 00 03 12 34,
        // six bytes.
        int size = ifbytes.length + valshort.length;
        byte[] data = new byte[size];

        BytesTools.copy(ifbytes, 0, data, 0, ifbytes.length);
        BytesTools.copy(valshort, 0, data, ifbytes.length, valshort.length);

        Process process = processFactory.getLectureEtalonProcess(mUtilisateur, mCarte, type, data);
        ProcessTask task = new ProcessTask();
        task.addListener(this);
        alertDialog = new ProgressDialog();
        alertDialog.show(getFragmentManager(), "PROGRESS");
        task.execute(process);
    }

    // on click sur une fleche bascule pas a pas
    @Override
    public void onClick(View v) {
        // Each arrow moves its bar by one and stops at 0 or at the bar's max. setProgress then
        // fires onProgressChanged, which refreshes the label.
        SeekBar sb = (SeekBar) getView().findViewById(R.id.sb_db);
        SeekBar shexa = (SeekBar) getView().findViewById(R.id.sb_hexa);
        int val;
        switch (v.getId()) {
            case R.id.ib_forward_db:
                val = sb.getProgress();
                if (val < sb.getMax()) {
                    sb.setProgress(++val);
                }
                break;
            case R.id.ib_rewind_db:
                val = sb.getProgress();
                if (val > 0) {
                    sb.setProgress(--val);
                }
                break;
            case R.id.ib_forward_hexa:
                val = shexa.getProgress();
                if (val < shexa.getMax()) {
                    shexa.setProgress(++val);
                }
                break;
            case R.id.ib_rewind_hexa:
                val = shexa.getProgress();
                if (val > 0) {
                    shexa.setProgress(--val);
                }
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
        case R.id.sb_db:
            TextView dbvalue = (TextView) getView().findViewById(R.id.tv_dbvalue);
            // Example: progress 150 shows "150 dB".
            dbvalue.setText(seekBar.getProgress() + " dB");
            break;
        case R.id.sb_hexa:
            TextView hexavalue = (TextView) getView().findViewById(R.id.tv_hexavalue);
            // Characters 4 to 8 of the hex string are its last four digits, the two low-order
            // bytes, so progress 4660 shows 1234. This needs bytesToHex to return at least eight
            // characters.
            hexavalue.setText(BondingTools.bytesToHex(BytesTools.toBytes(seekBar.getProgress()))
                                      .substring(4, 8));
            break;
        default:
            break;
        }
    }

    /**
     * Drag start and end need no handling, since the label follows onProgressChanged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * ProcessTask progress and prompt callbacks are ignored; only the end of a process is handled.
     */
    @Override
    public void onProgressUpdate(int number, int total, String unit) {

    }

    @Override
    public void onPrompt(List<String> prompts, Process process) {

    }

    @Override
    public void onProcessEnd(Process process, boolean result, Process.ErrorType error) {
        Log.v(TAG, "END PROCESS");
        if (alertDialog != null) {
            // Allowing state loss avoids the IllegalStateException a plain dismiss throws once the
            // fragment's state is saved. Clearing the field makes a repeated call do nothing.
            alertDialog.dismissAllowingStateLoss();
            alertDialog = null;
        }
    }
}
