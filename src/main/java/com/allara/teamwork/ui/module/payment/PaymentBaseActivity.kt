/*
 * Base activity for the payment screens: it wires the toolbar, starts a one-off payment config
 * load, turns payment errors into dialogs, and wraps each payment API call as a background
 * coroutine. Calling setContentView(Int) configures the toolbar, so a subclass's layout must be in
 * place before any title or up-button handling works. Each API method reads the current session,
 * posts form parameters on the IO dispatcher and returns a Deferred. A failure surfaces as a
 * PaymentAPIError when the caller awaits, and the caller can pass that error to showError.
 * Subclasses put their Rx subscriptions in rxDisposables, which is disposed in onDestroy.
 */
package com.allara.teamwork.ui.module.payment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.google.android.material.snackbar.Snackbar
import com.allara.teamwork.R
import unnamed.BaseAPIResponse
import com.allara.teamwork.ui.BaseActivity
import unnamed.PaymentCustomer
import unnamed.TransactionHistory
import unnamed.PaymentSource
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONObject
import unnamed.ApiHelper
import unnamed.ApiUrls
import unnamed.GcmManager
import unnamed.TBPaymentUtils as PaymentErrorUtils
import unnamed.ServiceLocator
import unnamed.SessionStore

/**
 * Open so each payment screen can extend it. Subclasses override getActivityTitle to supply the
 * text that setupToolbar writes into the toolbar.
 */
open class PaymentBaseActivity : BaseActivity(), ToolbarInterface {

    /**
     * The empty default means a subclass that doesn't override this gets a blank toolbar title
     * rather than the app label.
     */
    override fun getActivityTitle(): String = ""

    /**
     * Disposed once, in onDestroy. Under RxJava's contract, a disposable added after that point is
     * disposed at once instead of being kept.
     */
    val rxDisposables = CompositeDisposable()

    /**
     * Returns true only for the Enabled status. Any other status GcmManager reports gives false.
     */
    fun isSupportGooglePlayService(): Boolean {
        return GcmManager.getStatus() == GcmManager.GcmStatus.Enabled
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The config load starts only while isConfigSaved is false, so a screen opened after the
        // config is saved skips the network work.
        val paymentModuleManager = teamworkApplication.cacheStore
        if (!paymentModuleManager.isConfigSaved) {
            loadPaymentConfig()
        }
    }

