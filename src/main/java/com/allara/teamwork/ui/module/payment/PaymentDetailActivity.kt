/*
 * Shows one payment request as a list and lets the user settle it, either by going to top-up when
 * gateways are offered or by paying from the stored balance. onCreate takes either a transaction
 * token or a parcelled PaymentSource from the intent and builds the toolbar, adapter and list. The
 * first onStart runs loadPaymentDetail, which fetches the source when a token is given, builds the
 * rows on IO and loads the balance when no gateway is offered. payFromBalance checks expiry
 * against timestampStart, posts to the balance endpoint, reports through the tagged bottom sheet,
 * then opens PaymentHistoryActivity with the result.
 */
package com.allara.teamwork.ui.module.payment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.allara.teamwork.R
import unnamed.ConnectionProfile
import unnamed.PaymentDetailAdapter
import unnamed.PaymentBaseItem
import unnamed.PaymentHistory
import unnamed.PaymentSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import unnamed.ApiUrls
import unnamed.CheckOutBottomSheet
import unnamed.ApiHelper
import unnamed.PaymentAmountItem
import unnamed.PaymentHeaderItem
import unnamed.PaymentTransactionItem
import unnamed.TBPaymentUtils as PaymentUtils
import unnamed.SessionStore

class PaymentDetailActivity : PaymentBaseActivity() {

    companion object {
        const val TAG = "PaymentDetailActivity"
        /**
         * Carries a parcelled PaymentSource, read only when the transaction-source extra is
         * missing or empty.
         */
        const val EXTRA_PAYMENT = "EXTRA_PAYMENT"
        const val EXTRA_PAYMENT_TRANSACTION_SOURCE = "EXTRA_PAYMENT_TRANSACTION_SOURCE"
    }

