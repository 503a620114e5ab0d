/*
 * Decodes one device log entry, made of an error-type byte and a delay value, and renders it as a
 * French text line. The constructor maps the type byte onto TypeErreur, and setDetail and
 * setGeneration refine the entry. Those setters must run before getString or isDisplayAllowed,
 * since both read detail and generation. getString joins a time part with an error message built
 * from the type and the detail byte. The time part is chosen by generation: an absolute date or an
 * elapsed day-and-clock text. The static getTimestamp turns a seven-byte clock record into epoch
 * milliseconds.
 */
package fr.zenbefen.blueeo.services.process.logs;

import fr.zenbefen.blueeo.domain.eop.PojoCarte;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Log {
    private static final String TAG = fr.zenbefen.blueeo.services.process.logs.Log.class.getName();
    /**
     * This single formatter serves getTimestampString and the diagnostic log in getTimestamp, with
     * the default locale and time zone, e.g. 25/12/23 10:15:30.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yy HH:mm:ss");

    /**
     * Inconnue is the fallback for any type byte without a mapping.
     */
    public enum TypeErreur {
        Phase_Error,
        Reset,
        Bluetooth,
        SX1232,
        Relay,
        Audio_HW,
        Alive,
        Alive_set,
        Flash_ext,
        Rtcc,
        Supply,
        Next_log,
        Inconnue;
    }

    private TypeErreur mErrorType;
    private long mErrorDelay;
    /**
     * Until the setters are called, detail is 0 and generation is EOPLUS, so an entry left unset
     * is filtered and timed as an EOPLUS entry.
     */
    private byte detail = 0;
    private PojoCarte.Generation generation = PojoCarte.Generation.EOPLUS;

    /**
     * Type bytes 0 to 10 map in order onto the first eleven constants, -2 (0xFE as received) onto
     * Next_log, and anything else onto Inconnue. The delay is stored raw and signed.
     */
    public Log(byte errorType, long error_delay) {
        mErrorDelay = error_delay;

        switch (errorType) {

            case 1:
                mErrorType = TypeErreur.Reset;
                break;
            case 0:
                mErrorType = TypeErreur.Phase_Error;
                break;
            case 2:
                mErrorType = TypeErreur.Bluetooth;
                break;
            case 3:
                mErrorType = TypeErreur.SX1232;
                break;
            case 4:
                mErrorType = TypeErreur.Relay;
                break;
            case 5:
                mErrorType = TypeErreur.Audio_HW;
                break;
            case 6:
                mErrorType = TypeErreur.Alive;
                break;
            case 7:
                mErrorType = TypeErreur.Alive_set;
                break;
            case 8:
                mErrorType = TypeErreur.Flash_ext;
                break;
            case 9:
                mErrorType = TypeErreur.Rtcc;
                break;
            case 10:
                mErrorType = TypeErreur.Supply;
                break;
            case -2:
                mErrorType = TypeErreur.Next_log;
                break;
            default:
                mErrorType = TypeErreur.Inconnue;
                break;
        }
    }

    public void setDetail(byte detail) {
        this.detail = detail;
    }

    public void setGeneration(PojoCarte.Generation generation) {
        this.generation = generation;
    }

    /**
     * Reads the stored delay as an unsigned 32-bit count: a negative value gains 2^32, so -1
     * yields 4294967295, while 1000 stays 1000.
     */
    public long getErrorDelay() {
        if (mErrorDelay < 0 ){
            return 4294967296L +  mErrorDelay;
        }
        return mErrorDelay;
    }

    /**
     * Retourne la chaîne qui indique le délai écoulé depuis l'incident.
     * @return la chaîne qui indique le délai écoulé depuis l'incident.
     */
    private String getDelayString() {
        // NAVIGUEOX entries carry an absolute time, and every other generation carries a duration
        // since the event.
        switch (generation) {

            case NAVIGUEOX:
                return getTimestampString();


            default:
                return getElapsedString();
        }

    }

    private String getTimestampString() {
        // Uses the raw delay as epoch milliseconds, without the unsigned correction used for
        // elapsed times.
        Date d = new Date(mErrorDelay);

        return DATE_FORMAT.format(d);
    }

    /**
     * Corrects the delay to unsigned as getErrorDelay does, then splits it into days, hours,
     * minutes, seconds and milliseconds by repeated remainder and division, with no zero padding.
     * Example: 90061001 gives ms 1 and leaves 90061 s, which gives 1 s and leaves 1501 min, then 1
     * min and 25 h, then 1 h and 1 day, so the text is 1J1:1:1.1 - .
     */
    private String getElapsedString() {
        String ret;
        long temp=mErrorDelay;
        if (temp<0) temp=4294967296L+temp;
        int ms = (int) (temp % 1000);
        temp = (temp - ms) / 1000;
        int seconds = (int) (temp % 60);
        temp = (temp - seconds) / 60;
        int minutes = (int) (temp % 60);
        temp = (temp - minutes) / 60;
        int hours = (int) (temp % 24);
        temp = (temp - hours) / 24;
        int days = (int) temp;
        ret = days + "J" + hours + ":" + minutes + ":" + seconds + "." + ms + " - ";
        return ret;
    }

    /**
     * Défini si le log est autorisé à être affiché, en fonction du type d'erreur
     * et de la génération de boitier.
     * @return vrai si le log est cohérent pour le boitier OC actuel
     */
    public boolean isDisplayAllowed() {
        // Only EOPLUS entries are filtered, and every other generation shows all entries.
        boolean allowed = true;

        if (generation == PojoCarte.Generation.EOPLUS) {
            switch (mErrorType) {
                case Phase_Error:
                case Bluetooth:
                case SX1232:
                case Audio_HW:
                case Flash_ext:
                case Rtcc:
                case Supply:
                    allowed = true;
                    break;
                // Reset is shown only for detail codes 0, 1, 2, 3, 4, 6, 8 and 10. Codes 5, 7, 9
                // and all others are hidden.
                case Reset:
                    if (detail == 0
                            || detail == 1
                            || detail == 2
                            || detail == 3
                            || detail == 4
                            || detail == 6
                            || detail == 8
                            || detail == 10) {
                        allowed = true;
                    } else {
                        allowed = false;
                    }
                    break;
                // Relay is not listed above, so it also reaches default and is hidden on EOPLUS.
                case Alive:
                case Alive_set:
                case Next_log:
                case Inconnue:
                default:
                    allowed = false;
                    break;
            }
        }
        else {
            allowed = true;
        }
        return allowed;
    }

    /**
     * Retourne la chaîne indiquant le type d'erreur.
     * @return la chaîne indiquant le type d'erreur.
     */
    private Object getErrorMessage() {

        // Joins a type prefix with a text chosen by the detail byte. A detail code without a text
        // gives an empty detail, so the prefix still appears.
        String ret;
        switch (mErrorType) {

            case Phase_Error:
                // Phase_Error, Alive, Alive_set and Next_log print the detail byte as a signed
                // decimal, so 0xFF prints as -1.
                ret = "Phase ERROR sur phase " + Byte.toString(detail) + " ";
                break;
            case Reset:
                // Reset takes its text from getPhaseErrorDetail, which has texts for codes 0 to 8.
                ret = "Reset : " + getPhaseErrorDetail() + " ";
                break;
            case Bluetooth:
                ret = "Bluetooth : " + getBluetoothErrorDetail() + " ";
                break;
            case SX1232:
                ret = "Chip radio SX1232 : " + getSX1232ErrorDetail() + " ";
                break;
            case Relay:
                ret = "Relais : " + getRelayErrorDetail() + " ";
                break;
            case Audio_HW:
                ret = "Chaîne audio : " + getAudioErrorDetail() + " ";
                break;
            case Alive:
                ret = "Compteur de trae vide " + Byte.toString(detail) + " ";
                break;
            case Alive_set:
                ret = "Nouvelle valeur de la trame de vie, en min. " + Byte.toString(detail) + " ";
                break;
            case Flash_ext:
                ret = getFlashErrorDetail(detail) + " ";
                break;
            case Rtcc:
                ret = getRtccErrorDetail(detail) + " ";
                break;
            case Supply:
                ret = getSupplyErrorDetail(detail) + " ";
                break;
            case Next_log:
                ret = "Prochain emplacement disponible pour les Logs. " + Byte.toString(detail) + " ";
                break;
            default:
                ret = "Erreur inconnue ";
                break;
        }

        return ret;
    }

    private String getPhaseErrorDetail() {
        String ret;
        switch (detail) {
            case 0:
                ret = "Raison inconnue";
                break;
            case 1:
                ret = "Reset Watchdog";
                break;
            case 2:
                ret = "Reset software";
                break;
            case 3:
                ret = "Mise sous tension de la carte";
                break;
            case 4:
                ret = "Défaillance de l'alimentation";
                break;
            case 5:
                ret = "Sémaphore de la tâche audio bloqué";
                break;
            case 6:
                ret = "Flash firmware";
                break;
            case 7:
                ret = "Dépassement mémoire";
                break;
            case 8:
                ret = "SAFE";
                break;
            default:
                ret = "";
                break;
        }
        return ret;
    }

    private String getAudioErrorDetail() {
        String ret;
        switch (detail) {
            case 0:
                ret = "Défaut sur ampli de puissance";
                break;
            case 1:
                ret = "Défaut haut-parleur";
                break;
            case 2:
                ret = "Source du défaut inconnue";
                break;
            case 3:
                ret = "Le défaut a disparu";
                break;
            default:
                ret = "";
                break;
        }
        return ret;
    }

    private String getRelayErrorDetail() {
        String ret;
        switch (detail) {
            case 0:
                ret = "Défaut détecté lors du dernier test";
                break;
            case 1:
                ret = "Défaut disparu";
                break;
            default:
                ret = "";
                break;
        }
        return ret;
    }

    private String getSX1232ErrorDetail() {
        String ret;
        switch (detail) {
            case 0:
                ret = "Pas de réponse lors du dernier test";
                break;
            case 1:
                ret = "Défaut disparu";
                break;
            default:
                ret = "";
                break;
        }
        return ret;
    }

    private String getBluetoothErrorDetail() {
        String ret;
        switch (detail) {
            case 0:
                ret = "Pas de réponse lors du dernier test";
                break;
            case 1:
                ret = "Défaut disparu";
                break;
            default:
                ret = "";
                break;
        }
        return ret;
    }

    /**
     * For elapsed times the time part already ends in " - ", and the added space separates it from
     * the message.
     */
    public String getString() {
        return getDelayString() + " " + getErrorMessage();
    }


    /**
     * Extrait le timestamp au format long des 7 octets.
     * @param b  les bytes extraits de l'ESPC.
     *           Les 7 premiers octets encodent le timestamp.
     * @return le timestamp, en int long.
     */
    public static long getTimestamp(byte[] b) {
        // Returns 0 when fewer than seven bytes are given. Otherwise it reads seconds, minutes,
        // hours, day, month and two-digit year from bytes 0, 1, 2, 4, 5 and 6.
        long ret = 0;

        if (b.length < 7) {
            return 0;
        }

        int s = b[0];
        int mn = b[1];
        int h = b[2];
        int w = b[3];
        int d = b[4];
        int m = b[5];
        int y = b[6];

        // Builds the time in the default time zone, with the month reduced by one because Calendar
        // months start at 0. Example: 30, 15, 10, any, 25, 12, 23 gives 25 December 2023 at
        // 10:15:30.000 local time.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, y + 2000);
        c.set(Calendar.MONTH, m - 1);
        c.set(Calendar.DAY_OF_MONTH, d);
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, mn);
        c.set(Calendar.SECOND, s);
        // getInstance starts from the current instant, so milliseconds are cleared to keep the
        // result in whole seconds.
        c.set(Calendar.MILLISECOND, 0);
        ret = c.getTimeInMillis();
        // Both verbose logs are for diagnosis only, and the return value is read again from the
        // same calendar.
        android.util.Log.v(TAG, "Calendar " + c);

        Date d2 = new Date(ret);
        android.util.Log.v(TAG, "format " + DATE_FORMAT.format(d2));

        return c.getTimeInMillis();
    }

    /**
     * The flash, RTCC and supply texts are chosen from the byte passed in, which getErrorMessage
     * takes from detail. Unknown codes give an empty string.
     */
    private String getFlashErrorDetail(byte b) {
        String ret;
        switch (b) {
            case 0:
                ret = "La mémoire Flash n'a pas répondu lors du dernier test";
                break;
            case 1:
                ret = "Erreur au montage du FileSystem - Header corrompu";
                break;
            case 2:
                ret = "Erreur au montage du FileSystem - Erreur de création du FSys Tree";
                break;
            case 3:
                ret = "Erreur au montage du FileSystem - Erreur CRC sur fichier audio";
                break;
            case 4:
                ret = "Flash - Le défaut a disparu";
                break;
            default:
                ret = "";
                break;
        }
        return ret;
    }

    private String getRtccErrorDetail(byte b) {
        String ret;
        switch (b) {
            case 0:
                ret = "Le module RTCC n'a pas répondu lors du dernier test";
                break;
            case 1:
                ret = "RTCC - Le défaut a disparu";
                break;
            default:
                ret = "";
                break;
        }
        return ret;
    }

    private String getSupplyErrorDetail(byte b) {
        String ret;
        switch (b) {
            case 0:
                ret = "La consommation sur le 12V est anormale";
                break;
            case 1:
                ret = "Supply - Le défaut a disparu";
                break;
            default:
                ret = "";
                break;
        }
        return ret;
    }


}
