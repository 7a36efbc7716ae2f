package com.allara.teamwork.ui.module.payment

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.allara.teamwork.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONObject
import unnamed.ApiHelper
import unnamed.ApiUrls
import unnamed.PaymentGateway
import unnamed.SessionStore
import unnamed.TBPaymentUtils

/**
 * Tops up the balance through one of the gateways the payment config offers (or those in
 * EXTRA_AVAILABLE_GATEWAY). The server answers the top-up; a transaction it reports is shown,
 * otherwise nothing is counted as paid.
 */
class TopUpActivity : PaymentBaseActivity() {

    private val gateways = ArrayList<PaymentGateway>()
    private var transactionToken: String? = null

    override fun getActivityTitle(): String = getString(R.string.title_top_up)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_top_up)
        val sessionInfo = SessionStore.getCurrentSessionInfo(applicationContext) ?: return
        transactionToken = intent.getStringExtra(EXTRA_PAYMENT_TRANSACTION_TOKEN)
        val balance = intent.getDoubleExtra(EXTRA_PAYMENT_BALANCE, 0.0)
        val topUpAmount = intent.getDoubleExtra(EXTRA_PAYMENT_TOP_UP_AMOUNT, 0.0)
        val availableGateway = intent.getStringArrayListExtra(EXTRA_AVAILABLE_GATEWAY)

        findViewById<TextView>(R.id.balanceView)!!.text = TBPaymentUtils.getCurrencyPriceString(balance)
        val amountView = findViewById<EditText>(R.id.amountEditText)!!
        if (topUpAmount > 0) {
            amountView.setText(TBPaymentUtils.getPriceString(topUpAmount).replace(",", ""))
        }

        val paymentConfig = teamworkApplication.cacheStore.getPaymentConfig(sessionInfo.tbId)
        if (paymentConfig != null) {
            gateways.addAll(if (availableGateway.isNullOrEmpty()) paymentConfig.gateways.filterNotNull()
                            else paymentConfig.getGatewaysByNames(availableGateway))
        }
        val gatewayGroup = findViewById<RadioGroup>(R.id.gatewayGroup)!!
        for (i in gateways.indices) {
            val button = RadioButton(this)
            button.id = View.generateViewId()
            button.tag = i
            button.text = gateways[i].name
            gatewayGroup.addView(button)
            if (i == 0) {
                gatewayGroup.check(button.id)
            }
        }

        findViewById<View>(R.id.topUpButton)!!.setOnClickListener {
            val amount = amountView.text.toString().trim().toDoubleOrNull()
            if (amount == null || amount <= 0) {
                amountView.error = getString(R.string.error_invalid_amount)
                return@setOnClickListener
            }
            val checked = gatewayGroup.findViewById<RadioButton>(gatewayGroup.checkedRadioButtonId)
            if (checked == null) {
                showErrorMessage(getString(R.string.Error_No_Payment_Gateway))
                return@setOnClickListener
            }
            topUp(gateways[checked.tag as Int], amount)
        }
    }

    private fun topUp(gateway: PaymentGateway, amount: Double) {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                showProgress()
                val response: JSONObject = when (gateway.type?.uppercase()) {
                    PaymentGateway.GatewayType.ALIPAY.name -> topUpAlipayAsync(gateway.id, amount, transactionToken).await()
                    PaymentGateway.GatewayType.TAPNGO.name -> topUpTapNGoAsync(gateway.id, amount, transactionToken).await()
                    else -> topUpStripeAsync(gateway.id, amount).await()
                }
                val transactionId = response.optJSONObject("data")?.optInt("transactionId", -1) ?: -1
                if (transactionId >= 0) {
                    goPaymentHistory(transactionId, true)
                    finish()
                }
            } catch (e: PaymentAPIError) {
                showError(e, getString(R.string.Error_Payment_Fail))
            } finally {
                hideProgress()
            }
        }
    }

    /**
     * Card top-up: the server charges the billing customer's default card.
     */
    private fun topUpStripeAsync(gatewayId: String, amount: Double) = GlobalScope.async(Dispatchers.IO) {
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
        val response = ApiHelper.post(ApiUrls.buildUrl("payment/api/app/balance/topup/stripe"), params)
        if (response != null && response.isSuccess) {
            response.data
        } else {
            throw PaymentAPIError(response?.error)
        }
    }

    companion object {
        const val EXTRA_PAYMENT_BALANCE = "EXTRA_PAYMENT_BALANCE"
        const val EXTRA_PAYMENT_TOP_UP_AMOUNT = "EXTRA_PAYMENT_TOP_UP_AMOUNT"
        const val EXTRA_AVAILABLE_GATEWAY = "EXTRA_AVAILABLE_GATEWAY"
        const val EXTRA_PAYMENT_TRANSACTION_TOKEN = "EXTRA_PAYMENT_TRANSACTION_TOKEN"
    }
}
