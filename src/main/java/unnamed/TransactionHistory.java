package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

@Metadata(a = 1, b = {1, 1, 13}, c = {1, 0, 3}, d = "\0@\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0010\b\n\0\n\u0002\u0010\u000e\n\u0002\b\u0004\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0010\t\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0012\n\u0002\u0010\u0002\n\u0002\b\u0004\b\u0016\u0018\0 )2\u00020\u0001:\u0001)B\u000f\b\u0016\u0012\u0006\u0010\u0002\u001a\u00020\u0003\u00a2\u0006\u0002\u0010\u0004BY\u0012\u0006\u0010\u0005\u001a\u00020\u0006\u0012\u0006\u0010\u0007\u001a\u00020\b\u0012\u0006\u0010\t\u001a\u00020\u0006\u0012\u0006\u0010\n\u001a\u00020\u0006\u0012\u0006\u0010\u000b\u001a\u00020\b\u0012\b\u0010\f\u001a\u0004\u0018\u00010\r\u0012\u0006\u0010\u000e\u001a\u00020\u0006\u0012\u0006\u0010\u000f\u001a\u00020\u0010\u0012\b\u0010\u0011\u001a\u0004\u0018\u00010\b\u0012\u0006\u0010\u0012\u001a\u00020\u0013\u00a2\u0006\u0002\u0010\u0014J\b\u0010$\u001a\u00020\u0006H\u0016J\u0018\u0010%\u001a\u00020&2\u0006\u0010\'\u001a\u00020\u00032\u0006\u0010(\u001a\u00020\u0006H\u0016R\u0011\u0010\u0012\u001a\u00020\u0013\u00a2\u0006\b\n\0\u001a\u0004\b\u0015\u0010\u0016R\u0011\u0010\u000b\u001a\u00020\b\u00a2\u0006\b\n\0\u001a\u0004\b\u0017\u0010\u0018R\u0013\u0010\u0011\u001a\u0004\u0018\u00010\b\u00a2\u0006\b\n\0\u001a\u0004\b\u0019\u0010\u0018R\u0011\u0010\u000f\u001a\u00020\u0010\u00a2\u0006\b\n\0\u001a\u0004\b\u001a\u0010\u001bR\u0011\u0010\u000e\u001a\u00020\u0006\u00a2\u0006\b\n\0\u001a\u0004\b\u001c\u0010\u001dR\u0013\u0010\f\u001a\u0004\u0018\u00010\r\u00a2\u0006\b\n\0\u001a\u0004\b\u001e\u0010\u001fR\u0011\u0010\u0007\u001a\u00020\b\u00a2\u0006\b\n\0\u001a\u0004\b \u0010\u0018R\u0011\u0010\n\u001a\u00020\u0006\u00a2\u0006\b\n\0\u001a\u0004\b!\u0010\u001dR\u0011\u0010\u0005\u001a\u00020\u0006\u00a2\u0006\b\n\0\u001a\u0004\b\"\u0010\u001dR\u0011\u0010\t\u001a\u00020\u0006\u00a2\u0006\b\n\0\u001a\u0004\b#\u0010\u001d\u00a8\u0006*", e = {"Lcom/allara/teamwork/ui/module/payment/model/history/TransactionHistory;", "Landroid/os/Parcelable;", "source", "Landroid/os/Parcel;", "(Landroid/os/Parcel;)V", "transactionId", "", "referenceNumber", "", "transactionType", "tbId", "eventCode", "reference", "Lorg/json/JSONObject;", "paymentStatus", "paymentDateTime", "", "failureMessage", "amount", "Lcom/allara/teamwork/ui/module/payment/model/Amount;", "(ILjava/lang/String;IILjava/lang/String;Lorg/json/JSONObject;IJLjava/lang/String;Lcom/allara/teamwork/ui/module/payment/model/Amount;)V", "getAmount", "()Lcom/allara/teamwork/ui/module/payment/model/Amount;", "getEventCode", "()Ljava/lang/String;", "getFailureMessage", "getPaymentDateTime", "()J", "getPaymentStatus", "()I", "getReference", "()Lorg/json/JSONObject;", "getReferenceNumber", "getTbId", "getTransactionId", "getTransactionType", "describeContents", "writeToParcel", "", "dest", "flags", "Companion", "Teamwork3.0_acmeProductionRelease"})
public class TransactionHistory implements Parcelable {
  private final int transactionId;
  
  @NotNull
  private final String referenceNumber;
  
  private final int transactionType;
  
  private final int tbId;
  
  @NotNull
  private final String eventCode;
  
  @Nullable
  private final JSONObject reference;
  
  private final int paymentStatus;
  
  private final long paymentDateTime;
  
  @Nullable
  private final String failureMessage;
  
  @NotNull
  private final Amount amount;
  
  @JvmField
  @NotNull
  public static final Parcelable.Creator<TransactionHistory> CREATOR;
  
