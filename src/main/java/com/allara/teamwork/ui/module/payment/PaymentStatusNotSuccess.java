package com.allara.teamwork.ui.module.payment;

import kotlin.jvm.internal.DefaultConstructorMarker;
import androidx.annotation.NonNull;

public final class PaymentStatusNotSuccess extends PaymentError {
    public PaymentStatusNotSuccess(@NonNull String message, int code) {
        super(message, code);
    }

    // Uses the default message and code for the arguments flagged in the mask.
    public PaymentStatusNotSuccess(String message, int code, int mask, DefaultConstructorMarker marker) {
        // Bit 0 selects the default message and bit 1 the default code 104; mask 3 replaces both
        // and ignores the passed values.
        this((mask & 1) != 0 ? "Payment Status Not Success" : message, (mask & 2) != 0 ? 104 : code);
    }

    public PaymentStatusNotSuccess() {
        // Mask 3 means the null message and zero code are never used.
        this((String)null, 0, 3, (DefaultConstructorMarker)null);
    }
}
