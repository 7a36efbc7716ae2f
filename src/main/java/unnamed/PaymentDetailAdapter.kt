/*
 * Shows a payment's details as a RecyclerView list made of four kinds of rows: a header, line
 * items, an amount summary and a reminder. The adapter reads each PaymentBaseItem subclass from
 * mData, turns it into a view-type constant in getItemViewType, inflates the matching layout in
 * onCreateViewHolder and passes the item to that holder's own onBindViewHolder. Each holder hides
 * its optional fields in init and shows only those that the bound item fills in. The header holder
 * builds one clickable row per transaction reference and reports clicks through
 * OnItemEventListener.
 */
package unnamed

import android.content.Context
import android.graphics.Paint
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

/**
 * Positions are used directly as indexes into mData, so a change to the list must be reported to
 * the adapter before RecyclerView asks for those positions again.
 */
class PaymentDetailAdapter(val context: Context, var mData: ArrayList<PaymentBaseItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val mLayoutInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * This listener is read only when a header holder is created, so it must be set before the
     * first header row is inflated; holders made earlier keep whatever value was current then.
     */
    private var onItemEventListener: OnItemEventListener? = null

    fun setOnItemEventListener(onItemEventListener: OnItemEventListener) {
        this.onItemEventListener = onItemEventListener
    }

    /**
     * itemPosition is the holder's adapterPosition at the time of the click, and referencePosition
     * is the index into that header's transactionReferences list.
     */
    interface OnItemEventListener {
        fun onTransactionReference(v: View, itemPosition: Int, referencePosition: Int)
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside mData, just as onBindViewHolder and
     * getItemViewType do.
     */
    fun getItem(position: Int) = mData[position]

    /**
     * viewType comes from getItemViewType, so each branch here must stay paired with the item
     * class that produces that constant.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ITEM_TYPE_PAYMENT_HEADER -> {
                val v = mLayoutInflater.inflate(R.layout.payment_item_header, parent, false)
                PaymentHeaderViewHolder(v, onItemEventListener)
            }
            ITEM_TYPE_PAYMENT_TRANSACTION_ITEM -> {
                val v = mLayoutInflater.inflate(R.layout.payment_item_transaction_item, parent, false)
                PaymentTransactionItemViewHolder(v)
            }
            ITEM_TYPE_PAYMENT_AMOUNT -> {
                val v = mLayoutInflater.inflate(R.layout.payment_item_amount, parent, false)
                PaymentAmountViewHolder(v)
            }
            ITEM_TYPE_PAYMENT_REMINDER -> {
                val v = mLayoutInflater.inflate(R.layout.payment_item_payment_reminder, parent, false)
                PaymentReminderViewHolder(v)
            }
            else -> super.createViewHolder(parent, viewType)
        }
    }

    /**
     * The casts rely on getItemViewType having given this position the holder class that matches
     * the item's type. Items of any other subclass are not bound at all.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = mData[position]
        when(item) {
            is PaymentHeaderItem -> (holder as PaymentHeaderViewHolder).onBindViewHolder(item)
            is PaymentTransactionItem -> (holder as PaymentTransactionItemViewHolder).onBindViewHolder(item)
            is PaymentAmountItem -> (holder as PaymentAmountViewHolder).onBindViewHolder(item)
            is PaymentReminderItem -> (holder as PaymentReminderViewHolder).onBindViewHolder(item)
        }
    }

    /**
     * The order of the checks only matters if one item class extends another, because the first
     * match wins.
     */
    override fun getItemViewType(position: Int): Int {
        return when(mData[position]) {
            is PaymentHeaderItem -> ITEM_TYPE_PAYMENT_HEADER
            is PaymentTransactionItem -> ITEM_TYPE_PAYMENT_TRANSACTION_ITEM
            is PaymentAmountItem -> ITEM_TYPE_PAYMENT_AMOUNT
            is PaymentReminderItem -> ITEM_TYPE_PAYMENT_REMINDER
            else -> super.getItemViewType(position)
        }
    }

    override fun getItemCount() = mData.size

    /**
     * Binds a PaymentHeaderItem. Most of its fields start hidden and are shown only when the item
     * carries data for them.
     */
    class PaymentHeaderViewHolder(itemView: View, val onItemEventListener: OnItemEventListener?) : RecyclerView.ViewHolder(itemView) {
        private val context = itemView.context
        private val statusField: ViewGroup = itemView.findViewById(R.id.statusField)!!
        private val statusView: TextView = itemView.findViewById(R.id.statusView)!!
        private val statusMessageView: TextView = itemView.findViewById(R.id.statusMessageView)!!
        private val referenceField: ViewGroup = itemView.findViewById(R.id.referenceField)!!
        private val referenceView: TextView = itemView.findViewById(R.id.referenceView)!!

        private val transactionTypeField: ViewGroup = itemView.findViewById(R.id.transactionTypeField)!!
        private val transactionTypeView: TextView = itemView.findViewById(R.id.transactionTypeView)!!
        private val eventField: LinearLayout = itemView.findViewById(R.id.eventField)!!
        private val eventView: TextView = itemView.findViewById(R.id.eventView)!!
        private val paymentMethodField: ViewGroup = itemView.findViewById(R.id.paymentMethodField)!!
        private val cardTypeView: ImageView = itemView.findViewById(R.id.cardTypeView)!!
        private val methodView: TextView = itemView.findViewById(R.id.methodView)!!

        private val dateField: ViewGroup = itemView.findViewById(R.id.dateField)!!
        private val dateTitleView: TextView = itemView.findViewById(R.id.dateTitleView)!!
        private val dateView: TextView = itemView.findViewById(R.id.dateView)!!

        private val transactionReferenceField: LinearLayout = itemView.findViewById(R.id.transactionReferenceField)!!
        private val transactionReferenceLayout: LinearLayout = itemView.findViewById(R.id.transactionReferenceLayout)!!
        private val transactionReferenceTextView: TextView = itemView.findViewById(R.id.transactionReferenceTextView)!!
        /**
         * Hiding the fields here means that a field the item leaves empty stays GONE on a newly
         * created holder.
         */
        init {
            statusField.visibility = View.GONE
            statusMessageView.visibility = View.GONE
            eventField.visibility = View.GONE
            referenceField.visibility = View.GONE
            paymentMethodField.visibility = View.GONE
            cardTypeView.visibility = View.GONE
            dateField.visibility = View.GONE
            transactionReferenceField.visibility = View.GONE
        }
        fun onBindViewHolder(item: PaymentHeaderItem) {
            item.let {
                // Each of the four known event codes sets a transaction-type label. Codes 1 and 2
                // also show the event line and the reference list under a direction-specific
                // caption. Any other code hides the type field.
                when (item.eventType) {
                    1 -> {
                        eventField.visibility = View.VISIBLE
                        eventView.text = item.eventText
                        transactionTypeView.text = context.getString(R.string.payment_detail_custom_item_received)
                        transactionReferenceTextView.text = context.getString(R.string.payment_detail_label_transaction_reference_from)
                        showTransactionReference(item.transactionReferences)
                    }
                    2 -> {
                        eventField.visibility = View.VISIBLE
                        // For example, an eventText of "Bob" is shown as "Bob (" followed by the
                        // payment_detail_stripe_name string and ")".
                        eventView.text = "${item.eventText} (${context.getString(R.string.payment_detail_stripe_name)})"
                        transactionTypeView.text = context.getString(R.string.payment_detail_custom_item_sent)
                        transactionReferenceTextView.text = context.getString(R.string.payment_detail_label_transaction_reference_to)
                        showTransactionReference(item.transactionReferences)
                    }
                    3 -> {
                        eventField.visibility = View.GONE
                        transactionTypeView.text = context.getString(R.string.payment_detail_custom_item_charged)
                    }
                    4 -> {
                        eventField.visibility = View.GONE
                        transactionTypeView.text = context.getString(R.string.payment_detail_custom_item_refunded)
                    }
                    else -> {
                        transactionTypeField.visibility = View.GONE
                    }
                }
                // When referenceText is null the reference field keeps its current visibility.
                item.referenceText?.let{
                    referenceField.visibility = View.VISIBLE
                    referenceView.text = it
                }
                // A status code of zero or below leaves the whole status field as it is.
                item.statusCode.let { statusCode ->
                    if (statusCode > 0) {
                        statusField.visibility = View.VISIBLE
                        // The helper returns display text and a color as a pair. A null result
                        // hides only the status text, and the status field stays visible.
                        val statusTextAndColor = TBPaymentUtils.getPaymentStatusTextAndColor(context, statusCode)
                        if (statusTextAndColor != null) {
                            statusView.text = statusTextAndColor.first
                            statusView.setTextColor(statusTextAndColor.second)
                        } else {
                            statusView.visibility = View.GONE
                        }
                        // the status message is only shown for status 300
                        if (statusCode == 300) {
                            val statusMessage = item.statusMessage
                            // When the message is null or empty, the message view is not touched
                            // even for status 300.
                            if(statusMessage.isNullOrEmpty().not()) {
                                statusMessageView.visibility = View.VISIBLE
                                statusMessageView.text = statusMessage
                            }
                        }
                    }
                }
                val cardNumber = item.cardNumber
                val cardType = item.cardType
                // A card number and card type, both present, take precedence over
                // paymentMethodCode. Only when either one is null or empty is the method code
                // checked.
                if(!cardNumber.isNullOrEmpty() && !cardType.isNullOrEmpty()) {
                    paymentMethodField.visibility = View.VISIBLE
                    // The formatting of the number is left to TBPaymentUtils.getLast4String.
                    methodView.text = TBPaymentUtils.getLast4String(cardNumber)
                    cardTypeView.visibility = View.VISIBLE
                    // A card type that is not a key in BRAND_ICONS gives a null drawable, which
                    // clears the image while the icon view stays visible.
                    cardTypeView.setImageDrawable(CardIconMap.BRAND_ICONS[cardType]?.let { drawableRes -> ContextCompat.getDrawable(context, drawableRes) })

                } else when (item.paymentMethodCode) {
                    100 -> {
                        paymentMethodField.visibility = View.VISIBLE
                        methodView.text = context.getString(R.string.payment_detail_in_person_payment_method_cash)
                    }
                    200 -> {
                        paymentMethodField.visibility = View.VISIBLE
                        methodView.text = context.getString(R.string.payment_detail_in_person_payment_method_check)
                    }
                    302 -> {
                        paymentMethodField.visibility = View.VISIBLE
                        methodView.text = context.getString(R.string.payment_detail_payment_method_stripe)
                    }
                    303 -> {
                        paymentMethodField.visibility = View.VISIBLE
                        methodView.text = context.getString(R.string.payment_detail_in_person_payment_method_zelle)
                    }
                }
                dateTitleView.text = context.getString(R.string.payment_detail_date)
                // A date of zero or below leaves the date field hidden on a fresh holder, although
                // the title text above is still set.
                if(item.date > 0) {
                    dateField.visibility = View.VISIBLE
                    dateView.text = TBPaymentUtils.getDateTimeString(context, item.date)
                }
            }
        }
        /**
         * A null or empty list returns early and leaves the reference section untouched.
         */
        private fun showTransactionReference(list: ArrayList<TransactionReference>?) {
            if(list.isNullOrEmpty()) return
            transactionReferenceField.visibility = View.VISIBLE
            // Clearing the old rows first stops a rebind from adding a second copy of the
            // references.
            transactionReferenceLayout.removeAllViews()
            // The padding is 5dp converted to pixels. It is applied on the top, right and bottom,
            // with no left padding, so the text lines up with the caption.
            val padding = ViewUtils.dpToPixels(context, 5f).toInt()
            for (i in list.indices) {
                val v = TextView(context)
                // ViewUtils.highlightWithColor receives the reference text together with a
                // SpannableStringBuilder of that same text, and the color comes from
                // R.color.textHighlight.
                val builder = ViewUtils.highlightWithColor(list[i].text, SpannableStringBuilder(list[i].text), ContextCompat.getColor(context, R.color.textHighlight))
                v.text = builder
                v.setPadding(0, padding, padding, padding)
                v.paintFlags = v.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                // i is a new val on each loop pass, so each row reports its own index.
                // adapterPosition is read when the click happens, not when the row is built.
                v.setOnClickListener { onItemEventListener?.onTransactionReference(it, adapterPosition, i) }
                // The theme selector drawable gives each row pressed-state feedback, since these
                // rows are plain TextViews created in code.
                ViewCompat.setBackground(v, ViewUtils.getThemeSelectorDrawable(context))
                transactionReferenceLayout.addView(v)
            }
        }
    }

    /**
     * Binds one line item: its name, an optional description, its price, its quantity and an
     * optional divider below it.
     */
    class PaymentTransactionItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val titleView: TextView = itemView.findViewById(R.id.titleView)!!
        private val descriptionView: TextView = itemView.findViewById(R.id.descriptionView)!!
        private val amountView: TextView = itemView.findViewById(R.id.amountView)!!
        private val quantityView: TextView = itemView.findViewById(R.id.quantityView)!!
        private val dividerView: View = itemView.findViewById(R.id.dividerView)!!

        init {
            descriptionView.visibility = View.GONE
        }

        fun onBindViewHolder(item: PaymentTransactionItem) {
            item.let {
                val transactionItem = item.transactionItem
                titleView.text = (transactionItem.name)
                // Unlike the header fields, the description is set both ways on every bind, so a
                // recycled holder never shows the previous item's description.
                if(transactionItem.description.isNotEmpty()) {
                    descriptionView.visibility = View.VISIBLE
                    descriptionView.text = transactionItem.description
                } else {
                    descriptionView.visibility = View.GONE
                }
                amountView.text = TBPaymentUtils.getCurrencyPriceString(transactionItem.amount)
                // A quantity of 3 is shown as "x3".
                quantityView.text = "x${transactionItem.quantity}"
                dividerView.visibility = if(item.isShowDivider) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Binds the money summary. Subtotal and total are always written, while the discount and
     * client-charge lines appear only for positive values.
     */
    class PaymentAmountViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val context = itemView.context
        private val subtotalView: TextView = itemView.findViewById(R.id.subtotalView)!!
        private val discountField: ViewGroup = itemView.findViewById(R.id.discountField)!!
        private val discountView: TextView = itemView.findViewById(R.id.discountView)!!
        private val clientChargeField: ViewGroup = itemView.findViewById(R.id.clientChargeField)!!
        private val clientChargeView: TextView = itemView.findViewById(R.id.clientChargeView)!!
        private val totalView: TextView = itemView.findViewById(R.id.totalView)!!

        init {
            discountField.visibility = View.GONE
            clientChargeField.visibility = View.GONE
        }

        fun onBindViewHolder(item: PaymentAmountItem) {
            // Only the last item gets new MATCH_PARENT/WRAP_CONTENT layout params with a 50dp
            // bottom margin. Other items keep their current params.
            if(item.isLastItem) {
                val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                params.bottomMargin = ViewUtils.dpToPixels(context, 50f).toInt()
                itemView.layoutParams = params
            }
            val amount = item.amount
            // When amount is null nothing is written, and the views keep their inflated or
            // previous content.
            amount?.let {
                subtotalView.text = (TBPaymentUtils.getCurrencyPriceString(it.subtotal))
                // A discount of exactly 0.0 or less keeps the discount line hidden.
                if (it.discount > 0.0) {
                    discountField.visibility = View.VISIBLE
                    discountView.text = TBPaymentUtils.getCurrencyPriceString(it.discount)
                }
                if (it.clientCharge > 0.0) {
                    clientChargeField.visibility = View.VISIBLE
                    clientChargeView.text = TBPaymentUtils.getCurrencyPriceString(it.clientCharge)
                }
                totalView.text = (TBPaymentUtils.getCurrencyPriceString(it.total))
            }
        }
    }

    /**
     * Binds the reminder message row.
     */
    class PaymentReminderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val descriptionView: TextView = itemView.findViewById(R.id.descriptionView)!!

        fun onBindViewHolder(item: PaymentReminderItem) {
            if(item.message.isNotEmpty()) {
                descriptionView.text = (item.message)
            } else {
                // An empty message hides the whole row, but a later bind with a message sets only
                // the text and does not show the row again.
                itemView.visibility = View.GONE
            }
        }
    }

    /**
     * These are the view-type values that getItemViewType returns and that onCreateViewHolder
     * switches on, so each one has to stay distinct.
     */
    companion object {
        const val ITEM_TYPE_PAYMENT_HEADER = 0
        const val ITEM_TYPE_PAYMENT_TRANSACTION_ITEM = 1
        const val ITEM_TYPE_PAYMENT_AMOUNT = 2
        const val ITEM_TYPE_PAYMENT_REMINDER = 3
    }

}
