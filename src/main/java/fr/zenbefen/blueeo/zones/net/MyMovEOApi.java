package fr.zenbefen.blueeo.zones.net;

import fr.zenbefen.blueeo.domain.eop.MyMovEOBeacon;
import fr.zenbefen.blueeo.zones.OAuthToken;

import java.util.Collection;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * MyMovEO beacons. The first argument of every call is the root URI (ending with "/"), put
 * unencoded in front of the path, so for a root R the calls are: POST R oauth/token (form
 * grant_type); POST R beacons (answers an integer); GET R beacons?time=.
 */
public interface MyMovEOApi {

    @FormUrlEncoded
    @POST("{root}oauth/token")
    Call<OAuthToken> requestTokenForm(@Path(value = "root", encoded = true) String root, @Field("grant_type") String grantType);

    @POST("{root}beacons")
    Call<Integer> postBeacons(@Path(value = "root", encoded = true) String root, @Body Collection<MyMovEOBeacon> beacons);

    @GET("{root}beacons")
    Call<List<MyMovEOBeacon>> getByTime(@Path(value = "root", encoded = true) String root, @Query("time") Long time);
}
