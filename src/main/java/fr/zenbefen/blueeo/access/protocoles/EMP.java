/*
 * Encodes and decodes EMP frames. A frame has a four-byte header (code, identifier, 16-bit total
 * size) followed by blocks. Each block is a type byte, a length byte that counts those two bytes
 * plus the data, and then the data. parse splits one frame into one EMP per block, and every EMP
 * copies the header's code and identifier. get does the reverse, taking the code and identifier
 * from the first EMP. getCode/parseCode and getType/parseType are the byte mappings for these
 * fields.
 */
package fr.zenbefen.blueeo.access.protocoles;

import fr.zenbefen.blueeo.access.protocoles.exception.EMPFormatException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Classe d'encapsulation des trames applicatives de niveau EMP
 */
public class EMP {

    public enum Type {
        Securite,
        Version,
        Emplacement,
        ListFat,
        Effacement,
        Logs,
        VersionFiche,
        DeleteFile,
        LastFileID,
        NumSerie,
        VolumesEtalon,
        LectureEtalonDb,
        LectureEtalonHexa,
        StopEtalon,
        Declenchement,
        Reset,
        Size,
        ResetLog,
        Statistiques,
        ResetStatistiques,
        SessionEnd
    }

    public enum Code {
        ACK, NACK, REQ, RES, CFG, ERR
    }

    public final static short PROTOCOLE = 1;
    public final static int HEADER_LEN = 4; // Code, identifiant, 16 bits taille

    // HEADER
    /**
     * Code = {ACK, NACK, REQ, RES, CFG, ERR}
     */
    private Code mCode;
    /**
     * sequence d'identification
     */
    private byte mIdentifier;

    // Bloc portant les données
    private Type mType;
    /**
     * Starts as an empty array so an EMP with no data set still encodes as a two-byte block.
     */
    private byte[] mData = new byte[0];

    public Type getEmpType() {
        return mType;
    }

    public void setEmpType(Type mType) {
        this.mType = mType;
    }

    public Code getEmpCode() {
        return mCode;
    }

    public void setEmpCode(Code mCode) {
        this.mCode = mCode;
    }

    public byte getEmpIdentifier() {
        return mIdentifier;
    }

    public void setEmpIdentifier(byte mIdentifier) {
        this.mIdentifier = mIdentifier;
    }

    public byte[] getEmpData() {
        return mData;
    }

    public void setEmpData(byte[] mData) {
        this.mData = mData;
    }

    /**
     * Création par défaut d'un EMP
     * @param type des données
     * @param code de commande
     * @param identifier de la commande
     */
    public EMP(Type type, Code code, byte identifier) {
        mType = type;
        mCode = code;
        mIdentifier = identifier;
    }

    /**
     * Parse un brut entrant (trame EMP)
     *
     * @param bytes brut
     * @return trame EMP
     * @throws EMPFormatException erreur de format
     */
    public static List<EMP> parse(byte[] bytes) throws EMPFormatException {
        List<EMP> empTrames = new ArrayList<>();
        // Any input shorter than the header is rejected before its fields are read.
        if (bytes.length < HEADER_LEN) {
            throw new EMPFormatException();
        }

        Code code = parseCode(bytes[0]);
        byte identifier = bytes[1];

        byte[] length = new byte[2];
        ProtocolesUtils.copy(bytes, 2, length, 0, 2);
        short size = ProtocolesUtils.toInt16(length);

        // The declared size may be smaller than the input, in which case trailing bytes are
        // ignored, but it may not be larger. A size of four or less yields an empty list.
        if (size > bytes.length) {
            throw new EMPFormatException();
        }

        int pos = HEADER_LEN;
        while (pos < size) {
            // A block needs at least its type and length bytes inside size, otherwise bytes[pos +
            // 1] would be read past the declared frame.
            if (pos + 1 >= size) {
                throw new EMPFormatException();
            }
            Type type = parseType(bytes[pos + 0]);
            int len = bytes[pos + 1] & 0xFF;
            // A length below 2 is rejected: 0 would never advance pos, and 1 would end the block
            // before its own length byte. The check pos + len > size keeps the data inside the
            // frame.
            if (len < 2 || pos + len > size) {
                throw new EMPFormatException();
            }
            // Example: a 9-byte frame declaring size 9 with block type 2 and length 5. pos is 4,
            // the data is bytes 6 to 8 (three bytes), pos becomes 9 and the loop ends with one
            // Version EMP.
            byte[] data = Arrays.copyOfRange(bytes, pos + 2, pos + len);
            EMP emp = new EMP(type, code, identifier);
            emp.setEmpData(data);
            empTrames.add(emp);
            pos += len;
        }

        return empTrames;
    }

    /**
     * Conversion d'une trame EMP en brut
     *
     * @param emp trame
     * @return brut
     */
    public static byte[] get(EMP emp) {
        // Wraps the single EMP in a list so one encoder builds every frame.
        List<EMP> empTrames = new ArrayList<>();
        empTrames.add(emp);
        return get(empTrames);
    }

