/*
 * Labels the states of the reading start step and maps ETALON_START to its NACK state; other ids
 * fall back to the base class.
 */
package fr.zenbefen.blueeo.services.process.etalon.eoplus;

import fr.zenbefen.blueeo.services.process.state.State;

public class LectureEtalonState extends State {

    public static final int ETALON_START = 5;
    public static final int ETALON_START_NACK = 6;
    /**
     * The ACK state is 17, not 7, so it does not follow on from the NACK id.
     */
    public static final int ETALON_START_ACK = 17;

    @Override
    public String getLabel() {

        // All four resource ids are looked up on every call, even when the default branch is
        // taken; a missing name gives 0, and getString then throws.
        int msgSecuNAck = mCtx.getResources().getIdentifier("State_secu_nack",
                "string", mCtx.getPackageName());
        int msgLiuStart = mCtx.getResources().getIdentifier("State_etalon_start",
                "string", mCtx.getPackageName());
        int msgLiuStartNAck = mCtx.getResources().getIdentifier("State_etalon_start_nack",
                "string", mCtx.getPackageName());
        int msgLiuStartAck = mCtx.getResources().getIdentifier("State_etalon_start_ack",
                "string", mCtx.getPackageName());

        switch (mCurrentState) {
            // State 4 has no constant here; it is labelled with the security NACK text.
            case 4:
                return mCtx.getResources().getString(msgSecuNAck);
            case ETALON_START:
                return mCtx.getResources().getString(msgLiuStart);
            case ETALON_START_NACK:
                return mCtx.getResources().getString(msgLiuStartNAck);
            case ETALON_START_ACK:
                return mCtx.getResources().getString(msgLiuStartAck);

            default:
                return super.getLabel();
        }


    }

    public int nack() {
        int nack_state;

        switch (mCurrentState) {
            case ETALON_START:
                nack_state = ETALON_START_NACK;
                break;
            default:
                nack_state = super.nack();
                break;
        }

        return nack_state;
    }

}
