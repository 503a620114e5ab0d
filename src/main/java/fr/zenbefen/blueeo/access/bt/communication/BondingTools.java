/*
 * Derives pairing and identification data for Bluetooth peripherals from the text of their
 * Bluetooth class, read as hex digits. getPin turns four hex digits of that text into an
 * eight-digit decimal PIN. getProfile keeps the last two characters as a profile code, and
 * getGenerqtion looks that code up in the static lists, which are filled once when the class
 * loads. The remaining helpers turn byte arrays into uppercase hex text, a UUID or an unsigned
 * 16-bit integer.
 */
package fr.zenbefen.blueeo.access.bt.communication;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;
import android.util.Log;

import fr.zenbefen.blueeo.domain.eop.PojoCarte;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Classe utilitaire pour l'appairage et l'identification des périphériques bluetooth
 */
public class BondingTools {

    public static final String TAG = BondingTools.class.getName();

    /**
     * Mutable lists filled by the static block below. ALLOWED holds the twelve BONDABLE codes plus
     * F1. The four generation lists share no code, so the order of checks in getGenerqtion does
     * not change its result. All codes are uppercase to match getProfile's output.
     */
    public static final List<String> BONDABLE_PROFILES = new ArrayList<>();
    public static final List<String> ALLOWED_PROFILES = new ArrayList<>();
    public static final List<String> EOPLUS_PROFILES = new ArrayList<>();
    public static final List<String> OLDEO36_PROFILES = new ArrayList<>();
    public static final List<String> EO36_PROFILES = new ArrayList<>();
    public static final List<String> EO36C_PROFILES = new ArrayList<>();
    public static final List<String> BALISES_PROFILES = new ArrayList<>();

    public static final String NO_BONDING_PIN = "19989999";

    static {
        // les numéros de profils autorisés en bluetooth à l'appairage
        BONDABLE_PROFILES.add("2C");
        BONDABLE_PROFILES.add("3C");
        BONDABLE_PROFILES.add("10");
        BONDABLE_PROFILES.add("14");
        BONDABLE_PROFILES.add("20");
        BONDABLE_PROFILES.add("18");
        BONDABLE_PROFILES.add("24");
        BONDABLE_PROFILES.add("28");
        BONDABLE_PROFILES.add("30");
        BONDABLE_PROFILES.add("40");
        BONDABLE_PROFILES.add("44");
        BONDABLE_PROFILES.add("1C");

        ALLOWED_PROFILES.add("2C");
        ALLOWED_PROFILES.add("3C");
        ALLOWED_PROFILES.add("10");
        ALLOWED_PROFILES.add("14");
        ALLOWED_PROFILES.add("20");
        ALLOWED_PROFILES.add("18");
        ALLOWED_PROFILES.add("24");
        ALLOWED_PROFILES.add("28");
        ALLOWED_PROFILES.add("30");
        ALLOWED_PROFILES.add("40");
        ALLOWED_PROFILES.add("44");
        ALLOWED_PROFILES.add("1C");
        ALLOWED_PROFILES.add("F1");

        // les profils EOPLUS
        EOPLUS_PROFILES.add("3C");
        EOPLUS_PROFILES.add("40");
        EOPLUS_PROFILES.add("44");
        EOPLUS_PROFILES.add("1C");

        // Les profils EO36 version 1
        OLDEO36_PROFILES.add("10");
        OLDEO36_PROFILES.add("20");
        // Les profils EO36 version 2
        EO36_PROFILES.add("14");
        EO36_PROFILES.add("18");
        EO36_PROFILES.add("2C");
        EO36_PROFILES.add("30");
        // Les profils EO36 version 3
        EO36C_PROFILES.add("24");
        EO36C_PROFILES.add("28");

        // Les profils balises
        BALISES_PROFILES.add("20");
        BALISES_PROFILES.add("3C");
        BALISES_PROFILES.add("2C");
        BALISES_PROFILES.add("30");
        BALISES_PROFILES.add("1C");
        BALISES_PROFILES.add("F1");
    }

