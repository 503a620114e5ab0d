/*
 * Hosts the drawer and pager for one connected card and turns card events into background
 * processes and UI updates. onCreate takes the user from saved state or the launching intent,
 * builds a ConnexionComponent for injection, and sets up the pager. Later, whenever the card or
 * drawer position changes, a new CollectionPagerAdapter is built and set on the pager.
 * LocalConnectCardListener either builds a simulated card from a short id or starts a read or
 * write Process through ProcessTask. LocalProcessTaskListener receives each outcome and drives
 * progress, prompts, security-code entry, firmware flashing and the card-size broadcast. onResume
 * registers the receivers and binds ConverterService, and onPause undoes both, so the two methods
 * must stay paired.
 */
package fr.zenbefen.blueeo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import fr.zenbefen.ConverterService;
import fr.zenbefen.R;
import fr.zenbefen.blueeo.access.bt.communication.BondingTools;
import fr.zenbefen.blueeo.adapters.CollectionPagerAdapter;
import fr.zenbefen.blueeo.data.exception.FicheFormatException;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.eop.PojoCarte.Generation;
import fr.zenbefen.blueeo.domain.eop.descriptors.AbstractDescriptor;
import fr.zenbefen.blueeo.domain.eop.descriptors.Descriptor;
import fr.zenbefen.blueeo.domain.eop.descriptors.DescriptorBoolValue;
import fr.zenbefen.blueeo.domain.eop.parametres.Audio;
import fr.zenbefen.blueeo.domain.eop.parametres.AudioFile;
import fr.zenbefen.blueeo.domain.eop.parametres.BitField;
import fr.zenbefen.blueeo.domain.eop.parametres.BoolValue;
import fr.zenbefen.blueeo.domain.eop.parametres.Chaine;
import fr.zenbefen.blueeo.domain.eop.parametres.Choix;
import fr.zenbefen.blueeo.domain.eop.parametres.Date;
import fr.zenbefen.blueeo.domain.eop.parametres.InfinitRangeByte;
import fr.zenbefen.blueeo.domain.eop.parametres.InfinitRangeInt;
import fr.zenbefen.blueeo.domain.eop.parametres.Parametre;
import fr.zenbefen.blueeo.domain.eop.parametres.RangeByte;
import fr.zenbefen.blueeo.domain.eop.parametres.RangeInt;
import fr.zenbefen.blueeo.domain.eop.parametres.RangeShort;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.domain.repository.LicenceRepository;
import fr.zenbefen.blueeo.fragments.SearchFragment;
import fr.zenbefen.blueeo.internal.HasComponent;
import fr.zenbefen.blueeo.internal.components.ApplicationComponent;
import fr.zenbefen.blueeo.internal.components.ConnexionComponent;
import fr.zenbefen.blueeo.internal.components.DaggerConnexionComponent;
import fr.zenbefen.blueeo.internal.modules.ConnexionModule;
import fr.zenbefen.blueeo.services.alarm.MailAlarm;
import fr.zenbefen.blueeo.services.exceptions.FlashProcessException;
import fr.zenbefen.blueeo.services.fiche.FicheManager;
import fr.zenbefen.blueeo.services.licence.LicenceManager;
import fr.zenbefen.blueeo.services.licence.registry.SharedPreferencesManager;
import fr.zenbefen.blueeo.services.process.Process;
import fr.zenbefen.blueeo.services.process.Process.ErrorType;
import fr.zenbefen.blueeo.services.process.ProcessFactory;
import fr.zenbefen.blueeo.services.process.ecriturefiche.IEcritureFicheProcess;
import fr.zenbefen.blueeo.services.process.flash.IFlashProcess;
import fr.zenbefen.blueeo.services.process.lecturefiche.ILectureFicheProcess;
import fr.zenbefen.blueeo.services.process.lecturefiche.ILectureFicheProcessEop;
import fr.zenbefen.blueeo.services.utils.VersionUtils;
import fr.zenbefen.blueeo.utils.DialogUtils;
import fr.zenbefen.blueeo.view.ProgressDialog;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.inject.Inject;

/**
 * Card-centred screen: mCarte is the one card being shown, and every connect, disconnect or
 * process end replaces both it and the pager adapter.
 */
@SuppressWarnings({"squid:S2208","squid:S1067", "squid:S1602"})
@SuppressLint ({ "NewApi"})
public class SearchActivity extends AbstractDrawerActivity implements HasComponent<ConnexionComponent> {

    private static final String TAG = SearchActivity.class.getName();
    // Drawer entry indices, shared by the pager adapter (setDrawerPosition) and the drawer
    // adapter; POSITION_ETALON is the entry switched on or off with setActive as cards connect,
    // disconnect or finish a process.
    public static final int POSITION_CONFIGURATION = 0;
    public static final int POSITION_ETALON = 1;
    public static final int POSITION_MODELE = 2;
    public static final int POSITION_JOURNAL = 3;
    public static final int POSITION_ACAPELA = 4;
    /**
     * boite de dialogue de progression
     */
    private ProgressDialog alertDialog = null;
    // Replaced rather than updated on each card or drawer change; postProcess uses whichever
    // instance onProcessEnd built just before, so keep those two in step.
    private CollectionPagerAdapter mCollectionPagerAdapter;
    private Utilisateur mUtilisateur;
    // Set by the first back press and cleared by a delayed Handler; see onBackPressed.
    private boolean mQuit = false;
    /*
     * Carte
     */
    private PojoCarte mCarte = null;
    // Filled only by connexionComponent.inject in onCreate, so it is null before that call;
    // addSecurityCode is the only user shown here.
    @Inject
    LicenceRepository licenceRepository;
    private ViewPager mViewPager;
    // Built in onCreate from the application component; its getters can return null, and each
    // caller shows err_echec or err_wrong_generation in that case.
    ProcessFactory processFactory;
    // Set in each onResume; LocalReceiver reads its state when the Bluetooth state broadcast
    // arrives.
    private BluetoothAdapter mBtAdapter;
    // Built once per onCreate and handed out through getComponent, so users of the component see
    // the user that was resolved at creation time.
    private ConnexionComponent connexionComponent;

    /********************************* Initialisation ******************************************/


    @Override
    protected int getDrawerDrawables()
    {
        return R.array.drawable_drawables;
    }

    public Utilisateur getUtilisateur() {
        return this.mUtilisateur;
    }

    public PojoCarte getCard() {
        return this.mCarte;
    }

    public VersionHandler getVersionHandler() {
        return this.mVersionHandler;
    }

    // Fragments reach the single connectCardListener instance through this getter, so connect,
    // disconnect and export all run through the same state-changing code.
    public SearchFragment.onConnectCardListener getConnectCardListener() {
        return this.connectCardListener;
    }

    // Resolves the user first, because both the Dagger module and the pager adapter take it. It
    // then sets up the pager and restores the card and drawer position when they were saved.
    @SuppressLint("UseSparseArrays")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The content view is set before super.onCreate; mDrawerAdapter is only touched after
        // super.onCreate has returned.
        setContentView(R.layout.activity_drawer);

        // A user in the saved state wins over the intent extra. If neither holds a Utilisateur,
        // mUtilisateur stays null and that null goes to ConnexionModule and
        // CollectionPagerAdapter.
        Intent it = getIntent();
        Serializable sUser = it.getSerializableExtra("user");

