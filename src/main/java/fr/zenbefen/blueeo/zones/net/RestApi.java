package fr.zenbefen.blueeo.zones.net;

import fr.zenbefen.blueeo.domain.eop.AudioBeacon;
import fr.zenbefen.blueeo.domain.eop.Location;
import fr.zenbefen.blueeo.domain.eop.Zone;
import fr.zenbefen.blueeo.zones.OAuthToken;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Zones, audio beacons and locations. The first argument of every call is the root URI (ending
 * with "/"), put unencoded in front of the path, so for a root R the calls are:
 * POST R oauth/token (form grant_type); GET R locations?lat=&lng=;
 * GET R zones/{zone}/beacons; GET R beacons?time=; GET R beacons/mac/{mac};
 * GET R beacons/idble/{idble}; POST R beacons; PUT R beacons/{id}?sync=;
 * GET R zones; GET R zones?time=; GET R zones/mac/{mac}; GET R zones/{id};
 * POST R zones; PUT R zones/{id}; DELETE R zones/{id}.
 */
public interface RestApi {

    @FormUrlEncoded
    @POST("{root}oauth/token")
    Call<OAuthToken> requestTokenForm(@Path(value = "root", encoded = true) String root, @Field("grant_type") String grantType);

    @GET("{root}locations")
    Call<List<Location>> listLocations(@Path(value = "root", encoded = true) String root, @Query("lat") double lat, @Query("lng") double lng);

    @GET("{root}zones/{zone}/beacons")
    Call<List<AudioBeacon>> getBeaconsByZone(@Path(value = "root", encoded = true) String root, @Path("zone") String zoneId);

    @GET("{root}beacons")
    Call<List<AudioBeacon>> getBeaconsByTime(@Path(value = "root", encoded = true) String root, @Query("time") String time);

    @GET("{root}beacons/mac/{mac}")
    Call<AudioBeacon> getAudioBeaconByMac(@Path(value = "root", encoded = true) String root, @Path("mac") String mac);

    @GET("{root}beacons/idble/{idble}")
    Call<AudioBeacon> getAudioBeaconByIdble(@Path(value = "root", encoded = true) String root, @Path("idble") Long idble);

    @POST("{root}beacons")
    Call<AudioBeacon> createAudioBeacon(@Path(value = "root", encoded = true) String root, @Body AudioBeacon audioBeacon);

    @PUT("{root}beacons/{id}")
    Call<AudioBeacon> updateBeacon(@Path(value = "root", encoded = true) String root, @Path("id") String id, @Body AudioBeacon audioBeacon, @Query("sync") boolean sync);

    @GET("{root}zones")
    Call<List<Zone>> listzones(@Path(value = "root", encoded = true) String root);

    @GET("{root}zones")
    Call<List<Zone>> getZonesByTime(@Path(value = "root", encoded = true) String root, @Query("time") String time);

    @GET("{root}zones/mac/{mac}")
    Call<Zone> listzonesParMac(@Path(value = "root", encoded = true) String root, @Path("mac") String mac);

    @GET("{root}zones/{id}")
    Call<Zone> getZone(@Path(value = "root", encoded = true) String root, @Path("id") String id);

    @POST("{root}zones")
    Call<Zone> createZone(@Path(value = "root", encoded = true) String root, @Body Zone zone);

    @PUT("{root}zones/{id}")
    Call<Zone> updateZone(@Path(value = "root", encoded = true) String root, @Path("id") String id, @Body Zone zone);

    @DELETE("{root}zones/{id}")
    Call<Void> deleteZone(@Path(value = "root", encoded = true) String root, @Path("id") String id);
}
