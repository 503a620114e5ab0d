package fr.zenbefen.blueeo.services.process.reset.eoplus;

import fr.zenbefen.blueeo.services.process.state.State;

/**
 * Adds the RESET step (5) and its refusal step RESET_NACK (6), with labels taken from string
 * resources looked up by name; every other step defers to the base State.
 */
public class ResetState extends State {
    public static final int RESET = 5;
    public static final int RESET_NACK = 6;

    @Override
    public String getLabel() {
        int reset_nack = mCtx.getResources().getIdentifier("State_reset_nack", "string", mCtx.getPackageName());
        int reset = mCtx.getResources().getIdentifier("State_reset", "string", mCtx.getPackageName());
        switch (mCurrentState){
            case RESET:
                return  mCtx.getResources().getString(reset);
            case RESET_NACK:
                return  mCtx.getResources().getString(reset_nack);
            default:
                return  super.getLabel();
        }
    }

    @Override
    public int nack() {
        // Only RESET has its own NACK step here.
        switch (mCurrentState){
            case RESET:
                return RESET_NACK;
            default:
                return  super.nack();
        }
    }
}
