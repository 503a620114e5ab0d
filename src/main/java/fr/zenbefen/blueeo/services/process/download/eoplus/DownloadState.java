/*
 * Adds four steps of a file read request to the base state machine: the request, its refusal, its
 * acknowledgement and data reception. getLabel turns each step into a localized text resolved by
 * resource name. nack sends a refusal of the pending request to DEMANDE_FAT_NACK and leaves every
 * other step to the base class.
 */
package fr.zenbefen.blueeo.services.process.download.eoplus;

import fr.zenbefen.blueeo.services.process.state.State;

public class DownloadState extends State {

    /**
     * The EO36 download uses this class as well; its stateCount of 8 equals DEMANDE_FAT_DATA.
     */
    public static final int DEMANDE_FAT = 5;
    public static final int DEMANDE_FAT_NACK = 6;
    public static final int DEMANDE_FAT_ACK = 7;
    public static final int DEMANDE_FAT_DATA = 8;

    @Override
    public String getLabel() {

        int res;

        switch (mCurrentState) {

            case DEMANDE_FAT:
                // The resource is found by name at runtime. If the name is missing, getIdentifier
                // returns 0 and getString throws Resources.NotFoundException.
                res = mCtx.getResources().getIdentifier("state_fat_data_rreq", "string",
                        mCtx.getPackageName());
                return mCtx.getResources().getString(res);

            case DEMANDE_FAT_NACK:
                res = mCtx.getResources().getIdentifier("state_fat_data_nack", "string",
                        mCtx.getPackageName());
                return mCtx.getResources().getString(res);

            case DEMANDE_FAT_ACK:
                res = mCtx.getResources().getIdentifier("state_fat_data_ack", "string",
                        mCtx.getPackageName());
                return mCtx.getResources().getString(res);

            case DEMANDE_FAT_DATA:
                res = mCtx.getResources().getIdentifier("state_fat_data", "string",
                        mCtx.getPackageName());
                return mCtx.getResources().getString(res);

            default:
                return super.getLabel();
        }
    }

    @Override
    public int nack() {
        // Only a NACK received during DEMANDE_FAT has its own state here; all other states fall
        // back to the base mapping.
        if (mCurrentState != DEMANDE_FAT)
            return super.nack();
        else
            return DEMANDE_FAT_NACK;
    }

}
