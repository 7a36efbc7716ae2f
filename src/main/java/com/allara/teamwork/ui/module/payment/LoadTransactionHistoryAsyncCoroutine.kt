package com.allara.teamwork.ui.module.payment

import kotlinx.coroutines.CoroutineScope
import unnamed.ApiHelper
import unnamed.ApiUrls
import unnamed.ConnectionProfile
import unnamed.PaymentHistory
import unnamed.RefundHistory
import unnamed.TopUpHistory
import unnamed.TransactionHistory
import unnamed.WithdrawHistory

/**
 * Loads one transaction (payment/api/app/transaction/history) with the session given when it was
 * made. The transaction type picks the history class: 1 payment, 2 refund, 3 top-up, 4 withdraw.
 */
class LoadTransactionHistoryAsyncCoroutine(
        private val sessionInfo: ConnectionProfile,
        private val transactionId: Int
) : suspend (CoroutineScope) -> TransactionHistory {

    override suspend fun invoke(scope: CoroutineScope): TransactionHistory {
        val params = hashMapOf(
                "appKey" to sessionInfo.appKey,
                "clientType" to "1",
                "token" to sessionInfo.tokenValue,
                "transactionId" to transactionId.toString()
        )
        val response = ApiHelper.post(ApiUrls.buildUrl("payment/api/app/transaction/history"), params)
        if (response == null || !response.isSuccess) {
            throw PaymentAPIError(response?.error)
        }
        val historyJO = response.data?.optJSONObject("data") ?: throw PaymentAPIError(null)
        val transactionHistory: TransactionHistory? = when (historyJO.optInt("transactionType")) {
            1 -> PaymentHistory.fromJson(historyJO)
            2 -> RefundHistory.fromJSON(historyJO)
            3 -> TopUpHistory.fromJSON(historyJO)
            4 -> WithdrawHistory.fromJSON(historyJO)
            else -> null
        }
        return transactionHistory ?: throw PaymentAPIError(null)
    }
}
