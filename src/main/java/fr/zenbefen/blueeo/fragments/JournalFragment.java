/*
 * Shows saved card configurations for one period's database and lets the user open any of them in
 * a dialog. On view creation it loads the database named after today's date. Picking a month in
 * the options-menu spinner turns that label back into a database name and loads it instead. Each
 * load runs in a JournalTask on a thread pool, and its onPostExecute publishes the result into
 * mConfigurations and the list adapter. A row click looks up that row's saved parameters, rebuilds
 * a PojoCarte from them and shows it in a JournalDialog. The repositories are injected in
 * onCreate, which must run before the menu and view callbacks use them.
 */
package fr.zenbefen.blueeo.fragments;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import fr.zenbefen.R;
import fr.zenbefen.blueeo.BlueEOApplication;
import fr.zenbefen.blueeo.data.repository.datasource.DbDataSource;
import fr.zenbefen.blueeo.domain.comparable.CMap;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.domain.repository.CardRepository;
import fr.zenbefen.blueeo.domain.repository.ConfigurationRepository;
import fr.zenbefen.blueeo.services.fiche.FicheManager;
import fr.zenbefen.blueeo.services.utils.StringUtils;
import fr.zenbefen.blueeo.view.JournalDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.inject.Inject;

public class JournalFragment extends Fragment implements AdapterView.OnItemClickListener {
    private static final String TAG = JournalFragment.class.getName();
    /**
     * Month and year labels shown in the spinner, in the default locale. BddClickListener parses a
     * selected label with the same pattern, so the label format and the parsing must stay
     * identical. Being static, it is shared by every instance of the fragment.
     */
    private static final SimpleDateFormat newFormat
            = new SimpleDateFormat("MMM yyyy");
    @Inject
    CardRepository cardRepository;
    @Inject
    ConfigurationRepository configurationRepository;
    private ListView lv_recherche;
    private TextView tv_empty_lv;
    private JournalAdapter mListAdapter;
    /**
     * Keys are the list rows and values are each row's saved parameters, read on click. Only
     * JournalTask.onPostExecute assigns it, so it is null until the first load finishes.
     */
    private Map<CMap, Map<String, String>> mConfigurations;
    private ProgressBar progressBarCircularIndeterminate;
    /**
     * Passed on to every JournalDialog. It stays null unless setUtilisateur is called.
     */
    private Utilisateur mUtilisateur;
    private Spinner sp_journal;
    /**
     * The load in progress, or the last one. It is kept so that a new load or onDestroyView can
     * cancel it.
     */
    private JournalTask mJournalTask;

    public void setUtilisateur(Utilisateur utilisateur) {
        this.mUtilisateur = utilisateur;
    }

