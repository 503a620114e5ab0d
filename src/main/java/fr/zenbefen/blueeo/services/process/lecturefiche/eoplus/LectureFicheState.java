/*
 * Step codes for the EO+ read process, grouped by exchange: VERSIONFRM 5 to 7, VERSIONFICHE 8 to
 * 10, NUMERO_SERIE 11 to 13, FICHE 14 to 17, FAT_SIZE 18 to 21, FAT_LIST 22 to 24,
 * FAT_LIST_NOMENCLATURE 25 and STATISTIQUES 26 to 29. getLabel turns the current code into a
 * string resource by name, and nack maps five request steps to their failure codes.
 */
package fr.zenbefen.blueeo.services.process.lecturefiche.eoplus;

import fr.zenbefen.blueeo.services.process.state.State;

public class LectureFicheState extends State {

    /**
     * Every value here must be distinct because getLabel and nack switch on them; two equal
     * constants would make a duplicate case label and fail to compile.
     */
    public static final int FICHE_RREQ = 14;
    public static final int FICHE_NACK = 15;
    public static final int FICHE_ACK = 16;
    public static final int FICHE_DATA = 17;

    /**
     * As in most groups, the request comes first, NACK is one higher and ACK two higher: 11, 12,
     * 13.
     */
    public static final int NUMERO_SERIE = 11;
    public static final int NUMERO_SERIE_NACK = 12;
    public static final int NUMERO_SERIE_ACK = 13;

    public static final int VERSIONFICHE = 8;
    public static final int VERSIONFICHE_ACK = 10;
    public static final int VERSIONFICHE_NACK = 9;

    /**
     * Firmware version steps share their three labels with the fiche version steps in getLabel.
     */
    public static final int VERSIONFRM = 5;
    public static final int VERSIONFRM_ACK = 7;
    public static final int VERSIONFRM_NACK = 6;


    /**
     * FAT_SIZE_DATA (21) follows the FAT_SIZE request, NACK and ACK codes 18 to 20 declared below.
     */
    public static final int FAT_SIZE_DATA = 21;

    public static final int FAT_LIST = 22;
    public static final int FAT_LIST_NACK = 23;
    public static final int FAT_LIST_ACK = 24;


    public static final int FAT_SIZE = 18;
    public static final int FAT_SIZE_NACK = 19;
    public static final int FAT_SIZE_ACK = 20;

    /**
     * Has no NACK or ACK partner and no entry in nack().
     */
    public static final int FAT_LIST_NOMENCLATURE = 25;

    /**
     * Unlike the other groups, ACK (27) comes before NACK (28) here.
     */
    public static final int STATISTIQUES_NACK = 28;
    public static final int STATISTIQUES_RREQ = 26;
    public static final int STATISTIQUES_ACK = 27;
    public static final int STATISTIQUES_DATA = 29;


