/*
 * Lets the user choose how to pay for a top-up and sends that choice back to the calling screen as
 * a result intent. onCreate reads the customer, a cached card list, the selected card and a card
 * source from intent extras, then sets up the adapter, the RecyclerView and the Google Pay client,
 * in that order. The first onStart launches loadCardList, which fetches saved card sources from
 * the server, merges them into cardList and builds rows. selectedCard, cardSource and defaultCard
 * are shared between the loader and the row click handler, and goBack packs them into the result.
 * Google Pay readiness arrives asynchronously, and updatePayWithGoogle patches that row whenever
 * the answer comes.
 */
package com.allara.teamwork.ui.module.payment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.google.gson.reflect.TypeToken
import com.stripe.android.model.Card
import com.stripe.android.model.Source
import unnamed.PayWithGoogleClient
import com.allara.teamwork.R
import unnamed.ConnectionProfile
import unnamed.CardListAdapter
import unnamed.BillingBaseItem
import unnamed.CardItem
import unnamed.CardSourceItem
import unnamed.PaymentCustomer
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.rxkotlin.addTo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.ApiUrls
import unnamed.ApiHelper
import unnamed.OnItemClickListener
import androidx.recyclerview.widget.RecyclerView
import unnamed.SessionStore
import unnamed.ServiceLocator
import unnamed.ContextDialogsKt
import unnamed.AlipayItem
import unnamed.EmailItem
import unnamed.CardSectionItem
import unnamed.PayWithGoogleItem
import unnamed.TapNGoItem

// 进入此页面如果上一页没有选择card source，onBackPressed则返回NULL(card source)
class TopUpMethodActivity : PaymentBaseActivity() {

    /**
     * Session profile whose appKey, token and tbId feed every API call and the payment config
     * lookup; it is set in onCreate only when a session exists.
     */
    private lateinit var sessionInfo: ConnectionProfile

    // input
    private lateinit var paymentCustomer: PaymentCustomer
    // card list=>all card info from api
    private var cardList: ArrayList<Card> = arrayListOf()
    // init: from uppper level
    private var selectedCard: Card? = null // store selected card default: null
    /**
     * Set to the first card added to an empty cardList, or to a server entry whose metadata
     * "default" flag is true; whichever assignment happens last wins.
     */
    private var defaultCard: Card? = null // store default card (1st card) default: null
    /**
     * While non-null, the source row is shown selected and the matching card is not; goBack always
     * writes it into the result.
     */
    private var cardSource: Source? = null // store selected source
    /**
     * Written by the Google Pay readiness callback, which may run before or after the rows exist;
     * updatePayWithGoogle reads it either way.
     */
    private var isPayWithGoogleAvailable: Boolean = false

    // navigate
    private lateinit var payWithGoogleClient: PayWithGoogleClient
    override fun getActivityTitle(): String = getString(R.string.title_top_up_method)
    /**
     * Each access calls findViewById again, and the !! makes a missing view fail at once.
     */
    private val recyclerView get() = findViewById<RecyclerView>(R.id.recyclerView)!!
    private val loadingView get() = findViewById<View>(R.id.loadingView)!!
    private val hintView get() = findViewById<View>(R.id.hintView)!!

