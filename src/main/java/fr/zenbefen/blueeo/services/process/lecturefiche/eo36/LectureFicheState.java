/*
 * Adds four numbered steps for reading a sheet, parameters requested and received and then
 * configuration requested and received, and maps each step to a display label.
 */
package fr.zenbefen.blueeo.services.process.lecturefiche.eo36;

import fr.zenbefen.blueeo.services.process.state.State;

public class LectureFicheState extends State {
    public static final int PARAMS = 3;
    public static final int PARAMS_RECUE = 4;
    public static final int CONFIGURATION = 5;
    public static final int CONFIGURATION_RECUE = 6;

    @Override
    public String getLabel() {
        // Resource ids are resolved by name at runtime through getIdentifier, and all four are
        // looked up on every call.
        int idStatePO36ConfigOK = mCtx.getResources().getIdentifier("State_p10_configok", "string", mCtx.getPackageName());
        int idStatePO36Config = mCtx.getResources().getIdentifier("State_p10_config", "string", mCtx.getPackageName());
        int idStatePO36ParamsOK = mCtx.getResources().getIdentifier("State_eo36_paramsok", "string", mCtx.getPackageName());
        int idStatePO36Params = mCtx.getResources().getIdentifier("State_eo36_params", "string", mCtx.getPackageName());


        switch (mCurrentState) {


            case PARAMS:
                return mCtx.getResources().getString(idStatePO36Params);

            case PARAMS_RECUE:
                return mCtx.getResources().getString(idStatePO36ParamsOK);

            case CONFIGURATION:
                return mCtx.getResources().getString(idStatePO36Config);

            case CONFIGURATION_RECUE:
                return mCtx.getResources().getString(idStatePO36ConfigOK);
            default:
                break;
        }
        // Any state other than the four above falls back to the inherited label.
        return super.getLabel();
    }
}
