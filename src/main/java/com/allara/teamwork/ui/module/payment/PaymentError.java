package com.allara.teamwork.ui.module.payment;

import androidx.annotation.NonNull;

/**
 * Base of the payment failures; errorCode is shown next to the message unless it is -1.
 */
public class PaymentError extends Exception {
    private final int errorCode;

    public PaymentError(@NonNull String message, int code) {
        super(message);
        this.errorCode = code;
    }

    public final int getErrorCode() {
        return errorCode;
    }
}