    // list
    private var cardItems: ArrayList<BillingBaseItem> = arrayListOf() // show card list
    /**
     * Created in setupAdapter, so setupUI and every click handler depend on setupAdapter having
     * run first.
     */
    private lateinit var cardListAdapter: CardListAdapter
    /**
     * Comes from EXTRA_SHOW_SETTING, default true; when true, card rows open the editor instead of
     * selecting, the menu may show save and delete, and the Tap & Go and Alipay rows can be added.
     */
    private var isShowSetting: Boolean = false
    /**
     * Gates the one-time load in onStart and makes refreshHintView show the loading view; the
     * card-edit result sets it back to true so the list is rebuilt.
     */
    private var isFirstStart: Boolean = true

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            REQUEST_EDIT_EMAIL -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Only an OK result that carries a customer replaces the held one; the email
                    // row is patched in place rather than rebuilt.
                    val pm = data?.getParcelableExtra<PaymentCustomer>(EXTRA_PAYMENT_CUSTOMER)
                    if (pm != null) {
                        paymentCustomer = pm
                        this.updateEmailField(pm.email)
                    }
                }
            }
            REQUEST_UPDATE_CARD -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Clears the cached cards and rows and shows the loading view; the reload
                    // itself happens on the next onStart, which sees isFirstStart true.
                    // selectedCard is kept, so the rebuilt rows re-mark it by id.
                    isFirstStart = true
                    this.cardList = ArrayList()
                    this.resetList()    //stripe edit card
                    this.refreshHintView()
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_save, menu)
        return true
    }

    /**
     * Both items are hidden each time the menu is prepared, and both become visible only when the
     * customer has a non-empty email and settings are shown.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val saveItem = menu?.findItem(R.id.action_save)
        val deleteItem = menu?.findItem(R.id.action_delete)
        //初始化
        saveItem?.isVisible = false
        deleteItem?.isVisible = false
        // 添加
        if (paymentCustomer.email.isNotEmpty() && isShowSetting) {
            saveItem?.isVisible = true
            deleteItem?.isVisible = true
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                // Home returns the selected card only when no source is held; the source extra is
                // written in both cases.
                goBack(cardSource == null)
                return true
            }
            R.id.action_delete -> {
                val msg = getString(R.string.Alert_Delete_Customer)
                // deleteCustomer is handed to showErrorMessage as its callback, so it runs only
                // when that dialog invokes it.
                showErrorMessage(msg) {
                    deleteCustomer()
                }
                return true
            }
            R.id.action_save -> {
                // The save action opens the email editor, and its result comes back under
                // REQUEST_EDIT_EMAIL.
                goEditEmail()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_toup_method)

        // Without a session the activity finishes and none of the later setup runs.
        val sessionInfo = SessionStore.getCurrentSessionInfo(applicationContext) ?: run {
            finish()
            return
        }
        this.sessionInfo = sessionInfo
        // The customer extra is required; if it is missing, this line throws.
        this.paymentCustomer = intent.getParcelableExtra(EXTRA_PAYMENT_CUSTOMER)!!
        val cardListStr = intent.getStringExtra(EXTRA_CARD_LIST)
        // A TypeToken carries the full ArrayList<Card> type to the parser; an absent or empty
        // extra leaves the list empty.
        if (!cardListStr.isNullOrEmpty()) {
            this.cardList = ServiceLocator.getDataStore()
                .fromJson<ArrayList<Card>>(cardListStr, object : TypeToken<ArrayList<Card>>() {}.type)
        }
        val selectedCardStr = intent.getStringExtra(EXTRA_SELECTED_CARD)
        // Absent or empty strings give null, so the selection and the source start out unset.
        this.selectedCard = if (!selectedCardStr.isNullOrEmpty()) Card.fromString(selectedCardStr) else null
        val cardSourceStr = intent.getStringExtra(EXTRA_CARD_SOURCE)
        this.cardSource = if (!cardSourceStr.isNullOrEmpty()) Source.fromString(cardSourceStr) else null
        isShowSetting = intent.getBooleanExtra(EXTRA_SHOW_SETTING, true)
        // setupUI attaches the adapter, and the Google Pay listener calls updatePayWithGoogle,
        // which uses it, so setupAdapter must come before both.
        setupToolbar()
        this.setupAdapter() //define adapter
        this.setupUI() // RecyclerView UI
        this.initPayWithGoogleClient()
    }

    override fun onStart() {
        super.onStart()
        // loadCardList only launches a coroutine on the main dispatcher, so refreshHintView here
        // still sees isFirstStart true and shows the loading view. The flag is then cleared, and
        // the coroutine's own refreshHintView later shows the list.
        if (isFirstStart) {
            this.loadCardList()
            this.refreshHintView()
            isFirstStart = false
        }
    }

    override fun onBackPressed() {
        goBack(cardSource == null)
        super.onBackPressed()
    }

    private fun initPayWithGoogleClient() {
        // The listener is registered before initialisation so the readiness answer reaches it. The
        // client is initialised only when Google Play services are supported; otherwise
        // isPayWithGoogleAvailable stays false.
        payWithGoogleClient = PayWithGoogleClient(teamworkApplication, this)
        payWithGoogleClient.setIsReadyToPayListener(object : PayWithGoogleClient.IsReadyToPayListener {  // init below
            override fun isReadyToPay(isReady: Boolean) {
                isPayWithGoogleAvailable = isReady
                // update google pay list
                if (isPayWithGoogleAvailable) {
                    updatePayWithGoogle()
                }
            }
        })
        if (isSupportGooglePlayService()) {
            payWithGoogleClient.initPayWithGoogle()
        }
    }

    /**
     * Puts the customer, optionally the selected card, and the source into an OK result, then
     * closes the screen. Card and source go through string templates, so a null one is written as
     * the text "null".
     */
    private fun goBack(isReturnSelectedCard: Boolean) {
        val intent = Intent()
        intent.putExtra(EXTRA_PAYMENT_CUSTOMER, paymentCustomer)
        if (isReturnSelectedCard) {
            intent.putExtra(EXTRA_SELECTED_CARD, "${selectedCard?.toJson()}")
        }
        intent.putExtra(EXTRA_CARD_SOURCE, "${cardSource?.toJson()}")
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun goEditEmail() {
        val intent = Intent(this, AddEmailActivity::class.java)
        intent.putExtra("EXTRA_IS_ADD_EMAIL", false)
        startActivityForResult(intent, REQUEST_EDIT_EMAIL)
    }

    private fun updateEmailField(email: String?) {
        // Null and empty emails are ignored; only the first EmailItem is updated and notified, and
        // then the scan stops.
        if (email == null || email.isEmpty()) return
        for (i in cardItems.indices) {
            val item = cardItems[i]
            if (item is EmailItem) {
                item.email = email
                cardListAdapter.notifyItemChanged(i)
                return
            }
        }
    }

    private fun addCardToList(card: Card) {
        //避免重复card 并设置defaultcard primary;
        var found = false
        for (i in cardList.indices) {
            if (cardList[i].id == card.id) {
                found = true
                break
            }
        }
        if (!found) {
            if (cardList.size == 0) {
                defaultCard = card
            }
            cardList.add(card)
        }
    }

    private fun setupAdapter() {
        cardItems = ArrayList()
        // The adapter gets cardItems by reference here; resetList and loadCardList reassign
        // adapter.data whenever the list object changes.
        cardListAdapter = CardListAdapter(this, cardItems, sessionInfo)
        cardListAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(v: View, position: Int) {
                val item = cardItems[position]
                if (item is CardItem) {
                    // Editable rows, shown in settings mode, open the card editor, and an OK
                    // result from it triggers a full reload.
                    if (item.isEditable) {
                        val intent = Intent(this@TopUpMethodActivity, CardEditActivity::class.java)
                        intent.putExtra("EXTRA_CARD", item.card.toJson().toString())
                        startActivityForResult(intent, REQUEST_UPDATE_CARD)
                    } else {
                        // Selecting a card clears the selection of every other card and source
                        // row, and the held source, so only the card is returned.
                        if (!item.isSelected) {
                            item.isSelected = true
                        }
                        selectedCard = item.card
                        cardSource = null
                        cardListAdapter.notifyItemChanged(position)
                        for (i in cardItems.indices) {
                            // 只有选中的一个card
                            if (i != position && cardItems[i] is CardItem) {
                                val it = cardItems[i] as CardItem
                                it.isSelected = false  // 循环isSelected=false
                                cardListAdapter.notifyItemChanged(i)
                            }
                            if (i != position && cardItems[i] is CardSourceItem) {
                                val it = cardItems[i] as CardSourceItem
                                it.isSelected = false  // 循环isSelected=false
                                cardListAdapter.notifyItemChanged(i)
                            }
                        }
                        goBack(true)  // go back and update page Card Info
                    }
                }
                else if (item is CardSourceItem){
                    // Tapping the source row returns without a card, so the result carries only
                    // the held source.
                    goBack(false)
                }
                else if (item is PayWithGoogleItem) {
                    // 设置GooglePay payment enable
                    val enable = !item.isEnabled
                    item.isEnabled = enable
                    // 保存用户的Gpayment enable状态
                    SessionStore.setPayWithGoogle(this@TopUpMethodActivity, enable)
                    // update google pay list
                    updatePayWithGoogle()
                }
                else if (item is TapNGoItem) {
                    try {
                        // Opens the external app by its package name; if the launch intent cannot
                        // be resolved or started, the exception is printed and the tap does
                        // nothing else.
                        val intent = packageManager
                            .getLaunchIntentForPackage(PACKAGE_NAME_TAPNGO)
                        startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                else if (item is AlipayItem) {
                    try {
                        val intent = packageManager
                            .getLaunchIntentForPackage(PACKAGE_NAME_ALIPAY)
                        startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Patches only the first PayWithGoogleItem. Before the loader adds that row, the loop finds
     * nothing, which is why loadCardList calls this again at its end.
     */
    private fun updatePayWithGoogle() {
        for (i in cardItems.indices) {
            val item = cardItems[i]
            if (item is PayWithGoogleItem) {
                // 判段 1. IsPayWithGoogle 2. isPayWithGoogleAvailable
                val enabled = SessionStore.isPayWithGoogle(this) && isPayWithGoogleAvailable
                item.isEnabled = enabled
                item.isAvailable = isPayWithGoogleAvailable
                item.isShowSetting = isShowSetting
                cardListAdapter.notifyItemChanged(i)
                return
            }
        }
    }

    private fun setupUI() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = cardListAdapter
        // Change animations are turned off so that notifyItemChanged after selections and toggles
        // redraws rows without a cross-fade.
        val itemAnimator = recyclerView.itemAnimator
        if (itemAnimator is SimpleItemAnimator) {
            itemAnimator.supportsChangeAnimations = false
        }
        recyclerView.itemAnimator = itemAnimator
    }

    private fun refreshHintView() {
        // While a load is pending, only the loading view shows; otherwise the list shows, and the
        // hint view stays hidden in both cases.
        if (isFirstStart) {
            loadingView.visibility = View.VISIBLE
            hintView.visibility = View.GONE
            recyclerView.visibility = View.GONE
            return
        }
        hintView.visibility = View.GONE
        loadingView.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
    }

    private fun resetList() {
        // A fresh list object is handed to the adapter so that the later addAll in loadCardList
        // fills the list the adapter shows.
        cardItems = ArrayList()
        cardListAdapter.data = cardItems
        cardListAdapter.notifyDataSetChanged()
    }

    private fun loadCardList() {
        // Starts on the main thread, does the request and row building on the IO dispatcher, then
        // returns to main to insert the rows. A missing or unsuccessful response throws
        // PaymentAPIError out of withContext, so no rows are inserted.
        GlobalScope.launch(Dispatchers.Main) {
            // Read before the IO block; its flags decide whether the Tap & Go and Alipay rows are
            // added.
            val paymentConfig = teamworkApplication.getCacheStore().getPaymentConfig(sessionInfo.tbId)
            val newItems = ArrayList<BillingBaseItem>()
            withContext(Dispatchers.IO) {
                //get card list
                val params = hashMapOf(
                    "appKey" to sessionInfo.appKey,
                    "clientType" to "1",
                    "appToken" to sessionInfo.tokenValue)
                val url = ApiUrls.buildUrl("payment/api/app/stripe/source/list")
                val response = ApiHelper.post(url, params)
                if (response == null || !response.isSuccess) {
                    throw PaymentAPIError(response?.error)
                }
                val json = response.data
                if (json != null) {
                    val array = json.optJSONArray("data")
                    if (array != null && array.length() > 0) {
                        // Each entry is parsed as a card, its expiry is taken from the
                        // expire_month and expire_year fields, and a metadata default flag marks
                        // it as default before addCardToList removes duplicates.
                        val len = array.length()  // card 资料长度
                        for (i in 0 until len) {
                            val cardObj = array.optJSONObject(i)
                            val card = Card.fromJson(cardObj)
                            if (card != null) {
                                val metaObj = cardObj.optJSONObject("metadata")
                                card.setExpMonth(cardObj.optInt("expire_month"))
                                card.setExpYear(cardObj.optInt("expire_year"))
                                if (metaObj != null && metaObj.optBoolean("default", false)) {
                                    defaultCard = card
                                }
                                addCardToList(card)
                            }
                        }
                    }
                }
                // Row order is: email, section header, the optional source, the cards, Google Pay,
                // then Tap & Go and Alipay in settings mode.
                newItems.add(EmailItem(paymentCustomer.email))
                val headerItem = CardSectionItem()
                newItems.add(headerItem)
                // With neither cards nor a source, the header carries the no-card text and no card
                // rows follow.
                if (cardList.size == 0 && cardSource == null) {
                    headerItem.description = getString(R.string.title_no_card)
                }
                else {
                    if (cardSource != null) {
                        // The source row is always shown selected, and it is marked default only
                        // when there are no cards.
                        val sourceItem = CardSourceItem(cardSource!!)
                        sourceItem.isSelected = true;
                        sourceItem.isDefault = cardList.size == 0;
                        newItems.add(sourceItem) // source
                    }
                    for (i in cardList.indices) {
                        val card = cardList[i]  // 所有的cards
                        val cardItem = CardItem(card) // card -> cardItem
                        card.brand
                        // A card matching selectedCard's id is selected only when no source is
                        // held. Example: selected id X with a source set gives X's row isSelected
                        // false.
                        if (card.id == selectedCard?.id) {
                            cardItem.isSelected = cardSource == null
                        }
                        if (card.id == defaultCard?.id) {
                            cardItem.isDefault = true
                        }
                        // Only the final card row gets isLast.
                        if (i == cardList.size - 1) {
                            cardItem.isLast = true
                        }
                        cardItem.isEditable = this@TopUpMethodActivity.isShowSetting
                        newItems.add(cardItem)
                    }
                }
                val payWithGoogleItem = PayWithGoogleItem()
                payWithGoogleItem.isShowSetting = isShowSetting
                newItems.add(payWithGoogleItem)
                if (isShowSetting){
                    if (paymentConfig.isTapNGoEnabled()) {  //payment setting
                        newItems.add(TapNGoItem())
                    }
                }
                if (isShowSetting) {
                    if (paymentConfig.isAlipayEnabled()) {  //payment setting
                        newItems.add(AlipayItem())
                    }
                }
            }
            // On both load paths cardItems starts empty, from setupAdapter or resetList, so
            // inserting the range at 0 matches the adapter positions.
            if (newItems.size > 0) {
                cardItems.addAll(newItems)
                cardListAdapter.data = cardItems
                cardListAdapter.notifyItemRangeInserted(0, newItems.size)
            }
            refreshHintView()
            // Runs after insertion so the Google Pay row reflects readiness that may have arrived
            // before the row existed.
            updatePayWithGoogle()
        }
    }

    private fun deleteCustomer() {
        // The delete request runs on an IO thread and its result is handled on the main thread; a
        // null or unsuccessful response counts as failure.
        showProgressMessage(getString(R.string.msg_please_wait))
        val disposable = Observable
            .create<Boolean> { subscriber ->
                    val params = hashMapOf(
                        "appKey" to sessionInfo.appKey,
                        "clientType" to "1",
                        "appToken" to sessionInfo.tokenValue,
                        "email" to paymentCustomer.email)
                    val url = ApiUrls.buildUrl("payment/api/app/stripe/customer/delete")
                    val response = ApiHelper.post(url, params)
                    subscriber.onNext(response != null && response.isSuccess)
                    subscriber.onComplete()
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { isSuccess ->
                hideProgress()
                if (isSuccess) {
                    // On success, the stored Google Pay preference is cleared and the screen
                    // finishes without setting a result.
                    SessionStore.clearPayWithGoogle(applicationContext)
                    ContextDialogsKt.shortToast(this, getString(R.string.Delete_Customer_Success))
                    finish()
                } else {
                    ContextDialogsKt.shortToast(this, getString(R.string.Fail_To_Delete_Customer))
                }
            }
        // The subscription is kept in rxDisposables together with the activity's other
        // subscriptions.
        disposable.addTo(rxDisposables)
    }

    companion object {
        /**
         * These request codes tell the email-editor and card-editor results apart in
         * onActivityResult.
         */
        const val REQUEST_EDIT_EMAIL = 1
        const val REQUEST_UPDATE_CARD = 2

        private const val PACKAGE_NAME_TAPNGO = "com.hktpayment.tapngo"
        private const val PACKAGE_NAME_ALIPAY = "hk.alipay.wallet"

        /**
         * These keys are shared by the incoming intent and the result intent that goBack builds.
         */
        const val EXTRA_PAYMENT_CUSTOMER = "EXTRA_PAYMENT_CUSTOMER"
        const val EXTRA_CARD_LIST = "EXTRA_CARD_LIST"
        const val EXTRA_SELECTED_CARD = "EXTRA_SELECTED_CARD"
        const val EXTRA_CARD_SOURCE = "EXTRA_CARD_SOURCE"
        const val EXTRA_SHOW_SETTING = "EXTRA_SHOW_SETTING"
    }

}
