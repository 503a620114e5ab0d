/*
 * Numbers the steps of the eo36 record-writing process, codes 3 to 7, and turns the current step
 * into a display label. Any code not listed in getLabel goes to the base State. Labels are looked
 * up by resource name at run time, so a renamed or missing string yields id 0, and getString then
 * throws when that step is shown.
 */
package fr.zenbefen.blueeo.services.process.ecriturefiche.eo36;

import fr.zenbefen.blueeo.services.process.state.State;

/**
 * Gère chaque état du processus d'écriture de fiche EO36
 *
 */
public class EcritureFicheState extends State {

    public static final int DEMANDE_PARAMS = 3;
    public static final int RECEPTION_PARAMS = 4;
    public static final int ANNONCE_CONFIG = 5;
    public static final int ENVOI_CONFIG = 6;
    public static final int ENVOI_MP3 = 7;

    @Override
    public String getLabel() {

        switch (mCurrentState)  {

            case DEMANDE_PARAMS:
                int id = mCtx.getResources().getIdentifier("State_eo36_params", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(id);

            case RECEPTION_PARAMS :
                id = mCtx.getResources().getIdentifier("State_eo36_paramsok", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(id);

            case ANNONCE_CONFIG :
                id = mCtx.getResources().getIdentifier("State_eo36_annonceconf", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(id);

            case ENVOI_CONFIG :
                // The config and MP3 steps reuse the p10 string names, so their labels follow the
                // p10 wording.
                id = mCtx.getResources().getIdentifier("State_p10_envoiconfig", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(id);

            case ENVOI_MP3 :
                id = mCtx.getResources().getIdentifier("State_p10_envoimp3", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(id);

            default:
                return super.getLabel();

        }
    }
}
