/*
 * A bound service that converts the file at a given path with a Converter it creates in onCreate,
 * then reports the produced file's path through a caller-supplied callback. Clients bind, get the
 * instance through LocalBinder.getService and call startConverting. The converter calls are made
 * directly inside startConverting, and the callback fires only after they return.
 */
package fr.zenbefen;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import fr.zenbefen.blueeo.converter.Converter;

import java.io.File;

/**
 * Service qui lance le traitement
 */
public class ConverterService extends Service {

    /**
     * The same binder is returned to every client; it only hands back this service instance.
     */
    private final IBinder mBinder = new LocalBinder();

    private Converter mConverter;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class LocalBinder extends Binder {

        public ConverterService getService() {
            return ConverterService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mConverter = new Converter();
    }

    /**
     * Holds the callback of the most recent startConverting call; each call overwrites it.
     */
    OnFileConverted callback;

    /**
     * Picks the conversion from the type. For TOUS both conversions run but result stays null, so
     * no callback is made.
     */
    public void startConverting(OnFileConverted c, String filePath, Converter.Type type) {
        callback = c;
        File fileToCompress = new File(filePath);
        File result = null;
        switch(type) {
            case TRM :
                result = mConverter.convertToTrm(fileToCompress, getApplicationContext());
                break;
            case MP3 :
                result = mConverter.convertToMp3(fileToCompress, getApplicationContext());
                break;
            case TOUS :
                // Both conversions are run, no single resulting file is reported
                mConverter.convertToTrm(fileToCompress, getApplicationContext());
                mConverter.convertToMp3(fileToCompress, getApplicationContext());
                break;
        }
        // The callback is skipped when none was given or when the chosen conversion returned null.
        if(callback != null && result != null) {
            callback.onFileCreated(result.getPath());
        }
    }

    public interface OnFileConverted {
        void onFileCreated(String filePath);
    }
}
