package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A refund made against an earlier payment (transactionType 2). It carries only the common transaction fields, which
 * TransactionHistory reads from and writes to a parcel.
 */
public final class RefundHistory extends TransactionHistory implements Parcelable {
    public static final Companion Companion = new Companion();

    // Static form of Companion.fromJSON, for Kotlin callers.
    @Nullable
    public static RefundHistory fromJSON(@Nullable JSONObject historyJO) {
        return Companion.fromJSON(historyJO);
    }
    @NonNull
    public static final Parcelable.Creator<RefundHistory> CREATOR = new Parcelable.Creator<RefundHistory>() {
        @Override
        public RefundHistory createFromParcel(Parcel source) {
            // The constructor declares JSONException, which Parcelable.Creator cannot throw.
            try {
                return new RefundHistory(source);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public RefundHistory[] newArray(int size) {
            return new RefundHistory[size];
        }
    };

    public RefundHistory(int transactionId, @NonNull String referenceNumber, int transactionType, int tbId, @NonNull String eventCode, @Nullable JSONObject reference, int paymentStatus, long paymentDateTime, @Nullable String failureMessage, @NonNull Amount amount) {
        super(transactionId, referenceNumber, transactionType, tbId, eventCode, reference, paymentStatus, paymentDateTime, failureMessage, amount);
    }

    public RefundHistory(@NonNull Parcel source) throws JSONException {
        super(source);
    }

    public static final class Companion {
        private Companion() {
        }

        @Nullable
        public final RefundHistory fromJSON(@Nullable JSONObject historyJO) {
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
            return new RefundHistory(transactionId, referenceNumber, transactionType, tbId, eventCode, reference, paymentStatus, paymentDateTime, failureMessage, amount);
        }
    }
}
