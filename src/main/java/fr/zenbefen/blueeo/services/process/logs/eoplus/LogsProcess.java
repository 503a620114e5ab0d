/*
 * Reads the error log of a newer controller through EMP messages wrapped in broadcast PPP
 * commands. initProcess asks for the version. After the ACK and RES for that request, the process
 * acknowledges the version and requests the logs. Each six-byte RES then becomes one Log, and a
 * four-byte RES ending in 0x0A closes the exchange with success. The current state decides which
 * handler accepts the next ACK, RES or ERR; log ACKs are stacked and sent together, and
 * getLogsArray sorts the collected entries and returns the displayable ones as text.
 */
package fr.zenbefen.blueeo.services.process.logs.eoplus;

import fr.zenbefen.blueeo.access.bt.communication.BondingTools;
import fr.zenbefen.blueeo.access.protocoles.EMP;
import fr.zenbefen.blueeo.access.protocoles.PPP;
import fr.zenbefen.blueeo.data.obj.BytesTools;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.services.exceptions.FlashProcessException;
import fr.zenbefen.blueeo.services.process.Process;
import fr.zenbefen.blueeo.services.process.ProcessInjector;
import fr.zenbefen.blueeo.services.process.logs.ILogProcess;
import fr.zenbefen.blueeo.services.process.logs.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LogsProcess extends Process implements ILogProcess
{
	private static final String TAG = LogsProcess.class.getName();
	/**
	 * Size in bytes of one log-entry frame; bytes 4 and 5 hold the error type and its detail.
	 */
	private static final int LOG_LEN = 6;

	/**
	 * Dernière réponse de version acquittée, rejouée en cas d'erreur 0x14
	 * sur la demande de logs
	 */
	private EMP mEmpACK = null;

	/**
	 * Entries in arrival order; getLogsArray sorts this same list in place.
	 */
	private List<Log> logsEO = new ArrayList<Log>();

	public LogsProcess(ProcessInjector injector, Utilisateur user, PojoCarte card) throws FlashProcessException
	{
		super(injector, user, card, null);

		mState = new LogsState();
		getProcessState().addStepChangedListener(this);
	}

	public List<Log> getLogs()
	{
		return logsEO;
	}

	@Override
	public void OnEMPERRReceived(EMP empERR)
	{
		// Only in RREQLOGS is an ERR handled here. While retry is below 5, a saved version reply
		// exists and the first data byte is 0x14, receiveVersion is replayed, which re-sends that
		// ACK and a fresh logs request. Any other case ends the process in error.
		if (getProcessState().get() == LogsState.RREQLOGS)
		{
			if (this.retry < 5 && this.mEmpACK != null && empERR.getEmpData()[0] == 0x14)
			{
				this.retry++;
				this.receiveVersion(this.mEmpACK);
			}
			else
			{
				android.util.Log.d(TAG, "Etape " + getProcessState().getLabel() + " : Réception ERR " + empERR.getEmpData()[0]);

				sendProcessError(getProcessState(), ErrorType.Autre);
			}
		}
		else
		{
			super.OnEMPERRReceived(empERR);
		}
	}

	@Override
	public void OnEMPRESReceived(EMP empRES)
	{
		android.util.Log.d(TAG, "Etape " + getProcessState().getLabel() + " : Réception RES");

		if (getProcessState().get() == LogsState.VERSION_ACK)
		{
			// Réponse à une demande de version
			this.receiveVersion(empRES);
		}
		else if (getProcessState().get() == LogsState.RREQLOGS_ACK || getProcessState().get() == LogsState.LOGS)
		{
			// Réponse à une demande de logs
			this.receiveLogs(empRES);
		}
		else
		{
			// Erreur protocolaire
			android.util.Log.e(TAG, "RES non attendu, Etat en cours " + getProcessState().getLabel());
			sendProcessError(getProcessState(), ErrorType.Autre);
		}
	}

	@Override
	public void OnEMPACKReceived(EMP empACK)
	{
		android.util.Log.d(TAG, "Etape EMP " + getProcessState().getLabel() + " : Réception ACK");

		// Only ACKs received in VERSION or RREQLOGS are taken here; other states use the base
		// handling.
		if (getProcessState().get() == LogsState.VERSION || getProcessState().get() == LogsState.RREQLOGS)
		{
			// Réponse à un ACK
			this.ackReceived();
		}
		else
		{
			super.OnEMPACKReceived(empACK);
		}
	}

	private void ackReceived()
	{
		// ACK (version ou demande de logs)
		if (getProcessState().get() == LogsState.VERSION)
		{
			// Restarting the timer gives the awaited RES a full fresh delay.
			StopTimer();
			StartTimer();
			getProcessState().set(LogsState.VERSION_ACK, 100);
		}
		else if (getProcessState().get() == LogsState.RREQLOGS)
		{
			StopTimer();
			StartTimer();
			getProcessState().set(LogsState.RREQLOGS_ACK, 100);
		}
	}

	@Override
	public void initProcess()
	{
		byte seqid;

		StopTimer();
		android.util.Log.d(TAG, "Demande version en cours...");

		// Niveau 2
		// Demande de version
		seqid = this.randomByte();
		mRequestId = seqid;
		EMP empREQ = new EMP(EMP.Type.Version, EMP.Code.REQ, seqid);

		// Niveau 1
		PPP command = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, empREQ);

		// Envoi
		StartTimer();
		// VERSION is set before sending so that OnEMPACKReceived accepts the reply's ACK.
		getProcessState().set(LogsState.VERSION, 100);
		sendCommand(command);
	}

	private void receiveVersion(EMP empRES)
	{
		// Message attendu
		if (empRES.getEmpType() == EMP.Type.Version)
		{
			StopTimer();

			android.util.Log.d(TAG, "Lecture Version en cours...");

			// Lecture des données de réponse
			// Lecture de la version
			if (empRES.getEmpData().length != 5)
			{
				android.util.Log.w(TAG, "Taille version non conforme");

				sendProcessError(getProcessState(), ErrorType.Autre);

				// Réponse négative
				android.util.Log.d(TAG, "Envoi N-ACK Réception réponse version.");
				// The received message is reused as the NACK by changing only its code.
				empRES.setEmpCode(EMP.Code.NACK);

				PPP commande = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, empRES);
				sendCommand(commande);
			}
			else
			{
				String hex = "V" +
				empRES.getEmpData()[1] + "." +
				empRES.getEmpData()[2] + "." +
				empRES.getEmpData()[3] + "." +
				empRES.getEmpData()[4];

				android.util.Log.i(TAG, "Version lue : " + hex + " type " + empRES.getEmpData()[0]);

				// Réponse positive
				android.util.Log.d(TAG, "Envoi ACK Réception réponse version.");
				empRES.setEmpCode(EMP.Code.ACK);

				// Kept so that an ERR 0x14 on the logs request can replay this ACK.
				this.mEmpACK = empRES;

				PPP commande = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, empRES);
				sendCommand(commande);
			}

			// Demande Logs
			android.util.Log.d(TAG, "Demande Logs...");

			// The logs request is sent in both branches, including after a wrong-length version
			// reply.
			byte seqid = this.randomByte();
			mRequestId = seqid;
			EMP empREQ = new EMP(EMP.Type.Logs, EMP.Code.REQ, seqid);
			PPP commande = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, empREQ);

			StartTimer();
			getProcessState().set(LogsState.RREQLOGS, 100);
			sendCommand(commande);
		}
		else
		{
			// Sinon, erreur protocolaire
			android.util.Log.e(TAG, "Message non attendue avec cet identifiant : " + empRES.getEmpType() + ", Etat en cours " + getProcessState());
			sendProcessError(getProcessState(), ErrorType.Autre);
		}
	}

	private void receiveLogs(EMP emp)
	{
		byte[] received;
		String content;

		if (emp.getEmpType() == EMP.Type.Logs)
		{
			// Arrêt du timer
			StopTimer();

			received = emp.getEmpData();

			// A four-byte frame whose last byte is 0x0A marks the end: its ACK is stacked with any
			// pending ones, and all of them go out in one command before success.
			if (received.length == 4 && received[3] == (byte) 0x0A)
			{
				// Réponse positive
				emp.setEmpCode(EMP.Code.ACK);

				stackCommand(emp);

				android.util.Log.d(TAG, "Fin Réception Logs");
				PPP commande = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, mStackedEMP);
				sendCommand(commande);
				resetstackedCommands();

				List<CharSequence> array = new ArrayList<CharSequence>();
				for (int i = 0; i < logsEO.size(); i++)
				{
					if (logsEO.get(i).isDisplayAllowed())
						array.add(logsEO.get(i).getString());
				}

				// Succès du process
				success();
			}
			else if (received.length == LOG_LEN)
			{
				// Réception d'une erreur
				String hex = BondingTools.bytesToHex(received);

				// The hex text is cut into six two-character groups joined by dashes, such as
				// 0x00-00-01-2C-03-07.
				content = "0x" +
				hex.substring(0, 2) + "-" +
				hex.substring(2, 4) + "-" +
				hex.substring(4, 6) + "-" +
				hex.substring(6, 8) + "-" +
				hex.substring(8, 10) + "-" +
				hex.substring(10, 12);

				android.util.Log.i(TAG, "RéceptionlLog : " + content);

				// The uptime comes from BytesTools.toInt32 over the frame; byte 4 is the error
				// type and byte 5 its detail.
				int uptime = BytesTools.toInt32(received);

				byte errortype = received[4];
				byte errordetail = received[5];

				Log err = new Log(errortype, uptime);
				err.setDetail(errordetail);

				logsEO.add(err);

				// Etat : Réception Logs
				getProcessState().set(LogsState.LOGS, 100);

				// Réponse positive
				emp.setEmpCode(EMP.Code.ACK);

				int remaining = stackCommand(emp);

				// Envoi des ACK empilés lorsque la trame ne peut plus en contenir
				if (getDataUtilLength() - 4 - remaining < 8)
				{
					// Envoi de l'ensemble des messages empilés en un ACK
					PPP commande = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, mStackedEMP);
					sendCommand(commande);
					resetstackedCommands();
				}

				// Mise à jour du timer
				StartTimer();
			}
			else
			{
				// Sinon, erreur protocolaire
				sendProcessError(getProcessState(), ErrorType.Autre);
			}
		}
		else
		{
			// Sinon, erreur protocolaire
			android.util.Log.e(TAG, "Message non attendue avec cet identifiant : " + emp.getEmpType() + ", Etat en cours " + getProcessState());

			sendProcessError(getProcessState(), ErrorType.Autre);
		}
	}

	@Override
	public void continuer()
	{

		// Calling continuer ends the process in success with whatever entries logsEO already
		// holds.
		success();

	}

	@Override
	public CharSequence[] getLogsArray()
	{
		// Affichage de ces logs
		// On filtre uniquement les logs interessants (type defini)
		int nb = 0;
		List<Log> logs = getLogs();

		// Displayable entries are counted first so the result array has exactly that size.
		for (Log l : logs)
		{
			if (l.isDisplayAllowed())
				nb++;
		}

		// Sorting by getErrorDelay in ascending order reorders logsEO itself, so getLogs returns
		// the sorted order afterwards.
		Collections.sort(logs, new Comparator<Log>() {
			@Override
			public int compare(Log o1, Log o2)
			{
				return ((Long) o1.getErrorDelay()).compareTo(o2.getErrorDelay());
			}
		});

		int idx = 0;
		CharSequence[] array = new CharSequence[nb];
		for (Log l : logs)
		{
			if (l.isDisplayAllowed())
			{
				array[idx] = l.getString();
				idx++;
			}
		}

		return array;
	}

	@Override
	public int stateCount()
	{
		// Number of progress states reported for this process.
		return 11;
	}

}
