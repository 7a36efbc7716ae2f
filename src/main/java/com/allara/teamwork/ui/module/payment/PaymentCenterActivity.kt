/*
 * Shows the payment centre screen: a balance with a top-up button, a billing-account entry, a
 * recent-transactions entry and a short list of recent transactions. onCreate builds the list
 * adapter and wires the views, then calls loadPage, which keeps a loading view up until a payment
 * config for the session is found in the cache store. Each onResume and each pull-to-refresh calls
 * updateUI, which starts three coroutines on the main dispatcher: fetch the config if missing and
 * re-run loadPage, load the balance, and load the transaction list. The coroutines share the
 * paymentBalance and isFirstStart fields and the list adapter.
 */
package com.allara.teamwork.ui.module.payment

import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import unnamed.ApiResponseParser2
import unnamed.ItemEventListener
import unnamed.ContextDialogsKt
import unnamed.PaymentBaseItem
import unnamed.PaymentDatePicker
import unnamed.PaymentHistoryItem
import unnamed.PaymentListAdapter
import unnamed.R
import unnamed.SessionStore
import unnamed.TBPaymentUtils
import unnamed.ViewUtils

class PaymentCenterActivity : PaymentBaseActivity() {


    /**
     * True until the first onResume has called updateUI; it decides whether loadBalance shows and
     * hides the progress dialog, so only the first load shows it.
     */
    private var isFirstStart = true
    /**
     * Last balance stored by updateBalance; it stays 0.0 until a balance request succeeds, and the
     * top-up button passes it on.
     */
    private var paymentBalance: Double = 0.0

    private lateinit var paymentListAdapter: PaymentListAdapter

    companion object {
        const val TAG = "PaymentCenterActivity"

        /**
         * Page size and offset for the transaction request, so the screen asks only for the first
         * page of 10 in the picker's date range.
         */
        const val LIST_SIZE = 10
        const val OFFSET = 0

    }

    /**
     * setupAdapter must run before setupUI, because setupUI attaches the lateinit
     * paymentListAdapter to the RecyclerView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tp_payment_activity_smart_service)
        setupAdapter()
        setupUI()
    }

    /**
     * The first resume passes true and every later resume passes false; each coroutine copies the
     * argument, so clearing the field afterwards does not affect loads already started.
     */
    override fun onResume() {
        super.onResume()
        updateUI(isFirstStart)
        isFirstStart = false
    }


    /**
     * Starts the adapter with an empty list; loadTransactionHistoryList replaces its data later.
     */
    private fun setupAdapter() {

        val list = ArrayList<PaymentBaseItem>()
        paymentListAdapter=PaymentListAdapter(this,list)
        // Reacts to any item event, whatever the view or event string, but opens the history
        // screen only when the item at that position is a PaymentHistoryItem; other item types do
        // nothing.
        paymentListAdapter.setOnItemEventListener(object : ItemEventListener {
            override fun onItemEvent(v: View, position: Int, event: String) {
                val item = paymentListAdapter.getItem(position)
                when (item) {
                    is PaymentHistoryItem -> {
                        goPaymentHistory(item.transactionHistory)
                    }
                }
            }
        })

    }

    private fun setupUI() {


        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)!!
        recyclerView.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(this )

        val recyclerView2 = findViewById<RecyclerView>(R.id.recyclerView)!!
        // Change animations are turned off on this RecyclerView, so item changes redraw without
        // the default cross-fade.
        recyclerView2.adapter = paymentListAdapter




        (recyclerView2.itemAnimator as? androidx.recyclerview.widget.SimpleItemAnimator)?.supportsChangeAnimations = false

        recyclerView.itemAnimator  = recyclerView2.itemAnimator


