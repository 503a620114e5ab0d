/*
 * Names the step codes of the navigueohifi fiche-writing exchange. It maps the current code, held
 * in the base State's mCurrentState, to a label and to the code used when that step is refused.
 * The codes and both switches match the eoplus EcritureFicheState value for value, although the
 * constants here are declared out of numeric order. getLabel loads a string resource found by name
 * through the context mCtx, and nack returns a NACK code for nine steps. Anything unmatched falls
 * back to the base State, and FileName appears only in the SEND_FAT labels.
 */
package fr.zenbefen.blueeo.services.process.ecriturefiche.navigueohifi;

import fr.zenbefen.blueeo.services.process.state.State;

public class EcritureFicheState extends State {

    /**
     * Only the values matter, not the declaration order. Taken together they cover 5 to 37 once
     * each, as the switches require: two cases with the same constant value would not compile.
     */
    public static final int VERSION = 5;
    /**
     * FAT_SIZE (30) and FAT_SIZE_INIT (9) share every label, so the label text does not tell the
     * two size steps apart.
     */
    public static final int FAT_SIZE = 30;
    public static final int FAT_SIZE_NACK = 31;
    public static final int FAT_SIZE_ACK = 32;
    public static final int FAT_SIZE_DATA = 33;

    /**
     * The FAT_LIST_POST codes share the FAT_LIST labels, and none of these four has a case in
     * nack.
     */
    public static final int FAT_LIST_POST = 34;
    public static final int FAT_LIST_POST_NACK = 35;
    public static final int FAT_LIST_POST_ACK = 36;
    public static final int FAT_LIST_POST_NOMENCLATURE = 37;

    public static final int VERSION_NACK = 6;

    public static final int FAT_SIZE_INIT = 9;
    public static final int FAT_SIZE_INIT_NACK = 10;
    public static final int FAT_SIZE_INIT_ACK = 11;
    public static final int FAT_SIZE_INIT_DATA = 12;
    /**
     * PREPARE_FAT has no case in getLabel or in nack, so the base State answers for it in both.
     */
    public static final int PREPARE_FAT = 13;
    public static final int FAT_LIST = 14;
    public static final int FAT_LIST_NACK = 15;
    public static final int FAT_LIST_ACK = 16;
    public static final int FAT_LIST_NOMENCLATURE = 17;

    public static final int VERSION_ACK = 7;
    public static final int VERSION_VALID = 8;

    public static final int SEND_FAT = 18;
    public static final int SEND_FAT_NACK = 19;
    public static final int SEND_FAT_DATA = 20;
    public static final int SEND_FAT_DATA_NACK = 21;
    public static final int ID_FILE = 22;
    public static final int ID_FILE_ACK = 23;
    public static final int ID_FILE_NACK = 24;
    public static final int DEL_FILE = 25;
    public static final int FICHE_WREQ = 26;
    public static final int FICHE_WREQ_NACK = 27;
    public static final int FICHE_WREQ_DATA = 28;
    public static final int FICHE_WREQ_DATA_NACK = 29;





    /**
     * Empty by default, so the SEND_FAT labels start with " - " rather than "null - " until a name
     * is assigned. It is read on each getLabel call, so a new value shows in the next label.
     */
    public String FileName = "";