    private lateinit var sessionInfo: ConnectionProfile
    private var paymentItems: ArrayList<PaymentBaseItem> = ArrayList()
    /**
     * Starts false and is set true only after a balance load succeeds; it then gates reloads in
     * onResume and the toolbar header's visibility.
     */
    private var shouldLoadBalance: Boolean = false
    /**
     * Keeps loadPaymentDetail to one run per activity instance, so coming back from the background
     * does not reload the list.
     */
    private var isFirstStart: Boolean = true
    /**
     * Set in onCreate from the parcel, or in loadPaymentDetail from the network when a token is
     * present.
     */
    private lateinit var paymentSource: PaymentSource
    private lateinit var paymentDetailAdapter: PaymentDetailAdapter
    /**
     * Wall-clock millis taken when the rows are built; payFromBalance measures the source's expiry
     * from here.
     */
    private var timestampStart: Long = 0
    /**
     * Transaction token from the intent; empty means the parcelled source is used and no fetch
     * happens.
     */
    private var transactionSource: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no current session nothing is inflated or loaded, and onStart skips
        // loadPaymentDetail.
        SessionStore.getCurrentSessionInfo(applicationContext)?.run {
            sessionInfo = this
            transactionSource = intent.getStringExtra(EXTRA_PAYMENT_TRANSACTION_SOURCE) ?: ""
            // With a token present the parcel extra is ignored and paymentSource waits for the
            // fetch in loadPaymentDetail.
            if (transactionSource.isEmpty()) {
                intent.getParcelableExtra<PaymentSource>(EXTRA_PAYMENT)?.let { paymentSource = it }
            }
            setContentView(R.layout.activity_payment_detail)
            setupToolbar()
            setupAdapter()
            setupUI()
        }
    }

    override fun onStart() {
        super.onStart()
        if (isFirstStart && ::sessionInfo.isInitialized) {
            loadPaymentDetail(transactionSource)
            isFirstStart = false
        }
    }

    override fun onResume() {
        super.onResume()
        // Only after a first successful balance load, so every later return to this screen
        // refreshes the figure.
        if (shouldLoadBalance) {
            loadBalance()
        }
    }

    override fun setupToolbar() {
        val toolbar: Toolbar = findViewById(R.id.toolbar) ?: return
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.payment_title)

        val inflater = LayoutInflater.from(this)
        // Inflated without a parent, so its layout params are set by hand on the next line.
        val toolbarHeaderView = inflater.inflate(R.layout.view_payment_balance_toolbar_header, null, false)
        toolbarHeaderView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The tag lets updateToolbarBalance find this header and stops a second copy being added
        // if setupToolbar runs again.
        toolbarHeaderView.tag = "ToolbarHeader"
        val balanceTextView = toolbarHeaderView.findViewById<TextView>(R.id.balanceTextView)!!
        balanceTextView?.text = PaymentUtils.getCurrencyPriceString(0.0)
        // Hidden until a balance load has succeeded.
        toolbarHeaderView.visibility = if (shouldLoadBalance) View.VISIBLE else View.GONE

        if (toolbar.findViewWithTag<View>("ToolbarHeader") == null) {
            toolbar.addView(toolbarHeaderView)
        }
    }

    private fun updateToolbarBalance(balance: Double) {
        toolbar?.let {
            val toolbar: Toolbar = it
            // No tagged header means the balance update is silently skipped.
            val toolbarHeaderView = toolbar.findViewWithTag<View>("ToolbarHeader") ?: return@let
            // loadBalance sets shouldLoadBalance before calling here, so the header becomes
            // visible on the first success.
            toolbarHeaderView.visibility = if (shouldLoadBalance) View.VISIBLE else View.GONE
            val balanceTextView = toolbarHeaderView.findViewById<TextView>(R.id.balanceTextView)!!
            balanceTextView?.text = PaymentUtils.getCurrencyPriceString(balance)
        }
    }

    private fun setupAdapter() {
        // The adapter starts on the empty list; loadPaymentDetail later swaps in the built rows
        // through mData.
        paymentDetailAdapter = PaymentDetailAdapter(this, paymentItems)
    }

    private fun setupUI() {
        val layoutManager = androidx.recyclerview.widget.LinearLayoutManager(this)
        val recyclerView = findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.paymentRecyclerView)!!
        recyclerView.layoutManager = layoutManager
        this.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.paymentRecyclerView)!!.adapter = paymentDetailAdapter
        val animator = this.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.paymentRecyclerView)!!.itemAnimator
        // With change animations off, rows updated in place are redrawn without a cross-fade.
        if (animator is androidx.recyclerview.widget.SimpleItemAnimator) {
            animator.supportsChangeAnimations = false
        }
        this.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.paymentRecyclerView)!!.itemAnimator = animator

        val checkOutButton = findViewById<android.widget.FrameLayout>(R.id.checkOutButton)!!
        checkOutButton.setOnClickListener {
            // A non-empty gateway list sends the user to top-up with a zero amount and closes this screen; an
            // empty one pays from balance through the bottom sheet.
            if (paymentSource.availableGateway.isNotEmpty()) {
                goTopUp(0.0, paymentSource.amount.total, paymentSource.availableGateway, paymentSource.transactionToken)
                finish()
            } else {
                showCheckOutBottomSheet()
            }
        }
    }

    private fun showLoadingView(isLoading: Boolean) {
        // The loading view and the main view are always toggled opposite to each other.
        val loadingView = findViewById<android.widget.LinearLayout>(R.id.loadingView)!!
        loadingView.visibility = if (isLoading) View.VISIBLE else View.GONE
        val mainView = findViewById<android.widget.LinearLayout>(R.id.mainView)!!
        mainView.visibility = if (isLoading) View.GONE else View.VISIBLE
    }

    private fun showCheckOutBottomSheet() {
        val user = teamworkApplication.fileStore.loadUser(sessionInfo.tbId)
        // The payment config is optional; the sheet is shown without it when none is cached for
        // this session.
        val paymentConfig = teamworkApplication.cacheStore.getPaymentConfig(sessionInfo.tbId)

        val checkOutBottomSheet = CheckOutBottomSheet.newInstance(user, paymentSource)
        if (paymentConfig != null) {
            checkOutBottomSheet.setPaymentConfig(paymentConfig)
        }
        // payFromBalance finds the sheet again by this tag.
        checkOutBottomSheet.show(supportFragmentManager, "CheckOutBottomSheet")
    }

    /**
     * Rows are one header, one per transaction item, then one amount row; for three items that
     * gives five rows, with the divider only on the third item, and no items gives two rows and no
     * divider.
     */
    private fun loadItemListAsync(paymentSource: PaymentSource) = GlobalScope.async(Dispatchers.IO) {
        val itemList = ArrayList<PaymentBaseItem>()
        val paymentHeaderItem = PaymentHeaderItem(paymentSource.eventText)
        paymentHeaderItem.referenceText = paymentSource.referenceNumber
        itemList.add(paymentHeaderItem)
        for (i in 0 until paymentSource.items.size) {
            val transactionItem = paymentSource.items[i]
            val paymentTransactionItem = PaymentTransactionItem(transactionItem)
            if (i == paymentSource.items.size - 1) {
                paymentTransactionItem.isShowDivider = true
            }
            itemList.add(paymentTransactionItem)
        }
        val paymentAmountItem = PaymentAmountItem(paymentSource.amount)
        itemList.add(paymentAmountItem)
        return@async itemList
    }

    /**
     * An empty token means paymentSource must already be set from the intent parcel.
     */
    private fun loadPaymentDetail(transactionToken: String) {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                showLoadingView(true)
                if (transactionToken.isNotEmpty()) {
                    val paymentSourceResult = loadPaymentDetailAsync(transactionToken)
                    paymentSource = paymentSourceResult.await()
                }
                // Taken after any fetch, so the expiry window starts when the source is in hand.
                timestampStart = System.currentTimeMillis()
                val result = loadItemListAsync(paymentSource)
                paymentItems = result.await()
                if (paymentItems.size > 0) {
                    paymentDetailAdapter.mData = paymentItems
                    paymentDetailAdapter.notifyDataSetChanged()
                }
                val checkOutTextView = findViewById<TextView>(R.id.checkOutTextView)!!
                // With no gateway the user pays from balance, so the balance is loaded for
                // display.
                if (paymentSource.availableGateway.isEmpty()) {
                    loadBalance()
                    checkOutTextView.text = getString(R.string.transaction_checkout_word)
                } else {
                    checkOutTextView.text = getString(R.string.transaction_checkout_qrcode)
                }

            } catch (e: PaymentAPIError) {
                showError(e, getString(R.string.Error_Get_Payment_Source), true)
            }
            // Runs after both success and a caught error, so the loading view is always cleared.
            showLoadingView(false)
        }
    }

    private fun loadBalance() {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val jsonObject = loadBalanceAsync().await()
                shouldLoadBalance = true
                // A missing data object gives 0.0, but with data present and no balance key
                // JSONObject.optDouble returns NaN.
                val balance = jsonObject.optJSONObject("data")?.optDouble("balance") ?: 0.0
                val currencyCode = jsonObject.optJSONObject("data")?.optString("unit") ?: PaymentApiConfig.hkCurrencyCode
                updateToolbarBalance(balance)
            } catch (e: PaymentAPIError) {
                showError(e, getString(R.string.Error_Get_Payment_Balance))
            }
        }
    }

    /**
     * Posts the session's appKey and appToken, clientType "1" and the source's transactionToken as
     * form fields.
     */
    private fun payFromBalanceInternalAsync() = GlobalScope.async(Dispatchers.IO) {
        val postData: HashMap<String, String?> = HashMap<String, String?>().run {
            put("appKey", sessionInfo.appKey)
            put("clientType", "1")
            put("appToken", sessionInfo.tokenValue)
            put("transactionToken", paymentSource.transactionToken)
            return@run this
        }
        val urlString = ApiUrls.buildUrl("payment/api/app/transaction/payment/balance")
        val response = ApiHelper.post(urlString, postData)
        // A null response and a non-success response both become PaymentAPIError, which callers
        // catch; response?.error may pass null.
        if (response == null || !response.isSuccess) {
            throw PaymentAPIError(response?.error)
        }
        val jsonObject = response.data
        val dataObj = jsonObject?.optJSONObject("data")
        // Unparseable data also becomes a PaymentAPIError, with a null error.
        val paymentItem = PaymentHistory.fromJson(dataObj) ?: throw PaymentAPIError(null)
        return@async paymentItem
    }

    fun payFromBalance() {
        val checkOutBottomSheet = supportFragmentManager.findFragmentByTag("CheckOutBottomSheet") as? CheckOutBottomSheet
        // For example, with expiresIn 300 the limit is 300000 ms; 301000 ms since timestampStart
        // triggers the refresh dialog.
        val timeDiff = System.currentTimeMillis() - timestampStart
        // The payment source has expired; the user must reload it before paying
        if (timeDiff > paymentSource.expiresIn * 1000) {
            AlertDialog.Builder(this)
                    .setTitle(R.string.general_error)
                    .setMessage(R.string.payment_timeout_alert)
                    .setPositiveButton(R.string.payment_refresh) { _, _ ->
                        loadPaymentDetail(transactionSource)
                    }
                    .setCancelable(false)
                    .show()
            return
        }
        // The sheet may be null if it is not showing; every call on it is null-safe, so the
        // payment still goes ahead without on-screen status.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                checkOutBottomSheet?.showLoading()
                // Held non-cancellable while the request is in flight and re-enabled just before
                // dismissing, on both paths.
                checkOutBottomSheet?.setCancellable(false)
                val paymentItem = payFromBalanceInternalAsync().await()
                checkOutBottomSheet?.hideLoading()
                checkOutBottomSheet?.showStatus(getString(R.string.Dialog_Payment_Success), R.drawable.ic_tick, R.color.colorGreen)
                // Keeps the success status visible for 1.5 seconds before leaving.
                delay(1500)
                checkOutBottomSheet?.setCancellable(true)
                checkOutBottomSheet?.dismiss()
                val intent = Intent(this@PaymentDetailActivity, PaymentHistoryActivity::class.java)
                // PaymentHistoryActivity receives the parsed PaymentHistory under this literal
                // key.
                intent.putExtra("EXTRA_TRANSACTION_HISTORY", paymentItem)
                startActivity(intent)
                finish()
            } catch (e: PaymentAPIError) {
                checkOutBottomSheet?.hideLoading()
                checkOutBottomSheet?.showStatus(getString(R.string.Dialog_Payment_Fail), R.drawable.ic_error, R.color.colorRed)
                delay(1500)
                checkOutBottomSheet?.setCancellable(true)
                checkOutBottomSheet?.dismiss()
                // The error is reported only after the sheet has shown the failure and been
                // dismissed.
                showError(e, getString(R.string.Error_Payment_Fail), true)
            }
        }
    }
}
