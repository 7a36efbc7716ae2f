/*
 * Holds payment settings: the currency, the balance, pay-to, config and custom-field maps, an
 * optional offline payment, and a list of gateway entries. Each entry pairs a type name with that
 * gateway's JSON text. The enabled checks scan the pairs by type name only. getGateways parses the
 * JSON of every recognised entry into a StripeGateway, TapNGoGateway or AlipayGateway on each
 * call. getStripeGateway and getGatewaysByNames build on getGateways, so every lookup parses the
 * stored JSON again and returns new objects.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentSettings {
    @SerializedName("currency")
    private String currency;
    @SerializedName("balanceMapping")
    private ConcurrentHashMap<String, Double> balances;
    @SerializedName("configMapping")
    private ConcurrentHashMap<String, String> configs;
    @SerializedName("customFieldsMapping")
    private ConcurrentHashMap<String, CustomField> customFields;
    @SerializedName("displayBalanceAndTopup")
    private boolean displayBalanceAndTopup;
    /**
     * Each pair is a type name and its JSON text. first must be non-null, since the scans call
     * equalsIgnoreCase on it; second is parsed only when getGateways runs.
     */
    @SerializedName("gatewayList")
    private List<Pair<String, String>> gateways;
    @SerializedName("offlinePayment")
    private OfflinePayment offlinePayment;
    @SerializedName("payToMapping")
    private ConcurrentHashMap<String, String> payTo;

    public PaymentSettings(boolean z, String str, List<Pair<String, String>> list, OfflinePayment offlinePayment2, ConcurrentHashMap<String, Double> concurrentHashMap, ConcurrentHashMap<String, String> concurrentHashMap2, ConcurrentHashMap<String, String> concurrentHashMap3, ConcurrentHashMap<String, CustomField> concurrentHashMap4) {
        this.displayBalanceAndTopup = z;
        this.currency = str;
        this.gateways = list;
        this.offlinePayment = offlinePayment2;
        this.balances = concurrentHashMap;
        this.payTo = concurrentHashMap2;
        this.configs = concurrentHashMap3;
        this.customFields = concurrentHashMap4;
    }

    /**
     * True as soon as any pair's type matches str ignoring case; a null list gives false. Only the
     * type is checked, so an entry whose JSON will not parse still counts as present.
     */
    private boolean hasGateway(String str) {
        if (this.gateways == null) {
            return false;
        }
        for (Pair<String, String> pair : this.gateways) {
            if (pair.first.equalsIgnoreCase(str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches the type "STRIPE" in any case; for example, a pair ("stripe", "{...}") enables it.
     */
    public boolean isStripeEnabled() {
        return hasGateway(PaymentGateway.GatewayType.STRIPE.name());
    }

    public boolean isTapNGoEnabled() {
        return hasGateway(PaymentGateway.GatewayType.TAPNGO.name());
    }

    public boolean isAlipayEnabled() {
        return hasGateway(PaymentGateway.GatewayType.ALIPAY.name());
    }

    /**
     * False both when there is no offline payment object and when it is disabled.
     */
    public boolean isOfflinePaymentEnabled() {
        return this.offlinePayment != null && this.offlinePayment.isEnabled();
    }

    /**
     * Returns the first parsed StripeGateway. It gives null when no Stripe pair exists or when
     * every Stripe entry parsed to null, since instanceof is false for null.
     */
    public StripeGateway getStripeGateway() {
        if (!isStripeEnabled()) {
            return null;
        }
        for (PaymentGateway paymentGateway : getGateways()) {
            if (paymentGateway instanceof StripeGateway) {
                return (StripeGateway) paymentGateway;
            }
        }
        return null;
    }

    /**
     * Null or empty text gives null. Malformed JSON is logged and leaves jSONObject null, which
     * createFromJson turns into null, so a JSONException never reaches the caller.
     */
    private StripeGateway parseStripeGateway(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        JSONObject jSONObject = null;
        try {
            jSONObject = new JSONObject(str);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return StripeGateway.createFromJson(jSONObject);
    }

    /**
     * Same steps as parseStripeGateway, ending in TapNGoGateway.fromJson.
     */
    private TapNGoGateway parseTapNGoGateway(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        JSONObject jSONObject = null;
        try {
            jSONObject = new JSONObject(str);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return TapNGoGateway.fromJson(jSONObject);
    }

    /**
     * Same steps as parseStripeGateway, ending in AlipayGateway.fromJson.
     */
    private AlipayGateway parseAlipayGateway(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        JSONObject jSONObject = null;
        try {
            jSONObject = new JSONObject(str);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return AlipayGateway.fromJson(jSONObject);
    }

    /**
     * Builds a new list in gateway-list order. Types other than the three GatewayType names are
     * dropped, and a recognised entry with empty or malformed JSON adds null. For example,
     * [("STRIPE","{...}"), ("paypal","{}"), ("alipay","bad")] gives [StripeGateway, null].
     */
    public ArrayList<PaymentGateway> getGateways() {
        ArrayList<PaymentGateway> arrayList = new ArrayList<>();
        if (this.gateways != null) {
            for (Pair<String, String> pair : this.gateways) {
                if (pair.first.equalsIgnoreCase(PaymentGateway.GatewayType.STRIPE.name())) {
                    arrayList.add(parseStripeGateway(pair.second));
                } else if (pair.first.equalsIgnoreCase(PaymentGateway.GatewayType.TAPNGO.name())) {
                    arrayList.add(parseTapNGoGateway(pair.second));
                } else if (pair.first.equalsIgnoreCase(PaymentGateway.GatewayType.ALIPAY.name())) {
                    arrayList.add(parseAlipayGateway(pair.second));
                }
            }
        }
        return arrayList;
    }

    /**
     * Returns, in the order of the given names, the first gateway whose id equals each name
     * ignoring case. A name with no match adds nothing, and a repeated name adds a match again.
     * Null input gives an empty list.
     */
    public ArrayList<PaymentGateway> getGatewaysByNames(ArrayList<String> arrayList) {
        ArrayList<PaymentGateway> arrayList2 = new ArrayList<>();
        if (arrayList != null) {
            // getGateways runs once per name, so each name parses every entry again.
            for (String next : arrayList) {
                // Null entries in the parsed list are skipped.
                for (PaymentGateway next2 : getGateways()) {
                    if (next2 != null && next.equalsIgnoreCase(next2.getId())) {
                        arrayList2.add(next2);
                        break;
                    }
                }
            }
        }
        return arrayList2;
    }

    public boolean isDisplayBalanceAndTopup() {
        return this.displayBalanceAndTopup;
    }

    public String getCurrency() {
        return this.currency;
    }

    public OfflinePayment getOfflinePayment() {
        return this.offlinePayment;
    }

    /**
     * Returns the live maps; ConcurrentHashMap lets callers read and write them from several
     * threads.
     */
    public ConcurrentHashMap<String, Double> getBalances() {
        return this.balances;
    }

    public ConcurrentHashMap<String, String> getPayTo() {
        return this.payTo;
    }

    public ConcurrentHashMap<String, CustomField> getCustomFields() {
        return this.customFields;
    }
}
