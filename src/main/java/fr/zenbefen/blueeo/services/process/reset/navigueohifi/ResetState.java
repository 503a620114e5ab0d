/*
 * Adds two steps to the base State: RESET (5) and RESET_NACK (6). getLabel gives them localized
 * string resources, and nack turns a negative answer in RESET into RESET_NACK. Every other step
 * falls back to State.
 */
package fr.zenbefen.blueeo.services.process.reset.navigueohifi;

import fr.zenbefen.blueeo.services.process.state.State;

public class ResetState extends State {

    public final static int RESET = 5;
    public final static int RESET_NACK = 6;

    @Override
    public String getLabel() {
        // Both resource ids are looked up by name in the app's own package on every call, before
        // the current step is checked.
        int idKo = mCtx.getResources().getIdentifier("State_reset_nack", "string", mCtx.getPackageName());
        int idReset = mCtx.getResources().getIdentifier("State_reset", "string", mCtx.getPackageName());
        switch (mCurrentState) {
            case RESET:
                return mCtx.getResources().getString(idReset);
            case RESET_NACK:
                return mCtx.getResources().getString(idKo);
            default:
                return super.getLabel();
        }
    }

    @Override
    public int nack() {
        // A negative answer during RESET moves to RESET_NACK. Other steps keep the parent's
        // mapping.
        switch (mCurrentState) {
            case RESET:
                return RESET_NACK;
            default:
                return super.nack();
        }
    }

}
