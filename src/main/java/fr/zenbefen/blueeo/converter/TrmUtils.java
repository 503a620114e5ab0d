/*
 * Holds one lazily created instance that exposes two native conversion steps from the Wav2Trm
 * library, WAV to Opus and Opus to TRM.
 */
package fr.zenbefen.blueeo.converter;

public class TrmUtils {
    static {
        System.loadLibrary("Wav2Trm");
    }
    private volatile static TrmUtils mInstance = null;
    public static TrmUtils getInstance(){
        // Double-checked locking: the volatile field makes an instance built inside the lock
        // visible to threads that skip the lock.
        if (mInstance == null){
            synchronized (syncRoot){
                if (mInstance == null){
                    mInstance = new TrmUtils();
                }
            }
        }
        return mInstance;
    }
    /**
     * Constructeur privé
     */
    private TrmUtils(){}

    private static Object syncRoot = new Object();

    /**
     * Both take an argv-style array with the tool name first and return an int from the native
     * side.
     */
    public native int wavtoopus(String[] args);
    public native int opustotrm(String[] args);
}
