/*
 * Scans for cards and shows them in a list, either from a live Bluetooth search or from a fixed
 * simulated set. The user selects a card and can then connect to it, trigger it, import a licence,
 * check for an app update or view sync status. In live mode onResume (or onActivityResult after
 * Bluetooth is switched on) gets an Access from AccessFactory, registers mAccessListener and calls
 * listCards. Each card found is named through the getbeaconByIdble use case and appended to
 * mRechercheListe. The list is sorted and the adapter refreshed on the UI thread. mRechercheListe
 * is shared between these callbacks and the adapter and is guarded by synchronizing on itself;
 * onPause unregisters and disposes the Access, and saved state restores the list, selection, mode
 * and user.
 */
package fr.zenbefen.blueeo.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Optional;

import fr.zenbefen.R;
import fr.zenbefen.blueeo.BlueEOApplication;
import fr.zenbefen.blueeo.IhmSettingsActivity;
import fr.zenbefen.blueeo.ProcessTask;
import fr.zenbefen.blueeo.SearchActivity;
import fr.zenbefen.blueeo.SettingsActivity;
import fr.zenbefen.blueeo.access.Access;
import fr.zenbefen.blueeo.access.AccessDiscoveryListener;
import fr.zenbefen.blueeo.access.bt.communication.AccessFactory;
import fr.zenbefen.blueeo.domain.comparable.CMap;
import fr.zenbefen.blueeo.domain.eop.AudioBeacon;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.interactor.UseCase;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.internal.PerActivity;
import fr.zenbefen.blueeo.internal.components.ConnexionComponent;
import fr.zenbefen.blueeo.services.AbstractApplication;
import fr.zenbefen.blueeo.services.licence.LicenceManager;
import fr.zenbefen.blueeo.services.process.Process;
import fr.zenbefen.blueeo.services.process.ProcessFactory;
import fr.zenbefen.blueeo.services.utils.StringUtils;
import fr.zenbefen.blueeo.services.utils.VersionUtils;
import fr.zenbefen.blueeo.utils.DialogUtils;
import fr.zenbefen.blueeo.utils.PictoUtils;
import fr.zenbefen.blueeo.view.FilePickerDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Fragment for scanning and displaying the cards found over Bluetooth.
 */
@PerActivity
public class SearchFragment extends BaseFragment implements AdapterView.OnItemClickListener, ProcessTask.ProcessTaskListener {

    /**
     * Key used both in the fragment arguments and in the saved-state bundle, so a restored flag
     * goes through the same name as the one passed at creation.
     */
    public static final String ARG_SIMULATION = "isSimulation";
    /**
     * Log tag for every message written by this fragment and its inner classes.
     */
    static final String TAG = SearchFragment.class.getName();

    /**
     * Liste des cartes attachée à ce fragment
     */
    protected final ArrayList<CMap> mRechercheListe = new ArrayList<CMap>();
    /**
     * Adapter chargée de gérer l'affichage de la liste des cartes
     */
    private SimpleAdapter mListAdapter = null;
    /**
     * Use Case utilisé par le fragment pour faire le mapping de l'id bluetooth en nom de carte
     */
    @Inject
    @Named("getbeaconByIdbleCache")
    UseCase<Optional<AudioBeacon>, Long> getbeaconByIdble;
    /**
     * Liaison avecle proxy bluetooth
     */
    BluetoothAdapter mBtAdapter;
    /**
     * Carte sélectionnée par l'utilisateur.
     */
    private PojoCarte mSelectedCard = null;
    /**
     * Created in onResume or onActivityResult and disposed in onPause, activate and connect;
     * disposeAccess does not clear it, so refresh keeps calling listCards on the last instance.
     */
    private Access mAccess;
    ProgressBar mProgressBar;
    /**
     * Restored from saved state or set through setUtilisateur; passed to the process factory when
     * a card is triggered.
     */
    protected Utilisateur mUtilisateur;
    /**
     * Starts false in the constructor, then may be set from the arguments and finally from saved
     * state, which wins because it is read last.
     */
    private boolean isSimulation;
    /**
     * Obtained from the host in onAttach; used only by connect in this class.
     */
    private onConnectCardListener mListener;
    /**
     * Shared by activate and the licence import; dismissed in onProcessEnd or
     * IniLicenceTask.onPostExecute, whichever flow last set it.
     */
    ProgressDialog waitdialog = null;
    private final ProcessFactory processFactory;
    /**
     * Written in onFilePicked just before IniLicenceTask starts, and read by that task on its
     * background thread.
     */
    private File LicenseFile;
    private AsyncTask<Void, Integer, Void> task = null;

