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

public class TransactionHistory implements Parcelable {
  private final int transactionId;
  
  @NonNull
  private final String referenceNumber;
  
  private final int transactionType;
  
  private final int tbId;
  
  @NonNull
  private final String eventCode;
  
  @Nullable
  private final JSONObject reference;
  
  private final int paymentStatus;
  
  private final long paymentDateTime;
  
  @Nullable
  private final String failureMessage;
  
  @NonNull
  private final Amount amount;
  
  @JvmField
  @NonNull
  public static final Parcelable.Creator<TransactionHistory> CREATOR;
  
  public static final Companion Companion = new Companion(null);
  
  public final int getTransactionId() {
    return this.transactionId;
  }
  
  @NonNull
  public final String getReferenceNumber() {
    return this.referenceNumber;
  }
  
  public final int getTransactionType() {
    return this.transactionType;
  }
  
  public final int getTbId() {
    return this.tbId;
  }
  
  @NonNull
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
  
  @NonNull
  public final Amount getAmount() {
    return this.amount;
  }
  
  public TransactionHistory(int transactionId, @NonNull String referenceNumber, int transactionType, int tbId, @NonNull String eventCode, @Nullable JSONObject reference, int paymentStatus, long paymentDateTime, @Nullable String failureMessage, @NonNull Amount amount) {
    Intrinsics.checkParameterIsNotNull(referenceNumber, "referenceNumber");
    Intrinsics.checkParameterIsNotNull(eventCode, "eventCode");
    Intrinsics.checkParameterIsNotNull(amount, "amount");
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
        
        @NonNull
        public TransactionHistory createTransaction(@NonNull Parcel source) {
          try {
            Intrinsics.checkParameterIsNotNull(source, "source");
            return new TransactionHistory(source);
          } catch (Throwable error) {
            throw rethrow(error);
          }
        }
        
        @NonNull
        public TransactionHistory[] createArray(int size) {
          return new TransactionHistory[size];
        }
        
        // Rethrows a checked exception without declaring it.
        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
          throw (T) thrown;
        }
      };
  }
  
  public TransactionHistory(@NonNull Parcel source) throws JSONException {
    this(source.readInt(), source.readString(), source.readInt(), source.readInt(), source.readString(), readReference(source), source.readInt(), source.readLong(), source.readString(), (Amount)source.readParcelable(Amount.class.getClassLoader()));
  }

  // An empty string stands for a missing reference.
  private static JSONObject readReference(Parcel source) throws JSONException {
    String referenceJson = source.readString();
    return referenceJson != null && referenceJson.length() > 0 ? new JSONObject(referenceJson) : null;
  }
  
  @Override
  public void writeToParcel(@NonNull Parcel dest, int flags) {
    Intrinsics.checkParameterIsNotNull(dest, "dest");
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
  
  public static final class Companion {
    private Companion() {}
    
    public Companion(DefaultConstructorMarker constructorMarker) {
      this();
    }
  }
}
