package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.allara.teamwork.R;

/**
 * Asks the user to confirm with a fingerprint in a dialog (FingerprintHelper drives its icon and
 * text). The listener hears success, failure (too many tries, an error or cancel) or that the user
 * chose to give the password instead.
 */
public class FingerprintAuthManager {
    private static final String DIALOG_TAG = "FingerprintAuthDialog";

    public interface OnFingerprintAuthListener {
        void onAuthenticationSucceeded();

        void onUsePassword();

        void onAuthenticationFailed();
    }

    private final Context context;

    public FingerprintAuthManager(@NonNull Context context) {
        this.context = context;
    }

    /**
     * True when the device has a fingerprint reader and at least one enrolled fingerprint.
     */
    public boolean isFingerprintAvailable() {
        FingerprintManagerCompat manager = FingerprintManagerCompat.from(context);
        return manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }

    public void authenticate(@NonNull FragmentManager fragmentManager, @NonNull OnFingerprintAuthListener listener) {
        FingerprintDialogFragment dialog = new FingerprintDialogFragment();
        dialog.listener = listener;
        dialog.show(fragmentManager, DIALOG_TAG);
    }

    public static class FingerprintDialogFragment extends DialogFragment implements FingerprintHelper.Callback {
        private OnFingerprintAuthListener listener;
        private FingerprintHelper helper;

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            setCancelable(false);
            View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_fingerprint_auth, null);
            ImageView icon = view.findViewById(R.id.fingerprintIcon);
            TextView statusView = view.findViewById(R.id.fingerprintStatus);
            helper = new FingerprintHelper(requireContext(), FingerprintManagerCompat.from(requireContext()),
                    (Vibrator) requireContext().getSystemService(Context.VIBRATOR_SERVICE), icon, statusView, this);
            return new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.fingerprint_auth_title)
                    .setView(view)
                    .setPositiveButton(R.string.fingerprint_use_password, (d, which) -> {
                        if (listener != null) {
                            listener.onUsePassword();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, (d, which) -> onFail())
                    .create();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Without a listener (the dialog was recreated) there is nobody to report to.
            if (listener == null) {
                dismissAllowingStateLoss();
                return;
            }
            helper.startListening();
        }

        @Override
        public void onPause() {
            super.onPause();
            helper.stopListening();
        }

        @Override
        public void onAuthenticated() {
            dismissAllowingStateLoss();
            if (listener != null) {
                listener.onAuthenticationSucceeded();
            }
        }

        @Override
        public void onFail() {
            dismissAllowingStateLoss();
            if (listener != null) {
                listener.onAuthenticationFailed();
            }
        }

        @Override
        public void onError() {
            onFail();
        }
    }
}
