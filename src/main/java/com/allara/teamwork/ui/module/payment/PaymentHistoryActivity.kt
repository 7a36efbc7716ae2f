package com.allara.teamwork.ui.module.payment

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.allara.teamwork.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import unnamed.PaymentAmountItem
import unnamed.PaymentBaseItem
import unnamed.PaymentDetailAdapter
import unnamed.PaymentHeaderItem
import unnamed.PaymentHistory
import unnamed.PaymentTransactionItem
import unnamed.TransactionHistory

/**
 * One transaction: given whole as EXTRA_TRANSACTION_HISTORY, or loaded by EXTRA_TRANSACTION_ID.
 * A linked transaction (such as a refund) opens its own history screen.
 */
class PaymentHistoryActivity : PaymentBaseActivity() {

    private val paymentItems = ArrayList<PaymentBaseItem>()
    private lateinit var paymentDetailAdapter: PaymentDetailAdapter

    override fun getActivityTitle(): String = getString(R.string.payment_history_title)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_history)
        paymentDetailAdapter = PaymentDetailAdapter(this, paymentItems)
        paymentDetailAdapter.setOnItemEventListener(object : PaymentDetailAdapter.OnItemEventListener {
            override fun onTransactionReference(v: View, itemPosition: Int, referencePosition: Int) {
                if (itemPosition == RecyclerView.NO_POSITION) return
                val headerItem = paymentDetailAdapter.getItem(itemPosition) as? PaymentHeaderItem ?: return
                val reference = headerItem.transactionReferences?.getOrNull(referencePosition) ?: return
                goPaymentHistory(reference.transactionId)
            }
        })
        val recyclerView = findViewById<RecyclerView>(R.id.paymentRecyclerView)!!
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = paymentDetailAdapter

        val transactionHistory = intent.getParcelableExtra<TransactionHistory>(EXTRA_TRANSACTION_HISTORY)
        if (transactionHistory != null) {
            showTransaction(transactionHistory)
        } else {
            loadTransaction(intent.getIntExtra(EXTRA_TRANSACTION_ID, -1))
        }
    }

    private fun loadTransaction(transactionId: Int) {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                showProgress()
                showTransaction(loadTransactionHistoryAsync(transactionId).await())
            } catch (e: PaymentAPIError) {
                showError(e, getString(R.string.Error_Get_Payment_History), true)
            } finally {
                hideProgress()
            }
        }
    }

    private fun showTransaction(transactionHistory: TransactionHistory) {
        val items = ArrayList<PaymentBaseItem>()
        val headerItem = PaymentHeaderItem(transactionHistory.eventCode)
        headerItem.eventType = when (transactionHistory.transactionType) {
            TYPE_PAYMENT -> 2
            TYPE_REFUND -> 1
            TYPE_TOP_UP -> 3
            TYPE_WITHDRAW -> 4
            else -> 0
        }
        if (transactionHistory.referenceNumber.isNotEmpty()) {
            headerItem.referenceText = transactionHistory.referenceNumber
        }
        headerItem.statusCode = transactionHistory.paymentStatus
        headerItem.statusMessage = transactionHistory.failureMessage
        headerItem.date = transactionHistory.paymentDateTime
        items.add(headerItem)
        if (transactionHistory is PaymentHistory) {
            headerItem.transactionReferences = transactionHistory.refundTransactions
            for (i in transactionHistory.items.indices) {
                val transactionItem = PaymentTransactionItem(transactionHistory.items[i])
                transactionItem.isShowDivider = i == transactionHistory.items.size - 1
                items.add(transactionItem)
            }
        }
        val amountItem = PaymentAmountItem(transactionHistory.amount)
        items.add(amountItem)
        paymentItems.clear()
        paymentItems.addAll(items)
        paymentDetailAdapter.notifyDataSetChanged()
    }

    companion object {
        const val EXTRA_TRANSACTION_HISTORY = "EXTRA_TRANSACTION_HISTORY"
        const val EXTRA_TRANSACTION_ID = "EXTRA_TRANSACTION_ID"
        private const val TYPE_PAYMENT = 1
        private const val TYPE_REFUND = 2
        private const val TYPE_TOP_UP = 3
        private const val TYPE_WITHDRAW = 4
    }
}
