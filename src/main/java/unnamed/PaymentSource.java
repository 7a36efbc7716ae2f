package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A payment request waiting to be paid, as answered by payment/api/app/transaction/source: its
 * token, how many seconds it stays valid, what it is for, its items and amount, and the gateways
 * it must be paid through (empty when it may be paid from the balance).
 */
public final class PaymentSource implements Parcelable {
    @NonNull
    public static final Parcelable.Creator<PaymentSource> CREATOR = new Parcelable.Creator<PaymentSource>() {
        @Override
        public PaymentSource createFromParcel(Parcel source) {
            try {
                return new PaymentSource(source);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public PaymentSource[] newArray(int size) {
            return new PaymentSource[size];
        }
    };

    @NonNull
    private final String transactionToken;
    private final long expiresIn;
    @NonNull
    private final String eventCode;
    @NonNull
    private final String referenceNumber;
    @Nullable
    private final JSONObject reference;
    @NonNull
    private final ArrayList<TransactionItem> items;
    @NonNull
    private final Amount amount;
    @NonNull
    private final ArrayList<String> availableGateway;
    private final int paymentStatus;

    public PaymentSource(@NonNull String transactionToken, long expiresIn, @NonNull String eventCode,
                         @NonNull String referenceNumber, @Nullable JSONObject reference,
                         @NonNull ArrayList<TransactionItem> items, @NonNull Amount amount,
                         @NonNull ArrayList<String> availableGateway, int paymentStatus) {
        this.transactionToken = transactionToken;
        this.expiresIn = expiresIn;
        this.eventCode = eventCode;
        this.referenceNumber = referenceNumber;
        this.reference = reference;
        this.items = items;
        this.amount = amount;
        this.availableGateway = availableGateway;
        this.paymentStatus = paymentStatus;
    }

    private PaymentSource(@NonNull Parcel source) throws JSONException {
        this(source.readString(), source.readLong(), source.readString(), source.readString(), readReference(source),
                source.createTypedArrayList(TransactionItem.CREATOR),
                (Amount) source.readParcelable(Amount.class.getClassLoader()),
                source.createStringArrayList(), source.readInt());
    }

    private static JSONObject readReference(Parcel source) throws JSONException {
        String referenceJson = source.readString();
        return referenceJson != null && referenceJson.length() > 0 ? new JSONObject(referenceJson) : null;
    }

    @NonNull
    public final String getTransactionToken() {
        return transactionToken;
    }

    /**
     * Seconds the request may be paid after it was loaded.
     */
    public final long getExpiresIn() {
        return expiresIn;
    }

    @NonNull
    public final String getEventCode() {
        return eventCode;
    }

    @NonNull
    public final String getReferenceNumber() {
        return referenceNumber;
    }

    @Nullable
    public final JSONObject getReference() {
        return reference;
    }

    /**
     * The reference's title, or the event code when the reference has none.
     */
    @NonNull
    public final String getEventText() {
        String title = reference != null ? reference.optString("title") : "";
        return title.isEmpty() ? eventCode : title;
    }

    @NonNull
    public final ArrayList<TransactionItem> getItems() {
        return items;
    }

    @NonNull
    public final Amount getAmount() {
        return amount;
    }

    @NonNull
    public final ArrayList<String> getAvailableGateway() {
        return availableGateway;
    }

    public final int getPaymentStatus() {
        return paymentStatus;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(transactionToken);
        dest.writeLong(expiresIn);
        dest.writeString(eventCode);
        dest.writeString(referenceNumber);
        dest.writeString(reference != null ? reference.toString() : "");
        dest.writeTypedList(items);
        dest.writeParcelable(amount, 0);
        dest.writeStringList(availableGateway);
        dest.writeInt(paymentStatus);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Null for a null object or one without a transaction token.
     */
    @Nullable
    public static PaymentSource parse(@Nullable JSONObject sourceJO) {
        if (sourceJO == null || sourceJO.optString("transactionToken").isEmpty()) {
            return null;
        }
        ArrayList<TransactionItem> items = new ArrayList<>();
        JSONArray itemArray = sourceJO.optJSONArray("item");
        if (itemArray != null) {
            for (int i = 0; i < itemArray.length(); i++) {
                TransactionItem item = TransactionItem.Companion.fromJson(itemArray.optJSONObject(i));
                if (item != null) {
                    items.add(item);
                }
            }
        }
        ArrayList<String> gateways = new ArrayList<>();
        JSONArray gatewayArray = sourceJO.optJSONArray("availableGateway");
        if (gatewayArray != null) {
            for (int i = 0; i < gatewayArray.length(); i++) {
                String gateway = gatewayArray.optString(i);
                if (!gateway.isEmpty()) {
                    gateways.add(gateway);
                }
            }
        }
        return new PaymentSource(sourceJO.optString("transactionToken"), sourceJO.optLong("expiresIn"),
                sourceJO.optString("eventCode"), sourceJO.optString("referenceNumber"),
                sourceJO.optJSONObject("reference"), items,
                Amount.Companion.fromJson(sourceJO.optJSONObject("amount")), gateways,
                sourceJO.optInt("paymentStatus"));
    }
}
