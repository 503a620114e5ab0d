/*
 * Holds app-wide settings in a shared Application subclass that other code reads through the
 * static getInstance accessor. Fields start at defaults (no regions, node "blueeo", no default
 * licence or user, auto-login and debug off), and only subclasses or setXmlNode change them.
 */
package fr.zenbefen.blueeo.services;

import android.support.multidex.MultiDexApplication;

import com.google.common.base.Optional;

import fr.zenbefen.blueeo.domain.licence.Utilisateur;

import java.util.Collections;
import java.util.List;

public class AbstractApplication extends MultiDexApplication {

    /**
     * Stays null until a subclass assigns it, so getInstance returns null before that.
     */
    protected static AbstractApplication instance;
    protected List<String> regions = Collections.emptyList();
    protected String xmlNode = "blueeo";
    /**
     * Absent by default; callers should check isPresent before get, since Guava's Optional.get
     * throws when the value is absent.
     */
    protected Optional<String> defaultLic = Optional.absent();
    protected Optional<Utilisateur> defaultUser = Optional.absent();
    protected boolean autoLogin = false;
    protected boolean debug = false;

    public List<String> getRegions() {
        return regions;
    }

    public boolean isDebug() {
        return debug;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public String getXmlNode() {
        return xmlNode;
    }

    public void setXmlNode(String xmlNode) {
        this.xmlNode = xmlNode;
    }

    public static AbstractApplication getInstance() {
        return instance;
    }

    public Optional<String> getDefaultLic() {
        return defaultLic;
    }

    public Optional<Utilisateur> getDefaultUser() {
        return defaultUser;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }
}
