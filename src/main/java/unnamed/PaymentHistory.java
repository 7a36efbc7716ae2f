/*
 * Holds one payment transaction: the base TransactionHistory fields plus a list of purchased items
 * and a list of refund references. Instances come either from a JSON object through
 * Companion.fromJson, which the static fromJson forwards to, or from a Parcel through CREATOR.
 * writeToParcel and the Parcel constructor work as a pair and walk the same fields in the same
 * order. A field added to one must be added at the same position in the other, or every later
 * value is read into the wrong slot.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.RangesKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentHistory extends TransactionHistory implements Parcelable {
    /**
     * The single shared instance, since the nested class's constructor is private; fromJson is
     * reached only through it.
     */
    public static final Companion Companion = new Companion();

    // Static form of Companion.fromJson, for Kotlin callers.
    @Nullable
    public static PaymentHistory fromJson(@Nullable JSONObject historyJO) {
        return Companion.fromJson(historyJO);
    }
    @NonNull
    public static final Parcelable.Creator<PaymentHistory> CREATOR = (Parcelable.Creator) new CreatorCompat();
    @NonNull
    private final ArrayList<TransactionItem> items;
    @NonNull
    private final ArrayList<TransactionReference> refundTransactions;

    @NonNull
    public final ArrayList<TransactionItem> getItems() {
        return items;
    }

    @NonNull
    public final ArrayList<TransactionReference> getRefundTransactions() {
        return refundTransactions;
    }

    public PaymentHistory(int transactionId, @NonNull String referenceNumber, int transactionType, int tbId, @NonNull String eventCode, @Nullable JSONObject reference, int paymentStatus, long paymentDateTime, @Nullable String failureMessage, @NonNull Amount amount, @NonNull ArrayList<TransactionItem> items, @NonNull ArrayList<TransactionReference> refundTransactions) {
        super(transactionId, referenceNumber, transactionType, tbId, eventCode, reference, paymentStatus, paymentDateTime, failureMessage, amount);
        this.items = items;
        this.refundTransactions = refundTransactions;
    }

    /**
     * Java evaluates arguments left to right, so the reads consume the Parcel in exactly the order
     * writeToParcel wrote it: id, reference number, type, tbId, event code, reference JSON,
     * status, date-time, failure message, amount, items, refunds. Moving any argument misaligns
     * every read after it. The constructor declares JSONException because the reference text is
     * parsed back into a JSONObject.
     */
    public PaymentHistory(@NonNull Parcel source) throws JSONException {
        this(source.readInt(), source.readString(), source.readInt(), source.readInt(), source.readString(), readJsonObject(source), source.readInt(), source.readLong(), source.readString(), readAmount(source), readItems(source), readRefundTransactions(source));
    }

    // An empty string stands for a missing reference
    private static JSONObject readJsonObject(Parcel source) throws JSONException {
        String s = source.readString();
        // Only non-null, non-empty text is parsed, which matches writeToParcel. A null reference
        // is written as "" and comes back as null. A present reference is written as its toString
        // text, which is at least "{}" and so never empty.
        return s != null && (((CharSequence) s).length() > 0 ? 1 : 0) != 0 ? new JSONObject(s) : null;
    }

    private static Amount readAmount(Parcel source) {
        // Amount's class loader lets the Parcel resolve the Parcelable class recorded in the
        // stream.
        Parcelable parcelable = source.readParcelable(Amount.class.getClassLoader());
        return (Amount) parcelable;
    }

    private static ArrayList<TransactionItem> readItems(Parcel source) {
        // Paired with writeTypedList in writeToParcel; each element is rebuilt by
        // TransactionItem.CREATOR.
        ArrayList<TransactionItem> list = source.createTypedArrayList(TransactionItem.CREATOR);
        return list;
    }

    private static ArrayList<TransactionReference> readRefundTransactions(Parcel source) {
        ArrayList<TransactionReference> list = source.createTypedArrayList(TransactionReference.CREATOR);
        return list;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int i) {
        dest.writeInt(getTransactionId());
        dest.writeString(getReferenceNumber());
        dest.writeInt(getTransactionType());
        dest.writeInt(getTbId());
        dest.writeString(getEventCode());
        // A null reference is written as an empty string so that readJsonObject can map it back to
        // null.
        JSONObject reference = getReference();
        String str = "";
        String pp = null;
        if (reference != null) {
            pp = reference.toString();
        }
        if (pp != null) {
            str = pp;
        }
        dest.writeString(str);
        dest.writeInt(getPaymentStatus());
        dest.writeLong(getPaymentDateTime());
        // May be null; Parcel.writeString accepts null, and readString gives it back as null.
        dest.writeString(getFailureMessage());
        // Written with no special flags; readAmount restores it at the same position.
        dest.writeParcelable(getAmount(), 0);
        // Items come before refunds, and the Parcel constructor reads them in that same order.
        dest.writeTypedList((List) items);
        dest.writeTypedList((List) refundTransactions);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Links Parcel reading to the Parcel constructor, which throws the checked JSONException that
     * Creator methods cannot declare.
     */
    private static final class CreatorCompat implements Creator {
        @Override
        public Object createFromParcel(Parcel parcel) {
            return create(parcel);
        }

        @Override
        public Object[] newArray(int i) {
            return createArray(i);
        }

        @NonNull
        public PaymentHistory create(@NonNull Parcel source) {
            try {
                return new PaymentHistory(source);
            } catch (Throwable thrown) {
                // rethrow itself throws the original exception unchanged; this outer throw only
                // satisfies the compiler and is never reached.
                throw rethrow(thrown);
            }
        }

        @NonNull
        public PaymentHistory[] createArray(int i) {
                return new PaymentHistory[i];
        }

        // Rethrows a checked exception without declaring it
        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        @Nullable
        public final PaymentHistory fromJson(@Nullable JSONObject historyJO) {
            if (historyJO == null) {
                return null;
            } else {
                int optInt = historyJO.optInt("transactionId");
                String referenceNumber = historyJO.optString("referenceNumber");
                int transactionType = historyJO.optInt("transactionType");
                int optInt2 = historyJO.optInt("tbId");
                String eventCode = historyJO.optString("eventCode");
                JSONObject optJSONObject = historyJO.optJSONObject("reference");
                int optInt3 = historyJO.optInt("paymentStatus");
                // Read from the key "paymentDatetime" with a lowercase t; a missing key gives 0.
                long mDateTime = historyJO.optLong("paymentDatetime");
                String failureMessage = historyJO.optString("failureMessage");
                Amount.Companion amountCompanion = Amount.Companion;
                JSONObject amountJO = historyJO.optJSONObject("amount");
                Amount amount = amountCompanion.fromJson(amountJO);
                // An absent "item" array leaves this list empty rather than null.
                ArrayList<TransactionItem> transactionItems = new ArrayList();
                JSONArray optJSONArray = historyJO.optJSONArray("item");
                if (optJSONArray != null) {
                    // Each index is mapped with optJSONObject, which yields null for entries that
                    // are not objects. For example, [{...}, 5, {...}] gives three slots with a
                    // null in the middle.
                    Iterable<Integer> indices = (Iterable) RangesKt.until(0, optJSONArray.length());
                    Collection itemObjects = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));
                    Iterator it = indices.iterator();
                    while (it.hasNext()) {
                        itemObjects.add(optJSONArray.optJSONObject(((IntIterator) it).nextInt()));
                    }
                    for (JSONObject itemJO : (List<JSONObject>) itemObjects) {
                        // TransactionItem.fromJson returns null for a null entry, so the example
                        // above keeps two items and drops the non-object one.
                        TransactionItem item = TransactionItem.Companion.fromJson(itemJO);
                        if (item != null) {
                            transactionItems.add(item);
                        }
                    }
                    Collection<TransactionItem> items = transactionItems;
                }
                ArrayList<TransactionReference> refundTransactions = new ArrayList();
                // Handled like the items array: a missing array gives an empty list, and entries
                // for which TransactionReference.fromJson returns null are left out.
                JSONArray optJSONArray2 = historyJO.optJSONArray("refundTransaction");
                if (optJSONArray2 != null) {
                    Iterable<Integer> indices = (Iterable) RangesKt.until(0, optJSONArray2.length());
                    Collection collection = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));
                    Iterator it = indices.iterator();
                    while (it.hasNext()) {
                        collection.add(optJSONArray2.optJSONObject(((IntIterator) it).nextInt()));
                    }
                    for (JSONObject refund : (List<JSONObject>) collection) {
                        TransactionReference refundTran = TransactionReference.Companion.fromJson(refund);
                        if (refundTran != null) {
                            refundTransactions.add(refundTran);
                        }
                    }
                    Collection<TransactionReference> refundTrans = refundTransactions;
                }
                Object companion = PaymentHistory.Companion;
                return new PaymentHistory(optInt, referenceNumber, transactionType, optInt2, eventCode, optJSONObject, optInt3, mDateTime, failureMessage, amount, transactionItems, refundTransactions);
            }
        }
    }
}
