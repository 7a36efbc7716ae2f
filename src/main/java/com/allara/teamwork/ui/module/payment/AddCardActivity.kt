package com.allara.teamwork.ui.module.payment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.allara.teamwork.R
import com.stripe.android.Stripe
import com.stripe.android.view.CardMultilineWidget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import unnamed.ApiHelper
import unnamed.ApiUrls
import unnamed.PaymentCustomer
import unnamed.SessionStore

/**
 * Adds a card to the billing customer (EXTRA_PAYMENT_CUSTOMER): the card service turns the card
 * into a token with the gateway key from the payment config, and the server attaches it.
 */
class AddCardActivity : PaymentBaseActivity() {

    private lateinit var paymentCustomer: PaymentCustomer

    override fun getActivityTitle(): String = getString(R.string.title_add_card)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_card)
        paymentCustomer = intent.getParcelableExtra(EXTRA_PAYMENT_CUSTOMER) ?: run {
            finish()
            return
        }
        val cardWidget = findViewById<CardMultilineWidget>(R.id.cardInputWidget)!!
        findViewById<View>(R.id.saveButton)!!.setOnClickListener {
            val card = cardWidget.card
            if (card == null || !card.validateCard()) {
                showErrorMessage(getString(R.string.Error_Invalid_Card))
                return@setOnClickListener
            }
            addCard(card)
        }
    }

    private fun addCard(card: com.stripe.android.model.Card) {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                showProgress()
                addCardAsync(card).await()
                val intent = Intent()
                intent.putExtra(EXTRA_PAYMENT_CUSTOMER, paymentCustomer)
                setResult(Activity.RESULT_OK, intent)
                finish()
            } catch (e: Exception) {
                showError(e, getString(R.string.Error_Setup_Credit_Card))
            } finally {
                hideProgress()
            }
        }
    }

    private fun addCardAsync(card: com.stripe.android.model.Card) = GlobalScope.async(Dispatchers.IO) {
        val sessionInfo = SessionStore.getCurrentSessionInfo(applicationContext)
        val gatewayKey = teamworkApplication.cacheStore.getPaymentConfig(sessionInfo.tbId)?.stripeGateway?.key
        if (gatewayKey.isNullOrEmpty()) {
            throw TokenCreationError()
        }
        val token = try {
            Stripe(applicationContext, gatewayKey).createTokenSynchronous(card)
        } catch (e: Exception) {
            null
        } ?: throw TokenCreationError()
        val params = hashMapOf(
                "appKey" to sessionInfo.appKey,
                "clientType" to "1",
                "appToken" to sessionInfo.tokenValue,
                "customerId" to paymentCustomer.id,
                "stripeToken" to token.id
        )
        val response = ApiHelper.post(ApiUrls.buildUrl("payment/api/app/stripe/source/attach"), params)
        if (response == null || !response.isSuccess) {
            throw PaymentAPIError(response?.error)
        }
        true
    }

    companion object {
        const val EXTRA_PAYMENT_CUSTOMER = "EXTRA_PAYMENT_CUSTOMER"
    }
}
