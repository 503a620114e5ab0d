/*
 * Steps of the older EO36 read process: adds CONFIGURATION and CONFIGURATION_RECUE and labels them
 * with string resources looked up by name, leaving every other code to the parent's label.
 */
package fr.zenbefen.blueeo.services.process.lecturefiche.eo36old;

import fr.zenbefen.blueeo.services.process.state.State;

public class LectureFicheState extends State {

    public static final int CONFIGURATION = 3;
    public static final int CONFIGURATION_RECUE = 4;

    /**
     * Retourne le message d'etat actuel du processus
     */
    @Override
    public String getLabel() {
        int labelConfigOk = 0;
        int labelConfig = 0;

        // Both names are resolved on every call; getIdentifier returns 0 for a missing name, and
        // getString(0) then throws Resources.NotFoundException.
        labelConfigOk = mCtx.getResources().getIdentifier("State_p10_configok", "string", mCtx.getPackageName());
        labelConfig = mCtx.getResources().getIdentifier("State_p10_config", "string", mCtx.getPackageName());

        switch (mCurrentState) {
            case CONFIGURATION:
                return mCtx.getResources().getString(labelConfig);
            case CONFIGURATION_RECUE:
                return mCtx.getResources().getString(labelConfigOk);
            default:
                return super.getLabel();
        }

    }

}
