/*
 * Shows storage usage as a list in a RecyclerView, one row per StorageItem subtype.
 * getItemViewType maps each item's class to an int, onCreateViewHolder turns that int into a
 * layout and holder, and onBindViewHolder fills the holder by checking the item's class again, so
 * both mappings must stay in step. A row with a negative size shows a loading label instead of a
 * formatted size. Recent-conversation rows look up their group or contact in the managers, and
 * when it is missing they queue a lookup on the shared dispatcher and its listener. The click
 * listener must be set before holders are created, because each holder keeps the listener it was
 * given at construction.
 */
package com.allara.teamwork.ui.setting.storage

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.allara.teamwork.R
import com.allara.teamwork.ui.view.CircularImageView
import unnamed.AllConversationStorageItem
import unnamed.AvatarBinder
import unnamed.ClearStorageItem
import unnamed.ContactManager
import unnamed.ConversationDatabase
import unnamed.Entity
import unnamed.FileUtil
import unnamed.GroupManager
import unnamed.OtherItem
import unnamed.RecentItem
import unnamed.ConnectionProfile
import unnamed.StorageHeaderItem
import unnamed.StorageItem
import unnamed.EntityEventDispatcher
import unnamed.ViewUtils
import unnamed.UserSyncManager

/**
 * The managers, dispatcher and listener are exposed so holders can reach them through the adapter
 * passed to bind. Because data is a var, replacing the list needs a matching notify call before
 * the RecyclerView sees the change.
 */
