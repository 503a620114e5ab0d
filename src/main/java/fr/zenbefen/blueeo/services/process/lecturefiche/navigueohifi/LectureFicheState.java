/*
 * Defines the exchange steps as integer states 5 to 29, grouped in the VERSIONFRM, VERSIONFICHE,
 * NUMERO_SERIE, FICHE, FAT_SIZE, FAT_LIST and STATISTIQUES families. For the value held in
 * mCurrentState, the class gives a display label and the state to enter on rejection. getLabel
 * resolves Android string resources by name each time it is called, and nack maps a request state
 * to its NACK state. Both fall back to the parent State class for any value not handled here, so a
 * new constant needs a case in each switch to get its own behaviour.
 */
package fr.zenbefen.blueeo.services.process.lecturefiche.navigueohifi;

import fr.zenbefen.blueeo.services.process.state.State;

/**
 * Within each family the values run request, NACK, ACK, then any data or nomenclature step. Only
 * their distinctness matters, because they are compared in switch statements.
 */
public class LectureFicheState extends State {
    //Etats
    public static final int VERSIONFRM = 5;
    public static final int VERSIONFRM_NACK = 6;
    public static final int VERSIONFRM_ACK = 7;
    public static final int VERSIONFICHE = 8;
    public static final int VERSIONFICHE_NACK = 9;
    public static final int VERSIONFICHE_ACK = 10;
    public static final int NUMERO_SERIE = 11;
    public static final int NUMERO_SERIE_NACK = 12;
    public static final int NUMERO_SERIE_ACK = 13;
    public static final int FICHE_RREQ = 14;
    public static final int FICHE_NACK = 15;
    public static final int FICHE_ACK = 16;
    public static final int FICHE_DATA = 17;
    public static final int FAT_SIZE = 18;
    public static final int FAT_SIZE_NACK = 19;
    public static final int FAT_SIZE_ACK = 20;
    public static final int FAT_SIZE_DATA = 21;
    public static final int FAT_LIST = 22;
    public static final int FAT_LIST_NACK = 23;
    public static final int FAT_LIST_ACK = 24;
    public static final int FAT_LIST_NOMENCLATURE = 25;
//GESTION STATISTIQUES
    public static final int STATISTIQUES_RREQ = 26;
    /**
     * From here the statistics run puts ACK before NACK, the reverse of the families above.
     */
    public static final int STATISTIQUES_ACK = 27;
    public static final int STATISTIQUES_NACK = 28;
    public static final int STATISTIQUES_DATA = 29;


