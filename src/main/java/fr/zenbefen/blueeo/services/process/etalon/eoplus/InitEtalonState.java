/*
 * Adds the six states of the version and volume exchange, ids 5 to 10, giving each one a display
 * label and mapping each request state to its NACK state; any other id falls back to the base
 * class.
 */
package fr.zenbefen.blueeo.services.process.etalon.eoplus;

import fr.zenbefen.blueeo.services.process.state.State;

public class InitEtalonState extends State {

    /**
     * Ids 5 to 10 follow one pattern: request, NACK, ACK for the version, then the same three for
     * the volume.
     */
    public static final int VERSION = 5;
    public static final int VERSION_NACK = 6;
    public static final int VERSION_ACK = 7;

    public static final int ETALON_VOLUME = 8;
    public static final int ETALON_VOLUME_NACK = 9;
    public static final int ETALON_VOLUME_ACK = 10;

    @Override
    public String getLabel() {

        String label;
        int id;

        // Labels are looked up by resource name at run time; getIdentifier returns 0 for a missing
        // name and getString then throws Resources.NotFoundException, so each name must exist as a
        // string in the app package.
        switch (mCurrentState) {
            case VERSION:
                id = mCtx.getResources().getIdentifier("State_version",
                    "string", mCtx.getPackageName());
                label = mCtx.getResources().getString(id);

                break;
            case VERSION_NACK:
                id = mCtx.getResources().getIdentifier("State_version_nack",
                    "string", mCtx.getPackageName());
                label = mCtx.getResources().getString(id);

                break;
            case VERSION_ACK:
                id = mCtx.getResources().getIdentifier("State_version_ack",
                    "string", mCtx.getPackageName());
                label = mCtx.getResources().getString(id);

                break;

            case ETALON_VOLUME:
                id = mCtx.getResources().getIdentifier("state_etalon_volumes",
                        "string", mCtx.getPackageName());
                label = mCtx.getResources().getString(id);

                break;
            case ETALON_VOLUME_NACK:
                id = mCtx.getResources().getIdentifier("state_etalon_volumes_nack",
                        "string", mCtx.getPackageName());
                label = mCtx.getResources().getString(id);

                break;
            case ETALON_VOLUME_ACK:
                id = mCtx.getResources().getIdentifier("state_etalon_volumes_ack",
                        "string", mCtx.getPackageName());
                label = mCtx.getResources().getString(id);

                break;

            default:
                label = super.getLabel();
                break;
        }

        return label;
    }

    /**
     * Gives the NACK state for the current request state; for example ETALON_VOLUME (8) becomes
     * ETALON_VOLUME_NACK (9), while ACK and NACK states go to the base class.
     */
    public int nack() {
        int nack_state;

        switch (mCurrentState) {
            case VERSION:
                nack_state = VERSION_NACK;
                break;
            case ETALON_VOLUME:
                nack_state = ETALON_VOLUME_NACK;
                break;
            default:
                nack_state = super.nack();
                break;
        }

        return nack_state;
    }
}
