/*
 * Drives a separate speech service package through explicit intents and shows its results in this
 * screen. onResume restores the stored speed, voice index and folder, then calls TTS.init, which
 * registers a broadcast receiver and starts the service. The service's broadcasts report
 * voice-loading progress, the voice list and the end of audio generation. Menu actions speak the
 * text, load a .txt file into the editor, pick a folder, or save: the save path asks for a name,
 * checks for existing .mp3/.trm files, writes the .txt and asks the service for audio. onPause
 * stores the settings and calls TTS.destroy, so init and destroy run as a pair, while mDirectory
 * and destinationFileName carry state between loading, folder choice and saving.
 */
package fr.zenbefen.blueeo.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import fr.zenbefen.R;
import fr.zenbefen.blueeo.BlueEOApplication;
import fr.zenbefen.blueeo.services.utils.StringUtils;
import fr.zenbefen.blueeo.services.utils.VersionUtils;
import fr.zenbefen.blueeo.view.DirectoriesDialogFrament;
import fr.zenbefen.blueeo.view.FilePickerDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

/**
 * The fragment is its own listener for the speed slider, the voice spinner and the folder dialog,
 * so all three callbacks share its fields.
 */
public class AcapelaFragment extends Fragment implements SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener, DirectoriesDialogFrament.OnDirecoryChoosedListener {

    /**
     * Name of the private preferences file that holds the slider position "sb_lib_vitesse_voix",
     * the voice index "sp_voices" and the folder "mDirectory".
     */
    public static final String ACAPELA_PREF = "acapelapref";

    private static final String TAG = AcapelaFragment.class.getName();
    /**
     * Folder relative to the external storage root, used for both loading and saving. In
     * preferences the string "null" stands for a null value. It is set by onResume, by the folder
     * dialog and by loading a text file.
     */
    private String mDirectory = null;
    /**
     * Name pre-filled in the save prompt. Loading a text file sets it to that file's base name,
     * and each audio request resets it to "".
     */
    private String destinationFileName = "";

    /**
     * One receiver instance for the fragment's lifetime: it is registered in every onResume and
     * unregistered in every onPause.
     */
    private TTS     mTts                    = new TTS();

    /**
     * Every command targets the same service component in the services package and differs only by
     * extras: none (start and load voices), TEXT+RATE (speak), VOICE, or
     * TEXT+RATE+DIRECTORY+FILENAME+bitrates (audio files).
     */
    private class TTS extends BroadcastReceiver {

        /**
         * These action strings must match exactly what the service broadcasts, or onReceive never
         * sees its replies.
         */
        private final String    ACTION_VOICES   = "fr.zenbefen.blueeo.bueeoservices.AcapelaService.VOICES";
        private final String    ACTION_END      = "fr.zenbefen.blueeo.bueeoservices.AcapelaService.END";
        private final String    VOICES_INIT     = "fr.zenbefen.blueeo.bueeoservices.AcapelaService.VOICES-INIT";
        private final String    VOICES_END      = "fr.zenbefen.blueeo.bueeoservices.AcapelaService.VOICES-END";
        private final String    VOICES_ITEM     = "fr.zenbefen.blueeo.bueeoservices.AcapelaService.VOICES-ITEM";

        /**
         * Set once a VOICES_ITEM reports an index equal to the total. The next voice list is then
         * revealed with the fade animation instead of an instant switch. Nothing in this class
         * sets it back to false.
         */
        private boolean         mAnimation      = false;
        /**
         * Last wait dialog created by doCreateAudioFiles, kept so that ACTION_END can close it.
         */
        private AlertDialog dialogwait = null;