        val swipeContainer = findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeContainer)!!


        // The pull spinner's end position is 55dp converted to pixels, so it settles below the
        // collapsing header instead of at the very top.
        swipeContainer.setProgressViewOffset(false, 0, ViewUtils.dpToPixels(this,55f).toInt())

        swipeContainer.setColorSchemeResources(android.R.color.holo_orange_dark, android.R.color.holo_green_dark, android.R.color.holo_blue_dark, android.R.color.holo_red_dark)

        // Refresh reads isFirstStart at pull time, which is false after the first resume, so
        // refreshes show no progress dialog; loadBalance clears the refresh indicator.
        swipeContainer.setOnRefreshListener(object : androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                updateUI(isFirstStart)
            }
        })


        val balanceSymbolView = findViewById<TextView>(R.id.balanceSymbolView)!!
        balanceSymbolView.setText(PaymentApiConfig.hkCurrencySymbol)

        val balanceView = findViewById<TextView>(R.id.balanceView)!!
        // Placeholder of 0.00 until loadBalance returns a value.
        balanceView.setText(TBPaymentUtils.getPriceString(0.00))

        val topUpButton = findViewById<RelativeLayout>(R.id.topUpButton)!!
        topUpButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {

                // With no session, the tap does nothing. A config with zero gateways gives a toast
                // instead of opening top-up.
                val sessionInfo = SessionStore.getCurrentSessionInfo(applicationContext) ?: return
                val paymentConfig = teamworkApplication.getCacheStore().getPaymentConfig(sessionInfo.tbId)
                if (paymentConfig!!.gateways.size == 0) {

                    ContextDialogsKt.shortToast(this@PaymentCenterActivity,"No payment gateway available")
                    return
                }


                goTopUp(paymentBalance)
            }
        })


        val billingAccountBtn = findViewById<LinearLayout>(R.id.billingAccountBtn)!!
        billingAccountBtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                goStripeBillingAccount()
            }
        })


        val recentTransactionBtn = findViewById<LinearLayout>(R.id.recentTransactionBtn)!!
        recentTransactionBtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                goRecentTransaction()
            }
        })




        // Initial state: loading view shown, hint and content hidden; loadPage reveals the content
        // right away only if the config is already cached.
        val pageLoadingView = findViewById<View>(R.id.pageLoadingView)!!
        pageLoadingView.visibility = View.VISIBLE

        val hintView = findViewById<FrameLayout>(R.id.hintView)!!
        hintView.visibility = View.GONE

        val swipeCOntainer = findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeContainer)!!
        swipeCOntainer.visibility = View.GONE


        loadPage()

    }




    /**
     * Lays out the page from the cached config. With no session it returns and leaves the views
     * unchanged. With no config it keeps the loading state, and checkPaymentConfig calls this
     * again once its fetch finishes.
     */
    private fun loadPage() {


        val sessionInfo = SessionStore.getCurrentSessionInfo(applicationContext) ?: return
        val paymentConfig = teamworkApplication.getCacheStore().getPaymentConfig(sessionInfo.tbId)


        if (paymentConfig != null) {

            val pageLoadingView = findViewById<View>(R.id.pageLoadingView)!!
            pageLoadingView.visibility = View.GONE

            val swipeCOntainer = findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeContainer)!!
            swipeCOntainer.visibility = View.VISIBLE



            // Balance mode shows the background, the balance details and the top-up button, blanks
            // the toolbar title, and makes the app bar the height of the
            // payment_smart_service_height dimension rather than the resolved attribute.
            if (paymentConfig.isDisplayBalanceAndTopup) {


                val backgroundView = findViewById<ImageView>(R.id.backgroundView)!!
                backgroundView.visibility=View.VISIBLE


                val detailLayout = findViewById<RelativeLayout>(R.id.detailLayout)!!
                detailLayout.visibility=View.VISIBLE


                val topUpButton = findViewById<RelativeLayout>(R.id.topUpButton)!!
                topUpButton.visibility=View.VISIBLE


                val collapsingToolbar = findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)!!
                collapsingToolbar.isTitleEnabled=false


                val actionbar = findViewById<Toolbar>(R.id.toolbar_actionbar)!!
                actionbar.setTitle("")


                val tv = TypedValue()
                if (theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {

                    val appbar = findViewById<AppBarLayout>(R.id.appbar)!!

                    val params = appbar.layoutParams as androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams
                    params.height = resources.getDimensionPixelSize(R.dimen.payment_smart_service_height)
                }


            } else {


                // Without balance and top-up, the header parts are hidden and the toolbar shows a
                // string title.
                val backgroundView = findViewById<ImageView>(R.id.backgroundView)!!
                backgroundView.visibility=View.GONE


                val detailLayout = findViewById<RelativeLayout>(R.id.detailLayout)!!
                detailLayout.visibility=View.GONE


                val topUpButton = findViewById<RelativeLayout>(R.id.topUpButton)!!
                topUpButton.visibility=View.GONE


                val collapsingToolbar = findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)!!
                collapsingToolbar.isTitleEnabled=false


                val actionbar = findViewById<Toolbar>(R.id.toolbar_actionbar)!!
                actionbar.setTitle(getString(R.string.tp_global_remember_me))



                val tv = TypedValue()
                if (theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {

                    val appbar = findViewById<AppBarLayout>(R.id.appbar)!!

                    val params = appbar.layoutParams as androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams
                    // The app bar shrinks to the theme's action bar size, converted from the
                    // complex dimension to pixels; for example 56dp at density 2.0 gives 112px.
                    params.height = TypedValue.complexToDimensionPixelSize(tv.data, resources.displayMetrics)
                }


            }




        } else {


            val pageLoadingView = findViewById<View>(R.id.pageLoadingView)!!
            pageLoadingView.visibility = View.VISIBLE

            val swipeCOntainer = findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeContainer)!!
            swipeCOntainer.visibility = View.GONE


        }

    }



    /**
     * Stores the balance for top-up and shows it through getPriceString.
     */
    private fun updateBalance(balance: Double, unit: String) {

        paymentBalance = balance


        val balanceView = findViewById<TextView>(R.id.balanceView)!!
        balanceView.setText(TBPaymentUtils.getPriceString(balance))
    }







    /**
     * The three loads are launched in this order, but their requests run concurrently and may
     * finish in any order.
     */
    private fun updateUI(isFirstStart: Boolean) {


        checkPaymentConfig()
        loadBalance(isFirstStart)
        loadTransactionHistoryList()




    }



    // Fetches the payment config when none is cached yet, then lays out the page.
    private fun checkPaymentConfig() {
        // If fetching fails, the exception is printed and loadPage still runs; if the config is
        // still missing, loadPage keeps the loading view visible.
        val sessionInfo = SessionStore.getCurrentSessionInfo(applicationContext) ?: return

        GlobalScope.launch(Dispatchers.Main) {

            try {
                val paymentConfig = teamworkApplication.getCacheStore().getPaymentConfig(sessionInfo.tbId)
                if (paymentConfig == null) {

                    val av = loadPaymentConfigAsync()
                    av.await()

                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            loadPage()


        }

    }




    /**
     * Reads data.balance and data.unit from the response. 0.0 and the HK currency code are used
     * only when the data object itself is missing.
     */
    private fun loadBalance(isFirstStart: Boolean) {


        GlobalScope.launch(Dispatchers.Main) {


            try {


                try {

                    if (isFirstStart)
                        showProgress()

                    val av = loadBalanceAsync()
                    val response = av.await()

                    val balance = (response.optJSONObject("data"))?.optDouble("balance") ?: 0.0
                    val unit = response.optJSONObject("data")?.optString("unit") ?: PaymentApiConfig.hkCurrencyCode

                    updateBalance(balance, unit)

                } catch (e: PaymentAPIError) {

                    // Only a PaymentAPIError is handled here; the displayed balance and
                    // paymentBalance keep their previous values.
                    showError(e, getString(R.string.Error_Get_Payment_Balance))

                }

            } finally {

                // The dialog is hidden only when it was shown, and the finally block runs on any
                // exception as well.
                if(isFirstStart)
                    hideProgress()
            }


            // Reached after success or a PaymentAPIError, so the pull-to-refresh spinner stops in
            // both cases.
            val swipeContainer = findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeContainer)!!
            swipeContainer.isRefreshing=false

        }


    }





    /**
     * Requests transactions between the picker's start and end dates, wraps each parsed
     * transaction in a PaymentHistoryItem, and replaces the adapter data as a whole rather than
     * appending to it.
     */
    private fun loadTransactionHistoryList(){

        GlobalScope.launch(Dispatchers.Main) {

            val progressBar = findViewById<ProgressBar>(R.id.progressBar)!!
            progressBar.visibility=View.VISIBLE


            val newItems = ArrayList<PaymentBaseItem>()
            val paymentDatePicker = PaymentDatePicker.getInstance(this@PaymentCenterActivity)


            try {
                val av = loadTransactionHistoryListAsync(paymentDatePicker.getStartDate().toString(), paymentDatePicker.getEndDate().toString(), LIST_SIZE, OFFSET)
                val response = av.await()

                val sources = ApiResponseParser2.parseTransactions(response)

                if (sources.size > 0) {
                    for (transactionHistory in sources) {
                        newItems.add(PaymentHistoryItem(transactionHistory))
                    }
                }


                paymentListAdapter.data = newItems
                paymentListAdapter.notifyDataSetChanged()


            } catch (e: PaymentAPIError) {
                // On a PaymentAPIError the adapter keeps its previous data, and the visibility
                // checks below use that data.
                e.printStackTrace()
            }




            val progressBar2 = findViewById<ProgressBar>(R.id.progressBar)!!
            progressBar2.visibility=View.GONE


            val emptyListHint = findViewById<TextView>(R.id.emptyListHint)!!
            // Zero items show the empty hint and hide the list; one or more items do the opposite.
            emptyListHint.visibility= if(paymentListAdapter.data.size == 0) View.VISIBLE else View.GONE

            val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)!!
            recyclerView.visibility  = if (paymentListAdapter.data.size == 0) View.GONE else View.VISIBLE



        }


    }





    /**
     * Fetches the payment customer behind a progress dialog. A null customer opens the billing
     * start flow; otherwise the customer is passed to the top-up method screen.
     */
    private fun goStripeBillingAccount() {

        GlobalScope.launch(Dispatchers.Main) {

            try {

                try {
                    showProgress()


                    val av = loadPaymentCustomerAsync()
                    val paymentCustomer = av.await()

                    if (paymentCustomer == null) {

                        goBillingStart()
                    } else {

                        goTopUpMethod(paymentCustomer)

                    }


                } catch (e: PaymentAPIError) {

                    showError(e, getString(R.string.Error_Get_Payment_Customer))
                }

            } finally {

                // Runs on success, on a PaymentAPIError and on any other exception, so the dialog
                // is always dismissed.
                hideProgress()
            }

        }

    }








}
