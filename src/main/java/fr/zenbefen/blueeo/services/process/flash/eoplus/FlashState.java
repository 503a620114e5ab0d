/*
 * Extends the base State with the integer codes of a flashing exchange (version, partition, FAT
 * list and data, firmware, reboot) and the folders it uses on external storage. The constructor
 * makes sure a Fat folder exists inside a Flash folder under the app's external files directory
 * joined with FlashProcess.FIRMWARE_PATH. getLabel and nack both switch on the current state
 * inherited from State. The first turns that state into a localized string and the second into its
 * failure code, and both pass any code they do not handle to the superclass. set passes the
 * transition to the superclass and then drops a lock.txt flag into the Fat folder for any positive
 * state.
 */
package fr.zenbefen.blueeo.services.process.flash.eoplus;

import android.util.Log;

import fr.zenbefen.blueeo.services.AbstractApplication;
import fr.zenbefen.blueeo.services.process.state.State;

import java.io.File;
import java.io.IOException;

public class FlashState extends State {


    /**
     * Fully qualified class name, so log lines from this class are not confused with those of the
     * navigueohifi FlashState, which has the same simple name.
     */
    private final static String TAG = FlashState.class.getName();

    /**
     * Liste des états commun au machine à état
     */
    public static final int VERSION = 0x05;     // Demande de version
    public static final int VERSION_NACK = 0x06;     // Non acquittement
    public static final int VERSION_ACK = 0x07;     // Acquittement

    // Gestion de la Partition
    public static final int PARTITION = 0x08;           // Initialisation nouvelle partition
    public static final int PARTITION_NACK = 0x09;           // Erreur de création
    public static final int PARTITION_ACK = 0x0A;           // acquittement de la création de partition

    // Validation sur PC
    public static final int VALIDATION = 0x0B;           // Mise en attente en attente de validation PC
    public static final int DEMANDE_FICHE = 0x0C;
    public static final int FAT_LISTE = 0x0D;           // Reception de la liste des fat
    public static final int FAT_LISTE_NACK = 0x0E;         // Non acquittement
    public static final int FAT_LISTE_ACK = 0x0F;         // Acquittement

    // Gestion de l'accès aux Fat
    public static final int RECEPTION_NOM = 0x10;           // Réception de la nomenclature
    public static final int DEMANDE_FAT = 0x11;           // Reception des données FAT
    public static final int DEMANDE_FAT_NACK = 0x12;           // FAT nack
    public static final int DEMANDE_FAT_ACK = 0x13;           // FAT ack
    public static final int DEMANDE_FAT_DATA = 0x14;           // Données FAT
    /**
     * Declared before DEL_FAT yet numbered one above it (0x16 against 0x15); nack() pairs the two
     * by name, so the order of declaration has no effect.
     */
    public static final int DEL_FAT_NACK = 0x16;           // Échec de la suppression de la Fat
    public static final int DEL_FAT = 0x15;           // Suppression de la référence de la Fat



    // Niveau 2
    public static final int FIRMWARE = 0x17;         // Transfer firmware
    public static final int FIRMWARE_NACK = 0x18;         // Transfer firmware échec
    public static final int ENVOI_FIRMWARE = 0x19;         // Envoi firmware encours
    public static final int ENVOI_FIRMWARE_NACK = 0x1A;         // Envoi firmware échec
    public static final int REBOOT = 0x1B;         // Reinitialisation

    // Niveau 3

    public static final int VERSIONFICHE = 0x1C;          // Demnande d'information version sur le shield
    public static final int VERSIONFICHE_NACK = 0x1D;          // Non acquittement
    public static final int VERSIONFICHE_ACK = 0x1E;          // Acquittement
    public static final int ENVOI_FICHE = 0x1F;     // envoi fiche


    //File IO
    public File DIR_FLASH = null;  // Répertoire de stockage des Firmware
    /**
     * Folder inside DIR_FLASH where set() places the lock.txt flag.
     */
    private File DIR_DL_FAT = null;

    public FlashState() {
        super();
        File file = AbstractApplication.getInstance().getExternalFilesDir(null);
        // FIRMWARE_PATH is appended to the directory path as plain text, so it has to carry its
        // own leading separator for the result to be a subfolder rather than a longer sibling
        // name.
        file = new File(file.getPath() + FlashProcess.FIRMWARE_PATH);
        if (!file.exists()) {
            file.mkdirs();
        }
        DIR_FLASH = new File(file, "Flash");
        DIR_DL_FAT = new File(DIR_FLASH, "Fat");
        // mkdirs creates every missing parent, so this one call also brings the Flash folder into
        // existence when it is absent.
        if (!DIR_DL_FAT.exists()) {
            DIR_DL_FAT.mkdirs();
        }
    }

