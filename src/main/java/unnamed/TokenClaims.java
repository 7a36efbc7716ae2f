package unnamed;

import org.json.JSONObject;

/**
 * The claims of a device attestation result: the payload part of its JWS, read as JSON.
 */
public class TokenClaims {
    private String nonce;
    private String packageName;
    private String digest;
    private boolean ctsProfileMatch;

    /**
     * Returns null when the payload is not a JSON object.
     */
    public static TokenClaims parse(String payload) {
        try {
            JSONObject json = new JSONObject(payload);
            TokenClaims claims = new TokenClaims();
            claims.nonce = json.optString("nonce");
            claims.packageName = json.optString("apkPackageName");
            claims.digest = json.optString("apkDigestSha256");
            claims.ctsProfileMatch = json.optBoolean("ctsProfileMatch");
            return claims;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getNonce() {
        return nonce;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDigest() {
        return digest;
    }

    public boolean ctsProfileMatch() {
        return ctsProfileMatch;
    }
}
