/*
 * The states of a trade: finished, closed, waiting for payment, or unknown.
 */
package unnamed;

public enum TradeStatus {
    TRADE_FINISHED,
    TRADE_CLOSED,
    WAIT_TO_PAY,
    UNKNOWN
}
