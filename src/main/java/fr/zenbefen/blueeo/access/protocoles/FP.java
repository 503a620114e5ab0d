package fr.zenbefen.blueeo.access.protocoles;

import fr.zenbefen.blueeo.access.protocoles.exception.EMPFormatException;
import fr.zenbefen.blueeo.access.protocoles.exception.FPFormatException;

/**
 * Classe d'encapsulation des trames applicatives de niveau FP
 */
public class FP {

    public enum Code {
        ACK, NACK, RREQ, WREQ, DATA, ERR
    }

    public final static short PROTOCOLE = 2;
    /**
     * Fixed header size: code 1, identifier 1, nomenclature 16, offset 2, last 1, length 4,
     * repetition 1.
     */
    public final static int MIN_LENGTH = 26;

    /**
     * code de la commande  = {ACK, NACK, RREQ, WREQ, DATA, ERR}
     */
    private Code mCode;
    /**
     * identifiant de séquence
     */
    private byte mIdentifier;

    /**
     * nomenclature de la fiche (codage sur 16 octets)
     */
    private byte[] mNomenclature = new byte[0];
    /**
     * offset dans le fichier
     */
    private short mOffset;
    /**
     * dernier bloc d'un fichier
     */
    private byte mLast;
    /**
     * Longueur totale de la trame (en-tête et données) en précision 32 bits
     */
    private int mLength;
    /**
     * nombre de fois que le bloc sera renvoyé
     */
    private byte mRepetition;

    /**
     * Données de la commande
     */
    private byte[] mData = new byte[0];

    /**
     * Création par défaut d'un FP
     *
     * @param code         du protocole
     * @param identifier   de la commande
     * @param nomenclature sous format alphanumérique de 16
     * @param offset       position dans le fichier
     * @param last         bloc
     * @param repetition   de la commande
     */
    public FP(Code code, byte identifier, byte[] nomenclature, short offset, byte last, byte repetition) {
        mCode = code;
        mIdentifier = identifier;
        mNomenclature = nomenclature;
        mOffset = offset;
        mLast = last;
        mRepetition = repetition;
        // Stays 26 until setData adds the data length. setLength can store any other value, and
        // get writes that value as it is.
        mLength = MIN_LENGTH;
    }

    public Code getCode() {
        return mCode;
    }

    public void setCode(Code mCode) {
        this.mCode = mCode;
    }

    public byte getIdentifier() {
        return mIdentifier;
    }

    public void setIdentifier(byte mIdentifier) {
        this.mIdentifier = mIdentifier;
    }

    public byte[] getNomenclature() {
        return mNomenclature;
    }

    public void setNomenclature(byte[] mNomenclature) {
        this.mNomenclature = mNomenclature;
    }

    public short getOffset() {
        return mOffset;
    }

    public void setOffset(short mOffset) {
        this.mOffset = mOffset;
    }

    public byte getLast() {
        return mLast;
    }

    public void setLast(byte mLast) {
        this.mLast = mLast;
    }

    public int getLength() {
        return mLength;
    }

    public void setLength(int mLength) {
        this.mLength = mLength;
    }

    public byte getRepetition() {
        return mRepetition;
    }

    public void setRepetition(byte mRepetition) {
        this.mRepetition = mRepetition;
    }

    public byte[] getData() {
        return mData;
    }

    /**
     * Positionne les données et met à jour la longueur totale de la trame
     *
     * @param mData données de la commande
     */
    public void setData(byte[] mData) {
        this.mData = mData;
        mLength = this.mData.length + MIN_LENGTH;
    }

