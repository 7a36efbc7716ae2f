package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * The money side of a payment or transaction: subtotal, discount, client charge and total of a
 * request, and the amounts charged and received once it ran. A record that gives only "value"
 * uses it for the subtotal, total, charged and received amounts.
 */
public final class Amount implements Parcelable {
    public static final Companion Companion = new Companion();
    @NonNull
    public static final Parcelable.Creator<Amount> CREATOR = new Parcelable.Creator<Amount>() {
        @Override
        public Amount createFromParcel(Parcel source) {
            return new Amount(source);
        }

        @Override
        public Amount[] newArray(int size) {
            return new Amount[size];
        }
    };

    @NonNull
    private final String currency;
    private final double subtotal;
    private final double discount;
    private final double clientCharge;
    private final double total;
    private final double chargedAmount;
    private final double receivedAmount;

    public Amount(@NonNull String currency, double subtotal, double discount, double clientCharge, double total,
                  double chargedAmount, double receivedAmount) {
        this.currency = currency;
        this.subtotal = subtotal;
        this.discount = discount;
        this.clientCharge = clientCharge;
        this.total = total;
        this.chargedAmount = chargedAmount;
        this.receivedAmount = receivedAmount;
    }

    private Amount(@NonNull Parcel source) {
        this(source.readString(), source.readDouble(), source.readDouble(), source.readDouble(), source.readDouble(),
                source.readDouble(), source.readDouble());
    }

    @NonNull
    public final String getCurrency() {
        return currency;
    }

    public final double getSubtotal() {
        return subtotal;
    }

    public final double getDiscount() {
        return discount;
    }

    public final double getClientCharge() {
        return clientCharge;
    }

    public final double getTotal() {
        return total;
    }

    public final double getChargedAmount() {
        return chargedAmount;
    }

    public final double getReceivedAmount() {
        return receivedAmount;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(currency);
        dest.writeDouble(subtotal);
        dest.writeDouble(discount);
        dest.writeDouble(clientCharge);
        dest.writeDouble(total);
        dest.writeDouble(chargedAmount);
        dest.writeDouble(receivedAmount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * A null object gives a zero amount, so a record without "amount" still has one.
         */
        @NonNull
        public final Amount fromJson(@Nullable JSONObject amountJO) {
            if (amountJO == null) {
                return new Amount("", 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
            }
            double value = amountJO.optDouble("value", 0.0);
            double total = amountJO.optDouble("total", value);
            return new Amount(amountJO.optString("currency"),
                    amountJO.optDouble("subtotal", value),
                    amountJO.optDouble("discount", 0.0),
                    amountJO.optDouble("clientCharge", 0.0),
                    total,
                    amountJO.optDouble("chargedAmount", total),
                    amountJO.optDouble("receivedAmount", total));
        }
    }
}
