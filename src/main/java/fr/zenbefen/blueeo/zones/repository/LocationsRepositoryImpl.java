/*
 * Wraps blocking Retrofit calls to the zones server in RxJava Observables, reaching the server
 * through RetrofitBuilder. Each public method builds a lazy Observable that runs on subscription:
 * it checks connectivity, sends one request against the root URI, and turns the HTTP status into
 * either one emission plus completion or an error. Each of these Observables first goes through
 * authenticate, which fetches and saves a token when the current one is not valid. Most failure
 * statuses revoke the stored token through OAuthrepository, so token state is shared between
 * authenticate and every request method.
 */
package fr.zenbefen.blueeo.zones.repository;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import fr.zenbefen.blueeo.zones.AudioBeacon;
import fr.zenbefen.blueeo.zones.Zone;
import fr.zenbefen.blueeo.zones.exception.HttpException;
import fr.zenbefen.blueeo.zones.exception.NetworkConnectionException;
import fr.zenbefen.blueeo.zones.exception.NoResultException;
import fr.zenbefen.blueeo.zones.net.RetrofitBuilder;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.io.IOException;
import java.security.AccessControlException;
import java.util.List;

import javax.inject.Singleton;

import retrofit2.Call;
import retrofit2.Response;

@Singleton
public class LocationsRepositoryImpl implements LocationsRepository {

    private final String TAG = LocationsRepositoryImpl.class.getName();

    private final Context context;
    /**
     * Supplies the connectivity check, the OAuth-enabled client and the root URI, which is passed
     * as the first argument to every endpoint.
     */
    private final RetrofitBuilder retrofitBuilder;
    /**
     * Holds the token: authenticate checks and replaces it, and the request methods revoke it on
     * failure.
     */
    private final OAuthrepository oAuthrepository;

    public LocationsRepositoryImpl(Context context, RetrofitBuilder retrofitBuilder, OAuthrepository oAuthrepository) {
        this.context = context;
        this.retrofitBuilder = retrofitBuilder;
        this.oAuthrepository = oAuthrepository;
    }

    @Override
    public Observable<List<fr.zenbefen.blueeo.zones.Location>> getLocations(Location location) {
        // Observable.create defers all of this to subscription, and call.execute() blocks. The
        // subscriber must therefore use a background scheduler, because Android rejects network
        // I/O on the main thread. An IOException thrown by execute escapes the lambda, and RxJava
        // delivers it as onError.
        return authenticate(Observable.create((ObservableEmitter<List<fr.zenbefen.blueeo.zones.Location>> emitter) -> {
            // Connectivity is checked before any call is built. An offline subscriber gets
            // NetworkConnectionException, and the token is left untouched.
            if (retrofitBuilder.isThereInternetConnection()){
                // The request carries the latitude and longitude of the given Location, which must
                // be non-null.
                Call<List<fr.zenbefen.blueeo.zones.Location>> call = retrofitBuilder.getOAuthClient()
                        .listLocations(retrofitBuilder.getRootUri(), location.getLatitude(), location.getLongitude());

                Log.i(TAG , call.request().toString());

                retrofit2.Response<List<fr.zenbefen.blueeo.zones.Location>> locationsResponse = call.execute();
                if (locationsResponse.code() == 200){

                    List<fr.zenbefen.blueeo.zones.Location> locations = locationsResponse.body();
                    Log.w(TAG,"Appel réussi, locations : "+ locations.size());
                    // onNext followed by onComplete, so each subscription yields exactly one list.
                    emitter.onNext(locations);
                    emitter.onComplete();

                } else {
                    // Any status other than 200, such as 404 or 500, revokes the token and is
                    // reported as AccessControlException, not as an HTTP error with its code.
                    oAuthrepository.revokeToken();
                    Log.w(TAG,"Echec appel serveur, réponse "+ locationsResponse.code());
                    emitter.onError(new AccessControlException("Access Denied"));
                }

            } else {
                emitter.onError(new NetworkConnectionException());
            }

        }));
    }

