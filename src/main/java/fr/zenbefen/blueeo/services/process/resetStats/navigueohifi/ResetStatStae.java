/*
 * Extends State with the steps RESET_STAT (5) and RESET_STAT_NACK (6). getLabel maps them to the
 * State_reset and State_reset_nack strings, and nack sends a negative answer in RESET_STAT to
 * RESET_STAT_NACK. Any other step keeps State's label and nack result.
 */
package fr.zenbefen.blueeo.services.process.resetStats.navigueohifi;

import fr.zenbefen.blueeo.services.process.state.State;

public class ResetStatStae extends State {
    public final static int RESET_STAT = 5;
    public final static int RESET_STAT_NACK = 6;

    @Override
    public String getLabel() {
        // Both resource ids are looked up by name in the running package on every call, whichever
        // step is current.
        int idKo = mCtx.getResources().getIdentifier("State_reset_nack", "string", mCtx.getPackageName());
        int idReset = mCtx.getResources().getIdentifier("State_reset", "string", mCtx.getPackageName());
        switch (mCurrentState) {
            case RESET_STAT:
                return mCtx.getResources().getString(idReset);
            case RESET_STAT_NACK:
                return mCtx.getResources().getString(idKo);
            default:
                return super.getLabel();
        }
    }

    @Override
    public int nack() {
        // A refusal in RESET_STAT leads to RESET_STAT_NACK. Other steps use the parent's mapping.
        switch (mCurrentState) {
            case RESET_STAT:
                return RESET_STAT_NACK;
            default:
                return super.nack();
        }
    }
}
