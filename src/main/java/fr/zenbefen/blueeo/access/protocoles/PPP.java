/*
 * Builds and parses frames laid out as 0x7E, address byte, 9-byte security field, 2-byte protocol,
 * payload, 2-byte FCS, 0x7E. The static get methods and getBytes fill an array sized by the
 * caller. They lay out the fields, run pppfcs16 over everything before the FCS, append its
 * complement low byte first, then add both flags. parse undoes this: it checks length, flags and
 * checksum, then splits the fields into a new instance. Protocol 1 carries an EMP-encoded payload
 * and protocol 2 an FP-encoded one.
 */
package fr.zenbefen.blueeo.access.protocoles;

import fr.zenbefen.blueeo.access.protocoles.exception.PPPFormatException;
import fr.zenbefen.blueeo.access.protocoles.exception.WrongFCSException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class PPP {

	/**
	 * Security string used whenever the caller or the instance supplies null.
	 */
	final public static String BASE_SECURITY = "14921492";

	final public static short WRONGFCS = -1;

	/**
	 * Starting value for every checksum run, in parse and in all the builders.
	 */
	public static short INIT_FCS = (short) -1;
	/**
	 * Value pppfcs16 must reach over a frame body that includes its own two FCS bytes; parse
	 * rejects any other result.
	 */
	public static short GOOD_FCS = (short) -3912;

	/**
	 * 256-entry lookup table read once per input byte by pppfcs16, indexed by the low byte of the
	 * running value xor that byte.
	 */
	static short[] fcstab = { 0, 4489, 8978, 12955, 17956, 22445, 25910, 29887, -29624, -25151, -20646, -16685, -13716,
			-9243, -5762, -1801, 4225, 264, 13203, 8730, 22181, 18220, 30135, 25662, -25399, -29376, -16421, -20910,
			-9491, -13468, -1537, -6026, 8450, 12427, 528, 5017, 26406, 30383, 17460, 21949, -21174, -17213, -29096,
			-24623, -5266, -1305, -14212, -9739, 12675, 8202, 4753, 792, 30631, 26158, 21685, 17724, -16949, -21438,
			-24871, -28848, -1041, -5530, -9987, -13964, 16900, 21389, 24854, 28831, 1056, 5545, 10034, 14011, -12724,
			-8251, -4770, -809, -30616, -26143, -21638, -17677, 21125, 17164, 29079, 24606, 5281, 1320, 14259, 9786,
			-8499, -12476, -545, -5034, -26391, -30368, -17413, -21902, 25350, 29327, 16404, 20893, 9506, 13483, 1584,
			6073, -4274, -313, -13220, -8747, -22166, -18205, -30088, -25615, 29575, 25102, 20629, 16668, 13731, 9258,
			5809, 1848, -49, -4538, -8995, -12972, -17941, -22430, -25863, -29840, -31736, -27263, -22758, -18797,
			-15828, -11355, -7874, -3913, 2112, 6601, 11090, 15067, 20068, 24557, 28022, 31999, -27511, -31488, -18533,
			-23022, -11603, -15580, -3649, -8138, 6337, 2376, 15315, 10842, 24293, 20332, 32247, 27774, -23286, -19325,
			-31208, -26735, -7378, -3417, -16324, -11851, 10562, 14539, 2640, 7129, 28518, 32495, 19572, 24061, -19061,
			-23550, -26983, -30960, -3153, -7642, -12099, -16076, 14787, 10314, 6865, 2904, 32743, 28270, 23797, 19836,
			-14836, -10363, -6882, -2921, -32728, -28255, -23750, -19789, 19012, 23501, 26966, 30943, 3168, 7657, 12146,
			16123, -10611, -14588, -2657, -7146, -28503, -32480, -19525, -24014, 23237, 19276, 31191, 26718, 7393, 3432,
			16371, 11898, -6386, -2425, -15332, -10859, -24278, -20317, -32200, -27727, 27462, 31439, 18516, 23005,
			11618, 15595, 3696, 8185, -2161, -6650, -11107, -15084, -20053, -24542, -27975, -31952, 31687, 27214, 22741,
			18780, 15843, 11370, 7921, 3960 };

	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

	/**
	 * Each byte becomes two uppercase hex digits, high nibble first. For 0xA5: v = 165, 165 >>> 4
	 * = 10 gives 'A', and 165 & 0x0F = 5 gives '5'. The & 0xFF keeps negative bytes in 0..255, and
	 * an empty array gives an empty string.
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * Folds the first len bytes of cp into the running value fcs, so a run can be split across
	 * calls by passing the previous result back in.
	 */
	public static short pppfcs16(short fcs, byte[] cp, int len) {
		int i;
		for (i = 0; i < len; i++) {
			// The & 0x00ff after >> 8 drops the sign bits a short carries: from (short) -1, fcs >>
			// 8 is still -1, but the mask leaves 0xFF.
			fcs = (short) (((fcs >> 8) & 0x00ff) ^ (int) (fcstab[(fcs ^ cp[i]) & 0x00ff]));
		}
		return (fcs);
	}

	private byte mAdresse;
	private String mSecurite;
	private short mProtocole;
	/**
	 * Encoded payload that the builders place right after the 12 header bytes.
	 */
	public byte[] mContenu;

	/**
	 * Used only by parse, which fills every field through the setters.
	 */
	private PPP() {
	}

	public PPP(byte adresse, String security, EMP moteur) {
		byte[] sousTrame = EMP.get(moteur);

		mAdresse = adresse;
		mSecurite = security;
		// Protocol 1 marks an EMP payload; parse reads it back from bytes 10 and 11.
		mProtocole = 0x1;
		mContenu = sousTrame;
	}

	public PPP(byte adresse, String security, List<EMP> moteur) {
		byte[] sousTrame = EMP.get(moteur);

		mAdresse = adresse;
		mSecurite = security;
		mProtocole = 0x1;
		mContenu = sousTrame;
	}

	public PPP(byte adresse, String security, FP fp) {
		byte[] sousTrame = FP.get(fp);

		mAdresse = adresse;
		mSecurite = security;
		// Protocol 2 marks an FP payload.
		mProtocole = 0x2;
		mContenu = sousTrame;
	}

	public byte getAdresse() {
		return mAdresse;
	}

	public void setAdresse(byte adresse) {
		mAdresse = adresse;
	}

	public String getSecurite() {
		return mSecurite;
	}

	public void setSecurite(String branchement) {
		mSecurite = branchement;
	}

	public short getProtocole() {
		return mProtocole;
	}

	public void setProtocole(short protocole) {
		mProtocole = protocole;
	}

	public byte[] getSousTrame() {
		return mContenu;
	}

	public void setSousTrame(byte[] sousTrame) {
		mContenu = sousTrame;
	}

	/**
	 * Takes the whole frame with both flags. Shape errors raise PPPFormatException and are checked
	 * before the checksum, whose failure raises WrongFCSException.
	 */
	public static PPP parse(byte[] bytes) throws PPPFormatException, UnsupportedEncodingException, WrongFCSException {
		// two flags around address (1), security (9), protocol (2) and FCS (2)
		if ((bytes == null) || (bytes.length < 16))
			throw new PPPFormatException();

		if ((bytes[0] != (byte) 0x7E) || (bytes[bytes.length - 1] != (byte) 0x7E))
			throw new PPPFormatException();

		// Strips the two flags, so trame runs from the address byte to the last FCS byte.
		byte[] trame = new byte[bytes.length - 2];
		ProtocolesUtils.copy(bytes, 1, trame, 0, trame.length);

		// The run includes the two FCS bytes, so a frame built by get or getBytes lands on
		// GOOD_FCS.
		if (pppfcs16(INIT_FCS, trame, trame.length) != GOOD_FCS)
			throw new WrongFCSException();

		// Only 9 bytes are copied into this 18-byte buffer; ProtocolesUtils.parse removes the zero
		// tail and any leading zero padding the builders wrote.
		byte[] sBranchement = new byte[9 * 2];
		ProtocolesUtils.copy(trame, 1, sBranchement, 0, 9);
		String branchement = ProtocolesUtils.parse(sBranchement);

		// payload starts after address (1), security (9) and protocol (2) and ends before the FCS (2)
		byte[] sousTrame = new byte[trame.length - 14];
		// For a 20-byte frame, trame has 18 bytes and the payload is the 4 bytes at offsets 12 to
		// 15; at the 16-byte minimum the payload is empty.
		ProtocolesUtils.copy(trame, 12, sousTrame, 0, sousTrame.length);

		PPP ppp = new PPP();
		ppp.setAdresse(trame[0]);
		ppp.setSecurite(branchement);
		// Big-endian, with trame[10] as the high byte. Masking trame[11] stops its sign bits from
		// overwriting the high byte, and the final short cast drops the extra bits; bytes 0x00
		// 0x02 give 2.
		ppp.setProtocole((short) (((short) trame[10] << 8) | ((short) trame[11] & 0x00ff)));
		ppp.setSousTrame(sousTrame);
		return ppp;
	}

	/**
	 * Wraps one EMP in a list so both variants share one layout.
	 */
	public static void get(byte adresse, String security, EMP moteur, byte[] trame) {
		List<EMP> moteursEMP = new ArrayList<EMP>();
		moteursEMP.add(moteur);
		get(adresse, security, moteursEMP, trame);
	}

	/**
	 * The caller sizes trame to the whole frame: 16 bytes plus the payload and any filler.
	 * Everything is written into it in place.
	 */
	public static void get(byte adresse, String security, List<EMP> moteurs, byte[] trame) {
		byte acquittement[] = new byte[trame.length - 2];
		String securityL = (security == null) ? BASE_SECURITY : security;
		acquittement[0] = adresse;
		// Security bytes are right-aligned to end at index 9. An 8-byte string fills indexes 2 to
		// 9 and leaves index 1 zero, which parse strips.
		byte[] battery = securityL.getBytes();
		for (int i = 0; i < battery.length; i++) {
			acquittement[9 - i] = battery[battery.length - i - 1];
		}
		acquittement[10] = 0x00;
		acquittement[11] = 0x01;
		byte[] moteursL = EMP.get(moteurs);
		ProtocolesUtils.copy(moteursL, 0, acquittement, 12, moteursL.length);
		// Each byte between the payload and the FCS holds its own index mod 256, so index 20 holds
		// 20; the checksum covers these bytes.
		for (int i = 12 + moteursL.length; i < trame.length - 4; i++) {
			acquittement[i] = (byte) (i % 256);
		}
		// trame.length - 4 equals acquittement.length - 2, which covers every byte before the two
		// FCS slots.
		short fcs = pppfcs16(INIT_FCS, acquittement, trame.length - 4);

		// Flips all 16 bits; the compound assignment narrows back to short. Stored complemented
		// and low byte first, it brings parse's run over data plus FCS to GOOD_FCS.
		fcs ^= 0xFFFF;
		acquittement[trame.length - 4] = (byte) (fcs & 0x00ff);
		acquittement[trame.length - 3] = (byte) ((fcs >> 8) & 0x00ff);

		trame[0] = 0x7E;
		ProtocolesUtils.copy(acquittement, 0, trame, 1, acquittement.length);
		trame[trame.length - 1] = 0x7E;

	}

	/**
	 * Same layout with protocol 2 and no filler: bytes between the FP payload and the FCS stay
	 * zero from array creation.
	 */
	public static void get(byte adresse, String security, FP fp, byte[] trame) {
		byte acquittement[] = new byte[trame.length - 2];
		String securityL = (security == null) ? BASE_SECURITY : security;
		acquittement[0] = adresse;
		byte[] battery = securityL.getBytes();
		for (int i = 0; i < battery.length; i++) {
			acquittement[9 - i] = battery[battery.length - i - 1];
		}
		acquittement[10] = 0x00;
		acquittement[11] = 0x02;
		byte[] fpL = FP.get(fp);
		for (int i = 0; i < fpL.length; i++) {
			acquittement[i + 12] = fpL[i];
		}
		short fcs = pppfcs16(INIT_FCS, acquittement, trame.length - 4);

		fcs ^= 0xFFFF;
		acquittement[trame.length - 4] = (byte) (fcs & 0x00ff);
		acquittement[trame.length - 3] = (byte) ((fcs >> 8) & 0x00ff);

		trame[0] = 0x7E;
		ProtocolesUtils.copy(acquittement, 0, trame, 1, acquittement.length);
		trame[trame.length - 1] = 0x7E;

	}

	/**
	 * Serializes this instance the same way. Only the low byte of mProtocole is written and byte
	 * 10 is always zero.
	 */
	public void getBytes(byte[] trame) {
		byte acquittement[] = new byte[trame.length - 2];
		String securityL = (mSecurite == null) ? BASE_SECURITY : mSecurite;
		acquittement[0] = mAdresse;
		byte[] battery = securityL.getBytes();
		for (int i = 0; i < battery.length; i++) {
			acquittement[9 - i] = battery[battery.length - i - 1];
		}
		acquittement[10] = 0x00;
		acquittement[11] = (byte) mProtocole;
		// The payload must fit before the FCS: 12 + mContenu.length must not exceed trame.length -
		// 4.
		for (int i = 0; i < mContenu.length; i++) {
			acquittement[i + 12] = mContenu[i];
		}
		short fcs = pppfcs16(INIT_FCS, acquittement, trame.length - 4);

		fcs ^= 0xFFFF;
		acquittement[trame.length - 4] = (byte) (fcs & 0x00ff);
		acquittement[trame.length - 3] = (byte) ((fcs >> 8) & 0x00ff);

		trame[0] = 0x7E;
		ProtocolesUtils.copy(acquittement, 0, trame, 1, acquittement.length);
		trame[trame.length - 1] = 0x7E;

	}
}