    /**
     * Builds the label by resolving a resource name with getIdentifier against the app package,
     * then reading that string.
     */
    @Override
    public String getLabel() {
        String ret;
        // These lookups run on every call, whatever the state. getIdentifier returns 0 for a name
        // absent from the resources, and getString then throws Resources.NotFoundException, but
        // only if that id is used below.
        int id = mCtx.getResources().getIdentifier("State_fiche_data", "string", mCtx.getPackageName());
        int nackId = mCtx.getResources().getIdentifier("State_fiche_ack", "string", mCtx.getPackageName());
        int ackId = mCtx.getResources().getIdentifier("State_fiche_nack", "string", mCtx.getPackageName());
        int rreqId = mCtx.getResources().getIdentifier("State_fiche_rreq", "string", mCtx.getPackageName());
        int versionNackId = mCtx.getResources().getIdentifier("state_numserie_nack", "string", mCtx.getPackageName());
        int versionAckId = mCtx.getResources().getIdentifier("state_numserie_ack", "string", mCtx.getPackageName());
        int versionId = mCtx.getResources().getIdentifier("state_numserie", "string", mCtx.getPackageName());
        //Gestion du retour du numéro de version du firm
        int idNackVersionFrm = mCtx.getResources().getIdentifier("State_version_ack", "string", mCtx.getPackageName());
        int idAckVersionFrm = mCtx.getResources().getIdentifier("State_version_nack", "string", mCtx.getPackageName());
        int idVersionFrm = mCtx.getResources().getIdentifier("State_version", "string", mCtx.getPackageName());
        // The VERSIONFICHE and VERSIONFRM families use the same three strings, so their labels
        // look alike on screen.
        switch (mCurrentState) {
            case VERSIONFICHE:
                ret = mCtx.getResources().getString(idVersionFrm);
                break;
            case VERSIONFICHE_ACK:
                ret = mCtx.getResources().getString(idNackVersionFrm);
                break;
            case VERSIONFICHE_NACK:
                ret = mCtx.getResources().getString(idAckVersionFrm);
                break;
            case VERSIONFRM:
                ret = mCtx.getResources().getString(idVersionFrm);
                break;
            case VERSIONFRM_ACK:
                ret = mCtx.getResources().getString(idNackVersionFrm);
                break;
            case VERSIONFRM_NACK:
                ret = mCtx.getResources().getString(idAckVersionFrm);
                break;
            case NUMERO_SERIE:
                ret = mCtx.getResources().getString(versionId);
                break;
            case NUMERO_SERIE_ACK:
                ret = mCtx.getResources().getString(versionAckId);
                break;
            case NUMERO_SERIE_NACK:
                ret = mCtx.getResources().getString(versionNackId);
                break;
            case FICHE_RREQ:
                ret = mCtx.getResources().getString(rreqId);
                break;
            case FICHE_NACK:
                ret = mCtx.getResources().getString(ackId);
                break;
            case FICHE_ACK:
                ret = mCtx.getResources().getString(nackId);
                break;
            case FICHE_DATA:
                ret = mCtx.getResources().getString(id);
                break;
            case FAT_SIZE:
                // From FAT_SIZE onward each case resolves its own resource name inside the case,
                // reusing id as a scratch variable.
                id = mCtx.getResources().getIdentifier("State_size_fat", "string", mCtx.getPackageName());
                ret = mCtx.getResources().getString(id);
                break;
            case FAT_SIZE_NACK:
                id = mCtx.getResources().getIdentifier("State_size_fat_nack", "string", mCtx.getPackageName());
                ret = mCtx.getResources().getString(id);
                break;
            case FAT_SIZE_ACK:
                id = mCtx.getResources().getIdentifier("State_size_fat_ack", "string", mCtx.getPackageName());
                ret = mCtx.getResources().getString(id);
                break;
            case FAT_SIZE_DATA:
                id = mCtx.getResources().getIdentifier("State_size_fat_data", "string", mCtx.getPackageName());
                ret = mCtx.getResources().getString(id);
                break;
            case FAT_LIST:
                id = mCtx.getResources().getIdentifier("State_list_fat", "string", mCtx.getPackageName());
                ret = mCtx.getResources().getString(id);
                break;
            case FAT_LIST_NACK:
                id = mCtx.getResources().getIdentifier("State_list_fat_nack", "string", mCtx.getPackageName());
                ret = mCtx.getResources().getString(id);
                break;
            case FAT_LIST_ACK:
                id = mCtx.getResources().getIdentifier("State_list_fat_ack", "string", mCtx.getPackageName());
                ret = mCtx.getResources().getString(id);
                break;
            case FAT_LIST_NOMENCLATURE:
                id = mCtx.getResources().getIdentifier("State_nomenclature", "string", mCtx.getPackageName());
                ret = mCtx.getResources().getString(id);
                break;
//GESTION STATISTIQUES
            case STATISTIQUES_RREQ:
                id = mCtx.getResources().getIdentifier("Statistiques_nomenclature", "string", mCtx.getPackageName());
                ret = mCtx.getResources().getString(id);
                break;
            case STATISTIQUES_ACK:
                id = mCtx.getResources().getIdentifier("Statistiques_ack_nomenclature", "string", mCtx.getPackageName());
                ret = mCtx.getResources().getString(id);
                break;
            case STATISTIQUES_NACK:
                id = mCtx.getResources().getIdentifier("Statistiques_nack_nomenclature", "string", mCtx.getPackageName());
                ret = mCtx.getResources().getString(id);
                break;
            case STATISTIQUES_DATA:
                id = mCtx.getResources().getIdentifier("Statistiques_data_nomenclature", "string", mCtx.getPackageName());
                ret = mCtx.getResources().getString(id);
                break;
            // Any other value, including states known only to the parent, gets the parent's label.
            default:
                ret = super.getLabel();
                break;
        }
        return ret;
    }

    /**
     * Returns the state to move to when the device rejects the current request. Only the request
     * states of five families map here.
     */
    @Override
    public int nack() {
        int ret;

        switch (mCurrentState) {
            case VERSIONFICHE:
                ret = VERSIONFICHE_NACK;
                break;
            case VERSIONFRM:
                ret = VERSIONFRM_NACK;
                break;
            case FICHE_RREQ:
                ret = FICHE_NACK;
                break;
            case FAT_SIZE:
                ret = FAT_SIZE_NACK;
                break;
            case FAT_LIST:
                ret = FAT_LIST_NACK;
                break;
            // NUMERO_SERIE, STATISTIQUES_RREQ and every ACK, NACK or data state take the parent's
            // rule.
            default:
                ret = super.nack();
                break;
        }

        return ret;
    }
}
