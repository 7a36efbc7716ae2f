/*
 * Stripe payment gateway. It extends PaymentGateway with a connect id, a key, three number tables
 * (charge, fee and topup), accepted card brands and countries held in AcceptCard, and a
 * string-to-string display table. createFromJson reads each part from its own JSON key and never
 * passes a null map or a null AcceptCard. PaymentSettings calls it for every gateway pair typed
 * STRIPE.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class StripeGateway extends PaymentGateway {
    @SerializedName("acceptCard")
    private AcceptCard acceptCard;
    /**
     * Filled from the "acceptCard Display" object with string values, unlike the three tables of
     * doubles.
     */
    @SerializedName("acceptCardDisplayMapping")
    private HashMap<String, String> acceptCardDisplayMapping;
    @SerializedName("chargeMapping")
    private HashMap<String, Double> chargeMapping;
    @SerializedName("connectId")
    private String connectId;
    @SerializedName("feeMapping")
    private HashMap<String, Double> feeMapping;
    @SerializedName("key")
    private String key;
    @SerializedName("topupMapping")
    private HashMap<String, Double> topupMapping;

    /**
     * Holds accepted card brands and countries as plain string lists. The setters replace the list
     * reference rather than copying it.
     */
    public static class AcceptCard {
        private ArrayList<String> brands;
        private ArrayList<String> countries;

        /**
         * Starts with empty lists, so a gateway parsed without "acceptCard" data still returns
         * non-null lists.
         */
        public AcceptCard() {
            this.brands = new ArrayList<>();
            this.countries = new ArrayList<>();
        }

        public AcceptCard(ArrayList<String> arrayList, ArrayList<String> arrayList2) {
            this.brands = arrayList;
            this.countries = arrayList2;
        }

        public ArrayList<String> getBrands() {
            return this.brands;
        }

        public void setBrands(ArrayList<String> arrayList) {
            this.brands = arrayList;
        }

        public ArrayList<String> getCountries() {
            return this.countries;
        }

        public void setCountries(ArrayList<String> arrayList) {
            this.countries = arrayList;
        }
    }

    /**
     * Stores every reference as given; nothing is copied or checked for null.
     */
    public StripeGateway(String str, String str2, String str3, String str4, String str5, HashMap<String, Double> hashMap, HashMap<String, Double> hashMap2, HashMap<String, Double> hashMap3, AcceptCard acceptCard2, HashMap<String, String> hashMap4) {
        super(str, str2, str3);
        this.connectId = str4;
        this.key = str5;
        this.chargeMapping = hashMap;
        this.feeMapping = hashMap2;
        this.topupMapping = hashMap3;
        this.acceptCard = acceptCard2;
        this.acceptCardDisplayMapping = hashMap4;
    }

    public String getConnectId() {
        return this.connectId;
    }

    public String getKey() {
        return this.key;
    }

    public HashMap<String, Double> getChargeMapping() {
        return this.chargeMapping;
    }

    public HashMap<String, Double> getFeeMapping() {
        return this.feeMapping;
    }

    public HashMap<String, Double> getTopupMapping() {
        return this.topupMapping;
    }

    public AcceptCard getAcceptCard() {
        return this.acceptCard;
    }

    public HashMap<String, String> getAcceptCardDisplayMapping() {
        return this.acceptCardDisplayMapping;
    }

    /**
     * Null input gives null, and missing string entries default to empty strings. Each table
     * copies whatever keys its JSON object holds, with no check against a fixed set.
     */
    public static StripeGateway createFromJson(JSONObject jSONObject) {
        if (jSONObject == null) {
            return null;
        }
        String optString = jSONObject.optString("id");
        String optString2 = jSONObject.optString("type");
        String optString3 = jSONObject.optString("name");
        String optString4 = jSONObject.optString("connectId");
        String optString5 = jSONObject.optString("key");
        HashMap<String, Double> hashMap = new HashMap<>();
        JSONObject optJSONObject = jSONObject.optJSONObject("charge");
        if (optJSONObject != null) {
            Iterator<String> keys = optJSONObject.keys();
            while (keys.hasNext()) {
                String str = String.valueOf(keys.next());
                // optDouble converts numbers and numeric strings and gives NaN for anything else;
                // for example, {"USD":"free"} stores NaN under "USD".
                hashMap.put(str, optJSONObject.optDouble(str));
            }
        }
        HashMap<String, Double> hashMap2 = new HashMap<>();
        JSONObject optJSONObject2 = jSONObject.optJSONObject("fee");
        if (optJSONObject2 != null) {
            Iterator<String> keys2 = optJSONObject2.keys();
            while (keys2.hasNext()) {
                String str2 = String.valueOf(keys2.next());
                hashMap2.put(str2, optJSONObject2.optDouble(str2));
            }
        }
        HashMap<String, Double> hashMap3 = new HashMap<>();
        JSONObject optJSONObject3 = jSONObject.optJSONObject("topup");
        if (optJSONObject3 != null) {
            Iterator<String> keys3 = optJSONObject3.keys();
            while (keys3.hasNext()) {
                String str3 = String.valueOf(keys3.next());
                hashMap3.put(str3, optJSONObject3.optDouble(str3));
            }
        }
        // Created before parsing so the result has empty lists when "acceptCard" is missing or is
        // not an object.
        AcceptCard acceptCard2 = new AcceptCard();
        JSONObject optJSONObject4 = jSONObject.optJSONObject("acceptCard");
        if (optJSONObject4 != null) {
            ArrayList<String> arrayList = new ArrayList<>();
            JSONArray optJSONArray = optJSONObject4.optJSONArray("brand");
            // A missing or empty "brand" array keeps the default empty list, so callers cannot
            // tell the two cases apart. For example, ["visa","mastercard"] replaces the list with
            // those two strings in order.
            if (optJSONArray != null && optJSONArray.length() > 0) {
                for (int i = 0; i < optJSONArray.length(); i++) {
                    // optString turns each element into text, so a number such as 4 is stored as
                    // "4".
                    arrayList.add(optJSONArray.optString(i));
                }
                acceptCard2.setBrands(arrayList);
            }
            ArrayList<String> arrayList2 = new ArrayList<>();
            // Countries follow the same rule as brands, read from the "country" array.
            JSONArray optJSONArray2 = optJSONObject4.optJSONArray("country");
            if (optJSONArray2 != null && optJSONArray2.length() > 0) {
                for (int i2 = 0; i2 < optJSONArray2.length(); i2++) {
                    arrayList2.add(optJSONArray2.optString(i2));
                }
                acceptCard2.setCountries(arrayList2);
            }
        }
        // Values are kept as strings via optString, so a numeric value is stored as its text.
        HashMap<String, String> hashMap4 = new HashMap<>();
        JSONObject optJSONObject5 = jSONObject.optJSONObject("acceptCardDisplay");
        if (optJSONObject5 != null) {
            Iterator<String> keys4 = optJSONObject5.keys();
            while (keys4.hasNext()) {
                String str4 = String.valueOf(keys4.next());
                hashMap4.put(str4, optJSONObject5.optString(str4));
            }
        }
        // Argument order: id, type, name, connect id, key, then the charge, fee and topup tables,
        // the card filter and the display table.
        return new StripeGateway(optString, optString2, optString3, optString4, optString5, hashMap, hashMap2, hashMap3, acceptCard2, hashMap4);
    }
}
