/*
 * Static helpers that turn numbers and strings into fixed-size byte arrays and back. They also
 * parse loosely typed values into byte, short and int, hash bytes to a hexadecimal MD5 string, and
 * load a whole file into memory. Numbers are written most significant byte first, which matches
 * the default big-endian order of the ByteBuffer used by toInt16, toInt32 and toInt64. So toBytes
 * followed by the matching toIntNN gives back the original value. Strings are stored as UTF-8 with
 * zero bytes in front, and toString removes those zero bytes when reading back.
 */
package fr.zenbefen.blueeo.data.obj;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BytesTools {

	/**
	 * Copies the bytes one at a time. An index past the end of either array throws
	 * ArrayIndexOutOfBoundsException after the earlier bytes have already been written.
	 */
	public static void copy(byte[] src, int srcpos, byte[] dst, int dstpos, int length) {
		for (int i = 0; i < length; i++) {
			dst[dstpos + i] = src[srcpos + i];
		}
	}

	public static byte[] toBytes(long l) {
		byte[] result = new byte[Long.SIZE / Byte.SIZE];
		// Fills from the last index backwards, taking the low byte each time, so
		// 0x0102030405060708L becomes {1,2,3,4,5,6,7,8}.
		for (int i = 7; i >= 0; i--) {
			result[i] = (byte) (l & 0xFF);
			l >>= 8;
		}
		return result;
	}

	public static byte[] toBytes(int l) {
		byte[] result = new byte[Integer.SIZE / Byte.SIZE];
		// Same big-endian layout over four bytes; -1 becomes four 0xFF bytes.
		for (int i = 3; i >= 0; i--) {
			result[i] = (byte) (l & 0xFF);
			l >>= 8;
		}
		return result;
	}

	public static byte[] toBytes(short s) {
		byte[] result = new byte[Short.SIZE / Byte.SIZE];
		for (int i = 1; i >= 0; i--) {
			result[i] = (byte) (s & 0xFF);
			s >>= 8;
		}
		return result;
	}

	public static byte[] toBytes(String str, int max) throws UnsupportedEncodingException {
		byte[] result = new byte[max];

		// Each char gives at least one UTF-8 byte, so cutting to max chars first bounds the
		// trimming loop below.
		if (str.length() > max)
			str = str.substring(0, max);
		byte[] strbytes = str.getBytes("UTF-8");
		// Drops one whole code point at a time from the end until the UTF-8 form fits, so a
		// multi-byte character is never split. For example, max 4 and "aéé" first gives 5 bytes,
		// then "aé" gives 3, which is stored as one zero byte followed by the three bytes.
		while (strbytes.length > max) {
			str = str.substring(0, str.offsetByCodePoints(str.length(), -1));
			strbytes = str.getBytes("UTF-8");
		}

		// right-align the string bytes in the result
		for (int i = 0; i < Math.min(strbytes.length, max); i++) {
			result[max - i - 1] = strbytes[strbytes.length - i - 1];
		}
		return result;
	}

	/**
	 * Parses dot-separated signed decimals such as "1.-2.127" into {1,-2,127}. A part outside
	 * -128..127, or an empty part, makes Byte.parseByte throw NumberFormatException.
	 */
	public static byte[] parseByteArray(String str) {
		String[] splited = str.split("\\.");
		byte result[] = new byte[splited.length];
		for (int i = 0; i < splited.length; i++) {
			result[i] = Byte.parseByte(splited[i]);
		}
		return result;
	}

	/**
	 * Integer and Long keep only their low eight bits, so 300 gives 44. Strings are read as
	 * shorts, and values above 127 are shifted down by 256, so "200" gives -56. Any other type,
	 * including null, gives 0.
	 */
	public static byte parseByte(Object obj) {
		if (obj instanceof Integer) {
			Integer num = (Integer) obj;
			return (byte) (num & 0xFF);
		} else if (obj instanceof Long) {
			Long num = (Long) obj;
			return (byte) (num & 0xFF);
		} else if (obj instanceof Byte) {
			return ((Byte) obj).byteValue();
		} else if (obj instanceof String) {
			int myNum = Short.parseShort((String) obj);
			if (myNum > 127) {
				myNum -= 256;
				myNum = (short) myNum; // UGLY, but works
			}
			return (byte) myNum;
		}

		return 0;

	}

	/**
	 * Numbers are cast to short, keeping their low 16 bits. Strings above 0x7fff are shifted down
	 * by 0x10000, so "65535" gives -1. Other types and null give 0.
	 */
	public static short parseshort(Object obj) {
		if (obj instanceof Integer) {
			Integer num = (Integer) obj;
			return (short) (num.intValue());
		} else if (obj instanceof Long) {
			Long num = (Long) obj;
			return (short) (num.longValue());
		} else if (obj instanceof Byte) {
			Byte k = (Byte) obj;
			return (short) (k.byteValue());
		} else if (obj instanceof String) {
			int myNum = Integer.parseInt((String) obj);
			if (myNum > 0x7fff)
				myNum -= 0x10000;
			return (short) myNum;
		}

		return 0;

	}

	public static int parseint(Object obj) {
		return parseint(obj, 0);
	}

	/**
	 * The second argument is returned only when a String fails to parse as a long. Numbers are
	 * narrowed with intValue, and other types or null give 0 whatever the default is.
	 */
	public static int parseint(Object obj, int myint) {
		int a = myint;
		if (obj instanceof Integer) {
			return ((Integer) obj).intValue();
		} else if (obj instanceof Long) {
			return ((Long) obj).intValue();
		} else if (obj instanceof Byte) {
			return ((Byte) obj).byteValue();
		} else if (obj instanceof String) {
			try {
				long myNum = Long.parseLong((String) obj);
				if (myNum > 0x7fffffffL)
					myNum -= 0x00000000L;
				// The cast keeps the low 32 bits, so "4294967295" gives -1.
				return (int) (myNum);
			} catch (Throwable th) {
				return a;
			}
		}

		return 0;

	}

	/**
	 * Removes every NUL character after decoding, so the zero padding added by toBytes(String,
	 * int) disappears wherever it sits.
	 */
	public static String toString(byte[] bytes) throws UnsupportedEncodingException {
		String str = new String(bytes, "UTF-8");
		str = str.replace("\0", "");
		return str;
	}

	/**
	 * Reads the first eight bytes as big-endian. Fewer than eight bytes throws
	 * BufferUnderflowException, and any extra bytes are ignored.
	 */
	public static long toInt64(byte[] bytes) {
		final ByteBuffer bb = ByteBuffer.wrap(bytes);
		long l = bb.getLong();
		return l;
	}

	/**
	 * Reads the first four bytes big-endian; shorter arrays throw BufferUnderflowException.
	 */
	public static int toInt32(byte[] bytes) {
		final ByteBuffer bb = ByteBuffer.wrap(bytes);
		int x = bb.getInt();
		return x;
	}

	/**
	 * Reads the first two bytes big-endian; shorter arrays throw BufferUnderflowException.
	 */
	public static short toInt16(byte[] bytes) {
		final ByteBuffer bb = ByteBuffer.wrap(bytes);
		short y = bb.getShort();
		return y;
	}

	/**
	 * Returns the MD5 digest as 32 lowercase hexadecimal digits.
	 */
	public static String getMD5EncryptedString(byte[] bytes) {
		MessageDigest mdEnc = null;
		try {
			// Create MessageDigest instance for MD5
			mdEnc = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			System.out.println("Exception while encrypting to md5");
			e.printStackTrace();
		}

		// Add bytes to digest
		mdEnc.update(bytes, 0, bytes.length);
		// Convert the hash to a zero-padded hexadecimal string
		String code = new BigInteger(1, mdEnc.digest()).toString(16);
		// BigInteger drops leading zero digits, so a digest starting with byte 0x0A prints as 31
		// characters and gets one "0" put back in front.
		while (code.length() < 32) {
			code = "0" + code;
		}
		return code;
	}

	public static byte[] readFile(String url) throws IOException {
		File arquivo = new File(url);
		return readFile(arquivo);
	}

	/**
	 * Reads the whole file into one array. The int cast catches files too large for a Java array,
	 * and the finally block closes the file even when reading fails.
	 */
	public static byte[] readFile(File arquivo) throws IOException {
		RandomAccessFile f = new RandomAccessFile(arquivo, "r");
		try {
			long longlength = f.length();
			int length = (int) longlength;
			if (length != longlength)
				throw new IOException("File size >= 2 GB");

			byte[] data = new byte[length];
			f.readFully(data);
			return data;
		} finally {
			f.close();
		}
	}

}