    /**
     * Génération automatique du PIN code sur base de la classe bluetooth du périphérique
     *
     * @param device analyse
     * @return null en cas d'erreur de lecture
     */
    public static String getPin(BluetoothDevice device) {
        String pinCode = null;
        if (device != null) {
            // Prefixing four zeros gives at least six characters whenever the class text has two
            // or more, so the else branch is reached only for shorter text. Example: 5a020c
            // becomes 00005a020c, length 10.
            String codeClass = "0000" + device.getBluetoothClass().toString();
            int longueur = codeClass.length();
            Log.d(TAG, "Code PIN détecté : " + codeClass + " pour Adresse "
                    + device.getAddress());
            if (longueur >= 6) {
                // Keeps the four hex digits before the last two, here 5a02, and adds them to
                // 19980000: 0x5A02 = 23042 gives PIN 20003042. Results stay between 19980000 and
                // 20045535.
                String sPin = codeClass.substring(longueur - 6, longueur - 2);
                int nPin = Integer.parseInt(sPin, 16) + 19980000;
                pinCode = Integer.toString(nPin);
            } else {
                Log.w(TAG, "Attention class of device étrange");
            }
        }
        return pinCode;
    }

    @SuppressLint("DefaultLocale")
    public static String getProfile(BluetoothDevice device) {
        // The device is dereferenced immediately, so it must be non-null. Uppercasing lets the
        // suffix match the list codes, e.g. 5a020c gives profile 0C.
        final String bluetoothClass = device.getBluetoothClass().toString().toUpperCase();
        String profileValue = "ZZ";
        if (bluetoothClass.length() > 1) {
            profileValue = bluetoothClass.substring(bluetoothClass.length() - 2,
                    bluetoothClass.length());
        }
        return profileValue;
    }

    @SuppressLint("DefaultLocale")
    public static PojoCarte.Generation getGenerqtion(BluetoothDevice device) {
        final String profile = getProfile(device);
        // Codes found in no list stay UNKOWN, including F1, which is allowed but has no
        // generation. Only 00 gives NAVIGUEOX.
        PojoCarte.Generation carte = PojoCarte.Generation.UNKOWN;
        if (OLDEO36_PROFILES.contains(profile))
            carte = PojoCarte.Generation.EO36V1;
        else if (EO36_PROFILES.contains(profile))
            carte = PojoCarte.Generation.EO36V2;
        else if (EO36C_PROFILES.contains(profile))
            carte = PojoCarte.Generation.EO36V3;
        else if (EOPLUS_PROFILES.contains(profile))
            carte = PojoCarte.Generation.EOPLUS;
        else if ("00".equalsIgnoreCase(profile))
            carte = PojoCarte.Generation.NAVIGUEOX;
        return carte;
    }

    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(byte[] bytes) {
        // Each byte becomes two hex characters, high nibble first, so {0x0A, 0xFF} gives 0AFF and
        // an empty array gives an empty string. The 0xFF mask stops byte -1 from sign-extending
        // into an out-of-range index.
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static UUID bytesToUuid(@NonNull byte[] bytes) {
        // Only the first 16 bytes are used, split 8-4-4-4-12 into the dashed UUID form. Fewer than
        // 16 bytes make substring throw.
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        String hexString = new String(hexChars);
        UUID uuid = UUID.fromString(hexString.substring(0, 8) + "-" +
                hexString.substring(8, 12) + "-" +
                hexString.substring(12, 16) + "-" +
                hexString.substring(16, 20) + "-" +
                hexString.substring(20, 32));
        return uuid;
    }

    public static int byteArrayToInteger(byte[] b) {
        // Reads only the first two bytes as an unsigned big-endian value from 0 to 65535: {0x01,
        // 0x02} gives 1*256 + 2 = 258.
        final int size = 2;
        // Conversion Byte en Integer
        final int MASQUE = 0xff;
        int resultat = 0x00;
        for (int index = 0; index < size; index++) {
            resultat = resultat * 256 + ((b[index]) & MASQUE);
        }
        return resultat;
    }
}
