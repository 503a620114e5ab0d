/*
 * Maps the InitEtalonProcess step codes 5 to 10 to display labels and NACK codes, and hands every
 * other code to the base State. The version exchange and the standard-volume exchange each have
 * three codes: request, NACK and ACK.
 */
package fr.zenbefen.blueeo.services.process.etalon.navigueohifi;

import fr.zenbefen.blueeo.services.process.state.State;

public class InitEtalonState extends State {

    /**
     * The highest code here, 10, equals the STATE_COUNT of InitEtalonProcess.
     */
    public static final int VERSION = 5;
    public static final int VERSION_NACK = 6;
    public static final int VERSION_ACK = 7;
    public static final int ETALON_VOLUME = 8;
    public static final int ETALON_VOLUME_NACK = 9;
    public static final int ETALON_VOLUME_ACK = 10;

    @Override
    public String getLabel() {
        String nomState;
        int idChaine;
        // Labels are looked up by resource name at call time. getIdentifier returns 0 for a
        // missing name, and getString then throws Resources.NotFoundException. The version names
        // start with "State_" and the volume names with lowercase "state_", so the resource names
        // must match exactly.
        switch (mCurrentState) {

            case VERSION:
                idChaine = mCtx.getResources().getIdentifier("State_version", "string", mCtx.getPackageName());
                nomState = mCtx.getResources().getString(idChaine);
                break;
            case VERSION_NACK:
                idChaine = mCtx.getResources().getIdentifier("State_version_nack", "string", mCtx.getPackageName());
                nomState = mCtx.getResources().getString(idChaine);
                break;
            case VERSION_ACK:
                idChaine = mCtx.getResources().getIdentifier("State_version_ack", "string", mCtx.getPackageName());
                nomState = mCtx.getResources().getString(idChaine);
                break;
                
            case ETALON_VOLUME:
                idChaine = mCtx.getResources().getIdentifier("state_etalon_volumes", "string", mCtx.getPackageName());
                nomState = mCtx.getResources().getString(idChaine);
                break;
            case ETALON_VOLUME_NACK:
                idChaine = mCtx.getResources().getIdentifier("state_etalon_volumes_nack", "string", mCtx.getPackageName());
                nomState = mCtx.getResources().getString(idChaine);
                break;
            case ETALON_VOLUME_ACK:
                idChaine = mCtx.getResources().getIdentifier("state_etalon_volumes_ack", "string", mCtx.getPackageName());
                nomState = mCtx.getResources().getString(idChaine);
                break;                
                

            default:
                nomState = super.getLabel();
                break;
        }
        return nomState;
    }

    @Override
    public int nack() {
        // Only the two request steps have a NACK counterpart; the ACK and NACK steps and unknown
        // codes use the base mapping.
        switch (mCurrentState) {
            case VERSION:
                return VERSION_NACK;
            case ETALON_VOLUME:
                return ETALON_VOLUME_NACK;            
            default:
                return super.nack();
        }
    }
}
