/*
 * Progress states for the older-controller log read, DEMANDE_LOGS (3) and RECEPTION_LOGS (4), with
 * labels looked up by resource name in the current context; any other state falls back to the base
 * label.
 */
package fr.zenbefen.blueeo.services.process.logs.eo36;

import fr.zenbefen.blueeo.services.process.state.State;

public class LogsState extends State
{
	public final static int
	DEMANDE_LOGS = 3,
	RECEPTION_LOGS = 4;

	@Override
	public String getLabel()
	{
		final int rlogs = mCtx.getResources().getIdentifier("State_eo36c_receptionlogs", "string", mCtx.getPackageName());
		final int dlogs = mCtx.getResources().getIdentifier("State_eo36c_demandelogs", "string", mCtx.getPackageName());

		switch (mCurrentState)
		{
			case DEMANDE_LOGS:
				return mCtx.getResources().getString(dlogs);

			case RECEPTION_LOGS:
				return mCtx.getResources().getString(rlogs);

			default:
				return super.getLabel();
		}
	}

}
