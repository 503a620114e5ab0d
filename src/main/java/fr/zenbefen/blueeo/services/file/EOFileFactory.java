/*
 * Holds one file moved in fixed-size chunks: 198 bytes for the NAVIGUEOX generation and 1024
 * otherwise. It either slices the file into FP DATA frames or rebuilds it from received chunks.
 * offsetsTraking keeps one flag per chunk: getDataNext walks currentOffset forward, or backward
 * when reverseData is set, and retry steps it back. add fills chunks for the matching id, and get
 * returns the file only once every flag is set. Static helpers build and read a 16-byte
 * nomenclature: a 4-byte id followed by a 12-byte name.
 */
package fr.zenbefen.blueeo.services.file;

import android.util.Log;

import fr.zenbefen.blueeo.access.protocoles.FP;
import fr.zenbefen.blueeo.access.protocoles.PPP;
import fr.zenbefen.blueeo.access.protocoles.exception.FPFormatException;
import fr.zenbefen.blueeo.data.obj.BytesTools;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.eop.fat.EOFile;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class EOFileFactory {
	private static final String TAG = EOFileFactory.class.getName();

	public static String	FICHE_NAME		= "Fiche";
	public static String	FIRMWARE_NAME	= "Firmware";

	/**
	 * Four bytes each, all zero except the last one.
	 */
	public static byte[] FICHE_ID		= new byte[4];
	public static byte[] FIRMWARE_ID	= new byte[4];

	static {
		FICHE_ID[3] = 0x02;
		FIRMWARE_ID[3] = 0x01;
	}

	private static final int	BLE_SPLIT_LENGTH	= 198;
	private static final int	BT_SPLIT_LENGTH		= 1024;

	private final int			splitLength;

	private final boolean 		reverseData;
	private int					currentOffset;
	private boolean[]			offsetsTraking;

	private EOFile				currentFile;
	/**
	 * Compared with the id given to add and get. writeToFile resets it to 0, so the finished
	 * transfer's id no longer matches.
	 */
	private byte				currentId			= 0;

	public EOFileFactory(int aSize, byte[] id, String name, boolean reverseData, byte pId, PojoCarte.Generation pGeneration) {
		Log.i(TAG, "Init File Factoty for size " + aSize);
		currentId		= pId;
		currentFile		= new EOFile();
		currentFile.setIdentifiant(id);
		currentFile.setName(name);
		currentFile.setSize(aSize);
		currentFile.setData(new byte[aSize]);

		// -1 means no frame has been produced yet, so the first getDataNext picks the starting
		// chunk.
		currentOffset	= -1;
		this.reverseData= reverseData;
		switch (pGeneration) {
		case NAVIGUEOX:
			this.splitLength	= BLE_SPLIT_LENGTH;
			break;
		default:
			this.splitLength	= BT_SPLIT_LENGTH;
			break;
		}
		int size1 = aSize / splitLength;
		int size2 = aSize % splitLength;
		// Rounds up. Example: 500 bytes with 198-byte chunks gives 500/198 = 2 with 104 left over,
		// so 3 frames.
		int trameNbr = size2 == 0 ? size1 : size1 + 1;
		offsetsTraking	= new boolean[trameNbr];
	}

	public int getOffset() {
		return currentOffset;
	}

	/**
	 * @param data
	 *            the data to set
	 */
	public void init(byte[] data) {
		Log.i(TAG, "data : "+ PPP.bytesToHex(data));
		// Replaces the buffer and rebuilds the flags, all false, for the new length.
		currentFile.setData(data);
		currentFile.setSize(data.length);
		int trameNbr = (data.length / splitLength);
		int remaining = data.length % splitLength;
		offsetsTraking = new boolean[remaining == 0 ? trameNbr : trameNbr + 1];
	}

	/**
	 * retry next is used when a FP is send but not ACK it should be send again
	 */
	public void retry() {
		// Undoes the last step so the next getDataNext yields the same chunk again. Forward from
		// 0, the offset goes back to -1, which restarts at 0. In reverse at 0, it becomes 1, which
		// decrements to 0.
		if(currentOffset==0) {
			currentOffset = reverseData ? 1 : -1;
		} else {
			if(reverseData)
				currentOffset++;
			else
				currentOffset--;
		}
	}

	public FP getDataNext(byte pSession) throws UnsupportedEncodingException {
		if (currentOffset == -1) {
			currentOffset = reverseData ? offsetsTraking.length-1 : 0;
		} else {
			if(reverseData)
				currentOffset--;
			else
				currentOffset++;
		}
		FP	result;
		// Once the walk passes either end, null is returned.
		if (currentOffset >= 0 && currentOffset < offsetsTraking.length) {
			int trameNbr = offsetsTraking.length;
			offsetsTraking[currentOffset] = true;
			byte[] initalData = getNomenclature(currentFile.getName(),currentFile.getIdentifiant());
			byte end = 0;
			if ((reverseData && (currentOffset==0)) || (!reverseData && (currentOffset==offsetsTraking.length-1)))
				end = 1;
			int length = splitLength;
			// Only the last chunk is shorter. Example: 500 - 198*2 = 104 bytes.
			if (currentOffset==trameNbr-1)
				length = currentFile.getData().length-splitLength*currentOffset;
			byte[] chunk = new byte[length];
			BytesTools.copy(currentFile.getData(), splitLength*(currentOffset), chunk, 0, length);
			// The chunk index is sent as a short. The end byte and setLast mark the final chunk in
			// the direction of travel: index 0 in reverse, the last index otherwise.
			result = new FP(FP.Code.DATA, pSession, initalData,(short) currentOffset, end, (byte) 0);
			result.setData(chunk);
			if ((reverseData && (currentOffset==0)) || (!reverseData && (currentOffset==offsetsTraking.length-1)))
				result.setLast((byte)1);
		} else
			result = null;
		return result;
	}

	public boolean add(byte[] data, int pOffset,byte pId) {
		boolean result = false;
		if (pId == currentId) {
			// Rejects null data and offsets outside the chunk count.
			if (data == null || pOffset < 0 || pOffset >= offsetsTraking.length) {
				return false;
			}
			int start = splitLength * pOffset;
			// Rejects a chunk that would run past the end of the buffer.
			if (data.length > currentFile.getData().length - start) {
				return false;
			}
			BytesTools.copy(data, 0, currentFile.getData(), start, data.length);
			// True only the first time an offset is filled. A duplicate still overwrites the bytes
			// but returns false.
			result = !offsetsTraking[pOffset];
			offsetsTraking[pOffset] = true;
		}
		return result;
	}

	/**
	 * Returns null for another session's id, and until every frame has been marked received.
	 */
	public EOFile get(byte session) {
		EOFile result = null;
		for(int i=0;i<offsetsTraking.length;i++) {
			if(session != currentId || !offsetsTraking[i]) {
				return null;
			}
		}
		result = currentFile;
		return result;
	}

	public int getTrameNbr() {
		return offsetsTraking.length;
	}

	public byte[] getNomenclature() throws UnsupportedEncodingException {
		return getNomenclature(currentFile.getName(), currentFile.getIdentifiant());
	}

	/**
	 * The array starts all zero. The id, when not null, goes at 0, and the name bytes from
	 * BytesTools.toBytes go at offset 4.
	 */
	public static byte[] getNomenclature(String name, byte[] identifiant) throws UnsupportedEncodingException {
		byte[] result = new byte[16];
		byte[] nameB = BytesTools.toBytes(name, 12);

		if (identifiant !=null)
			BytesTools.copy(identifiant, 0, result, 0, identifiant.length);
		BytesTools.copy(nameB, 0, result, 4, nameB.length);
		return result;
	}

	/**
	 * Reverses the 16-byte layout: bytes 0-3 become the id and bytes 4-15 become the name.
	 */
	public static void parseNomenclature(byte[] data, EONomenclature result) throws UnsupportedEncodingException {
		result.id = new byte[4];
		BytesTools.copy(data, 0, result.id, 0, 4);
		byte[] name	= new byte[12];
		BytesTools.copy(data, 4, name, 0, 12);
		result.nom = BytesTools.toString(name);
	}


	/**
	 * Writes the whole buffer. currentId is reset only after a successful write.
	 */
	public boolean writeToFile(String path)  {
		boolean result = false;
		FileOutputStream fileWriter= null;
		try {
			fileWriter = new FileOutputStream(path);
			fileWriter.write(currentFile.getData());
			fileWriter.close();
			result = true;
			currentId = 0;
		} catch (Exception e) {
			Log.e(TAG, "Exception caught in process:", e); //$NON-NLS-1$
		}	finally {
			if (fileWriter!=null) {
				try {
					fileWriter.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}

	/**
	 * A name longer than 12 UTF-8 bytes throws FPFormatException, and a shorter one leaves zero
	 * bytes after it. The first 4 identifier bytes are always copied.
	 */
	public static byte[] getNomenclature(EOFile pFile) throws UnsupportedEncodingException, FPFormatException {
		byte[] result = new byte[16];
		byte[] nameB = pFile.getName().getBytes("UTF-8");
		if(nameB.length>12)
			throw new FPFormatException();
		BytesTools.copy(pFile.getIdentifiant(), 0, result, 0, 4);
		BytesTools.copy(nameB, 0, result, 4, nameB.length);
		return result;
	}
}
