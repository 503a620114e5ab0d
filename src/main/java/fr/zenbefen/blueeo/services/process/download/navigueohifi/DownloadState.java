/*
 * Extends the base state machine with four download step ids (5 to 8). It routes a NACK received
 * in `DEMANDE_FAT` to `DEMANDE_FAT_NACK`. Step labels are resolved from string resources looked up
 * by name, and other steps fall back to the base class.
 */
package fr.zenbefen.blueeo.services.process.download.navigueohifi;

import fr.zenbefen.blueeo.services.process.state.State;

public class DownloadState extends State {

    // Composition de la FAT
    public static final int DEMANDE_FAT = 5;	// Envoi FP RREQ
    public static final int DEMANDE_FAT_NACK = 6; // Réception FP NACK
    public static final int DEMANDE_FAT_ACK = 7; // Réception FP ACK
    public static final int DEMANDE_FAT_DATA = 8; // Réception FP DATA

    @Override
    public int nack() {
        // Only `DEMANDE_FAT` has its own NACK target.
        switch (mCurrentState) {
            case DEMANDE_FAT:
                return DEMANDE_FAT_NACK;
        }
        return super.nack();
    }


    @Override
    public String getLabel() {
        int id;
        switch (mCurrentState) {

            // Looks up the string resource id by name at runtime, then fetches its text.
            case DEMANDE_FAT:
                id = mCtx.getResources().getIdentifier("state_fat_data_rreq", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(id);
            case DEMANDE_FAT_NACK:
                id = mCtx.getResources().getIdentifier("state_fat_data_nack", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(id);
            case DEMANDE_FAT_ACK:
                id = mCtx.getResources().getIdentifier("state_fat_data_ack", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(id);
            case DEMANDE_FAT_DATA:
                id = mCtx.getResources().getIdentifier("state_fat_data", "string", mCtx.getPackageName());
                return mCtx.getResources().getString(id);
        }
        return super.getLabel();
    }
}
