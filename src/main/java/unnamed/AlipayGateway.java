/*
 * Holds an Alipay gateway's id, type and name plus two number tables keyed by string, one for
 * charges and one for topups, and builds one from an org.json object. fromJson passes the three
 * strings to the PaymentGateway base and copies the "charge" and "topup" objects entry by entry
 * into new HashMaps. The getters then return those maps directly.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class AlipayGateway extends PaymentGateway {
    /**
     * fromJson fills this from the JSON key "charge"; the serialized name only affects Gson.
     */
    @SerializedName("chargeMapping")
    private HashMap<String, Double> chargeFee;
    @SerializedName("topupMapping")
    private HashMap<String, Double> topupFee;

    public AlipayGateway(String str, String str2, String str3, HashMap<String, Double> hashMap, HashMap<String, Double> hashMap2) {
        super(str, str2, str3);
        this.chargeFee = hashMap;
        this.topupFee = hashMap2;
    }

    public HashMap<String, Double> getChargeFee() {
        return this.chargeFee;
    }

    public HashMap<String, Double> getTopupFee() {
        return this.topupFee;
    }

    /**
     * Returns null for null input. Missing id, type or name read as empty strings, and a missing
     * or non-object "charge" or "topup" gives an empty map, so every other call returns a gateway
     * with both maps non-null.
     */
    public static AlipayGateway fromJson(JSONObject jSONObject) {
        if (jSONObject == null) {
            return null;
        }
        String optString = jSONObject.optString("id");
        String optString2 = jSONObject.optString("type");
        String optString3 = jSONObject.optString("name");
        HashMap<String, Double> hashMap = new HashMap<>();
        JSONObject optJSONObject = jSONObject.optJSONObject("charge");
        if (optJSONObject != null) {
            Iterator<String> keys = optJSONObject.keys();
            while (keys.hasNext()) {
                String str = String.valueOf(keys.next());
                // optDouble keeps numbers and numeric strings; any other value is stored as NaN,
                // so {"HKD":"x"} stores HKD=NaN.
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
        return new AlipayGateway(optString, optString2, optString3, hashMap, hashMap2);
    }
}