    // Interface to communicate between the hosting activity and SearchFragment
    public interface onConnectCardListener {
        /**
         * Called by connect with the currently selected card, after the scan access has been
         * disposed.
         */
        void onConnectCard(PojoCarte carte);

        void onDisconnect();

        void onExport(String dateSync);
    }

    /**
     * The listener is taken from SearchActivity.getConnectCardListener rather than from the
     * activity itself, so the host must be a SearchActivity; any other host makes the cast fail
     * and the exception is rethrown with a clearer message.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Make sure that our containing Activity implements the listener
        // interface we define
        try {
            this.mListener = ((SearchActivity) activity).getConnectCardListener();
        } catch (ClassCastException e) {
            // The hosting Activity does not implement the interface onConnectCardListener
            throw new ClassCastException(activity.toString() + " must implement onConnectCardListener");
        }
    }

    /**
     * The process factory is built from the application component at construction time, so the
     * application instance must already exist when the fragment is created.
     */
    public SearchFragment() {
        BlueEOApplication application = ((BlueEOApplication) BlueEOApplication.getInstance());
        isSimulation = false;
        processFactory = new ProcessFactory(application.getApplicationComponent());
    }

    /**
     * Injection runs here, so getbeaconByIdble is set before onResume can start a discovery. The
     * adapter is bound to the final mRechercheListe instance, which is why restored entries are
     * added into it with addAll rather than replacing the list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vw = inflater.inflate(R.layout.fragment_search, container, false);
        getComponent(ConnexionComponent.class).inject(this);
        setHasOptionsMenu(true);

        // With no arguments, isSimulation keeps the false set by the constructor.
        if (getArguments() != null) {
            Bundle b = getArguments();
            if (b.containsKey(ARG_SIMULATION)) {
                isSimulation = b.getBoolean(ARG_SIMULATION);
            } else {
                isSimulation = false;
            }
        }
        ListView cardList = (ListView) vw.findViewById(R.id.lv_recherche);
        // SimpleAdapter binds the "titre" and "description" entries to the two text views and
        // "picture" to the image view. picture is stored as the decimal string of a drawable id,
        // which SimpleAdapter parses back into an image resource.
        mListAdapter = new SimpleAdapter(getActivity().getApplicationContext(), mRechercheListe, R.layout.list_cards,
                new String[]{"titre", "description", "picture"},

                new int[]{R.id.titre, R.id.description, R.id.iv_picture}
        ) {
            // Restyles both text views on every call, because recycled rows come back from
            // super.getView with whatever styling they already had.
            @SuppressWarnings("unchecked")
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView1 = ((TextView) view.findViewById(R.id.titre));
                textView1.setTextColor(Color.BLACK);
                textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) 20);
                TextView textView = ((TextView) view.findViewById(R.id.description));
                textView.setTextColor(Color.BLACK);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) 20);
                CMap map = (CMap) getItem(position);

                // Highlight the row of the selected card
                View ll_view = view.findViewById(R.id.ll_background);
                // A row is highlighted when its "description" equals the selected card Id,
                // ignoring case; selecting card "1C" highlights the row whose description is "1C"
                // or "1c", and every other row is reset to transparent.
                if (mSelectedCard != null && mSelectedCard.Id.equalsIgnoreCase(((String) map.get("description")))) {
                    ll_view.setBackgroundColor(0xff33b5e5);
                } else {
                    ll_view.setBackgroundColor(Color.TRANSPARENT);
                }
                return view;
            }
        };
        cardList.setAdapter(mListAdapter);
        cardList.setOnItemClickListener(this);
        // Restores the previous result list under the list lock, so a restored scan is visible
        // without searching again.
        if (savedInstanceState != null && savedInstanceState.get("mRechercheListe") != null) {
            Serializable sz = (Serializable) savedInstanceState.get("mRechercheListe");
            synchronized (mRechercheListe) {
                // The saved value is the ArrayList put in onSaveInstanceState, so the unchecked
                // cast matches what was stored.
                ArrayList<CMap> mRechercheListe1 = (ArrayList<CMap>) sz;
                mRechercheListe.addAll(mRechercheListe1);
            }
        }
        if (savedInstanceState != null && savedInstanceState.get("mSelectedCard") != null) {
            mSelectedCard = (PojoCarte) savedInstanceState.getSerializable("mSelectedCard");
        }
        // Read after the arguments, so a saved simulation flag overrides the one the fragment was
        // created with.
        if (savedInstanceState != null && savedInstanceState.get(ARG_SIMULATION) != null) {
            isSimulation = savedInstanceState.getBoolean(ARG_SIMULATION);
        }

        if (savedInstanceState != null && savedInstanceState.get("mUtilisateur") != null) {
            mUtilisateur = (Utilisateur) savedInstanceState.getSerializable("mUtilisateur");
        }

        // The progress bar is shown while a live search runs and hidden when results are
        // refreshed.
        mProgressBar = (ProgressBar) vw.findViewById(R.id.pb_search);
        return vw;
    }

    /**
     * An incremental sync is requested on every resume. Without a Bluetooth adapter the method
     * returns after the toast, so not even the simulated list is built and the update dialog is
     * not shown.
     */
    @Override
    public void onResume() {
        super.onResume();

        ((BlueEOApplication) BlueEOApplication.getInstance()).incrementalSync();

        mBtAdapter = BluetoothAdapter.getDefaultAdapter(); // Get BluetoothAdapter
        if (mBtAdapter == null) {
            // Device does not support Bluetooth
            Toast.makeText(getActivity(), R.string.err_noBT, Toast.LENGTH_LONG).show();
            return;
        }

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The BALISES preference chooses which simulated list is built: beacons when true, lights
        // otherwise.
        boolean balises = defaultSharedPreferences.getBoolean("BALISES", false);

        if (isSimulation) {
            buildSimulationList(balises);
        } else {

            // A new Access is obtained on each live resume; the previous one was disposed in
            // onPause.
            mAccess = AccessFactory.getAccess(null, getActivity(), LicenceManager.getInstance().getLicence(), AbstractApplication.getInstance().getRegions());
            mAccess.addDiscoveryListener(mAccessListener);

            // When Bluetooth is off, the system enable screen is requested with code 99 and the
            // search starts from onActivityResult instead of here.
            if (!isSimulation && !mBtAdapter.isEnabled()) {
                Log.v(TAG, "start Bluetooth");
                // bluetooth adapter is not enabled. We request the "enable blutooth" system intent
                Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // This request code must match the case handled in onActivityResult.
                startActivityForResult(enableBluetoothIntent, 99);
            } else {
                Log.v(TAG, "Bluetooth already started");
                // Old results are cleared and the adapter notified before listCards, so rows from
                // a previous scan do not stay on screen while the new search runs.
                synchronized (mRechercheListe) {
                    mRechercheListe.clear();
                }
                mListAdapter.notifyDataSetChanged();
                mProgressBar.setVisibility(View.VISIBLE);
                Log.i(TAG, "Search cads from Resume");
                // Results come back asynchronously through mAccessListener, not through this call.
                mAccess.listCards();
            }
        }
        // Shown in both simulation and live mode, once Bluetooth exists.
        DialogUtils.showUpdateNotificationdialog(getActivity());
    }