    /**
     * Conversion d'une liste de trames EMP en brut
     *
     * @param empTrames liste de trames
     * @return brut
     */
    public static byte[] get(List<EMP> empTrames) {
        // The header is written first with its size bytes left at zero. They are filled in after
        // all blocks are appended.
        byte[] bytes = new byte[HEADER_LEN];

        if (empTrames.size() > 0) {
            bytes[0] = getCode(empTrames.get(0).getEmpCode());
            bytes[1] = empTrames.get(0).getEmpIdentifier();

            for (int i = 0; i < empTrames.size(); i++) {
                // The array is reallocated for each block, growing by the data length plus two for
                // the type and length bytes.
                byte[] b = new byte[bytes.length + empTrames.get(i).getEmpData().length + 2];
                ProtocolesUtils.copy(bytes, 0, b, 0, bytes.length);
                // The length byte holds data length + 2, so only blocks of up to 253 data bytes
                // read back correctly through parse's unsigned read.
                byte len = (byte) (empTrames.get(i).getEmpData().length + 2);
                b[bytes.length + 0] = getType(empTrames.get(i).getEmpType());
                b[bytes.length + 1] = len;
                ProtocolesUtils.copy(empTrames.get(i).getEmpData(), 0, b, bytes.length + 2,
                        empTrames.get(i).getEmpData().length);
                bytes = b;
            }

            // The size counts the header too: one EMP with 3 data bytes gives 4 + 5 = 9, written
            // high byte first as 0 and 9.
            int len = bytes.length;
            bytes[2] = (byte) (len >> 8);
            bytes[3] = (byte) (len & 0xFF);
        } else {
            // An empty list produces null rather than a bare header, so callers must check for
            // null.
            bytes = null;
        }

        return bytes;
    }

    /**
     * Interprétation du code de commande
     *
     * @param val code
     * @return valeur
     */
    private static byte getCode(Code val) {
        byte ret = 0;
        switch (val) {
            case ACK:
                ret = 1;
                break;
            case NACK:
                ret = 2;
                break;
            case REQ:
                ret = 3;
                break;
            case RES:
                ret = 4;
                break;
            case CFG:
                ret = 5;
                break;
            case ERR:
                ret = 6;
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Parse le code de commande
     *
     * @param val valeur brute du code
     * @return code
     */
    private static Code parseCode(byte val) {
        // Bytes outside 1..6, including 0, decode as NACK.
        Code ret = Code.NACK;
        switch (val) {
            case 1:
                ret = Code.ACK;
                break;
            case 2:
                ret = Code.NACK;
                break;
            case 3:
                ret = Code.REQ;
                break;
            case 4:
                ret = Code.RES;
                break;
            case 5:
                ret = Code.CFG;
                break;
            case 6:
                ret = Code.ERR;
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Interprétation du type de donnée
     *
     * @param val type
     * @return valeur
     */
    private static byte getType(Type val) {
        byte ret = 0;
        switch (val) {
            case Securite:
                ret = 1;
                break;
            case Version:
                ret = 2;
                break;
            case Emplacement:
                ret = 3;
                break;
            case ListFat:
                ret = 4;
                break;
            case Effacement:
                ret = 5;
                break;
            case Logs:
                ret = 6;
                break;
            case VersionFiche:
                ret = 7;
                break;
            case DeleteFile:
                ret = 8;
                break;
            case LastFileID:
                ret = 9;
                break;
            case NumSerie:
                ret = 10;
                break;
            case VolumesEtalon:
                ret = 11;
                break;
            case LectureEtalonDb:
                ret = 12;
                break;
            case LectureEtalonHexa:
                ret = 13;
                break;
            case StopEtalon:
                ret = 14;
                break;
            case Declenchement:
                ret = 15;
                break;
            case Reset:
                ret = 16;
                break;
            case Size:
                ret = 17;
                break;
            case ResetLog:
                ret = 18;
                break;
            case Statistiques:
                ret = 19;
                break;
            case ResetStatistiques:
                ret = 20;
                break;
            case SessionEnd:
                // SessionEnd is written as -1, the byte 0xFF, which parseType reads back as
                // SessionEnd.
                ret = -1;
                break;
        }
        return ret;
    }

    /**
     * Parse le type d'une donnée entrante
     *
     * @param val valeur
     * @return type
     */
    private static Type parseType(byte val) {
        // An unknown type byte decodes as Version rather than failing, so parse accepts blocks of
        // any type.
        Type ret = Type.Version;
        switch (val) {
            case -1:
                ret = Type.SessionEnd;
                break;
            case 1:
                ret = Type.Securite;
                break;
            case 2:
                ret = Type.Version;
                break;
            case 3:
                ret = Type.Emplacement;
                break;
            case 4:
                ret = Type.ListFat;
                break;
            case 5:
                ret = Type.Effacement;
                break;
            case 6:
                ret = Type.Logs;
                break;
            case 7:
                ret = Type.VersionFiche;
                break;
            case 8:
                ret = Type.DeleteFile;
                break;
            case 9:
                ret = Type.LastFileID;
                break;
            case 10:
                ret = Type.NumSerie;
                break;
            case 11:
                ret = Type.VolumesEtalon;
                break;
            case 12:
                ret = Type.LectureEtalonDb;
                break;
            case 13:
                ret = Type.LectureEtalonHexa;
                break;
            case 14:
                ret = Type.StopEtalon;
                break;
            case 15:
                ret = Type.Declenchement;
                break;
            case 16:
                ret = Type.Reset;
                break;
            case 17:
                ret = Type.Size;
                break;
            case 18:
                ret = Type.ResetLog;
                break;
            case 19:
                ret = Type.Statistiques;
                break;
            case 20:
                ret = Type.ResetStatistiques;
                break;
        }
        return ret;
    }
}
