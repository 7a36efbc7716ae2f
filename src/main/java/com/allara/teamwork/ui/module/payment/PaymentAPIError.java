package com.allara.teamwork.ui.module.payment;

import androidx.annotation.Nullable;

import unnamed.ApiError;

/**
 * A failed payment API call. apiError is null when no response, or no error body, came back.
 */
public final class PaymentAPIError extends PaymentError {
    @Nullable
    private final ApiError apiError;

    public PaymentAPIError(@Nullable ApiError apiError) {
        super(apiError != null && apiError.getMessage() != null ? apiError.getMessage() : "Payment API Error",
                apiError != null ? apiError.getMessageCode() : -1);
        this.apiError = apiError;
    }

    @Nullable
    public final ApiError getApiError() {
        return apiError;
    }
}
