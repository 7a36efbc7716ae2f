package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * The user's billing customer at the card payment service: its id, e-mail and default source.
 */
public final class PaymentCustomer implements Parcelable {
    @NonNull
    public static final Parcelable.Creator<PaymentCustomer> CREATOR = new Parcelable.Creator<PaymentCustomer>() {
        @Override
        public PaymentCustomer createFromParcel(Parcel source) {
            return new PaymentCustomer(source.readString(), source.readString(), source.readString());
        }

        @Override
        public PaymentCustomer[] newArray(int size) {
            return new PaymentCustomer[size];
        }
    };

    @NonNull
    private final String id;
    @NonNull
    private String email;
    @NonNull
    private final String defaultSource;

    public PaymentCustomer(@NonNull String id, @NonNull String email, @NonNull String defaultSource) {
        this.id = id;
        this.email = email;
        this.defaultSource = defaultSource;
    }

    @NonNull
    public final String getId() {
        return id;
    }

    @NonNull
    public final String getEmail() {
        return email;
    }

    public final void setEmail(@NonNull String email) {
        this.email = email;
    }

    @NonNull
    public final String getDefaultSource() {
        return defaultSource;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(email);
        dest.writeString(defaultSource);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Null for a null object or one without a customer id.
     */
    @Nullable
    public static PaymentCustomer parse(@Nullable JSONObject customerJO) {
        if (customerJO == null || customerJO.optString("id").isEmpty()) {
            return null;
        }
        return new PaymentCustomer(customerJO.optString("id"), customerJO.optString("email"),
                customerJO.optString("default_source"));
    }
}
