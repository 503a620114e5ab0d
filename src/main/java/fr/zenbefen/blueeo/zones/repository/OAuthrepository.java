/*
 * Stores an OAuth token in a private SharedPreferences file, rebuilds it with an expiry check, and
 * requests new tokens from a server with the client_credentials grant. save writes the access
 * token, type, scope and an absolute expiry instant under key names supplied by TokenPreferences,
 * and create reads them back. The stored expiry entry is the marker that a token was ever saved:
 * without it create returns absent and revokeToken does nothing. validetoken relies on create, and
 * revokeToken and an expired create both blank only the access token, so the other fields stay
 * readable.
 */
package fr.zenbefen.blueeo.zones.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.base.Optional;

import fr.zenbefen.blueeo.zones.OAuthToken;
import fr.zenbefen.blueeo.zones.exception.NetworkConnectionException;
import fr.zenbefen.blueeo.zones.net.MyMovEOApi;
import fr.zenbefen.blueeo.zones.net.RestApi;
import fr.zenbefen.blueeo.zones.net.RetrofitBuilder;
import fr.zenbefen.blueeo.zones.net.TokenPreferences;

import io.reactivex.Observable;

import java.security.AccessControlException;

import javax.inject.Singleton;

import retrofit2.Call;
import retrofit2.Response;

@Singleton
public class OAuthrepository {
    private static final String TAG = OAuthrepository.class.getName();

    private static final String OAUTH_SHARED_PREFERENCE_NAME = "OAuthPrefs";

    private final Context context;

    private final TokenPreferences tokenPreferences;

    public OAuthrepository(Context context, TokenPreferences tokenPreferences ) {
        this.context = context;
        this.tokenPreferences = tokenPreferences;
    }