  public static final Companion Companion = new Companion(null);
  
  public final int getTransactionId() {
    return this.transactionId;
  }
  
  @NotNull
  public final String getReferenceNumber() {
    return this.referenceNumber;
  }
  
  public final int getTransactionType() {
    return this.transactionType;
  }
  
  public final int getTbId() {
    return this.tbId;
  }
  
  @NotNull
  public final String getEventCode() {
    return this.eventCode;
  }
  
  @Nullable
  public final JSONObject getReference() {
    return this.reference;
  }
  
  public final int getPaymentStatus() {
    return this.paymentStatus;
  }
  
  public final long getPaymentDateTime() {
    return this.paymentDateTime;
  }
  
  @Nullable
  public final String getFailureMessage() {
    return this.failureMessage;
  }
  
  @NotNull
  public final Amount getAmount() {
    return this.amount;
  }
  
  public TransactionHistory(int transactionId, @NotNull String referenceNumber, int transactionType, int tbId, @NotNull String eventCode, @Nullable JSONObject reference, int paymentStatus, long paymentDateTime, @Nullable String failureMessage, @NotNull Amount amount) {
    Intrinsics.f(referenceNumber, "referenceNumber");
    Intrinsics.f(eventCode, "eventCode");
    Intrinsics.f(amount, "amount");
    this.transactionId = transactionId;
    this.referenceNumber = referenceNumber;
    this.transactionType = transactionType;
    this.tbId = tbId;
    this.eventCode = eventCode;
    this.reference = reference;
    this.paymentStatus = paymentStatus;
    this.paymentDateTime = paymentDateTime;
    this.failureMessage = failureMessage;
    this.amount = amount;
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
        public TransactionHistory createTransaction(@NotNull Parcel source) {
          try {
            Intrinsics.f(source, "source");
            return new TransactionHistory(source);
          } catch (Throwable error) {
            throw rethrow(error);
          }
        }
        
        @NotNull
        public TransactionHistory[] createArray(int size) {
          return new TransactionHistory[size];
        }
        
        // Rethrows a checked exception without declaring it.
        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
          throw (T) thrown;
        }
      };
  }
  
  public TransactionHistory(@NotNull Parcel source) throws JSONException {
    Intrinsics.f(source, "source");
    int transactionId = source.readInt();
    String referenceNumber = source.readString();
    Intrinsics.b(referenceNumber, "source.readString()");
    int transactionType = source.readInt();
    int tbId = source.readInt();
    String eventCode = source.readString();
    Intrinsics.b(eventCode, "source.readString()");
    JSONObject reference = null;
    String referenceJson = source.readString();
    if (referenceJson != null && referenceJson.length() > 0) {
      reference = new JSONObject(referenceJson);
    }
    int paymentStatus = source.readInt();
    long paymentDateTime = source.readLong();
    String failureMessage = source.readString();
    Parcelable parcelable = source.readParcelable(Amount.class.getClassLoader());
    Intrinsics.b(parcelable, "source.readParcelable<Am\u2026::class.java.classLoader)");
    this(transactionId, referenceNumber, transactionType, tbId, eventCode, reference, paymentStatus, paymentDateTime, failureMessage, (Amount)parcelable);
  }
  
  @Override
  public void writeToParcel(@NotNull Parcel dest, int flags) {
    Intrinsics.f(dest, "dest");
    dest.writeInt(this.transactionId);
    dest.writeString(this.referenceNumber);
    dest.writeInt(this.transactionType);
    dest.writeInt(this.tbId);
    dest.writeString(this.eventCode);
    JSONObject reference = this.reference;
    String referenceJson;
    if (reference == null || (referenceJson = reference.toString()) == null) {
      referenceJson = "";
    }
    dest.writeString(referenceJson);
    dest.writeInt(this.paymentStatus);
    dest.writeLong(this.paymentDateTime);
    dest.writeString(this.failureMessage);
    dest.writeParcelable((Parcelable)this.amount, 0);
  }
  
  @Override
  public int describeContents() {
    return 0;
  }
  
  @Metadata(a = 1, b = {1, 1, 13}, c = {1, 0, 3}, d = "\0\u0016\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\b\u0086\u0003\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002R\u0016\u0010\u0003\u001a\b\u0012\u0004\u0012\u00020\u00050\u00048\u0006X\u0087\u0004\u00a2\u0006\u0002\n\0\u00a8\u0006\u0006", e = {"Lcom/allara/teamwork/ui/module/payment/model/history/TransactionHistory$Companion;", "", "()V", "CREATOR", "Landroid/os/Parcelable$Creator;", "Lcom/allara/teamwork/ui/module/payment/model/history/TransactionHistory;", "Teamwork3.0_acmeProductionRelease"})
  public static final class Companion {
    private Companion() {}
    
    public Companion(DefaultConstructorMarker constructorMarker) {
      this();
    }
  }
}