class StorageRecyclerAdapter(
    private val mContext: Context,
    val sessionInfo: ConnectionProfile,
    val userManager: UserSyncManager,
    val contactManager: ContactManager,
    val groupManager: GroupManager,
    val conversationDatabaseAdapter: ConversationDatabase,
    val tbEntitiesAsyncLoader: EntityEventDispatcher,
    val tbEntitiesLoaderListener: EntityEventDispatcher.EntityListener,
    var data: ArrayList<StorageItem>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These values are used both to choose the layout in onCreateViewHolder and to classify items
     * in getItemViewType, so each value must stay unique.
     */
    private val ITEM_VIEW_TYPE_HEADER = 0
    private val ITEM_VIEW_TYPE_CLEAR = 1
    private val ITEM_VIEW_TYPE_RECENT = 2
    private val ITEM_VIEW_TYPE_ALL_CONVERSATION = 3
    private val ITEM_VIEW_TYPE_OTHER = 4

    private val layoutInflater: LayoutInflater = LayoutInflater.from(mContext)
    /**
     * Holders copy this reference when they are created, so a later change reaches only holders
     * created after it.
     */
    private var onItemClickListener: OnItemClickListener? = null

    /**
     * Both placeholders are built once per adapter and shared by every holder that binds an
     * avatar.
     */
    val avatarPlaceholder: Drawable = ViewUtils.getDefaultAvatarDrawable(mContext.resources)
    val groupLogoPlaceholder: Drawable = ViewUtils.getDefaultGroupDrawable(mContext.resources)

    /**
     * Call this before the list is first laid out; holders that already exist keep the listener
     * they were created with.
     */
    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == ITEM_VIEW_TYPE_HEADER) {
            val view = layoutInflater.inflate(R.layout.storage_separator_item, parent, false)
            return HeaderItemHolder(view, onItemClickListener)
        } else if (viewType == ITEM_VIEW_TYPE_CLEAR) {
            val view = layoutInflater.inflate(R.layout.storage_clear_item, parent, false)
            return ClearItemHolder(view, onItemClickListener)
        } else if (viewType == ITEM_VIEW_TYPE_RECENT) {
            val view = layoutInflater.inflate(R.layout.storage_recent_conversation, parent, false)
            return RecentItemHolder(view, onItemClickListener)
        } else if (viewType == ITEM_VIEW_TYPE_ALL_CONVERSATION) {
            val view = layoutInflater.inflate(R.layout.storage_all_conversation, parent, false)
            return AllConversationItemHolder(view)
        } else if (viewType == ITEM_VIEW_TYPE_OTHER) {
            val view = layoutInflater.inflate(R.layout.storage_other_item, parent, false)
            return OtherItemHolder(view, onItemClickListener)
        } else {
            return super.createViewHolder(parent, viewType)
        }
    }

    /**
     * Binding checks the item's class rather than the view type, so the cast only holds while
     * getItemViewType maps that class to the matching holder. Clear and all-conversation items are
     * not bound here and show their inflated layout unchanged.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = data[position]
        if (item is RecentItem) {
            (holder as RecentItemHolder).bind(this, item)
        } else if (item is StorageHeaderItem) {
            (holder as HeaderItemHolder).bind(this, item)
        }else if (item is OtherItem) {
            (holder as OtherItemHolder).bind(this, item)
        }
    }

    /**
     * Checks run in order, and the first class that matches decides the type; an item matching
     * none falls back to the base adapter's value.
     */
    override fun getItemViewType(position: Int): Int {
        val item = data[position]
        return if (item is RecentItem) {
            ITEM_VIEW_TYPE_RECENT
        } else if (item is StorageHeaderItem) {
            ITEM_VIEW_TYPE_HEADER
        } else if (item is ClearStorageItem) {
            ITEM_VIEW_TYPE_CLEAR
        }else if (item is AllConversationStorageItem) {
            ITEM_VIEW_TYPE_ALL_CONVERSATION
        }else if (item is OtherItem) {
            ITEM_VIEW_TYPE_OTHER
        } else super.getItemViewType(position)
    }

    override fun getItemCount() = data.size

    /**
     * Lets click handlers turn the position from OnItemClickListener back into the StorageItem at
     * that position.
     */
    fun getItem(position: Int) = data[position]

    /**
     * position is the holder's adapter position at the moment of the click, and it is never
     * NO_POSITION.
     */
    interface OnItemClickListener {
        fun onItemClick(v: View, position: Int)
    }

    inner class OtherItemHolder(itemView: View,
                                  private val onItemClickListener: OnItemClickListener?): RecyclerView.ViewHolder(itemView) {

        private val context = itemView.context
        /**
         * The !! makes holder creation fail at once if the inflated layout lacks one of these ids.
         */
        private val displayNameView = itemView.findViewById<TextView>(R.id.displayNameView)!!
        private val descriptionView = itemView.findViewById<TextView>(R.id.descriptionView)!!
        private val sizeView = itemView.findViewById<TextView>(R.id.sizeView)!!

        fun bind(adapter: StorageRecyclerAdapter, item: OtherItem) {
            displayNameView.text = item.displayName
            // A negative size means it is not known yet. For example, -1 shows the loading string,
            // while 2048 is passed to FileUtil.formatFileSize.
            if (item.size >= 0) {
                sizeView.text = FileUtil.formatFileSize(item.size)
            } else {
                sizeView.text = context.getString(R.string.kLoading)
            }
            val description = item.description
            // Holders are reused, so the visible branch must reset VISIBLE after a row that hid
            // the view. GONE also removes the view's space from the layout.
            if (!description.isNullOrEmpty()) {
                descriptionView.text = description
                descriptionView.visibility = View.VISIBLE
            } else {
                descriptionView.visibility = View.GONE
            }
        }

        init {
            itemView.setOnClickListener { view ->
                if (onItemClickListener != null) {
                    // adapterPosition is NO_POSITION while the item is being removed or the
                    // adapter has pending updates, and such clicks are dropped.
                    val position = adapterPosition
                    if (position != RecyclerView.NO_POSITION) {
                        onItemClickListener.onItemClick(view, position)
                    }
                }
            }
        }

    }

    inner class HeaderItemHolder(itemView: View,
                                 private val onItemClickListener: OnItemClickListener?): RecyclerView.ViewHolder(itemView) {

        private val context = itemView.context
        private val avatarView = itemView.findViewById<CircularImageView>(R.id.avatarView)!!
        private val titleView = itemView.findViewById<TextView>(R.id.titleView)!!
        private val sizeView = itemView.findViewById<TextView>(R.id.sizeView)!!

        /**
         * The header always shows the item's user, with the adapter's avatar placeholder and the
         * block avatar size.
         */
        fun bind(adapter: StorageRecyclerAdapter, item: StorageHeaderItem) {
            val user = item.user
            AvatarBinder.Companion.bindAvatar(
                user, context, avatarView, adapter.avatarPlaceholder,
                context.resources.getDimensionPixelSize(R.dimen.block_avatar_size))
            titleView.text = user.displayName
            // Both branches set the text colour, so a recycled view that showed "loading" in grey
            // turns back to the size colour once the size is known.
            if (item.size >= 0) {
                sizeView.text = FileUtil.formatFileSize(item.size)
                sizeView.setTextColor(Color.parseColor("#00897B"))
            } else {
                sizeView.text = context.getString(R.string.kLoading)
                sizeView.setTextColor(ContextCompat.getColor(context, R.color.grey_text))
            }
        }

        init {
            itemView.setOnClickListener { view ->
                if (onItemClickListener != null) {
                    val position = adapterPosition
                    if (position != RecyclerView.NO_POSITION) {
                        onItemClickListener.onItemClick(view, position)
                    }
                }
            }
        }

    }

    inner class RecentItemHolder(
        itemView: View,
        private val onItemClickListener: OnItemClickListener?
    ) : RecyclerView.ViewHolder(itemView) {

        private val context = itemView.context
        private val avatarView = itemView.findViewById<CircularImageView>(R.id.avatarView)!!
        private val displayNameView = itemView.findViewById<TextView>(R.id.displayNameView)!!
        private val sizeView = itemView.findViewById<TextView>(R.id.sizeView)!!
        private val dividerView = itemView.findViewById<View>(R.id.dividerView)!!

        fun bind(adapter: StorageRecyclerAdapter, item: RecentItem) {
            val conversation = item.conversation
            if (conversation.isGroup) {
                // The group is looked up with the outer adapter's sessionInfo.tbId, which is
                // reachable because this is an inner class, and with the conversation id.
                val group = adapter.groupManager
                    .findGroup(sessionInfo.tbId, conversation.conversationId)
                AvatarBinder.Companion.bindAvatar(
                    group, context, avatarView, adapter.groupLogoPlaceholder,
                    context.resources.getDimensionPixelSize(R.dimen.block_avatar_size)
                )
                if (group != null) {
                    displayNameView.text = group.name
                } else {
                    // If the group is not cached, the row shows the loading text and passes the
                    // item itself, with the adapter's shared listener, to the dispatcher for a
                    // Group lookup; the name stays as loading until the row is bound again.
                    displayNameView.text = context.getString(R.string.loading)
                    adapter.tbEntitiesAsyncLoader.enqueueResolve(
                        item,
                        adapter.tbEntitiesLoaderListener,
                        sessionInfo,
                        conversation.conversationId,
                        Entity.EntityType.Group,
                        true
                    )
                }
            } else {
                // The contact comes from the map for this session, keyed by conversation id; a
                // missing key gives null and takes the loading branch below.
                val contact = adapter.contactManager.getContactMap(sessionInfo.tbId)[conversation.conversationId]
                AvatarBinder.Companion.bindAvatar(
                    contact, context, avatarView, adapter.groupLogoPlaceholder,
                    context.resources.getDimensionPixelSize(R.dimen.block_avatar_size)
                )
                if (contact != null) {
                    displayNameView.text = contact.displayName
                } else {
                    // Same as the group case, but the lookup is queued with EntityType.Contact.
                    displayNameView.text = context.getString(R.string.loading)
                    adapter.tbEntitiesAsyncLoader.enqueueResolve(
                        item,
                        adapter.tbEntitiesLoaderListener,
                        sessionInfo,
                        conversation.conversationId,
                        Entity.EntityType.Contact,
                        true
                    )
                }
            }

            if (item.size >= 0) {
                sizeView.text = FileUtil.formatFileSize(item.size)
            } else {
                sizeView.text = context.getString(R.string.kLoading)
            }

            // The cast requires the divider's parent in storage_recent_conversation to be a
            // LinearLayout. The last recent item gets a full-width divider with a left margin of
            // 0, and the others are indented by text_left_margin. Both branches set the margin
            // because holders are recycled.
            val layoutParams = dividerView.layoutParams as LinearLayout.LayoutParams
            if (item.isLast) {
                layoutParams.leftMargin = 0
            } else {
                layoutParams.leftMargin =
                    context.resources.getDimensionPixelOffset(R.dimen.text_left_margin)
            }
        }

        init {
            itemView.setOnClickListener { view ->
                if (onItemClickListener != null) {
                    val position = adapterPosition
                    if (position != RecyclerView.NO_POSITION) {
                        onItemClickListener.onItemClick(view, position)
                    }
                }
            }
        }

    }

    /**
     * This holder has no bind step; it only reports clicks, with the same NO_POSITION guard as the
     * other rows.
     */
    inner class ClearItemHolder(itemView: View,
                                 private val onItemClickListener: OnItemClickListener?): RecyclerView.ViewHolder(itemView) {

        private val context = itemView.context

        init {
            itemView.setOnClickListener { view ->
                if (onItemClickListener != null) {
                    val position = adapterPosition
                    if (position != RecyclerView.NO_POSITION) {
                        onItemClickListener.onItemClick(view, position)
                    }
                }
            }
        }
    }

    /**
     * This holder sets no click listener and takes no OnItemClickListener, so taps on this row are
     * never reported.
     */
    inner class AllConversationItemHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

    }

}
