/*
 * Implements the zone repository on top of a REST API through Retrofit. Each public operation
 * builds a deferred Observable, hands it to the inherited authenticate, and on subscription first
 * checks connectivity, then runs a blocking call on the OAuth client. On unexpected status codes
 * most paths call oAuthrepository.revokeToken, which removes the stored access token, before
 * signalling AccessControlException. The private fetchRemote, fetchCreate and fetchUpdate perform
 * single calls and throw instead of emitting, which lets save chain a lookup with either a create
 * or an update.
 */
package fr.zenbefen.blueeo.zones.repository;

import android.content.Context;
import android.util.Log;

import com.google.common.base.Optional;

import fr.zenbefen.blueeo.domain.eop.Zone;
import fr.zenbefen.blueeo.domain.repository.ZonesRepository;
import fr.zenbefen.blueeo.zones.exception.HttpException;
import fr.zenbefen.blueeo.zones.exception.NetworkConnectionException;
import fr.zenbefen.blueeo.zones.net.RestApi;
import fr.zenbefen.blueeo.zones.net.RetrofitBuilder;

import io.reactivex.Observable;

import java.io.IOException;
import java.security.AccessControlException;
import java.util.Collections;
import java.util.List;

import javax.inject.Singleton;

import retrofit2.Call;
import retrofit2.Response;

@Singleton
public class ZonesApiRepositoryImpl extends AbstractRepository implements ZonesRepository{

    private final String TAG = ZonesApiRepositoryImpl.class.getName();

    public ZonesApiRepositoryImpl(Context context, RetrofitBuilder retrofitBuilder, OAuthrepository oAuthrepository) {
        super(context, retrofitBuilder, oAuthrepository);
    }

    @Override
    public Observable<List<Zone>> getZones() {
        // The request is repeated on every subscription; nothing is cached between calls.
        return authenticate(Observable.create(emitter -> {
                if (retrofitBuilder.isThereInternetConnection()) {
                    // getOAuthClient is cast to RestApi, so a builder for another API type fails
                    // with ClassCastException at subscription time, which reaches onError.
                    Call zoneCall = ((RestApi)retrofitBuilder.getOAuthClient()).listzones(retrofitBuilder.getRootUri());

                    Log.i(TAG, zoneCall.request().toString()) ;

                    Response<List<Zone>> response = zoneCall.execute();
                    Log.i(TAG, ""+response.code());
                    if(response.code() == 200){
                        List<Zone> zones = response.body();
                        Log.w(TAG,"Appel réussi, zones : "+zones);
                        emitter.onNext(zones);
                        emitter.onComplete();
                    }else{
                        // Any code other than 200, server errors included, clears the stored
                        // access token.
                        oAuthrepository.revokeToken();
                        Log.w(TAG,"Echec appel serveur, réponse " + response.code());
                        emitter.onError(new AccessControlException("Access Denied"));
                    }
                } else {
                    emitter.onError(new NetworkConnectionException());
                }
        }));
    }

    @Override
    public Observable<List<Zone>> getZonesByTime(Long time) {
        return authenticate(Observable.create(emitter -> {
            if (!retrofitBuilder.isThereInternetConnection()) {
                emitter.onError(new NetworkConnectionException());
                return;
            }
            // time is sent as its decimal string; a null time throws NullPointerException inside
            // the lambda, which reaches onError.
            Call zoneCall = ((RestApi)retrofitBuilder.getOAuthClient()).getZonesByTime(retrofitBuilder.getRootUri(), time.toString());

            Log.i(TAG, zoneCall.request().toString()) ;

            Response<List<Zone>> response = zoneCall.execute();
            if(response.code() == 200){
                    List<Zone> zones = response.body();
                    emitter.onNext(zones);
                    emitter.onComplete();
            } else if((response.code() == 204 || response.code() == 304)) {
                    emitter.onNext(Collections.emptyList());
                    emitter.onComplete();
            }
            else {
                    oAuthrepository.revokeToken();
                    emitter.onError(new AccessControlException("Echec appel serveur, réponse " + response.code()));
            }

        }));
    }

    @Override
    public Observable<Optional<Zone>> zoneResponse(String mac_address) {
        return authenticate(Observable.create(emitter -> {
            if (retrofitBuilder.isThereInternetConnection()) {
                Call zoneCall = ((RestApi)retrofitBuilder.getOAuthClient()).listzonesParMac(retrofitBuilder.getRootUri(), mac_address);

                Log.i(TAG, zoneCall.request().toString()) ;
                // IOException is caught here and passed to onError explicitly; the other methods
                // let it propagate out of the lambda.
                try {
                    Response<Zone> response = zoneCall.execute();
                    switch (response.code()) {
                        case 200:
                            Zone zone = response.body();
                            // A 200 with no body makes getName throw NullPointerException, which
                            // reaches onError.
                            Log.i(TAG, "Appel réussi, locations : " + zone.getName());
                            emitter.onNext(Optional.of(zone));
                            emitter.onComplete();
                            break;
                        case 204:
                        case 304:
                            emitter.onNext(Optional.absent());
                            emitter.onComplete();
                            break;
                        // Only 403 clears the token here; every other unexpected code emits
                        // HttpException carrying the status and leaves the token stored.
                        case 403:
                            oAuthrepository.revokeToken();
                            Log.e(TAG, "Echec authorisation " + response.code());
                            emitter.onError(new AccessControlException("Access Denied"));
                            break;
                        default:
                            Log.e(TAG, "Echec appel serveur, réponse " + response.code());
                            emitter.onError(new HttpException(response.code()));
                            break;
                    }
                    }catch (IOException e){
                    emitter.onError(e);
                }
            } else {
                emitter.onError(new NetworkConnectionException());
            }
        }));
    }

