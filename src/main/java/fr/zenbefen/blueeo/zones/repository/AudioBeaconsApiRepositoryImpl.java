/*
 * Reads and writes audio beacons through the REST API, with one Retrofit call per subscription.
 * Each public method builds an Observable.create body that checks connectivity, runs the call
 * synchronously and maps the status code to items or an error. It then hands that observable to
 * authenticate. A status outside the accepted ones revokes the stored token before the error is
 * emitted. The private fetch helpers apply the same rule by throwing AccessControlException, which
 * the public methods turn into onError.
 */
package fr.zenbefen.blueeo.zones.repository;

import android.content.Context;
import android.util.Log;

import com.google.common.base.Optional;

import fr.zenbefen.blueeo.domain.eop.AudioBeacon;
import fr.zenbefen.blueeo.domain.repository.AudioBeaconsRepository;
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
public class AudioBeaconsApiRepositoryImpl extends AbstractRepository implements AudioBeaconsRepository {


    private final String TAG = AudioBeaconsApiRepositoryImpl.class.getName();

    public AudioBeaconsApiRepositoryImpl(Context context, RetrofitBuilder retrofitBuilder, OAuthrepository oAuthrepository) {
        super(context, retrofitBuilder, oAuthrepository);
    }

    @Override
    public Observable<List<AudioBeacon>> getAudionBeaconByZone(String text) {

        Observable<List<AudioBeacon>> listAudioMarkerObservable =
                Observable.create(emitter -> {
                            // Without a connection no request is made, and the subscriber receives
                            // NetworkConnectionException.
                            if (retrofitBuilder.isThereInternetConnection()) {
                                Call<List<AudioBeacon>> listCall =
                                        ((RestApi) retrofitBuilder.getOAuthClient()).getBeaconsByZone(retrofitBuilder.getRootUri(), text);

                                Log.i(TAG, listCall.request().toString());

                                // execute blocks the subscribing thread. An IOException thrown
                                // here escapes the lambda, and Observable.create delivers it as
                                // onError.
                                final Response<List<AudioBeacon>> listResponse = listCall.execute();

                                // Every code other than 200, 204 included, revokes the token and
                                // fails with a generic "Access Denied"; the actual code appears
                                // only in the log.
                                if (listResponse.code() == OK) {
                                    emitter.onNext(listResponse.body());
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

        return authenticate(listAudioMarkerObservable);
    }

    @Override
    public Observable<AudioBeacon> saveAudioBeacon(final AudioBeacon audioBeacon) {
        // Upserts by idble. The server is asked for a beacon with the same idble. If one exists,
        // its server id is copied onto the given beacon so the update targets that record;
        // otherwise the beacon is created. In the update case the given object is mutated.
        return authenticate(
                Observable.create(emitter -> {
                    if (retrofitBuilder.isThereInternetConnection()) {
                        try {
                            // A 204 or 304 here yields absent and leads to creation. Any other
                            // non-200 code throws and reaches the catch below.
                            Optional<AudioBeacon> beacon = this.fetchRemote(audioBeacon.getIdble());
                            if (beacon.isPresent()) {
                                audioBeacon.setId(beacon.get().getId());
                                emitter.onNext(this.fetchUpdate(audioBeacon).get());
                                emitter.onComplete();
                            } else {
                                emitter.onNext(this.fetchCreate(audioBeacon).get());
                                emitter.onComplete();
                            }
                        } catch (AccessControlException ex) {
                            emitter.onError(ex);
                        }
                    } else {
                        emitter.onError(new NetworkConnectionException());
                    }
                })
        );
    }

    @Override
    public Observable<AudioBeacon> updateBeacon(AudioBeacon audioBeacon) {
        return authenticate(
                Observable.create(emitter -> {
                    if (retrofitBuilder.isThereInternetConnection()) {
                        try {
                            Optional<AudioBeacon> created = this.fetchUpdate(audioBeacon);
                            // With an empty body nothing is emitted, yet the stream still
                            // completes, so subscribers may see completion without an item.
                            if (created.isPresent())
                                emitter.onNext(created.get());
                            emitter.onComplete();
                        } catch (AccessControlException ex) {
                            emitter.onError(ex);
                        }
                    } else {
                        emitter.onError(new NetworkConnectionException());
                    }
                })
        );
    }

    @Override
    public Observable<AudioBeacon> createAudioBeacon(final AudioBeacon audioBeacon) {
        return authenticate(
                Observable.create(emitter -> {
                    if (retrofitBuilder.isThereInternetConnection()) {
                        try {
                            Optional<AudioBeacon> created = this.fetchCreate(audioBeacon);
                            if (created.isPresent())
                                emitter.onNext(created.get());
                            emitter.onComplete();
                        } catch (AccessControlException ex) {
                            emitter.onError(ex);
                        }
                    } else {
                        emitter.onError(new NetworkConnectionException());
                    }
                })
        );
    }

    /**
     * Sends the beacon through createAudioBeacon. Only 200 counts as success; any other code
     * revokes the token and throws with the code in the message. A 200 with no body returns
     * absent.
     */
    private Optional<AudioBeacon> fetchCreate(AudioBeacon audioBeacon) throws IOException, AccessControlException {
        Response<AudioBeacon> beaconResponse = ((RestApi) retrofitBuilder.getOAuthClient()).createAudioBeacon(retrofitBuilder.getRootUri(), audioBeacon).execute();
        if (beaconResponse.code() != OK) {
            oAuthrepository.revokeToken();
            throw new AccessControlException("Echec appel serveur, réponse " + beaconResponse.code());
        }
        return Optional.fromNullable(beaconResponse.body());
    }

    /**
     * The beacon must already carry its server id, which becomes the path argument through
     * toString. A null id fails with NullPointerException before any request is sent.
     */
    private Optional<AudioBeacon> fetchUpdate(AudioBeacon audioBeacon) throws IOException, AccessControlException {
        Response<AudioBeacon> beaconResponse = ((RestApi) retrofitBuilder.getOAuthClient()).
                updateBeacon(retrofitBuilder.getRootUri(), audioBeacon.getId().toString(), audioBeacon, true).
                execute();
        if (beaconResponse.code() != OK) {
            oAuthrepository.revokeToken();
            throw new AccessControlException("Echec appel serveur, réponse " + beaconResponse.code());
        }
        return Optional.fromNullable(beaconResponse.body());
    }

    /**
     * Maps the lookup by idble to three outcomes: 200 gives the body (absent if it is null), 204
     * or 304 give absent, and any other code revokes the token and throws. For example, a 404
     * throws, while a 204 lets saveAudioBeacon go on to create the beacon.
     */
    private Optional<AudioBeacon> fetchRemote(Long idble) throws IOException, AccessControlException {

        Optional<AudioBeacon> beacon = Optional.absent();

        Response<AudioBeacon> listResponse = ((RestApi) retrofitBuilder.getOAuthClient()).
                getAudioBeaconByIdble(retrofitBuilder.getRootUri(), idble).
                execute();

        if (listResponse.code() == OK)
            beacon = Optional.fromNullable(listResponse.body());
        else if (listResponse.code() != NO_CONTENT && listResponse.code() != NOT_MODIFIED) {
            oAuthrepository.revokeToken();
            throw new AccessControlException("Echec appel serveur, réponse " + listResponse.code());
        }
        return beacon;
    }

    /**
     * The timestamp is sent as its decimal string, so 1500 becomes "1500". l must not be null,
     * since toString is called on it.
     */
    @Override
    public Observable<List<AudioBeacon>> getAudioBeaconByTime(Long l) {
        Observable<List<AudioBeacon>> listAudioMarkerObservable = Observable.create(emitter -> {
            if (retrofitBuilder.isThereInternetConnection()) {
                Call<List<AudioBeacon>> listCall =
                        ((RestApi) retrofitBuilder.getOAuthClient()).getBeaconsByTime(retrofitBuilder.getRootUri(), l.toString());

                Log.i(TAG, listCall.request().toString());

                final Response<List<AudioBeacon>> listResponse = listCall.execute();

                if (listResponse.code() == OK) {
                    emitter.onNext(listResponse.body());
                    emitter.onComplete();
                } else if (listResponse.code() == NO_CONTENT || listResponse.code() == NOT_MODIFIED) {
                    emitter.onNext(Collections.<AudioBeacon>emptyList());
                    emitter.onComplete();
                } else {
                    oAuthrepository.revokeToken();
                    emitter.onError(new AccessControlException("Echec appel serveur, réponse " + listResponse.code()));
                }

            } else {
                emitter.onError(new NetworkConnectionException());
            }
        });

        return authenticate(listAudioMarkerObservable);
    }

    @Override
    public Observable<Optional<AudioBeacon>> getAudioBeaconByMac(String mac) {
        Observable<Optional<AudioBeacon>> listAudioMarkerObservable =
                Observable.create(emitter -> {
                            if (retrofitBuilder.isThereInternetConnection()) {
                                Call<AudioBeacon> listCall =
                                        ((RestApi) retrofitBuilder.getOAuthClient()).getAudioBeaconByMac(retrofitBuilder.getRootUri(), mac);

                                Log.i(TAG, listCall.request().toString());

                                final Response<AudioBeacon> listResponse = listCall.execute();

                                // Same status mapping as fetchRemote, but as stream events: 200
                                // emits the beacon, 204 or 304 emit absent, and any other code
                                // revokes the token and fails with "Access Denied".
                                if (listResponse.code() == OK) {
                                    emitter.onNext(Optional.of(listResponse.body()));
                                    emitter.onComplete();
                                } else if (listResponse.code() != NO_CONTENT && listResponse.code() != NOT_MODIFIED) {
                                    oAuthrepository.revokeToken();
                                    Log.w(TAG, "Echec appel serveur, réponse " + listResponse.code());
                                    emitter.onError(new AccessControlException("Access Denied"));
                                } else {
                                    emitter.onNext(Optional.<AudioBeacon>absent());
                                    emitter.onComplete();
                                }

                            } else {
                                emitter.onError(new NetworkConnectionException());
                            }
                        }
                );

        return authenticate(listAudioMarkerObservable);
    }

    @Override
    public Observable<Optional<AudioBeacon>> getAudioBeaconByIdble(Long idble) {
        Observable<Optional<AudioBeacon>> listAudioMarkerObservable =
                Observable.create(emitter -> {
                            if (retrofitBuilder.isThereInternetConnection()) {
                                Call<AudioBeacon> listCall =
                                        ((RestApi) retrofitBuilder.getOAuthClient()).getAudioBeaconByIdble(retrofitBuilder.getRootUri(), idble);

                                Log.i(TAG, listCall.request().toString());

                                final Response<AudioBeacon> listResponse = listCall.execute();

                                if (listResponse.code() == OK) {
                                    emitter.onNext(Optional.of(listResponse.body()));
                                    emitter.onComplete();
                                } else if (listResponse.code() != NO_CONTENT && listResponse.code() != NOT_MODIFIED) {
                                    oAuthrepository.revokeToken();
                                    Log.w(TAG, "Echec appel serveur, réponse " + listResponse.code());
                                    emitter.onError(new AccessControlException("Access Denied"));
                                } else {
                                    emitter.onNext(Optional.<AudioBeacon>absent());
                                    emitter.onComplete();
                                }

                            } else {
                                emitter.onError(new NetworkConnectionException());
                            }
                        }
                );

        return authenticate(listAudioMarkerObservable);
    }

}
