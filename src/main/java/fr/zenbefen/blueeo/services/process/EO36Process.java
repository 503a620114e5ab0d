/*
 * Process that keeps the card's Id as a Bluetooth address. In start() it resolves the remote
 * device, then runs the parent's start only when an access is present and the card PIN is in the
 * licence's security list. The two constructors differ only in the access they pass to the parent;
 * the first passes null.
 */
package fr.zenbefen.blueeo.services.process;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import fr.zenbefen.blueeo.access.Access;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.services.licence.LicenceManager;

public abstract class EO36Process extends Process {
    protected String mMacAdress;

    public EO36Process(final ProcessInjector injector, final Utilisateur utilisateur, final PojoCarte carte) {
        super(injector, utilisateur, carte, null);
        mMacAdress = carte.Id;
    }

    public EO36Process(ProcessInjector injector, final Utilisateur utilisateur,
                       final PojoCarte carte, Access access) {
        super(injector, utilisateur, carte, access);
        mMacAdress = carte.Id;
    }

    @Override
    protected void initProcess() {
    }

    @Override
    public void start() {
        getProcessState().set(1, 100);


        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Runs before the access check; left null when there is no adapter or carte.Id
        // is not a valid address.
        BluetoothDevice device = adapter != null && BluetoothAdapter.checkBluetoothAddress(mMacAdress)
                ? adapter.getRemoteDevice(mMacAdress) : null;

        // A missing access ends start() with a NoConnexion error, and the licence is never
        // checked.
        if (!mAccess.isPresent()) {
            sendProcessError(getProcessState(), ErrorType.NoConnexion);
        } else {
            final String pin = mAccess.get().getCard().Pin;
            if (LicenceManager.getInstance().getLicence().Securites()
                    .contains(pin)) {
                mCard.CodeSecurite = pin;
                super.start();
            } else {
                // A PIN that is not in the licence list leaves mCard.CodeSecurite unchanged and
                // hands off to securityCheckFailed().
                securityCheckFailed();
            }
        }
    }
}