    public void save(OAuthToken OAuthToken){
        Log.i(TAG, "Savng the following element " + OAuthToken);
        long now = System.currentTimeMillis();
        // getExpiresIn is taken as seconds and turned into an absolute epoch time in milliseconds,
        // e.g. now = 1_000_000 and expiresIn = 3600 gives 4_600_000; the 1000L keeps the product
        // in long arithmetic so large lifetimes do not overflow int.
        long expiredAfter = now + OAuthToken.getExpiresIn() * 1000L;

        SharedPreferences sp =
                context.getSharedPreferences(OAUTH_SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = sp.edit();
        spEditor.putString(tokenPreferences.getKey(), OAuthToken.getAccessToken());
        spEditor.putString(tokenPreferences.getType(), OAuthToken.getTokenType());
        spEditor.putLong(tokenPreferences.getExpiredAfter(), expiredAfter);
        spEditor.putString(tokenPreferences.getScope(), OAuthToken.getScope());
        // commit writes synchronously, so a create called right after this sees the new values.
        spEditor.commit();
    }

    public void revokeToken() {
        SharedPreferences sp =
                context.getSharedPreferences(OAUTH_SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Writing null through the editor removes the access token entry, while type, scope and
        // expiry remain, so create still returns a present token but with no access token.
        if (sp.contains(tokenPreferences.getExpiredAfter())) {
            SharedPreferences.Editor spEditor = sp.edit();
            spEditor.putString(tokenPreferences.getKey(), null);
            spEditor.commit();
        }
    }

    public Optional<OAuthToken> create() {
        SharedPreferences sp =
                context.getSharedPreferences(OAUTH_SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (sp.contains(tokenPreferences.getExpiredAfter())) {
            Log.i(TAG, "sp.contains(SP_TOKEN_EXPIRED_AFTER)");

            long expiredAfter = sp.getLong(tokenPreferences.getExpiredAfter(), 0);
            long now = System.currentTimeMillis();
            // A stored 0, or an entry that reads back as the default 0, counts as expired; now
            // equal to expiredAfter is still valid.
            if (expiredAfter != 0 && now <= expiredAfter) {
                Log.i(TAG, "NOT (expiredAfter==0||now<expiredAfter) current case, token is valid");
                OAuthToken OAuthToken = new OAuthToken();

                OAuthToken.setAccessToken(sp.getString(tokenPreferences.getKey(), null));
                OAuthToken.setTokenType(sp.getString(tokenPreferences.getType(), null));
                OAuthToken.setScope(sp.getString(tokenPreferences.getScope(), null));
                OAuthToken.setExpiredAfterMilli(sp.getLong(tokenPreferences.getExpiredAfter(), 0));
                return Optional.of(OAuthToken);
            } else {
                Log.w(TAG, "expiredAfter==0||now>expiredAfter, token has expired");
                // The expired token's access token is removed from storage as a side effect, so
                // validetoken stays false until save is called again.
                SharedPreferences.Editor spEditor = sp.edit();
                spEditor.putString(tokenPreferences.getKey(), null);
                spEditor.commit();

                // Expired token: returned without its access token
                OAuthToken OAuthToken = new OAuthToken();
                // Still returned as present, so callers must test the access token rather than
                // isPresent alone.
                OAuthToken.setAccessToken(null);
                OAuthToken.setTokenType(sp.getString(tokenPreferences.getType(), null));
                OAuthToken.setScope(sp.getString(tokenPreferences.getScope(), null));
                OAuthToken.setExpiredAfterMilli(sp.getLong(tokenPreferences.getExpiredAfter(), 0));
                return Optional.of(OAuthToken);
            }
        } else {
            return Optional.absent();
        }
    }

    public boolean validetoken(){
        Optional<OAuthToken> oAuthToken = create();
        // True only when an unexpired token with a non-empty access token is stored; calling
        // create here can also clear an expired access token from storage.
        if(oAuthToken.isPresent() && !TextUtils.isEmpty(oAuthToken.get().getAccessToken()))
            return true;
        return false;
    }

    public Observable<OAuthToken> getTokenMyMovEO(RetrofitBuilder<MyMovEOApi> retrofitBuilder){
        // Nothing runs until subscription; each subscriber triggers its own blocking request on
        // the subscribing thread.
        return Observable.create(emitter -> {
            if (retrofitBuilder.isThereInternetConnection()) {
                Call tokenCall = retrofitBuilder.getSimpleClient().requestTokenForm(retrofitBuilder.getRootUri(), "client_credentials");

                Log.i(TAG,tokenCall.request().toString());

                // An IOException from execute is thrown out of the lambda and RxJava delivers it
                // to onError.
                Response<OAuthToken> response = tokenCall.execute();
                // Only 200 is success; every other code, including other 2xx codes, becomes an
                // AccessControlException and no body is read.
                if(response.code() == 200){
                    emitter.onNext(response.body());
                    emitter.onComplete();
                } else {
                    Log.w(TAG, "Echec appel serveur, réponse " + response.code());
                    emitter.onError(new AccessControlException("Access Denied"));
                }
            } else {
                emitter.onError(new NetworkConnectionException());
            }
        });
    }

    /**
     * Same flow as getTokenMyMovEO, but for a builder of RestApi clients.
     */
    public Observable<OAuthToken> getTokenAudioBeacon(RetrofitBuilder<RestApi> retrofitBuilder){
        return Observable.create(emitter -> {
            if (retrofitBuilder.isThereInternetConnection()) {
                Call tokenCall = retrofitBuilder.getSimpleClient().requestTokenForm(retrofitBuilder.getRootUri(), "client_credentials");

                Log.i(TAG,tokenCall.request().toString());

                Response<OAuthToken> response = tokenCall.execute();
                if(response.code() == 200){
                    emitter.onNext(response.body());
                    emitter.onComplete();
                } else {
                    Log.w(TAG, "Echec appel serveur, réponse " + response.code());
                    emitter.onError(new AccessControlException("Access Denied"));
                }
            } else {
                emitter.onError(new NetworkConnectionException());
            }
        });
    }

}
