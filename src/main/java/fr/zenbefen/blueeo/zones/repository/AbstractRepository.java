/*
 * Base class for the API repositories. It holds the context, the Retrofit builder and the OAuth
 * repository. It wraps each request observable so that, when the current token is not valid, a new
 * token is fetched and saved first. Subclasses build their request with Observable.create and pass
 * it through authenticate before returning it.
 */
package fr.zenbefen.blueeo.zones.repository;

import android.content.Context;

import fr.zenbefen.blueeo.zones.net.MyMovEOApi;
import fr.zenbefen.blueeo.zones.net.RetrofitBuilder;

import io.reactivex.Observable;

public abstract class AbstractRepository {
    /**
     * HTTP status codes that the subclasses compare response codes against.
     */
    public final static int OK = 200;
    public final static int NO_CONTENT = 204;
    public final static int NOT_MODIFIED = 304;

    protected final Context context;
    protected final RetrofitBuilder retrofitBuilder;
    protected final OAuthrepository oAuthrepository;

    public AbstractRepository(Context context, RetrofitBuilder retrofitBuilder, OAuthrepository oAuthrepository) {
        this.context = context;
        this.retrofitBuilder = retrofitBuilder;
        this.oAuthrepository = oAuthrepository;
    }

    /**
     * The validity check runs when this method is called, not when the result is subscribed, so a
     * token that expires in between is not refreshed here. The token request is chosen by the
     * builder's API interface: MyMovEOApi gets the MyMovEO token request, and any other interface
     * gets the audio beacon one.
     */
    protected <T> Observable<T> authenticate(Observable<T> actionObservable) {
        Observable<T> observable;

        // Without a valid token, fetch and store a new one before running the action
        if (oAuthrepository.validetoken())
            observable = actionObservable;
        else if (retrofitBuilder.apiInterface == MyMovEOApi.class)
            observable = oAuthrepository.getTokenMyMovEO(retrofitBuilder)
                    .flatMap(s -> {
                        oAuthrepository.save((fr.zenbefen.blueeo.zones.OAuthToken) s);
                        return actionObservable;
                    });
        else
            observable = oAuthrepository.getTokenAudioBeacon(retrofitBuilder)
                    .flatMap(s -> {
                        oAuthrepository.save((fr.zenbefen.blueeo.zones.OAuthToken) s);
                        return actionObservable;
                    });
        return observable;
    }
}