    @Override
    public Observable<List<AudioBeacon>> getAudionBeaconByZone(String id) {
        // Same flow and status mapping as getLocations, keyed by the zone id string; the list body
        // is emitted as received.
        return authenticate(Observable.create((ObservableEmitter<List<AudioBeacon>> emitter) -> {
            if (retrofitBuilder.isThereInternetConnection()){
                Call<List<AudioBeacon>> call = retrofitBuilder.getOAuthClient()
                        .getBeaconsByZone(retrofitBuilder.getRootUri(), id);

                Log.i(TAG , call.request().toString());

                retrofit2.Response<List<AudioBeacon>> response = call.execute();
                if (response.code() == 200){

                    emitter.onNext(response.body());
                    emitter.onComplete();

                } else {
                    oAuthrepository.revokeToken();
                    Log.w(TAG,"Echec appel serveur, réponse "+ response.code());
                    emitter.onError(new AccessControlException("Access Denied"));
                }

            } else {
                emitter.onError(new NetworkConnectionException());
            }

        }));
    }

    @Override
    public Observable<AudioBeacon> createAudioBeacon(AudioBeacon audioBeacon){
        // Sends the beacon as the request body and, on 200, emits the beacon returned by the
        // server and logs its id.
        return authenticate(Observable.create((ObservableEmitter<AudioBeacon> emitter) -> {
            if (retrofitBuilder.isThereInternetConnection()){
                Call<AudioBeacon> call = retrofitBuilder.getOAuthClient()
                        .createAudioBeacon(retrofitBuilder.getRootUri(),audioBeacon);

                Log.i(TAG , call.request().toString());

                retrofit2.Response<AudioBeacon> audioBeaconResponse = call.execute();
                if (audioBeaconResponse.code() == 200){

                    AudioBeacon newAudioBeacon =audioBeaconResponse.body();
                    Log.w(TAG,"Appel réussi, Beacon ID : "+ newAudioBeacon.getId());
                    emitter.onNext(newAudioBeacon);
                    emitter.onComplete();

                } else {
                    oAuthrepository.revokeToken();
                    Log.w(TAG,"Echec appel serveur, réponse "+ audioBeaconResponse.code());
                    emitter.onError(new AccessControlException("Access Denied"));
                }

            } else {
                emitter.onError(new NetworkConnectionException());
            }

        }));

    }

    @Override
    public Observable<AudioBeacon> getAudioBeaconByMac(String mac){

          return authenticate(Observable.create((ObservableEmitter<AudioBeacon> emitter) -> {
            if (retrofitBuilder.isThereInternetConnection()){
                Call<AudioBeacon> call = retrofitBuilder.getOAuthClient()
                            .getAudioBeaconByMac(retrofitBuilder.getRootUri(),mac);

                    Log.i(TAG , call.request().toString());

                    retrofit2.Response<AudioBeacon> audioBeaconResponse = call.execute();
                    if (audioBeaconResponse.code() == 200){

                        emitter.onNext(audioBeaconResponse.body());
                        emitter.onComplete();

                    } else if (audioBeaconResponse.code() == 204 || audioBeaconResponse.code() == 304) {
                        // Here 204 or 304 means no beacon matched the MAC. The caller gets
                        // NoResultException and the token is kept. For example, 204 gives
                        // NoResultException, while 401 revokes the token and gives
                        // AccessControlException.
                        emitter.onError(new NoResultException());
                    } else {
                        oAuthrepository.revokeToken();
                        Log.w(TAG, "Echec appel serveur, réponse " + audioBeaconResponse.code());
                        emitter.onError(new AccessControlException("Access Denied"));
                    }


            } else {
                emitter.onError(new NetworkConnectionException());
            }

        }));

    }
    @Override
    public Observable<AudioBeacon> getAudioBeaconByIdble(Long idble) {
        // Same status mapping as getAudioBeaconByMac, looking the beacon up by its numeric idble
        // instead of its MAC.
        return authenticate(Observable.create((ObservableEmitter<AudioBeacon> emitter) -> {
            if (retrofitBuilder.isThereInternetConnection()){
                Call<AudioBeacon> call = retrofitBuilder.getOAuthClient()
                        .getAudioBeaconByIdble(retrofitBuilder.getRootUri(),idble);

                Log.i(TAG , call.request().toString());

                retrofit2.Response<AudioBeacon> audioBeaconResponse = call.execute();
                if (audioBeaconResponse.code() == 200){

                    emitter.onNext(audioBeaconResponse.body());
                    emitter.onComplete();

                } else if (audioBeaconResponse.code() == 204 || audioBeaconResponse.code() == 304) {
                    emitter.onError(new NoResultException());
                } else {
                    oAuthrepository.revokeToken();
                    Log.w(TAG, "Echec appel serveur, réponse " + audioBeaconResponse.code());
                    emitter.onError(new AccessControlException("Access Denied"));
                }

            } else {
                emitter.onError(new NetworkConnectionException());
            }

        }));

    }

