/*
 * Gives State two extra steps, RESET_LOG (5) and RESET_LOG_NACK (6). getLabel reads their text
 * from the State_reset and State_reset_nack resources, and nack maps a negative answer in
 * RESET_LOG to RESET_LOG_NACK. All other steps defer to State.
 */
package fr.zenbefen.blueeo.services.process.resetlog.navigueohifi;

import fr.zenbefen.blueeo.services.process.state.State;

public class ResetLogState extends State {
    public final static int RESET_LOG = 5;
    public final static int RESET_LOG_NACK = 6;

    @Override
    public String getLabel() {
        // Both ids are resolved by name in the current package on every call, even though the
        // switch uses at most one.
        int idKo = mCtx.getResources().getIdentifier("State_reset_nack", "string", mCtx.getPackageName());
        int idReset = mCtx.getResources().getIdentifier("State_reset", "string", mCtx.getPackageName());
        switch (mCurrentState) {
            case RESET_LOG:
                return mCtx.getResources().getString(idReset);
            case RESET_LOG_NACK:
                return mCtx.getResources().getString(idKo);
            default:
                return super.getLabel();
        }
    }

    @Override
    public int nack() {
        // A negative answer in RESET_LOG moves to RESET_LOG_NACK. Otherwise the parent's mapping
        // applies.
        switch (mCurrentState) {
            case RESET_LOG:
                return RESET_LOG_NACK;
            default:
                return super.nack();
        }
    }
}
