/*
 * Text helpers for the card protocol: padding and normalizing parameter names, hashing, XOR
 * scrambling and a 16-bit CRC. getFicheConfiguration walks a fiche's parallel Signature and
 * Parameters lists and emits one fixed-width field per descriptor. Along the way it fills time,
 * licence and user fields, and checks audio file sizes against size fields matched through
 * getStandardIntitule.
 */
package fr.zenbefen.blueeo.services.utils;

import android.util.Log;

import fr.zenbefen.blueeo.data.exception.FicheFormatException;
import fr.zenbefen.blueeo.domain.eop.Fiche;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.eop.descriptors.Descriptor;
import fr.zenbefen.blueeo.domain.eop.parametres.Audio;
import fr.zenbefen.blueeo.domain.eop.parametres.Chaine;
import fr.zenbefen.blueeo.domain.eop.parametres.InfinitRangeInt;
import fr.zenbefen.blueeo.domain.eop.parametres.RangeInt;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.services.exceptions.FileSizeException;
import fr.zenbefen.blueeo.services.fiche.FicheManager;
import fr.zenbefen.blueeo.services.licence.LicenceManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Outils de gestion de string
 */
public class StringUtils {

    private static final String TAG = fr.zenbefen.blueeo.services.process.Process.class.getName();

    /**
     * Language labels that getStandardIntitule replaces with language names before names are
     * compared.
     */
    private static Map<String, String> langues = new HashMap<String, String>();

    static {
        langues.put("Langage 1", "French");
        langues.put("Langage 2", "English");
        langues.put("Langage 3", "German");
        langues.put("Langage 4", "Spanish");
        langues.put("Langage 5", "Italian");
    }

    /**
     * Retourne le CRC de la chaine
     *
     * @param value
     * @return
     */
    public static String hcode(String value) {
        return md5(value);
    }