    /**
     * Fills the list with fixed entries under the list lock, using the same keys as onCardFound so
     * the adapter, highlighting and onItemClick work unchanged. It builds five entries when
     * balises is true and seven otherwise, each with rssi "0" and a PojoCarte whose third argument
     * is "FAKE".
     */
    private void buildSimulationList(boolean balises) {

        synchronized (mRechercheListe) {
            mRechercheListe.clear();

            Log.v(TAG, "Update UI");
            CMap map = new CMap();

            if (balises) {//balise
                CMap map2 = new CMap();
                PojoCarte card2 = new PojoCarte("1C", Short.toString((short) 0), "FAKE", PojoCarte.Generation.EOPLUS, "1C");
                map2.put("titre", "Balise EO+");
                map2.put("description", "1C");
                map2.put("generation", PojoCarte.Generation.EOPLUS.toString());
                map2.put("picture", String.valueOf(R.drawable.icon_balise_gen3_));
                map2.put("rssi", "0");
                map2.put("card", card2);
                mRechercheListe.add(map2);

                CMap map4 = new CMap();
                PojoCarte card4 = new PojoCarte("F1", Short.toString((short) 0), "FAKE", PojoCarte.Generation.NAVIGUEOX, "F1");
                map4.put("titre", "Balise NAVIGUEO+ Hifi");
                map4.put("description", "F1");
                map4.put("generation", PojoCarte.Generation.NAVIGUEOX.toString());
                map4.put("picture", String.valueOf(R.drawable.icon_balise_gen3_));
                map4.put("rssi", "0");
                map4.put("card", card4);
                mRechercheListe.add(map4);

                CMap map5 = new CMap();
                PojoCarte card5 = new PojoCarte("20", Short.toString((short) 0), "FAKE", PojoCarte.Generation.EO36V1, "20");
                map5.put("titre", "Balise EO36");
                map5.put("description", "20");
                map5.put("generation", PojoCarte.Generation.EO36V1.toString());
                map5.put("picture", String.valueOf(R.drawable.icon_balise_gen1));
                map5.put("rssi", "0");
                map5.put("card", card5);
                mRechercheListe.add(map5);

                CMap map7 = new CMap();
                PojoCarte card7 = new PojoCarte("2C", Short.toString((short) 0), "FAKE", PojoCarte.Generation.EO36V3, "2C");
                map7.put("titre", "Balise EO36C");
                map7.put("description", "2C");
                map7.put("generation", PojoCarte.Generation.EO36V2.toString());
                map7.put("picture", String.valueOf(R.drawable.icon_balise_gen3));
                map7.put("rssi", "0");
                map7.put("card", card7);
                mRechercheListe.add(map7);

                CMap map10 = new CMap();
                PojoCarte card10 = new PojoCarte("30", Short.toString((short) 0), "FAKE", PojoCarte.Generation.EO36V3, "30");
                map10.put("titre", "Kartelbraille");
                map10.put("description", "30");
                map10.put("generation", PojoCarte.Generation.EO36V2.toString());
                map10.put("picture", String.valueOf(R.drawable.icon_kb_gen1));
                map10.put("rssi", "0");
                map10.put("card", card10);
                mRechercheListe.add(map10);

            } else {//feux
                CMap map1 = new CMap();
                PojoCarte card1 = new PojoCarte("40", Short.toString((short) 0), "FAKE", PojoCarte.Generation.EOPLUS, "40");
                map1.put("titre", "Feu R12 EO+");
                map1.put("description", "40");
                map1.put("generation", PojoCarte.Generation.EOPLUS.toString());
                map1.put("picture", String.valueOf(R.drawable.icon_feu_gen3_));
                map1.put("rssi", "0");
                map1.put("card", card1);
                mRechercheListe.add(map1);

                CMap map3 = new CMap();
                PojoCarte card3 = new PojoCarte("44", Short.toString((short) 0), "FAKE", PojoCarte.Generation.EOPLUS, "44");
                map3.put("titre", "Feu R25 EO+");
                map3.put("description", "44");
                map3.put("generation", PojoCarte.Generation.EOPLUS.toString());
                map3.put("picture", String.valueOf(R.drawable.icon_feu_gen3_));
                map3.put("rssi", "0");
                map3.put("card", card3);
                mRechercheListe.add(map3);

                CMap map33 = new CMap();
                PojoCarte card33 = new PojoCarte("44v2", Short.toString((short) 0), "FAKE", PojoCarte.Generation.EOPLUS, "44");
                map33.put("titre", "Feu R25 Normé");
                map33.put("description", "44v2");
                map33.put("generation", PojoCarte.Generation.EOPLUS.toString());
                map33.put("picture", String.valueOf(R.drawable.icon_feu_gen3_));
                map33.put("rssi", "0");
                map33.put("card", card33);
                mRechercheListe.add(map33);


                CMap map6 = new CMap();
                PojoCarte card6 = new PojoCarte("10", Short.toString((short) 0), "FAKE", PojoCarte.Generation.EO36V1, "10");
                map6.put("titre", "Feu EO36 V1");
                map6.put("description", "10");
                map6.put("generation", PojoCarte.Generation.EO36V1.toString());
                map6.put("picture", String.valueOf(R.drawable.icon_feu_gen1));
                map6.put("rssi", "0");
                map6.put("card", card6);
                mRechercheListe.add(map6);


                CMap map8 = new CMap();
                map8.put("titre", "Feu R12 EO36-C");
                PojoCarte card8 = new PojoCarte("24", Short.toString((short) 0), "FAKE", PojoCarte.Generation.EO36V3, "24");
                map8.put("description", "24");
                map8.put("generation", PojoCarte.Generation.EO36V3.toString());
                map8.put("picture", String.valueOf(R.drawable.icon_feu_gen3));
                map8.put("rssi", "0");
                map8.put("card", card8);
                mRechercheListe.add(map8);


                CMap map9 = new CMap();
                PojoCarte card9 = new PojoCarte("28", Short.toString((short) 0), "FAKE", PojoCarte.Generation.EO36V3, "28");
                map9.put("titre", "Feu R25 EO36-C");
                map9.put("description", "28");
                map9.put("generation", PojoCarte.Generation.EO36V3.toString());
                map9.put("picture", String.valueOf(R.drawable.icon_feu_gen3));
                map9.put("rssi", "0");
                map9.put("card", card9);
                mRechercheListe.add(map9);

                CMap map10 = new CMap();
                PojoCarte card10 = new PojoCarte("111", Short.toString((short) 0), "FAKE", PojoCarte.Generation.NAVIGUEOX, "28");
                map10.put("titre", "Feu R25 EO36-C");
                map10.put("description", "28");
                map10.put("generation", PojoCarte.Generation.NAVIGUEOX.toString());
                map10.put("picture", String.valueOf(R.drawable.icon_balise_gen1));
                map10.put("rssi", "0");
                map10.put("card", card10);
                mRechercheListe.add(map10);
            }
            Log.v(TAG, "tri des cartes");
            // Sorting relies on the ordering defined by CMap; the same call is used for live
            // results in updateUI.
            Collections.sort(mRechercheListe);
            Log.v(TAG, "notify adapter");
            mListAdapter.notifyDataSetChanged();
            // No search runs in simulation, so the bar is hidden as soon as the list is ready.
            mProgressBar.setVisibility(View.GONE);
        }
    }


