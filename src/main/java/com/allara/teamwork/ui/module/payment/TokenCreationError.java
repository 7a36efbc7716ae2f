package com.allara.teamwork.ui.module.payment;

import kotlin.jvm.internal.DefaultConstructorMarker;
import androidx.annotation.NonNull;

public final class TokenCreationError extends PaymentError {
    public TokenCreationError(@NonNull String message, int code) {
        super(message, code);
    }

    // Uses the default message and code for the arguments flagged in the mask.
    public TokenCreationError(String message, int code, int mask, DefaultConstructorMarker marker) {
        // Bit 0 takes the default message and bit 1 takes code 101; a cleared bit keeps the
        // caller's argument.
        this((mask & 1) != 0 ? "Token Creation Error" : message, (mask & 2) != 0 ? 101 : code);
    }

    public TokenCreationError() {
        // Mask 3 means the null message and zero code are never used.
        this((String)null, 0, 3, (DefaultConstructorMarker)null);
    }
}
