/*
 * A string-keyed map of serializable values that orders itself by one entry, "rssi" by default,
 * with higher values first.
 */
package fr.zenbefen.blueeo.domain.comparable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CMap extends HashMap<String, Serializable> implements Comparable<HashMap<String, Serializable>> {
    private static final long serialVersionUID = 1266258043082709801L;
    
    public String sortedField = "rssi";
    
    public CMap() {
        sortedField = "rssi";
    }
    public CMap(Map<? extends String, ? extends Serializable> m) {
        super(m);
        sortedField = "rssi";
    }

    @Override
    public int compareTo(HashMap<String, Serializable> o) {
        if (o == null) return 1;

        String v1 = (String)get(sortedField);
        // A missing value counts as "0", and any stored value must be a String or the cast throws
        // ClassCastException.
        if( v1 == null ) v1= "0";
        else v1 = v1.trim();
        
        String v2 = (String)o.get(sortedField);
        if( v2 == null ) v2= "0";
        else v2 = v2.trim();
        
        // With the default field, values are parsed as shorts and subtracted: this "-40" against
        // other "-70" gives -30, so the stronger map sorts first; other fields compare as strings,
        // also descending.
        if( sortedField == "rssi"){
            return (int)(Short.parseShort(v2)- Short.parseShort(v1));
        }
        return v2.compareTo(v1);
    };
}
