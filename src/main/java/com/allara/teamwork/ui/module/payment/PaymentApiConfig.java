/*
 * Holds fixed settings for the payment module: integer code tables for payment status, payment
 * method, transaction type and server response, plus a Hong Kong locale and the HKD currency code
 * and symbol derived from it. The static block builds the shared Companion, then the locale, then
 * derives the code and symbol from that locale, using literal fallbacks when a lookup yields null.
 * Other code reads those three values through the Companion getters. Every value is set once at
 * class load and never changed.
 */
package com.allara.teamwork.ui.module.payment;

import java.util.Currency;
import java.util.Locale;

import kotlin.jvm.internal.DefaultConstructorMarker;
import androidx.annotation.NonNull;

/**
 * Class that hosts the payment api config.
 */
public final class PaymentApiConfig {

    /**
     * The one shared accessor, created first in the static block; it is the only public route to
     * the private locale.
     */
    public static final Companion Companion;

    /**
     * Must be assigned before both currency lookups in the static block, since each reads it.
     */
    @NonNull
    private static final Locale locale;

    @NonNull
    public static final String hkCurrencyCode;

    @NonNull
    public static final String hkCurrencySymbol;

    /**
     * Object that hosts the payment status constants.
     */
    public static final class PaymentStatus {
        /**
         * Exists only as a holder reference; the private constructor blocks any other instance, so
         * callers use the int constants directly.
         */
        public static final PaymentStatus INSTANCE = new PaymentStatus();
        /**
         * Statuses are plain ints rather than an enum, so any int compiles where a status is
         * expected; compare against these names, not literal numbers.
         */
        public static final int ACCEPTED = 100;
        public static final int CANCELLED = 200;
        public static final int FAILED = 300;
        public static final int IN_PROGRESS = 400;
        public static final int REFUNDED = 401;
        public static final int SUCCESS = 402;

        private PaymentStatus() {}
    }

    /**
     * Object that hosts the payment method constants.
     */
    public static final class PaymentMethod {
        public static final PaymentMethod INSTANCE = new PaymentMethod();
        /**
         * ALIPAY and CASH share the values 100 and 200 with ACCEPTED and CANCELLED, so a number's
         * meaning depends on which field it came from.
         */
        public static final int ALIPAY = 100;
        public static final int CASH = 200;
        public static final int CHEQUE = 301;
        public static final int STRIPE = 302;
        public static final int TAPNGO = 303;

        private PaymentMethod() {}
    }

    /**
     * Object that hosts the transaction type constants.
     */
    public static final class TransactionType {
        public static final TransactionType INSTANCE = new TransactionType();
        public static final int PAYMENT = 1;
        public static final int REFUND = 2;
        public static final int TOPUP = 3;
        public static final int WITHDRAW = 4;

        private TransactionType() {}
    }

    /**
     * Object that hosts the response code constants.
     */
    public static final class ResponseCode {
        public static final ResponseCode INSTANCE = new ResponseCode();
        public static final int CARD_NOT_FOUND = 220;
        public static final int CUSTOMER_NOT_FOUND = 221;
        public static final int CUSTOMER_REGISTERED = 223;
        public static final int DUPLICATE_CARD = 224;
        public static final int INVALID_PAYMENT_GATEWAY = 226;
        public static final int PAYMENT_NOT_ENOUGH_BALANCE = 230;
        public static final int SOURCE_NOT_FOUND = 231;
        public static final int TOP_UP_EXCEED_MAX_BALANCE = 232;
        public static final int TRANSACTION_RECORD_NOT_FOUND = 240;
        public static final int TRANSACTION_RECORD_NOT_SAVE = 241;
        public static final int WITHDRAW_NOT_ENOUGH_BALANCE = 242;

        private ResponseCode() {}
    }

    /**
     * Compasion object that hosts the information about the payment api.
     */
    public static final class Companion {

        private Companion() {}

        /**
         * The marker argument is never read; it only delegates to the private constructor, so the
         * static block can pass null.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Hong Kong locale. (en-HK)
         */
        @NonNull
        public final Locale getLocale() {
            return PaymentApiConfig.locale;
        }

        /**
         * The currency code of HKD.
         */
        @NonNull
        public final String getHK_CURRENCY_CODE() {
            return PaymentApiConfig.hkCurrencyCode;
        }

        /**
         * The currency symbol of HKD.
         */
        @NonNull
        public final String getHK_CURRENCY_SYMBOL() {
            return PaymentApiConfig.hkCurrencySymbol;
        }
    }

    static {
        PaymentApiConfig.Companion companion = new PaymentApiConfig.Companion((DefaultConstructorMarker)null);
        Companion = companion;
        locale = new Locale("en", "HK");
        // Currency.getInstance throws IllegalArgumentException for an unsupported country and
        // returns null for a locale without a currency; the null case falls back to the literal
        // code.
        Currency currency = Currency.getInstance(locale);
        String currencyCode;
        if (currency == null || (currencyCode = currency.getCurrencyCode()) == null) {
            currencyCode = "HKD";
        }
        hkCurrencyCode = currencyCode;
        // getSymbol() with no argument formats for the default display locale, not for locale, so
        // the symbol can vary with device settings; null falls back to HK$.
        Currency symbolCurrency = Currency.getInstance(locale);
        String currencySymbol;
        if (symbolCurrency == null || (currencySymbol = symbolCurrency.getSymbol()) == null) {
            currencySymbol = "HK$";
        }
        hkCurrencySymbol = currencySymbol;
    }
}
