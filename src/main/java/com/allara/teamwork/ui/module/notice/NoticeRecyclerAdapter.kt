/*
 * Feeds a RecyclerView from a mixed list of notice entries and load-more entries, picking one of
 * two row layouts per position. getItemViewType maps each list element to a type code,
 * onCreateViewHolder inflates the matching layout into a holder, and onBindViewHolder casts the
 * holder back and hands the element to that holder's own bind method. Both holders receive the
 * click listener when they are created and report clicks with the row's current adapter position.
 * The adapter reads the data list directly, so callers that change it must also notify the
 * adapter.
 */
package com.allara.teamwork.ui.module.notice

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.allara.teamwork.R
import unnamed.NoticeBaseItem
import unnamed.NoticeItem
import unnamed.NoticeLoadMoreItem
import java.text.SimpleDateFormat
import java.util.Locale

class NoticeRecyclerAdapter (
        var data: ArrayList<NoticeBaseItem>,
        var context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Type codes returned by getItemViewType and switched on in onCreateViewHolder; they only need
     * to differ from each other.
     */
    companion object {
        private const val ITEM_TYPE_NOTICE = 0
        private const val ITEM_TYPE_LOADING = 1
    }

    /**
     * The inflater is fetched once from the constructor context and reused for every row.
     */
    private val mLayoutInflater : LayoutInflater = context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Null until setOnItemClickListener is called. Holders copy this reference when they are
     * created, so a listener set after rows exist reaches only holders created later.
     */
    private var onItemClickListener : NoticeRecyclerAdapter.OnItemClickListener? = null

    fun setOnItemClickListener(onItemClickListener: NoticeRecyclerAdapter.OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    /**
     * onNoticeItemClick fires for notice rows and onLoadMoreItemClick for the load-more row, each
     * with the clicked view and its adapter position.
     */
    interface OnItemClickListener {
        fun onNoticeItemClick(view: View, position: Int)
        fun onLoadMoreItemClick(view: View, position: Int)
    }

    /**
     * Looks up the row's child views once so that binding does no lookups; the !! makes a missing
     * id in the layout fail when the holder is created.
     */
    class NoticeViewHolder (
            itemView: View,
            private val listener: NoticeRecyclerAdapter.OnItemClickListener?
    ) : RecyclerView.ViewHolder(itemView) {

            private val context : Context                   = itemView.context
            private val unreadView  : View          = itemView.findViewById(R.id.unreadViewOfNotice)!!
            private val noticeNameView  : TextView          = itemView.findViewById(R.id.noticeNameView)!!
            private val noticeExpiryDateView  : TextView    = itemView.findViewById(R.id.noticeExpiryDateView)!!
            private val noticePostScriptView  : TextView    = itemView.findViewById(R.id.noticePostScriptView)!!
            private val noticeStatusLayer   : View          = itemView.findViewById(R.id.noticeStatusLayer)!!
            private val noticeStatusIconView: ImageView     = itemView.findViewById(R.id.noticeStatusIconView)!!
            private val noticeStatusView    : TextView      = itemView.findViewById(R.id.noticeStatusView)!!

            init{
                // adapterPosition is read at click time, so it reflects the row's place after any
                // inserts or removals since binding.
                itemView.setOnClickListener { listener?.onNoticeItemClick(it, adapterPosition) }
            }

            /**
             * Holders are recycled, so every view whose state depends on the notice is reset to a
             * default before being set. This keeps values from a previously shown notice from
             * carrying over.
             */
            fun onBindViewHolder(item : NoticeItem) {
                val notice = item.notice

                val noticeStatus = notice.status
                val noticeExpiryDate = notice.expiryDate

                // status 10 : unread
                unreadView.visibility = if(noticeStatus == 10) View.VISIBLE else View.INVISIBLE
                noticeNameView.text = notice.name

                noticeExpiryDateView.visibility = View.GONE
                noticePostScriptView.visibility = View.GONE
                itemView.alpha = 1.0f
                // Example: an expiryDate of null or 0 leaves both date views hidden. A date in the
                // past with isActiveAfterExpiry true shows the date plus the expired postscript at
                // full opacity. The same date with isActiveAfterExpiry false shows only the date
                // and dims the whole row to half opacity. A future date shows only the date.
                if(noticeExpiryDate != null) {
                    if(noticeExpiryDate != 0L) { // 0 : no expiration
                        noticeExpiryDateView.visibility = View.VISIBLE
                        if(System.currentTimeMillis() > noticeExpiryDate) {
                            if(notice.isActiveAfterExpiry) {
                                noticePostScriptView.visibility = View.VISIBLE
                                noticePostScriptView.text = "(${context.getString(R.string.notice_expired)})"
                            } else {
                                itemView.alpha = 0.5f
                            }
                        }
                        // The pattern comes from a string resource and the formatter is built on
                        // each bind. DateFormat.format accepts the Long as epoch milliseconds.
                        val dateStrFormatter = SimpleDateFormat(context.getString(R.string.date_format_yyyy_mm_dd), Locale.getDefault())
                        val dateStr = dateStrFormatter.format(noticeExpiryDate)
                        noticeExpiryDateView.text = "${context.getString(R.string.notice_expire)} $dateStr"
                    }
                }

                // INVISIBLE keeps the status area's space in the layout. Only codes 20, 30 and 40
                // reveal it, so 10 and any other code leave it hidden. Code 40 uses the accent
                // color and the other two use a translucent white.
                noticeStatusLayer.visibility = View.INVISIBLE
                when(noticeStatus) {
                    10 -> {

                    }
                    20 -> {
                        noticeStatusLayer.visibility = View.VISIBLE
                        noticeStatusIconView.setImageResource(R.drawable.ic_progress_24dp)
                        noticeStatusView.text = context.getText(R.string.notification_status_ongoing)
                        noticeStatusView.setTextColor(ContextCompat.getColor(context, R.color.white_a70))
                    }
                    30 -> {
                        noticeStatusLayer.visibility = View.VISIBLE
                        noticeStatusIconView.setImageResource(R.drawable.ic_done_24dp)
                        noticeStatusView.text = context.getText(R.string.notification_status_done)
                        noticeStatusView.setTextColor(ContextCompat.getColor(context, R.color.white_a70))
                    }
                    40 -> {
                        noticeStatusLayer.visibility = View.VISIBLE
                        noticeStatusIconView.setImageResource(R.drawable.ic_read_24dp)
                        noticeStatusView.text = context.getText(R.string.notification_status_read)
                        noticeStatusView.setTextColor(ContextCompat.getColor(context, R.color.main_accent))
                    }
                }
            }
    }

    /**
     * Shows either the progress bar or the load-more text, never both, depending on isLoading.
     */
    class NoticeLoadMoreViewHolder (
            itemView: View,
            private val listener: NoticeRecyclerAdapter.OnItemClickListener?
    ) : RecyclerView.ViewHolder(itemView) {
            private val loadMoreTextView : TextView = itemView.findViewById(R.id.loadMoreTextView)!!
            private val progressBar : ProgressBar = itemView.findViewById(R.id.progressBar)!!

            init {
                itemView.setOnClickListener { listener?.onLoadMoreItemClick(it, adapterPosition) }
            }

            fun onBindViewHolder(item: NoticeLoadMoreItem) {
                progressBar.visibility = if (item.isLoading) View.VISIBLE else View.GONE
                loadMoreTextView.visibility = if (item.isLoading) View.GONE else View.VISIBLE
            }
    }

    /**
     * Each new holder captures the listener that is set at this moment.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var viewHolder : RecyclerView.ViewHolder

        when(viewType) {
            ITEM_TYPE_NOTICE -> {
                viewHolder = NoticeViewHolder(
                        mLayoutInflater.inflate(R.layout.item_notification, parent, false),
                        onItemClickListener
                )
            }
            ITEM_TYPE_LOADING -> {
                viewHolder = NoticeLoadMoreViewHolder(
                        mLayoutInflater.inflate(R.layout.item_load_more, parent, false),
                        onItemClickListener
                )
            }
            else -> {
                viewHolder = super.createViewHolder(parent, viewType)
            }
        }
        return viewHolder
    }

    /**
     * The casts assume getItemViewType gave this holder the type that matches the element at the
     * same position. Elements of neither class are left unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = data[position]

        when(item) {
            is NoticeItem -> {
                val viewHolder = holder as NoticeRecyclerAdapter.NoticeViewHolder
                viewHolder.onBindViewHolder(item)
            }
            is NoticeLoadMoreItem -> {
                val viewHolder = holder as NoticeRecyclerAdapter.NoticeLoadMoreViewHolder
                viewHolder.onBindViewHolder(item)
            }
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * The class checks run in order. Elements of any other class fall back to the base
     * implementation's type.
     */
    override fun getItemViewType(position: Int): Int {
        val item = data[position]

        if(item is NoticeItem)
            return ITEM_TYPE_NOTICE
        else if(item is NoticeLoadMoreItem) {
            return ITEM_TYPE_LOADING
        }

        return super.getItemViewType(position)
    }
}
