/*
 * A RecyclerView adapter that shows a mixed list of payment entries: history rows, horizontal tag
 * strips and load-more rows. getItemViewType maps each item's runtime class to an int code,
 * onCreateViewHolder inflates the matching layout and onBindViewHolder casts the holder back to
 * fill it. The listener from setOnItemEventListener is handed to holders only when they are
 * created, so holders made before that call keep a null listener. Load-more rows are never bound.
 */
package unnamed

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * getItemCount, getItemViewType and onBindViewHolder all index data directly, so adapter positions
 * are positions in this list.
 */
class PaymentListAdapter(val context: Context, var data: ArrayList<PaymentBaseItem>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    private val ITEM_TYPE_PAYMENT_HISTORY = 0
    private val ITEM_TYPE_LOAD_MORE = 1
    private val ITEM_TYPE_TAG = 2

    /**
     * Passed by value into each holder's constructor, so replacing it later does not reach holders
     * that already exist.
     */
    private var onItemEventListener: ItemEventListener? = null

    fun setOnItemEventListener(onItemEventListener: ItemEventListener) {
        this.onItemEventListener = onItemEventListener
    }

    fun getItem(position: Int): PaymentBaseItem {
        return data[position]
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Items that are none of the three known classes fall back to the base adapter's view type.
     */
    override fun getItemViewType(position: Int): Int {
        val item = data[position]
        return if (item is PaymentHistoryItem) {
            ITEM_TYPE_PAYMENT_HISTORY
        } else if (item is PaymentLoadMoreItem) {
            ITEM_TYPE_LOAD_MORE
        } else if (item is PaymentTagItem) {
            ITEM_TYPE_TAG
        } else super.getItemViewType(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == ITEM_TYPE_PAYMENT_HISTORY) {
            val view = layoutInflater.inflate(R.layout.payment_item_payment_history, parent, false)
            PaymentViewHolder(view, onItemEventListener)
        } else if (viewType == ITEM_TYPE_LOAD_MORE) {
            val view = layoutInflater.inflate(R.layout.payment_item_loading_more, parent, false)
            PaymentLoadMoreViewHolder(view)
        } else if (viewType == ITEM_TYPE_TAG) {
            val view = layoutInflater.inflate(R.layout.payment_item_payment_tag, parent, false)
            PaymentTagViewHolder(view, onItemEventListener)
        } else super.createViewHolder(parent, viewType)
    }

    /**
     * The cast relies on getItemViewType having picked the matching holder for the same position;
     * load-more items match no branch and are left unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = data[position]
        if (item is PaymentHistoryItem) {
            (holder as PaymentViewHolder).onBindViewHolder(item)
        } else if (item is PaymentTagItem) {
            (holder as PaymentTagViewHolder).onBindViewHolder(item)
        }
    }

    class PaymentViewHolder(itemView: View, private val listener: ItemEventListener?): RecyclerView.ViewHolder(itemView) {
        companion object {
            const val EVENT_ITEM_CLICK = "EVENT_ITEM_CLICK"
        }

        private val context = itemView.context

        private val eventCodeView = itemView.findViewById<TextView>(R.id.eventCodeView)!!
        private val amountView = itemView.findViewById<TextView>(R.id.amountView)!!
        private val dateView = itemView.findViewById<TextView>(R.id.dateView)!!
        private val statusView = itemView.findViewById<TextView>(R.id.statusView)!!

        init {
            // adapterPosition is read at click time, so it reflects moves since binding; it can be
            // RecyclerView.NO_POSITION (-1) while a removal is pending layout.
            itemView.setOnClickListener { view ->
                if (listener != null) {
                    listener.onItemEvent(view, adapterPosition, EVENT_ITEM_CLICK)
                }
            }
        }

        fun onBindViewHolder(item: PaymentHistoryItem) {
            val transactionHistory = item.transactionHistory
            // the transaction type code selects the label and the sign of the amount
            when (transactionHistory.transactionType) {
                // Example: type 1 shows the raw eventCode with a minus sign before chargedAmount.
                // Type 3 instead uses receivedAmount with a plus sign. A code outside 1 to 4
                // leaves both views with the text of whatever item this recycled holder showed
                // before.
                1 -> {
                    eventCodeView.text = transactionHistory.eventCode
                    amountView.text = "- " + TBPaymentUtils.getCurrencyPriceString(transactionHistory.amount.chargedAmount)
                }
                2 -> {
                    eventCodeView.text = transactionHistory.eventCode + " (" + context.getString(R.string.refund_payment_event_refund) + ")"
                    amountView.text = "+ " + TBPaymentUtils.getCurrencyPriceString(transactionHistory.amount.chargedAmount)
                }
                3 -> {
                    eventCodeView.text = context.getString(R.string.income_payment_event_back)
                    amountView.text = "+ " + TBPaymentUtils.getCurrencyPriceString(transactionHistory.amount.receivedAmount)
                }
                4 -> {
                    eventCodeView.text = context.getString(R.string.income_payment_revenue)
                    amountView.text = "- " + TBPaymentUtils.getCurrencyPriceString(transactionHistory.amount.chargedAmount)
                }
            }
            dateView.text = TBPaymentUtils.getDateString(context, transactionHistory.paymentDateTime)
            // This resets the visibility first because a recycled holder may have been set to GONE
            // by an earlier item with no status.
            statusView.visibility = View.VISIBLE
            val pair = TBPaymentUtils.getPaymentStatusTextAndColor(context, transactionHistory.paymentStatus)
            if (pair != null) {
                statusView.setText(pair.first)
                statusView.setTextColor(pair.second)
            } else {
                statusView.visibility = View.GONE
            }
        }
    }

    class PaymentTagViewHolder(itemView: View, private val listener: ItemEventListener?): RecyclerView.ViewHolder(itemView) {
        companion object {
            const val EVENT_TAG_CLICK = "EVENT_TAG_CLICK"
        }

        private val context = itemView.context
        private val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        private val horizontalScrollView = itemView.findViewById<HorizontalScrollView>(R.id.horizontalScrollView)!!

        fun onBindViewHolder(item: PaymentTagItem) {
            // A HorizontalScrollView may host only one direct child, so the old strip must be
            // removed before a recycled holder is rebound, or addView would throw.
            horizontalScrollView.removeAllViews()
            // The LinearLayout's default orientation is horizontal, so the tags line up side by
            // side inside the scroll view.
            val linearLayout = LinearLayout(context)
            for (i in item.tags.indices) {
                val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                params.gravity = Gravity.CENTER_VERTICAL
                // This inflates with a null parent, so the root layout params from the XML are
                // dropped; the params built above are applied in addView instead.
                val tagView = layoutInflater.inflate(R.layout.payment_item_payment_tag_item, null, false)
                tagView.setOnClickListener { view ->
                    if (listener != null) {
                        // This reports i, the tag's index within this item, not the adapter
                        // position, so listeners tell the two apart by the event name.
                        listener.onItemEvent(view, i, EVENT_TAG_CLICK)
                    }
                }
                val tagTextView = tagView.findViewById<TextView>(R.id.tagTitleView)!!
                tagTextView.text = item.tags[i].tagTitle
                // Spacing goes only between tags. With three tags, the first two get a 10dp right
                // margin and the last gets none.
                if (i != item.tags.size - 1) {
                    params.rightMargin = ViewUtils.dpToPixels(context, 10f).toInt()
                }
                linearLayout.addView(tagView, params)
            }
            horizontalScrollView.addView(linearLayout)
        }
    }

    /**
     * This holder needs no binding, since its inflated layout is shown as is.
     */
    class PaymentLoadMoreViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)
}
