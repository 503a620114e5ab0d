/*
 * Sends and reads MyMovEO beacons through the MyMovEOApi client. The client is cast to MyMovEOApi,
 * the interface for which authenticate requests the MyMovEO token. Writes go in batches: the
 * single-beacon update delegates to the batch POST and then stamps the beacon locally. Reads by
 * time map 204 and 304 to an empty list, while any other non-200 code revokes the token and
 * errors.
 */
package fr.zenbefen.blueeo.zones.repository;

import android.content.Context;
import android.util.Log;

import com.google.common.collect.Lists;

import fr.zenbefen.blueeo.domain.eop.MyMovEOBeacon;
import fr.zenbefen.blueeo.domain.repository.MyMovEOBeaconRepository;
import fr.zenbefen.blueeo.zones.exception.NetworkConnectionException;
import fr.zenbefen.blueeo.zones.net.MyMovEOApi;
import fr.zenbefen.blueeo.zones.net.RetrofitBuilder;

import io.reactivex.Observable;

import java.security.AccessControlException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.inject.Singleton;

import retrofit2.Call;
import retrofit2.Response;

@Singleton
public class MyMovEOApiRepositoryImpl extends AbstractRepository implements MyMovEOBeaconRepository {


    private final String TAG = MyMovEOApiRepositoryImpl.class.getName();

    public MyMovEOApiRepositoryImpl(Context context, RetrofitBuilder retrofitBuilder, OAuthrepository oAuthrepository) {
        super(context, retrofitBuilder, oAuthrepository);
    }

    @Override
    public Observable<MyMovEOBeacon> createMyMovEOBeacon(MyMovEOBeacon myMovEOBeacon) {
        // Thrown directly from the method call, before any observable exists, so callers get the
        // exception synchronously rather than through onError.
        throw new UnsupportedOperationException();
    }

    @Override
    public Observable<MyMovEOBeacon> getMyMovEOByIdble(Long idble) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Observable<MyMovEOBeacon> updateMyMovEOBeacon(MyMovEOBeacon myMovEOBeacon) {
        // The count returned by the server is ignored. The update date is set only after the POST
        // succeeded, so the posted beacon still carried its previous date and only the emitted
        // instance has the new one. For example, a beacon last stamped yesterday is sent with
        // yesterday's date and emitted with the current time.
        return updateMyMovEOBeacons(Lists.newArrayList(myMovEOBeacon))
                .flatMap(updated -> {
                    myMovEOBeacon.setDtMaj(new Date(System.currentTimeMillis()));
                    return Observable.just(myMovEOBeacon);
                });
    }

    @Override
    public Observable<Integer> updateMyMovEOBeacons(Collection<MyMovEOBeacon> beacons) {
        return authenticate(
                Observable.create(emitter -> {
                    if (retrofitBuilder.isThereInternetConnection()) {
                        final Response<Integer> listResponse = ((MyMovEOApi) retrofitBuilder.getOAuthClient())
                                .postBeacons(retrofitBuilder.getRootUri(), beacons).execute();

                        if (listResponse.code() == OK) {
                            emitter.onNext(listResponse.body());
                            emitter.onComplete();
                        } else {
                            oAuthrepository.revokeToken();
                            emitter.onError(new AccessControlException("Echec appel serveur, réponse " + listResponse.code()));
                        }

                    } else {
                        emitter.onError(new NetworkConnectionException());
                    }
                })
        );
    }

    @Override
    public Observable<List<MyMovEOBeacon>> getMyMovEOBeaconByTime(Long l) {
        return authenticate(Observable.create(emitter -> {
            if (retrofitBuilder.isThereInternetConnection()) {
                Call<List<MyMovEOBeacon>> listCall =
                        ((MyMovEOApi) retrofitBuilder.getOAuthClient()).getByTime(retrofitBuilder.getRootUri(), l);

                Log.i(TAG, listCall.request().toString());

                // execute blocks the subscribing thread, and Observable.create delivers any
                // IOException it throws as onError.
                final Response<List<MyMovEOBeacon>> listResponse = listCall.execute();

                if (listResponse.code() == OK) {
                    emitter.onNext(listResponse.body());
                    emitter.onComplete();
                } else if (listResponse.code() == NO_CONTENT || listResponse.code() == NOT_MODIFIED) {
                    emitter.onNext(Collections.<MyMovEOBeacon>emptyList());
                    emitter.onComplete();
                } else {
                    oAuthrepository.revokeToken();
                    Log.w(TAG, "Echec appel serveur, réponse " + listResponse.code());
                    emitter.onError(new AccessControlException("Access Denied"));
                }

            } else {
                emitter.onError(new NetworkConnectionException());
            }
        }));
    }
}
