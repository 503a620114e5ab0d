/*
 * Holds a licence: its client, its identifier, a boolean flag, a list of security strings, a set
 * of versions and a list of registry fiches. The collection getters return the live list and set,
 * so callers fill them in place, and none of the collections has a setter.
 */
package fr.zenbefen.blueeo.domain.licence;

import fr.zenbefen.blueeo.domain.licence.registry.RegFiche;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class Licence {

    private Client mClient;

    public Client getClient() {
        return mClient;
    }

    public void setClient(Client client) {
        this.mClient = client;
    }
    private boolean mAcapela;

    public boolean getAcapela() {
        return mAcapela;
    }

    public void setAcapela(boolean acapela) {
        this.mAcapela = acapela;
    }
    private List<String> mSecurites = new ArrayList<>();

    public List<String> Securites() {
        return mSecurites;
    }
    private HashSet<String> mVersions;

    public HashSet<String> Versions() {
        return mVersions;
    }
    private List<RegFiche> _fiches;

    public List<RegFiche> getFiches() {
        return _fiches;
    }
    private int mLicenceID;

    public int getLicenceID() {
        return mLicenceID;
    }

    public void setLicenceID(int licenceID) {
        this.mLicenceID = licenceID;
    }

    /**
     * The client stays null and the licence ID stays 0 until their setters are called.
     */
    public Licence() {
        mAcapela = false;
        mVersions = new HashSet<>();
        _fiches = new ArrayList<>();
    }
}
