/*
 * Extends the base State with the codes of a shorter flashing exchange (version, partition,
 * validation, firmware, reboot, fiche) and prepares the same Flash/Fat folders on external
 * storage. The constructor builds those folders under the app's external files directory plus
 * FlashProcess.FIRMWARE_PATH. getLabel and nack read the current state inherited from State to
 * produce a localized text or a failure code, and hand unknown codes to the superclass. set lets
 * the superclass record the state, then creates a lock.txt flag in the Fat folder whenever the new
 * state is positive.
 */
package fr.zenbefen.blueeo.services.process.flash.navigueohifi;

import android.util.Log;

import fr.zenbefen.blueeo.services.AbstractApplication;
import fr.zenbefen.blueeo.services.process.state.State;

import java.io.File;
import java.io.IOException;

public class FlashState extends State
{


    /**
     * Fully qualified name, so these log lines carry the navigueohifi package.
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

    // Niveau 2
    public static final int FIRMWARE = 0x0D;         // Transfer firmware
    public static final int FIRMWARE_NACK = 0x0E;         // Transfer firmware échec
    public static final int ENVOI_FIRMWARE = 0x0F;         // Envoi firmware encours
    public static final int ENVOI_FIRMWARE_NACK = 0x10;         // Envoi firmware échec
    public static final int REBOOT = 0x11;         // Reinitialisation

    // Niveau 3

    public static final int VERSIONFICHE = 0x12;          // Demnande d'information version sur le shield
    public static final int VERSIONFICHE_NACK = 0x13;          // Non acquittement
    public static final int VERSIONFICHE_ACK = 0x14;          // Acquittement
    public static final int ENVOI_FICHE = 0x15;     // envoi fiche

    /**
     * Same value as ENVOI_FICHE (0x15), so a state of 0x15 is labelled by the ENVOI_FICHE case in
     * getLabel, and nack() has no case for either.
     */
    public static final int DEL_FAT = 0x15;           // Suppression de la référence de la Fat
    /**
     * 0x16 has no case in getLabel here, so its text comes from super.getLabel().
     */
    public static final int DEL_FAT_NACK = 0x16;           // Échec de la suppression de la Fat

    //File IO
    public File DIR_FLASH = null;  // Répertoire de stockage des Firmware
    private File DIR_DL_FAT = null;

    public FlashState()
    {
        super();
        File file = AbstractApplication.getInstance().getExternalFilesDir(null);
        // The relative path is concatenated as text, so any separator before it must come from
        // FIRMWARE_PATH itself.
        file = new File(file.getPath() + FlashProcess.FIRMWARE_PATH);
        if (!file.exists())
        {
            file.mkdirs();
        }
        DIR_FLASH = new File(file, "Flash");
        DIR_DL_FAT = new File(DIR_FLASH, "Fat");
        // Creating the Fat folder also creates any missing Flash parent; when Fat already exists,
        // nothing is touched.
        if(!DIR_DL_FAT.exists())
        {
            DIR_DL_FAT.mkdirs();
        }
    }

    @Override
    public String getLabel()
    {
        String msg = null;
        // Resolves the same resource names as the eoplus variant on every call. A name missing
        // from the string resources yields 0, and getString(0) throws Resources.NotFoundException.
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

        // VERSIONFICHE and VERSIONFICHE_ACK share the VERSION texts. FIRMWARE_NACK (0x0E),
        // VERSIONFICHE_NACK (0x13) and DEL_FAT_NACK (0x16) have no case and fall to
        // super.getLabel().
        switch (mCurrentState)
        {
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
    public int nack()
    {
        // FIRMWARE 0x0D gives 0x0E, ENVOI_FIRMWARE 0x0F gives 0x10, and PARTITION, VERSION and
        // VERSIONFICHE give their own NACK codes. DEL_FAT is not mapped, so 0x16 is never returned
        // here and the base class answers for it.
        switch (mCurrentState)
        {
            case FIRMWARE:
                return FIRMWARE_NACK;
            case ENVOI_FIRMWARE:
                return ENVOI_FIRMWARE_NACK;
            case PARTITION:
                return PARTITION_NACK;
            case VERSION:
                return VERSION_NACK;
            case VERSIONFICHE:
                return VERSIONFICHE_NACK;
            default:
                return super.nack();
        }
    }

    @Override
    public void set(int currentState, int lastState)
    {
        // Runs before the flag logic and stays in effect even if the lock file cannot be written.
        super.set(currentState, lastState);
        // Codes of zero or below, such as -1 and -2, leave the Fat folder alone; any positive code
        // creates lock.txt once, and later calls find it already there.
        if ((currentState > 0) && (currentState != -1) && (currentState != -2))
        {
            File flag = new File(DIR_DL_FAT, "lock.txt");
            if(!flag.exists())
            {
                try
                {
                    flag.createNewFile();
                }
                catch (IOException e)
                {
                    // The failure is only logged as a warning, so set() returns normally without
                    // the flag.
                    Log.w(TAG, "Impossible de créer un fichier de lock", e);
                }
            }
        }
    }
}
