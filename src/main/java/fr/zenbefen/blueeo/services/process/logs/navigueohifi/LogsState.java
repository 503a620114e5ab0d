/*
 * Numbers the steps of the log exchange, from VERSION (5) to LOGS (11), gives each a localized
 * label, and maps the two request steps to their NACK steps. Any other step falls back to the base
 * State.
 */
package fr.zenbefen.blueeo.services.process.logs.navigueohifi;

import fr.zenbefen.blueeo.services.process.state.State;

public class LogsState extends State {
    public static final int VERSION = 5;
    public static final int VERSION_NACK = 6;
    public static final int VERSION_ACK = 7;
    public static final int RREQLOGS = 8;
    public static final int RREQLOGS_NACK = 9;
    public static final int RREQLOGS_ACK = 10;
    public static final int LOGS = 11;

    @Override
    public String getLabel() {
        // Resource ids are looked up by name on every call; if a name is missing, getIdentifier
        // returns 0 and getString then throws Resources.NotFoundException for that step.
        int logs = mCtx.getResources().getIdentifier("State_log", "string", mCtx.getPackageName());
        int rreqlogsNack = mCtx.getResources().getIdentifier("State_reqlogs_nack", "string", mCtx.getPackageName());
        int rreqlogsAck = mCtx.getResources().getIdentifier("State_reqlogs_ack", "string", mCtx.getPackageName());
        int rreqlogs = mCtx.getResources().getIdentifier("State_reqlogs", "string", mCtx.getPackageName());
        int versionAck = mCtx.getResources().getIdentifier("State_version_ack", "string", mCtx.getPackageName());
        int versionNack = mCtx.getResources().getIdentifier("State_version_nack", "string", mCtx.getPackageName());
        int version = mCtx.getResources().getIdentifier("State_version", "string", mCtx.getPackageName());
        switch (mCurrentState) {
            case RREQLOGS:
                return mCtx.getResources().getString(rreqlogs);
            case RREQLOGS_ACK:
                return mCtx.getResources().getString(rreqlogsAck);
            case RREQLOGS_NACK:
                return mCtx.getResources().getString(rreqlogsNack);
            case LOGS:
                return mCtx.getResources().getString(logs);
            case VERSION_ACK:
                return mCtx.getResources().getString(versionAck);
            case VERSION_NACK:
                return mCtx.getResources().getString(versionNack);
            case VERSION:
                return mCtx.getResources().getString(version);
            default:
                // Any step without its own case here, including the values below 5, takes the base
                // State label.
                return super.getLabel();
        }

    }

    @Override
    public int nack() {
        // Only the two request steps, VERSION and RREQLOGS, have their own NACK step; every other
        // step is answered by the base State.
        switch (mCurrentState) {
            case VERSION:
                return VERSION_NACK;
            case RREQLOGS:
                return RREQLOGS_NACK;
            default:
                return super.nack();
        }
    }
}