    /**
     * Runs the toolbar setup straight after every layout inflation, so subclasses never call
     * setupToolbar themselves. Only this Int overload does this; setContentView(View) skips it.
     */
    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)

        setupToolbar()
    }

    override fun onDestroy() {
        super.onDestroy()
        rxDisposables.dispose()
    }

    /**
     * Returns silently when the layout has no R.id.toolbar. If the toolbar contains a custom
     * R.id.toolbar_title view, the title goes there and the action bar's own title is hidden so it
     * is not drawn twice. Otherwise the toolbar's built-in title is used.
     */
    override fun setupToolbar() {
        val toolbar = findViewById<Toolbar?>(R.id.toolbar) ?: return
        setSupportActionBar(toolbar)
        // The up arrow sends android.R.id.home, which onOptionsItemSelected turns into finish().
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val toolbarTitleTextView = toolbar.findViewById<TextView?>(R.id.toolbar_title)
        if (toolbarTitleTextView != null) {
            toolbarTitleTextView.text = activityTitle
            supportActionBar?.setDisplayShowTitleEnabled(false)
        } else {
            toolbar.title = activityTitle
        }
    }

    /**
     * Uses the same two-way title placement as setupToolbar, but with caller text. It does nothing
     * before setContentView, because findViewById finds no toolbar yet.
     */
    fun setToolbarTitle(title: String) {
        val toolbar = findViewById<Toolbar?>(R.id.toolbar) ?: return

        val toolbarTitleTextView = toolbar.findViewById<TextView?>(R.id.toolbar_title)
        if (toolbarTitleTextView != null) {
            toolbarTitleTextView.text = title
            supportActionBar?.setDisplayShowTitleEnabled(false)
        } else {
            toolbar.title = title
        }
    }

    /**
     * Up closes this screen, returning to whatever started it, rather than navigating to a
     * declared parent. Any other menu item falls through to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    // region Error Processing
    @JvmOverloads
    fun showError(error: Throwable, defaultMessage: String, isFinish: Boolean = false) {
        // Once the activity is finishing, no dialog is built, so an error that arrives late from a
        // background call is dropped.
        if (isFinishing) {
            return
        }

        // Each known payment error type picks a localized fallback string. That string and the
        // error's own code go to PaymentErrorUtils.getErrorMessage, which produces the final text.
        // Any other Throwable shows defaultMessage unchanged.
        val errorMessage = when (error) {
            is TokenCreationError -> {
                // Token-creation and source-creation failures share the credit-card setup message.
                val tokenDefaultMessage = getString(R.string.Error_Setup_Credit_Card)
                PaymentErrorUtils.getErrorMessage(this, tokenDefaultMessage, error.errorCode)
            }
            is SourceCreationError -> {
                val tokenDefaultMessage = getString(R.string.Error_Setup_Credit_Card)
                PaymentErrorUtils.getErrorMessage(this, tokenDefaultMessage, error.errorCode)
            }
            is Source3DSStatusNotValid -> {
                // A 3DS status failure and a non-success payment status both fall back to the
                // generic payment-failed message.
                val tokenDefaultMessage = getString(R.string.Error_Payment_Fail)
                PaymentErrorUtils.getErrorMessage(this, tokenDefaultMessage, error.errorCode)
            }
            is PaymentStatusNotSuccess -> {
                val tokenDefaultMessage = getString(R.string.Error_Payment_Fail)
                PaymentErrorUtils.getErrorMessage(this, tokenDefaultMessage, error.errorCode)
            }
            is InvalidCardCountryException -> {
                val tokenDefaultMessage = getString(R.string.Error_106_Invalid_Card_Country)
                PaymentErrorUtils.getErrorMessage(this, tokenDefaultMessage, error.errorCode)
            }
            is PaymentAPIError -> {
                // For server errors, messageCode picks a local fallback string. For example, code
                // 231 selects the withdraw-not-enough-balance string, and that code is passed on.
                // Codes outside the listed set keep the server's own message text.
                val apiError = error.apiError
                if (apiError != null) {
                    when (apiError.messageCode) {
                        220 -> {
                            PaymentErrorUtils.getErrorMessage(this, getString(R.string.API_Error_220_Customer_Registered), apiError.messageCode)
                        }
                        221 -> {
                            PaymentErrorUtils.getErrorMessage(this, getString(R.string.API_Error_221_Customer_Not_Found), apiError.messageCode)
                        }
                        223 -> {
                            PaymentErrorUtils.getErrorMessage(this, getString(R.string.API_Error_223_Duplicate_Card), apiError.messageCode)
                        }
                        224 -> {
                            PaymentErrorUtils.getErrorMessage(this, getString(R.string.API_Error_224_Source_Not_Found), apiError.messageCode)
                        }
                        226 -> {
                            PaymentErrorUtils.getErrorMessage(this, getString(R.string.API_Error_226_Card_Not_Found), apiError.messageCode)
                        }
                        230 -> {
                            PaymentErrorUtils.getErrorMessage(this, getString(R.string.API_Error_230_Top_Up_Exceed_Max_Balance), apiError.messageCode)
                        }
                        231 -> {
                            PaymentErrorUtils.getErrorMessage(this, getString(R.string.API_Error_231_Withdraw_Not_Enough_Balance), apiError.messageCode)
                        }
                        232 -> {
                            PaymentErrorUtils.getErrorMessage(this, getString(R.string.API_Error_232_Payment_Not_Enough_Balance), apiError.messageCode)
                        }
                        240 -> {
                            PaymentErrorUtils.getErrorMessage(this, getString(R.string.API_Error_240_Invalid_Payment_Gateway), apiError.messageCode)
                        }
                        241 -> {
                            PaymentErrorUtils.getErrorMessage(this, getString(R.string.API_Error_241_Transaction_Record_Not_Found), apiError.messageCode)
                        }
                        242 -> {
                            PaymentErrorUtils.getErrorMessage(this, getString(R.string.API_Error_242_Transaction_Record_Not_Saved), apiError.messageCode)
                        }
                        else -> {
                            // An unlisted code uses the message text the server sent, paired with
                            // its code.
                            PaymentErrorUtils.getErrorMessage(this, apiError.message, apiError.messageCode)
                        }
                    }
                } else {
                    // With no apiError, the caller's defaultMessage and the exception's own
                    // errorCode are used. The API methods below create this case by throwing
                    // PaymentAPIError(response?.error) when no response came back at all.
                    PaymentErrorUtils.getErrorMessage(this, defaultMessage, error.errorCode)
                }
            }
            else -> defaultMessage
        }

        // isFinish passes through, so a fatal error can close the screen once the user dismisses
        // it.
        showErrorMessage(errorMessage, isFinish)
    }

    /**
     * With isFinish true, the dialog can't be cancelled, so OK is the only way out. OK sets
     * RESULT_OK with an empty Intent and finishes the screen. With isFinish false, OK only
     * dismisses, and back or an outside tap also closes the dialog.
     */
    fun showErrorMessage(errorMessage: String, isFinish: Boolean = false) {
        AlertDialog.Builder(this)
                .setMessage(errorMessage)
                .setPositiveButton(getString(R.string.ok)) { _, _ ->
                    if (isFinish) {
                        val intent = Intent()
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                }
                .setCancelable(!isFinish)
                .show()
    }

    /**
     * A confirm-style variant: OK runs action, while Cancel has a null listener and only
     * dismisses. This dialog stays cancellable.
     */
    fun showErrorMessage(errorMessage: String, action: () -> Unit) {
        AlertDialog.Builder(this)
                .setMessage(errorMessage)
                .setPositiveButton(getString(R.string.ok)) { _, _ -> action() }
                .setNegativeButton(getString(R.string.cancel), null)
                .show()
    }
    // endregion Error Processing

    /**
     * A long snackbar whose action runs the given block, for steps the user confirms by tapping it.
     */
    fun showSnackbar(message: String, action: () -> Unit) {
        // Delegates to BaseActivity's showSnackbarWithAction, using the localized OK text as the
        // action label.
        showSnackbarWithAction(message, Snackbar.LENGTH_LONG, getString(R.string.ok)) { action() }
    }

    /**
     * Plain lookup; screens that keep their views override these two with a cache.
     */
    open fun findCachedViewById(id: Int): View? = findViewById(id)

    /**
     * A no-op here, because the default lookup keeps no cache to clear.
     */
    open fun clearViewCache() {
    }

    // region API
    private fun loadPaymentConfig() {
        // GlobalScope isn't tied to this activity, so the load keeps running if the screen is
        // destroyed. The result is delivered on the main thread, where showError's isFinishing
        // check decides whether a dialog appears.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                loadPaymentConfigAsync().await()
            } catch (error: PaymentAPIError) {
                val errorMessage = getString(R.string.Alert_General_API_Error)
                showError(error, errorMessage)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Builds a Bundle holding a full-sync flag and the session serialized by the data store. It
     * hands that Bundle to cacheStore.applyResult on the IO dispatcher. Exceptions are rethrown,
     * so they reach whoever awaits the Deferred.
     */
    fun loadPaymentConfigAsync(): Deferred<Boolean> {
        return GlobalScope.async(Dispatchers.IO) {
            try {
                // When there is no current session, the Boolean false is serialized in its place.
                val sessionInfo = SessionStore.getCurrentSessionInfo(applicationContext) ?: false
                val sessionData = ServiceLocator.getDataStore().toJson(sessionInfo)
                val params = Bundle().apply {
                    putBoolean("EXTRA_IS_FULL_SYNC", true)
                    putSerializable("EXTRA_SESSION_INFO", sessionData)
                }
                val resultData = teamworkApplication.cacheStore.applyResult(params)
                resultData?.getBoolean("UPDATE_SUCCESS")
            } catch (e: Exception) {
                throw e
            }
            // The update flag is read but the result is always false.
            false
        }
    }

    /**
     * Every API method below follows the same pattern: read the session, send appKey, clientType
     * "1" and the session token as form fields, post, then either return data or throw
     * PaymentAPIError carrying the response error, which is null when no response came back. Here
     * the nested "data" object is parsed into a PaymentCustomer.
     */
    fun loadPaymentCustomerAsync(): Deferred<PaymentCustomer?> {
        return GlobalScope.async(Dispatchers.IO) {
            val sessionInfo = SessionStore.getCurrentSessionInfo(applicationContext)
            val params = hashMapOf(
                    "appKey" to sessionInfo.appKey,
                    "clientType" to "1",
                    "appToken" to sessionInfo.tokenValue
            )

            val response = ApiHelper.post(ApiUrls.buildUrl("payment/api/app/stripe/customer/get"), params)
            if (response != null && response.isSuccess) {
                // The declared result is nullable, and the parse result is returned as is. Unlike
                // loadPaymentDetailAsync, a null parse result is not turned into an error.
                PaymentCustomer.parse(response.data?.optJSONObject("data"))
            } else {
                throw PaymentAPIError(response?.error)
            }
        }
    }

    /**
     * Returns the raw response with no success check and no throw, so the caller must inspect it.
     */
    fun loadPaymentSourceListAsync(): Deferred<BaseAPIResponse> {
        return GlobalScope.async(Dispatchers.IO) {
            val sessionInfo = SessionStore.getCurrentSessionInfo(applicationContext)
            val params = hashMapOf(
                    "appKey" to sessionInfo.appKey,
                    "clientType" to "1",
                    "appToken" to sessionInfo.tokenValue
            )

            ApiHelper.post(ApiUrls.buildUrl("payment/api/app/stripe/source/list"), params)
        }
    }

    fun loadPaymentDetailAsync(transactionSource: String): Deferred<PaymentSource> {
        return GlobalScope.async(Dispatchers.IO) {
            val sessionInfo = SessionStore.getCurrentSessionInfo(applicationContext)
            val params = hashMapOf(
                    "appKey" to sessionInfo.appKey,
                    "clientType" to "1",
                    "appToken" to sessionInfo.tokenValue,
                    "transactionSource" to transactionSource
            )

            val response = ApiHelper.post(ApiUrls.buildUrl("payment/api/app/transaction/source"), params)
            if (response != null && response.isSuccess) {
                // An unparseable or missing "data" object becomes PaymentAPIError(null), which
                // showError reports with the caller's default message.
                PaymentSource.parse(response.data?.optJSONObject("data")) ?: throw PaymentAPIError(null)
            } else {
                throw PaymentAPIError(response?.error)
            }
        }
    }

    /**
     * This call and the history and callback calls send the session token under "token". The
     * customer, source and top-up calls send it under "appToken". Keep each key as it stands. The
     * whole response data object is returned, not its nested "data".
     */
    fun loadBalanceAsync(): Deferred<JSONObject> {
        return GlobalScope.async(Dispatchers.IO) {
            val sessionInfo = SessionStore.getCurrentSessionInfo(applicationContext)
            val params = hashMapOf(
                    "appKey" to sessionInfo.appKey,
                    "clientType" to "1",
                    "token" to sessionInfo.tokenValue
            )

            val response = ApiHelper.post(ApiUrls.buildUrl("payment/api/app/balance"), params)
            if (response != null && response.isSuccess) {
                response.data
            } else {
                throw PaymentAPIError(response?.error)
            }
        }
    }

    /**
     * Amount is sent as Double.toString(), so 100.0 becomes "100.0" and 1.5 becomes "1.5".
     * transactionToken is added only when it is non-empty, so null and "" both leave the key out.
     */
    fun topUpTapNGoAsync(gatewayId: String, amount: Double, transactionToken: String? = null): Deferred<JSONObject> {
        return GlobalScope.async(Dispatchers.IO) {
            val sessionInfo = SessionStore.getCurrentSessionInfo(applicationContext)
            val params = hashMapOf(
                    "appKey" to sessionInfo.appKey,
                    "clientType" to "1",
                    "appToken" to sessionInfo.tokenValue,
                    "gatewayId" to gatewayId,
                    "amount" to amount.toString()
            )

            if (!transactionToken.isNullOrEmpty()) {
                params["transactionToken"] = transactionToken
            }

            val response = ApiHelper.post(ApiUrls.buildUrl("payment/api/app/balance/topup/tapngo"), params)
            if (response != null && response.isSuccess) {
                response.data
            } else {
                throw PaymentAPIError(response?.error)
            }
        }
    }

    /**
     * Identical to the Tap & Go top-up except for the endpoint, including the same optional
     * transactionToken rule.
     */
    fun topUpAlipayAsync(gatewayId: String, amount: Double, transactionToken: String? = null): Deferred<JSONObject> {
        return GlobalScope.async(Dispatchers.IO) {
            val sessionInfo = SessionStore.getCurrentSessionInfo(applicationContext)
            val params = hashMapOf(
                    "appKey" to sessionInfo.appKey,
                    "clientType" to "1",
                    "appToken" to sessionInfo.tokenValue,
                    "gatewayId" to gatewayId,
                    "amount" to amount.toString()
            )

            if (!transactionToken.isNullOrEmpty()) {
                params["transactionToken"] = transactionToken
            }

            val response = ApiHelper.post(ApiUrls.buildUrl("payment/api/app/balance/topup/alipay"), params)
            if (response != null && response.isSuccess) {
                response.data
            } else {
                throw PaymentAPIError(response?.error)
            }
        }
    }

    /**
     * The dates are forwarded exactly as given. size and offset go as decimal strings, so a page
     * of 20 starting at item 40 sends "20" and "40".
     */
    fun loadTransactionHistoryListAsync(startDate: String, endDate: String, size: Int, offset: Int): Deferred<JSONObject> {
        return GlobalScope.async(Dispatchers.IO) {
            val sessionInfo = SessionStore.getCurrentSessionInfo(applicationContext)
            val params = hashMapOf(
                    "appKey" to sessionInfo.appKey,
                    "clientType" to "1",
                    "token" to sessionInfo.tokenValue,
                    "startDate" to startDate,
                    "endDate" to endDate,
                    "size" to size.toString(),
                    "offset" to offset.toString()
            )

            val response = ApiHelper.post(ApiUrls.buildUrl("payment/api/app/transaction/history/list"), params)
            if (response != null && response.isSuccess) {
                response.data
            } else {
                throw PaymentAPIError(response?.error)
            }
        }
    }

    /**
     * Unlike the other calls, the session is read on the calling thread when this method is
     * invoked, not inside the IO block. The request work is done by the
     * LoadTransactionHistoryAsyncCoroutine object passed as the coroutine body.
     */
    fun loadTransactionHistoryAsync(transactionId: Int): Deferred<TransactionHistory> {
        val sessionInfo = SessionStore.getCurrentSessionInfo(applicationContext)
        return GlobalScope.async(Dispatchers.IO, block = LoadTransactionHistoryAsyncCoroutine(sessionInfo, transactionId))
    }

    /**
     * Reports a finished Tap & Go top-up. referenceNumber, sign and paymentInfo are forwarded
     * untouched, and amount uses the same Double.toString() form as the top-up request.
     */
    fun loadTapNGoTransactionDetailsAsync(gatewayId: String, referenceNumber: String, sign: String,
                                          amount: Double, paymentInfo: String): Deferred<JSONObject> {
        return GlobalScope.async(Dispatchers.IO) {
            val sessionInfo = SessionStore.getCurrentSessionInfo(applicationContext)
            val params = hashMapOf(
                    "appKey" to sessionInfo.appKey,
                    "clientType" to "1",
                    "token" to sessionInfo.tokenValue,
                    "gatewayId" to gatewayId,
                    "referenceNumber" to referenceNumber,
                    "sign" to sign,
                    "amount" to amount.toString(),
                    "paymentInfo" to paymentInfo
            )

            val response = ApiHelper.post(ApiUrls.buildUrl("payment/api/app/balance/topup/tapngo/callback"), params)
            if (response != null && response.isSuccess) {
                response.data
            } else {
                throw PaymentAPIError(response?.error)
            }
        }
    }

    /**
     * The raw Alipay result string goes under the key "androidAlipayResult".
     */
    fun loadAlipayTransactionDetailsAsync(gatewayId: String, referenceNumber: String, alipayResult: String,
                                          paymentInfo: String): Deferred<JSONObject> {
        return GlobalScope.async(Dispatchers.IO) {
            val sessionInfo = SessionStore.getCurrentSessionInfo(applicationContext)
            val params = hashMapOf(
                    "appKey" to sessionInfo.appKey,
                    "clientType" to "1",
                    "token" to sessionInfo.tokenValue,
                    "gatewayId" to gatewayId,
                    "referenceNumber" to referenceNumber,
                    "androidAlipayResult" to alipayResult,
                    "paymentInfo" to paymentInfo
            )

            val response = ApiHelper.post(ApiUrls.buildUrl("payment/api/app/balance/topup/alipay/callback"), params)
            if (response != null && response.isSuccess) {
                response.data
            } else {
                throw PaymentAPIError(response?.error)
            }
        }
    }

    // endregion API

    // region Navigation
    fun goBillingStart(goAddCard: Boolean = false) {
        // The add-card flag is always written, so false is sent explicitly when the default is
        // used.
        val intent = Intent(this, BillingStartActivity::class.java)
        intent.putExtra("EXTRA_GO_ADD_CARD", goAddCard)
        startActivity(intent)
    }

    /**
     * Balance and top-up amount are always written. The gateway list and transaction token are
     * written only when non-empty, so the receiving screen must handle those extras being absent.
     */
    fun goTopUp(
            paymentBalance: Double,
            topUpAmount: Double = 0.0,
            availableGateway: ArrayList<String>? = null,
            transactionToken: String? = null
    ) {
        val intent = Intent(this, TopUpActivity::class.java)
        intent.putExtra("EXTRA_PAYMENT_BALANCE", paymentBalance)
        intent.putExtra("EXTRA_PAYMENT_TOP_UP_AMOUNT", topUpAmount)
        if (!availableGateway.isNullOrEmpty()) {
            intent.putStringArrayListExtra("EXTRA_AVAILABLE_GATEWAY", availableGateway)
        }
        if (!transactionToken.isNullOrEmpty()) {
            intent.putExtra("EXTRA_PAYMENT_TRANSACTION_TOKEN", transactionToken)
        }
        startActivity(intent)
    }

    fun goTopUpMethod(paymentCustomer: PaymentCustomer) {
        val intent = Intent(this, TopUpMethodActivity::class.java)
        intent.putExtra("EXTRA_PAYMENT_CUSTOMER", paymentCustomer)
        startActivity(intent)
    }

    fun goRecentTransaction() {
        val intent = Intent(this, PaymentListActivity::class.java)
        startActivity(intent)
    }

    /**
     * Only isRedirect reaches the new screen, under the key "EXTRA_IS_DIRECT".
     */
    fun goAddEmail(isRedirect: Boolean = false, paymentBalance: Double = 0.0) {
        val intent = Intent(this, AddEmailActivity::class.java)
        intent.putExtra("EXTRA_IS_DIRECT", isRedirect)
        startActivity(intent)
    }

    /**
     * Started for a result. requestCode, default 1, is what comes back to this activity's
     * onActivityResult when the add-card screen finishes.
     */
    fun goAddCard(paymentCustomer: PaymentCustomer, requestCode: Int = 1) {
        val intent = Intent(this, AddCardActivity::class.java)
        intent.putExtra("EXTRA_PAYMENT_CUSTOMER", paymentCustomer)
        startActivityForResult(intent, requestCode)
    }

    /**
     * Opens history from an already loaded record. The overload below passes only an id.
     */
    fun goPaymentHistory(transactionHistory: TransactionHistory) {
        val intent = Intent(this, PaymentHistoryActivity::class.java)
        intent.putExtra("EXTRA_TRANSACTION_HISTORY", transactionHistory)
        startActivity(intent)
    }

    /**
     * With isClearTop, an existing PaymentHistoryActivity in the task is brought forward and the
     * screens above it are closed, instead of stacking another copy.
     */
    fun goPaymentHistory(transactionId: Int, isClearTop: Boolean = false) {
        val intent = Intent(this, PaymentHistoryActivity::class.java)
        if (isClearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        intent.putExtra("EXTRA_TRANSACTION_ID", transactionId)
        startActivity(intent)
    }

    // endregion Navigation

    companion object {
        /**
         * A fixed tag string naming this class.
         */
        const val TAG = "PaymentBaseActivity"
    }
}
