package fr.zenbefen.blueeo.zones;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * The token answer of the OAuth token call. expiresIn is in seconds; expiredAfterMilli is the
 * absolute deadline kept by OAuthrepository and is not part of the JSON.
 */
@Data
public class OAuthToken {

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("token_type")
    private String tokenType;

    @SerializedName("scope")
    private String scope;

    @SerializedName("expires_in")
    private long expiresIn;

    private transient long expiredAfterMilli;
}
