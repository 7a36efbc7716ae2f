package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A top-up of the wallet balance (transactionType 3). It carries only the common transaction fields, which
 * TransactionHistory reads from and writes to a parcel.
 */
public final class TopUpHistory extends TransactionHistory implements Parcelable {
    public static final Companion Companion = new Companion();

    // Static form of Companion.fromJSON, for Kotlin callers.
    @Nullable
    public static TopUpHistory fromJSON(@Nullable JSONObject historyJO) {
        return Companion.fromJSON(historyJO);
    }
    @NonNull
    public static final Parcelable.Creator<TopUpHistory> CREATOR = new Parcelable.Creator<TopUpHistory>() {
        @Override
        public TopUpHistory createFromParcel(Parcel source) {
            // The constructor declares JSONException, which Parcelable.Creator cannot throw.
            try {
                return new TopUpHistory(source);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public TopUpHistory[] newArray(int size) {
            return new TopUpHistory[size];
        }
    };

    public TopUpHistory(int transactionId, @NonNull String referenceNumber, int transactionType, int tbId, @NonNull String eventCode, @Nullable JSONObject reference, int paymentStatus, long paymentDateTime, @Nullable String failureMessage, @NonNull Amount amount) {
        super(transactionId, referenceNumber, transactionType, tbId, eventCode, reference, paymentStatus, paymentDateTime, failureMessage, amount);
    }

    public TopUpHistory(@NonNull Parcel source) throws JSONException {
        super(source);
    }

    public static final class Companion {
        private Companion() {
        }

        @Nullable
        public final TopUpHistory fromJSON(@Nullable JSONObject historyJO) {
            if (historyJO == null) {
                return null;
            }
            int transactionId = historyJO.optInt("transactionId");
            String referenceNumber = historyJO.optString("referenceNumber");
            int transactionType = historyJO.optInt("transactionType");
            int tbId = historyJO.optInt("tbId");
            String eventCode = historyJO.optString("eventCode");
            JSONObject reference = historyJO.optJSONObject("reference");
            int paymentStatus = historyJO.optInt("paymentStatus");
            long paymentDateTime = historyJO.optLong("paymentDatetime");
            String failureMessage = historyJO.optString("failureMessage");
            Amount amount = Amount.Companion.fromJson(historyJO.optJSONObject("amount"));
            return new TopUpHistory(transactionId, referenceNumber, transactionType, tbId, eventCode, reference, paymentStatus, paymentDateTime, failureMessage, amount);
        }
    }
}
