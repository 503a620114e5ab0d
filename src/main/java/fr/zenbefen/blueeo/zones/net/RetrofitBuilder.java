/*
 * Creates two Retrofit proxies for one API interface at construction: one whose OkHttp client runs
 * the OAuth interceptor, and one plain. Both use rootUri as their base URL and a Gson that maps
 * Date to and from a millisecond long. Callers pick the client for each call and can check
 * connectivity first.
 */
package fr.zenbefen.blueeo.zones.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.util.Date;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit clients of one API on rootUri, which must end with "/". Dates travel as
 * epoch milliseconds, like the time parameters of the calls.
 */
public class RetrofitBuilder<T> {

    public final Class<T> apiInterface;

    private final String rootUri;

    private final Context context;

    private final T oAuthClient;

    private final T simpleClient;

    public RetrofitBuilder(Class<T> api, String rootUri, Context context, OAuthInterceptor oAuthInterceptor) {
        this.apiInterface = api;
        this.rootUri = rootUri;
        this.context = context;
        this.oAuthClient = build(new OkHttpClient.Builder().addInterceptor(oAuthInterceptor).build());
        this.simpleClient = build(new OkHttpClient());
    }

    private T build(OkHttpClient client) {
        // Example: a Date at epoch millisecond 1500 is written as the JSON number 1500 and read
        // back as the same Date; a JSON value that is not a number fails in getAsLong.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, ctx) -> new JsonPrimitive(date.getTime()))
                .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, ctx) -> new Date(json.getAsLong()))
                .create();
        // baseUrl throws IllegalArgumentException when the path of rootUri does not end in "/",
        // hence the rule above.
        return new Retrofit.Builder()
                .baseUrl(rootUri)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(apiInterface);
    }

    public String getRootUri() {
        return rootUri;
    }

    public boolean isThereInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // False when there is no active network, or when the active one is not connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * The client whose requests carry the stored OAuth token.
     */
    public T getOAuthClient() {
        return oAuthClient;
    }

    /**
     * The client without the token, for the token call itself.
     */
    public T getSimpleClient() {
        return simpleClient;
    }
}
