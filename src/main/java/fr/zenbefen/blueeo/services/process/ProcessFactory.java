/*
 * Builds the Process object for one operation on a card, choosing the implementation class from
 * the card's generation (EOPLUS, EO36V1, EO36V2, EO36V3 or NAVIGUEOX). The generation is read from
 * the PojoCarte argument, from access.getCard() where an Access is passed, or from the first
 * beacon of a zone for cascade deletion. Every new process receives the shared ProcessInjector in
 * its constructor. On most paths the injector is also passed to setApplicationComponent, and on
 * every path updateProtocolLenght then sets the frame size. Getters that do not handle a
 * generation return null, so callers must check the result; the download and etalon getters
 * instead fall back to a default class and never return null.
 */
package fr.zenbefen.blueeo.services.process;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.common.base.Optional;

import fr.zenbefen.blueeo.access.Access;
import fr.zenbefen.blueeo.access.bt.communication.AccessFactory;
import fr.zenbefen.blueeo.domain.eop.AudioBeacon;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.eop.Zone;
import fr.zenbefen.blueeo.domain.eop.parametres.AudioFile;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.services.AbstractApplication;
import fr.zenbefen.blueeo.services.exceptions.FlashProcessException;
import fr.zenbefen.blueeo.services.licence.LicenceManager;
import fr.zenbefen.blueeo.services.process.cascade.eoplus.CascadeProcess;
import fr.zenbefen.blueeo.services.process.declenchement.eoplus.DeclenchementProcess;
import fr.zenbefen.blueeo.services.process.download.eoplus.DownloadProcess;
import fr.zenbefen.blueeo.services.process.ecriturefiche.eoplus.EcritureFicheProcess;
import fr.zenbefen.blueeo.services.process.etalon.navigueohifi.LectureEtalonProcess;
import fr.zenbefen.blueeo.services.process.etalon.navigueohifi.StopEtalonProcess;
import fr.zenbefen.blueeo.services.process.flash.eoplus.FlashProcess;
import fr.zenbefen.blueeo.services.process.lecturefiche.eoplus.LectureFicheProcess;
import fr.zenbefen.blueeo.services.process.logs.eo36.LogsProcess;
import fr.zenbefen.blueeo.services.process.reset.eoplus.ResetProcess;
import fr.zenbefen.blueeo.services.process.resetStats.eoplus.ResetStatProcess;
import fr.zenbefen.blueeo.services.process.resetlog.eoplus.ResetLogProcess;
import fr.zenbefen.blueeo.services.process.zonedelete.navigueohifi.CascadeDeleteProcess;
import fr.zenbefen.blueeo.services.utils.Util;

import java.io.File;

public class ProcessFactory {

    /**
     * Injector shared by every process this factory builds; it is set once in the constructor and
     * never reassigned here.
     */
    private ProcessInjector processInjector;

    public static final int TEMPO_APRES_PARAMETRES = 600;
    public static final int TEMPO_AVANT_FICHIER = 2000;
    public static final int TEMPO_APRES_CONNEXION = 1000;
    public static final int TEMPO_ENTRE_BUFFER = 130;
    public static final int TEMPO_APRES_COMMANDE = 1500;
    public static final int TEMPO_APRES_FICHIER = 2000;

    public ProcessFactory(ProcessInjector processInjector) {
        this.processInjector = processInjector;
    }

    /**
     * Returns null for any generation not listed in the switch; the returned process already has
     * its component and frame size set.
     */
    public Process getLectureFicheProcess(Utilisateur utilisateur, PojoCarte carte, boolean withSetLicence) {
        Process process = null;
        // carte and its generation must be non-null, because switching on a null enum value throws
        // NullPointerException.
        switch (carte.generation) {
            case EOPLUS:
                // The EOPLUS and NAVIGUEOX readers receive a null Access here, whereas the write
                // path for the same generations builds one.
                process = new LectureFicheProcess(processInjector, utilisateur, carte, null, withSetLicence);
                break;
            case EO36V1:
                process = new fr.zenbefen.blueeo.services.process.lecturefiche.eo36old.LectureFicheProcess(processInjector, utilisateur, carte, withSetLicence);
                break;
            case EO36V2:
            case EO36V3:
                // EO36V2 and EO36V3 share one reader class, while EO36V1 uses a separate eo36old
                // class.
                process = new fr.zenbefen.blueeo.services.process.lecturefiche.eo36.LectureFicheProcess(processInjector, utilisateur, carte, withSetLicence);
                break;
            case NAVIGUEOX:
                process = new fr.zenbefen.blueeo.services.process.lecturefiche.navigueohifi.LectureFicheProcess(processInjector, utilisateur, carte, null, withSetLicence);
                break;
            default:
                break;
        }
        // The null check only matters for the default branch; without it the calls below would
        // throw on an unknown generation.
        if (process != null) {
            process.setApplicationComponent(processInjector);
            updateProtocolLenght(process, carte.generation);
        }
        return process;
    }

