/*
 * Static byte helpers for the framing code: indexed copying, big-endian reads and NUL-stripped
 * UTF-8 decoding.
 */
package fr.zenbefen.blueeo.access.protocoles;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class ProtocolesUtils {

	/**
	 * Copies forward one byte at a time; bad indexes raise ArrayIndexOutOfBoundsException.
	 */
	public static void copy(byte[] source, int debS, byte[] target, int debT, int len) {
		for (int i = 0; i < len; i++) {
			target[debT + i] = source[debS + i];
		}
	}

	/**
	 * Reads the first two bytes big-endian, ByteBuffer's default: {0x01, 0x02} gives 258.
	 */
	public static short toInt16(byte[] a) {
		ByteBuffer bb = ByteBuffer.wrap(a);
		return bb.getShort();
	}

	public static int toInt32(byte[] a) {
		ByteBuffer bb = ByteBuffer.wrap(a);
		return bb.getInt();
	}

	public static String parse(byte[] bString) throws UnsupportedEncodingException {
		// NUL padding is removed; all other characters are kept.
		return new String(bString, "UTF-8").replace("\0", "");
	}
}