    /**
     * Builds the period spinner by listing the databases, sorting them newest first and turning
     * each name into a "MMM yyyy" label. A name that DbDataSource.DATE cannot parse is logged and
     * gets no label.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_journal, menu);
        List<String> bdds = cardRepository.listBDDs();

        // Negating the date comparison gives descending order, so a March name sorts before a
        // January one. If either name fails to parse, the pair compares as equal, which gives that
        // name no defined position.
        Collections.sort(bdds, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                try {
                    return DbDataSource.DATE.parse(lhs)
                            .compareTo(DbDataSource.DATE.parse(rhs)) * (-1);
                } catch (ParseException e) {
                    Log.e(TAG, "Unknow date " + lhs + " " + rhs);
                }

                return 0;
            }
        });

        // There is one label for each parseable name, in sorted order. Two names within the same
        // month would produce two identical labels.
        List<String> str_bdds = new ArrayList<>();
        for (String bdd : bdds) {
            try {
                Date d1 = DbDataSource.DATE.parse(bdd);
                String formattedDate = newFormat.format(d1);
                str_bdds.add(formattedDate);
            } catch (ParseException e) {
                Log.w(TAG, "Unknow date " + bdd);
            }

        }

        MenuItem item = menu.findItem(R.id.menuSort);
        // The spinner is the action view of the menuSort item. A spinner usually reports its first
        // selection once it is laid out, which loads the newest database and cancels the load
        // started by onCreateView.
        sp_journal = (Spinner) item.getActionView();
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_journal_item, str_bdds);
        sp_journal.setAdapter(arrayAdapter);
        sp_journal.setOnItemSelectedListener(new BddClickListener());
    }


    /**
     * Injection has to happen here, before onCreateOptionsMenu and onCreateView read
     * cardRepository and configurationRepository. setHasOptionsMenu is what makes the system call
     * onCreateOptionsMenu at all.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((BlueEOApplication) getActivity().getApplicationContext())
                .getApplicationComponent().inject(this);

        setHasOptionsMenu(true);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_journal, container, false);

        // Formatting today's date with the database name pattern selects the current period for
        // the first load, before any spinner choice is made.
        String bddName = DbDataSource.DATE.format(new Date());

        progressBarCircularIndeterminate = (ProgressBar) view.findViewById(R.id.progressBarCircularIndeterminate);
        lv_recherche = (ListView) view.findViewById(R.id.lv_recherche);
        lv_recherche.setOnItemClickListener(this);
        tv_empty_lv = (TextView) view.findViewById(R.id.empty_tv);
        // When a finished load yields no keys, the list shows this text instead of rows.
        lv_recherche.setEmptyView(tv_empty_lv);
        tv_empty_lv.setText(getString(R.string.empty_journal_list));
        // This call must come after the views are found, because loadJournal changes the progress
        // bar and the list.
        loadJournal(bddName);
        return view;
    }

    /**
     * The progress bar stays visible and the list hidden until JournalTask.onPostExecute swaps
     * them back. A load still running is cancelled, so only the last one fills the list.
     */
    private void loadJournal(String bddName) {
        progressBarCircularIndeterminate.setVisibility(View.VISIBLE);
        lv_recherche.setVisibility(View.GONE);
        if (mJournalTask != null) {
            // cancel(false) does not interrupt doInBackground, so the old query runs to its end.
            // AsyncTask then calls onCancelled rather than onPostExecute for that task.
            mJournalTask.cancel(false);
        }
        mJournalTask = new JournalTask(bddName);
        mJournalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A load left running would fill a list that is gone, once the fragment has no activity.
        if (mJournalTask != null) {
            mJournalTask.cancel(false);
        }
    }

