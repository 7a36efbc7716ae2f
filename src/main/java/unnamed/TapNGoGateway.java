/*
 * Gateway record for the TAPNGO type. It adds an app id, an API key, a public key, and charge and
 * topup tables keyed by string to the PaymentGateway base. fromJson builds it from an org.json
 * object. PaymentSettings.getGateways calls fromJson for each pair whose type matches TAPNGO
 * ignoring case.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class TapNGoGateway extends PaymentGateway {
    @SerializedName("chargeMapping")
    private HashMap<String, Double> chargeMapping;
    @SerializedName("topupMapping")
    private HashMap<String, Double> topupMapping;
    @SerializedName("appId")
    private String appId;
    @SerializedName("id")
    private String id;
    @SerializedName("apiKey")
    private String apiKey;
    @SerializedName("type")
    private String type;
    @SerializedName("name")
    private String name;
    @SerializedName("publicKey")
    private String publicKey;

    /**
     * The first three arguments go to the PaymentGateway constructor as id, type and name. The
     * rest are the app id, API key, public key, and the charge and topup tables, stored as given.
     */
    public TapNGoGateway(String str, String str2, String str3, String str4, String str5, String str6, HashMap<String, Double> hashMap, HashMap<String, Double> hashMap2) {
        super(str, str2, str3);
        this.appId = str4;
        this.apiKey = str5;
        this.publicKey = str6;
        this.chargeMapping = hashMap;
        this.topupMapping = hashMap2;
    }

    public String getAppId() {
        return this.appId;
    }

    public String getApiKey() {
        return this.apiKey;
    }

    public String getPublicKey() {
        return this.publicKey;
    }

    public HashMap<String, Double> getChargeMapping() {
        return this.chargeMapping;
    }

    public HashMap<String, Double> getTopupMapping() {
        return this.topupMapping;
    }

    /**
     * Null input gives null. Missing string entries become empty strings, and a missing or
     * non-object "charge" or "topup" gives an empty map, so a parsed gateway never holds null
     * maps.
     */
    public static TapNGoGateway fromJson(JSONObject jSONObject) {
        if (jSONObject == null) {
            return null;
        }
        String optString = jSONObject.optString("id");
        String optString2 = jSONObject.optString("type");
        String optString3 = jSONObject.optString("name");
        String optString4 = jSONObject.optString("appId");
        String optString5 = jSONObject.optString("apiKey");
        String optString6 = jSONObject.optString("publicKey");
        HashMap<String, Double> hashMap = new HashMap<>();
        JSONObject optJSONObject = jSONObject.optJSONObject("charge");
        if (optJSONObject != null) {
            Iterator<String> keys = optJSONObject.keys();
            while (keys.hasNext()) {
                String str = String.valueOf(keys.next());
                // optDouble keeps numbers and numeric strings and gives NaN for other values; for
                // example, {"HKD": 2, "USD": "x"} yields HKD=2.0 and USD=NaN.
                hashMap.put(str, optJSONObject.optDouble(str));
            }
        }
        HashMap<String, Double> hashMap2 = new HashMap<>();
        JSONObject optJSONObject2 = jSONObject.optJSONObject("topup");
        if (optJSONObject2 != null) {
            Iterator<String> keys2 = optJSONObject2.keys();
            while (keys2.hasNext()) {
                String str2 = String.valueOf(keys2.next());
                hashMap2.put(str2, optJSONObject2.optDouble(str2));
            }
        }
        return new TapNGoGateway(optString, optString2, optString3, optString4, optString5, optString6, hashMap, hashMap2);
    }
}
