/*
 * Labels the three states of the stop step and maps ETALON_STOP to ETALON_STOP_NACK; other ids use
 * the base class.
 */
package fr.zenbefen.blueeo.services.process.etalon.eoplus;

import fr.zenbefen.blueeo.services.process.state.State;

public class StopEtalonState extends State {

    public static final int ETALON_STOP = 5;
    public static final int ETALON_STOP_NACK = 6;
    public static final int ETALON_STOP_ACK = 17;

    @Override
    public String getLabel() {

        // The three resource ids are resolved on every call, before the switch; a name missing
        // from the package gives 0, and getString then throws.
        int msgLiuStop = mCtx.getResources().getIdentifier("State_etalon_stop",
                "string", mCtx.getPackageName());
        int msgLiuStopNAck = mCtx.getResources().getIdentifier("State_etalon_stop_nack",
                "string", mCtx.getPackageName());
        int msgLiuStopAck = mCtx.getResources().getIdentifier("State_etalon_stop_ack",
                "string", mCtx.getPackageName());

        switch (mCurrentState) {
            case ETALON_STOP:
                return mCtx.getResources().getString(msgLiuStop);
            case ETALON_STOP_NACK:
                return mCtx.getResources().getString(msgLiuStopNAck);
            case ETALON_STOP_ACK:
                return mCtx.getResources().getString(msgLiuStopAck);

            default:
                return super.getLabel();
        }


    }

    /**
     * Only ETALON_STOP (5) has its own NACK state, 6; the ACK state 17 and any other id go to
     * super.nack().
     */
    public int nack() {
        int nack_state;

        switch (mCurrentState) {
            case ETALON_STOP:
                nack_state = ETALON_STOP_NACK;
                break;
            default:
                nack_state = super.nack();
                break;
        }

        return nack_state;
    }

}
