/*
 * Numbers the steps of the eo36old record-writing process, codes 3 to 6, and maps each to a
 * display label; other codes go to the base State. The process moves through the steps in order:
 * config sent at 100, then the MP3 upload with a percentage after each 1024-byte chunk, then the
 * configuration request, then the reply step once a chunk starts with '^'. The same names carry
 * other numbers in the eo36 package, so take constants from this one.
 */
package fr.zenbefen.blueeo.services.process.ecriturefiche.eo36old;

import fr.zenbefen.blueeo.services.process.state.State;

/**
 * Gère chaque état du processus d'écriture de fiche p10 v1
 *
 */
public class EcritureFicheState extends State {

    public static final int ENVOI_CONFIG = 3;
    public static final int ENVOI_MP3 = 4;
    public static final int DEMANDE_CONFIG = 5;
    public static final int RECEPTION_CONFIG = 6;

    @Override
    public String getLabel() {

        switch (mCurrentState)  {

            case ENVOI_CONFIG:    // Envoi du contenu de Fiche
                int id = mCtx.getResources().getIdentifier("State_p10_envoiconfig", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(id);

            case ENVOI_MP3 :
                id = mCtx.getResources().getIdentifier("State_p10_envoimp3", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(id);

            case DEMANDE_CONFIG :// demande des parametrages à la croix
                id = mCtx.getResources().getIdentifier("State_p10_config", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(id);

            case RECEPTION_CONFIG :// réception des parametrages de la croix
                id = mCtx.getResources().getIdentifier("State_p10_configok", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(id);

            default:
                return super.getLabel();

        }
    }
}