    @Override
    public Observable<List<Zone>> getZones() {
        return authenticate(Observable.create((ObservableEmitter<List<Zone>> emitter) -> {
            if (retrofitBuilder.isThereInternetConnection()){
                Call<List<Zone>> call = retrofitBuilder.getOAuthClient()
                        .listzones(retrofitBuilder.getRootUri());

                Log.i(TAG , call.request().toString());

                retrofit2.Response<List<Zone>> locationsResponse = call.execute();
                // The status is logged before branching, so every outcome, failures included,
                // shows its code.
                Log.i(TAG ,""+locationsResponse.code());

                if (locationsResponse.code() == 200){

                    List<Zone> zones = locationsResponse.body();
                    Log.w(TAG,"Appel réussi, zones : "+ zones);
                    emitter.onNext(zones);
                    emitter.onComplete();

                } else {
                    oAuthrepository.revokeToken();
                    Log.w(TAG,"Echec appel serveur, réponse "+ locationsResponse.code());
                    emitter.onError(new AccessControlException("Access Denied"));
                }

            } else {
                emitter.onError(new NetworkConnectionException());
            }

        }));
    }

    @Override
    public Observable<Zone> zoneResponse(String mac) {
        // Unlike the other methods, this one separates 403 from other failures and catches
        // IOException itself instead of letting it escape the lambda.
        return authenticate(Observable.create((ObservableEmitter<Zone> emitter) ->
        {

            if (retrofitBuilder.isThereInternetConnection()) {
                Call<Zone> call = retrofitBuilder.getOAuthClient()
                        .listzonesParMac(retrofitBuilder.getRootUri(),mac);

                Log.i(TAG, call.request().toString());

                try {
                    Response<Zone> zoneResponse = call.execute();

                    switch (zoneResponse.code()){
                        case 200:
                            Zone zone = zoneResponse.body();
                            Log.i(TAG, "Appel réussi, locations : " + zone.getName());
                            emitter.onNext(zone);
                            emitter.onComplete();
                            break;
                        // 304 and 204 share the no-result error, and the token is not revoked.
                        case 304:
                        case 204:
                            emitter.onError(new NoResultException());
                            break;
                        // Only 403 revokes the token in this method. Any other unexpected code,
                        // for example 500, becomes HttpException(500) and leaves the token in
                        // place.
                        case 403:
                            oAuthrepository.revokeToken();
                            Log.e(TAG, "Echec authorisation " + zoneResponse.code());
                            emitter.onError(new AccessControlException("Access Denied"));
                            // return and break both end the lambda here, since nothing follows the
                            // switch.
                            return;
                        default:
                            Log.e(TAG, "Echec appel serveur, réponse " + zoneResponse.code());
                            emitter.onError(new HttpException(zoneResponse.code()));
                            return;

                    }

                } catch (IOException exp) {
                    // Connection and I/O failures from execute reach the subscriber unchanged
                    // rather than as AccessControlException.
                    emitter.onError(exp);
                }
            } else{
                emitter.onError(new NetworkConnectionException());
            }
        }));
    }


    @Override
    public Observable<Zone> updateZone(Zone zone) {
        return authenticate(Observable.create((ObservableEmitter<Zone> emitter) -> {
            if (retrofitBuilder.isThereInternetConnection()){
                // zone.getId() must be set: its string form is the path id, and a null id throws
                // inside the lambda, which RxJava turns into onError.
                Call<Zone> call = retrofitBuilder.getOAuthClient()
                        .updateZone(retrofitBuilder.getRootUri(),zone.getId().toString(),zone);


                retrofit2.Response<Zone> zoneResponse = call.execute();
                if (zoneResponse.code() == 200){

                    Zone newZone =zoneResponse.body();
                    Log.w(TAG,"Appel réussi, Beacon ID : "+ newZone.getId());
                    emitter.onNext(newZone);
                    emitter.onComplete();

                } else {
                    oAuthrepository.revokeToken();
                    Log.w(TAG,"Echec appel serveur, réponse "+ zoneResponse.code());
                    emitter.onError(new AccessControlException("Access Denied"));
                }

            } else {
                emitter.onError(new NetworkConnectionException());
            }

        }));

    }