        //Restauration de la session
        if (savedInstanceState != null && savedInstanceState.get("user") != null)
            mUtilisateur = (Utilisateur) savedInstanceState.getSerializable("user");

            // nouvel utilisateur
        else if (sUser != null && sUser instanceof Utilisateur)
            mUtilisateur = (Utilisateur) sUser;

        // Assumes the application object is a BlueEOApplication; the same component feeds both
        // ProcessFactory and the connexion component.
        ApplicationComponent applicationComponent = ((BlueEOApplication) this.getApplicationContext()).getApplicationComponent();
        processFactory = new ProcessFactory(applicationComponent);

        // Must run after mUtilisateur is resolved, since ConnexionModule receives the user and
        // this activity at build time.
        this.connexionComponent = DaggerConnexionComponent.builder()
            .applicationComponent(applicationComponent)
            .connexionModule(new ConnexionModule(this.mUtilisateur, this))
            .build();
        // Injects
        connexionComponent.inject(SearchActivity.this);



        // The adapter is created before super.onCreate so the pager already has an adapter when
        // the base class runs.
        mCollectionPagerAdapter = new CollectionPagerAdapter(getSupportFragmentManager(), getApplicationContext(), mUtilisateur);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mCollectionPagerAdapter);

        PagerTitleStrip pager_title_strip = (PagerTitleStrip) findViewById(R.id.pager_title_strip);

        super.onCreate(savedInstanceState);

        // A saved card is handed back to the adapter and the title strip is shown. Without one,
        // the etalon drawer entry starts disabled and the strip is hidden.
        if (savedInstanceState != null && savedInstanceState.get("mCarte") != null) {
            mCarte = (PojoCarte) savedInstanceState.getSerializable("mCarte");
            mCollectionPagerAdapter.setCarte(mCarte);
            pager_title_strip.setVisibility(View.VISIBLE);
        } else {
            // Désactiver le flash
            mDrawerAdapter.setActive(POSITION_ETALON, false);
            mDrawerAdapter.notifyDataSetChanged();

            pager_title_strip.setVisibility(View.GONE);
        }
        // drawerPosition was stored as a boxed Integer by onSaveInstanceState, so the cast unboxes
        // it. The title strip appears only when that position has more than one page; for example,
        // a count of 1 hides it.
        if (savedInstanceState != null && savedInstanceState.get("drawerPosition") != null) {
            int drawerPosition = (int) savedInstanceState.get("drawerPosition");
            mCollectionPagerAdapter.setDrawerPosition(drawerPosition);

            // Nombre de fragments
            if (mCollectionPagerAdapter.getCount() > 1)
                pager_title_strip.setVisibility(View.VISIBLE);
            else
                pager_title_strip.setVisibility(View.GONE);
        } else {
            // First launch: position 0 with the drawer opened. onResume closes the drawer again
            // after a short delay.
            mCollectionPagerAdapter.setDrawerPosition(0);
            pager_title_strip.setVisibility(View.GONE);

            // Ouverture du panneau
            ((DrawerLayout) findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT);
        }
        // Notifies the pager after the position and card have been applied, so the page count
        // reflects both.
        mCollectionPagerAdapter.notifyDataSetChanged();


        // Eviter que l'affichage ne passe en veille
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    // HasComponent hook: lets code holding this activity reach the per-connection Dagger
    // component.
    @Override
    public ConnexionComponent getComponent() {
        return this.connexionComponent;
    }

    @Override
    protected String[] getDrawerItems() {
        return getResources().getStringArray(R.array.drawer_items);
    }

    /** Shows the pages of the drawer entry (POSITION_*) in the pager. */
    @Override
    protected void selectItem(int position) {
        super.selectItem(position);
        // A new adapter is set on the pager instead of calling setDrawerPosition on the old one.
        // mCarte is copied in so pages for the new position still see the connected card.
        mCollectionPagerAdapter = new CollectionPagerAdapter(getSupportFragmentManager(), getApplicationContext(), mUtilisateur);
        mCollectionPagerAdapter.setCarte(mCarte);
        mCollectionPagerAdapter.setDrawerPosition(position);
        mViewPager.setAdapter(mCollectionPagerAdapter);
        findViewById(R.id.pager_title_strip).setVisibility(mCollectionPagerAdapter.getCount() > 1 ? View.VISIBLE : View.GONE);
    }

    /****************************** Listener Activite *****************************************/

    @Override
    protected void onResume() {
        // Registers the receivers, binds the converter service, and checks Bluetooth, location,
        // app version and the service state each time the activity comes to the front.
        super.onResume();

    	//On ferme le drawer
    	new Thread(
    		new Runnable()
    		{@Override
    			public void run()
    			{try
    				{Thread.sleep(800);}
    			catch (InterruptedException e)
    				{};
    			 // A worker thread waits 800 ms and then posts the drawer close back to the UI
    			 // thread. The drawer opened on first launch is therefore shown briefly and then
    			 // closed. An interrupt only shortens the wait; the close still happens.
    			 runOnUiThread(new Runnable(){@Override public void run(){((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.LEFT);}});
    			}}).start();    			
		
		
    // lancement du bluetooth
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // When Bluetooth is off, the system enable request is started with request code 99, and
        // the location check is skipped on this pass. When it is already on, the GPS provider
        // check runs instead.
        if (!mBtAdapter.isEnabled()) {
            Log.v(TAG, "start Bluetooth");
            Intent btSettingsIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(btSettingsIntent, 99);
        }
        else
        	turnLocationOn();

        //On attache un listener sur le changement du state du bluetooth
        IntentFilter filterBT = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The Bluetooth state receiver is registered on every resume and unregistered in onPause,
        // so a registration lasts only while the activity is in the foreground.
        this.registerReceiver(localReceiver, filterBT);

        // Verification version BlueEO

            if (!VersionUtils.check(getApplicationContext())) {
                // Reached only when VersionUtils.check reports false. With an active connection
                // the update runs through mVersionHandler and its progress dialog; offline,
                // DialogUtils.warn is shown instead.
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info != null && info.isConnected())
                    VersionUtils.getInstance().update(mVersionHandler);
                else
                    DialogUtils.warn(this);

            }

        //On enregistre le contexte au LocalBroadcastManager pour gerer les evenements
        LocalBroadcastManager.getInstance(this).registerReceiver((localReceiver),new IntentFilter("cardsizechange-event"));

        // The same localReceiver also listens for the local "cardsizechange-event". Sending it
        // here, when a card is already present, redraws the size progress bar for a card restored
        // from saved state.
        if(mCarte != null) {
        	//On envoi un evenement cardsizechange-event
        	Intent resultIntent = new Intent("cardsizechange-event");
        	LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        }

        // Starting the service keeps it alive apart from the binding. Binding is asynchronous, so
        // mBoundConvService and getConverter stay null until onServiceConnected has run.
        Intent binderConv = new Intent(getApplicationContext(), ConverterService.class);
        this.startService(binderConv);
        this.bindService(binderConv, mConvertConnection, Context.BIND_AUTO_CREATE);

        // Runs after the receivers and service binding are in place; it may show its own update
        // dialogs on top of any version dialog.
        checkAcapela();
    }

    // One receiver serves two sources: the local card-size event and the system Bluetooth state
    // action. It dispatches on the intent action string.
    class LocalReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {

            switch(intent.getAction()){

                case "cardsizechange-event":

                    // Mise à jour barre de progression
                    Log.d("receiver", "Card Size Update!");

                    // pb is null when the current pages do not include the size bar, and nothing
                    // is drawn without a card.
                    ProgressBar pb = (ProgressBar) findViewById(R.id.pb_size);

                    if (pb != null && mCarte != null) {
                        // With free space left, the used part goes in the secondary bar: FullSpace
                        // 1000 and LeftSpace 250 give max 1000, secondary 750 and progress 0. With
                        // LeftSpace 0 or below, the primary bar carries the value instead:
                        // FullSpace 1000 and LeftSpace 0 give progress 1000, a full bar.
                        if (mCarte.LeftSpace > 0) {
                            pb.setMax((int) mCarte.FullSpace);
                            pb.setSecondaryProgress((int) mCarte.FullSpace - (int) mCarte.LeftSpace);
                            pb.setProgress(0);
                        } else {
                            pb.setMax((int) mCarte.FullSpace);
                            pb.setProgress((int) mCarte.FullSpace - (int) mCarte.LeftSpace);
                            pb.setSecondaryProgress(0);
                        }
                    }

                    break;

                case BluetoothAdapter.ACTION_STATE_CHANGED :
                    // Only the final STATE_OFF starts a new enable request; the turning on,
                    // turning off and on states are ignored.
                    if (mBtAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                        // redemarrage du bluetooth
                        Log.v(TAG, "restart Bluetooth");
                        Intent btSettingsIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(btSettingsIntent, 99);
                    }


                    break;
            }
        }
    }

    // Mirrors onResume step for step: both receiver registrations and the service binding are
    // undone, so each resume can register and bind afresh.
    @Override
    protected void onPause() {
    	super.onPause();

    	// suppression des listeners
        unregisterReceiver(localReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
        
        //suprression de la connexion au service de conversion de fichier/audio
        unbindService(mConvertConnection);
    }

    // Listeners : Connexion des balises, détection de bluetooth et évenements sur la taille mémoire
    class LocalConnectCardListener implements SearchFragment.onConnectCardListener {

        /**
         * Before replacing a card whose fiche has unsaved edits, the user must confirm. Cancel
         * keeps the current card untouched; OK, or an unchanged or absent card, connects right
         * away.
         */
        @Override
        public void onConnectCard(PojoCarte pCard) {

            if (mCarte != null && mCarte.Fiche != null && mCarte.Fiche.hasChanged) {

                Builder builder = new Builder(SearchActivity.this);

                builder.setMessage(R.string.alert_modification)
                    .setPositiveButton(R.string.btn_ok, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            processConnect(pCard);
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                AlertDialog ad = builder.create();
                ad.show();
            } else {
                processConnect(pCard);
            }

        }

        /**
         * Normal connection: the security check is not bypassed.
         */
        private void processConnect(PojoCarte pCard) {

            processConnect(pCard, false);

        }

        /**
         * mCarte is replaced before anything else, so later callbacks such as the security dialog
         * and onProcessEnd work on the new card. The security dialog calls this directly with
         * pIgnoreSecurity true to skip the check.
         */
        private void processConnect(PojoCarte pCard, boolean pIgnoreSecurity) {

            // remise à zero de la carte
            mCarte = pCard;

            // Identifiant court d'un profil autorisé : carte simulée
            if (pCard.Id.length() <= 4 && pCard.Id.length() >= 2 && BondingTools.ALLOWED_PROFILES.contains(pCard.Profil)) {
                // Ids of 2 to 4 characters whose profile is in BondingTools.ALLOWED_PROFILES are
                // built locally without a Bluetooth read; "2C" qualifies, while a 5-character id
                // goes to the reading process. A FicheFormatException is only logged, so mCarte
                // keeps the passed card and the pager is left as it was.
                try {
                    processConnectFake(pCard.Id);
                } catch (FicheFormatException e) {
                    Log.e(TAG, "Erreur de creation de la simulation", e);
                }
            } else {
                // Reading path: the factory picks the process from the user, the card and the
                // bypass flag. A null result only shows err_echec, and mCarte still holds the new
                // card.
                Process process = processFactory.getLectureFicheProcess(mUtilisateur, mCarte, pIgnoreSecurity);

                if (process != null) {
                    // Enregistrement du listener de process et execution
                    ProcessTask processTask = new ProcessTask();
                    // The listener is attached before execute so that no progress or end event is
                    // missed.
                    processTask.addListener(processTaskListener);

                    // The dialog is kept in alertDialog so onProgressUpdate can update it and
                    // onProcessEnd or a cancelled prompt can dismiss it.
                    alertDialog = new ProgressDialog();
                    alertDialog.show(getSupportFragmentManager(), "PROGRESS");

                    processTask.execute(process);
                    // Ativer le flash
                    mDrawerAdapter.setActive(POSITION_ETALON, true);
                    // The etalon entry is switched on while the read runs; postProcess later sets
                    // it according to the card generation.
                    mDrawerAdapter.notifyDataSetChanged();
                } else
                    DialogUtils.showAlert(SearchActivity.this, R.string.err_echec);
            }


        }

        /**
         * Maps each known id, compared case-insensitively, to a preset card. "20" and "10" are
         * EO36V1; "2C", "30", "24" and "28" are EO36V3 with getFicheForEO36(id); "40", "44",
         * "44v2" and "1C" are EOPLUS with a fiche from one version byte array; "F1" or "111" is
         * NAVIGUEOX with another. Any other id keeps mCarte as the card passed to processConnect,
         * and the code below then works on that card's Fiche.
         */
        private void processConnectFake(String id) throws FicheFormatException {
            if (id.equalsIgnoreCase("20")) {
                mCarte = new PojoCarte("20", Short.toString((short) 0), "FAKE", Generation.EO36V1, "20");
                mCarte.Type = PojoCarte.TYPE.BALISE;
                mCarte.Serial = "FAKE";
                mCarte.Fiche = FicheManager.getFicheForEO36("20");
            } else if (id.equalsIgnoreCase("2C")) {
                mCarte = new PojoCarte("2C", Short.toString((short) 0), "FAKE", Generation.EO36V3, "2C");
                mCarte.Type = PojoCarte.TYPE.BALISE;
                mCarte.Serial = "FAKE";
                mCarte.Fiche = FicheManager.getFicheForEO36("2C");
            } else if (id.equalsIgnoreCase("30")) {
                mCarte = new PojoCarte("30", Short.toString((short) 0), "FAKE", Generation.EO36V3, "30");
                mCarte.Type = PojoCarte.TYPE.KB;
                mCarte.Serial = "FAKE";
                mCarte.Fiche = FicheManager.getFicheForEO36("30");
            } else if (id.equalsIgnoreCase("10")) {
                mCarte = new PojoCarte("10", Short.toString((short) 0), "FAKE", Generation.EO36V1, "10");
                mCarte.Type = PojoCarte.TYPE.FEUR12;
                mCarte.Serial = "FAKE";
                mCarte.Fiche = FicheManager.getFicheForEO36("10");
            } else if (id.equalsIgnoreCase("24")) {
                mCarte = new PojoCarte("24", Short.toString((short) 0), "FAKE", Generation.EO36V3, "24");
                mCarte.Type = PojoCarte.TYPE.FEUR12;
                mCarte.Serial = "FAKE";
                mCarte.Fiche = FicheManager.getFicheForEO36("24");
            } else if (id.equalsIgnoreCase("28")) {
                mCarte = new PojoCarte("28", Short.toString((short) 0), "FAKE", Generation.EO36V3, "28");
                mCarte.Type = PojoCarte.TYPE.FEUR25;
                mCarte.Serial = "FAKE";
                mCarte.Fiche = FicheManager.getFicheForEO36("28");
            } else if (id.equalsIgnoreCase("40")) {
                mCarte = new PojoCarte("40", Short.toString((short) 0), "FAKE", Generation.EOPLUS, "40");
                mCarte.Type = PojoCarte.TYPE.FEUR12;
                mCarte.Serial = "FAKE";
                mCarte.Fiche = FicheManager.getFicheForVersion(new byte[]{1, 0, 0, 3});
            } else if (id.equalsIgnoreCase("44")) {
                mCarte = new PojoCarte("44", Short.toString((short) 0), "FAKE", Generation.EOPLUS, "44");
                mCarte.Type = PojoCarte.TYPE.FEUR25;
                mCarte.Serial = "FAKE";
                mCarte.Fiche = FicheManager.getFicheForVersion(new byte[]{1, 0, 0, 3});
            } else if (id.equalsIgnoreCase("44v2")) {
                mCarte = new PojoCarte("44v2", Short.toString((short) 0), "FAKE", Generation.EOPLUS, "44");
                mCarte.Type = PojoCarte.TYPE.FEUR25v2;
                mCarte.Serial = "FAKE";
                mCarte.Fiche = FicheManager.getFicheForVersion(new byte[]{1, 0, 0, 3});
            } else if (id.equalsIgnoreCase("1C")) {
                mCarte = new PojoCarte("1C", Short.toString((short) 0), "FAKE", Generation.EOPLUS, "1C");
                mCarte.Type = PojoCarte.TYPE.BALISE;
                mCarte.Serial = "FAKE";
                mCarte.Fiche = FicheManager.getFicheForVersion(new byte[]{1, 0, 0, 3});
            } else if (id.equalsIgnoreCase("F1") || id.equalsIgnoreCase("111")) {
                mCarte = new PojoCarte("F1", Short.toString((short) 0), "FAKE", Generation.EOPLUS, "F1");
                mCarte.Type = PojoCarte.TYPE.NAVIGUEOX;
                mCarte.Serial = "FAKE";
                mCarte.Fiche = FicheManager.getFicheForVersion(new byte[]{8, 0, 0, 1});
            }


            mCarte.CodeSecurite = "";

            // Each descriptor in the fiche Signature becomes a new parameter object, in the same
            // order, built from the template's name, value and limits. The resulting list then
            // replaces Fiche.Parameters.
            List<AbstractDescriptor> tDescriptors = mCarte.Fiche.Signature;
            List<Parametre> tParameters = new ArrayList<>();
            for (AbstractDescriptor tDesc : tDescriptors) {
                // Flag groups become one BitField. Names are collected first, and the byte map is
                // sized by desc.size(), not by the flag count. Each flag value is then written by
                // name through FicheManager.setValue.
                if (tDesc instanceof DescriptorBoolValue) {
                    DescriptorBoolValue desc = (DescriptorBoolValue) tDesc;
                    byte[] tMap = new byte[desc.size()];
                    String[] tNom = new String[desc.ClassOf.size()];
                    for (int i = 0; i < desc.ClassOf.size(); i++) {
                        BoolValue lValue = desc.ClassOf.get(i);
                        tNom[i] = lValue.getNom();
                        Log.d(TAG, "   Param - " + lValue.getNom() + " => " + lValue.Value);
                    }

                    // The BitField must exist with its names before setValue can find a flag by
                    // name, which is why the values are set in a second loop. For example, 3 flags
                    // give 3 names, then 3 setValue calls.
                    BitField tBitField = new BitField(tNom, tMap);
                    for (int i = 0; i < desc.ClassOf.size(); i++) {
                        BoolValue lValue = desc.ClassOf.get(i);
                        FicheManager.setValue(tBitField, lValue.getNom(), lValue.Value);
                        Log.d(TAG, "   Param - " + lValue.getNom() + " => " + lValue.Value);
                    }

                    tParameters.add(tBitField);
                } else {
                    // Every descriptor that is not a flag group is handled as a Descriptor, and
                    // its template object is matched against the types below in order.
                    Descriptor desc = (Descriptor) tDesc;
                    if (desc.getClassOf() instanceof Choix) {
                        Choix lValue = (Choix) desc.getClassOf();
                        // Besides name, value and maximum length, a Choix also takes its
                        // template's Choix field, so the same option list is reused.
                        Choix lParam = new Choix(lValue.getNom(), lValue.Value, lValue.getMaxLen());
                        lParam.Choix = lValue.Choix;
                        Log.d(TAG, "   Param - " + lParam.getNom() + " => " + lParam.Value);
                        tParameters.add(lParam);
                    } else if (desc.getClassOf() instanceof Chaine) {
                        Chaine lValue = (Chaine) desc.getClassOf();
                        Chaine lParam = new Chaine(lValue.getNom(), lValue.Value, lValue.getMaxLen());
                        Log.d(TAG, "   Param - " + lParam.getNom() + " => " + lParam.Value);
                        tParameters.add(lParam);
                    } else if (desc.getClassOf() instanceof InfinitRangeByte) {
                        InfinitRangeByte lValue = (InfinitRangeByte) desc.getClassOf();
                        // The range types copy value, minimum, maximum and signedness; RangeByte
                        // alone also copies Unit.
                        InfinitRangeByte lParam = new InfinitRangeByte(lValue.getNom(), lValue.Value, lValue.getMin(), lValue.getMax());
                        lParam.setSigned(lValue.isSigned());
                        Log.d(TAG, "   Param - " + lParam.getNom() + " => " + lParam.Value);
                        tParameters.add(lParam);
                    } else if (desc.getClassOf() instanceof InfinitRangeInt) {
                        InfinitRangeInt lValue = (InfinitRangeInt) desc.getClassOf();
                        InfinitRangeInt lParam = new InfinitRangeInt(lValue.getNom(), lValue.Value, lValue.getMin(), lValue.getMax());
                        lParam.setSigned(lValue.isSigned());
                        Log.d(TAG, "   Param - " + lParam.getNom() + " => " + lParam.Value);
                        tParameters.add(lParam);
                    } else if (desc.getClassOf() instanceof RangeInt) {
                        RangeInt lValue = (RangeInt) desc.getClassOf();
                        RangeInt lParam = new RangeInt(lValue.getNom(), lValue.Value, lValue.getMin(), lValue.getMax());
                        lParam.setSigned(lValue.isSigned());
                        Log.d(TAG, "   Param - " + lParam.getNom() + " => " + lParam.Value);
                        tParameters.add(lParam);
                    } else if (desc.getClassOf() instanceof RangeByte) {
                        RangeByte lValue = (RangeByte) desc.getClassOf();
                        RangeByte lParam = new RangeByte(lValue.getNom(), lValue.Value, lValue.getMin(), lValue.getMax());
                        lParam.Unit = lValue.Unit;
                        lParam.setSigned(lValue.isSigned());
                        Log.d(TAG, "   Param - " + lParam.getNom() + " => " + lParam.Value);
                        tParameters.add(lParam);
                    } else if (desc.getClassOf() instanceof RangeShort) {
                        RangeShort lValue = (RangeShort) desc.getClassOf();
                        RangeShort lParam = new RangeShort(lValue.getNom(), lValue.Value, lValue.getMin(), lValue.getMax());
                        lParam.setSigned(lValue.isSigned());
                        Log.d(TAG, "   Param - " + lParam.getNom() + " => " + lParam.Value);
                        tParameters.add(lParam);
                    } else if (desc.getClassOf() instanceof Audio) {
                        Audio lValue = (Audio) desc.getClassOf();
                        // Audio values get a new AudioFile holding the template's audio id and
                        // name.
                        AudioFile param = new AudioFile(lValue.Value.getAudioID(), lValue.Value.getName());
                        Audio lParam = new Audio(lValue.getNom(), param);
                        Log.d(TAG, "   Param - " + lParam.getNom() + " => " + lParam.Value.getAudioID() + "-" + lParam.Value.getName());
                        tParameters.add(lParam);
                    } else if (desc.getClassOf() instanceof Date) {
                        Date lValue = (Date) desc.getClassOf();
                        // Date takes only its name and value and is not logged.
                        Date lParam = new Date(lValue.getNom(), lValue.Value);
                        tParameters.add(lParam);
                    } else {
                        // Any other parameter type aborts the whole conversion. Fiche.Parameters
                        // then keeps its previous content, and processConnect logs the exception.
                        throw new FicheFormatException();
                    }
                }
            }
            mCarte.Fiche.Parameters = tParameters;

            // A freshly built card counts as unchanged, so the next connect or disconnect does not
            // ask for confirmation.
            mCarte.Fiche.hasChanged = false;


            // Shows the simulated card from drawer position 0 with the title strip visible. Unlike
            // a real read, the etalon entry is left disabled.
            mViewPager = (ViewPager) findViewById(R.id.pager);
            mCollectionPagerAdapter = new CollectionPagerAdapter(getSupportFragmentManager(), getApplicationContext(), mUtilisateur);
            mCollectionPagerAdapter.setCarte(mCarte);
            mCollectionPagerAdapter.setDrawerPosition(0);
            mViewPager.setAdapter(mCollectionPagerAdapter);
            mCollectionPagerAdapter.notifyDataSetChanged();
            PagerTitleStrip pager_title_strip = (PagerTitleStrip) findViewById(R.id.pager_title_strip);
            pager_title_strip.setVisibility(View.VISIBLE);

            // Désactiver le flash
            mDrawerAdapter.setActive(POSITION_ETALON, false);
            mDrawerAdapter.notifyDataSetChanged();

        }

        /**
         * Same unsaved-change confirmation as onConnectCard; Cancel keeps the card connected.
         */
        @Override
        public void onDisconnect() {

            if (mCarte != null && mCarte.Fiche != null && mCarte.Fiche.hasChanged) {

                Builder builder = new Builder(SearchActivity.this);

                builder.setMessage(R.string.alert_modification)
                    .setPositiveButton(R.string.btn_ok, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            processDisconnect();
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                AlertDialog ad = builder.create();
                ad.show();

            } else {
                processDisconnect();
            }
        }

        /**
         * Drops the card and rebuilds the pager at position 0 without a card, so card-dependent
         * pages and the title strip go away.
         */
        private void processDisconnect() {

            mCarte = null;

            // Désactiver le flash
            mDrawerAdapter.setActive(POSITION_ETALON, false);
            mDrawerAdapter.notifyDataSetChanged();

            mViewPager = (ViewPager) findViewById(R.id.pager);
            mCollectionPagerAdapter = new CollectionPagerAdapter(getSupportFragmentManager(), getApplicationContext(), mUtilisateur);
            mCollectionPagerAdapter.setDrawerPosition(0);
            mViewPager.setAdapter(mCollectionPagerAdapter);
            mCollectionPagerAdapter.notifyDataSetChanged();
            PagerTitleStrip pager_title_strip = (PagerTitleStrip) findViewById(R.id.pager_title_strip);
            pager_title_strip.setVisibility(View.GONE);
        }

        /**
         * Asks for validation and then writes the current card's fiche. mCarte must be non-null
         * when OK is pressed, since its Type is read for the log line.
         */
        @Override
        public void onExport(String pPath) {

            Builder builder = new Builder(SearchActivity.this);

            builder.setMessage(R.string.alert_validation)
                .setPositiveButton(R.string.btn_ok, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
// --- Processus d'écriture de paramètre
                        Log.d(TAG, "Type : " + mCarte.Type.toString());

                        // The write process comes from the same factory and ends in onProcessEnd,
                        // where the IEcritureFicheProcess branch copies sizes and broadcasts the
                        // size event.
                        Process process = processFactory.getEcritureFicheProcess(mUtilisateur, mCarte); 
                        if (process != null) {
                            ProcessTask processTask = new ProcessTask();

                            processTask.addListener(processTaskListener);

                            // Enregistrement du listener de process et execution
                            alertDialog = new ProgressDialog();
                            alertDialog.show(getSupportFragmentManager(), "PROGRESS");
                            processTask.execute(process);
                            // Ativer le flash
                            mDrawerAdapter.setActive(POSITION_ETALON, true);
                            mDrawerAdapter.notifyDataSetChanged();
                        } else
                            DialogUtils.showAlert(SearchActivity.this, R.string.err_echec);
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            AlertDialog ad = builder.create();
            ad.show();
        }
    }

    // The one listener instance that fragments, the security dialog, addSecurityCode and the
    // refresh dialog all use, so they share mCarte handling.
    private LocalConnectCardListener connectCardListener = new LocalConnectCardListener();

    // Listeners de process
    class LocalProcessTaskListener implements ProcessTask.ProcessTaskListener {

        @Override
        public void onProgressUpdate(int pStep, int pMax, String pMessage) {
            // alertDialog may already be null after a cancelled prompt or the process end, hence
            // the check.
            Log.v(TAG, "--Etape " + pStep);
            if (alertDialog != null)
                alertDialog.setProgress(pStep, pMax, pMessage);
        }

        @Override
        public void onPrompt(List<String> pTitle, final Process pProcess) {

            // Copies the titles into an array for setItems. With an empty list no dialog is shown
            // at all.
            final String[] array = new String[pTitle.size()];
            for (int i = 0; i < array.length; i++)
                array[i] = pTitle.get(i);
            if (pTitle.size() > 0)
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Built inside runOnUiThread, so the dialog is created on the UI thread
                        // whichever thread calls onPrompt. It cannot be dismissed by back or
                        // outside touch, so the process ends only through continuer or stop.
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SearchActivity.this);
                        alertDialogBuilder.setItems(array, null).setNegativeButton(R.string.btn_cancel, new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onCancelPrompt(pProcess);
                            }
                        }).setPositiveButton(R.string.btn_ok, new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onValidatePrompt(pProcess);
                            }
                        });
                        AlertDialog ad = alertDialogBuilder.create();
                        ad.setCancelable(false);
                        ad.setCanceledOnTouchOutside(false);
                        ad.show();
                    }
                });
        }

        /**
         * OK resumes the waiting process.
         */
        private void onValidatePrompt(Process pProcess) {
            pProcess.continuer();
        }

        /**
         * Cancel stops the process and closes the progress dialog at once. Clearing the field
         * keeps later progress calls from reaching a dismissed dialog.
         */
        private void onCancelPrompt(Process pProcess) {
            pProcess.stop();
            if (alertDialog != null) {
                alertDialog.dismissAllowingStateLoss();
                alertDialog = null;
            }
        }

        /**
         * The progress dialog is closed first in every case. Failures either offer security-code
         * entry or show an error dialog. Successes branch on the process kind: flash, read or
         * write.
         */
        @Override
        public void onProcessEnd(Process pProcess, boolean pSuccess, ErrorType pError) {
            Log.v(TAG, "END PROCESS");
            if (alertDialog != null) {
                // dismissAllowingStateLoss avoids an exception when the activity has already saved
                // its state.
                alertDialog.dismissAllowingStateLoss();
                alertDialog = null;
            }
            if (!pSuccess) {
            	
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(BlueEOApplication.getInstance());
                // Security entry is offered only when the BALISES preference is on, the error is
                // SecurityFail, and the process was a read. Every other failure goes to
                // DialogUtils.showErrorDialog.
                if (sharedPreferences.getBoolean("BALISES", false) && pError == ErrorType.SecurityFail && pProcess instanceof ILectureFicheProcess) {
                    final View layout = getLayoutInflater().inflate(R.layout.dialog_security, null);

                    TextView tv_security = (TextView) layout.findViewById(R.id.tv_security);
                    // The reading process supplies the card serial, which is shown in the
                    // err_security text.
                    tv_security.setText(String.format(getResources().getString(R.string.err_security), ((ILectureFicheProcess) pProcess).getSerial()));

                    AlertDialog.Builder builder = new AlertDialog.Builder(SearchActivity.this);
                    builder.setTitle(getResources().getString(R.string.titre_security));
                    builder.setView(layout)
                        .setPositiveButton(R.string.btn_ok, new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                EditText et_security = (EditText) layout.findViewById(R.id.et_security);
                                // Upper-cased so that stored codes and licence comparisons do not
                                // depend on letter case.
                                String securiteCode = et_security.getText().toString().toUpperCase();

                                // Verification du code de sécurité
                                if (securiteCode.length() == 0 || "00000000".equalsIgnoreCase(securiteCode)) {
                                	// An empty code, or the fixed value refused by the check
                                	// above, gets a toast and then the same reconnection as the
                                	// Ignore button, with security bypassed.
                                	Toast.makeText(SearchActivity.this, "Code incorrect", Toast.LENGTH_LONG).show();
                                    connectCardListener.processConnect(mCarte, true);
                                } else {
                                    // Any other code goes through addSecurityCode, which checks
                                    // its length and reconnects normally.
                                    addSecurityCode(securiteCode);
                                }
                            }
                        })
                        .setNegativeButton(R.string.btn_ignore, new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Ignore reconnects the same card with the security check
                                // bypassed.
                                connectCardListener.processConnect(mCarte, true);
                            }
                        });
                    builder.create().show();
                } else
                    DialogUtils.showErrorDialog(SearchActivity.this, pError, pProcess);
            } else {
                // A new adapter is prepared here and filled later by postProcess, so every success
                // path that reaches postProcess uses this instance.
                mViewPager = (ViewPager) findViewById(R.id.pager);
                mCollectionPagerAdapter = new CollectionPagerAdapter(getSupportFragmentManager(), getApplicationContext(), mUtilisateur);

                if (pProcess instanceof IFlashProcess) {
                	// After a flash the refresh dialog takes over with the shared listener, and
                	// postProcess is not called on this path.
                	DialogUtils.showRefresh(SearchActivity.this, mCarte, mUtilisateur, connectCardListener);
                } else if (pProcess instanceof ILectureFicheProcess || pProcess instanceof IEcritureFicheProcess) {
                    if (pProcess instanceof ILectureFicheProcess) {
                        // Copies the read results onto the card. Version and type are overwritten
                        // only when non-zero, so a process reporting 0 keeps the card's earlier
                        // values; generation is always taken from the process.
                        mCarte.Fiche = ((ILectureFicheProcess) pProcess).getFiche();

                        int versionFrm = ((ILectureFicheProcess) pProcess).getVersionFrm();
                        byte typeFullo = ((ILectureFicheProcess) pProcess).getType();
                        if (versionFrm !=0)
                            mCarte.Version = versionFrm;
                        if (typeFullo != 0)
                            mCarte.setType(typeFullo);
                        mCarte.generation = ((ILectureFicheProcess) pProcess).getGeneration();

                        // Gestion - derniere fiche pour les EO+
                        if (pProcess instanceof ILectureFicheProcessEop) {
                            ILectureFicheProcessEop lIEop = (ILectureFicheProcessEop) pProcess;
                            // A non-null result is the firmware version the user is asked to
                            // install. The dialog then owns the next step: OK flashes and Cancel
                            // runs postProcess, and the return skips the postProcess call at the
                            // end. A null result turns on the integrity check.
                            String lversionFrmInstall = lIEop.doOnPostProcess(mCarte, pProcess, SearchActivity.this);
                            if (lversionFrmInstall != null) {
                                // The message resource is looked up by name at runtime, and the
                                // version fills both format slots.
                                int resId = getResources().getIdentifier("lb_update_required", "string", getPackageName());
                                String lfmt = getResources().getString(resId);
                                final String lMsg = String.format(lfmt, lversionFrmInstall, lversionFrmInstall);

                                Builder builder = new Builder(SearchActivity.this);
                                builder.setMessage(lMsg)
                                    .setNegativeButton(R.string.btn_cancel, new OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            postProcess(pSuccess);
                                        }
                                    })
                                    .setPositiveButton(R.string.btn_ok, new OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            flashFrm();
                                        }
                                    });
                                AlertDialog ad = builder.create();
                                ad.setCancelable(false);
                                ad.setCanceledOnTouchOutside(false);
                                ad.show();
                                return;
                            } else
                                mCollectionPagerAdapter.setCheckIntegrity(true);
                        }
                    } else {
                        // A write reports the card's full size, free size and FAT. The broadcast
                        // lets LocalReceiver redraw the size bar from them.
                        mCarte.FullSpace = ((IEcritureFicheProcess) pProcess).getFillSize();
                        mCarte.LeftSpace = ((IEcritureFicheProcess) pProcess).getLeftSize();
                        mCarte.Fat = ((IEcritureFicheProcess) pProcess).getFat();

                    	//On envoi un evenement cardsizechange-event
                    	Intent resultIntent = new Intent("cardsizechange-event");
                    	LocalBroadcastManager.getInstance(SearchActivity.this).sendBroadcast(resultIntent);
                        // Integrity checking is turned on after a write as well. Afterwards, cards
                        // of any generation other than NAVIGUEOX schedule the mail alarm, and
                        // NAVIGUEOX cards are synced through the application instead.
                        mCollectionPagerAdapter.setCheckIntegrity(true);
                        // -----------------------------------------------------------------------------------------------------------
                        if(mCarte.generation != Generation.NAVIGUEOX)
                        	sendUpdateSav();
                        else
                        	((BlueEOApplication)BlueEOApplication.getInstance()).syncBeacon(mCarte);
                        // -----------------------------------------------------------------------------------------------------------
                    }

                    // Shared finish for successful reads and writes, unless the firmware dialog
                    // above has already returned.
                    postProcess(pSuccess);
                }
            }
        }

        /**
         * Enregistre un code de sécurité de 8 caractères puis relance la connexion
         *
         * @param pSecurity code de sécurité saisi
         */
        private void addSecurityCode(final String pSecurity) {
            // Only the length check runs in the background: exactly 8 characters allows storage,
            // so "AB12CD34" is allowed and "AB12" is not. Storage and the reconnect happen in
            // onPostExecute on the UI thread. A refused code still reconnects without bypass, so
            // the read may fail and ask again.
            new AsyncTask<Void, Integer, Void>() {
                private boolean allow = false;

                @Override
                protected Void doInBackground(Void... params) {
                    if (pSecurity.length() != 8)
                        allow = false;
                    else
                        allow = true;

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    if (allow) {
                        // Codes are stored under the first licence subkey found. With no licence
                        // subkey the method returns without reconnecting.
                        SharedPreferencesManager manager = new SharedPreferencesManager(SearchActivity.this);
                        manager.SubKey = "SOFTWARE\\BLUEEO\\LICENCES";
                        List reg = manager.getSubKeyNames();
                        if (reg.size() == 0)
                            return;

                        manager.SubKey = "SOFTWARE\\BLUEEO\\LICENCES" + "\\" + reg.get(0) + "\\" + "SECURITES";
                        List sec_list = manager.getValueNames();

                        // A code already in the licence is not written again. A new one is named
                        // after the current value count; for example, three stored values make the
                        // name "Beacon3". It is also added to the in-memory licence and to
                        // licenceRepository.
                        if (!LicenceManager.getInstance().getLicence().Securites().contains(pSecurity)) {
                            manager.Write("Beacon" + sec_list.size(), pSecurity);
                            LicenceManager.getInstance().getLicence().Securites().add(pSecurity);
                            licenceRepository.addLicence(pSecurity);
                        }
                    }
                    // Reconnects the same card without bypass, so the new code is checked by a
                    // fresh read.
                    connectCardListener.processConnect(mCarte, false);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * Flashes the firmware of the current card with this listener attached, so completion
         * returns to onProcessEnd as an IFlashProcess. A null process shows err_wrong_generation;
         * a FlashProcessException is logged and shows err_flash.
         */
        private void flashFrm() {
            try {
                Process flashProcess = processFactory.getFlashProcess(mUtilisateur, mCarte);
                if (flashProcess != null) {
                    // Enregistrement du listener de process et execution
                    ProcessTask processTask = new ProcessTask();
                    processTask.addListener(this);
                    alertDialog = new ProgressDialog();
                    alertDialog.show(getSupportFragmentManager(), "PROGRESS");
                    processTask.execute(flashProcess);
                } else
                    DialogUtils.showAlert(SearchActivity.this, R.string.err_wrong_generation);


            } catch (FlashProcessException e) {
                Log.e(TAG, "Echec flashage Firmware", e);
                DialogUtils.showAlert(SearchActivity.this, R.string.err_flash);
            }
        }
        /*
         * Réinitialisation du PagerAdapter, reaffichage des fragments et notification de la fin du process
         */
        private void postProcess(boolean pSuccess) {
            mCollectionPagerAdapter.setCarte(mCarte);
            mCollectionPagerAdapter.setDrawerPosition(0);
            mViewPager.setAdapter(mCollectionPagerAdapter);

            PagerTitleStrip pager_title_strip = (PagerTitleStrip) findViewById(R.id.pager_title_strip);
            pager_title_strip.setVisibility(View.VISIBLE);

            // Enable Flash
            if ((mCarte.generation == Generation.EOPLUS) || (mCarte.generation == Generation.NAVIGUEOX))
                mDrawerAdapter.setActive(POSITION_ETALON, true);
            else
                mDrawerAdapter.setActive(POSITION_ETALON, false);

            // On success the fiche is marked unchanged, so later connect or disconnect calls skip
            // the confirmation dialog.
            mDrawerAdapter.notifyDataSetChanged();
            // Affichage erreur / alert
            if (!pSuccess)
                DialogUtils.showAlert(SearchActivity.this, R.string.err_task);
            else
               mCarte.Fiche.hasChanged = false;
        }

        /**
         * Schedules the mailer alarm. It fires at the current time, or, for users of level 5 and
         * above, at 18:00:00 today; a level-5 user at 10:15 gets 18:00, and at 19:30 still gets
         * today's 18:00. Milliseconds keep the value of the moment of the call.
         */
        private void sendUpdateSav(){

            Calendar lAlarm = Calendar.getInstance();
            if(mUtilisateur.getLevel() >= 5){
                lAlarm.set(Calendar.HOUR_OF_DAY, 18);
                lAlarm.set(Calendar.MINUTE, 0);
                lAlarm.set(Calendar.SECOND,0);
            }

            MailAlarm.scheduleMailerFor(lAlarm.getTimeInMillis(), SearchActivity.this.getApplicationContext());


            // Avertissement si la liste des modules existe et qu'aucun réseau wifi/mobile n'est disponible
            File update = SearchActivity.this.getFileStreamPath("modules.csv");
            // The network warning applies only when modules.csv exists in the app files directory;
            // otherwise the method stops after scheduling.
            if(!update.exists())
                return;
            ConnectivityManager cm = (ConnectivityManager) SearchActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo lNet = cm.getActiveNetworkInfo();
            // Warns when there is no active network, when it is not connected or connecting, or
            // when its type is neither Wi-Fi nor mobile, for example an Ethernet link.
            if(lNet == null || !lNet.isConnectedOrConnecting() || (lNet.getType() != ConnectivityManager.TYPE_WIFI && lNet.getType() !=  ConnectivityManager.TYPE_MOBILE )){
                AlertDialog.Builder builder = new AlertDialog.Builder(SearchActivity.this);
                builder.setTitle(R.string.dialog_network_mymoveotitle);
                builder.setMessage(R.string.dialog_network_mymoveo);
                AlertDialog myDialog = builder.create();
                myDialog.show();
            }
        }

    }

    private LocalProcessTaskListener processTaskListener = new LocalProcessTaskListener();

    /**
     * On revient en arrière uniquement si le second click intervient moins de deux secondes après le premier
     */
    @Override
    public void onBackPressed() {
        if (mQuit) {
            super.onBackPressed();
        } else {
            mQuit = true;
            Toast.makeText(this, R.string.clic_for_exit, Toast.LENGTH_LONG).show();

            // The Handler is created on the UI thread, so the reset runs there 2000 ms after the
            // first press; a second press before then reaches super.onBackPressed.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mQuit = false;
                }
            }, 2000);
        }
    }

    // One handler shared by the onResume version update and getVersionHandler; updateAcapela
    // creates its own separate instance.
    private VersionHandler mVersionHandler = new VersionHandler();

    /**
     * handler de versionning
     *
     */
    public class VersionHandler implements VersionUtils.VersionUpdateHandler {
        /**
         * Set in prepareUpdate. updateMessage and afterUpdate use it without a null check, so the
         * update flow must call prepareUpdate first.
         */
        private android.app.ProgressDialog mProgressDialog;

        VersionHandler() {
            super();
        }

        @Override
        public void prepareUpdate() {
            // Strings come from the application resources, while the dialog itself is attached to
            // this activity.
            Context ctx = BlueEOApplication.getInstance();
            Resources rs = ctx.getResources();
            String lTitleDialog = rs.getString(R.string.tv_welcome_updating_title);
            String lDesc = rs.getString(R.string.tv_welcome_updating_content);
            mProgressDialog = android.app.ProgressDialog.show(SearchActivity.this, lTitleDialog, lDesc);

        }

        @Override
        public void updateMessage(String pMessage) {
            mProgressDialog.setMessage(pMessage);
        }

        /**
         * Que faire apres une mise à jour ?
         * --> installer l'APK, lancer l'appli de services ou signaler la fin de la mise à jour
         *
         * @param pFil à installer
         */
        @Override
        public void afterUpdate(File pFil, Boolean pServices) {

            // Closes the progress dialog and then picks one outcome. An APK file is installed;
            // otherwise, when pServices is true, the services activity is opened with an "update"
            // extra; otherwise a success message appears, but only if the notification dialog was
            // not shown.
            mProgressDialog.dismiss();
            boolean pDisplay = DialogUtils.showUpdateNotificationdialog(SearchActivity.this);

            // Installation signalée si le fichier n'est pas null
            if (pFil != null) {
                Log.v(TAG, "APK à installer");


                // Below Android N a file Uri is used directly with FLAG_ACTIVITY_NEW_TASK. From N
                // on, file Uris may not be passed to other apps, so a FileProvider content Uri
                // with read permission is used instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                {
                    Intent lInst = new Intent(Intent.ACTION_VIEW);
                    lInst.setDataAndType(Uri.fromFile(pFil), "application/vnd.android.package-archive");
                    lInst.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    SearchActivity.this.startActivity(lInst);
                }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    Uri apkUri = SearchActivity.this.getFileUri(SearchActivity.this, pFil);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Intent install = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(apkUri, "application/vnd.android.package-archive");
                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // On O and above the read grant is added to the install intent.
                    SearchActivity.this.startActivity(install);
                }
                else{
                    Uri apkUri = SearchActivity.this.getFileUri(SearchActivity.this, pFil);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Intent lInst = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(apkUri, "application/vnd.android.package-archive");
                    // On N up to O, setFlags sets the read grant as the only flag.
                    lInst.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    SearchActivity.this.startActivity(lInst);
                }
            } else if (pServices) {
            	Intent tIntent = new Intent(Intent.ACTION_MAIN);
		        tIntent.setComponent(new ComponentName("fr.zenbefen.blueeo.bueeoservices", "fr.zenbefen.blueeo.bueeoservices.MainActivity"));
	        	tIntent.putExtra("update", "update");
            	startActivity(tIntent);
            } else if (!pDisplay) {
            	Builder builder = new Builder(SearchActivity.this);
                builder.setMessage(R.string.update_ok)
                        .setTitle(R.string.update_title);
                AlertDialog ad = builder.create();
                ad.show();
            }
        }
    }

    // The authority is the package name plus ".provider"; FileProvider accepts it only if the
    // manifest declares a provider with that same authority.
    Uri getFileUri(Context ctx, File file){
        return FileProvider.getUriForFile(ctx, ctx.getApplicationContext().getPackageName()+".provider", file);
    }

    /*
     * Lancement du service de conversion de fichier/audio
     */
    private ConverterService mBoundConvService;

    // Null until the binding from onResume completes, so callers must handle a missing converter.
    public ConverterService getConverter() {
        return this.mBoundConvService;
    }

    private ServiceConnection mConvertConnection = new ServiceConnection() {

        // The LocalBinder gives direct access to the in-process service instance.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // On recupere le service via l'IBinder
            mBoundConvService = ((ConverterService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }
    };

    // One instance is registered both with the system (Bluetooth state) and with
    // LocalBroadcastManager (card size), and onPause unregisters it from both.
    private LocalReceiver localReceiver = new LocalReceiver();

    // The keys match those read in onCreate. The drawer position is autoboxed into a Serializable
    // Integer, which onCreate casts back to int.
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        outState.putSerializable("mCarte", mCarte);

        outState.putSerializable("user", mUtilisateur);

        outState.putSerializable("drawerPosition", mCollectionPagerAdapter.getDrawerPosition());

        super.onSaveInstanceState(outState);
    }

    // Only the GPS provider is checked; network-based location does not count as enabled.
    private void turnLocationOn(){
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if(!gps_enabled)
            promptForLocation();
    }

    // A non-cancelable prompt: Yes opens the system location settings, and No only closes it.
    private void promptForLocation(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_location_title).setCancelable(false)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                })
                .setNegativeButton(android.R.string.no, (dialog, which) -> dialog.cancel());

        AlertDialog alert = builder.create();
        alert.show();
    }

    // setDefaultValues with readAgain false writes the preference defaults only on the first run.
    // Store builds, or builds where the service is not allowed, stop here. Otherwise a missing
    // service leads to the update dialog, and an installed one to the version check.
    private void checkAcapela(){
        PreferenceManager.setDefaultValues(this, R.xml.appsettings_preferences, false);
        PreferenceManager.getDefaultSharedPreferences(this);

        if(VersionUtils.isStoreVersion() || !VersionUtils.isAcapelaAllowed())
            return;

        if(!VersionUtils.isServiceInstalled())
            updateAcapela();
        else
            checkAcapelaVersion();
    }

    private void checkAcapelaVersion(){

        // Compares the installed service version with the required minimum; a negative minimum
        // means none was provided.
        int actualVersion = VersionUtils.getAcapelaVersion(this);

        int memAcapela_version = VersionUtils.getAcapelaMinVersion();

        // With no minimum, an installed version at or above the fixed threshold shows the voices
        // dialog, and a lower one asks for an update. With a minimum of 7, version 5 asks for an
        // update and version 9 does nothing.
        if(actualVersion >= 15102020 && memAcapela_version < 0)
            startAcapela();
        else if(memAcapela_version < 0 || actualVersion < memAcapela_version)
            updateAcapela();
    }

    // OK opens the other package's launcher activity when the package manager returns an intent
    // for it. Any Throwable is caught and logged, so a missing app never ends the activity.
    private void startAcapela(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.update_service_warn_voices)
                .setTitle(R.string.update_title);
        builder.setPositiveButton(R.string.btn_ok, (dialog, which) -> {
            PackageManager pm = this.getPackageManager();
            try {
                Intent launchIntent = pm.getLaunchIntentForPackage("fr.zenbefen.blueeo.bueeoservices");
                if (launchIntent != null) {
                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    this.startActivity(launchIntent);
                }
            } catch (Throwable e) {
                Log.e(TAG, "Application Services introuvable", e);
            }
        }).setNegativeButton(R.string.btn_cancel, null);

        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // The update needs a connection. Online, the user confirms and the update runs through a new
    // VersionHandler; offline, an information dialog with no buttons explains why nothing happens.
    private void updateAcapela(){

        //On a besoin d'une connexion !!!
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.update_service_warn_service)
                    .setTitle(R.string.update_title);
            builder.setPositiveButton(R.string.btn_ok, (dialog, which) ->
                    VersionUtils.getInstance().update(new VersionHandler())
            ).setNegativeButton(R.string.btn_cancel, null);

            // Create the AlertDialog
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        else{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.update_service_warn)
                    .setTitle(R.string.update_title);
            // Create the AlertDialog
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
}
