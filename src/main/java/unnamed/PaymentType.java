/*
 * The kinds of payment a request can ask for. PaymentRequest sends them as S, R or SR.
 */
package unnamed;

public enum PaymentType {
    SINGLE_PAYMENT,
    RECURRENT_PAYMENT,
    SINGLE_AND_RECURRENT_PAYMENT
}
