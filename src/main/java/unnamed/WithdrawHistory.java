package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.jvm.JvmField;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class WithdrawHistory extends TransactionHistory implements Parcelable {
  @JvmField
  @NonNull
  public static final Parcelable.Creator<WithdrawHistory> CREATOR;
  
  public static final Companion Companion = new Companion(null);

  // Static form of Companion.fromJSON, for Kotlin callers.
  @Nullable
  public static WithdrawHistory fromJSON(@Nullable JSONObject historyJO) {
    return Companion.fromJSON(historyJO);
  }
  
  public WithdrawHistory(int transactionId, @NonNull String referenceNumber, int transactionType, int tbId, @NonNull String eventCode, @Nullable JSONObject reference, int paymentStatus, long paymentDateTime, @Nullable String failureMessage, @NonNull Amount amount) {
    super(transactionId, referenceNumber, transactionType, tbId, eventCode, reference, paymentStatus, paymentDateTime, failureMessage, amount);
  }
  
  static {
    CREATOR = (Parcelable.Creator)new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel parcel) {
          return createTransaction(parcel);
        }
        
        @Override
        public Object[] newArray(int size) {
          return createArray(size);
        }
        
        @NonNull
        public WithdrawHistory createTransaction(@NonNull Parcel source) {
          try {
            Intrinsics.checkParameterIsNotNull(source, "source");
            return new WithdrawHistory(source);
          } catch (Throwable error) {
            throw rethrow(error);
          }
        }
        
        @NonNull
        public WithdrawHistory[] createArray(int size) {
          return new WithdrawHistory[size];
        }
        
        // Rethrows a checked exception without declaring it.
        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
          throw (T) thrown;
        }
      };
  }
  
  public WithdrawHistory(@NonNull Parcel source) throws JSONException {
    super(source);
  }
  
  @Override
  public void writeToParcel(@NonNull Parcel dest, int flags) {
    Intrinsics.checkParameterIsNotNull(dest, "dest");
    dest.writeInt(getTransactionId());
    dest.writeString(getReferenceNumber());
    dest.writeInt(getTransactionType());
    dest.writeInt(getTbId());
    dest.writeString(getEventCode());
    JSONObject reference = getReference();
    String referenceJson;
    if (reference == null || (referenceJson = reference.toString()) == null) {
      referenceJson = "";
    }
    dest.writeString(referenceJson);
    dest.writeInt(getPaymentStatus());
    dest.writeLong(getPaymentDateTime());
    dest.writeString(getFailureMessage());
    dest.writeParcelable((Parcelable)getAmount(), 0);
  }
  
  @Override
  public int describeContents() {
    return 0;
  }
  
  public static final class Companion {
    private Companion() {}
    
    @Nullable
    public final WithdrawHistory fromJSON(@Nullable JSONObject historyJO) {
      if (historyJO == null)
        return null; 
      int transactionId = historyJO.optInt("transactionId");
      String referenceNumber = historyJO.optString("referenceNumber");
      int transactionType = historyJO.optInt("transactionType");
      int tbId = historyJO.optInt("tbId");
      String eventCode = historyJO.optString("eventCode");
      JSONObject reference = historyJO.optJSONObject("reference");
      int paymentStatus = historyJO.optInt("paymentStatus");
      long paymentDateTime = historyJO.optLong("paymentDatetime");
      String failureMessage = historyJO.optString("failureMessage");
      Amount.Companion amountCompanion = Amount.Companion;
      JSONObject amountJO = historyJO.optJSONObject("amount");
      Intrinsics.checkExpressionValueIsNotNull(amountJO, "historyJO.optJSONObject(\"amount\")");
      Amount amount = amountCompanion.fromJson(amountJO);
      Companion companion = WithdrawHistory.Companion;
      Intrinsics.checkExpressionValueIsNotNull(referenceNumber, "referenceNumber");
      Intrinsics.checkExpressionValueIsNotNull(eventCode, "eventCode");
      return new WithdrawHistory(transactionId, referenceNumber, transactionType, tbId, eventCode, reference, paymentStatus, paymentDateTime, failureMessage, amount);
    }
    
    public Companion(DefaultConstructorMarker constructorMarker) {
      this();
    }
  }
}
