package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * A transaction linked to another one (such as a refund of a payment): its id, for opening it,
 * and the text shown for it.
 */
public final class TransactionReference implements Parcelable {
    public static final Companion Companion = new Companion();
    @NonNull
    public static final Parcelable.Creator<TransactionReference> CREATOR = new Parcelable.Creator<TransactionReference>() {
        @Override
        public TransactionReference createFromParcel(Parcel source) {
            return new TransactionReference(source.readInt(), source.readString());
        }

        @Override
        public TransactionReference[] newArray(int size) {
            return new TransactionReference[size];
        }
    };

    private final int transactionId;
    @NonNull
    private final String text;

    public TransactionReference(int transactionId, @NonNull String text) {
        this.transactionId = transactionId;
        this.text = text;
    }

    public final int getTransactionId() {
        return transactionId;
    }

    @NonNull
    public final String getText() {
        return text;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(transactionId);
        dest.writeString(text);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The text is the reference number, or the transaction id when the record has none.
         */
        @Nullable
        public final TransactionReference fromJson(@Nullable JSONObject referenceJO) {
            if (referenceJO == null) {
                return null;
            }
            int transactionId = referenceJO.optInt("transactionId");
            String text = referenceJO.optString("referenceNumber");
            if (text.isEmpty()) {
                text = String.valueOf(transactionId);
            }
            return new TransactionReference(transactionId, text);
        }
    }
}
