/*
 * Plain holder for one application entry read from the update XML.
 */
package fr.zenbefen.blueeo.services.ftp;

public class BlueEO {
    public String AndroidMin;
    public String AndroidMax;
    public String Version;
    public String Apk;
    public String Md5;
}