    /**
     * Parse de la trame brute
     *
     * @param bytes brutes
     * @return trame FP
     * @throws FPFormatException erreur de format
     */
    public static FP parse(final byte[] bytes) throws FPFormatException, EMPFormatException {
        // A frame shorter than the header is reported as EMPFormatException, not
        // FPFormatException.
        if (bytes.length < MIN_LENGTH)
            throw new EMPFormatException();

        Code code = parseCode(bytes[0]);
        byte identifier = bytes[1];

        byte[] nomenclature = new byte[16];
        ProtocolesUtils.copy(bytes, 2, nomenclature, 0, 16);

        byte[] offset = new byte[2];
        ProtocolesUtils.copy(bytes, 18, offset, 0, 2);
        short shortOffset = ProtocolesUtils.toInt16(offset);

        byte last = bytes[20];

        byte[] length = new byte[4];
        ProtocolesUtils.copy(bytes, 21, length, 0, 4);
        int intLength = ProtocolesUtils.toInt32(length);

        byte repetition = bytes[25];

        FP fP = new FP(code, identifier, nomenclature, shortOffset, last, repetition);
        // Only DATA and ERR carry data. For other codes the length field and any trailing bytes
        // are ignored, and the length stays 26.
        if (code == Code.DATA || code == Code.ERR) {
            // The declared length must lie between the header size and the buffer size. Example: a
            // 30-byte DATA frame declaring 30 yields 4 data bytes.
            if (intLength < MIN_LENGTH || intLength > bytes.length)
                throw new FPFormatException();
            int len = intLength - MIN_LENGTH;
            byte[] fpData = new byte[len];
            ProtocolesUtils.copy(bytes, 26, fpData, 0, fpData.length);
            fP.setData(fpData);
        }

        return fP;
    }

    /**
     * Conversion de la trame FP en brut
     *
     * @param fP objet de la trame du protocole FP
     * @return trame brute
     */
    public static byte[] get(FP fP) {
        // Field positions follow the nomenclature length, so the layout matches parse only with
        // exactly 16 bytes. A longer nomenclature overflows this array, and a shorter one shifts
        // the fields and leaves zero bytes at the end.
        byte[] fPTrame = new byte[MIN_LENGTH + fP.getData().length];

        fPTrame[0] = getCode(fP.getCode());
        fPTrame[1] = fP.getIdentifier();
        ProtocolesUtils.copy(fP.getNomenclature(), 0, fPTrame, 2, fP.getNomenclature().length);
        // Offset, and the length below, are written big-endian.
        fPTrame[2 + fP.getNomenclature().length] = (byte) (fP.getOffset() >> 8);
        fPTrame[3 + fP.getNomenclature().length] = (byte) (fP.getOffset() & 0xFF);
        fPTrame[4 + fP.getNomenclature().length] = fP.getLast();
        fPTrame[5 + fP.getNomenclature().length] = (byte) (fP.getLength() >> 24);
        fPTrame[6 + fP.getNomenclature().length] = (byte) (fP.getLength() >> 16);
        fPTrame[7 + fP.getNomenclature().length] = (byte) (fP.getLength() >> 8);
        fPTrame[8 + fP.getNomenclature().length] = (byte) (fP.getLength() & 0xFF);
        fPTrame[9 + fP.getNomenclature().length] = fP.getRepetition();

        ProtocolesUtils.copy(fP.getData(), 0, fPTrame, 10 + fP.getNomenclature().length, fP.getData().length);

        return fPTrame;
    }

    /**
     * Interprétation du code de la trame
     *
     * @param value code
     * @return code de la commande
     */
    private static Code parseCode(byte value) {
        // Unknown wire values are read as NACK.
        Code res = Code.NACK;
        switch (value) {
            case 1:
                res = Code.ACK;
                break;
            case 2:
                res = Code.NACK;
                break;
            case 3:
                res = Code.RREQ;
                break;
            case 4:
                res = Code.WREQ;
                break;
            case 5:
                res = Code.DATA;
                break;
            case 6:
                res = Code.ERR;
                break;
            default:
                break;
        }
        return res;
    }

    /**
     * Préparation du paramètre code de la commande
     *
     * @param v code
     * @return binaire associé
     */
    private static byte getCode(Code v) {
        // Keep these values in step with parseCode.
        byte res = 0;
        switch (v) {
            case ACK:
                res = 1;
                break;
            case NACK:
                res = 2;
                break;
            case RREQ:
                res = 3;
                break;
            case WREQ:
                res = 4;
                break;
            case DATA:
                res = 5;
                break;
            case ERR:
                res = 6;
                break;
            default:
                break;
        }
        return res;
    }
}
