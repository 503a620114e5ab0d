/*
 * Base for processes that work on a card's fiche. It holds the fiche, its format version, a type
 * byte, two sizes and a map of EOFile entries keyed by integer. Nothing here sets these fields
 * beyond their starting values; they are protected so that subclasses can fill them, and callers
 * read them through the getters.
 */
package fr.zenbefen.blueeo.services.process;

import fr.zenbefen.blueeo.access.Access;
import fr.zenbefen.blueeo.access.protocoles.EMP;
import fr.zenbefen.blueeo.domain.eop.Fiche;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.eop.fat.EOFile;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;

import java.util.HashMap;

public abstract class FicheProcess extends Process {

    protected Fiche mFiche = null;
    protected int mVersionFrm = 0;
    protected byte mType = 0;
    protected long mLeftSize = 0;
    protected long mFillSize = 0;
    protected HashMap<Integer, EOFile> mFat = new HashMap<Integer, EOFile>();

    public FicheProcess(ProcessInjector injector, final Utilisateur utilisateur,
                        final PojoCarte carte, Access access) {
        super(injector, utilisateur, carte, access);
    }

    public Fiche getFiche() {
        return mFiche;
    }

    public int getVersionFrm() {
        return mVersionFrm;
    }

    public byte getType() {
        return mType;
    }

    public long getLeftSize() {
        return mLeftSize;
    }

    public long getFillSize() {
        return mFillSize;
    }

    /**
     * Returns the live map itself, so any change a caller makes shows up in this process.
     */
    public HashMap<Integer, EOFile> getFat() {
        return mFat;
    }

    @Override
    public void OnEMPERRReceived(EMP emp) {
        super.OnEMPERRReceived(emp);
    }
}
