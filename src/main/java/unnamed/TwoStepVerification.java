package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Second login step asked by the server: the service type, the methods it offers, the token that
 * names this attempt, and how long a blocking confirmation may wait.
 */
public class TwoStepVerification implements Parcelable {
    public enum VerificationMethod {
        duo,
        other
    }

    private final VerificationMethod type;
    private final ArrayList<String> methods;
    private final String verificationToken;
    private final boolean requireMethodSelection;
    private final boolean requirePasscode;
    private final long waitSeconds;

    public TwoStepVerification(VerificationMethod type, List<String> methods, String verificationToken,
                               boolean requireMethodSelection, boolean requirePasscode, long waitSeconds) {
        this.type = type;
        this.methods = methods == null ? new ArrayList<String>() : new ArrayList<String>(methods);
        this.verificationToken = verificationToken;
        this.requireMethodSelection = requireMethodSelection;
        this.requirePasscode = requirePasscode;
        this.waitSeconds = waitSeconds;
    }

    protected TwoStepVerification(Parcel in) {
        int typeIndex = in.readInt();
        type = typeIndex < 0 ? null : VerificationMethod.values()[typeIndex];
        methods = in.createStringArrayList();
        verificationToken = in.readString();
        requireMethodSelection = in.readInt() != 0;
        requirePasscode = in.readInt() != 0;
        waitSeconds = in.readLong();
    }

    public VerificationMethod getType() {
        return type;
    }

    public List<String> getMethods() {
        return methods;
    }

    public String getVerificationToken() {
        return verificationToken;
    }

    public boolean getRequireMethodSelection() {
        return requireMethodSelection;
    }

    public boolean getRequirePasscode() {
        return requirePasscode;
    }

    public long getWaitSeconds() {
        return waitSeconds;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type == null ? -1 : type.ordinal());
        dest.writeStringList(methods);
        dest.writeString(verificationToken);
        dest.writeInt(requireMethodSelection ? 1 : 0);
        dest.writeInt(requirePasscode ? 1 : 0);
        dest.writeLong(waitSeconds);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TwoStepVerification> CREATOR = new Creator<TwoStepVerification>() {
        @Override
        public TwoStepVerification createFromParcel(Parcel in) {
            return new TwoStepVerification(in);
        }

        @Override
        public TwoStepVerification[] newArray(int size) {
            return new TwoStepVerification[size];
        }
    };
}