    /**
     * Frame size depends on both the generation and the device: a NAVIGUEOX card on a phone that
     * reports FEATURE_BLUETOOTH_LE gets 240, while a NAVIGUEOX card on a phone without it, or any
     * other generation, gets 2048.
     */
    public static void updateProtocolLenght(Process process, PojoCarte.Generation generation) {
        // Uses the application singleton rather than a passed Context, which lets the method be
        // static and be called from any getter.
        final Context ctx = AbstractApplication.getInstance();
        if (generation == PojoCarte.Generation.NAVIGUEOX
                && ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            process.setFrameSize(240);
        } else {
            process.setFrameSize(2048);
        }
    }

    /**
     * For EOPLUS and NAVIGUEOX, builds an Access for the card before creating the writer; the EO36
     * writers get no Access. Unknown generations yield null.
     */
    public Process getEcritureFicheProcess(Utilisateur utilisateur, PojoCarte carte) {
        Process process = null;
        Access access = null;
        switch (carte.generation) {
            case EOPLUS:
                Log.d(ProcessFactory.class.getName(), "Type : "+ carte.Type.toString());
                if (carte != null){
                    // The Access is built from the card, the application context, the current
                    // licence from LicenceManager and the application's regions.
                    access = AccessFactory.getAccess(carte, AbstractApplication.getInstance(),LicenceManager.getInstance().getLicence(),
                            AbstractApplication.getInstance().getRegions());
                }
                process = new EcritureFicheProcess(processInjector, utilisateur, carte, access);
                break;
            case EO36V1:
                // EO36V1 uses the eo36old writer; EO36V2 and EO36V3 share the eo36 writer below.
                process = new fr.zenbefen.blueeo.services.process.ecriturefiche.eo36old.EcritureFicheProcess(processInjector, utilisateur, carte);
                break;
            case EO36V2:
            case EO36V3:
                process = new fr.zenbefen.blueeo.services.process.ecriturefiche.eo36.EcritureFicheProcess(processInjector, utilisateur, carte);
                break;
            case NAVIGUEOX:
                Log.d(ProcessFactory.class.getName(), "Type : "+ carte.Type.toString());
                if (carte != null){
                    access = AccessFactory.getAccess(carte, AbstractApplication.getInstance(),LicenceManager.getInstance().getLicence(),
                            AbstractApplication.getInstance().getRegions());
                }
                process = new fr.zenbefen.blueeo.services.process.ecriturefiche.navigueohifi.EcritureFicheProcess(processInjector, utilisateur, carte, access);
                break;
            default:
                break;

        }
        if (process != null) {
            process.setApplicationComponent(processInjector);
            updateProtocolLenght(process, carte.generation);
        }
        return process;
    }

    /**
     * The card and its generation are taken from the given Access, which is also handed to the
     * process, so access and access.getCard() must be non-null.
     */
    public Process getDeclenchementProcess(Utilisateur utilisateur, Access access) {
        Process process = null;

        switch (access.getCard().generation) {
            case EOPLUS:
                process = new DeclenchementProcess(processInjector, utilisateur, access.getCard(), access);
                break;
            case EO36V1:
                process = new fr.zenbefen.blueeo.services.process.declenchement.eo36old.DeclenchementProcess(processInjector, utilisateur, access.getCard(), access);
                break;
            case EO36V2:
            case EO36V3:
                process = new fr.zenbefen.blueeo.services.process.declenchement.eo36.DeclenchementProcess(processInjector, utilisateur, access.getCard(), access);
                break;
            case NAVIGUEOX:
                process = new fr.zenbefen.blueeo.services.process.declenchement.navigueohifi.DeclenchementProcess(processInjector, utilisateur, access.getCard(), access);
                break;
            default:
                break;
        }
        if (process != null) {
            process.setApplicationComponent(processInjector);
            updateProtocolLenght(process, access.getCard().generation);
        }
        return process;
    }

