/*
 * Shows a billing screen's list of payment entries in a RecyclerView: an email header, saved
 * cards, card sources, an add-card row, section descriptions, and Google Pay, TapNGo and Alipay
 * rows. getItemViewType maps each item's class in data to one of eight view-type constants.
 * onCreateViewHolder then inflates the matching layout and holder, and onBindViewHolder casts the
 * holder back by the item's class and calls that holder's own bind method. Clickable holders keep
 * the adapter's listener from the moment they are created and report the clicked view and
 * adapterPosition, so callers look the row up through getItem.
 */
package unnamed

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.stripe.android.model.SourceCardData

/**
 * getItemCount, getItemViewType and onBindViewHolder all read data directly on every call, so the
 * list's contents and positions must match what the RecyclerView was last told about.
 */
class CardListAdapter(
    val context: Context,
    var data: ArrayList<BillingBaseItem>,
    val sessionInfo: ConnectionProfile?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These are the view types. RecyclerView keeps a separate recycled pool for each value, so
     * CARD and CARD_SOURCE never swap holders, even though both inflate item_card.
     */
    companion object {
        private const val ITEM_TYPE_EMAIL = 0
        private const val ITEM_TYPE_CARD = 1
        private const val ITEM_TYPE_CARD_SOURCE = 2
        private const val ITEM_TYPE_ADD_CARD = 3
        private const val ITEM_TYPE_CARD_SECTION = 4
        private const val ITEM_TYPE_PAY_WITH_GOOGLE = 5
        private const val ITEM_TYPE_TAPNGO = 6
        private const val ITEM_TYPE_ALIPAY = 7
    }

    private val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Handed to each clickable holder in onCreateViewHolder, and holders keep the value they
     * received. Set it before rows are first laid out, because a later call only reaches holders
     * created after it.
     */
    private var onItemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    /**
     * Throws IndexOutOfBoundsException for any position outside data, including
     * RecyclerView.NO_POSITION (-1), which a click on a detached row can pass in.
     */
    fun getItem(position: Int): BillingBaseItem {
        return data[position]
    }

    /**
     * Each inflate passes attachToRoot false, so RecyclerView adds the view itself while parent
     * still supplies the layout params.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ITEM_TYPE_EMAIL -> {
                val view = layoutInflater.inflate(R.layout.item_email, parent, false)
                EmailViewHolder(view)
            }
            ITEM_TYPE_CARD -> {
                val view = layoutInflater.inflate(R.layout.item_card, parent, false)
                CardViewHolder(view, onItemClickListener)
            }
            ITEM_TYPE_ADD_CARD -> {
                val view = layoutInflater.inflate(R.layout.item_card_add_card, parent, false)
                CardAddCardViewHolder(view, onItemClickListener)
            }
            // Reuses the card row layout; only the holder differs, reading Stripe source card data
            // instead of a card.
            ITEM_TYPE_CARD_SOURCE -> {
                val view = layoutInflater.inflate(R.layout.item_card, parent, false)
                CardSourceViewHolder(view, onItemClickListener)
            }
            ITEM_TYPE_CARD_SECTION -> {
                val view = layoutInflater.inflate(R.layout.item_card_section, parent, false)
                CardSectionViewHolder(view)
            }
            ITEM_TYPE_PAY_WITH_GOOGLE -> {
                val view = layoutInflater.inflate(R.layout.item_pay_with_google, parent, false)
                PayWithGoogleViewHolder(view, onItemClickListener)
            }
            ITEM_TYPE_TAPNGO -> {
                val view = layoutInflater.inflate(R.layout.item_pay_with_taptogo, parent, false)
                TapNGoViewHolder(view, onItemClickListener)
            }
            ITEM_TYPE_ALIPAY -> {
                val view = layoutInflater.inflate(R.layout.item_alipay, parent, false)
                AlipayViewHolder(view, onItemClickListener)
            }
            else -> {
                super.createViewHolder(parent, viewType)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Relies on getItemViewType having created the holder that matches this item's class.
        // AddCardItem has no branch because its holder shows only its static layout and has
        // nothing to bind.
        when (val item = data[position]) {
            is EmailItem -> (holder as EmailViewHolder).onBindViewHolder(item)
            is CardItem -> (holder as CardViewHolder).onBindViewHolder(item)
            is CardSourceItem -> (holder as CardSourceViewHolder).onBindViewHolder(item)
            is CardSectionItem -> (holder as CardSectionViewHolder).onBindViewHolder(item)
            is PayWithGoogleItem -> (holder as PayWithGoogleViewHolder).onBindViewHolder(item)
            is TapNGoItem -> (holder as TapNGoViewHolder).onBindViewHolder(item)
            is AlipayItem -> (holder as AlipayViewHolder).onBindViewHolder(item)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The is checks run in order, so an item matching more than one of these classes gets the
        // first matching type.
        return when (data[position]) {
            is EmailItem -> ITEM_TYPE_EMAIL
            is CardItem -> ITEM_TYPE_CARD
            is CardSourceItem -> ITEM_TYPE_CARD_SOURCE
            is AddCardItem -> ITEM_TYPE_ADD_CARD
            is CardSectionItem -> ITEM_TYPE_CARD_SECTION
            is PayWithGoogleItem -> ITEM_TYPE_PAY_WITH_GOOGLE
            is TapNGoItem -> ITEM_TYPE_TAPNGO
            is AlipayItem -> ITEM_TYPE_ALIPAY
            else -> super.getItemViewType(position)
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Makes the title bold, gives it fixed padding and sizes the divider under the email, all on
     * every bind.
     */
    class EmailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val context = itemView.context

        private val billingTitleView = itemView.findViewById<TextView>(R.id.billingTitleView)!!
        private val emailView = itemView.findViewById<TextView>(R.id.emailView)!!
        private val emailDividerView = itemView.findViewById<View>(R.id.emailDividerView)!!

        fun onBindViewHolder(item: EmailItem) {

            // Uses 15dp on the left, top and right and 5dp at the bottom. ViewUtils.dpToPixels
            // converts these, and toInt truncates to whole pixels, so for example 15.75 becomes
            // 15.
            val padding = ViewUtils.dpToPixels(context, 15f).toInt()
            val bottomPadding = ViewUtils.dpToPixels(context, 5f)

            billingTitleView.typeface = Typeface.DEFAULT_BOLD
            billingTitleView.setPadding(padding, padding, padding, bottomPadding.toInt())
            billingTitleView.visibility = View.VISIBLE

            emailView.text = item.email
            // A new LayoutParams replaces whatever the layout file set, so the divider ends up
            // full width, 1dp high and with no margins.
            val dividerLayoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                ViewUtils.dpToPixels(context, 1f).toInt()
            )
            dividerLayoutParams.bottomMargin = 0
            emailDividerView.layoutParams = dividerLayoutParams

        }

    }

    class CardViewHolder(itemView: View, private val listener: OnItemClickListener?) : RecyclerView.ViewHolder(itemView) {

        private val context = itemView.context

        private val cardTypeView = itemView.findViewById<ImageView>(R.id.cardTypeView)!!
        private val cardNumberView = itemView.findViewById<TextView>(R.id.cardNumberView)!!
        private val selectedView = itemView.findViewById<ImageView>(R.id.selectedView)!!
        private val rightView = itemView.findViewById<ImageView>(R.id.rightView)!!
        private val defaultView = itemView.findViewById<TextView>(R.id.defaultView)!!
        private val dividerView = itemView.findViewById<View>(R.id.dividerView)!!

        /**
         * The click listener and the bracketed default_payment label are set once at creation,
         * since neither changes between items.
         */
        init {
            itemView.setOnClickListener {
                // adapterPosition is read at click time, so it reflects later inserts and moves.
                // It is RecyclerView.NO_POSITION (-1) if the row has left the adapter.
                listener?.onItemClick(it, adapterPosition)
            }
            defaultView.text = "(${context.getString(R.string.default_payment)})"
        }

        fun onBindViewHolder(item: CardItem) {
            val card = item.card
            cardNumberView.text = "**** ${card.last4}"
            // Brands missing from BRAND_ICONS set the icon to null, so a recycled row never shows
            // the previous card's brand.
            val iconResId = CardIconMap.BRAND_ICONS[card.brand]
            cardTypeView.setImageDrawable(
                if (iconResId != null) ContextCompat.getDrawable(context, iconResId) else null
            )

            // Worked cases: an editable default card shows rightView and defaultView but hides
            // selectedView; an editable non-default card shows only rightView; a non-editable
            // selected card shows only selectedView. The divider is hidden only on the last row.
            selectedView.visibility = if (item.isSelected) View.VISIBLE else View.GONE
            rightView.visibility = if (item.isEditable) View.VISIBLE else View.GONE
            dividerView.visibility = if (!item.isLast) View.VISIBLE else View.GONE

            // Reset first because holders are recycled; without this, a non-editable row could
            // keep a default label from an earlier bind.
            defaultView.visibility = View.GONE
            if (item.isEditable) {
                selectedView.visibility = View.GONE
                defaultView.visibility = if (item.isDefault) View.VISIBLE else View.GONE
            }

        }
    }

    /**
     * Same row as CardViewHolder but for a Stripe Source, and without the default label.
     */
    class CardSourceViewHolder(itemView: View, private val listener: OnItemClickListener?) : RecyclerView.ViewHolder(itemView) {

        private val context = itemView.context

        private val cardTypeView = itemView.findViewById<ImageView>(R.id.cardTypeView)!!
        private val cardNumberView = itemView.findViewById<TextView>(R.id.cardNumberView)!!
        private val selectedView = itemView.findViewById<ImageView>(R.id.selectedView)!!
        private val rightView = itemView.findViewById<ImageView>(R.id.rightView)!!
        private val dividerView = itemView.findViewById<View>(R.id.dividerView)!!

        init {
            itemView.setOnClickListener {
                listener?.onItemClick(it, adapterPosition)
            }
        }

        fun onBindViewHolder(item: CardSourceItem) {
            // The source's sourceTypeModel must be SourceCardData; any other type makes this cast
            // throw ClassCastException.
            val prepaidCard = (item.source.sourceTypeModel as SourceCardData)
            cardNumberView.text = "**** ${prepaidCard.last4}"
            val iconResId = CardIconMap.BRAND_ICONS[prepaidCard.brand]
            cardTypeView.setImageDrawable(
                    if (iconResId != null) ContextCompat.getDrawable(context, iconResId) else null
            )

            selectedView.visibility = if (item.isSelected) View.VISIBLE else View.GONE
            rightView.visibility = if (item.isEditable) View.VISIBLE else View.GONE
            dividerView.visibility = if (!item.isLast) View.VISIBLE else View.GONE

            // In editing mode selectedView is hidden even when the item is selected, as in
            // CardViewHolder.
            if (item.isEditable) {
                selectedView.visibility = View.GONE
            }

        }
    }

    /**
     * Has no bind method; it only forwards clicks on the whole row with its current
     * adapterPosition.
     */
    class CardAddCardViewHolder(itemView: View, private val listener: OnItemClickListener?) : RecyclerView.ViewHolder(itemView) {

        init {
            itemView.setOnClickListener {
                listener?.onItemClick(it, adapterPosition)
            }
        }

    }

    class CardSectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val descriptionField = itemView.findViewById<ViewGroup>(R.id.descriptionField)!!
        private val descriptionView = itemView.findViewById<TextView>(R.id.descriptionView)!!

        fun onBindViewHolder(item: CardSectionItem) {
            // A null or empty description hides the whole descriptionField container, not just the
            // text. Both branches set visibility because the holder may be recycled from a row
            // that had the other state.
            if (!item.description.isNullOrEmpty()) {
                descriptionView.text = item.description
                descriptionField.visibility = View.VISIBLE
            } else {
                descriptionField.visibility = View.GONE
            }
        }
    }

    class PayWithGoogleViewHolder(itemView: View, private val listener: OnItemClickListener?) : RecyclerView.ViewHolder(itemView) {
        private val context = itemView.context

        private val payWithGoogleButton = itemView.findViewById<ViewGroup>(R.id.payWithGoogleButton)!!
        private val payWithGoogleSwitch = itemView.findViewById<SwitchCompat>(R.id.payWithGoogleSwitch)!!
        private val payWithGoogleDescription = itemView.findViewById<TextView>(R.id.payWithGoogleDescription)!!

        init {
            // Only the button area is clickable here, not the whole row. When isAvailable is false
            // the button is GONE, so the row takes no clicks.
            payWithGoogleButton.setOnClickListener {
                listener?.onItemClick(it, adapterPosition)
            }
        }

        fun onBindViewHolder(item: PayWithGoogleItem) {
            payWithGoogleButton.visibility = if (item.isAvailable) View.VISIBLE else View.GONE
            // Set on every bind so a recycled switch never keeps an earlier item's state.
            payWithGoogleSwitch.isChecked = item.isEnabled
            // The description text depends only on isShowSetting; the switch shows isEnabled but has
            // no listener of its own here, so toggling is left to the click handler.
            if (!item.isShowSetting) {
                payWithGoogleDescription.text = context.getString(R.string.gpay_description_primary)
            } else {
                payWithGoogleDescription.text = context.getString(R.string.gpay_description)
            }
        }
    }

    /**
     * The whole row is the click target, and it shows only what item_pay_with_taptogo lays out.
     */
    class TapNGoViewHolder(itemView: View, private val listener: OnItemClickListener?) : RecyclerView.ViewHolder(itemView) {

        init {
            itemView.setOnClickListener {
                listener?.onItemClick(it, adapterPosition)
            }
        }

        fun onBindViewHolder(item: TapNGoItem) {

        }
    }

    /**
     * Like TapNGoViewHolder, a whole-row click target whose content is set by item_alipay; clicks
     * pass adapterPosition to the shared listener.
     */
    class AlipayViewHolder(itemView: View, private val listener: OnItemClickListener?) : RecyclerView.ViewHolder(itemView) {

        init {
            itemView.setOnClickListener {
                listener?.onItemClick(it, adapterPosition)
            }
        }

        fun onBindViewHolder(item: AlipayItem) {

        }
    }

}
