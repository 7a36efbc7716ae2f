package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

@Metadata(a = 1, b = {1, 1, 13}, c = {1, 0, 3}, d = "\0D\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0010\b\n\0\n\u0002\u0010\u000e\n\u0002\b\u0004\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0010\t\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0003\n\u0002\u0010\u0002\n\u0002\b\u0004\u0018\0 \u001b2\u00020\u00012\u00020\u0002:\u0001\u001bB\u000f\b\u0016\u0012\u0006\u0010\u0003\u001a\u00020\u0004\u00a2\u0006\u0002\u0010\u0005BY\u0012\u0006\u0010\u0006\u001a\u00020\u0007\u0012\u0006\u0010\b\u001a\u00020\t\u0012\u0006\u0010\n\u001a\u00020\u0007\u0012\u0006\u0010\u000b\u001a\u00020\u0007\u0012\u0006\u0010\f\u001a\u00020\t\u0012\b\u0010\r\u001a\u0004\u0018\u00010\u000e\u0012\u0006\u0010\u000f\u001a\u00020\u0007\u0012\u0006\u0010\u0010\u001a\u00020\u0011\u0012\b\u0010\u0012\u001a\u0004\u0018\u00010\t\u0012\u0006\u0010\u0013\u001a\u00020\u0014\u00a2\u0006\u0002\u0010\u0015J\b\u0010\u0016\u001a\u00020\u0007H\u0016J\u0018\u0010\u0017\u001a\u00020\u00182\u0006\u0010\u0019\u001a\u00020\u00042\u0006\u0010\u001a\u001a\u00020\u0007H\u0016\u00a8\u0006\u001c", e = {"Lcom/allara/teamwork/ui/module/payment/model/history/WithdrawHistory;", "Lcom/allara/teamwork/ui/module/payment/model/history/TransactionHistory;", "Landroid/os/Parcelable;", "source", "Landroid/os/Parcel;", "(Landroid/os/Parcel;)V", "transactionId", "", "referenceNumber", "", "transactionType", "tbId", "eventCode", "reference", "Lorg/json/JSONObject;", "paymentStatus", "paymentDateTime", "", "failureMessage", "amount", "Lcom/allara/teamwork/ui/module/payment/model/Amount;", "(ILjava/lang/String;IILjava/lang/String;Lorg/json/JSONObject;IJLjava/lang/String;Lcom/allara/teamwork/ui/module/payment/model/Amount;)V", "describeContents", "writeToParcel", "", "dest", "flags", "Companion", "Teamwork3.0_acmeProductionRelease"})
public final class WithdrawHistory extends TransactionHistory implements Parcelable {
  @JvmField
  @NotNull
  public static final Parcelable.Creator<WithdrawHistory> CREATOR;
  
  public static final Companion Companion = new Companion(null);
  
  public WithdrawHistory(int transactionId, @NotNull String referenceNumber, int transactionType, int tbId, @NotNull String eventCode, @Nullable JSONObject reference, int paymentStatus, long paymentDateTime, @Nullable String failureMessage, @NotNull Amount amount) {
    Intrinsics.f(referenceNumber, "referenceNumber");
    Intrinsics.f(eventCode, "eventCode");
    Intrinsics.f(amount, "amount");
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
        
        @NotNull
        public WithdrawHistory createTransaction(@NotNull Parcel source) {
          try {
            Intrinsics.f(source, "source");
            return new WithdrawHistory(source);
          } catch (Throwable error) {
            throw rethrow(error);
          }
        }
        
        @NotNull
        public WithdrawHistory[] createArray(int size) {
          return new WithdrawHistory[size];
        }
        
        // Rethrows a checked exception without declaring it.
        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
          throw (T) thrown;
        }
      };
  }
  
  public WithdrawHistory(@NotNull Parcel source) throws JSONException {
    super(source);
  }
  
  @Override
  public void writeToParcel(@NotNull Parcel dest, int flags) {
    Intrinsics.f(dest, "dest");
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
  
  @Metadata(a = 1, b = {1, 1, 13}, c = {1, 0, 3}, d = "\0\u001e\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\b\u0086\u0003\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002J\u0012\u0010\u0006\u001a\u0004\u0018\u00010\u00052\b\u0010\u0007\u001a\u0004\u0018\u00010\bR\u0016\u0010\u0003\u001a\b\u0012\u0004\u0012\u00020\u00050\u00048\u0006X\u0087\u0004\u00a2\u0006\u0002\n\0\u00a8\u0006\t", e = {"Lcom/allara/teamwork/ui/module/payment/model/history/WithdrawHistory$Companion;", "", "()V", "CREATOR", "Landroid/os/Parcelable$Creator;", "Lcom/allara/teamwork/ui/module/payment/model/history/WithdrawHistory;", "fromJSON", "historyJO", "Lorg/json/JSONObject;", "Teamwork3.0_acmeProductionRelease"})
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
      Amount.Companion amountCompanion = Amount.companion;
      JSONObject amountJO = historyJO.optJSONObject("amount");
      Intrinsics.b(amountJO, "historyJO.optJSONObject(\"amount\")");
      Amount amount = amountCompanion.fromJSON(amountJO);
      Companion companion = WithdrawHistory.Companion;
      Intrinsics.b(referenceNumber, "referenceNumber");
      Intrinsics.b(eventCode, "eventCode");
      return new WithdrawHistory(transactionId, referenceNumber, transactionType, tbId, eventCode, reference, paymentStatus, paymentDateTime, failureMessage, amount);
    }
    
    public Companion(DefaultConstructorMarker constructorMarker) {
      this();
    }
  }
}