    /**
     * Returns null when the zone has no audio beacons, or when the first beacon's card is neither
     * EOPLUS nor NAVIGUEOX.
     */
    public Process getCascadeDeleteProcess(Utilisateur utilisateur, Zone zone) {
        if (zone.getAudioBeacons().isEmpty()) return null;
        // Only the first beacon decides the card and generation for the whole zone.
        PojoCarte carte = Util.getCarte(zone.getAudioBeacons().get(0));
        Process process = null;
        // There is no default branch here, so any other generation leaves process null.
        switch (carte.generation) {
            case EOPLUS:
            case NAVIGUEOX:
                process = new CascadeDeleteProcess(processInjector, utilisateur, carte, zone);
                // On this path only the frame size is set; setApplicationComponent is not called.
                updateProtocolLenght(process, carte.generation);
                break;
        }
        return process;
    }

    /**
     * EOPLUS and NAVIGUEOX build the same CascadeProcess class with the same arguments and differ
     * only in the frame size chosen; other generations return null. setApplicationComponent is not
     * called here.
     */
    public Process getCascadeProcess(Utilisateur utilisateur, PojoCarte carte, AudioBeacon beacon, Optional<Zone> code) {
        Process process = null;
        switch (carte.generation) {
            case EOPLUS:
                process = new CascadeProcess(processInjector, utilisateur, carte, beacon, code);
                updateProtocolLenght(process, carte.generation);
                break;
            case NAVIGUEOX:
                process = new CascadeProcess(processInjector, utilisateur, carte, beacon, code);
                updateProtocolLenght(process, carte.generation);
                break;
        }
        return process;
    }

    /**
     * Only EOPLUS and NAVIGUEOX have a flash process; every EO36 generation and any other value
     * return null.
     */
    public Process getFlashProcess(Utilisateur utilisateur, PojoCarte carte) throws FlashProcessException {
        Process process = null;
        switch (carte.generation) {
            case EOPLUS:
                process = new FlashProcess(processInjector, utilisateur, carte);
                break;
            case NAVIGUEOX:
                process = new fr.zenbefen.blueeo.services.process.flash.navigueohifi.FlashProcess(processInjector, utilisateur, carte);
                break;
            case EO36V1:
                break;
            case EO36V2:
            case EO36V3:
            default:
                break;
        }
        if (process != null) {
            process.setApplicationComponent(processInjector);
            updateProtocolLenght(process, carte.generation);
        }
        return process;
    }

    public Process getLogsProcess(Utilisateur utilisateur, PojoCarte carte) throws FlashProcessException {
        Process process = null;
        // Selection by the ordinal of the card generation
        switch (carte.generation.ordinal()) {
            case 2:
                process = new LogsProcess(processInjector, utilisateur, carte);
                break;
            case 3:
                process = new fr.zenbefen.blueeo.services.process.logs.eoplus.LogsProcess(processInjector, utilisateur, carte);
                break;
            case 4:
                process = new fr.zenbefen.blueeo.services.process.logs.navigueohifi.LogsProcess(processInjector, utilisateur, carte);
                break;
            default:
                break;
        }
        if (process != null) {
            process.setApplicationComponent(processInjector);
            updateProtocolLenght(process, carte.generation);
        }
        return process;
    }

    /**
     * ID is only used by the EO36 downloader; the EOPLUS and NAVIGUEOX downloaders ignore it.
     */
    public Process getDownloadProcess(Utilisateur utilisateur, PojoCarte carte, AudioFile audioFile, File outFile, int ID) {
        Process process = null;
        switch (carte.generation) {
            case EOPLUS:
                process = new DownloadProcess(processInjector, audioFile, outFile, utilisateur, carte);
                break;
            case NAVIGUEOX:
                process = new fr.zenbefen.blueeo.services.process.download.navigueohifi.DownloadProcess(processInjector, audioFile, outFile, utilisateur, carte);
                break;
            case EO36V1:
            case EO36V2:
            case EO36V3:
            default:
                // EO36V1, EO36V2, EO36V3 and any unknown generation all use the eo36 downloader,
                // so this getter never returns null.
                process = new fr.zenbefen.blueeo.services.process.download.eo36.DownloadProcess(processInjector, audioFile, ID, outFile, utilisateur, carte);
                break;
        }
        // No null check is needed because every switch branch assigns a process.
        process.setApplicationComponent(processInjector);
        updateProtocolLenght(process, carte.generation);
        return process;
    }

