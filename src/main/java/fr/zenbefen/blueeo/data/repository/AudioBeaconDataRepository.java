/*
 * Serves audio beacon reads and writes as RxJava Observables backed by AudioBeaconDataSource. Each
 * public call opens a fresh data source, does one operation at once, closes it, and then copies
 * the database file to sncf.db in the app's files directory, so the exported copy is refreshed
 * after reads as well as writes. The work runs before the Observable is built, so subscribers only
 * receive the finished result. Exceptions from the data source are thrown from the call itself
 * rather than emitted.
 */
package fr.zenbefen.blueeo.data.repository;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.google.common.base.Optional;

import fr.zenbefen.blueeo.data.repository.datasource.AudioBeaconDataSource;
import fr.zenbefen.blueeo.domain.eop.AudioBeacon;
import fr.zenbefen.blueeo.domain.repository.AudioBeaconsRepository;

import io.reactivex.Observable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class AudioBeaconDataRepository implements AudioBeaconsRepository {

    private final Context context;
    private final String TAG = AudioBeaconDataRepository.class.getName();

    @Inject
    public AudioBeaconDataRepository(Context context) {
        this.context = context;
    }

    @Override
    public Observable<AudioBeacon> createAudioBeacon(AudioBeacon audioBeacon) {

        AudioBeaconDataSource dataSource = null;

        try {
            dataSource = new AudioBeaconDataSource(context);
            dataSource.open();
            AudioBeacon result = dataSource.createAudioBeacon(audioBeacon);
            // A null result from the data source becomes an empty Observable, so subscribers see
            // completion with no item.
            if (result != null) {
                return Observable.just(result);
            }
            return Observable.empty();
        } finally {
            // The null check covers a failure in the constructor. Otherwise the export runs after
            // close, even when the operation threw.
            if (dataSource != null) {
                dataSource.close();
                copydDB();
            }

        }

    }

    /**
     * Always emits exactly one Optional, present or absent, so callers must check isPresent rather
     * than rely on an empty stream.
     */
    @Override
    public Observable<Optional<AudioBeacon>> getAudioBeaconByMac(String mac) {

        AudioBeaconDataSource dataSource = null;

        try {
            dataSource = new AudioBeaconDataSource(context);
            dataSource.open();
            Optional<AudioBeacon> result = dataSource.getAudioBeaconByMac(mac);
            if (result.isPresent()) {
                return Observable.just(result);
            }
            return Observable.just(Optional.<AudioBeacon>absent());

        } finally {
            if (dataSource != null) {
                dataSource.close();
                copydDB();
            }

        }

    }

    /**
     * Behaves like getAudioBeaconByMac but looks the beacon up by idble, always emitting one
     * Optional.
     */
    @Override
    public Observable<Optional<AudioBeacon>> getAudioBeaconByIdble(Long idble) {
        AudioBeaconDataSource dataSource = null;

        try {
            dataSource = new AudioBeaconDataSource(context);
            dataSource.open();
            Optional<AudioBeacon> result = dataSource.getAudioBeaconByIdble(idble);
            if (result.isPresent()) {
                return Observable.just(result);
            }
            return Observable.just(Optional.<AudioBeacon>absent());
        } finally {
            if (dataSource != null) {
                dataSource.close();
                copydDB();
            }
        }
    }

    /**
     * Uses the one-argument updateAudioBeacon; a null result gives an empty Observable.
     */
    @Override
    public Observable<AudioBeacon> updateBeacon(AudioBeacon audioBeacon) {
        AudioBeaconDataSource dataSource = null;

        try {
            dataSource = new AudioBeaconDataSource(context);

            dataSource.open();
            AudioBeacon result = dataSource.updateAudioBeacon(audioBeacon);
            if (result != null) {
                return Observable.just(result);
            }
            return Observable.empty();
        } finally {
            if (dataSource != null) {
                dataSource.close();
                copydDB();
            }

        }
    }

    @Override
    public Observable<List<AudioBeacon>> getAudionBeaconByZone(String zone) {
        throw new UnsupportedOperationException();
    }

    /**
     * Insert-or-update keyed on idble. An existing row is updated through the two-argument
     * updateAudioBeacon with false, and otherwise a new row is created. The lookup and the write
     * share one open data source.
     */
    @Override
    public Observable<AudioBeacon> saveAudioBeacon(AudioBeacon audioBeacon) {
        AudioBeaconDataSource dataSource = null;

        try {
            dataSource = new AudioBeaconDataSource(context);

            dataSource.open();
            if (dataSource.getAudioBeaconByIdble(audioBeacon.getIdble()).isPresent()) {
                AudioBeacon result = dataSource.updateAudioBeacon(audioBeacon, false);
                if (result != null) {
                    return Observable.just(result);
                }
                return Observable.empty();
            } else {
                AudioBeacon result = dataSource.createAudioBeacon(audioBeacon);
                if (result != null) {
                    return Observable.just(result);
                }
                return Observable.empty();
            }

        } finally {
            if (dataSource != null) {
                dataSource.close();
                copydDB();
            }

        }
    }

    /**
     * Always emits one list; an empty result becomes the immutable Collections.emptyList.
     */
    @Override
    public Observable<List<AudioBeacon>> getAudioBeaconByTime(Long time) {
        AudioBeaconDataSource dataSource = null;

        try {
            dataSource = new AudioBeaconDataSource(context);
            dataSource.open();
            List<AudioBeacon> result = dataSource.getAudioBeaconByTime(time);
            if (!result.isEmpty()) {
                return Observable.just(result);
            }
            return Observable.just(Collections.<AudioBeacon>emptyList());
        } finally {
            if (dataSource != null) {
                dataSource.close();
                copydDB();
            }
        }
    }

    // Copies the beacon database into the app's private files directory
    private void copydDB() {
        try {

            // Opens a separate data source only to learn the database file path, and closes it
            // before copying.
            AudioBeaconDataSource dataSource = new AudioBeaconDataSource(context);
            dataSource.open();
            String dbPath = dataSource.getPath();
            dataSource.close();


            String exportDBName = "sncf.db";
            Log.v(TAG, "exportDBName " + exportDBName);

            File sd = context.getFilesDir();

            File finalDB = new File(sd, exportDBName);
            // Deleting first means the previous export is replaced as a whole.
            if(finalDB.exists()) {
                finalDB.delete();
            }
            FileOutputStream destination = new FileOutputStream(finalDB);
            FileInputStream source = new FileInputStream(new File(dbPath));

            byte[] buffer = new byte[1024];

            int bytesReaded;
            // Copies in chunks of up to 1024 bytes until read reports end of file.
            while ((bytesReaded = source.read(buffer)) > 0) {
                destination.write(buffer, 0, bytesReaded);
            }
            source.close();
            destination.flush();
            destination.close();

            Log.v(TAG, "DB Copied ok");
        } catch (Exception e) {
            Log.w(TAG, "erreur innatendue ", e);
        }
    }

}
