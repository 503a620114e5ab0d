package fr.zenbefen.blueeo.zones.net;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.base.Optional;

import fr.zenbefen.blueeo.zones.OAuthToken;
import fr.zenbefen.blueeo.zones.repository.OAuthrepository;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds "Authorization: <token type> <access token>" from the stored token to each request. A
 * request goes out unchanged when no access token is stored.
 */
public class OAuthInterceptor implements Interceptor {

    private final OAuthrepository oAuthrepository;

    public OAuthInterceptor(Context context, OAuthrepository oAuthrepository) {
        this.oAuthrepository = oAuthrepository;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Optional<OAuthToken> token = oAuthrepository.create();
        if (token.isPresent() && !TextUtils.isEmpty(token.get().getAccessToken())) {
            request = request.newBuilder()
                    .header("Authorization", token.get().getTokenType() + " " + token.get().getAccessToken())
                    .build();
        }
        return chain.proceed(request);
    }
}
