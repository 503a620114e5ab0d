/*
 * Keeps a local AudioBeacon record in step with a scanned card. cacheBeacon looks the beacon up by
 * the card's idble, then updates the found record or creates one from the card, and finally asks
 * RemoteService for an incremental sync. Both update and create pass through prepareAudioBeacon,
 * which copies the audio length, NomBT name and MAC from the card and reports whether anything
 * changed; records are written only on a change. All storage goes through injected use cases, so
 * results arrive in callbacks rather than as return values.
 */
package fr.zenbefen.blueeo.services.audiobeacon.impl;

import android.util.Log;

import com.google.common.base.Optional;

import fr.zenbefen.blueeo.domain.eop.AudioBeacon;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.eop.parametres.Audio;
import fr.zenbefen.blueeo.domain.eop.parametres.Chaine;
import fr.zenbefen.blueeo.domain.interactor.UseCase;
import fr.zenbefen.blueeo.services.audiobeacon.CacheService;
import fr.zenbefen.blueeo.services.audiobeacon.RemoteService;
import fr.zenbefen.blueeo.services.fiche.FicheManager;
import fr.zenbefen.blueeo.services.utils.StringUtils;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
public class CacheServiceImpl implements CacheService {
    public static final String TAG = CacheServiceImpl.class.getName();

    @Inject
    @Named("addBeaconCache")
    UseCase<AudioBeacon, AudioBeacon> addBeaconUseCase;
    @Inject
    @Named("updateBeaconCache")
    UseCase<AudioBeacon, AudioBeacon> updateAudioBeaconUseCase;
    @Inject
    @Named("getbeaconByIdbleCache")
    UseCase<Optional<AudioBeacon>, Long> getBeaconUseCase;

    @Inject
    RemoteService remoteService;

    @Inject
    public CacheServiceImpl() {
    }

    @Override
    public void cacheBeacon(PojoCarte pojoCarte) {
        // The first callback receives the lookup's Optional, the second only logs errors, and the
        // third requests the sync.
        getBeaconUseCase.execute(option -> {
                    if (option.isPresent()) {
                        updateBeacon(option.get(), pojoCarte);
                    } else {
                        createBeacon(pojoCarte);
                    }
                },
                e -> Log.e(TAG, "Exception ", e),
                () -> remoteService.incrementalSync(),
                Long.valueOf(pojoCarte.idble));
    }

    private void updateBeacon(AudioBeacon audioBeacon, PojoCarte pojoCarte) {
        if (prepareAudioBeacon(audioBeacon, pojoCarte)) {
            updateAudioBeaconUseCase.execute(
                    beacon -> Log.i(TAG, "audioBeacon mis à jour " + beacon.toString()),
                    e -> Log.e(TAG, "Exception ", e),
                    () -> {
                    },
                    audioBeacon);
        }
    }

    private void createBeacon(PojoCarte pojoCarte) {
        String serial = pojoCarte.Serial;
        // A card without a serial is not cached, since the serial becomes the beacon's numeric
        // first constructor argument; a non-numeric serial makes Long.parseLong throw.
        if (StringUtils.isNullOrEmpty(serial)) {
            return;
        }
        AudioBeacon audioBeacon = new AudioBeacon(Long.parseLong(serial), pojoCarte.Id, pojoCarte.Label, 0l, true);
        // An idble of zero or less is left unset on the new record.
        if (pojoCarte.idble > 0) {
            audioBeacon.setIdble(pojoCarte.idble);
        }

        if (prepareAudioBeacon(audioBeacon, pojoCarte)) {
            addBeaconUseCase.execute(
                    beacon -> Log.i(TAG, "audioBeacon créé " + beacon.toString()),
                    e -> Log.e(TAG, "Exception ", e),
                    () -> {
                    }, audioBeacon);
        }
    }

    private Boolean prepareAudioBeacon(AudioBeacon audioBeacon, PojoCarte pojoCarte) {
        Boolean flag = false;
        Optional<Audio> audioOpt = Optional.absent();
        Optional<Chaine> nomBTOpt = Optional.absent();
        // Only the two listed generations look up parameters; any other generation leaves both
        // Optionals absent, so only the MAC check below can report a change.
        switch (pojoCarte.generation) {
            case NAVIGUEOX:
                audioOpt = Optional.fromNullable((Audio) FicheManager.getParam("plage1Langue1Jour", pojoCarte.Fiche));
                nomBTOpt = Optional.fromNullable((Chaine) FicheManager.getParam("NomBT", pojoCarte.Fiche));
                break;
            case EOPLUS:
                audioOpt = Optional.fromNullable((Audio) FicheManager.getParam("plage1Langue1", pojoCarte.Fiche));
                nomBTOpt = Optional.fromNullable((Chaine) FicheManager.getParam("NomBT", pojoCarte.Fiche));
                break;
            default:
                break;
        }
        if (audioOpt.isPresent()) {
            long length = audioOpt.get().Value.getLength();
            // A non-zero length always counts as a change, even if it equals the stored one, and
            // it resets validation.
            if (length != 0) {
                audioBeacon.setLength(length);
                audioBeacon.setValidated(false);
                flag = true;
            }
        }
        if (nomBTOpt.isPresent()) {
            String nomBT = nomBTOpt.get().Value;
            if (!audioBeacon.getName().equalsIgnoreCase(nomBT)) {
                audioBeacon.setName(nomBT);
                flag = true;
            }
        }

        // Example: for an EOPLUS card with audio length 0, a NomBT equal to the name ignoring
        // case, and an Id equal to the MAC, flag stays false and nothing is saved.
        if (!StringUtils.isNullOrEmpty(pojoCarte.Id)) {
            if (StringUtils.isNullOrEmpty(audioBeacon.getMac()) || !audioBeacon.getMac().equalsIgnoreCase(pojoCarte.Id)) {
                audioBeacon.setMac(pojoCarte.Id);
                flag = true;
            }
        }
        return flag;
    }
}
