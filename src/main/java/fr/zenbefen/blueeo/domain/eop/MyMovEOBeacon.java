/*
 * Serializable beacon record with its serial, default language, localized names and update date;
 * equality and hashing use only idble, and its sync date is the update date.
 */
package fr.zenbefen.blueeo.domain.eop;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NonNull;

@Data
@EqualsAndHashCode(of = "idble")
public class MyMovEOBeacon implements Serializable, Syncable {

    @NonNull
    private Long idble; 

    @NonNull
    private String serial;

    @NonNull
    private String defaultLanguage;

    private List<MyMovEOName> noms = new ArrayList<MyMovEOName>();
    
    @NonNull
    private Date dtMaj;


    @Override
    public Date getSyncDate() {
        return getDtMaj();
    }


}
