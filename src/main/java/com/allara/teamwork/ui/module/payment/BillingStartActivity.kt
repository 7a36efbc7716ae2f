package com.allara.teamwork.ui.module.payment

import android.os.Bundle
import android.view.View
import com.allara.teamwork.R

/**
 * First step of setting up billing: the user starts by giving the billing e-mail.
 */
class BillingStartActivity : PaymentBaseActivity() {

    override fun getActivityTitle(): String = getString(R.string.title_billing_account)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_billing_start)
        findViewById<View>(R.id.startButton)!!.setOnClickListener {
            goAddEmail(true)
            finish()
        }
    }
}