        /**
         * Looks up views through the activity, so it can only run once the fragment's layout is
         * attached, which is why onResume calls it.
         */
        private void init() {
            IntentFilter intentFilter = new IntentFilter(ACTION_VOICES);
            intentFilter.addAction(ACTION_END);
            intentFilter.addAction(VOICES_INIT);
            intentFilter.addAction(VOICES_END);
            intentFilter.addAction(VOICES_ITEM);
            // Registration happens before the service is started so that progress and voice
            // broadcasts sent during startup are not missed.
            getActivity().registerReceiver(this, intentFilter);

                /* Initialisation item taille fichier (non utilisé)*/
            View pbSize = getActivity().findViewById(R.id.pb_size);
            pbSize.setVisibility(View.GONE);

            // The service is started only if both checks pass. Otherwise the not-installed panel
            // is shown and no broadcasts are expected.
            if (VersionUtils.isAcapelaAllowed() && VersionUtils.isServiceInstalled()) {
                /* init voices */
                View noInstalled = getActivity().findViewById(R.id.rl_notinstalled);
                noInstalled.setVisibility(View.GONE);
                View loading = getActivity().findViewById(R.id.rl_loading);
                loading.setVisibility(View.VISIBLE);

                // Explicit intent - requires component details
                Intent implicit = new Intent();
                implicit.setClassName("fr.zenbefen.blueeo.bueeoservices",
                                      "fr.zenbefen.blueeo.bueeoservices.AcapelaService");
                // From Android O, a background app cannot start a service with startService, so
                // startForegroundService is used there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getActivity().startForegroundService(implicit);
                } else {
                    getActivity().startService(implicit);
                }

                // Resets the bar so progress from an earlier load is not shown.
                ProgressBar pbLoadingt = (ProgressBar) getActivity().findViewById(R.id.pb_loading);
                pbLoadingt.setProgress(0);
            } else {
                View loading = getActivity().findViewById(R.id.rl_loading);
                loading.setVisibility(View.GONE);
                View noInstalled = getActivity().findViewById(R.id.rl_notinstalled);
                noInstalled.setVisibility(View.VISIBLE);
            }
        }

        /**
         * unregisterReceiver throws IllegalArgumentException if the receiver is not registered, so
         * each call must follow exactly one init.
         */
        private void destroy() {
            // Kill AcapelaService service
            Intent implicit = new Intent();
            implicit.setClassName("fr.zenbefen.blueeo.bueeoservices",
                                  "fr.zenbefen.blueeo.bueeoservices.AcapelaService");
            getActivity().stopService(implicit);
            getActivity().unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the five actions in the filter reach this receiver. VOICES_INIT and VOICES_END
            // match no case and change nothing.
            String action = intent.getAction();

            switch(action) {
                case ACTION_VOICES:
                    Log.i(TAG,"Voix reçues");

                    String[] voices = intent.getStringArrayExtra("voices");

                    String[] filteredvoices = filterAcapela(voices);

                    SharedPreferences preferences = getActivity().getSharedPreferences(ACAPELA_PREF, Context.MODE_PRIVATE);

                    Spinner spinner = (Spinner) getView().findViewById(R.id.sp_voices);
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, filteredvoices);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapter);
                    // The stored index is applied only if it fits the new list. For example, a
                    // stored 3 with two voices leaves the spinner on position 0.
                    int sp_voices = preferences.getInt("sp_voices", 0);
                    if (sp_voices < filteredvoices.length) {
                        // This selection, like the adapter's first selection, reaches
                        // onItemSelected, which sends the voice name to the service.
                        spinner.setSelection(sp_voices);
                    }

                    if (mAnimation)
                        initAnimation();
                    else {
                        getActivity().findViewById(R.id.rl_loading).setVisibility(View.INVISIBLE);
                        getActivity().findViewById(R.id.rl_loaded).setVisibility(View.VISIBLE);
                    }

