/*
 * Base record for a payment gateway: id, type and name, each set once by the constructor.
 * GatewayType lists the three kinds PaymentSettings recognises, and their name() strings are
 * compared ignoring case with the type of each gateway list entry.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;
public class PaymentGateway {
    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("type")
    private String type;

    public enum GatewayType {
        STRIPE,
        TAPNGO,
        ALIPAY
    }

    /**
     * Arguments are id, type, name, in that order.
     */
    public PaymentGateway(String str, String str2, String str3) {
        this.id = str;
        this.type = str2;
        this.name = str3;
    }

    public String getId() {
        return this.id;
    }

    public String getType() {
        return this.type;
    }

    public String getName() {
        return this.name;
    }
}
