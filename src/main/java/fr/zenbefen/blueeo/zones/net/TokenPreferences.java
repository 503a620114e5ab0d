/*
 * Bundles the four preference key names for one token (the value, type, scope and expiry) so that
 * callers can pick either the zone set or the MyMovEO set through the two factory methods. Lombok
 * generates the accessors and a constructor whose parameters follow the instance fields in order:
 * key, type, scope, expiredAfter.
 */
package fr.zenbefen.blueeo.zones.net;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class TokenPreferences {
    private static final String ZONE_TOKEN_KEY = "zone_token";
    private static final String ZONE_TOKEN_TYPE_KEY = "zone_token_type";
    private static final String ZONE_TOKEN_SCOPE_KEY = "zone_token_scope";
    private static final String ZONE_TOKEN_EXPIRED_AFTER_KEY = "zone_expired_after";

    private static final String MYMOVEO_TOKEN_KEY = "mymoveo_token";
    private static final String MYMOVEO_TOKEN_TYPE_KEY = "mymoveo_token_type";
    private static final String MYMOVEO_TOKEN_SCOPE_KEY = "mymoveo_token_scope";
    private static final String MYMOVEO_TOKEN_EXPIRED_AFTER_KEY= "mymoveo_expired_after";

    /**
     * The static key constants are not constructor parameters; only these four instance fields
     * are.
     */
    private String key;
    private String type;
    private String scope;
    private String expiredAfter;

    public static TokenPreferences getZonesPreferences() {
        return new TokenPreferences(ZONE_TOKEN_KEY, ZONE_TOKEN_TYPE_KEY, ZONE_TOKEN_SCOPE_KEY, ZONE_TOKEN_EXPIRED_AFTER_KEY);
    }

    public static TokenPreferences getMyMovEOPreferences() {
        return new TokenPreferences(MYMOVEO_TOKEN_KEY, MYMOVEO_TOKEN_TYPE_KEY, MYMOVEO_TOKEN_SCOPE_KEY, MYMOVEO_TOKEN_EXPIRED_AFTER_KEY);
    }
}