    /**
     * Retourne le message d'etat actuel du processus
     */
    @Override
    public String getLabel() {

        // These ten identifiers are resolved on every call, whatever the current step; the FAT and
        // statistics cases below look up only their own name inside the case.
        int labelFicheData = 0;
        int labelFicheAck = 0;
        int labelFicheNack = 0;
        int labelFicheRREQ = 0;

        int labelNumSerieNack = 0;
        int labelNumSerieAck = 0;
        int labelNumSerie = 0;

        int labelversionAck = 0;
        int labelversionNack = 0;
        int labelversion = 0;

        labelFicheData = mCtx.getResources().getIdentifier("State_fiche_data", "string", mCtx.getPackageName());
        labelFicheAck = mCtx.getResources().getIdentifier("State_fiche_ack", "string", mCtx.getPackageName());
        labelFicheNack = mCtx.getResources().getIdentifier("State_fiche_nack", "string", mCtx.getPackageName());
        labelFicheRREQ = mCtx.getResources().getIdentifier("State_fiche_rreq", "string", mCtx.getPackageName());

        labelNumSerieNack = mCtx.getResources().getIdentifier("state_numserie_nack", "string", mCtx.getPackageName());
        labelNumSerieAck = mCtx.getResources().getIdentifier("state_numserie_ack", "string", mCtx.getPackageName());
        labelNumSerie = mCtx.getResources().getIdentifier("state_numserie", "string", mCtx.getPackageName());

        labelversionAck = mCtx.getResources().getIdentifier("State_version_ack", "string", mCtx.getPackageName());
        labelversionNack = mCtx.getResources().getIdentifier("State_version_nack", "string", mCtx.getPackageName());
        labelversion = mCtx.getResources().getIdentifier("State_version", "string", mCtx.getPackageName());

        switch (mCurrentState) {
            case FICHE_RREQ:
                return mCtx.getResources().getString(labelFicheRREQ);
            case FICHE_NACK:
                return mCtx.getResources().getString(labelFicheNack);
            case FICHE_ACK:
                return mCtx.getResources().getString(labelFicheAck);
            case FICHE_DATA:
                return mCtx.getResources().getString(labelFicheData);
            case NUMERO_SERIE:
                return mCtx.getResources().getString(labelNumSerie);
            case NUMERO_SERIE_NACK:
                return mCtx.getResources().getString(labelNumSerieNack);
            case NUMERO_SERIE_ACK:
                return mCtx.getResources().getString(labelNumSerieAck);
            case VERSIONFICHE:
                return mCtx.getResources().getString(labelversion);
            case VERSIONFICHE_NACK:
                return mCtx.getResources().getString(labelversionNack);
            case VERSIONFICHE_ACK:
                return mCtx.getResources().getString(labelversionAck);
            // VERSIONFRM and VERSIONFICHE map to the same three resources, so both version steps
            // show identical text.
            case VERSIONFRM:
                return mCtx.getResources().getString(labelversion);
            case VERSIONFRM_NACK:
                return mCtx.getResources().getString(labelversionNack);
            case VERSIONFRM_ACK:
                return mCtx.getResources().getString(labelversionAck);
            // A missing resource name makes getIdentifier return 0, and getString then throws
            // Resources.NotFoundException.
            case FAT_SIZE:
                int labelFatSize = mCtx.getResources().getIdentifier("State_size_fat", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(labelFatSize);
            case FAT_SIZE_NACK:
                int labelFatSizeNack = mCtx.getResources().getIdentifier("State_size_fat_nack", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(labelFatSizeNack);
            case FAT_SIZE_ACK:
                int labelFatSizeAck = mCtx.getResources().getIdentifier("State_size_fat_ack", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(labelFatSizeAck);
            case FAT_SIZE_DATA:
                int labelFatSizeData = mCtx.getResources().getIdentifier("State_size_fat_data", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(labelFatSizeData);
            case FAT_LIST:
                int labelFatList = mCtx.getResources().getIdentifier("State_list_fat", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(labelFatList);
            case FAT_LIST_NACK:
                int labelFatListNack = mCtx.getResources().getIdentifier("State_list_fat_nack", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(labelFatListNack);
            case FAT_LIST_ACK:
                int labelFatListAck = mCtx.getResources().getIdentifier("State_list_fat_ack", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(labelFatListAck);
            case FAT_LIST_NOMENCLATURE:
                int labelFatListNomenclature = mCtx.getResources().getIdentifier("State_nomenclature", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(labelFatListNomenclature);
            case STATISTIQUES_RREQ:
                int labelStatistiques = mCtx.getResources().getIdentifier("Statistiques_nomenclature", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(labelStatistiques);
            case STATISTIQUES_ACK:
                int labelStatistiquesack = mCtx.getResources().getIdentifier("Statistiques_ack_nomenclature", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(labelStatistiquesack);
            case STATISTIQUES_NACK:
                int labelStatistiquesnack = mCtx.getResources().getIdentifier("Statistiques_nack_nomenclature", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(labelStatistiquesnack);
            case STATISTIQUES_DATA:
                int labelStatistiquesdata = mCtx.getResources().getIdentifier("Statistiques_data_nomenclature", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(labelStatistiquesdata);
            // Codes not listed above, including any defined by the parent, use the parent's label.
            default:
                return super.getLabel();
        }
    }

    /**
     * Returns the failure code for the current request step without changing the state. Example:
     * in FAT_SIZE (18) it returns FAT_SIZE_NACK (19).
     */
    @Override
    public int nack() {
        switch (mCurrentState) {
            case FICHE_RREQ:
                return FICHE_NACK;
            case VERSIONFRM:
                return VERSIONFRM_NACK;
            case VERSIONFICHE:
                return VERSIONFICHE_NACK;
            case FAT_SIZE:
                return FAT_SIZE_NACK;
            case FAT_LIST:
                return FAT_LIST_NACK;
            // NUMERO_SERIE, STATISTIQUES_RREQ and any non-request step are left to the parent's
            // nack().
            default:
                return super.nack();
        }
    }
}