    /**
     * Resource ids are looked up by name on every call and are not cached. A missing name makes
     * getIdentifier return 0 and getString throw Resources.NotFoundException. For example,
     * mCurrentState 11 (FAT_SIZE_INIT_ACK) shares its case with FAT_SIZE_ACK and gives the
     * State_size_fat_ack text.
     */
    @Override public String getLabel() {
        switch (mCurrentState) {
            case VERSION: {
                int resId = mCtx.getResources().getIdentifier("State_version", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(resId);
            }
            case VERSION_NACK: {
                int resId = mCtx.getResources().getIdentifier("State_version_nack", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(resId);
            }
            case VERSION_ACK: {
                int resId = mCtx.getResources().getIdentifier("State_version_ack", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(resId);
            }
            case VERSION_VALID: {
                int resId = mCtx.getResources().getIdentifier("State_version_valid", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(resId);
            }
            case FAT_SIZE_INIT:
            case FAT_SIZE: {
                int resId = mCtx.getResources().getIdentifier("State_size_fat", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(resId);
            }
            case FAT_SIZE_INIT_NACK:
            case FAT_SIZE_NACK: {
                int resId = mCtx.getResources().getIdentifier("State_size_fat_nack", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(resId);
            }
            case FAT_SIZE_INIT_ACK:
            case FAT_SIZE_ACK: {
                int resId = mCtx.getResources().getIdentifier("State_size_fat_ack", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(resId);
            }
            case FAT_SIZE_INIT_DATA:
            case FAT_SIZE_DATA: {
                int resId = mCtx.getResources().getIdentifier("State_size_fat_data", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(resId);
            }


            case FAT_LIST:
            case FAT_LIST_POST:
            {
                int resId = mCtx.getResources().getIdentifier("State_list_fat", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(resId);
            }

            case FAT_LIST_NACK:
            case FAT_LIST_POST_NACK:
                {
                int resId = mCtx.getResources().getIdentifier("State_list_fat_nack", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(resId);
            }

            case FAT_LIST_ACK:
            case FAT_LIST_POST_ACK:
                {
                int resId = mCtx.getResources().getIdentifier("State_list_fat_ack", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(resId);
            }

            case FAT_LIST_NOMENCLATURE:
            case FAT_LIST_POST_NOMENCLATURE:
                {
                int resId = mCtx.getResources().getIdentifier("State_nomenclature", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(resId);
            }


            // With FileName "fiche1" and mCurrentState 20 (SEND_FAT_DATA), the label is "fiche1 -
            // " followed by the State_envoi_fat_data text.
            case SEND_FAT: {
                int resId = mCtx.getResources().getIdentifier("State_envoi_fat", "string", mCtx.getPackageName());
                return FileName + " - " + mCtx.getResources().getString(resId);
            }

            case SEND_FAT_NACK: {
                int resId = mCtx.getResources().getIdentifier("State_envoi_fat_nack", "string", mCtx.getPackageName());
                return FileName + " - " + mCtx.getResources().getString(resId);
            }

            case SEND_FAT_DATA: {
                int resId = mCtx.getResources().getIdentifier("State_envoi_fat_data", "string", mCtx.getPackageName());
                return FileName + " - " + mCtx.getResources().getString(resId);
            }

            // Reuses State_envoi_fat_nack, so while FileName is unchanged it reads the same as
            // SEND_FAT_NACK.
            case SEND_FAT_DATA_NACK: {
                int resId = mCtx.getResources().getIdentifier("State_envoi_fat_nack", "string", mCtx.getPackageName());
                return FileName + " - " + mCtx.getResources().getString(resId);
            }
            case ID_FILE: {

                int resId = mCtx.getResources().getIdentifier("State_id_file", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(resId);
            }

            case ID_FILE_ACK: {

                int resId = mCtx.getResources().getIdentifier("State_id_file_ack", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(resId);
            }

            case ID_FILE_NACK: {

                int resId = mCtx.getResources().getIdentifier("State_id_file_nack", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(resId);
            }

            case FICHE_WREQ: {

                int resId = mCtx.getResources().getIdentifier("State_fiche", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(resId);
            }

            case FICHE_WREQ_NACK: {

                int resId = mCtx.getResources().getIdentifier("State_fiche_nack", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(resId);
            }
            case FICHE_WREQ_DATA: {

                int resId = mCtx.getResources().getIdentifier("State_fiche_data", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(resId);
            }
            // Reuses State_fiche_nack, so it gives the same text as FICHE_WREQ_NACK.
            case FICHE_WREQ_DATA_NACK: {

                int resId = mCtx.getResources().getIdentifier("State_fiche_nack", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(resId);
            }

            case DEL_FILE: {

                int resId = mCtx.getResources().getIdentifier("State_del_files", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(resId);
            }





        }

        // Reached for PREPARE_FAT and for any value of mCurrentState that has no case above.
        return super.getLabel();
    }

    /**
     * Maps a refused step to its NACK code; for example, FICHE_WREQ (26) becomes 27 and
     * FICHE_WREQ_DATA (28) becomes 29. All other codes go to super.nack(), such as every _ACK and
     * _NACK code, VERSION_VALID, FAT_SIZE_DATA, PREPARE_FAT, DEL_FILE and the FAT_LIST_POST group.
     */
    @Override public int nack() {

        switch (mCurrentState) {
            case VERSION:
                return VERSION_NACK;
            case FAT_SIZE_INIT:
                return FAT_SIZE_INIT_NACK;
            case FAT_LIST:
                return FAT_LIST_NACK;
            case SEND_FAT:
                return SEND_FAT_NACK;
            case SEND_FAT_DATA:
                return SEND_FAT_DATA_NACK;
            case ID_FILE:
                return ID_FILE_NACK;
            case FICHE_WREQ:
                return FICHE_WREQ_NACK;
            case FICHE_WREQ_DATA:
                return FICHE_WREQ_DATA_NACK;

            // FAT_SIZE comes last only in source order. A switch matches by value, so its position
            // changes nothing.
            case FAT_SIZE:
                return FAT_SIZE_NACK;
        }

        return super.nack();
    }
}