    @Override
    public String getLabel() {
        String msg = null;
        // Every label resource is resolved by name against the app package on each call, before
        // the switch looks at the state. getIdentifier returns 0 for a name with no string
        // resource, and getString(0) then throws Resources.NotFoundException. The names must
        // therefore match the string resources exactly, including the lowercase state_ prefix of
        // the FAT data entries.
        int ressource = mCtx.getResources().getIdentifier("State_envoi_fiche", "string", mCtx.getPackageName());
        int ressource_reboot = mCtx.getResources().getIdentifier("State_reboot", "string", mCtx.getPackageName());
        int ressource_firmware_Nack = mCtx.getResources().getIdentifier("State_firmware_Nack", "string", mCtx.getPackageName());
        int ressource_firmware_data = mCtx.getResources().getIdentifier("State_firmware_data", "string", mCtx.getPackageName());
        int ressource_firmware = mCtx.getResources().getIdentifier("State_firmware", "string", mCtx.getPackageName());
        int ressource_del_fat_nack = mCtx.getResources().getIdentifier("State_del_fat_nack", "string", mCtx.getPackageName());
        int ressource_del_fat = mCtx.getResources().getIdentifier("State_del_fat", "string", mCtx.getPackageName());
        int ressource_fat_data = mCtx.getResources().getIdentifier("state_fat_data", "string", mCtx.getPackageName());
        int ressource_fat_data_ack = mCtx.getResources().getIdentifier("state_fat_data_ack", "string", mCtx.getPackageName());
        int ressource_fat_data_nack = mCtx.getResources().getIdentifier("state_fat_data_nack", "string", mCtx.getPackageName());
        int ressource_fat_data_rrec = mCtx.getResources().getIdentifier("state_fat_data_rreq", "string", mCtx.getPackageName());
        int ressource_Nomenclature = mCtx.getResources().getIdentifier("State_nomenclature", "string", mCtx.getPackageName());
        int ressource_lst_fat_ack = mCtx.getResources().getIdentifier("State_list_fat_ack", "string", mCtx.getPackageName());
        int ressource_lst_fat_nack = mCtx.getResources().getIdentifier("State_list_fat_nack", "string", mCtx.getPackageName());
        int ressource_lst_fat = mCtx.getResources().getIdentifier("State_list_fat", "string", mCtx.getPackageName());
        int ressource_fiche = mCtx.getResources().getIdentifier("State_fiche", "string", mCtx.getPackageName());
        int ressource_validation = mCtx.getResources().getIdentifier("State_validation", "string", mCtx.getPackageName());
        int ressource_part_ack = mCtx.getResources().getIdentifier("State_partition_ack", "string", mCtx.getPackageName());
        int ressource_part_nack = mCtx.getResources().getIdentifier("State_partition_nack", "string", mCtx.getPackageName());
        int ressource_part = mCtx.getResources().getIdentifier("State_partition", "string", mCtx.getPackageName());
        int ressource_version_ack = mCtx.getResources().getIdentifier("State_version_ack", "string", mCtx.getPackageName());
        int ressource_version_nack = mCtx.getResources().getIdentifier("State_version_nack", "string", mCtx.getPackageName());
        int ressource_version = mCtx.getResources().getIdentifier("State_version", "string", mCtx.getPackageName());

        // VERSIONFICHE and VERSIONFICHE_ACK reuse the VERSION labels. Codes with no case here,
        // such as FIRMWARE_NACK (0x18) or VERSIONFICHE_NACK (0x1D), go to the default branch.
        switch (mCurrentState) {
            case VERSION:
            case VERSIONFICHE:
                msg = mCtx.getResources().getString(ressource_version);
                break;
            case VERSION_ACK:
            case VERSIONFICHE_ACK:
                msg = mCtx.getResources().getString(ressource_version_ack);
                break;
            case VERSION_NACK:
                msg = mCtx.getResources().getString(ressource_version_nack);
                break;
            case PARTITION:
                msg = mCtx.getResources().getString(ressource_part);
                break;
            case PARTITION_NACK:
                msg = mCtx.getResources().getString(ressource_part_nack);
                break;
            case PARTITION_ACK:
                msg = mCtx.getResources().getString(ressource_part_ack);
                break;
            case VALIDATION:
                msg = mCtx.getResources().getString(ressource_validation);
                break;
            case DEMANDE_FICHE:
                msg = mCtx.getResources().getString(ressource_fiche);
                break;
            case FAT_LISTE:
                msg = mCtx.getResources().getString(ressource_lst_fat);
                break;
            case FAT_LISTE_NACK:
                msg = mCtx.getResources().getString(ressource_lst_fat_nack);
                break;
            case FAT_LISTE_ACK:
                msg = mCtx.getResources().getString(ressource_lst_fat_ack);
                break;
            case RECEPTION_NOM:
                msg = mCtx.getResources().getString(ressource_Nomenclature);
                break;
            case DEMANDE_FAT_NACK:
                msg = mCtx.getResources().getString(ressource_fat_data_nack);
                break;
            case DEMANDE_FAT:
                msg = mCtx.getResources().getString(ressource_fat_data_rrec);
                break;
            case DEMANDE_FAT_ACK:
                msg = mCtx.getResources().getString(ressource_fat_data_ack);
                break;
            case DEMANDE_FAT_DATA:
                msg = mCtx.getResources().getString(ressource_fat_data);
                break;
            case DEL_FAT:
                msg = mCtx.getResources().getString(ressource_del_fat);
                break;
            case DEL_FAT_NACK:
                msg = mCtx.getResources().getString(ressource_del_fat_nack);
                break;
            case FIRMWARE:
                msg = mCtx.getResources().getString(ressource_firmware);
                break;
            case ENVOI_FIRMWARE:
                msg = mCtx.getResources().getString(ressource_firmware_data);
                break;
            case ENVOI_FIRMWARE_NACK:
                msg = mCtx.getResources().getString(ressource_firmware_Nack);
                break;
            case REBOOT:
                msg = mCtx.getResources().getString(ressource_reboot);
                break;
            case ENVOI_FICHE:
                msg = mCtx.getResources().getString(ressource);
                break;
            // Any code outside these cases, including values not declared in this class, is
            // labelled by the superclass.
            default:
                msg = super.getLabel();
        }
        return msg;
    }

