/*
 * Reads the error log of an older controller over a raw byte link. The constructor finds the log
 * table and its expected size in the card description. connected() sends one file request, and
 * OnDataReceived gathers incoming chunks until that size is reached. When the log is complete, the
 * bytes are decoded as ISO-8859-1 into the logs field, listeners are told of success and the
 * process is disposed. getLogsArray then splits that text into display lines; the fileSize set by
 * the constructor alone decides when reception ends.
 */
package fr.zenbefen.blueeo.services.process.logs.eo36;

import android.util.Log;

import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.eop.descriptors.Descriptor;
import fr.zenbefen.blueeo.domain.eop.parametres.Audio;
import fr.zenbefen.blueeo.domain.eop.parametres.Chaine;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.services.process.EO36Process;
import fr.zenbefen.blueeo.services.process.ProcessInjector;
import fr.zenbefen.blueeo.services.process.logs.ILogProcess;
import fr.zenbefen.blueeo.services.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public class LogsProcess extends EO36Process implements ILogProcess
{
	private static final String TAG = LogsProcess.class.getName();

	public static final String CHAINE_DEMANDE_FICHIER = "EF";
	/**
	 * The Audio parameter named Errors; it stays null when the card has none, and then connected()
	 * reports an error instead of sending a request.
	 */
	private Audio mLogFile;

	/**
	 * Running count of bytes received so far, compared with fileSize after each chunk.
	 */
	private int totalRead = 0;
	/**
	 * Expected log length in bytes, taken from the matching Chaine descriptor; when it is 0, the
	 * first chunk of any length ends reception.
	 */
	private int fileSize = 0;

	/**
	 * Gathers every received chunk until fileSize is reached.
	 */
	private ByteArrayOutputStream out;
	/**
	 * Decoded log text; it is null until reception completes, and once set it makes OnDataReceived
	 * drop any further data.
	 */
	private String logs = null;

	public LogsProcess(ProcessInjector injector, Utilisateur user, PojoCarte card)
	{
		super(injector, user, card);

		mState = new LogsState();
		getProcessState().addStepChangedListener(this);

		out = new ByteArrayOutputStream();

		// Récupération de la référence de la table contenant les logs et de
		// sa taille
		fileSize = 0;
		String intitule = null;
		int i = 0;
		// Signature and Parameters are read at the same index, so each descriptor describes the
		// parameter at that position. The scan stops as soon as both the table and a non-zero size
		// are known. A Chaine is matched only after the Errors table has set intitule, so size
		// entries placed before it are ignored.
		while (i < card.Fiche.Signature.size() && (mLogFile == null || fileSize == 0))
		{
			Descriptor ndDesc = (Descriptor) card.Fiche.Signature.get(i);

			if (ndDesc.getClassOf() instanceof Audio)
			{
				// On a affaire à une table
				Audio ndValue = (Audio) card.Fiche.Parameters.get(i);

				// The name match ignores case, so "errors" or "ERRORS" also qualify.
				if (ndValue.getNom().equalsIgnoreCase("Errors"))
				{
					mLogFile = ndValue;
					intitule = StringUtils.getStandardIntitule(mLogFile.getNom());
				}
			}
			else if (intitule != null)
			{
				// On compare l'intitulé de la table de la table recherchée
				if (ndDesc.getClassOf() instanceof Chaine)
				{
					Chaine ndValue = (Chaine) card.Fiche.Parameters.get(i);

					if (intitule.equals(StringUtils.getStandardIntitule(ndValue.getNom())))
					{
						try
						{
							// The size comes from the descriptor's extra value, not from the
							// parameter; a non-numeric value leaves fileSize at 0 and the scan
							// goes on to later entries.
							fileSize = Integer.parseInt((String) ((Chaine) ndDesc.getClassOf()).extra);
						}
						catch (Exception e)
						{
							Log.w(TAG, "Parsing Error on log size : set to 0", e);
						}
					}
				}
			}

			i++;
		}
	}

	@Override
	protected void connected()
	{
		// Arrêt du timer afin de désactiver l'alarme de fin de process causée par l'attente de la réponse de l'automate
		StopTimer();

		if (mLogFile == null)
		{
			sendProcessError(getProcessState(), ErrorType.Autre, true);
		}
		else
		{
			try
			{
				Log.d(TAG, "Demande configuration ancienne EO36");
				// Demande du fichier Logs
				final String memoryEntry = getMemoryEntry(mLogFile.Value.getAudioID());
				// The request is "EF", one slot character and ">", encoded as ISO-8859-1 so each
				// character is one byte; slot 10 gives E, F, the character 0x0A and >, which is 4
				// bytes.
				final byte[] fLogs = (CHAINE_DEMANDE_FICHIER + memoryEntry + ">").getBytes("ISO-8859-1");

				// The timer and the state are set before sending, so a fast reply is already
				// handled as DEMANDE_LOGS.
				StartTimer();
				getProcessState().set(LogsState.DEMANDE_LOGS, 100);
				sendRawData(fLogs);
			}
			catch (UnsupportedEncodingException e)
			{
				Log.e(TAG, "Exception technique", e);
				sendProcessError(getProcessState(), ErrorType.Autre, true);
			}
		}
	}

	@Override
	public void OnDataReceived(byte[] buffer, int read)
	{
		// Arrêt du timer afin de désactiver l'alarme de fin de process causée par l'attente de la réponse de l'automate
		StopTimer();

		// Logs déjà reçus, on ignore les données suivantes
		if (logs != null)
		{
			return;
		}

		switch ((int) getProcessState().get())
		{
			case LogsState.DEMANDE_LOGS:
			case LogsState.RECEPTION_LOGS:
				// Example: with fileSize 300 and chunks of 128, 128 and 64 bytes, totalRead goes
				// 128, 256, 320, and the third chunk completes the log with its surplus bytes kept
				// in the text.
				totalRead += read;
				Log.d(TAG, "bytes : " + totalRead + "/" + fileSize);

				out.write(buffer, 0, read);

				if (totalRead >= fileSize)
				{
					try
					{
						logs = new String(out.toByteArray(), "ISO-8859-1");
						// Listeners are notified before Dispose; when processEventListeners is
						// null, the loop notifies no one.
						for (int i = 0; processEventListeners != null && i < processEventListeners.size(); i++)
						{
							processEventListeners.get(i).onSucceed();
						}

						Dispose();
					}
					catch (UnsupportedEncodingException e)
					{
						Log.e(TAG, "Exception technique", e);
					}
				}
				break;

			default:
				break;
		}
	}

	@Override
	public CharSequence[] getLogsArray()
	{
		if (StringUtils.isNullOrEmpty(logs))
		{
			return new CharSequence[0];
		}

		// NUL characters become spaces and the result is stored back into the field.
		logs = logs.replace((char) 0, ' ');
		final CharSequence result[] = logs.split("\n");
		// La dernière ligne n'est pas reprise
		final CharSequence ret[] = new CharSequence[result.length - 1];

		for (int i = 0; i < ret.length; i++)
		{
			ret[i] = result[i];
		}

		return ret;
	}

	/**
	 * Maps slot numbers 0 to 35 to the single character whose code equals the number, so 10 gives
	 * 0x0A and 35 gives 0x23. Any other value yields an empty string, and the request then carries
	 * no slot character.
	 */
	public static String getMemoryEntry(int entry)
	{
		String chrEntry = "";

		Log.d(TAG, "Emplacement demandé : " + entry);
		if (entry == 0)
		{
			chrEntry = (char) 0x00 + "";
		}
		else if (entry == 1)
		{
			chrEntry = (char) 0x01 + "";
		}
		else if (entry == 2)
		{
			chrEntry = (char) 0x02 + "";
		}
		else if (entry == 3)
		{
			chrEntry = (char) 0x03 + "";
		}
		else if (entry == 4)
		{
			chrEntry = (char) 0x04 + "";
		}
		else if (entry == 5)
		{
			chrEntry = (char) 0x05 + "";
		}
		else if (entry == 6)
		{
			chrEntry = (char) 0x06 + "";
		}
		else if (entry == 7)
		{
			chrEntry = (char) 0x07 + "";
		}
		else if (entry == 8)
		{
			chrEntry = (char) 0x08 + "";
		}
		else if (entry == 9)
		{
			chrEntry = (char) 0x09 + "";
		}
		else if (entry == 10)
		{
			chrEntry = (char) 0x0A + "";
		}
		else if (entry == 11)
		{
			chrEntry = (char) 0x0B + "";
		}
		else if (entry == 12)
		{
			chrEntry = (char) 0x0C + "";
		}
		else if (entry == 13)
		{
			chrEntry = (char) 0x0D + "";
		}
		else if (entry == 14)
		{
			chrEntry = (char) 0x0E + "";
		}
		else if (entry == 15)
		{
			chrEntry = (char) 0x0F + "";
		}
		else if (entry == 16)
		{
			chrEntry = (char) 0x10 + "";
		}
		else if (entry == 17)
		{
			chrEntry = (char) 0x11 + "";
		}
		else if (entry == 18)
		{
			chrEntry = (char) 0x12 + "";
		}
		else if (entry == 19)
		{
			chrEntry = (char) 0x13 + "";
		}
		else if (entry == 20)
		{
			chrEntry = (char) 0x14 + "";
		}
		else if (entry == 21)
		{
			chrEntry = (char) 0x15 + "";
		}
		else if (entry == 22)
		{
			chrEntry = (char) 0x16 + "";
		}
		else if (entry == 23)
		{
			chrEntry = (char) 0x17 + "";
		}
		else if (entry == 24)
		{
			chrEntry = (char) 0x18 + "";
		}
		else if (entry == 25)
		{
			chrEntry = (char) 0x19 + "";
		}
		else if (entry == 26)
		{
			chrEntry = (char) 0x1A + "";
		}
		else if (entry == 27)
		{
			chrEntry = (char) 0x1B + "";
		}
		else if (entry == 28)
		{
			chrEntry = (char) 0x1C + "";
		}
		else if (entry == 29)
		{
			chrEntry = (char) 0x1D + "";
		}
		else if (entry == 30)
		{
			chrEntry = (char) 0x1E + "";
		}
		else if (entry == 31)
		{
			chrEntry = (char) 0x1F + "";
		}
		else if (entry == 32)
		{
			chrEntry = (char) 0x20 + "";
		}
		else if (entry == 33)
		{
			chrEntry = (char) 0x21 + "";
		}
		else if (entry == 34)
		{
			chrEntry = (char) 0x22 + "";
		}
		else if (entry == 35)
		{
			chrEntry = (char) 0x23 + "";
		}

		Log.d(TAG, "Emplacement de sortie : " + chrEntry);
		
		return chrEntry;
	}

	@Override
	public int stateCount()
	{
		// Number of progress states reported for this process.
		return 4;
	}

}
