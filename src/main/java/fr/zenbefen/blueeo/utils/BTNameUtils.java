/*
 * Swaps the local Bluetooth adapter name for the fixed BT_NAME and later puts the user's own name
 * back. The own name is kept in the default shared preferences under "BTNAME". updateName has to
 * run before restoreName, or there is nothing to restore.
 */
package fr.zenbefen.blueeo.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import fr.zenbefen.R;
import fr.zenbefen.blueeo.services.utils.StringUtils;

public class BTNameUtils {
    static final String BT_NAME = "-zenbefen-";
    private final static String TAG = BTNameUtils.class.getName();


    public static void updateName(Context context){
        PreferenceManager.setDefaultValues(context, R.xml.appsettings_preferences, false);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        String btName = btAdapter.getName();

        // The backup is skipped while the adapter already reports BT_NAME, so a second updateName
        // does not overwrite the saved name with the fixed one.
        if(!StringUtils.isNullOrEmpty(btName) && !btName.equalsIgnoreCase(BT_NAME)) {
            //sauvegarde
            Log.v(TAG, "backup BT Name : " + btName);
            sharedPref.edit().putString("BTNAME", btName).commit();
        }
        Log.w(TAG, "set Balises BT Name");
        btAdapter.setName(BT_NAME);
    }

    public static void restoreName(Context context){
        PreferenceManager.setDefaultValues(context, R.xml.appsettings_preferences, false);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // The empty default means no backup was ever made, and then the adapter name is left as it
        // is.
        String btName = sharedPref.getString("BTNAME", "");
        if( !StringUtils.isNullOrEmpty(btName)) {
            Log.w(TAG, "restore Balises BT Name");
            btAdapter.setName(btName);
        }
    }



}