    /**
     * type and code are passed unchanged to the chosen reader; only NAVIGUEOX uses the
     * navigueohifi class.
     */
    public Process getLectureEtalonProcess(Utilisateur utilisateur, PojoCarte carte, Process.Type type, byte[] code) {
        Process process = null;
        switch (carte.generation) {
            case EOPLUS:
                process = new fr.zenbefen.blueeo.services.process.etalon.eoplus.LectureEtalonProcess(processInjector, utilisateur, carte, type, code);

                break;
            case NAVIGUEOX:
                process = new LectureEtalonProcess(processInjector, utilisateur, carte, type, code);
                break;
            case EO36V1:
            case EO36V2:
            case EO36V3:
            default:
                // Every generation other than NAVIGUEOX, including all EO36 versions, falls back
                // to the eoplus etalon reader, so the result is never null.
                process = new fr.zenbefen.blueeo.services.process.etalon.eoplus.LectureEtalonProcess(processInjector, utilisateur, carte, type, code);
                break;
        }
        process.setApplicationComponent(processInjector);
        updateProtocolLenght(process, carte.generation);
        return process;
    }

    /**
     * Mirrors getLectureEtalonProcess: NAVIGUEOX uses the navigueohifi stopper, and every other
     * generation uses the eoplus stopper.
     */
    public Process getStopEtalonProcess(Utilisateur utilisateur, PojoCarte carte) {
        Process process = null;
        switch (carte.generation) {
            case EOPLUS:
                process = new fr.zenbefen.blueeo.services.process.etalon.eoplus.StopEtalonProcess(processInjector, utilisateur, carte);

                break;
            case NAVIGUEOX:
                process = new StopEtalonProcess(processInjector, utilisateur, carte);
                break;
            case EO36V1:
            case EO36V2:
            case EO36V3:
            default:
                process = new fr.zenbefen.blueeo.services.process.etalon.eoplus.StopEtalonProcess(processInjector, utilisateur, carte);
                break;
        }
        process.setApplicationComponent(processInjector);
        updateProtocolLenght(process, carte.generation);
        return process;
    }

    /**
     * Only EOPLUS and NAVIGUEOX are handled; EO36 generations and any other value return null.
     */
    public Process getResetProcess(Utilisateur utilisateur, PojoCarte carte) throws FlashProcessException {
        Process process = null;
        switch (carte.generation) {
            case EOPLUS:
                process = new ResetProcess(processInjector, utilisateur, carte);
                break;
            case NAVIGUEOX:
                process = new fr.zenbefen.blueeo.services.process.reset.navigueohifi.ResetProcess(processInjector, utilisateur, carte);
                break;
            case EO36V1:
            case EO36V2:
            case EO36V3:
            default:
                break;

        }
        if (process != null) {
            process.setApplicationComponent(processInjector);
            updateProtocolLenght(process, carte.generation);
        }
        return process;
    }
    /**
     * The implementation is chosen from access.getCard().generation, but carte is what the process
     * receives and what sets the frame size, so both must describe the same card. Non-EOPLUS and
     * non-NAVIGUEOX generations return null.
     */
    public Process getResetLogProcess(Utilisateur utilisateur, PojoCarte carte, Access access, Context context) throws FlashProcessException {
        Process process = null;
        switch (access.getCard().generation) {
            case EOPLUS:
                process = new ResetLogProcess(processInjector, utilisateur, carte, access);
                break;
            case NAVIGUEOX:
                process = new fr.zenbefen.blueeo.services.process.resetlog.navigueohifi.ResetLogProcess(processInjector, utilisateur, carte, access);
                break;
            case EO36V1:
            case EO36V2:
            case EO36V3:
            default:
                break;

        }
        if (process != null) {
            process.setApplicationComponent(processInjector);
            updateProtocolLenght(process, carte.generation);
        }
        return process;
    }

    /**
     * Uses the same pattern as getResetLogProcess: the switch reads the generation from the
     * Access's card, while the frame size comes from carte. Generations other than EOPLUS and
     * NAVIGUEOX return null.
     */
    public Process getResetStatsProcess(Utilisateur utilisateur, PojoCarte carte, Access access, Context context) {
        Process process = null;
        switch (access.getCard().generation) {
            case EOPLUS:
                process = new ResetStatProcess(processInjector, utilisateur, carte, access);
                break;
            case NAVIGUEOX:
                process = new fr.zenbefen.blueeo.services.process.resetStats.navigueohifi.ResetStatProcess(processInjector, utilisateur, carte, access);
                break;
            default:
                break;
        }
        if (process != null) {
            process.setApplicationComponent(processInjector);
            updateProtocolLenght(process, carte.generation);
        }
        return process;
    }
}