    @Override
    public Observable<Void> deleteZone(Zone zone) {
       // Observable<Void> cannot carry an item, so success is signalled by onComplete alone.
       // Subscribers must react in onComplete, not onNext.
       return authenticate(Observable.create((ObservableEmitter<Void> emitter) -> {
            if (retrofitBuilder.isThereInternetConnection()){
                Call<Void> call = retrofitBuilder.getOAuthClient()
                        .deleteZone(retrofitBuilder.getRootUri(),zone.getId().toString());

                retrofit2.Response<Void> response= call.execute();
                // Only 200 counts as deleted; any other code, 204 included, takes the
                // revoke-and-deny branch.
                if (response.code() == 200){
                    Log.w(TAG,"Appel réussi, Zone supprimée ");
                    emitter.onComplete();

                } else {
                    oAuthrepository.revokeToken();
                    Log.w(TAG,"Echec appel serveur, réponse "+ response.code());
                    emitter.onError(new AccessControlException("Access Denied"));
                }

            } else {
                emitter.onError(new NetworkConnectionException());
            }

        }));
    }

    @Override
    public Observable<AudioBeacon> updateBeacon(AudioBeacon audioBeacon) {
        return authenticate(Observable.create((ObservableEmitter<AudioBeacon> emitter) -> {
            if (retrofitBuilder.isThereInternetConnection()){
                // The path id and the request body come from the same beacon, whose id must be
                // non-null.
                Call<AudioBeacon> call = retrofitBuilder.getOAuthClient()
                        .updateBeacon(retrofitBuilder.getRootUri(),audioBeacon.getId().toString(),audioBeacon);

                Log.i(TAG , call.request().toString());

                retrofit2.Response<AudioBeacon> audioBeaconResponse = call.execute();
                if (audioBeaconResponse.code() == 200){

                    AudioBeacon newAudioBeacon =audioBeaconResponse.body();
                    Log.w(TAG,"Appel réussi, Beacon ID : "+ newAudioBeacon.getId());
                    emitter.onNext(newAudioBeacon);
                    emitter.onComplete();

                } else {
                    oAuthrepository.revokeToken();
                    Log.w(TAG,"Echec appel serveur, réponse "+ audioBeaconResponse.code());
                    emitter.onError(new AccessControlException("Access Denied"));
                }

            } else {
                emitter.onError(new NetworkConnectionException());
            }

        }));
    }

    @Override
    public Observable<Zone> createZoneBeacon(Zone zone) {
        // Posts the zone and, on 200, emits the zone returned by the server.
        return authenticate(Observable.create((ObservableEmitter<Zone> emitter) -> {
            if (retrofitBuilder.isThereInternetConnection()){
                Call<Zone> call = retrofitBuilder.getOAuthClient()
                        .createZone(retrofitBuilder.getRootUri(),zone);

                Log.i(TAG , call.request().toString());

                retrofit2.Response<Zone> zoneResponse = call.execute();
                if (zoneResponse.code() == 200){

                    Zone newZone =zoneResponse.body();
                    Log.w(TAG,"Appel réussi, Beacon ID : "+ newZone.getId());
                    emitter.onNext(newZone);
                    emitter.onComplete();

                } else {
                    oAuthrepository.revokeToken();
                    Log.w(TAG,"Echec appel serveur, réponse "+ zoneResponse.code());
                    emitter.onError(new AccessControlException("Access Denied"));
                }

            } else {
                emitter.onError(new NetworkConnectionException());
            }

        }));
    }


    /**
     * Decides when the method is called, not at subscription, whether a token is needed. A valid
     * token returns the request unchanged; otherwise the request is chained after getToken. Raw
     * types let one helper serve every element type, and the result emits whatever
     * originalObservable emits.
     */
    private Observable authenticate (Observable originalObservable){
        if (oAuthrepository.validetoken()){
            return originalObservable;
        } else {
            // save runs before flatMap hands back originalObservable, so the request is subscribed
            // only after the new token is stored. If getToken fails, flatMap passes its error to
            // the caller and the request never runs.
            return oAuthrepository.getToken(retrofitBuilder).flatMap(oAuthToken -> {
                oAuthrepository.save(oAuthToken);
                return originalObservable;
            });
        }
    }
}
