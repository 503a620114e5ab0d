/*
 * Wraps a shared MyMovEODataStore so each call opens it, performs one create, lookup or update,
 * closes it and returns the outcome as an RxJava Observable. Because the store instance is
 * injected and kept across calls, each method first checks isOpened and emits a SQLException error
 * instead of opening it a second time. That early return happens before the try block, so the
 * store is then left open for whoever opened it. All work runs when the method is called, not on
 * subscription.
 */
package fr.zenbefen.blueeo.data.repository;

import android.content.Context;

import com.google.common.base.Optional;

import fr.zenbefen.blueeo.data.repository.datasource.MyMovEODataStore;
import fr.zenbefen.blueeo.domain.eop.MyMovEOBeacon;
import fr.zenbefen.blueeo.domain.repository.MyMovEOBeaconRepository;

import io.reactivex.Observable;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * {@link MyMovEOBeaconRepository} for retrieving MyMovEO beacon data.
 */
public class MyMovEODataRepository implements MyMovEOBeaconRepository {

    /**
     * Shared by every method; its open or closed state is what each method checks before using it.
     */
    private MyMovEODataStore myMovEODataStore;
    private Context context;

    @Inject
    public MyMovEODataRepository(Context context, MyMovEODataStore myMovEODataStore) {
        this.context = context;
        this.myMovEODataStore = myMovEODataStore;
    }

    /**
     * Emits the stored beacon as returned by the store, or completes with no item when the store
     * returns null.
     */
    @Override
    public Observable<MyMovEOBeacon> createMyMovEOBeacon(MyMovEOBeacon movEOBeacon) {
        final Observable<MyMovEOBeacon> mymovEOBeaconE = Observable.empty();
        if (myMovEODataStore.isOpened()) {
            return Observable.error(new SQLException("DB already opened"));
        }
        try {
            myMovEODataStore.open();
            MyMovEOBeacon myMovEOBeaconCreated = myMovEODataStore.createMyMovEOBeacon(movEOBeacon);
            if (myMovEOBeaconCreated != null) {
                return Observable.just(myMovEOBeaconCreated);
            }
            return mymovEOBeaconE;
        } finally {
            // Runs on every path inside the try, including when the store throws, so the store is
            // closed after a failed create as well.
            myMovEODataStore.close();
        }
    }

    /**
     * An absent Optional from the store becomes an empty Observable; a present value is emitted
     * once.
     */
    @Override
    public Observable<MyMovEOBeacon> getMyMovEOByIdble(Long idBle) {
        final Observable<MyMovEOBeacon> mymovEOBeaconE = Observable.empty();
        if (myMovEODataStore.isOpened()) {
            return Observable.error(new SQLException("DB already opened"));
        }
        try {
            myMovEODataStore.open();
            Optional<MyMovEOBeacon> myMovEOBeacon = myMovEODataStore.getMyMovEOByIdble(idBle);
            if (myMovEOBeacon.isPresent()) {
                return Observable.just(myMovEOBeacon.get());
            }
            return mymovEOBeaconE;
        } finally {
            myMovEODataStore.close();
        }
    }

    @Override
    public Observable<MyMovEOBeacon> updateMyMovEOBeacon(MyMovEOBeacon movEOBeacon) {
        final Observable<MyMovEOBeacon> mymovEOBeaconE = Observable.empty();
        if (myMovEODataStore.isOpened()) {
            return Observable.error(new SQLException("DB already opened"));
        }
        try {
            myMovEODataStore.open();
            MyMovEOBeacon myMovEOBeaconUpdated = myMovEODataStore.updateMyMovEOBeacon(movEOBeacon);
            if (myMovEOBeaconUpdated != null) {
                return Observable.just(myMovEOBeaconUpdated);
            }
            return mymovEOBeaconE;
        } finally {
            myMovEODataStore.close();
        }
    }

    /**
     * Opens the store once for the whole batch and counts only updates that returned a non-null
     * beacon; for example three beacons with one null result emit 2. An empty collection emits 0.
     */
    @Override
    public Observable<Integer> updateMyMovEOBeacons(Collection<MyMovEOBeacon> movEOBeacons) {
        if (myMovEODataStore.isOpened()) {
            return Observable.error(new SQLException("DB already opened"));
        }
        try {
            myMovEODataStore.open();
            int nbUpdated = 0;
            MyMovEOBeacon myMovEOBeaconUpdated;
            for (MyMovEOBeacon beacon:movEOBeacons) {
                myMovEOBeaconUpdated = myMovEODataStore.updateMyMovEOBeacon(beacon);
                if (myMovEOBeaconUpdated!=null) {
                    nbUpdated += 1;
                }
            }
            return Observable.just(nbUpdated);
        } finally {
            myMovEODataStore.close();
        }
    }

    /**
     * Unlike the single-beacon methods, always emits one list, an empty one when nothing matches,
     * so subscribers get an item either way.
     */
    @Override
    public Observable<List<MyMovEOBeacon>> getMyMovEOBeaconByTime(Long time) {
        final Observable<List<MyMovEOBeacon>> mymovEOBeaconE = Observable.empty();
        if (myMovEODataStore.isOpened()) {
            return Observable.error(new SQLException("DB already opened"));
        }
        try {
            myMovEODataStore.open();
            List<MyMovEOBeacon> myMovEOBeaconList = myMovEODataStore.getMyMovEOBeaconByTime(time);
            if (!myMovEOBeaconList.isEmpty()) {
                return Observable.just(myMovEOBeaconList);
            }
            return Observable.just(Collections.emptyList());
        } finally {
            myMovEODataStore.close();
        }
    }
}
