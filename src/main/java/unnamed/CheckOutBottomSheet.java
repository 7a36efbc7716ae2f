package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.module.payment.PaymentDetailActivity;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.Map;

/**
 * Check-out sheet of a payment request: who pays, the total and the balance it is paid from.
 * Paying is left to PaymentDetailActivity.payFromBalance, which drives the loading and status
 * views of this sheet.
 */
public class CheckOutBottomSheet extends BottomSheetDialogFragment {
    private static final String ARG_USER = "ARG_USER";
    private static final String ARG_PAYMENT_SOURCE = "ARG_PAYMENT_SOURCE";

    private PaymentSettings paymentConfig;
    private View contentView;
    private View loadingView;
    private View statusView;
    private Button payButton;

    public static CheckOutBottomSheet newInstance(@Nullable User user, @NonNull PaymentSource paymentSource) {
        CheckOutBottomSheet sheet = new CheckOutBottomSheet();
        Bundle args = new Bundle();
        if (user != null) {
            args.putString(ARG_USER, user.getDisplayName());
        }
        args.putParcelable(ARG_PAYMENT_SOURCE, paymentSource);
        sheet.setArguments(args);
        return sheet;
    }

    public void setPaymentConfig(@NonNull PaymentSettings paymentConfig) {
        this.paymentConfig = paymentConfig;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_checkout_bottom_sheet, container, false);
        Bundle args = requireArguments();
        PaymentSource paymentSource = args.getParcelable(ARG_PAYMENT_SOURCE);
        contentView = view.findViewById(R.id.checkOutContentView);
        loadingView = view.findViewById(R.id.checkOutLoadingView);
        statusView = view.findViewById(R.id.checkOutStatusView);
        payButton = view.findViewById(R.id.payButton);

        ((TextView) view.findViewById(R.id.payerView)).setText(args.getString(ARG_USER, ""));
        ((TextView) view.findViewById(R.id.eventView)).setText(paymentSource != null ? paymentSource.getEventText() : "");
        ((TextView) view.findViewById(R.id.totalView)).setText(
                TBPaymentUtils.getCurrencyPriceString(paymentSource != null ? paymentSource.getAmount().getTotal() : 0.0));
        TextView balanceView = view.findViewById(R.id.balanceView);
        Double balance = null;
        if (paymentConfig != null && paymentConfig.getBalances() != null) {
            Map<String, Double> balances = paymentConfig.getBalances();
            String currency = paymentSource != null ? paymentSource.getAmount().getCurrency() : "";
            balance = balances.get(currency.isEmpty() ? paymentConfig.getCurrency() : currency);
        }
        balanceView.setText(balance != null ? TBPaymentUtils.getCurrencyPriceString(balance) : "");

        payButton.setOnClickListener(v -> {
            if (getActivity() instanceof PaymentDetailActivity) {
                ((PaymentDetailActivity) getActivity()).payFromBalance();
            }
        });
        loadingView.setVisibility(View.GONE);
        statusView.setVisibility(View.GONE);
        return view;
    }

    public void showLoading() {
        if (contentView == null) {
            return;
        }
        contentView.setVisibility(View.INVISIBLE);
        statusView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        if (contentView == null) {
            return;
        }
        loadingView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
    }

    /**
     * While false the sheet cannot be dismissed by the user.
     */
    public void setCancellable(boolean cancellable) {
        setCancelable(cancellable);
    }

    public void showStatus(@NonNull String message, int iconRes, int colorRes) {
        View view = getView();
        if (view == null) {
            return;
        }
        contentView.setVisibility(View.INVISIBLE);
        loadingView.setVisibility(View.GONE);
        statusView.setVisibility(View.VISIBLE);
        ImageView statusIconView = view.findViewById(R.id.statusIconView);
        statusIconView.setImageResource(iconRes);
        TextView statusTextView = view.findViewById(R.id.statusTextView);
        statusTextView.setText(message);
        statusTextView.setTextColor(ContextCompat.getColor(requireContext(), colorRes));
    }
}
