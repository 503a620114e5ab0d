/*
 * Labels and NACK mapping for StopEtalonProcess: code 5 is the stop request, 6 its NACK and 17 its
 * ACK, with all other codes handed to the base State.
 */
package fr.zenbefen.blueeo.services.process.etalon.navigueohifi;

import fr.zenbefen.blueeo.services.process.state.State;

public class StopEtalonState extends State {
    public static final int ETALON_STOP = 5;
    public static final int ETALON_STOP_NACK = 6;
    
    public static final int ETALON_STOP_ACK = 17;

    @Override
    public String getLabel() {
        String nomState;
        // The three resource ids are resolved on each call before the switch; a name missing from
        // the resources yields id 0, which only fails in getString when that case is reached.
        int idEtalon_Stop = mCtx.getResources().getIdentifier("State_etalon_stop",
        		"string", mCtx.getPackageName());

        int idEtalon_Stop_Nack = mCtx.getResources().getIdentifier("State_etalon_stop_nack",
        		"string", mCtx.getPackageName());

        int idEtalon_Stop_Ack = mCtx.getResources().getIdentifier("State_etalon_stop_ack",
        		"string", mCtx.getPackageName());
        
        switch (mCurrentState) {
            case ETALON_STOP:
            	nomState = mCtx.getResources().getString(idEtalon_Stop);
                break;
            case ETALON_STOP_NACK:
            	nomState = mCtx.getResources().getString(idEtalon_Stop_Nack);
                break;
            case ETALON_STOP_ACK:
            	nomState = mCtx.getResources().getString(idEtalon_Stop_Ack);
                break;
            default:
                nomState = super.getLabel();
                break;
        }
        return nomState;
    }

    @Override
    public int nack() {
        // Only ETALON_STOP maps to a NACK code; the base mapping covers the rest.
        switch (mCurrentState) {
            case ETALON_STOP:
                return ETALON_STOP_NACK;
            default:
                return super.nack();
        }
    }

}
