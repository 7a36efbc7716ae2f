/*
 * Describes an offline payment option: an enabled flag, a description and a charge table keyed by
 * string. fromJson builds it from an org.json object. PaymentSettings.isOfflinePaymentEnabled
 * reads the flag through isEnabled.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class OfflinePayment {
    @SerializedName("chargeMapping")
    private HashMap<String, Double> chargeMapping;
    @SerializedName("description")
    private String description;
    /**
     * fromJson reads this from the "enable" entry.
     */
    @SerializedName("enable")
    private boolean enabled;

    public OfflinePayment(boolean z, String str, HashMap<String, Double> hashMap) {
        this.enabled = z;
        this.description = str;
        this.chargeMapping = hashMap;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public String getDescription() {
        return this.description;
    }

    public HashMap<String, Double> getChargeMapping() {
        return this.chargeMapping;
    }

    /**
     * Null input gives null. A missing "enable" reads as false and a missing "description" as an
     * empty string. The "charge" object is copied key by key with optDouble, so a value such as
     * "n/a" becomes NaN, and a missing object gives an empty map.
     */
    public static OfflinePayment fromJson(JSONObject jSONObject) {
        if (jSONObject == null) {
            return null;
        }
        boolean optBoolean = jSONObject.optBoolean("enable");
        String optString = jSONObject.optString("description");
        HashMap<String, Double> hashMap = new HashMap<>();
        JSONObject optJSONObject = jSONObject.optJSONObject("charge");
        if (optJSONObject != null) {
            Iterator<String> keys = optJSONObject.keys();
            while (keys.hasNext()) {
                String str = String.valueOf(keys.next());
                hashMap.put(str, optJSONObject.optDouble(str));
            }
        }
        return new OfflinePayment(optBoolean, optString, hashMap);
    }
}
