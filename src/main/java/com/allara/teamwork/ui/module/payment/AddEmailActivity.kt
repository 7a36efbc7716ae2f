package com.allara.teamwork.ui.module.payment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.EditText
import com.allara.teamwork.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import unnamed.ApiHelper
import unnamed.ApiUrls
import unnamed.PaymentCustomer
import unnamed.SessionStore

/**
 * The billing e-mail. Adding (EXTRA_IS_ADD_EMAIL, the default) creates the billing customer and,
 * when EXTRA_IS_DIRECT is set, goes on to the payment methods; editing updates the customer and
 * returns it as EXTRA_PAYMENT_CUSTOMER.
 */
class AddEmailActivity : PaymentBaseActivity() {

    private var isAddEmail = true

    override fun getActivityTitle(): String = getString(R.string.title_billing_email)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_email)
        isAddEmail = intent.getBooleanExtra(EXTRA_IS_ADD_EMAIL, true)
        val isRedirect = intent.getBooleanExtra(EXTRA_IS_DIRECT, false)
        val emailView = findViewById<EditText>(R.id.emailEditText)!!
        findViewById<View>(R.id.saveButton)!!.setOnClickListener {
            val email = emailView.text.toString().trim()
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                emailView.error = getString(R.string.error_invalid_email)
                return@setOnClickListener
            }
            saveEmail(email, isRedirect)
        }
    }

    private fun saveEmail(email: String, isRedirect: Boolean) {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                showProgress()
                val paymentCustomer = saveEmailAsync(email).await()
                if (isAddEmail) {
                    if (isRedirect) {
                        goTopUpMethod(paymentCustomer)
                    }
                } else {
                    val intent = Intent()
                    intent.putExtra(EXTRA_PAYMENT_CUSTOMER, paymentCustomer)
                    setResult(Activity.RESULT_OK, intent)
                }
                finish()
            } catch (e: PaymentAPIError) {
                showError(e, getString(R.string.Error_Save_Billing_Email))
            } finally {
                hideProgress()
            }
        }
    }

    private fun saveEmailAsync(email: String) = GlobalScope.async(Dispatchers.IO) {
        val sessionInfo = SessionStore.getCurrentSessionInfo(applicationContext)
        val params = hashMapOf(
                "appKey" to sessionInfo.appKey,
                "clientType" to "1",
                "appToken" to sessionInfo.tokenValue,
                "email" to email
        )
        val path = if (isAddEmail) "payment/api/app/stripe/customer/create" else "payment/api/app/stripe/customer/update"
        val response = ApiHelper.post(ApiUrls.buildUrl(path), params)
        if (response == null || !response.isSuccess) {
            throw PaymentAPIError(response?.error)
        }
        PaymentCustomer.parse(response.data?.optJSONObject("data")) ?: throw PaymentAPIError(null)
    }

    companion object {
        const val EXTRA_IS_ADD_EMAIL = "EXTRA_IS_ADD_EMAIL"
        const val EXTRA_IS_DIRECT = "EXTRA_IS_DIRECT"
        const val EXTRA_PAYMENT_CUSTOMER = "EXTRA_PAYMENT_CUSTOMER"
    }
}
