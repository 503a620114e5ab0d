/*
 * Fetches the locations near a latitude and longitude from the REST API. The request runs
 * synchronously inside Observable.create and goes through authenticate, so a token is obtained
 * first when one is needed.
 */
package fr.zenbefen.blueeo.zones.repository;

import android.content.Context;
import android.util.Log;

import fr.zenbefen.blueeo.domain.eop.Location;
import fr.zenbefen.blueeo.domain.repository.LocationsRepository;
import fr.zenbefen.blueeo.zones.exception.NetworkConnectionException;
import fr.zenbefen.blueeo.zones.net.RestApi;
import fr.zenbefen.blueeo.zones.net.RetrofitBuilder;

import io.reactivex.Observable;

import java.security.AccessControlException;
import java.util.List;

import javax.inject.Singleton;

import retrofit2.Call;
import retrofit2.Response;

@Singleton
public class LocationsApiRepositoryImpl extends AbstractRepository implements LocationsRepository {


    private final String TAG = LocationsApiRepositoryImpl.class.getName();

    public LocationsApiRepositoryImpl(Context context, RetrofitBuilder retrofitBuilder, OAuthrepository oAuthrepository) {
        super(context, retrofitBuilder, oAuthrepository);
    }

    @Override
    public Observable<List<Location>> getLocations(double lat, double lng) {

        Observable<List<Location>> listLocationObservable =
                Observable.create(emitter -> {
                            // When offline, no request is sent and NetworkConnectionException is
                            // emitted.
                            if (retrofitBuilder.isThereInternetConnection()) {
                                Call<List<Location>> listCall =
                                        ((RestApi) retrofitBuilder.getOAuthClient()).listLocations(retrofitBuilder.getRootUri(), lat, lng);

                                Log.i(TAG, listCall.request().toString());

                                // A transport failure thrown by execute leaves the lambda and
                                // reaches the subscriber as onError.
                                final Response<List<Location>> listResponse = listCall.execute();
                                if (listResponse.code() == OK) {
                                    List<Location> result = listResponse.body();
                                    // result.size() dereferences the body, so a 200 with an empty
                                    // body ends in onError with a NullPointerException through
                                    // Observable.create. The count is logged at warning level even
                                    // on success.
                                    Log.w(TAG, "Appel réussi, locations : " + result.size());
                                    emitter.onNext(result);
                                    emitter.onComplete();
                                } else {
                                    oAuthrepository.revokeToken();
                                    Log.w(TAG, "Echec appel serveur, réponse " + listResponse.code());
                                    emitter.onError(new AccessControlException("Access Denied"));
                                }

                            } else {
                                emitter.onError(new NetworkConnectionException());
                            }
                        }
                );

        return authenticate(listLocationObservable);
    }
}