    /**
     * The whole list is saved, including the PojoCarte under "card", so every entry must be
     * serializable for the bundle to be written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.v(TAG, "save result search");
        outState.putSerializable("mRechercheListe", mRechercheListe);
        outState.putSerializable("mSelectedCard", mSelectedCard);
        outState.putSerializable(ARG_SIMULATION, isSimulation);
        outState.putSerializable("mUtilisateur", mUtilisateur);
        super.onSaveInstanceState(outState);
    }

    /**
     * The listener is removed before the Access is disposed, so this fragment stops receiving
     * discovery callbacks while paused.
     */
    @Override
    public void onPause() {
        if (mAccess != null) {
            mAccess.removeDiscoveryListener(mAccessListener);
        }
        disposeAccess();
        super.onPause();
    }

    /**
     * Only disposes the Access; the field keeps its reference.
     */
    private void disposeAccess() {
        if (mAccess != null) {
            mAccess.Dispose();
        }
    }


    /**
     * Receives discovery results from the Access. onCardFound adds entries one at a time without
     * refreshing the view, and onCardsFound sorts and refreshes the whole list.
     */
    private AccessDiscoveryListener mAccessListener = new AccessDiscoveryListener() {

        @Override
        public void onCardsFound(final List<PojoCarte> carte) {
            // Callbacks can arrive after the fragment is detached; with no activity the refresh is
            // skipped.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.GONE);
                        // Uses the entries already collected through onCardFound rather than the
                        // list passed in, and runs on the UI thread because it notifies the
                        // adapter.
                        updateUI();
                    }
                });

            }
        }

        // The display name comes from the beacon the use case finds for carte.idble. If none is
        // found, the name reported by the Bluetooth device at carte.Id is used, so Id must be a
        // valid Bluetooth address for getRemoteDevice.
        @Override
        public void onCardFound(final PojoCarte carte) {
            if (getActivity() == null)
                return;
            // With readAgain false, the preference defaults are applied only the first time, so
            // values already saved are kept.
            PreferenceManager.setDefaultValues(getActivity(), R.xml.appsettings_preferences, false);
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // When DISCOVERY is true, each lookup's completion also sorts and refreshes the list;
            // otherwise new rows appear only when onCardsFound runs.
            final boolean discovery = defaultSharedPreferences.getBoolean("DISCOVERY", false);
            Log.v(TAG, "Update UI add single Card");
            getbeaconByIdble.execute(
                    op -> {
                        CMap map = new CMap();
                        if (op.isPresent()) {
                            map.put("titre", op.get().getName());
                        } else {
                            map.put("titre", mBtAdapter.getRemoteDevice(carte.Id).getName());
                        }
                        map.put("description", carte.Id);
                        map.put("generation", carte.generation.toString());
                        map.put("picture", String.valueOf(PictoUtils.getPicto(carte)));
                        map.put("rssi", String.valueOf(carte.RSSI));
                        map.put("card", carte);
                        // Only appends to the list; the rows become visible at the next updateUI.
                        displayCard(map);
                    },
                    err -> {
                        // A failed lookup is only logged and the card is not added.
                        Log.e(TAG, "Error not Handled", err);
                    },
                    () -> {
                        if (discovery) {
                            mProgressBar.setVisibility(View.GONE);
                            updateUI();
                        }
                    }, carte.idble);
        }
    };

    /**
     * For request 99 the result code is not checked; the adapter state is read instead, so
     * refusing to enable Bluetooth simply leaves the list empty with no search.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 99:
                if (mBtAdapter.isEnabled()) {
                    if (this.getActivity() != null) {
                        // Start discovery, then update the list on our UI with the cards offered (discovered) by the access pointer
                        mProgressBar.setVisibility(View.VISIBLE);

                        // Builds a fresh Access and registers the same listener, then starts the
                        // search exactly as onResume does when Bluetooth is already on.
                        mAccess = AccessFactory.getAccess(null, getActivity(), LicenceManager.getInstance().getLicence(), AbstractApplication.getInstance().getRegions());
                        mAccess.addDiscoveryListener(mAccessListener);
                        Log.i(TAG, "Search cads from Acivity Request BT Result");
                        mAccess.listCards();
                    }
                }
                break;
            default:
                // Any other request code is passed to the base class unchanged.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The store version inflates a different menu resource; onOptionsItemSelected only handles the
     * items that the inflated menu actually contains.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.v(TAG, "onCreateOptionsMenu");
        // The store version uses its own menu
        if(VersionUtils.isStoreVersion())
        {
            inflater.inflate(R.menu.searchbt_bal, menu);
        }else
        {
            inflater.inflate(R.menu.searchbt, menu);
        }
    }

    /**
     * Connect, refresh, new licence, update and sync return false, and the settings, activate and
     * display-settings actions return true; unknown ids go to the base class.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_connect) {
            connect();
            return false;
        } else if (id == R.id.action_refresh) {
            // Refresh does nothing in simulation. In live mode it relies on mAccess having been
            // set by onResume or onActivityResult.
            if (!isSimulation) {
                synchronized (mRechercheListe) {
                    mRechercheListe.clear();
                }
                mListAdapter.notifyDataSetChanged();
                mProgressBar.setVisibility(View.VISIBLE);
                mAccess.listCards();
            }
            return false;
        } else if (id == R.id.action_setting) {
            startActivity(new Intent(getActivity(), SettingsActivity.class));
            return true;
        } else if (id == R.id.action_activate) {
            // Any exception thrown while triggering is turned into the generic failure alert.
            try {
                activate();
            } catch (Exception e) {
                DialogUtils.showAlert(getActivity(), R.string.err_echec);
            }
            return true;
        } else if (id == R.id.action_setting_ihm) {
            startActivity(new Intent(getActivity(), IhmSettingsActivity.class));
            return true;
        } else if (id == R.id.action_newlic) {
            newLic();
            return false;
        } else if (id == R.id.action_update) {
            searchUpdate();
            return false;
        } else if (id == R.id.action_sync) {
            syncStatus();
            return false;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Builds the sync status dialog from three preferences. stateSync defaults to true, so a
     * missing value shows "running". A lastsync of 0 or less keeps the "never" text. errorSync
     * defaults to empty, and that empty text is still formatted into the error line.
     */
    private void syncStatus() {
        if (getActivity() != null) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_sync, null);
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            boolean sync = defaultSharedPreferences.getBoolean("stateSync", true);
            long last = defaultSharedPreferences.getLong("lastsync", -1);
            String datelast = getActivity().getResources().getString(R.string.sync_never);
            if (last > 0) {
                Date date = new Date(last);
                // Uses the device's default locale and time zone; for example, a timestamp shown
                // on 5 March at 14:07 is formatted as 05/03/… 14:07 and inserted into sync_date.
                SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                datelast = String.format(getActivity().getResources().getString(R.string.sync_date), format.format(date));
            }
            String err = defaultSharedPreferences.getString("errorSync", "");
            err = String.format(getActivity().getResources().getString(R.string.sync_err), err);

            if (sync) {
                ((TextView) view.findViewById(R.id.tv_status)).setText(R.string.sync_running);
            } else {
                ((TextView) view.findViewById(R.id.tv_status)).setText(R.string.sync_done);
            }
            ((TextView) view.findViewById(R.id.tv_lastsuccess)).setText(datelast);
            ((TextView) view.findViewById(R.id.tv_err)).setText(err);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The OK button has an empty handler, so it only closes the dialog.
            builder.setView(view)
                    .setPositiveButton(R.string.btn_ok, (dialog, id) -> {
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Runs only when the selected card has an Id longer than two characters, and otherwise does
     * nothing without any message. Of the simulated ids, "1C" fails this check while "44v2" and
     * "111" pass. The scan access is disposed first, then a card-bound Access and a triggering
     * process for mUtilisateur are run on a ProcessTask that reports to onProcessEnd.
     */
    private void activate() {
        if (mSelectedCard != null && mSelectedCard.Id != null && mSelectedCard.Id.length() > 2) {
            disposeAccess();
            if (getActivity() != null) {
                Access activateAccess = AccessFactory.getAccess(this.mSelectedCard, getActivity().getApplicationContext(), LicenceManager.getInstance().getLicence(), AbstractApplication.getInstance().getRegions());
                Process declenchementProcess = processFactory.getDeclenchementProcess(this.mUtilisateur, activateAccess);
                if (declenchementProcess != null) {
                    ProcessTask task = new ProcessTask();
                    task.addListener(this);
                    task.execute(declenchementProcess);
                    // waitdialog is set here and dismissed in onProcessEnd.
                    waitdialog = ProgressDialog.show(getActivity(), "Activation", "Déclenchement en cours", true);
                } else {
                    // A null process from the factory is reported with the same alert as a failed
                    // run.
                    DialogUtils.showAlert(getActivity(), R.string.err_echec);
                }
            }
        }
    }

    /**
     * With no selection nothing happens. Otherwise the scan access is disposed before the host
     * takes over the selected card.
     */
    private void connect() {
        if (mSelectedCard != null) {
            disposeAccess();
            this.mListener.onConnectCard(mSelectedCard);
        }
    }

    /**
     * Appends without filtering, so the same card reported twice gives two rows; callers must call
     * updateUI on the UI thread to show it.
     */
    final void displayCard(CMap map) {
        synchronized (mRechercheListe) {
            mRechercheListe.add(map);
        }
    }

    /**
     * Sorts under the list lock and then notifies the adapter, which must happen on the UI thread;
     * onCardsFound does this through runOnUiThread.
     */
    final void updateUI() {
        Log.v(TAG, "tri des cartes");
        synchronized (mRechercheListe) {
            Collections.sort(mRechercheListe);
        }
        Log.v(TAG, "notify adapter");
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * The update check starts only with an active, connected network. It hands the host's version
     * handler to VersionUtils, so the host must be a SearchActivity.
     */
    private void searchUpdate() {
        ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            VersionUtils.getInstance().update( ((SearchActivity)getActivity()).getVersionHandler());
        } else {
            Toast.makeText(getActivity(), "No connexion", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a device code by passing ANDROID_ID to StringUtils.hcode and appending "EOP", then
     * hands it to the picker as its single argument ("argNbr" 1, "arg0"). The filter ".*xml"
     * restricts the choice to file names ending in xml.
     */
    private void newLic() {
        String deviceID = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        String hid = StringUtils.hcode(deviceID) + "EOP";


        Bundle bundle = new Bundle();
        bundle.putInt("title", R.string.dialog_licence_code);
        bundle.putInt("argNbr", 1);
        bundle.putString("arg0", hid);
        FilePickerDialog alertDialog = new FilePickerDialog();
        alertDialog.setFolder("");
        alertDialog.setArguments(bundle);
        alertDialog.setFiltre(".*xml");
        alertDialog.setListener(new FilePickerDialog.FilePickedListener() {
            @Override
            public void onFilePicked(File file) {

                // The wait dialog is shown before the task starts and is dismissed in
                // IniLicenceTask.onPostExecute.
                waitdialog = ProgressDialog.show(getActivity(), "Nouvelle licence", "Le chargement peut prendre quelques minutes...", true);
                LicenseFile = file;
                task = new IniLicenceTask();
                // Runs on the thread pool executor, so the import does not wait behind other
                // AsyncTasks on the serial default executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public void onCancel() {
            }
        });
        alertDialog.show(getChildFragmentManager(), "TEMPLATE");
    }


    /**
     * Position i indexes mRechercheListe directly because the adapter shows that list in the same
     * order. The adapter is notified so getView redraws the highlight on the newly selected row.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        synchronized (mRechercheListe) {
            mSelectedCard = (PojoCarte) mRechercheListe.get(i).get("card");
        }
        mListAdapter.notifyDataSetChanged();
    }


    /**
     * Sets the user passed to the triggering process; the value also survives recreation through
     * saved state.
     */
    public void setUtilisateur(Utilisateur utilisateur) {
        this.mUtilisateur = utilisateur;
    }

    /**
     * Initialisation d'une nouvelle licence. Because the process takes a long time,
     * the new licence initialisation is managed by an async task.
     */
    class IniLicenceTask extends AsyncTask<Void, Integer, Void> {


        /**
         * Imports the picked file and then loads the licence, passing each step reported by the
         * loader to publishProgress. Only FileNotFoundException is caught and logged; either way
         * onPostExecute still dismisses the dialog.
         */
        @Override
        protected Void doInBackground(Void... voids) {

            try {

                LicenceManager.getInstance().importLicence(
                        SearchFragment.this.getActivity().getApplicationContext(),
                        LicenseFile);

                LicenceManager.getInstance().load(
                        SearchFragment.this.getActivity().getApplicationContext(),
                        new LicenceManager.LoadingListener() {
                            @Override
                            public void notified(int i) {
                                publishProgress(i);
                            }
                        });

            } catch (FileNotFoundException fe) {
                Log.e(TAG, "erreur technique", fe);
            }
            return null;
        }

        /**
         * The dialog is dismissed only while the fragment is still attached to an activity.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (getActivity() != null) {
                if (waitdialog != null)
                    waitdialog.dismiss();
            }
        }
    }

    /**
     * Both outcomes dismiss the wait dialog, and a failure also shows the generic alert; the error
     * type is not used. waitdialog must already be set, as activate does.
     */
    @Override
    public void onProcessEnd(Process licencemanager, boolean exec, Process.ErrorType errorType) {
        if (!exec) {
            waitdialog.dismiss();
            DialogUtils.showAlert(getActivity(), R.string.err_echec);

        } else {
            waitdialog.dismiss();
        }
    }

    /**
     * Progress reported by the process is not shown; the indeterminate wait dialog stays up until
     * onProcessEnd.
     */
    @Override
    public void onProgressUpdate(int pourcent, int idx, String text) {

    }

    /**
     * Prompts from the process get no answer from this fragment.
     */
    @Override
    public void onPrompt(List<String> list, Process process) {

    }
}