    /**
     * Rebuilds a card from the tapped row. It starts from a blank PojoCarte with placeholder
     * values and an UNKOWN generation, and takes its Fiche template from the row's generation,
     * type and versionFiche. Fields are overwritten only when the row has a non-empty value, so a
     * missing value keeps its placeholder. A versionFrm that is not numeric makes Integer.parseInt
     * throw.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Map<String, String> item = (Map<String, String>) mListAdapter.getItem(position);
        PojoCarte carteConfigured = new PojoCarte("",
                Short.toString((short) 0),
                "",
                PojoCarte.Generation.UNKOWN, "");

        carteConfigured.Fiche = FicheManager.getFicheForJournal(item.get("generation"),
                item.get("type"), item.get("versionFiche"));

        if (!StringUtils.isNullOrEmpty(item.get("versionFrm"))) {
            carteConfigured.Version = Integer.parseInt(item.get("versionFrm"));
        }
        if (!StringUtils.isNullOrEmpty(item.get("type"))) {
            carteConfigured.Type = PojoCarte.parseType(item.get("type"));
        }
        if (!StringUtils.isNullOrEmpty(item.get("serial"))) {
            carteConfigured.Serial = item.get("serial");
        }
        if (!StringUtils.isNullOrEmpty(item.get("generation"))) {
            carteConfigured.generation = PojoCarte.parseGeneration(item.get("generation"));
        }
        // The adapter rows are the very CMap keys of mConfigurations, so the row object itself
        // finds its saved parameters.
        Map<String, String> map = mConfigurations.get(item);

        //Remove all parameter of card before setting with backup parameters
        carteConfigured.Fiche.Parameters.clear();
        FicheManager.setValues(carteConfigured, map);
        // The dialog title reuses the row text that JournalAdapter.getView wrote: serial, type,
        // generation, name and date.
        TextView macView = (TextView) view.findViewById(R.id.tv_mac);

        JournalDialog propertiesDialog = new JournalDialog();
        propertiesDialog.setUtilisateur(mUtilisateur);
        propertiesDialog.setCarte(carteConfigured);
        propertiesDialog.setTitle(macView.getText().toString());
        propertiesDialog.show(getActivity().getSupportFragmentManager(), "PROPERTIES");
    }

    /**
     * Turns a spinner label back into a database name. It parses "MMM yyyy" into a Date and then
     * formats that Date with DbDataSource.DATE. Fields the label lacks, such as the day, come out
     * as their defaults, so a March label gives the first of March at midnight.
     */
    class BddClickListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String bddName = (String) parent.getItemAtPosition(position);
            try {
                Date date = newFormat.parse(bddName);
                bddName = DbDataSource.DATE.format(date);
                loadJournal(bddName);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * SimpleAdapter binds only "generation" to tv_mac, and getView then overwrites that text with
     * the full row description.
     */
    class JournalAdapter extends SimpleAdapter {

        private final SimpleDateFormat dformat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

        public JournalAdapter(List<? extends Map<String, ?>> data, String[] from, int[] to) {
            super(getActivity().getApplicationContext(), data, R.layout.list_journal, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            Calendar calendar = Calendar.getInstance();
            // The row is read through mListAdapter. onPostExecute assigns mListAdapter before
            // setting it on the list, so both refer to the same rows.
            Map<String, String> item = (Map<String, String>) mListAdapter.getItem(position);
            // "date" must hold epoch milliseconds as a decimal string. A missing or non-numeric
            // value makes Long.parseLong throw.
            calendar.setTimeInMillis(Long.parseLong(item.get("date")));

            // Only nombt is defaulted to empty. A missing serial, type or generation prints as
            // "null" through string concatenation.
            String nombt = item.get("nombt") == null ? "" : item.get("nombt");

            TextView macView = (TextView) view.findViewById(R.id.tv_mac);
            macView.setTextColor(Color.BLACK);
            macView.setText(item.get("serial")
                    + " - " + item.get("type")
                    + " (" + item.get("generation") + ") "
                    + nombt
                    + " le " + dformat.format(calendar.getTime()));
            return view;
        }
    }

    /**
     * Fills a fresh map off the main thread. onPostExecute then publishes it on the main thread,
     * so the fields of the fragment are only touched there.
     */
    class JournalTask extends AsyncTask {
        private final String bddname;
        /**
         * The TreeMap keeps its keys in natural order, and that order becomes the row order of the
         * list.
         */
        private final TreeMap configurations;

        public JournalTask(String bddname) {
            this.bddname = bddname;
            this.configurations = new TreeMap();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            List<String> logs = new ArrayList<>();
            // onPostExecute publishes this same map, so the rows are exactly what this call puts
            // into it for bddname.
            configurationRepository.listConfigurations(configurations, logs, bddname);

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            // The whole map and the adapter are replaced at once, so rows from an earlier database
            // never mix with the new ones.
            mConfigurations = configurations;
            Set<CMap> keys = mConfigurations.keySet();
            // The keys are copied into a List because SimpleAdapter takes a List, and each CMap
            // key serves as one row's data map.
            List maps = new ArrayList<>();
            maps.addAll(keys);
            mListAdapter = new JournalAdapter(maps, new String[]{"generation"},
                    new int[]{R.id.tv_mac});
            lv_recherche.setAdapter(mListAdapter);
            progressBarCircularIndeterminate.setVisibility(View.GONE);
            lv_recherche.setVisibility(View.VISIBLE);
        }
    }
}