    /**
     * Retourne l'état de non acquittement associé à l'état courant
     *
     * @return état de non acquittement
     */
    @Override
    public int nack() {
        // Maps each request state to the failure code declared with it: DEMANDE_FAT 0x11 gives
        // DEMANDE_FAT_NACK 0x12, DEL_FAT 0x15 gives 0x16, and VERSIONFICHE 0x1C gives 0x1D. ACK,
        // data and other states such as RECEPTION_NOM, DEMANDE_FICHE or REBOOT are not listed, so
        // they get whatever super.nack() returns.
        switch (mCurrentState) {
            case DEMANDE_FAT:
                return DEMANDE_FAT_NACK;
            case DEL_FAT:
                return DEL_FAT_NACK;
            case FIRMWARE:
                return FIRMWARE_NACK;
            case ENVOI_FIRMWARE:
                return ENVOI_FIRMWARE_NACK;
            case PARTITION:
                return PARTITION_NACK;
            case FAT_LISTE:
                return FAT_LISTE_NACK;
            case VERSION:
                return VERSION_NACK;
            case VERSIONFICHE:
                return VERSIONFICHE_NACK;
            default:
                return super.nack();
        }
    }

    @Override
    public void set(int currentState, int lastState) {
        // The superclass call runs first and is not undone if the flag file below cannot be
        // created.
        super.set(currentState, lastState);
        // Only codes above zero create the flag; zero and negative values, including -1 and -2,
        // skip it. The file is created once and is not removed by this class, so it remains
        // through later transitions.
        if ((currentState > 0) && (currentState != -1) && (currentState != -2)) {
            File flag = new File(DIR_DL_FAT, "lock.txt");
            if (!flag.exists()) {
                try {
                    flag.createNewFile();
                } catch (IOException e) {
                    // The IOException is logged as a warning and not rethrown, so a missing or
                    // unwritable Fat folder does not interrupt the state change.
                    Log.w(TAG, "Impossible de créer un fichier de lock", e);
                }
            }
        }
    }
}
