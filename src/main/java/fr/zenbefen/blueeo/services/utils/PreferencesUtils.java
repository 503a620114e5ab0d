/*
 * Reads a long preference that is stored as a string.
 */
package fr.zenbefen.blueeo.services.utils;

import android.content.SharedPreferences;
import android.util.Log;

public class PreferencesUtils {

	private static final String TAG = PreferencesUtils.class.getName();
	
	
	public static long getLong(SharedPreferences prefs, String prefName, long defaultValue){
		
		// A blank or unparseable stored string falls back to defaultValue, so "abc" returns the
		// caller's default.
		String lPref = prefs.getString(prefName, Long.toString(defaultValue));
		if(!StringUtils.isNullOrEmpty(lPref)){
			
			try {
				defaultValue = Long.parseLong(lPref);
				Log.d(TAG, "pref  read "+prefName+" : "+defaultValue);
				
			} catch (Exception e) {
				Log.d(TAG, "pref  read failed on "+prefName+" : "+defaultValue);
			}
		}
		return defaultValue;
	}
	

}
