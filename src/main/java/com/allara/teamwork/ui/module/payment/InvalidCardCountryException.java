package com.allara.teamwork.ui.module.payment;

import androidx.annotation.NonNull;

/**
 * The card was issued in a country the payment service does not take.
 */
public final class InvalidCardCountryException extends PaymentError {
    public InvalidCardCountryException(@NonNull String message, int code) {
        super(message, code);
    }

    public InvalidCardCountryException() {
        this("Invalid Card Country", 106);
    }
}