    /**
     * Returns the first four MD5 bytes of the UTF-8 text, read as a little-endian signed int and
     * given in decimal; returns an empty string if hashing fails.
     */
    public static String md5(String texte) {
        String resultat = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            byte md5Octets[] = md.digest(texte.getBytes("UTF-8"));

            // Reversing the bytes into a big-endian ByteBuffer is what makes the int little-endian
            // with respect to the digest.
            byte dest[] = new byte[4];
            dest[3] = md5Octets[0];
            dest[2] = md5Octets[1];
            dest[1] = md5Octets[2];
            dest[0] = md5Octets[3];

            resultat = String.valueOf(ByteBuffer.wrap(dest).getInt());
        } catch (Exception e) {
            Log.e(TAG, "Erreur de calcul du CRC", e);
        }
        return resultat;
    }

    /**
     * Vérifie si la chaine est null ou vide
     *
     * @param s
     * @return boolean
     */
    public static boolean isNullOrEmpty(String s) {
        // Whitespace-only strings count as empty.
        return s == null || s.trim().length() == 0;
    }

    /**
     * permet de remplacer la dernier itération d'un pattern
     *
     * @param text
     * @param regex
     * @param replacement
     * @return
     */
    public static String replaceLast(String text, String regex, String replacement) {
        // The lookahead accepts only a match with no later match, so replaceLast("a.mp3.mp3",
        // "mp3", "wav") gives "a.mp3.wav". regex is a pattern, not literal text, and (?s) lets the
        // lookahead cross newlines.
        return text.replaceFirst("(?s)" + regex + "(?!.*?" + regex + ")", replacement);
    }

    /**
     * parseInt sans erreur
     *
     * @param value
     * @param defaultValue
     * @return
     */
    public static int parseInt(String value, int defaultValue) {
        // Returns defaultValue for null or non-numeric input, logging a warning instead of
        // throwing.
        try {
            defaultValue = Integer.parseInt(value);
        } catch (Exception e) {
            Log.w(TAG, " Value isn't a number " + value);
        }
        return defaultValue;
    }

    public static String stripAccents(String input) {
        // NFD splits an accented letter into its base letter plus a combining mark, and the marks
        // are dropped as non-ASCII, so "Série" becomes "Serie". Any other non-ASCII character is
        // removed too.
        return Normalizer.normalize(input, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
    }

    /**
     * @param in
     *            texte à chiffrer
     * @return
     */
    public static String crypt(String in) {
        // XORs each character with a fixed constant; the length is kept, and applying crypt twice
        // returns the input.
        final int magicNum = 0x05D4;
        StringBuilder crypt = new StringBuilder(in);
        StringBuilder res = new StringBuilder(in.length());
        for (int i = 0; i < in.length(); i++) {
            res.append((char) (crypt.charAt(i) ^ magicNum));
        }
        return res.toString();
    }

    /**
     * Returns exactly size characters: longer text is truncated and shorter text is padded with
     * trailing spaces, so format("ab", 4) is "ab  "; null gives an empty string.
     */
    public static String format(String valeur, int size) {
        if (valeur == null) {
            return "";
        }
        String nval = "";
        if (valeur.length() >= size) {
            nval = valeur.substring(0, size);
        } else {
            String format = "%1$-" + size + "s";
            nval = String.format(format, valeur);
        }
        return nval;
    }

    /**
     * Zero-pads on the left to at least size digits, so 42 with size 5 gives "00042"; a longer
     * number is not truncated.
     */
    private static String format(int val, int size) {
        String nval = "";
        String format = "%0" + size + "d";
        nval = String.format(format, val);
        return nval;
    }

    /**
     * Reduces a parameter label to a key shared by an audio entry and its size field, so "Message
     * 1 size" and "Message 1 sound" both become "1". Language labels are swapped first, and
     * "Massage" is read as "Message".
     */
    public static String getStandardIntitule(String intitule) {
        for (String k : langues.keySet()) {
            intitule = intitule.replace(k, langues.get(k));
        }
        return intitule.replace(" size", "").replace(" Size", "").replace(" sound", "").replace(" Sound", "")
                .replace("Massage", "Message").replace("massage", "message").replace("Message ", "").replace("message ", "")
                .toLowerCase(Locale.getDefault());
    }

    /**
     * recherche la taille du fichier pour le parametre passé en intitulé
     *
     * @param fiche
     * @param intitule
     * @return
     * @throws FicheFormatException
     */
    public static String getFileSize(Fiche fiche, String intitule) throws FicheFormatException {
        // Signature and Parameters are parallel lists indexed together, so a null fiche or lists
        // of unequal size are rejected.
        if (fiche == null || fiche.Signature.size() != fiche.Parameters.size()) {
            throw new FicheFormatException();
        }
        String size = null;
        String intituleStandard = getStandardIntitule(intitule);

        // Returns the value of the first text parameter whose standardized name matches and whose
        // raw name contains "size" in any case, or null if none does.
        for (int i_fiche = 0; i_fiche < fiche.Signature.size(); i_fiche++) {
            Descriptor desc_carte = (Descriptor) fiche.Signature.get(i_fiche);
            String desc_carte_intitule = getStandardIntitule(desc_carte.getClassOf().getNom());
            if (desc_carte.getClassOf() instanceof Chaine) {
                Chaine p_carte = (Chaine) fiche.Parameters.get(i_fiche);
                if (intituleStandard.equalsIgnoreCase(desc_carte_intitule)
                        && desc_carte.getClassOf().getNom().toLowerCase().contains("size")) {
                    size = p_carte.Value;
                    break;
                }
            }
        }
        return size;
    }

    /**
     * Builds the configuration string for a fiche: one field per descriptor in Signature order,
     * each formatted to the descriptor's size. For EO36V1 the string is wrapped in ^ and >, and
     * every field is followed by %.
     */
    public static String getFicheConfiguration(Fiche fiche, PojoCarte.Generation gen, Utilisateur user)
            throws FicheFormatException, FileSizeException {
        if (fiche == null || fiche.Signature.size() != fiche.Parameters.size()) {
            throw new FicheFormatException();
        }

        StringBuilder ret = new StringBuilder();

        if (gen == PojoCarte.Generation.EO36V1) {
            ret.append("^");
        }
        Map<String, String> size_values = new HashMap<String, String>();
        // Holds the audio keys seen so far and their file sizes in bytes; a size field is checked
        // only if its audio entry comes earlier in Signature.
        List<String> hasSongSizedElement = new ArrayList<String>();
        for (int i_fiche = 0; i_fiche < fiche.Signature.size(); i_fiche++) {
            Descriptor desc_carte = (Descriptor) fiche.Signature.get(i_fiche);
            String desc_carte_intitule = getStandardIntitule(desc_carte.getClassOf().getNom());
            if (desc_carte.getClassOf() instanceof Chaine) {

                Chaine desc_c_carte = (Chaine) desc_carte.getClassOf();
                Chaine p_carte = (Chaine) fiche.Parameters.get(i_fiche);
                String valeur = null;

                Date date = new Date();
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(date.getTime());
                // Date, time and weekday fields are refreshed with the current time before being
                // written; Week Day uses Calendar numbering, where Sunday is 1.
                if (desc_c_carte.getNom().contains("Last update")) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
                    valeur = String.format(dateFormat.format(date));
                    FicheManager.setValue(p_carte, p_carte.getNom(), valeur);
                } else if (desc_c_carte.getNom().contains("Hour Update")) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                    valeur = String.format(dateFormat.format(date));
                    FicheManager.setValue(p_carte, p_carte.getNom(), valeur);
                } else if (desc_c_carte.getNom().contains("Week Day")) {
                    valeur = String.format(String.valueOf(calendar.get(Calendar.DAY_OF_WEEK)));
                    FicheManager.setValue(p_carte, p_carte.getNom(), valeur);
                } else if (desc_c_carte.getNom().contains("Licence") && user != null) {
                    // Licence and user fields are left-justified to the parameter's maximum
                    // length. The licence keeps its last four digits, so 123456 becomes "3456",
                    // and a name longer than 8 characters keeps its first 7.
                    valeur = "%1$-" + p_carte.getMaxLen() + "s";
                    String licence = Integer.toString(LicenceManager.getInstance().getLicence().getLicenceID());
                    if (licence.length() > 4) {
                        licence = licence.substring(licence.length() - 4, licence.length());
                    }
                    valeur = String.format(valeur, licence);
                    FicheManager.setValue(p_carte, p_carte.getNom(), valeur);

                } else if (desc_c_carte.getNom().contains("User") && user != null) {
                    valeur = "%1$-" + p_carte.getMaxLen() + "s";
                    String nom = user.getName();
                    if (nom.length() > 8) {
                        nom = nom.substring(0, 7);
                    }
                    valeur = String.format(valeur, nom);
                    FicheManager.setValue(p_carte, p_carte.getNom(), valeur);

                }
                // The output uses the parameter's current Value, not the local valeur computed
                // above.
                valeur = p_carte.Value;
                // si un size a été stocké pour ce fichier audio
                if (hasSongSizedElement.contains(desc_carte_intitule)) {
                    if (size_values.containsKey(desc_carte_intitule)) {
                        valeur = size_values.get(desc_carte_intitule);
                        Log.v(TAG,
                                "setting size for " + p_carte.getNom() + " as " + valeur + " (Max = "
                                        + desc_c_carte.extra + ")");
                        // The stored size and the descriptor's extra limit are compared as ints; a
                        // file over the limit throws FileSizeException and aborts the whole build.
                        if (Integer.parseInt(valeur) > Integer.parseInt((String) desc_c_carte.extra)) {
                            throw new FileSizeException();
                        }
                        FicheManager.setValue(p_carte, desc_carte.getClassOf().getNom(), valeur);
                    }
                }
                ret.append(format(valeur, desc_c_carte.size()));

                if (gen == PojoCarte.Generation.EO36V1) {
                    ret.append("%");
                }
            } else if (desc_carte.getClassOf() instanceof InfinitRangeInt) {
                InfinitRangeInt desc_c_carte = (InfinitRangeInt) desc_carte.getClassOf();
                InfinitRangeInt p_carte = (InfinitRangeInt) fiche.Parameters.get(i_fiche);
                String valeur = "";
                // An infinite value is sent as size '+' characters, e.g. "+++" for a width of 3.
                // Other values are zero-padded, then cut or padded to the width.
                if (p_carte.Value == desc_c_carte.infinitValue) {
                    for (int i = 0; i < desc_c_carte.size(); i++) {
                        valeur += "+";
                    }
                } else {
                    valeur = format(p_carte.Value, desc_c_carte.size());
                }
                ret.append(format(valeur, desc_c_carte.size()));

                if (gen == PojoCarte.Generation.EO36V1) {
                    ret.append("%");
                }
            } else if (desc_carte.getClassOf() instanceof RangeInt) {
                RangeInt desc_c_carte = (RangeInt) desc_carte.getClassOf();
                RangeInt p_carte = (RangeInt) fiche.Parameters.get(i_fiche);
                // format(int, int) does not truncate, so a value with more digits than the width
                // widens the field.
                ret.append(format(p_carte.Value, desc_c_carte.size()));

                if (gen == PojoCarte.Generation.EO36V1) {
                    ret.append("%");
                }
            } else if (desc_carte.getClassOf() instanceof Audio) {
                Audio desc_c_carte = (Audio) desc_carte.getClassOf();
                Audio p_carte = (Audio) fiche.Parameters.get(i_fiche);
                hasSongSizedElement.add(desc_carte_intitule); // pour pouvoir
                // vérifier la taille
                // plus loin

                // stockage de la taille du fichier
                if (!StringUtils.isNullOrEmpty(p_carte.Value.getPath())) {
                    File f = new File(p_carte.Value.getPath());
                    size_values.put(desc_carte_intitule, Long.toString(f.length()));
                    Log.v(TAG, "storing size for " + f.getName() + " as " + f.length());
                }
                ret.append(format(p_carte.Value.getName(), desc_c_carte.size()));

                if (gen == PojoCarte.Generation.EO36V1) {
                    ret.append("%");
                }

            }
        }
        if (gen == PojoCarte.Generation.EO36V1) {
            ret.append(">");
        }

        return ret.toString();
    }

    /**
     * Bitwise CRC-16 over the ISO-8859-1 bytes, most significant bit first, with polynomial
     * 0x1021, start value 0xFFFF and no final XOR. Returns lower-case hex without leading zeros,
     * so 0x0A3F gives "a3f".
     */
    public static String crc(String data) throws UnsupportedEncodingException {

        byte[] bytes = data.getBytes("ISO-8859-1");
        int crc = 0xFFFF; // initial value
        int polynomial = 0x1021; // 0001 0000 0010 0001 (0, 5, 12)

        for (byte b : bytes) {

            for (int i = 0; i < 8; i++) {
                boolean bit = ((b >> (7 - i) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                crc <<= 1;
                // The polynomial is folded in when the incoming data bit differs from the bit
                // shifted out of position 15.
                if (c15 ^ bit) {
                    crc ^= polynomial;
                }
            }
        }
        // Shifting lets bits build up above bit 15, but only bit 15 is ever tested, so masking
        // once at the end gives the 16-bit result.
        crc &= 0xffff;
        String res_hex = Integer.toHexString(crc);
        return res_hex;
    }

    /**
     * Strips accents from both sides before a case-insensitive comparison, so "Été" matches "ete".
     */
    public static boolean compareIgnoreCaseAndAccents(String s1, String s2) {
        return stripAccents(s1).equalsIgnoreCase(stripAccents(s2));
    }
}
