/*
 * Drives the licence step of the first-launch pager: it finds a licence file on external storage,
 * imports and loads it off the UI thread, then lets the user move on. onResume uses the BALISES
 * preference and the LicenceManager activation flags to decide whether a search is needed.
 * searchLic, a file picked in onItemClick, or the default licence name sets LicenseFile before
 * startTask runs, and LoadingTasl reads that field in the background. Its onPostExecute either
 * reopens the no-licence dialog or enables next, after which onClick moves mPager by one or two
 * pages, so setEoViewPager must have been called first.
 */
package fr.zenbefen.blueeo.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.base.Optional;

import fr.zenbefen.R;
import fr.zenbefen.blueeo.BlueEOApplication;
import fr.zenbefen.blueeo.adapters.FileAdapter;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.services.licence.LicenceManager;
import fr.zenbefen.blueeo.services.utils.StringUtils;
import fr.zenbefen.blueeo.utils.AnimationUtils;
import fr.zenbefen.blueeo.view.EoViewPager;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class FirstLuanch2Fragment
  extends FirstLaunchBaseFragment
  implements AdapterView.OnItemClickListener, View.OnClickListener
{
  private static final String TAG = "fr.zenbefen.blueeo.fragments.FirstLuanch2Fragment";
  private File LicenseFile;
  private FileAdapter mFileAdapter;
  private EoViewPager mPager;
  /**
   * Regex matched against lower-cased file names, so Licence.XML becomes licence.xml and matches;
   * a null or empty filter lets every file through in searchLic.
   */
  private String filtre = ".*xml";
  
  // Looks for licence files at the root of the external storage
  private void searchLic()
  {
    // listFiles returns null when the directory can't be read, and the loop condition treats that
    // as no files.
    File[] allFiles = Environment.getExternalStorageDirectory().listFiles();
    List<File> matchingFiles = new ArrayList<File>();
    for (int i = 0; allFiles != null && i < allFiles.length; i++)
    {
      if (StringUtils.isNullOrEmpty(this.filtre) || allFiles[i].getName().toLowerCase(Locale.getDefault()).matches(this.filtre)) {
        matchingFiles.add(allFiles[i]);
      }
    }
    File[] files = new File[matchingFiles.size()];
    int i = 0;
    Iterator<File> iterator = matchingFiles.iterator();
    while (iterator.hasNext())
    {
      files[i] = iterator.next();
      i += 1;
    }
    // No match: the dialog's OK button calls searchLic again so the user can add a file and retry,
    // while Cancel finishes the activity.
    if (files.length == 0)
    {
      showLicenceDialog();
      return;
    }
    // A single match is used without asking; setVisibility(0) is View.VISIBLE, which shows the bar
    // that the task then updates.
    if (files.length == 1)
    {
      AnimationUtils.visToInvis((LinearLayout)getView().findViewById(R.id.ll_searching), (LinearLayout)getView().findViewById(R.id.ll_loading));
      ((ProgressBar)getView().findViewById(R.id.pb_licence)).setVisibility(0);
      this.LicenseFile = files[0];
      startTask();
      return;
    }
    // With several matches, a default licence name from the application selects the file whose
    // name equals it exactly.
    if (BlueEOApplication.getInstance().getDefaultLic().isPresent())
    {
      String defaultLic = (String)BlueEOApplication.getInstance().getDefaultLic().get();
      for (File file : files)
      {
        if (defaultLic.equals(file.getName())) {
          this.LicenseFile = file;
        }
      }
    }
    LinearLayout searchingLayout = (LinearLayout)getView().findViewById(R.id.ll_searching);
    LinearLayout contentLayout = (LinearLayout)getView().findViewById(R.id.ll_content);
    // LicenseFile is null here unless a default name matched or a file was chosen earlier; the
    // user then picks from the list, which continues in onItemClick.
    if (this.LicenseFile == null)
    {
      AnimationUtils.visToInvis(searchingLayout, contentLayout);
      ListView listView = (ListView)getView().findViewById(R.id.lv_files);
      this.mFileAdapter = new FileAdapter(files, getActivity());
      listView.setAdapter(this.mFileAdapter);
      listView.setOnItemClickListener(this);
      return;
    }
    AnimationUtils.visToInvis((LinearLayout)getView().findViewById(R.id.ll_searching), (LinearLayout)getView().findViewById(R.id.ll_loading));
    ((ProgressBar)getView().findViewById(R.id.pb_licence)).setVisibility(0);
    startTask();
  }
  
  private void showLicenceDialog()
  {
    LayoutInflater layoutInflater = getActivity().getLayoutInflater();
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    // The code shown to the user is the device's ANDROID_ID passed through StringUtils.hcode with
    // EOP appended, inserted into the guivemealic message.
    String code = Settings.Secure.getString(getActivity().getContentResolver(), "android_id");
    code = StringUtils.hcode(code) + "EOP";
    View dialogView = layoutInflater.inflate(R.layout.dialog_newlic, null);
    ((TextView)dialogView.findViewById(R.id.tv_codepc)).setText(String.format(getActivity().getResources().getString(R.string.guivemealic), new Object[] { code }));
    builder.setTitle(R.string.alert_title_nolic).setView(dialogView).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        FirstLuanch2Fragment.this.searchLic();
      }
    }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        FirstLuanch2Fragment.this.getActivity().finish();
      }
    });
    builder.create().show();
  }
  
  private void startTask()
  {
    // THREAD_POOL_EXECUTOR runs the task alongside other AsyncTasks instead of queueing it behind
    // them on the default serial executor.
    new LoadingTasl().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
  }
  
  public void onClick(View view)
  {
    Optional<Utilisateur> defaultUser = BlueEOApplication.getInstance().getDefaultUser();
    // With no stored user and no default user, the pager goes to the next page; otherwise any
    // default user is created in the repository and the pager jumps two pages, skipping the next
    // one.
    if ((this.utilisateurRepository.getAllUtilisateurs().size() == 0) && (!defaultUser.isPresent()))
    {
      this.mPager.setCurrentItem(this.mPager.getCurrentItem() + 1);
      return;
    }
    if (defaultUser.isPresent())
    {
      Utilisateur utilisateur = (Utilisateur)BlueEOApplication.getInstance().getDefaultUser().get();
      this.utilisateurRepository.createUtilisateur(utilisateur.getName(), utilisateur.getPassword(), utilisateur.getLevel());
    }
    this.mPager.setCurrentItem(this.mPager.getCurrentItem() + 2);
  }
  
  public void onCreate(@Nullable Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }
  
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.fragment_firstlaunch2, container, false);
    ((Button)view.findViewById(R.id.bt_next)).setOnClickListener(this);
    try
    {
      // Loads any licence already stored; a missing one throws FileNotFoundException, which is
      // ignored so the view is still returned and onResume can start the search.
      LicenceManager.getInstance().load(getActivity().getApplicationContext());
      return view;
    }
    catch (FileNotFoundException e) {}
    return view;
  }
  
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    File item = (File)this.mFileAdapter.getItem(position);
    // Tapping a directory browses into it instead of selecting it: subdirectories are always kept
    // so the user can go deeper, and files are kept only when they match filtre.
    if (item.isDirectory())
    {
      File[] files = item.listFiles();
      if ((this.filtre != null) && (this.filtre.length() > 0))
      {
        List<File> filteredFiles = new ArrayList<File>();
        for (int i = 0; files != null && i < files.length; i++)
        {
          if (files[i].isDirectory()) {
            filteredFiles.add(files[i]);
          } else if (files[i].getName().toLowerCase(Locale.getDefault()).matches(this.filtre)) {
            filteredFiles.add(files[i]);
          }
        }
        files = new File[filteredFiles.size()];
        int index = 0;
        Iterator<File> iterator = filteredFiles.iterator();
        while (iterator.hasNext())
        {
          files[index] = iterator.next();
          index += 1;
        }
      }
      // The same adapter gets the new array and is told to redraw, so later clicks still resolve
      // positions through mFileAdapter.
      this.mFileAdapter.setFiles(files);
      this.mFileAdapter.notifyDataSetChanged();
      return;
    }
    // Tapping a file selects it as the licence and starts the import and load task.
    AnimationUtils.visToInvis((LinearLayout)getView().findViewById(R.id.ll_content), (LinearLayout)getView().findViewById(R.id.ll_loading));
    ((ProgressBar)getView().findViewById(R.id.pb_licence)).setVisibility(0);
    this.LicenseFile = item;
    startTask();
  }
  
  public void onResume()
  {
    super.onResume();
    // BALISES chooses which feature must be active: beacon mode needs isBeaconActivated, otherwise
    // isPedestrianActivated. If the required one is off, searchLic runs; otherwise the loaded
    // state is shown and next is enabled without importing again.
    boolean balises = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("BALISES", false);
    if (((balises) && (!LicenceManager.getInstance().isBeaconActivated())) || ((!balises) && (!LicenceManager.getInstance().isPedestrianActivated())))
    {
      searchLic();
      return;
    }
    AnimationUtils.visToInvis((LinearLayout)getView().findViewById(R.id.ll_content), (LinearLayout)getView().findViewById(R.id.ll_loading));
    ((Button)getView().findViewById(R.id.bt_next)).setEnabled(true);
    ((TextView)getView().findViewById(R.id.tv_welcome_loading)).setText(R.string.tv_welcome_loaded_lic);
  }
  
  public void setEoViewPager(EoViewPager mPager)
  {
    this.mPager = mPager;
  }
  
  // Imports the selected licence file, then loads it while reporting progress
  class LoadingTasl
    extends AsyncTask<Void, Integer, Void>
  {
    LoadingTasl() {}
    
    protected Void doInBackground(Void... params)
    {
      try
      {
        // 25 is published before importing so the bar moves at once; later values come from the
        // LoadingListener during load.
        publishProgress(new Integer[] { Integer.valueOf(25) });
        // The file in LicenseFile is imported, then load is called with a listener that forwards
        // each progress value to publishProgress, which reaches onProgressUpdate on the UI thread.
        LicenceManager.getInstance().importLicence(FirstLuanch2Fragment.this.getActivity().getApplicationContext(), FirstLuanch2Fragment.this.LicenseFile);
        LicenceManager.getInstance().load(FirstLuanch2Fragment.this.getActivity().getApplicationContext(), new LicenceManager.LoadingListener()
        {
          public void notified(int progress)
          {
            FirstLuanch2Fragment.LoadingTasl.this.publishProgress(new Integer[] { Integer.valueOf(progress) });
          }
        });
        return null;
      }
      catch (FileNotFoundException e)
      {
        // A missing file is only logged; onPostExecute still runs and checks activation again, so
        // the dialog reappears if the required feature is still off.
        Log.e(FirstLuanch2Fragment.TAG, "erreur technique", e);
      }
      return null;
    }
    
    protected void onPostExecute(Void result)
    {
      super.onPostExecute(result);
      // With false, setDefaultValues applies the XML defaults only if they were never applied
      // before, so BALISES has a value even on first launch.
      PreferenceManager.setDefaultValues(FirstLuanch2Fragment.this.getActivity(), R.xml.appsettings_preferences, false);
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(FirstLuanch2Fragment.this.getActivity());
      // Same rule as onResume: the feature matching the BALISES mode must be activated, or the
      // user is asked for a licence again.
      if (((!preferences.getBoolean("BALISES", false)) && (!LicenceManager.getInstance().isPedestrianActivated())) || ((preferences.getBoolean("BALISES", false)) && (!LicenceManager.getInstance().isBeaconActivated())))
      {
        FirstLuanch2Fragment.this.showLicenceDialog();
        return;
      }
      // getActivity returns null once the fragment is detached, in which case the final UI updates
      // are skipped.
      if (FirstLuanch2Fragment.this.getActivity() != null)
      {
        ((Button)FirstLuanch2Fragment.this.getView().findViewById(R.id.bt_next)).setEnabled(true);
        ((TextView)FirstLuanch2Fragment.this.getView().findViewById(R.id.tv_welcome_loading)).setText(R.string.tv_welcome_loaded_lic);
        ((ProgressBar)FirstLuanch2Fragment.this.getView().findViewById(R.id.pb_licence)).setProgress(100);
      }
    }
    
    /**
     * values[0] is the single value each publishProgress call sends.
     */
    protected void onProgressUpdate(Integer... values)
    {
      ((ProgressBar)FirstLuanch2Fragment.this.getView().findViewById(R.id.pb_licence)).setProgress(values[0].intValue());
    }
  }
}
