/*
 * A string-keyed record that sorts in descending order of the field named by sortedField, so the
 * highest value comes first.
 */
package fr.zenbefen.blueeo.services.utils;

import java.io.Serializable;
import java.util.HashMap;

public class CMap extends HashMap<String, Serializable> implements Comparable<HashMap<String, Serializable>> {

	private static final long serialVersionUID = 1266258043082709801L;
	public String sortedField = "rssi";
	/**
	 * A missing value counts as "0"; for rssi the values are parsed as shorts, so "-40" sorts
	 * before "-70", and other fields compare as strings.
	 */
	public int compareTo(HashMap<String, Serializable> other) {
		if(other == null )
			return 1;
		String mea = (String) this.get(sortedField);
		mea = (mea==null)?"0":mea.trim();
		
		String other_mea = (String) other.get(sortedField);
		other_mea = (other_mea==null)?"0":other_mea.trim();
		
		if(sortedField == "rssi")
			return (Short.parseShort(other_mea) - Short.parseShort(mea));
		else
			return (other_mea.compareTo(mea));
	}
}