    @Override
    public Observable<Zone> updateZone(Zone zone) {
        return authenticate(Observable.create(emitter -> {
            if (!retrofitBuilder.isThereInternetConnection()) {
                emitter.onError(new NetworkConnectionException());
                return;
            }
            try {

                // fetchUpdate either returns a present value or throws; only
                // AccessControlException is caught, so an IOException leaves the lambda and
                // reaches onError.
                Optional<Zone> mopt = fetchUpdate(zone);
                if(mopt.isPresent())
                  emitter.onNext(mopt.get());

                emitter.onComplete();
            } catch (AccessControlException e) {
                emitter.onError(e);
            }
        }));
    }

    private Optional<Zone> fetchUpdate(Zone zone) throws IOException  {
        // zone.getId() must be non-null, otherwise toString throws NullPointerException.
        Call<Zone> carcall= ((RestApi)retrofitBuilder.getOAuthClient()).updateZone(retrofitBuilder.getRootUri(), zone.getId().toString(), zone);

        Response<Zone> response = carcall.execute();
        if(response.code() == 200){
            // Optional.of throws NullPointerException if a 200 arrives with no body.
            return Optional.of(response.body()) ;
        }
        else {
            oAuthrepository.revokeToken();
            throw new AccessControlException("Echec appel serveur, réponse " + response.code());
        }
    }

    @Override
    public Observable<Void> deleteZone(Zone zone) {
        return authenticate(Observable.create(emitter -> {
            if (retrofitBuilder.isThereInternetConnection()) {
                Call zoneCall = ((RestApi)retrofitBuilder.getOAuthClient()).deleteZone(retrofitBuilder.getRootUri(), zone.getId().toString());
                Response zonesdel = zoneCall.execute();
                // Every code but 200, including 204, counts as failure and clears the token;
                // success completes without emitting, since the type is Void.
                if(zonesdel.code()!=200) {
                oAuthrepository.revokeToken();
                    Log.w(TAG, "Echec appel serveur, réponse " + zonesdel.code());
                emitter.onError(new AccessControlException("Access Denied"));
                }else {
                    Log.w(TAG,"Appel réussi, Zone supprimée ");
                emitter.onComplete();
                }
            } else {
                emitter.onError(new NetworkConnectionException());
            }
        }));
    }


    @Override
    public Observable<Zone> save(Zone zone) {
        return authenticate(Observable.create(emitter -> {
            if (!retrofitBuilder.isThereInternetConnection()) {
                emitter.onError(new NetworkConnectionException());
                return;
            }
            try {
                // Update when the zone already exists remotely, otherwise create it
                Optional<Zone> offzn = fetchRemote(zone.getId());
                if (offzn.isPresent()) {
                    // Copies the server's id onto the caller's zone object before updating, so the
                    // argument is modified.
                    zone.setId(offzn.get().getId());
                    emitter.onNext(fetchUpdate(zone).get())  ;
                    emitter.onComplete();
                } else {
                    // If the server answers 200 with no body, get() on the absent Optional throws
                    // IllegalStateException, which reaches onError.
                    emitter.onNext(fetchCreate(zone).get());
                    emitter.onComplete();
                }
            } catch (AccessControlException e) {
                emitter.onError(e);
            }
        }));
    }

    private Optional<Zone> fetchRemote(Long id) throws IOException  {

        // Long.toString unboxes id, so a null id throws NullPointerException.
        final Call carcall= ((RestApi)retrofitBuilder.getOAuthClient()).getZone(retrofitBuilder.getRootUri(), Long.toString(id));

        Log.i(TAG, carcall.request().toString());

        Response<Zone> response = carcall.execute();
        Optional<Zone> zone;
            // 304 is not treated as no content here; it falls to the default branch and clears the
            // token.
            switch (response.code()) {
                case 204:
                    zone = Optional.absent();
                    break;
                case 200:
                    zone = Optional.fromNullable(response.body()) ;
                    break;
                default:
                    oAuthrepository.revokeToken();
                    throw new AccessControlException("Echec appel serveur, réponse " + response.code());
            }

        return zone;
    }

    @Override
    public Observable<Zone> createZoneBeacon(Zone zone) {
        return authenticate(Observable.create(emitter -> {
            if (!retrofitBuilder.isThereInternetConnection()) {
                emitter.onError(new NetworkConnectionException());
                return;
            }
                try {
                    // fetchCreate returns absent when a 200 has no body; the stream then completes
                    // without emitting any zone.
                    Optional<Zone> mopt = fetchCreate(zone);
                    if(mopt.isPresent())
                       emitter.onNext(mopt.get());
                    emitter.onComplete();
                } catch (AccessControlException e) {
                    emitter.onError(e);
                }
        }));
    }

    private Optional<Zone> fetchCreate(Zone zone) throws IOException  {

        Call<Zone> carcall= ((RestApi)retrofitBuilder.getOAuthClient()).createZone(retrofitBuilder.getRootUri(), zone);

        Log.i(TAG, carcall.request().toString());

        Response<Zone> response = carcall.execute();
        Optional <Zone> created;

        // Only 200 counts as created; any other code, 201 included, clears the token and throws.
        switch (response.code()){
            case 200:
                created = Optional.fromNullable(response.body());
                break;
            default:
                oAuthrepository.revokeToken();
                throw new AccessControlException("Echec appel serveur, réponse " + response.code());
        }
        return created;
    }
}