                    // Aucune voix retournée : proposition d'ouvrir l'application BlueEO Services
                    if(filteredvoices.length == 0 || filteredvoices[0].length() == 0) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(AcapelaFragment.this.getActivity());
                        builder.setMessage(R.string.novoices_content)
                               .setTitle(R.string.novoices_title)
                               .setPositiveButton(R.string.novoices_ok,
                                       new DialogInterface.OnClickListener() {
                                           public void onClick(DialogInterface dialog, int id) {

                                               // BlueEO Services activity launch
                                               PackageManager pm = getActivity().getPackageManager();
                                               try {
                                                   // getLaunchIntentForPackage returns null when the
                                                   // package is missing or has no launcher activity. In
                                                   // that case nothing is launched, and any throwable
                                                   // is only logged.
                                                   Intent launchIntent = pm.getLaunchIntentForPackage("fr.zenbefen.blueeo.bueeoservices");
                                                   if (launchIntent != null) {
                                                       launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                                       getActivity().startActivity(launchIntent);
                                                   }
                                               } catch (Throwable t) {
                                                   Log.e(TAG, "Application Services introuvable", t);
                                               }
                                           }
                                       })
                               .setNegativeButton(R.string.novoices_no,
                                       new DialogInterface.OnClickListener() {
                                           public void onClick(DialogInterface dialog, int id) {
                                               // Ne rien faire de spécial
                                           }
                                       });
                        // Create the AlertDialog object and show it
                        AlertDialog alertdialog = builder.create();
                        alertdialog.show();
                    }

                    break;
                case ACTION_END:
                    // Remove popup audiofiles generation
                    if(dialogwait!=null) {
                        // Dismisses the wait dialog shown by doCreateAudioFiles. It stays null until a
                        // first save.
                        dialogwait.dismiss();
                    }
                    break;
                case VOICES_ITEM:
                    // Progress runs from index+1 out of total+1. Example: totalSize 10 and index 4
                    // give 5 of 11. Index 10 fills the bar at 11 of 11 and sets mAnimation. The
                    // defaults are 100 and 0 if the extras are absent.
                    int nbVoices = intent.getIntExtra("totalSize", 100);
                    int numCurrentVoice = intent.getIntExtra("index", 0);
                    String currentVoiceName = intent.getStringExtra("voiceName");

                    ProgressBar pbLoading = (ProgressBar) getActivity().findViewById(R.id.pb_loading);
                    pbLoading.setMax(nbVoices + 1);
                    pbLoading.setProgress(numCurrentVoice + 1);

                    TextView textView = (TextView) getActivity().findViewById(R.id.tv_loading);
                    // The loading string is a format whose placeholder takes the current voice
                    // name.
                    textView.setText(String.format(getResources().getString(R.string.loading), currentVoiceName));

                    if (nbVoices == numCurrentVoice) {
                        mAnimation = true;
                    }
                    break;
            }
        }

        /**
         * The loading panel fades out over 500 ms after a 500 ms offset. The content fades in over
         * 500 ms after a 1000 ms offset, so the fade-in starts just as the fade-out finishes. Each
         * panel's visibility is switched when its animation starts.
         */
        private void initAnimation() {
            /* fadeout loading */
            Animation animFadeout = new AlphaAnimation(1.0f, 0.0f);
            animFadeout.setInterpolator(new AccelerateInterpolator());
            animFadeout.setStartOffset(500);
            animFadeout.setDuration(500);
            animFadeout.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    View loading = getActivity().findViewById(R.id.rl_loading);
                    loading.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            getActivity().findViewById(R.id.rl_loading).setAnimation(animFadeout);

            /* fadein contenu */
            Animation animFadein = new AlphaAnimation(0.0f, 1.0f);
            animFadein.setInterpolator(new DecelerateInterpolator());
            animFadein.setStartOffset(1000);
            animFadein.setDuration(500);
            animFadein.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    View loaded = getActivity().findViewById(R.id.rl_loaded);
                    loaded.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            getActivity().findViewById(R.id.rl_loaded).setAnimation(animFadein);
        }

        /**
         * Does nothing once the fragment is detached. Otherwise OK passes the folder held in
         * mDirectory at that moment and the typed name to checkExistFile. Dismissing the prompt in
         * any other way saves nothing.
         */
        public void save(final String text, final int speakRate) {
            //La sauvegarde ne peut se faire que si l'activité est encore opérationnelle
            if (getActivity() != null) {
                final EditText title = new EditText(getActivity());
                title.setHint(R.string.hint_filename);
                title.setText(destinationFileName);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.title_filename)
                         .setView(title)
                         .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

                             public void onClick(DialogInterface dialog, int id) {
                                 // path = mDirectory
                                 checkExistFile(text, speakRate, mDirectory, title.getText().toString());

                             }
                         });
                // Create the AlertDialog object and show it
                AlertDialog alertdialog = builder.create();
                alertdialog.show();

            }
        }

        /**
         * Example: directory "BlueEO/mp3" and title " intro " check <storage>/BlueEO/mp3/intro.mp3
         * and intro.trm. If either exists, the user must confirm before the files are overwritten;
         * Cancel drops the request.
         */
        private void checkExistFile(final String textToSpeech, final int speakRate, final String directory, final String title) {

            // path = mDirectory
            String seekDestinationFileName = Environment.getExternalStorageDirectory().getPath() + "/" + directory;
            File pathFileToMp3 = new File(seekDestinationFileName);
            File fileMp3 = new File(pathFileToMp3,  title.trim()  + ".mp3");
            File fileTrm = new File(pathFileToMp3,  title.trim()  + ".trm");

            if(fileMp3.exists() || fileTrm.exists()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AcapelaFragment.this.getActivity());
                builder.setTitle(R.string.warn_filename_title)
                       .setMessage(R.string.warn_filename_content)
                       .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                doCreateAudioFiles(textToSpeech, speakRate, directory, title);
                            }
                        })
                        .setNegativeButton(R.string.btn_cancel, null);
                AlertDialog alertdialog = builder.create();
                alertdialog.show();
            } else {
                 doCreateAudioFiles(textToSpeech, speakRate, directory, title);
            }

        }

            /**
             * The wait dialog is kept in dialogwait so ACTION_END can dismiss it. The text file is
             * written before the service is asked for the audio. The name is then cleared so the
             * next save prompt starts empty.
             */
            private void doCreateAudioFiles(final String textToSpeech, final int speakRate, final String directory, final String title) {

                // Affichage message pour patienter
                AlertDialog.Builder builder = new AlertDialog.Builder(AcapelaFragment.this.getActivity());
                // The dialog has only a title and no buttons, so the user cannot close it.
                builder.setTitle(R.string.wait);
                // Create the AlertDialog object and show it
                dialogwait = builder.create();
                dialogwait.show();

                /* Sauvegarde le texte à synthétiser */
                saveTxt(textToSpeech, title);

                /* Sauver les enregistrements sur la carte SD du lecteur */
                mTts.createAudioFiles(textToSpeech, directory, speakRate, title);

                /* Réinitialise le nom du fichier à sauver */
                destinationFileName = "";
            }


        /**
         * The rate arrives already offset by 50 from the slider, the same value that is shown in
         * tv_value.
         */
        private void speak(String text, int rate) {
            // Explicit intent - requires component details
            Intent implicit = new Intent();
            implicit.setClassName("fr.zenbefen.blueeo.bueeoservices",
                                  "fr.zenbefen.blueeo.bueeoservices.AcapelaService");
            implicit.putExtra("TEXT", text);
            implicit.putExtra("RATE", rate);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getActivity().startForegroundService(implicit);
            } else {
                getActivity().startService(implicit);
            }
        }

        /**
         * Uses startService on every Android version, unlike the other commands.
         */
        private void setVoice(String name) {
            // Explicit intent - requires component details
            Intent implicit = new Intent();
            implicit.setClassName("fr.zenbefen.blueeo.bueeoservices",
                                  "fr.zenbefen.blueeo.bueeoservices.AcapelaService");
            implicit.putExtra("VOICE", name);
            getActivity().startService(implicit);
        }

        //Parametrage des caracteristiques des fichiers MP3 enregistres
        private void createAudioFiles(String text, String directory, int rate, String fileName) {
            // Bitrates come from the application's default preferences, not from ACAPELA_PREF.
            // They are passed on as strings, with "32" and "80" used when unset.
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(BlueEOApplication.getInstance());
            String bitrateEOPlus = sharedPrefs.getString("BITRATE EO+", "32");
            String bitrateEO36 = sharedPrefs.getString("BITRATE EO36", "80");

            // Explicit intent - requires component details
            Intent implicit = new Intent();
            implicit.setClassName("fr.zenbefen.blueeo.bueeoservices", "fr.zenbefen.blueeo.bueeoservices.AcapelaService");
            implicit.putExtra("TEXT", text);
            implicit.putExtra("RATE", rate);
            implicit.putExtra("DIRECTORY", directory);
            implicit.putExtra("FILENAME", fileName);
            implicit.putExtra("BITRATE EO+", bitrateEOPlus);
            implicit.putExtra("BITRATE EO36", bitrateEO36);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getActivity().startForegroundService(implicit);
            } else {
                getActivity().startService(implicit);
            }
        }
    }

    /**
     * Only view wiring happens here. Preferences and the service are handled in onResume, once the
     * view is in place.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view =  inflater.inflate(R.layout.fragment_acapela, container, false);

        // Without this call, onCreateOptionsMenu is never called and the speak/load/folder/save
        // actions are missing.
        setHasOptionsMenu(true);

        /* Vitesse */
        SeekBar rate = (SeekBar) view.findViewById(R.id.sb_lib_vitesse_voix);
        rate.setOnSeekBarChangeListener(this);

        // The loading text first shows with an empty voice name until VOICES_ITEM broadcasts fill
        // it in.
        String textLoading = String.format(getResources().getString(R.string.loading), "");
        TextView tvLoading = (TextView) view.findViewById(R.id.tv_loading);
        
        tvLoading.setText(textLoading);

        
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences preferences = getActivity().getSharedPreferences(ACAPELA_PREF, Context.MODE_PRIVATE);

        Spinner spinner = (Spinner) getView().findViewById(R.id.sp_voices);
        // Attached here rather than in onCreateView. Once set, every later selection also sends a
        // VOICE command.
        spinner.setOnItemSelectedListener(this);

        SeekBar rate = (SeekBar) getView().findViewById(R.id.sb_lib_vitesse_voix);
        // A changed progress triggers onProgressChanged, so the label shows progress+50; the
        // default 100 shows 150.
        rate.setProgress(preferences.getInt("sb_lib_vitesse_voix", 100));

        mDirectory = preferences.getString("mDirectory", "BlueEO/mp3");
        // Turns the stored sentinel back into a real null.
        if (mDirectory.equals("null")) {
            mDirectory = null;
        }
        // Runs last because init needs the restored layout and starts the service.
        mTts.init();
    }

    @Override
    public void onPause() {
        super.onPause();
        // commit() writes synchronously, so the values are on disk before destroy stops the
        // service.
        SharedPreferences preferences = getActivity().getSharedPreferences(ACAPELA_PREF, Context.MODE_PRIVATE);

        SeekBar rate = (SeekBar) getView().findViewById(R.id.sb_lib_vitesse_voix);
        preferences.edit().putInt("sb_lib_vitesse_voix", rate.getProgress()).commit();

        Spinner spinner = (Spinner) getView().findViewById(R.id.sp_voices);
        // The position is invalid when no voices were loaded. In that case the earlier stored
        // index is kept instead of being overwritten.
        if (spinner.getSelectedItemPosition() != AdapterView.INVALID_POSITION) {
            preferences.edit().putInt("sp_voices", spinner.getSelectedItemPosition()).commit();
        }

        if(mDirectory!= null) {
            preferences.edit().putString("mDirectory", mDirectory).commit();
        } else {
            preferences.edit().putString("mDirectory", "null").commit();
        }

        // Pairs with the init in onResume, unregistering the receiver and stopping the service.
        mTts.destroy();
    }

     @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.acapela, menu);

    }

    /**
     * Every handled item returns false. The rate sent is slider progress + 50; for example,
     * progress 100 gives 150.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        SeekBar pitch = (SeekBar) getView().findViewById(R.id.sb_lib_vitesse_voix);
        final EditText etText = (EditText) getView().findViewById(R.id.et_acapela);

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_speak:
                mTts.speak(etText.getText().toString(), pitch.getProgress() + 50);

                return false;

            case R.id.action_acapela_load:

                Bundle bundle = new Bundle();
                // The dialog title is passed as a string resource id in the arguments bundle.
                bundle.putInt("title", R.string.dialog_txt);

                FilePickerDialog dialog = new FilePickerDialog();
                dialog.hasVoidItem = false;
                dialog.setArguments(bundle);
                dialog.setFolder(mDirectory);
                dialog.setFiltre(".*txt");

                dialog.setListener(new FilePickerDialog.FilePickedListener() {

                    @Override
                    public void onFilePicked(File file) {
                        FileReader fr = null;
                        BufferedReader br = null;

                        try {
                            File sdcard = Environment.getExternalStorageDirectory();

                            // Extraction du nom du fichier choisi, sans extension
                            destinationFileName = FilenameUtils.removeExtension(file.getName());

                            // Extraction du chemin du fichier choisi
                            mDirectory = file.getParent();
                            // Strips the storage root to get a relative folder. For example,
                            // /storage/emulated/0/BlueEO/mp3 becomes /BlueEO/mp3. The load and
                            // save folder follows the last loaded file.
                            mDirectory = mDirectory.replace(sdcard.getPath(), "");

                            fr = new FileReader(file);

                            br = new BufferedReader(fr);

                            StringBuilder sb = new StringBuilder();
                            String line;

                            // readLine drops line terminators, so each line gets "\n" back, and
                            // non-empty text always ends with one.
                            while((line = br.readLine()) != null) {
                                sb.append(line);
                                sb.append("\n");
                            }
                            etText.setText(sb.toString());

                        } catch(final FileNotFoundException e){
                            Log.e(TAG, "erreur??", e);
                        } catch (final IOException e) {
                            Log.e(TAG, "erreur??", e);
                        } finally {
                            // Closing the BufferedReader also closes the wrapped FileReader.
                            if (br != null) {
                                try {
                                    br.close();
                                } catch (IOException e) {
                                    Log.e(TAG, "erreur??", e);
                                }
                            }
                        }

                    }

                    @Override
                    public void onCancel() {
                    }

                });
                dialog.show(getFragmentManager(), "TEXT");
                return false;

            case R.id.action_acapela_folder:
                DirectoriesDialogFrament dialogFramentFolder = new DirectoriesDialogFrament();
                dialogFramentFolder.setListener(this);
                // The dialog opens on the current folder, and its result comes back through
                // OnDirecoryChoosed.
                dialogFramentFolder.setCurrentFolderName(mDirectory);
                dialogFramentFolder.show(getFragmentManager(), "Directories");
                return false;

            case R.id.action_acapela_save:
                // Only opens the name prompt; the files are written after the user confirms.
                mTts.save(etText.getText().toString(), pitch.getProgress() + 50);
                return false;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Uses mDirectory, creating missing folders, and overwrites any existing <name>.txt using the
     * platform default charset. Errors are only logged, so the audio request that follows still
     * goes out.
     */
    private void saveTxt(final String textToSpeech, final String targetFilename) {

        OutputStreamWriter osw = null;

        try {
            File sdcard = Environment.getExternalStorageDirectory();

            File path = new File(sdcard.getPath() + "/" + mDirectory);

            if (! path.exists()) {
                path.mkdirs();
            }

            File file = new File(path, targetFilename + ".txt");

            // If this throws, osw stays null and the finally block has nothing to close.
            FileOutputStream fos = new FileOutputStream(file);

            osw = new OutputStreamWriter(fos);

            osw.write(textToSpeech);

        } catch(final FileNotFoundException e){
            Log.e(TAG, "erreur??", e);
        } catch (final IOException e) {
            Log.e(TAG, "erreur??", e);
        } finally {

            if (osw != null) {
                try {
                    // Flushing before closing pushes buffered characters into the file stream.
                    osw.flush();
                    osw.close();
                } catch (IOException ex) {
                    Log.e(TAG, "erreur??", ex);
                }
            }
        }
    }


    //
    // SEEKBAR (vitesse)
    //
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        ((TextView) getView().findViewById(R.id.tv_value)).setText(String.valueOf(progress + 50));
    }

    /**
     * Touch start and stop need no action, because the label is updated from onProgressChanged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    //
    // SPINNER (voices)
    //
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner holds display names, and that name is what the service receives as VOICE.
        String voice = (String) ((Spinner) parent).getSelectedItem();
        mTts.setVoice(voice);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * The choice is saved at once, so it survives even if onPause is never reached.
     */
    @Override
    public void OnDirecoryChoosed(String currFolderName) {

        // Sauvegarde du choix de dossier
        mDirectory = currFolderName;
        SharedPreferences preferences = getActivity().getSharedPreferences(ACAPELA_PREF, Context.MODE_PRIVATE);
        if(mDirectory!= null) {
            preferences.edit().putString("mDirectory", mDirectory).commit();
        } else {
            preferences.edit().putString("mDirectory", "null").commit();
        }

    }

    @Override
    public void OnDirecoryCanceled() {
        // Rien à faire
    }

    /*
            Filtre la liste des voix disponibles : ne garde
            que le nom des voix dont la locale (avant-dernier
            composant séparé par "§") est renseignée
     */
    private String [] filterAcapela(String [] unfilteredvoices) {
        // Each entry is split on "§". The locale is the trimmed second-to-last part and the name
        // is the trimmed last part. "x§fr_FR§Alice" gives "Alice", while "Bob" has no locale part
        // and is skipped. split drops trailing empty parts, so "a§fr§" becomes ["a","fr"], with
        // locale "a" and name "fr".
        ArrayList<String> filteredvoices = new ArrayList<String>();
        for(String currentVoice : unfilteredvoices) {
            String [] components = currentVoice.split("§");
            String locale = "";
            // Only a string made up of separators alone, such as "§§", splits to zero parts. An
            // empty string gives one part and is skipped for lack of a locale.
            if (components.length == 0) {
                continue;
            } else {
                if (components.length > 1)
                    locale = components[components.length - 2].trim();
                if (StringUtils.isNullOrEmpty(locale))
                    continue;
                String humanVoiceName = components[components.length - 1].trim();
                filteredvoices.add(humanVoiceName);
            }

        }
        // Names keep the service's order, so the stored spinner index refers to the same position
        // in the next list.
        return filteredvoices.toArray(new String[filteredvoices.size()]);
    }
}
