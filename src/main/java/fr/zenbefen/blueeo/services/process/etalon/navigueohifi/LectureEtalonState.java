/*
 * Labels and NACK mapping for LectureEtalonProcess: code 5 is the start request, 6 its NACK and 17
 * its ACK, and code 4 gets the security NACK label. All other codes use the base State.
 */
package fr.zenbefen.blueeo.services.process.etalon.navigueohifi;

import fr.zenbefen.blueeo.services.process.state.State;

public class LectureEtalonState extends State {
    public static final int ETALON_START = 5;
    public static final int ETALON_START_NACK = 6;
    
    public static final int ETALON_START_ACK = 17;


    @Override
    public String getLabel() {
        String nomState;
        // All four resource ids are resolved on every call, before the switch, though at most one
        // is used; a missing name gives id 0, which only fails in getString when its case is
        // reached.
        int idSecuNack = mCtx.getResources().getIdentifier("State_secu_nack",
                "string", mCtx.getPackageName());

        int idEtalon_Start = mCtx.getResources().getIdentifier("State_etalon_start",
        		"string", mCtx.getPackageName());

        int idEtalon_Start_Nack = mCtx.getResources().getIdentifier("State_etalon_start_nack",
        		"string", mCtx.getPackageName());

        int idEtalon_Start_Ack = mCtx.getResources().getIdentifier("State_etalon_start_ack",
        		"string", mCtx.getPackageName());
        
        switch (mCurrentState) {
            // attente sécurité NACK
            case 4:
                nomState = mCtx.getResources().getString(idSecuNack);
                break;
            case ETALON_START:
            	nomState = mCtx.getResources().getString(idEtalon_Start);
                break;
            case ETALON_START_NACK:
            	nomState = mCtx.getResources().getString(idEtalon_Start_Nack);
                break;
            case ETALON_START_ACK:
            	nomState = mCtx.getResources().getString(idEtalon_Start_Ack);
                break;
            default:
                nomState = super.getLabel();
                break;
        }
        return nomState;
    }

    @Override
    public int nack() {
        // Only ETALON_START has its own NACK code; other codes defer to the base mapping.
        switch (mCurrentState) {
            case ETALON_START:
                return ETALON_START_NACK;
            default:
                return super.nack();
        }
    }

}
