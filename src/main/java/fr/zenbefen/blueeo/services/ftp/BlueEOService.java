/*
 * Same fields as BlueEO plus voices, filled from a blueeoservice element.
 */
package fr.zenbefen.blueeo.services.ftp;

public class BlueEOService {
    public String AndroidMin;
    public String AndroidMax;
    public String Version;
    public String Voices;
    public String Apk;
    public String Md5;
}
