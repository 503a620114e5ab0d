/*
 * Progress states for the newer-controller log read, numbered 5 to 11 from the version request
 * through log reception. getLabel resolves all seven label resources by name on each call and
 * returns the one for the current state, deferring to the base class for any other state.
 */
package fr.zenbefen.blueeo.services.process.logs.eoplus;

import fr.zenbefen.blueeo.services.process.state.State;

public class LogsState extends State
{
	public final static int VERSION = 5,
	VERSION_NACK = 6,
	VERSION_ACK = 7,
	RREQLOGS = 8,
	RREQLOGS_NACK = 9,
	RREQLOGS_ACK = 10,
	LOGS = 11;

	@Override
	public String getLabel()
	{
		final int rlog = mCtx.getResources().getIdentifier("State_log", "string", mCtx.getPackageName());
		final int rrqnn = mCtx.getResources().getIdentifier("State_reqlogs_nack", "string", mCtx.getPackageName());
		final int rrqa = mCtx.getResources().getIdentifier("State_reqlogs_ack", "string", mCtx.getPackageName());
		final int rrq = mCtx.getResources().getIdentifier("State_reqlogs", "string", mCtx.getPackageName());
		final int vra = mCtx.getResources().getIdentifier("State_version_ack", "string", mCtx.getPackageName());
		final int vrn = mCtx.getResources().getIdentifier("State_version_nack", "string", mCtx.getPackageName());
		final int vers = mCtx.getResources().getIdentifier("State_version", "string", mCtx.getPackageName());

		switch (mCurrentState)
		{
			case VERSION:
				return mCtx.getResources().getString(vers);

			case VERSION_NACK:
				return mCtx.getResources().getString(vrn);

			case VERSION_ACK:
				return mCtx.getResources().getString(vra);

			case RREQLOGS:
				return mCtx.getResources().getString(rrq);

			case RREQLOGS_NACK:
				return mCtx.getResources().getString(rrqnn);

			case RREQLOGS_ACK:
				return mCtx.getResources().getString(rrqa);

			case LOGS:
				return mCtx.getResources().getString(rlog);

			default:
				return super.getLabel();
		}
	}

	@Override
	public int nack()
	{
		// Only VERSION and RREQLOGS have a NACK counterpart here; every other state uses the base
		// mapping.
		switch (mCurrentState)
		{
			case VERSION:
				return VERSION_NACK;

			case RREQLOGS:
				return RREQLOGS_NACK;

			default:
				return super.nack();
		}
	}

}
