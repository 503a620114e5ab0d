/*
 * Treats the blueeo shared preferences as a tree of backslash-separated keys. SubKey selects a
 * node; Read and the two name listings search the map loaded in the constructor, and Write commits
 * a string under the node through a new editor.
 */
package fr.zenbefen.blueeo.services.licence.registry;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SharedPreferencesManager {

	private Map<String, ?> allPrefs;
	/**
	 * Current node path, set by the caller before each call, as LicenceXMLParser does before every
	 * Write.
	 */
	public String SubKey = "";
	private Context mCtx = null;
	private static final String SHAREDPREF_NAME = "blueeo";
	
	public SharedPreferencesManager(Context ctx)
	{
		mCtx = ctx;
		allPrefs = ctx.getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE).getAll();
	}
	
	/**
	 * Distinct first path segments below SubKey, sorted; e.g. SubKey A with keys A\B\C and A\B\D
	 * gives [B], while a value key A\E adds nothing.
	 */
	public List<String> getSubKeyNames()
	{
		Set<String> keys = allPrefs.keySet();
		Set<String> result = new HashSet<String>();
		for (String key:keys) {
			if (key.startsWith(SubKey) && !key.equals(SubKey)) {
				String strsubkey = key.substring(SubKey.length() + 1,key.length());
				 int i = strsubkey.indexOf("\\");
				 if(i>=0) result.add(strsubkey.substring(0,i));
			}
		}
		List<String> list = new ArrayList<String>(result);
		Collections.sort(list);
		return list;
	}
	/**
	 * Names of values stored directly under SubKey, in map order; with the keys above it gives
	 * [E].
	 */
	public List<String> getValueNames()
	{
		Set<String> keys = allPrefs.keySet();
		List<String> list = new ArrayList<String>();
		for (String key:keys) {
			if (key.startsWith(SubKey) && !key.equals(SubKey)) {
				String strsubkey = key.substring(SubKey.length() + 1,key.length());
				int i = strsubkey.indexOf("\\");
				if(i<0){
					list.add(strsubkey);
				}
			}
		}
		return list;
	}
	public Object Read(String entry)
	{
		return allPrefs.get(SubKey + "\\" + entry);
	}
	/**
	 * True if any key begins with SubKey, the node's own key included.
	 */
	public boolean Exist()
	{
		boolean result = false;
		Set<String> keys = allPrefs.keySet();
		for (String key:keys) {
			if (key.startsWith(SubKey)) {
				result = true;
				break;
			}
		}
		return result;
	}
	/**
	 * A null or blank key writes the value at SubKey itself; otherwise the key is uppercased and
	 * appended. commit writes synchronously.
	 */
	public void Write(String key, String value)
	{
		String pathString = SubKey;
		if(key!=null&&key.trim().length()>0){
			pathString = SubKey + "\\" + key.toUpperCase(Locale.getDefault());
		}

		SharedPreferences.Editor editor = mCtx.getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(pathString, value);

		editor.commit();
	}
}
