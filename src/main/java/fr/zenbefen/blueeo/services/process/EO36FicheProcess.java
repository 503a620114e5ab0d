/*
 * Fiche process that keeps the card's Id. Its start() runs the parent's start only when an access
 * is present and the card PIN is in the licence's security list.
 */
package fr.zenbefen.blueeo.services.process;

import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.services.licence.LicenceManager;

public abstract class EO36FicheProcess extends FicheProcess {

    protected String mMacAdress;

    public EO36FicheProcess(final ProcessInjector injector, final Utilisateur utilisateur, final PojoCarte carte) {
        super(injector, utilisateur, carte, null);
        mMacAdress = carte.Id;
    }

    @Override
    protected void initProcess() {
    }

    @Override
    public void start() {
        getProcessState().set(1, 100);

        // Without an access it reports NoConnexion and never calls super.start().
        if (!mAccess.isPresent()) {
            sendProcessError(getProcessState(), ErrorType.NoConnexion);
        } else {
            final String pin = mAccess.get().getCard().Pin;
            if (LicenceManager.getInstance().getLicence().Securites()
                    .contains(pin)) {
                // The PIN is copied onto the card only after the licence lists it, and before
                // super.start() runs.
                mCard.CodeSecurite = pin;
                super.start();
            } else {
                securityCheckFailed();
            }
        }
    }
}
