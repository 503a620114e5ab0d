/*
 * Adds two trigger steps to the base state machine, gives each a localized label and sends a NACK
 * received during the trigger to its own state.
 */
package fr.zenbefen.blueeo.services.process.declenchement.eoplus;

import fr.zenbefen.blueeo.services.process.state.State;

public class DeclenchementState extends State {

    public static final int DECLENCHEMENT = 5;
    public static final int DECLENCHEMENT_NACK = 6;

    @Override
    public String getLabel() {

        int res;

        switch (mCurrentState) {

            case DECLENCHEMENT:
                // The string is looked up by resource name at runtime. If the name is missing,
                // getIdentifier returns 0 and getString throws Resources.NotFoundException.
                res = mCtx.getResources().getIdentifier("State_declenchement", "string",
                        mCtx.getPackageName());
                return mCtx.getResources().getString(res);

            case DECLENCHEMENT_NACK:
                res = mCtx.getResources().getIdentifier("State_declenchement_nack", "string",
                        mCtx.getPackageName());
                return mCtx.getResources().getString(res);

            default:
                return super.getLabel();
        }
    }

    @Override
    public int nack() {
        // Only DECLENCHEMENT maps to DECLENCHEMENT_NACK; every other state keeps the base mapping.
        if (mCurrentState != DECLENCHEMENT)
            return super.nack();
        else
            return DECLENCHEMENT_NACK;
    }

}
