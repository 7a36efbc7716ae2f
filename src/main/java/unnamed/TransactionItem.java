/*
 * Holds one line item of a transaction: id, name, amount, quantity, unit and description. It is
 * built from JSON by Companion.fromJson and passed between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor must handle the six fields in the same order.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public final class TransactionItem implements Parcelable {
    public static final Companion Companion = new Companion();
    @NonNull
    public static final Parcelable.Creator<TransactionItem> CREATOR = (Parcelable.Creator) new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel parcel) {
            return create(parcel);
        }

        @Override
        public Object[] newArray(int i) {
            return createArray(i);
        }

        @NonNull
        public TransactionItem create(@NonNull Parcel source) {
            return new TransactionItem(source);
        }

        @NonNull
        public TransactionItem[] createArray(int i) {
            return new TransactionItem[i];
        }
    };
    private final long itemId;
    @NonNull
    private final String name;
    private final double amount;
    private final int quantity;
    @NonNull
    private final String unit;
    @NonNull
    private final String description;

    public TransactionItem(long itemId, @NonNull String name, double amount, int quantity, @NonNull String unit, @NonNull String description) {
        this.itemId = itemId;
        this.name = name;
        this.amount = amount;
        this.quantity = quantity;
        this.unit = unit;
        this.description = description;
    }

    public final long getItemId() {
        return itemId;
    }

    @NonNull
    public final String getName() {
        return name;
    }

    public final double getAmount() {
        return amount;
    }

    public final int getQuantity() {
        return quantity;
    }

    @NonNull
    public final String getUnit() {
        return unit;
    }

    @NonNull
    public final String getDescription() {
        return description;
    }

    public TransactionItem(@NonNull Parcel source) {
        // Arguments are evaluated left to right, matching the write order in writeToParcel:
        // itemId, name, amount, quantity, unit, description. Swapping two reads of the same type,
        // such as unit and description, would raise no error but would silently exchange their
        // values.
        this(source.readLong(), source.readString(), source.readDouble(), source.readInt(), source.readString(), source.readString());
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int i) {
        dest.writeLong(itemId);
        dest.writeString(name);
        dest.writeDouble(amount);
        dest.writeInt(quantity);
        dest.writeString(unit);
        dest.writeString(description);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final class Companion {
        private Companion() {}

        @Nullable
        public final TransactionItem fromJson(@Nullable JSONObject itemJO) {
            if (itemJO == null) {
                return null;
            } else {
                long optLong = itemJO.optLong("itemId");
                String optString = itemJO.optString("name");
                double optDouble = itemJO.optDouble("amount");
                // Unlike the other fields, quantity defaults to 1. So {"itemId":7,"amount":2.5}
                // yields one unit at 2.5 rather than zero units.
                int optInt = itemJO.optInt("quantity", 1);
                String optString2 = itemJO.optString("unit");
                String optString3 = itemJO.optString("description");
                Object companion = TransactionItem.Companion;
                return new TransactionItem(optLong, optString, optDouble, optInt, optString2, optString3);
            }
        }
    }
}
