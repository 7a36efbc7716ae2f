package com.allara.teamwork.ui.module.payment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.allara.teamwork.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import unnamed.ApiResponseParser2
import unnamed.ItemEventListener
import unnamed.PaymentBaseItem
import unnamed.PaymentDatePicker
import unnamed.PaymentHistoryItem
import unnamed.PaymentListAdapter
import unnamed.PaymentLoadMoreItem

/**
 * All transactions in the PaymentDatePicker range, a page of PAGE_SIZE at a time; the next page
 * loads when the list is scrolled to its end.
 */
class PaymentListActivity : PaymentBaseActivity() {

    private lateinit var paymentListAdapter: PaymentListAdapter
    private val items = ArrayList<PaymentBaseItem>()
    private var offset = 0
    private var isLoading = false
    private var hasMore = true

    override fun getActivityTitle(): String = getString(R.string.payment_recent_transaction)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_list)
        paymentListAdapter = PaymentListAdapter(this, items)
        paymentListAdapter.setOnItemEventListener(object : ItemEventListener {
            override fun onItemEvent(view: View, position: Int, event: String) {
                if (position == RecyclerView.NO_POSITION) return
                val item = paymentListAdapter.getItem(position)
                if (item is PaymentHistoryItem) {
                    goPaymentHistory(item.transactionHistory)
                }
            }
        })
        val layoutManager = LinearLayoutManager(this)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)!!
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = paymentListAdapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (layoutManager.findLastVisibleItemPosition() >= items.size - 1) {
                    loadNextPage()
                }
            }
        })
        loadNextPage()
    }

    private fun loadNextPage() {
        if (isLoading || !hasMore) return
        isLoading = true
        GlobalScope.launch(Dispatchers.Main) {
            val datePicker = PaymentDatePicker.getInstance(this@PaymentListActivity)
            if (items.isEmpty()) {
                findViewById<View>(R.id.progressBar)!!.visibility = View.VISIBLE
            }
            try {
                val response = loadTransactionHistoryListAsync(datePicker.startDate.toString(),
                        datePicker.endDate.toString(), PAGE_SIZE, offset).await()
                val transactions = ApiResponseParser2.parseTransactions(response) ?: ArrayList()
                items.removeAll { it is PaymentLoadMoreItem }
                for (transactionHistory in transactions) {
                    items.add(PaymentHistoryItem(transactionHistory))
                }
                offset += PAGE_SIZE
                hasMore = (response.optJSONArray("data")?.length() ?: 0) >= PAGE_SIZE
                if (hasMore) {
                    items.add(PaymentLoadMoreItem())
                }
                paymentListAdapter.notifyDataSetChanged()
            } catch (e: PaymentAPIError) {
                showError(e, getString(R.string.Error_Get_Payment_History))
            } finally {
                isLoading = false
            }
            findViewById<View>(R.id.progressBar)!!.visibility = View.GONE
            findViewById<TextView>(R.id.emptyListHint)!!.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}
