/*
 * Final step of the first-launch pager: its next button opens the app's main screen and closes the
 * wizard. The BALISES preference, read after the XML defaults are applied, chooses BalMainActivity
 * instead of MainActivity.
 */
package fr.zenbefen.blueeo.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import fr.zenbefen.R;
import fr.zenbefen.blueeo.BalMainActivity;
import fr.zenbefen.blueeo.MainActivity;
import fr.zenbefen.blueeo.view.EoViewPager;

public class FirstLuanch4Fragment
  extends FirstLaunchBaseFragment
  implements View.OnClickListener
{
  private EoViewPager mPager;
  
  public void onClick(View view)
  {
    PreferenceManager.setDefaultValues(getActivity(), R.xml.appsettings_preferences, false);
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    Intent intent = new Intent(getActivity(), MainActivity.class);
    if (preferences.getBoolean("BALISES", false)) {
      intent = new Intent(getActivity(), BalMainActivity.class);
    }
    startActivity(intent);
    // Finishing the wizard activity removes it from the back stack, so Back from the main screen
    // does not return to it.
    getActivity().finish();
  }
  
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.fragment_firstlaunch4, container, false);
    ((Button)view.findViewById(R.id.bt_next)).setOnClickListener(this);
    return view;
  }
  
  public void setEoViewPager(EoViewPager mPager)
  {
    this.mPager = mPager;
  }
}
